/*
 * Dual-channel probe that, for names starting with "KX-1CT ", builds a ProbeA and a UxChannel and
 * starts on the first. Its scans wrap the active channel's scan in a PaProbe.
 */
package app.device;

public class KxProbe extends DelegatingDevice {

    public KxProbe(String path) {
        super(path);
        
        if (!path.startsWith("KX-1CT "))
        	return;

        setLabel("KXA");

        // A or B is inserted at the space index found in deviceName; when that name matches path,
        // "KX-1CT x" gives "KX-1CTA x" and "KX-1CTB x".
        int spaceIndex = deviceName.indexOf(" ");

        String path1 = path.substring(0, spaceIndex) + "A"
                + path.substring(spaceIndex);
        String path2 = path.substring(0, spaceIndex) + "B"
                + path.substring(spaceIndex);

        primaryDevice = new ProbeA(path1);
        secondaryDevice = new UxChannel(path2);

        selectDevice(0);

    }

	@Override
	public Device3 duplicate() {
		// The copy rebuilds its channels from the name, then takes over the channel index and the
		// primary channel's setting before selecting the device.
		KxProbe clone = new KxProbe(deviceName);
		clone.channelIndex = channelIndex;
		
		((ProbeA) clone.primaryDevice).setChannel(((ProbeA) primaryDevice).channel);
		((ProbeA) clone.primaryDevice).getBuffer();
		
		clone.selectDevice(channelIndex);
		return clone;
	}

    @Override
    public boolean isPhased() {
        return true;
    }

    @Override
    public boolean isDualMode() {
        return true;
    }
    
    @Override
    public ScanBase createScan() {
		PaProbe scan = new PaProbe();
		// The active device's scan must be an ImagingScan; its buffer, flip, beam former and
		// status are assigned to the new scan.
		ImagingScan base = (ImagingScan) activeDevice.createScan();
		scan.buffer = base.buffer;
		scan.flip = base.flip;
		scan.beamFormer = base.beamFormer;
		scan.status = base.status;
		scan.setFrameCount(base.getPaLevel());
		scan.probe = this;
		scan.setDepth(activeDevice.params.pulseCount / 2);
		return scan;
	}

}
