/*
 * Composite device for names starting with "SX-8CX ". It pairs a TxChannelA and a TxChannelB built
 * from derived names and selects the first. Its sessions wrap the active channel's session in a
 * PaProbe fed through a UdpFrameSink and FrameAssembler.
 */
package app.device;

public class Sx8cxDevice extends DelegatingDevice {
    public Sx8cxDevice(String name) {
        super(name);
        // Other names return here, leaving the label and both channels unset.
        if (!name.startsWith("SX-8CX ")) {
            return;
        }
        this.setLabel("WXP");
        // A or B goes before the first space of model; when model equals name, "SX-8CX 7" becomes
        // "SX-8CXA 7".
        int pos = model.indexOf(" ");
        String deviceA = name.substring(0, pos) + "A" + name.substring(pos);
        String deviceB = name.substring(0, pos) + "B" + name.substring(pos);
        this.primaryDevice = new TxChannelA(deviceA);
        this.secondaryDevice = new TxChannelB(deviceB);
        this.selectDevice(0);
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
    public boolean supportsDual() {
        return true;
    }

    @Override
    public ScanBase createSession() {
        PaProbe probe = new PaProbe();
        if (supportsDual()) {
            UdpFrameSink source = new UdpFrameSink(probe);
            source.setSink(new FrameAssembler());
            probe.setFrameSink(source);
        }
        // Buffer, size, extras and settings come from the active channel's session; config then
        // points at this composite.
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
