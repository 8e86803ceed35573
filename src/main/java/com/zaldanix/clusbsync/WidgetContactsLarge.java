/*
 * Home-screen widget provider that lists contacts from the app database in a scrolling list.
 * Refresh broadcasts, either its own REFRESH action or the system update, reach onUpdate and then
 * onUpdateNew, unless a USB sync is running. onUpdateNew builds the frame of each widget, wires
 * its header, footer, search and add buttons to PendingIntents, and binds the list to the nested
 * RemoteViewsService. That service's factory reads settings through getWidgetSettings, opens a
 * contacts cursor and renders one row per position. Row taps merge per-row fill-in extras into a
 * broadcast template, which comes back to onReceive as ACTION_LISTITEMCLICKED and starts the
 * contacts list, a contact view or a map.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zaldanix.clusbsync.Icons.IconType;
import com.zaldanix.clusbsync.Record.Contact;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase.OpenDatabaseResult;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class WidgetContactsLarge extends AppWidgetProvider {
	//Constants
    public static final String TAG = "WidgetContactsLarge";
	
	/**
	 * Extra keys written into each row's fill-in intent by getViewAt and read back in onReceive
	 * when a row is tapped.
	 */
	public static final String EXTRA_RECORD_TYPE = "extraRecordType";
	public static final String EXTRA_RECORD_ID = "extraRecordID";
	public static final String EXTRA_MAP_LOCATION = "extraMapLocation";
	/**
	 * Action sent by updateWidget; onReceive handles it the same way as the system update
	 * broadcast.
	 */
	public static final String ACTION_REFRESH = "REFRESH";
	public static final String ACTION_LISTITEMCLICKED = "LISTITEMCLICKED";
	/**
	 * Preference key handed to loadDisplaySize to get this widget's display size id.
	 */
	public static final String PREF_KEY_DISPLAY_SIZE = "widgetContactsLargeDisplaySize";
	
	private static final String FIELD_CATEGORY = "CATEGORY";
	private static final String FIELD_ID = "_id";
	private static final String FIELD_NAME = "NAME";
	
	/**
	 * Replaces every text field of a private contact when the maskPrivate preference is 1.
	 */
	private static final String PRIVACY_MASK = "*****";
	
	/**
	 * Base for the search and add intent data. The different suffixes keep those two intents from
	 * matching under Intent.filterEquals, so with request code 0 each gets its own PendingIntent.
	 */
	private static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/widgetcontacts");
	
	private static final String[] FIELDS = {FIELD_ID, FIELD_NAME, FIELD_CATEGORY};
	
	/**
	 * Sends an explicit broadcast to this provider; onReceive then refreshes every placed
	 * instance.
	 */
	public static void updateWidget(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, WidgetContactsLarge.class);
		intent.setAction(ACTION_REFRESH);
		context.sendBroadcast(intent);		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every exception in the receiver is caught and logged, so one bad broadcast does not end
		// the call with an error.
		try {
			Log.logIntent(intent, "WidgetContactsLarge.onReceive() " + this.getClass().getName());
			// The base class dispatches the standard widget actions, so for
			// ACTION_APPWIDGET_UPDATE it already calls onUpdate with the ids in the intent. The
			// branch below then calls onUpdate again, this time with all ids of this provider.
			super.onReceive(context, intent);
			
			// REFRESH is matched exactly and the system update action is matched ignoring case.
			if(intent.getAction().equals(ACTION_REFRESH) ||
					intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				try {
					// During a USB sync the refresh is dropped rather than deferred, so a later
					// broadcast is needed to redraw.
					if(!App.isUSBSyncing(context)) {
						ComponentName widget = new ComponentName(context, this.getClass());
						AppWidgetManager manager = AppWidgetManager.getInstance(context);
						// getAppWidgetIds for this ComponentName returns every placed instance, so
						// one refresh updates all of them.
						onUpdate(context, manager, manager.getAppWidgetIds(widget));
					}
					else
						Log.d(TAG, "Ignoring refresh, usb sync is running");
				} catch(Exception ex) {
					Log.e(TAG, "onReceive() refreshing widget", ex);
				}
			}
			else if(intent.getAction().equals(ACTION_LISTITEMCLICKED)) {
				// The -1 defaults stand for missing extras; header rows also put id -1 into their
				// fill-in on purpose.
				int  iRecordType = intent.getIntExtra(EXTRA_RECORD_TYPE, -1);
				long lRecordID = intent.getLongExtra(EXTRA_RECORD_ID, -1);
				String sMapLocation = intent.getStringExtra(EXTRA_MAP_LOCATION);
				
				Intent intentAction = null;
				
				// With no record id, only type 1 has a target, the contacts list; any other type
				// starts nothing.
				if(lRecordID == -1) {
					if(iRecordType == 1)
						intentAction = ContactsListActivity.getLaunchIntent(context);
					
					if(intentAction != null) {
		    	    	// Starting an activity from a receiver context requires
		    	    	// FLAG_ACTIVITY_NEW_TASK.
		    	    	intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	    	context.startActivity(intentAction);
					}
				}
				else {
					// A non-empty map location takes precedence over the record type. Only the map
					// icon's fill-in carries the location, so tapping the icon opens a map while
					// tapping the row body opens the contact.
					if(sMapLocation != null && sMapLocation.length() > 0)
						intentAction = App.getMapIntent(context, sMapLocation);
					else if(iRecordType == 1) {
						intentAction = new Intent(context, ContactViewActivity.class);
						intentAction.setAction(Intent.ACTION_VIEW);
						// The data is the contacts content URI plus the id; for example, id 42
						// gives that URI with "/42" appended.
						intentAction.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lRecordID)));
					}
					
					if(intentAction != null) {
				    	// OR keeps any flags the map intent already carries instead of replacing
				    	// them.
				    	intentAction.setFlags(intentAction.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
				    	context.startActivity(intentAction);						
					}
				}
			}
		} catch(Exception ex) {
			Log.e(TAG, "onReceive()", ex);
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, manager, widgetId, newOptions);

		try {
			int iWidgetWidthInSquares = WidgetHelper.getWidgetWidthInSquares(context, widgetId);
			
	        if(newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH))
	        	WidgetHelper.setWidgetPref(context, widgetId, "widgetWidth",  newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));

	        if(newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))
	        	WidgetHelper.setWidgetPref(context, widgetId, "widgetHeight", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));

	        if(iWidgetWidthInSquares != WidgetHelper.getWidgetWidthInSquares(context, widgetId))
	        	updateWidget(context);
		} catch (Exception e) {
			Log.e(TAG, "onAppWidgetOptionsChanged()", e);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
			String sMessage = "";
			if(appWidgetIds != null) {
				for(int widgetID : appWidgetIds) {
					if(sMessage.length() > 0)
						sMessage += ", ";

					sMessage += widgetID;
				}
			}
			Log.d(TAG, "onUpdate() " + sMessage);

			if(use40Style())
				onUpdateNew(context, appWidgetManager, appWidgetIds);
		} catch(Exception ex) {
			Log.e(TAG, "onUpdate()", ex);
		}
	}
	
	public void onUpdateNew(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A null or empty id array does nothing. Otherwise loadSettings runs once, and then each
		// widget gets a newly built RemoteViews.
		if(appWidgetIds != null && appWidgetIds.length >= 1) {
			loadSettings(context);
			
			Log.d(TAG, "onUpdateNew() START");
			
			for(int widgetID : appWidgetIds) {
				Log.d(TAG, "onUpdateNew(" + widgetID + ") " + this.getClass().getName());
				
				//Get a remote view
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today_large);
	
				// The v4 interface swaps the header background and icon; otherwise the layout's
				// own defaults stay.
				if(App.useInterfaceV4OrHigher(context)) {
					views.setInt(R.id.LayoutTop, "setBackgroundResource", R.drawable.widget_background_top_newinterface);
					views.setImageViewResource(R.id.type_image, Icons.getContactIcon(context, IconType.Main));
				}
	
				views.setTextViewText(R.id.db_locked, context.getString(R.string.database_is_locked));
	
				views.setTextViewText(R.id.text_dayofweek, context.getString(R.string.Contacts));
				views.setViewVisibility(R.id.text_date, View.GONE);
				
	    	    // Widths of 1 or 2 squares hide the "Contacts" title; a width of 0 or above 2
	    	    // shows it.
	    	    if(WidgetHelper.getWidgetWidthInSquares(context, widgetID) > 0 && WidgetHelper.getWidgetWidthInSquares(context, widgetID) <= 2)
	    	    	views.setViewVisibility(R.id.text_dayofweek, View.GONE);
	    	    else
	    	    	views.setViewVisibility(R.id.text_dayofweek, View.VISIBLE);
	
	        	//setup the adapter to load the view from the remote service
	            Intent intentRemote = new Intent(context, WidgetContactsLargeRemoteViewService.class);
	            // Add the app widget ID to the intent extras.
	            intentRemote.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
	            // Writes the intent, widget id extra included, into its data URI. Extras are
	            // ignored by Intent.filterEquals, so without this step every instance would match
	            // the same service intent.
	            intentRemote.setData(Uri.parse(intentRemote.toUri(Intent.URI_INTENT_SCHEME)));
	            views.setRemoteAdapter(R.id.listViewRecords, intentRemote);
				// empty_view is shown whenever the factory reports a count of 0, for example with
				// no cursor.
				views.setEmptyView(R.id.listViewRecords, R.id.empty_view);
	
				PendingIntent intentPending;
				Intent intent;
	    	    
	    	    //Make sure activity will be loaded when the top of the widget is clicked
	    	    intent      = ContactsListActivity.getLaunchIntent(context);
				// Top, more and bottom all use an equal launch intent with request code 0, so they
				// resolve to the same PendingIntent.
				intentPending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	            views.setOnClickPendingIntent(R.id.LayoutTop, intentPending);
	            
	    	    //Set item click action template
	    	    intent = new Intent(context, WidgetContactsLarge.class);
	    	    intent.setAction(WidgetContactsLarge.ACTION_LISTITEMCLICKED);
	    	    //Add the app widget IDs to the intent extras.
	    	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	    	    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			    // The template must be mutable so the host can merge each row's fill-in extras
			    // into it. FLAG_UPDATE_CURRENT replaces the extras of an existing matching
			    // PendingIntent with the current id array.
			    intentPending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			    views.setPendingIntentTemplate(R.id.listViewRecords, intentPending);	    	    
	    	    
	    	    //Setup the search and add image buttons
				//Set up the search action
			    intentPending = null;
			    intent = ContactsListActivity.getLaunchIntent(context);
			    // The search and add intents differ from the plain launch intent through their
			    // data. The list activity receives the extraLaunchSearch or extraLaunchAdd flag.
			    // CLEAR_TASK only takes effect if the launch intent also carries
			    // FLAG_ACTIVITY_NEW_TASK.
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.setData(Uri.withAppendedPath(CONTENT_URI, "search"));
			    intent.putExtra("extraLaunchSearch", true);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intentPending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		        views.setOnClickPendingIntent(R.id.ImageViewSearch, intentPending);
	
		        intentPending = null;
		        intent = ContactsListActivity.getLaunchIntent(context);
			    intent.setData(Uri.withAppendedPath(CONTENT_URI, "add"));
	        	intent.putExtra("extraLaunchAdd", true);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intentPending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		        views.setOnClickPendingIntent(R.id.ImageViewAdd, intentPending);
	
		        //Load the activity when the more image button is clicked
		        intentPending = null;
			    intent = ContactsListActivity.getLaunchIntent(context);
				intentPending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		        views.setOnClickPendingIntent(R.id.ImageViewMore, intentPending);
		        // The more button is given a click action but then hidden.
		        views.setViewVisibility(R.id.ImageViewMore, View.GONE);
		        
				//Make sure activity will be loaded when the bottom of the widget is clicked
				intentPending = null;
				intent      = ContactsListActivity.getLaunchIntent(context);
				intentPending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				views.setOnClickPendingIntent(R.id.LayoutBottom, intentPending);
				
		        // && binds tighter than ||, so the banner is hidden when (DB open and encryption
		        // valid) or when encryption is not in use, and shown otherwise.
		        if(App.DB != null && DejaLink.isEncryptionValid() || !ClSqlDatabase.useEncryption(context))
			        views.setViewVisibility(R.id.db_locked, View.GONE);
		        else
		        	views.setViewVisibility(R.id.db_locked, View.VISIBLE);
		        
		        // Instruct the widget manager to update the widget
		        appWidgetManager.updateAppWidget(widgetID, views);
				// Runs inside the loop with the whole id array, so with n widgets every instance
				// is asked n times to reload through onDataSetChanged.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listViewRecords);
			}
			Log.d(TAG, "onUpdateNew() DONE");
		}
	}
	
	/**
	 * Applies bold across the whole string; used by getSpannable for interfaces older than v4.
	 */
	private static Spannable getBoldSpannable(String message) {
	    SpannableString spannable = new SpannableString(message);
	    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), 0);
	    
	    return spannable;
	}
	
	/**
	 * Plain text on the v4 interface and bold text otherwise.
	 */
	private static Spannable getSpannable(Context context, String message) {
		if(App.useInterfaceV4OrHigher(context))
			return new SpannableString(message);
		else
			return getBoldSpannable(message);
	}

	/**
	 * Opens the app database when no USB sync is running; the result is used only as a gate, and
	 * errors are logged.
	 */
	protected void loadSettings(Context context) {
		if(App.isUSBSyncing(context)) {
			Log.d(TAG, "loadSettings() usb sync is running, ignoring");
		}
		else {
			try {
				if( App.initialize(context) == OpenDatabaseResult.Success && DejaLink.isEncryptionValid() ) {
					ClSqlDatabase sql = App.DB;
				}
			} catch(Exception ex) {
				Log.e(TAG, "loadSettings()", ex);
			}
		}
	}
	
    /**
     * True for SDK 14 and above; below that onUpdate renders nothing.
     */
    protected static boolean use40Style() {
		if(App.GetSdkVersion() >= 14)
			return true;
		else
			return false;
	}
    
    @SuppressLint("NewApi")
	protected static void setRemoteViewTextSize(RemoteViews views, int viewId, int type, float size) {
		// setTextViewTextSize needs API 16, so below that the layout's own size is kept without
		// any error.
		if(App.GetSdkVersion() >= 16)
			setRemoteViewTextSize16(views, viewId, type, size);
	}

    @SuppressLint("NewApi")
	protected static void setRemoteViewTextSize16(RemoteViews views, int viewId, int type, float size) {
		views.setTextViewTextSize(viewId, type, size);
	}
	
	protected ArrayList<Record> getContactRecords() {
		// Always returns a new empty list.
		return new ArrayList<Record>();
	}
	
	/**
	 * Returns a snapshot of the settings that shape the list, or null when App.DB is null. The
	 * defaults are sort order 1 and category "*".
	 */
	public static ContentValues getWidgetSettings(Context context) {
		ContentValues widgetSettings = null;
		if(App.DB == null) {
			Log.d(TAG, "getWidgetSettings() failed, unable to load widget settings");
			return null;
		}
		
		widgetSettings = new ContentValues();
		// The stored long preference is narrowed to int.
		widgetSettings.put("contactSortOrder", (int) App.getPrefLong(context, "contactSortOrder", 1));
		widgetSettings.put("widgetCategoryContact", App.getPrefStr(context, "widgetCategoryContact", "*"));
		widgetSettings.put("displaySize", DejaLink.loadDisplaySize(PREF_KEY_DISPLAY_SIZE));
		
		return widgetSettings;
	}

	/**
	 * Compares a stored snapshot with a fresh one, which may be null when App.DB is null.
	 */
	public static boolean isWidgetSettingsChanged(Context context, ContentValues lastSettings) {
		return WidgetHelper.isWidgetSettingsChanged(lastSettings, getWidgetSettings(context));
	}

	
	@TargetApi(11)
    public static class WidgetContactsLargeRemoteViewService extends RemoteViewsService {
    	@Override
    	public RemoteViewsFactory onGetViewFactory(Intent intent) {
    		Log.d(TAG, "WidgetContactsLargeRemoteViewService().onGetViewFactory()");
    		return new WidgetContactsLargeRemoteViewsFactory(getApplicationContext(), intent);
    	}
    }
    
	@TargetApi(11)
    public static class WidgetContactsLargeRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
		//Variables
		protected Context  m_cContext           = null;
		/**
		 * Read from the int extra; INVALID_APPWIDGET_ID when the extra is missing.
		 */
		protected long     m_lWidgetID          = 0;
		protected boolean  m_bMaskPrivate       = false;
		protected Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null;
		/**
		 * Category filter passed to buildQueryInfo; "*" is the default.
		 */
		protected String   m_sCategoryFilter    = "*";
		protected DisplayMetrics m_dm           = null;
		/**
		 * The display size id and the three sp sizes derived from it; they stay 0 until
		 * loadSettings reaches the size step.
		 */
		protected int      m_iDisplaySizeID     = 0;
		protected int      m_iHeaderSizeSP      = 0;
		protected int      m_iEntrySizeSP       = 0;
		protected int      m_iEntrySizeLine2SP  = 0;
		/**
		 * Guards loadSettings so it runs once; onDataSetChanged clears it to force a new read.
		 */
		protected boolean  m_bSettingsLoaded    = false;

		//Variables specific to Contacts View
		protected Cursor   m_cursorContacts  = null;
		/**
		 * Chooses how getViewAt formats the name line.
		 */
		protected int      m_iSortOrderID    = 1;
    	
		public WidgetContactsLargeRemoteViewsFactory(Context context, Intent intent) {
	    	try {
	    		Log.d(TAG, "WidgetContactsLargeRemoteViewsFactory()");
	    		Log.logIntent(intent, "WidgetContactsLargeRemoteViewsFactory() intent");
	    		
	    		m_cContext    = context;
	            // Read as an int and stored in a long field.
	            m_lWidgetID   = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	            Log.d(TAG, "WidgetID: " + m_lWidgetID);
	            
	            // May return false during a USB sync, leaving the flag clear so the next call
	            // tries again.
	            loadSettings();
	            
	            m_dm = App.getDisplayMetrics(m_cContext);

			} catch(Exception ex) {
	    		Log.e(TAG, "WidgetContactsLargeRemoteViewsFactory()", ex);
	    	}
	    }
		
		/**
		 * Returns false only during a USB sync. If the database fails to open or no settings come
		 * back, it still derives the text sizes from the current size id and marks itself loaded,
		 * so those values hold until the next onDataSetChanged.
		 */
		protected boolean loadSettings() {
	    	if(m_bSettingsLoaded)
	    		return true;
	    	
			if(App.isUSBSyncing(m_cContext)) {
				Log.d(TAG, "loadSettings() usb sync is running, ignoring");
				return false;
			}
			
    		if(App.initialize(m_cContext) == OpenDatabaseResult.Success && DejaLink.isEncryptionValid()) {
    			ContentValues widgetSettings = WidgetContactsLarge.getWidgetSettings(getContext());
				if(widgetSettings != null) {
    				// The values come from getWidgetSettings, so each key is present when the
    				// snapshot is non-null.
    				m_iSortOrderID    = widgetSettings.getAsInteger("contactSortOrder");
    				m_sCategoryFilter = widgetSettings.getAsString("widgetCategoryContact");
    				m_iDisplaySizeID  = widgetSettings.getAsInteger("displaySize");
    				m_bMaskPrivate    = App.getPrefLong(getContext(), "maskPrivate") == 1;
				}
				else
					Log.d(TAG, "loadSettings() failed, unable to load widget settings");
    		}
	    	
	    	m_iHeaderSizeSP      = WidgetHelper.getHeaderSizeSP(m_iDisplaySizeID);
	    	m_iEntrySizeSP       = WidgetHelper.getEntrySizeContactsSP(m_iDisplaySizeID);
	    	m_iEntrySizeLine2SP  = WidgetHelper.getEntrySizeLine2SP(m_iDisplaySizeID);
	    	
	    	m_bSettingsLoaded = true;
	    	
	    	return true;
	    }

	    @Override
	    public void onCreate() {
	    	try {
	    		if(App.isUSBSyncing(m_cContext)) {
	    			Log.d(TAG, "onCreate() usb sync is running, ignoring");
	    		}
	    		else {
	    			if( App.initialize(m_cContext) == OpenDatabaseResult.Success && DejaLink.isEncryptionValid() ) {
	    				Log.d(TAG, "onCreate() loading records");
	    				loadRecords();
	    			}
	    			else {
	    				Log.d(TAG, "onCreate() failed, App.initialize() failed or db not unencrypted");
	    			}
	    		}
	    	} catch(Exception ex) {
	    		Log.e(TAG, "onCreate()", ex);
	    	}
	    }

	    @Override
	    public void onDestroy() {
	    	 
	    }

	    @Override
	    public void onDataSetChanged() {
	    	// Clearing the flag makes a changed sort order, category or size take effect before
	    	// the cursor is reloaded.
	    	m_bSettingsLoaded = false;
	    	loadSettings();
	    	loadRecords();
	    }

	    @Override
	    public int getCount() {
	    	try {
		    	if(m_cursorContacts != null)
		    		return m_cursorContacts.getCount();
	    	} catch(Exception ex) {
	    		Log.e(TAG, "getCount()", ex);
	    	}
	    	return 0;
		}

	    @Override
	    public RemoteViews getViewAt(int position) {
	    	if(position == 0)
	    		Log.d(TAG, "WidgetContactsLargeRemoteViewsFactory.getViewAt(" + position + ") " + this);
	    	
	    	//Get a remote view
			RemoteViews views = new RemoteViews(m_cContext.getPackageName(), R.layout.widget_contact_large_item);
			Record      record  = null;
			Bundle      bundle  = new Bundle();
			
        	try {
        		if(!loadSettings()) {
        			Log.d(TAG, "getViewAt(" + position + ") failed, settings not loaded");
        			return null;
        		}
        			
	    		// The bounds check runs before the move; moveToPosition returning false is only
	    		// logged and leaves the row blank.
	    		if(position >= 0 && position < getCount() &&
	    		   (position == 0 ? m_cursorContacts.moveToFirst() : m_cursorContacts.moveToPosition(position) ) ) {
	    			record = new Contact();
    				Record.loadRecordFromContact(getContext(), record, m_cursorContacts, false);
	    		}
	    		else if(position >= 0 && position < getCount())
					Log.d(TAG, "getViewAt() failed to move to record at position: " + position);
				
	    		if(record != null) {
	    			// Header rows put id -1 into their fill-in, so onReceive opens the list for
	    			// them; the data section and divider are hidden.
	    			if(record instanceof RecordHeader) {
	    				bundle.putInt(EXTRA_RECORD_TYPE, record.getType());
	    				bundle.putLong(EXTRA_RECORD_ID, -1);
	    				
	    				//Set the fillInIntent to associate with the specific list item
	    	            Intent fillInIntent = new Intent();
	    	            fillInIntent.putExtras(bundle);
	    	            views.setOnClickFillInIntent(R.id.linearLayoutEntry, fillInIntent);
	    			    				
	    				views.setViewVisibility(R.id.textViewTitle,   View.VISIBLE);
		        		views.setViewVisibility(R.id.linearLayoutData, View.GONE);
		        		views.setViewVisibility(R.id.divider,          View.GONE);

		        		views.setTextViewText(R.id.textViewTitle,  ((RecordHeader) record).sName);
		        		
		        		WidgetContactsLarge.setRemoteViewTextSize(views, R.id.textViewTitle, TypedValue.COMPLEX_UNIT_SP, m_iHeaderSizeSP);
	    			} 
	    			else {
	    				bundle.putInt(EXTRA_RECORD_TYPE, record.getType());
	    				bundle.putLong(EXTRA_RECORD_ID, record.m_lID);
	    				
	    				//Set the fillInIntent to associate with the specific list item
	    	            Intent fillInIntent = new Intent();
	    	            fillInIntent.putExtras(bundle);
	        		    views.setOnClickFillInIntent(R.id.linearLayoutEntry, fillInIntent);
	        		    
	        		    // The bundle is reused; the row-body fill-in was already built before the
	        		    // location is added, so only the map icon's fill-in carries it.
	        		    bundle.putInt(EXTRA_RECORD_TYPE, record.getType());
	        		    bundle.putLong(EXTRA_RECORD_ID, record.m_lID);
	        		    if(record.sLocation != null && record.sLocation.length() > 0)
	        		    	bundle.putString(EXTRA_MAP_LOCATION, record.sLocation);

	        			//Set the fillInIntent to associate with the specific list item
	    	            fillInIntent = new Intent();
	    	            fillInIntent.putExtras(bundle);
	        		    views.setOnClickFillInIntent(R.id.image_map, fillInIntent);

	        		    views.setViewVisibility(R.id.textViewTitle,            View.GONE);
	        		    views.setViewVisibility(R.id.linearLayoutData,         View.VISIBLE);

						// The same bitmap goes to all three image views. On the v4 interface,
						// display size id 2 shows the larger one and any other id shows the small
						// one; without v4 the layout's own visibility stays.
						Bitmap categoryBitmap = WidgetHelper.getCategoryLineBitmap(getContext(), record.sCategory, m_hashCategoryInfo, m_dm, m_iDisplaySizeID);
						views.setImageViewBitmap(R.id.imageViewCategoryLines, categoryBitmap);
						views.setImageViewBitmap(R.id.imageViewCategoryLinesNewInterface, categoryBitmap);
						views.setImageViewBitmap(R.id.imageViewCategoryLinesNewInterfaceSmall, categoryBitmap);
						if(App.useInterfaceV4OrHigher(getContext())) {
							views.setViewVisibility(R.id.imageViewCategoryLines, View.GONE);
							views.setViewVisibility(R.id.imageViewCategoryLinesNewInterface, m_iDisplaySizeID == 2 ? View.VISIBLE : View.GONE);
							views.setViewVisibility(R.id.imageViewCategoryLinesNewInterfaceSmall, m_iDisplaySizeID != 2 ? View.VISIBLE : View.GONE);
						}

						views.setViewVisibility(R.id.image_map,				  
	        								    record.sLocation != null && record.sLocation.length() > 0 ? View.VISIBLE : View.GONE);
	        			
	        		    //Set entry text sizes
	        		    WidgetContactsLarge.setRemoteViewTextSize(views, R.id.textViewName,         TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeSP);
	        		    WidgetContactsLarge.setRemoteViewTextSize(views, R.id.textViewLine1Right,   TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeSP);
	        		    WidgetContactsLarge.setRemoteViewTextSize(views, R.id.textViewLine2Left,    TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeLine2SP);
	        		    WidgetContactsLarge.setRemoteViewTextSize(views, R.id.textViewLine2Right,   TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeLine2SP);
	        		    
	        		    if(record instanceof Contact) {
	        		    	String sName    = null;
	        		    	String sLine1R  = ((Contact) record).sPhone;
	        		    	String sLine2L  = ((Contact) record).sCompany;
	        		    	String sLine2R  = ((Contact) record).sEmail;

	        		    	// Masking replaces all four fields and skips name formatting entirely.
	        		    	if(record.bPrivate && m_bMaskPrivate == true) {
		        		    	sName    = PRIVACY_MASK;
		        		    	sLine1R  = PRIVACY_MASK;
		        		    	sLine2L  = PRIVACY_MASK;
		        		    	sLine2R  = PRIVACY_MASK;
	        		    	}
	        		    	else {
		        		    	// Sort order 1 example: last "Last" and first "First" give "Last,
		        		    	// First"; with a null last name the result is just "First".
		        		    	if(m_iSortOrderID == 1) {
		        		    		//Last Name, First Name
		        		    			   sName  = ((Contact) record).sLastName;
		        		    			   if(sName == null)
		        		    				   sName = "";
		        		    			   if(((Contact) record).sFirstName != null && ((Contact) record).sFirstName.length() > 0) {
		        		    				   if(sName.length() > 0)
		        		    					   sName += ", ";
		        		    				   sName += ((Contact) record).sFirstName;
		        		    			   }		        		    		
		        		    	}
		        		    	else if(m_iSortOrderID == 7)
		        		    		//FileAs
		        		    		sName = ((Contact) record).sFileAs;
		        		    	else if(m_iSortOrderID == 5)
		        		    		//Nick Name
		        		    		sName = ((Contact) record).sNickName;
		        		    	else if(m_iSortOrderID == 4) {
		        		    		//First Name Last Name
		        		    		sName = ((Contact) record).sFirstName;
	        		    			// Sort order 4 example: "First" and "Last" give "First Last";
	        		    			// an empty last name leaves only the first name.
	        		    			if(sName == null)
	        		    				sName = "";
	        		    			if(((Contact) record).sLastName != null && ((Contact) record).sLastName.length() > 0) {
	        		    				if(sName.length() > 0)
	        		    					sName += " ";
	        		    				sName += ((Contact) record).sLastName;
	        		    			}
		        		    	}
		        		    	else if(m_iSortOrderID == 3) {
		        		    		//Company, Last, First
		        		    		sLine2L      = ((Contact) record).sLastName;
		        		    		// Sort order 3 puts the company on the name line and "Last,
		        		    		// First" on line two. If the company is empty, the person's
		        		    		// name moves up and line two becomes "".
		        		    		if(sLine2L == null)
		        		    			sLine2L = "";
		        		    		if(((Contact) record).sFirstName != null && ((Contact) record).sFirstName.length() > 0) {
		        		    			if(sLine2L.length() > 0)
		        		    				sLine2L += ", ";
		        		    			sLine2L += ((Contact) record).sFirstName;
		        		    		}
		        		    		sName = ((Contact) record).sCompany;
		        		    		if(sName == null || sName.length() == 0) {
		        		    			sName   = sLine2L;
		        		    			sLine2L = "";
		        		    		}
		        		    			
		        		    		if(sName == null)
		        		    			sName = "";
		        		    	}
	        		    		
		    					//If something didn't get put in the name field
		    					//default it to the full name of the record
		    		    		if(sName == null || sName.trim().length() == 0)
		    		    			sName = record.sName;
	        		    	}

	        		    	views.setTextViewText(R.id.textViewName,       sName);
	        	    
	        		    	views.setTextViewText(R.id.textViewLine1Right, sLine1R);
	        		    	views.setTextViewText(R.id.textViewLine2Left,  sLine2L);
	        		    	views.setTextViewText(R.id.textViewLine2Right, sLine2R);
	        		    	
	        		    	//Show the name and hide the divider
			        		views.setViewVisibility(R.id.textViewName,     View.VISIBLE);
			        		views.setViewVisibility(R.id.divider,          View.GONE);
	        		    }
	        		    else
	        		    	Log.d(TAG, "getViewAt(" + position + ") failed, not a valid record type (" + record.toString() + ")");
	    			}
	    		}
	    		else
	    			Log.d(TAG, "No record at position: " + position);
            } catch (Exception ex) {
            	Log.e(TAG, "getViewAt()", ex);
            }

            return views;
	    }
	    
	    private Context getContext() {
	    	return m_cContext;
	    }

	    /**
	     * Closes the previous cursor before replacing it. A new cursor is opened only when the
	     * database state allows it, and the category map is refreshed whenever App.DB exists.
	     */
	    protected void loadRecords() {
	    	try {
	        	Log.d(TAG, "WidgetContactsLargeRemoteViewsFactory.loadRecords()");
	        	
	        	loadSettings();
	        	
		    	if(m_cursorContacts != null) {
		    		m_cursorContacts.close();
					m_cursorContacts = null;
		    	}   		
		    	
	        	if(App.DB != null && DejaLink.isEncryptionValid() || !ClSqlDatabase.useEncryption(m_cContext))
	                m_cursorContacts  = App.DB.getContacts(ContactsListActivity.buildQueryInfo(getContext(), m_sCategoryFilter));
	    		else
	    			m_cursorContacts = null;
	        	
	        	if(App.DB != null)
	    			m_hashCategoryInfo = App.DB.getCategoryListMap(0, true, true);

	        	Log.d(TAG, "loadRecords() found " + m_cursorContacts.getCount() + " records");
	    	} catch(Exception ex) {
	    		Log.e(TAG, "WidgetContactsLargeRemoteViewsFactory.loadRecords()", ex);
	    	}
	    }

	    @Override
	    public RemoteViews getLoadingView() {
	        // Null tells the host to use its default loading view.
	        return null;
	    }

	    @Override
	    public int getViewTypeCount() {
	        // Header and contact rows share one layout and differ only by view visibility.
	        return 1;
	    }

	    @Override
	    public long getItemId(int position) {
	        // The position doubles as the id, which is why hasStableIds returns false.
	        return position;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return false;
	    }
	}
	
	//Header row in the widget list
	public static class RecordHeader extends Record {
		/**
		 * Returned by getType; -1 unless set by the caller.
		 */
		public int RecordType = -1;						

		@Override
		public int getType() {
		    return RecordType;
		}
	}
}
