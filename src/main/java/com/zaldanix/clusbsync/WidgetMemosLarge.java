/*
 * Puts a scrollable list of memos on the home screen. onReceive handles refresh broadcasts by
 * calling onUpdate, which it skips while a USB sync runs; it also handles list-row clicks, which
 * open a map, a single memo or the memos list. onUpdateNew builds each widget's RemoteViews and
 * links the header buttons to activities. It binds the list to the nested RemoteViewsService and
 * sets a broadcast template that routes row clicks back to onReceive. The nested factory re-reads
 * settings and re-queries a memo cursor in each onDataSetChanged, and getViewAt turns cursor rows
 * into list rows. Resizes are recorded, and a refresh is broadcast only when the width in squares
 * changes.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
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

import com.zaldanix.clusbsync.activities.memos.MemoViewActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.settings.MemosOptionsActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * The provider has no instance fields, so nothing carries over between broadcasts. All per-list
 * state lives in the nested factory.
 */
public class WidgetMemosLarge extends AppWidgetProvider
{
    public static final    String TAG                                  = "WidgetMemosLarge";
    /**
     * Sent by updateWidget. onReceive compares it case-sensitively, but compares the system update
     * action ignoring case.
     */
    public static final    String ACTION_REFRESH                       = "REFRESH";
    /**
     * Action of the list's pending-intent template. Each row's fill-in intent adds the record type
     * and ID before the broadcast reaches onReceive.
     */
    public static final    String ACTION_LISTITEMCLICKED               = "LISTITEMCLICKED";
    /**
     * Passed to DejaLink.loadDisplaySize in getWidgetSettings to read this widget's display-size
     * choice.
     */
    public static final    String PREF_KEY_DISPLAY_SIZE                = "widgetMemosLargeDisplaySize";
    public static final    String EXTRA_RECORD_TYPE                    = "extraRecordType";
    public static final    String EXTRA_RECORD_ID                      = "extraRecordID";
    public static final    String EXTRA_MAP_LOCATION                    = "extraMapLocation";
    
    /**
     * Used only as data on the search and add intents. PendingIntent matching ignores extras, and
     * both intents share request code 0 and the same target, so the different data paths
     * ".../search" and ".../add" keep them from collapsing into one pending intent.
     */
    private static final   Uri Uri_WidgetMemos                         = Uri.parse("content://com.zaldanix.clusb/widgetmemos");
    private static final   String[] FIELDS                             = {"_id", "NAME", "CATEGORY"};
    private static final   String FIELD_ID                             = "_id";
    private static final   String FIELD_NAME                           = "NAME";
    private static final   String FIELD_CATEGORY                       = "CATEGORY";
    /**
     * Shown instead of a private memo's subject when the maskPrivate preference is 1.
     */
    private static final    String PRIVACY_MASK                         = "*****";

