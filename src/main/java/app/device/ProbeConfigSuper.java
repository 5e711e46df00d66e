package app.device;

/**
 * Base of the linear single-head profiles.
 */
public abstract class ProbeConfigSuper extends DeviceProfileBase {

	public ProbeConfigSuper(String name) {
		super(name);
	}

	@Override
	public boolean isLinear() {
		return true;
	}
}
