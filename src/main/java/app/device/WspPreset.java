/*
 * Profile labelled WSP: 128 pulses of 512 lines with all four limits at 512, and divisors and
 * thresholds rising per step. It reports two-line and dual support, and createPipeline builds a
 * CameraControlDevice fed over UDP.
 */
package app.device;

public class WspPreset extends DeviceProfileBase {

    public WspPreset(String id) {
        super(id);
        setLabelPrefix("WSP");
        params.scaleFactor = 41;
        params.baseScale = 50000000;
        params.lineCount = 512;
        params.pulseCount = 128;
        params.limits[0] = 512;
        params.limits[1] = 512;
        params.limits[2] = 512;
        params.limits[3] = 512;
        params.depthScale = 1.36135690f;
        params.enhanced = false;
        params.offset = 0f;
        params.thresholds[0] = 90;
        params.thresholds[1] = 120;
        params.thresholds[2] = 160;
        params.thresholds[3] = 200;
        params.lookupTable = ArcFactory.getInstance().buildTable(1.3f);
        params.divisors[0] = 11;
        params.divisors[1] = 16;
        params.divisors[2] = 20;
        params.divisors[3] = 25;
        setPresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
    }

    @Override
    public boolean isTwoLine() {
        return true;
    }

    @Override
    public ScanBase createPipeline() {
        // No FrameBuffer is made here. Frames arrive through a UdpFrameSink with a FrameAssembler
        // aimed at a fixed address, and config is set before setDepth because setDepth reads
        // config.params.
        CameraControlDevice probe = new CameraControlDevice();
        probe.config = this;
        UdpFrameSink source = new UdpFrameSink(probe);
        source.setSink(new FrameAssembler());
        source.setIpAddress("203.0.113.1");
        probe.setFrameSink(source);
        probe.setDepth(params.pulseCount/2);
        return probe;
    }

    @Override
    public boolean supportsDual() {
        return true;
    }
}
