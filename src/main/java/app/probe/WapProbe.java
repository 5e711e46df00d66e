/*
 * Describes one wireless probe model. Its constructor derives display fields from the device name
 * and builds a single ProbeEntry, and buildPipeline wraps that entry in a parameter graph with a
 * channel switch and Wi-Fi channel settings. Each ProbeEntry holds two scan profiles.
 * buildFastProfile and buildSlowProfile build them from sensor, auto-exposure and B-mode parameter
 * sets through ScanPlanBuilder, each with its own image pipeline and encoder settings.
 * buildConnection gives a new ProbeSession a freshly built graph and storage whose decoder is
 * ChannelOffset, and links the session back to this probe.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;

import java.util.ArrayList;
import java.util.List;

class WapProbe extends ProbeBase {

    WapProbe(String name) {
        String modelKey = "SS-6H";
        // Example: for a name "X Y-10" the first space is at 1, bandChar is charAt(2) = 'Y' and
        // apName is "WAP" + substring(4) uppercased = "WAP10". With no space, indexOf gives -1, so
        // bandChar is the first character and apName takes the text from index 2. A name too short
        // for these indexes throws StringIndexOutOfBoundsException.
        int firstBlankSpacePostion = name.indexOf(" ");
        this.apName = ("WAP" + name.substring(firstBlankSpacePostion + 3)).toUpperCase();
        this.model = modelKey;
        this.bandChar = name.charAt(firstBlankSpacePostion + 1);
        this.deviceName = name;

        // Three parts joined by dots; buildProbe appends one more part per profile, so each
        // profile id extends this key.
        String key = ProbeBase.ProbeType.PROBE_USB.toString() + "." + this.getProfileKey() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
        ProbeEntry config = this.buildProbe(key);

        // pipelines must be filled before buildPipeline runs, because buildPipeline reads entry 0
        // from it.
        this.pipelines = new ArrayList<ProbeEntry>();
        this.pipelines.add(config);

        this.pipeline = buildPipeline();
    }

    @Override
    public ImagingSession buildConnection(Config mController) {
        ProbeSession mSession = new ProbeSession(mController);
        // The graph is built anew by buildPipeline instead of reusing the pipeline field, but it
        // still binds to the same ProbeEntry graph held in pipelines.
        mSession.setParameterStore(ResultRegistry.fromPipeline(buildPipeline()));
        StorageConfig cfg = SessionFactory.createStorage();
        ChannelOffset supplier = new ChannelOffset();
        cfg.decoder = supplier;
        mSession.setStorage(cfg);
        mSession.probe = this;
        return mSession;
    }

    @Override
    protected Config createConfig() {
        SessionController ctrl = new SessionController();
        DeviceModelMap config3 = new DeviceModelMap();
        ctrl.attachSocket(config3);
        return ctrl;
    }

    /**
     * Maps a type code to a fixed offset: 129 gives 7, 131 gives -7, and every other code gives 0.
     */
    static class ChannelOffset implements GainCurve {
        @Override
        public float offsetFor(int x, int type) {
            if (type == 129)
                return 7;
            else if (type == 131)
                return -7;
            return 0;
        }

    }

    public ParamGraph buildPipeline() {
        ProbeNode root = new ValueHolder(false, false, this.pipelines, 0);

        LinkTable wrapped = null;
        ChannelSwitch controlNode = null;
        wrapped = new LinkTable();
        root.addChild(wrapped);
        wrapped.bind(((ProbeEntry) this.pipelines.get(0)).graph, LinkTable.LinkKind.TRANS_DEFAULT.toString());

        controlNode = new ChannelSwitch(true, true, false);

        WifiChannelConfig channelConfig = null;
        String displayString = ProbeBase.toDisplayName(deviceName);
        channelConfig = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), displayString);
        ParamGraph target = null;
        // The Wi-Fi settings, the switch and the root are passed in this order; only the root
        // leads to the probe entry graph.
        target = ParamGraph.of(channelConfig, controlNode, root);
        return target;
    }

    ProbeEntry buildProbe(String key) {
        // Both profile ids share the probe key and differ only in the last part: DEFAULT for the
        // fast profile and BUILD_IN_PA for the slow one.
        String key_air = key + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        String key_water = key + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();

        ProbeConfig3 config_air = this.buildFastProfile(key_air);
        ProbeConfig3 config_water = this.buildSlowProfile(key_water);

        ParamGraph air = config_air.mode;
        ParamGraph water = config_water.mode;

        List configs = new ArrayList();
        configs.add(config_air);
        configs.add(config_water);
        // The profiles are listed fast first, then slow. FocusControl2 binds each mode graph under
        // the kind matching its id suffix, and ProbeEntry receives both configs in the same order.
        ChannelGroup controlNode = new ChannelGroup(true, false, configs, false);

        FocusControl2 stab = new FocusControl2();
        stab.bind(air, FocusControl2.BindKind.DEFAULT.toString());
        stab.bind(water, FocusControl2.BindKind.BUILD_IN_PA.toString());

        controlNode.addChild(stab);

        ParamGraph target = ParamGraph.of(controlNode);
        return new ProbeEntry(key, target, config_air, config_water);
    }

    /**
     * Builds the DEFAULT profile: startAngle 60, a maximum of 60 degrees in radians (about 1.047),
     * 128 lines of 512 samples, and eight depth steps from 90 to 310.
     */
    ProbeConfig3 buildFastProfile(String id) {
        ProbeConfig3 pc = null;
        CameraParams.SensorParams pr = new CameraParams.SensorParams();
        {
            pr.startAngle = 60;
            pr.maxAngle = (float) (60 * Math.PI / 180);//最大角度

            pr.mirrored = false;

            pr.lineCount = 128;

            pr.sampleCount = 512;
            // Each frequency equals sampleRate divided by the matching depthSteps entry, from
            // 40000000 / 9 = 4.4444445E06 to 40000000 / 31 = 1.2903226E06, so the two tables must
            // change together.
            pr.frequencies[0] = 4.4444445E06f;
            pr.frequencies[1] = 3.3333332E06f;
            pr.frequencies[2] = 2.8571428E06f;
            pr.frequencies[3] = 2.5E06f;
            pr.frequencies[4] = 2E06f;
            pr.frequencies[5] = 1.6666666E06f;
            pr.frequencies[6] = 1.4285714E06f;
            pr.frequencies[7] = 1.2903226E06f;

            pr.depthSamples[0] = 512;
            pr.depthSamples[1] = 512;
            pr.depthSamples[2] = 512;
            pr.depthSamples[3] = 512;
            pr.depthSamples[4] = 512;
            pr.depthSamples[5] = 512;
            pr.depthSamples[6] = 512;
            pr.depthSamples[7] = 512;

            // Each depth is ten times the matching depthSteps entry, for example 9 gives 90 and 31
            // gives 310.
            pr.depths[0] = 90f;
            pr.depths[1] = 120f;
            pr.depths[2] = 140f;
            pr.depths[3] = 160f;
            pr.depths[4] = 200f;
            pr.depths[5] = 240f;
            pr.depths[6] = 280f;
            pr.depths[7] = 310f;

            pr.sampleRate = 40000000f;
            pr.depthSteps[0] = 9;
            pr.depthSteps[1] = 12;
            pr.depthSteps[2] = 14;
            pr.depthSteps[3] = 16;
            pr.depthSteps[4] = 20;
            pr.depthSteps[5] = 24;
            pr.depthSteps[6] = 28;
            pr.depthSteps[7] = 31;
            pr.constants = new AppConstantFactory(5).create();
        }
        CameraParams.AutoExposureParams pl = new CameraParams.AutoExposureParams();
        {
            pl.mode = 1;
            pl.levelColumns = 1;
            // Four rows with one used column, as levelColumns and curveColumns state; levels and
            // curves hold the same values as the B-mode depths below.
            pl.levels[0][0] = 40f;
            pl.levels[1][0] = 60f;
            pl.levels[2][0] = 80f;
            pl.levels[3][0] = 100f;
            pl.curveColumns = 1;
            pl.curves[0][0] = 40f;
            pl.curves[1][0] = 60f;
            pl.curves[2][0] = 80f;
            pl.curves[3][0] = 100f;

            pl.minGain = 3.2f;
            pl.maxGain = 5f;
            pl.offsetCount = 3;
            // These three offsets have the same values as the results of ChannelOffset: 0, -7 and
            // +7.
            pl.offsets[0] = 0;
            pl.offsets[1] = -7;
            pl.offsets[2] = +7;
        }
        CameraParams.BModeParams pb = new CameraParams.BModeParams();
        {
            pb.mode = 1;
            pb.depthCount = 4;

            pb.depths[0] = 40f;
            pb.depths[1] = 60f;
            pb.depths[2] = 80f;
            pb.depths[3] = 100f;
            pb.gain = 20;
            pb.blockSize = 16;
            // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204, the fraction dropped.
            pb.windowSize = pr.sampleCount * 2 / 5;
            pb.minSize = 16;
            pb.maxSize = 64;
            pb.frequencyCount = 4;

            pb.frequencies[0] = 1250;
            pb.frequencies[1] = 1600;
            pb.frequencies[2] = 2000;
            pb.frequencies[3] = 2500;
            pb.gainStep = 2.5f;

            pb.filterSize = 16;
            pb.filterCount = 1;
            pb.filters[0] = 0;

            //spe-compound
            pb.compoundDepthCount = 4;
            // In this profile the compound depths and frequencies repeat the plain B-mode ones,
            // while compoundGain is 8 against a gain of 20.
            pb.compoundDepths[0] = 40f;
            pb.compoundDepths[1] = 60f;
            pb.compoundDepths[2] = 80f;
            pb.compoundDepths[3] = 100f;
            pb.compoundFrequencyCount = 4;
            pb.compoundFrequencies[0] = 1250;
            pb.compoundFrequencies[1] = 1600;
            pb.compoundFrequencies[2] = 2000;
            pb.compoundFrequencies[3] = 2500;
            pb.compoundGain = 8;

            pb.compoundGainStep = 2.5f;

            pb.compoundFilterCount = 1;
            pb.compoundFilters[0] = 0;
            pb.levelCount = 3;
            pb.levels[0] = 255;
            pb.levels[1] = 128;
            pb.levels[2] = 64;

            pb.inverted = false;
            pb.smoothed = false;
        }
        ScanPlanBuilder builder = null;
        builder = new ScanPlanBuilder();
        builder.sensorParams = pr;

        builder.sensorEnabled = true;

        builder.exposureParams = pl;

        builder.exposureEnabled = true;

        builder.bModeParams = pb;

        builder.bModeEnabled = true;

        // createSpectrum turns the three parameter sets, each flagged as enabled, into the profile
        // whose mode graph is read next.
        pc = builder.createSpectrum(id);

        // The compound node is looked up by feature name; if it or its target is missing, nothing
        // is enabled. buildSlowProfile has no such step.
        ProbeNode compoundConfig = (ProbeNode) pc.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compoundConfig != null && compoundConfig.getTarget() != null)
            ((ApertureItem) compoundConfig.getTarget()).setEnabled(true);

        ImagePipeline mFramePipeline = new StandardImagePipeline();
        mFramePipeline.dataSource = ImageSizeUtil.forSize(pr.sampleCount, pr.lineCount, 32);

        // One EncoderSettings object is wrapped for both compoundSource and frameWriter. Here it
        // uses format 2 in and out, no limit and no compression, with enhancer argument 1.
        EncoderSettings mCompounder = new EncoderSettings();
        mCompounder.inputFormat = 2;
        mCompounder.outputFormat = 2;
        mCompounder.setLimit(false, -1);
        mCompounder.compressed = false;

        mFramePipeline.compoundSource = ParamTransform.wrap(mCompounder);
        mFramePipeline.frameWriter = ProcessorWrapper.wrap(mCompounder);
        mFramePipeline.outputSink = new Calibrator();
        mFramePipeline.mapper = new BufferStage();
        mFramePipeline.imageEnhancer = new SwitchableEnhancer(1);

        pc.engine = mFramePipeline;
        return pc;
    }

    /**
     * Builds the BUILD_IN_PA profile in the same way as buildFastProfile, with different numbers:
     * startAngle 0 and a maximum of 80 degrees in radians (about 1.396).
     */
    ProbeConfig3 buildSlowProfile(String id) {
        ProbeConfig3 pc = null;
        CameraParams.SensorParams pr = new CameraParams.SensorParams();
        {
            pr.startAngle = 0;
            pr.maxAngle = (float) (80 * Math.PI / 180);//最大角度

            pr.mirrored = false;

            pr.lineCount = 128;

            pr.sampleCount = 512;
            // Again sampleRate divided by depthSteps: 40000000 / 10 = 4E06, / 11 = 3.6363638E06,
            // down to / 20 = 2E06. The depths are ten times the steps, 90 to 200.
            pr.frequencies[0] = 4.4444445E06f;
            pr.frequencies[1] = 4E06f;
            pr.frequencies[2] = 3.6363638E06f;
            pr.frequencies[3] = 3.3333332E06f;
            pr.frequencies[4] = 2.8571428E06f;
            pr.frequencies[5] = 2.5E06f;
            pr.frequencies[6] = 2.1052632E06f;
            pr.frequencies[7] = 2E06f;

            pr.depthSamples[0] = 512;
            pr.depthSamples[1] = 512;
            pr.depthSamples[2] = 512;
            pr.depthSamples[3] = 512;
            pr.depthSamples[4] = 512;
            pr.depthSamples[5] = 512;
            pr.depthSamples[6] = 512;
            pr.depthSamples[7] = 512;

            pr.depths[0] = 90f;
            pr.depths[1] = 100f;
            pr.depths[2] = 110f;
            pr.depths[3] = 120f;
            pr.depths[4] = 140f;
            pr.depths[5] = 160f;
            pr.depths[6] = 190f;
            pr.depths[7] = 200f;

            pr.sampleRate = 40000000f;
            pr.depthSteps[0] = 9;
            pr.depthSteps[1] = 10;
            pr.depthSteps[2] = 11;
            pr.depthSteps[3] = 12;
            pr.depthSteps[4] = 14;
            pr.depthSteps[5] = 16;
            pr.depthSteps[6] = 19;
            pr.depthSteps[7] = 20;
            pr.constants = new AppConstantFactory(5).create();
        }
        CameraParams.AutoExposureParams pl = new CameraParams.AutoExposureParams();
        {
            pl.mode = 1;
            pl.levelColumns = 1;
            pl.levels[0][0] = 50f;
            pl.levels[1][0] = 50f;
            pl.levels[2][0] = 80f;
            pl.levels[3][0] = 80f;
            pl.curveColumns = 1;
            pl.curves[0][0] = 50f;
            pl.curves[1][0] = 50f;
            pl.curves[2][0] = 80f;
            pl.curves[3][0] = 80f;

            pl.minGain = 3.2f;
            pl.maxGain = 5f;
            pl.offsetCount = 3;
            pl.offsets[0] = 0;
            pl.offsets[1] = -7;
            pl.offsets[2] = +7;
        }
        CameraParams.BModeParams pb = new CameraParams.BModeParams();
        {
            pb.mode = 1;
            pb.depthCount = 4;

            pb.depths[0] = 50f;
            pb.depths[1] = 50f;
            pb.depths[2] = 80f;
            pb.depths[3] = 80f;
            pb.gain = 20;
            pb.blockSize = 16;
            pb.windowSize = pr.sampleCount * 2 / 5;
            pb.minSize = 16;
            pb.maxSize = 64;
            pb.frequencyCount = 4;

            pb.frequencies[0] = 2250;
            pb.frequencies[1] = 3200;
            pb.frequencies[2] = 4000;
            pb.frequencies[3] = 5000;
            pb.gainStep = 2.5f;

            pb.filterSize = 16;
            pb.filterCount = 1;
            pb.filters[0] = 0;

            //spe-compound
            pb.compoundDepthCount = 4;
            pb.compoundDepths[0] = 50f;
            pb.compoundDepths[1] = 50f;
            pb.compoundDepths[2] = 80f;
            pb.compoundDepths[3] = 80f;
            pb.compoundFrequencyCount = 4;
            // Unlike the fast profile, these compound frequencies, 2000 to 4000, differ from the
            // B-mode frequencies, 2250 to 5000.
            pb.compoundFrequencies[0] = 2000;
            pb.compoundFrequencies[1] = 2500;
            pb.compoundFrequencies[2] = 3200;
            pb.compoundFrequencies[3] = 4000;
            pb.compoundGain = 8;

            pb.compoundGainStep = 2.5f;

            pb.compoundFilterCount = 1;
            pb.compoundFilters[0] = 0;
            pb.levelCount = 3;
            pb.levels[0] = 255;
            pb.levels[1] = 128;
            pb.levels[2] = 64;

            pb.inverted = false;
            pb.smoothed = false;
        }
        ScanPlanBuilder builder = null;
        builder = new ScanPlanBuilder();
        builder.sensorParams = pr;

        builder.sensorEnabled = true;

        builder.exposureParams = pl;

        builder.exposureEnabled = true;

        builder.bModeParams = pb;

        builder.bModeEnabled = true;

        pc = builder.createSpectrum(id);
        ImagePipeline mFramePipeline = new StandardImagePipeline();
        mFramePipeline.dataSource = ImageSizeUtil.forSize(pr.sampleCount, pr.lineCount, 32);

        // This encoder outputs format 3 with mode 1, a limit of 24 and compression, and its
        // enhancer argument is 0, where the fast profile keeps format 2 with no limit and no
        // compression.
        EncoderSettings mCompounder = new EncoderSettings();
        mCompounder.inputFormat = 2;
        mCompounder.outputFormat = 3;

        mCompounder.setMode(1);
        mCompounder.setLimit(true, 24);
        mCompounder.compressed = true;

        mFramePipeline.compoundSource = ParamTransform.wrap(mCompounder);
        mFramePipeline.frameWriter = ProcessorWrapper.wrap(mCompounder);
        mFramePipeline.outputSink = new Calibrator();
        mFramePipeline.mapper = new BufferStage();
        mFramePipeline.imageEnhancer = new SwitchableEnhancer(0);

        pc.engine = mFramePipeline;
        return pc;
    }

    /**
     * Returns the packet built by SettingsPacketWriter unchanged.
     */
    static class BufferStage extends SettingsPacketWriter {
        @Override
        byte[] buildSettings(ProbeSession controller, int channelSize) {
            byte[] ba = super.buildSettings(controller, channelSize);
            return ba;
        }
    }
}
