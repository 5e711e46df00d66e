/*
 * Robolectric tests with native graphics that render synthetic B-mode frames through the
 * RenderCache singleton and measure the bitmaps. phantom builds a frame in which every line has a
 * bright ring around sample 256, and ringAlong finds that ring by walking out from the fan centre.
 * The tests compare the ring's distance with the depth expected from radius and sample spacing,
 * check mapPoint against the pixels, and check colour overlays built by FrameFactory.
 */
package app.dsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderCacheTest {
	public static final int LINES = 128, SAMPLES = 512, RING = 256;
	/**
	 * MM_PER_SAMPLE is 780000 / 2.5e6 = 0.312, so sample 256 lies 256 · 0.312 ≈ 79.87 mm below
	 * sample 0.
	 */
	public static final float FS = 2.5e6f, MM_PER_SAMPLE = 780000f / FS;

	/** Phantom: lines x 512 samples, faint background, bright ring at sample 256. */
	public static BModeData phantom(float radius, float angle) {
		BModeData b = new BModeData();
		b.scaleFactor = radius;
		b.depthScale = angle;
		b.scale = FS;
		b.pulseCount = LINES;
		b.lineCount = SAMPLES;
		// lookupTable[v] = v for all 256 values.
		b.lookupTable = new int[256];
		for (int v = 0; v < 256; v++) {
			b.lookupTable[v] = v;
		}
		b.rawData = new byte[LINES * SAMPLES];
		for (int l = 0; l < LINES; l++) {
			for (int s = 0; s < SAMPLES; s++) {
				// |s - 256| <= 2 covers samples 254 to 258, which get 255 (stored as byte -1);
				// every other sample gets 30.
				b.rawData[l * SAMPLES + s] = (byte) (Math.abs(s - RING) <= 2 ? 255 : 30);
			}
		}
		return b;
	}

	/** Distance in pixels from (x0, y0) along direction el (0 = straight down) to the middle of the bright ring. */
	public static float ringAlong(Bitmap bmp, float x0, float y0, double el) {
		float sum = 0;
		int n = 0;
		// Steps out 0.25 px at a time to 4000 px and averages the distances of in-bounds pixels
		// whose red exceeds 140.
		for (float d = 0; d < 4000; d += 0.25f) {
			int x = (int) (x0 + d * Math.sin(el)), y = (int) (y0 + d * Math.cos(el));
			if (x >= 0 && y >= 0 && x < bmp.getWidth() && y < bmp.getHeight() && Color.red(bmp.getPixel(x, y)) > 140) {
				sum += d;
				n++;
			}
		}
		// With no bright pixel found, n is 0 and the result is NaN, which fails any assertEquals
		// with a delta.
		return sum / n;
	}

	@Test
	public void convexFrameShowsTheRingAtItsDepthOnEveryLine() {
		float radius = 45, angle = 0.871f;
		BitmapEffect e = RenderCache.getInstance().render(phantom(radius, angle));
		Bitmap bmp = e.getThumbnail();
		assertNotNull(bmp);
		// bitmap pixels are image rows: mm per pixel and fan centre without the view zoom
		float zoom = e.getZoom(), mmPerPixel = e.getMmPerPixel() * zoom;
		PointF o = e.getOrigin();
		// (45 + 79.87) / mmPerPixel, that is 124.87 mm from the fan centre in bitmap pixels.
		float expected = (radius + RING * MM_PER_SAMPLE) / mmPerPixel;
		for (int line : new int[] {8, 64, 120}) {
			double el = angle / (LINES - 1) * (line - (LINES - 1) / 2.0);
			assertEquals(expected, ringAlong(bmp, o.x / zoom, o.y / zoom + 0.5f, el), 1.5);
		}
		// the mapper puts the ring sample of a line on the same pixels
		PointF p = e.mapPoint(new PointF(64, RING));
		assertEquals(255, Color.red(bmp.getPixel((int) (p.x / zoom), (int) (p.y / zoom))), 30);
	}

	@Test
	public void mirroredFrameHasTheRingAroundACentreBelowTheImage() {
		// negative radius: sample 0 lies 200 mm from the centre, depth goes towards it
		float radius = -200, angle = 0.5f;
		BitmapEffect e = RenderCache.getInstance().render(phantom(radius, angle));
		Bitmap bmp = e.getThumbnail();
		float zoom = e.getZoom(), mmPerPixel = e.getMmPerPixel() * zoom;
		PointF o = e.getOrigin();
		// With a negative radius the fan centre lies below the bitmap's bottom edge.
		assertTrue(o.y / zoom > bmp.getHeight());
		// (200 - 79.87) / mmPerPixel: depth runs towards the centre, so the ring lies 120.13 mm
		// from it, closer than sample 0.
		float expected = (-radius - RING * MM_PER_SAMPLE) / mmPerPixel;
		for (int line : new int[] {8, 64, 120}) {
			double el = angle / (LINES - 1) * (line - (LINES - 1) / 2.0);
			// Math.PI - el keeps the sideways direction and turns the walk upward from the centre.
			assertEquals(expected, ringAlong(bmp, o.x / zoom, o.y / zoom + 0.5f, Math.PI - el), 1.5);
		}
		// in a view of another shape, a touch on the ring maps back to its line and sample
		e.resize(1000, 1200);
		// offsetPoint(..., 0) undoes mapPoint; after the resize the round trip must land within
		// 0.5 line and 2 samples.
		PointF back = e.offsetPoint(e.mapPoint(new PointF(64, RING)), 0);
		assertEquals(64, back.x, 0.5);
		assertEquals(RING, back.y, 2);
	}

	@Test
	public void colourBoxAtTheTopOfTheImageIsFilled() {
		BModeData b = phantom(45, 0.871f);
		RenderCache rc = RenderCache.getInstance();
		rc.render(b);
		int firstLine = 40, lastLine = 80, lastSample = 100;
		byte[] colour = new byte[(lastLine - firstLine + 1) * SAMPLES];
		java.util.Arrays.fill(colour, (byte) 40);
		BitmapEffect e = rc.updateDisplay(FrameFactory.createExtendedFrame(colour, 0, firstLine, lastLine, 0, lastSample,
				b.rawData, 0, b.rawData.length));
		Bitmap bmp = e.getOutputBitmap();
		float zoom = e.getZoom();
		// Point (60, 50) lies inside the box and (60, 300) past lastSample 100; inside, colour 40
		// must show as opaque grey 20, and outside the pixel must be 0.
		PointF in = e.mapPoint(new PointF(60, 50));
		PointF out = e.mapPoint(new PointF(60, 300));
		assertEquals(Color.argb(255, 20, 20, 20), bmp.getPixel((int) (in.x / zoom), (int) (in.y / zoom)));
		assertEquals(0, bmp.getPixel((int) (out.x / zoom), (int) (out.y / zoom)));

		// power above 127 is coloured too
		byte[] power = new byte[(lastLine - firstLine + 1) * SAMPLES];
		// (byte) 200 is stored as -56.
		java.util.Arrays.fill(power, (byte) 200);
		e = rc.updateDisplay(FrameFactory.createCompactFrame(power, 0, firstLine, lastLine, 0, lastSample,
				b.rawData, 0, b.rawData.length));
		// The compact frame's mask goes through applyHighlights, and a fully opaque pixel at the
		// box point means it was coloured.
		Bitmap powerBmp = ColorLutFilter.getInstance().applyHighlights(e.getMask());
		in = e.mapPoint(new PointF(60, 50));
		assertEquals(255, Color.alpha(powerBmp.getPixel((int) (in.x / zoom), (int) (in.y / zoom))));
	}
	@Test
	public void steeredColourFollowsTheSteeredLines() {
		BModeData b = phantom(45, 0.871f);
		RenderCache rc = RenderCache.getInstance();
		rc.render(b);
		int firstLine = 40, lastLine = 80, firstSample = 100, lastSample = 200;
		byte[] colour = new byte[(lastLine - firstLine + 1) * SAMPLES];
		java.util.Arrays.fill(colour, (byte) 40);
		// Steer 10 is the second argument; samples 100 to 200 bound the box in depth.
		CacheKey frame = FrameFactory.createExtendedFrame(colour, 10, firstLine, lastLine, firstSample, lastSample,
				b.rawData, 0, b.rawData.length);
		// a new steer builds its table first and shows from the next frame on
		rc.updateDisplay(frame);
		BitmapEffect e = rc.updateDisplay(frame);
		Bitmap bmp = e.getOutputBitmap();
		float zoom = e.getZoom();
		for (int line : new int[] {45, 75}) {
			for (int sample : new int[] {110, 190}) {
				// scalePoint with the same steer of 10 places each test point on its steered line,
				// near the box's four corners.
				PointF in = e.scalePoint(new PointF(line, sample), 10);
				assertEquals(Color.argb(255, 20, 20, 20), bmp.getPixel((int) (in.x / zoom), (int) (in.y / zoom)));
			}
		}
	}
}
