/*
 * Builds halftone byte buffers of rows × columns from lookup tables computed once per geometry.
 * The constructor precomputes a per-pixel neighbour table, which dither uses to average each pixel
 * with interpolated samples from two other buffers. setOffsetAngle fills a weight mask, skew
 * resamples a source along a slanted grid into the skewed field, and applyMask merges both with a
 * gray image. Every method returns a field buffer that the next call overwrites, and applyMask
 * reads whatever the last skew and setOffsetAngle left behind.
 */
package app.device;

public class HalftoneRenderer {

    protected int rows;
    protected int columns;
    protected PixelEntry[] pixels;
    protected byte[] ditherBuffer;
    protected byte[] skewed;
    protected byte[] mask;
    protected byte[] blended;
    protected float cellSize;
    protected float slope;
    protected float dotSpacing;
    protected int angle;
    protected float offset;

    public HalftoneRenderer(int rows, int columns, float cellSize, float slope, float dotSpacing) {
        this.rows = rows;
        this.columns = columns;
        this.cellSize = cellSize;
        this.slope = slope;
        this.dotSpacing = dotSpacing;
        ditherBuffer = new byte[rows * columns];
        pixels = new PixelEntry[rows * columns];
        buildPixelTable();
        skewed = new byte[rows * columns];
        mask = new byte[rows * columns];
        blended = new byte[rows * columns];
    }

    public byte[] applyMask(byte[] gray) {
        if (gray == null || mask == null || skewed == null) return null;

        for (int i = 0; i < rows * columns; i++) {
            if (mask[i] == 0) {
                blended[i] = gray[i];
            } else {
                // setOffsetAngle writes mask values from 0 to 16, so mask × skewed / 16 stays
                // within 0..255. For example, mask 8 and skewed 200 give 100, which replaces a
                // gray of 90 but not a gray of 120.
                int blend = ((mask[i] & 0xff) * (skewed[i] & 0xff)) / 16;
                if ((blend & 0xff) > (gray[i] & 0xff)) {
                    blended[i] = (byte) blend;
                } else {
                    blended[i] = (byte) (gray[i] & 0xff);
                }
            }
        }
        return blended;
    }

