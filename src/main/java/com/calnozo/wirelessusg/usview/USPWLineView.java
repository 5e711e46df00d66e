/*
 * Overlays a pulsed-wave gate on the image using the frame's "pw_data" and "b_data" tags. It draws
 * the gate line from depth 0 to the image end depth with a gap across the sample volume, bars at
 * the gate top and bottom, and a flow line when the flow angle is non-zero. All positions start in
 * image coordinates and reach the screen through the shared BaseViewer.renderer, steered by the
 * pw_data steer angle. The canvas is first mirrored according to BaseViewer's flip flags.
 */
package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import app.common.ColorRes;
import app.dsc.BModeData;
import app.dsc.CoordMapper;
import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;

public class USPWLineView extends View
{
	public USPWLineView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public USPWLineView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	protected ImageMetadata data = null;

	/**
	 * Returns source turned by degree about center; positive degrees turn clockwise on screen
	 * because y points down.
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
			canvas.scale(-1, 1, getWidth()/ 2.0f, getHeight()/2.0f);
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
			BModeData bData = (BModeData)data.tags.get("b_data");

			CoordMapper bounds = BaseViewer.renderer;
			int kernelStart = pwData.gateLine;
			int roiEnd = bData.endDepth;
			// The steer angle is truncated to whole degrees and used both by scalePoint and for
			// the bar rotation.
			int angle = (int) pwData.steer;
			int sv = pwData.gateTop;
			int ns = pwData.gateBottom;

			//Kernel start-end
			PointF ptStart = new PointF(kernelStart,0);				
			PointF ptEnd = new PointF(kernelStart, roiEnd);				

			//Kernel SV top 
			PointF ptSVTop = new PointF(kernelStart, sv);				
			//Kernel NS bottom 
			PointF ptNSBottom = new PointF(kernelStart, ns);				

			PointF pStart = bounds.scalePoint(ptStart,angle);				
			PointF pEnd   = bounds.scalePoint(ptEnd,angle);				
			PointF pEndPlus = bounds.scalePoint(ptSVTop,angle);				
			PointF pStartPlus   = bounds.scalePoint(ptNSBottom,angle);				


			//kernel original line
			canvas.drawLine(pStart.x,pStart.y, pEndPlus.x,pEndPlus.y, paint);
			canvas.drawLine(pStartPlus.x,pStartPlus.y, pEnd.x,pEnd.y, paint);

			//sv and ns bars
			PointF ptSVTopLeft = new PointF(kernelStart - 4, sv);				
			PointF ptSVTopRight = new PointF(kernelStart + 4, sv);				

			PointF ptNSBottomLeft = new PointF(kernelStart - 4, ns);				
			PointF ptNSBottomRight = new PointF(kernelStart + 4, ns);				

			// Mapped with no steer and then turned by the steer angle about the mapped gate start,
			// so the bars follow the tilted gate line.
			PointF pSVTopLeft = bounds.scalePoint(ptSVTopLeft,0);				
			PointF pSVTopRight = bounds.scalePoint(ptSVTopRight,0);				
			PointF pNSBottomLeft = bounds.scalePoint(ptNSBottomLeft,0);				
			PointF pNSBottomRight = bounds.scalePoint(ptNSBottomRight,0);				

			pSVTopLeft = rotatePoint(pSVTopLeft, angle, pStart);
			pSVTopRight = rotatePoint(pSVTopRight, angle, pStart);

			pNSBottomLeft = rotatePoint(pNSBottomLeft, angle, pStart);
			pNSBottomRight = rotatePoint(pNSBottomRight, angle, pStart);

			//sv and ns bars lines
			canvas.drawLine(pSVTopLeft.x, pSVTopLeft.y, 
					pSVTopRight.x, pSVTopRight.y, paint);

			canvas.drawLine(pNSBottomLeft.x, pNSBottomLeft.y, 
					pNSBottomRight.x, pNSBottomRight.y, paint);

			//Draw Flow Lines
			int fl = pwData.angle;
			if( fl != 0 ) {
				// The flow line spans 32 units to either side of the gate midpoint and turns by fl
				// degrees around it. An angle of 0 hides it.
				PointF ptFLMidle = new PointF(kernelStart, (float)(pwData.gateTop + pwData.gateBottom)/2 );
				PointF ptFLStart = new PointF(ptFLMidle.x, ptFLMidle.y - 32);
				PointF ptFLEnd = new PointF(ptFLMidle.x, ptFLMidle.y + 32);

				// The ends are steered like the gate line before being turned by fl degrees about
				// the mapped midpoint.
				PointF pFLMidle = bounds.scalePoint(ptFLMidle,angle);
				PointF pFLStart   = bounds.scalePoint(ptFLStart,angle);
				PointF pFLEnd = bounds.scalePoint(ptFLEnd,angle);

				pFLStart = rotatePoint(pFLStart, fl, pFLMidle);
				pFLEnd = rotatePoint(pFLEnd, fl, pFLMidle);

				//Flow line
				canvas.drawLine(pFLStart.x,pFLStart.y,pFLEnd.x,pFLEnd.y, paint);
			}
		}
	}
}
