/*
 * Abstract base of the type-1 measurement marks: it holds a label box and slot index set by
 * setBounds, the scale and unit settings, and a polyline of touch points that grows by addPoint
 * until finish marks it complete. hitTest on the label box sets the touched flag, and draw uses
 * that flag to pick the plain or selected icon shown in the box's corner. Handles are separate hit
 * targets that subclasses such as NeedleMark test and then store in activeHandle. The many is*
 * predicates all return false here and are overridden by subclasses, for example isArc, isTrace
 * and isNeedle.
 */
package com.mimero.measurekit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A measurement (type 1). It has a label box in the stack laid out by ShapeGroup, handles that can
 * be hit and dragged, and a polyline of the points added by touch.
 */
public abstract class MeasureMark extends Mark implements MarkItem
{
    /**
     * A rectangle; x and y are its top-left corner.
     */
    public static class Bounds
    {
        public float x;
        public float y;
        public float width;
        public float height;

        public Bounds(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        // The same width, moved by dx and dy, with a new height.
        public Bounds derive(float dx, float dy, float height) {
            // Example: (10, 20, 100, 30).derive(0, 30, 40) gives (10, 50, 100, 40), the next slot
            // directly below.
            return new Bounds(x + dx, y + dy, width, height);
        }
    }

    /**
     * A draggable point, drawn with the icon of its mark id.
     */
    public static class Handle
    {
        public float x;
        public float y;
        public int id;

        public Handle(float x, float y, int id) {
            this.x = x;
            this.y = y;
            this.id = id;
        }

        // A touch within half an icon of the point hits it.
        public Handle hitTest(PointF point) {
            // Squared distances avoid a square root; a touch exactly on the circle still hits.
            // With iconSize 48, r is 24, so a touch 10 px right and 10 px down (200 <= 576) hits.
            float dx = point.x - x;
            float dy = point.y - y;
            float r = Mark.iconSize/2.0f;
            return dx*dx + dy*dy <= r*r ? this : null;
        }

        public void draw(Canvas canvas, boolean active) {
            // The icon is drawn as a square of side iconSize/2 centred on the point, so the hit
            // circle reaches twice as far as the drawn icon. getMarkBitmap reads Mark.context, so
            // a USMarkView must have been constructed before any handle is drawn.
            float r = Mark.iconSize/4.0f;
            Bitmap icon = USMarkView.getMarkBitmap(id, active);
            if (icon != null) {
                canvas.drawBitmap(icon, null, new RectF(x - r, y - r, x + r, y + r), null);
            }
        }
    }

    /**
     * Until setBounds runs, this zero-size box at the origin matches only the point (0, 0).
     */
    protected Bounds bounds = new Bounds(0, 0, 0, 0);
    protected int index = 0;
    protected int markId = 0;
    protected float scale = 1.0f;
    protected float velocityScale = 1.0f;
    protected float timeScale = 1.0f;
    protected int unit = 0;
    protected int multiple = 1;
    protected int style = 0;
    protected boolean touched = false;
    protected boolean selected = false;
    protected boolean finished = false;
    protected Handle activeHandle = null;
    /**
     * Read from Mark.iconSize when the mark is built; USMarkView.init changes iconSize, so a mark
     * built earlier keeps the old half size until setBounds resets both values.
     */
    protected float textSize = Mark.iconSize/2.0f;
    protected float textOffset = Mark.iconSize/2.0f;
    protected Bitmap icon = null;
    protected Bitmap selectedIcon = null;
    protected ArrayList<PointF> points = new ArrayList<PointF>();

    @Override
    public int getType() {
        return 1;
    }

    public void setId(int id) {
        markId = id;
    }

    public int getId() {
        return markId;
    }

    // The icon of a mark is the glyph of its id (0 to 3).
    public int getIconType() {
        return markId;
    }

