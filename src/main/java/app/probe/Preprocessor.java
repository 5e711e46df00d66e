package app.probe;

/** Prepares the B bytes of a frame; INSTANCE passes them on as they are. */
public class Preprocessor {
    public static final Preprocessor INSTANCE = new Preprocessor();

    /**
     * Returns the same array, not a copy, so changes reach the caller's data.
     */
    public byte[] process(byte[] data) {
        return data;
    }
}
