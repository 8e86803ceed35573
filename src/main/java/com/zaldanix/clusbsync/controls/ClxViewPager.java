package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;

/**
 * Horizontal pager. Its one direct child, m_cLayoutMain, holds one wrapper LinearLayout per page,
 * and pages sit at multiples of WIDTH. Page i starts at i * WIDTH.
 */
public class ClxViewPager extends HorizontalScrollView
{
	public static final String TAG = "ClxViewPager";
	
	/**
	 * OnPageChangedListener
	 */
	public static interface OnPageChangedListener
	{
		public void onPageChanged(int iIndex);
	}
	
	public static interface PageInflater
	{
		public View inflate(int iIndex);
	}
	
	/**
	 * Same order as the children of m_cLayoutMain. Each entry wraps the caller's view, or is empty
	 * for a placeholder page.
	 */
	protected ArrayList<LinearLayout> m_arrayViews = new ArrayList<LinearLayout>();
	protected LinearLayout m_cLayoutMain = null; // All views are subviews of this layout
	protected int m_iSelectedIndex = -1;
	protected OnPageChangedListener m_cOnPageChangedListener = null;
	/**
	 * Set only in onSizeChanged. Until the first layout it stays 0, so every page index maps to x
	 * = 0.
	 */
	protected int WIDTH = 0;
	protected int HEIGHT = 0;
	protected boolean m_bDrawable = false; // set to true in onDraw to indicate we are ready for pageview changes
	protected PageInflater m_cPageInflater = null;

	// Custom scrolling
	protected int m_iStartScrollX = 0;
	
	protected boolean m_bCustomFlinging = false;
	protected boolean m_bCustomScrolling = false;
	protected long m_lCustomScrollDuration = 0;
	protected long m_lCustomScrollMillisecondsPerUpdate = 0;
	protected Runnable m_customScrollRunnable = null;
	protected long m_lCustomScrollCancelingTime = 0;
	protected Scroller m_cScroller = null;
	protected boolean m_bActionDown = false;
	protected OnSizeChangedListener m_cOnSizeChangedListener = null;
	
	// Posted to perform a delayed scrollTo()
	protected Runnable m_cRunnableScrollTo = null;
	protected int m_iRunnableScrollToX = 0;
	protected int m_iRunnableScrollToY = 0;
	
	protected int m_iInitialIndex = 0;
	protected boolean m_bInitializedIndex = false;
	
	protected int m_iAddPageScrollIndex = 0;
	
	/**
	 * Constructor 1
	 * @param context
	 */
	public ClxViewPager(Context context)
	{
		super(context);
		initializeView();
	}
	
	/**
	 * Constructor 2
	 * @param context
	 * @param set
	 */
	public ClxViewPager(Context context, AttributeSet set)
	{
		super(context, set);
		initializeView();
	}
	
	protected void initializeView()
	{
		setHorizontalFadingEdgeEnabled(false);
		initializeMainView();
		m_cScroller = new Scroller(getContext());
		
		// Scrolls to the position stored by runnableScrollTo()
		m_cRunnableScrollTo = new Runnable()
		{
			public void run()
			{
				// Locks the same object as runnableScrollTo(), so the stored X/Y pair is read as
				// it was written.
				synchronized(m_cRunnableScrollTo)
				{
					scrollTo(m_iRunnableScrollToX, m_iRunnableScrollToY);
					m_iRunnableScrollToX = 0;
					m_iRunnableScrollToY = 0;
				}
			}
		};
	}
	
	/**
	 * Set a listener to catch the page change events
	 * @param cOnPageChangedListener
	 */
	public void setOnPageChangedListener(OnPageChangedListener cOnPageChangedListener)
	{
		m_cOnPageChangedListener = cOnPageChangedListener;
	}
	
	/**
	 * Add a new view to the pager
	 * @param cView The view
	 */
	public void addPageView(View cView)
	{
		addPageView(cView, -1);
	}
	
	public void addPageView(View cView, int iIndex)
	{
		addPageView(cView, iIndex, true);
	}
	
