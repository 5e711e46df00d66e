/*
 * Describes a USB-connected device as a probe. The constructor derives names from an address
 * string, builds one channel entry holding a single fully populated imaging profile, and assembles
 * a parameter graph over that entry. The profile builder fills sensor, auto-exposure, B-mode and
 * display blocks, builds a profile from them, then attaches a frame-processing engine with a
 * compounding filter. createSession builds a fresh graph per session and pairs it with a gain
 * curve that is non-zero at two sample positions.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class UsbModelPrinter extends ProbeBase {

	/**
	 * Expects a space in addr followed by at least two more characters: with the first space at p,
	 * the channel letter is addr[p+1] and the name suffix starts at p+3. For "AB X-12", p is 2, so
	 * channelLetter is 'X' and deviceName becomes "WHP12". With no space p is -1, so the letter is
	 * addr[0] and the suffix starts at index 2. A string too short for these indices throws
	 * StringIndexOutOfBoundsException.
	 */
	UsbModelPrinter(String addr) {		
		int p = addr.indexOf(" ");
		this.deviceName = "WHP" + addr.substring(p+3);
		// The whole name is upper-cased, so a suffix "ab" yields "WHPAB".
		deviceName = deviceName.toUpperCase();

		this.modelName = "SL-7C";
		this.channelLetter = addr.charAt(p+1);
		this.rawName = addr;
		
		// createUsbChannel appends a further dot and config kind to form the profile key, but
		// stores the entry under this unsuffixed key.
		String k1 = ProbeType.PROBE_USB.toString()+"."+tag()+"."+ProbeEntry.EntryKey.TRANS_DEFAULT.toString();

		ProbeEntry e1 = createUsbChannel(k1);
		
		// entries must be filled before buildUsbChain runs, because it reads entries.get(0).
		this.entries = new ArrayList<ProbeEntry>();
		this.entries.add(e1);
		
		this.chain = buildUsbChain();
	}
	
	/**
	 * The session's parameter store comes from a newly built graph, not this.chain. The new graph
	 * has its own root, switch and link nodes but reuses the channel graph held by entries.get(0).
	 * Storage comes from SessionFactory with a UsbGainCurve as decoder, and the session keeps a
	 * direct reference to this probe.
	 */
	@Override
	public ImagingSession createSession(Config conf) {
		ProbeSession session = new ProbeSession(conf);
		
		session.setParameterStore(ResultRegistry.fromPipeline(
				this.buildUsbChain()));
		
		ProbeConfig sd = SessionFactory.create();
		sd.decoder = new UsbGainCurve();
		session.setStorage(sd);
		
		session.probe = this; 
		
		return session;
	}

	/**
	 * Each call returns a new SessionController with a CameraModelTable attached.
	 */
	@Override
	protected Config createConfig() {
		SessionController c = new SessionController();
		c.attachSocket(new CameraModelTable());
		
		return c;
	}		
	
	/**
	 * Root graph order is channel config, ChannelSwitch, then a ValueHolder over the entry list.
	 * The LinkTable child maps the default transducer kind to the first entry's graph. An empty
	 * entry list throws IndexOutOfBoundsException at entries.get(0).
	 */
	public ParamGraph buildUsbChain() {
		
		// Node holding the entry list
		ProbeNode modeCtrl = new ValueHolder(false, false, entries, 0);
		
		// Link table keyed by transducer
		LinkTable linkCtrl = new LinkTable();
		modeCtrl.addChild(linkCtrl);
		
		ParamGraph c1 = entries.get(0).chain;
		linkCtrl.addEntry(c1, LinkTable.LinkKind.TRANS_DEFAULT.toString());
		
		// Root graph: channel config, switch and mode node
		ChannelSwitch timeCalc = new ChannelSwitch(true, true, false);
		ParamGraph chain = ParamGraph.of(new WifiChannelConfig(true, false, 
				ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), addressOf(rawName)), timeCalc, modeCtrl);
		return chain;
	}
	
	/**
	 * Builds the only profile under key plus a dot and the DEFAULT config kind, and wraps it in a
	 * one-element ChannelGroup. The profile's mode graph is bound to a FocusControl2 child under
	 * the DEFAULT bind kind.
	 */
	ProbeEntry createUsbChannel(String key) {
	    String key1 = key + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
	    
	    ProbeConfig3 cfg = buildUsbProfile(key1);
	    
	    ParamGraph mode = cfg.mode;
	    List<ProbeConfig3> cfgs = new ArrayList<ProbeConfig3>();
	    cfgs.add(cfg);
	    
	    ProbeNode modeCtrl = new ChannelGroup(false, false, cfgs, false);
	    FocusControl2 focus = new FocusControl2();
	    
	    focus.bind(mode, FocusControl2.BindKind.DEFAULT.toString());
	    modeCtrl.addChild(focus);
	    
	    ParamGraph chain = ParamGraph.of(modeCtrl);
	    return new ProbeEntry(key, chain, cfg);
	}
	
	/**
	 * Index i of clockHz, sampleCounts, depths and delays is filled for four levels. The profile
	 * is built from the parameter blocks first; the engine is attached afterwards.
	 */
	ProbeConfig3 buildUsbProfile(String key) {
	    // Constants
	    final float FRAME_RATE_HZ = 100000.0f;
	    final float RATIO = 25.6f;
	    final int LINE_COUNT = 128;
	    final int SAMPLE_COUNT = 512;
	    
	    // Beam setup
	    CameraParams.SensorParams beam = new CameraParams.SensorParams();
	    beam.frameRate = FRAME_RATE_HZ;
	    beam.angle = MathUtil.ratioToAngle(RATIO);
	    beam.enabled = true;
	    beam.ratio = RATIO;
	    beam.lines = LINE_COUNT;
	    beam.samples = SAMPLE_COUNT;
	    
	    // Clock config (4 levels)
	    beam.clockHz[0] = 20000000.0f;
	    // Each clock equals maxClock divided by the delay at the same index: 40,000,000 / 2 =
	    // 20,000,000 and 40,000,000 / 6 ≈ 6,666,666.5.
	    beam.clockHz[1] = 13333333.0f;
	    beam.clockHz[2] = 10000000.0f;
	    beam.clockHz[3] = 6666666.5f;
	    
	    // Sample counts
	    for (int i = 0; i < 4; i++) {
	        beam.sampleCounts[i] = 502;
	    }
	    
	    // Depth config
	    beam.depths[0] = 20.0f;
	    beam.depths[1] = 30.0f;
	    beam.depths[2] = 40.0f;
	    beam.depths[3] = 60.0f;
	    beam.maxClock = 40000000.0f;
	    
	    // Delay config
	    beam.delays[0] = 2;
	    // Each delay is its depth over ten: 20 → 2, 30 → 3, 60 → 6.
	    beam.delays[1] = 3;
	    beam.delays[2] = 4;
	    beam.delays[3] = 6;
	    
	    // Curve table
	    beam.table = new CurveBuilder(5).build();
	    
	    // Auto exposure
	    CameraParams.AutoExposureParams autoExp = new CameraParams.AutoExposureParams();
	    autoExp.modeA = 0;
	    autoExp.modeB = 2;
	    
	    // Auto exposure modeA (2 stages)
	    autoExp.levelsA[0][0] = 6.0f;
	    autoExp.levelsA[1][0] = 9.0f;
	    autoExp.levelsA[2][0] = 12.0f;
	    autoExp.levelsA[3][0] = 15.0f;
	    autoExp.levelsA[0][1] = 12.0f;
	    autoExp.levelsA[1][1] = 15.0f;
	    autoExp.levelsA[2][1] = 20.0f;
	    autoExp.levelsA[3][1] = 30.0f;
	    
	    // Auto exposure modeB
	    autoExp.countB = 2;
	    autoExp.levelsB[0][0] = 6.0f;
	    autoExp.levelsB[1][0] = 9.0f;
	    autoExp.levelsB[2][0] = 12.0f;
	    autoExp.levelsB[3][0] = 15.0f;
	    autoExp.levelsB[0][1] = 12.0f;
	    autoExp.levelsB[1][1] = 15.0f;
	    autoExp.levelsB[2][1] = 20.0f;
	    autoExp.levelsB[3][1] = 25.0f;
	    
	    autoExp.gainLow = 10.0f;
	    autoExp.gainHigh = 13.2f;
	    
	    // Auto exposure offsets
	    autoExp.stepCount = 3;
	    // stepCount 3 matches the three offsets 0, +7 and −7.
	    autoExp.offsets[0] = 0;
	    autoExp.offsets[1] = 7;
	    autoExp.offsets[2] = -7;
	    
	    // B-mode setup
	    CameraParams.BModeParams bmode = new CameraParams.BModeParams();
	    bmode.mode = 0;
	    bmode.count = 4;
	    bmode.levels[0] = 6.0f;
	    bmode.levels[1] = 12.0f;
	    bmode.levels[2] = 20.0f;
	    bmode.levels[3] = 30.0f;
	    bmode.width = 10;
	    bmode.lineCount = 16;
	    // Integer division gives 512 / 2 = 256 B-mode samples.
	    bmode.samples = SAMPLE_COUNT / 2;
	    bmode.stride = 16;
	    bmode.depth = 64;
	    bmode.lanes = 8;
	    bmode.freqs[0] = 1250;
	    bmode.freqs[1] = 1600;
	    bmode.freqs[2] = 3200;
	    bmode.freqs[3] = 4000;
	    bmode.freqs[4] = 2500;
	    bmode.freqs[5] = 3200;
	    bmode.freqs[6] = 4000;
	    bmode.freqs[7] = 6400;
	    bmode.scale = 8.0f;
	    bmode.sub = 16;
	    
	    // order 5 matches the five shifts 0, 7, 12, −7 and −12.
	    bmode.order = 5;
	    bmode.shifts[0] = 0;
	    bmode.shifts[1] = 7;
	    bmode.shifts[2] = 12;
	    bmode.shifts[3] = -7;
	    bmode.shifts[4] = -12;
	    
	    // B-mode advanced
	    bmode.count2 = 4;
	    bmode.levels2[0] = 6.0f;
	    bmode.levels2[1] = 12.0f;
	    bmode.levels2[2] = 20.0f;
	    bmode.levels2[3] = 30.0f;
	    bmode.count3 = 8;
	    bmode.freqs2[0] = 1250;
	    bmode.freqs2[1] = 2000;
	    bmode.freqs2[2] = 3200;
	    bmode.freqs2[3] = 4000;
	    bmode.freqs2[4] = 2500;
	    bmode.freqs2[5] = 4000;
	    bmode.freqs2[6] = 6400;
	    bmode.freqs2[7] = 8000;
	    
	    bmode.stride2 = 8;
	    bmode.scaleB = 8.0f;
	    bmode.spanB = 4;
	    bmode.weights[0] = 8.0f;
	    bmode.weights[1] = 8.0f;
	    bmode.weights[2] = 8.0f;
	    bmode.weights[3] = 6.6666665f;
	    bmode.orderB = 5;
	    bmode.shiftsB[0] = 0;
	    bmode.shiftsB[1] = 7;
	    bmode.shiftsB[2] = 12;
	    bmode.shiftsB[3] = -7;
	    bmode.shiftsB[4] = -12;
	    bmode.count4 = 3;
	    bmode.gains[0] = 255;
	    bmode.gains[1] = 128;
	    bmode.gains[2] = 64;
	    bmode.flagQ = true;
	    bmode.flagR = true;
	    
	    // Display setup
	    CameraParams.DisplayParams disp = new CameraParams.DisplayParams();
	    disp.rows = 256;
	    disp.cols = 128;
	    disp.bins = 32;
	    disp.tiles = 128;
	    disp.blocks = 32;
	    
	    // Assemble
	    ScanPlanBuilder params = new ScanPlanBuilder();
	    params.sensor = beam;
	    params.sensorEnabled = true;
	    params.autoExposure = autoExp;
	    params.autoExposureEnabled = true;
	    params.bMode = bmode;
	    params.bModeEnabled = true;
	    params.display = disp;
	    params.displayEnabled = true;
	    
	    ProbeConfig3 profile = params.build(key);
	    
	    // Enable compounding feature
	    ProbeNode compNode = (ProbeNode) profile.mode.nodes.get(
	        ProbeConstants.ImageFeature.COMPOUND.toString()
	    );
	    // When the COMPOUND node or its target is absent, the profile stays as built. Otherwise
	    // the target is cast to ApertureItem and enabled; any other target type throws
	    // ClassCastException.
	    if (compNode != null && compNode.getTarget() != null) {
	        ((ApertureItem) compNode.getTarget()).setEnabled(true);
	    }
	    
	    // Create processing engine
	    FrameProcessor engine = new ImagePipeline();
	    
	    // B and BM map to 512 samples by 256 with 0 as the last argument. BC, BP and BD map to 512
	    // by the 128 beam lines with 32.
	    ImageSizeUtil sizeMap = new ImageSizeUtil();
	    
	    ProbeConstants.ScanMode modeB = ProbeConstants.ScanMode.MODE_B;
	    sizeMap.add(modeB.toString(), beam.samples, 256, 0);
	    modeB = ProbeConstants.ScanMode.MODE_BM;
	    sizeMap.add(modeB.toString(), beam.samples, 256, 0);
	    modeB = ProbeConstants.ScanMode.MODE_BC;
	    sizeMap.add(modeB.toString(), beam.samples, beam.lines, 32);
	    modeB = ProbeConstants.ScanMode.MODE_BP;
	    sizeMap.add(modeB.toString(), beam.samples, beam.lines, 32);
	    modeB = ProbeConstants.ScanMode.MODE_BD;
	    sizeMap.add(modeB.toString(), beam.samples, beam.lines, 32);
	    
	    
	    engine.dataSource = sizeMap;
	    
	    // The same settings object is passed to both wrap calls below.
	    EncoderSettings settings = new EncoderSettings();
	    settings.depth = 2;
	    settings.lanes = 2;
	    settings.configure(false, -1);
	    settings.flag = false;
	    
	    engine.compoundSource = ParamTransform.wrap(settings);
	    engine.frameWriter = ProcessorWrapper.wrap(settings);
	    engine.outputSink = new Calibrator();
	    engine.mapper = new SettingsPacketWriter();
	    
	    engine.imageEnhancer = new SwitchableEnhancer(1);
	    
	    // Setup compounding filter
	    CompounderRegistry compounder = new CompounderRegistry();
	    
	    // Each time constant is 770,000 over the clock at the same index: 770,000 / 20,000,000 =
	    // 0.0385 and 770,000 / 6,666,666.5 ≈ 0.1155. Because the division is in double, a zero
	    // clock gives Infinity rather than an exception.
	    float[] timeConstants = new float[4];
	    for (int i = 0; i < 4; i++) {
	        timeConstants[i] = (float)(770000.0 / (double)beam.clockHz[i]);
	    }
	    
	    // The master bank spans the 128 beam lines. The sub bank below differs only in using the
	    // 256 display rows.
	    ChannelFilterBank masterBank = new ChannelFilterBank(
	        beam.lines,
	        beam.samples,
	        beam.frameRate,
	        beam.angle,
	        7.0f,
	        timeConstants,
	        1.0f
	    );
	    
	    ChannelFilterBank subBank = new ChannelFilterBank(
	        disp.rows,
	        beam.samples,
	        beam.frameRate,
	        beam.angle,
	        7.0f,
	        timeConstants,
	        1.0f
	    );
	    
	    // One sub bank instance is registered for both MODE_B and MODE_BM, the two modes given 256
	    // as the second size above.
	    compounder.registerMaster(masterBank);
	    compounder.register(subBank, ProbeConstants.ScanMode.MODE_B.toString());
	    compounder.register(subBank, ProbeConstants.ScanMode.MODE_BM.toString());
	    engine.compoundFilter = compounder;
	    
	    profile.engine = engine;
	    return profile;
	}
	
	/**
	 * Ignores line and returns +7 at sample 144, −7 at sample 160 and 0 elsewhere. For example,
	 * gainAt(5, 144) is 7.0 and gainAt(5, 145) is 0.0.
	 */
	static class UsbGainCurve implements GainCurve {
		@Override
		public float gainAt(int line, int sample) {
			if (sample == 144) {
				return 7.0f;
			} else if (sample == 160) {
				return -7.0f;
			}
			return 0.0f;
		}
	}

}
