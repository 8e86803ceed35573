/*
 * Drives a home-screen widget that lists today's calendar events, tasks and contacts, with a
 * tasks-only mode chosen by isTasksWidget(). On platform level 14 or higher, onUpdate goes to
 * onUpdateNew, which draws only the header and buttons and binds the list to
 * WidgetTodayLargeRemoteViewService; its factory loads the records, inserts section header rows
 * and builds each row. Taps on list rows come back to onReceive as LISTITEMCLICKED broadcasts
 * whose fill-in extras pick the activity or map to open. Below level 14, onUpdateOld fills fixed
 * ten-slot row groups from the lists that refresh() keeps in instance fields. updateWidget, and
 * the REFRESH and update broadcasts, redraw every instance, but none of them redraw while a USB
 * sync is running.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zaldanix.clusbsync.Icons.IconType;
import com.zaldanix.clusbsync.Record.Contact;
import com.zaldanix.clusbsync.Record.Event;
import com.zaldanix.clusbsync.Record.Task;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.settings.TasksOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.TodayOptionsActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Widget provider for the large today widget. Instance fields hold settings and record lists
 * between the loadSettings/refresh calls and the drawing methods that read them within one update.
 */
public class WidgetTodayLarge extends AppWidgetProvider
{
	public static final String TAG = "WidgetTodayLarge";

	/**
	 * Action of the list item template built in onUpdateNew. Each row's fill-in intent adds its
	 * extras to it, and onReceive routes on them.
	 */
	public static final String ACTION_LISTITEMCLICKED = "LISTITEMCLICKED";
	/**
	 * Sent by updateWidget as an explicit broadcast. onReceive treats it the same as the standard
	 * widget update action.
	 */
	public static final String ACTION_REFRESH = "REFRESH";

	/**
	 * Row caps for the old fixed layout. Each must not exceed the ten entries in the matching
	 * view-id arrays below, or the fill loops index past the end.
	 */
	private static final int CALENDAR_MAX = 10;
	private static final int CONTACT_MAX = 10;
	private static final int TASKS_MAX = 10;

	/**
	 * Extras keys written by the factory's getViewAt into fill-in intents and read back in
	 * onReceive. ID2 and DATE are only added for events.
	 */
	public final static String EXTRA_RECORD_TYPE = "extraRecordType";
	public final static String EXTRA_RECORD_ID = "extraRecordID";
	public final static String EXTRA_RECORD_ID2 = "extraRecordID2";
	public final static String EXTRA_RECORD_DATE = "extraRecordDate";
	public final static String EXTRA_MAP_LOCATION = "extraMapLocation";
	
	/**
	 * Passed on the service intent so the list factory, which has no access to this provider
	 * instance, knows whether to run in tasks-only mode.
	 */
	public final static String EXTRA_IS_TASKS_WIDGET = "extraIsTasksWidget";

	private static final String FIELD_CATEGORY = "CATEGORY";
	private static final String FIELD_DATETIME = "DATETIME";
	private static final String FIELD_ID = "_id";
	private static final String FIELD_LOCATION = "LOCATION";
	private static final String FIELD_NAME = "NAME";
	private static final String[] FIELDS = {"_id", "DATETIME", "NAME", "CATEGORY", "LOCATION"};

	/**
	 * Base URI for the search and add launch intents. Appending "search" or "add" gives the two
	 * intents different data, so their PendingIntents, which share request code 0, stay distinct.
	 */
	private static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/today");

	/**
	 * View ids for the old layout's ten row slots per section, indexed by slot number. All arrays
	 * of one section are read with the same index, so their orders must line up slot for slot.
	 */
	private static final int[] layoutCalendarId = {R.id.linearLayoutCalendar1, R.id.linearLayoutCalendar2,
			R.id.linearLayoutCalendar3, R.id.linearLayoutCalendar4, R.id.linearLayoutCalendar5,
			R.id.linearLayoutCalendar6, R.id.linearLayoutCalendar7, R.id.linearLayoutCalendar8,
			R.id.linearLayoutCalendar9, R.id.linearLayoutCalendar10};
	private static final int[] layoutTaskId = {R.id.linearLayoutTask1, R.id.linearLayoutTask2, R.id.linearLayoutTask3,
			R.id.linearLayoutTask4, R.id.linearLayoutTask5, R.id.linearLayoutTask6, R.id.linearLayoutTask7,
			R.id.linearLayoutTask8, R.id.linearLayoutTask9, R.id.linearLayoutTask10};
	private static final int[] layoutContactId = {R.id.linearLayoutContact1, R.id.linearLayoutContact2,
			R.id.linearLayoutContact3, R.id.linearLayoutContact4, R.id.linearLayoutContact5, R.id.linearLayoutContact6,
			R.id.linearLayoutContact7, R.id.linearLayoutContact8, R.id.linearLayoutContact9, R.id.linearLayoutContact10};
	private static final int[] categoryLineCalendarId = {R.id.imageViewCategoryLinesCalendar1,
			R.id.imageViewCategoryLinesCalendar2, R.id.imageViewCategoryLinesCalendar3,
			R.id.imageViewCategoryLinesCalendar4, R.id.imageViewCategoryLinesCalendar5,
			R.id.imageViewCategoryLinesCalendar6, R.id.imageViewCategoryLinesCalendar7,
			R.id.imageViewCategoryLinesCalendar8, R.id.imageViewCategoryLinesCalendar9,
			R.id.imageViewCategoryLinesCalendar10};
	private static final int[] categoryLineTaskId = {R.id.imageViewCategoryLinesTask1, R.id.imageViewCategoryLinesTask2,
			R.id.imageViewCategoryLinesTask3, R.id.imageViewCategoryLinesTask4, R.id.imageViewCategoryLinesTask5,
			R.id.imageViewCategoryLinesTask6, R.id.imageViewCategoryLinesTask7, R.id.imageViewCategoryLinesTask8,
			R.id.imageViewCategoryLinesTask9, R.id.imageViewCategoryLinesTask10};
	private static final int[] categoryLineContactId = {R.id.imageViewCategoryLinesContact1,
			R.id.imageViewCategoryLinesContact2, R.id.imageViewCategoryLinesContact3,
			R.id.imageViewCategoryLinesContact4, R.id.imageViewCategoryLinesContact5,
			R.id.imageViewCategoryLinesContact6, R.id.imageViewCategoryLinesContact7,
			R.id.imageViewCategoryLinesContact8, R.id.imageViewCategoryLinesContact9,
			R.id.imageViewCategoryLinesContact10};
	private static final int[] dateTimeCalendarId = {R.id.textViewDateTimeCalendar1, R.id.textViewDateTimeCalendar2,
			R.id.textViewDateTimeCalendar3, R.id.textViewDateTimeCalendar4, R.id.textViewDateTimeCalendar5,
			R.id.textViewDateTimeCalendar6, R.id.textViewDateTimeCalendar7, R.id.textViewDateTimeCalendar8,
			R.id.textViewDateTimeCalendar9, R.id.textViewDateTimeCalendar10};
	private static final int[] dateTimeTaskId = {R.id.textViewDateTimeTask1, R.id.textViewDateTimeTask2,
			R.id.textViewDateTimeTask3, R.id.textViewDateTimeTask4, R.id.textViewDateTimeTask5,
			R.id.textViewDateTimeTask6, R.id.textViewDateTimeTask7, R.id.textViewDateTimeTask8,
			R.id.textViewDateTimeTask9, R.id.textViewDateTimeTask10};
	private static final int[] mapCalendarId = {R.id.image_map_Calendar1, R.id.image_map_Calendar2,
			R.id.image_map_Calendar3, R.id.image_map_Calendar4, R.id.image_map_Calendar5, R.id.image_map_Calendar6,
			R.id.image_map_Calendar7, R.id.image_map_Calendar8, R.id.image_map_Calendar9, R.id.image_map_Calendar10};
	private static final int[] mapTaskId = {R.id.image_map_Task1, R.id.image_map_Task2, R.id.image_map_Task3,
			R.id.image_map_Task4, R.id.image_map_Task5, R.id.image_map_Task6, R.id.image_map_Task7,
			R.id.image_map_Task8, R.id.image_map_Task9, R.id.image_map_Task10};
	private static final int[] mapContactId = {R.id.image_map_Contact1, R.id.image_map_Contact2,
			R.id.image_map_Contact3, R.id.image_map_Contact4, R.id.image_map_Contact5, R.id.image_map_Contact6,
			R.id.image_map_Contact7, R.id.image_map_Contact8, R.id.image_map_Contact9, R.id.image_map_Contact10};
	private static final int[] taskTextId = {R.id.task1, R.id.task2, R.id.task3, R.id.task4, R.id.task5, R.id.task6,
			R.id.task7, R.id.task8, R.id.task9, R.id.task10};
	private static int[] calTextId = {R.id.calendar1, R.id.calendar2, R.id.calendar3, R.id.calendar4, R.id.calendar5,
			R.id.calendar6, R.id.calendar7, R.id.calendar8, R.id.calendar9, R.id.calendar10};
	private static int[] contactTextId = {R.id.contact1, R.id.contact2, R.id.contact3, R.id.contact4, R.id.contact5,
			R.id.contact6, R.id.contact7, R.id.contact8, R.id.contact9, R.id.contact10};
	/**
	 * Per-slot dividers in the calendar section. onUpdateOld shows one only where an event starts
	 * on a different day from the event in the slot before it.
	 */
	private static final int[] eventDividerId = {R.id.divider1, R.id.divider2, R.id.divider3, R.id.divider4,
			R.id.divider5, R.id.divider6, R.id.divider7, R.id.divider8, R.id.divider9, R.id.divider10};
	
	/**
	 * Record lists filled by refresh() and read by onUpdateOld. They stay null until a refresh
	 * completes. onUpdateOld returns without drawing if any of the three is null.
	 */
	private ArrayList<Record.Event> todayCal = null;
	private ArrayList<Record.Task> todayTasks = null;
	private ArrayList<Record.Contact> todayContacts = null;
	/**
	 * Union of the enabled sections, built in calendar, tasks, contacts order. Here it is only
	 * used for log counts.
	 */
	private ArrayList<Record> todayAll = null;
	
	/**
	 * Text that replaces a private record's name when the maskPrivate preference is 1.
	 */
	private static final String PRIVACY_MASK = "*****";

	/**
	 * Section switches for the old layout. refresh() overwrites the calendar and tasks flags from
	 * settings. Contacts is only ever turned off, by the tasks-only mode.
	 */
	protected boolean m_bCalendar = true;
	protected boolean m_bTasks = true;
	protected boolean m_bContacts = true;

	/**
	 * Header date options. loadSettings sets these only when the database opened and settings
	 * loaded; otherwise the defaults or earlier values remain.
	 */
	protected boolean m_bShowWeekNumber = false;
	protected int m_iFirstDayOfWeek = 1;
	
	private boolean m_bShowEmoji = true;
	
	/**
	 * Preference key under which this widget's display size is stored. getWidgetSettings reads it
	 * through DejaLink.loadDisplaySize.
	 */
	public final static String PREF_KEY_DISPLAY_SIZE = "widgetTodayLargeDisplaySize";

