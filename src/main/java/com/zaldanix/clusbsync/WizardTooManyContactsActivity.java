/*
 * Shows a static wizard page and, on Next, opens the contact-accounts step when App.useContact20()
 * is true or the contact-summary step otherwise, carrying every earlier extra along.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.widget.RadioButton;

import java.util.ArrayList;

public class WizardTooManyContactsActivity extends BaseWizardActivity {
	public final static String TAG = "WizardTooManyContactsActivity";
	
	protected ArrayList<RadioButton>	m_arrayRadioButtons = new ArrayList<RadioButton>();
	
	protected void initializeView() {
		super.initializeView();
		setContentView(R.layout.wizard_toomanycontacts);
		
		initializeWizardViews();
	}
	
	@Override
	protected void onNext() {
		super.onNext();
		
		Intent intent_WizardContacts = null;
		if ( App.useContact20() == true ) {
			intent_WizardContacts = new Intent(this, WizardContactAccountsActivity.class);
		} else {
			intent_WizardContacts = new Intent(this, WizardContactSummaryActivity.class);
		}
		
		if (getIntent().getExtras() != null) {
			intent_WizardContacts.putExtras(getIntent().getExtras());
		}
		
		startActivity(intent_WizardContacts);
	}
}
