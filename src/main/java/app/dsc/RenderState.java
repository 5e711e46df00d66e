package app.dsc;

/**
 * Maintains buffer references, dimensions, and render-specific parameters.
 */
public class RenderState {
  /**
   * Plain holder; the dirty flag is never set or cleared here.
   */
  public byte[] inputBuffer;
  public int inputWidth, inputHeight;

  public byte[] outputBuffer;
  public int outputWidth, outputHeight;

  public float scale;
  public float[] weights;
  public int channelCount;
  public int offsetX, offsetY;

  // Processing flag
  public boolean dirty = false;
}
