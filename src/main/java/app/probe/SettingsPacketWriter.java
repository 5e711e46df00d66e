/*
 * Builds the 512-byte settings frame for the probe from the settings held by a ProbeSession.
 * buildPacket passes a running frame counter to buildSettings. buildSettings reads each setting by
 * key, copies its value into one of four state objects, clears any active flag with deactivate and
 * writes the value at a fixed offset. Marker pairs 0x55 0xAA sit at offsets 0, 8, 32 and 64, and a
 * smoothed 128-point gain curve fills offsets 128 to 255. The state objects outlive each call, so
 * for offsets such as 67 and 70 to 73 a missing setting repeats an earlier frame's value, while
 * others such as 12 and 14 stay zero.
 */
package app.probe;

public class SettingsPacketWriter extends BytesUtil {

    /**
     * Counts frames built by buildPacket; its value modulo 3 picks the pattern entry written at
     * offset 19 while compound is on.
     */
    int frameIndex = 0;
    /**
     * Cycled in order at offset 19 while compound is on, one entry per frame.
     */
    byte[] pattern = {0, 1, 3};
    /**
     * Pattern value sent in the previous compound frame; it is copied into lastSample before being
     * replaced.
     */
    int lastValue = 0;
    /**
     * Static, so every writer instance shares it; holds the pattern value of the frame before the
     * latest one, or 0 once compound is off.
     */
    public static int lastSample = 0;

    /** When true, line and volume indices are mirrored before they are written. */
    boolean inverted;
    /**
     * Used only when inverted is set: a PW volume level L is written as maxIndex - 1 - L, so with
     * maxIndex 10, level 2 becomes 7.
     */
    int maxIndex;

    /**
     * Reused on every call; holds the byte form of the gain curve before it is copied to offsets
     * 128 to 255.
     */
    private final byte[] curveBuffer = new byte[128];

    /**
     * The four state objects keep the last value read for each setting across calls, and later
     * frames fall back on those values when a setting is absent.
     */
    ResultSink.ImagingParams cameraState = new ResultSink.ImagingParams();

    FrameEncoder.ImagingState effects = new FrameEncoder.ImagingState();

    FrameEncoder.ColorPowerState colorPower = new FrameEncoder.ColorPowerState();

    FrameEncoder.PwState powerState = new FrameEncoder.PwState();

    /**
     * Ignores header, builds with the current frameIndex and then advances it, so successive calls
     * walk through the compound pattern; the counter advances even when buildSettings returns
     * null.
     */
    @Override
    byte[] buildPacket(ProbeSession session, String header) {
        byte[] frame = buildSettings(session, frameIndex);
        frameIndex++;
        return frame;
    }

    /**
     * Bounds-checked read of the pattern: any index outside 0 to 2 yields 0 rather than an
     * exception.
     */
    public byte patternAt(int index) {
        if (index < 0 || index > 2) return 0;
        return pattern[index];
    }