    public void setBitmaps(Bitmap src, Bitmap dst) {
        icon = src;
        selectedIcon = dst;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setVelocityScale(float velocityScale) {
        this.velocityScale = velocityScale;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // The height of the label slot, the height of ShapeGroup's default rectangle.
    public float getHeight() {
        return ShapeGroup.defaultRect.height;
    }

    public void setBounds(Bounds bounds, int index) {
        // The box is stored by reference, so later edits to that Bounds object also move this
        // mark.
        this.bounds = bounds;
        this.index = index;
        textSize = Mark.iconSize/2.0f;
        textOffset = Mark.iconSize/2.0f;
    }

    @Override
    public Bounds getBounds() {
        return bounds;
    }

    public boolean isInside(PointF point) {
        // A null box never matches; all four edges count as inside.
        return bounds != null && point.x >= bounds.x && point.x <= bounds.x + bounds.width
                && point.y >= bounds.y && point.y <= bounds.y + bounds.height;
    }

    public Handle getActiveHandle() {
        return activeHandle;
    }

    public void addPoint(PointF pt) {
        // The point is copied, so the caller can reuse its PointF without moving the mark.
        points.add(new PointF(pt.x, pt.y));
    }

    public ArrayList<PointF> getPoints() {
        // The live list is returned: changes made by callers show up in the next draw.
        return points;
    }

    public void finish() {
        finished = true;
    }

    @Override
    public boolean isComplete() {
        // False until finish is called, unlike Mark's default of true, so an unfinished stroke
        // reports itself as still being drawn.
        return finished;
    }

    public void reset() {
        // Clears only the touch state; the points and the finished flag stay.
        activeHandle = null;
        touched = false;
        selected = false;
    }

    // A hit on the label box touches the mark.
    @Override
    public Mark hitTest(PointF point) {
        // Every call overwrites touched, so a miss also removes an earlier highlight.
        touched = isInside(point);
        return touched ? this : null;
    }

    /**
     * Draws the polyline of the added points, and the mark's icon in its label box.
     */
    @Override
    public void draw(Canvas canvas) {
        // With no points, neither the line nor the label icon is drawn, even if a box has been
        // set.
        if (points.isEmpty()) {
            return;
        }
        Paint paint = new Paint();
        paint.setStrokeWidth(2.0f);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        // With a single point the path only moves there, so no segment is visible.
        path.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }
        canvas.drawPath(path, paint);

        // The highlighted icon follows touched (the last hitTest), not the selected flag.
        Bitmap bmp = touched && selectedIcon != null ? selectedIcon : icon;
        if (bmp != null) {
            float half = Mark.iconSize/2.0f;
            // The icon fills the top-left square of the label, iconSize/2 on a side; with iconSize
            // 48, that is 24 by 24 px at (bounds.x, bounds.y).
            canvas.drawBitmap(bmp, null, new RectF(bounds.x, bounds.y, bounds.x + half, bounds.y + half), null);
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHighlighted() {
        return touched;
    }

    public boolean isActive() {
        return activeHandle != null;
    }

    // The label box shows the clear button of a selected mark.
    public boolean isRemovable() {
        return true;
    }

    public boolean isNeedle() { return false; }
    public boolean isArc() { return false; }
    public boolean isImmediate() { return false; }
    public boolean isScalable() { return false; }
    public boolean isDraggable() { return false; }
    public boolean isVisible() { return false; }
    public boolean isResizable() { return false; }
    public boolean isLocked() { return false; }
    public boolean isHidden() { return false; }
    public boolean isEditable() { return false; }
    public boolean isDistance() { return false; }
    public boolean isAngle() { return false; }
    public boolean isArea() { return false; }
    public boolean isPerimeter() { return false; }
    public boolean isRatio() { return false; }
    public boolean isVolume() { return false; }
    public boolean isTrace() { return false; }
    public boolean isTextual() { return false; }
    public boolean isCircle() { return false; }
    public boolean isPolygon() { return false; }
    public boolean isRect() { return false; }
    public boolean isCurve() { return false; }
    public boolean isLine() { return false; }
    public boolean isPoint() { return false; }
    public boolean isLabel() { return false; }
    public boolean isEllipse() { return false; }
    public boolean isSpline() { return false; }
    public boolean isCross() { return false; }
}
