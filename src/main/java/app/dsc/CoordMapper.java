package app.dsc;

import android.graphics.PointF;

/**
 * Maps image points (x = line, y = sample) to screen points and back.
 */
public interface CoordMapper {
	PointF mapPoint(PointF p);

	PointF transformPoint(PointF p);

	/**
	 * The steered variants take the steer angle in degrees.
	 */
	PointF scalePoint(PointF p, float steerDegrees);

	PointF offsetPoint(PointF p, float steerDegrees);
}
