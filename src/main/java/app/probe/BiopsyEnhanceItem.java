/*
 * Holds biopsy-enhance settings as two copies, base and steered, and the inherited flagB chooses
 * which copy the getters read. setSteer writes only the base copy and snaps the requested depth to
 * one of the allowed steer values. It then calls activate and, when the item is ready and flagB is
 * clear, passes itself to the owning listener.
 */
package app.probe;

public class BiopsyEnhanceItem extends ProbeNode {
   boolean enabledBase;
   boolean enabledSteered;
   float depthBase;
   float depthSteered;
   float gainBase;
   float gainSteered;
   float maxGain;
   float minGain;
   float rangeEnd;
   float rangeStart;
   float steerAngle;
   int steerIndex;
   int[] steerValues;

   /**
    * Both copies start from the same enabled and depth values, and the gains are not set here, so
    * they start at zero.
    */
   public BiopsyEnhanceItem(float minGain, float maxGain, int[] steerValues, float rangeStart, float rangeEnd, boolean ready, boolean synced, boolean enabled, float depth) {
      this.type = ProbeConstants.ImageFeature.BIOPSY_ENHANCE.toString();
      this.ready = ready;
      this.flagB = synced;
      this.minGain = minGain;
      this.maxGain = maxGain;
      this.steerValues = steerValues;
      this.rangeStart = rangeStart;
      this.rangeEnd = rangeEnd;
      this.enabledBase = enabled;
      this.depthBase = depth;
      this.enabledSteered = enabled;
      this.depthSteered = depth;
      if (ready) {
         this.active = true;
      }

   }

   public float getDepth() {
      return this.flagB ? this.depthSteered : this.depthBase;
   }

   public float getGain() {
      return this.flagB ? this.gainSteered : this.gainBase;
   }

   public float getSteerIndex() {
      return (float)this.steerIndex;
   }

   public boolean isEnabled() {
      return this.flagB ? this.enabledSteered : this.enabledBase;
   }

   public boolean isSteerEnabled() {
      // Reads the base copy whatever flagB holds.
      return this.enabledBase;
   }

   public void setSteer(boolean enabled, float depth, float gain) {
      if (this.ready) {
         this.enabledBase = enabled;
         this.depthBase = depth;
         this.gainBase = gain;
         // The target is the depth's distance from 90 degrees, so depth 30 and depth -30 both give
         // a target of 60.
         float target = depth < 0.0F ? Math.abs(90.0F + depth) : 90.0F - depth;
         float bestDiff = 100.0F;
         int bestIndex = 0;

         // Picks the steer value of opposite sign whose magnitude is closest to the target.
         for(int index = 0; index < this.steerValues.length; ++index) {
            float value = (float)this.steerValues[index];
            // Values with the same sign as the depth are skipped, and zero is never skipped
            // because its product is zero.
            if (!(depth * value > 0.0F)) {
               float diff = Math.abs(Math.abs(value) - target);
               if (diff < bestDiff) {
                  bestIndex = index;
                  bestDiff = diff;
               }
            }
         }

         // If no candidate comes within 100 of the target, index 0 is kept, so steerValues must
         // hold at least one entry. Example: values {-7, 0, 7} with depth 30 skip 7, and -7 (diff
         // 53) beats 0 (diff 60).
         this.steerAngle = (float)this.steerValues[bestIndex];
         this.steerIndex = bestIndex;
         this.activate();
      }

      // The listener is told only when ready and flagB is clear, so a steered item changes without
      // notifying anyone.
      if (this.ready && !this.flagB) {
         ResultListener listener = this.owner;
         if (listener != null) {
            listener.onResult(this);
         }
      }

   }
}
