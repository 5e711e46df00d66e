/*
 * Draws a vertical ruler down the left edge with alternating long labelled and short ticks, then a
 * triangle marker for each entry in values, filled with the given color. scale sets both the tick
 * spacing and where values land, so markers line up with the labels. revert mirrors the whole
 * drawing vertically about its centre. The setters store state and optionally invalidate.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class USScaleView extends View {
    protected float[] values;

    protected int color;

    public double scale = 0.2;
    private float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, MyApplication.getInstance().getResources().getDisplayMetrics());

    Boolean revert = false;

    public void setRevert(Boolean revert) {
        this.revert = revert;
    }

    public USScaleView(Context context) {
        super(context);
    }

    public USScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScale(float scale) {
        setScaleFactor(scale, true);
    }

    public void setScaleFactor(float scale, boolean need_draw) {
        this.scale = scale;

        if (need_draw) {
            invalidate();
        }
    }

    public void setValues(float[] values, int color) {
        setValuesAndRedraw(values, color, true);
    }

    public void setValuesAndRedraw(float[] values, int color, boolean need_draw) {
        this.values = values;
        this.color = color;

        if (need_draw) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
       if (revert) canvas.scale(1, -1, getWidth()/2, getHeight()/2);

        float w = getWidth();
        float h = getHeight();

        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);

        canvas.drawLine(0, 0, 0, h, paint);

        // Spacing simplifies to 5/scale pixels. The default 0.2 gives 25 px, so labelled ticks,
        // every other one, are 50 px apart and read 0, 10, 20 and so on.
        float spacing = (float)(h/(h*scale)*5);
        int i = 0;
        boolean light = true;
        int cnt = 0;
        for (float y = 1; y <= h; y+=spacing) {
            if (light) {
                canvas.drawLine(0, y, w/3, y, paint);
                paint.setTextSize(6*MyApplication.getScaledDensity());
                // Labels rise by 10 per labelled tick to match marker positions at value/scale:
                // with scale 0.2, a value of 20 lands at y 100, beside label 20 at y 101.
                canvas.drawText(""+cnt*10, w/3+2, y+strokeWidth, paint);
                cnt++;
            } else {
                canvas.drawLine(0, y, w/3*.6f, y, paint);
            }

            light = !light;
        }

        // Only the markers use the caller's color; the ruler above stays white.
        paint.setColor(color);

        if (values == null)
            return;

        // Each marker is a triangle pointing at the left edge, 8dp wide and 12dp tall, centred on
        // value/scale.
        for (i = 0; i < values.length; i++) {

            Path path = new Path();
            path.moveTo(0, (float)(values[i]/scale));
            path.lineTo(8*MyApplication.getDensity(), (float)(values[i]/scale-6*MyApplication.getDensity()));
            path.lineTo(8*MyApplication.getDensity(), (float)(values[i]/scale+6*MyApplication.getDensity()));
            path.close();

            canvas.drawPath(path, paint);
        }
    }
}
