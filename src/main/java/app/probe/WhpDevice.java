/*
 * Describes one probe variant. The constructor takes the tag and channel from the device-type
 * string and builds one session entry through buildSession and createChannel. It then builds the
 * parameter graph from that entry. createChannel fills the sensor, auto-exposure, B-mode and
 * display descriptors, turns them into a channel config with ScanPlanBuilder, and attaches an
 * image pipeline with per-mode sizes and filter banks. buildRequest pairs a new profile graph and
 * an OffsetTable decoder with the given settings. The sessions list must be filled before
 * createProfile runs, because the graph reads its first entry.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class WhpDevice extends ProbeBase {
	
	WhpDevice(String type) {
		// The tag takes the text from three characters past the first space, and the channel is
		// the character just after that space. For "ab c-de", i is 2, the channel is 'c' and the
		// tag is "WHPDE". With no space, i is -1, so the channel is the first character and the
		// tag starts at index 2. A string shorter than i + 3 throws.
		int i = type.indexOf(" ");
		this.tag = "WHP" + type.substring(i + 3);
		this.tag = this.tag.toUpperCase();						
		this.model = "SH-2C";
		this.channel = type.charAt(i + 1);
		this.deviceName = type;
		
	    // The session key is built as PROBE_USB, then getKey(), then TRANS_DEFAULT, joined with
	    // dots. buildSession appends one more dotted suffix to it.
	    String key = ProbeType.PROBE_USB.toString() + "." + this.getKey() + "." + ProbeEntry.EntryKey.TRANS_DEFAULT.toString();
	    ProbeEntry entry = this.buildSession(key);
		this.sessions = new ArrayList<ProbeEntry>();
		this.sessions.add(entry);
		
		// This must come after sessions is filled, since createProfile reads sessions.get(0).
		this.profile = this.createProfile();
	}
	
	@Override
	public ImagingSession buildRequest(Config settings) {
	    ProbeSession request = new ProbeSession(settings);
	    ParamGraph profile = this.createProfile();
	    ResultRegistry parameters = ResultRegistry.fromPipeline(profile);
	    request.setParameterStore(parameters);
	    
	    ProbeConfig config = SessionFactory.create();
	    OffsetTable convertor = new OffsetTable();
	    // The decoder is an OffsetTable, so decoding on this request uses its fixed ±7 offsets.
	    config.decoder = convertor;
	    request.setStorage(config);
	    request.owner = this;
	    
	    return request;
	}
		
	@Override
	protected Config createSettings() {
		// The returned settings carry a SocketTransport attached before they are handed out.
		SessionController settings = new SessionController();
		SocketTransport transport = new SocketTransport();
		settings.attachSocket(transport);
		return settings;
	}
	
	/**
	 * Adds nothing to SettingsPacketWriter. createChannel sets an instance as the pipeline's
	 * mapper.
	 */
	static class RawPayloadCodec extends SettingsPacketWriter {
	}
	
	static class OffsetTable implements GainCurve {
		public OffsetTable() {
		}

		@Override
		public float offsetFor(int pos, int z) {
			float offset = 0;
			if(z == 0x81) {
				offset = 7;
			}
			else if(z == 0x83) {
				offset = -7;
			}
			return offset;
		}
	}
	
	public ParamGraph createProfile() {
	    // Only the first session is wired into the graph. The holder gets the whole list and index
	    // 0, and the link table points at that entry's graph under TRANS_DEFAULT.
	    ProbeEntry entry = this.sessions.get(0);
	    ProbeNode t0 = new ValueHolder(false, false, this.sessions, 0);
	    
	    LinkTable t = new LinkTable();
	    t0.addChild(t);
	    t.link(entry.graph, LinkTable.LinkKind.TRANS_DEFAULT.toString());
	    
	    ChannelSwitch n0 = new ChannelSwitch(true, true, false);
	    // The Wi-Fi channel config takes its channel from resolveChannel on the full device name,
	    // not from the channel field set in the constructor.
	    WifiChannelConfig n1 = new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveChannel(this.deviceName));
	    ParamGraph profile0 = ParamGraph.of(n1, n0, t0);	    
		return profile0;
	}
	
	ProbeEntry buildSession(String typeKey) {
		// The channel is created under the key with the DEFAULT suffix appended. For example, a
		// key k becomes "k." plus the DEFAULT name.
		String probeKey = typeKey + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
		String probePaKey = typeKey + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();
		ProbeConfig3 probeSettings = this.createChannel(probeKey);
		ParamGraph profile = probeSettings.mode;
		
		List<Object> probes = new ArrayList<Object>();
		probes.add(probeSettings);
		
		// The group holds a one-element list with the channel config. The focus control is bound
		// to that channel's own mode graph, so both read the same parameters.
		ChannelGroup channelGroup = new ChannelGroup(true, false, probes, false);
		FocusControl2 focusControl1 = new FocusControl2();		
		focusControl1.bind(profile, FocusControl2.BindKind.DEFAULT.toString());
		
		channelGroup.addChild(focusControl1);
		ParamGraph profile0 = ParamGraph.of(channelGroup);
		// The entry keeps the unsuffixed typeKey, the group graph and the channel config together.
		ProbeEntry entry = new ProbeEntry(typeKey, profile0, probeSettings);
		return entry;
	}
	
	ProbeConfig3 createChannel(String key) {
	    CameraParams.SensorParams sensorDescriptor = new CameraParams.SensorParams();
	    sensorDescriptor.clockRate = 100.0f * 1000.0f;	  
	    sensorDescriptor.angle = MathUtil.ratioToAngle(19.2f);
	    sensorDescriptor.enabled = true;
	    sensorDescriptor.frequency = 19.2f;
	    sensorDescriptor.lineCount = 128; 
	    // 256 * 2 = 512 samples. This feeds bmode width (512 / 2 = 256), every sizeProvider entry
	    // and both filter banks.
	    sensorDescriptor.sampleCount = 256 * 2; 
	    sensorDescriptor.gains[0] = 40 * 1000 * 1000.0f;
	    sensorDescriptor.gains[1] = 20 * 1000 * 1000.0f;
	    sensorDescriptor.gains[2] = 40 * 1000 * 1000.0f / 3;
	    sensorDescriptor.gains[3] = 10 * 1000 * 1000.0f;

	    sensorDescriptor.codes[0] = 256 + 246;
	    sensorDescriptor.codes[1] = 256 + 246;
	    sensorDescriptor.codes[2] = 256 + 246;
	    sensorDescriptor.codes[3] = 256 + 246;
	    
	    sensorDescriptor.delays[0] = 10;
	    sensorDescriptor.delays[1] = 20;
	    sensorDescriptor.delays[2] = 30;
	    sensorDescriptor.delays[3] = 40;
	    sensorDescriptor.limit = 0.8e8f;
	    
	    sensorDescriptor.indices[0] = 2;
	    sensorDescriptor.indices[1] = 4;
	    sensorDescriptor.indices[2] = 6;
	    sensorDescriptor.indices[3] = 8;
	    
	    CurveBuilder curveBuilder = new CurveBuilder(5);
	    sensorDescriptor.curve = curveBuilder.build();
	    
	    CameraParams.AutoExposureParams autoExposureDescriptor  = new CameraParams.AutoExposureParams();
	    autoExposureDescriptor.mode = 0;
	    autoExposureDescriptor.window = 1;
	    
	    autoExposureDescriptor.brightness[0][0] = 3;
	    autoExposureDescriptor.brightness[1][0] = 6;
	    autoExposureDescriptor.brightness[2][0] = 12;
	    autoExposureDescriptor.brightness[3][0] = 20;
	    
	    autoExposureDescriptor.samples = 0x01;
	    
	    autoExposureDescriptor.exposure[0][0] = 3;
	    autoExposureDescriptor.exposure[1][0] = 6;
	    autoExposureDescriptor.exposure[2][0] = 12;
	    autoExposureDescriptor.exposure[3][0] = 20;
	    
	    autoExposureDescriptor.minGain = 16f;
	    autoExposureDescriptor.maxGain = 20f;	   
	    autoExposureDescriptor.steps = 3;
	    
	    // Offsets 0, 7 and -7 are the same magnitudes OffsetTable returns for 0x81 and 0x83.
	    autoExposureDescriptor.offsets[0] = 0;
	    autoExposureDescriptor.offsets[1] = 5 + 2;
	    autoExposureDescriptor.offsets[2] = -5 - 2;
	    
	    CameraParams.BModeParams bmodeDescriptor = new CameraParams.BModeParams();
	    bmodeDescriptor.mode = 0;
	    bmodeDescriptor.lines = 4;
	    
	    bmodeDescriptor.gains[0] = 3;
	    bmodeDescriptor.gains[1] = 6;
	    bmodeDescriptor.gains[2] = 12;
	    bmodeDescriptor.gains[3] = 20;
	    
	    bmodeDescriptor.depth = 0x0a;
	    bmodeDescriptor.depthStep = 0x10;
	    bmodeDescriptor.width = sensorDescriptor.sampleCount / 2;
	    bmodeDescriptor.height = 0x10;
	    bmodeDescriptor.span = 0x40;
	    bmodeDescriptor.stride = 0x04;
	    
	    bmodeDescriptor.frequencies[0] = 1000;
	    bmodeDescriptor.frequencies[1] = 1600;
	    bmodeDescriptor.frequencies[2] = 2500;
	    bmodeDescriptor.frequencies[3] = 4000;
	    
	    bmodeDescriptor.gain = 0x0a;
	    bmodeDescriptor.order = 0x10;
	    bmodeDescriptor.count = 0x05;

	    // The deltas run 0, +7, +12, -7, -12, which is the same five-step pattern as shifts below.
	    bmodeDescriptor.deltas[0] = 0;
	    bmodeDescriptor.deltas[1] = (5 + 2);
	    bmodeDescriptor.deltas[2] = (10 + 2);
	    
	    bmodeDescriptor.deltas[3] = -(5 + 2);
	    bmodeDescriptor.deltas[4] = -(10 + 2);
	    
	    bmodeDescriptor.mixing = 4;
	    bmodeDescriptor.thresholds[0] = 3;
	    bmodeDescriptor.thresholds[1] = 6;
	    bmodeDescriptor.thresholds[2] = 12;
	    bmodeDescriptor.thresholds[3] = 20;
	    bmodeDescriptor.taps = 8;
	    
	    bmodeDescriptor.centers[0] = 1250;
	    bmodeDescriptor.centers[1] = 2000;
	    bmodeDescriptor.centers[2] = 3200;
	    bmodeDescriptor.centers[3] = 4000;
	    
	    bmodeDescriptor.centers[4] = 2500;
	    bmodeDescriptor.centers[5] = 4000;
	    bmodeDescriptor.centers[6] = 6400;
	    bmodeDescriptor.centers[7] = 8000;
	    
	    bmodeDescriptor.repeat = 8;
	    bmodeDescriptor.ratio = 10;
	    bmodeDescriptor.passes = 5;

	    bmodeDescriptor.shifts[0] = 0;
	    bmodeDescriptor.shifts[1] = (5 + 2);
	    bmodeDescriptor.shifts[2] = (10 + 2);
	    
	    bmodeDescriptor.shifts[3] = -(5 + 2);
	    bmodeDescriptor.shifts[4] = -(10 + 2);
	    bmodeDescriptor.levels = 3;
	    
	    bmodeDescriptor.masks[0] = 0xFF;
	    bmodeDescriptor.masks[1] = 0x80;
	    bmodeDescriptor.masks[2] = 0x40;
	    // Both B-mode flags are set before the descriptor is handed to cameraBuilder.
	    bmodeDescriptor.inverted = true;
	    
	    bmodeDescriptor.smoothed = true;
	    CameraParams.DisplayParams displayDescriptor = new CameraParams.DisplayParams();
	    displayDescriptor.width = 256;
	    displayDescriptor.height = 128;
	    displayDescriptor.lineSize = 32;
	    displayDescriptor.rows = 128;
	    displayDescriptor.cols = 32;

	    ScanPlanBuilder cameraBuilder = new ScanPlanBuilder();
	    
	    cameraBuilder.sensor = sensorDescriptor;
	    cameraBuilder.sensorEnabled = true;
	    
	    cameraBuilder.autoExposure = autoExposureDescriptor;
	    cameraBuilder.autoExposureEnabled = true;
	    
	    cameraBuilder.bMode = bmodeDescriptor;
	    cameraBuilder.bModeEnabled = true;
	    
	    cameraBuilder.display = displayDescriptor;
	    cameraBuilder.displayEnabled = true;
	    
	    // Each descriptor is paired with its enabled flag. All four are on, so the spectrum is
	    // built from all of them.
	    ProbeConfig3 channelDescriptor = cameraBuilder.createSpectrum(key);
	    
	    ProbeNode apertureNode = channelDescriptor.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
	    // The COMPOUND node and its target are optional. When the target exists it is cast to
	    // ApertureItem and enabled, and a target of another type would throw ClassCastException.
	    if(apertureNode != null) {
	      if(apertureNode.getTarget() != null) {
	        ApertureItem aperture = (ApertureItem) apertureNode.getTarget();
	        aperture.setEnabled(true);
	      }
	    }
	    
	    FrameProcessor imagePipeline = new ImagePipeline();
	    
	    ImageSizeUtil sizeProvider = new ImageSizeUtil();
	    // The B and BM entries use 256 lines, which matches displayDescriptor.width that sizes
	    // fbDefault, registered for those two modes. The BC, BP and BD entries use lineCount (128)
	    // with 32 as the last argument.
	    sizeProvider.put(ProbeConstants.ScanMode.MODE_B.toString(), sensorDescriptor.sampleCount, 256, 0);
	    sizeProvider.put(ProbeConstants.ScanMode.MODE_BM.toString(), sensorDescriptor.sampleCount, 256, 0);
	    sizeProvider.put(ProbeConstants.ScanMode.MODE_BC.toString(), sensorDescriptor.sampleCount, sensorDescriptor.lineCount, 32);
	    sizeProvider.put(ProbeConstants.ScanMode.MODE_BP.toString(), sensorDescriptor.sampleCount, sensorDescriptor.lineCount, 32);
	    sizeProvider.put(ProbeConstants.ScanMode.MODE_BD.toString(), sensorDescriptor.sampleCount, sensorDescriptor.lineCount, 32);
	    imagePipeline.dataSource = sizeProvider;
	    
	    EncoderSettings codecSettings  = new EncoderSettings();
	    codecSettings.quality = 2;
	    codecSettings.channels = 2;
	    // enabled is cleared after configure, so it ends false whatever configure sets. The same
	    // settings object is wrapped for both compoundSource and frameWriter.
	    codecSettings.configure(false, -1);
	    codecSettings.enabled = false;
	    
	    imagePipeline.compoundSource = ParamTransform.wrap(codecSettings);
	    imagePipeline.frameWriter = ProcessorWrapper.wrap(codecSettings);
	    imagePipeline.outputSink = new Calibrator();
	    imagePipeline.mapper = new RawPayloadCodec();
	    imagePipeline.imageEnhancer = new Tuner.TunerMode(1);
	    
	    CompounderRegistry compoundFilter = new CompounderRegistry();
	    
	    // one factor per sensor gain entry, shared by both filter banks
	    float[] angles = new float[4]; 
	    for(int i = 0; i < 4; i++) {
	      // For example, gains[0] = 4e7 gives 770000 / 4e7 = 0.01925, and gains[3] = 1e7 gives
	      // 0.077. The gain of 4e7 / 3 gives about 0.05775.
	      angles[i] = (float)(770000.0 / sensorDescriptor.gains[i]);	      
	    }
	    // The master bank is sized by lineCount (128) and the default bank by display width (256).
	    // All other arguments are the same.
	    ChannelFilterBank fbMaster = new ChannelFilterBank(sensorDescriptor.lineCount, sensorDescriptor.sampleCount, sensorDescriptor.clockRate, sensorDescriptor.angle, 7, angles, 1);
	    ChannelFilterBank fbDefault = new ChannelFilterBank(displayDescriptor.width, sensorDescriptor.sampleCount, sensorDescriptor.clockRate, sensorDescriptor.angle, 7, angles, 1);
	    
	    // Only B and BM map to fbDefault. The other modes get no per-mode registration here.
	    compoundFilter.registerMaster(fbMaster);	    
	    compoundFilter.register(fbDefault, ProbeConstants.ScanMode.MODE_B.toString());
	    compoundFilter.register(fbDefault, ProbeConstants.ScanMode.MODE_BM.toString());
	    
	    imagePipeline.compoundFilter = compoundFilter;
	    channelDescriptor.engine = imagePipeline;
	    
	    return channelDescriptor;
	}
}
