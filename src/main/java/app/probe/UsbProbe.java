/*
 * Describes a probe reached through a named source. The constructor takes the device name and
 * channel from that name, builds one probe entry from the parameters made by buildParams, and then
 * builds the parameter graph over that entry. buildParams fills the sensor, auto-exposure, B-mode
 * and display blocks and turns them into a probe config through ScanPlanBuilder. It then attaches
 * an engine that carries per-mode image sizes and two compounder banks. createRunner builds a
 * separate graph for each session and keeps the newest session on the instance.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;

class UsbProbe extends ProbeBase {

   /**
    * The source name needs a space followed by at least two more characters. For example, "ab
    * c-12" gives idx 2, deviceName "DWP12" (the text from idx+3 on, upper-cased) and channelId
    * 'c'. With no space, idx is -1, so the name text starts at index 2 and the channel is the
    * character at index 0.
    */
   UsbProbe(String sourceName) {

      // init base info
      final int idx = sourceName.indexOf(" ");
      deviceName = ("DWP" + sourceName.substring(idx + 3)).toUpperCase();
      model = "DW-L1S";
      
      channelId = sourceName.charAt(idx + 1);
      
      this.sourceId = sourceName;

      // init supported probe list
      ProbeEntry probe = createProbe(ProbeType.PROBE_USB.toString() + "."
         + getChannelKey() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
      // Order matters here: buildChain reads probes.get(0) and passes sourceId to deriveChannel,
      // so both must be set before pipeline is built.
      probes = new ArrayList<ProbeEntry>();
      probes.add(probe);

      // init param chain
      pipeline = buildChain();
   }

   /**
    * Each call builds a new graph instead of reusing pipeline, so the session's parameter store
    * starts from the values buildChain sets. The session replaces whatever was held in probe
    * before.
    */
   @Override
   public ImagingSession createRunner(Config cfg) {

      final ProbeSession result = new ProbeSession(cfg);

      // create param store
      final ResultRegistry paramStore = ResultRegistry.fromPipeline(buildChain());
      result.setParameterStore(paramStore);

      // create storage
      final ProbeConfig probeCfg = SessionFactory.createConfig();
      // The storage config decodes through UsbSteerTable and gets no separate store.
      probeCfg.decoder = new UsbSteerTable();
      result.setStorage(probeCfg);

      // update our info
      this.probe = result;
      return result;
   }

   /**
    * Settings are a session controller with a camera model table attached, created anew on each
    * call.
    */
   @Override
   protected Config createSettings() {

      final SessionController result = new SessionController();
      result.attachSocket(new CameraModelTable());
      return result;
   }

   /**
    * Builds three nodes and passes them to ParamGraph.of in this order: the wifi channel settings
    * derived from sourceId, an auto control node, and a probe-selection node over probes starting
    * at index 0. The probe-selection node's LinkTable routes the first entry's config under the
    * TRANS_DEFAULT link, so probes must not be empty.
    */
   public ParamGraph buildChain() {

      // 1, trans probe node
      final ProbeNode probeTrans = new ValueHolder(false, false, probes, 0);
      final LinkTable modelAgg = new LinkTable();
      probeTrans.addChild(modelAgg);
      modelAgg.route(probes.get(0).config, LinkTable.LinkKind.TRANS_DEFAULT.toString());

      // 2, auto control node
      final AutoControl autoCtrl = new AutoControl(true, true, false);

      // 3, wifi setting
      final WifiChannelConfig wifiCfg = new WifiChannelConfig(true, false,
         ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.deriveChannel(sourceId));

      // 4, do construct
      return ParamGraph.of(wifiCfg, autoCtrl, probeTrans);
   }

   /**
    * Wraps the one config from buildParams in a single-channel group, binds a focus control to
    * that config's mode, and returns an entry holding the key, a graph with that one group, and
    * the config itself. The config key is the entry key suffixed with the DEFAULT config kind.
    */
   ProbeEntry createProbe(String key) {

      // link trans param
      final var mArray = buildParams(key + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());

      // link param provider
      final var mNode = mArray.mode;

      // link channel
      var channels = new ArrayList<ProbeConfig3>();
      channels.add(mArray);
      var outAgg = new ChannelGroup(false, false, channels, false);

      // link focus
      var focusCtrl = new FocusControl2();
      focusCtrl.bind(mNode, FocusControl2.BindKind.DEFAULT.toString());
      outAgg.addChild(focusCtrl);

      // add item to list
      var pChain = ParamGraph.of(outAgg);
      return new ProbeEntry(key, pChain, mArray);
   }

   /**
    * Fills four parameter blocks with fixed values, creates the config from them, enables the
    * compound aperture when the config has one, and attaches a frame-processing engine. The
    * engine's image sizes and compounders are derived from the sensor values set here.
    */
   ProbeConfig3 buildParams(String key) {

      // build sensor
      var sensor = new CameraParams.SensorParams();
      sensor.rate = 100000.0f;
      sensor.angle = MathUtil.ratioToAngle(38.4f);
      sensor.enabled = true;
      sensor.frequency = 38.4f;
      sensor.sampleCount = 128;
      sensor.depth = 512;
      // Entry ii of freqs feeds delays[ii] further down, so changing a frequency also changes that
      // delay.
      sensor.freqs[0] = 20000000.0f;
      sensor.freqs[1] = 10000000.0f;
      sensor.freqs[2] = 6666666.5f;
      sensor.freqs[3] = 4000000.0f;
      sensor.limits[0] = 502;
      sensor.limits[1] = 502;
      sensor.limits[2] = 502;
      sensor.limits[3] = 502;
      sensor.gains[0] = 20.0f;
      sensor.gains[1] = 40.0f;
      sensor.gains[2] = 60.0f;
      sensor.gains[3] = 100.0f;
      sensor.maxFreq = 40000000.0f;
      sensor.steps[0] = 2;
      sensor.steps[1] = 4;
      sensor.steps[2] = 6;
      sensor.steps[3] = 10;

      // build curve
      final CurveBuilder curveBuilder = new CurveBuilder(5);
      sensor.curve = curveBuilder.build();

      // build auto-exposure
      var autoExp = new CameraParams.AutoExposureParams();
      autoExp.minIndex = 0;
      autoExp.maxIndex = 2;
      autoExp.thresholds[0][0] = 6.0f;
      autoExp.thresholds[0][1] = 15.0f;
      autoExp.thresholds[1][0] = 9.0f;
      autoExp.thresholds[1][1] = 20.0f;
      autoExp.thresholds[2][0] = 12.0f;
      autoExp.thresholds[2][1] = 25.0f;
      autoExp.thresholds[3][0] = 15.0f;
      autoExp.thresholds[3][1] = 30.0f;
      autoExp.count = 2;
      autoExp.levels[0][0] = 6.0f;
      autoExp.levels[0][1] = 9.0f;
      autoExp.levels[1][0] = 9.0f;
      autoExp.levels[1][1] = 15.0f;
      autoExp.levels[2][0] = 9.0f;
      autoExp.levels[2][1] = 20.0f;
      autoExp.levels[3][0] = 12.0f;
      autoExp.levels[3][1] = 25.0f;
      autoExp.gainA = 7.5f;
      autoExp.gainB = 10.0f;
      autoExp.stepCount = 3;
      autoExp.offsets[0] = 0;
      autoExp.offsets[1] = 7;
      autoExp.offsets[2] = -7;

      // build b mode
      var bMode = new CameraParams.BModeParams();
      bMode.minIndex = 0;
      bMode.maxIndex = 4;
      bMode.levels[0] = 6.0f;
      bMode.levels[1] = 12.0f;
      bMode.levels[2] = 20.0f;
      bMode.levels[3] = 25.0f;
      bMode.sampleDepth = 10;
      bMode.lineStep = 16;
      // Derived from sensor.depth, so 512 gives 256; setting depth changes this value too.
      bMode.halfDepth = sensor.depth / 2;
      bMode.blockSize = 16;
      bMode.lineCount = 64;
      bMode.groupSize = 4;
      bMode.frequencies[0] = 1250;
      bMode.frequencies[1] = 2000;
      bMode.frequencies[2] = 3200;
      bMode.frequencies[3] = 4000;
      bMode.ratio = 6.6666665f;
      bMode.steps = 16;
      bMode.count = 5;
      bMode.offsets[0] = 0;
      bMode.offsets[1] = 7;
      bMode.offsets[2] = 12;
      bMode.offsets[3] = -7;
      bMode.offsets[4] = -12;
      bMode.subCount = 4;
      bMode.subLevels[0] = 6.0f;
      bMode.subLevels[1] = 12.0f;
      bMode.subLevels[2] = 20.0f;
      bMode.subLevels[3] = 25.0f;
      bMode.subSteps = 8;
      bMode.subFrequencies[0] = 1250;
      bMode.subFrequencies[1] = 2000;
      bMode.subFrequencies[2] = 3200;
      bMode.subFrequencies[3] = 4000;
      bMode.subFrequencies[4] = 2500;
      bMode.subFrequencies[5] = 4000;
      bMode.subFrequencies[6] = 6400;
      bMode.subFrequencies[7] = 8000;
      bMode.wideSteps = 8;
      bMode.gainScale = 8.0f;
      bMode.phaseCount = 4;
      bMode.weights[0] = 5.0f;
      bMode.weights[1] = 5.0f;
      bMode.weights[2] = 5.0f;
      bMode.weights[3] = 4.4444447f;
      bMode.weightCount = 5;
      bMode.steerOffsets[0] = 0;
      bMode.steerOffsets[1] = 7;
      bMode.steerOffsets[2] = 12;
      bMode.steerOffsets[3] = -7;
      bMode.steerOffsets[4] = -12;
      bMode.steerCount = 3;
      bMode.masks[0] = 255;
      bMode.masks[1] = 128;
      bMode.masks[2] = 64;
      bMode.autoEnabled = true;
      bMode.smoothEnabled = true;

      // build display
      var display = new CameraParams.DisplayParams();
      display.width = 256;
      display.height = 128;
      display.stepX = 32;
      display.stepY = 128;
      display.stepZ = 32;

      // build the whole factory
      var factory = new ScanPlanBuilder();
      factory.sensor = sensor;
      factory.sensorEnabled = true;
      factory.autoExposure = autoExp;
      factory.autoExposureEnabled = true;
      factory.bMode = bMode;
      factory.bModeEnabled = true;
      factory.display = display;
      factory.displayEnabled = true;

      // do create
      var result = factory.createSpectrum(key);

      // init compound enabled flag
      var cItem = (ProbeNode) result.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
      // The compound node may be missing or have no target, and then nothing is enabled. When a
      // target exists it is cast to ApertureItem, so any other target type throws
      // ClassCastException.
      if (cItem != null && cItem.getTarget() != null) {
         var apertureItem = (ApertureItem) cItem.getTarget();
         apertureItem.setEnabled(true);
      }

      // do build the full chain
      final FrameProcessor engine = new ImagePipeline();
      var sizes = new ImageSizeUtil();
      // B and BM take sensor.depth by 256 with 0. BC, BP and BD take sensor.depth by
      // sensor.sampleCount with 32, that is 512 by 128 with 32.
      sizes.setSizes(ProbeConstants.ScanMode.MODE_B.toString(), sensor.depth, 256, 0);
      sizes.setSizes(ProbeConstants.ScanMode.MODE_BM.toString(), sensor.depth, 256, 0);
      sizes.setSizes(ProbeConstants.ScanMode.MODE_BC.toString(), sensor.depth,
         sensor.sampleCount, 32);
      sizes.setSizes(ProbeConstants.ScanMode.MODE_BP.toString(), sensor.depth,
         sensor.sampleCount, 32);
      sizes.setSizes(ProbeConstants.ScanMode.MODE_BD.toString(), sensor.depth,
         sensor.sampleCount, 32);
      engine.dataSource = sizes;
      // create param provider
      var encSets = new EncoderSettings();
      encSets.bitDepth = 2;
      encSets.passCount = 2;
      encSets.configure(false, -1);
      encSets.enabled = false;

      // One EncoderSettings object, configured and then left disabled, backs both the compound
      // source and the frame writer.
      engine.compoundSource = ParamTransform.wrap(encSets);
      engine.frameWriter = ProcessorWrapper.wrap(encSets);
      engine.outputSink = new Calibrator();
      engine.mapper = new SettingsPacketWriter();
      engine.imageEnhancer = new SwitchableEnhancer(1);

      // build & init compound container
      var cont = new CompounderRegistry();

      // build delays
      var delays = new float[4];
      // Each delay is 770000 divided by the matching frequency. For example, 20000000 gives 0.0385
      // and 4000000 gives 0.1925.
      for (int ii = 0; ii < 4; ++ii) {
         var freq = sensor.freqs[ii];
         delays[ii] = (float) (770000.0 / freq);
      }

      // create b compounder
      var bCompounder = new ChannelFilterBank(sensor.sampleCount, sensor.depth, sensor.rate, sensor.angle, 7.0f,
              delays, 1.0f);
      // The master bank is sized by sensor.sampleCount (128) and this one by display.width (256).
      // Both share the depth, rate, angle, delays and the 7.0f and 1.0f arguments.
      var bmCompounder = new ChannelFilterBank(display.width, sensor.depth, sensor.rate, sensor.angle, 7.0f,
              delays, 1.0f);
      
      cont.registerMaster(bCompounder);
      // The same bank instance is registered under both B and BM.
      cont.register(bmCompounder, ProbeConstants.ScanMode.MODE_B.toString());
      cont.register(bmCompounder, ProbeConstants.ScanMode.MODE_BM.toString());
      engine.compoundFilter = cont;
      result.engine = engine;
      return result;
   }

   /**
    * Only the bit pattern decides the result: 0x90 gives 7, 0xA0 gives -7, and every other value
    * gives 0. idx is ignored.
    */
   static class UsbSteerTable implements GainCurve {

      @Override
      public float gainAt(int idx, int bits) {


         if((bits == 0x90)) {
            return 7;
         } else if((bits == 0xA0)) {
            return -7;
         } else
            return 0.0f;
      }
   }
}
