package app.device;

/**
 * Builds the 256-entry grey lookup tables of the profiles.
 */
public class ArcFactory {
	private static ArcFactory instance;

	public static synchronized ArcFactory getInstance() {
		if (instance == null) {
			instance = new ArcFactory();
		}
		return instance;
	}

	// Gamma table: 1.0 gives the identity, larger values brighten the dark grey levels.
	public int[] buildTable(float gamma) {
		int[] lut = new int[256];
		for (int i = 0; i < 256; i++) {
			// The + 0.5 rounds to nearest. With gamma 2.0, level 64 gives 255 * sqrt(64/255) =
			// 127.7, stored as 128.
			lut[i] = (int) (255 * Math.pow(i / 255.0, 1.0 / gamma) + 0.5);
		}
		return lut;
	}

	// Curve table: input level knee maps to mid grey, then out = offset + scale * level^power,
	// clamped to 0..255.
	public int[] buildCurveTable(double offset, double scale, double knee, double power) {
		int[] lut = new int[256];
		for (int i = 0; i < 256; i++) {
			double x = i / 255.0;
			// With knee 0.5 both halves are the same straight line, so t equals x. A knee of 1
			// divides by zero at level 255.
			double t = x < knee ? 0.5 * x / knee : 0.5 + 0.5 * (x - knee) / (1 - knee);
			double y = offset + scale * Math.pow(t, power);
			lut[i] = (int) Math.max(0, Math.min(255, Math.round(255 * y)));
		}
		return lut;
	}
}
