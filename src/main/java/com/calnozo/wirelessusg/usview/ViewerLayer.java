/*
 * Runs one ultrasound viewer pane: it inflates the layout, and on each frame it renders the image,
 * the motion strip, the overlay texts and a scaled thumbnail preview. Dragging on the image moves
 * a cursor held inside the frame's pulse and line ranges and stores its column in `AppSettings`.
 * That drag relies on the `payload` and `renderer` that `onFrameUpdate` leaves behind.
 * `onMarkAdded` sizes each new measurement to the renderer and installs a touch listener on the
 * mark view that places, selects, drags and finishes marks in the lower 30% of the pane. Showing
 * or hiding the panel starts a `FadeThread`, which posts ten steps to `handler` so that the
 * overlay texts fade on the handler's thread.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.measurekit.AreaMark;
import com.mimero.measurekit.LengthMeasure;
import com.mimero.measurekit.Mark;
import com.mimero.measurekit.MeasureMark;
import com.mimero.measurekit.ShapeGroup;
import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg.AppSettings;
import com.calnozo.wirelessusg.MainActivity;
import com.calnozo.wirelessusg.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.common.DicomPayload;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.LayoutIds;
import app.dsc.BModeData;
import app.dsc.CoordMapper;
import app.dsc.ImageMetadata;
import app.dsc.WaterfallFrame;
import measure.MeasureManager;

public class ViewerLayer extends BaseViewer {
	
	TextView modeText;
	TextView dateText;
	TextView gainText;
	TextView depthText;
	TextView enhText;
	TextView drText;
	TextView freqText;
	
	TextView compoundText;
	USMotionView motionView;
	
	ArrayList items=new ArrayList();
	
	/**
	 * Maps "viewer_left" or "viewer_right" to a `ViewerLayer`. It is created lazily and only
	 * touched inside the synchronized `getInstance`.
	 */
	static Map instances;
	
	/**
	 * A single screen and the left side of a multi-screen layout share the key "viewer_left", so
	 * both get the same viewer. The activity is used only when no viewer exists yet for the key.
	 */
	public static synchronized ViewerLayer getInstance(Activity activity, boolean isMultiScreen, boolean isLeft) {
		if(instances==null){
			instances=new HashMap();
		}
		
		String key = null;
		if(isMultiScreen) {
			if(isLeft) {
				key = "viewer_left";
			} else {
				key = "viewer_right";
			}
		} else {
			key = "viewer_left";
		}
			
		ViewerLayer ins = (ViewerLayer) instances.get(key);
        if (ins == null) {
            ins = new ViewerLayer(activity);
            instances.put(key, ins);
        }
        return ins;
	}
	
	Bitmap colorBar;

	/**
	 * The fade currently running. `restartTicker` stops it and replaces it.
	 */
	protected FadeThread fadeThread=null;
	
	@Override
	protected void onPanelVisibilityChanged(boolean shown){
		super.onPanelVisibilityChanged(shown);
		restartTicker(shown);
	}
	
    @Override
    public void onModeChanged(int mode){
    	imageView.setMode(mode);
    	if(mode==1){
    		titleText.setText(rootView.getResources().getString(StringIds.mode_live));
    		imageView.setClickable(true);
    	}else{
    		titleText.setText(rootView.getResources().getString(StringIds.mode_frozen));
    		imageView.setClickable(false);
    	}
    }
	
	/**
	 * Stopping the old thread first keeps two fades from posting opposite steps at the same time.
	 * The two branches differ only in the direction they pass to the new thread.
	 */
	protected void restartTicker(boolean isShown){
		if(isShown){
			if(fadeThread!=null)
				fadeThread.stopRunning();
			fadeThread=new FadeThread();
			fadeThread.setIncreasing(true);
			fadeThread.start();
		}else
		{
			if(fadeThread!=null)
				fadeThread.stopRunning();
			fadeThread=new FadeThread();
			fadeThread.setIncreasing(false);
			fadeThread.start();
		}
	}
	
protected class FadeThread extends Thread{
		
		boolean increasing = false;
		boolean running=true;
		
		public void stopRunning(){
			running=false;
		}
		
		public void setIncreasing(boolean b){
			increasing=b;
		}
		