    /**
     * Any exception is logged and swallowed, so a bad broadcast never crashes the receiver
     * process.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            Log.logIntent(intent, TAG + ".onReceive() " + getClass().getName());
            
            // super.onReceive dispatches the standard widget actions, such as options changes, to
            // the overridden callbacks before the custom actions below are checked.
            super.onReceive(context, intent);
            
            // A broadcast with no action throws here. It ends in the outer catch and is only
            // logged.
            if (intent.getAction().equals(ACTION_REFRESH) || intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
            {
                try
                {
                    // While a USB sync runs, the widget is left as drawn so that the database is
                    // not opened during the sync.
                    if (App.isUSBSyncing(context) == false)
                    {
                        ComponentName componentName = new ComponentName(context, getClass());
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        // Takes every instance of this provider, not just the IDs carried by the
                        // intent, so one refresh redraws all of them.
                        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
                        
                        onUpdate(context, appWidgetManager, ids);
                    }
                    else Log.d(TAG, "Ignoring refresh, usb sync is running");
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "onReceive() refreshing widget", ex);
                }
            }
            else if (intent.getAction().equals(ACTION_LISTITEMCLICKED))
            {
                Intent    cIntent      = null;
                // A missing extra gives -1 for both the type and the ID, which lands in the "no
                // record" branch below.
                int       iRecordType  = intent.getIntExtra(EXTRA_RECORD_TYPE, -1);
                long      lRecordID    = intent.getLongExtra(EXTRA_RECORD_ID, -1);
                String    sLocationURL = intent.getStringExtra(EXTRA_MAP_LOCATION);
                
                // ID -1 means no specific record. Only type 4 has an action here, which opens the
                // memos list; any other type does nothing.
                if (lRecordID == -1)
                {
                    // Record type 4 is a memo
                    if (iRecordType == 4) cIntent = MemosListActivity.getLaunchIntent(context);

                    if (cIntent != null)
                    {
                        // NEW_TASK is required when an activity is started from a receiver's
                        // context rather than from an activity.
                        cIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(cIntent);
                    }
                }
                else
                {
                    // A non-empty map location takes priority over the record type, so such a row
                    // opens the map instead of the memo.
                    if (sLocationURL != null && sLocationURL.length() > 0)
                    {
                        cIntent = App.getMapIntent(context, sLocationURL);
                    }
                    else if (iRecordType == 4)
                    {
                        // Build up the memo view intent and start it
                        cIntent = new Intent(context, MemoViewActivity.class);
                        cIntent.setAction(Intent.ACTION_VIEW);
                        // For record ID 42 the data becomes Memos.CONTENT_URI followed by "/42",
                        // which MemoViewActivity receives with ACTION_VIEW.
                        cIntent.setData(Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(lRecordID)));
                    }
                    
                    if (cIntent != null)
                    {
                        // The OR keeps any flags that getMapIntent already set, unlike the plain
                        // setFlags in the branch above.
                        cIntent.setFlags(cIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(cIntent);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onReceive()", ex);
        }
    }

    /**
     * Joins the IDs for the log, so {3, 7} gives "3, 7". Widgets are drawn only when use40Style
     * passes; on older SDKs this method draws nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
            // Build a list of ids for logging
            String sIDList = "";
            if (appWidgetIds != null)
            {
                for (int iID : appWidgetIds)
                {
                    if (sIDList.length() > 0) sIDList += ", ";
                    sIDList += iID;
                }
            }
            Log.d(TAG, "onUpdate() " + sIDList);
            
            if (use40Style())
            {
                onUpdateNew(context, appWidgetManager, appWidgetIds);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onUpdate()", ex);
        }
    }
    
    /**
     * Returns at once for a null or empty array. Otherwise it builds a fresh RemoteViews for each
     * ID and pushes it before the list data is refreshed.
     */
    public void onUpdateNew(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        if (appWidgetIds == null)            return;
        if (appWidgetIds.length < 1)         return;

        // Lets App.initialize run before App.DB and the encryption state are checked for the
        // locked banner further down.
        loadSettings(context);

        Log.d(TAG, "onUpdateNew() START");
        
        for (int appWidgetID : appWidgetIds)
        {
            Log.d(TAG, "onUpdateNew(" + appWidgetID + ") " + getClass().getName());
            // Uses the large Today layout. The date view is hidden and the header title is set to
            // "Memos".
            int widgetLayout = R.layout.widget_today_large;
            RemoteViews views = new RemoteViews(context.getPackageName(), widgetLayout);
            
            ///////////////////////////////////////////////////////////////
            // Hook up the clicks on the widget                          //
            ///////////////////////////////////////////////////////////////
            
            if (App.useInterfaceV4OrHigher(context))
            {
                views.setInt(R.id.LayoutTop,   "setBackgroundResource",  R.drawable.widget_background_top_newinterface);
                views.setImageViewResource(R.id.type_image, Icons.getMemoIcon(context, Icons.IconType.Main));
            }
            // The text is always set, but whether it shows is decided by the encryption check
            // below.
            views.setTextViewText(R.id.db_locked, context.getString(R.string.database_is_locked));
            
            // The next statement hides this title when the widget is 1 or 2 squares wide. A width
            // of 0, meaning unknown, keeps it visible.
            views.setTextViewText(R.id.text_dayofweek,      context.getString(R.string.Memos));
            views.setViewVisibility(R.id.text_date, View.GONE);
            
            // Based on the width move the text where it belongs
            if (WidgetHelper.getWidgetWidthInSquares(context, appWidgetID) > 0 && WidgetHelper.getWidgetWidthInSquares(context, appWidgetID) <= 2) views.setViewVisibility(R.id.text_dayofweek, View.GONE);
            else                                                                                                    views.setViewVisibility(R.id.text_dayofweek, View.VISIBLE);
            
            // Hook up the list to the remote views service
            Intent cIntentService = new Intent(context, WidgetMemosLargeRemoteViewService.class);
            // The service reads this ID to build a factory for this particular widget.
            cIntentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            // Encoding the intent, extras included, into its own data makes each widget's adapter
            // intent distinct. Without it, filterEquals would treat them as equal and the system
            // would share one factory across widgets.
            cIntentService.setData(Uri.parse(cIntentService.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.listViewRecords, cIntentService);
            // The empty view appears whenever the factory's getCount returns 0, for example when
            // no cursor could be opened.
            views.setEmptyView(R.id.listViewRecords, R.id.empty_view);
            
            // Create an Intent to launch the memos list
            views.setOnClickPendingIntent(R.id.LayoutTop, PendingIntent.getActivity(context, 0, MemosListActivity.getLaunchIntent(context), PendingIntent.FLAG_IMMUTABLE));
            
            // This broadcast targets this class, so row clicks come back through onReceive as
            // ACTION_LISTITEMCLICKED.
            Intent cIntentBroadcast = new Intent(context, WidgetMemosLarge.class);
            cIntentBroadcast.setAction(ACTION_LISTITEMCLICKED);
            cIntentBroadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Same data-from-URI step as for the service intent. It keeps the template intent
            // distinct by its extras.
            cIntentBroadcast.setData(Uri.parse(cIntentBroadcast.toUri(Intent.URI_INTENT_SCHEME)));
            // FLAG_MUTABLE is needed so that each row's fill-in intent can add its extras.
            // FLAG_UPDATE_CURRENT replaces the extras of any existing matching pending intent.
            views.setPendingIntentTemplate(R.id.listViewRecords, PendingIntent.getBroadcast(context, 0, cIntentBroadcast, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            
            Intent cIntentSearch = MemosListActivity.getLaunchIntent(context);
            cIntentSearch.setAction(Intent.ACTION_VIEW);
            cIntentSearch.setData(Uri.withAppendedPath(Uri_WidgetMemos, "search"));
            // This extra tells MemosListActivity to open in search mode. The add button uses
            // extraLaunchAdd in the same way.
            cIntentSearch.putExtra("extraLaunchSearch", true);
            cIntentSearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            views.setOnClickPendingIntent(R.id.ImageViewSearch, PendingIntent.getActivity(context, 0, cIntentSearch, PendingIntent.FLAG_IMMUTABLE));
            
            Intent cIntentAdd = MemosListActivity.getLaunchIntent(context);
            cIntentAdd.setData(Uri.withAppendedPath(Uri_WidgetMemos, "add"));
            cIntentAdd.putExtra("extraLaunchAdd", true);
            cIntentAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            views.setOnClickPendingIntent(R.id.ImageViewAdd, PendingIntent.getActivity(context, 0, cIntentAdd, PendingIntent.FLAG_IMMUTABLE));

            Intent cIntentOptions = new Intent(context, MemosOptionsActivity.class);
            views.setOnClickPendingIntent(R.id.ImageViewMore, PendingIntent.getActivity(context, 0, cIntentOptions, PendingIntent.FLAG_IMMUTABLE));
            // The options button is hidden on widgets 1 to 3 squares wide: width 3 gives GONE,
            // while 4 or an unknown width of 0 gives VISIBLE.
            if (WidgetHelper.getWidgetWidthInSquares(context, appWidgetID) > 0 && WidgetHelper.getWidgetWidthInSquares(context, appWidgetID) < 4) views.setViewVisibility(R.id.ImageViewMore, View.GONE);
            else views.setViewVisibility(R.id.ImageViewMore, View.VISIBLE);
            
            // Bottom bar will always go to the memos list
            views.setOnClickPendingIntent(R.id.LayoutBottom, PendingIntent.getActivity(context, 0, MemosListActivity.getLaunchIntent(context), PendingIntent.FLAG_IMMUTABLE));
            
            // Only show the encrypted warning if the DB is needed but not found
            if ((App.DB == null || DejaLink.isEncryptionValid() == false) &&
                ClSqlDatabase.useEncryption(context)
               )
            {
                // The banner shows only when encryption is enabled and either the database is not
                // open or the key check fails. loadRecords uses the same condition to leave the
                // list without a cursor.
                views.setViewVisibility(R.id.db_locked, View.VISIBLE);
            }
            else views.setViewVisibility(R.id.db_locked, View.GONE);
            
            // The layout must be pushed before the data notification, so the adapter binding and
            // template exist when the factory reloads.
            appWidgetManager.updateAppWidget(appWidgetID, views);

            // This will result in onDataSetChanged() callback
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listViewRecords);
        }
        
        Log.d(TAG, "onUpdateNew() DONE");
    }

    /**
     * Bolds the whole string from 0 to its length. An empty string gives a zero-length span, and
     * null throws.
     */
    private static Spannable getBoldSpannable(String sText)
    {
        SpannableString spannable = new SpannableString(sText);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, sText.length(), 0);
        return spannable;
    }

    /** Bold text for the old interface, plain text otherwise */
    private static Spannable getSpannable(Context context, String sText)
    {
        if (App.useInterfaceV4OrHigher(context) == false) return getBoldSpannable(sText);
        return new SpannableString(sText);
    }

    /**
     * Its only effect is to let App.initialize run. The method stores nothing and returns nothing,
     * and failures are only logged.
     */
    protected void loadSettings(Context context)
    {
        // Don't try and open the database if we're syncing
        if (App.isUSBSyncing(context))
        {
            Log.d(TAG, "loadSettings() usb sync is running, ignoring");
            return;
        }

        try
        {
            // The && short-circuits, so the encryption check runs only after the database opened
            // successfully.
            if (App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success &&
                DejaLink.isEncryptionValid()
               )
            {
                ClSqlDatabase database = App.DB;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "loadSettings()", ex);
        }
    }

    /**
     * Bound by the system for each adapter intent from onUpdateNew. It passes the application
     * context so the factory does not keep a reference to the service.
     */
    public static class WidgetMemosLargeRemoteViewService extends RemoteViewsService
    {
        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent)
        {
            Log.d(TAG, "WidgetMemosLargeRemoteViewService().onGetViewFactory()");
            return new WidgetMemosLargeRemoteViewsFactory(this.getApplicationContext(), intent);
        }
    }

