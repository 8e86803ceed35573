/*
 * Edits one task, or a task template, in an Android form. onCreate reads the intent action to
 * choose between editing an existing id and inserting a new task, and initializeView wires every
 * widget and listener. onResume then calls loadRecord, which fills the form through cursorToUI
 * from the database, from a template, or from defaults for a new record. Due and start dates live
 * in Calendars read at 12:00 UTC, the alarm lives in a device-zone Calendar, and loadRRule and
 * calculateRRule translate the recurrence panel to and from a rule string, while m_bLoading keeps
 * checkbox listeners from opening pickers during programmatic fills. On save,
 * recordToContentValues gathers the form and saveRecord inserts or updates it, splits off one
 * occurrence when asked, completes recurring tasks and reschedules alarms.
 */
package com.zaldanix.clusbsync.activities.tasks;

import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;
import com.zaldanix.clusbsync.helpers.ActivityTypeHelper;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.PriorityStrings;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.activities.settings.PriorityStringList;
import com.zaldanix.clusbsync.dialogs.RecurringEditPromptDialog;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.TaskAlarm;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements OnCheckedChangeListener only for the has-due-date checkbox; every other checkbox and
 * radio button gets its own anonymous listener inside initializeView.
 */
public class TaskActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener
{
	private final static String TAG = "TaskActivity";
	
	/**
	 * Ids passed to showDialog. Android builds each managed dialog once in onCreateDialog and
	 * calls onPrepareDialog before every show, so anything that can change between shows is set in
	 * onPrepareDialog.
	 */
	public static final int START_DATE_DIALOG_ID = 99;
	public static final int DUE_DATE_DIALOG_ID = 100;
	public static final int ALARM_DATE_DIALOG_ID = 101;
	public static final int ALARM_TIME_DIALOG_ID = 102;
	public static final int RECURRENCE_ENDDATE_DIALOG_ID = 103;
	public static final int RECURRENCE_DAYSOFWEEK_DIALOG_ID = 104;
	public static final int RECURRING_EDIT_PROMPT_DIALOG_ID = 105;
	
	/**
	 * Intent extras: a due date in milliseconds applied to new tasks, and a flag that makes
	 * isTempRecord return true, so cancelling the screen deletes the record.
	 */
	public static final String EXTRA_DUE_DATE = "extraDueDate";
	public static final String EXTRA_IMPORTED_FROM_VCAL = "importedFromVCal";
	
	// Request code for PriorityStringList
	public static final int ACTIVITY_PRIORITYSTRINGS = 877661100;
	
	/**
	 * ID of the trailing Edit List entry in an alpha priority list; selecting it opens
	 * PriorityStringList instead of setting a priority.
	 */
	public static final int PRIORITYSTRING_ID_EDITLIST = -1;
		
	/**
	 * Edit modes: UNKNOWN until verifyEditType decides, RECORD for a non-recurring task, INSTANCE
	 * to save one occurrence of a recurring task on its own, ALLINSTANCES for the whole series or
	 * a template.
	 */
	private static final int EDITTYPE_UNKNOWN =0;
	private static final int EDITTYPE_RECORD=1;
	private static final int EDITTYPE_INSTANCE=2;
	private static final int EDITTYPE_ALLINSTANCES=3;	
	
	private AutoCompleteTextView mSubjectEditText = null;
	private CheckBox mCompleted_CheckBox = null;
	private EditText mPercent_Complete = null;
	private ButtonSpinner mSpinnerStatus = null;
	private EditText mNoteEditText = null;
	private TextView mLocationLabel = null;
	private EditText mLocationEditText = null;
	private AutoCompleteTextView mProjectEditText = null;
	
	private CheckBox mHasDueDate_CheckBox = null;
	private CheckBox mHasStartDate_CheckBox = null;
	private Button	mDueDate_Button = null;
	private Button	mStartDate_Button = null;
	
	private CheckBox mHasAlarm_CheckBox = null;
	/**
	 * Due and start dates; null means not set. After setDates they carry the UTC zone, and
	 * getDueDate and getStartDate read them at 12:00 UTC.
	 */
	protected Calendar mCalDueDate = null;
	protected Calendar mCalStartDate = null;
	
	private CheckBox m_checkPrivate = null;
	private StcDateSetListener mDateSetListener = null;

	/**
	 * The UTC formatters show the stored year, month and day of the due, start and recurrence end
	 * dates whatever the device zone; the device-zone formatters show the alarm, which is an
	 * absolute moment.
	 */
	private ClxSimpleDateFormat mDateFormatUTC = null;
	private ClxSimpleDateFormat mTimeFormatUTC = null;
	
	private ClxSimpleDateFormat mDateFormat = null;
	private ClxSimpleDateFormat mTimeFormat = null;
		
	/**
	 * Alarm moment in the device zone; null means no alarm. getAlarmTime reads it with the seconds
	 * dropped.
	 */
	public Calendar	mAlarmTime = null;
	protected Button	mAlarmDate_Button = null;		// Used as alarm date and time
	protected StcDateSetListener mAlarmDateSetListener = null;
	protected LinearLayout m_cLinearLayoutAlarm = null;
	private Boolean	mIsDirty = false;
	private ButtonSpinner mPriorityPopUpMenu = null;
	private EditText mPriorityEditText = null;
	/**
	 * When true, the priority is typed as free text in mPriorityEditText and saved only as
	 * priorityString; otherwise the spinner is shown and a numeric priority is saved as well.
	 */
	private boolean m_bUsePriorityString = false;
	
	/**
	 * Items shown by the priority spinner, wrapped directly by mPriorityAdapter; for the alpha
	 * style the last item is always the Edit List entry.
	 */
	private ArrayList<PriorityString> mPriorityStrings = null;
	private ArrayAdapter<PriorityString> mPriorityAdapter;
	/**
	 * Style from Tasks.getPriorityStyle that getPriorityStrings branches on: 2 gives alpha names,
	 * 1 gives numbers 1 to 5, anything else gives High, Normal and Low.
	 */
	private long m_lPriorityStyle = 0;
	
	// Recurrence Fields
	boolean m_bLoading = false;				// True if we are currently loading data
	/**
	 * Recurrence type and weekday option arrays. The weekday items' m_bChecked flags are the live
	 * selection: the weekday dialog edits them, loadRRule sets them and getDayOfWeek ORs them into
	 * a mask.
	 */
	private EventActivity.RecurrenceType[] m_cRecurrenceTypes = null;
	private EventActivity.RecurrenceDayOfWeek[] m_cRecurrenceDaysOfWeek = null;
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
	private ButtonSpinner m_cSpinnerRecurrenceWeekNumber = null;
	private ButtonSpinner m_cSpinnerBasedOn = null;
	private EditText m_cEditOccurrences = null;
	private RadioButton m_cRadioRecurrenceOccurrences = null;
	private Button m_cButtonAlarmTone = null;
	private ButtonSpinner m_cSpinnerActivityType = null;
	
	/**
	 * Item ids of the Based On spinner: recurrence from the due date versus regeneration after
	 * completion, which replaces the end date with an occurrence count.
	 */
	public final int BASED_ON_DUE_DATE = 0;
	public final int BASED_ON_COMPLETION_DATE = 1;
	
	private int m_iEditType = EDITTYPE_UNKNOWN;		// The type of edit we are doing. See EDITTYPE_RECORD 
	private Uri m_uriAlarmSound = null;				// Store the alarm
	/**
	 * Recurrence end in milliseconds. It is 0 when unset, and loadRRule copies -1 for a rule with
	 * no end; updateRecurrenceEndTime replaces both with a default because they are below any
	 * due-plus-one-day value.
	 */
	private long m_lRecurrenceEndDate = 0;
	private long m_lOriginalRecurrenceStartDate = 0;	// Original recurrence start date from the record in the db, kept unchanged while the dates are edited
	private String m_sSubject = null;				// Subject of task, stored for Dialog
	private boolean m_bHasAlarm = false;			// The user can change this so we don't use mAlarmTime to store it.
	private boolean m_bIsVCal = false;
	private String mRRule = null;					// Recurrence rule loaded from the record
	
	private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
	
	private String m_sAlphaPrioritySelected = null;	// Temporarily stores selection when we show the PriorityStringList
	/**
	 * Format of the activity-type marker found in the loaded subject. It is reapplied on save so
	 * the stored subject keeps its shape; None means a new record or a subject without a marker.
	 */
	private ActivityTypeHelper.FormatType m_FormatTypeOriginal = ActivityTypeHelper.FormatType.None;
	
	@Override
 	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		// We do not support side menu on task page
		m_bIsVCal = false;
		m_bUseSideMenu = false;  
		
		// Check the incoming intent for information.
		Intent intent = this.getIntent();
		String action = intent.getAction();
		// ACTION_EDIT takes the record id from the last path segment of the data uri, and
		// Long.parseLong throws if that segment is not numeric. ACTION_INSERT uses -1, so
		// loadRecord takes its new-record branch. Any other action stores -2 and closes the screen
		// before a view exists.
		if (action != null && Intent.ACTION_EDIT.equals(action))
		{
			Uri uri = getIntent().getData();
			if (uri != null)
				m_lRecordID = Long.parseLong(uri.getLastPathSegment());
		}
		else if (action != null && Intent.ACTION_INSERT.equals(action))
		{
			m_lRecordID = -1;
		}
		else
		{
			m_lRecordID = -2;
			Log.e(TAG, "Unknown action, exiting");
			finish();
			return;
		}
		
		// A recreated activity is flagged so the first onResume skips loadRecord and keeps the
		// restored values instead of reloading from the database.
		if (savedInstanceState != null)
			m_iResultCode = RESULT_SAVED_INSTANCE;
		
		if (intent != null)
		{
			if (intent.getBooleanExtra(EXTRA_IMPORTED_FROM_VCAL, false))
				m_bIsVCal = true;
		}
		
