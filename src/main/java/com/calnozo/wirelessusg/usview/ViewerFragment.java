/*
 * Drives the B-mode image screen: it inflates the viewer layout, binds image, measurement, biopsy
 * and toolbar views, and fills the ENH, DR, frequency and compound labels from each frame's B-mode
 * tags. Viewers are cached per screen slot in a static map, so repeated requests for a slot return
 * one object. onAttachActivity must run before onFrameUpdate or fadeTexts, since both use the text
 * views it looks up. A window layout listener detects the soft keyboard and repositions the note
 * editor beside the selected mark.
 */
package com.calnozo.wirelessusg.usview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.measurekit.MarkItem;
import com.mimero.measurekit.MeasureMark;
import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg.AppSettings;
import com.calnozo.wirelessusg.USButton;

import java.util.HashMap;
import java.util.Map;

import app.common.DicomPayload;
import app.common.LayoutIds;
import app.common.StringIds;
import app.common.ViewIds;
import app.dsc.BModeData;

public class ViewerFragment extends UltrasoundViewer
{
	TextView infoText2;

	TextView enhText;

	TextView drText;

	TextView freqText;

	TextView compoundText;

	/**
	 * Last value passed to setBiopsyEnhance while a biopsy view existed.
	 */
	boolean biopsyEnhanced;

	public void setBiopsyEnhance(boolean tf)
	{
		// Before onAttachActivity sets biopsyView the call is dropped and the flag stays
		// unchanged.
		if (biopsyView != null)
		{
			biopsyEnhanced = tf;
			this.biopsyView.setBiopsyEnhance(tf);
		}
	}

	@Override
	protected void fadeTexts(int i)
	{
		super.fadeTexts(i);
		// Same 0–10 to 0–255 integer scaling as the base, e.g. 10 gives 255; these labels keep a
		// beige tint of 245, 245, 220.
		float alpha = (i*0xff)/10;
		// Only infoText2 is null-checked; the other four labels need their views to have been
		// found.
		if (infoText2 != null)infoText2.setTextColor(Color.argb((int) alpha, 0xF5, 0xF5, 0xDC));

		enhText.setTextColor(Color.argb((int) alpha, 245, 245, 220));

		drText.setTextColor(Color.argb((int) alpha, 245, 245, 220));
		freqText.setTextColor(Color.argb((int) alpha, 245, 245, 220));
		compoundText.setTextColor(Color.argb((int) alpha, 245, 245, 220));
	}

	/**
	 * Raw map from slot name to cached viewer, created on first use and shared across all
	 * activities.
	 */
	static Map instances;

	public synchronized static ViewerFragment getCachedViewer(Activity innerActivity, boolean dualScreen, boolean left)
	{
		if (instances == null)
		{
			instances = new HashMap();
		}

		// Single-screen mode always uses the left key, so it shares its viewer with the left side
		// of dual-screen mode.
		String viewerName = "viewer_left";
		if (dualScreen)
		{
			if (left)
			{
				viewerName = "viewer_left";
			}
			else
			{
				viewerName = "viewer_right";
			}
		}

		ViewerFragment viewer = (ViewerFragment) instances.get(viewerName);
		// The activity argument is used only when a slot has no viewer yet; a cached one is
		// returned as is.
		if (viewer == null)
		{
			viewer = new ViewerFragment(innerActivity);
			instances.put(viewerName, viewer);
		}
		return viewer;
	}

	protected ViewerFragment(Activity innerActivity)
	{
		super(innerActivity);
	}

	public boolean hasOverlay()
	{
		return true;
	}

	@Override
	public boolean supportsFreeze()
	{
		return false;
	}

	@Override
	public void onFrameUpdate(DicomPayload payload)
	{
		super.onFrameUpdate(payload);

		// The session tags must hold a BModeData under "b_data"; the cast and field reads assume
		// it is there.
		BModeData ctx = (BModeData) payload.sessionContext.tags.get("b_data");
		enhText.setText("ENH: " + ctx.imageEnhance);
		drText.setText("DR: " + ctx.dynamicRange);

		if (infoText2 != null){
			AppSettings.DisplayInfo dinfo = AppSettings.getDisplayInfo(AppSettings.DisplayMode.B, ctx.sticky, ctx.frequencyIndex, true);
			infoText2.setText(activity.getResources().getString(StringIds.probe_label)+dinfo.probeName+"  "+activity.getResources().getString(StringIds.frequency_label)+dinfo.frequency);
		}

		// Frequency comes from the current probe model, the sticky flag and the index; zero or
		// less hides the label, though its text is still set.
		float freq = AppSettings.getFrequency(AppSettings.getProbeModel(), ctx.sticky, ctx.frequencyIndex);
		freqText.setVisibility(freq > 0 ? View.VISIBLE : View.INVISIBLE);
		// Sticky mode prefixes an H, e.g. 7.5 gives "F: H7.5 MHz".
		if (ctx.sticky)
		{
			freqText.setText("F: H" + freq + " MHz");
		}
		else
		{
			freqText.setText("F: " + freq + " MHz");
		}
		if(ctx.compoundEnabled){
		   compoundText.setText("Compound：ON");
		}else{
		    compoundText.setText("Compound：OFF");
		}
	}

