/*
 * Uses the same two-channel setup for names starting "SX-7C ", pairing an Sx7cChannelA with an
 * SxChannelB and reporting steerable.
 */
package app.device;

public class Sx7cProbe extends DelegatingDevice {

	
	public Sx7cProbe(String nm) {
		super(nm);
		// Other names return with no channel devices created.
		if ( !nm.startsWith("SX-7C ") ) return;
		setLabelPrefix("WXP");
		int idx = sourceName.indexOf(" ");
		String chnA = nm.substring(0, idx) + "A" + nm.substring(idx);
		String chnB = nm.substring(0, idx) + "B" + nm.substring(idx);
		primaryDevice = new Sx7cChannelA(chnA);
		secondaryDevice = new SxChannelB(chnB);
		selectDevice(0);
	}

	@Override
	public boolean isSteerable() {
		return true;
	}

}
