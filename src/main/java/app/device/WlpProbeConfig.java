/*
 * Configures a probe labelled WLP with fixed scan parameters: 128 pulses, 512 lines, four equal
 * limits of 512, rising thresholds 40 to 100, divisors 5 to 13, and an arc table built with 1.3.
 * Presets give gain and zoom per exam type; for example, thyroid uses gain 80 and zoom 3.
 */
package app.device;

public class WlpProbeConfig extends ProbeConfigSuper {

	public WlpProbeConfig(String path) {
		super(path);
		setLabelPrefix("WLP");

		params.scaleFactor = 100000.0f;
		// Depth scale and offset both derive from 38.4, with the depth scale converted by
		// ScanConfig.toAngle.
		params.depthScale = ScanConfig.toAngle(38.4f);
		params.enhanced = true;
		params.offset = 38.4f;

		params.pulseCount = 128;
		params.lineCount = 512;

		params.limits[0] = 512;
		params.limits[1] = 512;
		params.limits[2] = 512;
		params.limits[3] = 512;

		params.thresholds[0] = 40;
		params.thresholds[1] = 60;
		params.thresholds[2] = 80;
		params.thresholds[3] = 100;

		params.lookupTable = ArcFactory.getInstance().buildTable(1.3f);

		params.baseScale = 50000000f;

		params.divisors[0] = 5;
		params.divisors[1] = 8;
		params.divisors[2] = 10;
		params.divisors[3] = 13;

		setPresets("{"
				 + "'thyroid':{'gain':80,'zoom':3},"                
                 + "'smallparts':{'gain':60,'zoom':2},"
                 + "'pediatrics':{'gain':60,'zoom':2},"
                 + "'vascular':{'gain':60,'zoom':2},"
                 + "'carotid':{'gain':60,'zoom':2},"
                 + "'breast':{'gain':60,'zoom':2},"
                 + "'msk':{'gain':40,'zoom':1}"
                 +"}");

	}

}
