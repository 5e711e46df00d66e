package app.probe;

/** The scan mode node: its label is a ScanMode label. */
public abstract class LabelItem extends ProbeNode {
    /**
     * Always one of the ScanMode labels.
     */
    public abstract String getLabel();

    public abstract String getTargetValue();
}
