package app.dsc;

/**
 * Frame carrying a second buffer together with its parameters.
 */
class ExtendedFrame extends ByteFrame {
  /**
   * Second buffer plus geometry; the base ByteFrame fields hold the main buffer.
   */
  byte[] data2;
  float ratio;
  int width, height;
  int stride;
  int count;
}
