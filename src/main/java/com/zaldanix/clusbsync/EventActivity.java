/*
 * Edits one calendar event, which can be a plain event, one occurrence of a recurring series, the
 * series from an occurrence onward, the whole series, or a stored template. onCreate reads the
 * intent into m_lRecordID (an internal instance row id, or -1 for a new event) and initializeView
 * wires the form. onResume then calls loadRecord, which reads the instance row and hands it to
 * cursorToUI, which loads the master event row and fills the form. The form holds its dates in
 * mStartDate and mEndDate in the device zone, while m_sEventTZ and m_sRRuleTZ name the zones used
 * to convert values on load and save. recordToContentValues turns the form back into column
 * values, and saveRecord chooses by m_iEditType whether to update the master row, split one
 * occurrence into its own row, or insert a new series for future occurrences. It then rebuilds the
 * internal instance rows and starts alarm rescheduling.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.InternalEvents;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The activity is itself the change listener of the all-day checkbox; see onCheckedChanged.
 */
public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = "EventActivity";
        
    /**
     * Decides how load, save and delete treat the record: RECORD for an event without a pattern,
     * INSTANCE for one occurrence, ALLINSTANCES for the whole series, FUTUREINSTANCES for the
     * edited occurrence and the ones after it. UNKNOWN stays until verifyEditType or the recurring
     * edit prompt picks one.
     */
    private static final int EDITTYPE_UNKNOWN = 0;
    private static final int EDITTYPE_RECORD = 1;
    private static final int EDITTYPE_INSTANCE = 2;
    private static final int EDITTYPE_ALLINSTANCES = 3;
    private static final int EDITTYPE_FUTUREINSTANCES = 4;
    
    /**
     * Intent extras read when a new event is built: an all-day flag, an hour-start value and a
     * requested start time in milliseconds, plus a flag that marks the record as imported and
     * therefore temporary.
     */
    public static final String INTENTEXTRA_ALLDAY = "extraAllday";
    public static final String EXTRA_HOUR_START = "extraHourStart";
    public static final String EXTRA_STARTTIME = "extraStartTime";
    public static final String EXTRA_IMPORTED_FROM_VCAL = "importedFromVCal";
	 
	/**
	 * Timed events use a lead time in minutes from the alarm spinner, while all-day events use an
	 * absolute alarm date and time held in m_calAlarmTime. setAlarmMode switches which row is
	 * visible.
	 */
	public static final int ALARM_MODE_MINUTES = 0;
	public static final int ALARM_MODE_DATETIME = 1;
    
	/**
	 * Ids passed to showDialog. The four start/end date and time ids are never shown themselves:
	 * OnDateListener and OnTimeListener store them in m_iDateDialogId, so onPrepareDialog can open
	 * the combined picker on the start or on the end.
	 */
	public static final int START_DATE_DIALOG_ID = 1;
    public static final int START_TIME_DIALOG_ID = 2;
    public static final int END_DATE_DIALOG_ID = 3;
    public static final int END_TIME_DIALOG_ID = 4;
    public static final int RECURRENCE_ENDDATE_DIALOG_ID = 5;
    public static final int RECURRENCE_DAYSOFWEEK_DIALOG_ID = 6;
    public static final int START_END_DATETIME_DIALOG_ID = 7;
    public static final int RECURRING_EDIT_PROMPT_DIALOG_ID = 8;
    public static final int DIALOG_CUSTOM_ALARM = 9;
    public static final int ALARM_DATETIME_DIALOG_ID = 10;
    public static final int START_END_DATE_DIALOG_ID = 11;

    private AutoCompleteTextView mSubjectEditText = null;
    private EditText mNoteEditText = null;
	private EditText mLocationEditText = null;
	private Boolean mIsDirty = false;
	
	/**
	 * Row id of the master event in the events table, whereas m_lRecordID names a row of internal
	 * instances. -1 means no master row exists yet; saveRecord sets it from the insert result.
	 */
	public long mMasterId = -1;
	/**
	 * Read from column 15 of the event row and handed to CalendarSync when an updated record is
	 * synced.
	 */
	private long m_lAndroidId = -1;
    private String m_sSubject = null;
    /**
     * Nonzero marks a record that stands for one occurrence of the series whose master id it
     * holds. verifyEditType uses it to choose INSTANCE, and cursorToUI clears it when the record
     * carries its own recurrence rule.
     */
    private long m_lParentId = 0;
    /**
     * Set by loadRRule when the parsed pattern type is 7. Such a pattern hides the recurrence
     * section, and recordToContentValues leaves the stored rule, exceptions and custom dates as
     * they were.
     */
    private boolean m_bIsCustomRecurring = false;
    /**
     * Zone IDs for expanding the recurrence rule and for the event's own times. When either is
     * empty, verifyRRuleTZ fills it with UTC for all-day events or with the device zone for timed
     * events.
     */
    private String m_sRRuleTZ = null;
    private String m_sEventTZ = null;
    private boolean m_bAllday = false;
    
    // UI Formatting
    boolean m_b24Hour = false;
    
    private long m_lStartDate = 0;
    /**
     * Taken from column 10 of the loaded row. Types 10000, 10001 and 10002 make loadRecord finish
     * the activity and make saveRecord refuse to write.
     */
    private int m_iRecordType = 2;
    
    public Date mStartDate = null;
    public Date mEndDate = null;
    /**
     * The "displayDay" intent extra. When it is above zero, a new event takes its date from it;
     * the value survives recreation through the saved state.
     */
    private long mSourceDisplayDay_mSec = 0;
    
    /**
     * The UTC date format shows all-day values stored at UTC midnight under their stored date,
     * whatever the device zone is.
     */
    private ClxSimpleDateFormat mEventDateFormatUTC = null;
    private ClxSimpleDateFormat mEventDateFormat = null;
    private ClxSimpleDateFormat mEventTimeFormat = null;
    
    private Button mStartDate_Button = null;
    private Button mStartTime_Button = null;
    private Button mEndDate_Button = null;
    private Button mEndTime_Button = null;
    private CheckBox m_checkPrivate = null;
	/**
	 * Start time of the occurrence being edited on its own. It is written as originalInstanceDate
	 * and tells deleteEventInstance which occurrence to take out of the series when the instance
	 * gets a row of its own.
	 */
	private long m_lOriginalInstanceDate = 0;
	/**
	 * Start time as loaded, before any edit. It is the cut-off when future occurrences of the old
	 * series are deleted.
	 */
	private long m_lOriginalStartDate = 0;
    private CheckBox mAllDay_CheckBox = null;
    private CheckBox m_checkCompleted = null;
    private CheckBox m_checkLocalTime = null;
    /**
     * Local-time state: whether the stored choice is automatic or manual, the checkbox value after
     * loading, whether the user changed it, and the stored code (1 or 2 for automatic on/off, 3 or
     * 4 for manual on/off).
     */
    private boolean m_bLocalTimeAutomatic = true;
    private boolean m_bOldLocalTime = false;
    private boolean m_bLocalTimeChanged = false;
    private int m_iOldLocalTime = 0;
    
    /**
     * Alarm lead-time spinner backed by mAlarmOptions. An option whose Minutes is -2 opens the
     * custom alarm dialog, and onCustomAlarm appends options for values not yet listed.
     */
    private ButtonSpinner mAlarmsPopUpMenu = null;
    private Utility.UtilityArrayAdapter<AlarmOption> mAlarmsAdapter = null;
    private ArrayList<AlarmOption> mAlarmOptions = null;
    /**
     * Stored recurrence rule, exception dates and custom dates as strings. cursorToUI reads them
     * from the event row and loadRRule parses them into the recurrence controls.
     */
    private String mRRule = null;
    private String mExceptionsStr = null;
    private String mCustomDatesStr = null;
    private RecurrenceType[] m_cRecurrenceTypes = null;
    private RecurrenceDayOfWeek[] m_cRecurrenceDaysOfWeek = null;
    private ButtonSpinner m_cSpinnerRecurrenceType = null;
    private RadioButton m_cRadioRecurrenceEndNever = null;
    private RadioButton m_cRadioRecurrenceEndDate = null;
    private EditText m_cEditInterval = null;
    private LinearLayout m_cLinearLayoutInterval = null;
    private LinearLayout m_cLinearLayoutRecurrenceEnd = null;
    private LinearLayout m_cLinearLayoutRecurrenceDayOfWeek = null;
    private Button m_cButtonRecurrenceEndDate = null;
    private TextView m_cTextInterval = null;
    private Button m_cButtonRecurrenceDayOfWeek = null;
    private ButtonSpinner m_cSpinnerTimeZone = null;
    private ButtonSpinner m_cSpinnerBusyStatus = null;
    private ButtonSpinner m_cSpinnerRecurrenceWeekNumber = null;
    private Button m_cButtonAlarmTone = null;
    private CheckBox m_cCheckSendInvite = null;
    private ImageView m_imageAddContact = null;
    private ButtonSpinner m_cSpinnerActivityType = null;
    
    private Uri m_uriAlarmSound = null;
    
    /**
     * Recurrence end as UTC midnight of the chosen day. Zero means not chosen yet, which lets
     * updateRecurrenceEndTime pick a default; a checked end-never radio button makes
     * calculateRRule pass -1 instead.
     */
    private long m_lRecurrenceEndDate = 0;
    /**
     * Spinner position last applied to the zones, so a selection event for the same position
     * changes nothing.
     */
    private int m_iTimeZonePos = 0;
    private boolean m_bFinishing = false;
    private int m_iEditType = EDITTYPE_UNKNOWN;
    /**
     * Which of the four start/end buttons opened the combined picker.
     */
    private int m_iDateDialogId = 0;
    /**
     * Current and previous alarm spinner values in minutes. The previous one seeds the custom
     * alarm dialog, because choosing the custom entry has already replaced the current one.
     */
    private long m_lLastAlarmMins = -1;
    private long m_lAlarmMins = -1;
    protected int m_iAlarmMode = ALARM_MODE_MINUTES;
    protected boolean m_bIsVCal = false;
    /**
     * Absolute alarm time for all-day events. m_bAlarmDateTimeSet tells whether it is in use; when
     * it is false, recordToContentValues stores -1 as the alarm.
     */
    protected Calendar m_calAlarmTime = Calendar.getInstance();
    protected boolean m_bAlarmDateTimeSet = false;
    /**
     * Full location details kept beside the plain text field, so that a save writes coordinates
     * and address parts too.
     */
    private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
    /**
     * How the activity type was embedded in the loaded subject. Saving combines the type back in
     * the same format, or in FullWithParenthesis when this is None.
     */
    private ActivityTypes.FormatType m_FormatTypeOriginal = ActivityTypes.FormatType.None;
    
    /**
     * Decides from the intent action whether to edit or insert, then builds the views; the record
     * itself is loaded later, in onResume. Any action other than edit or insert finishes the
     * activity at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        m_bIsVCal = false;
        
        m_bUseSideMenu = false;
        
        Intent cIntent = getIntent();
        String sAction = cIntent.getAction();
        
        m_b24Hour = App.is24Hour(true, getContext());
        
        // -11 makes onResume skip loadRecord after a recreation, so the fields restored in
        // onRestoreInstanceState are not overwritten by a fresh load.
        if (savedInstanceState != null)
        	m_iResultCode = -11; // skip the load in onResume()
        
        if (cIntent != null)
        	mSourceDisplayDay_mSec = cIntent.getLongExtra("displayDay", 0);
        
        if (Intent.ACTION_EDIT.equals(sAction) == true && cIntent != null)
        {
        	// Retrieve the event ID from the content URI, if available
	        Uri cUriData = cIntent.getData();
	        if (cUriData != null)
	        {
	        	try
	        	{
	        		// The last URI segment is the internal instance id. When it is not a number,
	        		// the id keeps its previous value and the error is only logged.
	        		m_lRecordID = Long.parseLong(cUriData.getLastPathSegment());
	        	}
	        	catch (NumberFormatException ex)
	        	{
	        		Log.e(TAG, "onCreate() parsing record id", ex);
	        	}
	        }
	        
	        // Handle when we are been launched from a shortcut on the desktop
        	long lDisplayDay = cIntent.getLongExtra("extraShortcutDisplayDay", 0);
        	// A desktop shortcut passes the master event id in the URI and a display day in this
        	// extra. The id is swapped for the internal instance on that day; a lookup result of 0
        	// means the event no longer exists, so the activity closes.
        	if (lDisplayDay != 0)
        	{
        		mMasterId = m_lRecordID;
        		m_lRecordID = App.DB.getInternalEventIDFromDisplayDay(mMasterId, lDisplayDay, true, true);
        		if (m_lRecordID == 0)
        		{
        			Log.d(TAG, "onCreate() failed to find record from shortcut (may have been deleted), exiting");
        			finish();
        			return;
        		}
        	}
	        
	    }
	    else if (cIntent != null && Intent.ACTION_INSERT.equals(sAction))
	    {
	        // Requested to insert: set that state, and create a new entry
	    	m_lRecordID = -1;
	    }
	    else 
	    {
	    	// Not valid
	    	m_lRecordID = -2;
	    	Log.e(TAG, "Unknown action, exiting");
	    	finish();
	    	return;
	    }
        
	    // An imported event counts as temporary: isTempRecord returns true for it, so cancelling
	    // deletes its master row.
	    if (cIntent.getBooleanExtra(EXTRA_IMPORTED_FROM_VCAL, false) == true)
	    	m_bIsVCal = true;
	    
	    // Must run before setContentView in initializeView, because Android throws when a window
	    // feature is requested after content has been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initializeView();
        restoreActivity();
    }

    /**
     * Inflates the layout, finds the controls and attaches their listeners. Lists and formatters
     * that do not depend on the layout are built only on the first call, while mAlarmOptions is
     * still null.
     */
    @Override
    protected void initializeView()
    {
    	super.initializeView();
    	if (mAlarmOptions == null)
    	{
			loadAlarmValues();
			
			// Small edit screens use a compact item layout for the alarm spinner.
			if (isSmallEditScreen() == true)
				mAlarmsAdapter = new Utility.UtilityArrayAdapter<AlarmOption>(getContext(), R.layout.simple_spinner_item_small, mAlarmOptions);
			else
				mAlarmsAdapter = new Utility.UtilityArrayAdapter<AlarmOption>(getContext(), R.layout.utility_spinner_item, mAlarmOptions);
			mAlarmsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    		
			// Time, local date and UTC date formatters, used by updateStartDateTime,
			// updateEndDateTime and the recurrence end button.
			mEventTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
	    	mEventDateFormat = ClxSimpleDateFormat.getMediumDateFormat(getContext());
	    	mEventDateFormatUTC = ClxSimpleDateFormat.getMediumDateFormat(getContext());
			mEventDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			m_cRecurrenceTypes = RecurrenceType.getAll(getContext());
			m_cRecurrenceDaysOfWeek = RecurrenceDayOfWeek.getAll(getContext());
		}
        
    	// When this screen is a tablet sub-screen, the activity sets no layout or title bar of its
    	// own.
    	if (isTabletSubScreen() == false)
    	{
    		if (App.useInterfaceV4OrHigher(getContext()) == true)
	            setContentView(R.layout.event_edit_newinterface);
	        else
	            setContentView(R.layout.event);
    		
    		showTemplateViews(m_bIsTemplate);
    	}
    	m_iViewParentID = R.id.LinearLayout01;

        if (isTabletSubScreen() == false)
        {
        	TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 15);
        }
        
        if (isSmallEditScreen() == true)
	        Utility.changeEditText((ViewGroup)findViewById(R.id.LinearLayout01));
        
        mSubjectEditText = (AutoCompleteTextView)findViewById(R.id.event_subject);
        mNoteEditText = (EditText)findViewById(R.id.event_note);
        mLocationEditText = (EditText)findViewById(R.id.event_location);
        
        mAllDay_CheckBox = (CheckBox)findViewById(R.id.event_all_day_checkbox);
        m_checkCompleted = (CheckBox)findViewById(R.id.event_complete_checkbox);
        m_checkLocalTime = (CheckBox)findViewById(R.id.event_localtime_checkbox);
		// The all-day checkbox reports to this activity's onCheckedChanged, while the local-time
		// checkbox gets its own listener.
		mAllDay_CheckBox.setOnCheckedChangeListener(this);
		m_checkLocalTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				onLocalTimeCheckChanged();
			}
		});
		
        mAlarmsPopUpMenu = (ButtonSpinner)findViewById(R.id.event_alarm_spinner);
        mAlarmsPopUpMenu.setAdapter(mAlarmsAdapter);
        mAlarmsPopUpMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
		        // Keep the old value before overwriting it: picking the custom entry opens a
		        // dialog that should start from the value chosen before.
		        m_lLastAlarmMins = m_lAlarmMins;
				Integer iAlarmTime = mAlarmOptions.get(pos).Minutes;
				// -2 is the custom entry; its Minutes value is stored like any other until the
				// dialog replaces it.
				if (iAlarmTime != null && iAlarmTime == -2) // The Custom Time value
		        	showDialog(DIALOG_CUSTOM_ALARM);
				m_lAlarmMins = iAlarmTime;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{}
        });

        mStartDate_Button = (Button)findViewById(R.id.event_start_date_button);
        mStartTime_Button = (Button)findViewById(R.id.event_start_time_button);
        mEndDate_Button = (Button)findViewById(R.id.event_end_date_button);
        mEndTime_Button = (Button)findViewById(R.id.event_end_time_button);
        m_checkPrivate = (CheckBox)findViewById(R.id.CheckBoxPrivate);
        m_cSpinnerRecurrenceType = (ButtonSpinner)findViewById(R.id.SpinnerRecurringType);
        m_cRadioRecurrenceEndNever = (RadioButton)findViewById(R.id.RadioRecurrenceEndNever);
        m_cRadioRecurrenceEndDate = (RadioButton)findViewById(R.id.RadioRecurrenceEndDate);
    	m_cEditInterval = (EditText)findViewById(R.id.EditTextInterval);
        m_cLinearLayoutInterval = (LinearLayout)findViewById(R.id.LinearLayoutInterval);
        m_cLinearLayoutRecurrenceEnd = (LinearLayout)findViewById(R.id.LinearLayoutRecurrenceEnd);
        m_cLinearLayoutRecurrenceDayOfWeek = (LinearLayout)findViewById(R.id.LinearLayoutDayOfWeek);
        m_cButtonRecurrenceEndDate = (Button)findViewById(R.id.ButtonRecurrenceEndDate);
        m_cTextInterval = (TextView)findViewById(R.id.TextViewInterval);
        m_cButtonRecurrenceDayOfWeek = (Button)findViewById(R.id.ButtonRecurringDayOfWeek);
        m_cSpinnerBusyStatus = (ButtonSpinner)findViewById(R.id.SpinnerBusyStatus);
        m_cCheckSendInvite = (CheckBox)findViewById(R.id.checkBoxSendInvites);

		// Templates hide the date buttons, so only the time buttons get listeners. Both kinds of
		// button open the same combined picker and differ only in the id they store.
		if (mStartDate_Button != null && mEndDate_Button != null && m_bIsTemplate == false)
		{
			OnDateListener cDateListener = new OnDateListener(START_DATE_DIALOG_ID);
			mStartDate_Button.setOnClickListener(cDateListener);
			cDateListener = new OnDateListener(END_DATE_DIALOG_ID);
			mEndDate_Button.setOnClickListener(cDateListener);
			OnTimeListener cTimeListener= new OnTimeListener(START_TIME_DIALOG_ID);
			mStartTime_Button.setOnClickListener(cTimeListener);
			cTimeListener = new OnTimeListener(END_TIME_DIALOG_ID);
			mEndTime_Button.setOnClickListener(cTimeListener);
		}
		else if (mStartTime_Button != null && mEndTime_Button != null)
		{
			OnTimeListener cTimeListener= new OnTimeListener(START_TIME_DIALOG_ID);
			mStartTime_Button.setOnClickListener(cTimeListener);
			cTimeListener = new OnTimeListener(END_TIME_DIALOG_ID);
			mEndTime_Button.setOnClickListener(cTimeListener);
		}
		
		m_cSpinnerTimeZone = (ButtonSpinner)findViewById(R.id.SpinnerTimeZone);
		
		m_cButtonAlarmTone = (Button)findViewById(R.id.ButtonRingtone);
		m_cButtonAlarmTone.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				onAlarmSound();
			}
		});
		
		initializeLinking(R.id.event_linkinginfo_links, R.id.button_link_add, false);
        initializeCategories(R.id.event_category_entries, R.id.button_category_add, false);

        // The two end radio buttons clear each other by hand, so exactly one stays checked once
        // either is chosen.
        m_cRadioRecurrenceEndNever.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked == true)
					m_cRadioRecurrenceEndDate.setChecked(false);
			}
		});

        m_cRadioRecurrenceEndDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked == true)
					m_cRadioRecurrenceEndNever.setChecked(false);
			}
		});
        
        Utility.fillSpinner(m_cSpinnerRecurrenceType, getContext(), m_cRecurrenceTypes, false, isSmallEditScreen());
        // The item id is the recurrence type id, 0 for none, and it drives which pattern rows are
        // shown.
        m_cSpinnerRecurrenceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				onChangeRecurrence((int)id);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				showRecurrence(0);
			}
		});
        
        m_cButtonRecurrenceEndDate.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showDialog(RECURRENCE_ENDDATE_DIALOG_ID);
			}
		});
        
        m_cButtonRecurrenceDayOfWeek.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showDialog(RECURRENCE_DAYSOFWEEK_DIALOG_ID);
			}
		});
        
        Utility.fixLargeEditText((EditText)findViewById(R.id.event_note), (ScrollView)findViewById(R.id.event_scrollview));
        
    	// With the database open, the zone list also includes zones used by stored calendar rows.
    	if (App.DB != null)
    		m_cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false, App.DB.getTimezonesInCalendarTable()));
    	else
    		m_cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false));
    	
    	m_cSpinnerTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				Log.d(TAG, "onItemSelected() START");
				// Selecting the position already applied changes nothing. Otherwise both the rule
				// zone and the event zone take the chosen ID, and setTimeZone keeps the spinner in
				// step.
				if (pos != m_iTimeZonePos)
				{
					Log.d(TAG, "onItemSelected() for timezone");
					
					TimeZoneEntry cTimeZone = (TimeZoneEntry)m_cSpinnerTimeZone.getItemAtPosition(pos);
					if (cTimeZone != null)
					{
						m_sRRuleTZ = cTimeZone.m_sTimeZoneID;
						m_sEventTZ = cTimeZone.m_sTimeZoneID;
						m_iTimeZonePos = pos;
						setTimeZone(m_sEventTZ);
					}
				}
				Log.d(TAG, "onItemSelected() END");
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				Log.d(TAG, "onNothingSelected()");
			} 
    	});
    	
    	// Busy status ids 0 to 4, from BusyStatus.getAll.
    	Utility.fillSpinner(m_cSpinnerBusyStatus, getContext(), BusyStatus.getAll(getContext()));
    	
    	m_cSpinnerRecurrenceWeekNumber = (ButtonSpinner)findViewById(R.id.SpinnerRecurringWeekNumber);
        // Week-in-month choices first to fourth and last; changing one moves the start date
        // through onRecurrenceWeekNumberChanged.
        Utility.fillSpinner(m_cSpinnerRecurrenceWeekNumber, getContext(), getRecurrenceWeekNumbers());
        m_cSpinnerRecurrenceWeekNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				onRecurrenceWeekNumberChanged();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
        
        setupLocationField(mLocationEditText, (ImageView)findViewById(R.id.imageLocationPickerSearch), 1);
        
        m_cSpinnerActivityType = (ButtonSpinner)findViewById(R.id.SpinnerActivityType);
        
        // The activity type row is shown, and its spinner filled, only when activity types are
        // supported.
        findViewById(R.id.LinearLayoutActivityType).setVisibility((App.isActivityTypeSupported() == true) ? View.VISIBLE : View.GONE);
        if (App.isActivityTypeSupported() == true)
        	Utility.fillSpinner(m_cSpinnerActivityType, getContext(), ActivityTypeSpinnerItem.getAll(getContext()));

        updateAllFonts((LinearLayout) findViewById(R.id.LinearLayout01));
        updateCardTheme((LinearLayout) findViewById(R.id.LinearLayout01), m_iThemeID);

        registerForContextMenu(findViewById(m_iContextViewID));
        initContextMenu();
        
    	// Focus on the note is posted to the handler so it runs after the views are laid out, with
    	// the caret after the last character.
    	if (m_focusField == 1)
    	{
    		m_handler.post(new Runnable() 
    		{
				@Override
				public void run()
				{
			        EditText editNote = mNoteEditText;
			        
			        int iPos = editNote.getText().toString().length();
			        editNote.requestFocus();
			        editNote.setSelection(iPos);
				}
			});
    	}
    	
    	// The alarm date button opens a date-time picker without an end time or all-day option.
    	findViewById(R.id.event_alarm_datetime).setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				showDialog(ALARM_DATETIME_DIALOG_ID);		
			}
		});
    	
    	((CheckBox)findViewById(R.id.event_alarm_datetime_set)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    	{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Ticking the box turns the absolute alarm on; updateAlarmDateTimeString enables
				// or disables the button to match.
				m_bAlarmDateTimeSet = isChecked;
				updateAlarmDateTimeString();
			}
		});
    	
		//register the autocomplete
		if (App.getPrefLong("autoComplete", 1) == 1) setupAutocomplete((AutoCompleteTextView)findViewById(R.id.event_subject), 4L);

		((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
        initializeAttachmentListControl((AttachmentListControl)findViewById(R.id.attachmentListControl));
        
        // The notice that the zone will not shift is shown while phone local time is in use.
        if (App.usePhoneLocalTime() == true)
        	findViewById(R.id.textViewTimeZoneWillNotShift).setVisibility(View.VISIBLE);
		
		// The Local Time option is only shown when phone local time applies to the home time zone only
		if (App.usePhoneLocalTimeHomeTZOnly() == false)
			findViewById(R.id.linearLayoutLocalTime).setVisibility(View.GONE);
		
		updateNoteFontSize(mNoteEditText);
		
		// The contact-to-subject button may be absent from the layout, so it is wired only when
		// present.
		m_imageAddContact = (ImageView)findViewById(R.id.imageViewAddContactToSubject);
		if (m_imageAddContact != null)
		{
			m_imageAddContact.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onAddLinkToSubject();
				}
			});
		}
		
		if (findViewById(R.id.buttonNoteDateTime) != null)
		{
			findViewById(R.id.buttonNoteDateTime).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onNoteDateTime();
				}
			});
		}
		
    }
    
    /**
     * Builds each custom dialog once. Android then reuses it and calls onPrepareDialog before each
     * showing, which is where the current values are loaded.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = super.onCreateDialog(id);
    	    	
        switch (id)
        {
        // The picked recurrence end becomes UTC midnight of that day, the form calculateRRule
        // passes to RecurringHelper. Picking one also selects the end-by-date radio button.
        case RECURRENCE_ENDDATE_DIALOG_ID:
			dialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
			((ClxDatePickerDialog)dialog).setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
			{
				@Override
				public void onDateSelected(int year, int month, int day)
				{
			        Calendar cCal = Calendar.getInstance();
			        cCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			        cCal.set(year, month, day, 0, 0, 0);
			        cCal.set(Calendar.MILLISECOND, 0);
					m_lRecurrenceEndDate = cCal.getTimeInMillis();
					updateRecurrenceEndTime(getRecurrenceType());
					m_cRadioRecurrenceEndDate.setChecked(true);
				}
			});
        	break;
        case RECURRENCE_DAYSOFWEEK_DIALOG_ID:
        	// Multi-select weekday list. When it closes without cancel, start and end move forward
        	// to the first checked weekday and the button label is rebuilt.
        	dialog = new GenericOptionList(getContext(), m_cRecurrenceDaysOfWeek, getDialogTheme());
        	((GenericOptionList)dialog).setSize(1);
        	((GenericOptionList)dialog).setMultiSelect(true);
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	        {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					GenericOptionList cDialog = (GenericOptionList)dialog;
		            if (cDialog.m_bCanceled == false)
		            {
		            	moveStartDateToDOW(0);
		            	updateDayOfWeek();
		            }
				}
			});
        	break;
        // Shared picker for start and end; onPrepareDialog sets whether it opens on the start or
        // the end and whether it edits dates only.
        case START_END_DATETIME_DIALOG_ID:
        case START_END_DATE_DIALOG_ID:
        	dialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
        	((ClxDateTimePickerDialog)dialog).setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
        	((ClxDateTimePickerDialog)dialog).setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
        	{
				@Override
				public void onDateTimeSelected(long lStartDate, long lEndDate, boolean bAllDay)
				{
					// For all-day picks, both values pass through changeTimeZoneAndKeepTime with
					// m_sEventTZ, as cursorToUI does with loaded all-day values.
					if (bAllDay == true)
					{
						lStartDate = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartDate, m_sEventTZ);
						lEndDate = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndDate, m_sEventTZ);
					}
					
					mStartDate = new Date(lStartDate);
					mEndDate = new Date(lEndDate);
					
					mAllDay_CheckBox.setChecked(bAllDay);
		        	updateStartDateTime();
		            updateEndDateTime();
		            
		            // Without an explicit alarm time, the alarm follows the new start.
		            if (m_bAlarmDateTimeSet == false)
		            {
		            	m_calAlarmTime.setTime(mStartDate);
		            	updateAlarmDateTimeString();
		            }
				}
        	});
        	((ClxDateTimePickerDialog)dialog).setOnGetConflictsCallback(new ClxDateTimePickerDialog.OnGetConflictsCallback() 
        	{
				@Override
				public ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> onGetConflicts(long dayLocale)
				{
					return getConflictsForDatePicker(dayLocale);
				}
			});
        	break;
        // Asks which occurrences an edit of a recurring event covers. Each answer sets m_iEditType
        // and reloads, because cursorToUI reads start and end from the master row for the whole
        // series but from the instance row otherwise. Cancelling closes the activity.
        case RECURRING_EDIT_PROMPT_DIALOG_ID:
        	dialog = new RecurringEditPromptDialog(getContext());
    		((RecurringEditPromptDialog)dialog).setOnAllInstancesListener(new View.OnClickListener() 
    		{
				@Override
				public void onClick(View view)
				{
			        m_iEditType = EDITTYPE_ALLINSTANCES;
			        loadRecord();
				}
			});
    		
    		((RecurringEditPromptDialog)dialog).setOnThisInstanceListener(new View.OnClickListener() 
    		{
				@Override
				public void onClick(View view)
				{
			        m_iEditType = EDITTYPE_INSTANCE;
			        loadRecord();
				}
			});
			
    		((RecurringEditPromptDialog)dialog).setOnFutureInstancesListener(new View.OnClickListener() 
    		{
				@Override
				public void onClick(View view)
				{
			        m_iEditType = EDITTYPE_FUTUREINSTANCES;
			        loadRecord();
				}
			});

    		((RecurringEditPromptDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() 
    		{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					m_iResultCode = RESULT_CANCELED;
					finish();
				}
			});
    		break;
    	// The custom alarm dialog applies its minutes to the spinner, adding an option when
    	// needed. It also records them as a custom time in milliseconds, so 90 minutes is stored
    	// as 5,400,000.
    	case DIALOG_CUSTOM_ALARM:
    		dialog = new CustomAlarmDialog(getContext());
        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
        	{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					CustomAlarmDialog cDialog = (CustomAlarmDialog)dialog;
		            if (cDialog.m_bCanceled == false)
		            {
		            	setAlarmMins(cDialog.m_iAlarmMinutes);
		            	App.DB.updateCustomAlarmTimes(cDialog.m_iAlarmMinutes * 1000 * 60);
		            }
				}
			});
        	
        	break;
    	// Absolute alarm picker for all-day events: a single date and time, with no end and no
    	// all-day choice.
    	case ALARM_DATETIME_DIALOG_ID:
        	dialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
        	((ClxDateTimePickerDialog)dialog).setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
        	((ClxDateTimePickerDialog)dialog).setIncludeEndTime(false);
        	((ClxDateTimePickerDialog)dialog).setIncludeAllday(false);
        	((ClxDateTimePickerDialog)dialog).setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
        	{
				@Override
				public void onDateTimeSelected(long lStartDate, long lEndDate, boolean bAllDay)
				{
					m_calAlarmTime.setTimeInMillis(lStartDate);
					updateAlarmDateTimeString();
				}
        	});
    		break;
        }
    	
    	return dialog;
    }
    
    /**
     * Loads the current values into a reused dialog just before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
    	switch (id)
        {
        case RECURRENCE_ENDDATE_DIALOG_ID:
        	{
        		// The recurrence end is stored as UTC midnight, so the picker reads its fields in
        		// UTC to show that same day.
        		ClxDatePickerDialog datePickerDialog = (ClxDatePickerDialog)dialog;
        		Calendar cCal = Calendar.getInstance();
        		cCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        		cCal.setTimeInMillis(m_lRecurrenceEndDate);
				datePickerDialog.initialize(cCal.get(Calendar.YEAR), cCal.get(Calendar.MONTH), cCal.get(Calendar.DATE));
        	}
        	break;
        case RECURRENCE_DAYSOFWEEK_DIALOG_ID:
        	updateDayOfWeek();
        	break;
        case START_END_DATETIME_DIALOG_ID:
        case START_END_DATE_DIALOG_ID:
        	{
    			ClxDateTimePickerDialog trueDialog = (ClxDateTimePickerDialog)dialog;
        		Date startDate = mStartDate;
        		Date endDate = mEndDate;
        		long lStartDate = 0;
        		long lEndDate = 0;
        	
        		// Before the dates exist there is nothing to load, and the picker keeps what it
        		// held.
        		if (startDate == null || endDate == null)
        			break;
        		
        		lStartDate = startDate.getTime();
        		lEndDate = endDate.getTime();
        		
        	    boolean bAllday = false;
        	    if (mAllDay_CheckBox != null && mAllDay_CheckBox.isChecked() == true)
        	    {
        	    	bAllday = true;
        	    	// For all-day events both values go through makeAlldayUTC before the picker
        	    	// sees them.
        	    	lStartDate = makeAlldayUTC(lStartDate);
        	    	lEndDate = makeAlldayUTC(lEndDate);
        	    }
        	    
        	    // 0 = start mode, 1 = end mode
        	    int iMode = 0;
        	    // Mode 1 opens the picker on the end when an end button opened it.
        	    if (m_iDateDialogId == END_DATE_DIALOG_ID || m_iDateDialogId == END_TIME_DIALOG_ID)
        	    	iMode = 1;
        	    
        	    boolean bStartEndDateMode = (id == START_END_DATE_DIALOG_ID) ? true : false;
        	    
        	    // Templates carry no date, so only the times can be changed.
        	    if (m_bIsTemplate == true)
        	    	trueDialog.setDateEditable(false);
        	    
        	    trueDialog.initialize(lStartDate, lEndDate, bAllday, iMode, bStartEndDateMode);
        	}
    		break;
        case RECURRING_EDIT_PROMPT_DIALOG_ID:
        	// Puts the subject into the localized edit-item text where that text holds %1. An
        	// empty text or a missing subject leaves the description blank.
        	String sEditItem = getContext().getString(R.string.edit_item);
    		((RecurringEditPromptDialog)dialog).setDescription((m_sSubject == null || sEditItem.length() == 0) ? "" : sEditItem.replace("%1", m_sSubject));
    		((RecurringEditPromptDialog)dialog).setTitle(getContext().getString(R.string.edit));
    		break;
    	case DIALOG_CUSTOM_ALARM:
    		CustomAlarmDialog customAlarmDialog = (CustomAlarmDialog) dialog;
    		// Starts the custom dialog from the value chosen before the custom entry when that was
    		// a real lead time; -1 (no alarm) is not passed on.
    		if (m_lLastAlarmMins >= 0)
    			customAlarmDialog.m_iAlarmMinutes = (int)m_lLastAlarmMins;
    		break;
    	case ALARM_DATETIME_DIALOG_ID:
    		((ClxDateTimePickerDialog)dialog).initialize(m_calAlarmTime.getTimeInMillis());
    		break;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	if (outState != null)
    	{
    		if (mStartDate != null)
    			outState.putLong("mStartDate", mStartDate.getTime());

    		if (mEndDate != null)
    			outState.putLong("mEndDate", mEndDate.getTime());
    		
    		outState.putLong("mSourceDisplayDay_mSec", mSourceDisplayDay_mSec);
    		outState.putLong("m_lOriginalInstanceDate", m_lOriginalInstanceDate);
    		// The rule is rebuilt from the current recurrence controls rather than taken from
    		// mRRule, so unsaved pattern edits survive a recreation.
    		outState.putString("mRRule", calculateRRule());
    		outState.putString("mExceptionsStr", mExceptionsStr);
    		outState.putString("mCustomDatesStr", mCustomDatesStr);
    		outState.putLong("m_lRecurrenceEndDate", m_lRecurrenceEndDate);
    		outState.putLong("mId", m_lRecordID);
    		outState.putLong("mMasterId", mMasterId);
    		outState.putLong("m_lAndroidId", m_lAndroidId);
    		outState.putLong("m_lParentId", m_lParentId);
    		outState.putString("m_sSubject", m_sSubject);
    		outState.putBoolean("m_bIsCustomRecurring", m_bIsCustomRecurring);
    		outState.putString("m_sRRuleTZ", m_sRRuleTZ);
    		outState.putString("m_sEventTZ", m_sEventTZ);
    	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	if (savedInstanceState != null)
    	{
    		if (savedInstanceState.containsKey("mStartDate") == true)
    			mStartDate = new Date(savedInstanceState.getLong("mStartDate"));
    		
    		if (savedInstanceState.containsKey("mEndDate") == true)
    			mEndDate = new Date(savedInstanceState.getLong("mEndDate"));
    		
    		mSourceDisplayDay_mSec = savedInstanceState.getLong("mSourceDisplayDay_mSec");
    		m_lOriginalInstanceDate = savedInstanceState.getLong("m_lOriginalInstanceDate");
    		mRRule = savedInstanceState.getString("mRRule");
    		mExceptionsStr = savedInstanceState.getString("mExceptionsStr");
    		mCustomDatesStr = savedInstanceState.getString("mCustomDatesStr");
    		m_lRecurrenceEndDate = savedInstanceState.getLong("m_lRecurrenceEndDate");
    		m_lRecordID = savedInstanceState.getLong("mId");
    		mMasterId = savedInstanceState.getLong("mMasterId");
    		m_lAndroidId = savedInstanceState.getLong("m_lAndroidId");
    		m_lParentId = savedInstanceState.getLong("m_lParentId");
    		m_sSubject = savedInstanceState.getString("m_sSubject");
    		m_bIsCustomRecurring = savedInstanceState.getBoolean("m_bIsCustomRecurring");
    		m_sRRuleTZ = savedInstanceState.getString("m_sRRuleTZ");
    		m_sEventTZ = savedInstanceState.getString("m_sEventTZ");

    		// Runs last, after mStartDate, exceptions and custom dates are back, because it needs
    		// the start date and pushes the parsed pattern into the recurrence controls.
    		loadRRule(mRRule);
    	}

    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // Loads unless onCreate flagged a recreation with -11 or the base asked to skip. Both
        // flags are then cleared so the next resume reloads.
        if (m_iResultCode != -11 && m_bSkipLoad == false)
            loadRecord();
        else
        	Log.d(TAG, "onResume() skip load");
        m_bSkipLoad = false;
        m_iResultCode = RESULT_OK;
    }
    
    /**
     * Fills the form from a loaded row, or with defaults for a new event when the cursor is null.
     * For stored events the cursor is an internal instance row (column 1 is the master id, columns
     * 4 and 5 the occurrence start and end), and the master event row is fetched for everything
     * else; template cursors are read directly. The tail settles zones, category, edit type, alarm
     * mode and the local-time checkbox for both paths.
     */
    @Override
	protected void cursorToUI(Cursor cEvent)
	{
    	String sCategory = null;
		boolean bLocalTime = false;
		Cursor cInstance = null; // the internal event row when editing a stored record
	    
    	if (m_bLoadingFromTemplate == true || m_bIsTemplate == true)
		{
			m_iEditType = EDITTYPE_ALLINSTANCES;
		}
	    
	    if (cEvent != null)
	    {
	    	if (m_bLoadingFromTemplate == false && m_bIsTemplate == false)
	    	{
	    		// The instance cursor is kept in cInstance because, unless the whole series is
	    		// edited, the start and end of the occurrence come from it.
	    		mMasterId = cEvent.getLong(1);
	    		cInstance = cEvent;
	    		cEvent = App.DB.getEvent(mMasterId); // Reassigning to the master record
	    	}
		    
		    if (cEvent != null)
		    {
		    	if (cEvent.moveToFirst() == true)
		    	{
		    		// Columns of the event row used below: 1 subject, 3 and 4 series start and
		    		// end, 5 all-day, 6 alarm minutes, 11 to 13 rule, exceptions and custom dates,
		    		// 14 event zone, 17 note, 18 location, 28 parent, 31 original instance date,
		    		// 34 rule zone.
		    		m_lAndroidId = cEvent.getLong(15);
		    		m_sSubject = cEvent.getString(1);
		    		if (mSubjectEditText != null)
		    			mSubjectEditText.setText(m_sSubject, TextView.BufferType.EDITABLE);
		    		
		    		String strLocation = cEvent.getString(18);
		    		if (mLocationEditText != null)
		    			mLocationEditText.setText(strLocation, TextView.BufferType.EDITABLE);
		    		
		    		String strNote = cEvent.getString(17);
		    		if (mNoteEditText != null)
		    		{
		    			removeLengthFilter(mNoteEditText);
		    			mNoteEditText.setText(strNote, TextView.BufferType.EDITABLE);
		    		}
		    		
		    		//Set the category 
		    		sCategory = cEvent.getString(21);
		    		// An empty column 21 falls back to the single category in column 2.
		    		if (sCategory == null || sCategory.length() == 0)
		    			sCategory = cEvent.getString(2);
		    			
		    		// Set the alarm
		    		long lAlarmTime = cEvent.getLong(6);
		    		
		    		mRRule = ClSqlDatabase.trimString(cEvent.getString(11));
		    		mExceptionsStr = ClSqlDatabase.trimString(cEvent.getString(12));
		    		mCustomDatesStr = ClSqlDatabase.trimString(cEvent.getString(13));
		    		m_lParentId = cEvent.getLong(28);
		    		m_lOriginalInstanceDate = cEvent.getLong(31);

		    		m_sRRuleTZ = cEvent.getString(34);
		    		m_sEventTZ = cEvent.getString(14);
		    		
		    		boolean bAllday = cEvent.getLong(5) == 1;
	    			m_bAllday = bAllday;
	    			// 1 or 2 means the local-time choice follows the app setting; 3 or 4 means it
	    			// was set by hand.
	    			m_iOldLocalTime = cEvent.getInt(54);
	    			// 3 and 4 are the manually set local time values
	    			m_bLocalTimeAutomatic = (m_iOldLocalTime == 4 || m_iOldLocalTime == 3) ? false : true; 
	    			
		    		// A row without a zone gets UTC when all-day and the device zone when timed.
		    		if (m_sEventTZ == null || m_sEventTZ.length() == 0)
		    		{
		    			if (m_bAllday == true)
		    				m_sEventTZ = TimeZone.getTimeZone("UTC").getID();
		    			else
		    				m_sEventTZ = TimeZone.getDefault().getID();
		    		}
		    		
	    			// With local time limited to the home zone, only codes 1 and 3 switch local
	    			// time on; otherwise the app-wide setting decides.
	    			if (App.usePhoneLocalTimeHomeTZOnly() == true)
	    			{
	    				if (m_iOldLocalTime == 1 || m_iOldLocalTime == 3)
	    					bLocalTime = true;
	    			}
		    		else
		    			bLocalTime = App.usePhoneLocalTime();
	    			
		    		// A timed event whose rule zone is UTC has its rule expanded in the event zone
		    		// instead.
		    		if (m_bAllday == false && (m_sRRuleTZ != null && m_sRRuleTZ.equalsIgnoreCase("UTC")) == true)
		    		{
		    			if (m_sEventTZ != null)
		    				m_sRRuleTZ = m_sEventTZ;
		    		}
		    		String sSoundUri = cEvent.getString(41);
		    		if (sSoundUri != null && sSoundUri.length() > 0)
		    			m_uriAlarmSound = Uri.parse(sSoundUri);
		    		
		    		// The button shows the ringtone's title, or the default alarm label when no
		    		// sound is stored.
		    		m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound));

		    		mAllDay_CheckBox.setChecked(bAllday);
		    		if (bAllday == true)
		    		{
		    			if(mStartTime_Button != null && mEndTime_Button != null)
		    			{
		    				mStartTime_Button.setVisibility(View.GONE);
		    				mEndTime_Button.setVisibility(View.GONE);
		    			}
		    		}
		    		
		    		// Whole-series edits show the master's start (column 3); other edits show the
		    		// occurrence start (column 4 of cInstance). Both pass through
		    		// changeTimeZoneAndKeepTime with the event zone unless local time applies to a
		    		// timed event; in the series case, an event zone other than the device zone is
		    		// converted even then.
		    		long lStartTime = 0;
		    		if (m_iEditType == EDITTYPE_ALLINSTANCES)
		    		{
		    			lStartTime = cEvent.getLong(3);
		    			if (bLocalTime == true && m_bAllday == false)
		    			{
			    			if (m_sEventTZ != null && m_sEventTZ.equalsIgnoreCase(TimeZone.getDefault().getID()) == false)
			    				lStartTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartTime, m_sEventTZ);
		    			}
			    		else
		    			{
		    				lStartTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartTime, m_sEventTZ);
		    			}
		    		}
		    		else
		    		{
		    			lStartTime = cInstance.getLong(4);
		    			if (bLocalTime == false || m_bAllday == true)
		    				lStartTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartTime, m_sEventTZ);
		    		}
		    		
		    		if (m_bAllday == true)
		    		{
		    			// -1 means no alarm. Example: a stored -540 adds 540 minutes to local
		    			// midnight, giving 09:00 on the event day, while a stored 720 gives noon
		    			// of the day before.
		    			if (lAlarmTime != -1)
		    			{
			    			Calendar cCalUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			    			Calendar cCalLocal = Calendar.getInstance();
				    	    cCalUTC.setTimeInMillis(lStartTime);
				    	    
				    	    // Alarm minutes count back from local midnight of the event's UTC date
	    	    			cCalLocal.set(Calendar.YEAR, cCalUTC.get(Calendar.YEAR));
				    	    cCalLocal.set(Calendar.MONTH, cCalUTC.get(Calendar.MONTH));
				    	    cCalLocal.set(Calendar.DATE, cCalUTC.get(Calendar.DATE));
				    	    cCalLocal.set(Calendar.HOUR_OF_DAY, 0);
		    	    		cCalLocal.set(Calendar.MINUTE, 0);
		    	    		cCalLocal.set(Calendar.SECOND, 0);
		    	    		cCalLocal.set(Calendar.MILLISECOND, 0);
		    	    		cCalLocal.add(Calendar.MINUTE, (int)-lAlarmTime);
		    	    		m_calAlarmTime.setTimeInMillis(cCalLocal.getTimeInMillis()); 
		    			
		    	    		m_bAlarmDateTimeSet = true;
		    			}
		    			else
		    			{
		    				m_bAlarmDateTimeSet = false;
		    			}
		    			
		    			CheckBox boxAlarmDateTimeSet = (CheckBox)findViewById(R.id.event_alarm_datetime_set);
		    			boxAlarmDateTimeSet.setChecked(m_bAlarmDateTimeSet);
		    		}
		    		else
		    		{
		    			// Timed events select the matching spinner option, and a custom one is
		    			// added if the value is not listed.
		    			setAlarmMins(lAlarmTime);
		    		}
		    		
		    		mStartDate = new Date(lStartTime);
		    		m_lOriginalStartDate = lStartTime;
		    		updateStartDateTime();

		    		// Without a stored alarm, the absolute picker starts from midnight of the
		    		// start day plus the all-day default minutes, or from noon when that
		    		// preference is -1.
		    		if (m_bAlarmDateTimeSet == false)
		    		{
		    			long lValue = App.getPrefLong("alarmAlldayDefault", -1);        
                    	m_calAlarmTime.setTime(mStartDate);    
                    	m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 0);
                    	m_calAlarmTime.set(Calendar.MINUTE, 0);
                    	m_calAlarmTime.set(Calendar.SECOND, 0);
                    	m_calAlarmTime.set(Calendar.MILLISECOND, 0);
                    	if (lValue != -1)
                    		m_calAlarmTime.add(Calendar.MINUTE, (int)lValue);
                    	else
                    		m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 12);
		    		}
		    			
		    		long lEndTime = 0;
		    		if (m_iEditType == EDITTYPE_ALLINSTANCES)
		    		{
		    			lEndTime = cEvent.getLong(4);
		    			if (bLocalTime == true && m_bAllday == false)
		    			{
			    			if (m_sEventTZ != null && m_sEventTZ.equalsIgnoreCase(TimeZone.getDefault().getID()) == false)
		    					lEndTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTime, m_sEventTZ);
		    			}
		    			else
		    			{
		    				lEndTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTime, m_sEventTZ);
		    			}
		    		}
		    		else
		    		{
		    			lEndTime = cInstance.getLong(5);
		    			if (bLocalTime == false || m_bAllday == true)
		    				lEndTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTime, m_sEventTZ);
		    		}
		    		
		    		mEndDate = new Date(lEndTime);
		    		updateEndDateTime();
		    		
		    		// An occurrence loaded without an original date takes its shown start as that
		    		// date.
		    		if (m_lOriginalInstanceDate == 0 && m_iEditType == EDITTYPE_INSTANCE)
		    			m_lOriginalInstanceDate = mStartDate.getTime();
		    		
		    		verifyRRuleTZ();
		    		
		    		// Set the private checkbox
		    		int checkVal = (int)cEvent.getLong(24);
		    		// Column 24 holds the private flag and column 36 the completed flag; 1 means
		    		// checked.
		    		if (checkVal == 1)
		    			m_checkPrivate.setChecked(true);
		    		else
		    			m_checkPrivate.setChecked(false);
		    		
		    		checkVal = (int)cEvent.getLong(36);
		    		if (checkVal == 1)
		    			m_checkCompleted.setChecked(true);
		    		else
		    			m_checkCompleted.setChecked(false);
		    		
		    		// Columns 22 and 23 hold the linked contact IDs and names.
		    		String sDataIDs = cEvent.getString(22);
		    		String sDataNames = cEvent.getString(23);
		    		String sPhoneNames = "";
			    	addLinks(sDataIDs, sDataNames, sPhoneNames);
                    
			    	// Exceptions before the new start date do not apply to the future instances
			    	if (m_iEditType == EDITTYPE_FUTUREINSTANCES)
			    	{
			    		RecurringHelper cRecurringHelper = new RecurringHelper(mRRule, lStartTime, mExceptionsStr, null);
			    		// Walking from the end lets removeException shift later entries without
			    		// skipping any.
			    		for (int i = cRecurringHelper.getExceptionCount() - 1; i >= 0; i--)
			    		{
			    			long lException = cRecurringHelper.getException(i);
			    			if (lException < lStartTime)
			    				cRecurringHelper.removeException(i);
			    		}
			    		
			    		mExceptionsStr = cRecurringHelper.getExceptions();
			    	}
			    	
			    	// Parses the rule into the recurrence controls; mStartDate has to be set above
			    	// first or the call does nothing.
			    	loadRRule(mRRule);

			    	if (mRRule != null && mRRule.trim().length() > 0)
			    	{
			    		// A record with a recurrence pattern has no parent
			    		m_lParentId = 0;
			    	}
			    	
		    		// Column 37 is busy status, 39 and 40 longitude and latitude, and 43 to 51 the
		    		// address parts and map files.
		    		Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, cEvent.getLong(37));
		    		
		    		m_dLocationLongitude = cEvent.getDouble(39);
		    		m_dLocationLatitude = cEvent.getDouble(40);
		    		m_cLocation.Name = cEvent.getString(18);
		    		m_cLocation.Latitude = cEvent.getDouble(40);
		    		m_cLocation.Longitude = cEvent.getDouble(39);
		    		m_cLocation.Company = cEvent.getString(43);
		    		m_cLocation.Street = cEvent.getString(44);
		    		m_cLocation.City = cEvent.getString(45);
		    		m_cLocation.State = cEvent.getString(46);
		    		m_cLocation.Zip = cEvent.getString(47);
		    		m_cLocation.Country = cEvent.getString(48);
		    		m_cLocation.MapFile = cEvent.getString(50);
		    		m_cLocation.MapFileOther = cEvent.getString(51);
                    
                    // Attachments of record type 2 for the master row id in column 0 replace
                    // whatever the control showed.
                    AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
                    attachmentListControl.clearAttachments();
                    attachmentListControl.addAttachments(App.DB.getAttachmentInfos(2, cEvent.getLong(0)));
                    BaseActivity.updateAllFonts(attachmentListControl);
                    
                    if (App.isActivityTypeSupported() == true)
                    {
                    	// The type comes from column 56 (id), column 55 (name) or the subject
                    	// text, with the default event type as fallback. The subject is stripped
                    	// of its type for editing, and its format is kept for the save.
                    	ActivityTypes.ActivityTypeData cActivityType = ActivityTypes.Instance.getActivityType(cEvent.getLong(56), cEvent.getString(55), m_sSubject);
	                    if (cActivityType == null)
	                    	cActivityType = ActivityTypes.Instance.getDefaultActivityType(2);
	                    
	                    if (cActivityType != null)
	                    {
	                    	m_cSpinnerActivityType.setSelectionByID(cActivityType.ID);
	                    	m_FormatTypeOriginal = ActivityTypes.Instance.getFormatType(m_sSubject);
	                    	m_sSubject = ActivityTypes.Instance.stripType(m_sSubject); 
	                    	mSubjectEditText.setText(m_sSubject, TextView.BufferType.EDITABLE);
	                    }
                    }
		    	}
		    	else
		    	{
		    		// The master row was not found, so the activity closes with a cancelled
		    		// result.
		    		sCategory = getIntent().getStringExtra("extraCategory");
		    		if (sCategory == null)
		    			sCategory = "";
		    		
			    	Log.d(TAG, "loadEvent() failed to find internal record id (" + m_lRecordID + ")");
			    	m_iResultCode = RESULT_CANCELED;
			    	finish();
		    	}

	    		// Template cursors belong to loadRecord, which closes them; the master cursor
	    		// fetched here is closed here.
	    		if (m_bIsTemplate == false && m_bLoadingFromTemplate == false)
	    			cEvent.close();

		    }
	    }
	    else
	    {
	    	// New record
	    	Calendar cCal = Calendar.getInstance();
	    	// New event: the start begins at now unless the caller names a display day.
	    	Calendar cCalRequested = Calendar.getInstance();
	    	Intent cIntent = getIntent();
	    	boolean bAlldayExtra = false;
	    	if (cIntent != null)
	    		bAlldayExtra = cIntent.getBooleanExtra(INTENTEXTRA_ALLDAY, false);
	    	
	    	// When the caller names a day, the date comes from displayDay and the time from
	    	// EXTRA_STARTTIME if that falls on the same day. Busy status defaults to free (0) for
	    	// all-day and busy (2) for timed events.
	    	if (mSourceDisplayDay_mSec > 0 && cIntent != null)
	    	{
	    		long lStartTimeExtra = cIntent.getLongExtra(EXTRA_STARTTIME, -1);
	    		if (lStartTimeExtra >= 0)
	    			cCalRequested.setTimeInMillis(lStartTimeExtra);
	    		
	    		int iHourStart = -1;
	    		if (cIntent != null && cIntent.hasExtra(EXTRA_HOUR_START))
	    			iHourStart = cIntent.getIntExtra(EXTRA_HOUR_START, -1);
	    		
	    		m_bAllday = bAlldayExtra;
	    		mAllDay_CheckBox.setChecked(bAlldayExtra);
	    		if (m_bAllday == true)
	    			Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 0);
	    		else
	    			Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 2);
	    		
	    		if (bAlldayExtra == true)
	    		{
	    			cCalRequested.setTimeInMillis(makeAlldayUTC(cCalRequested.getTimeInMillis()));
	    			cCal.setTimeInMillis(cCalRequested.getTimeInMillis());
	    		}
	    		
	    		cCal.setTimeInMillis(mSourceDisplayDay_mSec);
	    		if (bAlldayExtra == false)
	    		{
	    			if (cCal.get(Calendar.YEAR) == cCalRequested.get(Calendar.YEAR) &&
	    				cCal.get(Calendar.MONTH) == cCalRequested.get(Calendar.MONTH) &&
	    				cCal.get(Calendar.DATE) == cCalRequested.get(Calendar.DATE))
	    			{
	    				cCal.set(Calendar.HOUR_OF_DAY, cCalRequested.get(Calendar.HOUR_OF_DAY));
	    				cCal.set(Calendar.MINUTE, cCalRequested.get(Calendar.MINUTE));
	    			}
	    			else
	    			{
	    				// Otherwise the eventTimeLock preference picks the hour (1 gives 8, 2
	    				// gives 9, 3 gives 7, anything else 8) at minute 0.
	    				switch ((int)App.getPrefLong(getContext(), "eventTimeLock"))
	    				{
	    				case 1:
	    					cCal.set(Calendar.HOUR_OF_DAY, 8);
	    					break;
	    				case 2:
	    					cCal.set(Calendar.HOUR_OF_DAY, 9);
	    					break;
	    				case 3:
	    					cCal.set(Calendar.HOUR_OF_DAY, 7);
	    					break;
	    				default:
	    					cCal.set(Calendar.HOUR_OF_DAY, 8);
	    					break;
	    				}
	    				cCal.set(Calendar.MINUTE, 0);
	    			}
	    			
	    			// Too late in the day, move to the next morning
	    			if (cCal.get(Calendar.HOUR_OF_DAY) >= 23 && iHourStart < 0)
	    			{
	    				// A time at 23:00 or later, with no hour-start extra, moves to 08:00 the
	    				// next day.
	    				cCal.set(Calendar.HOUR_OF_DAY, 8);
	    				cCal.set(Calendar.MINUTE, 0);
	    				cCal.add(Calendar.DATE, 1);
	    			}
	    		}
	    	}
	    	
	    	cCal.set(Calendar.SECOND, 0);
	    	cCal.set(Calendar.MILLISECOND, 0);
	    	verifyRRuleTZ();
	    	
	    	// Round up to the next quarter hour
	    	int iMinuteRemainder = cCal.get(Calendar.MINUTE) % 15;
	    	// Example: 10:07 leaves remainder 7 and gains 8 minutes to reach 10:15, while 10:45
	    	// stays as it is.
	    	if (iMinuteRemainder != 0)
	    		cCal.add(Calendar.MINUTE, 15 - iMinuteRemainder);
	    	
	    	mStartDate = cCal.getTime();
	    	updateStartDateTime();
	    	
	    	// Default duration preference in minutes, 60 when unset: a 10:15 start ends at 11:15.
	    	long lDuration = App.getPrefLong("defaultDuration", 60) * 1000L * 60L;
	    	mEndDate = new Date(mStartDate.getTime() + lDuration);
	    	updateEndDateTime();
	    	
	    	if (cIntent != null)
	    		sCategory = cIntent.getStringExtra("extraCategory");
	    	// Category comes from the intent extra, then from the default calendar category
	    	// preference; null or "-" means none.
	    	if (sCategory == null || sCategory.length() == 0)
	    		sCategory = App.getPrefStr("defaultCategoryCalendar", "");
	    	if (sCategory == null || sCategory.equalsIgnoreCase("-"))
	    		sCategory = "";
	    	
	    	if (cIntent != null)
	    		addLinks(cIntent.getStringExtra("extraMultiContactIds"), cIntent.getStringExtra("extraMultiContactNames"), "");
	    	
	    	// The absolute alarm defaults to midnight of the start day plus the all-day default
	    	// minutes.
	    	m_calAlarmTime.setTime(mStartDate);
	    	m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 0);
	    	m_calAlarmTime.set(Calendar.MINUTE, 0);
	    	m_calAlarmTime.set(Calendar.SECOND, 0);
	    	m_calAlarmTime.set(Calendar.MILLISECOND, 0);
	    	long lAlldayAlarmDefault = App.getPrefLong("alarmAlldayDefault", -1);
	    	if (lAlldayAlarmDefault != -1)
	    	{
	    		m_bAlarmDateTimeSet = true;
	    		m_calAlarmTime.add(Calendar.MINUTE, (int)lAlldayAlarmDefault);
	    		// A default alarm that is already past while the event still lies ahead is
	    		// switched off.
	    		if (m_calAlarmTime.getTimeInMillis() < System.currentTimeMillis() && mStartDate.getTime() >= System.currentTimeMillis())
	    			m_bAlarmDateTimeSet = false;
	    	}
	    	else
	    	{
	    		m_bAlarmDateTimeSet = false;
	    		if (bAlldayExtra == true)
	    			m_calAlarmTime.add(Calendar.HOUR_OF_DAY, 12);
	    		else
	    			m_calAlarmTime.add(Calendar.HOUR_OF_DAY, m_calAlarmTime.get(Calendar.HOUR_OF_DAY));
	    	}
	    	
	    	if (cIntent != null)
	    	{
	    		if (cIntent.getBooleanExtra("extraPrivate", false) == true)
	    			m_checkPrivate.setChecked(true);
	    		if (cIntent.hasExtra("extraNote"))
	    			mNoteEditText.setText(cIntent.getStringExtra("extraNote"));
	    	}
	    	
	    	// No alarm for an event that has already passed
	    	long lAlarmDefault = App.getPrefLong("alarmDefault", 15);
	    	// With the default 15, an event that started 20 minutes ago gets -1, since both start
	    	// plus 15 minutes and start minus 15 minutes are before now. One starting in 5 minutes
	    	// keeps 15.
	    	setAlarmMins((lAlarmDefault != -1 && mStartDate.getTime() + 900000 < System.currentTimeMillis() && mStartDate.getTime() - 1000L * lAlarmDefault * 60L < System.currentTimeMillis()) ? -1 : lAlarmDefault);
	    	m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound));
	    	((CheckBox)findViewById(R.id.event_alarm_datetime_set)).setChecked(m_bAlarmDateTimeSet);
	    	
	    	// For a new event, local time follows the app setting for its zone.
	    	bLocalTime = App.usePhoneLocalTime(m_sEventTZ);
	    	
	    	if (cIntent != null && cIntent.hasExtra("extraK9EmailFile"))
	    		loadK9Email(cIntent.getStringExtra("extraK9EmailFile"));
	    	
	    	// Shows the pattern rows for whichever recurrence type the spinner currently holds.
	    	showRecurrence((int)m_cRecurrenceTypes[m_cSpinnerRecurrenceType.getSelectedItemPosition()].m_lID);
	    	
	    	if (App.isActivityTypeSupported() == true)
	    	{
	    		ActivityTypes.ActivityTypeData cDefaultType = ActivityTypes.Instance.getDefaultActivityType(2);
	    		if (cDefaultType != null)
	    			m_cSpinnerActivityType.setSelectionByID(cDefaultType.ID);
	    	}
	    	
	    	if (App.isActivityTypeSupported() == true)
	    		m_FormatTypeOriginal = ActivityTypes.FormatType.None;
	    }

	    // Runs for both paths: zones, category list, then the edit type, which may open the
	    // recurring prompt.
	    verifyRRuleTZ();
	    updateCategory(sCategory);
	    verifyEditType();

	    // An edit of one occurrence, or a custom pattern, cannot change the pattern, so the
	    // recurrence section is hidden.
	    if (m_iEditType == EDITTYPE_INSTANCE || m_bIsCustomRecurring == true)
    		findViewById(R.id.LinearLayoutRecurring).setVisibility(View.GONE);
	    
	    setAlarmMode(m_bAllday ? ALARM_MODE_DATETIME : ALARM_MODE_MINUTES);
	    
	    if (bLocalTime)
	    	findViewById(R.id.textViewTimeZoneWillNotShift).setVisibility(View.VISIBLE);
	    // Baseline that onLocalTimeCheckChanged compares against to detect a user change.
	    m_bOldLocalTime = bLocalTime;
	    m_checkLocalTime.setChecked(bLocalTime);
	    
	}
	
	/**
	 * Reads the record named by m_lRecordID and fills the form through cursorToUI, building an
	 * event-shaped cursor for templates. A non-positive id or a closed database leads to
	 * cursorToUI(null), the new-event path.
	 */
	@Override
	protected void loadRecord()
	{	
		super.loadRecord();
		
		// A fresh load starts without a pending local-time change.
		m_bLocalTimeChanged = false;
		try
		{
			Log.d(TAG, "loadEvent() (ID = " + m_lRecordID + ")");
			
			// Default the alarm date time to 12pm
			m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 12);
			m_calAlarmTime.set(Calendar.MINUTE, 0);
			m_calAlarmTime.set(Calendar.SECOND, 0);
			m_calAlarmTime.set(Calendar.MILLISECOND, 0);
			if (m_lRecordID > 0 && App.DB != null)
		    {
				Cursor cTemplate = null;
				Cursor cEvent = null;
				
				if (m_bIsTemplate == true)
				{
					// With m_lTemplateFromID 0, a stored template is edited by its own id.
					// Otherwise a new template is made from the event whose internal instance id
					// is m_lRecordID: its row becomes template values, their "data" JSON is
					// unpacked and wrapped in a cursor with the event field layout.
					if (m_lTemplateFromID == 0)
					{
						cTemplate = App.DB.getTemplate(m_lRecordID);
						if (cTemplate != null && cTemplate.moveToFirst() == true)
						{
							cEvent = App.DB.templateToEvent(cTemplate);
						}
					}
					else
					{
						cTemplate = App.DB.getEvent(App.DB.getEventIdFromInternalEventId(m_lRecordID));
						if (cTemplate != null)
						{
							if (cTemplate.moveToFirst() == true)
							{
								ContentValues eventValues = ClSqlDatabase.cursorToContentValues(cTemplate);
								ContentValues templateValues = App.DB.eventToTemplate(eventValues);
								ContentValues newRecordValues = ClSqlDatabase.JSONtoContentValues(templateValues.getAsString("data"));
								cEvent = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), newRecordValues);
							}
							
							cTemplate.close();
							cTemplate = null;
						}
					}
					
					m_iEditType = EDITTYPE_ALLINSTANCES; // templates always edit all instances
				}
				else
				{
					cEvent = App.DB.getInternalEvent(m_lRecordID);
				}
				
				if (cEvent != null)
				{
					if (cEvent.moveToFirst() == true)
					{
						m_iRecordType = cEvent.getInt(10);
						// These record types are not edited here; the activity closes before the
						// form is filled.
						if (m_iRecordType == 10000 || m_iRecordType == 10001 || m_iRecordType == 10002)
						{
							Log.d(TAG, "loadRecord() calling finish(), record type is birthday/anniversary/holiday");
							finish();
							return;
						}
						
						cursorToUI(cEvent);
					}
					
					// Closes the instance or template cursor; cursorToUI closed the master cursor
					// it fetched itself.
					cEvent.close();
					
					// The template name comes from the template row, which is still open only when
					// the template was loaded by its own id.
					if (m_bIsTemplate == true && cTemplate != null)
					{
						EditText editTextTemplateName = (EditText)findViewById(R.id.editTextTemplateName);
						editTextTemplateName.setText(cTemplate.getString(1));
					}
				}
				
				if (cTemplate != null)
					cTemplate.close();
		    }
			else
				cursorToUI(null);
		}
		catch (Exception ex)
		{
			// A failure is logged, and the form keeps whatever had been filled by then.
			Log.e(TAG, "loadEvent failed", ex);
		}
		
	    if (m_lRecordID > 0)
	    	Log.d(TAG, "loadRecord() " + mSubjectEditText.getText());
	    else
	    	Log.d(TAG, "loadRecord() [new record]");

	}
	

	/**
	 * Writes the start into the date and time buttons, then realigns the weekday set and the
	 * week-number spinner with it.
	 */
	private void updateStartDateTime()
	{
		Calendar cCalUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    Calendar cCal = Calendar.getInstance();
	    
	    boolean bUseUTCTime = false;
	    // An all-day start at exactly midnight UTC is formatted in UTC. With the device at UTC-5,
	    // that instant reads 19:00 the day before, so the local format would show the previous
	    // day.
	    if (mAllDay_CheckBox.isChecked() == true)
	    {
    		cCalUTC.setTime(mStartDate);
    		if (cCalUTC.get(Calendar.HOUR_OF_DAY) == 0 &&
				cCalUTC.get(Calendar.MINUTE) == 0)
					bUseUTCTime = true;
	    }
    		
    	String sDateString = "";
	    if (bUseUTCTime == true)
	    	sDateString = mEventDateFormatUTC.format(mStartDate);
	    else
	    	sDateString = mEventDateFormat.format(mStartDate);
	    	
	    if (mStartDate_Button != null && m_bIsTemplate == false)
	    	mStartDate_Button.setText(sDateString);
	    
	    String sTimeString = mEventTimeFormat.format(mStartDate);
	    if (mStartTime_Button != null)
	    	mStartTime_Button.setText(sTimeString);
	    
	    // Try to change days of week to match start time
	    if (m_cRecurrenceDaysOfWeek != null)
		{
			// If no checked weekday matches the new start, all are cleared and updateDayOfWeek
			// then checks only the start's weekday.
			Calendar cDate = Calendar.getInstance();
			cDate.setTime(mStartDate);
			
			boolean bDOWItemChecked = false;
			int iDOW = cDate.get(Calendar.DAY_OF_WEEK);
			int iDayCount = m_cRecurrenceDaysOfWeek.length;
			for (int i = 0; i < iDayCount; i++)
			{
				if (m_cRecurrenceDaysOfWeek[i].m_bChecked == true)
				{
					boolean bMatch = ((m_cRecurrenceDaysOfWeek[i].m_lID == RecurringHelper.convertCalendarDayOfWeek(iDOW)) ? true : false);
					if (bMatch == true)
						bDOWItemChecked = true;
				}
			}
			
			if (bDOWItemChecked == false)
			{
				for (int i = 0; i < iDayCount; i++)
				{
					m_cRecurrenceDaysOfWeek[i].m_bActive = false;
					m_cRecurrenceDaysOfWeek[i].m_bChecked = false;
				}
				
				updateDayOfWeek();
			}
		}
	    
	    // Set the week number recurrence pattern item
	    {
	    	cCal.setTime(mStartDate);
	    	
		    int iDate = cCal.get(Calendar.DATE);
		    int iYear = cCal.get(Calendar.YEAR);
		    int iMonth = cCal.get(Calendar.MONTH);
		    int iDayOfWeek = cCal.get(Calendar.DAY_OF_WEEK);
		    // Which occurrence of its weekday the start is within the month, and how many of that
		    // weekday the month holds.
		    int iNthInMonth = RecurringHelper.getWeekInstanceInMonth(iDate);
		    int iLastNthInMonth = RecurringHelper.getWeekInstanceMaxInMonth(iYear, iMonth, iDayOfWeek);
		    
		    // A 5th week is always the last of that type
		    if (iNthInMonth == 5)
		    	iNthInMonth = -1;
		    
	    	// The current choice is read before searching, so a user choice of last can be kept.
	    	int iCurrentSel = (int)((Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem()).m_lId;
		    for (int i = 0, count = m_cSpinnerRecurrenceWeekNumber.getCount(); i < count; i++)
		    {
		    	Utility.SpinnerItem sItem = (Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getItemAtPosition(i);
			    if (sItem.m_lId != iNthInMonth)
			    	continue;
		    	
			    // If its already on last item and this date IS the last one of that type, keep with the current user selection
		    	if (iCurrentSel == -1 && iLastNthInMonth == iNthInMonth)
		    		break;
		    	// Selects the item whose id equals the nth value computed above.
		    	m_cSpinnerRecurrenceWeekNumber.setSelection(i);
		    	break;
		    }
	    }

	}
	
	
	/**
	 * Works like updateStartDateTime for the end, without touching the recurrence controls. An
	 * all-day end at 00:00 or 01:00 UTC is formatted in UTC.
	 */
	private void updateEndDateTime()
	{
		boolean bUseUTCTime = false;
		Calendar cCalUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (mAllDay_CheckBox.isChecked() == true)
		{
			cCalUTC.setTime(mEndDate);
			if ((cCalUTC.get(Calendar.HOUR_OF_DAY) == 0 && cCalUTC.get(Calendar.MINUTE) == 0) || 
				(cCalUTC.get(Calendar.HOUR_OF_DAY) == 1 && cCalUTC.get(Calendar.MINUTE) == 0))
					bUseUTCTime = true;
		}
    		
    	String sDateString = "";
	    if (bUseUTCTime == true)
	    	sDateString = mEventDateFormatUTC.format(mEndDate);
	    else
	    	sDateString = mEventDateFormat.format(mEndDate);
	    	
	    if (mEndDate_Button != null && m_bIsTemplate == false)
	    	mEndDate_Button.setText(sDateString);
	    
	    String sTimeString = mEventTimeFormat.format(mEndDate);
	    if (mEndTime_Button != null)
	    	mEndTime_Button.setText(sTimeString);
	}
	
	
	/**
	 * Gathers the form into event column values, which saveRecord reads back and writes. Times are
	 * moved from the device zone into the event zone, or into UTC for all-day events, before they
	 * are stored.
	 */
	@Override
	protected ContentValues recordToContentValues()
	{
		ContentValues values = new ContentValues();
		try
		{
	        final String subjContent = mSubjectEditText.getText().toString();
	        final String noteContent = mNoteEditText.getText().toString();
	        final String locationContent = mLocationEditText.getText().toString();
	        boolean bAllday = mAllDay_CheckBox.isChecked();
	        long lPrivate = (m_checkPrivate.isChecked()) ? (long)1 : 0;
	    	
	        values.put("subject", subjContent);
	        values.put("note", noteContent);
	        values.put("location", locationContent);
			// First category as the single category, and the normalized list as the multi-category
			// value.
			values.put("clxcategory", Categories.getFirstCategory(m_sCategories));
			values.put("multiCategory", Categories.getNormalizedCategoryList(m_sCategories));
	        values.put("modifiedHH", System.currentTimeMillis());
			values.put("private", lPrivate); 
	        // 2 is the event record type.
	        values.put("recordType", (short)2);
			values.put("multiContactIds", getLinkIds());
	        values.put("multiContactNames", getLinkNames());
	        
	        // Only an edit of one occurrence records which occurrence it replaces.
	        if (m_lOriginalInstanceDate != 0 && m_iEditType == EDITTYPE_INSTANCE)
	        	values.put("originalInstanceDate", m_lOriginalInstanceDate);
	        
	        long lStartDate = mStartDate.getTime();
	        long lEndTime = mEndDate.getTime();
	        
	        // All-day values move from the device zone to UTC with the wall reading kept, then
	        // pass through verifyUntimedDateInUTC.
	        if (bAllday == true)
	        {
	        	values.put("allDay", 1);
	        	lStartDate = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartDate, TimeZone.getDefault().getID(), "UTC");
	        	lEndTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTime, TimeZone.getDefault().getID(), "UTC");
	        	lStartDate = Utility.verifyUntimedDateInUTC(lStartDate);
	        	lEndTime = Utility.verifyUntimedDateInUTC(lEndTime);
	        }
	        else
	        	values.put("allDay", 0);
	        
        	// Timed values are converted with changeTimeZoneAndKeepTime from the device zone to
        	// m_sEventTZ, the reverse of the conversion in cursorToUI.
        	if (bAllday == false)
        	{
        		lStartDate = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartDate, TimeZone.getDefault().getID(), m_sEventTZ);
        		lEndTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTime, TimeZone.getDefault().getID(), m_sEventTZ);
        	}
        	
    		Log.d(TAG, "saveRecord() " + subjContent + " (" + ClxSimpleDateFormat.formatCL(getContext(), lStartDate) + ") [" + mMasterId + "]");
        	
	        values.put("startTimestampUTC", lStartDate);
	        values.put("endTimestampUTC", lEndTime);

	        verifyRRuleTZ();
	        
	        // Local timestamps equal the UTC ones for all-day events. Timed events add the device
	        // zone's offset at that instant, so at UTC+2 a stored 08:00 UTC gets a local value
	        // reading 10:00.
	        if (bAllday == true)
	        {
                values.put("startTimestampLocal", lStartDate);
                values.put("endTimestampLocal", lEndTime);
                values.put("eventTZ", m_sEventTZ);
                values.put("rruleTZ", m_sRRuleTZ);
	        }
	        else
	        {
				values.put("startTimestampLocal", lStartDate + TimeZone.getDefault().getOffset(lStartDate));
				values.put("endTimestampLocal", lEndTime + TimeZone.getDefault().getOffset(lEndTime));
                values.put("eventTZ", m_sEventTZ);
                values.put("rruleTZ", m_sRRuleTZ);
	        }
	        values.put("eventTZInfo", Events.getTimeZoneInfo(getContext(), TimeZone.getTimeZone(m_sEventTZ)));
	        values.put("completed", m_checkCompleted.isChecked() ? 1 : 0);
	        values.put("busyStatus", ((Utility.SpinnerItem)m_cSpinnerBusyStatus.getSelectedItem()).m_lId);
	
	        // All-day alarm minutes are measured back from local midnight of the start's UTC date.
	        // An alarm at 09:00 that day gives (midnight - 09:00) / 60000 = -540, and -1 means no
	        // alarm.
	        long lArmTimeMins = 0;
	        if (bAllday == true)
	        {
	        	if (m_bAlarmDateTimeSet == true)
	        	{
	        		Calendar cCalUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    			Calendar cCalLocal = Calendar.getInstance();
		    	    cCalUTC.setTimeInMillis(lStartDate);
		    	    
		    	    // Alarm minutes count back from local midnight of the event's UTC date
	    			cCalLocal.set(Calendar.YEAR, cCalUTC.get(Calendar.YEAR));
		    	    cCalLocal.set(Calendar.MONTH, cCalUTC.get(Calendar.MONTH));
		    	    cCalLocal.set(Calendar.DATE, cCalUTC.get(Calendar.DATE));
		    	    cCalLocal.set(Calendar.HOUR_OF_DAY, 0);
	    	    	cCalLocal.set(Calendar.MINUTE, 0);
	    	    	cCalLocal.set(Calendar.SECOND, 0);
	    	    	cCalLocal.set(Calendar.MILLISECOND, 0);
		    	    
		    	    lArmTimeMins = (cCalLocal.getTimeInMillis() - m_calAlarmTime.getTimeInMillis()) / 60000;
	        	}
	        	else
	        	{
	        		lArmTimeMins = -1;
	        	}
	        }
	        else
	        {
	        	lArmTimeMins = getAlarmMins();
	        	// When a spinner item is selected, its value is used directly.
	        	int iAlarmMenuPos = mAlarmsPopUpMenu.getSelectedItemPosition();
	        	if (iAlarmMenuPos > -1)
	        		lArmTimeMins = mAlarmOptions.get(iAlarmMenuPos).Minutes;
	        }
	        
	        // Snooze state is reset whenever values are built for a save.
	        values.put("alarmMins", lArmTimeMins);
	        values.put("lastSnooze", 0);
	        values.put("lastSnoozeTime", 0);
	        values.put("alarmTone", (m_uriAlarmSound != null) ? m_uriAlarmSound.toString() : "");
	        
	        // Custom patterns leave the recurrence columns as stored. An edit of one occurrence
	        // gets no rule, and the columns are left out of the values. A copied plain record
	        // writes empty strings; every other edit writes the rule built from the controls with
	        // the current exceptions and custom dates.
	        if (m_bIsCustomRecurring == false)
	        {
	        	if (m_iEditType == EDITTYPE_INSTANCE)
				{
					mRRule = null;
					mExceptionsStr = null;
					mCustomDatesStr = null;
				}
				else
				{
					mRRule = calculateRRule();
					if (m_bCopyRecord == true && m_iEditType == EDITTYPE_RECORD)
					{
						mRRule = "";
						mExceptionsStr = "";
						mCustomDatesStr = "";
					}
					values.put("rrule", mRRule);
					values.put("exceptionDates", mExceptionsStr);
		        	values.put("customDates", mCustomDatesStr);	
				}
	        }
	        
		    // The local-time code is written only when local time is limited to the home zone.
		    if (App.usePhoneLocalTimeHomeTZOnly() == true)
		    {
		    	// 1/2 = automatic on/off, 3/4 = manual on/off
		    	if (m_bLocalTimeAutomatic == true)
		    	{
		    		values.put("localTime", m_checkLocalTime.isChecked() ? 1 : 2);
		    	}
		    	else
		    	{
		    		values.put("localTime", m_checkLocalTime.isChecked() ? 3 : 4);
		    	}
		    }
		    
		    // Location Values
	        values.put("locLat", m_cLocation.Latitude);
	        values.put("locLong", m_cLocation.Longitude);
	        values.put("locCompany", m_cLocation.Company);
	        values.put("locStreet", m_cLocation.Street);
	        values.put("locCity", m_cLocation.City);
	        values.put("locState", m_cLocation.State);
	        values.put("locZip", m_cLocation.Zip);
	        values.put("locCountry", m_cLocation.Country);
	        values.put("locMapFile", m_cLocation.MapFile);
	        values.put("locMapFileOther", m_cLocation.MapFileOther);
	        values.put("locMapType", m_cLocation.MapType);
	        
	        // The subject gets the chosen activity type combined in, in the format the loaded
	        // subject had. The English name is stored when present, else the shown name.
	        if (App.isActivityTypeSupported() == true && subjContent != null && subjContent.length() > 0)
            {
	        	ActivityTypes.ActivityTypeData cActivityType = ActivityTypes.Instance.getActivityType(((Utility.SpinnerItem)m_cSpinnerActivityType.getSelectedItem()).m_lId);
	        	if (cActivityType != null)
	        	{
	        		values.put("activityType", (cActivityType.NameEnglish != null && cActivityType.NameEnglish.length() > 0) ? cActivityType.NameEnglish : cActivityType.Name);
	        		values.put("activityTypeID", cActivityType.ID);
	        		
	        		String sSubject = cActivityType.combineType(subjContent,  (m_FormatTypeOriginal != ActivityTypes.FormatType.None) ? m_FormatTypeOriginal : ActivityTypes.FormatType.FullWithParenthesis);
		        	values.put("subject", sSubject);
	        	}
            }
	        
    	}
    	catch (Exception ex)
    	{
    		// A failure leaves the values filled up to that point, and they are still returned.
    		Log.e(TAG, "recordToContentValues()", ex);
    	}
    	
    	return values;
	}
	
	/**
	 * Writes the form: base save, checks, id changes by edit type, template or event
	 * insert/update, rebuilt instance rows, trimming of the old series for future edits, then
	 * alarm rescheduling. Returns false for a read-only type, a closed database or a rejected
	 * pattern, and true otherwise, including after a logged exception.
	 */
	@Override
	public boolean saveRecord()
	{
		if (m_iRecordType == 10000 || m_iRecordType == 10001 || m_iRecordType == 10002)
		{
			Log.d(TAG, "saveRecord() ignoring changes, record type is birthday/anniversary/holiday");
			return false;
		}
		
		super.saveRecord();
		
		// A cancelled or deleted record (code -10) writes nothing.
		if (m_iResultCode == RESULT_CANCELED || m_iResultCode == -10)
			return true;
		
		if (App.DB == null)
	    	return false;
		
        // A copy becomes a new master without a parent, and a copied occurrence becomes a plain
        // record.
        if (m_bCopyRecord == true)
        {
        	mMasterId = -1;
        	m_lParentId = -1;
        	if (m_iEditType == EDITTYPE_INSTANCE)
        		m_iEditType = EDITTYPE_RECORD;
        }
        
    	try
    	{
	    	ContentValues values = recordToContentValues();
	    	long lStartDate = values.getAsLong("startTimestampUTC");
	    	long lEndTime = values.getAsLong("endTimestampUTC");
	    	boolean bAllday = (values.getAsLong("allDay") == 1) ? true : false;
	    	long lPrivate = values.getAsLong("private");
	    	String subjContent = values.getAsString("subject");
	    	String noteContent = values.getAsString("note");
	    	String locationContent = values.getAsString("location");
	        long lOriginalParentId = 0;

	    	int bSyncPrivate = (App.getPrefLong("syncPrivate", 1) == 0) ? 0 : 1;
	    	
	        // A duration longer than the recurrence interval shows a message and keeps the screen
	        // open.
	        if (validateRecurringPattern(mRRule, lStartDate, lEndTime, bAllday) == false)
	        {
	        	AlertDialog.Builder cBuilder = new AlertDialog.Builder(getContext());
				cBuilder.setTitle(R.string.app_name);
				cBuilder.setMessage(R.string.duration_too_long);
				cBuilder.setPositiveButton(R.string.ok, null);
				cBuilder.show();
				return false;
	        }
	        
	        long duplicateId = 0;
	        // The old internal id is kept so its row can be deleted after the insert; the master
	        // becomes the parent, and the cleared ids send the save down the insert path.
	        if (m_iEditType == EDITTYPE_INSTANCE && m_lParentId == 0)
	        {
	        	// The instance has no record of its own yet, so create one whose parent is the master
		        duplicateId = m_lRecordID;
		        
				m_lParentId = mMasterId;

		        m_lRecordID = -1;
		        
		        // Set the parent ID so we can reference the original record
				mMasterId = -1;
				values.put("parentId", m_lParentId);
		        
		        // Disable the old instance
		        App.DB.deleteEventInstance(m_lParentId, m_lOriginalInstanceDate, m_lOriginalInstanceDate);
		        
		        Log.d(TAG, "Creating recurring instance record (StartTime = " + ClxSimpleDateFormat.formatCL(getContext(), lStartDate) + ")(OriginalDate = " + ClxSimpleDateFormat.formatCL(getContext(), m_lOriginalInstanceDate) + ") (ParentId = " + m_lParentId + ")");
	        }
	        else if (m_iEditType == EDITTYPE_FUTUREINSTANCES)
	        {
	        	// Future edits also insert a new master, which carries this form's rule. The
	        	// current internal id and the old master are kept, so the old series can be
	        	// trimmed after the insert.
	        	duplicateId = m_lRecordID;
	        	lOriginalParentId = mMasterId;
	        	m_lRecordID = -1;
	        	mMasterId = -1;
	        }
	        else if (m_iEditType == EDITTYPE_INSTANCE && m_lParentId != 0)
	        {
	        	// Updating existing instance
	        	Log.d(TAG, "Updating recurring instance record (StartTime = " + ClxSimpleDateFormat.formatCL(getContext(), lStartDate) + ")(OriginalDate = " + ClxSimpleDateFormat.formatCL(getContext(), m_lOriginalInstanceDate) + ") (ParentId = " + m_lParentId + ") (Id = " + m_lRecordID + ")");
	        }
	        
	        // A new event with empty subject, note and location is not inserted.
	        boolean bRecordWithContent = false;
	        if ( (noteContent != null && noteContent.length() > 0) || 
	        	 (subjContent != null && subjContent.length() > 0)||
	        	 (locationContent != null && locationContent.length() > 0))
	        	 bRecordWithContent = true;
	        
	        // Templates are stored apart from events, and one with no content and no name is not
	        // stored. A nonzero m_lTemplateFromID inserts a new template even when m_lRecordID is
	        // positive.
	        if (m_bIsTemplate == true)
	        {
	        	ContentValues templateValues = App.DB.eventToTemplate(values);
	        	EditText editTextTemplateName = (EditText)findViewById(R.id.editTextTemplateName);
	        	String sName = editTextTemplateName.getText().toString();
	        	templateValues.put("name", sName);
	        	templateValues.put("modifiedHH", System.currentTimeMillis());
	        	if (bRecordWithContent == true || templateValues.getAsString("name").length() > 0)
	        	{
		        	if (m_lRecordID > 0 && m_lTemplateFromID == 0)
		        	{
		        		App.DB.updateTemplate(m_lRecordID, templateValues);
		        	}
		        	else
		        	{
		        		m_lRecordID = App.DB.insertTemplate(templateValues);
		        	}
	        	}
	        }
	        else
	        {
	        	AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
	    		if (m_lRecordID > 0)
		        {
		        	if (m_lRecordID >= 0 && mMasterId > 0)
		        	{
		                // Update path: attachments are stored first, and the row is written only
		                // when it or its attachments changed.
		                boolean bAttachmentsModified = App.DB.updateAttachmentsForRecord(2, mMasterId, attachmentListControl.getAttachments());
		        		Uri uriUpdate = ContentUris.withAppendedId(Events.CONTENT_URI, mMasterId);
		        		if (App.DB.isEventChanged(values, mMasterId) == true || 
		        			bAttachmentsModified == true)
				        {
				    		Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
				    		
				    		values.put("firstInstanceDate", 0);
				    		values.put("lastInstanceDate", 0);
				    		
				    		int iUpdated = App.DB.update(uriUpdate, values, null, null);
				    		updateLinkedContactsHasHistory();
				    		// After a successful update, the master's internal rows are replaced
				    		// by one row for the new start, and m_lRecordID points at it, falling
				    		// back to any row of that master.
				    		if (iUpdated > 0)
				    		{
				    			// Delete any old records in the event table
				    			App.DB.deleteInternalEvent_Master(mMasterId);

				    			// Add an entry into the EventInstances table
				    			App.DB.addInternalEvent(mMasterId, lStartDate, lEndTime);
				    			
			    	    		// Update the m_lRecordID to point to an internal event record 
			    	    		m_lRecordID = App.DB.getInternalEventIDFromEventDate(mMasterId, lStartDate);
			    	    		if (m_lRecordID <= 0)
			    	    			m_lRecordID = App.DB.getInternalEventId(mMasterId);
			    	    		
			    	    		App.DB.updateContactNextAction(values.getAsString("multiContactIds"));
				    		}
				    		
				    		// Synced to the system calendar only for a syncable category, and
				    		// private events only while private sync is on.
				    		if (App.DB.isCategorySyncable(m_sCategories, 2) == true && (bSyncPrivate == 1 || lPrivate == 0))
				    		{
	                            CalendarSync sync = new CalendarSync(getContext(), null);
	                            sync.syncRecordToAndroidDB(mMasterId, m_lAndroidId);
				    		}
	    		           
				    		onUserChangedRecord(2, mMasterId);
				        }
		        	}
		        }
		        else
		        {
		        	// Insert path, used for new events, split occurrences and future edits.
		        	if (bRecordWithContent == true)
		        	{		        	
		        		values.put("firstInstanceDate", 0);
		        		values.put("lastInstanceDate", 0);
		        		
				    	Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
			        	long rowIdLong = App.DB.insert(Events.CONTENT_URI, values);
			        	
				        if (rowIdLong >= 0)
				        {
				        	mMasterId = rowIdLong;
				        	
				        	updateLinkedContactsHasHistory();
				        	
			                App.DB.updateAttachmentsForRecord(2, mMasterId, attachmentListControl.getAttachments());

				        	// For a split occurrence, duplicateId is the old internal row and is
				        	// removed; for a new event it is 0. Future edits keep their row until
				        	// the old series is trimmed below.
				        	if (m_iEditType != EDITTYPE_FUTUREINSTANCES)
				        	{
				        		App.DB.deleteInternalEvent(duplicateId);
				        	}
			    			App.DB.addInternalEvent(mMasterId, lStartDate, lEndTime);
			    			App.DB.updateContactNextAction(values.getAsString("multiContactIds"));
			    			
				    		if (App.DB.isCategorySyncable(m_sCategories, 2) == true && (bSyncPrivate == 1 || lPrivate == 0))
				    		{
	                            CalendarSync sync = new CalendarSync(getContext(), null);
	                            sync.syncRecordToAndroidDB(rowIdLong, 0);
				    		}
	    		            
				    		onUserAddedRecord(2, mMasterId);
				        }
		        	}
		        }
	        }
	        
	        if (m_bIsTemplate == false)
	        {
	        	// Point the internal event ID at the saved record's instance
	        	String[] aArgs = new String[2];
	        	aArgs[0] = Long.toString(mMasterId);
	        	aArgs[1] = Long.toString(lStartDate);
	        	
	        	String[] sProjection = new String[1];
	        	sProjection[0] = "_id";
	        	
	        	// Instance rows for the saved range are built first; the one matching master and
	        	// start then becomes m_lRecordID, so the result handed back names the saved
	        	// occurrence.
	        	App.DB.buildInternalTable(lStartDate, lEndTime);
	        	Cursor cRecord = App.DB.getInternalEvents(sProjection, "master_id=? AND startUTC=?", aArgs, null);
	        	if (cRecord != null)
	        	{
	        		if (cRecord.moveToFirst() == true)
	        			m_lRecordID = cRecord.getLong(0);
	        		
	        		cRecord.close();
	        	}
	        	Log.d(TAG, "saveRecord() - New id: " + mMasterId + ", New internal id: " + m_lRecordID);
	        }
	        
	        // Occurrences of the old series from the original start on are deleted, and child rows
	        // of the old master dated from the new start on are moved under the new master.
	        if (m_iEditType == EDITTYPE_FUTUREINSTANCES)
	        {
    			ContentValues cValues = new ContentValues();
    			
    			// Remove all of the instances from the table matching the old master_id past the start date
    			App.deleteEventRecurringFuture(lOriginalParentId, m_lOriginalStartDate, getContext());
    			// Move the remaining child records to the new master_id
    			cValues.clear();   
    			cValues.put("parentId", mMasterId);
    			String[] sArgs = new String[2];
    			sArgs[0] = Long.toString(lOriginalParentId);
    			sArgs[1] = Long.toString(lStartDate);
    			App.DB.updateEvent("parentId=? AND startTimestampUTC>=?", sArgs, cValues);
	        }
	        
	    	if (m_bIsTemplate == false)
	    	{
	    		AlarmDatabase.logAlarm(TAG, "startSetNextAlarm() called (saved event)");
	    		// A shown notification for this instance is dismissed before the next alarm is
	    		// scheduled.
	    		EventAlarm.dismissNotificationMgr(getContext(), (App.AlarmDB != null) ? App.AlarmDB.getAlarmIDByInternalEventID(m_lRecordID) : 0L);
	            DejaLink.startSetNextAlarm(getContext(), true, m_handler);
	    	}

    	} 
	    catch (Exception ex)
	    {
	    	Log.e(TAG, "saveEvent failed", ex);
	    }
	    
	    return true;
	}

	/**
	 * Minutes of the selected alarm option, or 0 when nothing is selected or reading fails.
	 */
	private long getAlarmMins()
	{
		long lAlarmTime = 0;
		
		try
		{
			int iAlarmMenuPos = mAlarmsPopUpMenu.getSelectedItemPosition();
			if (iAlarmMenuPos > -1)
				lAlarmTime = mAlarmOptions.get(iAlarmMenuPos).Minutes;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "getAlarmMins()", ex);
		}
		
		return lAlarmTime;
	}
	
	/**
	 * Selects the option for the given minutes, appending one first when none matches.
	 */
	private void setAlarmMins(long lAlarmMins)
	{
		try
		{
			int iMenuIndex = alarmTimeToMenuIndex(lAlarmMins);
	    	if (mAlarmsPopUpMenu != null)
	    		mAlarmsPopUpMenu.setSelection(iMenuIndex);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "setAlarmMins()", ex);
		}
	}
	
	/**
	 * Walks the options while the wanted value is larger than the option reached, stopping on an
	 * exact match. With options -1, 0, 5, 10, 15, a value of 10 stops at index 3; a value of 20 is
	 * not matched, so onCustomAlarm appends it and the second search returns the new index.
	 */
	private int alarmTimeToMenuIndex(long lAlarmTime)
	{
		int iResult;
		
		int iOptionCount = mAlarmOptions.size();
		long lCurrentAlarm = mAlarmOptions.get(0).Minutes;

		for (iResult = 0; iResult < iOptionCount && lAlarmTime > lCurrentAlarm; iResult++)
		{
			lCurrentAlarm = mAlarmOptions.get(iResult).Minutes;

			if (lCurrentAlarm == lAlarmTime)
				break;
		}

		if (lCurrentAlarm != lAlarmTime)
		{
			onCustomAlarm((int) lAlarmTime);
			iOptionCount = mAlarmOptions.size();
			for (int i = 0; i < iOptionCount; i++)
			{
				if (mAlarmOptions.get(i).Minutes == lAlarmTime)
					return i;
			}
		}
		
		return iResult;
	}
	
	@Override
	public boolean isTempRecord()
	{
		boolean bResult = super.isTempRecord();
		// Imported events count as temporary too.
		if (m_bIsVCal == true)
			bResult = true;
		
		return bResult;
	}
	
	@Override
	protected void onCancel()
	{
		try
		{
			// A temporary record is deleted from the database when editing is cancelled.
			if (isTempRecord() == true && App.DB != null)
				App.DB.deleteEvent(mMasterId);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "onCancel failed", ex);
		}
		
		super.onCancel();
	}

	@Override
	protected void onDelete()
	{
		super.onDelete();
        
		// Templates are deleted without a prompt.
		if (m_bIsTemplate == true)
		{
			App.DB.deleteTemplate(m_lRecordID);
			finish();
			
			return;
		}
		
		try
		{
	    	// Only an event with a master row asks for confirmation; the edit type then picks how
	    	// much is deleted.
	    	if ((m_lRecordID >= 0)&&(mMasterId > 0))
	    	{
                String currentEventText = m_sSubject;
                
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.Delete);
				String sMessage = getString(R.string.confirm_delete_item);
				sMessage = Utility.getString(sMessage, currentEventText);
				builder.setMessage(sMessage);
				builder.setNegativeButton(R.string.No, null);
				builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
		    	{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
				        if (m_iEditType == EDITTYPE_RECORD)
				        {
				        	App.deleteEvent(mMasterId, m_lRecordID, getContext());
				        }
				        else if (m_iEditType == EDITTYPE_INSTANCE)
				        {
				        	if (m_lParentId != 0)
				        	{
				        		// The instance has a record of its own
				        		App.deleteEvent(mMasterId, m_lRecordID, getContext());
				        	}
				        	else
				        	{
				        		// Otherwise only this occurrence is taken out of the master's
				        		// series, identified by its start time.
				        		App.deleteEventInstance(mMasterId, mStartDate.getTime(), getContext());
				        	}
				        }
				        else if (m_iEditType == EDITTYPE_ALLINSTANCES)
				        {
				        	App.deleteEventRecurring(mMasterId, getContext());
				        }
				        else if (m_iEditType == EDITTYPE_FUTUREINSTANCES)
				        {
				        	App.deleteEventRecurringFuture(mMasterId, m_lOriginalStartDate, getContext());
				        }

			        	AlarmDatabase.logAlarm(TAG, "startSetNextAlarm() called (deleted event)");
			        	EventAlarm.dismissNotificationMgr(getContext(), (App.AlarmDB != null) ? App.AlarmDB.getAlarmIDByInternalEventID(m_lRecordID) : 0L);
		                DejaLink.startSetNextAlarm(getContext());
		                // saveRecord returns early on -10, so the deleted record is not written
		                // back.
		                m_iResultCode = -10;
		                onUserDeletedRecord(2, mMasterId);
		            	finish();
					}
				});
				
				builder.show();
	    	}
	    }
		catch (Exception ex)
		{
			Log.e(TAG, "onDelete failed", ex);
		}
	}

	/**
	 * Reacts to the all-day checkbox: it resets the zones, hides or shows the time buttons,
	 * normalizes the dates, defaults busy status on a real change, toggles the zone row and
	 * switches the alarm mode.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		Log.d(TAG, "onCheckedChanged() START");
		
		if (buttonView != null)
		{
			try
			{
				// Forced so that both zones match the new state: UTC when all-day, the device zone
				// when timed.
				verifyRRuleTZ(true);
				
				if (isChecked == true)
				{
					if (mStartTime_Button != null && mEndTime_Button != null)
					{
						mStartTime_Button.setVisibility(View.GONE);
						mEndTime_Button.setVisibility(View.GONE);
					}

					if (isChecked == true && mStartDate != null && mEndDate != null)
					{
						// Both dates are set to 12:00 local and then passed through
						// verifyUntimedDateInUTC before the buttons are refreshed.
						mStartDate.setHours(12);
						mEndDate.setHours(12);
						
						mStartDate.setTime(Utility.verifyUntimedDateInUTC(mStartDate.getTime()));
						mEndDate.setTime(Utility.verifyUntimedDateInUTC(mEndDate.getTime()));
		
						updateStartDateTime();
						updateEndDateTime();
					}
					
					// Busy status resets to free (0) only on a real change. During a load
					// m_bAllday already matches the checkbox, so loading keeps the stored status.
					if (m_bAllday != isChecked)
						Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 0);
					
					findViewById(R.id.LinearLayoutTimeZone).setVisibility(View.GONE);
				}
				else
				{
					if (mStartTime_Button != null && mEndTime_Button != null)
					{
						mStartTime_Button.setVisibility(View.VISIBLE);
						mEndTime_Button.setVisibility(View.VISIBLE);
					}
					
					if (m_bAllday != isChecked)
						Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 2);
					
					findViewById(R.id.LinearLayoutTimeZone).setVisibility(View.VISIBLE);
				}
				
				m_bAllday = isChecked;
				
				if (findViewById(R.id.LinearLayoutTimeZone).getVisibility() == View.GONE)
					findViewById(R.id.LinearLayoutTimeZone).setVisibility((isChecked == false) ? View.VISIBLE : View.GONE);
				
				// All-day events use the absolute alarm and timed events the lead-time spinner.
				setAlarmMode(m_bAllday ? ALARM_MODE_DATETIME : ALARM_MODE_MINUTES);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "onCheckedChanged()", ex);
			}
		}
		
		Log.d(TAG, "onCheckedChanged() END");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);

			// For request code 588202, with the location-linked-contacts preference on and the
			// location still empty, the location is filled from the returned contact's address.
			if (requestCode == 588202 && App.getPrefBool("locationLinkedContacts") == true)
			{
		        final int iLocationLength = mLocationEditText.getText().toString().length();
		        if (resultCode == RESULT_OK && iLocationLength == 0)
		        {
			        long lAddressId = data.getLongExtra("extraContactID", 0);
			        Cursor cContact = null;
			        if (App.DB != null)
			        	cContact = App.DB.getContact(lAddressId);
			        
			        if (cContact != null)
				    {
				        if (cContact.moveToFirst())
				        {
				            // Contact columns 71, 53, 68 and 74 hold street, city, state and zip.
				            // Nothing is written when the street is empty.
				            String sStreet = cContact.getString(71);
				            String sCity = cContact.getString(53);
				            String sState = cContact.getString(68);
				            String sZip = cContact.getString(74);
				            
				            if (sStreet != null && sStreet.length() > 0)
				            {
				            	// Joined as "street, city, state zip".
				            	String sAddress = sStreet + ", " + sCity + ", " + sState + " " + sZip;
				            	mLocationEditText.setText(sAddress);
				            }
				        }
				        
				        cContact.close();
				    }
		        }
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "onActivityResult()", ex);
		}
	}

	/**
	 * Shows the pattern rows for a type id: none for 0; interval, end and weekdays for 2; week
	 * number plus interval and end for 3 and 5; interval and end for the others.
	 */
	protected void showRecurrence(int iRecurrenceType)
	{
		boolean bShowInterval = false;
		boolean bShowEndDate = false;
		boolean bShowDayOfWeek = false;
		boolean bShowWeekNumber = false;
		
		switch (iRecurrenceType)
		{
			case 0: // Never
				break;
	    	case 2: // Weekly
	    	{
	    		bShowInterval = true;
	    		bShowEndDate = true;
	    		bShowDayOfWeek = true;
	    		break;
	    	}
	    	case 5: // yearly by day
	    	case 3: // monthly by day
	    		bShowWeekNumber = true;
	    		// fall through
	    	default:
	    	{
	    		bShowInterval = true;
	    		bShowEndDate = true;
	    		break;
	    	}
	    }
		
		m_cLinearLayoutInterval.setVisibility((bShowInterval == true) ? View.VISIBLE : View.GONE);
		m_cLinearLayoutRecurrenceEnd.setVisibility((bShowEndDate == true) ? View.VISIBLE : View.GONE);
		m_cLinearLayoutRecurrenceDayOfWeek.setVisibility((bShowDayOfWeek == true) ? View.VISIBLE : View.GONE);
		findViewById(R.id.LinearLayoutWeekNumber).setVisibility((bShowWeekNumber == true) ? View.VISIBLE : View.GONE);
	}
	
	protected void onChangeRecurrence(int iRecTypeSelected)
	{
        // An empty interval becomes 1, and when neither end choice is checked, never is chosen.
        if (m_cEditInterval.getText().toString().length() == 0)
        	m_cEditInterval.setText("1");
        	
        if (m_cRadioRecurrenceEndNever.isChecked() == false && m_cRadioRecurrenceEndDate.isChecked() == false)
        	m_cRadioRecurrenceEndNever.setChecked(true);
        
        // Then the end date, weekday label and visible rows are refreshed for the new type.
        updateRecurrenceEndTime(iRecTypeSelected);

    	updateDayOfWeek();
    	
    	showRecurrence(iRecTypeSelected);
	}
	
	/**
	 * Keeps the recurrence end valid and labels the interval unit. An end that is unset or before
	 * the event end's day is replaced by that day plus a span by type: 7 days for daily, 1 month
	 * for weekly, 1 year for monthly, 5 years for yearly.
	 */
	protected void updateRecurrenceEndTime(int iRecTypeSelected)
	{
    	if (iRecTypeSelected == 0)
    		return;
    	
    	Calendar cUTCTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    	Calendar cCal = Calendar.getInstance();
    	if (mEndDate == null)
    		mEndDate = new Date();
    	cCal.setTime(mEndDate);
		// The end's local date fields are placed at midnight UTC, the form in which the recurrence
		// end is stored.
		cUTCTime.set(cCal.get(Calendar.YEAR), cCal.get(Calendar.MONTH), cCal.get(Calendar.DATE), 0, 0, 0);
		cUTCTime.set(Calendar.MILLISECOND, 0);
		long lMinimumDate = cUTCTime.getTimeInMillis(); // midnight

		// Check if we need to set the date to the end date so it is initially something valid
    	if (m_lRecurrenceEndDate == 0 || m_lRecurrenceEndDate < lMinimumDate)
    	{
    		m_lRecurrenceEndDate = Utility.DateToGMT(mEndDate.getTime());
    		int iType = iRecTypeSelected;
    		if (iType == 0)
    			iType = (int)((RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem()).m_lID;

    		cUTCTime.setTimeInMillis(m_lRecurrenceEndDate);
    		cUTCTime.set(Calendar.HOUR_OF_DAY, 0);
    		cUTCTime.set(Calendar.MINUTE, 0);
    		cUTCTime.set(Calendar.SECOND, 0);
    		cUTCTime.set(Calendar.MILLISECOND, 0);
    		
			switch (iType)
			{
	    	case 1: // Daily
	    		cUTCTime.add(Calendar.DATE, 7);
	    		break;
	    	case 2: // Weekly
	    		cUTCTime.add(Calendar.MONTH, 1);
	    		break;
	    	case 3: // Monthly
	    	case 4:
	    		cUTCTime.add(Calendar.YEAR, 1);
	    		break;
	    	case 5: // Yearly
	    	case 6:
	    		cUTCTime.add(Calendar.YEAR, 5);
	    		break;
    		}

    		m_lRecurrenceEndDate = cUTCTime.getTimeInMillis();
    	}
		
		// The end is always labelled with the UTC format, since it is held at UTC midnight.
		m_cButtonRecurrenceEndDate.setText(mEventDateFormatUTC.format(new Date(m_lRecurrenceEndDate)));
		
		switch (iRecTypeSelected)
		{
	    	case 1: // Daily
	    		m_cTextInterval.setText(R.string.days);
	    		break;
	    	case 2: // Weekly
	    		m_cTextInterval.setText(R.string.weeks);
	    		break;
	    	case 3: // monthly
	    	case 4:
	    		m_cTextInterval.setText(R.string.months);
	    		break;
	    	case 5: // yearly
	    	case 6:
	    		m_cTextInterval.setText(R.string.Recur_every_years);
	    		break;
	    }
	}
	
	/**
	 * Moves start and end forward a day at a time until the start lands on a checked weekday; a 0
	 * argument means use the checked days. A Wednesday start (flag 8) with Monday and Friday
	 * checked (2 | 32 = 34) steps through Thursday (16) to Friday, two days later, with the
	 * duration unchanged.
	 */
	protected void moveStartDateToDOW(int dayOfWeek)
	{
		Calendar cDateCal = Calendar.getInstance();
		Calendar cTimeCal = Calendar.getInstance();
		int iNewDayOfWeek = dayOfWeek;
		
		if (iNewDayOfWeek == 0 && m_cRecurrenceDaysOfWeek != null)
		{
			int iDayCount = m_cRecurrenceDaysOfWeek.length;
			for (int i = 0; i < iDayCount; i++)
			{
				if (m_cRecurrenceDaysOfWeek[i].m_bChecked == true)
					iNewDayOfWeek |= m_cRecurrenceDaysOfWeek[i].m_lID;
			}
		}
	
		// All-day dates are held at UTC times, so their weekday is taken in UTC.
		if (mAllDay_CheckBox.isChecked() == true)
		{
			cDateCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			cTimeCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		// Without dates or checked days there is nothing to move.
		if (mStartDate == null || mEndDate == null || iNewDayOfWeek == 0)
			return;
		
		cDateCal.setTime(mStartDate);
		cTimeCal.setTime(mEndDate);
		
		// Move the start and end forward until the start falls on a selected day of week
		int iCurrDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(cDateCal.get(Calendar.DAY_OF_WEEK));
		while ((iCurrDayOfWeek & iNewDayOfWeek) != iCurrDayOfWeek)
		{
			cDateCal.add(Calendar.DATE, 1);
			cTimeCal.add(Calendar.DATE, 1);
			iCurrDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(cDateCal.get(Calendar.DAY_OF_WEEK));
		}
		
		mStartDate = cDateCal.getTime();
		mEndDate = cTimeCal.getTime();
		 
		updateStartDateTime();
	    updateEndDateTime();
	}

	/**
	 * Marks the start's weekday, taken in the rule zone, as checked and active, then labels the
	 * button with the checked day names. The full weekday name of the start is used when none is
	 * checked.
	 */
	protected void updateDayOfWeek()
	{
		String sItems = "";
		
		SimpleDateFormat cDateFormat = new SimpleDateFormat("EEEE");
		// An empty rule zone becomes UTC here.
		if (m_sRRuleTZ == null || m_sRRuleTZ.length() == 0)
			m_sRRuleTZ = "UTC";
		
		Calendar cCalRecurrenceTZ = Calendar.getInstance(TimeZone.getTimeZone(m_sRRuleTZ));
		if (mStartDate != null)
		{
			cCalRecurrenceTZ.setTime(mStartDate);
			
			// Check the start date's day of week and list the checked days on the button
			int iDOW = RecurringHelper.convertCalendarDayOfWeek(cCalRecurrenceTZ.get(Calendar.DAY_OF_WEEK));
			if (m_cRecurrenceDaysOfWeek != null)
			{
				int iDayCount = m_cRecurrenceDaysOfWeek.length;
				for (int i = 0; i < iDayCount; i++)
				{
					if (m_cRecurrenceDaysOfWeek[i].m_lID == iDOW)
					{
						m_cRecurrenceDaysOfWeek[i].m_bChecked = true;
						m_cRecurrenceDaysOfWeek[i].m_bActive = true;
					}
					if (m_cRecurrenceDaysOfWeek[i].m_bChecked == true)
					{
						if (sItems.length() > 0)
							sItems += ", ";
						sItems += m_cRecurrenceDaysOfWeek[i].m_sLabel;
					}
				}
			}
		
			if (sItems.length() == 0)
				sItems = cDateFormat.format(mStartDate);
			m_cButtonRecurrenceDayOfWeek.setText(sItems);
		}
	}

	// Returns a sum of all days flags, indicating which days should be included
	// in the recurrence pattern
	protected int getDayOfWeek()
	{
		int iResult = 0;
		
		if (m_cRecurrenceDaysOfWeek != null)
		{
			// updateDayOfWeek runs first so the start's own weekday is in the mask; Monday and
			// Wednesday checked give 2 | 8 = 10.
			updateDayOfWeek();
			
			int iDayCount = m_cRecurrenceDaysOfWeek.length;
			for (int i = 0; i < iDayCount; i++)
			{
				if (m_cRecurrenceDaysOfWeek[i].m_bChecked == true)
					iResult |= m_cRecurrenceDaysOfWeek[i].m_lID;
			}
		}
		
		return iResult;
	}

	/**
	 * Parses a rule with the current start, exceptions and custom dates, and pushes it into the
	 * recurrence controls. It does nothing without a start date.
	 */
	protected void loadRRule(String sRRule)
	{
		if (mStartDate == null)
		{
			Log.d(TAG, "loadRRule() failed, invalid start date");
			return;
		}
		
		RecurringHelper cRecurringHelper = new RecurringHelper(sRRule, mStartDate.getTime(), mExceptionsStr, mCustomDatesStr);
		
		int iCount = m_cSpinnerRecurrenceType.getCount();
		for (int i = 0; i < iCount; i++)
		{
			if (((RecurrenceType)m_cSpinnerRecurrenceType.getItemAtPosition(i)).m_lID == cRecurringHelper.m_iRecurrenceType)
			{
				m_cSpinnerRecurrenceType.setSelection(i);
				break;
			}
		}

		// Weekly patterns replace the checked weekdays with the rule's mask.
		if (cRecurringHelper.m_iRecurrenceType == 2) // Weekly
		{
			iCount = m_cRecurrenceDaysOfWeek.length;
			for (int i = 0; i < iCount; i++)
			{
				if ((cRecurringHelper.m_iDayOfWeek & m_cRecurrenceDaysOfWeek[i].m_lID) != 0)
				{
					m_cRecurrenceDaysOfWeek[i].m_bChecked = true;
					m_cRecurrenceDaysOfWeek[i].m_bActive = true;
				}
				else
				{
					m_cRecurrenceDaysOfWeek[i].m_bChecked = false;
					m_cRecurrenceDaysOfWeek[i].m_bActive = false;
				}
			}
		}
		
		if (cRecurringHelper.m_iRecurrenceType == 7) // Custom
			m_bIsCustomRecurring = true;
		else
			m_bIsCustomRecurring = false;
		
		m_cEditInterval.setText(Integer.toString(cRecurringHelper.m_iInterval));
        
		m_lRecurrenceEndDate = cRecurringHelper.m_lRecurrenceEndDate;
		// -1 from the helper means no end date.
		if (cRecurringHelper.m_lRecurrenceEndDate == -1)
			m_cRadioRecurrenceEndNever.setChecked(true);
		else
			m_cRadioRecurrenceEndDate.setChecked(true);

		// Refreshes the end date label, interval unit and visible rows for the loaded type.
		onChangeRecurrence(cRecurringHelper.m_iRecurrenceType);
	}
	
	/**
	 * Builds the rule from the recurrence controls; type 0 gives an empty string. A missing start
	 * is set to now first.
	 */
	protected String calculateRRule()
	{
        String sRRule = "";
        int iRecurrenceTypeID = 0;
        
        if (m_sRRuleTZ == null || m_sRRuleTZ.length() == 0)
        {
	        if (mAllDay_CheckBox.isChecked() == true)
	        	m_sRRuleTZ = "UTC";
	        else
	        	m_sRRuleTZ = TimeZone.getDefault().getID();
        }
        
        Calendar cCalRecurrenceTZ = Calendar.getInstance(TimeZone.getTimeZone(m_sRRuleTZ));
        if (mStartDate == null)
        	mStartDate = new Date(System.currentTimeMillis());
    	cCalRecurrenceTZ.setTimeInMillis(mStartDate.getTime());
    	
    	iRecurrenceTypeID = (int)((RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem()).m_lID;
        if (iRecurrenceTypeID != 0)
        {
	    	int iInterval = 1;
	    	try
	    	{
	    		// An interval below 1, or text that is not a number, becomes 1.
	    		iInterval = Integer.parseInt(m_cEditInterval.getText().toString());
	    		if (iInterval < 1)
	    			iInterval = 1;
	    	}
	    	catch (NumberFormatException ex)
	    	{
	    		Log.e(TAG, "calculateRRule()", ex);
	    		iInterval = 1;
	    	}
        	
        	int iDayOfWeek = getDayOfWeek();
        	// The end-never choice passes -1; otherwise the stored UTC midnight end is used.
        	long lRecurrenceEndDate = (m_cRadioRecurrenceEndNever.isChecked() == true) ? -1 : m_lRecurrenceEndDate;
        	// Week number id from the spinner: 1 to 4, or -1 for last.
        	int iWeekFlags = (int)((Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem()).m_lId;
		    	
        	RecurringHelper cRecurringHelper = new RecurringHelper(iRecurrenceTypeID, mStartDate.getTime(), lRecurrenceEndDate, iInterval, iDayOfWeek, iWeekFlags, mExceptionsStr);
	        sRRule = cRecurringHelper.toRRule();
        }
        
	    return sRRule;
	}
	
	/**
	 * Decides m_iEditType while it is unknown, in order: a parent other than the master gives
	 * instance, no rule gives a plain record, a temporary record gives the whole series. Failing
	 * these, a non-blank rule opens the prompt whose answer sets the type and reloads.
	 */
	protected void verifyEditType()
	{
		if (m_iEditType == EDITTYPE_UNKNOWN)
		{
			if (m_lParentId != mMasterId && m_lParentId != 0)
			{
				m_iEditType = EDITTYPE_INSTANCE;
			}
			if (m_iEditType == EDITTYPE_UNKNOWN)
			{
				if (mRRule == null || mRRule.length() == 0)
				{
					m_iEditType = EDITTYPE_RECORD;
				}
			}
			if (m_iEditType == EDITTYPE_UNKNOWN && m_bTempRecord == true)
			{
				m_iEditType = EDITTYPE_ALLINSTANCES;
			}
		    if (m_iEditType == EDITTYPE_UNKNOWN)
	    	{
				if (mRRule != null && mRRule.trim().length() > 0)
					showDialog(RECURRING_EDIT_PROMPT_DIALOG_ID);
	    	}
		}
	}
	
	@Override
	public void finish()
	{
		super.finish();
		
        // After finishing with result OK and the invite box ticked, the master id is passed to
        // sendVCal.
        if (m_iResultCode == RESULT_OK && m_cCheckSendInvite != null)
        {
        	if (m_cCheckSendInvite.isChecked() == true)
			{
				sendVCal(mMasterId);
			}
        }
	}

	@Override
	protected void saveResult(int resultCode)
	{
		// Set up the activity result.
		Intent mIntent = new Intent();
		// The result carries the master id as "autoid" and the internal instance id as "_id".
		m_iResultCode = resultCode;

		// Save the autoId and selected _id
		final long lAutoId = mMasterId;
		mIntent.putExtra("autoid", lAutoId);
		mIntent.putExtra("_id", m_lRecordID);
		setResult(m_iResultCode, mIntent);
	}
	
	// Moves a timed value to noon UTC of its local date, unless it is already at midnight UTC
	protected long makeAlldayUTC(long lDate)
	{
		Calendar cCalLocal = Calendar.getInstance();
		Calendar cCalUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cCalLocal.setTimeInMillis(lDate);
		cCalUTC.setTimeInMillis(lDate);
		// Example: in a UTC+2 device zone a 15:30 local value is 13:30 UTC, so it becomes 12:00
		// UTC on the same local date. A value already at 00:00 UTC is returned unchanged.
		if (cCalUTC.get(Calendar.HOUR_OF_DAY) != 0 || cCalUTC.get(Calendar.MINUTE) != 0)
		{
			cCalUTC.set(cCalLocal.get(Calendar.YEAR), cCalLocal.get(Calendar.MONTH), cCalLocal.get(Calendar.DATE), 12, 0, 0);
			lDate = cCalUTC.getTimeInMillis();
		}
		return lDate;
	}
	
	@Override
	public long getAddDate()
	{
		return 0;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	protected int getRecordType()
	{
		// 2 is the event type code used here for attachments, category sync checks and change
		// notices.
		return 2;
	}
	
	//-------------------------------------------------------------------------
	
	static public class BusyStatus extends Utility.SpinnerItem
	{
		public BusyStatus(String sName, long lID)
		{
			super(sName, lID);
		}
		
		/**
		 * Ids 0 to 4, from free to working elsewhere; cursorToUI and onCheckedChanged pick 0 and 2
		 * as defaults.
		 */
		static public BusyStatus[] getAll(Context cContext)
		{
			ArrayList<BusyStatus> cArray = new ArrayList<BusyStatus>();

			cArray.add(new BusyStatus(cContext.getString(R.string.status_free), 0));
			cArray.add(new BusyStatus(cContext.getString(R.string.status_tentative), 1));
			cArray.add(new BusyStatus(cContext.getString(R.string.status_busy), 2));
			cArray.add(new BusyStatus(cContext.getString(R.string.status_outofoffice), 3));
			cArray.add(new BusyStatus(cContext.getString(R.string.status_working_elsewhere), 4));
			
			return cArray.toArray(new BusyStatus[cArray.size()]);
		}
	}

	//-------------------------------------------------------------------------
	
	static public class ActivityTypeSpinnerItem extends Utility.SpinnerItem
	{
		public ActivityTypeSpinnerItem(String sName, long lID)
		{
			super(sName, lID);
		}
		
		/**
		 * Reads the activity types for the current UI mode, sorted by name, as name and id pairs;
		 * without a cursor the array is empty.
		 */
		static public ActivityTypeSpinnerItem[] getAll(Context cContext)
		{
			ArrayList<ActivityTypeSpinnerItem> cArray = new ArrayList<ActivityTypeSpinnerItem>();
			
			Cursor cRecords = null;
			String[] sFields = new String[2];
			sFields[0] = "name";
			sFields[1] = "_id";
			
			ArrayList<String> aFilterArgs = new ArrayList<String>();
			String sFilter = "uiMode=?";
			aFilterArgs.add(Integer.toString(App.getUIMode()));
			
			String sSortOrder = "name ASC";
			cRecords = ActivityTypes.Instance.getRecords(sFields, sFilter, aFilterArgs.toArray(new String[aFilterArgs.size()]), sSortOrder);
			if (cRecords != null)
			{
				for (boolean bMove = cRecords.moveToFirst(); bMove == true; bMove = cRecords.moveToNext())
				{
					cArray.add( new ActivityTypeSpinnerItem(cRecords.getString(0), cRecords.getLong(1)) );
				}
				cRecords.close();
			}
			
			return cArray.toArray(new ActivityTypeSpinnerItem[cArray.size()]);
		}
	}	
	
	//-------------------------------------------------------------------------
	
    private class AlarmOption
    {
        public String Name = null;
        /**
         * Lead time in minutes; -2 marks the custom entry.
         */
        public int Minutes = 0;

		public AlarmOption()
		{}
		
		public AlarmOption(String sName, int iMinutes)
		{
			Name = sName;
			Minutes = iMinutes;
		}
		
        @Override
        public String toString()
        {
            return Name;
        }
    }
    
	//-------------------------------------------------------------------------
	
    public static class RecurrenceType extends GenericOptionList.GenericOption
	{
		public RecurrenceType(int iID, String sListText)
		{
			super(iID, sListText);
		}
		
		static public RecurrenceType[] getAll(Context cContext)
		{
			// Positions equal ids 0 to 6, so spinner position and type id agree; the custom type 7
			// is not offered.
			RecurrenceType[] cReminderOptions = new RecurrenceType[7];
			cReminderOptions[0] = new RecurrenceType(0, cContext.getString(R.string.Never));
			cReminderOptions[1] = new RecurrenceType(1, cContext.getString(R.string.Recur_Day));
			cReminderOptions[2] = new RecurrenceType(2, cContext.getString(R.string.Recur_Week));
			cReminderOptions[3] = new RecurrenceType(3, cContext.getString(R.string.Recur_MonthByDay));
			cReminderOptions[4] = new RecurrenceType(4, cContext.getString(R.string.Recur_MonthByDate));
			cReminderOptions[5] = new RecurrenceType(5, cContext.getString(R.string.Recur_YearByDay));
			cReminderOptions[6] = new RecurrenceType(6, cContext.getString(R.string.Recur_YearByDate));
			
			return cReminderOptions;
		}		
	}

	//-------------------------------------------------------------------------
	
    public static class RecurrenceDayOfWeek extends GenericOptionList.GenericOption 
	{
		public RecurrenceDayOfWeek(int iID, String sListText)
		{
			super(iID, sListText);
		}
		
		static public RecurrenceDayOfWeek[] getAll(Context cContext)
		{
			RecurrenceDayOfWeek[] cReminderOptions = new RecurrenceDayOfWeek[7];
			
			Calendar cCal = Calendar.getInstance();
			// Localized weekday names come from a calendar set to each weekday in turn, each
			// paired with the bit flag used in day masks.
			int iDayOfWeek = Calendar.SUNDAY;
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE");
			
			// Day flags: Sunday = 1 ... Saturday = 64
			cCal.set(Calendar.DAY_OF_WEEK, iDayOfWeek);
			cReminderOptions[0] = new RecurrenceDayOfWeek(1, simpleDateformat.format(cCal.getTime()));
			
			cCal.set(Calendar.DAY_OF_WEEK, ++iDayOfWeek);
			cReminderOptions[1] = new RecurrenceDayOfWeek(2, simpleDateformat.format(cCal.getTime()));
			cCal.set(Calendar.DAY_OF_WEEK, ++iDayOfWeek);
			cReminderOptions[2] = new RecurrenceDayOfWeek(4, simpleDateformat.format(cCal.getTime()));
			cCal.set(Calendar.DAY_OF_WEEK, ++iDayOfWeek);
			cReminderOptions[3] = new RecurrenceDayOfWeek(8, simpleDateformat.format(cCal.getTime()));
			cCal.set(Calendar.DAY_OF_WEEK, ++iDayOfWeek);
			cReminderOptions[4] = new RecurrenceDayOfWeek(16, simpleDateformat.format(cCal.getTime()));
			cCal.set(Calendar.DAY_OF_WEEK, ++iDayOfWeek);
			cReminderOptions[5] = new RecurrenceDayOfWeek(32, simpleDateformat.format(cCal.getTime()));
			cCal.set(Calendar.DAY_OF_WEEK, ++iDayOfWeek);
			cReminderOptions[6] = new RecurrenceDayOfWeek(64, simpleDateformat.format(cCal.getTime()));
			
			return cReminderOptions;
		}		
	}
	
	//-------------------------------------------------------------------------
	
	class OnDateListener implements View.OnClickListener
	{
		private int mDialogId = 0;
		
		OnDateListener(int iDialogId)
		{
			mDialogId = iDialogId;
		}

		/**
		 * Remembers which date button was pressed and opens the combined date picker.
		 */
		@Override
		public void onClick(View v)
		{
			m_iDateDialogId = mDialogId;
			showDialog(START_END_DATE_DIALOG_ID);
		}
	}
	
	//-------------------------------------------------------------------------
	
	class StcDateSetListener implements DatePickerDialog.OnDateSetListener
	{
		private int mDialogId = 0;
		private long mDateDelta = 0;
		
		/**
		 * Records which date is edited and the current duration, which onDateSet uses to keep
		 * start and end apart.
		 */
		public void setDialogId(int iDialogId)
		{
			mDialogId = iDialogId;
			mDateDelta = mEndDate.getTime() - mStartDate.getTime();
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			// A new start moves the end by the kept duration; an end moved before the start pulls
			// the start back by the duration; the recurrence case stores UTC midnight.
			switch (mDialogId)
		    {
		    case START_DATE_DIALOG_ID:
		    	mStartDate.setYear(year - 1900);
				mStartDate.setMonth(month);
				mStartDate.setDate(day);
				updateStartDateTime();
		    	
		    	// When changing the date keep the difference in time
		    	if (mDateDelta > 0) 
		    	{
		    		long milliSeconds = mStartDate.getTime() + mDateDelta;
		    		mEndDate.setTime(milliSeconds);
		    		updateEndDateTime();
		    	}
		    	break;
		    case END_DATE_DIALOG_ID:
		    	mEndDate.setYear(year - 1900);
		    	mEndDate.setMonth(month);
		    	mEndDate.setDate(day);
				
				// If the enddate is before the startdate
		    	if (mEndDate.getTime() < mStartDate.getTime())
		    	{
					mStartDate.setTime(mEndDate.getTime() - mDateDelta);
					updateStartDateTime();
		    	}
				
				updateEndDateTime();
				break;
		    case RECURRENCE_ENDDATE_DIALOG_ID:
		        {
			        Calendar cCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			        cCal.set(year, month, day, 0, 0, 0);
			        cCal.set(Calendar.MILLISECOND, 0);
					m_lRecurrenceEndDate = cCal.getTimeInMillis();
					updateRecurrenceEndTime(getRecurrenceType());
					m_cRadioRecurrenceEndDate.setChecked(true);
		        }
				break;
		    }	
			
	    	// The duration is recomputed after each change for the next pick.
	    	mDateDelta = mEndDate.getTime() - mStartDate.getTime();
		}
	}

	//-------------------------------------------------------------------------

	class OnTimeListener implements View.OnClickListener
	{
		private int mDialogId = 0;
		
		OnTimeListener(int iDialogId)
		{
			mDialogId = iDialogId;
		}

		@Override
		public void onClick(View v)
		{
			// Remembers which time button was pressed and opens the combined date-time picker.
			m_iDateDialogId = mDialogId;
			showDialog(START_END_DATETIME_DIALOG_ID);
		}
	}
	
	//-------------------------------------------------------------------------
	
	class StcTimeSetListener implements TimePickerDialog.OnTimeSetListener 
	{
		private int mDialogId = 0;
		private long mDateDelta = 0;
		
		public void setDialogId(int iDialogId)
		{
			mDialogId = iDialogId;
			mDateDelta = mEndDate.getTime() - mStartDate.getTime();
		}
		
		@Override
		public void onTimeSet(TimePicker picker, int hourOfDay, int minute)
		{
			// A new start time moves the end by the duration for timed events; an end time before
			// the start pulls the start back by the duration.
			switch (mDialogId)
		    {
	        case START_TIME_DIALOG_ID:
	        	mStartDate.setHours(hourOfDay);
	        	mStartDate.setMinutes(minute);
	        	updateStartDateTime();
	        	
	        	// Keep the duration by moving the end time with the start time
	    		if (mDateDelta > 0 && mAllDay_CheckBox.isChecked() == false)
	    		{
	    			long milliSeconds = mStartDate.getTime() + mDateDelta;
	    			mEndDate.setTime(milliSeconds);
	    			updateEndDateTime();
	    		}
	    		break;
	        case END_TIME_DIALOG_ID:
	        	mEndDate.setHours(hourOfDay);
	        	mEndDate.setMinutes(minute);
	        	// If the end is before the start then move the start
	        	if (mEndDate.getTime() < mStartDate.getTime())
	        	{
	        		mStartDate.setTime(mEndDate.getTime() - mDateDelta);
	        		updateStartDateTime();
	        	}
				updateEndDateTime();
	        	break;
		    }
			
	    	mDateDelta = mEndDate.getTime() - mStartDate.getTime();
		}
	}

	//-------------------------------------------------------------------------
	
	protected void loadAlarmValues()
	{
		// Copies the alarm options, taking each Minutes value from the item id.
		Utility.SpinnerItem[] saAlarmOptions = AlarmOptionsActivity.getAlarmOptions(this);
		mAlarmOptions = new ArrayList<AlarmOption>();
		for (Utility.SpinnerItem item : saAlarmOptions)
			mAlarmOptions.add( new AlarmOption(item.m_sName, (int)item.m_lId) );
	}
	    
	//-------------------------------------------------------------------------
	
    protected void onCustomAlarm(int minutes)
    {
    	// Appends a labelled option for minutes not yet listed and refreshes the spinner.
    	boolean bFound = false;
		int iOptionCount = mAlarmOptions.size();
		for (int i = 0; i < iOptionCount; i++)
		{
			if (mAlarmOptions.get(i).Minutes == minutes)
				bFound = true;
		}
    	
		if (bFound == false)
		{
			String sDuration = Utility.getDuration(getContext(), minutes);
			mAlarmOptions.add( new AlarmOption(sDuration, minutes) );
			mAlarmsAdapter.notifyDataSetChanged();
		}
    }
    
    //-------------------------------------------------------------------------
    
    // Validates that the event duration is not longer than the recurrence interval
    protected boolean validateRecurringPattern(String sRRule, long lStartDate, long lEndDate, boolean bAllday)
    {
    	// Checks that the event is not longer than the gap between occurrences.
    	RecurringHelper cRecurringHelper = new RecurringHelper(sRRule, lStartDate);
    	
    	// An empty rule or a zero date passes without checks.
    	if (sRRule == null || sRRule.length() <= 0 || lStartDate == 0 || lEndDate == 0)
    		return true;

    	Calendar cStartDate = null;
    	if (bAllday == true)
    		cStartDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	else
    		cStartDate = Calendar.getInstance();
    	cStartDate.setTimeInMillis(lStartDate);
    	// Counts the whole days after the first that still begin before the end: a timed event
    	// from 10:00 to 11:00 two days later counts 2. All-day events add one for their first day.
    	cStartDate.add(Calendar.DATE, 1);
    	
    	int iDayDuration = 0;
    	while (cStartDate.getTimeInMillis() < lEndDate)
    	{
    		++iDayDuration;
    		cStartDate.add(Calendar.DATE, 1);
    	}
    	
    	if (bAllday == true)
    		++iDayDuration;
    	
    	if (cRecurringHelper.m_iInterval < 1)
    		cRecurringHelper.m_iInterval = 1;
    	
    	// Limits by type: interval days for daily, 7 times the interval for weekly, 30 times for
    	// monthly, 365 times for yearly. A 2-day event on a daily rule with interval 1 fails.
    	switch (cRecurringHelper.m_iRecurrenceType)
    	{
    	case 1: // Daily
    		if (iDayDuration > cRecurringHelper.m_iInterval)
    			return false;
    		break;
    	case 2: // Weekly
    		if (iDayDuration > cRecurringHelper.m_iInterval * 7)
    			return false;
    		break;
    	case 3: // Monthly
    	case 4:
    		if (iDayDuration > cRecurringHelper.m_iInterval * 30)
    			return false;
    		break;
    	case 5: // Yearly
    	case 6:
    		if (iDayDuration > cRecurringHelper.m_iInterval * 365)
    			return false;
    		break;
    	}
    	
    	return true;
    }
    
    //-------------------------------------------------------------------------
    
    protected void verifyRRuleTZ()
    {
    	verifyRRuleTZ(false);
    }

    /**
     * Fills empty zones, or both zones when forced, with UTC for all-day and the device zone for
     * timed events, then shows the event zone in the spinner.
     */
    protected void verifyRRuleTZ(boolean bForce)
    {
    	boolean bAllday = false;
    	if (mAllDay_CheckBox != null)
    		bAllday = mAllDay_CheckBox.isChecked();
    	
    	// Section for m_sRRuleTZ  
        if (m_sRRuleTZ == null || m_sRRuleTZ.length() == 0 || bForce == true)
        {
	        if (bAllday == true)
	        	m_sRRuleTZ = TimeZone.getTimeZone("UTC").getID();
	        else
	        	m_sRRuleTZ = TimeZone.getDefault().getID();
        }

    	// Section for m_sEventTZ
        if (m_sEventTZ == null || m_sEventTZ.length() == 0 || bForce == true)
        {
	        if (bAllday == true)
	        	m_sEventTZ = TimeZone.getTimeZone("UTC").getID();
	        else
	        	m_sEventTZ = TimeZone.getDefault().getID();
        }
        
        // The spinner is set 500 ms later through m_handler, not at once.
        m_handler.postDelayed(new Runnable() 
        {
			@Override
			public void run()
			{
				setTimeZone(m_sEventTZ);
			}
		}, 500);
        
    }

    protected boolean isTimeZoneListLoaded()
    {
    	// Reports whether the zone spinner's adapter has finished loading its list.
    	TimeZoneEntry.TimeZoneSpinnerAdapter cAdapter = (TimeZoneEntry.TimeZoneSpinnerAdapter)m_cSpinnerTimeZone.getAdapter();
    	if (cAdapter == null || cAdapter.isTimeZoneListLoaded() == false)
    		return false;
    	
    	return true;
    }

    protected void setTimeZone(String sTimeZoneID)
    {
    	try
    	{
			// An ID that raises an exception falls back to the device zone.
			setTimeZone(TimeZone.getTimeZone(sTimeZoneID));
    	}
    	catch (Exception ex)
    	{
    		Log.e(TAG, "setTimeZone()", ex);
    		setTimeZone(TimeZone.getDefault());
    	}
    }    
    
    protected void setTimeZone(TimeZone cTimeZone)
    {
    	TimeZoneEntry.setTimeZone(m_cSpinnerTimeZone, cTimeZone);
    } 
    
    //-------------------------------------------------------------------------
    
	protected void setAlarmMode(int iAlarmMode)
	{
		// Minutes mode shows the lead-time row; date-time mode shows the absolute alarm row and
		// refreshes its text.
		m_iAlarmMode = iAlarmMode;
		if (m_iAlarmMode == ALARM_MODE_MINUTES)
		{
			findViewById(R.id.LinearLayoutAlarmMinutes).setVisibility(View.VISIBLE);
			findViewById(R.id.LinearLayoutAlarmDateTime).setVisibility(View.GONE);
		}
		else if (m_iAlarmMode == ALARM_MODE_DATETIME)
		{
			findViewById(R.id.LinearLayoutAlarmMinutes).setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutAlarmDateTime).setVisibility(View.VISIBLE);
			updateAlarmDateTimeString();
		}
	}
	
	protected void updateAlarmDateTimeString()
	{
		// Labels the button with the alarm date and time and enables it only while the absolute
		// alarm is set. Returns early while the formatters do not exist.
		Button buttonAlarm = (Button)findViewById(R.id.event_alarm_datetime);
		if (buttonAlarm == null || mEventDateFormat == null || mEventTimeFormat == null)
			return;
		buttonAlarm.setText(mEventDateFormat.format(m_calAlarmTime) + " " + mEventTimeFormat.format(m_calAlarmTime));
		buttonAlarm.setEnabled(m_bAlarmDateTimeSet);
	}
	
	//-------------------------------------------------------------------------

	protected Utility.SpinnerItem[] getRecurrenceWeekNumbers()
	{
		// Ids 1 to 4, plus -1 for last, are passed by calculateRRule as week flags.
		ArrayList<Utility.SpinnerItem> cArray = new ArrayList<Utility.SpinnerItem>();
		cArray.add(new Utility.SpinnerItem(getString(R.string.first), 1));
		cArray.add(new Utility.SpinnerItem(getString(R.string.second), 2));
		cArray.add(new Utility.SpinnerItem(getString(R.string.third), 3));
		cArray.add(new Utility.SpinnerItem(getString(R.string.fourth), 4));
		cArray.add(new Utility.SpinnerItem(getString(R.string.last), -1));
		
		return cArray.toArray(new Utility.SpinnerItem[cArray.size()]);
	}
	
	/**
	 * Moves the start to the chosen nth weekday of its month, keeping its weekday and time, and
	 * moves the end by the same amount. A helper result below 1 leaves the dates as they are.
	 */
	protected void onRecurrenceWeekNumberChanged()
	{
		Utility.SpinnerItem sItem = (Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem();
		Calendar cCal = Calendar.getInstance();
		
		if (sItem == null)
			return;
		
		try
		{
			long lNewDate = 0;
			long lDelta = 0;
	    	Date dStartDate = mStartDate;
	    	Date dEndDate = mEndDate;
	    	if (dStartDate != null)
	    		lNewDate = dStartDate.getTime();
	    	if (dEndDate != null)
	    		lDelta = dEndDate.getTime() - lNewDate;
	    	
			cCal.setTimeInMillis(lNewDate);
			int iDate = RecurringHelper.getDayOfMonthForNthDayOfWeek(cCal.get(Calendar.YEAR), cCal.get(Calendar.MONTH), cCal.get(Calendar.DAY_OF_WEEK), (int)sItem.m_lId);
			if (iDate >= 1)
			{
				cCal.set(Calendar.DATE, iDate);
				lNewDate = cCal.getTimeInMillis();
				
				long lNewEnd = lNewDate + lDelta;
				if (mStartDate != null)
					mStartDate.setTime(lNewDate); 
				
				if (mEndDate != null)
					mEndDate.setTime(lNewEnd); 
				
				updateStartDateTime();
				updateEndDateTime();
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "onRecurrenceWeekNumberChanged()", ex);
		}
	}

	//-------------------------------------------------------------------------
	
	protected void onAlarmSound()
	{
		// Opens the alarm sound picker at the current sound.
		showAlarmPicker(m_uriAlarmSound, new BaseActivity.ShowAlarmPickerCallback() 
		{
			@Override
			public void onShowAlarmPicker(Uri uri)
			{
				onAlarmPicker(uri);
			}
		});
	}
	
	protected void onAlarmPicker(Uri uri)
	{
		if (uri != null)
		{
			Ringtone ringtone = null;
			String name = null;

			// Default notification or ringtone URIs are stored as null, which means the default
			// sound; other URIs show the ringtone's title. A null result changes nothing.
			if (uri.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0 || uri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0)
			{
				name = getString(R.string.default_alarm);
				uri = null;
			}
			else
			{
				ringtone = RingtoneManager.getRingtone(getContext(), uri);
				if (ringtone != null)
					name = ringtone.getTitle(getContext());
			}
				
			if (name != null)
				m_cButtonAlarmTone.setText(name);
			
			m_uriAlarmSound = uri;
		}
	}
	
	protected String getAlarmText(Uri uriSound)
	{
		// Title of the ringtone, or the default alarm label when the URI is null or cannot be
		// read.
		String sSoundName = getString(R.string.default_alarm);
		if (uriSound != null)
		{
			try
			{
				Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uriSound);
				if (ringtone != null)
					sSoundName = ringtone.getTitle(getContext());
			}
			catch (Exception ex)
			{
				Log.e(TAG, "getAlarmText() Failed to find alarm", ex);
			}
		}
		
		return sSoundName;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public void onLocationResult(int iActivityResult, boolean bChanged, LocationPickerDialog.LocationInfo cLocationInfo)
    {
		// A changed location replaces the stored details, and its text goes into the field.
		if (bChanged == true)
		{
			m_cLocation = cLocationInfo;
			mLocationEditText.setText(m_cLocation.getLocationText());
		}
    }

	@Override
	protected LocationPickerDialog.LocationInfo getLocationInfo(int iActivityResult)
	{
		// The typed text becomes the location name before the details are handed out.
		if (m_cLocation != null && mLocationEditText != null)
			m_cLocation.Name = mLocationEditText.getText().toString();
		
		return m_cLocation;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	protected ContentValues onTemplateValuesLoaded(ContentValues cValues)
	{
	    // Keeps the template's times of day but moves them to the date in EXTRA_STARTTIME, or to
	    // today when no start is passed.
	    Calendar cOriginal = Calendar.getInstance();
	    Calendar cCal = Calendar.getInstance();
	    
	    // We can get a date passed in on the extras, if so use it as the new date that we load in from the template
        Intent cIntent = getIntent();
        if (cIntent != null)
        {
	        long lStartDate = cIntent.getLongExtra(EXTRA_STARTTIME, -1);
	        if (lStartDate >= 0)
	        	cOriginal.setTimeInMillis(lStartDate);
        }
        
        if (cValues.containsKey("startTimestampUTC") == true)
        {
        	cCal.setTimeInMillis(cValues.getAsLong("startTimestampUTC"));
	        cCal.set(Calendar.YEAR, cOriginal.get(Calendar.YEAR));
	        cCal.set(Calendar.MONTH, cOriginal.get(Calendar.MONTH));
	        cCal.set(Calendar.DATE, cOriginal.get(Calendar.DATE));
        	cValues.put("startTimestampUTC", cCal.getTimeInMillis());
        }
        
        if (cValues.containsKey("endTimestampUTC") == true)
        {
        	cCal.setTimeInMillis(cValues.getAsLong("endTimestampUTC"));
	        cCal.set(Calendar.YEAR, cOriginal.get(Calendar.YEAR));
	        cCal.set(Calendar.MONTH, cOriginal.get(Calendar.MONTH));
	        cCal.set(Calendar.DATE, cOriginal.get(Calendar.DATE));
        	cValues.put("endTimestampUTC", cCal.getTimeInMillis());
        }
	        
		return cValues;
	}

	//-------------------------------------------------------------------------
	
	private void onLocalTimeCheckChanged()
	{
		boolean bNewSetting = m_checkLocalTime.isChecked();
        // The choice counts as automatic when it equals what the app would pick for this zone, and
        // as manual otherwise.
        if (App.usePhoneLocalTime(m_sEventTZ) != bNewSetting)
    	{
        	m_bLocalTimeAutomatic = false;
    	}
    	else
    	{
    		m_bLocalTimeAutomatic = true;
    	}

        // Marks a change against the value the form was loaded with.
        if (m_bOldLocalTime != bNewSetting)
        	m_bLocalTimeChanged = true;
        
        // Changing the setting on an existing record makes it manual
        if (m_lRecordID > 0 && m_bLocalTimeChanged == true)
        	m_bLocalTimeAutomatic = false;
        
        // Once set manually (3 or 4) it stays manual
        if (m_iOldLocalTime == 4 || m_iOldLocalTime == 3)
        	m_bLocalTimeAutomatic = false;
	}

	//-------------------------------------------------------------------------
	
	@Override
	protected void onSaveAndSend()
	{
		// Saves first, then sends the master event when a master row exists.
		saveRecord();
        if (mMasterId > 0)
			sendVCal(mMasterId);

		super.onSaveAndSend();
	}
	
    //-------------------------------------------------------------------------

	@Override
	protected boolean hasSaveAndSend()
	{
		return true;
	}

	//-------------------------------------------------------------------------
	
	protected ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> getConflictsForDatePicker(long lDate)
	{
		// Lists busy events on a display day for the picker's conflict markers, clipping parts
		// outside that day to its start and to the next midnight. Returns null while the database
		// is closed.
		if (App.DB == null)
			return null;
		
		ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> cArray = new ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict>();
		
		Calendar cCal = Calendar.getInstance();
		
	    String sProjection[] = InternalEvents.INTERNALEVENTS_FIELDS_JOINED;

		ArrayList<String> aFilterArgs = new ArrayList<String>();
		String sFilter = "displayDay=? AND busyStatus=?";
		aFilterArgs.add(Long.toString(lDate));
		// Only rows with busy status 2 count as conflicts.
		aFilterArgs.add(Integer.toString(2)); // busy
		
	    Cursor cCursor = App.DB.getInternalEvents(sProjection, sFilter, aFilterArgs.toArray(new String[aFilterArgs.size()]), null);
        if (cCursor != null)
        {
            boolean bMove = cCursor.moveToFirst();
	        while (bMove == true)
        	{
	        	ClxDateTimePickerDialog.DateTimePickerConflict cConflict = new ClxDateTimePickerDialog.DateTimePickerConflict();
	        	
	        	// Columns 4 and 5 are start and end, 12 the subject, and 2 the local display day.
	        	cConflict.StartTime = cCursor.getLong(4);
	        	cConflict.EndTime = cCursor.getLong(5); 
	        	cConflict.Subject = cCursor.getString(12); 
	        			 
	        	long lDisplayDayLocal = cCursor.getLong(2);
	        	if (EventViewInfo.isOnSameDay(cConflict.StartTime, lDisplayDayLocal) == false)
	        		cConflict.StartTime = EventViewInfo.getDate(lDisplayDayLocal, 0);
	        	if (EventViewInfo.isOnSameDay(cConflict.EndTime, lDisplayDayLocal) == false)
	        	{
	        		cCal.setTimeInMillis(EventViewInfo.getDate(lDisplayDayLocal, 0));
	        		cCal.add(Calendar.DATE, 1);
	        		cConflict.EndTime = cCal.getTimeInMillis();
	        	}

	        	cArray.add(cConflict);
	        	
	        	bMove = cCursor.moveToNext();
        	}
            cCursor.close();
        }
		
		return cArray;
	}
	
	//-------------------------------------------------------------------------
	
	protected void loadK9Email(String sFilePath)
	{
		// Fills subject, contacts and note from an email file parsed by K9Email; a missing file is
		// only logged.
		if (sFilePath == null || sFilePath.length() == 0)
			return;
		
    	Log.d(TAG, "loadK9Email(" + sFilePath + ")");
    	File cEmailFile = new File(sFilePath);
    	K9Email cEmail = new K9Email();
    	
    	if (cEmailFile.exists() == true)
    	{
    		cEmail.parse(cEmailFile);
    		
    		addContactsFromK9Email(cEmail);
    		
    		if (cEmail.Subject != null && cEmail.Subject.length() > 0)
    		{
    			m_sSubject = cEmail.Subject;
    			mSubjectEditText.setText(m_sSubject, TextView.BufferType.EDITABLE);
    		}
    		
    		String sNote = cEmail.Body;
    		Log.d(TAG, "Email Body:\r\n" + sNote);
    		// The note gets the simplified body, while the full body goes only to the log.
    		mNoteEditText.setText(cEmail.BodySimple, TextView.BufferType.EDITABLE);
    	}
    	else
    	{
    		Log.d(TAG, "loadK9Email() failed, file does not exist");
    	}
	}
	
	//-------------------------------------------------------------------------
	
	protected void onAddLinkToSubject()
	{
		// Puts the returned link text into the subject, at the caret when the field has focus, or
		// at the end after " - ".
		onAddLink(new BaseActivity.AddLinkCallback() 
		{
			@Override
			public void onAddLink(long lId, String sAddLinkText)
			{
		        if (mSubjectEditText == null)
		        	return;
		        
		        // If we found text to add, insert it at the cursor, or append it
		        if (sAddLinkText != null && sAddLinkText.trim().length() != 0)
		        {
		        	int iInsertLoc = -1;
		        	int iCursorLoc = -1;
		        	// The caret position counts only while the field has focus; otherwise the text
		        	// is appended.
		        	if (mSubjectEditText.hasFocus() == true)
		        		iInsertLoc = mSubjectEditText.getSelectionStart();
		        	
		        	String sSubject = mSubjectEditText.getText().toString();
		        	if (sSubject == null)
		        		sSubject = "";
		        	
		        	sSubject = sSubject.trim();
		        	
		        	if (iInsertLoc >= 0 && iInsertLoc > sSubject.length())
		        		iInsertLoc = sSubject.length();
		        	
		        	// A cursor at the end of the subject means append
		        	if (iInsertLoc >= 0 && iInsertLoc == sSubject.length() && sSubject.length() > 0)
		        		iInsertLoc = -1;
		        	
		        	// Append case: "Call" becomes "Call - X", and "Call -" also becomes "Call -
		        	// X".
		        	if (iInsertLoc == -1)
		        	{
		        		if (sSubject.length() > 0)
		        		{	
		        			sSubject += (!sSubject.endsWith("-")) ? " -" : "";
		        			sSubject += " ";
		        		}
		        		sSubject += sAddLinkText;
		        		if (mSubjectEditText.hasFocus() == true)
		        			iCursorLoc = sSubject.length();
		        	}
		        	else
		        	{
		        		if (sSubject.length() > 0)
		        		{
			        		final String from = sSubject;
			        		// Insert case: the text on each side of the caret is trimmed and
			        		// joined with single spaces around the link text, and the caret goes
			        		// after the inserted text.
			        		final String sBefore = from.substring(0, iInsertLoc).trim();
			        		final String sAfter = from.substring(iInsertLoc).trim();
			        		sSubject = sBefore + " " + sAddLinkText + " " + sAfter;
			        		
			        		// Place the cursor after the inserted text
			        		iCursorLoc = (sSubject.substring(0, iInsertLoc).trim() + " " + sAddLinkText).length();
		        		}
		        		else
		        		{
			        		sSubject = sAddLinkText;
			        		
			        		iCursorLoc = sAddLinkText.length();
		        		}
		        	}
		        	
		        	sSubject = sSubject.trim();
		        	
		        	// Keeps the caret inside the final trimmed text.
		        	if (iCursorLoc >= 0 && iCursorLoc >= sSubject.length())
		        		iCursorLoc = sSubject.length();
		        	
		        	mSubjectEditText.setText(sSubject);
		        	if (iCursorLoc >= 0)
		        		mSubjectEditText.setSelection(iCursorLoc);
		        }

			}
		});
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	protected boolean useCardTheme()
	{
		return App.useInterfaceV4OrHigher(getContext());
	}

	//-------------------------------------------------------------------------
	
	@Override
	protected void showTemplateViews(boolean bIsTemplate)
	{
		// Shows the template name row only for templates, and the add-contact button only outside
		// templates when the contactLookupInSubject preference is 1. Templates also hide the date
		// buttons.
		long lContactLookupInSubject = App.getPrefLong("contactLookupInSubject");
		// Not shown for templates
		boolean bAutoLinkContacts = (bIsTemplate == false && lContactLookupInSubject == 1) ?  true : false;
		
		findViewById(R.id.linearLayoutTemplate).setVisibility((bIsTemplate == true) ? View.VISIBLE : View.GONE);
		findViewById(R.id.imageViewAddContactToSubject).setVisibility((bAutoLinkContacts == true) ? View.VISIBLE : View.GONE);
		findViewById(R.id.event_start_date_button).setVisibility((bIsTemplate == true) ? View.GONE : View.VISIBLE);
		findViewById(R.id.event_end_date_button).setVisibility((bIsTemplate == true) ? View.GONE : View.VISIBLE);
		
		if (bIsTemplate == true)
		{
			// The time buttons fill the space left by the hidden date buttons
			findViewById(R.id.event_start_time_button).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			findViewById(R.id.event_end_time_button).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

			((ViewGroup)findViewById(R.id.event_start_time_button).getParent()).updateViewLayout(findViewById(R.id.event_start_time_button), findViewById(R.id.event_start_time_button).getLayoutParams());
			((ViewGroup)findViewById(R.id.event_end_time_button).getParent()).updateViewLayout(findViewById(R.id.event_end_time_button), findViewById(R.id.event_end_time_button).getLayoutParams());
		}
		
		// Not available in Plan Plus
		if (App.isPlanPlus(getContext()) == true)
			findViewById(R.id.imageViewAddContactToSubject).setVisibility(View.GONE);
	}

	@Override
	protected EditText getNoteField()
	{
		return (EditText)findViewById(R.id.event_note);
	}

	@Override
	protected void onMarkPrivate()
	{
		CheckBox checkPrivate = (CheckBox)findViewById(R.id.CheckBoxPrivate);
		if (checkPrivate != null)
			checkPrivate.setChecked(true);
	}
	
	private int getRecurrenceType()
	{
		// Type id of the selected recurrence item, or 0 when nothing is selected.
		if (m_cSpinnerRecurrenceType == null || m_cSpinnerRecurrenceType.getSelectedItem() == null)
			return 0;
		
		return (int)((RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem()).m_lID;
	}
	
	private void restoreActivity()
	{
	}
}
