/*
 * Checks that WifiMonitor reports the current SSID as allowed or blocked. The shadow WifiManager
 * reports "SV-3 AB0001", and the listener puts each reported value into a queue that holds four.
 * The test expects a new report after each setEnabled(true): 1 when the allowed list holds "SV-3",
 * and 2 when the blocked list holds it.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiMonitorTest {
    @Test
    public void probeSsidModelIsAllowedOrBlocked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("SV-3 AB0001");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        WifiMonitor monitor = WifiMonitor.getInstance(context);
        BlockingQueue<Integer> changes = new ArrayBlockingQueue<>(4);
        monitor.setListener(changes::add);
        monitor.setAllowedSsids(Arrays.asList("SV-3"));
        monitor.setBlockedSsids(Collections.emptyList());
        monitor.setEnabled(true);
        // poll waits up to 10 s and returns null on timeout, which then fails the equality check.
        assertEquals(Integer.valueOf(1), changes.poll(10, TimeUnit.SECONDS));

        // Swapping the two lists before enabling again moves the same SSID from allowed to
        // blocked.
        monitor.setAllowedSsids(Collections.emptyList());
        monitor.setBlockedSsids(Arrays.asList("SV-3"));
        monitor.setEnabled(true);
        assertEquals(Integer.valueOf(2), changes.poll(10, TimeUnit.SECONDS));
    }
}
