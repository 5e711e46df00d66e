/*
 * Sets the same fixed scan parameters as the other WMP profiles, but with a lookup table from
 * buildCurveTable and no presets. It reports raw frames and dual support and builds a
 * CameraControlDevice pipeline.
 */
package app.device;

public class WmpNetDevice extends DeviceProfileBase {

    public WmpNetDevice( String id) {
        super(id);

        this.setLabelPrefix("WMP");
        params.scaleFactor = 16.0f;
        params.depthScale = 1.3962634f;
        params.enhanced = false;

        params.offset = 0.0f;
        params.pulseCount = 128;

        params.lineCount = 512;
        params.limits[0] = 280;
        params.limits[1] = 392;
        params.limits[2] = 450;
        params.limits[3] = 512;

        params.thresholds[0] = 100;
        params.thresholds[1] = 140;
        params.thresholds[2] = 160;
        params.thresholds[3] = 180;

        params.lookupTable = ArcFactory.getInstance().buildCurveTable(-2.6e-2, 1.0, 0.27450980392156865, 1.05);
        params.baseScale = 2.222222E06f;
        for (int i = 0; i < 4; i++) params.divisors[i] = 1;
    }

    @Override
    public boolean hasRawFrames() {
        return true;
    }

    @Override
    public boolean supportsDual() {
        return true;
    }

    @Override
    public ScanBase createPipeline() {
        CameraControlDevice result = new CameraControlDevice();
        result.config = this;

        // Frames reach the pipeline through a UdpFrameSink that feeds a FrameAssembler and is
        // bound to a fixed IP address.
        UdpFrameSink sr = new UdpFrameSink(result);
        sr.setSink(new FrameAssembler());
        sr.setIpAddress("203.0.113.1");
        result.setFrameSink(sr);

        // Depth is half the pulse count: 128 / 2 = 64.
        result.setDepth(params.pulseCount / 2);
        return result;
    }
}
