package app.dsc;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Abstract base class for bitmap transformation effects.
 */

public abstract class BitmapEffect implements CoordMapper {

    /**
     * Default effect whose rendering does nothing.
     */
    public static final BitmapEffect IDENTITY = new BitmapEffect() {

        /**
         * Returns the signed ramp image.
         */
        public Bitmap getRampPreview() {
            return BitmapEffect.createRampBitmap();
        }

        /**
         * Returns a preview image of the source for the identity effect.
         *
         * @return A small image representing the source
         */
        public Bitmap getSourcePreview() {
            return new PixelSource(0).getBitmap();
        }

        /**
         * Returns the descending ramp image.
         *
         * @return A 1-pixel wide, 128-pixel high bitmap
         */
        public Bitmap getInverseRampPreview() {
            return BitmapEffect.createInverseRampBitmap();
        }

        /**
         * The identity effect doesn't perform any rendering.
         */
        void renderEffect(final String name, final byte[] imageData, final byte[] secondaryData,
                          final byte[] tertiaryData, final int width, final int height,
                          final int count, final int depth,
                          final float offset, final float angleSpan,
                          final int dimension, final float scale) {
        }

    };

    Bitmap bitmap;

    /**
     * Creates an opaque 1x128 gray bitmap holding a signed ramp:
     * 63 down to 0 in the first half, 0 down to -63 in the second.
     */
    static Bitmap createRampBitmap() {
        // Opaque 1x128 RGBA ramp; row i for i < 64 holds 63 - i.
        byte[] buffer = new byte[1 * 128 * 4];
        // Ramp as 63==>0
        for (int i = 0; i < 64; i++) {
            int offset = i * 4;
            byte r = (byte) (64 - i - 1);
            buffer[offset + 0] = r;
            buffer[offset + 1] = r;
            buffer[offset + 2] = r;
            buffer[offset + 3] = (byte) 255;
        }
        // Ramp as 0==>-63
        for (int i = 0; i < 64; i++) {
            int offset = (i + 64) * 4;
            // Negative values are stored as two's complement: -1 is 0xFF and -63 is 0xC1.
            byte r = (byte) (-i);
            buffer[offset + 0] = r;
            buffer[offset + 1] = r;
            buffer[offset + 2] = r;
            buffer[offset + 3] = (byte) 255;
        }
        return BitmapUtil.toBitmap(buffer, 1, 128);
    }

    /**
     * Creates an opaque 1x128 gray bitmap ramping from 127 down to 0.
     */
    static Bitmap createInverseRampBitmap() {
        byte[] rampData = new byte[1 * 128 * 4];
        // Ramp as 127==>0
        for (int i = 0; i < 128; i++) {
            int offset = i * 4;
            // Values 127..0 all fit in a signed byte, so the mask has no effect on them.
            byte r = (byte) ((128 - i - 1) & 0xff);
            rampData[offset + 0] = r;
            rampData[offset + 1] = r;
            rampData[offset + 2] = r;
            rampData[offset + 3] = (byte) 255;
        }
        return BitmapUtil.toBitmap(rampData, 1, 128);
    }

    /**
     * Returns the signed ramp image for the effect.
     */
    abstract public Bitmap getRampPreview();

    /**
     * Returns a preview image of the source for the effect.
     */
    abstract public Bitmap getSourcePreview();

    /**
     * Returns the descending ramp image for the effect.
     */
    abstract public Bitmap getInverseRampPreview();

    public PointF mapPoint(PointF pt) {
        // The base geometry methods return the origin or zero, and the setters do nothing.
        return new PointF(0, 0);
    }

    public PointF getOrigin() {
        return new PointF(0, 0);
    }

    /**
     * Renders the effect from the given buffers and parameters.
     */
    abstract void renderEffect(String name, byte[] imageData, byte[] secondaryData, byte[] tertiaryData, int width, int height, int count, int depth, float offset, float angleSpan, int dimension, float scale);

    public Bitmap getOutputBitmap() {
        return null;
    }

    public Bitmap getThumbnail() {
        return null;
    }

    public Bitmap getMask() {
        return null;
    }

    public float getZoom() {
        return 0;
    }

    public float getMmPerPixel() {
        return 0;
    }

    public float getMmPerSample() {
        return 0;
    }

    public PointF transformPoint(PointF point) {
        return new PointF(0, 0);
    }

    public PointF offsetPoint(PointF point, float d) {
        return new PointF(0, 0);
    }

    public void setViewHeight(float viewHeight) {
    }

    public void setViewWidth(float viewWidth) {
    }

    /**
     * Fits the image to a view of w x h pixels; false while the view has no size yet.
     */
    public boolean resize(int w, int h) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        setViewWidth(w);
        setViewHeight(h);
        return true;
    }

    void setSource(PixelSource source) {
    }

    public PointF scalePoint(final PointF pt, final float d) {
        return new PointF(0, 0);
    }
}
