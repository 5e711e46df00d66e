package app.probe;

/** The PW PRF node: value, bias and scale per index. */
public abstract class SampleItem extends ProbeNode {
    /**
     * All three tables are read at one index, and getIndex gives the selected one.
     */
    public abstract int valueAt(int index);

    public abstract float biasAt(int index);

    public abstract float scaleAt(int index);

    public abstract int getIndex();
}
