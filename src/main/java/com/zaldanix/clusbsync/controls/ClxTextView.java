/*
 * A TextView that stores its latest size in WIDTH and HEIGHT when onSizeChanged runs and passes
 * each change, with the previous size, to an optional OnSizeChangedListener.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ClxTextView extends TextView 
{
	/**
	 * Zero until the first size change; on that first call the old width and height given to the
	 * listener are also 0.
	 */
	public int WIDTH;
	public int HEIGHT;
	
	public ClxTextView(Context context)
	{
		super(context);
	
		WIDTH = 0;
		HEIGHT = 0;
	}


	public ClxTextView(Context context, AttributeSet attrs)
	{ 
		super(context, attrs); 

		WIDTH = 0;
		HEIGHT = 0;
	}
	
	public ClxTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	
		WIDTH = 0;
		HEIGHT = 0;
	}

	//
	// draw overrides
	//
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		WIDTH = w;
		HEIGHT = h;
		
		if(m_cOnSizeChangedListener != null)
			m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}   
	
	//
	// event listeners
	//
	public interface OnSizeChangedListener 
	{
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	protected OnSizeChangedListener m_cOnSizeChangedListener = null;

	/**
	 * Only one listener is held: a later call replaces the earlier one, and passing null stops
	 * notifications.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener)
	{
		this.m_cOnSizeChangedListener = listener;
	}	
}
