/*
 * Describes a second wireless probe model with the same construction flow: the constructor derives
 * identifiers from the name, createProbe and buildProfile produce one entry, and buildPipeline
 * assembles the graph around it. buildProfile fills sensor, exposure and B-mode tables with no
 * display parameters. It then attaches a FrameProcessor whose single filter bank is set directly
 * as the compound filter. createRequest builds a new graph for each session with default storage,
 * and createConfig returns a TransportImpl.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class Ul1hWifiProbe extends ProbeBase {
    Ul1hWifiProbe(String name) {
        // Parsing works as in the other probes: "ABC D-123" gives variant 'D' and code "ULC123".
        // With no space, the code starts from index 2 and variant is the first character.
        int nameIndex = name.indexOf(" ");
        code = ("ULC" + name.substring(nameIndex + 3)).toUpperCase();
        model = "UL-1H";
        variant = name.charAt(nameIndex + 1);
        fullName = name;

        // entries must be filled before buildPipeline runs, because it reads entries.get(0) and
        // deviceKey(fullName).
        ProbeEntry entry = createProbe(ProbeType.PROBE_WIFI.toString() + "." + getModelKey() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
        entries = new ArrayList<>();
        entries.add(entry);
        graph = buildPipeline();
    }

    @Override
    public Config createConfig() {
        return new TransportImpl();
    }

    @Override
    public ImagingSession createRequest(Config config) {
        ProbeSession controllable = new ProbeSession(config);
        ParamGraph pipeline = buildPipeline();
        ResultRegistry store = ResultRegistry.fromPipeline(pipeline);
        controllable.setParameterStore(store);
        // Storage stays as ComponentFactory's default, with no decoder replaced.
        controllable.setStorage(ComponentFactory.createDefault());
        controllable.owner = this;
        return controllable;
    }

    public ParamGraph buildPipeline() {
        ProbeNode probes = new OptionListParam(false, false, entries, 0);
        LinkTable protocol = new LinkTable();
        probes.addChild(protocol);
        // This binds to the first entry only, so an empty entries list would make get(0) throw.
        protocol.bind(entries.get(0).modeGraph, LinkTable.LinkKind.TRANS_DEFAULT.toString());
        AutoControl controls = new AutoControl(true, true, false);
        WifiChannelConfig hub = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.deviceKey(fullName));
        ParamGraph pipeline = ParamGraph.of(hub, controls, probes);

        return pipeline;
    }

    ProbeEntry createProbe(String modesetKey) {
        ProbeConfig3 profile = buildProfile(modesetKey + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph pipeline = profile.mode;
        List<ProbeConfig3> profiles = new ArrayList<>();
        profiles.add(profile);
        ProbeNode probeChannels = new ChannelGroup(false, false, profiles, false);
        FocusControl2 focus = new FocusControl2();
        // focus binds to the profile's inner mode graph, while the entry receives the outer graph
        // that wraps the channel group.
        focus.bind(pipeline, FocusControl2.BindKind.DEFAULT.toString());
        probeChannels.addChild(focus);
        pipeline = ParamGraph.of(probeChannels);

        return new ProbeEntry(modesetKey, pipeline, profile);
    }

    ProbeConfig3 buildProfile(String name) {
        CameraParams channelModes = new CameraParams();
        CameraParams.SensorParams probe = new CameraParams.SensorParams();
        probe.scanRange = 100000;
        probe.angle = MathUtil.ratioToAngle(38.4f);
        probe.ratio = 38.4f;
        probe.enabled = true;
        probe.lineCount = 128;
        probe.sampleCount = 512;
        // clockRate 40E6 divided by decimations 2, 4, 6 and 10 gives 20E6, 10E6, ≈6.67E6 and 4E6,
        // the four rates set here. Changing either table breaks that match.
        probe.sampleRates[0] = 20E6f;
        probe.sampleRates[1] = 10E6f;
        probe.sampleRates[2] = 20E6f / 3.0f;
        probe.sampleRates[3] = 4000E3f;
        probe.sampleLimits[0] = 502;
        probe.sampleLimits[1] = 502;
        probe.sampleLimits[2] = 502;
        probe.sampleLimits[3] = 502;
        probe.depths[0] = 20;
        probe.depths[1] = 40;
        probe.depths[2] = 60;
        probe.depths[3] = 100;
        probe.clockRate = 40E6f;
        probe.decimations[0] = 2;
        probe.decimations[1] = 4;
        probe.decimations[2] = 6;
        probe.decimations[3] = 10;
        probe.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams emodes = new CameraParams.AutoExposureParams();
        emodes.mode = 0;
        // With gainCount and levelCount at 2, two columns are filled in each of the four rows.
        emodes.gainCount = 2;
        emodes.gains[0][0] = 6f;
        emodes.gains[0][1] = 15f;
        emodes.gains[1][0] = 9f;
        emodes.gains[1][1] = 20f;
        emodes.gains[2][0] = 12f;
        emodes.gains[2][1] = 25f;
        emodes.gains[3][0] = 15f;
        emodes.gains[3][1] = 30f;

        emodes.levelCount = 2;
        emodes.levels[0][0] = 4f;
        emodes.levels[0][1] = 9f;
        emodes.levels[1][0] = 9f;
        emodes.levels[1][1] = 15f;
        emodes.levels[2][0] = 9f;
        emodes.levels[2][1] = 20f;
        emodes.levels[3][0] = 12f;
        emodes.levels[3][1] = 25f;
        emodes.lowGain = 7.5f;
        emodes.highGain = 10f;

        CameraParams.BModeParams bmodes = new CameraParams.BModeParams();
        bmodes.mode = 0;
        bmodes.gainCount = 4;
        bmodes.gains[0] = 6;
        bmodes.gains[1] = 12;
        bmodes.gains[2] = 20;
        bmodes.gains[3] = 25;
        bmodes.gainDefault = 10;
        bmodes.blockSize = 16;
        // This is half of sampleCount, so 512 gives 256.
        bmodes.halfSamples = probe.sampleCount / 2;
        bmodes.minLines = 16;
        bmodes.maxLines = 64;
        bmodes.frequencyCount = 4;
        bmodes.frequencies[0] = 1250;
        bmodes.frequencies[1] = 2000;
        bmodes.frequencies[2] = 3200;
        bmodes.frequencies[3] = 4000;
        bmodes.frequencyGain = 5f;
        // Four per-frequency gains follow, matching the frequencyCount of 4; the colour table
        // below repeats the same values.
        bmodes.frequencyGainCount = 4;
        bmodes.frequencyGains[0] = 5f;
        bmodes.frequencyGains[1] = 5f;
        bmodes.frequencyGains[2] = 5f;
        bmodes.frequencyGains[3] = 4.4f;
        bmodes.steerStep = 16;
        bmodes.steerCount = 5;
        bmodes.steerAngles[0] = 0;
        bmodes.steerAngles[1] = 7;
        bmodes.steerAngles[2] = 12;
        bmodes.steerAngles[3] = -7;
        bmodes.steerAngles[4] = -12;
        bmodes.colorGainCount = 4;
        bmodes.colorGains[0] = 6;
        bmodes.colorGains[1] = 12;
        bmodes.colorGains[2] = 20;
        bmodes.colorGains[3] = 25;
        bmodes.colorFrequencyCount = 8;
        bmodes.colorFrequencies[0] = 1250;
        bmodes.colorFrequencies[1] = 2000;
        bmodes.colorFrequencies[2] = 3200;
        bmodes.colorFrequencies[3] = 4000;

        bmodes.colorFrequencies[4] = 2500;
        bmodes.colorFrequencies[5] = 4000;
        bmodes.colorFrequencies[6] = 6400;
        bmodes.colorFrequencies[7] = 8000;
        bmodes.colorStep = 8;
        bmodes.colorFrequencyGain = 5f;
        bmodes.colorFrequencyGainCount = 4;
        bmodes.colorFrequencyGains[0] = 5f;
        bmodes.colorFrequencyGains[1] = 5f;
        bmodes.colorFrequencyGains[2] = 5f;
        bmodes.colorFrequencyGains[3] = 4.4f;
        bmodes.colorSteerCount = 5;
        bmodes.colorSteerAngles[0] = 0;
        bmodes.colorSteerAngles[1] = 7;
        bmodes.colorSteerAngles[2] = 12;
        bmodes.colorSteerAngles[3] = -7;
        bmodes.colorSteerAngles[4] = -12;
        bmodes.levelCount = 3;
        bmodes.levels[0] = 255;
        bmodes.levels[1] = 128;
        bmodes.levels[2] = 64;
        bmodes.primaryEnabled = true;
        bmodes.secondaryEnabled = true;

        channelModes.sensor = probe;
        channelModes.sensorEnabled = true;
        channelModes.exposure = emodes;
        channelModes.exposureEnabled = true;
        channelModes.bMode = bmodes;
        channelModes.bModeEnabled = true;

        // The node is enabled only if the compound node and its target exist. The target must be
        // an ApertureItem, or the cast throws ClassCastException.
        ProbeConfig3 profile = channelModes.toProfile(name);
        ProbeNode compound = (ProbeNode) profile.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.getTarget() != null) {
            ApertureItem prop = (ApertureItem) compound.getTarget();
            prop.setEnabled(true);
        }

        FrameProcessor processor = new FrameProcessor();
        // A single size set covering all modes is built from 512 samples, 128 lines and 32,
        // instead of sizes set mode by mode.
        processor.dataSource = ImageSizeUtil.forAllModes(probe.sampleCount, probe.lineCount, 32);
        EncoderSettings encodingSettings = new EncoderSettings();
        encodingSettings.depth = 2;
        encodingSettings.mirrored = false;
        encodingSettings.interpolate = true;
        processor.compoundSource = ParamTransform.wrap(encodingSettings);
        processor.frameWriter = ProcessorWrapper.wrap(encodingSettings);
        processor.outputSink = new Calibrator();
        processor.mapper = new ProbeCommandBuilder();
        processor.imageEnhancer = new SwitchableEnhancer(0);
        float[] signalFactors = new float[4];
        // Each factor is 770000 divided by a sample rate, giving 0.0385, 0.077, 0.1155 and 0.1925
        // for the rates above.
        for (int i = 0; i < 4; i++) {
            signalFactors[i] = (float) (770000.0 / probe.sampleRates[i]);
        }
        ChannelFilterBank filter2d = new ChannelFilterBank(probe.lineCount, probe.sampleCount, probe.scanRange, probe.angle,
            7.0f, signalFactors, 1);
        // The one bank, sized with the sensor's 128 lines, becomes the compound filter directly,
        // with no per-mode registration.
        processor.compoundFilter = filter2d;

        profile.engine = processor;
        return profile;
    }
}
