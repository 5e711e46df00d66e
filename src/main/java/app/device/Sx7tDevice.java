/*
 * Builds an Sx7SubProbeA and an Sx7tSubProbeB only for ids starting with "SX-7T ", leaving both
 * slots null otherwise, then selects slot 0.
 */
package app.device;

public class Sx7tDevice extends DelegatingDevice {

    public Sx7tDevice( String id) {
        super(id);

        if (!id.startsWith("SX-7T ")) return;
        this.setLabelPrefix("WXP");

        int sp = name.indexOf(" ");

        primaryDevice =  new Sx7SubProbeA(id.substring(0, sp) + "A" + id.substring(sp));
        secondaryDevice = new Sx7tSubProbeB(id.substring(0, sp) + "B" + id.substring(sp));
        selectDevice(0);
    }

    @Override
    public boolean hasRawFrames() {
        return true;
    }
}
