/*
 * Draws a pulsed-wave Doppler spectrum from a PwExFrame. setData stores the frame and derives
 * pixelScale from its PRF, frequency and correction angle. onDraw stretches the bitmap for the
 * current baseline into the view, less a 160-pixel right margin. It then draws the baseline, a
 * velocity scale and time ticks over it. baseLineIndex, in quarters of the view height, sets the
 * bitmap choice, the baseline position and how the velocity range splits above and below it.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import ultrasound.engine.model.PwExFrame;

public class USPWExMotionView extends View {

    protected PwExFrame data = null;
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, MyApplication.getInstance().getResources().getDisplayMetrics());
    private int baseLineIndex = 2;
    // velocity (cm/s) spanned by half of the view height
    protected float pixelScale;

    public USPWExMotionView(Context context) {
        super(context);
    }

    public USPWExMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWExMotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(PwExFrame data, boolean need_draw) {
        this.data = data;
        float prf = data.params.prf;
        float f = data.params.frequency * 1000000;
        float angle = data.params.correctionAngle;
        // Worked example: prf 4000, frequency 5 (scaled by 1e6 above) and angle 0 give
        // 4000*154000/(5e6*4*1) = 30.8, so half the view height spans 30.8 cm/s; the cosine in the
        // divisor widens the range as the angle rises.
        pixelScale = prf * 154e3f / (f*4*(float)Math.cos((float)(Math.PI * (angle/180f))));

        if (need_draw) {
            invalidate();
        }
    }

    public int getBaseLineIndex() {
        return baseLineIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (data == null)
            return;

        int right_padding = 160;
        int w = getWidth() - right_padding;
        int h = getHeight();

        // Index 0 uses the bitmap for index 4; every other index uses its own.
        Bitmap bitmap = baseLineIndex == 0 ?
                data.params.getBitmap(4) :
                data.params.getBitmap(baseLineIndex);

        int bitmap_w = bitmap.getWidth();
        int bitmap_h = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(w / (float)bitmap_w, h / (float)bitmap_h);
        canvas.drawBitmap(bitmap, matrix, null);

        // The baseline sits baseLineIndex quarters down the view: index 2 is the middle and 4 the
        // bottom edge.
        float base_y_line = baseLineIndex * h / 4f;
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(textSize);
        //draw base line
        canvas.drawLine(0, baseLineIndex * h / 4f, w + 40, baseLineIndex * h / 4f, paint);
        //draw speed tip
        canvas.drawText("cm/s", w + 50, base_y_line, paint);

        float minor_g = 5;
        // Pixels per 1 cm/s, since half the height covers pixelScale.
        float pixelPerCentimeter = ((float)h/2f)/pixelScale;
        // try best choose scale, make it be sweet.
        float[] s ={ 2f, 4f, 10f, 20f, 50f, 100f, 200f};
        float[] m ={ 1f, 2f, 5f, 10f, 10f, 20f, 50f};
        float speed_block = 10f;
        // Takes the first major step that leaves at most 3 steps per pixelScale, with its paired
        // minor step. For 30.8 the steps 2, 4 and 10 fail (15.4, 7.7, 3.08) and 20 is taken with
        // minor 10. If none fits, the major step ends at 200 and the minor step stays 5.
        for(int i=0; i<s.length; i++){
            speed_block = s[i];
            if(pixelScale/s[i] <= 3) {
                minor_g = m[i];
                break;
            }
        }

        float font_offset = 30;
        float x = w +font_offset;
        // Velocity spans above and below the baseline add up to 2*pixelScale: index 2 puts
        // pixelScale on each side, and index 4 puts it all above.
        float xtop_block =  2*(baseLineIndex/4f)*pixelScale;
        float xbot_block = 2*((float)(4 - baseLineIndex)/4f)*pixelScale;
        for(int i=1; i<= (int)(xtop_block/minor_g); i++){
            canvas.drawLine(x - 5, base_y_line - i*minor_g*(pixelPerCentimeter ), x + 5, base_y_line - i*minor_g*(pixelPerCentimeter ), paint);
        }
        for(int i=1; i<= (int)(xbot_block/minor_g); i++){
            canvas.drawLine(x - 5, base_y_line + i*minor_g*(pixelPerCentimeter ), x + 5, base_y_line + i*minor_g*(pixelPerCentimeter ), paint);
        }
        // Major ticks are 20 px wide and labelled in whole cm/s, positive above the baseline and
        // negative below.
        for(int i=1; i<= (int)(xtop_block/speed_block); i++){
            canvas.drawLine(x - 10, base_y_line - i*speed_block*(pixelPerCentimeter ), x + 10, base_y_line - i*speed_block*(pixelPerCentimeter ), paint);
            canvas.drawText((int)(i*speed_block)+"", x + font_offset, base_y_line - i*speed_block*(pixelPerCentimeter ), paint);
        }
        for(int i=1; i<= (int)(xbot_block/speed_block); i++){
            canvas.drawLine(x - 10, base_y_line + i*speed_block*(pixelPerCentimeter ), x + 10, base_y_line + i*speed_block*(pixelPerCentimeter ), paint);
            canvas.drawText((int)(-i*speed_block)+"", x + font_offset, base_y_line + i*speed_block*(pixelPerCentimeter ), paint);
        }

        // Time ticks fall every 0.2*lineRate bitmap columns, laid out leftwards from the image's
        // right edge and scaled by w/bitmap_w; every fifth tick is twice as tall. For example,
        // lineRate 100 on a 400-column bitmap gives 20 ticks 20 columns apart.
        float mini_interval  = .2f * data.params.lineRate;
        float pos = bitmap_w/mini_interval;
        for(int i=0;i<pos; i++){
            float r_x = w - (i*mini_interval) * ( 1 ) * ((float) w / bitmap_w);
            float r_y = h -10;
            if(i % 5 == 0){
                r_y = h - 20;
            }
            canvas.drawLine(r_x, h, r_x, r_y, paint);
        }
    }

    public void setBaseLineIndex(int baseLineIndex) {
        this.baseLineIndex = baseLineIndex;
    }
}
