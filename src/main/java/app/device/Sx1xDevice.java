/*
 * Builds sub-devices A and B only for ids starting with "SX-1X ", inserting A or B before name's
 * first space, then selects slot 0; it reports dual support and raw frames.
 */
package app.device;

public class Sx1xDevice extends DelegatingDevice {

    public Sx1xDevice( String id) {
        super(id);
        if (!id.startsWith("SX-1X ")) return;
        this.setLabelPrefix("WXP");

        int sp = name.indexOf(" ");

        primaryDevice =  new Sx1SubProbeA(id.substring(0, sp) + "A" + id.substring(sp));

        secondaryDevice = new Sx1SubProbeB(id.substring(0, sp) + "B" + id.substring(sp));
        selectDevice(0);
    }

    @Override
    public boolean supportsDual() { return true; }
    @Override
    public boolean hasRawFrames() {
        return true;
    }
}
