/*
 * Draws a stored waterfall frame as a bitmap stretched to fill the view, with optional dashed
 * marker lines and a scale of one-second ticks along the bottom edge. setData converts the frame's
 * image to a bitmap and requests a redraw. onDraw stretches that bitmap, draws the markers and
 * then calls drawTicks, which reads the column dates of the same frame. The columns are
 * right-aligned: the newest column sits at the right edge and older ones extend left, with the
 * last column at date index 100.
 */
package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Date;

import app.common.ColorRes;
import app.dsc.WaterfallFrame;

public class USMotionView extends View {
	protected WaterfallFrame data;

	Bitmap bitmap;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	boolean flipVertical = false;
	protected Bitmap cachedBitmap = null;
	protected boolean showSpacing;
	protected PointF leftMarker;
	protected PointF rightMarker;
	protected float tickMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());

	/**
	 * Static, so every instance shares it. It is reset only while a frame holds fewer than 10
	 * columns, and later frames keep measuring seconds from it.
	 */
	static Date referenceDate;

	private void drawTicks(final Canvas canvas){

		Paint paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);

		canvas.drawLine(0, getHeight()-1, getWidth(), getHeight()-1,paint);

		float minorDivLength = 10;

		// width of 100 columns in the view
		float columnsWidth = bitmap.getWidth();

		// column width
		float columnWidth = getWidth()/columnsWidth;

		//# of columns in whole Wave
		int columns = data.image.getColumns().size();

		if( columns < 1 ) {
			return;
		}

		//check minimal date is == first drawn column
		if(columns < 10) {
			// Index 100 - columns + 1 is the oldest column, the same one that loop index i = 1
			// reads.
			referenceDate = data.image.getDate(100 - columns + 1);
		}
		if( referenceDate == null) {
			return;
		}

		if( columns < 99 ) {
			// Marks where the data starts: a 20 px line at the left edge of the right-aligned
			// columns.
			canvas.drawLine(getWidth() - columns * columnWidth + 0,
					getHeight(),
					getWidth() - columns * columnWidth + 0,
					getHeight() - minorDivLength*2, paint);
		}

		//# of counted seconds
		int seconds = 0;
		// last second offset
		float lastSecondX = 0;

		for(int i = 1; i<columns; i++) {
			//stop at the first column without a date
			if( data.image.getDate( 100 - (columns - i) ) == null ) {
				break;
			}

			int k = 1;
			boolean fullSecond = false;
			//multiply second step...
			while( (i + k) <= columns ) {
				//column closing the second
				Date date0 = data.image.getDate( 100 - (columns - (i + k)) );
				//column before it
				Date date1 = data.image.getDate( 100 - (columns - (i + k - 1)) );
				if( date0 == null ) {
					break;
				}
				float secondDiff = ( (date0.getTime() - (referenceDate.getTime() + seconds * 1000) ) );
				float secondDiff1 = ( (date1.getTime() - (referenceDate.getTime() + seconds * 1000) ) );

				//check second is full in multiplier
				if(	secondDiff >= 1000 ){
					// Steps back one column when the column before is closer to the boundary. For
					// example, neighbours at 900 and 1200 ms give 200 > 100, so the second ends
					// one column earlier.
					if( (secondDiff - 1000) > Math.abs(secondDiff1 - 1000) ) {
						k--;
					}
					fullSecond = true;
					break;
				}
				k++;
			}

			if( fullSecond ) {
				float b = k*columnWidth; //<< this is the second's width...
				float f = (b/5);
				// Ticks are drawn only when the second starts more than 5 px into the view.
				if( getWidth() - columns * columnWidth + lastSecondX > 5 ) {
					float divLength = 10; //10 - start
					// Five ticks split the second into fifths. The fifth, at the end of the
					// second, is 25 px long and the others are 10 px.
					for(int t = 1; t < 6; t++) {
						if( (t % 5) == 0 ) {
							divLength = 25; //25 - end
						}
						canvas.drawLine(getWidth() - columns * columnWidth + lastSecondX + t * f,
								getHeight(),
								getWidth() - columns * columnWidth + lastSecondX + t * f,
								getHeight() - divLength, paint);
					}
				}
				lastSecondX += b;
				seconds++;
				// Together with the loop's own increment, this moves i on by k, to the column that
				// starts the next second.
				i += k-1;
			}

		}
	}

	public USMotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public USMotionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the waterfall of this frame, flipped vertically when the image is.
	 */
	public void setData(WaterfallFrame data, boolean flipVertical) {
		this.data = data;
		this.flipVertical = flipVertical;
		// The width of this bitmap also sets the column width that drawTicks uses.
		bitmap = data.image.toBitmap();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(flipVertical) {
			// Applied before any drawing, so the bitmap, markers and ticks all flip together.
			canvas.scale(1, -1, getWidth() / 2, getHeight() / 2);
		}
		if( bitmap != null ) {
			Matrix matrix = new Matrix();
			float xScale = (float) getWidth() / (float) bitmap.getWidth();
			float yScale = (float) getHeight() / (float) bitmap.getHeight();
			matrix.setScale(xScale, yScale);
			canvas.drawBitmap(bitmap, matrix, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(getResources().getColor(ColorRes.primaryLine));
			DashPathEffect dashPath = new DashPathEffect(new float[]{10,10}, 0);
			paint.setPathEffect(dashPath);
			paint.setStrokeWidth(2);

			//draw the left marker
			if( leftMarker != null ) {
				Path mypath = new Path();
				mypath.moveTo(leftMarker.x,0);
				mypath.lineTo(leftMarker.x,getHeight());
				canvas.drawPath(mypath, paint);
			}
			if( rightMarker != null ) {
				Path mypath = new Path();
				mypath.moveTo(rightMarker.x,0);
				mypath.lineTo(rightMarker.x,getHeight());
				canvas.drawPath(mypath, paint);
			}

			if( showSpacing ) {
				paint.setColor(getResources().getColor(ColorRes.secondaryLine));
				// Uses both markers; the four lines split the gap between them into fifths.
				float w = (rightMarker.x - leftMarker.x);
				float space = w/5;
				for(int i = 1; i<5; i++)
				{
					Path mypath = new Path();
					mypath.moveTo(leftMarker.x + space*i,0);
					mypath.lineTo(leftMarker.x + space*i,getHeight());
					canvas.drawPath(mypath, paint);
				}
			}
			drawTicks(canvas);
		}
	}
}
