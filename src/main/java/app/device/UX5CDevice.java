/*
 * Builds a two-part probe for names starting with "UX-5C ", inserting A or B before the first
 * space to name the sub-devices and selecting the first. Sessions reuse the active sub-device's
 * buffer and processing stages inside a PaProbe. Clones copy the outer and the primary sub-device
 * channel selections.
 */
package app.device;

public class UX5CDevice extends DelegatingDevice {
    public UX5CDevice(String name) {
        super(name);
        if (name.startsWith("UX-5C ")) {
            setFamily("UXC");
            int pos = deviceName.indexOf(" ");
            // For "UX-5C 3" this gives "UX-5CA 3" and "UX-5CB 3".
            String nameA = name.substring(0, pos) + "A" + name.substring(pos);
            String nameB = name.substring(0, pos) + "B" + name.substring(pos);
            primaryDevice = new UX5CSubDeviceA(nameA);
            secondaryDevice = new UX5CSubDeviceB(nameB);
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
        paProbe.setCenterElement(activeDevice.params.elementCount / 2);
        return paProbe;
    }

    @Override
    public boolean isTwoLine() {
        return true;
    }

    @Override
    public ProbeState cloneDevice() {
        UX5CDevice clone = new UX5CDevice(deviceName);
        // The clone is rebuilt from the name, so only the channel selections are carried over.
        clone.channelIndex = channelIndex;
        UX5CSubDeviceA subA = (UX5CSubDeviceA) primaryDevice;
        UX5CSubDeviceA cloneA = (UX5CSubDeviceA) clone.primaryDevice;
        cloneA.selectDevice(subA.channelIndex);
        clone.selectDevice(channelIndex);
        return clone;
    }

    @Override
    public boolean isConvex() {
        return true;
    }
}
