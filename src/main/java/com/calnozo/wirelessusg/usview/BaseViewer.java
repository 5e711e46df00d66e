package com.calnozo.wirelessusg.usview;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.magneticpositiondemo.jni.Needle;
import com.mimero.measurekit.Mark;
import com.mimero.measurekit.MeasureMark;
import com.mimero.measurekit.USMarkView;

import app.common.DicomPayload;
import app.dsc.BitmapEffect;
import measure.MeasureManager;

/**
 * Base of the scan-mode screens ("viewers"). A viewer inflates its layout in onAttachActivity,
 * shows each frame handed to onFrameUpdate and reports touches to the activity through
 * commandHandler (8193/8194 swipe, 8196/8197 touch-down left/right half, 10017/10018 mark drag).
 */
public abstract class BaseViewer {
	// Scan conversion and image/screen mapping of the current frame, shared by all viewers
	public static BitmapEffect renderer;
	/**
	 * Static, so one mirroring setting applies to every viewer and survives a viewer switch.
	 */
	public static boolean flipHorizontal;
	public static boolean flipVertical;

	protected Activity activity;
	public View rootView;
	protected USImageView imageView;
	protected USMarkView markView;
	protected USBiopsyView biopsyView;
	protected Handler commandHandler;
	// The last frame shown
	protected DicomPayload payload;
	protected ImageView previewImage;
	// Time/gain/depth texts are shown from the start; when off they are hidden until a swipe
	protected boolean infoAlwaysVisible = true;
	protected LinearLayout infoPanel;
	protected LinearLayout toolbarLayout;
	protected TextView titleText;
	protected TextView pageText;
	// 1 = live, 0 = frozen
	protected int mode;
	// Style given to each new measurement mark
	protected int markStyle;
	protected MarkListener filter;

	public interface MarkListener {
		void onMarkMoved(MeasureMark mark);

		void onMarkDeleted();
	}

	/**
	 * Subclasses inflate their layout in onAttachActivity, so this constructor only keeps the
	 * activity.
	 */
	protected BaseViewer(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Overrides should call super so that activity points at the attached one, not the one from
	 * the constructor.
	 */
	public void onAttachActivity(Activity activity) {
		this.activity = activity;
	}

	public abstract void onFrameUpdate(DicomPayload payload);

	public void setCommandHandler(Handler commandHandler) {
		this.commandHandler = commandHandler;
	}

	/**
	 * Only stores the mode. Overrides that react to freeze should call super so mode stays
	 * current.
	 */
	public void onModeChanged(int mode) {
		this.mode = mode;
	}

	protected void onPanelVisibilityChanged(boolean show) {
	}

	/**
	 * Stores the flag first, so an onPanelVisibilityChanged override already reads the new
	 * infoAlwaysVisible.
	 */
	public void showInfo(boolean show, boolean alwaysVisible) {
		infoAlwaysVisible = alwaysVisible;
		onPanelVisibilityChanged(show);
	}

	/**
	 * The hooks below do nothing and report no support. A viewer overrides only those its scan
	 * mode has.
	 */
	public void onMarkAdded(Mark mark) {
	}

	public void onMarksReset(MeasureManager measureManager) {
	}

	public void clearMarks() {
	}

	public void setGridVisible(boolean visible) {
	}

	public void setNeedleLine(Needle.NeedleLine needleLine) {
	}

	public void onBiopsyChanged(int biopsyMode) {
	}

	/**
	 * False by default, so a viewer without a biopsy guide never reports it ready.
	 */
	public boolean isBiopsyReady() {
		return false;
	}

	public boolean supportsGrid() {
		return false;
	}

	public boolean supportsFreeze() {
		return false;
	}

	public boolean supportsSave() {
		return false;
	}
}