	/**
	 * Insert a view at indexed position
	 * @param cView
	 * @param iIndex
	 */
	public void addPageView(View cView, int iIndex, boolean bSmoothScroll)
	{
		LinearLayout cViewLayout = new LinearLayout(getContext());
		int iWidth = WIDTH;
		
		Log.d(TAG, "addPageView()");
		
		if(m_cLayoutMain == null)
			initializeMainView();

		// A null view adds an empty placeholder page
		if(cView != null)
			cViewLayout.addView(cView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// An out-of-range index, including -1, appends the page. iIndex becomes -1 so the code
		// below treats it as an append.
		if(iIndex < m_arrayViews.size() && iIndex >= 0)
			m_arrayViews.add(iIndex, cViewLayout);
		else
		{
			m_arrayViews.add(cViewLayout);
			iIndex = -1;
		}
		
		// Before the first size change the width is unknown. onMeasure() later overrides it with
		// the pager width.
		if(iWidth <= 0)
			iWidth = LayoutParams.WRAP_CONTENT;
		
		// If we are adding a view before the current index then we need to tell
		// onLayout() to scroll to the new index once all the views have been added and
		// are in the right order.
		if(iIndex >= 0 && m_iSelectedIndex >= iIndex)
			m_iAddPageScrollIndex = m_iSelectedIndex + 1;
		
		if(iIndex >= 0)
			m_cLayoutMain.addView(cViewLayout, iIndex, new LinearLayout.LayoutParams(iWidth, LayoutParams.MATCH_PARENT));
		else
			m_cLayoutMain.addView(cViewLayout, new LinearLayout.LayoutParams(iWidth, LayoutParams.MATCH_PARENT));
		
		// Select the first page if not initializeed
		if(m_iSelectedIndex < 0)
			selectPageView(0);
		
		// Otherwise, if we added to a position before the current page then we need to
		// increment the current page
		else if(iIndex >= 0 && m_iSelectedIndex >= iIndex)
		{
			// Keeps the selection on the same page after the insert shifts it right. Example:
			// selected 2, insert at 1, selected becomes 3.
			m_iSelectedIndex++;
			// A non-animated jump happens only after the first onDraw().
			if(m_bDrawable && bSmoothScroll == true)
				selectPageView(m_iSelectedIndex, false);
		}
	}
	
	/**
	 * Return the page view for a specified index
	 * @param iIndex
	 * @return
	 */
	public View getPageView(int iIndex)
	{
		View cViewReturn = null;
		
		// Returns null for an out-of-range index and for an empty placeholder page, because the
		// wrapper has no child.
		if(iIndex < m_arrayViews.size() && iIndex >= 0)
			cViewReturn = m_arrayViews.get(iIndex).getChildAt(0);
		
		return cViewReturn;
	}
	
	/**
	 * How many views are in the ViewPager
	 * @return
	 */
	public int getPageViewCount()
	{
		return m_arrayViews.size();
	}
	
	/**
	 * Return the current selected view index
	 * @return
	 */
	public int getSelectedPageViewIndex()
	{
		return m_iSelectedIndex;
	}
	
	/**
	 * Return the current selected view
	 * @return
	 */
	public View getSelectedPageView()
	{
		return getPageView(getSelectedPageViewIndex());
	}
	
	/**
	 * Scroll, but do not select, the view, but do not call listener
	 * setOnPageChangedListener() to know when a page changes.
	 * @param iIndex
	 */
	public void scrollToPageView(int iIndex)
	{
		// Leaves m_iSelectedIndex unchanged and does not notify the listener.
		scrollTo(getXFromIndex(iIndex), getScrollY());
	}
	
	/**
	 * Select a view
	 * @param cView
	 */
	public void selectPageView(View cView, boolean bSmoothScroll)
	{
		// Pages are matched by identity. A null view, or one not in the pager, does nothing.
		if(cView != null)
		{
			int iCount = getPageViewCount();
			for(int i = 0; i < iCount; i++)
				if(getPageView(i) == cView)
				{
					selectPageView(i, bSmoothScroll);
					return;
				}
		}
	}
	
	/**
	 * Select a view
	 * @param iIndex
	 */
	public void selectPageView(int iIndex)
	{
		selectPageView(iIndex, true);
	}
	
	/**
	 * No bounds check. The index is stored and the scroll target is index * WIDTH.
	 */
	public void selectPageView(int iIndex, boolean bSmoothScroll)
	{
		int iNewX = 0;
		int iOldIndex = m_iSelectedIndex;
		
		Log.d(TAG, "selectPageView(" + iIndex + " of " + getPageViewCount() + ")");
		
		m_iSelectedIndex = iIndex;
		
		iNewX = getXFromIndex(iIndex);
		
		// Remember where scrolling started, used by scrollToNearestView() to find the direction
		m_iStartScrollX = iNewX;
		
		if(iNewX != getScrollX())
		{
			Log.d(TAG, "Scrolling to page (x = " + iNewX + ") (smooth = " + bSmoothScroll + ")");
			
			// Smooth scrolling animates over 1000 ms. Otherwise scrollTo() is posted so it runs
			// after any pending layout.
			if(bSmoothScroll == true)
				customScrollX(iNewX, 1000);
			else
				runnableScrollTo(iNewX, getScrollY());
		}
		else
			Log.d(TAG, "Page already in view, not scrolling");
		
		// Fires as soon as the scroll starts, not when it ends. It fires only if the index
		// actually changed.
		if(m_cOnPageChangedListener != null && m_iSelectedIndex != iOldIndex)
			m_cOnPageChangedListener.onPageChanged(iIndex);
	}

	/**
	 * Store the new size and notify the size listener
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		WIDTH = w;
		HEIGHT = h;
		
		if(m_cOnSizeChangedListener != null)
			m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}

	public interface OnSizeChangedListener
	{
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}
	
	/**
	 * Set the size listener
	 * @param cOnSizeChangedListener
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener cOnSizeChangedListener)
	{
		m_cOnSizeChangedListener = cOnSizeChangedListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Make all views the same size
		int dim = MeasureSpec.getSize(widthMeasureSpec);
		// A size of 0 (unspecified) leaves widths alone. Widths are set before super measures, so
		// each page fills the viewport.
		if(dim > 0) 
			for(LinearLayout v: m_arrayViews)
				v.getLayoutParams().width = dim;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		boolean bReturn = super.onTouchEvent(e);
		
		return bReturn;
	}
	
	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// ACTION_MASK removes the pointer index bits so multi-touch actions match these cases.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;

	    switch (action) 
	    {
	    	case MotionEvent.ACTION_DOWN:
	    		// A new touch stops any running animation: its runnable sees the cleared flag and
	    		// does not repost.
	    		m_bActionDown = true;
	    		m_bCustomScrolling = false;
	    		m_bCustomFlinging = false;
	    		break;
	    		
	    	case MotionEvent.ACTION_UP:
	    		m_bActionDown = false;
				// On release, if no fling is running, animate to the nearest page boundary. That
				// animation sets m_bCustomScrolling, so checkForModChange() below skips until the
				// animation ends.
				if(isFlinging() == false && getScrollX() != getModX(getScrollX()))
					customScrollX(getModX(getScrollX()), 1000);
				
				checkForModChange(getScrollX());
	    		break;

	    	case MotionEvent.ACTION_CANCEL:
	    		m_bCustomScrolling = false;
	    		m_bCustomFlinging = false;
	    		break;
	    		
	    	default:
	    		break;
	    }

	    // Always forwarded, so the base class still does drag scrolling and calls fling().
	    return super.dispatchTouchEvent(ev);
	}

	/**
	 * Scroll to the nearest view
	 */
	protected void scrollToNearestView()
	{
		int iNewX = getScrollX();
		
		if(WIDTH == 0)
		{
			Log.d(TAG, "scrollToNearestView() failed, width not set");
			return;
		}

		// Lazy math to see if we scrolled >= 1/4 of a width, if so then view selected
		// goes up one.
		if(iNewX < m_iStartScrollX)
			iNewX = iNewX - (WIDTH / 4);
		else
			iNewX = iNewX + (WIDTH / 4);

		selectPageView((iNewX + (WIDTH / 2)) / WIDTH);
	}
	
	protected void onDraw(Canvas canvas)
	{
		// Marks that the view has been drawn at least once, which addPageView() uses to allow
		// jumps.
		if(m_bDrawable == false)
			m_bDrawable = true;

		super.onDraw(canvas);
	}
	
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		// The initial page has been reached
		if(getScrollModIndex(l) == m_iInitialIndex)
			m_bInitializedIndex = true;

		// The page scrolled to after inserting a page has been reached
		if(getScrollModIndex(l) == m_iAddPageScrollIndex)
			m_iAddPageScrollIndex = 0;
	}

