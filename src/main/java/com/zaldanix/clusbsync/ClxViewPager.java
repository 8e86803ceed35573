/*
 * A horizontally scrolling pager that places pages side by side inside one horizontal
 * LinearLayout, with each page wrapped in its own LinearLayout frame whose width onMeasure forces
 * to the pager's width. Page n starts at n * WIDTH, so selecting a page turns its index into an x
 * and either animates there with a Scroller, driven by a runnable that reposts itself, or jumps
 * there through a posted scrollTo. Releasing a drag and flinging lead to customScrollX or
 * customFlingX, whose last frame calls checkForModChange to snap to a page start or to update the
 * selected index and notify the OnPageChangedListener. WIDTH is known only after onSizeChanged, so
 * before the first layout every index maps to x = 0.
 */
package com.zaldanix.clusbsync;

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
import java.util.Iterator;

public class ClxViewPager extends HorizontalScrollView 
{
	public static final String TAG = "ClxViewPager";
	
	/**
	 * Page frames in page order, kept in step with the children of m_cLayoutMain because
	 * addPageView inserts into both at the same index.
	 */
	protected ArrayList<LinearLayout> m_arrayViews			= new ArrayList<LinearLayout>();
	protected LinearLayout m_cLayoutMain					= null;
	/**
	 * -1 means nothing is selected yet, which makes the next addPageView select page 0.
	 */
	protected int m_iSelectedIndex							= -1;
	protected OnPageChangedListener m_cOnPageChangedListener= null;
	/**
	 * Pager width from the last onSizeChanged; while it is 0, getXFromIndex returns 0 and
	 * scrollToNearestView returns early.
	 */
	protected int WIDTH										= 0;
	protected int HEIGHT									= 0;
	/**
	 * Set by the first onDraw; after that, addPageView moves back to the shifted selection when a
	 * page is inserted before it.
	 */
	protected boolean m_bDrawable							= false;
	protected PageInflater m_cPageInflater					= null;
	/**
	 * Target x of the last selectPageView, used by scrollToNearestView to tell which way the user
	 * dragged.
	 */
	protected int m_iStartScrollX							= 0;
	/**
	 * These flags are true while an animation runnable is active. Clearing m_bCustomScrolling on
	 * touch down or cancel makes the queued runnable return without reposting, which stops the
	 * animation.
	 */
	protected boolean m_bCustomFlinging						= false;
	protected boolean m_bCustomScrolling					= false;
	protected long m_lCustomScrollDuration					= 0;
	protected long m_lCustomScrollMillisecondsPerUpdate	= 0;
	protected Runnable m_customScrollRunnable				= null;
	protected long m_lCustomScrollCancelingTime				= 0;
	protected Scroller m_cScroller							= null;
	protected boolean m_bActionDown							= false;
	protected OnSizeChangedListener m_cOnSizeChangedListener= null;
	protected Runnable m_cRunnableScrollTo					= null;
	protected int m_iRunnableScrollToX						= 0;
	protected int m_iRunnableScrollToY						= 0;
	protected int m_iInitialIndex							= 0;
	protected boolean m_bInitializedIndex					= false;
	/**
	 * Page to stay scrolled to after an insertion before the selection; 0 means none. onLayout
	 * applies it again until onScrollChanged sees the scroll reach that page.
	 */
	protected int m_iAddPageScrollIndex						= 0;
	
	public ClxViewPager(Context context) {
		super(context);
		initializeView();
	}

