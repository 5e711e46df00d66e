package app.probe;

/** Compounds a B frame with the frames steered before it, for one scan mode. */
public interface Compounder {
    /**
     * Returns the compounded frame for this scan mode and these settings.
     */
    byte[] compound(byte[] data, float steer, int zoom, String mode, boolean compound, boolean biopsy, float gain, float depth);
}
