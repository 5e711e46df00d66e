/*
 * Builds the device description for a second wireless probe model, following the same construction
 * order: identifier from the name, one probe entry, then the parameter graph over infos. Its
 * pipeline adds B-mode and display sections to sensor and auto-exposure, activates the compound
 * aperture when the built mode exposes one, and sizes images per scan mode. It also wires encoder
 * settings and threshold-based compounding into the frame processor. Sessions get a parameter
 * store from a fresh device chain and storage from ComponentFactory whose decoder is ToneCurve.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;

public class Sl6cPrinter extends ProbeBase {
    Sl6cPrinter(String name) {
        var index = name.indexOf(" ");
        // Unlike the other model, the identifier is upper-cased. For example, "WL a-xy9" gives
        // index 2, variant 'a' and deviceId "WLPXY9".
        this.deviceId = ("WLP" + name.substring(index + 3)).toUpperCase();
        this.modelName = "SL-6C";
        this.variant = name.charAt(index + 1);
        this.name = name;
        var info = createProbeSession(ProbeType.PROBE_WIFI + "." + baseKey() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT);
        this.infos = new ArrayList<>();
        this.infos.add(info);
        this.graph = createDeviceChain();
    }

    @Override
    public ProbeSession createTransport(Config config) {
        var s = new DefaultProbeSession(config);
        s.setParameterStore(ResultRegistry.fromPipeline(createDeviceChain()));
        var sc = ComponentFactory.create();
        sc.decoder = new Sl6cPrinter.ToneCurve();
        s.setStorage(sc);
        s.probe = this;
        return s;
    }

    @Override
    protected Config defaultHost() {
        return new DefaultConfig();
    }

    public ParamGraph createDeviceChain() {
        ProbeNode root = new OptionListParam(false,
                false, infos, 0);
        var table = new LinkTable();
        root.addChild(table);
        // transducer
        var cfg = infos.get(0);
        table.register(cfg.config, LinkTable.LinkKind.TRANS_DEFAULT.toString());
        // 自动模式
        var auto = new AutoControl(true, true, false);
        return ParamGraph.of(
                new WifiChannelConfig(true, false,
                        ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(),
                        parseChannels(name)), auto, root);
    }

    /**
     * Ignores gain and depends only on depthLimit: +7 at exactly 144, -7 at exactly 160, and 0 for
     * every other value.
     */
    public static class ToneCurve implements GainCurve {
        @Override
        public float toneCompensation(int gain, int depthLimit) {
            if (depthLimit == 144) return 7;
            if (depthLimit == 160) return -7;
            return 0;
        }
    }

    /**
     * Same shape as the other model's entry builder, except the graph is built from the channel
     * group alone.
     */
    ProbeEntry createProbeSession(String uuid) {
        var probeTask = buildEncoderPipeline(uuid + "." + ProbeConfig3.ConfigKind.DEFAULT);
        var config = new ArrayList<ProbeConfig3>();
        config.add(probeTask);
        var p = probeTask.mode;
        ProbeNode child = new ChannelGroup(false, false, config, false);
        var fc = new FocusControl2();
        fc.bind(p, FocusControl2.BindKind.DEFAULT.toString());
        child.addChild(fc);
        ParamGraph pp = ParamGraph.of(child);
        return new ProbeEntry(uuid, pp, probeTask);
    }

    ProbeConfig3 buildEncoderPipeline(String uuid) {
        var sensor = new CameraParams.SensorParams();
        sensor.frequency = 100000.0f;
        // Both the angle and refClock derive from the same 38.4 figure.
        sensor.angle = MathUtil.ratioToAngle(38.4f);
        sensor.enabled = true;
        sensor.refClock = 38.4f;
        sensor.height = 128;
        sensor.width = 512;
        // Frequencies, sample counts, depths and delays are parallel four-entry tables indexed by
        // preset; each delay is the depth divided by ten, except the last (8), as in the model's
        // other tables.
        sensor.frequencies[0] = 20000000f;
        sensor.frequencies[1] = 10000000f;
        sensor.frequencies[2] = 6666666.5f;
        sensor.frequencies[3] = 4000000f;
        sensor.sampleCounts[0] = 502;
        sensor.sampleCounts[1] = 502;
        sensor.sampleCounts[2] = 502;
        sensor.sampleCounts[3] = 502;
        sensor.depths[0] = 20f;
        sensor.depths[1] = 40f;
        sensor.depths[2] = 60f;
        sensor.depths[3] = 100f;
        sensor.samplingRate = 40000000f;
        sensor.delays[0] = 2;
        sensor.delays[1] = 4;
        sensor.delays[2] = 6;
        sensor.delays[3] = 8;
        var builder = new CurveBuilder(5);
        // Replaces the curve array with the builder's result instead of copying into the existing
        // one.
        sensor.curve = builder.build();
        var ae = new CameraParams.AutoExposureParams();
        ae.mode = 0;
        // Two columns per row, and each row's second value is larger than its first.
        ae.columns = 2;
        ae.thresholds[0][0] = 6f;
        ae.thresholds[0][1] = 15f;
        ae.thresholds[1][0] = 9f;
        ae.thresholds[1][1] = 20f;
        ae.thresholds[2][0] = 12f;
        ae.thresholds[2][1] = 25f;
        ae.thresholds[3][0] = 15f;
        ae.thresholds[3][1] = 30f;
        ae.levelColumns = 2;
        ae.levels[0][0] = 4f;
        ae.levels[0][1] = 9f;
        ae.levels[1][0] = 9f;
        ae.levels[1][1] = 15f;
        ae.levels[2][0] = 9f;
        ae.levels[2][1] = 20f;
        ae.levels[3][0] = 12f;
        ae.levels[3][1] = 25f;
        ae.attack = 7.5f;
        ae.release = 10.0f;
        // steps = 3 matches the three offsets filled below: 0, +7 and -7.
        ae.steps = 3;
        ae.offsets[0] = 0;
        ae.offsets[1] = 7;
        ae.offsets[2] = -7;
        // B Mode parameters
        var bmode = new CameraParams.BModeParams();
        bmode.startIndex = 0;
        bmode.endIndex = 4;
        bmode.gainTable[0] = 6f;
        bmode.gainTable[1] = 12f;
        bmode.gainTable[2] = 20f;
        bmode.gainTable[3] = 25f;
        bmode.pulseCount = 10;
        bmode.burstCount = 16;
        // Half the sensor width: 512 / 2 = 256.
        bmode.lineWidth = sensor.width / 2;
        bmode.lines = 16;
        bmode.depthLimit = 64;
        bmode.filterLength = 4;
        bmode.frequencies[0] = 1250;
        bmode.frequencies[1] = 2000;
        bmode.frequencies[2] = 3200;
        bmode.frequencies[3] = 4000;
        bmode.frequencyScale = 6.6666665f;
        bmode.bandCount = 16;
        // phaseCount = 5 matches the five phase offsets filled, and gainSteps = 5 likewise matches
        // the five gain offsets.
        bmode.phaseCount = 5;
        bmode.phaseOffsets[0] = 0;
        bmode.phaseOffsets[1] = 7;
        bmode.phaseOffsets[2] = 12;
        bmode.phaseOffsets[3] = -7;
        bmode.phaseOffsets[4] = -12;
        bmode.spreadCount = 4;
        bmode.spreadTable[0] = 6f;
        bmode.spreadTable[1] = 12f;
        bmode.spreadTable[2] = 20f;
        bmode.spreadTable[3] = 25f;
        bmode.spreadLength = 8;
        bmode.spreadFrequencies[0] = 1250;
        bmode.spreadFrequencies[1] = 2000;
        bmode.spreadFrequencies[2] = 3200;
        bmode.spreadFrequencies[3] = 4000;
        // Entries 4 to 7 are the first four frequencies doubled: 1250 to 2500, 2000 to 4000, 3200
        // to 6400, 4000 to 8000.
        bmode.spreadFrequencies[4] = 2500;
        bmode.spreadFrequencies[5] = 4000;
        bmode.spreadFrequencies[6] = 6400;
        bmode.spreadFrequencies[7] = 8000;
        bmode.windowSize = 8;
        bmode.windowScale = 6.6666665f;
        bmode.windowCount = 4;
        bmode.windowGains[0] = 5.0f;
        bmode.windowGains[1] = 5.0f;
        bmode.windowGains[2] = 5.0f;
        bmode.windowGains[3] = 4.4444447f;
        bmode.gainSteps = 5;
        bmode.gainOffsets[0] = 0;
        bmode.gainOffsets[1] = 7;
        bmode.gainOffsets[2] = 12;
        bmode.gainOffsets[3] = -7;
        bmode.gainOffsets[4] = -12;
        bmode.gainIndexMax = 3;
        bmode.palette[0] = 255;
        bmode.palette[1] = 128;
        bmode.palette[2] = 64;
        bmode.invert = true;
        bmode.smooth = true;
        // Display parameters
        var display = new CameraParams.DisplayParams();
        display.displayWidth = 256;
        display.displayHeight = 128;
        display.tileWidth = 32;
        display.tileHeight = 128;
        display.tileStep = 32;
        // 组装所有参数并生成流水线
        var params = new CameraParams();
        params.sensor = sensor;
        params.sensorEnabled = true;
        params.autoExposure = ae;
        params.autoExposureEnabled = true;
        params.bMode = bmode;
        params.bModeEnabled = true;
        params.display = display;
        params.displayEnabled = true;
        var config = params.build(uuid);
        // Stays null unless the built mode has a COMPOUND node with a target. That target is cast
        // to ApertureItem, so a target of another type throws ClassCastException.
        ApertureItem cei = null;
        var compound = (ProbeNode) config.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.getTarget() != null) {
            cei = (ApertureItem) compound.getTarget();
            cei.setActive(true);
        }

        var processor = new FrameProcessor();
        var imsize = new ImageSizeUtil();
        // B and BM images are 512 by 256 with 0 as the last argument; BC, BP and BD use the sensor
        // grid, 512 by 128 with 32.
        imsize.add(ProbeConstants.ScanMode.MODE_B.toString(),
                sensor.width, 256, 0);
        imsize.add(ProbeConstants.ScanMode.MODE_BM.toString(),
                sensor.width, 256, 0);
        imsize.add(ProbeConstants.ScanMode.MODE_BC.toString(),
                sensor.width, sensor.height, 32);
        imsize.add(ProbeConstants.ScanMode.MODE_BP.toString(),
                sensor.width, sensor.height, 32);
        imsize.add(ProbeConstants.ScanMode.MODE_BD.toString(),
                sensor.width, sensor.height, 32);
        processor.dataSource = imsize;
        EncoderSettings settings = new EncoderSettings();
        settings.channels = 2;
        settings.bytesPerPixel = 2;
        settings.configure(false, -1);
        settings.interleaved = false;
        processor.compoundSource = ParamTransform.wrap(settings);
        processor.frameWriter = ProcessorWrapper.wrap(settings);
        processor.outputSink = new Calibrator();
        processor.mapper = new ProbeCommandBuilder();
        processor.imageEnhancer = new SwitchableEnhancer(1);
        CompounderRegistry registry = new CompounderRegistry();
        // Each offset is 770000 divided by the matching sensor frequency. For example, 770000 /
        // 20,000,000 = 0.0385, 770000 / 10,000,000 = 0.077, 770000 / 6,666,666.5 ≈ 0.1155 and
        // 770000 / 4,000,000 = 0.1925. A zero frequency would yield infinity.
        double baseFrequency = 770000.0;
        float base;
        float[] offsets = new float[4];
        for (int i = 0; i < 4; i++) {
            base = (float) (baseFrequency / sensor.frequencies[i]);
            offsets[i] = base;
        }
        // The master is sized from the sensor height (128), while procB uses the display width
        // (256). procB is registered only for B and BM, the two modes given 256-row images above.
        ThresholdProcessor master = new ThresholdProcessor(sensor.height, sensor.width, sensor.frequency,
                sensor.angle, 7.0f, offsets,
                1.0f);
        ThresholdProcessor procB = new ThresholdProcessor(display.displayWidth, sensor.width, sensor.frequency,
                sensor.angle, 7.0f, offsets,
                1.0f);
        registry.registerMaster(master);
        registry.register(procB, ProbeConstants.ScanMode.MODE_B.toString());
        registry.register(procB, ProbeConstants.ScanMode.MODE_BM.toString());
        processor.compoundFilter = registry;

        config.engine = processor;

        return config;
    }

}
