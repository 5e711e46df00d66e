/*
 * For names starting "UX-2C ", wraps channel A and B devices named by inserting that letter before
 * the first space.
 */
package app.device;

public class DualUxDevice extends DelegatingDevice {
	
	public DualUxDevice(String fileName) {
		super(fileName);
		if (fileName.startsWith("UX-2C ") == false) return;
		setLabelPrefix("UXC");
		int space = deviceName.indexOf(" ");
		String left = fileName.substring(0, space) + "A" + fileName.substring(space);
		String right = fileName.substring(0, space) + "B" + fileName.substring(space);
		primaryDevice = new UxChannelA(left);
		secondaryDevice = new UxChannelB(right);
		selectDevice(0);
	}
	
	@Override
	public Device3 cloneDevice() {
		// The copy is rebuilt from deviceName and then given the same selected channel.
		DelegatingDevice device = new DualUxDevice(deviceName);
		device.channelIndex = channelIndex;
		device.selectDevice(channelIndex);
		return device;
	}

	@Override
	public boolean isBuffered() {
		return true;
	}
	
	@Override
	public boolean isAutoConnect() {
		return true;
	}

	@Override
	public ScanBase createConnection() {
		PaProbe session = new PaProbe();
		// The active channel's connection must be a BaseDevice; its buffer, offset, filter, extent
		// and standby state go to the new PaProbe.
		BaseDevice session1 = (BaseDevice) activeDevice.createConnection();
		session.buffer = session1.buffer;
		session.xOffset = session1.xOffset;
		session.activeFilter = session1.activeFilter;
		session.extent = session1.extent;
		session.setStandby(session1.isStandby());
		session.config = this;
		// Depth is half the active channel's pulse count, so 128 gives 64.
		session.setDepth(activeDevice.params.pulseCount / 2);
		return session;
	}
}
