/*
 * A horizontal scroll view that settles on evenly spaced positions ("mods"), which are multiples
 * of m_iScrollMod pixels shifted by m_iScrollModOffset. Touch release and flings come to rest on a
 * mod found by getModX. The movement is animated by a shared Scroller, which a posted runnable
 * polls about every 33 ms while m_bCustomScrolling is set. When scrolling rests on a mod whose
 * index differs from the last one, checkForModChange records the index and tells the
 * OnScrollToModListener. A touch down stops any running animation by clearing the flags the
 * runnables check. With m_iScrollMod at 0 or below, flings fall back to the framework's own.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import com.zaldanix.clusbsync.helpers.Log;

public class EventWeekViewPager extends HorizontalScrollView {
    public static final String TAG = "EventWeekViewPager";
    
    /**
     * Current view size, updated in onSizeChanged and 0 before the first layout. WIDTH chooses the
     * fling damping in customFlingX.
     */
    public int                 WIDTH                      = 0;
    public int                 HEIGHT                     = 0;
    protected int              m_iScrollModOffset         = 0;
    protected int              m_iScrollMod                 = 0;
    /**
     * Index of the last mod position reported. It is -1 until the first report, so the first rest
     * on any mod with index 0 or more counts as a change.
     */
    protected int              m_iScrollModIndex          = -1;
    protected boolean          m_bActionDown              = false;
    protected OnScrollToModListener m_cOnScrollToModListener = null;
    protected boolean          m_bCustomFlinging             = false;
    protected boolean          m_bCustomScrolling           = false;
    protected long             m_lCustomScrollDuration        = 0;
    protected long             m_lCustomScrollMillisecondsPerUpdate = 0;
    protected Runnable         m_customScrollRunnable        = null;
    protected long             m_lCustomScrollCancelingTime   = 0;
    protected Scroller         m_cScroller                    = null;
    /**
     * Number of mods that one fling step covers, and the index the steps are aligned to. Used only
     * when getModX is asked for increments.
     */
    protected int              m_iScrollModIncrement        = 1;
    protected int              m_iScrollModIncrementOffset  = 0;
    protected int              m_iInitialScrollX           = 0;
    protected boolean          m_bInitializedX               = false;
    protected boolean          m_bAllowMultipleScrollIncrementsOnFling = true;
    /**
     * Upper bound on mods per multi-increment fling; 0 or less lets the fling run to either end of
     * the content.
     */
    private int m_iMaxScrollIncrementsPerFling = 0;
    
    public interface OnScrollToModListener {
        public abstract void onScrollToMod(int widthPageNumber);
    } // OnScrollToModListener
    
    public EventWeekViewPager(Context context) {
        super(context);
        initializeView();        
    } // EventWeekViewPager

    public EventWeekViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView();
    } // EventWeekViewPager    

    public EventWeekViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView();
    } // EventWeekViewPager    

    protected void initializeView() {
        setHorizontalFadingEdgeEnabled(false);
        m_cScroller = new Scroller(getContext());
    } // initializeView()
        
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
            
        WIDTH = w;
        HEIGHT = h;
    } // onSizeChanged()

    public void setScrollMod(int scrollMod) {
        setScrollMod(scrollMod, 0);
    } // setScrollMod()
    
    public void setScrollMod(int scrollMod, int scrollModOffset) {
        m_iScrollMod = scrollMod;
        m_iScrollModOffset = scrollModOffset;
        Log.d(TAG, "ScrollMod: " + m_iScrollMod + ", ScrollModOffset: " + m_iScrollModOffset);       
    } // setScrollMod()
    
    public void setScrollModIncrement(int scrollModIncrement, int scrollModIncrementOffset) {
        m_iScrollModIncrement = scrollModIncrement;
        m_iScrollModIncrementOffset = scrollModIncrementOffset;            
    } // setScrollModIncrement()
    
    /**
     * Snaps the current position to its mod, stepping back one mod if that would push the view
     * past the content's right edge. The animated move is posted, so it starts on a later pass of
     * the UI thread rather than inside a scroll callback that reached here through
     * checkForModChange.
     */
    public void scrollToNearestMod() {
        if (m_iScrollMod <= 0) return;
        
        int scrollX = getModX(getScrollX());
        if (getWidth() + scrollX > getMaxScrollX()) {
            scrollX -= m_iScrollMod;
        } // if
        
        // Only scroll if not already scrolled
        if (scrollX != getScrollX()) {                
            Log.d(TAG, "scrollToNearestMod() - Scrolling to x = " + scrollX);
            final int targetX = scrollX;
            post(new Runnable() {
                @Override
                public void run() {
                    customScrollX(targetX);
                } // run()
            });                
        } // if
        else {
            Log.d(TAG, "scrollToNearestMod() - Not scrolling, already at mod x = " + scrollX);
        } // else
    } // scrollToNearestMod()
    
    /**
     * With bAdjustIndex false, the stored index is set first and the view jumps, so the resulting
     * onScrollChanged compares against the new index. With true, the move is animated, and the
     * index and listener are updated when the animation ends.
     */
    public void scrollToMod(int widthPageMod, boolean bAdjustIndex) {
        if (m_iScrollMod <= 0) return;
        int x = getModX(getXFromIndex(widthPageMod));
        if (!bAdjustIndex) {
            m_iScrollModIndex = widthPageMod;
        } // if
        if (bAdjustIndex) customScrollX(x);
        else scrollTo(x, getScrollY());
    } // scrollToMod()
    
    /**
     * Converts a mod index to an x position: index 2 with mod 300 and offset 0 gives getModX(600),
     * which is 599 when the content is wide enough.
     */
    public int getXFromIndex(int index) {
        return getModX((index * m_iScrollMod) + m_iScrollModOffset);
    } // getXFromIndex()
    
    protected int getModX(int x) {
        return getModX(x, false);
    } // getModX
    
    /**
     * Rounds x to the nearest mod and needs m_iScrollMod above 0, since it divides by it. Take mod
     * 300, offset 0, a 300-wide view and content 3000 wide: x 460 gives index (460 + 150) / 300 =
     * 2 and position 600, returned as 599. With increment 2 and increment offset 0, x 1000 gives
     * index 3, which is shifted to 4 and rounded down to a multiple of 2 (still 4), so position
     * 1200 is returned as 1199.
     */
    protected int getModX(int x, boolean bWithIncrement) {
        int maxX = getMaxScrollX();
        int modIncrement = 1;
        int modIncrementOffset = 0;
        if (bWithIncrement) {
            modIncrement = m_iScrollModIncrement;
            modIncrementOffset = m_iScrollModIncrementOffset;
        } // if            
        
        // Set x
        if (getWidth() + x > maxX && maxX > 0) x = maxX - getWidth();                    
        
        // Get mod
        int scrollIndex = ((x - m_iScrollModOffset + (m_iScrollMod / 2)) / m_iScrollMod);
        int modX = scrollIndex;
        if (modIncrement > 1) {
            // Adding half the increment before the integer division rounds the index to the
            // nearest aligned step instead of rounding down.
            scrollIndex = scrollIndex - modIncrementOffset + (modIncrement / 2);
            modX = ((scrollIndex / modIncrement) * modIncrement) + modIncrementOffset;
        } // if        
        modX = (modX * m_iScrollMod) + m_iScrollModOffset;
        
        // Make sure not past maximum scroll width
        if (getWidth() + modX > maxX && maxX > 0) modX -= m_iScrollMod;
        
        // Keep at or after the first mod position
        if (m_iScrollModOffset > 0 && modX < m_iScrollModOffset) modX = m_iScrollModOffset;
        else if (m_iScrollModOffset < 0 && modX < m_iScrollMod + m_iScrollModOffset) modX = m_iScrollMod + m_iScrollModOffset;
        
        // The result sits one pixel left of the exact mod. getScrollModIndex adds that pixel back,
        // so 599 still maps to (599 + 1) / 300 = 2.
        if (modX > 0) modX--;
        
        return modX;
    } // getModX()
    
    @Override
    public void fling(int velocityX) {
        Log.d(TAG, "fling(" + velocityX + ")");
        if (m_iScrollMod <= 0) {
            super.fling(velocityX);
            return;
        } // if (m_iScrollMod <= 0)
        customFlingX(velocityX);
    } // fling()
    
    public void setOnScrollToModListener(OnScrollToModListener listener) {
        m_cOnScrollToModListener = listener;
    } // setOnScrollToModListener()
    
    protected int getScrollModIndex(int x) {
        return ((x + 1 - m_iScrollModOffset)/ m_iScrollMod);
    } // getScrollModIndex()
    
    public int getScrollModIndex() {
        return m_iScrollModIndex;
    } // getScrollModIndex()
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        
        // Initial scroll position has been reached
        if (l == m_iInitialScrollX) {
            m_bInitializedX = true;
        } // if

        if (m_iScrollMod > 0 && !m_bActionDown) {
            // Check for mod index changes
            checkForModChange(l);
        } // if            
    } // onScrollChanged()
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            m_bActionDown = true;
            
            // Any action will stop our custom scrolling
            m_bCustomScrolling = false;  
            m_bCustomFlinging = false;
            
            // If we are coming off a canceled fling, then continue to fling
            if (m_lCustomScrollCancelingTime != 0 && System.currentTimeMillis() < m_lCustomScrollCancelingTime) {
                m_lCustomScrollCancelingTime = 0;
                return onTouchEvent(ev);
            } // if
            break;
            
        case MotionEvent.ACTION_CANCEL:
            // Any action will stop our custom scrolling
            if (m_bCustomFlinging) {
                m_lCustomScrollCancelingTime = System.currentTimeMillis() + 500;
            } // if
            m_bCustomScrolling = false;  
            m_bCustomFlinging = false;
            break;
            
        case MotionEvent.ACTION_UP:
            m_bActionDown = false;
            // On release, unless a custom fling is running, an off-mod position is animated to its
            // mod over 100 ms. The framework then handles the same event in
            // super.dispatchTouchEvent below.
            if (m_iScrollMod > 0 && !isFlinging()) {
                if (getScrollX() != getModX(getScrollX())) {
                    customScrollX(getModX(getScrollX()), 100);
                } // if
            } // if
            
            // Check for mod index changes
            if (m_iScrollMod > 0) checkForModChange(getScrollX());
            break;
        } // switch

        // Exceptions from the framework dispatch are logged, and the event is reported as not
        // handled instead of propagating.
        try {
            return super.dispatchTouchEvent(ev);
        } // try
        catch (Exception e) {
            Log.e(TAG, "dispatchTouchEvent()", e);
            return false;
        } // catch
    } // dispatchTouchEvent()
    
    /**
     * Returns the content's full measured width, or 0 with no child. Callers compare it with
     * getWidth() + x, so it serves as the right edge.
     */
    protected int getMaxScrollX() {
        View child = getChildAt(0);
        if (child != null) {
            return child.getMeasuredWidth();
        } // if
        return 0;
    } // getMaxScrollX()
    
    protected void checkForModChange(int x) {
        // Check for index change
        int iScrollModIndexNew = getScrollModIndex(x);
        // Skipped while an animation runs. The runnables clear m_bCustomScrolling before calling
        // this at their end, so the final position is still checked.
        if (!m_bCustomScrolling) {
            int maxX = getMaxScrollX();
            // Reaching the right edge off a mod triggers a snap. Resting on a mod with a new index
            // (for example x 599, giving index 2 after index 1) records the index and notifies the
            // listener.
            if (getWidth() + x >= maxX && x != getModX(x)) {
                scrollToNearestMod();
            } // if
            else if (x == getModX(x) && iScrollModIndexNew != m_iScrollModIndex) {
                Log.d(TAG, "ScrollModIndex changed to " + iScrollModIndexNew);
                m_iScrollModIndex = iScrollModIndexNew;
                if (m_cOnScrollToModListener != null) {
                    m_cOnScrollToModListener.onScrollToMod(iScrollModIndexNew);
                } // if
            } // else
        } // if
    } // checkForModChange()
    
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    } // scrollTo()
    
    public void customScrollX(int x) {
        customScrollX(x, 100);
    } // customScrollX()
    
    /**
     * Animates from the current x to x over duration milliseconds using the shared Scroller,
     * polled every 1000/30 = 33 ms (integer division). A new scroll or fling replaces
     * m_customScrollRunnable, and a touch clears m_bCustomScrolling, so a pending run returns
     * without moving.
     */
    public void customScrollX(final int x, long duration) {
        Log.d(TAG, "customScrollX(" + x + ", " + duration + ")");
        m_customScrollRunnable = new Runnable() {
            @Override
            public void run() {
                 if (!m_bCustomScrolling) return;

                 boolean bDone = false;
                 int currentX;
                 if (m_cScroller.computeScrollOffset()) currentX = m_cScroller.getCurrX();
                 else {
                     currentX = m_cScroller.getFinalX();
                     bDone = true;
                 } // else

                 if (!bDone) {
                    scrollTo(currentX, getScrollY());
                    postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
                    return;
                 } // if (!bDone)
                 
                 m_bCustomScrolling = false;
                 scrollTo(currentX, getScrollY());
                 checkForModChange(currentX);
            } // run()
        }; // Runnable()
        
        m_bCustomScrolling = true;
        m_lCustomScrollDuration = duration;
        m_lCustomScrollMillisecondsPerUpdate = 1000/30;
        m_cScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), 0, (int)m_lCustomScrollDuration);
        postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
        Log.d(TAG, "Scrolling from " + getScrollX() + " to " + x);
    } // customScrollX()
    
    /**
     * Damps the velocity to 40%, or to 20% when the view is wider than 1000 pixels, so 3000
     * becomes 1200 on an 800-wide view. After the Scroller is set up for a fling, its end is moved
     * onto a mod with setFinalX. In fling mode that call rescales the path, so the deceleration
     * stops exactly there.
     */
    public void customFlingX(int velocityX) {
        float percent = 0.4F;
        if (WIDTH > 1000) percent = 0.2F;
        Log.d(TAG, "customFlingX(" + velocityX + ") WIDTH=" + WIDTH + ", VelocityPercent=" + percent);                
        
        velocityX = (int)(velocityX * percent);
        Log.d(TAG, "velcotityX: " + velocityX);
        
        m_customScrollRunnable = new Runnable() {
            @Override
            public void run() {
                 // A touch stops the run by clearing the flag. At the natural end, the position is
                 // snapped again without increments and the index check runs.
                 if (!m_bCustomScrolling) return;

                 boolean bDone = false;
                 int scrollX;
                 if (m_cScroller.computeScrollOffset()) scrollX = m_cScroller.getCurrX();
                 else {
                     scrollX = m_cScroller.getFinalX();
                     bDone = true;
                 } // else
                 
                 if (!bDone) {
                    scrollTo(scrollX, getScrollY());
                    postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
                    return;
                 } // if (!bDone)
                 
                 int iScrollModIndex = getScrollModIndex(scrollX);
                 Log.d(TAG, "Fling finished scrolling to x = " + scrollX + " (index: " + iScrollModIndex + ")");

                 m_bCustomScrolling = false;
                 m_bCustomFlinging = false;
                 scrollTo(getModX(scrollX), getScrollY());
                 checkForModChange(getModX(scrollX));
            } // run()
        }; // Runnable()
        
        final int iScrollModIndex = getScrollModIndex(); 
        // Multi-increment fling, bounded either by the far end of the content (snapped with
        // increments) or by m_iMaxScrollIncrementsPerFling mods from the current x in the fling's
        // direction. For a leftward fling, the current x is the upper bound.
        if (m_bAllowMultipleScrollIncrementsOnFling) {
            int maxScrollX = 0;
            if (m_iMaxScrollIncrementsPerFling <= 0) maxScrollX = velocityX > 0 ? getModX(getMaxScrollX(), true) : getModX(0, true);
            else maxScrollX = getModX(getScrollX() + (m_iScrollMod * m_iMaxScrollIncrementsPerFling * (velocityX > 0 ? 1 : -1)));
            if (velocityX > 0) m_cScroller.fling(getScrollX(), 0, velocityX, 0, getModX(0, true), maxScrollX, 0, 0);
            else m_cScroller.fling(getScrollX(), 0, velocityX, 0, maxScrollX, getScrollX(), 0, 0);
            
            // Snap back to the mod
            int finalScrollX = getModX(m_cScroller.getFinalX(), true);
            m_cScroller.setFinalX(getModX(finalScrollX, true));
            Log.d(TAG, "ScrollModIndex: " + m_iScrollModIndex + " (" + iScrollModIndex + ")");
        } // if - Allow multiple scroll increments
        else {
            // Single-increment fling: the natural distance is ignored, and the end is set one
            // increment past the stored index. For example, index 2, increment 1 and mod 300 end
            // at getXFromIndex(3) = 899.
            m_cScroller.fling(getScrollX(), 0, velocityX, 0, getModX(0, true), getModX(getMaxScrollX(), true), 0, 0);
            
            // Control the final X
            if (velocityX > 0) m_cScroller.setFinalX(getModX(getXFromIndex(iScrollModIndex + m_iScrollModIncrement), true));
            else m_cScroller.setFinalX(getModX(getXFromIndex(iScrollModIndex - m_iScrollModIncrement), true));
            Log.d(TAG, "ScrollModIndex: " + m_iScrollModIndex + " (" + iScrollModIndex + ")");
            Log.d(TAG, "Capping at index: " + getScrollModIndex(m_cScroller.getFinalX()));
        } // else - Only allow a single scroll increment
        
        // If scrolling in the wrong direction, then restore the full velocity
        if ((m_cScroller.getFinalX() < getScrollX() && velocityX > 0) || (m_cScroller.getFinalX() > getScrollX() && velocityX < 0)) {
            velocityX /= percent;
            m_cScroller.fling(getScrollX(), 0, velocityX, 0, getModX(0, true), getModX(getMaxScrollX(), true), 0, 0);
            m_cScroller.setFinalX(getModX(m_cScroller.getFinalX(), true));
            Log.d(TAG, "Correcting final x");
        } // if
        
        // If scrolling in the wrong direction, then just move to nearest mod (doesn't take into account the increments)
        if (((m_cScroller.getFinalX() < getScrollX() && velocityX > 0) || (m_cScroller.getFinalX() > getScrollX() && velocityX < 0)) && m_iScrollModIncrement > 1) {
            m_cScroller.setFinalX(getModX(getScrollX()));
            Log.d(TAG, "customFlingX() Fling would move backwards, adjusting to nearest positive increment");
        } // if        
                
        m_bCustomScrolling = true;
        m_bCustomFlinging = true;
        m_lCustomScrollDuration = 1000;
        m_lCustomScrollMillisecondsPerUpdate = 1000/30;
        Log.d(TAG, "Flinging from " + getScrollX() + " to " + m_cScroller.getFinalX());
        Log.d(TAG, "Flinging from index " + getScrollModIndex(getScrollX()) + " to " + getScrollModIndex(m_cScroller.getFinalX()));
        postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
    } // customFlingX()
    
    public boolean isScrolling() {
        return m_bCustomScrolling;
    } // isScrolling()
    
    public boolean isFlinging() {
        return m_bCustomFlinging;
    } // isFlinging()
    
    public void setInitialScrollX(int xset) {
        m_iInitialScrollX = xset;
    } // setInitialScrollX()
    
    public void setInitialIndex(int i) {
        setInitialScrollX(getXFromIndex(i));
    } // setInitialIndex()
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // Check if we are correctly initialized
        if (!m_bInitializedX) scrollTo(m_iInitialScrollX, 0);
    } // onLayout()
    
    protected void setAllowMultipleScrollIncrementsOnFling(boolean b) {
        m_bAllowMultipleScrollIncrementsOnFling = b;
    } // setAllowMultipleScrollIncrementsOnFling()

    public void setMaxScrollIncrementsPerFling(int max) {
        m_iMaxScrollIncrementsPerFling = max;
    } // setMaxScrollIncrementsPerFling()
} // EventWeekViewPager
