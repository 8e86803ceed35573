package com.zaldanix.clusbsync;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * This class will display a search bar and perform a search of the database
 *
 */
public class SearchableActivity extends BaseListActivity
{
	private static final String TAG = "SearchableActivity";
	
	/**
	 * Set the search mode in the intent extras for bitmapped 
	 */
	public static final String EXTRA_SEARCH_MODE = "INTENT_SEARCH_MODE";
	
	/**
	 * Set the primary search type in the intent extras for bitmapped 
	 */
	public static final String EXTRA_SEARCH_TYPE = "INTENT_SEARCH_TYPE";
	
	// For Google Now Search support
	public static final String SEARCH_ACTION = "com.google.android.gms.actions.SEARCH_ACTION";
	
	private SearchableCursorAdapter m_cAdapter = null;
	private Cursor m_cCursor = null;
	private String[] m_sFrom = null;
	private int[] m_iTo = null;
	private String m_sSearchText = null;
	private ClxSimpleDateFormat m_cDateFormatUTC = null;
	private ClxSimpleDateFormat m_cTimeFormatUTC = null;
	
	/**
	 * Bitmap of search flags that determines what gets searched
	 */
	private long m_lSearchMode = 1L;
	
	/**
	 * The search type that is searched across all devices
	 */
	private short m_iPrimarySearchType = 0;
	
	private String[] m_sCategoryFilter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// If the database did not open and encryption is on, only the layout is built and the
		// password is requested; none of the search setup below runs.
		if(App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success && ClSqlDatabase.useEncryption(this.getContext()))
		{
			this.initializeView();
			verifyEncryptionPassword();
			return;
		}
		
		Intent intent = getIntent();
		String sAction = intent.getAction();
		
		m_cDateFormatUTC = ClxSimpleDateFormat.getDateFormat(this);
		m_cTimeFormatUTC = ClxSimpleDateFormat.getTimeFormat(this);
		// Both formatters use UTC, so stored times are shown without any local offset.
		m_cDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		m_cTimeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        
		// These defaults apply first; intent extras below override them only when the extra is
		// actually present.
		m_iPrimarySearchType = (short)SearchProvider.FIRST_RECORD_TYPE_SEARCH;
		m_lSearchMode = App.getPrefLong(this.getContext(), "searchMode");
		m_sCategoryFilter = SearchProvider.CATEGORY_FILTER;
		
		boolean bClose = false;
		if(intent != null)
		{
			// hasExtra keeps the saved preference when the extra is absent; the 1L default is used
			// only when the extra is present but cannot be read as a long.
			if(intent.hasExtra(EXTRA_SEARCH_MODE))
				m_lSearchMode = intent.getLongExtra(EXTRA_SEARCH_MODE, 1L);

			if(intent.hasExtra(EXTRA_SEARCH_TYPE))
				m_iPrimarySearchType = intent.getShortExtra(EXTRA_SEARCH_TYPE, (short)0);
		}
		
		if(sAction != null)
		{
			// Actions are compared ignoring case.
			if(sAction.equalsIgnoreCase(Intent.ACTION_SEARCH)) 
			{
				// Handle a SEARCH intent
				String sQuery = intent.getStringExtra(SearchManager.QUERY);
				showSearchQuery(sQuery);
			}
			else if(sAction.equalsIgnoreCase(Intent.ACTION_VIEW))
			{
				// Handle a VIEW intent, meaning that the user selected an item in the search
				onView(intent.getData());
				// A VIEW intent only launches the selected item, so this activity closes
				// afterwards.
				bClose = true;
			}
			else if(sAction.equalsIgnoreCase(SearchableActivity.SEARCH_ACTION)) 
			{
				// Handle a Google Now SEARCH intent
				Log.logIntent(intent, "SearchableActivity.onCreate()");
				
				onVoiceSearch(intent);
			}
		}
		
