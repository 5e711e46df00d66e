/*
 * Builds an Sx7SubProbeA and an Sx4SubProbeB only for ids starting with "SX-7L ", inserting A or B
 * before name's first space, then selects slot 0.
 */
package app.device;

public class Sx7lDevice extends DelegatingDevice {

    public Sx7lDevice( String id) {
        super(id);
        if (!id.startsWith("SX-7L ")) return;

        this.setLabelPrefix("WXP");

        int sp = name.indexOf(" ");

        primaryDevice =  new Sx7SubProbeA(id.substring(0, sp) + "A" + id.substring(sp));
        secondaryDevice = new Sx4SubProbeB(id.substring(0, sp) + "B" + id.substring(sp));
        selectDevice(0);
    }

    @Override
    public boolean hasRawFrames() {
        return true;
    }
}
