/*
 * Converts a convex probe's fan of scan lines into a rectangular image by precomputing, for each
 * output pixel, where it falls in the source frame. The constructor stores the geometry and calls
 * buildLookup, which fills samples and the reflected mirror table. blend then mixes a direct pixel
 * from the middle frame with bilinear samples from the first and third frames. Frames and tables
 * use the column-major layout x*height+y, and blend writes into one reused output array.
 */
package app.device;

/**
 * 极坐标视频帧到直角坐标扫描帧的转换器。
 *
 * <p>构建查找表，将凸形扫描的原始视频帧映射为标准直角坐标的扫描帧。
 */
public class ScanConverter {

    private double radius;
    private double sweep;
    private double angle;
    private double rowSpacing;
    Sample[] samples = null;
    Sample[] mirror = null;
    /**
     * Fixed weight of the middle frame in blend, and the cap on each side sample's edge weight.
     */
    private final short channels = 4;
    private int width;
    private int height;
    /**
     * Reused by every blend call, so a caller holding an earlier result sees it overwritten.
     */
    byte[] output = null;
    /**
     * 初始化转换器实例，并按给定的扫描几何参数构建内部查找表。
     *
     * @param x 扫描线数
     * @param y 每条扫描线的像素数
     * @param radius 探头到扫查底点的基准半径
     * @param sweep 扇形扫查角度跨度
     * @param angle 扫查起始角
     * @param rowSpacing 单个纵向像素在极坐标系中的进距值
     */
    public ScanConverter(int x, int y, double radius, double sweep, double angle, double rowSpacing) {
        this.width = x;
        this.height = y;
        this.output = new byte[x * y];
        this.radius = radius;
        this.sweep = sweep;
        this.angle = angle;
        this.rowSpacing = rowSpacing;
        this.samples = null;
        this.mirror = null;
        this.samples = new Sample[x * y];
        this.mirror = new Sample[x * y];
        this.buildLookup();
    }

    /**
     * 将中间帧与按两张查找表双线性插值得到的两侧帧按权重混合。
     */
    byte[] blend(byte[] buffer1, byte[] buffer2, byte[] buffer3) {
        for (int index = 0; index < this.width * this.height; ++index) {

            // Each valid side sample adds its own weight, so the result is a weighted mean. For
            // example, middle 100 plus one side 200 at weight 4, with the other side invalid,
            // gives (400+800)/8 = 150.
            int result = ((buffer2[index])&0xff) * (this.channels);
            int count = this.channels;
            
            Sample sample = this.samples[index];
            if (sample.valid) {
                // row holds the source column index and col the position along it, matching the
                // column-major frame layout.
                int start = sample.row * this.height + sample.col;
                
                int position2;
                int row;
                // At the last column or last row the neighbour is clamped to start itself, keeping
                // indices in range; row ends as the diagonal neighbour.
                if (sample.row < this.width - 1) {
                    row = start + this.height;
                    position2 = start + this.height;
                } else {
                    row = start;
                    position2 = start;
                }
                
                int position1;
                if (sample.col < this.height - 1) {
                    position1 = start + 1;
                    row++;
                } else {
                    position1 = start;
                }
                
                short v0 = (short) (buffer1[start]&0xff);
                short v1 = (short) (buffer1[position2]&0xff);
                short v2 = (short) (buffer1[position1]&0xff);
                short v3 = (short) (buffer1[row]&0xff);
                short weightX = sample.fracX;
                short weightY = sample.fracY;
                
                // fracX weighs start against the next position down the line, and fracY weighs
                // this column against the next. Both are out of 256, so the sum carries a 65536
                // scale that the shift removes: four equal values of 200 stay 200 for any
                // fractions.
                int interpolated = (v0 * weightX + v2 * (256 - weightX)) * weightY
                                 + (v1 * weightX + v3 * (256 - weightX)) * (256 - weightY);
                interpolated >>= 16;
                if (interpolated > 255) {
                    interpolated = 255;
                }
                
                result += interpolated * sample.weight;
                count += sample.weight;
            }
            
            // Same interpolation on the third frame, driven by the mirror table.
            sample = this.mirror[index];
            if (sample.valid) {
                int start = sample.row * this.height + sample.col;
                
                int position2;
                int row;
                if (sample.row < this.width - 1) {
                    row = start + this.height;
                    position2 = start + this.height;
                } else {
                    row = start;
                    position2 = start;
                }
                
                int position1;
                if (sample.col < this.height - 1) {
                    position1 = start + 1;
                    row++;
                } else {
                    position1 = start;
                }
                
                short v0 = (short) (buffer3[start]&0xff);
                short v1 = (short) (buffer3[position2]&0xff);
                short v2 = (short) (buffer3[position1]&0xff);
                short v3 = (short) (buffer3[row]&0xff);
                short weightX = sample.fracX;
                short weightY = sample.fracY;
                
                int interpolated = (v0 * weightX + v2 * (256 - weightX)) * weightY
                                 + (v1 * weightX + v3 * (256 - weightX)) * (256 - weightY);
                interpolated >>= 16;
                if (interpolated > 255) {
                    interpolated = 255;
                }
                
                result += interpolated * sample.weight;
                count += sample.weight;
            }
            
            // count is at least channels, so this never divides by zero.
            result /= count;
            if (result > 255) {
                result = 255;
            }
            if (result < 0) {
                result = 0;
            }
            
            this.output[index] = (byte)(result & 0xff);
        }
        
        return this.output;
    }

