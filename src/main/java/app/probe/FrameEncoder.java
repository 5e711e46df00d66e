/*
 * Turns a session's settings into a packet of fixed-layout integer frames, one per setting group,
 * joined in a set order. Each frame starts 85, 170, 255, 0, holds its length at index 4, a
 * checksum at index 5 and a command code at index 6. An encoder returns null when none of its
 * settings is active, and clears any active flag it finds, so a change is sent once. The common
 * frame instead keeps countdown counters in bmState, so it repeats for several calls after a
 * change and is always built on a heartbeat.
 */
package app.probe;

public class FrameEncoder extends BytesUtil {
    /**
     * Persists between calls: holdCount, liveCount, gainCount, zoomCount and modeValue count down
     * from 8 after their setting changes, and the other fields keep the last values read.
     */
    static class BModeState {
        boolean enabled;
        int holdCount;
        boolean liveFlag;
        int liveCount;
        int zoomValue;
        int zoomCount;
        int gainValue;
        int gainCount;
        int modeValue;
        int modeCode;
    }

    /**
     * Last values sent in the imaging frame; every field is overwritten each time the frame is
     * built.
     */
    static class ImagingState {
        boolean harmonicOn;
        int dynamicRange;
        int focus;
        boolean compoundOn;
    }

    static class RawBuffer {
        int[] values = new int[8];
    }

    /**
     * Last values of the colour-power frame; focusMode keeps its previous value when the mode
     * label is neither BC nor BP.
     */
    static class ColorPowerState {
        int volume;
        int steer;
        int prf;
        int dynamicRange;
        int focusMode;
        int width;
        int colorMode;
        int lineCount;
        int gainIndex;
        int priority;

        ColorPowerState() {
            super();
        }
    }

    /**
     * Last values of the PW frame, refreshed from the settings each time that frame is built.
     */
    static class PwState {
        int index;
        int steerValue;
        int widthValue;
        int dynamicValue;
        int prfValue;
        int gainBand;
        int volumeValue;
        int prfIndex;

        PwState() {
            super();
        }
    }

    /**
     * When set, line indices are mirrored against imageHeight, so index n becomes imageHeight - 1
     * - n.
     */
    boolean flipped;
    BModeState bmState;
    ImagingState imaging;
    int imageHeight;
    RawBuffer rawBuffer;
    ColorPowerState colorPower;
    PwState pwState;

    public FrameEncoder() {
        super();
        this.bmState = new BModeState();
        this.imaging = new ImagingState();
        this.rawBuffer = new RawBuffer();
        this.colorPower = new ColorPowerState();
        this.pwState = new PwState();
    }

    @Override
    byte[] buildPacket(ProbeSession session, String phase) {
        return this.encodeAll(session, phase.equals(Config.MessageKind.HEART_BEAT.toString()));
    }

    // Stores a checksum of the first size entries at index 5 so the sum becomes zero modulo 256.
    byte[] checksumFrame(int[] buffer, int size) {
        int sum = 0;
        int i;
        for(i = 0; i < size; ++i) {
            sum += buffer[i];
        }

        // Subtraction binds tighter than &, so this is (0 - sum) & 255. Callers leave index 5 at
        // 0, so the slot adds nothing to the sum. Example: entries summing to 300 give 212, and
        // 300 + 212 = 512, a multiple of 256.
        buffer[5] = 0 - sum & 255;
        return toBytes(buffer);
    }

    byte[] encodeAp(ProbeSession session) {
        ApertureNode ap = (ApertureNode)session.getSetting(ProbeConstants.SystemKey.AP.toString());
        // Nothing is sent unless the setting exists and is active; clearing the flag first keeps
        // the same change from being sent again.
        if(ap == null || !ap.isActive()) {
            return null;
        }

        ap.deactivate();
        // Entries 7 and 9 to 15 stay 0 from array initialisation.
        int[] packet = new int[16];
        packet[0] = 85;
        packet[1] = 170;
        packet[2] = 255;
        packet[3] = 0;
        packet[4] = 16;
        packet[5] = 0;
        packet[6] = 130;
        // The byte cast keeps the low eight bits as a signed value, so 200 becomes -56; the
        // checksum still holds because it works modulo 256.
        packet[8] = ((byte)(ap.getValue() & 255));
        return this.checksumFrame(packet, 16);
    }

