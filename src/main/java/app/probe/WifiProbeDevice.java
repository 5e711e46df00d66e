/*
 * Describes one wireless linear probe. Its constructor parses the advertised name into an id and a
 * channel, builds one default transmission entry, and assembles the parameter graph from it.
 * buildMode fills every sensor, exposure, B-mode and display constant, and wires a FrameProcessor
 * with sizes, an encoder and compound filters. createSession attaches a fresh graph plus two
 * decoders: one maps status flags to compound parameters, the other maps codes to steer degrees.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WifiProbeDevice extends ProbeBase {
   WifiProbeDevice(String name) {
      // Example: "Probe A-12ab" has its space at 5, so the channel is 'A' and the id is "WLP" +
      // "12ab" uppercased, giving "WLP12AB". A name with no space gives index -1, so the channel
      // is read from index 0 and the id from index 2.
      int spaceIndex = name.indexOf(" ");
      StringBuilder idBuilder = new StringBuilder();
      idBuilder.append("WLP");
      idBuilder.append(name.substring(spaceIndex + 3));
      this.deviceId = idBuilder.toString().toUpperCase();
      this.model = "SL-3H";
      this.channel = name.charAt(spaceIndex + 1);
      this.rawName = name;
      // The transmission list must exist before buildConfig runs, because buildConfig reads its
      // first entry and rawName.
      ProbeEntry entry = this.buildProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.modelKey() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString());
      this.transmissions = new ArrayList();
      this.transmissions.add(entry);
      this.graph = this.buildConfig();
   }

   @Override
   protected Config createChannel() {
      return new DefaultConfig();
   }

   @Override
   public ImagingSession createSession(Config config) {
      ProbeSession session = new ProbeSession(config);
      // A separate graph is built for the session, so its parameter store does not share nodes
      // with this.graph.
      ParamGraph graph = this.buildConfig();
      session.setParameterStore(ResultRegistry.fromPipeline(graph));
      ProbeConfig probeConfig = ComponentFactory.createProbeConfig();
      probeConfig.decoder = new WifiProbeDevice.SteerDegreeTable();
      probeConfig.store = new WifiProbeDevice.CompoundParamMapper();
      session.setStorage(probeConfig);
      session.device = this;
      return session;
   }

   public ParamGraph buildConfig() {
      // The option list starts at transmission 0, and the link table ties that first entry's key
      // to the default link.
      ProbeNode options = new OptionListParam(false, false, this.transmissions, 0);
      LinkTable links = new LinkTable();
      options.addChild(links);
      links.link(((ProbeEntry)this.transmissions.get(0)).key, LinkTable.LinkKind.TRANS_DEFAULT.toString());
      AutoControl autoControl = new AutoControl(true, true, false);
      return ParamGraph.of(new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveChannels(this.rawName)), autoControl, options);
   }

   ProbeEntry buildProbe(String key) {
      // Each probe entry holds a single default mode, and a FocusControl2 is bound to that mode's
      // graph.
      ProbeConfig3 modeConfig = this.buildMode(key + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
      ParamGraph mode = modeConfig.mode;
      List modes = new ArrayList();
      modes.add(modeConfig);
      ProbeNode group = new ChannelGroup(false, false, modes, false);
      FocusControl2 focus = new FocusControl2();
      focus.bind(mode, FocusControl2.BindKind.DEFAULT.toString());
      group.addChild(focus);
      ParamGraph graph = ParamGraph.of(group);
      return new ProbeEntry(key, graph, modeConfig);
   }

   ProbeConfig3 buildMode(String key) {
      CameraParams.SensorParams sensor = new CameraParams.SensorParams();
      sensor.maxFrequency = 100000.0F;
      sensor.angle = MathUtil.ratioToAngle(25.6F);
      sensor.steered = true;
      sensor.ratio = 25.6F;
      sensor.lineCount = 128;
      sensor.sampleCount = 512;
      sensor.frequencies[0] = 2.0E7F;
      sensor.frequencies[1] = 1.3333333E7F;
      sensor.frequencies[2] = 1.0E7F;
      sensor.frequencies[3] = 6666666.5F;
      sensor.pulseWidths[0] = 502;
      sensor.pulseWidths[1] = 502;
      sensor.pulseWidths[2] = 502;
      sensor.pulseWidths[3] = 502;
      sensor.depths[0] = 20.0F;
      sensor.depths[1] = 30.0F;
      sensor.depths[2] = 40.0F;
      sensor.depths[3] = 60.0F;
      sensor.maxPower = 4.0E7F;
      sensor.pixelSteps[0] = 2;
      sensor.pixelSteps[1] = 3;
      sensor.pixelSteps[2] = 4;
      sensor.pixelSteps[3] = 6;
      sensor.curve = new CurveBuilder(5).build();
      CameraParams.AutoExposureParams exposure = new CameraParams.AutoExposureParams();
      exposure.mode = 0;
      exposure.count = 1;
      exposure.levelsA[0][0] = 6.0F;
      exposure.levelsA[1][0] = 12.0F;
      exposure.levelsA[2][0] = 20.0F;
      exposure.levelsA[3][0] = 30.0F;
      exposure.countB = 1;
      exposure.levelsB[0][0] = 4.0F;
      exposure.levelsB[1][0] = 9.0F;
      exposure.levelsB[2][0] = 15.0F;
      exposure.levelsB[3][0] = 25.0F;
      exposure.minGain = 10.0F;
      exposure.exposure = 13.2F;
      exposure.window = 3;
      exposure.offsets[0] = 0;
      exposure.offsets[1] = 7;
      exposure.offsets[2] = -7;
      CameraParams.BModeParams bMode = new CameraParams.BModeParams();
      bMode.mode = 0;
      bMode.scanLines = 4;
      bMode.gainTable[0] = 6.0F;
      bMode.gainTable[1] = 12.0F;
      bMode.gainTable[2] = 20.0F;
      bMode.gainTable[3] = 30.0F;
      bMode.threshold = 10;
      bMode.window = 16;
      // Half the 512 samples, giving 256.
      bMode.sampleSize = sensor.sampleCount / 2;
      bMode.depthWindow = 16;
      bMode.depthSteps = 64;
      bMode.stepCount = 4;
      bMode.frequencies[0] = 1250;
      bMode.frequencies[1] = 1600;
      bMode.frequencies[2] = 3200;
      bMode.frequencies[3] = 4000;
      bMode.frequencies[4] = 2500;
      bMode.frequencies[5] = 3200;
      bMode.frequencies[6] = 4000;
      bMode.frequencies[7] = 6400;
      bMode.attenuation = 6.6666665F;
      bMode.order = 4;
      bMode.weights[0] = 8.0F;
      bMode.weights[1] = 8.0F;
      bMode.weights[2] = 8.0F;
      bMode.weights[3] = 6.6666665F;
      bMode.limit = 16;
      bMode.passes = 5;
      bMode.taps[0] = 0;
      bMode.taps[1] = 7;
      bMode.taps[2] = 12;
      bMode.taps[3] = -7;
      bMode.taps[4] = -12;
      bMode.radius = 4;
      bMode.levels[0] = 6.0F;
      bMode.levels[1] = 12.0F;
      bMode.levels[2] = 20.0F;
      bMode.levels[3] = 30.0F;
      bMode.count = 8;
      bMode.rates[0] = 1250;
      bMode.rates[1] = 2000;
      bMode.rates[2] = 3200;
      bMode.rates[3] = 4000;
      bMode.rates[4] = 2500;
      bMode.rates[5] = 4000;
      bMode.rates[6] = 6400;
      bMode.rates[7] = 8000;
      bMode.rateCount = 8;
      bMode.scale = 6.6666665F;
      bMode.shift = 5;
      bMode.offsets[0] = 0;
      bMode.offsets[1] = 7;
      bMode.offsets[2] = 12;
      bMode.offsets[3] = -7;
      bMode.offsets[4] = -12;
      bMode.sets = 3;
      bMode.palette[0] = 255;
      bMode.palette[1] = 128;
      bMode.palette[2] = 64;
      bMode.enabled = true;
      bMode.smooth = true;
      CameraParams.DisplayParams display = new CameraParams.DisplayParams();
      display.width = 256;
      display.height = 128;
      display.stride = 32;
      display.maxDepth = 128;
      display.tileSize = 32;
      CameraParams params = new CameraParams();
      params.sensor = sensor;
      params.hasSensor = true;
      params.autoExposure = exposure;
      params.hasAutoExposure = true;
      params.bMode = bMode;
      params.hasBMode = true;
      params.display = display;
      params.hasDisplay = true;
      ProbeConfig3 modeConfig = params.build(key);
      // Steering is switched on only when the built mode contains a compound node with a target.
      ProbeNode compound = (ProbeNode)modeConfig.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
      if (compound != null && compound.getTarget() != null) {
         ((ApertureItem)compound.getTarget()).setSteerEnabled(true);
      }

      FrameProcessor processor = new FrameProcessor();
      ImageSizeUtil sizes = new ImageSizeUtil();
      // B and BM images use 512 samples by 256 columns with no extra value, while BC, BP and BD
      // use 512 by the 128 sensor lines with 32.
      sizes.put(ProbeConstants.ScanMode.MODE_B.toString(), sensor.sampleCount, 256, 0);
      sizes.put(ProbeConstants.ScanMode.MODE_BM.toString(), sensor.sampleCount, 256, 0);
      sizes.put(ProbeConstants.ScanMode.MODE_BC.toString(), sensor.sampleCount, sensor.lineCount, 32);
      sizes.put(ProbeConstants.ScanMode.MODE_BP.toString(), sensor.sampleCount, sensor.lineCount, 32);
      sizes.put(ProbeConstants.ScanMode.MODE_BD.toString(), sensor.sampleCount, sensor.lineCount, 32);
      processor.dataSource = sizes;
      // One encoder instance serves both the compound source and the frame writer, so any change
      // to it reaches both.
      EncoderSettings encoder = new EncoderSettings();
      encoder.bits = 2;
      encoder.channels = 2;
      encoder.configure(false, -1);
      encoder.enabled = false;
      processor.compoundSource = ParamTransform.wrap(encoder);
      processor.frameWriter = ProcessorWrapper.wrap(encoder);
      processor.outputSink = new Calibrator();
      processor.mapper = new ProbeCommandBuilder();
      processor.imageEnhancer = new SwitchableEnhancer(1);
      CompounderRegistry compounders = new CompounderRegistry();
      float[] wavelengths = new float[4];

      for(int index = 0; index < 4; ++index) {
         // Each entry is 770000 divided by the matching frequency, for example 770000 / 2.0E7 =
         // 0.0385 and 770000 / 1.0E7 = 0.077.
         wavelengths[index] = (float)(770000.0D / (double)sensor.frequencies[index]);
      }

      // The master filter covers the 128 sensor lines, and the B-mode filter covers the 256-pixel
      // display width with its extra 0.15 and false arguments.
      ChannelFilterBank masterFilter = new ChannelFilterBank(sensor.lineCount, sensor.sampleCount, sensor.maxFrequency, sensor.angle, 7.0F, wavelengths, 1.0F);
      ChannelFilterBank bModeFilter = new ChannelFilterBank(display.width, sensor.sampleCount, sensor.maxFrequency, sensor.angle, 7.0F, wavelengths, 1.0F, 0.15F, false);
      compounders.registerMaster(masterFilter);
      // The same B-mode filter object is registered for both B and BM, so the two modes share its
      // state.
      compounders.register(bModeFilter, ProbeConstants.ScanMode.MODE_B.toString());
      compounders.register(bModeFilter, ProbeConstants.ScanMode.MODE_BM.toString());
      processor.compoundFilter = compounders;
      modeConfig.engine = processor;
      return modeConfig;
   }

   /**
    * Turns status flags into session parameters: bit 7 (value 128) enables compounding, and bits 2
    * to 5 select the steer.
    */
   static class CompoundParamMapper implements ParamsProvider {
      @Override
      public Map toParams(int flags, int value) {
         // compound_enabled is added only when set, while compound_steer_degree is always present
         // and is 0 when compounding is off.
         Map params = new HashMap();
         boolean enabled;
         if ((flags & 128) > 0) {
            params.put("compound_enabled", Boolean.TRUE);
            enabled = true;
         } else {
            enabled = false;
         }

         float degree = 0.0F;
         if (enabled) {
            // Bits 2..5 select the steer angle.
            switch ((flags & 60) >> 2) {
               case 1:
                  degree = 7.0F;
                  break;
               case 2:
                  degree = 12.0F;
                  break;
               case 3:
                  degree = -7.0F;
                  break;
               case 4:
                  degree = -12.0F;
                  break;
               case 5:
                  degree = 18.0F;
                  break;
               case 6:
                  degree = -18.0F;
                  break;
               case 7:
                  degree = 24.0F;
                  break;
               case 8:
                  degree = -24.0F;
                  break;
               default:
                  break;
            }
         }

         params.put("compound_steer_degree", degree);
         return params;
      }
   }

   /**
    * Maps a steer code to a signed degree and ignores the index argument.
    */
   static class SteerDegreeTable implements GainCurve {
      @Override
      public float gainFor(int index, int code) {
         // Codes are tested in order and the first match returns, for example 152 gives -18 and
         // any unlisted code gives 0.
         if (code == 128) {
            return 0.0F;
         } else if (code == 136) {
            return -7.0F;
         } else if (code == 144) {
            return -12.0F;
         } else if (code == 136) {
            return 7.0F;
         } else if (code == 144) {
            return 12.0F;
         } else if (code == 152) {
            return -18.0F;
         } else if (code == 160) {
            return 18.0F;
         } else if (code == 168) {
            return -24.0F;
         } else {
            return code == 176 ? 24.0F : 0.0F;
         }
      }
   }
}
