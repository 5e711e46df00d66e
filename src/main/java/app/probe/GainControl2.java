/*
 * Holds an integer gain kept between a minimum and a maximum, plus a second value, lastGain, which
 * getGain reports instead whenever flagB is set. setGain clamps and stores only while ready.
 * bindTo copies either value from another control when both share the matching flag and the value
 * is in range.
 */
package app.probe;

public class GainControl2 extends ProbeNode {
    private int gain;
    private int lastGain;
    private int minGain;
    private int maxGain;

    public GainControl2(int minGain, int maxGain, boolean ready, boolean flagB, int gain) {
        this.type = ProbeConstants.PowerKey.PW_GAIN.toString();
        this.minGain = minGain;
        this.maxGain = maxGain;
        this.ready = ready;
        this.flagB = flagB;
        this.gain = gain;
        this.lastGain = gain;
        if (this.ready) {
            this.active = true;
        }

    }

    @Override
    public void bindTo(ProbeConstants source) {
        if (source != null && source != this) {
            // source must be a GainControl2 for this cast. A value outside this control's range is
            // not copied: with a range of 0 to 100, a source gain of 120 leaves gain unchanged.
            GainControl2 other = (GainControl2)source;
            if (this.ready && other.ready && other.gain >= this.minGain && other.gain <= this.maxGain) {
                this.gain = other.gain;
            }

            if (this.flagB && other.flagB && other.lastGain >= this.minGain && other.lastGain <= this.maxGain) {
                this.lastGain = other.lastGain;
            }

            this.activate();
        }

    }

    public int getGain() {
        return this.flagB ? this.lastGain : this.gain;
    }

    public int getMaxGain() {
        return this.maxGain;
    }

    public int getMinGain() {
        return this.minGain;
    }

    /**
     * Clamps first, so 150 with a range of 0 to 100 becomes 100. The owner is told only when ready
     * is set and flagB is clear.
     */
    public void setGain(int value) {
        if (value < this.minGain) {
            value = this.minGain;
        }

        if (value > this.maxGain) {
            value = this.maxGain;
        }

        if (this.ready) {
            this.gain = value;
            this.activate();
        }

        if (this.ready && !this.flagB && this.owner != null) {
            this.owner.onResult(this);
        }

    }
}
