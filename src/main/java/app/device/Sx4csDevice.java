/*
 * Sets up a two-part probe for names starting with "SX-4CS ". It names the sub-devices by
 * inserting A or B before the first space and selects the first one; other names get no
 * sub-devices here.
 */
package app.device;

public class Sx4csDevice extends DelegatingDevice {
    public Sx4csDevice(String name) {
        super(name);
        if (name.startsWith("SX-4CS ")) {
            setFamily("WXP");
            int pos = deviceName.indexOf(" ");
            String nameA = name.substring(0, pos) + "A" + name.substring(pos);
            String nameB = name.substring(0, pos) + "B" + name.substring(pos);
            primaryDevice = new Sx4csSubDeviceA(nameA);
            secondaryDevice = new Sx4SubProbeB(nameB);
            selectDevice(0);
        }
    }

    @Override
    public boolean isConvex() {
        return true;
    }
}
