/*
 * Assembles the parameter graph and imaging configurations for a wireless device with ten
 * selectable probe entries, and the request session built from them. The constructor derives ssid
 * and channel from the device name. It fills probes through buildProbeList and only then builds
 * config, because buildProbeConfig reads probes at indices 0 to 9. Each entry wraps one
 * ProbeConfig3, or two for the dual entry. Each ProbeConfig3 comes from a builder that fills fixed
 * CameraParams tables, converts them with toConfig and attaches a FrameProcessor engine.
 * buildRequest pairs a Config with a fresh graph and a StateDecoder storage that uses a
 * BiasProvider, and PowerIndexMapper maps gains back to level indices.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ssid, model, channel, deviceName, probes and config fields assigned here are not declared in
 * this class, so they come from ProbeBase; createState and buildRequest override inherited
 * methods.
 */
class WifiProbeDevice4 extends ProbeBase {
    /**
     * Precondition: deviceName is non-null and long enough for both lookups below. With a space at
     * idx it needs at least idx+3 characters. With no space idx is -1, so the suffix starts at
     * index 2 and the channel is the first character.
     */
    WifiProbeDevice4(String deviceName) {
        int idx = deviceName.indexOf(" ");
        // The ssid skips the space and the two characters after it, prefixes XRC and upper-cases
        // the result: for "dev x-1f" idx is 3, substring(6) is "1f", giving "XRC1F".
        this.ssid = ("XRC" + deviceName.substring(idx + 3)).toUpperCase();
        this.model = "XR-8C";
        // The channel is the single character right after the space, 'x' in the example above, so
        // the second skipped character belongs to neither field.
        this.channel = deviceName.charAt(idx + 1);
        this.deviceName = deviceName;
        // probes must be filled before the next line, because buildProbeConfig reads this.probes
        // by index and fails on a null or short list.
        this.probes = buildProbeList();
        this.config = buildProbeConfig();
    }

    /**
     * Builds the only two-config entry: narrowConfig under the DEFAULT kind and shortConfig under
     * BUILD_IN_PA, grouped together and bound to one FocusControl2 under matching bind kinds.
     */
    ProbeEntry probeDualPa(String label) {
        // Config labels extend the entry label with a dot and the kind's string, so the two
        // configs of this entry get distinct labels.
        String DEF = label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        String BUILT = label + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();

        ProbeConfig3 cfg0 = this.narrowConfig(DEF);
        ProbeConfig3 cfg1 = this.shortConfig(BUILT);

        ParamGraph g0 = cfg0.mode;
        ParamGraph g1 = cfg1.mode;

        List<ProbeConfig3> configList = new ArrayList<>();
        configList.add(cfg0);
        configList.add(cfg1);
        // The first ChannelGroup flag is true only here; every single-config entry passes false.
        // The list order, DEFAULT first, matches the order in which the configs are handed to
        // ProbeEntry.
        ProbeNode cg = new ChannelGroup(true, false, configList, false);

        // The controller binds each config's mode graph under its own kind name, so both graphs
        // hang under one control node inside the group.
        FocusControl2 ctl = new FocusControl2();
        ctl.bindTo(g0, FocusControl2.BindKind.DEFAULT.toString());
        ctl.bindTo(g1, FocusControl2.BindKind.BUILD_IN_PA.toString());
        cg.addChild(ctl);

        // The returned graph has the channel group as its root; ProbeEntry keeps it together with
        // cfg0 and cfg1 in that order.
        ParamGraph pg = ParamGraph.of(cg);
        return new ProbeEntry(label, pg, cfg0, cfg1);
    }

