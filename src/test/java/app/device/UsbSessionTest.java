/*
 * Unit tests of the UX-1C session that UxPrinterModel.createPipeline returns. Results reach a
 * subclassed DeviceManager that keeps each frame's b_data. Tests feed raw bytes to onDataReceived,
 * build packets, or send button commands, then read back frames, packet bytes or the ready state.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.connection.ConnectionManager;
import app.dsc.BModeData;
import app.dsc.ImageMetadata;

/** The rules the UX-1C session rests on, on its own (no engine threads). */
@RunWith(RobolectricTestRunner.class)
public class UsbSessionTest {
    private UxPrinterModel model;
    private ImagingController session;
    private final List<BModeData> frames = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        PrefStore.getInstance(context);
        ConnectionManager.getInstance(context);
        model = new UxPrinterModel("UX-1C BGCA001");
        session = (ImagingController) model.createPipeline();
        // Only notifyResult is overridden, so every delivered frame lands in frames in order.
        session.controller = new DeviceManager(context) {
            @Override
            public void notifyResult(ImageMetadata image) {
                frames.add((BModeData) image.tags.get("b_data"));
            }
        };
    }

    private static byte[] rows(int lines) {
        byte[] frame = new byte[lines * 512];
        // Every byte of line k is (byte) k: for 160 lines the values run 0 to 127, then wrap to
        // -128 to -97, so line order stays readable in any output.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i / 512);
        return frame;
    }

    @Test
    public void alternatingGainSendsItsCodeOnOddFrames() {
        session.scanSettings.setGainSetting((byte) 0x8E);
        // The argument is a frame number; with gain setting 0x8E, even frame 2 must leave bytes 19
        // and 20 at 0 and odd frame 3 must put 7 and 2 there.
        byte[] even = session.buildPacket(2);
        byte[] odd = session.buildPacket(3);
        assertEquals(0, even[19]);
        assertEquals(0, even[20]);
        assertEquals(7, odd[19]);
        assertEquals(2, odd[20]);
    }

    @Test
    public void splitKeepsOnlyFramesOfTheModesBlocks() {
        session.setRunning(true);
        // An all-zero block of 192 lines must give no frame, while a block of exactly 160 lines
        // gives one frame with the same bytes and a pulse count of 160.
        session.onDataReceived(new byte[(160 + 32) * 512]);
        assertTrue(frames.isEmpty());
        byte[] frame = rows(160);
        session.onDataReceived(frame);
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0).rawData);
        assertEquals(160, frames.get(0).pulseCount);
    }

    @Test
    public void modeBFlipsTheLineOrder() {
        session.setMode(1);
        assertEquals(128, model.getPulseCount());
        session.setRunning(true);
        session.onDataReceived(rows(128));
        assertEquals(1, frames.size());
        byte[] shown = frames.get(0).rawData;
        assertEquals(127, shown[0]);
        assertEquals(0, shown[127 * 512]);
    }

    @Test
    public void steeredFramesAreCompoundedInThrees() {
        // With a non-zero B offset, each packet built and frame received adds to a group; only the
        // third gives one frame, marked as compounded and the size of one input.
        session.scanSettings.setOffsetB((byte) 1);
        session.setRunning(true);
        for (int i = 1; i <= 3; i++) {
            session.buildPacket(i);
            session.onDataReceived(rows(160));
            assertEquals(i == 3 ? 1 : 0, frames.size());
        }
        BModeData b = frames.get(0);
        assertTrue(b.compoundEnabled);
        assertEquals(160 * 512, b.rawData.length);
    }

    @Test
    public void beamFormerStartsOverWhenTheFocusChanges() {
        BeamFormer former = model.getBeamFormer();
        byte[] frame = rows(160);
        // Two pushes with third argument 1, then a change to 2, which drops them; three more
        // pushes with 7, 0 and -7 are needed before a result.
        assertNull(former.pushDirectional(frame, 0, 1));
        assertNull(former.pushDirectional(frame, -7, 1));
        assertNull(former.pushDirectional(frame, 7, 2));
        assertNull(former.pushDirectional(frame, 0, 2));
        assertNotNull(former.pushDirectional(frame, -7, 2));
    }

    @Test
    public void probeButtonTogglesFreeze() {
        session.setRunning(true);
        // Each press and release pair toggles a running session: ready, then not ready, then ready
        // again.
        byte[] press = {0x5A, (byte) 0xA5, 0x02, 0x00};
        byte[] release = {0x5A, (byte) 0xA5, 0x01, 0x00};
        session.onCommand(press);
        session.onCommand(release);
        assertFalse(session.isReady());
        session.onCommand(press);
        session.onCommand(release);
        assertTrue(session.isReady());
    }
}
