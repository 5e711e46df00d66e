package app.device;

/**
 * Base of the single-head Wi-Fi profiles: presets, capability flags and the default session.
 */
public abstract class DeviceProfileBase extends ScanConfig {
	// Exam presets, JSON with single quotes: {'name':{'gain':..,'zoom':..},...}
	public String presets;

	public DeviceProfileBase(String name) {
		super(name);
	}

	protected void setPresets(String json) {
		this.presets = json;
	}

	/**
	 * Every capability starts off; a profile turns on only those it overrides.
	 */
	public boolean isRemote() { return false; }
	public boolean isWireless() { return false; }
	public boolean hasRawFrames() { return false; }
	public boolean supportsDual() { return false; }
	public boolean isTwoLine() { return false; }
	public boolean isAutoConnect() { return false; }
	public boolean isSupported() { return false; }

	/**
	 * Default session: the 4-byte settings session on the 5002/5003 pipeline, depth at the middle.
	 */
	@Override
	public ScanBase createPipeline() {
		// Each call makes a new session with its own buffer, sized from params.pulseCount at that
		// moment. Depth starts at half of it.
		CameraControlDevice session = new CameraControlDevice();
		session.buffer = new FrameBuffer(params.pulseCount, 0);
		session.config = this;
		session.setDepth(params.pulseCount / 2);
		return session;
	}
}
