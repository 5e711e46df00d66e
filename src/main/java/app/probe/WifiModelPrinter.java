/*
 * Describes a Wi-Fi device as a probe with two channel entries. The first entry holds two
 * alternative profiles grouped under a ChannelGroup and bound through FocusControl2; the second
 * holds one compounding profile. Each profile builder fills sensor, auto-exposure and B-mode
 * blocks, builds a profile, then attaches a FrameProcessor whose encoder settings differ per
 * profile. buildWifiChain links both entries under a LinkTable, so both must be in the list before
 * it runs. createSession builds a fresh graph per session and pairs it with a gain curve that is
 * non-zero at two sample positions.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

public class WifiModelPrinter extends ProbeBase {

	/**
	 * With the first space at p, the channel letter is addr[p+1] and the name suffix starts at
	 * p+3. For "AB X-12", this gives 'X' and "E8212", and the suffix keeps its case. A string too
	 * short for these indices throws StringIndexOutOfBoundsException.
	 */
	public WifiModelPrinter(String addr) {		
		int p = addr.indexOf(" ");
		this.deviceName = "E82" + addr.substring(p+3);

		this.modelName = "E8200";
		this.channelLetter = addr.charAt(p+1);
		this.rawName = addr;
		
		// Both keys share the probe type and tag() and differ only in the transducer key. The
		// channel builders append a dot and config kind to form each profile key.
		String k1 = ProbeType.PROBE_WIFI.toString()+"."+tag()+"."+ProbeEntry.EntryKey.TRANS_A.toString();
		String k2 = ProbeType.PROBE_WIFI.toString()+"."+tag()+"."+ProbeEntry.EntryKey.TRANS_B.toString();

		ProbeEntry e1 = createWifiChannel(k1);
		ProbeEntry e2 = createSingleChannel(k2);
		
		// Order matters: buildWifiChain links TRANS_A to index 0 and TRANS_B to index 1. Both
		// entries must be added before the graph is built.
		this.entries = new ArrayList<ProbeEntry>();
		this.entries.add(e1);
		this.entries.add(e2);
		
		this.chain = buildWifiChain();
	}
	
	/**
	 * Profile A has the sensor disabled, a 60 Hz frame rate and a fixed angle. It sets no
	 * compoundFilter, and its encoder settings are left disabled.
	 */
	private ProbeConfig3 buildWifiProfileA(String key) {
	    // Constants
	    final float FRAME_RATE_HZ = 60.0f;
	    final float ANGLE_RAD = 1.0471976f;
	    final int LINE_COUNT = 128;
	    final int SAMPLE_COUNT = 512;
	    
	    // Beam setup
	    CameraParams.SensorParams beam = new CameraParams.SensorParams();
	    beam.frameRate = FRAME_RATE_HZ;
	    beam.angle = ANGLE_RAD;
	    beam.enabled = false;
	    beam.lines = LINE_COUNT;
	    beam.samples = SAMPLE_COUNT;
	    
	    // Clock config
	    for (int i = 0; i < 4; i++) {
	        // Every level uses all 512 samples. The clocks equal maxClock over the delay at the
	        // same index: 40,000,000 / 9 ≈ 4,444,444.5, 40,000,000 / 16 = 2,500,000 and 40,000,000
	        // / 31 ≈ 1,290,322.6.
	        switch (i) {
	            case 0: beam.clockHz[i] = 4.4444445E06f; break;
	            case 1: beam.clockHz[i] = 2500000.0f; break;
	            case 2: beam.clockHz[i] = 1.8181819E06f; break;
	            default: beam.clockHz[i] = 1.2903226E06f; break;
	        }
	        beam.sampleCounts[i] = SAMPLE_COUNT;
	    }
	    
	    // Depth config
	    beam.depths[0] = 90.0f;
	    beam.depths[1] = 160.0f;
	    beam.depths[2] = 220.0f;
	    beam.depths[3] = 305.0f;
	    beam.maxClock = 40000000.0f;
	    
	    // Delay config
	    beam.delays[0] = 9;
	    // Delays are the depths over ten, with 305 / 10 = 30.5 stored as 31.
	    beam.delays[1] = 16;
	    beam.delays[2] = 22;
	    beam.delays[3] = 31;
	    
	    // 256-entry curve table
	    int[] gammaTable = new CurveBuilder(5).build();
	    // Copies the first 256 curve values into the table array the SensorParams already holds,
	    // instead of replacing the reference. It throws ArrayIndexOutOfBoundsException if either
	    // array has fewer than 256 entries.
	    System.arraycopy(gammaTable, 0, beam.table, 0, 256);
	    
	    // Auto exposure
	    CameraParams.AutoExposureParams autoExp = new CameraParams.AutoExposureParams();
	    autoExp.modeA = 1;
	    autoExp.modeB = 1;
	    
	    // Auto exposure modeA levels (stage 0)
	    autoExp.levelsA[0][0] = 40.0f;
	    autoExp.levelsA[1][0] = 60.0f;
	    autoExp.levelsA[2][0] = 80.0f;
	    autoExp.levelsA[3][0] = 100.0f;
	    
	    // Auto exposure modeB stages
	    autoExp.countB = 1;
	    autoExp.levelsB[0][0] = 40.0f;
	    autoExp.levelsB[1][0] = 60.0f;
	    autoExp.levelsB[2][0] = 80.0f;
	    autoExp.levelsB[3][0] = 100.0f;
	    
	    // Auto exposure offsets
	    autoExp.stepCount = 1;
	    autoExp.offsets[0] = 0;
	    autoExp.gainLow = 3.2f;
	    autoExp.gainHigh = 5.0f;
	    
	    // B-mode setup
	    CameraParams.BModeParams bmode = new CameraParams.BModeParams();
	    bmode.mode = 1;
	    bmode.count = 4;
	    bmode.levels[0] = 40.0f;
	    bmode.levels[1] = 60.0f;
	    bmode.levels[2] = 80.0f;
	    bmode.levels[3] = 100.0f;
	    bmode.width = 20;
	    bmode.lineCount = 16;
	    // Integer arithmetic gives 512 * 2 = 1024, and 1024 / 5 truncates to 204.
	    bmode.samples = (SAMPLE_COUNT * 2) / 5;
	    bmode.stride = 16;
	    bmode.depth = 64;
	    bmode.lanes = 4;
	    bmode.freqs[0] = 1250;
	    bmode.freqs[1] = 1600;
	    bmode.freqs[2] = 2000;
	    bmode.freqs[3] = 2500;
	    bmode.scale = 2.5f;
	    bmode.sub = 16;
	    
	    // order 1 with a single zero shift stands in place of the five-shift pattern the
	    // compounding profiles set.
	    bmode.order = 1;
	    bmode.shifts[0] = 0;
	    
	    // B-mode advanced
	    bmode.count2 = 4;
	    bmode.levels2[0] = 40.0f;
	    bmode.levels2[1] = 60.0f;
	    bmode.levels2[2] = 80.0f;
	    bmode.levels2[3] = 100.0f;
	    bmode.count3 = 4;
	    bmode.freqs2[0] = 1250;
	    bmode.freqs2[1] = 1600;
	    bmode.freqs2[2] = 2000;
	    bmode.freqs2[3] = 2500;
	    
	    bmode.stride2 = 8;
	    bmode.scaleB = 2.5f;
	    bmode.orderB = 1;
	    bmode.shiftsB[0] = 0;
	    bmode.count4 = 3;
	    bmode.gains[0] = 255;
	    bmode.gains[1] = 128;
	    bmode.gains[2] = 64;
	    bmode.flagQ = false;
	    bmode.flagR = false;
	    
	    // Assemble
	    CameraParams params = new CameraParams();
	    // Unlike the compounding builders, this one looks up no COMPOUND node after building.
	    params.sensor = beam;
	    params.sensorEnabled = true;
	    params.autoExposure = autoExp;
	    params.autoExposureEnabled = true;
	    params.bMode = bmode;
	    params.bModeEnabled = true;
	    
	    ProbeConfig3 profile = params.build(key);
	    
	    // Create processing engine
	    FrameProcessor engine = new FrameProcessor();
	    
	    // Data source
	    engine.dataSource = ImageSizeUtil.sizeFor(
	        beam.samples, beam.lines, 32
	    );
	    
	    // Settings packet
	    EncoderSettings settings = new EncoderSettings();
	    // Profile A's encoder uses two layers, depth 2, configure(false, -1) and stays disabled.
	    // Profile B instead uses depth 3, mode 1, configure(true, 24) and is enabled.
	    settings.setLayers(2);
	    settings.setDepth(2);
	    settings.configure(false, -1);
	    settings.setEnabled(false);
	    
	    engine.compoundSource = ParamTransform.wrap(settings);
	    engine.frameWriter = ProcessorWrapper.wrap(settings);
	    engine.outputSink = new Calibrator();
	    engine.mapper = new FrameEncoder();
	    
	    // Switchable enhancer
	    engine.imageEnhancer = new SwitchableEnhancer(1);
	    
	    // The engine is attached only after build, so the profile is built without it.
	    profile.engine = engine;
	    return profile;
	}
	
	/**
	 * Profile B keeps A's structure but differs in several settings. It uses a wider angle, a
	 * frame rate of 0 and depths of 90 to 160. Its gain levels come in pairs, its B-mode
	 * frequencies are higher, its encoder settings are enabled, and it uses SwitchableEnhancer(0).
	 */
	private ProbeConfig3 buildWifiProfileB(String key) {
	    // Constants
	    final float FRAME_RATE_HZ = 0.0f;
	    final float ANGLE_RAD = 1.3962634f;
	    final int LINE_COUNT = 128;
	    final int SAMPLE_COUNT = 512;
	    
	    // Beam setup
	    CameraParams.SensorParams beam = new CameraParams.SensorParams();
	    beam.frameRate = FRAME_RATE_HZ;
	    beam.angle = ANGLE_RAD;
	    beam.enabled = false;
	    beam.lines = LINE_COUNT;
	    beam.samples = SAMPLE_COUNT;
	    
	    // Clock config
	    for (int i = 0; i < 4; i++) {
	        // The clocks again equal 40,000,000 over the delays 9, 12, 14 and 16. For example,
	        // 40,000,000 / 12 ≈ 3,333,333 and 40,000,000 / 14 ≈ 2,857,142.8.
	        switch (i) {
	            case 0: beam.clockHz[i] = 4.4444445E06f; break;
	            case 1: beam.clockHz[i] = 3.3333332E06f; break;
	            case 2: beam.clockHz[i] = 2.8571428E06f; break;
	            default: beam.clockHz[i] = 2500000.0f; break;
	        }
	        beam.sampleCounts[i] = SAMPLE_COUNT;
	    }
	    
	    // Depth config
	    beam.depths[0] = 90.0f;
	    beam.depths[1] = 120.0f;
	    beam.depths[2] = 140.0f;
	    beam.depths[3] = 160.0f;
	    beam.maxClock = 40000000.0f;
	    
	    // Delay config
	    beam.delays[0] = 9;
	    beam.delays[1] = 12;
	    beam.delays[2] = 14;
	    beam.delays[3] = 16;
	    
	    // Curve table
	    int[] gammaTable = new CurveBuilder(5).build();
	    System.arraycopy(gammaTable, 0, beam.table, 0, 256);
	    
	    // Auto exposure
	    CameraParams.AutoExposureParams autoExp = new CameraParams.AutoExposureParams();
	    autoExp.modeA = 1;
	    autoExp.modeB = 1;
	    
	    // Auto exposure modeA levels
	    autoExp.levelsA[0][0] = 50.0f;
	    // Levels repeat in pairs: rows 0 and 1 share 50, and rows 2 and 3 share 80.
	    autoExp.levelsA[1][0] = 50.0f;
	    autoExp.levelsA[2][0] = 80.0f;
	    autoExp.levelsA[3][0] = 80.0f;
	    
	    // Auto exposure modeB levels
	    autoExp.countB = 1;
	    autoExp.levelsB[0][0] = 50.0f;
	    autoExp.levelsB[1][0] = 50.0f;
	    autoExp.levelsB[2][0] = 80.0f;
	    autoExp.levelsB[3][0] = 80.0f;
	    
	    // Auto exposure offsets
	    autoExp.stepCount = 1;
	    autoExp.offsets[0] = 0;
	    autoExp.gainLow = 3.2f;
	    autoExp.gainHigh = 5.0f;
	    
	    // B-mode setup
	    CameraParams.BModeParams bmode = new CameraParams.BModeParams();
	    bmode.mode = 1;
	    bmode.count = 4;
	    bmode.levels[0] = 50.0f;
	    bmode.levels[1] = 50.0f;
	    bmode.levels[2] = 80.0f;
	    bmode.levels[3] = 80.0f;
	    bmode.width = 20;
	    bmode.lineCount = 16;
	    // As in profile A, 1024 / 5 truncates to 204.
	    bmode.samples = (SAMPLE_COUNT * 2) / 5;
	    bmode.stride = 16;
	    bmode.depth = 64;
	    bmode.lanes = 4;
	    bmode.freqs[0] = 2500;
	    bmode.freqs[1] = 3200;
	    bmode.freqs[2] = 4000;
	    bmode.freqs[3] = 5000;
	    bmode.scale = 2.5f;
	    bmode.sub = 16;
	    
	    bmode.order = 1;
	    bmode.shifts[0] = 0;
	    
	    // B-mode advanced
	    bmode.count2 = 4;
	    bmode.levels2[0] = 50.0f;
	    bmode.levels2[1] = 50.0f;
	    bmode.levels2[2] = 80.0f;
	    bmode.levels2[3] = 80.0f;
	    bmode.count3 = 4;
	    bmode.freqs2[0] = 2000;
	    bmode.freqs2[1] = 2500;
	    bmode.freqs2[2] = 3200;
	    bmode.freqs2[3] = 4000;
	    
	    bmode.stride2 = 8;
	    bmode.scaleB = 2.5f;
	    bmode.orderB = 1;
	    bmode.shiftsB[0] = 0;
	    bmode.count4 = 3;
	    bmode.gains[0] = 255;
	    bmode.gains[1] = 128;
	    bmode.gains[2] = 64;
	    bmode.flagQ = false;
	    bmode.flagR = false;
	    
	    // Assemble
	    CameraParams params = new CameraParams();
	    params.sensor = beam;
	    params.sensorEnabled = true;
	    params.autoExposure = autoExp;
	    params.autoExposureEnabled = true;
	    params.bMode = bmode;
	    params.bModeEnabled = true;
	    
	    ProbeConfig3 profile = params.build(key);
	    
	    // Create processing engine
	    FrameProcessor engine = new FrameProcessor();
	    
	    engine.dataSource = ImageSizeUtil.sizeFor(
	        beam.samples, beam.lines, 32
	    );
	    
	    // These settings are enabled and use a depth of 3, where profile A uses 2.
	    EncoderSettings settings = new EncoderSettings();
	    settings.setLayers(2);
	    settings.setDepth(3);
	    settings.setMode(1);
	    settings.configure(true, 24);
	    settings.setEnabled(true);
	    
	    engine.compoundSource = ParamTransform.wrap(settings);
	    engine.frameWriter = ProcessorWrapper.wrap(settings);
	    engine.outputSink = new Calibrator();
	    engine.mapper = new FrameEncoder();
	    
	    engine.imageEnhancer = new SwitchableEnhancer(0);
	    
	    profile.engine = engine;
	    return profile;
	}
	
	/**
	 * Builds the second entry's only profile. It has an enabled sensor whose angle comes from the
	 * ratio 38.4, clocks from 20 MHz down to 5 MHz, and the COMPOUND feature enabled when present.
	 * Its compounding filter has a single master bank.
	 */
	private ProbeConfig3 buildCompoundProfile(String key) {
	    // Constants
	    final float FRAME_RATE_HZ = 100000.0f;
	    final float RATIO = 38.4f;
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
	    // Each clock is maxClock over the delays 2, 4, 6 and 8; for example, 40,000,000 / 8 =
	    // 5,000,000.
	    beam.clockHz[1] = 10000000.0f;
	    beam.clockHz[2] = 6666666.5f;
	    beam.clockHz[3] = 5000000.0f;
	    
	    // Sample counts
	    for (int i = 0; i < 4; i++) {
	        beam.sampleCounts[i] = 502;
	    }
	    
	    // Depth config
	    beam.depths[0] = 20.0f;
	    beam.depths[1] = 40.0f;
	    beam.depths[2] = 60.0f;
	    beam.depths[3] = 80.0f;
	    beam.maxClock = 40000000.0f;
	    
	    // Delay config
	    beam.delays[0] = 2;
	    beam.delays[1] = 4;
	    beam.delays[2] = 6;
	    beam.delays[3] = 8;
	    
	    // Curve table
	    int[] gammaTable = new CurveBuilder(5).build();
	    System.arraycopy(gammaTable, 0, beam.table, 0, 256);
	    
	    // Auto exposure
	    CameraParams.AutoExposureParams autoExp = new CameraParams.AutoExposureParams();
	    autoExp.modeA = 0;
	    autoExp.modeB = 2;
	    
	    // Auto exposure modeA (2 stages)
	    autoExp.levelsA[0][0] = 6.0f;
	    autoExp.levelsA[1][0] = 9.0f;
	    autoExp.levelsA[2][0] = 12.0f;
	    autoExp.levelsA[3][0] = 15.0f;
	    autoExp.levelsA[0][1] = 15.0f;
	    autoExp.levelsA[1][1] = 20.0f;
	    autoExp.levelsA[2][1] = 25.0f;
	    autoExp.levelsA[3][1] = 30.0f;
	    
	    // Auto exposure modeB
	    autoExp.countB = 2;
	    autoExp.levelsB[0][0] = 4.0f;
	    autoExp.levelsB[1][0] = 9.0f;
	    autoExp.levelsB[2][0] = 9.0f;
	    autoExp.levelsB[3][0] = 12.0f;
	    autoExp.levelsB[0][1] = 9.0f;
	    autoExp.levelsB[1][1] = 15.0f;
	    autoExp.levelsB[2][1] = 20.0f;
	    autoExp.levelsB[3][1] = 25.0f;
	    
	    autoExp.gainLow = 7.5f;
	    autoExp.gainHigh = 10.0f;
	    
	    // Auto exposure offsets
	    autoExp.stepCount = 3;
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
	    bmode.levels[3] = 25.0f;
	    bmode.width = 10;
	    bmode.lineCount = 16;
	    // 512 * 3 = 1536, and 1536 / 7 truncates to 219.
	    bmode.samples = (SAMPLE_COUNT * 3) / 7;
	    bmode.stride = 16;
	    bmode.depth = 64;
	    bmode.lanes = 4;
	    bmode.freqs[0] = 1250;
	    bmode.freqs[1] = 2000;
	    bmode.freqs[2] = 3200;
	    bmode.freqs[3] = 4000;
	    bmode.scale = 5.0f;
	    bmode.sub = 16;
	    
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
	    bmode.levels2[3] = 25.0f;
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
	    bmode.scaleB = 5.0f;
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
	    
	    // Assemble
	    CameraParams params = new CameraParams();
	    params.sensor = beam;
	    params.sensorEnabled = true;
	    params.autoExposure = autoExp;
	    params.autoExposureEnabled = true;
	    params.bMode = bmode;
	    params.bModeEnabled = true;
	    
	    ProbeConfig3 profile = params.build(key);
	    
	    // Enable compounding feature
	    ProbeNode compNode = (ProbeNode) profile.mode.nodes.get(
	        ProbeConstants.ImageFeature.COMPOUND.toString()
	    );
	    // When the node or its target is missing, this step is skipped. A target that is not an
	    // ApertureItem throws ClassCastException.
	    if (compNode != null && compNode.getTarget() != null) {
	        ((ApertureItem) compNode.getTarget()).setEnabled(true);
	    }
	    
	    // Create processing engine
	    FrameProcessor engine = new FrameProcessor();
	    
	    engine.dataSource = ImageSizeUtil.sizeFor(
	        beam.samples, beam.lines, 32
	    );
	    
	    // Only the layer count is set here; every other field keeps the EncoderSettings starting
	    // values.
	    EncoderSettings settings = new EncoderSettings();
	    settings.setLayers(2);
	    
	    engine.compoundSource = ParamTransform.wrap(settings);
	    engine.frameWriter = ProcessorWrapper.wrap(settings);
	    engine.outputSink = new Calibrator();
	    engine.mapper = new FrameEncoder();
	    
	    engine.imageEnhancer = new SwitchableEnhancer(0);
	    
	    // Setup compounding filter
	    CompounderRegistry compounder = new CompounderRegistry();
	    
	    // As in the other builders, each constant is 770,000 over the clock: 770,000 / 20,000,000
	    // = 0.0385 and 770,000 / 5,000,000 = 0.154.
	    float[] timeConstants = new float[4];
	    for (int i = 0; i < 4; i++) {
	        timeConstants[i] = (float)(770000.0 / (double)beam.clockHz[i]);
	    }
	    
	    // Only a master bank is registered, with 1.5 as its last argument; no per-mode bank is
	    // added.
	    ChannelFilterBank filterBank = new ChannelFilterBank(
	        beam.lines,
	        beam.samples,
	        beam.frameRate,
	        beam.angle,
	        7.0f,
	        timeConstants,
	        1.5f
	    );
	    
	    compounder.registerMaster(filterBank);
	    engine.compoundFilter = compounder;
	    
	    profile.engine = engine;
	    return profile;
	}
	
	/**
	 * Builds profile A under the DEFAULT config kind and profile B under BUILD_IN_PA. Both go into
	 * a ChannelGroup whose first flag is true, where the single-profile channel passes false. Each
	 * profile's mode graph is bound to the matching FocusControl2 kind. The entry keeps the
	 * unsuffixed key and both profiles, with A first.
	 */
	private ProbeEntry createWifiChannel(String key) {
	    String key1 = key + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
	    String key2 = key + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();
	    
	    ProbeConfig3 profile1 = buildWifiProfileA(key1);
	    ProbeConfig3 profile2 = buildWifiProfileB(key2);
	    
	    ParamGraph mode1 = profile1.mode;
	    ParamGraph mode2 = profile2.mode;
	    
	    List<ProbeConfig3> profiles = new ArrayList<ProbeConfig3>();
	    profiles.add(profile1);
	    profiles.add(profile2);
	    
	    ProbeNode modeCtrl = new ChannelGroup(true, false, profiles, false);
	    FocusControl2 focusCtrl = new FocusControl2();
	    
	    focusCtrl.bind(mode1, FocusControl2.BindKind.DEFAULT.toString());
	    focusCtrl.bind(mode2, FocusControl2.BindKind.BUILD_IN_PA.toString());
	    modeCtrl.addChild(focusCtrl);
	    
	    ParamGraph chain = ParamGraph.of(modeCtrl);
	    return new ProbeEntry(key, chain, profile1, profile2);
	}
	
	/**
	 * Wraps the compounding profile in a one-element ChannelGroup and binds its mode graph under
	 * the DEFAULT kind. The entry is stored under the unsuffixed key.
	 */
	private ProbeEntry createSingleChannel(String key) {
	    String configKey = key + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
	    ProbeConfig3 profile = buildCompoundProfile(configKey);
	    
	    ParamGraph mode = profile.mode;
	    List<ProbeConfig3> profiles = new ArrayList<ProbeConfig3>();
	    profiles.add(profile);
	    
	    ProbeNode modeCtrl = new ChannelGroup(false, false, profiles, false);
	    FocusControl2 focusCtrl = new FocusControl2();
	    
	    focusCtrl.bind(mode, FocusControl2.BindKind.DEFAULT.toString());
	    modeCtrl.addChild(focusCtrl);
	    
	    ParamGraph chain = ParamGraph.of(modeCtrl);
	    return new ProbeEntry(key, chain, profile);
	}
	
	/**
	 * The parameter store comes from a newly built graph with new root, timer, option and link
	 * nodes. The entry graphs linked under that graph are shared with this.chain. Storage is a new
	 * enabled DecoderSettings that decodes with WifiGainCurve. A FrameEncoder becomes the session
	 * config, and the probe is attached through attachProbe.
	 */
	@Override
	public ImagingSession createSession(Config conf) {
		ProbeSession session = new ProbeSession(conf);
		
		session.setParameterStore(ResultRegistry.fromPipeline(
				this.buildWifiChain()));
		
		DecoderSettings sd = new DecoderSettings();
		sd.enabled = true;
		sd.decoder = new WifiGainCurve();
		session.setStorage(sd);
		
		session.config = new FrameEncoder();
		session.attachProbe(this);
		
		return session;
	}

	/**
	 * Returns a new TcpLink to a fixed address literal on every call.
	 */
	@Override
	protected Config createConfig() {
		return new TcpLink("203.0.113.1");
	}	
	
	/**
	 * Root graph order is channel config, ProbeTimer, then the OptionListParam over the entries.
	 * Its LinkTable child maps TRANS_A to the chain of entries[0] and TRANS_B to the chain of
	 * entries[1]. With fewer than two entries, the get calls throw IndexOutOfBoundsException.
	 */
	protected ParamGraph buildWifiChain() {
		
		// Node holding the entry list
		ProbeNode modeCtrl = new OptionListParam(true, true, entries, 0);
		
		// Link table keyed by transducer
		LinkTable linkCtrl = new LinkTable();
		modeCtrl.addChild(linkCtrl);
		
		// Chains of each entry
		ParamGraph chain1 = entries.get(0).chain;
		ParamGraph chain2 = entries.get(1).chain;
		
		linkCtrl.addEntry(chain1, LinkTable.LinkKind.TRANS_A.toString());
		linkCtrl.addEntry(chain2, LinkTable.LinkKind.TRANS_B.toString());
		
		// Root graph: channel config, timer and mode node
		ProbeTimer timeCalc = new ProbeTimer(true, true, false);
		ParamGraph chain = ParamGraph.of(new WifiChannelConfig(true, false, 
				ProbeConstants.ModuleType.WIFI_MODUAL_3235.toString(), addressOf(rawName)), timeCalc, modeCtrl);
		return chain;
	}
	
	/**
	 * Ignores line and returns +7 at sample 129, −7 at sample 131 and 0 elsewhere, so sample 130
	 * between them gets 0.
	 */
	static class WifiGainCurve implements GainCurve {
		@Override
		public float gainAt(int line, int sample) {
			if (sample == 129) {
				return 7.0f;
			} else if (sample == 131) {
				return -7.0f;
			}
			return 0.0f;
		}
	}

}
