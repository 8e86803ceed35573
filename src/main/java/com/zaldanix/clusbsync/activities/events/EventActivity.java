/*
 * Edits one calendar event, a recurring series, one or future instances of it, or an event
 * template, as an Android activity built on BaseEditActivity. onCreate reads the intent into
 * m_lRecordID, initializeView wires the controls, and onResume calls loadRecord, which hands a
 * cursor (or null for a new event) to cursorToUI; verifyEditType may then ask how much of a series
 * to edit and reload. Every date, recurrence, alarm and duration control reads and writes the
 * shared mStartDate, mEndDate, m_bAllday and time zone fields. saveRecord builds column values
 * through recordToContentValues, inserts or updates the event and its internal instance rows, then
 * rearms alarms.
 */
package com.zaldanix.clusbsync.activities.events;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.MoreButton;
import com.zaldanix.clusbsync.controls.QuickOptionsHorizontalBar;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.ActivityTypeHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.EventAlarm;
import com.zaldanix.clusbsync.EventViewInfo;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.settings.AlarmOptionsActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.dialogs.CompletionCodeDialog;
import com.zaldanix.clusbsync.dialogs.CustomAlarmDialog;
import com.zaldanix.clusbsync.dialogs.GridPickerDialog;
import com.zaldanix.clusbsync.dialogs.HistoryMiniDialog;
import com.zaldanix.clusbsync.dialogs.RecurringEditPromptDialog;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.K9Email;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.sync.CalendarSync;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The activity itself is the all-day checkbox listener, registered in initializeView, so that
 * checkbox's changes go to onCheckedChanged and from there to setAllday; the other checkboxes use
 * their own anonymous listeners.
 */
