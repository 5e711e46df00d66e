package app.dsc;

/**
 * Holder of filter parameters and buffers.
 */
public class FilterSettings {
    /**
     * Plain mutable holder; no field is validated or linked to another, so callers keep sizes and
     * buffers consistent.
     */
    public float scale;
    public int width;
    public int height;
    public int channels;
    public float gain;
    public int stride;
    public float[] weights;
    public int kernelSize;
    public float bias;
    public int offsetX;
    public int offsetY;
    public byte[] inputData;
    public float threshold;
    public byte[] outputData;
    public float sigma;
    public byte[] tempData;
    // PRF, sample volume and PRF scale
    public int levels;
    public int passes;
    public float scaleFactor;

    // Configuration state
    public boolean ready = false;
}
