/*
 * Builds the full configuration for a five-probe imaging device, working from a source identifier
 * string. The constructor derives the name and channel from that string and builds one
 * `ProbeEntry` per probe. Each entry wraps one or two profile configs: sensor, auto-exposure and
 * B-mode parameters plus a `FrameProcessor`. `buildPipeline` then links the probe graphs under
 * fixed keys beneath a list node. `buildSession` wires a session to a freshly built pipeline and a
 * status-frame parser. The nested classes decode four-byte status frames and map ±7/±12 values to
 * a code offset or a level index.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class XrDevice extends ProbeBase {

    /**
     * Parses `sourceId` around its first space: the character after the space becomes `channelId`,
     * and everything from three past the space, upper-cased after "XRC", becomes `deviceName`. For
     * example, "ABC 1-xy" gives separator 3, channelId '1' and deviceName "XRCXY". With no space
     * the separator is -1, so the name starts at index 2 and the channel is the first character. A
     * string too short for these offsets throws `StringIndexOutOfBoundsException`.
     */
    XrDevice(final String sourceId) {
        int separator = sourceId.indexOf(" ");
        super.deviceName = ("XRC" + sourceId.substring(separator + 3)).toUpperCase();
        super.model = "XR-2C";
        super.channelId = sourceId.charAt(separator + 1);
        // `sourceId` is assigned before `buildPipeline` runs, because that method passes it to
        // `modelOf`.
        super.sourceId = sourceId;
        super.probes = buildProbes();
        super.pipeline = buildPipeline(); // 必须在探头创建之后
    }

    /**
     * 配置创建方法
     *
     * @return 设备配置实例
     */
    @Override
    public Config createConfig() {
        return new DefaultConfig();
    }

    /**
     * 创建会话对象
     *
     * @param config 设备配置
     */
    @Override
    public ImagingSession buildSession(Config config) {
        // Each call creates a new session whose parameter store, state storage and device
        // back-reference are all set here before it is returned.
        ProbeSession session =  new ProbeSession(config);
        // Builds a second pipeline graph rather than reusing `super.pipeline`, but over the same
        // `probes` list, so both graphs hold the same probe graphs.
        session.setParameterStore(ResultRegistry.fromPipeline(buildPipeline()));
        // The parser starts with `settings.enabled` set to false, and `ChannelOffset` is attached
        // as its decoder.
        ProbeConfig parser = StateParser.createParser();
        parser.decoder = new ChannelOffset();
        session.setStorage(parser);
        // Points the session back at this device instance.
        session.device = this;
        return session;
    }

    /**
     * 创建PipeLine
     *
     * @return 参数融合描述流水线
     */
    public ParamGraph buildPipeline() {
        // 最上层的参数结构是列表，参数类型为"OptionListParam"
        ProbeNode optionListParam = new OptionListParam(false, true, probes,0);
        // 列表下还有一个"LinkTable"节点，各探头的流水线都挂在该节点下
        LinkTable linkTable = new LinkTable();
        // The `LinkTable` is attached to the list node first; each probe graph is then registered
        // in it under its own key.
        optionListParam.addChild(linkTable);

        // Reads exactly the first five entries of `probes`; a shorter list throws
        // `IndexOutOfBoundsException`, so `probes` must be built first.
        ParamGraph pipelineA = probes.get(0).graph;
        ParamGraph pipelineB = probes.get(1).graph;
        ParamGraph pipelineC = probes.get(2).graph;
        ParamGraph pipelineD = probes.get(3).graph;
        ParamGraph pipelineE = probes.get(4).graph;

        // The keys TRANS_A to TRANS_E follow list index 0 to 4, which is the order `buildProbes`
        // adds the entries in; reordering either side mismatches graphs and keys.
        linkTable.put(pipelineA, LinkTable.LinkKind.TRANS_A.toString());
        linkTable.put(pipelineB, LinkTable.LinkKind.TRANS_B.toString());
        linkTable.put(pipelineC, LinkTable.LinkKind.TRANS_C.toString());
        linkTable.put(pipelineD, LinkTable.LinkKind.TRANS_D.toString());
        linkTable.put(pipelineE, LinkTable.LinkKind.TRANS_E.toString());

        // 创建流水线
        AutoControl frameControl = new AutoControl(true, true, false);
        // The returned graph combines a module config (which carries the model string derived from
        // `sourceId`), the frame control and the option list that holds all probe graphs.
        return ParamGraph.of(new ModuleConfig(true, false, ModuleType.WIFI_MODUAL_BM23.toString(), modelOf(sourceId)),frameControl,optionListParam);
    }

    /**
     * Returns a new `ProbeCommandBuilder` on each call with a `TransitionMapper` as its
     * connection, so profiles A to D each get their own instance.
     */
    BytesUtil createScheduler() {
        BytesUtil sender = new ProbeCommandBuilder();
        sender.connection = new TransitionMapper();
        return sender;
    }
    // -------------- 成像设计 -------------

    List buildProbes() {
        // 探头操作名称
        String probeName = ProbeType.PROBE_WIFI.toString() + "." + channelTag() + "." + EntryKey.TRANS_A.toString();
        // Each name joins the probe type, `channelTag()` and one entry key with dots; only the
        // final key differs between the five names.
        String probeName1 = ProbeType.PROBE_WIFI.toString() + "." + channelTag() + "." + EntryKey.TRANS_B.toString();
        String probeName2 = ProbeType.PROBE_WIFI.toString() + "." + channelTag() + "." + EntryKey.TRANS_C.toString();
        String probeName3 = ProbeType.PROBE_WIFI.toString() + "." + channelTag() + "." + EntryKey.TRANS_D.toString();
        String probeName5 = ProbeType.PROBE_WIFI.toString() + "." + channelTag() + "." + EntryKey.TRANS_E.toString();

        // Profiles A to D each produce an entry with a single config, while `probeBuiltIn`
        // produces one with two.
        ProbeEntry entry = probeProfileA(probeName);
        ProbeEntry entry1 = probeProfileB(probeName1);
        ProbeEntry entry2 = probeProfileC(probeName2);
        ProbeEntry entry3 = probeProfileD(probeName3);
        ProbeEntry entry5 = probeBuiltIn(probeName5);

        // 把创建的多个探头实例加到列表里面
        List operations = new ArrayList();
        // The list order A, B, C, D, E is the index order that `buildPipeline` depends on.
        operations.add(entry);
        operations.add(entry1);
        operations.add(entry2);
        operations.add(entry3);
        operations.add(entry5);
        return operations;
    }

    /**
     * Builds one complete config: `SensorParams`, `AutoExposureParams` and `BModeParams` go into a
     * `CameraParams`, which builds the config, and a `FrameProcessor` is then attached as its
     * engine. Arrays `g`, `h`, `i` and `l` each get four entries, one per index 0 to 3.
     */
    ProbeConfig3 buildProfileA(final String configName) {
        SensorParams targetNode = new SensorParams();
        targetNode.a = 60;
        targetNode.b = 1.0471976F;
        targetNode.c = false;
        targetNode.e = 160;
        targetNode.f = 512;
        targetNode.g[0] = 4.4444445E6F;
        targetNode.g[1] = 2.5E6F;
        targetNode.g[2] = 1.8181819E6F;
        targetNode.g[3] = 1.2903226E6F;
        targetNode.h[0] = 512;
        targetNode.h[1] = 512;
        targetNode.h[2] = 512;
        targetNode.h[3] = 512;
        targetNode.i[0] = 90;
        targetNode.i[1] = 160;
        targetNode.i[2] = 220;
        targetNode.i[3] = 305;
        targetNode.k = 4.0E7F;
        targetNode.l[0] = 9;
        targetNode.l[1] = 16;
        targetNode.l[2] = 22;
        targetNode.l[3] = 31;

        // 成像设计创建者
        CurveBuilder builder = new CurveBuilder(5);
        targetNode.j = builder.build();

        // 创建自动曝光参数
        AutoExposureParams autoNode = new AutoExposureParams();
        // Count fields here (`b`, `d`, `h`) equal the number of entries set after them: one column
        // in `c` and `e`, and three values in `i`.
        autoNode.b = 1;
        autoNode.c[0][0] = 30;
        autoNode.c[1][0] = 60;
        autoNode.c[2][0] = 80;
        autoNode.c[3][0] = 100;
        autoNode.d = 1;
        autoNode.e[0][0] = 30;
        autoNode.e[1][0] = 60;
        autoNode.e[2][0] = 80;
        autoNode.e[3][0] = 100;
        autoNode.h = 3;
        autoNode.i[0] = 0;
        autoNode.i[1] = 7;
        autoNode.i[2] = -7;
        autoNode.f = 3.2f;
        autoNode.g = 5;

        // 创建B模式Node
        BModeParams bModeNode = new BModeParams();
        bModeNode.a = 1;
        bModeNode.b = 4;
        bModeNode.c[0] = 30;
        bModeNode.c[1] = 60;
        bModeNode.c[2] = 80;
        bModeNode.c[3] = 100;
        bModeNode.d = 10;
        bModeNode.e = 16;
        // Integer division: 512 / 3 gives 170, with the remainder dropped.
        bModeNode.f = targetNode.f / 3;
        bModeNode.g = 16;
        bModeNode.h = 64;
        bModeNode.i = 4;

        // In this B-mode node each count equals the entries set in the array that follows: b=4 for
        // c, i=4 for j, o=3 for p, s=4 for t, u=4 for v, A=3 for B, C=3 for D.
        bModeNode.j[0] = 1000;
        bModeNode.j[1] = 1250;
        bModeNode.j[2] = 1600;
        bModeNode.j[3] = 2500;
        bModeNode.k = 2.5f;

        bModeNode.n = 16;
        bModeNode.o = 3;
        bModeNode.p[0] = 0;
        bModeNode.p[1] = 7;
        bModeNode.p[2] = -7;


        bModeNode.s = 4;
        bModeNode.t[0] = 30;
        bModeNode.t[1] = 60;
        bModeNode.t[2] = 80;
        bModeNode.t[3] = 100;

        bModeNode.u = 4;
        bModeNode.v[0] = 1250;
        bModeNode.v[1] = 1600;
        bModeNode.v[2] = 2000;
        bModeNode.v[3] = 2500;


        bModeNode.w = 8;
        bModeNode.y = 2.5f;
        bModeNode.A = 3;
        bModeNode.B[0] = 0;
        bModeNode.B[1] = 7;
        bModeNode.B[2] = -7;

        bModeNode.C = 3;
        bModeNode.D[0] = 255;
        bModeNode.D[1] = 128;
        bModeNode.D[2] = 64;

        bModeNode.q = true;
        bModeNode.r = true;

        CameraParams builder3 = new CameraParams();
        builder3.a = targetNode;
        builder3.b = true;
        // 自动模式
        builder3.c = autoNode;
        builder3.d = true;
        // B模式
        builder3.f = bModeNode;
        builder3.g = true;
        // 创建成像结构实例

        ProbeConfig3 config = builder3.build(configName);

        // The compound target is enabled only when the COMPOUND node exists and has a target;
        // otherwise it is left as built. A target of another type would throw `ClassCastException`
        // at the cast.
        ProbeNode aoprerationListNode = (ProbeNode) config.mode.nodes.get(ImageFeature.COMPOUND.toString());
        if (aoprerationListNode != null) {
            // 如果节点不为空
            if (aoprerationListNode.getTarget() != null) {
                ApertureItem compoundNode = (ApertureItem) aoprerationListNode.getTarget();
                compoundNode.setEnabled(true);
            }
        }

        // 全局的请求的数据的扫描线数
        int scanFactor = 32;

        FrameProcessor proc = new FrameProcessor();

        // Takes its size from `targetNode.f`, `targetNode.e` and `scanFactor`, here (512, 160,
        // 32).
        proc.dataSource = ImageSizeUtil.sizeFor(targetNode.f, targetNode.e, scanFactor);
        double speed = 770000.0;
        float voltage0 = 7;
        float[] LVL = new float[4];
        // Each entry is 770000.0 divided by the matching `g` value, for example 770000 /
        // 4.4444445E6 ≈ 0.1733 and 770000 / 1.2903226E6 ≈ 0.5967.
        for (int i = 0; i < 4; i++) {
            LVL[i] = (float) (speed / targetNode.g[i]);
        }

        float[] CurrentLVL = LVL;

        // `CurrentLVL` is the same array as `LVL`, not a copy.
        proc.compoundFilter = new ChannelFilterBank(targetNode.e, targetNode.f, targetNode.a, targetNode.b, voltage0, CurrentLVL, 1.0f);
        // One `EncoderSettings` instance is wrapped twice, so `compoundSource` and `frameWriter`
        // share it.
        EncoderSettings compS = new EncoderSettings();
        compS.quality = 2;
        compS.format = 2;
        // Profile A is the only profile that calls `setLossless(false)`.
        compS.setLossless(false);
        compS.configure(false, -1);
        compS.flag = false;
        proc.compoundSource = ParamTransform.wrap(compS);
        proc.frameWriter = ProcessorWrapper.wrap(compS);
        proc.outputSink = new StatsCollector();

        proc.mapper = createScheduler();

        // Profiles A to D and F pass 0 here; profile E passes 1.
        proc.imageEnhancer = new SwitchableEnhancer(0);

        config.engine = proc;
        return config;
    }

    /**
     * Differs from A in its sensor values: `c` is true, `d` is set, `h` is 502, and the `g`, `i`
     * and `l` values differ. The auto-exposure tables use two columns and the B-mode tables use
     * longer arrays.
     */
    ProbeConfig3 buildProfileB(final String configName) {
        SensorParams targetNode = new SensorParams();
        targetNode.a = 100000;
        // The angle comes from `ratioToAngle` applied to the same 33.6 that is stored in `d`, so
        // both must change together.
        targetNode.b = MathUtil.ratioToAngle(33.6f);
        targetNode.c = true;
        targetNode.d = 33.6f;
        targetNode.e = 160;
        targetNode.f = 512;
        targetNode.g[0] = 2.0E7F;
        targetNode.g[1] = 1.0E7F;
        targetNode.g[2] = 6.6666665E6F;
        targetNode.g[3] = 4.0E6F;
        targetNode.h[0] = 502;
        targetNode.h[1] = 502;
        targetNode.h[2] = 502;
        targetNode.h[3] = 502;
        targetNode.i[0] = 20;
        targetNode.i[1] = 40;
        targetNode.i[2] = 60;
        targetNode.i[3] = 100;
        targetNode.k = 4.0E7F;
        targetNode.l[0] = 2;
        targetNode.l[1] = 4;
        targetNode.l[2] = 6;
        targetNode.l[3] = 10;


        // 成像设计创建者
        CurveBuilder builder = new CurveBuilder(5);
        targetNode.j = builder.build();

        // 创建自动曝光参数
        AutoExposureParams autoNode = new AutoExposureParams();
        autoNode.a = 0;
        // b=2 and d=2 match the two columns, [0] and [1], filled in each row of `c` and `e`.
        autoNode.b = 2;
        autoNode.c[0][0] = 6.0f;
        autoNode.c[0][1] = 15.0f;
        autoNode.c[1][0] = 9.0f;
        autoNode.c[1][1] = 20.0f;
        autoNode.c[2][0] = 12.0f;
        autoNode.c[2][1] = 25.0f;
        autoNode.c[3][0] = 15.0f;
        autoNode.c[3][1] = 30.0f;
        autoNode.d = 2;
        autoNode.e[0][0] = 4.0f;
        autoNode.e[0][1] = 9.0f;
        autoNode.e[1][0] = 9.0f;
        autoNode.e[1][1] = 15.0f;
        autoNode.e[2][0] = 9.0f;
        autoNode.e[2][1] = 20.0f;
        autoNode.e[3][0] = 12.0f;
        autoNode.e[3][1] = 25.0f;

        autoNode.f = 7.5f;
        autoNode.g = 10.0f;

        autoNode.h = 3;
        autoNode.i[0] = 0;
        autoNode.i[1] = 7;
        autoNode.i[2] = -7;

        // 创建B模式Node
        BModeParams bModeNode = new BModeParams();
        bModeNode.a = 0;
        bModeNode.b = 4;
        bModeNode.c[0] = 6f;
        bModeNode.c[1] = 12f;
        bModeNode.c[2] = 20f;
        bModeNode.c[3] = 25.0f;
        bModeNode.d = 10;
        bModeNode.e = 16;
        // 512 / 2 gives 256, where profiles A and C use a third.
        bModeNode.f = targetNode.f / 2;
        bModeNode.g = 16;
        bModeNode.h = 64;
        bModeNode.i = 8;

        // i=8 matches the eight `j` entries; v is also filled with eight entries to match u=8
        // further down.
        bModeNode.j[0] = 1250;
        bModeNode.j[1] = 2000;
        bModeNode.j[2] = 3200;
        bModeNode.j[3] = 4000;
        bModeNode.j[4] = 2500;
        bModeNode.j[5] = 4000;
        bModeNode.j[6] = 6400;
        bModeNode.j[7] = 8000;
        bModeNode.k = 5f;

        // Profiles B and C set the `l`/`m` and `x`/`z` pairs; profiles A, D, E and F leave them
        // unset.
        bModeNode.l = 4;
        bModeNode.m[0] = 5f;
        bModeNode.m[1] = 5f;
        bModeNode.m[2] = 5f;
        bModeNode.m[3] = 4.4f;

        bModeNode.n = 16;
        bModeNode.o = 5;
        // The five values 0, 7, 12, -7, -12 sit at indexes 0 to 4, the same order in which
        // `TransitionMapper` returns level indexes.
        bModeNode.p[0] = 0;
        bModeNode.p[1] = 7;
        bModeNode.p[2] = 12;
        bModeNode.p[3] = -7;
        bModeNode.p[4] = -12;

        bModeNode.s = 4;
        bModeNode.t[0] = 6f;
        bModeNode.t[1] = 12f;
        bModeNode.t[2] = 20f;
        bModeNode.t[3] = 25f;

        bModeNode.u = 8;
        bModeNode.v[0] = 1250;
        bModeNode.v[1] = 2000;
        bModeNode.v[2] = 3200;
        bModeNode.v[3] = 4000;
        bModeNode.v[4] = 2500;
        bModeNode.v[5] = 4000;
        bModeNode.v[6] = 6400;
        bModeNode.v[7] = 8000;

        bModeNode.w = 8;
        bModeNode.x = 4;
        bModeNode.y = 5f;
        bModeNode.z[0] = 5f;
        bModeNode.z[1] = 5f;
        bModeNode.z[2] = 5f;
        bModeNode.z[3] = 4.4f;

        bModeNode.A = 5;
        bModeNode.B[0] = 0;
        bModeNode.B[1] = 7;
        bModeNode.B[2] = 12;
        bModeNode.B[3] = -7;
        bModeNode.B[4] = -12;

        bModeNode.C = 3;
        bModeNode.D[0] = 255;
        bModeNode.D[1] = 128;
        bModeNode.D[2] = 64;

        bModeNode.q = true;
        bModeNode.r = true;
        CameraParams builder3 = new CameraParams();
        // 核心参数
        builder3.a = targetNode;
        builder3.b = true;
        // 自动模式
        builder3.c = autoNode;
        builder3.d = true;
        // B模式
        builder3.f = bModeNode;
        builder3.g = true;
        // 创建成像结构实例
        ProbeConfig3 config = builder3.build(configName);
        ProbeNode aoprerationListNode = (ProbeNode) config.mode.nodes.get(ImageFeature.COMPOUND.toString());
        if (aoprerationListNode != null) {
            if (aoprerationListNode.getTarget() != null) {
                ApertureItem compoundNode = (ApertureItem) aoprerationListNode.getTarget();
                compoundNode.setEnabled(true);
            }
        }

        // 全局的请求的数据的扫描线数
        int scanFactor = 32;

        FrameProcessor proc = new FrameProcessor();

        proc.dataSource = ImageSizeUtil.sizeFor(targetNode.f, targetNode.e, scanFactor);
        double speed = 770000.0;
        float voltage0 = 7;
        float[] LVL = new float[4];
        for (int i = 0; i < 4; i++) {
            // With these `g` values the entries are 0.0385, 0.077, ≈0.1155 and 0.1925.
            LVL[i] = (float) (speed / targetNode.g[i]);
        }

        float[] CurrentLVL = LVL;

        proc.compoundFilter = new ChannelFilterBank(targetNode.e, targetNode.f, targetNode.a, targetNode.b, voltage0, CurrentLVL, 1.0f);
        EncoderSettings compS = new EncoderSettings();
        compS.quality = 2;
        compS.format = 2;
        compS.configure(false, -1);
        compS.flag = false;
        proc.compoundSource = ParamTransform.wrap(compS);
        proc.frameWriter = ProcessorWrapper.wrap(compS);
        proc.outputSink = new StatsCollector();

        proc.mapper = createScheduler();

        proc.imageEnhancer = new SwitchableEnhancer(0);

        config.engine = proc;
        return config;
    }

    /**
     * Uses the same `g`, `i`, `l` and count layout as B, but a smaller `a`, a fixed `b`, `c`
     * false, `h` 512, larger exposure tables, and `f / 3` (170) for the B-mode `f`.
     */
    ProbeConfig3 buildProfileC(final String configName) {
        SensorParams targetNode = new SensorParams();
        targetNode.a = 10;
        targetNode.b = 2.1293015F;
        targetNode.c = false;
        targetNode.e = 160;
        targetNode.f = 512;
        targetNode.g[0] = 2.0E7F;
        targetNode.g[1] = 1.0E7F;
        targetNode.g[2] = 6.6666665E6F;
        targetNode.g[3] = 4.0E6F;
        targetNode.h[0] = 512;
        targetNode.h[1] = 512;
        targetNode.h[2] = 512;
        targetNode.h[3] = 512;
        targetNode.i[0] = 20;
        targetNode.i[1] = 40;
        targetNode.i[2] = 60;
        targetNode.i[3] = 100;
        targetNode.k = 4.0E7F;
        targetNode.l[0] = 2;
        targetNode.l[1] = 4;
        targetNode.l[2] = 6;
        targetNode.l[3] = 10;

        // 成像设计创建者
        CurveBuilder builder = new CurveBuilder(5);
        targetNode.j = builder.build();

        // 创建自动曝光参数
        AutoExposureParams autoNode = new AutoExposureParams();
        autoNode.b = 2;
        autoNode.c[0][0] = 12;
        autoNode.c[0][1] = 25;
        autoNode.c[1][0] = 15;
        autoNode.c[1][1] = 30;
        autoNode.c[2][0] = 20;
        autoNode.c[2][1] = 40;
        autoNode.c[3][0] = 25;
        autoNode.c[3][1] = 50;
        autoNode.d = 2;
        autoNode.e[0][0] = 6;
        autoNode.e[0][1] = 15;
        autoNode.e[1][0] = 12;
        autoNode.e[1][1] = 25;
        autoNode.e[2][0] = 15;
        autoNode.e[2][1] = 30;
        autoNode.e[3][0] = 20;
        autoNode.e[3][1] = 40;

        autoNode.f = 6.6f;
        autoNode.g = 8;

        autoNode.h = 3;
        autoNode.i[0] = 0;
        autoNode.i[1] = 7;
        autoNode.i[2] = -7;


        // 创建B模式Node
        BModeParams bModeNode = new BModeParams();
        bModeNode.a = 1;
        bModeNode.b = 4;
        bModeNode.c[0] = 12;
        bModeNode.c[1] = 20;
        bModeNode.c[2] = 30;
        bModeNode.c[3] = 40;
        bModeNode.d = 10;
        bModeNode.e = 16;
        bModeNode.f = targetNode.f / 3;
        bModeNode.g = 16;
        bModeNode.h = 64;
        bModeNode.i = 8;

        bModeNode.j[0] = 1250;
        bModeNode.j[1] = 2000;
        bModeNode.j[2] = 3200;
        bModeNode.j[3] = 4000;
        bModeNode.j[4] = 2500;
        bModeNode.j[5] = 4000;
        bModeNode.j[6] = 6400;
        bModeNode.j[7] = 8000;
        bModeNode.k = 5f;

        bModeNode.l = 4;
        bModeNode.m[0] = 5;
        bModeNode.m[1] = 5;
        bModeNode.m[2] = 5;
        bModeNode.m[3] = 4.4f;

        bModeNode.n = 16;
        bModeNode.o = 5;
        bModeNode.p[0] = 0;
        bModeNode.p[1] = 7;
        bModeNode.p[2] = 12;
        bModeNode.p[3] = -7;
        bModeNode.p[4] = -12;

        bModeNode.s = 4;
        bModeNode.t[0] = 12;
        bModeNode.t[1] = 20;
        bModeNode.t[2] = 30;
        bModeNode.t[3] = 40;

        bModeNode.u = 8;
        bModeNode.v[0] = 1250;
        bModeNode.v[1] = 2000;
        bModeNode.v[2] = 3200;
        bModeNode.v[3] = 4000;
        bModeNode.v[4] = 2500;
        bModeNode.v[5] = 4000;
        bModeNode.v[6] = 6400;
        bModeNode.v[7] = 8000;

        bModeNode.w = 8;
        bModeNode.x = 4;
        bModeNode.y = 5f;
        bModeNode.z[0] = 5f;
        bModeNode.z[1] = 5f;
        bModeNode.z[2] = 5f;
        bModeNode.z[3] = 4.4f;

        bModeNode.A = 5;
        bModeNode.B[0] = 0;
        bModeNode.B[1] = 7;
        bModeNode.B[2] = 12;
        bModeNode.B[3] = -7;
        bModeNode.B[4] = -12;

        bModeNode.C = 3;
        bModeNode.D[0] = 255;
        bModeNode.D[1] = 128;
        bModeNode.D[2] = 64;

        bModeNode.q = true;
        bModeNode.r = true;

        CameraParams builder3 = new CameraParams();
        // Trans
        builder3.a = targetNode;
        builder3.b = true;
        // 自动模式
        builder3.c = autoNode;
        builder3.d = true;
        // B模式
        builder3.f = bModeNode;
        builder3.g = true;
        // 创建成像结构实例
        ProbeConfig3 config = builder3.build(configName);

        ProbeNode aoprerationListNode = (ProbeNode) config.mode.nodes.get(ImageFeature.COMPOUND.toString());
        if (aoprerationListNode != null) {
            if (aoprerationListNode.getTarget() != null) {
                ApertureItem compoundNode = (ApertureItem) aoprerationListNode.getTarget();
                compoundNode.setEnabled(true);
            }
        }

        // 全局的请求的数据的扫描线数
        int scanFactor = 32;

        FrameProcessor proc = new FrameProcessor();

        proc.dataSource = ImageSizeUtil.sizeFor(targetNode.f, targetNode.e, scanFactor);

        double speed = 770000.0;
        float voltage0 = 7;
        float[] LVL = new float[4];
        for (int i = 0; i < 4; i++) {
            // Because `g` matches profile B, the ratios are the same: 0.0385, 0.077, ≈0.1155,
            // 0.1925.
            LVL[i] = (float) (speed / targetNode.g[i]);
        }

        float[] CurrentLVL = LVL;

        proc.compoundFilter = new ChannelFilterBank(targetNode.e, targetNode.f, targetNode.a, targetNode.b, voltage0, CurrentLVL, 1.0f);
        EncoderSettings compS = new EncoderSettings();
        compS.quality = 2;
        compS.format = 2;
        compS.configure(false, -1);
        compS.flag = false;
        proc.compoundSource = ParamTransform.wrap(compS);

        proc.frameWriter = ProcessorWrapper.wrap(compS);
        proc.outputSink = new StatsCollector();

        proc.mapper = createScheduler();

        proc.imageEnhancer = new SwitchableEnhancer(0);

        config.engine = proc;
        return config;
    }

    /**
     * Like B, it derives `b` from the ratio stored in `d` (21.28) and uses 502 for `h`. Its `g`,
     * `i`, `l` values and tables differ, and it sets no `l`/`m` or `x`/`z` pairs.
     */
    ProbeConfig3 buildProfileD(final String configName) {
        SensorParams targetNode = new SensorParams();
        targetNode.a = 100000;
        targetNode.b = MathUtil.ratioToAngle(21.28f);
        targetNode.c = true;
        targetNode.d = 21.28f;
        targetNode.e = 160;
        targetNode.f = 512;
        targetNode.g[0] = 2E7F;
        targetNode.g[1] = 1.3333333E7F;
        targetNode.g[2] = 1E7F;
        targetNode.g[3] = 6.6666665E6F;
        targetNode.h[0] = 502;
        targetNode.h[1] = 502;
        targetNode.h[2] = 502;
        targetNode.h[3] = 502;
        targetNode.i[0] = 20;
        targetNode.i[1] = 30;
        targetNode.i[2] = 40;
        targetNode.i[3] = 60;
        targetNode.k = 4.0E07F;
        targetNode.l[0] = 2;
        targetNode.l[1] = 3;
        targetNode.l[2] = 4;
        targetNode.l[3] = 6;

        // 成像设计创建者
        CurveBuilder builder = new CurveBuilder(5);
        targetNode.j = builder.build();

        // 创建自动曝光参数
        AutoExposureParams autoNode = new AutoExposureParams();
        autoNode.a = 0;
        autoNode.b = 2;
        autoNode.c[0][0] = 8;
        autoNode.c[0][1] = 20;
        autoNode.c[1][0] = 12;
        autoNode.c[1][1] = 25;
        autoNode.c[2][0] = 15;
        autoNode.c[2][1] = 30;
        autoNode.c[3][0] = 20;
        autoNode.c[3][1] = 40;
        autoNode.d = 2;
        autoNode.e[0][0] = 6;
        autoNode.e[0][1] = 12;
        autoNode.e[1][0] = 8;
        autoNode.e[1][1] = 20;
        autoNode.e[2][0] = 12;
        autoNode.e[2][1] = 25;
        autoNode.e[3][0] = 15;
        autoNode.e[3][1] = 30;

        autoNode.f = 10;
        autoNode.g = 13.2f;

        autoNode.h = 3;
        autoNode.i[0] = 0;
        autoNode.i[1] = 7;
        autoNode.i[2] = -7;

        // 创建B模式Node
        BModeParams bModeNode = new BModeParams();
        bModeNode.a = 0;
        bModeNode.b = 4;
        bModeNode.c[0] = 8;
        bModeNode.c[1] = 15;
        bModeNode.c[2] = 20;
        bModeNode.c[3] = 30;
        bModeNode.d = 10;
        bModeNode.e = 16;
        // 512 / 2 gives 256.
        bModeNode.f = targetNode.f / 2;
        bModeNode.g = 16;
        bModeNode.h = 64;
        bModeNode.i = 8;

        bModeNode.j[0] = 1250;
        bModeNode.j[1] = 2000;
        bModeNode.j[2] = 3200;
        bModeNode.j[3] = 4000;
        bModeNode.j[4] = 2500;
        bModeNode.j[5] = 4000;
        bModeNode.j[6] = 6400;
        bModeNode.j[7] = 8000;
        bModeNode.k = 6.6666665f;

        bModeNode.n = 16;
        bModeNode.o = 5;
        bModeNode.p[0] = 0;
        bModeNode.p[1] = 7;
        bModeNode.p[2] = 12;
        bModeNode.p[3] = -7;
        bModeNode.p[4] = -12;

        bModeNode.s = 4;
        bModeNode.t[0] = 8;
        bModeNode.t[1] = 15;
        bModeNode.t[2] = 20;
        bModeNode.t[3] = 30;

        bModeNode.u = 8;
        bModeNode.v[0] = 1250;
        bModeNode.v[1] = 2000;
        bModeNode.v[2] = 3200;
        bModeNode.v[3] = 4000;
        bModeNode.v[4] = 2500;
        bModeNode.v[5] = 4000;
        bModeNode.v[6] = 6400;
        bModeNode.v[7] = 8000;

        bModeNode.w = 8;
        bModeNode.y = 6.6666665f;
        bModeNode.A = 5;
        bModeNode.B[0] = 0;
        bModeNode.B[1] = 7;
        bModeNode.B[2] = 12;
        bModeNode.B[3] = -7;
        bModeNode.B[4] = -12;

        bModeNode.C = 3;
        bModeNode.D[0] = 255;
        bModeNode.D[1] = 128;
        bModeNode.D[2] = 64;

        bModeNode.q = true;
        bModeNode.r = true;
        CameraParams builder3 = new CameraParams();
        builder3.a = targetNode;
        builder3.b = true;
        // 自动模式
        builder3.c = autoNode;
        builder3.d = true;
        // B模式
        builder3.f = bModeNode;
        builder3.g = true;
        // 创建成像结构实例
        ProbeConfig3 config = builder3.build(configName);

        ProbeNode aoprerationListNode = (ProbeNode) config.mode.nodes.get(ImageFeature.COMPOUND.toString());
        if (aoprerationListNode != null) {
            if (aoprerationListNode.getTarget() != null) {
                ApertureItem compoundNode = (ApertureItem) aoprerationListNode.getTarget();
                compoundNode.setEnabled(true);
            }
        }

        // 全局的请求的数据的扫描线数
        int scanFactor = 32;

        FrameProcessor proc = new FrameProcessor();

        proc.dataSource = ImageSizeUtil.sizeFor(targetNode.f, targetNode.e, scanFactor);

        double speed = 770000.0;
        float voltage0 = 7;
        float[] LVL = new float[4];
        for (int i = 0; i < 4; i++) {
            // With these `g` values the entries are 0.0385, ≈0.05775, 0.077 and ≈0.1155.
            LVL[i] = (float) (speed / targetNode.g[i]);
        }

        float[] CurrentLVL = LVL;

        proc.compoundFilter = new ChannelFilterBank(targetNode.e, targetNode.f, targetNode.a, targetNode.b, voltage0, CurrentLVL, 1.0f);
        EncoderSettings compS = new EncoderSettings();
        compS.quality = 2;
        compS.format = 2;
        compS.configure(false, -1);
        compS.flag = false;
        proc.compoundSource = ParamTransform.wrap(compS);

        proc.frameWriter = ProcessorWrapper.wrap(compS);
        proc.outputSink = new StatsCollector();

        proc.mapper = createScheduler();

        proc.imageEnhancer = new SwitchableEnhancer(0);

        config.engine = proc;
        return config;
    }

    /**
     * Uses `e` = 96 and single-entry shift arrays (h, o and A all equal 1). It skips both the
     * COMPOUND enabling step and the `ChannelFilterBank`, so `proc.compoundFilter` is never
     * assigned here.
     */
    ProbeConfig3 buildProfileE(final String configName) {
        SensorParams targetNode = new SensorParams();
        targetNode.a = 60;
        targetNode.b = 0.7853982F;
        targetNode.c = false;
        targetNode.e = 96;
        targetNode.f = 512;
        targetNode.g[0] = 4.4444445E6F;
        targetNode.g[1] = 2.5E6F;
        targetNode.g[2] = 1.6666666E6F;
        targetNode.g[3] = 1.2903226E6F;
        targetNode.h[0] = 512;
        targetNode.h[1] = 512;
        targetNode.h[2] = 512;
        targetNode.h[3] = 512;
        targetNode.i[0] = 90;
        targetNode.i[1] = 160;
        targetNode.i[2] = 220;
        targetNode.i[3] = 305;
        targetNode.k = 4.0E7F;
        targetNode.l[0] = 9;
        targetNode.l[1] = 16;
        targetNode.l[2] = 24;
        targetNode.l[3] = 31;

        // 成像设计创建者
        CurveBuilder builder = new CurveBuilder(5);
        targetNode.j = builder.build();

        // 创建自动曝光参数
        AutoExposureParams autoNode = new AutoExposureParams();
        autoNode.a = 1;
        autoNode.b = 1;
        autoNode.c[0][0] = 40;
        autoNode.c[1][0] = 60;
        autoNode.c[2][0] = 80;
        autoNode.c[3][0] = 100;
        autoNode.d = 1;
        autoNode.e[0][0] = 40;
        autoNode.e[1][0] = 60;
        autoNode.e[2][0] = 80;
        autoNode.e[3][0] = 100;

        autoNode.h = 1;
        autoNode.i[0] = 0;

        autoNode.f = 3.2f;
        autoNode.g = 4;

        // 创建B模式Node
        BModeParams bModeNode = new BModeParams();
        bModeNode.a = 1;
        bModeNode.b = 4;
        bModeNode.c[0] = 40;
        bModeNode.c[1] = 60;
        bModeNode.c[2] = 80;
        bModeNode.c[3] = 100;
        bModeNode.d = 20;
        bModeNode.e = 16;
        // Multiplication runs first: 512 * 2 = 1024, and 1024 / 5 = 204 in integer division.
        bModeNode.f = targetNode.f * 2 / 5;
        bModeNode.g = 16;
        bModeNode.h = 48;
        bModeNode.i = 4;

        bModeNode.j[0] = 1250;
        bModeNode.j[1] = 1600;
        bModeNode.j[2] = 2500;
        bModeNode.j[3] = 3200;
        bModeNode.k = 2.5f;

        bModeNode.n = 16;
        bModeNode.o = 1;
        bModeNode.p[0] = 0;

        bModeNode.s = 4;
        bModeNode.t[0] = 40;
        bModeNode.t[1] = 60;
        bModeNode.t[2] = 80;
        bModeNode.t[3] = 100;

        bModeNode.u = 4;
        bModeNode.v[0] = 1250;
        bModeNode.v[1] = 1600;
        bModeNode.v[2] = 2000;
        bModeNode.v[3] = 2500;

        bModeNode.w = 8;
        bModeNode.y = 2.5f;
        bModeNode.A = 1;
        bModeNode.B[0] = 0;

        bModeNode.C = 3;
        bModeNode.D[0] = 255;
        bModeNode.D[1] = 128;
        bModeNode.D[2] = 64;

        bModeNode.q = true;
        bModeNode.r = true;

        CameraParams builder3 = new CameraParams();
        // TransE
        builder3.a = targetNode;
        builder3.b = true;
        // 自动模式
        builder3.c = autoNode;
        builder3.d = true;
        // B模式
        builder3.f = bModeNode;
        builder3.g = true;
        // 创建成像结构实例
        ProbeConfig3 config = builder3.build(configName);

        // 全局的请求的数据的扫描线数
        int scanFactor = 32;

        FrameProcessor proc = new FrameProcessor();

        // Takes its size from (512, 96, 32).
        proc.dataSource = ImageSizeUtil.sizeFor(targetNode.f, targetNode.e, scanFactor);

        EncoderSettings compS = new EncoderSettings();
        compS.quality = 2;
        compS.format = 2;
        compS.configure(false, -1);
        compS.flag = false;
        proc.compoundSource = ParamTransform.wrap(compS);

        proc.frameWriter = ProcessorWrapper.wrap(compS);
        proc.outputSink = new StatsCollector();

        // A bare `ProbeCommandBuilder` without the `TransitionMapper` connection that
        // `createScheduler` adds.
        proc.mapper = new ProbeCommandBuilder();

        // 1 here, where every other profile passes 0.
        proc.imageEnhancer = new SwitchableEnhancer(1);

        config.engine = proc;
        return config;
    }

    /**
     * Used only as the second config of the built-in entry. Like E, it has no compound enabling
     * and no filter bank, but it uses `e` = 128 and `a` = 0.
     */
    ProbeConfig3 buildProfileF(final String configName) {
        SensorParams targetNode = new SensorParams();
        targetNode.a = 0;
        targetNode.b = 1.3962634F;
        targetNode.c = false;
        targetNode.e = 128;
        targetNode.f = 512;
        targetNode.g[0] = 4.4444445E6F;
        targetNode.g[1] = 3.3333332E6F;
        targetNode.g[2] = 2.5E6F;
        targetNode.g[3] = 2.0E6F;
        targetNode.h[0] = 512;
        targetNode.h[1] = 512;
        targetNode.h[2] = 512;
        targetNode.h[3] = 512;
        targetNode.i[0] = 90;
        targetNode.i[1] = 120;
        targetNode.i[2] = 160;
        targetNode.i[3] = 200;
        targetNode.k = 4.0E7F;
        targetNode.l[0] = 9;
        targetNode.l[1] = 12;
        targetNode.l[2] = 16;
        targetNode.l[3] = 20;

        // 成像设计创建者
        CurveBuilder builder = new CurveBuilder(5);
        targetNode.j = builder.build();

        // 创建自动曝光参数
        AutoExposureParams autoNode = new AutoExposureParams();
        autoNode.a = 1;
        autoNode.b = 1;
        autoNode.c[0][0] = 50;
        autoNode.c[1][0] = 50;
        autoNode.c[2][0] = 80;
        autoNode.c[3][0] = 80;
        autoNode.d = 1;
        autoNode.e[0][0] = 50;
        autoNode.e[1][0] = 50;
        autoNode.e[2][0] = 80;
        autoNode.e[3][0] = 80;

        autoNode.h = 1;
        autoNode.i[0] = 0;

        autoNode.f = 4.5f;
        autoNode.g = 4;

        // 创建B模式Node
        BModeParams bModeNode = new BModeParams();
        bModeNode.a = 1;
        bModeNode.b = 4;
        bModeNode.c[0] = 50;
        bModeNode.c[1] = 50;
        bModeNode.c[2] = 80;
        bModeNode.c[3] = 80;
        bModeNode.d = 20;
        bModeNode.e = 16;
        // 1024 / 5 gives 204.
        bModeNode.f = targetNode.f * 2 / 5;
        bModeNode.g = 16;
        bModeNode.h = 64;
        bModeNode.i = 4;

        bModeNode.j[0] = 2500;
        bModeNode.j[1] = 3200;
        bModeNode.j[2] = 4000;
        bModeNode.j[3] = 5000;
        bModeNode.k = 2.5f;

        bModeNode.n = 16;
        bModeNode.o = 1;
        bModeNode.p[0] = 0;

        bModeNode.s = 4;
        bModeNode.t[0] = 50;
        bModeNode.t[1] = 50;
        bModeNode.t[2] = 80;
        bModeNode.t[3] = 80;

        bModeNode.u = 4;
        bModeNode.v[0] = 2000;
        bModeNode.v[1] = 2500;
        bModeNode.v[2] = 3200;
        bModeNode.v[3] = 4000;

        bModeNode.w = 8;
        bModeNode.y = 2.5f;
        bModeNode.A = 1;
        bModeNode.B[0] = 0;

        bModeNode.C = 3;
        bModeNode.D[0] = 255;
        bModeNode.D[1] = 128;
        bModeNode.D[2] = 64;

        bModeNode.q = true;
        bModeNode.r = true;

        CameraParams builder3 = new CameraParams();
        // TransF
        builder3.a = targetNode;
        builder3.b = true;
        // 自动模式
        builder3.c = autoNode;
        builder3.d = true;
        // B模式
        builder3.f = bModeNode;
        builder3.g = true;
        // 创建成像结构实例
        ProbeConfig3 config = builder3.build(configName);

        // 全局的请求的数据的扫描线数
        int scanFactor = 32;

        FrameProcessor proc = new FrameProcessor();

        proc.dataSource = ImageSizeUtil.sizeFor(targetNode.f, targetNode.e, scanFactor);

        // The only profile with format 3, `level` 1, `configure(true, 24)` and `flag` true; the
        // others use format 2, `configure(false, -1)` and `flag` false.
        EncoderSettings compS = new EncoderSettings();
        compS.quality = 2;
        compS.format = 3;
        compS.level = 1;
        compS.configure(true, 24);
        compS.flag = true;
        proc.compoundSource = ParamTransform.wrap(compS);

        proc.frameWriter = ProcessorWrapper.wrap(compS);
        proc.outputSink = new StatsCollector();

        proc.mapper = new ProbeCommandBuilder();

        proc.imageEnhancer = new SwitchableEnhancer(0);

        config.engine = proc;
        return config;
    }

    /**
     * Builds the scope as baseScope plus ".DEFAULT", builds profile A under it, and puts that
     * single config in a `ChannelGroup`. A `FocusControl2` binds the config's mode graph under the
     * DEFAULT key, and the group is wrapped as the entry's graph.
     */
    ProbeEntry probeProfileA(String baseScope) {
        String scopeA = baseScope + "." + ConfigKind.DEFAULT.toString();
        ProbeConfig3 knob0 = buildProfileA(scopeA);
        ParamGraph node0 = knob0.mode;
        List knobs = new ArrayList();
        knobs.add(knob0);
        ProbeNode responseNode = new ChannelGroup(false, false, knobs, false);
        FocusControl2 schedulerNode = new FocusControl2();
        schedulerNode.bind(node0, BindKind.DEFAULT.toString());
        responseNode.addChild(schedulerNode);
        ParamGraph master = ParamGraph.of(responseNode);
        return new ProbeEntry(baseScope, master, knob0);
    }

    /**
     * Same assembly as `probeProfileA`, with profile B as its only config.
     */
    ProbeEntry probeProfileB(String baseScope) {
        String scopeA = baseScope + "." + ConfigKind.DEFAULT.toString();
        ProbeConfig3 knob0 = buildProfileB(scopeA);
        ParamGraph node0 = knob0.mode;
        List knobs = new ArrayList();
        knobs.add(knob0);
        ProbeNode responseNode = new ChannelGroup(false, false, knobs, false);
        FocusControl2 schedulerNode = new FocusControl2();
        schedulerNode.bind(node0, BindKind.DEFAULT.toString());
        responseNode.addChild(schedulerNode);
        ParamGraph master = ParamGraph.of(responseNode);
        return new ProbeEntry(baseScope, master, knob0);
    }

    /**
     * Same assembly as `probeProfileA`, with profile C as its only config.
     */
    ProbeEntry probeProfileC(String baseScope) {
        String scopeA = baseScope + "." + ConfigKind.DEFAULT.toString();
        ProbeConfig3 knob0 = buildProfileC(scopeA);
        ParamGraph node0 = knob0.mode;
        List knobs = new ArrayList();
        knobs.add(knob0);
        ProbeNode responseNode = new ChannelGroup(false, false, knobs, false);
        FocusControl2 schedulerNode = new FocusControl2();
        schedulerNode.bind(node0, BindKind.DEFAULT.toString());
        responseNode.addChild(schedulerNode);
        ParamGraph master = ParamGraph.of(responseNode);
        return new ProbeEntry(baseScope, master, knob0);
    }

    /**
     * Same assembly as `probeProfileA`, with profile D as its only config.
     */
    ProbeEntry probeProfileD(String baseScope) {
        String scopeA = baseScope + "." + ConfigKind.DEFAULT.toString();
        ProbeConfig3 knob0 = buildProfileD(scopeA);
        ParamGraph node0 = knob0.mode;
        List knobs = new ArrayList();
        knobs.add(knob0);
        ProbeNode responseNode = new ChannelGroup(false, false, knobs, false);
        FocusControl2 schedulerNode = new FocusControl2();
        schedulerNode.bind(node0, BindKind.DEFAULT.toString());
        responseNode.addChild(schedulerNode);
        ParamGraph master = ParamGraph.of(responseNode);
        return new ProbeEntry(baseScope, master, knob0);
    }

    /**
     * Builds two configs under two scopes: profile E under ".DEFAULT" and profile F under
     * ".BUILD_IN_PA".
     */
    ProbeEntry probeBuiltIn(String baseScope) {
        String scopeA = baseScope + "." + ConfigKind.DEFAULT.toString();
        String scopePA = baseScope + "." + ConfigKind.BUILD_IN_PA.toString();

        ProbeConfig3 knob0 = buildProfileE(scopeA);
        ProbeConfig3 knob1 = buildProfileF(scopePA);
        ParamGraph node0 = knob0.mode;
        ParamGraph node1 = knob1.mode;
        List knobs = new ArrayList();
        knobs.add(knob0);
        knobs.add(knob1);
        // The knob list order (E then F) matches the bind keys below. This is also the only group
        // built with `true` as its first argument.
        ProbeNode responseNode = new ChannelGroup(true, false, knobs, false);
        FocusControl2 schedulerNode = new FocusControl2();
        schedulerNode.bind(node0, BindKind.DEFAULT.toString());
        // Each mode graph is bound under the key that matches its scope suffix.
        schedulerNode.bind(node1, BindKind.BUILD_IN_PA.toString());
        responseNode.addChild(schedulerNode);
        ParamGraph master = ParamGraph.of(responseNode);
        // The entry receives both configs, E first and F second.
        return new ProbeEntry(baseScope, master, knob0, knob1);

    }

    /**
     * 解析探头上报的状态帧
     */
    static class StateParser extends ComponentFactory {
        /**
         * Returns a new parser with `settings.enabled` set to false on each call.
         */
        public static ComponentFactory createParser() {
            ComponentFactory parser = new StateParser();
            parser.settings.enabled = false;
            return parser;
        }

        /**
         * Returns an empty map when `data` has fewer than four bytes or lacks the two header
         * bytes. Otherwise it returns a map whose "state" entry is a map of four fields; bytes
         * past the fourth are ignored.
         */
        @Override
        Map parse(byte[] data) {
            Map map = new HashMap<>();
            if (data.length >= 4) {
                int[] payload = new int[4];
                for (int i = 0; i < payload.length; i++) {
                    // Masking with 0xFF turns signed Java bytes into 0–255. Without it, 0xA5 would
                    // read as -91 and the header check would fail.
                    payload[i] = data[i] & 0xFF;
                }
                if (payload[0] == 0x5A && payload[1] == 0xA5) {
                    Map state = new HashMap();
                    // Bit 7 of the third byte. For example, 0xA3 has that bit set, so "live" is
                    // true.
                    state.put("live", (payload[2] & 0x80) > 0);
                    // Bits 4–6 give a value from 0 to 7; for 0xA3 this is (0xA3 & 0x70) >> 4 = 2.
                    int model = (payload[2] & 0x70) >> 4;
                    // Values 1 to 5 become 0 to 4 (so 2 becomes 1). Values 0, 6 and 7 fall to the
                    // default and also give 0, so they cannot be told apart from 1.
                    switch (model) {
                        case 0x1:
                            model = 0;
                            break;
                        case 0x2:
                            model =  1;
                            break;
                        case 0x3:
                            model = 2;
                            break;
                        case 0x4:
                            model = 3;
                            break;
                        case 0x5:
                            model = 4;
                            break;
                        default:
                            model = 0;
                    }
                    state.put("trans", model);
                    // The low two bits, 0 to 3; 0xA3 gives 3.
                    state.put("zoom", payload[2] & 0x03);
                    // The low seven bits of the fourth byte, with bit 7 dropped; 0x85 gives 5.
                    state.put("gain", payload[3] & 0x7F);
                    map.put("state", state);
                }
            }
            return map;
        }
    }

    /**
     * 通道偏移量
     */
    static class ChannelOffset implements GainCurve {
        /**
         * The result depends only on `code`: 0x81 gives +7, 0x83 gives -7, and any other value
         * gives 0.
         */
        @Override
        public float offsetAt(int electrode, int code) {
            float result = 0;
            if (code == 0x81) {
                result = +7.0F;
            } else if (code == 0x83) {
                result = -7.0F;
            }
            return result;
        }
    }


    static class TransitionMapper implements ToneMapper {

        /**
         * Maps a value within 0.1 of 7, 12, -7 or -12 to index 1, 2, 3 or 4, and anything else to
         * 0. For example, 6.95 gives 1, while 7.2 or 0 gives 0. The targets are at least 5 apart,
         * so at most one branch can match.
         */
        @Override
        public int toLevelIndex(float loss, int riverIdx) {
            int levelIdx = 0;
            if (Math.abs(loss - 7.0F) <= 0.1)  {
                levelIdx = 1;
            } else if (Math.abs(loss - 12.0F) <= 0.1)  {
                levelIdx = 2;
            } else if (Math.abs(loss + 7.0F) <= 0.1)  {
                levelIdx = 3;
            } else if (Math.abs(loss + 12.0F) <= 0.1)  {
                levelIdx = 4;
            }else {
                levelIdx = 0;
            }
            return levelIdx;
        }
    }

}
