/*
 * Builds and serves a fixed catalogue of eight imaging profiles for one device, parsed from a spec
 * string and assembled once in the constructor. Each profile comes from a wrapper method that
 * calls a builder. The builder fills sensor, auto-exposure, B-mode and sometimes display parameter
 * blocks, turns them into a ProbeConfig3 through ScanPlanBuilder and attaches an ImagePipeline;
 * the wrapper then places that config in a ChannelGroup with a FocusControl2, inside a ProbeEntry.
 * The inherited profiles list is the shared state: getProfile reads it by index, and
 * buildProfileSet builds a new switchable tree over it each time createSession asks.
 * createSettings works apart from all of this and supplies the device configuration.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses code, prefix, band, rawSpec and profiles without declaring them, so they are inherited, and
 * their types and any other readers of them sit outside this class.
 */
public class DeviceProfile extends ProbeBase {

    /**
     * Splits specs at its first space: "ab c12" gives idx 2, code "WLPC12", prefix "ab" and band
     * 'c'. Everything after the space goes into code, so "ab c d" gives "WLPC D". With no space,
     * idx is -1, code keeps the whole string, and then substring(0, -1) throws
     * StringIndexOutOfBoundsException. With a trailing space, charAt(idx + 1) throws the same
     * exception. A null specs throws NullPointerException at indexOf.
     */
    public DeviceProfile(String specs) {
        int idx = specs.indexOf(" ");

        code = ("WLP" + specs.substring(idx+1)).toUpperCase();
        prefix = specs.substring(0, idx);
        band = specs.charAt(idx + 1);
        rawSpec = specs;
        // initialize() runs after the four spec-derived fields are set but before profiles is
        // assigned below, so at that point it sees code, prefix, band and rawSpec but not the list
        // built here.
        initialize();

        // one entry per supported transducer, in display order
        ProbeBase.ProbeKind kind = ProbeBase.ProbeKind.PROBE_WIFI;
        // Each code joins kind, a fixed label and a TransducerKind string with dots. The wrappers
        // use the bare code as the ProbeEntry name and extend it with a dot and a ConfigKind
        // string to name the configs inside. buildProfileSet later cuts its link key from the last
        // dot-separated segment of the entry name.
        String ssCode = kind + ".SS-6C." + ProbeEntry.TransducerKind.TRANS_A.toString();
        String slCode = kind + ".SL-6C." + ProbeEntry.TransducerKind.TRANS_B.toString();
        String l25Code = kind + ".L25." + ProbeEntry.TransducerKind.TRANS_C.toString();
        String r10Code = kind + ".R10." + ProbeEntry.TransducerKind.TRANS_D.toString();
        String p42Code = kind + ".P42." + ProbeEntry.TransducerKind.TRANS_E.toString();
        String el84Code = kind + ".EL84." + ProbeEntry.TransducerKind.TRANS_F.toString();
        String r20Code = kind + ".R20." + ProbeEntry.TransducerKind.TRANS_G.toString();
        String paCode = kind + ".PA." + ProbeEntry.TransducerKind.TRANS_H.toString();
        // Each code goes to its own wrapper. SS-6C goes to buildDualProfile (buildLowRes plus
        // buildSsStream), SL-6C to buildLongRange, L25 to buildFineRes, R10 to buildCompoundB, P42
        // to buildCompoundA, EL84 to buildMidRes, R20 to buildCompoundC and PA to buildSsStream.
        // Every builder call makes new parameter blocks and a new pipeline, so the SS-6C and PA
        // entries each get their own buildSsStream result.
        ProbeEntry ssEntry = buildDualProfile(ssCode);
        ProbeEntry slEntry = wrapLongRange(slCode);
        ProbeEntry l25Entry = wrapFineRes(l25Code);
        ProbeEntry r10Entry = wrapCompoundB(r10Code);
        ProbeEntry p42Entry = wrapCompoundA(p42Code);
        ProbeEntry el84Entry = wrapMidRes(el84Code);
        ProbeEntry r20Entry = wrapCompoundC(r20Code);
        ProbeEntry paEntry = wrapPaStream(paCode);
        // A new ArrayList replaces whatever profiles held. The add order below fixes the indices
        // that getProfile serves, from 0 for the SS-6C entry to 7 for the PA entry, and also the
        // order that ProbeGroup receives in buildProfileSet.
        profiles = new ArrayList<>();
        profiles.add(ssEntry);
        profiles.add(slEntry);
        profiles.add(l25Entry);
        profiles.add(r10Entry);
        profiles.add(p42Entry);
        profiles.add(el84Entry);
        profiles.add(r20Entry);
        profiles.add(paEntry);
    }

    /**
     * Each call wraps a new ActiveResultReader around config and gives it a freshly built profile
     * tree. The ProbeEntry objects in that tree are the ones made once in the constructor, so
     * every session built here holds the same entries. If profiles were null or empty,
     * buildProfileSet returns null and that null is what reaches ProfileTreeAdapter.adapt. The
     * default OutputSettings gets a new Sl6cPrinter.ToneCurve before it is handed to the session,
     * and owner points back at this profile object.
     */
    @Override
    public ImagingSession createSession(ModuleConfig config) {
        ActiveResultReader session = new ActiveResultReader(config);
        session.setProfileTree(ProfileTreeAdapter.adapt(buildProfileSet()));
        OutputSettings output = OutputSettingsFactory.createDefault();
        output.toneCurve = new Sl6cPrinter.ToneCurve();
        session.setOutputSettings(output);
        session.owner = this;
        return session;
    }

    /**
     * Returns a DeviceConfig holding a new UsbImageDevice. It reads neither the spec fields nor
     * the profile list, so its result does not depend on construction order or on any session made
     * earlier.
     */
    @Override
    public ModuleConfig createSettings() {
        DeviceConfig config = new DeviceConfig();
        config.setDevice(new UsbImageDevice());
        return config;
    }

    @Override
    public ProbeEntry getProfile(int index) {
        // Valid indices run from 0 to profiles.size() - 1, which is 0 to 7 after construction. An
        // index of -1 or 8 returns null instead of throwing, so callers must check the result for
        // null.
        if (index < profiles.size() && index >= 0) {
            return (ProbeEntry) profiles.get(index);
        }
        return null;
    }

    /**
     * Builds the config used as the PA entry's default and as the second, BUILD_IN_PA config of
     * the SS-6C entry; each call makes new objects. Like buildLowRes, it sets no display block, no
     * view and no auto.steps. It keeps enabledA and enabledB off. It is the only builder whose
     * encoder uses order 3 with a single blend, switched on through setup(true, 48).
     */
    ProbeConfig3 buildSsStream(String setCode) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.baseValue = 0;
        sensor.angle = 1.3962634f;
        sensor.steered = false;
        sensor.lineCount = 128;
        sensor.sampleCount = 512;
        // Each frequencies[i] equals maxFrequency divided by counts[i]: 40000000 / 9 ≈ 4444444.44,
        // / 13 ≈ 3076923, / 16 = 2500000 and / 20 = 2000000. counts[i] is in turn depths[i] / 10
        // (90 → 9, 130 → 13), so a changed depth needs its count and frequency changed with it to
        // keep these ties.
        sensor.frequencies[0] = 4444444.444444f;
        sensor.frequencies[1] = 3076923f;
        sensor.frequencies[2] = 2500000f;
        sensor.frequencies[3] = 2000000f;
        // The chained assignment gives all four sizes one value, here 512, equal to sampleCount.
        // buildLowRes and buildCompoundB also use 512; the other five builders use 502.
        sensor.sizes[0] = sensor.sizes[1] = sensor.sizes[2] = sensor.sizes[3] = 512;
        sensor.depths[0] = 90f;
        sensor.depths[1] = 130f;
        sensor.depths[2] = 160f;
        sensor.depths[3] = 200f;
        sensor.maxFrequency = 40000000f;
        sensor.counts[0] = 9;
        sensor.counts[1] = 13;
        sensor.counts[2] = 16;
        sensor.counts[3] = 20;
        // Every builder in this class passes the same argument, 5, to a new CurveBuilder for its
        // curve.
        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams auto = new CameraParams.AutoExposureParams();
        auto.mode = 1;
        auto.channels = 1;
        // With channels = 1, only column 0 of rows 0 to 3 is filled. windowCount equals channels
        // here, as it does in every builder of this class, and windowsB repeats the same four
        // values.
        auto.windows[0][0] = 50;
        auto.windows[1][0] = 50;
        auto.windows[2][0] = 80;
        auto.windows[3][0] = 80;
        auto.windowCount = 1;
        auto.windowsB[0][0] = 50;
        auto.windowsB[1][0] = 50;
        auto.windowsB[2][0] = 80;
        auto.windowsB[3][0] = 80;
        auto.targetLevel = 3.3f;
        auto.gain = 4;

