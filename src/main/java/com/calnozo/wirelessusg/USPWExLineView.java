/*
 * Draws a sampling-line overlay from a LineConfig's position, depth, length, angle and markAngle.
 * Points are built in the BM transform's coordinates with x as the line position and y along the
 * line, then mapped to screen. The line's ends and gate points go through toScreenRotated with the
 * angle. Cap and mark points go through toScreen and are then rotated about the line origin's
 * screen position. It draws the line down to the gate, a cap across each gate end, the line beyond
 * the gate, and a mark across the gate middle when markAngle is nonzero. Under TrackingMode the
 * caps take the mark's tilt and the mark is not drawn.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import sdk.ultrasound.core.AppConfig;
import sdk.ultrasound.core.TrackingMode;

public class USPWExLineView extends View {
    public USPWExLineView(Context context) {
        super(context);
    }

    public USPWExLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWExLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rotates pt by angle degrees about origin with the usual 2D formula; in y-down screen space a
     * positive angle turns clockwise. Example: (10,0) about (0,0) by 90° gives (0,10).
     */
    private sdk.ultrasound.core.ViewTransform.Vec2 rotatePoint(sdk.ultrasound.core.ViewTransform.Vec2 pt, float angle, sdk.ultrasound.core.ViewTransform.Vec2 origin) {
        sdk.ultrasound.core.ViewTransform.Vec2 rotatedPt = new sdk.ultrasound.core.ViewTransform.Vec2();

        float moved_x = (pt.x - origin.x);
        float moved_y = (pt.y - origin.y);

        double rad = (float) (angle / 180.0f * Math.PI);

        rotatedPt.x = (float) (Math.cos(rad) * moved_x - Math.sin(rad) * moved_y) + origin.x;
        rotatedPt.y = (float) (Math.sin(rad) * moved_x + Math.cos(rad) * moved_y) + origin.y;

        return rotatedPt;
    }

    /**
     * Stays null until setLineConfig is called; onDraw draws nothing while it is null.
     */
    protected sdk.ultrasound.core.LineConfig lineConfig = null;

    /**
     * With flag false the new config shows only on the next redraw that something else triggers.
     */
    public void setLineConfig(sdk.ultrasound.core.LineConfig lineConfig, boolean flag) {
        this.lineConfig = lineConfig;
        if (flag) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.lineConfig == null) return;

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(getResources().getColor(R.color.colorGreenDark));
        p.setStrokeWidth(3);

        sdk.ultrasound.core.ViewTransform vt = sdk.ultrasound.core.ViewTransform.getInstance("BM_VIEW_DSCOR");

        // pA–pC is the line above the gate and pD–pB the line below it; pC and pD are the gate's
        // top and bottom at depth and depth + length.
        float xPosMM = (float) lineConfig.line.position;
        sdk.ultrasound.core.ViewTransform.Vec2 origin = new sdk.ultrasound.core.ViewTransform.Vec2(xPosMM, 0);
        sdk.ultrasound.core.ViewTransform.Vec2 pA = new sdk.ultrasound.core.ViewTransform.Vec2(xPosMM, 1);
        sdk.ultrasound.core.ViewTransform.Vec2 pB = new sdk.ultrasound.core.ViewTransform.Vec2(xPosMM, 510);
        sdk.ultrasound.core.ViewTransform.Vec2 pC = new sdk.ultrasound.core.ViewTransform.Vec2(xPosMM, lineConfig.line.depth + 0);
        sdk.ultrasound.core.ViewTransform.Vec2 pD = new sdk.ultrasound.core.ViewTransform.Vec2(xPosMM, lineConfig.line.depth + 0 + lineConfig.line.length);
        // The caps stretch 4 units each side of the line at the gate ends; the mark stretches 8
        // units each side at the gate middle.
        sdk.ultrasound.core.ViewTransform.Vec2 pD0 = new sdk.ultrasound.core.ViewTransform.Vec2(xPosMM - 4, pC.y);
        sdk.ultrasound.core.ViewTransform.Vec2 pD1 = new sdk.ultrasound.core.ViewTransform.Vec2(xPosMM + 4, pC.y);
        sdk.ultrasound.core.ViewTransform.Vec2 pD2 = new sdk.ultrasound.core.ViewTransform.Vec2(xPosMM - 4, pD.y);
        sdk.ultrasound.core.ViewTransform.Vec2 pD3 = new sdk.ultrasound.core.ViewTransform.Vec2(xPosMM + 4, pD.y);
        sdk.ultrasound.core.ViewTransform.Vec2 pE0 = new sdk.ultrasound.core.ViewTransform.Vec2(xPosMM, lineConfig.line.depth + lineConfig.line.length / 2.0f);
        sdk.ultrasound.core.ViewTransform.Vec2 pE1 = new sdk.ultrasound.core.ViewTransform.Vec2(pE0.x + 8, pE0.y);
        sdk.ultrasound.core.ViewTransform.Vec2 pE2 = new sdk.ultrasound.core.ViewTransform.Vec2(pE0.x - 8, pE0.y);

        int angle = lineConfig.line.angle;
        int markAngle = lineConfig.line.markAngle;

        sdk.ultrasound.core.ViewTransform.Vec2 _O_ = vt.toScreen(origin);
        // A null origin stops drawing, since every rotation below pivots on it.
        if (_O_ == null) return;

        sdk.ultrasound.core.ViewTransform.Vec2 _A_ = vt.toScreenRotated(pA, angle);
        sdk.ultrasound.core.ViewTransform.Vec2 _B_ = vt.toScreenRotated(pB, angle);
        sdk.ultrasound.core.ViewTransform.Vec2 _C_ = vt.toScreenRotated(pC, angle);
        sdk.ultrasound.core.ViewTransform.Vec2 _D_ = vt.toScreenRotated(pD, angle);

        sdk.ultrasound.core.ViewTransform.Vec2 _D0_ = vt.toScreen(pD0);
        sdk.ultrasound.core.ViewTransform.Vec2 _D2_ = vt.toScreen(pD2);
        sdk.ultrasound.core.ViewTransform.Vec2 _D1_ = vt.toScreen(pD1);
        sdk.ultrasound.core.ViewTransform.Vec2 _D3_ = vt.toScreen(pD3);
        sdk.ultrasound.core.ViewTransform.Vec2 _E2_ = vt.toScreen(pE2);
        sdk.ultrasound.core.ViewTransform.Vec2 _E1_ = vt.toScreen(pE1);

        // These points were mapped without the angle, so they are turned by it about the line
        // origin to follow the line.
        _D0_ = rotatePoint(_D0_, angle, _O_);
        _D1_ = rotatePoint(_D1_, angle, _O_);
        _D2_ = rotatePoint(_D2_, angle, _O_);
        _D3_ = rotatePoint(_D3_, angle, _O_);
        _E1_ = rotatePoint(_E1_, angle, _O_);
        _E2_ = rotatePoint(_E2_, angle, _O_);

        // the origin point is reused as the pivot for the following rotations
        sdk.ultrasound.core.ViewTransform.Vec2 tmp_O_ = _O_;

        // This overwrites _O_ itself, so every rotation about the line origin must come before
        // this line.
        tmp_O_.x = (_E1_.x + _E2_.x) / 2.0f;
        tmp_O_.y = (_E1_.y + _E2_.y) / 2.0f;

        // The mark starts perpendicular to the line; markAngle 90 leaves it there, while 60 turns
        // it by −30° about its midpoint.
        _E1_ = rotatePoint(_E1_, lineConfig.line.markAngle - 90, tmp_O_);
        _E2_ = rotatePoint(_E2_, lineConfig.line.markAngle - 90, tmp_O_);

        // In tracking mode each cap is tilted by markAngle about its own midpoint. markAngle is
        // then zeroed so the separate mark is not drawn.
        if (AppConfig.getInstance((Context) null).getMode() instanceof TrackingMode) {
            tmp_O_.x = (_D0_.x + _D1_.x) / 2.0f;
            tmp_O_.y = (_D0_.y + _D1_.y) / 2.0f;

            _D0_ = rotatePoint(_D0_, markAngle - 90, tmp_O_);
            _D1_ = rotatePoint(_D1_, markAngle - 90, tmp_O_);

            tmp_O_.x = (_D2_.x + _D3_.x) / 2.0f;
            tmp_O_.y = (_D2_.y + _D3_.y) / 2.0f;

            _D2_ = rotatePoint(_D2_, markAngle - 90, tmp_O_);
            _D3_ = rotatePoint(_D3_, markAngle - 90, tmp_O_);

            markAngle = 0;
        }

        // Upper segment, top cap, bottom cap, then the segment from the gate bottom to the far
        // end.
        canvas.drawLine(_A_.x, _A_.y, _C_.x, _C_.y, p);
        canvas.drawLine(_D1_.x, _D1_.y, _D0_.x, _D0_.y, p);
        canvas.drawLine(_D3_.x, _D3_.y, _D2_.x, _D2_.y, p);
        canvas.drawLine(_D_.x, _D_.y, _B_.x, _B_.y, p);

        // A config markAngle of 0 also hides the mark outside tracking mode.
        if (markAngle != 0) {
            canvas.drawLine(_E1_.x, _E1_.y, _E2_.x, _E2_.y, p);
        }
    }
}
