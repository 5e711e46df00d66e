/*
 * Maps a fan-shaped scan image between sample space and screen pixels, and turns its RGBA buffers
 * into bitmaps centred in the view. In sample space, x is the line index and y the sample row. The
 * constructor and renderEffect derive pixelScale (units per image pixel) and the apex position
 * centre from offset, angleSpan, scale and dimension, and every mapping method depends on them.
 * Image and screen coordinates differ by zoom and a horizontal margin taken from the view's aspect
 * ratio. A negative offset uses mirrored geometry with its own height and centre formulas.
 */
package app.dsc;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import java.nio.ByteBuffer;

public class SectorDisplay extends BitmapEffect {
	/**
	 * These start from angle 0; offsetPoint overwrites sin, cos and tan on each call.
	 */
	private float angleOffset = 0;
	private double sinAngle = Math.sin(angleOffset);
	private double cosAngle = Math.cos(angleOffset);
	private double tanAngle = Math.tan(angleOffset);
	PixelSource source;
	static Bitmap markerBitmap;
	static Bitmap scaleBitmap;
	byte[] imageData;
	byte[] secondaryData;
	byte[] tertiaryData;
	/**
	 * Apex of the fan in image pixels; with a positive offset its y is negative, above the image.
	 */
	PointF centre;
	
	float displayWidth;
	float displayHeight;
	float zoom;
	
	int width;
	int height;
	int count;
	int depth;
	float offset;
	float angleSpan;
	float dimension;
	float scale;
	float pixelScale;
	String name;
	
	@Override
	public PointF transformPoint(PointF p) {
		PointF p2 = toImageCoords(p);
		double radius = Math.sqrt((double) ((p2.x - centre.x) * pixelScale) * ((p2.x - centre.x) * pixelScale) + 
				(double) ((p2.y - centre.y) * pixelScale) * ((p2.y - centre.y) * pixelScale));
		double angle = Math.atan2((p2.y - centre.y) * pixelScale, 
				(p2.x - centre.x) * pixelScale);
		if (offset < 0) {
			radius = -radius;
			angle = -angle;
		}
		PointF p3 = new PointF();

		angle = Math.PI / 2 - angle;
		radius = (radius - offset) / (scale);
		angle = (angle + angleSpan / 2) / (angleSpan / (count - 1));
		p3.x = (float) (angle);
		p3.y = (float) (radius);
		return p3;
	}
	
