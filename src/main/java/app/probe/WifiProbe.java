/*
 * Describes a Wi-Fi probe: the constructor derives a device name and channel from the identifier,
 * builds one probe entry carrying a full imaging configuration, then assembles the parameter
 * pipeline from it. buildPipeline reads probes.get(0), so the entry list must exist before it
 * runs. createJob gives each session a freshly built pipeline plus the steering table and compound
 * parameter builder from the nested classes. The nested classes turn line and sample codes into
 * steering degrees and split raw frame bytes into image and extra sections by scan mode.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WifiProbe extends ProbeBase {

    /**
     * Example: for "ab X-12" the first space is at index 2, so channelId is 'X' and the suffix
     * starts at index 5, giving deviceName "WLP12". Without a space indexOf returns -1, so the
     * suffix starts at index 2 and channelId is the first character.
     */
    WifiProbe(String identifier) {
        String prefix = "WLP";
        int splitIndex = identifier.indexOf(" ");
        String suffix = identifier.substring(splitIndex + 3);
        deviceName = (prefix + suffix).toUpperCase();
        this.model = "SL-5P";
        channelId = (identifier.charAt(splitIndex + 1));
        this.id = identifier;
        // The entry name joins the Wi-Fi probe type, the channel key and the TRANS_DEFAULT entry
        // key with dots.
        ProbeEntry entry = this.createProbe(ProbeType.PROBE_WIFI.toString() + "."
                + getChannelKey() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
        // The list is filled before buildPipeline runs, since that method reads its first element.
        probes = new ArrayList<>();
        probes.add(entry);
        pipeline = this.buildPipeline();
    }

    @Override
    public ImagingSession createJob(Config config) {
        ProbeSession session = new ProbeSession(config);
        ParamStore store = ResultRegistry.fromPipeline(this.buildPipeline());
        session.setParameterStore(store);
        SessionStorage storage = SessionStorageFactory.create();
        storage.steerTable = new SteerDegreeTable();
        storage.compoundParams = new CompoundParams();
        // The storage carries the steering table and compound parameter builder defined below.
        session.setStorage(storage);
        session.probe = this;
        return session;
    }

    @Override
    protected Config createSession() {
        return new TransportImpl();
    }

    public ParamGraph buildPipeline() {

        // Option list over the probe entries starting at index 0; the link table under it ties the
        // first entry's config to the default link key.
        ProbeNode channelList = new OptionListParam(false, false, this.probes, 0);

        LinkTable linkTable = new LinkTable();

        channelList.addChild(linkTable);
        ProbeEntry entry = (ProbeEntry) this.probes.get(0);

        linkTable.add(entry.config, LinkTable.LinkKind.TRANS_DEFAULT.toString());

        AutoControl autoControl = new AutoControl(true, true, false);

        // The channel passed here comes from ProbeBase.channelOf applied to the identifier.
        WifiChannelConfig config = new WifiChannelConfig(true,
                false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(),
                ProbeBase.channelOf(this.id));

        return ParamGraph.of(config, autoControl, channelList);
    }


    ProbeEntry createProbe(String displayName) {
        // The settings key is the display name with the default config kind appended after a dot.
        ProbeConfig3 settings = this.buildSettings(displayName + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());

        ParamGraph graph = settings.mode;
        List<ProbeConfig3> variants = new ArrayList<>();
        variants.add(settings);
        // A group holding exactly one settings variant; the focus control is bound to that
        // variant's mode graph and added beneath the group.
        ProbeNode params = new ChannelGroup(false, false, variants, false);
        FocusControl2 focus = new FocusControl2();
        focus.bind(graph, FocusControl2.BindKind.DEFAULT.toString());
        params.addChild(focus);
        ParamGraph graph2 = ParamGraph.of(params);

        // buildPipeline later reads entry.config from the entry returned here.
        return new ProbeEntry(displayName, graph2, settings);
    }


    /**
     * Builds a fixed imaging profile from four parameter blocks, each marked enabled, passes the
     * key to profile.build, then attaches a frame processor with its parser, encoder wrappers and
     * filter banks.
     */
    ProbeConfig3 buildSettings(String key) {
        ImagingConfig.BaseParams imaging = new ImagingConfig.BaseParams();
        imaging.enabled = true;
        imaging.frequency = 38.4f;
        imaging.depth = 128;
        imaging.width = 512;
        imaging.limit = 100000;
        imaging.ratio = (MathUtil.ratioToAngle(38.4f));
        imaging.thresholds[0] = 20000000f;
        imaging.thresholds[1] = 10000000f;
        imaging.thresholds[2] = 6666666.5f;
        imaging.thresholds[3] = 4000000f;
        imaging.indices[0] = 502;
        imaging.indices[1] = 502;
        imaging.indices[2] = 502;
        imaging.indices[3] = 502;
        imaging.gains[0] = 20f;
        imaging.gains[1] = 40f;
        imaging.gains[2] = 60f;
        imaging.gains[3] = 100f;
        imaging.scale = 40000000f;
        imaging.steps[0] = 2;
        imaging.steps[1] = 4;
        imaging.steps[2] = 6;
        imaging.steps[3] = 8;
        imaging.curve = new CurveBuilder(5).build();
        ImagingConfig.SpreadParams spread = new ImagingConfig.SpreadParams();
        spread.start = 0;
        spread.count = 2;
        spread.primary[0][0] = 6f;
        spread.primary[0][1] = 15f;
        spread.primary[1][0] = 9f;
        spread.primary[1][1] = 20f;
        spread.primary[2][0] = 12f;
        spread.primary[2][1] = 25f;
        spread.primary[3][0] = 15f;
        spread.primary[3][1] = 30f;
        spread.secondaryCount = 2;
        spread.secondary[0][0] = 4f;
        spread.secondary[0][1] = 9f;
        spread.secondary[1][0] = 9f;
        spread.secondary[1][1] = 15f;
        spread.secondary[2][0] = 9f;
        spread.secondary[2][1] = 20f;
        spread.secondary[3][0] = 12f;
        spread.secondary[3][1] = 25f;
        spread.rangeA = 7.5f;
        spread.rangeB = 10f;
        // stepCount 9 matches the nine steering offsets set below, the same angles CompoundParams
        // can return.
        spread.stepCount = 9;
        spread.offsets[0] = 0;
        spread.offsets[1] = 7;
        spread.offsets[2] = 12;
        spread.offsets[3] = -7;
        spread.offsets[4] = -12;
        spread.offsets[5] = 18;
        spread.offsets[6] = -18;
        spread.offsets[7] = 24;
        spread.offsets[8] = -24;
        ImagingConfig.AuxParams aux = new ImagingConfig.AuxParams();
        aux.start = 0;
        aux.count = 4;
        aux.levels[0] = 6f;
        aux.levels[1] = 12f;
        aux.levels[2] = 20f;
        aux.levels[3] = 25f;
        aux.sizeA = 10;
        aux.sizeB = 16;
        // Half of imaging.width: 512 / 2 = 256.
        aux.halfWidth = imaging.width / 2;
        aux.sizeC = 16;
        aux.sizeD = 64;
        aux.countB = 4;
        aux.freqs[0] = 1250;
        aux.freqs[1] = 2000;
        aux.freqs[2] = 3200;
        aux.freqs[3] = 4000;
        aux.ratioB = 6.6666665f;
        aux.sizeE = 16;
        // countC matches the five offsets filled next, as countE does for offsets2.
        aux.countC = 5;
        aux.offsets[0] = 0;
        aux.offsets[1] = 7;
        aux.offsets[2] = 12;
        aux.offsets[3] = -7;
        aux.offsets[4] = -12;
        aux.countD = 4;
        aux.levels2[0] = 6f;
        aux.levels2[1] = 12f;
        aux.levels2[2] = 20f;
        aux.levels2[3] = 25f;
        aux.sizeF = 8;
        aux.freqs2[0] = 1250;
        aux.freqs2[1] = 2000;
        aux.freqs2[2] = 3200;
        aux.freqs2[3] = 4000;
        aux.freqs2[4] = 2500;
        aux.freqs2[5] = 4000;
        aux.freqs2[6] = 6400;
        aux.freqs2[7] = 8000;
        aux.sizeG = 8;
        aux.ratioC = 6.6666665f;
        aux.countE = 5;
        aux.offsets2[0] = 0;
        aux.offsets2[1] = 7;
        aux.offsets2[2] = 12;
        aux.offsets2[3] = -7;
        aux.offsets2[4] = -12;
        aux.countF = 3;
        aux.tones[0] = 255;
        aux.tones[1] = 128;
        aux.tones[2] = 64;
        aux.enabledA = true;
        aux.enabledB = true;
        ImagingConfig.SizeParams size = new ImagingConfig.SizeParams();
        size.width = 256;
        size.height = 128;
        size.stepA = 32;
        size.stepB = 128;
        size.stepC = 32;
        ImagingConfig profile = new ImagingConfig();
        profile.base = imaging;
        profile.baseEnabled = true;
        profile.spread = spread;
        profile.spreadEnabled = true;
        profile.aux = aux;
        profile.auxEnabled = true;
        profile.size = size;
        profile.sizeEnabled = true;
        ProbeConfig3 flow = profile.build(key);
        // The compound node may be absent or have no target; only when both exist is its aperture
        // item switched on.
        ProbeNode condition = (ProbeNode) flow.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (condition != null && condition.getTarget() != null) {
            ApertureItem prep = (ApertureItem) condition.getTarget();
            prep.setEnabled(true);
        }
        FrameProcessor processor = new FrameProcessor();
        processor.dataSource = new RawDataParser();
        // The encoder is configured and then disabled, yet still wrapped as both the compound
        // source and the frame writer.
        EncoderSettings encoder = new EncoderSettings();
        encoder.bits = 2;
        encoder.lines = 2;
        encoder.configure(false, -1);
        encoder.enabled = false;
        processor.compoundSource = ParamTransform.wrap(encoder);
        processor.frameWriter = ProcessorWrapper.wrap(encoder);
        processor.outputSink = new Calibrator();
        processor.mapper = new ProbeCommandBuilder();
        processor.imageEnhancer = new Tuner.TunerMode(1);
        CompounderRegistry reset = new CompounderRegistry();
        // postCond[i] = 770000 / thresholds[i], giving 0.0385, 0.077, about 0.1155 and 0.1925 for
        // the four thresholds.
        float[] postCond = new float[4];
        for (int i = 0; i < 4; i++) {
            postCond[i] = (float) (770000.0 / imaging.thresholds[i]);
        }
        // The master bank takes imaging.depth (128) as its first size; bankB takes size.width
        // (256) and one shared instance serves both B and BM modes.
        ChannelFilterBank channelFilter = new ChannelFilterBank(imaging.depth, imaging.width, imaging.limit, imaging.ratio, 7f, postCond, 1f);
        ChannelFilterBank bankB = new ChannelFilterBank(size.width, imaging.width, imaging.limit, imaging.ratio, 7f, postCond, 1f, 0.15f, false);
        reset.registerMaster(channelFilter);
        reset.register(bankB, ProbeConstants.ScanMode.MODE_B.toString());
        reset.register(bankB, ProbeConstants.ScanMode.MODE_BM.toString());
        processor.compoundFilter = reset;
        flow.engine = processor;
        return flow;
    }


    static class CompoundParams implements ParamsProvider {

        @Override
        public Map buildParams(int lineIndex, int packetIndex) {
            Map<String, Object> result = new HashMap<>();
            boolean hasCompound = false;

            if ((lineIndex & 0x80) > 0) {
                hasCompound = true;
                result.put("compound_enabled", true);
            }

            if ((lineIndex & 0x40) > 0) {
                hasCompound = true;
                result.put("biopsy_enhance_enabled", true);
            }

            float degree = 0f;

            if (hasCompound) {
                // bits 2..5 select the steering angle
                degree = switch ((lineIndex & 0x3C) >> 2) {
                    case 0x01 -> 7f;
                    case 0x02 -> 12f;
                    case 0x03 -> -7f;
                    case 0x04 -> -12f;
                    case 0x05 -> 18f;
                    case 0x06 -> -18f;
                    case 0x07 -> 24f;
                    case 0x08 -> -24f;
                    default -> degree;
                };
            }

            result.put("compound_steer_degree", degree);
            return result;
        }
    }

    static class SteerDegreeTable implements GainCurve {

        @Override
        public float steerDegree(int linePos, int sampleIndex) {

            float deg = 0f;

            if (sampleIndex == 0x80) {
                deg = 0f;
            } else if (sampleIndex == 0x88) {
                deg = -7f;
            } else if (sampleIndex == 0x90) {
                deg = -12f;
            } else if (sampleIndex == 0x88) {
                deg = 7f;
            } else if (sampleIndex == 0x90) {
                deg = 12f;
            } else if (sampleIndex == 0x98) {
                deg = -18f;
            } else if (sampleIndex == 0xA0) {
                deg = 18f;
            } else if (sampleIndex == 0xA8) {
                deg = -24f;
            } else if (sampleIndex == 0xB0) {
                deg = 24f;
            }

            return deg;
        }
    }

    static class RawDataParser extends ImageSizeUtil {

        @Override
        public String[] getNames() {
            return super.getNames();
        }

        @Override
        public Map splitRaw(byte[] raw, String modeKey) {
            int graySize = 128 * 512 * 2;
            Map<String, Object> parsed = new HashMap<>();
            byte[] graySection;
            byte[] usbnSection;

            // B/BM frames carry one 512-byte block of needle data after the image
            if (modeKey.equals(ProbeConstants.ScanMode.MODE_B.toString())
                    || modeKey.equals(ProbeConstants.ScanMode.MODE_BM.toString())) {
                // Integer division lets up to 511 trailing bytes pass: any length from 131584 to
                // 132095 gives 257 blocks, and bytes past the needle block are dropped.
                if (raw.length / 512 != 256 + 1) return null;

                graySection = new byte[graySize];
                usbnSection = new byte[512];
                System.arraycopy(raw, 0, graySection, 0, graySize);
                System.arraycopy(raw, graySize, usbnSection, 0, 512);
                parsed.put("b_data", graySection);
                Map<String, Object> miscs = new HashMap<>();
                miscs.put("needle_data", usbnSection);
                parsed.put("miscs", miscs);
            } else {
                // Other modes take 160 or 161 blocks: 65536 image bytes (128 blocks) then 16384
                // suffix bytes (32 blocks), so a 161st block is ignored.
                if ((raw.length / 512 == 160) || (raw.length / 512 == 160 + 1)) {
                    graySection = new byte[128 * 512];
                    usbnSection = new byte[1024 * 16];
                    System.arraycopy(raw, 0, graySection, 0, 128 * 512);
                    System.arraycopy(raw, 128 * 512, usbnSection, 0, 1024 * 16);
                    parsed.put("b_data", graySection);
                    parsed.put("suffix_data", usbnSection);
                } else {
                    return null;
                }
            }

            return parsed;
        }
    }
}