    /**
     * A Record whose type is an assignable field. getType returns that field, which is -1 until it
     * is set.
     */
    public static class RecordHeader extends Record
    {
        public int       RecordType  = -1;
        
        /** Get the record item type */
        @Override 
        public int getType() { return RecordType; }
    };    
    
    /**
     * The host calls the constructor, then onCreate, then onDataSetChanged (after each
     * notifyAppWidgetViewDataChanged), then getCount and getViewAt for each visible row. Settings
     * and the cursor are cached in fields between these calls.
     */
    public static class WidgetMemosLargeRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
    {
        protected Context                                      m_cContext            = null;
        /**
         * Taken from the service intent's extra. It is INVALID_APPWIDGET_ID when the extra is
         * missing.
         */
        protected long                                         m_lWidgetID           = 0;
        protected boolean                                      m_bMaskPrivate        = false;
        /**
         * Filled by loadRecords and used by getViewAt to draw each row's category lines. It stays
         * null until the database is open.
         */
        protected Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo   = null;
        /**
         * "*" is used until a stored widgetCategoryMemo preference replaces it in loadSettings.
         */
        protected String                                       m_sCategoryFilter     = "*";
        protected DisplayMetrics                               m_dm                  = null;
        /**
         * Selects the text sizes through WidgetHelper. On the V4 interface a value of 2 also picks
         * the larger category icon.
         */
        protected int                                          m_iDisplaySizeID      = 0;
        protected int                                          m_iHeaderSizeSP       = 0;
        protected int                                          m_iEntrySizeSP        = 0;
        protected int                                          m_iEntrySizeLine2SP   = 0;
        /**
         * Caches a successful loadSettings. onDataSetChanged clears it so that changed preferences
         * take effect.
         */
        protected boolean                                      m_bSettingsLoaded     = false;
        /**
         * Owned by this factory. loadRecords closes the old cursor before it queries again.
         */
        protected Cursor                                       m_cursorMemos            = null;
                
