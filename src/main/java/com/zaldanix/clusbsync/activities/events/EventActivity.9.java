package com.zaldanix.clusbsync.activities.events;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.QuickOptionsHorizontalBar;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This is the edit screen for an event. Its quick option bars and spinners read and write
 * mStartDate and mEndDate and are kept in step with them.
 */
public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener {
	public static class RecurrenceType extends GenericOptionList.GenericOption {
		public RecurrenceType(int iId, String sName) {
			super(iId, sName);
		}
		
		/**
		 * Each id equals its position in the array. updateQuickOptionsRecurringValue turns the
		 * spinner position back into an id through this order, so entries must not be reordered or
		 * skipped.
		 */
		public static RecurrenceType[] getAll(Context cContext) {
			RecurrenceType[] cAll = {
  	    			 new RecurrenceType(0, cContext.getString(R.string.Never))	    			 
  	    			,new RecurrenceType(1, cContext.getString(R.string.Recur_Day))
  	    			,new RecurrenceType(2, cContext.getString(R.string.Recur_Week))
  	    			,new RecurrenceType(3, cContext.getString(R.string.Recur_MonthByDay))
  	    			,new RecurrenceType(4, cContext.getString(R.string.Recur_MonthByDate))
  	    			,new RecurrenceType(5, cContext.getString(R.string.Recur_YearByDay))
  	    			,new RecurrenceType(6, cContext.getString(R.string.Recur_YearByDate))
			};
			
			return cAll;
		}
	}

	private  boolean					m_bAllday					= false;
	public 	 Date 						mStartDate					= null;
	public 	 Date 						mEndDate					= null;
	/**
	 * This holds the last timed start in milliseconds, and 0 means none is stored. A start of
	 * exactly the epoch would read as none.
	 */
	private  long						m_lLastTimedStartDate		= 0;
	
	private  ButtonSpinner 				mDuration_Spinner			= null;
	private  Utility.UtilityArrayAdapter<Utility.SpinnerItem>
							 			mDurationAdapter 			= null;
	private  ArrayList<Utility.SpinnerItem>	mDurationOptions 		= null;
	private  boolean					m_bDurationOptionsAreAllday	= false;
	
	private  CheckBox					mAllDay_CheckBox 			= null;
	private  RecurrenceType[]			m_cRecurrenceTypes			= null; 
	private  ButtonSpinner				m_cSpinnerRecurrenceType  	= null ;
	
	// quick options
	private  QuickOptionsHorizontalBar	m_quickOptionsStartTime		= null;
	private  QuickOptionsHorizontalBar	m_quickOptionsDuration		= null;
	private  QuickOptionsHorizontalBar	m_quickOptionsAlarmMinutes	= null;
	private  QuickOptionsHorizontalBar	m_quickOptionsAlarmDateTime = null;
	private  QuickOptionsHorizontalBar	m_quickOptionsRecurring		= null;

	private  int						m_iDateDialogId				= 0;

	// alarm related variables
	protected int						m_iAlarmMode				= 0;
	/**
	 * This is only meaningful while m_bAlarmDateTimeSet is true.
	 */
	protected Calendar					m_calAlarmTime				= Calendar.getInstance();
	protected boolean					m_bAlarmDateTimeSet			= false;
	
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
		// Each bar is optional, and a missing bar makes its methods return without doing anything.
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
		// A negative preference means there is no default, so no extra option is added.
		if(lDefaultMins >= 0) {
			m_quickOptionsAlarmMinutes.addOption(Utility.getDuration(getContext(), (int)lDefaultMins), lDefaultMins, null, true);
		}
	}
	
	/**********************************************************************************************
     * initializeQuickOptionsAlarmDateTime
     *********************************************************************************************/
	private void initializeQuickOptionsAlarmDateTime() {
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

		// Each option's value is minutes after midnight, hour times 60. For example, 8 gives 480.
		// updateQuickOptionsAlarmValueDateTime selects by the same measure.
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
		// Mode 0 uses the minutes bar and mode 1 the date/time bar. Any other mode leaves both
		// alone.
		if(m_iAlarmMode == 0) {
			updateQuickOptionsAlarmValueMinutes();
		} else if(m_iAlarmMode == 1) {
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
	   		// For example, 09:00 gives 540, the value of the 9 o'clock option.
	   		lMinutes = (m_calAlarmTime.get(Calendar.HOUR_OF_DAY)*60) + m_calAlarmTime.get(Calendar.MINUTE);
	   	}
	   	m_quickOptionsAlarmDateTime.setSelectedValue(lMinutes);
	}
	
	/**********************************************************************************************
     * onQuickOptionAlarmSelected
     *********************************************************************************************/
	private void onQuickOptionAlarmSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
		if(m_iAlarmMode == 0) {
			onQuickOptionAlarmSelectedMinutes(cOption);
		} else if(m_iAlarmMode == 1) {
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
		// A start date is needed because the alarm time is built on the start day.
		if(cOption == null || mStartDate == null) {
			return;
		}		
		CheckBox checkbox = (CheckBox)findViewById(R.id.event_alarm_datetime_set);
			
		// -1 is the None option. It clears the date/time alarm without touching m_calAlarmTime.
		if(cOption.Value != -1) {
			m_bAlarmDateTimeSet = true;
			m_calAlarmTime = Calendar.getInstance();
			m_calAlarmTime.setTimeInMillis(mStartDate.getTime());
			m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 0);
			m_calAlarmTime.set(Calendar.MINUTE, 0);
			m_calAlarmTime.set(Calendar.SECOND, 0);
			m_calAlarmTime.set(Calendar.MILLISECOND, 0);
			// The alarm is midnight of the start day plus the option's minutes. For example, 480
			// gives 08:00 on the day of mStartDate.
			m_calAlarmTime.add(Calendar.MINUTE, (int)cOption.Value);
		} else {
			m_bAlarmDateTimeSet = false;
		}

		// This keeps the checkbox in step with m_bAlarmDateTimeSet.
		checkbox.setChecked(m_bAlarmDateTimeSet);		
        updateAlarmDateTimeString();			
	}

   /**********************************************************************************************
     * initializeQuickOptionsStartTime
     *********************************************************************************************/
	private void initializeQuickOptionsStartTime() {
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
		m_quickOptionsStartTime.addOption(getString(R.string.today), 1, null, 2, false);
		m_quickOptionsStartTime.addOption(getString(R.string.Tomorrow), 2, null, 2, false);
		m_quickOptionsStartTime.addOption(sdf.getDayOfWeekNameSingleLetter(Calendar.MONDAY), 3);
		m_quickOptionsStartTime.addOption(sdf.getDayOfWeekNameSingleLetter(Calendar.TUESDAY), 4);
		m_quickOptionsStartTime.addOption(sdf.getDayOfWeekNameSingleLetter(Calendar.WEDNESDAY), 5);
		m_quickOptionsStartTime.addOption(sdf.getDayOfWeekNameSingleLetter(Calendar.THURSDAY), 6);
		m_quickOptionsStartTime.addOption(sdf.getDayOfWeekNameSingleLetter(Calendar.FRIDAY), 7);
	}
	
	/**********************************************************************************************
     * updateQuickOptionsStartTimeValue
     *********************************************************************************************/
	private void updateQuickOptionsStartTimeValue() {
		if(m_quickOptionsStartTime == null || mStartDate == null) {
			return;
		}
		
		// we have start date, we now want to get some Calendar objects to allow easy checking.
		Calendar calToday		= Calendar.getInstance();
		Calendar calTomorrow 	= Calendar.getInstance();
		Calendar calStartDate 	= Calendar.getInstance();
		calStartDate.setTime(mStartDate);
		// Tomorrow is counted from now, not from the start date.
		calTomorrow.add(Calendar.DAY_OF_MONTH, 1);
		
		// first check if date is today
		if(calStartDate.get(Calendar.YEAR) 			== calToday.get(Calendar.YEAR) &&
		   calStartDate.get(Calendar.MONTH) 		== calToday.get(Calendar.MONTH) &&
		   calStartDate.get(Calendar.DAY_OF_MONTH)	== calToday.get(Calendar.DAY_OF_MONTH)) {
			m_quickOptionsStartTime.setSelectedValue(1);
			return;
		} else if(calStartDate.get(Calendar.YEAR) 			== calTomorrow.get(Calendar.YEAR) &&
			      calStartDate.get(Calendar.MONTH) 			== calTomorrow.get(Calendar.MONTH) &&
			      calStartDate.get(Calendar.DAY_OF_MONTH)	== calTomorrow.get(Calendar.DAY_OF_MONTH)) {
			m_quickOptionsStartTime.setSelectedValue(2);
			return;
		} else {
			// not today and not tomorrow so lets check if it is in a day of week that we have a quick option button for
			// we do not do check Saturday or Sunday
			Calendar calWeekDay = Calendar.getInstance();
			calWeekDay.setTimeInMillis(calTomorrow.getTimeInMillis());
			int iDaysChecked = 0;
			// This checks the next five weekdays starting with tomorrow and passes over Saturday
			// and Sunday without counting them. A start more than about a week out, or on a
			// weekend after tomorrow, matches no button.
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
		case 1:
			break;
		case 2:
			calNewDate.add(Calendar.DAY_OF_MONTH, 1);
			break;
		default:
			int iDayOfWeek = quickOptionStartTimeToDayOfWeek((int)cOption.Value);
			// One day is added before searching, so the chosen weekday always lands 1 to 7 days
			// ahead and never today. For example, picking Monday on a Monday gives next Monday, 7
			// days ahead.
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
			// If either date is null the duration stays 0, so the new end equals the new start.
			lDuration = mEndDate.getTime() - mStartDate.getTime();
		}
		
		// The start is stored before the duration is added, because calNewDate is then moved on to
		// become the end.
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
		// 86400 is the value that stands for all day on this bar. onQuickOptionDurationSelected
		// and updateQuickOptionsDurationValue test for the same number.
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
		if(m_quickOptionsDuration == null || mStartDate == null || mEndDate == null) {
			return;
		}
		
		// duration between start and end
		long lDiff = mEndDate.getTime() - mStartDate.getTime();
		// Integer division drops the leftover seconds. For example, 90 minutes 30 seconds gives
		// 90.
		lDiff /= 60000;									// we want minutes of the duration, no need for seconds
		if(m_bAllday) {
			// An all-day event always selects the all-day option, whatever the real span is.
			lDiff = 86400;
		}

		// A negative span, where the end is before the start, clears the selection.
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
		if(cOption == null) {
			return;
		}
		
		// For example, 30 gives 1,800,000 ms. The value is only used in the timed branch below.
		long lDurationMilliseconds = cOption.Value*60*1000;
		
		// First check if they want custom
		if(cOption.Value == -1) {
			// -1 is the custom option. The dialog id is assigned before showDialog is called.
			m_iDateDialogId = 4;
			EventActivity.this.showDialog(7);						        	
		} else if(cOption.Value == 86400) {	
			if(mStartDate != null) {
				// This saves the timed start before switching to all day, so choosing a timed
				// duration later can put it back.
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
					// The old start is read in UTC, so the year, month and day come from its UTC
					// fields. The time of day comes from now and is rounded by roundDateToValue.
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
			
			// The end is set from the start as it stands after any restore above, so it moves with
			// a changed day.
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
		m_quickOptionsRecurring.addOption(getString(R.string.Never), 0);
		m_quickOptionsRecurring.addOption(getString(R.string.Recur_Day), 1);
		m_quickOptionsRecurring.addOption(getString(R.string.Recur_Week), 2);
		m_quickOptionsRecurring.addOption(getString(R.string.Recur_Monthly), 3);
		// Monthly and Yearly carry ids 3 and 5, the by-day recurrence types. When the spinner
		// holds id 4 or 6, the bar is given a value that none of its options has.
		m_quickOptionsRecurring.addOption(getString(R.string.Recur_Yearly), 5);		
	}
	
	/**********************************************************************************************
     * updateQuickOptionsRecurringValue
     *********************************************************************************************/
	private void updateQuickOptionsRecurringValue() {
		if(m_quickOptionsRecurring == null || m_cSpinnerRecurrenceType == null || m_cRecurrenceTypes == null) {
			return;
		}
		
		// The spinner position indexes m_cRecurrenceTypes directly. This relies on each id in
		// RecurrenceType.getAll equalling its array index.
		int iID = (int)m_cRecurrenceTypes[m_cSpinnerRecurrenceType.getSelectedItemPosition()].m_lID;
		m_quickOptionsRecurring.setSelectedValue(iID);
	}
	
	/**********************************************************************************************
     * onQuickOptionRecurringSelected
     *********************************************************************************************/
	private void onQuickOptionRecurringSelected(QuickOptionsHorizontalBar.QuickOption cOption) {
		if(cOption == null || m_cSpinnerRecurrenceType == null) {
			return;
		}
		
		// The option value is used as the recurrence type id, the same id as in
		// RecurrenceType.getAll.
		this.setRecurrenceType((int)cOption.Value);
		this.onChangeRecurrence((int)cOption.Value);
	}
	
	/**********************************************************************************************
     * initializeDuration
     *********************************************************************************************/
	private void initializeDuration() {
		if(mDuration_Spinner == null) {
			return;
		}
		
		ClxSimpleDateFormat sdf = new ClxSimpleDateFormat();
		mDurationOptions = new ArrayList<Utility.SpinnerItem>();
		
		long lMins = 0;
		// Timed events get minute durations. All-day events get whole-day steps instead.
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
				// The label shows one day more than the stored value. The first entry reads as one
				// day but stores 0 minutes, and the seventh reads as seven days but stores 8640.
				// The listener adds this value to the start, so a one-day all-day event ends on
				// its start time.
				mDurationOptions.add(new Utility.SpinnerItem(sdf.getDuration(getContext(), (i+1)*24*60), i*24*60));
			}
		}

		// lMins stays 0 in the all-day branch, so the default duration is only checked for timed
		// events.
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
				long lMins = mDurationOptions.get(position).m_lId;
				if(mEndDate != null) {
					// The value converts minutes to milliseconds. For example, 45 gives 2,700,000.
					mEndDate.setTime(mStartDate.getTime() + lMins*60*1000);			// minutes to milliseconds
				}
				
				updateEndDateTime();
				updateQuickOptionsDurationValue();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}			
		});
		
		// This records which set of options the spinner now holds, timed or all-day.
		m_bDurationOptionsAreAllday = m_bAllday;
	}
	
}
