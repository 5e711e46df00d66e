/*
 * Builds a ConvexScanner session with a pulse-count FrameBuffer, setting config before setDepth
 * because setDepth reads config.params.
 */
package app.device;

public abstract class AbstractScanner extends Device2 {

    public AbstractScanner(String id) {
        super(id);
    }

    @Override
    public ScanBase createSession() {
        ScanBase probe = new ConvexScanner();
        probe.buffer = new FrameBuffer(params.pulseCount, 0);
        probe.config = this;
        probe.setDepth(params.pulseCount / 2);
        return probe;
    }
}