    byte[] dither(byte[] rowsA, byte[] center, byte[] rowsB) {
        int index = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                PixelEntry entry = pixels[index];

                int current = center[index] & 0xff;
                int total = entry.total * current;
                int weight = entry.total;

                if (entry.rowA >= 0) {
                    // Samples the table's row and the row below it in the same column, mixing them
                    // by weightA out of 32. For example, weightA 24 with samples 100 and 200 gives
                    // (2400 + 1600) / 32 = 125.
                    int base = entry.rowA * columns + entry.colA;
                    current = rowsA[base] & 0xff;
                    int a0 = rowsA[base + columns] & 0xff;
                    int add = (current * entry.weightA + a0 * (32 - entry.weightA)) / 32;
                    if (add > 255) add = 255;
                    total += add * entry.biasA;
                    weight += entry.biasA;
                }

                if (entry.rowB >= 0) {
                    int base = entry.rowB * columns + entry.colB;
                    current = rowsB[base] & 0xff;
                    int b0 = rowsB[columns + base] & 0xff;
                    int add = (current * entry.weightB + b0 * (32 - entry.weightB)) / 32;
                    if (add > 255) add = 255;
                    total += add * entry.biasB;
                    weight += entry.biasB;
                }

                // weight is at least entry.total, which is 16 for every table entry, so the
                // division never sees zero.
                int result = total / weight;
                if (result > 255) result = 255;
                ditherBuffer[index] = (byte) (result & 0xff);
                index++;
            }
        }
        return ditherBuffer;
    }

    public byte[] skew(byte[] src, int degrees) {
        // dx stretches the horizontal step by 1/cos, and dy moves the source row per column by the
        // vertical slope scaled by dotSpacing / cellSize. At 0 degrees dx is 1 and dy is 0, so the
        // source is copied unchanged.
        float rad = degrees / 180.0f * (float) Math.PI;
        float dx = 1.0f / (float) Math.cos(rad);
        float dy = dotSpacing * (float) Math.tan(rad) / cellSize;

        for (int y = 0; y < rows; y++) {
            // Each output row starts at its own source row and drifts by dy per column.
            float ox = 0.0f;
            float oy = y;
            for (int x = 0; x < columns; x++) {
                int sx = (int) (ox + 0.5f);
                int sy = (int) (0.5f + oy);
                if (sx >= 0 && sx < columns && sy >= 0 && sy < rows) {
                    skewed[y * columns + x] = src[sy * columns + sx];
                } else {
                    skewed[y * columns + x] = 0;
                }
                ox += dx;
                oy += dy;
            }
        }
        return skewed;
    }

    // Precomputes for every pixel the two neighbouring source rows and their blend weights.
    protected void buildPixelTable() {
        int index = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                float px = x * dotSpacing;
                float py = (float) Math.tan(slope) * px / cellSize;
                int yy = (int) py;
                // frac is 32 minus the fractional part of py in 32nds, so it runs from 1 to 32.
                // For example, py 2.25 gives yy 2 and frac 24, which makes weightA 24 and weightB
                // 8.
                int frac = 32 - (int) ((py - yy) * 32.0f);
                int cx = (int) (px / (float) Math.cos(slope) / dotSpacing + 0.5f);
                int kind = 3;
                int rowA = (int) ((float) y + py);
                int rowB = (int) ((float) y - py);
                int rowA_count = 16;
                int rowB_count = 16;

                // A column off the table drops both neighbours and leaves kind at 1. Otherwise
                // kind ends at 3 with both rows valid, at 2 with one row dropped and at 1 with
                // both dropped.
                if (cx + 0 >= columns || cx + 0 < 0) {
                    kind = 1;
                    rowA_count = 0;
                    rowB_count = 0;
                    rowA = -1;
                    rowB = -1;
                } else {
                    int mid = rows;
                    // rows - 1 is excluded because dither also reads the row below. Within 16 rows
                    // of either edge the bias shrinks to the distance from that edge: rowA 5 gets
                    // bias 5, and rowA rows - 3 gets 2.
                    if (rowA < 0 || rowA >= mid - 1) {
                        kind = 2;
                        rowA_count = 0;
                        rowA = -1;
                    } else if (rowA < 16) {
                        rowA_count = rowA;
                    } else if (rowA >= mid - 16) {
                        rowA_count = mid - 1 - rowA;
                    }

                    mid = rows;
                    if (rowB < 0 || rowB >= mid - 1) {
                        kind--;
                        rowB_count = 0;
                        rowB = -1;
                    } else if (rowB < 16) {
                        rowB_count = rowB;
                    } else if (rowB >= mid - 16) {
                        rowB_count = mid - 1 - rowB;
                    }
                }

                pixels[index] = new PixelEntry();
                pixels[index].rowA = rowA;
                pixels[index].colA = cx + 0;
                pixels[index].weightA = frac;
                pixels[index].rowB = rowB;
                pixels[index].colB = cx + 0;
                pixels[index].weightB = 32 - frac;
                pixels[index].kind = kind;
                pixels[index].total = 16;
                pixels[index].biasA = rowA_count;
                pixels[index].biasB = rowB_count;
                index++;
            }
        }
    }

    public void setOffsetAngle(float offset, int angle) {
        // Unchanged values skip the rebuild. Both fields start at 0, and the constructor's mask is
        // already all zero.
        if (this.offset == offset && this.angle == angle) return;
        this.offset = offset;
        this.angle = angle;

        for (int i = 0; i < rows * columns; i++) {
            mask[i] = 0;
        }

        if (angle < -85 || angle > -50) return;

        float cx = rows / 2.0f * cellSize;
        // step is the column shift per row, taken from the tangent of angle + 90 degrees. For
        // example, angle -60 gives tan 30° ≈ 0.577 times cellSize / dotSpacing.
        float step = (float) Math.tan(((float) (angle + 90) / 180.0f) * (float) Math.PI) * cellSize / dotSpacing;
        // start + y × step is zero at row rows / 2 + offset / cellSize, so the line crosses column
        // 0 there.
        float start = (0.0f - (offset + cx) / cellSize) * step;

        // Each row gets a full-weight band around the projected line, fading out over 16 pixels on both sides.
        for (int y = 0; y < rows; y++) {
            int row = y * columns;
            int center = (int) (start + 0.5);

            if (center >= 0 && center < columns) {
                mask[center + row] = 16;
            }

            int left = center - 50;
            if (left < 0) left = 0;
            int right = center + 50;
            if (right >= columns) right = columns - 1;

            for (int x = left; x <= right; x++) {
                mask[row + x] = 16;
            }

            // The fade values count down from 16 starting at the clamped edge itself. The edge
            // keeps 16, and the next 15 columns outward get 15 down to 1.
            int levelLeft = 16;
            int x = left;
            while (x >= 0 && levelLeft > 0) {
                if (x < columns) {
                    mask[row + x] = (byte) (levelLeft & 0xff);
                }
                levelLeft--;
                x--;
            }

            int levelRight = 16;
            x = right;
            while (x < columns && levelRight > 0) {
                if (x >= 0) {
                    mask[row + x] = (byte) (levelRight & 0xff);
                }
                levelRight--;
                x++;
            }

            start += step;
        }
    }

    /**
     * One precomputed dither record. total is the centre weight, and rowA/colA and rowB/colB are
     * the neighbour positions, with row -1 when a neighbour is dropped. weightA and weightB are
     * the 32nds used to mix each row with the one below, and biasA and biasB are the neighbour
     * weights.
     */
    protected class PixelEntry {

        int total;
        int rowA;
        int colA;
        int weightA;
        int rowB;
        int colB;
        int weightB;
        int kind;
        int biasA;
        int biasB;
    }
}
