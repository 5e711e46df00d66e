package app.dsc;

/**
 * Abstract base class for image filters.
 */
public abstract class ImageFilter {

    /**
     * Configures the filter with processing parameters.
     *
     * @param radius Radius in mm
     * @param angle Angle span in radians
     * @param sampleRate Sample rate in Hz
     * @param lines Number of lines
     * @param samples Samples per line
     * @param shownSamples Samples per line that are shown
     * @param source Source of pixel data
     */
    protected abstract void configure(float radius, float angle, float sampleRate,
                                      int lines, int samples, int shownSamples, PixelSource source);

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
