/*
 * Holds one Doppler mode's twelve parameters as bytes, readable through getters, plus a dirty
 * flag.
 */
package app.device;

/**
 * PW or CW Doppler settings of a USB session, read into its command packet.
 */
public class DopplerSettings {
	private byte depth;
	private byte gain;
	private byte scale;
	private byte baseline;
	private byte filter;
	private byte wallFilter;
	private byte power;
	private byte marker;
	private byte markerLeft;
	private byte markerRight;
	private byte sampleVolume;
	private byte angle;
	private boolean dirty;

	/**
	 * The getters return signed bytes, so a stored 200 reads as -56; mask with & 0xFF to get 0 to
	 * 255.
	 */
	public byte getDepth() { return depth; }
	public byte getGain() { return gain; }
	public byte getScale() { return scale; }
	public byte getBaseline() { return baseline; }
	public byte getFilter() { return filter; }
	public byte getWallFilter() { return wallFilter; }
	public byte getPower() { return power; }
	public byte getMarker() { return marker; }
	public byte getMarkerLeft() { return markerLeft; }
	public byte getMarkerRight() { return markerRight; }
	public byte getSampleVolume() { return sampleVolume; }
	public byte getAngle() { return angle; }

	/**
	 * BaseDevice.setDirty sets this on the PW and CW blocks and on its command packet in one call.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
