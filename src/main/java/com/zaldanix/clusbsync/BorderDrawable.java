package com.zaldanix.clusbsync;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * Rectangle filled with the background colour and stroked with the border colour, drawn as two
 * ShapeDrawables that follow this drawable's bounds.
 */
public class BorderDrawable extends ShapeDrawable
{
	private ShapeDrawable m_cDrawable = null;
	private ShapeDrawable m_cDrawableBorder = null;
	private ColorFilter m_cColorFilter = null;

	/** Color of the background */
	private int m_iBackgroundColorRGB = 0; 
	/** Color of the border */
	private int m_iBorderColorRGB = 0;
	/** Size of the border in pixels */
	private int m_iBorderWidthPixels = 0;

	public BorderDrawable(int backgroundColorRGB, int borderColorRGB, int iBorderWidthPixels)
	{
		super(new RectShape());

		// save off our default values, and initialize the system
		m_iBackgroundColorRGB = backgroundColorRGB; 
		m_iBorderColorRGB = borderColorRGB;
		m_iBorderWidthPixels = iBorderWidthPixels;
		
		// initialize the start up state
		initializeDrawables();
	}

	public void draw (Canvas canvas)
	{
		// Bounds are copied on every draw so both layers track size changes. The fill is drawn
		// first so the stroke sits on top.
		m_cDrawable.setBounds(getBounds());
		m_cDrawableBorder.setBounds(getBounds());
		m_cDrawable.draw(canvas);
		m_cDrawableBorder.draw(canvas);
	}

	public int getOpacity() 
	{
		return 0;
	}

	public void setAlpha (int alpha)
	{
	}

	public void setColorFilter (ColorFilter cf)
	{
		// save the filter and apply it to our drawable objects
		m_cColorFilter = cf;
		m_cDrawable.setColorFilter(m_cColorFilter);
		m_cDrawableBorder.setColorFilter(m_cColorFilter);
	}
	
	private void initializeDrawables()
	{
		// Initialize the drawables
		m_cDrawable = new ShapeDrawable(new RectShape());
		m_cDrawableBorder = new ShapeDrawable(new RectShape());

		// Configure our drawable objects to match our desired default settings
		m_cDrawable.getPaint().setColor(m_iBackgroundColorRGB);
		m_cDrawableBorder.getPaint().setColor(m_iBorderColorRGB);
		m_cDrawable.getPaint().setStyle(Paint.Style.FILL);
		m_cDrawableBorder.getPaint().setStyle(Paint.Style.STROKE);
		// A stroke is centred on the rectangle edge, so about half of the border width lies
		// outside the bounds.
		m_cDrawableBorder.getPaint().setStrokeWidth(m_iBorderWidthPixels);
		
		// Make sure the color filter is still set if we have it
		if (m_cColorFilter != null)
		{
			m_cDrawable.setColorFilter(m_cColorFilter);
			m_cDrawableBorder.setColorFilter(m_cColorFilter);
		}
	}
	
	public void setBorderSize(int iSizePixels)
	{
		// save off the new border size
		m_iBorderWidthPixels = iSizePixels;
		
		// Both layers are recreated so the new stroke width takes effect, keeping the colours and
		// any saved colour filter.
		initializeDrawables();
	}
}
