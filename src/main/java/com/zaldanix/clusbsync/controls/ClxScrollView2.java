package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ClxScrollView2 extends ScrollView 
{
	private int m_iMaxHeightPixels = -1;
	
	public ClxScrollView2(Context context)
	{
		super(context);
	}
	
	public ClxScrollView2(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

    public ClxScrollView2(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    /**
	 * Sets the maximum height of this ClxScrollView2 in pixels.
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
    	// A negative limit keeps the height spec from the layout. Any other value caps the height
    	// with AT_MOST, so with 250 the view wraps its content up to 250 pixels, whatever the
    	// parent offered.
    	if(m_iMaxHeightPixels >= 0)
    		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(m_iMaxHeightPixels, MeasureSpec.AT_MOST));
    	else
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }	
}
