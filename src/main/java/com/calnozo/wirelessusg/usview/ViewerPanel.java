/*
 * Shows the PW viewer screen: it inflates its layout, fills the labels, preview, spectrum and line
 * views from each incoming frame, and lets the user move the color box by dragging on the image.
 * getInstance keeps one panel per key, so repeated calls reuse the same panel. onFrameUpdate takes
 * frames bundled in a FrameHolder, keeps the latest color frame and PW frame in fields, and
 * recenters the PW gate when a new color box appears. The touch listener reads colorFrame to bound
 * each drag, writes the new box through AppSettings, and switches the display mode to color during
 * the drag and back to PW after release.
 */
package com.calnozo.wirelessusg.usview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.measurekit.Mark;
import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg.AppSettings;
import com.calnozo.wirelessusg.MainActivity;
import com.calnozo.wirelessusg.USButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.common.DicomPayload;
import app.common.FrameHolder;
import app.common.LayoutIds;
import app.common.StringIds;
import app.common.ViewIds;
import app.dsc.BModeData;
import app.dsc.ColorData;
import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;

public class ViewerPanel extends UsViewer {

	// One cached panel per screen side
	static Map instances;
	/**
	 * Chooses PDI over Color display when a drag starts; onFrameUpdate clears it whenever a color
	 * frame arrives.
	 */
	private boolean pdiMode = false;
	private boolean frozen = false;
	
	/**
	 * Returns the cached panel for the key chosen from the two flags, creating it on first use;
	 * signal true with clock false gives the right panel, and every other combination gives the
	 * left one. The activity is used only when a panel is first created, and synchronized keeps
	 * two callers from creating two panels for one key.
	 */
	public static synchronized ViewerPanel getInstance(Activity activity, boolean signal, boolean clock) {
		if (instances == null)
			instances = new HashMap();
		String key;
		if (signal) {
			key = clock ? "viewer_left" : "viewer_right";
		} else {
			key = "viewer_left";
		}
		ViewerPanel panel = (ViewerPanel) instances.get(key);
		if (panel == null) {
			panel = new ViewerPanel(activity);
			instances.put(key, panel);
		}
		return panel;
	}
	
	@Override
	public void onModeChanged(int mode) {
		super.onModeChanged(mode);
	}

	/**
	 * Last color frame accepted; its box bounds each drag, and null means no color box is active.
	 */
	private ImageMetadata colorFrame;
	/**
	 * Last PW frame shown, whose pw_data fills in for holders that bring none.
	 */
	private ImageMetadata pwFrame;

