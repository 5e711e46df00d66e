/*
 * Holds frame settings and encodes them as a 16-byte short or a 24-byte long packet. Setters mark
 * it dirty, and each build returns null until a change, then clears the flag. Unlike the command
 * builder, flipping mirrors the gain byte rather than the X range, and startX and endX go out as
 * given.
 */
package app.device;

// packet content
public class ProbeFrameBuilder {
	private boolean dirty;
	
	// settings
	private byte frequency;
	private byte zoom;
	private byte focus;
	private byte timeGain;
	private byte gain;
	private byte depth;
	private byte startX;
	private byte endX;
	private int power;
	private byte aux;
	boolean flipped;
	int maxDepth;
	
	/**
	 * Read only at build time, so it must be called before a build for the packet to reflect it.
	 */
	public void setOrientation(boolean flipped, int maxDepth) {
		this.flipped = flipped;
		this.maxDepth = maxDepth;
	}
	
	public byte getFocus() { return focus; }
	public byte getStartX() { return startX; }
	public byte getEndX() { return endX; }
	public byte getGain() { return gain; }
	public byte getTimeGain() { return timeGain; }
	public byte getFrequency() { return frequency; }
	public byte getZoom() { return zoom; }
	public byte getDepth() { return depth; }
	public byte getAux() { return aux; }
	public int getPower() { return power; }
	
	byte[] buildShortPacket() {
		if(!dirty) return null;
		dirty = false;
		byte[] pkt = new byte[16];
		// head
		pkt[0] = (byte)0x59;
		pkt[1] = (byte)0x95;
		pkt[2] = 0;
		pkt[3] = 0;
		// args
		if(flipped) {
			// Computed as (byte)maxDepth - 1 - gain, then cut to a byte: maxDepth 128 becomes
			// -128, so gain 10 gives -139, which is sent as 117, the same as 127 - 10.
			pkt[4] = (byte)((byte)maxDepth -1 - gain);
		} else {
			pkt[4] = gain;
		}
		
		pkt[5] = zoom;
		pkt[6] = frequency;
		pkt[7] = depth;
		pkt[8] = focus;
		pkt[9] = startX;
		pkt[10] = endX;
		pkt[11] = timeGain;
		// pad
		pkt[12] = 0;
		pkt[13] = 0;
		pkt[14] = 0;
		pkt[15] = 0;
		
		// checksum
		int sum = 0;
		// Byte 15 is zero during the sum and then receives the negated low byte, so all 16 bytes
		// total 0 mod 256.
		for (int i=0; i<=15; i++) {
			sum += pkt[i] & 0xFF;
		}
		pkt[15] = (byte) (0 - (sum&0xFF));
		pkt[15] &= 0xFF;
		
		return pkt;
	}
	
	byte[] buildLongPacket() {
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
		pkt[6] = (byte)0x30;
		pkt[7] = 0;
		// args
		if(flipped) {
			pkt[8] = (byte)((byte)maxDepth -1 - gain);
		} else {
			pkt[8] = gain;
		}
		
		pkt[9] = zoom;
		pkt[10] = frequency;
		pkt[11] = depth;
		pkt[12] = focus;
		pkt[13] = startX;
		pkt[14] = endX;
		pkt[15] = timeGain;
		// pad
		pkt[16] = 0;
		pkt[17] = 0;
		pkt[18] = 0;
		pkt[19] = 0;
		pkt[20] = 0;
		pkt[21] = 0;
		pkt[22] = 0;
		pkt[23] = 0;
		
		// checksum
		int sum = 0;
		// Byte 5 is zero during this sum over bytes 0 through 15, and afterwards it receives the
		// negated low byte of that sum.
		for (int i=0; i<=15; i++) {
			sum += pkt[i] & 0xFF;
		}
		pkt[5] = (byte) (0 - (sum&0xFF));
		pkt[5] &= 0xFF;
		
		return pkt;
	}
	
	public void setFocus(byte val) { focus = val; dirty = true; }
	public void setStartX(byte val) { startX = val; dirty = true; }
	public void setEndX(byte val) { endX = val; dirty = true; }
	public void setGain(byte val) { gain = val; dirty = true; }
	public void setTimeGain(byte val) { timeGain = val; dirty = true; }
	public void setFrequency(byte val) { frequency = val; dirty = true; }
	public void setZoom(byte val) { zoom = val; dirty = true; }
	public void setDepth(byte val) { depth = val; dirty = true; }
	public void setAux(byte val) { aux = val; dirty = true; }
	/**
	 * True forces the next build even when no setting is new; false suppresses it.
	 */
	public void setDirty(boolean val) { dirty = val; }
	public void setPower(int power) { this.power = power; }
}
