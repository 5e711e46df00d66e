/*
 * Builds a two-part MX6 probe and derives the sub-device names by inserting A or B before the
 * first space, then selects the first sub-device. Sessions wrap the active sub-device's session
 * into a PaProbe. Clones copy both the outer channel selection and the primary sub-device's
 * channel selection.
 */
package app.device;

public class Mx6Device extends DelegatingDevice {
    public Mx6Device(String name) {
        super(name);
        setFamily("MX6");
        // The name must contain a space; otherwise indexOf returns -1 and substring throws.
        int pos = deviceName.indexOf(" ");
        String nameA = name.substring(0, pos) + "A" + name.substring(pos);
        String nameB = name.substring(0, pos) + "B" + name.substring(pos);
        primaryDevice = new Mx6SubDeviceA(nameA);
        secondaryDevice = new Mx6SubDeviceB(nameB);
        selectDevice(0);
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
        // The centre element is half the element count, rounded down.
        paProbe.setCenterElement(activeDevice.params.elementCount / 2);
        return paProbe;
    }

    @Override
    public boolean isTwoLine() {
        return true;
    }

    @Override
    public ProbeState cloneDevice() {
        Mx6Device clone = new Mx6Device(deviceName);
        clone.channelIndex = channelIndex;
        Mx6SubDeviceA subA = (Mx6SubDeviceA) primaryDevice;
        Mx6SubDeviceA cloneA = (Mx6SubDeviceA) clone.primaryDevice;
        cloneA.selectDevice(subA.channelIndex);
        clone.selectDevice(channelIndex);
        return clone;
    }

    @Override
    public boolean isConvex() {
        return true;
    }
}