		// Requested before initializeView because setContentView runs there, and Android requires
		// window features to be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();
	}    
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		ArrayList<Utility.SpinnerItem> spinnerItems = new ArrayList<Utility.SpinnerItem>();		
		
		mDateSetListener = new StcDateSetListener();
		mDateFormat = ClxSimpleDateFormat.getLongDateFormat(getContext());
		mTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
		
		mDateFormatUTC = ClxSimpleDateFormat.getLongDateFormat(getContext());
		mTimeFormatUTC = ClxSimpleDateFormat.getTimeFormat(getContext());
		mDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		mTimeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
				
		// The priority style is read once per view setup. Because the adapter wraps
		// mPriorityStrings itself, refilling that list later only needs notifyDataSetChanged.
		m_lPriorityStyle = Tasks.getPriorityStyle();
		mPriorityStrings = getPriorityStrings(getContext(), m_lPriorityStyle);
		
		if (isSmallEditScreen())
			mPriorityAdapter = new Utility.UtilityArrayAdapter<TaskActivity.PriorityString>(getContext(), R.layout.simple_spinner_item_small, mPriorityStrings);
		else
			mPriorityAdapter = new Utility.UtilityArrayAdapter<TaskActivity.PriorityString>(getContext(), R.layout.utility_spinner_item, mPriorityStrings);
		mPriorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Set the content view
		if (!isTabletSubScreen())
		{
			// Only when not a tablet sub-screen: the content view, the template rows and the title
			// bar are set up here, and a sub-screen skips all three.
			if (App.useInterfaceV4OrHigher(getContext()))
				setContentView(R.layout.task_edit_newinterface);
			else
				setContentView(R.layout.task);
			
			showTemplateViews(m_bIsTemplate);
		}
		
		m_iViewParentID = R.id.LinearLayout01;
		
		if (!isTabletSubScreen())
			TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, isOpportunity() ? TitleBarHelper.APPLICATION_OPPORTUNITY_EDIT : 17);
		
		// Convert all EditText fields to custom native or iOS in small edit screens
		if (isSmallEditScreen())
		{
			ViewGroup group  = (ViewGroup)findViewById(R.id.LinearLayout01);
			Utility.changeEditText(group);
		}
		
		mSubjectEditText = (AutoCompleteTextView)findViewById(R.id.task_subject);
		mCompleted_CheckBox = (CheckBox) findViewById(R.id.task_complete_checkbox);
		mPercent_Complete = (EditText) findViewById(R.id.task_percent_complete);
		mSpinnerStatus = (ButtonSpinner) findViewById(R.id.task_status_spinner);
		Utility.SpinnerItem[] Status = Tasks.getStatus(getContext()); 
		Utility.fillSpinner(mSpinnerStatus, getContext(), Status, false, isSmallEditScreen());
		
		mNoteEditText = (EditText)findViewById(R.id.task_note);
		mLocationLabel = (TextView)findViewById(R.id.task_location_label);
		mLocationEditText = (EditText)findViewById(R.id.task_location);
		mProjectEditText = (AutoCompleteTextView)findViewById(R.id.task_project);
		
		mHasDueDate_CheckBox = (CheckBox)findViewById(R.id.task_hasduedate_checkbox);
		if (mHasDueDate_CheckBox != null)
			mHasDueDate_CheckBox.setOnCheckedChangeListener(this);
		
		mHasStartDate_CheckBox = (CheckBox)findViewById(R.id.task_hasstartdate_checkbox);
		
		mDueDate_Button = (Button) findViewById(R.id.task_duedate_button);
		mStartDate_Button = (Button) findViewById(R.id.task_startdate_button);
		
		if(mDueDate_Button != null && mStartDate_Button != null)
		{
			OnDateListener oDueDateListener = new OnDateListener(DUE_DATE_DIALOG_ID);
			OnDateListener oStartDateListener = new OnDateListener(START_DATE_DIALOG_ID);
			mDueDate_Button.setOnClickListener(oDueDateListener);
			mStartDate_Button.setOnClickListener(oStartDateListener);
		}
		
		mAlarmDate_Button = (Button)findViewById(R.id.task_alarmdate_button);
		mHasAlarm_CheckBox = (CheckBox)findViewById(R.id.task_hasalarm_checkbox);
		
		m_cLinearLayoutAlarm = (LinearLayout)findViewById(R.id.LinearLayoutAlarm);
		
		m_checkPrivate = (CheckBox)findViewById(R.id.CheckBoxPrivate);
		
		m_cSpinnerRecurrenceType = (ButtonSpinner)findViewById(R.id.SpinnerRecurringType);
		
		m_cRadioRecurrenceEndNever = (RadioButton)findViewById(R.id.RadioRecurrenceEndNever);
		m_cRadioRecurrenceEndDate = (RadioButton)findViewById(R.id.RadioRecurrenceEndDate);
		m_cRadioRecurrenceOccurrences = (RadioButton)findViewById(R.id.RadioRecurrenceOccurrences);
		
		m_cEditInterval = (EditText)findViewById(R.id.EditTextInterval);
		m_cLinearLayoutInterval = (LinearLayout)findViewById(R.id.LinearLayoutInterval);
		m_cLinearLayoutRecurrenceEnd = (LinearLayout)findViewById(R.id.LinearLayoutRecurrenceEnd);
		m_cLinearLayoutRecurrenceDayOfWeek = (LinearLayout)findViewById(R.id.LinearLayoutDayOfWeek);
		m_cButtonRecurrenceEndDate = (Button)findViewById(R.id.ButtonRecurrenceEndDate);
		m_cTextInterval = (TextView)findViewById(R.id.TextViewInterval);
		m_cButtonRecurrenceDayOfWeek = (Button)findViewById(R.id.ButtonRecurringDayOfWeek);
		
		m_cButtonAlarmTone = (Button)findViewById(R.id.ButtonRingtone);
		m_cButtonAlarmTone.setOnClickListener(new View.OnClickListener() {   
				public void onClick(View v) {
					onAlarmSound();
				}
		});
		
		// Setup a listener on the mComplete_checkbox so that when it is checked
		// the percent_comple can be updated.
		mCompleted_CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
				// Setting the percentage keeps the two fields in step. updateStatusField then
				// moves the status spinner, and verifyAlarmField clears and disables the alarm
				// while the task is complete.
				if(isChecked)
					mPercent_Complete.setText("100");
				else
					mPercent_Complete.setText("0");
				
				// Update the status spinner.
				updateStatusField();
				
				verifyAlarmField();
			}
		});
		
		// Setup a listener on mPercent_Complete so that when the text in the
		// field is changed it will cause the updating of mComplete_CheckBox 
		mPercent_Complete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs only when the field loses focus, so typing does not fight the checkbox.
				// Unparseable text counts as 0 and values above 100 become 100; negative values
				// stay as typed here and are clamped only on save.
				if(!hasFocus)
				{
					int percentComplete = 0;
					
					try{
						percentComplete = Integer.parseInt(mPercent_Complete.getText().toString());
					}
					catch(Exception e)
					{
					}
					
					if(percentComplete >= 100)
						percentComplete = 100;
										
					// Update the checkbox to reflect whether or not then value is 100.
					if(percentComplete == 100)
						mCompleted_CheckBox.setChecked(true);
					else
						mCompleted_CheckBox.setChecked(false);
					
					// mCompleted_CheckBox.setChecked can fire the checkbox listener, which
					// overwrites this text with 100 or 0, so the parsed value is written back
					// afterwards. Example: typing 50 while the box is ticked unticks it, the
					// listener writes 0, and this line restores 50.
					mPercent_Complete.setText(Integer.toString(percentComplete));
					
					// Update the status spinner.
					updateStatusField();
				}
			}
		});
		
		if(mHasStartDate_CheckBox != null)
		{
			// Setup a listener on the StarDate checkbox to pick a date and time.	
			mHasStartDate_CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					// Ignored while loading, so setDates can tick the box without opening a
					// picker. Ticking with no start date creates today's date and opens the picker
					// unless state is being restored; with a date it clicks the button, which
					// opens the same dialog. Unticking passes 0 to setStartDate, which unticks and
					// shows not set.
					if(m_bLoading == false){
						if(isChecked)
						{
							if(mCalStartDate == null)
							{
								mCalStartDate = getDefaultStartDate();
								
								updateStartDateTime();
									
								// Make sure we do not try and show a Dlg while restoring state
								if (!m_bRestoringState)
									showDialog(START_DATE_DIALOG_ID);
							}
							else
							{
								mStartDate_Button.performClick();
							}
						}
						else
						{
							// Remove the StartDate and clear the button.
							setStartDate(0);
						}
					}
				}
			});						
		}
		   
		if (mAlarmDate_Button != null)
		{
			mAlarmDate_Button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			        	showDialog(ALARM_DATE_DIALOG_ID);
					}
			});
		}
		
		// Only react when the check state differs from m_bHasAlarm
 		if (mHasAlarm_CheckBox != null)
		{
			mHasAlarm_CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	 			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	 				
	 				// Compared against m_bHasAlarm, which updateAlarmTime sets before it ticks or
	 				// unticks the box, so those programmatic changes do nothing here. Ticking with
	 				// no alarm opens the picker and unticks again; the box is ticked later by
	 				// updateAlarmTime once a time is picked. Unticking drops the alarm.
	 				if (m_bHasAlarm != isChecked)
	 				{
		 				if (isChecked)
						{
					       	if (mAlarmTime != null)
								mAlarmDate_Button.performClick();
							else
							{
					        	showDialog(ALARM_DATE_DIALOG_ID);
					        	mHasAlarm_CheckBox.setChecked(false);
							}
						}
						else
						{
							mAlarmTime = null;
							updateAlarmTime();
						}
		 	        }
	 			}
			});
		}
 		
		mPriorityEditText = (EditText)findViewById(R.id.task_priority_edit);
		mPriorityPopUpMenu = (ButtonSpinner)findViewById(R.id.task_priority_spinner);
		mPriorityPopUpMenu.setAdapter(mPriorityAdapter);
		
		// Every selection goes through onPrioritySelected, which remembers the alpha name chosen
		// and diverts the Edit List entry to the list editor.
		mPriorityPopUpMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onPrioritySelected();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		if (m_bUsePriorityString)
		{
			mPriorityPopUpMenu.setVisibility(View.GONE);
			mPriorityEditText.setVisibility(View.VISIBLE);
		}
		else
		{
			mPriorityPopUpMenu.setVisibility(View.VISIBLE);
			mPriorityEditText.setVisibility(View.GONE);
		}
		
		        
        // Show the current alarm time
        updateAlarmTime();
        
        initializeLinking(R.id.task_linkinginfo_links, R.id.button_link_add, false);
		initializeCategories(R.id.task_category_entries, R.id.button_category_add, false);
		
 		// Each of the three end options unchecks the other two when it becomes checked, so at most
 		// one of them stays selected.
 		m_cRadioRecurrenceEndNever.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{
					m_cRadioRecurrenceEndDate.setChecked(false);
					m_cRadioRecurrenceOccurrences.setChecked(false);
				}
			}
		});
 		
 		m_cRadioRecurrenceEndDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{
					m_cRadioRecurrenceEndNever.setChecked(false);
					m_cRadioRecurrenceOccurrences.setChecked(false);
				}
			}
		});
 		
 		m_cRadioRecurrenceOccurrences.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{
					m_cRadioRecurrenceEndDate.setChecked(false);
					m_cRadioRecurrenceEndNever.setChecked(false);	
				}
			}
		});
 		
		// Spinner item ids are the RecurringHelper recurrence type constants. Selecting a type
		// runs onChangeRecurrence, including when loadRRule sets the selection in code.
		m_cRecurrenceTypes = EventActivity.RecurrenceType.getAll(getContext());
		m_cRecurrenceDaysOfWeek = EventActivity.RecurrenceDayOfWeek.getAll(getContext());
		Utility.fillSpinner(m_cSpinnerRecurrenceType, getContext(), m_cRecurrenceTypes, false, isSmallEditScreen());
		
		// Recurrence type listener 
		m_cSpinnerRecurrenceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int itemId = (int)id;
				onChangeRecurrence(itemId);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
				showRecurrence(RecurringHelper.RECURRENCETYPE_NEVER);
			}
		});
		
		// Choosing Completed ticks the completed box and writes 100. Any other status unticks it,
		// and if it was ticked, its listener writes 0; Not started also writes 0. These status ids
		// are the same ones updateStatusField sets.
		mSpinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem)mSpinnerStatus.getSelectedItem();
				int percentComplete = 0;
				
				try{
					percentComplete = Integer.parseInt(mPercent_Complete.getText().toString());
				}
				catch(Exception e)
				{
				}
				
				if (spinnerItem.m_lId == 3)		// Completed
				{
					mCompleted_CheckBox.setChecked(true);
					mPercent_Complete.setText("100");
				}
				else
				{
					mCompleted_CheckBox.setChecked(false);
				}
				
				if (spinnerItem.m_lId == 1)		// Not started
				{
					mPercent_Complete.setText("0");
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		m_cButtonRecurrenceEndDate.setOnClickListener(new View.OnClickListener() {   
				public void onClick(View v) {
					showDialog(RECURRENCE_ENDDATE_DIALOG_ID);
				}
		});
		
		m_cButtonRecurrenceDayOfWeek.setOnClickListener(new View.OnClickListener() {   
				public void onClick(View v) {
					showDialog(RECURRENCE_DAYSOFWEEK_DIALOG_ID);
				}
		});
		
		// Week number ids are 1 to 4, and -1 for last, from getRecurrenceWeekNumbers; a change
		// moves the dates through onRecurrenceWeekNumberChanged.
		m_cSpinnerRecurrenceWeekNumber = (ButtonSpinner)findViewById(R.id.SpinnerRecurringWeekNumber);
		Utility.fillSpinner(m_cSpinnerRecurrenceWeekNumber, getContext(), getRecurrenceWeekNumbers());
		m_cSpinnerRecurrenceWeekNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onRecurrenceWeekNumberChanged();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});		
		
		// Based On offers recurrence from the due date or regeneration after completion;
		// onRecurrenceBasedOnChanged swaps the end-date row for the occurrences row.
		m_cSpinnerBasedOn = (ButtonSpinner)findViewById(R.id.SpinnerBasedOn);
		spinnerItems.clear();
		spinnerItems.add(new Utility.SpinnerItem(getString(R.string.due_date_recurring), BASED_ON_DUE_DATE));
		spinnerItems.add(new Utility.SpinnerItem(getString(R.string.completion_date_regenerate), BASED_ON_COMPLETION_DATE));
		Utility.fillSpinner(m_cSpinnerBasedOn, getContext(), spinnerItems.toArray(new Utility.SpinnerItem[spinnerItems.size()]));
		m_cSpinnerBasedOn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onRecurrenceBasedOnChanged();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		m_cEditOccurrences = (EditText)findViewById(R.id.EditTextOccurrences);
		// Default occurrence count; calculateRRule also falls back to 10 when this text does not
		// parse.
		m_cEditOccurrences.setText("10");
		
		setupLocationField(mLocationEditText, (ImageView)findViewById(R.id.imageLocationPickerSearch), 1);
		
        // Set the initial focus to mSubject
        mSubjectEditText.requestFocus();
        
		((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
		initializeAttachmentListControl((AttachmentListControl)findViewById(R.id.attachmentListControl));

		// Setup the note field for large font
	    Utility.fixLargeEditText((EditText)findViewById(R.id.task_note));
	    updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));
	    updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);

	    // Setup the context menu
		registerForContextMenu(findViewById(m_iContextViewID));
		initContextMenu();
		
		// Posted to the handler so that it runs later on the main thread rather than during view
		// setup.
		if (m_focusField == 1)
		{
		    // Set the initial focus to the end of the note
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					EditText edit = mNoteEditText;
				    int iLength = edit.getText().toString().length();
				    edit.requestFocus();
				    edit.setSelection(iLength);
				}
			});
		}
		
		// Setup Auto-complete
		if  (App.getPrefLong("autoComplete", 1L) == 1L)
		{
			setupAutocomplete((AutoCompleteTextView)findViewById(R.id.task_subject), 5L);
			setupAutocomplete((AutoCompleteTextView)findViewById(R.id.task_project), 8L);
		}
        
        updateNoteFontSize(mNoteEditText);
        
        if (App.isPlanPlus(getContext()))
        {
        	// Hide project for plan plus
			findViewById(R.id.linearLayoutProject).setVisibility(View.GONE);
        }
        
        if (findViewById(R.id.buttonNoteDateTime) != null)
        	findViewById(R.id.buttonNoteDateTime).setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			onNoteDateTime();
	    		}
			});
        
        // The activity type row stays hidden unless activity types are supported; every later use
        // of m_cSpinnerActivityType is guarded by the same App.isActivityTypeSupported check.
        m_cSpinnerActivityType = (ButtonSpinner)findViewById(R.id.SpinnerActivityType);
        findViewById(R.id.LinearLayoutActivityType).setVisibility((App.isActivityTypeSupported() ? View.VISIBLE : View.GONE));
        
        // Fill the activity types
        if (App.isActivityTypeSupported())
        	Utility.fillSpinner(m_cSpinnerActivityType, getContext(), EventActivity.ActivityTypeSpinnerItem.getAll(getContext()));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class may return a dialog for ids it owns; the switch below replaces it only
		// for this activity's ids and passes any other id through.
		Dialog dialog= super.onCreateDialog(id);
				
		switch (id) {

		// Shown by verifyEditType for recurring records. Either button fixes m_iEditType and runs
		// loadRecord again, so the form is refilled for that mode; cancelling closes the screen
		// with RESULT_CANCELED.
		case RECURRING_EDIT_PROMPT_DIALOG_ID:
			dialog = new RecurringEditPromptDialog(this.getContext()); 
			((RecurringEditPromptDialog)dialog).setOnAllInstancesListener(new View.OnClickListener() {   
					public void onClick(View v) {
						m_iEditType = EDITTYPE_ALLINSTANCES;
						loadRecord();
					}
			});
			((RecurringEditPromptDialog)dialog).setOnThisInstanceListener(new View.OnClickListener() {   
					public void onClick(View v) {
						m_iEditType = EDITTYPE_INSTANCE;
						loadRecord();
					}
			});
			((RecurringEditPromptDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {   
					public void onCancel(DialogInterface dlg) {
						m_iResultCode = RESULT_CANCELED;
						finish();
					}
			});
			break;
		
 		// Builds the start-date picker, whose date is set in onPrepareDialog. A chosen day is
 		// stored at 12:00 in the calendar's own zone, and a year of 0 or less sets the calendar to
 		// time 0.
 		case START_DATE_DIALOG_ID:
 			
 			// Make sure we have something in out calendar.
 	 		if(mCalStartDate == null)
 	 		{
 	 			mCalStartDate = this.getDefaultStartDate();
 	 		}
 	 		
 	 		if (mCalStartDate != null)
 	 		{
 	 			dialog = new ClxDatePickerDialog(this.getContext(), getDialogTheme());
 	 			((ClxDatePickerDialog)dialog).setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
 	 			{
					public void onDateSelected(int year, int month, int day)
					{
						if (year > 0)
						{
							mCalStartDate.set(year, month, day, 0, 0, 0);
							mCalStartDate.set(Calendar.HOUR_OF_DAY, 12);
							mCalStartDate.set(Calendar.MILLISECOND, 0);
						}
						else
							mCalStartDate.setTimeInMillis(0);
						
						updateStartDateTime();
					}
 	 			});
 	 		}
 			break;
 	 		
		// The calendar is moved to UTC before the chosen day is set, so the due date lands at
		// 12:00 UTC, like the dates set by setDates.
		case DUE_DATE_DIALOG_ID:
			
			// Make sure we have something in calendar.
 	 		if (mCalDueDate == null)
 	 		{
 	 			mCalDueDate = getDefaultDueDate();
 	 		}
			
 	 		if (mCalDueDate != null)
 	 		{
 	 			dialog = new ClxDatePickerDialog(this.getContext(), getDialogTheme());
 	 			((ClxDatePickerDialog)dialog).setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
 	 			{
					public void onDateSelected(int year, int month,	int day)
					{
						// The previous due date is kept so that an alarm sitting on that day can
						// be moved along with it.
						long lOrginalDate = 0;
						
						if (mCalDueDate != null)
							lOrginalDate = mCalDueDate.getTimeInMillis();
						
						mCalDueDate.setTimeZone(TimeZone.getTimeZone("UTC"));
						if (year > 0)
						{
							mCalDueDate.set(year, month, day, 0, 0, 0);
							mCalDueDate.set(Calendar.HOUR_OF_DAY, 12);
							mCalDueDate.set(Calendar.MILLISECOND, 0);
						}
						else
							mCalDueDate.setTimeInMillis(0);
						
						updateDueDateTime();

						if (lOrginalDate != 0)
						{
							if (mAlarmTime != null && mAlarmTime.getTimeInMillis() > 0 && mCalDueDate != null)
							{
								Log.d(TAG, "DueDate changed, shifting alarm to new DueDate");
								
								// Runs only if a due date existed before. The old date's day is
								// read in UTC and compared with the alarm's day in the device
								// zone; on a match the alarm keeps its time of day and takes the
								// new day. Example: due day 10 with the alarm at 09:00 on day 10,
								// due moved to day 12, alarm becomes 09:00 on day 12; an alarm on
								// day 9 stays where it is.
								Calendar calCompare = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								calCompare.setTimeInMillis(Utility.verifyUntimedDateInUTC(lOrginalDate));

								// If the alarm was on the previous due date, move it to the new due date
								if (calCompare.get(Calendar.YEAR) == mAlarmTime.get(Calendar.YEAR) 
									&& calCompare.get(Calendar.MONTH) == mAlarmTime.get(Calendar.MONTH) 
									&& calCompare.get(Calendar.DAY_OF_MONTH) == mAlarmTime.get(Calendar.DAY_OF_MONTH))
								{
									mAlarmTime.set(Calendar.YEAR, mCalDueDate.get(Calendar.YEAR));
									mAlarmTime.set(Calendar.MONTH, mCalDueDate.get(Calendar.MONTH));
									mAlarmTime.set(Calendar.DAY_OF_MONTH, mCalDueDate.get(Calendar.DAY_OF_MONTH));
									
									updateAlarmTime();
								}
							}
						}
					}
		        });
 	 		}
			break;
			
		// A missing alarm defaults to 08:00 on the due day, or on today without a due date.
		// Because mAlarmTime is set before the first show, the next-hour default in
		// onPrepareDialog applies only when the alarm is cleared after the dialog was built.
		case ALARM_DATE_DIALOG_ID:
		case ALARM_TIME_DIALOG_ID:
			
			// Default the alarm to 8:00 am on the due date, or today without a due date
	        if (mAlarmTime == null)
			{
                Calendar calTmp = Calendar.getInstance();
				if (mCalDueDate != null)
				{
	                calTmp.set(mCalDueDate.get(Calendar.YEAR), mCalDueDate.get(Calendar.MONTH), mCalDueDate.get(Calendar.DAY_OF_MONTH));
	                Log.d(TAG, "Defaulting alarm date to due date");
				}
				else
				{
					Log.d(TAG, "Defaulting alarm date to today");
				}
                calTmp.set(Calendar.HOUR_OF_DAY, 8);	// 8:00 am
                calTmp.set(Calendar.MINUTE, 0);
                calTmp.set(Calendar.SECOND, 0);
                calTmp.set(Calendar.MILLISECOND, 0);
                mAlarmTime = calTmp;
			}
	        if (mAlarmTime != null)
	        {
				dialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
				((ClxDateTimePickerDialog)dialog).setTimeInterval((int)App.getPrefLong("timePickerInterval", 5L));
				((ClxDateTimePickerDialog)dialog).setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() {
					@Override
					public void onDateTimeSelected(long date, long endDateTime, boolean bAllDayEvent) {
						// The picked moment replaces the alarm, and the end and all-day values are
						// ignored. updateAlarmTime then redraws the button and ticks the alarm
						// box.
						if (mAlarmTime == null)
							mAlarmTime = Calendar.getInstance();
						
						mAlarmTime.setTimeInMillis(date);
						updateAlarmTime();
						
						ClxSimpleDateFormat f = ClxSimpleDateFormat.getDateFormatCL(getContext());
						f.setTimeZone(TimeZone.getTimeZone("UTC"));
						Log.d(TAG, "Changing alarm date to " + f.format(getAlarmTime()));
					}
				});
				((ClxDateTimePickerDialog)dialog).setIncludeAllday(false);
				
				// Set the Date label as the Allday checkbox isn't really relevant
				((ClxDateTimePickerDialog)dialog).setStartDateLabel(getContext().getString(R.string.alarm));
	        }
			break;
	
		// The end date is stored at 12:00 UTC. Passing RECURRENCETYPE_NEVER makes
		// updateRecurrenceEndTime only redraw the button, so the chosen day is not swapped for a
		// default; the End Date option is then checked.
		case RECURRENCE_ENDDATE_DIALOG_ID:
			
			dialog = new ClxDatePickerDialog(this.getContext(), getDialogTheme());
 	 		((ClxDatePickerDialog)dialog).setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
	 			{
					public void onDateSelected(int year, int month,	int day)
					{
						Calendar cal = Calendar.getInstance();
						cal.setTimeZone(TimeZone.getTimeZone("UTC"));
						cal.set(year, month, day, 0, 0, 0);
						cal.set(Calendar.HOUR_OF_DAY, 12);
						cal.set(Calendar.MILLISECOND, 0);
						m_lRecurrenceEndDate = cal.getTimeInMillis();
						
						updateRecurrenceEndTime(RecurringHelper.RECURRENCETYPE_NEVER);
						m_cRadioRecurrenceEndDate.setChecked(true);
					}
		        });
			break;

		// Multi-select list over the shared weekday items. Unless the dialog reports it was
		// cancelled, updateDayOfWeek redraws the weekday label and may move the due date onto a
		// ticked day.
		case RECURRENCE_DAYSOFWEEK_DIALOG_ID:
			dialog = new GenericOptionList(this.getContext(), m_cRecurrenceDaysOfWeek, getDialogTheme());
			((GenericOptionList)dialog).setSize(1);
			((GenericOptionList)dialog).setMultiSelect(true);
			((GenericOptionList)dialog).setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dlg)
				{
					boolean bCanceled = ((GenericOptionList)dlg).m_bCanceled; // Look at the hidden variable to determine if the Dlg was canceled
					if (!bCanceled)
						updateDayOfWeek();
				}
			});
			
			break;			
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		// Runs before every show: a missing or zero start date becomes today, and the picker is
		// positioned on its year, month and day.
		case START_DATE_DIALOG_ID:
		{
			ClxDatePickerDialog clxDialog = (ClxDatePickerDialog)dialog;
		
			// Make sure we have something in calendar.
 	 		if(mCalStartDate == null || mCalStartDate.getTimeInMillis() == 0)
 	 			mCalStartDate =  getDefaultStartDate();

 	 		clxDialog.initialize(mCalStartDate.get(Calendar.YEAR), mCalStartDate.get(Calendar.MONTH), mCalStartDate.get(Calendar.DAY_OF_MONTH));
 	 		clxDialog.setSelectedDate(mCalStartDate.get(Calendar.YEAR), mCalStartDate.get(Calendar.MONTH), mCalStartDate.get(Calendar.DAY_OF_MONTH));
			break;
		}
		
		case DUE_DATE_DIALOG_ID:
		{
			ClxDatePickerDialog clxDialog = (ClxDatePickerDialog)dialog;
		
			// Make sure we have something in calendar.
 	 		if(mCalDueDate == null || mCalDueDate.getTimeInMillis() == 0)
 	 			mCalDueDate =  getDefaultDueDate();

 	 		clxDialog.initialize(mCalDueDate.get(Calendar.YEAR), mCalDueDate.get(Calendar.MONTH), mCalDueDate.get(Calendar.DAY_OF_MONTH));
 	 		clxDialog.setSelectedDate(mCalDueDate.get(Calendar.YEAR), mCalDueDate.get(Calendar.MONTH), mCalDueDate.get(Calendar.DAY_OF_MONTH));
			break;
		}
		
		// Default when the alarm was cleared: the due day (or today) at the current hour plus one,
		// on the hour. Example: at 14:37 the alarm starts at 15:00; at 23:37 the hour rolls over
		// to 00:00 of the next day.
		case ALARM_DATE_DIALOG_ID:
		case ALARM_TIME_DIALOG_ID:
		{
            // Default the alarm to the next hour on the due date, or today without a due date
            if (mAlarmTime == null)
			{
                Calendar calTmp = Calendar.getInstance();
                if (mCalDueDate != null)
                {
	                calTmp.set(mCalDueDate.get(Calendar.YEAR), mCalDueDate.get(Calendar.MONTH), mCalDueDate.get(Calendar.DAY_OF_MONTH));
	                Log.d(TAG, "Defaulting alarm date to due date (2)");
                }
                else
                {
                	Log.d(TAG, "Defaulting alarm date to today (2)");	
                }
                
            	calTmp.add(Calendar.HOUR_OF_DAY, 1);
                calTmp.set(Calendar.MINUTE, 0);
                calTmp.set(Calendar.SECOND, 0);
                calTmp.set(Calendar.MILLISECOND, 0);
                mAlarmTime = calTmp;
			}
			ClxDateTimePickerDialog clxDialog = (ClxDateTimePickerDialog)dialog;
			clxDialog.initialize(mAlarmTime.getTimeInMillis());
			break;
		}
		
		// Positions the picker on the stored end date, read in UTC to match how end dates are
		// stored.
		case RECURRENCE_ENDDATE_DIALOG_ID:
		{
			ClxDatePickerDialog clxDialog = (ClxDatePickerDialog)dialog;
			
			Calendar calTmp = Calendar.getInstance();
			calTmp.setTimeZone(TimeZone.getTimeZone("UTC"));
			calTmp.setTimeInMillis(m_lRecurrenceEndDate);
			clxDialog.initialize(calTmp.get(Calendar.YEAR), calTmp.get(Calendar.MONTH), calTmp.get(Calendar.DAY_OF_MONTH));
	 		clxDialog.setSelectedDate(calTmp.get(Calendar.YEAR), calTmp.get(Calendar.MONTH), calTmp.get(Calendar.DAY_OF_MONTH));
			
			break;
		}
		
		// Refreshes the weekday items before the list shows them, so a weekly rule with no day
		// ticked opens with the due date's weekday ticked.
		case RECURRENCE_DAYSOFWEEK_DIALOG_ID:
			updateDayOfWeek();
			break;
			
		// The %1 in the edit_item text is replaced with the subject; without a subject the
		// description is left empty.
		case RECURRING_EDIT_PROMPT_DIALOG_ID:
		
			String sDesc = getContext().getString(R.string.edit_item);
			if (m_sSubject == null || sDesc.length() == 0)
				sDesc = "";
			else
				sDesc = sDesc.replace("%1", m_sSubject);
			
			((RecurringEditPromptDialog)dialog).setDescription(sDesc);
			((RecurringEditPromptDialog)dialog).setTitle(getContext().getString(R.string.edit));
			break;			
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Only the two dates, the alarm and the record id are written here; everything else
		// depends on the base class.
		super.onSaveInstanceState(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			if (mCalDueDate != null)
				savedInstanceState.putLong("mCalDueDate", mCalDueDate.getTimeInMillis());
	
			if (mCalStartDate != null)
				savedInstanceState.putLong("mCalStartDate", mCalStartDate.getTimeInMillis());
	
			if (mAlarmTime != null)
				savedInstanceState.putLong("mAlarmTime", mAlarmTime.getTimeInMillis());
			savedInstanceState.putLong("mId", m_lRecordID);
		}
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			// Each value is put into an existing or new Calendar and pushed through setDueDate,
			// setStartDate or updateAlarmTime, so buttons and checkboxes match what was restored.
			if (savedInstanceState.containsKey("mCalDueDate"))
			{
				if (mCalDueDate == null)
					mCalDueDate = getDefaultDueDate();
				long lDate = savedInstanceState.getLong("mCalDueDate");
				mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDate));
				setDueDate(mCalDueDate.getTimeInMillis());
			}
			if (savedInstanceState.containsKey("mCalStartDate"))
			{
				if (mCalStartDate == null)
					mCalStartDate = getDefaultStartDate();
				long lDate = savedInstanceState.getLong("mCalStartDate");
				mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDate));
				setStartDate(mCalStartDate.getTimeInMillis());
			}
	        if (savedInstanceState.containsKey("mAlarmTime"))
	        {
	        	if (mAlarmTime == null)
	        		mAlarmTime = Calendar.getInstance();
				mAlarmTime.setTimeInMillis(savedInstanceState.getLong("mAlarmTime"));
				updateAlarmTime();
	        }
			// The id is restored as well because onResume skips loadRecord after a restore, and
			// saving still needs the record id.
			m_lRecordID = savedInstanceState.getLong("mId");
		}
	}
	
	@Override
 	protected void onResume()
	{
    	// Loads the record on every resume except the first one after a state restore, or when
    	// m_bSkipLoad is set.
    	super.onResume();    	   
    	              
        // Do not reload when restoring a saved state or when the load should be skipped
     	if (m_iResultCode != RESULT_SAVED_INSTANCE && !m_bSkipLoad)
     		loadRecord();
     	
     	// Resetting both flags makes every later resume reload from the database.
     	m_iResultCode = RESULT_OK;
     	m_bSkipLoad = false;
    }
    
	@Override
	protected void cursorToUI(Cursor cursTask)
	{
		// Templates always cover the whole record, so no instance prompt is shown for them.
		if (m_bLoadingFromTemplate || m_bIsTemplate)
			m_iEditType = EDITTYPE_ALLINSTANCES;

	    // Subject
		if (cursTask != null)
	    {
			// Columns are read by position, so these indexes must match the field order of the
			// task cursor, including the one built by templateToTask.
			String sSubject = cursTask.getString(1);
			if (mSubjectEditText != null)
				mSubjectEditText.setText(sSubject, TextView.BufferType.EDITABLE);
			m_sSubject = sSubject; 
			
			String sLocation = cursTask.getString(7);
			if (mLocationEditText != null)
				mLocationEditText.setText(sLocation);
			
			String sProject = cursTask.getString(20);
			if (mProjectEditText != null)
				mProjectEditText.setText(sProject, TextView.BufferType.EDITABLE);
			
			String sTmp = cursTask.getString(6);
			// For an opportunity the note also carries the opportunity data; only its free-text
			// part is edited here.
			if (isOpportunity())
			{
				loadOpportunityFields(Utility.verifyUntimedDateInUTC(cursTask.getLong(4)), sTmp);
				if (getOpportunityNote() != null)
					sTmp = getOpportunityNote();
			}
			if (mNoteEditText != null)
			{
				removeLengthFilter(mNoteEditText);
				mNoteEditText.setText(sTmp, TextView.BufferType.EDITABLE);
			}
			
			// Categories
			String sCategory = cursTask.getString(9);
			// The multi-category column wins; the single category column is used only when it is
			// empty.
			if (sCategory == null || sCategory.length() == 0)
				sCategory = cursTask.getString(2);
			
			// Due and start dates
			long lngDate;
			lngDate = cursTask.getLong(4);
			
			long lngStartDate = cursTask.getLong(13);
			// setDates moves both values into UTC calendars and ticks the date boxes; loadRecord
			// has raised m_bLoading, so ticking them opens no picker.
			setDates(lngDate, lngStartDate);
			
			sTmp = cursTask.getString(12);
			mPriorityEditText.setText(sTmp);
			// The stored priority string is always copied into the text field. For the alpha style
			// the spinner is matched by name; otherwise the numeric priority minus one is the
			// position, clamped to the last item. Example: priority 5 with High, Normal and Low
			// selects Low.
			if (!m_bUsePriorityString)
			{
				if (m_lPriorityStyle == 2) //Alpha
					selectAlphaPriorityEntry(sTmp);
				else
				{
					int iPrioritySpinnerID = cursTask.getInt(3) - 1;
					if (iPrioritySpinnerID < this.mPriorityPopUpMenu.getCount())
						this.mPriorityPopUpMenu.setSelection(iPrioritySpinnerID);
					else
						this.mPriorityPopUpMenu.setSelection(this.mPriorityPopUpMenu.getCount() - 1);
				}
			}
			
			// Percentages from 1 to 100 are shown as stored with status In progress; anything else
			// shows 0 and Not started. The completed flag and the status name read below can
			// override this.
			int iPercent = cursTask.getInt(11);
			if (iPercent <= 100 && iPercent > 0)
			{
				mPercent_Complete.setText(Integer.toString(iPercent));
				Utility.SetSpinnerItemLong(this.mSpinnerStatus, 2L);
			}
			else
			{
				Utility.SetSpinnerItemLong(this.mSpinnerStatus, 1L);
				mPercent_Complete.setText("0");
			}
			
			if(cursTask.getInt(5) == 1)
				mCompleted_CheckBox.setChecked(true);
			
			sTmp = cursTask.getString(10);
			if (sTmp == null)
				sTmp = getString(R.string.status_not_started);
			// The status is matched by display name, so a stored status missing from the spinner
			// keeps the status chosen above.
			for(int i = 0; i < mSpinnerStatus.getCount(); i++)
			{
				Utility.SpinnerItem item = (Utility.SpinnerItem)mSpinnerStatus.getItemAtPosition(i);
				if(item.m_sName.contentEquals(sTmp))
				{
					this.mSpinnerStatus.setSelection(i);
					break;
				}
			}
			
			// A non-blank rule marks the task as recurring. A recurring task reads its alarm from
			// the recurring alarm column and falls back to the plain alarm column when that is 0;
			// a non-recurring task uses the plain one.
			sTmp = cursTask.getString(21);
			boolean bRecurring = false;
			if (sTmp !=null && sTmp.trim().length() > 0)
				bRecurring = true;
		
			// Recurring tasks use their own alarm field, falling back to the regular alarm
			long lRecurringAlarm = cursTask.getLong(25);
			long lAlarmDate = bRecurring ? lRecurringAlarm : 0;
			if (lAlarmDate == 0)
				lAlarmDate = cursTask.getLong(8);
			
			if(lAlarmDate > 0)
			{
				if (mAlarmTime == null)
					mAlarmTime = Calendar.getInstance();
				mAlarmTime.setTimeInMillis(lAlarmDate);
				Log.d(TAG, "Loading alarm as: " + ClxSimpleDateFormat.getDateFormatCL(getContext()).format(lAlarmDate));
			}
			else
				mAlarmTime = null;
			
			updateAlarmTime();
			
			
			if (cursTask.getLong(14) > 0)
				m_checkPrivate.setChecked(true);
			else
				m_checkPrivate.setChecked(false);
			
			String sLink = cursTask.getString(15);
			String sLinkName = cursTask.getString(16);
			addLinks(sLink, sLinkName, "");

			if (m_iEditType == EDITTYPE_INSTANCE)
			{
				// If we are adding a single instance of a recurring task do not 
				// set the recurr field for the new event since we don't want
				// the view or the edit activities creating multiple instances of the task.
				loadRRule("");
				mRRule = "";
				this.findViewById(R.id.LinearLayoutRecurring).setVisibility(View.GONE);
			}
			else
			{
				
				// If the rRule exists and is longer than a null character then lets move
				// on and try to fill out the values.
				sTmp = cursTask.getString(21);
				if (sTmp !=null)
					sTmp = sTmp.trim();

				loadRRule(sTmp);
				mRRule = sTmp;
			}
			
			// Kept unchanged while editing; recordToContentValues uses it to carry the alarm back
			// to the series start when saving.
			m_lOriginalRecurrenceStartDate = cursTask.getLong(22);
			
			// For recurring tasks calculate the alarm of the current instance
			if (sTmp != null && sTmp.length() > 0 && lRecurringAlarm > 0 && m_lOriginalRecurrenceStartDate > 0 && lngDate != 0)
			{
				// The stored series alarm is projected onto this occurrence by
				// Tasks.getAlarmDateForInstance, from the original start, that alarm and the
				// current due date, replacing the alarm loaded above.
				long lInstanceAlarm = 0;
				
				if (mAlarmTime == null)
					mAlarmTime = Calendar.getInstance();

				lInstanceAlarm = Tasks.getAlarmDateForInstance(m_lOriginalRecurrenceStartDate, lRecurringAlarm, lngDate);
				mAlarmTime.setTimeInMillis(lInstanceAlarm);
				updateAlarmTime();
				Log.d(TAG, "Adjusting recurring alarm: " + ClxSimpleDateFormat.getDateFormatCL(getContext()).format(mAlarmTime));
			}
			
			// An empty tone column leaves m_uriAlarmSound unchanged, and a null uri is labelled as
			// the default alarm.
			String sAlarmTone = cursTask.getString(32);
			if (sAlarmTone != null && sAlarmTone.length() > 0)
				m_uriAlarmSound = Uri.parse(sAlarmTone);
			
			m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound));
			
			// Location
			m_dLocationLongitude = cursTask.getDouble(28);
			// The location name, coordinates and address parts fill m_cLocation, which
			// recordToContentValues writes back and getLocationInfo hands to the picker.
			m_dLocationLatitude = cursTask.getDouble(29);
			m_cLocation.Name = cursTask.getString(7);
			m_cLocation.Latitude = cursTask.getDouble(29);
			m_cLocation.Longitude = cursTask.getDouble(28);
			m_cLocation.Company = cursTask.getString(34);
			m_cLocation.Street = cursTask.getString(35);
			m_cLocation.City = cursTask.getString(36);
			m_cLocation.State = cursTask.getString(37);
			m_cLocation.Zip = cursTask.getString(38);
			m_cLocation.Country = cursTask.getString(39);
			m_cLocation.MapFile = cursTask.getString(41);
			m_cLocation.MapFileOther = cursTask.getString(42);
			m_cLocation.MapType = cursTask.getInt(40);
			
			updateCategory(sCategory);
			
			// Attachments
			AttachmentListControl attachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
			// Attachments stored for this record type and id replace whatever the control held
			// before.
			attachments.clearAttachments();
			attachments.addAttachments(App.DB.getAttachmentInfos(3, cursTask.getLong(0)));
			BaseActivity.updateAllFonts(attachments);
			
			// Activity type, stripped from the subject for editing
			if (App.isActivityTypeSupported())
			{
				// The activity type is looked up by id and name. Failing that, the
				// default type for record type 3 is used. The type marker is stripped from the
				// subject, and its format is kept to be re-applied on save.
				ActivityTypeData Activity = ActivityTypes.Instance.getActivityTypeData(cursTask.getLong(48), cursTask.getString(47), null);
				if (Activity == null)
					Activity = ActivityTypes.Instance.getDefaultActivityType(3);
				
				if (Activity != null)
				{
					m_cSpinnerActivityType.setSelectionByID(Activity.ID);
					// The format is read before stripType changes m_sSubject, and the subject
					// field is refilled with the stripped text.
					m_FormatTypeOriginal = ActivityTypes.Instance.getFormatType(m_sSubject);
					m_sSubject = ActivityTypes.Instance.stripType(m_sSubject);
					this.mSubjectEditText.setText(m_sSubject, TextView.BufferType.EDITABLE);
				}
			}
	    }
		else
		{
			// Defaults for a new record. The category comes from the extraCategory extra, then
			// from the defaultCategoryTask preference, and a value of - means none; extras are
			// ignored on a tablet sub-screen.
			Intent intent = this.getIntent();

			mPercent_Complete.setText("0");
			setDueDate(0);
			setStartDate(0);

			String sCat = null;
			
			if (!isTabletSubScreen() && intent != null)
				sCat = intent.getStringExtra("extraCategory");
			if (sCat == null || sCat.length() == 0)
				sCat = App.getPrefStr("defaultCategoryTask", "");
			if (sCat == null || sCat.equalsIgnoreCase("-"))
				sCat = "";
			
			if (!isTabletSubScreen() && intent != null)
				addLinks(intent.getStringExtra("extraMultiContactIds"), intent.getStringExtra("extraMultiContactNames"), "");
			
			// Set the priority to the middle.
			mPriorityPopUpMenu.setSelection(mPriorityStrings.size() / 2);
			
			mCalDueDate = null;
			mCalStartDate = null;
			
			// Today's year, month and day in the device zone at 12:00 UTC. It becomes the start
			// date or due date when taskDefaultStartDate or taskDefaultDueDate is 1; an
			// EXTRA_DUE_DATE extra overrides the due date, and 0 leaves it unset.
			Calendar calLocal = Calendar.getInstance();
			Calendar calGMT = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

			calGMT.set(Calendar.YEAR, calLocal.get(Calendar.YEAR));
			calGMT.set(Calendar.MONTH, calLocal.get(Calendar.MONTH));
			calGMT.set(Calendar.DAY_OF_MONTH, calLocal.get(Calendar.DAY_OF_MONTH));
			calGMT.set(Calendar.HOUR_OF_DAY, 12);
			calGMT.set(Calendar.MINUTE, 0);
			calGMT.set(Calendar.SECOND, 0);
			calGMT.set(Calendar.MILLISECOND, 0);
			
			long lStartDate = 0;
			long lDueDate = 0;
			
			if (App.getPrefLong("taskDefaultStartDate", 0L) == 1L)
				lStartDate = calGMT.getTimeInMillis();
			
			if (App.getPrefLong("taskDefaultDueDate", 0L) == 1L)
				lDueDate = calGMT.getTimeInMillis();
			
			if (intent != null && intent.hasExtra(EXTRA_DUE_DATE))
				lDueDate = intent.getLongExtra(EXTRA_DUE_DATE, 0);
			setDates(lDueDate, lStartDate);
			updateStatusField();
			
			m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound));
			updateCategory(sCat);
			
			mAlarmTime = null;	
			
			updateAlarmTime();
			
			if (intent != null)
			{
				if (intent.getBooleanExtra("extraPrivate", false))
					m_checkPrivate.setChecked(true);

				if (intent.hasExtra("extraNote"))
					mNoteEditText.setText(intent.getStringExtra("extraNote"));
			}
			
			// Force the proper fields to be shown.
			int index = m_cSpinnerRecurrenceType.getSelectedItemPosition();
			// No rule was loaded, so the panel rows are shown for whatever type the spinner
			// currently holds.
			showRecurrence((int)m_cRecurrenceTypes[index].m_lID);
			
			// Default the activity type
			if (App.isActivityTypeSupported())
			{
				ActivityTypeData Activity = ActivityTypes.Instance.getDefaultActivityType(3);
				
				if (Activity != null)
					m_cSpinnerActivityType.setSelectionByID(Activity.ID);
			}
			
			if (App.isActivityTypeSupported())
				m_FormatTypeOriginal = ActivityTypeHelper.FormatType.None;
		}
		
		// The edit mode is decided only after the rule is known; an unresolved recurring record
		// opens the instance-or-series prompt here.
		verifyEditType();
		verifyAlarmField();
	}
	
	@Override
	protected void loadRecord() 
	{
		super.loadRecord();

		// Held for the whole fill so checkbox listeners open no pickers while values are set; it
		// is lowered again at the end.
		m_bLoading = true;
		// When the id is not positive or no database is available, cursorToUI(null) fills the
		// new-record defaults instead.
		ClSqlDatabase DB = App.DB;
		Cursor cursTask = null;
		Cursor cursTemplate = null;

		// Update all of the controls that have a value based on the db
		if(m_lRecordID > 0 && DB != null)
		{
			if (m_bIsTemplate)
			{
				Cursor cursTemplateTmp = null;
				
				// A zero m_lTemplateFromID means the id names a template. Otherwise the id names a
				// task whose values go through taskToTemplate and back into a task-shaped cursor,
				// so the new template starts from that task.
				if (m_lTemplateFromID == 0)
				{
					// Normal editing of a template
					cursTemplate = App.DB.getTemplate(m_lRecordID);
					if (cursTemplate != null && cursTemplate.moveToFirst())
						cursTask = App.DB.templateToTask(cursTemplate);
				}
				else
				{
					// Editing of a task template based on the contents of a record (from the Tasks list menu option)
					cursTemplateTmp = App.DB.getTask(m_lRecordID);
					if (cursTemplateTmp != null)
					{
						if (cursTemplateTmp.moveToFirst())
						{
							ContentValues cvTaskTmp = ClSqlDatabase.cursorToContentValues(cursTemplateTmp);  
							
							ContentValues cvTemplateTmp = DB.taskToTemplate(cvTaskTmp);
							String sData = cvTemplateTmp.getAsString("data");
							ContentValues cvTemplate = ClSqlDatabase.JSONtoContentValues(sData);
							
							cursTask = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), cvTemplate);
						}
						cursTemplateTmp.close();
					}
				}
				
				m_iEditType = EDITTYPE_ALLINSTANCES; // A template is the entire record not a single instance 
			}
			else
				cursTask = DB.getTask(m_lRecordID);
			
			// cursorToUI runs only when the cursor has a row; the template name is read from the
			// template cursor before both cursors are closed.
			if (cursTask != null)
			{
				if (cursTask.moveToFirst())
					cursorToUI(cursTask);
				cursTask.close();
				
				if (m_bIsTemplate && cursTemplate != null)
					((EditText)findViewById(R.id.editTextTemplateName)).setText(cursTemplate.getString(1));
			}
			
			if (cursTemplate != null)
				cursTemplate.close();
		}
		else
			cursorToUI(null);
		
		m_bLoading = false;
		
		if (m_lRecordID > 0)
		{
			// Diagnostic log only: the due date is formatted in UTC and the alarm with formatCL.
			if (Log.isEnabled())
			{
				long lAlarmTime = this.getAlarmTime();
				long lDueDate = this.getDueDate();
				String sExtra = "";
				
				ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateFormatCL(this.getContext());
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
								
				if (lDueDate != 0)
					sExtra += " [DueDate=" + sdf.format(lDueDate) + "]";
				
				if (lAlarmTime != 0)
					sExtra += " [AlarmTime=" + ClxSimpleDateFormat.formatCL(getContext(), lAlarmTime) + "]";
				Log.d(TAG, "loadRecord() " + mSubjectEditText.getText() + " [ID=" + m_lRecordID + "]" + sExtra);
			}
		}
		else
			Log.d(TAG, "loadRecord() [new record]");
	}
		
	/**
	 * A calendar is created only for a nonzero date, while an existing calendar is overwritten
	 * even by 0. Both are then passed through Utility.verifyUntimedDateInUTC again and moved to
	 * UTC. A nonzero date ticks its box and redraws its button; 0 unticks it and shows not set.
	 * Nothing happens unless the start, due and alarm buttons all exist.
	 */
	private void setDates(long lDueDate, long lStartDate)
	{
		if (mStartDate_Button != null && mDueDate_Button != null && mAlarmDate_Button != null)
		{
			if (mCalDueDate == null)
			{
				if (lDueDate != 0)
				{
					mCalDueDate = getDefaultDueDate();
					mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDueDate));
				}
			}
			else
				mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDueDate));
			
			if (mCalStartDate == null)
			{
				if (lStartDate != 0)
				{
					mCalStartDate =  getDefaultStartDate();
					mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lStartDate));
				}
			}
			else
				mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lStartDate));
	    	
			if (mCalStartDate != null)
			{
				mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(mCalStartDate.getTimeInMillis()));
				mCalStartDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			
			if (mCalDueDate != null)
			{
				mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(mCalDueDate.getTimeInMillis()));
				mCalDueDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			
			if (lDueDate != 0)
			{
				mHasDueDate_CheckBox.setChecked(true);
				updateDueDateTime();
			}
			else
			{
				mHasDueDate_CheckBox.setChecked(false);
				mDueDate_Button.setText(R.string.not_set);
			}
	
			if (lStartDate != 0)
			{
				mHasStartDate_CheckBox.setChecked(true);
				updateStartDateTime();
			}
			else
			{
				mHasStartDate_CheckBox.setChecked(false);
				mStartDate_Button.setText(R.string.not_set);
			}
		}		
	}
	
	/**
	 * Due-date half of setDates without the zone change: an existing calendar is written even for
	 * 0, and 0 unticks the box and shows not set.
	 */
	private void setDueDate(long lDueDate)
	{
		if (mStartDate_Button != null && mDueDate_Button != null && mAlarmDate_Button != null)
		{
			if (mCalDueDate == null)
			{
				if (lDueDate != 0)
				{
					mCalDueDate = getDefaultDueDate();
					mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDueDate));
				}
			}
			else
				mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDueDate));
			
			if (lDueDate != 0)
			{
				mHasDueDate_CheckBox.setChecked(true);
				updateDueDateTime();
			}
			else
			{
				mHasDueDate_CheckBox.setChecked(false);
				mDueDate_Button.setText(R.string.not_set);
			}
		}		
	}
	
	/**
	 * Start-date half of setDates with the same rules: an existing calendar is written even for 0,
	 * and 0 unticks the box and shows not set.
	 */
	private void setStartDate(long lStartDate)
	{
		if (mStartDate_Button != null && mDueDate_Button != null && mAlarmDate_Button != null)
		{
			if (mCalStartDate == null)
			{
				if (lStartDate != 0)
				{
					mCalStartDate =  getDefaultStartDate();
					mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lStartDate));
				}
			}
			else
				mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lStartDate));
			
			if (lStartDate != 0)
			{
				mHasStartDate_CheckBox.setChecked(true);
				updateStartDateTime();
			}
			else
			{
				mHasStartDate_CheckBox.setChecked(false);
				mStartDate_Button.setText(R.string.not_set);
			}
		}		
	}
	
	/**
	 * Utility function to get the time for mCalDueDate due date value.
	 */
	private long getDueDate()
	{
		// Returns 0 when the button is missing or not VISIBLE, or when no date is set. Otherwise
		// it forces mCalDueDate itself to 12:00:00.000 UTC and returns that instant.
		long lDueDate = 0;
		if(mDueDate_Button == null)
			return 0;
		
		if (mCalDueDate != null)
		{
			if (mDueDate_Button.getVisibility() == View.VISIBLE)
			{
				mCalDueDate.setTimeZone(TimeZone.getTimeZone("UTC"));
				mCalDueDate.set(Calendar.HOUR_OF_DAY, 12);	// 12:00 pm
				mCalDueDate.set(Calendar.MINUTE, 0);
				mCalDueDate.set(Calendar.SECOND, 0);
				mCalDueDate.set(Calendar.MILLISECOND, 0);
				lDueDate = mCalDueDate.getTimeInMillis();
			}
		}
		return lDueDate;
	}
	
	/**
	 * Utility function to get the time for mCalStartDate start date value.
	 */
	private long getStartDate()
	{
		// Same rules as getDueDate: the start calendar is changed in place to 12:00 UTC before its
		// instant is returned.
		long lStartDate = 0; 
		if(mStartDate_Button == null)
			return 0;

		if (mCalStartDate != null)
		{
			if (mStartDate_Button.getVisibility() == View.VISIBLE)
			{
				mCalStartDate.setTimeZone(TimeZone.getTimeZone("UTC"));
				mCalStartDate.set(Calendar.HOUR_OF_DAY, 12);	// 12:00 pm
				mCalStartDate.set(Calendar.MINUTE, 0);
				mCalStartDate.set(Calendar.SECOND, 0);
				mCalStartDate.set(Calendar.MILLISECOND, 0);
				lStartDate = mCalStartDate.getTimeInMillis();
			}
		}
		return lStartDate;
	}
	
	/**
	 * Utility function to get the mAlarmTime value without seconds.
	 */
	private long getAlarmTime()
	{
		// Seconds and milliseconds are dropped on a copy, so mAlarmTime keeps its value; 0 means
		// no alarm.
		long lAlarmTime = 0; 
		Calendar calTmp = Calendar.getInstance();
		
		if (mAlarmTime != null)
		{
			calTmp.setTimeInMillis(mAlarmTime.getTimeInMillis());
			calTmp.set(Calendar.SECOND, 0);
			calTmp.set(Calendar.MILLISECOND, 0);
			lAlarmTime = calTmp.getTimeInMillis();
		}
		return lAlarmTime;
	}
	
	protected boolean isCompleted()
	{
		// A ticked box or a percentage of 100 or more each count as complete; unparseable text
		// counts as 0.
		boolean bComplete = false;
		
		if (mCompleted_CheckBox != null && mCompleted_CheckBox.isChecked())
			bComplete = true;
		
		// If we have 100% complete then lets consider the event completed.
 		if (mPercent_Complete != null)
 		{
 			int percentVal = 0;
 			try {
 				percentVal = Integer.parseInt(mPercent_Complete.getText().toString());
 			}
 			catch (NumberFormatException e) {
 			}
 			if(percentVal >= 100)
 				bComplete = true;
 		}
		return bComplete;
	}
	
	@Override
	protected ContentValues recordToContentValues() 
	{
		// If reading the form throws, the error is logged and the values gathered so far are
		// returned, so saveRecord may receive a partial map.
		ContentValues values = new ContentValues();
		Calendar calTmp = Calendar.getInstance();
		
	    try
	    {
			String sSubject = mSubjectEditText.getText().toString();
			String sNote = mNoteEditText.getText().toString();
			if (isOpportunity())
				sNote = buildOpportunityNote(sNote);
			String sLocation = mLocationEditText.getText().toString();
			String sProject = mProjectEditText.getText().toString();
			// The spinner position plus one is the numeric priority. For the alpha style the
			// selected name is saved as priorityString; otherwise Tasks.priorityToString supplies
			// the text.
			int iPriority = mPriorityPopUpMenu.getSelectedItemPosition() + 1;
			String sPriorityString = mPriorityEditText.getText().toString();
			int iComplete = isCompleted() ? 1 : 0;
			int percentComplete = 0;
			try {
				percentComplete = Integer.parseInt(mPercent_Complete.getText().toString());
			}
			catch (NumberFormatException e) {
			}
			
			// Clamped to the range 0 to 100. Example: 150 is saved as 100 and -5 as 0.
			if(percentComplete >= 100)
				percentComplete = 100;
			else if (percentComplete <= 0)
				percentComplete = 0;

			// Fix the state of the complete check-box
			updateStatusField();
			
			// Read after updateStatusField, so the saved status agrees with the percentage.
			Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem)mSpinnerStatus.getSelectedItem();
			String sStatus = spinnerItem.m_sName;
			
			long lPrivate = m_checkPrivate.isChecked() ? 1 : 0;
	
		   	values.put("subject", sSubject);
	    	values.put("note", sNote);
	    	values.put("location", sLocation);
	    	values.put("project", sProject);
			values.put("clxcategory", Categories.getFirstCategory(m_sCategories));
			values.put("multiCategory", Categories.getNormalizedCategoryList(m_sCategories));
	    	values.put("modifiedHH", System.currentTimeMillis());
	    	if (m_bUsePriorityString)
	    		values.put("priorityString", sPriorityString);
	    	else
	    	{
	    		values.put("priority", iPriority);
	    		values.put("priorityString", m_lPriorityStyle == 2 ?  
	    				((PriorityString)mPriorityPopUpMenu.getSelectedItem()).Name : Tasks.priorityToString(getContext(), iPriority));
	    	}
	    	values.put("completed", iComplete);
	    	values.put("percentComplete", percentComplete);
	    	values.put("status", sStatus);
	    	
	    	values.put("private", lPrivate);
		
	    	// The rule is rebuilt from the panel on every save; an empty string means the task
	    	// does not recur.
	    	String sRRule = calculateRRule();
		    if (sRRule != null)
		    	sRRule = sRRule.trim();
		    
	    	long lValue = 0;
	    	long lDueDate = 0;
	    	if (mDueDate_Button != null)
	    	{
		    	// The due date is saved under startTimestamp. With its box unticked it is 0 unless
		    	// the task recurs, and a recurring task with no date gets today through
		    	// initializeDueDate so the rule has an anchor.
		    	lDueDate = getDueDate();
	
		    	if (!mHasDueDate_CheckBox.isChecked())
		    	{
			    	if (sRRule == null || sRRule.length() == 0)
			    		lDueDate = 0;
		    	}

		    	lValue = lDueDate;
		    	if (lValue == 0 && sRRule != null && sRRule.length() > 0)
		    	{
		    		initializeDueDate();
		    		lValue = getDueDate();
		    	}
	
		    	values.put("startTimestamp", lValue);
	    	}
	    	
	    	if (mStartDate_Button != null)
	    	{
		    	// The start date is saved under startDate2 and is 0 whenever its box is unticked.
		    	lValue = getStartDate();
		    	if (!mHasStartDate_CheckBox.isChecked())
		    		lValue = 0;
		    	values.put("startDate2", lValue);
	    	}
		    	
	    	if (mAlarmDate_Button != null)
	    	{
		    	lValue = getAlarmTime(); 
		    	long lOriginalAlarm = lValue;
		    	
	    		// originalAlarm is the alarm moved to the series start, keeping its distance from
	    		// the due date, and then given back its own hour and minute in the device zone.
	    		// Example, device in UTC: due at 12:00 on day 10, alarm at 08:00 on day 9, series
	    		// start at 12:00 on day 3. The offset is 28 hours, so originalAlarm becomes 08:00
	    		// on day 2.
	    		if (sRRule != null && sRRule.length() > 0 && lValue > 0 && m_lOriginalRecurrenceStartDate > 0 && lDueDate != 0)
	    		{
    				// Keep the alarm's offset from the due date relative to the original recurrence start
    				lOriginalAlarm = m_lOriginalRecurrenceStartDate - (lDueDate - lValue);
    				
    				if (lOriginalAlarm != 0)
    				{
	    				calTmp.setTimeInMillis(lValue);
	    				int iHour = calTmp.get(Calendar.HOUR_OF_DAY);
	    				int iMinute = calTmp.get(Calendar.MINUTE);
	    				
	    				// Use the hour:minute from the alarm time and the month/day/year 
    					// from the shifted date 
	    				calTmp.setTimeInMillis(lOriginalAlarm);
	    				calTmp.set(Calendar.HOUR_OF_DAY, iHour);
	    				calTmp.set(Calendar.MINUTE, iMinute);
	    				calTmp.set(Calendar.SECOND, 0);
	    				calTmp.set(Calendar.MILLISECOND, 0);
	    				lOriginalAlarm = calTmp.getTimeInMillis();
    				}
	    		}
	    		
	    		// For a recurring task, an alarm already in the past is saved as 0 while
	    		// originalAlarm keeps the series value; lastSnooze is reset on every save.
	    		if (sRRule != null && sRRule.length() > 0)
	    			if (lValue < System.currentTimeMillis())
	    				lValue = 0;

	    		values.put("alarmDateTime", lValue);
		    	values.put("originalAlarm", lOriginalAlarm);
		    	values.put("lastSnooze", 0);
	    	}
	    	values.put("multiContactIds", getLinkIds());
	    	values.put("multiContactNames", getLinkNames());
	    	values.put("rrule", sRRule);

	    	// recurrenceStartDate is written only for new records or records without one, so later
	    	// due-date edits keep the series anchor.
	    	if (sRRule != null && sRRule.trim().length() > 0)
	    	{
	    		if (m_lRecordID <= 0 || m_lOriginalRecurrenceStartDate == 0)
	    			values.put("recurrenceStartDate", values.getAsLong("startTimestamp"));
	    	}
	    	
	    	if (sRRule != null && sRRule.trim().length() > 0)
	    	{
	    		if (iComplete == 1)
	    		{
	    			values.remove("completed");		// By removing completed, the status we calculated earlier will prevail when the record is inserted/updated
	    			if (percentComplete == 100)
	    				values.remove("percentComplete");		// Don't artifically set percentComplete on recurrring task records
	    		}
	    	}
	    	
	    	// All location fields come from m_cLocation, which the picker or the loaded record
	    	// filled; the typed location text is saved separately above.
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
	    	
	    	// An empty string stands for the default tone.
	    	values.put("alarmTone", m_uriAlarmSound != null ? m_uriAlarmSound.toString() : "");
	    	
	    	// Only update the field if we have a subject
	    	if (App.isActivityTypeSupported() && sSubject != null && sSubject.length() > 0)
	    	{
	    		// The selected type is saved by its English name when present, and the subject
	    		// gets its type marker back in the loaded format, or in the full form with
	    		// parentheses when it had none. Skipped for an empty subject.
	    		ActivityTypeData Activity = ActivityTypes.Instance.getActivityTypeData(((Utility.SpinnerItem)m_cSpinnerActivityType.getSelectedItem()).m_lId);
	    		if (Activity != null)
	    		{
	    			values.put("activityType", Activity.NameEnglish != null && Activity.NameEnglish.length() > 0 ? Activity.NameEnglish : Activity.Name);
	    			values.put("activityTypeID", Activity.ID);
	    			values.put("subject", Activity.combineType(sSubject, m_FormatTypeOriginal != ActivityTypeHelper.FormatType.None ? m_FormatTypeOriginal : ActivityTypeHelper.FormatType.FullWithParenthesis));
	    		}	    		
	    	}
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "recordToContentValues()", e); 
	    }
        return values;
	}
	
	@Override
	public boolean saveRecord()
	{
		// Returns false only when no database is available; any failure after that is logged, and
		// true is still returned.
		super.saveRecord();
		
		if (App.DB == null)
			return false;
		
		try
		{
			// Parse the text fields to build the ContentValues().
		
			ContentValues values = recordToContentValues();
			
			String sSubject = values.containsKey("subject") ? values.getAsString("subject") : null;
		    String sNote = values.containsKey("note") ? values.getAsString("note") : null;
		    String sLocation = values.containsKey("location") ? values.getAsString("location") : null;
		    String sRRule = values.containsKey("rrule") ? values.getAsString("rrule") : null;
		    // completed may have been removed for a completed recurring task, and isCompleted
		    // decides in that case.
		    int iComplete = values.containsKey("completed") ? values.getAsInteger("completed") : isCompleted() ?  1 : 0;
		    		    
		    boolean bRecordHasValues = false;
		    // A record counts as having content when its subject, note or location is non-empty;
		    // an empty new task is never inserted.
		    if((sNote != null && sNote.length() > 0) || ((sSubject != null) && sSubject.length() > 0) || (sLocation != null && sLocation.length() > 0))
		    	bRecordHasValues = true;
		    
		    // Templates are saved as template rows. A new template is inserted when the id is new,
		    // or when the template was built from a task (m_lTemplateFromID nonzero).
		    if (m_bIsTemplate)
		    {
		    	ContentValues cvTemplate = App.DB.taskToTemplate(values);
		    	cvTemplate.put("name", ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
		    	cvTemplate.put("modifiedHH", System.currentTimeMillis());
			    
		    	if (bRecordHasValues || cvTemplate.getAsString("name").length() > 0)
		    	{
			    	if (m_lRecordID > 0 && m_lTemplateFromID == 0)
			    		App.DB.updateTemplate(m_lRecordID, cvTemplate);
			    	else
			    		m_lRecordID = App.DB.insertTemplate(cvTemplate);
		    	}
		    }
		    else
		    {
			    AttachmentListControl attachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
			    // Editing one occurrence: App.DB.completeTask is called on the series with the
			    // completion state, and the id it returns becomes the record the values are saved
			    // to. rrule is removed so that record does not recur.
			    if (m_iEditType == EDITTYPE_INSTANCE)
			    {
			    	m_lRecordID = App.DB.completeTask(m_lRecordID, iComplete == 1 ? true : false, null);
			    	
			    	// Remove RRULE as we are saving the instance, not the record 
			    	values.remove("rrule");  
			    }
			    
			    if (m_lRecordID <= 0)
			    	values.put("createDate", System.currentTimeMillis());
			   	 
		    	// Attachments are written first and their change flag joins isTaskChanged, so an
		    	// edit that only touches attachments still counts. The toast, update, history
		    	// flags and contact next action all run only when something changed.
		    	if (m_lRecordID > 0)
		    	{
		    		// If attachments were changed then treat as if saving a record (even though the record might not be changed)
		    		boolean bAttachmentsChanged = App.DB.updateAttachmentsForRecord(3, m_lRecordID, attachments.getAttachments());
		    		if (App.DB.isTaskChanged(values, m_lRecordID) || bAttachmentsChanged)
		    		{
		    			String message = getApplicationContext().getString(R.string.save_record);
		    			int duration = Toast.LENGTH_SHORT;
		    			Toast toast = Toast.makeText(getContext(), message, duration);
		    			toast.show();
		    			App.DB.updateTask(m_lRecordID, values);	
		    			
		    			// Update any linked contacts for history
		    			updateLinkedContactsHasHistory();
		    			App.DB.updateContactNextAction(values.getAsString("multiContactIds"));
		    			onUserChangedRecord(3, m_lRecordID);
		    		}
		    	}
		    	else if (bRecordHasValues)
		    	{
		    		// Inserts only when the form has content. Attachments need the new id, so they
		    		// are written after insertTask.
		    		String message = getApplicationContext().getString(R.string.save_record);
	    			int duration = Toast.LENGTH_SHORT;
	    			Toast toast = Toast.makeText(getContext(), message, duration);
	    			toast.show();

		    		long lRecordID = App.DB.insertTask(values);
			    	
			    	m_lRecordID = lRecordID;
		    		
		    		App.DB.updateAttachmentsForRecord(3, m_lRecordID, attachments.getAttachments());
		    		
		    		// Update any linked contacts for history
		    		updateLinkedContactsHasHistory();
		    		App.DB.updateContactNextAction(values.getAsString("multiContactIds"));
		    		onUserAddedRecord(3, m_lRecordID);
		    	}
		    }
		    
	    	// A completed recurring task is completed through App.completeTask after saving, which
	    	// makes up for the completed flag that recordToContentValues left out.
	    	if (sRRule != null && sRRule.trim().length() > 0)
	    	{
	    		if (iComplete == 1)
	    		{
	    			App.completeTask(getContext(), m_lRecordID, true, null);
	    		}
	    	}
	    	
	    	// Reset alarms regardless of whether the record changed
	    	AlarmDatabase.logAlarm("TaskActivity", "startSetNextAlarm() called (saved task)");
	    	// Any notification for this task's alarm is dismissed and alarms are rescheduled even
	    	// when nothing changed, so an edited alarm time takes effect.
	    	long lAlarmID = 0;
	       	if (App.AlarmDB != null)
	       		lAlarmID = App.AlarmDB.getAlarmIDByTaskID(m_lRecordID);
	    	TaskAlarm.dismissNotificationMgr(getContext(), lAlarmID);
	    	
		    DejaLink.startSetNextAlarm(getContext(), true, true, m_handler);
		}
		catch (Exception e)
		{
			Log.e(TAG, "saveTask failed", e);
		}

		return true;
	}
	
	@Override
	public boolean isTempRecord()
	{
		boolean bReturn = super.isTempRecord();
		
		// Tasks imported from a vcal are treated as temporary records
		if (m_bIsVCal)
			bReturn = true;
		
		return bReturn;
	}
	
	@Override
	protected void onCancel()
	{
		// On a cancel delete the record if it is a temporary record
		try
		{
			// Temporary records, including tasks flagged as vCal imports, are deleted before the
			// base class handles the cancel.
			if (isTempRecord())
			{
				if (App.DB != null)
					App.DB.deleteTask(m_lRecordID);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "onCancel failed", e);
		}
		
		super.onCancel();
	}

	@Override
	protected void onDelete() 
	{  
		try
		{
			// Templates are deleted directly. For one occurrence, completeTask with false is
			// called first, and the confirmation then acts on the id it returns.
			if (m_lRecordID >= 0 && App.DB != null)
			{
				AlarmDatabase.logAlarm("TaskActivity", "startSetNextAlarm() called (deleted task)");
				if (m_bIsTemplate)
				{
					App.DB.deleteTemplate(m_lRecordID);
			        m_iResultCode = RESULT_DELETED;
			        finish();					
				}
				else
				{
			       	if (m_iEditType == EDITTYPE_INSTANCE)
				    {
				    	m_lRecordID = App.DB.completeTask(m_lRecordID, false, null);
				    }

			       	App.deleteTaskConfirm(m_lRecordID, getContext(), new DejaLink.GenericCallback() {	
						@Override
						public void onComplete(int iResult) {
					        // Only a positive result from the confirmation counts: notifications
					        // and alarms are refreshed and the screen closes with RESULT_DELETED;
					        // otherwise the form stays open.
					        if (iResult > 0)
					        {
					        	onUserDeletedRecord(3, m_lRecordID);
					        	
					        	long lAlarmID = 0;
					        	if (App.AlarmDB != null)
					        		lAlarmID = App.AlarmDB.getAlarmIDByTaskID(m_lRecordID);
					        	TaskAlarm.dismissNotificationMgr(getContext(), lAlarmID);
					        	
					        	DejaLink.startSetNextAlarm(getContext());

								m_iResultCode = RESULT_DELETED;
								finish();
							}
						}	
			       	}, m_iThemeID);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "onDelete failed", e);
		}
	}

	/**
	 * The onCheckedChanged callback function for mHasDueDate_CheckBox
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Ignored while loading. Ticking with no date creates today's date and opens the picker
		// unless state is being restored; with a date it clicks the button to reopen the picker.
		// Unticking clears the date through setDueDate(0).
		if(!m_bLoading)
		{
			if(mDueDate_Button != null)
			{
				if(isChecked)
				{
					if(mCalDueDate == null)
					{
						mCalDueDate = getDefaultDueDate();
						updateDueDateTime();
						
						if (!m_bRestoringState)	// Make sure we do not try and show a Dlg while restoring state
							showDialog(DUE_DATE_DIALOG_ID);
					}
					else
						mDueDate_Button.performClick();
	
					updateAlarmTime();
				}
				else
				{
					// Remove the DueDate and clear the button.
					setDueDate(0);
				} 
			}
		}
	}
	
	/**
	 * Redraws the due button with the UTC formatter and ticks the box, which reaches
	 * onCheckedChanged, so callers that must not open a picker raise m_bLoading first. A start
	 * date later than the due date is pulled back to it. Example: start on day 12 and due set to
	 * day 10 moves the start to day 10.
	 */
	private void updateDueDateTime()  {
		
		if (mStartDate_Button != null && mDueDate_Button != null && mAlarmDate_Button != null)
		{
			if(mCalDueDate == null)
			{
				mCalDueDate = getDefaultDueDate();
			}
			
			String dateText = mDateFormatUTC.format(mCalDueDate.getTime());
			
			mDueDate_Button.setText(dateText);
			mHasDueDate_CheckBox.setChecked(true);
			
			// If the StartDate is after the dueDate
			if(mCalDueDate != null && mCalStartDate != null)
			{
				if(mCalDueDate.getTimeInMillis() < mCalStartDate.getTimeInMillis())
				{
					mCalStartDate.setTimeInMillis(mCalDueDate.getTimeInMillis());
					updateStartDateTime();
				}
			}
		}
	}
	
	/**
	 * Mirrors updateDueDateTime: a due date before the start date is pushed forward to it. The
	 * mutual calls stop after one step because the two dates are then equal. The method also keeps
	 * the week-number spinner in step with the start date.
	 */
	private void updateStartDateTime() {
			
		if (mStartDate_Button != null && mDueDate_Button != null && mAlarmDate_Button != null)
		{
			Calendar calDate = Calendar.getInstance();
			
	        if(mCalStartDate == null)
	        	mCalStartDate = getDefaultStartDate();
			
	        String dateText = mDateFormatUTC.format(mCalStartDate.getTime());
				
			mStartDate_Button.setText(dateText);
			mHasStartDate_CheckBox.setChecked(true);
			
			// If the dueDate is before the StartDate then set the 
			// dueDate to be the StartDate.
			if(mCalDueDate != null && mCalStartDate != null)
			{
				if(mCalDueDate.getTimeInMillis() < mCalStartDate.getTimeInMillis())		
				{
					mCalDueDate.setTimeInMillis(mCalStartDate.getTimeInMillis());
					updateDueDateTime();
				}
			}		
			
			calDate.setTimeInMillis(mCalStartDate.getTimeInMillis());
			
			int iDay = calDate.get(Calendar.DAY_OF_MONTH);
			int iYear = calDate.get(Calendar.YEAR);
			int iMonth = calDate.get(Calendar.MONTH);
			int iWeekDay = calDate.get(Calendar.DAY_OF_WEEK);

			// The start day's week instance in its month and the highest instance of that weekday
			// in the month, compared below when choosing whether to change the week-number
			// spinner.
			int iWeek = RecurringHelper.getWeekInstanceInMonth(iDay);
			int iMaxWeek = RecurringHelper.getWeekInstanceMaxInMonth(iYear, iMonth, iWeekDay);
			if (iWeek == 5)	// 5 means last week
				iWeek = -1;
			
			// Set the start spinner to match the start date value
			Utility.SpinnerItem cItem = (Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem();
			int iStartWeek = (int)cItem.m_lId;

			int iCount = m_cSpinnerRecurrenceWeekNumber.getCount();
			for (int i = 0; i < iCount; i++)
			{
				Utility.SpinnerItem cI = (Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getItemAtPosition(i);
				if (cI.m_lId == iWeek)
				{
					// Don't change last day, if we are going from 31 to 30 we still need last week flag
					if (iStartWeek != -1 || iMaxWeek != iWeek)
						m_cSpinnerRecurrenceWeekNumber.setSelection(i);
					break;
				}
			}
		}
	}
	
	/**
	 * m_bHasAlarm is set before the checkbox is touched, so the alarm listener sees no change and
	 * does nothing. The alarm uses the device-zone formatters because it is a real moment, not a
	 * date stored at 12:00 UTC.
	 */
	private void updateAlarmTime()
	{
		if (mStartDate_Button != null && mDueDate_Button != null && mAlarmDate_Button != null)
		{
			if (mAlarmTime != null)
			{		
				String sDate = mDateFormat.format(mAlarmTime);
				String sTime = mTimeFormat.format(mAlarmTime);
				mAlarmDate_Button.setText(sDate + " " + sTime);
				m_bHasAlarm = true;
				
				if (!mHasAlarm_CheckBox.isChecked())
					mHasAlarm_CheckBox.setChecked(true);
			}
			else
			{
				String sDate = this.getContext().getString(R.string.not_set);
				mAlarmDate_Button.setText(sDate);
				m_bHasAlarm = false;
				
				if (mHasAlarm_CheckBox.isChecked())
					mHasAlarm_CheckBox.setChecked(false);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		// For this request code, when the locationLinkedContacts preference is on and the location
		// is empty, the returned contact's street, city, state and zip fill the location; nothing
		// is written without a street.
		case 588202:
			
			boolean bUseLinkedAddress = App.getPrefBool("locationLinkedContacts");
			
			if (bUseLinkedAddress)
			{
				int iLocationLength = mLocationEditText.getText().toString().length();
				if (resultCode == RESULT_OK && iLocationLength == 0)
				{
					long lContactRecordID = data.getLongExtra("extraContactID", 0);
					
					Cursor curContact = null;
					if (App.DB != null)
						curContact = App.DB.getContact(lContactRecordID);
					
					if (curContact != null)
					{
						if (curContact.moveToFirst())
						{
							String sStreet = curContact.getString(71);
							String sCity = curContact.getString(53);
							String sState = curContact.getString(68);
							String sZip = curContact.getString(74);
							
							if (sStreet != null && sStreet.length() > 0)
								mLocationEditText.setText(sStreet + ", " + sCity + ", " + sState + " " + sZip);
						}
						
						curContact.close();
					}
				}
			}
			break;
					
		case ACTIVITY_PRIORITYSTRINGS:
			// Make sure to fill alpha list *before* notifying changes in dataset
			fillAlphaPriorityList(getContext(), mPriorityStrings);
			mPriorityAdapter.notifyDataSetChanged();
			break;
		}		
	}
	
	/**
	 * 100 or more selects Completed and 1 to 99 In progress. At 0 or below only a Completed status
	 * moves back to Not started, so any other status the user chose is kept.
	 */
	private void updateStatusField()
	{
		int percentComplete = 0;
		
		try{
			percentComplete = Integer.parseInt(mPercent_Complete.getText().toString());
		}
		catch(Exception e)
		{
		}
		
		Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem)mSpinnerStatus.getSelectedItem();
	
		if(percentComplete >= 100)
		{
			Utility.SetSpinnerItemLong(this.mSpinnerStatus, 3L);		// Completed
		}
		else if(percentComplete > 0)
	 	{
			Utility.SetSpinnerItemLong(this.mSpinnerStatus, 2L);		// In progress
		}
	 	else if(percentComplete <= 0)
		{
			if(spinnerItem != null)
			{
				if(spinnerItem.m_lId == 3)
					Utility.SetSpinnerItemLong(this.mSpinnerStatus, 1L);	// Not started
			}
		}
	}
	
	/**
	 * Weekly shows the weekday row only when based on the due date, and redraws the due button.
	 * Monthly and yearly by day show the week number and no Based On row. Every other type except
	 * never shows the interval, end and Based On rows.
	 */
	protected void showRecurrence(int iType)
	{
		boolean bShowinterval = false;
		boolean bShowEnd = false;
		boolean bShowDayOfWeek = false;
		boolean bShowWeekNumber = false;
		boolean bShowBasedOn = false;
		
		switch (iType)
		{
		case RecurringHelper.RECURRENCETYPE_NEVER:												// None
			break;
		case RecurringHelper.RECURRENCETYPE_WEEKLY:												// Weekly
			bShowinterval = true;
			bShowEnd = true;
			bShowBasedOn = true;

			Utility.SpinnerItem cItem = (Utility.SpinnerItem)m_cSpinnerBasedOn.getSelectedItem();
			bShowDayOfWeek = cItem.m_lId == this.BASED_ON_DUE_DATE;
			this.updateDueDateTime();
			
			break;
		case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:												// Types that use the week number
		case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
			bShowinterval = true;
			bShowEnd = true;
			bShowWeekNumber = true;
			break;			
		default:
			bShowinterval = true;
			bShowEnd = true;
			bShowBasedOn = true;
			break;
		}
		
		m_cLinearLayoutInterval.setVisibility(bShowinterval ? View.VISIBLE : View.GONE);
		m_cLinearLayoutRecurrenceEnd.setVisibility(bShowEnd ? View.VISIBLE : View.GONE);
		m_cLinearLayoutRecurrenceDayOfWeek.setVisibility(bShowDayOfWeek ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.LinearLayoutWeekNumber).setVisibility(bShowWeekNumber ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.LinearLayoutBasedOn).setVisibility(bShowBasedOn ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Fills in an interval of 1 and the never end option when both are missing, then refreshes the
	 * end date, the weekday label and the visible rows for the type.
	 */
	protected void onChangeRecurrence(int iType)
	{
		if (m_cEditInterval.getText().toString().length() == 0)
			m_cEditInterval.setText("1");
		
		// Make sure when the recurrence is anything other than none that end never is checked
		if (!m_cRadioRecurrenceEndNever.isChecked() && !m_cRadioRecurrenceEndDate.isChecked() && !m_cRadioRecurrenceOccurrences.isChecked())
			m_cRadioRecurrenceEndNever.setChecked(true);
		
		updateRecurrenceEndTime(iType);
		updateDayOfWeek();
		showRecurrence(iType);
	}
	
	/**
	 * With RECURRENCETYPE_NEVER it only redraws the end button. Otherwise a due date is ensured,
	 * and an end that is unset or not past due plus one day is replaced by a default:
	 * Utility.DateToGMT of the due date at 00:00, extended by a week for daily, a month for
	 * weekly, a year for monthly and five years for yearly rules.
	 */
	protected void updateRecurrenceEndTime(int iType)
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		if (iType == RecurringHelper.RECURRENCETYPE_NEVER)
		{
			m_cButtonRecurrenceEndDate.setText(mDateFormatUTC.format(new Date(m_lRecurrenceEndDate)));
			return;
		}
		
		if (mCalDueDate == null)
			initializeDueDate();
		
		this.updateDueDateTime();
		cal.setTimeInMillis(mCalDueDate.getTimeInMillis());
		cal.add(Calendar.DATE, 1);		// End date must be at least 1 day out
		
		long lTomorrowGMT = cal.getTimeInMillis();
		
		// If the end date hasn't been set or the
		// end date is before tommorrow then set a
		// default end date.
		if (m_lRecurrenceEndDate == 0 || m_lRecurrenceEndDate <= lTomorrowGMT)
		{
			m_lRecurrenceEndDate = Utility.DateToGMT(mCalDueDate.getTimeInMillis());
			
			if (iType == RecurringHelper.RECURRENCETYPE_NEVER)
			{
				EventActivity.RecurrenceType cType = (EventActivity.RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem();
				iType = (int)cType.m_lID;
			}
			
			cal.setTimeInMillis(m_lRecurrenceEndDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			// Extend the end date based on the recurrence type
			switch (iType)
			{
			case RecurringHelper.RECURRENCETYPE_DAILY:
				cal.add(Calendar.DATE, 7);
				break;								
			case RecurringHelper.RECURRENCETYPE_WEEKLY:
				cal.add(Calendar.MONTH, 1);
				break;								
			case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
			case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:
				cal.add(Calendar.YEAR, 1);
				break;								
			case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
			case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:
				cal.add(Calendar.YEAR, 5);
				break;								
			}
			
			m_lRecurrenceEndDate = cal.getTimeInMillis();
		}
		
		m_cButtonRecurrenceEndDate.setText(mDateFormatUTC.format(new Date(m_lRecurrenceEndDate)));
		
		// The interval label names the unit for the type; a type missing from this switch keeps
		// the current label.
		switch (iType)
		{
		case RecurringHelper.RECURRENCETYPE_DAILY:
			m_cTextInterval.setText(R.string.days);
			break;
		case RecurringHelper.RECURRENCETYPE_WEEKLY:
			m_cTextInterval.setText(R.string.weeks);
			break;
		case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
		case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:
			m_cTextInterval.setText(R.string.months);
			break;
		case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
		case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:
			m_cTextInterval.setText(R.string.Recurr_every_years);
			break;
		}
	}
	
	/**
	 * Builds the weekday button label from the due date and the ticked weekday items; for weekly
	 * rules it can also tick a day or move mCalDueDate itself.
	 */
	protected void updateDayOfWeek()
	{
		String sDaysOfWeek = "";
		ClxSimpleDateFormat sdfDayOfWeek = new ClxSimpleDateFormat("EEEE");
		
		EventActivity.RecurrenceType cType = (EventActivity.RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem();
		int iType = (int)cType.m_lID;

		// Select the day based on the due date
		if (mCalDueDate != null)
		{
			updateDueDateTime();
			
			int iDayOfWeek = mCalDueDate.get(Calendar.DAY_OF_WEEK);
			iDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(iDayOfWeek);
			
			// Weekly only. If no weekday is ticked, the due date's weekday gets ticked. If the due
			// weekday is not ticked, the due date is advanced, at most seven days, to the first
			// ticked weekday in list order. Example: a Monday due date with only Wednesday ticked
			// moves two days ahead. The label lists the ticked days, comma separated.
			if (m_cRecurrenceDaysOfWeek != null && iType == RecurringHelper.RECURRENCETYPE_WEEKLY)
			{
				boolean bFound = false;
				
				for (int i = 0; i < 7; i++)
				{
					if (m_cRecurrenceDaysOfWeek[i].m_lID == iDayOfWeek && m_cRecurrenceDaysOfWeek[i].m_bChecked)
					{
						bFound = true;
						break;
					}
				}
				
				boolean bNoneChecked = true;
				int iCount = m_cRecurrenceDaysOfWeek.length;
				for (int i = 0; i < iCount; i++) 
				{
					if (this.m_cRecurrenceDaysOfWeek[i].m_bChecked)
					{
						bNoneChecked = false;
						break;
					}
				}
				
				boolean bMoved = false;
				for (int i = 0; i < iCount; i++)
				{
					// If none are checked then check the DueDate
					if (bNoneChecked)
					{
						if (this.m_cRecurrenceDaysOfWeek[i].m_lID == iDayOfWeek)
						{
							this.m_cRecurrenceDaysOfWeek[i].m_bChecked = true;
							this.m_cRecurrenceDaysOfWeek[i].m_bActive = true;
						}
					}
					
					// If the DueDate day isn't checked switch to next checked item
					if (!bFound && this.m_cRecurrenceDaysOfWeek[i].m_bChecked && !bMoved)
					{
						if (this.m_cRecurrenceDaysOfWeek[i].m_lID != iDayOfWeek)
						{
							for (int j = 0; j < 7; j++)
							{
								// Just try and move forward
								mCalDueDate.add(Calendar.DAY_OF_WEEK, 1); 
								iDayOfWeek = mCalDueDate.get(Calendar.DAY_OF_WEEK);
								iDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(iDayOfWeek);
								
								if (this.m_cRecurrenceDaysOfWeek[i].m_lID == iDayOfWeek)
								{
									updateDueDateTime();
									break;
								}
							}
							bMoved = true;
						}
					}
					
					if (this.m_cRecurrenceDaysOfWeek[i].m_bChecked)
					{
						if (sDaysOfWeek.length() > 0)
							sDaysOfWeek += ", ";
						
						sDaysOfWeek += this.m_cRecurrenceDaysOfWeek[i].m_sLabel;
					}
				}
			}
			
			// Without ticked days, or for rules that are not weekly, the label is the full weekday
			// name of the due date.
			if (sDaysOfWeek.length() == 0)
				sDaysOfWeek = sdfDayOfWeek.format(mCalDueDate.getTimeInMillis());			
			
			m_cButtonRecurrenceDayOfWeek.setText(sDaysOfWeek);
		}
	}
	
	/**
	 * Refreshes the weekday state, then ORs the ids of the ticked items into one mask, which
	 * loadRRule tests again item by item with a bitwise AND. Returns 0 when nothing is ticked.
	 */
	protected int getDayOfWeek()
	{
		int iDays = 0;
		
		if (m_cRecurrenceDaysOfWeek != null)
		{
			updateDayOfWeek();
			
			int iCount = m_cRecurrenceDaysOfWeek.length;
			for (int i = 0; i < iCount; i++)
			{
				if (m_cRecurrenceDaysOfWeek[i].m_bChecked)
					iDays |= m_cRecurrenceDaysOfWeek[i].m_lID;
			}
		}
		
		return iDays;
	}
	
	/** 
	 * Load all of the controls on the recurrence panel
	 * with data from the recurrence rule.
	 */
	protected void loadRRule(String sRRule)
	{
		// Needs a due date: without one, or with a rule of one character or less, the panel is
		// reset to never. Occurrences are chosen for a regenerative rule with a count of 0 or
		// more, -1 as end means never, and anything else means an end date. onChangeRecurrence
		// runs last and fills defaults only where values are still missing.
		if (mCalDueDate == null)
			Log.d(TAG, "WARNING!! loadRRule() with no due date");
		
		if (sRRule != null && sRRule.trim().length() > 1 && mCalDueDate != null)
		{
			RecurringHelper cRecurrence = new RecurringHelper(sRRule, mCalDueDate.getTimeInMillis(), null, null);
			int count = 0;
			
			count = m_cSpinnerRecurrenceType.getCount();
			for (int i = 0; i < count; i++)
			{
				if (((EventActivity.RecurrenceType)m_cSpinnerRecurrenceType.getItemAtPosition(i)).m_lID == cRecurrence.m_iRecurrenceType)
				{
					m_cSpinnerRecurrenceType.setSelection(i);
					break;
				}
			}
			
			// Set the checkboxes for the days of the week.
			if (cRecurrence.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_WEEKLY)		// Weekly
			{
				int count2 = m_cRecurrenceDaysOfWeek.length;
				long lDayOfWeek = cRecurrence.m_iDayOfWeek;
				
				for (int i = 0; i < count2; i++)
				{
					if ((lDayOfWeek & m_cRecurrenceDaysOfWeek[i].m_lID) != 0)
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
			
			long lBasedOn = cRecurrence.m_bRegenerative ? this.BASED_ON_COMPLETION_DATE : this.BASED_ON_DUE_DATE;
			count = m_cSpinnerBasedOn.getCount();
			for (int i = 0; i < count; i++)
			{
				if (((Utility.SpinnerItem)m_cSpinnerBasedOn.getItemAtPosition(i)).m_lId == lBasedOn)
				{
					m_cSpinnerBasedOn.setSelection(i);
					break;
				}
			}
			
			// Now time to fill out other controls
			m_cEditInterval.setText(Integer.toString(cRecurrence.m_iInterval));
			m_lRecurrenceEndDate = cRecurrence.m_lRecurrenceEndDate;

			if (cRecurrence.m_bRegenerative && cRecurrence.m_iOccurrences >= 0)
			{
				// Occurrences
				m_cEditOccurrences.setText(Integer.toString(cRecurrence.m_iOccurrences));
				m_cRadioRecurrenceOccurrences.setChecked(true);
			}
			else if (m_lRecurrenceEndDate == -1)
			{
				// End Never
				m_cRadioRecurrenceEndNever.setChecked(true);
			}
			else
			{
				// End Date
				m_cRadioRecurrenceEndDate.setChecked(true);
			}
			
			onChangeRecurrence(cRecurrence.m_iRecurrenceType);
		}
		else
			onChangeRecurrence(RecurringHelper.RECURRENCETYPE_NEVER);
	}
	
	/** 
	 * Build the recurrence rule based on all of the controls
	 * on the recurrence panel. 
	 */
	protected String calculateRRule()
	{
		// Completion-based rules always carry an occurrence count, 10 if the text does not parse,
		// and -1 when the end is never. The interval defaults to 1 and is raised to 1 if smaller;
		// End Never passes -1 as end date. Returns an empty string for the never type.
		boolean bOccurrences = false;
		int iOccurrences = 0;

		if (((Utility.SpinnerItem)m_cSpinnerBasedOn.getSelectedItem()).m_lId == this.BASED_ON_COMPLETION_DATE)
		{
			try
			{
				iOccurrences = Integer.parseInt(m_cEditOccurrences.getText().toString());
				bOccurrences = true;
			}
			catch (NumberFormatException e)
			{
				Log.e(TAG, "calculateRRule()", e);
				iOccurrences = 10;
				bOccurrences = true;
			}
		}
		
		String sRRule = "";
		EventActivity.RecurrenceType cType = (EventActivity.RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem();
		
		if ((int)cType.m_lID != RecurringHelper.RECURRENCETYPE_NEVER)
		{
			if (mCalDueDate == null)
			{
				initializeDueDate();
			}
			
			int iInterval = 1;
			long lEndDate = 0;

			try
			{
				iInterval = Integer.parseInt(m_cEditInterval.getText().toString());
				
				if (iInterval < 1)
					iInterval = 1;
			}
			catch (NumberFormatException e)
			{
				Log.e(TAG, "calculateRRule() 2", e);
			}
			
			int iDaysOfWeek = getDayOfWeek();
			
			if (m_cRadioRecurrenceEndNever.isChecked())
				lEndDate = -1;
			else
				lEndDate = m_lRecurrenceEndDate;

			Utility.SpinnerItem cItem = (Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem();
			int iStartWeek = (int)cItem.m_lId;
			RecurringHelper cRecurrence = new RecurringHelper((int)cType.m_lID, mCalDueDate.getTimeInMillis(), lEndDate, iInterval, iDaysOfWeek, iStartWeek, null);
			
			if (bOccurrences)							
			{
				cRecurrence.m_bRegenerative = true;
				if (lEndDate == -1)
					cRecurrence.m_iOccurrences = -1;
				else
					cRecurrence.m_iOccurrences = iOccurrences;
			}
			sRRule = cRecurrence.toRRule();
		}
		return sRRule;
	}
	
	/**
	 * updateDueDateTime ticks the due box; with m_bLoading raised, onCheckedChanged ignores it, so
	 * no due-date picker appears either.
	 */
	protected void initializeDueDate()
	{
		if (mCalDueDate == null)
		{
			mCalDueDate = getDefaultDueDate();
			
			m_bLoading = true;   // Force it to not allow start date check to auto pop
			updateDueDateTime();
			m_bLoading = false;
		}
	}
	
	/**
	 * Takes today's year, month and day in the device zone, sets them at 00:00 UTC and passes the
	 * result through Utility.verifyUntimedDateInUTC; the returned calendar is in UTC.
	 */
	protected Calendar getDefaultStartDate() {
		
		Calendar calGMT = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar calLocal = Calendar.getInstance();
		
		calGMT.set(calLocal.get(Calendar.YEAR), calLocal.get(Calendar.MONTH), calLocal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		calGMT.set(Calendar.MILLISECOND, 0);
		calGMT.setTimeInMillis(Utility.verifyUntimedDateInUTC(calGMT.getTimeInMillis()));
		return calGMT;
	}
	
	/**
	 * Due dates default to the same day as start dates.
	 */
	protected Calendar getDefaultDueDate()
	{
		return getDefaultStartDate();
	}
	
	/**
	 * Ids 1 to 4, and -1 for last; updateStartDateTime and calculateRRule treat these ids as week
	 * instances within a month.
	 */
	protected Utility.SpinnerItem[] getRecurrenceWeekNumbers()
	{
		ArrayList<Utility.SpinnerItem> arr = new ArrayList<Utility.SpinnerItem>();
		
		arr.add(new Utility.SpinnerItem(getString(R.string.first), (long)1));
		arr.add(new Utility.SpinnerItem(getString(R.string.second), (long)2));
		arr.add(new Utility.SpinnerItem(getString(R.string.third), (long)3));
		arr.add(new Utility.SpinnerItem(getString(R.string.fourth), (long)4));
		arr.add(new Utility.SpinnerItem(getString(R.string.last), (long)-1));
		
		return arr.toArray(new Utility.SpinnerItem[arr.size()]);
	}
	
	/**
	 * Moves the start date, or the due date when there is no start date, to the chosen instance of
	 * its weekday in the same month, and keeps the due date the same distance after it. Example:
	 * start on the third Tuesday with the due date two days later and Last chosen: start moves to
	 * the last Tuesday and due follows two days later.
	 */
	protected void onRecurrenceWeekNumberChanged()
	{
		Utility.SpinnerItem cWeekNumber = (Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem();
		Calendar cal = Calendar.getInstance();

		EventActivity.RecurrenceType cType = (EventActivity.RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem();
		if ((int)cType.m_lID == RecurringHelper.RECURRENCETYPE_NEVER)
			return;
		
		if (cWeekNumber != null)
		{
			if (mCalDueDate != null)
			{
				long lDueDate = mCalDueDate.getTimeInMillis();
				long lStartDate = mCalStartDate != null ? mCalStartDate.getTimeInMillis() : 0;
				
				if (lStartDate == 0)
				{
					lStartDate = lDueDate;
				}
				
				long lDiff = lDueDate - lStartDate;
				
				cal.setTimeInMillis(lStartDate);
				
				int iStartYear = cal.get(Calendar.YEAR);
				int iStartMonth = cal.get(Calendar.MONTH);
				int iStartDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				
				int iNewDay = RecurringHelper.getDayOfMonthForNthDayOfWeek(iStartYear, iStartMonth, iStartDayOfWeek, (int)cWeekNumber.m_lId);
				
				// If the month doesn't have the # of week (ie 5th week of February) iNewDay will be below 1
				if (iNewDay >= 1)
				{
					cal.set(Calendar.DAY_OF_MONTH, iNewDay);
					lStartDate = cal.getTimeInMillis();
					
					mCalDueDate.setTimeInMillis(lStartDate + lDiff);
					this.updateDueDateTime();
					
					if (mCalStartDate != null)
					{
						mCalStartDate.setTimeInMillis(lStartDate);
						this.updateStartDateTime();
					}
				}
			}
		}
	}	
	
	/**
	 * Completion-based rules end by count or never, so a ticked end date becomes never and the
	 * weekday row is hidden. Due-based rules end by date or never, so a ticked count becomes never
	 * and the weekday row returns for weekly rules.
	 */
	protected void onRecurrenceBasedOnChanged()
	{
		Utility.SpinnerItem cBasedOn = (Utility.SpinnerItem)m_cSpinnerBasedOn.getSelectedItem();
		if (cBasedOn != null)
		{
			this.findViewById(R.id.LinearLayoutRecurrenceEndDate).setVisibility(cBasedOn.m_lId == this.BASED_ON_DUE_DATE ? View.VISIBLE : View.GONE);
			this.findViewById(R.id.LinearLayoutOccurrences).setVisibility(cBasedOn.m_lId == this.BASED_ON_COMPLETION_DATE ? View.VISIBLE : View.GONE);
			
			// Check End Never
			if (cBasedOn.m_lId == this.BASED_ON_COMPLETION_DATE)
			{
				if (this.m_cRadioRecurrenceEndDate.isChecked())
					this.m_cRadioRecurrenceEndNever.setChecked(true);
				this.m_cLinearLayoutRecurrenceDayOfWeek.setVisibility(View.GONE);
			}
			else
			{
				if (this.m_cRadioRecurrenceOccurrences.isChecked())
					this.m_cRadioRecurrenceEndNever.setChecked(true);
				
				EventActivity.RecurrenceType cType = (EventActivity.RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem();
				if ((int)cType.m_lID == RecurringHelper.RECURRENCETYPE_WEEKLY)		// Weekly
					this.m_cLinearLayoutRecurrenceDayOfWeek.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The picker's choice is handed to onAlarmPicker.
	 */
	protected void onAlarmSound()
	{
		this.showAlarmPicker(this.m_uriAlarmSound, new BaseActivity.ShowAlarmPickerCallback() {
			public void onShowAlarmPicker(Uri uri) {
				onAlarmPicker(uri);
			}
		});
    }
	
	/**
	 * A null result changes nothing. The system default notification or ringtone uri is stored as
	 * null with the default label. A tone whose title cannot be found keeps the old label, but its
	 * uri is still stored.
	 */
	protected void onAlarmPicker(Uri uri)
	{
		if (uri != null)
		{
			String sAlarmText = null;
			if (uri.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) != 0 && uri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0)	
			{
				Ringtone ringtone = RingtoneManager.getRingtone(this.getContext(), uri);
				if (ringtone != null)
					sAlarmText = ringtone.getTitle(getContext());			
			}
			else
			{
				uri = null;
				sAlarmText = getString(R.string.default_alarm);
			}
			
			if (sAlarmText != null)
				m_cButtonAlarmTone.setText(sAlarmText);
			this.m_uriAlarmSound = uri;
		}
	}
	
	/**
	 * A null uri, or a lookup that fails, gives the default alarm label.
	 */
	protected String getAlarmText(Uri uri)
	{
		String sTitle = getString(R.string.default_alarm);
		
		if (uri != null)
		{
			try {
				Ringtone ringtone = RingtoneManager.getRingtone(this.getContext(), uri);
				if (ringtone != null)
					sTitle = ringtone.getTitle(getContext());
			}
			catch (Exception e) {
				Log.e(TAG, "getAlarmText() Failed to find alarm", e);
			}
		}
		return sTitle;
	}
	
	/**
	 * The whole location, address fields included, is replaced only when the picker result is to
	 * be used.
	 */
	@Override
	public void onLocationResult(int iRequestCode, boolean bUseLocation, LocationPickerDialog.LocationInfo cLocation) 
	{
		if (bUseLocation)
		{
			m_cLocation = cLocation;
			mLocationEditText.setText(m_cLocation.getLocationText());
		}
	}
	
	/**
	 * The typed text is copied into the name before returning, so the picker starts from what the
	 * user typed.
	 */
	@Override
	protected LocationPickerDialog.LocationInfo getLocationInfo(int iRequestCode)
	{
		if (m_cLocation != null && mLocationEditText != null)
			m_cLocation.Name = mLocationEditText.getText().toString();
		return m_cLocation;
	}
	

	// Determine the edit type, prompting the user for recurring records
	protected void verifyEditType() 
	{
		// Order matters: a non-recurring record is RECORD, a temporary record edits all instances,
		// and only a remaining recurring record opens the prompt, whose buttons set the type and
		// reload. A type that is already decided is kept.
		if (m_iEditType == EDITTYPE_UNKNOWN)
		{
			if (m_iEditType == EDITTYPE_UNKNOWN)
				if (mRRule == null || mRRule.length() == 0)
					m_iEditType = EDITTYPE_RECORD;
			
			if (m_iEditType == EDITTYPE_UNKNOWN)
				if (m_bTempRecord)
					m_iEditType = EDITTYPE_ALLINSTANCES;
			
			if (m_iEditType == EDITTYPE_UNKNOWN)
				if (mRRule != null && mRRule.trim().length() > 0)
					this.showDialog(RECURRING_EDIT_PROMPT_DIALOG_ID);	
		}
	}
	
	@Override
	protected void saveResult(int resultCode) 
	{
		// The caller receives the record id under autoid; after an insert or an instance edit this
		// is the new id.
		Intent intent = new Intent();
		m_iResultCode = resultCode;
		
		intent.putExtra("autoid", m_lRecordID);
		this.setResult(m_iResultCode, intent);
	}
	
	/**
	 * Matches names case-insensitively. An unknown name is inserted just before the last entry,
	 * the Edit List item, and selected. Example: A, B, Edit List with C gives A, B, C, Edit List
	 * and selects position 2. A null name is ignored.
	 */
	protected void selectAlphaPriorityEntry(String sName)
	{
		if (mPriorityPopUpMenu == null)
			return;
		
		if (sName == null)
			return;
		
		boolean bFound = false;
		SpinnerAdapter adapter = mPriorityPopUpMenu.getAdapter();
		if (adapter != null)
		{
			int iCount = adapter.getCount();
			for (int i = 0; i < iCount; i++)
			{
				PriorityString ps = (PriorityString)adapter.getItem(i);
				if (ps.Name != null && ps.Name.equalsIgnoreCase(sName))
				{
					this.mPriorityPopUpMenu.setSelection(i);
					bFound = true;
					break;
				}
			}
		}
		
		if (!bFound)
		{
			int position = mPriorityAdapter.getCount() - 1;
			mPriorityAdapter.insert(new PriorityString(sName), position);
			mPriorityAdapter.notifyDataSetChanged();
			this.mPriorityPopUpMenu.setSelection(position);
		}
	}
	
	/**
	 * Get a list of priority strings for the given priority style. 
	 */
	public static ArrayList<PriorityString> getPriorityStrings(Context context, long lStyle)
	{
		// Numeric entries carry ids 1 to 5 and High, Normal and Low carry ids 1 to 3; alpha
		// entries from fillAlphaPriorityList have id 0, except the Edit List item.
		ArrayList<PriorityString> arrList = new ArrayList<PriorityString>();
		
		if (lStyle == 2)	//Use Alpha
		{
			fillAlphaPriorityList(context, arrList);
		}
		else if (lStyle == 1)	//Numeric
		{
			arrList.add(new PriorityString("1", 1));
			arrList.add(new PriorityString("2", 2));
			arrList.add(new PriorityString("3", 3));
			arrList.add(new PriorityString("4", 4));
			arrList.add(new PriorityString("5", 5));
		}
		else
		{
			arrList.add(new PriorityString(context.getString(R.string.High), 1));
			arrList.add(new PriorityString(context.getString(R.string.Normal), 2));
			arrList.add(new PriorityString(context.getString(R.string.Low), 3));
		}
		return arrList;
	}
	
	/**
	 * Get the list of alpha priority strings and put them into arrList followed by "Edit List" 
	 */
	public static void fillAlphaPriorityList(Context context, ArrayList<PriorityString> arrList)
	{
		// Clears and refills the list from the stored priority names sorted by name, creating
		// default entries when there are none. Adjacent names that differ only in case are kept
		// once. Example: A, a, B gives A, B and then Edit List, which is appended even when the
		// query returns no cursor.
		if (arrList == null)
			return;
		
		String sTmp;
		PriorityStrings pri = PriorityStrings.Instance;
		Cursor cursPri;
		
		arrList.clear();
		cursPri = pri.getRecords(PriorityStrings.Fields.FIELDS_ALL, null, null, "name");
		
		if (cursPri != null)
		{
			if (cursPri.getCount() == 0)
			{
				pri.createDefaultEntries();
				cursPri.close();
				cursPri = pri.getRecords(PriorityStrings.Fields.FIELDS_ALL, null, null, "name");
			}
			
			sTmp=null;
			boolean bMore = cursPri.moveToFirst();
			while (bMore)
			{
				if (sTmp == null || !sTmp.equalsIgnoreCase(cursPri.getString(1)))
					arrList.add(new PriorityString(cursPri.getString(1)));
				sTmp = cursPri.getString(1);
				
				bMore = cursPri.moveToNext();
			}
			cursPri.close();
		}
		arrList.add(new PriorityString(context.getString(R.string.edit_list), PRIORITYSTRING_ID_EDITLIST));
	}
	
	/**
	 * Choosing Edit List first puts the spinner back on the last real choice, or on the first
	 * entry, so the sentinel is never left selected; it then opens PriorityStringList, and the
	 * result handler refills the list.
	 */
	protected void onPrioritySelected()
	{
		PriorityString selected = (PriorityString)mPriorityPopUpMenu.getSelectedItem();
		
		if (selected.ID == PRIORITYSTRING_ID_EDITLIST)
		{
			if (m_sAlphaPrioritySelected != null && m_sAlphaPrioritySelected.length() > 0)
				selectAlphaPriorityEntry(m_sAlphaPrioritySelected);
			else
				mPriorityPopUpMenu.setSelection(0);

			startActivityForResult(new Intent(this.getContext(), PriorityStringList.class), ACTIVITY_PRIORITYSTRINGS);
		}
		else
		{
			m_sAlphaPrioritySelected = selected.Name;
		}
	}
	
	/**
	 * A completed task loses its alarm and the alarm controls are disabled. Unticking the alarm
	 * box runs its listener, which clears mAlarmTime, so unticking completed later enables the
	 * controls but brings no alarm back.
	 */
	protected void verifyAlarmField()
	{
		if (mCompleted_CheckBox != null)     
		{
			if (this.mCompleted_CheckBox.isChecked())
			{
				if (mHasAlarm_CheckBox != null)
					mHasAlarm_CheckBox.setChecked(false);
			}
			
			if (this.mHasAlarm_CheckBox != null)
				mHasAlarm_CheckBox.setEnabled(!this.mCompleted_CheckBox.isChecked());
			
			if (this.mAlarmDate_Button != null)
				mAlarmDate_Button.setEnabled(!this.mCompleted_CheckBox.isChecked());
		}
	}
	
	/**
	 * Used to store possible priority strings including ID for alpha strings
	 */
	public static class PriorityString
	{
		public String Name = null;
		public long ID = 0;
		
		public PriorityString(String sName)
		{
			this.Name = sName;
		}
		
		public PriorityString(String sName, long ID)
		{
			this.Name = sName;
			this.ID = ID;
		}
		
		/**
		 * ArrayAdapter shows this text in the spinner.
		 */
		@Override
		public String toString()
		{
			return Name;
		}	
	}
	
	/**
	 * In template mode the start, due and alarm rows are hidden and the template name row is
	 * shown.
	 */
	@Override
	protected void showTemplateViews(boolean bShow)
	{
		findViewById(R.id.linearLayoutTemplate).setVisibility(bShow ? View.VISIBLE : View.GONE);
		
		// Specific controls we hide in the template mode
		findViewById(R.id.task_startdate_layout).setVisibility(bShow ? View.GONE : View.VISIBLE);
		findViewById(R.id.task_duedate_layout).setVisibility(bShow ? View.GONE : View.VISIBLE);
		findViewById(R.id.LinearLayoutAlarm).setVisibility(bShow ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected boolean useCardTheme()
	{
		if (App.useInterfaceV4OrHigher(getContext()))
			return true;
		else
			return false;
	}
	
	@Override
	protected EditText getNoteField()
	{
		return (EditText)findViewById(R.id.task_note);
	}
	
	@Override
	protected void onMarkPrivate()
	{
		CheckBox cPrivate = (CheckBox)findViewById(R.id.CheckBoxPrivate);
		if (cPrivate != null)
			cPrivate.setChecked(true);
	}
	
	@Override
	public long getAddDate()
	{
		return 0;
	}
	
	/**
	 * The same record type value is passed for attachments, the default activity type and the
	 * record change notifications elsewhere in this class.
	 */
	@Override
	protected int getRecordType()
	{
		return 3;
	}
	
	/**
	 * Applies a DatePickerDialog result to the due or start calendar selected by setDialogId, at
	 * hour 12 of that calendar's zone, then redraws through updateDueDateTime or
	 * updateStartDateTime; any other id does nothing.
	 */
	class StcDateSetListener implements DatePickerDialog.OnDateSetListener {
		private int mDialogId = 0;
		
		public void setDialogId(int id)
		{
			mDialogId = id;
		}

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			switch (mDialogId)
			{
			case DUE_DATE_DIALOG_ID:
				if(mCalDueDate == null)
					mCalDueDate = getDefaultDueDate();
				
				mCalDueDate.set(Calendar.YEAR, year);
				mCalDueDate.set(Calendar.MONTH, monthOfYear);
				mCalDueDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				mCalDueDate.set(Calendar.HOUR_OF_DAY, 12);
				updateDueDateTime();
				break;
			case START_DATE_DIALOG_ID:
				if(mCalStartDate == null)
					mCalStartDate = getDefaultStartDate();
				
				mCalStartDate.set(Calendar.YEAR, year);
				mCalStartDate.set(Calendar.MONTH, monthOfYear);
				mCalStartDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				mCalStartDate.set(Calendar.HOUR_OF_DAY, 12);
				updateStartDateTime();
				break;					
			}
		}
	}
	
	/**
	 * Click handler that opens the dialog id given at construction; the due and start date buttons
	 * each get one.
	 */
	class OnDateListener implements Button.OnClickListener {
		private int mDialogId = 0;

		OnDateListener(int id)
		{
			mDialogId = id;
		}
		
		public void onClick(View arg0)
		{	
			showDialog(mDialogId);
		}
	}

	/**
	 * Returns false here; OpportunityEditActivity returns true to edit an opportunity, whose note
	 * also carries the opportunity data.
	 */
	protected boolean isOpportunity()
	{
		return false;
	}
	
	/**
	 * No-op hook: an opportunity parses its data out of the stored note.
	 */
	protected void loadOpportunityFields(long lOpportunityID, String sOpportunityLISTS)
	{
	}
	
	/**
	 * The free-text part of an opportunity's note, or null when there is none to show.
	 */
	protected String getOpportunityNote()
	{
		return null;
	}
	
	/**
	 * Returns the note to store for sNewNote; an opportunity adds its data to it.
	 */
	protected String buildOpportunityNote(String sNewNote)
	{
		return sNewNote;
	}
}
