/*
 * WSP profile on DeviceProfileBase with a depthScale of 78 degrees in radians, about 1.361, a
 * buildTable(1.3f) lookup table, all four limits at 512 and divisors rising from 11 to 25.
 */
package app.device;

public class WspPresetProbe extends DeviceProfileBase {

	public WspPresetProbe(String name) {
		super(name);
		setLabelPrefix("WSP");
		
		params.scaleFactor = 41;
		params.depthScale = (float)(78 * Math.PI / 180);
		params.enhanced = false;
		params.offset = 0;
		params.pulseCount = 128;
		params.lineCount = 512;
		
		int lut[] = ArcFactory.getInstance().buildTable(1.3f);
		
		params.limits[0] = 512;
		params.limits[1] = 512;
		params.limits[2] = 512;
		params.limits[3] = 512;
		
		params.thresholds[0] = 90;
		params.thresholds[1] = 120;
		params.thresholds[2] = 160;
		params.thresholds[3] = 200;
		
		params.lookupTable = lut;
		params.baseScale = 50000000;
		
		params.divisors[0] = 11;
		params.divisors[1] = 16;
		params.divisors[2] = 20;
		params.divisors[3] = 25;
		
		// Same six gain and zoom presets as the WMP profiles.
		setPresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
	}
}