    byte[] encodeColorPower(ProbeSession session) {
        RangeSetting gain = (RangeSetting)session.getSetting(ProbeConstants.ColorKey.COLOR_POWER_GAIN.toString());
        GridItem focus = (GridItem)session.getSetting(ProbeConstants.ColorKey.COLOR_POWER_FOCUS.toString());
        LineItem prf = (LineItem)session.getSetting(ProbeConstants.ColorKey.COLOR_POWER_PRF.toString());
        WindowItem wallFilter = (WindowItem)session.getSetting(ProbeConstants.ColorKey.COLOR_POWER_WF.toString());
        ZoneItem zone = (ZoneItem)session.getSetting(ProbeConstants.ColorKey.COLOR_POWER_QUADRANGLE.toString());
        // Only gain is null-checked; the other four settings are dereferenced below and must be
        // present.
        if(gain == null) {
            return null;
        }

        // The frame is built when any of the five settings is active; all five are then read, so
        // it carries the full current state, not only the change.
        if(!gain.isActive()) {
            if(!focus.isActive()) {
                if(!prf.isActive()) {
                    if(!wallFilter.isActive()) {
                        if(!zone.isActive()) {
                            return null;
                        }
                    }
                }
            }
        }

        // Mapping: gain's getValue3 goes to width (packet 13), focus index to prf (10), prf index
        // to gainIndex (14) and wall-filter index to priority (15).
        this.colorPower.width = gain.getValue3();
        if(gain.isActive()) {
            gain.deactivate();
        }

        this.colorPower.prf = focus.getIndex();
        if(focus.isActive()) {
            focus.deactivate();
        }

        this.colorPower.gainIndex = prf.getIndex();
        if(prf.isActive()) {
            prf.deactivate();
        }

        this.colorPower.priority = wallFilter.getIndex();
        if(wallFilter.isActive()) {
            wallFilter.deactivate();
        }

        // steer is the inclusive row count: top 40 and bottom 99 give 60, and packets 8 and 9 then
        // carry top and count halved, 20 and 30.
        this.colorPower.colorMode = zone.getStartLine();
        this.colorPower.lineCount = zone.getEndLine();
        this.colorPower.volume = zone.getTop();
        this.colorPower.steer = zone.getBottom() - zone.getTop() + 1;
        this.colorPower.dynamicRange = zone.getStep();
        if(zone.isActive()) {
            zone.deactivate();
        }

        // MODE must be present. BC selects 0 and BP selects 1; any other label leaves focusMode at
        // its previous value, 0 before the first assignment.
        String mode = ((LabelItem)session.getSetting(ProbeConstants.SystemKey.MODE.toString())).getLabel();
        if(mode.equals(ProbeConstants.ScanMode.MODE_BC.toString())) {
            this.colorPower.focusMode = 0;
        }
        else if(mode.equals(ProbeConstants.ScanMode.MODE_BP.toString())) {
            this.colorPower.focusMode = 1;
        }

        int[] packet = new int[24];
        packet[0] = 85;
        packet[1] = 170;
        packet[2] = 255;
        packet[3] = 0;
        packet[4] = 24;
        packet[5] = 0;
        packet[6] = 32;
        packet[7] = 0;
        packet[8] = this.colorPower.volume / 2;
        packet[9] = this.colorPower.steer / 2;
        packet[10] = this.colorPower.prf;
        packet[11] = this.colorPower.dynamicRange;
        packet[12] = this.colorPower.focusMode;
        packet[13] = this.colorPower.width;
        packet[14] = this.colorPower.gainIndex;
        packet[15] = this.colorPower.priority;
        // Mirroring also swaps the two lines so the smaller stays first: with imageHeight 128,
        // start 10 and end 50, packet 16 is 77 and packet 17 is 117.
        if(this.flipped) {
            packet[16] = this.imageHeight - 1 - this.colorPower.lineCount;
            packet[17] = this.imageHeight - 1 - this.colorPower.colorMode;
        }
        else {
            packet[16] = this.colorPower.colorMode;
            packet[17] = this.colorPower.lineCount;
        }

        packet[18] = 0;
        packet[19] = 0;
        packet[20] = 0;
        packet[21] = 0;
        packet[22] = 0;
        packet[23] = 0;
        return this.checksumFrame(packet, 24);
    }

