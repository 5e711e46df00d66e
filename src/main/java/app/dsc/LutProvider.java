package app.dsc;

/**
 * Colour tables of the flow images, {R, G, B} by value: velocity toward the probe (0..127),
 * velocity away from it (by magnitude, 0..128) and power (0..127). Placeholder tables, one hue
 * each growing brighter with the value: red toward, blue away, yellow for power.
 */
public class LutProvider {
	private static LutProvider instance;

	public static LutProvider getInstance() {
		if (instance == null) {
			instance = new LutProvider();
		}
		return instance;
	}

	public int[][] getPositiveTable() {
		return ramp(128, 1, 0, 0);
	}

	public int[][] getNegativeTable() {
		// 129 rows, because away velocities run 0..128 by magnitude.
		return ramp(129, 0, 0, 1);
	}

	public int[][] getMidTable() {
		return ramp(128, 1, 1, 0);
	}

	static int[][] ramp(int rows, int r, int g, int b) {
		int[][] table = new int[rows][];
		for (int i = 0; i < rows; i++) {
			// Levels start at 64 and rise 3 per value, so value 10 gives 94. Value 63 gives 253,
			// and from 64 on the level stays capped at 255.
			int level = Math.min(255, 64 + 3 * i);
			table[i] = new int[] { level * r, level * g, level * b };
		}
		return table;
	}
}
