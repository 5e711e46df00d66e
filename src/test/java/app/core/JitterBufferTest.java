/*
 * Unit test of JitterBuffer.fillFromChunks on 512 bytes cut into four 128-byte chunks: the first
 * all 0xFF, the others filled with 1, 2 and 3.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class JitterBufferTest {
    @Test
    public void fullChunksAreDroppedTheFirstGoodOneRepeatedAndTheNewestKept() {
        JitterBuffer buffer = JitterBuffer.getInstance();
        buffer.resetChunks();
        byte[] data = new byte[512];
        Arrays.fill(data, 0, 128, (byte) -1);
        for (int c = 1; c < 4; c++) {
            Arrays.fill(data, c * 128, c * 128 + 128, (byte) c);
        }
        byte[] out = buffer.fillFromChunks(data);
        int n = buffer.getCapacity();
        assertEquals(n * 128, out.length);
        byte[] last = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Takes the first byte of each of the last eight 128-byte chunks of the output.
            last[i] = out[(n - 8 + i) * 128];
        }
        assertArrayEquals(new byte[] {0, 1, 1, 1, 1, 1, 2, 3}, last);
    }
}
