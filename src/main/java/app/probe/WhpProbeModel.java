/*
 * Describes a probe with one transducer and builds what a session for it needs. The constructor
 * parses the device id, creates the single transducer entry with its preset, and then builds the
 * parameter graph. That graph reads the entry, so the entry must exist first. createSession wraps
 * the given connection in a ProbeSession and gives it a parameter store made from a freshly built
 * graph, a storage decoded by OffsetTable, and this model as its device. createPreset fills fixed
 * sensor, auto-exposure, B-mode and display parameters, turns them into a preset through
 * ScanPlanBuilder, and attaches an image engine whose mapper is FrameReader.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

/** Probe model for WHP devices with a single default transducer. */
class WhpProbeModel extends ProbeBase {

    WhpProbeModel(String id) {
        // The id needs enough characters after the space for pos + 3. For "ab X-12", pos is 2,
        // channelId is 'X' and deviceName is "WHP12". Without a space, pos is -1, so the name
        // takes the text from index 2 on and channelId is the first character.
        int pos = id.indexOf(" ");
        deviceName = ("WHP" + id.substring(pos + 3)).toUpperCase();
        this.model = "SH-1C";
        this.channelId = id.charAt(pos + 1);
        sourceId = id;

        // The entry key joins the USB probe type, this model's type name and the default
        // transducer key with dots; createTransducer appends the DEFAULT config kind to it for the
        // preset id.
        String chName = ProbeBase.ProbeType.PROBE_USB.toString() + "." + getTypeName() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
        ProbeEntry transducer = createTransducer(chName);
        probes = new ArrayList<>();
        probes.add(transducer);
        // Needs probes filled first, since buildPipeline reads entry 0; sourceId must also be set
        // already for deriveId.
        pipeline = buildPipeline();
    }

    @Override
    protected Config createConnection() {
        // Returns a session controller with a new probe socket attached, as the connection this
        // model uses.
        SessionController comm = new SessionController();
        ProbeSocket socket = new ProbeSocket();
        comm.attachSocket(socket);
        return comm;
    }

    @Override
    public ImagingSession createSession(Config connection) {
        ProbeSession session = new ProbeSession(connection);
        // The store is built from a new graph instead of the pipeline field, although both graphs
        // refer to the same probes list.
        session.setParameterStore(ResultRegistry.fromPipeline(buildPipeline()));

        ProbeConfig probeStore = SessionFactory.create();
        // The storage gets OffsetTable as its decoder before it is attached to the session.
        probeStore.decoder = new OffsetTable();
        session.setStorage(probeStore);

        // device must be set for the session's getProbe; until then its selectTransducer and
        // selectChannel return null.
        session.device = this;
        return session;
    }

    public ParamGraph buildPipeline() {
        // Switch node over the probes list at index 0. The link table under it binds entry 0's
        // config under the default link key.
        ProbeNode switcher = new ValueHolder(false, false, probes, 0);
        LinkTable linker = new LinkTable();
        switcher.addChild(linker);

        ProbeEntry initTrans = (ProbeEntry) probes.get(0);
        linker.add(initTrans.config, LinkTable.LinkKind.TRANS_DEFAULT.toString());

        ChannelSwitch group = new ChannelSwitch(true, true, false);
        String mKey = ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString();
        // Wifi config is keyed by the BM23 module type and an id derived from sourceId. The graph
        // holds wifi, channel switch and transducer switch in that order.
        WifiChannelConfig wifi =
                new WifiChannelConfig(true, false, mKey, ProbeBase.deriveId(sourceId));
        return ParamGraph.of(wifi, group, switcher);
    }

    ProbeEntry createTransducer(String id) {
        String cmdStr = id + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();
        ProbeConfig3 preset = createPreset(cmdStr);
        ParamGraph nestedGraph = preset.mode;

        // A channel group holds the single preset, with a focus control bound to the preset's mode
        // graph under the default bind key. The entry keeps both the outer graph and the preset.
        List<ProbeConfig3> focusLevels = new ArrayList<>();
        focusLevels.add(preset);
        ProbeNode nestedNode = new ChannelGroup(true, false, focusLevels, false);
        FocusControl focusSlider = new FocusControl();
        focusSlider.bind(nestedGraph, FocusControl.BindKind.DEFAULT.toString());
        nestedNode.addChild(focusSlider);

        ParamGraph graph = ParamGraph.of(nestedNode);
        return new ProbeEntry(id, graph, preset);
    }

