package com.zaldanix.clusbsync;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Category drawable plus a vertical status strip along the left edge, inside the border. The busy
 * status (2) draws no strip.
 */
public class BusyStatusDrawable extends CategoryDrawable
{
	public static final int WIDTH_DIPS = 10;

	// Busy status values: 0 = free, 1 = tentative, 2 = busy, 3 = out of office
	protected int m_iBusyStatus = 2;

	protected ShapeDrawable m_cDrawableBusyStatus = null;

	public BusyStatusDrawable(int borderSizeDips)
	{
		super(borderSizeDips);
	}

	public BusyStatusDrawable(int backgroundColorRGB, int iBusyRGB, int borderColorRGB, int borderSizeDips)
	{
		super(backgroundColorRGB, iBusyRGB, borderColorRGB, borderSizeDips);
	}

	public BusyStatusDrawable(int backgroundColorRGB, int iBusyRGB, int borderColorRGB, int borderSizeDips, int cornerRadiusDips)
	{
		super(backgroundColorRGB, iBusyRGB, borderColorRGB, borderSizeDips, cornerRadiusDips);
	}
	
	/** Set the busy status to use when drawing the status strip
	 * @param iStatus
	 */
	public void setBusyStatus(int iStatus)
	{
		// Only stored here; the strip's colour comes from the next updateDrawables.
		m_iBusyStatus = iStatus;
	}
	
	/** Get the busy status that will be used when drawing the status strip
	 * @return
	 */
	public int getBusyStatus()
	{
		return m_iBusyStatus;
	}
	
	/** Build the drawables used internally to draw the view. 
	 */
	@Override
	protected void updateDrawables()
	{
		// Let our super class take care of the category and border
		super.updateDrawables();

		// RoundRectShape radii are x,y pairs for top-left, top-right, bottom-right and
		// bottom-left. Zeroing 2..5 squares the right corners so the strip keeps only the outer
		// left rounding.
		float[] cArrayOuterR = getOuterR();
		int iWidth = (int)(WIDTH_DIPS * m_fDensity);
		
		cArrayOuterR[2] = 0;
		cArrayOuterR[3] = 0;
		cArrayOuterR[4] = 0;
		cArrayOuterR[5] = 0;

		// Create the strip that represents the busy status
		m_cDrawableBusyStatus = new ShapeDrawable(new RoundRectShape(cArrayOuterR, null, null));

		// An unlisted status keeps -1, which as ARGB is opaque white.
		int iColor = -1;
		switch(m_iBusyStatus)
		{
			case 0: iColor = getFreeColor(); break;			// free
			case 1: iColor = getTentativeColor(); break;	// tentative
			case 2: iColor = getFreeColor(); break;			// busy
			case 3: iColor = getOutOfOfficeColor(); break;	// out of office
		}
		
		
		// Set the proper color
		m_cDrawableBusyStatus.getPaint().setColor(iColor);
		
		// Start with a copy of our bounds
		Rect rectBusyStatus = new Rect(getBounds());

		// Shrink the square to the border
		rectBusyStatus.left += m_iBorderSize;
		rectBusyStatus.right -= m_iBorderSize;
		rectBusyStatus.top += m_iBorderSize;
		rectBusyStatus.bottom -= m_iBorderSize;
		
		// Set the bounds
		rectBusyStatus.right = Math.min(rectBusyStatus.right, rectBusyStatus.left + iWidth);
		m_cDrawableBusyStatus.setBounds(rectBusyStatus);
	}

	/** Draws the category and border, then the busy status strip
	 */
	@Override
	public void draw(Canvas canvas)
	{
		// Let our super class take care of the category and border
		super.draw(canvas);

		// Add the busy status of the item to the view (busy draws nothing)
		if (m_iBusyStatus != 2)
		{
			m_cDrawableBusyStatus.draw(canvas);
			
			// Tentative
			if (m_iBusyStatus == 1)
			{
				Paint cPaint = new Paint();
				Path cPath = new Path();
				final float DASH_HEIGHT = (int)(WIDTH_DIPS * m_fDensity);	// pixels
				final int MIN_DASH_COUNT = 3; // 3 is at least one complete "---"
				float fStartY = 0;
				float fEndY = 0;
				float fContentAreaHeight = 0;
				int iMaxDashCount = 0;
				float fStripeHeight = DASH_HEIGHT;
				int iColorAlt = getTentativeColorAlt();
		
				// Draw horizontal stripes over the busy area to denote it is a "Tentative" event
				
				float[] aOuterR = getOuterR();
				Rect rectTemp = m_cDrawableBusyStatus.getBounds();
				
				cPaint.setColor(iColorAlt);
				cPaint.setStyle(Paint.Style.FILL);
		
				// Work out the areas we are drawing in, leaving the rounded bits out of it to we look better
				fStartY = rectTemp.top + (int)aOuterR[0]; 
				fEndY = rectTemp.bottom - (int)aOuterR[6];
		
				// Start us down as the top of the padding on the rounded rectangle
				if (aOuterR[0] == 1)
					fStartY--;
				if (aOuterR[6] == 1)
					fEndY--;
				
				// Work out how tall we want to draw the content
				fContentAreaHeight = fEndY - fStartY;
				if (fContentAreaHeight < 0)
					fContentAreaHeight = 1;
		
				// The stripe is at most half of the total height so we always have stripes
				fStripeHeight = fContentAreaHeight / 2;
				if (!(DASH_HEIGHT > fStripeHeight))
					fStripeHeight = DASH_HEIGHT;
				iMaxDashCount = (int)((fStripeHeight / 2 + fContentAreaHeight) / fStripeHeight);
		
				// If we end up with an even count then drop one so we always start and end with a stripe gap
				if ((iMaxDashCount % 2) == 0)
					iMaxDashCount--;
		
				// Enforce the minimum count
				if (iMaxDashCount < MIN_DASH_COUNT)
					iMaxDashCount = MIN_DASH_COUNT; // so we always have at lest 1 complete "---"
				
				// Determine the padding so the dashes are all centered in the bounds
				float fPadding = (fContentAreaHeight - iMaxDashCount*fStripeHeight)/2; 
		
				// Draw the dashes
				for(int i=1; i < iMaxDashCount; i+=2)
				{
					float fTop = fStartY + fPadding + i*fStripeHeight;
					canvas.drawRect(rectTemp.left, fTop, rectTemp.right, fTop + fStripeHeight, cPaint);
				}
			}
		}
	}
	
	public int getFreeColor()
	{
		return Color.WHITE;
	}

	public int getOutOfOfficeColor()
	{
		return Color.BLUE;
	}

	public int getTentativeColor()
	{
		return Color.WHITE;
	}

	public int getTentativeColorAlt()
	{
		return Color.BLUE;
	}
}
