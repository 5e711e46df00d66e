/*
 * Composite device with an SxImage primary and a ProbeB secondary. Each channel name is formed by
 * inserting A or B before the first space. Sessions are PaProbe wrappers around the active
 * channel's session, with config pointing back here.
 */
package app.device;

public class SxDevice extends DelegatingDevice {

    public SxDevice(String name) {
        super(name);
        this.setLabel("SXP");
        int pos = model.indexOf(" ");
        String deviceA = name.substring(0, pos) + "A" + name.substring(pos);
        String deviceB = name.substring(0, pos) + "B" + name.substring(pos);
        this.primaryDevice = new SxImage(deviceA);
        this.secondaryDevice = new ProbeB(deviceB);
        this.selectDevice(0);
    }

    @Override
    public ProbeState cloneDevice() {
        // Rebuilds from model and copies channelIndex, then restores the primary's own channel
        // before selecting the outer one, so both selection levels match the source.
        SxDevice clone = new SxDevice(this.model);
        clone.channelIndex = this.channelIndex;
        SxImage clonePrimary = (SxImage) clone.primaryDevice;
        SxImage currentPrimary = (SxImage) this.primaryDevice;
        clonePrimary.selectDevice(currentPrimary.channelIndex);
        clone.selectDevice(this.channelIndex);
        return clone;
    }

    @Override
    public boolean isConvex() {
        return true;
    }

    @Override
    public boolean isTwoLine() {
        return true;
    }

    @Override
    public ScanBase createSession() {
        PaProbe probe = new PaProbe();
        // The cast requires the active channel's createSession to return a ProbeSession.
        ProbeSession inner = (ProbeSession) this.activeDevice.createSession();
        probe.buffer = inner.buffer;
        probe.x = inner.x;
        probe.y = inner.y;
        probe.extra = inner.extra;
        probe.setSettings(inner.getSettings());
        // config is set before setDepth, which reads config.params; depth comes from the active
        // channel's pulse count.
        probe.config = this;
        probe.setDepth(activeDevice.params.pulseCount / 2);
        return probe;
    }
}
