/*
 * Models a probe device whose constructor derives an id and a type code from the advertised name
 * and then assembles two pipelines: one offering a choice of two configurations built by the wide
 * and narrow profile methods, and one holding the single compound profile. buildGraph joins a
 * channel configuration, an auto control and a selector over those pipelines into the device
 * graph. buildSession builds a fresh graph per session and attaches storage whose decoder is the
 * nibble-based gain curve. Each profile method fills sensor, auto-exposure and B-mode parameters,
 * lets CameraParams build the config, then attaches a frame processor.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class WifiProbeDevice3 extends ProbeBase {
    WifiProbeDevice3(String name) {
        // The id is "UXH" plus the name from three characters past the first space, upper-cased:
        // for "X ab1234" the space is at 1, substring(4) is "1234" and the id is "UXH1234". With
        // no space, the index is -1 and the substring starts at 2; a name too short for either
        // index throws StringIndexOutOfBoundsException.
        int index = name.indexOf(" ");
        deviceId = ("UXH" + name.substring(index + 3)).toUpperCase();

        modelName = "UX-8HS";

        // The type code is the character right after the first space ('a' for "X ab1234"), or the
        // first character when there is no space.
        typeCode = name.charAt(index + 1);
        rawName = name;

        // create pipeline
        String moduleA = ProbeType.PROBE_WIFI.toString() + "." + this.suffix() + "." + ProbeEntry.EntryKey.TRANS_A.toString();
        String moduleB = ProbeType.PROBE_WIFI.toString() + "." + this.suffix() + "." + ProbeEntry.EntryKey.TRANS_B.toString();

        // The first pipeline gets two configurations and the second gets one; both module tags
        // share the device suffix and differ only in the trailing entry key.
        ProbeEntry entryA = createFullPipeline(moduleA);
        ProbeEntry entryB = createSimplePipeline(moduleB);

        // add entries to pipelines
        pipelines = new ArrayList<>();
        // buildGraph reads index 0 as the TRANS_A graph and index 1 as TRANS_B, so this order is
        // required, and the list must be filled before buildGraph runs.
        pipelines.add(entryA);
        pipelines.add(entryB);

        // create graph
        graph = buildGraph();
    }

    @Override
    public ImagingSession buildSession(Config config) {
        ProbeSession session = new ProbeSession(config);

        // Each session's parameter store comes from a newly built graph, not from the graph field
        // set in the constructor.
        session.setParameterStore(ResultRegistry.fromPipeline(buildGraph()));

        ProbeConfig storage = ComponentFactory.create();

        storage.decoder = new ProbeGainCurve();

        session.setStorage(storage);
        session.device = this;
        return session;
    }

    @Override
    public Config createConfig() {
        return new DefaultConfig();
    }

    static class ProbeGainCurve implements GainCurve {
        @Override
        public float gain(int code, int i) {
            // only the low nibble selects the gain
            int i2 = i & 0xf;
            // Only code 1 yields non-zero gain: a low nibble of 1 gives 7 and 3 gives -7, so i =
            // 0x13 masks to 3 and returns -7; all other inputs return 0.
            if (code == 1) {
                if (i2 == 1) return 7f;
                if (i2 == 3) return -7;
            }
            return 0f;
        }
    }

    public ParamGraph buildGraph() {
        List<ProbeEntry> entries = pipelines;

        // Selector over the pipelines, starting at index 0; its LinkTable child pairs each
        // pipeline's graph with a link kind.
        ProbeNode entryControl = new OptionListParam(false, true, entries, 0);

        LinkTable bindings = new LinkTable();
        entryControl.addChild(bindings);

        // The casts and get calls need at least two ProbeEntry items, or an exception is thrown.
        ParamGraph mmA = ((ProbeEntry) entries.get(0)).graph;
        ParamGraph mmB = ((ProbeEntry) entries.get(1)).graph;
        bindings.put(mmA, LinkTable.LinkKind.TRANS_A.toString());
        bindings.put(mmB, LinkTable.LinkKind.TRANS_B.toString());

        AutoControl auto = new AutoControl(true, true, false);
        // The device graph is the channel config (with the model parsed from rawName), then the
        // auto control, then the pipeline selector.
        return ParamGraph.of(
                new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_3235.toString(), parseModel(rawName)),
                auto,
                entryControl
        );
    }

    /**
     * Fills sensor, auto-exposure and B-mode parameters, builds the config from them under the
     * given tag, then attaches a frame processor with the encoder disabled.
     */
    ProbeConfig3 buildWideProfile(String tag) {
        final CameraParams.SensorParams sensor = new CameraParams.SensorParams();

        // set sensor parameters
        sensor.angle = 45.f;
        sensor.scale = 1.0454522f;
        sensor.flag = false;
        sensor.rows = 192;
        sensor.cols = 512;
        // Each rate equals maxRate divided by the level at the same index: 40000000 / 9 =
        // 4.4444445E6, / 16 = 2500000, / 24 = 1.6666666E6, / 31 = 1.2903226E6. Changing a level
        // without its rate breaks that match.
        sensor.rates[0] = 4.4444445E6f;
        sensor.rates[1] = 2500000;
        sensor.rates[2] = 1.6666666E6f;
        sensor.rates[3] = 1.2903226E6f;

        sensor.counts[0] = 512;
        sensor.counts[1] = 512;
        sensor.counts[2] = 512;
        sensor.counts[3] = 512;

        sensor.depths[0] = 90;
        sensor.depths[1] = 160;
        sensor.depths[2] = 240;
        sensor.depths[3] = 305;

        sensor.maxRate = 40000000;

        sensor.levels[0] = 9;
        sensor.levels[1] = 16;
        sensor.levels[2] = 24;
        sensor.levels[3] = 31;

        sensor.curve = new CurveBuilder(5).build();

        final CameraParams.AutoExposureParams exposure = new CameraParams.AutoExposureParams();

        // set exposure parameters
        exposure.start = 1;
        exposure.end = 1;

        // Thresholds and limits get the same four values, one per step index.
        exposure.thresholds[0][0] = 40;
        exposure.thresholds[1][0] = 60;
        exposure.thresholds[2][0] = 80;
        exposure.thresholds[3][0] = 100;

        exposure.count = 1;

        exposure.limits[0][0] = 40;
        exposure.limits[1][0] = 60;
        exposure.limits[2][0] = 80;
        exposure.limits[3][0] = 100;

        exposure.step = 1;
        exposure.offsets[0] = 0;

        exposure.gainLow = 3.2f;
        exposure.gainHigh = 4.0f;

        final CameraParams.BModeParams bmode = new CameraParams.BModeParams();

        bmode.mode = 1;
        bmode.bands = 4;

        bmode.thresholds[0] = 40;
        bmode.thresholds[1] = 60;
        bmode.thresholds[2] = 80;
        bmode.thresholds[3] = 100;

        bmode.lines = 20;
        bmode.width = 16;
        // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204.
        bmode.samples = sensor.cols * 2 / 5;
        bmode.stride = 16;
        bmode.lineCount = 64;
        bmode.passes = 4;

        bmode.frequencies[0] = 1250;
        bmode.frequencies[1] = 1600;
        bmode.frequencies[2] = 2500;
        bmode.frequencies[3] = 3200;

        bmode.gain = 2.5f;
        bmode.blockSize = 16;
        bmode.repeats = 1;

        bmode.shifts[0] = 0;
        bmode.groups = 4;

        bmode.levels[0] = 40;
        bmode.levels[1] = 60;
        bmode.levels[2] = 80;
        bmode.levels[3] = 100;
        bmode.count = 4;

        bmode.pulses[0] = 1250;
        bmode.pulses[1] = 1600;
        bmode.pulses[2] = 2500;
        bmode.pulses[3] = 3200;
        bmode.span = 8;
        bmode.ratio = 2.5f;
        bmode.phase = 1;
        bmode.phaseTable[0] = 0;
        bmode.taps = 3;
        bmode.weights[0] = 255;
        bmode.weights[1] = 128;
        bmode.weights[2] = 64;
        bmode.useCurve = true;
        bmode.invert = false;

        final CameraParams context = new CameraParams();

        context.sensor = sensor;
        context.hasSensor = true;

        context.autoExposure = exposure;
        context.hasAutoExposure = true;

        context.bMode = bmode;
        context.hasBMode = true;

        ProbeConfig3 config = context.build(tag);
        final FrameProcessor engine = new FrameProcessor();

        final ImageSizeInfo size = ImageSizeUtil.compute(sensor.cols, sensor.rows, 32);
        engine.dataSource = size;

        EncoderSettings compound = new EncoderSettings();

        compound.depth = 2;
        compound.mode = 2;
        // Here the encoder is configured off with -1 and left disabled, while the narrow profile
        // enables it with 48.
        compound.configure(false, -1);
        compound.enabled = false;

        engine.compoundSource = ParamTransform.wrap(compound);
        engine.frameWriter = ProcessorWrapper.wrap(compound);
        engine.outputSink = new Calibrator();
        engine.mapper = new ProbeCommandBuilder();
        // The enhancer index is 1 here, 0 in the narrow profile and 1 in the compound one.
        engine.imageEnhancer = new SwitchableEnhancer(1);

        config.engine = engine;

        return config;
    }

    /**
     * Same structure as buildWideProfile but with 128 rows, angle 12, levels 9 to 20, 48 lines,
     * and the encoder enabled.
     */
    ProbeConfig3 buildNarrowProfile(String tag) {

        final CameraParams.SensorParams sensor = new CameraParams.SensorParams();

        // set sensor parameters
        sensor.angle = 12.f;
        sensor.scale = 1.3962634f;
        sensor.flag = false;
        sensor.rows = 128;
        sensor.cols = 512;
        // Rates again equal maxRate over the matching level: 40000000 / 12 = 3.3333332E6 and
        // 40000000 / 20 = 2000000.
        sensor.rates[0] = 4.4444445E6f;
        sensor.rates[1] = 3.3333332E6f;
        sensor.rates[2] = 2500000;
        sensor.rates[3] = 2000000;

        sensor.counts[0] = 512;
        sensor.counts[1] = 512;
        sensor.counts[2] = 512;
        sensor.counts[3] = 512;

        sensor.depths[0] = 90;
        sensor.depths[1] = 120;
        sensor.depths[2] = 160;
        sensor.depths[3] = 200;

        sensor.maxRate = 40000000;

        sensor.levels[0] = 9;
        sensor.levels[1] = 12;
        sensor.levels[2] = 16;
        sensor.levels[3] = 20;

        sensor.curve = new CurveBuilder(5).build();

        final CameraParams.AutoExposureParams exposure = new CameraParams.AutoExposureParams();

        // set exposure parameters
        exposure.start = 1;
        exposure.end = 1;

        // Thresholds, limits and B-mode levels come in pairs (50, 50, 80, 80) rather than four
        // distinct steps.
        exposure.thresholds[0][0] = 50;
        exposure.thresholds[1][0] = 50;
        exposure.thresholds[2][0] = 80;
        exposure.thresholds[3][0] = 80;

        exposure.count = 1;

        exposure.limits[0][0] = 50;
        exposure.limits[1][0] = 50;
        exposure.limits[2][0] = 80;
        exposure.limits[3][0] = 80;

        exposure.step = 1;
        exposure.offsets[0] = 0;

        exposure.gainLow = 3.2f;
        exposure.gainHigh = 4.0f;

        final CameraParams.BModeParams bmode = new CameraParams.BModeParams();

        bmode.mode = 1;
        bmode.bands = 4;

        bmode.thresholds[0] = 50;
        bmode.thresholds[1] = 50;
        bmode.thresholds[2] = 80;
        bmode.thresholds[3] = 80;

        bmode.lines = 20;
        bmode.width = 16;
        // Also 204 by integer division, since cols is 512 as in the wide profile.
        bmode.samples = sensor.cols * 2 / 5;
        bmode.stride = 16;
        bmode.lineCount = 48;
        bmode.passes = 4;

        bmode.frequencies[0] = 2000;
        bmode.frequencies[1] = 3200;
        bmode.frequencies[2] = 4000;
        bmode.frequencies[3] = 5000;

        bmode.gain = 2.5f;
        bmode.blockSize = 16;
        bmode.repeats = 1;

        bmode.shifts[0] = 0;
        bmode.groups = 4;

        bmode.levels[0] = 50;
        bmode.levels[1] = 50;
        bmode.levels[2] = 80;
        bmode.levels[3] = 80;
        bmode.count = 4;

        bmode.pulses[0] = 2000;
        bmode.pulses[1] = 2500;
        bmode.pulses[2] = 3200;
        bmode.pulses[3] = 4000;
        bmode.span = 8;
        bmode.ratio = 2.5f;
        bmode.phase = 1;
        bmode.phaseTable[0] = 0;
        bmode.taps = 3;
        bmode.weights[0] = 255;
        bmode.weights[1] = 128;
        bmode.weights[2] = 64;
        bmode.useCurve = true;
        bmode.invert = false;

        final CameraParams context = new CameraParams();

        context.sensor = sensor;
        context.hasSensor = true;

        context.autoExposure = exposure;
        context.hasAutoExposure = true;

        context.bMode = bmode;
        context.hasBMode = true;

        ProbeConfig3 config = context.build(tag);
        final FrameProcessor engine = new FrameProcessor();

        final ImageSizeInfo size = ImageSizeUtil.compute(sensor.cols, sensor.rows, 32);
        engine.dataSource = size;

        EncoderSettings compound = new EncoderSettings();

        compound.depth = 2;
        compound.mode = 3;
        compound.level = 1;
        // Unlike the wide profile, the encoder is configured on with 48 (the same value as
        // lineCount) and enabled.
        compound.configure(true, 48);
        compound.enabled = true;

        engine.compoundSource = ParamTransform.wrap(compound);
        engine.frameWriter = ProcessorWrapper.wrap(compound);
        engine.outputSink = new Calibrator();
        engine.mapper = new ProbeCommandBuilder();
        engine.imageEnhancer = new SwitchableEnhancer(0);

        config.engine = engine;

        return config;
    }

    /**
     * Builds the only configuration of the simple pipeline: higher rates and shorter depths,
     * five-entry shift and phase tables, eight pulses, and a filter bank on the frame processor.
     */
    ProbeConfig3 buildCompoundProfile(String tag) {
        final CameraParams.SensorParams sensor = new CameraParams.SensorParams();

        // set sensor parameters
        sensor.angle = 100000.f;
        // The same 31.68 feeds scale (through MathUtil.ratioToAngle) and offset, so the two stay
        // consistent only if edited together.
        sensor.scale = MathUtil.ratioToAngle(31.68f);
        sensor.flag = true;
        sensor.offset = 31.68f;

        sensor.rows = 192;
        sensor.cols = 512;
        // Rates follow maxRate over level as in the other profiles, from 40000000 / 2 = 20000000
        // to 40000000 / 10 = 4000000.
        sensor.rates[0] = 20000000;
        sensor.rates[1] = 10000000;
        sensor.rates[2] = 6.6666665E6f;
        sensor.rates[3] = 4000000;

        sensor.counts[0] = 502;
        sensor.counts[1] = 502;
        sensor.counts[2] = 502;
        sensor.counts[3] = 502;

        sensor.depths[0] = 20;
        sensor.depths[1] = 40;
        sensor.depths[2] = 60;
        sensor.depths[3] = 100;

        sensor.maxRate = 40000000;

        sensor.levels[0] = 2;
        sensor.levels[1] = 4;
        sensor.levels[2] = 6;
        sensor.levels[3] = 10;

        sensor.curve = new CurveBuilder(5).build();

        final CameraParams.AutoExposureParams exposure = new CameraParams.AutoExposureParams();

        // set exposure parameters
        exposure.start = 0;
        exposure.end = 1;

        exposure.thresholds[0][0] = 6;
        exposure.thresholds[1][0] = 10;
        exposure.thresholds[2][0] = 20;
        exposure.thresholds[3][0] = 30;

        exposure.count = 2;

        exposure.limits[0][0] = 6;
        exposure.limits[1][0] = 10;
        exposure.limits[2][0] = 20;
        exposure.limits[3][0] = 30;

        exposure.gainLow = 7.5f;
        exposure.gainHigh = 10.0f;

        // step 3 matches the three offsets filled below: 0, 7 and -7.
        exposure.step = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = 7;
        exposure.offsets[2] = -7;

        final CameraParams.BModeParams bmode = new CameraParams.BModeParams();

        bmode.mode = 0;
        bmode.bands = 4;

        bmode.thresholds[0] = 10;
        bmode.thresholds[1] = 15;
        bmode.thresholds[2] = 25;
        bmode.thresholds[3] = 35;

        bmode.lines = 10;
        bmode.width = 16;
        // Half of cols: 512 / 2 = 256.
        bmode.samples = sensor.cols / 2;
        bmode.stride = 16;
        bmode.lineCount = 64;
        bmode.passes = 4;

        bmode.frequencies[0] = 1250;
        bmode.frequencies[1] = 2000;
        bmode.frequencies[2] = 3200;
        bmode.frequencies[3] = 4000;

        bmode.gain = 5.0f;
        bmode.blockSize = 16;
        // repeats 5 matches the five shifts below, and phase 5 matches the five phaseTable entries
        // with the same values.
        bmode.repeats = 5;

        bmode.shifts[0] = 0;
        bmode.shifts[1] = 7;
        bmode.shifts[2] = 12;
        bmode.shifts[3] = -7;
        bmode.shifts[4] = -12;
        bmode.groups = 4;

        bmode.levels[0] = 10;
        bmode.levels[1] = 15;
        bmode.levels[2] = 25;
        bmode.levels[3] = 35;
        // count 8 matches the eight pulses filled below.
        bmode.count = 8;

        bmode.pulses[0] = 1250;
        bmode.pulses[1] = 2000;
        bmode.pulses[2] = 3200;
        bmode.pulses[3] = 4000;
        bmode.pulses[4] = 2500;
        bmode.pulses[5] = 4000;
        bmode.pulses[6] = 6400;
        bmode.pulses[7] = 8000;
        bmode.span = 8;
        bmode.ratio = 5.0f;
        bmode.phase = 5;

        bmode.phaseTable[0] = 0;
        bmode.phaseTable[1] = 7;
        bmode.phaseTable[2] = 12;
        bmode.phaseTable[3] = -7;
        bmode.phaseTable[4] = -12;

        bmode.taps = 3;
        bmode.weights[0] = 255;
        bmode.weights[1] = 128;
        bmode.weights[2] = 64;

        bmode.useCurve = true;
        bmode.invert = true;

        final CameraParams context = new CameraParams();

        context.sensor = sensor;
        context.hasSensor = true;

        context.autoExposure = exposure;
        context.hasAutoExposure = true;

        context.bMode = bmode;
        context.hasBMode = true;

        ProbeConfig3 config = context.build(tag);
        // Enables the compound feature when the built config's graph has that node and its target
        // is available, which with ProbeNode's getTarget means not suppressed and ready. The cast
        // expects that target to be an ApertureItem.
        ProbeNode compound = (ProbeNode) config.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.getTarget() != null)
            ((ApertureItem) compound.getTarget()).setEnabled(true);

        final FrameProcessor engine = new FrameProcessor();

        final ImageSizeInfo size = ImageSizeUtil.compute(sensor.cols, sensor.rows, 32);
        engine.dataSource = size;

        EncoderSettings compound1 = new EncoderSettings();

        // Only mode is set on this encoder; depth, configure and enabled keep whatever
        // EncoderSettings starts with.
        compound1.mode = 2;

        engine.compoundSource = ParamTransform.wrap(compound1);
        engine.frameWriter = ProcessorWrapper.wrap(compound1);
        engine.outputSink = new Calibrator();
        engine.mapper = new ProbeCommandBuilder();
        engine.imageEnhancer = new SwitchableEnhancer(1);

        final float[] depths = new float[4];

        // Each depth is 770000 divided by the rate at that index: 0.0385, 0.077, about 0.1155 and
        // 0.1925 for the four rates above.
        for (int i = 0; i < 4; i++)
            depths[i] = (float) (770000.0 / sensor.rates[i]);

        // The filter bank takes the 192 by 512 sensor grid, its angle and scale, the constant 7.0,
        // the depths just computed and 1.0.
        engine.compoundFilter = new ChannelFilterBank(sensor.rows, sensor.cols,
                sensor.angle,
                sensor.scale,
                7.0f, depths, 1.0f);

        config.engine = engine;

        return config;
    }

    ProbeEntry createFullPipeline(String tag) {
        // config1
        String configTag1 = tag + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        String configTag2 = tag + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();

        ProbeConfig3 config1 = buildWideProfile(configTag1);
        ProbeConfig3 config2 = buildNarrowProfile(configTag2);

        ParamGraph mmA = config1.mode;
        ParamGraph mmB = config2.mode;

        List<ProbeConfig3> configs = new ArrayList<>();
        configs.add(config1);
        configs.add(config2);

        // Groups both configs; the FocusControl2 child binds config1's graph to DEFAULT and
        // config2's to BUILD_IN_PA, in the same order as the list.
        ProbeNode flagControl = new ChannelGroup(true, false, configs, false);

        FocusControl2 bindings = new FocusControl2();
        bindings.put(mmA, FocusControl2.BindKind.DEFAULT.toString());
        bindings.put(mmB, FocusControl2.BindKind.BUILD_IN_PA.toString());

        flagControl.addChild(bindings);

        ParamGraph mm = ParamGraph.of(flagControl);

        // The entry keeps the tag, the single-node selector graph and both configs.
        return new ProbeEntry(tag, mm, config1, config2);
    }

    ProbeEntry createSimplePipeline(String tag) {
        // config
        String configTag = tag + "." + ProbeConfig3.ConfigKind.DEFAULT;
        ProbeConfig3 config = buildCompoundProfile(configTag);
        ParamGraph mmA = config.mode;

        List<ProbeConfig3> configs = new ArrayList<>();
        configs.add(config);

        // Single-config group; its first flag is false where the full pipeline passes true.
        ProbeNode flagControl = new ChannelGroup(false, false, configs, false);

        FocusControl2 bindings = new FocusControl2();
        bindings.put(mmA, FocusControl2.BindKind.DEFAULT.toString());

        flagControl.addChild(bindings);

        ParamGraph mm = ParamGraph.of(flagControl);

        return new ProbeEntry(tag, mm, config);
    }
}
