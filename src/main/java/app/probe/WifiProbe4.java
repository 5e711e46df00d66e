/*
 * Sets up one probe model: the constructor derives identifiers from the device name and builds a
 * single probe entry, and buildSettings fills fixed sensor, exposure, B-mode and display tables
 * and wires the frame-processing chain. buildConfig creates the top-level graph of channel, live
 * and transducer nodes; buildRequest calls it again for each new session and adds storage with a
 * fixed gain curve.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class WifiProbe4 extends ProbeBase {
    WifiProbe4(String name) {
        super();
        // For the name "Probe A-7b", space is 5, channelId is 'A' and deviceName is "ULC7B". At
        // least two characters must follow the first space, or substring throws; with no space,
        // indexOf gives -1, so the first character and the text from index 2 are used.
        int space = name.indexOf(" ");
        this.deviceName = ("ULC" + name.substring(space + 3)).toUpperCase();
        this.model = "UL-1HS";
        this.channelId = name.charAt(space + 1);
        this.sourceId = name;
        ProbeEntry entry = this.buildProbe(ProbeType.PROBE_WIFI.toString() + "." + this.probeSuffix() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
        this.probes = new ArrayList();
        this.probes.add(entry);
        // Must follow the probe list setup, because buildConfig reads probes.get(0).
        this.pipeline = this.buildConfig();
    }

    @Override
    public ImagingSession buildRequest(Config config) {
        ProbeSession session = new ProbeSession(config);
        // A fresh graph is built here instead of reusing pipeline, so each session gets its own
        // channel, live and transducer nodes; the probe entries in the list are shared.
        session.setParameterStore(ResultRegistry.fromPipeline(this.buildConfig()));
        ProbeConfig storage = ComponentFactory.create();
        storage.decoder = new FixedGainCurve();
        session.setStorage(storage);
        session.probe = this;
        return session;
    }

    @Override
    protected Config newConfig() {
        return new DefaultConfig();
    }

    public ParamGraph buildConfig() {
        // Selector over the probe list starting at index 0; the link table attaches the first
        // probe's config under TRANS_DEFAULT.
        ProbeNode transducers = new OptionListParam(false, false, this.probes, 0);
        LinkTable links = new LinkTable();
        transducers.addChild(links);
        links.link(((ProbeEntry)this.probes.get(0)).config, LinkTable.LinkKind.TRANS_DEFAULT.toString());
        AutoControl live = new AutoControl(true, true, false);
        return ParamGraph.of(new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.deriveBand(this.sourceId)), live, transducers);
    }

    ProbeEntry buildProbe(String name) {
        // The profile is named after the entry plus the DEFAULT config kind; its mode graph is
        // bound under DEFAULT inside a single-profile channel group, which alone makes up the
        // entry's graph.
        ProbeProfile profile = this.buildSettings(name + "." + ProbeProfile.ConfigKind.DEFAULT.toString());
        ParamGraph mode = profile.mode;
        List profiles = new ArrayList();
        profiles.add(profile);
        ProbeNode group = new ChannelGroup(false, false, profiles, false);
        GraphBinding binding = new GraphBinding();
        binding.bind(mode, GraphBinding.BindKind.DEFAULT.toString());
        group.addChild(binding);
        ParamGraph graph = ParamGraph.of(group);
        return new ProbeEntry(name, graph, profile);
    }

    ProbeProfile buildSettings(String name) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.limit = 100000f;
        sensor.angle = MathUtil.ratioToAngle(38.4f);
        sensor.enabled = true;
        sensor.baseRate = 38.4f;
        sensor.depth = 128;
        sensor.frameSize = 512;
        sensor.rates[0] = 2E07f;
        sensor.rates[1] = 1E07f;
        sensor.rates[2] = 6.6666665E06f;
        sensor.rates[3] = 4E06f;
        sensor.codes[0] = 502;
        sensor.codes[1] = 502;
        sensor.codes[2] = 502;
        sensor.codes[3] = 502;
        sensor.thresholds[0] = 20f;
        sensor.thresholds[1] = 40f;
        sensor.thresholds[2] = 60f;
        sensor.thresholds[3] = 100f;
        sensor.cap = 4E07f;
        sensor.levels[0] = 2;
        sensor.levels[1] = 4;
        sensor.levels[2] = 6;
        sensor.levels[3] = 10;
        sensor.curve = new CurveBuilder(5).build();
        CameraParams.AutoExposureParams exposure = new CameraParams.AutoExposureParams();
        exposure.mode = 0;
        exposure.count = 1;
        // maxLevel ends the level tables of both exposure sets and the B-mode gain table.
        float maxLevel = 25f;
        exposure.levelsA[0][0] = 6f;
        exposure.levelsA[1][0] = 12f;
        exposure.levelsA[2][0] = 20f;
        exposure.levelsA[3][0] = maxLevel;
        exposure.countB = 1;
        exposure.levelsB[0][0] = 6f;
        exposure.levelsB[1][0] = 12f;
        exposure.levelsB[2][0] = 20f;
        exposure.levelsB[3][0] = maxLevel;
        exposure.gainStep = 7.5f;
        exposure.gainMax = 10f;
        exposure.steps = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = 7;
        exposure.offsets[2] = -7;
        CameraParams.BModeParams bMode = new CameraParams.BModeParams();
        bMode.startMode = 0;
        bMode.lineCount = 4;
        bMode.gainTable[0] = 6f;
        bMode.gainTable[1] = 12f;
        bMode.gainTable[2] = 20f;
        bMode.gainTable[3] = maxLevel;
        bMode.depth = 10;
        bMode.tileWidth = 16;
        // Half the sensor frame size: 512 / 2 = 256.
        bMode.width = sensor.frameSize / 2;
        bMode.tileHeight = 16;
        bMode.tileSize = 64;
        bMode.sampleCount = 4;
        bMode.frequencies[0] = 1250;
        bMode.frequencies[1] = 2000;
        bMode.frequencies[2] = 3200;
        bMode.frequencies[3] = 4000;
        bMode.fineGain = 6.6666665f;
        bMode.subCount = 4;
        bMode.rateTable[0] = 6.6666665f;
        bMode.rateTable[1] = 6.6666665f;
        bMode.rateTable[2] = 6.6666665f;
        bMode.rateTable[3] = 5f;
        bMode.pixelCount = 16;
        bMode.offsetCount = 5;
        bMode.offsets[0] = 0;
        bMode.offsets[1] = 7;
        bMode.offsets[2] = 12;
        bMode.offsets[3] = -7;
        bMode.offsets[4] = -12;
        bMode.levelCount = 4;
        bMode.levelTable[0] = 6f;
        bMode.levelTable[1] = 12f;
        bMode.levelTable[2] = 20f;
        bMode.levelTable[3] = 25f;
        bMode.freqCount = 8;
        bMode.freqTable[0] = 1250;
        bMode.freqTable[1] = 2000;
        bMode.freqTable[2] = 3200;
        bMode.freqTable[3] = 4000;
        bMode.freqTable[4] = 2500;
        bMode.freqTable[5] = 4000;
        bMode.freqTable[6] = 6400;
        bMode.freqTable[7] = 8000;
        bMode.depthCount = 8;
        bMode.scale = 8f;
        bMode.scaleCount = 4;
        float scaleStep = 6.6666665f;
        bMode.scaleTable[0] = scaleStep;
        bMode.scaleTable[1] = scaleStep;
        bMode.scaleTable[2] = scaleStep;
        bMode.scaleTable[3] = 5f;
        bMode.tailCount = 5;
        bMode.tailOffsets[0] = 0;
        bMode.tailOffsets[1] = 7;
        bMode.tailOffsets[2] = 12;
        bMode.tailOffsets[3] = -7;
        bMode.tailOffsets[4] = -12;
        bMode.tailLevels = 3;
        bMode.tailValues[0] = 255;
        bMode.tailValues[1] = 128;
        bMode.tailValues[2] = 64;
        bMode.enabledA = true;
        bMode.enabledB = true;
        CameraParams.DisplayParams display = new CameraParams.DisplayParams();
        display.width = 256;
        display.height = 128;
        display.bandA = 32;
        display.bandB = 128;
        display.bandC = 32;
        CameraParams camera = new CameraParams();
        camera.sensor = sensor;
        camera.sensorOn = true;
        camera.exposure = exposure;
        camera.exposureOn = true;
        camera.bMode = bMode;
        camera.bModeOn = true;
        camera.display = display;
        camera.displayOn = true;
        ProbeProfile profile = camera.buildProfile(name);
        // Compound is switched on only when the mode graph holds a COMPOUND node with a target.
        ProbeNode compound = (ProbeNode)profile.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if(compound != null && compound.getTarget() != null) {
            ((ApertureItem)compound.getTarget()).setEnabled(true);
        }

        FrameProcessor processor = new FrameProcessor();
        ImageSizeUtil sizes = new ImageSizeUtil();
        // B and BM get frameSize 512 with 256 and 0; BC, BP and BD get 512 with sensor.depth 128
        // and 32.
        sizes.put(ProbeConstants.ScanMode.MODE_B.toString(), sensor.frameSize, 256, 0);
        sizes.put(ProbeConstants.ScanMode.MODE_BM.toString(), sensor.frameSize, 256, 0);
        sizes.put(ProbeConstants.ScanMode.MODE_BC.toString(), sensor.frameSize, sensor.depth, 32);
        sizes.put(ProbeConstants.ScanMode.MODE_BP.toString(), sensor.frameSize, sensor.depth, 32);
        sizes.put(ProbeConstants.ScanMode.MODE_BD.toString(), sensor.frameSize, sensor.depth, 32);
        processor.dataSource = sizes;
        EncoderSettings encoder = new EncoderSettings();
        encoder.quality = 2;
        encoder.depth = 2;
        // enabled is assigned after configure, so it ends false whatever configure did to it.
        encoder.configure(false, -1);
        encoder.enabled = false;
        // ParamTransform keeps a reference to this encoder, and ProcessorWrapper is given the same
        // instance.
        processor.compoundSource = ParamTransform.wrap(encoder);
        processor.frameWriter = ProcessorWrapper.wrap(encoder);
        processor.outputSink = new Calibrator();
        processor.mapper = new ProbeCommandBuilder();
        processor.imageEnhancer = new SwitchableEnhancer(1);
        CompounderRegistry compounders = new CompounderRegistry();
        float[] rateFactors = new float[4];
        int i;
        // 770000 / rates[i] gives about 0.0385, 0.077, 0.1155 and 0.1925 for the four rates set
        // above.
        for(i = 0; i < 4; ++i) {
            rateFactors[i] = (float)(770000.0 / sensor.rates[i]);
        }

        // The two processors differ only in their first argument: sensor.depth 128 for the master,
        // display.width 256 for the one registered for B and BM.
        ThresholdProcessor masterProcessor = new ThresholdProcessor(sensor.depth, sensor.frameSize, sensor.limit, sensor.angle, 7f, rateFactors, 1f);
        ThresholdProcessor bModeProcessor = new ThresholdProcessor(display.width, sensor.frameSize, sensor.limit, sensor.angle, 7f, rateFactors, 1f);
        compounders.registerMaster(masterProcessor);
        compounders.register(bModeProcessor, ProbeConstants.ScanMode.MODE_B.toString());
        compounders.register(bModeProcessor, ProbeConstants.ScanMode.MODE_BM.toString());
        processor.compoundFilter = compounders;
        profile.engine = processor;
        return profile;
    }

    // Returns a fixed gain offset for two specific indices, zero otherwise.
    static class FixedGainCurve implements GainCurve {
        /**
         * level is ignored; buildRequest installs a new instance as each session's storage
         * decoder.
         */
        @Override
        public float gainAt(int level, int index) {
            if(index == 144) {
                return 7f;
            }

            if(index == 160) {
                return -7f;
            }

            return 0f;
        }
    }
}
