/*
 * Provides a test screen that lists the device's calendars from a content provider, and lets the
 * user drill into one calendar's events or dump provider rows to the log. onResume queries the
 * calendars and binds each row's id and display name into two-line rows. While that list is shown,
 * tapping a calendar opens a dialog; its Events button swaps the adapter for that calendar's
 * events through loadRawCalendarId. mView records which list is showing, so clicks act only on the
 * calendar list, and the Back key rebuilds that list by calling onResume. The options item writes
 * every row of the calendars URI to the log through logUri and logCursor.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.sync.CalendarTable;
import com.zaldanix.clusbsync.helpers.Log;

/**
 * Test activity that displays all Calendars and their Events in a list
 * and allows selecting them to display more details
 */
public class CalendarListActivity extends ListActivity { 
	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String TAG = "CalendarListActivity";
	
	/**
	 * Values for mView; onListItemClick acts only on kCalendarList, and kCalendarItemsList makes
	 * row clicks do nothing.
	 */
	private static final int kTopLevel         = 0;
	private static final int kCalendarList     = 1;
	private static final int kCalendarItemsList= 2;
	
	/**
	 * Static so the dialog listeners can read it; holds the _id of the row clicked most recently.
	 */
	public static long sCurrentCalendar     = 0; 
	/**
	 * Records the dialog choice: each click resets it to 0, then Events sets 1, add sets 2 and
	 * Sync sets 3; only Events loads anything.
	 */
	public static int  sCurrentAction       = 0;
	