	// Pressing switches to color mode and dragging moves the color box; releasing returns to PW mode
	@Override
	protected void setupImageTouch() {
		// Clickable lets the view's default touch handling take the down event, which keeps the
		// rest of the gesture coming to this listener even though it always returns false.
		imageView.setClickable(true);
		imageView.setOnTouchListener(new View.OnTouchListener() {
			// dragActive gates the move handling, and lastX and lastY hold the last accepted point
			// in unmirrored image coordinates.
			private boolean dragging = false;
			private boolean dragActive = false;
			private long lastDownTime;
			private long lastMoveTime;
			private float lastX;
			private float lastY;
			protected int savedDepth;
			protected int savedFocus;
			protected int savedGain;
			protected int savedSteer;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {  
					case MotionEvent.ACTION_DOWN:{
						Message msg = new Message();
						int[] loc = new int[2];
						gnText.getLocationOnScreen(loc);
						// Sends one of two message codes, chosen by whether the gain label sits in
						// the right or left half of the content view.
						msg.what = loc[0] > MainActivity.instance.contentView.getWidth() / 2 ? 8197 : 8196;
						commandHandler.sendMessage(msg);
						// A down within 500 ms of the previous accepted down starts no new drag,
						// and dragActive keeps its old value, which is false after an up.
						if (System.currentTimeMillis() - this.lastDownTime > 500L) {
							this.dragActive = true;
							this.savedGain = AppSettings.getGain();
							this.savedDepth = AppSettings.getDepth();
							this.savedFocus = AppSettings.getFocus();
							this.lastX = event.getX();
							this.lastY = event.getY();
							this.dragging = true;
							// The color or PDI display is switched on at press; the up handler
							// restores PW.
							AppSettings.setDisplayMode(pdiMode ? AppSettings.DisplayMode.PDI : AppSettings.DisplayMode.Color);
							// Mirrored displays are flipped back so the drag is measured in image
							// coordinates; for example, on a 1000-pixel-wide view a touch at x 200
							// becomes 800.
							if (flipHorizontal) {
								this.lastX = (imageView.getWidth() - this.lastX);
							}
							if (flipVertical) {
								// The image area is 70% of the view height, matching the size
								// given to the renderer in onFrameUpdate, so vertical mirroring uses
								// that height rather than the full view.
								this.lastY = (imageView.getHeight() * 0.7F - this.lastY);
							}
							// Both timers restart from the press, so the first move update waits
							// at least 100 ms.
							this.lastMoveTime = this.lastDownTime = System.currentTimeMillis();
						}
						return false;           				
	    			}
	    			case MotionEvent.ACTION_MOVE: 	    				                    
					{
	    				if (this.dragActive){
							float curX = event.getX();
							float curY = event.getY();
							if (flipHorizontal) {
								curX = (imageView.getWidth() - curX);
							}
							if (flipVertical) {
								curY = (imageView.getHeight() * 0.7F - curY);
							}
							// Box updates are throttled to at most one per 100 ms; moves in
							// between are ignored.
							if (System.currentTimeMillis() - this.lastMoveTime > 100L) {
								this.lastMoveTime = System.currentTimeMillis();
								PointF pos1 = new PointF(this.lastX, this.lastY);
								// Both points pass through the renderer's offsetPoint, and the
								// truncated difference is added directly to the color box bounds.
								pos1 = renderer.offsetPoint(pos1, this.savedSteer);
								PointF pos2 = new PointF(curX, curY);
								pos2 = renderer.offsetPoint(pos2, this.savedSteer);
								int dx = (int) (pos2.x - pos1.x);
								int dy = (int) (pos2.y - pos1.y);
								if (colorFrame != null) {
									ColorData colorData = (ColorData) colorFrame.tags.get("color_data");
									BModeData bData = (BModeData) colorFrame.tags.get("b_data");
									int left = colorData.zoneLeft;
									int right = colorData.zoneRight;
									int top = colorData.zoneTop;
									int bottom = colorData.zoneBottom;
									// Every bound is checked before anything is written, and a
									// move that would push the box out is dropped whole. lastX and
									// lastY then stay put, so the next move measures from the same
									// anchor; for example, left 20 with dx -25 gives -5 and is
									// rejected, but a later dx of -15 from that anchor passes.
									if (left + dx < 0) {
										return false;
									}
									int right1 = right + dx;
									if (right1 > bData.pulseCount) {
										return false;
									}
									int top1 = top + dy;
									if (top1 < 10) {
										return false;
									}
									int bottom1 = bottom + dy;
									if (bottom1 > bData.lineCount - 1) {
										return false;
									}
									AppSettings.setColorBox(left + dx, right1, top1, bottom1);
									// If the stored color steer no longer matches the steer of the
									// frame being shown, it is reset to the current steer setting.
									float angle2 = colorData.steer;
									if (AppSettings.getColorSteer() != angle2)
										AppSettings.setColorSteer(AppSettings.getSteer());
								}
								// The anchor advances only after an accepted move, or on every
								// throttled move when no color frame is known.
								this.lastX = curX;
								this.lastY = curY;
							}
						}  
	    				return false;
					}
					case MotionEvent.ACTION_CANCEL:
	    			case MotionEvent.ACTION_UP: {  
	    				// Clearing dragActive stops later moves from changing the box until a new
	    				// accepted down.
	    				this.dragging = false;
	    				this.dragActive = false;
						// The switch back to PW runs on a new thread after a 20 ms pause; an
						// interruption only logs, and the mode is still set.
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(20L);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
								AppSettings.setDisplayMode(AppSettings.DisplayMode.PW);
							}
						});
						t.start();
	    				break;    				
	    			}
	    			default:
	    				break;
	    			
				}
		    	
