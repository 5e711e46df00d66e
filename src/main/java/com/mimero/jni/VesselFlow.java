package com.mimero.jni;

/**
 * Vessel flow helper of the PW screen, in plain Java (its native part is missing).
 * GenCurve traces the maximum velocity envelope of a spectrum, findSD/findPeak read it;
 * setROI finds the vessel direction in a colour mapping window around the Doppler gate.
 */
public class VesselFlow {
	/**
	 * Samples per spectrum line. Any part of len beyond whole lines is ignored.
	 */
	private static final int LINE = 128;

	private static int[] curve;
	private static int baseline;
	private static int startX, startY, endX, endY;
	private static double angle;

	/**
	 * lines holds spectrum lines of 128 samples, top row first; range is the baseline row. Each
	 * curve value is the first row from the top, above the baseline, that is brighter than the
	 * noise threshold (the baseline when none is).
	 */
	public static int[] GenCurve(int[] lines, int len, int range) {
		// For example, len 300 gives 2 lines, and the last 44 values are never read.
		int count = len / LINE;
		if (count == 0 || range <= 0)
			return curve = null;
		long sum = 0;
		int max = 0;
		for (int i = 0; i < count * LINE; i++) {
			sum += lines[i];
			max = Math.max(max, lines[i]);
		}
		int mean = (int) (sum / (count * LINE));
		// A flat spectrum, with max equal to mean, has no signal and yields no curve.
		if (max <= mean)
			return curve = null;
		// A quarter of the way from mean to max: mean 20 and max 100 give 40.
		int threshold = mean + (max - mean) / 4;
		int[] out = new int[count];
		for (int n = 0; n < count; n++) {
			out[n] = range;
			// Only rows above range are searched. range should not exceed LINE, since rows past it
			// belong to the next line.
			for (int r = 0; r < range; r++) {
				if (lines[n * LINE + r] > threshold) {
					out[n] = r;
					break;
				}
			}
		}
		// Kept for findSD and findPeak. curve and baseline are static, so the last GenCurve call
		// decides what they read.
		baseline = range;
		return curve = out;
	}

	/** {peak systole, end diastole}: the highest velocity and the lowest one after it. */
	public static int[] findSD() {
		if (curve == null)
			return null;
		// A smaller row means a higher velocity, so systole is the smallest row. On ties the first
		// one is kept.
		int s = 0;
		for (int i = 1; i < curve.length; i++)
			if (curve[i] < curve[s])
				s = i;
		// Every line sits at the baseline, so there is no peak.
		if (curve[s] >= baseline)
			return null;
		int d = s;
		// The largest row after systole, meaning the lowest velocity. d stays at s when nothing
		// later is larger.
		for (int i = s + 1; i < curve.length; i++)
			if (curve[i] > curve[d])
				d = i;
		return new int[] { s, d };
	}

	/** Indices of the systolic peaks: local velocity maxima above half of the highest one. */
	public static int[] findPeak() {
		int[] sd = findSD();
		if (sd == null)
			return null;
		// The row halfway between the peak and the baseline: peak row 20 with baseline 100 gives
		// 60.
		int half = (curve[sd[0]] + baseline) / 2;
		int[] peaks = new int[curve.length];
		int n = 0;
		for (int i = 0; i < curve.length; i++) {
			if (curve[i] > half)
				continue;
			// Each run of rows at or above half velocity gives one peak, its smallest row. i then
			// jumps to the end of the run.
			int j = i;
			while (j + 1 < curve.length && curve[j + 1] <= half)
				j++;
			int best = i;
			for (int k = i; k <= j; k++)
				if (curve[k] < curve[best])
					best = k;
			peaks[n++] = best;
			i = j;
		}
		int[] out = new int[n];
		System.arraycopy(peaks, 0, out, 0, n);
		return out;
	}

	/**
	 * data is a w x h window, non-zero where flow is. The vessel is the principal axis of the flow
	 * pixels; its ends are the extreme projections on that axis. The gate point must lie in the
	 * window.
	 */
	public static boolean setROI(byte[] data, int w, int h, int zeroX, int zeroY) {
		// data must hold w * h bytes. The gate point must fall inside the window or nothing is
		// computed.
		if (w <= 0 || h <= 0 || zeroX < 0 || zeroX >= w || zeroY < 0 || zeroY >= h)
			return false;
		int n = 0;
		double sx = 0, sy = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (data[y * w + x] != 0) {
					n++;
					sx += x;
					sy += y;
				}
		// Fewer than 3 flow pixels give no usable axis, and the previous ends and angle are kept.
		if (n < 3)
			return false;
		double cx = sx / n, cy = sy / n, xx = 0, yy = 0, xy = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (data[y * w + x] != 0) {
					xx += (x - cx) * (x - cx);
					yy += (y - cy) * (y - cy);
					xy += (x - cx) * (y - cy);
				}
		// The principal axis of the pixel covariance, measured from the x axis in -PI/2..PI/2.
		double a = 0.5 * Math.atan2(2 * xy, xx - yy);
		// lo and hi start at 0, the centroid, so neither end lies on the near side of it.
		double dx = Math.cos(a), dy = Math.sin(a), lo = 0, hi = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (data[y * w + x] != 0) {
					double t = (x - cx) * dx + (y - cy) * dy;
					lo = Math.min(lo, t);
					hi = Math.max(hi, t);
				}
		startX = (int) Math.round(cx + lo * dx);
		startY = (int) Math.round(cy + lo * dy);
		endX = (int) Math.round(cx + hi * dx);
		endY = (int) Math.round(cy + hi * dy);
		// Turns the angle from the x axis into an angle from the vertical in -PI/2..PI/2. A
		// horizontal vessel (a = 0) gives -PI/2.
		angle = a < 0 ? a + Math.PI / 2 : a - Math.PI / 2;
		return true;
	}

	public static void dealloc() {
	}

	public static int getStartCenterX() {
		return startX;
	}

	public static int getStartCenterY() {
		return startY;
	}

	public static int getEndCenterX() {
		return endX;
	}

	public static int getEndCenterY() {
		return endY;
	}

	/**
	 * Angle of the vessel in radians, -PI/2..PI/2, measured from the unsteered beam (the screen's
	 * vertical), clockwise on the screen positive: the angle that UsViewer.setAngle takes.
	 */
	public static double getAngle() {
		return angle;
	}
}
