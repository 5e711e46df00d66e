/*
 * Describes a wireless probe built from a name string. The constructor creates two probe entries,
 * a two-profile pipeline under the TRANS_A key and a one-profile compound pipeline under the
 * TRANS_B key, then builds the top-level graph from them. buildGraph puts an option list over the
 * entries, with a LinkTable that ties each entry's graph to a link kind, beside channel and
 * auto-control nodes. Each build*Profile method fills sensor, auto-exposure and B-mode blocks,
 * builds a ProbeConfig3 from them and attaches a frame processor. createSession then builds a
 * fresh graph for the session's parameter store and installs an offset gain curve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class WifiCamera extends ProbeBase {
    WifiCamera(final java.lang.String s) {
        // The name needs a space followed by at least two more characters. For example, "AB C-12"
        // gives n = 2, channelId 'C' and code "UXH" + "12" = "UXH12". With no space, n is -1, so
        // "ABCDE" gives code "UXHCDE" and channelId 'A'. A name too short for these indexes throws
        // StringIndexOutOfBoundsException.
        final int n = s.indexOf(" ");
        code = "UXH" + s.substring(n + 3);
        code = code.toUpperCase();
        model = "UX-8H";
        channelId = s.charAt(n + 1);
        name = s;
        // Both keys use the form PROBE_WIFI string, a dot, the suffix, a dot, then the entry key.
        // Only the last part differs.
        final String transAKey = ProbeType.PROBE_WIFI.toString() + "." + this.getSuffix() + "." + ProbeEntry.EntryKey.TRANS_A.toString();
        final String transBKey = ProbeType.PROBE_WIFI.toString() + "." + this.getSuffix() + "." + ProbeEntry.EntryKey.TRANS_B.toString();
        final ProbeEntry entry0 = this.buildDualPipeline(transAKey);
        final ProbeEntry entry1 = this.buildSinglePipeline(transBKey);
        (this.probes = new ArrayList()).add(entry0);
        this.probes.add(entry1);
        this.pipeline = this.buildGraph();
    }
    
    static class OffsetGainCurve implements GainCurve
    {
        /**
         * Only the low four bits of flags are examined, and only when n is 1. For example, flags
         * 0x21 gives low 1 and returns 7.0, flags 0x13 gives low 3 and returns -7.0, and n = 2
         * with any flags returns 0.
         */
        @Override
        public float gainAt(final int n, final int flags) {
            final int low = flags & 0xF;
            if (n == 1) {
                if (low == 1) {
                    return 7.0f;
                }
                if (low == 3) {
                    return -7.0f;
                }
            }
            return 0.0f;
        }
    }

    @Override
    public ImagingSession createSession(final Config config) {
        final ProbeSession session = new ProbeSession(config);
        // buildGraph runs again here, so the session gets a new option list, link table and top
        // nodes rather than those in pipeline. The entry graphs linked under it are still the same
        // objects held in probes.
        session.setParameterStore(ResultRegistry.fromPipeline(this.buildGraph()));
        final ProbeConfig probeConfig = ComponentFactory.createProbeConfig();
        probeConfig.decoder = new OffsetGainCurve();
        session.setStorage(probeConfig);
        session.probe = this;
        return session;
    }

    @Override
    public Config createConfig() {
        return new DefaultConfig();
    }

    public ParamGraph buildGraph() {
        // The option list is built over all probes, with 0 as its last argument.
        final OptionListParam optionList = new OptionListParam(false, true, this.probes, 0);
        final LinkTable linkTable = new LinkTable();
        optionList.addChild(linkTable);
        final ParamGraph child0 = ((ProbeEntry) this.probes.get(0)).graph;
        final ParamGraph child1 = ((ProbeEntry) this.probes.get(1)).graph;
        // Link kinds pair with list positions: TRANS_A with entry 0 and TRANS_B with entry 1,
        // matching the constructor's order.
        linkTable.addLink(child0, LinkTable.LinkKind.TRANS_A.toString());
        linkTable.addLink(child1, LinkTable.LinkKind.TRANS_B.toString());
        // The top graph holds three nodes, and ParamGraph.of keeps one node per type.
        return ParamGraph.of(new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), this.resolveAddress(this.name)), new AutoControl(true, true, false), optionList);
    }

    ProbeConfig3 buildPhotoProfile(final java.lang.String s) {
        // The sensor block is 96 wide and 512 high. Its four-entry arrays (gains, levels, rates,
        // steps) are filled index by index, one entry per index 0–3.
        final CameraParams.SensorParams signal = new CameraParams.SensorParams();
        signal.limit = 60.0f;
        signal.angle = 0.78365284f;
        signal.flag = false;
        signal.width = 96;
        signal.height = 512;
        signal.gains[0] = 4444444.5f;
        signal.gains[1] = 2500000.0f;
        signal.gains[2] = 1666666.6f;
        signal.gains[3] = 1290322.6f;
        signal.levels[0] = 512;
        signal.levels[1] = 512;
        signal.levels[2] = 512;
        signal.levels[3] = 512;
        signal.rates[0] = 90.0f;
        signal.rates[1] = 160.0f;
        signal.rates[2] = 240.0f;
        signal.rates[3] = 305.0f;
        signal.maxFreq = 40000000.0f;
        signal.steps[0] = 9;
        signal.steps[1] = 16;
        signal.steps[2] = 24;
        signal.steps[3] = 31;
        signal.curve = new CurveBuilder(5).build();
        final CameraParams.AutoExposureParams gate = new CameraParams.AutoExposureParams();
        gate.mode = 1;
        gate.ratio = 1;
        gate.targetTable[0][0] = 40.0f;
        gate.targetTable[1][0] = 60.0f;
        gate.targetTable[2][0] = 80.0f;
        gate.targetTable[3][0] = 100.0f;
        gate.ctrlCount = 1;
        gate.altTable[0][0] = 40.0f;
        gate.altTable[1][0] = 60.0f;
        gate.altTable[2][0] = 80.0f;
        gate.altTable[3][0] = 100.0f;
        gate.ulCount = 1;
        gate.offsets[0] = 0;
        gate.minStep = 3.2f;
        gate.maxStep = 4.0f;
        final CameraParams.BModeParams config = new CameraParams.BModeParams();
        config.mode = 1;
        config.channels = 4;
        config.thresholds[0] = 20.0f;
        config.thresholds[1] = 60.0f;
        config.thresholds[2] = 80.0f;
        config.thresholds[3] = 100.0f;
        config.shift = 20;
        config.bins = 16;
        // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204.
        config.span = signal.height * 2 / 5;
        config.blockSize = 16;
        config.blockCount = 48;
        config.cycles = 4;
        config.frequencies[0] = 1250;
        config.frequencies[1] = 1600;
        config.frequencies[2] = 2500;
        config.frequencies[3] = 3200;
        config.scale = 2.5f;
        config.depth = 16;
        config.count = 1;
        config.offsets[0] = 0;
        config.passes = 4;
        config.weights[0] = 20.0f;
        config.weights[1] = 40.0f;
        config.weights[2] = 80.0f;
        config.weights[3] = 100.0f;
        config.weightCount = 4;
        config.widths[0] = 1250;
        config.widths[1] = 1600;
        config.widths[2] = 2000;
        config.widths[3] = 2500;
        config.unitCount = 8;
        config.weightScale = 2.5f;
        config.stages = 1;
        config.stageOffsets[0] = 0;
        config.stageCount = 3;
        config.stageLevels[0] = 255;
        config.stageLevels[1] = 128;
        config.stageLevels[2] = 64;
        config.enabled = true;
        config.inverted = false;
        final CameraParams buildSetting = new CameraParams();
        buildSetting.sensor = signal;
        buildSetting.useSensor = true;
        buildSetting.autoExposure = gate;
        buildSetting.useAutoExposure = true;
        buildSetting.bMode = config;
        buildSetting.useBMode = true;
        final ProbeConfig3 build = buildSetting.build(s);
        final FrameProcessor set = new FrameProcessor();
        // The frame size comes from height 512, width 96 and 32.
        set.dataSource = ImageSizeUtil.computeSize(signal.height, signal.width, 32);
        final EncoderSettings set2 = new EncoderSettings();
        set2.depth = 2;
        set2.mode = 2;
        // The encoder is configured with (false, -1) and left disabled. The video profile instead
        // calls configure(true, 48) and enables it.
        set2.configure(false, -1);
        set2.enabled = false;
        set.compoundSource = ParamTransform.wrap(set2);
        set.frameWriter = ProcessorWrapper.wrap(set2);
        set.outputSink = new Calibrator();
        set.mapper = new ProbeCommandBuilder();
        // This profile uses tuner mode 1, while the video and compound profiles use 0.
        set.imageEnhancer = new ImageEnhancer.TunerMode(1);
        build.engine = set;
        return build;
    }

    /**
     * Same structure as the photo profile, but width 128, limit 0, a wider angle, rates from 90 to
     * 200, and different exposure targets and frequencies.
     */
    ProbeConfig3 buildVideoProfile(final java.lang.String s) {
        final CameraParams.SensorParams signal = new CameraParams.SensorParams();
        signal.limit = 0.0f;
        signal.angle = 1.3962634f;
        signal.flag = false;
        signal.width = 128;
        signal.height = 512;
        signal.gains[0] = 4444444.5f;
        signal.gains[1] = 3333333.2f;
        signal.gains[2] = 2500000.0f;
        signal.gains[3] = 2000000.0f;
        signal.levels[0] = 512;
        signal.levels[1] = 512;
        signal.levels[2] = 512;
        signal.levels[3] = 512;
        signal.rates[0] = 90.0f;
        signal.rates[1] = 120.0f;
        signal.rates[2] = 160.0f;
        signal.rates[3] = 200.0f;
        signal.maxFreq = 40000000.0f;
        signal.steps[0] = 9;
        signal.steps[1] = 12;
        signal.steps[2] = 16;
        signal.steps[3] = 20;
        signal.curve = new CurveBuilder(5).build();
        final CameraParams.AutoExposureParams gate = new CameraParams.AutoExposureParams();
        gate.mode = 1;
        gate.ratio = 1;
        gate.targetTable[0][0] = 50.0f;
        gate.targetTable[1][0] = 50.0f;
        gate.targetTable[2][0] = 80.0f;
        gate.targetTable[3][0] = 80.0f;
        gate.ctrlCount = 1;
        gate.altTable[0][0] = 50.0f;
        gate.altTable[1][0] = 50.0f;
        gate.altTable[2][0] = 80.0f;
        gate.altTable[3][0] = 80.0f;
        gate.ulCount = 1;
        gate.offsets[0] = 0;
        gate.minStep = 3.6f;
        gate.maxStep = 4.0f;
        final CameraParams.BModeParams config = new CameraParams.BModeParams();
        config.mode = 1;
        config.channels = 4;
        config.thresholds[0] = 50.0f;
        config.thresholds[1] = 50.0f;
        config.thresholds[2] = 80.0f;
        config.thresholds[3] = 80.0f;
        config.shift = 20;
        config.bins = 16;
        // 512 * 2 / 5 = 204 again, so the span matches the photo profile even though the width
        // differs.
        config.span = signal.height * 2 / 5;
        config.blockSize = 16;
        config.blockCount = 48;
        config.cycles = 4;
        config.frequencies[0] = 2000;
        config.frequencies[1] = 2500;
        config.frequencies[2] = 4000;
        config.frequencies[3] = 5000;
        config.scale = 2.5f;
        config.depth = 16;
        config.count = 1;
        config.offsets[0] = 0;
        config.passes = 4;
        config.weights[0] = 50.0f;
        config.weights[1] = 50.0f;
        config.weights[2] = 80.0f;
        config.weights[3] = 80.0f;
        config.weightCount = 4;
        config.widths[0] = 2000;
        config.widths[1] = 2500;
        config.widths[2] = 3200;
        config.widths[3] = 4000;
        config.unitCount = 8;
        config.weightScale = 2.5f;
        config.stages = 1;
        config.stageOffsets[0] = 0;
        config.stageCount = 3;
        config.stageLevels[0] = 255;
        config.stageLevels[1] = 128;
        config.stageLevels[2] = 64;
        config.enabled = true;
        config.inverted = false;
        final CameraParams buildSetting = new CameraParams();
        buildSetting.sensor = signal;
        buildSetting.useSensor = true;
        buildSetting.autoExposure = gate;
        buildSetting.useAutoExposure = true;
        buildSetting.bMode = config;
        buildSetting.useBMode = true;
        final ProbeConfig3 build = buildSetting.build(s);
        final FrameProcessor set = new FrameProcessor();
        set.dataSource = ImageSizeUtil.computeSize(signal.height, signal.width, 32);
        final EncoderSettings set2 = new EncoderSettings();
        set2.depth = 2;
        set2.mode = 3;
        set2.channels = 1;
        // Unlike the photo profile, the encoder uses mode 3 with one channel, is configured with
        // (true, 48), and is enabled.
        set2.configure(true, 48);
        set2.enabled = true;
        set.compoundSource = ParamTransform.wrap(set2);
        set.frameWriter = ProcessorWrapper.wrap(set2);
        set.outputSink = new Calibrator();
        set.mapper = new ProbeCommandBuilder();
        set.imageEnhancer = new ImageEnhancer.TunerMode(0);
        build.engine = set;
        return build;
    }

    ProbeConfig3 buildCompoundProfile(final java.lang.String muxMode) {
        final CameraParams.SensorParams signal = new CameraParams.SensorParams();
        signal.limit = 100000.0f;
        // The angle is derived from the ratio 31.68, and that same ratio is kept in rawValue with
        // flag set true. The two profiles above set the angle directly.
        signal.angle = MathUtil.ratioToAngle(31.68f);
        signal.flag = true;
        signal.rawValue = 31.68f;
        signal.width = 192;
        signal.height = 512;
        signal.gains[0] = 20000000.0f;
        signal.gains[1] = 10000000.0f;
        signal.gains[2] = 6666666.5f;
        signal.gains[3] = 4000000.0f;
        signal.levels[0] = 502;
        signal.levels[1] = 502;
        signal.levels[2] = 502;
        signal.levels[3] = 502;
        signal.rates[0] = 20.0f;
        signal.rates[1] = 40.0f;
        signal.rates[2] = 60.0f;
        signal.rates[3] = 100.0f;
        signal.maxFreq = 40000000.0f;
        signal.steps[0] = 2;
        signal.steps[1] = 4;
        signal.steps[2] = 6;
        signal.steps[3] = 10;
        signal.curve = new CurveBuilder(5).build();
        final CameraParams.AutoExposureParams gate = new CameraParams.AutoExposureParams();
        gate.mode = 0;
        gate.ratio = 1;
        gate.targetTable[0][0] = 6.0f;
        gate.targetTable[1][0] = 10.0f;
        gate.targetTable[2][0] = 20.0f;
        gate.targetTable[3][0] = 30.0f;
        gate.ctrlCount = 2;
        gate.altTable[0][0] = 6.0f;
        gate.altTable[1][0] = 10.0f;
        gate.altTable[2][0] = 20.0f;
        gate.altTable[3][0] = 30.0f;
        gate.minStep = 7.5f;
        gate.maxStep = 10.0f;
        // ulCount 3 matches the three offsets set below (0, 7, -7). The other profiles use ulCount
        // 1 with a single offset.
        gate.ulCount = 3;
        gate.offsets[0] = 0;
        gate.offsets[1] = 7;
        gate.offsets[2] = -7;
        final CameraParams.BModeParams config = new CameraParams.BModeParams();
        config.mode = 0;
        config.channels = 4;
        config.thresholds[0] = 10.0f;
        config.thresholds[1] = 15.0f;
        config.thresholds[2] = 25.0f;
        config.thresholds[3] = 35.0f;
        config.shift = 10;
        config.bins = 16;
        // 512 / 2 = 256, wider than the 204 span in the other two profiles.
        config.span = signal.height / 2;
        config.blockSize = 16;
        config.blockCount = 64;
        config.cycles = 4;
        config.frequencies[0] = 1250;
        config.frequencies[1] = 2000;
        config.frequencies[2] = 3200;
        config.frequencies[3] = 4000;
        config.scale = 5.0f;
        config.depth = 16;
        // count 5 matches the five offsets 0, 7, 12, -7 and -12, and stages below repeats the same
        // five values.
        config.count = 5;
        config.offsets[0] = 0;
        config.offsets[1] = 7;
        config.offsets[2] = 12;
        config.offsets[3] = -7;
        config.offsets[4] = -12;
        config.passes = 4;
        config.weights[0] = 10.0f;
        config.weights[1] = 15.0f;
        config.weights[2] = 25.0f;
        config.weights[3] = 35.0f;
        // weightCount 8 matches the eight widths filled at indexes 0–7.
        config.weightCount = 8;
        config.widths[0] = 1250;
        config.widths[1] = 2000;
        config.widths[2] = 3200;
        config.widths[3] = 4000;
        config.widths[4] = 2500;
        config.widths[5] = 4000;
        config.widths[6] = 6400;
        config.widths[7] = 8000;
        config.unitCount = 8;
        config.weightScale = 5.0f;
        config.stages = 5;
        config.stageOffsets[0] = 0;
        config.stageOffsets[1] = 7;
        config.stageOffsets[2] = 12;
        config.stageOffsets[3] = -7;
        config.stageOffsets[4] = -12;
        config.stageCount = 3;
        config.stageLevels[0] = 255;
        config.stageLevels[1] = 128;
        config.stageLevels[2] = 64;
        config.enabled = true;
        config.inverted = true;
        final CameraParams buildSetting = new CameraParams();
        buildSetting.sensor = signal;
        buildSetting.useSensor = true;
        buildSetting.autoExposure = gate;
        buildSetting.useAutoExposure = true;
        buildSetting.bMode = config;
        buildSetting.useBMode = true;
        final ProbeConfig3 build = buildSetting.build(muxMode);
        // The COMPOUND node is looked up in the graph that build() just produced, and its target
        // is enabled only if both exist. The cast throws if the target is not an ApertureItem.
        final ProbeNode target = (ProbeNode) build.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (target != null && target.getTarget() != null) {
            ((ApertureItem)target.getTarget()).setEnabled(true);
        }
        final FrameProcessor set = new FrameProcessor();
        set.dataSource = ImageSizeUtil.computeSize(signal.height, signal.width, 32);
        final EncoderSettings set2 = new EncoderSettings();
        // Only mode is set on this encoder. Depth, configure and enabled keep whatever
        // EncoderSettings starts with.
        set2.mode = 2;
        set.compoundSource = ParamTransform.wrap(set2);
        set.frameWriter = ProcessorWrapper.wrap(set2);
        set.outputSink = new Calibrator();
        set.mapper = new ProbeCommandBuilder();
        set.imageEnhancer = new ImageEnhancer.TunerMode(0);
        final CompounderRegistry compounder = new CompounderRegistry();
        final float[] array = new float[4];
        for (int i = 0; i < 4; ++i) {
            // Each entry is 770000 divided by the matching gain: 20000000 gives 0.0385, 10000000
            // gives 0.077, 6666666.5 gives about 0.1155, and 4000000 gives 0.1925. The same 770000
            // constant appears in ZoomControl.exposureTimeAt.
            array[i] = (float)(770000.0 / signal.gains[i]);
        }
        // The filter bank is built from this profile's width 192, height 512, limit 100000 and
        // angle, plus 7.0, the four values above, and 1.0.
        compounder.registerMaster(new ChannelFilterBank(signal.width, signal.height, signal.limit, signal.angle, 7.0f, array, 1.0f));
        // Only this profile sets a compound filter on its frame processor.
        set.compoundFilter = compounder;
        build.engine = set;
        return build;
    }

    ProbeEntry buildDualPipeline(final java.lang.String tableId) {
        // Each config key is the table id, a dot, then the config-kind string, so the two profiles
        // get distinct keys under one table id.
        final java.lang.String s = tableId + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        final java.lang.String s2 = tableId + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();
        final ProbeConfig3 build0 = this.buildPhotoProfile(s);
        final ProbeConfig3 buildInPa = this.buildVideoProfile(s2);
        final ParamGraph graph0 = build0.mode;
        final ParamGraph graph2 = buildInPa.mode;
        final List list = new ArrayList();
        list.add(build0);
        list.add(buildInPa);
        // Both configs go into one channel group, and a FocusControl2 binds each profile's graph
        // under the matching kind name. It is added as a child of the group.
        final ChannelGroup dataSink = new ChannelGroup(true, false, list, false);
        final FocusControl2 focus2 = new FocusControl2();
        focus2.bind(graph0, FocusControl2.BindKind.DEFAULT.toString());
        focus2.bind(graph2, FocusControl2.BindKind.BUILD_IN_PA.toString());
        dataSink.addChild(focus2);
        final ParamGraph graph = ParamGraph.of(new ProbeNode[] { dataSink });
        // The entry keeps the group's graph along with both configs, in the same order as the
        // list.
        return new ProbeEntry(tableId, graph, build0, buildInPa);
    }

    ProbeEntry buildSinglePipeline(final java.lang.String tableId) {
        // String concatenation calls toString on DEFAULT implicitly, so the key takes the same
        // form as in buildDualPipeline.
        final ProbeConfig3 build = this.buildCompoundProfile(tableId + "." + ProbeConfig3.ConfigKind.DEFAULT);
        final ParamGraph graph = build.mode;
        final List list = new ArrayList();
        list.add(build);
        // The first flag is false here but true in the dual pipeline. The group holds only the
        // compound config.
        final ChannelGroup dataSink = new ChannelGroup(false, false, list, false);
        final FocusControl2 focus2 = new FocusControl2();
        focus2.bind(graph, FocusControl2.BindKind.DEFAULT.toString());
        dataSink.addChild(focus2);
        return new ProbeEntry(tableId, ParamGraph.of(new ProbeNode[] { dataSink }), build);
    }
}
