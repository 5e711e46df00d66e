/*
 * Drives a probe over a byte link. The setters clamp gain to 30..105 and rate to 0..3, encode them
 * with a flag into 4-byte settings packets, and queue those packets until the link polls getFrame,
 * which hands over the whole batch and clears it. Incoming 5A A5 status packets go through
 * onCommand, which updates ready, width and maxDepth and tells the controller when ready changes.
 * Raw data chunks pass through a FrameAssembler, whose onFrame callback parses each frame and
 * publishes an ImageMetadata with B-mode data. onStart must run before frames arrive, because
 * onFrame uses the buffer without a null check.
 */
package app.device;

import app.dsc.BModeData;
import app.dsc.ImageMetadata;
import app.dsc.WaterfallFrame;

/**
 * Controls the probe through 4-byte 5A A5 packets over its link (the 5002/5003 pipeline, or a
 * frame sink set with setFrameSink); gain is kept within 30..105.
 */
public class CameraControlDevice extends ScanBase implements FrameSinkBase.FrameSink, FrameAssembler.FrameListener {
    protected boolean autoMode;
    protected int countdown;
    protected DataPipeline link;
    private byte[] pending;
    private FrameAssembler assembler = new FrameAssembler();
    protected int gainLevel;
    protected int zoomLevel;
    /**
     * Width and maxDepth come from the latest status packet, not from the values this object
     * sends.
     */
    protected int width;
    protected int maxDepth;
    protected boolean ready;

    public CameraControlDevice() {
        this.link = new DataPipeline(this);
        this.assembler.listener = this;
    }

    public void setFrameSink(DataPipeline sink) {
        this.link = sink;
    }

    // Packet: 0x5A 0xA5, flag bit and zoom in byte 2, gain scaled to 0..127 in byte 3.
    protected void sendSettings(boolean active) {
        // Every settings packet also re-sends the current gain and zoom, so a flag change never
        // resets them on the device.
        send(buildFlaggedPacket(active ? 128 : 0));
    }

    protected byte[] buildFlaggedPacket(int flag) {
        byte[] packet = new byte[4];
        packet[0] = 0x5A;
        packet[1] = (byte) -91;
        packet[2] = 0;
        packet[3] = 0;
        if (flag != 0) {
            // A flag of 128 sets bit 7 of byte 2, and the zoom bits are then ORed into bits 0..1.
            packet[2] = (byte) (flag | 0);
        }
        packet[2] = (byte) (packet[2] | (zoomLevel & 3));
        int offset = gainLevel - 30;
        // Maps gain 30..105 onto 0..127 with rounding. Gain 60 gives 30/75*127 = 50.8, plus 0.5,
        // truncated to 51. Gain 105 gives 127 and gain 30 gives 0.
        packet[3] = (byte) (((int) (((double) ((float) offset)) / 75.0d * 127.0d + 0.5d)) & 127 | packet[3]);
        return packet;
    }

    // Queued packets go out on the link's next poll.
    protected synchronized void send(byte[] packet) {
        // Appends rather than replaces, so all packets from setters called between two polls reach
        // the device together.
        this.pending = concatBytes(this.pending, packet);
    }

    @Override
    public synchronized byte[] getFrame(int tick) {
        // Taking and clearing under the same lock as send means no queued packet is returned twice
        // or lost between the two steps.
        byte[] packet = this.pending;
        this.pending = null;
        return packet;
    }

