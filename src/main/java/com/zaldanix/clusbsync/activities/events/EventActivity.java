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

public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener 
{
    private static final String TAG = "EventActivity";
    
    public static final String INTENTEXTRA_ALLDAY = "extraAllday";
    public static final String EXTRA_HOUR_START = "extraHourStart";
    public static final String EXTRA_STARTTIME = "extraStartTime";
    public static final String EXTRA_IMPORTED_FROM_VCAL = "importedFromVCal"; 

    
    // Dialog ids:
    public static final int START_DATE_DIALOG_ID         = 1;
    public static final int START_TIME_DIALOG_ID         = 2; 
    public static final int END_DATE_DIALOG_ID           = 3; 
    public static final int END_TIME_DIALOG_ID           = 4;
    public static final int RECURRENCE_ENDDATE_DIALOG_ID = 5;
    public static final int RECURRENCE_DAYSOFWEEK_DIALOG_ID = 6;
    public static final int START_END_DATETIME_DIALOG_ID = 7;
    public static final int RECURRING_EDIT_PROMPT_DIALOG_ID = 8;
    public static final int DIALOG_CUSTOM_ALARM = 9;
    public static final int ALARM_DATETIME_DIALOG_ID = 10;
    public static final int START_END_DATE_DIALOG_ID	 = 11;
    
    // Edit types
    private static final int EDITTYPE_UNKNOWN          = 0;
    private static final int EDITTYPE_RECORD           = 1;
    private static final int EDITTYPE_INSTANCE         = 2;
    private static final int EDITTYPE_ALLINSTANCES     = 3;
    private static final int EDITTYPE_FUTUREINSTANCES  = 4;
    
    // Quick Option ids
    private static final int QUICK_OPTION_STARTTIME_TODAY   = 1;
    private static final int QUICK_OPTION_STARTTIME_TOMORROW    = 2;
    private static final int QUICK_OPTION_STARTTIME_MONDAY      = 3;
    private static final int QUICK_OPTION_STARTTIME_TUESDAY     = 4;
    private static final int QUICK_OPTION_STARTTIME_WEDNESDAY   = 5;
    private static final int QUICK_OPTION_STARTTIME_THURSDAY    = 6;
    private static final int QUICK_OPTION_STARTTIME_FRIDAY      = 7;

    /**
     * These two modes choose between an alarm set as minutes before the start and an alarm set at
     * a fixed date and time.
     */
    public static final int ALARM_MODE_MINUTES  = 0;
    public static final int ALARM_MODE_DATETIME = 1;

    public static class RecurrenceType extends GenericOptionList.GenericOption
    {
        public RecurrenceType(int iValue, String sName)
        {
            super(iValue, sName);
        }
        
        public static RecurrenceType[] getAll(Context context)
        {
            // Each entry's position in the array equals its value, and 0 means no recurrence. A
            // new array with names localized through the given context is built on every call.
            RecurrenceType[] listReminders = new RecurrenceType[] {
                    new RecurrenceType(0, context.getString(R.string.Never)),
                    new RecurrenceType(1, context.getString(R.string.Recur_Day)),
                    new RecurrenceType(2, context.getString(R.string.Recur_Week)),
                    new RecurrenceType(3, context.getString(R.string.Recur_MonthByDay)),
                    new RecurrenceType(4, context.getString(R.string.Recur_MonthByDate)),
                    new RecurrenceType(5, context.getString(R.string.Recur_YearByDay)),
                    new RecurrenceType(6, context.getString(R.string.Recur_YearByDate))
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

    private long m_lAndroidId = - 1;
    private String m_sSubject = null;
    private long m_lParentId  = 0;
    private boolean m_bIsCustomRecurring = false;
    private String m_sRRuleTZ = null;
    private String m_sEventTZ = null;

    private boolean m_bAllday = false;
    boolean         m_b24Hour = false;
    
    private long    m_lStartDate = 0;
    private int     m_iRecordType = 2;
     
    private String  m_sEmoji = null;
    
    public Date mStartDate = null;
    public Date mEndDate = null;

    private long mSourceDisplayDay_mSec = 0;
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
    private long              m_lOriginalStartDate    = 0;
    private long              m_lLastTimedStartDate   = 0;
    
    private ButtonSpinner           mDuration_Spinner = null;
	private Utility.UtilityArrayAdapter<Utility.SpinnerItem>  mDurationAdapter = null;
    
    private ArrayList<Utility.SpinnerItem> mDurationOptions = null;
    private boolean                m_bDurationOptionsAreAllday = false;
    
    private long              m_lInstanceDateOnOpen   = 0;
    
    private CheckBox          mAllDay_CheckBox       = null;
    private CheckBox 		  m_checkCompleted;
    private CheckBox m_checkLocalTime = null;

    // Local time settings
    private boolean           m_bLocalTimeAutomatic  = true;
    private boolean           m_bOldLocalTime;
    private boolean           m_bLocalTimeChanged = false;
    private int               m_iOldLocalTime;
    private ButtonSpinner     mAlarmsPopUpMenu       = null;
    private Utility.UtilityArrayAdapter<AlarmOption>  mAlarmsAdapter         = null;
    private ArrayList<AlarmOption> mAlarmOptions = null;
    
    // Recurrence rule, exception dates and custom dates
    private String                mRRule                 = null;
    private String                mExceptionsStr         = null;
    private String                mCustomDatesStr        = null;
    
    private RecurrenceType[]        m_cRecurrenceTypes = null;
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

    private CheckBox          m_cCheckSendInvite       = null;

    private ImageView          m_imageAddContact     = null;
    private ButtonSpinner     m_cSpinnerActivityType = null;
    
    // Quick day/week day options:
    private QuickOptionsHorizontalBar m_quickOptionsStartTime          = null;
    private QuickOptionsHorizontalBar m_quickOptionsDuration           = null;
    private QuickOptionsHorizontalBar m_quickOptionsAlarmMinutes       = null;
    private QuickOptionsHorizontalBar m_quickOptionsAlarmDateTime      = null;
    private QuickOptionsHorizontalBar m_quickOptionsRecurring          = null;
    
    private Uri               m_uriAlarmSound        = null;
    
    private long              m_lRecurrenceEndDate   = 0;
    private int               m_iTimeZonePos         = 0;

    private boolean           m_bFinishing           = false;
    // Which type of edit is this? Unknown, record, instance, all instances, future instances
    private int               m_iEditType            = EDITTYPE_UNKNOWN;
 
    private int               m_iDateDialogId        = 0;
    private long              m_lLastAlarmMins       = -1;
    private long              m_lAlarmMins           = -1;
    
    protected int             m_iAlarmMode           = ALARM_MODE_MINUTES;
    protected boolean         m_bIsVCal              = false;
    /**
     * This holds the current time in the default time zone from the moment the activity object is
     * constructed.
     */
    protected Calendar        m_calAlarmTime         = Calendar.getInstance();
    protected boolean         m_bAlarmDateTimeSet    = false;
    
    private LocationPickerDialog.LocationInfo      m_cLocation = new LocationPickerDialog.LocationInfo();

    private ActivityTypeHelper.FormatType        m_FormatTypeOriginal = ActivityTypeHelper.FormatType.None; // Original format when loading record 
    
    private MoreButton m_buttonMore = null;
    private CheckBox m_checkAlwaysShowMore = null;
    private boolean m_bShowMore = false;

    /**
     * This is true while a record is being loaded into the fields.
     */
    boolean                   m_bLoading             = false; // Set true while loading
    
    // Owner
    private ButtonSpinner m_cSpinnerOwner = null;
    private LinearLayout m_layoutOwner = null;

    private boolean m_bCompleted = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
        // Every later step, including the shortcut lookup, goes through App.DB. Without a database
        // the activity closes before any view is built.
        if ( App.DB == null )
        {
            Log.d(TAG, "onCreate() failed, invalid db");
            finish();
            return;
        } // if ( App.DB == null )
        
        // This starts false on every creation and is switched on only by EXTRA_IMPORTED_FROM_VCAL.
        m_bIsVCal          = false;    // We set this later
        
        m_bUseSideMenu  = false;
        
        Intent intent = getIntent();
        String action = intent.getAction();
        
        // The 24-hour preference is read once at creation and is not refreshed while the activity
        // stays open.
        m_b24Hour = App.is24Hour(true, getContext());
        
        // This is set whenever the activity is recreated from saved state. restoreActivity() still
        // runs afterwards in either case.
        if ( savedInstanceState != null )
            m_iResultCode = -11;
        
        if ( intent != null )
        {
            // If another activity wants us to open with a specific day's date they
            //  can provide a display day
            mSourceDisplayDay_mSec = intent.getLongExtra("displayDay", 0);
        } // if ( intent != null )
        
        if ( Intent.ACTION_EDIT.equals(action) && intent != null )
        {
            Uri uri = intent.getData();
            if ( uri != null )
            {
                try
                {
                    // A last path segment that is not a number is only logged. The activity goes
                    // on with whatever value m_lRecordID already had.
                    m_lRecordID = Long.parseLong(uri.getLastPathSegment());
                }
                catch(NumberFormatException e)
                {
                    Log.e(TAG, "onCreate() parsing record id", e);
                }
            } // if ( uri != null )
            
            // A value of 0, or no extra at all, skips the shortcut lookup and keeps the id taken
            // from the URI.
            long lDisplayDay = intent.getLongExtra("extraShortcutDisplayDay", 0);
            if ( lDisplayDay != 0 )
            {
                mMasterId = m_lRecordID;
                // The id parsed from the URI is treated as the master record here and swapped for
                // the internal event id of the shortcut's display day, so mMasterId has to be
                // assigned before m_lRecordID is overwritten. A result of 0 means no matching
                // event exists, and the activity closes.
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
            // A record id of -1 marks a new event rather than an existing record.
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
        
        // This is reached only for edit and insert actions, because an unknown action has already
        // returned. The flag is reset to false above and turned on only when the extra is present.
        if ( intent.getBooleanExtra(EXTRA_IMPORTED_FROM_VCAL, false) )
            m_bIsVCal = true;
        
        // Android rejects window features requested after content is added, so this call stays
        // ahead of initializeView().
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initializeView();
        
        // Do this even with savedInstanceState data:
        restoreActivity();
    } // protected void onCreate(Bundle savedInstanceState)
    

    /**
     * This is one entry in the alarm pop-up list, pairing a display name with its minutes before
     * the start.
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
        
        /**
         * The list adapter shows an option through toString(). An option made with the no-argument
         * constructor returns null here until Name is set.
         */
        @Override
        public String toString()
        {
            return Name;
        }
    } // private class AlarmOption

} // public class EventActivity extends BaseEditActivity implements OnCheckedChangeListener
