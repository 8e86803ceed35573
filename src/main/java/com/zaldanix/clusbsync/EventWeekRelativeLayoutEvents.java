/*
 * Draws the background boxes of week-view events straight onto this layout's canvas instead of
 * leaving them to the child views. Callers register each event's LinearLayout with addEvent, which
 * copies its CategoryDrawable and places the copy using the layout's margins. setClxViews supplies
 * the vertical scroll view and the horizontal pager, whose scroll offsets define the visible
 * region. onDraw paints only the items whose margin rectangle meets that region, and
 * removeAllViews also empties the item list.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;

public class EventWeekRelativeLayoutEvents extends RelativeLayout
{
	public static final String TAG = "EventWeekRelativeLayoutEvents";
	
	protected ArrayList<EventItem> m_arrayEventItems = new ArrayList<EventItem>();
	protected ClxScrollView m_cScrollView = null;
	protected EventWeekViewPager m_cViewPager = null;
	protected float m_fDensity = 0;
	protected Rect m_rect = new Rect(); 
	
	/*
	 * Helper class to store the layout for later drawing
	 */
	protected class EventItem
	{
		protected LinearLayout LayoutEvent = null;
		protected EventViewInfo Event = null;
		protected boolean InLayout = false;
		protected CategoryDrawable m_cDrawable = null;
		protected String Text = null;
		
		/**
		 * Requires RelativeLayout.LayoutParams and a CategoryDrawable background, or the casts
		 * throw. Only the width and height of the current background bounds are kept; the position
		 * comes from the margins. A 120x40 background on a view with margins (200, 600) yields
		 * bounds (200, 600, 320, 640) in this layout's coordinates.
		 */
		public void setDrawable(LinearLayout layoutEvent)
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutEvent.getLayoutParams();
			CategoryDrawable cDrawable = (CategoryDrawable) layoutEvent.getBackground();
			Rect rect = cDrawable.getBounds();
			
			// Build drawing bounds from LayoutParams since the layout has not been drawn yet
			rect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, 
							layoutParams.leftMargin+rect.width(), layoutParams.topMargin+rect.height());
			
			// Create a new drawable using parameters from layout
			m_cDrawable = new CategoryDrawable(cDrawable.getColor());
			// The copy carries only color and border size, so later changes to the view's own
			// background do not reach it.
			m_cDrawable.setBorderSize(cDrawable.getBorderSize());
			m_cDrawable.setBounds(rect);
		}
	}
	
	public EventWeekRelativeLayoutEvents(Context context)
	{
		super(context);
		initialize();
	}

	public EventWeekRelativeLayoutEvents(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public EventWeekRelativeLayoutEvents(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize()
	{
		// ViewGroups skip onDraw by default; without this the event boxes would never be painted.
		setWillNotDraw(false);
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		
		m_fDensity = metrics.density;
	}
	
	public void addEvent(LinearLayout layoutEvent, EventViewInfo event)
	{
		EventItem cEventItem = new EventItem();

		cEventItem.LayoutEvent = layoutEvent;
		cEventItem.Event = event;

		cEventItem.setDrawable(layoutEvent);
		
		// The subject is read once at registration, so later changes to the event object are not
		// picked up; a null event throws here.
		cEventItem.Text = cEventItem.Event.m_sSubject;
		
		m_arrayEventItems.add(cEventItem);
	}
	
	public void removeAllEvents()
	{
		m_arrayEventItems.clear();
	}
	
	@Override
	public void removeAllViews()
	{
		// Clearing the items along with the child views stops onDraw from painting boxes for
		// removed events.
		super.removeAllViews();
		
		removeAllEvents();
	}

	/**
	 * Both views must be set before event boxes are drawn; onDraw returns after the base draw
	 * while either is null.
	 */
	public void setClxViews(ClxScrollView view, EventWeekViewPager viewPager)
	{
		m_cScrollView = view;
		m_cViewPager = viewPager;
	}

	/*
	 * Runs on UI thread
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		int iViewsAddedInDraw = 0;
		int iViewsInLayout = 0;
		boolean bInScrollBounds = false;

		super.onDraw(canvas);

		Log.d(TAG, "onDraw()");
		if (m_cScrollView == null || m_cViewPager == null)
			return;

		// The visible region in this layout's coordinates: with scrollY 300, height 800, pager
		// scrollX 700 and width 480 it is (700, 300, 1180, 1100).
		m_rect.top = m_cScrollView.getScrollY();
		m_rect.bottom = m_rect.top + m_cScrollView.getHeight();
		
		m_rect.left = m_cViewPager.getScrollX();
		m_rect.right = m_rect.left + m_cViewPager.getWidth();
		
		Log.d(TAG, "onDraw() Drawing Rect: (" + m_rect.left + ", " + m_rect.top + ", " + 
								m_rect.right + ", " + m_rect.bottom + ")");
		
		for(int i=0; i < m_arrayEventItems.size(); i++)
		{
			EventItem cEventItem = m_arrayEventItems.get(i);
			
			// Items flagged InLayout are counted and skipped rather than drawn here.
			if(cEventItem.InLayout)
			{
				iViewsInLayout++;
				continue;
			}
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cEventItem.LayoutEvent.getLayoutParams();
			// Visibility is judged from layoutParams.width and height, not from the drawable's
			// bounds, so the sizes stored in the params decide what gets drawn.
			bInScrollBounds = m_rect.intersects(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin+layoutParams.width, layoutParams.topMargin+layoutParams.height);

			if(bInScrollBounds)
			{
				cEventItem.m_cDrawable.draw(canvas);
			}
		}

		Log.d(TAG, "onDraw() Added " + iViewsAddedInDraw + " views " + 
					"(Events in view: " + iViewsInLayout + ", Events in array: " + m_arrayEventItems.size() + ")");
	}
}
