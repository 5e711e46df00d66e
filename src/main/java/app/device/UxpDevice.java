/*
 * Pairs UxpSubProbeA and UxpSubProbeB for any id and reports dual source and raw frames. name must
 * contain a space, or sp is -1 and substring throws.
 */
package app.device;

public class UxpDevice extends DelegatingDevice {

    public UxpDevice( String id) {
        super(id);

        this.setLabelPrefix("UXP");

        int sp = name.indexOf(" ");

        primaryDevice =  new UxpSubProbeA(id.substring(0, sp) + "A" + id.substring(sp));

        secondaryDevice = new UxpSubProbeB(id.substring(0, sp) + "B" + id.substring(sp));
        selectDevice(0);
    }


    /**
     * The copy rebuilds both sub-devices from name, then restores this device's slot and the
     * primary sub-device's own slot before reselecting, so params and settings follow the copied
     * selection.
     */
    @Override
    public Device3 copyDevice() {
        DelegatingDevice device = new UxpDevice(name);

        device.channelIndex = channelIndex;

        ((UxpSubProbeA)device.primaryDevice).selectDevice(((UxpSubProbeA)primaryDevice).channelIndex);
        device.selectDevice(channelIndex);

        return device;
    }

    @Override
    public boolean isDualSource() { return true; }

    @Override
    public boolean hasRawFrames() {
        return true;
    }

    @Override
    public ScanBase getScanFrame() {

        // Unlike the base version, this returns a PaProbe and attaches no UDP frame sink.
        PaProbe result = new PaProbe();

        BaseDevice src = (BaseDevice) activeDevice.getScanFrame();

        result.buffer = src.buffer;
        result.x = src.x;
        result.y = src.y;
        result.probeParams = src.probeParams;
        result.setGeometry(src.getGeometry());

        result.config = this;
        result.setCenter(activeDevice.params.pulseCount / 2);
        return result;
    }
}
