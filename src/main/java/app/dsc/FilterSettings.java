package app.dsc;

/**
 * Pulsed-wave Doppler settings and buffers of a frame, stored in ImageMetadata.tags under "pw_data".
 */
public class FilterSettings {
    /**
     * Plain mutable holder; no field is validated or linked to another, so callers keep sizes and
     * buffers consistent.
     */
    public float scale;
    public int angle;
    public int dynamicRange;
    public int gain;
    public float f0;
    public int gateBottom;
    public float[] focus;
    public int gateLine;
    public float bias;
    public int offsetX;
    public int offsetY;
    public byte[] inputData;
    public float volume;
    public byte[] outputData;
    public float steer;
    public byte[] tempData;
    // PRF, gate top and PRF scale
    public int prf;
    public int gateTop;
    public float scaleFactor;

    // Configuration state
    public boolean ready = false;
}
