/*
 * Drives a viewer whose image occupies the top 70% of the view, with a spectrum and measurement
 * band below it, one cached instance per screen side. Each frame re-renders the image, the
 * thumbnail and the parameter texts. When a VesselFlow preset is frozen with auto-flow on, a
 * background thread builds a spectrum curve from the payload bytes through VesselFlow. It then
 * samples the mapping bitmap around the gate to find the vessel. Results come back through the
 * Handler, which redraws marks, fades texts and calls setAngle. setAngle stores the folded angle
 * in the shared FilterSettings and AppSettings, re-renders and rescales mark velocities.
 */
package com.calnozo.wirelessusg.usview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.jni.VesselFlow;
import com.mimero.measurekit.AreaMark;
import com.mimero.measurekit.Mark;
import com.mimero.measurekit.MeasureMark;
import com.mimero.measurekit.NeedleMark;
import com.mimero.measurekit.ScaleMark;
import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg.AppSettings;
import com.calnozo.wirelessusg.MainActivity;
import com.calnozo.wirelessusg.USButton;

import app.core.JitterBuffer;
import app.common.DicomPayload;
import app.common.GeometryUtils;
import app.common.LayoutIds;
import app.common.StringIds;
import app.common.ViewIds;
import app.dsc.BModeData;
import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;
import measure.MeasureManager;
import presets.PresetStore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UsViewer extends MeasureViewer {
	/**
	 * Raw map from key to cached viewer, filled lazily inside the synchronized getInstance.
	 */
	static Map viewers;
	public static synchronized UsViewer getInstance(Activity act, boolean isdualview, boolean isleft){
		if (viewers == null)
			viewers = new HashMap();
		// A single view always maps to "viewer_left", and only dual view on the right side uses a
		// second key. The Activity is passed to the constructor only the first time a key is seen;
		// later calls return the cached viewer unchanged.
		String key = "viewer_left";
		if (isdualview){
			key = "viewer_left"; 
			if (!isleft)
				key = "viewer_right";
		}
		UsViewer viewer = (UsViewer)viewers.get(key);
		if (viewer == null){
			viewer = new UsViewer(act);
			viewers.put(key, viewer);
		}
		return viewer;
	}
		
	/**
	 * Protected, so callers outside the package and its subclasses get instances only through
	 * getInstance.
	 */
	protected UsViewer(Activity activity) {
		super(activity);
	}

	TextView infoView;
	TextView prfView;
	USPWExMotionView spectrumView;
	// The PW gate guide over the image
	USPWExLineView lineView;

	// The touch offset: 10 mm in pixels
	private float touchOffsetPx;

	/**
	 * ProgressTicker sends FPS steps spaced 1000 / FPS ms apart, so at 10 a fade takes about one
	 * second.
	 */
	static final int FPS = 10;
	private final int redrawMsg = 61001;
	private final int curveMsg = 62001;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the viewer, so
	 * messages sent from the ticker and the curve thread run their view work on that thread.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case redrawMsg:
				markView.invalidate();
				break;
			// Carries a fade step from ProgressTicker, from 0 to FPS.
			case 20004:
				int op = (Integer)msg.obj;
				fadeTexts(op);
				break;
			// Carries the whole-degree vessel angle computed by updateMarkers.
			case curveMsg:
				int angle = (Integer)msg.obj;
				setAngle(angle, true);
				break;
			}
		}
	};
	
	/**
	 * Latest spectrum curve from generateCurve. It is null when none was produced, and it is
	 * cleared whenever the mode is not frozen.
	 */
	protected int[] curve;

	/**
	 * Makes every payload byte unsigned, reorders each 128-sample block, rotates blocks when the
	 * multiple is not 2, and asks VesselFlow.GenCurve for the curve. On a non-null result it keeps
	 * a copy in curve, hands it to the needle mark if one exists, and returns true. Otherwise
	 * curve stays null and it returns false.
	 */
	private boolean generateCurve() {
		curve = null;
		byte[] usbuff = payload.payloadBytes;
		int[] arrayByte = new int[usbuff.length];
		for (int i = 0; i < arrayByte.length; i++) {// Convert signed to unsigned
			arrayByte[i] = usbuff[i] & 0xFF;
		}

		int[] arrayperLine = new int[arrayByte.length];
		int tempL = 63;

		// Both halves of each block are reversed in place. In block 0, output 0 takes input 63 and
		// output 63 takes input 0, while output 64 takes input 127 and output 127 takes input 64.
		// Bytes past the last full block of 128 stay 0.
		for (int runIndex = 0; runIndex < arrayByte.length / 128; runIndex++) {
			for (int i = 0; i <= 63; i++) // first part of Rf line
			{
				arrayperLine[(runIndex * 128) + i] = arrayByte[(runIndex * 128) + tempL];
				tempL--;
			}
			tempL = 0;
			for (int i = 64; i <= 127; i++) // Second Part of RF line
			{
				arrayperLine[(runIndex * 128) + i] = arrayByte[(runIndex * 128) + 127 - tempL];
				tempL++;
			}
			tempL = 63;
		}
		// For multiple 2, shiftCurve would use a delay of 0 and return the array unchanged anyway.
		if (AppSettings.getMultiple() != 2) {
			arrayperLine = shiftCurve(arrayperLine, arrayperLine.length, AppSettings.getMultiple());
		}
		int[] dataCurve;
		// Multiple 2 gives 64. Multiple 4 gives 128, which is lowered to 127.
		int range = 32 * AppSettings.getMultiple();
		if (range == 128)
			range--;
		dataCurve = VesselFlow.GenCurve(arrayperLine, arrayperLine.length, range);
		if (dataCurve != null) {
			int[] tmp = new int[dataCurve.length];
			System.arraycopy(dataCurve, 0, tmp, 0, dataCurve.length);
			this.curve = tmp;
			NeedleMark mark = (NeedleMark) markView.manager.getNeedleMark();
			if (mark != null && curve != null) {
				mark.setCurve(curve);
			}
			return true;
		}
		curve = null;
		return false;
	}

	/**
	 * Rotates each 128-sample block right by ps_delay and writes the result back into the caller's
	 * array. For multiple 1 the delay is 96: output 0..95 takes input 32..127 and output 96..127
	 * takes input 0..31. Multiple 2, or any value without a case, leaves the array untouched.
	 */
	private int[] shiftCurve(int[] array, int lines, int multiple_state) {
		int ps_delay = 0;
		switch (multiple_state) {
		case 0:
			ps_delay = 128 * 2 / 4;
			break;
		case 1:
			ps_delay = 128 * 3 / 4;
			break;
		case 3:
			ps_delay = 128 * 1 / 4;
			break;
		case 4:
			ps_delay = 128 * 2 / 4;
			break;
		}
		if (ps_delay == 0)
			return array;
		// The lines parameter is the total sample count; the loop covers lines / 128 blocks.
		int[] shiftArray = new int[lines];
		int shiftIndex = 0;
		for (int i = 0; i < lines / 128; i++) // for how many lines
		{
			for (int j = 0; j < ps_delay; j++) {
				shiftArray[i * 128 + shiftIndex] = array[(128 - ps_delay) + i * 128 + j];
				shiftIndex++;
			}
			shiftIndex = 0;
			for (int j = 0; j < 128 - ps_delay; j++) {
				shiftArray[i * 128 + ps_delay + shiftIndex] = array[i * 128 + j];
				shiftIndex++;
			}
			shiftIndex = 0;
		}
		System.arraycopy(shiftArray, 0, array, 0, array.length);
		return array;
	}

	@Override
	protected void onPanelVisibilityChanged(boolean visible) {
		super.onPanelVisibilityChanged(visible);
		// Fades the overlay texts in when the panel appears and out when it hides.
		restartTicker(visible);
	}

	/**
	 * Mode 0 is frozen: the title shows the frozen string and image dragging stops. Mode 1 is
	 * live. Any mode other than 0 discards the curve.
	 */
	@Override public void onModeChanged(int newMode) {
		this.mode = newMode;
		imageView.setMode(mode);
		if (newMode == 0) {
			String str = rootView.getResources().getString(
					StringIds.mode_frozen);
			titleText.setText(str);
			imageView.setClickable(false);
			String appName = PresetStore.getInstance(null).getPresetName(AppSettings.getProbeModel());
			if (appName.equals("VesselFlow") && AppSettings.isAutoFlow()) {
				// The curve and the vessel search run off the Handler's thread. The spectrum
				// handles are set here, and the vessel handles and angle reach the views through
				// Handler messages sent from updateMarkers.
				Thread thread = new Thread() {
					public void run() {
						super.run();
						boolean ret = generateCurve();
						if (ret) {
							NeedleMark line = (NeedleMark) markView.manager.getNeedleMark();
							int sd[] = VesselFlow.findSD();
							int peak[] = VesselFlow.findPeak();
							int[] cv = curve;
							if (line != null && sd != null && cv != null) {
								// Curve indices map across the spectrum width minus 160 px, and
								// curve values map onto the lower 30% band. For example, a width
								// of 1160 with capacity 500 gives 2 px per sample, so sd[0] = 100
								// lands at x = 200. A height of 1000 gives 300 / 128 ≈ 2.34 px per
								// unit, shifted down by 70% of the mark view's height.
								float viewWidth = imageView.getWidth() - 160;
								float viewHeight = imageView.getHeight() * 0.3f;
								float covertWidth = viewWidth
										/ JitterBuffer.getInstance()
												.getCapacity();
								float covertHeight = viewHeight / 128;
								PointF newstart = new PointF(sd[0]
										* covertWidth, (float) cv[sd[0]]
										* covertHeight);
								PointF newend = new PointF(sd[1]
										* covertWidth, (float) cv[sd[1]]
										* covertHeight);
								MeasureMark.Handle start = new MeasureMark.Handle(newstart.x,
										newstart.y + markView.getHeight() * 0.7f, line.getIconType());
								MeasureMark.Handle end = new MeasureMark.Handle(newend.x,
										newend.y + markView.getHeight() * 0.7f, line.getIconType());
								line.spectrumStart = start;
								line.spectrumEnd = end;
								line.setPeaks(peak);
							}
							
							updateMarkers();
						}
					}
				};
				thread.start();
			}
		} else if (newMode == 1) {
			String str = rootView.getResources().getString(
					StringIds.mode_live);
			titleText.setText(str);
			imageView.setClickable(true);
			curve = null;
		} else {
			curve = null;
		}
	}

	/**
	 * Sends at most FPS fade steps and then ends. stopTicking only takes effect at the next step
	 * check, so at most a message already queued still arrives.
	 */
	protected class ProgressTicker extends Thread {
		boolean running;
		boolean forward;

		ProgressTicker() {
			running = true;
			forward = false;
		}

		public void stopTicking() {
			running = false;
		}

		public void setForward(boolean forward) {
			this.forward = forward;
		}

		public void run() {
			int i = 0;
			while (running && i < FPS) {
				try {
					sleep(1000 / FPS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				i++;
				if (running) {
					Message msg = new Message();
					msg.what = 20004;
					// Forward sends 1..10; backward sends 9 down to 0, so a fade-out ends fully
					// transparent.
					Integer op = forward ? i : (FPS - i);
					msg.obj = op;
					handler.sendMessage(msg);
				}
			}
		}
	}

	protected ProgressTicker ticker = null;

	/**
	 * Both branches stop the old ticker before starting a new one, so an earlier fade in the other
	 * direction stops sending at its next step.
	 */
	@Override
	protected void restartTicker(boolean forward) {
		if (forward) {
			if (ticker != null)
				ticker.stopTicking();
			ticker = new ProgressTicker();
			ticker.setForward(true);
		} else {
			if (ticker != null)
				ticker.stopTicking();
			ticker = new ProgressTicker();
			ticker.setForward(false);
		}
		ticker.start();
	}
		
	/**
	 * A drag on the image moves the stored image offset. onTouch returns false, so each event is
	 * passed on to the view's own handling; because the view is clickable, it keeps receiving the
	 * rest of the gesture.
	 */
	@Override
	protected void setupImageTouch(){
		imageView.setClickable(true);
		imageView.setOnTouchListener(new View.OnTouchListener(){
			protected int startOffsetX, startOffsetY;
			protected int startValue;
			protected int mappingIndex;
			
			private boolean dragging = false;
			private float touchDownX, touchDownY;
			private long lastMoveTime;

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()){
				case MotionEvent.ACTION_DOWN:
					Message msg = new Message();
					int loc[] = new int[2];
					gnText.getLocationOnScreen(loc);
					// Sends command 8197 when the gain text sits in the right half of the content
					// view, and 8196 otherwise.
					msg.what = loc[0] > (MainActivity.instance.contentView.getWidth() / 2) ? 
							8197 :
						    8196;
					commandHandler.sendMessage(msg);
					startOffsetX = AppSettings.getOffsetX();
					startOffsetY = AppSettings.getOffsetY();
					startValue = AppSettings.getStartValue();
					touchDownX = ev.getX();
					touchDownY = ev.getY();
					dragging = true;
					// Flipped coordinates are mirrored back, the vertical ones within the 70%
					// image area, so drag deltas are in unflipped orientation.
					if (flipHorizontal)
						touchDownX = imageView.getWidth() - touchDownX;
					if (flipVertical)
						touchDownY = imageView.getHeight() * 0.7f - touchDownY;
					lastMoveTime = System.currentTimeMillis();
					String name = PresetStore.getInstance(null).getPresetName(AppSettings.getProbeModel());
					// Touching the image in an auto-flow VesselFlow preset turns auto-flow off. It
					// restores bd_PRF from the preset, capped at 3, and falls back to 3 when the
					// key cannot be read as a string.
					if (AppSettings.isAutoFlow() && name.equals("VesselFlow")) {
						AppSettings.setAutoFlow(false);
						JSONObject setObject = PresetStore.getInstance(null).getPresetParams(AppSettings.getProbeModel(), name);
						int bd_prf = 3;
						try {
							bd_prf = Integer.parseInt(setObject.getString("bd_PRF"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AppSettings.setBdPrf(bd_prf>3?3:bd_prf);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					long time = System.currentTimeMillis();
					if (time - lastMoveTime > 100){
						// do recalculation only every 100 milliseconds.
						lastMoveTime = time;
						float moveX = ev.getX(), moveY = ev.getY();
						if (flipHorizontal)
							moveX = imageView.getWidth() - moveX;
						if (flipVertical)
							moveY = imageView.getHeight() * 0.7f - moveY;
						PointF downPos = new PointF(touchDownX, touchDownY);
						// Both points go through renderer.offsetPoint so the delta is in image
						// units. The offset is always start plus the total drag since the press,
						// not an accumulation of steps.
						PointF downImapPos = renderer.offsetPoint(downPos, mappingIndex);
						PointF movePos = new PointF(moveX, moveY);
						PointF moveImapPos = renderer.offsetPoint(movePos, mappingIndex);
						int dx = (int)(moveImapPos.x - downImapPos.x);
						int dy = (int)(moveImapPos.y - downImapPos.y);
						
						AppSettings.setOffsetX(startOffsetX + dx);
						AppSettings.setOffsetY(startOffsetY + dy);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					dragging = false;
					break;
				}
				return false;
			}
			
		});
	}
	
	/**
	 * Maps fade step 0..10 to alpha op × 255 / 10; step 5 gives 127.
	 */
	@Override protected void fadeTexts(int op){
		super.fadeTexts(op);

		int a = (op*255)/10;
		if (infoView != null)
			infoView.setTextColor(Color.argb(a, 245,245,220));
		prfView.setTextColor(Color.argb(a, 245,245,220));
	}
	
	/**
	 * The hint text and the control panel alternate visibility. Hiding the panel also hides its
	 * cancel and confirm buttons.
	 */
	@Override protected void setPanelVisible(boolean visible){
		if (visible){
			panelLayout.setVisibility(View.VISIBLE);
			pageText.setVisibility(View.INVISIBLE);
		}
		else{
			panelLayout.setVisibility(View.INVISIBLE);
			pageText.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			confirmButton.setVisibility(View.INVISIBLE);
		}
	}
	
	public void refresh(){
		this.updateMarkers();
	}
	
	
	
	/**
	 * Looks for the vessel around the PW gate centre and places the needle mark's vessel handles.
	 * It copies the mapping bitmap's pixels and cuts a square search window about the steered gate
	 * centre, clamped to the imaged lines and samples 0..500. The window goes to
	 * VesselFlow.setROI. On success the native endpoints and angle are used; otherwise a short
	 * default segment is built around the gate centre. A redraw is requested only when a needle
	 * mark exists.
	 */
	private void updateMarkers(){

		float zoom = renderer.getZoom();
		
		BModeData bdata = (BModeData)payload.sessionContext.tags.get("b_data");
		FilterSettings fdata = (FilterSettings)payload.sessionContext.tags.get("pw_data");
		int lines = bdata.pulseCount;
		Bitmap bmp = imageView.mappingBitmap;

		int w = bmp.getWidth() * bmp.getHeight();
		int mMapping[] = new int[w];
		bmp.getPixels(mMapping, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		
		//find region of interest
		int sampleSt = fdata.gateLine;
		int sampleEnd = 500;
		PointF anchorImg = new PointF((float)sampleSt, 0);
		PointF anchorScreen = renderer.mapPoint(anchorImg);
		//inspect the center of mapping area
		PointF centerImg = new PointF(sampleSt, (float)(int)((fdata.gateTop+fdata.gateBottom)/2.0));
		PointF centerScreen = renderer.mapPoint(centerImg);
		float shift = 10.0f;// half size of the search window
		// The half-size shrinks as zoom grows and is truncated to whole pixels: zoom 2 gives 5 and
		// zoom 0.5 gives 20.
		shift = (int)(shift / zoom);
		// The centre is rotated by the steer angle around the top of the gate line, so the window
		// follows the steered beam.
		centerScreen = GeometryUtils.rotatePoint(centerScreen, fdata.steer, anchorScreen);
			
		int top = (int)(new PointF(centerScreen.x, centerScreen.y - shift).y);
		float min = renderer.mapPoint(new PointF(sampleSt, 0)).y;
		if (top < min)
			top = (int)min;
		int bottom = (int)(centerScreen.y + shift);
		float max = renderer.mapPoint(new PointF(sampleSt, sampleEnd)).y;
		if (bottom > max)
			bottom = (int)max;
		int left = (int)(centerScreen.x - shift);
		int right = (int)(centerScreen.x + shift);
		min = renderer.mapPoint(new PointF(0, (float)(int)((fdata.gateTop+fdata.gateBottom)/2.0))).x;
		if (left < min)
			left = (int)min;
		max = renderer.mapPoint(new PointF((float)(lines-1), (float)(int)((fdata.gateTop+fdata.gateBottom)/2.0))).x;
		if (right > max)
			right = (int)max;
		
		int width  = right - left;
		int height = bottom - top;
		
		// The gate centre is relative to the window origin. Only x is pulled inside the window:
		// width − 2 when past the right edge, 1 when left of it.
		int zeroPointX = (int)(centerScreen.x - left);
		int zeroPointY = (int)(centerScreen.y - top);
		if (zeroPointX >= width)
			zeroPointX = width - 2;
		if (zeroPointX < 0) zeroPointX = 1;
		
		int realWidth = bmp.getWidth();

		// search vessel in mapping area
		int dataSize = width * height;
		byte[] data = new byte[dataSize];
		int idx = 0;
		for (int h = top; h < bottom; h++)
			for (int w0 = left; w0 < right; w0++) {
				// data is the window row by row; zero pixels are no flow. The mapping bitmap is
				// unzoomed: screen pixel (w0, h) is bitmap pixel (w0 / zoom, h / zoom).
				int pixel = mMapping[(int) (h / zoom) * realWidth + (int) (w0 / zoom)];
				// The byte cast keeps the low 8 bits of the ARGB pixel, which is its blue channel.
				data[idx] = (byte) pixel;
				idx++;
			}
		
		PointF start, end;
		// VesselFlow results are read through its getters after setROI and dealloc. The native
		// coordinates are window-relative, so left and top are added back.
		boolean ret = VesselFlow.setROI(data, width, height, zeroPointX,
				zeroPointY);
		VesselFlow.dealloc();
		if (ret) {
			int startX = VesselFlow.getStartCenterX();
			int startY = VesselFlow.getStartCenterY();
			int endX = VesselFlow.getEndCenterX();
			int endY = VesselFlow.getEndCenterY();
			start = new PointF(startX + left, startY + top);
			end = new PointF(endX + left, endY + top);
			
			// Radians become truncated degrees, so π/4 gives 45. The value is posted rather than
			// applied, so setAngle runs on the Handler's thread.
			int angle = (int) (VesselFlow.getAngle() / Math.PI * 180); 
			Message msg = new Message();
			msg.what = curveMsg;
			msg.obj = angle;
			handler.sendMessage(msg);
		} else {

			// Fallback points sit 2.5 / zoom image units above and below the gate centre, the
			// second two lines to the left. Both are mapped with the steer angle.
			PointF startImg = new PointF((float) sampleSt,
					(float) (int) ((fdata.gateTop + fdata.gateBottom) / 2.0f) - 2.5f / zoom);
			PointF endImg = new PointF((float) (sampleSt - 2),
					(float) (int) ((fdata.gateTop + fdata.gateBottom) / 2.0f) + 2.5f / zoom);
			start = renderer.scalePoint(startImg, (int)fdata.steer);
			end = renderer.scalePoint(endImg, (int)fdata.steer);
		}
		
		NeedleMark nMark = (NeedleMark) markView.manager.getNeedleMark();
		if (nMark != null) {
				MeasureMark.Handle newstart = new MeasureMark.Handle(start.x, start.y, nMark.getIconType());
				MeasureMark.Handle newend = new MeasureMark.Handle(end.x, end.y, nMark.getIconType());
				nMark.vesselStart = newstart;
				nMark.vesselEnd = newend;
				
				Message msg = new Message();
				msg.what = redrawMsg;
				handler.sendMessage(msg);
		}
	}
	
	/**
	 * Ignores a new mark while an area is waiting for placement or another mark is still being
	 * drawn. Type-1 marks are capped at four, with a toast when the cap is reached. For each
	 * exclusive kind whose manager flag is set, the first existing mark of that kind is removed
	 * and the flag cleared before the new one is added. Needle marks get an AngleListener so that
	 * handle drags feed setAngle.
	 */
	@Override public void onMarkAdded(Mark mark) {
		if (markView == null)
			return;
		if (markView.pendingArea != null){
			return;
		}
		AreaMark smark = markView.editingArea;
		if (markView.activeMark != null){
			return;
		}
		if (mark.getType() == 1 && markView.manager.countByType(1) >= 4){
			Toast.makeText(activity, activity.getString(StringIds.measure_limit_reached), Toast.LENGTH_SHORT).show();
			return;
		}
		if (mark.getType() == 1) {
			MeasureMark nmark = (MeasureMark)mark;
			if (markView.manager.trace && nmark.isTrace()){
				if (markView.manager.findFirstTrace() != null){
					markView.manager.removeMeasure(markView.manager.findFirstTrace());
					markView.manager.trace = false;
				}
			}
			if (markView.manager.distance && nmark.isDistance()){
				if (markView.manager.findFirstDistance() != null){
					markView.manager.removeMeasure(markView.manager.findFirstDistance());
					markView.manager.distance = false;
				}
			}
			if (markView.manager.volume && nmark.isVolume()){
				if (markView.manager.findFirstVolume() != null){
					markView.manager.removeMeasure(markView.manager.findFirstVolume());
					markView.manager.volume = false;
				}
			}
			if (markView.manager.editable && nmark.isNeedle()){
				if (markView.manager.getNeedleMark() != null){
					markView.manager.removeMeasure(markView.manager.getNeedleMark());
					markView.manager.editable = false;
				}
			}
			if (markView.manager.ratio && nmark.isRatio()){
				if (markView.manager.findFirstRatio() != null){
					markView.manager.removeMeasure(markView.manager.findFirstRatio());
					markView.manager.ratio = false;
				}
			}
			if (nmark.isNeedle())
				((NeedleMark)nmark).setAngleListener(new AngleListener());
		}
		markView.manager.deselectAll();
		markView.manager.addMeasure(mark);
		if (mark.getType() == 1) {
			MeasureMark markNeed = (MeasureMark)mark;
			float zoom = renderer.getZoom();
			markNeed.setScale(zoom);
			FilterSettings fdata = (FilterSettings)payload.sessionContext.tags.get("pw_data");
				
			// Velocity per pixel is vectorSum / (f0 × 4 × 10⁶ × cos angle) / (half the 70% image
			// height). With a PRF value of 4000, f0 = 5 and angle 0, that is 616000000 / 20000000
			// = 30.8, divided by 350 for a 1000 px view, or about 0.088. A 60° angle halves the
			// cosine and doubles the scale.
			float angleCorrection = (float)Math.cos((float)(fdata.angle/180.0f*Math.PI));
			float vectorSum = 1.54f * 100000.0f * (int)AppSettings.getPrf(fdata.prf);
			float frequencyHz = fdata.f0 * 1000000.0f * 4.0f * angleCorrection;
			markNeed.setVelocityScale(vectorSum / frequencyHz / ((imageView.getHeight()*0.7f) / 2.0f));
			// Time per pixel is the buffer length in prf/8 units spread over the view width
			// minus 160 px.
			float val = JitterBuffer.getInstance().getCapacity() / (((float)fdata.prf)/8.0f);
			// For example, capacity 512 with fdata.prf 64 gives 512 / 8 = 64; a width of 1160 then
			// gives 1000 / 64 ≈ 15.6.
			float value = (imageView.getWidth() - 160)/val;
			markNeed.setTimeScale(value);
			markNeed.setMultiple(AppSettings.getMultiple());
			markNeed.setStyle(markStyle);
			// Trace marks use the same bitmap for both states. Ratio marks become the active mark
			// without bitmaps, and the remaining non-scalable kinds get their icon's normal and
			// focused bitmaps.
			if (markNeed.isScalable()) {
				markNeed.setScale(zoom);
			} else if (markNeed.isTrace()) {
				markView.activeMark = markNeed;
				Bitmap bitmapStart = USMarkView.getMarkBitmap(4, false);
				Bitmap bitmapStartFocus = USMarkView.getMarkBitmap(4, false);
				markView.activeMark.setBitmaps(bitmapStart, bitmapStartFocus);
			} else if (markNeed.isRatio()) {
				markView.activeMark = markNeed;
			} else {
				markNeed.setBitmaps(USMarkView.getMarkBitmap(markNeed.getIconType(), false),
						USMarkView.getMarkBitmap(markNeed.getIconType(), true));
			}
			markView.selectedMark = null;// clear the selection

			// After this chain, only the trace or ratio branch can leave activeMark set, and only
			// when the mark is not also a volume, distance, line or needle.
			if (markNeed.isVolume()) {
				markView.activeMark = null;
			} else if (markNeed.isDistance()) {
				markView.activeMark = null;
			} else if (markNeed.isLine() || markNeed.isNeedle()) {
				markView.activeMark = null;
			}
			
		} else if (mark.getType() == 2) {
			// Type-2 marks wait in pendingArea until the next tap gives their text box a position.
			markView.pendingArea = (ScaleMark) mark;
			markView.pendingArea.startPlacing();
			markView.editingArea = null;
		}
		markView.invalidate();
		markView.setClickable(true);
		// Each added mark installs a new listener, replacing the previous one on the mark view.
		markView.setOnTouchListener(new View.OnTouchListener() {

			float pressY;
			// Every path returns false, so the mark view's own touch handling still runs after
			// this one.
			protected boolean handleTouch(View view, MotionEvent event) {
				float fixedX = event.getX();
				float fixedY = event.getY();
				PointF p = new PointF(fixedX, fixedY);
				// The touch point is offset by 7 mm (touchOffsetPx × 0.7) so the handle sits above the
				// finger instead of under it.
				PointF mappingPos = new PointF((float)(fixedX - touchOffsetPx*0.7), (float)(fixedY - touchOffsetPx*0.7));
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (markView.selectedMark == null)
						return false;
					// A moved handle follows the finger minus the 7 mm offset, but only inside its
					// band. Needles may move over the whole view. Other non-scalable, non-distance
					// marks stay in the lower 30% band, and scalable or distance marks stay in the
					// upper 70% image band. A finger outside the band leaves the handle where it
					// was.
					if (markView.selectedMark.getActiveHandle() != null) {
						// With no local field of that name in this listener, this clears the
						// viewer's own dragging field.
						dragging = false;
						if (markView.selectedMark.isNeedle()){
							if (event.getY() > (0.0f + touchOffsetPx*0.7f)
									&& event.getY() < (rootView.getHeight() + touchOffsetPx*0.7f - 10)
									&& event.getX() > (0.0f	+ touchOffsetPx*0.7f + 20)
									&& event.getX() < (rootView.getWidth())) {
								markView.selectedMark.getActiveHandle().x = (float) (event.getX() - touchOffsetPx*0.7);
								markView.selectedMark.getActiveHandle().y = (float) (event.getY() - touchOffsetPx*0.7);
								markView.invalidate();
							}
						}
						else if (!markView.selectedMark.isScalable() && !markView.selectedMark.isDistance()){
							if (event.getY() > (rootView.getHeight() * 0.7f + touchOffsetPx*0.7f)
									&& event.getY() < (rootView.getHeight() + touchOffsetPx*0.7f - 10)
									&& event.getX() > (0.0f	+ touchOffsetPx*0.7f + 20)
									&& event.getX() < (rootView.getWidth())) {
								markView.selectedMark.getActiveHandle().x = (float) (event.getX() - touchOffsetPx*0.7);
								markView.selectedMark.getActiveHandle().y = (float) (event.getY() - touchOffsetPx*0.7);
								markView.invalidate();
							}
						}
						else{
							if (event.getY() > (0.0f + touchOffsetPx*0.7f)
									&& event.getY() < (rootView.getHeight() * 0.7f + touchOffsetPx*0.7f - 10)
									&& event.getX() > (0.0f	+ touchOffsetPx*0.7f + 20)
									&& event.getX() < (rootView.getWidth())) {
								markView.selectedMark.getActiveHandle().x = (float) (event.getX() - touchOffsetPx*0.7);
								markView.selectedMark.getActiveHandle().y = (float) (event.getY() - touchOffsetPx*0.7);
								markView.invalidate();
							}
						}
					}
					
					// When sync is on, each move sends the offset hit point as command 10017, and
					// each accepted release sends 10018.
					if (AppSettings.isSyncEnabled()) {
						Message msg = commandHandler.obtainMessage();
						Bundle data = new Bundle();
						data.putFloat("HIT_X", event.getX()-touchOffsetPx*0.7f);
						data.putFloat("HIT_Y", event.getY()-touchOffsetPx*0.7f);
						msg.setData(data);
						msg.what = 10017;
						commandHandler.sendMessage(msg);
					}
					break;
				case MotionEvent.ACTION_DOWN:
					dragging = true;
					pressY = event.getY();
					// The pending area's text box is 200 × 50, placed at the raw touch point.
					if (markView.pendingArea != null) {
						// the note waiting for a tap is placed here
						markView.pendingArea.setTextBounds(new MeasureMark.Bounds(event.getX(), event.getY(), 200, 50));
						markView.pendingArea = null;
					}
					// A pending mark takes the touch as its next point, but only inside the band
					// it belongs to. Once it is finished, activeMark is cleared and the mark
					// under the point becomes selected.
					if (markView.activeMark != null && !markView.activeMark.isComplete()) {
						if (markView.activeMark.isTrace()){
							markView.activeMark.addPoint(p);
						}
						else if (!markView.activeMark.isScalable() && !markView.activeMark.isDistance()){
							if (event.getY() > (rootView.getHeight() * 0.7f + touchOffsetPx*0.7f)
									&& event.getY() < (rootView.getHeight() + touchOffsetPx*0.7f)) {
								markView.activeMark.addPoint(mappingPos);
								markView.invalidate();
								if (markView.activeMark.isComplete())
									markView.activeMark = null;
								Mark newMark = markView.manager
										.findMarkAt(mappingPos);
								if (newMark != null
										&& newMark.getType() == 1)
									markView.selectedMark = (MeasureMark) newMark;
							}
						}
						else {
							if (event.getY() > (0.0f + touchOffsetPx*0.7f)
									&& event.getY() < (rootView.getHeight() * 0.7f + touchOffsetPx*0.7f)) {
								markView.activeMark.addPoint(mappingPos);
								markView.invalidate();
								if (markView.activeMark.isComplete())
									markView.activeMark = null;
								Mark newMark = markView.manager
										.findMarkAt(mappingPos);
								if (newMark != null
										&& newMark.getType() == 1)
									markView.selectedMark = (MeasureMark) newMark;
							}
						}
					} 
					else {
						// With no mark in progress, selection uses the raw touch point, not the
						// offset one. Only type-1 marks can become selected.
						markView.manager.deselectAll();
						
						markView.selectedMark = null;
						Mark selected = markView.manager.findMarkAt(p);
						if (selected == null){
							markView.selectedMark = null;
						} else if (selected.getType() == 1){
							markView.selectedMark = (MeasureMark) selected;
						}
					}
					// A removable selection gets the recall button at its top-right corner, 40 px
					// in from the right edge and 10 px down. A non-removable selection leaves the
					// button as it was.
					if (markView.selectedMark != null) {
						if (markView.selectedMark.isRemovable()) {
							recallButton.setX(markView.selectedMark.getBounds().x
									+ markView.selectedMark.getBounds().width - 40);
							recallButton.setY(markView.selectedMark.getBounds().y + 10);
							recallButton.setVisibility(View.VISIBLE);
						} 
					} 
					else {
						recallButton.setVisibility(View.INVISIBLE);
					}
					markView.invalidate();
					// An empty selection hides the panel. A mark still in progress keeps the mark
					// view clickable by returning early, unless it is a finished trace.
					if (markView.selectedMark == null) {
						setPanelVisible(false);
						if (markView.activeMark != null){
							if (!markView.activeMark.isTrace() || !markView.activeMark.isComplete())
								return false;
						}
						markView.setClickable(false);
					} else {
						markView.setClickable(true);
						if (markView.selectedMark.getActiveHandle() != null)
							setPanelVisible(true);
					}
					

					break;
				case MotionEvent.ACTION_UP:
					// Releases above 60% of the root height or below its bottom, both shifted by
					// the 7 mm offset, are ignored. A trace ends at the raw release point.
					if (event.getY() < (rootView.getHeight() * 0.6f + touchOffsetPx*0.7f)
						|| event.getY() > (rootView.getHeight() + touchOffsetPx*0.7f))
						return false;
					if (markView.activeMark != null && markView.activeMark.isTrace()){
						PointF endPoint = new PointF(event.getX(), event.getY());
						markView.activeMark.addPoint(endPoint);
						markView.activeMark.finish();
						markView.activeMark = null;
					}
					if (AppSettings.isSyncEnabled()) {
						Message msg = commandHandler.obtainMessage();
						msg.what = 10018;
						commandHandler.sendMessage(msg);
					}
					break;
				}
				return false;
			}

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return handleTouch(view, event);
			}
		});

	}

	private boolean dragging = false;
	/**
	 * The angle of the last velocity rescale. setAngle rescales again only after a change of at
	 * least one degree.
	 */
	float lastAngle = 0;
    
	/**
	 * Recomputes the velocity scale with the formula used in onMarkAdded, from the angle stored in
	 * FilterSettings, and applies it to every child. Each child is deselected and cast to
	 * MeasureMark, and the view is redrawn only when there are children.
	 */
	public void updateGroupAngle(int angle, MeasureManager manager){
		if (manager != null && manager.drawings != null
				&& manager.drawings.children != null
				&& manager.drawings.children.size() > 0){
				FilterSettings fdata = (FilterSettings)payload.sessionContext.tags.get("pw_data");			
				float angleCorrection = (float)Math.cos((float)(fdata.angle/180.0f*Math.PI));
				float vectorSum = 1.54f * 100000.0f * (int)AppSettings.getPrf(fdata.prf);
				float frequencyHz = fdata.f0 * 1000000.0f * 4.0f * angleCorrection;
				float volume = vectorSum / frequencyHz / (imageView.getHeight() * 0.7f / 2.0f);
				for(int i = 0; i < manager.drawings.children.size(); i++){
					((MeasureMark)manager.drawings.children.get(i)).setSelected(false);
					((MeasureMark)manager.drawings.children.get(i)).setVelocityScale(volume);
				}
				markView.invalidate();
		}
	}
	
	public void setAngle(float value, boolean shouldgen){
		FilterSettings fdata = (FilterSettings)payload.sessionContext.tags.get("pw_data");
		// Folds the needle angle minus steer into the range -90..90. For example, value 30 with
		// steer 0 gives -150 % 180 = -150, and adding 180 gives 30.
		float angle = -(180.0f - value + fdata.steer) % 180.0f;
		// Java's % keeps the dividend's sign, so the folded value lies in (−180, 180), and one
		// shift of 180 brings it into −90..90. With value 60 and steer 20, −140 becomes 40.
		if (angle < -90)
			angle += 180;
		if (angle > 90)
			angle -= 180;
		if (angle < -90)
			angle = -85;
		if (angle > 90)
			angle = 85;
		// Without a current session, the method returns before the angle is stored anywhere.
		DicomPayload currentPayload = MainActivity.getCurrentSession();
		if (currentPayload == null)
			return;
		DicomPayload newPayload = new DicomPayload(currentPayload.sessionContext, currentPayload.dataBuffer);
		fdata.angle = (int) angle;
		AppSettings.setCorrectionAngle(fdata.angle);
		// The current session is re-rendered so that the angle text shows the new value.
		onFrameUpdate(currentPayload);
		
		float diff = Math.abs(lastAngle - angle);
		if (diff >= 1.0f){
			updateGroupAngle((int) angle, newPayload.dataBuffer);
			lastAngle = angle;
		}
	}

	@Override
	public int getMultiple() {
		return AppSettings.getMultiple();
	}

	/**
	 * Must run before any frame update, touch or fade, because it inflates the layout and assigns
	 * every view field those paths use. It also sizes the touch offset and installs the image
	 * touch and button bindings.
	 */
	@Override
	public void onAttachActivity(Activity activity) {
		this.activity = activity;
		imageView = (USImageView) (rootView = activity.getLayoutInflater().inflate(LayoutIds.pw_viewer, null)).findViewById(ViewIds.pw_image);
		previewImage = (ImageView) rootView.findViewById(ViewIds.pw_thumbnail);
		infoView = (TextView) rootView.findViewById(ViewIds.pw_info);
		dateText = (TextView) rootView.findViewById(ViewIds.pw_date);
		gnText = (TextView) rootView.findViewById(ViewIds.pw_gn);
		dText = (TextView) rootView.findViewById(ViewIds.pw_depth);
		infoPanel = (LinearLayout) rootView.findViewById(ViewIds.pw_info_layout);
		enhText = (TextView) rootView.findViewById(ViewIds.pw_enhance);
		drText = (TextView) rootView.findViewById(ViewIds.pw_dr);
		freqText = (TextView) rootView.findViewById(ViewIds.pw_freq);
		compoundText = (TextView) rootView.findViewById(ViewIds.pw_compound);
		depthText = (TextView) rootView.findViewById(ViewIds.pw_extra);
		gainText = (TextView) rootView.findViewById(ViewIds.pw_doppler_gain);
		steerText = (TextView) rootView.findViewById(ViewIds.pw_steer);
		volumeText = (TextView) rootView.findViewById(ViewIds.pw_volume);
		angleText = (TextView) rootView.findViewById(ViewIds.pw_angle);
		titleText = (TextView) rootView.findViewById(ViewIds.pw_mode);
		pageText = (TextView) rootView.findViewById(ViewIds.pw_hint);
		prfView = (TextView) rootView.findViewById(ViewIds.pw_prf);
		spectrumView = (USPWExMotionView) rootView.findViewById(ViewIds.pw_spectrum);
		lineView = (USPWExLineView) rootView.findViewById(ViewIds.pw_line);
		toolbarLayout = (LinearLayout) rootView.findViewById(ViewIds.pw_tool_layout);
		markView = (USMarkView) rootView.findViewById(ViewIds.pw_mark_view);
		panelLayout = (RelativeLayout) rootView.findViewById(ViewIds.pw_control_panel);
		upButton = (USButton) rootView.findViewById(ViewIds.pw_up);
		downButton = (USButton) rootView.findViewById(ViewIds.pw_down);
		deleteButton = (ImageButton) rootView.findViewById(ViewIds.pw_toggle);
		leftButton = (USButton) rootView.findViewById(ViewIds.pw_left);
		rightButton = (USButton) rootView.findViewById(ViewIds.pw_right);
		cancelButton = (USButton) rootView.findViewById(ViewIds.pw_panel_a);
		confirmButton = (USButton) rootView.findViewById(ViewIds.pw_panel_b);
		recallButton = (ImageButton) rootView.findViewById(ViewIds.pw_measure_tool);
		// Converting 10 mm uses the display's xdpi: at 254 dpi, 10 mm gives 100 px.
		touchOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10.0f, activity.getResources().getDisplayMetrics());
		setupImageTouch();
		bindButtons();
	}

	public boolean hasSpectrum() {
		return true;
	}

	public boolean hasColorFlow() {
		return false;
	}

	/**
	 * Nothing is drawn or stored unless renderer.resize to the full width and 70% of the height
	 * returns true. Only then is payload replaced.
	 */
	@Override
	public void onFrameUpdate(DicomPayload payload) {
		if (renderer.resize(imageView.getWidth(), (int) (imageView.getHeight() * 0.7f))) {
			this.payload = payload;
			ImageMetadata metadata = payload.sessionContext;
			BModeData bdata = (BModeData) metadata.tags.get("b_data");
			FilterSettings fdata = (FilterSettings) metadata.tags.get("pw_data");
			imageView.render(payload, renderer, flipHorizontal, flipVertical);
			Bitmap bitmap = renderer.getThumbnail();
			float bitmapWidth = bitmap.getWidth();
			float bitmapHeight = bitmap.getHeight();
			float viewWidth = previewImage.getWidth();
			float viewHeight = previewImage.getHeight();
			// The thumbnail is scaled only once the preview has a laid-out size.
			if (viewHeight > 0.0f && viewWidth > 0.0f) {
				Matrix matrix = new Matrix();
				matrix.setScale(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
				Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				previewImage.setImageBitmap(scaled);
			}
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date captureTime = metadata.createdAt;
			if (captureTime != null) {
				dateText.setText(format.format(captureTime));
			} else {
				dateText.setText(format.format(new Date()));
			}
			gnText.setText("GN: " + bdata.gain);
			dText.setText("D: " + bdata.endDepth);
			enhText.setText("ENH: " + bdata.imageEnhance);
			drText.setText("DR: " + bdata.dynamicRange);
			if (infoView != null) {
				AppSettings.DisplayInfo index = AppSettings.getDisplayInfo(AppSettings.DisplayMode.PW,
						bdata.sticky, bdata.frequencyIndex, true);
				infoView.setText(activity.getResources().getString(StringIds.probe_label) + index.probeName + "  "
						+ activity.getResources().getString(StringIds.frequency_label) + index.frequency);
			}
			float frequency = AppSettings.getFrequency(AppSettings.getProbeModel(), bdata.sticky, bdata.frequencyIndex);
			// A non-positive frequency hides the text. Sticky frequencies get an "H" prefix.
			freqText.setVisibility(frequency > 0 ? View.VISIBLE : View.INVISIBLE);
			if (bdata.sticky) {
				freqText.setText("F: H" + frequency + " MHz");
			} else {
				freqText.setText("F: " + frequency + " MHz");
			}
			if (bdata.compoundEnabled) {
				compoundText.setText("Compound\uff1aON");
			} else {
				compoundText.setText("Compound\uff1aOFF");
			}
			gainText.setText("GN: " + fdata.gain);
			steerText.setText("Steer: " + fdata.steer);
			// Volume is rounded half up: 2.5 mm shows as 3mm.
			volumeText.setText("Volume: " + (int) (fdata.volume + 0.5) + "mm");
			angleText.setText("Angle: " + fdata.angle);
			// The PRF value is truncated to an int and divided by 1000, so 4000 shows as "4.0K".
			float prf = (int) AppSettings.getPrf(fdata.prf) / 1000.0f;
			prfView.setText("PRF: " + prf + "K");
			spectrumView.setSession(payload);
			lineView.setData(metadata);
		}
	}

	@Override
	public void updateSetting(int value) {
		AppSettings.setPwSetting(value);
	}

	/**
	 * Forwards needle angle changes from dragged handles to setAngle.
	 */
	private class AngleListener implements NeedleMark.OnAngleChangeListener {
		@Override
		public void onAngleChanged(float angle) {
			setAngle(angle, false);
		}
	}
	
}
