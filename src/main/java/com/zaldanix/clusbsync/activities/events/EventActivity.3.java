package com.zaldanix.clusbsync.activities.events;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.MoreButton;
import com.zaldanix.clusbsync.controls.QuickOptionsHorizontalBar;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.dialogs.CustomAlarmDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.RecurringEditPromptDialog;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This activity is the main event activity. It will handle editing events.
 */
public class EventActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener
{	    
	public long mMasterId = -1;
	
	private long m_lAndroidId = -1;
	
	private String m_sSubject = null;
	
	private long m_lParentId = 0;
	
	private boolean m_bIsCustomRecurring = false;
	
	private String m_sRRuleTZ = null;
	
	private String m_sEventTZ = null;
	
	private boolean m_bAllday = false;
	
	public Date mStartDate = null;
	public Date mEndDate   = null;
	
	private long mSourceDisplayDay_mSec  = 0;
	private long m_lOriginalInstanceDate = 0;

	private ButtonSpinner mDuration_Spinner = null;
	
	private long m_lInstanceDateOnOpen = 0;
	
	private CheckBox mAllDay_CheckBox = null;

	private String mRRule        = null;
	private String mExceptionsStr  = null;
    private String mCustomDatesStr  = null;
    
    private RecurrenceDayOfWeek[]	        m_cRecurrenceDaysOfWeek   = null;    
    private RadioButton                     m_cRadioRecurrenceEndDate = null;		
    
    private QuickOptionsHorizontalBar       m_quickOptionsStartTime       = null;
	private QuickOptionsHorizontalBar       m_quickOptionsDuration        = null;
	private QuickOptionsHorizontalBar       m_quickOptionsAlarmMinutes    = null;
	private QuickOptionsHorizontalBar       m_quickOptionsAlarmDateTime   = null;
	private QuickOptionsHorizontalBar       m_quickOptionsRecurring       = null;

    /**
     * Recurrence end date in milliseconds at UTC midnight; 0 until a date is picked or restored.
     */
    private long	m_lRecurrenceEndDate = 0;
    
	private int m_iEditType = 0;
    
    private int	m_iDateDialogId = 0;

    /**
     * Last alarm in minutes; -1 means none, and then the custom alarm dialog keeps its own
     * default.
     */
    private long m_lLastAlarmMins = -1;
    
    protected int m_iAlarmMode = 0;
    protected Calendar m_calAlarmTime = Calendar.getInstance();
    protected boolean m_bAlarmDateTimeSet = false;
    
    private MoreButton m_buttonMore = null;
    
    private CheckBox m_checkAlwaysShowMore = null;
    
    private boolean m_bShowMore = false;

    /**
     * Looks up the controls of the V6 interface and initializes the
     * quick option bars, the duration and the "more" section.
     */
    private void initializeViewV6()
    {
    	// All controls are looked up before the initialize calls below, which work on these
    	// fields.
    	m_quickOptionsStartTime       = (QuickOptionsHorizontalBar)findViewById(R.id.quickOptionsStartTime);
    	m_quickOptionsDuration        = (QuickOptionsHorizontalBar)findViewById(R.id.quickOptionsDuration);
    	m_quickOptionsAlarmMinutes    = (QuickOptionsHorizontalBar)findViewById(R.id.quickOptionsAlarmMinutes);
    	m_quickOptionsAlarmDateTime   = (QuickOptionsHorizontalBar)findViewById(R.id.quickOptionsAlarmDateTime);
    	m_quickOptionsRecurring       = (QuickOptionsHorizontalBar)findViewById(R.id.quickOptionsRecurring);
    	mDuration_Spinner             = (ButtonSpinner)findViewById(R.id.spinnerDuration);
    	m_buttonMore                  = (MoreButton)findViewById(R.id.buttonMore);
    	m_checkAlwaysShowMore         = (CheckBox)findViewById(R.id.checkBoxInCardLayoutAlwaysShowMore);
    	
    	initializeQuickOptionsStartTime();
    	initializeQuickOptionsDuration();
    	initializeQuickOptionsAlarm();
    	initializeQuickOptionsRecurring();
    	initializeDuration();
    	initializeMore();	
    }
	
