package com.mimero.measurekit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.calnozo.wirelessusg.R;

import measure.MeasureManager;

/**
 * The layer over the image that draws the marks of its manager and holds the marks being drawn
 * or edited.
 */
public class USMarkView extends View {
    /**
     * Static, so every instance shares the size of whichever view was laid out last; both stay 0
     * until the first onSizeChanged.
     */
    public static float viewWidth = 0;
    public static float viewHeight = 0;
    public MeasureManager manager = null;
    // The measurement being drawn by touch, and the one selected.
    public MeasureMark activeMark = null;
    public MeasureMark selectedMark = null;
    // The note waiting for the tap that places it, and the note being edited.
    public AreaMark pendingArea = null;
    public AreaMark editingArea = null;

    public USMarkView(Context context) {
        super(context);
        init(context);
    }

    public USMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public USMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The static field holds the application context rather than the view's own, so a kept
        // mark does not hold the activity alive.
        Mark.context = context.getApplicationContext();
        // 32 dp in pixels, for example 32 * 3.0 = 96 px at density 3.0.
        Mark.iconSize = 32.0f * context.getResources().getDisplayMetrics().density;
    }

    /**
     * resID starts as the type 0 image, so a markType outside 0 to 4 falls back to it. The
     * inFreeze flag picks the alternate image for each type.
     */
    public static Bitmap getMarkBitmap(int markType, boolean inFreeze) {
        int resID = inFreeze ? R.mipmap.cha_liang : R.mipmap.cha;
        Resources res = Mark.context.getResources();

        switch (markType) {
            case 1:
                resID = inFreeze ? R.mipmap.mi_liang : R.mipmap.mi;
                break;

            case 2:
                resID = inFreeze ? R.mipmap.quan_liang : R.mipmap.quan;
                break;

            case 3:
                resID = inFreeze ? R.mipmap.shi_liang : R.mipmap.shi;
                break;

            case 4:
                resID = inFreeze ? R.mipmap.traceh : R.mipmap.anchor_area;
                break;
        }

        return BitmapFactory.decodeResource(res, resID);
    }

    /**
     * A new manager starts with nothing drawn, selected or edited.
     */
    public void setManager(MeasureManager manager) {
        this.manager = manager;
        activeMark = null;
        selectedMark = null;
        pendingArea = null;
        editingArea = null;
        // Redraw at once so marks of the previous manager disappear.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until a manager is set, the view draws nothing.
        if (manager != null) {
            manager.draw(canvas);
        }
    }
}
