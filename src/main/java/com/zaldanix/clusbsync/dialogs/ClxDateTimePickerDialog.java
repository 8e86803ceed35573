/*
 * A dialog for choosing a start and end date and time, or an all-day span, or a day offset with a
 * start time. Hour and minute lists do the time picking, and two date buttons open a nested date
 * picker. The choice is held in separate year, month, day, hour and minute fields for each side.
 * The two toTime overloads turn those fields into epoch milliseconds and back, and
 * onChangeDateTime uses them to keep the end from falling before the start. Callers configure the
 * dialog with an initialize overload and setters before showing it; onStart loads the fields into
 * the views, and onStop hands the result to one listener unless the dialog was canceled. An
 * optional conflicts callback returns busy ranges for the selected day, and those ranges are
 * painted onto the hour and minute rows.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.controls.BorderDrawableSelector;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Labels and the minute interval are read only in onCreate, while times and visibility flags are
 * read in onStart. Setters therefore need to run before the first show, or before a later show for
 * the onStart fields.
 */
public class ClxDateTimePickerDialog extends Dialog
{
    public static final String TAG = "ClxDateTimePickerDialog";

    /**
     * These values pick which side the toTime overloads and onChangeDateTime work on, and they are
     * the values accepted for m_iSelectedDate and for initialize's iDateSelect.
     */
    public static final int DATE_START = 0;
    public static final int DATE_END = 1;

    /**
     * The day offset spinner's "None" item stores this value. It lies outside the 0 to 7 range of
     * real offsets, and while it is selected the hour and minute lists are disabled.
     */
    public static int DAY_OFFSET_NONE = -10000;
    
    // Callback that notifies that the user made a selection
    public interface OnDateTimeSelectedListener
    {
        /**
         * start and end come from toTime. In all-day mode each one is noon UTC on the chosen date;
         * otherwise it is local time with seconds zeroed.
         */
        public void onDateTimeSelected(long start, long end, boolean allDay);
    }
    /**
     * When this listener is set, onStop uses it and skips the offset listener.
     */
    protected OnDateTimeSelectedListener m_cOnDateTimeSelectedListener = null;

    public interface OnDateTimeOffsetSelectedListener
    {
        /**
         * dayOffset is a spinner value (0 to 7 or DAY_OFFSET_NONE). This is called from onStop
         * only when no date-time listener is set.
         */
        public void onDateTimeOffsetSelected(int dayOffset, int startHour, int startMinute);
    }
    protected OnDateTimeOffsetSelectedListener m_cOnDateTimeOffsetSelectedListener = null;

    /**
     * m_iThemeID keeps its white-dialog default, so the nested date picker and the list text
     * colours follow that theme even though this dialog gets the context's default theme.
     */
    public ClxDateTimePickerDialog(Context context)
    {
        super(context);
    }

    public ClxDateTimePickerDialog(Context context, int iThemeID)
    {
        super(context, iThemeID);

        // The nested date picker is built with this ID, and DateTimeAdapter.getView picks its text
        // colours by comparing against it.
        m_iThemeID = iThemeID;
    }

    protected int      m_iThemeID = R.style.CLTheme_White_Dialog;
    /**
     * Set by the five-argument initialize; onStart then posts showDatePicker so the date picker
     * opens on launch.
     */
    protected boolean  m_bShowDatePickerOnLaunch = false;
    /**
     * When false, onStart hides both date buttons.
     */
    protected boolean  m_bDateEditable = true;
    /**
     * Holds the view ID of the date button that opens the nested picker, and tells that picker's
     * callback which side to update. Its start value of 0 matches neither ID, so showDatePicker
     * treats it as the end date.
     */
    protected int      m_iDateID = 0; // R.id.TextViewStartDate or R.id.TextViewEndDate
    
    protected int m_iDayOffset = 0;
    /**
     * Months use Calendar's 0-based numbering. A year of 0 marks the fields as unset, and loadTime
     * then fills in defaults.
     */
    protected int m_iStartYear = 0;
    protected int m_iStartMonth = 0;
    protected int m_iStartDay = 0;
    protected int m_iStartHour = 0;
    protected int m_iStartMinute = 0;
    protected int m_iEndYear = 0;
    protected int m_iEndMonth = 0;
    protected int m_iEndDay = 0;
    protected int m_iEndHour = 0;
    protected int m_iEndMinute = 0;
    
    /**
     * Milliseconds from start to end as recorded by the last onChangeDateTime. When one side
     * crosses the other, this gap is used to push the other side back in place.
     */
    protected long m_lLastTimeDifference = 0;
    public boolean m_bIncludeAllday = true;
    protected boolean m_bIncludeEndTime = true;
    protected boolean m_bIncludeStartTime = true;
    protected boolean m_bIncludeDayOffset = false;
    /**
     * In all-day mode, toTime reads and writes the fields as noon UTC rather than local time.
     */
    protected boolean m_bAllday = false;
    
    protected ClxDatePickerDialog  m_cDatePickerDialog = null;
    /**
     * Rows carry hour IDs 0 to 23 at positions 0 to 23, so the scroll calls can pass an hour as a
     * position.
     */
    protected DateTimeAdapter m_cAdapterHours = null;
    /**
     * Built once in onCreate from m_iTimeInterval, with row IDs being minute values.
     */
    protected DateTimeAdapter m_cAdapterMinutes = null;
    
    protected String m_sStartDateLabel = null;
    protected String m_sEndDateLabel = null;
    
    protected boolean m_bCanceled = false; // If "true" then do not call the "OnDateTimeSelectedListener"
    /**
     * 60 / interval rows are made with integer division. For example, 7 gives 8 rows, 0 to 49; a
     * value of 0 throws ArithmeticException in Minute.getAll.
     */
    protected int m_iTimeInterval = 5; // Time interval between the minute options in the minute list
    /**
     * Decides in loadTime which time button starts out selected and so which side the lists edit.
     */
    protected int m_iSelectedDate = DATE_START;
    /**
     * Once either of these flags is true, onDateSelected stops copying a picked date onto the
     * other side. Nothing shown here resets them.
     */
    protected boolean m_bStartDayChanged = false;
    protected boolean m_bEndDayChanged = false;

    protected RadioGroup m_radiogroupDuration = null;
    /**
     * Stays 0 until loadTime ends, and onRadioDurationChanged ignores radio clicks until then.
     */
    protected int m_iRadioDurationCheckedID = 0;
    
    /**
     * Busy ranges for the local day starting at m_lConflictDate. They are cached so that updates
     * on the same day skip the callback.
     */
    protected ArrayList<DateTimePickerConflict> m_arrayConflicts = null;
    protected long m_lConflictDate = 0;
    /**
     * True only while loadTime replays onDateSelected, so that replay doesn't copy dates between
     * sides.
     */
    protected boolean m_bLoadingTime = false;
    
