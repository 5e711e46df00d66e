/*
 * Defines one wireless linear probe: it derives a code and band from the display name, builds one
 * transducer entry with a single default configuration, and creates sessions that each get a
 * freshly built parameter graph. buildConfig fills the B-mode, compound, Doppler and line
 * parameters. It then wires a FrameProcessor with a per-mode frame source, compositors, PW output,
 * an enhancer and a scan compounder. The constructor fills probes before calling buildPipeline,
 * which reads the first entry.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class WhpProbe extends ProbeBase {

	/**
	 * For a name such as "abc d-12", the space is at 3, band becomes 'd' and code becomes WHP12. A
	 * suffix after the space shorter than two characters throws StringIndexOutOfBoundsException,
	 * and with no space the band is the first character.
	 */
	WhpProbe(String name) {
		int index = name.indexOf(" "); 
		code = "WHP" + name.substring(index + 3);
		code = code.toUpperCase();
		model = "SH-1C";
		band = name.charAt(index + 1);
		fullName = name;

		// The entry code joins the wifi probe type, the probe code and the default transducer key
		// with dots.
		ProbeEntry probe = buildProbe(ProbeType.PROBE_WIFI.toString() + "." + getCode() + "."
				+ EntryKey.TRANS_DEFAULT.toString());
		probes = new ArrayList();
		probes.add(probe);

		graph = buildPipeline();
	}

	@Override
	public ImagingSession createSession(Config config) {
		ProbeSession session = new ProbeSession(config);
		// Each session gets its own graph from a new buildPipeline call rather than the graph
		// field, plus a probe config whose decoder is the GainCurve below.
		session.setParameterStore(ResultRegistry.fromPipeline(buildPipeline()));

		ProbeConfig storage = ComponentFactory.createProbeConfig();
		storage.decoder = new GainCurve();
		session.setStorage(storage);

		session.device = this;
		return session;
	}

	@Override
	protected Config createSink() {
		return new DefaultConfig();
	}

	public ParamGraph buildPipeline() {

		ProbeNode probeGroup = new OptionListParam(false, false, probes, 0);
		LinkTable link = new LinkTable();
		probeGroup.addChild(link);
		 // The link binds the first entry's config under the default transducer key.
		 link.bind(((ProbeEntry) probes.get(0)).config,
		 LinkTable.LinkKind.TRANS_DEFAULT.toString());

		AutoControl auto = new AutoControl(true, true, false);

		// The graph holds a wifi channel config whose serial is derived from the full name, then
		// auto control, then the probe group.
		ParamGraph default_ = ParamGraph.of(new WifiChannelConfig(true, false,
				 ModuleType.WIFI_MODUAL_BM23.toString(),
				 deriveSerial(fullName)),auto,
				probeGroup);
		return default_;
	}

	ProbeEntry buildProbe(String code) {
		ProbeConfig3 config = buildConfig(code + "." + ProbeConfig3.ConfigKind.DEFAULT.toString());
		ParamGraph mode = config.mode;

		List configs = new ArrayList();
		configs.add(config);
		ProbeNode configGroup = new ConfigListParam(false, false, configs, false);
		ConfigLinkTable configLink = new ConfigLinkTable();
		configLink.bind(mode, ConfigLinkTable.LinkKind.DEFAULT.toString());
		configGroup.addChild(configLink);

		ParamGraph entryGraph = ParamGraph.of(configGroup);
		return new ProbeEntry(code, entryGraph, config);
	}

	ProbeConfig3 buildConfig(String name) {
		ConfigBuilder.BParams bParams = new ConfigBuilder.BParams();
		bParams.radius = 100000.0F;
		bParams.span = ProbeGeometry.fromWidth(12.8F);
		bParams.linear = true;
		bParams.width = 12.8F;
		bParams.lineCount = 128;
		bParams.sampleCount = 512;
		// Each rate equals clockRate divided by the matching decimation: 8E7/2 = 4E7, 8E7/3 ≈
		// 2.67E7, 8E7/4 = 2E7 and 8E7/5 = 1.6E7.
		bParams.sampleRates[0] = 4E07F;
		bParams.sampleRates[1] = 2.6666666E07F;
		bParams.sampleRates[2] = 2E07F;
		bParams.sampleRates[3] = 1.6E07F;
		bParams.recordLengths[0] = 502;
		bParams.recordLengths[1] = 502;
		bParams.recordLengths[2] = 502;
		bParams.recordLengths[3] = 502;
		// The four depth slots use the same indexes as the rates and record lengths, for example
		// index 2 holds 2E7 and depth 20.
		bParams.depths[0] = 10.0F;
		bParams.depths[1] = 15.0F;
		bParams.depths[2] = 20.0F;
		bParams.depths[3] = 25.0F;
		bParams.clockRate = 8E07F;
		bParams.decimations[0] = 2;
		bParams.decimations[1] = 3;
		bParams.decimations[2] = 4;
		bParams.decimations[3] = 5;
		bParams.levels = new LevelTable(5).build();

		ConfigBuilder.CompoundParams compound = new ConfigBuilder.CompoundParams();
		compound.type = 0;
		compound.txFocusCount = 1;
		compound.txFocus[0][0] = 4.0F;
		compound.txFocus[1][0] = 6.0F;
		compound.txFocus[2][0] = 9.0F;
		compound.txFocus[3][0] = 12.0F;
		compound.rxFocusCount = 1;
		compound.rxFocus[0][0] = 4.0F;
		compound.rxFocus[1][0] = 6.0F;
		compound.rxFocus[2][0] = 9.0F;
		compound.rxFocus[3][0] = 12.0F;
		compound.apertureMin = 16.0F;
		compound.apertureMax = 20.0F;
		compound.angleCount = 3;
		compound.angles[0] = 0;
		compound.angles[1] = 7;
		compound.angles[2] = -7;

		ConfigBuilder.DopplerParams doppler = new ConfigBuilder.DopplerParams();
		doppler.colorType = 0;
		doppler.colorFocusCount = 4;
		doppler.colorFocus[0] = 4.0F;
		doppler.colorFocus[1] = 6.0F;
		doppler.colorFocus[2] = 9.0F;
		doppler.colorFocus[3] = 12.0F;
		doppler.colorEnsemble = 10;
		doppler.colorLineStep = 16;
		// Colour sampling uses half the B sample count: 512 / 2 = 256.
		doppler.colorSampleCount = bParams.sampleCount / 2;
		doppler.colorLineCount = 16;
		doppler.colorBoxDepth = 64;
		doppler.colorPrfCount = 4;
		doppler.colorPrfs[0] = 1000;
		doppler.colorPrfs[1] = 1600;
		doppler.colorPrfs[2] = 2500;
		doppler.colorPrfs[3] = 4000;
		doppler.colorAperture = 16.0F;
		doppler.colorFilterOrder = 16;
		doppler.colorAngleCount = 5;
		doppler.colorAngles[0] = 0;
		doppler.colorAngles[1] = 7;
		doppler.colorAngles[2] = 12;
		doppler.colorAngles[3] = -7;
		doppler.colorAngles[4] = -12;
		doppler.pwFocusCount = 4;
		doppler.pwFocus[0] = 4.0F;
		doppler.pwFocus[1] = 6.0F;
		doppler.pwFocus[2] = 9.0F;
		doppler.pwFocus[3] = 12.0F;
		doppler.pwPrfCount = 8;
		doppler.pwPrfs[0] = 1250;
		doppler.pwPrfs[1] = 2000;
		doppler.pwPrfs[2] = 3200;
		doppler.pwPrfs[3] = 4000;
		doppler.pwPrfs[4] = 2500;
		doppler.pwPrfs[5] = 4000;
		doppler.pwPrfs[6] = 6400;
		doppler.pwPrfs[7] = 8000;
		doppler.pwGateSize = 8;
		doppler.pwAperture = 16.0F;
		doppler.pwAngleCount = 5;
		doppler.pwAngles[0] = 0;
		doppler.pwAngles[1] = 7;
		doppler.pwAngles[2] = 12;
		doppler.pwAngles[3] = -7;
		doppler.pwAngles[4] = -12;
		doppler.powerLevelCount = 3;
		doppler.powerLevels[0] = 255;
		doppler.powerLevels[1] = 128;
		doppler.powerLevels[2] = 64;
		doppler.colorEnabled = true;
		doppler.pwEnabled = true;

		ConfigBuilder.LineParams lines = new ConfigBuilder.LineParams();
		lines.bLines = 256;
		lines.mLines = 128;
		lines.colorLines = 32;
		lines.powerLines = 128;
		lines.pwLines = 32;

		ConfigBuilder builder = new ConfigBuilder();
		builder.bParams = bParams;
		builder.bEnabled = true;
		builder.compound = compound;
		builder.compoundEnabled = true;
		builder.doppler = doppler;
		builder.dopplerEnabled = true;
		builder.lines = lines;
		builder.linesEnabled = true;
		ProbeConfig3 config = builder.build(name);

		// Compounding is switched on in the built graph only when the compound node and its item
		// both exist.
		ProbeNode compoundNode = (ProbeNode) config.mode.nodes.get(ImageFeature.COMPOUND.toString());
		if (compoundNode != null && compoundNode.getItem() != null)
			((ApertureItem) compoundNode.getItem()).setEnabled(true);

		FrameProcessor processor = new FrameProcessor();
		FrameSource source = new FrameSource();
		// B and BM frames are registered with 256 lines, matching lines.bLines, while BC, BP and
		// BD use the 128-line width with 32 as the last argument.
		source.register(ScanMode.MODE_B.toString(), bParams.sampleCount, 256, 0);
		source.register(ScanMode.MODE_BM.toString(), bParams.sampleCount, 256, 0);
		source.register(ScanMode.MODE_BC.toString(), bParams.sampleCount, bParams.lineCount, 32);
		source.register(ScanMode.MODE_BP.toString(), bParams.sampleCount, bParams.lineCount, 32);
		source.register(ScanMode.MODE_BD.toString(), bParams.sampleCount, bParams.lineCount, 32);
		processor.dataSource = source;

		BlendConfig blend = new BlendConfig();
		blend.columnFactor = 2;
		blend.rowFactor = 2;
		blend.setFilter(false, -1);
		blend.enabled = false;
		processor.compoundSource = ColorCompositor.create(blend);
		processor.frameWriter = PowerCompositor.create(blend);
		processor.outputSink = new PwOutput();
		processor.postProcessor = new PostProcessor();
		processor.imageEnhancer = new SwitchableEnhancer(1);

		ScanCompounder compounder = new ScanCompounder();
		// sample spacing for each sample rate
		float[] spacings = new float[4];
		// For example, 770000 / 4E7 = 0.01925 for the first rate and 770000 / 1.6E7 = 0.048125 for
		// the last.
		for (int i = 0; i < 4; i++)
			spacings[i] = (float) (770000.0 / bParams.sampleRates[i]);

		ScanGeometry geometry = new ScanGeometry(bParams.lineCount, bParams.sampleCount, bParams.radius, bParams.span,
				7.0F, spacings, 1.0F);
		// B and BM get a 256-line geometry matching their registered frame size; other modes use
		// the default 128-line geometry.
		ScanGeometry bGeometry = new ScanGeometry(lines.bLines, bParams.sampleCount, bParams.radius, bParams.span,
				7.0F, spacings, 1.0F);
		compounder.setDefaultGeometry(geometry);
		compounder.setGeometry(bGeometry, ScanMode.MODE_B.toString());
		compounder.setGeometry(bGeometry, ScanMode.MODE_BM.toString());
		processor.compoundFilter = compounder;

		config.engine = processor;
		return config;
	}
	
	static class GainCurve implements app.probe.GainCurve {

		/**
		 * Returns 7 for word 0x90, -7 for 0xa0 and 0 for any other word, whatever the index.
		 */
		@Override
		public float gainAt(int index, int word) {
			if (word == 0x90)
				return 7;
			else if (word == 0xa0)
				return -7;
			return 0;
		}
	}
}
