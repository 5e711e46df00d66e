/*
 * Holds a magnetic-read on/off setting as a base copy and a steered copy, and flagB selects which
 * copy isEnabled returns. bindTo copies each copy from another item only when both items have the
 * matching flag. setEnabled writes the base copy and, when the item is ready and flagB is clear,
 * reports the change to the owner.
 */
package app.probe;

public class MagneticReadItem extends ProbeNode {
   public boolean enabledBase;
   public boolean enabledSteered;

   public MagneticReadItem(boolean ready, boolean synced, boolean enabled) {
      this.type = ProbeConstants.SystemKey.MAGNETIC_READ.toString();
      this.ready = ready;
      this.flagB = synced;
      this.enabledBase = enabled;
      this.enabledSteered = enabled;
      if (ready) {
         this.active = true;
      }

   }

   @Override
   public void bindTo(ProbeConstants source) {
      if (source != null) {
         // The source must itself be a MagneticReadItem, or the cast throws.
         MagneticReadItem other = (MagneticReadItem)source;
         if (this.ready && other.ready) {
            this.enabledBase = other.enabledBase;
         }

         if (this.flagB && other.flagB) {
            this.enabledSteered = other.enabledSteered;
         }

         // Activation runs even when neither copy was taken over.
         this.activate();
      }

   }

   public boolean isEnabled() {
      return this.flagB ? this.enabledSteered : this.enabledBase;
   }

   public void setEnabled(boolean enabled) {
      if (this.ready) {
         this.enabledBase = enabled;
         this.activate();
      }

      // A steered item is changed without notifying the listener.
      if (this.ready && !this.flagB) {
         ResultListener listener = this.owner;
         if (listener != null) {
            listener.onResult(this);
         }
      }

   }
}
