package com.zaldanix.clusbsync;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.activities.other.SearchableActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;

/**
 * Read-only provider that serves search suggestions and results from the app database; insert,
 * update and delete always throw.
 */
public class SearchProvider extends ContentProvider 
{
	public static final String TAG 																			= "SearchProvider";
	public static final String AUTHORITY 																	= "com.zaldanix.clusbsync.SearchProvider";
	public static final Uri CONTENT_URI 																	= Uri.parse( "content://" + AUTHORITY + "/dictionary" );
	
	public static final String EXTRA_CATEGORY_FILTERS														= "extraCategoryFilters";
	public static final String EXTRA_LAUNCHED_FROM_SEARCH													= "extraLaunchedFromSearch";
	public static final String EXTRA_LOCAL_SEARCH															= "extraLocalSearch";
	public static final String EXTRA_SEARCH_TEXT															= "extraSearchText";
	
	public static final String SUGGEST_MIME_TYPE 															= "vnd.android.cursor.dir/vnd.android.search.suggest";
	public static final String SHORTCUT_MIME_TYPE 															= "vnd.android.cursor.item/vnd.android.search.suggest";
	public static final String SUGGEST_URI_PATH_SHORTCUT													= "search_suggest_shortcut";

	/**
	 * The mime type of a directory of items.
	 */
	public static final String ITEMS_MIME_TYPE 																= ContentResolver.CURSOR_DIR_BASE_TYPE
	                                                                                                        + "/vnd.zaldanix.clusbsync.searchprovider";
	
	/**
	 * The mime type of a single item.
	 */
	public static final String ITEM_MIME_TYPE 																= ContentResolver.CURSOR_ITEM_BASE_TYPE
	                                                                                                        + "/vnd.zaldanix.clusbsync.searchprovider";

	// UriMatcher stuff
    public static final int SEARCH_ITEMS 																	= 1;
    public static final int GET_ITEM 																		= 2;
    public static final int SUGGEST_ITEMS 																	= 3;
    public static final int REFRESH_SHORTCUT 																= 4;
    /**
     * Built once at class load from the constant authority and match codes above.
     */
    protected static final UriMatcher URI_MATCHER 															= buildURIMatcher();
    
    /**
     * Holds the last search performed so that runLastSearch() can repeat it
     */
    public static String LAST_SEARCH 																		= null;
    
    /**
     * Set when a search was launched, so that runLastSearch() knows there is a previous search to restart
     */
    public static boolean LAUNCHED_SEARCH 																	= false;
    
    /**
     * When performing a search, use 0 to search all record types or a record type to search first.
     */
    public static int FIRST_RECORD_TYPE_SEARCH																= 0;

    /**
     * Marks the last search as a local search; runLastSearch() only repeats local searches
     */
    public static boolean LOCAL_SEARCH																		= false;

    /**
     * Category filter applied when searching; cleared by runLastSearch().
     */
    public static String[] CATEGORY_FILTER																	= null;
    
	protected ClSqlDatabase m_cDB 																			= null;
	
	public static class SearchParameters
	{
		public String Selection 																			= null;
		public String[] CategoryFilter																		= null;
	}
	
  
	@Override
	public String getType(Uri uri) 
	{
		// An unknown URI is logged and answered with null rather than thrown to the caller.
		try
		{
			switch (URI_MATCHER.match(uri))
		    {
		        case SEARCH_ITEMS:
		            return ITEMS_MIME_TYPE;
		        case GET_ITEM:
		            return ITEM_MIME_TYPE;
		        case SUGGEST_ITEMS:
		        	return SUGGEST_MIME_TYPE;
		        case REFRESH_SHORTCUT:
		            return SHORTCUT_MIME_TYPE;
		        default:
		            throw new IllegalArgumentException("Unknown URI " + uri);
		    }
		}
		catch( Exception e )
		{
			Log.e("SearchProvider" , "getType(" + uri + ")", e );
			
			return null;
		}
	}

	@Override
	public boolean onCreate() 
	{
		// The database may not be open yet; query() retries to pick it up, so onCreate still
		// reports success.
		if( App.DB != null && App.DB.mOpenValidDb )
			m_cDB = App.DB;

		return true;
	}
	
