package com.zaldanix.clusbsync.activities.events;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.activities.settings.AlarmOptionsActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;
import com.zaldanix.clusbsync.helpers.Utility;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener
{
    /**
     * -1 until a master record is known. It is used for the result extras and the invite.
     */
    public    long               mMasterId                                = -1;
    private   long               m_lParentId                              = 0;
    private   boolean            m_bIsCustomRecurring                     = false;
    
    private   String             m_sRRuleTZ                               = null;
    private   String             m_sEventTZ                               = null;
    private   boolean            m_bAllday                                = false;
    public    Date               mStartDate                               = null;
    public    Date               mEndDate                                 = null;
    
    // Formats dates in UTC, used for the recurrence end date.
    private   ClxSimpleDateFormat mEventDateFormatUTC                     = null;
    
    private   long               m_lInstanceDateOnOpen                    = 0;
    
    // Recurring Stuff
    private Utility.UtilityArrayAdapter<AlarmOption> mAlarmsAdapter        = null;
    private ArrayList<AlarmOption>                   mAlarmOptions         = null;
    
    private String                     mRRule             = null;
    private String                     mExceptionsStr     = null;
    private String                     mCustomDatesStr    = null;
    private RecurrenceDayOfWeek[]      m_cRecurrenceDaysOfWeek = null;
    
    private ButtonSpinner              m_cSpinnerRecurrenceType = null;
    private RadioButton                m_cRadioRecurrenceEndNever = null;
    private RadioButton                m_cRadioRecurrenceEndDate = null;
    private EditText                   m_cEditInterval  = null;
    private LinearLayout               m_cLinearLayoutInterval = null;
    private LinearLayout               m_cLinearLayoutRecurrenceEnd = null;
    private LinearLayout               m_cLinearLayoutRecurrenceDayOfWeek = null;
    private Button                     m_cButtonRecurrenceEndDate = null;
    private TextView                   m_cTextInterval  = null;
    private Button                     m_cButtonRecurrenceDayOfWeek = null;
    private ButtonSpinner              m_cSpinnerTimeZone = null;
    private ButtonSpinner              m_cSpinnerRecurrenceWeekNumber = null;
    private CheckBox                   m_cCheckSendInvite = null;
    
    /**
     * 0 means no end date chosen yet. loadRRule may store -1 for no end.
     */
    private   long               m_lRecurrenceEndDate = 0;
    /**
     * 0 means the edit type has not been decided yet.
     */
    private   int                m_iEditType          = 0;
    
    /**
     * Used for the spinner when choosing the type of recurrence.
     */
    public static class RecurrenceType extends GenericOptionList.GenericOption
    {
        public RecurrenceType(int iID, String sLabel)
        {
            super(iID, sLabel);
        }

        /**
         * @return an array of all possible recurrence types.
         */
        public static RecurrenceType[] getAll(Context ctx)
        {
            // IDs equal the array index, and showRecurrence, updateRecurrenceEndTime and
            // validateRecurringPattern switch on these values. Type 7 (custom dates) has no entry.
            RecurrenceType[] aTypes = new RecurrenceType[7];
            
            aTypes[0] = new RecurrenceType(0, ctx.getString(R.string.Never));
            aTypes[1] = new RecurrenceType(1, ctx.getString(R.string.Recur_Day));
            aTypes[2] = new RecurrenceType(2, ctx.getString(R.string.Recur_Week));
            aTypes[3] = new RecurrenceType(3, ctx.getString(R.string.Recur_MonthByDay));
            aTypes[4] = new RecurrenceType(4, ctx.getString(R.string.Recur_MonthByDate));
            aTypes[5] = new RecurrenceType(5, ctx.getString(R.string.Recur_YearByDay));
            aTypes[6] = new RecurrenceType(6, ctx.getString(R.string.Recur_YearByDate));
                
            return aTypes;
        }
    }
    
    /**
     * Configure the controls for the type of recurrence selected.
     */
    protected void showRecurrence(int iType)
    {
        int  iShowInterval         = 0;
        int  iShowEnd              = 0;
        int  iShowDayOfWeek        = 0;
        int  iShowWeekNumber       = 0;
        View vView                 = null;
        
        // Day-of-week choice is shown only for weekly. Week number is shown only for the by-day
        // monthly and yearly types.
        switch (iType)
        {
        case 0:  // None
            iShowInterval = 0;
            iShowEnd      = 0;
            iShowDayOfWeek = 0;
            break;
        case 1:  // Daily
            iShowInterval = 1;
            iShowEnd      = 1;
            iShowDayOfWeek = 0;
            break;
        case 2:  // Weekly
            iShowInterval = 1;
            iShowEnd      = 1;
            iShowDayOfWeek = 1;
            break;
        case 3:  // Monthly (By Day)
        case 5:  // Yearly (By Day)
            iShowInterval = 1;
            iShowEnd      = 1;
            iShowWeekNumber = 1;
            break;
        case 4:  // Monthly (By Date)
        case 6:  // Yearly (By Date)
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
        // Defaults the interval to 1 and the end to "never" if the user has not set them. This
        // runs before the end date is computed and the rows are shown.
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
        if (iRecurrenceType != 0)
        {
            Calendar   cTemp  = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar   cDate  = Calendar.getInstance();
            long       lTime  = 0;
            
            if (mEndDate == null)
                mEndDate = new Date();
            
            cDate.setTime(mEndDate);
            
            // Copies the local year, month and day into a UTC calendar. For example, an end of 15
            // March 14:00 local becomes 15 March 00:00 UTC.
            cTemp.set(cDate.get(Calendar.YEAR),
                       cDate.get(Calendar.MONTH),
                       cDate.get(Calendar.DATE),
                       0, 
                       0,
                       0);
            
            cTemp.set(Calendar.MILLISECOND, 0);
            
            lTime = cTemp.getTimeInMillis();
            
            // Recomputes the end only when none is set yet, or when it falls before the event's
            // end day. The end day is the local calendar date of mEndDate taken as midnight UTC,
            // so the comparison ignores time of day. A stored -1 (no end) also passes this test,
            // so a default end date is computed even while the "never" radio stays checked.
            if (m_lRecurrenceEndDate == 0 || m_lRecurrenceEndDate < lTime)
            {
                m_lRecurrenceEndDate = Utility.DateToGMT(mEndDate.getTime());
                
                if (iRecurrenceType == 0)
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
                
                // Default span after the event's end day: daily adds 7 days, weekly 1 month,
                // monthly 1 year, yearly 5 years. For example, a weekly event ending 15 March gets
                // 15 April 00:00 UTC.
                switch (iRecurrenceType)
                {
                case 1:  // Recur_Day:
                    cTemp.add(Calendar.DAY_OF_MONTH, 7);
                    break;
                case 2:  // Recur_Week:
                    cTemp.add(Calendar.MONTH, 1);
                    break;
                case 3:  // Recur_MonthByDay:
                case 4:  // Recur_MonthByDate:
                    cTemp.add(Calendar.YEAR, 1);
                    break;
                case 5:  // Recur_YearByDay:
                case 6:  // Recur_YearByDate:
                    cTemp.add(Calendar.YEAR, 5);
                    break;
                }
                
                m_lRecurrenceEndDate = cTemp.getTimeInMillis();
            }
            
            // The button shows the stored end date even when it was not recomputed. It is
            // formatted in UTC to match the midnight-UTC value.
            m_cButtonRecurrenceEndDate.setText(mEventDateFormatUTC.format(new Date(m_lRecurrenceEndDate)));
            
            switch (iRecurrenceType)
            {
            case 1:  // Recur_Day
                m_cTextInterval.setText(R.string.days);
                break;
            case 2:  // Recur_Week
                m_cTextInterval.setText(R.string.weeks);
                break;
            case 3:  // Recur_MonthByDay
            case 4:  // Recur_MonthByDate
                m_cTextInterval.setText(R.string.months);
                break;
            case 5:  // Recur_YearByDay
            case 6:  // Recur_YearByDate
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
        Calendar cStart = Calendar.getInstance();
        Calendar cEnd   = Calendar.getInstance();
        int iDOW = iTemplateDOW;
        int iDay = 0;
        
        // A template of 0 means use the days checked in the dialog. With no days checked the
        // method returns without moving anything.
        if (iDOW == 0 && m_cRecurrenceDaysOfWeek != null)
        {
            for (int i = 0; i < m_cRecurrenceDaysOfWeek.length; i++)
            {
                if (m_cRecurrenceDaysOfWeek[i].m_bChecked == true)
                    iDOW |= m_cRecurrenceDaysOfWeek[i].m_lID;
            }
        }
        
        // All-day dates are read in UTC, so the day of week matches the stored UTC day.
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
        // Each pass shifts start and end by one day together, so the event length is kept. The
        // loop ends within a week only if iDOW holds at least one bit that
        // convertCalendarDayOfWeek can return.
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
        SimpleDateFormat sdfDOW = new SimpleDateFormat("EEEE");
        Calendar         cTemp  = null;
        int              iDOW   = Calendar.SUNDAY;
        String           sDOW   = "";
        
        // Side effect: an empty rule zone is fixed to UTC here. If this runs before calculateRRule
        // or verifyRRuleTZ, non-all-day events keep UTC rather than the device or preference zone.
        if (m_sRRuleTZ == null || m_sRRuleTZ.length() == 0)
            m_sRRuleTZ = "UTC";
        
        cTemp = Calendar.getInstance(TimeZone.getTimeZone(m_sRRuleTZ));
        
        if (mStartDate != null)
        {
            cTemp.setTime(mStartDate);
            // For an all-day event whose start is not at midnight in the rule zone, the day of
            // week is read in the device zone instead.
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
                    // The start date's own day is always forced on, so it cannot stay unchecked.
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
            // With no day list or no checked day, the button shows the full day name of the start
            // date in the device zone.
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
        int iDOW = 0; 
        
        if (m_cRecurrenceDaysOfWeek != null)
        {
            // Called first so the start date's day is always included in the returned mask.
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
        RecurrenceType caType = null;
        int            iCount = m_cSpinnerRecurrenceType.getCount();
        
        // If no item has the ID, the selection stays as it was.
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
        RecurringHelper helper = null;
        
        // Leaves all controls untouched when there is no start date.
        if (mStartDate == null)
        {
            Log.d("EventActivity", "loadRRule() failed, invalid start date");
            return;
        }

        helper = new RecurringHelper(sRRule, mStartDate.getTime(), mExceptionsStr, mCustomDatesStr);

        setRecurrenceType(helper.m_iRecurrenceType);

        // Weekly
        if (helper.m_iRecurrenceType == 2)
        {
            // Weekly rules replace every day's checked and active state, so
            // m_cRecurrenceDaysOfWeek must already be built.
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
        if (helper.m_iRecurrenceType == 7)
            m_bIsCustomRecurring = true;
        else
            m_bIsCustomRecurring = false;
        
        m_cEditInterval.setText(Integer.toString(helper.m_iInterval));
        
        m_lRecurrenceEndDate = helper.m_lRecurrenceEndDate;
        
        // -1 from the helper means the pattern never ends.
        if (m_lRecurrenceEndDate == -1)
            m_cRadioRecurrenceEndNever.setChecked(true);
        else
            m_cRadioRecurrenceEndDate.setChecked(true);
        
        // Must run after the end date and radio are set, because it uses m_lRecurrenceEndDate.
        onChangeRecurrence(helper.m_iRecurrenceType);
    }
    
    /**
     * Calculate the RRULE based in the user input for the controls.
     */
    protected String calculateRRule()
    {
        String sRRule = null;
        RecurringHelper cHelper = null;
        int iRecurrenceType = 0;

        // Defaults to UTC for all-day events and to the device zone otherwise.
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
        if (iRecurrenceType != 0)
        {
            int   iInterval    = 1;
            int   iDayOfWeek  = 0;
            long  lRecurrenceEndDate = 0;
            int   iWeekOfMonth = 0;

            try
            {
                iInterval = Integer.parseInt(m_cEditInterval.getText().toString());
                // A non-numeric or below-1 interval becomes 1.
                if (iInterval < 1)
                    iInterval = 1;
            }
            catch ( NumberFormatException e )
            {
                Log.e("EventActivity", "calculateRRule()", e);
                iInterval = 1;
            }

            iDayOfWeek        = getDayOfWeek();

            // -1 means no end date.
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
            // An empty string, not null, means no recurrence.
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
        if (m_iEditType == 0)
        {
            // If this is an exception, always change just this instance.
            if (m_lParentId != mMasterId && m_lParentId != 0)
                m_iEditType = 2;
            
            // if there is no recurring pattern, skip the dialog
            if (m_iEditType == 0 && (mRRule == null || mRRule.length() == 0))
                m_iEditType = 1;
            
            // If we are on the temporary record, do not show the edit dialog.
            if (m_iEditType == 0 && m_bTempRecord == true)
                m_iEditType = 3;
            
            // The dialog is shown only when the edit type is still undecided and the rule has
            // non-blank text.
            if (m_iEditType == 0 && mRRule != null && mRRule.trim().length() > 0)
                showDialog(8);
        }
    }
    
    /**
     * Generic Alarm option used in the alarm spinner.
     */
    private static class AlarmOption
    {
        public String Name;
        public int    Minutes;
        
        public AlarmOption()
        {
            Name    = null;
            Minutes = 0;
        }
        
        public AlarmOption(String sName, int iMinutes)
        {
            Name    = sName;
            Minutes = iMinutes;
        }
        
        @Override
        public String toString()
        {
            return Name;
        }
    }

    @Override
    public void finish() 
    {
        // The invite is sent after super.finish(), and only when the result is RESULT_OK and the
        // checkbox exists and is checked.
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
        Intent intentPackage = new Intent();               
      
        m_iResultCode = iResult;
      
        // Only for a record without an ID that was saved. The ID is looked up from the master ID
        // and the instance day.
        if (m_lRecordID <= 0 && m_iResultCode == RESULT_OK)
        {
            long      lInstanceDate = m_lInstanceDateOnOpen;
            Calendar  cInstanceDate = null;

            // mStartDate must be non-null when no instance date was recorded on open.
            if (lInstanceDate == 0)
                lInstanceDate = mStartDate.getTime();
            
            // Truncates to local midnight because the lookup is by display day.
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
        Calendar cLocal    = Calendar.getInstance();
        Calendar cUTC      = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        cLocal.setTimeInMillis(lTime);
        cUTC.setTimeInMillis(lTime);

        // Returns lTime unchanged if it is already exactly 12:00:00.000 UTC, or any time with hour
        // and minute 0 in UTC. Seconds and milliseconds are not checked in the midnight case.
        if ((cUTC.get(Calendar.HOUR_OF_DAY) == 12 && cUTC.get(Calendar.MINUTE) == 0 && cUTC.get(Calendar.SECOND) == 0 && cUTC.get(Calendar.MILLISECOND) == 0) 
                ||
            (cUTC.get(Calendar.HOUR_OF_DAY) == 0 && cUTC.get(Calendar.MINUTE) == 0)
            )
            return lTime;
        
        // Keeps the local calendar date and moves it to noon UTC. For example, 14 March 23:30 in
        // UTC-5 (15 March 04:30 UTC) becomes 14 March 12:00 UTC. This set call leaves the
        // milliseconds of lTime in place.
        cUTC.set(cLocal.get(Calendar.YEAR), cLocal.get(Calendar.MONTH), cLocal.get(Calendar.DAY_OF_MONTH), 12, 0, 0);

        return cUTC.getTimeInMillis();
    }
    
    /**
     * Load the alarm options from the settings.
     */
    protected void loadAlarmValues()
    {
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
        boolean bFound = false;
        int     n      = mAlarmOptions.size();

        // Duplicates are matched by minutes, not by label. mAlarmOptions and mAlarmsAdapter must
        // already exist.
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
        RecurringHelper cHelper    = new RecurringHelper(sRRule, lStart);
        Calendar        cStart     = null;
        int             iDays      = 0;
        
        // An empty rule or a zero start or end is accepted without checks.
        if (sRRule == null || sRRule.length() == 0 || lStart == 0 || lEnd == 0)
            return true;
        
        if (bAllday)
            cStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        else
            cStart = Calendar.getInstance();

        cStart.setTimeInMillis(lStart);
        cStart.add(Calendar.DAY_OF_MONTH, 1);

        // Counts whole days after lStart that still begin before lEnd. For example, a start at
        // 10:00 and an end at 11:00 the next day gives 1, and an end at 09:00 the next day gives
        // 0.
        iDays = 0;
        while (cStart.getTimeInMillis() < lEnd)
        {
            iDays++;
            cStart.add(Calendar.DAY_OF_MONTH, 1);
        }

        // An all-day event counts its own day as well. For example, midnight to the next midnight
        // gives 1.
        if (bAllday)
            iDays++;
        
        if (cHelper.m_iInterval < 1)
            cHelper.m_iInterval = 1;
        
        // days between less than the recurrence
        switch (cHelper.m_iRecurrenceType)
        {
        case 1:  // Daily
            if (iDays > cHelper.m_iInterval)
                return false;
            break;
        case 2:  // Weekly
            if (iDays > (cHelper.m_iInterval * 7))
                return false;
            break;
        case 3:  // Monthly (By Day)
        case 4:  // Monthly (By Date)
            if (iDays > (cHelper.m_iInterval * 30))
                return false;
            break;
        case 5:  // Yearly (By Day)
        case 6:  // Yearly (By Date)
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
        String sDefaultTimeZone = App.getPrefStr("eventDefaultTimezone");
        
        // All-day events always use UTC. Otherwise the "eventDefaultTimezone" preference is used,
        // then the device zone. With bForce the existing zone is overwritten.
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
        
        // A missing adapter counts as not loaded.
        if (csAdapter == null || csAdapter.isTimeZoneListLoaded() == false)
            return false;
        
        return true;
    }
    
    protected void setTimeZone(String sTZName)
    {
        try
        {
            // An unknown ID gives GMT rather than throwing. A null name throws and falls back to
            // the device zone.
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
}
