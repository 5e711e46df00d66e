/*
 * Dual probe for names starting with "SX-8CT ". It names its sub-devices the same way as the SX-2C
 * variant, reports itself as phased and hands out a PaProbe session wired to the active
 * sub-device's session.
 */
package app.device;

public class Sx8ctDualProbe extends DelegatingDevice {

	public Sx8ctDualProbe(String name) {
		super(name);
		if(!name.startsWith("SX-8CT ")) return;
		
		setTypeId("WXP"); // use a valid id
		
		// rename submodules
		int space = this.name.indexOf(" ");
		String prefix1 = name.substring(0, space) + "A"; // A type
		String prefix2 = name.substring(0, space) + "B"; // B type
		
		String n1 = prefix1 + name.substring(space);
		String n2 = prefix2 + name.substring(space);
		
		primaryDevice = new ProbeA(n1);
		secondaryDevice = new ProbeB(n2);
		
		selectDevice(0);
	}
	
	//////////////////////// Device ////////////////////////////
	@Override
	public Device copy() {
		// The copy is rebuilt from the name, gets the primary device's saved state restored and
		// only then selects the saved channel; the ProbeA casts need the name to carry the prefix.
		Sx8ctDualProbe c = new Sx8ctDualProbe(name);
		c.channelIndex = channelIndex;

		ProbeA a = (ProbeA)c.primaryDevice;
		ProbeA self = (ProbeA)primaryDevice;
		a.restoreState(self.savedState);
		
		c.selectDevice(channelIndex);
		return c;
	}

	@Override
	public boolean isPhased() {
		return true;
	}
	
	@Override
	public boolean isWireless() {
		return true;
	}

	@Override
	public ScanBase createSession() {
		PaProbe session = new PaProbe();
		
		// The PaProbe shares the sub-session's buffer, coordinates, status and channel, and config
		// is set to this so its DelegatingDevice casts hold.
		BaseDevice subPipeline = (BaseDevice)activeDevice.createSession();
		session.buffer = subPipeline.buffer;
		session.x = subPipeline.x;
		session.y = subPipeline.y;
		session.status = subPipeline.status;
		session.setChannel(subPipeline.getChannel());
		
		session.config = this;
		
		session.setDepth(activeDevice.params.pulseCount / 2);
		return session;
	}
}
