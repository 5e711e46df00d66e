/*
 * Shows color Doppler and power Doppler frames in a viewer panel, and lets touch gestures move or
 * resize the horizontal and vertical ranges kept in AppSettings. getInstance keeps one panel per
 * name in a static map. onAttachActivity must run before any frame arrives, because it inflates
 * the layout and looks up the views the other methods write to. Each onFrameUpdate checks the
 * frame's session tags and hands off to showColorData or showPowerData, which draw a stretched
 * ramp preview and fill the mode, gain, steer, PRF and wall filter labels. The touch listener from
 * setupImageTouch snapshots the AppSettings ranges when fingers go down and recomputes them from
 * that snapshot on throttled move events, while showSize decides whether a one-finger drag moves
 * or resizes.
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
import com.calnozo.wirelessusg.MainActivity;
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
import app.dsc.ColorLutFilter;
import app.dsc.ImageMetadata;
import app.dsc.RenderState;

public class ViewerPanel2 extends ViewerFragment
{
    /**
     * Labels above and below the ramp that show the positive and negative limits from
     * showRangeValues; they are visible only in color mode.
     */
    TextView upperRangeText;
    TextView lowerRangeText;
    TextView infoLabel;


    /**
     * Panels shared across getInstance calls, keyed by "viewer_left" or "viewer_right"; the map
     * uses raw types, so each get is cast back to ViewerPanel2.
     */
    static Map viewers;
    /**
     * When true, a one-finger drag resizes the ranges around their centre instead of shifting
     * them; set through setShowSize so the image view gets the same flag.
     */
    protected boolean showSize = false;

    /**
     * Doppler parameter labels filled by showColorData or showPowerData and recoloured together by
     * fadeTexts.
     */
    TextView gnText;
    TextView steerText;
    TextView modeText;
    TextView prfText;
    TextView wfText;
    /**
     * Called only from showColorData, which runs only when the "color_data" tag exists, so the
     * cast value is expected to be non-null.
     */
    private void showRangeValues(ImageMetadata sessionContext) {
        ColorData colorData = (ColorData)sessionContext.tags.get("color_data");
        // maximum measurable velocity for the current PRF and transmit frequency
        float sondVelocity = 154000.0f;
        float f0 = colorData.colorF0 * 1000000.0f;
        float theta = (float)(Math.PI / 3);
        // With theta fixed at 60 degrees, cos is 0.5, so this reduces to sondVelocity * PRF / (2 *
        // f0); colorPowerPrf 1000 and colorF0 4 give f0 4,000,000 and 154000 * 1000 / 8,000,000 =
        // 19.25. A zero colorF0 divides by zero in float arithmetic and gives infinity rather than
        // an exception.
        float mybeam = sondVelocity * colorData.colorPowerPrf /(4.0f * f0 * (float)Math.cos(theta));
        // Half of that plus 0.05 is the displayed limit: 19.25 / 2 + 0.05 = 9.675, which the
        // one-decimal format prints as 9.7 above and -9.7 below.
        float myrange = mybeam/2+0.05f;
        NumberFormat numberFormat = new DecimalFormat("##0.0");

        upperRangeText.setText(""+numberFormat.format(myrange));
        lowerRangeText.setText(""+numberFormat.format(-myrange));

    }
    ImageView spectrumView;
    /**
     * In single mode the name is always "viewer_left", so single mode and the left side of dual
     * mode share one panel. The activity is used only when a panel is first created; later calls
     * return the stored panel whatever activity they pass. Synchronized so two callers cannot both
     * create and store a panel for the same name.
     */
    public static  synchronized ViewerPanel2 getInstance(Activity activity, boolean dualMode, boolean leftSide)
    {
        {
            if (viewers==null)
                viewers = new HashMap();

            String name = "viewer_left";
            if (dualMode)
                name = leftSide ? "viewer_left" : "viewer_right";

            ViewerPanel2 viewer = (ViewerPanel2)viewers.get(name);
            if (viewer==null) {
                viewer=new ViewerPanel2(activity);
                viewers.put(name, viewer);
            }
            return viewer;
        }
    }

    /**
     * Shows the range labels, draws the shadow-filtered ramp preview stretched 15 times wide and
     * 1.5 times tall (a 16 by 256 ramp, for example, becomes 240 by 384) and writes the color
     * Doppler values. bData is dereferenced only when infoLabel exists.
     */
    private void showColorData(ImageMetadata sessionContext) {
        BModeData bData = (BModeData)sessionContext.tags.get("b_data");
        ColorData colorData = (ColorData)sessionContext.tags.get("color_data");
        upperRangeText.setVisibility(View.VISIBLE);
        lowerRangeText.setVisibility(View.VISIBLE);
        Matrix matrix = new Matrix();

        float scaleX = 15f;
        float scaleY = 1.5f;
        matrix.postScale(scaleX, scaleY);

        Bitmap bitmap = ColorLutFilter.getInstance().applyShadows(renderer.getRampPreview());
        // The true argument requests filtered scaling, which smooths the ramp's colour steps when
        // it is enlarged.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(),bitmap.getHeight(), matrix, true);
        spectrumView.setImageBitmap(newBitmap);
        showRangeValues(sessionContext);
        // The info label may be absent from the inflated layout, so it alone is null-checked.
        if (infoLabel!=null) {
            AppSettings.DisplayInfo info = AppSettings.getDisplayInfo(AppSettings.DisplayMode.Color, bData.sticky, bData.frequencyIndex, true);

            infoLabel.setText(activity.getResources().getString(StringIds.probe_label) + info.probeName + "  " + activity.getResources().getString(StringIds.frequency_label) + info.frequency);
        }

        modeText.setText("Color");
        gnText.setText("GN: " + colorData.colorPowerGain);
        steerText.setText("Steer: " + colorData.steer);
        // Shown in kilohertz with float formatting, so a PRF of 2500 prints as "PRF: 2.5K" and
        // 4000 as "PRF: 4.0K".
        float prfkhz = colorData.colorPowerPrf/1000.0f;

        prfText.setText("PRF: "+prfkhz + "K");
        wfText.setText("WF: " +colorData.colorPowerWf);
    }
    /**
     * Power Doppler counterpart of showColorData: values come from the RenderState under
     * "power_data", the ramp is the inverse preview with highlights applied, and the range labels
     * are hidden because no limits are computed here. INVISIBLE rather than GONE keeps their
     * layout space reserved.
     */
    private void showPowerData(ImageMetadata sessionContext) {
        BModeData bData = (BModeData)sessionContext.tags.get("b_data");
        RenderState renderState = (RenderState)sessionContext.tags.get("power_data");
        upperRangeText.setVisibility(View.INVISIBLE);
        lowerRangeText.setVisibility(View.INVISIBLE);
        Matrix matrix = new Matrix();

        float scaleX = 15f;
        float scaleY = 1.5f;
        matrix.postScale(scaleX, scaleY);
        Bitmap bitmap = ColorLutFilter.getInstance().applyHighlights(renderer.getInverseRampPreview());
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(),bitmap.getHeight(), matrix, true);
        spectrumView.setImageBitmap(newBitmap);

        if (infoLabel!=null) {
            AppSettings.DisplayInfo info = AppSettings.getDisplayInfo(AppSettings.DisplayMode.PDI, bData.sticky, bData.frequencyIndex, true);

            infoLabel.setText(activity.getResources().getString(StringIds.probe_label) + info.probeName + "  " + activity.getResources().getString(StringIds.frequency_label) + info.frequency);
        }

        modeText.setText("PDI");
        gnText.setText("GN: " + renderState.gain);
        steerText.setText("Steer: " + renderState.steer);
        float prfkhz = renderState.prf/1000.0f;
        prfText.setText("PRF: "+prfkhz + "K");
        wfText.setText("WF: " +renderState.wallFilter);
    }

    @Override
    protected void setupImageTouch() {
        // The listener below always returns false, so making the root clickable lets the view's
        // own handling consume ACTION_DOWN; without that, Android would not deliver the rest of
        // the gesture to this view.
        rootView.setClickable(true);
        // Used only outside gesture mode, where every touch event is forwarded to it.
        gestureDetector = new GestureDetector(activity, new FlingListener());
        rootView.setOnTouchListener(new View.OnTouchListener() {
            // Pinch origins and range snapshots are taken when fingers go down, and each move
            // recomputes the ranges from them rather than from the previous move, so truncation
            // does not build up.
            private float pinchX0;
            private float pinchY0;
            private float pinchX1;
            private float pinchY1;
            private int pointerCount = 0;
            // True while a single finger may drag; cleared by a second finger or by lifting, and
            // re-armed 100 ms after returning to one finger.
            private boolean dragArmed = false;
            private int startX;
            private int endX;
            private int startY;
            private int spanY;
            private float downX;
            private float downY;
            // Time of the last handled event; set on ACTION_DOWN, which in Android always starts a
            // gesture, so moves never read it unset.
            private Date lastTime;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!AppSettings.isGestureMode()) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        Message message = new Message();
                        int[] location = new int[2];
                        gainText.getLocationOnScreen(location);
                        // tell the handler on which half of the screen this panel was touched
                        message.what = location[0] > MainActivity.instance.contentView.getWidth() / 2 ? 8197 : 8196;
                        commandHandler.sendMessage(message);
                        // Every move in this gesture offsets the ranges from these snapshot
                        // values.
                        startX=AppSettings.getStartX();
                        endX = AppSettings.getEndX();
                        startY=AppSettings.getStartY();
                        spanY = AppSettings.getSpanY();
                        downX = event.getX();
                        downY = event.getY();
                        pointerCount = 1;
                        lastTime = new Date();
                        dragArmed=true;
                        // The start point is mirrored when the image is flipped so it lines up
                        // with the mirrored move points before both go through transformPoint.
                        if (flipHorizontal)
                            downX = imageView.getWidth() - downX;

                        if (flipVertical)
                            downY = imageView.getHeight() - downY;
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // The first two pointers become the pinch origin, the range snapshot is
                        // retaken so the pinch starts from the current ranges, and resetting
                        // lastTime skips moves for the next 100 ms.
                        pointerCount++;
                        downX = event.getX(0);
                        downY=event.getY(0);
                        startX=AppSettings.getStartX();
                        endX = AppSettings.getEndX();
                        startY=AppSettings.getStartY();
                        spanY = AppSettings.getSpanY();
                        pinchX0 = event.getX(0);
                        pinchY0 = event.getY(0);
                        pinchX1 = event.getX(1);
                        pinchY1 = event.getY(1);
                        lastTime = new Date();
                        if (pointerCount>1)
                            dragArmed=false;
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        pointerCount--;
                        if (pointerCount==1)
                        {
                            // When two pointers drop to one, the one still down is index 1 if
                            // index 0 lifted, otherwise index 0; its position becomes the new drag
                            // start so the drag resumes from there without a jump.
                            int keep = event.getActionIndex() == 0 ? 1 : 0;
                            downX = event.getX(keep);
                            downY=event.getY(keep);
                            if (flipHorizontal)
                                downX = imageView.getWidth() - downX;
                            if (flipVertical)
                                downY = imageView.getHeight() - downY;
                            startX=AppSettings.getStartX();
                            endX = AppSettings.getEndX();
                            startY=AppSettings.getStartY();
                            spanY = AppSettings.getSpanY();
                            // Dragging stays disarmed for about 100 ms on a separate thread, so
                            // moves right after a finger lifts do not shift the ranges.
                            new Thread(){
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    dragArmed = true;
                                }
                            }.start();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        Date date = new Date();
                        // At most one move is handled per 100 ms; skipped moves leave lastTime
                        // unchanged, so the first move after the gap is handled.
                        if ((date.getTime()-lastTime.getTime())<=100)
                            break;

                        lastTime= date;
                        if (dragArmed) {
                            float x = event.getX();
                            float y = event.getY();
                            if (flipHorizontal)
                                x = imageView.getWidth() - x;

                            if (flipVertical)
                                y = imageView.getHeight() - y;

                            PointF fromPoint = new PointF(downX, downY);
                            PointF fromEnd = renderer.transformPoint(fromPoint);
                            PointF toPoint = new PointF(x, y);
                            PointF toEnd = renderer.transformPoint(toPoint);

                            int deltaX = (int)(toEnd.x - fromEnd.x);
                            int deltaY = (int)(toEnd.y - fromEnd.y);
                            // Resize around the centre: startX 100, endX 300 and deltaX 40 give 80
                            // to 320. Integer halves truncate, so deltaX 5 widens each side by
                            // only 2. The vertical range changes only if the new span stays above
                            // 20, so with spanY 100 a deltaY of -90 leaves it unchanged.
                            if (showSize) {
                                AppSettings.setHorizontalRange(startX - deltaX/2, endX + deltaX/2, true);
                                if ((spanY + deltaY)>20)
                                    AppSettings.setVerticalRange(startY - deltaY/2, startY+spanY+deltaY/2, true);
                            } else {
                                // Otherwise both ranges shift by the whole delta and keep their
                                // widths.
                                AppSettings.setHorizontalRange(startX + deltaX, endX + deltaX, false);
                                AppSettings.setVerticalRange(startY + deltaY, startY + spanY + deltaY, false);
                            }
                        } else if (pointerCount == 2) {
                            float pinchX2 = event.getX(0);
                            float pinchY2 = event.getY(0);
                            float pinchX3 = event.getX(1);
                            float pinchY3 = event.getY(1);
                            // midShift is how far the two pointers' midpoint has moved since the
                            // pinch origin; dis1 below is how much their separation changed.
                            float midShiftX = (pinchX2 + pinchX3 ) / 2 - (pinchX0 + pinchX1) / 2;
                            float midShiftY = (pinchY2 + pinchY3) / 2 - (pinchY0 + pinchY1) / 2;
                            float midShift = (float)Math.sqrt(Math.pow(midShiftX, 2) + Math.pow(midShiftY, 2));

                            float span0=(float)Math.sqrt(Math.pow(pinchX0 - pinchX1, 2) + Math.pow(pinchY0-pinchY1 , 2));
                            float span1=(float)Math.sqrt(Math.pow(pinchX2 - pinchX3, 2) + Math.pow(pinchY2-pinchY3 , 2));
                            float dis1=Math.abs(span0-span1);
                            float newPinchX0 = event.getX(0);
                            float newPinchY0 = event.getY(0);
                            float newPinchX1 = event.getX(1);
                            float newPinchY1 = event.getY(1);
                            float currSpan = (float)Math.sqrt(Math.pow(newPinchX0 - newPinchX1, 2) + Math.pow(newPinchY0 - newPinchY1, 2));
                            // A separation change over 80 while the fingers are more than 100
                            // apart forces a resize even if the midpoint moved further: origin
                            // (100,0),(300,0) to (200,0),(500,0) gives dis1 100 and midShift 150,
                            // which would otherwise pan.
                            if ((dis1>80.0f)&&(currSpan>100.0f))
                                midShift=0;//不允许跳动的很厉害
                            // Assigned only in the pan branch; the resize branch ends with break,
                            // so the vertical shift below never reads it unset.
                            int deltaY;
                            // The larger change decides: midpoint movement pans the ranges,
                            // separation change resizes them.
                            if (midShift>dis1){
                                PointF fromPoint = new PointF((pinchX0 + pinchX1) / 2, (pinchY0 + pinchY1) / 2);
                                PointF fromEnd = renderer.transformPoint(fromPoint);
                                PointF toPoint = new PointF((pinchX2 + pinchX3 ) / 2, (pinchY2 + pinchY3) / 2);
                                PointF toEnd = renderer.transformPoint(toPoint);
                                int deltaX = (int)(toEnd.x - fromEnd.x);
                                deltaY = (int)(toEnd.y - fromEnd.y);
                                AppSettings.setHorizontalRange(startX + deltaX, endX+deltaX, true);
                            }else{
                                PointF fromPoint1 = new PointF(pinchX0, pinchY0);
                                PointF fromEnd1 = renderer.transformPoint(fromPoint1);
                                PointF fromPoint2 = new PointF(pinchX1, pinchY1);
                                PointF fromEnd2 = renderer.transformPoint(fromPoint2);
                                PointF toPoint1= new PointF(pinchX2, pinchY2);
                                PointF toEnd1 = renderer.transformPoint(toPoint1);
                                PointF toPoint2 = new PointF(pinchX3, pinchY3);
                                PointF toEnd2 = renderer.transformPoint(toPoint2);
                                // Span deltas are the change in pointer distance along each axis
                                // after transformPoint, so spreading the fingers widens the range
                                // equally on both sides, with the same above-20 floor on the
                                // vertical span.
                                int spanDeltaX = (int)(Math.abs(toEnd1.x - toEnd2.x) - Math.abs(fromEnd1.x - fromEnd2.x));
                                int spanDeltaY = (int)(Math.abs(toEnd1.y - toEnd2.y) - Math.abs(fromEnd1.y - fromEnd2.y));
                                AppSettings.setHorizontalRange(startX - spanDeltaX/2, endX + spanDeltaX/2, true);
                                if ((spanY + spanDeltaY)>20)
                                    AppSettings.setVerticalRange(startY - spanDeltaY/2, startY+spanY+spanDeltaY/2, true);
                                // Leaves the switch so the pan's vertical shift below is not
                                // applied after a resize.
                                break;
                            }


                            // Reached only from the pan branch; shifts the vertical range by the
                            // midpoint's vertical movement.
                            AppSettings.setVerticalRange(startY + deltaY, startY + spanY + deltaY, true);
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // Stops dragging; pointerCount is reset by the next ACTION_DOWN.
                        dragArmed=false;
                        break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void fadeTexts(int alpha) {
        super.fadeTexts(alpha);
        alpha = alpha * 255 / 10;

        if (infoLabel!=null)
            infoLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
        gnText.setTextColor(Color.argb(alpha, 245, 245, 220));
        steerText.setTextColor(Color.argb(alpha, 245, 245, 220));
        modeText.setTextColor(Color.argb(alpha, 245, 245, 220));
        prfText.setTextColor(Color.argb(alpha, 245, 245, 220));
        wfText.setTextColor(Color.argb(alpha, 245, 245, 220));
    }
    /**
     * The image view receives the same flag the touch handler reads.
     */
    public void setShowSize(boolean show) {
        showSize = show;
        imageView.setShowSize(show);
    }

    public boolean getShowSize() {
        return showSize;
    }


    public @Override
    void onAttachActivity(Activity activity) {
        this.activity = activity;

        rootView = activity.getLayoutInflater().inflate(LayoutIds.colorViewer, null);
        imageView = (USImageView)rootView.findViewById(ViewIds.imageView);
        previewImage = (ImageView)rootView.findViewById(ViewIds.imageOverlay);
        markView = (USMarkView)rootView.findViewById(ViewIds.markView);
        infoLabel = (TextView)rootView.findViewById(ViewIds.infoLabel);
        timeText = (TextView)rootView.findViewById(ViewIds.timeText);
        gainText = (TextView)rootView.findViewById(ViewIds.gainText);
        depthText = (TextView)rootView.findViewById(ViewIds.depthText);
        titleText = (TextView)rootView.findViewById(ViewIds.sizeText);
        infoPanel = (LinearLayout)rootView.findViewById(ViewIds.infoPanel);
        enhText = (TextView)rootView.findViewById(ViewIds.enhText);
        drText = (TextView)rootView.findViewById(ViewIds.drText);
        freqText = (TextView)rootView.findViewById(ViewIds.freqText);
        compoundText = (TextView)rootView.findViewById(ViewIds.compoundText);

        gnText= (TextView)rootView.findViewById(ViewIds.gnText);
        steerText= (TextView)rootView.findViewById(ViewIds.steerText);
        modeText= (TextView)rootView.findViewById(ViewIds.modeText);
        titleText =  (TextView)rootView.findViewById(ViewIds.sizeText);
        pageText =  (TextView)rootView.findViewById(ViewIds.noteText);
        prfText = (TextView)rootView.findViewById(ViewIds.prfText);
        wfText = (TextView)rootView.findViewById(ViewIds.wfText);
        spectrumView=(ImageView)rootView.findViewById(ViewIds.spectrumView);
        upperRangeText = (TextView)rootView.findViewById(ViewIds.upperRangeText);
        lowerRangeText = (TextView)rootView.findViewById(ViewIds.lowerRangeText);
        toolbarLayout = (LinearLayout)rootView.findViewById(ViewIds.overlayPanel);
        panelLayout = (RelativeLayout)rootView.findViewById(ViewIds.panelLayout);
        gridButton = (USButton)rootView.findViewById(ViewIds.gridButton);
        freezeButton = (USButton)rootView.findViewById(ViewIds.freezeButton);
        saveButton = (ImageButton)rootView.findViewById(ViewIds.saveButton);
        rightButton = (USButton)rootView.findViewById(ViewIds.cineButton);
        areaButton = (USButton)rootView.findViewById(ViewIds.areaButton);
        deleteButton = (USButton)rootView.findViewById(ViewIds.deleteButton);
        moreButton = (USButton)rootView.findViewById(ViewIds.moreButton);
        clearButton = (ImageButton)rootView.findViewById(ViewIds.clearButton);
        noteEdit = (EditText)rootView.findViewById(ViewIds.noteEdit);

        // Writes a static offset of 10 millimetres converted to pixels for this display; every
        // attached panel writes the same field.
        UltrasoundViewer.touchOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

        bindButtons();
        setupImageTouch();

    }

    /**
     * Fixed answers: this panel can be zoomed, has no overlay and supports saving.
     */
    public boolean isZoomable() {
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
    public void onFrameUpdate(DicomPayload payload) {
        super.onFrameUpdate(payload);
        int ww=imageView.getWidth();
        int wh=imageView.getHeight();
        if (ww>0&&wh>0)
        {
            ImageMetadata sessionContext = payload.sessionContext;
            if (sessionContext.tags.containsKey("color_data"))
                showColorData(sessionContext);
            else if (sessionContext.tags.containsKey("power_data"))
            {
                showPowerData(sessionContext);
            }
        }
    }

    /**
     * Protected so panels are normally obtained through getInstance, which stores them in the
     * shared map.
     */
    protected ViewerPanel2(Activity activity) {
        super(activity);
    }
}