        public WidgetMemosLargeRemoteViewsFactory(Context context, Intent intent)
        {
            try
            {
                Log.d(TAG, "WidgetMemosLargeRemoteViewsFactory()");
                Log.logIntent(intent, "WidgetMemosLargeRemoteViewsFactory() intent");
                
                m_cContext  = context;
                // The int extra is widened to long. A missing extra stores INVALID_APPWIDGET_ID.
                m_lWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            
                Log.d(TAG, "WidgetID: " + m_lWidgetID);
                
                // This may return false during a USB sync. The flag then stays false, and
                // getViewAt or onDataSetChanged tries again.
                loadSettings();
                
                m_dm = App.getDisplayMetrics(m_cContext);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "WidgetMemosLargeRemoteViewsFactory()", ex);
            }
        }

        /**
         * Returns false only during a USB sync. If the database doesn't open, it still marks
         * settings as loaded, keeping the defaults: category "*", display size 0, no masking.
         */
        protected boolean loadSettings()
        {
            if (m_bSettingsLoaded) return true;

            // Don't try and open the database if we're syncing
            if (App.isUSBSyncing(m_cContext))
            {
                Log.d(TAG, "loadSettings() usb sync is running, ignoring");
                return false;
            }
            
            ContentValues values = null;
            if (App.initialize(m_cContext) == ClSqlDatabase.OpenDatabaseResult.Success &&
                DejaLink.isEncryptionValid()
               )
            {
                values = getWidgetSettings(getContext());
                if (values != null)
                {
                    m_sCategoryFilter   = values.getAsString("widgetCategoryMemo");
                    // The display size from getWidgetSettings comes from DejaLink.loadDisplaySize
                    // under this widget's preference key.
                    m_iDisplaySizeID    = values.getAsInteger("displaySize");
                    // Masking is on only when the stored value is exactly 1.
                    m_bMaskPrivate      = App.getPrefLong(getContext(), "maskPrivate") == 1;
                }
                else Log.d(TAG, "loadSettings() failed, unable to load widget settings");
            }
            
            // These run even when the settings could not be read, so the text sizes are always
            // derived from the current display size ID, 0 by default.
            m_iHeaderSizeSP     = WidgetHelper.getHeaderSizeSP(m_iDisplaySizeID);
            m_iEntrySizeSP      = WidgetHelper.getEntrySizeSP(m_iDisplaySizeID);
            m_iEntrySizeLine2SP = WidgetHelper.getEntrySizeLine2SP(m_iDisplaySizeID);
            
            m_bSettingsLoaded = true;
            return true;
        }
        
