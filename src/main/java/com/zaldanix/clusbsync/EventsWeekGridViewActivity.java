/*
 * Shows calendar events as a series of week grids that the user swipes through. Each week is an
 * EventWeekGridWeekView held both in a ClxViewPager and in m_mapGridViews, keyed by that week's
 * Monday at noon. The activity starts with the focus week and its two neighbours, and adds another
 * week whenever the pager reaches its first or last page. Filling a week takes two steps:
 * startFillData asks the base class to build the internal event table for the week, then
 * onBuildInternalTableCompleted calls fillData, which reads the rows on a worker thread and posts
 * them to the matching view. refresh repeats this for every week held, and runs after resume,
 * filter, privacy, paste, completion, delete and sync changes.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.InternalEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
 * Activity that hosts the week grid pager. It is also the title bar callback and the event menu
 * bar callback, and both of those return false here.
 */
public class EventsWeekGridViewActivity extends BaseActivity implements TitleBarHelper.TitleBar, EventMenuHelper.EventMenuBar {
    public static final String TAG = "EventsWeekGridViewActivity";

    /** First day of the week preference. */
    protected int m_iFirstDayOfWeek = 1;

    /**
     * One grid view per loaded week, keyed by the millisecond time of that week's Monday at
     * 12:00:00.000. Every key is built with getFirstDayOfWeek, so addWeek, fillData and its posted
     * runnable all compute the same key for any day in a week. A lookup with a raw or
     * un-normalised time would miss. onGoToDate empties the map, and a pending fillData then finds
     * no view and drops its rows.
     */
    protected HashMap<Long, EventWeekGridWeekView> m_mapGridViews = new HashMap<>();

    /**
     * Monday at noon of the focused week. The initializer sets it to the current week, and
     * onCreate and onGoToDate replace it. getMidWeekDate and the date picker both read it.
     */
    protected Calendar m_calFocus = getFirstDayOfWeek(Calendar.getInstance());

    /**
     * Grid mode passed to every new week view. It is always 0 or 1, because any non-zero
     * preference value is stored as 1.
     */
    protected int m_iGridMode = 0;

    /** Date that was actually long clicked on, not the focus day which corresponds to the week. */
    protected Calendar m_calContextDay = null;

    /**
     * Completed-records filter passed to getInternalEvents. onResume and the Show Completed dialog
     * set it from the "calendarShowCompleted" preference.
     */
    protected long m_lShowCompleted = 1L;

