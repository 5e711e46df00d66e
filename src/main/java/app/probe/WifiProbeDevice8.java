/*
 * Defines a Wi-Fi probe device with two transducer entries and the parameter graph that selects
 * between them. The constructor derives names from the id string. It builds a combined entry from
 * profiles A and B and a simple entry from profile C, stores them in probeChains in that order,
 * and then builds the graph, which reads both entries by position. newTask builds a fresh graph
 * for each session and gives it a gain-table decoder. Each buildProfile method fills sensor,
 * exposure and B-mode parameter sets, builds a ProbeConfig3 under the given key and attaches a
 * frame processor.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class WifiProbeDevice8 extends ProbeBase
{
    WifiProbeDevice8(String id)
    {

        // The separator is the character right after the first space, and the name takes
        // everything from two characters after that. For id "ab x-12", spaceIndex is 2, the
        // separator is 'x' and the name is "WXP12". Without a space, indexOf gives -1, so the name
        // starts at index 2 and the separator is the character at index 0.
        int spaceIndex = id.indexOf(" ");
        deviceName  = ("WXP" + id.substring(spaceIndex + 3)).toUpperCase();
        modelCode = "SX-6CT";
        separator = id.charAt(spaceIndex + 1);
        rawId = id;
        // Both keys share the wifi type and model prefix and differ only in the entry suffix; each
        // becomes an entry key and the prefix of that entry's profile keys.
        String transAKey = ProbeType.PROBE_WIFI.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_A.toString();
        String transBKey = ProbeType.PROBE_WIFI.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_B.toString();
        ProbeEntry combinedEntry = buildCombinedProfile(transAKey);
        ProbeEntry simpleEntry = buildSimpleProfile(transBKey);
        // Order matters: buildGraph reads index 0 as the combined entry and index 1 as the simple
        // entry, so the list must be filled before graph is built.
        probeChains = new ArrayList<>();
        probeChains.add(combinedEntry);
        probeChains.add(simpleEntry);
        graph = buildGraph();
    }

    @Override
    public ImagingSession newTask(Config config)
    {
        ProbeSession session = new ProbeSession(config);
        // buildGraph runs again here, so each session gets new selector, link and control nodes,
        // while the entry graphs inside them are the same objects held in probeChains.
        session.setParameterStore(ResultRegistry.fromPipeline(buildGraph()));
        ProbeConfig probeConfig = ComponentFactory.create();
        // The factory-built config gets this class's ChannelGainTable as its decoder.
        probeConfig.decoder = new ChannelGainTable();
        session.setStorage(probeConfig);
        session.probe = this;
        return session;
    }

    @Override
    public Config newContext()
    {
        return new DefaultConfig();
    }

    public ParamGraph buildGraph() {

        // The selector over the two entries starts at index 0, which ActiveResultReader also uses
        // as its fallback.
        OptionListParam entrySelector = new OptionListParam(false, true, probeChains, 0);
        LinkTable linkTable = new LinkTable();
        entrySelector.addChild(linkTable);
        ParamGraph combinedEntry = ((ProbeEntry) probeChains.get(0)).graph;
        ParamGraph simpleEntry = ((ProbeEntry) probeChains.get(1)).graph;
        // The link table maps the combined entry's graph to TRANS_A and the simple entry's graph
        // to TRANS_B, matching the key suffixes chosen in the constructor.
        linkTable.link(combinedEntry, LinkTable.LinkKey.TRANS_A.toString());
        linkTable.link(simpleEntry, LinkTable.LinkKey.TRANS_B.toString());
        AutoControl autoControl = new AutoControl(true, true, false);
        // The top-level graph wraps the channel config (module type plus the network name taken
        // from the raw id), the auto control and the entry selector.
        ParamGraph graph = ParamGraph.wrap(new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.networkName(rawId)), autoControl, entrySelector);
        return graph;
    }

    /**
     * Profile A, built as the DEFAULT variant of the combined entry, describes a curved sensor:
     * radius 60, scan angle 1.0471976 rad (60 degrees), 128 elements and 512 samples. Its four
     * depth presets run from 90 to 300, and each depth mark is one tenth of its depth (90 to 9,
     * 300 to 30).
     */
    ProbeConfig3 buildProfileA(String key)
    {

        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.radius = 60.0F;
        sensor.scanAngle = 1.0471976F;
        sensor.linear = false;
        sensor.elementCount = 128;
        sensor.sampleCount = 512;
        sensor.sampleRates[0] = 4444444.5F;
        sensor.sampleRates[1] = 2500000.0F;
        sensor.sampleRates[2] = 1666666.6F;
        sensor.sampleRates[3] = 1333333.4F;
        sensor.depthSamples[0] = 512;
        sensor.depthSamples[1] = 512;
        sensor.depthSamples[2] = 512;
        sensor.depthSamples[3] = 512;
        sensor.depths[0] = 90.0F;
        sensor.depths[1] = 160.0F;
        sensor.depths[2] = 240.0F;
        sensor.depths[3] = 300.0F;
        sensor.clockRate = 40000000.0F;
        sensor.depthMarks[0] = 9;
        sensor.depthMarks[1] = 16;
        sensor.depthMarks[2] = 24;
        sensor.depthMarks[3] = 30;
        sensor.curve = new CurveBuilder(5).build();
        CameraParams.AutoExposureParams exposure = new CameraParams.AutoExposureParams();
        exposure.mode = 1;
        exposure.focusCount = 1;
        exposure.focusDepths[0][0] = 20.0F;
        exposure.focusDepths[1][0] = 60.0F;
        exposure.focusDepths[2][0] = 100.0F;
        exposure.focusDepths[3][0] = 140.0F;
        exposure.secondFocusCount = 1;
        exposure.secondFocusDepths[0][0] = 20.0F;
        exposure.secondFocusDepths[1][0] = 60.0F;
        exposure.secondFocusDepths[2][0] = 100.0F;
        exposure.secondFocusDepths[3][0] = 140.0F;
        exposure.angleCount = 1;
        exposure.angles[0] = 0;
        exposure.lowLimit = 3.2F;
        exposure.highLimit = 5.0F;
        CameraParams.BModeParams bMode = new CameraParams.BModeParams();
        bMode.mode = 1;
        bMode.depthCount = 4;
        bMode.depths[0] = 20.0F;
        bMode.depths[1] = 60.0F;
        bMode.depths[2] = 100.0F;
        bMode.depths[3] = 140.0F;
        bMode.startOffset = 20;
        bMode.ensembleSize = 16;
        // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204 after truncation.
        bMode.sampleCount = sensor.sampleCount * 2 / 5;
        bMode.lineCount = 16;
        bMode.filterLength = 64;
        bMode.frequencyCount = 4;
        bMode.frequencies[0] = 800;
        bMode.frequencies[1] = 1250;
        bMode.frequencies[2] = 1600;
        bMode.frequencies[3] = 2500;
        bMode.frequencyScale = 2.5F;
        bMode.lineDensity = 16;
        // Both B-mode angle sets steer at 0, 12 and -12; profile B uses only angle 0.
        bMode.angleCount = 3;
        bMode.angles[0] = 0;
        bMode.angles[1] = 12;
        bMode.angles[2] = -12;
        bMode.secondDepthCount = 4;
        bMode.secondDepths[0] = 20.0F;
        bMode.secondDepths[1] = 60.0F;
        bMode.secondDepths[2] = 100.0F;
        bMode.secondDepths[3] = 140.0F;
        bMode.secondFrequencyCount = 4;
        bMode.secondFrequencies[0] = 1250;
        bMode.secondFrequencies[1] = 1600;
        bMode.secondFrequencies[2] = 2000;
        bMode.secondFrequencies[3] = 2500;
        bMode.secondLineDensity = 8;
        bMode.secondFrequencyScale = 2.5F;
        bMode.secondAngleCount = 3;
        bMode.secondAngles[0] = 0;
        bMode.secondAngles[1] = 12;
        bMode.secondAngles[2] = -12;
        bMode.levelCount = 3;
        bMode.levels[0] = 255;
        bMode.levels[1] = 128;
        bMode.levels[2] = 64;
        bMode.enabled = true;
        bMode.secondEnabled = true;
        CameraParams camera = new CameraParams();
        camera.sensor = sensor;
        camera.sensorEnabled = true;
        camera.exposure = exposure;
        camera.exposureEnabled = true;
        camera.bMode = bMode;
        camera.bModeEnabled = true;
        ProbeConfig3 profile = camera.build(key);
        FrameProcessor processor = new FrameProcessor();
        // Image sizes come from the sensor fields, so changing sampleCount or elementCount above
        // also changes the image size.
        processor.imageSizes = ImageSizeUtil.of(sensor.sampleCount, sensor.elementCount, 32);
        EncoderSettings encoder = new EncoderSettings();
        encoder.channels = 2;
        encoder.level = 2;
        // The encoder stays inactive here with level 2; only profile B configures it with true and
        // 24 and activates it.
        encoder.configure(false, -1);
        encoder.active = false;
        processor.paramTransform = ParamTransform.wrap(encoder);
        processor.processor = ProcessorWrapper.wrap(encoder);
        processor.calibrator = new Calibrator();
        processor.commandBuilder = new ProbeCommandBuilder();
        processor.tunerMode = new Tuner.TunerMode(0);
        profile.engine = processor;
        return profile;
    }

    /**
     * Profile B is the BUILD_IN_PA variant of the combined entry. It has zero radius, a scan angle
     * of 1.3962634 rad (80 degrees), and depth presets from 90 to 200 whose marks are again one
     * tenth of each depth. Its focus and B-mode depths come in pairs: 50, 50, 80, 80.
     */
    ProbeConfig3 buildProfileB(String key)
    {


        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.radius = 0.0F;
        sensor.scanAngle = 1.3962634F;
        sensor.linear = false;
        sensor.elementCount = 128;
        sensor.sampleCount = 512;
        sensor.sampleRates[0] = 4444444.5F;
        // The rates for presets 1 to 3 are higher than profile A's, matching the shallower depths
        // of 130, 160 and 200.
        sensor.sampleRates[1] = 3076923.0F;
        sensor.sampleRates[2] = 2500000.0F;
        sensor.sampleRates[3] = 2000000.0F;


        sensor.depthSamples[0] = 512;
        sensor.depthSamples[1] = 512;
        sensor.depthSamples[2] = 512;
        sensor.depthSamples[3] = 512;
        sensor.depths[0] = 90.0F;
        sensor.depths[1] = 130.0F;
        sensor.depths[2] = 160.0F;
        sensor.depths[3] = 200.0F;
        sensor.clockRate = 40000000.0F;
        sensor.depthMarks[0] = 9;
        sensor.depthMarks[1] = 13;
        sensor.depthMarks[2] = 16;
        sensor.depthMarks[3] = 20;

        sensor.curve = new CurveBuilder(5).build();


        CameraParams.AutoExposureParams exposure = new CameraParams.AutoExposureParams();
        exposure.mode = 1;
        exposure.focusCount = 1;
        exposure.focusDepths[0][0] = 50.0F;
        exposure.focusDepths[1][0] = 50.0F;
        exposure.focusDepths[2][0] = 80.0F;
        exposure.focusDepths[3][0] = 80.0F;
        exposure.secondFocusCount = 1;
        exposure.secondFocusDepths[0][0] = 50.0F;
        exposure.secondFocusDepths[1][0] = 50.0F;
        exposure.secondFocusDepths[2][0] = 80.0F;
        exposure.secondFocusDepths[3][0] = 80.0F;
        exposure.angleCount = 3;
        exposure.angles[0] = 0;
        exposure.angles[1] = -7;
        exposure.angles[2] = 7;
        exposure.lowLimit = 3.2F;
        exposure.highLimit = 4.0F;
        CameraParams.BModeParams bMode = new CameraParams.BModeParams();
        bMode.mode = 1;
        bMode.depthCount = 4;
        bMode.depths[0] = 50.0F;
        bMode.depths[1] = 50.0F;
        bMode.depths[2] = 80.0F;
        bMode.depths[3] = 80.0F;
        bMode.startOffset = 20;
        bMode.ensembleSize = 16;
        bMode.sampleCount = sensor.sampleCount * 2 / 5;
        bMode.lineCount = 16;
        bMode.filterLength = 64;
        bMode.frequencyCount = 4;
        bMode.frequencies[0] = 1600;
        bMode.frequencies[1] = 2000;
        bMode.frequencies[2] = 3200;
        bMode.frequencies[3] = 4000;
        bMode.frequencyScale = 2.5F;
        bMode.lineDensity = 16;
        bMode.angleCount = 1;
        bMode.angles[0] = 0;


        bMode.secondDepthCount = 4;
        bMode.secondDepths[0] = 50.0F;
        bMode.secondDepths[1] = 50.0F;
        bMode.secondDepths[2] = 80.0F;
        bMode.secondDepths[3] = 80.0F;
        bMode.secondFrequencyCount = 4;
        bMode.secondFrequencies[0] = 1600;
        bMode.secondFrequencies[1] = 2000;
        bMode.secondFrequencies[2] = 3200;
        bMode.secondFrequencies[3] = 4000;
        bMode.secondLineDensity = 8;
        bMode.secondFrequencyScale = 2.5F;
        bMode.secondAngleCount = 1;
        bMode.secondAngles[0] = 0;

        bMode.levelCount = 3;
        bMode.levels[0] = 255;
        bMode.levels[1] = 128;
        bMode.levels[2] = 64;
        // The B-mode parameters are filled and camera.bModeEnabled is true, but both B-mode
        // enabled flags are false, unlike profiles A and C.
        bMode.enabled = false;
        bMode.secondEnabled = false;
        CameraParams camera = new CameraParams();
        camera.sensor = sensor;
        camera.sensorEnabled = true;
        camera.exposure = exposure;
        camera.exposureEnabled = true;
        camera.bMode = bMode;
        camera.bModeEnabled = true;
        ProbeConfig3 profile = camera.build(key);
        FrameProcessor processor = new FrameProcessor();
        processor.imageSizes = ImageSizeUtil.of(sensor.sampleCount, sensor.elementCount, 32);
        EncoderSettings encoder = new EncoderSettings();
        encoder.channels = 2;
        encoder.level = 3;
        encoder.offset = 1;
        // Unlike A and C, this encoder has level 3 and offset 1, is configured with true and 24,
        // and is left active.
        encoder.configure(true, 24);
        encoder.active = true;
        processor.paramTransform = ParamTransform.wrap(encoder);
        processor.processor = ProcessorWrapper.wrap(encoder);
        processor.calibrator = new Calibrator();
        processor.commandBuilder = new ProbeCommandBuilder();
        processor.tunerMode = new Tuner.TunerMode(0);
        profile.engine = processor;
        return profile;
    }

    /**
     * Profile C is linear: it is 38.4 wide, has a very large radius of 100000, and takes its scan
     * angle from the width. It has higher sample rates, 502 depth samples and shallow depths of 20
     * to 100, whose marks are one tenth of each. It alone adds display parameters, per-mode image
     * sizes and a compounder registry.
     */
    ProbeConfig3 buildProfileC(String key)
    {


        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.radius = 100000.0F;
        sensor.scanAngle = MathUtil.ratioToAngle(38.4F);
        sensor.linear = true;
        sensor.width = 38.4F;
        sensor.elementCount = 128;
        sensor.sampleCount = 512;

        sensor.sampleRates[0] = 20000000.0F;
        sensor.sampleRates[1] = 10000000.0F;
        sensor.sampleRates[2] = 6666666.5F;
        sensor.sampleRates[3] = 4000000.0F;

        sensor.depthSamples[0] = 502;
        sensor.depthSamples[1] = 502;
        sensor.depthSamples[2] = 502;
        sensor.depthSamples[3] = 502;
        sensor.depths[0] = 20.0F;
        sensor.depths[1] = 40.0F;
        sensor.depths[2] = 60.0F;
        sensor.depths[3] = 100.0F;
        sensor.clockRate = 40000000.0F;
        sensor.depthMarks[0] = 2;
        sensor.depthMarks[1] = 4;
        sensor.depthMarks[2] = 6;
        sensor.depthMarks[3] = 10;

        sensor.curve = new CurveBuilder(5).build();
        CameraParams.AutoExposureParams exposure = new CameraParams.AutoExposureParams();
        exposure.mode = 0;
        exposure.focusCount = 1;
        exposure.focusDepths[0][0] = 6.0F;
        exposure.focusDepths[1][0] = 12.0F;
        exposure.focusDepths[2][0] = 20.0F;
        exposure.focusDepths[3][0] = 25.0F;
        exposure.secondFocusCount = 1;
        exposure.secondFocusDepths[0][0] = 6.0F;
        exposure.secondFocusDepths[1][0] = 12.0F;
        exposure.secondFocusDepths[2][0] = 20.0F;
        exposure.secondFocusDepths[3][0] = 25.0F;
        exposure.lowLimit = 7.5F;
        exposure.highLimit = 10.0F;
        exposure.angleCount = 3;
        exposure.angles[0] = 0;
        exposure.angles[1] = 7;
        exposure.angles[2] = -7;
        CameraParams.BModeParams bMode = new CameraParams.BModeParams();
        bMode.mode = 0;
        bMode.depthCount = 4;
        bMode.depths[0] = 6.0F;
        bMode.depths[1] = 12.0F;
        bMode.depths[2] = 20.0F;
        bMode.depths[3] = 25.0F;
        bMode.startOffset = 10;
        bMode.ensembleSize = 16;
        // 512 / 2 = 256 B-mode samples, more than the 204 used in A and B.
        bMode.sampleCount = sensor.sampleCount / 2;
        bMode.lineCount = 16;
        bMode.filterLength = 64;
        bMode.frequencyCount = 4;
        bMode.frequencies[0] = 1250;
        bMode.frequencies[1] = 1600;
        bMode.frequencies[2] = 3200;
        bMode.frequencies[3] = 4000;
        bMode.frequencyScale = 5.0F;
        bMode.scaleCount = 4;
        bMode.scales[0] = 5.0F;
        bMode.scales[1] = 5.0F;
        bMode.scales[2] = 5.0F;
        // The last scale is 4.4444447, not 5; the same pattern is repeated in secondScales.
        bMode.scales[3] = 4.4444447F;
        bMode.lineDensity = 16;
        bMode.angleCount = 5;
        bMode.angles[0] = 0;
        bMode.angles[1] = 7;
        bMode.angles[2] = 12;
        bMode.angles[3] = -7;
        bMode.angles[4] = -12;
        bMode.secondDepthCount = 4;
        bMode.secondDepths[0] = 6.0F;
        bMode.secondDepths[1] = 12.0F;
        bMode.secondDepths[2] = 20.0F;
        bMode.secondDepths[3] = 25.0F;


        // Eight second frequencies, of which the last four are twice the first four: 1250 to 2500,
        // 2000 to 4000, 3200 to 6400, 4000 to 8000.
        bMode.secondFrequencyCount = 8;
        bMode.secondFrequencies[0] = 1250;
        bMode.secondFrequencies[1] = 2000;
        bMode.secondFrequencies[2] = 3200;
        bMode.secondFrequencies[3] = 4000;
        bMode.secondFrequencies[4] = 2500;
        bMode.secondFrequencies[5] = 4000;
        bMode.secondFrequencies[6] = 6400;
        bMode.secondFrequencies[7] = 8000;
        bMode.secondLineDensity = 8;
        bMode.secondFrequencyScale = 5.0F;
        bMode.secondScaleCount = 4;
        bMode.secondScales[0] = 5.0F;
        bMode.secondScales[1] = 5.0F;
        bMode.secondScales[2] = 5.0F;
        bMode.secondScales[3] = 4.4444447F;
        bMode.secondAngleCount = 5;
        bMode.secondAngles[0] = 0;
        bMode.secondAngles[1] = 7;
        bMode.secondAngles[2] = 12;
        bMode.secondAngles[3] = -7;
        bMode.secondAngles[4] = -12;
        bMode.levelCount = 3;
        bMode.levels[0] = 255;
        bMode.levels[1] = 128;
        bMode.levels[2] = 64;
        bMode.enabled = true;
        bMode.secondEnabled = true;
        CameraParams.DisplayParams display = new CameraParams.DisplayParams();
        display.lineCount = 256;
        display.firstLineCount = 128;
        display.firstDepth = 32;
        display.secondLineCount = 128;
        display.secondDepth = 32;
        CameraParams camera = new CameraParams();
        camera.sensor = sensor;
        camera.sensorEnabled = true;
        camera.exposure = exposure;
        camera.exposureEnabled = true;
        camera.bMode = bMode;
        camera.bModeEnabled = true;
        camera.display = display;
        camera.displayEnabled = true;
        ProbeConfig3 profile = camera.build(key);
        // The compound node is read from profile.mode, so this lookup must follow camera.build;
        // when the node or its target is missing, the step is skipped.
        ProbeNode compoundNode = (ProbeNode) profile.mode.nodes
                .get(ProbeConstants.ImageFeature.COMPOUND.toString());

        if (compoundNode != null && compoundNode.getTarget() != null)
        {
            ((ApertureItem) compoundNode.getTarget())
                    .setEnabled(true);
        }

        FrameProcessor processor = new FrameProcessor();
        ImageSizeUtil sizes = new ImageSizeUtil();
        // B and BM use 256 lines, matching display.lineCount, with 0 as the last argument, while
        // BC, BP and BD keep 128 elements and 32.
        sizes.put(ProbeConstants.ImagingMode.MODE_B.toString(), sensor.sampleCount, 256, 0);
        sizes.put(ProbeConstants.ImagingMode.MODE_BM.toString(), sensor.sampleCount, 256, 0);
        sizes.put(ProbeConstants.ImagingMode.MODE_BC.toString(), sensor.sampleCount, sensor.elementCount, 32);
        sizes.put(ProbeConstants.ImagingMode.MODE_BP.toString(), sensor.sampleCount, sensor.elementCount, 32);
        sizes.put(ProbeConstants.ImagingMode.MODE_BD.toString(), sensor.sampleCount, sensor.elementCount, 32);
        processor.imageSizes = sizes;
        EncoderSettings encoder = new EncoderSettings();
        encoder.channels = 2;
        encoder.level = 2;
        encoder.configure(false, -1);
        encoder.active = false;
        processor.paramTransform = ParamTransform.wrap(encoder);
        processor.processor = ProcessorWrapper.wrap(encoder);
        processor.calibrator = new Calibrator();
        processor.commandBuilder = new ProbeCommandBuilder();
        // Profile C uses tuner mode 1; A and B use 0.
        processor.tunerMode = new Tuner.TunerMode(1);
        CompounderRegistry compounders = new CompounderRegistry();
        float[] scales = new float[4];


        // Each preset's scale is 770000 divided by that preset's sample rate: rate 20000000 gives
        // 0.0385, and rate 4000000 gives 0.1925.
        for (int index = 0; index < 4; ++index)
        {
            scales[index] = ((float)(770000.0D / (double)
                    sensor.sampleRates[index]));
        }

        // The master bank is sized by the 128 elements and the wide bank by the 256 display lines;
        // both share the sample count, geometry, 7.0, the scales and 1.0.
        ChannelFilterBank masterBank = new ChannelFilterBank(sensor.elementCount, sensor.sampleCount, sensor.radius, sensor.scanAngle, 7.0F, scales, 1.0F);
        ChannelFilterBank wideBank = new ChannelFilterBank(display.lineCount, sensor.sampleCount, sensor.radius, sensor.scanAngle, 7.0F, scales, 1.0F);
        compounders.registerMaster(masterBank);
        // Only B and BM go to the wide bank, matching their 256-line image sizes; every other mode
        // falls back to the master bank in CompounderRegistry.
        compounders.register(wideBank, ProbeConstants.ImagingMode.MODE_B.toString());
        compounders.register(wideBank, ProbeConstants.ImagingMode.MODE_BM.toString());
        processor.compounder = compounders;
        profile.engine = processor;
        return profile;
    }

    /**
     * Builds the first entry from profile A under the DEFAULT variant key and profile B under
     * BUILD_IN_PA, grouped in that order. A focus control binds each profile's mode graph to the
     * preset of the same name.
     */
    ProbeEntry buildCombinedProfile(String key)
    {
        String defaultKey = key + "." + ProbeConfig3.Variant.DEFAULT.toString();
        String paKey = key + "." + ProbeConfig3.Variant.BUILD_IN_PA.toString();
        ProbeConfig3 defaultProfile = buildProfileA(defaultKey);
        ProbeConfig3 paProfile = buildProfileB(paKey);
        ParamGraph defaultGraph = defaultProfile.mode;
        ParamGraph paGraph = paProfile.mode;
        List profiles = new ArrayList<>();
        profiles.add(defaultProfile);
        profiles.add(paProfile);
        ProbeNode group = new ChannelGroup(true, false, profiles, false);
        FocusControl2 focus = new FocusControl2();
        focus.bind(defaultGraph, FocusControl2.Preset.DEFAULT.toString());
        focus.bind(paGraph, FocusControl2.Preset.BUILD_IN_PA.toString());
        group.addChild(focus);
        ParamGraph graph = ParamGraph.wrap(group);
        // The entry keeps both profiles after its graph, with the default profile first.
        return new ProbeEntry(key, graph, defaultProfile, paProfile);
    }

    /**
     * Builds the second entry from profile C alone, under the DEFAULT variant key. Its group gets
     * false as its first flag, where the combined entry passes true.
     */
    ProbeEntry buildSimpleProfile(String key)
    {
        // String concatenation calls toString on the variant, giving the same suffix form as the
        // combined entry.
        ProbeConfig3 profile = buildProfileC(key + "." + ProbeConfig3.Variant.DEFAULT);
        ParamGraph profileGraph = profile.mode;
        List profiles = new ArrayList<>();
        profiles.add(profile);
        ProbeNode group = new ChannelGroup(false, false, profiles, false);
        FocusControl2 focus = new FocusControl2();
        focus.bind(profileGraph, FocusControl2.Preset.DEFAULT.toString());
        group.addChild(focus);
        ParamGraph graph = ParamGraph.wrap(group);
        return new ProbeEntry(key, graph, profile);
    }

    // Maps a channel and its code to a gain step of +7, -7 or 0.
    static class ChannelGainTable implements GainCurve
    {
        @Override
        public float gain(int channel, int code)
        {
            if (channel == 0)
            {
                // For channel 0, only bits 4 to 6 of the code count. Code 21 masks to 16 and
                // shifts to 1, giving +7; code 32 shifts to 2, giving -7.
                switch ((code & 112) >> 4)
                {
                    case 1:
                        return 7.0F;
                    case 2:
                        return -7.0F;
                }
            }
            else if (channel == 1)
            {
                // Channel 1 matches whole codes: 129 gives +7 and 131 gives -7. Any other code,
                // and any channel other than 0 or 1, falls through to 0.
                switch (code)
                {
                    case 129:
                        return 7.0F;
                    case 131:
                        return -7.0F;
                }
            }

            return 0.0F;
        }
    }
}
