/*
 * Decodes a byte stream of sync-tagged packets into sensor kind, orientation, control settings,
 * header and footer fields, and reports flow values as deviceManager messages. parseStream appends
 * each chunk to pendingBytes and matches the first two bytes against four sync pairs. It then
 * consumes a whole packet, stops to wait for more bytes, or drops one byte when nothing matches.
 */
package app.device;

import java.util.ArrayList;
import java.util.List;

public class FlowPacketDevice extends BaseDevice {
	protected BeamFormer primaryFilter;
	protected BeamFormer secondaryFilter;
	protected int level;
	protected int mode;
	protected boolean upsideDown;
	private ArrayList pendingBytes = new ArrayList();
	/**
	 * Tangents scaled by 16, indexed by the 7-bit value of a flow-angle byte. With 18 entries,
	 * values 18 to 127 are rejected.
	 */
	private int[] angleTable = {0, 1, 3, 4, 6, 7, 9, 11, 13, 16, 19, 23, 28, 34, 44, 60, 90, 127};
	
	private void addArray(List list, byte[] data) {
		for (int i = 0; i < data.length; i++)
			list.add(data[i]);
	}
		
	private byte[] toByteArray(List list) {
		byte[] data = new byte[list.size()];
		for (int i = 0; i < list.size(); i++)
			data[i] = (Byte) list.get(i);
		return data;
	}
	
	private void removeRange(List list, int start, int end) {
		if (start >= end) return;
		for (int i = start; i < end; i++)
			list.remove(start);
	}

	@Override
	public int getScale() {
		// Rounded division of twice the range code by the mode's divisor. For example, range code
		// 40 with divisor 13 gives (80 + 6) / 13 = 6.
		int scale = 2 * (frameFooter.getRangeCode() & 0xff);
		int mode = getMode();
		return (scale + config.params.divisors[mode] / 2) / config.params.divisors[mode];
	}
	
	@Override
	public int isStandby() {
		if (getMode() == 0) return 1;
		return 0;
	}
	
	@Override
	public int getSensorType() {
		super.getSensorType();
		switch (sensorKind) {
		case 0:
			return 0;
		case 2:
			return (getSubMode() == 0) ? 5 : 6;
		case 3:
			return 7;
		}
		return 0;
	}
	
	@Override
	public int getMode() {
		int mode = super.getMode();
		if (mode == 1) return 0;
		if (mode == 3) return 0;
		return mode;
	}
	
	@Override 
	public void setConnected(boolean connected) {
		super.setConnected(connected);
	}
	
	@Override
	public void feedData(byte[] data) {
		super.feedData(data);
	}
	