	/**
	 * Set the page inflater for this view and add empty placeholder pages
	 * until the given count is reached.
	 * @param cPageInflater The page inflater to create a view for the given page
	 * @param iCount The number of placeholder pages to add
	 */
	public void setPageInflater(PageInflater cPageInflater, int iCount)
	{
		m_cPageInflater = cPageInflater;
		
		// Only adds empty pages. A count at or below the current size adds nothing and removes
		// nothing.
		while(m_arrayViews.size() < iCount)
			addPageView(null);
	}
	
	protected int getMaxScrollX()
	{
		int iMaxScrollX = 0;

		// The child is m_cLayoutMain. Its measured width is the total width of all pages, or 0
		// before measuring.
		View cView = getChildAt(0);
		if(cView != null)
			iMaxScrollX = cView.getMeasuredWidth();
		
		return iMaxScrollX;
	}
	
	/**
	 * Snaps x to the nearest page start that still shows a whole page. WIDTH must be non-zero
	 * because it is a divisor. Example: WIDTH and view width 400, content 1200: x = 500 gives 400,
	 * x = 900 is clamped to 800.
	 */
	protected int getModX(int x)
	{
		int iModX = 0;
		int iMaxScrollX = getMaxScrollX();
		
		// If the right of the view is past the scroll width then we adjust so we can still see
		// the entire view, this way the view does snap to the left of the view that may be showing
		if(getWidth() + x > iMaxScrollX)
			x = iMaxScrollX - getWidth();
		
		iModX = ((x + WIDTH / 2) / WIDTH);
		iModX = iModX * WIDTH;
		
		// Steps back one page if the rounded position would run past the end of the content.
		if(getWidth() + iModX > iMaxScrollX)
			iModX -= WIDTH;
		
		return iModX;
	}
	
