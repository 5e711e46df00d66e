/*
 * Compounds steered ultrasound frames. Each call adds a frame and its steer angle to a sliding
 * window of the last three. Once the window holds a positive, a zero and a negative steer, they
 * are merged by either a DeviceProfile or a ProbeGain, depending on which constructor was used.
 * filterWithCompound can also run the DeviceProfile's enhancement filter on the merged frame or on
 * the centre frame alone.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class ImageFilterChain {
   /**
    * Shared window of FrameSample entries used by both filterFrames and filterWithCompound, so
    * mixing the two calls mixes their frames.
    */
   List frames = new ArrayList();
   ProbeGain smoother;
   DeviceProfile scanner;

   public ImageFilterChain(int lineCount, int sampleCount, float lateralScale, float axialScale, float steerDegrees, float weight, float bias) {
      // Converts the steer from degrees to radians before handing it over, for example 7 degrees
      // becomes about 0.122.
      this.smoother = new ProbeGain(lineCount, sampleCount, lateralScale, axialScale, (float)(steerDegrees / 180.0F * Math.PI), weight, bias);
   }

   /**
    * Builds only the DeviceProfile, which makes filterWithCompound and filterFrames combine
    * through it instead of the ProbeGain.
    */
   public ImageFilterChain(int lineCount, int sampleCount, float lateralScale, float axialScale, float steerDegrees, float weight, float bias, float strength, boolean flag) {
      this.scanner = new DeviceProfile(lineCount, sampleCount, lateralScale, axialScale, (float)(steerDegrees / 180.0F * Math.PI), weight, bias, strength);
   }

   /**
    * Needs the DeviceProfile constructor, because this calls the scanner directly.
    */
   byte[] filterFrame(byte[] data, float steer) {
      return this.scanner.process(data, steer);
   }

   // Keeps the last three frames and combines the positive, zero and negative steered ones.
   byte[] filterFrames(byte[] data, float steer) {
      byte[] result = null;
      FrameSample sample = new FrameSample();
      sample.data = data;
      sample.steer = steer;
      this.frames.add(sample);
      // Dropping the oldest entry keeps exactly three frames. The first two calls return null
      // because the window is not yet full.
      if (this.frames.size() > 3) {
         this.frames.remove(0);
      } else if (this.frames.size() < 3) {
         return null;
      }

      byte[] positive = null;
      byte[] center = null;
      byte[] negative = null;

      // The sign of the steer picks the slot, so if two frames in the window share a sign, the
      // later one wins.
      for(FrameSample frame : (List<FrameSample>)this.frames) {
         float frameSteer = frame.steer;
         byte[] frameData = frame.data;
         if (frameSteer > 0.0F) {
            positive = frameData;
         } else if (frameSteer < 0.0F) {
            negative = frameData;
         } else {
            center = frameData;
         }
      }

      // Steers 7, 0, -7 fill all three slots and are combined, while 7, 7, 0 leave the negative
      // slot empty and the result stays null.
      if (positive != null && center != null && negative != null) {
         DeviceProfile scanner = this.scanner;
         byte[] combined;
         if (scanner != null) {
            combined = scanner.combine(positive, center, negative);
         } else {
            combined = this.smoother.combine(positive, center, negative);
         }

         int length = combined.length;
         result = new byte[length];
         // The combined bytes are copied into a new array, so the caller does not hold the
         // combiner's own buffer.
         System.arraycopy(combined, 0, result, 0, length);
      }

      return result;
   }

   /**
    * Without a DeviceProfile this falls back to filterFrames and ignores the compound and enhance
    * options.
    */
   byte[] filterWithCompound(byte[] data, float steer, boolean compound, boolean enhance, float enhanceGain, float enhanceLevel) {
      if (this.scanner == null) {
         return this.filterFrames(data, steer);
      } else {
         FrameSample sample = new FrameSample();
         sample.data = data;
         sample.steer = steer;
         this.frames.add(sample);
         if (this.frames.size() > 3) {
            this.frames.remove(0);
         } else if (this.frames.size() < 3) {
            return null;
         }

         byte[] center = null;
         byte[] positive = null;
         byte[] negative = null;

         for(FrameSample frame : (List<FrameSample>)this.frames) {
            float frameSteer = frame.steer;
            byte[] frameData = frame.data;
            if (frameSteer > 0.0F) {
               positive = frameData;
            } else if (frameSteer < 0.0F) {
               negative = frameData;
            } else {
               center = frameData;
            }
         }

         // With compounding off and enhancement on, only the centre frame is filtered, and the
         // side frames need not be present. With both options off, the call falls through to plain
         // combining.
         if (!compound && enhance && center != null) {
            // The level is cut to an int, so 2.9 becomes 2.
            this.scanner.configure(enhanceGain, (int)enhanceLevel);
            return this.scanner.filter(center);
         } else if (positive != null && center != null && negative != null) {
            byte[] combined = this.scanner.combine(positive, center, negative);
            if (enhance) {
               this.scanner.configure(enhanceGain, (int)enhanceLevel);
               combined = this.scanner.filter(combined);
            }

            return combined;
         } else {
            return null;
         }
      }
   }

   /**
    * One window entry: a frame's bytes and the steer it was captured with.
    */
   private static class FrameSample {
      float steer;
      byte[] data;
   }
}
