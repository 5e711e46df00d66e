/*
 * Single-method contract for objects that report whether they are ready.
 */
package app.probe;

public interface Readiness {
    public boolean isReady();
}
