package app.dsc;

/**
 * Abstract base class for image filters.
 */
public abstract class ImageFilter {

    /**
     * Configures the filter with processing parameters.
     *
     * @param radius Radius parameter
     * @param angle Angle parameter
     * @param density Density parameter
     * @param bitDepth Bit depth parameter
     * @param channels Channel parameter
     * @param padding Padding parameter
     * @param source Source of pixel data
     */
    protected abstract void configure(float radius, float angle, float density,
                                      int bitDepth, int channels, int padding, PixelSource source);

    /**
     * Processes image data with the filter.
     *
     * @param inputData Input image data
     * @param width Image width
     * @param height Image height
     * @return Processed image data
     */
    public abstract byte[] process(byte[] inputData, int width, int height);

    /**
     * Updates the pixel data source.
     *
     * @param source New source of pixel data
     */
    public abstract void updateSource(PixelSource source);

    /**
     * Horizontal pass over a region beginning at startX, startY; nominalGain scales the result.
     */
    public abstract byte[] blurHorizontal(byte[] inputData, float nominalGain, int width, int height,
                                          int startX, int startY);

    /**
     * Vertical counterpart of blurHorizontal, taking the same arguments.
     */
    public abstract byte[] blurVertical(byte[] inputData, float nominalGain, int width, int height,
                                        int startX, int startY);
}
