package com.calnozo.wirelessusg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.common.DicomPayload;
import app.device.DeviceManager;
import app.dsc.BModeData;
import app.device.PrefStore;
import probe.WifiProbeStandIn;

/**
 * The start command with the stand-in Wi-Fi probe (README "Wi-Fi probe"): the probe runs on
 * 127.0.0.1 (setting PROBE_HOST), MainActivity finds it, is unfrozen through its session as the
 * freeze control does, and the live B-mode screen is written to target/screen-probe.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWithProbe {

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Other runs on the machine may hold UDP 52012 for a while; a listener of an earlier test that
    // ended before it bound leaves its socket to the collector.
    static void awaitDiscoveryPort() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            try (DatagramSocket socket = new DatagramSocket(52012)) {
                break;
            } catch (SocketException e) {
                System.gc();
                Thread.sleep(100);
            }
        }
    }

    private static long brightness(DicomPayload payload) {
        long sum = 0;
        for (byte b : ((BModeData) payload.sessionContext.tags.get("b_data")).rawData) {
            sum += b & 255;
        }
        return sum;
    }

    @Test
    public void start() throws Exception {
        awaitDiscoveryPort();
        PrefStore.getInstance(RuntimeEnvironment.getApplication()).putString("PROBE_HOST", "127.0.0.1");
        WifiProbeStandIn probe = new WifiProbeStandIn("SV-3 AB0001");
        probe.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DeviceManager dm = DeviceManager.getInstance(null);
        try {
            await(() -> activity.viewer == activity.ultrasoundViewer && probe.clientConnected);
            Thread.sleep(300);
            dm.getSession().reset();
            await(() -> MainActivity.getCurrentSession() != null);
            shadowOf(Looper.getMainLooper()).idle();
            Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-probe.png"));

            // A gain change reaches the probe and brightens the next frames.
            dm.getSession().setGain(40);
            await(() -> probe.gain == 40);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            long before = brightness(MainActivity.getCurrentSession());
            dm.getSession().setGain(105);
            await(() -> brightness(MainActivity.getCurrentSession()) > before * 2);

            // Freezing stops the frames, unfreezing resumes them.
            dm.getSession().reset();
            await(() -> !probe.live);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            DicomPayload last = MainActivity.getCurrentSession();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(last, MainActivity.getCurrentSession());
            dm.getSession().reset();
            await(() -> MainActivity.getCurrentSession() != last);
            assertFalse(activity.viewer == activity.clockViewer);
        } finally {
            controller.destroy();
            dm.deviceId = "";
            probe.stop();
        }
    }
}
