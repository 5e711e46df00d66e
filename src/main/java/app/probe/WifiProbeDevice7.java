/*
 * Defines one probe model built from a command string. The constructor derives names from the
 * command, builds two channel entries and then the transmit pipeline over them. The TRANS_A entry
 * holds two selectable configurations, DEFAULT and BUILD_IN_PA, and the TRANS_B entry holds one
 * compound configuration. Each configuration fills sensor, auto-exposure and B-mode parameter
 * objects, turns them into a ProbeConfig3 through CameraParams.build and attaches a FrameProcessor
 * as its engine. createSession builds a fresh pipeline over the same channel entries for each
 * session.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;

public class WifiProbeDevice7 extends ProbeBase {

    public WifiProbeDevice7(String command) {
        // command must contain a space followed by at least two characters. typeChar is the first
        // character after the space, and apName appends everything from the third character after
        // it: for "X AB123", typeChar is 'A' and apName is "WXP123".
        this.apName = "WXP" + command.substring(command.indexOf(" ") + 3);
        this.modelCode = "SX-1CTS";
        this.typeChar = command.charAt(command.indexOf(" ") + 1);
        this.rawCommand = command;
        // Keys join the PROBE_WIFI type, this probe's id and the entry kind; the channel builders
        // append a ConfigKind suffix to them.
        String transAKey = ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeEntry.EntryKey.TRANS_A.toString();
        String transBKey = ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeEntry.EntryKey.TRANS_B.toString();
        ProbeEntry primary = this.buildPrimaryChannel(transAKey);
        ProbeEntry secondary = this.buildSecondaryChannel(transBKey);
        // Order matters: buildTransmitPipeline reads index 0 as TRANS_A and index 1 as TRANS_B.
        this.channels = new ArrayList();
        this.channels.add(primary);
        this.channels.add(secondary);
        // Must come after the channel list is filled, since the pipeline reads this.channels.
        this.pipeline = this.buildTransmitPipeline();
    }

    /**
     * Builds the DEFAULT configuration of TRANS_A from the sensor, exposure and B-mode values
     * below, with a frame processor whose encoder uses two channels and depth 2.
     */
    private ProbeConfig3 buildStandardConfig(String key) {
        SensorParams sensor = new SensorParams();
        sensor.limit = 60.0F;
        sensor.angle = 1.0471976F;
        sensor.flipped = false;
        sensor.height = 128;
        sensor.width = 512;
        sensor.frequencies[0] = 4444444.5F;
        sensor.frequencies[1] = 2500000.0F;
        sensor.frequencies[2] = 1818181.9F;
        sensor.frequencies[3] = 1290322.6F;
        sensor.rates[0] = 512;
        sensor.rates[1] = 512;
        sensor.rates[2] = 512;
        sensor.rates[3] = 512;
        sensor.angles[0] = 90.0F;
        sensor.angles[1] = 160.0F;
        sensor.angles[2] = 220.0F;
        sensor.angles[3] = 305.0F;
        sensor.scale = 4.0E7F;
        sensor.steps[0] = 9;
        sensor.steps[1] = 16;
        sensor.steps[2] = 22;
        sensor.steps[3] = 31;
        CurveBuilder curveBuilder = new CurveBuilder(5);
        float[] curve = curveBuilder.build();
        // Copies exactly 256 values, so the built curve must hold at least that many or arraycopy
        // throws.
        System.arraycopy(curve, 0, sensor.curve, 0, 256);
        AutoExposureParams exposure = new AutoExposureParams();
        exposure.modeA = 1;
        exposure.modeB = 1;
        exposure.targets[0][0] = 40.0F;
        exposure.targets[1][0] = 60.0F;
        exposure.targets[2][0] = 80.0F;
        exposure.targets[3][0] = 100.0F;
        exposure.modeC = 1;
        exposure.thresholds[0][0] = 40.0F;
        exposure.thresholds[1][0] = 60.0F;
        exposure.thresholds[2][0] = 80.0F;
        exposure.thresholds[3][0] = 100.0F;
        exposure.count = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = -7;
        exposure.offsets[2] = 7;
        exposure.gainStep = 3.2F;
        exposure.gainMax = 5.0F;
        BModeParams bMode = new BModeParams();
        bMode.mode = 1;
        bMode.bits = 4;
        bMode.levels[0] = 40.0F;
        bMode.levels[1] = 60.0F;
        bMode.levels[2] = 80.0F;
        bMode.levels[3] = 100.0F;
        bMode.lineCount = 20;
        bMode.sampleDepth = 16;
        // Integer arithmetic on the sensor width: 512 * 2 / 5 = 1024 / 5 = 204.
        bMode.lineWidth = sensor.width * 2 / 5;
        bMode.lineStep = 16;
        bMode.lineLimit = 64;
        bMode.stepSize = 4;
        bMode.frequencies[0] = 1250;
        bMode.frequencies[1] = 1600;
        bMode.frequencies[2] = 2000;
        bMode.frequencies[3] = 2500;
        bMode.gainScale = 2.5F;
        bMode.sampleCount = 16;
        bMode.passes = 1;
        bMode.offsetsA[0] = 0;
        bMode.stages = 4;
        bMode.stageGains[0] = 40.0F;
        bMode.stageGains[1] = 60.0F;
        bMode.stageGains[2] = 80.0F;
        bMode.stageGains[3] = 100.0F;
        bMode.stageCount = 4;
        bMode.stageFrequencies[0] = 1250;
        bMode.stageFrequencies[1] = 1600;
        bMode.stageFrequencies[2] = 2000;
        bMode.stageFrequencies[3] = 2500;
        bMode.stageMax = 8;
        bMode.thresholdScale = 2.5F;
        bMode.passCount = 1;
        bMode.offsetsB[0] = 0;
        bMode.groups = 3;
        bMode.weights[0] = 255;
        bMode.weights[1] = 128;
        bMode.weights[2] = 64;
        bMode.enabledA = false;
        bMode.enabledB = false;
        CameraParams cameraParams = new CameraParams();
        cameraParams.sensor = sensor;
        cameraParams.sensorEnabled = true;
        cameraParams.autoExposure = exposure;
        cameraParams.autoExposureEnabled = true;
        cameraParams.bMode = bMode;
        cameraParams.bModeEnabled = true;
        ProbeConfig3 config = cameraParams.build(key);
        FrameProcessor processor = new FrameProcessor();
        processor.dataSource = ImageSizeUtil.compute(sensor.width, sensor.height, 32);
        EncoderSettings encoder = new EncoderSettings();
        encoder.setChannels(2);
        encoder.setDepth(2);
        // Compared with buildLowPowerConfig, this encoder keeps depth 2, makes no format call,
        // turns filtering off with -1 and does not invert.
        encoder.setFilter(false, -1);
        encoder.setInvert(false);
        processor.compoundSource = ParamTransform.wrap(encoder);
        processor.frameWriter = ProcessorWrapper.wrap(encoder);
        processor.outputSink = new Calibrator();
        processor.mapper = new FrameEncoder();
        processor.imageEnhancer = new SwitchableEnhancer(0);
        config.engine = processor;
        return config;
    }

    /**
     * Same layout as buildStandardConfig for the BUILD_IN_PA configuration. It differs in limit 0,
     * a wider angle, the frequency, angle and step tables, gain levels paired as 50, 50, 80, 80,
     * and the encoder settings.
     */
    private ProbeConfig3 buildLowPowerConfig(String key) {
        SensorParams sensor = new SensorParams();
        sensor.limit = 0.0F;
        sensor.angle = 1.3962634F;
        sensor.flipped = false;
        sensor.height = 128;
        sensor.width = 512;
        sensor.frequencies[0] = 4444444.5F;
        sensor.frequencies[1] = 3333333.2F;
        sensor.frequencies[2] = 2857142.8F;
        sensor.frequencies[3] = 2500000.0F;
        sensor.rates[0] = 512;
        sensor.rates[1] = 512;
        sensor.rates[2] = 512;
        sensor.rates[3] = 512;
        sensor.angles[0] = 90.0F;
        sensor.angles[1] = 120.0F;
        sensor.angles[2] = 140.0F;
        sensor.angles[3] = 160.0F;
        sensor.scale = 4.0E7F;
        sensor.steps[0] = 9;
        sensor.steps[1] = 12;
        sensor.steps[2] = 14;
        sensor.steps[3] = 16;
        CurveBuilder curveBuilder = new CurveBuilder(5);
        float[] curve = curveBuilder.build();
        System.arraycopy(curve, 0, sensor.curve, 0, 256);
        AutoExposureParams exposure = new AutoExposureParams();
        exposure.modeA = 1;
        exposure.modeB = 1;
        exposure.targets[0][0] = 50.0F;
        exposure.targets[1][0] = 50.0F;
        exposure.targets[2][0] = 80.0F;
        exposure.targets[3][0] = 80.0F;
        exposure.modeC = 1;
        exposure.thresholds[0][0] = 50.0F;
        exposure.thresholds[1][0] = 50.0F;
        exposure.thresholds[2][0] = 80.0F;
        exposure.thresholds[3][0] = 80.0F;
        exposure.count = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = -7;
        exposure.offsets[2] = 7;
        exposure.gainStep = 3.2F;
        exposure.gainMax = 5.0F;
        BModeParams bMode = new BModeParams();
        bMode.mode = 1;
        bMode.bits = 4;
        bMode.levels[0] = 50.0F;
        bMode.levels[1] = 50.0F;
        bMode.levels[2] = 80.0F;
        bMode.levels[3] = 80.0F;
        bMode.lineCount = 20;
        bMode.sampleDepth = 16;
        // Also 512 * 2 / 5 = 204 after truncation.
        bMode.lineWidth = sensor.width * 2 / 5;
        bMode.lineStep = 16;
        bMode.lineLimit = 64;
        bMode.stepSize = 4;
        bMode.frequencies[0] = 2500;
        bMode.frequencies[1] = 3200;
        bMode.frequencies[2] = 4000;
        bMode.frequencies[3] = 5000;
        bMode.gainScale = 2.5F;
        bMode.sampleCount = 16;
        bMode.passes = 1;
        bMode.offsetsA[0] = 0;
        bMode.stages = 4;
        bMode.stageGains[0] = 50.0F;
        bMode.stageGains[1] = 50.0F;
        bMode.stageGains[2] = 80.0F;
        bMode.stageGains[3] = 80.0F;
        bMode.stageCount = 4;
        bMode.stageFrequencies[0] = 2000;
        bMode.stageFrequencies[1] = 2500;
        bMode.stageFrequencies[2] = 3200;
        bMode.stageFrequencies[3] = 4000;
        bMode.stageMax = 8;
        bMode.thresholdScale = 2.5F;
        bMode.passCount = 1;
        bMode.offsetsB[0] = 0;
        bMode.groups = 3;
        bMode.weights[0] = 255;
        bMode.weights[1] = 128;
        bMode.weights[2] = 64;
        bMode.enabledA = false;
        bMode.enabledB = false;
        CameraParams cameraParams = new CameraParams();
        cameraParams.sensor = sensor;
        cameraParams.sensorEnabled = true;
        cameraParams.autoExposure = exposure;
        cameraParams.autoExposureEnabled = true;
        cameraParams.bMode = bMode;
        cameraParams.bModeEnabled = true;
        ProbeConfig3 config = cameraParams.build(key);
        FrameProcessor processor = new FrameProcessor();
        processor.dataSource = ImageSizeUtil.compute(sensor.width, sensor.height, 32);
        EncoderSettings encoder = new EncoderSettings();
        encoder.setChannels(2);
        encoder.setDepth(3);
        encoder.setFormat(1);
        // Unlike the standard configuration, this encoder uses depth 3, format 1, filtering on
        // with 24 and inversion on.
        encoder.setFilter(true, 24);
        encoder.setInvert(true);
        processor.compoundSource = ParamTransform.wrap(encoder);
        processor.frameWriter = ProcessorWrapper.wrap(encoder);
        processor.outputSink = new Calibrator();
        processor.mapper = new FrameEncoder();
        processor.imageEnhancer = new SwitchableEnhancer(0);
        config.engine = processor;
        return config;
    }

    /**
     * Builds the only configuration of TRANS_B. It has a flipped sensor with depth 38.4,
     * two-column exposure targets and thresholds, five offset passes, eight stage frequencies,
     * both B-mode flags enabled, and a compound filter bank on the processor.
     */
    private ProbeConfig3 buildCompoundConfig(String key) {
        SensorParams sensor = new SensorParams();
        sensor.limit = 100000.0F;
        // Unlike the other two configurations, the angle is computed from the depth value instead
        // of given as a constant.
        sensor.angle = MathUtil.ratioToAngle(38.4F);
        sensor.flipped = true;
        sensor.depth = 38.4F;
        sensor.height = 128;
        sensor.width = 512;
        sensor.frequencies[0] = 2.0E7F;
        sensor.frequencies[1] = 1.0E7F;
        sensor.frequencies[2] = 6666666.5F;
        sensor.frequencies[3] = 5000000.0F;
        sensor.rates[0] = 502;
        sensor.rates[1] = 502;
        sensor.rates[2] = 502;
        sensor.rates[3] = 502;
        sensor.angles[0] = 20.0F;
        sensor.angles[1] = 40.0F;
        sensor.angles[2] = 60.0F;
        sensor.angles[3] = 80.0F;
        sensor.scale = 4.0E7F;
        sensor.steps[0] = 2;
        sensor.steps[1] = 4;
        sensor.steps[2] = 6;
        sensor.steps[3] = 8;
        CurveBuilder curveBuilder = new CurveBuilder(5);
        float[] curve = curveBuilder.build();
        System.arraycopy(curve, 0, sensor.curve, 0, 256);
        AutoExposureParams exposure = new AutoExposureParams();
        exposure.modeA = 0;
        exposure.modeB = 2;
        exposure.targets[0][0] = 6.0F;
        exposure.targets[0][1] = 15.0F;
        exposure.targets[1][0] = 9.0F;
        exposure.targets[1][1] = 20.0F;
        exposure.targets[2][0] = 12.0F;
        exposure.targets[2][1] = 25.0F;
        exposure.targets[3][0] = 15.0F;
        exposure.targets[3][1] = 30.0F;
        exposure.modeC = 2;
        exposure.thresholds[0][0] = 4.0F;
        exposure.thresholds[0][1] = 9.0F;
        exposure.thresholds[1][0] = 9.0F;
        exposure.thresholds[1][1] = 15.0F;
        exposure.thresholds[2][0] = 9.0F;
        exposure.thresholds[2][1] = 20.0F;
        exposure.thresholds[3][0] = 12.0F;
        exposure.thresholds[3][1] = 25.0F;
        exposure.gainStep = 7.5F;
        exposure.gainMax = 10.0F;
        exposure.count = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = 7;
        exposure.offsets[2] = -7;
        BModeParams bMode = new BModeParams();
        bMode.mode = 0;
        bMode.bits = 4;
        bMode.levels[0] = 6.0F;
        bMode.levels[1] = 12.0F;
        bMode.levels[2] = 20.0F;
        bMode.levels[3] = 25.0F;
        bMode.lineCount = 10;
        bMode.sampleDepth = 16;
        // 512 * 3 / 7 = 1536 / 7 = 219 after truncation.
        bMode.lineWidth = sensor.width * 3 / 7;
        bMode.lineStep = 16;
        bMode.lineLimit = 64;
        bMode.stepSize = 4;
        bMode.frequencies[0] = 1250;
        bMode.frequencies[1] = 2000;
        bMode.frequencies[2] = 3200;
        bMode.frequencies[3] = 4000;
        bMode.gainScale = 5.0F;
        bMode.sampleCount = 16;
        // passes and passCount match the five entries written to offsetsA and offsetsB.
        bMode.passes = 5;
        bMode.offsetsA[0] = 0;
        bMode.offsetsA[1] = 7;
        bMode.offsetsA[2] = 12;
        bMode.offsetsA[3] = -7;
        bMode.offsetsA[4] = -12;
        bMode.stages = 4;
        bMode.stageGains[0] = 6.0F;
        bMode.stageGains[1] = 12.0F;
        bMode.stageGains[2] = 20.0F;
        bMode.stageGains[3] = 25.0F;
        // stageCount is 8 here to match the eight stageFrequencies entries, while stages stays 4
        // for the four stageGains.
        bMode.stageCount = 8;
        bMode.stageFrequencies[0] = 1250;
        bMode.stageFrequencies[1] = 2000;
        bMode.stageFrequencies[2] = 3200;
        bMode.stageFrequencies[3] = 4000;
        bMode.stageFrequencies[4] = 2500;
        bMode.stageFrequencies[5] = 4000;
        bMode.stageFrequencies[6] = 6400;
        bMode.stageFrequencies[7] = 8000;
        bMode.stageMax = 8;
        bMode.thresholdScale = 5.0F;
        bMode.passCount = 5;
        bMode.offsetsB[0] = 0;
        bMode.offsetsB[1] = 7;
        bMode.offsetsB[2] = 12;
        bMode.offsetsB[3] = -7;
        bMode.offsetsB[4] = -12;
        bMode.groups = 3;
        bMode.weights[0] = 255;
        bMode.weights[1] = 128;
        bMode.weights[2] = 64;
        bMode.enabledA = true;
        bMode.enabledB = true;
        CameraParams cameraParams = new CameraParams();
        cameraParams.sensor = sensor;
        cameraParams.sensorEnabled = true;
        cameraParams.autoExposure = exposure;
        cameraParams.autoExposureEnabled = true;
        cameraParams.bMode = bMode;
        cameraParams.bModeEnabled = true;
        ProbeConfig3 config = cameraParams.build(key);
        // Looks up the COMPOUND node in the built graph. Its target is enabled only when both node
        // and target are present, and the target must be an ApertureItem for the cast.
        ProbeNode compoundNode = (ProbeNode)config.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.getTarget() != null) {
            ((ApertureItem)compoundNode.getTarget()).setEnabled(true);
        }

        FrameProcessor processor = new FrameProcessor();
        processor.dataSource = ImageSizeUtil.compute(sensor.width, sensor.height, 32);
        EncoderSettings encoder = new EncoderSettings();
        // Only the channel count is set; depth, filter and inversion stay as EncoderSettings
        // constructs them.
        encoder.setChannels(2);
        processor.compoundSource = ParamTransform.wrap(encoder);
        processor.frameWriter = ProcessorWrapper.wrap(encoder);
        processor.outputSink = new Calibrator();
        processor.mapper = new FrameEncoder();
        processor.imageEnhancer = new SwitchableEnhancer(0);
        CompounderRegistry registry = new CompounderRegistry();
        float[] ratios = new float[4];

        for(int i = 0; i < 4; ++i) {
            // Each ratio divides 770000 by one sensor frequency: 770000 / 2.0E7 = 0.0385, and
            // 770000 / 5.0E6 = 0.154.
            ratios[i] = (float)(770000.0D / (double)sensor.frequencies[i]);
        }

        // Uses the same 128 by 512 size, limit and angle as the sensor. The bank becomes the
        // registry's master, and the registry becomes the processor's compound filter.
        ChannelFilterBank filterBank = new ChannelFilterBank(sensor.height, sensor.width, sensor.limit, sensor.angle, 7.0F, ratios, 1.5F);
        registry.registerMaster(filterBank);
        processor.compoundFilter = registry;
        config.engine = processor;
        return config;
    }

    /**
     * Builds the TRANS_A entry from the DEFAULT and BUILD_IN_PA configurations held by one
     * ChannelGroup. A single FocusControl2 is bound to each configuration's graph under the
     * matching kind.
     */
    private ProbeEntry buildPrimaryChannel(String key) {
        String defaultKey = key + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        String builtInPaKey = key + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();
        ProbeConfig3 defaultConfig = this.buildStandardConfig(defaultKey);
        ProbeConfig3 builtInPaConfig = this.buildLowPowerConfig(builtInPaKey);
        ParamGraph defaultGraph = defaultConfig.mode;
        ParamGraph builtInPaGraph = builtInPaConfig.mode;
        ArrayList configs = new ArrayList();
        configs.add(defaultConfig);
        configs.add(builtInPaConfig);
        ProbeNode group = new ChannelGroup(true, false, configs, false);
        FocusControl2 focus = new FocusControl2();
        focus.bind(defaultGraph, FocusControl2.BindKind.DEFAULT.toString());
        focus.bind(builtInPaGraph, FocusControl2.BindKind.BUILD_IN_PA.toString());
        group.addChild(focus);
        ParamGraph graph = ParamGraph.of(group);
        // The two configurations go to the group's list and to the entry's array in the same
        // order.
        return new ProbeEntry(key, graph, new ProbeConfig3[]{defaultConfig, builtInPaConfig});
    }

    /**
     * Same construction as buildPrimaryChannel with only the compound configuration; the
     * ChannelGroup's first flag is false here.
     */
    private ProbeEntry buildSecondaryChannel(String key) {
        String defaultKey = key + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 defaultConfig = this.buildCompoundConfig(defaultKey);
        ParamGraph defaultGraph = defaultConfig.mode;
        ArrayList configs = new ArrayList();
        configs.add(defaultConfig);
        ProbeNode group = new ChannelGroup(false, false, configs, false);
        FocusControl2 focus = new FocusControl2();
        focus.bind(defaultGraph, FocusControl2.BindKind.DEFAULT.toString());
        group.addChild(focus);
        ParamGraph graph = ParamGraph.of(group);
        return new ProbeEntry(key, graph, new ProbeConfig3[]{defaultConfig});
    }

    @Override
    public ImagingSession createSession(Config endpoint) {
        ProbeSession session = new ProbeSession(endpoint);
        // Each session gets its own pipeline from buildTransmitPipeline, separate from
        // this.pipeline but reading the same channel entries.
        session.setParameterStore(ResultRegistry.fromPipeline(this.buildTransmitPipeline()));
        StorageConfig storage = new StorageConfig();
        storage.persistent = true;
        session.setStorage(storage);
        session.config = new FrameEncoder();
        session.setProbe(this);
        return session;
    }

    @Override
    protected Config createEndpoint() {
        return new TcpLink("203.0.113.1");
    }

    /**
     * Combines a WifiChannelConfig, an AutoControl and an option list over the channel entries
     * into one graph. The LinkTable binds channel 0 as TRANS_A and channel 1 as TRANS_B, so the
     * list needs at least two entries.
     */
    protected ParamGraph buildTransmitPipeline() {
        ProbeNode options = new OptionListParam(true, true, this.channels, 0);
        LinkTable links = new LinkTable();
        options.addChild(links);
        ParamGraph transA = ((ProbeEntry)this.channels.get(0)).graph;
        ParamGraph transB = ((ProbeEntry)this.channels.get(1)).graph;
        links.bind(transA, LinkTable.LinkKind.TRANS_A.toString());
        links.bind(transB, LinkTable.LinkKind.TRANS_B.toString());
        AutoControl autoControl = new AutoControl(true, true, false);
        // The channel config is looked up from the rawCommand stored by the constructor, so it
        // must be set before this runs.
        return ParamGraph.of(new WifiChannelConfig(true, false,
                ProbeConstants.ModuleType.WIFI_MODUAL_3235.toString(),
                ProbeBase.lookupProbe(this.rawCommand)),
                autoControl, options);
    }
}