	protected int getScrollModIndex(int x)
	{
		// Returns 0 while the width is unknown instead of dividing by zero.
		if(WIDTH != 0)
			return (x / WIDTH);
		else
		{
			Log.d(TAG, "getScrollModIndex() failed, width not set");
			return 0;
		}
	}
	
	/**
	 * Set the index of the initial view. m_bInitializedIndex is set once
	 * the view has scrolled to this index.
	 * 
	 * @param iIndex
	 */
	public void setInitialIndex(int iIndex)
	{
		m_iInitialIndex = iIndex;
	}
	
	/**
	 * Given an index, calculate the x position for scrolling
	 * @param iIndex
	 * @return
	 */
	protected int getXFromIndex(int iIndex)
	{
		return iIndex * WIDTH;
	}

	/**
	 * If a mod change occurred due to eithe ACTION_UP and a move or motion is detected then
	 * call the page change listener. Usually, a mod change that does not cause a page
	 * change will be handled by scrollToNearestView()
	 */
	protected void checkForModChange(int iX)
	{
		int iScrollModIndex = getScrollModIndex(iX);
		
		// If some form of OnTouch
		if(m_bCustomScrolling == false)
		{
			Log.d(TAG, "checkForModChange() x = " + iX + ", getModX() = " + getModX(iX) +
					", m_iScrollModIndex = " + iScrollModIndex + ", iScrollModIndex = " + getScrollModIndex(iX));

			// Lets see if we are on the far right and not settled and aligned,
			// if so then we'll scroll to the nearest view.
			int iMaxScrollX = getMaxScrollX();
			// At the right edge but between page boundaries, snap to a page instead of reporting a
			// change.
			if(getWidth() + iX >= iMaxScrollX && iX != getModX(iX))
			{
				scrollToNearestView();
				return;
			}

			// If the view settled on a view that is different from previous, we usually entered
			// this method due to a page change that was not handled by scrollToNearestView()
			if(iX == getModX(iX) && m_iSelectedIndex != iScrollModIndex)
			{
				Log.d(TAG, "ScrollModIndex changed to " + iScrollModIndex);
				m_iSelectedIndex = iScrollModIndex;

				if(m_cOnPageChangedListener != null)
					m_cOnPageChangedListener.onPageChanged(iScrollModIndex);
			}
		}
	}
	
	// Animated scroll to the given x position, driven by a posted runnable
	public void customScrollX(int iDestinationX)
	{
		customScrollX(iDestinationX, 100); 
	}
	
	public void customScrollX(int iDestinationX, long lDuration)
	{
		Log.d(TAG, "customScrollX(" + iDestinationX + ", " + lDuration + ")");
		
		// Each step reposts whatever m_customScrollRunnable holds at that moment, not this
		// instance.
		m_customScrollRunnable = new Runnable()
		{
			public void run()
			{
				int iCurrentX = 0;
				boolean bFinished = false;
				
				// Cleared by a new touch or a cancel, which ends the animation without a final
				// scroll.
				if(m_bCustomScrolling == false)
					return;
				
				// computeScrollOffset() returns false once the animation is done
				bFinished = m_cScroller.computeScrollOffset() == false;
				
				if(bFinished == false)
					iCurrentX = m_cScroller.getCurrX();
				else
					iCurrentX = m_cScroller.getFinalX();
				
				// If not finished then scroll and schedule a reposting of this runnable
				if(bFinished == false)
				{
					scrollTo(iCurrentX, getScrollY());
					postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
				}
				
				// Otherwise, stop scrolling
				else
				{
					// Cleared before checkForModChange(), which does nothing while the flag is
					// set.
					m_bCustomScrolling = false;
					
					scrollTo(iCurrentX, getScrollY());
					
					checkForModChange(iCurrentX);
				}
			}
		};
		
		m_bCustomScrolling = true;

		m_lCustomScrollDuration = lDuration;
		m_lCustomScrollMillisecondsPerUpdate = 33; // 1000 / 30fps
		 
		// Only X moves. The delta is measured from the current scroll position.
		m_cScroller.startScroll(getScrollX(), getScrollY(), iDestinationX - getScrollX(), 0, (int)m_lCustomScrollDuration);
		postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
		
		Log.d(TAG, "Scrolling from " + getScrollX() + " to " + iDestinationX);
		Log.d(TAG, "WIDTH = " + WIDTH + ", Index = " + m_iSelectedIndex);
	}