     /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState); 

    	// These defaults apply only when no setter supplied a label before onCreate.
    	if(m_sStartDateLabel == null) m_sStartDateLabel = getContext().getString(R.string.field_startdate);
    	if(m_sEndDateLabel == null) m_sEndDateLabel = getContext().getString(R.string.field_enddate);
    	
    	// Android requires requestWindowFeature to run before setContentView and throws otherwise.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        setContentView(R.layout.datetime_picker);

        // Built once per onCreate with the same theme. Its single callback relies on m_iDateID to
        // know which date button was used.
        m_cDatePickerDialog = new ClxDatePickerDialog(getContext(), m_iThemeID);
        m_cDatePickerDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
        {
			@Override
			public void onDateSelected(int iYear, int iMonth, int iDay) 
			{
				// The flags are set after this call, so the first pick can still copy its date to
				// the other side; after that the two dates move independently.
				ClxDateTimePickerDialog.this.onDateSelected(m_iDateID, iYear, iMonth, iDay);
				 
				if(m_iDateID == R.id.TextViewStartDate)
				    m_bStartDayChanged = true;
				else
				if(m_iDateID == R.id.TextViewEndDate)
				    m_bEndDayChanged = true;
			}
        });
        
        // Set up the "hours" adapter
        m_cAdapterHours = new DateTimeAdapter(getContext(), Hour.getAll(getContext()));
        ((ListView)findViewById(R.id.ListViewHours)).setAdapter(m_cAdapterHours);
        ((ListView)findViewById(R.id.ListViewHours)).setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The row is highlighted first because updateStartTimeValues and
				// updateEndTimeValues read the selection from both adapters.
				m_cAdapterHours.selectOptionByPosition(position);
				
				if(isStartTimeSelected() == true)
				{					
					// The duration is taken before the start moves so the end can shift by the
					// same amount. For example, with 9:00 to 10:00, picking hour 11 gives 11:00 to
					// 12:00.
					long lDuration = toTime(DATE_END) - toTime(DATE_START);

					updateStartTimeValues();
		        	updateStartTimeText();
		        	onChangeDateTime(DATE_START);

		        	// This overwrites any end set by onChangeDateTime, so a start change keeps the
		        	// old duration instead of the stored gap.
		        	toTime(DATE_END, toTime(DATE_START) + lDuration);
		        	updateEndTimeText();
		        	updateEndDateText();

		        	// Only the hour handler refreshes busy minutes, because the minute rows show
		        	// conflicts for the selected hour and a minute click doesn't change the hour.
		        	updateConflictMinutes();
		        	return;
				}
				// Editing the end doesn't move the start unless the end passes it, in which case
				// onChangeDateTime pulls the start back.
				if(isEndTimeSelected() == true)
				{
		        	updateEndTimeValues();
		        	updateEndTimeText();
		        	onChangeDateTime(DATE_END);
		        	// An end change can alter the duration, so the radio group is re-matched. The
		        	// start branch keeps the duration and skips this.
		        	updateRadioDuration();
		        	
		        	updateConflictMinutes();
		        	return;
				}
			}
		});
        
        // Set up the "minutes" adapter
        m_cAdapterMinutes = new DateTimeAdapter(getContext(), Minute.getAll(getContext(), m_iTimeInterval));
        ((ListView)findViewById(R.id.ListViewMinutes)).setAdapter(m_cAdapterMinutes);
        ((ListView)findViewById(R.id.ListViewMinutes)).setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Same flow as the hour handler, but without the busy-minute refresh because the
				// hour is unchanged.
				m_cAdapterMinutes.selectOptionByPosition(position);
				
				if(isStartTimeSelected() == true)
				{					
					long lDuration = toTime(DATE_END) - toTime(DATE_START);
					
		        	updateStartTimeValues();
		        	updateStartTimeText();
		        	onChangeDateTime(DATE_START);

		        	toTime(DATE_END, toTime(DATE_START) + lDuration);
		        	updateEndTimeText();
		        	updateEndDateText();
		        	return;
				}
				if(isEndTimeSelected() == true)
				{
		        	updateEndTimeValues();
		        	updateEndTimeText();
		        	onChangeDateTime(DATE_END);
		        	updateRadioDuration();
		        	return;
				}
			}
		});
        
        
        // Set up the "OK" and "Cancel" buttons
        ((Button)findViewById(R.id.ButtonOK)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
                // dismiss leads to onStop, which reports the selection because m_bCanceled is
                // still false.
                dismiss();
			}
        });
        
        ((Button)findViewById(R.id.ButtonCancel)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
                m_bCanceled = true; // In case "onStop()" gets called
                dismiss();
			}
        });
        
        // These buttons choose which side the hour and minute lists edit; their selected state is
        // what isStartTimeSelected and isEndTimeSelected read.
        setupButton((TextView)findViewById(R.id.TextViewStartTime), new View.OnClickListener()
        {
        	@Override
        	public void onClick(View view) 
        	{
        		onSelectStartTime();
        	}
        });
        
        setupButton((TextView)findViewById(R.id.TextViewEndTime), new View.OnClickListener()
        {
        	@Override
        	public void onClick(View view) 
        	{
        		onSelectEndTime();
        	}
        });
        
        // Each date button stores its own ID into m_iDateID before opening the picker.
        setupButtonDate((TextView)findViewById(R.id.TextViewStartDate));        
        setupButtonDate((TextView)findViewById(R.id.TextViewEndDate));
        
        ((CheckBox)findViewById(R.id.CheckBoxAllDay)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				onUntimed(isChecked);
			}
		});

		// Setup labels
		((TextView)findViewById(R.id.TextViewStartDateLabel)).setText(m_sStartDateLabel);
		((TextView)findViewById(R.id.TextViewEndDateLabel)).setText(m_sEndDateLabel);

		// Setup the duration radio options
		m_radiogroupDuration = (RadioGroup)findViewById(R.id.radioGroupDuration);
		// A single listener serves all four radios, and onRadioDurationChanged reads the group's
		// checked ID instead of the clicked view.
		View.OnClickListener cOnClickListener = new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		        onRadioDurationChanged();
		    }
		};		
		findViewById(R.id.radio30Minutes).setOnClickListener(cOnClickListener);
		findViewById(R.id.radio1Hour).setOnClickListener(cOnClickListener);
		findViewById(R.id.radio2Hours).setOnClickListener(cOnClickListener);
		findViewById(R.id.radioOther).setOnClickListener(cOnClickListener);

		// Setup the day offset options for when selecting an alarm date
		ArrayList<Utility.SpinnerItem> arrayItems = new ArrayList<Utility.SpinnerItem>();
		// Each item's ID is an offset in days, and "None" carries DAY_OFFSET_NONE.
		arrayItems.add(new Utility.SpinnerItem(getContext().getString(R.string.None), DAY_OFFSET_NONE));
		arrayItems.add(new Utility.SpinnerItem(getContext().getString(R.string.day_of), 0));
		arrayItems.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before), 1));
		arrayItems.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_2), 2));
		arrayItems.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_3), 3));
		arrayItems.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_4), 4));
		arrayItems.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_5), 5));
		arrayItems.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_6), 6));
		arrayItems.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_7), 7));
		Utility.fillSpinner((Spinner)findViewById(R.id.spinnerDayOffset), getContext(), arrayItems);
		
		((Spinner)findViewById(R.id.spinnerDayOffset)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
			{
				Utility.SpinnerItem item = (Utility.SpinnerItem)parent.getAdapter().getItem(position);
				// The long ID is narrowed to int, which holds because every offset given above
				// fits in an int.
				m_iDayOffset = (int)item.m_lId;
				((ListView)findViewById(R.id.ListViewHours)).setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
				((ListView)findViewById(R.id.ListViewMinutes)).setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
				// The adapters grey their rows while disabled, so they need the flag as well as a
				// redraw.
				m_cAdapterHours.setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
				m_cAdapterMinutes.setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
				m_cAdapterHours.notifyDataSetChanged();
				m_cAdapterMinutes.notifyDataSetChanged();
			}
			
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
        });
    }

    // The Dialog "onDateTimeSelectedListener()" method will get called when the dialog box closes.
    public void setOnDateTimeSelectedListener(OnDateTimeSelectedListener dateTimeSelectedListener)
    {
    	m_cOnDateTimeSelectedListener = dateTimeSelectedListener;
    }
    
    // The Dialog "onDateTimeOffsetSelectedListener()" method will get called when the dialog box closes.
    public void setOnDateTimeOffsetSelectedListener(OnDateTimeOffsetSelectedListener dateTimeOffsetSelectedListener)
    {
    	m_cOnDateTimeOffsetSelectedListener = dateTimeOffsetSelectedListener;
    }
    
    protected void setupButtonDate(TextView textView)
    {
    	setupButton(textView, new View.OnClickListener() 
    	{			
			@Override
			public void onClick(View view) 
			{
				m_iDateID = view.getId();
				showDatePicker();
			}
		});
    }
    
    protected void setupButton(TextView textView, View.OnClickListener onClickListener)
    {
    	DisplayMetrics metrics = App.getDisplayMetrics(getContext());
        // A 2 dp border is converted to pixels; for example, density 3 gives 6 px.
        int iBorder = (int)(2 * metrics.density);
        
        // The v4 colour path draws a bordered selector, and the other path falls back to a
        // drawable resource. The text is white in both cases.
        if(App.useInterfaceV4OrHigher(getContext()) == true && App.Colors.isColorsV4() == true)
        {	
        	BorderDrawableSelector bd = new BorderDrawableSelector(App.Colors.ColorDatePickerButtonBackground, App.Colors.ColorDatePickerButtonBackground, iBorder, App.Colors.ColorDejaBlue);
        	textView.setBackgroundDrawable(bd);
        }
        else
        	textView.setBackgroundResource(R.drawable.time_button);
        textView.setOnClickListener(onClickListener);
        textView.setTextColor(Color.WHITE);
    }
    
    /**
     * Seeds the picker with the chosen side's date, opens it, and also selects that side's time
     * button so the lists behind the picker show its time. show doesn't block, so those calls run
     * while the picker is open.
     */
    protected void showDatePicker()
    {    	
    	if(m_iDateID == R.id.TextViewStartDate)
    	{
	        m_cDatePickerDialog.initialize(m_iStartYear, m_iStartMonth, m_iStartDay);
	    	m_cDatePickerDialog.setSelectedDate(m_iStartYear, m_iStartMonth, m_iStartDay);
    	}
    	else
    	{
	        m_cDatePickerDialog.initialize(m_iEndYear, m_iEndMonth, m_iEndDay);
	    	m_cDatePickerDialog.setSelectedDate(m_iEndYear, m_iEndMonth, m_iEndDay);    		
    	}
    	    	
        m_cDatePickerDialog.show();
        
    	if(m_iDateID == R.id.TextViewStartDate)
    		onSelectStartTime(); // select the start time in the lists
    	else
    		onSelectEndTime(); // select the end time in the lists
    }
    
    /**
     * Writes the picked date to one side and lets onChangeDateTime repair ordering. Then, unless a
     * flag or loading blocks it, it copies the same date onto the other side, with a one-day shift
     * if that copy would put the end before the start.
     */
    protected void onDateSelected(int iDateID, int iYear, int iMonth, int iDay)
    {
        if(iDateID == R.id.TextViewEndDate)
        {    		
        	m_iEndYear = iYear;
        	m_iEndMonth = iMonth;
        	m_iEndDay = iDay;        	
			onChangeDateTime(DATE_END);
			updateEndDateText();
			
        	// If the "start" or "end" dates have not been adjusted through his method then adjust them if the start is after the end
        	if(m_bStartDayChanged == false && m_bEndDayChanged == false && m_bLoadingTime == false)
	        {
        		m_iStartYear = iYear;
	        	m_iStartMonth = iMonth;
	        	m_iStartDay = iDay;

	        	// Since we are setting the date keep the duration the same
	        	if(toTime(DATE_END) < toTime(DATE_START))
	        	{		        	
		        	Calendar calendar = Calendar.getInstance();
		        	calendar.setTimeInMillis(toTime(DATE_START));
		        	calendar.add(Calendar.DATE, -1);
		    		toTime(DATE_START, calendar.getTimeInMillis());
	        	}
	    		
	        	// This records the new gap into m_lLastTimeDifference.
	        	onChangeDateTime(DATE_START);
	        	
	        	updateStartDateText();
	        }
        }
        else
        if(iDateID == R.id.TextViewStartDate)
        {
        	m_iStartYear = iYear;
        	m_iStartMonth = iMonth;
        	m_iStartDay = iDay;
			onChangeDateTime(DATE_START);
	        updateStartDateText();

        	// If the "start" or "end" dates have not been adjusted through his method then adjust them if the start is after the end
        	if(m_bStartDayChanged == false && m_bEndDayChanged == false && m_bLoadingTime == false)
	        {
	        	m_iEndYear = iYear;
	        	m_iEndMonth = iMonth;
	        	m_iEndDay = iDay;

	        	// Since we are setting the date keep the duration the same
	        	if(toTime(DATE_END) < toTime(DATE_START))
	        	{		        	
		        	Calendar calendar = Calendar.getInstance();
		        	calendar.setTimeInMillis(toTime(DATE_END));
		        	calendar.add(Calendar.DATE, 1);
		    		toTime(DATE_END, calendar.getTimeInMillis());
	        	}
	    		
	        	onChangeDateTime(DATE_END);
	        	
	        	updateEndDateText();
	        }
        }
        
        // Runs after either branch, and also when iDateID matches neither button.
        updateConflicts();
    }

    /**
     * Starts from the current instant with only year, month and day replaced; the date format
     * shows only the date part.
     */
    protected void updateStartDateText()
    {
    	Calendar calendar = Calendar.getInstance();
        ClxSimpleDateFormat simpleDateFormat = ClxSimpleDateFormat.getDateFormat(getContext());

		calendar.set(Calendar.YEAR, m_iStartYear);
		calendar.set(Calendar.MONTH, m_iStartMonth);
		calendar.set(Calendar.DATE, m_iStartDay);

		String sText = simpleDateFormat.format(calendar.getTimeInMillis());
		
		TextView textView = (TextView)findViewById(R.id.TextViewStartDate);
		// findViewById can return null for a missing view, so the text is set only when the view
		// exists.
		if(textView != null)
			textView.setText(sText);
    }
    
    protected void updateEndDateText()
    {
    	Calendar calendar = Calendar.getInstance();
        ClxSimpleDateFormat simpleDateFormat = ClxSimpleDateFormat.getDateFormat(getContext());

		calendar.set(Calendar.YEAR, m_iEndYear);
		calendar.set(Calendar.MONTH, m_iEndMonth);
		calendar.set(Calendar.DATE, m_iEndDay);

		String sText = simpleDateFormat.format(calendar.getTimeInMillis());
		
		TextView textView = (TextView)findViewById(R.id.TextViewEndDate);
		if(textView != null)
			textView.setText(sText);
    }
    
    @Override
    protected void onStart()
    {	    	
    	super.onStart();
    	
        m_bCanceled = false;
        // loadTime runs on every show, so the views are rebuilt from the fields each time.
        loadTime();

        if(m_bShowDatePickerOnLaunch == true)
        {
        	// Posted to the current looper's queue so the picker opens after onStart returns and
        	// the views are filled.
        	new Handler().post(new Runnable() 
        	{				
				@Override
				public void run() 
				{
					showDatePicker();
				}
			});
        }

    	// Applied after loadTime, and only to the buttons themselves, so the date rows and labels
    	// keep loadTime's visibility.
    	findViewById(R.id.TextViewStartDate).setVisibility(m_bDateEditable ? View.VISIBLE : View.GONE);
    	findViewById(R.id.TextViewEndDate).setVisibility(m_bDateEditable ?  View.VISIBLE : View.GONE);
    }
    
    @Override
    protected void onStop()
    {
        if(m_bCanceled == false)
        {
			// With both listeners set, only the date-time listener is called.
			if(m_cOnDateTimeSelectedListener != null)
	        	m_cOnDateTimeSelectedListener.onDateTimeSelected(toTime(DATE_START), toTime(DATE_END), m_bAllday);
			else
			if(m_cOnDateTimeOffsetSelectedListener != null)
				m_cOnDateTimeOffsetSelectedListener.onDateTimeOffsetSelected(m_iDayOffset, m_iStartHour, m_iStartMinute);
        }

        super.onStop();
    }

    @Override
    public void cancel()
    {
        // Back key and outside touches cancel the dialog, so the listener is skipped in onStop.
        m_bCanceled = true;
        super.cancel();
    }
    
	/**
	 * Has no effect in all-day mode. Otherwise it marks the start button as the one being edited,
	 * highlights its hour and minute, and scrolls the hour list to row m_iStartHour.
	 */
	protected void onSelectStartTime()
	{
		if(m_bAllday == false)
		{
        	((TextView)findViewById(R.id.TextViewStartTime)).setSelected(true);
        	((TextView)findViewById(R.id.TextViewEndTime)).setSelected(false);   
        	updateStartTimeList();

        	((ListView)findViewById(R.id.ListViewHours)).setSelection(m_iStartHour); ;
    		// getConflictDate follows the selected button, so switching sides can change the day
    		// and refetch conflicts.
    		updateConflicts();
		}
	}
	
	protected void onSelectEndTime()
	{
		if(m_bAllday == false)
		{
        	((TextView)findViewById(R.id.TextViewStartTime)).setSelected(false);
        	((TextView)findViewById(R.id.TextViewEndTime)).setSelected(true); 
        	updateEndTimeList();
        	
        	((ListView)findViewById(R.id.ListViewHours)).setSelection(m_iEndHour); ;
    		updateConflicts();
		}
	}
	
    /**
     * Only hour and minute are set on a now-based Calendar, because the time format shows no date.
     * All-day mode shows the all-day label instead.
     */
    protected void updateStartTimeText()
    {        	
    	ClxSimpleDateFormat sdfTime = ClxSimpleDateFormat.getTimeFormat(getContext());

		Calendar calendar = Calendar.getInstance(); 
		calendar.set(Calendar.HOUR_OF_DAY, m_iStartHour);
    	calendar.set(Calendar.MINUTE, m_iStartMinute);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);

    	String sTime = null;
    	if(m_bAllday)
    	    sTime = getContext().getString(R.string.all_day);
    	else
    		sTime = sdfTime.format(calendar.getTimeInMillis());

    	((TextView)findViewById(R.id.TextViewStartTime)).setText(sTime);
    }
    
    protected void updateEndTimeText()
    {        	
    	ClxSimpleDateFormat sdfTime = ClxSimpleDateFormat.getTimeFormat(getContext());

		Calendar calendar = Calendar.getInstance(); 
		calendar.set(Calendar.HOUR_OF_DAY, m_iEndHour);
    	calendar.set(Calendar.MINUTE, m_iEndMinute);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);
    	
    	String sTime = null;
    	if(m_bAllday)
    	    sTime = getContext().getString(R.string.all_day);
    	else
    		sTime = sdfTime.format(calendar.getTimeInMillis());

    	((TextView)findViewById(R.id.TextViewEndTime)).setText(sTime);
    }
    
    /**
     * All-day mode keeps the cleared selection that onUntimed left.
     */
    protected void updateStartTimeList()
    {
    	if(m_bAllday == false)
    	{
	    	m_cAdapterHours.selectOptionByID(m_iStartHour);
	    	m_cAdapterMinutes.selectOptionByID(m_iStartMinute);
    	}
    }
    
    protected void updateEndTimeList()
    {
    	if(m_bAllday == false)
    	{
	    	m_cAdapterHours.selectOptionByID(m_iEndHour);
	    	m_cAdapterMinutes.selectOptionByID(m_iEndMinute);
    	}
    }
    
    /**
     * getSelectedID returns -1 when no row is highlighted, for example after clearSelection, and
     * that is clamped to 0 here.
     */
    protected void updateStartTimeValues()
    {                	
    	m_iStartHour = m_cAdapterHours.getSelectedID();
    	m_iStartMinute = m_cAdapterMinutes.getSelectedID();
    	
    	if(m_iStartHour < 0) m_iStartHour = 0;
    	if(m_iStartMinute < 0) m_iStartMinute = 0;
    }
    
    protected void updateEndTimeValues()
    {                	
    	m_iEndHour = m_cAdapterHours.getSelectedID();
    	m_iEndMinute = m_cAdapterMinutes.getSelectedID();
    	
    	if(m_iEndHour < 0) m_iEndHour = 0;
    	if(m_iEndMinute < 0) m_iEndMinute = 0;
    }
    
    /**
     * The button's selected flag is the only record of which side the lists edit. In all-day mode
     * neither button is selected, so both of these checks return false.
     */
    protected boolean isStartTimeSelected()
    {
    	return ((TextView)findViewById(R.id.TextViewStartTime)).isSelected();
    }
    
    protected boolean isEndTimeSelected()
    {
    	return ((TextView)findViewById(R.id.TextViewEndTime)).isSelected();
    }
    
    /**
     * Fills the fields with defaults on first use, then pushes them through the same paths the
     * user's edits take (onDateSelected, list selection, radio and conflict updates) with
     * m_bLoadingTime set so no dates are copied between sides.
     */
    protected void loadTime()
    {
        Calendar calendar = Calendar.getInstance();
        m_bLoadingTime = true;
    	// This rounding interval is separate from m_iTimeInterval, which sets the minute rows.
    	int iInterval = 15;
    	
        // If the years are zeros then this is the first time running so set default values 
        if((m_iStartYear == 0 || m_iEndYear == 0) && m_bIncludeDayOffset == false)
        {
        	// Rounds up to the next quarter hour, so 10:07 gives 10:15 to 11:15, and 10:53 adds 7
        	// minutes and rolls to 11:00 to 12:00.
        	int iMinutes = calendar.get(Calendar.MINUTE);
        	int iRemainder = (iMinutes % iInterval);
        	if(iRemainder != 0)
        		calendar.add(Calendar.MINUTE, iInterval - iRemainder);
        	
	        m_iStartYear = calendar.get(Calendar.YEAR);
	        m_iStartMonth = calendar.get(Calendar.MONTH);
	        m_iStartDay = calendar.get(Calendar.DATE);
	        m_iStartHour = calendar.get(Calendar.HOUR_OF_DAY);
	        m_iStartMinute = calendar.get(Calendar.MINUTE);
	        
	        calendar.add(Calendar.HOUR_OF_DAY, 1);
	        
	        m_iEndYear = calendar.get(Calendar.YEAR);
	        m_iEndMonth = calendar.get(Calendar.MONTH);
	        m_iEndDay = calendar.get(Calendar.DATE);
	        m_iEndHour = calendar.get(Calendar.HOUR_OF_DAY);
	        m_iEndMinute = calendar.get(Calendar.MINUTE);
	        
        }
        updateStartTimeText();
        updateEndTimeText(); 
        
        // The replay still runs onChangeDateTime, so an end before the start is moved to start
        // plus the clamped m_lLastTimeDifference.
        onDateSelected(R.id.TextViewStartDate, m_iStartYear, m_iStartMonth, m_iStartDay);
        onDateSelected(R.id.TextViewEndDate, m_iEndYear, m_iEndMonth, m_iEndDay);
        
        if(m_iSelectedDate == DATE_START)
        {
        	((TextView)findViewById(R.id.TextViewStartTime)).setSelected(true);
        	((TextView)findViewById(R.id.TextViewEndTime)).setSelected(false);        	
        	updateStartTimeList();
        }
        else
        if(m_iSelectedDate == DATE_END)
        {
        	((TextView)findViewById(R.id.TextViewEndTime)).setSelected(true);
        	((TextView)findViewById(R.id.TextViewStartTime)).setSelected(false);
        	updateEndTimeList();
        }

    	((CheckBox)findViewById(R.id.CheckBoxAllDay)).setChecked(m_bAllday);
    	
    	((ListView)findViewById(R.id.ListViewHours)).setSelection(m_iStartHour); ;
    	((ListView)findViewById(R.id.ListViewMinutes)).setSelection(m_iStartMinute); ;	

    	findViewById(R.id.LinearLayoutEndDate).setVisibility(m_bIncludeEndTime ? View.VISIBLE : View.GONE);
    	findViewById(R.id.LinearLayoutDuration).setVisibility(m_bIncludeEndTime ? View.VISIBLE : View.GONE);
    	
    	findViewById(R.id.LinearLayoutStartDate).setVisibility(m_bIncludeStartTime ? View.VISIBLE : View.GONE);
    	
    	findViewById(R.id.CheckBoxAllDay).setVisibility(m_bIncludeAllday ? View.VISIBLE : View.GONE);

    	findViewById(R.id.LinearLayoutDayOffset).setVisibility(m_bIncludeDayOffset ? View.VISIBLE : View.GONE);
    	// Day offset mode hides every section except the spinner and the lists, which overrides
    	// the flags applied just above.
    	if(m_bIncludeDayOffset == true)
    	{
	    	findViewById(R.id.LinearLayoutDuration).setVisibility(View.GONE);
	    	findViewById(R.id.LinearLayoutEndDate).setVisibility(View.GONE);
	    	findViewById(R.id.LinearLayoutStartDate).setVisibility(View.GONE);
	    	findViewById(R.id.CheckBoxAllDay).setVisibility(View.GONE);
			Utility.SetSpinnerItemLong((Spinner)findViewById(R.id.spinnerDayOffset), m_iDayOffset);
    	}
    	
    	updateRadioDuration();
    	// Taken after updateRadioDuration has checked a radio, which turns on
    	// onRadioDurationChanged from here on.
    	m_iRadioDurationCheckedID = m_radiogroupDuration.getCheckedRadioButtonId();
    	
    	updateConflicts();
    	m_bLoadingTime = false;
    }
    
    /**
     * The stored fields are kept in both directions; only how toTime reads them changes. Checking
     * all-day clears both selections so list clicks edit neither side, and unchecking selects the
     * start button only.
     */
    protected void onUntimed(boolean bChecked)
    {
    	m_bAllday = bChecked;
    	if(bChecked == true)
    	{
    		((ListView)findViewById(R.id.ListViewHours)).setEnabled(false);
    		((ListView)findViewById(R.id.ListViewMinutes)).setEnabled(false);
    		((TextView)findViewById(R.id.TextViewStartTime)).setEnabled(false);
    		((TextView)findViewById(R.id.TextViewEndTime)).setEnabled(false);
    		((TextView)findViewById(R.id.TextViewStartTime)).setSelected(false);
    		((TextView)findViewById(R.id.TextViewEndTime)).setSelected(false);
    		m_cAdapterHours.setEnabled(false);
    		m_cAdapterMinutes.setEnabled(false);
    		m_cAdapterHours.clearSelection();
    		m_cAdapterMinutes.clearSelection();
        	((TextView)findViewById(R.id.TextViewStartTime)).setText(getContext().getString(R.string.all_day));
        	((TextView)findViewById(R.id.TextViewEndTime)).setText(getContext().getString(R.string.all_day));
        	
        	findViewById(R.id.radio30Minutes).setEnabled(false);
        	findViewById(R.id.radio1Hour).setEnabled(false);
        	findViewById(R.id.radio2Hours).setEnabled(false);
        	findViewById(R.id.radioOther).setEnabled(false);
    	}
    	else
    	{
    		((ListView)findViewById(R.id.ListViewHours)).setEnabled(true);
    		((ListView)findViewById(R.id.ListViewMinutes)).setEnabled(true);
    		((TextView)findViewById(R.id.TextViewStartTime)).setEnabled(true);
    		((TextView)findViewById(R.id.TextViewEndTime)).setEnabled(true);
    		((TextView)findViewById(R.id.TextViewStartTime)).setSelected(true);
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
		
		// In all-day mode updateRadioDuration treats the duration as 0 and checks "Other".
		updateRadioDuration();
    }
    
    /**
     * Clamps the stored gap to the range 0 to one day, with any larger gap reset to one hour. If
     * the edited side has crossed the other, it moves the other side by that gap, then records the
     * new gap. For example, start moved to 15:00 past an end of 14:00 with a 2 h gap sets the end
     * to 17:00.
     */
    protected void onChangeDateTime(int iStartEnd)
    {
        if( m_lLastTimeDifference < 0 )
        	m_lLastTimeDifference = 0;

        // 1000 * 60 * 60 * 24 is 86,400,000, which fits in int arithmetic; a 3-day gap here
        // becomes 1 hour.
        if(m_lLastTimeDifference > (1000 * 60 * 60 * 24))
        	m_lLastTimeDifference = (1000 * 60 * 60);
        
        long lStartTime = toTime(DATE_START);
        long lEndTime = toTime(DATE_END);
		        
        if(iStartEnd == DATE_START)
        {	        	
	        if(lEndTime < lStartTime)
	        {
	        	lEndTime = lStartTime + m_lLastTimeDifference;
	    		toTime(DATE_END, lEndTime );
	        	
	        	// Handle changing the end time
	        	if(isEndTimeSelected() == true) updateEndTimeList();
	        	updateEndTimeText();
	        	updateEndDateText();
	        }
        }
        else
        if(iStartEnd == DATE_END)
        {
	        if( lStartTime > lEndTime )
	        {
	        	lStartTime = lEndTime - m_lLastTimeDifference;
	    		toTime(DATE_START, lStartTime);
	        	
	        	// Handle changing the start time
	        	if(isStartTimeSelected() == true) updateStartTimeList();
	        	updateStartTimeText();
	        	updateStartDateText();
	        }
        }
        
        // Uses the adjusted values, so after a repair the recorded gap equals the gap that was
        // applied.
        m_lLastTimeDifference = lEndTime - lStartTime;
    }
    
    /**
     * Builds milliseconds from one side's fields. All-day mode uses noon on that date in UTC, and
     * otherwise local time; seconds are set to 0 by the six-argument set.
     */
    protected long toTime(int iStartEnd)
    {
        Calendar calendar = Calendar.getInstance();
        
        if(m_bAllday == true)
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        if(iStartEnd == DATE_START)
        {
        	if(m_bAllday == true)
        	    calendar.set(m_iStartYear, m_iStartMonth, m_iStartDay, 12, 0, 0);
        	else
        	    calendar.set(m_iStartYear, m_iStartMonth, m_iStartDay, m_iStartHour, m_iStartMinute, 0);
        }
        else
        {
        	if(m_bAllday == true)
        	    calendar.set(m_iEndYear, m_iEndMonth, m_iEndDay, 12, 0, 0);
        	else
        	    calendar.set(m_iEndYear, m_iEndMonth, m_iEndDay, m_iEndHour, m_iEndMinute, 0);
        }
        // The six-argument Calendar.set leaves milliseconds from the current instant, so they are
        // cleared here for exact duration comparisons.
        calendar.set(Calendar.MILLISECOND,0);

        return calendar.getTimeInMillis();
    }
    
    /**
     * Splits milliseconds into one side's fields using the same zone rule as toTime(int), so a
     * value from there round-trips. Seconds are dropped, and any other iStartEnd value is ignored.
     */
    protected void toTime(int iStartEnd, long lTime)
    {
        Calendar calendar = Calendar.getInstance();
        
        if(m_bAllday == true)
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        calendar.setTimeInMillis(lTime);
        
        if(iStartEnd == DATE_START)
        {
        	m_iStartYear = calendar.get(Calendar.YEAR);
        	m_iStartMonth = calendar.get(Calendar.MONTH);
        	m_iStartDay = calendar.get(Calendar.DATE);
        	m_iStartHour = calendar.get(Calendar.HOUR_OF_DAY);
        	m_iStartMinute = calendar.get(Calendar.MINUTE);
        }
        else
        if(iStartEnd == DATE_END)
        {
        	m_iEndYear = calendar.get(Calendar.YEAR);
        	m_iEndMonth = calendar.get(Calendar.MONTH);
        	m_iEndDay = calendar.get(Calendar.DATE);
        	m_iEndHour = calendar.get(Calendar.HOUR_OF_DAY);
        	m_iEndMinute = calendar.get(Calendar.MINUTE);
        }
    }

    public void initialize(long lStart)
    {
        // Both sides get the same instant and the end section is hidden.
        toTime(DATE_START, lStart);
        toTime(DATE_END, lStart);
        
        // All-day is cleared after the split above, so that split used whichever mode was set
        // before this call.
        m_bAllday = false;
        m_bIncludeEndTime = false;
        m_iSelectedDate = DATE_START;
    }
    
    public void initialize(long lStart, long lEnd, boolean bAllday)
    {
    	initialize(lStart, lEnd, bAllday, 0);
    }    
    
    public void initialize(long lStart, long lEnd, boolean bAllday, int iDateSelect)
    {
    	initialize(lStart, lEnd, bAllday, iDateSelect, false);
    }
    
    public void initialize(long lStart, long lEnd, boolean bAllday, int iDateSelect, boolean bShowPicker)
    {   	
    	m_bShowDatePickerOnLaunch = bShowPicker;
    	
        // All-day is set before the split so all-day values are read in UTC, matching how
        // toTime(int) rebuilds them.
        m_bAllday = bAllday;
        toTime(DATE_START, lStart);
        toTime(DATE_END, lEnd);
        
        m_bIncludeEndTime = true;
        m_bIncludeAllday = true;
        m_iSelectedDate = iDateSelect;
        // Any other iDateSelect leaves m_iDateID unchanged.
        switch(iDateSelect)
        {
        case DATE_START:
        	m_iDateID = R.id.TextViewStartDate;
        	break;
        	
        case DATE_END:
        	m_iDateID = R.id.TextViewEndDate;
        	break;        	
        }
        
        // Starting on the end side sets this flag, so onDateSelected won't copy dates between
        // sides for this dialog.
        if(iDateSelect == DATE_END)
        	m_bEndDayChanged = true;
    }
    
    /**
     * Switches to day offset mode and sets only the start hour and minute. The date fields are
     * left as they are, and loadTime skips its defaults in this mode.
     */
    public void initialize(int dayOffset, int iStartHour, int iStartMinute)
    {
        m_iSelectedDate = DATE_START;
        m_iDateID = R.id.TextViewStartDate;
        
        m_bIncludeStartTime = false;
        m_bIncludeEndTime = false;
        m_bIncludeAllday = false;
        m_bIncludeDayOffset = true;
        
        m_iDayOffset = dayOffset;
        m_iStartHour = iStartHour;
        m_iStartMinute = iStartMinute;
    }
    
    public void setIncludeEndTime(boolean b)
    {
    	m_bIncludeEndTime = b;
    }
    
    public void setIncludeStartTime(boolean b)
    {
    	m_bIncludeStartTime = b;
    }
    
    public void setIncludeDayOffset(boolean b)
    {
    	m_bIncludeDayOffset = b;
    	// Turning the mode off leaves the other flags off.
    	if(b == true)
    	{
    		m_bIncludeStartTime = false;
    		m_bIncludeEndTime = false;
    		m_bIncludeAllday = false;
    	}
    }
    
    public void setIncludeAllday(boolean b)
    {
    	m_bIncludeAllday = b;
    }
    
	public void setStartDateLabel(String s)
	{
		m_sStartDateLabel = s;
	}
	
	public void setEndDateLabel(String s)
	{
		m_sEndDateLabel = s;
	}
	
	/**
	 * Only onCreate reads this, when it builds the minute rows.
	 */
	public void setTimeInterval(int iInterval)
	{
		m_iTimeInterval = iInterval;
	}
	
	/**
	 * An inner class so getView can read m_iThemeID. It tracks one highlighted position, with -1
	 * meaning none, and the conflict updaters write m_bChecked straight into its m_oOptions array.
	 */
	public class DateTimeAdapter extends BaseAdapter
	{
		protected GenericOptionList.GenericOption[] m_oOptions;
		protected int m_iSelectedPos = -1;
		protected Context m_cContext;
		protected boolean m_bEnabled = true;
		
		public DateTimeAdapter(Context context, GenericOptionList.GenericOption[] oOptions)
		{
			m_oOptions = oOptions;
			m_cContext = context;
		}
		
		@Override
		public int getCount() 
		{
			return m_oOptions.length;
		}

		@Override
		public Object getItem(int position) 
		{
			return m_oOptions[position];
		}

		@Override
		public long getItemId(int position) 
		{
			// The ID is the position; the option's own m_lID is reached through getItem or
			// getSelectedID.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Object oOption = getItem(position);
			GenericOptionList.GenericOption genericOption = null;
			
			if(oOption != null && oOption instanceof GenericOptionList.GenericOption)
				genericOption = (GenericOptionList.GenericOption)oOption;
			
			// Recycled rows are reused, so every branch below resets the background and text
			// colour.
			if (convertView == null)
				convertView = View.inflate(m_cContext, R.layout.small_list_item, null);
			
			// Check whether to highlight this item 
			if(position == m_iSelectedPos)
            	convertView.setBackgroundColor(App.Colors.ColorDejaBlue);
			else
				convertView.setBackgroundColor(Color.TRANSPARENT);

			// Update the item text
		    TextView textView = (TextView) convertView.findViewById(R.id.TextView01);		    		    
		    textView.setText(oOption.toString());
		    
		    // Set text color depending on the selected state
		    if(m_bEnabled == false)
		    	textView.setTextColor(Color.GRAY);
		    else
			if(m_iThemeID == R.style.CLTheme_White_Dialog)
		    {
				// With the white theme, the highlighted row gets white text, and busy colours
				// apply only to rows that aren't highlighted.
				if(position == m_iSelectedPos)
			    	textView.setTextColor(Color.WHITE);
				else
				{
			    	textView.setTextColor(Color.BLACK);

					if(genericOption != null && genericOption.m_bChecked == true)
					{
						textView.setTextColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_whitebg_foreground));
						convertView.setBackgroundColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_whitebg_background));
					}
				}
		    }
		    else
		    {
		    	// With other themes, busy text colour shows even on the highlighted row, but the
		    	// busy background only on other rows.
		    	textView.setTextColor(Color.WHITE);

		    	if(genericOption != null && genericOption.m_bChecked == true)
		    	{
		    		textView.setTextColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_blackbg_foreground));
		    		if(position != m_iSelectedPos)
		    			convertView.setBackgroundColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_blackbg_background));
	    		}
		    }		    
			return convertView;
		}
		
		public void selectOptionByID(int iID)
		{
			// A linear search by option ID. If nothing matches, the earlier highlight stays; for
			// example, minute 7 with a 5-minute interval keeps the old row.
			int iCount = m_oOptions.length;
			for(int i = 0; i < iCount; i++)
			{
				if(m_oOptions[i].m_lID == iID)
				{
					m_iSelectedPos = i;
					break;
				}
			}
			notifyDataSetChanged();
		}
		
		public void selectOptionByPosition(int iPos)
		{
			// Takes a list position directly, as given by the click handlers.
			m_iSelectedPos = iPos;
			notifyDataSetChanged();
		}
		
		/**
		 * Returns -1 when no row is highlighted, and callers clamp that to 0.
		 */
		public int getSelectedID()
		{			
			GenericOptionList.GenericOption genericOption = null;
			if(m_iSelectedPos >= 0)
				genericOption = m_oOptions[m_iSelectedPos];
				
			if(genericOption != null) return (int) genericOption.m_lID;
			return -1;
		}
		
		public void setEnabled(boolean bEnabled)
		{
			m_bEnabled = bEnabled;
		}
		
		public void clearSelection()
		{
			// Doesn't redraw; onUntimed calls notifyDataSetChanged afterwards.
			m_iSelectedPos = -1;
		}
	}
	
	/**
	 * Sets the end to the start plus the chosen duration. "Other" maps to 0 minutes and leaves the
	 * end alone. For example, 23:30 with one hour gives 00:30 the next day, and the end date text
	 * is refreshed to match.
	 */
	protected void onRadioDurationChanged()
	{	
		int iCheckID = m_radiogroupDuration.getCheckedRadioButtonId();
    	int iMinutes = 0;
    	Calendar calendar = Calendar.getInstance();
    	
    	// Don't adjust the end date time if the check just got initialized at zero
    	if(m_iRadioDurationCheckedID != 0)
    	{
        	switch(iCheckID)
        	{
        		case R.id.radio30Minutes:
        			iMinutes = 30;
        			break;
        		case R.id.radio1Hour:
        			iMinutes = 60;
        			break;
        		case R.id.radio2Hours:
        			iMinutes = 60 * 2;
        			break;
        	}
        	
        	if(iMinutes > 0)
        	{	        			        		
        		calendar.setTimeInMillis(toTime(DATE_START));
        		calendar.add(Calendar.MINUTE, iMinutes);
        		toTime(DATE_END, calendar.getTimeInMillis());
        		
        		updateEndTimeText();
        		updateEndDateText();
        		
            	// Handle changing the end date/time
            	if(isEndTimeSelected() == true) updateEndTimeList();
        	}
    	}
	}
	
	protected void updateRadioDuration()
	{		
		// Durations are compared to the exact millisecond, so something like 45 minutes checks
		// "Other".
		long lDuration = toTime(DATE_END) - toTime(DATE_START);
		
		if(m_bAllday == true)
			lDuration = 0;
		
		// 30 minutes is 1,800,000 ms, 1 hour is 3,600,000 ms, and 2 hours is 7,200,000 ms.
		if(lDuration == (1000 * 60 * 30)) // 30 minutes
			m_radiogroupDuration.check(R.id.radio30Minutes);
		else
		if(lDuration == (1000 * 60 * 60)) // 1 hour
			m_radiogroupDuration.check(R.id.radio1Hour);
		else
		if(lDuration == (1000 * 60 * 60 * 2)) // 2 hour
			m_radiogroupDuration.check(R.id.radio2Hours);
		else
			m_radiogroupDuration.check(R.id.radioOther);
	}
	
	public void setDateEditable(boolean bDateEditable)
	{
		m_bDateEditable = bDateEditable;
	}
	
	public void setOnGetConflictsCallback(OnGetConflictsCallback onGetConflictsCallback)
	{
		// Setting a callback doesn't fetch anything; the next updateConflicts does. Clearing it
		// drops the cache, so a callback added later fetches again.
		m_cGetConflictsCallback = onGetConflictsCallback;
		
		if(m_cGetConflictsCallback == null)
		{
			m_arrayConflicts = null; 
			m_lConflictDate = (long) 0;
		}	
	}
	
	public interface OnGetConflictsCallback
	{
		/**
		 * lDate is local midnight of the day shown by getConflictDate. The updaters handle a null
		 * list as no conflicts.
		 */
		public ArrayList<DateTimePickerConflict> onGetConflicts(long lDate);
	}
	protected OnGetConflictsCallback m_cGetConflictsCallback = null;
	
	// Get the start of the day of the currently selected start or end time
	protected long getConflictDate()
	{
		// In all-day mode neither button is selected, so the end side's day is used.
		long lDate = toTime(isStartTimeSelected() == true ? DATE_START : DATE_END);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(lDate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTimeInMillis();
	}
	
	protected void updateConflicts()
	{
		// Without a callback the rows keep whatever busy flags they already have.
		if(m_cGetConflictsCallback == null) return;
		
		long lDate = getConflictDate();
		
		// The cached list is reused for the same day, but the rows are re-marked because the
		// selected hour may have changed.
		if(m_lConflictDate == lDate)
		{ // If this is the same conflict date then we can just update the minutes and hours list
			updateConflictHours();
			updateConflictMinutes();
			return;
		}
		
		m_arrayConflicts = m_cGetConflictsCallback.onGetConflicts(lDate);
		m_lConflictDate = lDate;
		updateConflictHours();
		updateConflictMinutes();
	}

	/**
	 * Marks every local hour of day that a conflict touches: the hour it starts in, then each
	 * following hour whose top is before its end. For example, 9:30 to 11:00 marks 9 and 10, and
	 * 9:30 to 11:15 marks 9, 10 and 11.
	 */
	protected void updateConflictHours()
	{
		if(m_cAdapterHours == null) return;
		HashMap<Integer, Boolean> mapConflictHours = new HashMap<Integer, Boolean>();
		
		Calendar calendar = Calendar.getInstance();
		if(m_arrayConflicts != null)
		{
			for(DateTimePickerConflict conflict : m_arrayConflicts)
			{
				// Set the conflict range
				calendar.setTimeInMillis(conflict.StartTime);
				mapConflictHours.put(calendar.get(Calendar.HOUR_OF_DAY), true);
				
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				
				// Only the hour of day is stored, so a range past midnight also marks early hours;
				// for example, 23:00 to 01:00 marks 23 and 0.
				while(calendar.getTimeInMillis() < conflict.EndTime)
				{
					mapConflictHours.put(calendar.get(Calendar.HOUR_OF_DAY), true);
					calendar.add(Calendar.HOUR_OF_DAY, 1);
				}
			}
		}
		
		// Every row is rewritten, which clears marks left from an earlier day.
		for(GenericOptionList.GenericOption option : m_cAdapterHours.m_oOptions)
		{
			if(mapConflictHours.containsKey((int)option.m_lID) == true)
				option.m_bChecked = true;
			else
				option.m_bChecked = false;
		}
		m_cAdapterHours.notifyDataSetChanged();
	}
	
	/**
	 * Marks busy minutes inside the one hour that holds the selected side's time, checking each
	 * conflict against that hour's [start, end) window.
	 */
	protected void updateConflictMinutes()
	{
		if(m_cAdapterMinutes == null) return;
		HashMap<Integer, Boolean> mapConflictMinutes = new HashMap<Integer, Boolean>();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(toTime(isStartTimeSelected() == true ? DATE_START : DATE_END));
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		// Create the date range for this hour to compare with the conflict range
		long lDateHourStart = calendar.getTimeInMillis();
		int iHour = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		long lDateHourEnd = calendar.getTimeInMillis();
				
		if(m_arrayConflicts != null)
		{
			for(DateTimePickerConflict conflict : m_arrayConflicts)
			{
				// A range that covers the whole hour marks all 60 minutes.
				if(conflict.StartTime <= lDateHourStart && conflict.EndTime >= lDateHourEnd)
				{ // Mark all minutes busy if the start/end time range the entire hour
					for(int iMinute = 0; iMinute < 60; iMinute++)
						mapConflictMinutes.put(iMinute, true);
					continue;
				}
				
				// A range starting inside the hour marks from its start minute to its end minute,
				// or to 60. For example, for 10:00 to 11:00 with a conflict of 10:20 to 10:40,
				// minutes 20 to 39 are marked.
				if(conflict.StartTime < lDateHourEnd && conflict.StartTime >= lDateHourStart)
				{ // Mark the minutes for this hour at the start of the range busy 
					
					// Convert the time to the minute of the given hour and mark the minutes from that time busy (but only in this hour)
					calendar.setTimeInMillis(conflict.StartTime);
					int iMinuteStart = calendar.get(Calendar.MINUTE);
					int iMinuteEnd = 60;				
					
					if(conflict.EndTime < lDateHourEnd)
					{ // If the conflict ends during this hour, then adjust the minute end to the conflict end
						calendar.setTimeInMillis(conflict.EndTime);
						iMinuteEnd = calendar.get(Calendar.MINUTE); 
					}
					
					if(iMinuteEnd == 0)
						iMinuteEnd = 60;
					
					for(int iMinute = iMinuteStart; iMinute < iMinuteEnd; iMinute++)
					{
						mapConflictMinutes.put(iMinute, true);
					}
					continue;
				}
				
				// A range that started before the hour and ends inside it marks from 0 to its end
				// minute; for example, 9:30 to 10:15 marks 0 to 14 for hour 10.
				if(conflict.EndTime > lDateHourStart && conflict.EndTime <= lDateHourEnd)
				{ // Mark the minutes for this hour at the end of the range busy 
					
					// Convert the time to the minute of the given hour and mark the minutes up to that time busy (but only in this hour)
					calendar.setTimeInMillis(conflict.EndTime);
					int iMinuteEnd = calendar.get(Calendar.MINUTE);
					// An end exactly on the next hour reads as minute 0, and this widens it to the
					// full hour.
					if(iMinuteEnd == 0)
						iMinuteEnd = 60;
					
					for(int iMinute = 0; iMinute < iMinuteEnd; iMinute++)
					{
						mapConflictMinutes.put(iMinute, true);
					}
				}
			}			
		}
		
		// The map has per-minute keys but only existing rows are flagged. For example, with a
		// 5-minute interval, busy minutes 22 to 39 flag rows 25, 30 and 35.
		for(GenericOptionList.GenericOption option : m_cAdapterMinutes.m_oOptions)
		{
			if(mapConflictMinutes.containsKey((int)option.m_lID) == true)
				option.m_bChecked = true;
			else
				option.m_bChecked = false;
		}
		m_cAdapterMinutes.notifyDataSetChanged();
	}
	
	/**
	 * StartTime and EndTime are epoch milliseconds, used as the busy range; Subject isn't read
	 * here.
	 */
	public static class DateTimePickerConflict
	{
		public String Subject = null;
		public long StartTime = 0;
		public long EndTime = 0;
	}
	
	protected static class Minute extends GenericOptionList.GenericOption
	{
		public Minute(int iMinute, String sMinute)
		{
			super(iMinute, sMinute);
		}
		
		public static Minute[] getAll(Context context, int iInterval)
		{
			// For example, interval 15 gives rows 0, 15, 30 and 45, with the minute as both ID and
			// label.
			int iCount = 60 / iInterval;
			Minute[] minutes = new Minute[iCount];

			for(int i = 0; i < iCount; i++)
				minutes[i] = new ClxDateTimePickerDialog.Minute(i * iInterval, Integer.toString(i * iInterval));
			return minutes;
		}
	}
	
	protected static class Hour extends GenericOptionList.GenericOption
	{
		public Hour(int iHour, String sHour)
		{
			super(iHour, sHour);
		}
		
		public static Hour[] getAll(Context context)
		{
			// The ID is the hour of day. Labels come from formatting today at each hour with "h a"
			// or "H", depending on App.is24Hour.
			Hour[] hour = new Hour[24];
			Calendar calendar = Calendar.getInstance();      
			ClxSimpleDateFormat sdfTime = null;
			
			if(App.is24Hour() == false)
				sdfTime = new ClxSimpleDateFormat("h a");
			else
				sdfTime = new ClxSimpleDateFormat("H");
			
			for(int i = 0 ; i < 24; i++)
			{
				calendar.set(Calendar.HOUR_OF_DAY, i);
				long lTime = calendar.getTimeInMillis();
				hour[i] = new ClxDateTimePickerDialog.Hour(i, sdfTime.format(lTime));
			}
			return hour;
		}
	}
}
