/*
 * A probe node holding a low and a high rate plus a lock state and a sticky state. Binding copies
 * those states from another node of the same class when both sides allow it, then activates this
 * node and resets its children.
 */
package app.probe;

public class HarmonicNode extends ProbeNode {
    private float highRate;
    private float lowRate;
    private boolean lockedState;
    private boolean stickyState;

    public HarmonicNode(float lowRate, float highRate, boolean ready, boolean flagB, boolean lock) {
        type = ImageFeature.HARMONIC.toString();

        this.lowRate = lowRate;
        this.highRate = highRate;

        this.ready = ready;

        this.flagB = flagB;

        lockedState = lock;
        this.stickyState = lock;

        if (ready)
            this.active = true;
    }

    @Override
    public void bindTo(ProbeConstants item) {
        // Binding to null or to itself does nothing; any other item must be a HarmonicNode or the
        // cast throws.
        if (item == null || item == this) return;

        HarmonicNode other = (HarmonicNode) item;

        if (this.ready && other.ready)
            if (suppressed == false && other.suppressed == false)
                lockedState = other.lockedState;

        if (this.flagB && other.flagB)
            this.stickyState = other.stickyState;

        // enable feature control
        activate();

        updateAll();
    }

    public float pickRate(boolean master) {
        return master ? highRate : lowRate;
    }

    public boolean isSticky() {
        // With flagB off, stickiness falls back to the lock state.
        return flagB ? stickyState : lockedState;
    }

    public boolean isLocked() {
        return lockedState;
    }

    public void setLocked(boolean value) {
        if (ready) {
            lockedState = value;
            activate();
        }

        // Children are reset and the owner notified only when flagB is off; with flagB on, the
        // lock changes without either.
        if (ready && flagB == false) {

            updateAll();

            if (owner != null)
                owner.onResult(this);
        }
    }
}
