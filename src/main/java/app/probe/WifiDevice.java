/*
 * Builds the description of one probe registered under the PROBE_WIFI type. The constructor takes
 * id and slot from a text descriptor, builds a single entry through createProbe and
 * buildParameters, then builds the top-level parameter graph from it. buildParameters fills
 * sensor, auto-exposure, B-mode and display blocks with fixed values, turns them into a
 * ProbeConfig3 and attaches a frame pipeline with size table, encoder wrappers and compound
 * filters. createTransfer opens a session carrying a freshly built graph and a storage config
 * decoded by WifiOffsetTable.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class WifiDevice extends ProbeBase {
    static class WifiOffsetTable implements GainCurve {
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

    WifiDevice(String info) {
        // The descriptor needs a space followed by at least two characters. The slot is the
        // character after the space and the id suffix starts two characters past it, so "X AB123"
        // gives slot 'A' and id "WHP123". With no space, indexOf returns -1 and the slot is the
        // first character.
        int spaceIndex = info.indexOf(" ");
        this.id = "WHP" + info.substring(spaceIndex + 3);
        this.id = this.id.toUpperCase();
        this.model = "SH-3C";
        this.slot = info.charAt(spaceIndex + 1);
        this.rawName = info;
        String probeName = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getAddress() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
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
        ProbeConfig probeConfig = ComponentFactory.createProbeConfig();
        probeConfig.decoder = new WifiOffsetTable();
        session.setStorage(probeConfig);
        session.device = this;
        return session;
    }

    @Override 
    protected Config createConfig() {
        return new DefaultConfig();
    }

    public ParamGraph buildRadioConfig() {
        // Each call builds new nodes over the shared entries list. The LinkTable binds the first
        // entry's config under the TRANS_DEFAULT link key, so the list must not be empty.
        ProbeNode root = new OptionListParam(false, false, this.entries, 0);
        LinkTable transClone = new LinkTable();
        root.addChild(transClone);
        transClone.link(this.entries.get(0).config, LinkTable.LinkKind.TRANS_DEFAULT.toString());
        AutoControl autoParameter = new AutoControl(true, true, false);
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
        ssParams2.angle = MathUtil.ratioToAngle(19.2f);
        ssParams2.enabled = true;
        ssParams2.clock = 19.2f;
        ssParams2.width = 192;
        ssParams2.samples = 512;
        // Each period equals maxFreq over the matching shift below: 1.0E8 / 2 = 5.0E7, / 3 =
        // 3.3333334E7, / 5 = 2.0E7, / 6 = 1.6666667E7. These are literals, so changing one side
        // alone breaks that match.
        ssParams2.periods[0] = 5.0E7f;
        ssParams2.periods[1] = 3.3333334E7f;
        ssParams2.periods[2] = 2.0E7f;
        ssParams2.periods[3] = 1.6666667E7f;
        ssParams2.offsets[0] = 502;
        ssParams2.offsets[1] = 502;
        ssParams2.offsets[2] = 502;
        ssParams2.offsets[3] = 502;
        ssParams2.gains[0] = 7.88f;
        ssParams2.gains[1] = 11.8f;
        ssParams2.gains[2] = 19.7f;
        ssParams2.gains[3] = 23.64f;
        ssParams2.maxFreq = 1.0E8f;
        ssParams2.shifts[0] = 2;
        ssParams2.shifts[1] = 3;
        ssParams2.shifts[2] = 5;
        ssParams2.shifts[3] = 6;
        ssParams2.curve = new CurveBuilder(5).build();
        CameraParams.AutoExposureParams aeParams = new CameraParams.AutoExposureParams();
        aeParams.mode = 0;
        aeParams.count = 1;
        // Targets and limits hold the same four values row by row, and only column 0 of each row
        // is set.
        aeParams.targets[0][0] = 4.0f;
        aeParams.targets[1][0] = 6.0f;
        aeParams.targets[2][0] = 9.0f;
        aeParams.targets[3][0] = 15.0f;
        aeParams.interval = 1;
        aeParams.limits[0][0] = 4.0f;
        aeParams.limits[1][0] = 6.0f;
        aeParams.limits[2][0] = 9.0f;
        aeParams.limits[3][0] = 15.0f;
        aeParams.minGain = 18.0f;
        aeParams.maxGain = 22.0f;
        aeParams.steps = 3;
        // Offsets 0, 7 and -7, the same magnitudes WifiOffsetTable returns.
        aeParams.offsets[0] = 0;
        aeParams.offsets[1] = 7;
        aeParams.offsets[2] = -7;
        CameraParams.BModeParams bmodeParams = new CameraParams.BModeParams();
        bmodeParams.mode = 0;
        bmodeParams.channels = 4;
        // thresholds and weights below carry the same four values, 4, 6, 12 and 18.
        bmodeParams.thresholds[0] = 4.0f;
        bmodeParams.thresholds[1] = 6.0f;
        bmodeParams.thresholds[2] = 12.0f;
        bmodeParams.thresholds[3] = 18.0f;
        bmodeParams.depth = 10;
        bmodeParams.lines = 16;
        // Half of the 512 sensor samples, so 256.
        bmodeParams.halfSamples = ssParams2.samples / 2;
        bmodeParams.blockSize = 16;
        bmodeParams.pixels = 64;
        bmodeParams.stride = 4;
        bmodeParams.frequencies[0] = 1000;
        bmodeParams.frequencies[1] = 1600;
        bmodeParams.frequencies[2] = 2500;
        bmodeParams.frequencies[3] = 4000;
        // gainA equals levels[0], and gains2 below repeats levels entry by entry.
        bmodeParams.gainA = 16.6f;
        bmodeParams.rows = 4;
        bmodeParams.levels[0] = 16.6f;
        bmodeParams.levels[1] = 14.2f;
        bmodeParams.levels[2] = 14.2f;
        bmodeParams.levels[3] = 14.2f;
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
        bmodeParams.weights[0] = 4.0f;
        bmodeParams.weights[1] = 6.0f;
        bmodeParams.weights[2] = 12.0f;
        bmodeParams.weights[3] = 18.0f;
        bmodeParams.bins = 8;
        // The last four rates double the first four: 1600 × 2 = 3200, 2500 × 2 = 5000, 3200 × 2 =
        // 6400, 4000 × 2 = 8000.
        bmodeParams.rates[0] = 1600;
        bmodeParams.rates[1] = 2500;
        bmodeParams.rates[2] = 3200;
        bmodeParams.rates[3] = 4000;
        bmodeParams.rates[4] = 3200;
        bmodeParams.rates[5] = 5000;
        bmodeParams.rates[6] = 6400;
        bmodeParams.rates[7] = 8000;
        bmodeParams.binCount = 8;
        bmodeParams.gainB = 16.6f;
        bmodeParams.stepCount = 4;
        bmodeParams.gains2[0] = 16.6f;
        bmodeParams.gains2[1] = 14.2f;
        bmodeParams.gains2[2] = 14.2f;
        bmodeParams.gains2[3] = 14.2f;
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
        PNParams.width = 384;
        PNParams.height = 192;
        PNParams.topMargin = 32;
        PNParams.height2 = 192;
        PNParams.bottomMargin = 32;
        CameraParams cameraParams = new CameraParams();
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
        ProbeConfig3 config2 = cameraParams.build(paramKey);
        // The compound node is optional: its target is cast to ApertureItem and enabled only when
        // both exist. A target of another type would throw ClassCastException.
        ProbeNode compoundNode = (ProbeNode) config2.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.getTarget() != null) {
            ApertureItem apertureParam = (ApertureItem) compoundNode.getTarget();
            apertureParam.setEnabled(true);
        }
        FrameProcessor pipeline2 = new FrameProcessor();
        ImageSizeUtil sizeUtil = new ImageSizeUtil();
        // B and BM get the 384-pixel display width with 0 as the last argument; BC and BP get
        // height and BD gets height2, both 192, with 32.
        sizeUtil.setSize(ProbeConstants.ScanMode.MODE_B.toString(), ssParams2.samples, PNParams.width, 0);
        sizeUtil.setSize(ProbeConstants.ScanMode.MODE_BM.toString(), ssParams2.samples, PNParams.width, 0);
        sizeUtil.setSize(ProbeConstants.ScanMode.MODE_BC.toString(), ssParams2.samples, PNParams.height, 32);
        sizeUtil.setSize(ProbeConstants.ScanMode.MODE_BP.toString(), ssParams2.samples, PNParams.height, 32);
        sizeUtil.setSize(ProbeConstants.ScanMode.MODE_BD.toString(), ssParams2.samples, PNParams.height2, 32);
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
        pipeline2.mapper = new ProbeCommandBuilder();
        pipeline2.imageEnhancer = new SwitchableEnhancer(1);
        CompounderRegistry compoundFilter = new CompounderRegistry();
        float[] weights2 = new float[4];
        for (int i2 = 0; i2 < 4; i2++) {
            // 7.7E5 over each period: / 5.0E7 = 0.0154, / 3.3333334E7 ≈ 0.0231, / 2.0E7 = 0.0385,
            // / 1.6666667E7 ≈ 0.0462.
            weights2[i2] = (float) (7.7E5d / ((double) ssParams2.periods[i2]));
        }
        // The master filter spans the 192 sensor lines. mFilter spans the 384-pixel display width,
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
