/*
 * A ScrollView that does not take over drags beginning inside one chosen view, so that view keeps
 * receiving move events. On ACTION_DOWN it tests the touch point, shifted by the scroll offset,
 * against the view's edges and sets a flag. Move events are then not intercepted while the flag is
 * set, and ACTION_UP clears it. Every other case still goes to ScrollView's own interception
 * logic.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class VoiceScrollView extends ScrollView 
{
	public static final String TAG = "VoiceScrollView";
	
	protected View m_viewSupressScrollView = null;
	protected boolean m_bSupressMove = false;
	
	public VoiceScrollView(Context context)
	{
		super(context);
	}

	public VoiceScrollView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
	}

    public VoiceScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
	public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean intercept = true;

        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
	        case MotionEvent.ACTION_DOWN:
	        	m_bSupressMove = false;
	        	if(m_viewSupressScrollView != null)
	        	{
	        		// Adding the scroll offset turns the touch point into content coordinates. For
	        		// example, a touch at y 50 with 200 scrolled becomes 250, which is then
	        		// checked against the view's top and bottom.
	        		int iY = (int)(event.getY() + this.getScrollY());
	        		int iX = (int)(event.getX() + this.getScrollX());
	        		
	        		if(m_viewSupressScrollView.getTop() <= iY && m_viewSupressScrollView.getBottom() >= iY &&
	    	 				m_viewSupressScrollView.getLeft() <= iX  && m_viewSupressScrollView.getRight() >= iX)
	        		{
	        			// Touch started inside the suppressing view, so don't intercept the following Move events
	        			m_bSupressMove = true;
	        		}
	        	}
	        	
	        	intercept = true;
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	// Returning false here without asking super means the ScrollView never starts its
	        	// own drag, so the child keeps the gesture.
	        	if(m_bSupressMove)
	        		intercept = false;
	        	else
	        		intercept = true;
	        	break;
	        case MotionEvent.ACTION_UP:
	        	m_bSupressMove = false;
	        	intercept = true;
	        	break;
        }

        // DOWN, UP, moves that are not suppressed and any other action still go through
        // ScrollView's own decision.
        if(intercept)
        	intercept = super.onInterceptTouchEvent(event);
        
        return intercept;
    }

    @Override
	public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }
    
    /**
     * Set the View within which touches suppress scrolling
     */
    public void setSupressScroll(View view)
    {
    	// Passing null turns suppression off from the next ACTION_DOWN.
    	m_viewSupressScrollView = view;
    }
}
