/*
 * Keeps a base and a steered pulsed-wave dynamic range, both starting at the constructor's
 * steeredValue. getValue returns the steered value when flagB is set.
 */
package app.probe;

public class PwDynamicRange extends ProbeNode {

    private int baseValue;
    private int steeredValue;
    private int lowerBound;
    private int upperBound;

    public PwDynamicRange(int lowerBound, int upperBound, boolean ready, boolean flagB, int steeredValue) {
        super();
        this.type = ProbeConstants.PowerKey.PW_DYNAMIC_RANGE.toString();
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.ready = ready;
        this.flagB = flagB;
        this.steeredValue = steeredValue;
        this.baseValue = steeredValue;
        if (ready) {
            this.active = true;
        }
    }

    public Integer getValue() {
        if (this.flagB) {
            return this.steeredValue;
        } else {
            return this.baseValue;
        }
    }

    /**
     * Each value is copied only when both nodes have the matching flag, ready for base and flagB
     * for steered, and it lies within the inclusive bounds. With bounds 10 to 60, 40 is taken and
     * 70 ignored. activate runs even if nothing was copied, though not for null or self. unit must
     * be a PwDynamicRange.
     */
    @Override
    public void bindTo(ProbeConstants unit) {
        if (unit == null || unit == this) {
            return;
        }
        PwDynamicRange dr = (PwDynamicRange) unit;
        if (this.ready && dr.ready) {
            int target = dr.baseValue;
            if (target >= this.lowerBound && target <= this.upperBound) {
                this.baseValue = target;
            }
        }
        if (this.flagB && dr.flagB) {
            int target = dr.steeredValue;
            if (target >= this.lowerBound && target <= this.upperBound) {
                this.steeredValue = target;
            }
        }
        this.activate();
    }
}
