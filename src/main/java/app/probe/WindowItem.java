package app.probe;

/** The colour/power wall filter node. */
public abstract class WindowItem extends ProbeNode {
    /**
     * Wall filter value; getIndex gives its selected position.
     */
    public abstract int getWindow();

    public abstract int getIndex();
}