    @Override
    public Cursor query( Uri uri, 
                         String[] projection, 
                         String selection, 
                         String[] selectionArgs,
                         String sortOrder) 
    {
    	Cursor cResults 																					= null;
    	
    	try
    	{
	    	// Search text must be at least two characters; null, empty or single-character input
	    	// yields null. Single item queries by row URI need no search text.
	    	boolean bGetItem = URI_MATCHER.match(uri) == GET_ITEM;
	    	if( !bGetItem && (selectionArgs == null || selectionArgs.length < 1) )
	    		return null;
	    	
			String strSearch = bGetItem ? null : selectionArgs[0];
			
			if( !bGetItem && (strSearch == null || strSearch.length() <= 1) )
				return null;
			
			// Order matters: adopt the app database if none is held, try reopening an invalid one,
			// then fall back to the app database if it became valid meanwhile.
			if( m_cDB == null && App.DB != null )
				m_cDB = App.DB;

			if( m_cDB != null && m_cDB.mOpenValidDb == false )
				m_cDB.onCreate();
				
			if( m_cDB == null || m_cDB.mOpenValidDb == false )
			{
				if( App.DB != null && App.DB.mOpenValidDb )
					m_cDB = App.DB;
			}
			
			if( m_cDB != null && m_cDB.mOpenValidDb )
			{
				m_cDB.cachePrefs();
				
				switch (URI_MATCHER.match(uri))
				{
					// The selectionArgs checks repeat the guard above and always pass here.
					case SUGGEST_ITEMS:
						if( selectionArgs != null && selectionArgs.length > 0 )
							cResults = getSuggestions( selectionArgs[0] );
						break;
					case SEARCH_ITEMS:
						if( selectionArgs != null && selectionArgs.length > 0 )
							cResults = getItems( selectionArgs[0] );
						break;
					case GET_ITEM:
						cResults = getItem( uri );
						break;
					case REFRESH_SHORTCUT:
						cResults = refreshShortcut( uri );
						break;
					default:
						throw new IllegalArgumentException("Unknown Uri: " + uri);
				}
			}
			else if( selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0].equalsIgnoreCase("cldebug") )
			{
				// Without a valid database only the debug options entry is offered
				switch (URI_MATCHER.match(uri))
				{
					case SUGGEST_ITEMS:
						break;
					case SEARCH_ITEMS:
						break;
					case GET_ITEM:
						return getItem( uri );
					default:
						throw new IllegalArgumentException("Unknown Uri: " + uri);
				}

				String[] columns = new String[] 
				{
				    BaseColumns._ID,
				    SearchManager.SUGGEST_COLUMN_TEXT_1,
				    SearchManager.SUGGEST_COLUMN_TEXT_2,
				    SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
				    SearchManager.SUGGEST_COLUMN_ICON_1
				};
				
				// One row: id 0, title "CL Debug", subtitle "Debug Options", intent data "cldebug"
				// and the settings icon.
				cResults = new MatrixCursor(columns, 1);
				MatrixCursor cCursor = (MatrixCursor) cResults;

				MatrixCursor.RowBuilder builder = cCursor.newRow();
				
				int nRecord 		= 0;
			    builder.add( Integer.valueOf(nRecord) );
			    builder.add( "CL Debug" );
			    builder.add( "Debug Options" );
				builder.add( "cldebug" );
				builder.add( Integer.valueOf(R.drawable.main_settings) );
			}
    	}
    	catch( Exception e )
    	{
    		// Every failure is logged here and returns null, so the search UI sees no results
    		// rather than an exception.
    		Log.e("SearchProvider" , "query()", e );
    	}
    	
