/*
 * A control whose setEnabled, once ready, copies the flag into both enabled and pending and
 * activates, then notifies the owner only when flagB is also set.
 */
package app.probe;

public class ChannelSwitch extends AutoControl {
    public ChannelSwitch(boolean b1, boolean b2, boolean b3) {
        super(b1, b2, b3);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this.ready) {
            this.enabled = enabled;
            this.pending = enabled;
            this.activate();
        }

        if (this.ready && this.flagB && this.owner != null) {
            this.owner.onResult(this);
        }
    }
}
