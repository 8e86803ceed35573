package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ClxListView extends ListView 
{
	private int m_iMaxHeightPixels = -1;
		
	public ClxListView(Context context)
	{
		super(context);
	}

	public ClxListView(Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public ClxListView(Context context, final AttributeSet attrs, final int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Sets the maximum height of this ClxListView in pixels.
	 * Call with iPixels set to -1 to revert back to the original dimensions as specified in
	 * the layout.
	 * @param iPixels Pixels to set or -1 to unset.
	 */
	public void setMaxHeight(int iPixels)
	{
		m_iMaxHeightPixels = iPixels;
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	// A negative limit leaves the layout's own height spec in force. Otherwise the parent's
    	// height spec is replaced by AT_MOST, so a limit of 300 lets the list grow with its
    	// content up to 300 pixels.
    	if(m_iMaxHeightPixels >= 0)
    		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(m_iMaxHeightPixels, MeasureSpec.AT_MOST));
    	else
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
