package com.mimero.measurekit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * A text note (type 2). startPlacing waits for a tap; the box given by setTextBounds places it,
 * and the note then shows its text in that box.
 */
public class AreaMark extends Mark
{
    protected String text = null;
    protected MeasureMark.Bounds textBounds = null;
    protected float textSize = 24.0f;

    @Override
    public int getType() {
        return 2;
    }

    /**
     * Clears the box, so the note counts as incomplete until setTextBounds gives it a new one.
     */
    public void startPlacing() {
        textBounds = null;
    }

    public boolean isPlaced() {
        return textBounds != null;
    }

    public void setTextBounds(MeasureMark.Bounds bounds) {
        textBounds = bounds;
    }

    public MeasureMark.Bounds getTextBounds() {
        return textBounds;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    @Override
    public boolean isComplete() {
        // Complete once placed, even while the text is still null.
        return isPlaced();
    }

    @Override
    public Mark hitTest(PointF point) {
        MeasureMark.Bounds b = textBounds;
        // Edges count as inside. A note that has not been placed is never hit.
        if (b != null && point.x >= b.x && point.x <= b.x + b.width && point.y >= b.y && point.y <= b.y + b.height) {
            return this;
        }
        return null;
    }

    /**
     * Draws the text line by line from the top of its box, the first baseline one text size down.
     */
    @Override
    public void draw(Canvas canvas) {
        if (textBounds == null || text == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(textSize);
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // With size 24 and a box top of 100, baselines fall at 124, 148, ... Lines are not
            // clipped to the box.
            canvas.drawText(lines[i], textBounds.x, textBounds.y + textSize*(i + 1), paint);
        }
    }
}
