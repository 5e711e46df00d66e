/*
 * Holds a float angle tagged with the PW_ANGLE type; setting it reports this node to the owner
 * listener when one is set.
 */
package app.probe;

public class AngleSetting extends ProbeNode {

	private float angle;

	public AngleSetting(float angle) {
		type = ProbeConstants.PowerKey.PW_ANGLE.toString();
		this.angle = angle;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
		ResultListener l = owner;
		if (l != null) {
			l.onResult(this);
		}
	}
}
