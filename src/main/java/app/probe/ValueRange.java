/*
 * Holds an int setting bounded by an inclusive min and max, with a main value and an alternate
 * value that bindTo copies in from another range only when both sides share the matching flag.
 */
package app.probe;

public class ValueRange extends ProbeNode {

    private int minValue;
    private int maxValue;
    private int value;
    private int altValue;

    /**
     * ready mirrors isDynamic and flagB mirrors isBiopsy; both stored values start at defaultVal
     * without being checked against min and max.
     */
    public ValueRange(int min, int max, boolean isDynamic, boolean isBiopsy, int defaultVal) {
        this.type = ProbeConstants.ImageFeature.DYNAMIC_RANGE.toString();
        this.minValue = min;
        this.maxValue = max;
        this.ready = isDynamic;
        this.flagB = isBiopsy;
        this.value = defaultVal;
        this.altValue = defaultVal;
        if (isDynamic) this.active = true;
    }

    @Override
    public void bindTo(ProbeConstants target) {

        if (target == null || target == this) return;

        ValueRange range = (ValueRange) target;

        // A copied value must fall inside this range's own bounds, else the old one stays: with
        // bounds 0..10, an incoming 12 is ignored.
        if (this.ready && range.ready) {
            int valueToCheck = range.value;

            if (valueToCheck >= this.minValue && valueToCheck <= this.maxValue) {
                this.value = valueToCheck;
            }
        }

        if (this.flagB && range.flagB) {
            int altVal = range.altValue;
            if (altVal >= this.minValue && altVal <= this.maxValue) {
                this.altValue = altVal;
            }
        }

        activate();
    }

    public int getDisplayValue() {
        return flagB ? altValue : value;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getValue2() {
        return value;
    }

    /**
     * No range check here; the owner is told only when ready is set and flagB is not.
     */
    public void setValue(int newVal) {
        if (this.ready) {
            value = newVal;
            activate();
        }

        if (ready && !flagB && this.owner != null) {
            this.owner.onResult(this);
        }
    }

}
