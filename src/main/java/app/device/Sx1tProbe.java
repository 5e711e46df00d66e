/*
 * For names starting "SX-1T ", builds an A and a B channel device and selects the first; it
 * reports steerable but not phased-array or wide.
 */
package app.device;

public class Sx1tProbe extends DelegatingDevice {

	
	public Sx1tProbe(String nm) {
		super(nm);
		if ( !nm.startsWith("SX-1T ") ) return;
		setLabelPrefix("WXP");
		int idx = sourceName.indexOf(" ");
		// "SX-1T XC9" becomes "SX-1TA XC9" and "SX-1TB XC9".
		String chnA = nm.substring(0, idx) + "A" + nm.substring(idx);
		String chnB = nm.substring(0, idx) + "B" + nm.substring(idx);
		primaryDevice = new Sx1tChannelA(chnA);
		secondaryDevice = new Sx1tChannelB(chnB);
		selectDevice(0);
	}

	@Override
	public boolean isSteerable() {
		return true;
	}
	@Override
	public boolean isPhasedArray() { return false; }
	@Override
	public boolean isWide() { return false; }

}
