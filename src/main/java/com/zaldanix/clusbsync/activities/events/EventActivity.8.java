package com.zaldanix.clusbsync.activities.events;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.EventViewInfo;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.GridPickerDialog;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.K9Email;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Edit screen for a calendar event. It holds the start and end dates, recurrence, alarm mode and
 * sound, location, emoji and local-time choice for the record being edited.
 */
public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener {
    private AutoCompleteTextView mSubjectEditText = null;
    private EditText mNoteEditText = null;
    private EditText mLocationEditText = null;
    
    public long mMasterId = -1;

    private String m_sSubject = null;
    private String m_sEventTZ = null;
    private String m_sEmoji   = null;
    
    public Date mStartDate = null;
    public Date mEndDate   = null;

    private ClxSimpleDateFormat mEventDateFormat = null;
    private ClxSimpleDateFormat mEventTimeFormat = null;
    
    private CheckBox m_checkLocalTime = null;
    private boolean m_bLocalTimeAutomatic = true; // Used to help with default timezone, we'll guess local or event based on if it matches their default timezone
    private boolean m_bOldLocalTime = false; 
    private boolean m_bLocalTimeChanged = false; 
    
    private int m_iOldLocalTime = 0;
    
    private ButtonSpinner m_cSpinnerRecurrenceType = null;
    private ButtonSpinner m_cSpinnerRecurrenceWeekNumber = null;

    private Button m_cButtonAlarmTone = null;
    private Uri m_uriAlarmSound = null;
    
    protected int m_iAlarmMode = 0;
    protected Calendar m_calAlarmTime = Calendar.getInstance();
    protected boolean m_bAlarmDateTimeSet = false;
    private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
    
    public static class RecurrenceType extends GenericOptionList.GenericOption {
        public RecurrenceType(int iId, String sText) {
            super(iId, sText);
        }
        
        public static RecurrenceType[] getAll(Context cContext) {
        	// The ids are what getRecurrenceType returns, so they must stay tied to these
        	// meanings, whatever order the entries are in.
        	return(new RecurrenceType[] {
        			new RecurrenceType(0, cContext.getString(R.string.Never)),
        			new RecurrenceType(1, cContext.getString(R.string.Recur_Day)),
        			new RecurrenceType(2, cContext.getString(R.string.Recur_Week)),
        			new RecurrenceType(3, cContext.getString(R.string.Recur_MonthByDay)),
        			new RecurrenceType(4, cContext.getString(R.string.Recur_MonthByDate)),
        			new RecurrenceType(5, cContext.getString(R.string.Recur_YearByDay)),
        			new RecurrenceType(6, cContext.getString(R.string.Recur_YearByDate))
        		});
        }
    }
    
    /**
     * Update the view, basically the state for alarm
     * @param iMode Alarm mode by minutes (0) or date time (1)
     */
    protected void setAlarmMode(int iMode) {
        m_iAlarmMode = iMode;
        
        // Mode 0 shows the minutes-before controls and mode 1 shows the date/time controls. Any
        // other value only stores the mode. The quick-option layouts may be absent.
        if (m_iAlarmMode == 0) {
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
        } else if (m_iAlarmMode == 1) {
            findViewById(R.id.LinearLayoutAlarmMinutes).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutAlarmDateTime).setVisibility(View.VISIBLE);
            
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
    
    protected void updateAlarmDateTimeString() {
        Button btnAlarmDate = (Button) findViewById(R.id.event_alarm_datetime);
        // Does nothing until the date and time formats are created.
        if (btnAlarmDate != null && mEventDateFormat != null && mEventTimeFormat != null) {
            String sAlarmDate = mEventDateFormat.format(m_calAlarmTime);
            String sAlarmTime = mEventTimeFormat.format(m_calAlarmTime);
            
            btnAlarmDate.setText(sAlarmDate + " " + sAlarmTime);
            
            // The button stays disabled until an alarm date and time has been set.
            btnAlarmDate.setEnabled(m_bAlarmDateTimeSet);
        }
    }
    
    protected Utility.SpinnerItem[] getRecurrenceWeekNumbers() {
        ArrayList<Utility.SpinnerItem> cWeekNumbers = new ArrayList<Utility.SpinnerItem>();
        cWeekNumbers.add(new Utility.SpinnerItem(getString(R.string.first), 1L));
        cWeekNumbers.add(new Utility.SpinnerItem(getString(R.string.second), 2L));
        cWeekNumbers.add(new Utility.SpinnerItem(getString(R.string.third), 3L));
        cWeekNumbers.add(new Utility.SpinnerItem(getString(R.string.fourth), 4L));
        // -1 rather than 5 marks the last occurrence, because a month can have four or five of a
        // given weekday.
        cWeekNumbers.add(new Utility.SpinnerItem(getString(R.string.last), -1L));

        return((Utility.SpinnerItem[]) cWeekNumbers.toArray(new Utility.SpinnerItem[cWeekNumbers.size()]));
    }
    
    protected void onRecurrenceWeekNumberChanged() {
        Utility.SpinnerItem cItem = (Utility.SpinnerItem) m_cSpinnerRecurrenceWeekNumber.getSelectedItem();
        Calendar calStart = Calendar.getInstance();
        
        if (cItem != null) {
            try {
                long lEventStart = 0;
                if (mStartDate != null) lEventStart = mStartDate.getTime();
                long lEventEnd = 0;
                if (mEndDate != null) lEventEnd = mEndDate.getTime();
                // The length is kept so the end can follow the start. For example, 10:00 to 11:30
                // gives 90 minutes, so after the start moves to another day the end is still 90
                // minutes later. A missing date counts as 0 here.
                long lDuration = lEventEnd - lEventStart;
                
                calStart.setTimeInMillis(lEventStart);
                // Finds the day of this month that is the chosen occurrence of the start's weekday
                // (1 to 4, or -1 for last). A result below 1 leaves both dates and the buttons
                // unchanged.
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
        // A null pick is ignored, so the previous sound and button text stay.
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

    protected String getAlarmText(Uri uriAlarmSound, String sCategories) {
        String sAlarmTone = getString(R.string.default_alarm);
        
        try {
            // Categories are used only when no explicit sound is set, so an explicit sound always
            // wins over a category ringtone.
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
            // A lookup failure falls back to the default-alarm text set above.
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
        LocationPickerDialog.LocationInfo cInfo = m_cLocation;
        // Copies the typed text into the shared m_cLocation object itself, so the edit field's
        // text wins over the picked name.
        if (cInfo != null && mLocationEditText != null) cInfo.Name = mLocationEditText.getText().toString();

        return(cInfo);
    }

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
        
        // Keeps the template's time of day but moves it to the day from extraStartTime, or today
        // if that extra is missing or negative. For example, a 09:00 template opened with a start
        // on day D becomes 09:00 on day D.
        if (cvTemplate.containsKey("startTimestampUTC")) {
            calNew.setTimeInMillis(cvTemplate.getAsLong("startTimestampUTC"));
            // Keep all other values, but update the START/END date
            calNew.set(Calendar.YEAR,         calTemplate.get(Calendar.YEAR));
            calNew.set(Calendar.MONTH,        calTemplate.get(Calendar.MONTH));
            calNew.set(Calendar.DAY_OF_MONTH, calTemplate.get(Calendar.DAY_OF_MONTH));
            cvTemplate.put("startTimestampUTC", calNew.getTimeInMillis());
        }

        if (cvTemplate.containsKey("endTimestampUTC")) {
            // calNew is reused. setTimeInMillis resets it fully, so nothing carries over from the
            // start value.
            calNew.setTimeInMillis(cvTemplate.getAsLong("endTimestampUTC"));
            // Keep all other values, but update the START/END date
            calNew.set(Calendar.YEAR,         calTemplate.get(Calendar.YEAR));
            calNew.set(Calendar.MONTH,        calTemplate.get(Calendar.MONTH));
            calNew.set(Calendar.DAY_OF_MONTH, calTemplate.get(Calendar.DAY_OF_MONTH));
            cvTemplate.put("endTimestampUTC", calNew.getTimeInMillis());
        }
        
        return(cvTemplate);
    }
    
    private void onLocalTimeCheckChanged() {
        boolean bUsePhoneTimezone = m_checkLocalTime.isChecked();
        
        // Automatic mode stays on only while the checkbox agrees with what App.usePhoneLocalTime
        // picks for the event's timezone.
        if (App.usePhoneLocalTime(m_sEventTZ) != bUsePhoneTimezone) {
            m_bLocalTimeAutomatic = false;
        } else {
            m_bLocalTimeAutomatic = true;
        }
        
        if (m_bOldLocalTime != bUsePhoneTimezone) m_bLocalTimeChanged = true;
        
        // Once an existing record has had its local-time setting changed, automatic choice is
        // turned off for good in this screen.
        if (m_lRecordID > 0 && m_bLocalTimeChanged) {
            m_bLocalTimeAutomatic = false;
        }
        
        // Local time modes 3 and 4 never switch automatically
        if (m_iOldLocalTime == 4 || m_iOldLocalTime == 3) {
            m_bLocalTimeAutomatic = false;
        }
    }
    
    @Override
    protected void onSaveAndSend() {
        saveRecord();
        
        // saveRecord runs first so mMasterId is set. The vCal is sent only when the saved id is
        // positive.
        if (mMasterId > 0) sendVCal(mMasterId);
        
        super.onSaveAndSend();
    }
    
    protected ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> getConflictsForDatePicker(long lDisplayDay) {
        // Returns null when there is no database, and an empty list when there are no matching
        // rows.
        if (App.DB == null) return(null);
        
        ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> aDateTimePickerConflict = new ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict>();
        Calendar calTime = Calendar.getInstance();
        // Only rows on the requested display day whose busyStatus is 2 are reported as conflicts.
        String   sWhere = "displayDay=? AND busyStatus=?";
        String[] sWhereArgs = {Long.toString(lDisplayDay), Integer.toString(2)};
       
        Cursor cDB = App.DB.getInternalEvents(InternalEvents.Fields.FIELDS_JOINED, sWhere, sWhereArgs, null);
        if (cDB != null) {
            for(boolean f=cDB.moveToFirst();f;f=cDB.moveToNext()) {
                ClxDateTimePickerDialog.DateTimePickerConflict cdao = new ClxDateTimePickerDialog.DateTimePickerConflict();
                
                // Columns are read by position in FIELDS_JOINED, so reordering those fields
                // changes what lands in start, end, subject and display day.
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

    protected void loadK9Email(String sFileName) {
        // A null or empty name is ignored. When the file exists, the note is always replaced, but
        // the subject only when the email has a non-empty one.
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
                
                // The subject is trimmed first, so a cursor beyond the trimmed text is pulled back
                // to its end.
                if (iSelectionStart >= 0 && iSelectionStart > sNewSubject.length()) iSelectionStart = sNewSubject.length();
                // A cursor at the end of non-empty text is treated as no cursor, so the link is
                // appended with a separator instead of being inserted.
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
                        // Inserting "Bob" at position 4 of "Meet today" gives "Meet Bob today",
                        // with the cursor at 8, just after "Bob".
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
                // Clamps the cursor again after the final trim, so setSelection never gets a
                // position past the text.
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

    @Override
    protected void showTemplateViews(boolean show) {
        boolean bContactLookup = false;
        // The contact icon shows only when the preference is exactly 1 and template views are
        // hidden.
        if (App.getPrefLong("contactLookupInSubject") == 1) {
            bContactLookup = true;
        }
        if (show) {
            bContactLookup = false; // Hide Contact Icon when showing template views
        }
        findViewById(R.id.linearLayoutTemplate).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageViewAddContactToSubject).setVisibility(bContactLookup ? View.VISIBLE : View.GONE);

        findViewById(R.id.event_start_date_button).setVisibility(show ? View.GONE : View.VISIBLE);
        // End date and time buttons may be absent from the layout. The start buttons are assumed
        // to be present.
        if (findViewById(R.id.event_end_date_button) != null) findViewById(R.id.event_end_date_button).setVisibility(show ? View.GONE : View.VISIBLE);

        if (show) {
            // In template mode the date buttons are hidden and the time buttons are widened to
            // fill the row. updateViewLayout applies the changed params.
            findViewById(R.id.event_start_time_button).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (findViewById(R.id.event_end_time_button) != null) {
                findViewById(R.id.event_end_time_button).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            ((ViewGroup)findViewById(R.id.event_start_time_button).getParent()).updateViewLayout(findViewById(R.id.event_start_time_button), findViewById(R.id.event_start_time_button).getLayoutParams());
            if (findViewById(R.id.event_end_time_button) != null) {
                ((ViewGroup)findViewById(R.id.event_end_time_button).getParent()).updateViewLayout(findViewById(R.id.event_end_time_button), findViewById(R.id.event_end_time_button).getLayoutParams());
            }
        }

        // Checked last so it overrides the visibility set above.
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
        int iRecurrenceType = 0;
        // Returns the id of the selected RecurrenceType, 0 to 6, or 0 (Never) when no spinner or
        // selection exists.
        if (m_cSpinnerRecurrenceType != null && m_cSpinnerRecurrenceType.getSelectedItem() != null) iRecurrenceType = (int) ((RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem()).m_lID;
        
        return(iRecurrenceType);
    }

    private void onButtonEmojiClicked() {
        GridPickerDialog cGridPicker = new GridPickerDialog(getContext(), getDialogTheme());
        cGridPicker.setName(getString(R.string.emoji));

        ArrayList<GridPickerDialog.GridItem> aGridItems   = new ArrayList<GridPickerDialog.GridItem>();
        ArrayList<String>   aEmojiList   = new ArrayList<String>();
        String              sEmojiAll    = "📅📞🤝☑";
        String              sEmojiCustom = App.getPrefStr("emojiCustomList"); // This is the users personal emoji list 
        
        // Add the default event emojis
        for(String sEmoji: EmojiHelper.getAllEmojis(sEmojiAll)) {
            // Merges the built-in event emojis into the user's list. An emoji already contained in
            // the string is not added again.
            if (sEmojiCustom.contains(sEmoji) == false) sEmojiCustom += sEmoji; 
        }

        // Add the current emoji
        if (Utility.isNullOrEmpty(m_sEmoji) == false) {
            // The current emoji is added so it can be shown as selected even if it is in neither
            // list.
            if (sEmojiCustom.contains(m_sEmoji) == false) sEmojiCustom += m_sEmoji;
        }
        
        GridPickerDialog.GridItem cGridItemNone = new GridPickerDialog.GridItem();
        // The first, empty item lets the user clear the emoji.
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
                
                // Dismissing without a confirmed pick keeps the old emoji.
                if (cResult != null && cResult.Result) {
                    m_sEmoji = (String) cResult.Value;
                    Button button = (Button) findViewById(R.id.buttonEmoji);
                    button.setText(m_sEmoji);
                }
            }
        });
        
        cGridPicker.show();
    }


    @Override
    protected void onCategoryAdd(String sCategory) {
        super.onCategoryAdd(sCategory);

        // Categories can carry a ringtone name, so the alarm label is rebuilt after each change.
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
    
    @Override
    protected void focusOnField() {
        Log.d("EventActivity", "focusOnField() " + m_focusField);

        // A focus id pending from resume takes priority over m_focusField. For m_focusField, -1
        // means no focus, 1 means the end of the note, and anything else means the subject.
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
}
