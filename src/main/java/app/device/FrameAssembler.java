/*
 * Turns a byte stream into frames. Chunks pile up in an input buffer, which is realigned on a sync
 * marker and cut into 525-byte records. A record whose byte 8 is 0xFF starts a new frame, so the
 * records collected since the previous such record go to the listener as one frame. The last frame
 * stays buffered until the next start record arrives.
 */
package app.device;

public class FrameAssembler {
    private byte[] inBuffer = new byte[672000];
    private int inCount = 0;
    private byte[] outBuffer = new byte[672000];
    private int outCount = 0;
    public FrameListener listener;


    // Drops bytes before the 5A A5 FF 00 5A A5 FF 00 sync marker, if one is found.
    private void discardUntilSync() {
        int index = 0;
        // The scan always leaves at least one full record after the marker; with 1200 bytes it
        // checks offsets 0..666.
        if (inCount <= 525) {
            return;
        }

        for (index = 0; index < inCount - 525 - 8; ++index) {
            if ((inBuffer[index] == 90) && (inBuffer[index + 1] == -91) && (inBuffer[index + 2] == -1) && (inBuffer[index + 3] == 0) && (inBuffer[index + 4] == 90) && (inBuffer[index + 5] == -91) && (inBuffer[index + 6] == -1) && (inBuffer[index + 7] == 0)) {
                break;
            }
        }
        if (index >= inCount - 525 - 8) {
            // When no marker is found, nothing is dropped.
            index = 0;
        }
        if ((index > 0) && ((inCount = inCount - index) > 0)) {
            for (int offset = 0; offset < inCount; ++offset) {
                inBuffer[offset] = inBuffer[offset + index];
            }
        }
    }

    private void dispatchFrame(byte[] data) {
        if (listener != null) {
            listener.onFrame(data);
        }
    }

    public void feed(byte[] data) {
        // Chunks must fit in the remaining space of the 672000-byte buffer, or arraycopy throws.
        System.arraycopy(data, 0, inBuffer, inCount, data.length);
        inCount += data.length;

        while (true) {
            discardUntilSync();

            // A record is taken only when more than 525 bytes are buffered, so exactly one record
            // waits for more data.
            if (inCount <= 525) {
                return;
            }

            if ((inBuffer[8] & 0xff) == 255) {
                if (outCount > 0) {
                    byte[] frame = new byte[outCount];
                    System.arraycopy(outBuffer, 0, frame, 0, outCount);
                    dispatchFrame(frame);
                }

                outCount = 0;
            }

            System.arraycopy(inBuffer, 0, outBuffer, outCount, 525);
            outCount += 525;
            inCount -= 525;
            if (inCount > 0) {
                for (int i = 0; i < inCount; i++) {
                    inBuffer[i] = inBuffer[i + 525];
                }
            }
        }
    }

    public interface FrameListener {
        void onFrame(byte[] frame);
    }

    protected FrameAssembler() {
    }
}