    	return cResults;
    }  
    
    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    protected static UriMatcher buildURIMatcher() 
    {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "searchitems", SEARCH_ITEMS);
        // "#" accepts only a numeric last segment, which getItem() parses as the row id.
        matcher.addURI(AUTHORITY, "searchitems/#", GET_ITEM);

        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGEST_ITEMS);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGEST_ITEMS);
        
        // shortcut refresh
        matcher.addURI(AUTHORITY, SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        // Shortcut refresh URIs are matched, but refreshShortcut() always returns null.
        matcher.addURI(AUTHORITY, SUGGEST_URI_PATH_SHORTCUT+ "/*", REFRESH_SHORTCUT);
        
        return matcher;
    }	
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) 
	{
		Log.e("SearchProvider" , "update() UnsupportedOperationException()");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		Log.e("SearchProvider" , "delete() UnsupportedOperationException()");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		Log.e("SearchProvider" , "insert() UnsupportedOperationException()");
		throw new UnsupportedOperationException();
	}

    /**
     * Fetches suggestions from the database based on the query. 
     *
     * @param query The search query
     * @return The suggestions
     */
    protected Cursor getSuggestions(String query) 
    {
    	if( m_cDB == null )
    		return null;
    	
    	try
    	{
    		// Recorded so runLastSearch() can repeat this search later.
    		LAST_SEARCH = query;
    		return m_cDB.searchDatabase(query, getContext(), getSearchTypes(), getLanguage(), getCategoryFilter() );
    	}
    	catch( Exception e )
    	{
    		Log.e("SearchProvider" , "getSuggestions()", e );
    		
    		return null;
    	}
    }

    /**
     * Fetches a single search item
     *
     * @param uri the search row URI, whose last path segment is the row id
     *            
     * @return The item
     */
    protected Cursor getItem(Uri uri) 
    {
    	if( m_cDB == null )
    		return null;
    	
    	try
    	{
	       // The lastPathSegment will hold the row ID of the actual GlobalSearchItem
	       long rowId = Long.parseLong( uri.getLastPathSegment() );
	       
	       return m_cDB.getSearchItem( 1, rowId );
    	}
    	catch( Exception e )
    	{
    		Log.e("SearchProvider" , "getItem(" + uri + ")", e );
    		
    		return null;
    	}
    }

    protected Cursor refreshShortcut(Uri uri) 
    {
        return null;
    }

    /**
     * Fetches items from the database based on the query. 
     *
     * @param query The search query
     * @return The items
     */
    protected Cursor getItems( String query ) 
    {
    	if( m_cDB == null )
    		return null;
    	
    	try
    	{
    		// Same query as getSuggestions(); both paths also record LAST_SEARCH.
    		LAST_SEARCH = query;
    		return m_cDB.searchDatabase(query, getContext(), getSearchTypes(), getLanguage(), getCategoryFilter() );
    	}
    	catch( Exception e )
    	{
    		Log.e("SearchProvider" , "getItems()", e );
    		
    		return null;
    	}
    }

    protected short[] getSearchTypes()
    {
    	try
    	{
    		// Combines the static first record type with the "searchMode" preference.
    		return getSearchTypes( FIRST_RECORD_TYPE_SEARCH, App.getPrefLong("searchMode") );
    	}
    	catch( Exception e )
    	{
    		Log.e("SearchProvider" , "getSearchTypes()", e );
    		return null;
    	}
    }
    
    protected String[] getCategoryFilter()
    {
    	return CATEGORY_FILTER;
    }
    
    /**
     * Repeats the last local search, if one was launched, and then resets the search state.
     * 
     * @param context pass the current context (i.e. onResume( this )
     */
    public static void runLastSearch( Context context )
    {
    	try
    	{
    		// Runs only when all four conditions hold; afterwards all search state is reset, so
    		// each launched search is repeated at most once.
    		if( LAUNCHED_SEARCH && LOCAL_SEARCH && LAST_SEARCH != null && LAST_SEARCH.length() > 0 )
    		{
    	        SearchManager manager = (SearchManager) context.getSystemService( Context.SEARCH_SERVICE );
    	        Bundle args = new Bundle();
    	        args.putLong( "INTENT_SEARCH_MODE", App.getPrefLong("searchMode") );
    	        args.putShort( "INTENT_SEARCH_TYPE", (short)FIRST_RECORD_TYPE_SEARCH );
    	        ComponentName cn = new ComponentName( context, SearchableActivity.class );
    	        // Not a global search, and the query text is not preselected.
    	        manager.startSearch( LAST_SEARCH, false, cn, args, false );

    	        LAUNCHED_SEARCH 		= false;
    	        LAST_SEARCH 			= null;
    	        LOCAL_SEARCH			= false;
    	        FIRST_RECORD_TYPE_SEARCH= 0;
    	        CATEGORY_FILTER 		= null;
    		}
    	}
    	catch( Exception e )
    	{
    		Log.e("SearchProvider" , "runLastSearch()", e );
    	}
    }
    
    protected String getLanguage()
    {
    	String strLanguage 			= null;
    	String strCountry 			= null;
    	
    	if( m_cDB == null )
    		return null;
    	
    	try
    	{
	    	strLanguage 			= m_cDB.getPrefStr( "languageCode", null );
	    	strCountry 				= m_cDB.getPrefStr( "languageCountry", null );
	    	// Appends the country when one is set, e.g. "en" and "US" give "en-US".
	    	if( strCountry != null && strCountry.length() > 0 )
	    		strLanguage 	+= "-" + strCountry;
    	}
    	catch( Exception e )
    	{
    		strLanguage = null;
    		Log.e("SearchProvider" , "getLanguage()", e );
    	}
    	
    	return strLanguage;
    }
    
    /**
     * Returns an array of record types to search.  A non-zero first type comes first; the other
     * types from CL_Tables.ALL_TYPES are added unless both the first type and the search mode are non-zero.
     * @param nFirstType
     * @param nSearchMode
     * @return
     */
    public static short[] getSearchTypes( int nFirstType, long nSearchMode )
    {
    	short[] nresultantTypes 					= null;
    	ArrayList<Short> aTypes 					= new ArrayList<Short>();
    	
    	try
    	{
	    	
			// Example with ALL_TYPES {1,2,3,4}: (3, 0) gives {3,1,2,4}, (3, 1) gives {3}, and (0,
			// any mode) gives {1,2,3,4}.
			if( nFirstType != 0 )
				aTypes.add( (short)nFirstType );
			
			// With a first record type and a search mode only that record type is searched
			if( (nFirstType == 0) || (nSearchMode == 0) )
			{
				int nSize = CL_Tables.ALL_TYPES.length;
				for( int c=0; c<nSize; c++ )
				{
					// Skips the first type so it is not listed twice.
					if( nFirstType != CL_Tables.ALL_TYPES[c] )
						aTypes.add( CL_Tables.ALL_TYPES[c] );
				}
			}

			int nSize = aTypes.size();
			nresultantTypes = new short[nSize];
			
			for( int c=0; c<nSize; c++ )
				nresultantTypes[c] = aTypes.get(c);
    	}
    	catch( Exception e )
    	{
    		Log.e(TAG, "getSearchTypes()", e );
    	}

		return nresultantTypes;
    }


}
