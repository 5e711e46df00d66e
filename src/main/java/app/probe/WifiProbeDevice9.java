/*
 * Describes another probe model built like UsbProbeDevice. It adds a frame decoder that splits raw
 * bytes per scan mode, and a gain curve placed in each session's storage. The constructor sets
 * name and letter from the address, builds the single probe entry, then the pipeline that links to
 * it. createStageConfig also adds display parameters, enables the compound item when present and
 * sizes the decoder per mode. It registers two filter banks in a shared compound registry, one as
 * master and one for the B and BM modes.
 */
package app.probe;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WifiProbeDevice9 extends ProbeBase {
    /**
     * Decoder that keeps the base keys and splits a frame's bytes into named parts according to
     * the scan mode.
     */
    static class ImageDecoder extends ImageSizeUtil {
        @Override
        public String[] keys() {
            return super.keys();
        }

        /**
         * Returns a map with b_data plus either miscs holding needle_data or suffix_data, or null
         * with a log line when the length does not fit; a null mode throws, since equals is called
         * on it.
         */
        @Override
        public Map decode(byte[] bytes, String mode) {
            Map<String, Object> map = new HashMap<>();

            if (mode.equals(ProbeConstants.ScanMode.MODE_B.toString()) || mode.equals(ProbeConstants.ScanMode.MODE_BM.toString())) {
                // 256 image blocks of 512 bytes followed by one needle block
                if (bytes.length / 512 == 257) {
                    byte[] bytesB = new byte[256 * 512];
                    byte[] needleData = new byte[2 * 256];

                    System.arraycopy(bytes, 0, bytesB, 0, bytesB.length);
                    System.arraycopy(bytes, bytesB.length, needleData, 0, needleData.length);

                    map.put("b_data", bytesB);

                    Map<String, Object> miscs = new HashMap<>();
                    miscs.put("needle_data", needleData);
                    map.put("miscs", miscs);
                    return map;
                }

                Log.e("TTTT", " b error: " + bytes.length);
                return null;
            }

            // Other modes: B image followed by the colour suffix
            if (bytes.length / 512 == 160 || bytes.length / 512 == 161) {
                byte[] bytesB = new byte[256 * 256];
                byte[] bytesColor = new byte[4096 * 4];

                System.arraycopy(bytes, 0, bytesB, 0, bytesB.length);
                System.arraycopy(bytes, bytesB.length, bytesColor, 0, bytesColor.length);

                map.put("b_data", bytesB);
                map.put("suffix_data", bytesColor);
                return map;
            }

            Log.e("TTTT", " color error: " + bytes.length);
            return null;
        }

    }

    /**
     * Gain curve that ignores the line index and returns 7 at depth 144, -7 at depth 160 and 0 at
     * every other depth.
     */
    static class GainCompensation implements GainCurve {

        @Override
        public float gainAt(int lineIndex, int depth) {
            if (depth == 144)
                return 7;
            else if (depth == 160)
                return -7;
            return 0;
        }
    }

    @Override
    protected Config createConfig() {
        // A plain DefaultConfig, unlike the USB device's session controller.
        return new DefaultConfig();
    }

    WifiProbeDevice9(String address) {
        // Same address rule as the USB device: for "ab c-12" the name is "WHP12" and the letter
        // 'c'. At least two characters must follow the first space.
        int pos = address.indexOf(" ");

        deviceName = ("WHP" + address.substring(pos + 3)).toUpperCase();
        model = "SH-2P";
        letter = (address.charAt(pos + 1));
        this.address = address;
        String key = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
        // Entries are filled before createPipeline, which reads the first entry.
        entries = new ArrayList<>();
        ProbeEntry entry = createProbeEntry(key);
        entries.add(entry);

        pipeline = createPipeline();
    }

    @Override
    public ImagingSession createSession(Config config) {
        ProbeSession session = new ProbeSession(config);
        // The parameter store uses a new pipeline, not the pipeline field. Storage is a fresh
        // component config carrying the gain compensation curve and a compound params provider.
        session.setParameterStore(ResultRegistry.fromPipeline(createPipeline()));

        ProbeConfig probeConfig = ComponentFactory.create();
        probeConfig.decoder = new GainCompensation();
        probeConfig.store = new ParamProviders.CompoundParamsProvider();

        session.setStorage(probeConfig);
        session.probe = this;
        return session;
    }

    public ParamGraph createPipeline() {
        // Same three roots as the USB device, but the entries sit in an option list and the probe
        // selector is a plain AutoControl.
        ProbeNode transSel = new OptionListParam(false, false, entries, 0);

        LinkTable transLink = new LinkTable();
        transSel.addChild(transLink);

        ProbeEntry entry0 = (ProbeEntry) entries.get(0);
        transLink.link(entry0.config, LinkTable.LinkKind.TRANS_DEFAULT.toString());

        WifiChannelConfig rootNode = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.parseAddress(this.address));
        AutoControl probeSel = new AutoControl(true, true, false);

        return ParamGraph.of(rootNode, probeSel, transSel);
    }

    ProbeEntry createProbeEntry(String key) {
        // The stage config's mode graph is bound into a focus link under a channel group. The
        // entry keeps the new group graph and the config.
        ProbeConfig3 config = createStageConfig(key + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph graph = config.mode;
        List nodes = new ArrayList<>();
        nodes.add(config);
        ProbeNode focusSel = new ChannelGroup(false, false, nodes, false);

        FocusControl2 focusLink = new FocusControl2();
        focusLink.bindTo(graph, FocusControl2.FocusKind.DEFAULT.toString());
        focusSel.addChild(focusLink);
        graph = ParamGraph.of(focusSel);
        ProbeEntry entry = new ProbeEntry(key, graph, config);
        return entry;
    }

    ProbeConfig3 createStageConfig(String key) {
        final CameraParams.SensorParams p1 = new CameraParams.SensorParams();
        p1.frequency = 100000.000f;
        p1.angle = MathUtil.ratioToAngle(19.2f);
        p1.enabled = true;
        p1.ratio = 19.2f;
        p1.lines = 128;
        p1.samples = 512;

        p1.speeds[0] = 40 * 1000000.000f;
        p1.speeds[1] = 20 * 1000000.000f;
        // 40/3 × 10^6, about 1.33 × 10^7.
        p1.speeds[2] = 40 / 3.0f * 1000000.000f;
        p1.speeds[3] = 10 * 1000000.000f;

        p1.counts[0] = 502;
        p1.counts[1] = 502;
        p1.counts[2] = 502;
        p1.counts[3] = 502;

        p1.offsets[0] = 10.000f;
        p1.offsets[1] = 20.000f;
        p1.offsets[2] = 30.000f;
        p1.offsets[3] = 40.000f;

        p1.scale = 80.000f * 1000000.000f;

        p1.steps[0] = 2;
        p1.steps[1] = 4;
        p1.steps[2] = 6;
        p1.steps[3] = 8;

        p1.curve = new CurveBuilder(5).build();

        final CameraParams.AutoExposureParams p2 = new CameraParams.AutoExposureParams();
        p2.startIndex = 0;
        // One exposure step here (count 1), so only column 0 of levels and gains is set.
        p2.endIndex = 1;

        p2.levels[0][0] = 3;
        p2.levels[1][0] = 6;
        p2.levels[2][0] = 12;
        p2.levels[3][0] = 20;

        p2.count = 1;
        p2.gains[0][0] = 3.000f;
        p2.gains[1][0] = 6.000f;
        p2.gains[2][0] = 12.000f;
        p2.gains[3][0] = 20.000f;

        p2.threshold = 16.000f;
        p2.limit = 20.000f;
        p2.window = 3;

        p2.shifts[0] = 0;
        p2.shifts[1] = 7;
        p2.shifts[2] = -7;

        final CameraParams.BModeParams p3 = new CameraParams.BModeParams();

        p3.startIndex = 0;
        p3.endIndex = 4;
        p3.ranges[0] = 3.000f;
        p3.ranges[1] = 6.000f;
        p3.ranges[2] = 12.000f;
        p3.ranges[3] = 20.000f;

        p3.lineCount = 10;
        p3.lineWidth = 16;
        p3.samples = p1.samples / 2;
        p3.pixelWidth = 16;
        p3.pixelHeight = 64;
        p3.pixelStep = 4;

        p3.freqs[0] = 1000;
        p3.freqs[1] = 1600;
        p3.freqs[2] = 2500;
        p3.freqs[3] = 4000;

        // 1250 / 125 = 10, the same value pulseScale gets directly.
        p3.freqScale = 1250 / 125.000f;
        p3.stride = 16;
        p3.steps = 5;

        p3.pattern[0] = 0;
        p3.pattern[1] = 7;
        p3.pattern[2] = 12;
        p3.pattern[3] = -7;
        p3.pattern[4] = -12;

        p3.levelCount = 4;
        p3.gainLevels[0] = 3;
        p3.gainLevels[1] = 6;
        p3.gainLevels[2] = 12;
        p3.gainLevels[3] = 20;

        p3.tapCount = 8;

        p3.pulses[0] = 1250;
        p3.pulses[1] = 2000;
        p3.pulses[2] = 3200;
        p3.pulses[3] = 4000;
        // Entries 4 to 7 double entries 0 to 3, for example 1250 × 2 = 2500.
        p3.pulses[4] = 1250 * 2;
        p3.pulses[5] = 2000 * 2;
        p3.pulses[6] = 3200 * 2;
        p3.pulses[7] = 4000 * 2;

        p3.pulseCount = 8;
        p3.pulseScale = 10.000f;
        p3.pulseSteps = 5;

        p3.taps[0] = 0;
        p3.taps[1] = 7;
        p3.taps[2] = 12;
        p3.taps[3] = -7;
        p3.taps[4] = -12;

        p3.tapSteps = 3;

        p3.maskBits[0] = 0xff;
        p3.maskBits[1] = 0x80;
        p3.maskBits[2] = 0x40;

        p3.enableA = true;
        p3.enableB = true;

        CameraParams.DisplayParams p4 = new CameraParams.DisplayParams();
        p4.width = 256;
        p4.height = 128;
        p4.bits = 32;
        // 512 / 4 = 128.
        p4.stride = 512 / 4;
        p4.lanes = 32;

        final CameraParams holder = new CameraParams();
        holder.sensor = p1;
        holder.useSensor = true;

        holder.exposure = p2;
        holder.useExposure = true;

        holder.bmode = p3;
        holder.useBmode = true;

        holder.display = p4;
        holder.useDisplay = true;

        ProbeConfig3 config = holder.build(key);

        // The compound node may be absent from the built mode graph or may have no target. Its
        // item is enabled only when both exist.
        ProbeNode compoundSel1 = ((ProbeNode) config.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString()));
        if (compoundSel1 != null && compoundSel1.getTarget() != null) {
            ApertureItem compoundItem0 = (ApertureItem) compoundSel1.getTarget();
            compoundItem0.setEnabled(true);
        }

        final EncoderSettings packetEncoder = new EncoderSettings();
        // One encoder instance feeds both the compound source and the frame writer below.
        packetEncoder.bits = 2;
        packetEncoder.depth = 2;
        packetEncoder.setRange(false, -1);
        packetEncoder.enabled = false;

        FrameProcessor pipeConfig = new FrameProcessor();

        ImageSizeUtil decoder = new ImageDecoder();
        // B and BM use 512 by 256 with 0, and BC, BP and BD use 512 by 128 with 32. 512 × 256 =
        // 131072 and 512 × 128 = 65536 are the image byte counts decode copies.
        decoder.setSize(ProbeConstants.ScanMode.MODE_B.toString(), p1.samples, 256, 0);
        decoder.setSize(ProbeConstants.ScanMode.MODE_BM.toString(), p1.samples, 256, 0);
        decoder.setSize(ProbeConstants.ScanMode.MODE_BC.toString(), p1.samples, p1.lines, 32);
        decoder.setSize(ProbeConstants.ScanMode.MODE_BP.toString(), p1.samples, p1.lines, 32);
        decoder.setSize(ProbeConstants.ScanMode.MODE_BD.toString(), p1.samples, p1.lines, 32);

        pipeConfig.dataSource = decoder;
        pipeConfig.compoundSource = ParamTransform.wrap(packetEncoder);
        pipeConfig.frameWriter = ProcessorWrapper.wrap(packetEncoder);
        pipeConfig.outputSink = new Calibrator();
        pipeConfig.mapper = new ProbeCommandBuilder();
        pipeConfig.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(1);

        // filterA is registered as master and filterB under the B and BM modes. The registry then
        // serves as the pipeline's compound filter.
        CompounderRegistry sharedCompound = new CompounderRegistry();

        float[] scales = new float[4];
        for (int i = 0; i < 4; i++) {
            // 770000 divided by each speed: 0.01925 for 40 × 10^6 and 0.077 for 10 × 10^6.
            scales[i] = (float) (770 * 1000.000 / p1.speeds[i]);
        }

        ChannelFilterBank filterA = new ChannelFilterBank(p1.lines, p1.samples, p1.frequency, p1.angle, 7.000f, scales, 150.000f / 150.000f);
        // filterB differs from filterA only in its first argument: display width 256 instead of
        // 128 sensor lines, the same 256 that B and BM are sized with.
        ChannelFilterBank filterB = new ChannelFilterBank(p4.width, p1.samples, p1.frequency, p1.angle, 7.000f, scales, 150.000f / 150.000f);
        sharedCompound.registerMaster(filterA);
        sharedCompound.register(filterB, ProbeConstants.ScanMode.MODE_B.toString());
        sharedCompound.register(filterB, ProbeConstants.ScanMode.MODE_BM.toString());
        pipeConfig.compoundFilter = sharedCompound;

        config.engine = pipeConfig;
        return config;
    }
}
