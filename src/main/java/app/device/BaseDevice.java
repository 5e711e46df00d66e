package app.device;

import app.dsc.ImageMetadata;

/**
 * Session base of the USB probes: maps ScanBase's calls onto the engine names its subclasses use,
 * and holds the settings and processing objects that its profile hands in.
 */
public abstract class BaseDevice extends ScanBase {

	public CommandPacket scanSettings = new CommandPacket();
	public DopplerSettings pwSettings = new DopplerSettings();
	public DopplerSettings cwSettings = new DopplerSettings();
	public BeamFormer focusFilter;
	public BufferFlip bufferFlip;
	public ProbeStatus status;
	public GainCurve gainCurve = new GainCurve();
	protected boolean harmonic;
	protected int frameCount;
	protected boolean altScale;
	protected int focusFlags;
	protected int displayMode;
	protected int scaleIndex;
	protected int detailLevel;
	protected int detailMode;
	public int channels = 1;
	public int width;
	public int height;

	/** Eight points of the gain curve, spread over the 128 waveform entries. */
	public static class GainCurve {
		public float[] points = new float[8];
	}

	public abstract void setRunning(boolean flag);

	public abstract boolean isRunning();

	public abstract void startEngine();

	public abstract void stopEngine();

	public abstract void increaseLevel();

	public abstract void decreaseLevel();

	public abstract int getLevel();

	public abstract void setLevel(int level);

	public abstract int getSelectedIndex();

	public abstract void setSelectedIndex(int index);

	public abstract boolean isEngineReady();

	public abstract void toggleRunning();

	public abstract byte[] buildPacket(int frameIndex);

	public abstract void onDataReceived(byte[] data);

	public abstract void onStatusReceived(byte[] data);

	@Override
	public void onStart() {
		// The engine is started before the running flag is set.
		startEngine();
		setRunning(true);
	}

	@Override
	public void onStop() {
		stopEngine();
	}

	@Override
	public boolean isReady() {
		return isRunning();
	}

	@Override
	public void onData(byte[] video) {
		onDataReceived(video);
	}

	@Override
	public void onCommand(byte[] control) {
		onStatusReceived(control);
	}

	@Override
	public byte[] getFrame(int tick) {
		return buildPacket(tick);
	}

	@Override
	public void setGain(int value) {
		setLevel(value);
	}

	@Override
	public void open() {
		// Here open raises the level and close lowers it; neither touches any connection.
		increaseLevel();
	}

	@Override
	public void close() {
		decreaseLevel();
	}

	@Override
	public void setZoom(int value) {
		// Zoom and rate set the same selected index, so whichever was called last wins.
		setSelectedIndex(value);
	}

	@Override
	public void setRate(int value) {
		setSelectedIndex(value);
	}

	@Override
	public void reset() {
		// Reset toggles running instead of restarting, so two calls return to the first state.
		toggleRunning();
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/** Sets the eight curve points: magnitude at the near field, falling by polarity per step. */
	public void buildWaveform(int magnitude, int polarity) {
		// Point i is magnitude + polarity * i. For example, magnitude 40 and polarity -2 give 40,
		// 38, ..., 26.
		for (int i = 0; i < gainCurve.points.length; i++)
			gainCurve.points[i] = magnitude + polarity * i;
	}

	/** A delivering session reports itself connected (8002). */
	public void setDelivering(boolean flag) {
		setActive(flag);
	}

	/** A plain USB session has no PA transmit. */
	public boolean isPaEnabled() {
		return false;
	}

	public void setDirty(boolean flag) {
		// All three settings blocks are marked together so that none is left with a stale flag.
		scanSettings.setDirty(flag);
		pwSettings.setDirty(flag);
		cwSettings.setDirty(flag);
	}

	public void setHarmonic(boolean flag) {
		harmonic = flag;
	}

	public void setFrameCount(int count) {
		frameCount = count;
	}

	public int getMode() {
		// This returns ScanBase's state, not displayMode.
		return state;
	}

	public boolean isAltScale() {
		return altScale;
	}

	public int getFocusFlags() {
		return focusFlags;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public int getScaleIndex() {
		return scaleIndex;
	}

	public int getDetailLevel() {
		return detailLevel;
	}

	public int getDetailMode() {
		return detailMode;
	}

	public void setDetailMode(int mode) {
		detailMode = mode;
	}

	/** The line of the M-mode frames: ScanBase's depth. */
	public int getWaterfallSpeed() {
		return getDepth();
	}

	protected DeviceConfig getProbe() {
		// Throws ClassCastException if the session was given a profile that is not a DeviceConfig.
		return (DeviceConfig) config;
	}

	public DeviceConfig.Steering getSteering() {
		return getProbe().config;
	}

	/** The envelope of an M mode (5) frame; the caller adds the B data. */
	protected ImageMetadata buildMModeImage(byte[] lines, byte[] frame) {
		// These build only an empty ImageMetadata; the caller fills in the data.
		return new ImageMetadata();
	}

	/** The envelope of an anatomical M mode (6) frame. */
	protected ImageMetadata buildAnatomicalImage(byte[] lines, byte[] frame) {
		return new ImageMetadata();
	}

	/** The envelope of a spectral (7) frame. */
	protected ImageMetadata buildSpectralImage(byte[] lines) {
		return new ImageMetadata();
	}
}
