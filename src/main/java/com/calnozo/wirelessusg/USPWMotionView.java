/*
 * Draws a pulsed-wave Doppler spectrum from a PwFrame whose source must be a PwEcho, since both
 * casts throw otherwise. setData takes the PRF at data.index and the frequency from the echo
 * settings to derive pixelScale. onDraw scales the baseline's bitmap into the view less a
 * 160-pixel right margin, then adds the baseline, a velocity scale, a bottom axis and time ticks.
 * baseLineIndex, counted in quarters of the height, drives the bitmap choice, the baseline
 * position and the split of the velocity range.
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

import ultrasound.engine.model.PwEcho;
import ultrasound.engine.model.PwFrame;

public class USPWMotionView extends View {

    protected PwFrame data = null;
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, MyApplication.getInstance().getResources().getDisplayMetrics());
    private int baseLineIndex = 2;
    // velocity (cm/s) spanned by half of the view height
    protected float pixelScale;

    public USPWMotionView(Context context) {
        super(context);
    }

    public USPWMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWMotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(PwFrame data, boolean need_draw) {
        this.data = data;

        PwEcho eco = (PwEcho)data.source;
        int index = data.index;
        float grating_pitch = eco.settings.prfs[index];
        float f = eco.settings.frequency*1000000;
        float angle = data.params.correctionAngle;
        // For example, prfs[index] 4000, frequency 5 and angle 0 give 4000*154000/(5e6*4) = 30.8
        // cm/s across half the height.
        pixelScale = grating_pitch * 154e3f / (f*4*(float)Math.cos((float)(Math.PI * (angle/180f))));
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

        Bitmap bitmap = baseLineIndex == 0 ?
                data.params.getBitmap(4) :
                data.params.getBitmap(baseLineIndex);

        int bitmap_w = bitmap.getWidth();
        int bitmap_h = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(w / (float)bitmap_w, h / (float)bitmap_h);
        canvas.drawBitmap(bitmap, matrix, null);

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
        float pixelPerCentimeter = ((float)h/2f)/pixelScale;
        // try best choose scale, make it be sweet.
        float[] s ={ 10f, 20f, 50f, 100f, 200f};
        float[] m ={ 5f, 10f, 10f, 20f, 50f};
        float speed_block = 10f;
        // Major steps start at 10 here. For 30.8, 10 fails (3.08 > 3) and 20 is taken with minor
        // 10; above 600 no step fits, leaving 200 and the initial minor 5.
        for(int i=0; i<s.length; i++){
            speed_block = s[i];
            if(pixelScale/s[i] <= 3) {
                minor_g = m[i];
                break;
            }
        }

        float font_offset = 30;
        float x = w +font_offset;
        // Velocity spans above and below the baseline, together 2*pixelScale; index 2 puts
        // pixelScale on each side.
        float xtop_block =  2*(baseLineIndex/4f)*pixelScale;
        float xbot_block = 2*((float)(4 - baseLineIndex)/4f)*pixelScale;
        for(int i=1; i<= (int)(xtop_block/minor_g); i++){
            canvas.drawLine(x - 5, base_y_line - i*minor_g*(pixelPerCentimeter ), x + 5, base_y_line - i*minor_g*(pixelPerCentimeter ), paint);
        }
        // The loops below the baseline stop one short of the count, so a count of 3 draws only
        // ticks 1 and 2.
        for(int i=1; i< (int)(xbot_block/minor_g); i++){
            canvas.drawLine(x - 5, base_y_line + i*minor_g*(pixelPerCentimeter ), x + 5, base_y_line + i*minor_g*(pixelPerCentimeter ), paint);
        }
        for(int i=1; i<= (int)(xtop_block/speed_block); i++){
            canvas.drawLine(x - 10, base_y_line - i*speed_block*(pixelPerCentimeter ), x + 10, base_y_line - i*speed_block*(pixelPerCentimeter ), paint);
            canvas.drawText((int)(i*speed_block)+"", x + font_offset, base_y_line - i*speed_block*(pixelPerCentimeter ), paint);
        }
        for(int i=1; i< (int)(xbot_block/speed_block); i++){
            canvas.drawLine(x - 10, base_y_line + i*speed_block*(pixelPerCentimeter), x + 10, base_y_line + i*speed_block*(pixelPerCentimeter ), paint);
            canvas.drawText((int)(-i*speed_block)+"", x + font_offset, base_y_line + i*speed_block*(pixelPerCentimeter ), paint);
        }

        // Tick spacing in bitmap columns is 0.2*prf/16, e.g. 50 columns for a PRF of 4000. Ticks
        // run leftwards from the image's right edge, and every fifth one is twice as tall.
        float mini_interval  = .2f * ((PwEcho)data.source).settings.prfs[data.index] * (1/16f);
        float pos = bitmap_w/mini_interval;
        // Horizontal axis along the bottom edge, under the image area only.
        canvas.drawLine(0, h, w, h, paint);
        for(int i=0;i<pos; i++){
            float r_x = w - (i*mini_interval) * ( 1 ) * ((float) w / bitmap_w);
            float r_y = h -10;
            if(i % 5 == 0){
                r_y = h - 20;
            }
            canvas.drawLine(r_x, h, r_x, r_y, paint);
        }
    }

    /**
     * Does not invalidate, so the new baseline shows on the next redraw.
     */
    public void setBaseLineIndex(int baseLineIndex) {
        this.baseLineIndex = baseLineIndex;
    }
}