    byte[] encodePw(ProbeSession session) {
        PwState state;
        Channel volume = (Channel)session.getSetting(ProbeConstants.PowerKey.PW_VOLUME.toString());
        SteeringSetting steer = (SteeringSetting)session.getSetting(ProbeConstants.PowerKey.PW_STEER.toString());
        GainControl2 gain = (GainControl2)session.getSetting(ProbeConstants.PowerKey.PW_GAIN.toString());
        SampleItem prf = (SampleItem)session.getSetting(ProbeConstants.PowerKey.PW_PRF.toString());
        PwDynamicRange dynamicRange = (PwDynamicRange)session.getSetting(ProbeConstants.PowerKey.PW_DYNAMIC_RANGE.toString());
        // Only volume is null-checked; the frame goes out if any of the five settings is active
        // and carries all their current values.
        if(volume == null) {
            return null;
        }

        if(!volume.isActive()) {
            if(!steer.isActive()) {
                if(!gain.isActive()) {
                    if(!prf.isActive()) {
                        if(!dynamicRange.isActive()) {
                            return null;
                        }
                    }
                }
            }
        }

        // Packet 8 gets the volume level, mirrored when flipped: level 20 with imageHeight 128
        // gives 107.
        if(this.flipped) {
            state = this.pwState;
            state.index = this.imageHeight - 1 - volume.getLevel();
        }
        else {
            state = this.pwState;
            state.index = volume.getLevel();
        }

        // Mapping: volume.indexValue of its own getVolume goes to dynamicValue (packet 11), getPw
        // to widthValue (halved into packet 10), steer's active value to packet 9, the
        // dynamic-range value to prfValue (12), gain to volumeValue (14) and the PRF index to
        // prfIndex (15).
        this.pwState.dynamicValue = volume.indexValue(volume.getVolume());
        this.pwState.widthValue = volume.getPw();
        if(volume.isActive()) {
            volume.deactivate();
        }

        this.pwState.steerValue = steer.getActiveValue();
        if(steer.isActive()) {
            steer.deactivate();
        }

        this.pwState.prfValue = dynamicRange.getValue();
        if(dynamicRange.isActive()) {
            dynamicRange.deactivate();
        }

        this.pwState.volumeValue = gain.getGain();
        if(gain.isActive()) {
            gain.deactivate();
        }

        this.pwState.prfIndex = prf.getIndex();
        if(prf.isActive()) {
            prf.deactivate();
        }

        int[] packet = new int[24];
        packet[0] = 85;
        packet[1] = 170;
        packet[2] = 255;
        packet[3] = 0;
        packet[4] = 24;
        packet[5] = 0;
        packet[6] = 48;
        packet[7] = 0;
        packet[8] = this.pwState.index;
        packet[9] = this.pwState.steerValue;
        packet[10] = this.pwState.widthValue / 2;
        packet[11] = this.pwState.dynamicValue;
        packet[12] = this.pwState.prfValue;
        packet[13] = this.pwState.gainBand;
        packet[14] = this.pwState.volumeValue;
        packet[15] = this.pwState.prfIndex;
        packet[16] = 0;
        packet[17] = 0;
        packet[18] = 0;
        packet[19] = 0;
        packet[20] = 0;
        packet[21] = 0;
        packet[22] = 0;
        packet[23] = 0;
        return this.checksumFrame(packet, 24);
    }

