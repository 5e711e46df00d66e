/*
 * Describes a Wifi probe device with two transducer entries, each pairing a DEFAULT profile with a
 * BUILD_IN_PA profile. The constructor parses the device name, then builds entry A from profiles A
 * and B and entry B from profiles C and D. It builds the root graph last, because buildRootProfile
 * reads both entries by index. Each profile builder fills sensor, auto-exposure and B-mode
 * parameter sets, turns them into a ProbeConfig3 through CameraParams.build, and attaches a
 * VhDetector processing chain. Each new session gets a freshly built root graph as its parameter
 * store, and a gain curve that offsets two sample indices.
 */
package app.probe;

import app.enhance.SwitchableEnhancer;
import java.util.ArrayList;
import java.util.List;

/**
 功能：一体Wifi探头参数
 */


public class WifiProbeDevice5 extends ProbeBase {


    public WifiProbeDevice5(String name) {

        // The name should contain a space. For "W5 A12", pos is 2, variant is 'A', and productName
        // is "E85" plus "2". Without a space, pos is -1, so variant becomes the first character.
        // Names too short for either index throw StringIndexOutOfBoundsException.
        int pos = name.indexOf(" ");
        productName = "E85" + name.substring(pos+3);
        model = "E8500";
        variant = name.charAt(pos+1);
        deviceName = name;

        // Each key joins the Wifi probe type, the device tag and the entry kind with dots. The
        // pair builders append a config kind to it.
        String Akey = ProbeType.PROBE_WIFI.toString() + "." + getDeviceTag() + "." + ProbeEntry.EntryKey.TRANS_A.toString();
        String Bkey = ProbeType.PROBE_WIFI.toString() + "." + getDeviceTag() + "." + ProbeEntry.EntryKey.TRANS_B.toString();

        ProbeEntry piC1 = buildPairA(Akey);
        ProbeEntry piC2 = buildPairB(Bkey);

        // Order matters: index 0 holds entry A and index 1 holds entry B, and buildRootProfile
        // reads them by those indices.
        entries = new ArrayList<ProbeEntry>();
        entries.add(piC1);
        entries.add(piC2);

        // This must run after entries is filled, otherwise buildRootProfile fails on entries.get.
        rootGraph = buildRootProfile();
    }

