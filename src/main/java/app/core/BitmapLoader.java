package app.core;

import android.graphics.Bitmap;

/**
 * Turns the PW spectrum buffer (JitterBuffer output: one 128-sample line per column, zero
 * frequency first, negative frequencies in the upper half) into a grey bitmap, 128 rows high.
 * baseLineIndex (in quarters of the height, 1..4) puts zero velocity at that row; faster flows
 * wrap around the edges.
 */
public class BitmapLoader {
	public static Bitmap load(byte[] data, int baseLineIndex) {
		// Null or short data still gives a one-column bitmap of transparent pixels. A trailing
		// partial line is dropped.
		int columns = Math.max(1, data == null ? 0 : data.length / 128);
		int base = baseLineIndex * 32;
		int[] pixels = new int[columns * 128];
		for (int x = 0; data != null && x < data.length / 128; x++) {
			for (int r = 0; r < 128; r++) {
				// Row r reads sample (base - 1 - r) mod 128. With baseLineIndex 2 (base 64), row
				// 63 shows sample 0 and row 64 wraps to sample 127.
				int v = data[x * 128 + ((base - 1 - r) & 127)] & 0xFF;
				pixels[r * columns + x] = 0xFF000000 | (v << 16) | (v << 8) | v;
			}
		}
		return Bitmap.createBitmap(pixels, columns, 128, Bitmap.Config.ARGB_8888);
	}
}
