/*
 * Draws an optional scaled bitmap and a green outline over a colour region, either as a four-sided
 * frame or as a sector. In line mode the outline is four straight edges through the corner points.
 * In sector mode it is two straight sides plus two arcs centred on centerPoint. Callers supply the
 * bitmap and scale with setBitmapScale and the corners with setPoints or setPointsWithMode, which
 * both redraw. setCenterPoint must be called before a sector is drawn. setCenterPoint and
 * setSizeState do not redraw, so their change shows on the next redraw.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// 矩形或扇形彩色畫面顯示相關 view class
public class USColorView extends View {
    /**
     * Drawn first in onDraw through matrix; while null only the outline is drawn.
     */
    Bitmap image;
    Matrix matrix = new Matrix();
    sdk.ultrasound.core.ViewTransform.Vec2 [] points = new sdk.ultrasound.core.ViewTransform.Vec2[4];

    /**
     * Set by setSizeState; when true, onDraw adds a square handle at each of the four corners.
     */
    private boolean showHandles = false;
    /**
     * True draws four straight edges; false replaces the A–B and C–D edges with arcs around
     * centerPoint.
     */
    protected boolean useLines;

    /**
     * Corner points; setPointsWithMode stores the caller's objects, so later changes to them show
     * on the next redraw.
     */
    protected sdk.ultrasound.core.ViewTransform.Vec2  pointA;
    protected sdk.ultrasound.core.ViewTransform.Vec2 pointB;
    protected sdk.ultrasound.core.ViewTransform.Vec2  pointC;
    protected sdk.ultrasound.core.ViewTransform.Vec2 pointD;
    /**
     * Centre shared by both arcs in sector mode; it is not used in line mode.
     */
    protected sdk.ultrasound.core.ViewTransform.Vec2 centerPoint;

    /**
     * Every constructor allocates the five points so onDraw never meets a null point before
     * setPoints is called.
     */
    public USColorView(Context context) {
        super(context);

        pointA = new  sdk.ultrasound.core.ViewTransform.Vec2();
        pointB = new  sdk.ultrasound.core.ViewTransform.Vec2();
        pointC = new  sdk.ultrasound.core.ViewTransform.Vec2();
        pointD = new  sdk.ultrasound.core.ViewTransform.Vec2();
        centerPoint = new sdk.ultrasound.core.ViewTransform.Vec2();
    }

    public USColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointA = new  sdk.ultrasound.core.ViewTransform.Vec2();
        pointB = new  sdk.ultrasound.core.ViewTransform.Vec2();
        pointC = new  sdk.ultrasound.core.ViewTransform.Vec2();
        pointD = new  sdk.ultrasound.core.ViewTransform.Vec2();
        centerPoint = new sdk.ultrasound.core.ViewTransform.Vec2();
    }

    public USColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pointA = new  sdk.ultrasound.core.ViewTransform.Vec2();
        pointB = new  sdk.ultrasound.core.ViewTransform.Vec2();
        pointC = new  sdk.ultrasound.core.ViewTransform.Vec2();
        pointD = new  sdk.ultrasound.core.ViewTransform.Vec2();
        centerPoint = new sdk.ultrasound.core.ViewTransform.Vec2();
    }

    /**
     * Replaces the bitmap and resets matrix to a pure scale (no translation), so the image is
     * drawn from the view's top-left corner.
     */
    public void setBitmapScale(Bitmap bm, float sx, float sy) {
        image = bm;

        matrix.setScale(sx, sy);
        invalidate();
    }

    public void setCenterPoint(sdk.ultrasound.core.ViewTransform.Vec2 point) {
        centerPoint = point;
    }

    /**
     * Draws the arc from endPoint's angle to startPoint's angle around arcCenter, with the radius
     * taken from endPoint alone. Example: centre (0,0), endPoint (10,0), startPoint (0,10) gives r
     * 10, start 0°, end 90° and sweep 90°. In the y-down canvas this runs from the right to the
     * bottom.
     */
    protected void drawArcSegment(
            sdk.ultrasound.core.ViewTransform.Vec2 arcCenter,
            sdk.ultrasound.core.ViewTransform.Vec2 startPoint,
            sdk.ultrasound.core.ViewTransform.Vec2 endPoint,
            Canvas canvas)
    {
        float r = (float)Math.sqrt(
                (endPoint.x - arcCenter.x) * (endPoint.x - arcCenter.x) +
                        (endPoint.y - arcCenter.y) * (endPoint.y - arcCenter.y));

        RectF arcRect = new RectF(
                arcCenter.x - r, arcCenter.y - r, arcCenter.x - r + 2 * r, arcCenter.y - r + 2 * r);

        // asin only covers -90° to 90°, so points left of the centre are mirrored to π minus that
        // angle; e.g. (-10,0) gives asin 0, then π, then 180°. Angles therefore fall between -90°
        // and 270°.
        float startDeg = (float) Math.asin((endPoint.y - arcCenter.y) / r);
        startDeg = endPoint.x - arcCenter.x < 0 ? (float) Math.PI - startDeg : startDeg;
        startDeg = startDeg / (float)Math.PI * 180;

        float endDeg = (float) Math.asin((startPoint.y - arcCenter.y) / r);
        endDeg = startPoint.x - arcCenter.x < 0 ? (float) Math.PI - endDeg : endDeg;
        endDeg = endDeg / (float)Math.PI * 180;

        // A start of -80° and an end of 260° give 340°, which is wrapped to -20° so the short way
        // round is drawn.
        float sweepDeg = (endDeg - startDeg);
        sweepDeg = sweepDeg > 300 ? (sweepDeg - 360) : sweepDeg;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(getResources().getColor(R.color.colorGreenDark));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5);

        canvas.drawArc(arcRect, startDeg, sweepDeg, false, p);
    }

    public void setPoints(
            sdk.ultrasound.core.ViewTransform.Vec2 pointA, sdk.ultrasound.core.ViewTransform.Vec2 pointB,
            sdk.ultrasound.core.ViewTransform.Vec2 pointC, sdk.ultrasound.core.ViewTransform.Vec2 pointD)
    {
        // The default is straight-line mode.
        setPointsWithMode(pointA, pointB, pointC, pointD,true);
    }

    public void setPointsWithMode(
            sdk.ultrasound.core.ViewTransform.Vec2 pointA, sdk.ultrasound.core.ViewTransform.Vec2 pointB,
            sdk.ultrasound.core.ViewTransform.Vec2 pointC, sdk.ultrasound.core.ViewTransform.Vec2 pointD,
        boolean useLines
    ) {
        this.useLines = useLines;
        this.pointA = pointA;
        this.pointB = pointB;
        this.pointC = pointC;
        this.pointD = pointD;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is drawn first so the outline and handles stay on top of it.
        if (image != null) {
            canvas.drawBitmap(image, matrix, null);
        }

        final Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(5);
        p.setColor(getResources().getColor(R.color.colorGreenDark));

        // A–C and B–D are the sides; A–B and C–D close the frame.
        if(useLines) {
            canvas.drawLine(pointA.x, pointA.y, pointC.x, pointC.y, p);
            canvas.drawLine(pointB.x, pointB.y, pointD.x, pointD.y, p);
            canvas.drawLine(pointA.x, pointA.y, pointB.x, pointB.y, p);
            canvas.drawLine(pointC.x, pointC.y, pointD.x, pointD.y, p);
        } else {
            // draw color frame
            canvas.drawLine(pointA.x, pointA.y, pointC.x, pointC.y, p);
            canvas.drawLine(pointB.x, pointB.y, pointD.x, pointD.y, p);

            // draw arc segments
            drawArcSegment(centerPoint, pointA, pointB, canvas);
            // The second arc joins C and D around the same centre, so C and D should lie on one
            // circle about centerPoint.
            drawArcSegment(centerPoint, pointC, pointD, canvas);
        }

        // draw handles
        if (showHandles) {
            // Handles use a thinner stroke; the paint is shared with the outline drawn above.
            p.setStrokeWidth(2);
            // Half the side length, so each handle is a 20 px square centred on its corner.
            int handleSize = 10;

            sdk.ultrasound.core.ViewTransform.Vec2[] pointsList = {pointA, pointB, pointC, pointD};

            for (int i = 0; i < 4; i++) {
                // Top-left corner of the handle; e.g. corner (100,50) gives (90,40), and the
                // square runs to (110,60).
                sdk.ultrasound.core.ViewTransform.Vec2 vec2 = new sdk.ultrasound.core.ViewTransform.Vec2(
                        pointsList[i].x - handleSize, pointsList[i].y - handleSize);

                sdk.ultrasound.core.ViewTransform.Vec2 vecA = new sdk.ultrasound.core.ViewTransform.Vec2(vec2.x, vec2.y + 2 * handleSize);
                sdk.ultrasound.core.ViewTransform.Vec2 vecB = new sdk.ultrasound.core.ViewTransform.Vec2(vec2.x + 2 * handleSize, vec2.y + 2 * handleSize);
                sdk.ultrasound.core.ViewTransform.Vec2 vecC = new sdk.ultrasound.core.ViewTransform.Vec2(vec2.x + 2 * handleSize, vec2.y);

                // The four sides run top-left, bottom-left, bottom-right, top-right, then back to
                // the start.
                canvas.drawLine(vec2.x, vec2.y, vecA.x, vecA.y, p);
                canvas.drawLine(vecA.x, vecA.y, vecB.x, vecB.y, p);
                canvas.drawLine(vecB.x, vecB.y, vecC.x, vecC.y, p);
                canvas.drawLine(vecC.x, vecC.y, vec2.x, vec2.y, p);
            }
        }
    }

    /**
     * Stores the flag only; call invalidate for the handles to appear or disappear at once.
     */
    public void setSizeState(boolean showHandles) {
        this.showHandles = showHandles;
    }
}
