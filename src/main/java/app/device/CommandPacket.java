/*
 * Holds device control settings and turns them into one of two checksummed frames. Every setter
 * marks the packet dirty. buildFrame and buildConfigFrame each return null unless it is dirty,
 * then clear the flag, so after a setter only the first build call of either kind yields bytes.
 * setDirty forces or suppresses the next build.
 */
package app.device;

public class CommandPacket {
	private byte levelSetting;
	private byte gainSetting;
	private int flowRate;
	private byte offsetA;
	private byte offsetB;
	private byte rangeSetting;
	private byte angleA;
	private byte angleB;
	private byte lengthSetting;
	private boolean dirty;

	public byte getLevelSetting() {
		return levelSetting;
	}

	public byte getGainSetting() {
		return gainSetting;
	}

	public byte getOffsetB() {
		return offsetB;
	}

	public byte getLengthSetting() {
		return lengthSetting;
	}

	public byte getAngleB() {
		return angleB;
	}

	public byte getOffsetA() {
		return offsetA;
	}

	public byte getRangeSetting() {
		return rangeSetting;
	}

	public byte getAngleA() {
		return this.angleA;
	}

	public int getFlowRate() {
		return flowRate;
	}

	public byte[] buildFrame() {
		if (!dirty)
			return null;
		dirty = false;
		// Only the low 8 bits of flowRate are sent. Byte 15 stays zero until the checksum is
		// written there.
		byte[] pkt = {0x5f, (byte) 0xf5, 0, 0, rangeSetting, gainSetting,
				(byte) (flowRate & 0xff), offsetA, offsetB, levelSetting,
				angleA, angleB, lengthSetting, 0, 0, 0};
		int checksum = 0;
		for (int i = 0; i <= 15; i++) {
			checksum += pkt[i] & 0xff;
		}
		// Negating the low byte makes all 16 bytes sum to 0 mod 256. With only the two header
		// bytes set, 0x5f + 0xf5 = 0x154, the low byte is 0x54 and the checksum is 0xac.
		checksum = 0 - (checksum & 0xff);
		pkt[15] = (byte) (checksum & 0xff);
		return pkt;
	}

	public byte[] buildConfigFrame() {
		if (!dirty)
			return null;
		dirty = false;
		byte[] pkt = {0x55, (byte) 0xaa, (byte) 0xff, 0, (byte) 24, 0, (byte) 16,
				0, (byte) (flowRate & 0xff), offsetB, angleB, angleA, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0};
		int checksum = 0;
		for (int i = 0; i < 24; i++) {
			checksum += pkt[i];
		}
		// pkt[5] is zero while summing, so storing the negated sum there makes the 24 bytes total
		// 0 mod 256.
		checksum = 0 - checksum;
		pkt[5] = (byte) (checksum & 0xff);
		return pkt;
	}

	public void setLevelSetting(byte levelSetting) {
		this.levelSetting = levelSetting;
		dirty = true;
	}

	public void setGainSetting(byte gainSetting) {
		this.gainSetting = gainSetting;
		dirty = true;
	}

	public void setOffsetB(byte offsetB) {
		this.offsetB = offsetB;
		dirty = true;
	}

	public void setAngleB(byte angleB) {
		this.angleB = angleB;
		dirty = true;
	}

	public void setAngleA(byte angleA) {
		this.angleA = angleA;
		dirty = true;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public void setFlowRate(int flowRate) {
		this.flowRate = flowRate;
		dirty = true;
	}
}