    /**
     * Builds the DEFAULT profile of entry A: a 512 by 128 sensor with flat 20 to 80 tables, scan
     * mode 2 and enhancer mode 1.
     */
    private ProbeConfig3 buildProfileA(String deviceModelKey) {


        CameraParams.SensorParams spS = new CameraParams.SensorParams();
        spS.focalLength = 20;
        // 110 degrees converted to radians, about 1.9199.
        spS.angle = 110f * (float) Math.PI / 180f;
        spS.mirrored = false;
        spS.height = 128;
        spS.width = 512;

        // The four pixel clocks are about 6.667e6, 4.444e6, 3.333e6 and 2.5e6.
        spS.pixelClock[0] = 1e8f / 15f;
        spS.pixelClock[1] = 4e7f / 9f;
        spS.pixelClock[2] = 1e8f / 30f;
        spS.pixelClock[3] = 1e8f / 40f;

        spS.lineCount[0] = 512;
        spS.lineCount[1] = 512;
        spS.lineCount[2] = 512;
        spS.lineCount[3] = 512;

        spS.rates[0] = 60f;
        spS.rates[1] = 90f;
        spS.rates[2] = 120f;
        spS.rates[3] = 160f;

        spS.maxFrequency = 4e7f;

        spS.txCycles[0] = 6;
        spS.txCycles[1] = 9;
        spS.txCycles[2] = 12;
        spS.txCycles[3] = 16;

        // CurveBuilder must return at least 256 floats and spS.curve must hold 256. Otherwise
        // arraycopy throws IndexOutOfBoundsException.
        float[] views = new CurveBuilder(5).build();
        System.arraycopy(views, 0, spS.curve, 0, 256);

        CameraParams.AutoExposureParams aeS = new CameraParams.AutoExposureParams();
        aeS.meteringMode = 1;
        aeS.sampleCount = 1;
        aeS.exposureTable[0][0] = 20;
        aeS.exposureTable[1][0] = 40;
        aeS.exposureTable[2][0] = 60;
        aeS.exposureTable[3][0] = 80;

        aeS.gainMode = 1;
        aeS.gainTable[0][0] = 20;
        aeS.gainTable[1][0] = 40;
        aeS.gainTable[2][0] = 60;
        aeS.gainTable[3][0] = 80;

        aeS.priority = 1;
        aeS.zones[0] = 0;
        aeS.minExposure = 5f;
        aeS.maxExposure = 6.6f;

        CameraParams.BModeParams bmS = new CameraParams.BModeParams();
        bmS.mode = 1;
        bmS.depth = 4;
        bmS.gainTable[0] = 20;
        bmS.gainTable[1] = 40;
        bmS.gainTable[2] = 60;
        bmS.gainTable[3] = 80;

        bmS.frameCount = 20;
        bmS.lineCount = 16;
        // Integer arithmetic: 512 * 40 / 100 = 20480 / 100 = 204, so the fraction .8 is dropped.
        bmS.sampleWindow = spS.width * 40 / 100;

        bmS.groupSize = 16;
        bmS.bufferSize = 64;
        bmS.channelCount = 4;
        bmS.frequencies[0] = 1600;
        bmS.frequencies[1] = 2000;
        bmS.frequencies[2] = 3200;
        bmS.frequencies[3] = 4000;

        bmS.threshold = 5f;
        bmS.tapCount = 16;
        bmS.polarity = 1;

        bmS.offsets[0] = 0;
        bmS.bandCount = 4;
        bmS.levels[0] = 20;
        bmS.levels[1] = 40;
        bmS.levels[2] = 60;
        bmS.levels[3] = 80;

        bmS.levelCount = 4;
        bmS.clockRates[0] = 1600;
        bmS.clockRates[1] = 2500;
        bmS.clockRates[2] = 3200;
        bmS.clockRates[3] = 4000;

        bmS.bitWidth = 8;
        bmS.scale = 5f;
        bmS.sweepMode = 1;

        bmS.phases[0] = 0;
        bmS.order = 3;
        bmS.weights[0] = 255;
        bmS.weights[1] = 128;
        bmS.weights[2] = 64;

        bmS.invert = false;
        bmS.smooth = false;

        CameraParams backend = new CameraParams();
        backend.sensor = spS;
        backend.hasSensor = true;
        backend.autoExposure = aeS;
        backend.hasAutoExposure = true;
        backend.bMode = bmS;
        backend.hasBMode = true;

        // The parameter sets become a config keyed by deviceModelKey. The engine is attached to
        // the result only after it is built.
        ProbeConfig3 ipC = backend.build(deviceModelKey);

        VhDetector frame = new VhDetector();
        // The size comes from the sensor width and height set above, so editing them also changes
        // the frame source.
        frame.dataSource = ImageSizeUtil.compute(spS.width, spS.height, 32);

        // The encoder is fully configured before it is wrapped. compoundSource and frameWriter are
        // both built from this same EncoderSettings instance.
        EncoderSettings image = new EncoderSettings();
        image.setDepth(2);
        image.setScanMode(2);
        image.configure(false,-1);
        image.setCompressed(false);
        frame.compoundSource = ParamTransform.wrap(image);
        frame.frameWriter = ProcessorWrapper.wrap(image);
        frame.outputSink = new Calibrator();
        frame.mapper = new FrameEncoder();

        // Enhancer mode 1 here. Profile B uses 0.
        frame.imageEnhancer =new SwitchableEnhancer(1);

        ipC.engine = frame;

        return ipC;

    }