        /**
         * This only tries to open the database. Rows are loaded in onDataSetChanged, which the
         * host calls after onCreate.
         */
        @Override
        public void onCreate()
        {
            try
            {
                // Don't try and open the database if we're syncing
                if (App.isUSBSyncing(m_cContext))
                {
                    Log.d(TAG, "onCreate() usb sync is running, ignoring");
                    return;
                }
                
                if (App.initialize(m_cContext) == ClSqlDatabase.OpenDatabaseResult.Success &&
                    DejaLink.isEncryptionValid()
                   )
                {
                    Log.d(TAG, "onCreate() loaded");
                }
                else Log.d(TAG, "onCreate() failed, App.initialize() failed or db not unencrypted");
            }
            catch (Exception ex)
            {
                Log.e(TAG, "onCreate()", ex);
            }
        }

        @Override
        public void onDataSetChanged()
        {
            // If the Data was changed reload our cursor
            m_bSettingsLoaded = false;
            // Settings are re-read before the query because loadRecords uses the category filter
            // they set.
            loadSettings();

            // Reload the records
            loadRecords();
        }

        @Override
        public void onDestroy() 
        {
        }

        /**
         * Returns 0 when there is no cursor, for example while the database is locked. The list's
         * empty view then shows.
         */
        @Override
        public int getCount()
        {
            int count = 0;
            
            try 
            {
                if (m_cursorMemos != null) count = m_cursorMemos.getCount();
            } 
            catch(Exception ex)
            {
                Log.e(TAG, "getCount()", ex);
                count = 0;  //... but just in case
            }
            
            return count;
        }

