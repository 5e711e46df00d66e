package app.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import probe.WifiProbeStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiMonitorTest {
    @Test
    public void announcedSsidModelIsAllowedOrBlocked() throws Exception {
        WifiProbeStandIn probe = new WifiProbeStandIn("SV-3 AB0001");
        probe.start();
        try {
            WifiMonitor monitor = WifiMonitor.getInstance(RuntimeEnvironment.getApplication());
            BlockingQueue<Integer> changes = new ArrayBlockingQueue<>(4);
            monitor.setListener(changes::add);
            monitor.setAllowedSsids(Arrays.asList("SV-3"));
            monitor.setBlockedSsids(Collections.emptyList());
            monitor.setEnabled(true);
            assertEquals(Integer.valueOf(1), changes.poll(10, TimeUnit.SECONDS));

            monitor.setAllowedSsids(Collections.emptyList());
            monitor.setBlockedSsids(Arrays.asList("SV-3"));
            monitor.setEnabled(true);
            assertEquals(Integer.valueOf(2), changes.poll(10, TimeUnit.SECONDS));
        } finally {
            probe.stop();
        }
    }
}
