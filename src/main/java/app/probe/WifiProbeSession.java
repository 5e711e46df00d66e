/*
 * Builds a Wi-Fi probe device from a source string, along with its parameter graphs and imaging
 * configuration. The constructor parses the device name and channel id, then creates a single
 * ProbeEntry through createEntry and buildProbeConfig. It then builds the pipeline graph.
 * buildSession wires a plain ProbeSession to a parameter table from a freshly built pipeline and
 * to storage that decodes gain with WifiGainCurve. buildProbeConfig fills the sensor,
 * auto-exposure, B-mode and display parameter groups, builds the config, and attaches a
 * FrameProcessor carrying image sizes, encoder, enhancer and compound filters.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class WifiProbeSession extends ProbeBase {


    WifiProbeSession(String source) {

        // The first space splits the source. The channel character sits right after the space, and
        // the name text starts three characters past it. Example: "ab c-xyz" has the space at
        // index 2, giving channel 'c' and device name "WHPXYZ".
        int index = source.indexOf(" ");
        this.deviceName = ("WHP" + source.substring(index + 3)).toUpperCase();
        this.model = "SH-2C";
        char channelChar = source.charAt(index + 1);
        channelId = channelChar;
        this.sourceId = source;
        // The entry name joins the probe type, device name and TRANS_DEFAULT with dots.
        ProbeEntry entry = createEntry(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getDeviceName() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(entry);
        // buildPipeline reads probes.get(0) and sourceId, so it must run after both are set.
        this.pipeline = buildPipeline();
    }

    @Override
    public ImagingSession buildSession(Config config) {
        ProbeSession session = new ProbeSession(config);
        // A new pipeline is built here rather than reusing this.pipeline. Its top-level nodes are
        // therefore fresh instances, though they still link to the same entry graph.
        ParamTable parameterStore = ResultRegistry.fromPipeline(buildPipeline());

        session.setParameterStore(parameterStore);

        SessionStorage storage = StorageFactory.createDefault();
        storage.decoder = new WifiGainCurve();
        session.setStorage(storage);
        session.device = this;
        return session;
    }


    @Override
    protected Config createConfig() {
        return new DefaultConfig();
    }


    public ParamGraph buildPipeline() {
        // Channel group whose option list is the probe list, which holds the single entry created
        // in the constructor.
        ProbeNode channelGroup = new OptionListParam(false, false, this.probes, 0);
        LinkTable transform = new LinkTable();
        channelGroup.addChild(transform);
        // Links the transform to the first entry's graph, so that entry must exist.
        transform.connect(((ProbeEntry) this.probes.get(0)).graph, LinkTable.LinkKind.TRANS_DEFAULT.toString());
        AutoControl autoControl = new AutoControl(true, true, false);

        // The module type is fixed to BM23, which gives 21 selectable channels. The initial
        // channel comes from parseChannel on the source string.
        ProbeNode moduleChannel = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), parseChannel(this.sourceId));

        ParamGraph target = ParamGraph.of(moduleChannel, autoControl, channelGroup);
        return target;


    }


    ProbeEntry createEntry(String name) {
        ProbeConfig3 config = buildProbeConfig(name + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        // The focus control is bound to the config's mode graph, so focus changes act on this
        // config's parameters.
        ParamGraph pipeline = config.mode;
        List list = new ArrayList();
        list.add(config);
        // Channel group over a one-element list holding only this config.
        ProbeNode wifiPA = new ChannelGroup(false, false, list, false);
        FocusControl2 focusControl = new FocusControl2();
        focusControl.bind(pipeline, FocusControl2.BindKind.DEFAULT.toString());
        wifiPA.addChild(focusControl);
        ParamGraph entryT = ParamGraph.of(wifiPA);
        ProbeEntry entry = new ProbeEntry(name, entryT, config);
        return entry;
    }


    ProbeConfig3 buildProbeConfig(String name) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.maxValue = 100000;
        // The ratio is derived from the same 19.2 used as the frequency below.
        sensor.ratio = MathUtil.ratioToAngle(19.2f);
        sensor.enabled = true;
        sensor.frequency = 19.2f;
        sensor.width = 128;
        sensor.height = 512;
        // The four frequencies are 40000000 divided by 1, 2, 3 and 4, with the third truncated to
        // 13333333. They feed the gain coefficients further down.
        sensor.frequencies[0] = 40000000;
        sensor.frequencies[1] = 20000000;
        sensor.frequencies[2] = 13333333;
        sensor.frequencies[3] = 10000000;
        sensor.codes[0] = 502;
        sensor.codes[1] = 502;
        sensor.codes[2] = 502;
        sensor.codes[3] = 502;
        sensor.gains[0] = 10;
        sensor.gains[1] = 20;
        sensor.gains[2] = 30;
        sensor.gains[3] = 40;
        sensor.limit = 80000000;
        sensor.steps[0] = 2;
        sensor.steps[1] = 4;
        sensor.steps[2] = 6;
        sensor.steps[3] = 8;
        sensor.curve = new CurveBuilder(5).build();
        CameraParams.AutoExposureParams expo = new CameraParams.AutoExposureParams();
        expo.minIndex = 0;
        expo.maxIndex = 1;
        expo.thresholds[0][0] = 3;
        expo.thresholds[1][0] = 6;
        expo.thresholds[2][0] = 12;
        expo.thresholds[3][0] = 20;
        expo.count = 1;
        expo.levels[0][0] = 3;
        expo.levels[1][0] = 6;
        expo.levels[2][0] = 12;
        expo.levels[3][0] = 20;
        expo.lowGain = 16;
        expo.highGain = 20;
        expo.window = 3;
        expo.offsets[0] = 0;
        expo.offsets[1] = 7;
        expo.offsets[2] = -7;
        CameraParams.BModeParams bMode = new CameraParams.BModeParams();
        bMode.mode = 0;
        bMode.depth = 4;
        bMode.thresholds[0] = 3;
        bMode.thresholds[1] = 6;
        bMode.thresholds[2] = 12;
        bMode.thresholds[3] = 20;
        bMode.count = 10;
        bMode.lineCount = 16;
        // 512 / 2 = 256.
        bMode.halfHeight = sensor.height / 2;
        bMode.lines = 16;
        bMode.bins = 64;
        bMode.rows = 4;
        bMode.frequencies[0] = 1000;
        bMode.frequencies[1] = 1600;
        bMode.frequencies[2] = 2500;
        bMode.frequencies[3] = 4000;
        bMode.scale = 10;
        bMode.sampleCount = 16;
        bMode.steps = 5;
        bMode.offsets[0] = 0;
        bMode.offsets[1] = 7;
        bMode.offsets[2] = 12;
        bMode.offsets[3] = -7;
        bMode.offsets[4] = -12;
        bMode.levelCount = 4;
        bMode.ratios[0] = 3;
        bMode.ratios[1] = 6;
        bMode.ratios[2] = 12;
        bMode.ratios[3] = 20;
        bMode.stride = 8;
        bMode.pulseFrequencies[0] = 1250;
        bMode.pulseFrequencies[1] = 2000;
        bMode.pulseFrequencies[2] = 3200;
        bMode.pulseFrequencies[3] = 4000;
        bMode.pulseFrequencies[4] = 2500;
        bMode.pulseFrequencies[5] = 4000;
        bMode.pulseFrequencies[6] = 6400;
        bMode.pulseFrequencies[7] = 8000;
        bMode.pulseCount = 8;

        bMode.pulseGain = 10;
        bMode.pulseLevels = 5;
        bMode.pulseOffsets[0] = 0;
        bMode.pulseOffsets[1] = 7;
        bMode.pulseOffsets[2] = 12;
        bMode.pulseOffsets[3] = -7;
        bMode.pulseOffsets[4] = -12;
        bMode.pulseWindow = 3;
        bMode.maskValues[0] = 0xff;
        bMode.maskValues[1] = 0x80;
        bMode.maskValues[2] = 0x40;
        bMode.enabled = true;
        bMode.smooth = true;
        CameraParams.DisplayParams display = new CameraParams.DisplayParams();
        display.width = 256;
        display.height = 128;
        display.depth = 32;
        display.rows = 128;
        display.columns = 32;
        CameraParams params = new CameraParams();
        params.sensor = sensor;
        params.sensorEnabled = true;

        params.autoExposure = expo;
        params.autoExposureEnabled = true;

        params.bMode = bMode;
        params.bModeEnabled = true;

        params.display = display;
        params.displayEnabled = true;

        ProbeConfig3 config3 = params.build(name);
        // The compound node is looked up by key in the built mode graph.
        ProbeNode compound = (ProbeNode) config3.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        // Compounding is enabled only when both the node and its target exist. Otherwise the
        // config is left as built.
        if (compound != null && compound.getTarget() != null) {
            ApertureItem setting = (ApertureItem) compound.getTarget();
            setting.setEnabled(true);
        }
        FrameProcessor processor = new FrameProcessor();
        // Image sizes per scan mode
        ImageSizeUtil util = new ImageSizeUtil();
        // B and BM use sensor height 512 by 256 with 0 for the last argument. BC, BP and BD use
        // 512 by the sensor width 128 with 32.
        util.put(ProbeConstants.ScanMode.MODE_B.toString(), sensor.height, 256, 0);
        util.put(ProbeConstants.ScanMode.MODE_BM.toString(), sensor.height, 256, 0);
        util.put(ProbeConstants.ScanMode.MODE_BC.toString(), sensor.height, sensor.width, 32);
        util.put(ProbeConstants.ScanMode.MODE_BP.toString(), sensor.height, sensor.width, 32);
        util.put(ProbeConstants.ScanMode.MODE_BD.toString(), sensor.height, sensor.width, 32);
        processor.dataSource = util;
        EncoderSettings encoder = new EncoderSettings();
        encoder.bitDepth = 2;
        encoder.channels = 2;
        // The encoder is configured and then disabled.
        encoder.configure(false, -1);
        encoder.enabled = false;
        // The same encoder object backs both the compound source and the frame writer.
        processor.compoundSource = ParamTransform.wrap(encoder);
        processor.frameWriter = ProcessorWrapper.wrap(encoder);
        processor.outputSink = new Calibrator();
        processor.mapper = new ProbeCommandBuilder();
        processor.imageEnhancer = new SwitchableEnhancer(1);


        CompounderRegistry compoundFilter = new CompounderRegistry();
        float[] gainCoeffs = new float[4];
        for (int i = 0; i < 4; i++) {
            // Example: 770000 / 40000000 = 0.01925, / 20000000 = 0.0385, / 13333333 ≈ 0.05775, /
            // 10000000 = 0.077.
            gainCoeffs[i] = (float) (770000.0 / sensor.frequencies[i]);
        }
        // The sensor compounder is 128 wide by 512 high. The display one is 256 wide by the same
        // 512 height, with identical coefficients.
        ChannelFilterBank sensorCompounder = new ChannelFilterBank(sensor.width, sensor.height, sensor.maxValue, sensor.ratio, 7f, gainCoeffs, 1f);
        ChannelFilterBank displayCompounder = new ChannelFilterBank(display.width, sensor.height, sensor.maxValue, sensor.ratio, 7f, gainCoeffs, 1f);

        // The sensor compounder is the master, and the display compounder is registered only for
        // the B and BM scan modes.
        compoundFilter.registerMaster(sensorCompounder);
        compoundFilter.register(displayCompounder, ProbeConstants.ScanMode.MODE_B.toString());
        compoundFilter.register(displayCompounder, ProbeConstants.ScanMode.MODE_BM.toString());
        processor.compoundFilter = compoundFilter;
        config3.engine = processor;
        return config3;
    }


    /**
     * Maps a code to a gain offset and ignores index. 0x90 gives +7, 0xa0 gives -7, and any other
     * code gives 0, matching the 0, 7 and -7 offsets set in buildProbeConfig.
     */
    static class WifiGainCurve implements GainCurve {

        @Override
        public float gainAt(int index, int code) {
            if (code == 0x90) {
                return 7f;
            } else if (code == 0xa0) {
                return -7f;
            } else {
                return 0f;
            }


        }
    }


}
