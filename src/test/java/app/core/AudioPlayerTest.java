/*
 * Robolectric test that a live PW screen writes sound to an AudioTrack and a frozen one writes
 * nothing. A shadow replaces AudioTrack's native short write with a counter of samples. pwFrame
 * builds a frame carrying B-mode and PW tags, and send pushes each frame through DeviceManager's
 * result notification and drains the main looper before the next check. The test runs inside a
 * real MainActivity, which it destroys at the end.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import com.calnozo.wirelessusg.MainActivity;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import app.device.DeviceManager;
import app.dsc.BModeData;
import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AudioPlayerTest.CountingAudioTrack.class)
public class AudioPlayerTest {
    /** Counts the samples the app writes to an AudioTrack. */
    @Implements(AudioTrack.class)
    public static class CountingAudioTrack extends ShadowAudioTrack {
        /**
         * Never reset here, so the frozen check compares against a snapshot taken after freezing
         * rather than against zero.
         */
        static final AtomicInteger written = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Reporting the full size as written makes every write look complete to the caller,
            // with no device behind it.
            written.addAndGet(size);
            return size;
        }
    }

    static ImageMetadata pwFrame() {
        BModeData b = new BModeData();
        b.scaleFactor = 45;
        b.depthScale = 0.87f;
        b.scale = 2.5e6f;
        b.pulseCount = 128;
        b.lineCount = 512;
        b.lookupTable = new int[256];
        b.rawData = new byte[128 * 512];
        FilterSettings pw = new FilterSettings();
        pw.prf = 8000;
        pw.f0 = 3;
        pw.outputData = new byte[4096];
        // Only odd bytes of the 4096-byte PW output are set, giving a sine of amplitude 40 with a
        // period of about 126 bytes (2π·20); even bytes stay 0.
        for (int i = 0; i < pw.outputData.length; i += 2) {
            pw.outputData[i + 1] = (byte) (40 * Math.sin(i / 20.0));
        }
        ImageMetadata md = new ImageMetadata();
        md.createdAt = new Date();
        md.tags.put("b_data", b);
        md.tags.put("pw_data", pw);
        return md;
    }

    void send(ImageMetadata md) {
        DeviceManager.getInstance(null).notifyResult(md);
        // idle() runs everything queued on the main looper, so work posted by notifyResult has
        // finished before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pwFramesPlayTheirSoundWhileThePwScreenIsLive() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // shown while the probe is frozen, the PW screen is silent; live (8003) it plays
            send(pwFrame());
            // The first frame arrives before any toggle, so the player must stay disabled.
            assertFalse(AudioPlayer.getInstance().enabled);
            DeviceManager.getInstance(null).notifyToggle(true);
            send(pwFrame());
            // a new track is muted for its first second
            Thread.sleep(1200);
            // Keeps sending frames, at most 50 times and 100 ms apart (about 5 s), until the
            // shadow has counted any sample.
            for (int i = 0; i < 50 && CountingAudioTrack.written.get() == 0; i++) {
                send(pwFrame());
                Thread.sleep(100);
            }
            assertTrue(CountingAudioTrack.written.get() > 4000);

            DeviceManager.getInstance(null).notifyToggle(false);
            // The toggle is drained before the snapshot, so samples still written in response to
            // earlier frames are not counted as frozen output.
            shadowOf(Looper.getMainLooper()).idle();
            int frozen = CountingAudioTrack.written.get();
            send(pwFrame());
            Thread.sleep(300);
            // After 300 ms with a frame sent while frozen, the count must not have moved.
            assertEquals(frozen, CountingAudioTrack.written.get());
        } finally {
            // Destroying in finally tears the activity down even when an assertion fails.
            controller.destroy();
        }
    }
}