        @Override
        public int getViewTypeCount()
        {
            // Every row uses the single widget_memo_large_item layout.
            return 1;
        }
        
        @Override
        public RemoteViews getLoadingView()
        {
            // No custom loading view
            return null;
        }
    
        @Override
        public RemoteViews getViewAt(int position)
        {
            // Only row 0 is logged, to avoid one log line per row on each scroll.
            if (position == 0) Log.d(TAG, "WidgetMemosLargeRemoteViewsFactory.getViewAt(" + position + ") " + this);
            
            // Initialize
            RemoteViews     remoteView    = new RemoteViews(m_cContext.getPackageName(), R.layout.widget_memo_large_item);
            boolean         bLoadSuccess  = false;
            Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            boolean         bPrivate      = false;
            String          sSubject      = null;
            String          sCategory     = null;
            String          sNote         = null;
            long            lID           = 0;
            
            Bundle extras = new Bundle();
            
            try
            {
                // Make sure settings are loaded
                if (loadSettings() == false)
                {
                    Log.d(TAG, "getViewAt(" + position + ") failed, settings not loaded");
                    return null;
                }
                
                // The bounds check against getCount covers both a null cursor and a position left
                // over from an older, longer cursor.
                if (position >= 0 && position < getCount())
                {
                    if (position == 0) bLoadSuccess = m_cursorMemos.moveToFirst();
                    else               bLoadSuccess = m_cursorMemos.moveToPosition(position);

                    // Only load if we got a good move
                    if (bLoadSuccess)
                    {
                        // Columns 0, 1, 2, 5 and 9 must match the column order of the cursor from
                        // App.DB.getMemos. Column 5 equal to 1 marks the memo private.
                        lID      = m_cursorMemos.getLong(0);
                        sSubject = m_cursorMemos.getString(1);
                        sCategory = m_cursorMemos.getString(2);
                        
                        bPrivate = false;
                        if (m_cursorMemos.getLong(5) == 1) bPrivate = true;
                        
                        sNote = m_cursorMemos.getString(9);
                        if (sNote != null) sNote = sNote.trim();
                        // The note is trimmed first and then cut to 200 characters, so a
                        // 350-character note shows its first 200.
                        if (sNote != null && sNote.length() > 200) sNote = sNote.substring(0, 200);
                    }
                    else Log.d(TAG, "getViewAt() failed to move to record at position: " + position);
                }
                
                if (bLoadSuccess)
                {
                    // Record type 4 is a memo
                    extras.putInt(EXTRA_RECORD_TYPE, 4);
                    extras.putLong(EXTRA_RECORD_ID, lID);
                    
                    Intent cIntentClick = new Intent();
                    cIntentClick.putExtras(extras);
                    remoteView.setOnClickFillInIntent(R.id.linearLayoutEntry, cIntentClick);
                    
                    remoteView.setViewVisibility(R.id.textViewTitle, View.GONE);
                    remoteView.setViewVisibility(R.id.linearLayoutData, View.VISIBLE);

                    // One bitmap is set on all three image views, and the visibility settings
                    // below choose which one shows.
                    Bitmap bitmapCategoryLines = WidgetHelper.getCategoryLineBitmap(getContext(), sCategory, m_hashCategoryInfo, m_dm, m_iDisplaySizeID);
                    remoteView.setImageViewBitmap(R.id.imageViewCategoryLines,             bitmapCategoryLines);
                    remoteView.setImageViewBitmap(R.id.imageViewCategoryLinesNewInterface, bitmapCategoryLines);
                    remoteView.setImageViewBitmap(R.id.imageViewCategoryLinesNewInterfaceSmall, bitmapCategoryLines);
                    
                    // On the V4 interface, display size 2 shows the large category icon and any
                    // other size shows the small one. Otherwise the layout's own visibility is
                    // left unchanged.
                    if (App.useInterfaceV4OrHigher(getContext()))
                    {
                        remoteView.setViewVisibility(R.id.imageViewCategoryLines,              View.GONE);
                        
                        // Show the correct icon based on the widget setting
                        remoteView.setViewVisibility(R.id.imageViewCategoryLinesNewInterface,      (( m_iDisplaySizeID == 2) ? View.VISIBLE : View.GONE));
                        remoteView.setViewVisibility(R.id.imageViewCategoryLinesNewInterfaceSmall, ((m_iDisplaySizeID != 2) ? View.VISIBLE : View.GONE));
                    }
                    
                    // Sizes apply only on API 16 or higher. On older versions the layout's sizes
                    // stay.
                    WidgetMemosLarge.setRemoteViewTextSize(remoteView, R.id.textViewName, TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeSP);                    
                    WidgetMemosLarge.setRemoteViewTextSize(remoteView, R.id.textViewNote, TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeLine2SP);                    
                    
                    // Record Items
                    String sName = sSubject;
                    // The subject is masked only when the row is private and masking is switched
                    // on.
                    if (bPrivate && m_bMaskPrivate) sName = PRIVACY_MASK;
                    
                    remoteView.setTextViewText(R.id.textViewName, sName);
                    remoteView.setTextViewText(R.id.textViewNote, sNote);

                    remoteView.setViewVisibility(R.id.textViewName,        View.VISIBLE);
                    remoteView.setViewVisibility(R.id.textViewNote,        View.VISIBLE);
                    remoteView.setViewVisibility(R.id.divider, View.GONE);
                }
                else
                {
                    // The row is returned with only the layout's defaults and no click intent.
                    Log.d(TAG, "getViewAt() failed to move to record");
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "getViewAt()", ex);
            }
            
            // Also reached after an exception, so the row may be only partly filled.
            return remoteView;
        }

