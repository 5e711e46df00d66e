/*
 * Builds the description of a Wi-Fi probe from an address string. The constructor parses the name
 * and type code from the address. It then creates one probe entry that holds two complete imaging
 * configurations, a default one and a built-in fallback, and assembles the top-level parameter
 * graph over that entry. createDevice calls buildConfig and buildFallbackConfig and ties each
 * configuration's mode graph into a selector. The constructor stores the entry in probes before
 * buildPipeline runs, because buildPipeline reads probes.get(0) and rawSpec. createSession
 * assembles a new graph the same way for each session's parameter store.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

public class DwpWifiDevice extends ProbeBase {

    public DwpWifiDevice(String address) {
        // pos is the first space. typeCode is the character right after it, and the name suffix
        // starts two characters past typeCode, so one character in between is skipped. For
        // example, with the space at index 3, typeCode comes from index 4 and the suffix from
        // index 6. With no space, indexOf gives -1, so typeCode is character 0 and the suffix
        // starts at index 2. substring throws StringIndexOutOfBoundsException when pos + 3 exceeds
        // the length.
        int pos = address.indexOf(" ");
        deviceName = "DWP" + address.substring(pos + 3);
        model = "DW-C1S";
        typeCode = address.charAt(pos + 1);
        rawSpec = address;
        // The transport key joins the probe type, the address and the default transport kind with
        // dots. createDevice appends a config-kind suffix to it to name each configuration.
        String transKey = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getAddress()
                + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
        ProbeEntry entry = createDevice(transKey);
        // probes must be filled before buildPipeline, which casts and reads its first element.
        // rawSpec, set above, is also passed to parseAddress there.
        probes = new ArrayList<>();
        probes.add(entry);
        pipeline = buildPipeline();
    }

    @Override
    public ImagingSession createSession(Config config) {
        // The parameter store comes from a newly built graph rather than the pipeline field. The
        // new graph still wraps the same ProbeEntry held in probes, so sessions share that entry.
        ProbeSession dev = new ProbeSession(config);
        dev.setParameterStore(ResultRegistry.fromPipeline(buildPipeline()));
        dev.setStorage(ComponentFactory.create());
        dev.setDevice(this);
        return dev;
    }

    /**
     * Used as the mapper in both configurations. It widens the base imaging packet to a fixed
     * frame and merges in the current target zoom.
     */
    static class ZoomFrameHandler extends ProbeCommandBuilder {
        @Override
        byte[] buildImagingPacket(ProbeSession device, boolean state) {
            byte[] base = super.buildImagingPacket(device, state);

            // The imaging packet is always 8 bytes long
            byte[] frame = new byte[8];
            // Bytes past the end of base stay zero, so a shorter base packet is padded out.
            for (int i = 0; i < base.length; i++) {
                frame[i] = base[i];
            }

            // The zoom setting is looked up by key and cast; a setting of another type raises
            // ClassCastException. The OR below keeps any bits base already set in byte 4, and only
            // the low 8 bits of the zoom count. For example, a base byte of 0x01 with zoom 6 gives
            // 0x07.
            ZoomControl zoom = (ZoomControl) device
                    .getSetting(ProbeConstants.SystemKey.ZOOM.toString());

            // Byte 4 carries the target zoom level
            frame[4] |= zoom.getTargetZoom() & 0xFF;

            return frame;
        }
    }

    @Override
    protected Config createConfig() {
        // Returns a new DefaultConfig on each call, with no shared state.
        return new DefaultConfig();
    }

    /**
     * Builds the configuration stored under the built-in kind. It follows the same steps as
     * buildConfig with different values: angle 80° instead of 60°, rate 0, depths 90 to 200, its
     * own exposure and B-mode tables, and an encoder that is enabled.
     */
    ProbeConfig3 buildFallbackConfig(String name) {
        CameraParams.SensorParams stepSensor = new CameraParams.SensorParams();
        stepSensor.rate = 0;
        // Math.toRadians(80) is about 1.396 radians.
        stepSensor.angle = (float) Math.toRadians(80);
        stepSensor.inverted = false;
        stepSensor.lineCount = 128;
        stepSensor.sampleCount = 512;
        stepSensor.pixelRates[0] = 4444444.5f;
        stepSensor.pixelRates[1] = 3076923f;
        stepSensor.pixelRates[2] = 2500000f;
        stepSensor.pixelRates[3] = 2000000f;
        stepSensor.sampleCounts[0] = 512;
        stepSensor.sampleCounts[1] = 512;
        stepSensor.sampleCounts[2] = 512;
        stepSensor.sampleCounts[3] = 512;
        stepSensor.depths[0] = 90;
        stepSensor.depths[1] = 130;
        stepSensor.depths[2] = 160;
        stepSensor.depths[3] = 200;
        stepSensor.maxRate = 40000000;
        stepSensor.shifts[0] = 9;
        stepSensor.shifts[1] = 13;
        stepSensor.shifts[2] = 16;
        stepSensor.shifts[3] = 20;
        // arraycopy writes 256 values into the curve array that SensorParams already holds. Both
        // the built curve and that array need at least 256 entries, or it throws
        // IndexOutOfBoundsException.
        System.arraycopy(new CurveBuilder(5).build(), 0, stepSensor.curve, 0, 256);

        CameraParams.AutoExposureParams stepAutoExp = new CameraParams.AutoExposureParams();
        stepAutoExp.mode = 1;
        stepAutoExp.dimension = 1;
        stepAutoExp.thresholds[0][0] = 50;
        stepAutoExp.thresholds[1][0] = 50;
        stepAutoExp.thresholds[2][0] = 80;
        stepAutoExp.thresholds[3][0] = 80;
        stepAutoExp.thresholdDimension = 1;
        stepAutoExp.targets[0][0] = 50;
        stepAutoExp.targets[1][0] = 50;
        stepAutoExp.targets[2][0] = 80;
        stepAutoExp.targets[3][0] = 80;
        stepAutoExp.metric = 1;
        stepAutoExp.gainLow = 3.6f;
        stepAutoExp.gainHigh = 4.0f;

        CameraParams.BModeParams stepBMode = new CameraParams.BModeParams();
        stepBMode.mode = 1;
        stepBMode.levels = 4;
        stepBMode.levelValues[0] = 50;
        stepBMode.levelValues[1] = 50;
        stepBMode.levelValues[2] = 80;
        stepBMode.levelValues[3] = 80;
        stepBMode.frameCount = 20;
        stepBMode.lineCount = 16;
        // Integer division: 2 * 512 / 5 = 1024 / 5 = 204, with the remainder dropped.
        stepBMode.blockSize = 2 * stepSensor.sampleCount / 5;
        stepBMode.groupSize = 16;
        stepBMode.bufferSize = 64;
        stepBMode.channels = 4;
        stepBMode.frequencies[0] = 2500;
        stepBMode.frequencies[1] = 3200;
        stepBMode.frequencies[2] = 4000;
        stepBMode.frequencies[3] = 5000;
        stepBMode.scale = 2.5f;
        stepBMode.stepSize = 16;
        stepBMode.phases = 1;
        stepBMode.phaseOffsets[0] = 0;
        stepBMode.steps = 4;
        stepBMode.stepValues[0] = 50;
        stepBMode.stepValues[1] = 50;
        stepBMode.stepValues[2] = 80;
        stepBMode.stepValues[3] = 80;
        stepBMode.stepCount = 4;
        stepBMode.stepFrequencies[0] = 2000;
        stepBMode.stepFrequencies[1] = 2500;
        stepBMode.stepFrequencies[2] = 3200;
        stepBMode.stepFrequencies[3] = 4000;
        stepBMode.slots = 8;
        stepBMode.gain = 2.5f;
        stepBMode.kind = 1;
        stepBMode.kindOffsets[0] = 0;
        stepBMode.tapCount = 3;
        stepBMode.tapWeights[0] = 255;
        stepBMode.tapWeights[1] = 128;
        stepBMode.tapWeights[2] = 64;
        stepBMode.smoothing = true;
        stepBMode.dithering = true;

        CameraParams scanBuilder = new CameraParams();
        scanBuilder.sensor = stepSensor;
        scanBuilder.sensorEnabled = true;
        scanBuilder.autoExposure = stepAutoExp;
        scanBuilder.autoExposureEnabled = true;
        scanBuilder.bMode = stepBMode;
        scanBuilder.bModeEnabled = true;

        // All three parameter groups are attached and enabled before build(name). The frame
        // processor is set on the returned config afterwards, through entry.engine.
        ProbeConfig3 entry = scanBuilder.build(name);

        FrameProcessor stepFrame = new FrameProcessor();
        // The size is derived from 512 samples and 128 lines, with 32 as the third argument.
        stepFrame.dataSource = ImageSizeUtil.compute(
                stepSensor.sampleCount, stepSensor.lineCount, 32);
        EncoderSettings stepComp = new EncoderSettings();
        stepComp.ratio = 2;
        stepComp.count = 3;
        stepComp.step = 1;
        // This encoder is set through its ratio, count and step fields and configure(true, 24),
        // then enabled. The one settings object is wrapped twice, so the compound source and the
        // frame writer share it.
        stepComp.configure(true, 24);
        stepComp.enabled = true;
        stepFrame.compoundSource = ParamTransform.wrap(stepComp);
        stepFrame.frameWriter = ProcessorWrapper.wrap(stepComp);
        stepFrame.outputSink = new Calibrator();
        stepFrame.mapper = new ZoomFrameHandler();
        stepFrame.imageEnhancer = new SwitchableEnhancer(0);
        entry.engine = stepFrame;
        return entry;
    }

    protected ParamGraph buildPipeline() {
        // The option list covers probes and starts at index 0. The link table below maps the first
        // entry's node under TRANS_A. The graph's order is channel config, auto control, then the
        // switcher.
        ProbeNode switcher = new OptionListParam(false, false, probes, 0);

        LinkTable binder = new LinkTable();
        switcher.addChild(binder);

        // The cast assumes probes holds ProbeEntry objects, which the constructor guarantees by
        // adding only the entry from createDevice.
        ProbeEntry entry = (ProbeEntry) probes.get(0);
        binder.link(entry.node, LinkTable.LinkKind.TRANS_A.toString());

        AutoControl control = new AutoControl(true, true, false);
        WifiChannelConfig channelConfig = new WifiChannelConfig(true, false,
                ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), parseAddress(rawSpec));
        return ParamGraph.of(channelConfig, control, switcher);
    }

    private ProbeConfig3 buildConfig(String name) {
        CameraParams.SensorParams siggenSensor = new CameraParams.SensorParams();
        siggenSensor.rate = 60;
        siggenSensor.angle = (float) Math.toRadians(60);
        siggenSensor.inverted = false;
        siggenSensor.lineCount = 128;
        siggenSensor.sampleCount = 512;
        siggenSensor.pixelRates[0] = 4444444.5f;
        siggenSensor.pixelRates[1] = 2500000f;
        siggenSensor.pixelRates[2] = 1666666.6f;
        siggenSensor.pixelRates[3] = 1311475.4f;
        siggenSensor.sampleCounts[0] = 512;
        siggenSensor.sampleCounts[1] = 512;
        siggenSensor.sampleCounts[2] = 512;
        siggenSensor.sampleCounts[3] = 512;
        siggenSensor.depths[0] = 90;
        siggenSensor.depths[1] = 160;
        siggenSensor.depths[2] = 240;
        siggenSensor.depths[3] = 305;
        siggenSensor.maxRate = 40000000;
        siggenSensor.shifts[0] = 9;
        siggenSensor.shifts[1] = 16;
        siggenSensor.shifts[2] = 24;
        siggenSensor.shifts[3] = 31;
        System.arraycopy(new CurveBuilder(5).build(), 0, siggenSensor.curve, 0, 256);

        CameraParams.AutoExposureParams siggenAutoExp = new CameraParams.AutoExposureParams();
        siggenAutoExp.mode = 1;
        siggenAutoExp.dimension = 1;
        siggenAutoExp.thresholds[0][0] = 20;
        siggenAutoExp.thresholds[1][0] = 50;
        siggenAutoExp.thresholds[2][0] = 70;
        siggenAutoExp.thresholds[3][0] = 100;
        siggenAutoExp.thresholdDimension = 1;
        siggenAutoExp.targets[0][0] = 40;
        siggenAutoExp.targets[1][0] = 60;
        siggenAutoExp.targets[2][0] = 80;
        siggenAutoExp.targets[3][0] = 100;
        siggenAutoExp.metric = 1;
        siggenAutoExp.gainLow = 3.2f;
        siggenAutoExp.gainHigh = 4.0f;

        CameraParams.BModeParams siggenBMode = new CameraParams.BModeParams();
        siggenBMode.mode = 1;
        siggenBMode.levels = 4;
        siggenBMode.levelValues[0] = 30;
        siggenBMode.levelValues[1] = 60;
        siggenBMode.levelValues[2] = 80;
        siggenBMode.levelValues[3] = 100;
        siggenBMode.frameCount = 20;
        siggenBMode.lineCount = 16;
        siggenBMode.blockSize = 2 * siggenSensor.sampleCount / 5;
        siggenBMode.groupSize = 16;
        siggenBMode.bufferSize = 64;
        siggenBMode.channels = 4;
        siggenBMode.frequencies[0] = 1250;
        siggenBMode.frequencies[1] = 1600;
        siggenBMode.frequencies[2] = 2500;
        siggenBMode.frequencies[3] = 3200;
        siggenBMode.scale = 2.5f;
        siggenBMode.stepSize = 16;
        siggenBMode.phases = 1;
        siggenBMode.phaseOffsets[0] = 0;
        siggenBMode.steps = 4;
        siggenBMode.stepValues[0] = 30;
        siggenBMode.stepValues[1] = 60;
        siggenBMode.stepValues[2] = 80;
        siggenBMode.stepValues[3] = 100;
        siggenBMode.stepCount = 4;
        siggenBMode.stepFrequencies[0] = 1250;
        siggenBMode.stepFrequencies[1] = 1600;
        siggenBMode.stepFrequencies[2] = 2000;
        siggenBMode.stepFrequencies[3] = 2500;
        siggenBMode.slots = 8;
        siggenBMode.gain = 2.5f;
        siggenBMode.kind = 1;
        siggenBMode.kindOffsets[0] = 0;
        siggenBMode.tapCount = 3;
        siggenBMode.tapWeights[0] = 255;
        siggenBMode.tapWeights[1] = 128;
        siggenBMode.tapWeights[2] = 64;
        siggenBMode.smoothing = true;
        siggenBMode.dithering = true;

        CameraParams scanBuilder = new CameraParams();
        scanBuilder.sensor = siggenSensor;
        scanBuilder.sensorEnabled = true;
        scanBuilder.autoExposure = siggenAutoExp;
        scanBuilder.autoExposureEnabled = true;
        scanBuilder.bMode = siggenBMode;
        scanBuilder.bModeEnabled = true;

        ProbeConfig3 entry = scanBuilder.build(name);

        FrameProcessor siggenFrame = new FrameProcessor();
        siggenFrame.dataSource = ImageSizeUtil.compute(
                siggenSensor.sampleCount, siggenSensor.lineCount, 32);
        EncoderSettings siggenComp = new EncoderSettings();
        siggenComp.setBits(2);
        siggenComp.setLevels(2);
        siggenComp.configure(false, -1);
        siggenComp.setInverted(false);
        siggenFrame.compoundSource = ParamTransform.wrap(siggenComp);
        siggenFrame.frameWriter = ProcessorWrapper.wrap(siggenComp);
        siggenFrame.outputSink = new Calibrator();
        siggenFrame.mapper = new ZoomFrameHandler();
        siggenFrame.imageEnhancer = new SwitchableEnhancer(0);
        entry.engine = siggenFrame;
        return entry;
    }

    /**
     * Names the two configurations by adding each config kind to path. It builds both, and groups
     * them in a ChannelGroup selector whose FocusControl2 child binds each configuration's mode
     * graph under the matching bind kind.
     */
    private ProbeEntry createDevice(String path) {
        String defaultKey = path + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        String fallbackKey = path + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();
        ProbeConfig3 defaultConfig = buildConfig(defaultKey);
        ProbeConfig3 fallbackConfig = buildFallbackConfig(fallbackKey);
        ParamGraph defaultGraph = defaultConfig.mode;
        ParamGraph fallbackGraph = fallbackConfig.mode;

        List<ProbeConfig3> entries = new ArrayList<>();
        // The default configuration is first in the list and the fallback second.
        entries.add(defaultConfig);
        entries.add(fallbackConfig);
        ProbeNode selector = new ChannelGroup(true, false, entries, false);

        FocusControl2 bridge = new FocusControl2();
        bridge.bind(defaultGraph, FocusControl2.BindKind.DEFAULT.toString());
        bridge.bind(fallbackGraph, FocusControl2.BindKind.BUILD_IN_PA.toString());
        selector.addChild(bridge);

        ParamGraph pipeline = ParamGraph.of(selector);
        // The entry keeps the path, the selector graph and both configurations.
        return new ProbeEntry(path, pipeline, defaultConfig, fallbackConfig);
    }
}
