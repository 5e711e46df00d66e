package app.dsc;

import android.graphics.Bitmap;

/**
 * Gray map of the B image: 256 colours packed as 0xAABBGGRR (bytes R, G, B, A in memory),
 * shown as a 1x256 bar, brightest at the top.
 */
public class PixelSource {
	int[] lut;

	/**
	 * Linear gray map starting at the given level.
	 */
	public PixelSource(int base) {
		lut = new int[256];
		for (int i = 0; i < 256; i++) {
			int v = base + i * (255 - base) / 255;
			lut[i] = 0xff000000 | (v << 16) | (v << 8) | v;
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
			int c = lut[255 - i];
			bar[i * 4] = (byte) c;
			bar[i * 4 + 1] = (byte) (c >> 8);
			bar[i * 4 + 2] = (byte) (c >> 16);
			bar[i * 4 + 3] = (byte) (c >> 24);
		}
		return BitmapUtil.toBitmap(bar, 1, 256);
	}
}
