/*
 * Sets up a WiFi probe whose model name comes from the device name, with one default channel. That
 * channel's imaging profile carries gain, steer, filter and threshold groups plus a
 * frame-processing pipeline with per-mode image sizes and filter banks. The constructor parses the
 * name and builds the channel through createChannel, which calls buildProfile. It stores that
 * channel as the only entry of probes, and only then calls buildGraph, which reads the first entry
 * of probes. buildSession builds a fresh graph per call and attaches the two nested classes that
 * turn status codes into steer angles.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SlModuleConfig extends ProbeBase {

    /**
     * 构建 WiFi 探头默认配置，并初始化默认通道。
     *
     * @param name 探头设备名称。
     */
    SlModuleConfig(String name) {
        String addressText;
        // The name needs a space followed by at least two more characters. With "WLP A-12" the
        // space is at 3 and the address text starts at 6, giving "12", so modelName becomes
        // "WLP12" and typeChar is 'A'.
        int keyIndex = name.indexOf(" ");
        // With no space, indexOf returns -1, so the address text starts at index 2 and typeChar is
        // the first character; a name shorter than the start index makes substring throw.
        int endAddressIndex = keyIndex + 3;
        addressText = name.substring(endAddressIndex);
        modelName = "WLP" + addressText;
        modelName = modelName.toUpperCase();
        model = "SL-5HS";
        typeChar = name.charAt(keyIndex + 1);
        probeName = name;
        // The channel key joins the WiFi probe type, getAddress() and the default entry key with
        // dots; buildProfile later appends one more dot and the default config kind.
        String key = ProbeBase.ProbeType.PROBE_WIFI.toString()
                + "." + getAddress() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
        ProbeEntry defaultProbe = createChannel(key);
        probes = new ArrayList<>();
        probes.add(defaultProbe);
        // buildGraph reads probes.get(0), so it must run only after the default channel has been
        // added to the list.
        pipeline = buildGraph();
    }

    @Override
    public ImagingSession buildSession(Config options) {
        ProbeSession request = new ProbeSession(options);
        // Each call builds a new graph instead of reusing the pipeline field, and the session's
        // parameter store is derived from that new graph.
        ParamGraph graph = buildGraph();
        ParamStore store = ResultRegistry.fromPipeline(graph);
        request.setParameterStore(store);

        // The processing config gets CompoundGainTable as decoder and CompoundSteerMapper as
        // store, the two status-code lookups defined at the end of this class.
        ProbeConfig peocessConfig = ComponentFactory.create();
        peocessConfig.decoder = new CompoundGainTable();
        peocessConfig.store = new CompoundSteerMapper();
        request.setStorage(peocessConfig);
        request.probe = this;
        return request;
    }

    /**
     * 构造 WiFi 探头使用的 options。
     *
     * @return options 配置。
     */
    @Override
    protected Config createOptions() {
        TransportImpl options = new TransportImpl();
        return options;
    }

    public ParamGraph buildGraph() {

        // The top-level option node receives the whole probes list, and its routing child binds
        // the first channel's graph key under the default link kind, so an empty list would make
        // get(0) throw.
        ProbeNode optionsList = new OptionListParam(false, false, probes, 0);
        //1.创建默认路由，并绑定第一个探头通道
        LinkTable probeProduce = new LinkTable();
        optionsList.addChild(probeProduce);
        String probeKey = probes.get(0).graph;
        probeProduce.route(probeKey, LinkTable.LinkKind.TRANS_DEFAULT.toString());

        boolean iSonly = true;
        boolean debugOnly = false;
        WifiAutoControl sessionControl = new WifiAutoControl(true, iSonly, debugOnly);

        // The workflow node carries the module type constant and the id ProbeBase.extractId
        // derives from probeName, so probeName must already be set, as the constructor does before
        // calling this.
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
        // The group wraps a one-element list holding this profile; its mode graph is then bound to
        // a dispatch node under the default bind kind, and that node becomes the group's child.
        ProbeNode optionsList = new ChannelGroup(false, false, list, false);

        FocusControl2 dispatch = new FocusControl2();
        dispatch.bind(modeUnion, FocusControl2.BindKind.DEFAULT.toString());

        optionsList.addChild(dispatch);

        ParamGraph probeUnion = ParamGraph.of(optionsList);
        // The entry keeps the channel name, a graph that wraps only the group node, and the
        // profile itself.
        ProbeEntry probeData = new ProbeEntry(name0, probeUnion, session);
        return probeData;
    }

    // 构造默认通道配置。
    ProbeConfig3 buildProfile(String name0) {
        //1.创建增益参数
        CompoundParams.GainParams gain = new CompoundParams.GainParams();

        gain.maxValue = 100000.0f;
        // The ratio is derived from 38.4 through MathUtil, and the same 38.4 is stored unchanged
        // as clock.
        gain.ratio = MathUtil.ratioToAngle(38.4f);
        gain.enabled = true;
        gain.clock = 38.4f;

        gain.sampleCount = 128;
        gain.lineCount = 512;
        // The four exposure levels pair by index with a size, threshold and frame rate: exposures
        // fall from 20000000 to 4000000 while frame rates rise from 2 to 8.
        gain.exposures[0] = 20000000.0f;
        gain.exposures[1] = 10000000.0f;
        gain.exposures[2] = 6666666.5f;
        gain.exposures[3] = 4000000.0f;
        gain.sizes[0] = 502;
        gain.sizes[1] = 502;
        gain.sizes[2] = 502;
        gain.sizes[3] = 502;
        gain.thresholds[0] = 20.0f;
        gain.thresholds[1] = 40.0f;
        gain.thresholds[2] = 60.0f;
        gain.thresholds[3] = 100.0f;
        gain.maxExposure = 40000000.0f;
        gain.frameRates[0] = 2;
        gain.frameRates[1] = 4;
        gain.frameRates[2] = 6;
        gain.frameRates[3] = 8;
        gain.curve = new CurveBuilder(5).build();

        //2.创建compound 偏转参数
        CompoundParams.SteerParams steer = new CompoundParams.SteerParams();
        steer.mode = 0;
        steer.count = 2;
        steer.rangesA[0][0] = 6.0f;
        steer.rangesA[0][1] = 15.0f;
        steer.rangesA[1][0] = 9.0f;
        steer.rangesA[1][1] = 20.0f;
        steer.rangesA[2][0] = 12.0f;
        steer.rangesA[2][1] = 25.0f;
        steer.rangesA[3][0] = 15.0f;
        steer.rangesA[3][1] = 30.0f;

        steer.upperCount = 2;
        steer.rangesB[0][0] = 4.0f;
        steer.rangesB[0][1] = 9.0f;
        steer.rangesB[1][0] = 9.0f;
        steer.rangesB[1][1] = 15.0f;
        steer.rangesB[2][0] = 9.0f;
        steer.rangesB[2][1] = 20.0f;
        steer.rangesB[3][0] = 12.0f;
        steer.rangesB[3][1] = 25.0f;

        steer.gainLow = 7.5f;
        steer.gainHigh = 10.0f;
        // steps is 9 to match the nine steer values: 0, 7, 12, -7, -12, 18, -18, 24 and -24, the
        // same angles CompoundSteerMapper can return.
        steer.steps = 9;
        steer.steerValues[0] = 0;
        steer.steerValues[1] = 7;
        steer.steerValues[2] = 12;
        steer.steerValues[3] = -7;
        steer.steerValues[4] = -12;
        steer.steerValues[5] = 18;
        steer.steerValues[6] = -18;
        steer.steerValues[7] = 24;
        steer.steerValues[8] = -24;

        //3.创建复合滤波
        CompoundParams.FilterParams filter = new CompoundParams.FilterParams();
        filter.mode = 0;
        filter.lines = 4;
        filter.angles[0] = 6.0f;
        filter.angles[1] = 12.0f;
        filter.angles[2] = 20.0f;
        filter.angles[3] = 25.0f;
        filter.depth = 10;
        filter.sampleCount = 16;
        // width follows the gain line count: 512 / 2 gives 256, so changing lineCount also changes
        // this value.
        filter.width = gain.lineCount / 2;
        filter.gridCount = 16;
        filter.gridSize = 64;
        filter.passes = 4;
        filter.frequencies[0] = 1250;
        filter.frequencies[1] = 2000;
        filter.frequencies[2] = 3200;
        filter.frequencies[3] = 4000;
        filter.gainScale = 6.6666665f;
        filter.span = 16;
        filter.decimation = 5;
        // steerTable and steerTable2 each hold only the first five steer values: 0, 7, 12, -7 and
        // -12.
        filter.steerTable[0] = 0;
        filter.steerTable[1] = 7;
        filter.steerTable[2] = 12;
        filter.steerTable[3] = -7;
        filter.steerTable[4] = -12;
        filter.cutCount = 4;
        filter.cutoffs[0] = 6.0f;
        filter.cutoffs[1] = 12.0f;
        filter.cutoffs[2] = 20.0f;
        filter.cutoffs[3] = 25.0f;
        // pairs and pairCount are both 8, matching the eight pairFreqs entries; the last four are
        // the first four doubled: 1250 to 2500, 2000 to 4000, 3200 to 6400, 4000 to 8000.
        filter.pairs = 8;
        filter.pairFreqs[0] = 1250;
        filter.pairFreqs[1] = 2000;
        filter.pairFreqs[2] = 3200;
        filter.pairFreqs[3] = 4000;
        filter.pairFreqs[4] = 2500;
        filter.pairFreqs[5] = 4000;
        filter.pairFreqs[6] = 6400;
        filter.pairFreqs[7] = 8000;
        filter.pairCount = 8;
        filter.pairScale = 6.6666665f;
        filter.pairDecimation = 5;
        filter.steerTable2[0] = 0;
        filter.steerTable2[1] = 7;
        filter.steerTable2[2] = 12;
        filter.steerTable2[3] = -7;
        filter.steerTable2[4] = -12;
        filter.stages = 3;
        filter.weights[0] = 255;
        filter.weights[1] = 128;
        filter.weights[2] = 64;
        filter.fullEnabled = true;
        filter.altEnabled = true;

        //4.创建阈值策略
        CompoundParams.ThresholdParams threshold = new CompoundParams.ThresholdParams();
        // sizeA of 256 is reused below as the sample count of the filter bank registered for modes
        // B and BM.
        threshold.sizeA = 256;
        threshold.sizeB = 128;
        threshold.stepA = 32;
        threshold.sizeC = 128;
        threshold.stepB = 32;

        CompoundParams imagingParam = new CompoundParams();
        imagingParam.gain = gain;
        imagingParam.gainEnabled = true;

        imagingParam.steer = steer;
        imagingParam.steerEnabled = true;
        imagingParam.filter = filter;
        imagingParam.filterEnabled = true;
        imagingParam.threshold = threshold;
        imagingParam.thresholdEnabled = true;

        // build turns the four groups, each flagged enabled, into the profile whose mode graph is
        // searched next.
        ProbeConfig3 tissueSession = imagingParam.build(name0);

        // The compound node is enabled only when the mode graph holds a node under the COMPOUND
        // key and that node has a target; the target is cast to ApertureItem, so a target of any
        // other type makes the cast throw.
        ProbeNode compoundRoot = tissueSession.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compoundRoot != null && compoundRoot.getTarget() != null) {
            ((ApertureItem) compoundRoot.getTarget()).setEnabled(true);
        }


        FrameProcessor processPipeline = new FrameProcessor();
        // 为各扫描模式登记图像尺寸
        ImageSizeUtil imageSize = new ImageSizeUtil();
        // B and BM register lineCount by 256 with 0, while BC, BP and BD use lineCount by
        // sampleCount, that is 512 by 128, with 32.
        imageSize.put(ProbeConstants.ScanMode.MODE_B.toString(), gain.lineCount, 256, 0);
        imageSize.put(ProbeConstants.ScanMode.MODE_BM.toString(), gain.lineCount, 256, 0);
        imageSize.put(ProbeConstants.ScanMode.MODE_BC.toString(), gain.lineCount, gain.sampleCount, 32);
        imageSize.put(ProbeConstants.ScanMode.MODE_BP.toString(), gain.lineCount, gain.sampleCount, 32);
        imageSize.put(ProbeConstants.ScanMode.MODE_BD.toString(), gain.lineCount, gain.sampleCount, 32);
        processPipeline.dataSource = imageSize;


        // 图像后处理初始化为直通（禁用图像变换）
        EncoderSettings imgEnhn = new EncoderSettings();
        imgEnhn.decimation = 2;
        imgEnhn.depth = 2;
        imgEnhn.configure(false, -1);
        // enabled is written false after configure, so any enabling done inside configure does not
        // survive.
        imgEnhn.enabled = false;
        // Both wrappers are built from the same settings instance, so a change to it reaches
        // compoundSource and frameWriter alike.
        processPipeline.compoundSource = ParamTransform.wrap(imgEnhn);
        processPipeline.frameWriter = ProcessorWrapper.wrap(imgEnhn);

        Calibrator imageBroadcaster = new Calibrator();
        processPipeline.outputSink = imageBroadcaster;

        WiFiCommandBuilder wiFiCommandBuilder = new WiFiCommandBuilder();
        processPipeline.mapper = wiFiCommandBuilder;
        // This profile uses a WiFi command builder as mapper and tuner mode 1.
        processPipeline.imageEnhancer = new Tuner.TunerMode(1);

        CompounderRegistry compound = new CompounderRegistry();
        // 每档系数为 770000 除以该档曝光值
        float[] levels = new float[4];
        // Worked values: 770000 / 20000000 = 0.0385, / 10000000 = 0.077, / 6666666.5 ≈ 0.1155, /
        // 4000000 = 0.1925. The loop reads four exposures, so the array must hold at least four.
        for (int i = 0; i < 4; ++i) {
            double exposures = gain.exposures[i];
            double v = 770000.0 / exposures;
            levels[i] = (float) v;
        }
        //主滤波器
        ChannelFilterBank channelCompounder = new ChannelFilterBank(gain.sampleCount, gain.lineCount, gain.maxValue, gain.ratio, 7.0f, levels, 1.0f);
        // The master bank uses gain.sampleCount of 128. This second bank uses threshold.sizeA of
        // 256 plus the extra 0.15 and false arguments, and one instance is registered for both B
        // and BM.
        ChannelFilterBank filterD = new ChannelFilterBank(threshold.sizeA, gain.lineCount, gain.maxValue, gain.ratio, 7.0f, levels, 1.0f, 0.15f, false);
        compound.registerMaster(channelCompounder);
        compound.register(filterD, ProbeConstants.ScanMode.MODE_B.toString());
        compound.register(filterD, ProbeConstants.ScanMode.MODE_BM.toString());

        processPipeline.compoundFilter = compound;


        // The finished pipeline is attached to the profile as its engine before the profile is
        // returned.
        tissueSession.engine=processPipeline;

        return tissueSession;
    }

    // 偏转档位编码到偏转角度的映射
    static class CompoundGainTable implements GainCurve {
        /**
         * Matches o against fixed codes: 0x80 gives 0, 0x88 gives -7, 0x90 gives -12, 0x98 gives
         * -18, 0xa0 gives 18, 0xa8 gives -24 and 0xb0 gives 24. Any other code falls back to 0.
         */
        @Override
        public float gainAt(int t, int o) {
            if (o == 0x80) {
                return 0.0f;
            }
            if (o == 0x88) {
                return -7.0f;
            }
            if (o == 0x90) {
                return -12.0f;
            }
            if (o == 0x88) {
                return 7.0f;
            }
            if (o == 0x90) {
                return 12.0f;
            }
            if (o == 0x98) {
                return -18.0f;
            }
            if (o == 0xa0) {
                return 18.0f;
            }
            if (o == 0xa8) {
                return -24.0f;
            }
            if (o == 0xb0) {
                return 24.0f;
            }
            return 0.0f;
        }
    }

    // 从状态位中解析 compound 开关（0x80）与偏转类型（0x3c）
    static class CompoundSteerMapper implements ParamsProvider {
        /**
         * The 0x80 bit turns compound on and adds compound_enabled as true; when that bit is clear
         * the key is absent rather than false. Mask 0x3c shifted right by 2 gives a type from 0 to
         * 15, and only types 1 to 8 map to angles.
         */
        @Override
        public Map buildParams(int point, int o) {
            Map<String, Object> result = new HashMap<>();

            boolean compoundEnabled = false;
            if ((point & 0x80) > 0) {
                result.put("compound_enabled", true);
                compoundEnabled = true;
            }

            float steerAngle = 0.0f;
            if (compoundEnabled) {
                // Example: point 0x88 has 0x80 set, 0x88 & 0x3c is 0x08, and shifting right by 2
                // gives type 2 and an angle of 12.
                int type = (point & 0x3c) >> 2;
                switch (type) {
                    case 1:
                        steerAngle = 7.0f;
                        break;
                    case 2:
                        steerAngle = 12.0f;
                        break;
                    case 3:
                        steerAngle = -7.0f;
                        break;
                    case 4:
                        steerAngle = -12.0f;
                        break;
                    case 5:
                        steerAngle = 18.0f;
                        break;
                    case 6:
                        steerAngle = -18.0f;
                        break;
                    case 7:
                        steerAngle = 24.0f;
                        break;
                    case 8:
                        steerAngle = -24.0f;
                        break;
                    default:
                        break;
                }
            }
            // compound_steer_degree is always present: it is 0 when compound is off or when the
            // type is 0 or above 8.
            result.put("compound_steer_degree", steerAngle);
            return result;
        }
    }
}
