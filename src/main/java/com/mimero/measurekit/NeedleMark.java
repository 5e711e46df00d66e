package com.mimero.measurekit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * The needle: on the B-mode screen the path of the needle drawn by touch and ended by finish; on
 * the PW screen the vessel line from vesselStart to vesselEnd, whose angle goes to the listener
 * when it changes, and the spectrum points from spectrumStart to spectrumEnd.
 */
public class NeedleMark extends MeasureMark
{
    public interface OnAngleChangeListener
    {
        void onAngleChanged(float angle);
    }

    public Handle spectrumStart = null;
    public Handle spectrumEnd = null;
    public Handle vesselStart = null;
    public Handle vesselEnd = null;
    protected int[] curve = null;
    protected int[] peaks = null;
    protected OnAngleChangeListener angleListener = null;
    /**
     * NaN until the first draw with both vessel ends, so the first angle seen is stored but not
     * reported.
     */
    protected float angle = Float.NaN;

    public void setAngleListener(OnAngleChangeListener listener) {
        angleListener = listener;
    }

    public void setCurve(int[] curve) {
        this.curve = curve;
    }

    public void setPeaks(int[] peaks) {
        this.peaks = peaks;
    }

    @Override
    public boolean isNeedle() {
        return true;
    }

    // The needle is the mark edited by touch: adding one sets the manager's editable flag.
    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public Mark hitTest(PointF point) {
        // Checked in this order, so where handles overlap, vesselEnd wins.
        Handle[] handles = {vesselEnd, vesselStart, spectrumEnd, spectrumStart};
        for (Handle h : handles) {
            if (h != null && h.hitTest(point) != null) {
                activeHandle = h;
                return this;
            }
        }
        // No handle was hit: end any drag and fall back to the label box.
        activeHandle = null;
        return super.hitTest(point);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Paint paint = new Paint();
        paint.setStrokeWidth(2.0f);
        paint.setColor(0xFFFFFF00);
        if (vesselStart != null && vesselEnd != null) {
            canvas.drawLine(vesselStart.x, vesselStart.y, vesselEnd.x, vesselEnd.y, paint);
            vesselStart.draw(canvas, vesselStart == activeHandle);
            vesselEnd.draw(canvas, vesselEnd == activeHandle);
            // The angle of the vessel line in degrees from the beam (the screen's vertical), clockwise
            // on the screen positive, reported when a drag has changed it.
            float a = (float)Math.toDegrees(Math.atan2(vesselStart.x - vesselEnd.x, vesselEnd.y - vesselStart.y));
            // With the end straight below the start this gives 0; with the end 10 right of and 10
            // below the start it gives -45. Compared exactly, so any change fires.
            if (a != angle) {
                boolean changed = !Float.isNaN(angle);
                angle = a;
                // Reported only when draw runs. A handle moved without a redraw reports nothing.
                if (changed && angleListener != null) {
                    angleListener.onAngleChanged(a);
                }
            }
        }
        // Uses the same yellow paint as the vessel line.
        if (spectrumStart != null && spectrumEnd != null) {
            canvas.drawLine(spectrumStart.x, spectrumStart.y, spectrumEnd.x, spectrumEnd.y, paint);
            spectrumStart.draw(canvas, spectrumStart == activeHandle);
            spectrumEnd.draw(canvas, spectrumEnd == activeHandle);
        }
    }
}
