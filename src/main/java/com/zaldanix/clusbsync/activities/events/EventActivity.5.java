package com.zaldanix.clusbsync.activities.events;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;
import com.zaldanix.clusbsync.helpers.ActivityTypeHelper;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener
{
    /** Text area to enter the subject of the event */
    private AutoCompleteTextView mSubjectEditText     = null;

    /** Text area to enter the note of the event */
    private EditText mNoteEditText             = null;

    /** Text area to enter the location of the event */
    private EditText mLocationEditText         = null;

    /**
     * This is logged as the EventID next to the internal record ID.
     */
    public long mMasterId = -1;

    private boolean     m_bIsCustomRecurring        = false;

    private String      m_sRRuleTZ                  = null;

    private String      m_sEventTZ                  = null;

    private boolean     m_bAllday                   = false;
	private int         m_iRecordType               = 2;
    private String      m_sEmoji                    = null;

    /**
     * Start and end date of the event.
     */
    public Date mStartDate = null;
    public Date mEndDate   = null;

    private ClxSimpleDateFormat mEventDateFormatUTC = null;
    private ClxSimpleDateFormat mEventDateFormat = null;
    private ClxSimpleDateFormat mEventTimeFormat = null;
    
    /**
     * The button that displays the start date of the event.
     */
    private Button              mStartDate_Button   = null;
    private Button              mStartTime_Button   = null;
    
    /**
     * The button that displays the end date of the event.
     */
    private Button              mEndDate_Button   = null;
    private Button              mEndTime_Button   = null;

    /**
     * Private check box.
     */
    private CheckBox            m_checkPrivate = null;

    /**
     * The original instance date for the event or task.
     */
    private long                m_lOriginalInstanceDate = 0;

    private CheckBox            m_checkCompleted = null;

    private CheckBox            m_checkLocalTime = null;

    /**
     * Do we set the local time automatically?
     */
    private boolean             m_bLocalTimeAutomatic = true;
    /**
     * This is reset to false at the start of every load.
     */
    private boolean             m_bLocalTimeChanged = false;

    /**
     * The pop-up menu to show the alarm options.
     */
    private ButtonSpinner       mAlarmsPopUpMenu        = null;
    private ArrayList<AlarmOption> mAlarmOptions         = null;

    /**
     * The recurrence rule of the current event.
     */
    private String              mRRule              = null;

    /**
     * The current exceptions
     */
    private String              mExceptionsStr      = null;

    /**
     * The custom dates.
     */
    private String              mCustomDatesStr      = null;
    
    /**
     * The days of the week that a recurrence repeats on.
     * Used for custom recurrence weekly.
     */
    private RecurrenceDayOfWeek[] m_cRecurrenceDaysOfWeek = null;

    /**
     * The busy status list.
     */
    private ButtonSpinner              m_cSpinnerBusyStatus    = null;
    
    private ButtonSpinner              m_cSpinnerRecurrenceWeekNumber    = null;

    /**
     * The activity Type list.
     */
    private ButtonSpinner              m_cSpinnerActivityType        = null;

    /**
     * The alarm sound.
     */
    private Uri         m_uriAlarmSound             = null;

    /**
     * The kind of edit being made.
     */
    private int         m_iEditType                 = 0;

    /**
     * The date and time that the alarm should go off.
     * Used for untimed events.
     */
    protected Calendar  m_calAlarmTime              = Calendar.getInstance();
    /**
     * When this is false, all-day events are saved with alarm minutes of -1.
     */
    protected boolean   m_bAlarmDateTimeSet         = false;
    
    /**
     * The currently selected location.
     */
    private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();

    /**
     * The original format type of the subject.
     * Used when combining the activity type into the subject.
     */
    private ActivityTypeHelper.FormatType m_FormatTypeOriginal = ActivityTypeHelper.FormatType.None;

    /**
     * True while the record is being loaded.
     */
    boolean             m_bLoading                  = false;

    /**
     * The list of owners.
     */
    private ButtonSpinner m_cSpinnerOwner = null;

    /**
     * Clears seconds and milliseconds and rounds up to the next quarter hour. For example, 10:07
     * becomes 10:15, 10:52 becomes 11:00, and 10:15 is unchanged. Calendar.add carries the change
     * into the hour and day.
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
     * Loads the record into the UI. It handles an edited template, an event copied into a
     * template, a normal event, or a new record.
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
	                    templateCursor = App.DB.getTemplate(lEventID);
	                    if (templateCursor != null && templateCursor.moveToFirst())
	                    {
	                        cursor = App.DB.templateToEvent(templateCursor);
	                    }
                    }
                    else
                    {
                        cursor = App.DB.getEvent(App.DB.getEventIdFromInternalEventId(lEventID));
                        if (cursor != null)
                        {
                            if(cursor.moveToFirst())
                            {
                                ContentValues cv = ClSqlDatabase.cursorToContentValues(cursor);

                                // Convert to template and back to event.
                                cv = App.DB.eventToTemplate(cv);
                                cv = ClSqlDatabase.JSONtoContentValues(cv.getAsString("data"));
                                // The event cursor is closed before it is replaced by one built
                                // from the template-converted values. That replacement cursor uses
                                // the field list of this record type.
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
                    
                    // Every template load, whether copied or edited, sets the edit type to 3.
                    m_iEditType = 3;
                }
                else
                {
                    cursor = App.DB.getInternalEvent(m_lRecordID);
                }

                if (cursor != null)
                {
                    if(cursor.moveToFirst())
                    {
                    	// Column 10 is read as the record type. Types 10000 to 10002 are not
                    	// edited here: the activity finishes and returns before cursorToUI runs.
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

                    cursor.close();
                    
                    // Update the name of the template.
                    if (m_bIsTemplate && templateCursor != null)
                    {
                        ((EditText) findViewById(R.id.editTextTemplateName)).setText(templateCursor.getString(1));
                    }
                }

                // The template cursor stays open until here because the template name above is
                // read from it after the event cursor has been closed.
                if (templateCursor != null)
                    templateCursor.close();
            }
            else
            {
                // With no record ID, or no database, the UI is filled with new-record defaults.
                cursorToUI(null);
            }

		}
		catch (Exception e)
		{
            Log.e("EventActivity", "loadEvent failed", e);
		}
        // This flag is cleared even when loading throws, because the catch above swallows the
        // exception.
        m_bLoading = false;

        if (m_lRecordID > 0)
        {
            Log.d("EventActivity", "loadRecord() " + mSubjectEditText.getText() + " [InternalID=" + m_lRecordID + ", EventID=" + mMasterId + "]");
        }
        else
            Log.d("EventActivity", "loadRecord() [new record]");
	}

    private void updateStartDateTime()
    {
        Calendar calTimeZone = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calLocal = Calendar.getInstance();

        // A missing start date defaults to now, so the buttons always have something to show.
        if (mStartDate == null)
            mStartDate = new Date();

    	// Set the date.
        String sNewText;
        if (m_bAllday)
        {
        	calTimeZone.setTime(mStartDate);
        	// An all-day start at 00:00 or 12:00 UTC is formatted in UTC so that the device offset
        	// cannot move the date shown. For example, 00:00 UTC would otherwise show the previous
        	// day in UTC-5.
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

        // Templates leave the date button text unchanged; only the time is shown.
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
			
			// If the new start day is not one of the checked weekdays, every day is cleared and
			// made inactive before updateDayOfWeek rebuilds them.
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

        iWeekInMonth = RecurringHelper.getWeekInstanceInMonth(iDayOfMonth);
        iMaxWeekInMonth = RecurringHelper.getWeekInstanceMaxInMonth(iYear, iMonth, iDayOfWeek);

        // The spinner uses -1 for "last", so a fifth occurrence of the weekday is mapped onto it.
        if (iWeekInMonth == 5)
            iWeekInMonth = -1;

        // Select the list item for the start date's week, unless [last] is selected and the date is in the last week.
        iCurrentSelectedWeek = (int)((Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem()).m_lId;
        for (int iListInx = 0; iListInx < m_cSpinnerRecurrenceWeekNumber.getCount(); iListInx++)
        {
            lListItemWeek = ((Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getItemAtPosition(iListInx)).m_lId;
            if (lListItemWeek == iWeekInMonth)
            {
                // If "last" is already selected and this date really is the final occurrence of
                // its weekday, the selection is left unchanged. Without this check it would switch
                // to the numbered week.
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

    private void updateEndDateTime()
    {
        Calendar calTimeZone = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        String sNewText;

        // Unlike the start date, a missing end date leaves both end buttons untouched.
        if (mEndDate == null)
            return;

        if (m_bAllday)
        {
        	calTimeZone.setTime(mEndDate);
        	// This follows the same rule as the start date: an all-day end at 00:00 or 12:00 UTC
        	// is formatted in UTC.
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
        // Builds the values to save from the controls. Any exception is logged and the values
        // gathered up to that point are returned, so a missing start or end date yields a partial
        // set.
        ContentValues   retValues = new ContentValues();

        try
        {
	        String  sSubject            = mSubjectEditText.getText().toString();
	        String  sNote               = noteToString(mNoteEditText);
	        String  sLocation           = mLocationEditText.getText().toString();
	        boolean bAllday             = m_bAllday;
	        String  sEmoji              = m_sEmoji;

	        // An emoji is put in front of the subject. When the subject carries a recognized
	        // activity type, the emoji goes in front of the subject text inside that type instead.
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
            retValues.put("clxcategory",    Categories.getFirstCategory(m_sCategories));
            retValues.put("multiCategory",  Categories.getNormalizedCategoryList(m_sCategories));
            retValues.put("modifiedHH",     System.currentTimeMillis());
            retValues.put("private",        privateValue);
            // The record type is always saved as 2, whatever type was loaded.
            retValues.put("recordType",     (short) 2);
            
            retValues.put("multiContactIds", getLinkIds());
            retValues.put("multiContactNames", getLinkNames());

            // The original instance date is written only for edit type 2, and only when it is
            // known.
            if (m_lOriginalInstanceDate != 0 && m_iEditType == 2)
                retValues.put("originalInstanceDate", m_lOriginalInstanceDate);
            
            // Set start/end timestamp from the picker.
            long    lStartTimestamp = mStartDate.getTime();
            long    lEndTimestamp   = mEndDate.getTime();
            
            if (bAllday)
            {
                retValues.put("allDay", 1);

                // Unless the start is at 12pm UTC, move the timestamps from the
                // device time zone to UTC while keeping the time.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(lStartTimestamp);
                // A start at exactly 12:00 UTC is taken as already normalized and left alone. Any
                // other all-day start is shifted so the same wall time is kept in UTC.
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

            // Timed events keep their wall-clock time but are moved into the event's own time
            // zone.
            if (bAllday == false)
            {
                // Move the timestamps from the device time zone to the event time zone, keeping the time.
                lStartTimestamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartTimestamp, TimeZone.getDefault().getID(), m_sEventTZ);
                lEndTimestamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTimestamp, TimeZone.getDefault().getID(), m_sEventTZ);
            }

            Log.d("EventActivity", "saveRecord() " + sSubject + " (" + ClxSimpleDateFormat.formatCL(getContext(), lStartTimestamp) + ") [" + mMasterId + "]");

            retValues.put("startTimestampUTC",  lStartTimestamp);
            retValues.put("endTimestampUTC",    lEndTimestamp);

            // This must run before m_sRRuleTZ is written below.
            verifyRRuleTZ();

            if (bAllday)
            {
                retValues.put("startTimestampLocal", lStartTimestamp);
                retValues.put("endTimestampLocal", lEndTimestamp);

                retValues.put("eventTZ", m_sEventTZ);
                retValues.put("rruleTZ", m_sRRuleTZ);
            }
            else
            {
                // The local value is the UTC value plus the device offset at that instant, so
                // daylight saving is applied per timestamp. For example, 15:00 UTC with a -5h
                // offset is stored as 10:00.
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
            if (bAllday)
            {
                // An all-day event whose alarm time was never set is saved with -1 alarm minutes.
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
                    // The year, month and day are read in UTC, because all-day timestamps have
                    // already been moved to UTC. They are then placed on a device-time calendar,
                    // so the midnight used is the device's local midnight.
                    uvCal.set(Calendar.YEAR, uvCalTmp.get(Calendar.YEAR));
                    uvCal.set(Calendar.MONTH, uvCalTmp.get(Calendar.MONTH));
                    uvCal.set(Calendar.DAY_OF_MONTH, uvCalTmp.get(Calendar.DAY_OF_MONTH));
                    uvCal.set(Calendar.HOUR_OF_DAY, 0);
                    uvCal.set(Calendar.MINUTE, 0);
                    uvCal.set(Calendar.SECOND, 0);
                    uvCal.set(Calendar.MILLISECOND, 0);

                    // Minutes from the alarm time back to local midnight of the start day, so the
                    // value is positive when the alarm comes before the day begins. For example,
                    // an alarm at 12:00 the day before gives 720, and an alarm at 09:00 on the
                    // same day gives -540.
                    lAlarmMins = (uvCal.getTimeInMillis() - m_calAlarmTime.getTimeInMillis()) / (60 * 1000);
                }
            }
            else
            {
                lAlarmMins = getAlarmMins();

                // A choice in the alarm menu overrides getAlarmMins; -1 means nothing is selected.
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

            // For a custom recurrence, no rrule, exception or custom-date values are written, so
            // the stored ones stay as they are. For edit type 2 the fields are cleared in memory
            // but also not written.
            if (!m_bIsCustomRecurring)
            {
                if (m_iEditType == 2)
                {
                    mRRule              = null;
                    mExceptionsStr      = null;
                    mCustomDatesStr     = null;
                }
                else
                {
                    mRRule = calculateRRule();

                    if (m_bCopyRecord && m_iEditType == 1) // A copy gets no recurrence.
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

            // localTime stores 1 or 2 when it was set automatically and 3 or 4 otherwise. The odd
            // value means the box is checked.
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
                ActivityTypeData data = ActivityTypes.Instance.getActivityTypeData(((Utility.SpinnerItem) m_cSpinnerActivityType.getSelectedItem()).m_lId);

                if (data != null)
                {
                    // The English name is preferred, with the display name used when that is
                    // empty.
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
                // The owner is written only when the spinner exists and owners are supported.
                retValues.put("userID", getOwner(m_cSpinnerOwner));
            }
        }
        catch(Exception ex)
        {
            Log.e("EventActivity", "recordToContentValues()", ex);
        }
    
        return retValues;
    }

}
