/*
 * Paints a category colour swatch as two rounded-rectangle ShapeDrawables: a border shape that
 * covers the bounds and a fill shape inset by the border size. updateDrawables rebuilds both
 * shapes from the current bounds, colours, border size and colour filter. It runs on every
 * setBounds, setState, setColorFilter and clearColorFilter, so draw works only after one of these
 * has run. Corner radii shrink for small heights, depending on an optional density set through
 * setDensity.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;

import com.zaldanix.clusbsync.database.Categories;

/** Draws a solid colored rounded rectangle with a border.<br>
 * Height and width need to be set with setBounds(intLeft, intTop, intRight, intBottom) or setBounds(Rect) before drawing.*/
public class CategoryDrawable extends StateListDrawable
{
	public static final String TAG = "CategoryDrawable";
	/**
	 * Default border width in pixels, used unless a constructor or setBorderSize changes it.
	 */
	public static final int DEFAULT_BORDER_SIZE = 3;
	
	protected int	m_iColor = 0;
	protected int	m_iBorderColor = 0;
	protected int 	m_iBorderSize = DEFAULT_BORDER_SIZE;
	protected ShapeDrawable m_cDrawable = null;
	protected ShapeDrawable m_cDrawableBorder = null;
	protected int 	m_iPaddingLeft = 0;
	protected int 	m_iPaddingRight = 0;
	protected int 	m_iPaddingTop = 0;
	protected int 	m_iPaddingBottom = 0;
	/**
	 * Stays 0 unless setDensity is called, and at 0 the 1px-corner case in getOuterR cannot apply.
	 */
	protected float m_fDensity = 0;
	protected ColorFilter	 	m_cf = null;
	
	boolean m_bUseCircles = false;
	
	public CategoryDrawable(int iColor)
	{
		m_iColor = iColor;		
		m_iBorderColor = Categories.borderColor(m_iColor);	
		
		m_bUseCircles = App.useInterfaceV5OrHigher(null);
	}
	
	public CategoryDrawable(int iColor, int iBorderColor, int width, int height)
	{
		m_iColor = iColor;
		m_iBorderColor = iBorderColor;				
				
		if (width>0 && height>0)
		{
			// setBounds runs updateDrawables here, so the shapes exist as soon as construction
			// ends.
			setBounds(0,0, width, height);
		}
		
		m_bUseCircles = App.useInterfaceV5OrHigher(null);
	}
	
	public CategoryDrawable(int iColor, int iBorderColor, int width, int height, int iBorderSize)
	{
		m_iColor = iColor;
		m_iBorderColor = iBorderColor;				
				
		if (width>0 && height>0)
		{
			setBounds(0,0, width, height);
		}
		
		// Assigned after setBounds, so the shapes built during construction use the default border
		// of 3 until the next rebuild.
		m_iBorderSize = iBorderSize;
		
		m_bUseCircles = App.useInterfaceV5OrHigher(null);
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		// The border is drawn first and the fill on top of it, so only an inset ring of the border
		// colour stays visible.
		m_cDrawableBorder.draw(canvas);
		m_cDrawable.draw(canvas);
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) 
	{		
		m_cf = cf;
		updateDrawables();
	}
	
	@Override
	public int getOpacity() 
	{
		return PixelFormat.UNKNOWN;
	}
    
	@Override
    public boolean isStateful() 
	{
        // Reported as not stateful, yet setState still rebuilds the shapes whenever it is called.
        return false;
    }
	
    @Override
    public void setAlpha(int alpha) 
    {    	
    }    
    
    @Override
    public void clearColorFilter()
    {
    	super.clearColorFilter();
    	
    	m_cf = null;
    	updateDrawables();
    }
    
    public void setColor(int iColor, int iBorderColor)
    {
    	// New colours are painted only after the next rebuild, which a change of bounds, state or
    	// colour filter triggers.
    	m_iColor = iColor;
    	m_iBorderColor = iBorderColor;    	
    }
    
    public int getColor()
    {
    	return m_iColor;
    }
    
    public int getBorderColor()
    {
    	return m_iBorderColor;
    }
    
    @Override
    public void setBounds(int left, int top, int right, int bottom) 
    {
    	super.setBounds(left, top, right, bottom);
    	
    	updateDrawables();
    }
    
    @Override
    public void setBounds(Rect bounds)
    {    	
    	super.setBounds(bounds);
    
    	updateDrawables();
    }
    
    protected float[] getOuterR()
    {    	
    	float iLeft = 8, iRight = 8, iBottom = 8, iTop = 8;
    	
    	Rect bounds = getBounds();
    	
    	// Uses integer half-height. A height of 14 gives 7, which is at most 8, so the radius is
    	// 4, or 1 when a density in (0,1] was set. A height of 20 gives 10, which keeps the radius
    	// at 8.
    	if (m_fDensity>0 && m_fDensity<=1 && (bounds.bottom - bounds.top)/2<=8)
    	{
    		iLeft = iRight = iBottom = iTop = 1;
    	}
    	else if ((bounds.bottom - bounds.top)/2<=8)
    	{
    		iLeft = iRight = iBottom = iTop = 4;
    	}
    	
    	// RoundRectShape takes x/y radius pairs for the four corners; here all of them are equal.
    	float outerR[] = new float[] { iLeft, iLeft, iRight, iRight, iBottom, iBottom, iTop, iTop };
    	
    	return outerR;
    }
    
