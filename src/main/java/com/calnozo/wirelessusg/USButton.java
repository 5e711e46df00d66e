/*
 * Draws the content description as white centred text on top of the normal button drawing when no
 * icon is set.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button of the viewers' arrow panels. Without an icon it shows its content description
 * as its word.
 */
public class USButton extends ImageButton {
    public USButton(Context context) {
        super(context);
    }

    public USButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null && getContentDescription() != null) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.WHITE);
            // Sized in scaled pixels so the word follows the font-size setting; at scaledDensity 2
            // it is 24 px.
            p.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
            // CENTER alignment makes drawText's x the text's middle, so half the width centres it.
            p.setTextAlign(Paint.Align.CENTER);
            // Ascent is negative, so the baseline puts the glyphs' middle at the view's centre:
            // height 48, ascent -18, descent 5 gives (48+18-5)/2 = 30.5.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f, (getHeight() - p.ascent() - p.descent()) / 2f, p);
        }
    }
}
