/*
 * Steering node with a value table, an allowed index range and two indices, current and stored.
 * getActiveValue returns stored when flagB is set and current otherwise. bindTo pulls either index
 * from another setting when the flags on both sides match.
 */
package app.probe;

public class SteeringSetting extends ProbeNode {
    private int current;
    private int stored;
    private int minIndex;
    private int maxIndex;
    private int[] steerValues;

    public SteeringSetting(int[] values, int minIndex, int maxIndex, boolean ready, boolean flagB, int current) {
        super();
        this.type = ProbeConstants.PowerKey.PW_STEER.toString();
        this.steerValues = values;
        this.minIndex = minIndex;
        this.maxIndex = maxIndex;
        this.ready = ready;
        this.flagB = flagB;
        this.current = current;
        this.stored = current;
        // Only a ready setting starts active; both indices begin at the same value.
        if (ready) {
            this.active = true;
        }
    }

    @Override
    public void bindTo(ProbeConstants other) {
        if (other != null) {
            if (other == this) {
            } else {
                SteeringSetting source = (SteeringSetting) other;
                // The source's index is taken only when it fits this node's range, so with range
                // 0..4 a source index of 5 is ignored.
                if (this.ready && source.ready && source.current >= this.minIndex && source.current <= this.maxIndex) {
                    this.current = source.current;
                }

                if (this.flagB && source.flagB && source.stored >= this.minIndex && source.stored <= this.maxIndex) {
                    this.stored = source.stored;
                }

                this.activate();
            }
        }
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public void setCurrent(int steer) {
        if (this.ready) {
            this.current = steer;
            this.activate();
        }

        // The owner is notified only without flagB, the case where getActiveValue reports the
        // current index just set.
        if (this.ready && !flagB && this.owner != null) {
            this.owner.onResult(this);
        }
    }

    public int getSteerValue(int index) {
        return index >= this.minIndex && index <= this.maxIndex ? this.steerValues[index] : 0;
    }

    public int getActiveValue() {
        return this.flagB ? this.stored : this.current;
    }
}