    /**
     * Builds the BUILD_IN_PA profile of entry A. It matches profile A in sensor size and timing,
     * but has zero focal length, flat 50 tables, higher B-mode frequencies, scan mode 3 with gain
     * 1, and enhancer mode 0.
     */
    private ProbeConfig3 buildProfileB(String deviceModelKey) {


        CameraParams.SensorParams spS = new CameraParams.SensorParams();
        spS.focalLength = 0;
        // Given directly in radians, about 80 degrees, where profile A computes its angle from
        // degrees.
        spS.angle = 1.3962634f;
        spS.mirrored = false;
        spS.height = 128;
        spS.width = 512;

        spS.pixelClock[0] = 1e8f / 15f;
        spS.pixelClock[1] = 4e7f / 9f;
        spS.pixelClock[2] = 1e8f / 30f;
        spS.pixelClock[3] = 1e8f / 40f;

        spS.lineCount[0] = 512;
        spS.lineCount[1] = 512;
        spS.lineCount[2] = 512;
        spS.lineCount[3] = 512;

        spS.rates[0] = 60f;
        spS.rates[1] = 90f;
        spS.rates[2] = 120f;
        spS.rates[3] = 160f;

        spS.maxFrequency = 4e7f;

        spS.txCycles[0] = 6;
        spS.txCycles[1] = 9;
        spS.txCycles[2] = 12;
        spS.txCycles[3] = 16;

        float[] views = new CurveBuilder(5).build();
        System.arraycopy(views, 0, spS.curve, 0, 256);

        CameraParams.AutoExposureParams aeS = new CameraParams.AutoExposureParams();
        aeS.meteringMode = 1;
        aeS.sampleCount = 1;
        // All four exposure and gain rows are the same 50, unlike the rising 20 to 80 steps of
        // profile A.
        aeS.exposureTable[0][0] = 50;
        aeS.exposureTable[1][0] = 50;
        aeS.exposureTable[2][0] = 50;
        aeS.exposureTable[3][0] = 50;

        aeS.gainMode = 1;
        aeS.gainTable[0][0] = 50;
        aeS.gainTable[1][0] = 50;
        aeS.gainTable[2][0] = 50;
        aeS.gainTable[3][0] = 50;

        aeS.priority = 1;
        aeS.zones[0] = 0;
        // The minimum exposure is 5.7 here, against 5 in profile A.
        aeS.minExposure = 5.7f;
        aeS.maxExposure = 6.6f;

        CameraParams.BModeParams bmS = new CameraParams.BModeParams();
        bmS.mode = 1;
        bmS.depth = 4;
        bmS.gainTable[0] = 50;
        bmS.gainTable[1] = 50;
        bmS.gainTable[2] = 50;
        bmS.gainTable[3] = 50;

        bmS.frameCount = 20;
        bmS.lineCount = 16;
        bmS.sampleWindow = spS.width * 40 / 100;

        bmS.groupSize = 16;
        bmS.bufferSize = 64;
        bmS.channelCount = 4;
        // B-mode frequencies run 2500 to 5000, above profile A's 1600 to 4000. The clock rates
        // stay the same.
        bmS.frequencies[0] = 2500;
        bmS.frequencies[1] = 3200;
        bmS.frequencies[2] = 4000;
        bmS.frequencies[3] = 5000;

        bmS.threshold = 5f;
        bmS.tapCount = 16;
        bmS.polarity = 1;

        bmS.offsets[0] = 0;
        bmS.bandCount = 4;
        bmS.levels[0] = 50;
        bmS.levels[1] = 50;
        bmS.levels[2] = 50;
        bmS.levels[3] = 50;

        bmS.levelCount = 4;
        bmS.clockRates[0] = 1600;
        bmS.clockRates[1] = 2500;
        bmS.clockRates[2] = 3200;
        bmS.clockRates[3] = 4000;

        bmS.bitWidth = 8;
        bmS.scale = 5f;
        bmS.sweepMode = 1;

        bmS.phases[0] = 0;
        bmS.order = 3;
        bmS.weights[0] = 255;
        bmS.weights[1] = 128;
        bmS.weights[2] = 64;

        bmS.invert = false;
        bmS.smooth = false;

        CameraParams backend = new CameraParams();
        backend.sensor = spS;
        backend.hasSensor = true;
        backend.autoExposure = aeS;
        backend.hasAutoExposure = true;
        backend.bMode = bmS;
        backend.hasBMode = true;

        ProbeConfig3 ipC = backend.build(deviceModelKey);

        VhDetector frame = new VhDetector();
        frame.dataSource = ImageSizeUtil.compute(spS.width, spS.height, 32);

        EncoderSettings image = new EncoderSettings();
        image.setDepth(2);
        // Scan mode 3 together with setGain(1), a call profile A does not make.
        image.setScanMode(3);
        image.setGain(1);
        image.configure(false,-1);
        image.setCompressed(false);
        frame.compoundSource = ParamTransform.wrap(image);
        frame.frameWriter = ProcessorWrapper.wrap(image);
        frame.outputSink = new Calibrator();
        frame.mapper = new FrameEncoder();

        // The only profile built with enhancer mode 0.
        frame.imageEnhancer =new SwitchableEnhancer(0);

        ipC.engine = frame;

        return ipC;

    }


