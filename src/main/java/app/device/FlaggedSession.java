/*
 * Sets bit 0x10 in byte 2 of the parent's flagged packet whenever setFlag(true) was the last call.
 */
package app.device;

public class FlaggedSession extends CameraControlDevice {
	protected boolean flagged;
	
	@Override
	protected byte[] buildFlaggedPacket(int flag) {
		byte[] resp = super.buildFlaggedPacket(flag);
		if(flagged) {
			resp[2] |= 0x10;
		}
		return resp;
	}
	
	public void setFlag(boolean val) {
		flagged = val;
	}
}
