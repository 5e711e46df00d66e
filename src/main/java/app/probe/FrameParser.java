/*
 * Cuts a byte stream into 525-byte frames and passes the ones whose byte 7 matches a type code to
 * a listener. feed copies input into a 672000-byte working buffer and runs drain after each copy.
 * drain realigns on the frame marker through compact, takes one frame off the front and hands a
 * copy to deliver. The type codes are static, so every parser shares them.
 */
package app.probe;

import java.util.Arrays;

public class FrameParser {
    private byte[] buffer = new byte[672000];
    private int bufferLength = 0;
    int bufferLimit = 255;
    int offset = 0;
    private byte[] fragmentBuffer = new byte[672000];
    private int fragmentLength = 0;
    /**
     * Never assigned here, so it keeps the byte default 0 and a byte-7 value of 0 matches unless
     * other code sets it.
     */
    public static byte primaryType;
    public static byte secondaryType = 16;
    public static byte tertiaryType = 17;
    public PacketListener listener;

    // Drops the bytes before the next 5A A5 FF 00 frame marker when one is found ahead of the last 525 bytes
    void compact() {
        if (this.buffer.length > 525) {
            int i = 0;
            int length;
            while (true) {
                length = this.bufferLength;
                // Exits with i reset to 0 when no marker starts before the last 525 buffered
                // bytes, so nothing is shifted.
                if (i >= length - 525) {
                    i = 0;
                    break;
                }
                byte[] buf = this.buffer;
                if (buf[i + 0] == 90 && buf[i + 1] == -91 && buf[i + 2] == -1 && buf[i + 3] == 0) {
                    break;
                }
                i++;
            }
            if (i > 0) {
                byte[] buf = this.buffer;
                System.arraycopy(buf, i, buf, 0, length - i);
                this.bufferLength -= i;
            }
        }
    }

    void deliver(byte[] data) {
        // Calls the listener while holding this parser's monitor, so deliveries from one parser
        // never overlap; offset 0 because each array passed in starts at the frame.
        synchronized (this) {
            PacketListener listener = this.listener;
            if (listener != null) {
                listener.onPacket(data, 0);
            }
        }
    }

    public void feed(byte[] data) {
        if (this.buffer == null) {
            this.buffer = new byte[672000];
        }
        int pos = 0;
        do {
            // Copies only what fits; drain leaves fewer than 525 bytes behind, so each later pass
            // has room. Input larger than the free space is taken in several passes, and empty
            // input still runs drain once.
            int count = Math.min(data.length - pos, this.buffer.length - this.bufferLength);
            System.arraycopy(data, pos, this.buffer, this.bufferLength, count);
            this.bufferLength += count;
            pos += count;
            drain();
        } while (pos < data.length);
    }

    private void drain() {
        while (true) {
            compact();
            if (this.bufferLength < 525) {
                return;
            }
            // frame header: length in bytes 4-5, type in byte 7
            byte[] frame = Arrays.copyOf(this.buffer, 525);
            byte type = frame[7];
            // Big-endian, so bytes 0x02 0x58 give 600.
            int i = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
            if (i > 0 && (type == primaryType || type == secondaryType || type == tertiaryType)) {
                if (this.fragmentBuffer == null) {
                    this.fragmentBuffer = new byte[672000];
                }
                if (this.fragmentLength > this.fragmentBuffer.length - frame.length) {
                    this.fragmentLength = 0;
                }
                System.arraycopy(frame, 0, this.fragmentBuffer, this.fragmentLength, frame.length);
                this.fragmentLength += frame.length;
            }
            // Each matching type delivers and clears the store, so a delivery holds at most the
            // one 525-byte frame just queued; a matching frame with length 0 delivers an empty
            // array.
            if (type == primaryType) {
                byte[] pending = this.fragmentBuffer;
                if (pending != null) {
                    deliver(Arrays.copyOf(pending, this.fragmentLength));
                }
                this.fragmentLength = 0;
            } else if (type == secondaryType) {
                byte[] pending = this.fragmentBuffer;
                if (pending != null) {
                    deliver(Arrays.copyOf(pending, this.fragmentLength));
                }
                this.fragmentLength = 0;
            } else if (type == tertiaryType) {
                byte[] pending = this.fragmentBuffer;
                if (pending != null) {
                    deliver(Arrays.copyOf(pending, this.fragmentLength));
                }
                this.fragmentLength = 0;
            }
            // Skips the header length when it lies between 1 and the buffered count, else one
            // frame: length 600 with 800 bytes buffered skips 600, with 550 buffered skips 525.
            int consumed = (i > 0 && i <= this.bufferLength) ? i : frame.length;
            byte[] buf = this.buffer;
            System.arraycopy(buf, consumed, buf, 0, bufferLength - consumed);
            bufferLength -= consumed;
        }
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }
}
