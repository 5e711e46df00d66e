/*
 * Builds a two-part probe from a name that starts with "DW-X1 ". It derives the sub-device names
 * by inserting A or B before the first space and selects the first sub-device; for other names
 * this constructor assigns none. Sessions and clones are built from whichever sub-device is
 * active.
 */
package app.device;

public class DwX1Device extends DelegatingDevice {
    public DwX1Device(String name) {
        super(name);
        if (name.startsWith("DW-X1 ")) {
            setFamily("DWP");
            int pos = deviceName.indexOf(" ");
            // For "DW-X1 7" this gives "DW-X1A 7" and "DW-X1B 7".
            String nameA = name.substring(0, pos) + "A" + name.substring(pos);
            String nameB = name.substring(0, pos) + "B" + name.substring(pos);
            primaryDevice = new RequestBuilder(nameA);
            secondaryDevice = new DwX1SubDeviceB(nameB);
            selectDevice(0);
        }
    }

    @Override
    public ScanBase createSession() {
        PaProbe paProbe = new PaProbe();
        BaseDevice base = (BaseDevice) activeDevice.createSession();
        paProbe.buffer = base.buffer;
        paProbe.processor = base.processor;
        paProbe.enhancer = base.enhancer;
        paProbe.renderer = base.renderer;
        paProbe.setProfile(base.getProfile());
        paProbe.config = this;
        // The PaProbe reuses the active sub-device session's buffer and processing stages and
        // centres on the middle element, for example 64 of 128.
        paProbe.setCenterElement(activeDevice.params.elementCount / 2);
        return paProbe;
    }

    @Override
    public boolean isTwoLine() {
        return true;
    }

    @Override
    public ProbeState cloneDevice() {
        DwX1Device clone = new DwX1Device(deviceName);
        clone.channelIndex = channelIndex;
        RequestBuilder subA = (RequestBuilder) primaryDevice;
        RequestBuilder cloneA = (RequestBuilder) clone.primaryDevice;
        cloneA.selectDevice(subA.channelIndex);
        clone.selectDevice(channelIndex);
        return clone;
    }

    @Override
    public boolean isConvex() {
        return true;
    }


}
