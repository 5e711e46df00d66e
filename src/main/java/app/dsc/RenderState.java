package app.dsc;

/**
 * Power-Doppler payload of a frame, stored in ImageMetadata.tags under "power_data": buffers, box and settings.
 */
public class RenderState {
  /**
   * Plain holder; the dirty flag is never set or cleared here.
   */
  public byte[] inputBuffer;
  public int inputWidth, inputHeight;

  public byte[] outputBuffer;
  public int outputWidth, outputHeight;

  public float steer;
  public float[] focus;
  public int gain;
  public int prf, wallFilter;

  // Processing flag
  public boolean dirty = false;
}