    /**
     * Builds the DEFAULT profile of entry B. It has a taller 512 by 256 sensor, slower pixel
     * clocks, lower rates and cycle counts, two samples, 12 to 40 tables and a 6.6 threshold and
     * scale.
     */
    private ProbeConfig3 buildProfileC(String deviceModelKey) {

        CameraParams.SensorParams spS = new CameraParams.SensorParams();
        spS.focalLength = 13;
        // Given directly in radians, about 113 degrees.
        spS.angle = 1.972222f;
        spS.mirrored = false;
        // Twice the 128 rows of the other profiles, so ImageSizeUtil receives 512 by 256.
        spS.height = 256;
        spS.width = 512;

        // The four clocks are about 1.333e7, 8e6, 5.714e6 and 4.444e6.
        spS.pixelClock[0] = 1e8f / 7.5f;
        spS.pixelClock[1] = 1e8f / 12.5f;
        spS.pixelClock[2] = 1e8f / 17.5f;
        spS.pixelClock[3] = 1e8f / 22.5f;

        spS.lineCount[0] = 512;
        spS.lineCount[1] = 512;
        spS.lineCount[2] = 512;
        spS.lineCount[3] = 512;

        spS.rates[0] = 30f;
        spS.rates[1] = 50f;
        spS.rates[2] = 60f;
        spS.rates[3] = 90f;

        spS.maxFrequency = 4e7f;

        spS.txCycles[0] = 3;
        spS.txCycles[1] = 5;
        spS.txCycles[2] = 7;
        spS.txCycles[3] = 9;

        float[] views = new CurveBuilder(5).build();
        System.arraycopy(views, 0, spS.curve, 0, 256);

        CameraParams.AutoExposureParams aeS = new CameraParams.AutoExposureParams();
        aeS.meteringMode = 1;
        // Two samples, where every other profile here uses one.
        aeS.sampleCount = 2;
        aeS.exposureTable[0][0] = 12;
        aeS.exposureTable[1][0] = 20;
        aeS.exposureTable[2][0] = 30;
        aeS.exposureTable[3][0] = 40;

        aeS.gainMode = 1;
        aeS.gainTable[0][0] = 12;
        aeS.gainTable[1][0] = 20;
        aeS.gainTable[2][0] = 30;
        aeS.gainTable[3][0] = 40;

        aeS.minExposure = 8f;
        aeS.maxExposure = 10f;
        aeS.priority = 1;
        aeS.zones[0] = 0;

        CameraParams.BModeParams bmS = new CameraParams.BModeParams();
        bmS.mode = 1;
        bmS.depth = 4;
        bmS.gainTable[0] = 12;
        bmS.gainTable[1] = 20;
        bmS.gainTable[2] = 30;
        bmS.gainTable[3] = 40;

        bmS.frameCount = 20;
        bmS.lineCount = 16;
        // Still 204, because width stays 512.
        bmS.sampleWindow = spS.width * 40 / 100;

        bmS.groupSize = 16;
        bmS.bufferSize = 64;
        bmS.channelCount = 4;
        bmS.frequencies[0] = 1250;
        bmS.frequencies[1] = 1600;
        bmS.frequencies[2] = 3200;
        bmS.frequencies[3] = 4000;

        bmS.threshold = 6.6f;
        bmS.tapCount = 16;
        bmS.polarity = 1;

        bmS.offsets[0] = 0;
        bmS.bandCount = 4;
        bmS.levels[0] = 12;
        bmS.levels[1] = 20;
        bmS.levels[2] = 30;
        bmS.levels[3] = 40;

        bmS.levelCount = 4;
        bmS.clockRates[0] = 1250;
        bmS.clockRates[1] = 2000;
        bmS.clockRates[2] = 3200;
        bmS.clockRates[3] = 4000;

        bmS.bitWidth = 8;
        bmS.scale = 6.6f;
        bmS.sweepMode = 1;

        bmS.phases[0] = 0;
        bmS.order = 3;
        bmS.weights[0] = 255;
        bmS.weights[1] = 128;
        bmS.weights[2] = 64;

        bmS.invert = false;
        bmS.smooth = false;

        CameraParams backend = new CameraParams();
        backend.sensor = spS;
        backend.hasSensor = true;
        backend.autoExposure = aeS;
        backend.hasAutoExposure = true;
        backend.bMode = bmS;
        backend.hasBMode = true;

        ProbeConfig3 ipC = backend.build(deviceModelKey);

        VhDetector frame = new VhDetector();
        frame.dataSource = ImageSizeUtil.compute(spS.width, spS.height, 32);

        EncoderSettings image = new EncoderSettings();
        image.setDepth(2);
        image.setScanMode(2);
        image.configure(false,-1);
        image.setCompressed(false);
        frame.compoundSource = ParamTransform.wrap(image);
        frame.frameWriter = ProcessorWrapper.wrap(image);
        frame.outputSink = new Calibrator();
        frame.mapper = new FrameEncoder();

        frame.imageEnhancer =new SwitchableEnhancer(1);

        ipC.engine = frame;

        return ipC;

    }

