/*
 * Composite device for names starting with "UX-1C ". It pairs a ProbeA and a UxChannel named by
 * inserting A or B before the first space, and selects the first. Sessions wrap the active
 * channel's session in a PaProbe.
 */
package app.device;

public class Ux1cDevice extends DelegatingDevice {

    public Ux1cDevice(String name) {
        super(name);
        // Other names return here, leaving the label and both channels unset.
        if (!name.startsWith("UX-1C ")) {
            return;
        }
        this.setLabel("UXC");
        int pos = model.indexOf(" ");
        String deviceA = name.substring(0, pos) + "A" + name.substring(pos);
        String deviceB = name.substring(0, pos) + "B" + name.substring(pos);
        this.primaryDevice = new ProbeA(deviceA);
        this.secondaryDevice = new UxChannel(deviceB);
        this.selectDevice(0);
    }

    @Override
    public ProbeState cloneDevice() {
        // Rebuilds from model and copies channelIndex. The primary ProbeA gets its channel
        // restored and refreshed before the outer selection, so the clone matches at both levels.
        Ux1cDevice clone = new Ux1cDevice(this.model);
        clone.channelIndex = this.channelIndex;
        ProbeA clonePrimary = (ProbeA) clone.primaryDevice;
        ProbeA currentPrimary = (ProbeA) this.primaryDevice;
        clonePrimary.selectDevice(currentPrimary.channelIndex);
        clonePrimary.refresh();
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
        // Requires a ProbeSession from the active channel. config is set before setDepth, which
        // reads config.params.
        ProbeSession inner = (ProbeSession) this.activeDevice.createSession();
        probe.buffer = inner.buffer;
        probe.x = inner.x;
        probe.y = inner.y;
        probe.extra = inner.extra;
        probe.setSettings(inner.getSettings());
        probe.config = this;
        probe.setDepth(activeDevice.params.pulseCount / 2);
        return probe;
    }
}