	@Override
	public void onAttachActivity(Activity innerActivity)
	{
		// Sets activity directly rather than calling super.onAttachActivity.
		this.activity = innerActivity;

		rootView = innerActivity.getLayoutInflater().inflate(LayoutIds.viewerLayout, null);

		imageView = (USImageView) rootView.findViewById(ViewIds.viewerImage);
		previewImage = (ImageView) rootView.findViewById(ViewIds.viewerOverlayImage);
		infoText2 = (TextView) rootView.findViewById(ViewIds.viewerInfoText2);
		timeText = (TextView) rootView.findViewById(ViewIds.viewerTopInfo);
		gainText = (TextView) rootView.findViewById(ViewIds.viewerSideInfo);
		depthText = (TextView) rootView.findViewById(ViewIds.viewerBottomInfo);
		infoPanel = (LinearLayout) rootView.findViewById(ViewIds.viewerInfoPanel);
		enhText = (TextView) rootView.findViewById(ViewIds.viewerEnh);
		drText = (TextView) rootView.findViewById(ViewIds.viewerDr);
		freqText = (TextView) rootView.findViewById(ViewIds.viewerFreq);
		compoundText = (TextView) rootView.findViewById(ViewIds.viewerCompound);
		titleText = (TextView) rootView.findViewById(ViewIds.viewerTitle);
		pageText = (TextView) rootView.findViewById(ViewIds.viewerPage);

		markView = (USMarkView) rootView.findViewById(ViewIds.viewerMarkView);
		biopsyView = (USBiopsyView) rootView.findViewById(ViewIds.viewerBiopsyView);
		distanceText = (TextView) rootView.findViewById(ViewIds.viewerBiopsyTitle);
		xDistanceText = (TextView) rootView.findViewById(ViewIds.viewerBiopsyValue);
		angleText = (TextView) rootView.findViewById(ViewIds.viewerBiopsyHint);
		panelLayout = (RelativeLayout) rootView.findViewById(ViewIds.viewerControlLayout);

		gridButton = (USButton) rootView.findViewById(ViewIds.viewerMeasureButton);
		freezeButton = (USButton) rootView.findViewById(ViewIds.viewerAnnotateButton);
		saveButton = (ImageButton) rootView.findViewById(ViewIds.viewerMenuButton);
		rightButton = (USButton) rootView.findViewById(ViewIds.viewerZoomButton);
		areaButton = (USButton) rootView.findViewById(ViewIds.viewerSaveButton);
		deleteButton = (USButton) rootView.findViewById(ViewIds.viewerDeleteButton);
		moreButton = (USButton) rootView.findViewById(ViewIds.viewerUndoButton);
		clearButton = (ImageButton) rootView.findViewById(ViewIds.viewerCloseButton);

		noteEdit = (EditText) rootView.findViewById(ViewIds.viewerNoteEdit);

		// Converts 10 mm to pixels for this display and stores it in a static field shared by
		// every UltrasoundViewer.
		UltrasoundViewer.touchOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10,
				innerActivity.getResources().getDisplayMetrics());

		toolbarLayout = (LinearLayout) rootView.findViewById(ViewIds.viewerBottomPanel);


		// Called once the button, image and panel fields above have been assigned.
		bindButtons();

		setupImageTouch();

		screenHeight = innerActivity.getWindowManager().getDefaultDisplay().getHeight();
		keyboardShown = false;
		// Keeps the note editor in view while the soft keyboard opens and closes
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

				// E.g. screenHeight 1920 with a visible frame 1000 tall gives 920, above 1920/3 =
				// 640, so the keyboard counts as shown.
				float heightDiff = (int) (screenHeight - (r.bottom - r.top));

				// more than a third of the screen covered means the keyboard is shown
				boolean shown = heightDiff > screenHeight / 3;
				// Acts only when the shown state flips, not on every layout pass.
				if (keyboardShown != shown)
				{
					keyboardShown = shown;

					MarkItem mark = markView.selectedMark;
					if (mark != null)
					{
						MeasureMark.Bounds currentBounds = mark.getBounds();
						// On hiding, the editor returns to the mark's position; on showing, it
						// moves only if the mark sits within 80 px of the visible bottom, to 150
						// px above it, e.g. 1920 − 920 − 150 = 850.
						if (!shown)
						{
							noteEdit.setX(currentBounds.x);
							noteEdit.setY(currentBounds.y);
						}
						else if (currentBounds.y > r.bottom - r.top - 80)
						{
							noteEdit.setY(screenHeight - heightDiff - 150);
						}
					}
				}
			}
		};
		// Registered on the decor view so it hears layout passes from the whole window, including
		// keyboard resizes.
		innerActivity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

}
