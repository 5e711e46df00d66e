package app.probe;

/** The image unit checker node. */
public abstract class CommandParam extends ProbeNode {
}
