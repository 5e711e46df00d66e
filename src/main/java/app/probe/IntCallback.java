/*
 * Callback that receives a single int value.
 */
package app.probe;

public interface IntCallback {
    void accept(int i);
}