        CameraParams.BModeParams bParams = new CameraParams.BModeParams();
        bParams.mode = 1;
        bParams.rate = 4;
        // levels copy auto.windows' column-0 values (50, 50, 80, 80), and levelsB repeat them once
        // more. rows = 4 matches the four entries.
        bParams.levels[0] = 50;
        bParams.levels[1] = 50;
        bParams.levels[2] = 80;
        bParams.levels[3] = 80;
        bParams.frames = 20;
        bParams.window = 16;
        // width is two fifths of sampleCount, truncated: 512 * 2 / 5 = 204.8, stored as 204.
        // buildLowRes uses the same formula. The five builders with a display block use
        // sampleCount / 2, which gives 256.
        bParams.width = (int) ((sensor.sampleCount * 2.f) / 5);
        bParams.step = 16;
        bParams.lines = 64;
        // taps = 4 goes with the four freqs filled below, and stepCount = 4 goes with the four
        // freqsB entries. The builders that raise either count to 8 fill eight entries in the
        // matching array.
        bParams.taps = 4;
        bParams.freqs[0] = 1600;
        bParams.freqs[1] = 2000;
        bParams.freqs[2] = 3200;
        bParams.freqs[3] = 4000;
        bParams.gain = 2.5f;
        bParams.depth = 16;
        // patternCount equals the number of shifts filled, here one shift of 0, and patternCountB
        // counts shiftsB the same way. Every builder in this class keeps both pairings.
        bParams.patternCount = 1;
        bParams.shifts[0] = 0;
        bParams.rows = 4;
        bParams.levelsB[0] = 50;
        bParams.levelsB[1] = 50;
        bParams.levelsB[2] = 80;
        bParams.levelsB[3] = 80;
        bParams.stepCount = 4;
        bParams.freqsB[0] = 1600;
        bParams.freqsB[1] = 2500;
        bParams.freqsB[2] = 3200;
        bParams.freqsB[3] = 4000;
        bParams.stepB = 8;
        bParams.gainB = 2.5f;
        bParams.patternCountB = 1;
        bParams.shiftsB[0] = 0;
        // countC = 3 matches the three weights 255, 128 and 64, which every builder here sets to
        // the same values.
        bParams.countC = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = false;
        bParams.enabledB = false;

        // Each parameter block handed to ScanPlanBuilder is paired with its own On flag. display
        // and displayOn are left unset here. createSpectrum then names the resulting ProbeConfig3
        // by setCode.
        ScanPlanBuilder b = new ScanPlanBuilder();
        b.sensor = sensor;
        b.sensorOn = true;
        b.autoExposure = auto;
        b.autoExposureOn = true;
        b.bMode = bParams;
        b.bModeOn = true;
        ProbeConfig3 paramSet = b.createSpectrum(setCode);

        // The pipeline gets its parts after createSpectrum returns and is stored in
        // paramSet.engine at the end, so the returned config carries both the parameter graph and
        // the pipeline.
        ImagePipeline dp = new StandardImagePipeline();
        Geometry dsc = new Geometry();
        // Geometry gets one entry per scan mode. B and BM get (512, 128, 0); BC, BP and BD get
        // (sampleCount, lineCount, 32), which is (512, 128, 32). In builders with a display block,
        // the literal passed for B and BM equals dParams.width.
        dsc.add(ImagingTypes.ScanMode.MODE_B.toString(), sensor.sampleCount, 128, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BM.toString(), sensor.sampleCount, 128, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dp.dataSource = dsc;
        EncoderSettings acs = new EncoderSettings();
        // The single EncoderSettings instance configured here is passed both to
        // ParamTransform.wrap for compoundSource and to ProcessorWrapper.wrap for frameWriter.
        acs.passCount = 2;
        acs.order = 3;
        acs.blendCount = 1;
        acs.setup(true, 48);
        acs.enabled = true;
        dp.compoundSource = ParamTransform.wrap(acs);
        dp.frameWriter = ProcessorWrapper.wrap(acs);
        dp.outputSink = new Calibrator();
        dp.mapper = new SettingsPacketWriter();
        // SwitchableEnhancer gets 0 in the two builders without a display block and 1 in the five
        // builders that have one.
        dp.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(0);
        paramSet.engine = dp;

        return paramSet;
    }

    /**
     * Makes the PA entry from one buildSsStream config keyed setCode + "." + the DEFAULT
     * ConfigKind string. That config sits alone in a ChannelGroup whose first flag is true, as in
     * buildDualProfile and unlike the five single-builder wrappers. A FocusControl2 bound to the
     * config's mode graph under the DEFAULT bind kind becomes a child of the group, and the group
     * is the root of the entry's ParamGraph.
     */
    ProbeEntry wrapPaStream(String profileCode) {
        String subCfgName = profileCode + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 config = buildSsStream(subCfgName);
        ParamGraph mc = config.mode;
        List configList = new ArrayList<>();
        configList.add(config);

        ProbeNode items = new ChannelGroup(true, false, configList, false);
        FocusControl2 fc = new FocusControl2();
        fc.bind(mc, FocusControl2.BindKind.DEFAULT.toString());
        items.addChild(fc);

        ParamGraph tree = ParamGraph.of(items);

        // The entry is named by the bare profileCode, without the ConfigKind suffix, so the key
        // that buildProfileSet cuts from its name is the last segment of the code built in the
        // constructor.
        ProbeEntry pe = new ProbeEntry(profileCode, tree, config);
        return pe;
    }

    /**
     * Returns null for a null or empty profile list. Otherwise it wraps every entry in a new
     * ProbeGroup, with -1 as the last argument, and attaches a new TransducerModeResolver as a
     * child. It then links each entry's config under a key cut from the entry's name and roots the
     * result in a new ChannelSwitch. Each call makes a new tree, but the entries and their configs
     * are the same objects across calls.
     */
    public ParamGraph buildProfileSet() {
        if (profiles == null || profiles.size() <= 0) {
            return null;
        }
        ProbeNode children = new ProbeGroup(true, true, profiles, -1);
        LinkTable freqB = new TransducerModeResolver();
        children.addChild(freqB);

        // The unchecked cast to List<ProbeEntry> compiles, but any element that is not a
        // ProbeEntry would throw ClassCastException when the loop reaches it.
        for (ProbeEntry mc : (List<ProbeEntry>) profiles) {
            // The key is everything after the last dot, so a name "a.b.c" gives "c". A name with
            // no dot has lastIndexOf -1, and the whole name becomes the key. Entries whose names
            // end in the same segment produce the same key.
            String key = mc.getName().substring(mc.getName().lastIndexOf(".") + 1);
            freqB.link(mc.config, key);
        }
        ChannelSwitch link = new ChannelSwitch(true, true, false);
        ParamGraph alpha = ParamGraph.of(link, children);
        return alpha;
    }

    /**
     * Builds the default config of the SS-6C entry; buildDualProfile is its only caller. It has no
     * display block and no view, keeps enabledA and enabledB on, and uses three shift patterns (0,
     * 12, -12) for both B-mode sets. Its encoder is set up with setup(false, -1) and disabled, and
     * blendCount is left unset.
     */
    ProbeConfig3 buildLowRes(String setCode) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.baseValue = 60f;
        sensor.angle = 1.0471976f;
        sensor.steered = false;
        sensor.lineCount = 128;
        sensor.sampleCount = 512;
        // frequencies[i] again equals 40000000 / counts[i]: / 9 ≈ 4444444.44, / 16 = 2500000, / 24
        // ≈ 1666666.67 and / 30 ≈ 1333333.33. The counts are depths / 10 (300 → 30).
        sensor.frequencies[0] = 4444444.444444f;
        sensor.frequencies[1] = 2500000f;
        sensor.frequencies[2] = 1666666.6666f;
        sensor.frequencies[3] = 1333333.3333f;
        sensor.sizes[0] = sensor.sizes[1] = sensor.sizes[2] = sensor.sizes[3] = 512;
        sensor.depths[0] = 90f;
        sensor.depths[1] = 160f;
        sensor.depths[2] = 240f;
        sensor.depths[3] = 300f;
        sensor.maxFrequency = 40000000f;
        sensor.counts[0] = 9;
        sensor.counts[1] = 16;
        sensor.counts[2] = 24;
        sensor.counts[3] = 30;
        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams auto = new CameraParams.AutoExposureParams();
        auto.mode = 1;
        auto.channels = 1;
        // Single channel, with column 0 rising 20, 60, 100, 140 across rows 0 to 3. windowsB,
        // bParams.levels and levelsB all copy this ladder.
        auto.windows[0][0] = 20;
        auto.windows[1][0] = 60;
        auto.windows[2][0] = 100;
        auto.windows[3][0] = 140;
        auto.windowCount = 1;
        auto.windowsB[0][0] = 20;
        auto.windowsB[1][0] = 60;
        auto.windowsB[2][0] = 100;
        auto.windowsB[3][0] = 140;
        auto.targetLevel = 3.2f;
        auto.gain = 5;

