/*
 * Keeps one panel per screen side in a static map. On each frame it fills mode labels and a
 * stretched scale bitmap from the frame's tags. In adjust mode, a touch listener turns one-finger
 * drags and two-finger gestures into new horizontal and vertical ranges in AppSettings.
 * onAttachActivity must run before frames or touches arrive, because it inflates the layout, fills
 * every view field and only then binds buttons and touch. The listener keeps gesture anchors
 * across events (start points, the range snapshot at gesture start, a ready flag), and a
 * short-lived thread re-arms the ready flag after a delay.
 */
package com.calnozo.wirelessusg.usview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg.AppSettings;
import com.calnozo.wirelessusg.USButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.common.LayoutIds;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.DicomPayload;
import app.dsc.BModeData;
import app.dsc.ColorData;
import app.dsc.ImageMetadata;
import app.dsc.RenderState;

public class UsViewerPanel extends ViewerFragment {
	/**
	 * Panels keyed by "viewer_left" or "viewer_right"; created lazily by getInstance and never
	 * removed.
	 */
	static Map viewers;

	/**
	 * Assumes a ColorData under "color_data". Since cos(π/3) is 0.5, the divisor is frequency ×
	 * 2e6. For example, velocity 1 and frequency 5 give 154000 / 1e7 = 0.0154, halved to 0.0077,
	 * plus 0.05 = 0.0577, which "##0.0" formats as "0.1". The negative label shows the same
	 * magnitude with its sign flipped.
	 */
	private void updateValueLabels(ImageMetadata sessionContext) {

		ColorData colorData = (ColorData) sessionContext.tags.get("color_data");
		float scaleSpeed = colorData.velocity * 154000.0F / ((colorData.frequency * 1E06F * 4.0F * (float)Math.cos((float) (Math.PI / 3)))) / 2.0F + (float)0.05;
		NumberFormat nf = new DecimalFormat("##0.0");
		
		positiveValueText.setText("" + nf.format(scaleSpeed));
		negativeValueText.setText("" + nf.format(-scaleSpeed));

	}

	/**
	 * Synchronized so concurrent callers cannot create two panels for one key. Outside dual mode
	 * the key is always "viewer_left", so a single-mode panel and a dual-mode left panel are the
	 * same object. The Activity is used only when a panel is first created; later calls return the
	 * cached panel whatever Activity they pass.
	 */
	public static synchronized UsViewerPanel getInstance(Activity a, boolean dualMode, boolean leftPanel) {
		if (viewers == null) {
			viewers = new HashMap();
		}

		String key = ("viewer_left");

		if (dualMode) {
			if (leftPanel) {
				key = ("viewer_left");
			} else {
				key = ("viewer_right");
			}
		}

		UsViewerPanel pnl = (UsViewerPanel) viewers.get(key);

		if (pnl == null) {
			pnl = new UsViewerPanel(a);
			viewers.put(key, pnl);
		}

		return pnl;
	}

	/**
	 * Reached only when "color_data" is present. It also assumes "b_data" holds BModeData and that
	 * BaseViewer.current is set. It shows the ± value labels, because they carry the scale
	 * computed in updateValueLabels.
	 */
	private void showColorData(ImageMetadata sessionContext) {
		BModeData bData = (BModeData) sessionContext.tags.get("b_data");
		ColorData colorData = (ColorData) sessionContext.tags.get("color_data");
		positiveValueText.setVisibility(View.VISIBLE);
		negativeValueText.setVisibility(View.VISIBLE);
		
		Matrix matrix = new Matrix();
		// The filtered matrix stretches the source 15× wide and 1.5× tall, so a 10×100 bitmap
		// becomes 150×150 before it goes into scaleImage.
		matrix.postScale((float)15, (float)1.5);		
		Bitmap db = BaseViewer.current.getBModeBitmap(false);		
		Bitmap saveBitmap = Bitmap.createBitmap(db, 0, 0, db.getWidth(), db.getHeight(), matrix, true);  
		
		scaleImage.setImageBitmap(saveBitmap);

		updateValueLabels(sessionContext);

		if (infoText3 != null) {
			AppSettings.DisplayInfo dInfo = AppSettings.selectInfo(AppSettings.DisplayMode.Color, bData.depth, bData.gain, true);
			infoText3.setText(activity.getResources().getString(StringIds.first_info_label) + dInfo.firstValue + "  "
					+ activity.getResources().getString(StringIds.second_info_label) + dInfo.secondValue);
		}
		modeText.setText("Color");
		gnText.setText("GN: " + colorData.gn);
		steerText.setText("Steer: " + colorData.steer);
	}

