package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Ask the user to select a start and end date and time 
 */
public class ClxDateTimePickerDialog extends Dialog {
    public static final String TAG = "ClxDateTimePickerDialog";

    protected OnDateTimeSelectedListener m_cOnDateTimeSelectedListener = null;
    protected OnDateTimeOffsetSelectedListener m_cOnDateTimeOffsetSelectedListener = null;

    public static final int DATE_START = 0;
    public static final int DATE_END = 1;

    protected int m_iDateID = 0;

    public static int DAY_OFFSET_NONE = -10000;
    protected int m_iDayOffset = 0;

    /** Cached start date */
    protected int m_iStartYear = 0;
    protected int m_iStartMonth = 0;
    protected int m_iStartDay = 0;

    /** Cached time picked, since the calendar has two separate views for hours
     * and minutes, we instead cache them here */
    protected int m_iStartHour = 0;
    protected int m_iStartMinute = 0;

    /** Cached end date */
    protected int m_iEndYear = 0;
    protected int m_iEndMonth = 0;
    protected int m_iEndDay = 0;

    /** Cached time picked, since the calendar has two separate views for hours
     * and minutes, we instead cache them here */
    protected int m_iEndHour = 0;
    protected int m_iEndMinute = 0;

    /** Used to save the time difference between the start and the end time
    so that it is preserved when changing the start or end time. */
    protected long m_lLastTimeDifference = 0;

    /** Should we show the allday label */
    protected boolean m_bIncludeAllday = true;

    /** Should we show the start or end time widgets */
    protected boolean m_bIncludeEndTime = true;
    protected boolean m_bIncludeStartTime = true;

    protected boolean m_bIncludeDayOffset = false;

    /** Is this an all day event */
    protected boolean m_bAllday = false;

    /** Date picker dialog */
    protected ClxDatePickerDialog m_cDatePickerDialog = null;

    /** Adapter for the hours list */
    protected DateTimeAdapter m_cAdapterHours = null;

    /** Adapter for the minutes list */
    protected DateTimeAdapter m_cAdapterMinutes = null;

    /** Label to display for the start date */
    protected String m_sStartDateLabel = null;

    /** Label to display for the end date */
    protected String m_sEndDateLabel = null;

    /** Did the user cancel the dialog */
    protected boolean m_bCanceled = false;

    /** Minute interval for the minute spinner */
    protected int m_iTimeInterval = 5;

    /** Selected time, DATE_START or DATE_END */
    protected int m_iSelectedDate = 0;

    /** Did the user change the day (not the time of day) of the start time **/
    protected boolean m_bStartDayChanged = false;

    /** Did the user change the day (not the time of day) of the end time **/
    protected boolean m_bEndDayChanged = false;

    /** Duration radio buttons - 30 minutes, 1 hour, 2 hours, else **/
    protected RadioGroup m_radiogroupDuration = null;

    /** Used to prevent onRadioDurationChanged() from running on startup -
     * onRadioDurationChanged() needs to know what state the widget was in.
     */
    protected int m_iRadioDurationCheckedID = 0;

    /** Current theme in use */
    protected int m_iThemeID = R.style.CLTheme_White_Dialog;

    protected boolean m_bShowDatePickerOnLaunch = false;

    /** Should the date be editable. Set to false to hide the date **/
    protected boolean m_bDateEditable = true;

    public ClxDateTimePickerDialog(Context cContext) {
        super(cContext);
    }

