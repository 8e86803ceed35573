/*
 * Drives a home-screen month calendar widget: refresh, enable and update broadcasts, and onUpdate,
 * each start an UpdateTask that loads preferences and the events for the visible weeks off the UI
 * thread, then builds one RemoteViews tree per widget id on the UI thread. The tree is a header
 * with month, year, weekday names and buttons, up to six week rows of seven day cells, and at most
 * four event lines per cell. loadSettings and getEvents write the instance fields, and
 * createMonth, createDay and addEventView read them, so settings must be loaded before views are
 * built. The static updateWidget can first rebuild the internal events table for the visible range
 * and then broadcasts ACTION_REFRESH back to this provider.
 */
package com.zaldanix.clusbsync;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.settings.EventsOptionsActivity;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;

/**
 * State for one refresh lives in this instance's fields; the task reaches them through
 * Parameter.Widget, which onReceive and onUpdate set to this same instance.
 */
public class WidgetMonthView extends AppWidgetProvider {
    static public final String        TAG                         = "WidgetMonthView";
	/**
	 * Custom action sent by the static updateWidget and matched in onReceive to redraw every
	 * placed instance of this widget.
	 */
	static public final String        ACTION_REFRESH			   = "REFRESH";
    static public final  String       PREF_KEY_DISPLAY_SIZE       = "widgetMonthViewDisplaySize";
	
	/**
	 * Base URI for the search and add intents, extended with either the month's start time in
	 * milliseconds or the segment "add".
	 */
	private static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/month");

    //----------------------------------------------------------------------------------------------
    // Member Variables
    //----------------------------------------------------------------------------------------------
	static class UpdateTaskParameters {
		public WidgetMonthView Widget;
		public Context         Context;
		public int[]           WidgetIds;
		
		public UpdateTaskParameters(WidgetMonthView widget, Context context, int[] widgetIds) {
			Widget     = widget;
			Context    = context;
			WidgetIds  = widgetIds;
		}
	}
	
    /**
     * Inner class, so it can call getEvents on the enclosing instance; doInBackground fills the
     * shared fields and onPostExecute pushes the finished views for every id it was given.
     */
    class UpdateTask extends AsyncTask<UpdateTaskParameters, Void, Void> {
        private UpdateTaskParameters Parameter = null;

        @Override
        protected Void doInBackground(UpdateTaskParameters... params) {
            Log.d(TAG, "UpdateTask.doInBackground()");

            try {
                // Kept in a field because onPostExecute receives only the result, yet it needs the
                // context, the ids and the widget instance.
                Parameter  = params[0];
                Parameter.Widget.loadSettings(Parameter.Context);
                // Must follow loadSettings, because getEvents reads the first day of week,
                // category filter, private and completed settings that loadSettings has just set.
                Parameter.Widget.m_cEvents  = getEvents(Parameter.Context, getStartOfMonth());
            } catch (Exception e) {
                Log.e(TAG, "UpdateTask.doInBackground()", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "UpdateTask.onPostExecute()");

            super.onPostExecute(result);

            try {
                AppWidgetManager mgr = AppWidgetManager.getInstance(Parameter.Context);
                // Each id gets its own freshly built RemoteViews, since createMonth checks that
                // widget's width to decide whether the More button shows.
                for (int id : Parameter.WidgetIds) {
                    Parameter.Widget.updateWidget(Parameter.Context, mgr, id);
                }
            } catch (Exception e) {
                Log.e(TAG, "UpdateTask.onPostExecute()", e);
            }
        }

    }
    /**
     * Matches the four entry views textViewEntry1 to textViewEntry4 returned by getTextViewID;
     * addEventView rejects any index above 3.
     */
    private static final int     MAX_ENTRIES_PER_DAY  = 4;
    private ArrayList<Record.Event> m_cEvents               = null;
    /**
     * 1 selects the black theme and 0 the white theme, as the theme helpers near the end of the
     * class show; loadSettings sets it to 1.
     */
    private int                     m_iThemeID              = 1;
    /**
     * Read by getBorderWeekendResourceID: 2 picks the dark weekend border, 1 the light one, and
     * any other value falls back to the weekday border.
     */
    private long                    m_lWeekendColor         = 1;
    /**
     * Passed unchanged to getInternalEvents as the completed-events setting.
     */
    private long                    m_lShowCompleted        = 0;
    /**
     * True when the hidePrivate preference is 0, so the query includes private events.
     */
    private boolean                 m_bShowPrivate          = false;
    /**
     * When true, private events are drawn as PRIVACY_MASK instead of their name, while still
     * taking their category colour.
     */
    private boolean                 m_bMaskPrivate          = false;
    /**
     * Must be one of Calendar.SUNDAY to SATURDAY; any other value makes getFirstDayInView and
     * getLastDayInView return null and leaves the weekday labels null.
     */
    private int                     m_iFirstDayOfWeek       = Calendar.SUNDAY;
    /**
     * 0 paints each entry's background in its category colour with contrasting text; any other
     * value colours only the text.
     */
    private long                    m_lCalenderMonthViewCategoryColors = 0;
    /**
     * Category info keyed by upper-case category name; verifyCategoryColors fills it only while it
     * is null.
     */
    private Hashtable<String,ClSqlDatabase.CategoryInfo>  m_hashCategoryInfo          = null;
	/**
	 * Category filter passed straight to getInternalEvents.
	 */
	private String                  m_sCategoryFilter               = null;
	private boolean                 m_bShowEmoji            = true;
	