	@Override
	public void parseStream(byte[] data) {
		super.parseStream(data);
		int mode = super.getMode();
		// The raw parent mode chooses the filter: mode 2 uses primaryFilter and every other mode
		// uses secondaryFilter.
		activeFilter = mode == 2 ? primaryFilter : secondaryFilter;
		this.mode = mode;
		addArray(pendingBytes, data);
		while (pendingBytes.size() >= 4) {
			// Byte indices below refer to this snapshot of the whole list, which can hold bytes
			// beyond the current packet.
			byte[] bytes = toByteArray(pendingBytes);
			if ((bytes[0] & 0xff) == 0x5a && (bytes[1] & 0xff) == 0xa5) {
				// In the 4-byte status packet, bits 2-3 of byte 2 give the sensor kind, bits 4-6
				// the level, and bit 7 of byte 3 the orientation.
				int data2 = (bytes[2] & 0x0c) >> 2;
				if (data2 == 2) 
					sensorKind = 2;
				else if (data2 == 3)
					sensorKind = 3;
				else
					sensorKind = 0;
				level = (bytes[2] & 0x70) >> 4;
				boolean upsideDown = (bytes[3] & 0x80) != 0;
				if (upsideDown != this.upsideDown) {
					this.upsideDown = upsideDown;
					if (deviceManager != null) {
						deviceManager.notifyMessage(upsideDown ? "{'duman_upsidedown':true}" : "{'duman_upsidedown':false}");
					}
				}
				removeRange(pendingBytes, 0, 4);
				continue;
			}
			// get control settings
			if ((bytes[0] & 0xff) == 0x5f && (bytes[1] & 0xff) == 0xf5) {
				if (pendingBytes.size() >= 16) {
					// Each setter marks commandPacket dirty, so its next build returns a frame.
					commandPacket.setFlowRate(bytes[6] & 0xff);
					commandPacket.setOffsetB((byte)(bytes[8] & 0xff));
					commandPacket.setAngleA((byte)(bytes[10] & 0xff));
					commandPacket.setAngleB((byte)(bytes[11] & 0xff));
					removeRange(pendingBytes,  0, 16);
				} else {
					break;
				}
				continue;
			}
			if ((bytes[0] & 0xff) == 0x58 && (bytes[1] & 0xff) == 0x85) {
				if (pendingBytes.size() >= 16) {
					frameHeader.setByte4((byte) (bytes[4] & 0xff));
					frameHeader.setByte5((byte) (bytes[5] & 0xff));
					frameHeader.setByte6((byte) (bytes[6] & 0xff));
					frameHeader.setByte7((byte) (bytes[7] & 0xff));
					frameHeader.setByte8((byte) (bytes[8] & 0xff));
					frameHeader.setByte9((byte) (bytes[9] & 0xff));
					frameHeader.setByte10((byte) (bytes[10] & 0xff));
					frameHeader.setByte11((byte) (bytes[11] & 0xff));
					frameHeader.setByte12((byte) (bytes[12] & 0xff));
					frameHeader.setByte13((byte) (bytes[13] & 0xff));
					removeRange(pendingBytes,  0, 16);
				} else {
					break;
				}
				continue;
			}
			if ((bytes[0] & 0xff) == 0x59 && (bytes[1] & 0xff) == 0x95) {
				if (pendingBytes.size() >= 16) {
					frameFooter.setByte4((byte) (bytes[4] & 0xff));
					frameFooter.setByte5((byte) (bytes[5] & 0xff));
					frameFooter.setByte6((byte) (bytes[6] & 0xff));
					frameFooter.setByte7((byte) (bytes[7] & 0xff));
					frameFooter.setByte8((byte) (bytes[8] & 0xff));
					frameFooter.setByte9((byte) (bytes[9] & 0xff));
					frameFooter.setByte10((byte) (bytes[10] & 0xff));
					frameFooter.setByte11((byte) (bytes[11] & 0xff));
					removeRange(pendingBytes, 0, 16);
					// Trailing flow bytes are read from the snapshot but stay in pendingBytes, so
					// they are scanned again as the next candidate packet.
					if (bytes.length >= 22 && bytes[16] == 1) {
						// flow data, 5 bytes
						float vesselDiameter = bytes[17] / 10.0f;
						// These are little-endian 16-bit values. Bytes 0x2c, 0x01 give 300, which
						// is reported as volume 30.0.
						int flowSpeed = (bytes[18] & 0xff) | ((bytes[19] & 0xff) << 8);
						float volumeOfFlow = (bytes[20] & 0xff) | ((bytes[21] & 0xff) << 8);
						volumeOfFlow /= 10.0f;
						if (getSensorType() == 7) {
							if (deviceManager != null) {
								String message = "{'pw_flow':{'vesssel_diameter':" + vesselDiameter + ",'volume_of_flow':" + volumeOfFlow + 
										",'flow_speed':" + flowSpeed + "}}";
								deviceManager.notifyMessage(message);
							}
						}
					}
					if (bytes.length >= 24 && bytes[22] == 1) {
						int data3 = bytes[23];
						// flow angle
						int sign = ((data3 & 0x80) >> 7) != 0 ? -1 : 1;
						int value = data3 & ~0x80;
						value &= 0xff;
						if (value >= angleTable.length) {
							// This return, like the one for an unchanged angle, skips the final
							// clear, so the remaining bytes stay pending.
							return;
						}
						// For example, value 16 gives 90/16 = 5.625 and atan of about 79.9
						// degrees. With side 0 this rounds to 80 and folds to 90 - 80 = 10.
						double angle = sign * angleTable[value] / 16.0;
						angle = Math.atan(angle);
						if (isUpsideDown() == false) {
							// Side 1 or 2 shifts the angle by pi/15 (12 degrees), in opposite
							// directions for the two orientations.
							if (frameFooter.getSide() == 1) 
								angle -= (-Math.PI / 15);
							else if (frameFooter.getSide() == 2)
								angle += (-Math.PI / 15);
						} else {
							if (frameFooter.getSide() == 1)
								angle += (-Math.PI / 15);
							else if (frameFooter.getSide() == 2)
								angle -= (-Math.PI / 15);
						}
						// The cast truncates toward zero, so adding 0.5 rounds only non-negative
						// angles to the nearest degree.
						int flowAngle = (int) (angle * 180 / Math.PI + 0.5);
						if (flowAngle >= 0) {
							flowAngle = 90 - flowAngle;
						} else {
							flowAngle += 90;
							flowAngle = -flowAngle;
						}
						if (isUpsideDown())
							flowAngle = -flowAngle;
						if (frameFooter.getAngle() == flowAngle) return;
						frameFooter.setAngle(flowAngle);
						if (getSensorType() == 7) {
							// The angle message is sent only for sensor type 7 while isReady() is
							// false.
							if (!isReady() && deviceManager != null) {
								String message = "{'pw_flow_angle':{'angle':" + flowAngle + "}}"; 
								deviceManager.notifyMessage(message);
							}
						}
					}
				} else {
					break;
				}
				continue;
			}
			if (pendingBytes.size() > 0) {
				removeRange(pendingBytes, 0, 1);
			}
		}
		// Bytes left after a break for an incomplete packet are discarded, not kept for the next
		// call.
		pendingBytes.clear();
	}

	public boolean isUpsideDown() {
		return upsideDown;
	}

}
