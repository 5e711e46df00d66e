package usb;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB probe hardware (UX-1C, vendor 1204, product 48156): a Robolectric shadow of
 * UsbDeviceConnection that answers the probe's control requests and bulk transfers. Install it with
 * {@code @Config(shadows = UsbProbeShadow.class)} and present {@link #device(String)} through
 * ShadowUsbManager.
 * <ul>
 * <li>0xC1 out: reset (drops queued data); 0xC2 out: stream on (value 1) / off (value 0);
 * 0xC3 in: 1 status byte, the probe's button (always released here).</li>
 * <li>bulk out, 512 bytes: a command {@code 55 AA live zoom gain ...}; each one is answered with one
 * frame of 512-byte lines, computed from a phantom with the command's gain and zoom applied
 * (repeated unchanged while live is 0). A 512-byte block with only byte 24 set selects the scan mode:
 * codes 1 and 3 give 128 lines, others 160 (also 128 when byte 5 marks PA on).</li>
 * <li>bulk in: 16 KB sectors of 32 lines; filler lines ({@code AA 55} at each 64-byte block) lead
 * each frame and pad its last sector, and an idle read returns filler only.</li>
 * <li>after close() (the probe unplugged) every transfer fails with -1.</li>
 * </ul>
 */
@Implements(UsbDeviceConnection.class)
public class UsbProbeShadow extends ShadowUsbDeviceConnection {

    /** The last 512-byte command the probe received (null before any). */
    public static volatile byte[] lastCommand;

    private static final int SECTOR = 0x4000;
    // Sampling at each zoom step: 40 MHz divided as the profile's presets give it (UxPrinterModel:
    // PA off, PA on, mode B)
    private static final int[] PA_OFF = {9, 16, 22, 31}, PA_ON = {9, 12, 14, 16}, MODE_B = {2, 4, 6, 8};

    private final ArrayDeque<byte[]> sectors = new ArrayDeque<>();
    private boolean streaming;
    private int modeCode = 2;
    private byte[] lastFrame;
    private int frameNo;
    private boolean closed;

    /** The probe as it shows itself on the bus: interface 0 with endpoint 0 bulk out, 2 bulk in. */
    public static UsbDevice device(final String serial) {
        UsbInterface itf = new UsbInterface(0, 0, "probe", 0xFF, 0, 0);
        itf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "probe", 0x80, 250);
        cfg.setInterfaces(new Parcelable[] {itf});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1204, 48156, 0xFF, 0, 0, "probe", "UX-1C",
                "1.0", new UsbConfiguration[] {cfg}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    @Resetter
    public static void reset() {
        lastCommand = null;
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
    }

    @Implementation
    protected synchronized int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        if (closed) return -1;
        if (request == 0xC1) {
            sectors.clear();
        } else if (request == 0xC2) {
            streaming = value == 1;
        } else if (request == 0xC3 && buffer != null && length > 0) {
            buffer[0] = 0;
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
            int timeout) {
        if (closed) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (length == 512 && buffer[0] == 0x55 && buffer[1] == (byte) 0xAA) {
                lastCommand = java.util.Arrays.copyOfRange(buffer, offset, offset + length);
                if (streaming) queueFrame(lastCommand);
            } else if (length == 512) {
                modeCode = buffer[offset + 24];
            }
            return length;
        }
        byte[] sector = sectors.poll();
        if (sector == null) sector = filler(SECTOR / 512);
        int n = Math.min(length, sector.length);
        System.arraycopy(sector, 0, buffer, offset, n);
        return n;
    }

    private void queueFrame(byte[] cmd) {
        boolean live = cmd[2] != 0;
        int lines = (modeCode == 1 || modeCode == 3 || cmd[5] == 3) ? 128 : 160;
        if (live || lastFrame == null || lastFrame.length != lines * 512) {
            int[] divisors = modeCode == 3 ? MODE_B : cmd[5] == 3 ? PA_ON : PA_OFF;
            lastFrame = phantom(lines, 780000f * divisors[cmd[3] & 3] / 40e6f, cmd[4] & 0x7F, frameNo++);
        }
        int total = 2 + lines;
        int count = (total + 31) / 32 * 32;
        byte[] data = filler(count);
        System.arraycopy(lastFrame, 0, data, 2 * 512, lastFrame.length);
        for (int s = 0; s < count / 32; s++) {
            sectors.add(java.util.Arrays.copyOfRange(data, s * SECTOR, (s + 1) * SECTOR));
        }
    }

    private static byte[] filler(int lines) {
        byte[] b = new byte[lines * 512];
        for (int i = 0; i < b.length; i += 64) {
            b[i] = (byte) 0xAA;
            b[i + 1] = 0x55;
        }
        return b;
    }

    /**
     * Echo amplitudes, line-major (line * 512 + sample), of a convex array (radius 45 mm, 50 degree
     * sector): speckle that fades with depth, a bright layer at 40 mm, point targets every 20 mm on
     * the centre line and a dark cyst at 90 mm, sampled every mmPerSample; the gain code (0..127)
     * scales every echo.
     */
    static byte[] phantom(int lines, float mmPerSample, int gain, int seed) {
        Random rnd = new Random(seed);
        float g = 0.3f + 1.4f * gain / 127f;
        byte[] out = new byte[lines * 512];
        for (int l = 0; l < lines; l++) {
            float angle = (l / (float) lines - 0.5f) * 0.87f;
            for (int s = 0; s < 512; s++) {
                float z = s * mmPerSample;
                float x = (45f + z) * angle;
                float v = 80f * (float) Math.exp(-z / 200f) * (0.5f + rnd.nextFloat());
                if (Math.abs(z - 40f) < 1f) v += 120f;
                if (Math.abs(x) < 1.5f && (z % 20f) < 1.5f) v += 180f;
                if ((x - 20f) * (x - 20f) + (z - 90f) * (z - 90f) < 225f) v *= 0.1f;
                out[l * 512 + s] = (byte) Math.min(255, (int) (v * g));
            }
        }
        return out;
    }
}
