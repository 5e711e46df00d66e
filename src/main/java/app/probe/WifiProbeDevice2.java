/*
 * Describes a wireless probe: its name parsing, its single probe entry and its full imaging setup.
 * The constructor builds the shared angle and phase tables first, then the probe entry list, then
 * a parameter graph that reads that list. createSession gives every session its own freshly built
 * graph but shares the device's phase table. buildImagingSetup fills the sensor, auto-exposure,
 * B-mode and display parameters, turns them into a profile, and attaches a frame-processing chain
 * whose output sink is the device's angle table.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

class WifiProbeDevice2 extends ProbeBase {
    /**
     * This is the same instance buildImagingSetup installs as the frame processor's output sink.
     */
    CommandEncoder angleTable;
    PhaseTable phaseTable;

    /**
     * The name must contain at least two characters after its first space. For a name "ab Xcdef",
     * idx is 2, the type character is 'X', and the suffix from index 5 is "def", which is
     * upper-cased after the prefix. With no space, idx is -1, so the type comes from the first
     * character and the suffix starts at index 2.
     */
    WifiProbeDevice2(String devName) {
        int idx = devName.indexOf(" ");
        this.deviceName = ("UXL" + devName.substring(idx + 3)).toUpperCase();
        this.model = "UX-2L";
        // The character right after the first space identifies the probe type
        char type = devName.charAt(idx + 1);
        this.channelId = type;
        this.name = devName;
        // Both tables must exist before buildCommands runs, because building the imaging setup
        // reads angleTable.
        this.angleTable = new CommandEncoder();
        angleTable.angleMapper = new AngleIndexMapper();
        this.phaseTable = new PhaseTable();
        phaseTable.valueMapper = new PhaseValueMapper();
        // probes must be assigned before buildConfig, which reads its first entry.
        probes = buildCommands();
        pipeline = buildConfig();
    }

    @Override
    public ImagingSession createSession(Config wireFormat) {
        ProbeSession2 session = new ProbeSession2(wireFormat);
        // Each session gets a newly built graph, so parameter changes in one session do not reach
        // another or the device's pipeline.
        final ResultRegistry paramRegister = ResultRegistry.fromPipeline(buildConfig());
        session.setParameterStore(paramRegister);
        session.setPhaseTable(phaseTable);
        session.device = this;

        return session;
    }

    @Override
    public Config createTransport() {
        return new TcpClientChannel("192.168.1.1");
    }

    /**
     * Combines four parts into one graph: a wireless channel config labelled with a module type
     * and the id resolved from the full name, an automatic control, a probe selector with its
     * profile factory, and a flagged ProbeConfig2.
     */
    public ParamGraph buildConfig() {
        List indexList = new ArrayList();
        // Index 0 selects the first, and here the only, probe entry.
        indexList.add(0);
        ProbeNode control = new CommandParam(true, false, this.probes, indexList);
        ProfileFactory profileFactory = new ProfileFactory();
        control.addChild(profileFactory);
        // Maps the first probe's entry name to the TRANS_A link kind, so probes must not be empty.
        profileFactory.put(((ProbeEntry) probes.get(0)).entryName, LinkTable.LinkKind.TRANS_A.toString());

        AutoControl autoControl = new AutoControl(true, true, false);

        return ParamGraph.of(new WifiChannelConfig(true, false, ProbeConstants.ModuleType.WIFI_MODUAL_3235.toString(), resolveId(name)), autoControl, control, ProbeConfig2.createWithFlags(true, false));
    }

    List buildCommands() {
        // The key has the form "<wifi type>.<probe name>.<TRANS_A label>", and the entry's imaging
        // key adds one more suffix to it.
        String probe_key = ProbeType.PROBE_WIFI + "." + getProbeName() + "." + ProbeEntry.EntryKey.TRANS_A.toString();

        List dp = new ArrayList();
        dp.add(createProbeInfo(probe_key));
        return dp;
    }

    /**
     * Builds the imaging profile under the given key, enables its compound node if it has one, and
     * attaches a frame processor that covers decoding, enhancement, scan conversion, calibration,
     * output and filtering.
     */
    ProbeConfig3 buildImagingSetup(String probe_key2) {
        CameraParams.SensorParams sensorParam = new CameraParams.SensorParams();
        sensorParam.clockRate = 100000;
        sensorParam.angleLimit = MathUtil.ratioToAngle(51.2f);
        sensorParam.invert = true;
        sensorParam.angleDeg = 51.2f;
        sensorParam.sampleCount = 256;
        sensorParam.lineCount = 512;
        //---------------------------------------------------------
        sensorParam.freqTable[0] = 20000000;
        sensorParam.freqTable[1] = 13333333;
        sensorParam.freqTable[2] = 10000000;
        sensorParam.freqTable[3] = 6666666.5f;
        //---------------------------------------------------------
        sensorParam.divTable[0] = 502;
        sensorParam.divTable[1] = 502;
        sensorParam.divTable[2] = 502;
        sensorParam.divTable[3] = 502;
        //---------------------------------------------------------
        sensorParam.gainTable[0] = 20;
        sensorParam.gainTable[1] = 30;
        sensorParam.gainTable[2] = 40;
        sensorParam.gainTable[3] = 60;
        //---------------------------------------------------------
        sensorParam.pulseFreq = 40000000;
        //---------------------------------------------------------
        sensorParam.stepTable[0] = 2;
        sensorParam.stepTable[1] = 3;
        sensorParam.stepTable[2] = 4;
        sensorParam.stepTable[3] = 6;
        //---------------------------------------------------------
        sensorParam.curve=new CurveBuilder(5).build();

        CameraParams.AutoExposureParams autoExposureParam = new CameraParams.AutoExposureParams();
        autoExposureParam.meteringMode = 1;
        autoExposureParam.sampleMode = 2;
        //------------------------------------------------------------
        autoExposureParam.curveA[0][0] = 10;
        autoExposureParam.curveA[0][1] = 20;
        autoExposureParam.curveA[1][0] = 10;
        autoExposureParam.curveA[1][1] = 30;
        autoExposureParam.curveA[2][0] = 15;
        autoExposureParam.curveA[2][1] = 40;
        autoExposureParam.curveA[3][0] = 15;
        autoExposureParam.curveA[3][1] = 70;
        //------------------------------------------------------------
        autoExposureParam.pointCount = 2;
        //------------------------------------------------------------
        autoExposureParam.curveB[0][0] = 10;
        autoExposureParam.curveB[0][1] = 20;
        autoExposureParam.curveB[1][0] = 10;
        autoExposureParam.curveB[1][1] = 25;
        autoExposureParam.curveB[2][0] = 15;
        autoExposureParam.curveB[2][1] = 30;
        autoExposureParam.curveB[3][0] = 15;
        autoExposureParam.curveB[3][1] = 40;
        //------------------------------------------------------------
        autoExposureParam.targetLevel = 6.5f;
        autoExposureParam.maxGain = 8.0f;
        autoExposureParam.stepCount = 3;
        // These three steps equal the three non-zero outputs of PhaseValueMapper: 0, 7 and -7.
        autoExposureParam.gainSteps[0] = 0;
        autoExposureParam.gainSteps[1] = 7;
        autoExposureParam.gainSteps[2] = -7;

        CameraParams.BModeParams bModeParam = new CameraParams.BModeParams();
        bModeParam.sweepCount = 1;
        bModeParam.sweepStep = 4;
        //------------------------------------------------------------------
        bModeParam.levelTable[0] = 10;
        bModeParam.levelTable[1] = 20;
        bModeParam.levelTable[2] = 30;
        bModeParam.levelTable[3] = 50;
        //------------------------------------------------------------
        bModeParam.sampleSpan = 10;
        bModeParam.blockSize = 16;
        // Derived from the line count, so here 512 / 2 = 256.
        bModeParam.lineHalf = sensorParam.lineCount / 2;
        bModeParam.filterLength = 16;
        bModeParam.frameSize = 64;
        bModeParam.decimation = 4;
        //------------------------------------------------------------
        bModeParam.prfTable[0] = 1250;
        bModeParam.prfTable[1] = 2000;
        bModeParam.prfTable[2] = 3200;
        bModeParam.prfTable[3] = 4000;
        //------------------------------------------------------------
        bModeParam.gainBoost = 5.0f;
        bModeParam.tapCount = 16;
        bModeParam.spatialPasses = 5;
        //------------------------------------------------------------
        bModeParam.steerAngles[0] = 0;
        bModeParam.steerAngles[1] = 7;
        bModeParam.steerAngles[2] = 12;
        bModeParam.steerAngles[3] = -7;
        bModeParam.steerAngles[4] = -12;
        //------------------------------------------------------------
        bModeParam.smoothShift = 4;
        //------------------------------------------------------------
        bModeParam.weightTable[0] = 10;
        bModeParam.weightTable[1] = 20;
        bModeParam.weightTable[2] = 30;
        bModeParam.weightTable[3] = 50;
        bModeParam.weightCount = 4;
        bModeParam.prfValues[0] = 1250;
        bModeParam.prfValues[1] = 2000;
        bModeParam.prfValues[2] = 3200;
        bModeParam.prfValues[3] = 4000;
        bModeParam.historyLength = 8;
        bModeParam.thresholdDb = 8.0f;
        bModeParam.compoundSize = 5;
        bModeParam.steerTable[0] = 0;
        bModeParam.steerTable[1] = 7;
        bModeParam.steerTable[2] = 12;
        bModeParam.steerTable[3] = -7;
        bModeParam.steerTable[4] = -12;
        bModeParam.steerCount = 3;
        bModeParam.filterTaps[0] = 255;
        bModeParam.filterTaps[1] = 128;
        bModeParam.filterTaps[2] = 64;
        bModeParam.enableLowPass = true;
        bModeParam.enableSmooth = true;
        //-----------------------------------------------------------------------
        CameraParams.DisplayParams displayParams = new CameraParams.DisplayParams();
        displayParams.imageWidth = 256;
        displayParams.imageHeight = 256;
        displayParams.lineStep = 32;
        displayParams.fullWidth = 256;
        displayParams.stepSize = 32;
        //---------------------------------------------------------------------

        CameraParams cameraParams = new CameraParams();
        cameraParams.sensor = sensorParam;
        cameraParams.sensorOn = true;
        cameraParams.autoExposure = autoExposureParam;
        cameraParams.autoExposureOn = true;
        cameraParams.bMode = bModeParam;
        cameraParams.bModeOn = true;
        cameraParams.display = displayParams;
        cameraParams.displayOn = true;
        ProbeConfig3 uceb = cameraParams.buildProfile(probe_key2);
        // Enable the compound imaging target if the profile provides one
        ProbeNode apNode = (ProbeNode) uceb.mode.nodes.get(ProbeConstants.ImageFeature.COMPOUND.toString());
        if (apNode != null) {
            // The target is cast to ApertureItem, so a compound node must hold that type whenever
            // it has a target.
            if ((apNode.getTarget()) != null) {
                ((ApertureItem) apNode.getTarget()).setEnabled(true);
            }
        }
        FrameProcessor2 decodeLevels = new app.probe.FrameProcessor2();
        ImageSizeUtil prfValues = new ImageSizeUtil();
        // Frame sizes are set per scan mode: B and BM use the image width with 0, BC and BP the
        // height with 32, and BD the full width with 32. All of them are 256 wide here.
        prfValues.put(ProbeConstants.ScanMode.MODE_B.toString(), sensorParam.lineCount,
                displayParams.imageWidth, 0);
        prfValues.put(ProbeConstants.ScanMode.MODE_BM.toString(), sensorParam.lineCount,
                displayParams.imageWidth, 0);
        prfValues.put(ProbeConstants.ScanMode.MODE_BC.toString(), sensorParam.lineCount,
                displayParams.imageHeight, 32);
        prfValues.put(ProbeConstants.ScanMode.MODE_BP.toString(), sensorParam.lineCount,
                displayParams.imageHeight, 32);
        prfValues.put(ProbeConstants.ScanMode.MODE_BD.toString(), sensorParam.lineCount,
                displayParams.fullWidth, 32);
        decodeLevels.decoder = prfValues;
        EncoderSettings encoderSettings = new  EncoderSettings();
        // One settings object feeds both the enhancer and the scan converter, so a change to it
        // reaches both.
        decodeLevels.imageEnhancer = ParamTransform.wrap(encoderSettings);
        decodeLevels.scanConverter = ProcessorWrapper.wrap(encoderSettings);
        decodeLevels.outputWriter = new Calibrator();
        decodeLevels.outputSink = angleTable;
        decodeLevels.spatialFilter = new SwitchableEnhancer(0);
        CompounderRegistry compounder = new CompounderRegistry();
        float scale = 0;
        float centerFreq[] = new float[4];
        for (int i = 0; i < 4; ++i) {
            // Each entry is 770000 divided by the matching frequency. For example, 770000 /
            // 20000000 = 0.0385 for the first, and 770000 / 10000000 = 0.077 for the third.
            scale = (float) (770000.0 / sensorParam.freqTable[i]);
            centerFreq[i] = scale;
        }
        float startFreq = 7;
        // The two banks differ only in their first argument, the sample count versus the image
        // width, both 256 here.
        ChannelFilterBank masterFilter = new ChannelFilterBank(sensorParam.sampleCount, sensorParam.lineCount, sensorParam.clockRate, sensorParam.angleLimit, startFreq, centerFreq, 1.0f);
        ChannelFilterBank modeFilter = new ChannelFilterBank(displayParams.imageWidth, sensorParam.lineCount, sensorParam.clockRate, sensorParam.angleLimit, startFreq, centerFreq, 1.0f);
        compounder.registerMaster(masterFilter);
        // B and BM share one filter-bank instance, while the master bank is registered separately.
        compounder.register(modeFilter, ProbeConstants.ScanMode.MODE_B.toString());
        compounder.register(modeFilter, ProbeConstants.ScanMode.MODE_BM.toString());
        decodeLevels.compoundFilter = compounder;
        uceb.engine = decodeLevels;
        return uceb;
    }

    ProbeEntry createProbeInfo(String probeKey) {
        // The imaging profile is keyed with the DEFAULT suffix, while the returned entry keeps the
        // bare probe key.
        String key = probeKey + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();
        ProbeConfig3 uceb = buildImagingSetup(key);
        ParamGraph mode = uceb.mode;
        List uceb_value = new ArrayList();
        uceb_value.add(uceb);


        // Wraps the single imaging config in a channel group, and binds a focus control to that
        // same config's mode graph.
        ProbeNode newControl = new ChannelGroup(true, false, uceb_value, false);
        FocusControl2 focusPieceConfigParam = new FocusControl2();
        focusPieceConfigParam.bind(mode, FocusControl2.BindKind.DEFAULT.toString());
        newControl.addChild(focusPieceConfigParam);
        ParamGraph uts = ParamGraph.of(newControl);
        return new ProbeEntry(probeKey, uts, uceb);
    }

    /**
     * Returns a non-zero value only for row 0, chosen by the low four bits of j.
     */
    static class PhaseValueMapper implements GainCurve {
        @Override
        public float valueFor(int i, int j) {
            if (i == 0) {
                // For example, j = 0x12 keeps 2 and yields -7.0, while j = 0x11 yields 7.0.
                int id = j & 15;
                if (id == 1) {
                    return 7.0f;
                } else if (id == 2) {
                    return -7.0f;
                }
            }
            return 0.0f;
        }
    }

    /**
     * Turns a steering angle back into its index in the steer table, and returns 0 for anything
     * unmatched, straight steering included.
     */
    static class AngleIndexMapper implements ToneMapper {
        @Override
        public int toLevelIndex(float angle, int index) {
            // A tolerance of 0.1 absorbs float error, so 6.95 still maps to 1, while 6.85 falls
            // through to 0.
            if (Math.abs(angle - 7.0F) <= 0.1D) {
                return 1;
            }
            if (Math.abs(angle - 12.0F) <= 0.1D) {
                return 2;
            }
            if (Math.abs(angle + 7.0F) <= 0.1D) {
                return 3;
            }
            if (Math.abs(angle + 12.0F) <= 0.1D) {
                return 4;
            }
            return 0;
        }
    }
}