        CameraParams.BModeParams bParams = new CameraParams.BModeParams();
        bParams.mode = 1;
        bParams.rate = 4;
        bParams.levels[0] = 20;
        bParams.levels[1] = 60;
        bParams.levels[2] = 100;
        bParams.levels[3] = 140;
        bParams.frames = 20;
        bParams.window = 16;
        bParams.width = (int) ((sensor.sampleCount * 2.f) / 5);
        bParams.step = 16;
        bParams.lines = 64;
        bParams.taps = 4;
        bParams.freqs[0] = 800;
        bParams.freqs[1] = 1250;
        bParams.freqs[2] = 1600;
        bParams.freqs[3] = 2500;
        bParams.gain = 2.5f;
        bParams.depth = 16;
        // Three patterns with shifts 0, 12 and -12; patternCountB and shiftsB repeat them below.
        bParams.patternCount = 3;
        bParams.shifts[0] = 0;
        bParams.shifts[1] = 12;
        bParams.shifts[2] = -12;
        bParams.rows = 4;
        bParams.levelsB[0] = 20;
        bParams.levelsB[1] = 60;
        bParams.levelsB[2] = 100;
        bParams.levelsB[3] = 140;
        bParams.stepCount = 4;
        bParams.freqsB[0] = 1250;
        bParams.freqsB[1] = 1600;
        bParams.freqsB[2] = 2000;
        bParams.freqsB[3] = 2500;
        bParams.stepB = 8;
        bParams.gainB = 2.5f;
        bParams.patternCountB = 3;
        bParams.shiftsB[0] = 0;
        bParams.shiftsB[1] = 12;
        bParams.shiftsB[2] = -12;
        bParams.countC = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = true;
        bParams.enabledB = true;

        ScanPlanBuilder builder = new ScanPlanBuilder();
        builder.sensor = sensor;
        builder.sensorOn = true;
        builder.autoExposure = auto;
        builder.autoExposureOn = true;
        builder.bMode = bParams;
        builder.bModeOn = true;
        ProbeConfig3 paramSet = builder.createSpectrum(setCode);

        ImagePipeline dp = new StandardImagePipeline();
        // Geometry.create(512, 128, 32) builds the geometry in one call. The other builders add
        // each scan mode separately instead, with B and BM getting their own literal.
        Geometry dsc = Geometry.create(sensor.sampleCount, sensor.lineCount, 32);
        dp.dataSource = dsc;
        EncoderSettings acs = new EncoderSettings();
        acs.passCount = 2;
        acs.order = 2;
        acs.setup(false, -1);
        acs.enabled = false;
        dp.compoundSource = ParamTransform.wrap(acs);
        dp.frameWriter = ProcessorWrapper.wrap(acs);
        dp.outputSink = new Calibrator();
        dp.mapper = new SettingsPacketWriter();
        dp.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(0);
        paramSet.engine = dp;

