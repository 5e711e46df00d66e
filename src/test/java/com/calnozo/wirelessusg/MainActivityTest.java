/*
 * Drives MainActivity through the device manager's connection and frame calls and through touches.
 * It checks the readouts, the image, the orientation swipe and the switch between the clock and
 * B-mode screens. Each test instance builds its own activity, which tearDown destroys; monitoring
 * is turned off first, so only the test's calls reach it.
 */
package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.calnozo.wirelessusg.usview.USImageView;

import app.common.ViewIds;
import app.device.DeviceManager;
import app.dsc.BModeData;
import app.dsc.ImageMetadata;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    @Before
    public void noProbe() {
        DeviceManager.getInstance(null).setMonitoring(false);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void connect(boolean connected) {
        DeviceManager.getInstance(null).notifyConnectionState(connected);
        // Idled so that whatever the notification posts to the main thread is handled before the
        // caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int id) {
        return activity.contentView.findViewById(id);
    }

    /** One convex frame: 64 lines of 512 samples, a bright ring half way down. */
    static ImageMetadata frame(Date time, int gain, int depth) {
        BModeData b = new BModeData();
        b.scaleFactor = 45;
        b.depthScale = 0.871f;
        b.scale = 2.5e6f;
        b.pulseCount = 64;
        b.lineCount = 512;
        b.lookupTable = new int[256];
        for (int v = 0; v < 256; v++) {
            // A grey table: byte v maps to opaque grey v, for example 128 to 0xff808080.
            b.lookupTable[v] = 0xff000000 | v * 0x010101;
        }
        b.rawData = new byte[64 * 512];
        for (int i = 0; i < b.rawData.length; i++) {
            // Samples 254 to 258 of every line are 255, forming the ring; all other samples are
            // 40.
            b.rawData[i] = (byte) (Math.abs(i % 512 - 256) < 3 ? 255 : 40);
        }
        b.gain = gain;
        b.endDepth = depth;
        ImageMetadata metadata = new ImageMetadata();
        metadata.createdAt = time;
        metadata.tags.put("b_data", b);
        return metadata;
    }

    @Test
    public void frameShowsOnTheBModeScreenWithItsTimeGainAndDepth() {
        connect(true);
        Date time = new Date(1700000000000L);
        DeviceManager.getInstance(null).notifyResult(frame(time, 72, 160));
        shadowOf(Looper.getMainLooper()).idle();

        // Formatted here in the default time zone, with the pattern the screen is expected to use.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time), text(ViewIds.time_text).getText().toString());
        assertEquals("GN: 72dB", text(ViewIds.gain_text).getText().toString());
        assertEquals("D: 160mm", text(ViewIds.depth_text).getText().toString());
        assertEquals(255, Color.alpha(text(ViewIds.gain_text).getCurrentTextColor()));
        assertNotNull(((USImageView) activity.contentView.findViewById(ViewIds.image_view)).image);
    }

    private void swipe(float fromY, float toY) {
        USImageView image = activity.contentView.findViewById(ViewIds.image_view);
        // A 10 ms swipe at x 100, from fromY to toY.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void verticalSwipeRotatesTheImageAndWrapsRound() {
        connect(true);
        AppSettings.setOrientation(0);
        // A swipe down by 100 px turns 0 round to 3, and two swipes up go from 3 to 0 to 1. A 30
        // px move is too short to turn it.
        swipe(100, 200);
        assertEquals(3, AppSettings.getOrientation());
        swipe(200, 100);
        swipe(200, 100);
        assertEquals(1, AppSettings.getOrientation());
        swipe(100, 130);
        assertEquals(1, AppSettings.getOrientation());
    }

    @Test
    public void clockUntilAProbeConnectsThenBModeUntilItGoes() {
        assertEquals("No probe connected", text(ViewIds.clockTitle).getText().toString());
        assertEquals("GN: --", text(ViewIds.clockGain).getText().toString());

        // The measurement tools stay hidden until a probe connects.
        assertEquals(View.GONE, activity.markTools.getVisibility());

        connect(true);
        // Once connected, the clock layout is gone and the B-mode layout holds the readouts.
        assertNull(text(ViewIds.clockTitle));
        assertNotNull(text(ViewIds.gain_text));
        assertEquals(View.VISIBLE, activity.markTools.getVisibility());

        // Disconnecting brings the clock back and hides the tools again.
        connect(false);
        assertNotNull(text(ViewIds.clockTitle));
        assertEquals(View.GONE, activity.markTools.getVisibility());
    }
}
