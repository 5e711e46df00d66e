/*
 * Builds the parameter graphs for one probe configuration from the inherited sensor, display,
 * bMode and exposure data. createCoreItems and createHarmonicItems make the shared nodes, and the
 * build*Plan methods add them to a ParamGraph. buildFullPlan also hangs mode, zoom, harmonic and
 * pw networks on registries that become children of earlier nodes. buildForFlags picks a plan from
 * the basic, empty and full flags, and createSpectrum wraps the result with a params file name in
 * a ProbeConfig3. The compact flag moves the ScanRange out of the top level and into the mode
 * networks.
 */
package app.probe;

public class ScanPlanBuilder extends CameraParams {
	
	@Override
	ProbeNode[] createCoreItems() {
		// Compact plans leave out the leading ScanRange and need four slots; otherwise there are
		// five, and count shifts the other four items up by one slot.
		ProbeNode[] children = new ProbeNode[compact ? 4 : 5];
		int count = 0;
		ScanRange scanRange = new ScanRange(sensor.width, sensor.height, sensor.minGain, sensor.maxGain);
		if(!compact) {
			children[count + 0] = scanRange;
			count++;
		}
		GrayMapImage kernelHighPass = new GrayMapImage(sensor.gridMap);
		children[count + 0] = kernelHighPass;
		ClampedValue levelAdj = new ClampedValue(30, 105, true, false, 80);
		children[count + 1] = levelAdj;
		// Only the first four gains, indices and offsets are copied into fresh arrays;
		// sensor.gains needs at least six entries because index 5 is read below.
		float gain[] = new float[4];
		System.arraycopy(sensor.gains, 0, gain, 0, 4);
		int matchCriteria[] = new int[4];
		System.arraycopy(sensor.gainIndices, 0, matchCriteria, 0, 4);
		float matchTolerance[] = new float[4];
		System.arraycopy(sensor.gainOffsets, 0, matchTolerance, 0, 4);
		float gain2[] = gain;
		int matchCriteria2[] = matchCriteria;
		float matchTolerance2[] = matchTolerance;
		// A positive sixth gain switches to the full sensor arrays, passed as they are rather than
		// copied, so the AdjustableImage gets their whole length instead of four.
		if(sensor.gains[5] > 0.0f) {
			gain2 = sensor.gains; matchCriteria2 = sensor.gainIndices; matchTolerance2 = sensor.gainOffsets;
		}
		AdjustableImage angleClamp = new AdjustableImage(gain2.length, gain2, matchCriteria2, matchTolerance2, true, false, 2);
		children[count + 2] = angleClamp;
		// Starts at half the sensor width (128 gives 64) and is replaced by half of display.depthA
		// whenever a display is present.
		LineCountSetting gamma = new LineCountSetting(sensor.width / 2);
		if(display != null) {
			gamma.setLineCount(display.depthA / 2);
		}
		children[count + 3] = gamma;
		return children;
	}
	
