package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

import app.common.ViewIds;
import app.core.JitterBuffer;
import app.device.DeviceManager;
import app.device.PrefStore;
import app.dsc.BModeData;
import app.dsc.BitmapUtil;
import app.dsc.ColorData;
import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;
import app.dsc.LutProvider;
import app.dsc.RenderState;
import app.dsc.WaterfallFrame;
import com.calnozo.wirelessusg.usview.BaseViewer;
import com.calnozo.wirelessusg.usview.ViewerPanel2;
import com.mimero.measurekit.LengthMeasure;
import com.mimero.measurekit.NeedleMark;
import com.mimero.measurekit.ScaleMark;
import com.mimero.measurekit.TraceMark;
import com.mimero.measurekit.USMarkView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity activity = controller.get();

	// Frames come from the test only, not from a probe that announces itself on this machine
	@Before
	public void noProbe() {
		DeviceManager.getInstance(null).setMonitoring(false);
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	static ImageMetadata frame(boolean extra) {
		BModeData b = new BModeData();
		b.scaleFactor = 45;
		b.depthScale = 0.871f;
		b.scale = 2.5e6f;
		b.pulseCount = 128;
		b.lineCount = 512;
		b.lookupTable = new int[256];
		for (int v = 0; v < 256; v++)
			b.lookupTable[v] = 0xff000000 | v * 0x010101;
		b.rawData = new byte[128 * 512];
		java.util.Arrays.fill(b.rawData, (byte) 90);
		b.gain = 60;
		b.endDepth = 160;
		b.hasDynamicRange = extra;
		b.imageEnhance = 2;
		b.dynamicRange = 70;
		b.sticky = true;
		b.frequencyIndex = 1;
		b.compoundEnabled = true;
		ImageMetadata md = new ImageMetadata();
		md.createdAt = new Date();
		md.tags.put("b_data", b);
		return md;
	}

	static FilterSettings pw() {
		FilterSettings f = new FilterSettings();
		f.f0 = 5;
		f.prf = 4000;
		f.gain = 30;
		f.volume = 2.5f;
		f.angle = 60;
		f.gateLine = 64;
		f.gateTop = 200;
		f.gateBottom = 220;
		f.outputData = new byte[2048];
		return f;
	}

	static ColorData color(int left, int right, int top, int bottom) {
		ColorData c = new ColorData();
		c.colorF0 = 5;
		c.colorPowerPrf = 4000;
		c.colorPowerGain = 40;
		c.colorPowerWf = 2;
		c.zoneLeft = left;
		c.zoneRight = right;
		c.zoneTop = top;
		c.zoneBottom = bottom;
		c.rawData = new byte[(right - left + 1) * 512];
		c.auxData = c.rawData;
		return c;
	}

	/** Sends the frame as the device does (8006), twice: the first one lays the screen out. */
	void send(ImageMetadata md) {
		for (int i = 0; i < 2; i++) {
			DeviceManager.getInstance(null).notifyResult(md);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What the view shows, and the colour at line x, sample y of the image there. */
	static Bitmap drawn(View v) {
		Bitmap shown = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shown));
		return shown;
	}

	static int at(Bitmap shown, float line, float sample) {
		PointF p = BaseViewer.renderer.mapPoint(new PointF(line, sample));
		return shown.getPixel((int) p.x, (int) p.y);
	}

	/** Flow toward the probe (velocity v) on lines left..middle-1, away from it (-v) on middle+1..right. */
	static ColorData flow(ColorData c, int middle, int v) {
		for (int line = c.zoneLeft; line <= c.zoneRight; line++)
			for (int s = c.zoneTop; s <= c.zoneBottom && line != middle; s++)
				c.rawData[(line - c.zoneLeft) * 512 + s] = (byte) (line < middle ? v : -v);
		return c;
	}

	/** How a screen shows a colour-table row: ColorLutFilter's bytes in the bitmaps' byte order. */
	static int shownRow(int[] rgb) {
		return BitmapUtil.toBitmap(new byte[] { (byte) rgb[0], (byte) rgb[1], (byte) rgb[2], (byte) 255 }, 1, 1).getPixel(0, 0);
	}

	static final int TOWARD = shownRow(LutProvider.getInstance().getPositiveTable()[50]);
	static final int AWAY = shownRow(LutProvider.getInstance().getNegativeTable()[50]);

	static void assertColour(int expected, int shown) {
		assertEquals(Color.red(expected) > 0, Color.red(shown) > 150);
		assertEquals(Color.green(expected) > 0, Color.green(shown) > 150);
		assertEquals(Color.blue(expected) > 0, Color.blue(shown) > 150);
	}

	static void assertGrey(int shown) {
		assertEquals(Color.red(shown), Color.green(shown));
		assertEquals(Color.red(shown), Color.blue(shown));
	}

	String text(int id) {
		return ((TextView) activity.contentView.findViewById(id)).getText().toString();
	}

	/** A touch down, then a move 150 ms later (the screens act on moves at most every 100 ms). */
	static void drag(View v, float x0, float y0, float x1, float y1) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		Thread.sleep(150);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bModeFrameWithItsExtraSettingsShowsTheVariantReadouts() {
		send(frame(true));
		assertSame(activity.bModeViewer, activity.viewer);
		assertEquals("GN: 60dB", text(ViewIds.viewerSideInfo));
		assertEquals("ENH: 2", text(ViewIds.viewerEnh));
		assertEquals("DR: 70", text(ViewIds.viewerDr));
		// no probe, so no profile that gives a frequency
		assertEquals(View.INVISIBLE, activity.contentView.findViewById(ViewIds.viewerFreq).getVisibility());
		assertEquals("Compound\uff1aON", text(ViewIds.viewerCompound));
	}

	@Test
	public void colourAndPowerFramesShowTheirScaleAndADragMovesTheColourBox() throws InterruptedException {
		ImageMetadata md = frame(false);
		md.tags.put("color_data", flow(color(40, 80, 100, 200), 60, 100));
		send(md);
		assertSame(activity.colorViewer, activity.viewer);
		// one hue toward the probe, another away, in the box only; the scale bar in both
		Bitmap shown = drawn(activity.contentView.findViewById(ViewIds.imageView));
		assertColour(TOWARD, at(shown, 50, 150));
		assertColour(AWAY, at(shown, 70, 150));
		assertGrey(at(shown, 20, 150));
		assertGrey(at(shown, 50, 250));
		Bitmap bar = drawn(activity.contentView.findViewById(ViewIds.spectrumView));
		assertColour(TOWARD, bar.getPixel(5, 5));
		assertColour(AWAY, bar.getPixel(5, bar.getHeight() - 5));
		assertEquals("Color", text(ViewIds.modeText));
		assertEquals("GN: 40", text(ViewIds.gnText));
		assertEquals("PRF: 4.0K", text(ViewIds.prfText));
		assertEquals("WF: 2", text(ViewIds.wfText));
		// c * PRF / (4 f0 cos 60) / 2 + 0.05 = 154000 * 4000 / 1e7 / 2 + 0.05
		assertEquals("30.9", text(ViewIds.upperRangeText));
		assertEquals("-30.9", text(ViewIds.lowerRangeText));


		RenderState power = new RenderState();
		power.gain = 35;
		power.prf = 3000;
		power.wallFilter = 3;
		power.inputWidth = 50;
		power.inputHeight = 90;
		power.outputWidth = 120;
		power.outputHeight = 220;
		power.outputBuffer = new byte[41 * 512];
		java.util.Arrays.fill(power.outputBuffer, (byte) 100);
		md = frame(false);
		md.tags.put("power_data", power);
		send(md);
		// the power hue in its box
		int hue = shownRow(LutProvider.getInstance().getMidTable()[50]);
		shown = drawn(activity.contentView.findViewById(ViewIds.imageView));
		assertColour(hue, at(shown, 70, 170));
		assertGrey(at(shown, 40, 170));
		assertColour(hue, drawn(activity.contentView.findViewById(ViewIds.spectrumView)).getPixel(5, 5));
		assertEquals("PDI", text(ViewIds.modeText));
		assertEquals("GN: 35", text(ViewIds.gnText));
		assertEquals("PRF: 3.0K", text(ViewIds.prfText));
		assertEquals("WF: 3", text(ViewIds.wfText));
		assertEquals(View.INVISIBLE, activity.contentView.findViewById(ViewIds.upperRangeText).getVisibility());

		// the drag moves the box shown, only with the setting GESTURE_MODE on (default off)
		drag(activity.viewer.rootView, 150, 150, 150, 250);
		assertEquals(120, AppSettings.getStartY());
		PrefStore.getInstance(null).putBoolean("GESTURE_MODE", true);
		drag(activity.viewer.rootView, 150, 150, 150, 250);
		PointF from = BaseViewer.renderer.transformPoint(new PointF(150, 150));
		PointF to = BaseViewer.renderer.transformPoint(new PointF(150, 250));
		int dy = (int) (to.y - from.y), dx = (int) (to.x - from.x);
		assertNotEquals(0, dy);
		assertEquals(120 + dy, AppSettings.getStartY());
		assertEquals(100, AppSettings.getSpanY());
		assertEquals(50 + dx, AppSettings.getStartX());

		// in size mode the same drag grows the box about its centre
		((ViewerPanel2) activity.colorViewer).setShowSize(true);
		drag(activity.viewer.rootView, 150, 150, 150, 250);
		assertEquals(120 + dy - dy / 2, AppSettings.getStartY());
		assertEquals(100 + dy / 2 * 2, AppSettings.getSpanY());
		((ViewerPanel2) activity.colorViewer).setShowSize(false);
		PrefStore.getInstance(null).putBoolean("GESTURE_MODE", false);
	}

	@Test
	public void pwFrameShowsTheDopplerReadoutsAndADragMovesTheGate() throws InterruptedException {
		ImageMetadata md = frame(false);
		FilterSettings f = pw();
		// a whole spectrum buffer: flow in the lowest 20 positive bins of every line
		f.outputData = new byte[JitterBuffer.getInstance().getCapacity() * 128];
		for (int i = 0; i < f.outputData.length; i++)
			f.outputData[i] = (byte) (i % 128 < 20 ? 200 : 0);
		md.tags.put("pw_data", f);
		send(md);
		assertSame(activity.pwViewer, activity.viewer);
		assertEquals("GN: 30", text(ViewIds.pw_doppler_gain));
		assertEquals("Volume: 3mm", text(ViewIds.pw_volume));
		assertEquals("Angle: 60", text(ViewIds.pw_angle));
		assertEquals("PRF: 4.0K", text(ViewIds.pw_prf));
		assertEquals(128 * JitterBuffer.getInstance().getCapacity(), MainActivity.getCurrentSession().payloadBytes.length);
		// the spectrum strip shows it just above its zero-velocity baseline (mid height)
		View spectrum = activity.contentView.findViewById(ViewIds.pw_spectrum);
		Bitmap shown = Bitmap.createBitmap(spectrum.getWidth(), spectrum.getHeight(), Bitmap.Config.ARGB_8888);
		spectrum.draw(new Canvas(shown));
		assertTrue(Color.red(shown.getPixel(50, (int) (spectrum.getHeight() * 0.42f))) > 150);
		assertTrue(Color.red(shown.getPixel(50, (int) (spectrum.getHeight() * 0.6f))) < 50);

		// the gate on line 64 (its bars at samples 200 and 220); a drag moves it from there
		Bitmap gate = drawn(activity.contentView.findViewById(ViewIds.pw_line));
		assertColour(Color.GREEN, at(gate, 64, 100));
		assertColour(Color.GREEN, at(gate, 61, 220));
		assertEquals(0, Color.alpha(at(gate, 61, 100)));
		View image = activity.contentView.findViewById(ViewIds.pw_image);
		drag(image, 100, 100, 100, 160);
		PointF from = BaseViewer.renderer.offsetPoint(new PointF(100, 100), 0);
		PointF to = BaseViewer.renderer.offsetPoint(new PointF(100, 160), 0);
		assertEquals(200 + (int) (to.y - from.y), AppSettings.getOffsetY());
		assertEquals(64 + (int) (to.x - from.x), AppSettings.getOffsetX());
		assertNotEquals(200, AppSettings.getOffsetY());

		// a note is placed by the next tap, and the marks after it still come
		activity.pwViewer.onMarkAdded(new ScaleMark());
		View marks = activity.contentView.findViewById(ViewIds.pw_mark_view);
		int h = marks.getHeight();
		long t = SystemClock.uptimeMillis();
		marks.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, h * 0.2f, 0));
		marks.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, h * 0.2f, 0));
		// a trace on the spectrum (lower 30 %): points while the finger is down, closed when it lifts
		TraceMark trace = new TraceMark();
		activity.pwViewer.onMarkAdded(trace);
		marks.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, h * 0.85f, 0));
		assertFalse(trace.isComplete());
		marks.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, h * 0.9f, 0));
		assertTrue(trace.isComplete());
	}

	@Test
	public void theArrowsMoveTheSelectedHandleAndLeaveAMarkSelectedByItsLabel() {
		ImageMetadata md = frame(false);
		md.tags.put("pw_data", pw());
		send(md);
		Start.tap(activity.findViewById(R.id.tool_length));
		USMarkView marks = activity.contentView.findViewById(ViewIds.pw_mark_view);
		drawn(marks);
		// a tap on the segment's right end selects that handle and shows the arrows
		long t = SystemClock.uptimeMillis();
		marks.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, marks.getWidth() * 5 / 8f, marks.getHeight() * 3 / 8f, 0));
		marks.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, marks.getWidth() * 5 / 8f, marks.getHeight() * 3 / 8f, 0));
		LengthMeasure length = (LengthMeasure) marks.selectedMark;
		float before = length.getLength();
		Start.tap(activity.contentView.findViewById(ViewIds.pw_left));
		assertTrue(length.getLength() < before);
		// a tap on its label selects it with no handle; the left arrow then moves nothing
		marks.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_DOWN, length.getBounds().x + 2, length.getBounds().y + 2, 0));
		marks.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, length.getBounds().x + 2, length.getBounds().y + 2, 0));
		assertSame(length, marks.selectedMark);
		before = length.getLength();
		Start.tap(activity.contentView.findViewById(ViewIds.pw_left));
		assertEquals(before, length.getLength(), 0f);
	}

	/** Colour flow on the cells whose screen points lie within 1.5 px of the line through the gate (line 64, sample 210) at deg on the screen. */
	static ColorData band(ColorData c, double deg) {
		PointF g = BaseViewer.renderer.mapPoint(new PointF(64, 210));
		double nx = -Math.sin(Math.toRadians(deg)), ny = Math.cos(Math.toRadians(deg));
		for (int line = c.zoneLeft; line <= c.zoneRight; line++)
			for (int s = c.zoneTop; s <= c.zoneBottom; s++) {
				PointF p = BaseViewer.renderer.mapPoint(new PointF(line, s));
				c.rawData[(line - c.zoneLeft) * 512 + s] = (byte) (Math.abs((p.x - g.x) * nx + (p.y - g.y) * ny) < 1.5 ? 100 : 0);
			}
		return c;
	}

	/** Freezes the duplex screen with the Needle tool and auto flow on; the angle readout once the vessel search has set it. */
	String freezeAndFindTheVessel(FilterSettings f) throws InterruptedException {
		Start.tap(activity.findViewById(R.id.tool_needle));
		AppSettings.setAutoFlow(true);
		int before = f.angle;
		DeviceManager.getInstance(null).notifyToggle(false);
		for (int i = 0; i < 50 && f.angle == before; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AppSettings.setAutoFlow(false);
		return text(ViewIds.viewer_angle);
	}

	/** Whether a line is drawn r px from c at deg on the screen (within a pixel). */
	static boolean drawnAt(Bitmap shown, PointF c, double deg, float r) {
		int x = Math.round(c.x + r * (float) Math.cos(Math.toRadians(deg))), y = Math.round(c.y + r * (float) Math.sin(Math.toRadians(deg)));
		int alpha = 0;
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				alpha = Math.max(alpha, Color.alpha(shown.getPixel(x + dx, y + dy)));
		return alpha > 0;
	}

	@Test
	public void freezingAVesselFlowDuplexFrameGivesTheVesselsAngleFromTheBeam() throws Exception {
		ImageMetadata md = frame(false);
		md.tags.put("color_data", color(40, 90, 100, 320));
		FilterSettings f = pw();
		f.angle = 45;
		for (int i = 0; i < f.outputData.length; i++)
			f.outputData[i] = (byte) (i % 128 < 20 ? 200 : 10);
		md.tags.put("pw_data", f);
		send(md);
		// a band at 150 degrees on the screen, 60 degrees clockwise from the gate's (vertical) beam line
		md.tags.put("color_data", band(color(40, 90, 100, 320), 150));
		send(md);
		assertEquals(60, Integer.parseInt(freezeAndFindTheVessel(f).substring(7)), 1);
		assertEquals(f.angle, AppSettings.correctionAngle);
		// the gate's angle line and the needle's vessel line lie along the band
		PointF gate = BaseViewer.renderer.mapPoint(new PointF(64, 210));
		Bitmap line = drawn(activity.contentView.findViewById(ViewIds.pw_line));
		assertTrue(drawnAt(line, gate, 150, 10) && drawnAt(line, gate, -30, 10));
		assertFalse(drawnAt(line, gate, 60, 10) || drawnAt(line, gate, 240, 10));
		View marks = activity.contentView.findViewById(ViewIds.viewer_mark);
		NeedleMark needle = (NeedleMark) ((USMarkView) marks).manager.getNeedleMark();
		assertNotNull(needle.spectrumStart);
		assertEquals(-30, Math.toDegrees(Math.atan2(needle.vesselEnd.y - needle.vesselStart.y, needle.vesselEnd.x - needle.vesselStart.x)), 3);

		// a drag of the vessel line's end to 120 degrees on the screen from its start: 30 from the beam
		// (the line reports its angle when the screen draws it)
		drawn(marks);
		int[] at = new int[2];
		marks.getLocationInWindow(at);
		float nudge = 0.7f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());
		float x = needle.vesselStart.x - 25, y = needle.vesselStart.y + 43.3f;
		drag(activity.getWindow().getDecorView(), at[0] + needle.vesselEnd.x, at[1] + needle.vesselEnd.y, at[0] + x + nudge, at[1] + y + nudge);
		drawn(marks);
		assertEquals("Angle: 30", text(ViewIds.viewer_angle));

		// live again, then a horizontal band: square to the beam, not along it
		DeviceManager.getInstance(null).notifyToggle(true);
		md.tags.put("color_data", band(color(40, 90, 100, 320), 0));
		send(md);
		assertTrue(Math.abs(Integer.parseInt(freezeAndFindTheVessel(f).substring(7))) >= 85);
	}

	@Test
	public void duplexFrameRecentresTheGateInTheColourBoxWithinTheImageAndADragMovesTheBox() throws InterruptedException {
		ImageMetadata md = frame(false);
		md.tags.put("pw_data", pw());
		md.tags.put("color_data", flow(color(40, 80, 100, 200), 60, 100));
		send(md);
		assertSame(activity.duplexViewer, activity.viewer);
		// the colour box and the gate line over the image
		assertColour(TOWARD, at(drawn(activity.contentView.findViewById(ViewIds.viewer_image)), 50, 150));
		assertColour(Color.GREEN, at(drawn(activity.contentView.findViewById(ViewIds.pw_line)), 64, 100));
		assertEquals(60, AppSettings.getOffsetX());
		assertEquals(150, AppSettings.getOffsetY());
		assertEquals("GN: 30", text(ViewIds.viewer_gain));
		assertEquals("Angle: 60", text(ViewIds.viewer_angle));

		// pressing shows the colour box and a drag moves it; releasing goes back to PW
		drag(activity.contentView.findViewById(ViewIds.viewer_image), 100, 100, 100, 140);
		PointF from = BaseViewer.renderer.offsetPoint(new PointF(100, 100), 0);
		PointF to = BaseViewer.renderer.offsetPoint(new PointF(100, 140), 0);
		assertNotEquals(0, (int) (to.y - from.y));
		assertEquals(100 + (int) (to.y - from.y), AppSettings.getStartY());
		assertEquals(100, AppSettings.getSpanY());
		Thread.sleep(100);
		assertEquals(AppSettings.DisplayMode.PW, AppSettings.displayMode);
		// so does a press that a parent takes over (cancelled)
		Thread.sleep(500);
		View image = activity.contentView.findViewById(ViewIds.viewer_image);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(AppSettings.DisplayMode.Color, AppSettings.displayMode);
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 100, 100, 0));
		Thread.sleep(100);
		assertEquals(AppSettings.DisplayMode.PW, AppSettings.displayMode);

		// a box at the very top and past the last line: the gate stays 5 samples deep, on the last line
		md = frame(false);
		md.tags.put("pw_data", pw());
		md.tags.put("color_data", color(120, 200, 0, 4));
		// once: the same frame again leaves the gate the frame shows
		DeviceManager.getInstance(null).notifyResult(md);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(127, AppSettings.getOffsetX());
		assertEquals(5, AppSettings.getOffsetY());
	}

	@Test
	public void theProbesRunningStateReachesTheScreenShownAndTheOneShownAfter() throws InterruptedException {
		DeviceManager dm = DeviceManager.getInstance(null);
		// live before the M-mode screen is shown: it shows Live and takes the cursor drag through the window
		dm.notifyToggle(true);
		send(WaterfallFrame.fromFrame(frame(true), 64));
		assertEquals("Live", text(ViewIds.actionText));
		int[] at = new int[2];
		activity.contentView.findViewById(ViewIds.imageView).getLocationInWindow(at);
		drag(activity.getWindow().getDecorView(), at[0], at[1], at[0] + 200, at[1] + 150);
		assertEquals((int) (BaseViewer.renderer.transformPoint(new PointF(200, 150)).x + 0.5f), AppSettings.cursorX);
		// the scan mode (8007) is no freeze; the running state (8003) is
		dm.notifyModeChanged(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Live", text(ViewIds.actionText));
		dm.notifyToggle(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Frozen", text(ViewIds.actionText));
	}

	@Test
	public void mModeFrameShowsItsReadoutsAndADragMovesTheCursor() throws InterruptedException {
		send(WaterfallFrame.fromFrame(frame(true), 64));
		assertSame(activity.mModeViewer, activity.viewer);
		assertEquals("GN: 60dB", text(ViewIds.gainText));
		assertEquals("D: 160mm", text(ViewIds.depthText));
		assertEquals("ENH: 2", text(ViewIds.enhText));
		// the newest M-line is the rightmost column of the strip under the image
		View strip = activity.contentView.findViewById(ViewIds.motionView);
		Bitmap shown = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
		strip.draw(new Canvas(shown));
		assertEquals(90, Color.red(shown.getPixel(strip.getWidth() - 1, strip.getHeight() / 2)), 2);

		View image = activity.contentView.findViewById(ViewIds.imageView);
		drag(image, 0, 0, 120, 150);
		assertEquals((int) (BaseViewer.renderer.transformPoint(new PointF(120, 150)).x + 0.5f), AppSettings.cursorX);

		// the Length tool's distance stands in the M-mode strip (lower 30 %), which shows the image's full
		// depth: its lower end, dragged by a finger, measures there
		USMarkView marks = activity.contentView.findViewById(ViewIds.markView);
		View window = activity.getWindow().getDecorView();
		int[] at = new int[2];
		marks.getLocationInWindow(at);
		int w = image.getWidth(), h = image.getHeight(), y0 = at[1];
		Start.tap(activity.findViewById(R.id.tool_length));
		drag(window, w * 3 / 8f, y0 + h * 0.95f, w * 3 / 8f, y0 + h * 0.85f);
		PointF top = BaseViewer.renderer.mapPoint(new PointF(63, 0)), bottom = BaseViewer.renderer.mapPoint(new PointF(63, 512));
		float mmPerPixel = BaseViewer.renderer.getMmPerPixel() * (float) Math.hypot(bottom.x - top.x, bottom.y - top.y) / (h * 0.3f);
		assertEquals(h * 0.1f * mmPerPixel, ((LengthMeasure) marks.selectedMark).getLength(), 0.01f);

		// the M-mode screen takes the Trace tool's trace in the strip: the finger's down and up points
		Start.tap(activity.findViewById(R.id.tool_trace));
		drag(window, 60, y0 + h * 0.8f, 90, y0 + h * 0.9f);
		assertTrue(marks.manager.findFirstTrace().isComplete());
	}
}
