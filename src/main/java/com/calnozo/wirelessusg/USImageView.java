/*
 * Shows one rendered ultrasound frame with a small green dot near the top of the image. bindData
 * chooses a view transform by mode and renders the ScaleSpec into a bitmap. It scales that bitmap
 * by the transform's scale and stores the mirror flags. It then maps coordinate (0,0) to the
 * screen and offsets it to place the dot. onDraw flips the canvas around the view centre before
 * drawing, so the bitmap and the dot are mirrored together.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import sdk.ultrasound.core.ScaleSpec;

public class USImageView extends View {
    Bitmap image;
    Matrix matrix;
    sdk.ultrasound.core.ViewTransform.Vec2 greenPoint;
    boolean mirroredX = false;
    boolean mirroredY = false;

    /**
     * One millimetre converted to pixels with the application's display metrics; it is both the
     * dot radius and the dot's vertical offset unit.
     */
    private float pointRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_MM,
            1,
            MyApplication.getInstance().getResources().getDisplayMetrics());

    public USImageView(Context context) {
        super(context);
    }

    public USImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a fresh uniform-scale matrix for each image; bindData stores the mirror flags itself.
     */
    protected void setImage(Bitmap bm, float scale, boolean isMirroredX, boolean isMirroredY) {
        image = bm;
        matrix = new Matrix();
        matrix.setScale(scale, scale);
        invalidate();
    }

    public void bindData(ScaleSpec pointSpec, int modeValue, boolean mirroredX, boolean mirroredY) {
        String key;

        // Mode 0 uses the general transform and any other value uses the BM one.
        if (modeValue == 0)
        {
            key = "GENERAL_VIEW_DSCOR";
        } else
        {
            key = "BM_VIEW_DSCOR";
        }

        sdk.ultrasound.core.ViewTransform vt = sdk.ultrasound.core.ViewTransform.getInstance(key);
        Bitmap bm = vt.renderImage(pointSpec);

        setImage(bm, vt.getScale(), mirroredX, mirroredY);
        this.mirroredX = mirroredX;
        this.mirroredY = mirroredY;

        // The transform's origin is mapped to screen pixels as the dot's anchor.
        sdk.ultrasound.core.ViewTransform.Vec2 greenPoint = new sdk.ultrasound.core.ViewTransform.Vec2();
        greenPoint.x = 0;
        greenPoint.y = 0;
        setGreenPoint(vt.toScreen(greenPoint));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With both flags set, the two flips amount to a 180° turn about the view centre.
        if (mirroredY) {
            canvas.scale(1, -1, getWidth() / 2, getHeight() / 2);
        }
        if (mirroredX) {
            canvas.scale(-1, 1, getWidth() / 2, getHeight() / 2);
        }

        if (image != null) {
            canvas.drawBitmap(image, matrix, null);
        }

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(getResources().getColor(R.color.colorGreenDark));

        // No dot is drawn until bindData has run.
        if (greenPoint != null) {
            canvas.drawCircle(greenPoint.x, greenPoint.y, pointRadius, p);
        }
    }

    /**
     * Changes the passed point in place. Example: screen (100,20) moves to x 30, is clamped to 40,
     * and y becomes 20 + 2·pointRadius.
     */
    protected void setGreenPoint(sdk.ultrasound.core.ViewTransform.Vec2 pointPx) {
        greenPoint = pointPx;
        greenPoint.x -= 70;

        if(greenPoint.x < 40) {
            greenPoint.x = 40;
        }

        greenPoint.y += pointRadius * 2;
    }
}
