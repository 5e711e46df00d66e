package app.device;

/**
 * Base of the convex single-head profiles.
 */
public abstract class ConvexProbeBase extends DeviceProfileBase {

	public ConvexProbeBase(String name) {
		super(name);
	}

	@Override
	public boolean isConvex() {
		return true;
	}
}
