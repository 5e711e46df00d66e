package com.mimero.vulkan;

/**
 * Digital scan conversion: resamples the probe lines (polar: line, sample) onto the Cartesian
 * output image, for B (through the gray map), colour and power. Plain Java; the geometry is the
 * one of DscProcessor.mapPoint / mapPointRotated, inverted per output pixel.
 */
public class VKDSCJni {
	static int width, height, lines, samples;
	static double scale, focal, radius, aperture, originX, originY;
	static int[] lut;
	// Per output pixel of the B image: line and sample position, line < 0 outside the image
	static float[] posLine, posSample;

	public static void vulkanInitDSC(int device, int w, int h, float scale, float focal, float radius,
									 float aperture, int lines, int samples, float ox, float oy) {
		width = w;
		height = h;
		VKDSCJni.lines = lines;
		VKDSCJni.samples = samples;
		VKDSCJni.scale = scale;
		VKDSCJni.focal = focal;
		VKDSCJni.radius = radius;
		VKDSCJni.aperture = aperture;
		originX = ox;
		originY = oy;
		posLine = new float[w * h];
		posSample = new float[w * h];
		double[] p = new double[2];
		// The last sample the image is sized for (DscProcessor.configure: the shown samples): the
		// corners below it stay outside.
		double c = Math.cos(aperture / 2);
		// This is the depth in samples that the bottom row reaches along the edge lines. With
		// radius 0 it reduces to h * focal / scale, for example 500 * 1 / 2 = 250. A negative
		// radius flips the sign of the radius term and also divides by cos.
		double last = radius < 0 ? (h * focal + radius * (1 - c)) / (scale * c) : (h * focal - radius * (1 - c)) / scale;
		// Capped at samples - 1 so that the bilinear step in vulkanDSCImage never reads past the
		// last sample.
		last = Math.min(last, samples - 1);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				toScan(x - originX, y - originY, p);
				// Pixels outside the fan or below last get line -1. vulkanDSCImage skips them,
				// which leaves those pixels 0.
				boolean inside = p[0] >= 0 && p[0] <= lines - 1 && p[1] >= 0 && p[1] <= last;
				posLine[y * w + x] = inside ? (float) p[0] : -1;
				// The sample is stored even for outside pixels, so only posLine marks them.
				posSample[y * w + x] = (float) p[1];
			}
		}
	}

	/**
	 * vulkanDSCImage needs a lut from here or from init_VulkanDSCImage, plus the tables from
	 * vulkanInitDSC.
	 */
	public static void updateDscParams(int[] lut, int n, int w, int h, int bpp, int lines, int samples) {
		VKDSCJni.lut = lut;
	}

	public static void init_VulkanDSCImage(int[] lut, int n, byte[] image, int w, int h, int bpp,
										   int lines, int samples) {
		VKDSCJni.lut = lut;
	}

	/**
	 * The colour and power images are resampled per call from the geometry of vulkanInitDSC, so no
	 * steer table is kept.
	 */
	public static void initDSCTableWithSteer(float cx, float cy, float steer, int paddedWidth, int rows,
											 int lines, int samples, float aperture, double scale,
											 double radius, double focal) {
	}

	/**
	 * B image: bilinear on in[line * samples + sample], then the gray map. The ints are packed so
	 * that BitmapUtil.intsToBytes gives the bytes R, G, B, A of an opaque gray.
	 */
	public static int[] vulkanDSCImage(byte[] in, int w, int h, int bpp, int lines, int samples) {
		int[] out = new int[w * h];
		for (int i = 0; i < out.length; i++) {
			float l = posLine[i];
			if (l < 0) {
				continue;
			}
			float s = posSample[i];
			// Clamped to lines - 2 so that l0 + 1 is still a line. At l = lines - 1, for example
			// 127 of 128, l0 is 126 and fl is 1, so the last line gets full weight.
			int l0 = Math.min((int) l, lines - 2);
			int s0 = Math.min((int) s, samples - 2);
			float fl = l - l0, fs = s - s0;
			int a = l0 * samples + s0;
			float v0 = (in[a] & 0xff) * (1 - fs) + (in[a + 1] & 0xff) * fs;
			float v1 = (in[a + samples] & 0xff) * (1 - fs) + (in[a + samples + 1] & 0xff) * fs;
			// Adding 0.5 rounds to nearest. The value stays in 0..255, so lut needs at least 256
			// entries.
			int g = lut[(int) (v0 * (1 - fl) + v1 * fl + 0.5f)] & 0xff;
			// For example, g = 0x80 gives 0x8080FF80.
			out[i] = (g << 24) | (g << 16) | (0xff << 8) | g;
		}
		return out;
	}

	public static byte[] vulkanColorDSCImage(int xMax, int xMin, int yMax, int yMin, float steer, int lines,
											 int samples, int left, int top, int right, int bottom,
											 int paddedWidth, int rows, byte[] in, int inLength, int outLength) {
		return steered(xMax, xMin, yMax, yMin, steer, left, top, right, bottom, paddedWidth, rows, in, inLength, outLength);
	}

	public static byte[] vulkanPowerDSCImage(int xMax, int xMin, int yMax, int yMin, float steer, int lines,
											 int samples, int left, int top, int right, int bottom,
											 int paddedWidth, int rows, byte[] in, int inLength, int outLength) {
		return steered(xMax, xMin, yMax, yMin, steer, left, top, right, bottom, paddedWidth, rows, in, inLength, outLength);
	}

	/**
	 * Colour / power: inside the box [xMax..xMin] x [yMax..yMin] of the padded image, the nearest
	 * sample of the steered lines right..bottom, samples left..top (input rows of `samples` bytes
	 * from line right). Two interleaved planes: the value and 255 where a sample was taken.
	 */
	static byte[] steered(int xMax, int xMin, int yMax, int yMin, float steer, int left, int top, int right,
						  int bottom, int paddedWidth, int rows, byte[] in, int inLength, int outLength) {
		// Two bytes per pixel, value then flag. outLength must cover rows * paddedWidth pixels.
		// Pixels that no sample reaches stay 0 with flag 0.
		byte[] out = new byte[outLength * 2];
		// Degrees to radians, for example 10 gives about 0.1745.
		double st = steer / 180.0 * Math.PI;
		// The padded image is centred on the B image, so the origin moves by half the padding, for
		// example (640 - 600) / 2 = 20. Integer division drops an odd leftover pixel.
		double cx = originX + (paddedWidth - width) / 2;
		double[] p = new double[2];
		// xMax and yMax are the first column and row, xMin and yMin the last, all clipped to the
		// padded image.
		for (int y = Math.max(yMax, 0); y <= yMin && y < rows; y++) {
			for (int x = Math.max(xMax, 0); x <= xMin && x < paddedWidth; x++) {
				toScanSteered(x - cx, y - originY, st, p);
				int l = (int) Math.round(p[0]);
				int s = (int) Math.round(p[1]);
				int a = (l - right) * samples + s;
				// Lines right..bottom and samples left..top only. a >= inLength drops positions
				// past the end of a short input.
				if (l < right || l > bottom || s < left || s > top || a >= inLength) {
					continue;
				}
				int i = y * paddedWidth + x;
				out[2 * i] = in[a];
				out[2 * i + 1] = (byte) 255;
			}
		}
		return out;
	}

	/**
	 * Inverse of DscProcessor.mapPoint: (dx, dy) from the origin to {line, sample}.
	 */
	static void toScan(double dx, double dy, double[] p) {
		if (radius < 0) {
			dy = -dy;
		}
		double r = Math.sqrt(dx * dx + dy * dy);
		// atan2(dx, dy) measures the angle from the downward y axis, so el = 0 maps to the centre
		// line, for example 63.5 for 128 lines.
		double el = Math.atan2(dx, dy);
		p[0] = el * (lines - 1) / aperture + (lines - 1) / 2.0;
		// Solves r * focal = sign * (sample * scale + radius) from toImageSteered, with sign -1
		// for a negative radius.
		p[1] = radius < 0 ? (-r * focal - radius) / scale : (r * focal - radius) / scale;
	}

	/**
	 * DscProcessor.mapPointRotated relative to the origin: the line is rotated by st about its
	 * first sample (sheared for a linear probe).
	 */
	static void toImageSteered(double line, double sample, double st, double[] p) {
		double el = aperture / (lines - 1) * (line - (lines - 1) / 2.0);
		double sign = radius < 0 ? -1 : 1;
		double r = sign * (sample * scale + radius) / focal;
		double r0 = sign * radius / focal;
		double x = r * Math.sin(el), y = sign * r * Math.cos(el);
		// A radius of 99999 or more counts as linear. Each point moves sideways by sin(st) times
		// its depth from the origin row, and the depth shrinks by cos(st).
		if (radius >= 99999) {
			double ya = y + originY;
			p[0] = x - Math.sin(st) * ya;
			p[1] = ya * Math.cos(st) - originY;
			return;
		}
		double qx = r0 * Math.sin(el), qy = sign * r0 * Math.cos(el);
		p[0] = qx + (x - qx) * Math.cos(st) - (y - qy) * Math.sin(st);
		p[1] = qy + (x - qx) * Math.sin(st) + (y - qy) * Math.cos(st);
	}

	/**
	 * Inverse of toImageSteered by Newton steps from the unsteered position.
	 */
	static void toScanSteered(double dx, double dy, double st, double[] p) {
		// The unsteered position is the starting guess. With st == 0 it is already exact.
		toScan(dx, dy, p);
		if (st == 0) {
			return;
		}
		double[] f = new double[2], fl = new double[2], fs = new double[2];
		// Always six Newton steps with no convergence test. The Jacobian comes from half-line and
		// half-sample differences, multiplied by 2.
		for (int k = 0; k < 6; k++) {
			toImageSteered(p[0], p[1], st, f);
			toImageSteered(p[0] + 0.5, p[1], st, fl);
			toImageSteered(p[0], p[1] + 0.5, st, fs);
			double a = (fl[0] - f[0]) * 2, b = (fs[0] - f[0]) * 2;
			double c = (fl[1] - f[1]) * 2, d = (fs[1] - f[1]) * 2;
			double ex = dx - f[0], ey = dy - f[1];
			double det = a * d - b * c;
			// A singular Jacobian keeps the current estimate.
			if (det == 0) {
				return;
			}
			// Cramer's rule for the 2x2 step.
			p[0] += (d * ex - b * ey) / det;
			p[1] += (a * ey - c * ex) / det;
		}
	}
}
