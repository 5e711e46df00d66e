/*
 * Turns one raw probe frame into an ImageMetadata record and hands it to the session listener.
 * processFrame reads the session's parameters for the frame's transducer tag and picks the scan
 * mode. It may run compounding or biopsy enhancement and a spatial enhancer on the B-mode bytes,
 * then calls buildFrame. buildFrame builds the B-mode record through buildBaseData and, depending
 * on the mode, colour, power or pulsed-wave data through the other builders, flipping arrays with
 * valueMapper. processFrame stores the session in context first, because every builder reads its
 * settings from it. currentMode and compoundFilter persist from one frame to the next.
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

public class FrameProcessor2 extends FrameHandler {

    /**
     * Fills the header from the session info and the transducer entry at index transA, then fills
     * tags according to mode. base is the B-mode frame after any compounding, co is the enhanced
     * copy or null, and composite is the mode-specific suffix bytes. Every mode branch stores the
     * B-mode record under "b_data".
     */
    private ImageMetadata buildFrame(byte[] base, byte[] co, byte[] composite, Map miscs, int transA, String mode, float compoundUsed) {
        ImageMetadata metadata = new ImageMetadata();
        metadata.createdAt = new Date();
        metadata.title = context.getInfo().getTitle();
        metadata.author = context.getInfo().getAuthor();
        metadata.description = context.getInfo().getRaw(transA).getDescription();
        metadata.url = context.getItem(transA).getUrl();
        BModeData bData = buildBaseData(base, co, transA);
        // Holds the steer angle read from params when compounding or biopsy enhancement was
        // requested, otherwise 0.
        bData.steerDegree = compoundUsed;
        Map tags = null;
        if (mode.equals(ProbeConstants.ScanMode.MODE_B.toString())) {
            bData.data = valueMapper.flipRows(bData.data);
            bData.auxData = valueMapper.flipRows(bData.auxData);
            tags = new HashMap<>();
            tags.put("b_data", bData);
            metadata.tags = tags;
        } else if (mode.equals(ProbeConstants.ScanMode.MODE_BM.toString())) {
            bData.data = valueMapper.flipRows(bData.data);
            bData.auxData = valueMapper.flipRows(bData.auxData);
            tags = new HashMap<>();
            tags.put("b_data", bData);
            metadata.tags = tags;
            // BM mode also needs the line count from the BM_LINE setting. metadata is reassigned
            // to the result of fromFrame, so the later tag writes go to that returned object.
            int lineNumber = ((LineCountSetting) context.getSetting(ProbeConstants.SystemKey.BM_LINE.toString())).getLineCount();
            metadata = WaterfallFrame.fromFrame(metadata, lineNumber);
        } else if (mode.equals(ProbeConstants.ScanMode.MODE_BC.toString())) {
            // The colour builder runs before the rows are flipped, so it sees bData unflipped.
            // Afterwards only colorAux is flipped, and by columns rather than rows.
            ColorData color = buildColorData(bData, composite, transA);
            bData.data = valueMapper.flipRows(bData.data);
            bData.auxData = valueMapper.flipRows(bData.auxData);
            color.colorAux = valueMapper.flipColumns(color.colorAux);
            tags = new HashMap<>();
            tags.put("b_data", bData);
            tags.put("color_data", color);
            metadata.tags = tags;
        } else if (mode.equals(ProbeConstants.ScanMode.MODE_BP.toString())) {
            // Power data follows the same order: build first, then flip the B-mode rows and the
            // power inputBuffer columns.
            RenderState power = buildPowerData(bData, composite, transA);
            bData.data = valueMapper.flipRows(bData.data);
            bData.auxData = valueMapper.flipRows(bData.auxData);
            power.inputBuffer = valueMapper.flipColumns(power.inputBuffer);
            tags = new HashMap<>();
            tags.put("b_data", bData);
            tags.put("power_data", power);
            metadata.tags = tags;
        } else if (mode.equals(ProbeConstants.ScanMode.MODE_BD.toString())) {
            // Pulsed-wave data gets no flip of its own; only the B-mode arrays are flipped.
            FilterSettings st = buildPwData(bData, composite, transA);
            bData.data = valueMapper.flipRows(bData.data);
            bData.auxData = valueMapper.flipRows(bData.auxData);
            tags = new HashMap<>();
            tags.put("b_data", bData);
            tags.put("pw_data", st);
            metadata.tags = tags;
        }
        // Decoder extras are attached only when present. trans_index is always added and records
        // which transducer index produced the frame.
        if (miscs != null) {
            metadata.tags.put("miscs", miscs);
        }
        metadata.tags.put("trans_index", transA);
        return metadata;
    }

    @Override
    public void processFrame(byte[] rawData, Map params, ProbeResponse session) {
        String[] transDeps = decoder.getKeys();
        // The session must be a ProbeSession2. Storing it here lets the build helpers read their
        // settings through context.
        this.context = (ProbeSession2) session;
        int transA = (Integer) params.get("tag");
        frameParams = this.context.getParamsFor(transA);
        // The decoder's keys choose which values collectValues gathers for this transducer; the
        // scan mode comes from that result.
        Map probeAValues = this.context.resultRegistry.collectValues(transDeps, this.frameParams);
        String mode = (String) probeAValues.get(ProbeConstants.SystemKey.MODE.toString());
        ApertureItem aperture = (ApertureItem) this.context.getSetting(ProbeConstants.ImageFeature.COMPOUND.toString());
        // Recreate the compounder whenever the scan mode changes
        if (compoundFactory != null) {
            // On the first frame currentMode is null, so a compounder is created for that mode and
            // the next check finds equal modes. Example: frames in modes B, B, BC create a
            // compounder on the first and third frame only. With no factory, compoundFilter keeps
            // whatever was assigned to the public field.
            if (currentMode == null) {
                currentMode = mode;
                compoundFilter = compoundFactory.createCompounder(mode);
            }
            if (!currentMode.equals(mode)) {
                currentMode = mode;
                compoundFilter = compoundFactory.createCompounder(mode);
            }
        }
        // Compounding needs the COMPOUND setting present, "compound_enabled" true in params, that
        // setting enabled, and a compounder. A missing key counts as off.
        boolean userEnabled = false;
        if (params.containsKey("compound_enabled")) {
            userEnabled = ((Boolean) params.get("compound_enabled"));
        }
        boolean compoundEnabled = false;
        float compoundUsed = 0.0f;
        if (aperture != null && userEnabled) {
            compoundEnabled = aperture.isEnabled();
            if (compoundFilter == null) {
                compoundEnabled = false;
            }
            if (compoundEnabled) {
                // When compounding is on, params must hold "compound_steer_degree" as a Float, or
                // unboxing fails.
                compoundUsed = (Float) params.get("compound_steer_degree");
            }
        }
        ZoomControl zoomControl = (ZoomControl) this.context.getSetting(ProbeConstants.SystemKey.ZOOM.toString());
        int zoomLevel = zoomControl.getActiveZoom();
        // Decoding depends on the mode. The result map supplies "b_data", an optional "miscs" map
        // and "suffix_data".
        Map map = decoder.decodeFrame(rawData, mode);
        if (map != null) {
            byte[] bFrame = (byte[]) map.get("b_data");
            BiopsyEnhanceItem biopsyItem = (BiopsyEnhanceItem) this.context.getSetting(ProbeConstants.ImageFeature.BIOPSY_ENHANCE.toString());
            boolean biopsyEnabled = false;
            float biopsyGain = 0.0f;
            float biopsyLoss = 0.0f;
            // Biopsy enhancement reuses userEnabled, now reading "biopsy_enhance_enabled". When
            // requested, it reads the same steer-angle key as compounding and takes gain and depth
            // from the setting.
            if (biopsyItem != null && biopsyItem.isEnabled()) {
                userEnabled = false;
                if (params.containsKey("biopsy_enhance_enabled")) {
                    userEnabled = ((Boolean) params.get("biopsy_enhance_enabled"));
                }
                if (userEnabled) {
                    biopsyEnabled = true;
                    compoundUsed = (Float) params.get("compound_steer_degree");
                    biopsyGain = biopsyItem.getGain();
                    biopsyLoss = biopsyItem.getDepth();
                }
            }
            // Biopsy enhancement is dropped without a compounder, since it runs inside compound.
            // compoundEnabled was already cleared in that case, so the call below never sees a
            // null compoundFilter.
            if (!biopsyEnabled || compoundFilter == null) {
                biopsyEnabled = false;
            } else {
                biopsyEnabled = true;
            }
            // One compound call serves both features, with flags saying which to apply. zoomLevel
            // comes from the session's current ZOOM setting, not the per-transducer one.
            if (compoundEnabled || biopsyEnabled) {
                bFrame = compoundFilter.compound(bFrame, compoundUsed, zoomLevel, mode, compoundEnabled, biopsyEnabled, biopsyGain, biopsyLoss);
            }
            // A null result from compound drops the frame.
            if (bFrame != null) {
                byte[] enhanced = null;
                ExposureParam exposureParam = (ExposureParam) this.context.getSetting(ProbeConstants.ImageFeature.IMAGE_ENHANCE.toString());
                int enhanceRate = 0;
                if (exposureParam != null) {
                    enhanceRate = exposureParam.getActiveValue();
                }
                // The spatial enhancer runs only when a filter is set and IMAGE_ENHANCE is
                // positive, over the current BASE depth range. Otherwise enhanced stays null, and
                // buildBaseData then leaves enhanceValue unset.
                if (spatialFilter != null && enhanceRate > 0) {
                    ScanRange scanRange = (ScanRange) this.context.getSetting(ProbeConstants.SystemKey.BASE.toString());
                    int startY = scanRange.getStartDepth();
                    int endY = scanRange.getEndDepth();
                    enhanced = spatialFilter.enhance(bFrame, startY, endY, enhanceRate);
                }
                Map miscs = (Map) map.get("miscs");
                ImageMetadata metadata = buildFrame(bFrame, enhanced, (byte[]) map.get("suffix_data"), miscs, transA, mode, compoundUsed);
                // The optional "sensor" param is copied into the tags unchanged.
                if (params.containsKey("sensor")) {
                    metadata.tags.put("sensor", params.get("sensor"));
                }
                // The listener receives the metadata wrapped in a map under "raw_image".
                if (this.context.listener != null) {
                    Map response = new HashMap();
                    response.put("raw_image", metadata);
                    context.listener.onData(response);
                }
            }
        }
    }

    /**
     * Creates a compounder for a scan mode. When it is null, processFrame never replaces
     * compoundFilter.
     */
    public ViewUtils compoundFactory;
    /**
     * The current compounder, replaced by processFrame when the scan mode changes.
     */
    public Compounder compoundFilter;
    /**
     * Mode of the previous frame, used to detect mode changes; null before the first frame.
     */
    String currentMode;
    /**
     * Parameters for the current frame's transducer, overwritten on every processFrame call.
     */
    Map frameParams = new HashMap();
    ProbeSession2 context;
    public BytesUtil outputSink;
    public PacketTransform scanConverter;
    public AppHolder decoder;
    /**
     * Decompresses the B-mode bytes in buildBaseData; it is DEFAULT unless the field is
     * reassigned.
     */
    public Decompressor decompressor = Decompressor.DEFAULT;
    public Transformer imageEnhancer;
    /**
     * Optional spatial enhancer; when null the enhance step is skipped.
     */
    public Enhancer spatialFilter;
    /**
     * Shared by buildPwData: it is given the suffix bytes and then read for the primary and
     * secondary outputs.
     */
    public OutputBuffer outputWriter;
    /**
     * Performs the row and column flips in buildFrame.
     */
    public ByteTransform valueMapper = RasterFlipper.INSTANCE;

    FrameProcessor2() {}

    /**
     * Reads every value for transducer transA through getParameterAt, not from the session's
     * current settings. The frame is decompressed here, while auxCrv is stored as given. The zoom
     * code, value and ratio all use that transducer's active zoom index.
     */
    BModeData buildBaseData(byte[] data, byte[] auxCrv, int transA) {
        byte[] bData = decompressor.decompress(data);
        BModeData output = new BModeData();
        output.data = bData;
        output.auxData = auxCrv;
        ScanRange scanRange = (ScanRange) this.context.getParameterAt(ProbeConstants.SystemKey.BASE.toString(), transA);
        output.startDepth = scanRange.getStartDepth();
        output.endDepth = scanRange.getEndDepth();
        output.startGain = scanRange.getStartGain();
        output.endGain = scanRange.getEndGain();
        GrayMapImage grayMapImage = (GrayMapImage) this.context.getParameterAt(ProbeConstants.SystemKey.GRAY_MAP.toString(), transA);
        output.grayMap = grayMapImage.getMap();
        ClampedValue minMax = (ClampedValue) this.context.getParameterAt(ProbeConstants.SystemKey.GAIN.toString(), transA);
        output.gain = minMax.getValue();
        ZoomControl zoomControl = (ZoomControl) this.context.getParameterAt(ProbeConstants.SystemKey.ZOOM.toString(), transA);
        output.zoomCode = zoomControl.zoomCodeAt(zoomControl.getActiveZoom());
        output.zoomValue = zoomControl.zoomValueAt(zoomControl.getActiveZoom());
        output.zoomRatio = zoomControl.zoomRatioAt(zoomControl.getActiveZoom());
        ValueRange dynamicRange = (ValueRange) this.context.getParameterAt(ProbeConstants.ImageFeature.DYNAMIC_RANGE.toString(), transA);
        // Without a DYNAMIC_RANGE parameter, only depth, gain, gray map and zoom are filled. With
        // it, the harmonic, focus and compound fields are filled too, and enhanceValue only when
        // an enhanced copy exists.
        if (dynamicRange != null) {
            output.dynamicRangeEnabled = true;
            output.dynamicRangeValue = dynamicRange.getDisplayValue();
            if (auxCrv != null) {
                ExposureParam enhance = (ExposureParam) this.context.getParameterAt(ProbeConstants.ImageFeature.IMAGE_ENHANCE.toString(), transA);
                output.enhanceValue = enhance.getActiveValue();
            }
            HarmonicNode harmonicParam = (HarmonicNode) this.context.getParameterAt(ProbeConstants.ImageFeature.HARMONIC.toString(), transA);
            output.sticky = harmonicParam.isSticky();
            // pickRate receives the sticky flag, so the chosen rate follows it.
            output.harmonicRate = harmonicParam.pickRate(harmonicParam.isSticky());
            FocusControl focusControl = (FocusControl) this.context.getParameterAt(ProbeConstants.ImageFeature.FOCUS.toString(), transA);
            output.dynamicRangeEnabled = true;
            output.focusRow = focusControl.rowAt(focusControl.getActivePosition());
            ApertureItem aperture = (ApertureItem) this.context.getParameterAt(ProbeConstants.ImageFeature.COMPOUND.toString(), transA);
            output.compoundEnabled = aperture.isEnabled();
        }
        return output;
    }

    /**
     * Collects the colour settings for transA into a ColorData, with the suffix bytes as both
     * colorData and colorAux. It returns whatever imageEnhancer.apply makes of it, the B-mode
     * record and the PRF index.
     */
    ColorData buildColorData(BModeData b, byte[] data, int transA) {
        ColorData output = new ColorData();
        GateItem gateTarget = (GateItem) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_F0.toString(), transA);
        output.colorF0 = gateTarget.getGateValue();
        RangeSetting gainSetting = (RangeSetting) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_POWER_GAIN.toString(), transA);
        output.powerGain = gainSetting.getValue();
        WindowItem windowTable = (WindowItem) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_POWER_WF.toString(), transA);
        output.wfWindow = windowTable.getWindow();
        LineItem lineTable = (LineItem) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_POWER_PRF.toString(), transA);
        // The PRF value and the index passed to apply come from the same LineItem index.
        output.prf = lineTable.valueAt(lineTable.getIndex());
        GridItem gridTable = (GridItem) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_POWER_FOCUS.toString(), transA);
        output.focus = gridTable.valueAt(gridTable.getIndex());
        ZoneItem zoneTarget = (ZoneItem) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_POWER_QUADRANGLE.toString(), transA);
        output.zoneTop = zoneTarget.getTop();
        output.zoneBottom = zoneTarget.getBottom();
        output.zoneLeft = zoneTarget.getLeft();
        output.zoneRight = zoneTarget.getRight();
        output.zoneValue = zoneTarget.getValueAt(zoneTarget.getIndex());
        output.colorData = data;
        output.colorAux = data;
        return imageEnhancer.apply(output, b, lineTable.getIndex());
    }

    /**
     * Collects the pulsed-wave settings for transA. PRF, bias and scale factor all come from one
     * table index.
     */
    FilterSettings buildPwData(BModeData b, byte[] data, int transA) {
        FilterSettings output = new FilterSettings();
        PwFreqSetting wave = (PwFreqSetting) this.context.getParameterAt(ProbeConstants.PowerKey.PW_F0.toString(), transA);
        output.f0 = wave.getValue();
        PwPrfSetting gridTable = (PwPrfSetting) this.context.getParameterAt(ProbeConstants.PowerKey.PW_PRF.toString(), transA);
        output.prf = gridTable.valueAt(gridTable.getIndex());
        output.bias = gridTable.biasAt(gridTable.getIndex());
        output.scaleFactor = gridTable.scaleAt(gridTable.getIndex());
        PwFocusRule focus = (PwFocusRule) this.context.getParameterAt(ProbeConstants.PowerKey.PW_FOCUS.toString(), transA);
        output.focus = focus.rowAt(focus.getIndex());
        SteeringSetting steering = (SteeringSetting) this.context.getParameterAt(ProbeConstants.PowerKey.PW_STEER.toString(), transA);
        output.steer = steering.getSteerValue(steering.getActiveValue());
        GainControl2 gainControl = (GainControl2) this.context.getParameterAt(ProbeConstants.PowerKey.PW_GAIN.toString(), transA);
        output.gain = gainControl.getGain();
        PwDynamicRange dynamicRange = (PwDynamicRange) this.context.getParameterAt(ProbeConstants.PowerKey.PW_DYNAMIC_RANGE.toString(), transA);
        output.dynamicRange = dynamicRange.getValue();
        Channel channel = (Channel) this.context.getParameterAt(ProbeConstants.PowerKey.PW_VOLUME.toString(), transA);
        output.gateTop = channel.getPw();
        output.gateBottom = (int) channel.getGain();
        output.volume = channel.gainAt(channel.getVolume());
        output.gateLine = channel.getLevel();
        output.inputData = data;
        AngleSetting angleSetting = (AngleSetting) this.context.getParameterAt(ProbeConstants.PowerKey.PW_ANGLE.toString(), transA);
        output.angle = (int) angleSetting.getAngle();
        // outputWriter is shared state. setSuffix runs first, so the two getters below are read
        // after this frame's bytes are set.
        this.outputWriter.setSuffix(data);
        output.outputData = this.outputWriter.getPrimary();
        output.tempData = this.outputWriter.getSecondary();
        return output;
    }

    /**
     * Collects the power settings for transA and copies aux into two new buffers of its length. It
     * then returns the result of scanConverter.transform with the B-mode record and PRF index. aux
     * must be non-null.
     */
    RenderState buildPowerData(BModeData b, byte[] aux, int transA) {
        RenderState output = new RenderState();
        RangeSetting gainTarget = (RangeSetting) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_POWER_GAIN.toString(), transA);
        output.gain = gainTarget.getValue();
        WindowItem windowTable = (WindowItem) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_POWER_WF.toString(), transA);
        output.wallFilter = windowTable.getWindow();
        LineItem lineTable = (LineItem) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_POWER_PRF.toString(), transA);
        output.prf = lineTable.valueAt(lineTable.getIndex());
        GridItem gridTable = (GridItem) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_POWER_FOCUS.toString(), transA);
        output.focus = gridTable.valueAt(gridTable.getIndex());
        ZoneItem zoneTarget = (ZoneItem) this.context.getParameterAt(ProbeConstants.ColorKey.COLOR_POWER_QUADRANGLE.toString(), transA);
        output.inputWidth = zoneTarget.getTop();
        output.inputHeight = zoneTarget.getBottom();
        output.outputWidth = zoneTarget.getLeft();
        output.outputHeight = zoneTarget.getRight();
        output.steer = zoneTarget.getValueAt(zoneTarget.getIndex());
        // Separate copies of the power frame for output and input
        output.outputBuffer = new byte[aux.length];
        output.inputBuffer = new byte[aux.length];
        System.arraycopy(aux, 0, output.outputBuffer, 0, output.outputBuffer.length);
        System.arraycopy(aux, 0, output.inputBuffer, 0, output.inputBuffer.length);
        return scanConverter.transform(output, b, lineTable.getIndex());
    }
}
