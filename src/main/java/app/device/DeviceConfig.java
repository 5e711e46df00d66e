/*
 * Describes a USB probe preset and builds its sessions. A subclass fills params and the Steering,
 * ScanState and ColorScale tables, then calls configure(), which creates the flip, frame buffer,
 * status and beam former through the overridable create methods. createSession, reached through
 * createScan or createPipeline, hands those same objects to a new DeviceController with sizes
 * taken from params, so configure() has to run first or the session receives nulls. The remaining
 * accessors read params, config and state directly, and zoomLevel serves as both the depth and the
 * zoom index.
 */
package app.device;

/**
 * Profile of a USB probe preset: its scan parameters, its steering and timing tables, and the
 * flip, buffer, status and beam former that configure() makes for its sessions.
 */
public abstract class DeviceConfig extends Device3 {

	/** Steering and depth ranges; the offsets are the compounding steer angles. */
	public static class Steering {
		public int start;
		public int step;
		public float[][] ranges = new float[4][2];
		/**
		 * getRangeIndex clamps to rangeCount - 1: with rangeCount 3, index 5 becomes 2; with
		 * rangeCount 0 the clamp gives -1.
		 */
		public int rangeCount;
		public float[][] bounds = new float[4][2];
		public int order;
		public int[] offsets = new int[3];
		public float gainA;
		public float gainB;

		/**
		 * The index must be 0 to 2, the length of offsets; BaseDevice.getSteering exposes this
		 * table to sessions.
		 */
		public int getAngle(int index) {
			return offsets[index];
		}
	}

	/** Timing, focus and frequency tables of the preset. */
	public static class ScanState {
		public int mode;
		public int count;
		/**
		 * getArcDepth picks an entry with code & 3, so any steer code lands on one of these four:
		 * code 6 reads levels[2]. getMinDepth and getMaxDepth truncate entries 0 and 3 to ints.
		 */
		public float[] levels = new float[4];
		public int interval;
		public int window;
		public int focus;
		public int spacing;
		public int limit;
		public int repeat;
		public int[] frequencies = new int[4];
		public float scale;
		public int tail;
		public int variant;
		public int[] offsets = new int[5];
		public boolean enabled;
		public int pad;
		public int[] levelValues = new int[4];
		public int padB;
		public int[] frequencies2 = new int[4];
		public int tailB;
		public float scaleB;
		public int variantB;
		public int[] offsetsB = new int[5];
		public int countB;
		/**
		 * Entry 0 is the value getPower returns.
		 */
		public int[] table = new int[3];
		public boolean flag;
	}

	public static class ColorScale {
		public int[] levels = new int[4];
		public int altLevel;
		public int baseLevel;
	}

	public Steering config = new Steering();
	public ScanState state = new ScanState();
	public ColorScale colorScale = new ColorScale();

	protected BufferFlip flip;
	protected FrameBuffer buffer;
	protected ProbeStatus status;
	protected BeamFormer beamFormer;
	protected int margin;
	protected boolean inverted;
	protected int leftValue;
	protected int rightValue;
	protected int centerValue;
	protected int frameCount;
	protected int frameRate;
	protected int focusIndex;
	protected int sampleCount;
	protected int phase;
	protected int span;
	protected boolean powered;
	protected int timeGain;
	protected int blockSize;

	public DeviceConfig(String name) {
		super(name);
	}

	public abstract String getName();

	public int getVariant() {
		// variant is a character counted from 'A': 'A' gives 0 and 'C' gives 2.
		return variant - 'A';
	}

	protected abstract int computeLimit(int variant, boolean mode);

	/** Makes the preset's processing objects once its fields are set. */
	protected void configure() {
		// params must already be set, since createBuffer sizes the buffer from params.pulseCount
		// at this call. Subclasses change the parts by overriding the create methods, not this
		// order.
		flip = createFlip();
		buffer = createBuffer();
		status = createStatus();
		beamFormer = createTimer();
	}

	public BufferFlip createFlip() {
		return new BufferFlip();
	}

	public FrameBuffer createBuffer() {
		return new FrameBuffer(params.pulseCount, 0);
	}

	public ProbeStatus createStatus() {
		return new ProbeStatus();
	}

	/** The compounding beam former; none by default. */
	public BeamFormer createTimer() {
		// With this default, beamFormer stays null, the session's focusFilter is null and
		// isDynamicFocus returns false.
		return null;
	}

	/** A USB session on this preset. */
	public BaseDevice createSession() {
		// The session shares this preset's flip, status, buffer and beam former rather than copies
		// of them. Width and height come from pulseCount and lineCount, and depth starts at half
		// the width: 128 pulses give depth 64.
		DeviceController session = new DeviceController();
		session.config = this;
		session.channels = 1;
		session.width = params.pulseCount;
		session.height = params.lineCount;
		session.depth = params.pulseCount / 2;
		session.focusFilter = beamFormer;
		session.bufferFlip = flip;
		session.status = status;
		session.buffer = buffer;
		session.setBlockSizes(params.pulseCount, 32);
		return session;
	}

	public ScanBase createScan() {
		// Each call builds a fresh session over the same shared objects.
		return createSession();
	}

	@Override
	public ScanBase createPipeline() {
		return createSession();
	}

	protected void setMargin(int margin) {
		this.margin = margin;
	}

	protected void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	protected String keyLeft() {
		// Keys are the preset name plus a side suffix, so a name X gives X_LEFT, X_RIGHT and
		// X_CENTER.
		return getName() + "_LEFT";
	}

	protected String keyRight() {
		return getName() + "_RIGHT";
	}

	protected String keyCenter() {
		return getName() + "_CENTER";
	}

	public boolean isPrinter() {
		return false;
	}

