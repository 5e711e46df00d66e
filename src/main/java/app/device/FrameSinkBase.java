/*
 * Base for pipelines that report to the scan they were built from; that scan must implement
 * FrameSink, or the constructor's cast throws ClassCastException.
 */
package app.device;

public abstract class FrameSinkBase extends DataPipeline {

    public interface FrameSink {
        void onImage(byte[] data);

        void onFrame(byte[] data);

        void onStateChanged(boolean connected);

        byte[] readFrame(int counter);
    }

    protected FrameSink frameSink;

    public FrameSinkBase(ScanBase scan) {
        super(scan);
        frameSink = (FrameSink) scan;
    }

    @Override
    public String getModel() {
        return "NT";
    }
}
