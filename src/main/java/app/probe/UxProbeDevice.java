/*
 * Describes a two-channel probe device. The constructor builds one ProbeEntry with two
 * configurations and one with a single compound configuration, then wires both entries into a
 * ParamGraph. Each configuration is a ProbeConfig3 made from sensor, auto-exposure and B-mode
 * parameter sets plus an ImagePipeline. createSession wraps a newly built pipeline graph in a
 * ResultRegistry, and ChannelGainCurve serves as the session storage decoder. probes must be
 * filled before buildPipeline runs, because it reads both entries by index.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class UxProbeDevice extends ProbeBase {

    UxProbeDevice(String deviceName) {
        // Takes the text starting three characters after the first space: for "AB CDEF9" the space
        // is at 2, so the token is "UXHEF9". Without a space indexOf gives -1 and the text from
        // index 2 is used; a name too short throws StringIndexOutOfBoundsException.
        String portToken = "UXH" + deviceName.substring(deviceName.indexOf(" ") + 3);
        code = portToken.toUpperCase();
        model = "UX-8H";
        // The character just after the first space, 'C' in the example above.
        letter = deviceName.charAt(deviceName.indexOf(" ") + 1);
        // rawName must be set here because buildPipeline passes it to parseCode.
        rawName = deviceName;

        // Both tokens share the connection type and type code and differ only in the entry key
        // suffix.
        String usbToken = ProbeBase.ConnectionType.PROBE_USB.toString() + "." + getTypeCode() + "." + ProbeEntry.EntryKey.TRANS_A.toString();
        String usbToken2 = ProbeBase.ConnectionType.PROBE_USB.toString() + "." + getTypeCode() + "." + ProbeEntry.EntryKey.TRANS_B.toString();

        ProbeEntry entryA = buildProbeChannel(usbToken);
        ProbeEntry entryB = buildSingleChannel(usbToken2);

        // Order matters: buildPipeline takes index 0 as the TRANS_A entry and index 1 as the
        // TRANS_B entry.
        probes = new ArrayList<>();
        probes.add(entryA);
        probes.add(entryB);

        graph = buildPipeline();
    }

    @Override
    public ImagingSession createSession(Config config) {
        ProbeSession imagingSession = new ProbeSession(config);
        // Builds a new top-level graph for this session, though the probe entries' graphs placed
        // inside it are the same objects on every call.
        ParamGraph rootNode = buildPipeline();
        ResultRegistry pg = ResultRegistry.fromPipeline(rootNode);
        imagingSession.setParameterStore(pg);

        ProbeConfig spec = SessionFactory.create();
        // The storage decodes with ChannelGainCurve, defined below.
        spec.decoder = new ChannelGainCurve();
        imagingSession.setStorage(spec);
        imagingSession.device = this;
        return imagingSession;
    }

    @Override
    public Config createRequest() {
        // The returned Config is a connection with one RequestHandler attached.
        DeviceConnection sp = new DeviceConnection();
        sp.attach(new RequestHandler());
        return sp;
    }

    public ParamGraph buildPipeline() {
        // Groups the probe entries, starting at index 0.
        ProbeNode switchForGroup = new ValueHolder(false, true, probes, 0);
        LinkTable lookup = new LinkTable();
        switchForGroup.addChild(lookup);

        ParamGraph dev1 = probes.get(0).graph;
        ParamGraph dev2 = probes.get(1).graph;
        // Each entry's graph is keyed by its link kind, in the same order in which probes was
        // filled.
        lookup.put(dev1, LinkTable.LinkKind.TRANS_A.toString());
        lookup.put(dev2, LinkTable.LinkKind.TRANS_B.toString());

        ChannelSwitch s = new ChannelSwitch(true, true, false);

        // The top graph holds three parts in this order: the Wi-Fi module config built with the
        // code parsed from rawName, the channel switch and the probe group.
        return ParamGraph.of(new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), parseCode(rawName)), s, switchForGroup);
    }

    /**
     * Builds the first configuration of the two-config entry: a 512 by 96 sensor at frame rate 60,
     * an encoder that is not lossless, and enhancer mode 1. The sensor, exposure and B-mode sets
     * go to ScanPlanBuilder, and an ImagePipeline is then attached as the engine.
     */
    ProbeConfig3 buildPreviewSpec(String configToken1) {
        ScanParams.SensorParams probe1 = new ScanParams.SensorParams();
        probe1.frameRate = 60.0f;
        probe1.gamma = 0.78365284f;
        probe1.inverted = false;
        probe1.height = 96;
        probe1.width = 512;
        // Rates, sizes, thresholds and levels are set at indexes 0 to 3, so those arrays must hold
        // at least four entries.
        probe1.rates[0] = 4.4444445e6f;
        probe1.rates[1] = 2.5e6f;
        probe1.rates[2] = 1.6666666e6f;
        probe1.rates[3] = 1.2903226e6f;
        probe1.sizes[0] = 512;
        probe1.sizes[1] = 512;
        probe1.sizes[2] = 512;
        probe1.sizes[3] = 512;
        probe1.thresholds[0] = 90.0f;
        probe1.thresholds[1] = 160.0f;
        probe1.thresholds[2] = 240.0f;
        probe1.thresholds[3] = 305.0f;
        probe1.maxRate = 4.0e7f;
        probe1.levels[0] = 9;
        probe1.levels[1] = 16;
        probe1.levels[2] = 24;
        probe1.levels[3] = 31;
        probe1.curve = new CurveBuilder(5).build();

        ScanParams.AutoExposureParams exposureT = new ScanParams.AutoExposureParams();
        exposureT.meteringMode = 1;
        exposureT.exposureMode = 1;
        // Only column 0 of each row is set; the other columns keep their initial values.
        exposureT.targetLevelsA[0][0] = 40.0f;
        exposureT.targetLevelsA[1][0] = 60.0f;
        exposureT.targetLevelsA[2][0] = 80.0f;
        exposureT.targetLevelsA[3][0] = 100.0f;
        exposureT.trackingMode = 1;
        exposureT.targetLevelsB[0][0] = 40.0f;
        exposureT.targetLevelsB[1][0] = 60.0f;
        exposureT.targetLevelsB[2][0] = 80.0f;
        exposureT.targetLevelsB[3][0] = 100.0f;
        exposureT.iterations = 1;
        // iterations is 1 and only steps[0] is set.
        exposureT.steps[0] = 0;
        exposureT.minStep = 3.2f;
        exposureT.maxStep = 4.0f;

        ScanParams.BModeParams bMode1 = new ScanParams.BModeParams();
        bMode1.mode = 1;
        bMode1.channels = 4;
        bMode1.levels[0] = 20.0f;
        bMode1.levels[1] = 60.0f;
        bMode1.levels[2] = 80.0f;
        bMode1.levels[3] = 100.0f;
        bMode1.blockSize = 20;
        bMode1.blockCount = 16;
        // Integer arithmetic: 512 * 2 / 5 is 1024 / 5, which truncates to 204.
        bMode1.windowSize = probe1.width * 2 / 5;
        bMode1.stride = 16;
        bMode1.padding = 48;
        bMode1.passes = 4;
        bMode1.frequencies[0] = 1250;
        bMode1.frequencies[1] = 1600;
        bMode1.frequencies[2] = 2500;
        bMode1.frequencies[3] = 3200;
        bMode1.scale = 2.5f;
        bMode1.tileSize = 16;
        bMode1.repeat = 1;
        bMode1.masks[0] = 0;
        bMode1.depth = 4;
        bMode1.weights[0] = 20.0f;
        bMode1.weights[1] = 40.0f;
        bMode1.weights[2] = 80.0f;
        bMode1.weights[3] = 100.0f;
        bMode1.samples = 4;
        bMode1.rates[0] = 1250;
        bMode1.rates[1] = 1600;
        bMode1.rates[2] = 2000;
        bMode1.rates[3] = 2500;
        bMode1.history = 8;
        bMode1.threshold = 2.5f;
        bMode1.filterMode = 1;
        bMode1.offsets[0] = 0;
        bMode1.order = 3;
        bMode1.coeffs[0] = 255;
        bMode1.coeffs[1] = 128;
        bMode1.coeffs[2] = 64;
        bMode1.useFilter = true;
        bMode1.debug = false;

        ScanPlanBuilder specB1 = new ScanPlanBuilder();
        specB1.sensor = probe1;
        specB1.sensorEnabled = true;
        specB1.exposure = exposureT;
        specB1.exposureEnabled = true;
        specB1.bMode = bMode1;
        specB1.bModeEnabled = true;

        // createSpectrum turns the three parameter sets and the token into the configuration that
        // receives the engine below.
        ProbeConfig3 e1 = specB1.createSpectrum(configToken1);

        ImagePipeline as1 = new ProbeImagePipeline();
        // The size is computed by Geometry from width 512, height 96 and 32.
        as1.dataSource = Geometry.computeSize(probe1.width, probe1.height, 32);
        EncoderSettings comp1 = new EncoderSettings();
        comp1.bitDepth = 2;
        comp1.colorMode = 2;
        // configure runs before lossless is assigned; the capture spec follows the same order with
        // configure(true, 48).
        comp1.configure(false, -1);
        comp1.lossless = false;
        // Both wrappers are built from the same EncoderSettings object.
        as1.compoundSource = ParamTransform.wrap(comp1);
        as1.frameWriter = ProcessorWrapper.wrap(comp1);
        as1.outputSink = new Calibrator();
        as1.mapper = new SettingsPacketWriter();
        as1.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(1);
        e1.engine = as1;
        return e1;
    }

    /**
     * Builds the second configuration of the two-config entry, following buildPreviewSpec step by
     * step. It differs in a 512 by 128 sensor with frame rate 0, other rate, threshold, level and
     * frequency tables, colorMode 3 with passes 1, configure(true, 48) and lossless set, and
     * enhancer mode 0.
     */
    ProbeConfig3 buildCaptureSpec(String configToken2) {
        ScanParams.SensorParams probe2 = new ScanParams.SensorParams();
        probe2.frameRate = 0.0f;
        probe2.gamma = 1.3962634f;
        probe2.inverted = false;
        probe2.height = 128;
        probe2.width = 512;
        probe2.rates[0] = 4.4444445e6f;
        probe2.rates[1] = 3333333.2f;
        probe2.rates[2] = 2.5e6f;
        probe2.rates[3] = 2.0e6f;
        probe2.sizes[0] = 512;
        probe2.sizes[1] = 512;
        probe2.sizes[2] = 512;
        probe2.sizes[3] = 512;
        probe2.thresholds[0] = 90.0f;
        probe2.thresholds[1] = 120.0f;
        probe2.thresholds[2] = 160.0f;
        probe2.thresholds[3] = 200.0f;
        probe2.maxRate = 4.0e7f;
        probe2.levels[0] = 9;
        probe2.levels[1] = 12;
        probe2.levels[2] = 16;
        probe2.levels[3] = 20;
        probe2.curve = new CurveBuilder(5).build();

        ScanParams.AutoExposureParams exposureT2 = new ScanParams.AutoExposureParams();
        exposureT2.meteringMode = 1;
        exposureT2.exposureMode = 1;
        // Target rows repeat in pairs here (50, 50, 80, 80), where the preview spec rises at each
        // row.
        exposureT2.targetLevelsA[0][0] = 50.0f;
        exposureT2.targetLevelsA[1][0] = 50.0f;
        exposureT2.targetLevelsA[2][0] = 80.0f;
        exposureT2.targetLevelsA[3][0] = 80.0f;
        exposureT2.trackingMode = 1;
        exposureT2.targetLevelsB[0][0] = 50.0f;
        exposureT2.targetLevelsB[1][0] = 50.0f;
        exposureT2.targetLevelsB[2][0] = 80.0f;
        exposureT2.targetLevelsB[3][0] = 80.0f;
        exposureT2.iterations = 1;
        exposureT2.steps[0] = 0;
        exposureT2.minStep = 3.6f;
        exposureT2.maxStep = 4.0f;

        ScanParams.BModeParams bMode2 = new ScanParams.BModeParams();
        bMode2.mode = 1;
        bMode2.channels = 4;
        bMode2.levels[0] = 50.0f;
        bMode2.levels[1] = 50.0f;
        bMode2.levels[2] = 80.0f;
        bMode2.levels[3] = 80.0f;
        bMode2.blockSize = 20;
        bMode2.blockCount = 16;
        // The width is 512 as in the preview spec, so this also truncates to 204.
        bMode2.windowSize = probe2.width * 2 / 5;
        bMode2.stride = 16;
        bMode2.padding = 48;
        bMode2.passes = 4;
        bMode2.frequencies[0] = 2000;
        bMode2.frequencies[1] = 2500;
        bMode2.frequencies[2] = 4000;
        bMode2.frequencies[3] = 5000;
        bMode2.scale = 2.5f;
        bMode2.tileSize = 16;
        bMode2.repeat = 1;
        bMode2.masks[0] = 0;
        bMode2.depth = 4;
        bMode2.weights[0] = 50.0f;
        bMode2.weights[1] = 50.0f;
        bMode2.weights[2] = 80.0f;
        bMode2.weights[3] = 80.0f;
        bMode2.samples = 4;
        bMode2.rates[0] = 2000;
        bMode2.rates[1] = 2500;
        bMode2.rates[2] = 3200;
        bMode2.rates[3] = 4000;
        bMode2.history = 8;
        bMode2.threshold = 2.5f;
        bMode2.filterMode = 1;
        bMode2.offsets[0] = 0;
        bMode2.order = 3;
        bMode2.coeffs[0] = 255;
        bMode2.coeffs[1] = 128;
        bMode2.coeffs[2] = 64;
        bMode2.useFilter = true;
        bMode2.debug = false;

        ScanPlanBuilder specB1 = new ScanPlanBuilder();
        specB1.sensor = probe2;
        specB1.sensorEnabled = true;
        specB1.exposure = exposureT2;
        specB1.exposureEnabled = true;
        specB1.bMode = bMode2;
        specB1.bModeEnabled = true;

        ProbeConfig3 e2 = specB1.createSpectrum(configToken2);

        ImagePipeline as2 = new ProbeImagePipeline();
        as2.dataSource = Geometry.computeSize(probe2.width, probe2.height, 32);
        EncoderSettings comp2 = new EncoderSettings();
        comp2.bitDepth = 2;
        comp2.colorMode = 3;
        comp2.passes = 1;
        comp2.configure(true, 48);
        comp2.lossless = true;
        as2.compoundSource = ParamTransform.wrap(comp2);
        as2.frameWriter = ProcessorWrapper.wrap(comp2);
        as2.outputSink = new Calibrator();
        as2.mapper = new SettingsPacketWriter();
        as2.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(0);
        e2.engine = as2;
        return e2;
    }

    /**
     * Builds the single configuration of the second entry: an inverted 512 by 192 sensor with
     * frame rate 100000, three exposure steps, five masks and offsets, and eight B-mode rates. It
     * also enables the COMPOUND node's target and adds a ChannelFilterBank as compound filter,
     * which the other two specs do not.
     */
    ProbeConfig3 buildCompoundSpec(String configToken0) {
        ScanParams.SensorParams probe0 = new ScanParams.SensorParams();
        probe0.frameRate = 100000.0f;
        // The gamma is derived from the same 31.68 given to fieldOfView, so changing one without
        // the other makes them disagree.
        probe0.gamma = MathUtil.ratioToAngle(31.68f);
        probe0.inverted = true;
        probe0.fieldOfView = 31.68f;
        probe0.height = 192;
        probe0.width = 512;
        probe0.rates[0] = 2e7f;
        probe0.rates[1] = 1e7f;
        probe0.rates[2] = 6.6666665e6f;
        probe0.rates[3] = 4e6f;
        probe0.sizes[0] = 502;
        probe0.sizes[1] = 502;
        probe0.sizes[2] = 502;
        probe0.sizes[3] = 502;
        probe0.thresholds[0] = 20.0f;
        probe0.thresholds[1] = 40.0f;
        probe0.thresholds[2] = 60.0f;
        probe0.thresholds[3] = 100.0f;
        probe0.maxRate = 4.0e7f;
        probe0.levels[0] = 2;
        probe0.levels[1] = 4;
        probe0.levels[2] = 6;
        probe0.levels[3] = 10;
        probe0.curve = new CurveBuilder(5).build();

        ScanParams.AutoExposureParams exposureT0 = new ScanParams.AutoExposureParams();
        exposureT0.meteringMode = 0;
        exposureT0.exposureMode = 1;
        exposureT0.targetLevelsA[0][0] = 6.0f;
        exposureT0.targetLevelsA[1][0] = 10.0f;
        exposureT0.targetLevelsA[2][0] = 20.0f;
        exposureT0.targetLevelsA[3][0] = 30.0f;
        exposureT0.trackingMode = 2;
        exposureT0.targetLevelsB[0][0] = 6.0f;
        exposureT0.targetLevelsB[1][0] = 10.0f;
        exposureT0.targetLevelsB[2][0] = 20.0f;
        exposureT0.targetLevelsB[3][0] = 30.0f;
        exposureT0.minStep = 7.5f;
        exposureT0.maxStep = 10.0f;
        // iterations is 3, matching the three steps entries set below.
        exposureT0.iterations = 3;
        exposureT0.steps[0] = 0;
        exposureT0.steps[1] = 7;
        exposureT0.steps[2] = -7;

        ScanParams.BModeParams bMode0 = new ScanParams.BModeParams();
        bMode0.mode = 0;
        bMode0.channels = 4;
        bMode0.levels[0] = 10.0f;
        bMode0.levels[1] = 15.0f;
        bMode0.levels[2] = 25.0f;
        bMode0.levels[3] = 35.0f;
        bMode0.blockSize = 10;
        bMode0.blockCount = 16;
        // 512 / 2 gives 256 here, where the other specs use two fifths of the width.
        bMode0.windowSize = probe0.width / 2;
        bMode0.stride = 16;
        bMode0.padding = 64;
        bMode0.passes = 4;
        bMode0.frequencies[0] = 1250;
        bMode0.frequencies[1] = 2000;
        bMode0.frequencies[2] = 3200;
        bMode0.frequencies[3] = 4000;
        bMode0.scale = 5.0f;
        bMode0.tileSize = 16;
        // repeat is 5, and masks and offsets each get five entries, so both arrays must hold at
        // least five.
        bMode0.repeat = 5;
        bMode0.masks[0] = 0;
        bMode0.masks[1] = 7;
        bMode0.masks[2] = 12;
        bMode0.masks[3] = -7;
        bMode0.masks[4] = -12;
        bMode0.depth = 4;
        bMode0.weights[0] = 10.0f;
        bMode0.weights[1] = 15.0f;
        bMode0.weights[2] = 25.0f;
        bMode0.weights[3] = 35.0f;
        // samples is 8 and rates gets eight entries, so the rates array must hold at least eight.
        bMode0.samples = 8;
        bMode0.rates[0] = 1250;
        bMode0.rates[1] = 2000;
        bMode0.rates[2] = 3200;
        bMode0.rates[3] = 4000;
        bMode0.rates[4] = 2500;
        bMode0.rates[5] = 4000;
        bMode0.rates[6] = 6400;
        bMode0.rates[7] = 8000;
        bMode0.history = 8;
        bMode0.threshold = 5.0f;
        bMode0.filterMode = 5;
        bMode0.offsets[0] = 0;
        bMode0.offsets[1] = 7;
        bMode0.offsets[2] = 12;
        bMode0.offsets[3] = -7;
        bMode0.offsets[4] = -12;
        bMode0.order = 3;
        bMode0.coeffs[0] = 255;
        bMode0.coeffs[1] = 128;
        bMode0.coeffs[2] = 64;
        bMode0.useFilter = true;
        bMode0.debug = true;

        ScanPlanBuilder specB0 = new ScanPlanBuilder();
        specB0.sensor = probe0;
        specB0.sensorEnabled = true;
        specB0.exposure = exposureT0;
        specB0.exposureEnabled = true;
        specB0.bMode = bMode0;
        specB0.bModeEnabled = true;

        ProbeConfig3 e0 = specB0.createSpectrum(configToken0);

        // The node map is keyed by feature name; when there is no COMPOUND node, or it has no
        // target, this step is skipped.
        Object enhanceFlag = e0.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (enhanceFlag != null) {
            ProbeNode compoundFlag = (ProbeNode) enhanceFlag;
            // The target is cast to ApertureItem, which throws ClassCastException for any other
            // type.
            if (compoundFlag.getTarget() != null) {
                ((ApertureItem) compoundFlag.getTarget()).setEnabled(true);
            }
        }

        ImagePipeline as0 = new ProbeImagePipeline();
        as0.dataSource = Geometry.computeSize(probe0.width, probe0.height, 32);
        // Only colorMode is set; unlike the other specs, configure is never called, and bitDepth
        // and lossless keep their defaults.
        EncoderSettings comp0 = new EncoderSettings();
        comp0.colorMode = 2;
        as0.compoundSource = ParamTransform.wrap(comp0);
        as0.frameWriter = ProcessorWrapper.wrap(comp0);
        as0.outputSink = new Calibrator();
        as0.mapper = new SettingsPacketWriter();
        as0.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(0);
        CompounderRegistry compounderCompound = new CompounderRegistry();
        float[] displacements = new float[4];
        for (int i = 0; i < 4; i++) {
            // Computed in double, then narrowed: 770000 / 2e7 is 0.0385, and the other rates give
            // 0.077, about 0.1155 and 0.1925. The loop reads rates 0 to 3, the four set above.
            displacements[i] = (float) (770000.0 / probe0.rates[i]);
        }
        // Built from the sensor's height 192, width 512, frame rate and gamma, plus the
        // displacements.
        ChannelFilterBank compCtrCompound = new ChannelFilterBank(probe0.height, probe0.width, probe0.frameRate, probe0.gamma, 7.0f, displacements, 1.0f);
        compounderCompound.registerMaster(compCtrCompound);

        as0.compoundFilter = compounderCompound;
        e0.engine = as0;

        return e0;
    }

    /**
     * Makes a two-config entry; the token gets a DEFAULT and a BUILD_IN_PA suffix, one for each
     * spec.
     */
    ProbeEntry buildProbeChannel(String token) {
        String configToken1 = token + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        String configToken2 = token + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();
        ProbeConfig3 e1 = buildPreviewSpec(configToken1);
        ProbeConfig3 e2 = buildCaptureSpec(configToken2);

        ParamGraph depth1 = e1.mode;
        ParamGraph depth2 = e2.mode;

        List<ProbeConfig3> group = new ArrayList<>();
        group.add(e1);
        group.add(e2);
        // The group keeps the list order, preview first and capture second.
        ProbeNode leaf = new ChannelGroup(true, false, group, false);

        FocusControl2 lookup2 = new FocusControl2();
        // Each config's mode graph is bound under the bind kind that matches its token suffix.
        lookup2.put(depth1, FocusControl2.BindKind.DEFAULT.toString());
        lookup2.put(depth2, FocusControl2.BindKind.BUILD_IN_PA.toString());
        leaf.addChild(lookup2);
        ParamGraph node = ParamGraph.of(leaf);

        // The entry keeps the token, the wrapped group graph and both configs.
        return new ProbeEntry(token, node, e1, e2);
    }

    ProbeEntry buildSingleChannel(String token) {
        // Same pattern with one compound config; string concatenation turns ConfigKind.DEFAULT
        // into text through toString, so the suffix matches the other entry's form.
        String configTokenCompound = token + "." + ProbeConfig3.ConfigKind.DEFAULT;
        ProbeConfig3 eCompound = buildCompoundSpec(configTokenCompound);
        ParamGraph depthCompound = eCompound.mode;
        List<ProbeConfig3> groupCompound = new ArrayList<>();
        groupCompound.add(eCompound);
        // Unlike the two-config group, the first flag is false.
        ProbeNode leafCompound = new ChannelGroup(false, false, groupCompound, false);
        FocusControl2 lookupCompound = new FocusControl2();
        lookupCompound.put(depthCompound, FocusControl2.BindKind.DEFAULT.toString());
        leafCompound.addChild(lookupCompound);
        ParamGraph nodeCompound = ParamGraph.of(leafCompound);
        return new ProbeEntry(token, nodeCompound, eCompound);
    }

    static class ChannelGainCurve implements GainCurve {

        @Override
        public float gainAt(int position, int value) {
            // Keeps the low four bits: value 0x13 gives 3 and 0x21 gives 1.
            int lower = value & 15;
            // Only position 1 gets a gain: low bits 1 give 7.0 and 3 give -7.0; any other low
            // bits, or any other position, give 0.0.
            return (position == 1 && (lower == 1 || lower == 3)) ? (lower == 1 ? 7.0f : -7.0f) : 0.0f;
        }
    }
}
