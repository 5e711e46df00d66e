/*
 * Turns a ratio into twice the arcsine of ratio / 200000, in radians.
 */
package app.probe;

public abstract class MathUtil {
    public static float ratioToAngle(float ratio) {
        return (float) (Math.asin(ratio / 2 / 100000) * 2);
    }
}