    /**
     * Builds the BUILD_IN_PA profile of entry B. It matches profile C except for height 128, a
     * smaller angle, a third rate of 70, one sample, and scan mode 3 with gain 1.
     */
    private ProbeConfig3 buildProfileD(String deviceModelKey) {


        CameraParams.SensorParams spS = new CameraParams.SensorParams();
        spS.focalLength = 13;
        // Half of profile C's 1.972222 radians.
        spS.angle = 0.98611104f;
        spS.mirrored = false;
        spS.height = 128;
        spS.width = 512;

        spS.pixelClock[0] = 1e8f / 7.5f;
        spS.pixelClock[1] = 1e8f / 12.5f;
        spS.pixelClock[2] = 1e8f / 17.5f;
        spS.pixelClock[3] = 1e8f / 22.5f;

        spS.lineCount[0] = 512;
        spS.lineCount[1] = 512;
        spS.lineCount[2] = 512;
        spS.lineCount[3] = 512;

        spS.rates[0] = 30f;
        spS.rates[1] = 50f;
        // 70 where profile C uses 60.
        spS.rates[2] = 70f;
        spS.rates[3] = 90f;

        spS.maxFrequency = 4e7f;

        spS.txCycles[0] = 3;
        spS.txCycles[1] = 5;
        spS.txCycles[2] = 7;
        spS.txCycles[3] = 9;

        float[] views = new CurveBuilder(5).build();
        System.arraycopy(views, 0, spS.curve, 0, 256);

        CameraParams.AutoExposureParams aeS = new CameraParams.AutoExposureParams();
        aeS.meteringMode = 1;
        aeS.sampleCount = 1;
        aeS.exposureTable[0][0] = 12;
        aeS.exposureTable[1][0] = 20;
        aeS.exposureTable[2][0] = 30;
        aeS.exposureTable[3][0] = 40;

        aeS.gainMode = 1;
        aeS.gainTable[0][0] = 12;
        aeS.gainTable[1][0] = 20;
        aeS.gainTable[2][0] = 30;
        aeS.gainTable[3][0] = 40;

        aeS.priority = 1;
        aeS.zones[0] = 0;
        aeS.minExposure = 8f;
        aeS.maxExposure = 10f;

        CameraParams.BModeParams bmS = new CameraParams.BModeParams();
        bmS.mode = 1;
        bmS.depth = 4;
        bmS.gainTable[0] = 12;
        bmS.gainTable[1] = 20;
        bmS.gainTable[2] = 30;
        bmS.gainTable[3] = 40;

        bmS.frameCount = 20;
        bmS.lineCount = 16;
        bmS.sampleWindow = spS.width * 40 / 100;

        bmS.groupSize = 16;
        bmS.bufferSize = 64;
        bmS.channelCount = 4;
        bmS.frequencies[0] = 1250;
        bmS.frequencies[1] = 1600;
        bmS.frequencies[2] = 3200;
        bmS.frequencies[3] = 4000;

        bmS.threshold = 6.6f;
        bmS.tapCount = 16;
        bmS.polarity = 1;

        bmS.offsets[0] = 0;
        bmS.bandCount = 4;
        bmS.levels[0] = 12;
        bmS.levels[1] = 20;
        bmS.levels[2] = 30;
        bmS.levels[3] = 40;

        bmS.levelCount = 4;
        bmS.clockRates[0] = 1250;
        bmS.clockRates[1] = 2000;
        bmS.clockRates[2] = 3200;
        bmS.clockRates[3] = 4000;

        bmS.bitWidth = 8;
        bmS.scale = 6.6f;
        bmS.sweepMode = 1;

        bmS.phases[0] = 0;
        bmS.order = 3;
        bmS.weights[0] = 255;
        bmS.weights[1] = 128;
        bmS.weights[2] = 64;

        bmS.invert = false;
        bmS.smooth = false;

        CameraParams backend = new CameraParams();
        backend.sensor = spS;
        backend.hasSensor = true;
        backend.autoExposure = aeS;
        backend.hasAutoExposure = true;
        backend.bMode = bmS;
        backend.hasBMode = true;

        ProbeConfig3 ipC = backend.build(deviceModelKey);

        VhDetector frame = new VhDetector();
        frame.dataSource = ImageSizeUtil.compute(spS.width, spS.height, 32);

        EncoderSettings image = new EncoderSettings();
        image.setDepth(2);
        // Scan mode 3 with gain 1 as in profile B, but the enhancer below stays at mode 1, unlike
        // profile B.
        image.setScanMode(3);
        image.setGain(1);
        image.configure(false,-1);
        image.setCompressed(false);
        frame.compoundSource = ParamTransform.wrap(image);
        frame.frameWriter = ProcessorWrapper.wrap(image);
        frame.outputSink = new Calibrator();
        frame.mapper = new FrameEncoder();

        frame.imageEnhancer =new SwitchableEnhancer(1);

        ipC.engine = frame;

        return ipC;

    }

