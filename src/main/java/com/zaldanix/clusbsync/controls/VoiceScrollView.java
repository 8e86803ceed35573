package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Allows me to supress the scroll action when the finger is over a certain view.
 */
public class VoiceScrollView extends ScrollView {
    public static final String TAG = "VoiceScrollView";
    
    protected View m_viewSupressScrollView = null;
    protected boolean m_bSupressMove = false;
    
    public VoiceScrollView(Context context) {
        super(context);
    }

    public VoiceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
	@SuppressWarnings("deprecation")
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	boolean bIntercepted = true;
        int action = ev.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
    	
    	switch(actionCode) {
	    	case MotionEvent.ACTION_DOWN:
	    		m_bSupressMove = false;
	    		// Set our flag, but only if it is over the view the user does not want scrolling
	    		if(m_viewSupressScrollView != null) {
		    		// The scroll offset is added so the touch is compared in scrolled content
		    		// coordinates. X holds the vertical position and is tested against top and
		    		// bottom; Y holds the horizontal one.
		    		int X = (int) (ev.getY() + getScrollY());
		    		int Y = (int) (ev.getX() + getScrollX());

		    		// If the X and Y are within the view then supress movement
		    		if((m_viewSupressScrollView.getTop() <= X) && 
		    		   (m_viewSupressScrollView.getBottom() >= X) &&
		    		   (m_viewSupressScrollView.getLeft() <= Y) && 
		    		   (m_viewSupressScrollView.getRight() >= Y)) {

		    			m_bSupressMove = true;
		    		}
	    		}
	    		break;
	    	case MotionEvent.ACTION_MOVE:
	    		if(m_bSupressMove == true) {
	    			// Returning false lets the child under the finger keep receiving the move
	    			// events instead of the ScrollView scrolling.
	    			bIntercepted = false;
	    		}
	    		break;
	    	case MotionEvent.ACTION_UP:
	    		// Reset our flag
	    		m_bSupressMove = false;
	    		break;
    	}
    	
    	// If we are good to go, then pass the onInterceptTouchEvent to the super
    	if(bIntercepted == true) {
            // When not suppressed, ScrollView's own logic decides whether to take over the
            // gesture.
            return super.onInterceptTouchEvent(ev);
    	}
    	
    	return(bIntercepted);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	boolean bTouched = super.onTouchEvent(ev);
    	
    	return(bTouched);
    }

    /**
     * Supress the scroll events if the finger is over this view
     * @param view simply call this with the view to check for touching over
     */
    public void setSupressScroll(View view) {
    	m_viewSupressScrollView = view;
    }

}