    ProbeConfig3 createPreset(String id) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.range = 100000;
        // 12.8 / 2 / 100000 = 0.000064, whose arcsine doubled gives about 0.000128 radians.
        sensor.angle = MathUtil.ratioToAngle(12.8f);
        sensor.enabled = true;
        sensor.ratio = 12.8f;
        sensor.depth = 128;
        sensor.sampleCount = 512;
        // 40,000,000, then 80,000,000 divided by 3, 4 and 5: about 26,666,666, then 20,000,000 and
        // 16,000,000. The product 80 * 1000000 still fits in an int.
        sensor.gainValues[0] = 40 * 1000000;
        sensor.gainValues[1] = (int)(80 * 1000000f / 3);
        sensor.gainValues[2] = 80 * 1000000 / 4;
        sensor.gainValues[3] = 80 * 1000000 / 5;
        sensor.codes[0] = 502;
        sensor.codes[1] = 502;
        sensor.codes[2] = 502;
        sensor.codes[3] = 502;
        sensor.levels[0] = 10;
        sensor.levels[1] = 15;
        sensor.levels[2] = 20;
        sensor.levels[3] = 25;
        sensor.limit = 80 * 1000000;
        sensor.steps[0] = 2;
        sensor.steps[1] = 3;
        sensor.steps[2] = 4;
        sensor.steps[3] = 5;
        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams tvg = new CameraParams.AutoExposureParams();
        tvg.mode = 0;
        tvg.count = 1;
        tvg.rates[0][0] = 4;
        tvg.rates[1][0] = 6;
        tvg.rates[2][0] = 9;
        tvg.rates[3][0] = 12;
        tvg.rateCount = 1;
        tvg.limits[0][0] = 4;
        tvg.limits[1][0] = 6;
        tvg.limits[2][0] = 9;
        tvg.limits[3][0] = 12;
        tvg.maxValue = 16;
        tvg.minValue = 20;
        tvg.window = 3;
        tvg.offsets[0] = 0;
        tvg.offsets[1] = 7;
        tvg.offsets[2] = -7;

        CameraParams.BModeParams beamTime = new CameraParams.BModeParams();
        beamTime.start = 0;
        beamTime.count = 4;
        beamTime.rates[0] = 4;
        beamTime.rates[1] = 6;
        beamTime.rates[2] = 9;
        beamTime.rates[3] = 12;
        beamTime.lines = 10;
        beamTime.pulses = 16;
        // Half of sampleCount, so 512 / 2 = 256.
        beamTime.width = sensor.sampleCount/2;
        beamTime.lineCount = 16;
        beamTime.sampleCount = 64;
        beamTime.frames = 4;
        beamTime.frequencies[0] = 1000;
        beamTime.frequencies[1] = 1600;
        beamTime.frequencies[2] = 2500;
        beamTime.frequencies[3] = 4000;
        beamTime.gain = 16;
        beamTime.txCount = 16;
        beamTime.txLevel = 5;
        beamTime.phases[0] = 0;
        beamTime.phases[1] = 7;
        beamTime.phases[2] = 12;
        beamTime.phases[3] = -7;
        beamTime.phases[4] = -12;
        beamTime.pulseCount = 4;
        beamTime.weights[0] = 4;
        beamTime.weights[1] = 6;
        beamTime.weights[2] = 9;
        beamTime.weights[3] = 12;
        beamTime.burst = 8;
        beamTime.pulseFreqs[0] = 1250;
        beamTime.pulseFreqs[1] = 2000;
        beamTime.pulseFreqs[2] = 3200;
        beamTime.pulseFreqs[3] = 4000;
        beamTime.pulseFreqs[4] = 2500;
        beamTime.pulseFreqs[5] = 4000;
        beamTime.pulseFreqs[6] = 6400;
        beamTime.pulseFreqs[7] = 8000;
        beamTime.chCount = 8;
        beamTime.scale = 16;
        beamTime.order = 5;
        beamTime.shifts[0] = 0;
        beamTime.shifts[1] = 7;
        beamTime.shifts[2] = 12;
        beamTime.shifts[3] = -7;
        beamTime.shifts[4] = -12;
        beamTime.sweeps = 3;
        beamTime.masks[0] = 0xff;
        beamTime.masks[1] = 0x80;
        beamTime.masks[2] = 0x40;
        beamTime.enabledA = true;
        beamTime.enabledB = true;