		@Override
		public void run() {
			int n = 0;
			// Ten steps of 100 ms, so a full fade takes about one second. After `stopRunning` the
			// loop ends at the latest when the current sleep returns.
			while (running&&n < 10) {
				try {
					// An interrupted sleep is only logged, and the step still counts.
					this.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				n++;
				// Checked again after the sleep, so a thread stopped mid-step posts nothing more.
				if (running) {
					Message msg = new Message();
					msg.what = 20004;
					// Fading in sends 1 up to 10 and fading out sends 9 down to 0, which
					// fadeTexts turns into an alpha from 0 to 255.
					msg.obj = increasing ? n : 10 - n;
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Created with no Looper, this Handler is bound to the thread that constructs the
	 * `ViewerLayer`. `fadeTexts` therefore runs on that thread and not on `FadeThread`.
	 */
	protected Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 20004) {
				fadeTexts((Integer) msg.obj);
			}
		};
	};
	
	/**
	 * Screen position of the cursor as last placed by a drag, with the vertical flip already
	 * applied. It starts at (0,0).
	 */
	protected PointF touchPoint=new PointF();
	
	public void setupImageTouch(){
		imageView.setOnTouchListener(new View.OnTouchListener(){
			boolean pressed=false;
			public boolean onTouch(View v, MotionEvent event) {
				float x=event.getX();
				float y=event.getY();
				// The flip is applied before any use, so the hit test and the cursor share one
				// coordinate frame.
				if(flipVertical) {
					y = imageView.getHeight() - y;
				}
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					Message msg = new Message();
					int[] location = new int[2];
			        imageView.getLocationOnScreen(location);
					// Tell which half of the screen this viewer sits on
					if(location[0]>MainActivity.instance.contentView.getWidth() / 2) {
						msg.what = 8197;
				    } else {
				    	msg.what = 8196;
				    }
					commandHandler.sendMessage(msg);
					
					// The touch counts as pressing the cursor when it lands within a 60 by 60 px
					// square centred on `touchPoint`.
					float touchRange=30.f;
					if(x>=touchPoint.x-touchRange&&x<=touchPoint.x+touchRange
							&&y>=touchPoint.y-touchRange&&y<=touchPoint.y+touchRange){
						pressed=true;
					}else
						pressed=false;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					pressed=false;
					break;
				case MotionEvent.ACTION_MOVE:
					PointF touchScreen=new PointF(x,y);
					if(flipHorizontal) {
						touchScreen.x = imageView.getWidth() - touchScreen.x;
					}
					CoordMapper mapper=renderer;
					PointF touchImage=mapper.transformPoint(touchScreen);
					// Rounds x to the nearest image column; the +0.5 and truncation give true
					// rounding only for x ≥ 0.
					touchImage.x=(int)(touchImage.x+0.5f);
					
					ImageMetadata s=payload.sessionContext;
					BModeData bImageData=(BModeData) s.tags.get("b_data");
					// Example: with `pulseCount` 256 and `lineCount` 512, x is held to 0..255 and
					// y to 10..502.
					if(touchImage.x<0){
						touchImage.x=0;
					}else if(touchImage.x>bImageData.pulseCount-1){
						touchImage.x=bImageData.pulseCount-1;
					}
					if(touchImage.y<10) {
						touchImage.y=10;
					} else if(touchImage.y > bImageData.lineCount - 10) {
						touchImage.y = bImageData.lineCount-10;
					}
					// The clamped image point is mapped back to the screen, so `touchPoint` always
					// lies inside the frame.
					touchScreen=mapper.mapPoint(touchImage);
					
		    		AppSettings.setCursorX((int)touchImage.x);
		    		touchPoint=touchScreen;
					break;
				
				}
				// Returning false leaves the event to the view's own touch handling as well.
				return false;
			}});
		
		
	}
	
