/*
 * Robolectric tests of the USB path, with UsbProbeShadow taking the place of the USB layer. The
 * first test plugs a shadow device in, lets the DeviceManager singleton find it, then checks the
 * first frame, a gain step and the teardown on unplug. The other two drive UsbFrameReader
 * directly, once over an open connection and once with none.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.connection.ConnectionManager;
import app.dsc.BModeData;
import usb.UsbProbeShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbProbeShadow.class)
public class UsbPathTest {

    /**
     * Like DeviceManagerTest.await but with up to 300 polls (about 15 s).
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void plugStreamGainAndUnplug() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice probe = UsbProbeShadow.device("SN-BGCA001");
        shadowOf(usb).addOrUpdateUsbDevice(probe, true);

        DeviceManager dm = DeviceManager.getInstance(context);
        DeviceManagerTest.Recorder handler = new DeviceManagerTest.Recorder();
        // The singleton may still hold handlers from earlier tests in this JVM, so they are
        // cleared first.
        dm.clearHandlers();
        dm.setSupportedTypes(new String[]{"UX-1C"});
        dm.addHandler(handler);
        dm.setMonitoring(true);
        try {
            // A frame must arrive, and by then the config, connection (8002) and toggle (8003)
            // callbacks must all have been recorded.
            await(() -> handler.frame != null);
            assertTrue(handler.config instanceof UxPrinterModel);
            assertEquals("UXCCA001", handler.config.label);
            assertTrue(handler.codes.contains(8002));
            assertTrue(handler.codes.contains(8003));
            BModeData b = (BModeData) handler.frame.tags.get("b_data");
            assertEquals("UX-1C", handler.frame.title);
            // A UX-1C frame has 160 lines of 512 samples, against the 128 lines of the SV frames
            // in DeviceManagerTest.
            assertEquals(160, b.pulseCount);
            assertEquals(160 * 512, b.rawData.length);

            // gain 80 is code 85; one step up through the session is 81, code 86
            ScanBase session = dm.getSession();
            // The shadow keeps the last command sent; byte 4 carries the gain code, 86 after the
            // step.
            session.open();
            await(() -> UsbProbeShadow.lastCommand[4] == 86);
            assertEquals(81, session.config.getGainLevel());

            // Unplugging must clear the config (-8001), drop the connection (-8002) and leave the
            // manager without the old session.
            shadowOf(usb).removeUsbDevice(probe);
            await(() -> handler.codes.contains(-8001) && handler.codes.contains(-8002));
            assertTrue(dm.getSession() != session);
        } finally {
            // shutdown runs in finally, then the looper is drained, so no session from this test
            // is left running.
            dm.shutdown();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void readerCollectsAFrameOfDataLinesPastTheFiller() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(UsbProbeShadow.device("SN-BGCA001"), true);
        // A connection must exist before reading; the last test shows that without one the reader
        // starts no polling.
        assertNotNull(ConnectionManager.getInstance(context).getConnection());
        UsbFrameReader reader = new UsbFrameReader(null);
        reader.setFrameCount(160);
        reader.sendPowerControl(true);
        byte[] command = new byte[512];
        command[0] = 0x55;
        command[1] = (byte) 0xAA;
        command[2] = 1;
        command[4] = 127;
        // readFrame must return a frame after these bytes, and null on the next call when only
        // filler comes.
        reader.sendBytes(command);
        byte[] frame = reader.readFrame();
        assertEquals(160 * 512, frame.length);
        // Each 512-byte line is tested at offsets 0, 64, 128 and 192 for the pair 0xAA 0x55; a
        // line is filler only if all four match, and no line of the frame may be filler.
        for (int line = 0; line < 160; line++) {
            boolean filler = true;
            for (int block = 0; block < 256; block += 64) {
                int at = line * 512 + block;
                filler &= frame[at] == (byte) 0xAA && frame[at + 1] == 0x55;
            }
            assertFalse(filler);
        }
        // an idle probe sends filler only: no frame
        assertNull(reader.readFrame());
    }

    @Test
    public void readerWithoutAnOpenDeviceStartsNoPolling() {
        assertNull(ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).getConnection());
        UsbFrameReader reader = new UsbFrameReader(null);
        // With no open device, startThreads must leave frameThread null, and stopThreads must
        // still return.
        reader.startThreads();
        assertNull(reader.frameThread);
        reader.stopThreads();
    }
}
