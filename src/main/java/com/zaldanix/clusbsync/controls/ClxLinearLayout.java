/*
 * A LinearLayout that records its latest size in WIDTH and HEIGHT from onSizeChanged and forwards
 * each size change to an optional OnSizeChangedListener, while touch dispatch goes straight to
 * LinearLayout.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ClxLinearLayout extends LinearLayout 
{
	public static final String TAG = "ClxLinearLayout";
	/**
	 * Both stay 0 until the first layout pass reports a size, so read them only after that.
	 */
	public int WIDTH;
	public int HEIGHT;
	
	public ClxLinearLayout(Context context)
	{
		super(context);
	
		WIDTH = 0;
		HEIGHT = 0;
	}


	public ClxLinearLayout(Context context, AttributeSet attrs)
	{ 
		super(context, attrs); 

		WIDTH = 0;
		HEIGHT = 0;
	}
	
	public ClxLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
	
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
		
		// The fields are set before the listener runs, so it can read WIDTH and HEIGHT and get the
		// new size.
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

	public void setOnSizeChangedListener(OnSizeChangedListener listener)
	{
		this.m_cOnSizeChangedListener = listener;
	}	
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		return super.dispatchTouchEvent(event);
	}	
}