	// Custom fling that snaps the final position to a page
	public void customFlingX(int iVelocityX)
	{
		Log.d(TAG, "customFlingX(" + iVelocityX + ")");
		
		m_customScrollRunnable = new Runnable()
		{
			public void run()
			{
				int iCurrentX = 0;
				boolean bFinished = false;
				
				if(m_bCustomScrolling == false)
					return;
				
				// computeScrollOffset() returns false once the animation is done
				bFinished = m_cScroller.computeScrollOffset() == false;
				
				if(bFinished == false)
					iCurrentX = m_cScroller.getCurrX();
				else
					iCurrentX = m_cScroller.getFinalX();
				
				// If not finished then scroll and schedule a reposting of this runnable
				if(bFinished == false)
				{
					scrollTo(iCurrentX, getScrollY());
					postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
				}
				
				// Otherwise, stop scrolling
				else
				{
					m_bCustomScrolling = false;
					m_bCustomFlinging = false;
					
					scrollTo(iCurrentX, getScrollY());
					
					checkForModChange(iCurrentX);
				}
			}
		};
		
		m_bCustomScrolling = true;
		m_bCustomFlinging = true;

		m_lCustomScrollDuration = 1000;
		m_lCustomScrollMillisecondsPerUpdate = 33; // 1000 / 30fps
		 
		// The fling is clamped between the first page and the last page start that fits. Its
		// landing point is then snapped to a page boundary.
		m_cScroller.fling(getScrollX(), 0, iVelocityX, 0, getModX(0), getModX(getMaxScrollX()), 0, 0);
		m_cScroller.setFinalX(getModX(m_cScroller.getFinalX()));
		postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);

		Log.d(TAG, "Flinging from " + getScrollX() + " to " + m_cScroller.getFinalX());
	}
	
	public boolean isScrolling()
	{
		return m_bCustomScrolling;
	}

	public boolean isFlinging()
	{
		return m_bCustomFlinging;
	}

	/**
	 * Replaces the built-in fling, so every fling ends on a page boundary.
	 */
	@Override
	public void fling(int iVelocity)
	{
		Log.d(TAG, "fling(" + iVelocity + ")");
		customFlingX(iVelocity);
	}

	protected void runnableScrollTo(int x, int y)
	{
		// Store the position and post the scroll
		synchronized(m_cRunnableScrollTo)
		{
			m_iRunnableScrollToX = x;
			m_iRunnableScrollToY = y;
			removeCallbacks(m_cRunnableScrollTo);
			post(m_cRunnableScrollTo);
		}
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
        super.onLayout(changed, l, t, r, b);
        
        // If a view was added before the current index then scroll to the
		// new index once all the views are laid out in the right order.
        if(m_iAddPageScrollIndex > 0)
        	scrollTo(getXFromIndex(m_iAddPageScrollIndex), 0);
    }
	
	@Override
	public void scrollTo(int x, int y)
    {
        super.scrollTo(x, y);
    }

	/**
	 * Remove all views
	 */
	public void clearViews()
	{
		m_arrayViews.clear();
		if(m_cLayoutMain != null)
			m_cLayoutMain.removeAllViews();
		
		// Reset to 0, not -1.
		m_iSelectedIndex = 0;
		m_iAddPageScrollIndex = 0;
	}

	protected void initializeMainView()
	{
		if(m_cLayoutMain == null)
		{
			// Use an existing single LinearLayout child if there is one
			if(getChildCount() == 1 && getChildAt(0) instanceof LinearLayout)
				m_cLayoutMain = (LinearLayout)getChildAt(0);
			
			if(m_cLayoutMain == null)
			{
				m_cLayoutMain = new LinearLayout(getContext());
				m_cLayoutMain.setOrientation(LinearLayout.HORIZONTAL);
				// HorizontalScrollView allows only one direct child, so all pages go inside this
				// layout.
				addView(m_cLayoutMain, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}		
	}
}
