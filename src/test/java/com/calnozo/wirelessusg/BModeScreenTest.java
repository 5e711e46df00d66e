package com.calnozo.wirelessusg;

import static app.dsc.RenderCacheTest.LINES;
import static app.dsc.RenderCacheTest.MM_PER_SAMPLE;
import static app.dsc.RenderCacheTest.RING;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;

import com.calnozo.wirelessusg.usview.BaseViewer;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.common.ViewIds;
import app.device.DeviceManager;
import app.dsc.BitmapEffect;
import app.dsc.ImageMetadata;
import app.dsc.RenderCacheTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BModeScreenTest {
	@Test
	public void bModeFrameShowsAsASectorWithTheRingAtItsDepth() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		DeviceManager.getInstance(null).notifyConnectionState(true);
		shadowOf(Looper.getMainLooper()).idle();

		float radius = 45, angle = 0.871f;
		ImageMetadata frame = new ImageMetadata();
		frame.createdAt = new Date();
		frame.tags.put("b_data", RenderCacheTest.phantom(radius, angle));
		activity.deviceHandler.obtainMessage(8006, frame).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();

		View view = activity.contentView.findViewById(ViewIds.image_view);
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		BitmapEffect renderer = BaseViewer.renderer;
		PointF o = renderer.getOrigin();
		float zoom = renderer.getStrength();
		float expected = (radius + RING * MM_PER_SAMPLE) / renderer.getRadius();
		for (int line : new int[] {8, 64, 120}) {
			double el = angle / (LINES - 1) * (line - (LINES - 1) / 2.0);
			assertEquals(expected, RenderCacheTest.ringAlong(screen, o.x, o.y + 0.5f * zoom, el), 1.5);
		}
		controller.destroy();
	}
}
