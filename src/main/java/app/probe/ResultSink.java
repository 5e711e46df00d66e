/*
 * Turns the settings of a ProbeSession into byte packets. buildPacket picks the magnetic packet
 * or, for a heartbeat, buildFullPacket, which concatenates the imaging, dynamic-range, VGAIN,
 * colour, power and Wi-Fi packets. Each builder reads its settings and clears their active flags
 * with deactivate(), so a change is sent once; apart from the forced imaging packet, builders
 * return null when nothing changed. Call counters and repeat counters held in fields throttle how
 * often each packet goes out, so one instance must serve the whole stream, and fields such as
 * colorParams keep their last values between calls.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class ResultSink extends BytesUtil {
    /**
     * Row count used to mirror line indices when flipped is set; neither field is assigned in this
     * class.
     */
    int height;
    ImagingParams imagingParams = new ImagingParams();
    boolean flipped;
    DynamicRangeParams dynamicRangeParams = new DynamicRangeParams();
    ColorParams colorParams = new ColorParams();
    PowerParams powerParams = new PowerParams();
    /**
     * Call counters: each builder increments its own on every call and proceeds only on every
     * second (dynamic range, colour, power), fifth (VGAIN) or fourth (Wi-Fi) call, even when it
     * then returns null.
     */
    int dynamicRangeCount = 0;
    int vgainCount = 0;
    int colorPowerCount = 0;
    int wifiCount = 0;
    int powerCount;


    @Override
    byte[] buildPacket(ProbeSession sessionSnapshot, String type) {

        // Message kinds other than magnetic control and heartbeat produce null; a heartbeat always
        // forces the imaging packet.
        if (type.equals(Config.MessageKind.MAGNETIC_PARAMS_CONTROL.toString())) {
            return buildMagneticPacket(sessionSnapshot);
        } else if (type.equals(Config.MessageKind.HEART_BEAT.toString())) {
            return buildFullPacket(sessionSnapshot, true);
        }
        return null;
    }

    /**
     * Builds a variable-length packet: six header bytes with length and checksum placeholders,
     * followed by a payload from the magnetic read item or, if active, from the calibration item,
     * which replaces it. Returns null when neither item is active.
     */
    byte[] buildMagneticPacket(ImagingSession sessionSnapshot) {
        List<Byte> packetList = new ArrayList<Byte>();
        packetList.add((byte) 0xa5); //header
        packetList.add((byte) 0x5a);
        //packet length
        packetList.add((byte) 0x00);  //packet length1
        packetList.add((byte) 0x00);  //packet length2
        // This type byte is swapped for 0x11 when a calibration payload is sent.
        packetList.add((byte) 0x10); //packet type
        packetList.add((byte) 0x00);  // 校验和

        int packetLength;
        List<Byte> magneticList = new ArrayList<Byte>();
        MagneticReadItem magneticItem = (MagneticReadItem) sessionSnapshot.getSetting(ProbeConstants.SystemKey.MAGNETIC_READ.toString());
        // Read payload: it starts as two zeros, the enabled flag is inserted at the front and the
        // old second zero removed, giving [flag, 0], and packetLength is 6 + 2 = 8.
        if (magneticItem != null && magneticItem.isActive()) {
            magneticItem.deactivate();
            magneticList = new ArrayList<Byte>();
            magneticList.add((byte)0x0);
            magneticList.add((byte)0x0);
            packetLength = 6 + magneticList.size();
            if (!magneticItem.isEnabled()) {
                magneticList.add(0, (byte) 0x0);
            } else {
                magneticList.add(0, (byte) 0x1);
            }
            magneticList.remove(1);
        } else {
            packetLength = 0;
        }

        MagneticCalibrationItem magneticCalibrationItem = (MagneticCalibrationItem) sessionSnapshot.getSetting(ProbeConstants.SystemKey.MAGNETIC_CALIBRATION_SET.toString());
        if (magneticCalibrationItem != null && magneticCalibrationItem.isActive()) {
            magneticCalibrationItem.deactivate();
            // Calibration discards any read payload built above: its data bytes follow five
            // leading zeros, so 10 data bytes give 15 payload bytes and packetLength 21; with null
            // data only the five zeros are sent.
            magneticList.clear();

            if ( magneticCalibrationItem.getData() != null) {
                byte[] vals = magneticCalibrationItem.getData();
                for( byte v : vals){
                    magneticList.add( v );
                }
            }


            magneticList.add(0, (byte)  0x0);
            magneticList.add(0, (byte) 0);
            magneticList.add(0, (byte)0x0);
            magneticList.add(0, (byte) 0x0);
            magneticList.add(0, (byte) 0x0);
            packetLength =  magneticList.size() + 6;
            // Insert-then-remove replaces the type byte in place, keeping the header six bytes
            // long.
            packetList.add(4, (byte) 0x11);
            packetList.remove(5);
        }


        // Empty only when neither item was active.
        if( magneticList.size() ==0  )
            return null;

        packetList.addAll(magneticList);
        // Writes packetLength big-endian over the two length placeholders, again by
        // insert-then-remove; length 8 gives 0x00 then 0x08, and packetLength counts header plus
        // payload, matching the list's size.
        packetList.add(2, (byte) ((packetLength & 0xff00) >> 8));
        packetList.remove(3);
        packetList.add(3, (byte) (packetLength & 0xff));
        packetList.remove(4);

        // Bytes are summed as signed values while the checksum slot is still zero; storing the
        // negated low byte makes the whole packet sum to zero modulo 256.
        long sum = 0;
        for (Byte b : packetList) {
            sum += b;

        }
        packetList.add(5, (byte) (0 -((byte)(sum & 0xff))));
        packetList.remove(6);

        byte[] packet = new byte[packetList.size()];
        for (int i = 0; i < packetList.size(); i++) {
            packet[i] = packetList.get(i);
        }

        return packet;
    }

    /**
     * Sent at most every second call, and only when gain, focus, PRF, wall filter, zone or mode is
     * active; only gain is null-checked, so the other five settings must exist whenever gain does.
     */
    byte[] buildColorPowerPacket(ProbeSession sessionSnapshot) {
        colorPowerCount++;
        if (colorPowerCount % 2 != 0)
            return null;
        RangeSetting colorPowerGain = (RangeSetting) sessionSnapshot.getSetting(ProbeConstants.ColorKey.COLOR_POWER_GAIN.toString());
        GridItem colorPowerFocus = (GridItem) sessionSnapshot.getSetting(ProbeConstants.ColorKey.COLOR_POWER_FOCUS.toString());
        LineItem colorPowerPrf = (LineItem) sessionSnapshot.getSetting(ProbeConstants.ColorKey.COLOR_POWER_PRF.toString());
        WindowItem colorPowerWf = (WindowItem) sessionSnapshot.getSetting(ProbeConstants.ColorKey.COLOR_POWER_WF.toString());
        ZoneItem colorPowerQuadrangle = (ZoneItem) sessionSnapshot.getSetting(ProbeConstants.ColorKey.COLOR_POWER_QUADRANGLE.toString());
        LabelItem modeItem = (LabelItem) sessionSnapshot.getSetting(ProbeConstants.SystemKey.MODE.toString());
        if (colorPowerGain == null)
            return null;
        if (!(colorPowerGain.isActive() || colorPowerFocus.isActive() || colorPowerPrf.isActive() || colorPowerWf.isActive() || colorPowerQuadrangle.isActive() || modeItem.isActive()))
            return null;
        // Values are read whether or not each item is active, so the packet carries the full
        // current state; only the active items are deactivated.
        colorParams.gain = colorPowerGain.getValue3();
        if (colorPowerGain.isActive()) {
            colorPowerGain.deactivate();
        }
        colorParams.focus = colorPowerFocus.getIndex();
        if (colorPowerFocus.isActive()) {
            colorPowerFocus.deactivate();
        }
        colorParams.prf = colorPowerPrf.getIndex();
        if (colorPowerPrf.isActive()) {
            colorPowerPrf.deactivate();
        }
        colorParams.wallFilter = colorPowerWf.getIndex();
        if (colorPowerWf.isActive()) {
            colorPowerWf.deactivate();
        }
        colorParams.startLine = colorPowerQuadrangle.getStartLine();
        colorParams.endLine = colorPowerQuadrangle.getEndLine();
        colorParams.top = colorPowerQuadrangle.getTop();
        // Zone height is inclusive: top 20 and bottom 59 give 40, sent halved as 20, while top is
        // sent halved as 10.
        colorParams.zoneHeight = colorPowerQuadrangle.getBottom() - colorPowerQuadrangle.getTop() + 1;
        colorParams.steer = colorPowerQuadrangle.getAngleIndex();
        // With a connection, the raw angle index is replaced by the level index the connection
        // maps the zone's angle to for the current transducer, which defaults to 0 when that
        // setting is absent.
        if( this.connection != null){
            OptionListParam transducerItem = (OptionListParam) sessionSnapshot.getSetting(ProbeConstants.SystemKey.TRANSDUCER.toString());
            int indexT = 0;
            if( transducerItem != null){
                indexT = transducerItem.getCurrentIndex();
            }
            float level = colorPowerQuadrangle.angleAt(colorPowerQuadrangle.getAngleIndex());
            int value = this.connection.toLevelIndex( level, indexT );
            colorParams.steer = value;
        }

        if (colorPowerQuadrangle.isActive()) {
            colorPowerQuadrangle.deactivate();
        }
        String modeStr = modeItem.getLabel();
        // Modes other than BC and BP leave colorParams.mode at its previous value.
        if (modeStr.equals(ProbeConstants.ScanMode.MODE_BC.toString())) {
            colorParams.mode = 0;
        } else if (modeStr.equals(ProbeConstants.ScanMode.MODE_BP.toString())) {
            colorParams.mode = 1;
        }
        byte[] packet = new byte[16];
        packet[0] = (byte) 0x58;
        packet[1] = (byte) 0x85;
        packet[2] = (byte) 0x00;
        packet[3] = (byte) 0x00;
        packet[4] = (byte) (colorParams.top / 2);
        packet[5] = (byte) (colorParams.zoneHeight / 2);
        packet[6] = (byte) colorParams.focus;
        packet[7] = (byte) colorParams.steer;
        packet[8] = (byte) colorParams.mode;
        packet[9] = (byte) colorParams.gain;
        packet[10] = (byte) colorParams.prf;
        packet[11] = (byte) colorParams.wallFilter;
        if (flipped) {
            int tmpX1 = height - 1;
            int tmpX2 = tmpX1 - colorParams.endLine;
            int tmpX3 = tmpX1 - colorParams.startLine;
            packet[12] = (byte) (tmpX2 < 0 ? 0 : tmpX2);
            packet[13] = (byte) (tmpX3 <= tmpX1 ? tmpX3 : tmpX1);
        } else {
            packet[12] = (byte) colorParams.startLine;
            packet[13] = (byte) colorParams.endLine;
        }
        packet[14] = (byte) 0x00;
        packet[15] = (byte) 0x00;
        // Same zero-sum checksum as the other 16-byte packets, computed while byte 15 is still
        // zero.
        int sum = 0;
        for (int i = 0; i < packet.length; i++) {
            sum += packet[i];
        }
        packet[15] = (byte) ((0 - sum) & 0xff);

        return packet;
    }

    /**
     * Sent at most every second call, and only when volume, steer, gain, PRF or dynamic range is
     * active; only volume is null-checked.
     */
    byte[] buildPowerPacket(ProbeSession sessionSnapshot) {
        powerCount++;
        if (powerCount % 2 != 0)
            return null;
       Channel pwVolume = (Channel) sessionSnapshot.getSetting(ProbeConstants.PowerKey.PW_VOLUME.toString());
       SteeringSetting pwSteer = (SteeringSetting) sessionSnapshot.getSetting(ProbeConstants.PowerKey.PW_STEER.toString());
       GainControl2 pwGain = (GainControl2) sessionSnapshot.getSetting(ProbeConstants.PowerKey.PW_GAIN.toString());
       SampleItem pwPrf = (SampleItem) sessionSnapshot.getSetting(ProbeConstants.PowerKey.PW_PRF.toString());
       PwDynamicRange pwDynamicRange = (PwDynamicRange) sessionSnapshot.getSetting(ProbeConstants.PowerKey.PW_DYNAMIC_RANGE.toString());

        if (pwVolume == null)
            return null;
        if (!(pwVolume.isActive() || pwSteer.isActive() || pwGain.isActive() || pwPrf.isActive() || pwDynamicRange.isActive()) ) {
            return null;
        }

        // The line is mirrored when flipped: height 128 and level 30 give 97.
        powerParams.line = flipped? (height -1 - pwVolume.getLevel()) : pwVolume.getLevel();
        powerParams.depth = pwVolume.indexValue(pwVolume.getVolume());
        powerParams.size = pwVolume.getPw();
        if( pwVolume.isActive() ){
            pwVolume.deactivate();
        }
        powerParams.steer = pwSteer.getActiveValue();
        // As in the colour packet, a connection converts the steer value's angle into a level
        // index for the current transducer.
        if( this.connection != null){
            OptionListParam transducerItem = (OptionListParam) sessionSnapshot.getSetting(ProbeConstants.SystemKey.TRANSDUCER.toString());
            int indexT = 0;
            if( transducerItem != null){
                indexT = transducerItem.getCurrentIndex();
            }
            float level = pwSteer.getSteerValue(pwSteer.getActiveValue());
            int value = this.connection.toLevelIndex( level, indexT );
            powerParams.steer = value;
        }
        if( pwSteer.isActive() ){
            pwSteer.deactivate();
        }
        powerParams.dynamicRange = pwDynamicRange.getValue();
        if( pwDynamicRange.isActive() ){
            pwDynamicRange.deactivate();
        }
        powerParams.gain = pwGain.getGain();
        if( pwGain.isActive() ){
            pwGain.deactivate();
        }
        powerParams.prf = pwPrf.getIndex();
        if( pwPrf.isActive() ){
            pwPrf.deactivate();
        }

        byte[] packet = new byte[16];
        packet[0] = (byte) 0x59;
        packet[1] = (byte) 0x95;
        packet[2] = (byte) 0x00;
        packet[3] = (byte) 0x00;
        packet[4] = (byte) powerParams.line;
        packet[5] = (byte) powerParams.steer;
        // Size is halved and masked to one byte; size 300 gives 150.
        packet[6] = (byte) ((powerParams.size / 2) & 0xff);
        packet[7] = (byte) powerParams.depth;
        packet[8] = (byte) powerParams.dynamicRange;
        packet[9] = (byte) powerParams.extra;
        packet[10] = (byte) powerParams.gain;
        packet[11] = (byte) powerParams.prf;
        packet[12] = (byte) 0x00;
        packet[13] = (byte) 0x00;
        packet[14] = (byte) 0x00;
        packet[15] = (byte) 0x00;
        int sum = 0;
        for (int i = 0; i < packet.length; i++) {
            sum += packet[i];
        }
        packet[15] = (byte) ((0 - sum) & 0xff);

        return packet;
    }

    /**
     * Builders run in a fixed order, and any of them may return null for a skipped packet. The
     * mode item is deactivated only after all six, because the colour builder treats an active
     * mode as a change to send.
     */
    byte[] buildFullPacket(ProbeSession sessionSnapshot, boolean force) {
        byte[] b1 = buildImagingPacket(sessionSnapshot, force);
        byte[] b2 = buildDynamicRangePacket(sessionSnapshot);
        byte[] b3 = buildVgainPacket(sessionSnapshot);
        byte[] b4 = buildColorPowerPacket(sessionSnapshot);
        byte[] b5 = buildPowerPacket(sessionSnapshot);
        byte[] b6 = buildWifiChannelPacket(sessionSnapshot);

        byte[] packet = concat(concat(concat(concat(concat(b1, b2), b3), b4), b5), b6);
        ProbeNode modeItem = (LabelItem) sessionSnapshot.getSetting(ProbeConstants.SystemKey.MODE.toString());
        if ( modeItem != null &&modeItem.isActive()) {
            modeItem.deactivate();
        }

        return packet;
    }

    /**
     * Sent at most every second call; fields are refreshed from the dynamic range, focus,
     * compound, harmonic and optional biopsy settings, and a packet is built only if any of them
     * was active. Only the dynamic range and biopsy settings are null-checked.
     */
    byte[] buildDynamicRangePacket(ProbeSession sessionSnapshot) {
        dynamicRangeCount++;
        if (dynamicRangeCount % 2 != 0)
            return null;

        boolean changed = false;
        ValueRange dynamicRangeItem = (ValueRange) sessionSnapshot.getSetting(ProbeConstants.ImageFeature.DYNAMIC_RANGE.toString());
        if (dynamicRangeItem == null)
            return null;
        dynamicRangeParams.dynamicRange = dynamicRangeItem.getValue2();
        if (dynamicRangeItem.isActive()) {
            changed = true;
            dynamicRangeItem.deactivate();
        }
        FocusControl focusItem = (FocusControl) sessionSnapshot.getSetting(ProbeConstants.ImageFeature.FOCUS.toString());
        dynamicRangeParams.focus = focusItem.getFocusPosition();
        if (focusItem.isActive()) {
            changed = true;
            focusItem.deactivate();
        }
        ApertureItem compoundItem = (ApertureItem) sessionSnapshot.getSetting(ProbeConstants.ImageFeature.COMPOUND.toString());
        dynamicRangeParams.compound = compoundItem.isEnabled();
        if (compoundItem.isActive()) {
            changed = true;
            compoundItem.deactivate();
        }
        HarmonicNode harmonicItem = (HarmonicNode) sessionSnapshot.getSetting(ProbeConstants.ImageFeature.HARMONIC.toString());
        dynamicRangeParams.harmonic = harmonicItem.isLocked();
        if (harmonicItem.isActive()) {
            changed = true;
            harmonicItem.deactivate();
        }
        BiopsyEnhanceItem biopsyEnhanceItem = (BiopsyEnhanceItem) sessionSnapshot.getSetting(ProbeConstants.ImageFeature.BIOPSY_ENHANCE.toString());
        if (biopsyEnhanceItem != null) {
            boolean steerProcessing = biopsyEnhanceItem.isSteerEnabled();
            int steerTime = (int) biopsyEnhanceItem.getSteerIndex();
            if (!steerProcessing) {
                dynamicRangeParams.biopsyEnhance = 0;
            } else {
                // Enabled steering sets the top bit and keeps the index in the low seven bits:
                // index 5 gives 0x85, while index 130 wraps to 0x82.
                dynamicRangeParams.biopsyEnhance = 0x80 | (steerTime & 0x7f);
            }
            if (biopsyEnhanceItem.isActive()) {
                changed = true;
                biopsyEnhanceItem.deactivate();
            }
        }
        if (!changed) {
            return null;
        }
        byte[] packet = new byte[16];
        packet[0] = (byte) 0x5f;
        packet[1] = (byte) 0xf5;
        packet[2] = (byte) 0x00;
        packet[3] = (byte) 0x00;
        packet[4] = (byte) 0x00;
        packet[5] = (byte) dynamicRangeParams.biopsyEnhance;
        packet[6] = (byte) dynamicRangeParams.dynamicRange;
        packet[7] = (byte) 0x00;
        packet[8] = (byte) 0x00;
        if (dynamicRangeParams.compound)
            packet[8] = (byte) 0x01;
        packet[9] = (byte) 0x00;
        packet[10] = (byte) 0x00;
        if (dynamicRangeParams.harmonic)
            packet[10] = (byte) 0x01;
        packet[11] = (byte) dynamicRangeParams.focus;
        packet[12] = (byte) 0x00;
        packet[13] = (byte) 0x00;
        packet[14] = (byte) 0x00;
        packet[15] = (byte) 0x00;
        int sum = 0;
        for (int i = 0; i < packet.length; i++) {
            sum += packet[i];
        }
        packet[15] = (byte) ((0 - sum) & 0xff);

        return packet;
    }

    /**
     * Four-byte packet without a checksum, built only when force is set; a change to live, zoom or
     * gain starts an 8-packet repeat window tracked by the flag bits below.
     */
    byte[] buildImagingPacket(ProbeSession sessionSnapshot, boolean force) {
        if (!force)
            return null;
        LabelItem modeItem = (LabelItem) sessionSnapshot.getSetting(ProbeConstants.SystemKey.MODE.toString());
        if (modeItem == null)
            return null;
        String modeStr = modeItem.getTargetValue();
        // Mode code is 0 by default, 2 for BC or BP and 3 for BD, taken from the mode's target
        // value rather than its label.
        imagingParams.mode = 0;
        if (modeStr.equals(ProbeConstants.ScanMode.MODE_BC.toString()) || modeStr.equals(ProbeConstants.ScanMode.MODE_BP.toString())) {
            imagingParams.mode = 2;
        } else if (modeStr.equals(ProbeConstants.ScanMode.MODE_BD.toString())) {
            imagingParams.mode = 3;
        }

        AutoControl liveItem = (AutoControl) sessionSnapshot.getSetting(ProbeConstants.SystemKey.LIVE.toString());
        imagingParams.live = liveItem.isEnabled();
        if (liveItem.isActive()) {
            liveItem.deactivate();
            imagingParams.liveRepeat = 8;
        }

        ZoomControl zoomItem = (ZoomControl) sessionSnapshot.getSetting(ProbeConstants.SystemKey.ZOOM.toString());
        imagingParams.zoom = zoomItem.getTargetZoom();
        if (zoomItem.isActive()) {
            zoomItem.deactivate();
            imagingParams.zoomRepeat = 8;
        }

        ClampedValue gainItem = (ClampedValue) sessionSnapshot.getSetting(ProbeConstants.SystemKey.GAIN.toString());
        imagingParams.gain = gainItem.getBaseValue();
        if (gainItem.isActive()) {
            gainItem.deactivate();
            imagingParams.gainRepeat = 8;
        }

        byte[] packet = new byte[4];
        packet[0] = (byte) 0x5A;
        packet[1] = (byte) 0xA5;
        packet[2] = (byte) 0x00;
        packet[3] = (byte) 0x00;
        // Byte 2 bits: 0x80 live, 0x40 built-in PA, 0x20 live settled, 0x10 zoom changed, mode
        // shifted left by 2, zoom in the low 2 bits.
        packet[2] |= (imagingParams.mode & 0xff) << 2;
        if (imagingParams.live) {
            packet[2] |= 0x80;
        }
        // After live changes, the next eight packets omit 0x20: the activating call decrements 8
        // to 7, calls seeing 7 down to 1 do the same, and the ninth call, seeing 0, sets it.
        if (imagingParams.liveRepeat > 0) {
            imagingParams.liveRepeat--;
        } else {
            packet[2] |= 0x20;
        }
        packet[2] |= imagingParams.zoom & 0x3;
        // Zoom and gain flags work the other way round: they are set during the eight packets
        // after a change and clear afterwards.
        if (imagingParams.zoomRepeat > 0) {
            packet[2] |= 0x10;
            imagingParams.zoomRepeat--;
        }
        // Gain keeps only its low seven bits, leaving 0x80 for the change flag; gain 130 is sent
        // as 2.
        packet[3] |= imagingParams.gain & 0x7f;
        if (imagingParams.gainRepeat > 0) {
            packet[3] |= 0x80;
            imagingParams.gainRepeat--;
        }

        // The 0x40 bit follows the group's getActiveA() only when the setting exists; otherwise it
        // stays clear.
        ChannelGroup paItem = (ChannelGroup) sessionSnapshot.getSetting(ProbeConstants.SystemKey.BUILD_IN_PA.toString());
        if ( paItem != null) {
            boolean sendBPA = paItem.getActiveA();
            if (sendBPA) {
                packet[2] |= 0x40;
            } else {
                packet[2] &= ~0x40;
            }
        }
        return packet;
    }

    /**
     * Sent at most every fifth call, and only when the VGAIN setting is active; the gain array
     * must hold at least eight values, which fill bytes 4 to 11.
     */
    byte[] buildVgainPacket(ProbeSession sessionSnapshot) {
        vgainCount++;
        if (vgainCount % 5 != 0)
            return null;

        GainControl vgainItem = (GainControl) sessionSnapshot.getSetting(ProbeConstants.ImageFeature.VGAIN.toString());
        if ( vgainItem == null || !vgainItem.isActive())
            return null;

        vgainItem.deactivate();
        int[] values = vgainItem.getGains();
        byte[] packet = new byte[]{(byte) 0x5e, (byte) 0xe5, (byte) 0x00,
                (byte) 0x00, (byte) values[0], (byte) values[1],
                (byte) values[2], (byte) values[3], (byte) values[4],
                (byte) values[5], (byte) values[6], (byte) values[7],
                (byte) 0, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        int sum = 0;
        for (int i = 0; i < packet.length; i++) {
            sum += packet[i];
        }
        packet[packet.length - 1] = (byte) ((0 - sum) & 0xff);
        return packet;
    }


    /**
     * Sent at most every fourth call when the Wi-Fi setting is active; the channel goes in byte 2
     * of a four-byte packet that has no checksum.
     */
    byte[] buildWifiChannelPacket(ProbeSession sessionSnapshot) {
        wifiCount++;
        if (wifiCount % 4 != 0)
            return null;

        WifiChannelConfig wifiItem = (WifiChannelConfig) sessionSnapshot.getSetting(ProbeConstants.ConfigKey.WIFI_CHANNEL.toString());
        if (wifiItem == null)
            return null;
        if( ! wifiItem.isActive() )
            return null;
        int value = wifiItem.getChannel();
        wifiItem.deactivate();
        byte[] packet = new byte[]{(byte) 0x5c, (byte) 0xc5,
                (byte) value, (byte) 0x00};
        return packet;
    }

    static class PowerParams {
        int line;
        int steer;
        int size;
        int depth;
        int dynamicRange;
        int extra;
        int gain;
        int prf;
    }

    static class ColorParams {
        int top;
        int zoneHeight;
        int focus;
        int steer;
        int mode;
        int gain;
        int startLine;
        int endLine;
        int prf;
        int wallFilter;
    }

    static class DynamicRangeParams {
        boolean harmonic;
        int dynamicRange;
        int focus;
        boolean compound;
        int biopsyEnhance;
    }

    /**
     * liveRepeat, gainRepeat and zoomRepeat count down the packets still to be flagged after a
     * change, and they persist across calls.
     */
    static class ImagingParams {
        int mode;
        boolean live;
        int liveRepeat;
        int gain;
        int gainRepeat;
        int zoom;
        int zoomRepeat;
    }
}
