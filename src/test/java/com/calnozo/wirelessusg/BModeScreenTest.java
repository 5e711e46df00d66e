package com.calnozo.wirelessusg;

import static app.dsc.RenderCacheTest.LINES;
import static app.dsc.RenderCacheTest.MM_PER_SAMPLE;
import static app.dsc.RenderCacheTest.RING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calnozo.wirelessusg.usview.BaseViewer;

import java.io.File;
import java.util.Date;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.common.ViewIds;
import app.common.DicomPayload;
import app.device.DeviceManager;
import app.device.PrefStore;
import app.dsc.BModeData;
import app.dsc.BitmapEffect;
import app.dsc.ImageMetadata;
import app.dsc.RenderCacheTest;
import probe.WifiProbeStandIn;
import usb.UsbProbeShadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BModeScreenTest {
	@Test
	public void bModeFrameShowsAsASectorWithTheRingAtItsDepth() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		DeviceManager.getInstance(null).notifyConnectionState(true);
		// Idled so the connected state is handled on the main thread before the frame arrives.
		shadowOf(Looper.getMainLooper()).idle();

		float radius = 45, angle = 0.871f;
		ImageMetadata frame = new ImageMetadata();
		frame.createdAt = new Date();
		frame.tags.put("b_data", RenderCacheTest.phantom(radius, angle));
		// Delivered through the activity's device handler as message 8006, the way device frames
		// arrive.
		activity.deviceHandler.obtainMessage(8006, frame).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();

		View view = activity.contentView.findViewById(ViewIds.image_view);
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		BitmapEffect renderer = BaseViewer.renderer;
		PointF o = renderer.getOrigin();
		float zoom = renderer.getZoom();
		// The ring's distance from the fan's origin in screen pixels: the fan radius plus the
		// ring's depth in samples times mm per sample, all over mm per pixel.
		float expected = (radius + RING * MM_PER_SAMPLE) / renderer.getMmPerPixel();
		for (int line : new int[] {8, 64, 120}) {
			// Lines fan evenly across angle. The middle line, (LINES - 1) / 2, has direction 0,
			// and the first and last lines lie at -angle/2 and +angle/2.
			double el = angle / (LINES - 1) * (line - (LINES - 1) / 2.0);
			assertEquals(expected, RenderCacheTest.ringAlong(screen, o.x, o.y + 0.5f * zoom, el), 1.5);
		}
		controller.destroy();
	}

	/** Along direction el from the fan's centre, mm below the first sample: the first target beyond 30 mm, the image's end. */
	static float[] targetAndEnd(Bitmap screen, float radius, double el) {
		BitmapEffect renderer = BaseViewer.renderer;
		PointF o = renderer.getOrigin();
		float target = 0, end = 0;
		int n = 0;
		// d runs out from the origin in quarter pixels, and points off the bitmap are skipped
		// rather than ending the walk.
		for (float d = 0; d < 4000; d += 0.25f) {
			int x = (int) (o.x + d * Math.sin(el)), y = (int) (o.y + d * Math.cos(el));
			if (x < 0 || y < 0 || x >= screen.getWidth() || y >= screen.getHeight()) {
				continue;
			}
			// Depth below the first sample: the pixel distance in mm less the fan radius.
			float mm = d * renderer.getMmPerPixel() - radius;
			// Keeps the depth of the last point with any red, so after the walk end is the deepest
			// lit point on the ray.
			end = Color.red(screen.getPixel(x, y)) > 0 ? mm : end;
			// the brightest of the 7 pixels across the line, so a target a few pixels wide is found wherever it falls
			int red = 0;
			for (int dx = Math.max(0, x - 3); dx <= Math.min(screen.getWidth() - 1, x + 3); dx++) {
				red = Math.max(red, Color.red(screen.getPixel(dx, y)));
			}
			// Averages the bright points past 30 mm, but only those within 3 mm beyond the running
			// mean, so a deeper second target is not mixed in. For example, after 40.0 and 40.5
			// the mean is 40.25, and a point at 43.5 is dropped.
			if (mm > 30 && red > 240 && (n == 0 || mm < target / n + 3)) {
				target += mm;
				n++;
			}
		}
		return new float[] {target / n, end};
	}

	/**
	 * Steps the connected probe through zoom 0..3: the image ends at D on its centre line and side, the target stays,
	 * and the probe's readout ends with the frequency.
	 */
	static void imageIsDDeepAtEachZoom(MainActivity activity, String name, String frequency) throws Exception {
		DeviceManager dm = DeviceManager.getInstance(null);
		// The connected device's scaleFactor serves as the fan radius in mm for targetAndEnd.
		float firstTarget = 0, radius = dm.getDevice().params.scaleFactor;
		for (int z = 0; z < 4; z++) {
			int depth = dm.getDevice().params.thresholds[z], zoom = z;
			// Matches a session whose frame was sampled at this zoom's depth.
			Predicate<DicomPayload> atZoom = p -> p != null && ((BModeData) p.sessionContext.tags.get("b_data")).endDepth == depth;
			// set on the session of each poll: one the probe manager starts anew (after earlier tests) has its own zoom
			StartWithProbe.await(() -> {
				dm.getSession().setRate(zoom);
				return atZoom.test(MainActivity.getCurrentSession());
			});
			// and the frame after, sampled at that zoom too
			DicomPayload first = MainActivity.getCurrentSession();
			StartWithProbe.await(() -> MainActivity.getCurrentSession() != first && atZoom.test(MainActivity.getCurrentSession()));
			Start.writeScreen(activity.getWindow().getDecorView(), new File("target/screen-" + name + "-zoom" + z + ".png"));
			View view = activity.contentView.findViewById(ViewIds.image_view);
			Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(screen));
			float[] centre = targetAndEnd(screen, radius, 0);
			float[] side = targetAndEnd(screen, radius, 0.2 * dm.getDevice().params.depthScale);
			// Within 3 %: for example, a depth of 160 mm may end anywhere from 155.2 to 164.8 mm.
			assertEquals(depth, centre[1], depth * 0.03f);
			assertEquals(centre[1], side[1], 1.5f);
			// Zoom 0's target depth is the reference, and every later zoom must show it within 1
			// mm.
			firstTarget = z == 0 ? centre[0] : firstTarget;
			assertEquals(firstTarget, centre[0], 1);
			String info = ((TextView) activity.contentView.findViewById(ViewIds.info_text)).getText().toString();
			assertTrue(info, info.endsWith(frequency));
		}
	}

	@Test
	public void wifiProbeImageIsAsDeepAsDAtEachZoomWithItsTargetInPlaceAndNoFrequency() throws Exception {
		StartWithProbe.awaitDiscoveryPort();
		PrefStore.getInstance(RuntimeEnvironment.getApplication()).putString("PROBE_HOST", "127.0.0.1");
		WifiProbeStandIn probe = new WifiProbeStandIn("HD-2 AB0001");
		probe.start();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		DeviceManager dm = DeviceManager.getInstance(null);
		try {
			StartWithProbe.await(() -> activity.viewer == activity.ultrasoundViewer && probe.clientConnected);
			Thread.sleep(300);
			// Once the viewer and connection are up, the session is reset and the test waits until
			// it is ready again before zooming.
			dm.getSession().reset();
			StartWithProbe.await(() -> dm.getSession().isReady());
			// "F:" with nothing after it: the readout ends without a frequency.
			imageIsDDeepAtEachZoom(activity, "hd2", "F:");
		} finally {
			controller.destroy();
			dm.deviceId = "";
			probe.stop();
		}
	}

	@Test
	@Config(shadows = UsbProbeShadow.class)
	public void usbProbeImageIsAsDeepAsDAtEachZoomWithItsTargetInPlaceAndItsFrequency() throws Exception {
		UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		UsbDevice probe = UsbProbeShadow.device("SN-BGCA001");
		// Added with permission granted, as if plugged in.
		shadowOf(usb).addOrUpdateUsbDevice(probe, true);
		// Taken before the activity starts, so the wait below can tell when a newer session has
		// begun.
		DicomPayload before = MainActivity.getCurrentSession();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		try {
			StartWithProbe.await(() -> activity.viewer == activity.ultrasoundViewer && MainActivity.getCurrentSession() != before);
			// a probe poller of an earlier test polls once more in its last second and may start a session anew
			Thread.sleep(1500);
			imageIsDDeepAtEachZoom(activity, "usb", "F:1.25 MHz");
			// unplugged before the activity ends, so no discovery restarts after it
			shadowOf(usb).removeUsbDevice(probe);
			StartWithProbe.await(() -> activity.viewer == activity.clockViewer);
		} finally {
			controller.destroy();
		}
	}
}
