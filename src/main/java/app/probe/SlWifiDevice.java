/*
 * Describes a Wi-Fi probe with a single DEFAULT scan configuration, built in the same order as the
 * USB probe: derive name and channel from the id, build one profile entry, then build the pipeline
 * from entries. Its pipeline adds a WifiChannelConfig node built from the module type and
 * idFor(id). Sessions are ProbeSession objects that get a fresh parameter store from
 * createPipeline and a component config whose decoder is OffsetCurve. The configuration also sets
 * display parameters, enables the compound aperture item when present, and registers channel
 * filters per scan mode.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class SlWifiDevice extends ProbeBase {

	/**
	 * Gain curve that ignores depth. It gives +7 at line index 0x90, -7 at 0xa0 and 0 at every
	 * other index, the same magnitude as the 7 and -7 in ap.offsets and bp.phases.
	 */
	static class OffsetCurve implements GainCurve {
		@Override
		public float gainAt(int depth, int lineIndex) {
			if (lineIndex == 0x90) {
				return 7.0f;
			}

			if (lineIndex == 0xa0) {
				return -7.0f;
			}
			
			return 0.0f;
		}
	}

	/**
	 * Same id parsing as the USB probe. For example, "wifi 2:cd34" gives k = 4, channel '2' and
	 * name "WLPCD34". The id needs a space followed by at least two characters.
	 */
	SlWifiDevice(String id) {
		int k = id.indexOf(" ");
		name = ("WLP"+id.substring(k+3)).toUpperCase(); 

		model = "SL-6H";
		channel = id.charAt(k+1);
		this.id = id;
		ProbeEntry e = createProfile(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + key() + "."
				+ ProbeEntry.EntryKey.TRANS_DEFAULT.toString());

		entries = new ArrayList<ProbeEntry>();
		entries.add(e);

		// createPipeline reads entries.get(0) and idFor(id), so entries and id must be set first.
		pipeline = createPipeline();
	}

	@Override
	public ImagingSession createSession(Config st) {

		ProbeSession session = new ProbeSession(st);
		// A new pipeline per session, as with the USB probe. The component config's decoder is
		// replaced with OffsetCurve before the config is stored.
		session.setParameterStore(ResultRegistry.fromPipeline(createPipeline()));
		ProbeConfig net = ComponentFactory.create();
		net.decoder = new OffsetCurve();
		session.setStorage(net);
		session.probe = this;

		return session;
	}

	@Override
	protected Config createConfig() {
		Config st = new TransportImpl();

		return st;
	}
	
	/**
	 * Unlike the USB pipeline, this graph starts with a WifiChannelConfig built from the module
	 * type and idFor(id), followed by AutoControl and the channel node.
	 */
	public ParamGraph createPipeline() {
		ProbeNode channelNode = new OptionListParam(false,false,entries,0);
		LinkTable links = new LinkTable();
		channelNode.addChild(links);
	
		links.link(entries.get(0).graph, LinkTable.LinkKind.TRANS_DEFAULT.toString());
		AutoControl auto = new AutoControl(true,true,false);
			
		WifiChannelConfig pc = new WifiChannelConfig(true,false,ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(),idFor(id));
		
		return ParamGraph.of(pc,auto,channelNode);
	}
	
	ProbeEntry createProfile(String baseId) {

		ProbeEntry e;
		ProbeConfig3 m = buildConfig(baseId + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());

		ParamGraph mode0 = m.mode;

		List<ProbeConfig3> modes = new ArrayList<>();
		modes.add(m);

		// The group holds only the DEFAULT config. The first flag is false here, whereas the USB
		// probe passes true with two modes.
		ProbeNode modeNode = new ChannelGroup(false,false,modes,false);
		
		FocusControl2 fm = new FocusControl2();
		
		fm.bindFocus(mode0, FocusControl2.BindKind.DEFAULT.toString());
		modeNode.addChild(fm);
		ParamGraph mf = ParamGraph.of(modeNode);
		e = new ProbeEntry(baseId, mf, m);

		return e;
	}

	ProbeConfig3 buildConfig(String prefix) {

		CameraParams.SensorParams sp = new CameraParams.SensorParams();
		sp.range = 100000;
		// The angle comes from MathUtil.ratioToAngle with the same 38.4 that is stored as
		// frequency below.
		sp.angle = MathUtil.ratioToAngle(38.4f);
		sp.flag = true;
		sp.frequency = 38.4f;
		sp.height = 128;
		sp.width = 512;
		sp.gains[0] = 20000000.0f;
		sp.gains[1] = 10000000.0f;
		sp.gains[2] = 6666666.5f;
		sp.gains[3] = 4000000.0f;

		// Sizes are fixed at 502 rather than copied from the width.
		sp.sizes[0] = 502;
		sp.sizes[1] = 502;
		sp.sizes[2] = 502;
		sp.sizes[3] = 502;

		sp.thresholds[0] = 20.0f;
		sp.thresholds[1] = 40.0f;
		sp.thresholds[2] = 60.0f;
		sp.thresholds[3] = 100.0f;

		sp.maxGain = 40000000.0f;
		sp.bits[0] = 2;
		sp.bits[1] = 4;
		sp.bits[2] = 6;
		sp.bits[3] = 10;
		
		CurveBuilder cb = new CurveBuilder(5);
		// The built array itself becomes sp.table, instead of 256 values being copied into the
		// existing array as in the USB configs. Its length is therefore whatever build() returns.
		sp.table = cb.build();

		CameraParams.AutoExposureParams ap = new CameraParams.AutoExposureParams();
		ap.mode = 0;
		// Two ranges per row here, filling both [i][0] and [i][1], with count and countB set to 2
		// to match.
		ap.count = 2;
		ap.rangesA[0][0] = 6;
		ap.rangesA[0][1] = 15;
		ap.rangesA[1][0] = 9;
		ap.rangesA[1][1] = 20;
		ap.rangesA[2][0] = 12;
		ap.rangesA[2][1] = 25;
		ap.rangesA[3][0] = 15;
		ap.rangesA[3][1] = 30;
		ap.countB = 2;
		ap.rangesB[0][0] = 4;
		ap.rangesB[0][1] = 9;
		ap.rangesB[1][0] = 9;
		ap.rangesB[1][1] = 15;
		ap.rangesB[2][0] = 9;
		ap.rangesB[2][1] = 20;
		ap.rangesB[3][0] = 12;
		ap.rangesB[3][1] = 25;
		ap.gainMin = 7.5f;
		ap.gainMax = 10.0f;
		// steps is 3, matching the three offsets 0, 7 and -7 set next.
		ap.steps = 3;
		ap.offsets[0] = 0;
		ap.offsets[1] = 7;
		ap.offsets[2] = -7;

		CameraParams.BModeParams bp = new CameraParams.BModeParams();
		bp.enabled = 0;
		bp.columns = 4;
		bp.levelsA[0] = 6;
		bp.levelsA[1] = 12;
		bp.levelsA[2] = 20;
		bp.levelsA[3] = 25;
		bp.rateA = 10;
		bp.groupSize = 16;
		// 512 / 2 = 256.
		bp.lineWidth = sp.width / 2;
		bp.lineLength = 16;
		bp.pixels = 64;
		bp.steps = 4;
		bp.freqs[0] = 1250;
		bp.freqs[1] = 2000;
		bp.freqs[2] = 3200;
		bp.freqs[3] = 4000;
		bp.scale = 6.6666665f; 
		bp.depth = 16;
		// Five lines, matching the five phases set next.
		bp.lines = 5;
		bp.phases[0] = 0;
		bp.phases[1] = 7;
		bp.phases[2] = 12;
		bp.phases[3] = -7;
		bp.phases[4] = -12;
		bp.sweeps = 4;
		bp.levelsB[0] = 6.0f;
		bp.levelsB[1] = 12.0f;
		bp.levelsB[2] = 20.0f;
		bp.levelsB[3] = 25.0f;
		// Eight sweeps, matching the eight freqsB values set below.
		bp.sweepCount = 8;
		bp.freqsB[0] = 1250;
		bp.freqsB[1] = 2000;
		bp.freqsB[2] = 3200;
		bp.freqsB[3] = 4000;
		bp.freqsB[4] = 2500;
		bp.freqsB[5] = 4000;
		bp.freqsB[6] = 6400;
		bp.freqsB[7] = 8000;
		bp.lineCount = 8;
		bp.ratio = 8.0f;
		bp.lineGap = 4;
		bp.extra[0] = 5.0f;
		bp.extra[1] = 5.0f;
		bp.extra[2] = 5.0f;
		// Evaluated in float: 5.0 * 8 / 9 is about 4.444.
		bp.extra[3] = 5.0f * 8 / 9;
		bp.mode = 5;
		bp.pattern[0] = 0;
		bp.pattern[1] = 7;
		bp.pattern[2] = 12;
		bp.pattern[3] = -7;
		bp.pattern[4] = -12;
		bp.patternLen = 3;
		bp.masks[0] = 0xff;
		bp.masks[1] = 0x80;
		bp.masks[2] = 0x40;
		bp.enabledA = true;
		bp.enabledB = true;
		
		CameraParams.DisplayParams dp = new CameraParams.DisplayParams();
		dp.width = 256;
		dp.height = 128;
		dp.marginX = 32;
		dp.marginY = 128;
		dp.spacing = 32;
		
		
		CameraParams cParams = new CameraParams();
		cParams.sensor = sp;
		cParams.sensorEnabled = true;
		cParams.autoExposure = ap;
		cParams.autoExposureEnabled = true;
		cParams.bMode = bp;
		cParams.bModeEnabled = true;
		cParams.display = dp;
		cParams.displayEnabled = true;
		ProbeConfig3 probeMode = cParams.createSpectrum(prefix);
		
		
		// The COMPOUND node may be absent from the mode graph, and its target may be null. In
		// either case the aperture item is left as createSpectrum produced it.
		ProbeNode n0 = (ProbeNode)probeMode.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
		
		if(n0 != null) {
			ApertureItem o = (ApertureItem)n0.getTarget();
			if(o != null) {
				o.setEnabled(true);
			}
		}
		
		FrameProcessor component = new FrameProcessor();
		ImageSizeUtil map = new ImageSizeUtil();
		// MODE_B and MODE_BM map to (512, 256, 0), while MODE_BC, MODE_BP and MODE_BD map to (512,
		// 128, 32).
		map.setMode(ProbeConstants.ScanMode.MODE_B.toString(), sp.width, 256, 0);
		map.setMode(ProbeConstants.ScanMode.MODE_BM.toString(), sp.width, 256, 0);
		map.setMode(ProbeConstants.ScanMode.MODE_BC.toString(), sp.width, sp.height, 32);
		map.setMode(ProbeConstants.ScanMode.MODE_BP.toString(), sp.width, sp.height, 32);
		map.setMode(ProbeConstants.ScanMode.MODE_BD.toString(), sp.width, sp.height, 32);
		
		component.dataSource = map;
		EncoderSettings en = new EncoderSettings();
		en.channels = 2;
		en.depth = 2;
		en.configure(false, -1);
		// The encoder is switched off here, unlike in both USB configs.
		en.enabled = false;
		
		component.compoundSource = ParamTransform.wrap(en);
		component.frameWriter = ProcessorWrapper.wrap(en);
		component.outputSink = new Calibrator();
		component.mapper = new ProbeCommandBuilder();
		component.imageEnhancer = new Tuner.TunerMode(1);
		CompounderRegistry ex = new CompounderRegistry();
		float[] cgain = new float[4];
		// Each channel gain is 770000 divided by the matching sensor gain, computed in double and
		// narrowed to float. For example, 770000 / 20000000 = 0.0385 for channel 0 and 770000 /
		// 4000000 = 0.1925 for channel 3.
		for(int ii=0;ii<4;ii++) {
			cgain[ii] = (float) (770000.0 / sp.gains[ii]);
		}
		// Both filters share range, angle, the 7.0 value and cgain, and differ only in their first
		// dimension. The master filter uses sp.height (128). The filter registered for MODE_B and
		// MODE_BM uses dp.width (256), which matches the 256 rows mapped for those modes above.
		ChannelFilterBank ccFilter = new ChannelFilterBank(sp.height,sp.width,sp.range,sp.angle,7.0f,cgain,1.0f);
		ChannelFilterBank ccBFilter = new ChannelFilterBank(dp.width,sp.width,sp.range,sp.angle,7.0f,cgain,1.0f);
		ex.registerMaster(ccFilter);
		ex.register(ccBFilter, ProbeConstants.ScanMode.MODE_B.toString());
		ex.register(ccBFilter, ProbeConstants.ScanMode.MODE_BM.toString());
		component.compoundFilter = ex;
		
		probeMode.engine = component;
		
		return probeMode;
	}

}
