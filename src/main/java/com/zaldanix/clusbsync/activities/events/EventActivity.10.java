package com.zaldanix.clusbsync.activities.events;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.MoreButton;
import com.zaldanix.clusbsync.controls.QuickOptionsHorizontalBar;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.dialogs.CompletionCodeDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.HistoryMiniDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;
import com.zaldanix.clusbsync.helpers.Utility;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener {
	public long		mMasterId			= -1;

	///////////////////////////////////////////////////////
	// Start date for the event.
	///////////////////////////////////////////////////////
	private boolean m_bAllday = false;
	public  Date	mStartDate 	= null;

	///////////////////////////////////////////////////////
	// End date for the event
	///////////////////////////////////////////////////////
	public  Date	mEndDate 	= null;

	///////////////////////////////////////////////////////
	// Duration spinner
	///////////////////////////////////////////////////////
	private ButtonSpinner				mDuration_Spinner = null;
	private ArrayList<Utility.SpinnerItem>	mDurationOptions  = null;	
	/**
	 * Tracks whether mDurationOptions was built for all-day mode, so a mismatch with m_bAllday
	 * triggers a rebuild.
	 */
	private boolean							m_bDurationOptionsAreAllday = false;
	
	///////////////////////////////////////////////////////
	// Completion widgets
	///////////////////////////////////////////////////////
	private CheckBox			m_checkCompleted 		= null;
	
	private RadioButton m_cRadioRecurrenceEndDate = null;
	
	///////////////////////////////////////////////////////
	// Quick options bar for duration values.
	///////////////////////////////////////////////////////
	private QuickOptionsHorizontalBar  m_quickOptionsDuration = null;
	
	private long					m_lRecurrenceEndDate = 0;
	
	///////////////////////////////////////////////////////
	// Used to pass an identifier to the date dialog to specify
	// what the user was editing.
	///////////////////////////////////////////////////////
	private int 		m_iDateDialogId = 0;
	
	///////////////////////////////////////////////////////
	// More button display/status variables.
	///////////////////////////////////////////////////////
	private MoreButton m_buttonMore = null;
	private CheckBox   m_checkAlwaysShowMore = null;
	private boolean    m_bShowMore = false;
	
	boolean								m_bLoading = false;
	
	private boolean			m_bCompleted							= false;

	public static class RecurrenceType extends GenericOptionList.GenericOption {
		public RecurrenceType(int iCode, String sName) {
			super(iCode, sName);
		}
		
		public static RecurrenceType[] getAll(Context context) {
			ArrayList<RecurrenceType> alAll = new ArrayList<RecurrenceType>();
			
			// Order matters
			alAll.add(new RecurrenceType(0,	context.getString(R.string.Never)));
			alAll.add(new RecurrenceType(1,	context.getString(R.string.Recur_Day)));
			alAll.add(new RecurrenceType(2,	context.getString(R.string.Recur_Week)));
			alAll.add(new RecurrenceType(3,	context.getString(R.string.Recur_MonthByDay)));
			alAll.add(new RecurrenceType(4,	context.getString(R.string.Recur_MonthByDate)));
			alAll.add(new RecurrenceType(5,	context.getString(R.string.Recur_YearByDay)));
			alAll.add(new RecurrenceType(6,	context.getString(R.string.Recur_YearByDate)));
			
			return alAll.toArray(new RecurrenceType[alAll.size()]);
		}
	}
	
	public static class RecurrenceDayOfWeek extends GenericOptionList.GenericOption {
		public RecurrenceDayOfWeek(int iCode, String sName) {
			super(iCode, sName);
		}
		
		public static RecurrenceDayOfWeek[] getAll(Context context) {
			RecurrenceDayOfWeek[] aAll = new RecurrenceDayOfWeek[7];
			Calendar calendar = Calendar.getInstance();
			// Day names come from the default locale in full "EEEE" form. Setting DAY_OF_WEEK
			// stays within the calendar's current week.
			SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
			
			// SU
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);			
			// Codes are bit flags with Sunday as 1 up to Saturday as 64, so several days can be
			// ORed into one value. For example, Monday plus Wednesday is 2 | 8 = 10.
			aAll[0] = new RecurrenceDayOfWeek(1, dayFormat.format(calendar.getTime()));

			// MO
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);			
			aAll[1] = new RecurrenceDayOfWeek(2, dayFormat.format(calendar.getTime()));

			// TU
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);			
			aAll[2] = new RecurrenceDayOfWeek(4, dayFormat.format(calendar.getTime()));

			// WE
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);			
			aAll[3] = new RecurrenceDayOfWeek(8, dayFormat.format(calendar.getTime()));

			// TH
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);			
			aAll[4] = new RecurrenceDayOfWeek(16, dayFormat.format(calendar.getTime()));

			// FR
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);			
			aAll[5] = new RecurrenceDayOfWeek(32, dayFormat.format(calendar.getTime()));

			// SA
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);			
			aAll[6] = new RecurrenceDayOfWeek(64, dayFormat.format(calendar.getTime()));
			
			return aAll;
		}
	}
	
	/**
	  * Makes sure the given duration is in the duration list, inserting it in sorted order.
	  */
	private void verifyDurationOption(final long lDurationValue) {
		boolean bFound = false;
		int size = mDurationOptions.size();
		Utility.SpinnerItem durationSpinnerItem;
		ClxSimpleDateFormat dfD = new ClxSimpleDateFormat();
		int i = 0;
		
		// Relies on the list being sorted ascending by m_lId. When no larger item exists the loop
		// ends with i == size, so the add appends.
		for (i = 0; i < size; ++i) {
			durationSpinnerItem = mDurationOptions.get(i);
			
			// If this duration is already in our list then do nothing
			if (durationSpinnerItem.m_lId == lDurationValue) {
				bFound = true;
				break;
			}
			
			// If we get to an item that will come after our 
			// duration then stop here and insert before it.
			if (durationSpinnerItem.m_lId > lDurationValue) {
				break;
			}
		}

		if (bFound == false) {
			// We need to find the correct place to put our new item. The
			// list is by time duration, so they should be sorted.
			mDurationOptions.add(i, new Utility.SpinnerItem(dfD.getDuration(getContext(), (int)lDurationValue), (int)lDurationValue));
		}
	}
	
	/**
	  * updateDurationValue() - This is called when the user manually changes a date and requires
	  *                         that the duration entry be adjusted accordingly.
	  */
	private void updateDurationValue() {
		if (mDuration_Spinner != null && mStartDate != null && mEndDate != null) {
			long lDuration = 0;
			
			// If the duration options and allday status are not in sync, reinitialize duration
			if (m_bDurationOptionsAreAllday != m_bAllday) initializeDuration();

			// Calc the duration in minutes
			lDuration = (mEndDate.getTime() - mStartDate.getTime()) / 60000;
			
			// For allday events, round the duration down to whole days.
			if (m_bAllday) {
				// Rounds toward zero to a multiple of 1440 minutes. For example, 1500 minutes
				// becomes 1440, and 2880 stays 2880.
				long lRemainder = lDuration % 1440;
				if (lRemainder != 0) {
					lDuration -= lRemainder;
				}
			}
			
			// If the exact duration isn't listed, it is inserted in sorted position and the
			// selection is tried again.
			if (!mDuration_Spinner.setSelectionByID(lDuration)) {
				// The value wasn't found in the list, so add our own entry for it.
				verifyDurationOption(lDuration);
				
				// Now if we can find it, select it.
				mDuration_Spinner.setSelectionByID(lDuration);
			}
		}
	}
	
	/**
	  * Sets up the more button and the always show more checkbox.
	  */
	private void initializeMore() {
		if (m_buttonMore == null || m_checkAlwaysShowMore == null) return;
		
		// One pref drives the initial more state, the always-show state and the checkbox.
		// setChecked runs before the listener is attached, so it doesn't write the pref back.
		m_buttonMore.setShowMore(App.getPrefBool("eventShowMoreByDefault"));
		m_buttonMore.setAlwaysShowMore(App.getPrefBool("eventShowMoreByDefault"));
		m_checkAlwaysShowMore.setChecked(App.getPrefBool("eventShowMoreByDefault"));
		
		m_buttonMore.setListener(new MoreButton.MoreButtonListener() {
			@Override
			public void onShowMore(boolean bShowMore) {
				clearFocus();
				showMore(bShowMore);
			}
			
			@Override
			public void onAlwaysShowMore(boolean bAlwaysShowMore) {
				App.setPrefBool("eventShowMoreByDefault", bAlwaysShowMore);
				
				clearFocus();
				showMore(m_bShowMore);
			}
		});
		
		m_checkAlwaysShowMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton aButton, boolean bIsChecked) {
				App.setPrefBool("eventShowMoreByDefault", bIsChecked);
				
				clearFocus();
				showMore(m_bShowMore);
				
				// Skipped while loading. Otherwise the focus request is posted so it runs after
				// the visibility changes above have been laid out.
				if (m_bLoading == false) {
					m_handler.post(new Runnable() {
						public void run() {
							// Keep the checkbox on screen after the layout changes
							m_checkAlwaysShowMore.getParent().requestChildFocus(m_checkAlwaysShowMore, m_checkAlwaysShowMore);
						}
					});
				}
			}
		});
	
	}
	
	/**
	  * Shows or hides the extra cards.
	  */
	private void showMore(boolean bShow) {
		if (m_buttonMore == null) return;
		
		m_bShowMore = bShow;
		
		findViewById(R.id.cardLayoutContacts).setVisibility        (bShow? View.VISIBLE : View.GONE);
		findViewById(R.id.cardLayoutMisc1).setVisibility           (bShow? View.VISIBLE : View.GONE);
		findViewById(R.id.cardLayoutMisc2).setVisibility           (bShow? View.VISIBLE : View.GONE);
		findViewById(R.id.cardLayoutAlwaysShowMore).setVisibility  (bShow? View.VISIBLE : View.GONE);
		showHideTimeZone();
		
		// Hide the more button only if show more by default is enabled and more is shown
		findViewById(R.id.buttonMore).setVisibility  ((App.getPrefBool("eventShowMoreByDefault") && bShow)? View.GONE : View.VISIBLE);
	}

	/**
	  * Called when the completed checkbox changes.
	  */
	private void onCompleted(boolean bComplete) {
		// Acts only on a change from not completed to completed. Unchecking is not handled here.
		// If completion codes are unsupported and the completion dialog pref is off, nothing
		// happens.
		if (bComplete == true && m_bCompleted == false) {
			if (App.isCompletionCodeSupported()) {
				onCompleteCodePrompt();
			} else if (App.getPrefBool("historyUseCompletionDialog")) {
				onComplete(null);
			}
		}
	}
	
	/**
	 * Asks for a completion code and then completes the event.
	 */
	private void onCompleteCodePrompt() {
		final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface aDialog) {
				// Completes only when the dialog was confirmed. A cancel leaves the event
				// unchanged.
				if (dlg.isOK()) {
					onComplete(dlg.getCompletionCode());
				}
			}
		});

		dlg.show();
	}
	
	/**
	  * This will create a new history record and will modify the event to match the record.
	  */
	protected void onComplete(String sCompletionCode) {
		Log.d("EventActivity", "onComplete()");
		// Acts only when the checkbox and the stored state differ, then flips the stored state. A
		// repeated call with no checkbox change does nothing.
		if (m_bCompleted != m_checkCompleted.isChecked()) {
			m_bCompleted = !m_bCompleted;
			
			if (App.DB != null) {
				if (m_bCompleted && App.getPrefBool("historyUseCompletionDialog")) {
					HistoryMiniDialog.showDialogForEvent(getContext(), mMasterId, m_lRecordID, sCompletionCode, new HistoryMiniDialog.HistoryMiniDialogCompleted() {
						@Override
						public void onCompleted(boolean bHideHistoryDialog, long lMasterId) {
							if (bHideHistoryDialog) {
								mMasterId = lMasterId;
								m_lRecordID = App.DB.getInternalEventId(mMasterId);
								onCompleteDone();
							} else {
								// The history dialog was not accepted, so the stored state and the
								// checkbox are both flipped back to where they were.
								m_bCompleted = !m_bCompleted;
								m_checkCompleted.setChecked(m_bCompleted);
							}
						}
					}, 2L);
				} else {
					long lHistoryID = App.completeEvent(getContext(), mMasterId, m_lRecordID, m_bCompleted, sCompletionCode);
					if (lHistoryID != 0 && lHistoryID != m_lRecordID) {
						mMasterId 	= lHistoryID;
						m_lRecordID = App.DB.getInternalEventId(m_lRecordID);
					}
					onCompleteDone();
				}
			}
		}
	}
	
	/**
	  * Offers to pick a new default timezone.
	  */
	private void showEditTimezoneChangedPrompt() {
		Log.d("EventActivity", "showEditTimezoneChangedPrompt()");
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle(R.string.app_name);
		alert.setMessage(getString(R.string.defaultTimezoneChangedSelectNewDefaultPrompt1) + "\n\n" + getString(R.string.defaultTimezoneChangedSelectNewDefaultPrompt2));
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		    	TimeZoneEntry aAllTZ[] = TimeZoneEntry.getAll(getContext());
		  	 	
		    	final ArrayList<GenericOptionList.GenericOption> aTimezoneOptions = new ArrayList<GenericOptionList.GenericOption>();
		    	// The first option carries an empty object instead of a timezone ID. Choosing it
		    	// stores an empty string as the default timezone.
		    	aTimezoneOptions.add(new GenericOptionList.GenericOption(-1, getString(R.string.use_phone_timezone), ""));
		    	for (TimeZoneEntry cCurrentTimeZoneEntry : aAllTZ) {
		    		aTimezoneOptions.add(new GenericOptionList.GenericOption(0, cCurrentTimeZoneEntry.m_sDisplayName, cCurrentTimeZoneEntry.m_sTimeZoneID));
		    	}

				showGenericSelection(aTimezoneOptions, null, false, new BaseActivity.SelectionDlgCallback() {
					@Override
					public void onResult(ArrayList<Object> aAnswers, boolean[] aChecked, int iIndex) {
						if (aAnswers != null && aAnswers.size() > 0) {
							// The stored value is the option's object, which is the timezone ID
							// string, not its display name.
							App.setPrefStr("eventDefaultTimezone", (String)((GenericOptionList.GenericOption)aAnswers.get(0)).m_oObject);
							verifyRRuleTZ(true);
						}
					}

					@Override
					public void onCancel() {
					}
				});
			}
		});
		alert.setNegativeButton(R.string.No, null);
		alert.show();

		// Only prompt once.
		App.setPrefBool("eventShowEditTimezoneChanged", false);
	}

	/**
	 * Adds a duration to the quick options bar.
	 * 
	 * @param iQuickOptionDurationMinutes
	 */	
	private void addQuickOptionDuration(int iQuickOptionDurationMinutes) {
		// Zero and negative durations are never offered.
		if (iQuickOptionDurationMinutes <= 0) return;

		String sAllday = "";
		
		sAllday = Utility.getDuration(getContext(), iQuickOptionDurationMinutes, true);
		m_quickOptionsDuration.addOption(sAllday, iQuickOptionDurationMinutes, null, true);
	}	
	
	/**
	  * Adds a duration to the duration list, keeping it sorted.
	  * @param iQuickOptionDurationMinutes
	  */
	private void addDuration(int iQuickOptionDurationMinutes) {
		// Zero and negative durations are never added.
		if (iQuickOptionDurationMinutes <= 0) return;
		Utility.SpinnerItem durationSpinnerItem;
		int size = mDurationOptions.size();
		int iInsertHere = -1;
		String sDuration = "";
		
		// Walk the list and find the correct place to put 
		// our new element in the list to keep things sorted.
		for (int i = 0; i < size; ++i) {
			durationSpinnerItem = mDurationOptions.get(i);
			
			// If we already have that value exist then we are done
			if (durationSpinnerItem.m_lId == iQuickOptionDurationMinutes) return;
			
			// Where will we put ourselves in the list
			if (durationSpinnerItem.m_lId > iQuickOptionDurationMinutes && iInsertHere == -1) iInsertHere = i;
		}

		ClxSimpleDateFormat dfDT = new ClxSimpleDateFormat();
		sDuration = dfDT.getDuration(getContext(), iQuickOptionDurationMinutes);
		if (iInsertHere >= 0) mDurationOptions.add(iInsertHere, new Utility.SpinnerItem(sDuration, iQuickOptionDurationMinutes));
		else this.mDurationOptions.add(new Utility.SpinnerItem(sDuration, iQuickOptionDurationMinutes));
	}
	
	/**
	  * Remembers the record the attachment is being added to.
	  */
	@Override
	protected void onAddingAttachment() {
		super.onAddingAttachment();
		// The record ID is saved as a local setting so the attachment can be tied to this event
		// after the picker returns.
		App.setLocalSetting(getContext(), "AttachmentRecordID", mMasterId);
	}
	
	/**
	  * Takes a quick option start time state value and returns the day of the week it represents.
	  * @param iQuickOptionStartTime
	  * @return Day of the week, or zero if the state value is not a day of the week.
	  */
	private int quickOptionStartTimeToDayOfWeek(int iQuickOptionStartTime) {
		int iReturn = 0;
		
		switch (iQuickOptionStartTime) {
		// Start time states 3 to 7 map to Monday through Friday. Every other state gives 0. Keep
		// this in step with dayOfWeekToQuickOptionStartTime.
		case 3:
			iReturn = Calendar.MONDAY;
			break;
		case 4:
			iReturn = Calendar.TUESDAY;
			break;
		case 5:
			iReturn = Calendar.WEDNESDAY;
			break;
		case 6:
			iReturn = Calendar.THURSDAY;
			break;
		case 7:
			iReturn = Calendar.FRIDAY;
			break;
		default:
			iReturn = 0;
			break;
		}
		
		return iReturn;
	}
	
	/**
	  * Takes a day of the week and returns the quick option start time state value it represents.
	  * @param iDayOfWeek - Refer to Calendar.MONDAY, etc...
	  * @return The state value, or zero if the day has none.
	  */
	private int dayOfWeekToQuickOptionStartTime(int iDayOfWeek) {
		int iReturn = 0;
		
		// Inverse of quickOptionStartTimeToDayOfWeek. Saturday and Sunday have no state and give
		// 0.
		switch (iDayOfWeek) {
		case Calendar.MONDAY:
			iReturn = 3;
			break;
		case Calendar.TUESDAY:
			iReturn = 4;
			break;
		case Calendar.WEDNESDAY:
			iReturn = 5;
			break;
		case Calendar.THURSDAY:
			iReturn = 6;
			break;
		case Calendar.FRIDAY:
			iReturn = 7;
			break;
		default:
			iReturn = 0;
			break;
		}
		
		return iReturn;
	}	
	
	private void onCompleteDone() {
	}
	
	private void restoreActivity() {
	}
	
	@Override
	public long getAddDate() {
		return 0;
	}
	
	/***************************************************************
	 * ID of the selected Activity Type
	 **************************************************************/
	public static class ActivityTypeSpinnerItem extends Utility.SpinnerItem {
		public ActivityTypeSpinnerItem(String sName, long lId) {
			super(sName, lId);
		}
		
		public static ActivityTypeSpinnerItem[] getAll(Context context) {
			ArrayList<ActivityTypeSpinnerItem> alAll = new ArrayList<ActivityTypeSpinnerItem>();
			ArrayList<String> alWhere = new ArrayList<String>();
			String sOrderBy = "name" + " ASC";
			String sNameRes = "name";

			// Only activity types for the current UI mode are listed, sorted by name.
			alWhere.add(Integer.toString(App.getUIMode()));
			Cursor cur = ActivityTypes.Instance.getRecords(
					new String[] {
							sNameRes,
							"_id"
							},
					"uiMode" + "=?",
					alWhere.toArray(new String[alWhere.size()]), 
					sOrderBy);
			
			if (cur != null) {
				boolean bRow = cur.moveToFirst();
				while (bRow == true) {
					// Column indexes follow the projection order, name then _id. A null cursor
					// yields an empty array.
					alAll.add(new ActivityTypeSpinnerItem(cur.getString(0), cur.getLong(1)));
					bRow = cur.moveToNext();
				}
				cur.close();
			}
			
			return alAll.toArray(new ActivityTypeSpinnerItem[alAll.size()]);
		}
	}
	
	class OnDateListener implements View.OnClickListener {
		private int	mDialogId = 0;
		
		OnDateListener(int iDialogId) {
			mDialogId = iDialogId;
		}

		@Override
		public void onClick(View v) {
			// Records which field is being edited before the shared dialog opens, so the set
			// listeners know what to change.
			m_iDateDialogId = mDialogId;
			EventActivity.this.showDialog(11);
		}
	}
	
	class OnTimeListener implements View.OnClickListener {
		private int	mDialogId = 0;
		
		OnTimeListener(int iDialogId) {
			mDialogId = iDialogId;
		}

		@Override
		public void onClick(View v) {
			m_iDateDialogId = mDialogId;
			EventActivity.this.showDialog(7);
		}
	}
	
	class StcDateSetListener implements DatePickerDialog.OnDateSetListener {
		private int mDialogId = 0;
		private long mDateDelta = 0;
		
		public void setDialogId(int iDialogId) { 
			mDialogId = iDialogId; 
			
			// Keep track of the difference between start and end date so we can keep them in sync
			mDateDelta = mEndDate.getTime() - mStartDate.getTime(); 
		}
		
		@Override
		public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
			Calendar cal = null;
			
			switch (mDialogId) {
			case 1:
				// The deprecated Date setters work in local time. The year is offset from 1900 and
				// the month is zero-based, matching DatePicker.
				mStartDate.setYear(year - 1900);
				mStartDate.setMonth(monthOfYear);
				mStartDate.setDate(dayOfMonth);			
				updateStartDateTime();
				
				// If their was a difference between start and end dates then
				// adjust the end to keep the same difference
				if (mDateDelta > 0) {
					mEndDate.setTime(mStartDate.getTime() + mDateDelta);
					updateEndDateTime();
				}
				break;
			case 3:
				mEndDate.setYear(year - 1900);
				mEndDate.setMonth(monthOfYear);
				mEndDate.setDate(dayOfMonth);
				
				// Adjust start date if it is now after end date
				if (mEndDate.getTime() < mStartDate.getTime()) {
					// The end was moved before the start, so the start moves back to keep the span
					// from when the dialog opened. For example, a 2-hour span ends with the start
					// 2 hours before the new end.
					mStartDate.setTime(mEndDate.getTime() - mDateDelta);
					updateStartDateTime();
				}
				updateEndDateTime();
				
				break;
				
			case 5:
				// The recurrence end is stored as midnight UTC of the chosen day, whatever the
				// device time zone is. Choosing a date also selects the end-date radio button.
				cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				m_lRecurrenceEndDate = cal.getTimeInMillis();
				updateRecurrenceEndTime(getRecurrenceType());
				m_cRadioRecurrenceEndDate.setChecked(true);		
				break;
			}			
			
			// Now that we have adjusted things, lets get the new difference that we 
			// will track when the user adjusts the dates instead of start and end times.
			mDateDelta = mEndDate.getTime() - mStartDate.getTime();
		}		
	}
	
	class StcTimeSetListener implements TimePickerDialog.OnTimeSetListener {
		private int mDialogId = 0;
		private long mDateDelta = 0;
		
		public void setDialogId(int iDialogId) { 
			mDialogId = iDialogId; 
			
			// Keep track of the difference between start and end date so we can keep them in sync
			mDateDelta = mEndDate.getTime() - mStartDate.getTime(); 
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			switch (mDialogId) {
			case 2:
				mStartDate.setHours(hourOfDay);
				mStartDate.setMinutes(minute);
				updateStartDateTime();
				
				// If their was a difference between start and end dates then
				// adjust the end to keep the same difference
				if (mDateDelta > 0 && m_bAllday == false) {
					mEndDate.setTime(mStartDate.getTime() + mDateDelta);
					updateEndDateTime();
				}				
				break;
				
			case 4:
				mEndDate.setHours(hourOfDay);
				mEndDate.setMinutes(minute);
				
				// Adjust start date if it is now after end date
				if (mEndDate.getTime() < mStartDate.getTime()) {
					mStartDate.setTime(mEndDate.getTime() - mDateDelta);
					updateStartDateTime();
				}
				updateEndDateTime();
				break;
			}

			// Now that we have adjusted things, lets get the new difference that we 
			// will track when the user adjusts the dates instead of start and end times.
			mDateDelta = mEndDate.getTime() - mStartDate.getTime();
		}		
	}	
	
	private static class AlarmOption {
		public String Name 	 = null;
		public int    Minutes  = 0;
		
		public AlarmOption() {};
		public AlarmOption(String sName, int iMinutes) { Name = sName; Minutes = iMinutes; }
		
		@Override
		public String toString() {
			return Name;
		}
	}
	
	/***************************************************************
	 * BusyStatus
	 **************************************************************/
	public static class BusyStatus extends Utility.SpinnerItem {
		public BusyStatus(String sName, long lValue) {
			super(sName, lValue);
		}
		
		public static BusyStatus[] getAll(Context context) {
			ArrayList<BusyStatus> alAll = new ArrayList<BusyStatus>();			
			
			// Order matters
			alAll.add(new BusyStatus(context.getString(R.string.status_free),			 0));
			alAll.add(new BusyStatus(context.getString(R.string.status_tentative), 		 1));
			alAll.add(new BusyStatus(context.getString(R.string.status_busy),			 2));
			alAll.add(new BusyStatus(context.getString(R.string.status_outofoffice),	 3));
			alAll.add(new BusyStatus(context.getString(R.string.status_working_elsewhere),4));
			
			return alAll.toArray(new BusyStatus[alAll.size()]);
		}
	}
	
	@Override
	protected int getRecordType() {
		return 2;
	}
	
	/**
	 * Return true if this entry supports save and send.
	 * 
	 * @return
	 */
	@Override
	protected boolean hasSaveAndSend() {
		return true;
	}
}
