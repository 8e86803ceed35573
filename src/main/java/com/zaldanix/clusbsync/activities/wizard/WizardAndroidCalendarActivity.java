/*
 * Wizard step that asks whether the Android calendar should sync with the PC, through a Sync and a
 * NoSync radio button. load checks a button from the stored syncAndroidCalendarToPC value and
 * remembers that value. When the user picks Sync while the stored value is 0, a confirmation
 * dialog moves alarm ringing to the native calendar through two preferences, and unchecking Sync
 * moves it back. getIntentNext picks the next wizard screen from the checked button, and
 * fillIntentWithSettings passes the choice on as a long extra.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;

import java.util.ArrayList;

public class WizardAndroidCalendarActivity extends BaseWizardActivity {
	public static final String TAG       = "WizardAndroidCalendarActivity";

	protected ArrayList<RadioButton> m_arrayRadioButtons = new ArrayList<RadioButton>();
	
	/**
	 * Stored syncAndroidCalendarToPC value read in load; 0 means sync was off, which makes the
	 * listener ask for confirmation when Sync is chosen.
	 */
	protected long m_lCalendarSync = 0;
	
	/**
	 * Set once the user confirms the dialog, so unchecking Sync later restores the alarm
	 * preferences even though m_lCalendarSync is still 0.
	 */
	private boolean m_bAlarmRingMoved = false;
	
	@Override
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.wizard_androidcalendar);
		
		CompoundButton.OnCheckedChangeListener cListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Because load assigns m_lCalendarSync before it checks a button, a stored nonzero
				// value checks Sync without raising this dialog; a stored 0 checks NoSync, which
				// does not match the Sync id here.
				if ( m_lCalendarSync==0 && buttonView.getId()==R.id.RadioButtonSync && isChecked ) {
        			AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
			    	adb.setTitle(R.string.app_name);
			    	adb.setMessage(R.string.native_calendar_sync_not_recommended);
			    	
					adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg, int sumthin) {
							// Confirming sets ringAlarmInNative to 1 and calendarAlarmRing to 0,
							// and the flag records that this screen made the change.
							App.setPrefLong(getContext(), "ringAlarmInNative", 1);
							App.setPrefLong(getContext(), "calendarAlarmRing",  0);
							m_bAlarmRingMoved = true;
		 				}
					});
					
					// Cancelling re-checks NoSync. The unchecked Sync does not reset the alarm
					// preferences, because that branch requires m_lCalendarSync == 1 or a confirmed switch.
					adb.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg, int sumthin) {
							((RadioButton)findViewById(R.id.RadioButtonNoSync)).setChecked(true);
		 				}
					});
					adb.show();
				}
				
				// Switching off a sync that was stored as on, or that was confirmed here, gives
				// alarm ringing back to this app's calendar.
				if ( (m_lCalendarSync==1 || m_bAlarmRingMoved) && buttonView.getId()==R.id.RadioButtonSync && !isChecked ) {
					// Clearing the flag means a later switch back to Sync has to be confirmed
					// again before another uncheck restores the preferences.
					m_bAlarmRingMoved = false;
					App.setPrefLong(getContext(), "ringAlarmInNative", 0);
					App.setPrefLong(getContext(), "calendarAlarmRing",  1);
				}
				
				// Runs for every checked-state change of either button, so Next reflects the
				// latest selection.
				verifyNextButton();
			}
		};
		
        ((RadioButton)findViewById(R.id.RadioButtonSync)).setText("  " + ((RadioButton)findViewById(R.id.RadioButtonSync)).getText().toString());
        ((RadioButton)findViewById(R.id.RadioButtonNoSync)).setText("  " + ((RadioButton)findViewById(R.id.RadioButtonNoSync)).getText().toString());
		
        ((RadioButton)findViewById(R.id.RadioButtonSync)).setOnCheckedChangeListener(cListener);
        ((RadioButton)findViewById(R.id.RadioButtonNoSync)).setOnCheckedChangeListener(cListener);
        
		initializeWizardViews();
	}

	@Override
	protected Intent getIntentNext() {
		super.getIntentNext();
		
		if ( ((RadioButton)findViewById(R.id.RadioButtonSync)).isChecked() ) {
			// With Sync checked, App.useCalendar20 decides between the calendar accounts step and
			// the PC sync summary.
			if ( App.useCalendar20() ) {
				return new Intent(this, WizardCalendarAccountsActivity.class);
			} else {
				return new Intent(this, WizardPCSyncSummaryActivity.class); 
			}
		} else if ( ((RadioButton)findViewById(R.id.RadioButtonNoSync)).isChecked() ) {
			if ( DejaLink.isDeviceTabletSized(this) ) {
				return new Intent(this, WizardTabletModeActivity.class);
			} else if ( WizardFinishActivity.isFinishNeeded(getContext()) ) {
				return new Intent(this, WizardFinishActivity.class);
			}
		}
		
		// Reached when neither button is checked, or when NoSync is checked on a device that is
		// not tablet-sized and needs no finish step.
		return null;
	}

	@Override
	protected void fillIntentWithSettings(Intent intent) {
		super.fillIntentWithSettings(intent);

		if ( ((RadioButton)findViewById(R.id.RadioButtonSync)).isChecked() ) {
			// The extra is a long 1 or 0; when neither button is checked no extra is added.
			intent.putExtra("syncAndroidCalendarToPC", (long)1);
		} else if ( ((RadioButton)findViewById(R.id.RadioButtonNoSync)).isChecked() ) {
			intent.putExtra("syncAndroidCalendarToPC", (long)0);
		}
	}
	
	@Override
	protected void verifyNextButton() {
		super.verifyNextButton();

		// Next is enabled only while one of the two buttons is checked.
		if ( ((RadioButton)findViewById(R.id.RadioButtonSync)).isChecked() || ((RadioButton)findViewById(R.id.RadioButtonNoSync)).isChecked() ) {
			findViewById(R.id.ButtonNext).setEnabled(true);
		} else {
			findViewById(R.id.ButtonNext).setEnabled(false);
		}
	}
	
	@Override
	protected void load() {
		m_lCalendarSync = App.getPrefLong("syncAndroidCalendarToPC", 0);

		if ( m_lCalendarSync != 0 ) {
			((RadioButton)findViewById(R.id.RadioButtonSync)).setChecked(true);
		} else {
			((RadioButton)findViewById(R.id.RadioButtonNoSync)).setChecked(true);
		}
	}
}