    public void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
        this.countdown = 8;
        // Here the packet flag follows the requested mode, while the other setters send the
        // device's reported ready state.
        sendSettings(autoMode);
    }

    @Override
    public void close() {
        int level = this.gainLevel;
        if (level > 30) {
            this.gainLevel = level - 1;
        }
        sendSettings(this.ready);
        this.config.setGain(this.gainLevel);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.buffer == null) {
            // Created once, with pulseCount lines and no second-line block.
            this.buffer = new FrameBuffer(this.config.params.pulseCount, 0);
        }
        this.link.startPolling();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.link.stopPolling();
    }

    public int getMaxDepth() {
        return this.maxDepth;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.maxDepth;
    }

    @Override
    public void open() {
        int level = this.gainLevel;
        if (level < 105) {
            this.gainLevel = level + 1;
        }
        sendSettings(this.ready);
        this.config.setGain(this.gainLevel);
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public void setActive(boolean activeSession) {
        super.setActive(activeSession);
        if (activeSession) {
            // Pushes the stored gain and zoom back through the clamping setters, then clears auto
            // mode. This queues three settings packets, the last one with the flag bit off.
            int gainLevel = this.config.getGainLevel();
            int zoomLevel = this.config.getZoomLevel();
            setGain(gainLevel);
            setRate(zoomLevel);
            setAutoMode(false);
        }
    }

    @Override
    public void onData(byte[] data) {
        // The 5002/5003 pipeline hands raw chunks: they are cut into frames first.
        this.assembler.feed(data);
    }

    @Override
    public void onFrame(byte[] data) {
        // parseFrame returns 0 when the record count does not fit the configured line counts, so
        // such frames are dropped without notice.
        if (this.buffer.parseFrame(data) >= 2) {
            ImageMetadata result = new ImageMetadata();
            result.createdAt = this.buffer.timestamp;
            ScanConfig config = this.config;
            result.title = config.model;
            result.author = config.label;
            BModeData bModeData = new BModeData();
            bModeData.rawData = this.buffer.getFrame();
            bModeData.pulseCount = this.config.getPulseCount();
            bModeData.lineCount = this.config.getLineCount();
            ScanConfig.ScanParams params = this.config.params;
            bModeData.scaleFactor = params.scaleFactor;
            bModeData.depthScale = params.depthScale;
            bModeData.lookupTable = params.lookupTable;
            // The gain field is filled from maxDepth, the value decoded from the last status
            // packet.
            bModeData.gain = this.getMaxDepth();
            // getWidth() is used as an index into limits and thresholds and is in the range
            // 0..3.
            bModeData.range = this.config.params.limits[this.getWidth()];
            bModeData.endDepth = this.config.params.thresholds[this.getWidth()];
            bModeData.scale = this.config.getScaleFor(this.getWidth());
            result.tags.put("b_data", bModeData);
            if (this.state == 1) {
                result = WaterfallFrame.fromFrame(result, this.getDepth());
            }
            DeviceManager controller = this.controller;
            if (controller != null) {
                controller.notifyResult(result);
            }
        }
    }

    @Override
    public void onCommand(byte[] command) {
        // 255 - 90 is 165, which is 0xA5 as a byte. Packets shorter than 4 bytes or with another
        // header are ignored.
        if (command.length >= 4 && command[0] == 0x5A && command[1] == (byte) (255 - 90)) {
            boolean wasReady = this.ready;
            if ((command[2] & 128) != 0) {
                this.ready = true;
            } else {
                this.ready = false;
            }
            this.width = command[2] & 3;
            // Inverse of the gain mapping in buildFlaggedPacket. Byte 51 gives 51/127*75 = 30.1,
            // plus 30.5, truncated to 60, so maxDepth stays within 30..105.
            this.maxDepth = (int) ((((float) (command[3] & 127)) / 127.0d * 75.0d) + 30.0d + 0.5d);
            boolean nowReady = this.ready;
            if (wasReady != nowReady) {
                DeviceManager controller = this.controller;
                if (controller != null) {
                    controller.notifyToggle(nowReady);
                }
            }
        }
    }

    @Override
    public void setGain(int gain) {
        if (gain > 105) {
            gain = 105;
        } else if (gain < 30) {
            gain = 30;
        }
        this.gainLevel = gain;
        sendSettings(this.ready);
        this.config.setGain(this.gainLevel);
    }

    @Override
    public void setZoom(int zoom) {
        // Zoom uses a separate 5C C5 packet with the value in both bytes 2 and 3. Values outside
        // 1..13 send nothing.
        if (zoom > 0 && zoom <= 13) {
            byte[] packet = new byte[4];
            packet[0] = 0x5C;
            packet[1] = (byte) -59;
            packet[2] = (byte) zoom;
            packet[3] = (byte) zoom;
            send(packet);
        }
    }

    @Override
    public void setRate(int r) {
        if (r < 0) {
            r = 0;
        } else if (r > 3) {
            r = 3;
        }
        this.zoomLevel = r;
        sendSettings(this.ready);
        this.config.setZoom(this.zoomLevel);
    }

    @Override
    public void reset() {
        // Requests as auto mode the opposite of the device's reported ready state.
        setAutoMode(!this.ready);
    }

    // Frame sink: the header record carries the status, the frame the lines.
    @Override
    public void onImage(byte[] data) {
        onCommand(data);
    }

    @Override
    public void onStateChanged(boolean connected) {
        setActive(connected);
    }

    @Override
    public byte[] readFrame(int counter) {
        return getFrame(counter);
    }

}