    /**
     * Builds entry A from profiles A and B. The two configs are keyed as pairKey plus ".DEFAULT"
     * or ".BUILD_IN_PA" kind names. They are grouped in that order, and their mode graphs are
     * bound by kind under one focus control.
     */
    private ProbeEntry buildPairA(String pairKey) {

        String routeDef = pairKey + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        String routePA = pairKey + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();

        ProbeConfig3 ctxDef = buildProfileA(routeDef);
        ProbeConfig3 ctxPA = buildProfileB(routePA);

        // Each config's mode graph is read after CameraParams.build has produced the config.
        ParamGraph nodeDef = ctxDef.mode;
        ParamGraph nodePA = ctxPA.mode;

        // The default config is first and the BUILD_IN_PA config second. The ProbeEntry below
        // takes them in the same order.
        List<ProbeConfig3> channelList = new ArrayList<>();
        channelList.add(ctxDef);
        channelList.add(ctxPA);

        ProbeNode paramNode = new ChannelGroup(true, false, channelList, false);

        {
            FocusControl2 node = new FocusControl2();
            // Each mode graph is bound under the kind name matching the config it came from.
            node.bind(nodeDef, FocusControl2.BindKind.DEFAULT.toString());
            node.bind(nodePA, FocusControl2.BindKind.BUILD_IN_PA.toString());
            paramNode.addChild(node);
        }

        // The graph wraps the group together with its focus-control child.
        ParamGraph grapha = ParamGraph.of(paramNode);
        ProbeEntry pinfo = new ProbeEntry(pairKey, grapha, ctxDef, ctxPA);

        return pinfo;
    }

