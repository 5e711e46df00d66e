package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.dsc.ImageMetadata;

/**
 * The biopsy guide over the image. Mode 1 is the angle guide: a line entering at the middle of the
 * probe face at an angle to it, with the target at a distance along it. Mode 2 is the offset
 * guide: a vertical line X mm beside the middle, the target Y mm down it and a depth line. The
 * panel buttons move the guide 1 mm or 1 degree per press (sendCommand). Until the renderer
 * knows the image scale, millimetres are those of the display.
 */
public class USBiopsyView extends View {
	public static class AngleGuide {
		public float distance = 30;
		public float angle = 45;
	}

	public static class OffsetGuide {
		public float yDistance = 20;
		public float xDistance = 0;
		public float depth = 30;
	}

	/**
	 * Static: the mode and both guides are shared by every instance and outlive any one view, so
	 * guide settings carry over between viewers.
	 */
	public static int mode = 0;
	public static AngleGuide angleGuide = new AngleGuide();
	public static OffsetGuide offsetGuide = new OffsetGuide();
	protected boolean drawGrid = false;
	protected boolean enhance = false;
	protected boolean ready = false;
	protected float pixelsPerMm;

	public USBiopsyView(Context context) {
		super(context);
		init();
	}

	public USBiopsyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public USBiopsyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Display millimetres as a fallback. onDraw replaces this with the image scale once the
		// renderer reports one.
		pixelsPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
	}

	public void setBiopsy(int biopsyMode) {
		mode = biopsyMode;
		invalidate();
	}

	public void setDrawGrid(boolean draw) {
		drawGrid = draw;
		invalidate();
	}

	public void setBiopsyEnhance(boolean enhance) {
		this.enhance = enhance;
		invalidate();
	}

	public boolean isReady() {
		return ready;
	}

	// The guide is ready once a frame has come.
	public void updateImage(ImageMetadata metadata) {
		// Null metadata leaves ready as it was. Nothing here sets ready back to false.
		if (metadata != null) {
			ready = true;
			// postInvalidate, so this may be called off the UI thread.
			postInvalidate();
		}
	}

	/**
	 * 0 up, 1 down, 2 left or more, 3 right or less, 4 right and 5 left in mode 2. Mode 1: up and
	 * down move the target along the line, 2 and 3 turn the line. Mode 2: up and down move the
	 * target, 4 and 5 move the line sideways, 2 and 3 move the depth line.
	 */
	public void sendCommand(int command) {
		if (mode == 1) {
			switch (command) {
			// Distances stop at 0 with no upper limit. The angle stays in 0..90, so the line
			// always runs right and down from the entry point.
			case 0: angleGuide.distance = Math.max(0, angleGuide.distance - 1); break;
			case 1: angleGuide.distance += 1; break;
			case 2: angleGuide.angle = Math.max(0, angleGuide.angle - 1); break;
			case 3: angleGuide.angle = Math.min(90, angleGuide.angle + 1); break;
			}
		} else if (mode == 2) {
			switch (command) {
			case 0: offsetGuide.yDistance = Math.max(0, offsetGuide.yDistance - 1); break;
			case 1: offsetGuide.yDistance += 1; break;
			case 2: offsetGuide.depth += 1; break;
			case 3: offsetGuide.depth = Math.max(0, offsetGuide.depth - 1); break;
			// xDistance may go negative, which puts the line left of the middle.
			case 4: offsetGuide.xDistance += 1; break;
			case 5: offsetGuide.xDistance -= 1; break;
			}
		}
		// invalidate, not postInvalidate: sendCommand must run on the UI thread.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Millimetres of the image once the renderer knows its scale.
		if (BaseViewer.renderer != null && BaseViewer.renderer.getMmPerPixel() > 0) {
			// For example, 0.1 mm per pixel gives 10 pixels per mm. A renderer without a scale
			// leaves the last value in place.
			pixelsPerMm = 1 / BaseViewer.renderer.getMmPerPixel();
		}
		Paint paint = new Paint();
		float w = getWidth(), h = getHeight(), cx = w / 2;
		if (drawGrid) {
			// A 10 mm grid.
			paint.setColor(Color.argb(0x60, 0xff, 0xff, 0xff));
			// Starts at cx modulo the spacing so that one line passes through the middle. With cx
			// 540 and 100 px per 10 mm, lines fall at 40, 140, ..., 540.
			for (float x = cx % (10 * pixelsPerMm); x < w; x += 10 * pixelsPerMm) {
				canvas.drawLine(x, 0, x, h, paint);
			}
			for (float y = 0; y < h; y += 10 * pixelsPerMm) {
				canvas.drawLine(0, y, w, y, paint);
			}
		}
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(enhance ? 4 : 2);
		float r = 3 * pixelsPerMm;
		if (mode == 1) {
			double a = Math.toRadians(angleGuide.angle);
			float d = angleGuide.distance * pixelsPerMm;
			// Enters at the middle of the top edge. The length is twice the larger side, so the
			// line always leaves the view. The angle is from the horizontal, and it turns downward
			// because y grows down.
			canvas.drawLine(cx, 0, cx + (float)(Math.cos(a) * Math.max(w, h) * 2), (float)(Math.sin(a) * Math.max(w, h) * 2), paint);
			// The target lies distance mm along the line. At 45 degrees, 30 mm and 10 px/mm it
			// sits about 212 px right of and below the entry point.
			canvas.drawCircle(cx + (float)(Math.cos(a) * d), (float)(Math.sin(a) * d), r, paint);
		} else if (mode == 2) {
			float x = cx + offsetGuide.xDistance * pixelsPerMm;
			canvas.drawLine(x, 0, x, h, paint);
			canvas.drawCircle(x, offsetGuide.yDistance * pixelsPerMm, r, paint);
			// A horizontal line depth mm below the top edge, across the full width.
			canvas.drawLine(0, offsetGuide.depth * pixelsPerMm, w, offsetGuide.depth * pixelsPerMm, paint);
		}
	}
}
