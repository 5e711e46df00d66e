/*
 * For names starting "SX-2CS ", builds channel A and B devices whose names insert that letter
 * before the first space, then selects channel 0.
 */
package app.device;

public class DualSxDevice extends DelegatingDevice {
	public DualSxDevice(String fileName) {
		super(fileName);
		if (fileName.startsWith("SX-2CS ") == false) return;
		setLabelPrefix("WXP");
		int space = deviceName.indexOf(" ");
		String left = fileName.substring(0, space) + "A" + fileName.substring(space);
		String right = fileName.substring(0, space) + "B" + fileName.substring(space);
		primaryDevice = new SxChannelA(left);
		secondaryDevice = new SxChannelB(right);
		selectDevice(0);
	}

	@Override
	public boolean isAutoConnect() {
		return true;
	}
}