	@Override
	ParamGraph buildFullPlan() {
		ParamGraph map = new ParamGraph();
		ProbeNode[] children = createCoreItems();
		for(ProbeNode planItem: children) {
			map.addNode(planItem);
		}
		HarmonicNode harmonicGroup = null;
		// Among the harmonic items, the one whose type equals HARMONIC stays out of the top level
		// and is used only in the MODE_B network below.
		children = createHarmonicItems();
		for(ProbeNode planItem: children) {
			String name = planItem.type;
			if(!name.equals(ProbeConstants.ImageFeature.HARMONIC.toString())) {
				map.addNode(planItem);
			} else {
				harmonicGroup = (HarmonicNode) planItem;
			}
		}
		String[] modeNames = new String[5];
		modeNames[0] = ProbeConstants.ScanMode.MODE_B.toString();
		modeNames[1] = ProbeConstants.ScanMode.MODE_BM.toString();
		modeNames[2] = ProbeConstants.ScanMode.MODE_BC.toString();
		modeNames[3] = ProbeConstants.ScanMode.MODE_BP.toString();
		modeNames[4] = ProbeConstants.ScanMode.MODE_BD.toString();
		ProbeNode modeList = new LabelItem(modeNames, true, false, ProbeConstants.ScanMode.MODE_B.toString());
		map.addNode(modeList);
		// one group holds the networks of all scan modes
		DeviceRegistry modeGroup = new ModeBGroup();
		modeList.addChild(modeGroup);
		ParamGraph innerMap;
		// In compact mode display must be set, since depthA here and depthB and depthD later are
		// read without a null check; each such mode network then holds its own ScanRange next to
		// the harmonic node.
		if(compact == false) {
			innerMap = ParamGraph.of(harmonicGroup);
		} else {
			innerMap = ParamGraph.of(
				new ScanRange(display.depthA, sensor.height, sensor.minGain, sensor.maxGain),
				harmonicGroup);
		}
		modeGroup.putNetwork(innerMap, ModeSetKey.MODE_B.toString());
		
		ProbeNode threshold = new GateItem(bMode.gateValue);
		map.addNode(threshold);
		ProbeNode demodSelect = new WindowItem(0, bMode.windowCount - 1, true, false,
			0);
		map.addNode(demodSelect);
		ProbeNode lineCount = new LineItem(bMode.lineValues, 0, bMode.lineCount - 1, true, false,
			0);
		map.addNode(lineCount);
		ProbeNode lineBoost = new RangeSetting(0, 100, true, false, 40);
		map.addNode(lineBoost);
		float[] sourceForPoint = new float[bMode.pointCount];
		for(int j = 0; j < bMode.pointCount; j++) {
			sourceForPoint[j] = bMode.pointValues[j];
		}
		ProbeNode zone = new ZoneItem(sourceForPoint, 0, bMode.pointCount - 1, bMode.ringA,
			sensor.height - 10, 0, sensor.width - 1,
			bMode.ringB, bMode.ringC, bMode.ringD, bMode.ringE,
			true, false,
			0, sensor.width / 2 - 16, sensor.width / 2 + 16, sensor.height / 2 - 24, sensor.height / 2 + 24);
		map.addNode(zone);
		DeviceRegistry conditional = new ZoomGroup();
		// zoom takes several addChild calls below, so map must already hold a ZoomControl under
		// this key, or the cast or those calls fail.
		ZoomControl zoom = (ZoomControl) map.nodes.get(ProbeConstants.SystemKey.ZOOM.toString());
		// One ZoomGroup registry becomes a child of both zone and zoom.
		zone.addChild(conditional);
		zoom.addChild(conditional);
		// Each row is replaced by a one-element array holding the value truncated toward zero
		// (3.7f becomes 3.0f), so the second dimension allocated here is not kept.
		float[][] paramValues2D = new float[bMode.valueCount][bMode.values.length];
		for(int k = 0; k < bMode.valueCount; k++) {
			paramValues2D[k] = new float[] {(int) bMode.values[k]};
		}
		ProbeNode zoomFrequency = new GridItem(paramValues2D, 0, bMode.valueCount - 1, true, false,
			0);
		zoomFrequency.suppressed = true;
		conditional.putNetwork(ParamGraph.of(zoomFrequency), FocusKey.FOCUS_DEFAULT.toString());
		
		HarmonicNode systemHarmonic = new HarmonicNode(exposure.lowRate, exposure.highRate, true, false,
			false);
		if(bMode.lockEnabled == false) {
			systemHarmonic.suppressed = true;
			systemHarmonic.setLocked(false);
		}
		ParamGraph modeNetwork;
		// MODE_BC and MODE_BP get separate graphs that hold the same systemHarmonic, and in
		// compact mode the same nestedRange, so a change to either node shows in both modes.
		if(compact == false) {
			modeGroup.putNetwork(ParamGraph.of(systemHarmonic), ModeSetKey.MODE_BC.toString());
			modeNetwork = ParamGraph.of(systemHarmonic);
		} else {
			ScanRange nestedRange = new ScanRange(display.depthB, sensor.height, sensor.minGain, sensor.maxGain);
			ParamGraph nested = ParamGraph.of(nestedRange, systemHarmonic);
			modeGroup.putNetwork(nested, ModeSetKey.MODE_BC.toString());
			modeNetwork = ParamGraph.of(nestedRange, systemHarmonic);
		}
		modeGroup.putNetwork(modeNetwork, ModeSetKey.MODE_BP.toString());
		
		// A single HarmonicGroup is a child of the harmonic node, zoom and zone at once; its off
		// key gets the offGrid table and its on key gets the onGrid table.
		conditional = new HarmonicGroup();
		systemHarmonic.addChild(conditional);
		zoom.addChild(conditional);
		zone.addChild(conditional);
		
		float[][] rangeTable = exposure.offGrid;
		float[][] laneTable = exposure.onGrid;
		FocusControl.advanceSerial();
		ProbeNode interleave = new FocusControl(rangeTable, 0, 3, true, false,
			0);
		interleave.suppressed = true;
		ProbeNode slaveScanControl = new FocusControl(laneTable, 0, 3, true, false,
			0);
		slaveScanControl.suppressed = true;
		conditional.putNetwork(ParamGraph.of(interleave), HarmonicSetKey.HARMONIC_OFF.toString());
		conditional.putNetwork(ParamGraph.of(slaveScanControl), HarmonicSetKey.HARMONIC_ON.toString());
		
		// The third table divides each rate by harmonicDivisor using integer division (40 / 3
		// gives 13); a zero divisor throws ArithmeticException once harmonicCount is positive.
		int[] sampleDepth = new int[bMode.harmonicCount];
		int[] lineCount1 = new int[bMode.harmonicCount];
		int[] lineCount2 = new int[bMode.harmonicCount];
		for(int k = 0; k < bMode.harmonicCount; k++) {
			sampleDepth[k] = bMode.harmonicRates[k];
			lineCount1[k] = bMode.harmonicRates[k];
			lineCount2[k] = bMode.harmonicRates[k] / bMode.harmonicDivisor;
		}
		ProbeNode sampleRate = new SampleItem(sampleDepth, 0, bMode.harmonicCount - 1, lineCount1, lineCount2, true, false,
			0);
		map.addNode(sampleRate);
		ProbeNode scanWidth = new SteeringSetting(bMode.steerTable, 0, bMode.steerCount - 1, true, false,
			0);
		map.addNode(scanWidth);
		ProbeNode zoneBoost = new GainControl2(0, 100, true, false, 40);
		map.addNode(zoneBoost);
		ProbeNode lineTrim = new AngleSetting(0.0f);
		map.addNode(lineTrim);
		ProbeNode idleWatchdog = new TaskWatchdog();
		map.addNode(idleWatchdog);
		ProbeNode margin = new PwDynamicRange(40, 110, true, false, 40);
		map.addNode(margin);
		
		// MODE_BD gets a new harmonic node, which does not go through the lockEnabled handling
		// applied to the first one.
		systemHarmonic = new HarmonicNode(exposure.lowRate, exposure.highRate, true, false,
			false);
		if(compact == false) {
			modeGroup.putNetwork(ParamGraph.of(systemHarmonic), ModeSetKey.MODE_BD.toString());
		} else {
			ParamGraph nested = ParamGraph.of(
				new ScanRange(display.depthD, sensor.height, sensor.minGain, sensor.maxGain), systemHarmonic);
			modeGroup.putNetwork(nested, ModeSetKey.MODE_BD.toString());
		}
		
		conditional = new ZoomDefaultGroup();
		zoom.addChild(conditional);
		ZoomKey zoomDefault = ZoomKey.ZOOM_DEFAULT;
		// The waveform channel becomes the ZOOM_DEFAULT network of a new registry on zoom, and the
		// registries that follow hang off it.
		Channel wave = createWaveform();
		conditional.putNetwork(ParamGraph.of(wave), zoomDefault.toString());
		
		conditional = new ZoomGroupB();
		wave.addChild(conditional);
		
		float[][] paramValues2D1 = new float[bMode.pwCount][1];
		for(int k = 0; k < bMode.pwCount; k++) {
			paramValues2D1[k][0] = bMode.pwValues[k];
		}
		ProbeNode pwlevel = new PwFocusRule(paramValues2D1, 0, bMode.pwCount - 1,
				true, false, 0);
		conditional.putNetwork(ParamGraph.of(pwlevel), PwFocusKey.PWFOCUS_DEFAULT.toString());

		PwFrequencyList pwFreqItem = new PwFrequencyList(bMode.pwSize);
		// pwFreqItem gets values and a PwFocusGroup network under pwlevel only when there is more
		// than one stage. It is added to the top-level map either way, keeping only its size when
		// pwStages is 1 or less.
		if(bMode.pwStages > 1) {
			conditional = new PwFocusGroup();
			pwlevel.addChild(conditional);
			pwlevel.addChild(conditional);
			pwFreqItem.setValues(bMode.pwSteps, bMode.pwStages);
			conditional.putNetwork(ParamGraph.of(pwFreqItem), PwFocusSetKey.PWFOCUS_DEFAULT.toString());
		}
		
		map.addNode(pwFreqItem);

		// This last registry depends on the waveform and on the MODE_BD harmonic node, not on the
		// first systemHarmonic.
		conditional =
				new ZoomModeGroup();
		wave.addChild(conditional);
		systemHarmonic.addChild(conditional);
		
		FocusControl.advanceSerial();
		interleave = new FocusControl(rangeTable, 0, 3, true, false,
			0);
		interleave.suppressed = true;
		slaveScanControl = new FocusControl(laneTable, 0, 3, true, false, 0);
		slaveScanControl.suppressed = true;
		conditional.putNetwork(ParamGraph.of(interleave), HarmonicKey.HARMONIC_OFF.toString());
		conditional.putNetwork(ParamGraph.of(slaveScanControl), HarmonicKey.HARMONIC_ON.toString());
		return map;
	}
	
	
	@Override
	ParamGraph buildEmptyPlan() {
		// Returns null, so when this plan is chosen buildForFlags and createSpectrum pass a null
		// graph on.
		return null;
	}
	
