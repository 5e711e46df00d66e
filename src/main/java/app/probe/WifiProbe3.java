/*
 * Defines a Wi-Fi probe whose identity comes from a serial string and whose single imaging chain
 * is built from fixed sensor, auto-exposure and B-mode parameters. The constructor creates one
 * ProbeEntry through createPipeline and buildImagingChain, stores it in entries, then builds the
 * scan chain. buildScanChain reads entries.get(0), so entries must be filled first. createRenderer
 * builds a fresh scan chain for each session rather than reusing the chain field.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

public class WifiProbe3 extends ProbeBase {
    public WifiProbe3(String sn) {
        // The code is the character right after the first space, and the name keeps everything
        // from two characters further on. For example, "AB C1234" gives index 2, code 'C' and name
        // "WAP234".
        int index = sn.indexOf(" ");
        name = "WAP" + sn.substring(index + 3);
        model = "SS-6C";
        code = sn.charAt(index + 1);
        id = sn;
        // The entry id joins the probe type, getKey() and TRANS_A with dots; createPipeline
        // appends the DEFAULT config kind.
        ProbeEntry pb = createPipeline(ProbeType.PROBE_WIFI.toString() + "." + getKey() + "." + ProbeEntry.EntryKey.TRANS_A.toString());
        entries = new ArrayList<>();
        entries.add(pb);
        chain = buildScanChain();
    }

    private ProbeConfig3 buildImagingChain(String id) {
        CameraParams.SensorParams sensorParams = new CameraParams.SensorParams();
        sensorParams.frameRate = 60.0F;
        sensorParams.angle = 1.0471976F;
        sensorParams.enabled = false;
        sensorParams.lineCount = 128;
        sensorParams.sampleCount = 512;
        sensorParams.frequencies[0] = 4.4444445E6F;
        sensorParams.frequencies[1] = 2.5E6F;
        sensorParams.frequencies[2] = 1.6666666E6F;
        sensorParams.frequencies[3] = 1.3333334E6F;
        // All four sizes equal the sample count, 512.
        sensorParams.sizes[0] = sensorParams.sampleCount;
        sensorParams.sizes[1] = sensorParams.sampleCount;
        sensorParams.sizes[2] = sensorParams.sampleCount;
        sensorParams.sizes[3] = sensorParams.sampleCount;
        sensorParams.depths[0] = 90.0F;
        sensorParams.depths[1] = 160.0F;
        sensorParams.depths[2] = 240.0F;
        sensorParams.depths[3] = 300.0F;
        sensorParams.maxFrequency = 4.0E7F;
        sensorParams.rates[0] = 9;
        sensorParams.rates[1] = 16;
        sensorParams.rates[2] = 24;
        sensorParams.rates[3] = 30;
        // Only the first 256 values of the curve are copied, so build must return at least that
        // many.
        System.arraycopy(new CurveBuilder(5).build(), 0, sensorParams.table, 0, 256);

        CameraParams.AutoExposureParams autoParams = new CameraParams.AutoExposureParams();
        autoParams.mode = 1;
        autoParams.count = 1;
        autoParams.points[0][0] = 20.0F;
        autoParams.points[1][0] = 60.0F;
        autoParams.points[2][0] = 100.0F;
        autoParams.points[3][0] = 140.0F;
        autoParams.altCount = 1;
        autoParams.altPoints[0][0] = 20.0F;
        autoParams.altPoints[1][0] = 60.0F;
        autoParams.altPoints[2][0] = 100.0F;
        autoParams.altPoints[3][0] = 140.0F;
        autoParams.flag = 1;
        autoParams.indices[0] = 0;
        autoParams.minRate = 3.2F;
        autoParams.maxRate = 5.0F;

        CameraParams.BModeParams bParams = new CameraParams.BModeParams();
        bParams.kind = 1;
        bParams.count = 4;
        bParams.levels[0] = 20.0F;
        bParams.levels[1] = 60.0F;
        bParams.levels[2] = 100.0F;
        bParams.levels[3] = 140.0F;
        bParams.threshold = 20;
        bParams.step = 16;
        // Integer division: 512 * 2 / 5 = 1024 / 5 = 204.
        bParams.width = sensorParams.sampleCount * 2 / 5;
        bParams.gridStep = 16;
        bParams.limit = 64;
        bParams.lines = 4;
        bParams.bands[0] = 800;
        bParams.bands[1] = 1250;
        bParams.bands[2] = 1600;
        bParams.bands[3] = 2500;
        bParams.scale = 2.5F;
        bParams.tap = 16;
        bParams.order = 3;
        bParams.offsets[0] = 0;
        bParams.offsets[1] = 12;
        bParams.offsets[2] = -12;
        bParams.depth = 4;
        bParams.thresholds[0] = 20.0F;
        bParams.thresholds[1] = 60.0F;
        bParams.thresholds[2] = 100.0F;
        bParams.thresholds[3] = 140.0F;
        bParams.count2 = 4;
        bParams.centers[0] = 1250;
        bParams.centers[1] = 1600;
        bParams.centers[2] = 2000;
        bParams.centers[3] = 2500;
        bParams.span = 8;
        bParams.gain = 2.5F;
        bParams.bandMode = 3;
        bParams.shifts[0] = 0;
        bParams.shifts[1] = 12;
        bParams.shifts[2] = -12;
        bParams.shiftCount = 3;
        bParams.levelValues[0] = 255;
        bParams.levelValues[1] = 128;
        bParams.levelValues[2] = 64;
        bParams.enabled = true;
        bParams.locked = true;

        CameraParams cfg = new CameraParams();
        cfg.sensor = sensorParams;
        cfg.hasSensor = true;
        cfg.autoExposure = autoParams;
        cfg.hasAutoExposure = true;
        cfg.bMode = bParams;
        cfg.hasBMode = true;
        // The built config receives the frame engine below, so every frame from this socket goes
        // through that FrameProcessor.
        ProbeConfig3 socket = cfg.build(id);

        FrameProcessor engine = new FrameProcessor();
        // The extractor is sized from 512 samples, 128 lines and 32.
        engine.dataSource = ImageSizeUtil.compute(sensorParams.sampleCount, sensorParams.lineCount, 32);
        EncoderSettings encoder = new EncoderSettings();
        encoder.setBitDepth(2);
        encoder.setChannels(2);
        encoder.configure(false, -1);
        encoder.setInverted(false);
        // The same encoder backs both the color source and the power writer. compoundFactory is
        // left unset, so processFrame never creates a compound filter for this engine.
        engine.compoundSource = ParamTransform.wrap(encoder);
        engine.frameWriter = ProcessorWrapper.wrap(encoder);
        engine.outputSink = new Calibrator();
        engine.mapper = new ProbeCommandBuilder();
        engine.imageEnhancer = new SwitchableEnhancer(0);
        socket.engine = engine;
        return socket;
    }

    private ProbeEntry createPipeline(String id) {
        ProbeConfig3 pc = buildImagingChain(id + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph modeGraph = pc.mode;
        List<ProbeConfig3> list = new ArrayList<>();
        list.add(pc);
        // The group wraps the single config, and a focus control bound to that config's mode graph
        // is attached as its child.
        ProbeNode group = new ChannelGroup(false, false, list, false);
        FocusControl2 focus = new FocusControl2();
        focus.bind(modeGraph, FocusControl2.BindKind.DEFAULT.toString());
        group.addChild(focus);
        ParamGraph graph = ParamGraph.of(group);
        ProbeEntry pb = new ProbeEntry(id, graph, pc);
        return pb;
    }

    @Override
    public ImagingSession createRenderer(Config config) {
        ProbeSession pipeline = new ProbeSession(config);
        // Each session gets a newly built scan chain as its parameter store.
        pipeline.setParameterStore(ResultRegistry.fromPipeline(buildScanChain()));
        pipeline.setStorage(ComponentFactory.createConfig());
        pipeline.setProbe(this);
        return pipeline;
    }

    @Override
    protected Config createController() {
        return new TransportImpl();
    }

    protected ParamGraph buildScanChain() {
        ProbeNode options = new OptionListParam(false, true, entries, 0);
        LinkTable chain = new LinkTable();
        options.addChild(chain);
        // Only the first entry's graph is linked, and it is linked under TRANS_A.
        chain.link(((ProbeEntry) entries.get(0)).graph, LinkTable.LinkKind.TRANS_A.toString());
        AutoControl autoControl = new AutoControl(true, true, false);
        // The root combines the Wi-Fi channel config for the BM23 module type and this probe's id
        // lookup with the auto control and the entry options.
        ParamGraph root = ParamGraph.of(new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), lookup(id)), autoControl, options);
        return root;
    }
}
