package com.zaldanix.clusbsync.activities.events;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.EventAlarm;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.MoreButton;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CalendarSync;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Edit screen for one calendar event, a template built from an event, or one instance of a
 * recurring series. Saves go through App.DB, and afterwards alarms are rescheduled.
 */
public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener 
{
    private ButtonSpinner mAlarmsPopUpMenu = null;
    private ArrayList<AlarmOption> mAlarmOptions;
    protected boolean m_bIsVCal = false;
    
    /**
     * One entry of the alarm menu. toString returns Name alone, so a list that renders items by
     * toString shows only the label.
     */
    private static class AlarmOption
    {
        public String Name    = null;
        public int    Minutes = 0;
        
        public AlarmOption()
        {
            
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
    
    public long  mMasterId      = -1; // Id of the master event record
    
    private long m_lAndroidId   = -1; // Native calendar id used when syncing to the device calendar
    
    private String m_sSubject = null;  // Subject shown in the delete confirmation

    private long m_lParentId  = 0;

    private boolean m_bAllday = false;
    private int     m_iRecordType      = 2;
    
    public Date mStartDate = null;
    public Date mEndDate   = null;
    
    private Button mStartTime_Button = null;
    private Button mEndTime_Button   = null;
    
    private long m_lOriginalInstanceDate = 0; // Used for altered recurring events, this is the original date of the instance
    private long m_lOriginalStartDate = 0; // Used for altered recurring events, start date of the original recurring event

    private long m_lInstanceDateOnOpen = 0;  // Instance date when the record was opened

    private String mRRule = null;
        
    private ButtonSpinner m_cSpinnerBusyStatus = null;

    private int m_iEditType = 0; // Defines how changes to recurring events are handled (2 = this instance only, 4 = this and future instances)
     
    private MoreButton m_buttonMore = null;
    
    /**
     * A record opened from a vCal always counts as temporary, whatever the base class decides, so
     * onCancel deletes it.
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
     * Returns false when nothing could be saved: birthday-type records, no open database, or a
     * recurrence whose duration fails validation. Every other path returns true, including the
     * early result-code exit.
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

        // Result code -10 is set by the confirmed delete in onDelete, so a save after a delete
        // stops here.
        if(m_iResultCode == 0 || m_iResultCode == -10)
            return true;

        if(App.DB == null)
            return false;
        
        if(m_bCopyRecord == true)
        {
            // Reset the ids so the copy is inserted as a new record
            mMasterId = -1;
            m_lParentId = -1;

            // With m_lParentId now -1, edit type 2 would take the existing-instance branch below.
            // Type 1 skips both instance branches, so the copy is saved as a standalone event.
            if(m_iEditType == 2)
                m_iEditType = 1;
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

            // These keys must be present in the output of recordToContentValues. A missing one
            // fails on unboxing and ends in the catch below, and no record is saved.
            lStartUTC       = rowData.getAsLong("startTimestampUTC");
            lEndUTC         = rowData.getAsLong("endTimestampUTC");
            bAllday       = rowData.getAsLong("allDay") == 1? true : false;
            lPrivate      = rowData.getAsLong("private");
            sName         = rowData.getAsString("subject");
            sNote         = rowData.getAsString("note");
            sLocation     = rowData.getAsString("location");
            // Any nonzero syncPrivate preference counts as 1. Private events go to the native
            // calendar only when it is 1.
            iSyncPrivate  = lSyncPrivate == 0? 0 : 1;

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
            if(m_iEditType == 2 && m_lParentId == 0)
            {
                lOriginalInstanceId = m_lRecordID;
                m_lParentId  = mMasterId;
                m_lRecordID = -1;
                mMasterId = -1;
                
                rowData.put("parentId", m_lParentId);
                
                App.DB.deleteEventInstance(m_lParentId, m_lOriginalInstanceDate, m_lOriginalInstanceDate);
                Log.d("EventActivity", "Creating recurring instance record (StartTime = " + ClxSimpleDateFormat.formatCL(getContext(), lStartUTC) + ")(OriginalDate = " + ClxSimpleDateFormat.formatCL(getContext(), m_lOriginalInstanceDate) + ") (ParentId = " + m_lParentId + ")");
            }
            else if(m_iEditType == 4)
            {
                lOriginalInstanceId = m_lRecordID;
                lParentId  = mMasterId;
                m_lRecordID = -1;
                mMasterId = -1;
                
                Log.d("EventActivity", "Updating recurring future instances");
            }
            else if(m_iEditType == 2 && m_lParentId != 0)
            {
                // this is an existing instance record, parentId is the master id 
                Log.d("EventActivity", "Updating recurring instance record (StartTime = " + ClxSimpleDateFormat.formatCL(getContext(), lStartUTC) + ")(OriginalDate = " + ClxSimpleDateFormat.formatCL(getContext(), m_lOriginalInstanceDate) + ") (ParentId = " + m_lParentId + ") (Id = " + m_lRecordID + ")");
            }
            
            // A new event with blank subject, note and location is not inserted, though bNewRecord
            // is still set. For templates a non-empty template name is also enough.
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
                        
                        rowData.put("firstInstanceDate", 0);
                        rowData.put("lastInstanceDate", 0);
                        
                        Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                        
                        long lNewId = App.DB.insert(Events.CONTENT_URI, rowData);
                        // A negative id means the insert failed, and every follow-up step
                        // (attachments, internal rows, alarms, native sync) is skipped.
                        if(lNewId >= 0)
                        {
                            mMasterId = lNewId;

                            updateLinkedContactsHasHistory();
                        	
                        	App.DB.updateAttachmentsForRecord(2, mMasterId, control.getAttachments());
                            m_bCopyRecord = false;

                            // Only a detached single occurrence has a nonzero lOriginalInstanceId
                            // here. With type 4 the old series is handled later by
                            // deleteEventRecurringFuture.
                            if(m_iEditType != 4)
                            {
                                App.DB.deleteInternalEvent(lOriginalInstanceId);
                            }
                            
                            App.DB.addInternalEvent(mMasterId, lStartUTC, lEndUTC);

                            App.DB.updateContactNextAction(rowData.getAsString("multiContactIds"));
                            
                            // The native copy is written only for syncable categories, when native
                            // sync is allowed, and when the event is not private or private events
                            // are set to sync.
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
                	
                    Log.d("EventActivity", "Updating record (EventID: " + mMasterId + ")");
                    
                    // check if control is changed, and if so update its records.
                    boolean bControlChanged = App.DB.updateAttachmentsForRecord(2, mMasterId, control.getAttachments());
                    
                    uri = ContentUris.withAppendedId(Events.CONTENT_URI, mMasterId);
                    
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
                            // When the opened instance lies after the saved end time, the internal
                            // rows are rebuilt from 0 up to that instance date instead of over the
                            // event's own span.
                            if(m_lInstanceDateOnOpen > lEndUTC)
                                App.DB.addInternalEvent(mMasterId, 0, m_lInstanceDateOnOpen);
                            else
                                App.DB.addInternalEvent(mMasterId, lStartUTC, lEndUTC);
                            m_lRecordID = App.DB.getInternalEventIDFromEventDate(mMasterId, lStartUTC);
                            // If no internal row starts exactly at lStartUTC, any internal row of
                            // the master is used.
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

            // This lookup overrides m_lRecordID only when a row starts exactly at lStartUTC;
            // otherwise the earlier value stays. For a blank new event mMasterId is still -1 and
            // nothing matches.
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

            // The order matters: the old series is trimmed first, then the later instance records
            // are moved over. Example: old master 7, new master 12, saved start T. Records with
            // parentId 7 and startTimestampUTC >= T get parentId 12.
            if(m_iEditType == 4)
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
            
            if(m_bIsTemplate == false)
            {
                AlarmDatabase.logAlarm("EventActivity", "startSetNextAlarm() called (saved event) (InternalEventID: " + m_lRecordID + ")");
                // The notification for this internal event is dismissed before rescheduling. Id 0
                // is passed when the alarm database is not open.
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
     * Returns 0 when nothing is selected or the lookup throws, which looks the same as a 0-minute
     * option.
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

    @Override
    protected void onCancel()
    {
        try
        {
            // Temporary records, including vCal ones, are removed on cancel so they don't remain
            // in the database.
            if(isTempRecord() == true && App.DB != null)
                App.DB.deleteEvent(mMasterId);
        }
        catch (Exception e)
        {
            Log.e("EventActivity", "onCancel failed", e);
        }
        super.onCancel();
    }// onCancel()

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
                // An event that was never saved shows no dialog, and nothing is deleted.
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
                            // How much is deleted follows the edit type. Type 2 without a parent
                            // is an occurrence still inside its master, so it is removed by its
                            // start date; mStartDate must be set for this.
                            if(m_iEditType == 1)
                            {
                                App.deleteEvent(mMasterId, m_lRecordID, getContext());
                            }
                            else if(m_iEditType == 2)
                            {
                                if(m_lParentId != 0)
                                    App.deleteEvent(mMasterId, m_lRecordID, getContext());
                                else
                                    App.deleteEventInstance(mMasterId, mStartDate.getTime(), getContext());
                            }
                            else if(m_iEditType == 3)
                            {
                                App.deleteEventRecurring(mMasterId, getContext());
                            }
                            else if(m_iEditType == 4)
                            {
                                App.deleteEventRecurringFuture(mMasterId, m_lOriginalStartDate, getContext());
                            }
                            
                            AlarmDatabase.logAlarm("EventActivity", "startSetNextAlarm() called (deleted event)");
                            EventAlarm.dismissNotificationMgr(getContext(), App.AlarmDB != null ? App.AlarmDB.getAlarmIDByInternalEventID(m_lRecordID) : 0);
                            DejaLink.startSetNextAlarm(getContext());
                            // Marks the record as deleted, so a later saveRecord returns at its
                            // result-code check.
                            m_iResultCode = -10;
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

    public void setAllday(boolean bAllday)
    {
        Log.d("EventActivity", "setAllday() START");
        
        try
        {
            // bChanged only feeds verifyRRuleTZ. The rest runs even when the flag is unchanged.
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
                
                // Runs only when switching from timed to all-day, so dates that are already
                // all-day are not moved again. Each Date keeps its local calendar day but moves to
                // 12:00 UTC. Example: 23:30 on 5 March local becomes 12:00 UTC on 5 March. Noon
                // UTC falls on the same calendar date in every zone less than 12 hours from UTC.
                // The Date objects are changed in place.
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
            setAlarmMode(m_bAllday == true? 1 : 0);
            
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
     * The time zone row shows only for timed events, and only while More is expanded. Without a
     * More button, the all-day flag alone decides.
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
            
            // A contact's address is added to the location only when the locationLinkedContacts
            // preference is set and the picker returned RESULT_OK. A missing contact id arrives as
            // 0.
            if(requestCode == 12002)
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
}