	/**
	 * This will create the dialogs for this Activity
	 */
	@Override
	protected Dialog onCreateDialog(int iId)
	{
		// The base class builds the shared dialogs. Its result is returned for any id not handled
		// in this switch.
		final Dialog dialog = super.onCreateDialog(iId);
		
		switch (iId)
    	{
			case 5: // recurrence end date picker
			{
				final ClxDatePickerDialog cDialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
				cDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
					@Override
					public void onDateSelected(int year, int monthOfYear, int dayOfMonth)
					{
						Calendar cal = Calendar.getInstance();				
						// The end date is stored as UTC midnight of the chosen day, so it does not
						// depend on the device timezone. onPrepareDialog reads it back in UTC;
						// both sides must use the same zone or the picker shifts by a day.
						cal.setTimeZone(TimeZone.getTimeZone("UTC"));
						cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						cal.set(Calendar.MILLISECOND, 0);
						
						m_lRecurrenceEndDate = cal.getTimeInMillis();
						
						updateRecurrenceEndTime(getRecurrenceType());
						// Picking an end date also selects the "end by date" option, so the value
						// just stored takes effect.
						m_cRadioRecurrenceEndDate.setChecked(true);								
					}		
					
				}); // end setOnDateSelectedListener()
				
				return cDialog;
			}
			
	    	case 6: // recurrence day of week picker
	    	{
	    		GenericOptionList cDayOfWeek = new GenericOptionList(getContext(), m_cRecurrenceDaysOfWeek, getDialogTheme());    			
	            // Multi-select allows several weekdays to be chosen at once.
	            cDayOfWeek.setSize(1);
	            cDayOfWeek.setMultiSelect(true);
	            cDayOfWeek.setOnDismissListener(new DialogInterface.OnDismissListener()
	            {									
					@Override
					public void onDismiss(DialogInterface dialogInterface)
					{							
						GenericOptionList dialog = (GenericOptionList)dialogInterface;
						
						// Don't set the values if they canceled the dialog
						if (dialog.m_bCanceled == false)
						{							
							// The start date is moved before the day-of-week display is refreshed,
							// so the display shows the moved date.
							moveStartDateToDOW(0);
							updateDayOfWeek();
						}																			
					}// end onDismiss()
				});   
	    		  
	            return (Dialog)cDayOfWeek;
	    	}	    		    	
			