        CameraParams.DisplayParams colorBox = new CameraParams.DisplayParams();
        colorBox.width = 256;
        colorBox.height = 128;
        colorBox.stride = 32;
        colorBox.rows = 128;
        colorBox.cols = 32;

        ScanPlanBuilder builder = new ScanPlanBuilder();
        builder.sensor = sensor;
        builder.hasSensor = true;
        builder.autoExposure = tvg;
        builder.hasAutoExposure = true;
        builder.bMode = beamTime;
        builder.hasBMode = true;
        builder.display = colorBox;
        builder.hasDisplay = true;
        ProbeConfig3 preset = builder.createSpectrum(id);

        // If the preset's mode graph has a COMPOUND node with a target, that target is enabled;
        // otherwise the preset is left as built.
        ProbeNode expose = (ProbeNode) preset.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (expose != null && expose.getTarget() != null) {
            ApertureItem fs = (ApertureItem) expose.getTarget();
            fs.setEnabled(true);
        }

        FrameProcessor engine = new ImagePipeline();
        ImageSizeUtil calculator = new ImageSizeUtil();
        // Per-mode sizes: B and BM register sampleCount 512 with 256 and 0, while BC, BP and BD
        // register 512 with depth 128 and 32.
        calculator.put(ProbeConstants.ScanMode.MODE_B.toString(), sensor.sampleCount, 256, 0);
        calculator.put(ProbeConstants.ScanMode.MODE_BM.toString(), sensor.sampleCount, 256, 0);
        calculator.put(ProbeConstants.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.depth, 32);
        calculator.put(ProbeConstants.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.depth, 32);
        calculator.put(ProbeConstants.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.depth, 32);
        engine.dataSource = calculator;

        EncoderSettings beamformer = new EncoderSettings();
        beamformer.groupSize = 2;
        beamformer.bitDepth = 2;
        // enabled is assigned after configure, so it ends false whatever configure did. The same
        // settings object backs both compoundSource and frameWriter.
        beamformer.configure(false, -1);
        beamformer.enabled = false;
        engine.compoundSource = ParamTransform.wrap(beamformer);

        engine.frameWriter = ProcessorWrapper.wrap(beamformer);
        engine.outputSink = new Calibrator();
        engine.mapper = new FrameReader();
        engine.imageEnhancer = new Tuner.TunerMode(1);

        CompounderRegistry compounder = new CompounderRegistry();
        int maxEchoLevel = 7;

        double slope = 770000.0;
        float[] intensities = new float[4];
        // Each intensity is 770000 divided by the matching gain value: 0.01925, about 0.028875,
        // 0.0385 and 0.048125 for the four entries.
        for (int index = 0; index < intensities.length; index++)
            intensities[index] = (float) (slope / sensor.gainValues[index]);

        // The master processor spans sensor.depth (128). The second spans colorBox.width (256) and
        // is registered for the B and BM modes only.
        ThresholdProcessor steaPro = new ThresholdProcessor(sensor.depth, sensor.sampleCount, sensor.range,
                sensor.angle, maxEchoLevel, intensities, 1f);
        ThresholdProcessor steaPro2 = new ThresholdProcessor(colorBox.width, sensor.sampleCount, sensor.range,
                sensor.angle, maxEchoLevel, intensities, 1f);

        compounder.registerMaster(steaPro);
        compounder.register(steaPro2, ProbeConstants.ScanMode.MODE_B.toString());
        compounder.register(steaPro2, ProbeConstants.ScanMode.MODE_BM.toString());
        engine.compoundFilter = compounder;
        preset.engine = engine;
        return preset;
    }

    static class OffsetTable implements GainCurve {
        @Override
        public float getOffset(int modeIndex, int offset) {
            // Only offsets 129 and 131 map to 7 and -7. modeIndex is ignored, and every other
            // offset gives 0.
            if (offset == 129) return 7;
            if (offset == 131) return -7;
            return 0;
        }
    }

    static class FrameReader extends SettingsPacketWriter {
        @Override
        byte[] buildSettings(ProbeSession session, int zoom) {
            // Returns the parent's settings unchanged for every zoom.
            byte[] params = super.buildSettings(session, zoom);
            return params;
        }
    }
}
