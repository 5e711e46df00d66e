/*
 * Overlays the pulsed-wave gate on the B-mode image. onDraw maps the gate line, its two end caps
 * and, when a correction angle is set, an angle marker to the screen through the "BM_VIEW_DSCOR"
 * ViewTransform, using the frame's steer angle. setData only stores the frame and optionally
 * requests a redraw; nothing is drawn until a frame is set.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ultrasound.engine.model.PwFrame;
import ultrasound.engine.model.ViewTransform;

public class USPWLineView extends View {

    protected PwFrame data = null;

    public USPWLineView(Context context) {
        super(context);
    }

    public USPWLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // rotates p around center by angle degrees
    private ViewTransform.Vec2 rotatePoint(ViewTransform.Vec2 p, float angle, ViewTransform.Vec2 center){
        ViewTransform.Vec2 p1 = new ViewTransform.Vec2();
        double x = p.x - center.x;
        double y = p.y - center.y;
        // Converts degrees to radians. With screen y pointing down, a positive angle turns the
        // point clockwise on screen: (10,0) rotated 90 degrees about the origin lands at (0,10).
        double m = (float)(Math.PI * (angle/180));
        p1.x = (float)(x*Math.cos(m) - y*Math.sin(m)) + center.x;
        p1.y = (float)(x*Math.sin(m) + y*Math.cos(m)) + center.y;
        return p1;
    }

    public void setData(PwFrame data, boolean need_draw) {
        this.data = data;

        if (need_draw) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(data == null)
            return;

        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.colorGreenDark));
        paint.setStrokeWidth(3);

        ViewTransform tf = ViewTransform.getInstance("BM_VIEW_DSCOR");

        int angle = data.params.steerAngle;
        int h = data.source.bounds.height;
        int line_len = 64;
        int p_bm = data.params.gateLine;
        int p_bm_t = data.params.gateTop;
        int p_bm_b = data.params.gateBottom;

        ViewTransform.Vec2 vcp = new  ViewTransform.Vec2(p_bm, 0);
        ViewTransform.Vec2 vcp2 = new ViewTransform.Vec2(p_bm, h);
        ViewTransform.Vec2 vcp_t = new ViewTransform.Vec2(p_bm, p_bm_t);
        ViewTransform.Vec2 vcp_b = new ViewTransform.Vec2(p_bm, p_bm_b);
        ViewTransform.Vec2 center = tf.transform(vcp, angle);
        ViewTransform.Vec2 bottom = tf.transform(vcp2, angle);
        ViewTransform.Vec2 top = tf.transform(vcp_t, angle);
        ViewTransform.Vec2 bot = tf.transform(vcp_b, angle);

        // Two segments, from the origin to the gate top and from the gate bottom to the image
        // depth h, leaving the gate itself as a gap.
        canvas.drawLine(center.x, center.y, top.x, top.y, paint);
        canvas.drawLine(bot.x, bot.y, bottom.x, bottom.y, paint);

        // End caps reach line_len/16 = 4 units either side of the gate line, at gateTop and
        // gateBottom.
        ViewTransform.Vec2 a = new ViewTransform.Vec2(p_bm - line_len/16, p_bm_t);
        ViewTransform.Vec2 b = new ViewTransform.Vec2(p_bm + line_len/16, p_bm_t);
        ViewTransform.Vec2 c = new ViewTransform.Vec2(p_bm - line_len/16, p_bm_b);
        ViewTransform.Vec2 d = new ViewTransform.Vec2(p_bm + line_len/16, p_bm_b);


        // Caps are mapped with no steering and then rotated by steerAngle about the mapped start
        // of the line, so both caps turn by the same angle about one shared pivot.
        a = tf.transform(a, 0);
        b = tf.transform(b, 0);
        c = tf.transform(c, 0);
        d = tf.transform(d, 0);

        a = rotatePoint(a, angle, center);
        b = rotatePoint(b, angle, center);
        c = rotatePoint(c, angle, center);
        d = rotatePoint(d, angle, center);

        canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        canvas.drawLine(c.x, c.y, d.x, d.y, paint);

        // The correction marker is a 64-unit segment centred on the gate midpoint, mapped with the
        // steer angle and then rotated about that midpoint by correctionAngle; a zero angle draws
        // no marker.
        if (data.params.correctionAngle != 0) {
            ViewTransform.Vec2 p = new ViewTransform.Vec2(p_bm, (p_bm_t + p_bm_b)/2f);
            ViewTransform.Vec2 p1 = new ViewTransform.Vec2(p.x, p.y - 32);
            ViewTransform.Vec2 p2 = new ViewTransform.Vec2(p.x, p.y + 32);
            p = tf.transform(p, angle);
            p1 = tf.transform(p1, angle);
            p2 = tf.transform(p2, angle);
            p1 = rotatePoint(p1, data.params.correctionAngle, p);
            p2 = rotatePoint(p2, data.params.correctionAngle, p);
            canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
        }
    }
}
