package app.device;

/**
 * Profile base of the probes with several modes or heads: their capability flags and the profile
 * whose name a frame carries.
 */
public abstract class Device3 extends ScanConfig {

	public static class Settings {
		public boolean harmonicEnabled;
		public boolean secondaryHarmonicEnabled;
	}

	public static class Capabilities {
		public boolean motionEnabled;
		public boolean spectralEnabled;
	}

	public Settings settings = new Settings();
	public Capabilities capabilities = new Capabilities();

	public Device3(String name) {
		super(name);
	}

	/** The profile a frame is labelled with; null means this one. */
	public ScanConfig getLinkedProfile() {
		return null;
	}
}
