/*
 * Describes a wifi probe built from an address string and supplies the objects a probe session
 * needs. The constructor derives the name and letter from the address and builds one probe entry.
 * That entry holds two imaging profiles, a default wifi profile and a built-in one, grouped in a
 * ChannelGroup; the constructor then builds the parameter pipeline over it. createSession pairs a
 * freshly built pipeline with a storage whose state parser adds a zoom value and whose decoder is
 * a fixed gain curve. Each profile carries a FrameProcessor whose packet builder puts the
 * session's target zoom into outgoing imaging packets.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class WifiProbeDevice6 extends ProbeBase {

    WifiProbeDevice6(String addr) {

        // The character right after the first space becomes letter, and the text from three places
        // after it becomes the name suffix. For example, "ab c:12" gives separator 2, letter 'c',
        // suffix "12" and name "WAP12". With no space, indexOf returns -1, so letter is the first
        // character and the suffix starts at index 2.
        int separator = addr.indexOf(" ");
        String suffix = addr.substring(separator + 3);

        name = ("WAP" + suffix).toUpperCase();
        model = "SS-6H";
        letter = addr.charAt(separator + 1);
        this.address = addr;

        // The label joins the wifi probe type, the probe key and the default transducer mode with
        // dots. buildProbe then extends it once for each of its two profiles.
        ProbeEntry entry = this.buildProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getProbeKey() + "." + ProbeEntry.TransducerMode.TRANS_DEFAULT.toString());
        this.entries = new ArrayList<>();
        this.entries.add(entry);
        // entries must be filled before this call, because buildPipeline reads entries.get(0).
        this.chain = this.buildPipeline();
    }

    @Override
    public Session createSession(Config config) {

        ProbeSession session = new ProbeSession(config);

        // buildPipeline runs again here, so the switcher, link table, auto control and wifi config
        // are new objects per session. The probe entries beneath them are shared with the device.
        session.setParameterStore(ResultRegistry.fromPipeline(this.buildPipeline()));

        ProbeConfig storage = ZoomStateParser.create();

        // State buffers are parsed by ZoomStateParser, and decoding uses the gain curve defined
        // below.
        storage.decoder = new WifiProbeDevice6.DepthGainCurve();

        session.setStorage(storage);
        session.probe = this;
        return session;
    }

    @Override
    protected Config newTransport() {
        return new TransportImpl();
    }

    public ParamGraph buildPipeline() {

        // The option list starts at index 0, the only entry the constructor adds.
        ProbeNode switcher = new OptionListParam(false, false, this.entries, 0);

        LinkTable links = new LinkTable();
        switcher.addChild(links);
        // Only the first entry's chain is linked, under the default transducer key.
        links.put(((ProbeEntry) this.entries.get(0)).chain, LinkTable.LinkKey.TRANS_DEFAULT.toString());

        AutoControl control = new AutoControl(true, true, false);

        // The wifi channel config gets the address parsed from the same string the constructor
        // stored.
        WifiChannelConfig wifi = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.parseAddress(this.address));

        return ParamGraph.of(wifi, control, switcher);
    }

    ProbeEntry buildProbe(String label) {

        // Each key is the label, a dot and the kind's toString. The default kind feeds the wifi
        // profile and BUILD_IN_PA feeds the built-in one.
        String key4 = label + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        String key5 = label + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();

        ProbeConfig3 config4 = this.configureWifiProfile(key4);
        ProbeConfig3 config5 = this.configureBuiltInProfile(key5);

        ParamGraph node4 = config4.mode;
        ParamGraph node5 = config5.mode;

        // Order in the ChannelGroup is default first, built-in second. FocusControl2 then binds
        // each profile's mode graph under the matching key.
        List<ProbeConfig3> configs = new ArrayList<>();
        configs.add(config4);
        configs.add(config5);

        ProbeNode group = new ChannelGroup(true, false, configs, false);

        FocusControl2 focus = new FocusControl2();
        focus.bind(node4, FocusControl2.BindKind.DEFAULT.toString());
        focus.bind(node5, FocusControl2.BindKind.BUILD_IN_PA.toString());

        group.addChild(focus);

        ParamGraph graph = ParamGraph.of(group);

        return new ProbeEntry(label, graph, config4, config5);
    }

    ProbeConfig3 configureWifiProfile(String label) {

        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        // 60 degrees and 1.0471976 radians are the same angle.
        sensor.fovDegrees = 60.0f;
        sensor.fovRadians = 1.0471976f;
        sensor.enabled = false;
        sensor.bufferCount = 128;
        sensor.sampleCount = 512;

        // Each exposure time equals 4.0E8 divided by the frame rate at the same index. For
        // example, 4.0E8 / 90 = 4.4444445E6 and 4.0E8 / 310 = 1.2903226E6, so the two tables move
        // together.
        sensor.exposureTimes[0] = 4.4444445E6f;
        sensor.exposureTimes[1] = 3.3333332E6f;
        sensor.exposureTimes[2] = 2.8571428E6f;
        sensor.exposureTimes[3] = 2.5E6f;
        sensor.exposureTimes[4] = 2.0E6f;
        sensor.exposureTimes[5] = 1.6666666E6f;
        sensor.exposureTimes[6] = 1.4285714E6f;
        sensor.exposureTimes[7] = 1.2903226E6f;

        sensor.gainValues[0] = 512;
        sensor.gainValues[1] = 512;
        sensor.gainValues[2] = 512;
        sensor.gainValues[3] = 512;
        sensor.gainValues[4] = 512;
        sensor.gainValues[5] = 512;
        sensor.gainValues[6] = 512;
        sensor.gainValues[7] = 512;

        sensor.frameRates[0] = 90.0f;
        sensor.frameRates[1] = 120.0f;
        sensor.frameRates[2] = 140.0f;
        sensor.frameRates[3] = 160.0f;
        sensor.frameRates[4] = 200.0f;
        sensor.frameRates[5] = 240.0f;
        sensor.frameRates[6] = 280.0f;
        sensor.frameRates[7] = 310.0f;

        sensor.maxExposure = 4.0E7f;

        // Each level is its frame rate divided by ten, from 90 → 9 up to 310 → 31.
        sensor.levels[0] = 9;
        sensor.levels[1] = 12;
        sensor.levels[2] = 14;
        sensor.levels[3] = 16;
        sensor.levels[4] = 20;
        sensor.levels[5] = 24;
        sensor.levels[6] = 28;
        sensor.levels[7] = 31;

        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams ae = new CameraParams.AutoExposureParams();
        ae.mode = 1;
        ae.count = 1;
        ae.targetTable[0][0] = 40.0f;
        ae.targetTable[1][0] = 60.0f;
        ae.targetTable[2][0] = 80.0f;
        ae.targetTable[3][0] = 100.0f;
        ae.altMode = 1;
        ae.altTargetTable[0][0] = 40.0f;
        ae.altTargetTable[1][0] = 60.0f;
        ae.altTargetTable[2][0] = 80.0f;
        ae.altTargetTable[3][0] = 100.0f;
        ae.ratio = 3.2f;
        ae.maxRatio = 5.0f;
        ae.steps = 3;
        ae.offsets[0] = 0;
        ae.offsets[1] = -7;
        ae.offsets[2] = 7;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 1;
        bm.levels = 4;
        bm.thresholds[0] = 40.0f;
        bm.thresholds[1] = 60.0f;
        bm.thresholds[2] = 80.0f;
        bm.thresholds[3] = 100.0f;
        bm.gain = 20;
        bm.width = 16;
        // Integer division: 512 * 2 / 5 = 1024 / 5 = 204.
        bm.bins = (sensor.sampleCount * 2) / 5;
        bm.stride = 16;
        bm.size = 64;
        bm.channels = 4;
        bm.frequencies[0] = 1250;
        bm.frequencies[1] = 1600;
        bm.frequencies[2] = 2000;
        bm.frequencies[3] = 2500;
        bm.scale = 2.5f;
        bm.depth = 16;
        bm.flag = 1;
        bm.pattern[0] = 0;
        bm.steps = 4;
        bm.limits[0] = 40.0f;
        bm.limits[1] = 60.0f;
        bm.limits[2] = 80.0f;
        bm.limits[3] = 100.0f;
        bm.count = 4;
        bm.altFrequencies[0] = 1250;
        bm.altFrequencies[1] = 1600;
        bm.altFrequencies[2] = 2000;
        bm.altFrequencies[3] = 2500;
        bm.window = 8;
        bm.factor = 2.5f;
        bm.selector = 1;
        bm.order[0] = 0;
        bm.taps = 3;
        bm.palette[0] = 255;
        bm.palette[1] = 128;
        bm.palette[2] = 64;
        bm.useAlt = false;
        bm.invert = false;

        CameraParams params = new CameraParams();
        params.sensor = sensor;
        params.sensorEnabled = true;
        params.autoExposure = ae;
        params.autoExposureEnabled = true;
        params.bMode = bm;
        params.bModeEnabled = true;

        ProbeConfig3 config = params.build(label);

        // Compound imaging is switched on only when the built config has a COMPOUND node with a
        // target, and that target must be an ApertureItem. The built-in profile has no such step.
        ProbeNode compound = (ProbeNode) config.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());

        if (compound != null && compound.getTarget() != null) {
            ((ApertureItem) compound.getTarget()).setEnabled(true);
        }

        FrameProcessor processor = new FrameProcessor();
        // The frame size comes from sampleCount 512, bufferCount 128 and 32.
        processor.dataSource = ImageSizeUtil.computeSize(sensor.sampleCount, sensor.bufferCount, 32);

        EncoderSettings encoder = new EncoderSettings();
        encoder.quality = 2;
        encoder.scale = 2;
        // This profile leaves its encoder disabled after configure(false, -1) and uses enhancer 1.
        // The built-in profile enables its encoder with mode 1, configure(true, 24) and scale 3,
        // and uses enhancer 0.
        encoder.configure(false, -1);
        encoder.enabled = false;

        processor.compoundSource = ParamTransform.wrap(encoder);
        processor.frameWriter = ProcessorWrapper.wrap(encoder);
        processor.outputSink = new Calibrator();
        processor.mapper = new ZoomedPacketFilter();
        processor.imageEnhancer = new Enhancers.SwitchableEnhancer(1);

        config.engine = processor;

        return config;
    }

    ProbeConfig3 configureBuiltInProfile(String key) {

        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.fovDegrees = 0.0f;
        sensor.fovRadians = 1.3962634f;
        sensor.enabled = false;
        sensor.bufferCount = 128;
        sensor.sampleCount = 512;

        // Same rule as the wifi profile: 4.0E8 over the frame rate, so 4.0E8 / 110 = 3.6363638E6
        // and 4.0E8 / 190 = 2.1052632E6.
        sensor.exposureTimes[0] = 4.4444445E6f;
        sensor.exposureTimes[1] = 4.0E6f;
        sensor.exposureTimes[2] = 3.6363638E6f;
        sensor.exposureTimes[3] = 3.3333332E6f;
        sensor.exposureTimes[4] = 2.8571428E6f;
        sensor.exposureTimes[5] = 2.5E6f;
        sensor.exposureTimes[6] = 2.1052632E6f;
        sensor.exposureTimes[7] = 2.0E6f;

        sensor.gainValues[0] = 512;
        sensor.gainValues[1] = 512;
        sensor.gainValues[2] = 512;
        sensor.gainValues[3] = 512;
        sensor.gainValues[4] = 512;
        sensor.gainValues[5] = 512;
        sensor.gainValues[6] = 512;
        sensor.gainValues[7] = 512;

        sensor.frameRates[0] = 90.0f;
        sensor.frameRates[1] = 100.0f;
        sensor.frameRates[2] = 110.0f;
        sensor.frameRates[3] = 120.0f;
        sensor.frameRates[4] = 140.0f;
        sensor.frameRates[5] = 160.0f;
        sensor.frameRates[6] = 190.0f;
        sensor.frameRates[7] = 200.0f;

        sensor.maxExposure = 4.0E7f;

        // Again the frame rate over ten: 100 → 10, 190 → 19, 200 → 20.
        sensor.levels[0] = 9;
        sensor.levels[1] = 10;
        sensor.levels[2] = 11;
        sensor.levels[3] = 12;
        sensor.levels[4] = 14;
        sensor.levels[5] = 16;
        sensor.levels[6] = 19;
        sensor.levels[7] = 20;

        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams ae = new CameraParams.AutoExposureParams();
        ae.mode = 1;
        ae.count = 1;
        // Targets here come in pairs, 50, 50, 80, 80, and the B-mode thresholds and limits below
        // repeat the same four values.
        ae.targetTable[0][0] = 50.0f;
        ae.targetTable[1][0] = 50.0f;
        ae.targetTable[2][0] = 80.0f;
        ae.targetTable[3][0] = 80.0f;
        ae.altMode = 1;
        ae.altTargetTable[0][0] = 50.0f;
        ae.altTargetTable[1][0] = 50.0f;
        ae.altTargetTable[2][0] = 80.0f;
        ae.altTargetTable[3][0] = 80.0f;
        ae.ratio = 3.2f;
        ae.maxRatio = 5.0f;
        ae.steps = 3;
        ae.offsets[0] = 0;
        ae.offsets[1] = -7;
        ae.offsets[2] = 7;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 1;
        bm.levels = 4;
        bm.thresholds[0] = 50.0f;
        bm.thresholds[1] = 50.0f;
        bm.thresholds[2] = 80.0f;
        bm.thresholds[3] = 80.0f;
        bm.gain = 20;
        bm.width = 16;
        bm.bins = (sensor.sampleCount * 2) / 5;
        bm.stride = 16;
        bm.size = 64;
        bm.channels = 4;
        bm.frequencies[0] = 2250;
        bm.frequencies[1] = 3200;
        bm.frequencies[2] = 4000;
        bm.frequencies[3] = 5000;
        bm.scale = 2.5f;
        bm.depth = 16;
        bm.flag = 1;
        bm.pattern[0] = 0;
        bm.steps = 4;
        bm.limits[0] = 50.0f;
        bm.limits[1] = 50.0f;
        bm.limits[2] = 80.0f;
        bm.limits[3] = 80.0f;
        bm.count = 4;
        bm.altFrequencies[0] = 2000;
        bm.altFrequencies[1] = 2500;
        bm.altFrequencies[2] = 3200;
        bm.altFrequencies[3] = 4000;
        bm.window = 8;
        bm.factor = 2.5f;
        bm.selector = 1;
        bm.order[0] = 0;
        bm.taps = 3;
        bm.palette[0] = 255;
        bm.palette[1] = 128;
        bm.palette[2] = 64;
        bm.useAlt = false;
        bm.invert = false;

        CameraParams params = new CameraParams();
        params.sensor = sensor;
        params.sensorEnabled = true;
        params.autoExposure = ae;
        params.autoExposureEnabled = true;
        params.bMode = bm;
        params.bModeEnabled = true;

        // Unlike the wifi profile, no compound node is switched on after building.
        ProbeConfig3 config = params.build(key);

        FrameProcessor processor = new FrameProcessor();
        processor.dataSource = ImageSizeUtil.computeSize(sensor.sampleCount, sensor.bufferCount, 32);

        EncoderSettings encoder = new EncoderSettings();
        encoder.quality = 2;
        encoder.scale = 3;
        encoder.setMode(1);
        encoder.configure(true, 24);
        encoder.enabled = true;

        processor.compoundSource = ParamTransform.wrap(encoder);
        processor.frameWriter = ProcessorWrapper.wrap(encoder);
        processor.outputSink = new Calibrator();
        processor.mapper = new ZoomedPacketFilter();
        processor.imageEnhancer = new Enhancers.SwitchableEnhancer(0);

        config.engine = processor;

        return config;
    }

    static class DepthGainCurve implements GainCurve {
        @Override
        public float gainAt(int elemId, int value) {
            // Only 129 and 131 give a non-zero gain, 7.0 and -7.0. elemId is ignored, and every
            // other value gives 0.0.
            if (value == 129) {
                return 7.0f;
            } else if (value == 131) {
                return -7.0f;
            }
            return 0.0f;
        }
    }

    static class ZoomedPacketFilter extends ProbeCommandBuilder {
        // Keeps the first four header bytes and carries the target zoom in byte 4.
        @Override
        byte[] buildImagingPacket(ProbeSession session, boolean active) {

            // The base packet must hold at least four bytes, and a null base packet is returned as
            // null.
            byte[] packet = super.buildImagingPacket(session, active);

            if (packet == null) {
                return null;
            }

            byte[] result = new byte[8];
            result[0] = packet[0];
            result[1] = packet[1];
            result[2] = packet[2];
            result[3] = packet[3];
            result[4] = 0;
            result[5] = 0;
            result[6] = 0;
            result[7] = 0;
            // Bytes 5 to 7 stay zero, and only the low eight bits of the target zoom fit, so a
            // target of 300 goes out as 300 & 255 = 44. The OR with the zeroed byte leaves that
            // value as is. The ZOOM setting must be a ZoomControl for the cast to hold.
            result[4] = (byte) (((ZoomControl) session.getSetting(ProbeConstants.SystemKey.ZOOM.toString())).getTargetZoom() & 255 | result[4]);

            return result;
        }
    }

    static class ZoomStateParser extends ComponentFactory {

        public static ComponentFactory create() {
            ComponentFactory parser = new ZoomStateParser();
            // autoRefresh is turned off here, so a ZoomStateParser built directly with new keeps
            // the factory default instead.
            parser.settings.autoRefresh = false;
            return parser;
        }

        @Override
        Map parseState(byte[] buffer) {

            Map result = super.parseState(buffer);

            // The zoom entry is added only when the base parser returns a map that holds a state
            // map.
            if (result != null && result.containsKey("state")) {
                Map state = (Map) result.get("state");
                // Zoom is the low three bits of byte 2, so it ranges from 0 to 7. A byte of -3
                // (0xFD) gives 5, because the mask applies after sign extension. The buffer must
                // hold at least three bytes.
                state.put("zoom", buffer[2] & 7);
                result.put("state", state);
            }

            return result;
        }
    }
}
