/*
 * Sets up a USB probe whose model name comes from the device name, with one default channel. That
 * channel's profile carries sensor, auto-exposure and B-mode groups and a frame pipeline sized by
 * a single computed image size. The constructor parses the name, builds the channel through
 * createChannel and buildProfile, and stores it as the only entry of probes before calling
 * buildGraph, which reads probes.get(0). buildSession builds a new graph per call and attaches
 * SteerOffsetTable as decoder. createOptions returns a session controller with a device model map
 * attached.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class WapModuleConfig extends ProbeBase {

    /**
     * 构建 USB 探头默认配置，并为默认传输通道生成一个配置项。
     *
     * @param name 探头设备名称。
     */
    WapModuleConfig(String name) {
        String addressText;
        // With "WAP B-7X" the space is at 3 and the text from index 6 is "7X", giving modelName
        // "WAP7X" and typeChar 'B'; a name without a space starts the text at index 2.
        int keyIndex = name.indexOf(" ");
        int endAddressIndex = keyIndex + 3;
        addressText = name.substring(endAddressIndex);
        modelName = "WAP" + addressText;
        modelName = modelName.toUpperCase();
        model = "SS-6H";

        typeChar = name.charAt(keyIndex + 1);

        probeName = name;
        // The channel key joins the USB probe type, getAddress() and the default entry key with
        // dots.
        String key = ProbeBase.ProbeType.PROBE_USB.toString()
                + "." + getAddress() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
        ProbeEntry defaultProbe = createChannel(key);
        probes = new ArrayList<>();
        probes.add(defaultProbe);
        // buildGraph runs last because it reads the first entry of probes.
        pipeline = buildGraph();
    }

    @Override
    public ImagingSession buildSession(Config options) {
        ProbeSession request = new ProbeSession(options);
        // Each call builds a new graph for the parameter store; only the decoder is assigned on
        // the SessionFactory config.
        ParamGraph graph = buildGraph();
        ParamStore store = ResultRegistry.fromPipeline(graph);
        request.setParameterStore(store);

        ProbeConfig peocessConfig = SessionFactory.create();
        peocessConfig.decoder = new SteerOffsetTable();
        request.setStorage(peocessConfig);
        request.probe = this;
        return request;
    }

    /**
     * 构造 WapModuleConfig 的 options 配置。
     *
     * @return options 配置。
     */
    @Override
    protected Config createOptions() {
        // The controller gets a DeviceModelMap attached through attachSocket before it is
        // returned.
        SessionController options = new SessionController();
        DeviceModelMap codec = new DeviceModelMap();
        options.attachSocket(codec);
        return options;
    }

    public ParamGraph buildGraph() {

        // ValueHolder receives the whole probes list, and routing binds probes.get(0).graph, so an
        // empty list would throw.
        ProbeNode optionsList = new ValueHolder(false, false, probes, 0);
        //1.创建默认路由，并绑定第一个探头通道
        LinkTable probeProduce = new LinkTable();
        optionsList.addChild(probeProduce);
        String probeKey = probes.get(0).graph;
        probeProduce.route(probeKey, LinkTable.LinkKind.TRANS_DEFAULT.toString());

        boolean iSonly = true;
        boolean debugOnly = false;
        AutoControl sessionControl = new AutoControl(true, iSonly, debugOnly);

        // The workflow node uses the same module type constant and extractId(probeName) as the
        // WiFi config, so probeName must already be set.
        WifiChannelConfig workflow = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.extractId(probeName));
        ParamGraph union = ParamGraph.of(workflow, sessionControl, optionsList);
        return union;
    }

    ProbeEntry createChannel(String name0) {
        //一个探头通道下对应的配置
        //A、根据通道名称 name0，创建默认的成像配置；
        ProbeConfig3 session = buildProfile(name0 + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        //B、取出该配置的模式图结构 modeUnion。
        ParamGraph modeUnion = session.mode;

        // 将配置放入通道组，并将模式图绑定到通道组上。
        List<ProbeConfig3> list = new ArrayList<>();
        list.add(session);
        // Unlike the WiFi config, this channel group is created with its first flag true.
        ProbeNode optionsList = new ChannelGroup(true, false, list, false);

        FocusControl2 dispatch = new FocusControl2();
        dispatch.bind(modeUnion, FocusControl2.BindKind.DEFAULT.toString());

        optionsList.addChild(dispatch);

        ParamGraph probeUnion = ParamGraph.of(optionsList);
        ProbeEntry probeData = new ProbeEntry(name0, probeUnion, session);
        return probeData;
    }

    ProbeConfig3 buildProfile(String name0) {
        //1.创建传感器参数
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.rate = 60.0f;
        // angle is π/3 radians, about 1.047.
        sensor.angle = (float) Math.PI / 3.0f;
        sensor.enabled = false;

        sensor.sampleCount = 128;
        sensor.lineCount = 512;
        // Exposure times fall from 4444444.5 to 1333333.4 while, at the same index, frame rates
        // rise from 9 to 30 and thresholds from 90 to 300.
        sensor.exposureTimes[0] = 4444444.5f;
        sensor.exposureTimes[1] = 2500000.0f;
        sensor.exposureTimes[2] = 1666666.6f;
        sensor.exposureTimes[3] = 1333333.4f;
        sensor.sizes[0] = 512;
        sensor.sizes[1] = 512;
        sensor.sizes[2] = 512;
        sensor.sizes[3] = 512;
        sensor.thresholds[0] = 90.0f;
        sensor.thresholds[1] = 160.0f;
        sensor.thresholds[2] = 240.0f;
        sensor.thresholds[3] = 300.0f;
        sensor.maxExposure = 40000000.0f;
        sensor.frameRates[0] = 9;
        sensor.frameRates[1] = 16;
        sensor.frameRates[2] = 24;
        sensor.frameRates[3] = 30;
        sensor.curve = new CurveBuilder(5).build();
        //2.创建AEC
        CameraParams.AutoExposureParams aec = new CameraParams.AutoExposureParams();
        aec.mode = 1;
        aec.step = 1;

        // Only column 0 of each bounds row is set. The values are the same four, 20, 60, 100 and
        // 140, that bmode.angles and cutoffs also use.
        aec.lowerBounds[0][0] = 20.0f;
        aec.lowerBounds[1][0] = 60.0f;
        aec.lowerBounds[2][0] = 100.0f;
        aec.lowerBounds[3][0] = 140.0f;

        aec.upperMode = 1;
        aec.upperBounds[0][0] = 20.0f;
        aec.upperBounds[1][0] = 60.0f;
        aec.upperBounds[2][0] = 100.0f;
        aec.upperBounds[3][0] = 140.0f;

        aec.gainScale = 3.2f;
        aec.gainMax = 5.0f;


        aec.rounds = 1;
        aec.flags[0] = 0;

        CameraParams.BModeParams bmode = new CameraParams.BModeParams();
        bmode.mode = 1;
        bmode.lines = 4;
        bmode.angles[0] = 20.0f;
        bmode.angles[1] = 60.0f;
        bmode.angles[2] = 100.0f;
        bmode.angles[3] = 140.0f;

        bmode.depth = 20;
        bmode.sampleCount = 16;
        // sampleWidth uses integer math: 512 * 2 = 1024, and dividing by 5 gives 204 with the
        // fraction dropped.
        bmode.sampleWidth = sensor.lineCount * 2 / 5;
        bmode.gridCount = 16;
        bmode.gridSize = 64;
        bmode.passes = 4;
        bmode.frequencies[0] = 800;
        bmode.frequencies[1] = 1250;
        bmode.frequencies[2] = 1600;
        bmode.frequencies[3] = 2500;
        bmode.gainScale = 2.5f;
        bmode.span = 16;
        bmode.decimation = 3;
        // Both steer tables hold three entries: 0, 12 and -12.
        bmode.steerTable[0] = 0;
        bmode.steerTable[1] = 12;
        bmode.steerTable[2] = -12;
        bmode.cutCount = 4;
        bmode.cutoffs[0] = 20.0f;
        bmode.cutoffs[1] = 60.0f;
        bmode.cutoffs[2] = 100.0f;
        bmode.cutoffs[3] = 140.0f;
        // pairs is 4, matching the four pairFreqs entries.
        bmode.pairs = 4;
        bmode.pairFreqs[0] = 1250;
        bmode.pairFreqs[1] = 1600;
        bmode.pairFreqs[2] = 2000;
        bmode.pairFreqs[3] = 2500;
        bmode.pairSpan = 8;
        bmode.ratio = 2.5f;
        bmode.stages = 3;
        bmode.steerTable2[0] = 0;
        bmode.steerTable2[1] = 12;
        bmode.steerTable2[2] = -12;
        bmode.weightCount = 3;
        bmode.weights[0] = 255;
        bmode.weights[1] = 128;
        bmode.weights[2] = 64;
        bmode.fullEnabled = true;
        bmode.altEnabled = true;

        CameraParams imagingParam = new CameraParams();
        imagingParam.sensor = sensor;
        imagingParam.sensorEnabled = true;
        imagingParam.autoExposure = aec;
        imagingParam.autoExposureEnabled = true;
        imagingParam.bMode = bmode;
        imagingParam.bModeEnabled = true;
        // build combines the sensor, auto-exposure and B-mode groups, all flagged enabled, into
        // the profile.
        ProbeConfig3 tissueSession = imagingParam.build(name0);

        // The COMPOUND node's target is enabled only if both the node and its target exist, and
        // the target must be an ApertureItem or the cast throws.
        ProbeNode compoundRoot = tissueSession.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compoundRoot != null && compoundRoot.getTarget() != null) {
            ((ApertureItem) compoundRoot.getTarget()).setEnabled(true);
        }
        FrameProcessor processPipeline = new FrameProcessorImpl();

        // One size computed from lineCount 512, sampleCount 128 and 32 serves all modes, instead
        // of a per-mode table.
        ImageSizeUtil probeSize = ImageSizeUtil.compute(sensor.lineCount, sensor.sampleCount, 32);
        processPipeline.dataSource = probeSize;

        // 图像后处理初始化为直通（禁用图像变换）
        EncoderSettings imgEnhn = new EncoderSettings();
        imgEnhn.decimation = 2;
        imgEnhn.depth = 2;
        imgEnhn.configure(false, -1);
        // enabled is written false after configure, so this last write decides the flag; both
        // wrappers share this settings instance.
        imgEnhn.enabled = false;
        processPipeline.compoundSource = ParamTransform.wrap(imgEnhn);
        processPipeline.frameWriter = ProcessorWrapper.wrap(imgEnhn);

        Calibrator imageBroadcaster = new Calibrator();
        processPipeline.outputSink = imageBroadcaster;

        // This profile uses PassthroughCodec as mapper and tuner mode 0, and sets no compound
        // filter.
        processPipeline.mapper = new PassthroughCodec();
        processPipeline.imageEnhancer = new Tuner.TunerMode(0);
        tissueSession.engine=processPipeline;

        return tissueSession;
    }

    static class PassthroughCodec extends SettingsPacketWriter {
        @Override
        byte[] buildSettings(ProbeSession request, int record) {
            // Passes both arguments unchanged to the inherited buildSettings and returns its bytes
            // as they are.
            return super.buildSettings(request, record);
        }
    }

    // 偏转档位编码到偏转角度的映射
    static class SteerOffsetTable implements GainCurve {
        /**
         * Only codes 0x81 and 0x83 yield an angle, 7 and -7; every other code returns 0.
         */
        @Override
        public float gainAt(int t, int o) {
            if (o == 0x81) {
                return 7.0f;
            }
            if (o == 0x83) {
                return -7.0f;
            }
            return 0.0f;
        }
    }
}