	public ClxViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView();
		
	}
	
	protected void initializeView()
	{
		setHorizontalFadingEdgeEnabled(false);
		
		initializeMainView();
		
		m_cScroller = new Scroller(getContext());
		
		// Deferred scroll posted by runnableScrollTo. It locks on itself, as runnableScrollTo
		// does, then uses the stored target and resets it to 0.
		m_cRunnableScrollTo = new Runnable() {
			@Override
			public void run() {
				synchronized (m_cRunnableScrollTo) {
					scrollTo(m_iRunnableScrollToX, m_iRunnableScrollToY);
					m_iRunnableScrollToX = 0;
					m_iRunnableScrollToY = 0;
				}
			}
		};
	}
	
	public interface OnPageChangedListener
	{
		void onPageChanged(int iIndex);
	}
	
	public interface OnSizeChangedListener
	{
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}
	
	public void setOnPageChangedListener(OnPageChangedListener cListener)
	{
		m_cOnPageChangedListener = cListener;
	}
	
	public void addPageView(View cView)
	{
		addPageView(cView, -1);
	}
	
	public void addPageView(View cView, int iIndex)
	{
		addPageView(cView, iIndex, true);
	}
	
	/**
	 * Wraps cView, or nothing for placeholder pages, in a new frame and appends it when iIndex is
	 * negative or past the end. Otherwise it inserts the frame and keeps the selected page in
	 * view. Example: with pages 0..2 and page 2 selected, inserting at 1 makes the selection 3 and
	 * sets m_iAddPageScrollIndex to 3, so onLayout scrolls to 3 * WIDTH once the wider content is
	 * laid out.
	 */
	public void addPageView(View cView, int iIndex, boolean bAnimate)
	{
		LinearLayout cLayout = new LinearLayout(getContext());
		int iWidth = WIDTH;
		
		Log.d(TAG, "addPageView()");
		
		if(m_cLayoutMain == null)
			initializeMainView();
		
		// Add the view to the linear layout frame
		if(cView != null)
			cLayout.addView(cView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Add the layout to view lists
		if(iIndex >= m_arrayViews.size() || iIndex < 0)
		{
			m_arrayViews.add(cLayout);
			
			// Set the index to -1 so we don't add it later
			iIndex = -1;
		}
		else
			m_arrayViews.add(iIndex, cLayout);
		
		// Use wrap content until the width is known
		if(iWidth <= 0)
			iWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
		
		// If we are adding a page before or equal to the current active page, remember the page to scroll to
		if(iIndex >= 0 && m_iSelectedIndex >= iIndex)
			m_iAddPageScrollIndex = m_iSelectedIndex + 1;
		
		// Appending uses addView without an index, so the frame lands last, in the same position
		// as in m_arrayViews.
		if(iIndex >= 0)
			m_cLayoutMain.addView(cLayout, iIndex, new LinearLayout.LayoutParams(iWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		else
			m_cLayoutMain.addView(cLayout, new LinearLayout.LayoutParams(iWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Scroll to the first page if nothing selected
		if(m_iSelectedIndex < 0)
			selectPageView(0);
		else if(iIndex >= 0 && m_iSelectedIndex >= iIndex)
		{
			// The selected page moved one place right because a page was inserted at or before it.
			m_iSelectedIndex++;
			
			// The index is already the new one, so selectPageView finds no change and does not
			// call the listener. It only reposts the scroll, without animation.
			if(m_bDrawable && bAnimate)
				selectPageView(m_iSelectedIndex, false);
		}
	}
	
	/**
	 * Returns the view the caller supplied (the frame's first child), or null for an index out of
	 * range or for a placeholder frame added with a null view.
	 */
	public View getPageView(int iIndex)
	{
		View cView = null;
		
		if(iIndex < m_arrayViews.size() && iIndex >= 0)
		{
			LinearLayout cLayout = m_arrayViews.get(iIndex);
			
			cView = cLayout.getChildAt(0);
		}
		
		return cView;
	}
	
	public int getPageViewCount()
	{
		return m_arrayViews.size();
	}
	
	public int getSelectedPageViewIndex()
	{
		return m_iSelectedIndex;
	}
	
	public View getSelectedPageView()
	{
		return getPageView(getSelectedPageViewIndex());
	}
	
	public void scrollToPageView(int iIndex)
	{
		scrollTo(getXFromIndex(iIndex), this.getScrollY());
	}
	
	public void selectPageView(int iIndex)
	{
		selectPageView(iIndex, true);
	}
	
	/**
	 * The index is recorded before any scrolling, so it changes even when WIDTH is 0 and no scroll
	 * happens. The listener receives iIndex whenever it differs from the previous selection,
	 * whether or not a scroll was started.
	 */
	public void selectPageView(int iIndex, boolean bAnimate)
	{
		int iOldIndex = m_iSelectedIndex;
		
		Log.d(TAG, "selectPageView(" + iIndex + " of " + getPageViewCount() + ")");
		m_iSelectedIndex = iIndex;
		
		int iX = getXFromIndex(iIndex);
		m_iStartScrollX = iX;

		// If we are already scrolled to the page, don't scroll
		if(iX == getScrollX())
		{
			Log.d(TAG, "Page already in view, not scrolling");
		}
		else
		{
			// Log actions
			Log.d(TAG, "Scrolling to page (x = " + iX + ") (smooth = " + bAnimate + ")");
			
			// Animated selection takes 1000 ms. Otherwise the jump is posted to run on a later
			// pass of the UI message loop.
			if(bAnimate)
				customScrollX(iX, 1000);
			else
				runnableScrollTo(iX, getScrollY());
		}
		
		// If the page changed, fire off our listener
		if(m_cOnPageChangedListener != null && m_iSelectedIndex != iOldIndex)
			m_cOnPageChangedListener.onPageChanged(iIndex);
	}
	
	@Override 
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	
    	WIDTH = w;
    	HEIGHT = h;
    	
    	if(m_cOnSizeChangedListener != null)
    		m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }
	
	public void setOnSizeChangedListener(OnSizeChangedListener listener)
	{
		m_cOnSizeChangedListener = listener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    // Sets every page frame to exactly the pager's width before the superclass measures them,
	    // so one page fills the viewport and page n starts at n times that width. A size of 0
	    // leaves the frames unchanged.
	    int iWidth = MeasureSpec.getSize(widthMeasureSpec);
	    
	    // Change the width of each child to the measured width
	    if(iWidth > 0)
	    {
	    	Iterator<LinearLayout> cIterator = m_arrayViews.iterator();
	    	while(cIterator.hasNext())
				cIterator.next().getLayoutParams().width = iWidth;
	    }
	    
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean bResult = super.onTouchEvent(ev);
		int iAction = ev.getAction();
		
		return bResult;
	}
	
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) 
    {
		// Masking removes the pointer-index bits before the action is matched.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) 
	    {
		    case MotionEvent.ACTION_DOWN:
				// A new touch stops any running custom scroll or fling, because its runnable
				// checks m_bCustomScrolling on each frame.
				m_bActionDown = true;
				m_bCustomScrolling = false;
				m_bCustomFlinging = false;
				break;
			// After a drag that is not a fling, the view snaps over 1000 ms to the nearest page
			// start given by getModX. That sets m_bCustomScrolling, so the checkForModChange call
			// below then returns at once.
			case MotionEvent.ACTION_UP:
				m_bActionDown = false;
				
				// If we are not flinging and current scroll positon needs to be modded, custom scroll the pane
				if(false == isFlinging() && getScrollX() != getModX(getScrollX()))
					customScrollX(getModX(getScrollX()), 1000);
				
				// If we are not scrolling/flinging, scroll to the page if we are over one half the width
				checkForModChange(getScrollX());
				break;
			case MotionEvent.ACTION_CANCEL:
				m_bCustomScrolling = false;
				m_bCustomFlinging = false;
				break;
			default:
				break;
	    }
		
		// The flags above are updated before the superclass handles the event.
		return super.dispatchTouchEvent(ev);
	}
	
	// Scrolls to the nearest view that should be visible on the screen
	protected void scrollToNearestView()
	{
		if(WIDTH == 0)
		{
			Log.d(TAG, "scrollToNearestView() failed, width not set");
   			return;
    	}
    	
		int iX = getScrollX();
		// Moves x a quarter page in the drag direction, measured from m_iStartScrollX, so dragging
		// past a quarter page commits to the next page. With WIDTH 400 and a start at 400, x = 500
		// becomes 600 and (600 + 200) / 400 gives page 2, while x = 300 becomes 200 and gives page
		// 1.
		if(iX < m_iStartScrollX)
			iX -= WIDTH / 4;
		else
			iX += WIDTH / 4;
		
		// Adding half a width before the integer division rounds to the nearest page.
		int iModIndex = (iX + (WIDTH / 2)) / WIDTH;
    	
    	// Scroll to the nearest view
    	selectPageView(iModIndex);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(!m_bDrawable)
			m_bDrawable = true;
		
		super.onDraw(canvas);		
	}
	
	@Override
	protected void onScrollChanged(int iHorizontal, int iVertical, int iWeight, int iHeight)
	{
		super.onScrollChanged(iHorizontal, iVertical, iWeight, iHeight);
		
		
		// getScrollModIndex truncates, so each check matches once the scroll reaches the start of
		// that page. Clearing m_iAddPageScrollIndex stops onLayout from applying it again.
		if(getScrollModIndex(iHorizontal) == m_iInitialIndex)
			m_bInitializedIndex = true;
		
		if(getScrollModIndex(iHorizontal) == m_iAddPageScrollIndex)
			m_iAddPageScrollIndex = 0;
	}
	
	public interface PageInflater 
	{
		public View inflate(int iIndex);
	}
	
	/**
	 * Stores the inflater and adds null placeholder pages until iViewCount exist. The first
	 * placeholder selects page 0, and pages beyond iViewCount are kept.
	 */
	public void setPageInflater(PageInflater cInflater, int iViewCount)
	{
 		m_cPageInflater = cInflater;
 		
 		// Add empty page views so we can start our positioning
 		while(m_arrayViews.size() < iViewCount)
 			addPageView(null);
	}
	
	/**
	 * Measured width of the content layout, the sum of the page widths; 0 before measuring or when
	 * there is no child.
	 */
	protected int getMaxScrollX()
	{
		int iMaxScrollX = 0;
		
		View cView = getChildAt(0);
		if(cView != null)
			iMaxScrollX = cView.getMeasuredWidth();
		
		return iMaxScrollX;
	}
	
	// The mod x not beyond the right (x = view_width - WIDTH)
	protected int getModX(int iX)
	{
		int iMaxScrollX = getMaxScrollX();
		int iWidth = WIDTH;
		
		if(getWidth() + iX > iMaxScrollX)
			iX = iMaxScrollX - getWidth();
		
		int iModIndex = (iX + (iWidth / 2)) / iWidth;
    	iX = iModIndex * iWidth;
    	
    	int iScreenBoundary = iX + getWidth();
    	if(iScreenBoundary > iMaxScrollX)
    		iX -= iWidth;
    	
    	return iX;
	}
	
	/**
	 * Integer division maps any x inside a page to that page, for example 799 / 400 = 1. It
	 * returns 0 instead of dividing when WIDTH is unknown.
	 */
	protected int getScrollModIndex(int iX)
	{
		int iIndex = 0;
		
		if(WIDTH == 0)
			Log.d(TAG, "getScrollModIndex() failed, width not set");
		else
	    	iIndex = iX / WIDTH;

		return iIndex;
	}
	
	/**
	 * Does nothing while a custom animation runs. At the right end with an unaligned x, it snaps
	 * through scrollToNearestView, which notifies through selectPageView. On an aligned x over a
	 * different page, it only updates the selection and notifies, without scrolling.
	 */
	protected void checkForModChange(int iX)
	{
		int iScrollModIndex = getScrollModIndex(iX);
		
		if(m_bCustomScrolling)
			return;
		
		Log.d(TAG, "checkForModChange() x = " + iX + ", getModX() = " + getModX(iX) + ", m_iScrollModIndex = " + iScrollModIndex + ", iScrollModIndex = " + getScrollModIndex(iX));
		
		int iMaxScrollX = getMaxScrollX();
		if(getWidth() + iX >= iMaxScrollX && iX != getModX(iX))
		{
			scrollToNearestView();
		}
		else if(iX == getModX(iX) && m_iSelectedIndex != iScrollModIndex)
		{
			Log.d(TAG, "ScrollModIndex changed to " + iScrollModIndex);
			
			m_iSelectedIndex = iScrollModIndex;
			
			if(m_cOnPageChangedListener != null)
				m_cOnPageChangedListener.onPageChanged(m_iSelectedIndex);
		}
	}
	
	public void customScrollX(int iX)
	{
		customScrollX(iX, 100);
	}
	
	/**
	 * Starts a horizontal Scroller from the current x to iX over the given duration and posts a
	 * frame runnable about every 33 ms. Each frame scrolls to the interpolated x and reposts
	 * itself until the Scroller finishes. The last frame lands on the final x, clears
	 * m_bCustomScrolling and calls checkForModChange.
	 */
	public void customScrollX(int iX, long lDurationInMilliseconds)
	{
		Log.d(TAG, "customScrollX(" + iX + ", " + lDurationInMilliseconds + ")");
		
		m_customScrollRunnable = new Runnable() 
		{
    	    public void run() 
    	    {
    	    	// Stops when a touch or cancel cleared the flag.
    	    	if(!m_bCustomScrolling)
    	    		return;
    	    	
    	    	int iX = 0;
    	    	boolean bFinished = true;
    	    	
    	    	// Get the computed offset which will be the next position in the animation
    	    	if(m_cScroller.computeScrollOffset())
    	    	{
    	    		bFinished = false;
    	    		iX = m_cScroller.getCurrX();
    	    	}
    	    	else
    	    		iX = m_cScroller.getFinalX();
    	    	
    	    	if(!bFinished)
    	    	{
	    	        // Post a new update in the future for the interpolation
    	    		scrollTo(iX, getScrollY());
	    	        postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
    	    	}
	    	    else
    	    	{
    	    		m_bCustomScrolling = false;
    	    		
    	    		// Make sure we set to the final x, the animation may have been aborted
        	    	scrollTo(iX, getScrollY());
    	    		checkForModChange(iX);
    	    	}
    	    }
    	};

    	// Setup member variables and start the scroll
		m_bCustomScrolling = true;
		m_lCustomScrollDuration = lDurationInMilliseconds;
		// Update about every 33 milliseconds (ie. 30 frames per second)
		m_lCustomScrollMillisecondsPerUpdate = 33;

	    // The Scroller is started before the first frame is posted, so that frame already has
	    // motion to read; dy is 0, so the motion is horizontal only.
	    m_cScroller.startScroll(getScrollX(), getScrollY(), iX - getScrollX(), 0, (int)m_lCustomScrollDuration);
    	postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
    	
    	// Log actions
    	Log.d(TAG, "Scrolling from " + getScrollX() + " to " + iX);
		Log.d(TAG, "WIDTH = " + WIDTH + ", Index = " + m_iSelectedIndex);
	}
	
	/**
	 * Uses the same frame loop as customScrollX, but the motion comes from Scroller.fling, kept
	 * between page-aligned bounds, with its end snapped by getModX so the slowdown stops on a page
	 * start. It also sets the flinging flag, so ACTION_UP does not start a competing snap.
	 */
	public void customFlingX(int iVelocityX)
	{
		Log.d(TAG, "customFlingX(" + iVelocityX + ")");
		
		m_customScrollRunnable = new Runnable() 
		{
    	    public void run() 
    	    {
    	    	if(!m_bCustomScrolling)
    	    		return;
    	    	
    	    	int iX = 0;
    	    	boolean bFinished = true;
    	    	
    	    	// Get the computed offset which will be the next position in the animation
    	    	if(m_cScroller.computeScrollOffset())
    	    	{
    	    		bFinished = false;
    	    		iX = m_cScroller.getCurrX();
    	    	}
    	    	else
    	    		iX = m_cScroller.getFinalX();
    	    	
    	    	if(!bFinished)
    	    	{
	    	        // Post a new update in the future for the interpolation
    	    		scrollTo(iX, getScrollY());
	    	        postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
    	    	}
	    	    else
    	    	{
    	    		m_bCustomScrolling = false;
    	    		m_bCustomFlinging = false;
    	    		
    	    		// Make sure we set to the final x, the animation may have been aborted
        	    	scrollTo(iX, getScrollY());
    	    		checkForModChange(iX);
    	    	}
    	    }
    	};

    	// Setup member variables and start the scroll
		m_bCustomScrolling = true;
		m_bCustomFlinging = true;
		m_lCustomScrollDuration = 1000;
		// Update about 30 times (ie. 30 frames)
		m_lCustomScrollMillisecondsPerUpdate = 33;

		// Fling, then snap the final position to a page boundary
		m_cScroller.fling(getScrollX(), 0, iVelocityX, 0, getModX(0), getModX(getMaxScrollX()), 0, 0);
		m_cScroller.setFinalX(getModX(m_cScroller.getFinalX()));
    	postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
    	
    	// Log actions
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
	 * Replaces HorizontalScrollView's own fling with the page-snapping customFlingX.
	 */
	@Override
	public void fling(int iVelocityX) 
	{
		Log.d(TAG, "fling(" + iVelocityX + ")");
		
		customFlingX(iVelocityX);
	}
	
	/**
	 * Removes any pending deferred scroll before posting, so only the latest target is applied.
	 */
	protected void runnableScrollTo(int iX, int iY)
	{
    	synchronized (m_cRunnableScrollTo) {
			m_iRunnableScrollToX = iX;
			m_iRunnableScrollToY = iY;
	    	removeCallbacks(m_cRunnableScrollTo);
	    	post(m_cRunnableScrollTo);
		}
	}
	
	public void setInitialIndex(int iIndex)
	{
		m_iInitialIndex = iIndex;
	}
	
	/**
	 * Returns 0 for every index until WIDTH is known.
	 */
	protected int getXFromIndex(int iIndex)
	{
		return iIndex * WIDTH;
	}
	
	/**
	 * After each layout, scrolls again to a pending added page, because the wider content exists
	 * only after layout and HorizontalScrollView limits scrollTo to the child's width.
	 */
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		if(m_iAddPageScrollIndex > 0)
			scrollTo(getXFromIndex(m_iAddPageScrollIndex), 0);
	}
	
	@Override
	public void scrollTo (int x, int y)
	{
		super.scrollTo(x, y);
	}
	
	/**
	 * Empties both the frame list and the content layout. The selection becomes 0, not -1, so the
	 * next addPageView does not take the select-page-0 branch.
	 */
	public void clearViews()
	{
		m_arrayViews.clear();
		
		if(m_cLayoutMain != null)
			m_cLayoutMain.removeAllViews();
		
		m_iSelectedIndex = 0;
		m_iAddPageScrollIndex = 0;
	}
	
	/**
	 * Reuses a single LinearLayout child already in the pager as the content; otherwise it creates
	 * a horizontal one. It returns early once the content is set, so it can be called repeatedly.
	 */
	protected void initializeMainView()
	{
		if(m_cLayoutMain != null)
			return;

		if(getChildCount() == 1 && getChildAt(0) instanceof LinearLayout)
			m_cLayoutMain = (LinearLayout)getChildAt(0);
		
		if(m_cLayoutMain == null)
		{
			m_cLayoutMain = new LinearLayout(getContext());
			m_cLayoutMain.setOrientation(LinearLayout.HORIZONTAL);
			addView(m_cLayoutMain, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
}