			case 7: // event start/end date time picker
			case 11: // event start/end date time picker for an instance
			{
				final ClxDateTimePickerDialog cDialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
				// The picker's minute step comes from a preference, defaulting to 5.
				cDialog.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
				cDialog.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() {

					@Override
					public void onDateTimeSelected(long lStartDateTime, long lEndDateTime, boolean bAllday)
					{										
						// Keep the same wall-clock time in the event's timezone for all-day events
						if (bAllday == true)
						{
							lStartDateTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartDateTime, m_sEventTZ);
							lEndDateTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndDateTime, m_sEventTZ);
						}
						
						setAllday(bAllday);					
						mStartDate = new Date(lStartDateTime);
						mEndDate = new Date(lEndDateTime);
						// The all-day checkbox may be absent from the layout, so it is only
						// updated when it was found.
						if (mAllDay_CheckBox != null)
							mAllDay_CheckBox.setChecked(bAllday);
						setAllday(bAllday);
						updateStartDateTime();
						updateEndDateTime();
						
						// If the alarm time wasn't set, set it to the new start date
						if (m_bAlarmDateTimeSet == false)
						{
							m_calAlarmTime.setTime(mStartDate);
							updateAlarmDateTimeString();
						}
						
						// The quick option bars and the duration spinner are only set up by
						// initializeViewV6, so they are refreshed only in the V6 interface.
						if (App.useInterfaceV6OrHigher(getContext()) == true)
						{
							updateQuickOptionsStartTimeValue();
							updateQuickOptionsDurationValue();
							updateDurationValue();
						}
					}
					
				}); // end setOnDateTimeSelectedListener()
				cDialog.setOnGetConflictsCallback(new ClxDateTimePickerDialog.OnGetConflictsCallback()
				{
					@Override
					public ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> onGetConflicts(long time)
					{
						// Conflicts are fetched for whatever time the picker asks about, so they
						// follow the user's browsing in the dialog.
						return getConflictsForDatePicker(time);
					}
				});					
				
				return cDialog;
			}
			
			case 8: // recurring edit prompt
			{				
				final RecurringEditPromptDialog cDialog = new RecurringEditPromptDialog(getContext());
				cDialog.setOnAllInstancesListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						// Each choice sets the edit type and then reloads, so the record is loaded
						// in that mode: 3 for all instances, 2 for this instance, 4 for future
						// instances.
						m_iEditType = 3;
			    		loadRecord();							    		
					} // end OnClick
				});
				cDialog.setOnThisInstanceListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						m_iEditType = 2;
			    		loadRecord();							    		
					} // end OnClick
				});
				cDialog.setOnFutureInstancesListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						m_iEditType = 4;
			    		loadRecord();							    		
					} // end OnClick
				});
				cDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the prompt leaves the editor with result code 0 without
						// loading the record.
						m_iResultCode = 0;
						finish();							    		
					} // end onCancel
				});
				
				return cDialog;
	    	} // end recurring edit prompt
			
			case 9: // custom alarm
			{
				final CustomAlarmDialog cDialog = new CustomAlarmDialog(getContext());
				cDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	            {									
					@Override
					public void onDismiss(DialogInterface dialogInterface)
					{							
						CustomAlarmDialog dialog = (CustomAlarmDialog)dialogInterface;
						
						// Don't set the values if they canceled the dialog
						if (dialog.m_bCanceled == false)
						{
		                	setAlarmMins(dialog.m_iAlarmMinutes);
		                	
		                	// Save the custom value
		                	App.DB.updateCustomAlarmTimes(dialog.m_iAlarmMinutes * 60000);							
						}																			
					}// end onDismiss()
				});
				
				return cDialog;
			}
			
			case 10: // alarm date time picker
			{
				final ClxDateTimePickerDialog cDialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
				cDialog.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
				// The alarm is a single moment, so the picker offers neither an end time nor
				// all-day.
				cDialog.setIncludeEndTime(false);
				cDialog.setIncludeAllday(false);
				cDialog.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() {

					@Override
					public void onDateTimeSelected(long lStartDateTime, long lEndDateTime, boolean bAllday)
					{					
						// Only the start value is used; the end and all-day arguments are ignored
						// for alarms.
						m_calAlarmTime.setTimeInMillis(lStartDateTime);
						updateAlarmDateTimeString();
						updateQuickOptionsAlarmValue();
					} // end onDateTimeSelected()
					
				}); // end setOnDateTimeSelectedListener()
				
				return cDialog;
			}
			
    	} // end switch
    	
    	return dialog;
	}
	
	/**
	 * This will prepare each of our dialogs for viewing with the current values.
	 */
	@Override
    protected void onPrepareDialog(int iId, Dialog dialog)
    {
        super.onPrepareDialog(iId, dialog);                

        Calendar cal;
            
        switch (iId)
        {                                                          
            case 5: // recurrence end date picker
            {
            	ClxDatePickerDialog cDialog = (ClxDatePickerDialog)dialog;
            	cal = Calendar.getInstance();				
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Read in UTC to match how the date picker listener stored it.
				cal.setTimeInMillis(m_lRecurrenceEndDate);
				cDialog.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				break;
            }    
            
            case 6: // recurrence day of week picker
            {                    	
            	updateDayOfWeek();                    	                    	
                break;
            }
            
            case 7: // event start/end date time picker
			case 11: // event start/end date time picker for an instance
            {
            	ClxDateTimePickerDialog cDialog = (ClxDateTimePickerDialog)dialog;
            	
            	// When either date is missing, the dialog is left with whatever values it had
            	// before.
            	if ((mStartDate != null) && (mEndDate != null))
            	{            	
	            	long lStartDateTime = mStartDate.getTime();
	            	long lEndDateTime = mEndDate.getTime();	
	            	boolean bAllday = false;
	            	int iPickerType = 0;
	            	boolean bShowParentStatic = false;
	            	
	            	if (m_bAllday == true)
	            	{
	            		// All-day values are shown to the picker in UTC; the selection listener
	            		// converts them back into the event timezone.
	            		lStartDateTime = makeAlldayUTC(lStartDateTime);
	            		lEndDateTime = makeAlldayUTC(lEndDateTime);
	            		bAllday = true;
	            	} // end if all day
	            				
					// Date dialog ids 3 and 4 switch the picker to type 1.
					if ((m_iDateDialogId == 3) || (m_iDateDialogId == 4))
					{
						iPickerType = 1;
					} // end if
					
					// Only the per-instance variant (id 11) shows the parent static.
					if (iId == 11)
					{
						bShowParentStatic = true;
					} // end if
					
					// Make sure to disable editing of the dates for any recurrence template.
					if (m_bIsTemplate == true)
					{
						cDialog.setDateEditable(false);
					} // end if
					
	            	cDialog.initialize(lStartDateTime, lEndDateTime, bAllday, iPickerType, bShowParentStatic);
            	} // end if
            	
                break;
            }
                        
            case 8: // recurring edit prompt
            {
            	final RecurringEditPromptDialog cDialog = (RecurringEditPromptDialog)dialog;
            	String sMessage = getContext().getString(R.string.edit_item);            	
            	// With no subject the description is empty. Otherwise "%1" in the resource text is
            	// replaced with the subject.
            	if (m_sSubject != null)
            	{
            		if (sMessage.length() != 0)
            			sMessage = sMessage.replace("%1", m_sSubject);
            	} // end if
            	else
            	{
            		sMessage = "";
            	} // end else
            	cDialog.setDescription(sMessage);
            	cDialog.setTitle(getContext().getString(R.string.edit));
            	break;
            } // end recurring edit prompt
            
            case 9: // custom alarm
            {
            	CustomAlarmDialog cDialog = (CustomAlarmDialog)dialog;
            	// A negative value means no alarm minutes were saved, so the dialog keeps its
            	// current minutes.
            	if (m_lLastAlarmMins >= 0)
            	{
                	cDialog.m_iAlarmMinutes = (int)m_lLastAlarmMins;
            	} // end if saved mins is set
            	break;
            }
            
            case 10: // alarm date time picker
			{
				ClxDateTimePickerDialog cDialog = (ClxDateTimePickerDialog)dialog;				
				// The alarm picker always opens at the current alarm time.
				cDialog.initialize(m_calAlarmTime.getTimeInMillis());				
				break;
			}
        } // end switch (iId)
    } // end onPrepareDialog()

	/**
	 * This will save off the values of the activity so it can be regenerated 
	 * later. This will be useful for rotation of the device.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);                      

        if (outState != null)
        {
	        // Dates are written only when set. Restore checks containsKey, so a missing date stays
	        // as it was.
	        if (mStartDate != null)
	        	outState.putLong("mStartDate", mStartDate.getTime());
	        if (mEndDate != null)
	        	outState.putLong("mEndDate", mEndDate.getTime());      
	        
	        outState.putLong("mSourceDisplayDay_mSec", mSourceDisplayDay_mSec);
	        outState.putLong("m_lOriginalInstanceDate", m_lOriginalInstanceDate);
	             
	        // The rule is rebuilt from the current controls rather than copied from mRRule, so
	        // unsaved recurrence edits survive rotation.
	        outState.putString("mRRule", calculateRRule());	        
	        outState.putString("mExceptionsStr", mExceptionsStr);
	        outState.putString("mCustomDatesStr", mCustomDatesStr);

	        outState.putLong("m_lRecurrenceEndDate", m_lRecurrenceEndDate);
	        
	        outState.putLong("mId", m_lRecordID);
	        outState.putLong("mMasterId", mMasterId);
	        outState.putLong("m_lAndroidId", m_lAndroidId);
	        outState.putLong("m_lParentId", m_lParentId);
	        outState.putString("m_sSubject", m_sSubject);
	        
	        outState.putBoolean("m_bIsCustomRecurring", m_bIsCustomRecurring);
	        
	        outState.putString("m_sRRuleTZ", m_sRRuleTZ);
	        outState.putString("m_sEventTZ", m_sEventTZ);
	        
	        outState.putLong("m_lInstanceDateOnOpen", m_lInstanceDateOnOpen);
	        
	        outState.putBoolean("m_bShowMore", m_bShowMore);
	        
	        outState.putBoolean("m_bAllday", m_bAllday);
        }
        
        // Runs after every key has been added, so it sees the complete bundle.
        checkSaveInstanceStateBundle(outState);
    } // end onSaveInstanceState()
	
	/**
	 * This will read in all the values of the activity. This will be used 
	 * anytime that the activity gets broken down and then needs to be rebuilt.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        if (savedInstanceState != null)
        {
          if(savedInstanceState.containsKey("mStartDate"))
          {
	          Long lStartDate = null;
	          lStartDate = new Long(savedInstanceState.getLong("mStartDate"));
	          mStartDate = new Date(lStartDate);
          }
          
          if(savedInstanceState.containsKey("mEndDate"))
          {
	          Long lEndDate = null;
	          lEndDate = new Long(savedInstanceState.getLong("mEndDate"));
	          mEndDate = new Date(lEndDate);
          }          
	        
	      // getLong returns 0 for a missing key, so these fall back to 0 rather than their field
	      // defaults.
	      mSourceDisplayDay_mSec = savedInstanceState.getLong("mSourceDisplayDay_mSec");
	      m_lOriginalInstanceDate = savedInstanceState.getLong("m_lOriginalInstanceDate");
	      mRRule = savedInstanceState.getString("mRRule");   
	      mExceptionsStr = savedInstanceState.getString("mExceptionsStr");
	      mCustomDatesStr = savedInstanceState.getString("mCustomDatesStr");
	      m_lRecurrenceEndDate = savedInstanceState.getLong("m_lRecurrenceEndDate");
	      m_lRecordID = savedInstanceState.getLong("mId");
	      mMasterId = savedInstanceState.getLong("mMasterId");
	
	      m_lAndroidId = savedInstanceState.getLong("m_lAndroidId");
	      
	      m_lParentId = savedInstanceState.getLong("m_lParentId");
	      m_sSubject = savedInstanceState.getString("m_sSubject");	
	      
	      m_bIsCustomRecurring = savedInstanceState.getBoolean("m_bIsCustomRecurring");
	      
	      m_sRRuleTZ = savedInstanceState.getString("m_sRRuleTZ");
	      m_sEventTZ = savedInstanceState.getString("m_sEventTZ");
	      
	      m_lInstanceDateOnOpen = savedInstanceState.getLong("m_lInstanceDateOnOpen");
	      
	      m_bShowMore = savedInstanceState.getBoolean("m_bShowMore");
	      
	      m_bAllday = savedInstanceState.getBoolean("m_bAllday");
	      
	      // An empty or missing event timezone leaves the current timezone unchanged.
	      if ((m_sEventTZ != null) && (m_sEventTZ.length() > 0))
				setTimeZone(m_sEventTZ);
	      
	      Log.d("EventActivity", "onRestoreInstanceState() mStartDate=" + ((mStartDate != null) ? mStartDate.getTime() : 0));
	      Log.d("EventActivity", "onRestoreInstanceState() Allday=" + m_bAllday);
	      Log.d("EventActivity", "onRestoreInstanceState() EventTZ=" + m_sEventTZ);
	      
	      // The rule is parsed only after all recurrence fields above are restored, so the
	      // controls are rebuilt from the saved values.
	      loadRRule(mRRule);      
	      
	      // The alarm mode is not part of the bundle; the value already in the field is reapplied
	      // to the controls.
	      setAlarmMode(m_iAlarmMode);
	      
	      showMore(m_bShowMore);

        } // end if
    } // end onRestoreInstanceState()	
	
	/**
	 * Loads the record unless the load should be skipped, and shows the
	 * timezone changed prompt if needed.
	 */	
	@Override
	protected void onResume()
	{ 
		super.onResume();
		// A result code of -11 or a pending skip flag suppresses the reload, keeping the values
		// already on screen.
		if ((m_iResultCode != -11) && (m_bSkipLoad == false))
    	{
			loadRecord();
    	} // end if
		else
    		Log.d("EventActivity", "onResume() skip load");		
		// Both flags are one-shot: resetting them here means the next resume loads normally.
		m_bSkipLoad = false;
		m_iResultCode = -1;
		
		// Show a prompt if the timezone used for editing has changed
    	if (App.getPrefBool("eventShowEditTimezoneChanged") == true)
    		showEditTimezoneChangedPrompt();
	} // end onResume()
} // end class EventActivity