	@Override
	public PointF offsetPoint(PointF p, float f) {
		double angle = f / 180.0 * Math.PI;
		PointF p2 = this.toImageCoords(p);
		this.sinAngle = Math.sin(angle);
		this.cosAngle = Math.cos(angle);
		this.tanAngle = Math.tan(angle);
		PointF p3 = new PointF();
		double dx=0,dy=0,r=0;
		PointF pc = new PointF();
		PointF p4 = new PointF();
		double theta = 1;
		// Offsets above 99999 are handled as parallel lines: y is stretched by 1/cos and x sheared
		// by y·tan.
		if(this.offset > 99999) {
			dy = (double) p2.y / Math.cos(angle);
			dx = (double) p2.y * Math.tan(angle);
			p3.x = (float) (p2.x + dx);
			p3.y = (float) (dy);
		} else if(this.offset < 0) {
			// p2 is recomputed from the raw point here, without the half-pixel shift that
			// toImageCoords applies.
			p2.x = (float) (p.x/this.zoom - ((double) (displayWidth/displayHeight*height)-width)/2.0);
			p2.y = p.y/this.zoom;
			// The offset converted to image pixels; r2 is the point's distance from the apex, and
			// r/r2 outside -1..1 makes acos return NaN.
			double centreDist = -offset / (double) pixelScale;
			r = centreDist * Math.sin(angle);
			double r2 = Math.sqrt((p2.x - centre.x) * (p2.x - centre.x) + 
					(p2.y - centre.y) * (p2.y - centre.y));
			
			// compute theta
			if (angle > 0)
				theta = Math.PI / 2 - angle - Math.acos(r / r2);
			else {
				theta = Math.PI / 2 - (-angle) - Math.acos((-r) / r2);
				theta = -theta;
			}
			// pc becomes the point centreDist from the apex along the point's direction rotated by
			// theta; p2 is then rotated about it.
			pc.x = p2.x - centre.x;
			pc.y = p2.y - centre.y;
			p4.x = (float) (pc.x * Math.cos(theta) - pc.y * Math.sin(theta));
			p4.y = (float) (pc.x * Math.sin(theta) + pc.y * Math.cos(theta));

			pc.x = (float) (centre.x + centreDist * p4.x / r2);
			pc.y = (float) (centre.y + centreDist * p4.y / r2);
			p2.x = p2.x - pc.x;
			p2.y = p2.y - pc.y;
			// Rotates about pc with x' = x·cos + y·sin and y' = -x·sin + y·cos.
			p3.x = (float) (p2.x * cosAngle - p2.y * (-sinAngle) + pc.x);
			p3.y = (float) (p2.x * (-sinAngle) + p2.y * cosAngle + pc.y);
		} else {
			double centreDist = offset / (double) pixelScale;
			r = centreDist * Math.sin(angle);
			double r2 = Math.sqrt((p2.x - centre.x) * (p2.x - centre.x) + 
					(p2.y - centre.y) * (p2.y - centre.y));
			
			// compute theta
			if (angle >=0)
				theta = angle - Math.asin(r / r2);
			else
				theta = angle + Math.asin((-r) / r2);
			
			pc.x = p2.x - centre.x;
			pc.y = p2.y - centre.y;
			p4.x = (float) (pc.x * Math.cos(-theta) - pc.y * Math.sin(-theta));
			p4.y = (float) (pc.x * Math.sin(-theta) + pc.y * Math.cos(-theta));

			pc.x = (float) (centre.x + centreDist * p4.x / r2);
			pc.y = (float) (centre.y + centreDist * p4.y / r2);
			p2.x = p2.x - pc.x;
			p2.y = p2.y - pc.y;
			p3.x = (float) (p2.x * cosAngle - p2.y * (-sinAngle) + pc.x);
			p3.y = (float) (p2.x * (-sinAngle) + p2.y * cosAngle + pc.y);
		}
		// The rotated point goes back to screen space and then through transformPoint, so the
		// result is in line and row units.
		return this.transformPoint(toScreenCoords(p3));
	}
	
	@Override
	public PointF scalePoint(PointF p, float angle) {
		// Maps the point and its row-0 counterpart, then rotates the first about the second by
		// angle degrees. Setting p.y to 0 changes the caller's PointF.
		PointF p2 = this.mapPoint(p);
		double radians = angle/180.0 * Math.PI;
		p.y = 0;
		PointF p3 = this.mapPoint(p);
		double x2 = (p2.x - p3.x) * Math.cos(radians) - (p2.y - p3.y) * Math.sin(radians);
		double y2 = (p2.x - p3.x) * Math.sin(radians) + (p2.y - p3.y) * Math.cos(radians);
		p2.x = (float) (p3.x + x2);
		p2.y = (float) (p3.y + y2);
		return p2;
	}

	@Override
	public PointF getOrigin() {
		PointF p =  new PointF();
		// The origin is the view's horizontal middle and the apex height scaled by zoom.
		p.x = (float) (displayWidth / 2.0);
		p.y = centre.y * zoom;
		return p;
	}
	
	@Override
	public Bitmap getRampPreview() {
		return markerBitmap == null ? BitmapEffect.IDENTITY.getRampPreview() : markerBitmap;
	}

	@Override
	public float getZoom() {
		return zoom;
	}
	
	@Override
	public float getMmPerPixel() {
		return getPixelScale();
	}

	@Override
	public float getMmPerSample() {
		return getScale();
	}
	
	@Override
	public Bitmap getMask() {
		if (tertiaryData == null) {
			return null;
		}
		// Source width is inferred as length/height/4 bytes per RGBA pixel. Target width is the
		// view width in image pixels rounded down to even: displayWidth 1001 at zoom 2 gives
		// 500.5, then 501, then 500.
		byte[] imageData2 = this.padRows(tertiaryData, height, 
				tertiaryData.length / height / 4, (int) (displayWidth / zoom + 0.5) / 2 * 2);
		return toBitmap(imageData2, (int) (displayWidth / zoom + 0.5) / 2 * 2, height);
	}

