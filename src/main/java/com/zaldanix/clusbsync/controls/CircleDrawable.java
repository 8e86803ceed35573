/*
 * Draws a filled circle in one color, sized from the drawable's bounds, with the diameter set by
 * the width alone.
 */
package com.zaldanix.clusbsync.controls;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import com.zaldanix.clusbsync.App;

public class CircleDrawable extends Drawable {
	public int m_iColor = 0;
	
	public CircleDrawable(int iColor) {
		super();

		m_iColor = iColor;
	}
	
	public CircleDrawable(int iOuterSize, int iColor) {
		super();
		
		m_iColor = iColor;
		// Square bounds make the circle fill them exactly.
		setBounds(0, 0, iOuterSize, iOuterSize);
	}
	
	@Override
	public void setAlpha(int alpha) {		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		// Reports OPAQUE; setAlpha and setColorFilter leave the drawing unchanged.
		return PixelFormat.OPAQUE;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect rBounds = getBounds();
		
		float fWidth = 0;
		float fHeight = 0;
		// Falls back to the intrinsic size when the bounds are missing or empty.
		if(rBounds != null && rBounds.width() > 0 && rBounds.height() > 0) {
			fWidth = rBounds.width();
			fHeight = rBounds.height();
		} else {
			fWidth = getIntrinsicWidth();
			fHeight = getIntrinsicHeight();
		}
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(m_iColor);
		
		// The radius is half the width, and the center is offset by the radius from the canvas
		// origin, not from the bounds' left and top; width 40 gives a circle centered at (20, 20)
		// with radius 20.
		float fRadius = fWidth/2.0f;
		
		PointF ptCenter = new PointF(0, 0);
		
		canvas.drawCircle(ptCenter.x+fRadius, ptCenter.y+fRadius, fRadius, paint);
	}

	protected void clipPath(Canvas canvas, Path path) {
		// Intersects the clip with the path on every API level, using the one-argument overload
		// from API 26.
		if (App.GetSdkVersion() >= 26)
			clipPath26(canvas, path);
		else
			canvas.clipPath(path, Region.Op.INTERSECT);
	}

	@TargetApi(26)
	protected void clipPath26(Canvas canvas, Path path) {
		canvas.clipPath(path);
	}
}
