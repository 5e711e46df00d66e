/*
 * Holds base settings for a probe. It parses model, variant and type from the source name and
 * restores that model's zoom and gain from PrefStore. Its ScanParams block gives a scale and depth
 * per gain segment from values that subclasses fill in. The zoom and gain setters report to an
 * optional shared listener and save the value under model-specific keys.
 */
package app.device;

import java.io.Serializable;

public abstract class ScanConfig implements Serializable {
	
	public static class ProbeSpec implements Serializable {
		public String description;
		public String group;
		public String code;
		public String name;
		public int minFocus;
		public int maxFocus;
		public int minDepth;
		public int maxDepth;
	}
	
	public class ScanParams implements Serializable {
		public int pulseCount;
		public int lineCount;
		public float scaleFactor;
		public float depthScale;
		public boolean enhanced;
		public float offset;
		public int[] limits = new int[4];
		public int[] thresholds = new int[4];
		public int[] lookupTable = new int[256];
		public float baseScale;
		public int[] divisors = new int[4];
		
		public float computeScale(int gainSeg) {
			// gainSeg must be 0 to 3; for example 40000000 / 16 gives 2500000.
			return this.baseScale / this.divisors[gainSeg];
		}
		
		public float computeDepth(int gainSeg) {
			float scale =  computeScale(gainSeg);
			// A scale of 2500000 gives 0.312 and 1000000 gives 0.78, so larger divisors give
			// deeper segments.
			return (float)(780000.0 / scale);
		}		
	}


	protected ProbeSpec spec;
	public ScanParams params = new ScanParams();
	public int type;
	public String model;
	public char variant;
	public String label;
	public String sourceName;
	protected int zoomLevel;
	protected int gainLevel;
	protected static ResultListener logger;
	
	public ScanConfig(String name) {
		sourceName = name;
		// The name needs a space followed by at least two characters; "M XC9" gives model "M",
		// variant 'X' and type decodeLetter('C') = 3.
		int ext = name.indexOf(" ");
		model = name.substring(0, ext);
		variant = name.charAt(ext+1);
		type = decodeLetter(name.charAt(ext + 2));
		// PrefStore must already exist, since it is fetched with a null Context.
		PrefStore db = PrefStore.getInstance(null);
		// Stored zoom defaults to 2 and is clamped to 0 to 3; stored gain defaults to 80 and is
		// clamped to 30 to 105.
		this.zoomLevel =  db.getInt(zoomKey(), 2);
		if (this.zoomLevel < 0) {
			this.zoomLevel = 0;
		} else if (this.zoomLevel > 3) {
			this.zoomLevel = 3;
		}
		this.gainLevel =  db.getInt(gainKey(), 80);
		if (this.gainLevel < 30) {
			this.gainLevel = 30;
		} else if (this.gainLevel > 105) {
			this.gainLevel = 105;
		}
	}

	protected static float toAngle(float arcLen) {
		// Treats arcLen as a chord on a circle of radius 100000 and returns the angle it spans in
		// radians; 180 gives about 0.0018.
		return (float)(2 * Math.asin( (arcLen/2)/100000.0) ); 
	}

	public static void setLogger(ResultListener rcvr) {
		ScanConfig.logger = rcvr;
	}

	abstract public ScanBase createPipeline();

	public void setGain(int val) {
		// No clamping here, unlike the constructor; the value is logged and saved as given.
		this.gainLevel = val;
		if (ScanConfig.logger != null) {
			ScanConfig.logger.onResult(getModel(), "gain", ""+val);
		}
		PrefStore.getInstance(null).putInt(gainKey(), this.gainLevel);
	}
	
	public void setSpec(ProbeSpec spec) {
		this.spec = spec;
	}
	
	public void setZoom(int val) {
		this.zoomLevel =  val;
		if (ScanConfig.logger != null) {
			ScanConfig.logger.onResult(getModel(), "zoom", ""+val);
		}
		PrefStore.getInstance(null).putInt(zoomKey(), this.zoomLevel);
	}


	public String getModel() {
		return this.model;
	}
	
	public boolean isConvex() {
		return false;
	}
	
	public boolean isPhased() {
		return false;
	}
	
	public boolean isLinear() {
		return false;
	}
	
	public int getGainLevel() {
		return this.gainLevel;
	}
	
	public int getZoomLevel() {
		return this.zoomLevel;
	}
	
	/**
	 * Returns the same params object for every segment.
	 */
	public ScanParams getParams(int gainSeg) {
		return this.params;
	}
	public boolean isSteerable() { return false; }
	public boolean isPhasedArray() { return false; }
	public boolean isWide() { return false; }
	public boolean hasDoppler() { return false; }
	public boolean isEnhanced() { return this.params.enhanced; }
	public boolean isCompound() { return false; }
	public boolean isOverlay() { return false; }
	protected String gainKey() {
		return this.model+"_GAIN";
	}

	protected String zoomKey() {
		return this.model+"_ZOOM";
	}
	
	public int getPulseCount() {
		return params.pulseCount;
	}
	
	protected synchronized void onStart(String operId) { }

	protected void setLabelPrefix(String pfx) {
		int ext = sourceName.indexOf(" ");
		// Skips the space, variant and type letter, so "M XC9" with prefix "WXP" gives "WXP9".
		label = pfx + sourceName.substring(ext+3, sourceName.length());
	}
	
	protected int decodeLetter(char code) {
		final int[] lookup = { 1,2,3,4,5,6,7,8,9,10,11,12,13,36,40,44,48,149,153,157,161,165 };
		// 'A' maps to 1 through 'M' to 13, then the table jumps; only 'A' to 'V' are in range.
		return lookup[code - 'A'];
	}
	
	public byte[] preprocess(byte[] data) {
		return data;
	}
	
	public int getLineCount() {
		return this.params.lineCount;
	}

	public float getScaleFor(int segNum) {
		return this.params.computeScale(segNum);
	}
	public float getDepthFor(int segNum) {
		return this.params.computeDepth(segNum);
	}
	
}