    /**
     * Widget settings captured in onResume. onPause compares them with the current settings and
     * redraws only the widgets whose settings changed while this screen was open.
     */
    protected ContentValues m_valuesWidgetSettingsTodayLarge = null;
    protected ContentValues m_valuesWidgetSettingsTodaySmall = null;
    protected ContentValues m_valuesWidgetSettingsTasksLarge = null;
    protected ContentValues m_valuesWidgetSettingsMonthView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            Uri dataUri = intent.getData();
            if (dataUri != null) {
                // The last path segment of the data URI is read as a time in milliseconds. A value
                // of 0 means the current time, and the focus is then moved to the Monday of that
                // week.
                long lDate = Long.parseLong(dataUri.getLastPathSegment());

                Calendar calSetDate = Calendar.getInstance();
                if (lDate == 0)
                    lDate = System.currentTimeMillis();
                calSetDate.setTimeInMillis(lDate);
                m_calFocus = getFirstDayOfWeek(calSetDate);
            }
        }

        m_iFirstDayOfWeek = (int) App.getPrefLong("firstDayOfWeek", 1L);
        // Any stored value other than 0 selects mode 1, so an unexpected preference value still
        // gives a valid mode.
        m_iGridMode = (App.getPrefLong("weekGridMode", 1) == 0) ? 0 : 1;

        // requestWindowFeature has to run before setContentView, and initializeView is what calls
        // setContentView, so this order must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initializeView();

        // Menu resource inflated later by onRecordCreateContextMenu and onDayCreateContextMenu. It
        // is set after initializeView so that it overrides anything the base class set there.
        m_iContextMenuID = R.menu.event_dayweek_context;

        ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
        Calendar now = Calendar.getInstance();
        Log.d(TAG, "onCreate() Focus= " + sdf.format(m_calFocus) + " (" + m_calFocus.getTimeInMillis() + ")");
        // The focus week, the next week and the previous week are added with bFillData false, so
        // no query runs yet. Their rows are loaded by refresh when onResume runs after onCreate.
        // The previous week starts earlier than page 0, so addWeek inserts it at the front and the
        // focus week ends up in the middle.
        addWeek(m_calFocus.get(Calendar.YEAR), m_calFocus.get(Calendar.MONTH), m_calFocus.get(Calendar.DAY_OF_MONTH), false);

        now.setTimeInMillis(m_calFocus.getTimeInMillis());
        now.add(Calendar.DATE, 7);
        addWeek(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), false);

        now.setTimeInMillis(m_calFocus.getTimeInMillis());
        now.add(Calendar.DATE, -7);
        addWeek(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), false);

        ClxViewPager vpPager = (ClxViewPager)findViewById(R.id.viewpager);
        // Each page change is passed to onPageViewChanged, which adds a week when the user reaches
        // either end of the pager.
        vpPager.setOnPageChangedListener(new ClxViewPager.OnPageChangedListener() {
            public void onPageChanged(int iPageNumber) {
                onPageViewChanged(iPageNumber);
            }
        });
    }

    @Override
    protected void initializeView() {
        super.initializeView();

        setContentView(R.layout.event_week_grid_view);

        initContextMenu();

        // Registering the main layout lets onOptions fall back to opening this context menu when
        // there is no alternate options list.
        registerForContextMenu(findViewById(R.id.RelativeLayoutMain));

        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 2);
        EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), 6, this);

        // Loads the category colours that fillData later reads through getCategoryColor, and then
        // builds the category filter button from the saved filter.
        initializeCategoryInfoArray(true, true);
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());

        if (isThemeWhite(m_iThemeID))
            findViewById(R.id.RelativeLayoutMain).setBackgroundColor(getResources().getColor(R.color.white));
        else
            findViewById(R.id.RelativeLayoutMain).setBackgroundColor(getResources().getColor(R.color.black));
    }

    @Override
    public boolean onEventMenu(int iID) {
        return false;
    }

    @Override
    public long getAddDate() {
        // The long-pressed day is used only when the last context was a day, shown by record ID
        // -2. After a record or general context, the mid-week date is used instead.
        if (m_calContextDay != null && m_lContextRecordID == -2L)
            return m_calContextDay.getTimeInMillis();
        else
            return getMidWeekDate();
    }

    @Override
    public long getEventDate() {
        return getMidWeekDate();
    }

    /**
     * Returns a default date for the focused week. If the current time lies from the focus Monday
     * at noon up to, but not including, Sunday at noon, the result is today with the hour set to
     * 12 and the minutes left as they are. Otherwise it is the focus plus two days. For example,
     * when viewing a past week whose Monday noon is the focus, the result is that week's Wednesday
     * at 12:00.
     */
    protected long getMidWeekDate() {
        Calendar calMiddleWeek = Calendar.getInstance();
        Calendar calEnd = getLastDayOfWeek(m_calFocus);
        Calendar now = Calendar.getInstance();

        ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
        Log.d(TAG, "getMidWeekDate() " +
                    "Focus=" + sdf.format(m_calFocus) + ", " +
                    "End=" + sdf.format(calEnd) + ", " +
                    "Now=" + sdf.format(now));

        if (m_calFocus.getTimeInMillis() <= now.getTimeInMillis() && now.getTimeInMillis() < calEnd.getTimeInMillis()) {
            now.set(Calendar.HOUR_OF_DAY, 12);
            calMiddleWeek.setTimeInMillis(now.getTimeInMillis());
        }
        else {
            calMiddleWeek.setTimeInMillis(m_calFocus.getTimeInMillis());
            calMiddleWeek.add(Calendar.DAY_OF_WEEK, 2);
        }

        return calMiddleWeek.getTimeInMillis();
    }

    /**
     * Get the first day (Monday) of the week containing the given date
     * @param year The year (i.e. 2008)
     * @param month The month (0 based)
     * @param day The day of the month
     * @return Calendar with the Monday of that week at 12:00PM.
     */
    private Calendar getFirstDayOfWeek(int year, int month, int day) {
        // The Calendar fields are set in place and then passed to the Calendar overload, which
        // finds Monday and sets the time to noon again. The normalisation below therefore only
        // makes sure the starting value is fixed before the search.
        Calendar calReturn = Calendar.getInstance();
        calReturn.set(Calendar.YEAR, year);
        calReturn.set(Calendar.MONTH, month);
        calReturn.set(Calendar.DATE, day);

        // Normalize the time to 12:00PM
        calReturn.set(Calendar.HOUR_OF_DAY, 12);
        calReturn.set(Calendar.MINUTE, 0);
        calReturn.set(Calendar.SECOND, 0);
        calReturn.set(Calendar.MILLISECOND, 0);

        calReturn = getFirstDayOfWeek(calReturn);
        return calReturn;
    }

    /**
     * Get the last day (Sunday) of the week containing the given date
     * @param year The year (i.e. 2008)
     * @param month The month (0 based)
     * @param day The day of the month
     * @return Calendar with the Sunday of that week at 12:00PM.
     */
    private Calendar getLastDayOfWeek(int year, int month, int day) {
        // Same approach as getFirstDayOfWeek, but the Calendar overload moves forward to Sunday.
        Calendar calReturn = Calendar.getInstance();
        calReturn.set(Calendar.YEAR, year);
        calReturn.set(Calendar.MONTH, month);
        calReturn.set(Calendar.DATE, day);

        // Normalize the time to 12:00PM
        calReturn.set(Calendar.HOUR_OF_DAY, 12);
        calReturn.set(Calendar.MINUTE, 0);
        calReturn.set(Calendar.SECOND, 0);
        calReturn.set(Calendar.MILLISECOND, 0);

        calReturn = getLastDayOfWeek(calReturn);
        return calReturn;
    }

    /**
     * Steps back one day at a time until the weekday is Monday, then sets the time to
     * 12:00:00.000. A Thursday takes three steps and a Monday takes none. It always works on a new
     * Calendar, so calSet is never changed. The result is the key format used by m_mapGridViews.
     */
    private Calendar getFirstDayOfWeek(Calendar calSet) {
        Calendar calReturn = Calendar.getInstance();
        calReturn.setTimeInMillis(calSet.getTimeInMillis());
        while (calReturn.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
            calReturn.add(Calendar.DAY_OF_MONTH, -1);

        // Normalize the time to 12:00PM
        calReturn.set(Calendar.HOUR_OF_DAY, 12);
        calReturn.set(Calendar.MINUTE, 0);
        calReturn.set(Calendar.SECOND, 0);
        calReturn.set(Calendar.MILLISECOND, 0);

        return calReturn;
    }

    /**
     * Steps forward one day at a time until Sunday, then sets the time to noon. The input Calendar
     * is not changed. A Sunday is returned as the same day.
     */
    private Calendar getLastDayOfWeek(Calendar calSet) {
        Calendar calReturn = Calendar.getInstance();
        calReturn.setTimeInMillis(calSet.getTimeInMillis());
        while (calReturn.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            calReturn.add(Calendar.DAY_OF_MONTH, 1);

        // Normalize the time to 12:00PM
        calReturn.set(Calendar.HOUR_OF_DAY, 12);
        calReturn.set(Calendar.MINUTE, 0);
        calReturn.set(Calendar.SECOND, 0);
        calReturn.set(Calendar.MILLISECOND, 0);

        return calReturn;
    }

    /**
     * Add a new week view
     * @param iYear The year of a day in the week (i.e. 2008)
     * @param iMonth The month of a day in week (0 based)
     * @param iDay The day of the month to use to calculate the week we want to add.
     */
    protected void addWeek(int iYear, int iMonth, int iDay) {
        // Convenience overload that always starts loading data for the new week. onPageViewChanged
        // uses it when the pager needs another week.
        addWeek(iYear, iMonth, iDay, true);
    }

    /**
     * Add a new week grid view
     * @param iYear The year of a day in the week (i.e. 2008)
     * @param iMonth The month of a day in week (0 based)
     * @param iDay The day of the month to use to calculate the week we want to add.
     * @param bFillData TRUE to start filling the data of the added view.
     */
    protected void addWeek(int iYear, int iMonth, int iDay, boolean bFillData) {
        // Stays -1 unless the new week starts before the week currently at page 0, in which case
        // index 0 places it in front. Weeks are only ever added next to the current ends, so
        // comparing against page 0 is enough to keep pages in date order.
        int iAddIndex = -1;
        Calendar calStart = getFirstDayOfWeek(iYear, iMonth, iDay);
        Calendar calEnd = getLastDayOfWeek(iYear, iMonth, iDay);
        ClxViewPager vpPager = (ClxViewPager)findViewById(R.id.viewpager);

        // Skip if we already have a view for this week
        if (m_mapGridViews.containsKey(calStart.getTimeInMillis())) {
            Log.d(TAG, "addWeek(" + iYear + ", " + iMonth + ", " + iDay + ") - View already exists for this week, ignoring");
            return;
        }

        Log.d(TAG, "addWeek(" + iYear + ", " + iMonth + ", " + iDay + ")");

        if (vpPager.getPageViewCount() > 0) {
            EventWeekGridWeekView gridView = (EventWeekGridWeekView)vpPager.getPageView(0);
            Calendar calExistingStart = gridView.getStartDate();

            if (calStart.getTimeInMillis() < calExistingStart.getTimeInMillis())
                iAddIndex = 0;
        }

        // The start and end passed here are Monday noon and Sunday noon, while startFillData
        // widens its own copies to whole days for the query.
        EventWeekGridWeekView gridViewAdd = new EventWeekGridWeekView(getContext(), m_iThemeID, calStart, calEnd, m_iGridMode);
        gridViewAdd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gridViewAdd.setDate(calStart, calEnd);
        gridViewAdd.setDisplaySize(m_iDisplaySizeID);
        // All week views share this one listener object. Record clicks and long presses from any
        // week go to the activity's onRecordClicked and onRecordCreateContextMenu.
        gridViewAdd.setOnRecordClickedListener(m_cOnRecordClickedListener);
        gridViewAdd.setMaskPrivate(m_bMaskPrivate);

        vpPager.addPageView(gridViewAdd, iAddIndex);

        // Day clicks and day long presses are forwarded to the activity so that they can switch to
        // the day view or set up the day context menu.
        gridViewAdd.setOnDayClickedListener(new EventWeekGridWeekView.OnDayClickedListener() {
            @Override
            public void onDayClicked(Calendar calDay) {
                EventsWeekGridViewActivity.this.onDayClicked(calDay);
            }

            @Override
            public void onCreateContextMenu(Calendar calDay, ContextMenu cMenu, View view, ContextMenu.ContextMenuInfo info) {
                EventsWeekGridViewActivity.this.onDayCreateContextMenu(calDay, cMenu, view, info);
            }
        });

        // The view is stored in the map only after it has been added to the pager, under the same
        // Monday-noon key checked above.
        m_mapGridViews.put(calStart.getTimeInMillis(), gridViewAdd);

        if (bFillData)
            startFillData(iYear, iMonth, iDay);
    }

    @Override
    protected void onBuildInternalTableCompleted(int id, Object oInfo) {
        super.onBuildInternalTableCompleted(id, oInfo);

        // oInfo is expected to be the EventBuildInfo created in startFillData. Its StartTime is
        // Monday at 00:00, and fillData works out the whole week again from that day.
        EventBuildInfo buildInfo = (EventBuildInfo)oInfo;

        Calendar calSet = Calendar.getInstance();
        calSet.setTimeInMillis(buildInfo.StartTime);
        fillData(calSet.get(Calendar.YEAR), calSet.get(Calendar.MONTH), calSet.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Used to start the request to prepare internal table for grid view
     */
    protected void startFillData(int iYear, int iMonth, int iDay)
    {
        // Builds the query range for one full week. Sunday noon becomes Sunday 00:00 and then the
        // next Monday 00:00, and Monday noon becomes Monday 00:00. For example, a Wednesday input
        // gives that week's Monday 00:00 up to the following Monday 00:00, which is seven whole
        // days.
        Calendar calStart = getFirstDayOfWeek(iYear, iMonth, iDay);
        Calendar calEnd = getLastDayOfWeek(iYear, iMonth, iDay);

        calEnd.set(Calendar.HOUR_OF_DAY, 0);
        calEnd.add(Calendar.DATE, 1);

        calStart.set(Calendar.HOUR_OF_DAY, 0);
        EventBuildInfo buildInfo = new EventBuildInfo(calStart.getTimeInMillis(), calEnd.getTimeInMillis());
        // The same range is stored in buildInfo, so onBuildInternalTableCompleted can tell which
        // week this build belongs to.
        startBuildInternalTable(calStart.getTimeInMillis(), calEnd.getTimeInMillis(), buildInfo);
    }

    /**
     * Prepare data needed for grid view so that we can later display
     */
    protected void fillData(int iYear, int iMonth, int iDay) {
        // Copies of the parameters that the thread and the posted runnable can capture, so that
        // both compute the same week key.
        final int FINAL_YEAR = iYear;
        final int FINAL_MONTH = iMonth;
        final int FINAL_DAY = iDay;
        // The query and the building of the records run on this worker thread. Only the final
        // setData call is posted back through m_handler.
        Thread threadFillData = new Thread() {
            @Override
            public void run() {
                Calendar calStart = getFirstDayOfWeek(FINAL_YEAR, FINAL_MONTH, FINAL_DAY);
                Calendar calEnd = getLastDayOfWeek(FINAL_YEAR, FINAL_MONTH, FINAL_DAY);
                
                // The negation of m_bHidePrivate is passed to the query as its hide flag.
                boolean bHideStandard = !m_bHidePrivate;
                ArrayList<EventWeekGridDayView.GridRecord> arrayRecords = new ArrayList<>();
                
            	long lID;
            	long lDisplayDay;
            	String sSubject;
            	long lStart;
            	long lEnd;
            	boolean bAllDay;
            	boolean bStandard;
            	boolean bAlarm;
            	String sLocation;
                String sRRule;

                boolean bShowEmoji = App.getPrefBool("calendarShowEmoji");
                
                // The view for this week no longer exists
                if (m_mapGridViews.get(calStart.getTimeInMillis()) == null) {
                    Log.d(TAG, "fillData(" + iYear + ", " + iMonth + ", " + iDay + ") view not found, ignoring");
                    return;
                }
                
            	// The query window is widened the same way as in startFillData: from Monday 00:00
            	// up to the next Monday 00:00.
            	calStart.set(Calendar.HOUR_OF_DAY, 0);
            	calEnd.set(Calendar.HOUR_OF_DAY, 0);
            	calEnd.add(Calendar.DATE, 1);
            	
            	String sFilterCategory = getCategoryFilter();

            	Cursor cursor = App.DB.getInternalEvents(sFilterCategory, calStart.getTimeInMillis(), calEnd.getTimeInMillis(), bHideStandard, m_lShowCompleted);
                if (cursor != null) {
                    boolean bMoveSuccess = cursor.moveToFirst();
                    while (bMoveSuccess) {
                        EventWeekGridDayView.GridRecord record = new EventWeekGridDayView.GridRecord();

                        // Column positions are fixed by the getInternalEvents query: 0 is the ID,
                        // 2 the display day, 4 and 5 start and end, 6 all-day, 7 alarm, 12
                        // subject, 14 location and 16 the private flag.
                        lID = cursor.getLong(0);
                        lDisplayDay = cursor.getLong(2);
                        lStart = cursor.getLong(4);
                        lEnd = cursor.getLong(5);
                        bAllDay = (cursor.getLong(6) == 1);
                        bStandard = (cursor.getLong(16) == 1);
                        sSubject = cursor.getString(12);
                        sLocation = cursor.getString(14);
                        bAlarm = cursor.getLong(7) != 0;

                        String sCategories = cursor.getString(18);
                        boolean bCompleted = (cursor.getLong(19) == 1);

                        record.ID = lID;
                        record.DisplayDay = lDisplayDay;
                        record.StartTime = lStart;
                        record.EndTime = lEnd;
                        record.Allday = bAllDay;
                        record.Private = bStandard;
                        record.Subject = sSubject;
                        record.Location = sLocation;
                        record.Alarmed = bAlarm;
                        record.Completed = bCompleted;

                        // Add the activity type to the subject if supported
                        if (App.isActivityTypeSupported())
                            record.Subject = ActivityTypes.Instance.combineType(record.Subject, cursor.getLong(26), cursor.getString(25), ActivityTypes.FormatType.FullWithParenthesis);

                        // User option to show emoji with the subject
                        String sEmojiTitle = cursor.getString(11);
                        // The emoji title from column 11 is put in front of the subject only when
                        // the preference is on and the value is non-empty.
                        if (sEmojiTitle != null && sEmojiTitle.length() > 0 && bShowEmoji)
                            record.Subject = sEmojiTitle + record.Subject;

                        sRRule = cursor.getString(15);
                        // A recurrence rule made only of spaces counts as not recurring.
                        if (sRRule != null && sRRule.trim().length() > 0)
                            record.Recurring = true;

                        // Extract the category colors
                        String categories[] = Categories.categoriesToArray(sCategories);
                        // Every record gets at least one colour. A record with several categories
                        // gets one entry per category, in order, and a record with none gets the
                        // colour for the empty category name.
                        if (categories != null && categories.length > 0) {
                            for (String category : categories) {
                                int categoryColor = getCategoryColor(category);
                                record.CategoryColors.add(categoryColor);
                            }
                        } else
                            record.CategoryColors.add(getCategoryColor(""));

                        arrayRecords.add(record);

                        bMoveSuccess = cursor.moveToNext();
                    }
                    cursor.close();
                }


                Log.d(TAG, "fillData(" + iYear + ", " + iMonth + ", " + iDay + ") found " + arrayRecords.size() + " records");
                // The week key is computed again on the posting thread and the view is looked up
                // again there, because the map may have changed while the query ran. Rows for a
                // week that has since been removed are dropped.
                m_handler.post(new Runnable() {
					@Override
					public void run() {
                        Calendar calStart = getFirstDayOfWeek(FINAL_YEAR, FINAL_MONTH, FINAL_DAY);
	                	EventWeekGridWeekView gridView = m_mapGridViews.get(calStart.getTimeInMillis());
	                	if (gridView != null)
	                	    gridView.setData(arrayRecords);
					}
				});
            }
        };
        threadFillData.start();
    }

    private void onDayClicked(Calendar calStart) {
        // Opens the week view in day mode for the clicked day. The day's time in milliseconds is
        // the last segment of the data URI. finish() then closes this grid, so it is not left
        // under the day view.
        Intent intent = new Intent(this, EventsWeekViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("DAYVIEW", true);
        intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(calStart.getTimeInMillis())));
        startActivity(intent);

        finish();
    }

    /**
     * Requests fresh data for every loaded week, starting a new table build for each one, and
     * applies the current grid mode to views that differ. Each week's rows arrive later through
     * onBuildInternalTableCompleted and fillData.
     */
    protected void refresh() {
        Collection<EventWeekGridWeekView> values = m_mapGridViews.values();
        Iterator<EventWeekGridWeekView> iter = values.iterator();
        while (iter.hasNext()) {
        	EventWeekGridWeekView week = iter.next();
        	
        	Calendar calStart = week.getStartDate();
        	startFillData(calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DAY_OF_MONTH));

            if (week.getGridMode() != m_iGridMode)
                week.setGridMode(m_iGridMode);
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();
        // Records this screen as the last calendar view and last screen, in the same preferences
        // the rest of the app reads.
        App.setPrefLong("eventLastView", 6L); // Store which view we are using
        App.setPrefStr("lastScreen", EventsWeekGridViewActivity.class.getName());

        // Refresh the grid mode
        m_iGridMode = (App.getPrefLong("weekGridMode", 1) == 0) ? 0 : 1;

        // Update the completed filter
        m_lShowCompleted = App.getPrefLong("calendarShowCompleted");

        // Keep track of the current appointment widget settings
        m_valuesWidgetSettingsTodayLarge = WidgetTodayLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTodaySmall = WidgetTodaySmall.getWidgetSettings(getContext());
        m_valuesWidgetSettingsTasksLarge = WidgetTasksLarge.getWidgetSettings(getContext());
        m_valuesWidgetSettingsMonthView = WidgetMonthView.getWidgetSettings(getContext());

		// This runs after onCreate and after every return to the screen, so it is what first fills
		// the three weeks created in onCreate.
		refresh();
	}

    @Override
    protected void onAdd() {
        super.onAdd();

        Intent intent = new Intent(getContext(), EventActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        // The new event's day is the long-pressed day after a day context, otherwise the mid-week
        // date.
        intent.putExtra("displayDay", getAddDate());

        String sCategory = getFirstCategoryFilter();
        // The filtered category is suggested only when the filter names a real category, not "*"
        // or "-", and no default calendar category is set.
        if (sCategory != null && !sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-")) {
            String sCategoryDefault = App.getPrefStr("defaultCategoryCalendar", "");
            if (sCategoryDefault == null || sCategoryDefault.length() == 0)
                intent.putExtra("extraCategory", sCategory);
        }

        startActivityForResult(intent, 83851);
    }

    protected void onPageViewChanged(int page) {
        ClxViewPager vpPager = (ClxViewPager)findViewById(R.id.viewpager);

        if (vpPager.getPageViewCount() == 0)
            return;

        // Landing on the first page adds the week before it, and landing on the last page adds the
        // week after it, so there is always another page to swipe to. For example, if page 0
        // starts on a Monday at noon, subtracting 7 days and normalising gives the previous Monday
        // at noon.
        if (page == 0) {
            EventWeekGridWeekView gridView = (EventWeekGridWeekView)vpPager.getPageView(0);
            Calendar calWeekStart = gridView.getStartDate();

            calWeekStart.add(Calendar.DATE, -7);
            // Normalises the result again so the key matches exactly, even when adding or
            // subtracting 7 days crosses a daylight-saving change.
            calWeekStart = getFirstDayOfWeek(calWeekStart);

            addWeek(calWeekStart.get(Calendar.YEAR), calWeekStart.get(Calendar.MONTH), calWeekStart.get(Calendar.DAY_OF_MONTH));
        } else if (page == vpPager.getPageViewCount() - 1) {
            EventWeekGridWeekView gridView = (EventWeekGridWeekView)vpPager.getPageView(page);
            Calendar calWeekStart = gridView.getStartDate();

            calWeekStart.add(Calendar.DATE, 7);
            calWeekStart = getFirstDayOfWeek(calWeekStart);

            addWeek(calWeekStart.get(Calendar.YEAR), calWeekStart.get(Calendar.MONTH), calWeekStart.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    protected void onOptions() {
        super.onOptions();

        // When the alternate context list exists, options open as a separate screen. Otherwise the
        // context menu registered in initializeView is opened.
        if (m_arrayAlternateContextItems != null) {
            Intent intent = new Intent(this, EventsOptionsActivity.class);
            startActivityForResult(intent, 588203);
        }
        else
            openContextMenu(findViewById(R.id.RelativeLayoutMain));
    }

    @Override
    protected void adjustAlternateContextMenu() {
        super.adjustAlternateContextMenu();

        // Adjust the completed filter menu item for the current selection
        for (int iCount = 0; iCount < m_arrayAlternateContextItems.size(); iCount++) {
            GenericOptionList.GenericOption option = m_arrayAlternateContextItems.get(iCount);

            // Shows the current completed-filter choice next to the Show Completed item, using the
            // value in preferences.
            if (option.m_lID == R.id.item_menu_show_completed)
                option.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
        }
    }

	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);

		boolean bIsRecordContext = false;
		boolean bIsDayContext = false;
		
		// Three contexts are told apart by m_lContextRecordID: a value above zero is a record, -2
		// is a long-pressed day, and anything else is the general menu.
		if (m_lContextRecordID > 0)
			bIsRecordContext = true;
        else {
            if (m_lContextRecordID == -2L)
                bIsDayContext = true;
        }

		if (menu.findItem(R.id.item_menu_edit) != null)
			menu.findItem(R.id.item_menu_edit).setVisible(bIsRecordContext);

        if (menu.findItem(R.id.item_menu_edit_note) != null)
            menu.findItem(R.id.item_menu_edit_note).setVisible(bIsRecordContext);

		if (menu.findItem(R.id.item_menu_delete) != null)
			menu.findItem(R.id.item_menu_delete).setVisible(bIsRecordContext);

		if (menu.findItem(R.id.item_menu_copy) != null) {
			// Copy is hidden for a day context and shown only for a record. This gives the same
			// result as using bIsRecordContext alone.
			if (bIsDayContext)
				menu.findItem(R.id.item_menu_copy).setVisible(false);
			else
				menu.findItem(R.id.item_menu_copy).setVisible(bIsRecordContext);
		}
		
		if (menu.findItem(R.id.item_menu_cut) != null)
			menu.findItem(R.id.item_menu_cut).setVisible(bIsRecordContext);
		
		if (menu.findItem(R.id.item_menu_paste) != null)
			menu.findItem(R.id.item_menu_paste).setVisible(bIsRecordContext || bIsDayContext == true);

		if (menu.findItem(R.id.item_menu_complete) != null)
			menu.findItem(R.id.item_menu_complete).setVisible(bIsRecordContext);

        if (menu.findItem(R.id.item_menu_search) != null)
			menu.findItem(R.id.item_menu_search).setVisible(bIsRecordContext == false && bIsDayContext == false);

        if (menu.findItem(R.id.item_menu_options) != null)
			menu.findItem(R.id.item_menu_options).setVisible(bIsRecordContext == false && bIsDayContext == false);

        if (menu.findItem(R.id.item_menu_categories) != null)
			menu.findItem(R.id.item_menu_categories).setVisible(bIsRecordContext == false && bIsDayContext == false);

        if (menu.findItem(R.id.item_menu_sortby) != null)
			menu.findItem(R.id.item_menu_sortby).setVisible(bIsRecordContext == false && bIsDayContext == false);

        if (menu.findItem(R.id.item_menu_groupby) != null)
			menu.findItem(R.id.item_menu_groupby).setVisible(bIsRecordContext == false && bIsDayContext == false);

        if (menu.findItem(R.id.item_menu_gotodate) != null)
			menu.findItem(R.id.item_menu_gotodate).setVisible(bIsRecordContext == false && bIsDayContext == false);

        if (menu.findItem(R.id.item_menu_show_completed) != null)
			menu.findItem(R.id.item_menu_show_completed).setVisible(bIsRecordContext == false && bIsDayContext == false);

        if (menu.findItem(R.id.item_menu_add) != null)
			menu.findItem(R.id.item_menu_add).setVisible(bIsRecordContext == false || bIsDayContext == true);

        if (menu.findItem(R.id.item_menu_today) != null)
			menu.findItem(R.id.item_menu_today).setVisible(bIsRecordContext == false && bIsDayContext == false);

        if (menu.findItem(R.id.item_menu_fontsize) != null)
			menu.findItem(R.id.item_menu_fontsize).setVisible(bIsRecordContext == false && bIsDayContext == false);

        // Edit Note is set again with the same value as above, and the type check below can hide
        // it again.
        if (menu.findItem(R.id.item_menu_edit_note) != null)
			menu.findItem(R.id.item_menu_edit_note).setVisible(bIsRecordContext);

        // Check the Show Completed menu item depending on the current selection.
        if (menu.findItem(R.id.item_menu_show_completed) != null && App.isPlanPlus(getContext())) {
            if (App.getPrefLong("calendarShowCompleted", 1L) == 1L)
                menu.findItem(R.id.item_menu_show_completed).setChecked(true);
        }

        isTabletMode();
        if (menu.findItem(R.id.item_menu_createshortcut) != null)
            menu.findItem(R.id.item_menu_createshortcut).setVisible(false);

        // Records of these types can't be edited or completed
        if (bIsRecordContext) {
            // Starts at 2 so that a missing row leaves the items enabled. The real type comes from
            // column 10 of the internal event.
            int iType = 2;
            Cursor cursor = App.DB.getInternalEvent(m_lContextRecordID);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    iType = cursor.getInt(10);
                cursor.close();
            }

            boolean bEnabled = true;
            // Records of type 10000, 10001 or 10002 have Edit, Edit Note and Complete hidden.
            if (iType == 10000 || iType == 10002 || iType == 10001)
                bEnabled = false;

            menu.findItem(R.id.item_menu_edit).setVisible(bEnabled);
            menu.findItem(R.id.item_menu_edit_note).setVisible(bEnabled);
            menu.findItem(R.id.item_menu_complete).setVisible(bEnabled);
        }
	}
	
	@Override
	protected boolean onMenuItem(int iID) {
        long lContextID = m_lContextRecordID;        // Keep the context record ID from before the super call
		boolean bSuperHandled = super.onMenuItem(iID);
	    // Items listed in the switch return true even when the base class did not handle them. Any
	    // other ID returns the base class result.
	    boolean bHandled = true;	// Items handled here return true, others return the super result
		
		switch (iID) {
            case R.id.item_menu_categories:
                showDialog(5889008);
                break;

	    	case R.id.item_menu_add:
	    		// Add needs no extra work here and just reports the item as handled.
	    		break;

            case R.id.item_menu_complete:
                if (lContextID > 0)
                    onComplete(lContextID);
                break;

            case R.id.item_menu_show_completed:
                onShowCompleted();
                break;

            case R.id.item_menu_today:
                // Moves back to the current week, rebuilding the three pages around it.
                onGoToDate(getFirstDayOfWeek(Calendar.getInstance()));
                break;

            case R.id.item_menu_gotodate:
                onGoToDate();
                break;

            case R.id.item_menu_send_event: {
                // The send action works on the parent event, so the internal record ID is first
                // turned into an event ID through column 1.
                long lEventID = getEventIDFromInternalEventID(lContextID);
                sendVCal(lEventID);
            }
            break;


            case R.id.item_menu_map_nearby:
                onMapNearby();
                break;

		    default:
	    		bHandled = bSuperHandled;
	    		break;
		}
		
		return bHandled;
	}

    /**
     * Show date picker interface, used to set m_calFocus to a new date and refresh the views.
     */
    protected void onGoToDate() {
        showDatePickerDialog(m_calFocus.getTimeInMillis(), new BaseActivity.DatePickerDialogCallback() {
            @Override
            public void onResult(long lTime) {
                // A picker result of 0 means no date was chosen, so the view is left as it is.
                if (lTime != 0)
                    onGoToDate(lTime);
            }
        });
    }

    /**
     * Set the current focus to this date, reset the views and adjust the focus by 7 days
     * @param lDate Date to focus on, it will then reset the controls and adjust the focus by 7 days
     */
    protected void onGoToDate(long lDate) {
        Calendar calSetDate = Calendar.getInstance();
        calSetDate.setTimeInMillis(lDate);
        onGoToDate(calSetDate);
    }

    /**
     * Set the current focus to this date, reset the views and adjust the focus by 7 days
     * @param calFocus Date to focus on, it will then reset the controls and adjust the focus by 7 days
     */
    protected void onGoToDate(Calendar calFocus) {
        ClxViewPager vpPager = (ClxViewPager)findViewById(R.id.viewpager);

        // Every page and map entry is removed, so fillData runs still in progress find no view and
        // drop their rows.
        vpPager.clearViews();
        m_mapGridViews.clear();

        m_calFocus = getFirstDayOfWeek(calFocus);
        addWeek(m_calFocus.get(Calendar.YEAR), m_calFocus.get(Calendar.MONTH), m_calFocus.get(Calendar.DAY_OF_MONTH), false);

        // The passed Calendar is reused as working space, so the caller's object ends up set to
        // the focus minus seven days.
        calFocus.setTimeInMillis(m_calFocus.getTimeInMillis());
        calFocus.add(Calendar.DATE, 7);
        addWeek(calFocus.get(Calendar.YEAR), calFocus.get(Calendar.MONTH), calFocus.get(Calendar.DAY_OF_MONTH), false);

        calFocus.setTimeInMillis(m_calFocus.getTimeInMillis());
        calFocus.add(Calendar.DATE, -7);
        addWeek(calFocus.get(Calendar.YEAR), calFocus.get(Calendar.MONTH), calFocus.get(Calendar.DAY_OF_MONTH), false);

        // The three new weeks were added without data, and this call loads all of them.
        refresh();
    }

    // Show the options for showing completed records
    protected void onShowCompleted() {
        ArrayList<GenericOptionList.GenericOption> aOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
        long lSelected = App.getPrefLong("calendarShowCompleted");
        int iSelectedIndex = -1;

        // Preselects the option whose ID matches the stored filter, or no option (-1) when none
        // matches.
        for (int iCount = 0; iCount < aOptions.size(); iCount++) {
            if (aOptions.get(iCount).m_lID == lSelected) {
                iSelectedIndex = iCount;
                break;
            }
        }

        showGenericSelection(aOptions, iSelectedIndex, false, new SelectionDlgCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onResult(ArrayList<Object> asSelections, boolean[] abChecked, int lRequestCode) {
                // The first selection is used. An empty or null selection leaves the filter
                // unchanged.
                if (asSelections == null || asSelections.size() <= 0)
                    return;

                GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)asSelections.get(0);
                if (option == null)
                    return;

                m_lShowCompleted = option.m_lID;
                App.setPrefLong("calendarShowCompleted", option.m_lID);
                refresh();
            }
        });
    }

    @Override
    protected void onChangeDisplaySize(final int iDisplaySizeID) {
        // The current size is saved before the super call so that the comparison below can tell
        // whether the size really changed.
        final int DISPLAY_SIZE_PREV = m_iDisplaySizeID;

        super.onChangeDisplaySize(iDisplaySizeID);

        if (DISPLAY_SIZE_PREV != iDisplaySizeID) {
            // Newer interfaces refresh straight away. Older ones ask whether to also save the new
            // size for the event view and event edit screens, and both answers refresh the grid.
            if (App.useInterfaceV4OrHigher(getContext()))
                onChangeDisplaySizeRefresh();
            else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.app_name);
                alert.setMessage(R.string.change_display_size_question);
                alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onChangeDisplaySizeRefresh();

                        DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
                        DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
                    }

                });
                alert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onChangeDisplaySizeRefresh();
                    }
                });

                alert.show();
            }
        }
    }

    protected void onChangeDisplaySizeRefresh() {
        Collection<EventWeekGridWeekView> values = m_mapGridViews.values();
        Iterator<EventWeekGridWeekView> iter = values.iterator();
        while (iter.hasNext()) {

            EventWeekGridWeekView gridView = iter.next();
            // Each week receives m_iDisplaySizeID, not the argument of onChangeDisplaySize.
            gridView.setDisplaySize(m_iDisplaySizeID);
        }
    }

    @Override
    protected void onChangeCategoryFilter(String sFilter) {
        super.onChangeCategoryFilter(sFilter);

        // Store the new selection so it will still be there next time we visit
        App.setPrefStr("calendarCategory", sFilter);

        // Refresh the view so it only shows this category
        refresh();
    }

    /**
     * Shared by every week view created in addWeek. It forwards clicks and long presses to the
     * activity, which tracks the context record.
     */
    protected EventWeekGridDayView.OnRecordClickedListener m_cOnRecordClickedListener = new EventWeekGridDayView.OnRecordClickedListener() {
        @Override
        public void onRecordClicked(EventWeekGridDayView.GridRecord record) {
            EventsWeekGridViewActivity.this.onRecordClicked(record);
        }

        @Override
        public void onCreateContextMenu(EventWeekGridDayView.GridRecord record, ContextMenu cMenu, View view, ContextMenu.ContextMenuInfo info) {
            EventsWeekGridViewActivity.this.onRecordCreateContextMenu(record, cMenu, view, info);
        }
    };

    /**
     * Called when the user clicks on an event record in the grid, this should show the view popup
     */
    protected void onRecordClicked(EventWeekGridDayView.GridRecord record)
    {
        // The URI uses the internal event ID, not the parent event ID.
        Uri internalEventURI = ContentUris.withAppendedId(InternalEvents.CONTENT_URI, record.ID);
        Intent intent = new Intent(getContext(), EventViewActivity.class);
        intent.setData(internalEventURI);
        intent.setAction(Intent.ACTION_VIEW);
        startActivityForResult(intent, 588200);
    }

    protected void onRecordCreateContextMenu(EventWeekGridDayView.GridRecord record, ContextMenu cMenu, View view, ContextMenu.ContextMenuInfo info) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(m_iContextMenuID, cMenu);

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)info;
        // Stores the record as the context for onMenuItem and onPaste. Position -1 marks that the
        // record is not a list row.
        m_lContextRecordID = record.ID;
        m_iContextRecordPosition = -1;
        adjustContextMenu(cMenu, menuInfo);

        displayAlternateContextMenu(cMenu);
        // The platform menu is emptied after its items have been passed to
        // displayAlternateContextMenu.
        cMenu.clear();
    }

    /**
     * Called when the user long clicks on a day, allow the context menu to be added for that day
     */
    private void onDayCreateContextMenu(Calendar calSelect, ContextMenu cMenu, View view, ContextMenu.ContextMenuInfo info) {
        Log.d(TAG, "onDayCreateContextMenu()");

        // A record was long clicked, keep its context
        if (m_lContextRecordID > 0)
            return;

        // Copies the day with its time zone, so later changes to calSelect do not move the stored
        // day.
        m_calContextDay = Calendar.getInstance(calSelect.getTimeZone());
        m_calContextDay.setTimeInMillis(calSelect.getTimeInMillis());

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(m_iContextMenuID, cMenu);

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)info;
        // -2 marks a day context, which getAddDate, adjustContextMenu and onPaste all check.
        m_lContextRecordID = -2L;
        m_iContextRecordPosition = -1;
        adjustContextMenu(cMenu, menuInfo);
        displayAlternateContextMenu(cMenu);
        cMenu.clear();
    }

    @Override
	protected void onShowPrivate() {
		super.onShowPrivate();
        // The mask flag is pushed to the views before refresh loads new rows, so both use the same
        // private setting.
        updateMaskPrivate();
        refresh();
	}

    /**
     * Applies the current private-mask flag to every loaded week view.
     */
    protected void updateMaskPrivate() {
        Set<Long> setWeeks = m_mapGridViews.keySet();
        for (Long lWeek : setWeeks) {
            EventWeekGridWeekView gridView = m_mapGridViews.get(lWeek);
            gridView.setMaskPrivate(m_bMaskPrivate);
        }
    }

    @Override
    protected String getContextMenuSelectionName() {
        String sName = "";

        if (App.DB != null) {
            Cursor cursor = App.DB.getInternalEvent(m_lContextRecordID, true);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 12 is the subject. It is replaced by asterisks when masking is on and
                    // column 16 marks the record private. The result is an empty string when there
                    // is no database or no row.
                    sName = cursor.getString(12);
                    if (m_bMaskPrivate && cursor.getInt(16) == 1)
                        sName = "*****";
                }
                cursor.close();
            }
        }
        return sName;
    }

    @Override
	protected boolean onEdit(int iDialogID, long lContactRecord, Bundle bundle) {
		super.onEdit(iDialogID, lContactRecord, bundle);

        Intent intent = new Intent(this, EventActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        // The data URI uses the Events content URI with lContactRecord appended, and any extras in
        // the bundle are passed on to the editor.
        intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lContactRecord)));
        if (bundle != null)
            intent.putExtras(bundle);

        startActivity(intent);
		return true;
	}

	@Override
	protected void onCopy(final long lRecordID) {
		super.onCopy(lRecordID);
		
		if (App.DB != null) {
            // The vCal text goes to the clipboard only when it is non-empty. copyEvent then
            // receives the parent event ID, with false for copy and true for cut.
            String sVCal = App.DB.eventToString(lRecordID);
            if (sVCal != null && sVCal.length() > 0)
                App.copyToClipboard(getContext(), sVCal);
			App.DB.copyEvent(App.DB.getEventIdFromInternalEventId(lRecordID), false);
		}
	}

	@Override
	protected void onCut(final long lRecordID) {
		super.onCut(lRecordID);

        if (App.DB != null) {
            String sVCal = App.DB.eventToString(lRecordID);
            if (sVCal != null && sVCal.length() > 0)
                App.copyToClipboard(getContext(), sVCal);
			// Same as onCopy, but passes true to copyEvent.
			App.DB.copyEvent(App.DB.getEventIdFromInternalEventId(lRecordID), true);
		}
	}

    @Override
    protected void onDelete(final long lRecordID) {
        super.onDelete(lRecordID);

        App.deleteEventConfirm(lRecordID, this, new DejaLink.GenericCallback() {
            @Override
            public void onComplete(int iResult) {
                refresh();
                // The 2 passed here matches the record type returned by getRecordType.
                onUserDeletedRecord(2, lRecordID);
            }
        }, m_iThemeID);
    }

    private void onComplete(final long lRecordID) {
        // With completion codes supported, completing opens the code dialog. Otherwise the
        // completed state is toggled with no code.
        if (App.isCompletionCodeSupported())
            onCompleteCodePrompt(lRecordID);
        else
            onComplete(lRecordID, null);
    }

    private void onCompleteCodePrompt(final long lRecordID) {
        boolean bCompleted = false;

        if (App.DB != null) {
            Cursor cursor = App.DB.getInternalEvent(lRecordID, true);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    bCompleted = cursor.getLong(19) == 1;
                cursor.close();
            }
        }

        // If we are already completed, uncomplete it.
        if (bCompleted) {
            onComplete(lRecordID, null);
            return;
        }

        // Since we are completing the record also allow the completion code to be stored
        final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Nothing is saved when the dialog is dismissed without OK.
                if (dlg.isOK())
                    onComplete(lRecordID, dlg.getCompletionCode());
            }
        });
        dlg.show();
    }

    /**
     * Reads the parent event ID from column 1 of the internal event. It returns 0 when there is no
     * database or no row, and callers treat 0 as no event.
     */
    protected long getEventIDFromInternalEventID(long lInternalEventID) {
        long lEventID = 0;

        if (App.DB != null) {
            Cursor cursor = App.DB.getInternalEvent(lInternalEventID, true);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    lEventID = cursor.getLong(1);
                cursor.close();
            }
        }
        return lEventID;
    }

    /**
     * Reverses the record's completed flag (column 19) on its parent event and then refreshes.
     * Nothing happens when the parent event ID cannot be found.
     */
    protected void onComplete(final long lRecordID, String sCode) {
        long lEventID = 0;
        boolean bCompleted = false;

        if (App.DB != null) {
            Cursor cursor = App.DB.getInternalEvent(lRecordID, true);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lEventID  = cursor.getLong(1);
                    bCompleted = cursor.getLong(19) == 1;
                }

                cursor.close();
            }

            if (lEventID != 0) {
                App.completeEvent(getContext(), lEventID, lRecordID, !bCompleted, sCode);
                refresh();
            }
        }
    }

    @Override
	protected void onPaste() {
		Calendar calStart = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();
		
		try	{
			if (App.DB != null) {
                // In case it was a different record when we long clicked
                if (m_lContextRecordID > 0) {
                    Cursor cursor = App.DB.getInternalEvent(m_lContextRecordID);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            if (m_calContextDay == null)
                                m_calContextDay = Calendar.getInstance();

                            m_calContextDay.setTimeInMillis(cursor.getLong(4));
                        }
                        cursor.close();
                    }
                }

                // If the copied event was not an all day keep its time
				int iHourPaste = -1;
                long lCopiedEventID = App.DB.getCopiedEventID();
                if (lCopiedEventID > 0) {
                    Cursor cursorCopiedEvent = App.DB.getEvent(App.DB.getCopiedEventID());
                    if (cursorCopiedEvent != null) {
                        if (cursorCopiedEvent.moveToFirst()) {
                            calStart.setTimeInMillis(cursorCopiedEvent.getLong(3));
                            iHourPaste = (cursorCopiedEvent.getLong(5) == 1) ? 24 : calStart.get(Calendar.HOUR_OF_DAY);
                        }
                        cursorCopiedEvent.close();
                    }
                }

				ContentValues values = App.DB.getCopiedEvent();

                String sTimeZone = values.getAsString("eventTZ");
                // The duration and the gap between the UTC and local start times are kept, so the
                // pasted event keeps its length and its local offset. For example, a one-hour
                // event pasted onto another day still ends one hour after its new start.
                long lDiff = values.getAsLong("endTimestampUTC") - values.getAsLong("startTimestampUTC");
                long lTZOffset = values.getAsLong("startTimestampUTC") - values.getAsLong("startTimestampLocal");
                long lStartOld = values.getAsLong("startTimestampUTC");

                if (sTimeZone == null || sTimeZone.length() == 0)
                    sTimeZone = TimeZone.getDefault().getID();

                int iYear = m_calContextDay.get(Calendar.YEAR);
                int iMonth = m_calContextDay.get(Calendar.MONTH);
                int iDay = m_calContextDay.get(Calendar.DAY_OF_MONTH);

                // All-day events are placed at noon UTC on the target date. Timed events are
                // placed at the copied hour in the event's own zone, with minutes and seconds set
                // to zero and UTC replaced by the device zone.
                if (iHourPaste == 24) {
                    sTimeZone = TimeZone.getTimeZone("UTC").getID();
                    calStart.setTimeZone(TimeZone.getTimeZone(sTimeZone));
                    calStart.set(iYear, iMonth, iDay, 12, 0, 0);
                    values.put("allDay", 1);
                }
                else {
                    if (sTimeZone.equalsIgnoreCase(TimeZone.getTimeZone("UTC").getID()))
                        sTimeZone = TimeZone.getDefault().getID();

                    calStart.setTimeZone(TimeZone.getTimeZone(sTimeZone));
                    calStart.set(iYear, iMonth, iDay, iHourPaste, 0, 0);
                    values.put("allDay", 0);
                }
                calStart.set(Calendar.MILLISECOND, 0);
				values.put("startTimestampUTC", calStart.getTimeInMillis());
                values.put("endTimestampUTC", calStart.getTimeInMillis() + lDiff);
                values.put("startTimestampLocal", calStart.getTimeInMillis() - lTZOffset);
                values.put("endTimestampLocal", calStart.getTimeInMillis() - lTZOffset + lDiff);
				values.put("eventTZ", sTimeZone);
                values.put("rruleTZ", sTimeZone);

                // Make sure to adjust RRULE start date if we have a recurrence rule
                if (values.containsKey("rrule")) {
                    String sRRule = values.getAsString("rrule");
                    if (sRRule != null && sRRule.trim().length() > 0) {
                        RecurringHelper rTemp = new RecurringHelper(sRRule, lStartOld);
                        rTemp.changeStartDate(values.getAsLong("startTimestampUTC"), sTimeZone);
                        values.put("rrule", rTemp.toRRule());
                    }
                }

				values.put("modifiedHH", System.currentTimeMillis());
				
				// The ContentValues edited above is not passed to pasteEvent. Any failure in these
				// steps is caught and logged below.
				App.DB.pasteEvent();
				refresh();
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "onPaste()", ex);
		}
	}

    @Override
	protected void loadCategoryFilter() {
        // Every name that stands for all categories is stored as "*", so other code only needs to
        // check for "*".
        m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");
        if (isCategoryNameAllCategories(m_sCategoryFilter))
            m_sCategoryFilter = "*";
	}

    /**
     * Connects the map-nearby flow to the event helpers in EventsListActivity. Choosing an option
     * gives a time range, which is then passed to onShowMapNearby.
     */
    private boolean checkAndPromptForLocationInfo() {
        return checkAndPromptForLocationInfo(new CheckAndPromptForLocationFillCallback() {
            @Override
            public int getCursorCount() {
                return 1;
            }

            @Override
            public ArrayList<GenericOptionList.GenericOption> getOptions() {
                return EventsListActivity.getMapNearbyOptions(getContext());
            }

            @Override
            public Cursor getCursor(int iIndex) {
                return EventsListActivity.getFillEventLocationInfoCursor();
            }

            @Override
            public void onShowMap(long lOptionID) {
                EventsListActivity.getMapNearbyOptionRange(getContext(), lOptionID, new EventsListActivity.MapNearbyGetOptionRangeCallback() {
                    @Override
                    public void onResults(boolean bApply, long lStartTime, long lEndTime) {
                        onShowMapNearby(lStartTime, lEndTime);
                    }
                });
            }

            @Override
            public void fillLocationInfo(FillLocationCallback callback) {
                EventsListActivity.fillEventLocationInfo(getContext(), callback);
            }
        });
    }

    protected void onShowMapNearby(long lStartTime, long lEndTime) {
        ArrayList<PlacesAutocomplete.PlacesEntry> placesList = EventsListActivity.getNearbyEvents(getContext(), lStartTime, lEndTime);
        // Shows a short message instead of an empty map when no nearby records are found in the
        // range.
        if (placesList == null || placesList.size() == 0)
            Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
        else
            showMapLocations(placesList);
    }

    protected void onMapNearby() {
        // Without both location permissions, it passes itself as the runnable for
        // requestPermission. With them, it goes straight to the location prompt.
        if (hasPermission(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) == false) {
            requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new Runnable() {
                @Override
                public void run() {
                    onMapNearby();
                }
            });
        } else
            checkAndPromptForLocationInfo();
    }

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, EventsWeekGridViewActivity.class);
    }

    @Override
    protected void onCloudSyncComplete(int iResult) {
        // Any exception from the sync completion or the refresh is logged instead of being passed
        // on to the caller.
        try {
            super.onCloudSyncComplete(iResult);
            refresh();
        } catch (Exception ex) {
            Log.e(TAG, "onCloudSyncComplete()", ex);
        }
    }


    @Override
	protected void onPause() {
		super.onPause();

        // If our widget settings changed update the widgets
        if (WidgetTodayLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodayLarge))
            WidgetTodayLarge.updateWidget(getContext(), false);
        if (WidgetTodaySmall.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTodaySmall))
            WidgetTodaySmall.updateWidget(getContext(), false);
        if (WidgetTasksLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsTasksLarge))
            WidgetTasksLarge.updateWidget(getContext());
        if (WidgetMonthView.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsMonthView))
            WidgetMonthView.updateWidget(getContext(), false);
	}

    @Override
    protected int getRecordType() {
        // Record type code for events, also passed to onUserDeletedRecord in onDelete.
        return 2;
    }

    @Override
    public boolean onTitleBar(int iID) {
        return false;
    }
}
