/*
 * Combines three successive scan frames into one image. Each frame is tagged as an upper, lower or
 * dither line. pushFrame, or pushDirectional, which turns a direction sign into a tag, appends to
 * two parallel lists kept at most three long. Once three frames are held, combineFrames sorts them
 * by tag and hands them to the renderer picked by focusIndex. That renderer is a HalftoneRenderer,
 * which can apply a mask, or a ScanConverter after initAltFilters. An init, reset or
 * loadFromConfig call must fill the renderer arrays before frames arrive.
 */
package app.device;

import java.util.ArrayList;

public class BeamFormer {

	protected int numLines;
	protected int numSamples;
	/**
	 * Indexes the four-slot renderer arrays; pushFrame empties the frame window whenever it
	 * changes, so frames from different focus settings are never combined.
	 */
	protected int focusIndex;
	protected boolean dynamicFocus;
	protected float gain;
	protected int depth;
	protected int lastDepth;
	/**
	 * modes holds a Byte tag for the frame at the same index in frames, oldest first.
	 */
	protected ArrayList modes = new ArrayList();
	protected ArrayList frames = new ArrayList();
	protected HalftoneRenderer[] filters = new HalftoneRenderer[4];
	protected boolean useAltFilters = false;
	protected ScanConverter[] altFilters = new  ScanConverter[4];

	boolean rawMode;
	boolean keepLast;
	/**
	 * Copy of the last frame accepted in raw mode; setFlags clears it.
	 */
	byte[] lastFrame;
	
	protected byte[] combineFrames() {
		if (this.modes.size() != 3) return null;
		if ( (this.focusIndex < 0) || (this.focusIndex >= 4)) return null;
		byte[] top = null;
		byte[] dither = null;
		byte[] bottom = null;
		byte[] rsl = null;
		for (int ii = 0; ii < 3; ii++) {
			// Tag 2 fills top, 1 fills bottom and any other tag fills dither; if a tag repeats,
			// the later frame wins, another slot stays null and the call returns null.
			Byte myByte = (Byte)this.modes.get(ii);
			if (myByte.byteValue() == (byte)2) {
				top = (byte[])this.frames.get(ii);
			} else if (myByte.byteValue() == (byte)1) {
				bottom = (byte[])this.frames.get(ii);
			} else {
				dither = (byte[])this.frames.get(ii);
			}
		}
		if ( (top == null) || (bottom == null) || (dither == null) ) return rsl;

		if (!this.useAltFilters) {
			HalftoneRenderer rr = this.filters[this.focusIndex];
			rsl = rr.dither(top, dither, bottom);
			// The renderer is reconfigured from the gain and depth stored by setGain before its
			// mask is applied to the dithered result.
			if (this.dynamicFocus) {
				rr.setOffsetAngle(this.gain, this.depth);
				rsl = rr.applyMask(rsl);
			}
		} else {
			rsl = this.altFilters[this.focusIndex].blend(top, dither, bottom);
		}
		
		if (!rawMode) return rsl;
		if (rsl == null) return rsl;
		// Marker bytes that all repeat between the two lines mark a repeated frame
		boolean accept = true;
		int matchCount = 0;
		// frames.get(2) is the newest frame, so frames must be at least 2560 bytes long. Example:
		// three positive bytes in range that all equal the previous frame leave matchCount at 3
		// and the frame is rejected. One positive mismatch resets it to 0 and the frame is
		// accepted, as it is when no byte is positive.
		byte[] evenLines =  (byte[]) this.frames.get(2);
		byte[] oddLines =  (byte[]) this.frames.get(1);
		for (int ii = 2058; ii < 2560; ii++) {
			if (evenLines[ii] > 0) {
				if (evenLines[ii] != oddLines[ii]) { matchCount = 0; break; }
				matchCount += 1;
			}
		}
		if (matchCount > 0) accept = false;
		if (accept) {
			lastFrame = new byte[rsl.length];
			System.arraycopy(rsl, 0, lastFrame, 0, rsl.length);
			return rsl;
		}
		// lastFrame is null until a frame has been accepted since the last setFlags.
		if (keepLast) return lastFrame;
		return null;
	}
	
    public void setDynamicFocus(boolean dynFcs) {
    	this.dynamicFocus = dynFcs;
    }

    public void setFlags(boolean raw, boolean last) {
    	rawMode = raw;
    	keepLast = last;
    	// Clearing the copy stops a later rejected frame from returning one accepted before the
    	// flags changed.
    	lastFrame = null;
    }


