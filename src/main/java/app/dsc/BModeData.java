package app.dsc;

/**
 * B-mode payload of a frame, stored in ImageMetadata.tags under "b_data".
 */
public class BModeData {
	// Echo bytes, line-major: rawData[line * lineCount + sample]
	public byte[] rawData;
	// Processed (enhanced or compounded) copy of rawData; preferred for display when set
	public byte[] auxData;

	// Geometry: lines, samples per line, angle span in radians, radius in mm (above 99999 linear,
	// below 0 mirrored), sample rate in Hz and the 256-entry gray map
	public int pulseCount;
	public int lineCount;
	public float depthScale;
	public float scaleFactor;
	public float scale;
	public int[] lookupTable;
	public float steerDegree;

	public int startDepth;
	public int endDepth;
	public float startGain;
	public float endGain;
	public int gain;
	public int zoomCode;
	public float zoomValue;
	public float zoomRatio;

	public boolean hasDynamicRange;
	public int dynamicRange;
	public int imageEnhance;
	public boolean sticky;
	public float harmonicRate;
	public float[] focusRow;
	public boolean compoundEnabled;
	public int frequencyIndex;

	// Device state of the frame
	public boolean live;
	public boolean altScale;
	public int focusDepth;
	public int compoundIndex;
	public int level;
	public int threshold;
	// Samples of each line that the zoom shows (the profile's limit for it), 0 for all
	public int range;
	public int displayMode;
	public int detailLevel;
	public int scaleLevel;
	public int scaleLimit;
}
