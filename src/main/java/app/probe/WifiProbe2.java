/*
 * Describes a wifi-connected probe. The constructor takes the device name and channel from the
 * source name, builds one probe entry from buildParams, and then builds the parameter graph over
 * it. buildParams fills the scan parameter blocks, creates the config through ScanPlanBuilder2,
 * and attaches an engine whose data source RawDataSplitter cuts each received frame by mode. Every
 * session from createRunner gets a separate graph, WifiSteerTable as decoder and
 * CompoundParamsProvider as store. The store turns a flag byte into compound, biopsy-enhance and
 * steer-degree settings.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class WifiProbe2 extends ProbeBase {

   /**
    * The source name needs a space followed by at least two more characters. For example, "ab
    * c-12" gives deviceName "WLP12" and channelId 'c'; with no space, the name text starts at
    * index 2 and the channel is index 0.
    */
   WifiProbe2(String sourceName) {

      // init base info
      final int idx = sourceName.indexOf(" ");
      deviceName = ("WLP" + sourceName.substring(idx + 3)).toUpperCase();
      model = "SL-6P";
      
      channelId = sourceName.charAt(idx + 1);
      
      this.sourceId = sourceName;

      // init supported probe list
      ProbeEntry probe = createProbe(ProbeType.PROBE_WIFI.toString() + "."
         + getChannelKey() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
      // probes and sourceId must be set before buildChain runs, because it reads probes.get(0) and
      // passes sourceId to deriveChannel.
      probes = new ArrayList<ProbeEntry>();
      probes.add(probe);

      // init param chain
      pipeline = buildChain();
   }

   /**
    * Builds a new graph for the session's parameter store instead of reusing pipeline, and
    * replaces any session held in probe.
    */
   @Override
   public ImagingSession createRunner(Config cfg) {

      final ProbeSession result = new ProbeSession(cfg);

      // create param store
      final ResultRegistry paramStore = ResultRegistry.fromPipeline(buildChain());
      result.setParameterStore(paramStore);

      // create storage
      final ProbeConfig probeCfg = ComponentFactory.createConfig();
      probeCfg.decoder = new WifiSteerTable();
      // The store turns flag bits into the named compound settings described in
      // CompoundParamsProvider.
      probeCfg.store = new CompoundParamsProvider();
      result.setStorage(probeCfg);

      // update our info
      this.probe = result;
      return result;
   }

   /**
    * Settings are a new TransportImpl with no further setup.
    */
   @Override
   protected Config createSettings() {

      final TransportImpl result = new TransportImpl();
      return result;
   }

   /**
    * Same three-node order as the graph passed to ParamGraph.of: channel settings from sourceId,
    * auto control, then a probe-selection node. The probe-selection node starts at index 0 and
    * routes the first entry's config under TRANS_DEFAULT, so probes must not be empty.
    */
   public ParamGraph buildChain() {

      // 1, trans probe node
      final ProbeNode probeTrans = new OptionListParam(false, false, probes, 0);
      final LinkTable modelAgg = new LinkTable();
      probeTrans.addChild(modelAgg);
      modelAgg.route(probes.get(0).config, LinkTable.LinkKind.TRANS_DEFAULT.toString());

      // 2, auto control node
      final WifiAutoControl autoCtrl = new WifiAutoControl(true, true, false);

      // 3, wifi setting
      final WifiChannelConfig wifiCfg = new WifiChannelConfig(true, false,
         ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.deriveChannel(sourceId));

      // 4, do construct
      return ParamGraph.of(wifiCfg, autoCtrl, probeTrans);
   }

   /**
    * Wraps the single config from buildParams in one channel group, binds a focus control to the
    * config's mode, and returns the entry with its key, graph and config.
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
    * Fills the sensor, auto-exposure, B-mode and display blocks with fixed values, creates the
    * config, enables the compound aperture when present, and attaches an engine and compounders
    * derived from the sensor values.
    */
   ProbeConfig3 buildParams(String key) {

      // build sensor
      var sensor = new ScanPlanBuilder2.SensorParams();
      sensor.rate = 100000.0f;
      sensor.angle = MathUtil.ratioToAngle(38.4f);
      sensor.enabled = true;
      sensor.frequency = 38.4f;
      sensor.sampleCount = 128;
      sensor.depth = 512;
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
      sensor.steps[3] = 8;

      // build curve
      final CurveBuilder curveBuilder = new CurveBuilder(5);
      sensor.curve = curveBuilder.build();

      // build auto-exposure
      var autoExp = new ScanPlanBuilder2.AutoExposureParams();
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
      autoExp.levels[0][0] = 4.0f;
      autoExp.levels[0][1] = 9.0f;
      autoExp.levels[1][0] = 9.0f;
      autoExp.levels[1][1] = 15.0f;
      autoExp.levels[2][0] = 9.0f;
      autoExp.levels[2][1] = 20.0f;
      autoExp.levels[3][0] = 12.0f;
      autoExp.levels[3][1] = 25.0f;
      autoExp.gainA = 7.5f;
      autoExp.gainB = 10.0f;
      // stepCount matches the nine offsets filled below, indices 0 to 8.
      autoExp.stepCount = 9;
      autoExp.offsets[0] = 0;
      autoExp.offsets[1] = 7;
      autoExp.offsets[2] = 12;
      autoExp.offsets[3] = -7;
      autoExp.offsets[4] = -12;
      autoExp.offsets[5] = 18;
      autoExp.offsets[6] = -18;
      autoExp.offsets[7] = 24;
      autoExp.offsets[8] = -24;

      // build b mode
      var bMode = new ScanPlanBuilder2.BModeParams();
      bMode.minIndex = 0;
      bMode.maxIndex = 4;
      bMode.levels[0] = 6.0f;
      bMode.levels[1] = 12.0f;
      bMode.levels[2] = 20.0f;
      bMode.levels[3] = 25.0f;
      bMode.sampleDepth = 10;
      bMode.lineStep = 16;
      // Derived from sensor.depth: 512 gives 256.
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
      bMode.gainScale = 6.6666665f;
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
      var display = new ScanPlanBuilder2.DisplayParams();
      display.width = 256;
      display.height = 128;
      display.stepX = 32;
      display.stepY = 128;
      display.stepZ = 32;

      // build the whole factory
      var factory = new ScanPlanBuilder2();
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
      // Nothing is enabled when the compound node or its target is missing. Any target that is not
      // an ApertureItem makes the cast throw.
      if (cItem != null && cItem.getTarget() != null) {
         var apertureItem = (ApertureItem) cItem.getTarget();
         apertureItem.setEnabled(true);
      }

      // do build the full chain
      final FrameProcessor engine = new FrameProcessor();
      // Frames are split by RawDataSplitter, so the data sizes it checks must match what the probe
      // sends.
      engine.dataSource = new RawDataSplitter();
      // create param provider
      var encSets = new EncoderSettings();
      encSets.bitDepth = 2;
      encSets.passCount = 2;
      encSets.configure(false, -1);
      encSets.enabled = false;

      // One disabled EncoderSettings object backs both the compound source and the frame writer.
      engine.compoundSource = ParamTransform.wrap(encSets);
      engine.frameWriter = ProcessorWrapper.wrap(encSets);
      engine.outputSink = new Calibrator();
      engine.mapper = new ProbeCommandBuilder();
      engine.imageEnhancer = new SwitchableEnhancer(1);

      // build & init compound container
      var cont = new CompounderRegistry();

      // build delays
      var delays = new float[4];
      // delays[ii] is 770000 divided by freqs[ii]. For example, 10000000 gives 0.077.
      for (int ii = 0; ii < 4; ++ii) {
         var freq = sensor.freqs[ii];
         delays[ii] = (float) (770000.0 / freq);
      }

      // create b compounder
      var bCompounder = new ChannelFilterBank(sensor.sampleCount, sensor.depth, sensor.rate, sensor.angle, 7.0f,
              delays, 1.0f);
      // Sized by display.width (256) instead of sampleCount (128), and passes two extra arguments,
      // 0.15f and false.
      var bmCompounder = new ChannelFilterBank(display.width, sensor.depth, sensor.rate, sensor.angle, 7.0f,
              delays, 1.0f, 0.15f, false);
      
      cont.registerMaster(bCompounder);
      // One bank instance serves both B and BM.
      cont.register(bmCompounder, ProbeConstants.ScanMode.MODE_B.toString());
      cont.register(bmCompounder, ProbeConstants.ScanMode.MODE_BM.toString());
      engine.compoundFilter = cont;
      result.engine = engine;
      return result;
   }

   /**
    * Turns a flag value into a settings map. Bit 0x80 adds compound_enabled, bit 0x40 adds
    * biopsy_enhance_enabled, and bits 2 to 5 pick a steer degree only when at least one of those
    * two bits is set.
    */
   static class CompoundParamsProvider implements ParamsProvider {

      @Override
      public Map paramsFor(int flag, int mode) {

         // init by modes
         var result = new HashMap<String, Object>();

         var needUpdate = false;

         // The enable keys are only ever put as true; a cleared bit leaves the key out of the map.
         if((flag & 0x80) > 0) {
            result.put("compound_enabled", true);
            needUpdate = true;
         }

         if((flag & 0x40) > 0) {
            result.put("biopsy_enhance_enabled", true);
            needUpdate = true;
         }

         // steer degree from bits 2..5
         float sd = 0.0f;
         if(needUpdate) {

            // idx ranges over 0 to 15, but only 1 to 8 map to a degree; 0 and 9 to 15 leave sd at
            // 0. For example, flag 0x88 sets compound_enabled, and idx is 0x08>>2 = 2, which gives
            // 12. Flag 0x08 alone yields 0 because neither enable bit is set.
            int idx = (flag & 0x3C) >> 2;
            if(idx != 0) {
               switch (idx) {
                  case 1:
                     sd = 7;
                     break;
                  case 2:
                     sd = 12;
                     break;
                  case 3:
                     sd = -7;
                     break;
                  case 4:
                     sd = -12;
                     break;
                  case 5:
                     sd = 18;
                     break;
                  case 6:
                     sd = -18;
                     break;
                  case 7:
                     sd = 24;
                     break;
                  case 8:
                     sd = -24;
                     break;
               }
            }
         }

         // Put on every call, so the map always holds at least this key, at 0.0 when no degree was
         // chosen.
         result.put("compound_steer_degree", sd);
         return result;
      }
   }

   /**
    * Splits a raw frame into named byte arrays according to the scan mode.
    */
   static class RawDataSplitter extends ImageSizeUtil {

      @Override
      public String[] listModes() {

         // Passes the base class's modes through unchanged.
         var result = super.listModes();
         return result;
      }

      @Override
      public Map splitData(byte[] data, String mode) {

         Map map = new HashMap<>();
         // mode must not be null, because equals is called on it. In B and BM, length / 512 must
         // be exactly 257, so 131584 to 132095 bytes pass and any other size returns null. The
         // first 131072 bytes become b_data, the next 512 go into a nested miscs map as
         // needle_data, and any trailing bytes are dropped.
         if (mode.equals(ProbeConstants.ScanMode.MODE_B.toString()) || mode.equals(ProbeConstants.ScanMode.MODE_BM.toString())) {

            if(data.length / 512 != 257)
               return null;

            byte[] bData = new byte[131072];
            byte[] bNeedleData = new byte[512];

            System.arraycopy(data, 0, bData, 0, 131072);
            System.arraycopy(data, 131072, bNeedleData, 0, 512);

            map.put("b_data", bData);

            Map miscs = new HashMap();
            miscs.put("needle_data", bNeedleData);
            map.put("miscs", miscs);
         } else {

            // Every other mode needs length / 512 of 160 or 161, that is 81920 to 82943 bytes.
            // b_data takes the first 65536 bytes and suffix_data the next 16384, together 81920,
            // so any bytes beyond that are not copied.
            if((data.length / 512 != 160) && (data.length / 512 != 161))
               return null;

            byte[] bData = new byte[65536];
            byte[] suffixData = new byte[16384];

            System.arraycopy(data, 0, bData, 0, 65536);
            System.arraycopy(data, 65536, suffixData, 0, 16384);

            map.put("b_data", bData);
            map.put("suffix_data", suffixData);
         }

         return map;
      }
   }

   /**
    * Only mode decides the result: 0x80 gives 0, 0x88 gives -7, 0x90 gives -12, 0x98 gives -18,
    * 0xA0 gives 18, 0xA8 gives -24, 0xB0 gives 24, and anything else gives 0. channel is ignored.
    */
   static class WifiSteerTable implements GainCurve {

      @Override
      public float gainAt(int channel, int mode) {

         if(mode == 0x80)
            return 0;
            else if(mode == 0x88)
               return -7;
         else if(mode == 0x90)
            return -12;
         else if(mode == 0x88)
            return +7;
         else if(mode == 0x90)
            return +12;
         else if(mode == 0x98)
            return -18;
         else if(mode == 0xA0)
            return 18;
         else if(mode == 0xA8)
            return -24;
         else if(mode == 0xB0)
            return 24;
         else
            return 0.0f;
      }
   }
}
