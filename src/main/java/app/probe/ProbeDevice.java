/*
 * Describes one probe registered under the PROBE_WIFI type: the constructor derives identifiers
 * from the display name, builds two transmit entries from a fast and a slow profile, and then the
 * parameter graph that selects between them. Each profile builder fills sensor, auto-exposure,
 * B-mode and, for the fast one, display parameters, turns them into a ProbeConfig3, enables its
 * compound aperture item when present, and attaches a FrameProcessor with a size table, encoder
 * wrappers and registered channel filter banks. createSession pairs a new session with a freshly
 * built graph and the PowerCurve gain decoder.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class ProbeDevice extends ProbeBase {

    ProbeDevice(String name) {
        super();
        // The name needs at least two characters after its first space, or substring and charAt
        // throw; with no space idx is -1, so the model id takes the name from index 2 and the code
        // is the first character. Example: "AB C-12" gives idx 2, modelId "UXH12" and code 'C'.
        int idx = name.indexOf(" ");
        this.modelId = ("UXH" + name.substring(idx + 3)).toUpperCase();
        this.geo = "UX-8L";
        this.code = name.charAt(idx + 1);
        this.label = name;
        ProbeType type = ProbeType.PROBE_WIFI;
        // The two entry keys differ only in their last TRANS_A or TRANS_B segment; createTransmitA
        // and createTransmitB extend them with the DEFAULT config kind to name each profile.
        String k0 = type.toString() + "." + this.getName() + "." + ProbeEntry.EntryKey.TRANS_A.toString();
        String k1 = type.toString() + "." + this.getName() + "." + ProbeEntry.EntryKey.TRANS_B.toString();
        ProbeEntry ch0 = createTransmitA(k0);
        ProbeEntry ch1 = createTransmitB(k1);
        this.transmissions = new ArrayList<ProbeEntry>();
        this.transmissions.add(ch0);
        this.transmissions.add(ch1);
        // Must run after transmissions holds both entries, because buildGraph reads the entries at
        // index 0 and 1.
        this.graph = buildGraph();
    }

    @Override
    public ImagingSession createSession(Config context) {
        // Each session's registry gets a graph built anew rather than this.graph, though the two
        // transmit entry graphs inside it are the same objects that this.graph holds.
        ProbeSession session = new ProbeSession(context);
        session.setRegistry(ResultRegistry.fromPipeline(buildGraph()));
        ProbeConfig opts = ComponentFactory.createConfig();
        // PowerCurve turns stage 1 depth codes into +7 or -7 offsets and gives 0 otherwise.
        opts.decoder = new PowerCurve();
        session.setStorage(opts);
        session.probe = (this);
        return session;
    }

    @Override
    public Config createState() {
        Config context = new DefaultConfig();
        return context;
    }

    public ParamGraph buildGraph() {
        ProbeNode wrap;
        ProbeNode sel = new OptionListParam(false, true, this.transmissions, 0);
        LinkTable link;
        link = new LinkTable();
        // The link table maps the TRANS_A name to entry 0's graph and TRANS_B to entry 1's, so the
        // order of the transmissions list has to match those names.
        sel.addChild(link);
        ParamGraph lg = ((ProbeEntry) this.transmissions.get(0)).graph;
        ParamGraph rg = ((ProbeEntry) this.transmissions.get(1)).graph;
        link.putNetwork(lg, LinkTable.LinkKind.TRANS_A.toString());
        link.putNetwork(rg, LinkTable.LinkKind.TRANS_B.toString());
        AutoControl tr = new AutoControl(true, true, false);
        wrap = sel;
        // The module config node gets the label run through ProbeBase.parseName; the graph is
        // built from it, the auto control and the selector, in that order.
        WifiChannelConfig bm = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_3235.toString(), ProbeBase.parseName(this.label));
        ParamGraph gb = ParamGraph.of(bm, tr, wrap);
        return gb;
    }

    /**
     * Fast profile: depths of 10 to 40 and sample rates from 40e6 down, with display parameters, a
     * per-mode size table and two filter banks.
     */
    ProbeConfig3 buildFastProfile(String name) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.scale = 100000.0f;
        sensor.angle = MathUtil.ratioToAngle(14.4f);
        sensor.enabled = true;
        sensor.span = 19.2f;
        sensor.lineCount = 192;
        sensor.sampleCount = 512;
        // Each rate equals baseClock divided by the matching decimation: 80e6 / 2, 4, 6, 8 gives
        // 40e6, 20e6, about 13.33e6 and 10e6, so the rate and decimation arrays have to change
        // together.
        sensor.sampleRates[0] = 40000000.0f;
        sensor.sampleRates[1] = sensor.sampleRates[0] / 2.0f;
        sensor.sampleRates[2] = sensor.sampleRates[0] / 3.0f;
        sensor.sampleRates[3] = sensor.sampleRates[0] / 4.0f;
        sensor.dataLengths[0] = 502;
        sensor.dataLengths[1] = 502;
        sensor.dataLengths[2] = 502;
        sensor.dataLengths[3] = 502;
        sensor.depths[0] = 10.0f;
        sensor.depths[1] = 20.0f;
        sensor.depths[2] = 30.0f;
        sensor.depths[3] = 40.0f;
        sensor.baseClock = 80000000.0f;
        sensor.decimations[0] = 2;
        sensor.decimations[1] = 4;
        sensor.decimations[2] = 6;
        sensor.decimations[3] = 8;
        sensor.curve = new CurveBuilder(5).build();
        CameraParams.AutoExposureParams autoExp = new CameraParams.AutoExposureParams();
        autoExp.index = 0;
        // Only column 0 of each level row is filled, in line with the primary and secondary counts
        // of 1.
        autoExp.primaryCount = 1;
        autoExp.primaryLevels[0][0] = 3.0f;
        autoExp.primaryLevels[1][0] = 6.0f;
        autoExp.primaryLevels[2][0] = 12.0f;
        autoExp.primaryLevels[3][0] = 20.0f;
        autoExp.secondaryCount = 1;
        autoExp.secondaryLevels[0][0] = 3.0f;
        autoExp.secondaryLevels[1][0] = 6.0f;
        autoExp.secondaryLevels[2][0] = 12.0f;
        autoExp.secondaryLevels[3][0] = 20.0f;
        autoExp.minLevel = 16.0f;
        autoExp.maxLevel = 20.0f;
        autoExp.angleCount = 3;
        autoExp.angles[0] = 0;
        autoExp.angles[1] = 7;
        autoExp.angles[2] = -7;
        CameraParams.BModeParams bModeParams = new CameraParams.BModeParams();
        bModeParams.index = 0;
        // Each count field here matches the number of slots filled right after it, such as five
        // angles or eight color frequencies, so counts and entries have to change together.
        bModeParams.depthCount = 4;
        bModeParams.depths[0] = 3.0f;
        bModeParams.depths[1] = 6.0f;
        bModeParams.depths[2] = 12.0f;
        bModeParams.depths[3] = 20.0f;
        bModeParams.gain = 10;
        bModeParams.lineStep = 16;
        // Half the 512 sensor samples, 256.
        bModeParams.sampleCount = sensor.sampleCount / 2;
        bModeParams.minPacket = 16;
        bModeParams.maxPacket = 64;
        bModeParams.frequencyCount = 4;
        bModeParams.frequencies[0] = 1600;
        bModeParams.frequencies[1] = 3200;
        bModeParams.frequencies[2] = 4000;
        bModeParams.frequencies[3] = 6400;
        bModeParams.focus = 10.0f;
        bModeParams.weightCount = 4;
        bModeParams.weights[0] = 13.0f;
        bModeParams.weights[1] = 10.0f;
        bModeParams.weights[2] = 10.0f;
        bModeParams.weights[3] = 10.0f;
        bModeParams.packetSize = 16;
        bModeParams.angleCount = 5;
        bModeParams.angles[0] = 0;
        bModeParams.angles[1] = 7;
        bModeParams.angles[2] = 12;
        bModeParams.angles[3] = -7;
        bModeParams.angles[4] = -12;
        bModeParams.colorDepthCount = 4;
        bModeParams.colorDepths[0] = 3.0f;
        bModeParams.colorDepths[1] = 6.0f;
        bModeParams.colorDepths[2] = 12.0f;
        bModeParams.colorDepths[3] = 20.0f;
        bModeParams.colorFrequencyCount = 8;
        bModeParams.colorFrequencies[0] = 1250;
        bModeParams.colorFrequencies[1] = 2000;
        bModeParams.colorFrequencies[2] = 3200;
        bModeParams.colorFrequencies[3] = 4000;
        bModeParams.colorFrequencies[4] = 2500;
        bModeParams.colorFrequencies[5] = 4000;
        bModeParams.colorFrequencies[6] = 6400;
        bModeParams.colorFrequencies[7] = 8000;
        bModeParams.colorWeightCount = 4;
        bModeParams.colorFocus = 10.0f;
        bModeParams.colorPacketSize = 8;
        bModeParams.colorWeights[0] = 13.0f;
        bModeParams.colorWeights[1] = 10.0f;
        bModeParams.colorWeights[2] = 10.0f;
        bModeParams.colorWeights[3] = 10.0f;
        bModeParams.colorAngleCount = 5;
        bModeParams.colorAngles[0] = 0;
        bModeParams.colorAngles[1] = 7;
        bModeParams.colorAngles[2] = 12;
        bModeParams.colorAngles[3] = -7;
        bModeParams.colorAngles[4] = -12;
        bModeParams.levelCount = 3;
        bModeParams.levels[0] = 255;
        bModeParams.levels[1] = 128;
        bModeParams.levels[2] = 64;
        bModeParams.colorEnabled = true;
        bModeParams.powerEnabled = true;
        CameraParams.DisplayParams displayParams = new CameraParams.DisplayParams();
        // All three display line counts follow sensor.lineCount, 192.
        displayParams.bLines = sensor.lineCount;
        displayParams.colorLines = sensor.lineCount;
        displayParams.colorStep = 32;
        displayParams.powerLines = sensor.lineCount;
        displayParams.powerStep = 32;
        CameraParams opts = new CameraParams();
        opts.sensor = sensor;
        opts.sensorEnabled = true;
        opts.autoExposure = autoExp;
        opts.autoExposureEnabled = true;
        opts.bMode = bModeParams;
        opts.bModeEnabled = true;
        opts.display = displayParams;
        opts.displayEnabled = true;
        ProbeConfig3 cfg = opts.build(name);
        // The compound node may be absent or lack a target; the aperture item is enabled only when
        // both exist, and the target is assumed to be an ApertureItem.
        ProbeNode node = (ProbeNode) cfg.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if ((node != null) && (node.getTarget() != null)) {
            ApertureItem m = (ApertureItem) node.getTarget();
            m.setEnabled(true);
        }
        FrameProcessor engine = new FrameProcessor();
        ImageSizeUtil table = new ImageSizeUtil();
        // B and BM use 512 samples by 256 lines with 0 as the last value; BC, BP and BD use the
        // sensor's 192 lines with 32, the same step as the display color and power settings.
        table.putMode(ProbeConstants.ScanMode.MODE_B.toString(), sensor.sampleCount, 256, 0);
        table.putMode(ProbeConstants.ScanMode.MODE_BM.toString(), sensor.sampleCount, 256, 0);
        table.putMode(ProbeConstants.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.lineCount, 32);
        table.putMode(ProbeConstants.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.lineCount, 32);
        table.putMode(ProbeConstants.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.lineCount, 32);
        engine.dataSource = table;
        EncoderSettings encoder = new EncoderSettings();
        encoder.persistence = 2;
        encoder.averaging = 2;
        encoder.configure(false, -1);
        encoder.enabled = false;
        engine.compoundSource = ParamTransform.wrap(encoder);
        engine.frameWriter = ProcessorWrapper.wrap(encoder);
        engine.outputSink = new StatsCollector();
        engine.mapper = new ProbeCommandBuilder();
        // The fast profile passes 1 here where the slow profile passes 0.
        engine.imageEnhancer = new SwitchableEnhancer(1);
        CompounderRegistry registry = new CompounderRegistry();
        // Scale factor for each of the four sample rates
        float[] tones = new float[4];
        for (int i = 0; i < tones.length; i++) {
            // For example 770000 / 40e6 = 0.01925 for rate 0 and 770000 / 10e6 = 0.077 for rate 3;
            // the loop has to follow the sampleRates assignments.
            tones[i] = (float) (770000.0 / sensor.sampleRates[i]);
        }
        // The master bank uses sensor.lineCount and the second uses displayParams.bLines, both 192
        // here; one instance of the second bank is registered for both the B and BM modes.
        ChannelFilterBank hfilter = new ChannelFilterBank(sensor.lineCount, sensor.sampleCount, sensor.scale, sensor.angle, 7.0f, tones, 1.0f);
        ChannelFilterBank lfilter = new ChannelFilterBank(displayParams.bLines, sensor.sampleCount, sensor.scale, sensor.angle, 7.0f, tones, 1.0f);
        registry.registerMaster(hfilter);
        registry.register(lfilter, ProbeConstants.ScanMode.MODE_B.toString());
        registry.register(lfilter, ProbeConstants.ScanMode.MODE_BM.toString());
        engine.compoundFilter = registry;
        cfg.engine = engine;
        return cfg;
    }

    /**
     * Slow profile: deeper ranges of 20 to 100 with slower sample rates, no display parameters, a
     * single size entry and only the master filter bank.
     */
    ProbeConfig3 buildSlowProfile(String name) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.scale = 100000.0f;
        sensor.angle = MathUtil.ratioToAngle(31.68f);
        sensor.enabled = true;
        sensor.span = 31.68f;
        sensor.lineCount = 192;
        sensor.sampleCount = 512;
        // Again each rate is baseClock over decimation: 40e6 / 2, 4, 6, 10 gives 20e6, 10e6, about
        // 6.67e6 and 4e6.
        sensor.sampleRates[0] = 20000000.0f;
        sensor.sampleRates[1] = sensor.sampleRates[0] / 2.0f;
        sensor.sampleRates[2] = sensor.sampleRates[0] / 3.0f;
        sensor.sampleRates[3] = sensor.sampleRates[0] / 5.0f;
        sensor.dataLengths[0] = 502;
        sensor.dataLengths[1] = 502;
        sensor.dataLengths[2] = 502;
        sensor.dataLengths[3] = 502;
        sensor.depths[0] = 20.0f;
        sensor.depths[1] = 40.0f;
        sensor.depths[2] = 60.0f;
        sensor.depths[3] = 100.0f;
        sensor.baseClock = 40000000.0f;
        sensor.decimations[0] = 2;
        sensor.decimations[1] = 4;
        sensor.decimations[2] = 6;
        sensor.decimations[3] = 10;
        sensor.curve = new CurveBuilder(5).build();
        CameraParams.AutoExposureParams autoExp = new CameraParams.AutoExposureParams();
        autoExp.index = 0;
        autoExp.primaryCount = 1;
        autoExp.primaryLevels[0][0] = 6.0f;
        autoExp.primaryLevels[1][0] = 10.0f;
        autoExp.primaryLevels[2][0] = 20.0f;
        autoExp.primaryLevels[3][0] = 30.0f;
        // The secondary count is 2 here, against 1 in the fast profile.
        autoExp.secondaryCount = 2;
        autoExp.secondaryLevels[0][0] = 6.0f;
        autoExp.secondaryLevels[1][0] = 10.0f;
        autoExp.secondaryLevels[2][0] = 20.0f;
        autoExp.secondaryLevels[3][0] = 30.0f;
        autoExp.minLevel = 7.5f;
        autoExp.maxLevel = 10.0f;
        autoExp.angleCount = 3;
        autoExp.angles[0] = 0;
        autoExp.angles[1] = 7;
        autoExp.angles[2] = -7;
        CameraParams.BModeParams bModeParams = new CameraParams.BModeParams();
        bModeParams.index = 0;
        bModeParams.depthCount = 4;
        bModeParams.depths[0] = 10.0f;
        bModeParams.depths[1] = 15.0f;
        bModeParams.depths[2] = 25.0f;
        bModeParams.depths[3] = 35.0f;
        bModeParams.gain = 10;
        bModeParams.lineStep = 16;
        bModeParams.sampleCount = sensor.sampleCount / 2;
        bModeParams.minPacket = 16;
        bModeParams.maxPacket = 64;
        bModeParams.frequencyCount = 4;
        bModeParams.frequencies[0] = 1250;
        bModeParams.frequencies[1] = 2000;
        bModeParams.frequencies[2] = 3200;
        bModeParams.frequencies[3] = 4000;
        bModeParams.focus = 5.0f;
        bModeParams.packetSize = 16;
        bModeParams.angleCount = 5;
        bModeParams.angles[0] = 0;
        bModeParams.angles[1] = 7;
        bModeParams.angles[2] = 12;
        bModeParams.angles[3] = -7;
        bModeParams.angles[4] = -12;
        bModeParams.colorDepthCount = 4;
        bModeParams.colorDepths[0] = 10.0f;
        bModeParams.colorDepths[1] = 15.0f;
        bModeParams.colorDepths[2] = 25.0f;
        bModeParams.colorDepths[3] = 35.0f;
        bModeParams.colorFrequencyCount = 8;
        bModeParams.colorFrequencies[0] = 1250;
        bModeParams.colorFrequencies[1] = 2000;
        bModeParams.colorFrequencies[2] = 3200;
        bModeParams.colorFrequencies[3] = 4000;
        bModeParams.colorFrequencies[4] = 2500;
        bModeParams.colorFrequencies[5] = 4000;
        bModeParams.colorFrequencies[6] = 6400;
        bModeParams.colorFrequencies[7] = 8000;
        bModeParams.colorFocus = 5.0f;
        bModeParams.colorPacketSize = 8;
        bModeParams.colorAngleCount = 5;
        bModeParams.colorAngles[0] = 0;
        bModeParams.colorAngles[1] = 7;
        bModeParams.colorAngles[2] = 12;
        bModeParams.colorAngles[3] = -7;
        bModeParams.colorAngles[4] = -12;
        bModeParams.levelCount = 3;
        bModeParams.levels[0] = 255;
        bModeParams.levels[1] = 128;
        bModeParams.levels[2] = 64;
        bModeParams.colorEnabled = true;
        bModeParams.powerEnabled = true;
        CameraParams opts = new CameraParams();
        opts.sensor = sensor;
        opts.sensorEnabled = true;
        opts.autoExposure = autoExp;
        opts.autoExposureEnabled = true;
        opts.bMode = bModeParams;
        opts.bModeEnabled = true;
        ProbeConfig3 cfg = opts.build(name);
        ProbeNode node = (ProbeNode) cfg.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if ((node != null) && (node.getTarget() != null)) {
            ApertureItem m = (ApertureItem) node.getTarget();
            m.setEnabled(true);
        }
        FrameProcessor engine = new FrameProcessor();
        // One size entry of 512 samples, 192 lines and step 32 takes the place of the fast
        // profile's per-mode table.
        engine.dataSource = ImageSizeUtil.create(sensor.sampleCount, sensor.lineCount, 32);
        EncoderSettings encoder = new EncoderSettings();
        encoder.averaging = 2;
        engine.compoundSource = ParamTransform.wrap(encoder);
        engine.frameWriter = ProcessorWrapper.wrap(encoder);
        engine.outputSink = new StatsCollector();
        engine.mapper = new ProbeCommandBuilder();
        engine.imageEnhancer = new SwitchableEnhancer(0);
        CompounderRegistry registry = new CompounderRegistry();
        // Scale factor for each of the four sample rates
        float[] tones = new float[4];
        for (int i = 0; i < tones.length; i++) {
            // Here 770000 / 20e6 = 0.0385 for rate 0 and 770000 / 4e6 = 0.1925 for rate 3.
            tones[i] = (float) (770000.0 / sensor.sampleRates[i]);
        }
        ChannelFilterBank hfilter = new ChannelFilterBank(sensor.lineCount, sensor.sampleCount, sensor.scale, sensor.angle, 7.0f, tones, 1.0f);
        registry.registerMaster(hfilter);
        engine.compoundFilter = registry;
        cfg.engine = engine;
        return cfg;
    }

    /**
     * Wraps the fast profile as entry A: its config goes into a one-item channel group whose focus
     * child binds the config's mode graph under the DEFAULT key, and the entry keeps the key, the
     * resulting graph and the config.
     */
    ProbeEntry createTransmitA(String k) {
        ProbeConfig3 cfg = buildFastProfile(k + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph profile = cfg.mode;
        List<ProbeConfig3> list = new ArrayList<ProbeConfig3>();
        list.add(cfg);
        ProbeNode aperture = new ChannelGroup(true, false, list, false);
        FocusControl2 focus = new FocusControl2();
        focus.putNetwork(profile, FocusControl2.BindKind.DEFAULT.toString());
        aperture.addChild(focus);
        ParamGraph g = ParamGraph.of(aperture);
        return new ProbeEntry(k, g, cfg);
    }

    /**
     * Same layout as createTransmitA but with the slow profile, and the channel group gets false
     * instead of true as its first argument.
     */
    ProbeEntry createTransmitB(String k) {
        ProbeConfig3 cfg = buildSlowProfile(k + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph profile = cfg.mode;
        List<ProbeConfig3> list = new ArrayList<ProbeConfig3>();
        list.add(cfg);
        ProbeNode aperture = new ChannelGroup(false, false, list, false);
        FocusControl2 focus = new FocusControl2();
        focus.putNetwork(profile, FocusControl2.BindKind.DEFAULT.toString());
        aperture.addChild(focus);
        ParamGraph g = ParamGraph.of(aperture);
        return new ProbeEntry(k, g, cfg);
    }

    static class PowerCurve implements GainCurve {

        // Stage 1 gets an offset chosen by the low four bits of the code
        @Override
        public float gainAt(int stage, int depthCode) {
            float diff = 0.0f;
            // Only the low nibble counts: depthCode 0x21 gives idx 1 and +7, 0x13 gives idx 3 and
            // -7, and any other index or any stage other than 1 returns 0.
            int idx = depthCode & 0x0f;
            switch (stage) {
                default:
                    break;
                case 1:
                    switch (idx) {
                        case 1:
                            diff = 7.0f;
                            break;
                        case 3:
                            diff = -7.0f;
                            break;
                    }
                    break;
            }
            return diff;
        }
    }
}