	@Override
	public Bitmap getOutputBitmap() {
		if (secondaryData == null || secondaryData.length < 1) {
			return null;
		}
		byte[] imageData2 = this.padRows(secondaryData, height, 
				secondaryData.length / height / 4, (int) (displayWidth / zoom + 0.5) / 2 * 2);
		return toBitmap(imageData2, (int) (displayWidth / zoom + 0.5) / 2 * 2, height);
	}

	@Override
	public Bitmap getInverseRampPreview() {
		return scaleBitmap == null ? BitmapEffect.IDENTITY.getInverseRampPreview() : scaleBitmap;
	}

	@Override
	public Bitmap getSourcePreview() {
		if(this.source == null ) {
			Log.e("TTTT","getGrayBar: *************");
			return BitmapEffect.IDENTITY.getSourcePreview();
		}
		// bitmap is the field set by setSource from the PixelSource.
		return this.bitmap;
	}

	@Override
	public Bitmap getThumbnail() {
		if (imageData == null) {
			return null;
		}
		// imageData is taken as width by height RGBA pixels.
		byte[] imageData2 = this.padRows(imageData, height, 
				width, (int) (displayWidth / zoom + 0.5) / 2 * 2);
		return toBitmap(imageData2, (int) (displayWidth / zoom + 0.5) / 2 * 2, height);
	}
	
	public SectorDisplay(String name, byte[] imageData, byte[] secondaryData, byte[] tertiaryData, 
			int width, int height, int count, int depth, float offset, float angleSpan, int dimension, float scale) {

		this.name = name;
		this.imageData = imageData;
		this.secondaryData = secondaryData;
		this.tertiaryData = tertiaryData;
		this.width = width;
		this.height = height;
		this.count = count;
		this.depth = depth;
		this.offset = offset;
		this.angleSpan = angleSpan;
		this.dimension = dimension;
		this.scale = scale;
		
		// Height in physical units: sample depth scale·dimension plus the arc's sag at the sector
		// edges. For example offset 10, span π/2, scale 0.1 and dimension 500 give 2.93 + 50 =
		// 52.93; over height 500 that is pixelScale 0.10586, and centre.y is -10·0.7071/0.10586 =
		// -66.8.
		double h1 = offset * (1.0 - Math.cos(angleSpan / 2)) + this.scale * this.dimension;
		if(this.offset < 0) {
			// height for a negative offset
			h1 = this.scale * this.dimension + 
					(-this.offset - (double) (this.scale * this.dimension)) * 
					(1.0 - Math.cos(this.angleSpan / 2));
		}
		pixelScale = (float) (h1 / this.height);
		centre = new PointF(0, 0);
		// The middle of the pixel columns, for example 199.5 for width 400.
		centre.x = (width - 1) / 2.0f;
		centre.y = (float) ((-offset) * Math.cos(angleSpan / 2) / pixelScale);
		if(this.offset < 0) {
			// With a negative offset the apex lies |offset|/pixelScale pixels below the top.
			centre.y = (-offset) / pixelScale;
		}
		// zoom starts at 1; renderEffect recomputes it from displayHeight on every frame.
		zoom = 1;
		displayWidth = width;
		displayHeight = height;
	}

	@Override
	void renderEffect(String name, byte[] imageData, byte[] secondaryData, byte[] tertiaryData, 
			int width, int height, int count, int depth, float offset, float angleSpan, int dimension, float scale) {
		this.name = name;
		// Repeats the constructor's geometry, so the two must change together.
		this.imageData = imageData;
		this.secondaryData = secondaryData;
		this.tertiaryData = tertiaryData;
		this.width = width;
		this.height = height;
		this.count = count;
		this.depth = depth;
		this.offset = offset;
		this.angleSpan = angleSpan;
		this.dimension = dimension;
		this.scale = scale;

		double h1 = offset * (1.0 - Math.cos(angleSpan / 2)) + this.scale * this.dimension;
		if(this.offset < 0) {
			// height for a negative offset
			h1 = this.scale * this.dimension + 
					(-this.offset - (double) (this.scale * this.dimension)) * 
					(1.0 - Math.cos(this.angleSpan / 2));
		}
		pixelScale = (float) (h1 / this.height);

		centre = new PointF(0, 0);
		centre.x = (width - 1) / 2.0f;
		centre.y = (float) ((-offset) * Math.cos(angleSpan / 2) / pixelScale);
		if(this.offset < 0) {
			centre.y = (-offset) / pixelScale;
		}
		// Every frame comes here: the view size stays and the zoom follows the image height.
		zoom = displayHeight / height;
	}
	