	/**
	 * Same flow as showColorData but for "power_data". The ± labels are hidden here because this
	 * path computes no scale value for them.
	 */
	private void showPowerData(ImageMetadata sessionContext) {
		BModeData bData = (BModeData) sessionContext.tags.get("b_data");
		RenderState rs = (RenderState) sessionContext.tags.get("power_data");
		positiveValueText.setVisibility(View.INVISIBLE);
		negativeValueText.setVisibility(View.INVISIBLE);
		
		Matrix matrix = new Matrix();
		matrix.postScale((float)15, (float)1.5);		
		Bitmap db = BaseViewer.current.getPowerBitmap();		
		Bitmap saveBitmap = Bitmap.createBitmap(db, 0, 0, db.getWidth(), db.getHeight(), matrix, true);
		
		scaleImage.setImageBitmap(saveBitmap);
		
		if (infoText3 != null) {
			AppSettings.DisplayInfo dInfo = AppSettings.selectInfo(AppSettings.DisplayMode.PDI, bData.depth, bData.gain, true);
			infoText3.setText(activity.getResources().getString(StringIds.first_info_label) + dInfo.firstValue + "  "
					+ activity.getResources().getString(StringIds.second_info_label) + dInfo.secondValue);
		}
		modeText.setText("PDI");
		gnText.setText("GN: " + rs.gn);
		steerText.setText("Steer: " + rs.steer);
	}

