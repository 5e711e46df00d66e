/*
 * Builds the device description for one wireless probe model. The constructor takes an identifier
 * and a variant character from the display name. It then builds one probe entry, whose pipeline
 * carries the sensor and auto-exposure tables, and builds the parameter graph over the list
 * holding that entry. createDeviceChain reads infos, so infos must be filled before it runs.
 * createTransport calls it again so that each session's parameter store gets its own graph, and
 * hands each session a frame encoder, default storage and this object as its probe.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;

class As200Printer extends ProbeBase {
    /**
     * The name is split at its first space: the variant is the character just after it, and the
     * identifier suffix starts two characters later. For example, "AS A-123" gives index 2,
     * variant 'A' and deviceId "ASP123". A name too short for index + 3 makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public As200Printer(String name) {
        var index = name.indexOf(" ");
        this.deviceId = "ASP" + name.substring(index + 3);
        this.modelName = "AS200";
        this.variant = name.charAt(index + 1);
        this.name = name;
        // The entry key joins the probe type, baseKey() and the entry key with dots, and
        // buildPipeline appends a further config-kind suffix to it.
        var info = createProbeSession(ProbeType.PROBE_WIFI + "." + baseKey() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT);
        this.infos = new ArrayList<>();
        this.infos.add(info);
        // Must run after infos is assigned, because createDeviceChain reads infos.get(0).
        this.graph = createDeviceChain();
    }

    /**
     * Wraps the single pipeline config in a channel group and attaches a focus control bound to
     * that pipeline's mode. The group becomes the entry's own parameter graph.
     */
    private ProbeEntry createProbeSession(String uuid) {
        var probeTask = buildPipeline(uuid + "." + ProbeConfig3.ConfigKind.DEFAULT);
        var config = new ArrayList<ProbeConfig3>();
        config.add(probeTask);
        var p = probeTask.mode;
        ProbeNode child = new ChannelGroup(false, false, config, false);
        var fc = new FocusControl2();
        fc.bind(p, FocusControl2.BindKind.DEFAULT.toString());
        child.addChild(fc);
        ParamGraph pp = ParamGraph.of(child, null);
        return new ProbeEntry(uuid, pp, probeTask);
    }

    /**
     * Frequencies, sample counts, depths and delays are parallel four-entry tables filled at the
     * same indices.
     */
    private ProbeConfig3 buildPipeline(String uuid) {
        // Sensor
        var sensor = new CameraParams.SensorParams();
        sensor.frequency = 60.0f;
        // 60 degrees converted to radians, about 1.0472.
        sensor.angle = (float) (60f * Math.PI / 180);
        sensor.enabled = false;
        sensor.height = 160;
        sensor.width = 512;

        sensor.frequencies[0] = 4_444_444.5f;
        sensor.frequencies[1] = 2_857_142.8f;
        sensor.frequencies[2] = 2_500_000f;
        sensor.frequencies[3] = 2_222_222.2f;

        sensor.sampleCounts[0] = 512;
        sensor.sampleCounts[1] = 512;
        sensor.sampleCounts[2] = 512;
        sensor.sampleCounts[3] = 512;

        sensor.depths[0] = 90f;
        sensor.depths[1] = 140f;
        sensor.depths[2] = 160f;
        sensor.depths[3] = 180f;

        sensor.samplingRate = 40_000_000f;

        // Each delay is its depth divided by ten: 90 gives 9, 140 gives 14, 160 gives 16 and 180
        // gives 18.
        sensor.delays[0] = 9;
        sensor.delays[1] = 14;
        sensor.delays[2] = 16;
        sensor.delays[3] = 18;

        var builder = new CurveBuilder(5);
        var result = builder.build();
        // Copies exactly 256 values into the existing sensor.curve array, so both arrays must hold
        // at least 256 entries or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(result, 0, sensor.curve, 0, 256);

        // Auto exposure
        var ae = new CameraParams.AutoExposureParams();
        ae.mode = 1;
        ae.columns = 1;
        // Only column 0 is filled in each of the four rows, matching columns = 1. The same holds
        // for levels with levelColumns = 1.
        ae.thresholds[0][0] = 20f;
        ae.thresholds[1][0] = 40f;
        ae.thresholds[2][0] = 60f;
        ae.thresholds[3][0] = 80f;
        ae.levelColumns = 1;
        ae.levels[0][0] = 20f;
        ae.levels[1][0] = 40f;
        ae.levels[2][0] = 60f;
        ae.levels[3][0] = 80f;
        ae.steps = 1;
        ae.offsets[0] = 0;
        ae.attack = 3.5f;
        ae.release = 5.0f;

        var params = new CameraParams();
        params.sensor = sensor;
        // Each section is paired with an enabled flag, which build reads along with the section.
        params.sensorEnabled = true;

        params.autoExposure = ae;
        params.autoExposureEnabled = true;

        var config = params.build(uuid);

        var processor = new FrameProcessor();

        // The data source is sized from the sensor grid, 512 by 160, with 32 as the third
        // argument.
        processor.dataSource = ImageSizeUtil.create(sensor.width, sensor.height, 32);
        processor.mapper = new FrameEncoder();
        processor.imageEnhancer = new SwitchableEnhancer(0);
        config.engine = processor;

        return config;
    }

    @Override
    public ProbeSession createTransport(Config config) {
        // Each call builds a fresh device chain, so sessions do not share a parameter store.
        var s = new DefaultProbeSession(config);
        s.setParameterStore(ResultRegistry.fromPipeline(createDeviceChain()));
        s.config = new FrameEncoder();
        s.setStorage(new StorageConfig());
        // probe
        s.setProbe(this);
        return s;
    }

    @Override
    protected Config defaultHost() {
        return new TcpLink("203.0.113.1");
    }

    /**
     * The root option list wraps infos, and the link table registers the first entry's config
     * under the default transducer key. The returned graph combines the Wi-Fi channel settings
     * (module type plus channels parsed from name), the auto control and that root.
     */
    protected ParamGraph createDeviceChain() {
        ProbeNode root = new OptionListParam(false,
                false, infos, 0);
        var table = new LinkTable();
        root.addChild(table);
        // transducer
        var cfg = infos.get(0);
        table.register(cfg.config, LinkTable.LinkKind.TRANS_DEFAULT.toString());
        // 自动模式
        var auto = new AutoControl(true, true, false);
        return ParamGraph.of(
                new WifiChannelConfig(true, false,
                        ProbeConstants.ModuleType.WIFI_MODUAL_3235.toString(),
                        parseChannels(name)), auto, root);
    }
}
