package app.probe;

/** The compound node. */
public abstract class ApertureItem extends ProbeNode {
    /**
     * Whether the compound node is on.
     */
    public abstract boolean isEnabled();
}
