/*
 * Builds the description of one USB probe. The constructor takes id and slot from a text
 * descriptor, builds a single entry through createProbe and buildParameters, then builds the
 * top-level parameter graph from it. buildParameters fills sensor, auto-exposure, B-mode and
 * display blocks with fixed values, turns them into a ProbeConfig3 and attaches an image pipeline
 * with size table, encoder wrappers and compound filters. createTransfer opens a session carrying
 * a freshly built graph and a storage config decoded by UsbOffsetTable.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class UsbDevice2 extends ProbeBase {
    static class UsbOffsetTable implements GainCurve {
        @Override 
        public float getOffset(int param1, int param2) {
            if (param2 == 0x90) {
                return 7.0f;
            }
            if (param2 == 0xA0) {
                return -7.0f;
            }
            return 0.0f;
        }
    }

    UsbDevice2(String info) {
        // The descriptor needs a space followed by at least two characters. The slot is the
        // character after the space and the id suffix starts two characters past it, so "X AB123"
        // gives slot 'A' and id "ULC123". With no space, indexOf returns -1 and the slot is the
        // first character.
        int spaceIndex = info.indexOf(" ");
        this.id = "ULC" + info.substring(spaceIndex + 3);
        this.id = this.id.toUpperCase();
        this.model = "UL-1HS";
        this.slot = info.charAt(spaceIndex + 1);
        this.rawName = info;
        String probeName = ProbeBase.ProbeType.PROBE_USB.toString() + "." + getAddress() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
        ProbeEntry entry = createProbe(probeName);
        // entries must be filled before buildRadioConfig, which reads entries.get(0).
        this.entries = new ArrayList<>();
        this.entries.add(entry);
        this.pipeline = buildRadioConfig();
    }

    @Override
    public ImagingSession createTransfer(Config config) {
        ProbeSession session = new ProbeSession(config);
        // A new graph from a fresh buildRadioConfig call instead of this.pipeline, though its
        // nodes still reference the same entries list.
        session.setParameterStore(ResultRegistry.fromPipeline(buildRadioConfig()));
        ProbeConfig probeConfig = SessionFactory.createProbeConfig();
        probeConfig.decoder = new UsbOffsetTable();
        session.setStorage(probeConfig);
        session.device = this;
        return session;
    }

    @Override 
    protected Config createConfig() {
        SessionController config = new SessionController();
        config.attachSocket(new WifiModeTable());
        return config;
    }

    public ParamGraph buildRadioConfig() {
        // Each call builds new nodes over the shared entries list. The LinkTable binds the first
        // entry's config under the TRANS_DEFAULT link key, so the list must not be empty.
        ProbeNode root = new ValueHolder(false, false, this.entries, 0);
        LinkTable transClone = new LinkTable();
        root.addChild(transClone);
        transClone.link(this.entries.get(0).config, LinkTable.LinkKind.TRANS_DEFAULT.toString());
        ChannelSwitch autoParameter = new ChannelSwitch(true, true, false);
        WifiChannelConfig wifiConfig = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveSlot(this.rawName));
        return ParamGraph.of(wifiConfig, autoParameter, root);
    }

    ProbeEntry createProbe(String entryKey) {
        // Key is the entry key, a dot, then the DEFAULT config kind name.
        ProbeConfig3 probeConfig = buildParameters(entryKey + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph cameraGroup = probeConfig.mode;
        List<ProbeConfig3> cameras = new ArrayList<>();
        cameras.add(probeConfig);
        // Wraps the single config in a channel group and binds a FocusControl2 to that config's
        // mode graph. The entry keeps the key, this one-node graph and the config.
        ProbeNode hVChange = new ChannelGroup(false, false, cameras, false);
        FocusControl2 fVData = new FocusControl2();
        fVData.attach(cameraGroup, FocusControl2.BindKind.DEFAULT.toString());
        hVChange.addChild(fVData);
        ParamGraph localScanGroup = ParamGraph.of(hVChange);
        return new ProbeEntry(entryKey, localScanGroup, probeConfig);
    }

    ProbeConfig3 buildParameters(String paramKey) {
        CameraParams.SensorParams ssParams2 = new CameraParams.SensorParams();
        ssParams2.sampleRate = 100000.0f;
        ssParams2.angle = MathUtil.ratioToAngle(38.4f);
        ssParams2.enabled = true;
        ssParams2.clock = 38.4f;
        ssParams2.width = 128;
        ssParams2.samples = 512;
        // Each period equals maxFreq over the matching shift below: 4.0E7 / 2 = 2.0E7, / 4 =
        // 1.0E7, / 6 = 6.6666665E6, / 10 = 4.0E6. These are literals, so changing one side alone
        // breaks that match.
        ssParams2.periods[0] = 2.0E7f;
        ssParams2.periods[1] = 1.0E7f;
        ssParams2.periods[2] = 6.6666665E6f;
        ssParams2.periods[3] = 4000000.0f;
        ssParams2.offsets[0] = 502;
        ssParams2.offsets[1] = 502;
        ssParams2.offsets[2] = 502;
        ssParams2.offsets[3] = 502;
        ssParams2.gains[0] = 20.0f;
        ssParams2.gains[1] = 40.0f;
        ssParams2.gains[2] = 60.0f;
        ssParams2.gains[3] = 100.0f;
        ssParams2.maxFreq = 4.0E7f;
        ssParams2.shifts[0] = 2;
        ssParams2.shifts[1] = 4;
        ssParams2.shifts[2] = 6;
        ssParams2.shifts[3] = 10;
        ssParams2.curve = new CurveBuilder(5).build();
        CameraParams.AutoExposureParams aeParams = new CameraParams.AutoExposureParams();
        aeParams.mode = 0;
        // Targets and limits hold the same four values row by row, and only column 0 of each row
        // is set.
        aeParams.targets[0][0] = 6.0f;
        aeParams.targets[1][0] = 12.0f;
        aeParams.targets[2][0] = 20.0f;
        aeParams.targets[3][0] = 25.0f;
        aeParams.interval = 1;
        aeParams.limits[0][0] = 6.0f;
        aeParams.limits[1][0] = 12.0f;
        aeParams.limits[2][0] = 20.0f;
        aeParams.limits[3][0] = 25.0f;
        aeParams.minGain = 7.5f;
        aeParams.maxGain = 10.0f;
        aeParams.steps = 3;
        // Offsets 0, 7 and -7, the same magnitudes UsbOffsetTable returns.
        aeParams.offsets[0] = 0;
        aeParams.offsets[1] = 7;
        aeParams.offsets[2] = -7;
        CameraParams.BModeParams bmodeParams = new CameraParams.BModeParams();
        bmodeParams.mode = 0;
        bmodeParams.channels = 4;
        bmodeParams.thresholds[0] = 6.0f;
        bmodeParams.thresholds[1] = 12.0f;
        bmodeParams.thresholds[2] = 20.0f;
        bmodeParams.thresholds[3] = 25.0f;
        bmodeParams.depth = 10;
        bmodeParams.lines = 16;
        // Half of the 512 sensor samples, so 256.
        bmodeParams.halfSamples = ssParams2.samples / 2;
        bmodeParams.blockSize = 16;
        bmodeParams.pixels = 64;
        bmodeParams.stride = 4;
        bmodeParams.frequencies[0] = 1250;
        bmodeParams.frequencies[1] = 2000;
        bmodeParams.frequencies[2] = 3200;
        bmodeParams.frequencies[3] = 4000;
        // gainA equals levels[0], and gains2 below repeats levels entry by entry.
        bmodeParams.gainA = 6.6666665f;
        bmodeParams.rows = 4;
        bmodeParams.levels[0] = 6.6666665f;
        bmodeParams.levels[1] = 6.6666665f;
        bmodeParams.levels[2] = 6.6666665f;
        bmodeParams.levels[3] = 5.0f;
        bmodeParams.columns = 16;
        bmodeParams.taps = 5;
        // phases and offsets2 carry the same five values, one per tap and per level (taps and
        // levelCount are both 5).
        bmodeParams.phases[0] = 0;
        bmodeParams.phases[1] = 7;
        bmodeParams.phases[2] = 12;
        bmodeParams.phases[3] = -7;
        bmodeParams.phases[4] = -12;
        bmodeParams.sets = 4;
        bmodeParams.weights[0] = 6.0f;
        bmodeParams.weights[1] = 12.0f;
        bmodeParams.weights[2] = 20.0f;
        bmodeParams.weights[3] = 25.0f;
        bmodeParams.bins = 8;
        // The first four rates repeat frequencies and the last four double them, from 1250 × 2 =
        // 2500 up to 4000 × 2 = 8000.
        bmodeParams.rates[0] = 1250;
        bmodeParams.rates[1] = 2000;
        bmodeParams.rates[2] = 3200;
        bmodeParams.rates[3] = 4000;
        bmodeParams.rates[4] = 2500;
        bmodeParams.rates[5] = 4000;
        bmodeParams.rates[6] = 6400;
        bmodeParams.rates[7] = 8000;
        bmodeParams.binCount = 8;
        bmodeParams.gainB = 8.0f;
        bmodeParams.stepCount = 4;
        bmodeParams.gains2[0] = 6.6666665f;
        bmodeParams.gains2[1] = 6.6666665f;
        bmodeParams.gains2[2] = 6.6666665f;
        bmodeParams.gains2[3] = 5.0f;
        bmodeParams.levelCount = 5;
        bmodeParams.offsets2[0] = 0;
        bmodeParams.offsets2[1] = 7;
        bmodeParams.offsets2[2] = 12;
        bmodeParams.offsets2[3] = -7;
        bmodeParams.offsets2[4] = -12;
        bmodeParams.regions = 3;
        bmodeParams.values[0] = 255;
        bmodeParams.values[1] = 128;
        bmodeParams.values[2] = 64;
        bmodeParams.enabledA = true;
        bmodeParams.enabledB = true;
        CameraParams.DisplayParams PNParams = new CameraParams.DisplayParams();
        PNParams.width = 256;
        PNParams.height = 128;
        PNParams.topMargin = 32;
        PNParams.height2 = 128;
        PNParams.bottomMargin = 32;
        ScanPlanBuilder cameraParams = new ScanPlanBuilder();
        cameraParams.sensor = ssParams2;
        cameraParams.sensorEnabled = true;
        cameraParams.autoExposure = aeParams;
        cameraParams.autoExposureEnabled = true;
        cameraParams.bMode = bmodeParams;
        cameraParams.bModeEnabled = true;
        cameraParams.display = PNParams;
        cameraParams.displayEnabled = true;
        // Turns the enabled blocks into the config; its mode graph is what createProbe binds focus
        // control to.
        ProbeConfig3 config2 = cameraParams.createSpectrum(paramKey);
        // The compound node is optional: its target is cast to ApertureItem and enabled only when
        // both exist. A target of another type would throw ClassCastException.
        ProbeNode compoundNode = (ProbeNode) config2.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.getTarget() != null) {
            ApertureItem apertureParam = (ApertureItem) compoundNode.getTarget();
            apertureParam.setEnabled(true);
        }
        FrameProcessor pipeline2 = new ImagePipeline();
        ImageSizeUtil sizeUtil = new ImageSizeUtil();
        // B and BM get 256 columns with 0 as the last argument; BC, BP and BD get the sensor width
        // of 128 with 32.
        sizeUtil.setSize(ProbeConstants.ScanMode.MODE_B.toString(), ssParams2.samples, 256, 0);
        sizeUtil.setSize(ProbeConstants.ScanMode.MODE_BM.toString(), ssParams2.samples, 256, 0);
        sizeUtil.setSize(ProbeConstants.ScanMode.MODE_BC.toString(), ssParams2.samples, ssParams2.width, 32);
        sizeUtil.setSize(ProbeConstants.ScanMode.MODE_BP.toString(), ssParams2.samples, ssParams2.width, 32);
        sizeUtil.setSize(ProbeConstants.ScanMode.MODE_BD.toString(), ssParams2.samples, ssParams2.width, 32);
        pipeline2.dataSource = sizeUtil;
        EncoderSettings encoderSettings = new EncoderSettings();
        encoderSettings.depth = 2;
        encoderSettings.bands = 2;
        // enabled is assigned after configure(false, -1), so false is what the settings hold
        // whatever that call set.
        encoderSettings.configure(false, -1);
        encoderSettings.enabled = false;
        pipeline2.compoundSource = ParamTransform.wrap(encoderSettings);
        pipeline2.frameWriter = ProcessorWrapper.wrap(encoderSettings);
        pipeline2.outputSink = new Calibrator();
        pipeline2.mapper = new SettingsPacketWriter();
        pipeline2.imageEnhancer = new SwitchableEnhancer(1);
        CompounderRegistry compoundFilter = new CompounderRegistry();
        float[] weights2 = new float[4];
        for (int i2 = 0; i2 < 4; i2++) {
            // 7.7E5 over each period: / 2.0E7 = 0.0385, / 1.0E7 = 0.077, / 6.6666665E6 ≈ 0.1155, /
            // 4.0E6 = 0.1925.
            weights2[i2] = (float) (7.7E5d / ((double) ssParams2.periods[i2]));
        }
        // The master filter spans the 128 sensor lines. mFilter spans the 256-pixel display width,
        // and one instance is registered for both B and BM.
        ChannelFilterBank defaultFilter = new ChannelFilterBank(ssParams2.width, ssParams2.samples, ssParams2.sampleRate, ssParams2.angle, 7.0f, weights2, 1.0f);
        ChannelFilterBank mFilter = new ChannelFilterBank(PNParams.width, ssParams2.samples, ssParams2.sampleRate, ssParams2.angle, 7.0f, weights2, 1.0f);
        compoundFilter.registerMaster(defaultFilter);
        compoundFilter.register(mFilter, ProbeConstants.ScanMode.MODE_B.toString());
        compoundFilter.register(mFilter, ProbeConstants.ScanMode.MODE_BM.toString());
        pipeline2.compoundFilter = compoundFilter;
        config2.engine = pipeline2;
        return config2;
    }
}
