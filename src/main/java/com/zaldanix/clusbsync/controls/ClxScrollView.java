/*
 * A ScrollView that can be paired with another so both keep the same scroll offset.
 * setLinkedScrollView links the two views to each other. The view marked with setPrimaryLinked
 * handles touches and copies its offset to its partner in onScrollChanged. On touch down and up it
 * also stops the partner's fling and snaps the partner to its own offset. An inner gesture
 * listener can fling or scroll both views together, and a ScrollChangedListener hears every scroll
 * change.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ClxScrollView extends ScrollView 
{
	public static final String TAG = "ClxScrollView";
	
	protected ClxScrollView m_cScrollViewLinked = null;
	protected int m_iLastFlingVelocityY = 0;
	protected MotionEvent m_cLastTouchEvent = null;
	protected MotionEvent m_cLastInterceptTouchEvent = null;
	protected boolean m_bBounceNextEvent = true;
	protected ClxScrollView m_cFlingSource = null;
	protected boolean m_bPrimaryLinked = false;
	/**
	 * Set on ACTION_DOWN, so ACTION_UP only resyncs the partner for a gesture this view saw start.
	 */
	protected boolean m_bActionDown = false;
	protected int m_iDragStartY = 0;
	protected int m_iDragStartScrollY = 0;
	protected boolean m_bFlung = false;
	
	protected GestureDetector m_gestureDetector = null;
	protected ClxScrollViewGestureDetector m_gestureListener = null;
	
	public ClxScrollView(Context context)
	{
		super(context);
		initialize();
	}

	public ClxScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	public ClxScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}
	
    @Override
    public void scrollTo(int x, int y)
    {
    	super.scrollTo(x, y);
    	
    }
    
	public void setLinkedScrollView(ClxScrollView cScrollView)
	{
		// Links stay symmetric: A.set(B) makes B call A.set(B) back, which stops at this equality
		// check; for null, this side is cleared first so the partner's call back also stops here
		// after one round.
		if (cScrollView != m_cScrollViewLinked)
		{
			if ((cScrollView == null) && (m_cScrollViewLinked != null))
			{
				ClxScrollView cTempML = m_cScrollViewLinked;
				m_cScrollViewLinked = null;
				cTempML.setLinkedScrollView(null);
			}
			else
			{
				m_cScrollViewLinked = cScrollView;
				
				if (m_cScrollViewLinked != null)
					m_cScrollViewLinked.setLinkedScrollView(this);
			}
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) 
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (m_cScrollViewLinked != null && m_bPrimaryLinked)
			m_cScrollViewLinked.scrollTo(l, t);
		
		if(m_cOnScrollChangedListener != null)
			m_cOnScrollChangedListener.onScrollChanged(ClxScrollView.this, this.getScrollX(), this.getScrollY());
	}
	
	public void bounce(boolean bEnable)
	{
		m_bBounceNextEvent = bEnable;
	}
	
	public boolean isBounce()
	{
		return m_bBounceNextEvent;
	}

	public void setPrimaryLinked(boolean bEnable)
	{
		m_bPrimaryLinked = bEnable;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean bRet = true;
		
		// With no linked view this branch is skipped even when not primary, so an unlinked view
		// scrolls normally.
		if (m_cScrollViewLinked != null && !m_bPrimaryLinked)
		{
			// Only the primary linked view handles touches, so this
			// view swallows the event and does nothing
			bRet = true;
		}
		else
		{
			final int action = ev.getAction();
			switch (action & MotionEvent.ACTION_MASK) 
			{
				case MotionEvent.ACTION_UP: 
				{
					if (m_gestureListener != null)
						m_gestureListener.m_bDragging = false;
					
					if (m_bActionDown)
					{
						m_bActionDown = false;
					
						if(m_cScrollViewLinked != null)
						{
							// Replaces any fling on the partner with a zero-velocity one, then
							// pins it to this view's offset so both end the gesture aligned.
							m_cScrollViewLinked.fling(0);
							m_cScrollViewLinked.scrollTo(this.getScrollX(), this.getScrollY());
						}
					}

					m_bFlung = false;
				}
				break;
					
				case MotionEvent.ACTION_DOWN:
				{
					if(m_cScrollViewLinked != null)
					{
						m_cScrollViewLinked.fling(0);
						m_cScrollViewLinked.scrollTo(this.getScrollX(), this.getScrollY());
					}

					m_bActionDown = true;
				}
				break;

				default:
					break;
			}
			
			// Every handled event still reaches super, so ScrollView's own dragging and flinging
			// run alongside the resync above.
			bRet = super.onTouchEvent(ev);
		}
	
		return bRet;
   	}

	protected void initialize()
	{
		m_gestureListener = new ClxScrollViewGestureDetector()
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)  
			{
				super.onFling(e1, e2, velocityX, velocityY);
				
				// Gesture velocity is positive when the finger moves down, so it is negated: a
				// downward swipe at 800 calls fling(-800) and scrolls toward the top.
				ClxScrollView.this.fling((int)(velocityY * -1));
				
				if (m_cScrollViewLinked != null)
					m_cScrollViewLinked.fling((int)(velocityY * -1));
				
				m_bFlung = true;
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				super.onScroll(e1, e2, distanceX, distanceY);
				
				// The first scroll event of a drag only starts dragging
				if(!m_bDragging)
				{
					// m_bDragging is cleared on ACTION_UP in onTouchEvent, so each new drag skips
					// its first scroll event again.
					m_bDragging = true;
					return false;
				}
				
				// distanceY is the old minus the new finger position, so a scrollY of 100 with a
				// distanceY of 12 gives scrollTo(x, 112).
				int iY = (int)(ClxScrollView.this.getScrollY() + distanceY);
				int iX = (int)(ClxScrollView.this.getScrollX() + distanceX);
				
				ClxScrollView.this.scrollTo(iX, iY);
				
				if (ClxScrollView.this.m_cScrollViewLinked != null)
					ClxScrollView.this.m_cScrollViewLinked.scrollTo(iX, iY);
				
				return true;
			}
		};
		
		m_gestureDetector = new GestureDetector(this.getContext(), m_gestureListener);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		return super.dispatchTouchEvent(event);
	}	
	
	protected static class ClxScrollViewGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		public boolean m_bDragging = false;
	}
	
	public interface ScrollChangedListener 
	{
		void onScrollChanged(View view, int iX, int iY);
	}

	/**
	 * Called after every scroll change, including changes copied in from a primary partner, with
	 * this view's current offsets.
	 */
	protected ScrollChangedListener m_cOnScrollChangedListener = null;

	public void setOnScrollChangedListener(ScrollChangedListener listener)
	{
		this.m_cOnScrollChangedListener = listener;
	}	
}