public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener 
{
    private static final String TAG = "EventActivity";
    
    /**
     * Intent extra keys. cursorToUI reads the first three through the same literal strings
     * ("extraAllday", "extraHourStart", "extraStartTime"), so a changed value here has to be
     * changed there too; EXTRA_IMPORTED_FROM_VCAL is read in onCreate and marks the record as
     * temporary.
     */
    public static final String INTENTEXTRA_ALLDAY = "extraAllday";
    public static final String EXTRA_HOUR_START = "extraHourStart";
    public static final String EXTRA_STARTTIME = "extraStartTime";
    public static final String EXTRA_IMPORTED_FROM_VCAL = "importedFromVCal"; 

    
    // Dialog ids:
    public static final int START_DATE_DIALOG_ID         = 1;
    /**
     * START_DATE through END_TIME are never shown as dialogs of their own: the button listeners
     * store one of them in m_iDateDialogId and open a shared picker, and onPrepareDialog reads
     * that field to decide whether the picker edits the start or the end.
     */
    public static final int START_TIME_DIALOG_ID         = 2; 
    public static final int END_DATE_DIALOG_ID           = 3; 
    public static final int END_TIME_DIALOG_ID           = 4;
    public static final int RECURRENCE_ENDDATE_DIALOG_ID = 5;
    public static final int RECURRENCE_DAYSOFWEEK_DIALOG_ID = 6;
    /**
     * Opened by the time buttons and by the custom duration option; it shares one
     * ClxDateTimePickerDialog case with START_END_DATE_DIALOG_ID in onCreateDialog and
     * onPrepareDialog.
     */
    public static final int START_END_DATETIME_DIALOG_ID = 7;
    public static final int RECURRING_EDIT_PROMPT_DIALOG_ID = 8;
    public static final int DIALOG_CUSTOM_ALARM = 9;
    public static final int ALARM_DATETIME_DIALOG_ID = 10;
    /**
     * Opened by the date buttons; onPrepareDialog compares the dialog id with 11, this value, to
     * pass bShowParentStatic to the picker.
     */
    public static final int START_END_DATE_DIALOG_ID	 = 11;
    
    // Edit types
    private static final int EDITTYPE_UNKNOWN          = 0;
    /**
     * m_iEditType starts as UNKNOWN and verifyEditType settles it: RECORD for events without a
     * recurrence rule, INSTANCE for exception records, otherwise the answer to the recurring
     * prompt. Loading, saving and deleting all branch on the result.
     */
    private static final int EDITTYPE_RECORD           = 1;
    private static final int EDITTYPE_INSTANCE         = 2;
    private static final int EDITTYPE_ALLINSTANCES     = 3;
    private static final int EDITTYPE_FUTUREINSTANCES  = 4;
    
    // Quick Option ids
    private static final int QUICK_OPTION_STARTTIME_TODAY   = 1;
    /**
     * Values held by the start-time quick option bar; quickOptionStartTimeToDayOfWeek and
     * dayOfWeekToQuickOptionStartTime translate the weekday values to and from Calendar.MONDAY
     * through Calendar.FRIDAY.
     */
    private static final int QUICK_OPTION_STARTTIME_TOMORROW    = 2;
    private static final int QUICK_OPTION_STARTTIME_MONDAY      = 3;
    private static final int QUICK_OPTION_STARTTIME_TUESDAY     = 4;
    private static final int QUICK_OPTION_STARTTIME_WEDNESDAY   = 5;
    private static final int QUICK_OPTION_STARTTIME_THURSDAY    = 6;
    private static final int QUICK_OPTION_STARTTIME_FRIDAY      = 7;

    /**
     * Timed events pick an alarm as minutes before the start from the alarm spinner; all-day
     * events pick an absolute date and time held in m_calAlarmTime. setAlarmMode swaps the visible
     * layouts, and cursorToUI and setAllday choose the mode from m_bAllday.
     */
    public static final int ALARM_MODE_MINUTES  = 0;
    public static final int ALARM_MODE_DATETIME = 1;

    /**
     * Spinner entry whose id is a RecurringHelper recurrence type. The order returned by getAll is
     * the spinner order, and updateQuickOptionsRecurringValue and the new-event path index
     * m_cRecurrenceTypes by spinner position, so the array and spinner must stay in step.
     */
    public static class RecurrenceType extends GenericOptionList.GenericOption
    {
        public RecurrenceType(int iValue, String sName)
        {
            super(iValue, sName);
        }
        
        public static RecurrenceType[] getAll(Context context)
        {
            RecurrenceType[] listReminders = new RecurrenceType[] {
                    new RecurrenceType(RecurringHelper.RECURRENCETYPE_NEVER, context.getString(R.string.Never)),
                    new RecurrenceType(RecurringHelper.RECURRENCETYPE_DAILY, context.getString(R.string.Recur_Day)),
                    new RecurrenceType(RecurringHelper.RECURRENCETYPE_WEEKLY, context.getString(R.string.Recur_Week)),
                    new RecurrenceType(RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY, context.getString(R.string.Recur_MonthByDay)),
                    new RecurrenceType(RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE, context.getString(R.string.Recur_MonthByDate)),
                    new RecurrenceType(RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY, context.getString(R.string.Recur_YearByDay)),
                    new RecurrenceType(RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE, context.getString(R.string.Recur_YearByDate))
            };
            
            return listReminders;
        }    
    }

    
    // Edit fields
    private AutoCompleteTextView mSubjectEditText = null;
    private EditText  mNoteEditText        = null;
    private EditText mLocationEditText = null;

    private Boolean mIsDirty = false;
    
    // ID of the master record we're editing an instance
    public long mMasterId = -1;

    /**
     * Native calendar id read from column 15 of the event row; saveRecord passes it to
     * CalendarSync.syncRecordToNative when an updated event is synced.
     */
    private long m_lAndroidId = - 1;
    /**
     * Subject as loaded, used in the delete confirmation and the recurring prompt; cursorToUI
     * strips any activity type and leading emoji from it.
     */
    private String m_sSubject = null;
    /**
     * Parent event id of an exception instance record, 0 for a plain event. verifyEditType treats
     * a non-zero value different from mMasterId as an instance edit, and cursorToUI clears it for
     * any record that carries a recurrence rule.
     */
    private long m_lParentId  = 0;
    /**
     * Set by loadRRule when the rule parses as RecurringHelper.RECURRENCETYPE_CUSTOM; it hides the
     * recurrence section and keeps recordToContentValues from writing rrule, exceptions or custom
     * dates.
     */
    private boolean m_bIsCustomRecurring = false;
    /**
     * Time zone ids of the recurrence rule and of the event. verifyRRuleTZ fills empty ones with
     * UTC for all-day events and otherwise with the eventDefaultTimezone preference or the device
     * zone; picking a zone in the spinner sets both to the same id.
     */
    private String m_sRRuleTZ = null;
    private String m_sEventTZ = null;

    /**
     * Current all-day state. Changing it through setAllday also moves the dates to noon UTC,
     * resets the zones and swaps the alarm mode, while the loading and restore paths assign it
     * directly before the controls are filled.
     */
    private boolean m_bAllday = false;
    /**
     * Set in onCreate from App.is24Hour.
     */
    boolean         m_b24Hour = false;
    
    private long    m_lStartDate = 0;
    /**
     * Record type from column 10 of the loaded row; types 10000, 10001 and 10002 make loadRecord
     * close the screen and saveRecord refuse to write, as their log messages state.
     */
    private int     m_iRecordType = 2;
     
    /**
     * Emoji cut from the front of the subject when the calendarShowEmoji preference is on;
     * recordToContentValues puts it back in front of the subject, inside the activity type part
     * when there is one.
     */
    private String  m_sEmoji = null;
    
    /**
     * Working start and end shown by all date controls and written by every picker. All-day values
     * are kept as instants at 00:00 or 12:00 UTC so their UTC calendar day is the event day.
     */
    public Date mStartDate = null;
    public Date mEndDate = null;

    /**
     * Display day passed as the "displayDay" extra. For a new event it supplies the starting day,
     * and an all-day event replaces it with the noon-UTC form of that day.
     */
    private long mSourceDisplayDay_mSec = 0;
    /**
     * mEventDateFormatUTC formats all-day dates whose instant sits on 00:00 or 12:00 UTC, so the
     * shown day is the UTC day and not the device's local day; the other two formats show timed
     * values in the device zone.
     */
    private ClxSimpleDateFormat mEventDateFormatUTC = null;
    private ClxSimpleDateFormat mEventDateFormat = null;
    private ClxSimpleDateFormat mEventTimeFormat             = null;

    
    private Button            mStartDate_Button  = null;
    private Button            mStartTime_Button  = null;
    private Button            mEndDate_Button    = null;
    private Button            mEndTime_Button    = null;
    private CheckBox          m_checkPrivate;
    
    // Recurring data. This is the original data of the recurring event we're editing this instance for:
    private long              m_lOriginalInstanceDate = 0;
    /**
     * Start as loaded; future-instance saves and deletes cut the old series from this point.
     */
    private long              m_lOriginalStartDate    = 0;
    /**
     * Start remembered when the duration bar switches to all-day, restored by
     * onQuickOptionDurationSelected when a timed duration is picked again.
     */
    private long              m_lLastTimedStartDate   = 0;
    
    /**
     * Duration spinner of the V6 layout, null in older layouts; every duration method checks it
     * before use.
     */
    private ButtonSpinner           mDuration_Spinner = null;
	private Utility.UtilityArrayAdapter<Utility.SpinnerItem>  mDurationAdapter = null;
    
    /**
     * Duration choices in minutes. m_bDurationOptionsAreAllday records whether the loaded list is
     * the timed one or the whole-day one, so updateDurationValue can rebuild it after an all-day
     * switch.
     */
    private ArrayList<Utility.SpinnerItem> mDurationOptions = null;
    private boolean                m_bDurationOptionsAreAllday = false;
    
    /**
     * Instance start plus column 3 of the instance row, taken on the first load only; saveResult
     * uses it to find the internal event of a new record and saveRecord compares it with the saved
     * end.
     */
    private long              m_lInstanceDateOnOpen   = 0;
    
    private CheckBox          mAllDay_CheckBox       = null;
    private CheckBox 		  m_checkCompleted;
    /**
     * Shown only in the home-zone-only local time mode; its state and m_bLocalTimeAutomatic
     * together give the saved localTime value.
     */
    private CheckBox m_checkLocalTime = null;

    // Local time settings
    private boolean           m_bLocalTimeAutomatic  = true;
    /**
     * Local time state at load, compared with the checkbox by onLocalTimeCheckChanged to detect a
     * user change.
     */
    private boolean           m_bOldLocalTime;
    private boolean           m_bLocalTimeChanged = false;
    /**
     * localTime column of the loaded event; values 3 and 4 keep m_bLocalTimeAutomatic false.
     */
    private int               m_iOldLocalTime;
    /**
     * Alarm minutes spinner backed by mAlarmOptions through mAlarmsAdapter; custom values are
     * appended to that list and the adapter is notified.
     */
    private ButtonSpinner     mAlarmsPopUpMenu       = null;
    private Utility.UtilityArrayAdapter<AlarmOption>  mAlarmsAdapter         = null;
    private ArrayList<AlarmOption> mAlarmOptions = null;
    
    // Recurrence rule, exception dates and custom dates
    private String                mRRule                 = null;
    private String                mExceptionsStr         = null;
    private String                mCustomDatesStr        = null;
    
    /**
     * Recurrence controls; loadRRule fills them from a rule string and calculateRRule turns them
     * back into one.
     */
    private RecurrenceType[]        m_cRecurrenceTypes = null;
    /**
     * Weekday options with bit ids 1 (Sunday) to 64 (Saturday); their m_bChecked flags are the
     * weekly pattern read by getDayOfWeek and moveStartDateToDOW.
     */
    private RecurrenceDayOfWeek[]   m_cRecurrenceDaysOfWeek = null;
    private ButtonSpinner     m_cSpinnerRecurrenceType  = null;
    private RadioButton       m_cRadioRecurrenceEndNever = null;  
    private RadioButton       m_cRadioRecurrenceEndDate  = null;
    private EditText          m_cEditInterval = null;
    private LinearLayout      m_cLinearLayoutInterval = null;
    private LinearLayout      m_cLinearLayoutRecurrenceEnd = null;
    private LinearLayout      m_cLinearLayoutRecurrenceDayOfWeek = null;
    private Button            m_cButtonRecurrenceEndDate = null;
    private TextView          m_cTextInterval = null;
    private Button            m_cButtonRecurrenceDayOfWeek = null;
    
    private ButtonSpinner     m_cSpinnerTimeZone = null;
    private ButtonSpinner     m_cSpinnerBusyStatus = null;
    private ButtonSpinner     m_cSpinnerRecurrenceWeekNumber = null;

    private Button            m_cButtonAlarmTone       = null;

    /**
     * When ticked, finish sends an invitation for mMasterId after a successful save.
     */
    private CheckBox          m_cCheckSendInvite       = null;

    private ImageView          m_imageAddContact     = null;
    private ButtonSpinner     m_cSpinnerActivityType = null;
    
    // Quick day/week day options:
    private QuickOptionsHorizontalBar m_quickOptionsStartTime          = null;
    private QuickOptionsHorizontalBar m_quickOptionsDuration           = null;
    private QuickOptionsHorizontalBar m_quickOptionsAlarmMinutes       = null;
    private QuickOptionsHorizontalBar m_quickOptionsAlarmDateTime      = null;
    private QuickOptionsHorizontalBar m_quickOptionsRecurring          = null;
    
    /**
     * Chosen alarm tone; null means the default tone, which getAlarmText may label with a
     * category's ringtone.
     */
    private Uri               m_uriAlarmSound        = null;
    
    /**
     * Recurrence end as UTC midnight milliseconds. loadRRule may store -1 from the parsed rule,
     * and calculateRRule ignores this value whenever the end-never radio is checked.
     */
    private long              m_lRecurrenceEndDate   = 0;
    /**
     * Spinner position of the last applied time zone; the selection listener ignores callbacks for
     * that same position.
     */
    private int               m_iTimeZonePos         = 0;

    private boolean           m_bFinishing           = false;
    // Which type of edit is this? Unknown, record, instance, all instances, future instances
    private int               m_iEditType            = EDITTYPE_UNKNOWN;
 
    /**
     * Which of START_DATE, START_TIME, END_DATE or END_TIME opened the shared picker; set by the
     * button listeners and by the custom duration option before showDialog.
     */
    private int               m_iDateDialogId        = 0;
    /**
     * Alarm minutes held before the latest spinner change; the custom alarm dialog starts from it
     * when it is zero or more.
     */
    private long              m_lLastAlarmMins       = -1;
    /**
     * Latest alarm minutes from the spinner, -2 while the custom entry is selected.
     */
    private long              m_lAlarmMins           = -1;
    
    protected int             m_iAlarmMode           = ALARM_MODE_MINUTES;
    protected boolean         m_bIsVCal              = false;
    /**
     * Absolute alarm for all-day events; m_bAlarmDateTimeSet says whether it is on, and
     * recordToContentValues turns the pair into alarmMins.
     */
    protected Calendar        m_calAlarmTime         = Calendar.getInstance();
    protected boolean         m_bAlarmDateTimeSet    = false;
    
    /**
     * Location details from the picker or the loaded row; getLocationInfo refreshes its Name from
     * the location field and every part is saved as a loc* column.
     */
    private LocationPickerDialog.LocationInfo      m_cLocation = new LocationPickerDialog.LocationInfo();

    private ActivityTypeHelper.FormatType        m_FormatTypeOriginal = ActivityTypeHelper.FormatType.None; // Original format when loading record 
    
    /**
     * V6 more section. m_bShowMore is the current state and survives rotation, while the
     * eventShowMoreByDefault preference drives the button and checkbox.
     */
    private MoreButton m_buttonMore = null;
    private CheckBox m_checkAlwaysShowMore = null;
    private boolean m_bShowMore = false;

    /**
     * True inside loadRecord; the always-show-more checkbox skips its scroll-into-view step while
     * it is set.
     */
    boolean                   m_bLoading             = false; // Set true while loading
    
    // Owner
    private ButtonSpinner m_cSpinnerOwner = null;
    private LinearLayout m_layoutOwner = null;

    /**
     * Completed state last applied; onCompleted and onComplete compare it with the checkbox so
     * only real toggles act.
     */
    private boolean m_bCompleted = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
        // Loading and saving both go through App.DB, so without it the screen closes before any
        // view is built.
        if ( App.DB == null )
        {
            Log.d(TAG, "onCreate() failed, invalid db");
            finish();
            return;
        } // if ( App.DB == null )
        
        m_bIsVCal          = false;    // We set this later
        
        // Turns off the base class side menu for this screen.
        m_bUseSideMenu  = false;
        
        Intent intent = getIntent();
        String action = intent.getAction();
        
        m_b24Hour = App.is24Hour(true, getContext());
        
        // A restored instance gets RESULT_SAVED_INSTANCE so onResume skips loadRecord and keeps
        // the values that onRestoreInstanceState put back.
        if ( savedInstanceState != null )
            m_iResultCode = RESULT_SAVED_INSTANCE;
        
        if ( intent != null )
        {
            // If another activity wants us to open with a specific day's date they
            //  can provide a display day
            mSourceDisplayDay_mSec = intent.getLongExtra("displayDay", 0);
        } // if ( intent != null )
        
        // Edit: the record id is the last segment of the data URI, an internal event id unless the
        // shortcut extra below reinterprets it as a master id.
        if ( Intent.ACTION_EDIT.equals(action) && intent != null )
        {
            Uri uri = intent.getData();
            if ( uri != null )
            {
                try
                {
                    // A non-numeric segment is only logged, leaving m_lRecordID at its previous
                    // value.
                    m_lRecordID = Long.parseLong(uri.getLastPathSegment());
                }
                catch(NumberFormatException e)
                {
                    Log.e(TAG, "onCreate() parsing record id", e);
                }
            } // if ( uri != null )
            
            // A shortcut passes the master event id and a display day; the internal event of that
            // day replaces the id, and 0 means it no longer exists, so the screen closes.
            long lDisplayDay = intent.getLongExtra("extraShortcutDisplayDay", 0);
            if ( lDisplayDay != 0 )
            {
                mMasterId = m_lRecordID;
                m_lRecordID = App.DB.getInternalEventIDFromDisplayDay(mMasterId, lDisplayDay, true, true);
                if ( m_lRecordID == 0 )
                {
                    Log.d(TAG, "onCreate() failed to find record from shortcut (may have been deleted), exiting");
                    finish();
                    return;
                } // if ( m_lRecordID == 0 )
            } // if ( lDisplayDay != 0 )
        } // if ( Intent.ACTION_EDIT.equals(action) && intent != null )
        else if ( Intent.ACTION_INSERT.equals(action) )
        {
            // -1 makes loadRecord call cursorToUI(null), which builds a new event from the intent
            // extras.
            m_lRecordID = -1;
        }
        else
        {
            // Unknown action, exit:
            m_lRecordID = -2;
            Log.e(TAG, "Unknown action, exiting");
            finish();
            return;
        } // else Intent.ACTION_INSERT.equals(action)
        
        // An imported vCal event is a temporary record: isTempRecord returns true and onCancel
        // deletes it.
        if ( intent.getBooleanExtra(EXTRA_IMPORTED_FROM_VCAL, false) )
            m_bIsVCal = true;
        
        // Window features must be requested before content is set, so this runs before
        // initializeView calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Builds and wires the controls only; the record is loaded later in onResume.
        initializeView();
        
        // Do this even with savedInstanceState data:
        restoreActivity();
    } // protected void onCreate(Bundle savedInstanceState)
    

    /**
     * Alarm spinner entry of a label and the minutes before the start; toString is what the
     * adapter displays. A Minutes value of -2 opens the custom alarm dialog instead of being used
     * as a time.
     */
    private static class AlarmOption
    {
        public String Name = null;
        public  int     Minutes = 0;
        
        public AlarmOption()
        {
            // Do nothing
        }
        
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
    } // private class AlarmOption

    /**
     * Busy status entries with ids 0 to 4 in label order; all-day events default to id 0 (free)
     * and timed ones to id 2 (busy), and getConflictsForDatePicker looks only for id 2.
     */
    public static class BusyStatus extends Utility.SpinnerItem
    {
        public BusyStatus(String sText, long lId)
        {
            super(sText, lId);
        }

        public static BusyStatus[] getAll(Context cContext)
        {
            ArrayList<BusyStatus> items = new ArrayList<>();
            
            items.add(new BusyStatus(cContext.getString(R.string.status_free),              0L));
            items.add(new BusyStatus(cContext.getString(R.string.status_tentative),         1L));
            items.add(new BusyStatus(cContext.getString(R.string.status_busy),              2L));
            items.add(new BusyStatus(cContext.getString(R.string.status_outofoffice),       3L));
            items.add(new BusyStatus(cContext.getString(R.string.status_working_elsewhere), 4L));
            
            return items.toArray(new BusyStatus[items.size()]);
        }
    }
    
    /**
     * Shared by the start and end date buttons: records which one was pressed in m_iDateDialogId,
     * then opens START_END_DATE_DIALOG_ID, whose preparation reads that field.
     */
    class OnDateListener implements View.OnClickListener
    {
        private int mDialogId;
        
        OnDateListener(int iDialogId)
        {
            mDialogId = iDialogId;
        }
        
        @Override
        public void onClick(View v)
        {
            m_iDateDialogId = mDialogId;
            showDialog(START_END_DATE_DIALOG_ID);
        }
    }
    /**
     * Same as OnDateListener for the time buttons, but opens START_END_DATETIME_DIALOG_ID.
     */
    class OnTimeListener implements View.OnClickListener
    {
        private int mDialogId;
        
        OnTimeListener(int iDialogId)
        {
            mDialogId = iDialogId;
        }
        
        @Override
        public void onClick(View v)
        {
            m_iDateDialogId = mDialogId;
            showDialog(START_END_DATETIME_DIALOG_ID);
        }
    }

    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        // Built only on the first call; a later call reuses these lists and formats, including
        // custom alarm values appended by onCustomAlarm.
        if (mAlarmOptions == null)
        {
            loadAlarmValues();

            if (isSmallEditScreen())
                mAlarmsAdapter = new Utility.UtilityArrayAdapter<AlarmOption>(getContext(), R.layout.simple_spinner_item_small, mAlarmOptions);
            else
                mAlarmsAdapter = new Utility.UtilityArrayAdapter<AlarmOption>(getContext(), R.layout.utility_spinner_item, mAlarmOptions);
            mAlarmsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mEventTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
            mEventDateFormat = ClxSimpleDateFormat.getMediumDateFormat(getContext());
            // A second medium date format pinned to UTC, used for all-day dates and the recurrence
            // end so they do not shift by the device offset.
            mEventDateFormatUTC = ClxSimpleDateFormat.getMediumDateFormat(getContext());
            mEventDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            m_cRecurrenceTypes = RecurrenceType.getAll(getContext());
            m_cRecurrenceDaysOfWeek = RecurrenceDayOfWeek.getAll(getContext());
        }

        // Tablet sub-screens skip the content view and title bar; otherwise the layout follows the
        // interface version.
        if (!isTabletSubScreen())
        {
            if (App.useInterfaceV6OrHigher(getContext()))
                setContentView(R.layout.event_edit_newinterface_v6);
            else
            if (App.useInterfaceV4OrHigher(getContext()))
                setContentView(R.layout.event_edit_newinterface);
            else
                setContentView(R.layout.event);
            
            showTemplateViews(m_bIsTemplate);
        }
        
        m_iViewParentID = R.id.LinearLayout01;
        
        if (!isTabletSubScreen())
            TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 15);
        
        if (isSmallEditScreen())
            Utility.changeEditText((ViewGroup)findViewById(R.id.LinearLayout01));
        
        mSubjectEditText   = (AutoCompleteTextView)findViewById(R.id.event_subject);
        mNoteEditText      = (EditText)findViewById(R.id.event_note);
        mLocationEditText  = (EditText)findViewById(R.id.event_location);
        mAllDay_CheckBox   = (CheckBox)findViewById(R.id.event_all_day_checkbox);
        m_checkCompleted   = (CheckBox)findViewById(R.id.event_complete_checkbox);
        m_checkLocalTime   = (CheckBox)findViewById(R.id.event_localtime_checkbox);

        // The multilineSubject preference lets the subject wrap to two lines.
        if (App.getPrefBool("multilineSubject"))
        {
            mSubjectEditText.setMaxLines(2);
            mSubjectEditText.setInputType(mSubjectEditText.getInputType()|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        
        if (mAllDay_CheckBox != null)
            mAllDay_CheckBox.setOnCheckedChangeListener(this);

        // Update the local time based off what is selected
        m_checkLocalTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onLocalTimeCheckChanged();
            }
        });

        // The listener keeps the previous minutes in m_lLastAlarmMins before replacing
        // m_lAlarmMins, so the custom dialog can open with the value the user had before picking
        // the custom entry.
        mAlarmsPopUpMenu = (ButtonSpinner)findViewById(R.id.event_alarm_spinner);
        mAlarmsPopUpMenu.setAdapter(mAlarmsAdapter);
        mAlarmsPopUpMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                m_lLastAlarmMins = m_lAlarmMins;
                Integer mins = mAlarmOptions.get(position).Minutes;

                // -2 is the custom entry; the dialog's result is applied through setAlarmMins when
                // it closes.
                if ((mins != null) && (mins == -2))
                    showDialog(DIALOG_CUSTOM_ALARM);
                
                m_lAlarmMins = mins;
                updateQuickOptionsAlarmValue();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        mStartDate_Button = (Button)findViewById(R.id.event_start_date_button);
        mStartTime_Button = (Button)findViewById(R.id.event_start_time_button);
        mEndDate_Button   = (Button)findViewById(R.id.event_end_date_button);
        mEndTime_Button   = (Button)findViewById(R.id.event_end_time_button);
        m_checkPrivate    = (CheckBox)findViewById(R.id.CheckBoxPrivate);
        
        m_cSpinnerRecurrenceType  = (ButtonSpinner)findViewById(R.id.SpinnerRecurringType);
        m_cRadioRecurrenceEndNever  = (RadioButton)findViewById(R.id.RadioRecurrenceEndNever);
        m_cRadioRecurrenceEndDate  = (RadioButton)findViewById(R.id.RadioRecurrenceEndDate);
        m_cEditInterval  = (EditText)findViewById(R.id.EditTextInterval);
        m_cLinearLayoutInterval  = (LinearLayout)findViewById(R.id.LinearLayoutInterval);
        m_cLinearLayoutRecurrenceEnd  = (LinearLayout)findViewById(R.id.LinearLayoutRecurrenceEnd);
        m_cLinearLayoutRecurrenceDayOfWeek  = (LinearLayout)findViewById(R.id.LinearLayoutDayOfWeek);
        m_cButtonRecurrenceEndDate  = (Button)findViewById(R.id.ButtonRecurrenceEndDate);
        m_cTextInterval = (TextView)findViewById(R.id.TextViewInterval);
        m_cButtonRecurrenceDayOfWeek = (Button)findViewById(R.id.ButtonRecurringDayOfWeek);
        m_cSpinnerBusyStatus = (ButtonSpinner)findViewById(R.id.SpinnerBusyStatus);

        m_cCheckSendInvite = (CheckBox)findViewById(R.id.checkBoxSendInvites);

        // Templates keep no date, so only their time buttons get listeners; regular events wire
        // date and time for both start and end.
        if (m_bIsTemplate == false)
        {
            if (mStartDate_Button != null)
            {
                OnDateListener onStartDateListener = new OnDateListener(START_DATE_DIALOG_ID);
                mStartDate_Button.setOnClickListener(onStartDateListener);
                
                OnTimeListener onStartTimeListener = new OnTimeListener(START_TIME_DIALOG_ID);
                mStartTime_Button.setOnClickListener(onStartTimeListener);
            }
    
            if (mEndDate_Button != null)
            {
                OnDateListener onEndDateListener = new OnDateListener(END_DATE_DIALOG_ID);
                mEndDate_Button.setOnClickListener(onEndDateListener);
                
                OnTimeListener onEndTimeListener = new OnTimeListener(END_TIME_DIALOG_ID);
                mEndTime_Button.setOnClickListener(onEndTimeListener);
            }
        }
        else
        {
            if (mStartTime_Button != null)
            {
                OnTimeListener onStartTimeListener = new OnTimeListener(START_TIME_DIALOG_ID);
                mStartTime_Button.setOnClickListener(onStartTimeListener);
            }
    
            if (mEndTime_Button != null)
            {
                OnTimeListener onEndTimeListener = new OnTimeListener(END_TIME_DIALOG_ID);
                mEndTime_Button.setOnClickListener(onEndTimeListener);
            }
        }
        
        m_cSpinnerTimeZone     = (ButtonSpinner)findViewById(R.id.SpinnerTimeZone);
        m_cButtonAlarmTone     = (Button)findViewById(R.id.ButtonRingtone);

        m_cButtonAlarmTone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onAlarmSound();
            }
            
        });
        
        // Contact links and categories use the base class helpers bound to this layout's
        // containers.
        initializeLinking      (R.id.event_linkinginfo_links,   R.id.button_link_add, false);
        initializeCategories   (R.id.event_category_entries, R.id.button_category_add, false);

        if (true)
        {
            // The two end radios clear each other when checked, so at most one end choice is
            // active when calculateRRule reads them.
            RadioButton.OnCheckedChangeListener myListener = new RadioButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton cButton, boolean bIsChecked)
                {
                    if (bIsChecked == true)
                            m_cRadioRecurrenceEndDate.setChecked(false);
                }
            };
            
            m_cRadioRecurrenceEndNever.setOnCheckedChangeListener(myListener);
        }

        if (true)
        {
            RadioButton.OnCheckedChangeListener myListener = new RadioButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton cButton, boolean bIsChecked)
                {
                    if (bIsChecked == true)
                            m_cRadioRecurrenceEndNever.setChecked(false);
                }
            };
            
            m_cRadioRecurrenceEndDate.setOnCheckedChangeListener(myListener);
        }

        // Spinner item ids are recurrence types, so the listener passes the id, not the position,
        // to onChangeRecurrence.
        Utility.fillSpinner(m_cSpinnerRecurrenceType, getContext(), m_cRecurrenceTypes, false, isSmallEditScreen());

        m_cSpinnerRecurrenceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> cAdapterView, View cView, int iPostion, long lId)
            {
                onChangeRecurrence((int)lId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                showRecurrence(RecurringHelper.RECURRENCETYPE_NEVER);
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
        
        // When the database is available the adapter is seeded with the zones already used in the
        // calendar table.
        if (App.DB != null)
            m_cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false, App.DB.getTimezonesInCalendarTable()));
        else
            m_cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false));
        m_cSpinnerTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> cAdapter, View cView, int iPosition, long lID)
            {
                Log.d("EventActivity", "onItemSelected() START");
                
                // Selecting the same position again changes nothing; a new zone sets both the
                // event and recurrence zone and reselects it, and the guard stops that reselect
                // from looping back here.
                if (iPosition != m_iTimeZonePos)
                {
                    Log.d("EventActivity", "onItemSelected() for timezone");
                    
                    TimeZoneEntry dateItem = (TimeZoneEntry)m_cSpinnerTimeZone.getItemAtPosition(iPosition);
                    if (dateItem != null)
                    {
                        m_sRRuleTZ = dateItem.m_sTimeZoneID;
                        m_sEventTZ = dateItem.m_sTimeZoneID;
                        m_iTimeZonePos = iPosition;

                        setTimeZone(m_sEventTZ);
                    }
                }

                Log.d("EventActivity", "onItemSelected() END");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                Log.d("EventActivity", "onNothingSelected()");
            }            
        });

        // Busy status, week number and activity type spinners must be filled before loading,
        // because updateStartDateTime and recordToContentValues cast their selected items.
        Utility.fillSpinner(m_cSpinnerBusyStatus, getContext(), BusyStatus.getAll(getContext()));

        m_cSpinnerRecurrenceWeekNumber = (ButtonSpinner)findViewById(R.id.SpinnerRecurringWeekNumber);
        Utility.fillSpinner(m_cSpinnerRecurrenceWeekNumber, getContext(), getRecurrenceWeekNumbers());
        m_cSpinnerRecurrenceWeekNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                onRecurrenceWeekNumberChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            { }
        });
        
        setupLocationField(mLocationEditText, (ImageView)findViewById(R.id.imageLocationPickerSearch), 1);
        
        m_cSpinnerActivityType = (ButtonSpinner)findViewById(R.id.SpinnerActivityType);

        // The activity type row is shown and filled only when App.isActivityTypeSupported is true.
        findViewById(R.id.LinearLayoutActivityType).setVisibility(App.isActivityTypeSupported() ? View.VISIBLE : View.GONE);
        if (App.isActivityTypeSupported() == true)
            Utility.fillSpinner(m_cSpinnerActivityType, getContext(), ActivityTypeSpinnerItem.getAll(getContext()));
        
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));
        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);

        // Add the context menu
        this.registerForContextMenu(this.findViewById(m_iContextViewID)); 
        initContextMenu();

        // Set the focus to the correct field
        focusOnField();

        // Opens the absolute alarm picker; the checkbox below turns that alarm on or off and
        // refreshes the button and the quick bar.
        findViewById(R.id.event_alarm_datetime).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDialog(ALARM_DATETIME_DIALOG_ID);
            }
        });

        CheckBox checkAlarmDateTimeSet = (CheckBox)findViewById(R.id.event_alarm_datetime_set);
        checkAlarmDateTimeSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton paramCompoundButton, boolean isChecked)
            {
                m_bAlarmDateTimeSet = isChecked;
                updateAlarmDateTimeString();
                updateQuickOptionsAlarmValue();
            }
        });
        
        // Subject autocomplete is set up only when the autoComplete preference is 1, its default.
        if (App.getPrefLong("autoComplete", 1) == 1)
            setupAutocomplete((AutoCompleteTextView)findViewById(R.id.event_subject), 4L);
        
        ((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
        this.initializeAttachmentListControl((AttachmentListControl)findViewById(R.id.attachmentListControl));

        // Both local time views follow the phone-local-time preferences; the local time row exists
        // only in home-zone-only mode.
        if (App.usePhoneLocalTime())
            findViewById(R.id.textViewTimeZoneWillNotShift).setVisibility(View.VISIBLE);
        
        if (App.usePhoneLocalTimeHomeTZOnly() == false)
            findViewById(R.id.linearLayoutLocalTime).setVisibility(View.GONE);
        
        updateNoteFontSize(mNoteEditText);
        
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
        
        Button buttonEmoji = (Button)findViewById(R.id.buttonEmoji);
        if (buttonEmoji != null)
        {
            buttonEmoji.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onButtonEmojiClicked();
                }
            });
            
            if (App.getPrefBool("calendarShowEmoji") == false)
                buttonEmoji.setVisibility(View.GONE);
        }
        
        // The owner row is hidden when owners are not supported; otherwise its spinner is filled
        // before loadOwner or loadDefaultOwner selects an entry.
        m_layoutOwner = (LinearLayout)findViewById(R.id.linearLayoutOwner);
        m_cSpinnerOwner = (ButtonSpinner)findViewById(R.id.SpinnerOwner);
        if ((m_layoutOwner != null) && (isOwnerSupported() == false))
        {
            m_layoutOwner.setVisibility(LinearLayout.GONE);
        }
        else
        if (m_cSpinnerOwner != null)
        {
            fillOwners(m_cSpinnerOwner);
        }

        // Completed changes go to onCompleted, which may ask for a completion code and create a
        // history record.
        m_checkCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton paramCompoundButton, boolean isChecked)
            {
                onCompleted(isChecked);
            }
        });
        
        // V6 adds the quick option bars, the duration spinner and the more button; older layouts
        // leave those fields null.
        if (App.useInterfaceV6OrHigher(getContext()))
        {
            initializeViewV6();
        }
        
		HtmlHelper.initializeHtmlEditButtons((LinearLayout)findViewById(R.id.linearLayoutHtmlEditButtons), mNoteEditText);
    }

    /**
     * Looks up the controls of the V6 interface and initializes the
     * quick option bars, the duration and the "more" section.
     */
    private void initializeViewV6()
    {
    	// Any of these controls may be missing, and each initialize method returns early on null.
    	// initializeDuration runs here while m_bAllday is still false; updateDurationValue
    	// rebuilds the list later if the loaded event turns out to be all-day.
    	m_quickOptionsStartTime       = (QuickOptionsHorizontalBar)findViewById(R.id.quickOptionsStartTime);
    	m_quickOptionsDuration        = (QuickOptionsHorizontalBar)findViewById(R.id.quickOptionsDuration);
    	m_quickOptionsAlarmMinutes    = (QuickOptionsHorizontalBar)findViewById(R.id.quickOptionsAlarmMinutes);
    	m_quickOptionsAlarmDateTime   = (QuickOptionsHorizontalBar)findViewById(R.id.quickOptionsAlarmDateTime);
    	m_quickOptionsRecurring       = (QuickOptionsHorizontalBar)findViewById(R.id.quickOptionsRecurring);
    	mDuration_Spinner             = (ButtonSpinner)findViewById(R.id.spinnerDuration);
    	m_buttonMore                  = (MoreButton)findViewById(R.id.buttonMore);
    	m_checkAlwaysShowMore         = (CheckBox)findViewById(R.id.checkBoxInCardLayoutAlwaysShowMore);
    	
    	initializeQuickOptionsStartTime();
    	initializeQuickOptionsDuration();
    	initializeQuickOptionsAlarm();
    	initializeQuickOptionsRecurring();
    	initializeDuration();
    	initializeMore();	
    }
	
	/**
	 * This will create the dialogs for this Activity
	 */
	@Override
	protected Dialog onCreateDialog(int iId)
	{
		// The base class dialog is returned for ids this switch does not handle.
		final Dialog dialog = super.onCreateDialog(iId);
		
		switch (iId)
    	{
			case RECURRENCE_ENDDATE_DIALOG_ID: // recurrence end date picker
			{
				// The picked day becomes UTC midnight; updateRecurrenceEndTime then keeps it
				// unless it falls before the event's end day, and the end-date radio is checked.
				final ClxDatePickerDialog cDialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
				cDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
					@Override
					public void onDateSelected(int year, int monthOfYear, int dayOfMonth)
					{
						Calendar cal = Calendar.getInstance();				
						cal.setTimeZone(TimeZone.getTimeZone("UTC"));
						cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						cal.set(Calendar.MILLISECOND, 0);
						
						m_lRecurrenceEndDate = cal.getTimeInMillis();
						
						updateRecurrenceEndTime(getRecurrenceType());
						m_cRadioRecurrenceEndDate.setChecked(true);								
					}		
					
				}); // end setOnDateSelectedListener()
				
				return cDialog;
			}
			
	    	case RECURRENCE_DAYSOFWEEK_DIALOG_ID: // recurrence day of week picker
	    	{
	    		// Multi-select list over m_cRecurrenceDaysOfWeek; when accepted, the start moves
	    		// forward to the first checked weekday and the button text is rebuilt.
	    		GenericOptionList cDayOfWeek = new GenericOptionList(getContext(), m_cRecurrenceDaysOfWeek, getDialogTheme());    			
	            cDayOfWeek.setSize(1);
	            cDayOfWeek.setMultiSelect(true);
	            cDayOfWeek.setOnDismissListener(new DialogInterface.OnDismissListener()
	            {									
					@Override
					public void onDismiss(DialogInterface dialogInterface)
					{							
						GenericOptionList dialog = (GenericOptionList)dialogInterface;
						
						// Don't set the values if they canceled the dialog
						if (dialog.m_bCanceled == false)
						{							
							moveStartDateToDOW(0);
							updateDayOfWeek();
						}																			
					}// end onDismiss()
				});   
	    		  
	            return (Dialog)cDayOfWeek;
	    	}	    		    	
			
			case START_END_DATETIME_DIALOG_ID: // event start/end date time picker
			case START_END_DATE_DIALOG_ID: // event start/end date time picker for an instance
			{
				final ClxDateTimePickerDialog cDialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
				// Minute step of the picker, 5 unless the timePickerInterval preference sets
				// another.
				cDialog.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
				cDialog.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() {

					@Override
					public void onDateTimeSelected(long lStartDateTime, long lEndDateTime, boolean bAllday)
					{										
						// Keep the same wall-clock time in the event's timezone for all-day events
						if (bAllday == true)
						{
							lStartDateTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartDateTime, m_sEventTZ);
							lEndDateTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndDateTime, m_sEventTZ);
						}
						
						// setAllday runs before the picked values are assigned because switching
						// to all-day snaps the old dates to noon UTC; assigning afterwards keeps
						// the picked dates, and the later setAllday finds no change and only
						// refreshes the views.
						setAllday(bAllday);					
						mStartDate = new Date(lStartDateTime);
						mEndDate = new Date(lEndDateTime);
						if (mAllDay_CheckBox != null)
							mAllDay_CheckBox.setChecked(bAllday);
						setAllday(bAllday);
						updateStartDateTime();
						updateEndDateTime();
						
						// If the alarm time wasn't set, set it to the new start date
						if (m_bAlarmDateTimeSet == false)
						{
							m_calAlarmTime.setTime(mStartDate);
							updateAlarmDateTimeString();
						}
						
						if (App.useInterfaceV6OrHigher(getContext()) == true)
						{
							updateQuickOptionsStartTimeValue();
							updateQuickOptionsDurationValue();
							updateDurationValue();
						}
					}
					
				}); // end setOnDateTimeSelectedListener()
				// The picker asks for the busy events of a given day through
				// getConflictsForDatePicker.
				cDialog.setOnGetConflictsCallback(new ClxDateTimePickerDialog.OnGetConflictsCallback()
				{
					@Override
					public ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> onGetConflicts(long time)
					{
						return getConflictsForDatePicker(time);
					}
				});					
				
				return cDialog;
			}
			
			case RECURRING_EDIT_PROMPT_DIALOG_ID: // recurring edit prompt
			{				
				// Each choice fixes m_iEditType and reloads, so cursorToUI reads the series times
				// or the instance times; cancelling closes the screen with RESULT_CANCELED.
				final RecurringEditPromptDialog cDialog = new RecurringEditPromptDialog(getContext());
				cDialog.setOnAllInstancesListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						m_iEditType = EDITTYPE_ALLINSTANCES;
			    		loadRecord();							    		
					} // end OnClick
				});
				cDialog.setOnThisInstanceListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						m_iEditType = EDITTYPE_INSTANCE;
			    		loadRecord();							    		
					} // end OnClick
				});
				cDialog.setOnFutureInstancesListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						m_iEditType = EDITTYPE_FUTUREINSTANCES;
			    		loadRecord();							    		
					} // end OnClick
				});
				cDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						m_iResultCode = RESULT_CANCELED;
						finish();							    		
					} // end onCancel
				});
				
				return cDialog;
	    	} // end recurring edit prompt
			
			case DIALOG_CUSTOM_ALARM: // custom alarm
			{
				final CustomAlarmDialog cDialog = new CustomAlarmDialog(getContext());
				cDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	            {									
					@Override
					public void onDismiss(DialogInterface dialogInterface)
					{							
						CustomAlarmDialog dialog = (CustomAlarmDialog)dialogInterface;
						
						// Don't set the values if they canceled the dialog
						if (dialog.m_bCanceled == false)
						{
		                	// The chosen minutes select or add a spinner entry; the database keeps
		                	// custom times in milliseconds, so 90 minutes is stored as 5,400,000.
		                	setAlarmMins(dialog.m_iAlarmMinutes);
		                	
		                	// Save the custom value
		                	App.DB.updateCustomAlarmTimes(dialog.m_iAlarmMinutes * 60000);							
						}																			
					}// end onDismiss()
				});
				
				return cDialog;
			}
			
			case ALARM_DATETIME_DIALOG_ID: // alarm date time picker
			{
				// Absolute alarm picker for all-day events: a single date and time, with no end
				// and no all-day switch.
				final ClxDateTimePickerDialog cDialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
				cDialog.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
				cDialog.setIncludeEndTime(false);
				cDialog.setIncludeAllday(false);
				cDialog.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() {

					@Override
					public void onDateTimeSelected(long lStartDateTime, long lEndDateTime, boolean bAllday)
					{					
						m_calAlarmTime.setTimeInMillis(lStartDateTime);
						updateAlarmDateTimeString();
						updateQuickOptionsAlarmValue();
					} // end onDateTimeSelected()
					
				}); // end setOnDateTimeSelectedListener()
				
				return cDialog;
			}
			
    	} // end switch
    	
    	return dialog;
	}
	
	/**
	 * This will prepare each of our dialogs for viewing with the current values.
	 */
	@Override
    protected void onPrepareDialog(int iId, Dialog dialog)
    {
        super.onPrepareDialog(iId, dialog);                

        Calendar cal;
            
        switch (iId)
        {                                                          
            case RECURRENCE_ENDDATE_DIALOG_ID: // recurrence end date picker
            {
            	// Seeds the picker with the UTC calendar fields of m_lRecurrenceEndDate, matching
            	// the UTC midnight stored on selection.
            	ClxDatePickerDialog cDialog = (ClxDatePickerDialog)dialog;
            	cal = Calendar.getInstance();				
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				cal.setTimeInMillis(m_lRecurrenceEndDate);
				cDialog.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				break;
            }    
            
            case RECURRENCE_DAYSOFWEEK_DIALOG_ID: // recurrence day of week picker
            {                    	
            	// Marks the start's weekday as checked before the list appears.
            	updateDayOfWeek();                    	                    	
                break;
            }
            
            case START_END_DATETIME_DIALOG_ID: // event start/end date time picker
			case START_END_DATE_DIALOG_ID: // event start/end date time picker for an instance
            {
            	ClxDateTimePickerDialog cDialog = (ClxDateTimePickerDialog)dialog;
            	
            	// Nothing is prepared until both dates exist.
            	if ((mStartDate != null) && (mEndDate != null))
            	{            	
	            	long lStartDateTime = mStartDate.getTime();
	            	long lEndDateTime = mEndDate.getTime();	
	            	boolean bAllday = false;
	            	int iPickerType = 0;
	            	boolean bShowParentStatic = false;
	            	
	            	// All-day dates reach the picker in noon-UTC form, unchanged when already at
	            	// 00:00 or 12:00 UTC.
	            	if (m_bAllday == true)
	            	{
	            		lStartDateTime = makeAlldayUTC(lStartDateTime);
	            		lEndDateTime = makeAlldayUTC(lEndDateTime);
	            		bAllday = true;
	            	} // end if all day
	            				
					// Picker type 1 when an end button opened it, 0 for the start.
					if ((m_iDateDialogId == END_DATE_DIALOG_ID) || (m_iDateDialogId == END_TIME_DIALOG_ID))
					{
						iPickerType = 1;
					} // end if
					
					if (iId == 11)
					{
						bShowParentStatic = true;
					} // end if
					
					// Make sure to disable editing of the dates for any recurrence template.
					if (m_bIsTemplate == true)
					{
						cDialog.setDateEditable(false);
					} // end if
					
	            	cDialog.initialize(lStartDateTime, lEndDateTime, bAllday, iPickerType, bShowParentStatic);
            	} // end if
            	
                break;
            }
                        
            case RECURRING_EDIT_PROMPT_DIALOG_ID: // recurring edit prompt
            {
            	final RecurringEditPromptDialog cDialog = (RecurringEditPromptDialog)dialog;
            	// The edit_item text has %1 replaced by the subject; with no subject the
            	// description is empty.
            	String sMessage = getContext().getString(R.string.edit_item);            	
            	if (m_sSubject != null)
            	{
            		if (sMessage.length() != 0)
            			sMessage = sMessage.replace("%1", m_sSubject);
            	} // end if
            	else
            	{
            		sMessage = "";
            	} // end else
            	cDialog.setDescription(sMessage);
            	cDialog.setTitle(getContext().getString(R.string.edit));
            	break;
            } // end recurring edit prompt
            
            case DIALOG_CUSTOM_ALARM: // custom alarm
            {
            	CustomAlarmDialog cDialog = (CustomAlarmDialog)dialog;
            	// The custom dialog starts at the previous alarm when there was one; a negative
            	// value keeps the dialog's own default.
            	if (m_lLastAlarmMins >= 0)
            	{
                	cDialog.m_iAlarmMinutes = (int)m_lLastAlarmMins;
            	} // end if saved mins is set
            	break;
            }
            
            case ALARM_DATETIME_DIALOG_ID: // alarm date time picker
			{
				ClxDateTimePickerDialog cDialog = (ClxDateTimePickerDialog)dialog;				
				cDialog.initialize(m_calAlarmTime.getTimeInMillis());				
				break;
			}
        } // end switch (iId)
    } // end onPrepareDialog()

	/**
	 * This will save off the values of the activity so it can be regenerated 
	 * later. This will be useful for rotation of the device.
	 */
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
	             
	        // The rule is rebuilt from the controls rather than taken from mRRule, so unsaved
	        // recurrence edits survive rotation; onRestoreInstanceState feeds it back through
	        // loadRRule.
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
	        
	        outState.putLong("m_lInstanceDateOnOpen", m_lInstanceDateOnOpen);
	        
	        outState.putBoolean("m_bShowMore", m_bShowMore);
	        
	        outState.putBoolean("m_bAllday", m_bAllday);
        }
        
        checkSaveInstanceStateBundle(outState);
    } // end onSaveInstanceState()
	
	/**
	 * This will read in all the values of the activity. This will be used 
	 * anytime that the activity gets broken down and then needs to be rebuilt.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        if (savedInstanceState != null)
        {
          // Start and end are written only when present, so they are read back only when the key
          // exists.
          if(savedInstanceState.containsKey("mStartDate"))
          {
	          Long lStartDate = null;
	          lStartDate = new Long(savedInstanceState.getLong("mStartDate"));
	          mStartDate = new Date(lStartDate);
          }
          
          if(savedInstanceState.containsKey("mEndDate"))
          {
	          Long lEndDate = null;
	          lEndDate = new Long(savedInstanceState.getLong("mEndDate"));
	          mEndDate = new Date(lEndDate);
          }          
	        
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
	      
	      m_lInstanceDateOnOpen = savedInstanceState.getLong("m_lInstanceDateOnOpen");
	      
	      m_bShowMore = savedInstanceState.getBoolean("m_bShowMore");
	      
	      m_bAllday = savedInstanceState.getBoolean("m_bAllday");
	      
	      // Reselects the saved zone in the spinner.
	      if ((m_sEventTZ != null) && (m_sEventTZ.length() > 0))
				setTimeZone(m_sEventTZ);
	      
	      Log.d("EventActivity", "onRestoreInstanceState() mStartDate=" + ((mStartDate != null) ? mStartDate.getTime() : 0));
	      Log.d("EventActivity", "onRestoreInstanceState() Allday=" + m_bAllday);
	      Log.d("EventActivity", "onRestoreInstanceState() EventTZ=" + m_sEventTZ);
	      
	      // loadRRule returns without change when mStartDate is null, so the dates must be
	      // restored before it.
	      loadRRule(mRRule);      
	      
	      setAlarmMode(m_iAlarmMode);
	      
	      showMore(m_bShowMore);

        } // end if
    } // end onRestoreInstanceState()	
	
	/**
	 * Loads the record unless the load should be skipped, and shows the
	 * timezone changed prompt if needed.
	 */	
	@Override
	protected void onResume()
	{ 
		super.onResume();
		// Loads from the database unless this resume follows a restore or a caller set
		// m_bSkipLoad; both flags are reset afterwards, so the next resume loads again.
		if ((m_iResultCode != RESULT_SAVED_INSTANCE) && (m_bSkipLoad == false))
    	{
			loadRecord();
    	} // end if
		else
    		Log.d("EventActivity", "onResume() skip load");		
		m_bSkipLoad = false;
		m_iResultCode = RESULT_OK;
		
		// Show a prompt if the timezone used for editing has changed
    	if (App.getPrefBool("eventShowEditTimezoneChanged") == true)
    		showEditTimezoneChangedPrompt();
	} // end onResume()
	
	/**
	 * Loads the event from the cursor into the controls, or sets up a new event when the cursor is null.
	 */
	@Override
	protected void cursorToUI(Cursor cEvent)
	{
		// cInstance keeps the instance row when the passed cursor is an internal event;
		// bAndroidLoadTimeZone says whether times are shown in the phone's zone rather than the
		// event zone.
		Cursor cInstance = null;
		Boolean bAndroidLoadTimeZone = false;
		String sCategory = null;
		
		// ---------- Are we from a template ----------
		if (m_bLoadingFromTemplate || m_bIsTemplate)
			m_iEditType = EDITTYPE_ALLINSTANCES;
		
		// ---------- Load the items that do have an existing event record ----------
		if (cEvent != null)
		{
			// ---------- If not loading from a template get the master id ----------
			if (m_bLoadingFromTemplate == false && m_bIsTemplate == false)
				mMasterId = cEvent.getLong(1);
			
			// ---------- The passed cursor is the instance so load the master event ----------
			if (m_bIsTemplate == false && m_bLoadingFromTemplate == false)
			{
				// Column 1 of the instance row was read above as the master id; the master event
				// row then replaces cEvent and supplies every event column, while single-instance
				// times still come from cInstance.
				cInstance = cEvent;
				cEvent = App.DB.getEvent(mMasterId);
			}
			if (cEvent != null)
			{
				// An empty master row means the event is gone, and the else branch below closes
				// the screen.
				if (cEvent.moveToFirst() == true)
				{
					// ---------- Get the Android id ----------
					m_lAndroidId = cEvent.getLong(15);
					
					// ---------- Set the subject control ----------
					m_sSubject = cEvent.getString(1);
					if (mSubjectEditText != null)
						mSubjectEditText.setText(m_sSubject, TextView.BufferType.EDITABLE);
					
					// ---------- If using Location gets its text ----------
					String sLocation = cEvent.getString(18);
					if (mLocationEditText != null)
						mLocationEditText.setText(sLocation, TextView.BufferType.EDITABLE);
					
					// ---------- Set the note control  ----------
					String sNote = cEvent.getString(17);
					if (mNoteEditText != null)
					{
						// Any length filter is dropped so long notes load complete; an HTML note
						// also switches saving to HTML.
						removeLengthFilter(mNoteEditText);
						if (useHTMLNotes(sNote) == true)
						{
							mNoteEditText.setText(textToHTMLSpan(sNote), TextView.BufferType.EDITABLE);
							m_bSaveNoteAsHTML = true;
						}
						else
							mNoteEditText.setText(fixNoteTabs(sNote), TextView.BufferType.EDITABLE);
					}
					
					// Category from column 21, falling back to column 2 when empty; it labels the
					// alarm tone and fills the category list.
					sCategory = cEvent.getString(21);
					if (sCategory == null || sCategory.length() == 0)
						sCategory = cEvent.getString(2);
					
					// Alarm value from column 6. For all-day events -1 means no alarm and any
					// other value is minutes before local midnight of the event day, as decoded
					// below; timed events pass it to setAlarmMins.
					long lAlarmDateTime = cEvent.getLong(6);
					
					// Recurrence rule, exceptions and custom dates, trimmed; column 28 (parent)
					// and column 31 (original instance date) mark exception records.
					mRRule = ClSqlDatabase.trimString(cEvent.getString(11));
					mExceptionsStr = ClSqlDatabase.trimString(cEvent.getString(12));
					mCustomDatesStr = ClSqlDatabase.trimString(cEvent.getString(13));
					
					m_lParentId = cEvent.getLong(28);
					m_lOriginalInstanceDate = cEvent.getLong(31);

					m_sRRuleTZ = cEvent.getString(34);
					m_sEventTZ = cEvent.getString(14);
					m_bAllday = (cEvent.getLong(5) == 1 ? true : false);
					// localTime values 3 and 4 mark a manually set flag, so only those make
					// m_bLocalTimeAutomatic false.
					m_iOldLocalTime = cEvent.getInt(54);
					m_bLocalTimeAutomatic = (m_iOldLocalTime != 4 && m_iOldLocalTime != 3);
					
					// The guard keeps the value from the first load, since every reload, for
					// example after the recurring prompt, runs this method again.
					if (cInstance != null)
					{
						// ---------- Only initialize this once ----------
						if (m_lInstanceDateOnOpen == 0)
							m_lInstanceDateOnOpen = cInstance.getLong(4) + cInstance.getLong(3);
					}
					
					// ---------- If the time zone is empty then just use the local ----------
					if (m_sEventTZ == null || m_sEventTZ.length() == 0)
					{
						// ---------- If it is all day use UTC if not local ---------- 
						if (m_bAllday == true)
							m_sEventTZ = TimeZone.getTimeZone("UTC").getID();
						else
							m_sEventTZ = TimeZone.getDefault().getID();
					}
					
					// In home-zone-only mode the saved localTime decides, 1 or 3 meaning the phone
					// zone; otherwise the global phone-local-time preference decides.
					if (App.usePhoneLocalTimeHomeTZOnly() == true)
						bAndroidLoadTimeZone = (m_iOldLocalTime == 1 || m_iOldLocalTime == 3);
					else
						bAndroidLoadTimeZone = (App.usePhoneLocalTime() == true);
					
					// ---------- If not allday and the rrule zone is UTC use the event zone ----------
					if (m_bAllday == false && m_sRRuleTZ != null && m_sRRuleTZ.equalsIgnoreCase("UTC"))
					{
						if (m_sEventTZ != null)
						{
							m_sRRuleTZ = m_sEventTZ;
						}
					}
					
					// ---------- The ringtone ----------
					String sRingtone = cEvent.getString(41);
					if (sRingtone != null && sRingtone.length() > 0)
						m_uriAlarmSound = Uri.parse(sRingtone);
					m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound, sCategory));
					
					if (mAllDay_CheckBox != null)
						mAllDay_CheckBox.setChecked(m_bAllday);
					// All-day events hide both time buttons.
					if (m_bAllday == true)
					{
						if (mStartTime_Button != null)
							mStartTime_Button.setVisibility(View.GONE);
						if (mEndTime_Button != null)
							mEndTime_Button.setVisibility(View.GONE);
					}

					// Start instant to show: the series start (column 3) for all-instance edits,
					// the instance start (column 4) otherwise. It is moved into the event zone
					// with changeTimeZoneAndKeepTime, except for timed events shown in the phone
					// zone: there an instance keeps its stored instant, and a series start is
					// moved only when the event zone is not the device zone.
					long lTime = 0;
					
					// ---------- For a template use the start time of the event record ----------
					if (m_iEditType == EDITTYPE_ALLINSTANCES)
					{
						lTime = cEvent.getLong(3);
						if (bAndroidLoadTimeZone == true && m_bAllday == false)
						{
							if (m_sEventTZ != null && m_sEventTZ.equalsIgnoreCase(TimeZone.getDefault().getID()) == false)
								lTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lTime, m_sEventTZ);
						}
						else
							lTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lTime, m_sEventTZ);
					}
					else
					{
						lTime = cInstance.getLong(4);
						if ( (bAndroidLoadTimeZone == false) || (m_bAllday == true) )
							lTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lTime, m_sEventTZ);
					}
					
					// The absolute alarm is local midnight of the event's UTC day minus the stored
					// minutes: -540 gives 09:00 that day and 360 gives 18:00 the day before, the
					// reverse of the calculation in recordToContentValues.
					if (m_bAllday == true)
					{
						if (lAlarmDateTime != -1)
						{
							Calendar cAllday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							Calendar cAlarmTime = Calendar.getInstance();
							
							cAllday.setTimeInMillis(lTime);
							
							// ---------- Copy the date parts over ----------
							cAlarmTime.set(Calendar.YEAR, cAllday.get(Calendar.YEAR));
							cAlarmTime.set(Calendar.MONTH, cAllday.get(Calendar.MONTH));
							cAlarmTime.set(Calendar.DAY_OF_MONTH, cAllday.get(Calendar.DAY_OF_MONTH));
							
							// ---------- Clear the time ----------
							cAlarmTime.set(Calendar.HOUR_OF_DAY, 0);
							cAlarmTime.set(Calendar.MINUTE, 0);
							cAlarmTime.set(Calendar.SECOND, 0);
							cAlarmTime.set(Calendar.MILLISECOND, 0);
									
							cAlarmTime.add(Calendar.MINUTE, (int)-lAlarmDateTime);
							m_calAlarmTime.setTimeInMillis(cAlarmTime.getTimeInMillis());
							m_bAlarmDateTimeSet = true;
						}
						else
							m_bAlarmDateTimeSet = false;
						
						// ---------- Make sure this flag is set correctly ----------
						CheckBox cb = (CheckBox)findViewById(R.id.event_alarm_datetime_set);
						// Setting the checkbox fires its listener, which copies the flag back and
						// refreshes the alarm button.
						cb.setChecked(m_bAlarmDateTimeSet);
					}
					else
						setAlarmMins(lAlarmDateTime);
					
					mStartDate = new Date(lTime);
					// Kept as the cut point for future-instance saves and deletes.
					m_lOriginalStartDate = lTime;
					updateStartDateTime();	
					
					// ---------- If there was no alarm date and time set then initialize it to what it will be ----------
					if (m_bAlarmDateTimeSet == false)
					{						
						// Default absolute alarm: local midnight of the start plus the
						// alarmAlldayDefault minutes (480 gives 08:00), or noon when that
						// preference is -1.
						long lDefault = App.getPrefLong("alarmAlldayDefault", -1);
						
						m_calAlarmTime.setTime(mStartDate);
						m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 0);
						m_calAlarmTime.set(Calendar.MINUTE, 0);
						m_calAlarmTime.set(Calendar.SECOND, 0);
						m_calAlarmTime.set(Calendar.MILLISECOND, 0);
						
						if (lDefault != -1)
						{
							// ---------- If there is a default used that ---------- 
							m_calAlarmTime.add(Calendar.MINUTE, (int)lDefault);
						}
						else
						{
							// ---------- Default is noon ----------
							m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 12);
						}
					}
					
					// End instant, chosen and shifted by the same rules as the start.
					long lEndTime = 0;
					if (m_iEditType == EDITTYPE_ALLINSTANCES)
					{
						lEndTime = cEvent.getLong(4);
						if (bAndroidLoadTimeZone == true && m_bAllday == false)
						{
							if (m_sEventTZ != null && m_sEventTZ.equalsIgnoreCase(TimeZone.getDefault().getID()) == false)
								lEndTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTime, m_sEventTZ);
						}
						else
							lEndTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTime, m_sEventTZ);
					}
					else
					{
						lEndTime = cInstance.getLong(5);
						if ( (bAndroidLoadTimeZone == false) || (m_bAllday == true) )
							lEndTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTime, m_sEventTZ);
					}
					
					mEndDate = new Date(lEndTime);
					updateEndDateTime();
					// An instance edit records the shown start as the original instance date that
					// the exception record carries.
					if (m_iEditType == EDITTYPE_INSTANCE)
						m_lOriginalInstanceDate = mStartDate.getTime();
					
					verifyRRuleTZ();
					
					// ---------- Set the private status ----------
					if (cEvent.getLong(24) == 1)
						m_checkPrivate.setChecked(true);
					else
						m_checkPrivate.setChecked(false);
					
					// ---------- Set the completed status ----------
					m_bCompleted = (cEvent.getLong(36) == 1 ? true : false);
					m_checkCompleted.setChecked( (cEvent.getLong(36) == 1 ? true : false) );
					
					// ---------- Get the links ----------
					addLinks(cEvent.getString(22), cEvent.getString(23), "");
					
					// For this-and-future edits the new series starts at lTime, so exceptions
					// before it are dropped; the loop runs backwards so removing one does not skip
					// the next index.
					if (m_iEditType == EDITTYPE_FUTUREINSTANCES)
					{
						// ---------- Drop the exceptions before the start time ----------
						RecurringHelper rh = new RecurringHelper(mRRule, lTime, mExceptionsStr, null);
						
						for (int i = rh.getExceptionCount() - 1; i >= 0; i--)
						{
							if (rh.getException(i) < lTime)
								rh.removeException(i);
						}
						
						// ---------- Now save the new exceptions to member variable ----------
						mExceptionsStr = rh.getExceptions();
					}
					
					// Fills the recurrence controls; a master with a rule is not itself an
					// exception, so its parent id is cleared for verifyEditType.
					loadRRule(mRRule);
					if (mRRule != null && mRRule.trim().length() > 0)
						m_lParentId = 0;
					
				    Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, cEvent.getLong(37));
				    
				    // Longitude is column 39 and latitude column 40, both here and in m_cLocation.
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
				    
					// ---------- Load the attachments ----------
				 	AttachmentListControl attachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
				 	// Attachments are listed by record type 2 and the event id in column 0.
				 	attachments.clearAttachments();
			    	attachments.addAttachments(App.DB.getAttachmentInfos(2, cEvent.getLong(0)));
					BaseActivity.updateAllFonts(attachments);
					
					// When the subject carries an activity type, the spinner selects it, its
					// format is remembered so saving rebuilds the subject the same way, and only
					// the bare subject is shown.
					if (App.isActivityTypeSupported() == true)
					{
						ActivityTypeInfo info = ActivityTypes.Instance.getActivityTypeInfo(m_sSubject);
						ActivityTypeData data = (info != null) ? info.TypeData : null;
						
						if (info != null && data != null)
						{
							m_cSpinnerActivityType.setSelectionByID(data.ID);
							
							// ---------- Get the old Data Format Type ----------
							m_FormatTypeOriginal = data.getFormatType(m_sSubject);

							m_sSubject = info.SubjectNoType;
							mSubjectEditText.setText(m_sSubject, TextView.BufferType.EDITABLE);
						}
					}				
					
					// With calendarShowEmoji on, a leading emoji moves from the subject to the
					// emoji button; recordToContentValues puts it back.
					Button buttonEmoji = (Button)findViewById(R.id.buttonEmoji);
					if (buttonEmoji != null)
					{
						if (App.getPrefBool("calendarShowEmoji") == true)
						{
							m_sEmoji = EmojiHelper.getEmojiFromFront(m_sSubject);
							m_sSubject = EmojiHelper.removeEmojiFromFront(m_sSubject);
							mSubjectEditText.setText(m_sSubject);
							buttonEmoji.setText(m_sEmoji);
						}
						else
							buttonEmoji.setVisibility(View.GONE);
					}
					
					// ---------- Load the owner if supported ----------
					if (m_cSpinnerOwner != null && isOwnerSupported() == true)
						loadOwner(m_cSpinnerOwner, cEvent.getString(57));
				}
				else
				{
					// The master row was not found: the category falls back to the intent extra
					// and the screen closes with RESULT_CANCELED.
					sCategory = this.getIntent().getStringExtra("extraCategory");
					if (sCategory == null)
						sCategory = "";
					
					// ---------- The record was not found so close ----------
					Log.d("EventActivity", "loadEvent() failed to find internal record id (" + m_lRecordID + ")");
					m_iResultCode = Activity.RESULT_CANCELED;
					finish();
				}
				// Only the master cursor fetched here is closed; template cursors belong to
				// loadRecord, which closes them.
				if (m_bIsTemplate == false && m_bLoadingFromTemplate == false)
					cEvent.close();
			}
		}
		else
		{
			// ---------- We will create a new event ----------
			long lSet = 0;
			// No record: defaults come from the intent extras and preferences.
			long lIntentStartTime = 0;
			Calendar cStarting = Calendar.getInstance();
			Calendar cAdded = Calendar.getInstance();
			int iHoursAdded = -1;
			boolean bAllday = false;
			
			// ---------- Get the time lock value ----------
			long lTimeLock = App.getPrefLong(getContext(), "eventTimeLock");

			Intent i = this.getIntent();
			if (i != null)
				bAllday = i.getBooleanExtra("extraAllday", false);
			
			// eventTimeLock also picks the default hour below (0 or 1 give 08:00, 2 gives 09:00, 3
			// gives 07:00), and 4 forces a new event to all-day.
			if (lTimeLock == 4)
				bAllday = true;
			
			// ---------- Use the display day passed in ----------
			if (mSourceDisplayDay_mSec != 0 && i != null)
			{
				// The display day counts only when a caller passed one, otherwise cStarting stays
				// at now. An explicit extraStartTime wins over the day; an all-day event with
				// displayDay uses that day instead.
				lIntentStartTime = getIntent().getLongExtra("extraStartTime", -1);
				if (lIntentStartTime != -1 && lIntentStartTime != 0)
				{
					// ---------- User selected a specific time they want to start with, so if a day was passed in as well we should ignore it ----------
					cAdded.setTimeInMillis(lIntentStartTime);
				}
				else if (getIntent().hasExtra("displayDay") == true && bAllday == true)
				{
					cAdded.setTimeInMillis(mSourceDisplayDay_mSec);
				}
				
				if (i != null)
				{
					// A passed extraHourStart suppresses the late-evening rollover below.
					if (i.hasExtra("extraHourStart") == true)
						iHoursAdded = i.getIntExtra("extraHourStart", -1);
				}
				
				m_bAllday = bAllday;
				if (mAllDay_CheckBox != null)
					mAllDay_CheckBox.setChecked(bAllday);
				
				// Busy status defaults to free (0) for all-day and busy (2) for timed events.
				if (m_bAllday == true)
					Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 0L);
				else
					Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 2L);
				
				// All-day starts use the noon-UTC form of the chosen day, which also becomes the
				// display day.
				if (bAllday == true)
				{
					// ---------- If it is all day we can just use the UTC date ---------- 
					cAdded.setTimeInMillis(makeAlldayUTC(cAdded.getTimeInMillis()));
					mSourceDisplayDay_mSec = cAdded.getTimeInMillis();
				}
				cStarting.setTimeInMillis(mSourceDisplayDay_mSec);
				
				// When cAdded (the passed start, or now) is on another day than the display day,
				// the time-lock hour is used at minute 0; on the same day its time is kept, so
				// 14:20 stays 14:20 before rounding to 14:30.
				if (bAllday == false)
				{					
					// ---------- If the two dates don't match then use the time lock hour ----------
					if (cStarting.get(Calendar.YEAR) != cAdded.get(Calendar.YEAR) ||
							cStarting.get(Calendar.MONTH) != cAdded.get(Calendar.MONTH) ||
							cStarting.get(Calendar.DAY_OF_MONTH) != cAdded.get(Calendar.DAY_OF_MONTH))
					{
						// ---------- Set the default hour for a new timed event from the time lock ----------
							switch ((int)lTimeLock)
							{
								case 0:
								case 1:	cStarting.set(Calendar.HOUR_OF_DAY, 8);	break;
								case 2:	cStarting.set(Calendar.HOUR_OF_DAY, 9);	break;
								case 3:	cStarting.set(Calendar.HOUR_OF_DAY, 7);	break;
							}
						cStarting.set(Calendar.MINUTE, 0);
					}
					else
					{
						// ---------- Same day so keep the selected time ----------
						cStarting.set(Calendar.HOUR_OF_DAY, cAdded.get(Calendar.HOUR_OF_DAY));
						cStarting.set(Calendar.MINUTE, cAdded.get(Calendar.MINUTE));
					}
					
					// ---------- Too late in the day so start at 8:00am tomorrow ----------
					if (cStarting.get(Calendar.HOUR_OF_DAY) >= 23 && iHoursAdded < 0)
					{
						// A timed start at 23:00 or later moves to 08:00 the next day unless the
						// caller supplied an hour.
						cStarting.set(Calendar.HOUR_OF_DAY, 8);
						cStarting.set(Calendar.MINUTE, 0);
						cStarting.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
			}

			// Timed starts round up to the next quarter hour, so 10:07 becomes 10:15.
			if (bAllday == false)
				roundDateToValue(cStarting);
			verifyRRuleTZ();

			mStartDate = cStarting.getTime();
			updateStartDateTime();

			// ---------- Set the default end time ----------
			long lDuration = App.getPrefLong("defaultDuration", 60);
			// defaultDuration is in minutes (60 if unset) and becomes milliseconds; an all-day
			// event gets an end equal to its start, which the all-day duration list shows as one
			// day.
			lDuration = lDuration * 60 * 1000;
			if (bAllday == true)
				lDuration = 0;
			mEndDate = new Date(mStartDate.getTime() + lDuration);
			updateEndDateTime();
			
			Log.d("EventActivity", "StartTime: " + mStartDate.getTime());
			Log.d("EventActivity", "EndTime: " + mEndDate.getTime());
			Log.d("EventActivity", "Allday: " + bAllday);
		
			// ---------- Set the category from the passed in parameters ----------
			if (i != null)
				sCategory = i.getStringExtra("extraCategory");
			
			// The category comes from the extraCategory extra, then the defaultCategoryCalendar
			// preference; "-" or null means none.
			if (sCategory == null || sCategory.length() == 0)
			{
				// ---------- Use the calendar default category ----------
				sCategory = App.getPrefStr("defaultCategoryCalendar", "");
			}	

			if (sCategory == null || sCategory.equalsIgnoreCase("-"))
				sCategory = "";
			
			if (i != null)
			{
				// Contacts passed by id and name become links; with locationLinkedContacts on, the
				// first contact's address fills the location.
				String sCompanyIds = i.getStringExtra("extraMultiContactIds");
				
				// ---------- Add the link information for the contacts ----------
				addLinks(sCompanyIds, i.getStringExtra("extraMultiContactNames"), "");
				
				// ---------- If the copy location from contact is enabled ----------
				if (App.getPrefBool("locationLinkedContacts") == true)
					addContactAddressToLocation(CL_Tables.getFirstEntryInListAsLong(sCompanyIds));
			}
			
			// ---------- Set the Alarm field ----------
			m_calAlarmTime.setTime(mStartDate);
			// Absolute alarm default: local midnight of the start plus alarmAlldayDefault minutes,
			// switched off when that time has already passed while the event has not.
			m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 0);
			m_calAlarmTime.set(Calendar.MINUTE, 0);
			m_calAlarmTime.set(Calendar.SECOND, 0);
			m_calAlarmTime.set(Calendar.MILLISECOND, 0);
			
			long lDefault = App.getPrefLong("alarmAlldayDefault", -1);
			if (lDefault != -1)
			{
				m_bAlarmDateTimeSet = true;
				m_calAlarmTime.add(Calendar.MINUTE, (int)lDefault);
				
				// ---------- If the alarm is already past but the event is not then don't set by default ----------
				if (m_calAlarmTime.getTimeInMillis() < System.currentTimeMillis() &&
						mStartDate.getTime() >= System.currentTimeMillis())
				{
					m_bAlarmDateTimeSet = false;
				}
			}
			else
			{
				m_bAlarmDateTimeSet = false;
				if (bAllday == true)
					m_calAlarmTime.add(Calendar.HOUR_OF_DAY, 12);
				else
					m_calAlarmTime.add(Calendar.HOUR_OF_DAY, m_calAlarmTime.get(Calendar.HOUR_OF_DAY));
			}
			
			if (i != null)
			{
				// ---------- See if the private flag was passed in ----------
				if (i.getBooleanExtra("extraPrivate", false))
					m_checkPrivate.setChecked(true);

				if (i.hasExtra("extraNote"))
					mNoteEditText.setText(i.getStringExtra("extraNote"));
			}

			// Minutes alarm default from alarmDefault (15 if unset); -2 or less counts as none. It
			// is also dropped for a start more than 15 minutes in the past whose alarm time has
			// passed: a start 30 minutes ago with 15 minutes gives -1.
			lSet = App.getPrefLong("alarmDefault", 15);
			if (lSet <= -2)
				lSet = -1;
			if ((lSet != -1) &&
					(mStartDate.getTime() + (15 * 60 * 1000) < System.currentTimeMillis()) &&
					(mStartDate.getTime() - (lSet * 60 * 1000) < System.currentTimeMillis()))
			{
				// ---------- Don't set the default if the time was already in the past ----------
				lSet = -1;
			}
			setAlarmMins(lSet);

			m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound, sCategory));
			
			CheckBox cb = (CheckBox)findViewById(R.id.event_alarm_datetime_set);
			cb.setChecked(m_bAlarmDateTimeSet);
			
	        // ---------- If they have the local time flag set then show the message ----------
	        bAndroidLoadTimeZone = App.usePhoneLocalTime(m_sEventTZ);
			
			// ---------- Allow the caller to pass an email file to populate the fields ----------
			if (i != null && i.hasExtra("extraK9EmailFile") == true)
			{
				// An email file passed by the caller fills contacts, subject and note.
				loadK9Email(i.getStringExtra("extraK9EmailFile"));
			}
			
			// ---------- Initialize the recurring type combo based on the selected index ----------
			showRecurrence((int)m_cRecurrenceTypes[m_cSpinnerRecurrenceType.getSelectedItemPosition()].m_lID);
			
			if (App.isActivityTypeSupported() == true)
			{
				// ---------- Select the default activity type ----------
				ActivityTypeData Type = ActivityTypes.Instance.getDefaultActivityType(2);
				// Record type 2 selects the default activity type for events.
				if (Type != null)
					m_cSpinnerActivityType.setSelectionByID(Type.ID);
			}
			
			if (App.isActivityTypeSupported() == true)
			{
				m_FormatTypeOriginal = ActivityTypeHelper.FormatType.None;
			}

			// m_bAllday already holds this value, so setAllday moves no dates here; it refreshes
			// the time buttons, zone row, alarm mode and V6 duration controls.
			setAllday(m_bAllday);
			
			// ---------- Initialize the owner info ----------
			if (m_cSpinnerOwner != null && isOwnerSupported() == true)
				loadDefaultOwner(m_cSpinnerOwner);
		}
		// Runs after both branches so empty zones get defaults before the spinner and the save
		// read them.
		verifyRRuleTZ();
		
		// ---------- Update the category spinner ----------
        updateCategory(sCategory);
        
		// May show the recurring prompt, whose answer reloads the record with a fixed edit type.
		verifyEditType();
		
		// ---------- Hide the recurring settings for edit type 2 or custom recurring ----------
		if (m_iEditType == EDITTYPE_INSTANCE ||
			m_bIsCustomRecurring == true)
		{
			findViewById(R.id.LinearLayoutRecurring).setVisibility(View.GONE);
		}
		
		// ---------- Set the alarm mode since that can depend on the allday or not ----------
		setAlarmMode( (m_bAllday == true) ? ALARM_MODE_DATETIME : ALARM_MODE_MINUTES);
		
		// ---------- If they have the local time flag set then show the message ----------
		if (bAndroidLoadTimeZone == true)
			findViewById(R.id.textViewTimeZoneWillNotShift).setVisibility(View.VISIBLE);
			
		// Baseline for onLocalTimeCheckChanged; setting the checkbox fires that listener once with
		// the loaded value.
		m_bOldLocalTime = bAndroidLoadTimeZone;
		m_checkLocalTime.setChecked(bAndroidLoadTimeZone);

		// The quick bars follow the loaded values, and the more section opens according to the
		// eventShowMoreByDefault preference.
		if (App.useInterfaceV6OrHigher(getContext()))
		{
			// ---------- Make sure the quick options values are updated to the correct values ----------
			updateQuickOptionsStartTimeValue();
			updateQuickOptionsDurationValue();
			updateQuickOptionsAlarmValue();
			updateQuickOptionsRecurringValue();
			updateDurationValue();
			
			// ---------- Set the visibility of the extra items ----------
			showMore(App.getPrefBool("eventShowMoreByDefault"));
		}
	}

    /**
     * Rounds up to the next quarter hour after clearing seconds: 10:07:40 becomes 10:15:00, 10:30
     * stays, and 23:50 becomes 00:00 of the next day because Calendar.add carries over.
     */
    private void roundDateToValue(Calendar calendar)
    {
        int iMinutes = 0;

        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        iMinutes = calendar.get(Calendar.MINUTE);
        iMinutes = iMinutes % 15;

        if (iMinutes != 0)
        {
            calendar.add(Calendar.MINUTE, 15 - iMinutes);
        }
    }

    /**
     * Reads the record for m_lRecordID and hands it to cursorToUI; a missing database or
     * non-positive id builds a new event instead. m_bLoading is true meanwhile and exceptions are
     * only logged.
     */
    @Override
    protected void loadRecord()
	{
    	super.loadRecord();
    	
    	Cursor cursor = null;
        try
        {
            m_bLocalTimeChanged = false;
            m_bLoading = true;
		    long    lEventID = m_lRecordID;
		    
		    Log.d("EventActivity", "loadEvent() (ID = " + lEventID + ")");

            m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 12); // These will set the alarms to noon the first time we get it.  User should change this.
            m_calAlarmTime.set(Calendar.MINUTE, 0);
            m_calAlarmTime.set(Calendar.SECOND, 0);
            m_calAlarmTime.set(Calendar.MILLISECOND, 0);

            if (lEventID > 0 && App.DB != null)
            {
                Cursor templateCursor = null;

            	// If we are copying or editing a template.
                if (m_bIsTemplate)
                {
                    if (m_lTemplateFromID == 0) // Only set this from when editing a template.
                    {
	                    // Editing a template: its row is converted into event-shaped values for
	                    // cursorToUI.
	                    templateCursor = App.DB.getTemplate(lEventID);
	                    if (templateCursor != null && templateCursor.moveToFirst())
	                    {
	                        cursor = App.DB.templateToEvent(templateCursor);
	                    }
                    }
                    else
                    {
                        // With m_lTemplateFromID set the id is an internal event: its event row
                        // goes through eventToTemplate and back, then is rebuilt as a cursor with
                        // the event field list so cursorToUI reads the usual columns.
                        cursor = App.DB.getEvent(App.DB.getEventIdFromInternalEventId(lEventID));
                        if (cursor != null)
                        {
                            if(cursor.moveToFirst())
                            {
                                ContentValues cv = ClSqlDatabase.cursorToContentValues(cursor);

                                // Convert to template and back to event.
                                cv = App.DB.eventToTemplate(cv);
                                cv = ClSqlDatabase.JSONtoContentValues(cv.getAsString("data"));
                                cursor.close();

                                cursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), cv);
                            }
                            else
                            {
                                cursor.close();
                                cursor = null;
                            }
                        }
                    }
                    
                    // Templates edit the whole record, so verifyEditType shows no recurring prompt
                    // for them.
                    m_iEditType = EDITTYPE_ALLINSTANCES;
                }
                else
                {
                    // Regular edits load the internal event row; cursorToUI then loads its master.
                    cursor = App.DB.getInternalEvent(m_lRecordID);
                }

                if (cursor != null)
                {
                    if(cursor.moveToFirst())
                    {
                    	// Column 10 is the record type; types 10000 to 10002 are birthday,
                    	// anniversary and holiday entries, per the log, and are not editable here.
                    	m_iRecordType = cursor.getInt(10);
                        if (m_iRecordType == 10000 ||
                            m_iRecordType == 10001 ||
                            m_iRecordType == 10002)
                        {
                            Log.d("EventActivity", "loadRecord() calling finish(), record type is birthday/anniversary/holiday");
                            finish();
                            return;
                        }

                        cursorToUI(cursor);
                    }

                    // The data cursor is closed once the controls are filled; the template cursor
                    // stays open until its name (column 1) has been copied.
                    cursor.close();
                    
                    // Update the name of the template.
                    if (m_bIsTemplate && templateCursor != null)
                    {
                        ((EditText) findViewById(R.id.editTextTemplateName)).setText(templateCursor.getString(1));
                    }
                }

                if (templateCursor != null)
                    templateCursor.close();
            }
            else
            {
                cursorToUI(null);
            }

		}
		catch (Exception e)
		{
            Log.e("EventActivity", "loadEvent failed", e);
		}
        // Reset even after an exception, since the catch above swallows it.
        m_bLoading = false;

        if (m_lRecordID > 0)
        {
            Log.d("EventActivity", "loadRecord() " + mSubjectEditText.getText() + " [InternalID=" + m_lRecordID + ", EventID=" + mMasterId + "]");
        }
        else
            Log.d("EventActivity", "loadRecord() [new record]");
	}

    /**
     * Writes mStartDate to the date and time buttons and keeps the weekly day list and the
     * week-number spinner consistent with it; a missing start becomes now.
     */
    private void updateStartDateTime()
    {
        Calendar calTimeZone = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calLocal = Calendar.getInstance();

        if (mStartDate == null)
            mStartDate = new Date();

    	// Set the date.
        String sNewText;
        // For all-day starts at 00:00 or 12:00 UTC the date uses the UTC format, because midnight
        // UTC is the previous evening in zones west of UTC and the local format would show the
        // wrong day.
        if (m_bAllday)
        {
        	calTimeZone.setTime(mStartDate);
        	if ((calTimeZone.get(Calendar.HOUR_OF_DAY) == 0 || calTimeZone.get(Calendar.HOUR_OF_DAY) == 12) &&
        		 calTimeZone.get(Calendar.MINUTE) == 0)
        	{
	            sNewText = mEventDateFormatUTC.format(mStartDate);
        	}
        	else
        	{
                sNewText = mEventDateFormat.format(mStartDate);
        	}
        }
        else
            sNewText = mEventDateFormat.format(mStartDate);

        // Templates have no date, so their date button is left alone.
        if (mStartDate_Button != null && !m_bIsTemplate)
            mStartDate_Button.setText(sNewText);

        // If there was a time control then update the time as well.
        sNewText = mEventTimeFormat.format(mStartDate);

        if (mStartTime_Button != null)
            mStartTime_Button.setText(sNewText);

        // For a custom weekly recurrence the start date's day should be one of the checked days.
    	if (m_cRecurrenceDaysOfWeek != null) // Check days.
    	{
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(mStartDate);
    		// The start's local weekday is checked against the ticked days; when it is not among
    		// them, every day is cleared and updateDayOfWeek ticks just the start's day.
    		int iCalendarDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    		
			boolean bChecked = false;	
			for (int iDayOfWeek = 0; iDayOfWeek < m_cRecurrenceDaysOfWeek.length; iDayOfWeek++)
			{
				if (m_cRecurrenceDaysOfWeek[iDayOfWeek].m_bChecked &&
					m_cRecurrenceDaysOfWeek[iDayOfWeek].m_lID == RecurringHelper.convertCalendarDayOfWeek(iCalendarDayOfWeek))
				{
					bChecked = true;
				}
			}
			
			if (bChecked == false) // the start date's day is not checked, so clear the days and refresh them.
			{
	   			for (int iDayOfWeek = 0; iDayOfWeek < m_cRecurrenceDaysOfWeek.length; iDayOfWeek++)
	   			{
	   				m_cRecurrenceDaysOfWeek[iDayOfWeek].m_bActive = false;
                    m_cRecurrenceDaysOfWeek[iDayOfWeek].m_bChecked = false;
	   			}

	   			updateDayOfWeek();
			}
    	}

        // Update the week number
        calLocal.setTime(mStartDate);

        int iDayOfMonth; // The spinner of which week does not have the same values as the calendar defines them.
                         // So we have to match them up.
        int iWeekInMonth;
        int iCurrentSelectedWeek;
        int iMaxWeekInMonth;
        long lListItemWeek;
        int iYear;
        int iMonth;
        int iDayOfWeek;

        iDayOfMonth = calLocal.get(Calendar.DAY_OF_MONTH);
        iYear = calLocal.get(Calendar.YEAR);
        iMonth = calLocal.get(Calendar.MONTH);
        iDayOfWeek = calLocal.get(Calendar.DAY_OF_WEEK);

        // Week of the month for the by-day patterns; a fifth occurrence maps to the last entry,
        // whose id is -1.
        iWeekInMonth = RecurringHelper.getWeekInstanceInMonth(iDayOfMonth);
        iMaxWeekInMonth = RecurringHelper.getWeekInstanceMaxInMonth(iYear, iMonth, iDayOfWeek);

        if (iWeekInMonth == 5)
            iWeekInMonth = -1;

        // Select the list item for the start date's week, unless [last] is selected and the date is in the last week.
        iCurrentSelectedWeek = (int)((Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem()).m_lId;
        // When the user picked the last entry and the start is the final such weekday of its
        // month, the selection stays on last instead of becoming a numbered week.
        for (int iListInx = 0; iListInx < m_cSpinnerRecurrenceWeekNumber.getCount(); iListInx++)
        {
            lListItemWeek = ((Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getItemAtPosition(iListInx)).m_lId;
            if (lListItemWeek == iWeekInMonth)
            {
                if (iCurrentSelectedWeek == -1 && iMaxWeekInMonth == iWeekInMonth) // user selected [last] from recurring by month.
                {
                    // Do not change this.
                }
                else
                {
                    m_cSpinnerRecurrenceWeekNumber.setSelection(iListInx);
                }

                break;
            }
        }
    }

    /**
     * Same display rules as the start, but returns when there is no end date instead of creating
     * one.
     */
    private void updateEndDateTime()
    {
        Calendar calTimeZone = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        String sNewText;

        if (mEndDate == null)
            return;

        if (m_bAllday)
        {
        	calTimeZone.setTime(mEndDate);
        	if ((calTimeZone.get(Calendar.HOUR_OF_DAY) == 0 && calTimeZone.get(Calendar.MINUTE) == 0) ||
               (calTimeZone.get(Calendar.HOUR_OF_DAY) == 12 && calTimeZone.get(Calendar.MINUTE) == 0))
        	{
	            sNewText = mEventDateFormatUTC.format(mEndDate);
        	}
        	else
                sNewText = mEventDateFormat.format(mEndDate);
        }
        else
        	sNewText = mEventDateFormat.format(mEndDate);

        if (mEndDate_Button != null && !m_bIsTemplate)
            mEndDate_Button.setText(sNewText);

        // If there was a time control then update the time as well.
        sNewText = mEventTimeFormat.format(mEndDate);

        if (mEndTime_Button != null)
            mEndTime_Button.setText(sNewText);

    }

    /**
     * Take all the data in the fields and place it in a ContentValues
     */
    @Override
    protected ContentValues recordToContentValues()
    {
        // Reads the controls into event columns, converting picked times into stored UTC values,
        // computing alarm minutes and, unless the recurrence is custom, rebuilding mRRule, which
        // saveRecord validates afterwards. Exceptions are logged and the values gathered so far
        // are returned.
        ContentValues   retValues = new ContentValues();

        try
        {
	        String  sSubject            = mSubjectEditText.getText().toString();
	        String  sNote               = noteToString(mNoteEditText);
	        String  sLocation           = mLocationEditText.getText().toString();
	        boolean bAllday             = m_bAllday;
	        String  sEmoji              = m_sEmoji;

	        // The emoji goes back in front of the subject; with an activity type it is placed
	        // before the bare subject and the type is recombined around it.
	        if (!Utility.isNullOrEmpty(sEmoji))
	        {
                ActivityTypeInfo typeInfo = ActivityTypes.Instance.getActivityTypeInfo(sSubject);

                if (typeInfo != null && typeInfo.TypeData != null)
                    sSubject = typeInfo.TypeData.combineType(sEmoji + typeInfo.SubjectNoType, typeInfo.Type);
                else
                    sSubject = sEmoji + sSubject;
	        }
	
            long privateValue = 0;
            if (m_checkPrivate.isChecked())
                privateValue = 1;
            
            retValues.put("subject",        sSubject);
            retValues.put("note",           sNote);
            retValues.put("location",       sLocation);
            // The first category goes to clxcategory and the normalized list to multiCategory.
            retValues.put("clxcategory",    Categories.getFirstCategory(m_sCategories));
            retValues.put("multiCategory",  Categories.getNormalizedCategoryList(m_sCategories));
            retValues.put("modifiedHH",     System.currentTimeMillis());
            retValues.put("private",        privateValue);
            retValues.put("recordType",     (short) 2);
            
            retValues.put("multiContactIds", getLinkIds());
            retValues.put("multiContactNames", getLinkNames());

            // Only instance edits carry the original instance date, which ties the exception
            // record to the slot it replaces.
            if (m_lOriginalInstanceDate != 0 && m_iEditType == EDITTYPE_INSTANCE)
                retValues.put("originalInstanceDate", m_lOriginalInstanceDate);
            
            // Set start/end timestamp from the picker.
            long    lStartTimestamp = mStartDate.getTime();
            long    lEndTimestamp   = mEndDate.getTime();
            
            // All-day values not at 12:00 UTC move from the device zone to UTC keeping their wall
            // time, so a local 00:00 becomes 00:00 UTC; noon-UTC values from setAllday and
            // makeAlldayUTC skip that step.
            if (bAllday)
            {
                retValues.put("allDay", 1);

                // Unless the start is at 12pm UTC, move the timestamps from the
                // device time zone to UTC while keeping the time.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(lStartTimestamp);
                if (cal.get(Calendar.HOUR_OF_DAY) != 12 || cal.get(Calendar.MINUTE) != 0)
                {
                    lStartTimestamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartTimestamp, TimeZone.getDefault().getID(), "UTC");
                    lEndTimestamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTimestamp, TimeZone.getDefault().getID(), "UTC");
                }

                lStartTimestamp = Utility.verifyUntimedDateInUTC(lStartTimestamp);
                lEndTimestamp = Utility.verifyUntimedDateInUTC(lEndTimestamp);
            }
            else
            {
                retValues.put("allDay", 0);
            }

            // Timed values keep their wall time but move from the device zone to the event zone:
            // 09:00 shown on the device is stored as 09:00 in m_sEventTZ.
            if (bAllday == false)
            {
                // Move the timestamps from the device time zone to the event time zone, keeping the time.
                lStartTimestamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartTimestamp, TimeZone.getDefault().getID(), m_sEventTZ);
                lEndTimestamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTimestamp, TimeZone.getDefault().getID(), m_sEventTZ);
            }

            Log.d("EventActivity", "saveRecord() " + sSubject + " (" + ClxSimpleDateFormat.formatCL(getContext(), lStartTimestamp) + ") [" + mMasterId + "]");

            retValues.put("startTimestampUTC",  lStartTimestamp);
            retValues.put("endTimestampUTC",    lEndTimestamp);

            verifyRRuleTZ();

            // Local timestamps: all-day events reuse the UTC values, timed ones add the device
            // offset, so 17:00 UTC with a -8 hour offset stores 09:00.
            if (bAllday)
            {
                retValues.put("startTimestampLocal", lStartTimestamp);
                retValues.put("endTimestampLocal", lEndTimestamp);

                retValues.put("eventTZ", m_sEventTZ);
                retValues.put("rruleTZ", m_sRRuleTZ);
            }
            else
            {
                retValues.put("startTimestampLocal", (lStartTimestamp + TimeZone.getDefault().getOffset(lStartTimestamp)));
                retValues.put("endTimestampLocal", (lEndTimestamp + TimeZone.getDefault().getOffset(lEndTimestamp)));

                retValues.put("eventTZ", m_sEventTZ);
                retValues.put("rruleTZ", m_sRRuleTZ);
            }

            retValues.put("eventTZInfo", Events.getTimeZoneInfo(getContext(), TimeZone.getTimeZone(m_sEventTZ)));

            retValues.put("completed",  m_checkCompleted.isChecked() ? 1 : 0);
            retValues.put("busyStatus", ((Utility.SpinnerItem)m_cSpinnerBusyStatus.getSelectedItem()).m_lId);
            
            // Alarms
            long lAlarmMins;
            // All-day alarms are minutes from the alarm to local midnight of the start's UTC day:
            // 09:00 that day gives -540, 18:00 the day before gives 360, and no alarm gives -1.
            // Timed alarms take the selected spinner entry's minutes.
            if (bAllday)
            {
                if (m_bAlarmDateTimeSet == false)
                {
                    lAlarmMins = -1;
                }
                else
                {
                    // Minutes from the alarm time to local midnight of the start day.
                    Calendar uvCalTmp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    Calendar uvCal = Calendar.getInstance();

                    uvCalTmp.setTimeInMillis(lStartTimestamp);
                    uvCal.set(Calendar.YEAR, uvCalTmp.get(Calendar.YEAR));
                    uvCal.set(Calendar.MONTH, uvCalTmp.get(Calendar.MONTH));
                    uvCal.set(Calendar.DAY_OF_MONTH, uvCalTmp.get(Calendar.DAY_OF_MONTH));
                    uvCal.set(Calendar.HOUR_OF_DAY, 0);
                    uvCal.set(Calendar.MINUTE, 0);
                    uvCal.set(Calendar.SECOND, 0);
                    uvCal.set(Calendar.MILLISECOND, 0);

                    lAlarmMins = (uvCal.getTimeInMillis() - m_calAlarmTime.getTimeInMillis()) / (60 * 1000);
                }
            }
            else
            {
                lAlarmMins = getAlarmMins();

                int iSelectedIndex = mAlarmsPopUpMenu.getSelectedItemPosition();

                if (iSelectedIndex > -1)
                    lAlarmMins = mAlarmOptions.get(iSelectedIndex).Minutes;
            }
            retValues.put("alarmMins",  lAlarmMins);
            retValues.put("lastSnooze", 0);
            retValues.put("lastSnoozeTime", 0);

            String sAlarmSound = "";
            if (m_uriAlarmSound != null)
                sAlarmSound = m_uriAlarmSound.toString();
            retValues.put("alarmTone", sAlarmSound);

            // Custom patterns keep their stored rule untouched. Instance edits write no recurrence
            // columns and clear the members; other edits rebuild the rule from the controls, and a
            // copy of a single record gets empty recurrence.
            if (!m_bIsCustomRecurring)
            {
                if (m_iEditType == EDITTYPE_INSTANCE)
                {
                    mRRule              = null;
                    mExceptionsStr      = null;
                    mCustomDatesStr     = null;
                }
                else
                {
                    mRRule = calculateRRule();

                    if (m_bCopyRecord && m_iEditType == EDITTYPE_RECORD) // A copy gets no recurrence.
                    {
                        mRRule = "";
                        mExceptionsStr = "";
                        mCustomDatesStr = "";
                    }

                    retValues.put("rrule",          mRRule);
                    retValues.put("exceptionDates", mExceptionsStr);
                    retValues.put("customDates",     mCustomDatesStr);
                }
            }

            // localTime is 1 or 2 while automatic and 3 or 4 when set by hand, the lower value
            // meaning the checkbox is ticked; cursorToUI reads the same encoding.
            if (App.usePhoneLocalTimeHomeTZOnly())
            {
                if (m_bLocalTimeAutomatic)
                    retValues.put("localTime", m_checkLocalTime.isChecked() ? 1 : 2);
                else
                    retValues.put("localTime", m_checkLocalTime.isChecked() ? 3 : 4);
            }
            
            retValues.put("locLat",         m_cLocation.Latitude);
            retValues.put("locLong",        m_cLocation.Longitude);
            retValues.put("locCompany",     m_cLocation.Company);
            retValues.put("locStreet",      m_cLocation.Street);
            retValues.put("locCity",        m_cLocation.City);
            retValues.put("locState",       m_cLocation.State);
            retValues.put("locZip",         m_cLocation.Zip);
            retValues.put("locCountry",     m_cLocation.Country);
            retValues.put("locMapFile",     m_cLocation.MapFile);
            retValues.put("locMapFileOther",m_cLocation.MapFileOther);
            retValues.put("locMapType",     m_cLocation.MapType);

            // Only update the activity type if the subject is not blank.
            if (App.isActivityTypeSupported() && sSubject != null && sSubject.length() > 0)
            {
                // activityType stores the English name when set, else the display name, and the
                // subject is recombined with the type using the loaded format or
                // full-with-parenthesis.
                ActivityTypeData data = ActivityTypes.Instance.getActivityTypeData(((Utility.SpinnerItem) m_cSpinnerActivityType.getSelectedItem()).m_lId);

                if (data != null)
                {
                    retValues.put("activityType", (data.NameEnglish != null && data.NameEnglish.length() > 0) ? data.NameEnglish : data.Name);
                    retValues.put("activityTypeID", data.ID);

                    // Keep the format type we loaded with; if it was none, use full with parenthesis.
                    sSubject = data.combineType(sSubject, m_FormatTypeOriginal != ActivityTypeHelper.FormatType.None ? m_FormatTypeOriginal: ActivityTypeHelper.FormatType.FullWithParenthesis);

                    // Update the subject.
                    retValues.put("subject", sSubject);
                }
            }

            // Set the owner ID.
            if (m_cSpinnerOwner != null && isOwnerSupported())
            {
                retValues.put("userID", getOwner(m_cSpinnerOwner));
            }
        }
        catch(Exception ex)
        {
            Log.e("EventActivity", "recordToContentValues()", ex);
        }
    
        return retValues;
    }
    
    /**
     * vCal imports count as temporary whatever the base class decides.
     */
    @Override
    public boolean isTempRecord()
    {
        boolean bTemp = super.isTempRecord();
        if(m_bIsVCal == true)
            return true;
        return bTemp;
    }
    
    /**
     * Writes the edit back. recordToContentValues runs first and sets mRRule, which the pattern
     * check reads; instance and future edits then become inserts of a new record, and internal
     * rows, sync and alarms are refreshed after the write. Returns false only for read-only types,
     * a missing database or a failed pattern check; failures inside are logged and still return
     * true.
     */
    @Override
    public boolean saveRecord()
    {
        // Don't allow changes to birthdays, anniversaries, etc
        if(m_iRecordType == 10000 || m_iRecordType == 10001 || m_iRecordType == 10002)
        {
            Log.d("EventActivity", "saveRecord() ignoring changes, record type is birthday/anniversary/holiday");
            return false;
        }
        
        super.saveRecord();

        // Cancel and delete results end here without writing.
        if(m_iResultCode == RESULT_CANCELED || m_iResultCode == RESULT_DELETED)
            return true;

        if(App.DB == null)
            return false;
        
        // A copy is saved as a new record: clearing the ids sends it down the insert path, and an
        // instance copy becomes a standalone record.
        if(m_bCopyRecord == true)
        {
            // Reset the ids so the copy is inserted as a new record
            mMasterId = -1;
            m_lParentId = -1;

            if(m_iEditType == EDITTYPE_INSTANCE)
                m_iEditType = EDITTYPE_RECORD;
        }
       
        try
        {
            ContentValues rowData = recordToContentValues();
            String sName          = null;
            String sNote          = null;
            String sLocation      = null;
            long   lSyncPrivate   = App.getPrefLong("syncPrivate", 1);
            int    iSyncPrivate   = 0;
            long lPrivate         = 0;
            long   lStartUTC = 0;
            long   lEndUTC   = 0;
            boolean bAllday = false; 

            lStartUTC       = rowData.getAsLong("startTimestampUTC");
            lEndUTC         = rowData.getAsLong("endTimestampUTC");
            bAllday       = rowData.getAsLong("allDay") == 1? true : false;
            lPrivate      = rowData.getAsLong("private");
            sName         = rowData.getAsString("subject");
            sNote         = rowData.getAsString("note");
            sLocation     = rowData.getAsString("location");
            // syncPrivate 0 keeps private records out of sync; the sync checks below also let any
            // non-private record through.
            iSyncPrivate  = lSyncPrivate == 0? 0 : 1;

            // Rejects a rule that repeats more often than the event lasts, for example a daily
            // rule on a three-day event.
            if(validateRecurringPattern(mRRule, lStartUTC, lEndUTC, bAllday) == false)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.duration_too_long);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
                return false;
            }
            
            long lParentId = 0;
            long lOriginalInstanceId = 0;
            
            // Editing one instance of a recurring event: create a separate instance record
            if(m_iEditType == EDITTYPE_INSTANCE && m_lParentId == 0)
            {
                // The instance becomes a new record: the master id turns into its parent, the ids
                // are cleared so it is inserted, and the series' instance at the original date is
                // removed.
                lOriginalInstanceId = m_lRecordID;
                m_lParentId  = mMasterId;
                m_lRecordID = -1;
                mMasterId = -1;
                
                rowData.put("parentId", m_lParentId);
                
                App.DB.deleteEventInstance(m_lParentId, m_lOriginalInstanceDate, m_lOriginalInstanceDate);
                Log.d("EventActivity", "Creating recurring instance record (StartTime = " + ClxSimpleDateFormat.formatCL(getContext(), lStartUTC) + ")(OriginalDate = " + ClxSimpleDateFormat.formatCL(getContext(), m_lOriginalInstanceDate) + ") (ParentId = " + m_lParentId + ")");
            }
            else if(m_iEditType == EDITTYPE_FUTUREINSTANCES)
            {
                // Future edits insert a new series; the old master id stays in lParentId so the
                // old series can be cut and its exceptions moved below.
                lOriginalInstanceId = m_lRecordID;
                lParentId  = mMasterId;
                m_lRecordID = -1;
                mMasterId = -1;
                
                Log.d("EventActivity", "Updating recurring future instances");
            }
            else if(m_iEditType == EDITTYPE_INSTANCE && m_lParentId != 0)
            {
                // this is an existing instance record, parentId is the master id 
                Log.d("EventActivity", "Updating recurring instance record (StartTime = " + ClxSimpleDateFormat.formatCL(getContext(), lStartUTC) + ")(OriginalDate = " + ClxSimpleDateFormat.formatCL(getContext(), m_lOriginalInstanceDate) + ") (ParentId = " + m_lParentId + ") (Id = " + m_lRecordID + ")");
            }
            
            // A record needs a subject, note or location; an empty new event is not inserted.
            boolean recordNotEmpty = false;
            if((sNote != null && sNote.length() > 0) || (sName != null && sName.length() > 0) || (sLocation != null && sLocation.length() > 0))
            {
                recordNotEmpty = true;
            }
            
            boolean bNewRecord = false;
            Uri uri = null;
            Cursor cursor = null;
            int iUpdatedRows = 0;
            String where = null;
            String[] selectionArgs = null;
            String[] projection = null;
            
            // Templates are stored through eventToTemplate with their name, and only when they
            // have content or a name; a new template, or one applied from another, is inserted,
            // otherwise updated.
            if(m_bIsTemplate == true)
            {
                EditText name = (EditText)findViewById(R.id.editTextTemplateName);
                ContentValues templateData = App.DB.eventToTemplate(rowData);
                templateData.put("name", name.getText().toString());
                templateData.put("modifiedHH", System.currentTimeMillis());

                if(recordNotEmpty == true || templateData.getAsString("name").length() > 0)
                {
                    if(m_lRecordID <= 0 || m_lTemplateFromID != 0) // the last condition is for apply template activity
                    {
                        m_lRecordID = App.DB.insertTemplate(templateData);
                    }
                    else
                    {
                        App.DB.updateTemplate(m_lRecordID, templateData);
                    }
                }
            }
            else
            {
            	AttachmentListControl control = (AttachmentListControl)findViewById(R.id.attachmentListControl);
            	
            	if(mMasterId <= 0)
                {
                    if(recordNotEmpty == true)
                    {
                        Log.d("EventActivity", "Adding event");
                        
                        // Instance range columns are reset to 0 on every write.
                        rowData.put("firstInstanceDate", 0);
                        rowData.put("lastInstanceDate", 0);
                        
                        Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                        
                        long lNewId = App.DB.insert(Events.CONTENT_URI, rowData);
                        if(lNewId >= 0)
                        {
                            mMasterId = lNewId;

                            updateLinkedContactsHasHistory();
                        	
                        	App.DB.updateAttachmentsForRecord(2, mMasterId, control.getAttachments());
                            m_bCopyRecord = false;

                            // The replaced instance row is dropped, except for future edits, whose
                            // old rows are handled by deleteEventRecurringFuture below.
                            if(m_iEditType != EDITTYPE_FUTUREINSTANCES)
                            {
                                App.DB.deleteInternalEvent(lOriginalInstanceId);
                            }
                            
                            App.DB.addInternalEvent(mMasterId, lStartUTC, lEndUTC);

                            App.DB.updateContactNextAction(rowData.getAsString("multiContactIds"));
                            
                            // Syncs to the native calendar only when a category allows it, native
                            // sync is allowed, and either the record is not private or private
                            // records may sync.
                            if(App.DB.isCategorySyncable(m_sCategories, 2) == true && CalendarSync.isSyncToNativeAllowed(getContext()) == true && (iSyncPrivate == 1 || lPrivate == 0))
                            {
                                startSyncCalendarTask(lNewId);
                            }

                            onUserAddedRecord(2, mMasterId);
                        }
                    }

                    bNewRecord = true;
                }
                else if(mMasterId > 0 )
                {
                	bNewRecord = false;
                	
                    // Attachments are saved first so an attachment-only change still counts as a
                    // change below.
                    Log.d("EventActivity", "Updating record (EventID: " + mMasterId + ")");
                    
                    // check if control is changed, and if so update its records.
                    boolean bControlChanged = App.DB.updateAttachmentsForRecord(2, mMasterId, control.getAttachments());
                    
                    uri = ContentUris.withAppendedId(Events.CONTENT_URI, mMasterId);
                    
                    // Unchanged events are not written, announced or synced.
                    if(App.DB.isEventChanged(rowData, mMasterId) == true || bControlChanged == true)
                    {
                        Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                        
                        rowData.put("firstInstanceDate", 0);
                        rowData.put("lastInstanceDate", 0);
                        iUpdatedRows = App.DB.update(uri, rowData, null, null);
                        updateLinkedContactsHasHistory();

                        if(iUpdatedRows > 0)
                        {
                            App.DB.deleteInternalEvent_Master(mMasterId);
                            if(m_lInstanceDateOnOpen > lEndUTC)
                                App.DB.addInternalEvent(mMasterId, 0, m_lInstanceDateOnOpen);
                            else
                                App.DB.addInternalEvent(mMasterId, lStartUTC, lEndUTC);
                            // The internal id is looked up by the saved start, falling back to any
                            // internal row of the master.
                            m_lRecordID = App.DB.getInternalEventIDFromEventDate(mMasterId, lStartUTC);
                            if(m_lRecordID <= 0)
                                m_lRecordID = App.DB.getInternalEventId(mMasterId);
                            App.DB.updateContactNextAction(rowData.getAsString("multiContactIds"));
                        }
                        
                        if(App.DB.isCategorySyncable(m_sCategories, 2) == true && CalendarSync.isSyncToNativeAllowed(getContext()) == true && (iSyncPrivate == 1 || lPrivate == 0))
                            CalendarSync.syncRecordToNative(getContext(), mMasterId, m_lAndroidId);

                        onUserChangedRecord(2, mMasterId);
                    }
                }
            }

            App.DB.clearLastBuildInternal();

            // The internal id for the saved start is looked up again so the result and the alarm
            // handling use the current row.
            if(m_bIsTemplate == false)
            {
            	// Look up the internal event id for the saved start time
            	selectionArgs = new String[2];
            	selectionArgs[0] = Long.toString(mMasterId);
            	selectionArgs[1] = Long.toString(lStartUTC);
            	projection = new String[]{"_id"};
            	where = "master_id=? AND startUTC=?";

            	cursor = App.DB.getInternalEvents(projection, where, selectionArgs, null);
                if (cursor != null) 
                {
                    if(cursor.moveToFirst() == true)
                    {
                        m_lRecordID = cursor.getLong(0);
                    }
                    cursor.close();
                    cursor = null;
                }
                
                if(bNewRecord == true)
                    Log.d("EventActivity", "saveRecord() - New id: " + mMasterId + ", New internal id: " + m_lRecordID);
                else
                    Log.d("EventActivity", "saveRecord() - Id: " + mMasterId + ", New internal id: " + m_lRecordID);
            }            

            // After the new series exists, the old one is cut from its original start, and old
            // exception records starting at or after the new start are re-parented to the new
            // master.
            if(m_iEditType == EDITTYPE_FUTUREINSTANCES)
            {
                ContentValues cv = new ContentValues();
                
                App.deleteEventRecurringFuture(lParentId, m_lOriginalStartDate, getContext());
                
                cv.clear();
                
                // Re-parent the remaining future instances to the new record
                cv.put("parentId", mMasterId);
                String[] args = new String[2];
                args[0] = Long.toString(lParentId);
                args[1] = Long.toString(lStartUTC);

                App.DB.updateEvent("parentId=? AND startTimestampUTC>=?", args, cv);
            }
            
            // Dismisses any notification for this internal event and rearms the next alarm.
            if(m_bIsTemplate == false)
            {
                AlarmDatabase.logAlarm("EventActivity", "startSetNextAlarm() called (saved event) (InternalEventID: " + m_lRecordID + ")");
                EventAlarm.dismissNotificationMgr(getContext(), App.AlarmDB != null ? App.AlarmDB.getAlarmIDByInternalEventID(m_lRecordID) : 0);
                DejaLink.startSetNextAlarm(getContext(), false, true, m_handler);
            }
        }
        catch(Exception e)
        {
            Log.e("EventActivity", "saveEvent failed", e);
        }
        
        return true;
    }// saveRecord()
    
    /**
     * Minutes of the selected alarm entry, 0 when nothing is selected or the lookup fails.
     */
    private long getAlarmMins()
    {
        try
        {
            int iIndex = mAlarmsPopUpMenu.getSelectedItemPosition();
            if(iIndex > -1)
                return mAlarmOptions.get(iIndex).Minutes;
        }
        catch (Exception e)
        {
            Log.e("EventActivity", "getAlarmMins()", e);
        }
        return 0;
    }// getAlarmMins()

    /**
     * Selects the entry for these minutes, adding a custom entry first when none matches.
     */
    private void setAlarmMins(long lAlarmTime)
    {
        try
        {
            int iIndex = alarmTimeToMenuIndex(lAlarmTime);
            if(mAlarmsPopUpMenu != null)
                mAlarmsPopUpMenu.setSelection(iIndex);
        }
        catch (Exception e)
        {
            Log.e("EventActivity", "setAlarmMins()", e);
        }
    }// setAlarmMins()
    
    // Map an alarm time to a menu index 
    private int alarmTimeToMenuIndex(long lAlarmTime)
    {
        // Scans while the value is larger than the entry, expecting ascending options, and needs
        // at least one. With options 0, 5, 15, 30 and a value of 20 the scan stops at 30 without a
        // match, so onCustomAlarm appends 20 and its new index is returned; a value of 15 stops on
        // its match at index 2.
        int iIndex = 0;
        int iCount = mAlarmOptions.size();

        long lMenuTime = mAlarmOptions.get(0).Minutes;
        for(iIndex = 0; iIndex < iCount && lAlarmTime > lMenuTime ; iIndex++)
        {
            lMenuTime = mAlarmOptions.get(iIndex).Minutes;
            if(lMenuTime == lAlarmTime)
                break;
        }
        
        // If we didn't find an actual match, we need to add a custom alarm time
        if(lMenuTime != lAlarmTime)
        {
            onCustomAlarm((int)lAlarmTime);
            
            // Now that we added the custom alarm, find the index
            iCount = mAlarmOptions.size();
            for(int iCustomIndex = 0; iCustomIndex < iCount; iCustomIndex++)
            {
                if(mAlarmOptions.get(iCustomIndex).Minutes == lAlarmTime)
                    return iCustomIndex;
            }
        }
        
        return iIndex;
    }// alarmTimeToMenuIndex()

    /**
     * A temporary (vCal) event is deleted before the base cancel runs.
     */
    @Override
    protected void onCancel()
    {
        try
        {
            if(isTempRecord() == true && App.DB != null)
                App.DB.deleteEvent(mMasterId);
        }
        catch (Exception e)
        {
            Log.e("EventActivity", "onCancel failed", e);
        }
        super.onCancel();
    }// onCancel()

    /**
     * Templates are deleted at once; events ask first, then delete according to m_iEditType, rearm
     * alarms and finish with RESULT_DELETED. Nothing happens for a record without both ids.
     */
    @Override
    protected void onDelete()
    {
        super.onDelete();
        
        if(m_bIsTemplate == true)
        {
            App.DB.deleteTemplate(m_lRecordID);
            
            // for templates, the alert confirmation isn't used so we 
            // just need to call finish
            finish();
        }
        else
        {
            try
            {
                if(m_lRecordID >= 0 && mMasterId > 0)
                {
                    String subject = m_sSubject; 
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.Delete);
                    builder.setMessage(Utility.getString(getString(R.string.confirm_delete_item), subject));
                    builder.setNegativeButton(R.string.No, null);
                    builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            if(m_iEditType == EDITTYPE_RECORD)
                            {
                                App.deleteEvent(mMasterId, m_lRecordID, getContext());
                            }
                            else if(m_iEditType == EDITTYPE_INSTANCE)
                            {
                                // An exception record is deleted as its own row; a plain instance
                                // is removed from its series by start time.
                                if(m_lParentId != 0)
                                    App.deleteEvent(mMasterId, m_lRecordID, getContext());
                                else
                                    App.deleteEventInstance(mMasterId, mStartDate.getTime(), getContext());
                            }
                            else if(m_iEditType == EDITTYPE_ALLINSTANCES)
                            {
                                App.deleteEventRecurring(mMasterId, getContext());
                            }
                            else if(m_iEditType == EDITTYPE_FUTUREINSTANCES)
                            {
                                App.deleteEventRecurringFuture(mMasterId, m_lOriginalStartDate, getContext());
                            }
                            
                            AlarmDatabase.logAlarm("EventActivity", "startSetNextAlarm() called (deleted event)");
                            EventAlarm.dismissNotificationMgr(getContext(), App.AlarmDB != null ? App.AlarmDB.getAlarmIDByInternalEventID(m_lRecordID) : 0);
                            DejaLink.startSetNextAlarm(getContext());
                            m_iResultCode = RESULT_DELETED;
                            onUserDeletedRecord(2, mMasterId);
                            finish();
                        }
                    });
                    builder.show();
                }
            }
            catch(Exception e)
            {
                Log.e("EventActivity", "onDelete failed", e);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
    {
        setAllday(isChecked);
    }// onCheckedChanged()

    /**
     * Applies the all-day state. A change forces both zones back to their defaults; switching from
     * timed to all-day snaps start and end to 12:00 UTC on their local days, so 15:30 local
     * becomes noon UTC of that local day. It then updates the time buttons, zone row, alarm mode
     * and duration controls.
     */
    public void setAllday(boolean bAllday)
    {
        Log.d("EventActivity", "setAllday() START");
        
        try
        {
            boolean bChanged = (bAllday != m_bAllday);
            if(bChanged == false)
                Log.d("EventActivity", "Allday flag already identical");
            boolean bAllDayPrevious = m_bAllday;
            m_bAllday = bAllday;
            
            verifyRRuleTZ(bChanged);
            
            if(m_bAllday == true)
            {
                if(mStartTime_Button != null)
                    mStartTime_Button.setVisibility(View.GONE);
                if(mEndTime_Button != null)
                    mEndTime_Button.setVisibility(View.GONE);
                
                // Noon UTC stays on the same calendar day in every zone from UTC-11 to UTC+11,
                // which keeps the all-day date stable when shown locally.
                if(m_bAllday == true && (mStartDate != null && mEndDate != null) && bAllDayPrevious == false)
                {
                    Calendar timeCalendar = Calendar.getInstance();
                    Calendar dateCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                    // Move start and end to noon UTC on the same local date
                    timeCalendar.setTimeInMillis(mStartDate.getTime());
                    dateCalendar.set(Calendar.YEAR, timeCalendar.get(Calendar.YEAR));
                    dateCalendar.set(Calendar.MONTH, timeCalendar.get(Calendar.MONTH));
                    dateCalendar.set(Calendar.DAY_OF_MONTH, timeCalendar.get(Calendar.DAY_OF_MONTH));
                    dateCalendar.set(Calendar.HOUR_OF_DAY, 12);
                    dateCalendar.set(Calendar.MINUTE, 0);
                    dateCalendar.set(Calendar.SECOND, 0);
                    dateCalendar.set(Calendar.MILLISECOND, 0);
                    mStartDate.setTime(dateCalendar.getTimeInMillis());
                    
                    timeCalendar.setTimeInMillis(mEndDate.getTime());
                    dateCalendar.set(Calendar.YEAR, timeCalendar.get(Calendar.YEAR));
                    dateCalendar.set(Calendar.MONTH, timeCalendar.get(Calendar.MONTH));
                    dateCalendar.set(Calendar.DAY_OF_MONTH, timeCalendar.get(Calendar.DAY_OF_MONTH));
                    dateCalendar.set(Calendar.HOUR_OF_DAY, 12);
                    dateCalendar.set(Calendar.MINUTE, 0);
                    dateCalendar.set(Calendar.SECOND, 0);
                    dateCalendar.set(Calendar.MILLISECOND, 0);
                    mEndDate.setTime(dateCalendar.getTimeInMillis());
                    
                    Log.d("EventActivity", "setAllday(true) Updating Start: " + mStartDate);
                    Log.d("EventActivity", "setAllday(true) Updating End: " + mEndDate);

                    updateStartDateTime();
                    updateEndDateTime();
                }

                if(m_bAllday != bAllday)
                    Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 0L);
            }
            else
            {
                if(mStartTime_Button != null)
                    mStartTime_Button.setVisibility(View.VISIBLE);
                if(mEndTime_Button != null)
                    mEndTime_Button.setVisibility(View.VISIBLE);
                
                if(m_bAllday != bAllday)
                    Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 2L);
            }

            showHideTimeZone();
            setAlarmMode(m_bAllday == true? ALARM_MODE_DATETIME : ALARM_MODE_MINUTES);
            
            updateQuickOptionsDurationValue();
            updateQuickOptionsAlarmValue();
            updateDurationValue();
        }
        catch (Exception e)
        {
            Log.e("EventActivity", "setAllday()", e);
        }
        
        Log.d("EventActivity", "setAllday() END");
    }// setAllday()
    
    /**
     * The zone row shows only for timed events, and only while the more section is expanded when a
     * more button exists.
     */
    private void showHideTimeZone()
    {
        boolean bVis = !m_bAllday;
        if(m_buttonMore != null && m_buttonMore.isShowMore() == false)
            bVis = false;
        findViewById(R.id.LinearLayoutTimeZone).setVisibility(bVis == true? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            
            // A contact picked while locationLinkedContacts is on puts that contact's address into
            // the location.
            if(requestCode == ACTIVITY_CONTACTPICKER)
            {
                if(App.getPrefBool("locationLinkedContacts"))
                {
                    if (resultCode == RESULT_OK)
                    {
                        long lContactId = data.getLongExtra("extraContactID", 0);
                        addContactAddressToLocation(lContactId);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("EventActivity", "onActivityResult()", e);
        }
    }// onActivityResult()
    
    /**
     * Configure the controls for the type of recurrence selected.
     */
    protected void showRecurrence(int iType)
    {
        // Interval and end rows show for every repeating type, weekdays only for weekly, and the
        // week number only for the by-day monthly and yearly types.
        int  iShowInterval         = 0;
        int  iShowEnd              = 0;
        int  iShowDayOfWeek        = 0;
        int  iShowWeekNumber       = 0;
        View vView                 = null;
        
        switch (iType)
        {
        case RecurringHelper.RECURRENCETYPE_NEVER:  // None
            iShowInterval = 0;
            iShowEnd      = 0;
            iShowDayOfWeek = 0;
            break;
        case RecurringHelper.RECURRENCETYPE_DAILY:  // Daily
            iShowInterval = 1;
            iShowEnd      = 1;
            iShowDayOfWeek = 0;
            break;
        case RecurringHelper.RECURRENCETYPE_WEEKLY:  // Weekly
            iShowInterval = 1;
            iShowEnd      = 1;
            iShowDayOfWeek = 1;
            break;
        case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:  // Monthly (By Day)
        case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:  // Yearly (By Day)
            iShowInterval = 1;
            iShowEnd      = 1;
            iShowWeekNumber = 1;
            break;
        case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:  // Monthly (By Date)
        case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:  // Yearly (By Date)
            iShowInterval = 1;
            iShowEnd      = 1;
            iShowWeekNumber = 0;
            break;
        default:
            iShowInterval = 1;
            iShowEnd      = 1;
            break;
        }
        
        m_cLinearLayoutInterval.setVisibility(iShowInterval == 1 ? View.VISIBLE : View.GONE);
        m_cLinearLayoutRecurrenceEnd.setVisibility(iShowEnd == 1 ? View.VISIBLE : View.GONE);
        m_cLinearLayoutRecurrenceDayOfWeek.setVisibility(iShowDayOfWeek == 1 ? View.VISIBLE : View.GONE);
        
        vView = findViewById(R.id.LinearLayoutWeekNumber);
        vView.setVisibility(iShowWeekNumber == 1 ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Called when the user changes the type of recurrence.
     */
    protected void onChangeRecurrence(int iRecurrenceType)
    {
        // Fills defaults (interval 1, ends never) before the end date, weekday text and visible
        // rows follow the new type.
        if (m_cEditInterval.getText().toString().length() == 0)
            m_cEditInterval.setText("1");
        
        if (m_cRadioRecurrenceEndNever.isChecked() == false && m_cRadioRecurrenceEndDate.isChecked() == false)
            m_cRadioRecurrenceEndNever.setChecked(true);
            
        updateRecurrenceEndTime(iRecurrenceType);

        updateDayOfWeek();
        
        showRecurrence(iRecurrenceType);
        updateQuickOptionsRecurringValue();
    }
    
    /**
     * updates the end date/time of the recurring pattern if the user has not yet done so
     * and verifies that the end time is still past the start time.
     */
    protected void updateRecurrenceEndTime(int iRecurrenceType)
    {
        // For a repeating type the chosen end is kept unless it is unset or before the event's end
        // day; then it becomes the event end plus 7 days (daily), one month (weekly), one year
        // (monthly) or five years (yearly), so a weekly event ending on the 5th ends its series on
        // the 5th of the next month. The button and interval unit labels follow.
        if (iRecurrenceType != RecurringHelper.RECURRENCETYPE_NEVER)
        {
            Calendar   cTemp  = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar   cDate  = Calendar.getInstance();
            long       lTime  = 0;
            
            if (mEndDate == null)
                mEndDate = new Date();
            
            cDate.setTime(mEndDate);
            
            cTemp.set(cDate.get(Calendar.YEAR),
                       cDate.get(Calendar.MONTH),
                       cDate.get(Calendar.DATE),
                       0, 
                       0,
                       0);
            
            cTemp.set(Calendar.MILLISECOND, 0);
            
            lTime = cTemp.getTimeInMillis();
            
            if (m_lRecurrenceEndDate == 0 || m_lRecurrenceEndDate < lTime)
            {
                m_lRecurrenceEndDate = Utility.DateToGMT(mEndDate.getTime());
                
                if (iRecurrenceType == RecurringHelper.RECURRENCETYPE_NEVER)
                {
                    RecurrenceType caType = (RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem();
                    iRecurrenceType = (int)caType.m_lID;
                }
                
                // Add a set amount of time to the event's end date to get the recurrence end date.
                cTemp.setTimeInMillis(m_lRecurrenceEndDate);
                cTemp.set(Calendar.HOUR_OF_DAY, 0);
                cTemp.set(Calendar.MINUTE, 0);
                cTemp.set(Calendar.SECOND, 0);
                cTemp.set(Calendar.MILLISECOND, 0);
                
                switch (iRecurrenceType)
                {
                case RecurringHelper.RECURRENCETYPE_DAILY:  // Recur_Day:
                    cTemp.add(Calendar.DAY_OF_MONTH, 7);
                    break;
                case RecurringHelper.RECURRENCETYPE_WEEKLY:  // Recur_Week:
                    cTemp.add(Calendar.MONTH, 1);
                    break;
                case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:  // Recur_MonthByDay:
                case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:  // Recur_MonthByDate:
                    cTemp.add(Calendar.YEAR, 1);
                    break;
                case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:  // Recur_YearByDay:
                case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:  // Recur_YearByDate:
                    cTemp.add(Calendar.YEAR, 5);
                    break;
                }
                
                m_lRecurrenceEndDate = cTemp.getTimeInMillis();
            }
            
            m_cButtonRecurrenceEndDate.setText(mEventDateFormatUTC.format(new Date(m_lRecurrenceEndDate)));
            
            switch (iRecurrenceType)
            {
            case RecurringHelper.RECURRENCETYPE_DAILY:  // Recur_Day
                m_cTextInterval.setText(R.string.days);
                break;
            case RecurringHelper.RECURRENCETYPE_WEEKLY:  // Recur_Week
                m_cTextInterval.setText(R.string.weeks);
                break;
            case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:  // Recur_MonthByDay
            case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:  // Recur_MonthByDate
                m_cTextInterval.setText(R.string.months);
                break;
            case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:  // Recur_YearByDay
            case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:  // Recur_YearByDate
                m_cTextInterval.setText(R.string.Recurr_every_years);
                break;
            }
        }
    }
    
    /**
     * Move the start and end dates ahead until the start date falls on one of
     * the given days of the week, or on one of the checked days if none are given.
     */
    protected void moveStartDateToDOW(int iTemplateDOW)
    {
        // Weekday masks use bits 1 (Sunday) to 64 (Saturday). Start and end step forward one day
        // at a time until the start's bit is in the mask: a Wednesday start with Monday and Friday
        // ticked (2 | 32) moves two days to Friday. A zero mask or missing date leaves both
        // unchanged; all-day dates step in UTC.
        Calendar cStart = Calendar.getInstance();
        Calendar cEnd   = Calendar.getInstance();
        int iDOW = iTemplateDOW;
        int iDay = 0;
        
        if (iDOW == 0 && m_cRecurrenceDaysOfWeek != null)
        {
            for (int i = 0; i < m_cRecurrenceDaysOfWeek.length; i++)
            {
                if (m_cRecurrenceDaysOfWeek[i].m_bChecked == true)
                    iDOW |= m_cRecurrenceDaysOfWeek[i].m_lID;
            }
        }
        
        if (m_bAllday)
        {
            cStart.setTimeZone(TimeZone.getTimeZone("UTC"));
            cEnd.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        if (mStartDate == null || mEndDate == null || iDOW == 0)
            return;
        
        cStart.setTime(mStartDate);
        cEnd.setTime(mEndDate);
        
        // More than one day of the week can be selected
        // keep moving the start date ahead until a matching day is found.
        iDay = RecurringHelper.convertCalendarDayOfWeek(cStart.get(Calendar.DAY_OF_WEEK));
        while ((iDay & iDOW) != iDay)
        {
            cStart.add(Calendar.DATE, 1);
            cEnd.add(Calendar.DATE, 1);
            iDay = RecurringHelper.convertCalendarDayOfWeek(cStart.get(Calendar.DAY_OF_WEEK));
        }
        
        mStartDate = cStart.getTime(); 
        mEndDate   = cEnd.getTime();
        
        updateStartDateTime();
        updateEndDateTime();
    }
    
    /**
     * Check the start date's day of week and show the checked days on the button.
     */
    protected void updateDayOfWeek()
    {
        // Ticks the start's weekday, then lists every ticked day on the button, or the start's
        // weekday name if none. The weekday is read in the rule zone (UTC if unset), except
        // all-day starts not at midnight there, which use the device zone.
        SimpleDateFormat sdfDOW = new SimpleDateFormat("EEEE");
        Calendar         cTemp  = null;
        int              iDOW   = Calendar.SUNDAY;
        String           sDOW   = "";
        
        if (m_sRRuleTZ == null || m_sRRuleTZ.length() == 0)
            m_sRRuleTZ = "UTC";
        
        cTemp = Calendar.getInstance(TimeZone.getTimeZone(m_sRRuleTZ));
        
        if (mStartDate != null)
        {
            cTemp.setTime(mStartDate);
            if (m_bAllday == true && cTemp.get(Calendar.HOUR_OF_DAY) != 0)
            {
                cTemp = Calendar.getInstance();
                cTemp.setTime(mStartDate);
            }
            iDOW = RecurringHelper.convertCalendarDayOfWeek(cTemp.get(Calendar.DAY_OF_WEEK));

            sDOW = "";
            
            if (m_cRecurrenceDaysOfWeek != null)
            {
                for (int i = 0; i < m_cRecurrenceDaysOfWeek.length; i++)
                {
                    if (m_cRecurrenceDaysOfWeek[i].m_lID == iDOW)
                    {
                        m_cRecurrenceDaysOfWeek[i].m_bChecked = true;
                        m_cRecurrenceDaysOfWeek[i].m_bActive  = true;
                    }
                    
                    if (m_cRecurrenceDaysOfWeek[i].m_bChecked == true)
                    {
                        if (sDOW.length() > 0)
                            sDOW += ", ";
                        sDOW += m_cRecurrenceDaysOfWeek[i].m_sLabel;
                    }
                }
            }
            if (sDOW.length() == 0)
                sDOW = sdfDOW.format(mStartDate);
            
            m_cButtonRecurrenceDayOfWeek.setText(sDOW);
        }
    }
    
    /**
     * @return bitmask of the checked days of the week.
     */
    protected int getDayOfWeek()
    {
        // Because updateDayOfWeek runs first, the start's weekday is in the result whenever a
        // start exists; Monday and Wednesday ticked give 2 | 8 = 10.
        int iDOW = 0; 
        
        if (m_cRecurrenceDaysOfWeek != null)
        {
            updateDayOfWeek();
            
            for (int i = 0; i < m_cRecurrenceDaysOfWeek.length; i++)
            {
                if (m_cRecurrenceDaysOfWeek[i].m_bChecked == true)
                    iDOW |= m_cRecurrenceDaysOfWeek[i].m_lID;
            }
        }
        return iDOW;
    }
    
    /**
     * Set the recurrence type in the spinner.
     */
    protected void setRecurrenceType(int iType)
    {
        // Selects by id; an unknown type leaves the spinner unchanged.
        RecurrenceType caType = null;
        int            iCount = m_cSpinnerRecurrenceType.getCount();
        
        for (int i = 0; i < iCount; i++)
        {
            caType = (RecurrenceType)m_cSpinnerRecurrenceType.getItemAtPosition(i);
            if (caType.m_lID == iType)
            {
                m_cSpinnerRecurrenceType.setSelection(i);
                return;
            }
        }
    }
    
    /**
     * parse the supplied RRULE and set the controls
     */
    protected void loadRRule(String sRRule)
    {
        // Order matters: the type is selected, weekly days copied from the rule's mask, the custom
        // flag and interval set, then the end (-1 selects never) before onChangeRecurrence
        // refreshes labels and rows.
        RecurringHelper helper = null;
        
        if (mStartDate == null)
        {
            Log.d("EventActivity", "loadRRule() failed, invalid start date");
            return;
        }

        helper = new RecurringHelper(sRRule, mStartDate.getTime(), mExceptionsStr, mCustomDatesStr);

        setRecurrenceType(helper.m_iRecurrenceType);

        // Weekly
        if (helper.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_WEEKLY)
        {
            for (int i = 0, n = m_cRecurrenceDaysOfWeek.length; i < n; i++)
            {
                if ((helper.m_iDayOfWeek & m_cRecurrenceDaysOfWeek[i].m_lID) != 0)
                {
                    m_cRecurrenceDaysOfWeek[i].m_bChecked = true;
                    m_cRecurrenceDaysOfWeek[i].m_bActive  = true;
                }
                else
                {
                    m_cRecurrenceDaysOfWeek[i].m_bChecked = false;
                    m_cRecurrenceDaysOfWeek[i].m_bActive  = false;
                }
            }
        }
        
        // Custom dates
        if (helper.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_CUSTOM)
            m_bIsCustomRecurring = true;
        else
            m_bIsCustomRecurring = false;
        
        m_cEditInterval.setText(Integer.toString(helper.m_iInterval));
        
        m_lRecurrenceEndDate = helper.m_lRecurrenceEndDate;
        
        if (m_lRecurrenceEndDate == -1)
            m_cRadioRecurrenceEndNever.setChecked(true);
        else
            m_cRadioRecurrenceEndDate.setChecked(true);
        
        onChangeRecurrence(helper.m_iRecurrenceType);
    }
    
    /**
     * Calculate the RRULE based in the user input for the controls.
     */
    protected String calculateRRule()
    {
        // Returns an empty string for no recurrence. Otherwise the interval (non-numeric or below
        // 1 becomes 1), weekday mask, end (-1 for never), week number and exceptions go to
        // RecurringHelper.toRRule. As side effects it fills an empty rule zone and a null start.
        String sRRule = null;
        RecurringHelper cHelper = null;
        int iRecurrenceType = RecurringHelper.RECURRENCETYPE_NEVER;

        if (m_sRRuleTZ == null || m_sRRuleTZ.length() == 0)
        {
            if (m_bAllday)
                m_sRRuleTZ = "UTC";
            else
                m_sRRuleTZ = TimeZone.getDefault().getID();
        }

        Calendar cTemp = Calendar.getInstance(TimeZone.getTimeZone(m_sRRuleTZ));

        if (mStartDate == null)
            mStartDate = new Date(System.currentTimeMillis());

        cTemp.setTimeInMillis(mStartDate.getTime());

        RecurrenceType caType = (RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem();

        iRecurrenceType = (int)caType.m_lID;
        if (iRecurrenceType != RecurringHelper.RECURRENCETYPE_NEVER)
        {
            int   iInterval    = 1;
            int   iDayOfWeek  = 0;
            long  lRecurrenceEndDate = 0;
            int   iWeekOfMonth = 0;

            try
            {
                iInterval = Integer.parseInt(m_cEditInterval.getText().toString());
                if (iInterval < 1)
                    iInterval = 1;
            }
            catch ( NumberFormatException e )
            {
                Log.e("EventActivity", "calculateRRule()", e);
                iInterval = 1;
            }

            iDayOfWeek        = getDayOfWeek();

            if (m_cRadioRecurrenceEndNever.isChecked())
                lRecurrenceEndDate = -1;
            else
                lRecurrenceEndDate = m_lRecurrenceEndDate;
            
            Utility.SpinnerItem si = (Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem();
            iWeekOfMonth = (int)si.m_lId;
            
            cHelper = new RecurringHelper(
                    iRecurrenceType,
                    mStartDate.getTime(),
                    lRecurrenceEndDate,
                    iInterval,
                    iDayOfWeek,
                    iWeekOfMonth,
                    mExceptionsStr);

            sRRule = cHelper.toRRule();
        }
        else
        {
            sRRule = "";
        }
        return sRRule;
    }
    
    /**
     * If the event calls for it, display the dialog asking if the user 
     * wants to edit just this one, all events, this and future events.
     */
    protected void verifyEditType()
    {
        // Decides only while UNKNOWN: exception records edit the instance, events without a rule
        // edit the record, temporary records edit all instances, and a remaining rule shows the
        // prompt whose answer reloads.
        if (m_iEditType == EDITTYPE_UNKNOWN)
        {
            // If this is an exception, always change just this instance.
            if (m_lParentId != mMasterId && m_lParentId != 0)
                m_iEditType = EDITTYPE_INSTANCE;
            
            // if there is no recurring pattern, skip the dialog
            if (m_iEditType == EDITTYPE_UNKNOWN && (mRRule == null || mRRule.length() == 0))
                m_iEditType = EDITTYPE_RECORD;
            
            // If we are on the temporary record, do not show the edit dialog.
            if (m_iEditType == EDITTYPE_UNKNOWN && m_bTempRecord == true)
                m_iEditType = EDITTYPE_ALLINSTANCES;
            
            if (m_iEditType == EDITTYPE_UNKNOWN && mRRule != null && mRRule.trim().length() > 0)
                showDialog(RECURRING_EDIT_PROMPT_DIALOG_ID);
        }
    }

    @Override
    public void finish() 
    {
        super.finish();
        
        // if the event was saved and the check box to send has been selected
        // then create an invite and send it
        if ((m_iResultCode == RESULT_OK) && (m_cCheckSendInvite != null) && (m_cCheckSendInvite.isChecked()) ) 
        {        	
        	sendVCal(mMasterId);
        }
    }
    
    /**
     * Set the results for this activity based on the result.
     */
    @Override
    protected void saveResult(int iResult)
    {
        // For a new record the internal id is found by the instance day at local midnight, taken
        // from the open date or else the start. The result carries the master id as autoid and the
        // internal id as _id.
        Intent intentPackage = new Intent();               
      
        m_iResultCode = iResult;
      
        if (m_lRecordID <= 0 && m_iResultCode == RESULT_OK)
        {
            long      lInstanceDate = m_lInstanceDateOnOpen;
            Calendar  cInstanceDate = null;

            if (lInstanceDate == 0)
                lInstanceDate = mStartDate.getTime();
            
            cInstanceDate = Calendar.getInstance();
            cInstanceDate.setTimeInMillis(lInstanceDate);
            cInstanceDate.set(Calendar.HOUR_OF_DAY, 0);
            cInstanceDate.set(Calendar.MINUTE, 0);
            cInstanceDate.set(Calendar.SECOND, 0);
            cInstanceDate.set(Calendar.MILLISECOND, 0);
          
            lInstanceDate = cInstanceDate.getTimeInMillis();
            
            m_lRecordID = App.DB.getInternalEventIDFromDisplayDay(
              mMasterId, lInstanceDate, true, true);
        }
      
        intentPackage.putExtra("autoid", mMasterId);
        intentPackage.putExtra("_id", m_lRecordID);

        setResult(m_iResultCode, intentPackage);
   }
    
    /**
     * Convert the given local timezone time to a UTC time that is the 
     * expected time for an allday event.
     */
    protected long makeAlldayUTC(long lTime)
    {
        // Values already at 12:00:00.000 or 00:00 UTC pass through; others become 12:00 UTC on
        // their local calendar day, so a local 15:30 gives noon UTC of that local date.
        Calendar cLocal    = Calendar.getInstance();
        Calendar cUTC      = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        cLocal.setTimeInMillis(lTime);
        cUTC.setTimeInMillis(lTime);

        if ((cUTC.get(Calendar.HOUR_OF_DAY) == 12 && cUTC.get(Calendar.MINUTE) == 0 && cUTC.get(Calendar.SECOND) == 0 && cUTC.get(Calendar.MILLISECOND) == 0) 
                ||
            (cUTC.get(Calendar.HOUR_OF_DAY) == 0 && cUTC.get(Calendar.MINUTE) == 0)
            )
            return lTime;
        
        cUTC.set(cLocal.get(Calendar.YEAR), cLocal.get(Calendar.MONTH), cLocal.get(Calendar.DAY_OF_MONTH), 12, 0, 0);

        return cUTC.getTimeInMillis();
    }
    
    /**
     * Load the alarm options from the settings.
     */
    protected void loadAlarmValues()
    {
        // The alarm list is rebuilt from AlarmOptionsActivity's options as label and minutes.
        Utility.SpinnerItem[] araTimes = AlarmOptionsActivity.getAlarmOptions(this);
        
        mAlarmOptions = new ArrayList<AlarmOption>();
        for (Utility.SpinnerItem si : araTimes)
        {
            mAlarmOptions.add(new AlarmOption(si.m_sName, (int)si.m_lId));
        }
    }

    /**
     * Add a custom alarm time to the options if it is not already there.
     */
    protected void onCustomAlarm(int iNewValue)
    {
        // Appends a missing value at the end, so the list may stop ascending, and refreshes the
        // adapter.
        boolean bFound = false;
        int     n      = mAlarmOptions.size();

        for (int i = 0; i < n; i++)
        {
            if (mAlarmOptions.get(i).Minutes == iNewValue)
                bFound = true;
        }

        if (bFound == false)
        {
            String sTime = Utility.getDuration(getContext(), iNewValue);
            mAlarmOptions.add(new AlarmOption(sTime, iNewValue));
            mAlarmsAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Do not allow creating a recurring pattern that repeats more
     * often than the event lasts.
     * @return false if the event lasts longer than the recurrence interval
     */
    protected boolean validateRecurringPattern(String sRRule, long lStart, long lEnd, boolean bAllday)
    {
        // Counts the whole days the event spans and rejects it when that exceeds the interval in
        // days (weeks as 7, months as 30, years as 365). A timed event Monday 10:00 to Thursday
        // 09:00 counts 2 days and fails a daily rule with interval 1; all-day events add one day.
        // Empty rules and zero times pass.
        RecurringHelper cHelper    = new RecurringHelper(sRRule, lStart);
        Calendar        cStart     = null;
        int             iDays      = 0;
        
        if (sRRule == null || sRRule.length() == 0 || lStart == 0 || lEnd == 0)
            return true;
        
        if (bAllday)
            cStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        else
            cStart = Calendar.getInstance();

        cStart.setTimeInMillis(lStart);
        cStart.add(Calendar.DAY_OF_MONTH, 1);

        iDays = 0;
        while (cStart.getTimeInMillis() < lEnd)
        {
            iDays++;
            cStart.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (bAllday)
            iDays++;
        
        if (cHelper.m_iInterval < 1)
            cHelper.m_iInterval = 1;
        
        // days between less than the recurrence
        switch (cHelper.m_iRecurrenceType)
        {
        case RecurringHelper.RECURRENCETYPE_DAILY:  // Daily
            if (iDays > cHelper.m_iInterval)
                return false;
            break;
        case RecurringHelper.RECURRENCETYPE_WEEKLY:  // Weekly
            if (iDays > (cHelper.m_iInterval * 7))
                return false;
            break;
        case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:  // Monthly (By Day)
        case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:  // Monthly (By Date)
            if (iDays > (cHelper.m_iInterval * 30))
                return false;
            break;
        case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:  // Yearly (By Day)
        case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:  // Yearly (By Date)
            if (iDays > (cHelper.m_iInterval * 365))
                return false;
            break;
        }
        
        return true;
    }
    
    /**
     * Set the Time zone for recurring events and the time zone for
     * regular and end recurring times.
     */
    protected void verifyRRuleTZ()
    {
        verifyRRuleTZ(false);
    }
    
    /**
     * Set the time zone of the Recurring Pattern and the start\end date to the
     * default event time zone if not set yet, or always if forced.
     */
    protected void verifyRRuleTZ(boolean bForce)
    {
        // eventDefaultTimezone, when set, is the default for timed events; all-day events get UTC.
        String sDefaultTimeZone = App.getPrefStr("eventDefaultTimezone");
        
        if (m_sRRuleTZ == null || m_sRRuleTZ.length() == 0 || bForce)
        {
            if (m_bAllday)
                m_sRRuleTZ = TimeZone.getTimeZone("UTC").getID();
            else
            {
                if (sDefaultTimeZone != null && sDefaultTimeZone.length() > 0)
                    m_sRRuleTZ = sDefaultTimeZone;
                else
                    m_sRRuleTZ = TimeZone.getDefault().getID();
            }
        }
        
        if (m_sEventTZ == null || m_sEventTZ.length() == 0 || bForce)
        {
            if (m_bAllday)
                m_sEventTZ = TimeZone.getTimeZone("UTC").getID();
            else
            {
                if (sDefaultTimeZone != null && sDefaultTimeZone.length() > 0)
                    m_sEventTZ = sDefaultTimeZone;
                else
                    m_sEventTZ = TimeZone.getDefault().getID();
            }
        }
        
        // select the event time zone in the spinner after a short delay
        m_handler.postDelayed(new Runnable() 
        {
            @Override
            public void run() 
            {
                setTimeZone(m_sEventTZ);
            }
        }, 500L);
    }

    /**
     * Test to see if the time zone list has been loaded.
     */
    protected boolean isTimeZoneListLoaded()
    {
        TimeZoneEntry.TimeZoneSpinnerAdapter csAdapter = (TimeZoneEntry.TimeZoneSpinnerAdapter)m_cSpinnerTimeZone.getAdapter();
        
        if (csAdapter == null || csAdapter.isTimeZoneListLoaded() == false)
            return false;
        
        return true;
    }
    
    /**
     * If converting the id throws, the device zone is selected instead.
     */
    protected void setTimeZone(String sTZName)
    {
        try
        {
            setTimeZone(TimeZone.getTimeZone(sTZName));
        }
        catch(Exception e)
        {
            Log.e("EventActivity", "setTimeZone()", e);
            setTimeZone(TimeZone.getDefault());
        }
    }
    
    /**
     * Set the value for the Time Zone spinner based on the time zone submitted.
     */
    protected void setTimeZone(TimeZone cTZ)
    {
        TimeZoneEntry.setTimeZone(m_cSpinnerTimeZone, cTZ);
    }
    
    /**
     * Update the view, basically the state for alarm
     * @param iMode Alarm mode by minutes (0) or date time (1)
     */
    protected void setAlarmMode(int iMode) {
        m_iAlarmMode = iMode;
        
        if (m_iAlarmMode == ALARM_MODE_MINUTES) {
            findViewById(R.id.LinearLayoutAlarmMinutes).setVisibility(View.VISIBLE);
            findViewById(R.id.LinearLayoutAlarmDateTime).setVisibility(View.GONE);

            View layAlarmMins = findViewById(R.id.LinearLayoutQuickOptionsAlarmMinutes);
            if (layAlarmMins != null) {
                layAlarmMins.setVisibility(View.VISIBLE);
            }
            View layAlarmDate = findViewById(R.id.quickOptionsAlarmDateTime);
            if (layAlarmDate != null) {
                layAlarmDate.setVisibility(View.GONE);
            }
        } else if (m_iAlarmMode == ALARM_MODE_DATETIME) {
            findViewById(R.id.LinearLayoutAlarmMinutes).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutAlarmDateTime).setVisibility(View.VISIBLE);
            
            // Refreshes the button text before the layout appears.
            updateAlarmDateTimeString();
            
            View layAlarmMins = findViewById(R.id.LinearLayoutQuickOptionsAlarmMinutes);
            if (layAlarmMins != null) {
                layAlarmMins.setVisibility(View.GONE);
            }
            View layAlarmDate = findViewById(R.id.quickOptionsAlarmDateTime);
            if (layAlarmDate != null) {
                layAlarmDate.setVisibility(View.VISIBLE);
            }        
        }
    }
    
    /**
     * The button shows the alarm date and time but is enabled only while the alarm is on.
     */
    protected void updateAlarmDateTimeString() {
        Button btnAlarmDate = (Button) findViewById(R.id.event_alarm_datetime);
        if (btnAlarmDate != null && mEventDateFormat != null && mEventTimeFormat != null) {
            String sAlarmDate = mEventDateFormat.format(m_calAlarmTime);
            String sAlarmTime = mEventTimeFormat.format(m_calAlarmTime);
            
            btnAlarmDate.setText(sAlarmDate + " " + sAlarmTime);
            
            btnAlarmDate.setEnabled(m_bAlarmDateTimeSet);
        }
    }
    
    /**
     * Ids 1 to 4 and -1 for last; the selected id goes into the rule as the week of the month.
     */
    protected Utility.SpinnerItem[] getRecurrenceWeekNumbers() {
        ArrayList<Utility.SpinnerItem> cWeekNumbers = new ArrayList<Utility.SpinnerItem>();
        cWeekNumbers.add(new Utility.SpinnerItem(getString(R.string.first), 1L));
        cWeekNumbers.add(new Utility.SpinnerItem(getString(R.string.second), 2L));
        cWeekNumbers.add(new Utility.SpinnerItem(getString(R.string.third), 3L));
        cWeekNumbers.add(new Utility.SpinnerItem(getString(R.string.fourth), 4L));
        cWeekNumbers.add(new Utility.SpinnerItem(getString(R.string.last), -1L));

        return(cWeekNumbers.toArray(new Utility.SpinnerItem[cWeekNumbers.size()]));
    }
    
    /**
     * Moves the start, within its month, to the day RecurringHelper returns for the chosen week
     * and the start's weekday, keeping the duration; a result below 1 changes nothing.
     */
    protected void onRecurrenceWeekNumberChanged() {
        Utility.SpinnerItem cItem = (Utility.SpinnerItem) m_cSpinnerRecurrenceWeekNumber.getSelectedItem();
        Calendar calStart = Calendar.getInstance();
        
        if (cItem != null) {
            try {
                long lEventStart = 0;
                if (mStartDate != null) lEventStart = mStartDate.getTime();
                long lEventEnd = 0;
                if (mEndDate != null) lEventEnd = mEndDate.getTime();
                long lDuration = lEventEnd - lEventStart;
                
                calStart.setTimeInMillis(lEventStart);
                int iDay = RecurringHelper.getDayOfMonthForNthDayOfWeek(calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DAY_OF_WEEK), (int)cItem.m_lId);
    
                if (iDay >= 1) {
                    calStart.set(Calendar.DAY_OF_MONTH, iDay);
                    lEventStart = calStart.getTimeInMillis();
                    lEventEnd = lEventStart + lDuration;
                    
                    if (mStartDate != null) {
                        mStartDate.setTime(lEventStart);
                    }
                    if (mEndDate != null) {
                        mEndDate.setTime(lEventEnd);
                    }
                    
                    updateStartDateTime();
                    updateEndDateTime();
                }
                
            } catch (Exception e) {
                Log.e("EventActivity", "onRecurrenceWeekNumberChanged()", e);
            }
        }
    }
    
    protected void onAlarmSound() {
        showAlarmPicker(m_uriAlarmSound, new BaseActivity.ShowAlarmPickerCallback() {
            @Override
            public void onShowAlarmPicker(Uri uriAlarmSound) {
                EventActivity.this.onAlarmPicker(uriAlarmSound);
            }
        });
    }
    
    /**
     * Helper callback for when the alarm tone picker is selected
     * @param uriAlarmSound The chosen alarm sound; the default sounds are stored as null
     */
    protected void onAlarmPicker(Uri uriAlarmSound) {
        // A null pick changes nothing; either system default URI is stored as null and labelled as
        // the default alarm, any other tone by its title.
        if (uriAlarmSound != null) {
            Uri uriDefaultAlarm = Settings.System.DEFAULT_NOTIFICATION_URI;
            Uri uriDefaultNotification = Settings.System.DEFAULT_RINGTONE_URI;

            String sAlarmTone = null;
            
            // Update the button text
            if (uriAlarmSound.compareTo(uriDefaultAlarm) == 0 || uriAlarmSound.compareTo(uriDefaultNotification) == 0) {
                uriAlarmSound = null;
                sAlarmTone = getString(R.string.default_alarm);
            } else {
                Ringtone cAlarmSound = RingtoneManager.getRingtone(getContext(), uriAlarmSound);
                if (cAlarmSound != null) sAlarmTone = cAlarmSound.getTitle(getContext());
            }

            if (sAlarmTone != null) m_cButtonAlarmTone.setText(sAlarmTone);
            
            m_uriAlarmSound = uriAlarmSound;
        }
    }

    /**
     * Label for the tone button: the tone's title, or with no tone the default label, naming the
     * ringtone a category supplies when there is one.
     */
    protected String getAlarmText(Uri uriAlarmSound, String sCategories) {
        String sAlarmTone = getString(R.string.default_alarm);
        
        try {
            if (uriAlarmSound != null) {
                Ringtone cAlarmSound = RingtoneManager.getRingtone(getContext(), uriAlarmSound);
                if (cAlarmSound != null) sAlarmTone = cAlarmSound.getTitle(getContext());
            } else {
                if (Utility.isNullOrWhiteSpace(sCategories) == false) {
                    String sRingtoneName = getRingtoneNameFromCategories(sCategories);
                    if (Utility.isNullOrWhiteSpace(sRingtoneName) == false) {
                        sAlarmTone = getContext().getString(R.string.ringtone_default) + " (" + sRingtoneName + ")";
                    } else {
                        sAlarmTone = getContext().getString(R.string.ringtone_default);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("EventActivity", "getAlarmText() Failed to find alarm", e);
        }
        
        return(sAlarmTone);
    }

    @Override
    public void onLocationResult(int RequestCode, boolean Result, LocationPickerDialog.LocationInfo LocationInfo) {
       if (Result) {
           m_cLocation = LocationInfo;
           mLocationEditText.setText(LocationInfo.getLocationText());
       }
    }

    /**
     * Get the currently selected location information
     * @param locationAction Which action to get the location information for
     * @return The currently selected location, or default values
     */
    @Override
    protected LocationPickerDialog.LocationInfo getLocationInfo(int locationAction) {
        // The returned object is m_cLocation itself, with its Name refreshed from the field.
        LocationPickerDialog.LocationInfo cInfo = m_cLocation;
        if (cInfo != null && mLocationEditText != null) cInfo.Name = mLocationEditText.getText().toString();

        return(cInfo);
    }

    /**
     * Keeps the template's times of day but moves start and end to the day of extraStartTime, or
     * today when absent, using device-zone calendar fields.
     */
    @Override
    protected ContentValues onTemplateValuesLoaded(ContentValues cvTemplate) {
        Calendar calTemplate = Calendar.getInstance();
        Calendar calNew = Calendar.getInstance();

        Intent cIntent = getIntent();
        if (cIntent != null) {
	        long lStartTime = cIntent.getLongExtra("extraStartTime", -1);
	        if (lStartTime >= 0) {
	            calTemplate.setTimeInMillis(lStartTime);
	        }
        }
        
        if (cvTemplate.containsKey("startTimestampUTC")) {
            calNew.setTimeInMillis(cvTemplate.getAsLong("startTimestampUTC"));
            // Keep all other values, but update the START/END date
            calNew.set(Calendar.YEAR,         calTemplate.get(Calendar.YEAR));
            calNew.set(Calendar.MONTH,        calTemplate.get(Calendar.MONTH));
            calNew.set(Calendar.DAY_OF_MONTH, calTemplate.get(Calendar.DAY_OF_MONTH));
            cvTemplate.put("startTimestampUTC", calNew.getTimeInMillis());
        }

        if (cvTemplate.containsKey("endTimestampUTC")) {
            calNew.setTimeInMillis(cvTemplate.getAsLong("endTimestampUTC"));
            // Keep all other values, but update the START/END date
            calNew.set(Calendar.YEAR,         calTemplate.get(Calendar.YEAR));
            calNew.set(Calendar.MONTH,        calTemplate.get(Calendar.MONTH));
            calNew.set(Calendar.DAY_OF_MONTH, calTemplate.get(Calendar.DAY_OF_MONTH));
            cvTemplate.put("endTimestampUTC", calNew.getTimeInMillis());
        }
        
        return(cvTemplate);
    }
    
    /**
     * The flag is automatic while the checkbox matches the default for the event zone. An existing
     * record whose checkbox differs from the loaded state, or one saved with mode 3 or 4, stays
     * manual.
     */
    private void onLocalTimeCheckChanged() {
        boolean bUsePhoneTimezone = m_checkLocalTime.isChecked();
        
        if (App.usePhoneLocalTime(m_sEventTZ) != bUsePhoneTimezone) {
            m_bLocalTimeAutomatic = false;
        } else {
            m_bLocalTimeAutomatic = true;
        }
        
        if (m_bOldLocalTime != bUsePhoneTimezone) m_bLocalTimeChanged = true;
        
        if (m_lRecordID > 0 && m_bLocalTimeChanged) {
            m_bLocalTimeAutomatic = false;
        }
        
        // Local time modes 3 and 4 never switch automatically
        if (m_iOldLocalTime == 4 || m_iOldLocalTime == 3) {
            m_bLocalTimeAutomatic = false;
        }
    }
    
    /**
     * Saves first so a new record has mMasterId before the vCal is sent.
     */
    @Override
    protected void onSaveAndSend() {
        saveRecord();
        
        if (mMasterId > 0) sendVCal(mMasterId);
        
        super.onSaveAndSend();
    }
    
    /**
     * Lists busy (status 2) instances on the given display day. Times that fall on another day are
     * clipped to the start of that day or the start of the next, so the picker draws them within
     * the day.
     */
    protected ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> getConflictsForDatePicker(long lDisplayDay) {
        if (App.DB == null) return(null);
        
        ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> aDateTimePickerConflict = new ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict>();
        Calendar calTime = Calendar.getInstance();
        String   sWhere = "displayDay=? AND busyStatus=?";
        String[] sWhereArgs = {Long.toString(lDisplayDay), Integer.toString(2)};
       
        Cursor cDB = App.DB.getInternalEvents(InternalEvents.Fields.FIELDS_JOINED, sWhere, sWhereArgs, null);
        if (cDB != null) {
            for(boolean f=cDB.moveToFirst();f;f=cDB.moveToNext()) {
                ClxDateTimePickerDialog.DateTimePickerConflict cdao = new ClxDateTimePickerDialog.DateTimePickerConflict();
                
                cdao.StartTime = cDB.getLong(4);
                cdao.EndTime   = cDB.getLong(5);
                cdao.Subject   = cDB.getString(13);
                
                long lDisplayDay2 = cDB.getLong(2);
                // The instance start/end may not be in the event display day, therefore they need to be shifted to the 
                // end of the previous day or the beginning of the next day.
                if (EventViewInfo.isOnSameDay(cdao.StartTime, lDisplayDay2) == false) {
                    cdao.StartTime = EventViewInfo.getDate(lDisplayDay2, 0L); // Set it to the beginning of the day
                }
                
                if (EventViewInfo.isOnSameDay(cdao.EndTime, lDisplayDay2) == false) {
			        calTime.setTimeInMillis(EventViewInfo.getDate(lDisplayDay2, 0L)); // Set it to the beginning of the day
			        calTime.add(Calendar.DAY_OF_MONTH, 1);
			        cdao.EndTime = calTime.getTimeInMillis();
                }
                
                aDateTimePickerConflict.add(cdao);
            }
            cDB.close();
        }
        
        return(aDateTimePickerConflict);
    }

    /**
     * Does nothing for an empty name or missing file; otherwise contacts become links, a non-empty
     * subject replaces the subject, and the simple body fills the note.
     */
    protected void loadK9Email(String sFileName) {
        if (sFileName == null || sFileName.length() == 0) return;
        Log.d("EventActivity", "loadK9Email(" + sFileName + ")");
        
        File cFile = new File(sFileName);
        K9Email cK9Email = new K9Email();
        if (cFile.exists()) {
            cK9Email.parse(cFile);
            
            addContactsFromK9Email(cK9Email);
            
            if (cK9Email.Subject != null && cK9Email.Subject.length() > 0) {
                m_sSubject = cK9Email.Subject;
                mSubjectEditText.setText(m_sSubject, TextView.BufferType.EDITABLE);
            }
            
            Log.d("EventActivity", "Email Body:\r\n" + cK9Email.Body);
            mNoteEditText.setText(cK9Email.BodySimple, TextView.BufferType.EDITABLE);
        } else {
            Log.d("EventActivity", "loadK9Email() failed, file does not exist");
       }
    }
    
    /**
     * Inserts the picked text into the subject. With no focus or the cursor at the end it is
     * appended after a dash, so "Lunch" becomes "Lunch - Contact"; with the cursor inside it goes
     * there with single spaces, so "Call about" with the cursor after "Call" becomes "Call Contact
     * about".
     */
    protected void onAddLinkToSubject() {
        BaseActivity.AddLinkCallback cCallback = new BaseActivity.AddLinkCallback() {
            @Override
            public void onAddLink(long lId, String sResult) {
                if (mSubjectEditText == null || sResult == null || sResult.trim().length() == 0) return;
                
                int iSelectionStart = -1;
                if (mSubjectEditText.hasFocus()) iSelectionStart = mSubjectEditText.getSelectionStart();
                
                String sOldSubject = mSubjectEditText.getText().toString();
                if (sOldSubject == null) sOldSubject = "";
                String sNewSubject = sOldSubject.trim();
                
                if (iSelectionStart >= 0 && iSelectionStart > sNewSubject.length()) iSelectionStart = sNewSubject.length();
                if (iSelectionStart >= 0 && iSelectionStart == sNewSubject.length() && sNewSubject.length() > 0) {
                    // If they had the selection at the end of the string, and there is already text in the subject (which is highly 
                    // likely), then append the link at the end.
                    iSelectionStart = -1;
                }
                
                if (iSelectionStart == -1) {
                    if (sNewSubject.length() > 0) {
                        // There's currently no selection, so append to the end
                        if (sNewSubject.endsWith("-") == false) sNewSubject += " -";
                        sNewSubject += " ";
                    }
                    sNewSubject += sResult;
                    if (mSubjectEditText.hasFocus()) iSelectionStart = sNewSubject.length();
                } else {
                    if (sNewSubject.length() > 0) {
                        String sLeftStr  = sNewSubject.substring(0, iSelectionStart);
                        String sRightStr = sNewSubject.substring(iSelectionStart);
                        if (sRightStr != null) sRightStr = sRightStr.trim();
                        if (sLeftStr != null)  sLeftStr = sLeftStr.trim();
                        sNewSubject = sLeftStr + " " + sResult + " " + sRightStr;
                        iSelectionStart = (sLeftStr + " " + sResult).length();
                    } else {
                        iSelectionStart = sResult.length();
                    }
                }
                
                if (sNewSubject != null) sNewSubject = sNewSubject.trim();
                if (iSelectionStart >= 0 && iSelectionStart >= sNewSubject.length()) iSelectionStart = sNewSubject.length();
                
                mSubjectEditText.setText(sNewSubject);
                mSubjectEditText.setSelection(iSelectionStart);
            }
        };

        onAddLink(cCallback);
    }

    /**
     * Determine if you should use the Card Theme, or the traditional theme
     * @return true when the interface is V4 or higher
     */
    @Override
    protected boolean useCardTheme() {
        return App.useInterfaceV4OrHigher(getContext());
    }

    /**
     * Template mode hides the dates and contact lookup and widens the time buttons; outside it,
     * contact lookup depends on contactLookupInSubject and is hidden whenever App.isPlanPlus is
     * true.
     */
    @Override
    protected void showTemplateViews(boolean show) {
        boolean bContactLookup = false;
        if (App.getPrefLong("contactLookupInSubject") == 1) {
            bContactLookup = true;
        }
        if (show) {
            bContactLookup = false; // Hide Contact Icon when showing template views
        }
        findViewById(R.id.linearLayoutTemplate).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageViewAddContactToSubject).setVisibility(bContactLookup ? View.VISIBLE : View.GONE);

        findViewById(R.id.event_start_date_button).setVisibility(show ? View.GONE : View.VISIBLE);
        if (findViewById(R.id.event_end_date_button) != null) findViewById(R.id.event_end_date_button).setVisibility(show ? View.GONE : View.VISIBLE);

        if (show) {
            findViewById(R.id.event_start_time_button).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (findViewById(R.id.event_end_time_button) != null) {
                findViewById(R.id.event_end_time_button).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            ((ViewGroup)findViewById(R.id.event_start_time_button).getParent()).updateViewLayout(findViewById(R.id.event_start_time_button), findViewById(R.id.event_start_time_button).getLayoutParams());
            if (findViewById(R.id.event_end_time_button) != null) {
                ((ViewGroup)findViewById(R.id.event_end_time_button).getParent()).updateViewLayout(findViewById(R.id.event_end_time_button), findViewById(R.id.event_end_time_button).getLayoutParams());
            }
        }

        if (App.isPlanPlus(getContext())) {
            findViewById(R.id.imageViewAddContactToSubject).setVisibility(View.GONE); // Hide the Contact Lookup button
        }
    }

    @Override
    protected EditText getNoteField() {
        return ((EditText) findViewById(R.id.event_note));
    }

    @Override
    protected void onMarkPrivate() {
        CheckBox checkPrivate = (CheckBox) findViewById(R.id.CheckBoxPrivate);
        if (checkPrivate != null) checkPrivate.setChecked(true);
    }
    
    // Selected recurrence type, 0 if none is selected
    private int getRecurrenceType() {
        int iRecurrenceType = RecurringHelper.RECURRENCETYPE_NEVER;
        if (m_cSpinnerRecurrenceType != null && m_cSpinnerRecurrenceType.getSelectedItem() != null) iRecurrenceType = (int) ((RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem()).m_lID;
        
        return(iRecurrenceType);
    }

    /**
     * Offers an empty none entry, then the emojiCustomList preference extended with the built-in
     * set and the current emoji, skipping ones already present; a confirmed pick replaces m_sEmoji
     * and the button text.
     */
    private void onButtonEmojiClicked() {
        GridPickerDialog cGridPicker = new GridPickerDialog(getContext(), getDialogTheme());
        cGridPicker.setName(getString(R.string.emoji));

        ArrayList<GridPickerDialog.GridItem> aGridItems   = new ArrayList<GridPickerDialog.GridItem>();
        ArrayList<String>   aEmojiList   = new ArrayList<String>();
        String              sEmojiAll    = "📅📞🤝☑";
        String              sEmojiCustom = App.getPrefStr("emojiCustomList"); // This is the users personal emoji list 
        
        // Add the default event emojis
        for(String sEmoji: EmojiHelper.getAllEmojis(sEmojiAll)) {
            if (sEmojiCustom.contains(sEmoji) == false) sEmojiCustom += sEmoji; 
        }

        // Add the current emoji
        if (Utility.isNullOrEmpty(m_sEmoji) == false) {
            if (sEmojiCustom.contains(m_sEmoji) == false) sEmojiCustom += m_sEmoji;
        }
        
        GridPickerDialog.GridItem cGridItemNone = new GridPickerDialog.GridItem();
        cGridItemNone.Name  = "";
        cGridItemNone.Value = "";
        aGridItems.add(cGridItemNone);
        
        for(String sEmoji: EmojiHelper.getAllEmojis(sEmojiCustom)) {
            GridPickerDialog.GridItem cGridItem = new GridPickerDialog.GridItem();
            cGridItem.Name  = sEmoji;
            cGridItem.Value = sEmoji;
            
            aGridItems.add(cGridItem);
        }

        cGridPicker.setItems(aGridItems);
        cGridPicker.setSelectedValue(m_sEmoji);
        
        cGridPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                GridPickerDialog cGridPicker = (GridPickerDialog) dialog;
                GridPickerDialog.GridPickerResult cResult = cGridPicker.getResult();
                
                if (cResult != null && cResult.Result) {
                    m_sEmoji = (String) cResult.Value;
                    Button button = (Button) findViewById(R.id.buttonEmoji);
                    button.setText(m_sEmoji);
                }
            }
        });
        
        cGridPicker.show();
    }


    /**
     * Categories can supply a ringtone, so the tone label is refreshed after each category change.
     */
    @Override
    protected void onCategoryAdd(String sCategory) {
        super.onCategoryAdd(sCategory);

        m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound, m_sCategories));
    }

    @Override
    protected void removeCategory(String sCategory) {
        super.removeCategory(sCategory);

        m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound, m_sCategories));
    }

    /**
     * Adds the contact's address to the location field
     * @param lContactID Contact's ID to access their addresses
     */
    private void addContactAddressToLocation(long lContactID) {
        addContactAddressToLocation(lContactID, mLocationEditText);
    }
    
    /**
     * A pending focus id goes to the base class; otherwise m_focusField 1 focuses the end of the
     * note with a toast, -1 nothing, and any other value the subject.
     */
    @Override
    protected void focusOnField() {
        Log.d("EventActivity", "focusOnField() " + m_focusField);

        if (m_iFocusIDOnResume != 0) {
            super.focusOnField();
            return;
        }

        if (m_focusField == -1) return;
        
        if (m_focusField == 1) {
            Toast.makeText(getContext(), R.string.scrolling_to_end_of_note, Toast.LENGTH_SHORT).show();
            focusAtEndOfField(mNoteEditText);
        } else {
            focusAtEndOfField(mSubjectEditText);
        }
    }
	
	/**********************************************************************************************
     * initializeQuickOptionsAlarm
     *********************************************************************************************/
	private void initializeQuickOptionsAlarm() {
		initializeQuickOptionsAlarmMinutes();
		initializeQuickOptionsAlarmDateTime();
	}
	
	/**********************************************************************************************
     * initializeQuickOptionsAlarmMinutes
     *********************************************************************************************/
	private void initializeQuickOptionsAlarmMinutes() {		
		// Bar values are minutes before the start, -1 for none; a non-negative alarmDefault
		// preference adds one more entry.
		if(m_quickOptionsAlarmMinutes == null) {
			return;
		}
		m_quickOptionsAlarmMinutes.clear();
		m_quickOptionsAlarmMinutes.setThemeID(m_iThemeID);
		m_quickOptionsAlarmMinutes.OnOptionSelected = new QuickOptionsHorizontalBar.OptionSelectedCallback() {
			@Override
			public void onOptionSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
				onQuickOptionAlarmSelected(cOption);
			}
		};
		
		// add default options
		m_quickOptionsAlarmMinutes.addOption(getString(R.string.None), -1, null, 2, false);
		m_quickOptionsAlarmMinutes.addOption("0", 0);
		m_quickOptionsAlarmMinutes.addOption("5", 5);
		m_quickOptionsAlarmMinutes.addOption("10", 10);
		m_quickOptionsAlarmMinutes.addOption("15", 15);
		m_quickOptionsAlarmMinutes.addOption("30", 30);
		m_quickOptionsAlarmMinutes.addOption("60", 60);

		// add the default alarm as an extra option
		long lDefaultMins = App.getPrefLong("alarmDefault");
		if(lDefaultMins >= 0) {
			m_quickOptionsAlarmMinutes.addOption(Utility.getDuration(getContext(), (int)lDefaultMins), lDefaultMins, null, true);
		}
	}
	
	/**********************************************************************************************
     * initializeQuickOptionsAlarmDateTime
     *********************************************************************************************/
	private void initializeQuickOptionsAlarmDateTime() {
		// Bar values are minutes after local midnight: none is -1 and the hours 7 to 10 give 420
		// to 600; a non-negative alarmAlldayDefault adds its value as an extra option.
		if(m_quickOptionsAlarmDateTime == null) {
			return;
		}
		
		final ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getTimeFormat(getContext());
		
		m_quickOptionsAlarmDateTime.clear();
		m_quickOptionsAlarmDateTime.setThemeID(m_iThemeID);
		m_quickOptionsAlarmDateTime.OnOptionSelected = new QuickOptionsHorizontalBar.OptionSelectedCallback() {
			@Override
			public void onOptionSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
				onQuickOptionAlarmSelected(cOption);
			}
		};	
		
		Calendar calTime = Calendar.getInstance();
		calTime.set(Calendar.HOUR_OF_DAY, 0);
		calTime.set(Calendar.MINUTE, 0);
		calTime.set(Calendar.SECOND, 0);
		calTime.set(Calendar.MILLISECOND, 0);
		
		// add default options
		m_quickOptionsAlarmDateTime.addOption(getString(R.string.None), -1, null, 2, false);

		for(int i = 7; i <= 10; i++) {
			calTime.set(Calendar.HOUR_OF_DAY, i);
			m_quickOptionsAlarmDateTime.addOption(sdf.format(calTime), (long)i*60);
		}
				
		// add the default all-day alarm as an extra option
		long lDefaultMins = App.getPrefLong("alarmAlldayDefault");
		if(lDefaultMins >= 0) {
			calTime.set(Calendar.HOUR_OF_DAY, 0);
			calTime.add(Calendar.MINUTE, (int)lDefaultMins);
			
			m_quickOptionsAlarmDateTime.addOption(Long.toString(lDefaultMins), lDefaultMins, null, true);
		}
	}
	
	/**********************************************************************************************
     * updateQuickOptionsAlarmValue
     *********************************************************************************************/
	private void updateQuickOptionsAlarmValue() {
		if(m_iAlarmMode == ALARM_MODE_MINUTES) {
			updateQuickOptionsAlarmValueMinutes();
		} else if(m_iAlarmMode == ALARM_MODE_DATETIME) {
			updateQuickOptionsAlarmValueDateTime();
		}		
	}
	
	/**********************************************************************************************
     * updateQuickOptionsAlarmValueMinutes
     *********************************************************************************************/
	private void updateQuickOptionsAlarmValueMinutes() {
		if(m_quickOptionsAlarmMinutes == null) {
			return;
		}		
		m_quickOptionsAlarmMinutes.setSelectedValue(getAlarmMins());
	}

	/**********************************************************************************************
     * updateQuickOptionsAlarmValueDateTime
     *********************************************************************************************/
	private void updateQuickOptionsAlarmValueDateTime() {
		if(m_quickOptionsAlarmDateTime == null) {
			return;
		}
		
		// select the option matching the alarm's time of day in minutes, or none if no alarm is set
	   	long lMinutes = -1;
	   	if(m_bAlarmDateTimeSet) {
	   		// 09:30 gives 570, matching the bar's minutes-after-midnight values.
	   		lMinutes = (m_calAlarmTime.get(Calendar.HOUR_OF_DAY)*60) + m_calAlarmTime.get(Calendar.MINUTE);
	   	}
	   	m_quickOptionsAlarmDateTime.setSelectedValue(lMinutes);
	}
	
	/**********************************************************************************************
     * onQuickOptionAlarmSelected
     *********************************************************************************************/
	private void onQuickOptionAlarmSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
		if(m_iAlarmMode == ALARM_MODE_MINUTES) {
			onQuickOptionAlarmSelectedMinutes(cOption);
		} else if(m_iAlarmMode == ALARM_MODE_DATETIME) {
			onQuickOptionAlarmSelectedDateTime(cOption);
		}
	}

	/**********************************************************************************************
     * onQuickOptionAlarmSelectedMinutes
     *********************************************************************************************/
	private void onQuickOptionAlarmSelectedMinutes(QuickOptionsHorizontalBar.QuickOption cOption) {
		if(cOption == null) {
			return;
		}
		setAlarmMins(cOption.Value);
	}
	
	/**********************************************************************************************
     * onQuickOptionAlarmSelectedDateTime
     *********************************************************************************************/
	private void onQuickOptionAlarmSelectedDateTime(QuickOptionsHorizontalBar.QuickOption cOption) {
		// Sets the alarm to local midnight of the start day plus the option's minutes, so 480
		// gives 08:00 that day; -1 turns the alarm off. A new Calendar replaces m_calAlarmTime.
		if(cOption == null || mStartDate == null) {
			return;
		}		
		CheckBox checkbox = (CheckBox)findViewById(R.id.event_alarm_datetime_set);
			
		if(cOption.Value != -1) {
			m_bAlarmDateTimeSet = true;
			m_calAlarmTime = Calendar.getInstance();
			m_calAlarmTime.setTimeInMillis(mStartDate.getTime());
			m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 0);
			m_calAlarmTime.set(Calendar.MINUTE, 0);
			m_calAlarmTime.set(Calendar.SECOND, 0);
			m_calAlarmTime.set(Calendar.MILLISECOND, 0);
			m_calAlarmTime.add(Calendar.MINUTE, (int)cOption.Value);
		} else {
			m_bAlarmDateTimeSet = false;
		}

		checkbox.setChecked(m_bAlarmDateTimeSet);		
        updateAlarmDateTimeString();			
	}

   /**********************************************************************************************
     * initializeQuickOptionsStartTime
     *********************************************************************************************/
	private void initializeQuickOptionsStartTime() {
		// Today, tomorrow and Monday to Friday by single letter; weekend days have no option.
		if(m_quickOptionsStartTime == null) {
			return;
		}
		ClxSimpleDateFormat sdf = new ClxSimpleDateFormat();
		m_quickOptionsStartTime.clear();
		m_quickOptionsStartTime.setThemeID(m_iThemeID);
		m_quickOptionsStartTime.OnOptionSelected = new QuickOptionsHorizontalBar.OptionSelectedCallback() {
			@Override
			public void onOptionSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
				onQuickOptionStartTimeSelected(cOption);
			}
		};
		
		// add default options
		m_quickOptionsStartTime.addOption(getString(R.string.today), QUICK_OPTION_STARTTIME_TODAY, null, 2, false);
		m_quickOptionsStartTime.addOption(getString(R.string.Tomorrow), QUICK_OPTION_STARTTIME_TOMORROW, null, 2, false);
		m_quickOptionsStartTime.addOption(sdf.getDayOfWeekNameSingleLetter(Calendar.MONDAY), QUICK_OPTION_STARTTIME_MONDAY);
		m_quickOptionsStartTime.addOption(sdf.getDayOfWeekNameSingleLetter(Calendar.TUESDAY), QUICK_OPTION_STARTTIME_TUESDAY);
		m_quickOptionsStartTime.addOption(sdf.getDayOfWeekNameSingleLetter(Calendar.WEDNESDAY), QUICK_OPTION_STARTTIME_WEDNESDAY);
		m_quickOptionsStartTime.addOption(sdf.getDayOfWeekNameSingleLetter(Calendar.THURSDAY), QUICK_OPTION_STARTTIME_THURSDAY);
		m_quickOptionsStartTime.addOption(sdf.getDayOfWeekNameSingleLetter(Calendar.FRIDAY), QUICK_OPTION_STARTTIME_FRIDAY);
	}
	
	/**********************************************************************************************
     * updateQuickOptionsStartTimeValue
     *********************************************************************************************/
	private void updateQuickOptionsStartTimeValue() {
		// Highlights today, tomorrow, or the weekday option matching one of the next five weekdays
		// from tomorrow on, skipping weekends; anything else clears the bar. On a Thursday, Friday
		// matches as tomorrow and the next Monday as Monday.
		if(m_quickOptionsStartTime == null || mStartDate == null) {
			return;
		}
		
		// we have start date, we now want to get some Calendar objects to allow easy checking.
		Calendar calToday		= Calendar.getInstance();
		Calendar calTomorrow 	= Calendar.getInstance();
		Calendar calStartDate 	= Calendar.getInstance();
		calStartDate.setTime(mStartDate);
		calTomorrow.add(Calendar.DAY_OF_MONTH, 1);
		
		// first check if date is today
		if(calStartDate.get(Calendar.YEAR) 			== calToday.get(Calendar.YEAR) &&
		   calStartDate.get(Calendar.MONTH) 		== calToday.get(Calendar.MONTH) &&
		   calStartDate.get(Calendar.DAY_OF_MONTH)	== calToday.get(Calendar.DAY_OF_MONTH)) {
			m_quickOptionsStartTime.setSelectedValue(QUICK_OPTION_STARTTIME_TODAY);
			return;
		} else if(calStartDate.get(Calendar.YEAR) 			== calTomorrow.get(Calendar.YEAR) &&
			      calStartDate.get(Calendar.MONTH) 			== calTomorrow.get(Calendar.MONTH) &&
			      calStartDate.get(Calendar.DAY_OF_MONTH)	== calTomorrow.get(Calendar.DAY_OF_MONTH)) {
			m_quickOptionsStartTime.setSelectedValue(QUICK_OPTION_STARTTIME_TOMORROW);
			return;
		} else {
			// not today and not tomorrow so lets check if it is in a day of week that we have a quick option button for
			// we do not do check Saturday or Sunday
			Calendar calWeekDay = Calendar.getInstance();
			calWeekDay.setTimeInMillis(calTomorrow.getTimeInMillis());
			int iDaysChecked = 0;
			while(iDaysChecked < 5) {
				int iDayOfWeek = calWeekDay.get(Calendar.DAY_OF_WEEK);					
				if(iDayOfWeek != Calendar.SATURDAY && iDayOfWeek != Calendar.SUNDAY) {		// we have a week day
				  if(calStartDate.get(Calendar.YEAR) == calWeekDay.get(Calendar.YEAR) &&
				     calStartDate.get(Calendar.MONTH) == calWeekDay.get(Calendar.MONTH) &&
				     calStartDate.get(Calendar.DAY_OF_MONTH) == calWeekDay.get(Calendar.DAY_OF_MONTH)) {
			        m_quickOptionsStartTime.setSelectedValue(dayOfWeekToQuickOptionStartTime(iDayOfWeek));
					return;
				  }
				  ++iDaysChecked;
				  calWeekDay.add(Calendar.DAY_OF_MONTH, 1);
				} else {	// we have a Saturday/Sunday
					// do NOT add to iDaysChecked because we don't check Saturday/Sunday
					calWeekDay.add(Calendar.DAY_OF_MONTH, 1);						
				}				
			}			
		}
		
		// no match to what we are looking for so clear selection
		m_quickOptionsStartTime.clearSelectedValue();
	}
	
	/**********************************************************************************************
     * onQuickOptionStartTimeSelected
     *********************************************************************************************/
	private void onQuickOptionStartTimeSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
		// Moves the start to the chosen day, keeping its time of day and the event length. A
		// weekday option picks the first such day after today, so Monday chosen on a Monday moves
		// a week ahead.
		if(cOption == null) {
			return;
		}
		
		long lDuration = 0;
		
		Calendar calNewDate 	= Calendar.getInstance();
		Calendar calStartTime 	= Calendar.getInstance();
		if(mStartDate != null) {
			calStartTime.setTime(mStartDate);
		}
		
		// Example: if today is Sunday then Monday is a day ahead
		// Friday is 5 days ahead.  You add 1 for everyday after tomorrow until hitting selected day
		switch((int)cOption.Value) {
		case QUICK_OPTION_STARTTIME_TODAY:
			break;
		case QUICK_OPTION_STARTTIME_TOMORROW:
			calNewDate.add(Calendar.DAY_OF_MONTH, 1);
			break;
		default:
			int iDayOfWeek = quickOptionStartTimeToDayOfWeek((int)cOption.Value);
			calNewDate.add(Calendar.DAY_OF_MONTH, 1);			// add for tomorrow
			while(calNewDate.get(Calendar.DAY_OF_WEEK) != iDayOfWeek) {
				calNewDate.add(Calendar.DAY_OF_MONTH, 1);
			}
			break;
		}

		// keep the time of day of the current start
		calNewDate.set(Calendar.HOUR_OF_DAY, calStartTime.get(Calendar.HOUR_OF_DAY));
		calNewDate.set(Calendar.MINUTE, calStartTime.get(Calendar.MINUTE));
		calNewDate.set(Calendar.SECOND, calStartTime.get(Calendar.SECOND));
		calNewDate.set(Calendar.MILLISECOND, calStartTime.get(Calendar.MILLISECOND));					
		
		// find the duration so when setting the end time we set the start time + duration)
		if(mEndDate != null && mStartDate != null) {
			lDuration = mEndDate.getTime() - mStartDate.getTime();
		}
		
		mStartDate = calNewDate.getTime();
		calNewDate.add(Calendar.MILLISECOND, (int)lDuration);							// adjust the time to new date
		mEndDate = calNewDate.getTime();

		updateStartDateTime();
		updateEndDateTime();
	}
		
	/**********************************************************************************************
     * initializeQuickOptionsDuration
     *********************************************************************************************/
	private void initializeQuickOptionsDuration() {
		// Options are minutes: 30, 60, 120, the two custom preference durations and the default
		// duration; 86400 stands for all day and -1 opens the custom picker.
		if(m_quickOptionsDuration == null) {
			return;
		}
		m_quickOptionsDuration.clear();
		m_quickOptionsDuration.setThemeID(m_iThemeID);
		m_quickOptionsDuration.OnOptionSelected = new QuickOptionsHorizontalBar.OptionSelectedCallback() {
			@Override
			public void onOptionSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
				onQuickOptionDurationSelected(cOption);
			}
		};
		
		long lDefaultDuration = App.getPrefLong("defaultDuration");			
		m_quickOptionsDuration.addOption(Utility.getDuration(getContext(), 30, true), 30);
		m_quickOptionsDuration.addOption(Utility.getDuration(getContext(), 60, true), 60);
		m_quickOptionsDuration.addOption(Utility.getDuration(getContext(), 120, true), 120);		
		m_quickOptionsDuration.addOption(getString(R.string.all_day), 86400);
		m_quickOptionsDuration.addOption(getString(R.string.custom), -1);
		addQuickOptionDuration((int)App.getPrefLong("eventsCustomDurationMinutes"));
		addQuickOptionDuration((int)App.getPrefLong("eventsCustomDurationMinutes2"));
		if(lDefaultDuration >= 0) {
			m_quickOptionsDuration.addOption(Utility.getDuration(getContext(), (int)lDefaultDuration, true), lDefaultDuration, null, true);
		}
	}
	
	/**********************************************************************************************
     * updateQuickOptionsDurationValue
     *********************************************************************************************/
	private void updateQuickOptionsDurationValue() {
		// Selects the length in minutes (90 for 09:00 to 10:30) or the all-day value; a negative
		// length clears the bar.
		if(m_quickOptionsDuration == null || mStartDate == null || mEndDate == null) {
			return;
		}
		
		// duration between start and end
		long lDiff = mEndDate.getTime() - mStartDate.getTime();
		lDiff /= 60000;									// we want minutes of the duration, no need for seconds
		if(m_bAllday) {
			lDiff = 86400;
		}

		if(lDiff >= 0) {
			m_quickOptionsDuration.setSelectedValue(lDiff);
			return;
		}
		
		// no match to what we are looking for so clear selection
		m_quickOptionsDuration.clearSelectedValue();
	}
	
	/**********************************************************************************************
     * onQuickOptionDurationSelected
     *********************************************************************************************/
	private void onQuickOptionDurationSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
		// Custom opens the picker on the end; all-day remembers the timed start and switches on.
		// Any other value sets end to start plus the minutes, first leaving all-day and restoring
		// the remembered start or, without one, the current time rounded up to a quarter hour on
		// the event's UTC date.
		if(cOption == null) {
			return;
		}
		
		long lDurationMilliseconds = cOption.Value*60*1000;
		
		// First check if they want custom
		if(cOption.Value == -1) {
			m_iDateDialogId = END_TIME_DIALOG_ID;
			EventActivity.this.showDialog(START_END_DATETIME_DIALOG_ID);						        	
		} else if(cOption.Value == 86400) {	
			if(mStartDate != null) {
				m_lLastTimedStartDate = mStartDate.getTime();
			}
			
			if(!m_bAllday) {
				this.setAllday(true);
			}
			
			if(mAllDay_CheckBox != null) {
				mAllDay_CheckBox.setChecked(true);
			}			
		}
		// duration is different from all day so change!
		else {
			if(m_bAllday) {														// previously all day, so turn it off and restore a timed start date
				if(mStartDate == null) {
					mStartDate = new Date();
				}
				
				// use the last timed start date if there is one
				this.setAllday(false);
				if(m_lLastTimedStartDate != 0) {
					mStartDate.setTime(m_lLastTimedStartDate);
				} else {
					// if no last date, then leave date alone and modify time
					Calendar calNow 		= Calendar.getInstance();
					Calendar calOldDate 	= Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					calOldDate.setTimeInMillis(mStartDate.getTime());
					calNow.set(Calendar.YEAR, calOldDate.get(Calendar.YEAR));
					calNow.set(Calendar.MONTH, calOldDate.get(Calendar.MONTH));
					calNow.set(Calendar.DAY_OF_MONTH, calOldDate.get(Calendar.DAY_OF_MONTH));
					
					this.roundDateToValue(calNow);
					mStartDate.setTime(calNow.getTimeInMillis());
				}	
			}
			
			if(mEndDate == null) {
				mEndDate = new Date();
			}	
			
			if(mStartDate == null) {
				mStartDate = new Date();
			}
			
			mEndDate.setTime(mStartDate.getTime() + lDurationMilliseconds);		// update end date with NEW time and NEW day
			if(mAllDay_CheckBox != null) {
				mAllDay_CheckBox.setChecked(false);								// uncheck all day checkbox
			}
		}
		updateStartDateTime();
		updateEndDateTime();
		updateDurationValue();
	}

	/**********************************************************************************************
     * initializeQuickOptionsRecurring
     *********************************************************************************************/
	private void initializeQuickOptionsRecurring() {
		// Only five types are offered; monthly and yearly map to the by-day variants.
		if(m_quickOptionsRecurring == null) {
			return;
		}
		m_quickOptionsRecurring.clear();
		m_quickOptionsRecurring.setThemeID(m_iThemeID);
		m_quickOptionsRecurring.OnOptionSelected = new QuickOptionsHorizontalBar.OptionSelectedCallback() {
			@Override
			public void onOptionSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
				onQuickOptionRecurringSelected(cOption);
			}
		};	
		
		// add the base options
		m_quickOptionsRecurring.addOption(getString(R.string.Never), RecurringHelper.RECURRENCETYPE_NEVER);
		m_quickOptionsRecurring.addOption(getString(R.string.Recur_Day), RecurringHelper.RECURRENCETYPE_DAILY);
		m_quickOptionsRecurring.addOption(getString(R.string.Recur_Week), RecurringHelper.RECURRENCETYPE_WEEKLY);
		m_quickOptionsRecurring.addOption(getString(R.string.Recur_Monthly), RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY);
		m_quickOptionsRecurring.addOption(getString(R.string.Recur_Yearly), RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY);		
	}
	
	/**********************************************************************************************
     * updateQuickOptionsRecurringValue
     *********************************************************************************************/
	private void updateQuickOptionsRecurringValue() {
		if(m_quickOptionsRecurring == null || m_cSpinnerRecurrenceType == null || m_cRecurrenceTypes == null) {
			return;
		}
		
		int iID = (int)m_cRecurrenceTypes[m_cSpinnerRecurrenceType.getSelectedItemPosition()].m_lID;
		m_quickOptionsRecurring.setSelectedValue(iID);
	}
	
	/**********************************************************************************************
     * onQuickOptionRecurringSelected
     *********************************************************************************************/
	private void onQuickOptionRecurringSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
		// Selects the type in the spinner and applies it at once rather than waiting for the
		// spinner callback.
		if(cOption == null || m_cSpinnerRecurrenceType == null) {
			return;
		}
		
		this.setRecurrenceType((int)cOption.Value);
		this.onChangeRecurrence((int)cOption.Value);
	}
	
	/**********************************************************************************************
     * initializeDuration
     *********************************************************************************************/
	private void initializeDuration() {
		// Builds the duration list for the current all-day state and rebinds the spinner. Timed
		// lists run 0 to 120 minutes plus the custom preferences and the default duration. All-day
		// lists hold seven entries whose id is i days in minutes but whose label is i+1 days,
		// since an end equal to the start shows as one day: id 1440 reads two days.
		if(mDuration_Spinner == null) {
			return;
		}
		
		ClxSimpleDateFormat sdf = new ClxSimpleDateFormat();
		mDurationOptions = new ArrayList<Utility.SpinnerItem>();
		
		long lMins = 0;
		if(!m_bAllday) {				// non all-day durations
			mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), 0), 0));
			mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), 5), 5));
			mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), 10), 10));
			mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), 15), 15));
			mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), 20), 20));
			mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), 30), 30));
			mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), 40), 40));
			mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), 45), 45));
			mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), 60), 60));
			mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), 120), 120));			
			addDuration((int)App.getPrefLong("eventsCustomDurationMinutes"));
			addDuration((int)App.getPrefLong("eventsCustomDurationMinutes2"));
			
			lMins = App.getPrefLong("defaultDuration");
		} else {						// all day duration must be minimum of a day
			for(int i = 0; i < 7; i++) {
				mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), (i+1)*24*60), i*24*60));
			}
		}

		if(lMins > 0) {
			verifyDurationOption(lMins);
		}
		
		if(isSmallEditScreen()) {
			mDurationAdapter = new Utility.UtilityArrayAdapter<Utility.SpinnerItem>(getContext(), R.layout.simple_spinner_item_small, mDurationOptions);
		} else {
			mDurationAdapter = new Utility.UtilityArrayAdapter<Utility.SpinnerItem>(getContext(), R.layout.utility_spinner_item, mDurationOptions);
		}		

		mDuration_Spinner.setAdapter(mDurationAdapter);
		mDuration_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Sets the end to the start plus the chosen minutes.
				long lMins = mDurationOptions.get(position).m_lId;
				if(mEndDate != null) {
					mEndDate.setTime(mStartDate.getTime() + lMins*60*1000);			// minutes to milliseconds
				}
				
				updateEndDateTime();
				updateQuickOptionsDurationValue();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}			
		});
		
		m_bDurationOptionsAreAllday = m_bAllday;
	}
	
	/**
	 * Weekday options with one bit each, Sunday 1 through Saturday 64, so several days combine
	 * into one mask; labels are full weekday names in the default locale.
	 */
	public static class RecurrenceDayOfWeek extends GenericOptionList.GenericOption {
		public RecurrenceDayOfWeek(int iCode, String sName) {
			super(iCode, sName);
		}
		
		public static RecurrenceDayOfWeek[] getAll(Context context) {
			RecurrenceDayOfWeek[] aAll = new RecurrenceDayOfWeek[7];
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
			
			// SU
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);			
			aAll[0] = new RecurrenceDayOfWeek(1, dayFormat.format(calendar.getTime()));

			// MO
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);			
			aAll[1] = new RecurrenceDayOfWeek(2, dayFormat.format(calendar.getTime()));

			// TU
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);			
			aAll[2] = new RecurrenceDayOfWeek(4, dayFormat.format(calendar.getTime()));

			// WE
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);			
			aAll[3] = new RecurrenceDayOfWeek(8, dayFormat.format(calendar.getTime()));

			// TH
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);			
			aAll[4] = new RecurrenceDayOfWeek(16, dayFormat.format(calendar.getTime()));

			// FR
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);			
			aAll[5] = new RecurrenceDayOfWeek(32, dayFormat.format(calendar.getTime()));

			// SA
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);			
			aAll[6] = new RecurrenceDayOfWeek(64, dayFormat.format(calendar.getTime()));
			
			return aAll;
		}
	}
	
	/**
	  * Makes sure the given duration is in the duration list, inserting it in sorted order.
	  */
	private void verifyDurationOption(final long lDurationValue) {
		// Inserts before the first larger value, so 90 goes between 60 and 120 in the timed list;
		// an existing value is left alone.
		boolean bFound = false;
		int size = mDurationOptions.size();
		Utility.SpinnerItem durationSpinnerItem;
		ClxSimpleDateFormat dfD = new ClxSimpleDateFormat();
		int i = 0;
		
		for (i = 0; i < size; ++i) {
			durationSpinnerItem = mDurationOptions.get(i);
			
			// If this duration is already in our list then do nothing
			if (durationSpinnerItem.m_lId == lDurationValue) {
				bFound = true;
				break;
			}
			
			// If we get to an item that will come after our 
			// duration then stop here and insert before it.
			if (durationSpinnerItem.m_lId > lDurationValue) {
				break;
			}
		}

		if (bFound == false) {
			// We need to find the correct place to put our new item. The
			// list is by time duration, so they should be sorted.
			mDurationOptions.add(i, new Utility.SpinnerItem(dfD.getDuration(getContext(), (int)lDurationValue), (int)lDurationValue));
		}
	}
	
	/**
	  * updateDurationValue() - This is called when the user manually changes a date and requires
	  *                         that the duration entry be adjusted accordingly.
	  */
	private void updateDurationValue() {
		if (mDuration_Spinner != null && mStartDate != null && mEndDate != null) {
			long lDuration = 0;
			
			// If the duration options and allday status are not in sync, reinitialize duration
			if (m_bDurationOptionsAreAllday != m_bAllday) initializeDuration();

			// Calc the duration in minutes
			lDuration = (mEndDate.getTime() - mStartDate.getTime()) / 60000;
			
			// For allday events, round the duration down to whole days.
			if (m_bAllday) {
				// All-day lengths round down to whole days: 1500 minutes becomes 1440.
				long lRemainder = lDuration % 1440;
				if (lRemainder != 0) {
					lDuration -= lRemainder;
				}
			}
			
			if (!mDuration_Spinner.setSelectionByID(lDuration)) {
				// The value wasn't found in the list, so add our own entry for it.
				verifyDurationOption(lDuration);
				
				// Now if we can find it, select it.
				mDuration_Spinner.setSelectionByID(lDuration);
			}
		}
	}
	
	/**
	  * Sets up the more button and the always show more checkbox.
	  */
	private void initializeMore() {
		// The button and the checkbox both save eventShowMoreByDefault and re-apply m_bShowMore;
		// the checkbox scrolls itself back into view after the relayout, except while loading.
		if (m_buttonMore == null || m_checkAlwaysShowMore == null) return;
		
		m_buttonMore.setShowMore(App.getPrefBool("eventShowMoreByDefault"));
		m_buttonMore.setAlwaysShowMore(App.getPrefBool("eventShowMoreByDefault"));
		m_checkAlwaysShowMore.setChecked(App.getPrefBool("eventShowMoreByDefault"));
		
		m_buttonMore.setListener(new MoreButton.MoreButtonListener() {
			@Override
			public void onShowMore(boolean bShowMore) {
				clearFocus();
				showMore(bShowMore);
			}
			
			@Override
			public void onAlwaysShowMore(boolean bAlwaysShowMore) {
				App.setPrefBool("eventShowMoreByDefault", bAlwaysShowMore);
				
				clearFocus();
				showMore(m_bShowMore);
			}
		});
		
		m_checkAlwaysShowMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton aButton, boolean bIsChecked) {
				App.setPrefBool("eventShowMoreByDefault", bIsChecked);
				
				clearFocus();
				showMore(m_bShowMore);
				
				if (m_bLoading == false) {
					m_handler.post(new Runnable() {
						public void run() {
							// Keep the checkbox on screen after the layout changes
							m_checkAlwaysShowMore.getParent().requestChildFocus(m_checkAlwaysShowMore, m_checkAlwaysShowMore);
						}
					});
				}
			}
		});
	
	}
	
	/**
	  * Shows or hides the extra cards.
	  */
	private void showMore(boolean bShow) {
		// The hidden cards are contacts, the two misc cards and the checkbox card; the zone row is
		// rechecked because it also depends on this state.
		if (m_buttonMore == null) return;
		
		m_bShowMore = bShow;
		
		findViewById(R.id.cardLayoutContacts).setVisibility        (bShow? View.VISIBLE : View.GONE);
		findViewById(R.id.cardLayoutMisc1).setVisibility           (bShow? View.VISIBLE : View.GONE);
		findViewById(R.id.cardLayoutMisc2).setVisibility           (bShow? View.VISIBLE : View.GONE);
		findViewById(R.id.cardLayoutAlwaysShowMore).setVisibility  (bShow? View.VISIBLE : View.GONE);
		showHideTimeZone();
		
		// Hide the more button only if show more by default is enabled and more is shown
		findViewById(R.id.buttonMore).setVisibility  ((App.getPrefBool("eventShowMoreByDefault") && bShow)? View.GONE : View.VISIBLE);
	}

	/**
	  * Called when the completed checkbox changes.
	  */
	private void onCompleted(boolean bComplete) {
		// Only a change to completed prompts: with completion codes supported a code is asked
		// first; otherwise the completion dialog preference decides whether onComplete runs now.
		if (bComplete == true && m_bCompleted == false) {
			if (App.isCompletionCodeSupported()) {
				onCompleteCodePrompt();
			} else if (App.getPrefBool("historyUseCompletionDialog")) {
				onComplete(null);
			}
		}
	}
	
	/**
	 * Asks for a completion code and then completes the event.
	 */
	private void onCompleteCodePrompt() {
		final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface aDialog) {
				if (dlg.isOK()) {
					onComplete(dlg.getCompletionCode());
				}
			}
		});

		dlg.show();
	}
	
	/**
	  * This will create a new history record and will modify the event to match the record.
	  */
	protected void onComplete(String sCompletionCode) {
		// Flips m_bCompleted when it differs from the checkbox. With the history dialog preference
		// on, the dialog completes the event and returns the master id to use, or the checkbox is
		// reverted when it reports false; otherwise App.completeEvent runs directly and a returned
		// history id replaces the ids.
		Log.d("EventActivity", "onComplete()");
		if (m_bCompleted != m_checkCompleted.isChecked()) {
			m_bCompleted = !m_bCompleted;
			
			if (App.DB != null) {
				if (m_bCompleted && App.getPrefBool("historyUseCompletionDialog")) {
					HistoryMiniDialog.showDialogForEvent(getContext(), mMasterId, m_lRecordID, sCompletionCode, new HistoryMiniDialog.HistoryMiniDialogCompleted() {
						@Override
						public void onCompleted(boolean bHideHistoryDialog, long lMasterId) {
							if (bHideHistoryDialog) {
								mMasterId = lMasterId;
								m_lRecordID = App.DB.getInternalEventId(mMasterId);
								onCompleteDone();
							} else {
								m_bCompleted = !m_bCompleted;
								m_checkCompleted.setChecked(m_bCompleted);
							}
						}
					}, 2L);
				} else {
					long lHistoryID = App.completeEvent(getContext(), mMasterId, m_lRecordID, m_bCompleted, sCompletionCode);
					if (lHistoryID != 0 && lHistoryID != m_lRecordID) {
						mMasterId 	= lHistoryID;
						m_lRecordID = App.DB.getInternalEventId(mMasterId);
					}
					onCompleteDone();
				}
			}
		}
	}
	
	/**
	  * Offers to pick a new default timezone.
	  */
	private void showEditTimezoneChangedPrompt() {
		// Offers the phone zone, stored as an empty value that verifyRRuleTZ treats as unset, or
		// any listed zone as eventDefaultTimezone, then forces both zones to the new default. The
		// prompt flag is cleared at once so the prompt appears only once.
		Log.d("EventActivity", "showEditTimezoneChangedPrompt()");
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle(R.string.app_name);
		alert.setMessage(getString(R.string.defaultTimezoneChangedSelectNewDefaultPrompt1) + "\n\n" + getString(R.string.defaultTimezoneChangedSelectNewDefaultPrompt2));
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		    	TimeZoneEntry aAllTZ[] = TimeZoneEntry.getAll(getContext());
		  	 	
		    	final ArrayList<GenericOptionList.GenericOption> aTimezoneOptions = new ArrayList<GenericOptionList.GenericOption>();
		    	aTimezoneOptions.add(new GenericOptionList.GenericOption(-1, getString(R.string.use_phone_timezone), ""));
		    	for (TimeZoneEntry cCurrentTimeZoneEntry : aAllTZ) {
		    		aTimezoneOptions.add(new GenericOptionList.GenericOption(0, cCurrentTimeZoneEntry.m_sDisplayName, cCurrentTimeZoneEntry.m_sTimeZoneID));
		    	}

				showGenericSelection(aTimezoneOptions, null, false, new BaseActivity.SelectionDlgCallback() {
					@Override
					public void onResult(ArrayList<Object> aAnswers, boolean[] aChecked, int iIndex) {
						if (aAnswers != null && aAnswers.size() > 0) {
							App.setPrefStr("eventDefaultTimezone", (String)((GenericOptionList.GenericOption)aAnswers.get(0)).m_oObject);
							verifyRRuleTZ(true);
						}
					}

					@Override
					public void onCancel() {
					}
				});
			}
		});
		alert.setNegativeButton(R.string.No, null);
		alert.show();

		// Only prompt once.
		App.setPrefBool("eventShowEditTimezoneChanged", false);
	}

	/**
	 * Adds a duration to the quick options bar.
	 * 
	 * @param iQuickOptionDurationMinutes
	 */	
	private void addQuickOptionDuration(int iQuickOptionDurationMinutes) {
		// Zero or negative minutes are ignored, so an unset custom duration adds nothing.
		if (iQuickOptionDurationMinutes <= 0) return;

		String sAllday = "";
		
		sAllday = Utility.getDuration(getContext(), iQuickOptionDurationMinutes, true);
		m_quickOptionsDuration.addOption(sAllday, iQuickOptionDurationMinutes, null, true);
	}	
	
	/**
	  * Adds a duration to the duration list, keeping it sorted.
	  * @param iQuickOptionDurationMinutes
	  */
	private void addDuration(int iQuickOptionDurationMinutes) {
		// Inserts before the first larger value or appends; a duplicate, or a value of zero or
		// less, adds nothing.
		if (iQuickOptionDurationMinutes <= 0) return;
		Utility.SpinnerItem durationSpinnerItem;
		int size = mDurationOptions.size();
		int iInsertHere = -1;
		String sDuration = "";
		
		// Walk the list and find the correct place to put 
		// our new element in the list to keep things sorted.
		for (int i = 0; i < size; ++i) {
			durationSpinnerItem = mDurationOptions.get(i);
			
			// If we already have that value exist then we are done
			if (durationSpinnerItem.m_lId == iQuickOptionDurationMinutes) return;
			
			// Where will we put ourselves in the list
			if (durationSpinnerItem.m_lId > iQuickOptionDurationMinutes && iInsertHere == -1) iInsertHere = i;
		}

		ClxSimpleDateFormat dfDT = new ClxSimpleDateFormat();
		sDuration = dfDT.getDuration(getContext(), iQuickOptionDurationMinutes);
		if (iInsertHere >= 0) mDurationOptions.add(iInsertHere, new Utility.SpinnerItem(sDuration, iQuickOptionDurationMinutes));
		else this.mDurationOptions.add(new Utility.SpinnerItem(sDuration, iQuickOptionDurationMinutes));
	}
	
	/**
	  * Remembers the record the attachment is being added to.
	  */
	@Override
	protected void onAddingAttachment() {
		// Stores the master id as the AttachmentRecordID local setting while an attachment is
		// being added.
		super.onAddingAttachment();
		App.setLocalSetting(getContext(), "AttachmentRecordID", mMasterId);
	}
	
	/**
	  * Takes a quick option start time state value and returns the day of the week it represents.
	  * @param iQuickOptionStartTime
	  * @return Day of the week, or zero if the state value is not a day of the week.
	  */
	private int quickOptionStartTimeToDayOfWeek(int iQuickOptionStartTime) {
		// Zero for today, tomorrow or any unknown value.
		int iReturn = 0;
		
		switch (iQuickOptionStartTime) {
		case QUICK_OPTION_STARTTIME_MONDAY:
			iReturn = Calendar.MONDAY;
			break;
		case QUICK_OPTION_STARTTIME_TUESDAY:
			iReturn = Calendar.TUESDAY;
			break;
		case QUICK_OPTION_STARTTIME_WEDNESDAY:
			iReturn = Calendar.WEDNESDAY;
			break;
		case QUICK_OPTION_STARTTIME_THURSDAY:
			iReturn = Calendar.THURSDAY;
			break;
		case QUICK_OPTION_STARTTIME_FRIDAY:
			iReturn = Calendar.FRIDAY;
			break;
		default:
			iReturn = 0;
			break;
		}
		
		return iReturn;
	}
	
	/**
	  * Takes a day of the week and returns the quick option start time state value it represents.
	  * @param iDayOfWeek - Refer to Calendar.MONDAY, etc...
	  * @return The state value, or zero if the day has none.
	  */
	private int dayOfWeekToQuickOptionStartTime(int iDayOfWeek) {
		int iReturn = 0;
		
		switch (iDayOfWeek) {
		case Calendar.MONDAY:
			iReturn = QUICK_OPTION_STARTTIME_MONDAY;
			break;
		case Calendar.TUESDAY:
			iReturn = QUICK_OPTION_STARTTIME_TUESDAY;
			break;
		case Calendar.WEDNESDAY:
			iReturn = QUICK_OPTION_STARTTIME_WEDNESDAY;
			break;
		case Calendar.THURSDAY:
			iReturn = QUICK_OPTION_STARTTIME_THURSDAY;
			break;
		case Calendar.FRIDAY:
			iReturn = QUICK_OPTION_STARTTIME_FRIDAY;
			break;
		default:
			iReturn = 0;
			break;
		}
		
		return iReturn;
	}	
	
	private void onCompleteDone() {
	}
	
	private void restoreActivity() {
	}
	
	@Override
	public long getAddDate() {
		return 0;
	}
	
	/***************************************************************
	 * ID of the selected Activity Type
	 **************************************************************/
	public static class ActivityTypeSpinnerItem extends Utility.SpinnerItem {
		public ActivityTypeSpinnerItem(String sName, long lId) {
			super(sName, lId);
		}
		
		/**
		 * Names and ids of the activity types for the current UI mode, sorted by name.
		 */
		public static ActivityTypeSpinnerItem[] getAll(Context context) {
			ArrayList<ActivityTypeSpinnerItem> alAll = new ArrayList<ActivityTypeSpinnerItem>();
			ArrayList<String> alWhere = new ArrayList<String>();
			String sOrderBy = "name" + " ASC";
			String sNameRes = "name";

			alWhere.add(Integer.toString(App.getUIMode()));
			Cursor cur = ActivityTypes.Instance.getRecords(
					new String[] {
							sNameRes,
							"_id"
							},
					"uiMode" + "=?",
					alWhere.toArray(new String[alWhere.size()]), 
					sOrderBy);
			
			if (cur != null) {
				boolean bRow = cur.moveToFirst();
				while (bRow == true) {
					alAll.add(new ActivityTypeSpinnerItem(cur.getString(0), cur.getLong(1)));
					bRow = cur.moveToNext();
				}
				cur.close();
			}
			
			return alAll.toArray(new ActivityTypeSpinnerItem[alAll.size()]);
		}
	}
	
	/**
	 * setDialogId must run before onDateSet with both dates set: it records which date is edited
	 * and the current start-to-end gap. Moving the start keeps that gap, and moving the end before
	 * the start pulls the start back by it.
	 */
	class StcDateSetListener implements DatePickerDialog.OnDateSetListener {
		private int mDialogId = 0;
		private long mDateDelta = 0;
		
		public void setDialogId(int iDialogId) { 
			mDialogId = iDialogId; 
			
			// Keep track of the difference between start and end date so we can keep them in sync
			mDateDelta = mEndDate.getTime() - mStartDate.getTime(); 
		}
		
		@Override
		public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
			Calendar cal = null;
			
			switch (mDialogId) {
			case START_DATE_DIALOG_ID:
				mStartDate.setYear(year - 1900);
				mStartDate.setMonth(monthOfYear);
				mStartDate.setDate(dayOfMonth);			
				updateStartDateTime();
				
				// If their was a difference between start and end dates then
				// adjust the end to keep the same difference
				if (mDateDelta > 0) {
					mEndDate.setTime(mStartDate.getTime() + mDateDelta);
					updateEndDateTime();
				}
				break;
			case END_DATE_DIALOG_ID:
				mEndDate.setYear(year - 1900);
				mEndDate.setMonth(monthOfYear);
				mEndDate.setDate(dayOfMonth);
				
				// Adjust start date if it is now after end date
				if (mEndDate.getTime() < mStartDate.getTime()) {
					mStartDate.setTime(mEndDate.getTime() - mDateDelta);
					updateStartDateTime();
				}
				updateEndDateTime();
				
				break;
				
			// The recurrence end is stored as UTC midnight of the picked day.
			case RECURRENCE_ENDDATE_DIALOG_ID:
				cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				m_lRecurrenceEndDate = cal.getTimeInMillis();
				updateRecurrenceEndTime(getRecurrenceType());
				m_cRadioRecurrenceEndDate.setChecked(true);		
				break;
			}			
			
			// Now that we have adjusted things, lets get the new difference that we 
			// will track when the user adjusts the dates instead of start and end times.
			mDateDelta = mEndDate.getTime() - mStartDate.getTime();
		}		
	}
	
	/**
	 * Same gap rule for times, except that moving an all-day start leaves the end alone.
	 */
	class StcTimeSetListener implements TimePickerDialog.OnTimeSetListener {
		private int mDialogId = 0;
		private long mDateDelta = 0;
		
		public void setDialogId(int iDialogId) { 
			mDialogId = iDialogId; 
			
			// Keep track of the difference between start and end date so we can keep them in sync
			mDateDelta = mEndDate.getTime() - mStartDate.getTime(); 
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			switch (mDialogId) {
			case START_TIME_DIALOG_ID:
				mStartDate.setHours(hourOfDay);
				mStartDate.setMinutes(minute);
				updateStartDateTime();
				
				// If their was a difference between start and end dates then
				// adjust the end to keep the same difference
				if (mDateDelta > 0 && m_bAllday == false) {
					mEndDate.setTime(mStartDate.getTime() + mDateDelta);
					updateEndDateTime();
				}				
				break;
				
			case END_TIME_DIALOG_ID:
				mEndDate.setHours(hourOfDay);
				mEndDate.setMinutes(minute);
				
				// Adjust start date if it is now after end date
				if (mEndDate.getTime() < mStartDate.getTime()) {
					mStartDate.setTime(mEndDate.getTime() - mDateDelta);
					updateStartDateTime();
				}
				updateEndDateTime();
				break;
			}

			// Now that we have adjusted things, lets get the new difference that we 
			// will track when the user adjusts the dates instead of start and end times.
			mDateDelta = mEndDate.getTime() - mStartDate.getTime();
		}		
	}
	
	/**
	 * 2 is the event type this class also uses for attachments, category sync checks and user
	 * change notices.
	 */
	@Override
	protected int getRecordType() {
		return 2;
	}
	
	/**
	 * Return true if this entry supports save and send.
	 * 
	 * @return
	 */
	@Override
	protected boolean hasSaveAndSend() {
		return true;
	}
} // public class EventActivity extends BaseEditActivity implements OnCheckedChangeListener