				return false;
			}
		});
	}

	@Override
	public void onMarkAdded(Mark mark) {
		super.onMarkAdded(mark);
	}

	@Override
	public void onAttachActivity(Activity activity) {
		// The activity is stored before inflating, because the inflater is taken from it.
		this.activity = activity;
		super.onAttachActivity(activity);
	    LayoutInflater inflater = this.activity.getLayoutInflater();
	    rootView = inflater.inflate(LayoutIds.pw_viewer, null);
		imageView = (USImageView) rootView.findViewById(ViewIds.viewer_image);
		previewImage = (ImageView) rootView.findViewById(ViewIds.viewer_frame);
		dateText = (TextView) rootView.findViewById(ViewIds.viewer_date);
		gnText = (TextView) rootView.findViewById(ViewIds.viewer_gn);
		dText = (TextView) rootView.findViewById(ViewIds.viewer_d);
		infoView = (TextView) rootView.findViewById(ViewIds.viewer_info);
		enhText = (TextView) rootView.findViewById(ViewIds.viewer_enh);
		drText = (TextView) rootView.findViewById(ViewIds.viewer_dr);
		freqText = (TextView) rootView.findViewById(ViewIds.viewer_freq);
		compoundText = (TextView) rootView.findViewById(ViewIds.viewer_compound);
		depthText = (TextView) rootView.findViewById(ViewIds.viewer_depth);
		gainText = (TextView) rootView.findViewById(ViewIds.viewer_gain);
		steerText = (TextView) rootView.findViewById(ViewIds.viewer_steer);
		volumeText = (TextView) rootView.findViewById(ViewIds.viewer_volume);
		angleText = (TextView) rootView.findViewById(ViewIds.viewer_angle);
		titleText = (TextView) rootView.findViewById(ViewIds.viewer_extra);
		pageText = (TextView) rootView.findViewById(ViewIds.viewer_label);
		prfView = (TextView) rootView.findViewById(ViewIds.viewer_prf);
		spectrumView = (USPWExMotionView) rootView.findViewById(ViewIds.pw_spectrum);
		lineView = (USPWExLineView) rootView.findViewById(ViewIds.pw_line);
		infoPanel = (LinearLayout) rootView.findViewById(ViewIds.viewer_top_bar);
		toolbarLayout = (LinearLayout) rootView.findViewById(ViewIds.viewer_bottom_bar);
		markView = (USMarkView) rootView.findViewById(ViewIds.viewer_mark);
		panelLayout = (RelativeLayout) rootView.findViewById(ViewIds.viewer_info_panel);
		upButton = (USButton) rootView.findViewById(ViewIds.viewer_up_button);
		leftButton = (USButton) rootView.findViewById(ViewIds.viewer_left_button);
		deleteButton = (ImageButton) rootView.findViewById(ViewIds.viewer_delete_button);
		rightButton = (USButton) rootView.findViewById(ViewIds.viewer_right_button);
		downButton = (USButton) rootView.findViewById(ViewIds.viewer_down_button);
		cancelButton = (USButton) rootView.findViewById(ViewIds.viewer_cancel_button);
		confirmButton = (USButton) rootView.findViewById(ViewIds.viewer_confirm_button);
		recallButton = (ImageButton) rootView.findViewById(ViewIds.viewer_recall_button);
		
		// setupImageTouch uses imageView and gnText, so it must follow the view lookups.
		setupImageTouch();		
		bindButtons();
	}	

	public boolean isPwView() {
		return true;
	}
	
	protected ViewerPanel(Activity activity) {
		super(activity); 
	}

	@Override
	public void onFrameUpdate(DicomPayload payload) {
		// Nothing is drawn until the image view exists and has a width, since the renderer is
		// sized from it.
		if (imageView == null)
			return;
		if (imageView.getWidth() == 0)
			return;
		this.payload = payload;
		// Gate position taken from a newly arrived color box, -1 when unchanged
		int gateX = -1;
		int gateY = -1;
		// A FrameHolder carries separate PW and color frames, and any other context continues only
		// if it has a pw_data tag. For a holder with no PW frame, basicFrame becomes null, but it
		// is read only when a PW frame is present.
		ImageMetadata basicFrame = payload.sessionContext;
		FrameHolder frameHolder = null;
		if(basicFrame instanceof FrameHolder){
			frameHolder=(FrameHolder)basicFrame;
			basicFrame=frameHolder.getPwFrame();
		}
		else if(!basicFrame.tags.containsKey("pw_data")){
			return;
		}
		// The renderer gets 70% of the view height, the same area the touch code mirrors against;
		// a failed resize drops the frame.
		if (!renderer.resize(imageView.getWidth(), (int) (imageView.getHeight()*0.7F)))
			return;
		ImageMetadata colorFrameTemp = null;
		if(frameHolder!=null){
			colorFrameTemp=frameHolder.getColorFrame();
			frameHolder.consume();
		}
		if (colorFrameTemp != null) {
			pdiMode = false;
			// A new box is detected by reference: only a different color_data object recenters the
			// gate, so repeated frames carrying the same object don't reset it.
			if (colorFrame == null || colorFrame.tags.get("color_data") != colorFrameTemp.tags.get("color_data")) {
				if (colorFrame == null)
					AppSettings.applyColorSettings(AppSettings.getColorSettings());
				BModeData bData = (BModeData) colorFrameTemp.tags.get("b_data");
				ColorData colorData = (ColorData) colorFrameTemp.tags.get("color_data");
				int left = colorData.zoneLeft;
				int right = colorData.zoneRight;
				int top = colorData.zoneTop;
				int bottom = colorData.zoneBottom;
				if (colorFrame == null)
					AppSettings.applyColorSettings(AppSettings.getColorSettings());
				gateX = (left + right) / 2;
				if (gateX > bData.pulseCount - 1)
					gateX = bData.pulseCount - 1;
				gateY = (top + bottom) / 2;
				if (gateY > bData.lineCount - 1)
					gateY = bData.lineCount - 1;
				int minY = 5;
				if (gateY < minY)
					gateY = minY;
				AppSettings.setGatePosition(gateX, gateY);
				colorFrame = colorFrameTemp;
			}
		} else if (colorFrame != null) {
			// When color frames stop, the last color data's raw and aux buffers are replaced with
			// zero-filled arrays of the same length. colorFrame is then cleared, so later drags no
			// longer move a box.
			ColorData colorData = (ColorData) colorFrame.tags.get("color_data");
			colorData.rawData = new byte[colorData.rawData.length];
			colorData.auxData = new byte[colorData.auxData.length];
			colorFrame = null;
		}
		if(frameHolder!=null){
			if(frameHolder.getPwFrame()!=null){
				ImageMetadata pwFrameTemp;
				pwFrameTemp=frameHolder.getPwFrame();
				BModeData bData = (BModeData) pwFrameTemp.tags.get("b_data");
				FilterSettings pwData = (FilterSettings) pwFrameTemp.tags.get("pw_data");
				// The thumbnail is stretched to the preview's size on each axis independently; if
				// the preview has no size yet, it keeps its previous image.
				Bitmap image = renderer.getThumbnail();
				float curWidth = image.getWidth();
				float curHeight = image.getHeight();
				float newWidth = previewImage.getWidth();
				float newHeight = previewImage.getHeight();
				if (newHeight > 0.0F && newWidth > 0.0F) {
					float scaleWidth = newWidth / curWidth;
					float scaleHeight = newHeight / curHeight;
					Matrix matrix = new Matrix();
					matrix.setScale(scaleWidth, scaleHeight);
					Bitmap tmp = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
					previewImage.setImageBitmap(tmp);
				}
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Frames with no creation time show the current time instead.
				if (basicFrame.createdAt != null)
					dateText.setText("" + df.format(basicFrame.createdAt));
				else
					dateText.setText("" + df.format(new Date()));
				gnText.setText("GN: " + bData.gain);
				dText.setText("D: " + bData.endDepth);
				enhText.setText("ENH: " + bData.imageEnhance);
				drText.setText("DR: " + bData.dynamicRange);
				if (infoView != null) {
					AppSettings.DisplayInfo di = AppSettings.getDisplayInfo(AppSettings.DisplayMode.PW, bData.sticky, bData.frequencyIndex, true);
					infoView.setText((activity.getResources().getString(StringIds.probe_label) + di.probeName
							+ "  " + activity.getResources().getString(StringIds.frequency_label) + di.frequency));
				}
				float freq = AppSettings.getFrequency(AppSettings.getProbeModel(), bData.sticky, bData.frequencyIndex);
				// The frequency label is hidden when the frequency is zero or less, and sticky
				// frequencies get an H prefix.
				freqText.setVisibility(freq > 0 ? View.VISIBLE : View.INVISIBLE);
				freqText.setText(bData.sticky ? "F: H" + freq + " MHz" : "F: " + freq + " MHz");
				compoundText.setText(bData.compoundEnabled ? "Compound：ON" : "Compound：OFF");
				gainText.setText("GN: " + pwData.gain);
				steerText.setText("Steer: " + pwData.steer);
				// Volume is rounded half up for display; for example, 2.6 shows as 3mm.
				volumeText.setText("Volume: " + (int)(pwData.volume + 0.5) + "mm");
				angleText.setText("Angle: " + pwData.angle);
				// The PRF value is truncated to an integer and shown in thousands; for example,
				// 4500 shows as 4.5K.
				int prf = (int) AppSettings.getPrf(pwData.prf);
				float prf_f = prf / 1000f;
				prfView.setText("PRF: " + prf_f + "K");
				spectrumView.setSession(this.payload);
				lineView.setData(pwFrameTemp);
				// Kept so a later holder without a PW frame can reuse its pw_data.
				pwFrame = pwFrameTemp;
			}
			else{
				// With no PW frame, the holder is given the last PW settings, or defaults if none
				// were seen; that object belongs to the stored frame, so edits here change pwFrame
				// too.
				FilterSettings pwData = new FilterSettings();
				if(pwFrame!=null)pwData=(FilterSettings) pwFrame.tags.get("pw_data");
				// gateX is above 0 only when a new color box arrived in this call with its center
				// past column 0. The gate then moves to that center and the window shifts keeping
				// its height; for example, top 30 and bottom 40 with gateY 50 gives top 50 and
				// bottom 60.
				if (gateX > 0) {
					pwData.gateLine = gateX;
					pwData.gateBottom += gateY - pwData.gateTop;
					pwData.gateTop = gateY;
				}
				frameHolder.setPwData(pwData);
			}
			// Only holder frames reach the image render.
			this.imageView.setShowSize(false);
			this.imageView.render(this.payload, renderer, flipHorizontal, flipVertical);
		}
	}	
}
