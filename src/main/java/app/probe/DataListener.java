/*
 * Callback that receives a byte array together with a separate length value.
 */
package app.probe;

interface DataListener {
    void onData(byte[] data, int length);
}
