/*
 * Draws a spectral Doppler trace with a velocity scale on the right and time ticks along the
 * bottom. setSession stores the payload and derives valueRange from the pulsed-wave settings.
 * onDraw decodes a bitmap from the payload bytes, stretches it into all but the rightmost 160 px,
 * and draws the baseline, the cm/s scale and the ticks over it. baseLineIndex places the baseline
 * in quarters of the height, so the default of 2 puts it at mid-height.
 */
package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calnozo.wirelessusg.MyApplication;

import app.common.DicomPayload;
import app.core.BitmapLoader;
import app.dsc.FilterSettings;

public class USPWExMotionView extends View 
{
	public USPWExMotionView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public USPWExMotionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private float textSize = 16 * MyApplication.getDensity();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	protected float valueRange;

	protected int[] taMeanData;

	protected DicomPayload session = null;

	/**
	 * 要繪製第幾條澤線
	 */
	private int baseLineIndex = 2;


	public int getBaseLineIndex() {
		return baseLineIndex;
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		if( session != null )
		{

			FilterSettings pwData = (FilterSettings)session.sessionContext.tags.get("pw_data");

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2);

			int w = getWidth() - 160;
			int h = getHeight();

			// An index of 0 is passed to the loader as 4; other values are passed on unchanged.
			Bitmap bmp = BitmapLoader.load(session.payloadBytes,baseLineIndex == 0 ? 4:getBaseLineIndex());

			float xScale = (float)w / (float)bmp.getWidth();
			float yScale = (float)h / (float)bmp.getHeight();
			Matrix m = new Matrix();
			m.setScale(xScale, yScale);
			canvas.drawBitmap(bmp, m, paint);

			// Y of the zero-velocity baseline. For example, index 2 on a 400 px view gives 200.
			float sampleMin = baseLineIndex * h / 4.0f;

			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(textSize);
			//Draw Base line
			canvas.drawLine(0, baseLineIndex * h / 4.0f, w + 40, baseLineIndex * h / 4.0f, paint);

			//Unit
			canvas.drawText("cm/s" , w + 50, sampleMin, paint);

			// Half the height spans valueRange, so the full height covers twice that.
			float pixelPerCMPersec = h / 2.0f / valueRange ;
			float[] axis = { 2, 4, 10, 20, 50, 100, 200, 500, 1000, 5000 };				//major tick steps in cm/s
			float[] axisSep = { 1, 2, 5, 10, 10, 20, 50, 100, 200, 500 };					//minor tick steps in cm/s
			float wholeAxis = 10;
			float deltaAxis = 5;
			// Picks the first major step that splits valueRange into at most three parts, along
			// with its minor step. For example, valueRange 30.8 gives 20 and 10. If no step fits,
			// the major step ends at 5000 and the minor step stays 5.
			for(int u = 0 ; u < 10 ; u++)
			{
				wholeAxis = axis[u];
				if( (valueRange / wholeAxis) <= 3.0 )
				{
					deltaAxis = axisSep[u];
					break;
				}
			}
			float baseLine =  w + 30;
			float f = 10;


			// The velocity span above the baseline is baseLineIndex/4 of twice valueRange, and the
			// span below is the rest. With index 2 and 30.8, each side holds 30.8, which gives
			// three minor ticks per side.
			int cntPlusAxis  =  (int)( (baseLineIndex / 4.0f * valueRange * 2.0f) / deltaAxis );
			int cntNegAxis = (int)( (valueRange * (1.0f - baseLineIndex / 4.0f) * 2.0f) / deltaAxis );

			//+
			for(int j = 1; j <= cntPlusAxis; j++)
			{
				int val = j;
				float axisVal = val * deltaAxis;

				canvas.drawLine(baseLine-f/2, sampleMin  - (axisVal * pixelPerCMPersec) , baseLine+f/2,  sampleMin  - (axisVal * pixelPerCMPersec), paint);
			}
			//-
			for(int j = 1; j <= cntNegAxis; j++)
			{
				int val = j;
				float axisVal = (val * deltaAxis * pixelPerCMPersec);

				canvas.drawLine(baseLine-f/2, sampleMin  + axisVal , baseLine+f/2,  sampleMin  + axisVal, paint);
			}

			//+
			cntPlusAxis  =  (int)( (baseLineIndex / 4.0f * valueRange * 2.0f) / wholeAxis );
			cntNegAxis = (int)( (valueRange * (1.0f - baseLineIndex / 4.0f) * 2.0f) / wholeAxis );
			// Major ticks are twice as wide and carry labels 30 px to the right of the axis, with
			// negative values below the baseline.
			f = 2 * f;
			
			for(int j = 1; j <= cntPlusAxis; j++)
			{
				int val = j;
				float axisVal = val * wholeAxis;

				canvas.drawLine(baseLine-f/2, sampleMin  - (axisVal * pixelPerCMPersec) , baseLine+f/2,  sampleMin  - (axisVal * pixelPerCMPersec), paint);
				canvas.drawText("" + (int)axisVal, baseLine+30, sampleMin  - (axisVal * pixelPerCMPersec), paint);
			}
			//-
			for(int j = 1; j <= cntNegAxis; j++)
			{
				int val = j;
				float axisVal = (val * wholeAxis * pixelPerCMPersec);

				canvas.drawLine(baseLine-f/2, sampleMin  + axisVal , baseLine+f/2,  sampleMin  + axisVal, paint);
				canvas.drawText("" + (int)(-val * wholeAxis), baseLine+30, sampleMin + axisVal, paint);
			}

			// Ticks step leftwards from the right edge of the image every samplesPerSec bitmap
			// columns, scaled by xScale. The count is the bitmap width divided by that step,
			// rounded up, and every fifth tick is 20 px instead of 10. A PRF of 4000 gives a step
			// of 100 columns.
			float samplesPerSec = (0.2f * (pwData.prf / 8.0f));
			float pxPerSec = bmp.getWidth() / samplesPerSec;

			for(int i = 0; i < pxPerSec; i++)
			{
				boolean major = (i % 5) == 0;
				float tic = major ? 20 : 10;
				canvas.drawLine( w - i * samplesPerSec * xScale, h, w - i * samplesPerSec * xScale, h-tic, paint);
			}

		}
	}

	/**
	 * Shows the spectrum of this frame. Half the height spans the Nyquist velocity
	 * c * PRF / (4 f0 cos(angle)) in cm/s.
	 */
	public void setSession(DicomPayload session) {
		this.session = session;
		FilterSettings pw = (FilterSettings) session.sessionContext.tags.get("pw_data");
		// For example, PRF 4000, f0 5 and angle 0 give 4000 × 154000 / (5e6 × 4) = 30.8.
		valueRange = pw.prf * 154e3f / (pw.f0 * 1e6f * 4 * (float) Math.cos(Math.PI * pw.angle / 180));
		invalidate();
	}

	public void setTaMeanData(int[] taMeanData) {
		// Compared by reference, so passing the same array object again does not redraw.
		if (this.taMeanData != taMeanData) {
			this.taMeanData = taMeanData;
			invalidate();
		}
	}

	public void setBaseLineIndex(int baseLineIndex) {
		// Does not request a redraw; the new baseline appears on the next draw.
		this.baseLineIndex = baseLineIndex;
	}
}
