/*
 * Shows one day's events as a list and lets the user move the shown day with five buttons, the
 * left and right keys, or a date picker. The field m_lCurDayMSec holds the shown day. onCreate
 * sets it from today's midnight, then from the intent URI's last path segment, then from saved
 * state. onResume builds the adapter and calls ShowDay, which queries that day's rows and swaps
 * the cursor in; ShowDay needs the buttons from initializeView and the adapter and list view from
 * onResume already set. Tapping a row opens the event viewer unless the row is a recurring event.
 */
package com.zaldanix.clusbsync;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.settings.EventsOptionsActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class EventsDayListActivity extends BaseListActivityOld implements EventMenuHelper.EventMenuBar
{
	private static final String TAG = "EventsDayListActivity";
	private static final int SELECT_DATE_DIALOG_ID = 1;
	
	/**
	 * Milliseconds of the shown day's start; every navigation path writes it and then calls
	 * ShowDay.
	 */
	private long m_lCurDayMSec 					= 0;
	private EventsDay_OnDateSetListener m_OnDateSetListener = null;
	private String m_sFilterStr					= null;
	/**
	 * Counts L key presses toward opening the full events list; other keys do not reset it.
	 */
	private long m_lShowCompleted				= 0;
	private long m_lSearchFields				= 0;
	private int m_iBackdoorCnt					= 0;
	private EventsViewBinder m_EventsViewBinder = null;
	private ListView m_ListView = null;
	private Cursor m_Cursor 					= null;
	private String m_sCategoryStr;
	private String m_sSortStr;
	Bundle m_SavedInstanceState;
	SimpleCursorAdapter m_CursorAdapter = null;
	
	private ClxSimpleDateFormat m_DayFormat 		= null;
	private ClxSimpleDateFormat m_TimeFormat 		= null;
	
	private Button m_Previous_Week_Button 	= null;
	private Button m_Previous_Day_Button 	= null;
	private Button m_Day_Button 			= null;
	private Button m_Next_Day_Button 		= null;
	private Button m_Next_Week_Button 		= null;
	private RelativeLayout m_cLayoutMain 	= null;
	private LinearLayout m_cLayoutMenu 		= null;
	protected String m_sNoCategoryName = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Date aDate = new Date();
		// GetDateWithoutTime trims the current time to the day, so the default is today.
		m_lCurDayMSec = ClSqlDatabase.GetDateWithoutTime(aDate.getTime());
		Intent aIntent = getIntent();
		Uri aUri = aIntent.getData();
		if(aUri != null)
			m_lCurDayMSec = Long.parseLong(aUri.getLastPathSegment());
				
		m_DayFormat = ClxSimpleDateFormat.getMediumDateFormat(this);
		m_TimeFormat = ClxSimpleDateFormat.getTimeFormat(this);

		m_OnDateSetListener = new EventsDay_OnDateSetListener();
		
		m_SavedInstanceState = savedInstanceState;
		// Saved state is applied after the URI, so a restored day wins over the one the intent
		// asked for.
		if(savedInstanceState != null)
			m_lCurDayMSec = savedInstanceState.getLong("startTimestampLocal");
		
		ClSqlDatabase.CategoryInfo aCategoryInfo = App.DB.getCategoryInfoBySpecialCode(100);
		if(aCategoryInfo != null)
			m_sNoCategoryName = aCategoryInfo.m_sName;

		initializeView();
    }
    
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
        setContentView(R.layout.events_daylist_view);

		m_Previous_Week_Button	= (Button)findViewById(R.id.events_daylist_previous_week);
		m_Previous_Day_Button	= (Button)findViewById(R.id.events_daylist_previous_day);
		m_Day_Button 			= (Button)findViewById(R.id.events_daylist_day);
		m_Next_Day_Button		= (Button)findViewById(R.id.events_daylist_next_day);
		m_Next_Week_Button		= (Button)findViewById(R.id.events_daylist_next_week);
		m_cLayoutMain			= (RelativeLayout)findViewById(R.id.RelativeLayoutMain);
		
		OnButtonListener aOnButtonListener = new OnButtonListener();
		m_Previous_Week_Button.setOnClickListener(aOnButtonListener);
		m_Previous_Day_Button.setOnClickListener(aOnButtonListener);
		m_Day_Button.setOnClickListener(aOnButtonListener);
		m_Next_Day_Button.setOnClickListener(aOnButtonListener);
		m_Next_Week_Button.setOnClickListener(aOnButtonListener);
		
		// Passes this activity as the menu bar's callback, so the bar can read the shown day
		// through getEventDate.
		EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), 4, this);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), null, 2);
	}

	@Override
    protected void onResume()
    {
        super.onResume();
        
        // The category filter is re-read on every resume ("*" when unset), so returning from the
        // options screen applies a changed preference.
        m_sCategoryStr = App.DB.getPrefStr("calendarCategory", "*");
		// Rows group by displayDay, then time within the day, with subject breaking ties. The rows
		// come from internal_events, so the subject is that table's own column.
		m_sSortStr = "displayDay ASC, displayTime ASC, subject";
		// The adapter starts with no cursor; ShowDay supplies one. Each of the four columns is
		// bound to the view at the same index in the second array, through the view binder set
		// below.
		m_CursorAdapter = new SimpleCursorAdapter
		(
			this, 
			R.layout.event_row,
			null, 
			new String[] 
			{
				"displayDay",
				"startUTC",
				"subject",
				"clxcategory"
			},
			new int[]
			{
				R.id.event_row_section_header,
				R.id.event_row_date,
				R.id.event_row_subject,
				R.id.event_row_image
			}
		);
		
		m_EventsViewBinder = new EventsViewBinder(this, m_iThemeID, null, DejaLink.loadDisplaySize(this), m_sNoCategoryName);
        m_CursorAdapter.setViewBinder(m_EventsViewBinder); 
        setListAdapter(m_CursorAdapter);
        
        m_ListView = getListView();
        ShowDay(m_lCurDayMSec);
    }
	
	@Override
	protected Dialog onCreateDialog(int iDialogID)
	{
		Dialog aDialog = null;
		
		// Unknown dialog IDs fall through and return null.
		switch (iDialogID)
		{
			case SELECT_DATE_DIALOG_ID:
			{
				Date aDate = new Date(m_lCurDayMSec);
				if(aDate != null)
					aDialog = new DatePickerDialog(this, m_OnDateSetListener, aDate.getYear() + 1900, aDate.getMonth(), aDate.getDate());
				break;
			}
		}
		
		return aDialog;
	}
	
	@Override
	protected void onPrepareDialog(int iDialogID, Dialog aDialog)
	{
		// showDialog reuses the dialog after its first creation, so the date is pushed again here
		// each time to follow the current day.
		switch (iDialogID)
		{
			case SELECT_DATE_DIALOG_ID:
			{
				Date aDate = new Date(m_lCurDayMSec);
				if(aDate != null && aDialog != null)
					((DatePickerDialog)aDialog).updateDate(aDate.getYear() + 1900, aDate.getMonth(), aDate.getDate());
				break;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu)
	{        
		getMenuInflater().inflate(R.menu.mainmenu, aMenu);
		
    	MenuItem aAddItem = aMenu.findItem(R.id.add);
    	if(aAddItem != null)
    		aAddItem.setVisible(true);

    	MenuItem aOptionsItem = aMenu.findItem(R.id.options);
    	if(aOptionsItem != null)
    		aOptionsItem.setVisible(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem)
	{
    	switch (aMenuItem.getItemId())
		{
    		case R.id.add:
			{
				Toast.makeText(this, R.string.add, Toast.LENGTH_SHORT).show();
				Intent aIntent = new Intent(this, EventActivity.class);
				aIntent.setAction(Intent.ACTION_INSERT);
				// The shown day goes along as the "displayDay" extra for the new event.
				aIntent.putExtra("displayDay", m_lCurDayMSec);
				startActivity(aIntent);
				break;
			}
			case R.id.options:
			{
				Toast.makeText(this, R.string.options, Toast.LENGTH_SHORT).show();
				Intent aIntent = new Intent(this, EventsOptionsActivity.class);
				startActivity(aIntent);
				break;
			}
		}
		
		// Returns false even for the items it handled.
		return false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Uses the same key that onCreate reads back.
		outState.putLong("startTimestampLocal", m_lCurDayMSec);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
    	// The id is the row id the adapter took from m_Cursor, appended to the internal events
    	// URI.
    	Uri aUri = ContentUris.withAppendedId(InternalEvents.CONTENT_URI, id);
		
		// With no cursor yet, a tap does nothing.
		if(m_Cursor != null)
		{
			// Recurring events (recur type 5) are only edited on the PC
			if(m_Cursor.moveToPosition(position) && m_Cursor.getInt(10) == 5)
			{
				Toast.makeText(this, R.string.msg_edit_recurring_on_pc, Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent aIntent = new Intent(this, EventViewActivity.class);
		    	aIntent.setData(aUri);
				aIntent.setAction(Intent.ACTION_VIEW);
		    	startActivity(aIntent);
			}
		}
	}
	
	private void gotoToday()
	{
		Date aDate = new Date();
		long lTime = aDate.getTime();
		lTime = ClSqlDatabase.GetDateWithoutTime(lTime);
		long lDay = lTime;
		ShowDay(lDay);
	}
	
	/**
	 * Sets the shown day, requeries by category, sort order and day, and refreshes the title
	 * button and binder. If the query returns null the old cursor stays, but the button still
	 * shows the new date.
	 */
	public void ShowDay(long lDay) 
	{
		m_lCurDayMSec = lDay;
		m_Cursor = App.DB.getInternalEvents(null, m_sCategoryStr, m_sSortStr, m_lCurDayMSec);
		
		if(m_Cursor != null)
		{
			// changeCursor closes the previous cursor, so it stops being managed first (a restart
			// would requery it), and startManagingCursor ties the new one to the activity lifecycle.
			startManagingCursor(m_Cursor);
			stopManagingCursor(m_CursorAdapter.getCursor());
			m_CursorAdapter.changeCursor(m_Cursor);
		}

		String sDay = m_DayFormat.format(m_lCurDayMSec);
		m_Day_Button.setText(sDay);
		if(m_EventsViewBinder != null)
			m_EventsViewBinder.refresh();
        // Returns the list to its first row for the new day.
        m_ListView.setSelection(0);
	}

	/**
	 * Moves the shown day by the offset tied to a button ID. Calendar.add on DAY_OF_YEAR rolls
	 * across month and year ends: from January 3, minus 7 gives December 27 of the year before.
	 */
	public void GotoDay(int iDay)
	{
		try
		{
			boolean bNewDay = true;
			long lDay = 0; 
			Calendar aDayOnly = Calendar.getInstance();
		
			// Does nothing before onResume has set the list view and ShowDay has produced a
			// cursor.
			if(m_ListView != null && m_Cursor != null && aDayOnly != null)
			{
				aDayOnly.setTimeInMillis(m_lCurDayMSec);
				switch(iDay)
				{
					case R.id.events_daylist_previous_week:
						aDayOnly.add(Calendar.DAY_OF_YEAR, -7);
						lDay = aDayOnly.getTimeInMillis();
						break;
					case R.id.events_daylist_previous_day:
						aDayOnly.add(Calendar.DAY_OF_YEAR, -1);
						lDay = aDayOnly.getTimeInMillis();
						break;
					case R.id.events_daylist_day:
						break;
					case R.id.events_daylist_next_week:
						aDayOnly.add(Calendar.DAY_OF_YEAR, 7);
						lDay = aDayOnly.getTimeInMillis();
						break;
					case R.id.events_daylist_next_day:
						aDayOnly.add(Calendar.DAY_OF_YEAR, 1);
						lDay = aDayOnly.getTimeInMillis();
						break;
					default:
						// IDs that aren't navigation buttons leave the day unchanged.
						bNewDay = false;
						break;
				}
		
				if(bNewDay)
					ShowDay(lDay);
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and the shown day stays as it was.
			Log.e(TAG, "GotoDay failed", e);
		}
	}
	
	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent aKeyEvent) 
	{
		boolean bHandled = true;
		
		switch(iKeyCode)
		{
			// Up and down move the selection by one row, clamped to the list's ends. At row 0, up
			// keeps row 0, so setSelection is skipped. The key is reported as handled either way.
			case KeyEvent.KEYCODE_DPAD_UP:
				if(m_ListView != null)
				{
					int iPos = getSelectedItemPosition();
					iPos--;
					if(iPos < 0)
						iPos = 0;
					if(iPos != getSelectedItemPosition())
					{
						setSelection(iPos);
						onContentChanged();
					}
					return bHandled;
				}
				// Without a list view, the key falls through to the superclass.
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(m_ListView != null)
				{
					int iPos = getSelectedItemPosition();
					iPos++;
					int iCnt = m_ListView.getCount();
					if(iPos >= iCnt)
						iPos = iCnt - 1;
					if(iPos != getSelectedItemPosition())
					{
						setSelection(iPos);
						onContentChanged();
					}
					return bHandled;
				}
				break;
			// Left and right step one day, just like the previous-day and next-day buttons.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				GotoDay(R.id.events_daylist_previous_day);
				return bHandled;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				GotoDay(R.id.events_daylist_next_day);
				return bHandled;
			case KeyEvent.KEYCODE_L:
				// Pressing L three times opens the full events list
				m_iBackdoorCnt++;
				// The third press resets the count. The list opens only if the database opens
				// successfully, and the key still goes on to the superclass.
				if(m_iBackdoorCnt > 2)
				{
					m_iBackdoorCnt = 0;
					if(App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success)
					{
						Intent aIntent = new Intent(getApplicationContext(), EventsListActivity.class);
						startActivity(aIntent);
					}
				}
				break;
		}
		
		return super.onKeyDown(iKeyCode, aKeyEvent);
	}

	/**
	 * Turns the picked date into midnight local time. monthOfYear is zero-based, like
	 * Calendar.MONTH, so it is passed through unchanged.
	 */
	class EventsDay_OnDateSetListener implements DatePickerDialog.OnDateSetListener
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			Calendar aDayOnly = Calendar.getInstance();
			
			aDayOnly.set(Calendar.YEAR, year);
			aDayOnly.set(Calendar.MONTH, monthOfYear);
			aDayOnly.set(Calendar.DATE, dayOfMonth);
			aDayOnly.set(Calendar.HOUR_OF_DAY, 0);
			aDayOnly.set(Calendar.MINUTE, 0);
			aDayOnly.set(Calendar.SECOND, 0);
			aDayOnly.set(Calendar.MILLISECOND, 0);
        
			m_lCurDayMSec = aDayOnly.getTimeInMillis();
			ShowDay(m_lCurDayMSec);			
		}
	}
	
	/**
	 * The day button opens the date picker. Each other button passes its own view ID to GotoDay,
	 * whose cases match those IDs.
	 */
	class OnButtonListener implements Button.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			int iId = v.getId();
			
			switch (iId) 
			{
				case R.id.events_daylist_day:
					showDialog(SELECT_DATE_DIALOG_ID);
					break;
				default:
					GotoDay(iId);
					break;
			}
		}
	}

	@Override
	public boolean onEventMenu(int iMenu)
	{
		// Reports no event menu action as handled.
		return false;
	}

	@Override
	public long getEventDate()
	{
		// Gives the menu bar the shown day's start in milliseconds.
		return m_lCurDayMSec;
	}
}