    /**
     * Single-config entry built on highConfig; it runs the same group, bind and wrap steps as the
     * other single entries and differs from them only in the builder it calls.
     */
    ProbeEntry probeSingleA(String label) {
        ProbeConfig3 only = this.highConfig(label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph pg0 = only.mode;
        List<ProbeConfig3> configList = new ArrayList<>();
        configList.add(only);
        ProbeNode cg = new ChannelGroup(false, false, configList, false);
        FocusControl2 ctl = new FocusControl2();
        ctl.bindTo(pg0, FocusControl2.BindKind.DEFAULT.toString());
        cg.addChild(ctl);
        ParamGraph pg = ParamGraph.of(cg);
        return new ProbeEntry(label, pg, only);
    }

    /**
     * Same single-config pattern as probeSingleA, built on sectorConfig.
     */
    ProbeEntry probeSingleB(String label) {
        ProbeConfig3 only = this.sectorConfig(label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph pg0 = only.mode;
        List<ProbeConfig3> configList = new ArrayList<>();
        configList.add(only);
        ProbeNode cg = new ChannelGroup(false, false, configList, false);
        FocusControl2 ctl = new FocusControl2();
        ctl.bindTo(pg0, FocusControl2.BindKind.DEFAULT.toString());
        cg.addChild(ctl);
        ParamGraph pg = ParamGraph.of(cg);
        return new ProbeEntry(label, pg, only);
    }

    /**
     * Same single-config pattern, built on compactConfig.
     */
    ProbeEntry probeSingleC(String label) {
        ProbeConfig3 only = this.compactConfig(label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph pg0 = only.mode;
        List<ProbeConfig3> configList = new ArrayList<>();
        configList.add(only);
        ProbeNode cg = new ChannelGroup(false, false, configList, false);
        FocusControl2 ctl = new FocusControl2();
        ctl.bindTo(pg0, FocusControl2.BindKind.DEFAULT.toString());
        cg.addChild(ctl);
        ParamGraph pg = ParamGraph.of(cg);
        return new ProbeEntry(label, pg, only);
    }

    /**
     * Same single-config pattern, built on extendedConfig.
     */
    ProbeEntry probeSingleD(String label) {
        ProbeConfig3 only = this.extendedConfig(label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph pg0 = only.mode;
        List<ProbeConfig3> configList = new ArrayList<>();
        configList.add(only);
        ProbeNode cg = new ChannelGroup(false, false, configList, false);
        FocusControl2 ctl = new FocusControl2();
        ctl.bindTo(pg0, FocusControl2.BindKind.DEFAULT.toString());
        cg.addChild(ctl);
        ParamGraph pg = ParamGraph.of(cg);
        return new ProbeEntry(label, pg, only);
    }

    /**
     * Same single-config pattern, built on tightConfig.
     */
    ProbeEntry probeSingleE(String label) {
        ProbeConfig3 only = this.tightConfig(label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph pg0 = only.mode;
        List<ProbeConfig3> configList = new ArrayList<>();
        configList.add(only);
        ProbeNode cg = new ChannelGroup(false, false, configList, false);
        FocusControl2 ctl = new FocusControl2();
        ctl.bindTo(pg0, FocusControl2.BindKind.DEFAULT.toString());
        cg.addChild(ctl);
        ParamGraph pg = ParamGraph.of(cg);
        return new ProbeEntry(label, pg, only);
    }

    /**
     * Builds a new ProbeSession for cfg on each call. The parameter store comes from a graph built
     * again here over the same ProbeEntry objects in this.probes, not from the config field set in
     * the constructor.
     */
    @Override
    public ImagingSession buildRequest(Config cfg) {
        ProbeSession req = new ProbeSession(cfg);
        req.setParameterStore(ResultRegistry.fromPipeline(this.buildProbeConfig()));
        // The storage is a new StateDecoder, so raw state frames given to it are parsed by
        // decodeState below; its decoder is set to a BiasProvider before the storage is attached.
        ProbeConfig storage = StateDecoder.create();
        storage.decoder = new BiasProvider();
        req.setStorage(storage);
        // The session keeps a reference back to this device.
        req.device = this;
        return req;
    }

    @Override
    public Config createState() {
        // Returns a new DefaultConfig on every call, so callers never share a state object through
        // this method.
        return new DefaultConfig();
    }

    /**
     * Builds the top-level graph from an option list over all probe entries, a LinkTable under
     * that list mapping each entry's graph to a link kind, an AutoControl and a WifiChannelConfig.
     * The three top nodes are combined in the order channel, auto control, option list.
     */
    public ParamGraph buildProbeConfig() {
        // The option list is built over this.probes, which holds the entries in the A to J order
        // set by buildProbeList.
        ProbeNode pl = new OptionListParam(false, true, this.probes, 0);
        LinkTable lt = new LinkTable();
        pl.addChild(lt);
        // Indices 0 to 9 are read with no size check, so a list with fewer than ten entries throws
        // IndexOutOfBoundsException here.
        ParamGraph pg0 = ((ProbeEntry) this.probes.get(0)).graph;
        ParamGraph pg1 = ((ProbeEntry) this.probes.get(1)).graph;
        ParamGraph pg2 = ((ProbeEntry) this.probes.get(2)).graph;
        ParamGraph pg3 = ((ProbeEntry) this.probes.get(3)).graph;
        ParamGraph pg4 = ((ProbeEntry) this.probes.get(4)).graph;
        ParamGraph pg5 = ((ProbeEntry) this.probes.get(5)).graph;
        ParamGraph pg6 = ((ProbeEntry) this.probes.get(6)).graph;
        ParamGraph pg7 = ((ProbeEntry) this.probes.get(7)).graph;
        ParamGraph pg8 = ((ProbeEntry) this.probes.get(8)).graph;
        ParamGraph pg9 = ((ProbeEntry) this.probes.get(9)).graph;
        // Link kinds TRANS_A to TRANS_J follow list position: index 0, the probeBuildIn entry,
        // gets TRANS_A, and index 9, the probeSingleE entry, gets TRANS_J. Reordering
        // buildProbeList changes this pairing.
        lt.addEntry(pg0, LinkTable.LinkKind.TRANS_A.toString());
        lt.addEntry(pg1, LinkTable.LinkKind.TRANS_B.toString());
        lt.addEntry(pg2, LinkTable.LinkKind.TRANS_C.toString());
        lt.addEntry(pg3, LinkTable.LinkKind.TRANS_D.toString());
        lt.addEntry(pg4, LinkTable.LinkKind.TRANS_E.toString());
        lt.addEntry(pg5, LinkTable.LinkKind.TRANS_F.toString());
        lt.addEntry(pg6, LinkTable.LinkKind.TRANS_G.toString());
        lt.addEntry(pg7, LinkTable.LinkKind.TRANS_H.toString());
        lt.addEntry(pg8, LinkTable.LinkKind.TRANS_I.toString());
        lt.addEntry(pg9, LinkTable.LinkKind.TRANS_J.toString());
        AutoControl ac = new AutoControl(true, true, false);
        // The channel node carries the BM23 module type string and the name that ProbeBase.nameFor
        // derives from deviceName.
        WifiChannelConfig link = new WifiChannelConfig(
                true,
                false,
                ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(),
                ProbeBase.nameFor(this.deviceName));
        // Each call creates new option list, link table, control and channel nodes, while the
        // probe graphs inside them are the ones built once in the constructor.
        return ParamGraph.of(link, ac, pl);
    }

    /**
     * Returns a ProbeCommandBuilder whose connection is a PowerIndexMapper. Only wideConfig,
     * mediumConfig, fastConfig and slowConfig use it; the other builders assign a bare
     * ProbeCommandBuilder with no connection set.
     */
    BytesUtil newRecorder() {
        ProbeCommandBuilder cmd = new ProbeCommandBuilder();
        PowerIndexMapper map = new PowerIndexMapper();
        cmd.connection = map;
        return cmd;
    }

    /**
     * Builds the ten probe entries in a fixed order. Each key is the probe type string, a dot,
     * modelKey(), a dot and the entry key, and each entry builder appends its own config kinds to
     * that key.
     */
    List<ProbeEntry> buildProbeList() {
        ProbeBase.ProbeType pt = ProbeBase.ProbeType.PROBE_WIFI;
        String keyA = pt.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_A.toString();
        String keyB = pt.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_B.toString();
        String keyC = pt.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_C.toString();
        String keyD = pt.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_D.toString();
        String keyE = pt.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_E.toString();
        String keyF = pt.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_F.toString();
        String keyG = pt.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_G.toString();
        String keyH = pt.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_H.toString();
        String keyI = pt.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_I.toString();
        String keyJ = pt.toString() + "." + modelKey() + "." + ProbeEntry.EntryKey.TRANS_J.toString();
        // Entry builder names differ from the config builders they call: probeBuildIn uses
        // wideConfig, probeWide uses mediumConfig, probeMedium uses fastConfig and probeNarrow
        // uses slowConfig.
        ProbeEntry probe1 = this.probeBuildIn(keyA);
        ProbeEntry probe2 = this.probeWide(keyB);
        ProbeEntry probe3 = this.probeMedium(keyC);
        ProbeEntry probe4 = this.probeNarrow(keyD);
        // Slot E is the only two-config entry; slots F to J use highConfig, sectorConfig,
        // compactConfig, extendedConfig and tightConfig in that order.
        ProbeEntry probe5 = this.probeDualPa(keyE);
        ProbeEntry probe6 = this.probeSingleA(keyF);
        ProbeEntry probe7 = this.probeSingleB(keyG);
        ProbeEntry probe8 = this.probeSingleC(keyH);
        ProbeEntry probe9 = this.probeSingleD(keyI);
        ProbeEntry probe10 = this.probeSingleE(keyJ);
        // List order is the index order that buildProbeConfig relies on. Adding or removing an
        // entry needs matching changes to its ten lookups and link kinds.
        List<ProbeEntry> list = new ArrayList<>();
        list.add(probe1);
        list.add(probe2);
        list.add(probe3);
        list.add(probe4);
        list.add(probe5);
        list.add(probe6);
        list.add(probe7);
        list.add(probe8);
        list.add(probe9);
        list.add(probe10);
        return list;
    }

    /**
     * Builds the slot A configuration, at list index 0. It fills the sensor, auto-exposure and
     * B-mode tables, converts them with toConfig, enables the compound item if the mode graph has
     * one, then attaches a FrameProcessor engine. The builders below follow this skeleton with
     * different numbers, and some skip or add steps.
     */
    ProbeConfig3 wideConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        // Radius and angle feed both the sensor table and the ChannelFilterBank below. linear is
        // false, so no width is set, unlike the linear builders.
        sp.radius = 60.0f;
        sp.angle = 1.0471976f;
        sp.linear = false;
        sp.lineCount = 160;
        sp.sampleCount = 512;
        // The four parallel arrays sampleRates, sampleLengths, depths and depthLevels each hold
        // one value per level index 0 to 3. The rates set here are also used to derive freqK
        // below.
        sp.sampleRates[0] = 4.4444445E6f;
        sp.sampleRates[1] = 2.5E6f;
        sp.sampleRates[2] = 1.8181819E6f;
        sp.sampleRates[3] = 1.2903226E6f;
        // 128 * 4 is 512, equal to sampleCount; every nonlinear builder in this class uses 512
        // here.
        sp.sampleLengths[0] = 128 * 4;
        sp.sampleLengths[1] = 128 * 4;
        sp.sampleLengths[2] = 128 * 4;
        sp.sampleLengths[3] = 128 * 4;
        // Depths are written as halves evaluated in float: 90, 160, 220 and 305.
        sp.depths[0] = 180.0f / 2;
        sp.depths[1] = 320.0f / 2;
        sp.depths[2] = 440.0f / 2;
        sp.depths[3] = 610.0f / 2;
        sp.baseRate = 4.0E7f;
        sp.depthLevels[0] = 9;
        sp.depthLevels[1] = 16;
        sp.depthLevels[2] = 22;
        sp.depthLevels[3] = 31;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        // With primaryCount and secondaryCount at 1, only column 0 of each of the four rows is
        // filled. er.mode is not set in this builder, so it keeps the AutoExposureParams default.
        er.primaryCount = 1;
        er.primaryLevels[0][0] = 30f;
        er.primaryLevels[1][0] = 60f;
        er.primaryLevels[2][0] = 80f;
        er.primaryLevels[3][0] = 100f;
        er.secondaryCount = 1;
        er.secondaryLevels[0][0] = 30f;
        er.secondaryLevels[1][0] = 60f;
        er.secondaryLevels[2][0] = 80f;
        er.secondaryLevels[3][0] = 100f;
        // angleCount equals the number of angle entries filled: 0, 7 and -7.
        er.angleCount = 3;
        er.angles[0] = 0;
        er.angles[1] = 7;
        er.angles[2] = -7;
        er.minLevel = 3.2f;
        er.maxLevel = 5f;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 1;
        bm.depthCount = 4;
        bm.depths[0] = 30f;
        bm.depths[1] = 60f;
        bm.depths[2] = 80f;
        bm.depths[3] = 100f;
        bm.gateLength = 10;
        bm.gateStep = 16;
        // Integer division: 512 / 3 gives 170, and the remainder is dropped.
        bm.gateRange = sp.sampleCount / 3;
        // Evaluated left to right as 64 / 4, giving 16. Most builders use this expression, while
        // sectorConfig writes 16 directly.
        bm.lineStep = 128 / 2 / 4;
        bm.lineWidth = 64;
        // freqCount 4 covers freqs[0..3]; the secondary list further down uses a different set of
        // four values.
        bm.freqCount = 4;
        bm.freqs[0] = 1000;
        bm.freqs[1] = 1250;
        bm.freqs[2] = 1600;
        bm.freqs[3] = 2500;
        bm.freqScale = 2.5f;
        bm.ensembleSize = 16;
        bm.angleCount = 3;
        bm.angles[0] = 0;
        bm.angles[1] = 7;
        bm.angles[2] = -7;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 30f;
        bm.secondaryDepths[1] = 60f;
        bm.secondaryDepths[2] = 80f;
        bm.secondaryDepths[3] = 100f;
        bm.secondaryFreqCount = 4;
        bm.secondaryFreqs[0] = 1250;
        bm.secondaryFreqs[1] = 1600;
        bm.secondaryFreqs[2] = 2000;
        bm.secondaryFreqs[3] = 2500;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryFreqScale = 2.5f;
        bm.secondaryAngleCount = 3;
        bm.secondaryAngles[0] = 0;
        bm.secondaryAngles[1] = 7;
        bm.secondaryAngles[2] = -7;
        // The three levels 255, 128 and 64 are the same in every builder of this class.
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        // Each params block is paired with its has flag set to true; toConfig(label) then produces
        // the ProbeConfig3 whose mode graph is inspected next.
        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        ProbeConfig3 cfg = params.toConfig(label);

        // The compound node is looked up in the mode graph's node map by the feature's string. If
        // it is missing or has no target, nothing changes. Otherwise its target is cast to
        // ApertureItem and enabled, and a target of any other type would throw ClassCastException.
        ProbeNode node = (ProbeNode) cfg.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (node != null && node.getTarget() != null) {
            ((ApertureItem) node.getTarget()).setEnabled(true);
        }

        // The engine's data source sizes frames from sampleCount 512, lineCount 160 and the
        // constant 32.
        FrameProcessor pc = new FrameProcessor();
        pc.dataSource = ImageSizeUtil.sizeFor(sp.sampleCount, sp.lineCount, 32);
        float[] freqK = new float[4];
        // freqK holds 7.7E5 divided by each sample rate, computed in double and narrowed to float:
        // for rate 4.4444445E6 this is about 0.17325, and for 2.5E6 it is 0.308.
        for (int i = 0; i < 4; i++) freqK[i] = (float) (7.7E5 / (double) sp.sampleRates[i]);
        // The filter bank reuses the sensor geometry, so changing lineCount, radius or angle above
        // also changes the compound filter; 7.0f and 1.0f are passed as they stand.
        pc.compoundFilter = new ChannelFilterBank(sp.lineCount, sp.sampleCount, sp.radius, sp.angle, 7.0f, freqK, 1.0f);

        // One EncoderSettings instance is wrapped twice below, so compoundSource and frameWriter
        // are both built from the same settings object.
        EncoderSettings enc = new EncoderSettings();
        enc.codec = 2;
        enc.mode = 2;
        // Mirroring is switched off explicitly only here and in highConfig; the other builders
        // leave it at the EncoderSettings default.
        enc.setMirror(false);
        enc.setRange(false, -1);
        enc.linear = false;
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        // This builder uses newRecorder, so its command builder carries a PowerIndexMapper
        // connection.
        pc.mapper = this.newRecorder();
        pc.imageEnhancer = new Tuner.TunerMode(0);
        // The engine is attached last; the returned config is the one that probeBuildIn stores.
        cfg.engine = pc;
        return cfg;
    }

    /**
     * Builds the slot B configuration for a linear layout: radius 100000, an angle from
     * MathUtil.ratioToAngle(33.6) and width 33.6, with sample rates from 2.0E7 down to 4.0E6.
     */
    ProbeConfig3 mediumConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        sp.radius = 100000.0f;
        sp.angle = MathUtil.ratioToAngle((float) 33.6);
        sp.linear = true;
        sp.width = 33.6f;
        sp.lineCount = 160;
        sp.sampleCount = 512;
        sp.sampleRates[0] = 2.0E7f;
        sp.sampleRates[1] = 1.0E7f;
        sp.sampleRates[2] = 6.6666665E6f;
        sp.sampleRates[3] = 4.0E6f;
        // Every linear builder sets sampleLengths to 502 rather than the 512 used by the nonlinear
        // ones, while sampleCount stays 512.
        sp.sampleLengths[0] = 502;
        sp.sampleLengths[1] = 502;
        sp.sampleLengths[2] = 502;
        sp.sampleLengths[3] = 502;
        sp.depths[0] = 20f;
        sp.depths[1] = 40.0f;
        sp.depths[2] = 60f;
        sp.depths[3] = 100f;
        sp.baseRate = 4.0E7f;
        sp.depthLevels[0] = 2;
        sp.depthLevels[1] = 4;
        sp.depthLevels[2] = 6;
        sp.depthLevels[3] = 10;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        er.mode = 0;
        // Two columns per row are filled because primaryCount and secondaryCount are 2; er.mode is
        // set explicitly to 0 here.
        er.primaryCount = 2;
        er.primaryLevels[0][0] = 6f;
        er.primaryLevels[0][1] = 15f;
        er.primaryLevels[1][0] = 9f;
        er.primaryLevels[1][1] = 20f;
        er.primaryLevels[2][0] = 12f;
        er.primaryLevels[2][1] = 25f;
        er.primaryLevels[3][0] = 15f;
        er.primaryLevels[3][1] = 30f;
        er.secondaryCount = 2;
        er.secondaryLevels[0][0] = 4f;
        er.secondaryLevels[0][1] = 9f;
        er.secondaryLevels[1][0] = 9f;
        er.secondaryLevels[1][1] = 15f;
        er.secondaryLevels[2][0] = 9f;
        er.secondaryLevels[2][1] = 20f;
        er.secondaryLevels[3][0] = 12f;
        er.secondaryLevels[3][1] = 25f;
        er.minLevel = 7.5f;
        er.maxLevel = 10f;
        er.angleCount = 3;
        er.angles[0] = 0;
        er.angles[1] = 7;
        er.angles[2] = -7;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 0;
        bm.depthCount = 4;
        bm.depths[0] = 6f;
        bm.depths[1] = 12f;
        bm.depths[2] = 20f;
        bm.depths[3] = 25f;
        bm.gateLength = 10;
        bm.gateStep = 16;
        // 512 / 2 gives 256, a wider gate range than the 170 used by wideConfig.
        bm.gateRange = sp.sampleCount / 2;
        bm.lineStep = 128 / 2 / 4;
        bm.lineWidth = 64;
        // freqCount 8 fills freqs[0..7]; scaleCount 4 goes with the four scales that follow, the
        // last of which is 4.4.
        bm.freqCount = 8;
        bm.freqs[0] = 1250;
        bm.freqs[1] = 2000;
        bm.freqs[2] = 3200;
        bm.freqs[3] = 4000;
        bm.freqs[4] = 2500;
        bm.freqs[5] = 4000;
        bm.freqs[6] = 6400;
        bm.freqs[7] = 8000;
        bm.freqScale = 5f;
        bm.scaleCount = 4;
        bm.scales[0] = 5f;
        bm.scales[1] = 5f;
        bm.scales[2] = 5f;
        bm.scales[3] = 4.4f;
        bm.ensembleSize = 16;
        bm.angleCount = 5;
        bm.angles[0] = 0;
        bm.angles[1] = 7;
        bm.angles[2] = 12;
        bm.angles[3] = -7;
        bm.angles[4] = -12;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 6f;
        bm.secondaryDepths[1] = 12f;
        bm.secondaryDepths[2] = 20f;
        bm.secondaryDepths[3] = 25f;
        bm.secondaryFreqCount = 8;
        bm.secondaryFreqs[0] = 1250;
        bm.secondaryFreqs[1] = 2000;
        bm.secondaryFreqs[2] = 3200;
        bm.secondaryFreqs[3] = 4000;
        bm.secondaryFreqs[4] = 2500;
        bm.secondaryFreqs[5] = 4000;
        bm.secondaryFreqs[6] = 6400;
        bm.secondaryFreqs[7] = 8000;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryFreqScale = 5f;
        bm.secondaryScaleCount = 4;
        bm.secondaryScales[0] = 5f;
        bm.secondaryScales[1] = 5f;
        bm.secondaryScales[2] = 5f;
        bm.secondaryScales[3] = 4.4f;
        bm.secondaryAngleCount = 5;
        bm.secondaryAngles[0] = 0;
        bm.secondaryAngles[1] = 7;
        bm.secondaryAngles[2] = 12;
        bm.secondaryAngles[3] = -7;
        bm.secondaryAngles[4] = -12;
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        ProbeConfig3 cfg = params.toConfig(label);

        // Same optional compound enabling as wideConfig, with the same cast rule.
        ProbeNode node = (ProbeNode) cfg.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (node != null && node.getTarget() != null) {
            ((ApertureItem) node.getTarget()).setEnabled(true);
        }

        FrameProcessor pc = new FrameProcessor();
        pc.dataSource = ImageSizeUtil.sizeFor(sp.sampleCount, sp.lineCount, 32);
        float[] freqK = new float[4];
        // With rates from 2.0E7 down to 4.0E6, freqK runs from 0.0385 up to 0.1925.
        for (int i = 0; i < 4; i++) freqK[i] = (float) (7.7E5 / (double) sp.sampleRates[i]);
        pc.compoundFilter = new ChannelFilterBank(sp.lineCount, sp.sampleCount, sp.radius, sp.angle, 7.0f, freqK, 1.0f);

        EncoderSettings enc = new EncoderSettings();
        enc.codec = 2;
        enc.mode = 2;
        // There is no setMirror call here, so mirroring stays at the EncoderSettings default; the
        // rest matches the wideConfig encoder.
        enc.setRange(false, -1);
        enc.linear = false;
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        pc.mapper = this.newRecorder();
        pc.imageEnhancer = new Tuner.TunerMode(0);
        cfg.engine = pc;
        return cfg;
    }

    /**
     * Builds the slot C configuration: a nonlinear layout with radius 10 that reuses the
     * mediumConfig sample rates and depths, but with 512-sample lengths. er.mode is left at its
     * default and gateRange is 512 / 3, which is 170.
     */
    ProbeConfig3 fastConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        sp.radius = 10.0f;
        sp.angle = 2.1293015f;
        sp.linear = false;
        sp.lineCount = 160;
        sp.sampleCount = 512;
        sp.sampleRates[0] = 2.0E7f;
        sp.sampleRates[1] = 1.0E7f;
        sp.sampleRates[2] = 6.6666665E6f;
        sp.sampleRates[3] = 4.0E6f;
        sp.sampleLengths[0] = 128 * 4;
        sp.sampleLengths[1] = 128 * 4;
        sp.sampleLengths[2] = 128 * 4;
        sp.sampleLengths[3] = 128 * 4;
        sp.depths[0] = 20f;
        sp.depths[1] = 40.0f;
        sp.depths[2] = 60f;
        sp.depths[3] = 100f;
        sp.baseRate = 4.0E7f;
        sp.depthLevels[0] = 2;
        sp.depthLevels[1] = 4;
        sp.depthLevels[2] = 6;
        sp.depthLevels[3] = 10;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        er.primaryCount = 2;
        er.primaryLevels[0][0] = 12f;
        er.primaryLevels[0][1] = 25f;
        er.primaryLevels[1][0] = 15f;
        er.primaryLevels[1][1] = 30f;
        er.primaryLevels[2][0] = 20f;
        er.primaryLevels[2][1] = 40f;
        er.primaryLevels[3][0] = 25f;
        er.primaryLevels[3][1] = 50f;
        er.secondaryCount = 2;
        er.secondaryLevels[0][0] = 6f;
        er.secondaryLevels[0][1] = 15f;
        er.secondaryLevels[1][0] = 12f;
        er.secondaryLevels[1][1] = 25f;
        er.secondaryLevels[2][0] = 15f;
        er.secondaryLevels[2][1] = 30f;
        er.secondaryLevels[3][0] = 20f;
        er.secondaryLevels[3][1] = 40f;
        er.angleCount = 3;
        er.angles[0] = 0;
        er.angles[1] = 7;
        er.angles[2] = -7;
        er.minLevel = 6.6f;
        er.maxLevel = 8f;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 1;
        bm.depthCount = 4;
        bm.depths[0] = 12f;
        bm.depths[1] = 20f;
        bm.depths[2] = 30f;
        bm.depths[3] = 40f;
        bm.gateLength = 10;
        bm.gateStep = 16;
        bm.gateRange = sp.sampleCount / 3;
        bm.lineStep = 128 / 2 / 4;
        bm.lineWidth = 64;
        bm.freqCount = 8;
        bm.freqs[0] = 1250;
        bm.freqs[1] = 2000;
        bm.freqs[2] = 3200;
        bm.freqs[3] = 4000;
        bm.freqs[4] = 2500;
        bm.freqs[5] = 4000;
        bm.freqs[6] = 6400;
        bm.freqs[7] = 8000;
        bm.freqScale = 5f;
        bm.scaleCount = 4;
        bm.scales[0] = 5f;
        bm.scales[1] = 5f;
        bm.scales[2] = 5f;
        bm.scales[3] = 4.4f;
        bm.ensembleSize = 16;
        bm.angleCount = 5;
        bm.angles[0] = 0;
        bm.angles[1] = 7;
        bm.angles[2] = 12;
        bm.angles[3] = -7;
        bm.angles[4] = -12;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 12f;
        bm.secondaryDepths[1] = 20f;
        bm.secondaryDepths[2] = 30f;
        bm.secondaryDepths[3] = 40f;
        bm.secondaryFreqCount = 8;
        bm.secondaryFreqs[0] = 1250;
        bm.secondaryFreqs[1] = 2000;
        bm.secondaryFreqs[2] = 3200;
        bm.secondaryFreqs[3] = 4000;
        bm.secondaryFreqs[4] = 2500;
        bm.secondaryFreqs[5] = 4000;
        bm.secondaryFreqs[6] = 6400;
        bm.secondaryFreqs[7] = 8000;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryFreqScale = 5f;
        bm.secondaryScaleCount = 4;
        bm.secondaryScales[0] = 5f;
        bm.secondaryScales[1] = 5f;
        bm.secondaryScales[2] = 5f;
        bm.secondaryScales[3] = 4.4f;
        bm.secondaryAngleCount = 5;
        bm.secondaryAngles[0] = 0;
        bm.secondaryAngles[1] = 7;
        bm.secondaryAngles[2] = 12;
        bm.secondaryAngles[3] = -7;
        bm.secondaryAngles[4] = -12;
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        ProbeConfig3 cfg = params.toConfig(label);

        ProbeNode node = (ProbeNode) cfg.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (node != null && node.getTarget() != null) {
            ((ApertureItem) node.getTarget()).setEnabled(true);
        }

        FrameProcessor pc = new FrameProcessor();
        pc.dataSource = ImageSizeUtil.sizeFor(sp.sampleCount, sp.lineCount, 32);
        float[] freqK = new float[4];
        for (int i = 0; i < 4; i++) freqK[i] = (float) (7.7E5 / (double) sp.sampleRates[i]);
        pc.compoundFilter = new ChannelFilterBank(sp.lineCount, sp.sampleCount, sp.radius, sp.angle, 7.0f, freqK, 1.0f);

        EncoderSettings enc = new EncoderSettings();
        enc.codec = 2;
        enc.mode = 2;
        enc.setRange(false, -1);
        enc.linear = false;
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        pc.mapper = this.newRecorder();
        pc.imageEnhancer = new Tuner.TunerMode(0);
        cfg.engine = pc;
        return cfg;
    }

    /**
     * Builds the slot D configuration: linear with width 21.28 and an angle from the same ratio,
     * depths 20 to 60, and sample rates from 2.0E7 down to 6.6666665E6.
     */
    ProbeConfig3 slowConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        sp.radius = 100000.0f;
        sp.angle = MathUtil.ratioToAngle((float) 21.28);
        sp.linear = true;
        sp.width = 21.28f;
        sp.lineCount = 160;
        sp.sampleCount = 512;
        sp.sampleRates[0] = 2.0E7f;
        sp.sampleRates[1] = 1.3333333E7f;
        sp.sampleRates[2] = 1.0E7f;
        sp.sampleRates[3] = 6.6666665E6f;
        sp.sampleLengths[0] = 502;
        sp.sampleLengths[1] = 502;
        sp.sampleLengths[2] = 502;
        sp.sampleLengths[3] = 502;
        sp.depths[0] = 20f;
        sp.depths[1] = 30.0f;
        sp.depths[2] = 40f;
        sp.depths[3] = 60f;
        sp.baseRate = 4.0E7f;
        sp.depthLevels[0] = 2;
        sp.depthLevels[1] = 3;
        sp.depthLevels[2] = 4;
        sp.depthLevels[3] = 6;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        er.mode = 0;
        er.primaryCount = 2;
        er.primaryLevels[0][0] = 8f;
        er.primaryLevels[0][1] = 20f;
        er.primaryLevels[1][0] = 12f;
        er.primaryLevels[1][1] = 25f;
        er.primaryLevels[2][0] = 15f;
        er.primaryLevels[2][1] = 30f;
        er.primaryLevels[3][0] = 20f;
        er.primaryLevels[3][1] = 40f;
        er.secondaryCount = 2;
        er.secondaryLevels[0][0] = 6f;
        er.secondaryLevels[0][1] = 12f;
        er.secondaryLevels[1][0] = 8f;
        er.secondaryLevels[1][1] = 20f;
        er.secondaryLevels[2][0] = 12f;
        er.secondaryLevels[2][1] = 25f;
        er.secondaryLevels[3][0] = 15f;
        er.secondaryLevels[3][1] = 30f;
        er.minLevel = 10f;
        er.maxLevel = 13.2f;
        er.angleCount = 3;
        er.angles[0] = 0;
        er.angles[1] = 7;
        er.angles[2] = -7;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 0;
        bm.depthCount = 4;
        bm.depths[0] = 8f;
        bm.depths[1] = 15f;
        bm.depths[2] = 20f;
        bm.depths[3] = 30f;
        bm.gateLength = 10;
        bm.gateStep = 16;
        bm.gateRange = sp.sampleCount / 2;
        bm.lineStep = 128 / 2 / 4;
        bm.lineWidth = 64;
        bm.freqCount = 8;
        bm.freqs[0] = 1250;
        bm.freqs[1] = 2000;
        bm.freqs[2] = 3200;
        bm.freqs[3] = 4000;
        bm.freqs[4] = 2500;
        bm.freqs[5] = 4000;
        bm.freqs[6] = 6400;
        bm.freqs[7] = 8000;
        // No scaleCount or scales are set in this builder, unlike mediumConfig and fastConfig, so
        // those fields keep their BModeParams defaults.
        bm.freqScale = 6.6666665f;
        bm.ensembleSize = 16;
        bm.angleCount = 5;
        bm.angles[0] = 0;
        bm.angles[1] = 7;
        bm.angles[2] = 12;
        bm.angles[3] = -7;
        bm.angles[4] = -12;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 8f;
        bm.secondaryDepths[1] = 15f;
        bm.secondaryDepths[2] = 20f;
        bm.secondaryDepths[3] = 30f;
        bm.secondaryFreqCount = 8;
        bm.secondaryFreqs[0] = 1250;
        bm.secondaryFreqs[1] = 2000;
        bm.secondaryFreqs[2] = 3200;
        bm.secondaryFreqs[3] = 4000;
        bm.secondaryFreqs[4] = 2500;
        bm.secondaryFreqs[5] = 4000;
        bm.secondaryFreqs[6] = 6400;
        bm.secondaryFreqs[7] = 8000;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryFreqScale = 6.6666665f;
        bm.secondaryAngleCount = 5;
        bm.secondaryAngles[0] = 0;
        bm.secondaryAngles[1] = 7;
        bm.secondaryAngles[2] = 12;
        bm.secondaryAngles[3] = -7;
        bm.secondaryAngles[4] = -12;
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        ProbeConfig3 cfg = params.toConfig(label);

        ProbeNode node = (ProbeNode) cfg.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (node != null && node.getTarget() != null) {
            ((ApertureItem) node.getTarget()).setEnabled(true);
        }

        FrameProcessor pc = new FrameProcessor();
        pc.dataSource = ImageSizeUtil.sizeFor(sp.sampleCount, sp.lineCount, 32);
        float[] freqK = new float[4];
        // freqK here runs from 0.0385 for 2.0E7 to about 0.1155 for 6.6666665E6.
        for (int i = 0; i < 4; i++) freqK[i] = (float) (7.7E5 / (double) sp.sampleRates[i]);
        pc.compoundFilter = new ChannelFilterBank(sp.lineCount, sp.sampleCount, sp.radius, sp.angle, 7.0f, freqK, 1.0f);

        EncoderSettings enc = new EncoderSettings();
        enc.codec = 2;
        enc.mode = 2;
        enc.setRange(false, -1);
        enc.linear = false;
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        pc.mapper = this.newRecorder();
        pc.imageEnhancer = new Tuner.TunerMode(0);
        cfg.engine = pc;
        return cfg;
    }

    /**
     * Builds the DEFAULT configuration of the dual entry: 96 lines and a single angle in both the
     * exposure and B-mode tables. It has no compound step, so no compoundFilter is assigned to its
     * engine here.
     */
    ProbeConfig3 narrowConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        sp.radius = 60.0f;
        sp.angle = 0.7853982f;
        sp.linear = false;
        sp.lineCount = 96;
        sp.sampleCount = 512;
        sp.sampleRates[0] = 4.4444445E6f;
        sp.sampleRates[1] = 2.5E6f;
        sp.sampleRates[2] = 1.6666666E6f;
        sp.sampleRates[3] = 1.2903226E6f;
        sp.sampleLengths[0] = 128 * 4;
        sp.sampleLengths[1] = 128 * 4;
        sp.sampleLengths[2] = 128 * 4;
        sp.sampleLengths[3] = 128 * 4;
        sp.depths[0] = 180.0f / 2;
        sp.depths[1] = 320.0f / 2;
        sp.depths[2] = 440.0f / 2;
        sp.depths[3] = 610.0f / 2;
        sp.baseRate = 4.0E7f;
        sp.depthLevels[0] = 9;
        sp.depthLevels[1] = 16;
        sp.depthLevels[2] = 24;
        sp.depthLevels[3] = 31;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        er.mode = 1;
        er.primaryCount = 1;
        er.primaryLevels[0][0] = 40f;
        er.primaryLevels[1][0] = 60f;
        er.primaryLevels[2][0] = 80f;
        er.primaryLevels[3][0] = 100f;
        er.secondaryCount = 1;
        er.secondaryLevels[0][0] = 40f;
        er.secondaryLevels[1][0] = 60f;
        er.secondaryLevels[2][0] = 80f;
        er.secondaryLevels[3][0] = 100f;
        er.angleCount = 1;
        er.angles[0] = 0;
        er.minLevel = 3.2f;
        er.maxLevel = 4f;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 1;
        bm.depthCount = 4;
        bm.depths[0] = 40f;
        bm.depths[1] = 60f;
        bm.depths[2] = 80f;
        bm.depths[3] = 100f;
        bm.gateLength = 20;
        bm.gateStep = 16;
        // Multiplication happens first: 512 * 2 is 1024, and 1024 / 5 truncates to 204.
        bm.gateRange = sp.sampleCount * 2 / 5;
        bm.lineStep = 128 / 2 / 4;
        bm.lineWidth = 48;
        bm.freqCount = 4;
        bm.freqs[0] = 1250;
        bm.freqs[1] = 1600;
        bm.freqs[2] = 2500;
        bm.freqs[3] = 3200;
        bm.freqScale = 2.5f;
        bm.ensembleSize = 16;
        bm.angleCount = 1;
        bm.angles[0] = 0;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 40f;
        bm.secondaryDepths[1] = 60f;
        bm.secondaryDepths[2] = 80f;
        bm.secondaryDepths[3] = 100f;
        bm.secondaryFreqCount = 4;
        bm.secondaryFreqs[0] = 1250;
        bm.secondaryFreqs[1] = 1600;
        bm.secondaryFreqs[2] = 2000;
        bm.secondaryFreqs[3] = 2500;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryFreqScale = 2.5f;
        bm.secondaryAngleCount = 1;
        bm.secondaryAngles[0] = 0;
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        ProbeConfig3 cfg = params.toConfig(label);

        // The engine sizes frames from 512 samples, 96 lines and 32.
        FrameProcessor pc = new FrameProcessor();
        pc.dataSource = ImageSizeUtil.sizeFor(sp.sampleCount, sp.lineCount, 32);

        EncoderSettings enc = new EncoderSettings();
        enc.codec = 2;
        enc.mode = 2;
        enc.setRange(false, -1);
        enc.linear = false;
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        // A plain ProbeCommandBuilder, without the PowerIndexMapper connection that newRecorder
        // would add.
        pc.mapper = new ProbeCommandBuilder();
        // TunerMode 1 is used here and in compactConfig and extendedConfig; every other builder
        // passes 0.
        pc.imageEnhancer = new Tuner.TunerMode(1);
        cfg.engine = pc;
        return cfg;
    }

