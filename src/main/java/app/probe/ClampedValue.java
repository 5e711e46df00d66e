/*
 * Holds an integer limited to an inclusive minimum and maximum, with a base value and, for flagB
 * nodes, a separate live value that onValue and bindTo update. Changes mark the node active and,
 * when an owner is attached, report the node to it.
 */
package app.probe;

public class ClampedValue extends ProbeNode implements IntListener {
    private int minLimit;
    private int maxLimit;
    private int baseValue;
    private int activeValue;

    public ClampedValue(int min, int max, boolean ready, boolean flagB, int base) {
        super();
        this.type = ProbeConstants.SystemKey.GAIN.toString();
        this.minLimit = min;
        this.maxLimit = max;
        this.ready = ready;
        this.flagB = flagB;
        this.baseValue = base;
        this.activeValue = base;
        // A flagB node is active from the start, before any value changes.
        if(flagB) {
            this.active = true;
        }
    }

    @Override
    public void onValue(int index) {
        if(this.flagB && this.activeValue != index) {
            // Out-of-range input is dropped, not clamped; only setClamped clamps.
            if(index >= this.minLimit && index <= this.maxLimit) {
                this.activeValue = index;
                if(this.owner != null) {
                    this.owner.onResult(this);
                }
            }
        }
    }

    @Override
    public void bindTo(ProbeConstants source) {
        if(source != null && source != this) {
            // A source of any other type throws ClassCastException.
            ClampedValue cv = (ClampedValue)source;
            if(this.ready && cv.ready && cv.baseValue >= this.minLimit && cv.baseValue <= this.maxLimit) {
                this.baseValue = cv.baseValue;
            }

            if(this.flagB && cv.flagB && cv.activeValue >= this.minLimit && cv.activeValue <= this.maxLimit) {
                this.activeValue = cv.activeValue;
            }

            // Runs even when neither value was copied.
            this.activate();
        }
    }

    public int getCurrentValue() {
        return this.flagB?this.activeValue:this.baseValue;
    }

    public int getBaseValue() {
        return this.baseValue;
    }

    IntListener asProvider() {
        return this.flagB?this:null;
    }

    public void setClamped(int value) {
        // With limits 0 and 100, 120 becomes 100 and -5 becomes 0; the result is stored only on
        // ready nodes.
        int newValue = value < this.minLimit?this.minLimit:value;
        value = newValue > this.maxLimit?this.maxLimit:newValue;
        if(this.ready) {
            this.baseValue = value;
            this.activate();
        }

        // Only nodes without flagB report to the owner here.
        if(this.ready && !this.flagB && this.owner != null) {
            this.owner.onResult(this);
        }
    }
}
