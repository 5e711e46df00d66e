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
import app.dsc.ColorLutFilter;

/**
 * Draws the scan-converted image of the current frame, mirrored as the viewer asks.
 */
public class USImageView extends View {
    // The B image last drawn, one pixel per view column at zoom 1
    public Bitmap image;
    // The frame's colour output in the same pixels (signed velocity, 0 where there is no flow)
    public Bitmap mappingBitmap;
    // The colour or power output through the colour tables, drawn over the B image
    Bitmap flowImage;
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
        image = renderer.getThumbnail();
        mappingBitmap = renderer.getOutputBitmap();
        Bitmap power = renderer.getMask();
        // Colour output goes through applyShadows. Without it, the power mask goes through
        // applyHighlights.
        flowImage = mappingBitmap != null ? ColorLutFilter.getInstance().applyShadows(mappingBitmap)
                : ColorLutFilter.getInstance().applyHighlights(power);
        // Keeps mappingBitmap non-null whenever image is. A new ARGB_8888 bitmap is all zero,
        // which reads as no flow.
        if (mappingBitmap == null && image != null) {
            mappingBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // A new matrix for each frame. At zoom 2, a 300 px wide image covers 600 view pixels.
        matrix = new Matrix();
        matrix.setScale(renderer.getZoom(), renderer.getZoom());
        // The flips are applied to the canvas in onDraw, never to the bitmaps themselves.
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
        // Both bitmaps share one matrix so the flow stays over its B pixels. Flow is drawn second
        // so it lies on top.
        if (image != null) {
            canvas.drawBitmap(image, matrix, null);
        }
        if (flowImage != null) {
            canvas.drawBitmap(flowImage, matrix, null);
        }
    }
}
