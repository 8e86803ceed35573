/*
 * Wizard step that asks whether Android contacts should sync and roughly how many there are,
 * through four radio buttons. The choice is passed on as syncAndroidContactsToPC plus an
 * estimatedContactContact value of 0, 1, 1000 or 5000, and load maps that stored estimate back to
 * a button. getIntentNext sends the user to a warning, accounts, calendar or summary step
 * depending on the button, App flags and the syncType extra.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;

import java.util.ArrayList;

public class WizardAndroidContactsActivity extends BaseWizardActivity {
	public static final String TAG       = "WizardAndroidContactsActivity";

	protected ArrayList<RadioButton> m_arrayRadioButtons = new ArrayList<RadioButton>();
	
	@Override
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.wizard_androidcontacts);

		// The listener only re-evaluates Next; the selection itself is read again from the buttons
		// when moving on.
		CompoundButton.OnCheckedChangeListener cListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				verifyNextButton();
			}
		};
		
		TextView cTextViewDescription = ((TextView)findViewById(R.id.TextViewDescription));
		// A missing syncType extra reads as 8; only a value of 5 swaps in the nopc description
		// text.
		if ( getIntent().getLongExtra("syncType", 8) == 5 ) {
			cTextViewDescription.setText(R.string.wizard_androidcontacts_description_nopc);
		}
		
		// Setup the labels so all of them line up with each other
        ((RadioButton)findViewById(R.id.RadioButton0_1000)).setText("  " + ((RadioButton)findViewById(R.id.RadioButton0_1000)).getText().toString());
        ((RadioButton)findViewById(R.id.RadioButton1000_5000)).setText("  " + ((RadioButton)findViewById(R.id.RadioButton1000_5000)).getText().toString());
        ((RadioButton)findViewById(R.id.RadioButton5000_or_more)).setText("  " + ((RadioButton)findViewById(R.id.RadioButton5000_or_more)).getText().toString());
        ((RadioButton)findViewById(R.id.RadioButtonNoSync)).setText("  " + ((RadioButton)findViewById(R.id.RadioButtonNoSync)).getText().toString());

        ((RadioButton)findViewById(R.id.RadioButton0_1000)).setOnCheckedChangeListener(cListener);
        ((RadioButton)findViewById(R.id.RadioButton1000_5000)).setOnCheckedChangeListener(cListener);
        ((RadioButton)findViewById(R.id.RadioButton5000_or_more)).setOnCheckedChangeListener(cListener);
        ((RadioButton)findViewById(R.id.RadioButtonNoSync)).setOnCheckedChangeListener(cListener);
        
		initializeWizardViews();
	}

	@Override
	protected Intent getIntentNext() {
		super.getIntentNext();

		// Checks run in this order: 5000 or more goes to the too-many-contacts step before any
		// other rule; NoSync goes to the calendar step when the native calendar is syncable,
		// otherwise to the PC summary; the two smaller ranges then go to contact accounts when
		// App.useContact20 is true.
		if ( ((RadioButton)findViewById(R.id.RadioButton5000_or_more)).isChecked() ) {
			return new Intent(this, WizardTooManyContactsActivity.class);
		} else if ( ((RadioButton)findViewById(R.id.RadioButtonNoSync)).isChecked() ) {
			if ( App.isNativeCalendarSyncable(getContext()) ) {
				return new Intent(this, WizardAndroidCalendarActivity.class);
			} else {
				return new Intent(this, WizardPCSyncSummaryActivity.class);
			}
			
		} else if ( App.useContact20() ) {
			return new Intent(this, WizardContactAccountsActivity.class);
		} else if ( getIntent().getLongExtra("syncType", 8) == 5 ) {
			if ( App.isNativeCalendarSyncable(getContext()) ) {
				return new Intent(this, WizardAndroidCalendarActivity.class);
			} else {
				return new Intent(this, WizardPCSyncSummaryActivity.class);
			}
		} else {
			return new Intent(this, WizardContactSummaryActivity.class);
		}
	}

	@Override
	protected void fillIntentWithSettings(Intent intent) {
		super.fillIntentWithSettings(intent);

		// Sync Android contacts?
		if ( ((RadioButton)findViewById(R.id.RadioButton5000_or_more)).isChecked() ) {
			intent.putExtra("syncAndroidContactsToPC", (long)1);
			// Each estimate is the lower bound of its range, stored as an int, while the sync flag
			// is a long.
			intent.putExtra("estimatedContactContact", 5000);
		} else if ( ((RadioButton)findViewById(R.id.RadioButtonNoSync)).isChecked() ) {
			intent.putExtra("syncAndroidContactsToPC", (long)0);
			intent.putExtra("estimatedContactContact", 0);
		} else {
			// If no button is checked, this branch still records sync as on and adds no estimate.
			intent.putExtra("syncAndroidContactsToPC", (long)1);

			if ( ((RadioButton)findViewById(R.id.RadioButton0_1000)).isChecked() ) {
				intent.putExtra("estimatedContactContact", 1);
			} else if ( ((RadioButton)findViewById(R.id.RadioButton1000_5000)).isChecked() ) {
				intent.putExtra("estimatedContactContact", 1000);
			}
		}
	}

	@Override
	protected void verifyNextButton() {
		super.verifyNextButton();
		
		if ( ((RadioButton)findViewById(R.id.RadioButton0_1000)).isChecked()        || ((RadioButton)findViewById(R.id.RadioButton1000_5000)).isChecked() ||
			 ((RadioButton)findViewById(R.id.RadioButton5000_or_more)).isChecked() || ((RadioButton)findViewById(R.id.RadioButtonNoSync)).isChecked() ) {
			findViewById(R.id.ButtonNext).setEnabled(true);
		} else {
			findViewById(R.id.ButtonNext).setEnabled(false);
		}
	}
	
	@Override
	protected void load() {
		super.load();
		
		// -1 stands for no stored estimate; then the sync preference decides, and since it
		// defaults to 1, a device with neither preference gets lSelectedId 1 and the 0–1000
		// button.
		long lSelectedId = App.getPrefLong("estimatedContactContact", -1);
		
		if ( lSelectedId==-1 ) {
			if ( App.getPrefLong("syncAndroidContactsToPC", 1) != 0 ) {
				lSelectedId = 1;
			} else {
				lSelectedId = 0;
			}
		}
			
		// Any value other than 0, 1, 1000 or 5000 checks no button, which leaves Next disabled
		// until the user picks one.
		if ( lSelectedId==0 ) {
			((RadioButton)findViewById(R.id.RadioButtonNoSync)).setChecked(true);
		} else if ( lSelectedId==1 ) {
			((RadioButton)findViewById(R.id.RadioButton0_1000)).setChecked(true);
		} else if ( lSelectedId==1000 ) {
			((RadioButton)findViewById(R.id.RadioButton1000_5000)).setChecked(true);
		} else if ( lSelectedId==5000 ) {
			((RadioButton)findViewById(R.id.RadioButton5000_or_more)).setChecked(true);
		}
	}
}