    byte[] encodeCommon(ProbeSession session, boolean heartbeat) {
        // Outside a heartbeat the frame is skipped when every counter is 0, and this check runs
        // before any setting is read, so a fresh change here is only noticed on a heartbeat call
        // or while another counter is still running.
        if(!heartbeat) {
            if(this.bmState.holdCount <= 0) {
                if(this.bmState.liveCount <= 0) {
                    if(this.bmState.gainCount <= 0) {
                        if(this.bmState.zoomCount <= 0) {
                            if(this.bmState.modeValue <= 0) {
                                return null;
                            }
                        }
                    }
                }
            }
        }

        // Each tracked setting follows one pattern: read its value, and if active, clear the flag
        // and set its counter to 8. The counter drops in the same call, so successive frames carry
        // 7, 6 and on down to 0, eight frames in all. A missing group leaves holdCount and enabled
        // unchanged.
        ChannelGroup paGroup = (ChannelGroup)session.getSetting(ProbeConstants.SystemKey.BUILD_IN_PA.toString());
        if(paGroup != null) {
            this.bmState.enabled = paGroup.getActiveA();
            if(paGroup.isActive()) {
                paGroup.deactivate();
                this.bmState.holdCount = 8;
            }

            if(this.bmState.holdCount > 0) {
                --this.bmState.holdCount;
            }
        }

        LabelItem modeItem = (LabelItem)session.getSetting(ProbeConstants.SystemKey.MODE.toString());
        if(modeItem != null) {
            if(modeItem.isActive()) {
                modeItem.deactivate();
                this.bmState.modeValue = 8;
            }

            if(this.bmState.modeValue > 0) {
                --this.bmState.modeValue;
            }

            // B and BM give mode code 0, BC 1, BP 2 and BD 3; any other label keeps the previous
            // code.
            String mode = modeItem.getLabel();
            if(!mode.equals(ProbeConstants.ScanMode.MODE_B.toString()) && !mode.equals(ProbeConstants.ScanMode.MODE_BM.toString())) {
                if(mode.equals(ProbeConstants.ScanMode.MODE_BC.toString())) {
                    this.bmState.modeCode = 1;
                }
                else if(mode.equals(ProbeConstants.ScanMode.MODE_BP.toString())) {
                    this.bmState.modeCode = 2;
                }
                else if(mode.equals(ProbeConstants.ScanMode.MODE_BD.toString())) {
                    this.bmState.modeCode = 3;
                }
            }
            else {
                this.bmState.modeCode = 0;
            }
        }

        // LIVE, ZOOM and GAIN are not null-checked and must be present in the session.
        AutoControl live = (AutoControl)session.getSetting(ProbeConstants.SystemKey.LIVE.toString());
        this.bmState.liveFlag = live.isEnabled();
        if(live.isActive()) {
            live.deactivate();
            this.bmState.liveCount = 8;
        }

        if(this.bmState.liveCount > 0) {
            --this.bmState.liveCount;
        }

        ZoomControl zoom = (ZoomControl)session.getSetting(ProbeConstants.SystemKey.ZOOM.toString());
        this.bmState.zoomValue = zoom.getTargetZoom();
        if(zoom.isActive()) {
            zoom.deactivate();
            this.bmState.zoomCount = 8;
        }

        if(this.bmState.zoomCount > 0) {
            --this.bmState.zoomCount;
        }

        // The base value of the GAIN node is sent, not its live value.
        ClampedValue gain = (ClampedValue)session.getSetting(ProbeConstants.SystemKey.GAIN.toString());
        this.bmState.gainValue = gain.getBaseValue();
        if(gain.isActive()) {
            gain.deactivate();
            this.bmState.gainCount = 8;
        }

        if(this.bmState.gainCount > 0) {
            --this.bmState.gainCount;
        }

        // Code 0 at index 6; indices 12 to 21 hold, in pairs, mode counter and code, live counter
        // and flag, gain counter and value, zoom counter and value, then hold counter and the
        // enabled flag.
        int[] packet = new int[24];
        packet[0] = 85;
        packet[1] = 170;
        packet[2] = 255;
        packet[3] = 0;
        packet[4] = 24;
        packet[5] = 0;
        packet[6] = 0;
        packet[7] = 0;
        packet[8] = 0;
        packet[9] = 0;
        packet[10] = 0;
        packet[11] = 0;
        packet[12] = this.bmState.modeValue;
        packet[13] = this.bmState.modeCode;
        packet[14] = this.bmState.liveCount;
        packet[15] = this.bmState.liveFlag?1:0;
        packet[16] = this.bmState.gainCount;
        packet[17] = this.bmState.gainValue;
        packet[18] = this.bmState.zoomCount;
        packet[19] = this.bmState.zoomValue;
        packet[20] = this.bmState.holdCount;
        packet[21] = this.bmState.enabled?1:0;
        packet[22] = 0;
        packet[23] = 0;
        return this.checksumFrame(packet, 24);
    }

    byte[] encodeAll(ProbeSession session, boolean heartbeat) {
        // Frames are joined as common, imaging, vgain, transducer, colour power, PW, channel and
        // AP. Each encoder runs once per packet because it clears the flags it reads; a second
        // call in the same pass would find nothing active.
        return this.concat(this.concat(this.concat(this.concat(this.concat(this.concat(this.concat(this.encodeCommon(session, heartbeat), this.encodeImaging(session)), this.encodeVgain(session)), this.encodeTransducer(session)), this.encodeColorPower(session)), this.encodePw(session)), this.encodeChannel(session)), this.encodeAp(session));
    }

