/*
 * Extends horizontal scrolling with snapping to evenly spaced positions of m_iScrollMod pixels,
 * shifted by m_iScrollModOffset, and reports each newly reached position index to an
 * OnScrollToModListener. getModX turns any x into the nearest snap position, and getScrollModIndex
 * turns a snap position back into an index. Flings and drag releases are replaced by
 * Scroller-driven animations in which a Runnable reposts itself about every 33 ms and calls
 * scrollTo, until the Scroller finishes or a touch clears m_bCustomScrolling. Scroll changes pass
 * from onScrollChanged into checkForModChange, which either corrects an unsnapped position at the
 * content end or notifies the listener. A mod of zero or less turns snapping off.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import com.zaldanix.clusbsync.helpers.Log;

public class EventWeekViewPager extends HorizontalScrollView
{
	public static final String TAG = "EventWeekViewPager";

	/**
	 * Last size from onSizeChanged; customFlingX uses WIDTH to choose its velocity scale.
	 */
	public int WIDTH = 0;
	public int HEIGHT = 0;
	
	protected int m_iScrollModOffset = 0;
	protected int m_iScrollMod = 0;
	/**
	 * -1 until a snap position is first reached, or until scrollToMod sets it without animation.
	 */
	protected int m_iScrollModIndex = -1;
	protected boolean m_bActionDown = false;
	protected OnScrollToModListener m_cOnScrollToModListener = null;
	protected boolean m_bCustomFlinging = false;
	protected boolean m_bCustomScrolling = false;
	protected long m_lCustomScrollDuration = 0;
	protected long m_lCustomScrollMillisecondsPerUpdate = 0;
	protected Runnable m_customScrollRunnable = null;
	/**
	 * Wall-clock deadline set when a fling is interrupted by ACTION_CANCEL; zero means no deadline
	 * is pending.
	 */
	protected long m_lCustomScrollCancelingTime = 0;
	protected Scroller m_cScroller = null;
	protected int m_iScrollModIncrement = 1;
	protected int m_iScrollModIncrementOffset = 0;
	/**
	 * onLayout keeps reapplying this x until onScrollChanged sees it and sets m_bInitializedX.
	 */
	protected int m_iInitialScrollX = 0;
	protected boolean m_bInitializedX = false;
	protected boolean m_bAllowMultipleScrollIncrementsOnFling = true;
	/**
	 * Zero or less lets a multi-increment fling run to the content end.
	 */
	private int m_iMaxScrollIncrementsPerFling = 0;
	
	public interface OnScrollToModListener
	{
		public void onScrollToMod(int iNewModIndex);
	}
	
	public EventWeekViewPager(Context context)
	{
		super(context);
		initializeView();
	}

	public EventWeekViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeView();
	}

	public EventWeekViewPager(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initializeView();
	}
	
	protected void initializeView()
	{
		setHorizontalFadingEdgeEnabled(false);
		m_cScroller = new Scroller(getContext());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		WIDTH = w;
		HEIGHT = h;
	}

	public void setScrollMod(int iScrollMod)
	{
		setScrollMod(iScrollMod, 0);
	}

	/**
	 * Set a positive mod before getXFromIndex, setInitialIndex or getModX are used, since they
	 * divide by it.
	 */
	public void setScrollMod(int iScrollMod, int iScrollModOffset)
	{
		m_iScrollMod = iScrollMod;
		m_iScrollModOffset = iScrollModOffset;
		
		Log.d(TAG, "ScrollMod: " + m_iScrollMod + ", ScrollModOffset: " + m_iScrollModOffset);
	}
	
	/**
	 * Groups snap positions for flings: with increment 7 and offset 0, targets round to indices 0,
	 * 7, 14 and so on. getModX applies this only when its second argument is true.
	 */
	public void setScrollModIncrement(int iIncrement, int iOffset)
	{
		m_iScrollModIncrement = iIncrement;
		m_iScrollModIncrementOffset = iOffset;
	}
	
	public void scrollToNearestMod()
	{
		int iX;
		
		if(m_iScrollMod <= 0)
			return;
		
		iX = getModX(getScrollX());
		
		// A snap that still overruns the content end steps back one more mod, so the viewport
		// stays inside the content.
		if(iX+getWidth() > getMaxScrollX())
		{
			iX-=m_iScrollMod;
		}
		
		if(iX != getScrollX())
		{
			Log.d(TAG, "scrollToNearestMod() - Scrolling to x = " + iX);
			
			final int scrollX = iX; 
			// The animation is posted, so it begins on a later pass of the UI thread's queue
			// rather than inside the current call, which may itself be a scroll callback.
			post(new Runnable() {
	            @Override
	            public void run()
	            {
	                customScrollX(scrollX);
	            }
	        });
		}
		else
			Log.d(TAG, "scrollToNearestMod() - Not scrolling, already at mod x = " + iX);
	}
	
	public void scrollToMod(int iScrollMod, boolean bAnimate)
	{
		int iX;
		
		if(m_iScrollMod <= 0)
			return;
		
		// The index is converted to pixels and then snapped; with mod 100, offset 0 and index 3
		// this gives 300 and then 299 when the viewport fits.
		iX = getModX(getXFromIndex(iScrollMod));
		
		// If we are not going to animate the scrolling to position, we should set the ScrollModIndex now or we might
		// not have a chance to set it before scrolling is detected
		if(!bAnimate)
			m_iScrollModIndex = iScrollMod;
		
		// Because the index already matches, the scroll callback from a direct scrollTo finds no
		// change, so the listener is not called for non-animated jumps.
		if(bAnimate)
			customScrollX(iX);
		else
			scrollTo(iX, getScrollY());
	}
	
	public int getXFromIndex(int iScrollMod)
	{
		return getModX(m_iScrollMod*iScrollMod+m_iScrollModOffset);
	}
	
	protected int getModX(int iX)
	{
		return getModX(iX, false);
	}
	
	/**
	 * Clamps the viewport inside the content, removes the offset and rounds to a mod index. When
	 * bIgnoreMod is true, that index is further rounded to the increment grid. The index is then
	 * converted back to pixels, stepped back if it overruns, raised to the first allowed position
	 * and reduced by one. With mod 100, offset 0, width 300 and content 1000, iX 240 gives index
	 * (240+50)/100 = 2, then 200, then 199.
	 */
	protected int getModX(int iX, boolean bIgnoreMod)
	{
		int iModX = iX;
		int iMaxScrollX;
		int iScrollModIncrement = 1;
		int iScrollModIncrementOffset = 0;
		
		iMaxScrollX = getMaxScrollX();

		if(bIgnoreMod)
		{
			iScrollModIncrement = m_iScrollModIncrement;
			iScrollModIncrementOffset = m_iScrollModIncrementOffset;
		}

		// Skipped when there is no child, because getMaxScrollX then returns 0.
		if(iModX+getWidth() > iMaxScrollX && iMaxScrollX > 0)
		{
			iModX = iMaxScrollX-getWidth();
		}
		
		iModX-=m_iScrollModOffset;
		iModX = (iModX+m_iScrollMod/2)/m_iScrollMod;

		if(iScrollModIncrement > 1)
		{
			// For example, increment 7, offset 0 and index 9 give ((9+3)/7)*7 = 7.
			iModX = iScrollModIncrementOffset+(((iModX-iScrollModIncrementOffset)+(iScrollModIncrement/2))/iScrollModIncrement)*iScrollModIncrement;
		}
		
		iModX = (iModX*m_iScrollMod)+m_iScrollModOffset;
		
		if(iModX+getWidth() > iMaxScrollX && iMaxScrollX > 0)
		{
			iModX-=m_iScrollMod;
		}

		if(m_iScrollModOffset > 0 && iModX < m_iScrollModOffset)
		{
			iModX = m_iScrollModOffset;
		}
		else if(m_iScrollModOffset < 0 && iModX < m_iScrollMod+m_iScrollModOffset)
		{
			iModX = m_iScrollMod+m_iScrollModOffset;
		}
		
		// Snap positions sit one pixel left of each multiple; getScrollModIndex adds that pixel
		// back, so 199 maps to index (199+1)/100 = 2.
		if(iModX > 0)
			iModX--;
		
		return iModX;
	}
	
	@Override
	public void fling(int iVelocityX)
	{
		Log.d(TAG, "fling("+iVelocityX+")");
		
		// Without a positive mod the platform fling runs unchanged.
		if(m_iScrollMod <= 0)
			super.fling(iVelocityX);
		else
			customFlingX(iVelocityX);
	}
	
	public void setOnScrollToModListener(OnScrollToModListener cListener)
	{
		m_cOnScrollToModListener = cListener;
	}
	
	protected int getScrollModIndex(int iX)
	{
		// Integer division, so the mod must be nonzero.
		return (iX+1-m_iScrollModOffset)/m_iScrollMod;
	}

	public int getScrollModIndex()
	{
		return m_iScrollModIndex;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		if(l == m_iInitialScrollX)
			m_bInitializedX = true;
		
		// While a finger is down there is no snapping and no listener call; ACTION_UP runs the
		// check instead.
		if(m_iScrollMod <= 0 || m_bActionDown)
			return;
		
		checkForModChange(l);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		boolean bReturn = false;
		boolean bUseTouchEvent = false;

		switch(action)
		{
			case MotionEvent.ACTION_DOWN:
				m_bActionDown = true;
				// Clearing this stops any pending animation Runnable the next time it runs.
				m_bCustomScrolling = false;
				m_bCustomFlinging = false;

				// A touch within 500 ms of an interrupted fling goes straight to this view's
				// onTouchEvent, not through super.dispatchTouchEvent and on to the children.
				if(m_lCustomScrollCancelingTime != 0)
				{
					if(System.currentTimeMillis() < m_lCustomScrollCancelingTime)
					{
						m_lCustomScrollCancelingTime = 0;
						bUseTouchEvent = true;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				m_bActionDown = false;
				// Releasing off a snap position starts a 100 ms animation to the nearest one.
				if(m_iScrollMod > 0 && isFlinging() == false && getScrollX() != getModX(getScrollX()))
					customScrollX(getModX(getScrollX()), 100);
				
				if(m_iScrollMod > 0)
					checkForModChange(getScrollX());
				break;

			case MotionEvent.ACTION_CANCEL:
				if(m_bCustomFlinging) // Only reset this if we are interupting a fling (to magically allow smooth fling interuption)
					m_lCustomScrollCancelingTime = System.currentTimeMillis()+500;
				
				m_bCustomScrolling = false;
				m_bCustomFlinging = false;
				break;				
		}

		if(bUseTouchEvent)
			bReturn = onTouchEvent(event);
		else
		{
			// Exceptions from the base dispatch are logged, and the event is then reported as
			// unhandled.
			try
			{
				bReturn = super.dispatchTouchEvent(event);
			}
			catch(Exception e)
			{
				Log.e(TAG, "dispatchTouchEvent()", e);
			}
		}
		
		return bReturn;
	}

	protected int getMaxScrollX()
	{
		int iMaxScrollX = 0;
		
		View childView = getChildAt(0);
		// This is the child's measured content width, not the largest reachable scrollX.
		if(childView != null)
			iMaxScrollX = childView.getMeasuredWidth();
		
		return iMaxScrollX;
	}

	protected void checkForModChange(int l)
	{
		int iScrollModIndex = getScrollModIndex(l);
		int iMaxScrollX = 0;

		// Skipped during animations; each animation clears the flag before calling this at its
		// end.
		if(m_bCustomScrolling)
			return;
			
		iMaxScrollX = getMaxScrollX();
		
		if(l+getWidth()>=iMaxScrollX && l != getModX(l))
		{
			// We have reached the end and we are not in the right position so fix that
			scrollToNearestMod();
		}
		else if(l == getModX(l) && iScrollModIndex != m_iScrollModIndex)
		{
			// Only exact snap positions update the index, so intermediate scroll frames do not
			// notify the listener.
			Log.d(TAG, "ScrollModIndex changed to " + iScrollModIndex);
			m_iScrollModIndex = iScrollModIndex;
			if(m_cOnScrollToModListener != null)
				m_cOnScrollToModListener.onScrollToMod(iScrollModIndex);
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		super.scrollTo(x, y);
	}
	
	public void customScrollX(int iX)
	{ 
		customScrollX(iX, 100);
	}
	
	public void customScrollX(int iX, long lMilliSeconds)
	{
		Log.d(TAG, "customScrollX(" + iX+", " + lMilliSeconds + ")");
		
		// Replaces any earlier Runnable; every run reposts whatever the field holds.
		m_customScrollRunnable = new Runnable()
		{
			public void run()
			{
				boolean bFinished;
				int iCurrX;
				
				if(!m_bCustomScrolling)
					return;
				
				bFinished = !m_cScroller.computeScrollOffset();
				if(!bFinished)
					iCurrX = m_cScroller.getCurrX();
				else
					iCurrX = m_cScroller.getFinalX();

				if(!bFinished)
				{
					scrollTo(iCurrX, getScrollY());
					postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
				}
				else
				{
					// The flag is cleared first because checkForModChange returns early while it
					// is set.
					m_bCustomScrolling = false;
					scrollTo(iCurrX, getScrollY());
					checkForModChange(iCurrX);
				}
			}
		};

		m_bCustomScrolling = true;
		m_lCustomScrollDuration = lMilliSeconds;
		// Integer division gives 33 ms, about 30 updates per second.
		m_lCustomScrollMillisecondsPerUpdate = (1000/30);
		
		// Only x moves; dx is the remaining distance, so the Scroller interpolates from the
		// current position.
		m_cScroller.startScroll(getScrollX(), getScrollY(), iX-getScrollX(), 0, (int)m_lCustomScrollDuration);
		postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
		
		Log.d(TAG, "Scrolling from " + getScrollX() + " to " + iX);
	}
	
	public void customFlingX(int iVelocityX)
	{
		float fVelocityPercent = 0.2f;

		// The initial 0.2f is always overwritten: 0.2 above 1000 px, otherwise 0.4. With WIDTH
		// 800, a velocity of 2500 becomes 1000.
		if(WIDTH > 1000)
			fVelocityPercent = 0.20f;
		else
			fVelocityPercent = 0.4f;
		
		Log.d(TAG, "customFlingX("+iVelocityX+") WIDTH="+WIDTH+", VelocityPercent="+fVelocityPercent);
		
		// The compound assignment narrows the float product back to int.
		iVelocityX *= fVelocityPercent;
		
		Log.d(TAG, "velcotityX: " + iVelocityX);
		
		m_customScrollRunnable = new Runnable()
		{
			public void run()
			{
				int iCurrX;
				boolean bFinished;
				
				if(!m_bCustomScrolling)
					return;
				
				bFinished = !m_cScroller.computeScrollOffset();

				if(!bFinished)
					iCurrX = m_cScroller.getCurrX();
				else
					iCurrX = m_cScroller.getFinalX();

				if(!bFinished)
				{
					scrollTo(iCurrX, getScrollY());
					postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
				}
				else
				{
					Log.d(TAG, "Fling finished scrolling to x = " + iCurrX + 
									" (index: " + getScrollModIndex(iCurrX)+")");
					
					m_bCustomScrolling = false;
					m_bCustomFlinging = false;

					// The fling end snaps with plain getModX, without increment rounding.
					scrollTo(getModX(iCurrX), getScrollY());
					checkForModChange(getModX(iCurrX));
				}
			}
		};
		
		if(m_bAllowMultipleScrollIncrementsOnFling)
		{
			int iFinalX = 0;
			
			// Scroll based on speed
			if(m_iMaxScrollIncrementsPerFling <= 0)
				iFinalX = getModX(getMaxScrollX(), true);
			else
				iFinalX = getModX(getScrollX()+(m_iScrollMod * m_iMaxScrollIncrementsPerFling * ((iVelocityX > 0) ? 1 : -1)));
			
			// Forward flings are bounded between the first snap position and the limit; backward
			// flings between the limit and the current x.
			if(iVelocityX > 0)
				m_cScroller.fling(getScrollX(), 0, iVelocityX, 0, getModX(0, true), iFinalX, 0, 0);
			else
				m_cScroller.fling(getScrollX(), 0, iVelocityX, 0, iFinalX, getScrollX(), 0, 0);
			
			// Round the final X to the scroll mods
			iFinalX = getModX(m_cScroller.getFinalX(), true);
			m_cScroller.setFinalX(getModX(iFinalX, true));
			
			Log.d(TAG, "ScrollModIndex: " + m_iScrollModIndex + " (" + m_iScrollModIndex + ")");
		}
		else
		{
			// Scroll only one increment per fling
			int iStartIndex = m_iScrollModIndex;
			
			// The Scroller is flung over the full range, and then its end is replaced by the snap
			// position m_iScrollModIncrement indices forward or back from the current index.
			m_cScroller.fling(getScrollX(), 0, iVelocityX, 0, getModX(0, true), getModX(getMaxScrollX(), true), 0, 0);
			if(iVelocityX > 0)
				m_cScroller.setFinalX(getModX(getXFromIndex(iStartIndex+m_iScrollModIncrement), true));
			else
				m_cScroller.setFinalX(getModX(getXFromIndex(iStartIndex-m_iScrollModIncrement), true));
			
			Log.d(TAG, "ScrollModIndex: " + m_iScrollModIndex + " (" + iStartIndex + ")");
			Log.d(TAG, "Capping at index: " + getScrollModIndex(m_cScroller.getFinalX()));
		}
	
		// This is a fall back in case we scroll backwards, such as less than the minimum index.
		if((m_cScroller.getFinalX() < getScrollX() && iVelocityX > 0) || (m_cScroller.getFinalX() > getScrollX() && iVelocityX < 0))
		{
			// Dividing by the same factor roughly restores the unscaled velocity, which is then
			// flung over the whole content range and snapped.
			iVelocityX /= fVelocityPercent;
			m_cScroller.fling(getScrollX(), 0, iVelocityX, 0, getModX(0, true), getModX(getMaxScrollX(), true), 0, 0);
			m_cScroller.setFinalX(getModX(m_cScroller.getFinalX(), true));
			Log.d(TAG, "Correcting final x");
		}

		// If the target still lies against the fling direction and increments group the positions,
		// the fling ends at the current x's snap position.
		if(((m_cScroller.getFinalX() < getScrollX() && iVelocityX > 0) || (m_cScroller.getFinalX() > getScrollX() && iVelocityX < 0)) && m_iScrollModIncrement > 1)
		{
			m_cScroller.setFinalX(getModX(getScrollX()));
			Log.d(TAG, "customFlingX() Fling would move backwards, adjusting to nearest positive increment");
		}
		
		// Both flags are set before the first post so the Runnable's check passes; ACTION_DOWN or
		// ACTION_CANCEL clears them to stop the fling.
		m_bCustomScrolling = true;
		m_bCustomFlinging = true;
		m_lCustomScrollDuration = 1000;
		m_lCustomScrollMillisecondsPerUpdate = (1000/30);

		Log.d(TAG, "Flinging from " + getScrollX() + " to " + m_cScroller.getFinalX());
		Log.d(TAG, "Flinging from index " + getScrollModIndex(getScrollX()) + " to " + getScrollModIndex(m_cScroller.getFinalX()));

		postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
	}
	
	public boolean isScrolling()
	{
		return m_bCustomScrolling;
	}
	
	public boolean isFlinging()
	{
		return m_bCustomFlinging;
	}
	
	public void setInitialScrollX(int iX)
	{
		m_iInitialScrollX = iX;
	}
	
	/**
	 * Converts an index to pixels, so a positive mod must already be set.
	 */
	public void setInitialIndex(int iIndex)
	{
		setInitialScrollX(getXFromIndex(iIndex));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		// Keep applying the initial scroll position until it has been reached
		if(m_bInitializedX == false)
			scrollTo(m_iInitialScrollX, 0);
	}

	protected void setAllowMultipleScrollIncrementsOnFling(boolean bAllow)
	{
		m_bAllowMultipleScrollIncrementsOnFling = bAllow;
	}
	
	public void setMaxScrollIncrementsPerFling(int iMax)
	{
		m_iMaxScrollIncrementsPerFling = iMax;
	}
}
