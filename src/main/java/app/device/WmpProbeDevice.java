/*
 * Sets the same fixed scan parameters and curve lookup table as WmpNetDevice and adds six named
 * gain and zoom presets. It builds a FlaggedSession pipeline with no UDP sink.
 */
package app.device;

public class WmpProbeDevice extends DeviceProfileBase {

    public WmpProbeDevice( String id) {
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

        // Gains range from 40 for kidney to 80 for abdomen and zooms from 1 to 3; the
        // single-quoted keys are passed as one string to setPresets.
        final String presets = "{"
                + "'abdomen':{'gain':80,'zoom':3},"
                + "'gynecology':{'gain':60,'zoom':2},"
                + "'obstetric':{'gain':60,'zoom':2},"
                + "'cardiac':{'gain':60,'zoom':2},"
                + "'urology':{'gain':60,'zoom':2},"
                + "'kidney':{'gain':40,'zoom':1}}";

        this.setPresets(presets);
    }

    @Override
    public ScanBase createPipeline() {

        FlaggedSession result = new FlaggedSession();
        result.setFlag(false);
        // The frame buffer is sized from the 128-pulse count with 0 as its second argument, and
        // depth is half of that count, 64.
        result.buffer = new FrameBuffer(params.pulseCount, 0);
        result.config = this;
        result.setDepth(params.pulseCount / 2);
        return result;
    }
}
