package app.probe;

/** Takes the PW bytes of a frame and gives the spectrum output and its working copy. */
public interface OutputSink {
    /**
     * Set the input first, then read getOutput and getTemp.
     */
    void setInput(byte[] data);

    byte[] getOutput();

    byte[] getTemp();
}
