/*
 * Draws a vertical ruler along the left edge of the view, with triangle markers placed along it.
 * The ruler uses long labelled ticks and short plain ticks in turn, and their spacing follows
 * `scale`. A value v in `values` is drawn at height v / `scale`, so the markers line up with the
 * labels. `applyScale` and `setScale` change the spacing, and `setRevert` mirrors the whole
 * drawing top to bottom.
 */
package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.calnozo.wirelessusg.MyApplication;

public class USScaleView extends View {
	protected int lineColor;
	/**
	 * Value units per pixel. A value v is drawn at y = v / `scale`, and the ticks are 5 / `scale`
	 * pixels apart.
	 */
	public double scale=0.2;
	private float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
			MyApplication.getInstance().getResources().getDisplayMetrics());

	protected float[] values;
	/**
	 * When true, `onDraw` mirrors the canvas vertically about its centre before drawing anything.
	 */
	Boolean revert=false;
	
	/**
	 * Without force the new scale is only stored and shows on the next redraw, which is triggered
	 * elsewhere.
	 */
	public void applyScale(float s, boolean force){
		scale=s;
        if(force){
        	this.invalidate();
        }
	}
	public USScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public USScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	if(revert){
    		canvas.scale(1, -1, this.getWidth()/2, this.getHeight()/2);
    	}
    	float w = this.getWidth();
        float h = this.getHeight();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawLine(0.0f, 0.0f, 0.0f, h, paint);
        int index = 0;
        
        float step=1;
        // h cancels out, so vStep is 5 / `scale`. At the default 0.2 a tick falls every 25 px and
        // a label every 50 px.
        float vStep=(float) (5*(h/ (scale * h)));
        boolean big = true;
        int n=0;
        // Ticks start at y = 1 and alternate big, small, big. The label n*10 therefore sits at
        // about y = 1 + 10n / `scale`, which is the same place a marker for the value n*10 would
        // go.
        for(float i=step;i<=h;i+=vStep){
          if(big){
            float x = w / 3.0f ;
        	canvas.drawLine(0, i, x, i, paint);
        	paint.setTextSize(6 * MyApplication.getScaledDensity());
        	canvas.drawText(String.valueOf(n*10), x + 2, i + strokeWidth, paint);
        	big = false;
        	n++;
          }else{
            float x = w / 3.0f * 0.6f ;
            canvas.drawLine(0, i, x, i, paint);
            big = true;
        }
        }
        // Triangle markers for the values
        paint.setColor(lineColor);
        if(values!=null)
      	while (index < values.length) {
      		// Zero entries are skipped, so a value of 0 never gets a marker.
      		if (values[index] != 0) {
      			Path path = new Path();
      			// The triangle's tip touches the ruler at x = 0, and its base is 8 dp to the right
      			// and 12 dp tall.
      			path.moveTo(0, (float) (values[index]/scale));
      			path.lineTo(8* MyApplication.getDensity(), (float) (values[index]/scale-6* MyApplication.getDensity()));
      			path.lineTo(8* MyApplication.getDensity(), (float) (values[index]/scale+6* MyApplication.getDensity()));
      			path.close();
      			canvas.drawPath(path, paint);
      			
      		}
      		index++;
      	}
      	
      }
    public void setRevert(Boolean r){
    	revert=r;
    }
    public void setScale(float s){
       this.applyScale(s, true);
    }
}