        private Context getContext() { return m_cContext; }
    
        /**
         * This is the only place the cursor and category map are replaced, and exceptions are only
         * logged, leaving the cursor null or the previous map in place.
         */
        protected void loadRecords()
        {
            try
            {
                Log.d(TAG, "WidgetMemosLargeRemoteViewsFactory.loadRecords()");
                
                // Make sure settings are loaded
                loadSettings();
                
                if (m_cursorMemos != null)
                {
                    // The old cursor is closed and cleared first, so a failed query leaves the
                    // list empty rather than on a closed cursor.
                    m_cursorMemos.close();
                    m_cursorMemos = null;
                }
                
                // Only query when the database is available or encryption is not in use
                if ((App.DB == null || DejaLink.isEncryptionValid() == false) && 
                    ClSqlDatabase.useEncryption(m_cContext) == true
                   )
                {
                    m_cursorMemos = null;
                }
                else m_cursorMemos = App.DB.getMemos(MemosListActivity.buildQueryInfo(getContext(), m_sCategoryFilter));
                
                // Refreshed whenever the database is open, even if the memo query was skipped.
                if (App.DB != null) m_hashCategoryInfo = App.DB.getCategoryListMap(0, true, true);
                    
                Log.d(TAG, "loadRecords() found " + (m_cursorMemos != null ? m_cursorMemos.getCount() : 0) + " records");
            }
            catch (Exception ex)
            {
                Log.e(TAG, "WidgetMemosLargeRemoteViewsFactory.loadRecords()", ex);
            }
        }
    