    /**
     * Returns null when the MODE or ZOOM setting is absent; LIVE, COLOR_POWER_QUADRANGLE, BASE and
     * COLOR_POWER_WF are used without a null check, so the session must supply them. Bytes never
     * written, such as 24 to 31, 44 to 59, 74 to 127 and 256 onward, stay 0 in the new array.
     */
    byte[] buildSettings(ProbeSession session, int frameCount) {
        LabelItem modeSetting = (LabelItem) session.getSetting(ProbeConstants.SystemKey.MODE.toString());
        if (modeSetting == null) {
            return null;
        }
        String label = modeSetting.getLabel();
        byte[] output = new byte[512];
        output[0] = (byte) 0x55;
        output[1] = (byte) 0xAA;
        // When the live setting reports active, it is deactivated and liveRepeat is set to 8; the
        // byte at offset 2 comes from isEnabled.
        AutoControl liveSetting = (AutoControl) session.getSetting(ProbeConstants.SystemKey.LIVE.toString());
        cameraState.live = liveSetting.isEnabled();
        if (liveSetting.isActive()) {
            liveSetting.deactivate();
            cameraState.liveRepeat = 8;
        }
        output[2] = (byte) (cameraState.live ? 1 : 0);
        ZoomControl zoomSetting = (ZoomControl) session.getSetting(ProbeConstants.SystemKey.ZOOM.toString());
        // Every remaining byte is written only inside this block, so a session without ZOOM yields
        // null even when MODE is set.
        if (zoomSetting != null) {
            cameraState.zoom = zoomSetting.getTargetZoom();
            if (zoomSetting.isActive()) {
                zoomSetting.deactivate();
            }
            // Unlike the live and gain repeats, zoomRepeat is set to 8 on every frame that has a
            // zoom setting, active or not.
            cameraState.zoomRepeat = 8;
            output[3] = (byte) (cameraState.zoom & 255);
            ClampedValue gainSetting = (ClampedValue) session.getSetting(ProbeConstants.SystemKey.GAIN.toString());
            if (gainSetting != null) {
                cameraState.gain = gainSetting.getBaseValue();
                if (gainSetting.isActive()) {
                    gainSetting.deactivate();
                    cameraState.gainRepeat = 8;
                }
            }
            int gainValue = cameraState.gain;
            // Gain is clamped to 30..105 and scaled linearly onto 0..127 with rounding: 60 gives
            // (30/75)*127 + 0.5 = 51.3, written as 51; 20 clamps to 30 and gives 0; 105 gives 127.
            int gainClamped = Math.max(Math.min(gainValue, 105), 30);
            output[4] = (byte) (Math.max(Math.min((int) ((((gainClamped - 30) / 75.0f) * 127.0f) + 0.5f), 127), 0) & 255);
            output[5] = (byte) 0;
            output[6] = (byte) 0;
            output[7] = (byte) 0;
            output[8] = (byte) 0x55;
            output[9] = (byte) 0xAA;
            output[10] = (byte) 0;
            output[11] = (byte) 0;
            // The dynamic range, compound and harmonic bytes are written only when their setting
            // exists and otherwise stay 0, though the value kept in effects remains and
            // effects.compoundOn still drives offset 19 below.
            ValueRange dynamicRange = (ValueRange) session.getSetting(ProbeConstants.ImageFeature.DYNAMIC_RANGE.toString());
            if (dynamicRange != null) {
                effects.dynamicRange = dynamicRange.getValue2();
                output[12] = (byte) (effects.dynamicRange & 255);
            }
            output[13] = (byte) 0;
            ApertureItem compound = (ApertureItem) session.getSetting(ProbeConstants.ImageFeature.COMPOUND.toString());
            if (compound != null) {
                effects.compoundOn = compound.isEnabled();
                output[14] = (byte) (effects.compoundOn ? 1 : 0);
            }
            output[15] = (byte) 0;
            HarmonicNode harmonic = (HarmonicNode) session.getSetting(ProbeConstants.ImageFeature.HARMONIC.toString());
            if (harmonic != null) {
                effects.harmonicOn = harmonic.isLocked();
                output[16] = (byte) (effects.harmonicOn ? 1 : 0);
            }
            // Offset 18 carries the grid height minus one, so a grid of 8 is sent as 7.
            FocusControl focus = (FocusControl) session.getSetting(ProbeConstants.ImageFeature.FOCUS.toString());
            if (focus != null) {
                effects.focus = focus.getFocusPosition();
                output[17] = (byte) effects.focus;
                output[18] = (byte) (focus.getGridHeight() - 1);
            }
            // With compound on, frame counts 0, 1, 2, 3 send 0, 1, 3, 0 at offset 19, and
            // lastSample trails the sent value by one compound frame.
            if (effects.compoundOn) {
                int idx = frameCount % 3;
                output[19] = patternAt(idx);
                lastSample = lastValue;
                lastValue = patternAt(idx);
            } else {
                output[19] = 0;
                lastSample = 0;
            }
            output[20] = 0;
            output[21] = 0;
            output[22] = 0;
            output[23] = 0;
            // B and BM map to 0, BD and CW map to 2 and any other mode label maps to 1; the index
            // is repeated in all four bytes 60 to 63.
            int modeIndex = 1;
            if (label.equals(ProbeConstants.ScanMode.MODE_B.toString()) | label.equals(ProbeConstants.ScanMode.MODE_BM.toString())) {
                modeIndex = 0;
            } else if (label.equals(ProbeConstants.ScanMode.MODE_BD.toString()) | label.equals(ProbeConstants.ScanMode.MODE_CW.toString())) {
                modeIndex = 2;
            }
            output[60] = (byte) modeIndex;
            output[61] = (byte) modeIndex;
            output[62] = (byte) modeIndex;
            output[63] = (byte) modeIndex;
            output[32] = (byte) 0x55;
            output[33] = (byte) 0xAA;
            ZoneItem colorSetting = (ZoneItem) session.getSetting(ProbeConstants.ColorKey.COLOR_POWER_QUADRANGLE.toString());
            colorPower.colorMode = colorSetting.getStartLine();
            colorPower.lineCount = colorSetting.getEndLine();
            colorPower.volume = colorSetting.getTop();
            colorPower.steer = (colorSetting.getBottom() - colorSetting.getTop()) + 1;
            colorPower.dynamicRange = colorSetting.getStep();
            int volume = colorPower.volume;
            int steer = colorPower.steer;
            // Top is lowered by 4 but not below 0, and the height is raised by 32 but capped at
            // 255; both are then halved. Top 10 and bottom 49 give height 40, so offsets 34 and 35
            // receive 3 and 36.
            int volume2 = volume - 4 > 0 ? volume - 4 : 0;
            int steer2 = steer + 32;
            int steer3 = steer2 >= 255 ? 255 : steer2;
            output[34] = (byte) (volume2 / 2);
            output[35] = (byte) (steer3 / 2);
            GridItem colorFocus = (GridItem) session.getSetting(ProbeConstants.ColorKey.COLOR_POWER_FOCUS.toString());
            // Offset 36 takes the grid item's value while colorPower.prf keeps its index; without
            // the setting, offset 36 stays 0.
            if (colorFocus != null) {
                colorPower.prf = colorFocus.getIndex();
                output[36] = (byte) colorFocus.getValue();
            }
            output[37] = (byte) colorPower.dynamicRange;
            // focusMode is set only for BC (0) and BP (1); in any other mode, offset 38 repeats
            // whatever an earlier frame stored.
            if (label.equals(ProbeConstants.ScanMode.MODE_BC.toString())) {
                colorPower.focusMode = 0;
            } else if (label.equals(ProbeConstants.ScanMode.MODE_BP.toString())) {
                colorPower.focusMode = 1;
            }
            output[38] = (byte) colorPower.focusMode;
            RangeSetting widthSetting = (RangeSetting) session.getSetting(ProbeConstants.ColorKey.COLOR_POWER_GAIN.toString());
            if (widthSetting != null) {
                colorPower.width = widthSetting.getValue3();
                if (widthSetting.isActive()) {
                    widthSetting.deactivate();
                }
            }
            output[39] = (byte) colorPower.width;
            ScanRange baseRange = (ScanRange) session.getSetting(ProbeConstants.SystemKey.BASE.toString());
            int baseValue = baseRange.getStartDepth();
            // The mirror point is the low byte of the base start depth minus one, and start and
            // end swap places so the mirrored pair stays ascending. Base 128, start 10 and end 50
            // give 127 - 50 = 77 at offset 40 and 127 - 10 = 117 at offset 41.
            if (inverted) {
                int inverted2 = ((byte) (baseValue & 0xFF) & 0xFF) - 1;
                output[40] = (byte) ((inverted2 - (colorPower.lineCount & 0xFF)) & 0xFF);
                output[41] = (byte) ((inverted2 - (colorPower.colorMode & 0xFF)) & 0xFF);
            } else {
                output[40] = (byte) colorPower.colorMode;
                output[41] = (byte) colorPower.lineCount;
            }
            LineItem colorPrf = (LineItem) session.getSetting(ProbeConstants.ColorKey.COLOR_POWER_PRF.toString());
            if (colorPrf != null) {
                colorPower.gainIndex = colorPrf.getIndex();
                if (colorPrf.isActive()) {
                    colorPrf.deactivate();
                }
            }
            output[42] = (byte) colorPower.gainIndex;
            WindowItem colorWf = (WindowItem) session.getSetting(ProbeConstants.ColorKey.COLOR_POWER_WF.toString());
            colorPower.priority = colorWf.getIndex();
            if (colorWf.isActive()) {
                colorWf.deactivate();
            }
            output[43] = (byte) colorPower.priority;
            output[64] = (byte) 0x55;
            output[65] = (byte) 0xAA;
            // Offsets 67 to 73 are written from powerState even when their setting is absent,
            // repeating an earlier value; offset 66 is written only when PW_VOLUME exists.
            Channel pwVolume = (Channel) session.getSetting(ProbeConstants.PowerKey.PW_VOLUME.toString());
            PwFocusRule pwFocus = (PwFocusRule) session.getSetting(ProbeConstants.PowerKey.PW_FOCUS.toString());
            SteeringSetting pwSteer = (SteeringSetting) session.getSetting(ProbeConstants.PowerKey.PW_STEER.toString());
            GainControl2 pwGain = (GainControl2) session.getSetting(ProbeConstants.PowerKey.PW_GAIN.toString());
            SampleItem pwPrf = (SampleItem) session.getSetting(ProbeConstants.PowerKey.PW_PRF.toString());
            PwDynamicRange pwDr = (PwDynamicRange) session.getSetting(ProbeConstants.PowerKey.PW_DYNAMIC_RANGE.toString());
            if (pwVolume != null) {
                if (inverted) {
                    powerState.index = (maxIndex - 1) - pwVolume.getLevel();
                } else {
                    powerState.index = pwVolume.getLevel();
                }
                // dynamicValue is the volume mapped through the channel's own indexValue, and
                // widthValue is halved later for offset 68.
                powerState.dynamicValue = pwVolume.indexValue(pwVolume.getVolume());
                powerState.widthValue = pwVolume.getPw();
                if (pwVolume.isActive()) {
                    pwVolume.deactivate();
                }
                if (inverted) {
                    powerState.index = (maxIndex - 1) - pwVolume.getLevel();
                    output[66] = (byte) powerState.index;
                } else {
                    output[66] = (byte) pwVolume.getLevel();
                }
                if (pwVolume.isActive()) {
                    pwVolume.deactivate();
                }
            }
            if (pwSteer != null) {
                powerState.steerValue = pwSteer.getActiveValue();
                if (pwSteer.isActive()) {
                    pwSteer.deactivate();
                }
            }
            output[67] = (byte) powerState.steerValue;
            output[68] = (byte) (powerState.widthValue / 2);
            output[69] = (byte) powerState.dynamicValue;
            if (pwDr != null) {
                powerState.prfValue = pwDr.getValue();
                if (pwDr.isActive()) {
                    pwDr.deactivate();
                }
            }
            output[70] = (byte) powerState.prfValue;
            if (pwFocus != null) {
                powerState.gainBand = pwFocus.getIndex();
                if (pwFocus.isActive()) {
                    pwFocus.deactivate();
                }
            }
            output[71] = (byte) powerState.gainBand;
            if (pwGain != null) {
                powerState.volumeValue = pwGain.getGain();
                if (pwGain.isActive()) {
                    pwGain.deactivate();
                }
            }
            output[72] = (byte) powerState.volumeValue;
            if (pwPrf != null) {
                powerState.prfIndex = pwPrf.getIndex();
                if (pwPrf.isActive()) {
                    pwPrf.deactivate();
                }
            }
            output[73] = (byte) powerState.prfIndex;
            // Without a VGAIN setting, the curve is built from eight zeros and comes out all zero.
            GainControl vgain = (GainControl) session.getSetting(ProbeConstants.ImageFeature.VGAIN.toString());
            int[] gains = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
            if (vgain != null) {
                gains = vgain.getGains();
            }
            float[] curve = new float[128];
            int curveIndex = 0;
            // Seven segments of 18 samples each fill curve entries 0 to 125 by linear steps from
            // gains[g] toward gains[g+1], never reaching it; gains 0 and 36 give 0, 2, 4 up to 34.
            // Each sample is clamped to 0..255.
            for (int g = 0; g < 7; g++) {
                float startVal = gains[g];
                float endVal = gains[g + 1];
                float step = (endVal - startVal) / 18.0f;
                for (int k = 0; k < 18; k++) {
                    float value = (k * step) + startVal;
                    if (value > 255.0f) {
                        value = 255.0f;
                    } else if (value < 0.0d) {
                        value = 0.0f;
                    }
                    curve[curveIndex] = value;
                    curveIndex++;
                }
            }
            // The last two entries, 126 and 127, take gains[7] directly, without the clamp.
            while (curveIndex < 128) {
                curve[curveIndex] = gains[7];
                curveIndex++;
            }
            float[] smoothed = new float[128];
            // Two passes of a three-point moving average. Copying into smoothed first makes each
            // pass average the values from before that pass, and entries 0 and 127 never change;
            // one pass turns 0, 30, 0 into a middle value of 10.
            for (int iter = 0; iter < 2; iter++) {
                for (int i = 0; i < 128; i++) {
                    smoothed[i] = curve[i];
                }
                for (int j = 1; j < 127; j++) {
                    curve[j] = (smoothed[j - 1] + smoothed[j] + smoothed[j + 1]) / 3.0f;
                }
            }
            // Each float is truncated toward zero and its low 8 bits are kept, so values 0 to 255
            // become bytes that read back as 0 to 255 unsigned.
            for (int i = 0; i < 128; i++) {
                curveBuffer[i] = (byte) (((int) curve[i]) & 255);
            }
            // The curve occupies offsets 128 to 255, and offsets 256 to 511 are left at 0.
            for (int i = 0; i < 128; i++) {
                output[i + 128] = curveBuffer[i];
            }
            return output;
        }
        return null;
    }
}
