package app.dsc;

import android.graphics.Bitmap;

/**
 * A renderer for tests whose image has a fixed scale in mm per pixel.
 */
public class FixedScaleEffect extends BitmapEffect {
    final float mmPerPixel;

    public FixedScaleEffect(float mmPerPixel) {
        this.mmPerPixel = mmPerPixel;
    }

    public Bitmap getRampPreview() { return null; }
    public Bitmap getSourcePreview() { return null; }
    public Bitmap getInverseRampPreview() { return null; }
    void renderEffect(String name, byte[] data, byte[] to, byte[] mask, int width, int height, int rowSize, int alphaChannel, float scale, float strength, int size, float opacity) {}

    @Override
    public float getMmPerPixel() {
        return mmPerPixel;
    }
}
