/*
 * Keeps two on/off states and uses flagB to choose which one isEnabled (and isReady) reports.
 * setEnabled writes the local state only when the node is ready. onToggle writes the
 * probe-reported state only when flagB is set. Either path can notify owner.onResult.
 */
package app.probe;

/**
 * The live node. enabled is the state set here; pending is the state the probe reports, which
 * counts while flagB is set.
 */
public class AutoControl extends ProbeNode implements ToggleListener, Readiness {
    public boolean enabled;
    public boolean pending;

    public AutoControl(boolean ready, boolean flagB, boolean on) {
        this.type = ProbeConstants.SystemKey.LIVE.toString();
        this.ready = ready;
        this.flagB = flagB;
        this.enabled = on;
        // Both states start equal, so isEnabled returns the constructor's value whichever state
        // flagB picks.
        this.pending = on;
        if (ready) {
            this.active = true;
        }
    }

    @Override
    public void bindTo(ProbeConstants source) {
        // Null and itself are ignored, and any other source is cast to AutoControl. Each state is
        // copied only when both nodes have the matching flag.
        if (source != null && source != this) {
            AutoControl other = (AutoControl) source;
            if (this.ready && other.ready) {
                this.enabled = other.enabled;
            }
            if (this.flagB && other.flagB) {
                this.pending = other.pending;
            }
            this.activate();
        }
    }

    public boolean isEnabled() {
        return this.flagB ? this.pending : this.enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.ready) {
            this.enabled = enabled;
            this.activate();
        }
        // The owner is notified only while flagB is clear, because with flagB set isEnabled
        // reports pending and this change would not alter it.
        if (this.ready && !this.flagB && this.owner != null) {
            this.owner.onResult(this);
        }
    }

    /**
     * Only a flagB node hands itself out as the toggle listener; others return null.
     */
    ToggleListener getToggle() {
        return this.flagB ? this : null;
    }

    @Override
    public void onToggle(boolean on) {
        // Repeated reports of the same state are dropped, so with pending true, onToggle(true)
        // neither writes nor notifies.
        if (this.flagB && this.pending != on) {
            this.pending = on;
            if (this.owner != null) {
                this.owner.onResult(this);
            }
        }
    }

    @Override
    public boolean isReady() {
        return isEnabled();
    }
}
