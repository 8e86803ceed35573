package com.zaldanix.clusbsync.activities.events;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Edit screen for a calendar event. initializeView wires every field, and it handles both normal
 * events and templates (m_bIsTemplate).
 */
public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener
{
    private AutoCompleteTextView mSubjectEditText    = null; 
    private EditText             mNoteEditText      = null;
    private EditText             mLocationEditText  = null;

    private String               m_sRRuleTZ         = null; 
    private String               m_sEventTZ         = null; 
    private ClxSimpleDateFormat    mEventDateFormatUTC  = null;
    private ClxSimpleDateFormat    mEventDateFormat     = null;
    private ClxSimpleDateFormat    mEventTimeFormat     = null;
    
    private Button               mStartDate_Button  = null;
    private Button               mStartTime_Button  = null;
    private Button               mEndDate_Button    = null;
    private Button               mEndTime_Button    = null;
    private CheckBox             m_checkPrivate     = null;
    private CheckBox             mAllDay_CheckBox   = null;
    private CheckBox             m_checkCompleted   = null;
    private CheckBox             m_checkLocalTime   = null;
    private ButtonSpinner        mAlarmsPopUpMenu  = null;
    private Utility.UtilityArrayAdapter<AlarmOption> mAlarmsAdapter  = null;
    private ArrayList<AlarmOption> mAlarmOptions = null;
    
    private RecurrenceType[]     m_cRecurrenceTypes = null;
    private RecurrenceDayOfWeek[]   m_cRecurrenceDaysOfWeek = null;
    private ButtonSpinner       m_cSpinnerRecurrenceType  = null;
    private RadioButton          m_cRadioRecurrenceEndNever  = null;
    private RadioButton          m_cRadioRecurrenceEndDate  = null;
    private EditText             m_cEditInterval  = null;
    private LinearLayout         m_cLinearLayoutInterval  = null;
    private LinearLayout         m_cLinearLayoutRecurrenceEnd  = null;
    private LinearLayout         m_cLinearLayoutRecurrenceDayOfWeek = null;
    private Button               m_cButtonRecurrenceEndDate  = null;
    private TextView             m_cTextInterval  = null;
    private Button               m_cButtonRecurrenceDayOfWeek  = null;
    private ButtonSpinner        m_cSpinnerTimeZone     = null;
    private ButtonSpinner        m_cSpinnerBusyStatus ;
    private ButtonSpinner        m_cSpinnerRecurrenceWeekNumber;
    private Button              m_cButtonAlarmTone  = null;
    private CheckBox             m_cCheckSendInvite = null;
    private ImageView           m_imageAddContact = null;
    private ButtonSpinner       m_cSpinnerActivityType = null;
    private int                 m_iTimeZonePos  = 0;             // Our last timezone position
    private long                 m_lLastAlarmMins = -1;
    private long                 m_lAlarmMins = -1;
    protected boolean             m_bAlarmDateTimeSet = false;
    
    private ButtonSpinner        m_cSpinnerOwner = null;
    private LinearLayout         m_layoutOwner = null;

    public static class RecurrenceType extends GenericOptionList.GenericOption
    {
        public RecurrenceType(int iID, String sName)
        {
            super(iID, sName);
        }
        
        /**
         * Ids run 0 to 6 in list order. Id 0 is "Never", which the recurrence spinner falls back
         * to when nothing is selected.
         */
        public static RecurrenceType[] getAll(Context cContext)
        {
            return new RecurrenceType[]{new RecurrenceType(0, cContext.getString(R.string.Never)),
                                      new RecurrenceType(1, cContext.getString(R.string.Recur_Day)),
                                      new RecurrenceType(2, cContext.getString(R.string.Recur_Week)),
                                      new RecurrenceType(3, cContext.getString(R.string.Recur_MonthByDay)),
                                      new RecurrenceType(4, cContext.getString(R.string.Recur_MonthByDate)),
                                      new RecurrenceType(5, cContext.getString(R.string.Recur_YearByDay)),
                                      new RecurrenceType(6, cContext.getString(R.string.Recur_YearByDate))};
        }
    }

    public static class BusyStatus extends Utility.SpinnerItem
    {
        public BusyStatus(String sText, long lId)
        {
            super(sText, lId);
        }

        /**
         * Ids 0 to 4 follow list order. The array order is the order shown in the busy-status
         * spinner.
         */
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
     * All date buttons share dialog 11. The id stored in m_iDateDialogId before showing it tells
     * the dialog which field to set: 1 is start and 3 is end.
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
            // This must be set before showDialog, because the shared dialog reads it to pick the
            // field.
            m_iDateDialogId = mDialogId;
            showDialog(11);
        }
    }
    /**
     * All time buttons share dialog 7. The id is 2 for the start time and 4 for the end time.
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
            showDialog(7);
        }
    }

    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        // The alarm list, adapter, date formats and option arrays are built only once. Later calls
        // to initializeView reuse them. The guard only works if loadAlarmValues leaves
        // mAlarmOptions non-null.
        if (mAlarmOptions == null)
        {
            loadAlarmValues();

            if (isSmallEditScreen())
                mAlarmsAdapter = new Utility.UtilityArrayAdapter<AlarmOption>(getContext(), R.layout.simple_spinner_item_small, mAlarmOptions);
            else
                mAlarmsAdapter = new Utility.UtilityArrayAdapter<AlarmOption>(getContext(), R.layout.utility_spinner_item, mAlarmOptions);
            // The adapter is created here, but it is attached to the alarm spinner only after the
            // layout below has been inflated.
            mAlarmsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mEventTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
            mEventDateFormat = ClxSimpleDateFormat.getMediumDateFormat(getContext());
            // This is a second medium date format, pinned to UTC. For a value stored as UTC
            // midnight of Jan 5, the local format on a UTC-5 device would show Jan 4, while this
            // one shows Jan 5.
            mEventDateFormatUTC = ClxSimpleDateFormat.getMediumDateFormat(getContext());
            mEventDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            m_cRecurrenceTypes = RecurrenceType.getAll(getContext());
            m_cRecurrenceDaysOfWeek = RecurrenceDayOfWeek.getAll(getContext());
        }

        // In tablet sub-screen mode no layout or title bar is set here. The findViewById calls
        // below depend on the event views already being in place.
        if (!isTabletSubScreen())
        {
            // V6 is checked before V4, so the newest layout wins when both apply.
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

        if (App.getPrefBool("multilineSubject"))
        {
            mSubjectEditText.setMaxLines(2);
            // The multi-line flag is OR'd into the current input type so that flags already set
            // stay in effect.
            mSubjectEditText.setInputType(mSubjectEditText.getInputType()|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        
        // The activity itself is the listener for the all-day checkbox. The layout may not contain
        // the checkbox.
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

        mAlarmsPopUpMenu = (ButtonSpinner)findViewById(R.id.event_alarm_spinner);
        mAlarmsPopUpMenu.setAdapter(mAlarmsAdapter);
        mAlarmsPopUpMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The previous minutes are kept before they are overwritten.
                m_lLastAlarmMins = m_lAlarmMins;
                Integer mins = mAlarmOptions.get(position).Minutes;

                // -2 marks the entry that opens dialog 9. The -2 is still stored in m_lAlarmMins
                // below.
                if ((mins != null) && (mins == -2))
                    showDialog(9);
                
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

        // Templates get only time listeners, so their date buttons do nothing when tapped. For
        // regular events, the time listener is attached only when the matching date button exists.
        if (m_bIsTemplate == false)
        {
            if (mStartDate_Button != null)
            {
                OnDateListener onStartDateListener = new OnDateListener(1);
                mStartDate_Button.setOnClickListener(onStartDateListener);
                
                OnTimeListener onStartTimeListener = new OnTimeListener(2);
                mStartTime_Button.setOnClickListener(onStartTimeListener);
            }
    
            if (mEndDate_Button != null)
            {
                OnDateListener onEndDateListener = new OnDateListener(3);
                mEndDate_Button.setOnClickListener(onEndDateListener);
                
                OnTimeListener onEndTimeListener = new OnTimeListener(4);
                mEndTime_Button.setOnClickListener(onEndTimeListener);
            }
        }
        else
        {
            if (mStartTime_Button != null)
            {
                OnTimeListener onStartTimeListener = new OnTimeListener(2);
                mStartTime_Button.setOnClickListener(onStartTimeListener);
            }
    
            if (mEndTime_Button != null)
            {
                OnTimeListener onEndTimeListener = new OnTimeListener(4);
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
        
        initializeLinking      (R.id.event_linkinginfo_links,   R.id.button_link_add, false);
        initializeCategories   (R.id.event_category_entries, R.id.button_category_add, false);

        // The two end-option radios are kept mutually exclusive by hand. Each one clears the other
        // only when it becomes checked. The resulting unchecked callback is ignored, so the two
        // listeners do not loop.
        if (true)
        {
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

        Utility.fillSpinner(m_cSpinnerRecurrenceType, getContext(), m_cRecurrenceTypes, false, isSmallEditScreen());

        m_cSpinnerRecurrenceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> cAdapterView, View cView, int iPostion, long lId)
            {
                // The item id is passed on, not the position.
                onChangeRecurrence((int)lId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // With no selection, the recurrence controls are shown as for "Never" (id 0).
                showRecurrence(0);
            }
        });

        m_cButtonRecurrenceEndDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDialog(5);
            }
        });

        m_cButtonRecurrenceDayOfWeek.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDialog(6);
            }
        });
        
        Utility.fixLargeEditText((EditText)findViewById(R.id.event_note), (ScrollView)findViewById(R.id.event_scrollview));
        
        // Without a database, the adapter is built without the zones found in the calendar table.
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
                
                // The spinner can report the same position again, for example when it is set up or
                // re-selected. Only an actual change updates the zones. m_iTimeZonePos starts at
                // 0, so an initial report of position 0 is ignored.
                if (iPosition != m_iTimeZonePos)
                {
                    Log.d("EventActivity", "onItemSelected() for timezone");
                    
                    TimeZoneEntry dateItem = (TimeZoneEntry)m_cSpinnerTimeZone.getItemAtPosition(iPosition);
                    if (dateItem != null)
                    {
                        // The recurrence rule and the event always take the same zone id from the
                        // selected entry.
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

        // Visibility and filling use the same check, so the spinner is filled only when its row is
        // shown.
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

        findViewById(R.id.event_alarm_datetime).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDialog(10);
            }
        });

        CheckBox checkAlarmDateTimeSet = (CheckBox)findViewById(R.id.event_alarm_datetime_set);
        checkAlarmDateTimeSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton paramCompoundButton, boolean isChecked)
            {
                // The flag is stored first, because both update calls below read it.
                m_bAlarmDateTimeSet = isChecked;
                updateAlarmDateTimeString();
                updateQuickOptionsAlarmValue();
            }
        });
        
        // A missing "autoComplete" preference counts as 1, so autocomplete is on by default. 4L is
        // passed to setupAutocomplete unchanged.
        if (App.getPrefLong("autoComplete", 1) == 1)
            setupAutocomplete((AutoCompleteTextView)findViewById(R.id.event_subject), 4L);
        
        ((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
        this.initializeAttachmentListControl((AttachmentListControl)findViewById(R.id.attachmentListControl));

        // This notice only becomes visible here. It is never hidden again in this method.
        if (App.usePhoneLocalTime())
            findViewById(R.id.textViewTimeZoneWillNotShift).setVisibility(View.VISIBLE);
        
        // The local-time row stays visible only in the home-time-zone-only mode. Its checkbox
        // listener is attached either way.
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
        
        m_layoutOwner = (LinearLayout)findViewById(R.id.linearLayoutOwner);
        m_cSpinnerOwner = (ButtonSpinner)findViewById(R.id.SpinnerOwner);
        // The owner row is hidden only when it exists and owners are not supported. If the row is
        // absent, the spinner is filled whenever it exists.
        if ((m_layoutOwner != null) && (isOwnerSupported() == false))
        {
            m_layoutOwner.setVisibility(LinearLayout.GONE);
        }
        else
        if (m_cSpinnerOwner != null)
        {
            fillOwners(m_cSpinnerOwner);
        }

        // The completed checkbox is dereferenced without a null check, so every layout used above
        // must contain it.
        m_checkCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton paramCompoundButton, boolean isChecked)
            {
                onCompleted(isChecked);
            }
        });
        
        // V6-only setup runs last, after all the shared wiring is done.
        if (App.useInterfaceV6OrHigher(getContext()))
        {
            initializeViewV6();
        }
        
		HtmlHelper.initializeHtmlEditButtons((LinearLayout)findViewById(R.id.linearLayoutHtmlEditButtons), mNoteEditText);
    }
}
