/*
 * Builds a bottom bar of six calendar tabs (day, week, week grid, month, list, year) inside an
 * activity's layout and makes each tab open the matching events activity. Callers pass a
 * RelativeLayout, an optional container and an optional EventMenuBar callback. The five-argument
 * addMenuBar inflates a timezone prompt and then the bar into the container, pins the bar to the
 * parent's bottom and places the LinearLayoutRelativeChildren sibling above it. A tab click is
 * first offered to the callback; if the callback declines it and the tab is not the active one,
 * the target activity starts with the event date appended to Events.CONTENT_URI and the current
 * activity finishes. The static m_lLastEventDate keeps the last nonzero date across activities, so
 * a date of 0 from the callback falls back to it.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekGridViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsYearActivity;
import com.zaldanix.clusbsync.database.Events;

public class EventMenuHelper {
	/**
	 * Tab identifiers, passed in as iActiveMenu and handed to EventMenuBar.onEventMenu;
	 * MENUBAR_NONE matches no tab, so nothing is highlighted and every tab navigates.
	 */
	public static final int MENUBAR_NONE        = 0;
	public static final int MENUBAR_DAY         = 1;
	public static final int MENUBAR_WEEK        = 2;
	public static final int MENUBAR_MONTH       = 3;
	public static final int MENUBAR_LIST        = 4;
	public static final int MENUBAR_YEAR        = 5;
	public static final int MENUBAR_WEEKGRID    = 6;
	
	public static final int TITLEBAR_NONE        = 0;
	public static final int TITLEBAR_HOME        = 1;
	public static final int TITLEBAR_ADD         = 2;
	public static final int TITLEBAR_EDIT        = 3;
	public static final int TITLEBAR_SAVE        = 4;
	public static final int TITLEBAR_BACK        = 5;
	public static final int TITLEBAR_MORE        = 6;
	public static final int TITLEBAR_PROGRESS    = 7;
	public static final int TITLEBAR_SEARCH      = 8;

    public static final int ACTIVITYRESULT_TITLEBAR_ADD = 16000;
    
    /**
     * Shared by every menu bar in the process: written whenever a click gets a nonzero date from
     * getEventDate, and read when it gets 0; until the first nonzero date it stays 0, so the URI
     * then ends in "0".
     */
    public static long       m_lLastEventDate = 0;
    
	/**
	 * onEventMenu returning true consumes the tab click and stops navigation; getEventDate gives
	 * the date the target view should open on, with 0 meaning reuse the remembered date.
	 */
	public interface EventMenuBar {
		public boolean onEventMenu(int iWhichMenu);
		public long getEventDate(); 
	}

	/**
	 * Looks up LinearLayoutMenuBar in layoutMain (null if layoutMain is null or lacks it) and
	 * delegates, so callers with a standard layout need not pass the container.
	 */
	public static void addMenuBar(final Activity activity, RelativeLayout layoutMain, int iActiveMenu, final EventMenuBar menuBar) {
		// Look for LinearLayoutMenuBar in a child
		LinearLayout linearLayoutCustom = null;
		
		if(layoutMain != null)
			linearLayoutCustom = (LinearLayout)layoutMain.findViewById(R.id.LinearLayoutMenuBar);
		
		addMenuBar(activity, layoutMain, iActiveMenu, menuBar, linearLayoutCustom);
	}
	
	public static void addMenuBar(final Activity activity, RelativeLayout layoutMain, final int iActiveMenu, final EventMenuBar menuBar, 
			LinearLayout linearLayoutCustom) {
		// With neither a RelativeLayout nor a container there is nowhere to inflate into.
		if(layoutMain == null && linearLayoutCustom == null)
			return;

		if(linearLayoutCustom == null && layoutMain != null)
			linearLayoutCustom = (LinearLayout)layoutMain.findViewById(R.id.LinearLayoutMenuBar);
		
		// Add the timezone changed prompt before our menu bar
		if(linearLayoutCustom != null)
			View.inflate(activity, R.layout.timezone_changed_prompt, linearLayoutCustom);
		else
			View.inflate(activity, R.layout.timezone_changed_prompt, layoutMain);
			
		// View.inflate with a parent attaches the new views and returns that parent, so viewLayout
		// is the whole container and the lookups below search all of it.
		View viewLayout = null;
			
		if(linearLayoutCustom != null)
			viewLayout = View.inflate(activity, R.layout.event_menu_bar, linearLayoutCustom);
		else
			viewLayout = View.inflate(activity, R.layout.event_menu_bar, layoutMain);
		
		LinearLayout linearMenuBar = (LinearLayout)viewLayout.findViewById(R.id.LinearLayoutMenuBarMain);
		RelativeLayout.LayoutParams rlParams = null;
		
		// Whichever view sits directly in the RelativeLayout gets the bottom rule: the custom
		// container, or the bar's own root when it was inflated straight into layoutMain; either
		// way that view's params must be RelativeLayout params or the cast fails.
		if(linearLayoutCustom != null)
			rlParams = (RelativeLayout.LayoutParams)linearLayoutCustom.getLayoutParams();
		else
			rlParams = (RelativeLayout.LayoutParams)linearMenuBar.getLayoutParams();
			
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		final ImageView imageDay   	 	 = (ImageView)viewLayout.findViewById(R.id.ImageViewDay);
		final ImageView imageWeek  	 	 = (ImageView)viewLayout.findViewById(R.id.ImageViewWeek);
		final ImageView imageWeekGrid	 = (ImageView)viewLayout.findViewById(R.id.ImageViewWeekGrid);
		final ImageView imageMonth 	 	 = (ImageView)viewLayout.findViewById(R.id.ImageViewMonth);
		final ImageView imageList  	 	 = (ImageView)viewLayout.findViewById(R.id.ImageViewList);
		final ImageView imageYear  	 	 = (ImageView)viewLayout.findViewById(R.id.ImageViewYear);
		
		final LinearLayout linearLayoutDay	   	   = (LinearLayout)viewLayout.findViewById(R.id.LinearLayoutDay);
		final LinearLayout linearLayoutWeek		   = (LinearLayout)viewLayout.findViewById(R.id.LinearLayoutWeek);
		final LinearLayout linearLayoutWeekGrid	   = (LinearLayout)viewLayout.findViewById(R.id.LinearLayoutWeekGrid);
		final LinearLayout linearLayoutMonth	   = (LinearLayout)viewLayout.findViewById(R.id.LinearLayoutMonth);
		final LinearLayout linearLayoutList		   = (LinearLayout)viewLayout.findViewById(R.id.LinearLayoutList);
		final LinearLayout linearLayoutYear		   = (LinearLayout)viewLayout.findViewById(R.id.LinearLayoutYear);
		
		// LinearLayoutRelativeChildren holds the screen's other content; it is placed ABOVE the id
		// of the same view that got ALIGN_PARENT_BOTTOM, so content ends where the bar begins;
		// with no layoutMain this step is skipped.
		LinearLayout linearLayoutRelative = (layoutMain != null)?(LinearLayout)layoutMain.findViewById(R.id.LinearLayoutRelativeChildren):null; // Layout to put other controls
		
		if(linearLayoutRelative != null) {
			RelativeLayout.LayoutParams rlParamsRelative = (RelativeLayout.LayoutParams)linearLayoutRelative.getLayoutParams();
			
			if(linearLayoutCustom != null)
				rlParamsRelative.addRule(RelativeLayout.ABOVE, R.id.LinearLayoutMenuBar);
			else
				rlParamsRelative.addRule(RelativeLayout.ABOVE, R.id.LinearLayoutMenuBarMain);
		}
		
		// Only the active tab's icon is swapped for its _sel drawable; an unmatched value leaves
		// every icon at its layout default.
		if(iActiveMenu == MENUBAR_DAY)
			imageDay.setImageDrawable( activity.getResources().getDrawable(R.drawable.calendar_tab_day_sel) );
		else if(iActiveMenu == MENUBAR_WEEK)
			imageWeek.setImageDrawable( activity.getResources().getDrawable(R.drawable.calendar_tab_week_sel) );
		else if(iActiveMenu == MENUBAR_WEEKGRID)
			imageWeekGrid.setImageDrawable( activity.getResources().getDrawable(R.drawable.calendar_tab_weekgrid_sel) );
		else if(iActiveMenu == MENUBAR_MONTH)
			imageMonth.setImageDrawable( activity.getResources().getDrawable(R.drawable.calendar_tab_month_sel) );
		else if(iActiveMenu == MENUBAR_LIST)
			imageList.setImageDrawable( activity.getResources().getDrawable(R.drawable.calendar_tab_list_sel) );
		else if(iActiveMenu == MENUBAR_YEAR)
			imageYear.setImageDrawable( activity.getResources().getDrawable(R.drawable.calendar_tab_year_sel) );
		
		// onEventMenu runs before the iActiveMenu test, so the callback sees every click, even on
		// the active tab; navigation happens only when it returns false (or there is no callback)
		// and the tab is not active. Day opens the same week activity as Week and is told apart by
		// the DAYVIEW extra.
		View.OnClickListener onClickDay = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(     (menuBar == null || !menuBar.onEventMenu(MENUBAR_DAY)) 
						&& iActiveMenu != MENUBAR_DAY) {
					Intent intent = new Intent(activity, EventsWeekViewActivity.class);
					if(menuBar != null) {
				    	long lDate = menuBar.getEventDate();
				    	Uri uri;
				    	
						// Date fallback, for example: an earlier click stored 12345; now
						// getEventDate returns 0, so lDate becomes 12345 and the URI ends in
						// "/12345"; a return of 500 would instead be stored and used.
						if(lDate != 0)
							m_lLastEventDate = lDate;
						else
							lDate = m_lLastEventDate;
						
				    	// With no callback no data URI is set, and the target activity opens
				    	// without a date.
				    	uri = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lDate));
						intent.setData (uri);
					}
					
					intent.putExtra("DAYVIEW", true);
					// CLEAR_TOP removes any activities above an existing instance of the target in
					// the task, and finish() drops the current screen, so switching tabs does not
					// pile up back-stack entries.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			    	activity.startActivity(intent);	
			    	activity.finish();
				}
			}
		}; 
		
		// Same flow as the day tab, opening the week view activity without the DAYVIEW extra.
		View.OnClickListener onClickWeek = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(     (menuBar == null || !menuBar.onEventMenu(MENUBAR_WEEK)) 
						&& iActiveMenu != MENUBAR_WEEK) {
					Intent intent = new Intent(activity, EventsWeekViewActivity.class);
					if(menuBar != null) {
				    	long lDate = menuBar.getEventDate();
				    	Uri uri;
				    	
						if(lDate != 0)
							m_lLastEventDate = lDate;
						else
							lDate = m_lLastEventDate;

						uri = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lDate));
						intent.setData (uri);
					}

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			    	activity.startActivity(intent);	
			    	activity.finish();
				}
			}
		}; 

		// Same flow, opening the week grid activity for MENUBAR_WEEKGRID.
		View.OnClickListener onClickWeekGrid = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(     (menuBar == null || !menuBar.onEventMenu(MENUBAR_WEEKGRID)) 
						&& iActiveMenu != MENUBAR_WEEKGRID) {
					Intent intent = new Intent(activity, EventsWeekGridViewActivity.class);
					if(menuBar != null) {
				    	long lDate = menuBar.getEventDate();
				    	Uri uri;
				    	
						if(lDate != 0)
							m_lLastEventDate = lDate;
						else
							lDate = m_lLastEventDate;

						uri = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lDate));
						intent.setData (uri);
					}

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			    	activity.startActivity(intent);	
			    	activity.finish();
				}
			}
		}; 

		// Same flow, opening the month view activity for MENUBAR_MONTH.
		View.OnClickListener onClickMonth = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(     (menuBar == null || !menuBar.onEventMenu(MENUBAR_MONTH)) 
						&& iActiveMenu != MENUBAR_MONTH) {
					Intent intent = new Intent(activity, EventsMonthViewActivity.class);
					if(menuBar != null) {
				    	long lDate = menuBar.getEventDate();
				    	Uri uri;
				    	
						if(lDate != 0)
							m_lLastEventDate = lDate;
						else
							lDate = m_lLastEventDate;

						uri = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lDate));
						intent.setData (uri);
					}

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			    	activity.startActivity(intent);	
			    	activity.finish();
				}
			}
		}; 

		// Same flow, opening the events list activity for MENUBAR_LIST.
		View.OnClickListener onClickList = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(     (menuBar == null || !menuBar.onEventMenu(MENUBAR_LIST)) 
						&& iActiveMenu != MENUBAR_LIST) {
					Intent intent = new Intent(activity, EventsListActivity.class);
					if(menuBar != null) {
				    	long lDate = menuBar.getEventDate();
				    	Uri uri;
				    	
						if(lDate != 0)
							m_lLastEventDate = lDate;
						else
							lDate = m_lLastEventDate;

						uri = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lDate));
						intent.setData (uri);
					}

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			    	activity.startActivity(intent);	
			    	activity.finish();
				}
			}
		}; 

		// Same flow, opening the year activity for MENUBAR_YEAR.
		View.OnClickListener onClickYear = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(     (menuBar == null || !menuBar.onEventMenu(MENUBAR_YEAR)) 
						&& iActiveMenu != MENUBAR_YEAR) {
					Intent intent = new Intent(activity, EventsYearActivity.class);
					if(menuBar != null) {
				    	long lDate = menuBar.getEventDate();
				    	Uri uri;
				    	
						if(lDate != 0)
							m_lLastEventDate = lDate;
						else
							lDate = m_lLastEventDate;

						uri = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lDate));
						intent.setData (uri);
					}

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			    	activity.startActivity(intent);	
			    	activity.finish();
				}
			}
		}; 
		
		// Listeners go on the LinearLayout cells rather than the ImageViews, so a tap anywhere in
		// a tab's cell triggers it.
		linearLayoutDay.setOnClickListener(onClickDay);
		linearLayoutWeek.setOnClickListener(onClickWeek);
		linearLayoutWeekGrid.setOnClickListener(onClickWeekGrid);
		linearLayoutMonth.setOnClickListener(onClickMonth);
		linearLayoutList.setOnClickListener(onClickList);
		linearLayoutYear.setOnClickListener(onClickYear);
		
		// Each tab gets the button_selector background from its own getDrawable call rather than
		// one shared reference.
		linearLayoutDay.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
		linearLayoutWeek.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
		linearLayoutWeekGrid.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
		linearLayoutMonth.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
		linearLayoutList.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
		linearLayoutYear.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
	}
}
