package com.mimero.measurekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * The base of every mark. Type 1 is a measurement (MeasureMark), type 2 an annotation (AreaMark).
 */
public abstract class Mark
{
    /**
     * Static, so one value is shared by every mark.
     */
    public static Context context = null;
    /**
     * Sets the handle hit radius (half of this), the handle size and the label text size in
     * MeasureMark.
     */
    public static float iconSize = 48.0f;

    public int getType() {
        return 0;
    }

    public abstract void draw(Canvas canvas);

    public void update() {
    }

    public Mark hitTest(PointF point) {
        return null;
    }

    public boolean isComplete() {
        return true;
    }
}
