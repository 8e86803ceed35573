/*
 * Shows the alarms that are already due, either events or to-dos as chosen by RECORD_TYPE, and
 * lets the user snooze or dismiss all of them at once. onCreate builds the snooze choices before
 * initializeView attaches them to the spinner. onResume queries the due alarms and binds them
 * through a view binder that formats times and masks private fields. It closes the screen when the
 * query finds no rows. Both buttons go through processAllAlarms, which updates every listed alarm
 * on a worker thread and then finishes the activity through m_handler.
 */
package com.zaldanix.clusbsync.activities.alarms;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.EventAlarm;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.TaskAlarm;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmsListActivity extends BaseListActivity {
	private final static String TAG = "AlarmsListActivity";
	
	private Button mDismissAll_Button = null;
	private Button mSnoozeAll_Button = null;
	private ListView mListView = null;
	/**
	 * Only read by processAllAlarms, which skips the per-alarm loop when this is false.
	 */
	private boolean mAllItems = true;
	
	private ArrayAdapter<String> mSnoozeAdapter;
	private Spinner mSnoozePopUpMenu = null;
	/**
	 * Parallel to mSnoozeTimes: the label at index i describes the minute value at the same index
	 * in the other list.
	 */
	private ArrayList<String> mSnoozeStrings = null;
	private ArrayList<Integer> mSnoozeTimes = null;
	
	// 2 = events, 3 = todos
	protected int RECORD_TYPE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag already holds when the base class's onCreate runs.
		m_bDBRequired = false;
		super.onCreate(savedInstanceState);
		
		mSnoozeStrings = new ArrayList<String>();
		mSnoozeTimes = new ArrayList<Integer>();
		
		// Each row adds a label and its minutes together, so a spinner position indexes both lists
		// identically.
		mSnoozeStrings.add(Utility.getDuration(this,5));	mSnoozeTimes.add(5);
		mSnoozeStrings.add(Utility.getDuration(this,10));	mSnoozeTimes.add(10);
		mSnoozeStrings.add(Utility.getDuration(this,15));	mSnoozeTimes.add(15);
		mSnoozeStrings.add(Utility.getDuration(this,30));	mSnoozeTimes.add(30);
		mSnoozeStrings.add(Utility.getDuration(this,45));	mSnoozeTimes.add(45);
		mSnoozeStrings.add(Utility.getDuration(this,60));	mSnoozeTimes.add(60);
		mSnoozeStrings.add(Utility.getDuration(this,120));	mSnoozeTimes.add(120);
		mSnoozeStrings.add(Utility.getDuration(this,180));	mSnoozeTimes.add(180);
		// 60 * 12 is 720 minutes, matching the value added beside it; if the two differ, the
		// spinner shows one duration and snoozes for another.
		mSnoozeStrings.add(Utility.getDuration(this,(60 * 12)));	mSnoozeTimes.add(720);
		mSnoozeStrings.add(Utility.getDuration(this,(60 * 24)));	mSnoozeTimes.add(1440);
		mSnoozeStrings.add(Utility.getDuration(this,(60 * 24 * 2)));	mSnoozeTimes.add(2880);
		mSnoozeStrings.add(Utility.getDuration(this,(60 * 24 * 7)));	mSnoozeTimes.add(10080);
		
		mSnoozeAdapter = new ArrayAdapter<String>(this, R.layout.utility_spinner_item, mSnoozeStrings);
		mSnoozeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_iContextMenuID = R.menu.alarm_list_context;
		
		// Called after mSnoozeAdapter exists, because initializeView attaches it to the spinner.
		initializeView();
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();
		setContentView(R.layout.alarm_list_view);
		if (RECORD_TYPE == 3) {
			TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 49);			
		} else {
			TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 48);
		}
		// The context menu is registered on the main layout, which onOptions opens directly.
		registerForContextMenu(findViewById(R.id.LinearLayoutMain));
				
		mSnoozeAll_Button = (Button) findViewById(R.id.alarm_list_snooze);
		mDismissAll_Button = (Button) findViewById(R.id.alarm_list_dismiss);
		mSnoozePopUpMenu = (Spinner) findViewById(R.id.alarm_list_snooze_time_spinner);
		
		mSnoozeAll_Button.setOnClickListener(new OnSnoozeAllListener());
		mDismissAll_Button.setOnClickListener(new OnDismissAllListener());

		mSnoozePopUpMenu.setAdapter(mSnoozeAdapter);
		
		mSnoozePopUpMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the minute value rather than the position, so setDefaultSnooze can look
				// it up by value; nothing is saved while App.DB is null.
				if (App.DB != null)
					App.setPrefLong("snoozeLastValue", mSnoozeTimes.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		mListView = this.getListView();
	}

	protected Cursor buildCursor() {
		// Matches alarms of this record type whose alarmTime is at or before now in milliseconds,
		// so only alarms that are already due are listed.
		String sWhere = "recordType=? AND alarmTime <= ?";
		String[] sWhereValues = new String[2];
		sWhereValues[0] = Integer.toString(RECORD_TYPE);
		sWhereValues[1] = Long.toString(System.currentTimeMillis());
		return App.AlarmDB.getAlarms(AlarmDatabase.AlarmEntry.FIELDS_ALL, sWhere, sWhereValues, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Used only by the debug logging loop below.
		ClxSimpleDateFormat dateFormatCL = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
		setDefaultSnooze();
		
		// If initialization still leaves AlarmDB null, the cursor stays null and the adapter gets
		// an empty list.
		if (App.AlarmDB == null)
			App.initialize(this.getContext());
		
		Cursor cursor = null;
		
		if (App.AlarmDB != null) {
			cursor = buildCursor();
	
			// This loop leaves the cursor at its end; the adapter positions it itself for each
			// row, so the rows shown are unaffected.
			if (cursor != null && Log.isEnabled()) {
				if (cursor.moveToFirst()) {
					do {
						Log.d(TAG, "Alarm: " + cursor.getString(2) + " [" + dateFormatCL.format(cursor.getLong(3)) +"]");
					} while (cursor.moveToNext());
				}
			}
		}
		
        // Maps name, alarmTime and location to the row views; the binder below can override any of
        // these bindings.
        SimpleCursorAdapter adapterAlarms = new SimpleCursorAdapter( this, R.layout.alarm_row, cursor, 
        		new String[] { "name", "alarmTime", "location" },
                new int[]  { R.id.alarm_row_subject, R.id.alarm_row_start_date, R.id.alarm_row_location});
        
		class AlarmsViewBinder implements SimpleCursorAdapter.ViewBinder {
	        private DateFormat mAlarmDateFormat = null;
	        private ClxSimpleDateFormat mAlarmTimeFormat = null;
	        String mAlarmStr;
	        Date mAndroidDate;
			
			AlarmsViewBinder() {
	            mAlarmDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	            mAlarmTimeFormat = ClxSimpleDateFormat.getTimeFormat(getApplicationContext());
			}
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int iCol) {
				TextView textView = (TextView) view;
				boolean bMask= false;
				
				// For the time column, column 12 is shown when nonzero, otherwise column 3. For
				// example, with column 12 = 0, the start value is formatted as a medium date, a
				// comma, then the time.
				if (iCol == 3) {
					long lTimeEnd = cursor.getLong(12);
					long lTimeStart = cursor.getLong(iCol);
					long lTime;

					if (lTimeEnd == 0)
						lTime = lTimeStart;
					else
						lTime = lTimeEnd;
					
					mAndroidDate = new Date(lTime);
                    mAlarmStr = mAlarmDateFormat.format(mAndroidDate) + ", " + mAlarmTimeFormat.format(mAndroidDate);
                    textView.setText(mAlarmStr);
					return true;
				}
				
				// A private row with a non-empty field shows asterisks. Empty fields stay empty,
				// and returning false lets SimpleCursorAdapter bind the text normally.
				if (view instanceof TextView && (m_bMaskPrivate || m_bHidePrivate)) {
					boolean bPrivate = (cursor.getLong(11) == 1 ? true: false);
					if (bPrivate == true) {							
						String sData = cursor.getString(iCol);
						if (sData != null && sData.length() > 0)
							bMask = true;
					}
						
					if (bMask == true) {
						textView.setText("*****");
						return true;
					}
				}
				
				return false;
			}
		}
		
		adapterAlarms.setViewBinder(new AlarmsViewBinder());
		this.setListAdapter(adapterAlarms);				
        getListView().setTextFilterEnabled(true);
        
        // Only a real cursor with zero rows closes the screen; a null cursor leaves an empty list
        // open.
        if (cursor != null && cursor.getCount() == 0) {
	        // if we have no alarms to show. we can probably safely close this thing now
	        Log.d(TAG, "No alarms left, closing screen");
	        finish();
        }
        
		// Reschedules the next alarm from the current time on every resume.
		if (App.AlarmDB != null)
			App.AlarmDB.setNextAlarm(System.currentTimeMillis());
	}

	@Override
	protected int getViewLayoutId() {
		return 0;
	}

	@Override
	protected int getEditLayoutId() {
		return 0;
	}
	
	@Override
	protected boolean onView(int iRow, long lRecordID) {
		boolean bResult;
		
		// The target record opens only when the base class accepts the view.
		bResult = super.onView(iRow, lRecordID);
		if (bResult == true) {
			long lID = 0;
			long lParentID = 0;

			// Columns 6 and 7 give the record and parent ids. If no row is found, both stay 0 and
			// the URI ends in 0.
			Cursor alarmCursor = App.AlarmDB.getAlarmByID(lRecordID);
			if (alarmCursor != null) {
				if (alarmCursor.moveToFirst()) {
					lID = alarmCursor.getLong(6);
					lParentID = alarmCursor.getLong(7);
				}
				
				alarmCursor.close();
			}
			
			// use the record type whereis as it should be known apriori
			if (RECORD_TYPE == 2) {				
				Intent openIntent = new Intent(this, EventViewActivity.class);
				openIntent.setData(Uri.withAppendedPath(InternalEvents.CONTENT_URI, Long.toString(lParentID)));
				openIntent.setAction(Intent.ACTION_VIEW);
				startActivity(openIntent);
			} else {
				Intent openIntent = new Intent(this, TaskViewActivity.class);
				openIntent.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lID)));
				openIntent.setAction(Intent.ACTION_VIEW);
				startActivity(openIntent);
			}
		}
		
		return bResult;
	}
	
	protected void snoozeAlarms() {
		int iSpinnerPosition = 0;
		
		// A negative position means nothing is selected, so it falls back to index 0, five
		// minutes. For example, position 4 gives 45 × 60000 = 2,700,000 ms.
		iSpinnerPosition = mSnoozePopUpMenu.getSelectedItemPosition();
		if (iSpinnerPosition < 0)
			iSpinnerPosition = 0;
		
		// minutes to milliseconds
		processAllAlarms(mSnoozeTimes.get(iSpinnerPosition) * 60000L);
	}

	protected void dismissAlarms() {
		// -1 is the sentinel that processAllAlarms and snoozeAlarm treat as dismiss instead of
		// snooze.
		processAllAlarms(-1);
	}
	
	protected void processAllAlarms(final long lSnoozeTime) {
		// The ids are read on the UI thread, so the worker never moves the adapter's cursor.
		final long[] lRecordIDs = new long[mListView != null ? mListView.getCount() : 0];
		for (int i = 0; i < lRecordIDs.length; i++)
			lRecordIDs[i] = mListView.getItemIdAtPosition(i);
		new Thread(new Runnable() {
		    public void run() {
		    	int iCounter = 0;
		    	long lSnoozeUntil = 0;
		    	// This is an absolute end time of now plus the duration, and stays 0 for a
		    	// dismiss; only the task path uses it.
		    	if (lSnoozeTime != -1)
		    		lSnoozeUntil = System.currentTimeMillis() + lSnoozeTime;
		   
				try {	
					// Without App.DB the loop still runs, just without transactions.
					if (mAllItems == true && mListView != null) {
						if (App.DB != null)
							App.DB.beginTransaction("processAllAlarms()");
	
						int iCount = lRecordIDs.length;
						for (int i= 0; i < iCount; i++) {
							// Commits after every 20 alarms and opens a new transaction, so 45
							// alarms are written in batches of 20, 20 and 5.
							if (iCounter >= 20) {
								iCounter = 0;
								if (App.DB != null) {
									App.DB.endTransaction();
									App.DB.beginTransaction("processAllAlarms");
								}
							}
							iCounter++;
							
							long lRecordID = lRecordIDs[i];
							snoozeAlarm(lRecordID, lSnoozeTime, lSnoozeUntil);
						}
						
						if (App.DB != null)
							App.DB.endTransaction();
					}

			    	if (RECORD_TYPE == 2) {
			    		EventAlarm.dismissNotificationMgr(getContext(), 0);
			    	} else {
			    		TaskAlarm.dismissNotificationMgr(getContext(), 0);
			    	}
			    	
					// add the next alarm
			    	if (App.DB != null)
			    		App.DB.setNextAlarm();
				} catch (Exception e) {
					// Any failure is logged and execution continues, so the screen still finishes
					// below.
					Log.e(TAG, "processAllAlarms()", e);
				}
				
		    	// close this activity since we no longer need alarms and just go back to main activity
		    	m_handler.post(new Runnable() {
					@Override
					public void run() {
						// Posted through m_handler rather than called from the worker thread.
						finish();
					}
				});
		    }
		}).start();
	}
	
	/**
	 * Always returns 0. Each alarm's exception is caught here, so one failing alarm does not stop
	 * the loop in processAllAlarms. Event snoozes pass only the duration; task snoozes also pass
	 * the absolute end time.
	 */
	protected int snoozeAlarm(long lRecordID, long lSnoozeTime, long lSnoozeUntil) {
		try {
			if (RECORD_TYPE == 2) {
				if (lSnoozeTime == -1)
					App.AlarmDB.dismissEvent(lRecordID);
				else
					App.AlarmDB.snoozeEvent(lRecordID, lSnoozeTime);
			} else {
				if (lSnoozeTime == -1) {
					App.AlarmDB.dismissTask(lRecordID);
				} else {
					App.AlarmDB.snoozeTask(lRecordID, lSnoozeTime, lSnoozeUntil);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "dismissAlarm failed", e);
		}
		
		return 0;
	}
	
	// This method set the default value in the snooze pop up menu
	// from the last selection
	protected void setDefaultSnooze () {
		long lSnoozeLastValue = 0;
		int iIndex = 4; // default to 45 mins
		
		// With no App.DB, the value stays 0, matches no entry, and index 4 is kept.
		if (App.DB != null)
			lSnoozeLastValue = (int) App.getPrefLong("snoozeLastValue", 0);
		
		int iSnoozeTimesSize = mSnoozeTimes.size();
		for (int i = 0; i < iSnoozeTimesSize; i++) {
			// Compares the stored minutes numerically; for example, a saved 120 selects index 6.
			if (mSnoozeTimes.get(i) == lSnoozeLastValue) {
				iIndex = i;
				break;
			}
		}
	
		mSnoozePopUpMenu.setSelection(iIndex);
	}
	
	class OnSnoozeAllListener implements View.OnClickListener {
		public void onClick(View v) {
			snoozeAlarms();
		}
	}
	
	class OnDismissAllListener implements View.OnClickListener {
		public void onClick(View v) {
			dismissAlarms();
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Functions called from base class methods
	//
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void refreshList(boolean bForceFillFields) {
		try {
			// If requery throws, a fresh cursor is swapped in, and the old one is closed only
			// after the adapter has stopped using it.
			getCursor().requery();
		} catch (Exception e) {
            Cursor cursorOld = getCursor();
            SimpleCursorAdapter adapterAlarms = (SimpleCursorAdapter) this.getListAdapter();
            
            adapterAlarms.changeCursor(buildCursor());
            if (cursorOld != null)
            	cursorOld.close();
		}
		
		((SimpleCursorAdapter) getListAdapter()).notifyDataSetChanged();
	}
	
	@Override
	protected boolean isPrivate(int iRow) {
		boolean bPrivate = false;
		Cursor cursor = getCursor();
		
		if (cursor != null && cursor.moveToPosition(iRow)) {
			if (cursor.getLong(11) == 1)
				bPrivate = true;
		}
				
		return bPrivate;
	}

	@Override
	public void onOptions() {
		super.onOptions();
		// Opens the context menu registered on the main layout in initializeView.
		openContextMenu(findViewById(R.id.LinearLayoutMain));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning false means no options menu is shown.
    	return false; // no menu options at all here for now        
	}

    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

}
