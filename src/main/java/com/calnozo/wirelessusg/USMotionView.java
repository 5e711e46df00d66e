/*
 * Displays a scrolling motion-mode strip held in a DataSeries buffer, stretched to fill the view.
 * setData takes the buffer's bitmap and the flip flag and redraws. onDraw draws the bitmap, dashed
 * green vertical lines at startPoint and endPoint, optional yellow dividers between them, and time
 * ticks along the bottom. drawTicks walks the buffer's sample timestamps and places a major tick
 * each time one more second has passed since a shared start time, with four minor ticks between
 * major ticks. Nothing past super.onDraw is drawn while there is no bitmap.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Date;

public class USMotionView extends View {
    Bitmap backgroundBitmap;
    /**
     * When true, onDraw flips the whole drawing vertically about the view centre.
     */
    boolean reversed = false;
    protected sdk.ultrasound.core.ViewTransform.Vec2 startPoint;
    protected sdk.ultrasound.core.ViewTransform.Vec2 endPoint;
    protected Bitmap cachedBitmap = null;
    protected float tickSpacing = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10,
            getResources().getDisplayMetrics());

    /**
     * When true, onDraw reads startPoint and endPoint without null checks, so both must be set.
     */
    protected boolean showDividers;
    protected sdk.ultrasound.core.DataSeries series;

    public USMotionView(Context context) {
        super(context);
    }

    public USMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USMotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Static, so every instance shares one time base; it is updated only while the series holds
     * fewer than 10 samples and is kept after that.
     */
    static Date startTime;

    private void drawTicks(Canvas canvas) {

        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawLine(0, getHeight()-1,getWidth(),getHeight()-1,paint);

        float xx = 0.0f;

        final float displayWidth = (float)backgroundBitmap.getWidth();

        // View pixels per bitmap column; each sample is treated as one column, so a 100-column
        // bitmap in a 500 px view gives 5 px per sample.
        final float pixelToDisplayWidth = ((float)getWidth()) / displayWidth;

        int tenTickCount = 0;

        int seriesCount = this.series.buffer.getEntries().size();

        // An empty series gets only the baseline drawn above.
        if(seriesCount < 1)
        {
            return;
        }

        // with few samples the time base is the oldest stored sample
        if (seriesCount < 10) {
            // Slots are read counting back from 100; with 5 samples this takes slot 96, the oldest
            // slot the loops below read.
            startTime = this.series.buffer.getTime(100 - seriesCount + 1);
        }

        if(startTime == null)
        {
            return;
        }

        // Marks the x of the oldest sample, e.g. 500 − 50·5 = 250 for 50 samples at 5 px each; the
        // mark is 20 px tall and is skipped at 99 or more samples.
        if(seriesCount < 99) {
            canvas.drawLine(getWidth() - seriesCount * pixelToDisplayWidth + xx, getHeight(), getWidth() - seriesCount * pixelToDisplayWidth + xx, getHeight() - 20, paint);
        }

        // i is the sample where the current second begins; the inner loop scans k samples forward
        // until one lies a full second past that second's start.
        for (int i = 1; i < seriesCount; i++) {
            Date rcvTimeBegin = this.series.buffer.getTime(100-(seriesCount - i));

            if(rcvTimeBegin == null)
            {
                break;
            }

            for (int k = 1; k <= seriesCount - i; k++) {

                Date rcvTimeEnd = this.series.buffer.getTime(100 - (seriesCount - i - k));
                Date rcvTimePrev = this.series.buffer.getTime(100 - (seriesCount - i - k + 1));

                if (rcvTimeEnd == null) {
                    break;
                }

                // Milliseconds from the start of the current second to sample k (delta) and to the
                // sample before it (timeDiff).
                float delta = rcvTimeEnd.getTime() - startTime.getTime() - tenTickCount*1000;
                float timeDiff = rcvTimePrev.getTime() - startTime.getTime() - tenTickCount*1000;

                if(delta >= 1000) {
                    // The tick goes on whichever of the two samples is nearer to 1000 ms. Example:
                    // with the previous sample at 990 and this one at 1030, 30 > 10, so k drops by
                    // one and the earlier sample is used.
                    if ((delta - 1000) > Math.abs(timeDiff - 1000))
                        k = k - 1;

                    float k_xx = k * pixelToDisplayWidth;

                    float minorDivider = 5;

                    // The second's span is split into fifths; only j = 5, on the second boundary,
                    // gets the 25 px length, and the other ticks get 10 px.
                    float minorDividerWidth = k_xx / minorDivider;

                    float tickLength = 10;

                    // 只有這裡有小刻度線
                    if((getWidth() - seriesCount * pixelToDisplayWidth + xx > 5))
                    {
                        for (int j = 1; j < 6; j++) {
                            if (j % 5 == 0) tickLength = 25;
                            canvas.drawLine(getWidth() - seriesCount * pixelToDisplayWidth + xx + j * minorDividerWidth, getHeight(), getWidth() - seriesCount * pixelToDisplayWidth + xx + j * minorDividerWidth, getHeight() - tickLength, paint);
                        }
                    }

                    // xx moves to the next second's start, and i jumps so the outer i++ lands on
                    // that second's first sample.
                    xx += k_xx;

                    tenTickCount++;

                    i += k - 1;

                    break;
                }
            }
        }
    }

    /**
     * A null series clears the bitmap, so onDraw then draws nothing further.
     */
    public void setData(sdk.ultrasound.core.DataSeries series, boolean reversed) {
        this.series = series;
        this.reversed = reversed;
        if (this.series != null) {
            backgroundBitmap = this.series.buffer.getBitmap();
            invalidate();
        } else {
            backgroundBitmap = null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The flip is applied before any drawing, so the bitmap, lines and ticks are all flipped.
        if (reversed) {
            canvas.scale(1, -1, getWidth() / 2, getHeight() / 2);
        }

        if (backgroundBitmap != null) {
            Matrix matrix = new Matrix();
            int viewHeight = getHeight();

            // Width and height are scaled separately, so the bitmap fills the view even if that
            // distorts its aspect ratio.
            matrix.setScale((float) getWidth() / (float) backgroundBitmap.getWidth(),
                    (float) viewHeight / (float) backgroundBitmap.getHeight());

            canvas.drawBitmap(backgroundBitmap, matrix, null);

            // Green line
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setColor(getResources().getColor(R.color.colorGreenDark));
            p.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            p.setStrokeWidth(2);

            if (startPoint != null) {
                Path pathA = new Path();
                pathA.moveTo(startPoint.x, 0);
                pathA.lineTo(startPoint.x, getHeight());
                canvas.drawPath(pathA, p);
            }

            if (endPoint != null) {
                Path pathB = new Path();
                pathB.moveTo(endPoint.x, 0);
                pathB.lineTo(endPoint.x, getHeight());
                canvas.drawPath(pathB, p);
            }

            if (showDividers) {
                p.setColor(getResources().getColor(R.color.colorYellowDark));
                final float DIVIDER_COUNT = 5;
                // Five equal parts; e.g. start 100 and end 350 give 50, so dividers fall at 150,
                // 200, 250 and 300.
                float spacing = (endPoint.x - startPoint.x) / DIVIDER_COUNT;

                for (int i = 1; i <= 4; i++) {
                    Path dividerPath = new Path();
                    dividerPath.moveTo(startPoint.x + i * spacing, 0);
                    dividerPath.lineTo(startPoint.x + i * spacing, getHeight());
                    canvas.drawPath(dividerPath, p);
                }
            }

            // Ticks need the bitmap's width, so they are drawn only inside this branch.
            drawTicks(canvas);
        }
    }
}
