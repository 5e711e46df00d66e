/*
 * Fixed parameter profile labelled WMP: 128 pulses of 512 lines, four-step limits and thresholds,
 * unit divisors, a lookup table from ArcFactory.buildTable, and six named exam presets.
 */
package app.device;

public class WmpPreset extends DeviceProfileBase {

    public WmpPreset(String id) {
        super(id);
        setLabelPrefix("WMP");
        params.scaleFactor = 16;
        params.baseScale = 2222222;
        params.lineCount = 512;
        params.pulseCount = 128;
        params.limits[0] = 280;
        params.limits[1] = 392;
        params.limits[2] = 450;
        params.limits[3] = 512;
        params.depthScale = 1.3962634f;
        params.offset = 0f;
        params.enhanced = false;
        params.thresholds[0] = 100;
        params.thresholds[1] = 140;
        params.thresholds[2] = 160;
        params.thresholds[3] = 180;
        params.lookupTable = ArcFactory.getInstance().buildTable(1.0f);
        params.divisors[0] = 1;
        params.divisors[1] = 1;
        params.divisors[2] = 1;
        params.divisors[3] = 1;
        // Each exam name maps to a gain and a zoom, written with single-quoted JSON.
        setPresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
    }
}
