/*
 * Describes one wireless probe model. The constructor derives its identifying fields from the
 * probe name, builds a single entry through createProbe and buildProfile, and then assembles the
 * parameter graph around that entry. buildProfile fills a CameraParams with fixed sensor,
 * exposure, B-mode and display tables, turns it into a profile and attaches a FrameProcessor that
 * carries image sizes, encoding settings and filter banks. createRequest builds a fresh graph for
 * each session and pairs it with storage whose decoder is ChannelOffsetTable.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class Sh2sWifiProbe extends ProbeBase {
    Sh2sWifiProbe(String name) {
        // The code takes the text starting three characters past the first space, skipping the
        // space, the variant character and one more. For "ABC D-123" the space is at index 3,
        // variant is 'D' and code becomes "WHP123". With no space, indexOf gives -1, so code uses
        // substring(2) and variant is the first character.
        int nameIndex = name.indexOf(" ");
        code = ("WHP" + name.substring(nameIndex + 3)).toUpperCase();
        model = "SH-2S";
        variant = name.charAt(nameIndex + 1);
        fullName = name;

        // buildPipeline at the end reads entries.get(0) and deviceKey(fullName), so the order of
        // fullName, then entries, then graph must be kept.
        ProbeEntry entry = createProbe(ProbeType.PROBE_WIFI.toString()  + "." + getModelKey() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
        entries = new ArrayList<>();
        entries.add(entry);
        graph = buildPipeline();
    }

    @Override
    protected Config createConfig() {
        return new DefaultConfig();
    }

    @Override
    public ImagingSession createRequest(Config config) {
        // Each call builds a new graph from the same entries list instead of reusing the graph
        // field, and the registry is derived from that new graph.
        ProbeSession controllable = new ProbeSession(config);
        ParamGraph pipeline = buildPipeline();
        ResultRegistry store = ResultRegistry.fromPipeline(pipeline);
        controllable.setParameterStore(store);

        ProbeConfig compoundControls = ComponentFactory.createDefault();
        // The default storage's decoder is replaced by ChannelOffsetTable; this is the only
        // storage change made per session.
        compoundControls.decoder = new ChannelOffsetTable();
        controllable.setStorage(compoundControls);
        controllable.owner = this;
        return controllable;
    }

    public ParamGraph buildPipeline() {
        // The option list wraps the whole entries list with selection 0. The link table is bound
        // to the first entry's mode graph only, so an empty entries list makes get(0) throw.
        ProbeNode probes = new OptionListParam(false, false, entries, 0);
        LinkTable protocol = new LinkTable();
        probes.addChild(protocol);
        protocol.bind(entries.get(0).modeGraph, LinkTable.LinkKind.TRANS_DEFAULT.toString());
        AutoControl controls = new AutoControl(true, true, false);
        WifiChannelConfig hub = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.deviceKey(fullName));
        ParamGraph pipeline = ParamGraph.of(hub, controls, probes);

        return pipeline;
    }

    ProbeEntry createProbe(String modesetKey) {
        ProbeConfig3 profile = buildProfile(modesetKey + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        // focus binds to the profile's own mode graph. The variable is then replaced by an outer
        // graph holding the channel group, and the entry keeps that outer graph together with the
        // profile.
        ParamGraph pipeline = profile.mode;
        List<ProbeConfig3> profiles = new ArrayList<>();
        profiles.add(profile);
        ProbeNode probeChannels = new ChannelGroup(false, false, profiles, false);
        FocusControl2 focus = new FocusControl2();
        focus.bind(pipeline, FocusControl2.BindKind.DEFAULT.toString());
        probeChannels.addChild(focus);
        pipeline = ParamGraph.of(probeChannels);

        return new ProbeEntry(modesetKey, pipeline, profile);
    }

    ProbeConfig3 buildProfile(String name) {
        CameraParams channelModes = new CameraParams();
        CameraParams.SensorParams probe = new CameraParams.SensorParams();
        probe.scanRange = 100000;
        probe.angle = MathUtil.ratioToAngle(19.2f);
        probe.ratio = 19.2f;
        probe.enabled = true;
        probe.lineCount = 128;
        probe.sampleCount = 512;
        // Each sample rate equals clockRate divided by the matching decimation: 80E6/2=40E6,
        // /4=20E6, /6≈13.33E6 and /8=10E6. Changing one table without the other breaks that match.
        probe.sampleRates[0] = 40E6f;
        probe.sampleRates[1] = 20E6f;
        probe.sampleRates[2] = 40E6f / 3.0f;
        probe.sampleRates[3] = 10000E3f;
        probe.sampleLimits[0] = 502;
        probe.sampleLimits[1] = 502;
        probe.sampleLimits[2] = 502;
        probe.sampleLimits[3] = 502;
        probe.depths[0] = 10;
        probe.depths[1] = 20;
        probe.depths[2] = 30;
        probe.depths[3] = 40;
        probe.clockRate = 80E6f;
        probe.decimations[0] = 2;
        probe.decimations[1] = 4;
        probe.decimations[2] = 6;
        probe.decimations[3] = 8;
        probe.curve = new CurveBuilder(5).build();

        CameraParams.AutoExposureParams emodes = new CameraParams.AutoExposureParams();
        emodes.mode = 0;
        // With gainCount and levelCount at 1, only column 0 of each of the four rows is filled.
        emodes.gainCount = 1;
        emodes.gains[0][0] = 3f;
        emodes.gains[1][0] = 6f;
        emodes.gains[2][0] = 12f;
        emodes.gains[3][0] = 20f;

        emodes.levelCount = 1;
        emodes.levels[0][0] = 3f;
        emodes.levels[1][0] = 6f;
        emodes.levels[2][0] = 12f;
        emodes.levels[3][0] = 20f;
        emodes.lowGain = 16f;
        emodes.highGain = 20f;
        // The three offsets are 0, +7 and -7, the same magnitudes ChannelOffsetTable returns.
        emodes.offsetCount = 3;
        emodes.offsets[0] = 0;
        emodes.offsets[1] = 7;
        emodes.offsets[2] = -7;

        CameraParams.BModeParams bmodes = new CameraParams.BModeParams();
        bmodes.mode = 0;
        bmodes.gainCount = 4;
        bmodes.gains[0] = 3;
        bmodes.gains[1] = 6;
        bmodes.gains[2] = 12;
        bmodes.gains[3] = 20;
        bmodes.gainDefault = 10;
        bmodes.blockSize = 16;
        // This is half of sampleCount, so 512 gives 256.
        bmodes.halfSamples = probe.sampleCount / 2;
        bmodes.minLines = 16;
        bmodes.maxLines = 64;
        bmodes.frequencyCount = 4;
        bmodes.frequencies[0] = 1000;
        bmodes.frequencies[1] = 1600;
        bmodes.frequencies[2] = 2500;
        bmodes.frequencies[3] = 4000;
        bmodes.frequencyGain = 10f;
        bmodes.steerStep = 16;
        bmodes.steerCount = 5;
        bmodes.steerAngles[0] = 0;
        bmodes.steerAngles[1] = 7;
        bmodes.steerAngles[2] = 12;
        bmodes.steerAngles[3] = -7;
        bmodes.steerAngles[4] = -12;
        bmodes.colorGainCount = 4;
        bmodes.colorGains[0] = 3;
        bmodes.colorGains[1] = 6;
        bmodes.colorGains[2] = 12;
        bmodes.colorGains[3] = 20;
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
        bmodes.colorFrequencyGain = 10f;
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

        // The display lineCount of 256 is reused below to size the second filter bank.
        CameraParams.DisplayParams zmodes = new CameraParams.DisplayParams();
        zmodes.lineCount = 256;
        zmodes.sampleCount = 128;
        zmodes.colorLineCount = 32;
        zmodes.colorSampleCount = 128;
        zmodes.colorBoxSize = 32;

        channelModes.sensor = probe;
        channelModes.sensorEnabled = true;
        channelModes.exposure = emodes;
        channelModes.exposureEnabled = true;
        channelModes.bMode = bmodes;
        channelModes.bModeEnabled = true;
        channelModes.display = zmodes;
        channelModes.displayEnabled = true;

        ProbeConfig3 profile = channelModes.toProfile(name);
        // The node is enabled only when the compound node exists and has a target. That target
        // must be an ApertureItem, or the cast throws ClassCastException.
        ProbeNode compound = (ProbeNode) profile.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.getTarget() != null) {
            ApertureItem prop = (ApertureItem) compound.getTarget();
            prop.setEnabled(true);
        }

        FrameProcessor processor = new FrameProcessor();
        ImageSizeUtil dspSizes = new ImageSizeUtil();
        // B and BM get 256 as the third argument and 0 last, the same 256 as the display line
        // count behind their filter. BC, BP and BD use lineCount 128 and 32.
        dspSizes.setSize(ProbeConstants.ScanMode.MODE_B.toString(), probe.sampleCount, 256, 0);
        dspSizes.setSize(ProbeConstants.ScanMode.MODE_BM.toString(), probe.sampleCount, 256, 0);
        dspSizes.setSize(ProbeConstants.ScanMode.MODE_BC.toString(), probe.sampleCount, probe.lineCount, 32);
        dspSizes.setSize(ProbeConstants.ScanMode.MODE_BP.toString(), probe.sampleCount, probe.lineCount, 32);
        dspSizes.setSize(ProbeConstants.ScanMode.MODE_BD.toString(), probe.sampleCount, probe.lineCount, 32);
        processor.dataSource = dspSizes;
        EncoderSettings encodingSettings = new EncoderSettings();
        encodingSettings.depth = 2;
        encodingSettings.stride = 2;
        encodingSettings.setClamp(false, -1);
        encodingSettings.compressed = false;
        // Both wrappers are built from the same EncoderSettings instance.
        processor.compoundSource = ParamTransform.wrap(encodingSettings);
        processor.frameWriter = ProcessorWrapper.wrap(encodingSettings);
        processor.outputSink = new Calibrator();
        processor.mapper = new ProbeCommandBuilder();
        processor.imageEnhancer = new SwitchableEnhancer(1);
        CompounderRegistry postfilters1 = new CompounderRegistry();
        float[] signalFactors = new float[4];
        // Each factor is 770000 divided by a sample rate, giving 0.01925, 0.0385, 0.05775 and
        // 0.077 for the four rates above.
        for (int i = 0; i < 4; i++) {
            signalFactors[i] = (float) (770000.0 / probe.sampleRates[i]);
        }
        ChannelFilterBank filter2d1 = new ChannelFilterBank(probe.lineCount, probe.sampleCount, probe.scanRange, probe.angle,
                7.0f, signalFactors, 1);
        ChannelFilterBank filter2d2 = new ChannelFilterBank(channelModes.display.lineCount, probe.sampleCount, probe.scanRange, probe.angle,
            7.0f, signalFactors, 1);
        // filter2d1, sized with the sensor's 128 lines, is the master bank. filter2d2, sized with
        // the display's 256 lines, is registered for B and BM modes only.
        postfilters1.registerMaster(filter2d1);
        postfilters1.register(filter2d2, ProbeConstants.ScanMode.MODE_B.toString());
        postfilters1.register(filter2d2, ProbeConstants.ScanMode.MODE_BM.toString());
        processor.compoundFilter = postfilters1;

        profile.engine = processor;
        return profile;
    }

    // Gives +7 for code 0x90, -7 for code 0xA0 and no offset otherwise.
    static class ChannelOffsetTable implements GainCurve {
        @Override
        public float offsetFor(int val, int bext) {
            // The first argument plays no part in the result.
            if (bext == 0x90)
                return 7.0f;
            else if (bext == 0xA0)
                return -7.0f;
            else
                return 0;
        }
    }
}
