package app.device;

/**
 * Profile base with gain tuning: ranges and levels per segment and the rate limits.
 */
public abstract class Device2 extends DeviceProfileBase {

	/**
	 * The class is not static, so each Tuning holds a reference to its profile, and serializing it
	 * writes that too.
	 */
	public class Tuning implements java.io.Serializable {
		public int count;
		public int mode;
		public float[][] ranges = new float[4][2];
		public float[][] levels = new float[4][1];
		public float rateLow;
		public float rateHigh;
	}

	public Tuning tuning = new Tuning();

	public Device2(String name) {
		super(name);
	}

	public float getScanOffset() {
		return params.offset;
	}

	public float getMaxAngle() {
		// The angle limit is read from params.depthScale; there is no separate angle field.
		return params.depthScale;
	}
}
