/*
 * Watches incoming status frames for bit 0x40 of byte 2. Only when that bit's state flips does it
 * pass 0 or 1 to its config, which must be a BaseProbeSession, and to the controller if one is
 * set.
 */
package app.device;

public class StatusFrameHandler extends CameraControlDevice {
	protected int lastState;
	
	@Override
	public void onCommand(byte[] data) {
		super.onCommand(data);
		if (data.length < 4)
			return;

		if (data[0] == (byte)0x5A && data[1] == (byte)0xA5) {	// status frame
			int oldState = lastState;
			if ((data[2] & 0x40) != 0)
				lastState = 1;
			else
				lastState = 0;
			if (oldState != lastState) {
				((BaseProbeSession)config).applyState(lastState);
				DeviceManager dm = controller;
				if (dm != null)
					dm.notifyModeChanged(lastState);
			}
		}
	}
}