    byte[] encodeImaging(ImagingSession session) {
        ValueRange dynamicRange = (ValueRange)session.getSetting(ProbeConstants.ImageFeature.DYNAMIC_RANGE.toString());
        HarmonicNode harmonic = (HarmonicNode)session.getSetting(ProbeConstants.ImageFeature.HARMONIC.toString());
        FocusControl focus = (FocusControl)session.getSetting(ProbeConstants.ImageFeature.FOCUS.toString());
        ApertureItem compound = (ApertureItem)session.getSetting(ProbeConstants.ImageFeature.COMPOUND.toString());
        // All four settings must be present; the frame is built when any is active and always
        // carries all four current values.
        if(!dynamicRange.isActive()) {
            if(!harmonic.isActive()) {
                if(!focus.isActive()) {
                    if(!compound.isActive()) {
                        return null;
                    }
                }
            }
        }

        this.imaging.dynamicRange = dynamicRange.getDisplayValue();
        if(dynamicRange.isActive()) {
            dynamicRange.deactivate();
        }

        this.imaging.harmonicOn = harmonic.isLocked();
        if(harmonic.isActive()) {
            harmonic.deactivate();
        }

        this.imaging.focus = focus.getFocusPosition();
        if(focus.isActive()) {
            focus.deactivate();
        }

        this.imaging.compoundOn = compound.isEnabled();
        if(compound.isActive()) {
            compound.deactivate();
        }

        int[] packet = new int[24];
        packet[0] = 85;
        packet[1] = 170;
        packet[2] = 255;
        packet[3] = 0;
        packet[4] = 24;
        packet[5] = 0;
        // Code 16; packets 8 to 11 carry the dynamic-range display value, the compound flag, the
        // focus position and the harmonic lock flag.
        packet[6] = 16;
        packet[7] = 0;
        packet[8] = this.imaging.dynamicRange;
        packet[9] = this.imaging.compoundOn?1:0;
        packet[10] = this.imaging.focus;
        packet[11] = this.imaging.harmonicOn?1:0;
        packet[12] = 0;
        packet[13] = 0;
        packet[14] = 0;
        packet[15] = 0;
        packet[16] = 0;
        packet[17] = 0;
        packet[18] = 0;
        packet[19] = 0;
        packet[20] = 0;
        packet[21] = 0;
        packet[22] = 0;
        packet[23] = 0;
        return this.checksumFrame(packet, 24);
    }

    byte[] encodeTransducer(ProbeSession session) {
        OptionListParam transducer = (OptionListParam)session.getSetting(ProbeConstants.SystemKey.TRANSDUCER.toString());
        // The transducer setting must be present. Packet 8 is always 1 and packet 9 carries the
        // current option index, in a 12-entry frame with code 1.
        if(!transducer.isActive()) {
            return null;
        }

        int index = transducer.getCurrentIndex();
        transducer.deactivate();
        int[] packet = new int[12];
        packet[0] = 85;
        packet[1] = 170;
        packet[2] = 255;
        packet[3] = 0;
        packet[4] = 12;
        packet[5] = 0;
        packet[6] = 1;
        packet[7] = 0;
        packet[8] = 1;
        packet[9] = index;
        packet[10] = 0;
        packet[11] = 0;
        return this.checksumFrame(packet, 12);
    }

    byte[] encodeVgain(ImagingSession session) {
        GainControl vgain = (GainControl)session.getSetting(ProbeConstants.ImageFeature.VGAIN.toString());
        // The flag is cleared before the gains are read. getGains must return at least 8 entries,
        // packed into indices 8 to 15; fewer throws ArrayIndexOutOfBoundsException.
        if(!vgain.isActive()) {
            return null;
        }
        vgain.deactivate();

        int[] gains = vgain.getGains();
        int[] packet = new int[24];
        packet[0] = 85;
        packet[1] = 170;
        packet[2] = 255;
        packet[3] = 0;
        packet[4] = 24;
        packet[5] = 0;
        packet[6] = 17;
        packet[7] = 0;
        packet[8] = gains[0];
        packet[9] = gains[1];
        packet[10] = gains[2];
        packet[11] = gains[3];
        packet[12] = gains[4];
        packet[13] = gains[5];
        packet[14] = gains[6];
        packet[15] = gains[7];
        packet[16] = 0;
        packet[17] = 0;
        packet[18] = 0;
        packet[19] = 0;
        packet[20] = 0;
        packet[21] = 0;
        packet[22] = 0;
        packet[23] = 0;
        return this.checksumFrame(packet, 24);
    }

    byte[] encodeChannel(ProbeSession session) {
        WifiChannelConfig channel = (WifiChannelConfig)session.getSetting(ProbeConstants.ConfigKey.WIFI_CHANNEL.toString());
        // Sends the channel number at index 8 of a 16-entry frame with code 129, once per change.
        if(!channel.isActive()) {
            return null;
        }

        int value = channel.getChannel();
        channel.deactivate();
        int[] packet = new int[16];
        packet[0] = 85;
        packet[1] = 170;
        packet[2] = 255;
        packet[3] = 0;
        packet[4] = 16;
        packet[5] = 0;
        packet[6] = 129;
        packet[7] = 0;
        packet[8] = value;
        packet[9] = 0;
        packet[10] = 0;
        packet[11] = 0;
        packet[12] = 0;
        packet[13] = 0;
        packet[14] = 0;
        packet[15] = 0;
        return this.checksumFrame(packet, 16);
    }
}