    protected void updateDrawables()
    {	    	
    	float outerR2[] = getOuterR();
    	    	
    	int iBorderSize = m_iBorderSize;
    	
    	// New shapes are created on every call, and both use the same radii array.
    	m_cDrawable = new ShapeDrawable(new RoundRectShape(outerR2, null, null)); 
    	m_cDrawableBorder = new ShapeDrawable(new RoundRectShape(outerR2, null, null)); 
    	
    	m_cDrawable.getPaint().setColor(m_iColor);
    	m_cDrawableBorder.getPaint().setColor(m_iBorderColor);
    	
    	Rect bounds = this.getBounds();
    	
    	m_cDrawableBorder.setBounds(bounds);
    	
    	if (m_cf!=null)
    	{
    		m_cDrawableBorder.setColorFilter(m_cf);
    		m_cDrawable.setColorFilter(m_cf);
    	}

    	// Example: bounds of (0,0,40,20) with a border of 3 give fill bounds of (3,3,37,17).
    	Rect newbounds = new Rect(bounds);

    	newbounds.left += iBorderSize;
    	newbounds.right -= iBorderSize;
    	newbounds.top += iBorderSize;
    	newbounds.bottom -= iBorderSize;

    	m_cDrawable.setBounds(newbounds);   	    	
    }    
    
    /**
     * This and the next two methods each scan the current state array for one state attribute; a
     * null array counts as the state not being set.
     */
    protected boolean isSelected()
	{
		boolean b = false;
		int[] states = this.getState();
		if (states!=null)
		{
			for (int stateval : states) 
			{
				if (stateval == android.R.attr.state_selected)
				{
					b = true;
					break;
				}
			}			
		}
		
		return b;		
	}
    
    protected boolean isFocused()
	{
		boolean b = false;
		int[] states = this.getState();
		if (states!=null)
		{
			for (int stateval : states) 
			{
				if (stateval == android.R.attr.state_focused)
				{
					b = true;
					break;
				}
			}			
		}
		
		return b;		
	}
    
    protected boolean isPressed()
	{
		boolean b = false;
		int[] states = this.getState();
		if (states!=null)
		{
			for (int stateval : states) 
			{
				if (stateval == android.R.attr.state_pressed)
				{
					b = true;
					break;
				}
			}			
		}
		
		return b;		
	}
    
    @Override
    public boolean setState(int[] stateSet) 
    {    	
    	// The shapes are rebuilt after every state update, whether or not the state changed.
    	boolean bReturn = super.setState(stateSet);
    	
    	updateDrawables();
    	
    	return bReturn;
    }
    
    public void setBorderSize(int iBorderSize) 
    {
    	m_iBorderSize = iBorderSize;
    }
    
    public int getBorderSize() 
    {
    	return m_iBorderSize;
    }
	
    @Override
    public boolean getPadding(Rect padding)
    {    	
    	// The superclass values are overwritten with the border size plus the extra padding on
    	// each side, and the result is always true.
    	super.getPadding(padding);
    	
    	if (padding!=null)
    	{
    		padding.left = m_iBorderSize + m_iPaddingLeft;
    		padding.right = m_iBorderSize + m_iPaddingRight;
    		padding.top = m_iBorderSize + m_iPaddingTop;
    		padding.bottom = m_iBorderSize + m_iPaddingBottom;
    	}
    
    	return true;
    }
    
    public void setPadding(int iPadding)
    {
    	m_iPaddingLeft =  m_iPaddingRight = m_iPaddingTop = m_iPaddingBottom = iPadding;
    }
    
    public void setPadding(int iPaddingLeft, int iPaddingTop, int iPaddingRight, int iPaddingBottom)
    {
    	m_iPaddingLeft = iPaddingLeft;
    	m_iPaddingRight = iPaddingRight;
    	m_iPaddingTop = iPaddingTop;
    	m_iPaddingBottom = iPaddingBottom;
    }
    
    @Override
    protected boolean onStateChange(int[] states)
    {    	
    	super.onStateChange(states);
    	
    	// Always reports a change, so the drawable is redrawn on each state change.
    	return true;
    }
    
    // -1: no intrinsic size, the drawable fills its bounds
    @Override 
    public int getIntrinsicHeight()
    { 
    	super.getIntrinsicHeight();
    	return -1;
    }    
    
    @Override
    public int getIntrinsicWidth() 
    {
    	super.getIntrinsicWidth();
    	return -1;
    }
    	
    public void setDensity (float fDensity)
    {
    	m_fDensity = fDensity;
    }

    protected void clipPath(Canvas canvas, Path path)
    {
		// API 26 and later use the one-argument clipPath; earlier versions pass
		// Region.Op.INTERSECT explicitly.
		if (App.GetSdkVersion()>=Build.VERSION_CODES.O)
		{
			clipPath26(canvas, path);
		}
		else
		{
			canvas.clipPath(path, Region.Op.INTERSECT);
		}
    }
    
    @TargetApi(Build.VERSION_CODES.O)
	protected void clipPath26(Canvas canvas, Path path)
    {
    	canvas.clipPath(path);
    }
}
