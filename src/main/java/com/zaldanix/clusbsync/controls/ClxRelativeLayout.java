/*
 * A RelativeLayout that adds no behaviour: its constructors and dispatchTouchEvent only pass
 * through to RelativeLayout.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ClxRelativeLayout extends RelativeLayout 
{
	public static final String TAG = "ClxRelativeLayout";
	
	public ClxRelativeLayout(Context context)
	{
		super(context);
	}

	public ClxRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ClxRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returns what RelativeLayout reports, so children and onTouchEvent get events as in a plain
	 * RelativeLayout.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		return super.dispatchTouchEvent(event);
	}	
}
