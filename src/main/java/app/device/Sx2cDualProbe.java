/*
 * Dual probe that, for names starting with "SX-2C ", builds A and B sub-devices under derived
 * names and selects the first.
 */
package app.device;

public class Sx2cDualProbe extends DelegatingDevice {

	public Sx2cDualProbe(String name) {
		super(name);
		if(!name.startsWith("SX-2C ")) return;
		
		setTypeId("WXP"); // use a valid id
		
		// rename submodules
		int space = this.name.indexOf(" ");
		// Puts A or B before the first space, so "SX-2C 7" yields "SX-2CA 7" and "SX-2CB 7".
		String prefix1 = name.substring(0, space) + "A"; // A type
		String prefix2 = name.substring(0, space) + "B"; // B type
		
		String n1 = prefix1 + name.substring(space);
		String n2 = prefix2 + name.substring(space);
		
		primaryDevice = new ProbeAFactory(n1);
		secondaryDevice = new ProbeBFactory(n2);
		
		selectDevice(0);
	}
	
	@Override
	public boolean isWireless() {
		return true;
	}
}
