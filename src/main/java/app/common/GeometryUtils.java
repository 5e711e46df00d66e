/*
 * Two stateless helpers: shiftBlocks rotates int data inside fixed 128-entry blocks and writes the
 * result back into the same array, and rotatePoint turns a PointF about a centre.
 */
package app.common;

import android.graphics.PointF;

public abstract class GeometryUtils {
    // Rotates every 128-value block of data right by a fraction of the block chosen by mode.
    public static int[] shiftBlocks(int[] data, int length, int mode) {
        // Only whole blocks are moved: with length 300, blockCount is 2, and entries 256..299 come
        // out as 0 when the shifted buffer is copied back.
        int blockCount = length / 128;
        int shift;
        double blockSize;
        // Shift per mode: 0 and 4 give 64, 1 gives 96, 3 gives 32, and 2 or any other value gives
        // 0, which returns data unchanged.
        switch(mode) {
            case 0:
                blockSize = 128.0D;
                shift = (int)(blockSize * 2.0D / 4.0D);
                break;
            case 1:
                blockSize = 128.0D;
                shift = (int)(blockSize * 3.0D / 4.0D);
                break;
            case 2:
            default:
                shift = 0;
                break;
            case 3:
                blockSize = 128.0D;
                shift = (int)(blockSize * 1.0D / 4.0D);
                break;
            case 4:
                blockSize = 128.0D;
                shift = (int)(blockSize * 2.0D / 4.0D);
        }

        if (shift != 0) {
            int[] shifted = new int[length];

            for(int block = 0; block < blockCount; ++block) {
                int index;
                // With shift 32, outputs 0..31 of a block take inputs 96..127, and outputs 32..127
                // take inputs 0..95.
                for(index = 0; index < shift; ++index) {
                    shifted[block * 128 + index] = data[128 - shift + block * 128 + index];
                }

                for(index = 0; index < 128 - shift; ++index) {
                    shifted[block * 128 + index + shift] = data[block * 128 + index];
                }
            }

            // Copies data.length entries from a buffer of size length, so a data array longer than
            // length makes this throw.
            System.arraycopy(shifted, 0, data, 0, data.length);
        }

        return data;
    }

    /**
     * Applies the 2D rotation formula about center, which is counter-clockwise when y points up.
     * For example, (1,0) about (0,0) by 90 gives about (0,1). It returns a new PointF and leaves
     * the inputs unchanged.
     */
    public static PointF rotatePoint(PointF point, float degrees, PointF center) {
        PointF result = new PointF();
        float dx = point.x - center.x;
        float dy = point.y - center.y;
        double radians = (double)(float)(degrees / 180.0F * 3.141592653589793D);
        result.x = (float)(Math.cos(radians) * (double)dx - Math.sin(radians) * (double)dy) + center.x;
        result.y = (float)(Math.sin(radians) * (double)dx + Math.cos(radians) * (double)dy) + center.y;
        return result;
    }
}
