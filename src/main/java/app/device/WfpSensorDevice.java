/*
 * Fills the inherited params with fixed values for this probe: scales, offset, pulse and line
 * counts, per-mode limits, thresholds and divisors, and a lookup table built by ArcFactory.
 */
package app.device;

public class WfpSensorDevice extends ConvexProbeBase {
	public WfpSensorDevice(String fileName) {
		super(fileName);
		setLabelPrefix("WFP");
		params.scaleFactor = 100000.0f;
		params.depthScale = ScanConfig.toAngle(38.4f);
		params.enhanced = true;
		params.offset = 38.4f;
		params.pulseCount = 128;
		params.lineCount = 512;
		params.limits[0] = 512;
		params.limits[1] = 512;
		params.limits[2] = 395;
		params.limits[3] = 512;
		params.thresholds[0] = 45;
		params.thresholds[1] = 60;
		params.thresholds[2] = 80;
		params.thresholds[3] = 120;
		params.lookupTable = ArcFactory.getInstance().buildTable(1.1f);
		// 50000 * 1000 evaluates to 50,000,000, within int range.
		params.baseScale = 50000 * 1000;
		params.divisors[0] = 6;
		params.divisors[1] = 8;
		params.divisors[2] = 13;
		params.divisors[3] = 15;
	}

}