	//	Build a plan for basic configuration
	@Override
	ParamGraph buildBasicPlan() {
		ParamGraph map = new ParamGraph();
		ProbeNode[] children = createCoreItems();
		for(ProbeNode planItem: children) {
			map.addNode(planItem);
		}
		// Unlike buildFullPlan, the harmonic node goes straight into the top-level map with the
		// other harmonic items.
		children = createHarmonicItems();
		for(ProbeNode planItem: children) {
			map.addNode(planItem);
		}
		return map;
	}
	
	@Override
	ParamGraph buildMinimalPlan() {
		ParamGraph map = new ParamGraph();
		ProbeNode[] children = createCoreItems();
		for(ProbeNode planItem: children) {
			map.addNode(planItem);
		}
		return map;
	}
	
	@Override
	ProbeNode[] createHarmonicItems() {
		ProbeNode[] children = new ProbeNode[5];
		ProbeNode probeExposure = new ExposureParam(0, 4, true, false,
			0);
		ProbeNode tabs = new ValueRange(40, 110, true, false,
			80);
		
		// Defaults to a single zero entry; only exposure mode 3 uses exposure.steerValues, as the
		// same array rather than a copy.
		int[] siteList = new int[1];
		if(exposure.mode == 3) {
			siteList = exposure.steerValues;
		}
		// More than one site turns the first and last flags on: four steer values give (true,
		// false, true), and one entry gives all false.
		ProbeNode cellList = (siteList.length > 1) ? 
			new ApertureItem(siteList, true, false, true) :
			new ApertureItem(siteList, false, false, false);
		ProbeNode vga = new GainControl(0, 255, 0, 7, true, false, new int[] {128, 128, 128, 128, 128, 128, 128, 128});
		
		children[0] = probeExposure;
		children[1] = tabs;
		children[2] = cellList;
		children[3] = vga;
		// The harmonic node at index 4 carries an ImagingGroup whose off and on networks use the
		// offGrid and onGrid focus tables.
		final ProbeNode he = new HarmonicNode(exposure.lowRate, exposure.highRate, true, false,
			false);
		children[4] = he;
		DeviceRegistry conditional = new ImagingGroup();
		he.addChild(conditional);
		final float[][] rangeTable = exposure.offGrid;
		final float[][] laneTable = exposure.onGrid;
		final ProbeNode interleave = new FocusControl(rangeTable, 0, 3, true, false,
				0);
		final ProbeNode slaveScanControl = new FocusControl(laneTable, 0, 3, true, false,
			0);
		conditional.putNetwork(ParamGraph.of(interleave), HarmonicOffKey.HARMONIC_OFF.toString());
		conditional.putNetwork(ParamGraph.of(slaveScanControl), HarmonicOffKey.HARMONIC_ON.toString());
		return children;
	}

	
	@Override
	ParamGraph buildForFlags() {
		ParamGraph map = null;
		// full takes precedence, and basic alone gives the basic plan. Otherwise empty gives null
		// from buildEmptyPlan, as with basic and empty together, and no flags give the minimal
		// plan.
		if(basic || empty || full) {
			if(basic && !empty && !full) {
				map = buildBasicPlan();
			} else if(full) {
				map = buildFullPlan();
			} else if(empty) {
				map = buildEmptyPlan();
			} else {
				map = buildMinimalPlan();
			}
		} else {
			map = buildMinimalPlan();
		}
		return map;
	}

