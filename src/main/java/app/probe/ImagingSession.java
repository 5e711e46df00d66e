/*
 * Base session holding a listener and a device, answering every query with an empty default: no
 * data, no settings, not active. NONE uses these defaults unchanged.
 */
package app.probe;

import java.util.List;
import java.util.Map;

public abstract class ImagingSession implements Config.DataListener {
	public SessionListener listener;
	public Labeled device;

	interface SessionListener {
		public void onStateChanged(boolean isActive);

		public void onResults(List results);

		public void onData(Map map);
	}
	
	public static final ImagingSession NONE = new ImagingSession() {

	};

	public void setListener(SessionListener listener) {
		this.listener = listener;
	}

	public Labeled getDevice() {
		return device;
	}

	public void setDevice(Labeled device) {
		this.device = device;
	}

	@Override
	public byte[] loadData(String dataKey) {
		return null;
	}

	@Override
	public void applyParams(Map map) {
	}

	/**
	 * Returns null here, so callers must treat any setting as possibly absent.
	 */
	public ProbeConstants getSetting(String key) {
		return null;
	}

	public boolean isActive() {
		return false;
	}
}