        @Override
        public long getItemId(int position)
        {
            // The position is used as the item id
            return position;
        }
    
        @Override
        public boolean hasStableIds()
        {
            return false;
        }
    }
    
    /**
     * True on API level 14 or higher, the only case in which onUpdate draws the widget.
     */
    protected static boolean use40Style()
    {
        return (App.GetSdkVersion() >= 14);
    }

    /**
     * Below API 16 the call does nothing, and the text keeps its layout size.
     */
    @SuppressLint("NewApi")
    protected static void setRemoteViewTextSize(RemoteViews remoteViews, int iViewID, int iUnits, float fTextSize)
    {
        if (App.GetSdkVersion() >= 16) setRemoteViewTextSize16(remoteViews, iViewID, iUnits, fTextSize);
    }
    
    // Only called on API 16 or higher
    protected static void setRemoteViewTextSize16(RemoteViews remoteViews, int iViewID, int iUnits, float fTextSize)
    {
        remoteViews.setTextViewTextSize(iViewID, iUnits, fTextSize);
    }

    /**
     * Sends an explicit REFRESH broadcast to this provider. onReceive then redraws every instance
     * unless a USB sync is running.
     */
    public static void updateWidget(Context context)
    {
        Intent intent = new Intent();
        intent.setClass(context, WidgetMemosLarge.class);
        intent.setAction(ACTION_REFRESH);
        context.sendBroadcast(intent);
    }
    
    /**
     * Returns null while App.DB is not open. Otherwise it reads the memo sort, category and
     * display-size preferences into one set of values; loadSettings uses it, and
     * isWidgetSettingsChanged compares against it.
     */
    public static ContentValues getWidgetSettings(Context context)
    {
        if (App.DB == null)
        {
            Log.d(TAG, "getWidgetSettings() failed, unable to load widget settings");
            return null;
        }
        
        ContentValues values = new ContentValues();

        // Load the values for the settings
        values.put("memoPrimarySort",            App.getPrefStr(context, "memoPrimarySort"));
        values.put("memoPrimarySortDirection",   App.getPrefStr(context, "memoPrimarySortDirection"));
        values.put("memoSecondarySort",          App.getPrefStr(context, "memoSecondarySort"));
        values.put("memoSecondarySortDirection", App.getPrefStr(context, "memoSecondarySortDirection"));
        values.put("widgetCategoryMemo",         App.getPrefStr(context, "widgetCategoryMemo"));
        values.put("displaySize",                DejaLink.loadDisplaySize(PREF_KEY_DISPLAY_SIZE));
        return values;
    }

    public static boolean isWidgetSettingsChanged(Context context, ContentValues valuesWidgetSettings)
    {
        // Compares the caller's earlier snapshot with a fresh read, which is null when the
        // database is closed.
        return WidgetHelper.isWidgetSettingsChanged(valuesWidgetSettings, getWidgetSettings(context));
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        // The width in squares is read before the new sizes are stored, so it can be compared
        // afterwards.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        
        // Save off the widget width in squares
        int iOldWidthSquared = WidgetHelper.getWidgetWidthInSquares(context, appWidgetId);
        
        // Only the sizes present in the bundle are stored. A missing key keeps the earlier stored
        // value.
        if (newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH))   WidgetHelper.setWidgetPref(context, appWidgetId, "widgetWidth",  newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        if (newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))  WidgetHelper.setWidgetPref(context, appWidgetId, "widgetHeight", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        
        // See if our squares changed, if so update the widget
        if (iOldWidthSquared != WidgetHelper.getWidgetWidthInSquares(context, appWidgetId))
        {
            updateWidget(context);
        }
    }
}
