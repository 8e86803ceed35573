/*
 * Paints copies of event backgrounds for a week view, drawing only those that overlap the area
 * currently scrolled into view. addEvent wraps each event layout in an EventItem that holds a new
 * CategoryDrawable with the same color and border, placed at the layout's margins. onDraw builds
 * the visible rectangle from the ClxScrollView's vertical offset and the EventWeekViewPager's
 * horizontal offset, so nothing is drawn until setClxViews supplies both. The item list is emptied
 * by removeAllEvents and by removeAllViews.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaldanix.clusbsync.EventViewInfo;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;

public class EventWeekRelativeLayoutEvents extends RelativeLayout {
    public static final String TAG = "EventWeekRelativeLayoutEvents";
    
    /**
     * Events in insertion order; onDraw walks the whole list on every frame.
     */
    protected ArrayList<EventItem> m_arrayEventItems = new ArrayList<EventItem>();
    protected ClxScrollView    m_cScrollView  = null;
    protected EventWeekViewPager    m_cViewPager    = null;
    protected float                 m_fDensity      = 0;
    protected Rect                  m_rect          = new Rect();
    
    public EventWeekRelativeLayoutEvents(Context context) {
        super(context);
        initialize();
    } // EventWeekRelativeLayoutEvents()
    
    public EventWeekRelativeLayoutEvents(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    } // EventWeekRelativeLayoutEvents()
    
    public EventWeekRelativeLayoutEvents(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    } // EventWeekRelativeLayoutEvents()
    
    protected void initialize() {
        // A ViewGroup skips onDraw by default, so this flag is cleared to make onDraw run and
        // paint the event drawables.
        setWillNotDraw(false);
        // Get density
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        m_fDensity = metrics.density;
    } // initialize()
    
    /**
     * The layout must already have RelativeLayout.LayoutParams and a CategoryDrawable background,
     * because setDrawable casts both. The subject string is copied at the time of the call.
     */
    public void addEvent(LinearLayout layoutEvent, EventViewInfo event) {
        EventItem item = new EventItem();
        item.LayoutEvent = layoutEvent;
        item.Event = event;
        item.setDrawable(layoutEvent);
        item.Text = item.Event.m_sSubject;
        m_arrayEventItems.add(item);
    } // addEvent()
    
    public void removeAllEvents() {
        m_arrayEventItems.clear();
    } // removeAllEvents()
    
    // This will also remove all the events
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        removeAllEvents();
    } // removeAllViews()
    
    public void setClxViews(ClxScrollView scrollView, EventWeekViewPager viewPager) {
        m_cScrollView = scrollView;
        m_cViewPager  = viewPager;
    } // setClxViews()
    
    /** This will draw the events that are within the visible area */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG, "onDraw()");
        
        if (m_cScrollView == null || m_cViewPager == null) {
            return;
        } // if (m_cScrollView == null || m_cViewPager == null)

        // Visible area in content coordinates: scrollY 400 with a 600-pixel-tall scroll view, plus
        // scrollX 700 with a 350-wide pager, gives (700, 400, 1050, 1000).
        m_rect.top    = m_cScrollView.getScrollY();
        m_rect.bottom = m_rect.top + m_cScrollView.getHeight();
        m_rect.left   = m_cViewPager.getScrollX();
        m_rect.right  = m_rect.left + m_cViewPager.getWidth();        
        Log.d(TAG, "onDraw() Drawing Rect: (" + m_rect.left + ", " + m_rect.top + ", " + m_rect.right + ", " + m_rect.bottom + ")");
                 
        int iTotal = 0;
        EventItem item = null;        
        int count = m_arrayEventItems.size();
        for (int i = 0; i < count; i++) {
            item = m_arrayEventItems.get(i);
            
            // Items flagged InLayout are only counted for the log line, and their drawable is not
            // painted here.
            if (item.InLayout) iTotal++;
            if (item.InLayout) continue;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)item.LayoutEvent.getLayoutParams();
            // The event's box is its left and top margins plus the width and height in its layout
            // params. Rect.intersects needs a real overlap, so an event whose top margin equals
            // the visible bottom (1000 in the example above) is skipped.
            if (!m_rect.intersects(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height)) {
                continue;
            } // if
            
            item.m_cDrawable.draw(canvas);
        } // for
        Log.d(TAG, "onDraw() Added 0 views (Events in view: " + iTotal + ", Events in array: " + m_arrayEventItems.size() + ")");        
    } // onDraw()
        
    /**
     * Pairs an event layout with its data and with a drawable copy positioned for this layout's
     * canvas.
     */
    protected static class EventItem {
        protected LinearLayout LayoutEvent   = null;
        protected EventViewInfo Event         = null;
        protected boolean InLayout         = false;
        protected CategoryDrawable m_cDrawable = null;
        protected String Text        = null;        
        
        /**
         * Keeps the size of the background's current bounds but moves them to the layout's
         * margins: bounds (0, 0, 200, 60) with left margin 400 and top margin 120 become (400,
         * 120, 600, 180). A new drawable is created so that setting these bounds leaves the
         * layout's own background where it is.
         */
        public void setDrawable(LinearLayout layoutEvent) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layoutEvent.getLayoutParams();
            CategoryDrawable dblayout = (CategoryDrawable)layoutEvent.getBackground();
            Rect rect = dblayout.getBounds();
            Rect rectNew = new Rect(rect);
            rectNew.left = layoutParams.leftMargin;
            rectNew.top  = layoutParams.topMargin;
            rectNew.right = rectNew.left + rect.width();
            rectNew.bottom = rectNew.top + rect.height();
            m_cDrawable = new CategoryDrawable(dblayout.getColor());
            m_cDrawable.setBorderSize(dblayout.getBorderSize());
            m_cDrawable.setBounds(rectNew);            
        } // setDrawable()
    } // EventItem
} // class
