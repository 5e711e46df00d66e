/*
 * Wraps a DscProcessor as an ImageFilter. The constructor and configure turn the scan geometry
 * into an output size whose area is close to RenderCache.maxBytes. They then hand that size, the
 * raw parameters and the source's LUT to the processor, and the blur and process calls forward
 * straight to it. The constructor reads the context stored by setContext when it creates
 * RenderScript.
 */
package app.dsc;

import android.content.Context;
import android.renderscript.RenderScript;
import app.device.DscKernels;

/**
 * Filter that delegates its work to a RenderScript-backed processor.
 */
public class RenderScriptBlur extends ImageFilter {
  // Render engine management
  private static Context appContext;
  DscProcessor renderer;

  // Filter parameters
  float radius;
  float angle;
  float sampleRate;
  float scale;
  int samples;
  int lines;
  int shownSamples;
  PixelSource source;

  // Processor output dimensions
  int outputWidth;
  int outputHeight;

  public RenderScriptBlur(float r, float a, float d, int b, int c, int p, PixelSource s) {
    super();
    radius = r;
    angle = a;
    sampleRate = d;
    lines = b;
    samples = c;
    // Sample rate divides 780000, so a zero rate gives an infinite scale and span, and the sizes
    // below come out meaningless.
    double scaleFactor = 780000.0 / d;
    scale = (float) scaleFactor;
    shownSamples = p;
    source = s;
    // span is the depth covered by the shown samples, at scale per sample. With r=40, span=10 and
    // a=1.0, outer=50 and inner=40, so ratio = 100*sin(0.5)/(50-40*cos(0.5)) ≈ 47.9/14.9 ≈ 3.2,
    // the sector's width over its height.
    double span = scaleFactor * p;
    double outer = r + span;
    double inner;
    // A negative radius makes -r the outer edge, with the inner edge span closer: r=-20 and
    // span=10 give outer 20 and inner 10.
    if (r < 0.0F) {
      outer = -r;
      inner = outer - span;
    } else {
      inner = r;
    }
    double halfAngle = a / 2.0;
    double ratio = outer * 2.0 * Math.sin(halfAngle) / (outer - inner * Math.cos(halfAngle));
    // Height is sqrt(maxBytes/ratio) and width is about height*ratio, so their product stays near
    // RenderCache.maxBytes.
    outputHeight = (int) ((float) Math.sqrt((float) RenderCache.maxBytes / ratio) + 0.5F);
    // Rounded down to an even width
    outputWidth = (int) (outputHeight * ratio + 0.5) / 2 * 2;
    int[] lut = s.getLut();
    if (renderer == null) {
      // The processor is assigned before RenderScript setup, so the configure call below runs even
      // when that setup throws.
      renderer = new DscProcessor();
      try {
        RenderScript rs = RenderScript.create(appContext);
        DscKernels blurScript = new DscKernels(rs);
        renderer.setContext(rs, blurScript);
      } catch (Throwable e) {
        // Without RenderScript kernels the Java scan conversion (VKDSCJni) runs.
        DscProcessor.useVulkan = true;
      }
    }
    renderer.configure(outputWidth, outputHeight, r, a, d, b, c, p, lut);
  }

  /**
   * Stores the application context used to create the RenderScript instance.
   */
  public static void setContext(Context ctx) {
    appContext = ctx.getApplicationContext();
  }

  @Override
  public byte[] blurHorizontal(byte[] input, float gain, int w, int h, int dataOffset, int cutoff) {
    // The two position arguments go ahead of width and height, and 1 and false are fixed.
    return renderer.renderSteered(input, dataOffset, cutoff, w, h, gain, 1, false);
  }

  @Override
  public byte[] blurVertical(byte[] input, float gain, int w, int h, int dataOffset, int cutoff) {
    // Same argument order as blurHorizontal, with only the fixed 1.
    return renderer.renderTilted(input, dataOffset, cutoff, w, h, gain, 1);
  }

  @Override
  public byte[] process(byte[] input, int w, int h) {
    // w and h are unused, and only the buffer reaches the processor.
    byte[] output = renderer.processBuffer(input);
    if (output == null) {
      return null;
    }
    return output;
  }

  /**
   * Repeats the constructor's sizing on the existing processor without creating RenderScript
   * again.
   */
  @Override
  protected void configure(float r, float a, float d, int b, int c, int p, PixelSource s) {
      radius       = r;
      angle        = a;
      sampleRate   = d;
      lines        = b;
      samples      = c;
      double scaleFactor = 780000.0 / d;
      scale        = (float) scaleFactor;
      shownSamples = p;
      source       = s;

      double span = scaleFactor * p;
      double outer = r + span;
      double inner;
      if (r < 0.0F) {
          outer = -r;
          inner = outer - span;
      } else {
          inner = r;
      }

      double halfAngle = a / 2.0;
      double ratio = outer * 2.0 * Math.sin(halfAngle) / (outer - inner * Math.cos(halfAngle));

      outputHeight = (int) ((float) Math.sqrt((float) RenderCache.maxBytes / ratio) + 0.5F);

      // Rounded down to an even width
      outputWidth = (int) (outputHeight * ratio + 0.5) / 2 * 2;

      int[] lut = source.getLut();

      renderer.configure(outputWidth, outputHeight, r, a, d, b, c, p, lut);
  }

  @Override
  public void updateSource(PixelSource s) {
      // Only the LUT is pushed to the processor, and the output size stays as configured.
      source = s;
      int[] lut = source.getLut();
      renderer.setLut(lut);
  }
}
