/*
 * Checks that FrameAssembler cuts a byte stream, fed in chunks, into frames of one header record
 * plus line records, and that FrameBuffer turns such a frame into 512-byte lines, averaging and
 * mirroring on request.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FrameAssemblerTest {

    /**
     * Byte 8 is 0xFF only in a header, and bytes 12 to 523 hold value: the 512 samples that
     * parseFrame copies.
     */
    private static byte[] record(boolean header, int value) {
        byte[] r = new byte[525];
        for (int k = 0; k < 8; k += 4) {
            r[k] = 0x5A;
            r[k + 1] = (byte) 0xA5;
            r[k + 2] = (byte) 0xFF;
        }
        if (header) {
            r[8] = (byte) 0xFF;
        }
        java.util.Arrays.fill(r, 12, 524, (byte) value);
        return r;
    }

    @Test
    public void streamIsCutIntoFramesAtHeaderRecordsAndParsedIntoLines() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[100], 0, 100);
        // There are three headers, but only the first two are followed by 128 lines, so two frames
        // are expected.
        for (int f = 0; f < 3; f++) {
            stream.write(record(true, 0), 0, 525);
            for (int line = 0; f < 2 && line < 128; line++) {
                stream.write(record(false, line + f), 0, 525);
            }
        }
        stream.write(1);
        byte[] all = stream.toByteArray();

        List<byte[]> frames = new ArrayList<>();
        FrameAssembler assembler = new FrameAssembler();
        assembler.listener = frames::add;
        // 1000-byte chunks split records across feed calls.
        for (int at = 0; at < all.length; at += 1000) {
            byte[] chunk = new byte[Math.min(1000, all.length - at)];
            System.arraycopy(all, at, chunk, 0, chunk.length);
            assembler.feed(chunk);
        }

        assertEquals(2, frames.size());
        FrameBuffer buffer = new FrameBuffer(128, 0);
        assertEquals(129 * 525, frames.get(1).length);
        assertEquals(2, buffer.parseFrame(frames.get(1)));
        byte[] lines = buffer.getFrame();
        assertEquals(128 * 512, lines.length);
        assertEquals(1, lines[0]);
        assertEquals(6, lines[5 * 512 + 511]);
        assertEquals(0, buffer.parseFrame(new byte[100 * 525]));

        // line k holds 2k: each line is averaged with the next (the last kept), then mirrored
        stream.reset();
        stream.write(record(true, 0), 0, 525);
        for (int line = 0; line < 128; line++) {
            stream.write(record(false, 2 * line), 0, 525);
        }
        buffer.parseFrame(stream.toByteArray());
        buffer.averageLines = true;
        // (0 + 2) / 2 = 1, and the repeated call matches because averaging works on a copy.
        assertEquals(1, buffer.getFrame()[0]);
        assertEquals(1, buffer.getFrame()[0]);
        buffer.mirror = true;
        lines = buffer.getFrame();
        assertEquals(254, lines[0] & 0xff);
        assertEquals(253, lines[512] & 0xff);
    }
}
