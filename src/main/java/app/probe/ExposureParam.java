/*
 * Holds an integer exposure setting with two stored values and an inclusive range. The active
 * value is the alternate one when flagB is set, else the primary. bindTo copies values in range
 * from another ExposureParam, and setPrimaryValue changes the primary and reports it to the owner
 * listener.
 */
package app.probe;

public class ExposureParam extends ProbeNode {

    private int primaryValue;
    
    private int altValue;

    private int lowerBound;

    private int upperBound;

    public ExposureParam(int lowerBound, int upperBound, boolean ready, boolean toggle, int value) {
        this.type = ImageFeature.IMAGE_ENHANCE.toString();
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.ready = ready;
        this.flagB = toggle;
        // Both values start equal, so getActiveValue returns the constructor value whichever flag
        // is set.
        this.primaryValue = value;
        this.altValue = value;
    }

    /**
     * Takes over the other parameter's values where both sides allow it and the value is in range.
     */
    @Override
    public void bindTo(ProbeConstants root) {
        if (root != null && root != this) {
            // The cast throws ClassCastException if root is some other node type.
            ExposureParam lastResCtr = (ExposureParam) root;
            // Bounds are inclusive: with range 0 to 10, a value of 10 is taken and 12 is ignored.
            if (ready 
                    && lastResCtr.ready
                    && lastResCtr.primaryValue >= lowerBound
                    && lastResCtr.primaryValue <= upperBound) {
                primaryValue = lastResCtr.primaryValue;
            }
            if (flagB 
                    && lastResCtr.flagB
                    && lastResCtr.altValue >= lowerBound
                    && lastResCtr.altValue <= upperBound) {
                altValue = lastResCtr.altValue;
            }
            // Runs even when neither value was copied.
            activate();
        }
    }

    public int getActiveValue() {
        if (flagB) {
            return altValue;
        } else {
            return primaryValue;
        }
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setPrimaryValue(int value) {
        if (ready) {
            primaryValue = value;
            activate();
        }
        // The owner hears of the change only while the primary is the active value, that is when
        // flagB is false.
        if (ready && !flagB) {
            ResultListener resultListener = owner;
            if (resultListener != null) {
                resultListener.onResult(this );
            }
        }
    }

}
