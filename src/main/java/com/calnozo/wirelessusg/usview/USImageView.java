package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.magneticpositiondemo.jni.Needle;

import app.common.DicomPayload;
import app.dsc.BitmapEffect;

/**
 * Draws the scan-converted image of the current frame, mirrored as the viewer asks.
 */
public class USImageView extends View {
    // The image last drawn, one pixel per view column
    public Bitmap mappingBitmap;
    Matrix matrix = new Matrix();
    boolean mirroredX = false;
    boolean mirroredY = false;
    int mode;
    boolean showSize;
    Needle.NeedleLine needleLine;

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
     * Shows the frame the renderer has converted, fitted to this view by the renderer's zoom.
     */
    public void render(DicomPayload payload, BitmapEffect renderer, boolean flipHorizontal, boolean flipVertical) {
        mappingBitmap = renderer.getThumbnail();
        matrix = new Matrix();
        matrix.setScale(renderer.getStrength(), renderer.getStrength());
        mirroredX = flipHorizontal;
        mirroredY = flipVertical;
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShowSize(boolean showSize) {
        this.showSize = showSize;
        invalidate();
    }

    public void setNeedleLine(Needle.NeedleLine needleLine) {
        this.needleLine = needleLine;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each scale flips the canvas about the view centre. Both flags together give a 180-degree
        // rotation.
        if (mirroredY) {
            canvas.scale(1, -1, getWidth() / 2, getHeight() / 2);
        }
        if (mirroredX) {
            canvas.scale(-1, 1, getWidth() / 2, getHeight() / 2);
        }
        if (mappingBitmap != null) {
            canvas.drawBitmap(mappingBitmap, matrix, null);
        }
    }
}
