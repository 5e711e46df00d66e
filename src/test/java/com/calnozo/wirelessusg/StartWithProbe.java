package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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

import com.calnozo.wirelessusg.usview.BaseViewer;

import app.common.DicomPayload;
import app.common.ViewIds;
import app.device.DeviceManager;
import app.device.ScanBase;
import app.dsc.BModeData;
import app.dsc.WaterfallFrame;
import app.device.PrefStore;
import probe.WifiProbeStandIn;

/**
 * The start command with the stand-in Wi-Fi probe (README "Wi-Fi probe"): the probe runs on
 * 127.0.0.1 (setting PROBE_HOST), MainActivity finds it, is unfrozen through its session as the
 * freeze control does, and the live B-mode screen is written to target/screen-probe.png. Then freeze and
 * live reach the screens (freezeAndLive), and the probe is switched off, closing its connection
 * (target/screen-probe-off.png) and then leaving it open and silent (target/screen-probe-silent.png):
 * the clock comes back each time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWithProbe {
    private WifiProbeStandIn probe;

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails only after 200 * 50 ms = 10 s without the condition.
        assertTrue(done.getAsBoolean());
    }

    // Other runs on the machine may hold UDP 52012 for a while; a listener of an earlier test that
    // ended before it bound leaves its socket to the collector.
    static void awaitDiscoveryPort() throws InterruptedException {
        // Tries for up to 60 s. The test goes on even if the port never frees.
        for (int i = 0; i < 600; i++) {
            // Opening and at once closing a socket only tests whether the port is free.
            try (DatagramSocket socket = new DatagramSocket(52012)) {
                break;
            } catch (SocketException e) {
                // Lets unreachable sockets still holding the port be collected and closed.
                System.gc();
                Thread.sleep(100);
            }
        }
    }

    private static long brightness(DicomPayload payload) {
        long sum = 0;
        for (byte b : ((BModeData) payload.sessionContext.tags.get("b_data")).rawData) {
            // & 255 reads the byte unsigned: (byte) 200 counts as 200, not -56.
            sum += b & 255;
        }
        return sum;
    }

    /**
     * Freeze and live through the session (its reset(), as the probe's own freeze does) reach the
     * screens: the biopsy guide ends on freeze (target/screen-NAME-biopsy.png, -frozen.png); the
     * M-mode screen says Live or Frozen and takes the cursor drag while live (its line is the next frames' M line) (-mmode.png,
     * -mmode-frozen.png). The probe is left frozen in M-mode.
     */
    static void freezeAndLive(MainActivity activity, ScanBase session, String name) throws Exception {
        Start.tap(activity.findViewById(R.id.tool_biopsy_angle));
        View guideText = activity.contentView.findViewById(ViewIds.biopsy_distance);
        assertEquals(View.VISIBLE, guideText.getVisibility());
        Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-" + name + "-biopsy.png"));
        // Each reset() flips the running state. This one freezes the probe.
        session.reset();
        await(() -> !activity.live && guideText.getVisibility() != View.VISIBLE);
        Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-" + name + "-frozen.png"));

        Start.tap(activity.findViewById(R.id.tool_scan_mode));
        // Live again, now in M-mode.
        session.reset();
        await(() -> activity.viewer == activity.mModeViewer);
        // the screen's first frame lays it out; the next is drawn
        DicomPayload first = MainActivity.getCurrentSession();
        await(() -> MainActivity.getCurrentSession() != first);
        TextView title = activity.contentView.findViewById(ViewIds.actionText);
        assertEquals("Live", title.getText().toString());
        View image = activity.contentView.findViewById(ViewIds.imageView);
        int[] at = new int[2];
        image.getLocationInWindow(at);
        // a drag to the right of the image's middle
        PointF to = new PointF(image.getWidth() * 0.6f, image.getHeight() * 0.4f);
        ScreensTest.drag(activity.getWindow().getDecorView(), at[0], at[1], at[0] + to.x, at[1] + to.y);
        assertEquals((int) (BaseViewer.renderer.transformPoint(to).x + 0.5f), AppSettings.cursorX);
        // the probe's next M-mode frames are of the line under the cursor
        await(() -> ((WaterfallFrame) MainActivity.getCurrentSession().sessionContext).frameIndex == AppSettings.cursorX);
        Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-" + name + "-mmode.png"));
        // Frozen again. The probe is left frozen in M-mode.
        session.reset();
        await(() -> title.getText().toString().equals("Frozen"));
        Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-" + name + "-mmode-frozen.png"));
    }

    @Test
    public void start() throws Exception {
        awaitDiscoveryPort();
        // Set before the activity is built, so the search for the probe uses this host.
        PrefStore.getInstance(RuntimeEnvironment.getApplication()).putString("PROBE_HOST", "127.0.0.1");
        probe = new WifiProbeStandIn("SV-3 AB0001");
        probe.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DeviceManager dm = DeviceManager.getInstance(null);
        try {
            await(() -> activity.viewer == activity.ultrasoundViewer && probe.clientConnected);
            Thread.sleep(300);
            // The first reset() unfreezes the probe.
            dm.getSession().reset();
            await(() -> MainActivity.getCurrentSession() != null);
            shadowOf(Looper.getMainLooper()).idle();
            Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-probe.png"));
            Start.switchToMAndBack(activity, new File("target/screen-probe-m.png"));

            // A gain change reaches the probe and brightens the next frames.
            dm.getSession().setGain(40);
            await(() -> probe.gain == 40);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // Measured at gain 40, after 500 ms for frames at that gain to arrive. Gain 105 must
            // more than double the sum.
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
            // Unfreezes the probe. New frames must arrive and the clock must not come back.
            dm.getSession().reset();
            await(() -> MainActivity.getCurrentSession() != last);
            assertFalse(activity.viewer == activity.clockViewer);

            freezeAndLive(activity, dm.getSession(), "probe");

            // Switched off, closing its connection or leaving it open and silent, the probe gives way to the clock
            probe.stop();
            await(() -> activity.viewer == activity.clockViewer);
            Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-probe-off.png"));
            probe = new WifiProbeStandIn("SV-3 AB0001");
            probe.start();
            await(() -> activity.viewer != activity.clockViewer);
            probe.stop(true);
            await(() -> activity.viewer == activity.clockViewer);
            Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-probe-silent.png"));
        } finally {
            controller.destroy();
            dm.deviceId = "";
            probe.stop();
        }
    }
}