	/**
	 * n runs from 0 to 10 and becomes alpha = n*255/10 in integer arithmetic, so n = 5 gives 127.
	 * Every text gets the same colour (245,245,220) at that alpha.
	 */
	protected void fadeTexts(int n){
		int c = 245, a = n * 255 / 10;
		gainText.setTextColor(Color.argb(a, c, c, c - 25));
		dateText.setTextColor(Color.argb(a, c, c, c - 25));
		depthText.setTextColor(Color.argb(a, c, c, c - 25));
		drText.setTextColor(Color.argb(a,c,c,c-25));
		enhText.setTextColor(Color.argb(a,c,c,c-25));
		freqText.setTextColor(Color.argb(a,c,c,c-25));
		compoundText.setTextColor(Color.argb(a,c,c,c-25));
		if(modeText!=null){
			modeText.setTextColor(Color.argb(a, c, c, c - 25));
		}
		if(infoPanel!=null){
					// The four info texts follow the fade only when `infoAlwaysVisible` is set.
					// Otherwise each step makes them fully transparent.
					if(infoAlwaysVisible){
						TextView child=(TextView) infoPanel.findViewById(ViewIds.infoFirstText);
						if(child!=null){
							child.setTextColor(Color.argb(a, c, c, c - 25));
							child=(TextView) infoPanel.findViewById(ViewIds.infoSecondText);
							child.setTextColor(Color.argb(a, c, c, c - 25));
							child=(TextView) infoPanel.findViewById(ViewIds.infoThirdText);
							child.setTextColor(Color.argb(a, c, c, c - 25));
							child=(TextView) infoPanel.findViewById(ViewIds.infoFourthText);
							child.setTextColor(Color.argb(a, c, c, c - 25));
						}
					}else{
						TextView child=(TextView) infoPanel.findViewById(ViewIds.infoFirstText);
						if(child!=null){
							child.setTextColor(Color.argb(0, c, c, c - 25));
							child=(TextView) infoPanel.findViewById(ViewIds.infoSecondText);
							child.setTextColor(Color.argb(0, c, c, c - 25));
							child=(TextView) infoPanel.findViewById(ViewIds.infoThirdText);
							child.setTextColor(Color.argb(0, c, c, c - 25));
							child=(TextView) infoPanel.findViewById(ViewIds.infoFourthText);
							child.setTextColor(Color.argb(0, c, c, c - 25));
						}
					}
		}
	}
	
	/**
	 * Instances are meant to come from `getInstance`, which caches one per key.
	 */
	protected ViewerLayer(Activity activity){
		super(activity);
	}
	@Override
	public void onAttachActivity(Activity a) {
		super.onAttachActivity(a);
		rootView=activity.getLayoutInflater().inflate(LayoutIds.viewerLayer, null);
		imageView=(USImageView) rootView.findViewById(ViewIds.imageView);
		setupImageTouch();
		previewImage=(ImageView) rootView.findViewById(ViewIds.previewImage);
		markView=(USMarkView) rootView.findViewById(ViewIds.markView);
		modeText=(TextView) rootView.findViewById(ViewIds.modeText);
		gainText=(TextView) rootView.findViewById(ViewIds.gainText);
		dateText=(TextView) rootView.findViewById(ViewIds.dateText);
		depthText=(TextView) rootView.findViewById(ViewIds.depthText);
		infoPanel=(LinearLayout) rootView.findViewById(ViewIds.infoLayout);
		drText=(TextView) rootView.findViewById(ViewIds.drText);
		enhText=(TextView) rootView.findViewById(ViewIds.enhText);
		freqText=(TextView) rootView.findViewById(ViewIds.freqText);
		compoundText=(TextView) rootView.findViewById(ViewIds.compoundText);
		colorBar=Bitmap.createBitmap(100, 512, Bitmap.Config.ARGB_8888);
		titleText = (TextView) rootView.findViewById(ViewIds.actionText);
		pageText = (TextView) rootView.findViewById(ViewIds.hintText);
		toolbarLayout=(LinearLayout) rootView.findViewById(ViewIds.bottomLayout);
		motionView=(USMotionView) rootView.findViewById(ViewIds.motionView);
	}
	
	@Override
	public void clearMarks(){
		// Does nothing when no manager is set. Clearing the four flags stops the next
		// `onMarkAdded` from replacing an older measure.
		if ( markView.manager != null )
    	{	markView.manager.clearAll();
			markView.invalidate();
			markView.manager.trace = false;
			markView.manager.distance = false;
			markView.manager.volume = false;
			markView.manager.angle = false;
    	}
	}
	
	public boolean isScrollable(){
		return true;
	}
	
	public boolean isTouchEnabled(){
		return true;
	}
	
