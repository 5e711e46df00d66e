/*
 * Describes a USB probe. Address parsing, the single probe entry and the top-level graph follow
 * the same construction order as DwpWifiDevice. Here there is one imaging configuration, and it
 * uses a scan-plan builder with display parameters, per-mode image sizes and a registry of
 * compounding filter banks. Each session's storage gets a decoder that shifts gain by ±7 at two
 * line indices.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class WlpUsbDevice extends ProbeBase {

    WlpUsbDevice(String address) {
        int pos = address.indexOf(" ");
        // The parse is the same as in DwpWifiDevice. The whole name is uppercased, so any letters
        // in the suffix come out uppercase too.
        deviceName = ("WLP" + address.substring(pos + 3)).toUpperCase();
        model = "SL-6C";
        typeCode = address.charAt(pos + 1);
        rawSpec = address;
        // The key is built under the USB probe type, with the same dot-joined layout as the Wi-Fi
        // device.
        String transKey = ProbeBase.ProbeType.PROBE_USB.toString() + "." + getAddress()
                + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
        ProbeEntry entry = createDevice(transKey);
        probes = new ArrayList<>();
        probes.add(entry);
        pipeline = buildPipeline();
    }

    @Override
    public ImagingSession createSession(Config config) {
        ProbeSession dev = new ProbeSession(config);
        dev.setParameterStore(ResultRegistry.fromPipeline(buildPipeline()));
        // The storage comes from SessionFactory and gets a GainOffsetTable decoder. The device is
        // assigned directly to the field, not through a setter.
        ProbeConfig sto = SessionFactory.create();
        sto.decoder = new GainOffsetTable();
        dev.setStorage(sto);
        dev.device = this;
        return dev;
    }

    static class GainOffsetTable implements GainCurve {
        @Override
        public float getGainOffset(int line, int lineIndex) {
            if (lineIndex == 0x90) {
                return 7.0f;
            } else if (lineIndex == 0xA0) {
                return -7.0f;
            } else {
                return 0.0f;
            }
        }
    }

    @Override
    protected Config createConfig() {
        // Each call builds a new controller with an Sl6cProbeConfig attached.
        SessionController controller = new SessionController();
        controller.attachSocket(new Sl6cProbeConfig());
        return controller;
    }

    public ParamGraph buildPipeline() {
        // The shape is the same as in DwpWifiDevice, but this uses a ValueHolder switcher, a
        // TRANS_DEFAULT link and a ChannelSwitch. It still passes the Wi-Fi module type and the
        // address parsed from rawSpec.
        ProbeNode switcher = new ValueHolder(false, false, probes, 0);

        LinkTable binder = new LinkTable();
        switcher.addChild(binder);

        ProbeEntry entry = (ProbeEntry) probes.get(0);
        binder.link(entry.node, LinkTable.LinkKind.TRANS_DEFAULT.toString());

        ChannelSwitch control = new ChannelSwitch(true, true, false);
        WifiChannelConfig channelConfig = new WifiChannelConfig(true, false,
                ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), parseAddress(rawSpec));
        return ParamGraph.of(channelConfig, control, switcher);
    }

    ProbeEntry createDevice(String path) {
        // There is only one configuration, so the ChannelGroup list and the bridge hold just the
        // DEFAULT kind, and ProbeEntry takes the three-argument form.
        ProbeConfig3 config = buildConfig(path + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph graph = config.mode;

        List<ProbeConfig3> entries = new ArrayList<>();
        entries.add(config);
        ProbeNode selector = new ChannelGroup(false, false, entries, false);

        FocusControl2 bridge = new FocusControl2();
        bridge.bind(graph, FocusControl2.BindKind.DEFAULT.toString());
        selector.addChild(bridge);

        ParamGraph pipeline = ParamGraph.of(selector);
        return new ProbeEntry(path, pipeline, config);
    }

    ProbeConfig3 buildConfig(String name) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.rate = 100000;
        sensor.angle = MathUtil.ratioToAngle(38.4f);
        sensor.inverted = true;
        sensor.clockRate = 38.4f;
        sensor.lineCount = 128;
        sensor.sampleCount = 512;
        sensor.pixelRates[0] = 20000000f;
        sensor.pixelRates[1] = 10000000f;
        sensor.pixelRates[2] = 6666666.5f;
        sensor.pixelRates[3] = 4000000f;
        sensor.sampleCounts[0] = 502;
        sensor.sampleCounts[1] = 502;
        sensor.sampleCounts[2] = 502;
        sensor.sampleCounts[3] = 502;
        sensor.depths[0] = 20;
        sensor.depths[1] = 40;
        sensor.depths[2] = 60;
        sensor.depths[3] = 100;
        sensor.maxRate = 40000000;
        sensor.shifts[0] = 2;
        sensor.shifts[1] = 4;
        sensor.shifts[2] = 6;
        sensor.shifts[3] = 8;
        // This replaces the curve array outright, so its length is whatever build() returns.
        sensor.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams ae = new CameraParams.AutoExposureParams();
        ae.mode = 0;
        // Dimension 2 means every threshold and target row is filled in two columns, [i][0] and
        // [i][1], for all four rows.
        ae.dimension = 2;
        ae.thresholds[0][0] = 6;
        ae.thresholds[0][1] = 15;
        ae.thresholds[1][0] = 9;
        ae.thresholds[1][1] = 20;
        ae.thresholds[2][0] = 12;
        ae.thresholds[2][1] = 25;
        ae.thresholds[3][0] = 15;
        ae.thresholds[3][1] = 30;
        ae.thresholdDimension = 2;
        ae.targets[0][0] = 4;
        ae.targets[0][1] = 9;
        ae.targets[1][0] = 9;
        ae.targets[1][1] = 15;
        ae.targets[2][0] = 9;
        ae.targets[2][1] = 20;
        ae.targets[3][0] = 12;
        ae.targets[3][1] = 25;
        ae.gainLow = 7.5f;
        ae.gainHigh = 10.0f;
        ae.metric = 3;
        ae.offsets[0] = 0;
        ae.offsets[1] = 7;
        ae.offsets[2] = -7;

        CameraParams.BModeParams bm = new CameraParams.BModeParams();
        bm.mode = 0;
        bm.levels = 4;
        bm.levelValues[0] = 6;
        bm.levelValues[1] = 12;
        bm.levelValues[2] = 20;
        bm.levelValues[3] = 25;
        bm.frameCount = 10;
        bm.lineCount = 16;
        // 512 / 2 = 256.
        bm.blockSize = sensor.sampleCount / 2;
        bm.groupSize = 16;
        bm.bufferSize = 64;
        bm.channels = 4;
        bm.frequencies[0] = 1250;
        bm.frequencies[1] = 2000;
        bm.frequencies[2] = 3200;
        bm.frequencies[3] = 4000;
        // 20000000 / 3000000 is about 6.667. gain below uses the same quotient, and gainTable[3]
        // is 20000000 / 4500000, about 4.444.
        bm.scale = 20000000f / 3000000f;
        bm.stepSize = 16;
        // Each count is filled in step with its table: phases 5 with five phaseOffsets, stepCount
        // 8 with eight stepFrequencies, and kind 5 with five kindOffsets.
        bm.phases = 5;
        bm.phaseOffsets[0] = 0;
        bm.phaseOffsets[1] = 7;
        bm.phaseOffsets[2] = 12;
        bm.phaseOffsets[3] = -7;
        bm.phaseOffsets[4] = -12;
        bm.steps = 4;
        bm.stepValues[0] = 6;
        bm.stepValues[1] = 12;
        bm.stepValues[2] = 20;
        bm.stepValues[3] = 25;
        bm.stepCount = 8;
        bm.stepFrequencies[0] = 1250;
        bm.stepFrequencies[1] = 2000;
        bm.stepFrequencies[2] = 3200;
        bm.stepFrequencies[3] = 4000;
        bm.stepFrequencies[4] = 2500;
        bm.stepFrequencies[5] = 4000;
        bm.stepFrequencies[6] = 6400;
        bm.stepFrequencies[7] = 8000;
        bm.slots = 8;
        bm.gain = 20000000f / 3000000f;
        bm.zoneCount = 4;
        bm.gainTable[0] = 5;
        bm.gainTable[1] = 5;
        bm.gainTable[2] = 5;
        bm.gainTable[3] = 20000000f / 4500000f;
        bm.kind = 5;
        bm.kindOffsets[0] = 0;
        bm.kindOffsets[1] = 7;
        bm.kindOffsets[2] = 12;
        bm.kindOffsets[3] = -7;
        bm.kindOffsets[4] = -12;
        bm.tapCount = 3;
        bm.tapWeights[0] = 255;
        bm.tapWeights[1] = 128;
        bm.tapWeights[2] = 64;
        bm.smoothing = true;
        bm.dithering = true;

        CameraParams.DisplayParams disp = new CameraParams.DisplayParams();
        disp.width = 256;
        disp.height = 128;
        disp.blockSize = 32;
        disp.rowSize = 128;
        disp.blockRows = 32;

        ScanPlanBuilder scannerl = new ScanPlanBuilder();
        scannerl.sensor = sensor;
        scannerl.sensorEnabled = true;
        scannerl.autoExposure = ae;
        scannerl.autoExposureEnabled = true;
        scannerl.bMode = bm;
        scannerl.bModeEnabled = true;
        scannerl.display = disp;
        scannerl.displayEnabled = true;

        ProbeConfig3 emb = scannerl.createSpectrum(name);
        // If the compound node is missing or has no target, the aperture is left as built. A
        // target that is not an ApertureItem raises ClassCastException.
        ProbeNode compState = emb.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compState != null) {
            if (compState.getTarget() != null) {
                ApertureItem ap = (ApertureItem) compState.getTarget();
                ap.setEnabled(true);
            }
        }
        FrameProcessor ip = new ImagePipeline();

        ImageSizeUtil isize = new ImageSizeUtil();
        // MODE_B and MODE_BM are sized 512 by 256 with third argument 0. MODE_BC, MODE_BP and
        // MODE_BD are sized 512 by 128 lines with 32.
        isize.add(ProbeConstants.ScanMode.MODE_B.toString(), sensor.sampleCount, 256, 0);
        isize.add(ProbeConstants.ScanMode.MODE_BM.toString(), sensor.sampleCount, 256, 0);
        isize.add(ProbeConstants.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.lineCount, 32);
        isize.add(ProbeConstants.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.lineCount, 32);
        isize.add(ProbeConstants.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.lineCount, 32);
        ip.dataSource = isize;

        EncoderSettings comp2 = new EncoderSettings();
        comp2.ratio = 2;
        comp2.count = 2;
        comp2.configure(false, -1);
        // Unlike the Wi-Fi configurations, this encoder stays disabled.
        comp2.enabled = false;
        ip.compoundSource = ParamTransform.wrap(comp2);
        ip.frameWriter = ProcessorWrapper.wrap(comp2);

        ip.outputSink = new Calibrator();
        ip.mapper = new SettingsPacketWriter();
        ip.imageEnhancer = new SwitchableEnhancer(1);
        CompounderRegistry factory = new CompounderRegistry();

        float[] compResm2b = new float[4];
        for (int i = 0; i < compResm2b.length; i++) {
            // Each factor is 770000 divided by the matching pixel rate: 0.0385, 0.077, about
            // 0.1155 and 0.1925. The loop bound 4 matches the four rates that were filled.
            compResm2b[i] = (float) (770000.0 / sensor.pixelRates[i]);
        }
        // The master bank is built with lineCount 128, as the BC, BP and BD sizes are. The mode
        // bank uses disp.width 256, which matches the 256 given to MODE_B and MODE_BM, and it is
        // registered for those two modes only.
        ChannelFilterBank masterBank = new ChannelFilterBank(
                sensor.lineCount, sensor.sampleCount, sensor.rate, sensor.angle, 7.0f, compResm2b, 1.0f);
        ChannelFilterBank modeBank = new ChannelFilterBank(
                disp.width, sensor.sampleCount, sensor.rate, sensor.angle, 7.0f, compResm2b, 1.0f);
        factory.registerMaster(masterBank);
        factory.register(modeBank, ProbeConstants.ScanMode.MODE_B.toString());
        factory.register(modeBank, ProbeConstants.ScanMode.MODE_BM.toString());
        ip.compoundFilter = factory;

        emb.engine = ip;

        return emb;
    }
}
