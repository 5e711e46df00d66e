package app.probe;

/** The colour/power focus node: one row of focus values per position. */
public abstract class GridItem extends ProbeNode {
    /**
     * Focus row at a position; getIndex gives the selected one.
     */
    public abstract float[] valueAt(int index);

    public abstract int getIndex();
}