	/**
	 * Handles refresh and update broadcasts by redrawing every instance of this provider class,
	 * and list taps by starting the matching activity. A missing action throws inside the outer
	 * try and is only logged.
	 */
	@Override 
	public void onReceive(Context context, Intent intent) 
	{ 
		try
		{
			Log.logIntent(intent, TAG+".onReceive() " + getClass().getName()); 
			
	        super.onReceive(context, intent);
	        
	        // The update action is compared ignoring case. The refresh action must match exactly.
	        if (intent.getAction().equals(ACTION_REFRESH) || intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
	        {
				try 
				{ 
					// A running USB sync blocks the redraw, because the database may be in use.
					// The widget then keeps its previous content until the next refresh.
					if (!App.isUSBSyncing(context))
					{
						// getClass() rather than the literal class, so the instance ids are looked
						// up for whichever provider class is actually running this code.
						ComponentName thisWidget = new ComponentName(context, this.getClass());
	
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
						
						onUpdate(context, appWidgetManager, allWidgetIds);					
					}
					else
						Log.d(TAG, "Ignoring refresh, usb sync is running");					
				}
				catch(Exception e){Log.e(TAG, "onReceive() refreshing widget", e);}
	        }
			else if (intent.getAction().equals(ACTION_LISTITEMCLICKED))
			{
				// A record ID of -1 comes from a section header row, where getViewAt writes -1. It
				// opens the list activity for that section instead of a single record.
				int iRecordType = intent.getIntExtra(EXTRA_RECORD_TYPE, -1);
				long lRecordID = intent.getLongExtra(EXTRA_RECORD_ID, -1);
				String sLocation = intent.getStringExtra(EXTRA_MAP_LOCATION);
				long lRecordID2 = -1;
				long lRecordDate = -1;
				Intent newIntent = null;
				
				// Only event rows carry ID2 (the event's lMasterID) and the start date, so both
				// default to -1 for tasks and contacts.
				if (intent.hasExtra(EXTRA_RECORD_ID2))
					lRecordID2 = intent.getLongExtra(EXTRA_RECORD_ID2, -1);			
				if (intent.hasExtra(EXTRA_RECORD_DATE))
					lRecordDate = intent.getLongExtra(EXTRA_RECORD_DATE, -1);
				
				// Record types: 1 = contact, 2 = calendar, 3 = task
				if (lRecordID == -1)
				{
					if (iRecordType == 2)
						newIntent = EventsListActivity.getLaunchIntent(context);
					else if (iRecordType == 3)
						newIntent = TasksListActivity.getLaunchIntent(context);
					else if (iRecordType == 1)
						newIntent = ContactsListActivity.getLaunchIntent(context);		
					
					// Record types other than 1, 2 or 3 leave newIntent null, and nothing is
					// launched.
					if (newIntent != null)
					{
						// NEW_TASK is needed because the activity is started from a broadcast
						// receiver context, which has no task of its own.
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(newIntent); 
					}				
				}
				else
				{
					// Only the map icon's fill-in carries the location extra. getViewAt builds the
					// row fill-in before adding the location, so tapping the row opens the record
					// and tapping the map icon opens the map.
					if (sLocation != null && sLocation.length() > 0)
						newIntent = App.getMapIntent(context, sLocation);						
					else
					{
						if (iRecordType == 2)
						{
							// Events open by the master ID in ID2, not by the row's own ID. The
							// start date goes along as the day to display.
							newIntent = new Intent(context, EventViewActivity.class);
							newIntent.setAction(Intent.ACTION_VIEW);
							newIntent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lRecordID2)));
							
							newIntent.putExtra("extraShortcutDisplayDay", lRecordDate);
						}
						else if (iRecordType == 3)
						{
							newIntent = new Intent(context, TaskViewActivity.class);
							newIntent.setAction(Intent.ACTION_VIEW);
							newIntent.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lRecordID)));
							
						}
						else if (iRecordType == 1)
						{
							newIntent = new Intent(context, ContactViewActivity.class);
							newIntent.setAction(Intent.ACTION_VIEW);
							newIntent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lRecordID)));					
						}
					}
					
					if (newIntent != null)
					{
						// ORing keeps any flags already set on the intent, for example by
						// App.getMapIntent, while adding NEW_TASK for the receiver context.
						newIntent.setFlags(newIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(newIntent);					
					}
				}
			}
		}
		catch(Exception e){Log.e(TAG, "onReceive()", e);}
	}

	/**
	 * Entry point from the widget framework and from onReceive. It chooses the list-based or the
	 * fixed-slot drawing path by platform level. Any exception is logged and the widgets keep
	 * their old views.
	 */
	@Override 
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		try
		{
			// Joins the ids into a comma-separated list, such as "12, 15", used only for the log
			// line.
			String sIDs = "";
			
			if (appWidgetIds != null)
				for (int id : appWidgetIds)
				{
					if (sIDs.length() > 0)
						sIDs += ", ";
					sIDs += id;
				}
			
			Log.d(TAG, "onUpdate() " + sIDs); 
			
			if (use40Style())
				onUpdateNew(context, appWidgetManager, appWidgetIds);
			else
				onUpdateOld(context, appWidgetManager, appWidgetIds);
		}
		catch(Exception e){Log.e(TAG, "onUpdate()", e);}
	}
	
	/**
	 * Builds the header, buttons and list binding for each widget id. The rows themselves come
	 * later from the factory, which loads them when notifyAppWidgetViewDataChanged triggers
	 * onDataSetChanged.
	 */
	public void onUpdateNew(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		if (appWidgetIds == null || appWidgetIds.length < 1)
			return;
		
		// Loads week-number and first-day-of-week settings before formatting the header date. If
		// the database cannot be opened, the previous values are used.
		loadSettings(context);
		
		Log.d(TAG, "onUpdateNew() START"); 
		
		// Each widget
		int widgetId = 0;  
		for (int i = 0; i < appWidgetIds.length; i++) 
		{
			widgetId = appWidgetIds[i];
			
			Log.d(TAG, "onUpdateNew(" + widgetId + ") " + this.getClass().getName()); 
			
	        // Get the layout for the App Widget and attach an on-click listener to the button  
	        RemoteViews views = null;
	        // A fresh RemoteViews per widget, because the service intent and the options
	        // visibility differ by widget id.
	        views = new RemoteViews(context.getPackageName(), R.layout.widget_today_large);
		
	        //Update the top icon if we need to update the old interface icon
	        if (App.useInterfaceV4OrHigher(context))
	        {
	        	views.setInt(R.id.LayoutTop, "setBackgroundResource", R.drawable.widget_background_top_newinterface);
	        	
	        	//Update the icon image
				if (isTasksWidget())
					views.setImageViewResource(R.id.type_image, Icons.getTaskIcon(context, IconType.Main));
				else
					views.setImageViewResource(R.id.type_image, Icons.getTodayIcon(context, IconType.Main));
	        }
	        
	        // calNow is set to local midnight, so the header date and day name refer to today
	        // regardless of the current hour.
	        Calendar calNow = Calendar.getInstance();
	        calNow.set(Calendar.HOUR_OF_DAY, 0);
	        calNow.set(Calendar.MINUTE, 0);
	        calNow.set(Calendar.SECOND, 0);
	        calNow.set(Calendar.MILLISECOND, 0);
			long lNowTime = calNow.getTimeInMillis();
			
    		// "EEEE" gives the full weekday name in the default locale.
    		ClxSimpleDateFormat clDateDay = new ClxSimpleDateFormat("EEEE");
    		
    		String dayofweek = clDateDay.format(calNow.getTime());
    		
			ClxSimpleDateFormat clDate = null;
			if (m_bShowWeekNumber)
				clDate = ClxSimpleDateFormat.getLongDateWNFormat(context, m_iFirstDayOfWeek);
			else
				clDate = ClxSimpleDateFormat.getLongDateFormat(context);
			
			String date = clDate.format(lNowTime);
						
			// The locked text is always set, but its visibility is only decided near the end of
			// the loop, from the database and encryption state.
			views.setTextViewText(R.id.db_locked, context.getString(R.string.database_is_locked));
			
			views.setTextViewText(R.id.text_dayofweek, dayofweek);
			views.setTextViewText(R.id.text_date, date);
			Log.d(TAG, "onUpdateNew() " + dayofweek + " " + date); 
			
	        // Intent for the service that supplies the list rows
	        Intent intentService = new Intent(context, WidgetTodayLargeRemoteViewService.class); 
	        
	        intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	        // Storing the intent's own URI form as its data makes each widget's service intent
	        // distinct. Extras alone do not count when intents are compared, so without this every
	        // widget would share one list factory.
	        intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));

	        intentService.putExtra(EXTRA_IS_TASKS_WIDGET, isTasksWidget());
	        
			views.setRemoteAdapter(R.id.listViewRecords, intentService);
			
			//The listview will display this when it is empty
			views.setEmptyView(R.id.listViewRecords, R.id.empty_view);
			
			//Launch todays list
			Intent intent = null;
			if (isTasksWidget())
				intent = TasksListActivity.getLaunchIntent(context);
			else
				intent = TodayListActivity.getLaunchIntent(context);
			
			// All activity PendingIntents here use request code 0. They differ by target class,
			// action or data, which keeps them separate.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE); 
			views.setOnClickPendingIntent(R.id.LayoutTop, pendingIntent);
					        
			//When record is clicked
			intent = new Intent(context, WidgetTodayLarge.class);
			intent.setAction(ACTION_LISTITEMCLICKED);
			// The template is a broadcast back to this provider with action LISTITEMCLICKED. Its
			// data is made unique the same way as the service intent.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			// FLAG_MUTABLE is required so the per-row fill-in extras can be merged into the
			// template when a row is tapped.
			PendingIntent intentTemplate = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE); 
			views.setPendingIntentTemplate(R.id.listViewRecords, intentTemplate);
			
	        // Search
			if (isTasksWidget())
				intent = TasksListActivity.getLaunchIntent(context);
			else
				intent = TodayListActivity.getLaunchIntent(context);
			
			// Search and add reuse the list activity launch intent, with a distinct data path and
			// a boolean extra telling the activity which action to open at start.
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.withAppendedPath(CONTENT_URI, "search"));
			intent.putExtra("extraLaunchSearch", true);
			
			// CLEAR_TASK asks for the target task to be cleared before launch.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE); 
			views.setOnClickPendingIntent(R.id.ImageViewSearch, pendingIntent);
			
			// Add
			if (isTasksWidget())
				intent = TasksListActivity.getLaunchIntent(context);
			else
				intent = TodayListActivity.getLaunchIntent(context);
			
			intent.setData(Uri.withAppendedPath(CONTENT_URI, "add"));
			intent.putExtra("extraLaunchAdd", true);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);   
			views.setOnClickPendingIntent(R.id.ImageViewAdd, pendingIntent);  
			
			// Options	        
			if (isTasksWidget())
				intent = new Intent(context, TasksOptionsActivity.class);
			else
				intent = new Intent(context, TodayOptionsActivity.class);
			
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);                  
			views.setOnClickPendingIntent(R.id.ImageViewMore, pendingIntent);  
			
			// Widgets one to three squares wide hide the options button. A width of 0 is treated
			// as unknown and keeps the button visible.
			if (WidgetHelper.getWidgetWidthInSquares(context, widgetId) > 0 && WidgetHelper.getWidgetWidthInSquares(context, widgetId) < 4)
				views.setViewVisibility(R.id.ImageViewMore, View.GONE);
			else
				views.setViewVisibility(R.id.ImageViewMore, View.VISIBLE);
			
			// App name	        
			if (isTasksWidget())
				intent = TasksListActivity.getLaunchIntent(context);
			else
				intent = TodayListActivity.getLaunchIntent(context);
			
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);                  
			views.setOnClickPendingIntent(R.id.LayoutBottom, pendingIntent);  
			        
			// The locked banner appears only when the database is closed or its encryption check
			// fails and encryption is configured. Otherwise a closed database just yields an empty
			// list.
			if (App.DB == null || !DejaLink.isEncryptionValid())
			{
				if (ClSqlDatabase.useEncryption(context))
					views.setViewVisibility(R.id.db_locked, View.VISIBLE);					
				else
					views.setViewVisibility(R.id.db_locked, View.GONE);
			}
			else
				views.setViewVisibility(R.id.db_locked, View.GONE);
			
			// Pushing the layout first and then notifying the data change makes the list factory
			// run onDataSetChanged and reload records for the new view.
			appWidgetManager.updateAppWidget(widgetId, views); 			
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listViewRecords);
		}
		
		Log.d(TAG, "onUpdateNew() DONE"); 
	}

	/**
	 * Wraps the whole string in a bold span, from index 0 to its length.
	 */
	private static Spannable getBoldSpannable(String s)
	{
		SpannableString string = new SpannableString(s);
		string.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.length(), 0);
		return string;
	}

	/**
	 * Bold text only for interfaces older than v4. Otherwise the span is plain.
	 */
	private static Spannable getSpannable(Context context, String s)
	{
		if (!App.useInterfaceV4OrHigher(context))
			return getBoldSpannable(s);
		
		return new SpannableString(s);
	}

	/**
	 * Draws the fixed-slot layout used below platform level 14. It relies on refresh() to have
	 * filled the three record lists and on getWidgetSettings for the privacy mask. Every widget id
	 * receives the same views.
	 */
	public void onUpdateOld(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		if (appWidgetIds == null || appWidgetIds.length < 1)
			return;
		
		Log.d(TAG, "onUpdateOld() START"); 
				
		loadSettings(context);
		// refresh() leaves the lists null if it failed before creating them. The null check that
		// follows then ends the update without drawing.
		refresh(context);
		
        Event event = null;
        Task task = null;
        Contact contact = null;
        
		ContentValues settings = getWidgetSettings(context);
		if(settings == null)
		{
			Log.d(TAG, "onUpdateOld() failed, unable to load widget settings");
			return;
		}
		
		if (todayTasks == null || todayCal == null || todayContacts == null)
			return;
		
        RemoteViews views = null;
        views = new RemoteViews(context.getPackageName(), R.layout.widget_today_large);
	
		boolean bMaskPrivate = false;
		// The maskPrivate value is stored as a Long, and only the value 1 turns masking on.
		if (settings.getAsLong("maskPrivate") == 1)
			bMaskPrivate = true;
		
        //Update the top icon if we need to update the old interface icon
        if (App.useInterfaceV4OrHigher(context))
        {
        	views.setInt(R.id.LayoutTop, "setBackgroundResource", R.drawable.widget_background_top_newinterface);
        	
        	//Update the icon image
			if (isTasksWidget())
				views.setImageViewResource(R.id.type_image, Icons.getTaskIcon(context, IconType.Main));
			else
				views.setImageViewResource(R.id.type_image, Icons.getTodayIcon(context, IconType.Main));
        }
        
        // The current year is used later to decide whether a task due date needs the long format
        // that includes the year.
        int year = 0;
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
		year = calendarToday.get(Calendar.YEAR);
        
		long lNowTime = calendarToday.getTimeInMillis();
        
		ClxSimpleDateFormat clDateShort = ClxSimpleDateFormat.getShortDateFormat(context);
		ClxSimpleDateFormat clDate = ClxSimpleDateFormat.getDateFormat(context);				
		ClxSimpleDateFormat clDateDay = new ClxSimpleDateFormat("EEEE");
		
		
		String dayofweek = clDateDay.format(calendarToday.getTime());
		
		DisplayMetrics dm = App.getDisplayMetrics(context);
		// Display size 0 is passed both to the category map query and to every category line
		// bitmap in this path.
		int displaySize = 0;
		Hashtable<String, ClSqlDatabase.CategoryInfo> tableCategories = null;
		if (App.DB != null)
			tableCategories = App.DB.getCategoryListMap(displaySize, true, true);

		ClxSimpleDateFormat clDateHeader = null;
		if (m_bShowWeekNumber)
			clDateHeader = ClxSimpleDateFormat.getLongDateWNFormat(context, m_iFirstDayOfWeek);
		else
			clDateHeader = ClxSimpleDateFormat.getLongDateFormat(context);
		
		String date = clDateHeader.format(lNowTime);
		
		views.setTextViewText(R.id.text_dayofweek, dayofweek);
		views.setTextViewText(R.id.text_date, date);
        
        // Each section is capped at ten rows. The two loops that follow bring the total down to at
        // most 15 visible rows.
        int calendarSize = Math.min(todayCal.size(), CALENDAR_MAX);
        int tasksSize = Math.min(todayTasks.size(), TASKS_MAX);
        int contactSize = Math.min(todayContacts.size(), CONTACT_MAX);
        
    	// If we've exceeded our metric of 15 records total,
    	// remove some number of tasks so we can fit the rest
    	// in.
        while (calendarSize + tasksSize > 15)
        {
        	tasksSize--;
        }
        
        views.setViewVisibility(R.id.LayoutCalendar, View.VISIBLE);
        views.setViewVisibility(R.id.LayoutTasks, View.VISIBLE);
        views.setViewVisibility(R.id.LayoutContacts, View.VISIBLE);

        // Still too many with contacts included: drop contacts down to 5 first,
        // then trim whichever of calendar and tasks is larger
        while (calendarSize + tasksSize + contactSize > 15)
        {
        	if (contactSize > 5)
        		contactSize--;
        	else if (calendarSize > tasksSize)
        		calendarSize--;
        	else
        		tasksSize--;
        }

    	// Calendar items
    	for (int iCal = 0; iCal < CALENDAR_MAX; iCal++)
    	{
    		event = null;
    		Event prevEvent = null;
    		String sData = "";
    		
    		if (iCal < calendarSize)
    		{
	    		event = todayCal.get(iCal);
	    		if (iCal > 0)
	    			prevEvent = todayCal.get(iCal - 1);
	    		
	    		// All-day events show the all-day label instead of a start time.
	    		if (event.bAllday)
					sData = context.getString(R.string.all_day);
				else
				{
					sData = ClxSimpleDateFormat.getTimeFormat(context).format(event.lStartTime);
				}
				
				// Record.m_bShowDate is a static flag. When set, the relative day from
				// getRelativeDate is appended, and it is empty for today.
				if (Record.m_bShowDate)
					sData += " " + getRelativeDate(context, event);
	    		
	    		String sName = event.sName;
	    		String sEmoji = event.sEmoji;
	    		// The event's stored emoji wins. Otherwise one is taken from the start of the
	    		// name. The name is stripped of a leading emoji either way, so it never appears
	    		// twice.
	    		if (Utility.isNullOrEmpty(sEmoji))
	    			sEmoji = EmojiHelper.getEmojiFromFront(sName);
	    		
	    		sName = EmojiHelper.removeEmojiFromFront(sName);
	    		
	    		// With an activity type recognised, showing emoji uses the subject without the
	    		// type text; otherwise the type text is merged back into the name via combineType.
	    		if (App.isActivityTypeSupported())
	    		{		    			
	    			ActivityTypeInfo ati = ActivityTypes.Instance.getActivityTypeInfo(sName);
	    			if (ati != null)
	    			{
	    				if (Utility.isNullOrEmpty(sEmoji))
	    					sEmoji = ati.Emoji;
	    				
	    				if (m_bShowEmoji)
	    					sName = ati.SubjectNoType;
	    				else
	    				{
	    					if (ati.TypeData != null)
	    						sName = ati.TypeData.combineType(sName, ati.Type);
	    				}
	    			}
	    		}

	    		if (sEmoji != null && sEmoji.length() > 0 && m_bShowEmoji)
	    			sName = sEmoji + sName;
	    		
	    		// Masking is applied last, so it replaces the emoji and type handling as well.
	    		if (event.bPrivate && bMaskPrivate)
	    			sName = PRIVACY_MASK;
	    					
				views.setTextViewText(calTextId[iCal], sName);
				views.setViewVisibility(calTextId[iCal], View.VISIBLE);
				
				// The map icon is INVISIBLE rather than GONE, so it keeps its space and the rows
				// stay aligned.
				if(event.sLocation != null && event.sLocation.length() > 0)
					views.setViewVisibility(mapCalendarId[iCal], View.VISIBLE);
				else
					views.setViewVisibility(mapCalendarId[iCal], View.INVISIBLE);

				if(date != null && date.length() > 0)
					views.setTextViewText(dateTimeCalendarId[iCal], sData);
				
				if(sName != null && sName.length() > 0)
					views.setTextViewText(calTextId[iCal], sName);
				
				// The bitmap draws the category colour lines for the record's categories, looked
				// up in the map loaded above. The map is null when the database is closed.
				Bitmap b = WidgetHelper.getCategoryLineBitmap(context, event.sCategory, tableCategories, dm, displaySize);
				views.setImageViewBitmap(categoryLineCalendarId[iCal], b);				
				
				// Set click event
				Intent intent = new Intent(context, EventViewActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(event.m_lID)));
				// Each row's PendingIntent is kept apart from the others by its data URI, which
				// contains the event ID.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);   
	
				views.setOnClickPendingIntent(layoutCalendarId[iCal], pendingIntent);  	
				
				if(event.sLocation != null && event.sLocation.length() > 0)
				{
					intent = App.getMapIntent(context, event.sLocation);

					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE); 
					views.setOnClickPendingIntent(mapCalendarId[iCal], pendingIntent);
				}			
				
				if (prevEvent != null)
				{				
					// A divider is drawn when this event starts on a different day from the
					// previous slot. The first slot never gets one.
					if (!EventViewInfo.isOnSameDay(event.lStartTime, prevEvent.lStartTime))
						views.setViewVisibility(eventDividerId[iCal], View.VISIBLE);
					else
						views.setViewVisibility(eventDividerId[iCal], View.GONE);
				}
				else
					views.setViewVisibility(eventDividerId[iCal], View.GONE);

    		}
    		else
    		{
    			// Display the first "no items" row if there's no calendar events
    			// for the day. Otherwise turn those ones that are extra off.
    			if (iCal == 0)
    			{
    				// Slot 0 doubles as the placeholder row. It shows a locked or no-events
    				// message, or the whole calendar section is hidden when calendar display is
    				// off.
    				if(m_bCalendar == true)
    				{
    					if (ClSqlDatabase.useEncryption(context) && App.DB == null)
    						views.setTextViewText(calTextId[iCal], context.getString(R.string.database_is_locked));
    					else
    						views.setTextViewText(calTextId[iCal], context.getString(R.string.msg_no_events));
    				}
    				else
    					views.setViewVisibility(R.id.LayoutCalendar, View.GONE);
    						
    				views.setViewVisibility(eventDividerId[iCal], View.GONE);
    			}
    			else
    			{
    				views.setViewVisibility(layoutCalendarId[iCal], View.GONE);
    				views.setViewVisibility(eventDividerId[iCal], View.GONE);
    			}
    		}
    	}
    	
		// Task due dates are formatted in UTC. The rest of this file treats due times as UTC
		// dates, so formatting them in the local zone could show the previous day.
		clDateShort.setTimeZone(TimeZone.getTimeZone("UTC"));
		clDate.setTimeZone(TimeZone.getTimeZone("UTC"));
    	Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	
    	// Task items
    	for (int iTask = 0; iTask < TASKS_MAX; iTask++)
    	{
    		if (iTask < tasksSize)
    		{
	    		task = todayTasks.get(iTask);
	    		
	    		// A due time of 0 means no due date. calUTC then keeps its previous value, but the
	    		// year check below tests lDueTime first.
	    		if (task.lDueTime != 0)
	    			calUTC.setTimeInMillis(task.lDueTime);
	    
	    		String sData;
	    			    		
    			// Example: when the current year is earlier than the due year, the date format
    			// with the year is used. Dates in the current year use the short format, and a
    			// missing or negative due time gives no date text.
    			if (task.lDueTime != 0 && year != calUTC.get(Calendar.YEAR))
    				sData = clDate.format(new Date(task.lDueTime)) + " ";
    			else
    			{
    				if (task.lDueTime <= 0)
    					sData = "";
    				else
    					sData = clDateShort.format(new Date(task.lDueTime)) + " ";	    				
    			}
	    		
				if (Record.m_bShowDate)
					sData += " " + getRelativeDate(context, task);
	    
	    		String sPriority = "";
	    		// Priority is appended to the date text, which is written only when non-empty. A
	    		// task with neither due date nor relative date shows no priority.
	    		if (task.sPriority.length() > 0)
	    			sPriority = task.sPriority;
	    
	    		String sName = task.sName;
				// Tasks have no stored emoji field here, so the emoji comes only from the start of
				// the name.
				String sEmoji = EmojiHelper.getEmojiFromFront(sName);					
	    		sName = EmojiHelper.removeEmojiFromFront(sName);
	    		
	    		if (App.isActivityTypeSupported())
	    		{		    			
	    			ActivityTypeInfo ati = ActivityTypes.Instance.getActivityTypeInfo(sName);
	    			if (ati != null)
	    			{
	    				if (Utility.isNullOrEmpty(sEmoji))
	    					sEmoji = ati.Emoji;
	    				
	    				if (m_bShowEmoji)
	    					sName = ati.SubjectNoType;
	    				else
	    				{
	    					if (ati.TypeData != null)
	    						sName = ati.TypeData.combineType(sName, ati.Type);
	    				}
	    			}
	    		}

	    		if (sEmoji != null && sEmoji.length() > 0 && m_bShowEmoji)
	    			sName = sEmoji + sName;
	    				    		
	    		// Check if this is a private task and if we have to mask it
	    		if (task.bPrivate && bMaskPrivate)
	    			sName = PRIVACY_MASK;
	    
	    		// As for events, the map icon keeps its space when there is no location.
	    		if(task.sLocation != null && task.sLocation.length() > 0)
	    			views.setViewVisibility(mapTaskId[iTask], View.VISIBLE);
	    		else
	    			views.setViewVisibility(mapTaskId[iTask], View.INVISIBLE);	    		
	    
				if(sData != null && sData.length() > 0)
					views.setTextViewText(dateTimeTaskId[iTask], sData + sPriority);
				
				if(sName != null && sName.length() > 0)
					views.setTextViewText(taskTextId[iTask], sName);
				
				Bitmap b = WidgetHelper.getCategoryLineBitmap(context, task.sCategory, tableCategories, dm, displaySize);
				views.setImageViewBitmap(categoryLineTaskId[iTask], b);				
				
				// Set click event
				Intent intent = new Intent(context, TaskViewActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(task.m_lID)));
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);               
				views.setOnClickPendingIntent(layoutTaskId[iTask], pendingIntent);  	    	
	    
				if(task.sLocation != null && task.sLocation.length() > 0)
				{
					intent = App.getMapIntent(context, task.sLocation);				
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE); 
					views.setOnClickPendingIntent(mapTaskId[iTask], pendingIntent);
				}			    		   
	    	}
	    	else
	    	{
	    		// Slot 0 shows a locked or no-tasks message, or hides the whole tasks section when
	    		// task display is off.
	    		if (iTask == 0)
	    		{
	    			if(m_bTasks == true)
	    			{
	    				if (ClSqlDatabase.useEncryption(context) && App.DB == null)
    						views.setTextViewText(taskTextId[iTask], context.getString(R.string.database_is_locked));
	    				else 
	    					views.setTextViewText(taskTextId[iTask], context.getString(R.string.msg_NoTasks));
	    			}
	    			else
	    				views.setViewVisibility(R.id.LayoutTasks, View.GONE);
	    		}
	    		else
	    			views.setViewVisibility(layoutTaskId[iTask], View.GONE);
    		}
    	}
    	
    	// Contacts show only a name, the map icon and category lines, with no date column.
    	for (int iContact = 0; iContact < CONTACT_MAX; iContact++)
    	{
    		if (iContact < contactSize)
    		{
	      		contact = todayContacts.get(iContact);
	      		
				String sName = contact.sName;
				
	    		// Check if this is a private contact and if we have to mask it
	    		if (contact.bPrivate && bMaskPrivate)
	    			sName = PRIVACY_MASK;
				
				if(sName != null && sName.length() > 0)
					views.setTextViewText(contactTextId[iContact], sName);
				
				if(contact.sLocation != null && contact.sLocation.length() > 0)
	    			views.setViewVisibility(mapContactId[iContact], View.VISIBLE);
	    		else
	    			views.setViewVisibility(mapContactId[iContact], View.INVISIBLE);	
				
				Bitmap b = WidgetHelper.getCategoryLineBitmap(context, contact.sCategory, tableCategories, dm, displaySize);
				views.setImageViewBitmap(categoryLineContactId[iContact], b);				
				
				// Set click event
				Intent intent = new Intent(context, ContactViewActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(contact.m_lID)));
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);               
				views.setOnClickPendingIntent(layoutContactId[iContact], pendingIntent);  
	    
				if(contact.sLocation != null && contact.sLocation.length() > 0)
				{
					intent = App.getMapIntent(context, contact.sLocation);				
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
					views.setOnClickPendingIntent(mapContactId[iContact], pendingIntent);
				}			    		    		    		  
    		}
    		else
    		{
    			// With no contacts the whole section is hidden and the loop ends, since the
    			// remaining slots sit inside that hidden section.
    			if (iContact == 0)
    			{
    				views.setViewVisibility(R.id.LayoutContacts, View.GONE);
    				break;
    			}
    			else
    				views.setViewVisibility(layoutContactId[iContact], View.GONE);		    			
    		}
    	}     	
					
		// Link the header block to launch the TodayView
		Intent intent = null;
		// Header taps open the today list, or the task list in tasks-only mode.
		if (isTasksWidget())
			intent = TasksListActivity.getLaunchIntent(context);
		else
			intent = TodayListActivity.getLaunchIntent(context);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE); 				
		views.setOnClickPendingIntent(R.id.LayoutTop, pendingIntent); 
			
		// The calendar section opens the week view activity with the DAYVIEW extra set to true.
		intent = EventsWeekViewActivity.getLaunchIntent(context);
		intent.putExtra("DAYVIEW", true);
		
		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);  
		views.setOnClickPendingIntent(R.id.LayoutCalendar, pendingIntent);     	 
				
		intent = TasksListActivity.getLaunchIntent(context);
		
		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);  
		views.setOnClickPendingIntent(R.id.LayoutTasks, pendingIntent);     	    	
		    	   
		intent = ContactsListActivity.getLaunchIntent(context);
		
		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);  
		views.setOnClickPendingIntent(R.id.LayoutContacts, pendingIntent);
		
        // Search
		if (isTasksWidget())
			intent = TasksListActivity.getLaunchIntent(context);
		else
			intent = TodayListActivity.getLaunchIntent(context);
		
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.withAppendedPath(CONTENT_URI, "search"));
		intent.putExtra("extraLaunchSearch", true);
		
		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);   
		views.setOnClickPendingIntent(R.id.ImageViewSearch, pendingIntent);  
		
		// Add
		if (isTasksWidget())
			intent = TasksListActivity.getLaunchIntent(context);
		else
			intent = TodayListActivity.getLaunchIntent(context);
		
		intent.setData(Uri.withAppendedPath(CONTENT_URI, "add"));
		intent.putExtra("extraLaunchAdd", true);

		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);   
		views.setOnClickPendingIntent(R.id.ImageViewAdd, pendingIntent);      	 	    	
	    
		// Options
		intent = new Intent(context, TodayOptionsActivity.class);					        
		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);                  
		views.setOnClickPendingIntent(R.id.ImageViewMore, pendingIntent);  
		
		// Tell the widget manager   	
		appWidgetManager.updateAppWidget(appWidgetIds, views); 		
		
		Log.d(TAG, "onUpdateOld() END"); 
	}
	
	/**
	 * Loads today's records into the instance lists for the fixed-slot path. It returns at once on
	 * the list-based path and during USB sync, leaving the lists as they were.
	 */
	public void refresh(Context context)
	{
		try
		{
			if (use40Style())
				return;
			
			if (App.isUSBSyncing(context))
			{
				Log.d(TAG, "refresh() usb sync is running, ignoring");
				return;
			}

			ClSqlDatabase.OpenDatabaseResult openResult = App.initialize(context);
			// When the database cannot be opened or its encryption check fails and encryption is
			// used, the lists are replaced with empty ones and the database is closed. onUpdateOld
			// then finds App.DB null and shows the locked message.
			if (openResult != ClSqlDatabase.OpenDatabaseResult.Success || !DejaLink.isEncryptionValid())
			{
				if (ClSqlDatabase.useEncryption(context))
				{
					todayTasks = new ArrayList<Record.Task>();
					todayCal = new ArrayList<Record.Event>();
					todayContacts = new ArrayList<Record.Contact>();
					todayAll = new ArrayList<Record>();		
					
					if (App.DB != null)
						App.closeDatabase();					
				}

				Log.d(TAG, "refresh() found " + todayAll.size() + " records");
				return;				
			}

			ContentValues settings = getWidgetSettings(context);
			if(settings == null)
			{
				Log.d(TAG, "refresh() failed, unable to load widget settings");			
				return;
			}
			
			// The category filter is the today category preference, so the widget shows the same
			// records as the today list.
			String sCategoryFilter = settings.getAsString("todayCategory");
			
			// Rolls tasks over before reading, so the list reflects the rolled-over dates.
			TasksListActivity.autoRolloverTasks(context);

			// Get a list of all records that are to appear on the today section
			// The categories filter will have already been set in widget settings so use the same one here
			ArrayList<Record> todayList = Record.getTodayList(context, true, false, sCategoryFilter);
			
			if(todayTasks != null)	todayTasks.clear();
			if(todayCal != null)	todayCal.clear();
			if(todayContacts != null)	todayContacts.clear();
			
			todayTasks = new ArrayList<Record.Task>();
			todayCal = new ArrayList<Record.Event>();
			todayContacts = new ArrayList<Record.Contact>();
			todayAll = new ArrayList<Record>();
			
			// Record types: 1 = contact, 3 = task, anything else is calendar
			Record record = null;
			for (int i = 0; i < todayList.size(); i++)
			{
				record = todayList.get(i);
				
				// Records are split by getType(): 3 goes to tasks, 1 to contacts, and every other
				// type is cast to Event.
				if(record.getType() == 3)
					todayTasks.add((Task)record);
				else if(record.getType() == 1)
					todayContacts.add((Contact)record);
				else
					todayCal.add((Event)record);
			}
			
			// The calendar and tasks switches come from preferences. The contacts switch is not
			// read from settings here.
			m_bCalendar = settings.getAsBoolean("todayShowCalendar");
			m_bTasks = settings.getAsBoolean("todayShowTasks");
			
			// Tasks-only mode forces calendar and contacts off after the preferences are read.
			if (isTasksWidget())
			{
				m_bCalendar = false;
				m_bContacts = false;
			}
			
			if(m_bCalendar == true)
 				todayAll.addAll(todayCal);
			if(m_bTasks == true)
				todayAll.addAll(todayTasks);
			if(m_bContacts == true)
				todayAll.addAll(todayContacts);
			
			Log.d(TAG, "Loaded data: " + todayCal.size() + " calendar, " + todayTasks.size() + " tasks, " + todayContacts.size() + " contacts");
			
			Log.d(TAG, "refresh() found " + todayAll.size() + " records");
		}
		catch(Exception e)
		{
			Log.e(TAG, "refresh()", e);
		}
	}
	
	/**
	 * Reads header date options and the emoji switch into instance fields. It does nothing during
	 * USB sync or when the database is not open and valid, and exceptions are only logged.
	 */
	protected void loadSettings(Context context)
	{
		if (App.isUSBSyncing(context))
		{
			Log.d(TAG, "loadSettings() usb sync is running, ignoring");
			return;
		}

		try
		{
			ClSqlDatabase.OpenDatabaseResult openResult = App.initialize(context);
			if (openResult != ClSqlDatabase.OpenDatabaseResult.Success || !DejaLink.isEncryptionValid() || App.DB == null)
				return;

			ContentValues settings = getWidgetSettings(context);
			if (settings != null)
			{			
				// weekNumber is stored as a Long, and only 1 shows the week number.
				m_bShowWeekNumber = settings.getAsLong("weekNumber") == 1;
				m_iFirstDayOfWeek = (int)(long)settings.getAsInteger("firstDayOfWeek");
				m_bShowEmoji = settings.getAsBoolean("calendarShowEmoji");
			}
			else
				Log.d(TAG, "loadSettings() failed, unable to load widget settings");			
		}
		catch (Exception e){Log.e(TAG, "loadSettings()", e);}
	}

	/**
	 * Level 14 and up uses the list-backed layout. Lower levels use the fixed slots.
	 */
	protected static boolean use40Style()
	{
		return App.GetSdkVersion() >= 14; //ICE_CREAM_SANDWICH;
	}
	
	/**
	 * Builds the short relative-day text shown after a row's time or due date. It returns "" for
	 * records without a date and for today, the weekday name for dates from today through seven
	 * days ahead, and the short date for events further away. Tasks outside that range get "".
	 */
	protected static String getRelativeDate(Context context, Record record)
	{
		ClxSimpleDateFormat clDayFormat = new ClxSimpleDateFormat("EEE");
		ClxSimpleDateFormat clDateShort = ClxSimpleDateFormat.getShortDateFormat(context);
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long lToday = calendar.getTimeInMillis();
		
		// lWeekLater is local midnight seven days ahead. The upper bound is inclusive, so an event
		// at exactly that midnight still shows a weekday name.
		calendar.add(Calendar.DAY_OF_MONTH, 7);
		long lWeekLater = calendar.getTimeInMillis();
		
		boolean bEvent = record instanceof Event;
		long lDate;
		// Records that are neither events nor tasks, such as contacts, get date 0 and so an empty
		// result.
		if (bEvent)
			lDate = ((Event)record).lStartTime;
		else if (record instanceof Task)
		{
			long lDueTime = ((Task)record).lDueTime;
			if (lDueTime > 0)
			{
				// Due dates are stored in UTC, move them onto the local calendar at noon
				Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// Only the UTC year, month and day are copied onto the local calendar, which is
				// set to noon. Example: a due time at UTC midnight on the 5th stays on the 5th
				// even in a zone behind UTC, where direct conversion would give the 4th.
				calUTC.setTimeInMillis(lDueTime);
				calendar.set(Calendar.YEAR, calUTC.get(Calendar.YEAR));
				calendar.set(Calendar.MONTH, calUTC.get(Calendar.MONTH));
				calendar.set(Calendar.DAY_OF_MONTH, calUTC.get(Calendar.DAY_OF_MONTH));
				calendar.set(Calendar.HOUR_OF_DAY, 12);
				lDate = calendar.getTimeInMillis();
			}
			else
				lDate = 0;
		}
		else
			lDate = 0;
		
		if (lDate == 0)
			return "";
		
		if (EventViewInfo.isOnSameDay(lToday, lDate))
			return "";
		
		// Within the coming week show the day name
		if (lDate <= lWeekLater && lDate >= lToday)
			return clDayFormat.format(lDate);
		
		// Tasks outside the coming week get no relative text, because their due date is already
		// shown in the date column.
		if (bEvent)
			return clDateShort.format(lDate);
		
		return "";
	}
	
	/**
	 * setTextViewTextSize only exists from level 16. Below that the size is left as the layout
	 * sets it.
	 */
	protected static void setRemoteViewTextSize(RemoteViews views, int viewId, int units, float size)
	{
		if (App.GetSdkVersion() >= 16)
			setRemoteViewTextSize16(views, viewId, units, size);
	}
	
	protected static void setRemoteViewTextSize16(RemoteViews views, int viewId, int units, float size)
	{
		views.setTextViewTextSize(viewId, units, size);
	}
	
	/**
	 * Optionally rebuilds the database's internal table over the month-view date range, then sends
	 * an explicit REFRESH broadcast to this provider, which onReceive turns into a redraw of every
	 * instance.
	 */
	public static void updateWidget(Context context, boolean bBuildInternalTable)
	{
		Log.d(TAG, "updateWidget()");
		
		if (bBuildInternalTable)
		{
			try
			{
				if (App.DB != null)
				{
					Calendar calendar = Calendar.getInstance();
					int iFirstDayOfWeek = (int) App.getPrefLong(context, "firstDayOfWeek");
					// The range runs from the first to the last day shown by the month view for
					// the current month, using the first-day-of-week preference.
					App.DB.buildInternalTable(WidgetMonthView.getFirstDayInView(calendar, iFirstDayOfWeek).getTimeInMillis(), 
							WidgetMonthView.getLastDayInView(calendar, iFirstDayOfWeek).getTimeInMillis());
				}
			}
			catch (Exception e){Log.e(TAG, "updateWidget()", e);}
		}
		
		Intent intent = new Intent();
		intent.setClass(context, WidgetTodayLarge.class);
		intent.setAction(ACTION_REFRESH);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Collects the preferences that affect any of these widgets into one ContentValues. It returns
	 * null when the database is not open. Some values come from database preferences and the rest
	 * from App preferences, and the stored types (Long, Integer, Boolean, String) are what the
	 * getAs calls elsewhere expect.
	 */
	public static ContentValues getWidgetSettings(Context context)
	{
		if (App.DB == null)
		{
			Log.d(TAG, "getWidgetSettings() failed, db not open");
			return null;
		}
		
		ContentValues values = new ContentValues();
		values.put("weekNumber", Long.valueOf(App.DB.getPrefLong("weekNumber")));
		values.put("firstDayOfWeek", Integer.valueOf((int) App.DB.getPrefLong("firstDayOfWeek")));
		values.put("todayCategory", App.DB.getPrefStr("todayCategory"));
		values.put("displaySize", Integer.valueOf(DejaLink.loadDisplaySize(PREF_KEY_DISPLAY_SIZE)));
		values.put("maskPrivate", Long.valueOf(App.getPrefLong("maskPrivate", 0L)));
		values.put("todayShowCalendar", Boolean.valueOf(App.getPrefBool("todayShowCalendar")));
		values.put("todayShowTasks", Boolean.valueOf(App.getPrefBool("todayShowTasks")));
		values.put("todayShowContacts", Boolean.valueOf(App.getPrefBool("todayShowContacts")));
		values.put("calendarShowEmoji", Boolean.valueOf(App.getPrefBool("calendarShowEmoji")));
		values.put("todayShowOptions", Long.valueOf(App.getPrefLong("todayShowOptions")));
		values.put("todayShowOptionsPastDue", Long.valueOf(App.getPrefLong("todayShowOptionsPastDue")));
		values.put("todayShowCompleted", Long.valueOf(App.getPrefLong("todayShowCompleted")));
		values.put("todayFutureDays", Long.valueOf(App.getPrefLong("todayFutureDays")));
		values.put("todayAllDayEvents", Boolean.valueOf(App.getPrefBool("todayAllDayEvents")));
		values.put("todayPastEvents", Boolean.valueOf(App.getPrefBool("todayPastEvents")));
		values.put("hidePrivate", Long.valueOf(App.getPrefLong("hidePrivate")));
		values.put("taskShowOptionsNoDueDate", Boolean.valueOf(App.getPrefBool("taskShowOptionsNoDueDate")));
		values.put("todaySortOption", Long.valueOf(App.getPrefLong("todaySortOption")));
		values.put("priorityStyle", Long.valueOf(Tasks.getPriorityStyle()));
		values.put("widgetCategoryTask", App.getPrefStr("widgetCategoryTask"));
		values.put("taskShowCompleted", Long.valueOf(App.getPrefLong("taskShowCompleted")));
		values.put("taskSearchFields", Long.valueOf(App.getPrefLong("taskSearchFields")));
		values.put("taskShowOptions", Long.valueOf(App.getPrefLong("taskShowOptions")));
		values.put("taskShowOptionsPastDue", Long.valueOf(App.getPrefLong("taskShowOptionsPastDue")));
		values.put("taskPrimarySort", App.getPrefStr("taskPrimarySort"));
		values.put("taskSecondarySort", App.getPrefStr("taskSecondarySort"));
		values.put("taskPrimarySortDirection", App.getPrefStr("taskPrimarySortDirection"));
		values.put("taskSecondarySortDirection", App.getPrefStr("taskSecondarySortDirection"));
		values.put("widgetSubjectLines", Long.valueOf(App.getPrefLong("widgetSubjectLines")));
		return values;
	}
	
	/**
	 * Compares a stored settings snapshot with a fresh one via WidgetHelper. A closed database
	 * makes the fresh snapshot null.
	 */
	public static boolean isWidgetSettingsChanged(Context context, ContentValues values)
	{
		return WidgetHelper.isWidgetSettingsChanged(values, getWidgetSettings(context));
	}
	
	/**
	 * Stores the new minimum size for the widget and redraws only when the width in squares
	 * changed, since that width decides whether the options button is shown.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		
		// The old width is read before the new size is saved, so the comparison below sees before
		// and after.
		int iOldWidth = WidgetHelper.getWidgetWidthInSquares(context, appWidgetId);
		
		if (newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH))
			WidgetHelper.setWidgetPref(context, appWidgetId, "widgetWidth", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
		if (newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))
			WidgetHelper.setWidgetPref(context, appWidgetId, "widgetHeight", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
		
		// Only redraw when the width in squares actually changed
		if (iOldWidth != WidgetHelper.getWidgetWidthInSquares(context, appWidgetId))
		{
			// In tasks-only mode the redraw is handed to WidgetTasksLarge.updateWidget instead of
			// this class's broadcast.
			if (isTasksWidget())
			{
				WidgetTasksLarge.updateWidget(context);
				return;
			}
			
			updateWidget(context, false);
		}
	}
	
	/**
	 * Returns false in this class. Every tasks-only branch in this file depends on this value.
	 */
	protected boolean isTasksWidget()
	{
		return false;
	}
	
	/**
	 * Synthetic row that loadRecords inserts before each run of records of one type. getType
	 * returns the section's type, so a tap on it opens that section's list.
	 */
	public static class RecordHeader extends Record
	{
		public int RecordType = -1;
		
		@Override
		public int getType(){return RecordType;}
	}
	
	/**
	 * Supplies the records shown in the scrollable list of the widget.
	 */
	public static class WidgetTodayLargeRemoteViewService extends RemoteViewsService
	{
		/**
		 * The factory gets the application context, so it does not hold the service itself. The
		 * intent carries the widget id and the tasks-only flag.
		 */
		@Override
		public RemoteViewsFactory onGetViewFactory(Intent intent)
		{
			Log.d(TAG, TAG+"RemoteViewService().onGetViewFactory()");
			return new WidgetTodayLargeRemoteViewsFactory(getApplicationContext(), intent);
		}
	}
	
	/**
	 * Supplies list rows for one widget. Settings are cached until onDataSetChanged clears the
	 * cache, and the records include the inserted section headers.
	 */
	public static class WidgetTodayLargeRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory 
	{
		protected Context m_cContext = null;
		protected long m_lWidgetID = 0;	
		protected ArrayList<Record> m_arrayRecords = null;

		protected boolean m_bIncludeCalendar = true;
		protected boolean m_bIncludeTasks = true;
		protected boolean m_bIncludeContacts = true;
		protected boolean m_bMaskPrivate = false;
		/**
		 * Current local year, set in loadRecords. Task due dates in other years are shown with the
		 * year included.
		 */
		protected int m_iYear = 0;
		
		protected ClxSimpleDateFormat m_dueDateFormat = null;
		protected ClxSimpleDateFormat m_dueDateFormatYear = null;
		
		protected Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null;
		/**
		 * Default category filter, replaced by the today or widget task category preference once
		 * settings load.
		 */
		protected String m_sCategoryFilter = "*";
		protected DisplayMetrics m_dm = null;
		/**
		 * Display size id from settings. The value 2 selects the larger category line view in
		 * getViewAt.
		 */
		protected int m_iDisplaySizeID = 0;		 
		protected int m_iHeaderSizeSP = 0;
		protected int m_iEntrySizeSP = 0;
		protected int m_iEntrySizeLine2SP = 0;
		protected boolean m_bSettingsLoaded = false;
		protected boolean m_bIsTasksWidget = false;

		protected boolean m_bShowEmoji = false;
		
		/**
		 * Noon UTC of yesterday's local date. Tasks due at or before it are drawn with a red date.
		 */
		protected long m_lPastDueTaskDate = 0;
		
		/**
		 * Maximum lines for the row name. It is applied only when the value is 1 or more.
		 */
		protected int  m_iSubjectLines = 2;
		
		    // Constructor, we look at the widget intent for some information of who we're supposed to request records for
		    public WidgetTodayLargeRemoteViewsFactory(Context context, Intent intent) 
		    {
		    	try
		    	{    		
	    			Log.d(TAG, TAG+"RemoteViewsFactory()");
	    			Log.logIntent(intent, TAG+"RemoteViewsFactory() intent");
	    			
	    			m_cContext = context;		        
		    			
		    		// Take a look inside the intent and determine which widget we require an update for.
		    		m_lWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    		
		    		m_bIsTasksWidget = intent.getBooleanExtra(WidgetTodayLarge.EXTRA_IS_TASKS_WIDGET, false);
		    		
		    		Log.d(WidgetTodayLarge.TAG, "WidgetID: " + m_lWidgetID);		    		
		    			
		    		loadSettings();
		    		
		    		Log.d(WidgetTodayLarge.TAG, "m_bIncludeCalendar = " + m_bIncludeCalendar + ", m_bIncludeTasks = " + m_bIncludeTasks + ", m_bIncludeContacts = " + m_bIncludeContacts);
		    		
		    		m_dm = App.getDisplayMetrics(context);
		    		
		    		updatePastDueTaskDate();
		    	}
		    	catch(Exception e)
		    	{
		    		Log.e(TAG, TAG+"RemoteViewsFactory()", e);
		    	}
		    }
		    
		    /**
		     * Copies today's local year, month and day into a UTC calendar at noon, then steps
		     * back one day. Example: on the local 10th the cutoff is the 9th at 12:00 UTC, so a
		     * task due on the 9th (stored at UTC midnight) is past due and one due on the 10th is
		     * not.
		     */
		    protected void updatePastDueTaskDate()
		    {
		    	Calendar calNow = Calendar.getInstance();
		    	
		    	Calendar calNowUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    		calNowUTC.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
	    		calNowUTC.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
	    		calNowUTC.set(Calendar.DAY_OF_MONTH, calNow.get(Calendar.DAY_OF_MONTH));
	    		calNowUTC.set(Calendar.HOUR_OF_DAY, 12);
	    		calNowUTC.set(Calendar.MINUTE, 0);
	    		calNowUTC.set(Calendar.SECOND, 0);
	    		calNowUTC.set(Calendar.MILLISECOND, 0);
		    	
		    	calNowUTC.add(Calendar.DAY_OF_MONTH, -1);
				calNowUTC.set(Calendar.HOUR_OF_DAY, 12);
				
				m_lPastDueTaskDate = calNowUTC.getTimeInMillis();	    	    		
		    }
		    
		    /**
		     * Loads settings once and caches them. It returns false only during USB sync, and
		     * callers then stop. If the database fails, settings stay null and the fields keep
		     * their defaults, yet the cache flag is still set, so no retry happens until
		     * onDataSetChanged clears it.
		     */
		    protected boolean loadSettings()
		    {
		    	if (m_bSettingsLoaded)
		    		return true;
		    	
		    	ContentValues settings = null;
		    	
		   		if (App.isUSBSyncing(m_cContext))
		   		{
		   			Log.d(TAG, "loadSettings() usb sync is running, ignoring");
		   			return false;
		   		}
		    	
		    	ClSqlDatabase.OpenDatabaseResult openResult = App.initialize(m_cContext);
		    	if (openResult == ClSqlDatabase.OpenDatabaseResult.Success && DejaLink.isEncryptionValid())
		    	{
		    		// Today mode reads the section switches and the today category. Tasks-only
		    		// mode forces tasks only and filters by the widget task category.
		    		if (m_bIsTasksWidget == false)
		    		{
				    	settings = getWidgetSettings(getContext());
				    	if (settings != null)
				    	{			    		
							//Load the visible record types
							m_bIncludeCalendar = settings.getAsBoolean("todayShowCalendar");
							m_bIncludeTasks = settings.getAsBoolean("todayShowTasks");
							m_bIncludeContacts = settings.getAsBoolean("todayShowContacts");
							
							//Get the category we want to filter on
				        	m_sCategoryFilter = settings.getAsString("todayCategory");
				        	
				        	m_bShowEmoji = settings.getAsBoolean("calendarShowEmoji");
				        	
				        	m_iSubjectLines = settings.getAsInteger("widgetSubjectLines");
				    	}
				    	else
				    	{
				    		Log.d(TAG, "loadSettings() failed, unable to load widget settings");
				    	}
		    		}
		    		else if (m_bIsTasksWidget == true)
		    		{
				    	settings = getWidgetSettings(getContext());
				    	if (settings != null)
				    	{			    		
							//Load the visible record types
							m_bIncludeCalendar = false;
							m_bIncludeTasks = true;
							m_bIncludeContacts = false;							
							
				        	m_sCategoryFilter = settings.getAsString("widgetCategoryTask");
				        	
				        	m_bShowEmoji = settings.getAsBoolean("calendarShowEmoji");
				        	
				        	m_iSubjectLines = settings.getAsInteger("widgetSubjectLines");
				    	}
				    	else
				    	 Log.d(TAG, "loadSettings() failed, unable to load widget settings");
		    		}
		    	}
		    	
		    	// The shared tail runs only when settings loaded. It sets the display size, text
		    	// sizes, mask flag and the due date formats, which use UTC like the stored due
		    	// times.
		    	if (settings != null)
		    	{
		    		m_iDisplaySizeID = settings.getAsInteger("displaySize");
		    		m_bMaskPrivate = settings.getAsLong("maskPrivate") == 1;

		    		m_dueDateFormat = ClxSimpleDateFormat.getShortDateFormat(m_cContext);
		    		m_dueDateFormatYear = ClxSimpleDateFormat.getDateFormat(m_cContext);
		    		m_dueDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		    		m_dueDateFormatYear.setTimeZone(TimeZone.getTimeZone("UTC"));
		    		
		    		m_iHeaderSizeSP = WidgetHelper.getHeaderSizeSP(m_iDisplaySizeID);
		    		m_iEntrySizeSP = WidgetHelper.getEntrySizeSP(m_iDisplaySizeID);
		    		m_iEntrySizeLine2SP = WidgetHelper.getEntrySizeLine2SP(m_iDisplaySizeID);
		    	}
		    	
		    	m_bSettingsLoaded = true;
		    	
		    	return true;
		    }
	
	        /**
	         * Only checks that the database can be opened. Records are loaded later in
	         * onDataSetChanged, or on first use in getViewAt.
	         */
	        @Override
			public void onCreate() 
	        {
	        	try
	        	{
		        	if (App.isUSBSyncing(m_cContext))
		        	{
		        		Log.d(TAG, "onCreate() usb sync is running, ignoring");
		        		return;
		        	}
		        	
	        		ClSqlDatabase.OpenDatabaseResult openResult = App.initialize(m_cContext);
	        		if (openResult == ClSqlDatabase.OpenDatabaseResult.Success && DejaLink.isEncryptionValid())
		        	{
				        Log.d(TAG, "onCreate() loaded");
		        	}
		        	else 
						Log.d(TAG, "onCreate() failed, App.initialize() failed or db not unencrypted");
	        	}
	        	catch(Exception e)
	        	{
	        		Log.e(TAG, "onCreate()", e);
	        	}
	        }
	
	        /**
	         * Called after notifyAppWidgetViewDataChanged. The cache flag is cleared so changed
	         * preferences are picked up, and the past-due cutoff is recomputed in case the day has
	         * changed.
	         */
	        @Override
			public void onDataSetChanged() 
	        {
	        	Log.d(TAG, "onDataSetChanged()");
	        	
	        	m_bSettingsLoaded = false;
	        	loadSettings();
	        	updatePastDueTaskDate();
	            loadRecords();
	        }
	
	        @Override
			public void onDestroy() 
	        {
	        }
	
	        /**
	         * Counts header rows too, because they live in the same list as the records.
	         */
	        @Override
			public int getCount() 
	        {
	        	try
	        	{
	        		return (m_arrayRecords != null ? m_arrayRecords.size() : 0);
	        	}
	        	catch(Exception e)
	        	{
	        		Log.e(TAG, "getCount()", e);
	        	}
	        	
	        	return 0;
	        }
	
	        /**
	         * Builds one row. Header rows show only a title. Event, task and contact rows fill the
	         * date and name columns, the category lines and the map icon, and each row sets
	         * fill-in extras for the tap handling in onReceive. If an exception occurs, the partly
	         * filled view is still returned.
	         */
	        @Override
			public RemoteViews getViewAt(int position) 
	        {
	        	if (position == 0)
	        		Log.d(TAG, TAG + "RemoteViewsFactory.getViewAt(" + position + ") " + this);

	            // Position is the item in the list that should be displayed.

	        	RemoteViews remoteView = null;
	        	// One layout is used per factory, chosen by tasks-only mode, which is why
	        	// getViewTypeCount can return 1.
	        	if (m_bIsTasksWidget)
	        		remoteView = new RemoteViews(m_cContext.getPackageName(), R.layout.widget_task_large_item);
	        	else
	        		remoteView = new RemoteViews(m_cContext.getPackageName(), R.layout.widget_today_large_item); 

	        	Record record = null;
	                 	    
	    	    // A UTC calendar, so the due year comparison uses the same UTC date as the
	    	    // formats.
	    	    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        	Bundle extras = new Bundle();
	        	
	        	try
	        	{	        		
					if (!loadSettings())
					{
						Log.d(TAG, "getViewAt(" + position + ") failed, settings not loaded");
						return null;
					}
	        		
	        		if (m_arrayRecords == null)
	        		{
	        			Log.d(TAG, "getViewAt() records not loaded, loading");
	        			loadRecords();
	        		}

		        	// A position past the end leaves record null, and the row is returned blank.
		        	if (position < m_arrayRecords.size())
		        		record = m_arrayRecords.get(position);
		        	
		        	if (record != null)
		        	{
		        		if (record instanceof RecordHeader)
		        		{
		        			// Header taps carry the section type and ID -1, which onReceive turns
		        			// into opening that section's list.
		        			extras.putInt(EXTRA_RECORD_TYPE, record.getType());
		        			extras.putLong(EXTRA_RECORD_ID, -1);
		        			
		        			Intent fillInIntent = new Intent();
		        			fillInIntent.putExtras(extras);
		        			remoteView.setOnClickFillInIntent(R.id.linearLayoutEntry, fillInIntent);
		        			
		        			remoteView.setViewVisibility(R.id.textViewTitle, View.VISIBLE);
		        			remoteView.setViewVisibility(R.id.linearLayoutData, View.GONE);
		        			remoteView.setViewVisibility(R.id.divider, View.GONE);
		        			
		        			remoteView.setTextViewText(R.id.textViewTitle, record.sName);
		        			
		        			setRemoteViewTextSize(remoteView, R.id.textViewTitle, TypedValue.COMPLEX_UNIT_SP, m_iHeaderSizeSP);
		        			
		        			if (Log.isEnabled())
		        				if (position < 5)
		        					Log.d(TAG, "getViewAt(" + position + ") (RecordHeader) " + record.sName);
		        		}
		        		else
		        		{
			                extras.putInt(EXTRA_RECORD_TYPE, record.getType());
			                extras.putLong(EXTRA_RECORD_ID, record.m_lID);

			                if (record instanceof Event)
			                {
			                	extras.putLong(EXTRA_RECORD_ID2, ((Event)record).lMasterID);
			                	extras.putLong(EXTRA_RECORD_DATE, ((Event)record).lStartTime);			                	
			                }
			                
			                // putExtras copies the bundle's entries, so adding the location to the
			                // bundle afterwards affects only the map icon's fill-in, not the
			                // row's.
			                Intent fillInIntent = new Intent();
			                fillInIntent.putExtras(extras);
			                remoteView.setOnClickFillInIntent(R.id.linearLayoutEntry, fillInIntent);
			                
			                extras.putInt(EXTRA_RECORD_TYPE, record.getType());
			                extras.putLong(EXTRA_RECORD_ID, record.m_lID);
			                
			                if (record.sLocation != null && record.sLocation.length() > 0)
			                	extras.putString(EXTRA_MAP_LOCATION, record.sLocation);
			                
			                fillInIntent = new Intent();
			                fillInIntent.putExtras(extras);	                
			                remoteView.setOnClickFillInIntent(R.id.image_map, fillInIntent);
			                
			                remoteView.setViewVisibility(R.id.textViewTitle, View.GONE);
			                remoteView.setViewVisibility(R.id.linearLayoutData, View.VISIBLE);
			                
			                // The same bitmap goes into all three category line views. The
			                // visibility settings below choose which one shows.
			                Bitmap b = WidgetHelper.getCategoryLineBitmap(getContext(), record.sCategory, m_hashCategoryInfo, m_dm, m_iDisplaySizeID);
			                remoteView.setImageViewBitmap(R.id.imageViewCategoryLines, b);
			                remoteView.setImageViewBitmap(R.id.imageViewCategoryLinesNewInterface, b);	
			                remoteView.setImageViewBitmap(R.id.imageViewCategoryLinesNewInterfaceSmall, b);
			                
			                //Category lines for the v4 interface
			                if (App.useInterfaceV4OrHigher(getContext()) == true)
			                {
			                	remoteView.setViewVisibility(R.id.imageViewCategoryLines, View.GONE);
			                	// On the v4 interface, display size 2 shows the larger line view
			                	// and every other size shows the small one.
			                	remoteView.setViewVisibility(R.id.imageViewCategoryLinesNewInterface, m_iDisplaySizeID == 2 ? View.VISIBLE : View.GONE);
			                	remoteView.setViewVisibility(R.id.imageViewCategoryLinesNewInterfaceSmall, m_iDisplaySizeID != 2 ? View.VISIBLE : View.GONE);
			                }
			                
			                remoteView.setViewVisibility(R.id.image_map, record.sLocation != null && record.sLocation.length() > 0 ? View.VISIBLE : View.GONE);		                
		        	        
			                setRemoteViewTextSize(remoteView, R.id.textViewDateTime, TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeSP);
			        		setRemoteViewTextSize(remoteView, R.id.textViewName, TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeSP);
			        		if (m_iSubjectLines >= 1)
			        			remoteView.setInt(R.id.textViewName, "setMaxLines", m_iSubjectLines);
			        		if (m_bIsTasksWidget)
			        			setRemoteViewTextSize(remoteView, R.id.textViewLocation, TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeLine2SP);
			        		
		                	if (record instanceof Event)
		                	{
		                		Event event = (Event)record;
			                	String sData = "";
			                	
			                	if(event.bAllday)
			                		sData = m_cContext.getString(R.string.all_day);
			                	else
			                	{
			                		sData = ClxSimpleDateFormat.getTimeFormat(m_cContext).format(event.lStartTime);
			                	}
			                	
								if (Record.m_bShowDate)
									sData += " " + getRelativeDate(m_cContext, event);
								
								remoteView.setTextViewText(R.id.textViewDateTime, sData);
								remoteView.setTextColor(R.id.textViewDateTime, Color.WHITE);
			                	
			                	// Masked events show only the mask text and skip the emoji and
			                	// activity type handling.
			                	if (record.bPrivate && m_bMaskPrivate)
									remoteView.setTextViewText(R.id.textViewName, PRIVACY_MASK);
				                	else
				                	{
										String sName = event.sName;
										String sEmoji = event.sEmoji;
										
										// Unlike the old layout, the activity type is looked up on
										// the raw name first. A leading emoji is taken from the
										// name only when the event has none stored. Without
										// activity type support, the emoji always comes from the
										// name.
										if (App.isActivityTypeSupported())
										{
											ActivityTypeInfo ati = ActivityTypes.Instance.getActivityTypeInfo(sName);
											if (ati != null)
											{
												if (m_bShowEmoji)
					    							sName = ati.SubjectNoType;
					    						else
					    						{
					    							if (ati.TypeData != null)
					    								sName = ati.TypeData.combineType(sName, ati.Type);
					    						}

												if (Utility.isNullOrEmpty(sEmoji))
												{
													sEmoji = EmojiHelper.getEmojiFromFront(sName);
			    									sName = EmojiHelper.removeEmojiFromFront(sName);					    									
												}
												
												if (Utility.isNullOrEmpty(sEmoji))
					    							sEmoji = ati.Emoji;
											}
										}
										else
										{
											sEmoji = EmojiHelper.getEmojiFromFront(sName);
											sName = EmojiHelper.removeEmojiFromFront(sName);											
										}
										
					    				if (sEmoji != null && sEmoji.length() > 0 && m_bShowEmoji)
					    					sName = sEmoji + sName;
					                	
				                		remoteView.setTextViewText(R.id.textViewName, sName);
				                	}
			                	
			                	remoteView.setViewVisibility(R.id.textViewDateTime, View.VISIBLE);
			                	remoteView.setViewVisibility(R.id.textViewName, View.VISIBLE);
			                	
			        			// The divider compares with the previous list entry. When that
			        			// entry is a header or not an event, as for the first event, no
			        			// divider is shown.
			        			Record previousRecord = null;
			        			if (position > 0)
			        				previousRecord = m_arrayRecords.get(position - 1);
			        			
			        			if (previousRecord != null && previousRecord instanceof Event)
			        			{
			        				if (!EventViewInfo.isOnSameDay(event.lStartTime, ((Event)previousRecord).lStartTime))
			        					remoteView.setViewVisibility(R.id.divider, View.VISIBLE);
			        				else
			        					remoteView.setViewVisibility(R.id.divider, View.GONE);
			        			}
			        			else
			        			{
			        				//This is the first event, disable divider
			        				remoteView.setViewVisibility(R.id.divider, View.GONE);
			        			}
			        			
			        			if (Log.isEnabled())
				        			if (position < 5)
				        				Log.d(TAG, "getViewAt(" + position + ") (Event) " + sData + " " + event.sName);
		                	}
		                	else if (record instanceof Task)
		                	{
		                		Task task = (Task)record;
		                		
		                    	if(task.lDueTime != 0)
		                    		calendar.setTimeInMillis(task.lDueTime);
		            
		                    	String sData;
		            
		                    	// The year check uses the UTC calendar set from the due time. A
		                    	// due time of 0 skips it and gives no date text.
		                    	if (task.lDueTime != 0 && m_iYear != calendar.get(Calendar.YEAR))
		                    		sData = m_dueDateFormatYear.format(task.lDueTime);
		                    	else
		                    	{
		                    		if(task.lDueTime <= 0)
		                    			sData = "";
		                    		else
		                    			sData = m_dueDateFormat.format(task.lDueTime);
		                    	}

								// The relative day is joined with a single space, and only when a
								// date is already present.
								if (Record.m_bShowDate)
								{
									if (sData.length() > 0)
										sData += " ";
									
									sData += getRelativeDate(m_cContext, task);
								}
			            		
			            		String sPriority = "";
			            		if(task.sPriority != null && task.sPriority.length() > 0)
			            			sPriority = task.sPriority;			            		
			    
			            		String sName = task.sName;
			            		
			            		String sEmoji = null;
			            		if (Utility.isNullOrEmpty(sEmoji))
			            			sEmoji = EmojiHelper.getEmojiFromFront(sName);
			            		
			            		sName = EmojiHelper.removeEmojiFromFront(sName);
			            		
			            		if (App.isActivityTypeSupported())
			            		{		            			
			            			ActivityTypeInfo ati = ActivityTypes.Instance.getActivityTypeInfo(sName);
			            			if (ati != null)
			            			{
			            				if (Utility.isNullOrEmpty(sEmoji))
				            				sEmoji = ati.Emoji;			            				
			            				
			            				if (m_bShowEmoji)
			            					sName = ati.SubjectNoType;
			            				else
			            				{
			            					if (ati.TypeData != null)
			            						sName = ati.TypeData.combineType(sName, ati.Type);
			            				}
			            			}
			            		}
			            		
			            		if (sEmoji != null && sEmoji.length() > 0 && m_bShowEmoji)
			            			sName = sEmoji + sName;
			            		
			            		if (task.bPrivate && m_bMaskPrivate)
		                			sName = PRIVACY_MASK;		            		
			            		  
		            		    // Priority goes after the date and relative day, so it is shown
		            		    // even for tasks without a due date.
		            		    if (sPriority != null && sPriority.length() > 0)
		            		    {
		            		    	if (sData.length() > 0)
		            		    		sData += " ";
		            		    	
		            		    	sData += sPriority;
		            		    }
		            		    
		            		    SpannableStringBuilder builder = new SpannableStringBuilder(sName);
		                		
		                		// Completed tasks are struck through across the whole name,
		                		// including any emoji or mask.
		                		if (task.bCompleted)
		                			builder.setSpan(new StrikethroughSpan(), 0, builder.length(), 0);
		                		
		                		remoteView.setTextViewText(R.id.textViewName, builder);
		                		remoteView.setTextViewText(R.id.textViewDateTime, sData);
			            					            		
		            	        remoteView.setViewVisibility(R.id.textViewName, View.VISIBLE);
			            	        
				            	if (sData != null && sData.length() > 0)
				            	{
				            		remoteView.setViewVisibility(R.id.textViewDateTime, View.VISIBLE);
				            		
				            		// Red marks tasks due on or before yesterday. A task with no
				            		// due date has empty date text and does not reach this check.
				            		if (m_lPastDueTaskDate > 0 && task.lDueTime <= m_lPastDueTaskDate)
				            		{
				            			remoteView.setTextColor(R.id.textViewDateTime, Color.RED);
				            		}
				            		else
				            			remoteView.setTextColor(R.id.textViewDateTime, Color.WHITE);
				            	}
				            	else
				            	{
				            		remoteView.setViewVisibility(R.id.textViewDateTime, View.INVISIBLE);
				            	}
			                	
			    				remoteView.setViewVisibility(R.id.divider, View.GONE);
			    			            				
			    				// In tasks-only mode the second line shows the location, or when
			    				// there is none, the first entry of the task's contact list.
			    				if (m_bIsTasksWidget)
			    				{
			    					String sLocation = task.sLocation;
			    					if (sLocation == null || sLocation.length() == 0)
			    						sLocation = CL_Tables.getFirstEntryInList(task.sContacts);
			    					
			    					remoteView.setTextViewText(R.id.textViewLocation, sLocation);
			    					remoteView.setViewVisibility(R.id.textViewLocation, View.VISIBLE);
			    				}
			    				
			    				if (Log.isEnabled())
				        			if (position < 5)
				        				Log.d(TAG, "getViewAt(" + position + ") (Task) " + sData + " " + task.sName);
		                	}
		                	else if (record instanceof Contact)
		                	{
		                		Contact contact = (Contact)record;
		                		
			                	// Contacts show only the name. The date column is GONE, not
			                	// INVISIBLE, so the name takes the full width.
			                	if (record.bPrivate && m_bMaskPrivate)
									remoteView.setTextViewText(R.id.textViewName, PRIVACY_MASK);
				                	else
				                	{
										remoteView.setTextViewText(R.id.textViewName, record.sName);
				                	}
			                	
			            	    remoteView.setViewVisibility(R.id.textViewName, View.VISIBLE);
			            	    remoteView.setViewVisibility(R.id.textViewDateTime, View.GONE);
			                	
			    				remoteView.setViewVisibility(R.id.divider, View.GONE);

			    				if (Log.isEnabled())
				        			if (position < 5)
				        				Log.d(TAG, "getViewAt(" + position + ") (Contact) " + contact.sName);
		                	}
		                	else
		                		Log.d(TAG, "getViewAt(" + position + ") failed, not a valid record type (" + record.toString() + ")");
				        }    
		        	}
		        	
		        	
	        	}
	        	catch(Exception e)
	        	{
	        		Log.e(TAG, "getViewAt()", e);
	        	}
	        	
	            return remoteView;
	        }
	
	        private Context getContext()
			{
				return m_cContext;
			}
	
			@Override
			public RemoteViews getLoadingView() 
	        {
	            // Null uses the default loading view
	            return null;
	        }
	
	        @Override
			public int getViewTypeCount() 
	        {
	            return 1;
	        }
	
	        /**
	         * Ids are list positions, which change when header rows are inserted. hasStableIds
	         * returns false accordingly.
	         */
	        @Override
			public long getItemId(int position) 
	        {
	            return position;
	        }
	
	        @Override
			public boolean hasStableIds() 
	        {
	            return false;
	        }
	        
	        /**
	         * Replaces the record list, then inserts header rows and refreshes the year and
	         * category map used by getViewAt. Exceptions are logged and leave the earlier list in
	         * place.
	         */
	        protected void loadRecords()
			{
				try
				{
					Log.d(TAG, TAG + "RemoteViewsFactory.loadRecords()");
					
					loadSettings();
			    	
			    	// Records are read when the database is open and valid, or when encryption is
			    	// not used. Otherwise the list is empty and the empty view is shown.
			    	if ((App.DB != null && DejaLink.isEncryptionValid()) || !ClSqlDatabase.useEncryption(m_cContext))
			    	{
		        		if(m_bIsTasksWidget)
	        			  	m_arrayRecords = getTasksList();
		        		else
		        		{
							// The flags passed here select which record types the today list
							// includes. A null result becomes an empty list.
							m_arrayRecords = Record.getTodayList(m_cContext, false, true, m_sCategoryFilter, m_bIncludeCalendar, m_bIncludeTasks, m_bIncludeContacts);
				  			if(m_arrayRecords == null) 
				  				m_arrayRecords = new ArrayList<Record>();	  			
		        		}
			    	}
			    	else
			    		m_arrayRecords = new ArrayList<Record>();
					
	        		//Add a record for the sections titles
	        		{
		        		// Inserts a header before each run of records of one type. Example: types
		        		// [2,2,3,1] become [H2,2,2,H3,3,H1,1]. If types alternate, a new header
		        		// appears at every change.
		        		int lastRecordType = -1;
		        		int lastIndex = m_arrayRecords.size();
		        		for (int i = 0; i < lastIndex; i++)
		        		{
		        			Record record = m_arrayRecords.get(i);
		        			if (lastRecordType != record.getType())
		        			{
		        				RecordHeader header = new RecordHeader();
		        				
		        				header.RecordType = record.getType();
		        				
		        				// Record types: 1 = contact, 2 = calendar, 3 = task
		        				switch (header.RecordType)
		        				{
		        					case 2:
		        						header.sName = m_cContext.getString(R.string.calendar);
		        						break;
		        					case 1:
		        						header.sName = m_cContext.getString(R.string.Contacts);
		        						break;
		        					case 3:
		        						header.sName = m_cContext.getString(R.string.Tasks);
		        						break;
		        					default:
		        						break;		        						
		        				}
		        				
		        				// After insertion the current record moves to i+1, so i is
		        				// advanced past it and lastIndex grows to cover the longer list.
		        				m_arrayRecords.add(i, header);
		        				i++;
		        				lastIndex = m_arrayRecords.size();
		        			}
		        			
		        			lastRecordType = record.getType();
		        		}
	        		}
					
					Calendar calendar = Calendar.getInstance();
			        calendar.set(Calendar.HOUR_OF_DAY, 0);
			        calendar.set(Calendar.MINUTE, 0);
			        calendar.set(Calendar.SECOND, 0);
			        calendar.set(Calendar.MILLISECOND, 0);
			        m_iYear = calendar.get(Calendar.YEAR);
					
					if (App.DB != null)
						m_hashCategoryInfo = App.DB.getCategoryListMap(0, true, true);				
					
					Log.d(TAG, "loadRecords() found " + m_arrayRecords.size() + " records");
				}
				catch(Exception e)
				{
					Log.e(TAG, TAG + "RemoteViewsFactory.loadRecords()", e);
				}
			}
			
			/**
			 * Runs the task list query built by TasksListActivity with the widget's category
			 * filter and turns each cursor row into a Task. Rows that fail to load are skipped,
			 * and the cursor is closed after the loop. It returns an empty list when the database
			 * is not open.
			 */
			private ArrayList<Record> getTasksList() 
			{
				ArrayList<Record> tasks = new ArrayList<Record>();
				
				Log.d(TAG, "getTasksList()"); 
				
				if (App.DB != null)
				{
					//Get the cursor that contains the tasks list
					ClSqlDatabase.QueryInfo queryInfo = TasksListActivity.buildQueryInfo(getContext(), m_sCategoryFilter, false);
					Cursor cursorTasks = App.DB.getTasks(queryInfo);
					
					//If we have some task records, loop through them to get the information for each task
					if(cursorTasks != null) 
					{			
						for(boolean bMoreData = cursorTasks.moveToFirst(); bMoreData == true; bMoreData = cursorTasks.moveToNext()) 
						{
							Record.Task task = new Record.Task();
							if(Record.loadRecordFromTask(getContext(), task, cursorTasks) == true)
								tasks.add(task);
						}		
						
						cursorTasks.close();
					}
				}
				
				return tasks;
			}
	    }
}
