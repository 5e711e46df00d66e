/*
 * Sets a fixed 256-line, 256-sample configuration whose four gain-segment divisors 16, 24, 32 and
 * 40 give computeDepth values 0.312, 0.468, 0.624 and 0.78 from a base scale of 40000000. It also
 * sets tuning ranges and levels. createPipeline reuses the parent pipeline with its own buffer.
 */
package app.device;

public class WupProbe extends Device2 {

	public WupProbe(String nm) {
		super(nm);
		setLabelPrefix("WUP");
		params.scaleFactor = 100000f;
		// toAngle(180) is about 0.0018 radians.
		params.depthScale = toAngle(180f);
		params.enhanced = true;
		params.offset = 180f;
		params.pulseCount = 256;
		params.lineCount = 256;
		for (int ii = 0; ii < 4; ii++) {
			this.params.limits[ii] = 256;
		}
		this.params.thresholds[0] = 80;
		this.params.thresholds[1] = 120;
		this.params.thresholds[2] = 160;
		this.params.thresholds[3] = 200;
		this.params.lookupTable = ArcFactory.getInstance().buildTable(1.0f);
		this.params.baseScale = 40000000f;
		this.params.divisors[0] = 16;
		this.params.divisors[1] = 24;
		this.params.divisors[2] = 32;
		this.params.divisors[3] = 40;
		this.tuning.count = 2;
		this.tuning.ranges[0][0] =  30f;
		this.tuning.ranges[0][1] =  40f;
		this.tuning.ranges[1][0] =  40f;
		this.tuning.ranges[1][1] =  60f;
        this.tuning.ranges[2][0] =  40f;
        this.tuning.ranges[2][1] =  70f;
        this.tuning.ranges[3][0] =  40f;
		this.tuning.ranges[3][1] = 100f;
		this.tuning.mode = 1;
		this.tuning.levels[0][0] =  40f;
		this.tuning.levels[1][0] =  60f;
		this.tuning.levels[2][0] =  80f;
		this.tuning.levels[3][0] = 100f;

		this.tuning.rateLow = (float) 3.5;
		this.tuning.rateHigh = (float) 5.0;
	}

	@Override
	public ScanBase createPipeline() {
		// Keeps the parent pipeline but swaps in a FrameBuffer(128, 0) and a reference back to
		// this configuration.
		ScanBase front = super.createPipeline();
		front.buffer =  new FrameBuffer(128, 0);
		front.config = this;
		return front;
	}

}
