/*
 * Fixes an acquisition profile by setting scale values, an arc lookup table, pulse and line
 * counts, and per-zoom limits, thresholds and divisors on the inherited params.
 */
package app.device;

public class WfpDevice extends DeviceProfileBase {

	public WfpDevice(String prefix) {
		super(prefix);
		this.setLabelPrefix("WFP");
		
		this.params.scaleFactor = 100000;
		this.params.depthScale = ScanConfig.toAngle(38.4f);
		this.params.enhanced  = true;
		this.params.offset = 38.4f;
		// 128 pulses × 512 lines = 65536 bytes, the frame length DeviceController requires before
		// enhancing and delivering.
		this.params.pulseCount = 128;
		this.params.lineCount = 512;
		this.params.limits[0] = 512;
		this.params.limits[1] = 512;
		this.params.limits[2] = 512;
		this.params.limits[3] = 512;
		// DeviceController reads thresholds[i] as the end depth for zoom index i.
		this.params.thresholds[0] = 45;
		this.params.thresholds[1] = 80;
		this.params.thresholds[2] = 100;
		this.params.thresholds[3] = 120;
		this.params.lookupTable = ArcFactory.getInstance().buildTable(1.1f);
		this.params.baseScale = 50000000f;
		
		this.params.divisors[0] = 6;
		this.params.divisors[1] = 10;
		this.params.divisors[2] = 13;
		this.params.divisors[3] = 15;
	}
}