	public byte[] filterFrame(byte[] inFrame, int dep, int focus) {
		// Unlike pushFrame, the frame window is left alone; focus must be 0 to 3 because it
		// indexes filters directly.
		if (focus != this.focusIndex) {
			this.focusIndex = focus;
		}
		this.lastDepth = dep;
		HalftoneRenderer hr = this.filters[this.focusIndex];
		return hr.skew(inFrame, dep);

	}

	// Mode values: 0 for dither line, 1 for lower line, 2 for upper line
	public byte[] pushFrame(byte[] newFrame, int newMode, int focus) {
		// Bad tags or focus values return before any state changes.
		if ( (newMode < 0) || (newMode > 2) ) return null;
		if ( (focus < 0) || (focus >= 4) ) return null;
		byte[] rsl = null;
		if (focus != this.focusIndex) {
			this.modes.clear();
			this.frames.clear();
			this.focusIndex = focus;
		}
		Byte newVal = new Byte((byte)(newMode & 0xff));
		this.modes.add(newVal);
		this.frames.add(newFrame);
		// Dropping index 0 keeps the three newest frames, and every push after the third tries a
		// combine, so pushes tagged 2, 1, 0, 2 combine the 1, 0, 2 frames on the fourth.
		if (this.modes.size() > 3) {
			this.modes.remove(0);
		}
		if (this.frames.size() > 3) {
			this.frames.remove(0);
		}
		if (this.modes.size() >= 3) {
			rsl = this.combineFrames();
		}
		byte[] out = null;
		if (rsl != null) {
			out = new byte[rsl.length];
			System.arraycopy(rsl, 0, out, 0, rsl.length);
		}
		return out;
	}

	public byte[] pushDirectional(byte[] newFrame, int dir, int focus ) {
		// A dir of 5 becomes tag 2, -1 becomes tag 1, and 0 stays 0.
		return pushFrame(newFrame, (dir > 0 ? 2 : dir < 0 ? 1 : 0), focus);
	}

	public int getLastDepth() {
		return this.lastDepth;
	}
	
	public void initAltFilters(int numL, int numS, double offs, double maxAngle, double baseAngle, float mult[]) {
		// mult must hold at least four factors, one per focus index.
		this.useAltFilters = true;
		this.modes.clear();
		this.frames.clear();
		this.numLines = numL;
		this.numSamples = numS;
		for (int ii = 0; ii < 4; ii++) {
			float mlt = mult[ii];
			ScanConverter sc = new ScanConverter(this.numLines, this.numSamples, offs, maxAngle, baseAngle, mlt);
			this.altFilters[ii] = sc;
		}
	}
	
	public void initFilters(int numL, int numS, float offs, float maxAngle, float[] mult) {
		// Frames already in the window are kept, and mult needs at least four entries.
		this.useAltFilters = false;
		this.numLines = numL;
		this.numSamples = numS;
		for (int ii = 0; ii < 4; ii++) {
			float m = mult[ii];
			HalftoneRenderer rr = new HalftoneRenderer(this.numLines, this.numSamples, offs, maxAngle, m);
			this.filters[ii] = rr;
		}
	}

	public void resetFilters(int numL, int numS, float offs, float maxAngle, float[] mult) {
		// Empties the window but leaves useAltFilters as it is.
		this.modes.clear();
		this.frames.clear();
		this.numLines = numL;
		this.numSamples = numS;
		for (int ii = 0; ii < 4; ii++) {
			float m = mult[ii];
			HalftoneRenderer rr = new HalftoneRenderer(this.numLines, this.numSamples, offs, maxAngle, m);
			this.filters[ii] = rr;
		}
	}
	public void loadFromConfig(Device2 dev) {
		this.modes.clear();
		this.frames.clear();
		// Each focus index gets the depth computed for the matching gain segment; useAltFilters is
		// left unchanged.
		this.numLines = dev.getPulseCount();
		this.numSamples = dev.getLineCount();
		float offs = dev.getScanOffset();
		float ang = dev.getMaxAngle();
		float dep;
		for (int ii = 0; ii < 4; ii++) {
			dep = dev.params.computeDepth(ii);
			HalftoneRenderer rr = new HalftoneRenderer(this.numLines, this.numSamples, offs, ang, dep);
			this.filters[ii] = rr;
		}
	}

	public boolean isDynamicFocus() {
		return dynamicFocus;
	}

	public void setGain(float lvl, int dep) {
		this.gain = lvl;
		this.depth = dep;
	}
	
}
