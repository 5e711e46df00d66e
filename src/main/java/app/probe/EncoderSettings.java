package app.probe;

/** Encodes the colour or power bytes of a frame for the box the settings give. */
public abstract class EncoderSettings {
    public boolean enabled;

    public abstract void configure(boolean front, int param);

    /**
     * Encodes data into out for the box given by a, b, c and d.
     */
    public abstract byte[] encode(byte[] out, byte[] data, int a, int b, int c, int d, int mode);
}
