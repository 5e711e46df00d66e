package app.probe;

/** The AP node: the value sent in the AP packet. */
public abstract class ApertureNode extends ProbeNode {
    /**
     * The boxed value that goes in the AP packet.
     */
    public abstract Integer getValue();
}
