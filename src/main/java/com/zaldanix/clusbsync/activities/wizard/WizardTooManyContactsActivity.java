/*
 * Wizard step that shows the wizard_toomanycontacts layout. It sends the user on to the contact
 * accounts step when App.useContact20() is true, and to the contact summary step otherwise.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.widget.RadioButton;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;

import java.util.ArrayList;

public class WizardTooManyContactsActivity extends BaseWizardActivity 
{
    @SuppressWarnings("unused")
    public static final String TAG = "WizardTooManyContactsActivity";

    protected ArrayList<RadioButton> m_arrayRadioButtons = new ArrayList<RadioButton>();

    @Override
    protected void initializeView() 
    {
        super.initializeView();
        
        setContentView(R.layout.wizard_toomanycontacts);
        
        initializeWizardViews();
    }// initializeView()

    @Override
    protected Intent getIntentNext()
    {
        // The base result is ignored; the next screen depends only on the check below.
        super.getIntentNext();
        
        if(App.useContact20() == true)
            return new Intent(this, WizardContactAccountsActivity.class);
        else
            return new Intent(this, WizardContactSummaryActivity.class);
    }// getIntentNext()
}// WizardTooManyContactsActivity()
