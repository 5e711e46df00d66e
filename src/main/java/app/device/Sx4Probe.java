/*
 * Dual-mode probe that, only for names starting with "SX-4C ", creates sub-probes A and B, with A
 * or B inserted at the first space in their paths, and selects the first.
 */
package app.device;

public class Sx4Probe extends DelegatingDevice {

	public Sx4Probe(String path) {
		super(path);
		if (!path.startsWith("SX-4C "))
        	return;
		
		setLabel("WXP");
	     
		int spaceIndex = deviceName.indexOf(" ");
		
		String path1 = path.substring(0, spaceIndex) + "A" + path.substring(spaceIndex);
		String path2 = path.substring(0, spaceIndex) + "B" + path.substring(spaceIndex);

		primaryDevice = new Sx4SubProbeA(path1);
		secondaryDevice = new Sx4SubProbeB(path2);
		
		selectDevice(0);
		
	}

	@Override
	public boolean isDualMode() {
		return true;
	}

}
