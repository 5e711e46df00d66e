/*
 * Describes a Wi-Fi probe whose identity comes from a name string and whose imaging setup is one
 * fixed profile. The constructor parses the name, builds one transmission entry through
 * createProbe and buildProfile, and stores the graph from buildConfig. buildConfig reads the
 * transmission list and rawName, so both must be set before it runs. createSession builds a fresh
 * graph for each session's parameter store and gives the session a storage object whose decoder is
 * GainLookup. buildProfile fills sensor, auto-exposure, B-mode and display parameters with
 * constants, enables the compound setting, and wires a FrameProcessor with image sizes, encoder
 * settings and filter banks.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;

class WifiProbeDevice10 extends ProbeBase {

    /**
     * The name is split at its first space. The character right after the space becomes the
     * channel, and the text from three places after it, prefixed with WHP and upper-cased, becomes
     * deviceId: "Probe 5-ab1" gives channel '5' and deviceId WHPAB1. With no space, indexOf
     * returns -1, so the channel is the first character and the id uses the text from index 2.
     */
    WifiProbeDevice10(String str) {
        int i = str.indexOf(" ");
        this.deviceId = ("WHP" + str.substring(i + 3)).toUpperCase();
        this.model = "SH-4C";
        this.channel = str.charAt(i + 1);
        this.rawName = str;
        ProbeEntry probeEntry = createProbe(ProbeType.PROBE_WIFI.toString() + "." + probeId() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
        // transmissions must hold this entry before buildConfig runs, since buildConfig reads
        // element 0.
        ArrayList arrayList = new ArrayList();
        this.transmissions = arrayList;
        arrayList.add(probeEntry);
        this.graph = buildConfig();
    }

    /**
     * Each call builds a new parameter graph with buildConfig instead of reusing the graph field,
     * and links the session back to this device through session.device.
     */
    @Override
    public ImagingSession createSession(Config iProbeStatusListener) {
        ProbeSession session = new ProbeSession(iProbeStatusListener);
        session.setParameterStore(ResultRegistry.fromPipeline(buildConfig()));
        ProbeConfig wifiDevice = ComponentFactory.create();
        wifiDevice.decoder = new GainLookup();
        session.setStorage(wifiDevice);
        session.device = this;
        return session;
    }

    @Override
    protected Config createTransport() {
        return new DefaultConfig();
    }

    /**
     * The option list starts at index 0 of the transmissions, and the link table ties the first
     * transmission's target to the TRANS_DEFAULT link; the Wi-Fi channel value is derived from
     * rawName through ProbeBase.channelOf.
     */
    public ParamGraph buildConfig() {
        ProbeNode optionListParam = new OptionListParam(false, false, this.transmissions, 0);
        LinkTable linkTable = new LinkTable();
        optionListParam.addChild(linkTable);
        linkTable.addLink(this.transmissions.get(0).target, LinkTable.LinkKind.TRANS_DEFAULT.toString());
        AutoControl autoControl = new AutoControl(true, true, false);
        return ParamGraph.of(new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.channelOf(rawName)), autoControl, optionListParam);
    }

    /**
     * The profile key is the entry key plus the DEFAULT suffix; the focus control is bound to that
     * profile's mode graph and placed under a channel group that holds just this one profile.
     */
    ProbeEntry createProbe(String str) {
        ProbeConfig3 buildProfile = buildProfile(str + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph paramConfig = buildProfile.mode;
        ArrayList arrayList = new ArrayList();
        arrayList.add(buildProfile);
        ProbeNode wifiImageParam = new ChannelGroup(false, false, arrayList, false);
        FocusControl2 wifiFocusParam = new FocusControl2();
        wifiFocusParam.bind(paramConfig, FocusControl2.BindKind.DEFAULT.toString());
        wifiImageParam.addChild(wifiFocusParam);
        return new ProbeEntry(str, ParamGraph.of(wifiImageParam), buildProfile);
    }

    ProbeConfig3 buildProfile(String str) {
        CameraParams.SensorParams curve = new CameraParams.SensorParams();
        curve.angle = MathUtil.ratioToAngle(13.44f);
        curve.enabled = true;
        curve.sensorWidth = 13.44f;
        curve.rows = 192;
        curve.columns = 512;
        // Each rate equals maxRate divided by the matching level, from 1.0E8 / 2 = 5.0E7 down to
        // 1.0E8 / 5 = 2.0E7; the depths likewise grow in proportion to the level, at about 3.94
        // per level.
        curve.rates[0] = 5.0E7f;
        curve.rates[1] = 3.3333334E7f;
        curve.rates[2] = 2.5E7f;
        curve.rates[3] = 2.0E7f;
        curve.tapCounts[0] = 502;
        curve.tapCounts[1] = 502;
        curve.tapCounts[2] = 502;
        curve.tapCounts[3] = 502;
        curve.depths[0] = 7.88f;
        curve.depths[1] = 11.83f;
        curve.depths[2] = 15.77f;
        curve.depths[3] = 19.7f;
        curve.maxRate = 1.0E8f;
        curve.levels[0] = 2;
        curve.levels[1] = 3;
        curve.levels[2] = 4;
        curve.levels[3] = 5;
        CurveBuilder builder = new CurveBuilder(5);
        curve.buffer = builder.build();
        CameraParams.AutoExposureParams autoExposureParams = new CameraParams.AutoExposureParams();
        autoExposureParams.startMode = 0;
        autoExposureParams.endMode = 1;
        // Only the first column of the target and limit tables is filled, targetCount is 1, and
        // the four rows hold 4, 6, 9 and 12.
        autoExposureParams.targets[0][0] = 4.0f;
        autoExposureParams.targets[1][0] = 6.0f;
        autoExposureParams.targets[2][0] = 9.0f;
        autoExposureParams.targets[3][0] = 12.0f;
        autoExposureParams.targetCount = 1;
        autoExposureParams.limits[0][0] = 4.0f;
        autoExposureParams.limits[1][0] = 6.0f;
        autoExposureParams.limits[2][0] = 9.0f;
        autoExposureParams.limits[3][0] = 12.0f;
        autoExposureParams.lowTarget = 25.0f;
        autoExposureParams.highTarget = 30.0f;
        autoExposureParams.steps = 3;
        autoExposureParams.offsets[0] = 0;
        autoExposureParams.offsets[1] = 7;
        autoExposureParams.offsets[2] = -7;
        CameraParams.BModeParams bModeParams = new CameraParams.BModeParams();
        bModeParams.mode = 0;
        bModeParams.count = 4;
        bModeParams.gains[0] = 4.0f;
        bModeParams.gains[1] = 6.0f;
        bModeParams.gains[2] = 9.0f;
        bModeParams.gains[3] = 12.0f;
        bModeParams.levelCount = 10;
        bModeParams.lineCount = 16;
        // halfWidth is derived from the sensor columns: 512 / 2 = 256.
        bModeParams.halfWidth = curve.columns / 2;
        bModeParams.groupSize = 16;
        bModeParams.lineLength = 64;
        bModeParams.sampleCount = 4;
        bModeParams.frequencies[0] = 1250;
        bModeParams.frequencies[1] = 1600;
        bModeParams.frequencies[2] = 2500;
        bModeParams.frequencies[3] = 4000;
        bModeParams.rate = 16.6f;
        bModeParams.rateCount = 4;
        bModeParams.rateGains[0] = 16.6f;
        bModeParams.rateGains[1] = 14.2f;
        bModeParams.rateGains[2] = 14.2f;
        bModeParams.rateGains[3] = 14.2f;
        bModeParams.windowSize = 16;
        bModeParams.windowCount = 5;
        bModeParams.offsets[0] = 0;
        bModeParams.offsets[1] = 7;
        bModeParams.offsets[2] = 12;
        bModeParams.offsets[3] = -7;
        bModeParams.offsets[4] = -12;
        bModeParams.stageCount = 4;
        bModeParams.stageGains[0] = 4.0f;
        bModeParams.stageGains[1] = 6.0f;
        bModeParams.stageGains[2] = 9.0f;
        bModeParams.stageGains[3] = 12.0f;
        bModeParams.stageCountB = 8;
        bModeParams.frequencyTable[0] = 1600;
        bModeParams.frequencyTable[1] = 2500;
        bModeParams.frequencyTable[2] = 3200;
        bModeParams.frequencyTable[3] = 4000;
        bModeParams.frequencyTable[4] = 3200;
        bModeParams.frequencyTable[5] = 5000;
        bModeParams.frequencyTable[6] = 6400;
        bModeParams.frequencyTable[7] = 8000;
        bModeParams.frequencyCount = 8;
        bModeParams.rate2 = 16.6f;
        bModeParams.rate2Count = 4;
        bModeParams.rate2Gains[0] = 16.6f;
        bModeParams.rate2Gains[1] = 14.2f;
        bModeParams.rate2Gains[2] = 14.2f;
        bModeParams.rate2Gains[3] = 14.2f;
        bModeParams.rate2Stages = 5;
        bModeParams.offsets2[0] = 0;
        bModeParams.offsets2[1] = 7;
        bModeParams.offsets2[2] = 12;
        bModeParams.offsets2[3] = -7;
        bModeParams.offsets2[4] = -12;
        bModeParams.offsetCount = 3;
        bModeParams.levelTable[0] = 255;
        bModeParams.levelTable[1] = 128;
        bModeParams.levelTable[2] = 64;
        bModeParams.enabledA = true;
        bModeParams.enabledB = true;
        CameraParams.DisplayParams displayParams = new CameraParams.DisplayParams();
        displayParams.width = 384;
        displayParams.height = 192;
        displayParams.offsetX = 32;
        displayParams.viewHeight = 192;
        displayParams.offsetY = 32;
        CameraParams params = new CameraParams();
        params.sensor = curve;
        params.sensorOn = true;
        params.autoExposure = autoExposureParams;
        params.autoExposureOn = true;
        params.bMode = bModeParams;
        params.bModeOn = true;
        params.display = displayParams;
        params.displayOn = true;
        ProbeConfig3 build = params.build(str);

        // When the profile's graph has a COMPOUND node with a target, that item starts enabled;
        // SettingsPacketWriter reads the same COMPOUND key to decide whether to cycle byte 19.
        ProbeNode node = build.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (node != null && node.getTarget() != null) {
            ((ApertureItem) node.getTarget()).setEnabled(true);
        }

        FrameProcessor frameProcessor = new FrameProcessor();

        ImageSizeUtil imageSizeUtil = new ImageSizeUtil();
        // B and BM are sized against the display width of 384 with offset 0; BC, BP and BD use a
        // height of 192 with offset 32, BD through viewHeight.
        imageSizeUtil.configure(ProbeConstants.ScanMode.MODE_B.toString(), curve.columns, displayParams.width, 0);
        imageSizeUtil.configure(ProbeConstants.ScanMode.MODE_BM.toString(), curve.columns, displayParams.width, 0);
        imageSizeUtil.configure(ProbeConstants.ScanMode.MODE_BC.toString(), curve.columns, displayParams.height, 32);
        imageSizeUtil.configure(ProbeConstants.ScanMode.MODE_BP.toString(), curve.columns, displayParams.height, 32);
        imageSizeUtil.configure(ProbeConstants.ScanMode.MODE_BD.toString(), curve.columns, displayParams.viewHeight, 32);
        frameProcessor.dataSource = imageSizeUtil;

        EncoderSettings encoderSettings = new EncoderSettings();
        encoderSettings.rate = 2;
        encoderSettings.depth = 2;
        // The encoder is configured and then disabled, and compoundSource and frameWriter are both
        // wrapped from this one EncoderSettings instance.
        encoderSettings.configure(false, -1);
        encoderSettings.enabled = false;
        frameProcessor.compoundSource = ParamTransform.wrap(encoderSettings);
        frameProcessor.frameWriter = ProcessorWrapper.wrap(encoderSettings);
        frameProcessor.outputSink = new Calibrator();
        frameProcessor.mapper = new ProbeCommandBuilder();
        frameProcessor.imageEnhancer = new SwitchableEnhancer(1);

        CompounderRegistry compounder = new CompounderRegistry();
        // Each filter coefficient is 770000 divided by the matching rate, from 770000 / 5.0E7 =
        // 0.0154 up to 770000 / 2.0E7 = 0.0385.
        float[] fArr = new float[4];
        for (int i = 0; i < 4; i++) {
            fArr[i] = (float) (770000.0d / curve.rates[i]);
        }
        // The master bank is built from rows and columns (192 and 512); the second, built from the
        // display width (384 and 512), is registered only for B and BM.
        ChannelFilterBank signalRing = new ChannelFilterBank(curve.rows, curve.columns, curve.offset, curve.angle, 7.0f, fArr, 1.0f);
        ChannelFilterBank signalRing2 = new ChannelFilterBank(displayParams.width, curve.columns, curve.offset, curve.angle, 7.0f, fArr, 1.0f);
        compounder.registerMaster(signalRing);
        compounder.register(signalRing2, ProbeConstants.ScanMode.MODE_B.toString());
        compounder.register(signalRing2, ProbeConstants.ScanMode.MODE_BM.toString());
        frameProcessor.compoundFilter = compounder;

        // The processor is attached to the built profile, so it goes out with the ProbeConfig3
        // returned here.
        build.engine = frameProcessor;
        return build;
    }

    /**
     * Ignores the row index and returns 7 at sample index 144, -7 at sample index 160 and 0 at
     * every other sample.
     */
    static class GainLookup implements GainCurve {
        @Override
        public float gainAt(int rowIndex, int sampleIndex) {
            if (sampleIndex == 144) {
                return 7.0f;
            }
            return sampleIndex == 160 ? -7.0f : 0.0f;
        }
    }
}
