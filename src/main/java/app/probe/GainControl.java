/*
 * A gain node with two channel-indexed gain arrays: the ready flag governs the primary array and
 * flagB governs the secondary one. Both start as the same initialGains array object, so a write
 * through one shows in the other until bindTo replaces one of them. setGain writes the primary
 * array, may notify the owner, then calls updateAll. getGains returns the secondary array when
 * flagB is set and the primary one otherwise.
 */
package app.probe;

public class GainControl extends ProbeNode {

    private int[] primaryGains;
    private int[] secondaryGains;
    private int sampleRate;
    private int frameSize;
    private int period;
    private int offset;

    public GainControl(int sampleRate, int frameSize, int offset, int period, boolean ready, boolean synced, int[] initialGains) {
        super();
        this.type = ProbeConstants.ImageFeature.VGAIN.toString();
        this.ready = ready;
        this.flagB = synced;
        this.sampleRate = sampleRate;
        this.frameSize = frameSize;
        this.offset = offset;
        this.period = period;
        this.primaryGains = initialGains;
        this.secondaryGains = initialGains;
        if (ready) {
            this.active = true;
        }
    }

    // Takes over the gain arrays of another gain control where both sides use them
    @Override
    public void bindTo(ProbeConstants target) {
        // A null target or this node leaves the arrays unchanged and skips updateAll; any other
        // target is cast, which throws ClassCastException if it is not a GainControl.
        if ((target != null) && (target != this)) {
            GainControl src = (GainControl) target;
            if (this.ready && src.ready) {
                this.primaryGains = src.primaryGains;
            }
            if (this.flagB && src.flagB) {
                this.secondaryGains = src.secondaryGains;
            }
            this.updateAll();
        }
    }

    public void setGain(int gain, int channel) {
        if (this.ready) {
            // channel must be a valid index into primaryGains; when not ready the write is skipped
            // but updateAll still runs.
            this.primaryGains[channel] = gain;
        }
        // Only a ready control with flagB off reports to its owner, and only if an owner is set.
        if (this.ready && !this.flagB && (this.owner != null)) {
            this.owner.onResult(this);
        }
        this.updateAll();
    }

    public int[] getGains() {
        int[] result = this.flagB ? this.secondaryGains : this.primaryGains;
        return result;
    }
}
