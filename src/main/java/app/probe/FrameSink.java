/*
 * Callback interface that starts, stops, and receives indexed frame byte arrays.
 */
package app.probe;

public interface FrameSink {
    void start4();

    void stop();

    void onFrame(byte[] frame, long timeoutNs, int index);
}
