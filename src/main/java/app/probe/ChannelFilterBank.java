/*
 * Holds one ImageFilterChain per entry of a per-channel value array and routes each frame to the
 * chain at a given slot index. Both constructors give every chain the same scale indexes, offsets
 * and pivot. They differ only in the per-chain value and the extra settings they pass, and the
 * second also takes its enabled flag from hEnabled. A slot index outside the array passes the
 * frame through unchanged.
 */
package app.probe;

public class ChannelFilterBank implements Compounder {
    ImageFilterChain[] channels;
    boolean enabled;

    public ChannelFilterBank(int prevScaleIndex, int nextScaleIndex, float prevOffsetX, float nextOffsetX, float pivotX, float[] slideRatios, float maxAlphaFactor) {
        // The array length sets the valid slot range; an empty array makes every slot index pass
        // frames through unfiltered.
        channels = new ImageFilterChain[slideRatios.length];
        for(int i = 0; i < slideRatios.length; i++) {
            ImageFilterChain chain = new ImageFilterChain(prevScaleIndex, nextScaleIndex, prevOffsetX, nextOffsetX, pivotX, slideRatios[i], maxAlphaFactor);
            channels[i] = chain;
        }
        enabled = false;
    }
    @Override
    public byte[] filter(byte[] input, float offset, int slotIndex, String key) {
            if (slotIndex >= 0 && slotIndex < channels.length) {
                    input = channels[slotIndex].filterFrames(input, offset);
            }
            return input;
    }

    @Override
    public byte[] compoundWithFilters(byte[] prevFrame, float prevOffset, int slotIndex, String key, boolean horizontalFlip, boolean verticalFlip, float sliderRatio, float pivotX) {
        // Only a vertical flip takes the compound path; otherwise the frame gets the plain
        // per-slot filter and horizontalFlip, sliderRatio and pivotX are not used.
        if (!verticalFlip) {
            return filter(prevFrame, prevOffset, slotIndex, key);
        }
        if (slotIndex >= 0 && slotIndex < channels.length) {
            ImageFilterChain chain = channels[slotIndex];
            if (prevOffset != 0.0F) {
                chain.filterFrame(prevFrame, prevOffset);
            }
            return chain.filterWithCompound(prevFrame, prevOffset, horizontalFlip, verticalFlip, sliderRatio, pivotX);
        } else {
            return prevFrame;
        }
    }

    public ChannelFilterBank(int prevScaleIndex, int nextScaleIndex, float prevOffsetX, float nextOffsetX, float pivotX, float[] scaleAdjusts, float scaleClampFactor, float gain, boolean hEnabled) {
        channels = new ImageFilterChain[scaleAdjusts.length];
        for(int i = 0; i < scaleAdjusts.length; i++) {
            ImageFilterChain chain = new ImageFilterChain(prevScaleIndex, nextScaleIndex, prevOffsetX, nextOffsetX, pivotX, scaleAdjusts[i], scaleClampFactor, gain, hEnabled);
            channels[i] = chain;
        }
        enabled = hEnabled;
    }
}
