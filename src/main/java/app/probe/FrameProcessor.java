/*
 * Turns each probe packet into an ImageMetadata frame and hands it to the session listener.
 * processFrame reads the scan mode and feature settings from the session. It pulls buffers out of
 * the packet through dataSource and may compound them, or reuse the last compounded buffer when
 * the BD watchdog says to skip. It may then enhance them before buildFrame assembles the B-mode
 * block plus a color, power or PW block for the mode. Across calls it keeps lastMode,
 * compoundFilter and the cached buffers, and pipeline is reassigned on every processFrame, so the
 * build helpers only work after processFrame has set it.
 */
package app.probe;

import app.dsc.BModeData;
import app.dsc.ColorData;
import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;
import app.dsc.RenderState;
import app.dsc.WaterfallFrame;
import app.enhance.Enhancer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class FrameProcessor extends FrameHandler
{
	/**
	 * Mode the current compoundFilter was created for; a different mode on a later frame causes a
	 * new filter to be created.
	 */
	String lastMode;
	/**
	 * When null, processFrame never creates a compound filter, so compounding and biopsy stay off
	 * unless compoundFilter is assigned directly.
	 */
	ViewUtils compoundFactory;
	public Compounder compoundFilter;
	public AppHolder dataSource;
	public Preprocessor preprocessor = Preprocessor.INSTANCE;
	public ByteTransform interpolator = RasterFlipper.INSTANCE;
	public Transformer compoundSource;
	public PacketTransform frameWriter;
	public Enhancer imageEnhancer;
	public OutputSink outputSink;
	public BytesUtil mapper;
	/**
	 * Reassigned at the start of every processFrame; every build helper below reads its settings
	 * from it.
	 */
	ProbeSession pipeline;
	/**
	 * The uncompounded buffer passed to the most recent compounding call.
	 */
	byte[] lastRawData;
	/**
	 * Output of the most recent compounding call, reused for skipped BD frames and reset to null
	 * whenever neither compounding nor biopsy is active.
	 */
	byte[] lastCompoundData;

	/**
	 * probeBuffer is preprocessed into the B-mode rawData and tempBuffer is kept as auxData.
	 * outputBuffer feeds only the color, power or PW builder chosen by mode, and the mode-specific
	 * block is built from the unflipped B-mode data before its rows are flipped.
	 */
	private ImageMetadata buildFrame(byte[] probeBuffer, byte[] tempBuffer, byte[] outputBuffer, Map miscList,
			String mode, float refCompound)
	{
		ImageMetadata frame = new ImageMetadata();
		// The generic metadata fields carry the probe identity: title is the probe name, author
		// the vendor, description the transducer and url the channel name.
		frame.createdAt = new Date();
		frame.title = pipeline.getProbe().getName();
		frame.author = pipeline.getProbe().getVendor();
		frame.description = pipeline.selectTransducer().getDescription();
		frame.url = pipeline.selectChannel().getName();

		BModeData data = buildCommonData(probeBuffer, tempBuffer);
		// refCompound is 0 unless compounding or biopsy enhancement supplied a steer degree in
		// processFrame.
		data.steerDegree = refCompound;

		if (mode.equals(ProbeConstants.ScanMode.MODE_B.toString())) {
			data.rawData = interpolator.flipRows(data.rawData);
			data.auxData = interpolator.flipRows(data.auxData);
			Map<String, Object> map = new HashMap<>();
			map.put("b_data", data);
			frame.tags = map;
		} else if (mode.equals(ProbeConstants.ScanMode.MODE_BM.toString())) {
			data.rawData = interpolator.flipRows(data.rawData);
			data.auxData = interpolator.flipRows(data.auxData);
			Map<String, Object> map = new HashMap<>();
			map.put("b_data", data);
			frame.tags = map;

			LineCountSetting setting = (LineCountSetting) pipeline.getSetting(ProbeConstants.SystemKey.BM_LINE.toString());

			// The whole frame is replaced by the waterfall wrapper sized by the BM line-count
			// setting, so the miscs entry added below goes into the wrapper's tags.
			frame = WaterfallFrame.fromFrame(frame, setting.getLineCount());

		} else if (mode.equals(ProbeConstants.ScanMode.MODE_BC.toString())) {
			ColorData color = buildColorData(data, outputBuffer);

			data.rawData = interpolator.flipRows(data.rawData);
			data.auxData = interpolator.flipRows(data.auxData);
			// Color data has its columns flipped, while the B-mode buffers above have their rows
			// flipped.
			color.auxData = interpolator.flipColumns(color.auxData);
			Map<String, Object> map = new HashMap<>();

			map.put("b_data", data);
			map.put("color_data", color);
			frame.tags = map;

		} else if (mode.equals(ProbeConstants.ScanMode.MODE_BP.toString())) {
			RenderState power = buildColorPowerData(data, outputBuffer);

			data.rawData = interpolator.flipRows(data.rawData);
			data.auxData = interpolator.flipRows(data.auxData);

			// Only the power input buffer is column-flipped; power.outputBuffer keeps the
			// unflipped copy.
			power.inputBuffer = interpolator.flipColumns(power.inputBuffer);

			Map<String, Object> map = new HashMap<>();
			map.put("b_data", data);
			map.put("power_data", power);
			frame.tags = map;

		} else if (mode.equals(ProbeConstants.ScanMode.MODE_BD.toString())) {
			FilterSettings pw = buildPwData(data, outputBuffer);

			data.rawData = interpolator.flipRows(data.rawData);
			data.auxData = interpolator.flipRows(data.auxData);

			Map<String, Object> map = new HashMap<>();
			map.put("b_data", data);
			map.put("pw_data", pw);
			frame.tags = map;
		}
		// Miscellaneous packet data rides along in the same tag map as the mode's image blocks.
		if (miscList != null)
			frame.tags.put("miscs", miscList);
		return frame;
	}

	@Override
	void processFrame(byte[] packet, Map param, ImagingSession session)
	{
		// The session passed in must be a ProbeSession, or this cast throws.
		pipeline = (ProbeSession) session;
		// Mode defaults to B when the session has no MODE setting.
		String mode = ProbeConstants.ScanMode.MODE_B.toString();
		ProbeConstants cfg = pipeline.getSetting(ProbeConstants.SystemKey.MODE.toString());
		if (cfg != null) mode = ((LabelItem) cfg).getLabel();
		// A null param drops the packet before any cached state or the compound filter is touched.
		if (param == null) return;
		ApertureItem compound = (ApertureItem) pipeline.getSetting(ProbeConstants.ImageFeature.COMPOUND.toString());
		// The filter is created on the first frame and recreated on each mode change; without a
		// factory the existing filter is kept as is.
		if (compoundFactory != null) {
			if (lastMode == null) {
				lastMode = mode;
				compoundFilter = compoundFactory.create(mode);
			}
			if (!lastMode.equals(mode)) {
				lastMode = mode;
				compoundFilter = compoundFactory.create(mode);
			}
		}
		boolean compoundEnabled = false;
		float refCompound = 0.0f;
		if (param.containsKey("compound_enabled"))
			compoundEnabled = (boolean) param.get("compound_enabled");
		else
			compoundEnabled = false;
		// Compounding needs three things: the param flag, an enabled COMPOUND setting and an
		// existing compoundFilter. For example, with the flag true and the setting enabled but no
		// filter, compounding is off and refCompound stays 0.
		if (compound != null && compoundEnabled) {
			compoundEnabled = compound.isEnabled();
			if (compoundFilter == null) compoundEnabled = false;
			if (compoundEnabled)
				refCompound = (float) param.get("compound_steer_degree");
			else
				refCompound = 0.0f;
		} else compoundEnabled = false;
		// A ZOOM setting must exist; its active index is passed to the compound filter.
		ZoomControl zoom = (ZoomControl) pipeline.getSetting(ProbeConstants.SystemKey.ZOOM.toString());
		int zoomIndex = zoom.getActiveZoom();
		byte[] outputBuffer = null;
		// extract yields the b_data, miscs and suffix_data entries; a null map drops the packet.
		Map map = dataSource.extract(packet, mode);
		if (map != null) {
			byte[] tempBuffer = (byte[]) map.get("b_data");
			boolean biopsyEnabled = false;
			float biopsyGain = 0.0f;
			float biopsyDepth = 0.0f;
			boolean doBiopsy = false;
			// Biopsy needs an enabled BIOPSY_ENHANCE setting and the param flag. It then overrides
			// refCompound with the param steer degree even when compounding is off, and it
			// supplies gain and depth.
			BiopsyEnhanceItem biopsy = (BiopsyEnhanceItem) pipeline.getSetting(ProbeConstants.ImageFeature.BIOPSY_ENHANCE.toString());
			if (biopsy != null) {
				biopsyEnabled = biopsy.isEnabled();
				if (biopsyEnabled) {
					if (param.containsKey("biopsy_enhance_enabled"))
						doBiopsy = (boolean) param.get("biopsy_enhance_enabled");
					else
						doBiopsy = false;
					if (doBiopsy) {
						refCompound = (float) param.get("compound_steer_degree");
						biopsyGain = biopsy.getGain();
						biopsyDepth = biopsy.getDepth();
					}
				}
			}
			// Biopsy enhancement runs through the same compound filter, so without a filter it is
			// turned off.
			if (doBiopsy && compoundFilter != null) {
				biopsyEnabled = true;
			} else {
				biopsyEnabled = false;
			}
			if (compoundEnabled || biopsyEnabled) {
				boolean skipFrame = false;
				// In BD mode the PW single-task watchdog is advanced while flagged, and once it
				// reports exceeded, compounding is skipped for this frame; this mode therefore
				// needs that setting to exist.
				if (mode.equals(ProbeConstants.ScanMode.MODE_BD.toString())) {
					TaskWatchdog watchdog = (TaskWatchdog) pipeline.getSetting(ProbeConstants.PowerKey.PW_SINGLE_TASK.toString());
					if (watchdog.isFlagged()) {
						watchdog.increment();
					}
					skipFrame = watchdog.isExceeded();
				} else {
					skipFrame = false;
				}
				// When skipping, the last compounded frame is reused instead of compounding again.
				if (skipFrame) {
					// Before any compounded buffer exists, a skipped frame uses the freshly
					// extracted buffer uncompounded.
					if (lastCompoundData != null)
						tempBuffer = lastCompoundData;
				} else {
					lastRawData = tempBuffer;
					tempBuffer = compoundFilter.compound(tempBuffer, refCompound, zoomIndex, mode, compoundEnabled, biopsyEnabled, biopsyGain, biopsyDepth);
					lastCompoundData = tempBuffer;
				}
			} else {
				// Clearing the cache stops a later skip from reusing a buffer compounded before
				// compounding was switched off.
				lastCompoundData = null;
			}
			// A null buffer, from a missing b_data entry or a null compound result, produces no
			// frame.
			if (tempBuffer != null) {
				ExposureParam enhance = (ExposureParam) pipeline.getSetting(ProbeConstants.ImageFeature.IMAGE_ENHANCE.toString());
				int enhanceValue = 0;
				if (enhance != null)
					enhanceValue = enhance.getActiveValue();
				// Enhancement runs only with an enhancer and a level above 0; otherwise
				// outputBuffer stays null and the B-mode auxData ends up null.
				if (imageEnhancer != null) {
					if (enhanceValue > 0) {
						ScanRange params = (ScanRange) pipeline.getSetting(ProbeConstants.SystemKey.BASE.toString());
						int start = params.getStartDepth();
						int end = params.getEndDepth();
						outputBuffer = imageEnhancer.enhance(tempBuffer, start, end, enhanceValue);
					}
				}
				Map miscList = (Map) map.get("miscs");
				// The compounded buffer becomes buildFrame's probeBuffer, the enhanced buffer its
				// tempBuffer, and suffix_data its outputBuffer.
				ImageMetadata frame = buildFrame(tempBuffer, outputBuffer, (byte[]) map.get("suffix_data"), miscList, mode, refCompound);
				// With no listener the frame is built and then dropped.
				if (pipeline.listener != null) {
					Map<String, Object> frameList = new HashMap<>();
					frameList.put("raw_image", frame);
					pipeline.listener.onData(frameList);
				}
			}
		}
	}

	/**
	 * Depth, gain, gray map, gain value and zoom values for the active zoom index always come from
	 * the session. The extended fields are only filled when a DYNAMIC_RANGE setting exists.
	 */
	BModeData buildCommonData(byte[] probeBuffer, byte[] tempBuffer)
	{
		// rawData is the preprocessed copy of probeBuffer, while auxData keeps tempBuffer exactly
		// as passed, possibly null.
		byte[] base = preprocessor.process(probeBuffer);
		BModeData data = new BModeData();
		data.rawData = base;
		data.auxData = tempBuffer;
		ScanRange params = (ScanRange) pipeline.getSetting(ProbeConstants.SystemKey.BASE.toString());
		data.startDepth = params.getStartDepth();
		data.endDepth = params.getEndDepth();
		data.startGain = params.getStartGain();
		data.endGain = params.getEndGain();
		GrayMapImage map = (GrayMapImage) pipeline.getSetting(ProbeConstants.SystemKey.GRAY_MAP.toString());
		data.lookupTable = map.getMap();
		ClampedValue gain = (ClampedValue) pipeline.getSetting(ProbeConstants.SystemKey.GAIN.toString());
		data.gain = gain.getCurrentValue();
		ZoomControl zoom = (ZoomControl) pipeline.getSetting(ProbeConstants.SystemKey.ZOOM.toString());
		data.zoomCode = zoom.zoomCodeAt(zoom.getActiveZoom());
		data.zoomValue = zoom.zoomValueAt(zoom.getActiveZoom());
		data.zoomRatio = zoom.zoomRatioAt(zoom.getActiveZoom());
		ValueRange dr = (ValueRange) pipeline.getSetting(ProbeConstants.ImageFeature.DYNAMIC_RANGE.toString());
		// When DYNAMIC_RANGE is absent, none of the extended fields below are written.
		if (dr != null) {
			data.hasDynamicRange = true;
			data.dynamicRange = dr.getDisplayValue();
			// imageEnhance is only recorded when an enhanced buffer was produced.
			if (tempBuffer != null) {
				ExposureParam enhance = (ExposureParam) pipeline.getSetting(ProbeConstants.ImageFeature.IMAGE_ENHANCE.toString());
				data.imageEnhance = enhance.getActiveValue();
			}
			HarmonicNode harmonic = (HarmonicNode) pipeline.getSetting(ProbeConstants.ImageFeature.HARMONIC.toString());
			data.sticky = harmonic.isSticky();
			// The harmonic rate is chosen by the same sticky flag stored just above.
			data.harmonicRate = harmonic.pickRate(harmonic.isSticky());
			FocusControl fc = (FocusControl) pipeline.getSetting(ProbeConstants.ImageFeature.FOCUS.toString());
			data.hasDynamicRange = true;
			data.focusRow = fc.rowAt(fc.getActivePosition());
			ApertureItem setting = (ApertureItem) pipeline.getSetting(ProbeConstants.ImageFeature.COMPOUND.toString());
			data.compoundEnabled = setting.isEnabled();
		}
		return data;
	}

	/**
	 * Fills color parameters from the COLOR_* settings, points both rawData and auxData at the
	 * same outputBuffer array, then lets compoundSource produce the returned ColorData using the
	 * PRF index.
	 */
	ColorData buildColorData(BModeData data, byte[] outputBuffer)
	{
		ColorData color = new ColorData();
		GateItem f0 = (GateItem) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_F0.toString());
		color.colorF0 = f0.getValue();
		RangeSetting gain = (RangeSetting) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_POWER_GAIN.toString());
		color.colorPowerGain = gain.getValue3();
		WindowItem wf = (WindowItem) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_POWER_WF.toString());
		color.colorPowerWf = wf.getWindow();
		LineItem prf = (LineItem) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_POWER_PRF.toString());
		color.colorPowerPrf = prf.valueAt(prf.getIndex());
		GridItem focus = (GridItem) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_POWER_FOCUS.toString());
		color.colorPowerFocus = focus.valueAt(focus.getIndex());
		ZoneItem quadrangle = (ZoneItem) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_POWER_QUADRANGLE.toString());
		// The quadrangle's four zones map in order to top, bottom, left and right.
		color.zoneTop = quadrangle.zoneA();
		color.zoneBottom = quadrangle.zoneB();
		color.zoneLeft = quadrangle.zoneC();
		color.zoneRight = quadrangle.zoneD();
		color.zoneValue = quadrangle.zoneAt(quadrangle.getIndex());
		color.rawData = outputBuffer;
		color.auxData = outputBuffer;
		color = compoundSource.apply(color, data, prf.getIndex());
		return color;
	}


	/**
	 * Gathers PW parameters from the PW_* settings, then runs outputBuffer through outputSink to
	 * obtain the output and temp arrays.
	 */
	FilterSettings buildPwData(BModeData data, byte[] outputBuffer)
	{
		FilterSettings pw = new FilterSettings();
		PwFrequencyList f0 = (PwFrequencyList) pipeline.getSetting(ProbeConstants.PowerKey.PW_F0.toString());
		// PRF, bias and scale factor are all read at the same selected PRF index.
		pw.f0 = f0.getValue5();
		SampleItem prf = (SampleItem) pipeline.getSetting(ProbeConstants.PowerKey.PW_PRF.toString());
		pw.prf = prf.valueAt(prf.getIndex());
		pw.bias = prf.biasAt(prf.getIndex());
		pw.scaleFactor = prf.scaleAt(prf.getIndex());
		PwFocusRule focus = (PwFocusRule) pipeline.getSetting(ProbeConstants.PowerKey.PW_FOCUS.toString());
		pw.focus = focus.rowAt(focus.getIndex());
		SteeringSetting angle = (SteeringSetting) pipeline.getSetting(ProbeConstants.PowerKey.PW_STEER.toString());
		pw.steer = angle.getSteerValue(angle.getActiveValue());
		GainControl2 gain = (GainControl2) pipeline.getSetting(ProbeConstants.PowerKey.PW_GAIN.toString());
		pw.gain = gain.getGain();
		PwDynamicRange range = (PwDynamicRange) pipeline.getSetting(ProbeConstants.PowerKey.PW_DYNAMIC_RANGE.toString());
		pw.dynamicRange = range.getValue();
		Channel channel = (Channel) pipeline.getSetting(ProbeConstants.PowerKey.PW_VOLUME.toString());
		// The gate fields come from the PW_VOLUME channel: top from getPw, bottom from the gain
		// truncated to int, and volume from the gain at the volume index.
		pw.gateTop = channel.getPw();
		pw.gateBottom = (int) channel.getGain();
		pw.volume = channel.gainAt(channel.getVolume());
		pw.gateLine = channel.getLevel();
		pw.inputData = outputBuffer;
		AngleSetting size = (AngleSetting) pipeline.getSetting(ProbeConstants.PowerKey.PW_ANGLE.toString());
		// The angle is truncated toward zero, so 59.9 becomes 59.
		pw.angle = (int) size.getAngle();
		// The input must be set before the output and temp arrays are read, since both are taken
		// from the sink afterwards.
		outputSink.setInput(outputBuffer);
		pw.outputData = outputSink.getOutput();
		pw.tempData = outputSink.getTemp();
		return pw;
	}

	/**
	 * outputBuffer must be non-null here, since its length sizes the two copies.
	 */
	RenderState buildColorPowerData(BModeData data, byte[] outputBuffer)
	{
		RenderState power = new RenderState();
		RangeSetting level = (RangeSetting) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_POWER_GAIN.toString());
		power.gain = level.getValue3();
		WindowItem wf = (WindowItem) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_POWER_WF.toString());
		power.wallFilter = wf.getWindow();
		LineItem prf = (LineItem) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_POWER_PRF.toString());
		power.prf = prf.valueAt(prf.getIndex());
		GridItem focus = (GridItem) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_POWER_FOCUS.toString());
		power.focus = focus.valueAt(focus.getIndex());
		ZoneItem zone = (ZoneItem) pipeline.getSetting(ProbeConstants.ColorKey.COLOR_POWER_QUADRANGLE.toString());
		// Zones A to D become input width, input height, output width and output height.
		power.inputWidth = zone.zoneA();
		power.inputHeight = zone.zoneB();
		power.outputWidth = zone.zoneC();
		power.outputHeight = zone.zoneD();
		power.steer = zone.zoneAt(zone.getIndex());
		// Two separate copies keep the input and output buffers from sharing an array with each
		// other or with the extracted suffix data.
		power.outputBuffer = new byte[outputBuffer.length];
		power.inputBuffer = new byte[outputBuffer.length];
		System.arraycopy(outputBuffer, 0, power.outputBuffer, 0, power.outputBuffer.length);
		System.arraycopy(outputBuffer, 0, power.inputBuffer, 0, power.inputBuffer.length);
		// The PRF index is passed to frameWriter, which returns the RenderState actually used.
		power = frameWriter.transform(power, data, prf.getIndex());
		return power;
	}
}
