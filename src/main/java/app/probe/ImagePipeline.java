/*
 * Turns each raw probe frame into an ImageMetadata result and passes it to the session listener.
 * processFrame reads the session settings for scan mode, steering and zoom, then optionally
 * compounds and enhances the frame. buildOutput then packs the result for that mode, using
 * buildCommonData and the colour, power and PW builders. The compound filter and the last
 * compounded frame are kept in instance fields, so state carries over from one call to the next.
 */
package app.probe;

import app.dsc.BModeData;
import app.dsc.ColorData;
import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;
import app.dsc.RenderState;
import app.dsc.WaterfallFrame;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImagePipeline extends FrameProcessor {

	@SuppressWarnings("unused")
	static Object cacheLock = new Object();
	@SuppressWarnings("unused")
	static Object bufferLock = new Object();
	/**
	 * Copy of the input taken just before compounding; it is reallocated only when the frame size
	 * changes, so a steady stream reuses one array.
	 */
	byte[] previousInput;
	/**
	 * Last compound output, reused when the BD watchdog has run out, and cleared whenever
	 * compounding is off.
	 */
	byte[] filteredCache;

	@Override
	@SuppressWarnings("unchecked")
	public void processFrame(byte[] raw, Map param, ImagingSession params) {
		// The session passed in must be a ProbeSession, or the cast throws; the builder methods
		// below read settings through this inherited field.
		pipeline = (ProbeSession) params;
		boolean enableFlag = false;
		float steeringDeg = 0;

		ApertureItem compoundRow = (ApertureItem) pipeline.getSetting(ImageFeature.COMPOUND.toString());
		if (compoundRow != null) {
			enableFlag = compoundRow.isEnabled();
			// With compounding on, a frame without a steering angle is dropped entirely; the value
			// is parsed from its string form, so a non-numeric entry throws NumberFormatException.
			if (enableFlag) {
				if (!param.containsKey("compound_steer_degree"))
					return;
				else
					steeringDeg = Float.parseFloat(param.get("compound_steer_degree").toString());
			}
		}

		String currentMode = ScanMode.MODE_B.toString();
		LabelItem modeRow = (LabelItem) pipeline.getSetting(SystemKey.MODE.toString());
		if (modeRow != null)
			currentMode = modeRow.getLabel();

		// The filter is created on the first frame and recreated each time the mode label changes,
		// for example from B to BC; with no factory, whatever filter was assigned earlier stays in
		// use.
		if (compoundFactory != null) {
			if (lastMode == null) {
				lastMode = currentMode;
				compoundFilter = compoundFactory.create(currentMode);
			}
			if (!lastMode.equals(currentMode)) {
				lastMode = currentMode;
				compoundFilter = compoundFactory.create(currentMode);
			}
		}

		ZoomControl zoomRow = (ZoomControl) pipeline.getSetting(SystemKey.ZOOM.toString());
		int zoomIdx = 0;
		if (zoomRow != null)
			zoomIdx = zoomRow.getActiveZoom();

		// Only frames the source accepts for the current mode continue, and the prepared buffer is
		// then taken from the source rather than from raw.
		if (dataSource.accepts(raw, currentMode)) {
			byte[] source = dataSource.getBuffer();

			if (enableFlag && compoundFilter != null) {
				boolean timedOut = false;
				// In BD mode the single-task watchdog setting must exist; it counts up while
				// flagged, and once it reports exceeded the compound step is skipped for this
				// frame.
				if (currentMode.equals(ScanMode.MODE_BD.toString())) {
					TaskWatchdog watcher = (TaskWatchdog) pipeline.getSetting(PowerKey.PW_SINGLE_TASK.toString());
					if (watcher.isFlagged())
						watcher.increment();
					if (watcher.isExceeded())
						timedOut = true;
				}

				// On timeout the cached compound output is reused; if none exists yet, the
				// uncompounded buffer goes through unchanged.
				if (timedOut) {
					if (filteredCache != null)
						source = filteredCache;
				} else {
					if (previousInput == null || (previousInput != null && previousInput.length != source.length)) {
						previousInput = new byte[source.length];
					}
					System.arraycopy(source, 0, previousInput, 0, source.length);
					source = compoundFilter.compound(source, steeringDeg, zoomIdx, currentMode);
					filteredCache = source;
				}
			} else {
				filteredCache = null;
			}

			// A null buffer, for example one returned by the filter, ends the frame without
			// notifying the listener.
			if (source != null) {
				ExposureParam enhanceRow = (ExposureParam) pipeline.getSetting(ImageFeature.IMAGE_ENHANCE.toString());
				int enhanceLevel = 0;
				if (enhanceRow != null)
					enhanceLevel = enhanceRow.getActiveValue();

				byte[] enhanced = null;
				// Enhancement needs a level above zero, an enhancer and the BASE depth setting; at
				// level 0, enhanced stays null and no auxiliary data reaches buildOutput.
				if (imageEnhancer != null && enhanceLevel > 0) {
					ScanRange depthRow = (ScanRange) pipeline.getSetting(SystemKey.BASE.toString());
					int startDepth = depthRow.getStartDepth();
					int endDepth = depthRow.getEndDepth();
					enhanced = imageEnhancer.enhance(source, startDepth, endDepth, enhanceLevel);
				}

				ImageMetadata meta = buildOutput(source, enhanced, dataSource.getCompoundBuffer(), currentMode,
						steeringDeg);
				// The listener gets a fresh map per frame with the result under raw_image; with no
				// listener the result is discarded.
				if (pipeline.listener != null) {
					Map paramWap = new HashMap();
					paramWap.put("raw_image", meta);
					pipeline.listener.onData(paramWap);
				}
			}
		}
	}

	/**
	 * Every early return yields a header-only result: when B data is missing in B or BM, when the
	 * compound buffer is null in BC, BP or BD, or when the mode is unknown.
	 */
	public ImageMetadata buildOutput(byte[] raw, byte[] enhanced2, byte[] compounded, String currentMode,
			float steeringDeg) {
		ImageMetadata meta = new ImageMetadata();
		meta.createdAt = new Date();
		meta.title = pipeline.getProbe().getCode();
		meta.author = pipeline.getProbe().getModel();
		meta.description = pipeline.selectTransducer().getDescription();
		meta.url = pipeline.selectChannel().getUrl();

		BModeData bData = buildCommonData(raw, enhanced2);
		bData.steerDegree = steeringDeg;
		if (currentMode.equals(ScanMode.MODE_B.toString())) {
			if (bData.rawData != null) {
				bData.rawData = interpolator.interpolate(bData.rawData);
				bData.auxData = interpolator.interpolate(bData.auxData);
				meta.tags.put("b_data", bData);
			} else
				return meta;
		} else if (currentMode.equals(ScanMode.MODE_BM.toString())) {
			if (bData.rawData != null) {
				bData.rawData = interpolator.interpolate(bData.rawData);
				bData.auxData = interpolator.interpolate(bData.auxData);
				meta.tags.put("b_data", bData);

				LineCountSetting bmLineCountRow = (LineCountSetting) pipeline
						.getSetting(SystemKey.BM_LINE.toString());
				int lines = bmLineCountRow.getLineCount();
				// BM requires the BM_LINE setting, and meta is replaced by the waterfall object
				// built from it with that line count.
				meta = WaterfallFrame.fromFrame(meta, lines);
			} else
				return meta;
		} else if (currentMode.equals(ScanMode.MODE_BC.toString())) {
			if (compounded == null)
				return meta;

			// Colour data is composed before the B buffers are interpolated, so the compositor
			// sees the uninterpolated B frame in bData.
			ColorData cData = buildColorData(bData, compounded);
			bData.rawData = interpolator.interpolate(bData.rawData);
			bData.auxData = interpolator.interpolate(bData.auxData);
			cData.auxData = interpolator.interpolateColor(cData.auxData);

			meta.tags.put("b_data", bData);
			meta.tags.put("color_data", cData);
		} else if (currentMode.equals(ScanMode.MODE_BP.toString())) {
			if (compounded == null)
				return meta;

			// As in the colour branch, power data is composed against the uninterpolated B frame,
			// and afterwards only its input buffer is interpolated.
			RenderState cpData = buildColorPowerData(bData, compounded);
			bData.rawData = interpolator.interpolate(bData.rawData);
			bData.auxData = interpolator.interpolate(bData.auxData);
			cpData.inputBuffer = interpolator.interpolateColor(cpData.inputBuffer);

			meta.tags.put("b_data", bData);
			meta.tags.put("power_data", cpData);
		} else if (currentMode.equals(ScanMode.MODE_BD.toString())) {
			if (compounded == null)
				return meta;

			FilterSettings pData = buildPwData(bData, compounded);
			bData.rawData = interpolator.interpolate(bData.rawData);
			bData.auxData = interpolator.interpolate(bData.auxData);

			meta.tags.put("b_data", bData);
			meta.tags.put("pw_data", pData);
		} else {
			return meta;
		}

		return meta;
	}

	/**
	 * Preprocesses raw and gathers the B-mode display settings; any setting missing from the
	 * session leaves its field at the default value.
	 */
	@Override
	public BModeData buildCommonData(byte[] raw, byte[] enhanced) {
		raw = preprocessor.preprocess(raw);

		BModeData result = new BModeData();
		result.rawData = raw;
		result.auxData = enhanced;

		ScanRange depthRow = (ScanRange) pipeline.getSetting(SystemKey.BASE.toString());
		if (depthRow != null) {
			result.startDepth = depthRow.getStartDepth();
			result.endDepth = depthRow.getEndDepth();
			result.startGain = depthRow.getStartGain();
			result.endGain = depthRow.getEndGain();
		}

		GrayMapImage grayRow = (GrayMapImage) pipeline.getSetting(SystemKey.GRAY_MAP.toString());
		if (grayRow != null)
			result.grayMap = grayRow.getMap();

		ClampedValue gainRow = (ClampedValue) pipeline.getSetting(SystemKey.GAIN.toString());
		if (gainRow != null)
			result.gain = gainRow.getValue6();

		ZoomControl zoomRow = (ZoomControl) pipeline.getSetting(SystemKey.ZOOM.toString());
		if (zoomRow != null) {
			result.zoomCode = zoomRow.zoomCodeAt(zoomRow.getActiveZoom());
			result.zoomValue = zoomRow.zoomValueAt(zoomRow.getActiveZoom());
			result.zoomRatio = zoomRow.zoomRatioAt(zoomRow.getActiveZoom());
		}

		// The enhance, harmonic, focus and compound fields are filled only when a dynamic-range
		// setting exists; otherwise they keep their defaults and hasDynamicRange stays false.
		ValueRange rangeRow = (ValueRange) pipeline.getSetting(ImageFeature.DYNAMIC_RANGE.toString());
		if (rangeRow != null) {
			result.hasDynamicRange = true;
			result.dynamicRange = rangeRow.getDisplayValue();
			ProbeConstants enhanceRow = pipeline.getSetting(ImageFeature.IMAGE_ENHANCE.toString());
			// The instanceof check means an enhance setting of another type is skipped rather than
			// failing a cast.
			if (enhanceRow instanceof ExposureParam)
				result.imageEnhance = ((ExposureParam) enhanceRow).getActiveValue();

			HarmonicNode harmRow = (HarmonicNode) pipeline.getSetting(ImageFeature.HARMONIC.toString());
			if (harmRow != null) {
				result.harmonicSticky = harmRow.isSticky();
				result.harmonicRate = harmRow.pickRate(harmRow.isSticky());
			}

			FocusControl focusRow = (FocusControl) pipeline.getSetting(ImageFeature.FOCUS.toString());
			result.hasDynamicRange = true;
			if (focusRow != null)
				result.focusRow = focusRow.rowAt(focusRow.getActivePosition());

			ApertureItem compoundRow = (ApertureItem) pipeline.getSetting(ImageFeature.COMPOUND.toString());
			if (compoundRow != null)
				result.compound = compoundRow.isEnabled();
		}

		return result;
	}

	@Override
	public ColorData buildColorData(BModeData background, byte[] processed) {
		ColorData result = new ColorData();

		GateItem f0Row = (GateItem) pipeline.getSetting(ColorKey.COLOR_F0.toString());
		if (f0Row != null)
			result.colorF0 = f0Row.getValue();

		RangeSetting gainRow = (RangeSetting) pipeline.getSetting(ColorKey.COLOR_POWER_GAIN.toString());
		if (gainRow != null)
			result.colorPowerGain = gainRow.getValue3();

		WindowItem windowRow = (WindowItem) pipeline.getSetting(ColorKey.COLOR_POWER_WF.toString());
		if (windowRow != null)
			result.colorPowerWindow = windowRow.getWindowValue();

		LineItem prfRow = (LineItem) pipeline.getSetting(ColorKey.COLOR_POWER_PRF.toString());
		if (prfRow != null)
			result.colorPowerPrf = prfRow.valueAt(prfRow.getIndex());

		GridItem focusRow = (GridItem) pipeline.getSetting(ColorKey.COLOR_POWER_FOCUS.toString());
		if (focusRow != null)
			result.colorPowerFocus = focusRow.valueAt(focusRow.getIndex());

		ZoneItem quadRow = (ZoneItem) pipeline.getSetting(ColorKey.COLOR_POWER_QUADRANGLE.toString());
		if (quadRow != null) {
			result.zoneStart = quadRow.getStart();
			result.zoneEnd = quadRow.getEnd();
			result.zoneCount = quadRow.getCount();
			result.zoneStep = quadRow.getStep();

			result.zoneValue = quadRow.getValueAt(quadRow.getIndex());
		}

		// Both fields refer to one array, so a change through one is seen through the other until
		// a field is reassigned.
		result.rawData = processed;
		result.auxData = processed;

		return compoundSource.apply(result, background, prfRow.getIndex());
	}

	@Override
	FilterSettings buildPwData(BModeData bData, byte[] compounded) {
		FilterSettings pData = new FilterSettings();

		PwFrequencyList f0Row = (PwFrequencyList) pipeline.getSetting(PowerKey.PW_F0.toString());
		if (f0Row != null)
			pData.f0 = f0Row.getValue5();

		SampleItem prfRow = (SampleItem) pipeline.getSetting(PowerKey.PW_PRF.toString());
		if (prfRow != null) {
			pData.prf = prfRow.valueAt(prfRow.getIndex());
			pData.bias = prfRow.biasAt(prfRow.getIndex());
			pData.scaleFactor = prfRow.scaleAt(prfRow.getIndex());
		}

		PwFocusRule focusRule = (PwFocusRule) pipeline.getSetting(PowerKey.PW_FOCUS.toString());
		if (focusRule != null)
			pData.focus = focusRule.rowAt(focusRule.getIndex());

		SteeringSetting steerRow = (SteeringSetting) pipeline.getSetting(PowerKey.PW_STEER.toString());
		if (steerRow != null)
			pData.steer = steerRow.getSteerValue(steerRow.getActiveValue());

		GainControl2 atthRow = (GainControl2) pipeline.getSetting(PowerKey.PW_GAIN.toString());
		if (atthRow != null)
			pData.gain = atthRow.getGain();

		PwDynamicRange drRow = (PwDynamicRange) pipeline.getSetting(PowerKey.PW_DYNAMIC_RANGE.toString());
		if (drRow != null)
			pData.dynamicRange = drRow.getValue4();

		Channel volumeRow = (Channel) pipeline.getSetting(PowerKey.PW_VOLUME.toString());
		if (volumeRow != null) {
			pData.gateTop = volumeRow.getPw();
			pData.gateBottom = (int) volumeRow.getGain();
			pData.volume = volumeRow.gainAt(volumeRow.getVolume());
			pData.gateLine = volumeRow.getLevel();
		}

		AngleSetting sideRow = (AngleSetting) pipeline.getSetting(PowerKey.PW_ANGLE.toString());
		if (sideRow != null)
			pData.angle = (int) sideRow.getAngle();

		pData.inputData = compounded;
		// The sink gets this frame's input first, and its output and temp buffers are read back
		// only after that.
		outputSink.setInputData(compounded);
		pData.outputData = outputSink.getOutputData();
		pData.tempData = outputSink.getTempData();

		return pData;
	}

	@Override
	RenderState buildColorPowerData(BModeData bData, byte[] compounded) {
		RenderState cpData = new RenderState();

		cpData.gain = ((RangeSetting) pipeline.getSetting(ColorKey.COLOR_POWER_GAIN.toString())).getValue3();
		cpData.wallFilter = ((WindowItem) pipeline.getSetting(ColorKey.COLOR_POWER_WF.toString())).getWindowValue();

		LineItem prfRow = (LineItem) pipeline.getSetting(ColorKey.COLOR_POWER_PRF.toString());
		cpData.prf = prfRow.valueAt(prfRow.getIndex());
		GridItem ackRow = (GridItem) pipeline.getSetting(ColorKey.COLOR_POWER_FOCUS.toString());
		cpData.focus = ackRow.valueAt(ackRow.getIndex());

		ZoneItem quadRow = (ZoneItem) pipeline.getSetting(ColorKey.COLOR_POWER_QUADRANGLE.toString());

		cpData.inputWidth = quadRow.getStart();
		cpData.inputHeight = quadRow.getEnd();
		cpData.outputWidth = quadRow.getCount();
		cpData.outputHeight = quadRow.getStep();

		cpData.steer = quadRow.getValueAt(quadRow.getIndex());

		// Two separate copies let the output and input buffers change independently; buildOutput
		// later replaces only the input buffer with its interpolated form.
		cpData.outputBuffer = new byte[compounded.length];
		cpData.inputBuffer = new byte[compounded.length];
		System.arraycopy(compounded, 0, cpData.outputBuffer, 0, cpData.outputBuffer.length);
		System.arraycopy(compounded, 0, cpData.inputBuffer, 0, cpData.inputBuffer.length);

		return frameWriter.transform(cpData, bData, prfRow.getIndex());
	}

}
