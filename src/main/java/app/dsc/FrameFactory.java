/*
 * Builds frame cache keys by filling the fields of a new ByteFrame, ExtendedFrame or CompactFrame.
 * In each factory the byte array, position and length go to the shared ByteFrame fields data,
 * offset and length.
 */
package app.dsc;

/**
 * Factory methods for the frame cache keys.
 */
public abstract class FrameFactory {

  /**
   * The first array becomes data2, and the last array with pos and len becomes the base frame's
   * data range.
   */
  public static CacheKey createExtendedFrame(
      byte[] vec,
      float val,
      int w,
      int h,
      int stride,
      int cnt,
      byte[] arr,
      int pos,
      int len) {
    ExtendedFrame x = new ExtendedFrame();
    x.data2 = vec;
    x.ratio = val;
    x.width = w;
    x.height = h;
    x.stride = stride;
    x.count = cnt;
    x.data = arr;
    x.offset = pos;
    x.length = len;
    return x;
  }

  public static CacheKey createByteFrame(byte[] arr, int pos, int len) {
    ByteFrame x = new ByteFrame();
    x.data = arr;
    x.offset = pos;
    x.length = len;
    return x;
  }

  /**
   * Same field layout as createExtendedFrame, except that the first array is stored in data3.
   */
  public static CacheKey createCompactFrame(
      byte[] bytes,
      float f,
      int w,
      int h,
      int stride,
      int cnt,
      byte[] arr,
      int pos,
      int len) {
    CompactFrame x = new CompactFrame();
    x.data3 = bytes;
    x.ratio = f;
    x.width = w;
    x.height = h;
    x.stride = stride;
    x.count = cnt;
    x.data = arr;
    x.offset = pos;
    x.length = len;
    return x;
  }
}
