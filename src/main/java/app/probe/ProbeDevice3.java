/*
 * Describes one probe model. The constructor derives names and a channel from an id string, builds
 * a single imaging entry and a parameter graph, and newSession wires each session to a new graph
 * and a steering offset table. buildProbeChain wraps the configuration from createImagingConfig in
 * a channel group with a focus anchor. buildPipeline links that entry's graph under the default
 * transducer key, next to Wi-Fi channel and channel-switch nodes. createImagingConfig fills the
 * sensor, auto-exposure, B-mode and display parameters, lets ScanPlanBuilder create the
 * configuration, and attaches an image pipeline with per-mode sizes and filter banks.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class ProbeDevice3 extends ProbeBase {
  ProbeDevice3(String id) {
    // The character right after the first space becomes channelId. Everything from the third
    // character after the space, upper-cased behind "WHP", becomes deviceName, so "AB X-123" gives
    // 'X' and "WHP123". Without a space, idx is -1 and the parsing starts at character 0.
    int idx = id.indexOf(" ");
    this.deviceName = ("WHP" + id.substring(idx + 3)).toUpperCase();
    this.model = "SH-3C";
    this.channelId = id.charAt(idx + 1);
    this.sourceId = id;
    ProbeEntry entry =
        buildProbeChain(ProbeType.PROBE_USB.toString() + "." + getSourceId() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
    this.probes = new ArrayList<>();
    this.probes.add(entry);
    // probes and sourceId must already be set here, because buildPipeline reads probes.get(0) and
    // derives the Wi-Fi channel from sourceId.
    this.pipeline = buildPipeline();
  }

  @Override
  public ImagingSession newSession(Config protocol) {
    ProbeSession session = new ProbeSession(protocol);
    // Each session gets its own graph from a new buildPipeline call, but every such graph links
    // the same transducer graph held by probes.get(0).
    session.setParameterStore(ResultRegistry.fromPipeline(buildPipeline()));
    ProbeConfig storage = SessionFactory.create();
    storage.decoder = new SteerOffsetTable();
    session.setStorage(storage);
    session.probe = this;
    return session;
  }

  @Override
  protected Config createProtocol() {
    SessionController controller = new SessionController();
    controller.attachSocket(new SocketTransport());
    return controller;
  }

  public ParamGraph buildPipeline() {
    ProbeNode root = new ValueHolder(false, false, this.probes, 0);
    LinkTable links = new LinkTable();
    root.addChild(links);
    // Only the first probe entry is linked, under the default transducer key.
    ProbeEntry entry0 = (ProbeEntry) probes.get(0);
    ParamGraph transPipeline = entry0.pipeline;
    links.link(transPipeline, LinkTable.LinkKey.TRANS_DEFAULT.toString());
    ChannelSwitch channelSwitch = new ChannelSwitch(true, true, false);
    // The Wi-Fi node gets a fixed module type and a channel derived from the source id.
    return ParamGraph.of(new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), channelFrom(sourceId)),
            channelSwitch, root);
  }

  ProbeEntry buildProbeChain(String prefix) {
    String defaultKey = prefix + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
    ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();
    ProbeConfig3 imgCfg = createImagingConfig(defaultKey);
    ParamGraph modePipeline = imgCfg.mode;
    List<ProbeConfig3> configs = new ArrayList<>();
    configs.add(imgCfg);
    ProbeNode sharedNode = new ChannelGroup(true, false, configs, false);
    FocusControl2 focusAnchor = new FocusControl2();
    // The anchor is bound to the imaging configuration's mode graph under the default anchor key
    // and placed as a child of the shared channel group.
    focusAnchor.bind(modePipeline, FocusControl2.AnchorKey.DEFAULT.toString());
    sharedNode.addChild(focusAnchor);
    ParamGraph pipeline = ParamGraph.of(sharedNode);
    ProbeEntry entry = new ProbeEntry(prefix, pipeline, imgCfg);
    return entry;
  }

  ProbeConfig3 createImagingConfig(String rootPath) {
    ScanParams.SensorParams sensor = new ScanParams.SensorParams();
    sensor.baseRate = 100000.0F;
    sensor.angle = MathUtil.ratioToAngle(19.2F);
    sensor.enabled = true;
    sensor.frequency = 19.2F;
    sensor.rows = 192;
    sensor.columns = 512;
    // The four-entry sensor tables are filled at indices 0 to 3; the clock rates also feed the
    // delays computed below.
    sensor.clockRates[0] = 5.0E7F;
    sensor.clockRates[1] = 3.3333334E7F;
    sensor.clockRates[2] = 2.0E7F;
    sensor.clockRates[3] = 1.6666667E7F;
    sensor.pulseCounts[0] = 502;
    sensor.pulseCounts[1] = 502;
    sensor.pulseCounts[2] = 502;
    sensor.pulseCounts[3] = 502;
    sensor.frequencies[0] = 7.88F;
    sensor.frequencies[1] = 11.8F;
    sensor.frequencies[2] = 19.7F;
    sensor.frequencies[3] = 23.64F;
    sensor.maxRate = 1.0E8F;
    sensor.divisors[0] = 2;
    sensor.divisors[1] = 3;
    sensor.divisors[2] = 5;
    sensor.divisors[3] = 6;
    sensor.curve = new CurveBuilder(5).build();
    ScanParams.AutoExposureParams ae = new ScanParams.AutoExposureParams();
    ae.index = 0;
    ae.count = 1;
    ae.gainTable[0][0] = 4.0F;
    ae.gainTable[1][0] = 6.0F;
    ae.gainTable[2][0] = 9.0F;
    ae.gainTable[3][0] = 15.0F;
    ae.rows = 1;
    ae.thresholdTable[0][0] = 4.0F;
    ae.thresholdTable[1][0] = 6.0F;
    ae.thresholdTable[2][0] = 9.0F;
    ae.thresholdTable[3][0] = 15.0F;
    ae.upperLimit = 18.0F;
    ae.lowerLimit = 22.0F;
    ae.stepCount = 3;
    ae.offsets[0] = 0;
    ae.offsets[1] = 7;
    ae.offsets[2] = -7;
    ScanParams.BModeParams bMode = new ScanParams.BModeParams();
    bMode.index = 0;
    bMode.depth = 4;
    bMode.sampleRates[0] = 4.0F;
    bMode.sampleRates[1] = 6.0F;
    bMode.sampleRates[2] = 12.0F;
    bMode.sampleRates[3] = 18.0F;
    bMode.sampleCount = 10;
    bMode.lineCount = 16;
    // Half the sensor columns: 512 / 2 = 256.
    bMode.frameWidth = sensor.columns / 2;
    bMode.lineStep = 16;
    bMode.pixelCount = 64;
    bMode.sampleStep = 4;
    bMode.frequencies[0] = 1000;
    bMode.frequencies[1] = 1600;
    bMode.frequencies[2] = 2500;
    bMode.frequencies[3] = 4000;
    bMode.scale = 16.6F;
    bMode.scaleStep = 4;
    bMode.gains[0] = 16.6F;
    bMode.gains[1] = 14.2F;
    bMode.gains[2] = 14.2F;
    bMode.gains[3] = 14.2F;
    bMode.gainStep = 16;
    bMode.gainCount = 5;
    bMode.offsets[0] = 0;
    bMode.offsets[1] = 7;
    bMode.offsets[2] = 12;
    bMode.offsets[3] = -7;
    bMode.offsets[4] = -12;
    bMode.steps = 4;
    bMode.thresholds[0] = 4.0F;
    bMode.thresholds[1] = 6.0F;
    bMode.thresholds[2] = 12.0F;
    bMode.thresholds[3] = 18.0F;
    bMode.thresholdCount = 8;
    bMode.limits[0] = 1600;
    bMode.limits[1] = 2500;
    bMode.limits[2] = 3200;
    bMode.limits[3] = 4000;
    bMode.limits[4] = 3200;
    bMode.limits[5] = 5000;
    bMode.limits[6] = 6400;
    bMode.limits[7] = 8000;
    bMode.limitCount = 8;
    bMode.limitScale = 16.6F;
    bMode.limitStep = 4;
    bMode.zGains[0] = 16.6F;
    bMode.zGains[1] = 14.2F;
    bMode.zGains[2] = 14.2F;
    bMode.zGains[3] = 14.2F;
    bMode.zCount = 5;
    bMode.zOffsets[0] = 0;
    bMode.zOffsets[1] = 7;
    bMode.zOffsets[2] = 12;
    bMode.zOffsets[3] = -7;
    bMode.zOffsets[4] = -12;
    bMode.zOffsetCount = 3;
    bMode.filters[0] = 255;
    bMode.filters[1] = 128;
    bMode.filters[2] = 64;
    bMode.invert = true;
    bMode.enabled = true;
    ScanParams.DisplayParams display = new ScanParams.DisplayParams();
    display.width = 384;
    display.height = 192;
    display.marginX = 32;
    display.stride = 192;
    display.marginY = 32;
    ScanPlanBuilder builder = new ScanPlanBuilder();
    builder.sensor = sensor;
    builder.sensorEnabled = true;
    builder.autoExposure = ae;
    builder.autoExposureEnabled = true;
    builder.bMode = bMode;
    builder.bModeEnabled = true;
    builder.display = display;
    builder.displayEnabled = true;
    ProbeConfig3 imgCfg = builder.createSpectrum(rootPath);
    ProbeNode compoundNode = (ProbeNode) imgCfg.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
    // Compound is switched on only when the built configuration has a compound node with a target.
    if (compoundNode != null && compoundNode.getTarget() != null) {
      ApertureItem compound = (ApertureItem) compoundNode.getTarget();
      compound.setEnabled(true);
    }
    ImagePipeline pipeline = new DefaultImagePipeline();
    ImageSizeUtil sizes = new ImageSizeUtil();
    // B and BM use the display width of 384 with 0 as the last argument. BC and BP use the display
    // height of 192 with 32, and BD uses the stride of 192 with 32. All of them use the 512 sensor
    // columns.
    sizes.register(ProbeConstants.ScanMode.MODE_B.toString(), sensor.columns, display.width, 0);
    sizes.register(ProbeConstants.ScanMode.MODE_BM.toString(), sensor.columns, display.width, 0);
    sizes.register(ProbeConstants.ScanMode.MODE_BC.toString(), sensor.columns, display.height, 32);
    sizes.register(ProbeConstants.ScanMode.MODE_BP.toString(), sensor.columns, display.height, 32);
    sizes.register(ProbeConstants.ScanMode.MODE_BD.toString(), sensor.columns, display.stride, 32);
    pipeline.dataSource = sizes;
    EncoderSettings encoder = new EncoderSettings();
    encoder.depth = 2;
    encoder.bits = 2;
    encoder.configure(false, -1);
    encoder.enabled = false;
    // One encoder instance, configured and then disabled, backs both compoundSource and
    // frameWriter, so any change to it reaches both.
    pipeline.compoundSource = ParamTransform.wrap(encoder);
    pipeline.frameWriter = ProcessorWrapper.wrap(encoder);
    pipeline.outputSink = new StatsCollector();
    pipeline.mapper = new RequestFrameBuilder();
    pipeline.imageEnhancer = new SwitchableEnhancer(1);
    CompounderRegistry registry = new CompounderRegistry();
    float[] delays = new float[4];
    // Each delay is 770000 divided by the matching clock rate: 0.0154 for 5e7, about 0.0231 for
    // 3.33e7, 0.0385 for 2e7 and about 0.0462 for 1.67e7.
    for (int i = 0; i < 4; i++) {
      delays[i] = (float) (770000.0 / sensor.clockRates[i]);
    }
    // The master bank is sized from the sensor's 192 rows and the other from the 384-pixel display
    // width, both with 512 columns; the other bank is registered only for B and BM.
    ChannelFilterBank master =
        new ChannelFilterBank(sensor.rows, sensor.columns, sensor.baseRate, sensor.angle, 7.0F, delays, 1.0F);
    ChannelFilterBank other =
        new ChannelFilterBank(display.width, sensor.columns, sensor.baseRate, sensor.angle, 7.0F, delays, 1.0F);
    registry.registerMaster(master);
    registry.register(other, ProbeConstants.ScanMode.MODE_B.toString());
    registry.register(other, ProbeConstants.ScanMode.MODE_BM.toString());
    pipeline.compoundFilter = registry;
    imgCfg.engine = pipeline;
    return imgCfg;
  }

  static class RequestFrameBuilder extends SettingsPacketWriter {
    @Override
    byte[] buildSettings(ProbeSession session, int tag) {
      // Delegates straight to SettingsPacketWriter.buildSettings without changing the result.
      return super.buildSettings(session, tag);
    }
  }

  static class SteerOffsetTable implements GainCurve {
    @Override
    public float offsetFor(int idx, int mode) {
      // The index is ignored: mode 1 gives +7, mode 3 gives -7 and every other mode gives 0.
      float offset = 0.0F;
      if (mode == 1) {
        offset = 7.0F;
      }
      else if (mode == 3) {
        offset = -7.0F;
      }
      return offset;
    }
  }
}
