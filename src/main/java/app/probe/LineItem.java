package app.probe;

/** The colour/power PRF node: a table of values and the selected index. */
public abstract class LineItem extends ProbeNode {
    /**
     * Table value at an index; getIndex gives the selected one.
     */
    public abstract int valueAt(int index);

    public abstract int getIndex();
}
