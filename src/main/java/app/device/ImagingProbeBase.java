/*
 * Probe base whose scans are ImageSettings over a double-buffered, synced FrameBuffer sized by
 * pulseCount; depth is half that, so 128 pulses give depth 64.
 */
package app.device;

public abstract class ImagingProbeBase extends Device2 {

	public ImagingProbeBase(String path) {
		super(path);
	}

	@Override
	public ScanBase createScan() {
		ScanBase scan = new ImageSettings();
		FrameBuffer buffer = new FrameBuffer(params.pulseCount, 0);
		buffer.setDoubleBuffered(true);
		buffer.setSynced(true);
		scan.buffer = buffer;
		scan.probe = this;
		scan.setDepth(params.pulseCount / 2);
		return scan;
	}

}