	@Override
	public void onFrameUpdate(DicomPayload payload){
		// The renderer gets the full width and the upper 70% of the image view's height, leaving
		// the lower 30% for marks. When `resize` returns false the frame is dropped and the
		// previous `payload` is kept.
		if(!renderer.resize(imageView.getWidth(), (int)(imageView.getHeight()*0.70f))){
			return;
		}
		// Kept so the image touch handler can read the frame's `b_data` for clamping.
		this.payload=payload;
		ImageMetadata s=payload.sessionContext;
		BModeData bmodeData=(BModeData) s.tags.get("b_data");
		imageView.render(payload,renderer,flipHorizontal,flipVertical);
		motionView.setData((WaterfallFrame) s,flipVertical);
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateText.setText(formatter.format(s.createdAt));
		gainText.setText("GN: " + bmodeData.gain + "dB");
		depthText.setText("D: " + bmodeData.endDepth + "mm");
		AppSettings.DisplayInfo displayInfo=null;
		if(bmodeData.hasDynamicRange){
			drText.setVisibility(View.VISIBLE);
			enhText.setVisibility(View.VISIBLE);
			freqText.setVisibility(View.VISIBLE);
			compoundText.setVisibility(View.VISIBLE);
			// `displayInfo` is fetched in both branches because `modeText` below needs its probe
			// name and frequency. Frames without a dynamic range pass sticky and the last flag as
			// false.
			displayInfo=AppSettings.getDisplayInfo(AppSettings.DisplayMode.BM, bmodeData.sticky,
				bmodeData.frequencyIndex,true);
			// Overrides the VISIBLE set just above when there is no frequency to show.
			freqText.setVisibility(displayInfo.frequency.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			enhText.setText("ENH: "+bmodeData.imageEnhance);
			drText.setText("DR: "+bmodeData.dynamicRange);
			// An "H" is put in front of the frequency when `sticky` is set.
			freqText.setText("F: "+(bmodeData.sticky?"H":"")+AppSettings.getFrequency(AppSettings.getProbeModel(),bmodeData.sticky,bmodeData.frequencyIndex)+" MHz");
			if(bmodeData.compoundEnabled){
				compoundText.setText("Compound："+"ON");
			}else{
				compoundText.setText("Compound："+"OFF");
			}
				
		}else{
			drText.setVisibility(View.INVISIBLE);
			enhText.setVisibility(View.INVISIBLE);
			freqText.setVisibility(View.INVISIBLE);
			compoundText.setVisibility(View.INVISIBLE);
			displayInfo=AppSettings.getDisplayInfo(AppSettings.DisplayMode.BM, false,
				bmodeData.frequencyIndex,false);
		}
		if(modeText!=null){
			modeText.setText(this.activity.getResources().getString(StringIds.probe_label)+( displayInfo.probeName + "  " 
        			+ this.activity.getResources().getString(StringIds.frequency_label) + displayInfo.frequency )) ;
		}
		
		Bitmap screen=renderer.getThumbnail();
		// The thumbnail is stretched to exactly the preview's size, so its aspect ratio is not
		// kept. Nothing is drawn until the preview has been laid out with a nonzero size.
		float sx=screen.getWidth(),sy=screen.getHeight();
		float dx=previewImage.getWidth(),dy=previewImage.getHeight();
		if(dx>0&&dy>0){
			Matrix matrix=new Matrix();
			matrix.setScale(dx/sx, dy/sy);
			Bitmap previewBitmap=Bitmap.createBitmap(screen,0,0,screen.getWidth(),screen.getHeight(),matrix,true);
			previewImage.setImageBitmap(previewBitmap);
		}

	}

	@Override
	public void onMarkAdded(Mark m) {
	
		// New marks are ignored while an area is waiting for its tap or a measure is still being
		// drawn.
		if ( markView == null || markView.pendingArea != null ||
  				markView.activeMark != null )
			return;
			if ( m.getType() == 1 )
			{
			    // For each kind, a set flag lets this new measure replace the first existing one
			    // of the same kind, and the flag is then cleared. With the flag clear, measures of
			    // that kind accumulate.
			    if ( markView.manager.trace && ((MeasureMark)m).isTrace() )
				{
					if ( markView.manager.findFirstTrace() != null )
					{	markView.manager.removeMeasure( markView.manager.findFirstTrace() );
						markView.manager.trace = false;
					}
				}
				if ( markView.manager.distance && ((MeasureMark)m).isDistance() )
				{
					if ( markView.manager.findFirstDistance() != null )
					{	markView.manager.removeMeasure( markView.manager.findFirstDistance() );
						markView.manager.distance = false;
					}
				}
				if ( markView.manager.volume && ((MeasureMark)m).isVolume() )
				{
					if ( markView.manager.findFirstVolume() != null )
					{	markView.manager.removeMeasure( markView.manager.findFirstVolume() );
						markView.manager.volume = false;
					}
				}
				if ( markView.manager.angle && ((MeasureMark)m).isAngle() )
				{
					if ( markView.manager.findFirstAngle() != null )
					{	markView.manager.removeMeasure( markView.manager.findFirstAngle() );
						markView.manager.angle = false;
					}
				}
			}
			
			markView.manager.deselectAll();
			markView.manager.addMeasure( m );
		
			if ( m.getType() == 1 )
			{
				MeasureMark p = (MeasureMark)m;
				//Convert value.
				PointF ps1=new PointF(63,0.0f);
				PointF ps2=new PointF(63,512.0f);
				PointF ps1s=renderer.mapPoint(ps1);
				PointF ps2s=renderer.mapPoint(ps2);
				float measuredLen=(float) Math.sqrt(Math.pow(ps2s.x-ps1s.x, 2)+Math.pow(ps2s.y-ps1s.y, 2))+0.f;
				float distPerPixel=(renderer.getMmPerPixel())/((imageView.getHeight()*0.3f+0.f)/measuredLen);
				p.setScale(distPerPixel);
				p.setStyle(markStyle);

				if ( p.isTrace() )
				{
					// A trace becomes the active mark. Points are appended to it on each
					// touch-down until touch-up finishes it.
					markView.activeMark = p;

					// Fixed icons for continuous measures
					Bitmap startIcon = USMarkView.getMarkBitmap( 4, false );
					Bitmap endIcon = USMarkView.getMarkBitmap( 4, false );
					markView.activeMark.setBitmaps( startIcon, endIcon );
				}
				else
				{
					p.setBitmaps( USMarkView.getMarkBitmap( p.getIconType(),false ),
								USMarkView.getMarkBitmap( p.getIconType(),true ) );
					// A distance stands upright in the strip, where its handles are dragged and its scale
					// holds; each new measure one eighth of the width further right
					if ( p instanceof LengthMeasure )
					{
						float x = markView.getWidth()*(2 + markView.manager.countByType(1))/8.0f;
						// The two starting points run from 75% to 95% of the mark view's height at
						// the same x.
						p.addPoint( new PointF( x, markView.getHeight()*0.75f ) );
						p.addPoint( new PointF( x, markView.getHeight()*0.95f ) );
					}
				}

				markView.selectedMark = null;
			}
			else if ( m.getType() == 2 )
			{
				// An area waits as `pendingArea` until the next touch-down in the strip places its
				// text.
				markView.pendingArea = (AreaMark) m;
				markView.pendingArea.startPlacing();
				markView.editingArea = null;
			}

			markView.invalidate();
			markView.setClickable( true );
	
			// The listener is replaced each time a mark is added, so its own fields start fresh
			// every time.
			markView.setOnTouchListener(new View.OnTouchListener(){
				
				float lastY;
				
				protected boolean handleTouch(View view, MotionEvent me){
					float hitX = me.getX(), hitY = me.getY();
					PointF p = new PointF(hitX, hitY);


					switch( me.getAction() )
					{
						case MotionEvent.ACTION_DOWN:
							// Uses the same 70/30 split that `onFrameUpdate` applies to the image
							// view, and ignores touches below the pane.
							if ( me.getY() < rootView.getHeight() * 0.7f
									|| me.getY() > rootView.getHeight() )	// only the lower part of the view takes touches
								return false;
							lastY=me.getY();
							if ( markView.pendingArea != null )
							{
								// the note waiting for a tap is placed here
								markView.pendingArea.setTextBounds(new MeasureMark.Bounds(hitX, hitY, 200, 50));
								markView.pendingArea = null;
							}
							// No measure in progress: select the measure under the touch
							if ( markView.activeMark == null || markView.activeMark.isComplete() )
							{
								markView.manager.deselectAll();
								
								markView.selectedMark = null;

								Mark m = markView.manager.hitTest( p );
								if ( m == null)
								{
									markView.selectedMark = null;
								}
								else if ( m.getType() == 1 )
								{
									markView.selectedMark = (MeasureMark)m;
				                }
							}
							else	// Measure already in progress, add point
							{
								// Both branches append the point. Only a normal measure is then
								// checked for completion and released, after which a hit on an
								// existing measure selects it.
								if ( markView.activeMark.isTrace() )
								{
									// Add new point to continuous measure
									markView.activeMark.addPoint( p );
								}
								else
								{
									// Add next point to normal measure
									markView.activeMark.addPoint( p );
									markView.invalidate();
									if ( markView.activeMark.isComplete() )
										markView.activeMark = null;
									Mark m = markView.manager.hitTest( p );
				                    if ( m != null && m.getType() == 1 )
				                    {
					                    markView.selectedMark = (MeasureMark)m;
				                    }
								}
							}
							
							markView.invalidate();

							// This listener always returns false, so clickability decides whether
							// the view's own handling claims the gesture. With nothing selected,
							// only a drawing measure that is not a completed trace keeps
							// clickability unchanged.
							if ( markView.selectedMark == null )
							{
								if ( markView.activeMark != null )
								{
									// A continuous measure in progress disables clicks once it has a resizable point
									if ( markView.activeMark.isTrace() && markView.activeMark.isComplete() )
										markView.setClickable( false );
								}
								else
									markView.setClickable(false);
							}
							else
							{	
								markView.setClickable(true);
							}

							break;

						case MotionEvent.ACTION_MOVE:
							if ( me.getY() < rootView.getHeight() * 0.7f
									|| me.getY() > rootView.getHeight() )	// only the lower part of the view takes touches
								return false;
							if ( markView.selectedMark == null )
								return false;
							// The selected mark's active handle follows the finger only while the
							// finger stays inside the mark view.
							if ( markView.selectedMark.getActiveHandle() != null  && me.getY() > 0 && me.getY() < markView.getHeight() && me.getX() < markView.getWidth())
							{
								markView.selectedMark.getActiveHandle().x = me.getX();
								markView.selectedMark.getActiveHandle().y = me.getY();
								markView.invalidate();
							}
							// When sync is on, each drag step is forwarded as 10017 with its
							// coordinates in "HIT_X" and "HIT_Y".
							if(AppSettings.isSyncEnabled()){
								Message msg=commandHandler.obtainMessage();
								Bundle b=new Bundle();
								b.putFloat("HIT_X",me.getX());
								b.putFloat("HIT_Y",me.getY());
								msg.setData(b);
								msg.what=10017;
								commandHandler.sendMessage(msg);
							}
							break;

						case MotionEvent.ACTION_UP:
							// Unlike touch-down and drag, touch-up is filtered only against the
							// bottom edge of the mark view.
							if ( me.getY() > markView.getHeight() )
								return false;
							// The touch-up point becomes the trace's last point, and the trace is
							// then finished and released.
							if ( markView.activeMark != null && markView.activeMark.isTrace() )
							{
								// Touch-up ends a continuous measure in progress
								p = new PointF(me.getX(), me.getY() );
								markView.activeMark.addPoint( p );
								markView.activeMark.finish();
								markView.activeMark = null;
							}
							// When sync is on, the end of the drag is forwarded as 10018 with no
							// data.
							if(AppSettings.isSyncEnabled()){
								 Message msg=commandHandler.obtainMessage();
								 msg.what=10018;
								 commandHandler.sendMessage(msg);
							}
							break;

						case MotionEvent.ACTION_CANCEL:
							break;
					}

					return false;
				}
				
				
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					return handleTouch(v,me);
				}} );

		
}
	@Override
	public void onMarksReset(MeasureManager ms){
		// The default box is 180 by 70 dp, flush with the right edge, with its top 4.5 box heights
		// above the bottom. At density 2 that is 360 by 140 px at (w-360, h-630).
		int w=markView.getWidth(),h=markView.getHeight();
		float dw=180.f*MyApplication.getDensity(),dh=70.f*MyApplication.getDensity();
		ShapeGroup.setDefaultRect(new MeasureMark.Bounds(w-dw,h-(4.5f)*dh,dw,dh));
		markView.setManager(ms);
	}
}
