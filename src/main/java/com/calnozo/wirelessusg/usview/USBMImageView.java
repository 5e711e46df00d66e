/*
 * Extends the parent image view with a draggable vertical cursor over one column of the "b_data"
 * channel. setData stores the image data and, when no cursor exists, places it at the data's
 * cursorStart column. Touch moves map the finger position through the shared DisplayConfig
 * transform into data space, snap it to a column and notify CursorListener when the column
 * changes. onDraw then draws the cursor as a dashed line across the full data height, green or
 * yellow depending on the mode.
 */
package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import core.data.model.BaseData;
import core.data.model.ChannelData;
import core.data.model.ImageData;
import core.data.model.Transform;

import com.calnozo.wirelessusg.R;
import com.calnozo.wirelessusg.CursorListener;

public class USBMImageView extends USImageView{
    protected ImageData data;
    /**
     * A negative value means no cursor is placed yet; setData then fills it from cursorStart, and
     * resetCursor returns it to -1 so the next setData re-places it.
     */
    protected int cursorIndex = -1;
    /**
     * Cursor position in view coordinates; it is set by setData or a move, and ACTION_DOWN reads
     * it, so setData must run before the first touch.
     */
    protected PointF greenPoint;
    private boolean greenMode = false;
    protected Handler handler;
    public USBMImageView(Context context) {
        super(context);
    }
    public USBMImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USBMImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public void setupTouchListener(){
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // Mirroring y here keeps all later comparisons and transforms in unflipped view
                // space.
                if(flipY)
                    y = getHeight() - y;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Message message = new Message();
                        int locations[] = new int[2];
                        getLocationOnScreen(locations);
                        // The message code chosen depends on whether this view's left edge lies in
                        // the right or left half of the screen view.
                        if (locations[0] > DisplayConfig.screenView.getWidth() / 2) {
                            message.what = 8197;
                        } else {
                            message.what = 8196;
                        }
                        // The handler is used without a null check, so setHandler must be called
                        // before the first touch.
                        handler.sendMessage(message);

                        if (x >= greenPoint.x - 30 && x <= greenPoint.x + 30 ) {
                            if (y >= greenPoint.y - 30 && y >= greenPoint.y + 30 ) {
                                // touches near the cursor point are not handled yet
                            }
                        }
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {
                        PointF viewPoint = new PointF (x, y);
                        if(flipX)
                            viewPoint.x = getWidth() - viewPoint.x;
                        Transform t = DisplayConfig.instance().transform();
                        PointF dataPoint = t.toData(viewPoint);
                        // Adding 0.5 before truncating rounds to the nearest column, e.g. 3.6
                        // becomes 4.1 and then 4.
                        dataPoint.x += .5f;
                        dataPoint.x = (int)dataPoint.x;
                        ChannelData cd = (ChannelData)data.values.get("b_data");
                        // The column is clamped to 0..width-1, e.g. 0..255 for a width of 256.
                        if(dataPoint.x < 0)
                            dataPoint.x = 0;
                        else if(dataPoint.x > cd.width - 1)
                            dataPoint.x = cd.width - 1;
                        // The row is kept 10 units away from both edges, e.g. 10..190 for a height
                        // of 200.
                        if(dataPoint.y < 10)
                            dataPoint.y = 10;
                        else if(dataPoint.y > cd.height - 10)
                            dataPoint.y = cd.height - 10;
                        PointF viewPoint2 = t.toView(dataPoint);
                        // CursorListener fires only when the column actually changes, not on every
                        // move event.
                        if((int)dataPoint.x != cursorIndex){
                            cursorIndex = (int)dataPoint.x;
                            CursorListener.onCursorChanged(cursorIndex);
                        }
                        greenPoint = viewPoint2;
                        invalidate();
                    }
                    break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Only mode 1 selects the green line colour and makes the view clickable; any other value
     * selects yellow.
     */
    protected void setMode(int mode){
        if(mode == 1) {
            greenMode = true;
            setClickable(true);
        }else {
            greenMode = false;
            setClickable(false);
        }
        invalidate();
    }

    @Override
    public void setImage(Bitmap bitmap, float scale, boolean rightSide, boolean is5b6){
        super.setImage(bitmap, scale, rightSide, is5b6);
    }

    @Override
    public void setData(BaseData data, Transform transform, boolean rightSide, boolean is5b6){
        this.data = (ImageData)data;
        // The cursor starts at the vertical middle of the data; prepare is called on the transform
        // before toView converts the point.
        if(cursorIndex < 0){
            cursorIndex = this.data.cursorStart;
            ChannelData cd = (ChannelData)this.data.values.get("b_data");
            PointF point = new PointF(cursorIndex, cd.height / 2);
            transform.prepare(data);
            greenPoint = transform.toView(point);
        }
        super.setData(data, transform, rightSide, is5b6);
    }

    public void resetCursor(){
        cursorIndex = -1;
    }
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // These flips affect only what is drawn after super.onDraw, that is, the cursor line.
        if(DisplayConfig.instance().isHorizontalFlip()){
            canvas.scale(-1, 1, getWidth()/2.f, getHeight()/2.f);
        }
        if(DisplayConfig.instance().isVerticalFlip()){
            canvas.scale(1, -1, getWidth()/2, getHeight()/2);
        }
        if(data != null){
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            if(greenMode)
                p.setColor(getResources().getColor(R.color.colorGreenDark));
            else
                p.setColor(getResources().getColor(R.color.colorYellowDark));
            p.setStrokeWidth(2);
            ChannelData cd = (ChannelData)data.values.get("b_data");
            Transform t = DisplayConfig.instance().transform();

            float xvalue = cursorIndex;
            // Mirrors the column in data space, e.g. with width 256, cursor 10 is drawn at 246.
            if(flipX)
                xvalue = cd.width - cursorIndex;
            // The line runs from data row 0 to cd.height and is drawn with 10-unit dashes and
            // 10-unit gaps.
            PointF begin = new PointF(xvalue, 0);
            PointF end = new PointF(xvalue, cd.height);
            PointF viewBegin = t.toView(begin);
            PointF viewEnd = t.toView(end);
            Path path = new Path();
            path.moveTo(viewBegin.x, viewBegin.y);
            path.lineTo(viewEnd.x, viewEnd.y);
            canvas.drawPath(path, p);

        }
    }

    @Override
    protected void setGreenPoint(PointF point){
        super.setGreenPoint(point);
    }

    /**
     * The handler receives one message on each ACTION_DOWN.
     */
    public void setHandler(Handler handler){
        this.handler = handler;
    }
}
