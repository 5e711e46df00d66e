package app.enhance;

/**
 * The image enhancer of a frame processor: enhances the depth range start..end of a frame at the
 * given strength. The probe models set it.
 */
public interface Enhancer {
    /**
     * Returns the enhanced bytes; only the range start..end is enhanced.
     */
    byte[] enhance(byte[] data, int start, int end, int value);
}