	@Override
	public void setViewHeight(float f) {
		displayHeight = f;
		zoom = f/this.height;
	}
	
	@Override
	public void setViewWidth(float f) {
		// Width changes only the horizontal margin, not zoom.
		displayWidth = f;
	}

	@Override
	public void setSource(PixelSource source) {
		// Re-setting the same source skips refetching its bitmap; source must not be null.
		if (this.source != null && this.source == source) {
			return;
		}
		this.source = source;
		bitmap = source.getBitmap();
	}

	@Override
	public PointF mapPoint(PointF p) {
		double u = p.x;
		// The row becomes a radius of offset + row·scale, and the column becomes an angle step
		// from the middle line. With the example geometry, the middle line at row 0 lands at y =
		// 10/0.10586 - 66.8 ≈ 27.7, while the two edge lines land at y 0.
		double v = (double) p.y*scale + offset;
		if(this.offset < 0) {
			v = -v;
		}
		
		// polar projection around the centre
		double theta = (double) angleSpan / (count - 1) * (u - (count - 1.0) / 2.0);
		double x1 = v * Math.sin(theta);
		double y1 = v * Math.cos(theta);
		PointF p0 = new PointF();
		p0.x = (float) (x1 / pixelScale + centre.x);
		p0.y = (float) (y1 / pixelScale + centre.y);
		if(this.offset < 0) {
			p0.y = (float) ( -y1 / pixelScale + centre.y);
		}
		return toScreenCoords(p0);
	}

	public float getPixelScale() {
		return pixelScale/this.zoom;
	}

	public float getScale() {
		return scale;
	}
	/**
	 * Crops or pads each RGBA row from w1 to w2 pixels, centred. For example 400 to 500 leaves 50
	 * pixels, 200 bytes, empty on each side. Equal widths return the input array itself.
	 */
	public byte[] padRows(byte[] b1, int h, int w1, int w2) {
		if (w1 == w2)
			return b1;
		byte[] b2 = new byte[b1.length];
		System.arraycopy(b1, 0, b2, 0, b1.length);
		byte[] b3 = new byte[w2*h*4];
		if (w1 > w2) {
			int offset = (w1 - w2)/2;
			for (int row = 0; row < h; row ++) {
				// A row that would run past either array is skipped and stays zero.
				try {
				System.arraycopy(b2, offset*4 + row*w1*4, b3, row*w2*4, w2*4);
				} catch (Exception e) {
				}
			}
		} else {
			int offset = (w2 - w1)/2;
			for (int row = 0; row < h; row ++) {
				try {
					System.arraycopy(b2, row*w1*4, b3, offset*4 + row*w2*4, w1*4);
				} catch (Exception e) {
				}
			}
		}
		return b3;
	}
	
	public PointF toImageCoords(PointF p0) {
		PointF p1 = new PointF(p0.x,p0.y);
		p1.y = (float) (p1.y/this.zoom -0.5);
		// The view width in image pixels at this zoom; half the excess over width is the left
		// margin. For example a 1000×800 view with height 400 gives 500, so width 400 sits 50
		// pixels in.
		double p6 = displayWidth / displayHeight * this.height;
		p1.x = (float) ((float) (p1.x/this.zoom -0.5) - ((p6 - this.width)/2));
		return p1;
	}
	public PointF toScreenCoords(PointF p0) {
		// The half-pixel and margin shifts exactly undo those in toImageCoords.
		PointF p1 = new PointF(p0.x + 0.5f, p0.y + 0.5f);
		double p5 = displayWidth / displayHeight * this.height;
		p1.x = (float)(p1.x + ((p5 - this.width)/2))*this.zoom;
		p1.y = (p1.y*this.zoom);
		return p1;
		
	}
	public Bitmap toBitmap(byte[] imageData, int w, int h) {
		if (imageData == null)
			return null;
		
		// imageData must hold at least w*h*4 bytes.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		ByteBuffer b = ByteBuffer.wrap(imageData);

		bitmap.copyPixelsFromBuffer(b);
		return bitmap;
	}
}