	/**
	 * Root is made clickable so it keeps receiving the rest of a gesture after ACTION_DOWN, even
	 * though this listener always returns false. Outside adjust mode, events go only to the fling
	 * detector.
	 */
	@Override
	protected void bindTouch() {
		rootView.setClickable(true);
		gestureDetector = new GestureDetector(activity, new GainLevels.FlingListener());
		rootView.setOnTouchListener(new View.OnTouchListener() {
			// Per-gesture state that persists between events. The range fields snapshot
			// AppSettings when an anchor is taken, so each move is applied to that snapshot rather
			// than stacking on earlier moves.
			private boolean dragging = false;
			private int pointerCount = 0;
			private int startX, endX, startY, height;
			private float downX, downY, firstX, firstY, secondX, secondY;
			private boolean ready = false;
			private Date lastTime;

			public boolean onTouch(View v, MotionEvent e) {
				// bypass detector for normal view
				if (!AppSettings.isAdjustMode()) {
					gestureDetector.onTouchEvent(e);
					return false;
				}

				switch (e.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// The message code depends on whether gainText sits in the right or left
						// half of the root layout: 8197 for right, 8196 for left.
						Message m = new Message();
						int[] loca = new int[2];
						gainText.getLocationOnScreen(loca);
						m.what = loca[0] > BaseViewer.rootLayout.getWidth() / 2 ? 8197 : 8196;
						commandHandler.sendMessage(m);

						startX = AppSettings.getStartX();
						endX = AppSettings.getEndX();
						startY = AppSettings.getStartY();
						height = AppSettings.getHeight();
						downX = e.getX();
						downY = e.getY();

						dragging = true;
						pointerCount = 1;
						ready = true;

						// Mirrors the anchor so it matches a flipped image. For example, width 800
						// and x 100 becomes 700.
						if (BaseViewer.flipX) {
							downX = imageView.getWidth() - downX;
						}
						if (BaseViewer.flipY) {
							downY = imageView.getHeight() - downY;
						}

						break;
					case MotionEvent.ACTION_POINTER_UP:

						// When only one finger remains, the pointer not being lifted (index 1 if
						// index 0 lifted, else 0) becomes the new anchor, with a fresh range
						// snapshot. Single-finger moves resume only after the 100 ms thread sets
						// ready. Until then ready is false and pointerCount is 1, so moves in that
						// window are ignored.
						pointerCount--;
						if (pointerCount == 1) {
							int keep = e.getActionIndex() == 0 ? 1 : 0;
							downX = e.getX(keep);
							downY = e.getY(keep);
							if (BaseViewer.flipX) {
								downX = imageView.getWidth() - downX;
							}
							if (BaseViewer.flipY) {
								downY = imageView.getHeight() - downY;
							}
							startX = AppSettings.getStartX();
							endX = AppSettings.getEndX();
							startY = AppSettings.getStartY();
							height = AppSettings.getHeight();

							// Delayed prepare for zoom
							new Thread() {
								public void run() {
									super.run();
									try {
										Thread.sleep(100);
									} catch (InterruptedException ex) {
										ex.printStackTrace();
									}
									ready = true;
								}
							}.start();
						}
						break;
					case MotionEvent.ACTION_POINTER_DOWN:

						// A second finger records both positions and restarts the rebase timer.
						// Clearing ready routes later moves to the two-finger branch.
						pointerCount++;
						downX = e.getX(0);
						downY = e.getY(0);
						startX = AppSettings.getStartX();
						endX = AppSettings.getEndX();
						startY = AppSettings.getStartY();
						height = AppSettings.getHeight();

						firstX = e.getX(0);
						firstY = e.getY(0);
						secondX = e.getX(1);
						secondY = e.getY(1);

						lastTime = new Date();

						float touchSize = (float) Math.sqrt(Math.pow(e.getX(0) - e.getX(1), 2) + Math.pow(e.getY(0) - e.getY(1), 2));

						if (pointerCount > 1) {
							ready = false;
						}

						break;
					case MotionEvent.ACTION_MOVE:
						// Anchor and current point are both mapped to image coordinates, and their
						// difference is the offset. With showSize the range grows symmetrically:
						// startX 100, endX 300 and offsetX 40 give 80..320. The vertical range
						// changes only while the new height stays above 20. Without showSize both
						// ranges shift by the full offset.
						if (ready) {
							float x = e.getX();
							float y = e.getY();

							if (BaseViewer.flipX) {
								x = imageView.getWidth() - x;
							}
							if (BaseViewer.flipY) {
								y = imageView.getHeight() - y;
							}
							PointF originBwPoint = new PointF(downX, downY);
							PointF p1 = BaseViewer.current.toImagePoint(originBwPoint);
							PointF newBmPoint = new PointF(x, y);
							PointF p2 = BaseViewer.current.toImagePoint(newBmPoint);

							int offsetX = (int) (p2.x - p1.x);
							int offsetY = (int) (p2.y - p1.y);

							if (showSize) {
								AppSettings.setHorizontalRange(startX - offsetX / 2, endX + offsetX / 2, true);
								if (height + offsetY > 20) {
									AppSettings.setVerticalRange(startY - offsetY / 2, startY + height + offsetY / 2, true);
								}
							} else {
								AppSettings.setHorizontalRange(startX + offsetX, endX + offsetX, false);
								AppSettings.setVerticalRange(startY + offsetY, startY + height + offsetY, false);
							}
						} else if (pointerCount == 2) {

							float newFirstX = e.getX(0);
							float newFirstY = e.getY(0);
							float newSecondX = e.getX(1);
							float newSecondY = e.getY(1);

							float dragDistance = (float) Math.sqrt(Math.pow((newFirstX + newSecondX) / 2.0f - (firstX + secondX) / 2.0f, 2)
									+ Math.pow((newFirstY + newSecondY) / 2.0f - (firstY + secondY) / 2.0f, 2));
							float zoomDistance = (float) Math.abs(Math.sqrt(Math.pow(firstX - secondX, 2) + Math.pow(firstY - secondY, 2))
									- Math.sqrt(Math.pow(newFirstX - newSecondX, 2) + Math.pow(newFirstY - newSecondY, 2)));

							float f = (float) Math.sqrt(Math.pow(e.getX(0) - e.getX(1), 2) + Math.pow(e.getY(0) - e.getY(1), 2));

							// a large pinch counts as zoom even when the centre moved
							float pinchState = (zoomDistance > 80 && f > 100) ? (float) 0.0 : dragDistance;

							if (pinchState > zoomDistance) {
								PointF p1 = BaseViewer.current.toImagePoint(new PointF((firstX + secondX) / 2.0f, (firstY + secondY) / 2.0f));
								PointF p2 = BaseViewer.current.toImagePoint(new PointF((newFirstX + newSecondX) / 2.0f, (newFirstY + newSecondY) / 2.0f));

								int offsetX = (int) (p2.x - p1.x);
								int offsetY = (int) (p2.y - p1.y);

								// offset image
								AppSettings.setHorizontalRange(startX + offsetX, endX + offsetX, true);
								AppSettings.setVerticalRange(startY + offsetY, startY + height + offsetY, true);
							} else {
								PointF p1 = BaseViewer.current.toImagePoint(new PointF(firstX, firstY)), p2 = BaseViewer.current.toImagePoint(new PointF(secondX, secondY)), p3 = BaseViewer
										.current.toImagePoint(new PointF(newFirstX, newFirstY)), p4 = BaseViewer.current.toImagePoint(new PointF(newSecondX, newSecondY));

								// Growth of each axis's span in image space. If the x span goes
								// from 100 to 140, offsetX is 40 and each side widens by 20.
								int offsetX = (int) (Math.abs(p3.x - p4.x) - Math.abs(p1.x - p2.x)), offsetY = (int) (Math.abs(p3.y - p4.y) - Math.abs(p1.y - p2.y));

								// scale image
								AppSettings.setHorizontalRange(startX - offsetX / 2, endX + offsetX / 2, true);
								if (height + offsetY > 20) {
									AppSettings.setVerticalRange(startY - offsetY / 2, startY + height + offsetY / 2, true);
								}
							}

							// Every time more than 100 ms has passed, the anchors and range
							// snapshot are re-taken. Later offsets are then measured from the
							// current state; between rebases every move recomputes from the same
							// snapshot.
							Date nowTime = new Date();
							long diff = nowTime.getTime() - lastTime.getTime();
							if (diff > 100) {
								lastTime = nowTime;
								downX = e.getX(0);
								downY = e.getY(0);
								firstX = e.getX(0);
								firstY = e.getY(0);
								secondX = e.getX(1);
								secondY = e.getY(1);
								startX = AppSettings.getStartX();
								endX = AppSettings.getEndX();
								startY = AppSettings.getStartY();
								height = AppSettings.getHeight();
							}

						}

						break;
					// Only dragging is cleared here; the next ACTION_DOWN resets pointerCount and
					// ready.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						dragging = false;
						break;
					default:
						break;
				}
				return false;
			}
		});
	}

