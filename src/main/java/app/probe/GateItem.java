package app.probe;

/** The colour F0 node, in MHz. */
public abstract class GateItem extends ProbeNode {
    /**
     * Frequency in MHz, boxed as a Float.
     */
    public abstract Float getValue();
}