    /**
     * Builds the BUILD_IN_PA configuration of the dual entry: radius 0, 128 lines and depths 90,
     * 120, 160 and 200. The exposure and B-mode depth tables repeat values in pairs: 50, 50, 80,
     * 80.
     */
    ProbeConfig3 shortConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        sp.radius = 0.0f;
        sp.angle = 1.3962634f;
        sp.linear = false;
        sp.lineCount = 128;
        sp.sampleCount = 512;
        sp.sampleRates[0] = 4.4444445E6f;
        sp.sampleRates[1] = 3.3333332E6f;
        sp.sampleRates[2] = 2.5E6f;
        sp.sampleRates[3] = 2.0E6f;
        sp.sampleLengths[0] = 128 * 4;
        sp.sampleLengths[1] = 128 * 4;
        sp.sampleLengths[2] = 128 * 4;
        sp.sampleLengths[3] = 128 * 4;
        sp.depths[0] = 180.0f / 2;
        sp.depths[1] = 240.0f / 2;
        sp.depths[2] = 320.0f / 2;
        sp.depths[3] = 400.0f / 2;
        sp.baseRate = 4.0E7f;
        sp.depthLevels[0] = 9;
        sp.depthLevels[1] = 12;
        sp.depthLevels[2] = 16;
        sp.depthLevels[3] = 20;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        er.mode = 1;
        er.primaryCount = 1;
        er.primaryLevels[0][0] = 50f;
        er.primaryLevels[1][0] = 50f;
        er.primaryLevels[2][0] = 80f;
        er.primaryLevels[3][0] = 80f;
        er.secondaryCount = 1;
        er.secondaryLevels[0][0] = 50f;
        er.secondaryLevels[1][0] = 50f;
        er.secondaryLevels[2][0] = 80f;
        er.secondaryLevels[3][0] = 80f;
        er.angleCount = 1;
        er.angles[0] = 0;
        er.minLevel = 4.5f;
        er.maxLevel = 4f;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 1;
        bm.depthCount = 4;
        bm.depths[0] = 50f;
        bm.depths[1] = 50f;
        bm.depths[2] = 80f;
        bm.depths[3] = 80f;
        bm.gateLength = 20;
        bm.gateStep = 16;
        // Same integer result as narrowConfig: 1024 / 5 gives 204.
        bm.gateRange = sp.sampleCount * 2 / 5;
        bm.lineStep = 128 / 2 / 4;
        bm.lineWidth = 64;
        bm.freqCount = 4;
        bm.freqs[0] = 2500;
        bm.freqs[1] = 3200;
        bm.freqs[2] = 4000;
        bm.freqs[3] = 5000;
        bm.freqScale = 2.5f;
        bm.ensembleSize = 16;
        bm.angleCount = 1;
        bm.angles[0] = 0;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 50f;
        bm.secondaryDepths[1] = 50f;
        bm.secondaryDepths[2] = 80f;
        bm.secondaryDepths[3] = 80f;
        bm.secondaryFreqCount = 4;
        bm.secondaryFreqs[0] = 2000;
        bm.secondaryFreqs[1] = 2500;
        bm.secondaryFreqs[2] = 3200;
        bm.secondaryFreqs[3] = 4000;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryFreqScale = 2.5f;
        bm.secondaryAngleCount = 1;
        bm.secondaryAngles[0] = 0;
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        ProbeConfig3 cfg = params.toConfig(label);

