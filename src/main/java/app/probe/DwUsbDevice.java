/*
 * Describes a USB-attached probe with two built-in scan configurations and wires them into
 * parameter graphs, sessions and transport configs. The constructor derives the name and channel
 * from the id string. It then builds one profile entry through createProfile, which calls
 * buildDefaultConfig and buildBuiltInConfig, and finally builds the pipeline from that entry.
 * createPipeline reads entries.get(0), so entries must be filled before it runs, and the
 * constructor keeps that order. Each createSession call builds a fresh pipeline graph that links
 * to the same entry graph, and ties the session back to this probe.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public class DwUsbDevice extends ProbeBase {

	/**
	 * The id must contain a space followed by at least two characters. The character right after
	 * the space becomes the channel, and everything from three places after the space forms the
	 * name. For example, "usb 1:ab12" gives k = 3, channel '1' and name "DWPAB12". With no space k
	 * is -1, so the channel is the first character and the name starts at index 2. An id that is
	 * too short throws StringIndexOutOfBoundsException.
	 */
	DwUsbDevice(String id) {
		int k = id.indexOf(" ");
		name = ("DWP"+id.substring(k+3)).toUpperCase(); 

		model = "DW-C1S";
		channel = id.charAt(k+1);
		this.id = id;
		// createProfile does not read entries, so it can run before the list exists. The profile
		// id joins the probe type, key() and the default entry key with dots.
		ProbeEntry e = createProfile(ProbeBase.ProbeType.PROBE_USB.toString() + "." + key() + "."
				+ ProbeEntry.EntryKey.TRANS_DEFAULT.toString());

		entries = new ArrayList<ProbeEntry>();
		entries.add(e);

		// createPipeline reads entries.get(0), so this call has to come after the list is filled.
		pipeline = createPipeline();
	}

	@Override
	public ImagingSession createSession(Config config) {
		BaseResultTask session = new BaseResultTask(config);
		// Uses a newly built pipeline rather than the pipeline field, so each session gets its own
		// channel and link nodes, though they still link to the shared entry graph.
		session.registry = ResultRegistry.fromPipeline(createPipeline());
		session.factory = SessionFactory.create();
		session.probe = this;

		return session;
	}

	@Override
	public Config createConfig() {

		SessionController net = new SessionController();

		net.attachSocket(new NullDataSink());

		return net;
	}
	
	/**
	 * Builds a channel node over entries with index 0 and links the first entry's graph under the
	 * TRANS_DEFAULT link key. It then combines that node with a ChannelSwitch in one ParamGraph.
	 * Only the first entry is linked, and entries must hold at least one element or get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public ParamGraph createPipeline() {
		ProbeNode channelNode = new ValueHolder(false,false,entries,0);
		LinkTable links = new LinkTable();
		channelNode.addChild(links);
		
		links.link(entries.get(0).graph, LinkTable.LinkKind.TRANS_DEFAULT.toString());
		ChannelSwitch auto = new ChannelSwitch(true,true,false);
		
		return ParamGraph.of(auto,channelNode);
	}
	
	/**
	 * Builds the BUILD_IN_PA configuration. It has the same field layout as buildDefaultConfig but
	 * different values for sensor range and angle, gains, thresholds, bits, and auto-exposure and
	 * B-mode levels and frequencies. The encoder setup, size helper and tuner mode given to the
	 * image pipeline also differ.
	 */
	ProbeConfig3 buildBuiltInConfig(String prefix) {
		CameraParams.SensorParams sp = new CameraParams.SensorParams();
		sp.range = 0;
		// 80 degrees converted to radians, about 1.396.
		sp.angle = ((float) (Math.PI * 80 / 180)); 
		sp.flag = false;
		sp.height = 128;
		sp.width = 512;
		sp.gains[0] = 4444444.5f;
		sp.gains[1] = 3076923.0f;
		sp.gains[2] = 2500000.0f;
		sp.gains[3] = 2000000.0f;

		// Each size copies the width at this point, 512 here.
		sp.sizes[0] = sp.width;
		sp.sizes[1] = sp.width;
		sp.sizes[2] = sp.width;
		sp.sizes[3] = sp.width;

		sp.thresholds[0] = 90.0f;
		sp.thresholds[1] = 130.0f;
		sp.thresholds[2] = 160.0f;
		sp.thresholds[3] = 200.0f;

		sp.maxGain = 40000000.0f;
		sp.bits[0] = 9;
		sp.bits[1] = 13;
		sp.bits[2] = 16;
		sp.bits[3] = 20;
		
		CurveBuilder cb = new CurveBuilder(5);
		float[] table = cb.build();
		// Only the first 256 values of the built curve are copied into the existing sp.table
		// array. build() must return at least 256 values and sp.table must hold 256, or arraycopy
		// throws IndexOutOfBoundsException.
		System.arraycopy(table, 0, sp.table, 0, 256);

		CameraParams.AutoExposureParams ap = new CameraParams.AutoExposureParams();
		ap.mode = 1;
		ap.count = 1;
		ap.rangesA[0][0] = 50;
		ap.rangesA[1][0] = 50;
		ap.rangesA[2][0] = 80;
		ap.rangesA[3][0] = 80;
		ap.countB = 1;
		ap.rangesB[0][0] = 50;
		ap.rangesB[1][0] = 50;
		ap.rangesB[2][0] = 80;
		ap.rangesB[3][0] = 80;
		ap.steps = 1;
		ap.gainMin = 3.6f;
		ap.gainMax = 4.0f;

		CameraParams.BModeParams bp = new CameraParams.BModeParams();
		bp.enabled = 1;
		bp.columns = 4;
		bp.levelsA[0] = 50;
		bp.levelsA[1] = 50;
		bp.levelsA[2] = 80;
		bp.levelsA[3] = 80;
		bp.rateA = 20;
		bp.groupSize = 16;
		// Integer division: 512 * 2 / 5 = 1024 / 5 = 204, not 204.8.
		bp.lineWidth = sp.width * 2 / 5;
		bp.lineLength = 16;
		bp.pixels = 64;
		bp.steps = 4;
		bp.freqs[0] = 2500;
		bp.freqs[1] = 3200;
		bp.freqs[2] = 4000;
		bp.freqs[3] = 5000;
		bp.scale = 2.5f;
		bp.depth = 16;
		bp.lines = 1;
		bp.phases[0] = 0;
		bp.sweeps = 4;
		bp.levelsB[0] = 50;
		bp.levelsB[1] = 50;
		bp.levelsB[2] = 80;
		bp.levelsB[3] = 80;
		bp.sweepCount = 4;
		bp.freqsB[0] = 2000;
		bp.freqsB[1] = 2500;
		bp.freqsB[2] = 3200;
		bp.freqsB[3] = 4000;
		bp.lineCount = 8;
		bp.ratio = 2.5f;
		bp.mode = 1;
		bp.pattern[0] = 0;
		bp.patternLen = 3;
		bp.masks[0] = 0xff;
		bp.masks[1] = 0x80;
		bp.masks[2] = 0x40;
		bp.enabledA = true;
		bp.enabledB = true;

		ScanPlanBuilder builder = new ScanPlanBuilder();
		builder.sensor = sp;
		builder.sensorEnabled = true;
		builder.autoExposure = ap;
		builder.autoExposureEnabled = true;
		builder.bMode = bp;
		builder.bModeEnabled = true;
		
		// createSpectrum receives the prefix built in createProfile, and the processing engine is
		// attached to the returned config below.
		ProbeConfig3 mod = builder.createSpectrum(prefix);
		
		FrameProcessor component = new ImagePipeline();
		
		// Here the size comes from ImageSizeUtil.computeSize, whereas buildDefaultConfig passes
		// the same arguments to Geometry.computeSize.
		component.dataSource = ImageSizeUtil.computeSize(sp.width, sp.height, 32);
		
		EncoderSettings en = new EncoderSettings();
		en.channels = 2;
		en.depth = 3;
		en.stride = 1;
		// Compared with the default config, this encoder has depth 3, stride 1 and configure(true,
		// 24) instead of depth 2 and configure(false, -1).
		en.configure(true, 24);
		en.enabled = true;
		
		// Both wrappers below are given the same EncoderSettings instance.
		component.compoundSource = ParamTransform.wrap(en);
		component.frameWriter = ProcessorWrapper.wrap(en);
		component.outputSink = new Calibrator();
		component.mapper = new SettingsPacketWriter();
		// TunerMode(0) here, TunerMode(1) in the default config.
		component.imageEnhancer = new Tuner.TunerMode(0);
		
		mod.engine = component;

		return mod;
	}
		
	/**
	 * Builds the single profile entry from a DEFAULT config and a BUILD_IN_PA config, each id
	 * extending baseId with a dot and the kind. The two configs are collected in that order in a
	 * ChannelGroup. FocusControl2 binds each config's mode graph under the matching bind key. The
	 * ProbeEntry keeps baseId, the wrapped graph and both configs.
	 */
	ProbeEntry createProfile(String baseId) {

		ProbeEntry e;
		String id0 = baseId + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
		String id1 = baseId + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();
		ProbeConfig3 m = buildDefaultConfig(id0);
		ProbeConfig3 m2 = buildBuiltInConfig(id1);

		ParamGraph mode0 = m.mode;
		ParamGraph mode1 = m2.mode;

		List<ProbeConfig3> modes = new ArrayList<>();
		modes.add(m);
		modes.add(m2);

		ProbeNode modeNode = new ChannelGroup(true,false,modes,false);
		
		FocusControl2 fm = new FocusControl2();
		
		fm.bindFocus(mode0, FocusControl2.BindKind.DEFAULT.toString());
		fm.bindFocus(mode1, FocusControl2.BindKind.BUILD_IN_PA.toString());
		modeNode.addChild(fm);
		ParamGraph mf = ParamGraph.of(modeNode);
		e = new ProbeEntry(baseId, mf, m, m2);

		return e;
	}

	/**
	 * Builds the DEFAULT configuration, the first of the two modes in createProfile.
	 */
	ProbeConfig3 buildDefaultConfig(String prefix) {

		CameraParams.SensorParams sp = new CameraParams.SensorParams();
		sp.range = 60;
		// 60 degrees in radians, about 1.047.
		sp.angle = ((float) (Math.PI * 60 / 180)); 
		sp.flag = false;
		sp.height = 128;
		sp.width = 512;
		sp.gains[0] = 4444444.5f;
		sp.gains[1] = 2500000.0f;
		sp.gains[2] = 1666666.6f;
		sp.gains[3] = 1311475.4f;

		sp.sizes[0] = sp.width;
		sp.sizes[1] = sp.width;
		sp.sizes[2] = sp.width;
		sp.sizes[3] = sp.width;

		sp.thresholds[0] = 90.0f;
		sp.thresholds[1] = 160.0f;
		sp.thresholds[2] = 240.0f;
		sp.thresholds[3] = 305.0f;

		sp.maxGain = 40000000.0f;
		sp.bits[0] = 9;
		sp.bits[1] = 16;
		sp.bits[2] = 24;
		sp.bits[3] = 31;
		
		CurveBuilder cb = new CurveBuilder(5);
		float[] table = cb.build();
		System.arraycopy(table, 0, sp.table, 0, 256);

		CameraParams.AutoExposureParams ap = new CameraParams.AutoExposureParams();
		ap.mode = 1;
		ap.count = 1;
		ap.rangesA[0][0] = 20;
		ap.rangesA[1][0] = 50;
		ap.rangesA[2][0] = 70;
		ap.rangesA[3][0] = 100;
		ap.countB = 1;
		ap.rangesB[0][0] = 40;
		ap.rangesB[1][0] = 60;
		ap.rangesB[2][0] = 80;
		ap.rangesB[3][0] = 100;
		ap.steps = 1;
		ap.gainMin = 3.2f;
		ap.gainMax = 4.0f;

		CameraParams.BModeParams bp = new CameraParams.BModeParams();
		bp.enabled = 1;
		bp.columns = 4;
		bp.levelsA[0] = 30;
		bp.levelsA[1] = 60;
		bp.levelsA[2] = 80;
		bp.levelsA[3] = 100;
		bp.rateA = 20;
		bp.groupSize = 16;
		// Again 1024 / 5 truncated to 204.
		bp.lineWidth = sp.width * 2 / 5;
		bp.lineLength = 16;
		bp.pixels = 64;
		bp.steps = 4;
		bp.freqs[0] = 1250;
		bp.freqs[1] = 1600;
		bp.freqs[2] = 2500;
		bp.freqs[3] = 3200;
		bp.scale = 2.5f;
		bp.depth = 16;
		bp.lines = 1;
		bp.phases[0] = 0;
		bp.sweeps = 4;
		bp.levelsB[0] = 30;
		bp.levelsB[1] = 60;
		bp.levelsB[2] = 80;
		bp.levelsB[3] = 100;
		bp.sweepCount = 4;
		bp.freqsB[0] = 1250;
		bp.freqsB[1] = 1600;
		bp.freqsB[2] = 2000;
		bp.freqsB[3] = 2500;
		bp.lineCount = 8;
		bp.ratio = 2.5f;
		bp.mode = 1;
		bp.pattern[0] = 0;
		bp.patternLen = 3;
		bp.masks[0] = 0xff;
		bp.masks[1] = 0x80;
		bp.masks[2] = 0x40;
		bp.enabledA = true;
		bp.enabledB = true;

		ScanPlanBuilder builder = new ScanPlanBuilder();
		builder.sensor = sp;
		builder.sensorEnabled = true;
		builder.autoExposure = ap;
		builder.autoExposureEnabled = true;
		builder.bMode = bp;
		builder.bModeEnabled = true;
		
		ProbeConfig3 mod = builder.createSpectrum(prefix);
		FrameProcessor component = new ImagePipeline();
		
		component.dataSource = Geometry.computeSize(sp.width, sp.height, 32);
		
		EncoderSettings en = new EncoderSettings();
		en.channels = 2;
		en.depth = 2;
		// Depth 2 with configure(false, -1), and stride is left unset, unlike the built-in
		// config's depth 3, stride 1 and configure(true, 24).
		en.configure(false, -1);
		en.enabled = true;
		
		component.compoundSource = ParamTransform.wrap(en);
		component.frameWriter = ProcessorWrapper.wrap(en);
		component.outputSink = new Calibrator();
		component.mapper = new SettingsPacketWriter();
		component.imageEnhancer = new Tuner.TunerMode(1);
		
		mod.engine = component;

		return mod;
	}

}
