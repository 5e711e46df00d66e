/*
 * A view whose content is drawn entirely by a replaceable MarkDrawer. It also holds the start and
 * end marks and their labels, which are cleared whenever the drawer changes. loadMarkBitmap turns
 * a mark type from 0 to 4 into an icon resource, with inFreeze selecting the alternate icon of
 * each pair.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class USMarkView extends View {
    /**
     * Never null at start, so onDraw can run before setMarkDrawer.
     */
    public MarkDrawer markDrawer = new MarkDrawer();
    public Mark startMark = null;
    public Mark endMark = null;
    public MarkLabel startLabel = null;
    public MarkLabel endLabel = null;

    public USMarkView(Context context) {
        super(context);
    }

    public USMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The defaults set before the switch match case 0, so any type outside 0–4 gets the type-0
     * icon. Each call decodes a new bitmap from resources.
     */
    protected Bitmap loadMarkBitmap(int markType, boolean inFreeze) {
        int resID = inFreeze ? R.mipmap.cha_liang : R.mipmap.cha;
        Resources res = getResources();

        switch (markType) {
            case 0:
                resID = inFreeze ? R.mipmap.cha_liang : R.mipmap.cha;
                res = getResources();
                break;

            case 1:
                resID = inFreeze ? R.mipmap.mi_liang : R.mipmap.mi;
                res = getResources();
                break;

            case 2:
                resID = inFreeze ? R.mipmap.quan_liang : R.mipmap.quan;
                res = getResources();
                break;

            case 3:
                resID = inFreeze ? R.mipmap.shi_liang : R.mipmap.shi;
                res = getResources();
                break;

            case 4:
                resID = inFreeze ? R.mipmap.traceh : R.mipmap.anchor_area;
                res = getResources();
                break;
        }

        return BitmapFactory.decodeResource(res, resID);
    }

    /**
     * Marks and labels are reset so nothing from the previous drawer carries over, then the view
     * redraws.
     */
    public void setMarkDrawer(MarkDrawer drawer) {
        markDrawer = drawer;
        startMark = null;
        endMark = null;
        startLabel = null;
        endLabel = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called; everything shown comes from markDrawer, which must not be
        // null.
        markDrawer.draw(canvas);
    }
}