	/**
	 * Starts at 0, which matches neither click case until onResume sets kCalendarList.
	 */
	private int mView = 0;
	private Cursor mCalendarCursor = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    protected void onResume() {
    	super.onResume();

    	// Reset on every resume, so returning from an event list makes calendar clicks open the
    	// dialog again.
    	mView = kCalendarList;
    	
    	ContentResolver contentResolver = getContentResolver();
    	// The URIs and column names follow the Android release, as CalendarSync sets them before
    	// each use. "_id" binds to text1 and the display name to text2.
    	CalendarTable.updateUris();
    	// The "_id" column is required because SimpleCursorAdapter needs a column with that name;
    	// VISIBLE is fetched but not bound to any view.
    	mCalendarCursor = contentResolver.query(CalendarTable.CALENDARS_URI, new String[] { "_id", CalendarTable.DISPLAY_NAME, CalendarTable.VISIBLE }, null, null, null);
	    
	    // The activity takes over the cursor's lifecycle, deactivating and requerying it as the
	    // activity stops and restarts.
	    startManagingCursor(mCalendarCursor); 
	    // The row's _id also becomes the id argument of onListItemClick, which is how a click
	    // knows which calendar was tapped.
	    SimpleCursorAdapter adapter =
	    	new SimpleCursorAdapter(  
	    		this,                         // Context.  
	    		android.R.layout.simple_list_item_2,  // Specify the row template   
	    		mCalendarCursor,                                    // Pass in the cursor to bind to.  
	        	new String[] {"_id", CalendarTable.DISPLAY_NAME},           // Array of cursor columns to bind to.  
	        	new int[] {android.R.id.text1, android.R.id.text2});  // Parallel array of which template objects to bind to those columns.  
	         
	    setListAdapter(adapter);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

	    inflater.inflate(R.menu.mainmenu, menu);

	    // Forces the options item visible if the inflated menu contains it.
	    MenuItem optionsMenu = menu.findItem(R.id.options);
	    if ( optionsMenu != null )
	    	optionsMenu.setVisible(true);

	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both paths return false, so the selection is not reported as consumed.
        switch (item.getItemId()) {
	        case R.id.options:
	        	logUri(CalendarTable.CALENDARS_URI);
	        	return false;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		// Rebuilds the calendar list and resets mView before the key reaches the default
    		// handling.
    		onResume();
    		break;
    	}

    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	    Uri eventUri = ContentUris.withAppendedId(InternalEvents.CONTENT_URI, id);
	    
	    // Stored before mView is checked, so clicks on an event list overwrite it with an event's
	    // _id.
	    sCurrentCalendar = id;
	    
    	switch ( mView ) {
    		case kCalendarList:
    			// Reset so a dialog dismissed without a button leaves action 0.
    			sCurrentAction = 0;
    			
    			// Choose some action to perform
    	        AlertDialog.Builder actionDialog = new AlertDialog.Builder(this);
    	        actionDialog.setTitle("Select test action...");
    	        // Events is the only button that changes the screen: it loads the events of the
    	        // stored calendar and sets mView, which turns later clicks into no-ops.
    	        actionDialog.setPositiveButton(R.string.Events, new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	            	sCurrentAction = 1;
    	            	loadRawCalendarId(sCurrentCalendar);
    	            }
    	        });
    	        actionDialog.setNegativeButton(R.string.add, new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	            	sCurrentAction = 2;
    	            }
    	        });
    	        actionDialog.setNeutralButton(R.string.Sync, new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	            	sCurrentAction = 3;
    	            }
    	        });
    	        actionDialog.show();
    			break;
    			
    		// Event rows take no action when clicked.
    		case kCalendarItemsList:
    			break;    		
    	};

    }
    
	/**
	 * Queries reminder rows with no selection and shows event_id on the first line; the second
	 * view is bound to minutes, which the binder below turns into a summary of minutes and method.
	 */
	public void loadReminders(long id){
		ContentResolver contentResolver = getContentResolver();
    	Cursor eventCursor = contentResolver.query(CalendarTable.REMINDERS_URI, new String[] { "_id", "event_id", "minutes", "method" }, null, null, null);
    	 
	    SimpleCursorAdapter adapter =
	    	new SimpleCursorAdapter(  
	    		this,                               // Context.  
	    		android.R.layout.simple_list_item_2,  // Specify the row template   
	    		eventCursor,                          // Pass in the cursor to bind to.  
		        new String[] {"event_id", "minutes"},           // Array of cursor columns to bind to.  
		        new int[] {android.R.id.text1, android.R.id.text2});  // Parallel array of which template objects to bind to those columns.  

	    class CalendarViewBinder implements SimpleCursorAdapter.ViewBinder {
	    	private ClxSimpleDateFormat mEventDateFormat = null;
	    	private ClxSimpleDateFormat mEventTimeFormat = null;
	    	private Context mContext = null;
	    	
	    	CalendarViewBinder(Context context){
	    		mContext = context;
	    		
			    // Create the date formatters used by this binder
	    		mEventTimeFormat = ClxSimpleDateFormat.getTimeFormat(mContext);
			    mEventDateFormat = ClxSimpleDateFormat.getMediumDateFormat(mContext);
	    	}
	    	
		    @SuppressWarnings("unused")
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		        // The cast holds because both target views in simple_list_item_2 are TextViews.
		        TextView curTextView = (TextView)view;
		    	boolean retVal = false;
		        
		        // Index 2 is "minutes" in this projection; for example minutes 15 and method 1
		        // give "Min: 15 M: 1". The event_id view returns false and keeps the adapter's
		        // default text.
		        if ( columnIndex == 2 ) {		  
		        	String buf;
		        
		        	long minutes = cursor.getLong(2); 
		        	long method = cursor.getLong(3);
		        	
		        	buf = "Min: " +Long.toString(minutes) +" M: " +Long.toString(method);
		        	curTextView.setText(buf);
		        	retVal = true;
		        
		        } else
		        	retVal = false;

		    	return retVal;
		    }
	    }
	    
	    adapter.setViewBinder(new CalendarViewBinder(this));
	    
	    setListAdapter(adapter);
	} 
		
	
	/**
	 * Builds CONTENT_URI/<id> to fetch one event with the shared column list; the caller must
	 * close the returned cursor.
	 */
	private Cursor getEventCursor(long id){
		ContentResolver contentResolver = getContentResolver();
    	Uri eventUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(id));
    	Cursor eventCursor = contentResolver.query(eventUri, CalendarTable.sTableColStrArray, null, null, null);
    	
    	return eventCursor;
	}
	
	/**
	 * Lists the events whose calendar_id equals id; the id is a long, so the selection text holds
	 * only digits and a sign.
	 */
	public void loadRawCalendarId(long id){
		mView = kCalendarItemsList;
		
		ContentResolver contentResolver = getContentResolver();

    	// Query all Events associated with a Calendar
    	Cursor eventCursor = contentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, "calendar_id=" + id, null, null);
    	 
	    SimpleCursorAdapter adapter =
	    	new SimpleCursorAdapter(  
	    		this,                               // Context.  
	    		android.R.layout.simple_list_item_2,  // Specify the row template   
	    		eventCursor,                          // Pass in the cursor to bind to.  
		        new String[] {"title", "_id"},           // Array of cursor columns to bind to.  
		        new int[] {android.R.id.text1, android.R.id.text2});  // Parallel array of which template objects to bind to those columns.  

	    class CalendarViewBinder implements SimpleCursorAdapter.ViewBinder {
	    	private DateFormat mEventDateFormat = null;
	    	private DateFormat mEventTimeFormat = null;
	    	private Context mContext = null;
	    	
	    	CalendarViewBinder(Context context){
	    		mContext = context;
	    		
			    // Create the date formatters used by this binder
			    mEventTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
			    mEventDateFormat = android.text.format.DateFormat.getMediumDateFormat(mContext);
	    	}
	    	
		    @SuppressWarnings("unused")
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		        TextView curTextView = (TextView)view;
		    	boolean retVal = false;
		        
		        // Only the view whose column sits at cursor index 0 gets the summary; the other
		        // view falls back to the adapter's default text. The indices below depend on the
		        // order of CalendarTable.sTableColStrArray, and the labels show what each position
		        // is expected to hold.
		        if ( columnIndex == 0 ) {		  
		        	String buf;
				    String dateEnd          = "";
				    // Positions 3 and 4 hold the start and end as epoch milliseconds.
				    long   startDateInMilis = cursor.getLong(3); 
				    long   endDateInMilis   = cursor.getLong(4);
				    String rrule            = cursor.getString(8);
				    String rdate            = cursor.getString(9);
			 	    
				    buf = "";
				    if ( rrule != null )
				    	buf += rrule +" ";

				    // rdate is reused for each optional text column, and null columns add nothing
				    // to the summary.
				    rdate = cursor.getString(9);
				    if ( rdate != null )
				    	buf += " RD:" +rdate;
				    
				    rdate = cursor.getString(14);
				    if ( rdate != null )
				    	buf += " dur:" +rdate;
				    
				    rdate = cursor.getString(10);
				    if ( rdate != null )
				    	buf += " Ex:" +rdate;

				    rdate = cursor.getString(11);
				    if ( rdate != null )
				    	buf += " ExD:" +rdate;
				    
				    // Original Date/Time values
				    rdate = cursor.getString(18);
				    if ( rdate != null )
				    	buf += " OrigD: " +rdate;
				    
				    long origTime = cursor.getLong(19);
				    // A null column reads as 0, so only a positive value is formatted as a time.
				    if ( origTime > 0 ) {
				    	Date date = new Date(origTime);
				    	buf += " OrigT: " + mEventTimeFormat.format(date);
				    }
					
				    // Sync Information
				    rdate = cursor.getString(22);
				    if ( rdate != null )
				    	buf += " sync: " +rdate;
				    
				    rdate = cursor.getString(21);
				    if ( rdate != null )
				    	buf += " syncId: " +rdate;

				    rdate = cursor.getString(23);
				    if ( rdate != null )
				    	buf += " syncLocalId: " +rdate;

				    rdate = cursor.getString(24);
				    if ( rdate != null )
				    	buf += " syncVer: " +rdate;

				    // Column 25 is appended twice: once as a positive number and once as raw text.
				    origTime = cursor.getLong(25);
				    if ( origTime > 0 )
				    	buf += " syncTime: " +Long.toString(origTime);
				    
				    rdate = cursor.getString(25);
				    if ( rdate != null )
				    	buf += " syncTimeStr: " +rdate;
					
				    // A start of 0 adds no date, and an end of 0 leaves dateEnd empty, so the text
				    // still ends in " - ".
				    if ( startDateInMilis > 0 ) {
				    	Date date = new Date(startDateInMilis);
				    	buf += " " + mEventDateFormat.format(date);
				    	buf += " " + mEventTimeFormat.format(date);
				    }
				    
				    if ( endDateInMilis > 0 ) {
				    	Date date = new Date(endDateInMilis);
				    	dateEnd = mEventDateFormat.format(date);
				    	dateEnd += " " + mEventTimeFormat.format(date);
				    }

				    buf += " - " + dateEnd;
				    
				    curTextView.setText(buf);
				    retVal = true;
		        
		        } else
		        	retVal = false;

		    	return retVal;
		    }
	    }
	    
	    adapter.setViewBinder(new CalendarViewBinder(this));
	    
	    setListAdapter(adapter);
	}
	
	/**
	 * Queries recurring-instance rows within one DateUtils.YEAR_IN_MILLIS on either side of the
	 * current time, with the range bounds appended as two path segments to the "when" URI.
	 */
	public void loadCalendarId(long id){
		mView = kCalendarItemsList;
		
		ContentResolver contentResolver = getContentResolver();

		// Only return instances
    	// Construct the query with the desired date range.
    	Uri.Builder builder = Uri.parse("content://calendar/instances/when").buildUpon();
    	long now = (new Date()).getTime();
    	ContentUris.appendId(builder, now - DateUtils.YEAR_IN_MILLIS);
    	ContentUris.appendId(builder, now + DateUtils.YEAR_IN_MILLIS);

    	// Submit the query
    	Cursor eventCursor = contentResolver.query (
    	        builder.build(),
    	        new String[] { "_id", "title", "begin", "end", "allDay" },
    	        "Calendars._id=" +id,
    	        null,
    	        null);
    	
	    SimpleCursorAdapter adapter =
	    	new SimpleCursorAdapter(  
	    		this,                               // Context.  
	    		android.R.layout.simple_list_item_2,  // Specify the row template   
	    		eventCursor,                          // Pass in the cursor to bind to.  
		        new String[] {"_id", "title"},           // Array of cursor columns to bind to.  
		        new int[] {android.R.id.text1, android.R.id.text2});  // Parallel array of which template objects to bind to those columns.  

	    class CalendarViewBinder implements SimpleCursorAdapter.ViewBinder {
	    	private ClxSimpleDateFormat mEventDateFormat = null;
	    	private ClxSimpleDateFormat mEventTimeFormat = null;
	    	private Context mContext = null;
	    	
	    	CalendarViewBinder(Context context){
	    		mContext = context;
	    		
			    // Create the date formatters used by this binder
	    		mEventTimeFormat = ClxSimpleDateFormat.getTimeFormat(mContext);
			    mEventDateFormat = ClxSimpleDateFormat.getMediumDateFormat(mContext);
	    	}
	    	
		    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		        TextView curTextView = (TextView)view;
		    	boolean retVal = false;
		        
		        // Index 0 is "_id" here, so the id line is replaced by "start - end" while the
		        // title line keeps its default text; for example an end of 0 gives "<date> <time>
		        // - ".
		        if ( columnIndex == 0 ) {		  
		        	
		        	String dateStart        = "";
				    String dateEnd          = "";
				    long   startDateInMilis = cursor.getLong(2); 
				    long   endDateInMilis   = cursor.getLong(3);
				     
				    if ( startDateInMilis > 0 ) {
				    	Date date = new Date(startDateInMilis);
				    	dateStart = mEventDateFormat.format(date);
				    	dateStart += " " + mEventTimeFormat.format(date);
				    }
				    
				    if ( endDateInMilis > 0 ) {
				    	Date date = new Date(endDateInMilis);
				    	dateEnd = mEventDateFormat.format(date);
				    	dateEnd += " " + mEventTimeFormat.format(date);
				    }
			 	    				    
				    dateStart += " - " + dateEnd;
				    
				    curTextView.setText(dateStart);
				    retVal = true;
		        
		        } else
		        	retVal = false;

		    	return retVal;
		    }
	    }
	    
	    adapter.setViewBinder(new CalendarViewBinder(this));
	    
	    setListAdapter(adapter);
	}
	
	/**
	 * Deletes CONTENT_URI/<id> and returns true only when the provider reports at least one row
	 * removed; any exception is logged and gives false.
	 */
	public boolean deleteAndroidEvent(long id) {
    	boolean retVal = false;
    	
    	ContentResolver contentResolver = getContentResolver();
    	
    	try {
    		Uri uriDelete = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(id));
    		if ( contentResolver.delete(uriDelete, null , null) > 0 )
    			retVal = true;
    	
	    }catch (Exception e) {
	        Log.e(TAG, "deleteAndroidEvent failed", e);
	     }

    	return retVal; 
    }

	public void logUri(Uri uri) {
    	String sSelection;
		String [] sSelectionArgs;
		
    	try {
			sSelection = null;
			sSelectionArgs = null;

    		ContentResolver contentResolver = getContentResolver();
			
            // A null projection and selection request every column of every row.
            Cursor cursor = contentResolver.query(uri, null, sSelection, sSelectionArgs, null);

            // If the query returns null, logCursor throws, and the catch below logs the failure.
            logCursor(uri.toString(), cursor);

            cursor.close();
            
    	} catch (Exception e) {
            Log.e(TAG, "logUri(" +uri.toString() +") failed", e);
    	}
	}
	
	/**
	 * Writes one Log.d entry: a header of tab-separated column names, then one line per row,
	 * ending with the row count.
	 */
	protected void logCursor(String sName, Cursor cursor) {
		StringBuffer oStringBuffer=new StringBuffer(8192);
		oStringBuffer.append("logCursor(" +sName +")\r\n");
		
		// For all columns
	    int iColumns = cursor.getColumnCount();
	    int iOnColumn;   
	    int iOnRecord=0;
	    boolean bContinueLoop;
	    
	    for(iOnColumn=0; iOnColumn < iColumns; iOnColumn++) {
	    	if ( iOnColumn > 0 )
	    		oStringBuffer.append("\t");
	    	
	    	oStringBuffer.append(cursor.getColumnName(iOnColumn));
	    }
	    oStringBuffer.append("\r\n");
	    
	    // moveToFirst returns false on an empty cursor, so the output is just the header and
	    // "Record count: 0".
	    for(bContinueLoop = cursor.moveToFirst(); bContinueLoop; bContinueLoop = cursor.moveToNext()) { 
    		cursor.getCount();
				
	    	// The separator goes before each row except the first, so no line break trails the
	    	// last row until the one appended after the loop.
	    	if ( iOnRecord > 0 )
	    		oStringBuffer.append("\r\n");
	    	
	    	iOnRecord++;
	    	
	    	for(iOnColumn=0; iOnColumn < iColumns; iOnColumn++) {
	    		String sField;
	    		
		    	if ( iOnColumn > 0 )
		    		oStringBuffer.append("\t");

		    	// The placeholder is kept if getString throws, while a null value leaves an empty
		    	// cell between the tabs.
		    	sField = "<exception>";
		    	try {
			    	 sField = cursor.getString(iOnColumn);
		    	} catch (Exception e) {
		    	}
		    	
		    	if ( sField != null ) {
		    		// Escapes tabs and line breaks so each row stays on one line. CRLF is replaced
		    		// before a lone CR, so "a\r\nb" becomes "a<cr>b" and not "a<cr><cr>b".
		    		sField = sField.replace("\t", "<tab>");
		    		sField = sField.replace("\r\n", "\n");
		    		sField = sField.replace("\r", "\n");
		    		sField = sField.replace("\n", "<cr>");
			    	
		    		oStringBuffer.append(sField);
		    	}
	    	}
	    }
	    
	    oStringBuffer.append("\r\n");
	    // iOnRecord counts the rows visited, so it equals the number of rows written.
	    oStringBuffer.append("Record count: " +iOnRecord);
	    
    	Log.d(TAG, oStringBuffer.toString());
	}
}