    public ClxDateTimePickerDialog(Context cContext, int iThemeID) {
        super(cContext, iThemeID);
        m_iThemeID = iThemeID;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // If the start and end date labels were not set then use the default
        if (m_sStartDateLabel == null) {
            m_sStartDateLabel = getContext().getString(R.string.field_startdate);
        }
        if (m_sEndDateLabel == null) {
            m_sEndDateLabel = getContext().getString(R.string.field_enddate);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.datetime_picker);
        
        m_cDatePickerDialog = new ClxDatePickerDialog(getContext(), m_iThemeID);
        m_cDatePickerDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int iYear, int iMonth, int iDay) {
                // The day-changed flag is set only after this call, so the first date pick still
                // carries the other side's date along with it. Each later pick on either side
                // stops that mirroring.
                ClxDateTimePickerDialog.this.onDateSelected(m_iDateID, iYear, iMonth, iDay);
                
                // Keep track if we changed just the day, not the start or end times
                // so we know if we have to adjust the start or end time backwards
                // or forwards when changing the start or end day
                if (m_iDateID == R.id.TextViewStartDate)
                    m_bStartDayChanged = true;
                else if (m_iDateID == R.id.TextViewEndDate)
                    m_bEndDayChanged = true;
            }
        });
        
        m_cAdapterHours = new DateTimeAdapter(getContext(), Hour.getAll(getContext()));
        ((ListView)findViewById(R.id.ListViewHours)).setAdapter(m_cAdapterHours);
        ((ListView)findViewById(R.id.ListViewHours)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ? > parent, View view, int iPosition, long lID) {
                m_cAdapterHours.selectOptionByPosition(iPosition);
                if (isStartTimeSelected()) {
                    // The duration is captured before the start fields change so the end can move
                    // by the same amount. For example, 9:00–10:30 with hour 11 picked becomes
                    // 11:00–12:30. onChangeDateTime may already have moved the end, but the end is
                    // recomputed here regardless.
                    long lTimeDifference = toTime(DATE_END) - toTime(DATE_START); // In case the end time also needs to change

                    updateStartTimeValues();
                    updateStartTimeText();
                    onChangeDateTime(DATE_START);

                    // Starting time may have changed, but kept the same duration with a new end time
                    toTime(DATE_END, toTime(DATE_START) + lTimeDifference);
                    updateEndTimeText();
                    updateEndDateText();
                    // Only the hour list needs the minute busy marks redone, because the minute
                    // marks depend on which hour is selected.
                    updateConflictMinutes();
                }
                else if (isEndTimeSelected()) {
                    updateEndTimeValues();
                    updateEndTimeText();
                    onChangeDateTime(DATE_END);
                    updateRadioDuration();
                    updateConflictMinutes();
                }
            }
        });

        
        // m_iTimeInterval and both date labels are read only here. setTimeInterval,
        // setStartDateLabel and setEndDateLabel therefore take effect only when they are called
        // before the dialog is first created.
        m_cAdapterMinutes = new DateTimeAdapter(getContext(), Minute.getAll(getContext(), m_iTimeInterval));
        ((ListView)findViewById(R.id.ListViewMinutes)).setAdapter(m_cAdapterMinutes);
        ((ListView)findViewById(R.id.ListViewMinutes)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ? > parent, View view, int iPosition, long lID) {
                m_cAdapterMinutes.selectOptionByPosition(iPosition);
                if (isStartTimeSelected()) {
                    long lTimeDifference = toTime(DATE_END) - toTime(DATE_START); // In case the end time also needs to change

                    updateStartTimeValues();
                    updateStartTimeText();
                    onChangeDateTime(DATE_START);

                    // Starting time may have changed, but kept the same duration with a new end time
                    toTime(DATE_END, toTime(DATE_START) + lTimeDifference);
                    updateEndTimeText();
                    updateEndDateText();
                }
                else if (isEndTimeSelected()) {
                    updateEndTimeValues();
                    updateEndTimeText();
                    onChangeDateTime(DATE_END);
                    updateRadioDuration();
                }
            }
        });

        ((Button)findViewById(R.id.ButtonOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View cView) {
                // Dismiss this dialog and invoke onStop() to notify the listener
                dismiss();
            }
        });

        ((Button)findViewById(R.id.ButtonCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View cView) {
                // Dismiss this dialog; onStop() skips the listener since it was canceled
                m_bCanceled = true;
                dismiss();
            }
        });

        setupButton((TextView)findViewById(R.id.TextViewStartTime), new View.OnClickListener() {
            public void onClick(View cView) {
                onSelectStartTime();
            }
        });

        setupButton((TextView)findViewById(R.id.TextViewEndTime), new View.OnClickListener() {
            public void onClick(View cView) {
                onSelectEndTime();
            }
        });

        setupButtonDate((TextView)findViewById(R.id.TextViewStartDate));
        setupButtonDate((TextView)findViewById(R.id.TextViewEndDate));

        ((CheckBox)findViewById(R.id.CheckBoxAllDay)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cButton, boolean bChecked) {
                onUntimed(bChecked);
            }
        });

        ((TextView)findViewById(R.id.TextViewStartDateLabel)).setText(m_sStartDateLabel);
        ((TextView)findViewById(R.id.TextViewEndDateLabel)).setText(m_sEndDateLabel);

        m_radiogroupDuration = (RadioGroup)findViewById(R.id.radioGroupDuration);
        View.OnClickListener onRadioDurationChanged = new View.OnClickListener() {
            public void onClick(View v) {onRadioDurationChanged();}
        };
        findViewById(R.id.radio30Minutes).setOnClickListener(onRadioDurationChanged);
        findViewById(R.id.radio1Hour).setOnClickListener(onRadioDurationChanged);
        findViewById(R.id.radio2Hours).setOnClickListener(onRadioDurationChanged);
        findViewById(R.id.radioOther).setOnClickListener(onRadioDurationChanged);
            
        // The item ids are days before the date. DAY_OFFSET_NONE disables both time lists.
        // onItemSelected casts the id back to int.
        ArrayList<Utility.SpinnerItem> arrayDayOffsets = new ArrayList<Utility.SpinnerItem>();
        arrayDayOffsets.add(new Utility.SpinnerItem(getContext().getString(R.string.None), DAY_OFFSET_NONE));
        arrayDayOffsets.add(new Utility.SpinnerItem(getContext().getString(R.string.day_of), 0));
        arrayDayOffsets.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before), 1));
        arrayDayOffsets.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_2), 2));
        arrayDayOffsets.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_3), 3));
        arrayDayOffsets.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_4), 4));
        arrayDayOffsets.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_5), 5));
        arrayDayOffsets.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_6), 6));
        arrayDayOffsets.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_7), 7));

        Utility.fillSpinner((Spinner)findViewById(R.id.spinnerDayOffset), getContext(), arrayDayOffsets);

        ((Spinner)findViewById(R.id.spinnerDayOffset)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView< ? > cParent, View cView, int iPosition, long lID) {
                Utility.SpinnerItem oItem = (Utility.SpinnerItem)cParent.getAdapter().getItem(iPosition);
                
                // Choosing "None" greys out the hour and minute lists and disables them. Any other
                // choice re-enables them.
                m_iDayOffset = (int)oItem.m_lId;
                
                ((ListView)findViewById(R.id.ListViewHours)).setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
                ((ListView)findViewById(R.id.ListViewMinutes)).setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
                
                m_cAdapterHours.setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
                m_cAdapterMinutes.setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
    
                m_cAdapterHours.notifyDataSetChanged();
                m_cAdapterMinutes.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView< ? > arg0) {
                
            }
        });
    }

    public void setOnDateTimeSelectedListener(OnDateTimeSelectedListener cListener) {
        m_cOnDateTimeSelectedListener = cListener;
    }

    public void setOnDateTimeOffsetSelectedListener(OnDateTimeOffsetSelectedListener cListener) {
        m_cOnDateTimeOffsetSelectedListener = cListener;
    }

    protected void setupButtonDate(TextView cTextView) {
        setupButton(cTextView, new View.OnClickListener() {
            public void onClick(View cView) {
                // The view id decides which side the date picker's result is written to.
                m_iDateID = cView.getId();
                showDatePicker();
            }
        });
    }

    protected void setupButton(TextView cTextView, View.OnClickListener cListener) {
        DisplayMetrics oDisplayMetrics = App.getDisplayMetrics(getContext()); 
        // Border width is 2 dp in pixels; at density 1.5 it is 3 px.
        int iBorderWidth = (int)(oDisplayMetrics.density * 2.0f);
        
        if (App.useInterfaceV4OrHigher(getContext()) && App.Colors.isColorsV4()) {
            cTextView.setBackgroundDrawable(new BorderDrawableSelector(App.Colors.ColorDatePickerButtonBackground, App.Colors.ColorDatePickerButtonBackground, iBorderWidth, App.Colors.ColorDejaBlue));
        }
        else
            cTextView.setBackgroundResource(R.drawable.time_button);

        cTextView.setOnClickListener(cListener);
        cTextView.setTextColor(Color.WHITE);
    }

    /**
     * The matching time field is selected together with the date, so list clicks made afterwards
     * apply to the side whose date is being edited.
     */
    protected void showDatePicker() {
        if (m_iDateID == R.id.TextViewStartDate) {
            m_cDatePickerDialog.initialize(m_iStartYear, m_iStartMonth, m_iStartDay);
            m_cDatePickerDialog.setSelectedDate(m_iStartYear, m_iStartMonth, m_iStartDay);
        }
        else {
            m_cDatePickerDialog.initialize(m_iEndYear, m_iEndMonth, m_iEndDay);
            m_cDatePickerDialog.setSelectedDate(m_iEndYear, m_iEndMonth, m_iEndDay);
        }
        m_cDatePickerDialog.show();

        if (m_iDateID == R.id.TextViewStartDate)
            onSelectStartTime();
        else
            onSelectEndTime();
    }

    protected void onDateSelected(int iDateID, int iYear, int iMonth, int iDay) {
        if (iDateID == R.id.TextViewStartDate) {
            m_iStartYear = iYear;
            m_iStartMonth = iMonth;
            m_iStartDay = iDay;
            onChangeDateTime(DATE_START);
            updateStartDateText();
            
            // While neither day has been changed by hand, the end is moved to the same day as the
            // start. If that puts the end before the start (start 22:00, end 01:00), the end is
            // pushed one day later first. This keeps the real gap, so onChangeDateTime stores 3
            // hours instead of overwriting the end with an old difference.
            if (m_bStartDayChanged == false && m_bEndDayChanged == false) {
                m_iEndYear = iYear;
                m_iEndMonth = iMonth;
                m_iEndDay = iDay;
                if (toTime(DATE_END) < toTime(DATE_START)) {
                    // If there is no longer enough time between the start and end
                    // of our event then add more time between the start and end
                    // of our event before changing the end day again or we will
                    // lose the very useful time difference stored by our last
                    // call to onChangeDateTime().
                    Calendar cCalendar = Calendar.getInstance();
                    cCalendar.setTimeInMillis(toTime(DATE_END));
                    cCalendar.add(Calendar.DATE, 1);
                    toTime(DATE_END, cCalendar.getTimeInMillis());
                }
                onChangeDateTime(DATE_END);
                updateEndDateText();
            }
        }
        else if (iDateID == R.id.TextViewEndDate) {
            m_iEndYear = iYear;
            m_iEndMonth = iMonth;
            m_iEndDay = iDay;
            onChangeDateTime(DATE_END);
            updateEndDateText();
            
            if (m_bStartDayChanged == false && m_bEndDayChanged == false) {
                m_iStartYear = iYear;
                m_iStartMonth = iMonth;
                m_iStartDay = iDay;
                
                // This mirrors the start branch: when copying the date puts the start after the
                // end, the start moves back one day. The positive gap is then preserved rather
                // than replaced.
                if (toTime(DATE_END) < toTime(DATE_START)) {
                    // If there is no longer enough time between the start and end
                    // of our event then move the start a day back before changing
                    // the start day again or we will lose the very useful time
                    // difference stored by our last call to onChangeDateTime().
                    Calendar cCalendar = Calendar.getInstance();
                    cCalendar.setTimeInMillis(toTime(DATE_START));
                    cCalendar.add(Calendar.DATE, -1);
                    toTime(DATE_START, cCalendar.getTimeInMillis());
                }
                
                onChangeDateTime(DATE_START);
                updateStartDateText();
            }
        }
        
        updateConflicts();
    }

    protected void updateStartDateText() {
        // Only the date fields are set; the current time of day stays but is not part of the
        // formatted text.
        Calendar cCalendar = Calendar.getInstance();
        ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
        cCalendar.set(Calendar.YEAR, m_iStartYear);
        cCalendar.set(Calendar.MONTH, m_iStartMonth);
        cCalendar.set(Calendar.DATE, m_iStartDay);

        String sStartDate = dateFormat.format(cCalendar.getTimeInMillis());
        TextView cTextView = (TextView)findViewById(R.id.TextViewStartDate);
        if (cTextView != null) {
            cTextView.setText(sStartDate);
        }
    }

    protected void updateEndDateText() {
        Calendar cCalendar = Calendar.getInstance();
        ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
        cCalendar.set(Calendar.YEAR, m_iEndYear);
        cCalendar.set(Calendar.MONTH, m_iEndMonth);
        cCalendar.set(Calendar.DATE, m_iEndDay);

        String sStartDate = dateFormat.format(cCalendar.getTimeInMillis());
        TextView cTextView = (TextView)findViewById(R.id.TextViewEndDate);
        if (cTextView != null) {
            cTextView.setText(sStartDate);
        }
    }

    /**
     * @see android.app.Dialog#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The flag is reset on every show, so a dialog cancelled once still reports when shown
        // again.
        m_bCanceled = false;
        loadTime();
        
        if (m_bShowDatePickerOnLaunch) {
            // The picker is posted rather than shown directly, so it opens only after this dialog
            // has finished starting and loading its times.
            new Handler().post(new Runnable () {
                public void run() {
                    showDatePicker();
                }
            });
        }
        
        findViewById(R.id.TextViewStartDate).setVisibility(m_bDateEditable ? View.VISIBLE : View.GONE);
        findViewById(R.id.TextViewEndDate).setVisibility(m_bDateEditable ? View.VISIBLE : View.GONE);
    }

    /**
     * @see android.app.Dialog#onStop()
     */
    @Override
    protected void onStop() {
        // Only the Cancel button sets m_bCanceled. Any other dismissal, including OK, reports the
        // values. If both listeners are set, only the start/end listener is called.
        if (m_bCanceled == false) {
            if (m_cOnDateTimeSelectedListener != null)
                m_cOnDateTimeSelectedListener.onDateTimeSelected(toTime(DATE_START), toTime(DATE_END), m_bAllday);
            else if (m_cOnDateTimeOffsetSelectedListener != null)
                m_cOnDateTimeOffsetSelectedListener.onDateTimeOffsetSelected(m_iDayOffset, m_iStartHour, m_iStartMinute);
        }

        super.onStop();
    }

    protected void onSelectStartTime() {
        if (m_bAllday == false) {
            ((TextView)findViewById(R.id.TextViewStartTime)).setSelected(true);
            ((TextView)findViewById(R.id.TextViewEndTime)).setSelected(false);
            updateStartTimeList();
            ((ListView)findViewById(R.id.ListViewHours)).setSelection(m_iStartHour);
            updateConflicts();
        }
    }

    protected void onSelectEndTime() {
        if (m_bAllday == false) {
            ((TextView)findViewById(R.id.TextViewStartTime)).setSelected(false);
            ((TextView)findViewById(R.id.TextViewEndTime)).setSelected(true);
            updateEndTimeList();
            ((ListView)findViewById(R.id.ListViewHours)).setSelection(m_iEndHour);
            updateConflicts();
        }
    }

    protected void updateStartTimeText() {
        ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());

        Calendar cCalendar = Calendar.getInstance();
        cCalendar.set(Calendar.HOUR_OF_DAY, m_iStartHour);
        cCalendar.set(Calendar.MINUTE, m_iStartMinute);
        cCalendar.set(Calendar.SECOND, 0);
        cCalendar.set(Calendar.MILLISECOND, 0);
        
        String sStartTime;
	    if (m_bAllday) {
	        // In all day events the start/end times are irrelevent
            sStartTime = getContext().getString(R.string.all_day);
	    }
	    else {
	        sStartTime = timeFormat.format(cCalendar.getTimeInMillis());
	    }

        ((TextView)findViewById(R.id.TextViewStartTime)).setText(sStartTime);
    }

    protected void updateEndTimeText() {
        ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());

        Calendar cCalendar = Calendar.getInstance();
        cCalendar.set(Calendar.HOUR_OF_DAY, m_iEndHour);
        cCalendar.set(Calendar.MINUTE, m_iEndMinute);
        cCalendar.set(Calendar.SECOND, 0);
        cCalendar.set(Calendar.MILLISECOND, 0);
        
        String sEndTime;
	    if (m_bAllday) {
	        // In all day events the start/end times are irrelevent
            sEndTime = getContext().getString(R.string.all_day);
	    }
	    else {
	        sEndTime = timeFormat.format(cCalendar.getTimeInMillis());
	    }
        ((TextView)findViewById(R.id.TextViewEndTime)).setText(sEndTime);
    }


    protected void updateStartTimeList() {

        if (m_bAllday == false) {
            m_cAdapterHours.selectOptionByID(m_iStartHour);
            m_cAdapterMinutes.selectOptionByID(m_iStartMinute);
        }
    }

    protected void updateEndTimeList() {
        if (m_bAllday == false) {
            m_cAdapterHours.selectOptionByID(m_iEndHour);
            m_cAdapterMinutes.selectOptionByID(m_iEndMinute);
        }
    }

    protected void updateStartTimeValues() {
        m_iStartHour = m_cAdapterHours.getSelectedID();
        m_iStartMinute = m_cAdapterMinutes.getSelectedID();
        
        if (m_iStartHour < 0)
            m_iStartHour = 0;
        if (m_iStartMinute < 0)
            m_iStartMinute = 0;
    }

    protected void updateEndTimeValues() {
        m_iEndHour = m_cAdapterHours.getSelectedID();
        m_iEndMinute = m_cAdapterMinutes.getSelectedID();
        
        if (m_iEndHour < 0)
            m_iEndHour = 0;
        if (m_iEndMinute < 0)
            m_iEndMinute = 0;
    }

    protected boolean isStartTimeSelected() {
        return ((TextView)findViewById(R.id.TextViewStartTime)).isSelected();
    }

    protected boolean isEndTimeSelected() {
        return ((TextView)findViewById(R.id.TextViewEndTime)).isSelected();
    }

    /**
     * Loads the start and end dates and times into the widgets, defaulting to the
     * next quarter hour with a one hour duration if no dates were set.
     */
    protected void loadTime() {
        Calendar cCalendar = Calendar.getInstance();
        
        // Defaults apply only when a year is still 0 and the dialog is not in day-offset mode. The
        // start is rounded up to the next quarter hour, and the end is one hour later. For
        // example, 10:07 gives 7 % 15 = 7, adds 8 minutes, and yields 10:15–11:15. 10:00 stays as
        // it is, and 23:53 rolls to 00:00 on the next day through Calendar.
        if ((m_iStartYear == 0 || m_iEndYear == 0) && m_bIncludeDayOffset == false) {
            int iMinutes = cCalendar.get(Calendar.MINUTE);
            iMinutes %= 15;
            if (iMinutes != 0)
                cCalendar.add(Calendar.MINUTE, 15 - iMinutes);

            m_iStartYear = cCalendar.get(Calendar.YEAR);
            m_iStartMonth = cCalendar.get(Calendar.MONTH);
            m_iStartDay = cCalendar.get(Calendar.DATE);

            m_iStartHour = cCalendar.get(Calendar.HOUR_OF_DAY);
            m_iStartMinute = cCalendar.get(Calendar.MINUTE);
            
            cCalendar.add(Calendar.HOUR_OF_DAY, 1);
            
            m_iEndYear = cCalendar.get(Calendar.YEAR);
            m_iEndMonth = cCalendar.get(Calendar.MONTH);
            m_iEndDay = cCalendar.get(Calendar.DATE);

            m_iEndHour = cCalendar.get(Calendar.HOUR_OF_DAY);
            m_iEndMinute = cCalendar.get(Calendar.MINUTE);
        }

        updateStartTimeText();
        updateEndTimeText();

        // The date-selection path runs for each side so the date labels, the start-before-end
        // ordering, the stored difference and the busy marks are all refreshed on every show.
        boolean bStartDayChanged = m_bStartDayChanged;
        m_bStartDayChanged = true;
        onDateSelected(R.id.TextViewStartDate, m_iStartYear, m_iStartMonth, m_iStartDay);
        onDateSelected(R.id.TextViewEndDate, m_iEndYear, m_iEndMonth, m_iEndDay);
        m_bStartDayChanged = bStartDayChanged;

        if (m_iSelectedDate == DATE_START) {
            ((TextView)findViewById(R.id.TextViewStartTime)).setSelected(true);
            ((TextView)findViewById(R.id.TextViewEndTime)).setSelected(false);
            updateStartTimeList();
        }
        else if (m_iSelectedDate == DATE_END) {
            ((TextView)findViewById(R.id.TextViewEndTime)).setSelected(true);
            ((TextView)findViewById(R.id.TextViewStartTime)).setSelected(false);
            updateEndTimeList();
        }

        ((CheckBox)findViewById(R.id.CheckBoxAllDay)).setChecked(m_bAllday);
        ((ListView)findViewById(R.id.ListViewHours)).setSelection(m_iStartHour);
        ((ListView)findViewById(R.id.ListViewMinutes)).setSelection(m_iStartMinute);

        findViewById(R.id.LinearLayoutEndDate).setVisibility(m_bIncludeEndTime ? View.VISIBLE : View.GONE);
        findViewById(R.id.LinearLayoutDuration).setVisibility(m_bIncludeEndTime ? View.VISIBLE : View.GONE);
        findViewById(R.id.LinearLayoutStartDate).setVisibility(m_bIncludeStartTime ? View.VISIBLE : View.GONE);
        findViewById(R.id.CheckBoxAllDay).setVisibility(m_bIncludeAllday ? View.VISIBLE : View.GONE);
        findViewById(R.id.LinearLayoutDayOffset).setVisibility(m_bIncludeDayOffset ? View.VISIBLE : View.GONE);

        if (m_bIncludeDayOffset) {
            findViewById(R.id.LinearLayoutDuration).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutEndDate).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutStartDate).setVisibility(View.GONE);
            findViewById(R.id.CheckBoxAllDay).setVisibility(View.GONE);
            
            Utility.SetSpinnerItemLong((Spinner)findViewById(R.id.spinnerDayOffset), m_iDayOffset);
        }
            
        updateRadioDuration();
        // The checked id is recorded only after updateRadioDuration has put the group in its
        // initial state. Until then onRadioDurationChanged returns early.
        m_iRadioDurationCheckedID = m_radiogroupDuration.getCheckedRadioButtonId();
        updateConflicts();
    }

    /**
     * Called when the user checks or unchecks the all day event check box.
     * @param bAllday Is this an all day event.
     */
    protected void onUntimed(boolean bAllday) {
        m_bAllday = bAllday;

        // Unchecking selects the start field and reloads the start time into the lists. The end
        // field stays unselected, so later list clicks change the start.
        if (bAllday) {
        	// Disable view specific hour/minute selection components
            ((ListView)findViewById(R.id.ListViewHours)).setEnabled(false);
            ((ListView)findViewById(R.id.ListViewMinutes)).setEnabled(false);

            ((TextView)findViewById(R.id.TextViewStartTime)).setEnabled(false);
            ((TextView)findViewById(R.id.TextViewEndTime)).setEnabled(false);
            
            // Ensure nothing is selected
            ((TextView)findViewById(R.id.TextViewStartTime)).setSelected(false);
            ((TextView)findViewById(R.id.TextViewEndTime)).setSelected(false);

        	// Disable the list adapters
            m_cAdapterHours.setEnabled(false);
            m_cAdapterMinutes.setEnabled(false);

        	// clear the selected options
            m_cAdapterHours.clearSelection();
            m_cAdapterMinutes.clearSelection();

            // Change the start/end time text
            ((TextView)findViewById(R.id.TextViewStartTime)).setText(getContext().getString(R.string.all_day));
            ((TextView)findViewById(R.id.TextViewEndTime)).setText(getContext().getString(R.string.all_day));
            
            findViewById(R.id.radio30Minutes).setEnabled(false);
            findViewById(R.id.radio1Hour).setEnabled(false);
            findViewById(R.id.radio2Hours).setEnabled(false);
            findViewById(R.id.radioOther).setEnabled(false);
        }
        else {
            // This isn't an all day event Enable the view specific hour/minute selection components
            ((ListView)findViewById(R.id.ListViewHours)).setEnabled(true);
            ((ListView)findViewById(R.id.ListViewMinutes)).setEnabled(true);

            ((TextView)findViewById(R.id.TextViewStartTime)).setEnabled(true);
            ((TextView)findViewById(R.id.TextViewEndTime)).setEnabled(true);
            
            // Select the start time
            ((TextView)findViewById(R.id.TextViewStartTime)).setSelected(true);

        	// Enable the list adapters
            m_cAdapterHours.setEnabled(true);
            m_cAdapterMinutes.setEnabled(true);
            
            updateStartTimeList();
            updateStartTimeText();
            updateEndTimeText();
            
            findViewById(R.id.radio30Minutes).setEnabled(true);
            findViewById(R.id.radio1Hour).setEnabled(true);
            findViewById(R.id.radio2Hours).setEnabled(true);
            findViewById(R.id.radioOther).setEnabled(true);
        }
        
        m_cAdapterHours.notifyDataSetChanged();
        m_cAdapterMinutes.notifyDataSetChanged();
        updateRadioDuration();
    }

    /**
     * Called when the user changes the start or end date and/or time or when the all day check box was checked
     * or unchecked. It will ensure the start date is prior to the end date by changing one or the other. It
     * will also save the difference between the start and end date in between invocations.
     * @param iChangedDateID The date that was changed @see DATE_START @see DATE_END.
     */
    protected void onChangeDateTime(int iChangedDateID) {
        // Sanity check to ensure the saved time differsnce is sane
        if (m_lLastTimeDifference < 0)
            m_lLastTimeDifference = 0;

        if (m_lLastTimeDifference > DateUtils.DAY_IN_MILLIS)
            m_lLastTimeDifference = DateUtils.HOUR_IN_MILLIS;

        long lStart = toTime(DATE_START);
        long lEnd = toTime(DATE_END);
        
        // Ensure the start and end date values are valid
        if (iChangedDateID == DATE_START) {
            if (lEnd < lStart) {
                lEnd = lStart + m_lLastTimeDifference;
                toTime(DATE_END, lEnd);
                
                // The lists are refreshed only when the end is being edited, because they always
                // show the selected side.
                if (isEndTimeSelected())
                    updateEndTimeList(); // Hours and minutes may have automatically changed with end date
                
                updateEndTimeText();
                updateEndDateText();
            }
        }
        else if (iChangedDateID == DATE_END) {
            if (lStart > lEnd) {
                lStart = lEnd - m_lLastTimeDifference;
                toTime(DATE_START, lStart);
            
                // Same for the start: the lists change only when the start side is being shown.
                if (isStartTimeSelected())
                    updateStartTimeList(); // Hours and minutes may have automatically changed with start date
                
                updateStartTimeText();
                updateStartDateText();
            }
        }

        // Store the difference between the start and end date beetwen calls to onChangeDateTime()
        m_lLastTimeDifference = lEnd - lStart;
    }

    /**
     * All-day values are built at 12:00 UTC, and toTime(int, long) reads them back in UTC under
     * the same flag, so year, month and day survive the round trip. m_bAllday must therefore hold
     * its final value before any conversion; flipping it changes how the same stored fields turn
     * into milliseconds.
     */
    protected long toTime(int iChangedDateID) {
        Calendar cCalendar = Calendar.getInstance();
        if (m_bAllday)
            cCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (iChangedDateID == DATE_START) {
            if (m_bAllday)
                cCalendar.set(m_iStartYear, m_iStartMonth, m_iStartDay, 12, 0, 0);
            else
                cCalendar.set(m_iStartYear, m_iStartMonth, m_iStartDay, m_iStartHour, m_iStartMinute, 0);
        }
        else {
            if (m_bAllday)
                cCalendar.set(m_iEndYear, m_iEndMonth, m_iEndDay, 12, 0, 0);
            else
                cCalendar.set(m_iEndYear, m_iEndMonth, m_iEndDay, m_iEndHour, m_iEndMinute, 0);
        }
        cCalendar.set(Calendar.MILLISECOND, 0);

        return cCalendar.getTimeInMillis();
    }

    protected void toTime(int iChangedDateID, long lTime) {
        Calendar cCalendar = Calendar.getInstance();
        if (m_bAllday)
            cCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        cCalendar.setTimeInMillis(lTime);

        if (iChangedDateID == DATE_START) {
            m_iStartYear     = cCalendar.get(Calendar.YEAR);
            m_iStartMonth    = cCalendar.get(Calendar.MONTH);
            m_iStartDay      = cCalendar.get(Calendar.DATE);
            m_iStartHour     = cCalendar.get(Calendar.HOUR_OF_DAY);
            m_iStartMinute   = cCalendar.get(Calendar.MINUTE);
        }
        else if (iChangedDateID == DATE_END) {
            m_iEndYear     = cCalendar.get(Calendar.YEAR);
            m_iEndMonth    = cCalendar.get(Calendar.MONTH);
            m_iEndDay      = cCalendar.get(Calendar.DATE);
            m_iEndHour     = cCalendar.get(Calendar.HOUR_OF_DAY);
            m_iEndMinute   = cCalendar.get(Calendar.MINUTE);
        }
    }

    /**
     * The start and end are both set to lTime and the end widgets are hidden. The time is decoded
     * with whatever all-day flag was in effect before this call.
     */
    public void initialize(long lTime) {
        toTime(DATE_START, lTime);
        toTime(DATE_END, lTime);
        m_bAllday = false;
        m_bIncludeEndTime = false;
        m_iSelectedDate = DATE_START;
    }

    /**
     * Initialize the start and end dates before showing the dialog.
     * @param lStartTimeInMilliseconds The start time in milliseconds.
     * @param lEndTimeInMilliseconds The end time in milliseconds.
     * @param bAllDay Is this an all day event.
     */
    public void initialize(long lStartTimeInMilliseconds, long lEndTimeInMilliseconds, boolean bAllDay) {
        initialize(lStartTimeInMilliseconds, lEndTimeInMilliseconds, bAllDay, DATE_START);
    }

    public void initialize(long lStartTimeInMilliseconds, long lEndTimeInMilliseconds, boolean bAllDay, int iSelectedTime) {
        initialize(lStartTimeInMilliseconds, lEndTimeInMilliseconds, bAllDay, iSelectedTime, false);
    }
    
    public void initialize(long lStartTimeInMilliseconds, long lEndTimeInMilliseconds, boolean bAllDay, int iSelectedTime, boolean bShowDatePickerOnLaunch) {
        m_bShowDatePickerOnLaunch = bShowDatePickerOnLaunch;
        // The flag is set before the two toTime calls because they decode the incoming
        // milliseconds in UTC when it is true and in the local zone when it is false.
        m_bAllday = bAllDay;

        toTime(DATE_START, lStartTimeInMilliseconds);
        toTime(DATE_END, lEndTimeInMilliseconds);
        m_bIncludeEndTime = true;
        m_bIncludeAllday = true;

        m_iSelectedDate = iSelectedTime;
        switch (m_iSelectedDate) {
        	case DATE_START : m_iDateID = R.id.TextViewStartDate; break;
        	case DATE_END : m_iDateID = R.id.TextViewEndDate; break;
        }
        // Opening on the end counts as the end day already chosen by hand, so a later date pick
        // does not copy the end date onto the start.
        if (iSelectedTime == DATE_END)
            m_bEndDayChanged = true;
    }

    /**
     * Initialize the day offset and time of day before showing the dialog.
     * @param iDayOffset The day offset.
     * @param iStartHour The time of the day's hour.
     * @param iStartMinute The time of the day's minute.
     */
    public void initialize(int iDayOffset, int iStartHour, int iStartMinute) {
        m_iSelectedDate = DATE_START;
        m_iDateID = R.id.TextViewStartDate;
        
        m_bIncludeStartTime = false;
        m_bIncludeEndTime = false;
        m_bIncludeAllday = false;
        m_bIncludeDayOffset = true;
        
        m_iDayOffset = iDayOffset;
        m_iStartHour = iStartHour;
        m_iStartMinute = iStartMinute;
    }
    
    /** Should the user be able to see and select the end time */
    public void setIncludeEndTime(boolean bInclude) {
        m_bIncludeEndTime = bInclude;
    }

    /** Should the user be able to see and select the start time */
    public void setIncludeStartTime(boolean bInclude) {
        m_bIncludeStartTime = bInclude;
    }

    /** Should the user be able to see and select the day offset */
    public void setIncludeDayOffset(boolean bInclude) {
        m_bIncludeDayOffset = bInclude;
        
        // Turning day offset on hides the other widget groups. Turning it off does not show them
        // again.
        if (bInclude) {
            m_bIncludeStartTime = false;
            m_bIncludeEndTime = false;
            m_bIncludeAllday = false;
        }
    }

    /** Should the user be able to see and change the all day check box */
    public void setIncludeAllday(boolean bInclude) {
        m_bIncludeAllday = bInclude;
    }

    /** Set the label to use for the start date */
    public void setStartDateLabel(String sLabel) {
        m_sStartDateLabel = sLabel;
    }

    /** Set the label to use for the end date */
    public void setEndDateLabel(String sLabel) {
        m_sEndDateLabel = sLabel;
    }

    /** Sets the increments of minutes */
    public void setTimeInterval(int iMinutes) {
        m_iTimeInterval = iMinutes;
    }

    protected void onRadioDurationChanged() {
        int idRadioDurationChecked = m_radiogroupDuration.getCheckedRadioButtonId();
        Calendar cStart = Calendar.getInstance();
        int iIncrement = 0;

        // This is 0 only before the first loadTime. check() always checks one of the four buttons,
        // so after that the id is never 0.
        if (m_iRadioDurationCheckedID == 0) {
            // This code is called on startup before the widget even has a chance to be put
            // in the correct state and lets us ignore this unwanted call to
            // onRadioDurationChanged().
            return;
        }
        
        // "Other" leaves iIncrement at 0, so choosing it keeps the current end unchanged. The
        // three fixed choices always measure from the current start.
        switch (idRadioDurationChecked) {
            case R.id.radio30Minutes: iIncrement = 30; break;
            case R.id.radio1Hour: iIncrement = 60; break;
            case R.id.radio2Hours: iIncrement = 120; break;
        }
        
        if (iIncrement > 0) {
            cStart.setTimeInMillis(toTime(DATE_START));
            cStart.add(Calendar.MINUTE, iIncrement);
            toTime(DATE_END, cStart.getTimeInMillis());
            updateEndTimeText();
            updateEndDateText();
            
            if (isEndTimeSelected())
                updateEndTimeList();
        }
    }

    protected void updateRadioDuration() {
        long lDuration = toTime(DATE_END) - toTime(DATE_START);
        if (m_bAllday)
            lDuration = 0;
        
        // Only exact matches select a fixed duration: 29 or 31 minutes selects "Other". All-day
        // events always show "Other" because their duration is forced to 0.
        if (lDuration == DateUtils.MINUTE_IN_MILLIS * 30)
            m_radiogroupDuration.check(R.id.radio30Minutes);
        else if (lDuration == DateUtils.HOUR_IN_MILLIS)
            m_radiogroupDuration.check(R.id.radio1Hour);
        else if (lDuration == DateUtils.HOUR_IN_MILLIS * 2)
            m_radiogroupDuration.check(R.id.radio2Hours);
        else
            m_radiogroupDuration.check(R.id.radioOther);
    }

    public void setDateEditable(boolean bDateEditable) {
        m_bDateEditable = bDateEditable;
    }

    public static interface OnDateTimeSelectedListener {
        public void onDateTimeSelected(long lStart, long lEnd, boolean bAllday);
    }

    public static interface OnDateTimeOffsetSelectedListener {
        public void onDateTimeOffsetSelected(int iDayOffset, int iHour, int iMinute);
    }

    protected static class Hour extends GenericOptionList.GenericOption {
        public Hour(int iId, String sLabel) {
            super(iId, sLabel);
        }

        /**
         * The ids are 0–23 and match the positions. Only the hour of the current calendar moment
         * changes, so labels use today's date for the AM/PM text.
         */
        public static Hour[] getAll(Context cContext) {
            Hour[] aOptions = new Hour[24];
            
            Calendar cCalendar = Calendar.getInstance();
            ClxSimpleDateFormat hourMinFormat = null;
            
            // Show hours in 24 hour format or as 12 hour + AM/PM
            if (App.is24Hour())
                hourMinFormat = new ClxSimpleDateFormat("H");
            else
                hourMinFormat = new ClxSimpleDateFormat("h a");
            
            for (int iIndex = 0; iIndex < 24; iIndex++) {
                cCalendar.set(Calendar.HOUR_OF_DAY, iIndex);
                long lTime = cCalendar.getTimeInMillis();

                String sText = hourMinFormat.format(lTime);
                aOptions[iIndex] = new Hour(iIndex, sText);
               }
            return aOptions;
        }
    }

    protected static class Minute extends GenericOptionList.GenericOption {
        public Minute(int iId, String sLabel) {
            super(iId, sLabel);
        }

        public static Minute[] getAll(Context cContext, int iMinuteIncrements) {
            // iMinuteIncrements must be positive, or this divides by zero. It should also divide
            // 60 evenly. With 5 there are 12 entries, 0–55. With 7 there are 8 entries, 0–49, and
            // minutes 50–59 cannot be chosen.
            Minute[] aOptions = new Minute[60 / iMinuteIncrements];
            for (int iIndex = 0; iIndex < aOptions.length; iIndex++)
                aOptions[iIndex] = new Minute(iIndex * iMinuteIncrements, Integer.toString(iIndex * iMinuteIncrements));
            return aOptions;
        }
    }

    public class DateTimeAdapter extends BaseAdapter {
        protected GenericOptionList.GenericOption[] m_oOptions = null;
        protected Context m_cContext = null;
        protected int m_iSelectedPos = -1;
        protected boolean m_bEnabled = true;

        public DateTimeAdapter(Context cContext, GenericOptionList.GenericOption[] oOptions) {
            m_oOptions = oOptions;
            m_cContext = cContext;
        }

        public int getCount() {
            return m_oOptions.length;
        }

        public Object getItem(int iPosition) {
            return m_oOptions[iPosition];
        }

        public long getItemId(int iPosition) {
            // The position is used as the id; hour and minute values come from the option ids, not
            // from here.
            return iPosition;
        }

        public View getView(int iPosition, View cView, ViewGroup cParent) {
            GenericOptionList.GenericOption oOption = null;
            View cViewItem = cView;
            Object oItem = getItem(iPosition);

            if (oItem != null && oItem instanceof GenericOptionList.GenericOption)
                oOption = (GenericOptionList.GenericOption)oItem;

            if (cViewItem == null) {
                cViewItem = View.inflate(m_cContext, R.layout.small_list_item, null);
            }

            if (iPosition == m_iSelectedPos)
                cViewItem.setBackgroundColor(App.Colors.ColorDejaBlue);
            else
                cViewItem.setBackgroundColor(Color.TRANSPARENT);

            TextView cTextView = (TextView)cViewItem.findViewById(R.id.TextView01);
            cTextView.setText(oItem.toString());

            // Disabled lists draw every row grey, but row clicks still reach the item click
            // listeners.
            if (m_bEnabled == false)
                cTextView.setTextColor(Color.GRAY);
            else if (m_iThemeID == R.style.CLTheme_White_Dialog) {
                if (iPosition == m_iSelectedPos)
                    cTextView.setTextColor(Color.WHITE);
                else {
                    cTextView.setTextColor(Color.BLACK);
                    // m_bChecked is set only by updateConflictHours/Minutes and means busy. A
                    // selected row keeps its highlight even when it is busy.
                    if (oOption != null && oOption.m_bChecked == true) {
                        cTextView.setTextColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_whitebg_foreground));
                        if (iPosition != m_iSelectedPos)
                            cViewItem.setBackgroundColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_whitebg_background));
                    }
                }
            } 
            else {
                cTextView.setTextColor(Color.WHITE);
                if (oOption != null && oOption.m_bChecked == true) {
                    cTextView.setTextColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_blackbg_foreground));
                    if (iPosition != m_iSelectedPos)
                        cViewItem.setBackgroundColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_blackbg_background));
                }
            }
            
            return cViewItem;
        }

        /**
         * If no option has this id, the previous selection stays. For example, minute 7 with a
         * 5-minute interval leaves the old row highlighted, and a later read returns that old
         * minute.
         */
        public void selectOptionByID(int iID) {
            int iSize = m_oOptions.length;
            for (int iIndex = 0; iIndex < iSize; iIndex++) {
                if (m_oOptions[iIndex].m_lID == iID) {
                    m_iSelectedPos = iIndex;
                    break;
                }
            }
            notifyDataSetChanged();
        }

        public void selectOptionByPosition(int iPosition) {
            m_iSelectedPos = iPosition;
            notifyDataSetChanged();
        }

        public int getSelectedID() {
            // -1 means nothing is selected, for example after clearSelection. The
            // update*TimeValues callers turn it into 0.
            int iID = -1;
            GenericOptionList.GenericOption oOption = null;
            if (m_iSelectedPos >= 0)
                oOption = m_oOptions[m_iSelectedPos];
            if (oOption != null)
                iID = (int)oOption.m_lID;
            return iID;
        }

        public void setEnabled(boolean bEnabled) {
            m_bEnabled = bEnabled;
        }

        public void clearSelection() {
            m_iSelectedPos = -1;
        }
    }

    /** Gets the conflicts for a given day from the caller */
    public static interface OnGetConflictsCallback {
        public ArrayList<DateTimePickerConflict> onGetConflicts(long lConflictDate);
    }

    /** A busy time reported by the conflicts callback */
    public static class DateTimePickerConflict {
        public String Subject = null;
        public long StartTime = 0;
        public long EndTime = 0;
    }

    /** Callback to determine which times to claim as busy */
    protected OnGetConflictsCallback m_cGetConflictsCallback = null;
    
    /** Currently known conflics */
    protected ArrayList<DateTimePickerConflict> m_arrayConflicts = null;
    
    /** Date of the conflicts we already got to ensure they are the same day */
    protected long m_lConflictDate = 0;



    /** Set the callback to run that allows the date time picker to determine when times are busy */
    public void setOnGetConflictsCallback(OnGetConflictsCallback cCallback) {
        m_cGetConflictsCallback = cCallback;
        // Removing the callback also drops the cache. Otherwise a callback set later would be
        // skipped for the day cached before.
        if (m_cGetConflictsCallback == null) {
            m_arrayConflicts = null;
            m_lConflictDate = 0;
        }
    }

    protected long getConflictDate() {
        // The key is local midnight of the selected side's day. For all-day values, toTime gives
        // noon UTC, which is then reduced to local midnight of that moment.
        long lDay = toTime(isStartTimeSelected() ? DATE_START : DATE_END);

        // Get rid of the hours/minutes/seconds so we can do comparisons to the ones we will cache.
        Calendar cCalendar = Calendar.getInstance();
        cCalendar.setTimeInMillis(lDay);
        cCalendar.set(Calendar.HOUR_OF_DAY, 0);
        cCalendar.set(Calendar.MINUTE, 0);
        cCalendar.set(Calendar.SECOND, 0);
        cCalendar.set(Calendar.MILLISECOND, 0);
        lDay = cCalendar.getTimeInMillis();

        return lDay;
    }

    /** Gets the list of busy times using the caller's callback */
    protected void updateConflicts() {
        if (m_cGetConflictsCallback == null)
            return;

        long lDay = getConflictDate();
        
        // Conflicts are cached per local day. The callback runs only when the selected day differs
        // from the cached one. Moving the time within the same day only redraws the busy marks.
        if (m_lConflictDate == lDay) {
            // We already got the conflicts for the same day, so lets not bother
            // calling the expensive callback again
            updateConflictHours();
            updateConflictMinutes();
            return;
        }

        // Get new conflicts
        m_arrayConflicts = m_cGetConflictsCallback.onGetConflicts(lDay);
        m_lConflictDate = lDay; 
        updateConflictHours();
        updateConflictMinutes();
    }

    protected void updateConflictHours() {
        if (m_cAdapterHours == null)
            return;

        HashMap<Integer, Boolean> mapMarked = new HashMap<Integer, Boolean>();
        Calendar cCalendar = Calendar.getInstance();

        if (m_arrayConflicts != null) {
            // Marks the hour the conflict starts in, plus each later hour whose top comes before
            // the end. For example, 9:30–11:00 marks 9 and 10 but not 11. Only the hour of day
            // counts, so 23:00–01:30 marks 23, 0 and 1, and an event lasting a day or more marks
            // every hour.
            for (DateTimePickerConflict cItem : m_arrayConflicts) {
                cCalendar.setTimeInMillis(cItem.StartTime);
                int iHour = cCalendar.get(Calendar.HOUR_OF_DAY);
                mapMarked.put(iHour, true);
    
                // Mark every following hour that begins before the event ends.
                cCalendar.set(Calendar.MINUTE, 0);
                cCalendar.set(Calendar.SECOND, 0);
                cCalendar.set(Calendar.MILLISECOND, 0);
                cCalendar.add(Calendar.HOUR_OF_DAY, 1);
                while (cCalendar.getTimeInMillis() < cItem.EndTime) {
                    mapMarked.put(cCalendar.get(Calendar.HOUR_OF_DAY), true);
                    cCalendar.add(Calendar.HOUR_OF_DAY, 1);
                }
            }
        }

        for (GenericOptionList.GenericOption oItem : m_cAdapterHours.m_oOptions) {
            if (mapMarked.containsKey((int)oItem.m_lID))
                oItem.m_bChecked = true;
            else
                oItem.m_bChecked = false;
        }
        m_cAdapterHours.notifyDataSetChanged();
    }

    protected void updateConflictMinutes() {
        if (m_cAdapterMinutes == null)
            return;

        HashMap<Integer, Boolean> mapMarked = new HashMap<Integer, Boolean>();
        Calendar cCalendar = Calendar.getInstance();
        // Busy minutes are worked out for the one hour currently shown, [lStartTime, lEndTime), on
        // the side (start or end) that is selected.
        cCalendar.setTimeInMillis(toTime(isStartTimeSelected() ? DATE_START : DATE_END));
        cCalendar.set(Calendar.MINUTE, 0);
        cCalendar.set(Calendar.SECOND, 0);
        cCalendar.set(Calendar.MILLISECOND, 0);

        long lStartTime = cCalendar.getTimeInMillis();
        int iHour = cCalendar.get(Calendar.HOUR_OF_DAY);
        cCalendar.add(Calendar.HOUR_OF_DAY, 1);
        long lEndTime = cCalendar.getTimeInMillis();

        if (m_arrayConflicts != null) {
            for (DateTimePickerConflict cItem : m_arrayConflicts) {
                int iStartMinute = 0;
                int iEndMinute = 0;

                // Three overlap cases are handled. A conflict covering the whole hour marks
                // minutes 0–59. One starting inside the hour marks from its start minute to its
                // end minute, or to 60. One that started earlier and ends inside marks from 0 to
                // its end minute. For example, 10:20–10:45 in hour 10 marks 20–44, so options 20,
                // 25, 30, 35 and 40 show as busy.
                if (cItem.StartTime <= lStartTime && cItem.EndTime >= lEndTime) {
                    // Conflict starts at or before top of the current hour and ends at or after the start of the next hour,
                    // so they are busy for all minutes of the hour.
                    for (int iMinute = 0; iMinute < 60; iMinute++) {
                        mapMarked.put(iMinute, true);
                    }
                }
                else if (cItem.StartTime < lEndTime && cItem.StartTime >= lStartTime) {
                    // Conflict starts after the hour started (timepicker hour) and before the hour ends (timepicker hour)
                    cCalendar.setTimeInMillis(cItem.StartTime);
                    iStartMinute = cCalendar.get(Calendar.MINUTE);
                    
                    if (cItem.EndTime < lEndTime) {
                        // Conflict ends before the hour ends (timepicker hour)
                        cCalendar.setTimeInMillis(cItem.EndTime);
                        iEndMinute = cCalendar.get(Calendar.MINUTE);
                    }
                    else {
                        // Conflict ends after the end of the hour
                        iEndMinute = 60;
                    }

                    // An end minute of 0 here means the end falls on the top of an hour; it is
                    // treated as 60 so the loop is not empty.
                    if (iEndMinute == 0)
                        iEndMinute = 60;
                    
                    for (int iMinute = iStartMinute; iMinute < iEndMinute; iMinute++) {
                        mapMarked.put(iMinute, true);
                    }
                }
                else if (cItem.EndTime > lStartTime && cItem.EndTime <= lEndTime) {
                    // Conflict ends after the hour started (timepicker hour) and before the hour ends (timepicker hour)
                    cCalendar.setTimeInMillis(cItem.EndTime);
                    iEndMinute = cCalendar.get(Calendar.MINUTE);

                    // Same rule: an end exactly on the top of an hour counts as the full hour.
                    if (iEndMinute == 0)
                        iEndMinute = 60;
                    
                    for (int iMinute = iStartMinute; iMinute < iEndMinute; iMinute++) {
                        mapMarked.put(iMinute, true);
                    }
                }

            }
        }
        

        for (GenericOptionList.GenericOption oItem : m_cAdapterMinutes.m_oOptions) {
            if (mapMarked.containsKey((int)oItem.m_lID))
                oItem.m_bChecked = true;
            else
                oItem.m_bChecked = false;
        }
        m_cAdapterMinutes.notifyDataSetChanged();
    }
}
