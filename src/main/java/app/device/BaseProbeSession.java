/*
 * Probe profile whose pipeline is a StatusFrameHandler, so subclasses get each status change
 * through applyState.
 */
package app.device;

// separate status channel
public abstract class BaseProbeSession extends DeviceProfileBase {
	public int suffix = 0;

	public BaseProbeSession(String name) {
		super(name);
	}
	
	@Override
	public String getModel() {
		// Adds the suffix to the parent model, so a model "X" becomes "X_0" with the default
		// suffix.
		return super.getModel() + "_" + suffix;
	}
	
	@Override
	public ScanBase createPipeline() {
		ScanBase session = new StatusFrameHandler();
		session.buffer = new FrameBuffer(params.pulseCount, 0);
		session.config = this;
		session.setDepth(params.pulseCount / 2);
		return session;
	}
	
	public abstract void applyState(int val);
}
