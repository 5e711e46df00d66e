/*
 * Describes one probe model: the constructor derives names from a token, creates a single default
 * transducer entry and keeps the parameter graph that buildPipeline assembles from it. Each
 * transducer entry comes from createProbe, which calls buildSettings to fill sensor, exposure,
 * B-mode and display parameters, build a ProbeConfig3 and attach its image-processing engine.
 * createSession builds a fresh graph for every session and wires it into a new ProbeSession with a
 * default storage config, while createConfig supplies a controller with its socket. buildPipeline
 * reads transducers and rawName, so both must be set before it runs.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class ProbeSession3 extends ProbeBase {

    ProbeSession3(String token) {
        // Parses the token around its first space: the character right after the space becomes
        // version, and everything from three characters past the space, prefixed with "WHP" and
        // upper-cased, becomes productName; for example "X 1-ab" gives idx 1, version '1' and
        // productName "WHPAB". Without a space idx is -1, so version is the first character and
        // the name starts at index 2; tokens too short for these offsets throw
        // StringIndexOutOfBoundsException.
        int idx = token.indexOf(" ");
        model = "SH-2S";
        productName = "WHP" + token.substring(idx + 3);
        productName = productName.toUpperCase();
        version = token.charAt(idx + 1);
        rawName = token;
        ProbeBase.ProbeType userTransType = ProbeBase.ProbeType.PROBE_USB;
        String key = userTransType.toString();
        // The only transducer entry is keyed by the USB probe type name, getName() and the default
        // transducer key, joined with dots.
        ProbeEntry userEntry = createProbe(key + "." + getName() + "."
                + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
        transducers = new ArrayList<>();
        transducers.add(userEntry);
        // Must come after transducers and rawName are assigned, because buildPipeline reads
        // transducers.get(0) and derives the device id from rawName.
        paramGraph = buildPipeline();
    }

    @Override
    public ImagingSession createSession(Config mode) {

        // Each session gets its own graph from a new buildPipeline call rather than the paramGraph
        // built in the constructor, and its result registry is derived from that fresh graph.
        ProbeSession sess = new ProbeSession(mode);
        ParamGraph pipeline = buildPipeline();
        ResultRegistry registry = ResultRegistry.fromPipeline(pipeline);
        sess.setParameterStore(registry);
        ProbeConfig main = SessionFactory.defaultConfig();
        // The storage config decodes gain with GainOffsetTable, which shifts only levels 129 and
        // 131.
        main.decoder = new GainOffsetTable();
        sess.setStorage(main);

        // Back-reference from the session to this probe, set last, after parameters and storage
        // are in place.
        sess.probe = this;
        return sess;
    }

    @Override
    protected Config createConfig() {
        // Each call makes a new controller with a newly attached ProbeSocket.
        SessionController controller = new SessionController();
        ProbeSocket sock = new ProbeSocket();
        controller.attachSocket(sock);
        return controller;
    }

    public ParamGraph buildPipeline() {
        ProbeNode routerNode;
        // The router node is created over the whole transducers list, but only the first entry's
        // graph is bound below it under the default link key, so transducers must not be empty or
        // get(0) throws IndexOutOfBoundsException.
        routerNode = new ValueHolder(false, false, transducers, 0);
        LinkTable router = new LinkTable();
        routerNode.addChild(router);
        ProbeEntry p = transducers.get(0);
        router.bind(p.graph, LinkTable.LinkKind.TRANS_DEFAULT.toString());

        ChannelSwitch txNode = new ChannelSwitch(true, true, false);

        // The Wi-Fi channel node is tagged with the WIFI_MODUAL_BM23 module type and the device id
        // derived from rawName; ResultSink reads a WifiChannelConfig setting when it builds its
        // channel packet.
        WifiChannelConfig wifiConfig = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.deviceId(rawName));
        // Graph order is the Wi-Fi config, then the channel switch, then the transducer router.
        ParamGraph tree = ParamGraph.of(wifiConfig, txNode, routerNode);
        return tree;
    }


    ProbeEntry createProbe(String mode) {
        // The settings key appends the default config kind to mode, while the returned entry keeps
        // the bare mode as its key.
        String key = ProbeConfig3.ConfigKind.DEFAULT.toString();
        key = mode + "." + key;

        String n1 = ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();

        ProbeConfig3 config = this.buildSettings(key);
        ParamGraph tree = config.mode;
        List<ProbeConfig3> configs = new ArrayList<>();
        configs.add(config);
        // The group holds a single config; that config's settings graph is attached beneath it
        // through a BinderNode under the default bind key, and a graph wrapping the group becomes
        // the entry's pipeline.
        ProbeNode channelPA = new ChannelGroup(true, false, configs, false);


        BinderNode binderNode = new BinderNode();
        binderNode.bind(tree, BinderNode.BindKind.DEFAULT.toString());
        channelPA.addChild(binderNode);

        ParamGraph pipeline = ParamGraph.of(channelPA);
        ProbeEntry trans = new ProbeEntry(mode, pipeline, config);

        return trans;
    }


    /**
     * Fills four parameter groups, hands them all enabled to ScanPlanBuilder, then post-processes
     * the built config: it enables the compound item if present and attaches an image pipeline
     * with per-mode sizes, encoder wrappers and filter banks. Several arrays are filled up to a
     * fixed index, so each must be at least as long as the counts used here.
     */
    ProbeConfig3 buildSettings(String mode){
        CameraParams.SensorParams base = new CameraParams.SensorParams();
        base.rangeScale = 100000.0f;
        base.clockCode = ClockUtil.encode(19.2f);
        base.enabled = true;
        base.clockRate = 19.2f;
        base.lineCount = 128;
        base.samplingFrequency = 512;
        // The four transmit frequencies are 4.0e7, 2.0e7, about 1.333e7 (4.0e7 / 3) and 1.0e7; all
        // are non-zero, which the later 770000 / frequency division relies on.
        base.txFrequencies[0] = 40.0f * 1000000;
        base.txFrequencies[1] = 20.0f * 1000000;
        base.txFrequencies[2] = 40.0f * 1000000 / 3;
        base.txFrequencies[3] = 10.0f * 1000000;
        base.loopCounts[0] = 502;  // loop count
        base.loopCounts[1] = 502;
        base.loopCounts[2] = 502;
        base.loopCounts[3] = 502;

        base.delayLevels[0] = 10;   //Del_level
        base.delayLevels[1] = 20;
        base.delayLevels[2] = 30;
        base.delayLevels[3] = 40;

        // 40 * 2.0f * 1000000 gives 8.0e7.
        base.txClock = 40 * 2.0f * 1000000;  //Ftx
        base.multFactors[0] = 2;  //Mult_factor
        base.multFactors[1] = 4;
        base.multFactors[2] = 6;
        base.multFactors[3] = 8;


        CurveBuilder builder = new CurveBuilder(5);
        int[][] table = builder.build();
        base.curveTable = table;

        // auto exposure params
        CameraParams.AutoExposureParams live = new CameraParams.AutoExposureParams();
        live.mode = 0;
        live.focusCount = 1;

        // Only the first column of each depth row is filled; the rows double from 3 to 6 to 12,
        // then jump to 20.
        live.focusDepths[0][0] = 3.0f;
        live.focusDepths[1][0] = 3.0f * 2;
        live.focusDepths[2][0] = 3.0f * 2 * 2;
        live.focusDepths[3][0] = 20;

        live.zoneCount = 1;
        live.zoneDepths[0][0] = 3.0f;
        live.zoneDepths[1][0] = 3.0f * 2;
        live.zoneDepths[2][0] = 3.0f * 2 * 2;
        live.zoneDepths[3][0] = 20;

        live.lowLimit = 16;
        live.highLimit = 20;

        // Three angles, matching steerCount: 0, then 7 each way.
        live.steerCount = 3;
        live.steerAngles[0] = 0;
        live.steerAngles[1] = 7;
        live.steerAngles[2] = -7;

        CameraParams.BModeParams bmode = new CameraParams.BModeParams();

        bmode.mode = 0;
        bmode.focusCount = 4;

        // Unlike the two-dimensional exposure arrays, these focus depths are a flat array, with
        // four entries matching focusCount.
        bmode.focusDepths[0] = 3.0f;
        bmode.focusDepths[1] = 3.0f * 2;
        bmode.focusDepths[2] = 3.0f * 4;
        bmode.focusDepths[3] = 20;

        bmode.txWindow = 10;
        bmode.rxWindow = 16;

        // Half the sampling value: 512 / 2 = 256.
        bmode.rxSamples = base.samplingFrequency / 2;
        bmode.minLines = 16;
        bmode.lineCount = 64;
        bmode.filterCount = 4;
        bmode.filterCutoffs[0] = 1000;
        bmode.filterCutoffs[1] = 1600;
        bmode.filterCutoffs[2] = 2500;
        bmode.filterCutoffs[3] = 4000;
        bmode.filterGain = 10;
        bmode.compoundLines = 16;
        // steerCount 5 matches the five angles below: 0, ±7 and ±12.
        bmode.steerCount = 5;

        bmode.steerAngles[0] = 0;
        bmode.steerAngles[1] = 7;
        bmode.steerAngles[2] = 12;
        bmode.steerAngles[3] = -7;
        bmode.steerAngles[4] = -12;

        bmode.colorFocusCount = 4;
        bmode.colorFocusDepths[0] = 3.0f;
        bmode.colorFocusDepths[1] = 3.0f * 2;
        bmode.colorFocusDepths[2] = 3.0f * 4;
        bmode.colorFocusDepths[3] = 20;

        // prfCount 8 matches the eight PRF values filled below.
        bmode.prfCount = 8;
        bmode.prfValues[0] = 1250;
        bmode.prfValues[1] = 2000;
        bmode.prfValues[2] = 3200;
        bmode.prfValues[3] = 4000;
        bmode.prfValues[4] = 2500;
        bmode.prfValues[5] = 4000;
        bmode.prfValues[6] = 6400;
        bmode.prfValues[7] = 8000;

        bmode.pwPrfCount = 8;
        bmode.colorGain = 10;
        bmode.colorSteerCount = 5;

        bmode.colorSteerAngles[0] = 0;
        bmode.colorSteerAngles[1] = 7;
        bmode.colorSteerAngles[2] = 12;
        bmode.colorSteerAngles[3] = -7;
        bmode.colorSteerAngles[4] = -12;

        // wallFilterCount 3 matches the three entries below.
        bmode.wallFilterCount = 3;
        bmode.wallFilters[0] = 255;
        bmode.wallFilters[1] = 128;
        bmode.wallFilters[2] = 64;

        bmode.colorEnabled = true;
        bmode.pwEnabled = true;

        CameraParams.DisplayParams display = new CameraParams.DisplayParams();
        display.lineCount = 256;

        display.colorLineCount = 128;
        display.colorSampleCount = 32;

        display.pwLineCount = 128;
        display.pwSampleCount = 32;

        ScanPlanBuilder configBuilder = new ScanPlanBuilder();
        configBuilder.sensorParams = base;
        configBuilder.sensorEnabled = true;

        configBuilder.exposureParams = live;
        configBuilder.exposureEnabled = true;


        configBuilder.bmodeParams = bmode;
        configBuilder.bmodeEnabled = true;

        configBuilder.displayParams = display;
        configBuilder.displayEnabled = true;

        ProbeConfig3 config = configBuilder.build(mode);


        // Looks up the compound setting in the built config's settings map; when it exists and has
        // a parameter, that parameter is switched on, so compound starts enabled.
        ProbeNode compoundItem = (ProbeNode) config.mode.settings.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if ( compoundItem != null && compoundItem.getParam() != null) {
            ((ApertureItem) compoundItem.getParam()).setEnabled(true);
        }

        FrameProcessor dispBuilder = new ImagePipeline();

        ImageSizeUtil drawingParams = new ImageSizeUtil();
        // B and BM modes get the sampling value 512, then 256 and 0; BC, BP and BD reuse
        // base.lineCount 128 and pass 32.
        drawingParams.addMode(ProbeConstants.ScanMode.MODE_B.toString(), base.samplingFrequency, 256, 0);
        drawingParams.addMode(ProbeConstants.ScanMode.MODE_BM.toString(), base.samplingFrequency, 256, 0);
        drawingParams.addMode(ProbeConstants.ScanMode.MODE_BC.toString(), base.samplingFrequency, base.lineCount, 32);
        drawingParams.addMode(ProbeConstants.ScanMode.MODE_BP.toString(), base.samplingFrequency, base.lineCount, 32);
        drawingParams.addMode(ProbeConstants.ScanMode.MODE_BD.toString(), base.samplingFrequency, base.lineCount, 32);

        dispBuilder.dataSource = drawingParams;

        // The same EncoderSettings instance, stepping 2 in both directions and left disabled, is
        // handed to both the compound source and the frame writer wrappers.
        EncoderSettings bModeProc = new EncoderSettings();
        bModeProc.columnStep = 2;
        bModeProc.rowStep = 2;
        bModeProc.setClip(false, -1);
        bModeProc.enabled = false;

        dispBuilder.compoundSource = ParamTransform.wrap(bModeProc);
        dispBuilder.frameWriter = ProcessorWrapper.wrap(bModeProc);
        dispBuilder.outputSink = new Calibrator();
        dispBuilder.mapper = new DefaultSequencer();
        dispBuilder.imageEnhancer = new SwitchableEnhancer(1);

        CompounderRegistry compoundProcessor = new CompounderRegistry();

        float[] txNormalFreq = new float[4];

        // Normalises each transmit frequency as 770000 divided by it: 770000 / 4.0e7 = 0.01925, /
        // 2.0e7 = 0.0385, / about 1.333e7 = 0.05775 and / 1.0e7 = 0.077.
        for (int i = 0; i < 4; i++) {
            txNormalFreq[i] = (float) (770000.0 / base.txFrequencies[i]);
        }
        // The two filter banks differ only in line count: the master uses base.lineCount 128,
        // while the one registered for B and BM uses display.lineCount 256.
        ChannelFilterBank bModeFilter = new ChannelFilterBank(base.lineCount, base.samplingFrequency, base.rangeScale, base.clockCode, 7.0f, txNormalFreq, 1);
        ChannelFilterBank displayFilter = new ChannelFilterBank(display.lineCount, base.samplingFrequency, base.rangeScale, base.clockCode, 7.0f, txNormalFreq, 1);
        compoundProcessor.registerMaster(bModeFilter);
        compoundProcessor.register(displayFilter, ProbeConstants.ScanMode.MODE_B.toString());
        compoundProcessor.register(displayFilter, ProbeConstants.ScanMode.MODE_BM.toString());
        dispBuilder.compoundFilter = compoundProcessor;

        config.engine = dispBuilder;

        return config;
    }


    /**
     * Passes both arguments straight through to SettingsPacketWriter.
     */
    static class DefaultSequencer extends SettingsPacketWriter {
        @Override
        byte[] buildSettings(ProbeSession oldForm, int sendDiff) {
            return super.buildSettings(oldForm, sendDiff);
        }
    }

    /**
     * Maps level 129 to +7, level 131 to -7 and every other level to 0, ignoring module.
     */
    static class GainOffsetTable implements GainCurve {
        @Override
        public float gainOffset(int module, int level) {
            if( level == 129)
                return 7.0f;
            else if( level == 131 )
                return -7.0f;
            return 0;
        }
    }
}