	@Override
	public ProbeConfig3 createSpectrum(String paramsfile) {
		ParamGraph map = buildForFlags();
		ProbeConfig3 filterMap = new ProbeConfig3(paramsfile, map);
		return filterMap;
	}

	@Override
	public Channel createWaveform() {
		// scale is factor times levels[3], so maxHeight / scale reduces to the largest target over
		// levels[3]; maxHeight starts at 0, so negative targets never raise it.
		double factor = 7.7e5 / sensor.scale;
		double scale = factor * sensor.levels[3];
		int[] values = new int[bMode.targetCount];
		float[] heights = new float[bMode.targetCount];
		float maxHeight = 0;
		for (int k = 0; k < bMode.targetCount; k++) {
			values[k] = (int)bMode.targetValues[k];
			heights[k] = (float)(bMode.targetValues[k] * factor);
			if(heights[k] > maxHeight) {
				maxHeight = heights[k];
			}
		}
		// Rounds that ratio half up and counts it back from the bottom row: height 512, largest
		// target 10 and levels[3] 0.05 give 200, so thresholdGrid is 512 - 200 - 1 = 311.
		int thresholdGrid = sensor.height - (int)((maxHeight / scale) + 0.5) - 1 + 0;
		// A third of thresholdGrid using integer division: 311 gives 103.
		int heightGrid = 0 + (thresholdGrid - 0) / 3;
		// Column bounds span the full width, with the centre at (width - 1) / 2, which is 63 for
		// width 128.
		Channel wf = new TrackedChannel(values, heights, 0, bMode.targetCount - 1,
				0, thresholdGrid, 0, sensor.width - 1, true, false,
				(float)(sensor.levels[0] * factor), 0, heightGrid,
				(sensor.width-1) / 2);
		return wf;
	}
}
