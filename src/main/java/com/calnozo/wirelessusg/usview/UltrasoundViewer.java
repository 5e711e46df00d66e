/*
 * Drives one ultrasound image panel: it inflates its layout, draws incoming frames with their
 * time, gain, depth and a scaled thumbnail, and turns touches into commands or measurement edits.
 * getInstance caches one viewer per side. onAttachActivity must run before any other handler,
 * since it binds every view field and installs the touch and keyboard listeners. Swipes on the
 * image post message codes to the handler given to setCommandHandler, or step the probe
 * orientation in AppSettings. After onMarkAdded, touches on markView place, select, drag and
 * delete marks through its manager. In biopsy mode the same panel buttons send guide commands to
 * biopsyView, and a TickerThread feeds fadeTexts through uiHandler.
 */
package com.calnozo.wirelessusg.usview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.magneticpositiondemo.jni.Needle;
import com.mimero.measurekit.USMarkView;
import com.mimero.measurekit.ArcMark;
import com.mimero.measurekit.AreaMark;
import com.mimero.measurekit.BiopsyMark;
import com.mimero.measurekit.Mark;
import com.mimero.measurekit.MeasureMark;
import com.mimero.measurekit.NeedleMark;
import com.mimero.measurekit.ShapeGroup;
import com.calnozo.wirelessusg.AppSettings;
import com.calnozo.wirelessusg.MainActivity;
import com.calnozo.wirelessusg.MyApplication;
import com.calnozo.wirelessusg.USButton;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.dsc.BModeData;
import app.dsc.ImageMetadata;

import app.common.DicomPayload;
import app.common.LayoutIds;
import app.common.StringIds;
import app.common.ViewIds;
import measure.MeasureManager;

public class UltrasoundViewer extends BaseViewer implements View.OnClickListener {
	/**
	 * Set in onAttachActivity to 10 mm in display pixels. Dragged handles and point-by-point mark
	 * points land 0.7 of this up and to the left of the finger. Example: at 160 xdpi, 10 mm is
	 * about 63 px, so the offset is about 44 px.
	 */
	public static float touchOffsetPx;// 距离手指触摸的点距离像素
	/**
	 * Static raw map keyed "viewer_left" or "viewer_right", filled lazily by getInstance. It is
	 * shared by every caller, and an entry stays cached once created.
	 */
	static Map viewerCache;
	// View references
	TextView timeText;
	TextView gainText;
	TextView depthText, infoText;
	TextView distanceText, xDistanceText, angleText;
	GestureDetector gestureDetector;
	RelativeLayout panelLayout;
	USButton gridButton, freezeButton;
	ImageButton saveButton;
	USButton rightButton, areaButton, deleteButton, moreButton;
	ImageButton clearButton;
	EditText noteEdit;
	/**
	 * Installed on the decor view's tree observer in onAttachActivity. It compares the visible
	 * frame height with screenHeight to detect the soft keyboard.
	 */
	protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	protected boolean keyboardShown;
	protected float screenHeight;

	/**
	 * Finger-down position recorded on ACTION_DOWN. On ACTION_UP it is used to classify the swipe
	 * as horizontal or vertical, and it is reset to 0 afterwards.
	 */
	float touchDownX;
	float touchDownY;
	float pinchStartDistance;// 放大缩小初始距离
	int pointerCount;