	public boolean isWideMode() {
		return false;
	}

	public boolean isSplit() {
		return false;
	}

	/** Request interval in ms for a scan mode. */
	public int getPollInterval(int mode, boolean altScale) {
		// Both arguments are ignored here; every mode gets state.interval.
		return state.interval;
	}

	public boolean isSpectralEnabled() {
		return capabilities.spectralEnabled;
	}

	/** Steer code sent for the n-th frame of a compounding cycle. */
	public byte getSteerCode(int index) {
		// The index is cast to a byte, so 2 stays 2 and 300 wraps to 44.
		return (byte) index;
	}

	public float getArcDepth(byte code) {
		return state.levels[code & 3];
	}

	public int getFrameCount() { return frameCount; }
	public void setFrameCount(int frameCount) { this.frameCount = frameCount; }
	public void setFrameRate(int rate) { frameRate = rate; }
	public void setGainLevel(int gainLevel) { this.gainLevel = gainLevel; }
	public float getDepthScale() { return params.depthScale; }
	/**
	 * setDepthLevel and setZoomLevel both write zoomLevel, which getDepth, getZoom and
	 * getSampleRate read; setDepth instead goes through setZoom.
	 */
	public void setDepthLevel(int depth) { zoomLevel = depth; }
	public boolean isEnabled() { return state.enabled; }
	public void setZoomLevel(int zoomLevel) { this.zoomLevel = zoomLevel; }
	public float getScaleAt(int index) { return getScaleFor(index); }
	public void setScaleAt(int scale) { params.baseScale = scale; }
	public void setPulseCount(int count) { params.pulseCount = count; }
	public int getFocusDepth() { return state.focus; }
	public int getFocusIndex() { return focusIndex; }
	public void setFocusIndex(int focusIndex) { this.focusIndex = focusIndex; }
	public boolean isDynamicFocus() { return beamFormer != null && beamFormer.isDynamicFocus(); }
	public int getLimitAt(int index) { return params.limits[index]; }
	/**
	 * setLimitAt and setDivisor write the slot of the current zoomLevel, so the zoom must be
	 * chosen before calling them.
	 */
	public void setLimitAt(int limit) { params.limits[zoomLevel] = limit; }
	public int getRowCount() { return params.lineCount; }
	public void setRowCount(int rowCount) { params.lineCount = rowCount; }
	public float getThreshold(int index) { return params.thresholds[index]; }
	public int getDivisor(int index) { return params.divisors[index]; }
	public void setDivisor(int divisor) { params.divisors[zoomLevel] = divisor; }
	public float getOffset() { return params.offset; }
	public int getSampleCount() { return sampleCount; }
	public void setSampleCount(int sampleCount) { this.sampleCount = sampleCount; }
	public int getStartLine() { return config.start; }
	public int getEndLine() { return params.pulseCount - config.start; }
	public float getGainValue() { return config.gainA; }
	public int getLastLine() { return params.pulseCount - 1; }
	public int getLineStep() { return config.step; }
	public float getValueAt(int index, int subIndex) { return config.ranges[index][subIndex]; }
	public float getFloatAt(int index) { return state.levels[index]; }
	public float getRatio() { return state.scale; }
	public int getBin(int index) { return state.frequencies[index]; }
	public int getRangeMax() { return config.rangeCount - 1; }
	public int getRangeIndex(int index) { return Math.min(index, getRangeMax()); }
	public int getRangeMin() { return 0; }
	public int getWidthAt(int index) { return params.limits[index]; }
	public int getWidth() { return params.pulseCount; }
	public BufferFlip getFlip() { return flip; }
	public void setPhase(int phase) { this.phase = phase; }
	public void setSpan(int span) { this.span = span; }
	public void setPowered(boolean powered) { this.powered = powered; }
	public int getPower() { return state.table[0]; }
	/**
	 * The X and Y offsets come from leftValue and centerValue.
	 */
	public int getOffsetX() { return leftValue; }
	public int getOffsetY() { return centerValue; }
	public int getCount() { return state.count; }
	public int getHeight() { return params.lineCount; }
	public int getMaxDepth() { return (int) state.levels[3]; }
	public int getMinDepth() { return (int) state.levels[0]; }
	public int getStride() { return params.lineCount; }
	public int getBlock() { return blockSize; }
	public int getModeIndex() { return params.pulseCount; }
	public int getAngle() { return (int) params.scaleFactor; }
	public ProbeStatus getStatus() { return status; }
	/**
	 * pulseCount times lineCount: 128 pulses by 512 lines give 65536.
	 */
	public int getFrameSize() { return params.pulseCount * params.lineCount; }
	public BeamFormer getBeamFormer() { return beamFormer; }
	public int getSampleRate() { return (int) getScaleFor(zoomLevel); }
	public FrameBuffer getBuffer() { return buffer; }
	/**
	 * Always one channel, matching channels = 1 set in createSession.
	 */
	public int getChannelCount() { return 1; }
	public boolean isPolarity() { return inverted; }
	public int getTimeGain() { return timeGain; }
	public void setTimeGain(int value) { timeGain = value; }
	public int getGain() { return gainLevel; }
	public int getDepth() { return zoomLevel; }
	public void setDepth(int value) { setZoom(value); }
	public int getFocus() { return state.focus; }
	public void setFocus(int value) { state.focus = value; }
	public int getZoom() { return zoomLevel; }
	public void setBlockSize(int sizeType) { blockSize = sizeType; }
	/**
	 * Reads the sample as unsigned, so byte -1 gives 255.
	 */
	public int quantize(byte sample) { return sample & 0xFF; }
	/**
	 * Forwards to setGain rather than writing gainLevel directly as setGainLevel does.
	 */
	public void setLevel(int amp) { setGain(amp); }
}
