/*
 * Converts between Android bitmaps and raw byte arrays, writes gray and chroma values into an RGBA
 * byte buffer over a rectangle, and smooths a byte map of angles. Each angle byte is one of 256
 * equal steps around a circle. smoothAngles averages these bytes as unit vectors through cosine
 * and sine tables, which are filled once and shared by all calls.
 */
package app.dsc;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public abstract class BitmapUtil {
	/**
	 * Indexed by an angle byte taken as 0..255. 256 steps of 0.024543693 rad total about 6.2832
	 * rad, one full turn.
	 */
	static float[] cosTable = new float[256];
	static float[] sinTable = new float[256];
	static boolean initialized = false;

	public static byte[] toBytes(Bitmap bitmap) {
		
		if (bitmap == null) {
			return null;
		}
		// The buffer is sized to getByteCount so copyPixelsToBuffer fits exactly; the result is
		// the buffer's backing array in the bitmap's own pixel layout.
		ByteBuffer b = ByteBuffer.allocate(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(b);
		return b.array();
	}
	
	public static Bitmap toBitmap(byte[] thumbnail, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		ByteBuffer b = ByteBuffer.wrap(thumbnail);

		// thumbnail must hold at least w*h*4 bytes, or copyPixelsFromBuffer throws.
		bitmap.copyPixelsFromBuffer(b);
		return bitmap;
	}
	
	public static void fillPixels(byte[] colorData, byte[] grayData, byte[] chromaData, int width, 
										int startCol, int endCol, int startRow, int endRow) {
		for (int u = startCol; u < endCol; u ++) {
			for (int v = startRow; v < endRow; v ++) {
				int pos = v*width + u;
				// Skips negative indexes (the colour box may start above or left of the image).
				if (pos < 0)
					continue;
				// Integer division truncates toward zero, so the halved value lies in -64..63. For
				// example 101 becomes 50 and -128 becomes -64, which the clamp below turns into
				// -63.
				byte gray = (byte) (grayData[pos]/2);
				byte chroma = chromaData[pos];
				// Source bytes -1, 0 and 1 halve to 0, so those pixels are left as they were.
				// Other pixels get gray in the first three bytes and chroma in the fourth.
				if (gray >= 1) {
					if (gray > 63)
						gray = 63;
					 colorData[pos*4] = gray;
					 colorData[pos * 4 + 1] = gray;
					 colorData[pos*4 + 2] = gray;
					 colorData[pos*4 + 3] = chroma;
				} else if (gray <= -1) {
					if (gray < -63)
						gray = -63;
					colorData[pos*4] = gray;
					colorData[pos * 4 + 1] = gray;
					colorData[pos*4 + 2] = gray;
					colorData[pos*4 + 3] = chroma;
				}
			}
		}
	}
	
	public static void initTables() {
		if (initialized)
			return;
		initialized = true;
		for (int i = 0; i < 256; i ++) {
			cosTable[i] = (float) Math.cos(0.024543693F * i);
			sinTable[i] = (float) Math.sin(0.024543693F * i);
		}
	}
	
	public static byte[] intsToBytes(int[] ints) {
		byte[] bytes = new byte[ints.length*4];
		for (int i = 0; i < ints.length; i ++) {
			// The low byte goes first, then bits 31-24, 23-16 and 15-8. For example 0x11223344
			// becomes 44 11 22 33.
			bytes[i * 4 + 1] = (byte) (ints[i] >> 24);
			bytes[i * 4 + 2] = (byte) (ints[i] >> 16);
			bytes[i * 4 + 3] = (byte) (ints[i] >> 8);
			bytes[i * 4 + 0] = (byte) (ints[i] & 0xff);
		}
		return bytes;
	}
	public static byte[] smoothAngles(byte[] result, int width, int height, int cycles, int startCol, int endCol, 
													int startRow, int endRow, int smoothSize) {
		if (!initialized)
			initTables();
		// The output starts as a copy, so pixels outside the region or masked out keep their input
		// values.
		byte [] b2 = new byte[result.length];
		System.arraycopy(result, 0, b2, 0, result.length);
		
		byte[] src = result;
		for (int loop = 0; loop < cycles; loop ++) {
			for (int v = startRow; v < endRow; v ++) {
				for (int u = startCol; u < endCol; u ++) {
					int pos = v*width + u;
					// The skip test reads the original input, so zeros mark pixels that are never
					// smoothed in any cycle.
					if (result[pos] == 0)
						continue;
					float cos = 0, sin = 0;
					// The window reaches smoothSize rows and columns past the pixel, so the region
					// must lie at least that far inside the image.
					for (int v1 = v - smoothSize; v1 <= v + smoothSize; v1 ++) {
						for (int u1 = u - smoothSize; u1 <= u + smoothSize; u1 ++) {
							int b = src[v1*width + u1];
							// Signed bytes become table indices, for example -1 becomes 255.
							if (b < 0)
								b = b + 256;
							cos += cosTable[b];
							sin += sinTable[b];
						}
					}
					float angle = (float) Math.atan2(sin, cos);
					// atan2 gives -π..π; adding π and dividing by the step gives 0..256, and the
					// 128 shift undoes the π. Trace: a window of all 0 bytes gives angle 0, then
					// 128, then 0 again; all 64 bytes give π/2, then 192, then 64. A result of 128
					// wraps to -128.
					int b = (int) ((Math.PI + angle)/0.024543693F +0.5);
					b = b - 128;
					if (b > 127) {
						b = b - 256;
					}
					if (b < -128) {
						b = b + 256;
					}
					// Each cycle reads src, the previous cycle's output, so extra cycles compound.
					b2[pos] = (byte) b;
				}
			}
			// The clone keeps the next cycle's reads apart from its writes into b2.
			src = b2.clone();
		}
		return b2;
	}
}
