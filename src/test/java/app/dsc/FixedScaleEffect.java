package app.dsc;

import android.graphics.Bitmap;

/**
 * A renderer for tests whose image has a fixed scale in mm per pixel.
 */
public class FixedScaleEffect extends BitmapEffect {
    /**
     * Returned unchanged by getMmPerPixel, so measurement text follows directly from pixel
     * distances.
     */
    final float mmPerPixel;

    public FixedScaleEffect(float mmPerPixel) {
        this.mmPerPixel = mmPerPixel;
    }

    /**
     * Rendering does nothing here; only the scale is used.
     */
    public Bitmap getRampPreview() { return null; }
    public Bitmap getSourcePreview() { return null; }
    public Bitmap getInverseRampPreview() { return null; }
    void renderEffect(String name, byte[] imageData, byte[] secondaryData, byte[] tertiaryData, int width, int height, int count, int depth, float offset, float angleSpan, int dimension, float scale) {}

    @Override
    public float getMmPerPixel() {
        return mmPerPixel;
    }
}
