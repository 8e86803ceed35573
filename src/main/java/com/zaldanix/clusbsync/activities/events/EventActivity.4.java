package com.zaldanix.clusbsync.activities.events;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;
import com.zaldanix.clusbsync.helpers.ActivityTypeHelper;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Activity for editing a calendar event.
 */
public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener
{
	
	/** The Subject field */
	private AutoCompleteTextView mSubjectEditText = null;
	
	/** The Note field */
	private EditText mNoteEditText = null;
	
	/** The Location field */
	private EditText mLocationEditText = null;

	/**
	 * The internal DB record id of the master event
	 */
	public long mMasterId = -1;
	
	/** The Android id */
	private long m_lAndroidId = -1;
	
	/** The original subject */
	private String m_sSubject = null;
	
	/**
	 * The internal DB record id of the parent of this change exception
	 */
	private long m_lParentId = 0;
	
	/** 
	 * If true then we determined this is a custom recurring event 
	 */
	private boolean m_bIsCustomRecurring = false;
	
	/** The rrule time zone */
	private String m_sRRuleTZ = null;

	/** The event time zone */
	private String m_sEventTZ = null;

	/** The allday value */
	private boolean m_bAllday = false;

	/** The Emoji text */
	private String m_sEmoji = null;
	
	/**
	 * The start date
	 */
	public Date mStartDate = null;
	
	/**
	 * The end date
	 */
	public Date mEndDate = null;
	
	/**
	 * The display day in milliseconds
	 */
	private long mSourceDisplayDay_mSec = 0;
	
	/** The start date button */
	private Button mStartTime_Button = null;

	/** The end date button */
	private Button mEndTime_Button = null;

	/** Check box if the event is private */
	private CheckBox m_checkPrivate = null;
	
	/**
	 * The original instance date
	 */
	private long m_lOriginalInstanceDate = 0;
	
	/**
	 * The start date when the event was loaded
	 */
	private long m_lOriginalStartDate = 0;
	
	/**
	 * The original opened instance date
	 */
	private long m_lInstanceDateOnOpen = 0;
	
	/** The All Day check box */
	private CheckBox mAllDay_CheckBox = null;

	/** The Completed check box */
	private CheckBox m_checkCompleted = null;
	
	/** The always local time check box */
	private CheckBox m_checkLocalTime = null;
	
	/**
	 * True if the local time setting is automatic
	 */
	private boolean m_bLocalTimeAutomatic = true;
	
	/** The old local time flag */
	private boolean m_bOldLocalTime = false;
	
	/** The old local time value */
	private int m_iOldLocalTime = 0;

	/** The recurring information */
	private String mRRule = null;
	
	/** The exceptions for this recurring information */
	private String mExceptionsStr = null;
	
	/** The custom recurrence dates */
	private String mCustomDatesStr = null;

	/** the recurrence types */
	private RecurrenceType[] m_cRecurrenceTypes = null;
	
	/** the recurrence type spinner */
	private ButtonSpinner m_cSpinnerRecurrenceType = null;

	/** The busy status spinner */
	private ButtonSpinner m_cSpinnerBusyStatus = null;

	/** The alarm tone */
	private Button m_cButtonAlarmTone = null;
	
	/** If using activity type its the spinner data */
	private ButtonSpinner m_cSpinnerActivityType = null;
	
	/** The current alarm sound */
	private Uri m_uriAlarmSound = null;
	
	/** The type of edit this event was when you loaded the event */
	private int m_iEditType = 0;

	/** The specific alarm date and time values */
	protected Calendar m_calAlarmTime = Calendar.getInstance();
	protected boolean m_bAlarmDateTimeSet = false;
	
	/** The location information for this event */
	private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();

	/** when editing an existing activity type the old format */
	private ActivityTypeHelper.FormatType m_FormatTypeOriginal = ActivityTypeHelper.FormatType.None;
	
	/** The owner spinner */
	private ButtonSpinner m_cSpinnerOwner = null;
	
	/** True if item is completed */
	private boolean m_bCompleted = false;
	
	/**
	 * Loads the event from the cursor into the controls, or sets up a new event when the cursor is null.
	 */
	@Override
	protected void cursorToUI(Cursor cEvent)
	{
		Cursor cInstance = null;
		Boolean bAndroidLoadTimeZone = false;
		String sCategory = null;
		
		// ---------- Are we from a template ----------
		if (m_bLoadingFromTemplate || m_bIsTemplate)
			m_iEditType = 3;
		
		// ---------- Load the items that do have an existing event record ----------
		if (cEvent != null)
		{
			// ---------- If not loading from a template get the master id ----------
			if (m_bLoadingFromTemplate == false && m_bIsTemplate == false)
				mMasterId = cEvent.getLong(1);
			
			// ---------- The passed cursor is the instance so load the master event ----------
			if (m_bIsTemplate == false && m_bLoadingFromTemplate == false)
			{
				// The cursor passed in is the instance row, so it is kept as cInstance and the
				// master record is loaded into cEvent. The instance row is the only source of the
				// start and end times for a non-template, and of m_lInstanceDateOnOpen. cInstance
				// stays null for templates, where the edit type is 3 and the master's own columns
				// are read instead.
				cInstance = cEvent;
				cEvent = App.DB.getEvent(mMasterId);
			}
			if (cEvent != null)
			{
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
						removeLengthFilter(mNoteEditText);
						if (useHTMLNotes(sNote) == true)
						{
							mNoteEditText.setText(textToHTMLSpan(sNote), TextView.BufferType.EDITABLE);
							m_bSaveNoteAsHTML = true;
						}
						else
							mNoteEditText.setText(fixNoteTabs(sNote), TextView.BufferType.EDITABLE);
					}
					
					// An empty category in column 21 falls back to column 2. The result picks the
					// alarm tone text and the category spinner.
					sCategory = cEvent.getString(21);
					if (sCategory == null || sCategory.length() == 0)
						sCategory = cEvent.getString(2);
					
					long lAlarmDateTime = cEvent.getLong(6);
					
					mRRule = ClSqlDatabase.trimString(cEvent.getString(11));
					mExceptionsStr = ClSqlDatabase.trimString(cEvent.getString(12));
					mCustomDatesStr = ClSqlDatabase.trimString(cEvent.getString(13));
					
					m_lParentId = cEvent.getLong(28);
					m_lOriginalInstanceDate = cEvent.getLong(31);

					m_sRRuleTZ = cEvent.getString(34);
					m_sEventTZ = cEvent.getString(14);
					m_bAllday = (cEvent.getLong(5) == 1 ? true : false);
					m_iOldLocalTime = cEvent.getInt(54);
					m_bLocalTimeAutomatic = (m_iOldLocalTime != 4 && m_iOldLocalTime != 3);
					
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
					
					// When this is true for a timed event, the stored times are not shifted into
					// the event zone below. The check box and the time zone message also use this
					// value.
					if (App.usePhoneLocalTimeHomeTZOnly() == true)
						bAndroidLoadTimeZone = (m_iOldLocalTime == 1 || m_iOldLocalTime == 3);
					else
						bAndroidLoadTimeZone = (App.usePhoneLocalTime() == true);
					
					// ---------- If not allday and the rrule zone is UTC use the event zone ----------
					if (m_bAllday == false && m_sRRuleTZ != null && m_sRRuleTZ.equalsIgnoreCase("UTC"))
					{
						if (m_sEventTZ != null)
						{
							// A UTC rule zone on a timed event is replaced by the event zone.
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
					if (m_bAllday == true)
					{
						if (mStartTime_Button != null)
							mStartTime_Button.setVisibility(View.GONE);
						if (mEndTime_Button != null)
							mEndTime_Button.setVisibility(View.GONE);
					}

					long lTime = 0;
					
					// ---------- For a template use the start time of the event record ----------
					if (m_iEditType == 3)
					{
						// For a template, the stored start is re-expressed as wall time in the
						// event zone. The only exception is phone-local loading of a timed event
						// whose zone already matches the device zone.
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
						// Instance times are shifted into the event zone unless phone-local
						// loading applies to a timed event.
						if ( (bAndroidLoadTimeZone == false) || (m_bAllday == true) )
							lTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lTime, m_sEventTZ);
					}
					
					if (m_bAllday == true)
					{
						if (lAlarmDateTime != -1)
						{
							// For an all-day event the alarm column holds minutes before midnight
							// of the event day. The date is read in UTC and the alarm is built in
							// local time. For example, a value of 720 gives noon on the day before
							// the event.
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
									
							// The minutes are negated and cast to int before adding, so a positive
							// value moves the alarm earlier than midnight.
							cAlarmTime.add(Calendar.MINUTE, (int)-lAlarmDateTime);
							m_calAlarmTime.setTimeInMillis(cAlarmTime.getTimeInMillis());
							m_bAlarmDateTimeSet = true;
						}
						else
							m_bAlarmDateTimeSet = false;
						
						// ---------- Make sure this flag is set correctly ----------
						CheckBox cb = (CheckBox)findViewById(R.id.event_alarm_datetime_set);
						cb.setChecked(m_bAlarmDateTimeSet);
					}
					else
						setAlarmMins(lAlarmDateTime);
					
					mStartDate = new Date(lTime);
					m_lOriginalStartDate = lTime;
					updateStartDateTime();	
					
					// ---------- If there was no alarm date and time set then initialize it to what it will be ----------
					if (m_bAlarmDateTimeSet == false)
					{						
						// If no specific alarm was set, the alarm starts at midnight of the start
						// day. A default of 480 minutes gives 08:00; with no default (-1) it is
						// noon.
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
					
					long lEndTime = 0;
					if (m_iEditType == 3)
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
					// For edit type 2, the original instance date becomes the start shown in the
					// editor.
					if (m_iEditType == 2)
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
					
					// Edit type 4 keeps only the exceptions at or after the loaded start. The loop
					// runs from the last index down, so removing an entry never shifts an index
					// not yet visited.
					if (m_iEditType == 4)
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
					
					loadRRule(mRRule);
					// A record with its own recurrence rule is not treated as a change exception,
					// so the parent id is cleared.
					if (mRRule != null && mRRule.trim().length() > 0)
						m_lParentId = 0;
					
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
				    
					// ---------- Load the attachments ----------
				 	AttachmentListControl attachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
				 	attachments.clearAttachments();
			    	attachments.addAttachments(App.DB.getAttachmentInfos(2, cEvent.getLong(0)));
					BaseActivity.updateAllFonts(attachments);
					
					if (App.isActivityTypeSupported() == true)
					{
						ActivityTypeInfo info = ActivityTypes.Instance.getActivityTypeInfo(m_sSubject);
						ActivityTypeData data = info.TypeData;
						
						if (info != null && data != null)
						{
							m_cSpinnerActivityType.setSelectionByID(data.ID);
							
							// ---------- Get the old Data Format Type ----------
							m_FormatTypeOriginal = data.getFormatType(m_sSubject);

							m_sSubject = info.SubjectNoType;
							mSubjectEditText.setText(m_sSubject, TextView.BufferType.EDITABLE);
						}
					}				
					
					Button buttonEmoji = (Button)findViewById(R.id.buttonEmoji);
					if (buttonEmoji != null)
					{
						if (App.getPrefBool("calendarShowEmoji") == true)
						{
							// The emoji is taken from the subject after any activity type has been
							// removed, so only a leading emoji on the remaining text is found.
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
					// The master record was not found. The activity returns RESULT_CANCELED and
					// finishes.
					sCategory = this.getIntent().getStringExtra("extraCategory");
					if (sCategory == null)
						sCategory = "";
					
					// ---------- The record was not found so close ----------
					Log.d("EventActivity", "loadEvent() failed to find internal record id (" + m_lRecordID + ")");
					m_iResultCode = Activity.RESULT_CANCELED;
					finish();
				}
				// Only the master cursor fetched above is closed here. A template cursor is not
				// closed, and neither is the instance cursor.
				if (m_bIsTemplate == false && m_bLoadingFromTemplate == false)
					cEvent.close();
			}
		}
		else
		{
			// ---------- We will create a new event ----------
			long lSet = 0;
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
			
			// A time lock of 4 forces every new event to be all day, whatever the intent asked
			// for.
			if (lTimeLock == 4)
				bAllday = true;
			
			// ---------- Use the display day passed in ----------
			if (mSourceDisplayDay_mSec != 0 && i != null)
			{
				// An explicit start time takes precedence over the display day. Both 0 and -1 mean
				// none was given.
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
					if (i.hasExtra("extraHourStart") == true)
						iHoursAdded = i.getIntExtra("extraHourStart", -1);
				}
				
				m_bAllday = bAllday;
				if (mAllDay_CheckBox != null)
					mAllDay_CheckBox.setChecked(bAllday);
				
				if (m_bAllday == true)
					Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 0L);
				else
					Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 2L);
				
				// All-day starts are normalised with makeAlldayUTC, and the display day is
				// replaced with that value.
				if (bAllday == true)
				{
					// ---------- If it is all day we can just use the UTC date ---------- 
					cAdded.setTimeInMillis(makeAlldayUTC(cAdded.getTimeInMillis()));
					mSourceDisplayDay_mSec = cAdded.getTimeInMillis();
				}
				cStarting.setTimeInMillis(mSourceDisplayDay_mSec);
				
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
						cStarting.set(Calendar.HOUR_OF_DAY, 8);
						cStarting.set(Calendar.MINUTE, 0);
						cStarting.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
			}

			// Only timed starts are rounded; all-day starts keep their normalised value.
			if (bAllday == false)
				roundDateToValue(cStarting);
			verifyRRuleTZ();

			mStartDate = cStarting.getTime();
			updateStartDateTime();

			// ---------- Set the default end time ----------
			long lDuration = App.getPrefLong("defaultDuration", 60);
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
			
			if (sCategory == null || sCategory.length() == 0)
			{
				// ---------- Use the calendar default category ----------
				sCategory = App.getPrefStr("defaultCategoryCalendar", "");
			}	

			// A category of "-" means none, as does a missing one.
			if (sCategory == null || sCategory.equalsIgnoreCase("-"))
				sCategory = "";
			
			if (i != null)
			{
				String sCompanyIds = i.getStringExtra("extraMultiContactIds");
				
				// ---------- Add the link information for the contacts ----------
				addLinks(sCompanyIds, i.getStringExtra("extraMultiContactNames"), "");
				
				// ---------- If the copy location from contact is enabled ----------
				if (App.getPrefBool("locationLinkedContacts") == true)
					addContactAddressToLocation(CL_Tables.getFirstEntryInListAsLong(sCompanyIds));
			}
			
			// ---------- Set the Alarm field ----------
			m_calAlarmTime.setTime(mStartDate);
			m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 0);
			m_calAlarmTime.set(Calendar.MINUTE, 0);
			m_calAlarmTime.set(Calendar.SECOND, 0);
			m_calAlarmTime.set(Calendar.MILLISECOND, 0);
			
			// A new event's specific alarm is midnight of the start day plus alarmAlldayDefault
			// minutes. It is marked as set only when that preference exists.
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

			// alarmDefault is in minutes before the start, 15 by default. Any value of -2 or lower
			// is treated as -1, meaning no alarm.
			lSet = App.getPrefLong("alarmDefault", 15);
			if (lSet <= -2)
				lSet = -1;
			// The default alarm is dropped when the start is more than 15 minutes in the past and
			// the alarm time has also passed. For example, with 15 minutes set and a start 20
			// minutes ago, the alarm becomes -1.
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
				loadK9Email(i.getStringExtra("extraK9EmailFile"));
			}
			
			// ---------- Initialize the recurring type combo based on the selected index ----------
			showRecurrence((int)m_cRecurrenceTypes[m_cSpinnerRecurrenceType.getSelectedItemPosition()].m_lID);
			
			if (App.isActivityTypeSupported() == true)
			{
				// ---------- Select the default activity type ----------
				ActivityTypeData Type = ActivityTypes.Instance.getDefaultActivityType(2);
				if (Type != null)
					m_cSpinnerActivityType.setSelectionByID(Type.ID);
			}
			
			if (App.isActivityTypeSupported() == true)
			{
				m_FormatTypeOriginal = ActivityTypeHelper.FormatType.None;
			}

			setAllday(m_bAllday);
			
			// ---------- Initialize the owner info ----------
			if (m_cSpinnerOwner != null && isOwnerSupported() == true)
				loadDefaultOwner(m_cSpinnerOwner);
		}
		// The rule time zone check runs again after either branch, on the final start and zone
		// values.
		verifyRRuleTZ();
		
		// ---------- Update the category spinner ----------
        updateCategory(sCategory);
        
		// The edit type is checked after loading, before the recurring section is hidden for type
		// 2 or custom recurrence.
		verifyEditType();
		
		// ---------- Hide the recurring settings for edit type 2 or custom recurring ----------
		if (m_iEditType == 2 ||
			m_bIsCustomRecurring == true)
		{
			findViewById(R.id.LinearLayoutRecurring).setVisibility(View.GONE);
		}
		
		// ---------- Set the alarm mode since that can depend on the allday or not ----------
		setAlarmMode( (m_bAllday == true) ? 1 : 0);
		
		// ---------- If they have the local time flag set then show the message ----------
		if (bAndroidLoadTimeZone == true)
			findViewById(R.id.textViewTimeZoneWillNotShift).setVisibility(View.VISIBLE);
			
		// The local time state at load is stored next to the check box value, so both start out
		// equal.
		m_bOldLocalTime = bAndroidLoadTimeZone;
		m_checkLocalTime.setChecked(bAndroidLoadTimeZone);

		// The quick option values are refreshed only for interface V6 or higher, after the start,
		// end, alarm and rule are all loaded.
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

}
