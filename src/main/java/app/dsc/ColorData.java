package app.dsc;

/**
 * Colour-Doppler payload of a frame, stored in ImageMetadata.tags under "color_data".
 */
public class ColorData {
	// Velocity bytes of the ROI lines, and the processed copy that is shown
	public byte[] rawData;
	public byte[] auxData;

	public float colorF0;
	public int colorPowerGain;
	public int colorPowerWf;
	public int colorPowerPrf;
	public float[] colorPowerFocus;
	/**
	 * Steer of the ROI lines. MainActivity passes it, with the box and the B image, to the scan
	 * conversion.
	 */
	public float steer;

	// ROI box
	public int zoneTop;
	public int zoneBottom;
	public int zoneLeft;
	public int zoneRight;
	public int zoneValue;
}
