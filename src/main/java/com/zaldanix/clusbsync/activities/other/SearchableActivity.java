/*
 * Handles search intents by showing matching records in a list, or by opening one record's view
 * screen directly. onCreate opens the app database. If that fails while encryption is in use, it
 * only sets up the view and asks for the password. Otherwise it handles a text search, a view
 * request or a voice search. A text search goes through showSearchQuery and updateSearch, which
 * start a worker thread; updateSearchBackground queries the database and posts
 * updateSearchForeground to m_handler, which binds the cursor to the list. List taps and view
 * intents build a content URI whose last segment is "recordType/itemId[/internalEventId]", and
 * onView decodes it to choose the view activity. m_bSearching and m_searchCancelSignal let onBack
 * cancel a search that is still running.
 */
package com.zaldanix.clusbsync.activities.other;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.SearchProvider;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseViewActivity;
import com.zaldanix.clusbsync.activities.history.HistoryViewActivity;
import com.zaldanix.clusbsync.activities.memos.MemoViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SearchableActivity extends BaseListActivity 
{
	private static final String TAG = "SearchableActivity";
	
	// Action used for voice search
    public static final String SEARCH_ACTION = "com.google.android.gms.actions.SEARCH_ACTION";

	/**
	 * Optional extras read in onCreate: a long search mode and a short primary record type, each
	 * overriding its default.
	 */
	public static final String EXTRA_SEARCH_MODE		= "INTENT_SEARCH_MODE";
	public static final String EXTRA_SEARCH_TYPE 		= "INTENT_SEARCH_TYPE";

    private SearchableCursorAdapter m_cAdapter 			= null;
    /**
     * The cursor currently bound to the list; onListItemClick moves it to the tapped position to
     * read the item's data string.
     */
    private Cursor m_cCursor 							= null;
    private String[] m_sFrom 							= null;
    private int[] m_iTo 								= null;
    private String m_sSearchText 						= null;
    private ClxSimpleDateFormat m_cDateFormatUTC 		= null;
    private ClxSimpleDateFormat m_cTimeFormatUTC 		= null;
    /**
     * Starts at 1, is replaced by the "searchMode" preference in onCreate, and is replaced again
     * by EXTRA_SEARCH_MODE when that extra is present.
     */
    private long m_lSearchMode 							= 1;
    private short m_iPrimarySearchType 					= 0;
    private String[] m_sCategoryFilter 					= null;
    /**
     * Set true on the worker thread when the query starts and false in updateSearchForeground;
     * onBack reads it to decide whether to cancel.
     */
    private boolean m_bSearching						= false;
    
    /**
     * A new signal is made for each updateSearch run, so onBack cancels only the latest search.
     */
    private CancellationSignal m_searchCancelSignal = null;
    
    @Override
	protected int getViewLayoutId()
	{
		return 0;
	}

	@Override
	protected int getEditLayoutId()
	{
		return 0;
	}

	/**
	 * Left empty: this list is filled only through updateSearch and its worker thread.
	 */
	@Override
	protected void refreshList(boolean bSort)
	{
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		// Both conditions must hold. If the database fails without encryption, the intent is still
		// handled, and updateSearch then returns early because App.DB is null.
		if(App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success && ClSqlDatabase.useEncryption(getContext()))
		{
			initializeView();
			verifyEncryptionPassword();
			return;
		}
        
		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		String searchAction = intent.getAction();
		
		m_cDateFormatUTC = ClxSimpleDateFormat.getDateFormat(this);
		m_cTimeFormatUTC = ClxSimpleDateFormat.getTimeFormat(this);
		m_cDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		m_cTimeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Default options
		m_iPrimarySearchType = (short)SearchProvider.FIRST_RECORD_TYPE_SEARCH;
		m_lSearchMode = App.getPrefLong(getContext(), "searchMode");
		m_sCategoryFilter = SearchProvider.CATEGORY_FILTER;
		
		if(null != intent)
		{	
			if(intent.hasExtra(EXTRA_SEARCH_MODE))
				m_lSearchMode = intent.getLongExtra(EXTRA_SEARCH_MODE, 1);
			if(intent.hasExtra(EXTRA_SEARCH_TYPE))
				m_iPrimarySearchType = intent.getShortExtra(EXTRA_SEARCH_TYPE, (short)0);
		}
			
		if(null != searchAction)
		{
			Log.d(TAG, "Action: " + searchAction);
			Log.logIntent(intent, "SearchableActivity.onCreate()");

			// ACTION_SEARCH runs a list search, ACTION_VIEW opens the record named by the data
			// URI, and SEARCH_ACTION runs the voice flow.
			if(searchAction.equalsIgnoreCase(Intent.ACTION_SEARCH))
			{
				String searchText = intent.getStringExtra(SearchManager.QUERY);
				Log.d(TAG, "Search Text: " + searchText);
				
				showSearchQuery(searchText);
			}
			else if(searchAction.equalsIgnoreCase(Intent.ACTION_VIEW))
			{
				Uri uri = intent.getData();
				onView(uri);
				// Finishes right after starting the view activity, so this screen does not stay
				// behind it.
				finish();
			}
			// Handle voice search
			else if(searchAction.equalsIgnoreCase(SEARCH_ACTION))
			{
				Log.logIntent(intent, "SearchableActivity.onCreate()");
				onVoiceSearch(intent);
			}
		}
    } // onCreate
    
	@Override
	protected void initializeView()
	{
		super.initializeView();
		setContentView(R.layout.search_list);
		
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		TitleBarHelper.addTitleBar(this, linearLayout, this, 44);		
	}
	
    private void updateSearchBackground()
    {
		Log.d(TAG, "updateSearchBackground() START");
		
		// Final needed for the thread runnable
		String[] sFrom = {"suggest_text_1", "suggest_text_2","suggest_icon_1", "multiCategory"};
		// Matches sFrom by position: each cursor column goes to the view at the same index. The
		// multiCategory column is drawn by SearchableViewBinder, not by plain text binding.
		int[] iTo      = {R.id.TextView01, R.id.TextView02, R.id.ImageViewPicture, R.id.CategoryLineViewCategory};
				
		try
		{
			m_bSearching = true;
			// Builds the list of record types to search from the primary type and the mode bits.
			short[] sArrayTypes = SearchProvider.getSearchTypes(m_iPrimarySearchType, m_lSearchMode);
			
			Cursor cursor = App.DB.searchDatabase(m_sSearchText, this, sArrayTypes, getLanguage(), m_sCategoryFilter, true, m_searchCancelSignal);
			cursor.getCount(); // Cursors are lazy, force reading it now in the background thread so the UI thread does not have to.
			Log.d(TAG, "updateSearchBackground() END");
			// The adapter must be set on the UI thread, so the loaded cursor is handed over
			// through m_handler.
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateSearchForeground(sFrom, iTo, cursor);
				}
			});
		}
		catch(Exception ex)
		{
			Log.e(TAG, "updateSearchBackground()", ex);
			// On any failure, nulls are still posted so the progress views are dismissed and
			// m_bSearching is reset.
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateSearchForeground(null, null, null);
				}
			});
		}
    } // updateSearchBackground
    
    private void updateSearchForeground(String[] sFrom, int[] iTo, Cursor cursor)
    {
		Log.d(TAG, "updateSearchForeground() START");
		dismissGenericProgress();
    	m_sFrom = sFrom;
    	m_iTo = iTo;
    	m_cCursor = cursor;
		setListAdapter(m_cAdapter = new SearchableCursorAdapter(this, R.layout.search_item, m_cCursor, m_sFrom, m_iTo));
		m_cAdapter.setViewBinder(new SearchableViewBinder());
		m_bSearching = false;
		showSearchProgress(false);
		Log.d(TAG, "updateSearchForeground() END");
    } // updateSearchForeground

	// Have the data thread run updateSearch to populate the data factoring in the user canceling the search
    private void updateSearch()
    {
		// Returns before the progress view is shown, so m_bSearching stays false and Back is not
		// intercepted.
		if(App.DB == null)
			return;
		
		// Set cancel signal
		m_searchCancelSignal = new CancellationSignal();
		
		showSearchProgress(true);
				
		// Start the thread to do work in the background
		Runnable runnable = new Runnable()
		{
			public void run()
	        {
				updateSearchBackground();
	        } // run
	    };
		// A plain thread runs the query; its only link back to the UI is the post in
		// updateSearchBackground.
		Thread thread = new Thread(runnable);
		thread.start();
    } // updateSearch
    
    private void updateSearchOld()
    {
		if(App.DB == null || m_sSearchText == null)
			return;
		
		short[] sArrayTypes = null;
		sArrayTypes = SearchProvider.getSearchTypes(m_iPrimarySearchType, m_lSearchMode);
		
		m_sFrom = new String[] {"suggest_text_1", "suggest_text_2","suggest_icon_1", "multiCategory"};
		m_iTo   = new int[]    {R.id.TextView01, R.id.TextView02, R.id.ImageViewPicture, R.id.CategoryLineViewCategory};
		m_cCursor = App.DB.searchDatabase(m_sSearchText, this, sArrayTypes, getLanguage(), m_sCategoryFilter, true);
		setListAdapter(m_cAdapter = new SearchableCursorAdapter(this, R.layout.search_item, m_cCursor, m_sFrom, m_iTo));
		m_cAdapter.setViewBinder(new SearchableViewBinder());
    } // updateSearchOld
    
    /**
     * SimpleCursorAdapter that adjusts the category colour line on each newly inflated row. Values
     * are bound by the default binding plus SearchableViewBinder.
     */
    private class SearchableCursorAdapter extends SimpleCursorAdapter
    {
    	protected DisplayMetrics m_dm = null;
    	
    	public SearchableCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
    	{
    		super(context, layout, c, from, to);
    		
    		// Cached once per adapter for the density conversion in newView.
    		m_dm = App.getDisplayMetrics(context);
    	}
    	
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) 
    	{
    		View view = super.newView(context, cursor, parent);
    		// Get the height of the lines so the CategoryLineView can be the same height
        	View linearLayoutLines = view.findViewById(R.id.linearLayoutLines);
        	// Unspecified specs measure the text-lines container at its natural height before any
        	// layout pass.
        	int iWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        	int iHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        	linearLayoutLines.measure(iWidthSpec, iHeightSpec);
        	int iHeight = linearLayoutLines.getMeasuredHeight();
 
        	// On the V4-or-later interface, the line keeps its layout height and gets a left
        	// margin of 2 dp (for example, density 3.0 gives 6 px). Otherwise, its height is
        	// forced to the measured text height so it spans both text rows.
        	if(App.useInterfaceV4OrHigher(getContext()))
        	{
	        	// Change the margin to make the color line smaller
	           	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
	           	layoutParams.leftMargin = (int)(2 * m_dm.density);
        	}
        	else
        	{
        		view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iHeight;        		
        	}
        	
        	return view;
        } // newView
    } // SearchableCursorAdapter
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	m_cCursor.moveToPosition(position);
    	// Uri.encode turns the slashes in the data string into %2F, so the whole string is one
    	// path segment. onView decodes that last segment and splits it again.
    	String sId = Uri.encode(m_cCursor.getString(3));
    	Uri uri = Uri.withAppendedPath(Uri.parse("content://com.zaldanix.clusbsync.SearchProvider/items/"), sId);
    	onView(uri);
    } // onListItemClick
      
    /** 
     * Returns the id of the first internal event for the given event. If the event is not yet in the
     * internal events table it is added there first.
     * @param lEventId id of the event
     * @return internal event id, or 0 if none was found
     */
    public static long getFirstInternalEventId(long lEventId)
    {
    	long lReturn = 0;
		if(App.DB == null)
			return lReturn;
		
		// See if we have a recurring event in the internal events table
		long lInternalEventId = 0;
		Calendar cTemp = Calendar.getInstance();
		// Binds master_id to the event id and internal_recordType to 2, the record type onView
		// uses for events.
		String[] asParms = new String[]{Long.toString(lEventId), Long.toString(2)};
		// Sorted by displayDay, so column 0 of the first row is the earliest internal occurrence.
		Cursor cInternal = App.DB.getInternalEvents(InternalEvents.Fields.FIELDS_JOINED, "master_id=? AND internal_recordType=?", asParms, "displayDay");
		if(null != cInternal)
		{
			if(cInternal.moveToFirst())
			{
				lInternalEventId = cInternal.getLong(0);
			}
			cInternal.close();
		} // if we have any internal events at all
		
		// If not in the internal events table just put the non-recurring record in the internal events table now
		if(lInternalEventId == 0)
		{
			long lStartTime = 0;
			long lEndTime = 0;
			Cursor cEvent = App.DB.getEvent(lEventId);
			if(null != cEvent)
			{
				if(cEvent.moveToFirst())
				{
					// Column 3 is taken as the start time. The end is one calendar day later in
					// the device zone; for example, a start at 09:00 gives an end at 09:00 the
					// next day.
					lStartTime = cEvent.getLong(3);
					cTemp.setTimeInMillis(lStartTime);
					cTemp.add(Calendar.DATE, 1);
					lEndTime = cTemp.getTimeInMillis();
				}
				// Runs even when the event cursor has no row, and then with start and end both 0.
				App.DB.buildInternalTableFromCursor(cEvent, lStartTime, lEndTime, false);
				cEvent.close();
			}
			
			// Get this event now from the internal table
			cInternal = App.DB.getInternalEvents(InternalEvents.Fields.FIELDS_JOINED, "master_id=? AND internal_recordType=?", asParms, "displayDay");
			if(null != cInternal)
			{
				if(cInternal.moveToFirst())
				{
					lInternalEventId = cInternal.getLong(0);
				}
				cInternal.close();
			} // if we have any internal events at all
		}
		lReturn = lInternalEventId;
    	return lReturn;
    }
    
    protected void onView(Uri uri)
    {
    	onView(uri, false);
    }
    
    protected void onView(Uri uri, boolean bLaunchTTS)
    {
		if(null == uri)
			return;
		
		Log.d(TAG, "onView(" + uri + ")");
		
		int iRecordType = 0;
		long lItemId = 0;
		// Get the internal event ID if this is an event
		long lInternalEventId = 0;
		
		// The last path segment holds recordType/itemId[/internalEventId]
		List<String> asPath = uri.getPathSegments();
		if(null != asPath)
		{
			int iPaths = asPath.size();
			// Needs at least two segments, such as "items" and the encoded data. Shorter URIs
			// launch nothing.
			if(iPaths < 2)
				return;

			String sMatchPath = asPath.get(iPaths - 1);
			// Decoding restores the slashes encoded by onListItemClick and onVoiceSearch. The
			// special value "cldebug" opens the debug options instead.
			sMatchPath = Uri.decode(sMatchPath);
			
			if(sMatchPath.equalsIgnoreCase("cldebug"))
			{
				Intent debugIntent = new Intent(this, DebugOptionsActivity.class);
				startActivity(debugIntent);
				return;
			}
			
			// For example, "2/15/88" gives event 15 with internal event 88, and "4/7" gives memo 7
			// with no internal id.
			String[] items = sMatchPath.split("/");
			
			if(items != null && items.length >= 2)
			{
				if(items.length >= 3)
					lInternalEventId = Long.parseLong(items[2]);
				lItemId = Long.parseLong(items[1]);
				iRecordType = Integer.parseInt(items[0]);
			}
		}
		
		Intent intent = null;
		Uri uriDefault = null;
		// Types 5, 0 and any other unlisted value leave intent null, so nothing is launched.
		switch(iRecordType)
		{
			case 1: // Contact
				intent = new Intent(this, ContactViewActivity.class);
				uriDefault = ClxContacts.CONTENT_URI;
				break;
			case 2: // Event
				intent = new Intent(this, EventViewActivity.class);
				uriDefault = Events.CONTENT_URI;
				break;
			case 3: // Task
				intent = new Intent(this, TaskViewActivity.class);
				uriDefault = Tasks.CONTENT_URI;
				break;
			case 4: // Memo
				intent = new Intent(this, MemoViewActivity.class);
				uriDefault = Memos.CONTENT_URI;
				break;
			case 6: // Expense
				intent = new Intent(this, ExpenseViewActivity.class);
				uriDefault = Expenses.CONTENT_URI;
				break;
			case 7: // History
				intent = new Intent(this, HistoryViewActivity.class);
				uriDefault = History.CONTENT_URI;
				break;
		}
		
		// Event views are opened by internal event id. When the URI gave none, the first internal
		// occurrence is looked up or created, and it replaces the item id.
		if(iRecordType == 2)
		{
			if(lInternalEventId == 0)
				lInternalEventId = getFirstInternalEventId(lItemId);
			lItemId = lInternalEventId;
		}
		if(null != intent)
		{
			// Set the search text in the launched activity
			SearchProvider.LAUNCHED_SEARCH = true;
			intent.setData(Uri.withAppendedPath(uriDefault, Long.toString(lItemId)));
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("extraLaunchedFromSearch", true);

			// Prefers this activity's own query. After an ACTION_VIEW launch m_sSearchText is
			// null, so SearchProvider.LAST_SEARCH is passed instead.
			if(this.m_sSearchText != null && this.m_sSearchText.length() > 0)
				intent.putExtra("extraSearchText", this.m_sSearchText);
			else
				intent.putExtra("extraSearchText", SearchProvider.LAST_SEARCH);
			
			// The text-to-speech extra is added only when requested, which only the single-result
			// voice path does.
			if(true == bLaunchTTS)
				intent.putExtra("extraLaunchTTS", bLaunchTTS);
			
			startActivity(intent);
		}
    } // onView

	private void onVoiceSearch(Intent intent)
	{
		// Show all search items if there is no text to search against
		if(intent == null)
		{
			showSearchQuery("");
			return;
		}
		
		// Without a database the voice search ends with no list shown.
		if(null == App.DB)
		{
			Log.d(TAG, "onVoiceSearch() DB is not available");
			return;
		}
		
		String query = intent.getStringExtra(SearchManager.QUERY);
		if(query == null || query.length() == 0)
		{
			showSearchQuery("");
			return;
		}
		Log.d(TAG, "onVoiceSearch(" + query + ")");
		
		// See if there is only a one search result if so then launch that directly
		Cursor cursor = App.DB.searchDatabase(query, getContext(), getLanguage(), null);
		if(null != cursor)
		{
			if (cursor.getCount() == 1)
			{
				showSearchQuery(query);
				int iPos = -1;
				if(cursor.moveToFirst())
				{					
					String sData = null;
					// If the cursor lacks the intent-data column, the index is -1 and no record is
					// opened.
					iPos = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
					if(iPos >= 0)
					{
						sData = cursor.getString(iPos);
						sData = Uri.encode(sData);
						Uri uriItem = Uri.withAppendedPath(Uri.parse("content://com.zaldanix.clusbsync.SearchProvider/items/"), sData);
						onView(uriItem, true); // Launch with text-to-speech
					}
				}
			}
			else
			{
				// Just launch the search activity
				showSearchQuery(query);
			}
			
			cursor.close();
		}
	}

	// Shows the search list and runs the search for the given query
	private void showSearchQuery(String query)
	{
		// Sets the search_list layout first, because showSearchProgress looks up
		// linearLayoutProgress in it.
		initializeView();
		
		m_sSearchText = query;		
		// For example, "  memo " becomes "memo". A null query stays null and is still passed to
		// the search.
		if(m_sSearchText != null)
			m_sSearchText = m_sSearchText.trim();
		
		updateSearch();
	} // showSearchQuery
	
	@Override
	protected String getLanguage()
	{
		if(null == App.DB)
			return null;
		String sCountry;
		// For example, code "en" with country "US" gives "en-US"; a null or empty country leaves
		// "en".
		String sLanguage = App.DB.getPrefStr("languageCode", null);
		
		// Get country info
		sCountry = App.DB.getPrefStr("languageCountry", null);
		if(sCountry != null && sCountry.length() > 0)
			sLanguage += "-" + sCountry;
		return sLanguage;
	}

	@Override
	protected boolean onBack()
	{
		// Only while a search runs: cancels the query signal, hides progress, finishes and returns
		// false. Otherwise returns true.
		if(m_bSearching)
		{
			Log.d(TAG, "onBack() Canceling search");
			if(null != m_searchCancelSignal)
				m_searchCancelSignal.cancel();
			showSearchProgress(false);
			
			finish();
			return false;
		}
		return true;
	}
	
	/**
	 * Requires the search_list layout to be set; updateSearch and updateSearchForeground both call
	 * this.
	 */
	private void showSearchProgress(boolean bShow)
	{
		View view = findViewById(R.id.linearLayoutProgress);
		view.setVisibility((bShow) ? View.VISIBLE : View.GONE);
	}
	
    /**
     * Handles only the category line. Returning false for every other view lets
     * SimpleCursorAdapter bind those views itself.
     */
    private class SearchableViewBinder implements SimpleCursorAdapter.ViewBinder 
    {       
        @Override
        public boolean setViewValue(View view, Cursor cursor, int iColumn) 
        {              
        	int id = view.getId();
        	
        	if(id == R.id.CategoryLineViewCategory)
        	{
        		CategoryLineView linearLayout = (CategoryLineView)view;
        		String sCategory = cursor.getString(iColumn);
        		// Adds one colour per category in the stored string. An empty or null result adds
        		// the colour for "", so every row shows a line.
        		String[] asCategories = Categories.categoriesToArray(sCategory);
        		linearLayout.clearColors();
        		if(null != asCategories && asCategories.length > 0)
        		{
        			int iLength = asCategories.length;
	    			for(int i = 0; i < iLength; i++)
	    			{
	    				linearLayout.addColor(getCategoryColor(asCategories[i]));
	    			}
        		}
        		else
        		{
        			linearLayout.addColor(getCategoryColor(""));
        		}
                return true;
        	}
        	else
           	{
        		return false;
           	}
        } // setViewValue
    } // SearchableViewBinder
}
