/*
 * Measures the straight distance between two handles and draws it as a dashed line, the two
 * handles, and an icon with a label giving the length in mm. Handles come from addPoint, which
 * fills the start handle first and then the end handle, or from draw, which places any missing
 * handle at a default spot. hitTest stores the grabbed handle in activeHandle and sets touched
 * when the mark's own area is hit, and draw and drawLabel read both to highlight.
 */
package com.mimero.measurekit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class LengthMeasure extends MeasureMark
{
    /**
     * Both stay null until addPoint or the first draw fills them, and getLength returns 0 while
     * either is missing.
     */
    protected MeasureMark.Handle startHandle = null;
    protected MeasureMark.Handle endHandle = null;

    @Override
    public void setBitmaps(Bitmap src, Bitmap dst) {
        super.setBitmaps(src, dst);
    }

    public float getLength() {
        if (startHandle != null && endHandle != null) {
            float deltaX = startHandle.x - endHandle.x;
            float deltaY = startHandle.y - endHandle.y;
            // Euclidean distance in view units times scale, e.g. handles at (0,0) and (30,40) with
            // scale 0.5 give 50 × 0.5 = 25.
            return (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY) * scale;
        }
        return 0.0f;
    }

    public void drawLabel(Canvas canvas) {
        if (touched) {
            Paint brush = new Paint();
            brush.setStyle(Paint.Style.FILL);
            brush.setColor(0x7000FF00);
            Bounds constRect = bounds;
            float x = constRect.x;
            float y = constRect.y;
            float width = constRect.width;
            float height = constRect.height;
            canvas.drawRect(x, y, x + width, y + height, brush);
        }

        Bitmap bmpSrc = USMarkView.getMarkBitmap(markId, false);
        float origWidth = bmpSrc.getWidth();
        float origHeight = bmpSrc.getHeight();
        Matrix mat = new Matrix();
        // Scales the icon to half of iconSize on each axis, e.g. a 128-pixel bitmap with iconSize
        // 64 gets factor 0.25 and comes out 32 pixels wide.
        mat.setScale(
                (Mark.iconSize/origWidth)/2.0f,
                (Mark.iconSize/origHeight)/2.0f);
        Bitmap bmpDst = Bitmap.createBitmap(bmpSrc, 0, 0, (int)origWidth, (int)origHeight, mat, true);
        canvas.drawBitmap(bmpDst, bounds.x, bounds.y, null);

        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(2.0f);
        paint.setTextSize(textSize);

        int resId = Mark.context.getResources().getIdentifier("human_length", "string", Mark.context.getPackageName());
        String lengthLabel = Mark.context.getResources().getString(resId);
        // Rounds to one decimal: 25.04 becomes round(250.4) = 250, then 25.0.
        lengthLabel += ": " + Math.round(getLength() * 10.0f)/10.0f + "mm";
        canvas.drawText(lengthLabel, bounds.x + Mark.iconSize/2.0f, bounds.y + textOffset, paint);
    }

    @Override
    public void reset() {
        activeHandle = null;
        touched = false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // A missing handle gets a default spot an eighth of the view width left or right of
        // centre, on a row set by index; with an 800×800 view and index 0 the handles sit at (300,
        // 300) and (500, 300).
        if (startHandle == null) {
            startHandle = new MeasureMark.Handle(
                    USMarkView.viewWidth/2.0f - USMarkView.viewWidth/8.0f,
                    USMarkView.viewHeight*(index+3)/8.0f,
                    markId);
        }

        if (endHandle == null) {
            endHandle = new MeasureMark.Handle(
                    USMarkView.viewWidth/2.0f + USMarkView.viewWidth/8.0f,
                    USMarkView.viewHeight*(index+3)/8.0f,
                    markId);
        }

        if (startHandle != null && endHandle != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(2.0f);
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);

            // Ten-unit dashes and gaps, starting two units into the pattern.
            float pattern[] = {10.0f, 10.0f, 10.0f, 10.0f};
            paint.setPathEffect(new DashPathEffect(pattern, 2.0f));

            Path path = new Path();
            path.moveTo(startHandle.x, startHandle.y);
            path.lineTo(endHandle.x, endHandle.y);
            canvas.drawPath(path, paint);
        }

        if (startHandle != null) {
            startHandle.draw(canvas, startHandle == activeHandle ? true : false);
        }

        if (endHandle != null) {
            endHandle.draw(canvas, endHandle == activeHandle ? true : false);
        }

        drawLabel(canvas);
    }

    @Override
    public void addPoint(PointF pt) {
        // The first point sets the start handle and the second sets the end handle; any later
        // point is ignored and leaves activeHandle as it was.
        if (startHandle == null) {
            startHandle = new MeasureMark.Handle(pt.x, pt.y, markId);
        }
        else {
            if (endHandle != null) {
                return;
            }
            endHandle = new MeasureMark.Handle(pt.x, pt.y, markId);
        }
        activeHandle = null;
    }

    @Override
    public MeasureMark.Handle getActiveHandle() {
        return activeHandle;
    }

    @Override
    public Mark hitTest(PointF point) {
        // The end handle is tested first, so where the two handles overlap a touch grabs the end
        // handle.
        if (endHandle != null) {
            activeHandle = endHandle.hitTest(point);
            if (activeHandle != null) {
                return this;
            }
        }

        if (startHandle != null) {
            activeHandle = startHandle.hitTest(point);
            if (activeHandle != null) {
                return this;
            }
        }

        // Reached only when no handle was hit; a miss clears both the grabbed handle and touched,
        // while a handle hit above leaves touched unchanged.
        boolean result = super.isInside(point);
        if (result) {
            touched = true;
        }
        else {
            activeHandle = null;
            touched = false;
        }

        return result ? this : null;
    }

    @Override
    public boolean isComplete() {
        // Because draw creates default handles, this is true after the first draw even if addPoint
        // was never called.
        return startHandle != null && endHandle != null;
    }
}
