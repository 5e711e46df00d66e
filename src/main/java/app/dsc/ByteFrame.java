package app.dsc;

/**
 * Cache key holding a byte buffer with its offset and length.
 */
public class ByteFrame extends CacheKey {
  // Data array
  byte[] data;
  int offset;
  int length;
}
