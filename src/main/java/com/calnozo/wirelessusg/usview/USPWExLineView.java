/*
 * Overlays a pulsed-wave gate on the image: the gate line above and below the sample volume, short
 * bars at the gate top and bottom, and a flow line when the flow angle is non-zero. setData stores
 * the frame metadata and redraws. onDraw reads the gate settings from the "pw_data" tag and turns
 * image coordinates into screen points through the shared BaseViewer.renderer, while BaseViewer's
 * flip flags mirror the canvas. Bars and the flow line are mapped unsteered and then turned about
 * the mapped gate start with rotatePoint.
 */
package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import app.common.ColorRes;
import app.dsc.CoordMapper;
import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;

public class USPWExLineView extends View 
{
	public USPWExLineView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public USPWExLineView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	protected ImageMetadata data = null;

	/** The frame whose gate is drawn. */
	public void setData(ImageMetadata data) {
		this.data = data;
		invalidate();
	}

	/**
	 * Returns source turned by degree about center and leaves the inputs unchanged. With y
	 * pointing down, positive degrees turn clockwise on screen. For example, source (1,0) turned
	 * 90 degrees about (0,0) gives (0,1).
	 */
	private PointF rotatePoint(PointF source, float degree, PointF center) {
		PointF rotated = new PointF();

		float len1 = center.x - source.x;
		float len2 = center.y - source.y;
		float rad = (float) (degree / 180.0f * Math.PI);

		rotated.x = center.x - (float)(len1 * Math.cos(rad) - len2 * Math.sin(rad));
		rotated.y = center.y - (float)(len1 * Math.sin(rad) + len2 * Math.cos(rad));
		return rotated;
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		if( BaseViewer.flipHorizontal ) {
			canvas.scale(-1, 1, getWidth()/2.0f, getHeight()/2.0f);
		}
		if( BaseViewer.flipVertical ) {
			canvas.scale(1, -1, getWidth() / 2, getHeight() / 2);
		}

		if( data != null )
		{
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(ColorRes.primaryLine));
			paint.setStrokeWidth(3);

			FilterSettings pwData = (FilterSettings)data.tags.get("pw_data");

			CoordMapper bounds = BaseViewer.renderer;

			int kernelSize = pwData.gateLine;
			// The drawn gate runs from depth 1 to a fixed 510. The point at depth 0 serves only as
			// the pivot for the rotations.
			PointF kernelStart = new PointF(kernelSize,0);
			PointF kernelEnd = new PointF(kernelSize,1);
			PointF kernelHER = new PointF(kernelSize,510);
			PointF kernelSV = new PointF(kernelSize,0 + pwData.gateTop);
			PointF kernelNS = new PointF(kernelSize, 0  + pwData.gateBottom);

			// Bars reach 4 units to each side of the gate line at each gate depth.
			PointF kernelSVLeft = new PointF(kernelSize-4,0 + pwData.gateTop);
			PointF kernelSVRight = new PointF(kernelSize+4,0 + pwData.gateTop);

			PointF kernelNSLeft = new PointF(kernelSize-4,0 + pwData.gateBottom);
			PointF kernelNSRight = new PointF(kernelSize+4,0 + pwData.gateBottom);

			// The midpoint between the two gate depths, 8 units to either side, marks the flow
			// line ends. gateTop 40 and gateBottom 60 give a depth of 50.
			PointF kernelFLMidleRight = new PointF(kernelSize - 8,(float)(pwData.gateTop+pwData.gateBottom)/2 );
			PointF kernelFLMidleLeft = new PointF(kernelSize + 8,(float)(pwData.gateTop+pwData.gateBottom)/2 );

			// The steer angle is truncated to whole degrees.
			int angle = (int) pwData.steer;
			int fl = pwData.angle;

			// If the mapper cannot place the gate start, nothing is drawn.
			PointF kernelStartScr = bounds.mapPoint(kernelStart);
			if(kernelStartScr == null){
				return;
			}
			// scalePoint applies the steer angle itself. The bar and flow points go through
			// mapPoint instead and are rotated below.
			PointF kernelEndScr = bounds.scalePoint(kernelEnd,angle);
			PointF kernelHERScr = bounds.scalePoint(kernelHER,angle);
			PointF kernelSVScr = bounds.scalePoint(kernelSV,angle);
			PointF kernelNSScr = bounds.scalePoint(kernelNS,angle);
			PointF kernelSVLeftScr = bounds.mapPoint(kernelSVLeft);
			PointF kernelNSLeftScr = bounds.mapPoint(kernelNSLeft);
			PointF kernelSVRightScr = bounds.mapPoint(kernelSVRight);
			PointF kernelNSRightScr = bounds.mapPoint(kernelNSRight);
			PointF kernelFLMidleRightScr = bounds.mapPoint(kernelFLMidleRight);
			PointF kernelFLMidleLeftScr = bounds.mapPoint(kernelFLMidleLeft);

			kernelSVLeftScr = rotatePoint(kernelSVLeftScr, angle, kernelStartScr);
			kernelSVRightScr = rotatePoint(kernelSVRightScr, angle, kernelStartScr);
			kernelNSLeftScr = rotatePoint(kernelNSLeftScr, angle, kernelStartScr);
			kernelNSRightScr = rotatePoint(kernelNSRightScr, angle, kernelStartScr);
			kernelFLMidleRightScr = rotatePoint(kernelFLMidleRightScr, angle, kernelStartScr);
			kernelFLMidleLeftScr = rotatePoint(kernelFLMidleLeftScr, angle, kernelStartScr);

			//center of the flow line
			kernelStartScr.x = (kernelFLMidleRightScr.x + kernelFLMidleLeftScr.x)/2;
			kernelStartScr.y = (kernelFLMidleRightScr.y + kernelFLMidleLeftScr.y)/2;

			//rotate flow lines
			kernelFLMidleRightScr = rotatePoint(kernelFLMidleRightScr, pwData.angle - 90, kernelStartScr);
			kernelFLMidleLeftScr = rotatePoint(kernelFLMidleLeftScr, pwData.angle - 90, kernelStartScr);

			// Two gate-line segments leave the sample volume between gateTop and gateBottom open.
			canvas.drawLine(kernelEndScr.x, kernelEndScr.y, kernelSVScr.x, kernelSVScr.y, paint);

			canvas.drawLine(kernelSVRightScr.x, kernelSVRightScr.y, kernelSVLeftScr.x, kernelSVLeftScr.y, paint);
			canvas.drawLine(kernelNSRightScr.x, kernelNSRightScr.y, kernelNSLeftScr.x, kernelNSLeftScr.y, paint);

			canvas.drawLine(kernelNSScr.x, kernelNSScr.y, kernelHERScr.x, kernelHERScr.y, paint);

			if( fl != 0 ) {
				canvas.drawLine(kernelFLMidleLeftScr.x, kernelFLMidleLeftScr.y, kernelFLMidleRightScr.x, kernelFLMidleRightScr.y, paint);
			}
		}
	}
}