		// After handling a VIEW intent we don't want SearchableActivity to stay open
		if(bClose)
			finish();
	}
    
	@Override
    protected void initializeView() 
    {
		super.initializeView();
		
		setContentView(R.layout.search_list);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 44);
	}
	
	/**
     * Query the database based on the current text in the search box
     */
    private void updateSearch() 
    {
		// With no database or no search text, nothing is queried and the list keeps whatever
		// adapter it already had.
		if(App.DB == null)
			return;
		
		if(m_sSearchText == null)
			return;
		
		// The record types to search come from the primary type together with the search mode
		// bitmap.
		short[] shTypes = SearchProvider.getSearchTypes(m_iPrimarySearchType, m_lSearchMode);
		
		// m_sFrom and m_iTo are parallel arrays; the fourth pair, "multiCategory", is drawn by
		// SearchableViewBinder instead of the default binding.
		m_sFrom = new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1, "multiCategory"};
		m_iTo = new int[]{R.id.TextView01, R.id.TextView02, R.id.ImageViewPicture, R.id.CategoryLineViewCategory};
		
        // Search the database and update the UI with the results
        m_cCursor = App.DB.searchDatabase(m_sSearchText, this, shTypes, getLanguage(), m_sCategoryFilter, true);
        m_cAdapter = new SearchableCursorAdapter(this, R.layout.search_item, m_cCursor, m_sFrom, m_iTo);

        setListAdapter(m_cAdapter);
        m_cAdapter.setViewBinder(new SearchableViewBinder());
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
    	// Read the row that was clicked, not the one last bound by the adapter
    	m_cCursor.moveToPosition(position);
    	// Column 3 is URI-encoded and appended as the last path segment, which onView decodes and
    	// splits.
    	String sData = m_cCursor.getString(3);
    	String sEncodedUri = Uri.encode(sData);	// Encode for spaces and %
		
		// Update the UI with the data for the selected item
		onView(Uri.withAppendedPath(Uri.parse("content://com.zaldanix.clusbsync.SearchProvider/items/"), sEncodedUri));
    }
    
    /**
     * Returns the internal events id for the first event of the day in the master table
     * @param lMasterEventId Id of the master event
     * @return The internal event id, or 0 if none was found
     */
    public static long getFirstInternalEventId(long lMasterEventId)
    {
    	long lId = 0;
    	long lMinDays = 0;
    	long lMaxDays = 0;
    	
    	if(App.DB == null)
			return 0;
    	
    	Calendar cCal = Calendar.getInstance();
    	
    	// Check if we need to create the internal events
    	Cursor cInternal = App.DB.getInternalEvents(InternalEvents.INTERNALEVENTS_FIELDS_JOINED, "master_id=?", new String[]{Long.toString(lMasterEventId)}, "displayDay");
    	// Rows are ordered by displayDay, so the first row is the earliest occurrence.
    	if(cInternal != null)
    	{
    		if(cInternal.moveToFirst())
    			lId = cInternal.getLong(0);
    		else
    			lId = 0;
    		
    		cInternal.close();
    	}
    	
    	// Generate the internal events for the searched event if needed
    	if(lId == 0)
    	{
    		Cursor cEvent = App.DB.getEvent(lMasterEventId);
    		if(cEvent != null)
    		{
    			if(cEvent.moveToFirst())
    			{
    				// Column 3 is used as the start time in milliseconds; the build window runs
    				// from that time to one day later.
    				lMinDays = cEvent.getLong(3);
    				cCal.setTimeInMillis(lMinDays);
    				
    				// Add a day to avoid any timezone conversion issues
    				cCal.add(Calendar.DATE, 1);
    				lMaxDays = cCal.getTimeInMillis();
    			}
    			
    			// If the event cursor is empty, both bounds stay 0 when the build is called.
    			App.DB.buildInternalTableFromCursor(cEvent, lMinDays, lMaxDays, false);
    			
    			cEvent.close();
    		}
    		
    		// Queries again after building; if there is still no row, 0 is returned.
    		cInternal = App.DB.getInternalEvents(InternalEvents.INTERNALEVENTS_FIELDS_JOINED, "master_id=?", new String[]{Long.toString(lMasterEventId)}, "displayDay");
        	if(cInternal != null)
        	{
        		if(cInternal.moveToFirst())
        			lId = cInternal.getLong(0);
        		
        		cInternal.close();
        	}
    	}
    	
    	return lId;
    }
    
    protected void onView(Uri uri)
    {
    	onView(uri, false);
    }
    
    /**
     * This function will launch the specified module based on the URI that was passed in
     * @param uri The uri to launch, its last path segment is encoded as type/id or type/id/internal event id
     * @param bLaunchTTS If true then the view will be told to launch TTS
     */
    protected void onView(Uri uri, boolean bLaunchTTS)
    {
    	// This should be an intent for whatever was selected, all we do is have this indexed so that the
    	// default search from the main tab can find results and navigate the user to those individual tabs.
    	if(uri == null)
    		return;
    	
		List<String> list = uri.getPathSegments();
		// At least two path segments are required, such as "items/<encoded data>".
		if(list == null)
			return;
		
		int iSize = list.size();
		if(iSize < 2)
			return;
		
		// Uri is Encoded, so we need to decode it to be used
		String sUriData = Uri.decode(list.get(iSize - 1));

		// Next check if it is a connection debugging message...if so then just show this
		if(sUriData.equalsIgnoreCase("cldebug"))
		{
			startActivity(new Intent(this, DebugOptionsActivity.class));
			return;
		}
		
		Intent intent = null;
		Uri contentUri = null;
		
		// Launch the view, adding the type and id of the item the user selected
		String[] sIds = sUriData.split("/");
		long lId = 0;
		int iType = 0;
		long lMasterId = 0;
		if(sIds != null && sIds.length >= 2)
		{
			if(sIds.length >= 3)
				lMasterId = Long.parseLong(sIds[2]);
			
			lId = Long.parseLong(sIds[1]);
			iType = Integer.parseInt(sIds[0]);
		}
		
		// Type 5 and any type not listed leave the intent null, so nothing is launched.
		switch(iType)
		{
			case 1:
				intent = new Intent(this, ContactViewActivity.class);
				contentUri = ClxContacts.CONTENT_URI;
				break;
			case 2:
				intent = new Intent(this, EventViewActivity.class);
				contentUri = Events.CONTENT_URI;
				break;
			case 3:
				intent = new Intent(this, TaskViewActivity.class);
				contentUri = Tasks.CONTENT_URI;
				break;
			case 4:
				intent = new Intent(this, MemoViewActivity.class);
				contentUri = Memos.CONTENT_URI;
				break;
			case 6:
				intent = new Intent(this, ExpenseViewActivity.class);
				contentUri = Expenses.CONTENT_URI;
				break;
			case 7:
				intent = new Intent(this, HistoryViewActivity.class);
				contentUri = History.CONTENT_URI;
				break;
		}
		
		// Events open by their internal event id; every other type opens by its own record id.
		if(iType == 2)
		{			
			// If we are viewing an event without an internal event id we will get the first
			// occurrence of the event
			if(lMasterId == 0)
				lMasterId = getFirstInternalEventId(lId);
		}
		else
		{
			lMasterId = lId;
		}

		if(intent != null)
		{
			// This flag is set before the view is started.
			SearchProvider.LAUNCHED_SEARCH = true;
			
			lId = lMasterId;
			intent.setData(Uri.withAppendedPath(contentUri, Long.toString(lId)));
			intent.setAction(Intent.ACTION_VIEW);
			
			// Add a flag so the view knows it was launched from a search
			intent.putExtra("extraLaunchedFromSearch", true);
			
			// Falls back to the last search text when this activity has no search text of its own.
			if(m_sSearchText != null && m_sSearchText.length() > 0)
				intent.putExtra("extraSearchText", m_sSearchText);
			else
				intent.putExtra("extraSearchText", SearchProvider.LAST_SEARCH);

			// If this was a request from a voice command then we want to tell the view to launch TTS immediately
			if(bLaunchTTS)
				intent.putExtra("extraLaunchTTS", true);
			
			startActivity(intent);
		}
    }
    
    /**
     * Gives the category colour line a fixed size for each row, based on which interface version
     * is in use.
     */
    private class SearchableCursorAdapter extends SimpleCursorAdapter
    {
    	protected DisplayMetrics m_dm = null;
    	
    	public SearchableCursorAdapter(Context context, int iLayout, Cursor cursor, String[] from, int[] to) 
        {
            super(context, iLayout, cursor, from, to);
            m_dm = App.getDisplayMetrics(context);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
        	View view = super.newView(context, cursor, parent);
            
            // Measure the view to figure out what height it would be set at
			View v1 = view.findViewById(R.id.linearLayoutLines);
			// UNSPECIFIED in both directions gives the natural height of the lines layout.
			v1.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
		            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int iSize = v1.getMeasuredHeight();
			
        	// Set the size of the color lines to match the size in the designer to the use would
			// have a consistent look across all platforms.
			if(App.useInterfaceV4OrHigher(SearchableActivity.this.getContext()))
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
				
				// 2 dp is converted to pixels, so a density of 1.5 gives 3 px.
				params.leftMargin = (int)(2 * m_dm.density);
			}
			else
			{
				android.view.ViewGroup.LayoutParams params = view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
				// On older interfaces, the colour line takes the measured height of the text
				// lines.
				params.height = iSize;
			}
			
            return view;
        }
    }
    
    /**
     * Binds only the category line view; returning false lets SimpleCursorAdapter bind every other
     * view itself.
     */
    private class SearchableViewBinder implements SimpleCursorAdapter.ViewBinder
    {
		public SearchableViewBinder()
		{}

		@Override
		public boolean setViewValue(View view, Cursor cursor, int index) 
		{
			boolean bHandled = false;
			
			if(view.getId() == R.id.CategoryLineViewCategory)
			{
	    		CategoryLineView clView = (CategoryLineView)view;
	    		
	    		String sCategories = cursor.getString(index);
	    		String[] categories = Categories.categoriesToArray(sCategories);
	    		
	    		clView.clearColors();
	    		if(categories != null && categories.length > 0)
	    		{
	    			for(String category: categories)
		    		{
		    			clView.addColor(getCategoryColor(category));
		    		}
	    		}
	    		else
	    		{
	    			// A row with no categories still gets one colour, the one for the empty
	    			// category.
	    			clView.addColor(getCategoryColor(""));
	    		}
	    		
	    		bHandled = true;
			}
			
			return bHandled;
		}
    }
    
    /**
     * This function is called when the application is launched from a voice search intent
     * @param intent The search intent, the query is in its extras
     */
    private void onVoiceSearch(Intent intent)
    {
    	String sName = null;
    	
    	// A missing intent shows an empty search list.
    	if(intent == null) 
    	{
    		showSearchQuery("");
    		return;
    	}
    	
    	// Without a database it returns without building any view.
    	if(App.DB == null)
    	{
    		Log.d(TAG, "onVoiceSearch() DB is not available");
    		return;
    	}
    	
    	sName = intent.getStringExtra(SearchManager.QUERY);
    	if(sName == null || sName.length() == 0)
    	{
    		showSearchQuery("");
            return;
    	}
    	
    	Log.d(TAG, "onVoiceSearch("+sName+")");
    	
    	// Query the database with their request, if we got one result then show it, otherwise
		// Show the search list with the query that was passed to us
    	Cursor cResults = App.DB.searchDatabase(sName, getContext(), getLanguage(), null);
    	if(cResults != null)
    	{
    		// Exactly one match is opened directly and told to start text-to-speech; any other
    		// count just shows the list.
    		if(cResults.getCount() == 1)
			{
    			showSearchQuery(sName);

    			if(cResults.moveToFirst())
    			{
    				int iColumn = cResults.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
    				if(iColumn >= 0)
    				{
		    			String sEncoded = Uri.encode(cResults.getString(iColumn));
				    	Uri contentUri = Uri.withAppendedPath(Uri.parse("content://com.zaldanix.clusbsync.SearchProvider/items/"), sEncoded);
				    	
		    			onView(contentUri, true);
    				}
    			}
			}
			else
			{
				showSearchQuery(sName);
			}
    		
    		cResults.close();
    	}
    }
    
    /**
	 * This function will show the search list and optionally perform the search
	 * if the string passed is not null or empty
	 * @param sQuery If not null it will search the database before displaying the results
	 */
	private void showSearchQuery(String sQuery)
	{
		// The layout is rebuilt on every call, before the search runs.
		initializeView();
		
		m_sSearchText = sQuery;
		// A null query stays null, so updateSearch returns without querying.
		if(m_sSearchText != null)
			m_sSearchText = m_sSearchText.trim();
		updateSearch();
	}
	
    @Override
    protected String getLanguage()
	{
		String sLanguage = null;
		String sCountry = null;
		
		if(App.DB == null) return null;
		
		sLanguage = App.DB.getPrefStr("languageCode", null);
		sCountry = App.DB.getPrefStr("languageCountry", null);
		// For example, language "en" and country "US" give "en-US"; with no country the language
		// code is returned on its own.
		if(sCountry != null && sCountry.length() > 0)
			sLanguage += "-" + sCountry;
		
		return sLanguage;
	}
    
    /**
     * The search list is filled only by updateSearch, so these overrides do nothing.
     */
    @Override
	protected void refreshList(boolean bResetScroll) {}
    
    @Override
	protected int getEditLayoutId() { return 0; }
	
    @Override
	protected int getViewLayoutId() { return 0; }
}