        FrameProcessor pc = new FrameProcessor();
        pc.dataSource = ImageSizeUtil.sizeFor(sp.sampleCount, sp.lineCount, 32);

        // This encoder differs from the common one: mode 3, depth 1, range enabled with 24 and
        // linear true, and both wrappers below are built from these settings.
        EncoderSettings enc = new EncoderSettings();
        enc.codec = 2;
        enc.mode = 3;
        enc.depth = 1;
        enc.setRange(true, 24);
        enc.linear = true;
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        // No PowerIndexMapper connection here, and this builder has neither compound enabling nor
        // a compound filter.
        pc.mapper = new ProbeCommandBuilder();
        pc.imageEnhancer = new Tuner.TunerMode(0);
        cfg.engine = pc;
        return cfg;
    }

    /**
     * Builds the slot F configuration: radius 20, 160 lines, depths 40, 80, 120 and 160 from
     * halved literals, and rates from 1.0E7 down to 2.5E6.
     */
    ProbeConfig3 highConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        sp.radius = 20.0f;
        sp.angle = 1.7453294f;
        sp.linear = false;
        sp.lineCount = 160;
        sp.sampleCount = 512;
        sp.sampleRates[0] = 1.0E7f;
        sp.sampleRates[1] = 5.0E6f;
        sp.sampleRates[2] = 3.3333332E6f;
        sp.sampleRates[3] = 2.5E6f;
        sp.sampleLengths[0] = 128 * 4;
        sp.sampleLengths[1] = 128 * 4;
        sp.sampleLengths[2] = 128 * 4;
        sp.sampleLengths[3] = 128 * 4;
        sp.depths[0] = 80.0f / 2;
        sp.depths[1] = 160f / 2;
        sp.depths[2] = 240f / 2;
        sp.depths[3] = 320.0f / 2;
        sp.baseRate = 4.0E7f;
        sp.depthLevels[0] = 4;
        sp.depthLevels[1] = 8;
        sp.depthLevels[2] = 12;
        sp.depthLevels[3] = 16;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        er.mode = 1;
        er.primaryCount = 1;
        er.primaryLevels[0][0] = 20f;
        er.primaryLevels[1][0] = 40f;
        er.primaryLevels[2][0] = 60f;
        er.primaryLevels[3][0] = 80f;
        er.secondaryCount = 1;
        er.secondaryLevels[0][0] = 20f;
        er.secondaryLevels[1][0] = 40f;
        er.secondaryLevels[2][0] = 60f;
        er.secondaryLevels[3][0] = 80f;
        er.angleCount = 3;
        er.angles[0] = 0;
        er.angles[1] = 7;
        er.angles[2] = -7;
        er.minLevel = 5f;
        er.maxLevel = 6f;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 1;
        bm.depthCount = 4;
        bm.depths[0] = 20f;
        bm.depths[1] = 40f;
        bm.depths[2] = 60f;
        bm.depths[3] = 80f;
        bm.gateLength = 10;
        bm.gateStep = 16;
        // Evaluated as 512 / 3 - 16, which is 170 - 16 = 154.
        bm.gateRange = sp.sampleCount / 3 - 16;
        bm.lineStep = 128 / 2 / 4;
        bm.lineWidth = 64;
        bm.freqCount = 4;
        bm.freqs[0] = 1250;
        bm.freqs[1] = 1600;
        bm.freqs[2] = 2500;
        bm.freqs[3] = 3200;
        bm.freqScale = 3.6f;
        bm.ensembleSize = 16;
        bm.angleCount = 3;
        bm.angles[0] = 0;
        bm.angles[1] = 7;
        bm.angles[2] = -7;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 20f;
        bm.secondaryDepths[1] = 40f;
        bm.secondaryDepths[2] = 60f;
        bm.secondaryDepths[3] = 80f;
        bm.secondaryFreqCount = 4;
        bm.secondaryFreqs[0] = 1250;
        bm.secondaryFreqs[1] = 2000;
        bm.secondaryFreqs[2] = 2500;
        bm.secondaryFreqs[3] = 3200;
        bm.secondaryFreqScale = 3.6f;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryAngleCount = 3;
        bm.secondaryAngles[0] = 0;
        bm.secondaryAngles[1] = 7;
        bm.secondaryAngles[2] = -7;
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        ProbeConfig3 cfg = params.toConfig(label);

        ProbeNode node = (ProbeNode) cfg.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (node != null && node.getTarget() != null) {
            ((ApertureItem) node.getTarget()).setEnabled(true);
        }

        FrameProcessor pc = new FrameProcessor();
        pc.dataSource = ImageSizeUtil.sizeFor(sp.sampleCount, sp.lineCount, 32);
        float[] freqK = new float[4];
        // freqK here is 0.077, 0.154, about 0.231 and 0.308.
        for (int i = 0; i < 4; i++) freqK[i] = (float) (7.7E5 / (double) sp.sampleRates[i]);
        pc.compoundFilter = new ChannelFilterBank(sp.lineCount, sp.sampleCount, sp.radius, sp.angle, 7.0f, freqK, 1.0f);

        // Only mirroring is set, so codec, mode, range and linear keep their EncoderSettings
        // defaults, unlike the encoders in the earlier builders.
        EncoderSettings enc = new EncoderSettings();
        enc.setMirror(false);
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        pc.mapper = new ProbeCommandBuilder();
        pc.imageEnhancer = new Tuner.TunerMode(0);
        cfg.engine = pc;
        return cfg;
    }

    /**
     * Builds the slot G configuration: 192 lines, display line counts of 192, and a per-scan-mode
     * image size table instead of one fixed size.
     */
    ProbeConfig3 sectorConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        sp.radius = 13.0f;
        sp.angle = 1.4765486f;
        sp.linear = false;
        sp.lineCount = 192;
        sp.sampleCount = 512;
        sp.sampleRates[0] = 1.3333333E7f;
        sp.sampleRates[1] = 8.0E6f;
        sp.sampleRates[2] = 5.7142855E6f;
        sp.sampleRates[3] = 4.4444445E6f;
        sp.sampleLengths[0] = 512;
        sp.sampleLengths[1] = 512;
        sp.sampleLengths[2] = 512;
        sp.sampleLengths[3] = 512;
        sp.depths[0] = 30f;
        sp.depths[1] = 50f;
        sp.depths[2] = 70f;
        sp.depths[3] = 90f;
        sp.baseRate = 4.0E7f;
        sp.depthLevels[0] = 3;
        sp.depthLevels[1] = 5;
        sp.depthLevels[2] = 7;
        sp.depthLevels[3] = 9;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        er.mode = 1;
        er.primaryCount = 2;
        er.primaryLevels[0][0] = 12f;
        er.primaryLevels[0][1] = 25f;
        er.primaryLevels[1][0] = 15f;
        er.primaryLevels[1][1] = 30f;
        er.primaryLevels[2][0] = 20f;
        er.primaryLevels[2][1] = 40f;
        er.primaryLevels[3][0] = 25f;
        er.primaryLevels[3][1] = 50f;
        er.secondaryCount = 2;
        er.secondaryLevels[0][0] = 6f;
        er.secondaryLevels[0][1] = 15f;
        er.secondaryLevels[1][0] = 12f;
        er.secondaryLevels[1][1] = 25f;
        er.secondaryLevels[2][0] = 15f;
        er.secondaryLevels[2][1] = 30f;
        er.secondaryLevels[3][0] = 20f;
        er.secondaryLevels[3][1] = 40f;
        er.minLevel = 8f;
        er.maxLevel = 10f;
        er.angleCount = 1;
        er.angles[0] = 0;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 1;
        bm.depthCount = 4;
        bm.depths[0] = 12f;
        bm.depths[1] = 20f;
        bm.depths[2] = 30f;
        bm.depths[3] = 40f;
        bm.gateLength = 10;
        bm.gateStep = 16;
        bm.gateRange = sp.sampleCount / 3;
        // lineStep is written as 16 directly, the same value that the 128 / 2 / 4 expression gives
        // elsewhere.
        bm.lineStep = 16;
        bm.lineWidth = 64;
        bm.freqCount = 4;
        bm.freqs[0] = 1250;
        bm.freqs[1] = 1600;
        bm.freqs[2] = 3200;
        bm.freqs[3] = 4000;
        bm.freqScale = 6.6666665f;
        bm.ensembleSize = 16;
        bm.angleCount = 1;
        bm.angles[0] = 0;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 12f;
        bm.secondaryDepths[1] = 20f;
        bm.secondaryDepths[2] = 30f;
        bm.secondaryDepths[3] = 40f;
        bm.secondaryFreqCount = 4;
        bm.secondaryFreqs[0] = 1250;
        bm.secondaryFreqs[1] = 2000;
        bm.secondaryFreqs[2] = 3200;
        bm.secondaryFreqs[3] = 4000;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryFreqScale = 6.6666665f;
        bm.secondaryAngleCount = 1;
        bm.secondaryAngles[0] = 0;
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        // Display params appear only here and in compactConfig and extendedConfig; hasDisplay is
        // set together with display, as for the other blocks.
        CameraParams.DisplayParams dp = new CameraParams.DisplayParams();
        dp.bModeLines = 192;
        dp.colorLines = 192;
        dp.colorOffset = 32;
        dp.dopplerLines = 192;
        dp.dopplerOffset = 32;

        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        params.display = dp;
        params.hasDisplay = true;
        ProbeConfig3 cfg = params.toConfig(label);

        FrameProcessor pc = new FrameProcessor();
        // Each put records a scan mode key, the sample count, a line count and an offset. B and BM
        // use bModeLines with offset 0, BC and BP use colorLines with 32, and BD uses dopplerLines
        // with 32.
        ImageSizeUtil sm = new ImageSizeUtil();
        sm.put(ProbeConstants.ScanMode.MODE_B.toString(), sp.sampleCount, dp.bModeLines, 0);
        sm.put(ProbeConstants.ScanMode.MODE_BM.toString(), sp.sampleCount, dp.bModeLines, 0);
        // The offset is the literal 32 rather than dp.colorOffset or dp.dopplerOffset, so editing
        // those fields does not change this table.
        sm.put(ProbeConstants.ScanMode.MODE_BC.toString(), sp.sampleCount, dp.colorLines, 32);
        sm.put(ProbeConstants.ScanMode.MODE_BP.toString(), sp.sampleCount, dp.colorLines, 32);
        sm.put(ProbeConstants.ScanMode.MODE_BD.toString(), sp.sampleCount, dp.dopplerLines, 32);
        pc.dataSource = sm;

        EncoderSettings enc = new EncoderSettings();
        // Stride 2 is the only encoder setting; there is no offset call here, unlike compactConfig
        // and extendedConfig.
        enc.setStride(2);
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        pc.mapper = new ProbeCommandBuilder();
        pc.imageEnhancer = new Tuner.TunerMode(0);
        cfg.engine = pc;
        return cfg;
    }

    /**
     * Builds the slot H configuration: linear, with 96 scan lines but 192 display lines for B and
     * BM. It uses base rate 8.0E7 and a CompounderRegistry with a separate filter bank for B and
     * BM instead of one shared filter.
     */
    ProbeConfig3 compactConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        sp.radius = 100000.0f;
        sp.angle = MathUtil.ratioToAngle((float) 14.4);
        sp.linear = true;
        sp.width = 19.2f;
        sp.lineCount = 96;
        sp.sampleCount = 512;
        sp.sampleRates[0] = 4.0E7f;
        sp.sampleRates[1] = 2.0E7f;
        sp.sampleRates[2] = 1.3333333E7f;
        sp.sampleRates[3] = 1.0E7f;
        sp.sampleLengths[0] = 502;
        sp.sampleLengths[1] = 502;
        sp.sampleLengths[2] = 502;
        sp.sampleLengths[3] = 502;
        sp.depths[0] = 10.0f;
        sp.depths[1] = 20.0f;
        sp.depths[2] = 30.0f;
        sp.depths[3] = 40.0f;
        // baseRate is 8.0E7 here and in extendedConfig; every other builder uses 4.0E7.
        sp.baseRate = 8.0E7f;
        sp.depthLevels[0] = 2;
        sp.depthLevels[1] = 4;
        sp.depthLevels[2] = 6;
        sp.depthLevels[3] = 8;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        er.mode = 0;
        er.primaryCount = 1;
        er.primaryLevels[0][0] = 3f;
        er.primaryLevels[1][0] = 6f;
        er.primaryLevels[2][0] = 12f;
        er.primaryLevels[3][0] = 20f;
        er.secondaryCount = 1;
        er.secondaryLevels[0][0] = 3f;
        er.secondaryLevels[1][0] = 6f;
        er.secondaryLevels[2][0] = 12f;
        er.secondaryLevels[3][0] = 20f;
        er.minLevel = 16f;
        er.maxLevel = 20f;
        er.angleCount = 3;
        er.angles[0] = 0;
        er.angles[1] = 7;
        er.angles[2] = -7;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 0;
        bm.depthCount = 4;
        bm.depths[0] = 3f;
        bm.depths[1] = 6f;
        bm.depths[2] = 12f;
        bm.depths[3] = 20f;
        bm.gateLength = 10;
        bm.gateStep = 16;
        bm.gateRange = sp.sampleCount / 2;
        bm.lineStep = 128 / 2 / 4;
        bm.lineWidth = 48;
        bm.freqCount = 4;
        bm.freqs[0] = 1000;
        bm.freqs[1] = 1600;
        bm.freqs[2] = 2500;
        bm.freqs[3] = 4000;
        bm.freqScale = 10f;
        bm.scaleCount = 4;
        bm.scales[0] = 13f;
        bm.scales[1] = 10f;
        bm.scales[2] = 10f;
        bm.scales[3] = 10f;
        bm.ensembleSize = 16;
        bm.angleCount = 5;
        bm.angles[0] = 0;
        bm.angles[1] = 7;
        bm.angles[2] = 12;
        bm.angles[3] = -7;
        bm.angles[4] = -12;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 3f;
        bm.secondaryDepths[1] = 6f;
        bm.secondaryDepths[2] = 12f;
        bm.secondaryDepths[3] = 20f;
        bm.secondaryFreqCount = 8;
        bm.secondaryFreqs[0] = 1250;
        bm.secondaryFreqs[1] = 2000;
        bm.secondaryFreqs[2] = 3200;
        bm.secondaryFreqs[3] = 4000;
        bm.secondaryFreqs[4] = 2500;
        bm.secondaryFreqs[5] = 4000;
        bm.secondaryFreqs[6] = 6400;
        bm.secondaryFreqs[7] = 8000;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryFreqScale = 10f;
        bm.secondaryScaleCount = 4;
        bm.secondaryScales[0] = 13f;
        bm.secondaryScales[1] = 10f;
        bm.secondaryScales[2] = 10f;
        bm.secondaryScales[3] = 10f;
        bm.secondaryAngleCount = 5;
        bm.secondaryAngles[0] = 0;
        bm.secondaryAngles[1] = 7;
        bm.secondaryAngles[2] = 12;
        bm.secondaryAngles[3] = -7;
        bm.secondaryAngles[4] = -12;
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        // Display lines are 192 for B-mode and 96 for color and Doppler, so only B and BM get the
        // wider size table entries and the wider filter bank below.
        CameraParams.DisplayParams dp = new CameraParams.DisplayParams();
        dp.bModeLines = 192;
        dp.colorLines = 96;
        dp.colorOffset = 32;
        dp.dopplerLines = 96;
        dp.dopplerOffset = 32;

        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        params.display = dp;
        params.hasDisplay = true;
        ProbeConfig3 cfg = params.toConfig(label);

        ProbeNode node = (ProbeNode) cfg.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (node != null && node.getTarget() != null) {
            ((ApertureItem) node.getTarget()).setEnabled(true);
        }

        FrameProcessor pc = new FrameProcessor();
        // B and BM are sized 512 by 192 with offset 0; BC, BP and BD are sized 512 by 96 with
        // offset 32.
        ImageSizeUtil sm = new ImageSizeUtil();
        sm.put(ProbeConstants.ScanMode.MODE_B.toString(), sp.sampleCount, dp.bModeLines, 0);
        sm.put(ProbeConstants.ScanMode.MODE_BM.toString(), sp.sampleCount, dp.bModeLines, 0);
        sm.put(ProbeConstants.ScanMode.MODE_BC.toString(), sp.sampleCount, dp.colorLines, 32);
        sm.put(ProbeConstants.ScanMode.MODE_BP.toString(), sp.sampleCount, dp.colorLines, 32);
        sm.put(ProbeConstants.ScanMode.MODE_BD.toString(), sp.sampleCount, dp.dopplerLines, 32);
        pc.dataSource = sm;

        EncoderSettings enc = new EncoderSettings();
        // Stride 2 and offset 2 both apply to the single settings instance that compoundSource and
        // frameWriter are built from.
        enc.setStride(2);
        enc.setOffset(2);
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        pc.mapper = new ProbeCommandBuilder();
        pc.imageEnhancer = new Tuner.TunerMode(1);

        // B and BM modes compound over the wider display line count
        CompounderRegistry ml = new CompounderRegistry();
        // freqK here is 0.01925, 0.0385, about 0.05775 and 0.077 for rates from 4.0E7 down to
        // 1.0E7.
        float[] freqK = new float[4];
        for (int i = 0; i < 4; i++) freqK[i] = (float) (7.7E5 / (double) sp.sampleRates[i]);
        // The master bank uses the 96 scan lines.
        ChannelFilterBank cpBm = new ChannelFilterBank(sp.lineCount, sp.sampleCount, sp.radius, sp.angle, 7.0f, freqK, 1.0f);
        // The second bank uses the 192 display lines with the same samples, geometry and freqK.
        ChannelFilterBank cpBd = new ChannelFilterBank(dp.bModeLines, sp.sampleCount, sp.radius, sp.angle, 7.0f, freqK, 1.0f);
        // The 96-line bank is registered as master. The one 192-line instance is registered twice,
        // once per key, so B and BM share a single object.
        ml.registerMaster(cpBm);
        ml.register(cpBd, ProbeConstants.ScanMode.MODE_B.toString());
        ml.register(cpBd, ProbeConstants.ScanMode.MODE_BM.toString());
        // compoundFilter is given the registry rather than a single bank, unlike every builder
        // that does not use display params.
        pc.compoundFilter = ml;

        cfg.engine = pc;
        return cfg;
    }

    ProbeConfig3 extendedConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        sp.radius = 100000.0f;
        sp.angle = MathUtil.ratioToAngle((float) 9.6);
        sp.linear = true;
        sp.width = 9.6f;
        sp.lineCount = 96;
        sp.sampleCount = 512;
        sp.sampleRates[0] = 4.0E7f;
        sp.sampleRates[1] = 2.6666666E7f;
        sp.sampleRates[2] = 2.0E7f;
        sp.sampleRates[3] = 1.6E7f;
        sp.sampleLengths[0] = 502;
        sp.sampleLengths[1] = 502;
        sp.sampleLengths[2] = 502;
        sp.sampleLengths[3] = 502;
        sp.depths[0] = 10f;
        sp.depths[1] = 15f;
        sp.depths[2] = 20f;
        sp.depths[3] = 25f;
        sp.baseRate = 8.0E7f;
        sp.depthLevels[0] = 2;
        sp.depthLevels[1] = 3;
        sp.depthLevels[2] = 4;
        sp.depthLevels[3] = 5;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        er.mode = 0;
        er.primaryCount = 1;
        er.primaryLevels[0][0] = 4f;
        er.primaryLevels[1][0] = 6f;
        er.primaryLevels[2][0] = 9f;
        er.primaryLevels[3][0] = 12f;
        er.secondaryCount = 1;
        er.secondaryLevels[0][0] = 4f;
        er.secondaryLevels[1][0] = 6f;
        er.secondaryLevels[2][0] = 9f;
        er.secondaryLevels[3][0] = 12f;
        er.minLevel = 18f;
        er.maxLevel = 23f;
        er.angleCount = 3;
        er.angles[0] = 0;
        er.angles[1] = 7;
        er.angles[2] = -7;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 0;
        bm.depthCount = 4;
        bm.depths[0] = 4f;
        bm.depths[1] = 6f;
        bm.depths[2] = 9f;
        bm.depths[3] = 12f;
        bm.gateLength = 10;
        bm.gateStep = 16;
        bm.gateRange = sp.sampleCount / 2;
        bm.lineStep = 128 / 2 / 4;
        bm.lineWidth = 48;
        bm.freqCount = 4;
        bm.freqs[0] = 1000;
        bm.freqs[1] = 1600;
        bm.freqs[2] = 2500;
        bm.freqs[3] = 4000;
        bm.freqScale = 13.3f;
        bm.scaleCount = 4;
        bm.scales[0] = 16f;
        bm.scales[1] = 16f;
        bm.scales[2] = 13.3f;
        bm.scales[3] = 13.3f;
        bm.ensembleSize = 16;
        bm.angleCount = 5;
        bm.angles[0] = 0;
        bm.angles[1] = 7;
        bm.angles[2] = 12;
        bm.angles[3] = -7;
        bm.angles[4] = -12;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 4f;
        bm.secondaryDepths[1] = 6f;
        bm.secondaryDepths[2] = 9f;
        bm.secondaryDepths[3] = 12f;
        bm.secondaryFreqCount = 8;
        bm.secondaryFreqs[0] = 1250;
        bm.secondaryFreqs[1] = 2000;
        bm.secondaryFreqs[2] = 3200;
        bm.secondaryFreqs[3] = 4000;
        bm.secondaryFreqs[4] = 2500;
        bm.secondaryFreqs[5] = 4000;
        bm.secondaryFreqs[6] = 6400;
        bm.secondaryFreqs[7] = 8000;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryFreqScale = 13.3f;
        bm.secondaryScaleCount = 4;
        bm.secondaryScales[0] = 16f;
        bm.secondaryScales[1] = 16f;
        bm.secondaryScales[2] = 13.3f;
        bm.secondaryScales[3] = 13.3f;
        bm.secondaryAngleCount = 5;
        bm.secondaryAngles[0] = 0;
        bm.secondaryAngles[1] = 7;
        bm.secondaryAngles[2] = 12;
        bm.secondaryAngles[3] = -7;
        bm.secondaryAngles[4] = -12;
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        CameraParams.DisplayParams dp = new CameraParams.DisplayParams();
        dp.bModeLines = 192;
        dp.colorLines = 96;
        dp.colorOffset = 32;
        dp.dopplerLines = 96;
        dp.dopplerOffset = 32;

        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        params.display = dp;
        params.hasDisplay = true;
        ProbeConfig3 cfg = params.toConfig(label);

        ProbeNode node = (ProbeNode) cfg.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (node != null && node.getTarget() != null) {
            ((ApertureItem) node.getTarget()).setEnabled(true);
        }

        FrameProcessor pc = new FrameProcessor();
        ImageSizeUtil sm = new ImageSizeUtil();
        sm.put(ProbeConstants.ScanMode.MODE_B.toString(), sp.sampleCount, dp.bModeLines, 0);
        sm.put(ProbeConstants.ScanMode.MODE_BM.toString(), sp.sampleCount, dp.bModeLines, 0);
        sm.put(ProbeConstants.ScanMode.MODE_BC.toString(), sp.sampleCount, dp.colorLines, 32);
        sm.put(ProbeConstants.ScanMode.MODE_BP.toString(), sp.sampleCount, dp.colorLines, 32);
        sm.put(ProbeConstants.ScanMode.MODE_BD.toString(), sp.sampleCount, dp.dopplerLines, 32);
        pc.dataSource = sm;

        EncoderSettings enc = new EncoderSettings();
        enc.setStride(2);
        enc.setOffset(2);
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        pc.mapper = new ProbeCommandBuilder();
        pc.imageEnhancer = new Tuner.TunerMode(1);

        // B and BM modes compound over the wider display line count
        CompounderRegistry ml = new CompounderRegistry();
        // freqK here is 0.01925, about 0.028875, 0.0385 and 0.048125.
        float[] freqK = new float[4];
        for (int i = 0; i < 4; i++) freqK[i] = (float) (7.7E5 / (double) sp.sampleRates[i]);
        ChannelFilterBank cpBm = new ChannelFilterBank(sp.lineCount, sp.sampleCount, sp.radius, sp.angle, 7.0f, freqK, 1.0f);
        // As in compactConfig, the 96-line bank is the master, and the 192-line bank is registered
        // for B and BM.
        ChannelFilterBank cpBd = new ChannelFilterBank(dp.bModeLines, sp.sampleCount, sp.radius, sp.angle, 7.0f, freqK, 1.0f);
        ml.registerMaster(cpBm);
        ml.register(cpBd, ProbeConstants.ScanMode.MODE_B.toString());
        ml.register(cpBd, ProbeConstants.ScanMode.MODE_BM.toString());
        pc.compoundFilter = ml;

        cfg.engine = pc;
        return cfg;
    }

    /**
     * Builds the slot J configuration, close to shortConfig: radius 0, 128 lines, depths 90, 130,
     * 160 and 200, exposure and depth tables of 40, 40, 80 and 120, and no compound step.
     */
    ProbeConfig3 tightConfig(String label) {
        CameraParams.SensorParams sp = new CameraParams.SensorParams();
        sp.radius = 0.0f;
        sp.angle = 1.3962634f;
        sp.linear = false;
        sp.lineCount = 128;
        sp.sampleCount = 512;
        sp.sampleRates[0] = 4.4444445E6f;
        sp.sampleRates[1] = 3.076923E6f;
        sp.sampleRates[2] = 2.5E6f;
        sp.sampleRates[3] = 2.0E6f;
        sp.sampleLengths[0] = 128 * 4;
        sp.sampleLengths[1] = 128 * 4;
        sp.sampleLengths[2] = 128 * 4;
        sp.sampleLengths[3] = 128 * 4;
        sp.depths[0] = 180.0f / 2;
        sp.depths[1] = 260f / 2;
        sp.depths[2] = 320.0f / 2;
        sp.depths[3] = 400.0f / 2;
        sp.baseRate = 4.0E7f;
        sp.depthLevels[0] = 9;
        sp.depthLevels[1] = 13;
        sp.depthLevels[2] = 16;
        sp.depthLevels[3] = 20;
        sp.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams er = new CameraParams.AutoExposureParams();
        er.mode = 1;
        er.primaryCount = 1;
        er.primaryLevels[0][0] = 40f;
        er.primaryLevels[1][0] = 40f;
        er.primaryLevels[2][0] = 80f;
        er.primaryLevels[3][0] = 120f;
        er.secondaryCount = 1;
        er.secondaryLevels[0][0] = 40f;
        er.secondaryLevels[1][0] = 40f;
        er.secondaryLevels[2][0] = 80f;
        er.secondaryLevels[3][0] = 120f;
        er.angleCount = 1;
        er.angles[0] = 0;
        er.minLevel = 2.2f;
        er.maxLevel = 3.6f;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 1;
        bm.depthCount = 4;
        bm.depths[0] = 40f;
        bm.depths[1] = 40f;
        bm.depths[2] = 80f;
        bm.depths[3] = 120f;
        bm.gateLength = 20;
        bm.gateStep = 16;
        // 1024 / 5 truncates to 204, as in narrowConfig and shortConfig.
        bm.gateRange = sp.sampleCount * 2 / 5;
        bm.lineStep = 128 / 2 / 4;
        bm.lineWidth = 48;
        bm.freqCount = 4;
        bm.freqs[0] = 2000;
        bm.freqs[1] = 3200;
        bm.freqs[2] = 4000;
        bm.freqs[3] = 5000;
        bm.freqScale = 2.5f;
        bm.ensembleSize = 16;
        bm.angleCount = 1;
        bm.angles[0] = 0;
        bm.secondaryDepthCount = 4;
        bm.secondaryDepths[0] = 40f;
        bm.secondaryDepths[1] = 40f;
        bm.secondaryDepths[2] = 80f;
        bm.secondaryDepths[3] = 120f;
        bm.secondaryFreqCount = 4;
        bm.secondaryFreqs[0] = 2000;
        bm.secondaryFreqs[1] = 2500;
        bm.secondaryFreqs[2] = 3200;
        bm.secondaryFreqs[3] = 4000;
        bm.secondaryEnsembleSize = 8;
        bm.secondaryFreqScale = 2.5f;
        bm.secondaryAngleCount = 1;
        bm.secondaryAngles[0] = 0;
        bm.levelCount = 3;
        bm.levels[0] = 255;
        bm.levels[1] = 128;
        bm.levels[2] = 64;
        bm.primaryEnabled = true;
        bm.secondaryEnabled = true;

        CameraParams params = new CameraParams();
        params.sensor = sp;
        params.hasSensor = true;
        params.exposure = er;
        params.hasExposure = true;
        params.bMode = bm;
        params.hasBMode = true;
        ProbeConfig3 cfg = params.toConfig(label);

        FrameProcessor pc = new FrameProcessor();
        pc.dataSource = ImageSizeUtil.sizeFor(sp.sampleCount, sp.lineCount, 32);

        EncoderSettings enc = new EncoderSettings();
        enc.codec = 2;
        enc.mode = 3;
        enc.depth = 1;
        // Range is enabled with 48 here versus 24 in shortConfig; the other encoder fields match
        // that builder.
        enc.setRange(true, 48);
        enc.linear = true;
        pc.compoundSource = ParamTransform.wrap(enc);
        pc.frameWriter = ProcessorWrapper.wrap(enc);
        pc.outputSink = new Calibrator();
        pc.mapper = new ProbeCommandBuilder();
        pc.imageEnhancer = new Tuner.TunerMode(0);
        cfg.engine = pc;
        return cfg;
    }

    /**
     * Slot A entry: wraps wideConfig under the DEFAULT kind in a single-config ChannelGroup, with
     * a FocusControl2 bound to its mode graph.
     */
    ProbeEntry probeBuildIn(String label) {
        String conf = label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 only = this.wideConfig(conf);
        ParamGraph pg0 = only.mode;
        List<ProbeConfig3> cl = new ArrayList<>();
        cl.add(only);
        ProbeNode cg = new ChannelGroup(false, false, cl, false);
        FocusControl2 ctl = new FocusControl2();
        ctl.bindTo(pg0, FocusControl2.BindKind.DEFAULT.toString());
        cg.addChild(ctl);
        ParamGraph pg = ParamGraph.of(cg);
        return new ProbeEntry(label, pg, only);
    }

    /**
     * Slot B entry over mediumConfig, using the same steps as probeBuildIn.
     */
    ProbeEntry probeWide(String label) {
        String conf = label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 only = this.mediumConfig(conf);
        ParamGraph pg0 = only.mode;
        List<ProbeConfig3> cl = new ArrayList<>();
        cl.add(only);
        ProbeNode cg = new ChannelGroup(false, false, cl, false);
        FocusControl2 ctl = new FocusControl2();
        ctl.bindTo(pg0, FocusControl2.BindKind.DEFAULT.toString());
        cg.addChild(ctl);
        ParamGraph pg = ParamGraph.of(cg);
        return new ProbeEntry(label, pg, only);
    }

    /**
     * Slot C entry over fastConfig, using the same steps as probeBuildIn.
     */
    ProbeEntry probeMedium(String label) {
        String conf = label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 only = this.fastConfig(conf);
        ParamGraph pg0 = only.mode;
        List<ProbeConfig3> cl = new ArrayList<>();
        cl.add(only);
        ProbeNode cg = new ChannelGroup(false, false, cl, false);
        FocusControl2 ctl = new FocusControl2();
        ctl.bindTo(pg0, FocusControl2.BindKind.DEFAULT.toString());
        cg.addChild(ctl);
        ParamGraph pg = ParamGraph.of(cg);
        return new ProbeEntry(label, pg, only);
    }

    /**
     * Slot D entry over slowConfig, using the same steps as probeBuildIn.
     */
    ProbeEntry probeNarrow(String label) {
        String conf = label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 only = this.slowConfig(conf);
        ParamGraph pg0 = only.mode;
        List<ProbeConfig3> cl = new ArrayList<>();
        cl.add(only);
        ProbeNode cg = new ChannelGroup(false, false, cl, false);
        FocusControl2 ctl = new FocusControl2();
        ctl.bindTo(pg0, FocusControl2.BindKind.DEFAULT.toString());
        cg.addChild(ctl);
        ParamGraph pg = ParamGraph.of(cg);
        return new ProbeEntry(label, pg, only);
    }

    /**
     * Storage factory whose decodeState turns a raw state frame into a map holding one "state"
     * entry. It returns an empty map when the frame is too short or the header does not match.
     */
    static class StateDecoder extends ComponentFactory {
        /**
         * Returns a new StateDecoder on each call; buildRequest uses it as session storage.
         */
        public static ComponentFactory create() {
            return new StateDecoder();
        }

        /**
         * Takes a non-null array, since a null raw throws NullPointerException at raw.length.
         * Example: bytes 5A A5 83 45 03, followed by three more, give live true, zoom 3, gain 69
         * and trans 2.
         */
        @Override
        Map decodeState(byte[] raw) {
            Map result = new HashMap();
            // Frames need at least eight bytes, although only indices 0 to 4 are read.
            if (raw.length >= 8) {
                // Masking with 255 turns signed bytes into the range 0 to 255, so 0xA5, which is
                // -91 as a Java byte, compares equal to 165.
                int[] b = new int[raw.length];
                for (int i = 0; i < b.length; i++) b[i] = raw[i] & 255;
                // state frames start with 0x5A 0xA5
                if (b[0] == 90 && b[1] == 165) {
                    Map l1 = new HashMap();
                    // live is bit 7 of byte 2.
                    l1.put("live", (b[2] & 128) > 0);
                    int trans;
                    // Byte 4 values 1 to 10 map to trans 0 to 9. Byte 4 values of 0 or above 10
                    // fall to the default and also yield 0, so trans 0 does not tell a 1 apart
                    // from any other value.
                    switch (b[4]) {
                        case 1: trans = 0; break;
                        case 2: trans = 1; break;
                        case 3: trans = 2; break;
                        case 4: trans = 3; break;
                        case 5: trans = 4; break;
                        case 6: trans = 5; break;
                        case 7: trans = 6; break;
                        case 8: trans = 7; break;
                        case 9: trans = 8; break;
                        case 10: trans = 9; break;
                        default: trans = 0; break;
                    }
                    l1.put("trans", trans);
                    // zoom is the low two bits of byte 2, from 0 to 3, and gain is the low seven
                    // bits of byte 3, from 0 to 127; bit 7 of byte 3 is ignored.
                    l1.put("zoom", b[2] & 3);
                    l1.put("gain", b[3] & 127);
                    result.put("state", l1);
                }
            }
            // The nested map holds an autoboxed Boolean under live and Integers under trans, zoom
            // and gain; both maps are raw-typed.
            return result;
        }
    }

    /**
     * Gain curve that ignores i and reads only j: when bit 7 of j is set, low nibble 1 gives 7 and
     * low nibble 3 gives -7; every other case gives 0.
     */
    static class BiasProvider implements GainCurve {
        @Override
        public float gainAt(int i, int j) {
            float gain = 0.0f;
            // Examples: j = 0x81 gives 7, 0x83 gives -7 and 0x82 gives 0, while 0x01 gives 0
            // because bit 7 is clear.
            if ((j & 0x80) > 0) {
                // Only the low four bits are compared, so bits 4 to 6 do not affect the result:
                // 0xF1 also gives 7.
                int tmp = (j & 0x0f);
                if (tmp == 1) gain = 7.0f;
                else if (tmp == 3) gain = -7.0f;
            }
            return gain;
        }
    }

    /**
     * Maps a gain to a level index by matching it within 0.1 of 7, 12, -7 or -12, returning 1, 2,
     * 3 or 4 respectively. Any other gain, including 0, maps to 0, and the second argument is not
     * read.
     */
    static class PowerIndexMapper implements ToneMapper {
        @Override
        public int toLevelIndex(float gain, int unused) {
            // The checks run in order and their windows do not overlap, so at most one can match:
            // 6.95 gives 1, while 7.2 gives 0.
            if (Math.abs(gain - 7.0f) <= 0.1) return 1;
            if (Math.abs(gain - 12.0f) <= 0.1) return 2;
            // The BiasProvider outputs 7, -7 and 0 map to 1, 3 and 0 here.
            if (Math.abs(gain + 7.0f) <= 0.1) return 3;
            if (Math.abs(gain + 12.0f) <= 0.1) return 4;
            // Every value outside the four windows, NaN included, returns 0.
            return 0;
        }
    }
}
