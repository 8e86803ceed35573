/*
 * Summary step shown after contact account selection. It links the help text, hides the
 * selected-account section when contacts 2.0 is off, and always enables Next. The step after it is
 * the calendar step if native calendar sync is available, otherwise the PC sync summary.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.helpers.Utility;

public class WizardContactSummaryActivity extends BaseWizardActivity {
	public static final String TAG = "WizardContactSummaryActivity";

	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.wizard_contactsummary);
		
		TextView TextViewHelpTurnGoogleSyncOff = (TextView)findViewById(R.id.TextViewHelpTurnGoogleSyncOff);
		Utility.useURL(TextViewHelpTurnGoogleSyncOff, TextViewHelpTurnGoogleSyncOff.getText().toString(), "http://www.appsite.example/disablegooglesync", TextViewHelpTurnGoogleSyncOff.getText().toString());

		if(App.useContact20() == false)
			findViewById(R.id.LinearLayoutGoogleAccountSelected).setVisibility(View.GONE);
		
		initializeWizardViews();
	}

	@Override
	protected Intent getIntentNext() {
		// The superclass result is discarded; this override alone picks the next screen.
		super.getIntentNext();
		
		if(App.isNativeCalendarSyncable(getContext()))
			return new Intent(this, WizardAndroidCalendarActivity.class);
		else
			return new Intent(this, WizardPCSyncSummaryActivity.class);
	}
	
	@Override
	protected void verifyNextButton() {
		super.verifyNextButton();
		
		View ButtonNext = findViewById(R.id.ButtonNext);
		// Runs after the base check, so Next ends up enabled whatever the base class decided.
		ButtonNext.setEnabled(true);
	}
	
}
