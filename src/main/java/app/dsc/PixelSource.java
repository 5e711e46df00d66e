package app.dsc;

import android.graphics.Bitmap;

/**
 * Gray map of the B image: the gray level (0..255) shown for each echo value, and the 1x256 bar
 * that shows it, brightest at the top.
 */
public class PixelSource {
	int[] lut;

	/**
	 * Linear gray map starting at the given level.
	 */
	public PixelSource(int base) {
		lut = new int[256];
		for (int i = 0; i < 256; i++) {
			// Integer ramp from base at 0 to 255 at 255. For example, base 64 and i 128 give 64 +
			// 24448/255 = 64 + 95 = 159.
			int v = base + i * (255 - base) / 255;
			lut[i] = v;
		}
	}

	public PixelSource(int[] lut) {
		this.lut = lut;
	}

	public int[] getLut() {
		return lut;
	}

	public Bitmap getBitmap() {
		byte[] bar = new byte[256 * 4];
		for (int i = 0; i < 256; i++) {
			// Row 0 takes the gray of value 255, so the top of the bar is the brightest.
			byte g = (byte) lut[255 - i];
			bar[i * 4] = g;
			bar[i * 4 + 1] = g;
			bar[i * 4 + 2] = g;
			// Alpha is always opaque.
			bar[i * 4 + 3] = (byte) 255;
		}
		return BitmapUtil.toBitmap(bar, 1, 256);
	}
}