    /**
     * 根据当前扫描几何生成双线性插值映射表。
     */
    protected void buildLookup() {
        double offset = this.angle;
        // Angular spacing between adjacent scan lines; width must be above 1.
        double step = this.sweep / (double)(this.width - 1);
        double edgeX = this.radius * Math.sin(offset);
        // edgeAngle is the acos at the base radius, so for y = 0 the column formula reduces to col
        // = x.
        double edgeAngle = Math.acos(edgeX / this.radius);
        
        for (int y = 0; y < this.height; ++y) {
            double pix = y;
            // Each output row lies rowSpacing further out, which changes acos(edgeX/maxRay) and so
            // shifts the source column with depth.
            double maxRay = this.radius + this.rowSpacing * pix;
            short weight = 0;
            
            // Walking x from the right edge makes weight ramp 1, 2, 3, 4 over the first valid
            // samples, feathering the edge. Later invalid samples in the same row do not reset it.
            for (int x = this.width - 1; x >= 0; --x) {
                double col = (Math.acos(edgeX / maxRay) + (double) x * step - edgeAngle) / step;
                double row = pix / Math.cos(this.angle);
                Sample sample = new Sample();
                int iCol = (int) col;
                int iRow = (int) row;
                // A sample is valid only if its source column has a right neighbour and its row is
                // non-negative. Rows past the bottom clamp to height-1 with fracX 256, putting all
                // weight on that row.
                if (iCol >= 0 && iCol < this.width - 1 && iRow >= 0) {
                    if (weight < channels) {
                        weight++;
                    }
                    if (iRow >= this.height - 1) {
                        iRow = this.height - 1;
                        row = iRow;
                    }
                    sample.valid = true;
                    sample.weight = weight;
                    sample.row = (short) iCol;
                    // Weight of column iCol: col 5.25 gives iCol 5 and fracY (6-5.25)*256 = 192.
                    sample.fracY = (short) (int) (((double) (iCol + 1) - col) * 256.0);
                    sample.col = (short) iRow;
                    sample.fracX = (short) (int) (((double) (iRow + 1) - row) * 256.0);
                } else {
                    sample.valid = false;
                    sample.weight = weight;
                }
                // Column-major slot of output pixel x, y.
                this.samples[this.height * x + y] = sample;
                Sample mirrorSample = new Sample();
                mirrorSample.valid = sample.valid;
                mirrorSample.col = sample.col;
                mirrorSample.weight = sample.weight;
                mirrorSample.fracX = sample.fracX;
                // The mirror table reflects the scan line across the centre, taking width-2-row as
                // the base line of the reflected pair, and flips the fraction as 256 minus fracY,
                // so the third frame is sampled left to right in reverse.
                mirrorSample.row = (short) (this.width - 2 - sample.row);
                mirrorSample.fracY = (short) (256 - sample.fracY);
                // Stored at the horizontally mirrored output column width-1-x.
                this.mirror[(this.width - 1 - x) * this.height + y] = mirrorSample;
            }
        }
    }

    /**
     * One lookup entry. The frac fields are out of 256, weight is the edge feathering, and blend
     * skips entries whose valid is false.
     */
    protected class Sample {

        short weight;

        boolean valid;

        short row;

        short col;

        short fracY;

        short fracX;
    }
}