	@Override
	protected void fadeTexts(int level) {
		super.fadeTexts(level);

		float alpha = level * 255 / 10;
		if (infoText3 != null) {
			infoText3.setTextColor(Color.argb((int) alpha, 245, 245, 220));
		}
		gnText.setTextColor(Color.argb((int) alpha, 245, 245, 220));
		steerText.setTextColor(Color.argb((int) alpha, 245, 245, 220));
		modeText.setTextColor(Color.argb((int) alpha, 245, 245, 220));
	}

	/**
	 * Picks resize (true) or pan (false) for single-finger moves in adjust mode.
	 */
	protected boolean showSize = false;

	/**
	 * Also forwards the flag to imageView, so imageView must already be bound by onAttachActivity.
	 */
	public void setShowSize(boolean b) {
		this.showSize = b;
		imageView.setShowSize(showSize);
	}

	public boolean getShowSize() {
		return this.showSize;
	}

	/**
	 * Null until onAttachActivity looks them up from the inflated layout.
	 */
	TextView gnText, steerText, modeText, infoText3, positiveValueText, negativeValueText;
	ImageView scaleImage;

	/**
	 * Protected so callers go through getInstance and its per-side cache.
	 */
	protected UsViewerPanel(Activity a) {
		super(a);
	}

	@Override
	public void onAttachActivity(Activity activity) {
		this.activity = activity;
		// Inflated with no parent; the superclass is expected to attach rootView.
		rootView = activity.getLayoutInflater().inflate(LayoutIds.viewer_panel, null);

		imageView = (USImageView) rootView.findViewById(ViewIds.image_view);
		overlayView = (ImageView) rootView.findViewById(ViewIds.overlay_view);
		markView = (USMarkView) rootView.findViewById(ViewIds.mark_view);
		infoText3 = (TextView) rootView.findViewById(ViewIds.info_text);
		timeText = (TextView) rootView.findViewById(ViewIds.time_text);
		gainText = (TextView) rootView.findViewById(ViewIds.gain_text);
		depthText = (TextView) rootView.findViewById(ViewIds.depth_text);
		valueLayout = (LinearLayout) rootView.findViewById(ViewIds.value_layout);
		enhText = (TextView) rootView.findViewById(ViewIds.enh_text);
		drText = (TextView) rootView.findViewById(ViewIds.dr_text);
		freqText = (TextView) rootView.findViewById(ViewIds.freq_text);
		compoundText = (TextView) rootView.findViewById(ViewIds.compound_text);
		summaryText = (TextView) rootView.findViewById(ViewIds.summary_text);
		detailText = (TextView) rootView.findViewById(ViewIds.detail_text);
		gnText = (TextView) rootView.findViewById(ViewIds.gn_text);
		steerText = (TextView) rootView.findViewById(ViewIds.steer_text);
		modeText = (TextView) rootView.findViewById(ViewIds.mode_text);
		scaleImage = (ImageView) rootView.findViewById(ViewIds.scale_image);
		positiveValueText = (TextView) rootView.findViewById(ViewIds.positive_value_text);
		negativeValueText = (TextView) rootView.findViewById(ViewIds.negative_value_text);

		toolbarLayout = (LinearLayout) rootView.findViewById(ViewIds.toolbar_layout);
		panelLayout = (RelativeLayout) rootView.findViewById(ViewIds.panel_layout);
		gridButton = (USButton) rootView.findViewById(ViewIds.grid_button);
		freezeButton = (USButton) rootView.findViewById(ViewIds.freeze_button);
		saveButton = (ImageButton) rootView.findViewById(ViewIds.save_button);
		lockButton = (USButton) rootView.findViewById(ViewIds.lock_button);
		areaButton = (USButton) rootView.findViewById(ViewIds.area_button);
		deleteButton = (USButton) rootView.findViewById(ViewIds.delete_button);
		moreButton = (USButton) rootView.findViewById(ViewIds.more_button);
		clearButton = (ImageButton) rootView.findViewById(ViewIds.clear_button);
		noteEdit = (EditText) rootView.findViewById(ViewIds.note_edit);

		// Converts 10 mm to pixels for this display and stores it in a static shared by every
		// GainLevels user.
		GainLevels.touchOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, this.activity.getResources().getDisplayMetrics());

		// Touch binding comes last because its listener reads gainText, imageView and rootView,
		// all assigned above.
		bindButtons();
		bindTouch();
	}

	@Override
	public boolean isInteractive() {
		return true;
	}

	@Override
	public boolean hasOverlay() {
		return false;
	}

	@Override
	public boolean supportsSave() {
		return true;
	}

	@Override
	public void onFrameUpdate(DicomPayload frameData) {
		super.onFrameUpdate(frameData);

		// After the superclass handles the frame, mode-specific display waits until the image view
		// has been laid out with a non-zero size.
		if (imageView.getWidth() <= 0 || imageView.getHeight() <= 0)
			return;

		ImageMetadata sessionContext = frameData.sessionContext;

		// Color takes precedence when both tags are present. A frame with neither tag changes no
		// mode-specific view.
		if (sessionContext.tags.containsKey("color_data")) {
			showColorData(sessionContext);
		} else if (sessionContext.tags.containsKey("power_data")) {
			showPowerData(sessionContext);
		}

	}

}