    private static final String PRIVACY_MASK = "*****";
    
	//----------------------------------------------------------------------------------------------
    // AppWidgetProvider Methods
    //----------------------------------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) {	
		// A broadcast with no action throws on getAction().equals inside this try, so it is only
		// logged.
		try {
			Log.logIntent(intent, "WidgetMonthView.onReceive()");
			
			// The superclass forwards standard widget broadcasts to onUpdate and related
			// callbacks, so an update broadcast that carries ids can start a task there as well as
			// the one started below.
			super.onReceive(context, intent);

	    	// Three actions trigger a full redraw: this class's own refresh, the enable broadcast
	    	// and the update broadcast, the last compared ignoring case.
	    	if( intent.getAction().equals(ACTION_REFRESH) ||
	    		intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED) ||
			    intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
		        ComponentName thisAppWidget = new ComponentName(context, WidgetMonthView.class);
		        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		        // Collects every id bound to this provider, so a refresh redraws all placed copies
		        // rather than one.
		        int[] widgetIds = mgr.getAppWidgetIds(thisAppWidget);

				new UpdateTask().execute(new UpdateTaskParameters(WidgetMonthView.this, context, widgetIds));
	    	}
		} catch (Exception e) {
            Log.e(TAG, "onReceive()", e);
		}
	}
    
	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// With no ids there is nothing to draw, so no task is started.
		if(appWidgetIds == null || appWidgetIds.length == 0)
			return;

        Log.d(TAG, "onUpdate() START");
		
		try {
			new UpdateTask().execute(new UpdateTaskParameters(WidgetMonthView.this, context, appWidgetIds));
		} catch (Exception e) {
            Log.e(TAG, "onUpdate()", e);
		}
        Log.d(TAG, "onUpdate() END");
	}
	
    /**
     * Returns midnight on the 1st of the current month in the default time zone; for example the
     * 17th at 14:05 becomes the 1st at 00:00:00.000. Every caller builds its range from this
     * value.
     */
    private static Calendar getStartOfMonth() {
        Calendar C = Calendar.getInstance();
        
        C.set(Calendar.DAY_OF_MONTH, 1);
        C.set(Calendar.HOUR_OF_DAY, 0);
        C.set(Calendar.MINUTE, 0);
        C.set(Calendar.SECOND, 0);
        C.set(Calendar.MILLISECOND, 0);
        
        return C;
    }

    /**
     *  Get the first day in the view (first day needed for the first week of the month)
     *  @return Returns a Calendar with the first day in the view set as the Time
     */
    public static Calendar getFirstDayInView(Calendar C, int iFirstDayOfWeek) {
        // Rejects anything that is not a Calendar weekday constant with null before any date
        // arithmetic.
        switch(iFirstDayOfWeek) {
            case Calendar.SUNDAY:
            case Calendar.MONDAY:
            case Calendar.TUESDAY:
            case Calendar.WEDNESDAY:
            case Calendar.THURSDAY:
            case Calendar.FRIDAY:
            case Calendar.SATURDAY:
                break;
            default:
                return null;
        }

        // Works on a copy so the caller's Calendar keeps its time.
        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(C.getTimeInMillis());
        c.set(Calendar.DATE, 1);

        // Steps back from the 1st at most six days; for a month whose 1st is a Wednesday and a
        // Sunday start, it moves back three days to the previous month's Sunday.
        while(c.get(Calendar.DAY_OF_WEEK) != iFirstDayOfWeek)
            c.add(Calendar.DAY_OF_MONTH, -1);

        return c;
    }
    
    /**
     * Finds the last cell of the final week row, with the same null result for an invalid weekday
     * constant.
     */
    public static Calendar getLastDayInView(Calendar C, int iFirstDayOfWeek) {
        switch(iFirstDayOfWeek) {
        case Calendar.SUNDAY:
        case Calendar.MONDAY:
        case Calendar.TUESDAY:
        case Calendar.WEDNESDAY:
        case Calendar.THURSDAY:
        case Calendar.FRIDAY:
        case Calendar.SATURDAY:
            break;
        default:
            return null;
        }

        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(C.getTimeInMillis());
        c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
        // Starting from the day after the month's last day means a month that already ends on the
        // row's last weekday adds no extra week. For a 31-day month that starts on a Wednesday
        // with a Sunday start, the 31st is a Friday, the next day is a Saturday, the loop moves to
        // Sunday, and stepping back one day gives that Saturday.
        c.add(Calendar.DAY_OF_MONTH, 1);

        while(c.get(Calendar.DAY_OF_WEEK) != iFirstDayOfWeek)
            c.add(Calendar.DAY_OF_MONTH, 1);

        c.add(Calendar.DAY_OF_MONTH, -1);
        
        return c;
    }

    private void loadSettings(Context context) {
        // During a USB sync the fields keep their previous or default values and the view is drawn
        // from those.
        if(App.isUSBSyncing(context)) {
            Log.d(TAG, "loadSettings() usb sync is running, ignoring");
            return;
        }
		
		// Make sure the theme is set correctly.
		ContentValues c = getWidgetSettings(context);
		// getWidgetSettings returns null while App.DB is null; every key read below is put by it.
		if(c != null) {
			// The theme is fixed at 1, the black theme, which is why the black-theme weekend
			// colour is the one read below.
			m_iThemeID      = 1;
			m_iFirstDayOfWeek = c.getAsInteger("firstDayOfWeek");
			m_lCalenderMonthViewCategoryColors = c.getAsLong("calendarMonthViewCategoryColors");
			if(m_iThemeID == 1)
				m_lWeekendColor = c.getAsLong("weekendColorThemeBlack");
			else
				m_lWeekendColor = c.getAsLong("weekendColorThemeWhite");
			// hidePrivate equal to 0 means private events are shown; maskPrivate equal to 1 means
			// they are masked.
			m_bShowPrivate  = c.getAsLong("hidePrivate") == 0;
			m_bMaskPrivate  = c.getAsLong("maskPrivate") == 1;
			m_lShowCompleted= c.getAsLong("calendarShowCompleted");
			m_sCategoryFilter   = c.getAsString("widgetCategoryCalendarMonth");
			// Loaded after the first day of week and the filters above are set, since getEvents
			// depends on them.
			m_cEvents       = getEvents(context, getStartOfMonth());
			// Loads the category colour map once, if the database is open.
			verifyCategoryColors();
			m_bShowEmoji    = c.getAsBoolean("calendarShowEmoji");
		} else
			Log.d(TAG, "loadSettings() failed, unable to load widget settings");
    }
    
    /**
     * Queries from midnight of the first visible day up to midnight after the last visible day, so
     * events in the leading and trailing days of the grid are included. Returns an empty list,
     * never null, when the database is unavailable or the query fails.
     */
    public ArrayList<Record.Event> getEvents( Context context, Calendar Date ) {
        Calendar c1 = getFirstDayInView(Date, m_iFirstDayOfWeek);
        Calendar c2 = getLastDayInView(Date, m_iFirstDayOfWeek);
        ArrayList<Record.Event> cEvents = new ArrayList<Record.Event>();

        Log.d(TAG, "getEvents() START (" + ClxSimpleDateFormat.formatCL(context, c1.getTimeInMillis()) + " to " + 
                ClxSimpleDateFormat.formatCL(context, c2.getTimeInMillis()) + ")");

        try {
            // Moves the end one day forward so the whole last visible day, not just its midnight,
            // falls inside the range.
            c2.add(Calendar.DAY_OF_MONTH, 1);
            Cursor C;
            
            // Initialises the app's database on demand, except while a USB sync is running.
            if( App.DB == null ) {
                if(!App.isUSBSyncing(context))
                    App.initialize(context);
                else
                    Log.d(TAG, "getEvents() usb sync is running, ignoring");
            }
            
            // Without an open database and valid encryption, no query is made and every day cell
            // stays empty.
            if( App.DB != null && DejaLink.isEncryptionValid() ) {
                C = App.DB.getInternalEvents(m_sCategoryFilter, c1.getTimeInMillis(), c2.getTimeInMillis(), m_bShowPrivate, m_lShowCompleted);
                if(C != null) {
                    boolean bMoreRecords = C.moveToFirst();
                    while(bMoreRecords) {
                        Record.Event R = new Record.Event();
                        // Rows that fail to load into a Record.Event are skipped, not added
                        // half-filled.
                        if(Record.loadRecordFromInternalEvent(R, C)) 
                            cEvents.add(R);
                        bMoreRecords = C.moveToNext();
                    }
                    
                    // getEventsForDay binary-searches this list by start time, so it relies on
                    // this sort.
                    Collections.sort(cEvents);
                    
                    C.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getEvents()", e);
        }

        Log.d(TAG, "getEvents() END");
        return cEvents;
    }
    
    /**
     * Rebuilds the whole view tree for one widget id from the fields loaded by UpdateTask and
     * replaces that widget's view.
     */
    private void updateWidget( Context context, AppWidgetManager appWidgetManager, int appWidgetId ) {
        Log.d(TAG, "updateWidget(" + appWidgetId + ") START");
        try {
            appWidgetManager.updateAppWidget(appWidgetId, createMonth(context, getStartOfMonth(), appWidgetId));
        } catch (Exception e) {
            Log.e(TAG, "updateWidget()", e);
        }
        Log.d(TAG, "updateWidget(" + appWidgetId + ") END");
    }
    
    private RemoteViews createMonth(Context context, Calendar C, int iAppWidgetId) {
        RemoteViews views   = new RemoteViews(context.getPackageName(), R.layout.widget_month_view);
        Calendar    c       = Calendar.getInstance();
        int         iWeeksInMonth;
        ClxSimpleDateFormat  simpleDateFormatMonth = new ClxSimpleDateFormat("MMMM");
        Calendar    today   = Calendar.getInstance();
        Calendar    selectedTime;

		// Loads the category map here too if it is still missing, since addEventView colours
		// entries from it.
		verifyCategoryColors();
		
        // The locked-database text is always set, and its visibility is decided at the end of this
        // method.
        views.setTextViewText(R.id.textViewNoDbAccess, context.getString(R.string.database_is_locked));
		
        if(App.useInterfaceV4OrHigher(context)) {
            // Setup new interface background images	
			views.setInt(R.id.LayoutTop, "setBackgroundResource",  R.drawable.widget_background_top_newinterface);
            views.setImageViewResource(R.id.type_image, Icons.getCalendarIcon(context, Icons.IconType.Main));
        }
	
        // To make day of month work right while adding, we need to make adjustments
        if((today.get(Calendar.YEAR) == C.get(Calendar.YEAR)) &&
           (today.get(Calendar.MONTH) == C.get(Calendar.MONTH))) {
            // If it's this month then use today
            selectedTime = Calendar.getInstance();
            // For the current month, the add button's default day is today.
            selectedTime.setTimeInMillis(today.getTimeInMillis());
        } else {
            // If it's not this month then set it to the middle of the displayed month
            selectedTime = Calendar.getInstance();
            selectedTime.setTimeInMillis(C.getTimeInMillis());
            // For any other month, the add button defaults to the 15th of that month.
            selectedTime.set(Calendar.DATE, 15);
        }
        
        c.setTimeInMillis(C.getTimeInMillis());
        iWeeksInMonth = 0;
        // Counts the days from the 1st back to the first weekday of the row, which are the leading
        // days from the previous month, while moving c to the first visible cell.
        while(c.get(Calendar.DAY_OF_WEEK) != m_iFirstDayOfWeek) {
            iWeeksInMonth++;
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Rounds leading days plus days in the month up to whole weeks; a 31-day month with 3
        // leading days gives (3+31+6)/7 = 5 rows, and a 30-day month with 6 leading days gives
        // 42/7 = 6 rows.
        int iWeekCount = (iWeeksInMonth + C.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7; // Ceiling of #Days/7
        int iWeek;
        for( iWeek = 0; iWeek < iWeekCount; iWeek++) {
            views.removeAllViews(getWeekViewID(iWeek+1));
            // Each row starts at c, which then moves forward seven days; C is passed so cells from
            // other months can be shrunk.
            views.addView(getWeekViewID(iWeek+1), createWeek( context, C, c));
            c.add(Calendar.DAY_OF_MONTH, 7);
        }

        // Hide the extra weeks we don't need
        for( ; iWeek < 6; iWeek++) 
            views.setViewVisibility(getWeekViewID(iWeek+1), View.GONE);
        
        // Set the month and year
        views.setTextViewText(R.id.text_month, simpleDateFormatMonth.format(C));
        // The rows that follow the last week are hidden by the loop above, since the layout always
        // holds six week rows.
        views.setTextViewText(R.id.text_year, Integer.toString(C.get(Calendar.YEAR)));
        // The header labels start at the configured first day so they line up with the columns
        // built above.
        updateDayOfWeekNames(context, views);
        
        // Theme 1 uses a drawable background and theme 0 a plain white one.
        if(m_iThemeID == 1)
            views.setInt(R.id.linearLayoutMain, "setBackgroundResource", R.drawable.widget_background_bottom);
        else
            views.setInt(R.id.linearLayoutMain, "setBackgroundColor", context.getResources().getColor(R.color.white));

        // Clicking on the top will open the month view
        Intent intent = new Intent(context, EventsMonthViewActivity.class);
        // The top bar opens the month view at the displayed month, passing its start time as the
        // last URI segment.
        intent.setData( Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(C.getTimeInMillis())));
        // All PendingIntents here use request code 0 and stay distinct only because their
        // component, action or data differ, since extras are not part of that comparison.
        views.setOnClickPendingIntent(R.id.LayoutTop, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        // Setup the search icon
        Intent intentSearch = new Intent(context, EventsMonthViewActivity.class);
        intentSearch.setAction(Intent.ACTION_VIEW);
        intentSearch.setData( Uri.withAppendedPath(CONTENT_URI, Long.toString(C.getTimeInMillis())));
        intentSearch.putExtra("extraLaunchSearch", true);
        intentSearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.ImageViewSearch, PendingIntent.getActivity(context, 0, intentSearch, PendingIntent.FLAG_IMMUTABLE));

        // Put the add event icon
        Intent intentEventAdd = new Intent(context, EventActivity.class);
        intentEventAdd.setAction(Intent.ACTION_INSERT);
        intentEventAdd.setData( Uri.withAppendedPath(CONTENT_URI, "add"));
        // Default day for the new event, chosen above as today or the 15th.
        intentEventAdd.putExtra("displayDay", selectedTime.getTimeInMillis());
        Log.d(TAG, "Default Add Date: " + selectedTime.getTimeInMillis());
        intentEventAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.ImageViewAdd, PendingIntent.getActivity(context, 0, intentEventAdd, PendingIntent.FLAG_IMMUTABLE));

        // Set the more intent
        Intent intentMore = new Intent(context, EventsOptionsActivity.class);
        views.setOnClickPendingIntent(R.id.ImageViewMore, PendingIntent.getActivity(context, 0, intentMore, PendingIntent.FLAG_IMMUTABLE));
        // A width of one to three squares hides the More button; a width of 0 keeps it visible.
        if(WidgetHelper.getWidgetWidthInSquares(context, iAppWidgetId) > 0 && WidgetHelper.getWidgetWidthInSquares(context, iAppWidgetId) < 4) 
            views.setViewVisibility(R.id.ImageViewMore, View.GONE);
        else
            views.setViewVisibility(R.id.ImageViewMore, View.VISIBLE);
        
        // If we cant open the database we will set an error message
        if( (App.DB != null && DejaLink.isEncryptionValid()) || !ClSqlDatabase.useEncryption(context) )
            views.setViewVisibility(R.id.textViewNoDbAccess, View.GONE);
        else {
            // The locked-database message takes colours that contrast with the theme background.
            if(m_iThemeID == 1) {
                views.setTextColor(R.id.textViewNoDbAccess, context.getResources().getColor(R.color.white));
                views.setInt(R.id.textViewNoDbAccess, "setBackgroundColor", context.getResources().getColor(R.color.black));
            } else {
                views.setTextColor(R.id.textViewNoDbAccess, context.getResources().getColor(R.color.black));
                views.setInt(R.id.textViewNoDbAccess, "setBackgroundColor", context.getResources().getColor(R.color.white));
            }
            
            views.setViewVisibility(R.id.textViewNoDbAccess, View.VISIBLE);
        }
        
        return views;
    }
    
    /**
     * Builds one row of seven cells from c's date; it copies c, leaving createMonth to advance c
     * itself.
     */
    private RemoteViews createWeek(Context context, Calendar C, Calendar c) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_month_view_week);
        int         iDay;
        Calendar    cDay = Calendar.getInstance();

        cDay.setTimeInMillis(c.getTimeInMillis());
        // Each cell is one day after the previous one, so a row can cross into the next month.
        for( iDay = 0; iDay < 7; iDay++) {
            views.addView(R.id.linearLayoutWeek, createDay(context, C, cDay));
            cDay.add(Calendar.DAY_OF_MONTH, 1);
        }
        
        return views;
    }

    private RemoteViews createDay(Context context, Calendar C, Calendar cDay) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_month_view_day);
        ArrayList<Record.Event> cEventForDay;
        int                 iEvent;
        Calendar            today = Calendar.getInstance();

        try {
            views.setTextViewText(R.id.textViewDay, Integer.toString(cDay.get(Calendar.DAY_OF_MONTH)));
            if(m_iThemeID == 1)
                views.setInt(R.id.textViewDay, "setTextColor", context.getResources().getColor(R.color.white));
            else
                views.setInt(R.id.textViewDay, "setTextColor", context.getResources().getColor(R.color.black));
    
            // If the month is different from the one we are showing then minimize it
            // so we can fit more days to enter events 
            if(C.get(Calendar.MONTH) != cDay.get(Calendar.MONTH))
                views.setFloat(R.id.textViewDay, "setTextSize", 8);

            // Today's border wins over the weekend border, which wins over the weekday border.
            if( today.get(Calendar.YEAR) == cDay.get(Calendar.YEAR) &&
                today.get(Calendar.MONTH) == cDay.get(Calendar.MONTH) && 
                today.get(Calendar.DAY_OF_MONTH) == cDay.get(Calendar.DAY_OF_MONTH)) {
                views.setInt(R.id.layoutDay, "setBackgroundResource", getBorderTodayResourceID(m_iThemeID));
            } else if( cDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ||
                       cDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                views.setInt(R.id.layoutDay, "setBackgroundResource", getBorderWeekendResourceID(m_iThemeID, m_lWeekendColor));
            } else
                views.setInt(R.id.layoutDay, "setBackgroundResource", getBorderWeekdayResourceID(m_iThemeID));
            
            // Get the events for this day
            cEventForDay = getEventsForDay(cDay, m_cEvents);
            // Only the first four events of the day are drawn, in the sorted order from getEvents.
            int iCount = cEventForDay.size();
            if(iCount > MAX_ENTRIES_PER_DAY)
                iCount = MAX_ENTRIES_PER_DAY;
            // Entry slots left unused are blanked afterwards, so a cell never keeps text from its
            // layout.
            for(iEvent = 0; iEvent < iCount; iEvent++) 
                addEventView(context, views, cEventForDay.get(iEvent), iEvent);

            // Clear the views we don't need to use
            for(; iEvent < MAX_ENTRIES_PER_DAY; iEvent++)
                views.setTextViewText(getTextViewID(iEvent), "");
            
            // Tapping a day opens the week activity with the DAYVIEW extra set. Each day's data
            // URI differs, which keeps the PendingIntents separate.
            Intent intent = new Intent(context, EventsWeekViewActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("DAYVIEW", true);
            intent.setData( Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(cDay.getTimeInMillis())));
            views.setOnClickPendingIntent(R.id.layoutDay, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        } catch (Exception e) {
            Log.e(TAG, "createDay()", e);
        }
        
        return views;
    }
    
    /**
     * Labels the seven header cells starting from m_iFirstDayOfWeek, wrapping from Saturday back
     * to Sunday; with an invalid first day no case matches and every label is set to null.
     */
    private void updateDayOfWeekNames(Context context, RemoteViews views) {
        String sDayOfWeek  = null;
        int     iDayOfWeek = m_iFirstDayOfWeek;
        
        for( int iDay = 0; iDay < 7; iDay++ ) {
            switch(iDayOfWeek) {
            case Calendar.SUNDAY:
                sDayOfWeek = context.getResources().getString(R.string.Sun);
                iDayOfWeek = Calendar.MONDAY;
                break;
            case Calendar.MONDAY:
                sDayOfWeek = context.getResources().getString(R.string.Mon);
                iDayOfWeek = Calendar.TUESDAY;
                break;
            case Calendar.TUESDAY:
                sDayOfWeek = context.getResources().getString(R.string.Tue);
                iDayOfWeek = Calendar.WEDNESDAY;
                break;
            case Calendar.WEDNESDAY:
                sDayOfWeek = context.getResources().getString(R.string.Wed);
                iDayOfWeek = Calendar.THURSDAY;
                break;
            case Calendar.THURSDAY:
                sDayOfWeek = context.getResources().getString(R.string.Thur);
                iDayOfWeek = Calendar.FRIDAY;
                break;
            case Calendar.FRIDAY:
                sDayOfWeek = context.getResources().getString(R.string.Fri);
                iDayOfWeek = Calendar.SATURDAY;
                break;
            case Calendar.SATURDAY:
                sDayOfWeek = context.getResources().getString(R.string.Sat);
                iDayOfWeek = Calendar.SUNDAY;
                break;
            }
                
            views.setTextViewText(getDayOfWeekViewID(iDay), sDayOfWeek);
            if(m_iThemeID == 1)
                views.setInt(getDayOfWeekViewID(iDay), "setTextColor", context.getResources().getColor(R.color.white));
            else
                views.setInt(getDayOfWeekViewID(iDay), "setTextColor", context.getResources().getColor(R.color.black));
        }
    }
    
    // Assumes that the cArrayList is sorted by date.  We need to get all events that have the cDay date
    private ArrayList<Record.Event> getEventsForDay(Calendar cDay, ArrayList<Record.Event> cArrayList) {
        // A null list throws here, and createDay catches and logs it.
        ArrayList<Record.Event> cRetValue = new ArrayList<Record.Event>();
        Record.Event R = new Record.Event();
        Calendar cTime = Calendar.getInstance();
        // The search range runs from iLastUnder up to iLastOver, starting at the whole list; an
        // empty list skips the search and returns empty.
        int iLastUnder = 0;
        int iLastOver = cArrayList.size();
        int iLastCheck = -1;
        int iOffset = 0;
        boolean bFound = false;
        
        // Binary search for any event on the requested day
        while(iLastOver != iLastUnder) {
            // Probes the midpoint. Because iLastUnder is set to the probe itself and not one past
            // it, the search can revisit an offset; the iLastCheck test ends it then, which means
            // no event matches.
            iOffset = ((iLastOver - iLastUnder) / 2) + iLastUnder;
            if(iLastCheck == iOffset)
                break;
            iLastCheck = iOffset;
            
            R = cArrayList.get(iOffset);
            cTime.setTimeInMillis(R.lStartTime);
            
            // Matches on day of month and month only, so an event a year apart on the same
            // calendar day would also match.
            if(cTime.get(Calendar.DAY_OF_MONTH) == cDay.get(Calendar.DAY_OF_MONTH) &&
               cTime.get(Calendar.MONTH) == cDay.get(Calendar.MONTH)) {
                bFound = true;
                break;
            }

            // cDay is at midnight, so any event earlier that day that is not a match lies in an
            // earlier day and the range moves up.
            if(R.lStartTime < cDay.getTimeInMillis())
                iLastUnder = iOffset;
            else if(R.lStartTime > cDay.getTimeInMillis())
                iLastOver = iOffset;
        }
        
        // For events on days 2, 5, 5 and 9 and a requested day 5, the first probe hits index 2,
        // the backward walk stops at index 1, and the forward walk returns indices 1 and 2.
        if(bFound) {
            // We need to check all the records before it to make sure we don't miss any
            for(; iOffset > 0; iOffset--) {
                // Steps back while the previous event is on the same day, leaving iOffset at the
                // first match.
                R = cArrayList.get(iOffset - 1);
                cTime.setTimeInMillis(R.lStartTime);
                if(cTime.get(Calendar.DAY_OF_MONTH) != cDay.get(Calendar.DAY_OF_MONTH) ||
                   cTime.get(Calendar.MONTH) != cDay.get(Calendar.MONTH))
                    break;
            }
            
            // Collects consecutive matches forward and stops at the first event on another day.
            for(; iOffset < cArrayList.size(); iOffset++) {
                R = cArrayList.get(iOffset);
                cTime.setTimeInMillis(R.lStartTime);
                if(cTime.get(Calendar.DAY_OF_MONTH) == cDay.get(Calendar.DAY_OF_MONTH) &&
                   cTime.get(Calendar.MONTH) == cDay.get(Calendar.MONTH))
                    cRetValue.add(R);
                else
                    break;
            }
        }    
        
        return cRetValue;
    }
    
    private void addEventView(Context context, RemoteViews views, Record.Event R, int iEvent) {
        // Only indexes 0 to 3 have entry views; anything else is ignored.
        if( views == null ||
            R == null ||
            iEvent < 0 || 
            iEvent > 3) 
            return;
        
        int iTextViewID = getTextViewID(iEvent);
        if(iTextViewID != 0) {    
            try {
                // Masked events still get the category colouring applied below.
                if( R.bPrivate && m_bMaskPrivate ) {
                    views.setTextViewText(iTextViewID, PRIVACY_MASK);
                } else {
                    String sText    = R.sName;
                    String sEmoji   = R.sEmoji;
    
                    // When activity types are supported and the name matches one, the emoji is
                    // taken first from the event, then from the type, then from the front of the
                    // text, then from the type again.
                    if(App.isActivityTypeSupported()) {
                        ActivityTypeInfo subjectInfo = ActivityTypes.Instance.getActivityTypeInfo(sText);
                        if(subjectInfo != null) {
                            // An event's own emoji takes precedence over the activity type's
                            // emoji.
                            if(Utility.isNullOrEmpty(sEmoji))
                                sEmoji = subjectInfo.Emoji;
                            if(m_bShowEmoji)
                                sText = subjectInfo.SubjectNoType;
                            else if(subjectInfo.TypeData != null)
                                sText = subjectInfo.TypeData.combineType(sText,subjectInfo.Type);
                            
                            // Only when neither the event nor the type gives an emoji is one split
                            // off the front of the subject.
                            if(Utility.isNullOrEmpty(sEmoji)) {
                                // Use the emoji form the subject if that is all we have to work with
                                sEmoji  = EmojiHelper.getEmojiFromFront(sText);
                                sText   = EmojiHelper.removeEmojiFromFront(sText);
                            }
                            if(Utility.isNullOrEmpty(sEmoji))
                                sEmoji = subjectInfo.Emoji;
                        } 
                    } else {
                        // Without activity type support, a leading emoji is always removed from
                        // the name, even when emoji display is off.
                        sEmoji  = EmojiHelper.getEmojiFromFront(sText);
                        sText   = EmojiHelper.removeEmojiFromFront(sText);
                    }
    
                    // The emoji is prefixed only when it is non-empty and emoji display is
                    // enabled.
                    if(sEmoji != null && sEmoji.length() > 0 && m_bShowEmoji)
                        views.setTextViewText(iTextViewID, sEmoji + sText); 
                    else
                        views.setTextViewText(iTextViewID, sText); 
                }
    
                // The text colour is white or black according to how dark the category background
                // is, so it stays readable.
                if( m_lCalenderMonthViewCategoryColors == 0) {
                    int iColor = getCategoryColor(context, R.sCategory, m_hashCategoryInfo);
                    views.setInt(iTextViewID, "setBackgroundColor", iColor);
                    if(Categories.isColorDark(iColor))
                        views.setInt(iTextViewID, "setTextColor", context.getResources().getColor(com.zaldanix.clusbsync.R.color.white));
                    else
                        views.setInt(iTextViewID, "setTextColor", context.getResources().getColor(com.zaldanix.clusbsync.R.color.black));
                } else {
                    views.setInt(iTextViewID, "setTextColor", getCategoryColor(context, R.sCategory, m_hashCategoryInfo));
                }
            } catch (Exception e) {
                Log.e(TAG, "addEventView()", e);
            }
        }
    }
    
    /**
     * Starts from the theme's text colour, white or black, and keeps it whenever the map is null,
     * the category is unknown or the lookup throws.
     */
    private int getCategoryColor(Context context, String sCategory, Hashtable<String,ClSqlDatabase.CategoryInfo> hash) {
        int iCategoryColor = 0;
        
        if(m_iThemeID == 1)
            iCategoryColor = context.getResources().getColor(R.color.white);
        else
            iCategoryColor = context.getResources().getColor(R.color.black);

        if(hash != null) {
            try {
                if(sCategory != null && sCategory.length() != 0) {
                    // This lookup on the full category string is replaced by the one below before
                    // it is used.
                    ClSqlDatabase.CategoryInfo catInfo = hash.get(sCategory.toUpperCase());
        
                    // Only the first entry of the normalised list, split on ";", decides the
                    // colour, looked up in upper case to match the map's keys.
                    String[] sCategories = CL_Tables.listToArray(Categories.getNormalizedCategoryList(sCategory), ";");
                    if(sCategories != null && sCategories.length > 0) {
                        catInfo = hash.get(sCategories[0].toUpperCase());
                        if(catInfo != null)
                            iCategoryColor = catInfo.m_iColor;
                    } else {
                    	// An empty list falls back to the entry stored under the empty key, as
                    	// does an empty or null category below.
                    	catInfo = hash.get("");
                    	if(catInfo != null)
                    	    iCategoryColor = catInfo.m_iColor;
                    }
                } else {
                    ClSqlDatabase.CategoryInfo catInfo = hash.get("");
                    if(catInfo != null)
                        iCategoryColor = catInfo.m_iColor;
                }
            } catch (Exception e) {
                Log.e(TAG, "getCategoryColor()", e);
            }
        }
        
        return iCategoryColor;
    }
    
	/**
	 * Refreshes the month view widgets.
	 * @param context
	 * @param bRefreshData If true, we actually refresh the data, if false we are just refreshing the display
	 */
	public static void updateWidget(Context context, boolean bRefreshData) {
		// Rebuild the internal events table for the visible range before refreshing
        try {
            // Rebuilds the internal table over the same span getEvents later queries: from the
            // first visible day to midnight after the last, using the stored first day of week.
            if(bRefreshData && App.DB != null) {
                Calendar cValue = getStartOfMonth();
                int iFirstDayOfWeek = (int)App.getPrefLong(context, "firstDayOfWeek");
                Calendar C1 = getFirstDayInView(cValue, iFirstDayOfWeek);
                Calendar C2 = getLastDayInView(cValue, iFirstDayOfWeek);
                C2.add(Calendar.DAY_OF_MONTH, 1);
                
                App.DB.buildInternalTable(C1.getTimeInMillis(), C2.getTimeInMillis());
            }
        } catch (Exception e) {
            Log.e(TAG, "updateWidget()", e);
        }
        
		// An explicit class keeps the broadcast to this provider, whose onReceive then redraws
		// every instance.
		Intent intent = new Intent();
		intent.setClass(context, WidgetMonthView.class);
		intent.setAction(ACTION_REFRESH);
		context.sendBroadcast(intent);
	}
    
	/**
	 * Snapshots the preferences loadSettings reads; returns null while App.DB is null, which
	 * loadSettings treats as failure.
	 */
	public static ContentValues getWidgetSettings(Context context) {
		if(App.DB == null) {
            Log.d(TAG, "getWidgetSettings() failed, unable to load widget settings");
			return null;
		}

	    ContentValues c = new ContentValues();
		c.put("firstDayOfWeek", 			                  (int)App.getPrefLong(context, "firstDayOfWeek"));
		c.put("calendarMonthViewCategoryColors",              App.getPrefLong(context, "calendarMonthViewCategoryColors"));
	    c.put("weekendColorThemeBlack",     		          App.getPrefLong(context, "weekendColorThemeBlack"));
	    c.put("weekendColorThemeWhite",     		          App.getPrefLong(context, "weekendColorThemeWhite"));
	    c.put("hidePrivate",                                  App.getPrefLong(context, "hidePrivate"));
	    c.put("maskPrivate",                                  App.getPrefLong(context, "maskPrivate"));
	    c.put("calendarShowCompleted",                        App.getPrefLong(context, "calendarShowCompleted"));
		c.put("firstDayOfWeek", 			                  (int)App.getPrefLong(context, "firstDayOfWeek"));
	    c.put("widgetCategoryCalendarMonth",                  App.getPrefStr(context, "widgetCategoryCalendarMonth"));
	    // This flag is read from the database's preferences, not through App.getPrefLong or
	    // App.getPrefStr like the others.
	    c.put("calendarShowEmoji",                            App.DB.getPrefBool("calendarShowEmoji"));
	    
		return c;
	}
	
	/**
	 * Compares a snapshot taken earlier with current values through WidgetHelper, so a caller can
	 * tell whether a redraw is needed.
	 */
	public static boolean isWidgetSettingsChanged(Context context, ContentValues c) {
	    return WidgetHelper.isWidgetSettingsChanged(c, getWidgetSettings(context));
	}
    
    /**
     * Called when the widget is resized
     * 
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        
        // The old width in squares is read before the new size is stored, so the comparison below
        // sees the change.
        int nOldWidgetWidth = WidgetHelper.getWidgetWidthInSquares(context, appWidgetId);
        
        // Stores the new minimum width and height per widget id, and getWidgetWidthInSquares then
        // reflects the new size.
        if(newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH))
            WidgetHelper.setWidgetPref(context, appWidgetId, "widgetWidth", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        if(newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))
            WidgetHelper.setWidgetPref(context, appWidgetId, "widgetHeight", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        
        // Only a change in the width in squares triggers a redraw, without rebuilding data, since
        // that width decides whether the More button shows.
        if(nOldWidgetWidth != WidgetHelper.getWidgetWidthInSquares(context, appWidgetId)) {
            updateWidget(context, false);
        } 
    }
    
    /**
     * Loads the category map once, and only when the database is open.
     */
    private void verifyCategoryColors() {
        if( m_hashCategoryInfo == null) {
    		if(App.DB != null) 
    			m_hashCategoryInfo = App.DB.getCategoryListMap(0, true, true);
        }
    }
    
    // Theme 0 is the white theme, theme 1 is the black theme
    private int getBorderTodayResourceID(int iThemeID) {
    	// Unknown theme ids return 0, meaning no resource.
    	switch(iThemeID) { 
    	case 0:  return R.drawable.border_today_themewhite_selector; 
    	case 1:  return R.drawable.border_today_themeblack_selector_widget; 
    	}
    	
    	return 0;
    }
    
    private int getBorderWeekdayResourceID(int iThemeID) {
    	switch(iThemeID) { 
    	case 0:  return R.drawable.border_weekday_themewhite_selector; 
    	case 1:  return R.drawable.border_weekday_themeblack_selector; 
    	}
    	
    	return 0;
    }
    
    /**
     * 2 selects the dark weekend border and 1 the light one; any other colour id reuses the
     * weekday border for that theme.
     */
    private int getBorderWeekendResourceID(int iThemeID, long lColorID) {
    	switch(iThemeID) { 
    	case 0:  
    	    if(lColorID == 2)
    	        return R.drawable.border_weekend_themewhite_dark_selector;
    	    else if(lColorID == 1)
    	        return R.drawable.border_weekend_themewhite_light_selector;
    	    else
    	        return R.drawable.border_weekday_themewhite_selector;
    	case 1:  
    	    if(lColorID == 2)
                return R.drawable.border_weekend_themeblack_dark_selector_widget;
            else if(lColorID == 1)
                return R.drawable.border_weekend_themeblack_light_selector;
            else
                return R.drawable.border_weekday_themeblack_selector;
    	}
    	
    	return 0;
    }
    
    /**
     * Maps header columns 0 to 6 to their label views; other values return 0.
     */
    private int getDayOfWeekViewID(int iDay) {
    	switch(iDay) { 
    	case 0: return R.id.textViewDayOfWeek1; 
    	case 1: return R.id.textViewDayOfWeek2; 
    	case 2: return R.id.textViewDayOfWeek3; 
    	case 3: return R.id.textViewDayOfWeek4; 
    	case 4: return R.id.textViewDayOfWeek5; 
    	case 5: return R.id.textViewDayOfWeek6; 
    	case 6: return R.id.textViewDayOfWeek7; 
    	}
    	
    	return 0;
    }

    /**
     * Returns 0 outside 0 to 3, and addEventView skips an id of 0.
     */
    private int getTextViewID(int iEntry) {
    	switch(iEntry) { 
    	case 0: return R.id.textViewEntry1; 
    	case 1: return R.id.textViewEntry2; 
    	case 2: return R.id.textViewEntry3; 
    	case 3: return R.id.textViewEntry4; 
    	}
    	
    	return 0;
    }
    
    /**
     * Week rows are numbered from 1 to 6 here, matching the iWeek+1 used by createMonth.
     */
    private int getWeekViewID(int iWeek) {
    	switch(iWeek) { 
    	case 1: return R.id.linearLayoutWeek1; 
    	case 2: return R.id.linearLayoutWeek2; 
    	case 3: return R.id.linearLayoutWeek3; 
    	case 4: return R.id.linearLayoutWeek4; 
    	case 5: return R.id.linearLayoutWeek5; 
    	case 6: return R.id.linearLayoutWeek6; 
    	}
    	
    	return 0;
    }
}