    /**
     * Same steps as buildPairA, but with profiles C and D.
     */
    private ProbeEntry buildPairB(String pairKey) {

        String routeDef = pairKey + "." + ProbeConfig3.ConfigKind.DEFAULT.toString();
        String routePA = pairKey + "." + ProbeConfig3.ConfigKind.BUILD_IN_PA.toString();

        ProbeConfig3 ctxDef = buildProfileC(routeDef);
        ProbeConfig3 ctxPA = buildProfileD(routePA);

        ParamGraph nodeDef = ctxDef.mode;
        ParamGraph nodePA = ctxPA.mode;

        List<ProbeConfig3> channelList = new ArrayList<>();
        channelList.add(ctxDef);
        channelList.add(ctxPA);

        ProbeNode paramNode = new ChannelGroup(true, false, channelList, false);

        {
            FocusControl2 node = new FocusControl2();
            node.bind(nodeDef, FocusControl2.BindKind.DEFAULT.toString());
            node.bind(nodePA, FocusControl2.BindKind.BUILD_IN_PA.toString());
            paramNode.addChild(node);
        }

        ParamGraph grapha = ParamGraph.of(paramNode);
        ProbeEntry pinfo = new ProbeEntry(pairKey, grapha, ctxDef, ctxPA);

        return pinfo;
    }



    /**
     * 功能：创建ImagingSession
     */

    @Override
    public ImagingSession createSessionFor(Config config) {

        // Every call builds a new session with its own store, gain settings and encoder.
        ProbeSession session = new ProbeSession(config);

        // buildRootProfile is called again here, so the store gets a new root graph, not the
        // rootGraph made in the constructor. It needs entries to hold two items.
        session.setParameterStore(ResultRegistry.fromPipeline(buildRootProfile()));

        GainSettings set = new GainSettings();
        set.enabled = true;

        // The gain function offsets only sample indices 129 and 131; see OffsetTable.
        set.gainFunction = new OffsetTable();
        session.setGainSettings(set);

        session.config = new FrameEncoder();

        // The device is set on the session after its store and settings are in place.
        session.setProbe(this);

        return session;
    }

    @Override
    protected Config createAddress() {

        // Always returns a TCP link to a fixed host string.
        return new TcpLink("203.0.113.1");
    }

    /**
     * Puts an option list over entries, with a link table routing TRANS_A to entry A's graph and
     * TRANS_B to entry B's graph. It then joins the Wifi channel config, the auto control and that
     * list into one graph.
     */
    protected ParamGraph buildRootProfile() {

        ProbeNode root = new OptionListParam(true, true, entries, 0);


        // Routes TRANS_A and TRANS_B to the two probe entries.
        LinkTable link = new LinkTable();
        root.addChild(link);
        // nodeDef and nodePA hold the graphs of entries A and B, not default and BUILD_IN_PA
        // profiles. Fewer than two entries throws IndexOutOfBoundsException.
        ParamGraph nodeDef = entries.get(0).graph;
        ParamGraph nodePA = entries.get(1).graph;

        link.addRoute(nodeDef, LinkTable.LinkKind.TRANS_A.toString());
        link.addRoute(nodePA, LinkTable.LinkKind.TRANS_B.toString());


        AutoControl action = new AutoControl(true,true,false);

        // The module comes from the fixed 3235 module type and from the module that ProbeBase
        // resolves for deviceName.
        ProbeNode channel = new WifiChannelConfig(true,false,ProbeConstants.ModuleType.WIFI_MODUAL_3235.toString(),ProbeBase.resolveModule(deviceName));

        // The graph parts are passed in the order channel, action, root.
        return ParamGraph.of(channel,action,root);
    }

    /**
     * The offset depends only on sample; lineIndex is ignored.
     */
    static class OffsetTable implements GainCurve {
        @Override
        public float offsetFor(int lineIndex, int sample) {
            // Sample 129 gives +7, sample 131 gives -7, and any other sample, such as 130, gives
            // 0.
            return (sample == 129) ? 7f : (sample == 131) ? -7f : 0f;
        }
    }
}
