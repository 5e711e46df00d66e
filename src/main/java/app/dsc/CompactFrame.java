package app.dsc;

/**
 * Frame carrying a second buffer together with its parameters.
 */
class CompactFrame extends ByteFrame {
  /**
   * Same layout as ExtendedFrame, but a distinct type, so the two never share a class.
   */
  byte[] data3;
  float ratio;
  int width, height;
  int stride;
  int count;
}