	/**
	 * Must be set before the first image touch, because the ACTION_DOWN path sends to it without a
	 * null check.
	 */
	protected Handler commandHandler;
	/**
	 * While true, panel button clicks go to biopsyView commands, and touches on the mark view go
	 * to onBiopsyTouch instead of onEditTouch.
	 */
	boolean biopsyMode = false;
	/**
	 * Becomes true while a needle or arc is being drawn or a removable needle mark is selected.
	 * The clear button and clearMarks reset it together with manager.editable.
	 */
	boolean editing = false;
	// 20004: 渐隐计时消息，参数为透明度等级
	protected Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 20004) {
				fadeTexts((Integer) msg.obj);
			}
		}
	};
	/**
	 * At most one ticker is meant to run. restartTicker stops the current one before replacing it.
	 */
	protected TickerThread ticker = null;
	boolean dragging = false;

	@Override
	public void setGridVisible(boolean visible) {
		biopsyView.setDrawGrid(visible);

	}
	@Override
	public void setCommandHandler(Handler commandHandler) {
		this.commandHandler = commandHandler;
	}


	/**
	 * Fades the overlay texts in when the panel is shown and out when it is hidden.
	 */
	@Override
	protected void onPanelVisibilityChanged(boolean show) {
		super.onPanelVisibilityChanged(show);
		this.restartTicker(show);
	}
	/**
	 * Mode 1 only ends needle editing. Any other mode leaves biopsy mode and hides the guide texts
	 * and the panel, but only once biopsyView is bound.
	 */
	@Override
	public void onModeChanged(int newMode) {
		super.onModeChanged(newMode);

		if(newMode==1) {
			if(markView!=null) {
				editing = false;
			}
		}else {
			if(biopsyView!=null) {
				biopsyMode = false;
				angleText.setVisibility(View.INVISIBLE);
				distanceText.setVisibility(View.INVISIBLE);
				xDistanceText.setVisibility(View.INVISIBLE);
				this.setPanelVisible(false);
			}
		}
	}

	/**
	 * Copies the note editor's text, current size and font size into the area being edited, so the
	 * drawn note matches the box the user typed in. It then detaches and hides the editor. Nothing
	 * happens when no area is being edited.
	 */
	protected void commitNote() {// 单击空白处，完成文本的输入
		if(markView.editingArea!=null) {
			String content =noteEdit.getText().toString();
			markView.editingArea.setText(content);
			int w =noteEdit.getWidth();
			int h = noteEdit.getHeight();
			MeasureMark.Bounds bounds = markView.editingArea.getTextBounds();
			bounds.width=w;
			bounds.height = h;
			markView.editingArea.setTextBounds(bounds);
			float fontSize =noteEdit.getTextSize();
			markView.editingArea.setTextSize(fontSize);
			markView.editingArea = null;
			noteEdit.setText("");
			noteEdit.setVisibility(View.INVISIBLE);
			clearButton.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * The two branches differ only in direction. The old ticker is stopped first so two threads do
	 * not interleave alpha steps on the same texts.
	 */
	protected void restartTicker(boolean visible) {
		if(visible) {
			if(ticker!=null) ticker.stopTicker();
			ticker = new TickerThread();
			ticker.setForward(true);
			ticker.start();

		}else {
			if(ticker!=null) ticker.stopTicker();
			ticker = new TickerThread();
			ticker.setForward(false);
			ticker.start();
		}

	}

	/**
	 * All eight panel buttons share onClick, which dispatches on the view id and on biopsyMode.
	 */
	protected void bindButtons() {
		gridButton.setOnClickListener(this);
		freezeButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		areaButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);

	}
	/**
	 * In gesture mode the FlingListener also sees every event, and the switch below still runs.
	 * Its swipe branches check isGestureMode so the two do not both act.
	 */
	protected void setupImageTouch() {
		gestureDetector = new GestureDetector(activity, new FlingListener());


		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(AppSettings.isGestureMode()) {
					gestureDetector.onTouchEvent(event);
				}

				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// location[0] is the gain text's left edge in screen coordinates. Example:
					// with a 1920 px wide content view, a left edge at 1000 exceeds 960 and sends
					// 8197.
					Message m1 = new Message();
					int[] location=new int[2];

					// 按增益文字所在的半屏选择消息
					gainText.getLocationOnScreen(location);
					if(location[0]>MainActivity.instance.contentView.getWidth()/2)
					{
						m1.what=8197;
					}
					else {
						m1.what=8196;
					}

					commandHandler.sendMessage(m1);
					touchDownX=event.getX();
					touchDownY=event.getY();
					pinchStartDistance = 0;

					break;
				// The two-finger distance is captured once per gesture. It is reset to 0 on
				// ACTION_DOWN and ACTION_UP, so the next pinch starts fresh.
				case MotionEvent.ACTION_MOVE:
					if(!AppSettings.isGestureMode()) {
						if(event.getPointerCount()==2)
						{
							float x = event.getX(1) - event.getX(0);
							float y = event.getY(1) - event.getY(0);
							float d = (float)Math.sqrt(x*x + y*y);
							if(pinchStartDistance==0) {
								pinchStartDistance = d;
							}
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					pointerCount++;
					break;
				// The travel from touch-down decides the action. If |dx| is greater than |dy|, the
				// swipe is horizontal: dx above 50 sends 8193 and dx below -50 sends 8194. A move
				// of 50 px or less in either direction sends nothing.
				case MotionEvent.ACTION_UP:
					float dx = event.getX()-touchDownX;
					float dy = event.getY()-touchDownY;
					if(Math.abs(dx)>Math.abs(dy)) {
						if(!AppSettings.isGestureMode()) {
							if(dx>50) {
								Message m = new Message();
								m.what=8193;
								commandHandler.sendMessage(m);
							}else if(dx<-50) {
								Message m = new Message();
								m.what=8194;
								commandHandler.sendMessage(m);
							}
						}

					}else if(!AppSettings.isGestureMode()) {
						// The vertical branch is taken when |dx| <= |dy| and gesture mode is off
						// (then FlingListener rotates), so a vertical swipe also counts only
						// beyond 50 px.
						if(dy>50) {
							// Every orientation change first brings the info overlay back when it
							// normally fades.
							if(!infoAlwaysVisible) {
								UltrasoundViewer.this.showInfo(true, false);
							}

							// For the two listed probe-model prefixes, orientation steps by one
							// inside 0..3. A downward swipe steps forward when not flipped and
							// back when flipped. Example: orientation 2, not flipped, gives 3. If
							// orientation is limited, 3 becomes 0, so 3 is skipped. Flipped from
							// 0: i = 3, m = 3, and a limited orientation turns it into 2.
							if(AppSettings.getProbeModel().startsWith("SW-1C ")||AppSettings.getProbeModel().startsWith("SA-1C ")) {
								// Adding 4 before the modulo keeps the result non-negative:
								// orientation 0 gives (−1 + 4) % 4 = 3, not −1.
								int i = ((AppSettings.getOrientation()-1)+4) % 4;
								int j;
								j = (!flipVertical) ?(1+AppSettings.getOrientation()):i;
								int m = j%4;
								if(AppSettings.isOrientationLimited()==true) {
									if(m==3) {
										m = flipVertical==true?2:0;
									}
								}
								AppSettings.setOrientation(m);

							}else {
								if(flipVertical) {
									AppSettings.rotateForward();
								} else {
									AppSettings.rotateBackward();
								}
							}

						}else if(dy<-50) {
							if(!infoAlwaysVisible) {
								UltrasoundViewer.this.showInfo(true, false);
							}
							// The upward swipe mirrors the downward case. Flipped steps forward
							// and unflipped steps back, and a limited orientation maps 3 to 0 when
							// flipped or 2 otherwise. Example: unflipped at 0 gives i = 3, m = 3,
							// which a limited orientation turns into 2.
							if(AppSettings.getProbeModel().startsWith("SW-1C ")||AppSettings.getProbeModel().startsWith("SA-1C ")) {
								int i = ((AppSettings.getOrientation()-1)+4) % 4;
								int j = flipVertical==true?(1+AppSettings.getOrientation()):i;
								int m = j%4;
								if(AppSettings.isOrientationLimited()==true) {
									if(m==3) {
										m = flipVertical==true?0:2;
									}
								}
								AppSettings.setOrientation(m);

							}else {
								if(!flipVertical) {
									AppSettings.rotateForward();
								} else {
									AppSettings.rotateBackward();
								}
							}
						}
					}
					// Clears the gesture state so a stray ACTION_UP without a new ACTION_DOWN
					// measures from the origin.
					touchDownX=0;
					touchDownY=0;
					pointerCount = 0;
					pinchStartDistance = 0;
					break;

				}
				// Consuming every event keeps this view receiving the whole gesture stream,
				// including the MOVE and UP events the swipe logic needs.
				return true;
			}
		});



		imageView.setClickable(true);
		imageView.setLongClickable(true);
	}
	//控制更改应用菜单字体隐藏
	protected void fadeTexts(int i) {
		// Level i runs 0..10 and maps to alpha 255*i/10 in integer arithmetic. Example: i = 3
		// gives 765/10 = 76. The info panel texts follow the level only when infoAlwaysVisible is
		// set; otherwise they are forced fully transparent. They are touched only when TXTWLHERE
		// exists.
		float brightness = (255*i/10);
		timeText.setTextColor(Color.argb((int)brightness, 0xf5, 0xf5, 0xdc));
		gainText.setTextColor(Color.argb((int)brightness, 0xf5, 0xf5, 0xdc));
		depthText.setTextColor(Color.argb((int)brightness, 0xf5, 0xf5, 0xdc));
		if(infoText!=null) {
			infoText.setTextColor(Color.argb((int)brightness, 0xf5, 0xf5, 0xdc));
		}
		View tips = this.infoPanel;
		if(tips != null) {
			if(infoAlwaysVisible){
				TextView mWLHERE = (TextView)tips.findViewById(ViewIds.TXTWLHERE);
				if(mWLHERE != null) {
					mWLHERE.setTextColor(Color.argb((int)brightness, 0xf5, 0xf5, 0xdc));
					((TextView)this.infoPanel.findViewById(ViewIds.TXTX)).setTextColor(Color.argb((int)brightness, 0xf5, 0xf5, 0xdc));
					((TextView)this.infoPanel.findViewById(ViewIds.TXTY)).setTextColor(Color.argb((int)brightness, 0xf5, 0xf5, 0xdc));
					((TextView)this.infoPanel.findViewById(ViewIds.TXTLEFTTIPS)).setTextColor(Color.argb((int)brightness, 0xf5, 0xf5, 0xdc));
					((TextView)this.infoPanel.findViewById(ViewIds.TXTTIPS)).setTextColor(Color.argb((int)brightness, 0xf5, 0xf5, 0xdc));
				}
			}else {
				TextView mWLHERE = (TextView)tips.findViewById(ViewIds.TXTWLHERE);
				if(mWLHERE != null) {
					mWLHERE.setTextColor(Color.argb(0, 0xf5, 0xf5, 0xdc));
					((TextView)this.infoPanel.findViewById(ViewIds.TXTX)).setTextColor(Color.argb(0, 0xf5, 0xf5, 0xdc));
					((TextView)this.infoPanel.findViewById(ViewIds.TXTY)).setTextColor(Color.argb(0, 0xf5, 0xf5, 0xdc));
					((TextView)this.infoPanel.findViewById(ViewIds.TXTLEFTTIPS)).setTextColor(Color.argb(0, 0xf5, 0xf5, 0xdc));
					((TextView)this.infoPanel.findViewById(ViewIds.TXTTIPS)).setTextColor(Color.argb(0, 0xf5, 0xf5, 0xdc));
				}
			}
		}
	}



	/**
	 * Hiding also hides the delete and more buttons. Showing does not bring them back;
	 * onBiopsyChanged sets their visibility.
	 */
	protected void setPanelVisible(boolean visible) {
		if (visible) {
			panelLayout.setVisibility(View.VISIBLE);

		} else {
			panelLayout.setVisibility(View.INVISIBLE);

			deleteButton.setVisibility(View.INVISIBLE);
			moreButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reads the static guide state of USBiopsyView. Mode 2 shows Y, X and depth, mode 1 shows
	 * distance and angle, and any other mode hides all three texts and closes the panel. "##0.0"
	 * keeps one decimal, for example 12.34 becomes "12.3" and 5 becomes "5.0". The angle is
	 * appended unformatted with a degree sign.
	 */
	protected void updateMeasureTexts() {
		DecimalFormat df = new DecimalFormat("##0.0");
		if (USBiopsyView.mode == 2) {
			float a = USBiopsyView.offsetGuide.yDistance;
			double c = USBiopsyView.offsetGuide.xDistance;
			float  b= USBiopsyView.offsetGuide.depth;
			String strx = MyApplication.getContext().getResources().getString(StringIds.biopsy_distance);
			distanceText.setText(strx+"Y\uff1a"+df.format(a)+"mm");
			strx = MyApplication.getContext().getResources().getString(StringIds.biopsy_distance);
			xDistanceText.setText( strx+"X\uff1a"+df.format(c)+"mm");
			strx = MyApplication.getContext().getResources().getString(StringIds.biopsy_depth);
			angleText.setText(strx+df.format(b)+"mm");

			distanceText.setVisibility(View.VISIBLE);
			xDistanceText.setVisibility(View.VISIBLE);
			angleText.setVisibility(View.VISIBLE);

		} else if(USBiopsyView.mode == 1) {
			float depth = USBiopsyView.angleGuide.distance;
			float angle = USBiopsyView.angleGuide.angle;


			String strx = MyApplication.getContext().getResources().getString(StringIds.biopsy_distance);
				distanceText.setText(strx+"\uff1a"+df.format(depth)+"mm");
			strx = MyApplication.getContext().getResources().getString(StringIds.biopsy_angle);
				angleText.setText(strx+angle+"\u00b0");
				distanceText.setVisibility(View.VISIBLE);
			xDistanceText.setVisibility(View.INVISIBLE);
				angleText.setVisibility(View.VISIBLE);
				angleText.invalidate();

		} else {
			distanceText.setVisibility(View.INVISIBLE);
			xDistanceText.setVisibility(View.INVISIBLE);
			angleText.setVisibility(View.INVISIBLE);
			this.setPanelVisible(false);
			return;
		}
		this.setPanelVisible(true);
	}

	/**
	 * Does nothing until markView has a manager. The marks are cleared first, then commitNote
	 * closes any open note editor, and editing and the panel are reset.
	 */
	@Override
	public void clearMarks() {
		MeasureManager manager = markView.manager;
		if (manager != null) {
			manager.clearAll();
			commitNote();
			markView.invalidate();
			markView.manager.editable = false;
			editing = false;
			setPanelVisible(false);
		}
	}

	/**
	 * Leaves biopsy mode, then skips the mark while a note is awaiting placement. While another
	 * mark is under construction, only a biopsy mark is added. Otherwise it enforces the line-mark
	 * cap, replaces an existing needle, and adds the mark deselected. Line marks get scale and
	 * style; needles and arcs become the active mark built by later touches; other line marks get
	 * icons; area marks start placement. Each call that reaches the end installs a new touch
	 * listener on markView, replacing the previous one.
	 */
	@Override
	public void onMarkAdded(Mark mark) {
		if(biopsyMode) {
			biopsyMode = false;
			angleText.setVisibility(View.INVISIBLE);
			distanceText.setVisibility(View.INVISIBLE);
			xDistanceText.setVisibility(View.INVISIBLE);
			this.setPanelVisible(false);
		}
		if (this.markView == null) return;
		// 注释放置中
		if (this.markView.pendingArea != null)
			return;
		// 注释选择模式中
		if (this.markView.editingArea != null) {
			this.commitNote();
		}
		// 穿刺模式中
		if (this.markView.activeMark != null) {
			if (mark instanceof BiopsyMark) {
				this.markView.manager.addMeasure(mark);
			}
			return;
		}
		// 限制线数
		if (mark.getType() == 1
				&& this.markView.manager.countByType(1) >= 4) {
			// With four type-1 marks already present, a fifth is refused with a toast and never
			// reaches the manager.
			Toast.makeText(activity, activity.getString(StringIds.measure_limit_reached), Toast.LENGTH_LONG).show();
			return;
		}
		// 在编辑中就结束编辑
		if (mark.getType() == 1 && this.markView.manager.editable) {
			// 结束其它构造步骤
			if (((MeasureMark) mark).isNeedle() && this.markView.manager.getNeedleMark() != null) {
				// Only one needle mark is kept: adding a new needle while the manager is editable
				// removes the old one and ends editing.
				this.markView.manager.removeMeasure(this.markView.manager.getNeedleMark());
				this.markView.manager.editable = false;
				editing = false;
			}
		}


		// 新增Mark
		this.markView.manager.deselectAll();
		this.markView.manager.addMeasure(mark);

		if (mark.getType() == 1) {
			MeasureMark measure = (MeasureMark) mark;
			// Giving the mark the renderer's millimetres per pixel lets it report lengths in
			// millimetres rather than screen pixels.
			measure.setScale(renderer.getMmPerPixel());
			measure.setStyle(markStyle);
			// 针定位仪Mark
			if (measure.isNeedle()) {
				markView.activeMark = measure;
				// Both needle bitmaps use the same unselected icon type 4.
				Bitmap enter = USMarkView.getMarkBitmap(4, false);
				Bitmap angle = USMarkView.getMarkBitmap(4, false);
				markView.activeMark.setBitmaps(enter, angle);
			} else if (measure.isArc()) {
				markView.activeMark = measure;
			}else{
				Bitmap icon = USMarkView.getMarkBitmap(measure.getIconType(), false);
				Bitmap selectedIcon = USMarkView.getMarkBitmap(measure.getIconType(), true);
				measure.setBitmaps(icon, selectedIcon);
			}

			markView.selectedMark = null;

		} else if (mark.getType() == 2) {
			// An area mark waits as pendingArea until the next touch on the mark view positions
			// its text box.
			AreaMark area = (AreaMark) mark;
			markView.pendingArea = area;
			area.startPlacing();
			markView.editingArea = null;
		}

		markView.invalidate();
		// Immediate marks are complete as soon as they are added, so no active mark remains and
		// the touch listener is not replaced.
		if (mark.getType() == 1) {
			if (((MeasureMark) mark).isImmediate()) {
				markView.activeMark = null;
				return;
			}
		}
		// Mark操作事件处理
		markView.setClickable(true);
		// Every touch on the mark view first hides the soft keyboard before dispatching by mode.
		markView.setOnTouchListener(new View.OnTouchListener() {
			float downY;
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);

				if (biopsyMode) {
					return this.onBiopsyTouch(v, e);
				} else {
					return this.onEditTouch(v, e);
				}
			}
			protected boolean onBiopsyTouch(View v, MotionEvent e) {
				return false;
			}
			// pt is the raw touch point. pt2 is shifted up and left by 0.7 × touchOffsetPx and is
			// used for point-by-point marks so the placed point is not under the finger. Needles
			// and arcs follow the finger exactly.
			protected boolean onEditTouch(View v, MotionEvent e) {
				float x = e.getX();
				float y = e.getY();
				PointF pt = new PointF(x, y);
				PointF pt2 = new PointF((float)(x-touchOffsetPx*0.7), (float)(y-touchOffsetPx*0.7));
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragging = true;
					downY =e.getY();

					// Clamps the note box inside the root view: its top stays one editor height
					// above the bottom, and its left edge stays an editor width plus 80 px from
					// the right. Example: root 1080 px tall with a 100 px editor moves a touch at
					// y = 1050 to y = 980. The box height is fixed at 50.
					if(markView.pendingArea != null && !markView.pendingArea.isPlaced()) {
						if(y>rootView.getHeight()-noteEdit.getHeight()) {
							y=rootView.getHeight()-noteEdit.getHeight();
						}
						if(x>rootView.getWidth()-noteEdit.getWidth()-80) {
							x=rootView.getWidth()-noteEdit.getWidth()-80;
						}
						MeasureMark.Bounds bounds = new MeasureMark.Bounds(x, y,noteEdit.getWidth(), 50);
						markView.pendingArea.setTextBounds(bounds);
						markView.invalidate();
						// Once the area reports itself placed, it moves from pending to editing,
						// and the editor is opened over it below.
						if(markView.pendingArea.isPlaced()) {
							markView.editingArea = markView.pendingArea;
							markView.pendingArea = null;
						}

					} else {
						// With no mark under construction (or the current one complete), a touch
						// reselects: a line mark becomes selectedMark, an area opens for note
						// editing, and empty space commits any open note.
						if (markView.activeMark == null || markView.activeMark.isComplete()) {
							markView.manager.deselectAll();
							markView.selectedMark = null;
							Mark target = markView.manager.hitTest(pt);
							if (target == null) {
								if (editing) {
									// 拖曳出针Mark
									NeedleMark np = (NeedleMark)markView.manager.getNeedleMark();
									// The needle is grabbed only when the touch is within 20 px of
									// one of its points, by hit-testing just inside its bounds'
									// corner.
									if (np != null && isNearAnyPoint(np.getPoints(),pt)) {
										PointF dragPoint = new PointF(np.getBounds().x+5,np.getBounds().y+5);
										markView.manager.hitTest(dragPoint);
									}
								}
								markView.selectedMark = null;
								commitNote();
							}
							else if (target.getType() == 1) {
								markView.selectedMark = (MeasureMark)target;
							} else if (target.getType() == 2) {
								commitNote();
								markView.editingArea = (AreaMark) target;
							}
						} else {
							// A mark is being built: needles and arcs take the raw point, while
							// other marks take the offset point, are dropped as active once
							// complete, and are selected when the offset point hits a line mark.
							if (markView.activeMark.isNeedle() || markView.activeMark.isArc()) {
								markView.activeMark.addPoint(pt);
							} else {
								markView.activeMark.addPoint(pt2);
								markView.invalidate();
								if (markView.activeMark.isComplete()) {
									markView.activeMark = null;
								}
								Mark target = markView.manager.hitTest(pt2);
								if (target != null && target.getType() == 1) {
									markView.selectedMark = (MeasureMark) target;
								}
							}
						}

					}

					// The clear button doubles as the edit box anchor. It sits at the top-right of
					// a removable selected mark (x + width − 40, y + 10) or at the right edge of
					// an open note area, and is hidden otherwise.
					View editBox = clearButton;

					if (markView.selectedMark != null) {
						if(markView.selectedMark.isRemovable()) {
							clearButton.setX(markView.selectedMark.getBounds().x+markView.selectedMark.getBounds().width-40);
							clearButton.setY(markView.selectedMark.getBounds().y+10);
							clearButton.setVisibility(View.VISIBLE);
							if(markView.selectedMark.isNeedle()) {
								editing = true;
							}
						}

					} else {
						if (markView.editingArea != null) {
							editBox.setX(markView.editingArea.getTextBounds().x+markView.editingArea.getTextBounds().width);
							editBox.setY(markView.editingArea.getTextBounds().y);
							clearButton.setVisibility(View.VISIBLE);
						} else {
							editBox.setVisibility(View.INVISIBLE);
						}
					}
					markView.invalidate();

					// The mark view stays clickable while a mark is selected or still under
					// construction. The arrow panel appears only when the selected mark has an
					// active handle to nudge.
					if(markView.selectedMark == null) {
						UltrasoundViewer.this.setPanelVisible(false);
						if(markView.activeMark != null){
							if(markView.activeMark.isNeedle()&&((NeedleMark)markView.activeMark).isComplete()) {
								markView.setClickable(false);
							}
						}else {
							markView.setClickable(false);
						}
					}else{
						markView.setClickable(true);
						if(markView.selectedMark.getActiveHandle() != null)
							UltrasoundViewer.this.setPanelVisible(true);
					}


					// Opens the editor over the area's text box. Stored text is loaded only when
					// non-empty, so an empty note keeps the editor blank.
					if(markView.editingArea!=null)
					{
						MeasureMark.Bounds bounds = markView.editingArea.getTextBounds();
						noteEdit.setX(bounds.x);
						noteEdit.setY(bounds.y);
						noteEdit.setWidth((int)bounds.width);
						String text = markView.editingArea.getText();
						if(text!=null&&text.length()>0) {
							noteEdit.setText(text);
						}
						noteEdit.setVisibility(View.VISIBLE);
					}

					break;
				// Needles and arcs grow with every move and mark editing as active. Otherwise a
				// selected mark's active handle follows the offset finger position, the filter is
				// told, and with sync enabled message 10017 carries the same HIT_X and HIT_Y
				// coordinates.
				case MotionEvent.ACTION_MOVE:

					if(markView.activeMark != null && (markView.activeMark.isNeedle() || markView.activeMark.isArc())) {
						markView.activeMark.addPoint(pt);
						markView.invalidate();
						editing = true;
					} else {
						if (markView.selectedMark != null && markView.selectedMark.getActiveHandle() != null) {
							dragging = false;
							markView.selectedMark.getActiveHandle().x = (float)(e.getX() - touchOffsetPx * 0.7);
							markView.selectedMark.getActiveHandle().y = (float)(e.getY() - touchOffsetPx * 0.7);
							if (filter != null) {
								filter.onMarkMoved(markView.selectedMark);
							}

							if(AppSettings.isSyncEnabled()) {
								Message m = commandHandler.obtainMessage();
								Bundle data =new Bundle();
								data.putFloat("HIT_X", e.getX() - touchOffsetPx * 0.7F);
								data.putFloat("HIT_Y", e.getY() - touchOffsetPx * 0.7F);
								m.setData(data);
								m.what = 10017;
								commandHandler.sendMessage(m);
							}
							markView.invalidate();
						}
					}
					break;
				// A needle always ends on finger-up. An arc stays active until it reports
				// complete, so it can take more than one stroke. With sync enabled, 10018 is sent
				// after every release.
				case MotionEvent.ACTION_UP:
					if(markView.activeMark != null) {
						if (markView.activeMark.isNeedle() || markView.activeMark.isArc()) {
							markView.activeMark.addPoint(pt);
							if (markView.activeMark.isNeedle()) {
								NeedleMark np = (NeedleMark)markView.activeMark;
								np.finish();
								markView.activeMark = null;
							} else if (markView.activeMark.isArc()) {
								ArcMark ap  = (ArcMark) markView.activeMark;

								ap.finish();
								if (ap.isComplete()) {
									markView.activeMark = null;
								}
							}
						}
					}
					if(AppSettings.isSyncEnabled()) {
						Message m = commandHandler.obtainMessage();
						m.what = 10018;
						commandHandler.sendMessage(m);
					}
					dragging = false;
					break;
				}
				// Returning false lets markView's own touch handling also see each event.
				return false;
			}
		});
	}

	/**
	 * Only points within 50 px are considered, and the nearest must be under 20 px. Example:
	 * distances 30 and 15 give min 15 and true; a single point at 25 gives false. An empty list
	 * leaves min at 10000, which gives false.
	 */
	private boolean isNearAnyPoint(ArrayList<PointF> list,PointF currentPoint)
	{
		float min=10000f;
		boolean ret=false;
		for(int i=0;i<list.size();i++)
		{
			float x=list.get(i).x-currentPoint.x;
			float y=list.get(i).y-currentPoint.y;
			float cx=(float)Math.sqrt(x*x+y*y);
			if(cx<50&&cx<min)
			{
				min=cx;
			}
		}
		if(min <20) {
			ret=true;
		}
		return ret;

	}
	/**
	 * Instances come from getInstance so each side shares one cached viewer.
	 */
	protected UltrasoundViewer(Activity activity) {
		super(activity);
	}

	/**
	 * Outside split view the key is always "viewer_left", so the single viewer and the left split
	 * viewer are the same object. The activity argument reaches the constructor only when no
	 * viewer is cached for the key yet.
	 */
	synchronized static public UltrasoundViewer getInstance(Activity activity, boolean splitView, boolean isLeft) {
		if (viewerCache == null) {
			viewerCache = new HashMap();
		}

		String key = "viewer_left";
		if (splitView) {
			if (isLeft) {
				key = "viewer_left";
			} else {
				key = "viewer_right";
			}
		}

		UltrasoundViewer viewer = (UltrasoundViewer) viewerCache.get(key);
		if (viewer == null) {
			viewer = new UltrasoundViewer(activity);
			viewerCache.put(key, viewer);
		}

		return viewer;
	}

	/**
	 * Each call inflates a fresh layout and rebinds every view field. touchOffsetPx is computed
	 * before touches can arrive. The overlay texts start transparent unless info is always
	 * visible, and a new keyboard listener is added to the decor view on every call.
	 */
	@Override
	public void onAttachActivity(Activity activity) {
		super.onAttachActivity(activity);

		rootView = activity.getLayoutInflater().inflate(LayoutIds.us_viewer, null);

		imageView = (USImageView) rootView.findViewById(ViewIds.image_view);
		previewImage = (ImageView) rootView.findViewById(ViewIds.preview_image);
		infoText = (TextView)rootView.findViewById(ViewIds.info_text);
		timeText = (TextView)rootView.findViewById(ViewIds.time_text);
		gainText = (TextView)rootView.findViewById(ViewIds.gain_text);

		depthText= (TextView)rootView.findViewById(ViewIds.depth_text);
		infoPanel = (LinearLayout) rootView.findViewById(ViewIds.tips_layout);
		titleText = (TextView) rootView.findViewById(ViewIds.status_text);
		pageText = (TextView) rootView.findViewById(ViewIds.notice_text);
		markView = (USMarkView) rootView.findViewById(ViewIds.mark_view);
		biopsyView = (USBiopsyView) rootView.findViewById(ViewIds.biopsy_view);
		distanceText = (TextView)rootView.findViewById(ViewIds.biopsy_distance);
		xDistanceText = (TextView)rootView.findViewById(ViewIds.biopsy_x_distance);
		angleText = (TextView)rootView.findViewById(ViewIds.biopsy_angle);
		panelLayout = (RelativeLayout)rootView.findViewById(ViewIds.panel_layout);
		gridButton = (USButton) rootView.findViewById(ViewIds.panel_up);
		freezeButton =  (USButton) rootView.findViewById(ViewIds.panel_left);
		saveButton = (ImageButton) rootView.findViewById(ViewIds.panel_close);
		rightButton =  (USButton)rootView.findViewById(ViewIds.panel_right);
		areaButton=  (USButton) rootView.findViewById(ViewIds.panel_down);
		deleteButton=   (USButton)rootView.findViewById(ViewIds.panel_delete);
		moreButton =  (USButton)rootView.findViewById(ViewIds.panel_more);
		clearButton =  (ImageButton) rootView.findViewById(ViewIds.panel_clear);
		noteEdit =    (EditText)rootView.findViewById(ViewIds.note_edit);
		toolbarLayout = (LinearLayout) rootView.findViewById(ViewIds.viewer_toolbar);

		touchOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

		bindButtons();
		setupImageTouch();
		if(!infoAlwaysVisible) {
			fadeTexts(0);
		}

		screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		keyboardShown =false;
		layoutListener =new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

				// The keyboard counts as shown when the visible frame is shorter than the screen
				// by more than a third. Example: a 1920 px screen with 1000 px visible gives
				// keyHeight 920, which exceeds 640.
				int keyHeight = (int)(screenHeight -(r.bottom - r.top));
				boolean show =keyHeight>screenHeight/3?true:false;

				// Acts only on shown/hidden transitions, not on every layout pass.
				if((keyboardShown==true&&show==false)||(keyboardShown==false&&show==true))
				{
					keyboardShown=show;
					if(markView.editingArea!=null) {
						MeasureMark.Bounds bounds =markView.editingArea.getTextBounds();
						if(!show) {
							noteEdit.setX(bounds.x);
							noteEdit.setY(bounds.y);
						}else {
							// Continuing the example, a note whose top is below 1000 − 80 = 920 px
							// is lifted to 1920 − 920 − 150 = 850 px. Hiding the keyboard puts the
							// editor back at the note's own bounds.
							if(bounds.y>(r.bottom - r.top)-80) {
								noteEdit.setY(screenHeight -keyHeight-150);
							}
						}

					}
				}
			}
		};

		activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public boolean isBiopsyReady() { return biopsyView.isReady(); }

	@Override
	public boolean supportsGrid() { return true; }
	@Override
	public boolean supportsFreeze() { return true; }
	@Override
	public boolean supportsSave() { return true; }

	/**
	 * Frames without metadata or a creation time are ignored entirely, and nothing on screen
	 * changes.
	 */
	@Override
	public void onFrameUpdate(DicomPayload payload) {
		ImageMetadata sc = payload.sessionContext;
		if (sc == null || sc.createdAt == null) return;

		boolean sizeReady = renderer.resize(imageView.getWidth(), imageView.getHeight()) ;

		// Frames are dropped until the renderer has a usable size. payload then keeps the
		// last frame that was actually drawn.
		if (!sizeReady) {
			return;
		}

		this.payload = payload;

		Map tags = sc.tags;
		// The B-mode values in the "b_data" tag supply the gain and depth labels and the frequency
		// index used for the info line.
		BModeData bdata =(BModeData) tags.get("b_data");
		imageView.render(payload, renderer, flipHorizontal, flipVertical);

		// The thumbnail is scaled with filtering to the preview's size, and this is skipped until
		// the preview has been laid out. Example: a 256×192 thumbnail into a 128×96 preview scales
		// by 0.5 on both axes.
		Bitmap bitmapWH =	renderer.getThumbnail();
		float x=bitmapWH.getWidth();
		float y=bitmapWH.getHeight();
		float viewWidth=previewImage.getWidth();
		float viewHeight=previewImage.getHeight();
		if(viewHeight>0 && viewWidth>0){
			Matrix m =new Matrix();
			m.setScale(viewWidth/x,viewHeight/y);
			Bitmap scaled=Bitmap.createBitmap(bitmapWH,0,0,bitmapWH.getWidth(),bitmapWH.getHeight(),m,true);
			previewImage.setImageBitmap(scaled);
		}
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		timeText.setText(sdf.format(sc.createdAt));
		gainText.setText("GN: " + bdata.gain+"dB");
		depthText.setText("D: "+ bdata.endDepth+"mm");
		if(infoText!=null) {
			AppSettings.DisplayInfo info = AppSettings.getDisplayInfo(AppSettings.DisplayMode.B, false, bdata.frequencyIndex, false);
			infoText.setText(activity.getResources().getString(StringIds.probe_label) + info.probeName+"  "+
					activity.getResources().getString(StringIds.frequency_label) + info.frequency);
		}
		// 穿刺引导界面的RAW图像
		if (this.biopsyView != null) {
			this.biopsyView.updateImage(sc);
		}

	}

	@Override
	public void onMarksReset(MeasureManager measureManager) {
		// 按屏幕大小设置初始Mark点位
		int w = markView.getWidth();
		// The default shape box sits at the right edge, 100 dp from the top, 180 dp wide and 70 dp
		// tall. Example: at density 2 it is 360×140 px at x = width − 360 and y = 200.
		int h = markView.getHeight();
		float a = MyApplication.getDensity()*180, b = MyApplication.getDensity()*70;
		ShapeGroup.setDefaultRect(new MeasureMark.Bounds(w - a, MyApplication.getDensity()*100, a, b));
		markView.setManager(measureManager);
		if (!biopsyMode) this.setPanelVisible(false);
		clearButton.setVisibility(View.INVISIBLE);
		noteEdit.setVisibility(View.INVISIBLE);
	}
	@Override
	public void setNeedleLine(Needle.NeedleLine needleLine) {
		imageView.setNeedleLine(needleLine);
	}
	/**
	 * Biopsy 1 hides delete and more, biopsy 2 shows them, and both enter biopsy mode. Other
	 * values only reach biopsyView and leave biopsyMode unchanged. updateMeasureTexts then shows
	 * or hides the panel from the resulting guide mode.
	 */
	@Override
	public void onBiopsyChanged(int biopsyMode) {
		if(biopsyView != null) {
			biopsyView.setBiopsy(biopsyMode);
			if(biopsyMode==1) {
				deleteButton.setVisibility(View.INVISIBLE);
				moreButton.setVisibility(View.INVISIBLE);
				this.biopsyMode = true;
			}else if(biopsyMode==2) {
				deleteButton.setVisibility(View.VISIBLE);
				moreButton.setVisibility(View.VISIBLE);
				this.biopsyMode = true;
			}
			updateMeasureTexts();
		}
	}


	@Override
	public void onClick(View view) {
		// Each panel button maps to a biopsyView command, and left and right depend on whether the
		// guide is in mode 2. Close leaves biopsy mode without refreshing the texts; an unknown id
		// returns without a refresh.
		if (biopsyMode) {
			int id = view.getId();
			if(id==ViewIds.panel_up||id==ViewIds.panel_up_alt){
				biopsyView.sendCommand(0);
			}else if(id==ViewIds.panel_left||id==ViewIds.panel_left_alt){
				if(USBiopsyView.mode != 2){
					biopsyView.sendCommand(2);
				}else{
					biopsyView.sendCommand(5);
				}
			}else if(id==ViewIds.panel_close||id==ViewIds.panel_close_alt){
				biopsyMode = false;
				angleText.setVisibility(View.INVISIBLE);
				distanceText.setVisibility(View.INVISIBLE);
				xDistanceText.setVisibility(View.INVISIBLE);
				this.setPanelVisible(false);
				return ;
			}else if(id==ViewIds.panel_right||id==ViewIds.panel_right_alt){
				if(USBiopsyView.mode == 2){
					biopsyView.sendCommand(4);
				}else{
					biopsyView.sendCommand(3);
				}
			}else if(id==ViewIds.panel_down||id==ViewIds.panel_down_alt){
				biopsyView.sendCommand(1);
			}else if(id==ViewIds.panel_delete||id==ViewIds.panel_delete_alt){
				biopsyView.sendCommand(3);
			}else if(id==ViewIds.panel_more||id==ViewIds.panel_more_alt){
				biopsyView.sendCommand(2);
			}else{
				return ;
			}
			updateMeasureTexts();
			return ;
		}
		if(!biopsyMode)
		{

			int id =view.getId();
			MeasureMark mark = markView.selectedMark;
			// Arrow buttons nudge the selected mark's active handle by 2 px and do nothing without
			// a selection or handle. Close resets the selected mark and hides the panel.
			if (id == ViewIds.panel_up||id==ViewIds.panel_up_alt||id==ViewIds.mark_up||id==ViewIds.mark_up_alt) {
				if(mark==null)return ;
				MeasureMark.Handle handle = mark.getActiveHandle();
				if(handle==null)return ;
				handle.y-=2;
			} else if (id == ViewIds.panel_left||id==ViewIds.panel_left_alt||id==ViewIds.mark_left||id==ViewIds.mark_left_alt) {
				if(mark==null)return ;
				MeasureMark.Handle handle = mark.getActiveHandle();
				if(handle==null)return ;
				handle.x-=2;
			} else if (id == ViewIds.panel_close||id==ViewIds.panel_close_alt||id==ViewIds.mark_close||id==ViewIds.mark_close_alt) {
				if(mark==null)return ;
				mark.reset();
				markView.selectedMark = null;
				setPanelVisible(false);
			} else if (id == ViewIds.panel_right||id==ViewIds.panel_right_alt||id==ViewIds.mark_right||id==ViewIds.mark_right_alt) {
				if(mark==null)return ;
				MeasureMark.Handle handle = mark.getActiveHandle();
				if(handle==null)return ;
				handle.x+=2;
			} else if (id == ViewIds.panel_down||id==ViewIds.panel_down_alt||id==ViewIds.mark_down||id==ViewIds.mark_down_alt) {
				if(mark==null)return ;
				MeasureMark.Handle handle = mark.getActiveHandle();
				if(handle==null)return ;
				handle.y+=2;
			}else if (id == ViewIds.panel_clear||id==ViewIds.panel_clear_alt||id==ViewIds.mark_clear||id==ViewIds.mark_clear_alt) {
				// A selected mark is deleted first, and the method returns at once. Only without a
				// selection does the clear button remove the note being edited.
				if(mark!=null)
				{
					markView.manager.removeMeasure(mark);
					clearButton.setVisibility(View.INVISIBLE);
					markView.invalidate();
					panelLayout.setVisibility(View.INVISIBLE);
					if (editing) {
						markView.manager.editable = false;
						editing = false;
					}
					if (filter != null) {
						filter.onMarkDeleted();
					}
					return ;
				}
				if(markView.editingArea==null)return ;
				markView.manager.removeMeasure(markView.editingArea);
				markView.editingArea = null;
				noteEdit.setText("");
				noteEdit.setVisibility(View.INVISIBLE);
				clearButton.setVisibility(View.INVISIBLE);
			}else {
				return ;
			}
			markView.invalidate();
		}
	}

	/**
	 * Sleeps 100 ms per step for up to ten steps, about one second. Forward posts levels 1..10 and
	 * backward posts 9..0, because i is incremented before each post.
	 */
	protected class TickerThread extends Thread {
		boolean forward = false;
		boolean running = true;

		public void stopTicker() {
			this.running = false;
		}

		public void setForward(boolean f) {
			this.forward = f;
		}

		@Override
		public void run() {
			int i = 0;
			while (running && i < 10) {
				try {
					sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}

				i++;

				// Checked again after the sleep so a stopped ticker does not post one more level
				// over a newer ticker's steps.
				if (!running) break;

				Message m = new Message();
				m.what = 20004;
				m.obj = (forward) ? Integer.valueOf(i) : Integer.valueOf(10-i);
				uiHandler.sendMessage(m);
			}
		}
	}

	/**
	 * Receives events only when gesture mode is on, because setupImageTouch feeds the detector
	 * only then.
	 */
	protected class FlingListener extends GestureDetector.SimpleOnGestureListener {
		public FlingListener() {}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// dx and dy are start minus end. A leftward fling gives dx > 0 and sends 8193, a
			// rightward one sends 8194, and an upward fling gives dy > 0.
			float dx = e1.getX()-e2.getX();
			float dy = e1.getY()-e2.getY();
			if(Math.abs(dx)>Math.abs(dy)) {
				if(UltrasoundViewer.this.commandHandler!=null) {
					Message m = new Message();
						m.what=dx>0f?8193:8194;
					commandHandler.sendMessage(m);
				}
				return super.onFling(e1, e2, velocityX, velocityY);
			}
			// Vertical flings change the orientation only in gesture mode. For the two listed
			// probe prefixes they use the same one-step rule as the raw swipe handler; for other
			// probes flipVertical chooses rotateForward or rotateBackward.
			if(AppSettings.isGestureMode()) {
				int i;
				if(dy>0f) {
					if(!infoAlwaysVisible) {
						UltrasoundViewer.this.showInfo(true, false);
					}
					if(AppSettings.getProbeModel().startsWith("SW-1C ")||AppSettings.getProbeModel().startsWith("SA-1C ")) {
						i = ((AppSettings.getOrientation()-1)+4) % 4;
						int j = flipVertical==false?(1+AppSettings.getOrientation()):i;
						int m = j%4;
						if(AppSettings.isOrientationLimited()==true) {
							if(m==3) {
								m = flipVertical==true?2:0;
							}
						}
						AppSettings.setOrientation(m);

					}else {
						if(flipVertical==true) AppSettings.rotateBackward();
						else AppSettings.rotateForward();
					}

				}else {
					if(!infoAlwaysVisible) {
						UltrasoundViewer.this.showInfo(true, false);
					}
					if(AppSettings.getProbeModel().startsWith("SW-1C ")||AppSettings.getProbeModel().startsWith("SA-1C ")) {
						i = ((AppSettings.getOrientation()-1)+4) % 4;
						int j = flipVertical==true?(1+AppSettings.getOrientation()):i;
						int m = j%4;
						if(AppSettings.isOrientationLimited()==true) {
							if(m==3) {
								m = flipVertical==true?0:2;
							}
						}
						AppSettings.setOrientation(m);

					}else {
						if(flipVertical==false) AppSettings.rotateBackward();
						else AppSettings.rotateForward();
					}
				}

			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
