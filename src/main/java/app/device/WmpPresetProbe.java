/*
 * WMP profile on ConvexProbeBase with 128 pulses, 512 lines, a depthScale of 80 degrees in radians
 * and a lookup table from buildTable(1.0f).
 */
package app.device;

public class WmpPresetProbe extends ConvexProbeBase {

	public WmpPresetProbe(String name) {
		super(name);
		setLabelPrefix("WMP");
		
		params.scaleFactor = 16f;
		params.depthScale = (float)(80 * Math.PI / 180);
		params.enhanced = false;
		params.offset = 0;
		params.pulseCount = 128;
		params.lineCount = 512;
		
		int lut[] = ArcFactory.getInstance().buildTable(1.0f);
		
		params.limits[0] = 280;
		params.limits[1] = 392;
		params.limits[2] = 450;
		params.limits[3] = 512;
		
		params.thresholds[0] = 100;
		params.thresholds[1] = 140;
		params.thresholds[2] = 160;
		params.thresholds[3] = 180;
		
		params.lookupTable = lut;
		params.baseScale = 2.222222E6F;
		
		params.divisors[0] = 1;
		params.divisors[1] = 1;
		params.divisors[2] = 1;
		params.divisors[3] = 1;
		
		// Six named presets, each setting a gain and a zoom; abdomen uses the highest gain, 80,
		// and kidney the lowest, 40.
		setPresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
	}
}
