/*
 * Describes a USB probe: the constructor derives a name and letter from the address string, builds
 * one probe entry and then the parameter pipeline, which reads that entry. createSession wraps a
 * config in a ProbeSession whose parameter store comes from a freshly built pipeline, with default
 * storage. createStageConfig fills sensor, exposure and B-mode parameter sets and builds the stage
 * config from them. It then attaches an image pipeline with encoder, calibrator, settings writer
 * and a channel filter bank derived from the sensor speeds.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class UsbProbeDevice extends ProbeBase {

    @Override
    public Config createConfig() {
        // A session controller with a profile table attached is returned as the config.
        SessionController config = new SessionController();
        ProfileTable provider = new ProfileTable();
        config.attachSocket(provider);
        return config;
    }

    UsbProbeDevice(String address) {
        // At least two characters must follow the first space: with "ab c-12", pos is 2, the
        // letter is 'c' and the name is "ULP12". With no space, pos is -1, so the name uses the
        // text from index 2 and the letter is the first character.
        int pos = address.indexOf(" ");

        deviceName = ("ULP" + address.substring(pos + 3)).toUpperCase();
        model = "UL-1E";
        letter = (address.charAt(pos + 1));
        this.address = address;
        String key = ProbeBase.ProbeType.PROBE_USB.toString() + "." + getId() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
        // The entry list must exist and hold its first entry before createPipeline runs, since
        // that method reads entries.get(0).
        entries = new ArrayList<>();
        ProbeEntry entry = createProbeEntry(key);
        entries.add(entry);
        pipeline = createPipeline();
    }

    @Override
    public ImagingSession createSession(Config config) {
        ProbeSession session = new ProbeSession(config);
        // The parameter store comes from a new pipeline rather than the one kept in the pipeline
        // field.
        session.setParameterStore(ResultRegistry.fromPipeline(createPipeline()));

        session.setStorage(SessionFactory.createDefault());
        session.probe = this;
        return session;
    }

    public ParamGraph createPipeline() {
        // Three roots are combined: the channel config parsed from the address, a channel switch,
        // and a selector over the entries whose link points at the first entry's config.
        ProbeNode transSel = new ValueHolder(false, false, entries, 0);

        LinkTable transLink = new LinkTable();
        transSel.addChild(transLink);

        ProbeEntry entry0 = (ProbeEntry) entries.get(0);
        transLink.link(entry0.config, LinkTable.LinkKind.TRANS_DEFAULT.toString());

        WifiChannelConfig rootNode = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.parseAddress(this.address));
        ChannelSwitch probeSel = new ChannelSwitch(true, true, false);

        return ParamGraph.of(rootNode, probeSel, transSel);
    }

    ProbeEntry createProbeEntry(String key) {
        // The stage config's mode graph is bound into a focus link under a channel group. The
        // entry keeps a new graph holding only that group, plus the stage config itself.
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
        p1.angle = MathUtil.ratioToAngle(33.6f);
        p1.enabled = true;
        p1.lines = 160;
        p1.samples = 512;

        p1.speeds[0] = 20 * 1000000.000f;
        p1.speeds[1] = 10 * 1000000.000f;
        // 20/3 × 10^6, about 6.67 × 10^6.
        p1.speeds[2] = 20 / 3.0f * 1000000.000f;
        p1.speeds[3] = 5 * 1000000.000f;

        p1.counts[0] = 502;
        p1.counts[1] = 502;
        p1.counts[2] = 502;
        p1.counts[3] = 502;

        p1.offsets[0] = 20.000f;
        p1.offsets[1] = 40.000f;
        p1.offsets[2] = 60.000f;
        p1.offsets[3] = 80.000f;

        p1.scale = 40.000f * 1000000.000f;

        p1.steps[0] = 2;
        p1.steps[1] = 4;
        p1.steps[2] = 6;
        p1.steps[3] = 8;

        p1.curve = new CurveBuilder(5).build();

        final CameraParams.AutoExposureParams p2 = new CameraParams.AutoExposureParams();
        p2.startIndex = 0;
        p2.endIndex = 2;

        p2.levels[0][0] = 6.000f;
        p2.levels[0][1] = 15.000f;
        p2.levels[1][0] = 9.000f;
        p2.levels[1][1] = 20.000f;
        p2.levels[2][0] = 9.000f;
        p2.levels[2][1] = 25.000f;
        p2.levels[3][0] = 9.000f;
        p2.levels[3][1] = 30.000f;

        p2.count = 2;
        p2.gains[0][0] = 6.000f;
        p2.gains[0][1] = 15.000f;
        p2.gains[1][0] = 9.000f;
        p2.gains[1][1] = 20.000f;
        p2.gains[2][0] = 9.000f;
        p2.gains[2][1] = 25.000f;
        p2.gains[3][0] = 9.000f;
        p2.gains[3][1] = 30.000f;

        p2.threshold = 7.500f;
        p2.limit = 10.000f;

        final CameraParams.BModeParams p3 = new CameraParams.BModeParams();

        p3.startIndex = 0;
        p3.endIndex = 4;
        p3.ranges[0] = 9.000f;
        p3.ranges[1] = 15.000f;
        p3.ranges[2] = 20.000f;
        p3.ranges[3] = 30.000f;

        p3.lineCount = 10;
        p3.lineWidth = 16;
        // Half the sensor samples: 512 / 2 = 256.
        p3.samples = p1.samples / 2;
        p3.pixelWidth = 16;
        p3.pixelHeight = 64;
        p3.pixelStep = 4;

        p3.freqs[0] = 1250;
        p3.freqs[1] = 2000;
        p3.freqs[2] = 3200;
        p3.freqs[3] = 4000;

        // 1250 / 187.5 is about 6.667; pulseScale below uses the same ratio.
        p3.freqScale = 1250 / 187.500f;
        p3.stride = 16;
        p3.steps = 1;

        p3.pattern[0] = 0;

        p3.levelCount = 4;
        p3.gainLevels[0] = 9;
        p3.gainLevels[1] = 15;
        p3.gainLevels[2] = 20;
        p3.gainLevels[3] = 30;

        p3.tapCount = 4;
        p3.pulses[0] = 1600;
        p3.pulses[1] = 2500;
        p3.pulses[2] = 4000;
        p3.pulses[3] = 6400;

        p3.pulseCount = 8;
        p3.pulseScale = 1250 / 187.500f;
        p3.pulseSteps = 1;

        p3.taps[0] = 0;

        p3.tapSteps = 3;

        p3.maskBits[0] = 0xff;
        p3.maskBits[1] = 0x80;
        p3.maskBits[2] = 0x40;

        p3.enableA = true;
        p3.enableB = true;

        final ScanPlanBuilder holder = new ScanPlanBuilder();
        holder.sensor = p1;
        holder.useSensor = true;

        holder.exposure = p2;
        holder.useExposure = true;

        holder.bmode = p3;
        holder.useBmode = true;

        ProbeConfig3 config = holder.build(key);

        FrameProcessor pipeConfig = new ImagePipeline();

        // The data source is built from the sensor samples (512), lines (160) and 32.
        pipeConfig.dataSource = Geometry.create(p1.samples, p1.lines, 32);

        final EncoderSettings packetEncoder = new EncoderSettings();
        packetEncoder.bits = 2;
        packetEncoder.flipped = false;
        packetEncoder.inverted = true;

        // One encoder instance feeds both the compound source and the frame writer, so changing
        // its bits or inverted flag affects both.
        pipeConfig.compoundSource = ParamTransform.wrap(packetEncoder);
        pipeConfig.frameWriter = ProcessorWrapper.wrap(packetEncoder);
        pipeConfig.outputSink = new Calibrator();
        pipeConfig.mapper = new SettingsPacketWriter();
        pipeConfig.imageEnhancer = new ImageEnhancers.SwitchableEnhancer(0);

        float[] scales = new float[4];
        for (int i = 0; i < 4; i++) {
            // Each scale is 770000 divided by the matching speed: 0.0385 for 20 × 10^6 and 0.154
            // for 5 × 10^6.
            scales[i] = (float) (770 * 1000.000 / p1.speeds[i]);
        }

        // The last argument is 150 / 150 = 1.0.
        ChannelFilterBank filter = new ChannelFilterBank(p1.lines, p1.samples, p1.frequency, p1.angle, 7.000f, scales, 150.000f / 150.000f);
        pipeConfig.compoundFilter = filter;

        config.engine = pipeConfig;
        return config;
    }
}
