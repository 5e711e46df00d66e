/*
 * Uses the same WMP parameters as WmpPreset except the lookup table, which comes from
 * buildCurveTable. createPipeline yields a FlaggedSession with its flag set.
 */
package app.device;

public class WmpScanner extends DeviceProfileBase {

    public WmpScanner(String id) {
        super(id);
        setLabelPrefix("WMP");
        params.scaleFactor = 16;
        params.baseScale = 2222222;
        params.lineCount = 512;
        params.pulseCount = 128;
        params.limits[0] = 280;
        params.limits[1] = 392;
        params.limits[2] = 450;
        params.limits[3] = 512;
        params.depthScale = 1.3962634f;
        params.offset = 0f;
        params.enhanced = false;
        params.thresholds[0] = 100;
        params.thresholds[1] = 140;
        params.thresholds[2] = 160;
        params.thresholds[3] = 180;
        params.lookupTable = ArcFactory.getInstance().buildCurveTable(-0.026, 1.0, 0.27450980392156865, 1.05);
        params.divisors[0] = 1;
        params.divisors[1] = 1;
        params.divisors[2] = 1;
        params.divisors[3] = 1;
        setPresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
    }

    @Override
    public ScanBase createPipeline() {
        // The buffer is sized to pulseCount, and config is set before setDepth, which clamps
        // against config.params; 128/2 gives depth 64.
        FlaggedSession probe = new FlaggedSession();
        probe.setFlag(true);
        probe.buffer = new FrameBuffer(params.pulseCount, 0);
        probe.config = this;
        probe.setDepth(params.pulseCount / 2);
        return probe;
    }
}
