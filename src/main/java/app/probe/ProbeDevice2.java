/*
 * Defines a single-transducer wireless probe. The constructor derives the name and channel from
 * the id, builds one probe entry whose configuration comes from createPipeline, and then builds
 * the root parameter graph. createPipeline fills fixed sensor, auto-exposure and B-mode tables,
 * builds the config, switches compounding on if that node exists, and attaches a frame-processing
 * engine. createSession gives each session a parameter store built from a newly built root graph,
 * with ProbeGainMap as decoder. buildRootNode reads probes.get(0), so probes must be filled before
 * it runs.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

public class ProbeDevice2 extends ProbeBase {

    /**
     * Wraps one pipeline config, named with a DEFAULT suffix, in a single-child ChannelGroup. It
     * adds a focus control bound to the config's mode graph and returns the result as a ProbeEntry
     * under the given name.
     */
    private ProbeEntry createNode(String name) {
        ProbeConfig3 config = createPipeline(name + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
        ParamGraph source = config.mode;
        List<ProbeConfig3> children = new ArrayList<>();
        children.add(config);
        ProbeNode channelGroup = new ChannelGroup(false, false, children, false);
        FocusControl2 control = new FocusControl2();
        control.bind(source, FocusControl2.BindKind.DEFAULT.toString());
        channelGroup.addChild(control);
        ParamGraph transmit = ParamGraph.of(channelGroup);
        return new ProbeEntry(name, transmit, config);
    }

    /**
     * Gain depends only on mapType: 129 gives 7, 131 gives -7 and every other value gives 0. angle
     * is ignored.
     */
    public static class ProbeGainMap implements GainCurve {
        @Override
        public float getGain(int angle, int mapType) {
            if (mapType == 129)
                return 7.0f;
            else if (mapType == 131)
                return -7.0f;
            return 0f;
        }
    }

    /**
     * Every value below is fixed. The only derived ones are powers[2], lineWidth and the filter
     * dimensions.
     */
    private ProbeConfig3 createPipeline(String name) {
        CameraParams.SensorParams sensor = new CameraParams.SensorParams();
        sensor.baseGain = 10;
        sensor.ratio = 2.1293015f;
        sensor.enabled = false;
        sensor.width = 160;
        sensor.height = 512;
        sensor.powers[0] = 20000000f;
        sensor.powers[1] = 10000000f;
        // Computed in float, about 6666667.
        sensor.powers[2] = 20000000f / 3;
        sensor.powers[3] = 4000000f;
        sensor.sizes[0] = 512;
        sensor.sizes[1] = 512;
        sensor.sizes[2] = 512;
        sensor.sizes[3] = 512;
        sensor.levels[0] = 20;
        sensor.levels[1] = 40;
        sensor.levels[2] = 60;
        sensor.levels[3] = 100;
        sensor.maxValue = 40000000f;
        sensor.steps[0] = 2;
        sensor.steps[1] = 4;
        sensor.steps[2] = 6;
        sensor.steps[3] = 10;
        CurveBuilder curveBuilder = new CurveBuilder(5);
        float[] table = curveBuilder.build();
        // Copies exactly 256 curve entries. build must return at least 256 and sensor.table must
        // hold 256, or arraycopy throws.
        System.arraycopy(table, 0, sensor.table, 0, 256);
        CameraParams.AutoExposureParams autoExposure = new CameraParams.AutoExposureParams();
        autoExposure.rowsA = 2;
        autoExposure.tableA[0][0] = 12;
        autoExposure.tableA[0][1] = 25;
        autoExposure.tableA[1][0] = 15;
        autoExposure.tableA[1][1] = 30;
        autoExposure.tableA[2][0] = 20;
        autoExposure.tableA[2][1] = 40;
        autoExposure.tableA[3][0] = 25;
        autoExposure.tableA[3][1] = 15;
        autoExposure.rowsB = 2;
        autoExposure.tableB[0][0] = 6;
        autoExposure.tableB[0][1] = 15;
        autoExposure.tableB[1][0] = 12;
        autoExposure.tableB[1][1] = 25;
        autoExposure.tableB[2][0] = 15;
        autoExposure.tableB[2][1] = 30;
        autoExposure.tableB[3][0] = 20;
        autoExposure.tableB[3][1] = 40;
        autoExposure.steps = 3;
        autoExposure.offsets[0] = 0;
        autoExposure.offsets[1] = 7;
        autoExposure.offsets[2] = -7;
        autoExposure.lowGain = 6.6f;
        autoExposure.highGain = 8f;
        CameraParams.BModeParams bMode = new CameraParams.BModeParams();
        bMode.startIndex = 1;
        bMode.sampleCount = 4;
        bMode.levelValues[0] = 12;
        bMode.levelValues[1] = 20;
        bMode.levelValues[2] = 30;
        bMode.levelValues[3] = 40;
        bMode.pulseCount = 10;
        bMode.depth = 16;
        // Integer division: 512 / 3 gives 170.
        bMode.lineWidth = sensor.height / 3;
        bMode.bufferSize = 16;
        bMode.rate = 64;
        bMode.blockSize = 8;
        bMode.freqTableA[0] = 1250;
        bMode.freqTableA[1] = 2000;
        bMode.freqTableA[2] = 3200;
        bMode.freqTableA[3] = 4000;
        bMode.freqTableA[4] = 2500;
        bMode.freqTableA[5] = 4000;
        bMode.freqTableA[6] = 6400;
        bMode.freqTableA[7] = 8000;
        bMode.thresholdA = 5;
        bMode.windowCount = 4;
        bMode.weights[0] = 5;
        bMode.weights[1] = 5;
        bMode.weights[2] = 5;
        bMode.weights[3] = 4.4f;
        bMode.laneCount = 16;
        bMode.phaseCount = 5;
        bMode.phaseOffsets[0] = 0;
        bMode.phaseOffsets[1] = 7;
        bMode.phaseOffsets[2] = 12;
        bMode.phaseOffsets[3] = -7;
        bMode.phaseOffsets[4] = -12;
        bMode.repeatCount = 4;
        bMode.gainLevels[0] = 12;
        bMode.gainLevels[1] = 20;
        bMode.gainLevels[2] = 30;
        bMode.gainLevels[3] = 40;
        bMode.gainCount = 8;
        bMode.freqTableB[0] = 1250;
        bMode.freqTableB[1] = 2000;
        bMode.freqTableB[2] = 3200;
        bMode.freqTableB[3] = 4000;
        bMode.freqTableB[4] = 2500;
        bMode.freqTableB[5] = 4000;
        bMode.freqTableB[6] = 6400;
        bMode.freqTableB[7] = 8000;
        bMode.tapCount = 8;
        bMode.thresholdB = 5;
        bMode.offsetCount = 4;
        bMode.weightsB[0] = 5;
        bMode.weightsB[1] = 5;
        bMode.weightsB[2] = 5;
        bMode.weightsB[3] = 4.4f;
        bMode.stageCount = 5;
        bMode.phaseOffsetsB[0] = 0;
        bMode.phaseOffsetsB[1] = 7;
        bMode.phaseOffsetsB[2] = 12;
        bMode.phaseOffsetsB[3] = -7;
        bMode.phaseOffsetsB[4] = -12;
        bMode.groupCount = 3;
        bMode.codes[0] = 255;
        bMode.codes[1] = 128;
        bMode.codes[2] = 64;
        bMode.enabledA = true;
        bMode.enabledB = true;
        CameraParams params = new CameraParams();
        params.sensor = sensor;
        params.sensorEnabled = true;
        params.autoExposure = autoExposure;
        params.autoExposureEnabled = true;
        params.bMode = bMode;
        params.bModeEnabled = true;
        ProbeConfig3 settings = params.build(name);
        // Compounding is switched on only when the built config contains a COMPOUND node with a
        // target.
        ProbeNode compoundNode = (ProbeNode) settings.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.getTarget() != null) {
            ((ApertureItem) compoundNode.getTarget()).setEnabled(true);
        }
        FrameProcessor engine = new FrameProcessor();
        engine.dataSource = ImageSizeUtil.computeSize(sensor.height, sensor.width, 32);
        EncoderSettings config = new EncoderSettings();
        config.setCount(2);
        config.setLevels(2);
        config.setMode(false, -1);
        config.setEnabled(false);
        engine.compoundSource = ParamTransform.wrap(config);
        engine.frameWriter = ProcessorWrapper.wrap(config);
        engine.outputSink = new Calibrator();
        engine.mapper = new ProbeCommandBuilder();
        engine.imageEnhancer = new SwitchableEnhancer(0);
        float angleBias = 7.0f;
        float softness = 1;
        float[] dimensions = new float[4];
        for (int i = 0; i < 4; i++) {
            // Each dimension is 770000.0 divided by the matching power: 0.0385, 0.077, about
            // 0.1155 and 0.1925 for the four powers set above.
            dimensions[i] = (float) (770000.0 / sensor.powers[i]);
        }
        // The filter bank gets width 160, height 512, base gain 10 and the sensor ratio, plus the
        // bias, dimensions and softness set just above.
        Compounder compoundFilter = new ChannelFilterBank(sensor.width, sensor.height, sensor.baseGain,
                sensor.ratio, angleBias, dimensions, softness);
        engine.compoundFilter = compoundFilter;
        settings.engine = engine;
        return settings;
    }

    public ProbeDevice2(String id) {
        // For id "AB C-123", flag is 2, so name is "WCP" plus substring(5), giving "WCP123", and
        // channel is 'C', the character after the space. Without a space flag is -1, so the name
        // takes id from index 2 and channel is the first character.
        int flag = id.indexOf(" ");
        this.name = "WCP" + id.substring(flag + 3);
        this.model = "SC-1C";
        this.channel = id.charAt(flag + 1);
        this.id = id;
        ProbeEntry innerItem = createNode(ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ProbeEntry.EntryKey.TRANS_A.toString());
        // probes must be filled before buildRootNode, which links the first entry's config.
        this.probes = new ArrayList<>();
        this.probes.add(innerItem);
        this.pipeline = buildRootNode();
    }

    @Override
    public ProbeResponse createSession(Config settings) {
        ProbeSession pipeline = new ProbeSession(settings);
        pipeline.setParameterStore(ChainFactory.create(buildRootNode()));
        ProbeConfig storage = ConfigFactory.create();
        storage.decoder = new ProbeGainMap();
        pipeline.setStorage(storage);
        pipeline.setDevice(this);
        return pipeline;
    }

    /**
     * Returns a graph holding, in order, the WiFi channel config with a channel derived from id,
     * an auto control and the option list. The link table ties the first probe's config to
     * TRANS_A, so probes must not be empty.
     */
    protected ParamGraph buildRootNode() {
        ProbeNode optionTarget = new OptionListParam(false, true, this.probes, 0);
        LinkTable linkTable = new LinkTable();
        optionTarget.addChild(linkTable);
        linkTable.link(((ProbeEntry) probes.get(0)).config, LinkTable.LinkKind.TRANS_A.toString());
        AutoControl autoConfig = new AutoControl(true, true, false);
        WifiChannelConfig deviceConfig = new WifiChannelConfig(true, false,
                ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), deriveChannel(this.id));
        return ParamGraph.of(deviceConfig, autoConfig, optionTarget);
    }

    @Override
    protected Config createConfig() {
        return new TransportImpl();
    }
}
