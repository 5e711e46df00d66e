/*
 * Holds probe settings and encodes them as a 16-byte short or a 24-byte long command packet. Each
 * setter marks the builder dirty. Each build method returns null until a setting changes, then
 * clears the flag, so one change yields one packet in either format. When setOrientation turns
 * flipping on, the X range is mirrored against maxDepth before it is written.
 */
package app.device;

public class ProbeCommandBuilder {
	private boolean dirty;
	
	// settings
	private byte frequency;
	private byte mode;
	private byte endX;
	private byte startX;
	private byte focus;
	private byte timeGain;
	private byte gain;
	private byte depth;
	private byte zoom;
	private byte power;
	boolean flipped;
	int maxDepth;
	
	public void setOrientation(boolean flipped, int maxDepth) {
		this.flipped = flipped;
		this.maxDepth = maxDepth;
	}
	
	public byte getFrequency() { return frequency; }
	public byte getMode() { return mode; }
	public byte getEndX() { return endX; }
	public byte getStartX() { return startX; }
	public byte getFocus() { return focus; }
	public byte getTimeGain() { return timeGain; }
	public byte getGain() { return gain; }
	public byte getDepth() { return depth; }
	public byte getZoom() { return zoom; }
	public byte getPower() { return power; }

	public byte[] buildShortPacket() {
		if(!dirty) return null;
		dirty = false;
		byte[] pkt = new byte[16];
		// head
		pkt[0] = (byte)0x58;
		pkt[1] = (byte)0x85;
		pkt[2] = 0;
		pkt[3] = 0;
		// args
		pkt[4] = gain;
		pkt[5] = zoom;
		pkt[6] = frequency;
		pkt[7] = depth;
		pkt[8] = focus;
		pkt[9] = mode;
		pkt[10] = timeGain;
		pkt[11] = power;

		// Flipping mirrors and swaps the range: with maxDepth 128, max is 127, so startX 10 and
		// endX 50 go out as 77 and 117. maxDepth is cut to its low 8 bits first.
		if(flipped) {
			int max = ((byte)maxDepth) & 0xFF;
			max -= 1;
			byte x1 = (byte)(max - (endX & 0xFF));
			byte x2 = (byte)(max - (startX & 0xFF));
			pkt[12] = (byte)(x1 & 0xFF);
			pkt[13] = (byte)(x2 & 0xFF);
		} else {
			pkt[12] = startX;
			pkt[13] = endX;
		}
		
		// pad
		pkt[14] = 0;
		pkt[15] = 0;
		// checksum
		int sum = 0;
		// pkt[15] is still zero here, and afterwards it receives the negated low byte, so all 16
		// bytes total 0 mod 256; a low byte of 163 gives 93.
		for (int i=0; i<=15; i++) {
			sum += pkt[i] & 0xFF;
		}
		pkt[15] = (byte) (0 - (sum&0xFF));
		pkt[15] &= 0xFF;
		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<pkt.length; i++)
			sb.append("  " + pkt[i]);
						
		return pkt;
	}
	
	public byte[] buildLongPacket() {
		if(!dirty) return null;
		dirty = false;
		
		byte[] pkt = new byte[24];
		// head
		pkt[0] = (byte)0x55;
		pkt[1] = (byte)0xAA;
		pkt[2] = (byte)0xFF;
		pkt[3] = 0;
		// len
		pkt[4] = (byte)24;
		// check
		pkt[5] = (byte)0; // chk
		// state
		pkt[6] = (byte)0x20;
		pkt[7] = 0;
		// args
		pkt[8] = gain;
		pkt[9] = zoom;
		pkt[10] = frequency;
		pkt[11] = depth;
		pkt[12] = focus;
		pkt[13] = mode;
		pkt[14] = timeGain;
		pkt[15] = power;

		// Same mirroring as in the short packet, written into bytes 16 and 17.
		if(flipped) {
			int max = ((byte)maxDepth) & 0xFF;
			max -= 1;
			byte x1 = (byte)(max - (endX & 0xFF));
			byte x2 = (byte)(max - (startX & 0xFF));
			pkt[16] = (byte)(x1 & 0xFF);
			pkt[17] = (byte)(x2 & 0xFF);
		} else {
			pkt[16] = startX;
			pkt[17] = endX;
		}
		
		pkt[18] = 0;
		pkt[19] = 0;
		pkt[20] = 0;
		pkt[21] = 0;
		pkt[22] = 0;
		pkt[23] = 0;
		
		// checksum
		int sum = 0;
		// Signed and unsigned sums agree mod 256, and (0 - sum) & 0xFF puts into byte 5 the value
		// that makes all 24 bytes total 0 mod 256.
		for (int i=0; i<24; i++) {
			sum += pkt[i];
		}
		pkt[5] = (byte)(0 - sum & 0xFF);
		
		return pkt;
	}

	public void setFrequency(byte val) {frequency = val; dirty = true; }
	public void setMode(byte val) {mode = val; dirty = true; }
	
	public void setEndX(byte val) {endX = val; dirty = true; }
	public void setStartX(byte val) {startX = val; dirty = true; }
	public void setFocus(byte val) {focus = val; dirty = true; }
	public void setTimeGain(byte val) {timeGain = val; dirty = true; }
	public void setGain(byte val) {gain = val; dirty = true; }
	public void setDepth(byte val) {depth = val; dirty = true; }
	public void setZoom(byte val) {zoom = val; dirty = true; }

	public void setPower(byte val) { power = val; dirty = true; }
	
	/**
	 * True forces the next build to produce a packet with unchanged settings; false suppresses it.
	 */
	public void setDirty(boolean val) { dirty = val; }
}
