/*
 * Zoom control whose slider setter applies the slider value as both current and target zoom in one
 * step.
 */
package app.probe;

public class AdjustableImage extends ZoomControl {

    public AdjustableImage(int levels, float[] magnitude, int[] brightness, float[] aspectPixels, boolean autoDoppler, boolean analyzeBeam, int offsetPixel) {
        super(levels, magnitude, brightness, aspectPixels, autoDoppler, analyzeBeam, offsetPixel);
    }

    @Override
    public void setTargetZoom(int sliderValue) {
        // While not ready the zoom is left as it is, but the refresh and the owner callback still
        // run.
        if(this.ready) {
            currentZoom = this.targetZoom = sliderValue;
            activate();
        }
        updateAll();
        if(owner != null) owner.onResult(this);
    }
}
