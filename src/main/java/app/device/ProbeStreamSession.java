/*
 * Stream session for a DelegatingDevice config that appends channel-select packets to outgoing
 * data and emits encoder output every fifth frame. It swaps the underlying sub-device when
 * incoming data or status reports another mode. setChannel arms five packets, and each buildPacket
 * call uses one. applyMode calls selectDevice on config and adopts the new scan frame's buffer,
 * geometry, filter and encoders.
 */
package app.device;

public class ProbeStreamSession extends BaseDevice {
    protected int mode;
    /**
     * Counts the packets still to send after setChannel; each built packet decrements it, and at
     * zero buildPacket returns null.
     */
    int pendingFrames;
    int channel;

    private byte[] buildLegacyPacket(int frame) {
        // The legacy packet has four bytes: two fixed header bytes, the channel masked to its low
        // two bits, and a zero.
        if (pendingFrames <= 0) return null;
        pendingFrames--;
        byte[] pkt = new byte[]{'W','u', 0, 0};
        pkt[2] = (byte)(channel & 3);
        return pkt;
    }

    private byte[] buildPacket(int frame) {
        return usesNewProtocol() ? buildChecksummedPacket(frame) : buildLegacyPacket(frame);
    }

    private boolean isDualSource() {
        return ((DelegatingDevice) config).activeDevice.hasTypeInfo();
    }

    private byte[] buildChecksummedPacket(int frame) {
        if (pendingFrames <= 0) return null;
        pendingFrames--;
        byte[] pkt = new byte[]{
            (byte) 0x55,
            (byte) 0xAA,
            (byte) 0xFF,
            (byte) 0x00,
            12, 0,        // 5: checksum, filled in below
            1,
            0, 1,
            (byte) (channel & 3),
            0, 0
        };
        // With channel 0 the other bytes sum to 12 as signed values, so pkt[5] becomes 244, which
        // is -12; channel 1 gives 243.
        pkt[5] = 0;
        int sum = 0;
        for (int i = 0; i < pkt.length; i++) {
            sum += pkt[i];
        }
        // the checksum makes all bytes add up to zero
        pkt[5] = (byte)((0 - sum) & 0xFF);
        return pkt;
    }

    public void setChannel(int channel) {
        if (channel < 0 || channel > 1) return;

        pendingFrames = 5;
        this.channel = channel;
    }

    @Override
    public byte[] getFrameA(int frame) {
        if (frame % 5 != 0) return null;
        if (isDualSource()) {
            int type = 0;
            type = ((DelegatingDevice) config).activeDevice.getType();
            encoderA.setType(true, type);
        } else {
            encoderA.setType(false, 0);
        }
        if (usesNewProtocol()) return encoderA.encodeNew();
        else return encoderA.encodeLegacy();
    }

    @Override
    public byte[] getFrameB(int frame) {
        if (frame % 5 != 0) return null;

        if (isDualSource()) {
            int type = 0;
            type = ((DelegatingDevice) config).activeDevice.getType();
            encoderB.setType(true, type);
        } else {
            encoderB.setType(false, 0);
        }
        if (usesNewProtocol()) return encoderB.encodeNew();
        else return encoderB.encodeLegacy();
    }

    /**
     * Switching slots rebinds config via selectDevice and adopts the fresh scan frame's buffer,
     * geometry, filter and encoders; the method is synchronized so two switches can't interleave
     * their field swaps.
     */
    synchronized protected void applyMode(int newMode) {

        mode = newMode;

        DelegatingDevice dd = (DelegatingDevice)config;
        dd.selectDevice(newMode);
        BaseDevice src = (BaseDevice) dd.getScanFrame();

        src.setLive(true);
        buffer = src.buffer;
        x = src.x;
        y = src.y;

        probeParams = src.probeParams;

        setGeometry(src.getGeometry());

        imageFilter = src.imageFilter;

        // encoderA's state byte survives the swap: it is read from the old encoder and written
        // into the new one, while encoderB is replaced outright.
        byte state = encoderA.getState();
        encoderA = src.encoderA;
        encoderA.setState(state);

        encoderB = src.encoderB;

        imageFilter.setDirty(true);
        encoderA.setRefresh(true);
        encoderB.setReload(true);
        Device3 device = (Device3) config;

        // Modes 5 and 6, and mode 7, stop the new frame's streaming unless the device settings
        // enable them; other modes leave it live.
        switch (imagingMode) {
            case 5:
            case 6:
                if (!device.settings.modeFiveSixEnabled) src.setStreaming(false);
                break;
            case 7:
                if (!device.settings.modeSevenEnabled) src.setStreaming(false);
                break;
        }
    }

    @Override
    public byte[] getData(int frame) {
        byte[] d = super.getData( frame);
        return ScanBase.concatBytes(d, buildPacket( frame));
    }

    @Override
    public void onData( byte[] data) {
        if (data.length == 512) {
            int ost = mode;
            // Byte 8 of a 512-byte packet is read unsigned, so 0x81 gives mode 129, which
            // selectDevice maps to the secondary device.
            int newMode = 0x00ff & data[8];


            if (ost != newMode)  {
                applyMode(newMode);
                if (listener != null) listener.notifyModeChanged(newMode);
            }
        }

        super.onData(data);
    }

    @Override
    public byte[] getDataWithPackets(int frame) {
        byte[] superData = super.getDataWithPackets(frame);
        // Either part may be null: a missing base adds zero length and a spent packet count adds
        // nothing, so the result can be an empty array.
        int baseLen = (superData != null) ? superData.length : 0;
        byte[] packet = buildPacket( frame);
        int totalLen = (packet != null) ? baseLen + packet.length : baseLen;
        byte[] out = new byte[totalLen];
        if (superData != null) System.arraycopy(superData, 0, out, 0, superData.length);
        if (packet != null) System.arraycopy(packet, 0, out, baseLen, packet.length);
        return out;
    }

    @Override
    public void onStatus( byte[] ddata) {
        if (ddata.length < 4) {

            super.onStatus(ddata);
            return;
        }

        if (ddata[0] == 'Z' && ddata[1] == (byte) 0xA5) {
            int ost = mode;
            // Bit 0x40 of byte 2 selects slot 1, otherwise slot 0; for example, 0x41 gives 1 and
            // 0x05 gives 0.
            int newMode = ((ddata[2] & 0x40) != 0) ? 1 : 0;

            if (ost != newMode)  {
                applyMode(newMode);
                if (listener != null) listener.notifyModeChanged(newMode);
            }

        }

        super.onStatus(ddata);
    }
}
