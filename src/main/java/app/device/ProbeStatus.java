package app.device;

/**
 * Status layout of a USB probe preset: how many status values it reports, their limit and step,
 * and whether it has the extra flag at the given offset.
 */
public class ProbeStatus {
	public int count;
	public int limit;
	/**
	 * step starts at 1; the other fields stay 0 or false until set.
	 */
	public int step = 1;
	public boolean flagged;
	public int flagOffset;

	public void setCount(int count) { this.count = count; }
	public void setLimit(int limit) { this.limit = limit; }
	public void setStep(int step) { this.step = step; }

	/**
	 * flagOffset has meaning only while flagged is true, so both are set together.
	 */
	public void setFlags(boolean flagged, int offset) {
		this.flagged = flagged;
		this.flagOffset = offset;
	}
}