        return paramSet;
    }

    /**
     * Builds the EL84 config. Unlike the unsteered builders, it sets steered, a zoomLevel, and an
     * angle derived from the same 64f through MathUtil.ratioToAngle, so the two literals must
     * change together. It also adds a display block 256 wide, two auto-exposure channels,
     * eight-entry freqs and freqsB, and a view built from per-frequency scale factors.
     */
    ProbeConfig3 buildMidRes(String setCode) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.baseValue = 100000f;
        sensor.angle = MathUtil.ratioToAngle(64f);
        sensor.steered = true;
        sensor.zoomLevel = 64f;
        sensor.lineCount = 128;
        sensor.sampleCount = 512;
        // frequencies[i] equals 40000000 / counts[i]: / 4 = 10000000, / 6 ≈ 6666666.67, / 8 =
        // 5000000 and / 10 = 4000000. The counts are depths / 10 (40 → 4).
        sensor.frequencies[0] = 10000000f;
        sensor.frequencies[1] = 6666666.6666f;
        sensor.frequencies[2] = 5000000f;
        sensor.frequencies[3] = 4000000f;
        sensor.sizes[0] = sensor.sizes[1] = sensor.sizes[2] = sensor.sizes[3] = 502;
        sensor.depths[0] = 40f;
        sensor.depths[1] = 60f;
        sensor.depths[2] = 80f;
        sensor.depths[3] = 100f;
        sensor.maxFrequency = 40000000f;
        sensor.counts[0] = 4;
        sensor.counts[1] = 6;
        sensor.counts[2] = 8;
        sensor.counts[3] = 10;
        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams auto = new CameraParams.AutoExposureParams();
        auto.mode = 0;
        auto.channels = 2;
        // Two channels: each row holds a pair in columns 0 and 1, for example (10, 20) in row 0,
        // and windowCount = 2 matches channels. windowsB repeats all eight values.
        auto.windows[0][0] = 10;
        auto.windows[0][1] = 20;
        auto.windows[1][0] = 10;
        auto.windows[1][1] = 30;
        auto.windows[2][0] = 15;
        auto.windows[2][1] = 40;
        auto.windows[3][0] = 15;
        auto.windows[3][1] = 50;
        auto.windowCount = 2;
        auto.windowsB[0][0] = 10;
        auto.windowsB[0][1] = 20;
        auto.windowsB[1][0] = 10;
        auto.windowsB[1][1] = 30;
        auto.windowsB[2][0] = 15;
        auto.windowsB[2][1] = 40;
        auto.windowsB[3][0] = 15;
        auto.windowsB[3][1] = 50;
        auto.targetLevel = 6.5f;
        auto.gain = 8;
        // steps = 3 pairs with the three stepOffsets 0, 7 and -7, the same values as the B-mode
        // shifts below. Every builder that sets steps fills exactly that many offsets.
        auto.steps = 3;
        auto.stepOffsets[0] = 0;
        auto.stepOffsets[1] = 7;
        auto.stepOffsets[2] = -7;

        CameraParams.BModeParams bParams = new CameraParams.BModeParams();
        bParams.mode = 0;
        bParams.rate = 4;
        bParams.levels[0] = 10;
        bParams.levels[1] = 20;
        bParams.levels[2] = 30;
        bParams.levels[3] = 50;
        bParams.frames = 10;
        bParams.window = 16;
        // sampleCount / 2 gives 256 for 512. This is twice the 128 of lineCount and matches
        // dParams.width below.
        bParams.width = (int) (sensor.sampleCount / 2);
        bParams.step = 16;
        bParams.lines = 64;
        // taps = 8 matches the eight freqs filled below at indices 0 to 7. stepCount = 8 likewise
        // matches the eight freqsB entries.
        bParams.taps = 8;
        bParams.freqs[0] = 1250;
        bParams.freqs[1] = 1600;
        bParams.freqs[2] = 3200;
        bParams.freqs[3] = 4000;
        bParams.freqs[4] = 2500;
        bParams.freqs[5] = 3200;
        bParams.freqs[6] = 4000;
        bParams.freqs[7] = 6400;
        bParams.gain = 5;
        bParams.depth = 16;
        bParams.patternCount = 3;
        bParams.shifts[0] = 0;
        bParams.shifts[1] = 7;
        bParams.shifts[2] = -7;
        bParams.rows = 4;
        bParams.levelsB[0] = 10;
        bParams.levelsB[1] = 20;
        bParams.levelsB[2] = 30;
        bParams.levelsB[3] = 50;
        bParams.stepCount = 8;
        bParams.freqsB[0] = 1250;
        bParams.freqsB[1] = 2000;
        bParams.freqsB[2] = 3200;
        bParams.freqsB[3] = 4000;
        bParams.freqsB[4] = 2500;
        bParams.freqsB[5] = 4000;
        bParams.freqsB[6] = 6400;
        bParams.freqsB[7] = 8000;
        bParams.stepB = 8;
        bParams.gainB = 5;
        bParams.patternCountB = 3;
        bParams.shiftsB[0] = 0;
        bParams.shiftsB[1] = 7;
        bParams.shiftsB[2] = -7;
        bParams.countC = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = true;
        bParams.enabledB = true;
        // The display block has width 256 and height 128. Its width is reused as the MODE_B width
        // passed to view.addMode, and the Geometry gives B and BM the same 256.
        CameraParams.DisplayParams dParams = new CameraParams.DisplayParams();
        dParams.width = 256;
        dParams.height = 128;
        dParams.pitch = 32;
        dParams.rows = 128;
        dParams.step = 32;

        ScanPlanBuilder builder = new ScanPlanBuilder();
        builder.sensor = sensor;
        builder.sensorOn = true;
        builder.autoExposure = auto;
        builder.autoExposureOn = true;
        builder.bMode = bParams;
        builder.bModeOn = true;
        builder.display = dParams;
        builder.displayOn = true;
        ProbeConfig3 paramSet = builder.createSpectrum(setCode);

        ImagePipeline dp = new StandardImagePipeline();

        Geometry dsc = new Geometry();
        // B and BM get 256 here, matching dParams.width. BC, BP and BD keep lineCount 128 with 32.
        dsc.add(ImagingTypes.ScanMode.MODE_B.toString(), sensor.sampleCount, 256, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BM.toString(), sensor.sampleCount, 256, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dp.dataSource = dsc;

        EncoderSettings acs = new EncoderSettings();
        acs.passCount = 2;
        acs.order = 2;
        acs.blendCount = 2;
        acs.setup(false, -1);
        acs.enabled = false;
        dp.compoundSource = ParamTransform.wrap(acs);
        dp.frameWriter = ProcessorWrapper.wrap(acs);
        dp.outputSink = new Calibrator();
        dp.mapper = new SettingsPacketWriter();
        dp.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(1);
        ViewUtils view = new ViewUtils();

        // per-frequency scale factors for the view
        float frequency = 0;
        // lambda[i] is 770000 / frequencies[i], computed in double and narrowed to float: 770000 /
        // 10000000 = 0.077, / 6666666.67 ≈ 0.1155, / 5000000 = 0.154 and / 4000000 = 0.1925. Only
        // the first four frequencies are read, matching the four set above. A frequency left at 0
        // would give Infinity rather than an exception, because this is floating-point division.
        float[] lambda = new float[4];
        for (int i = 0; i < 4; i++) {
            frequency = sensor.frequencies[i];
            lambda[i] = (float) (770000.0 / frequency);
        }
        // configure and addMode receive the same baseValue, angle, lambda array and the literals 7
        // and 1. Where configure takes lineCount (128), addMode registers MODE_B with
        // dParams.width (256).
        view.configure(sensor.lineCount, sensor.sampleCount, sensor.baseValue, sensor.angle,
                7, lambda, 1);
        view.addMode(ImagingTypes.ScanMode.MODE_B.toString(), dParams.width, sensor.sampleCount,
                sensor.baseValue, sensor.angle, 7, lambda, 1);
        // dp.view is set only by the five builders with a display block. buildSsStream and
        // buildLowRes leave it unset.
        dp.view = view;

        paramSet.engine = dp;

        return paramSet;
    }

    /**
     * Builds the L25 config. It is steered, with zoomLevel and ratioToAngle both given 25.6,
     * frequencies starting at 20000000, depths from 20 to 100, two exposure channels and five
     * shift patterns. Its frequency, depth and count values are the same as buildLongRange's. Its
     * display block, pipeline layout and view setup follow buildMidRes.
     */
    ProbeConfig3 buildFineRes(String entryKey) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.baseValue = 100000f;
        sensor.angle = MathUtil.ratioToAngle(25.6f);
        sensor.steered = true;
        sensor.zoomLevel = 25.6f;
        sensor.lineCount = 128;
        sensor.sampleCount = 512;
        sensor.frequencies[0] = 20000000f;
        sensor.frequencies[1] = 10000000f;
        sensor.frequencies[2] = 6666666.6666f;
        sensor.frequencies[3] = 4000000f;
        sensor.sizes[0] = sensor.sizes[1] = sensor.sizes[2] = sensor.sizes[3] = 502;
        sensor.depths[0] = 20f;
        sensor.depths[1] = 40f;
        sensor.depths[2] = 60f;
        sensor.depths[3] = 100f;
        sensor.maxFrequency = 40000000f;
        sensor.counts[0] = 2;
        sensor.counts[1] = 4;
        sensor.counts[2] = 6;
        sensor.counts[3] = 8;
        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams auto = new CameraParams.AutoExposureParams();
        auto.mode = 0;
        auto.channels = 2;
        auto.windows[0][0] = 6;
        auto.windows[0][1] = 12;
        auto.windows[1][0] = 12;
        auto.windows[1][1] = 20;
        auto.windows[2][0] = 12;
        auto.windows[2][1] = 25;
        auto.windows[3][0] = 15;
        auto.windows[3][1] = 30;
        auto.windowCount = 2;
        auto.windowsB[0][0] = 6;
        auto.windowsB[0][1] = 12;
        auto.windowsB[1][0] = 12;
        auto.windowsB[1][1] = 20;
        auto.windowsB[2][0] = 12;
        auto.windowsB[2][1] = 25;
        auto.windowsB[3][0] = 15;
        auto.windowsB[3][1] = 30;
        auto.targetLevel = 10f;
        // A fractional gain of 13.2 is assigned here, and buildCompoundA assigns 3.6, so auto.gain
        // must be a floating-point field.
        auto.gain = 13.2f;
        auto.steps = 3;
        auto.stepOffsets[0] = 0;
        auto.stepOffsets[1] = 7;
        auto.stepOffsets[2] = -7;

        CameraParams.BModeParams bParams = new CameraParams.BModeParams();
        bParams.mode = 0;
        bParams.rate = 4;
        bParams.levels[0] = 9;
        bParams.levels[1] = 15;
        bParams.levels[2] = 25;
        bParams.levels[3] = 30;
        bParams.frames = 10;
        bParams.window = 16;
        bParams.width = (int) (sensor.sampleCount / 2);
        bParams.step = 16;
        bParams.lines = 64;
        bParams.taps = 8;
        bParams.freqs[0] = 1250;
        bParams.freqs[1] = 1600;
        bParams.freqs[2] = 3200;
        bParams.freqs[3] = 4000;
        bParams.freqs[4] = 2500;
        bParams.freqs[5] = 3200;
        bParams.freqs[6] = 4000;
        bParams.freqs[7] = 6400;
        bParams.gain = 8;
        bParams.depth = 16;
        // Five patterns with shifts 0, 7, 12, -7 and -12, mirrored by patternCountB and shiftsB.
        // auto.steps stays at 3 with offsets 0, 7 and -7.
        bParams.patternCount = 5;
        bParams.shifts[0] = 0;
        bParams.shifts[1] = 7;
        bParams.shifts[2] = 12;
        bParams.shifts[3] = -7;
        bParams.shifts[4] = -12;
        bParams.rows = 4;
        bParams.levelsB[0] = 9;
        bParams.levelsB[1] = 15;
        bParams.levelsB[2] = 25;
        bParams.levelsB[3] = 30;
        bParams.stepCount = 8;
        bParams.freqsB[0] = 1250;
        bParams.freqsB[1] = 2000;
        bParams.freqsB[2] = 3200;
        bParams.freqsB[3] = 4000;
        bParams.freqsB[4] = 2500;
        bParams.freqsB[5] = 4000;
        bParams.freqsB[6] = 6400;
        bParams.freqsB[7] = 8000;
        bParams.stepB = 8;
        bParams.gainB = 8;
        bParams.patternCountB = 5;
        bParams.shiftsB[0] = 0;
        bParams.shiftsB[1] = 7;
        bParams.shiftsB[2] = 12;
        bParams.shiftsB[3] = -7;
        bParams.shiftsB[4] = -12;
        bParams.countC = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = true;
        bParams.enabledB = true;
        CameraParams.DisplayParams dParams = new CameraParams.DisplayParams();
        dParams.width = 256;
        dParams.height = 128;
        dParams.pitch = 32;
        dParams.rows = 128;
        dParams.step = 32;

        ScanPlanBuilder scanBuilder = new ScanPlanBuilder();
        scanBuilder.sensor = sensor;
        scanBuilder.sensorOn = true;
        scanBuilder.autoExposure = auto;
        scanBuilder.autoExposureOn = true;
        scanBuilder.bMode = bParams;
        scanBuilder.bModeOn = true;
        scanBuilder.display = dParams;
        scanBuilder.displayOn = true;
        ProbeConfig3 paramSet = scanBuilder.createSpectrum(entryKey);

        ImagePipeline dp = new StandardImagePipeline();

        Geometry dsc = new Geometry();
        dsc.add(ImagingTypes.ScanMode.MODE_B.toString(), sensor.sampleCount, 256, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BM.toString(), sensor.sampleCount, 256, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dp.dataSource = dsc;

        EncoderSettings acs = new EncoderSettings();
        acs.passCount = 2;
        acs.order = 2;
        acs.blendCount = 2;
        acs.setup(false, -1);
        acs.enabled = false;
        dp.compoundSource = ParamTransform.wrap(acs);
        dp.frameWriter = ProcessorWrapper.wrap(acs);
        dp.outputSink = new Calibrator();
        dp.mapper = new SettingsPacketWriter();
        dp.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(1);
        ViewUtils view = new ViewUtils();

        // per-frequency scale factors for the view
        float frequency = 0;
        // 770000 / 20000000 = 0.0385, / 10000000 = 0.077, / 6666666.67 ≈ 0.1155 and / 4000000 =
        // 0.1925.
        float[] lambda = new float[4];
        for (int i = 0; i < 4; i++) {
            frequency = sensor.frequencies[i];
            lambda[i] = (float) (770000.0 / frequency);
        }
        view.configure(sensor.lineCount, sensor.sampleCount, sensor.baseValue, sensor.angle,
                7, lambda, 1);
        view.addMode(ImagingTypes.ScanMode.MODE_B.toString(), dParams.width, sensor.sampleCount,
                sensor.baseValue, sensor.angle, 7, lambda, 1);
        dp.view = view;

        paramSet.engine = dp;

        return paramSet;
    }

    /**
     * Builds the P42 config. It is unsteered with a fixed angle literal, baseValue 0, a single
     * exposure channel, one shift pattern and a display block 128 wide. After createSpectrum it
     * disables the COMPOUND feature node when that node is an ApertureItem. Its encoder is still
     * set up with setup(true, 48) and enabled, making it the only builder with a display block
     * whose encoder is on.
     */
    ProbeConfig3 buildCompoundA(String entryKey) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.baseValue = 0f;
        sensor.angle = 1.3962634f;
        sensor.steered = false;
        sensor.lineCount = 128;
        sensor.sampleCount = 512;
        // frequencies[i] equals 40000000 / counts[i]: / 9 ≈ 4444444.44, / 14 ≈ 2857142.86, / 16 =
        // 2500000 and / 20 = 2000000. The counts are depths / 10 (140 → 14).
        sensor.frequencies[0] = 4444444.444444f;
        sensor.frequencies[1] = 2857142.857143f;
        sensor.frequencies[2] = 2500000f;
        sensor.frequencies[3] = 2000000f;
        sensor.sizes[0] = sensor.sizes[1] = sensor.sizes[2] = sensor.sizes[3] = 502;
        sensor.depths[0] = 90f;
        sensor.depths[1] = 140f;
        sensor.depths[2] = 160f;
        sensor.depths[3] = 200f;
        sensor.maxFrequency = 40000000f;
        sensor.counts[0] = 9;
        sensor.counts[1] = 14;
        sensor.counts[2] = 16;
        sensor.counts[3] = 20;
        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams auto = new CameraParams.AutoExposureParams();
        auto.mode = 0;
        auto.channels = 1;
        auto.windows[0][0] = 50;
        auto.windows[1][0] = 50;
        auto.windows[2][0] = 80;
        auto.windows[3][0] = 80;
        auto.windowCount = 1;
        auto.windowsB[0][0] = 50;
        auto.windowsB[1][0] = 50;
        auto.windowsB[2][0] = 80;
        auto.windowsB[3][0] = 80;
        auto.targetLevel = 3.3f;
        auto.gain = 3.6f;
        // A single exposure step with offset 0, matching the single B-mode shift below.
        auto.steps = 1;
        auto.stepOffsets[0] = 0;

        CameraParams.BModeParams bParams = new CameraParams.BModeParams();
        bParams.mode = 0;
        bParams.rate = 4;
        bParams.levels[0] = 50;
        bParams.levels[1] = 50;
        bParams.levels[2] = 80;
        bParams.levels[3] = 80;
        bParams.frames = 10;
        bParams.window = 16;
        bParams.width = (int) (sensor.sampleCount / 2);
        bParams.step = 16;
        bParams.lines = 64;
        bParams.taps = 4;
        bParams.freqs[0] = 800;
        bParams.freqs[1] = 2000;
        bParams.freqs[2] = 3200;
        bParams.freqs[3] = 4000;
        bParams.gain = 2.5f;
        bParams.depth = 16;
        bParams.patternCount = 1;
        bParams.shifts[0] = 0;
        bParams.rows = 4;
        bParams.levelsB[0] = 50;
        bParams.levelsB[1] = 50;
        bParams.levelsB[2] = 80;
        bParams.levelsB[3] = 80;
        bParams.stepCount = 4;
        bParams.freqsB[0] = 1600;
        bParams.freqsB[1] = 2500;
        bParams.freqsB[2] = 3200;
        bParams.freqsB[3] = 4000;
        bParams.stepB = 8;
        bParams.gainB = 2.5f;
        bParams.patternCountB = 1;
        bParams.shiftsB[0] = 0;
        bParams.countC = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = true;
        bParams.enabledB = true;
        CameraParams.DisplayParams dParams = new CameraParams.DisplayParams();
        // Display width 128 here, half of the 256 used by the steered builders and by
        // buildCompoundB. The Geometry below uses the same 128 for B and BM.
        dParams.width = 128;
        dParams.height = 128;
        dParams.pitch = 32;
        dParams.rows = 128;
        dParams.step = 32;

        ScanPlanBuilder scanBuilder = new ScanPlanBuilder();
        scanBuilder.sensor = sensor;
        scanBuilder.sensorOn = true;
        scanBuilder.autoExposure = auto;
        scanBuilder.autoExposureOn = true;
        scanBuilder.bMode = bParams;
        scanBuilder.bModeOn = true;
        scanBuilder.display = dParams;
        scanBuilder.displayOn = true;
        ProbeConfig3 paramSet = scanBuilder.createSpectrum(entryKey);
        // If the lookup yields null, or a node that is not an ApertureItem, the instanceof test
        // fails and nothing is disabled, without an exception at this step. The cast to ProbeNode
        // happens before the test, so a non-null value of another type would throw
        // ClassCastException.
        ProbeNode compound = (ProbeNode) paramSet.mode.nodes.get(ImagingTypes.ImageFeature.COMPOUND.toString());
        if (compound instanceof ApertureItem) {
            ApertureItem ci = (ApertureItem) compound;
            ci.setEnabled(false);
        }

        ImagePipeline dp = new StandardImagePipeline();

        Geometry dsc = new Geometry();
        dsc.add(ImagingTypes.ScanMode.MODE_B.toString(), sensor.sampleCount, 128, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BM.toString(), sensor.sampleCount, 128, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dp.dataSource = dsc;

        EncoderSettings acs = new EncoderSettings();
        acs.passCount = 2;
        acs.order = 2;
        acs.blendCount = 2;
        acs.setup(true, 48);
        acs.enabled = true;
        dp.compoundSource = ParamTransform.wrap(acs);
        dp.frameWriter = ProcessorWrapper.wrap(acs);
        dp.outputSink = new Calibrator();
        dp.mapper = new SettingsPacketWriter();
        dp.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(1);
        ViewUtils view = new ViewUtils();

        // per-frequency scale factors for the view
        float frequency = 0;
        // 770000 / 4444444.44 ≈ 0.17325, / 2857142.86 ≈ 0.2695, / 2500000 = 0.308 and / 2000000 =
        // 0.385.
        float[] lambda = new float[4];
        for (int i = 0; i < 4; i++) {
            frequency = sensor.frequencies[i];
            lambda[i] = (float) (770000.0 / frequency);
        }
        view.configure(sensor.lineCount, sensor.sampleCount, sensor.baseValue, sensor.angle,
                7, lambda, 1);
        view.addMode(ImagingTypes.ScanMode.MODE_B.toString(), dParams.width, sensor.sampleCount,
                sensor.baseValue, sensor.angle, 7, lambda, 1);
        dp.view = view;

        paramSet.engine = dp;

        return paramSet;
    }

    /**
     * Builds the R10 config. It is unsteered, uses 2.6354473, the largest of the literal angles in
     * this class, and baseValue 10. It shares the 20000000-to-4000000 frequency set with
     * buildFineRes, but its last count is 10. It has two exposure channels, a single shift
     * pattern, eight-entry freqs, and sizes of 512 rather than 502. It disables an ApertureItem
     * COMPOUND node as buildCompoundA does, but keeps its encoder off with setup(false, -1).
     */
    ProbeConfig3 buildCompoundB(String entryKey) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.baseValue = 10f;
        sensor.angle = 2.6354473f;
        sensor.steered = false;
        sensor.lineCount = 128;
        sensor.sampleCount = 512;
        // Here frequencies[i] × counts[i] = 40000000 for all four pairs: 20000000 × 2, 10000000 ×
        // 4, 6666666.67 × 6 and 4000000 × 10. The counts are depths / 10 (100 → 10).
        sensor.frequencies[0] = 20000000f;
        sensor.frequencies[1] = 10000000f;
        sensor.frequencies[2] = 6666666.6666f;
        sensor.frequencies[3] = 4000000f;
        sensor.sizes[0] = sensor.sizes[1] = sensor.sizes[2] = sensor.sizes[3] = 512;
        sensor.depths[0] = 20f;
        sensor.depths[1] = 40f;
        sensor.depths[2] = 60f;
        sensor.depths[3] = 100f;
        sensor.maxFrequency = 40000000f;
        sensor.counts[0] = 2;
        sensor.counts[1] = 4;
        sensor.counts[2] = 6;
        sensor.counts[3] = 10;
        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams auto = new CameraParams.AutoExposureParams();
        auto.mode = 0;
        auto.channels = 2;
        auto.windows[0][0] = 6;
        auto.windows[0][1] = 12;
        auto.windows[1][0] = 12;
        auto.windows[1][1] = 20;
        auto.windows[2][0] = 15;
        auto.windows[2][1] = 25;
        auto.windows[3][0] = 20;
        auto.windows[3][1] = 40;
        auto.windowCount = 2;
        auto.windowsB[0][0] = 6;
        auto.windowsB[0][1] = 12;
        auto.windowsB[1][0] = 12;
        auto.windowsB[1][1] = 20;
        auto.windowsB[2][0] = 15;
        auto.windowsB[2][1] = 25;
        auto.windowsB[3][0] = 20;
        auto.windowsB[3][1] = 40;
        auto.targetLevel = 6.5f;
        auto.gain = 8;
        auto.steps = 1;
        auto.stepOffsets[0] = 0;

        CameraParams.BModeParams bParams = new CameraParams.BModeParams();
        bParams.mode = 0;
        bParams.rate = 4;
        // In this two-channel builder, the B-mode levels 12, 20, 30, 40 are set on their own
        // rather than copied from one auto-exposure column. Columns 0 and 1 hold 6, 12, 15, 20 and
        // 12, 20, 25, 40.
        bParams.levels[0] = 12;
        bParams.levels[1] = 20;
        bParams.levels[2] = 30;
        bParams.levels[3] = 40;
        bParams.frames = 10;
        bParams.window = 16;
        bParams.width = (int) (sensor.sampleCount / 2);
        bParams.step = 16;
        bParams.lines = 64;
        bParams.taps = 8;
        bParams.freqs[0] = 1250;
        bParams.freqs[1] = 1600;
        bParams.freqs[2] = 3200;
        bParams.freqs[3] = 4000;
        bParams.freqs[4] = 2500;
        bParams.freqs[5] = 3200;
        bParams.freqs[6] = 4000;
        bParams.freqs[7] = 6400;
        bParams.gain = 5;
        bParams.depth = 16;
        bParams.patternCount = 1;
        bParams.shifts[0] = 0;
        bParams.rows = 4;
        bParams.levelsB[0] = 12;
        bParams.levelsB[1] = 20;
        bParams.levelsB[2] = 30;
        bParams.levelsB[3] = 40;
        bParams.stepCount = 8;
        bParams.freqsB[0] = 1250;
        bParams.freqsB[1] = 2000;
        bParams.freqsB[2] = 3200;
        bParams.freqsB[3] = 4000;
        bParams.freqsB[4] = 2500;
        bParams.freqsB[5] = 4000;
        bParams.freqsB[6] = 6400;
        bParams.freqsB[7] = 8000;
        bParams.stepB = 8;
        bParams.gainB = 5;
        bParams.patternCountB = 1;
        bParams.shiftsB[0] = 0;
        bParams.countC = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = true;
        bParams.enabledB = true;
        CameraParams.DisplayParams dParams = new CameraParams.DisplayParams();
        dParams.width = 256;
        dParams.height = 128;
        dParams.pitch = 32;
        dParams.rows = 128;
        dParams.step = 32;

        ScanPlanBuilder scanBuilder = new ScanPlanBuilder();
        scanBuilder.sensor = sensor;
        scanBuilder.sensorOn = true;
        scanBuilder.autoExposure = auto;
        scanBuilder.autoExposureOn = true;
        scanBuilder.bMode = bParams;
        scanBuilder.bModeOn = true;
        scanBuilder.display = dParams;
        scanBuilder.displayOn = true;
        ProbeConfig3 paramSet = scanBuilder.createSpectrum(entryKey);
        // Same lookup and guard as in buildCompoundA: a missing node, or one of another ProbeNode
        // type, is skipped.
        ProbeNode compound = (ProbeNode) paramSet.mode.nodes.get(ImagingTypes.ImageFeature.COMPOUND.toString());
        if (compound instanceof ApertureItem) {
            ApertureItem ci = (ApertureItem) compound;
            ci.setEnabled(false);
        }

        ImagePipeline dp = new StandardImagePipeline();

        Geometry dsc = new Geometry();
        dsc.add(ImagingTypes.ScanMode.MODE_B.toString(), sensor.sampleCount, 256, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BM.toString(), sensor.sampleCount, 256, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dp.dataSource = dsc;

        EncoderSettings acs = new EncoderSettings();
        acs.passCount = 2;
        acs.order = 2;
        acs.blendCount = 2;
        acs.setup(false, -1);
        acs.enabled = false;
        dp.compoundSource = ParamTransform.wrap(acs);
        dp.frameWriter = ProcessorWrapper.wrap(acs);
        dp.outputSink = new Calibrator();
        dp.mapper = new SettingsPacketWriter();
        dp.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(1);
        ViewUtils view = new ViewUtils();

        // per-frequency scale factors for the view
        float frequency = 0;
        // The frequencies match buildFineRes, so lambda comes out the same: 0.0385, 0.077, about
        // 0.1155 and 0.1925.
        float[] lambda = new float[4];
        for (int i = 0; i < 4; i++) {
            frequency = sensor.frequencies[i];
            lambda[i] = (float) (770000.0 / frequency);
        }
        view.configure(sensor.lineCount, sensor.sampleCount, sensor.baseValue, sensor.angle,
                7, lambda, 1);
        view.addMode(ImagingTypes.ScanMode.MODE_B.toString(), dParams.width, sensor.sampleCount,
                sensor.baseValue, sensor.angle, 7, lambda, 1);
        dp.view = view;

        paramSet.engine = dp;

        return paramSet;
    }

    /**
     * Builds the R20 config. It is unsteered with baseValue 20 and has the deepest depth set of
     * the three compound builders (90 to 240). It has a single exposure channel, three shifts (0,
     * 12, -12) and a display block 128 wide. It keeps enabledA and enabledB off like
     * buildSsStream, disables an ApertureItem COMPOUND node like the other compound builders, and
     * leaves its encoder off.
     */
    ProbeConfig3 buildCompoundC(String entryKey) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.baseValue = 20f;
        sensor.angle = 1.7627825f;
        sensor.steered = false;
        sensor.lineCount = 128;
        sensor.sampleCount = 512;
        // frequencies[i] equals 40000000 / counts[i]: / 9 ≈ 4444444.44, / 14 ≈ 2857142.86, / 19 ≈
        // 2105263.16 and / 24 ≈ 1666666.67. The counts are depths / 10 (190 → 19).
        sensor.frequencies[0] = 4444444.444444f;
        sensor.frequencies[1] = 2857142.857143f;
        sensor.frequencies[2] = 2105263.157895f;
        sensor.frequencies[3] = 1666666.666667f;
        sensor.sizes[0] = sensor.sizes[1] = sensor.sizes[2] = sensor.sizes[3] = 502;
        sensor.depths[0] = 90f;
        sensor.depths[1] = 140f;
        sensor.depths[2] = 190f;
        sensor.depths[3] = 240f;
        sensor.maxFrequency = 40000000f;
        sensor.counts[0] = 9;
        sensor.counts[1] = 14;
        sensor.counts[2] = 19;
        sensor.counts[3] = 24;
        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams auto = new CameraParams.AutoExposureParams();
        auto.mode = 0;
        auto.channels = 1;
        // Single channel rising 20, 60, 100, 140, copied into windowsB, bParams.levels and
        // levelsB: the same ladder as buildLowRes.
        auto.windows[0][0] = 20;
        auto.windows[1][0] = 60;
        auto.windows[2][0] = 100;
        auto.windows[3][0] = 140;
        auto.windowCount = 1;
        auto.windowsB[0][0] = 20;
        auto.windowsB[1][0] = 60;
        auto.windowsB[2][0] = 100;
        auto.windowsB[3][0] = 140;
        auto.targetLevel = 3.3f;
        auto.gain = 4f;
        auto.steps = 1;
        auto.stepOffsets[0] = 0;

        CameraParams.BModeParams bParams = new CameraParams.BModeParams();
        bParams.mode = 0;
        bParams.rate = 4;
        bParams.levels[0] = 20;
        bParams.levels[1] = 60;
        bParams.levels[2] = 100;
        bParams.levels[3] = 140;
        bParams.frames = 10;
        bParams.window = 16;
        bParams.width = (int) (sensor.sampleCount / 2);
        bParams.step = 16;
        bParams.lines = 64;
        bParams.taps = 4;
        bParams.freqs[0] = 800;
        bParams.freqs[1] = 1250;
        bParams.freqs[2] = 1600;
        bParams.freqs[3] = 2500;
        bParams.gain = 2.5f;
        bParams.depth = 16;
        bParams.patternCount = 3;
        bParams.shifts[0] = 0;
        bParams.shifts[1] = 12;
        bParams.shifts[2] = -12;
        bParams.rows = 4;
        bParams.levelsB[0] = 20;
        bParams.levelsB[1] = 60;
        bParams.levelsB[2] = 100;
        bParams.levelsB[3] = 140;
        bParams.stepCount = 4;
        bParams.freqsB[0] = 1250;
        bParams.freqsB[1] = 1600;
        bParams.freqsB[2] = 2000;
        bParams.freqsB[3] = 2500;
        bParams.stepB = 8;
        bParams.gainB = 2.5f;
        bParams.patternCountB = 3;
        bParams.shiftsB[0] = 0;
        bParams.shiftsB[1] = 12;
        bParams.shiftsB[2] = -12;
        bParams.countC = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = false;
        bParams.enabledB = false;
        CameraParams.DisplayParams dParams = new CameraParams.DisplayParams();
        dParams.width = 128;
        dParams.height = 128;
        dParams.pitch = 32;
        dParams.rows = 128;
        dParams.step = 32;

        ScanPlanBuilder scanBuilder = new ScanPlanBuilder();
        scanBuilder.sensor = sensor;
        scanBuilder.sensorOn = true;
        scanBuilder.autoExposure = auto;
        scanBuilder.autoExposureOn = true;
        scanBuilder.bMode = bParams;
        scanBuilder.bModeOn = true;
        scanBuilder.display = dParams;
        scanBuilder.displayOn = true;
        ProbeConfig3 paramSet = scanBuilder.createSpectrum(entryKey);
        // Same COMPOUND lookup and guard as the other compound builders; nothing happens unless
        // the node is an ApertureItem.
        ProbeNode compound = (ProbeNode) paramSet.mode.nodes.get(ImagingTypes.ImageFeature.COMPOUND.toString());
        if (compound instanceof ApertureItem) {
            ApertureItem ci = (ApertureItem) compound;
            ci.setEnabled(false);
        }

        ImagePipeline dp = new StandardImagePipeline();

        Geometry dsc = new Geometry();
        dsc.add(ImagingTypes.ScanMode.MODE_B.toString(), sensor.sampleCount, 128, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BM.toString(), sensor.sampleCount, 128, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dp.dataSource = dsc;

        EncoderSettings acs = new EncoderSettings();
        acs.passCount = 2;
        acs.order = 2;
        acs.blendCount = 2;
        acs.setup(false, -1);
        acs.enabled = false;
        dp.compoundSource = ParamTransform.wrap(acs);
        dp.frameWriter = ProcessorWrapper.wrap(acs);
        dp.outputSink = new Calibrator();
        dp.mapper = new SettingsPacketWriter();
        dp.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(1);
        ViewUtils view = new ViewUtils();

        // per-frequency scale factors for the view
        float frequency = 0;
        // 770000 / 4444444.44 ≈ 0.17325, / 2857142.86 ≈ 0.2695, / 2105263.16 ≈ 0.36575 and /
        // 1666666.67 = 0.462.
        float[] lambda = new float[4];
        for (int i = 0; i < 4; i++) {
            frequency = sensor.frequencies[i];
            lambda[i] = (float) (770000.0 / frequency);
        }
        view.configure(sensor.lineCount, sensor.sampleCount, sensor.baseValue, sensor.angle,
                7, lambda, 1);
        view.addMode(ImagingTypes.ScanMode.MODE_B.toString(), dParams.width, sensor.sampleCount,
                sensor.baseValue, sensor.angle, 7, lambda, 1);
        dp.view = view;

        paramSet.engine = dp;

        return paramSet;
    }

    /**
     * Builds the SL-6C config. It is steered, with zoomLevel and ratioToAngle both given 38.4, and
     * shares buildFineRes's frequencies, depths and counts. It differs from buildFineRes in its
     * exposure windows, target level 7.5, gain 10, taps = 4 with four freqs while stepCount stays
     * 8, and a fractional B-mode gain of 20/3.
     */
    ProbeConfig3 buildLongRange(String entryKey) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.baseValue = 100000f;
        sensor.angle = MathUtil.ratioToAngle(38.4f);
        sensor.steered = true;
        sensor.zoomLevel = 38.4f;
        sensor.lineCount = 128;
        sensor.sampleCount = 512;
        sensor.frequencies[0] = 20000000f;
        sensor.frequencies[1] = 10000000f;
        sensor.frequencies[2] = 6666666.6666f;
        sensor.frequencies[3] = 4000000f;
        sensor.sizes[0] = sensor.sizes[1] = sensor.sizes[2] = sensor.sizes[3] = 502;
        sensor.depths[0] = 20f;
        sensor.depths[1] = 40f;
        sensor.depths[2] = 60f;
        sensor.depths[3] = 100f;
        sensor.maxFrequency = 40000000f;
        sensor.counts[0] = 2;
        sensor.counts[1] = 4;
        sensor.counts[2] = 6;
        sensor.counts[3] = 8;
        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams auto = new CameraParams.AutoExposureParams();
        auto.mode = 0;
        auto.channels = 2;
        auto.windows[0][0] = 6;
        auto.windows[0][1] = 15;
        auto.windows[1][0] = 9;
        auto.windows[1][1] = 20;
        auto.windows[2][0] = 12;
        auto.windows[2][1] = 25;
        auto.windows[3][0] = 15;
        auto.windows[3][1] = 30;
        auto.windowCount = 2;
        // This is the only builder in this class whose windowsB differs from windows. Row 0 here
        // is (4, 9), against (6, 15) above.
        auto.windowsB[0][0] = 4;
        auto.windowsB[0][1] = 9;
        auto.windowsB[1][0] = 9;
        auto.windowsB[1][1] = 15;
        auto.windowsB[2][0] = 9;
        auto.windowsB[2][1] = 20;
        auto.windowsB[3][0] = 12;
        auto.windowsB[3][1] = 25;
        auto.targetLevel = 7.5f;
        auto.gain = 10f;
        auto.steps = 3;
        auto.stepOffsets[0] = 0;
        auto.stepOffsets[1] = 7;
        auto.stepOffsets[2] = -7;

        CameraParams.BModeParams bParams = new CameraParams.BModeParams();
        bParams.mode = 0;
        bParams.rate = 4;
        bParams.levels[0] = 6;
        bParams.levels[1] = 12;
        bParams.levels[2] = 20;
        bParams.levels[3] = 25;
        bParams.frames = 10;
        bParams.window = 16;
        bParams.width = (int) (sensor.sampleCount / 2);
        bParams.step = 16;
        bParams.lines = 64;
        // taps = 4 pairs with the four freqs below, while stepCount = 8 pairs with eight freqsB,
        // so the two B-mode frequency lists have different lengths here.
        bParams.taps = 4;
        bParams.freqs[0] = 1250;
        bParams.freqs[1] = 2000;
        bParams.freqs[2] = 3200;
        bParams.freqs[3] = 4000;
        // 20f / 3 is float division, about 6.6667; gainB gets the same value below.
        bParams.gain = 20f / 3;
        bParams.depth = 16;
        bParams.patternCount = 5;
        bParams.shifts[0] = 0;
        bParams.shifts[1] = 7;
        bParams.shifts[2] = 12;
        bParams.shifts[3] = -7;
        bParams.shifts[4] = -12;
        bParams.rows = 4;
        bParams.levelsB[0] = 6;
        bParams.levelsB[1] = 12;
        bParams.levelsB[2] = 20;
        bParams.levelsB[3] = 25;
        bParams.stepCount = 8;
        bParams.freqsB[0] = 1250;
        bParams.freqsB[1] = 2000;
        bParams.freqsB[2] = 3200;
        bParams.freqsB[3] = 4000;
        bParams.freqsB[4] = 2500;
        bParams.freqsB[5] = 4000;
        bParams.freqsB[6] = 6400;
        bParams.freqsB[7] = 8000;
        bParams.stepB = 8;
        bParams.gainB = 20f / 3;
        bParams.patternCountB = 5;
        bParams.shiftsB[0] = 0;
        bParams.shiftsB[1] = 7;
        bParams.shiftsB[2] = 12;
        bParams.shiftsB[3] = -7;
        bParams.shiftsB[4] = -12;
        bParams.countC = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = true;
        bParams.enabledB = true;
        CameraParams.DisplayParams dParams = new CameraParams.DisplayParams();
        dParams.width = 256;
        dParams.height = 128;
        dParams.pitch = 32;
        dParams.rows = 128;
        dParams.step = 32;

        ScanPlanBuilder scanBuilder = new ScanPlanBuilder();
        scanBuilder.sensor = sensor;
        scanBuilder.sensorOn = true;
        scanBuilder.autoExposure = auto;
        scanBuilder.autoExposureOn = true;
        scanBuilder.bMode = bParams;
        scanBuilder.bModeOn = true;
        scanBuilder.display = dParams;
        scanBuilder.displayOn = true;
        ProbeConfig3 paramSet = scanBuilder.createSpectrum(entryKey);

        ImagePipeline dp = new StandardImagePipeline();
        Geometry dsc = new Geometry();
        dsc.add(ImagingTypes.ScanMode.MODE_B.toString(), sensor.sampleCount, 256, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BM.toString(), sensor.sampleCount, 256, 0);
        dsc.add(ImagingTypes.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dsc.add(ImagingTypes.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.lineCount, 32);
        dp.dataSource = dsc;

        EncoderSettings acs = new EncoderSettings();
        acs.passCount = 2;
        acs.order = 2;
        acs.blendCount = 2;
        acs.setup(false, -1);
        acs.enabled = false;
        dp.compoundSource = ParamTransform.wrap(acs);
        dp.frameWriter = ProcessorWrapper.wrap(acs);
        dp.outputSink = new Calibrator();
        dp.mapper = new SettingsPacketWriter();
        dp.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(1);
        ViewUtils view = new ViewUtils();

        // per-frequency scale factors for the view
        float frequency = 0;
        // The frequencies match buildFineRes, so lambda is again 0.0385, 0.077, about 0.1155 and
        // 0.1925.
        float[] lambda = new float[4];
        for (int i = 0; i < 4; i++) {
            frequency = sensor.frequencies[i];
            lambda[i] = (float) (770000.0 / frequency);
        }
        view.configure(sensor.lineCount, sensor.sampleCount, sensor.baseValue, sensor.angle,
                7, lambda, 1);
        view.addMode(ImagingTypes.ScanMode.MODE_B.toString(), dParams.width, sensor.sampleCount,
                sensor.baseValue, sensor.angle, 7, lambda, 1);
        dp.view = view;

        paramSet.engine = dp;

        return paramSet;
    }

    /**
     * Builds the SS-6C entry from two configs: buildLowRes under setCode + "." + the DEFAULT
     * string, and buildSsStream under setCode + "." + the BUILD_IN_PA string. Only the first goes
     * into the ChannelGroup. FocusControl2 is bound to both mode graphs, each under its matching
     * bind kind, and both configs are passed to ProbeEntry. Each builder call creates its own
     * parameter blocks and pipeline.
     */
    ProbeEntry buildDualProfile(String setCode) {
        String keyA = setCode + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        String keyB = setCode + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();

        ProbeConfig3 config = buildLowRes(keyA);
        ProbeConfig3 configB = buildSsStream(keyB);

        ParamGraph mc = config.mode;
        ParamGraph mcB = configB.mode;
        List configList = new ArrayList<>();
        configList.add(config);

        // The first flag is true here and in wrapPaStream, and false in the five single-builder
        // wrappers. The group's list holds only the DEFAULT config.
        ProbeNode items = new ChannelGroup(true, false, configList, false);
        FocusControl2 fc = new FocusControl2();
        fc.bind(mc, FocusControl2.BindKind.DEFAULT.toString());
        fc.bind(mcB, FocusControl2.BindKind.BUILD_IN_PA.toString());
        items.addChild(fc);

        ParamGraph tree = ParamGraph.of(items);

        // The entry is named by the bare setCode, and both configs travel with it, the DEFAULT one
        // first.
        ProbeEntry pe = new ProbeEntry(setCode, tree, config, configB);
        return pe;
    }

    /**
     * Makes the EL84 entry from one buildMidRes config keyed setCode + "." + the DEFAULT
     * ConfigKind string. The five single-config wrappers from here down share one shape. Each
     * builds a one-element ChannelGroup with its first flag false and adds a FocusControl2 bound
     * to the config's mode graph under the DEFAULT bind kind. The group becomes the root of a
     * ParamGraph, and the result is a ProbeEntry named by setCode.
     */
    ProbeEntry wrapMidRes(String setCode) {
        String key = setCode + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();

        ProbeConfig3 config = buildMidRes(key);

        ParamGraph mc = config.mode;
        List configList = new ArrayList<>();
        configList.add(config);

        ProbeNode items = new ChannelGroup(false, false, configList, false);
        FocusControl2 fc = new FocusControl2();
        fc.bind(mc, FocusControl2.BindKind.DEFAULT.toString());
        items.addChild(fc);

        ParamGraph tree = ParamGraph.of(items);

        ProbeEntry pe = new ProbeEntry(setCode, tree, config);
        return pe;
    }

    /**
     * Same shape as wrapMidRes, using buildFineRes for the L25 entry.
     */
    ProbeEntry wrapFineRes(String setCode) {
        String key = setCode + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 config = buildFineRes(key);

        ParamGraph mc = config.mode;
        List configList = new ArrayList<>();
        configList.add(config);

        ProbeNode items = new ChannelGroup(false, false, configList, false);
        FocusControl2 fc = new FocusControl2();
        fc.bind(mc, FocusControl2.BindKind.DEFAULT.toString());
        items.addChild(fc);

        ParamGraph tree = ParamGraph.of(items);

        ProbeEntry pe = new ProbeEntry(setCode, tree, config);
        return pe;
    }

    /**
     * Same shape as wrapMidRes, using buildLongRange for the SL-6C entry.
     */
    ProbeEntry wrapLongRange(String setCode) {
        String key = setCode + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 config = buildLongRange(key);

        ParamGraph mc = config.mode;
        List configList = new ArrayList<>();
        configList.add(config);

        ProbeNode items = new ChannelGroup(false, false, configList, false);
        FocusControl2 fc = new FocusControl2();
        fc.bind(mc, FocusControl2.BindKind.DEFAULT.toString());
        items.addChild(fc);

        ParamGraph tree = ParamGraph.of(items);

        ProbeEntry pe = new ProbeEntry(setCode, tree, config);
        return pe;
    }

    /**
     * Same shape as wrapMidRes, using buildCompoundA for the P42 entry. Its COMPOUND node may
     * already be disabled when the group is built.
     */
    ProbeEntry wrapCompoundA(String setCode) {
        String key = setCode + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 config = buildCompoundA(key);

        ParamGraph mc = config.mode;
        List configList = new ArrayList<>();
        configList.add(config);

        ProbeNode items = new ChannelGroup(false, false, configList, false);
        FocusControl2 fc = new FocusControl2();
        fc.bind(mc, FocusControl2.BindKind.DEFAULT.toString());
        items.addChild(fc);

        ParamGraph tree = ParamGraph.of(items);

        ProbeEntry pe = new ProbeEntry(setCode, tree, config);
        return pe;
    }

    /**
     * Same shape as wrapMidRes, using buildCompoundB for the R10 entry.
     */
    ProbeEntry wrapCompoundB(String setCode) {
        String key = setCode + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 config = buildCompoundB(key);

        ParamGraph mc = config.mode;
        List configList = new ArrayList<>();
        configList.add(config);

        ProbeNode items = new ChannelGroup(false, false, configList, false);
        FocusControl2 fc = new FocusControl2();
        fc.bind(mc, FocusControl2.BindKind.DEFAULT.toString());
        items.addChild(fc);

        ParamGraph tree = ParamGraph.of(items);

        ProbeEntry pe = new ProbeEntry(setCode, tree, config);
        return pe;
    }

    /**
     * Same shape as wrapMidRes, using buildCompoundC for the R20 entry, the seventh of the eight
     * profiles in list order.
     */
    ProbeEntry wrapCompoundC(String setCode) {
        String key = setCode + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3 config = buildCompoundC(key);

        ParamGraph mc = config.mode;
        List configList = new ArrayList<>();
        configList.add(config);

        ProbeNode items = new ChannelGroup(false, false, configList, false);
        FocusControl2 fc = new FocusControl2();
        fc.bind(mc, FocusControl2.BindKind.DEFAULT.toString());
        items.addChild(fc);

        ParamGraph tree = ParamGraph.of(items);

        ProbeEntry pe = new ProbeEntry(setCode, tree, config);
        return pe;
    }
}
