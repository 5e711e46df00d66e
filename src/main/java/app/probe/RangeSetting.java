/*
 * Keeps an integer setting bounded by min and max, with a second value used only when flagB is
 * set. Direct sets clamp the input into range. Values copied from another setting are
 * range-checked instead, and out-of-range values are dropped.
 */
package app.probe;

/**
 功能：范围设置
 */

public class RangeSetting extends ProbeNode {

    int value;
    int value3;
    int min, max;

    /**
     * Both values start at initial without clamping. The readOnly argument is stored in ready, and
     * setValue and bindTo check ready before they change value.
     */
    public RangeSetting(int min, int max, boolean readOnly, boolean supportThree, int initial) {
        this.type = ProbeConstants.ColorKey.COLOR_POWER_GAIN.toString();
        this.min = min;
        this.max = max;
        this.ready = readOnly;
        this.flagB = supportThree;
        this.value = initial;
        this.value3 = initial;
        if (readOnly) {
            this.active = true;
        }
    }

    @Override
    public void bindTo(ProbeConstants target) {
        if (target == null || target == this) return;
        // The cast throws ClassCastException if target is any ProbeConstants that is not a
        // RangeSetting.
        RangeSetting other = (RangeSetting) target;
        if (this.ready && other.ready) {
            int incomingValue = other.value;
            // Out-of-range values are ignored rather than clamped. With min 0 and max 10, an
            // incoming 12 leaves value unchanged.
            if (incomingValue >= this.min && incomingValue <= this.max) {
                this.value = incomingValue;
            }
        }

        if (flagB && other.flagB) {
            int incomingValue3 = other.value3;
            if (incomingValue3 >= this.min && incomingValue3 <= this.max) {
                this.value3 = incomingValue3;
            }
        }
        // activate runs even when neither value was copied.
        activate();
    }

    public int getValue3() {
        // Without flagB there is no separate third value, so the main value is returned.
        return flagB ? value3 : value;
    }

    public void setValue(int value) {
        // Clamping happens before the ready check. With min 0 and max 10, an input of 15 becomes
        // 10.
        if (value < min) value = min;
        if (value > max) value = max;

        if (ready) {
            this.value = value;
            activate();
        }

        // The owner is told of the change only for a ready setting without flagB.
        if (ready && !flagB  && owner != null) {
            ResultListener o = owner;
            o.onResult(this);
        }
    }

}
