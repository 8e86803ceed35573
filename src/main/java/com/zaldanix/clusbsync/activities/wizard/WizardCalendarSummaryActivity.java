package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.helpers.Utility;

/**
 * Final calendar step of the wizard. Next always leads to the PC sync summary.
 */
public class WizardCalendarSummaryActivity extends BaseWizardActivity {
//*********************************************************
// public constants
//*********************************************************
	public static final String TAG = "WizardCalendarSummaryActivity";
	
//*********************************************************
// protected member functions
//*********************************************************
	public WizardCalendarSummaryActivity()
	{
		super();
	}
	
    /**
     * Perform activity layout on the view 
     */
	@Override
    protected void initializeView() 
	{
        super.initializeView();

        setContentView(R.layout.wizard_calendarsummary);

		TextView textView;
		
		textView = (TextView)findViewById(R.id.TextViewHelpTurnGoogleSyncOff);
		// Turns the help text into a clickable link that opens a web page.
		Utility.useURL(textView, textView.getText().toString(), "http://www.vendor.example/disablegooglesync", textView.getText().toString());

        // The selected Google account row is shown only when App.useCalendar20() is true.
        if (App.useCalendar20() == false)
		    findViewById(R.id.LinearLayoutGoogleAccountSelected).setVisibility(View.GONE);
    	    	
		initializeWizardViews();
    }
	
    /**
     * Get the next intent to be issued 
     * 
     * @return the next intent to launch if next is selected
     */	
    @Override
    protected Intent getIntentNext()
    {
    	super.getIntentNext();
    	return new Intent(this, WizardPCSyncSummaryActivity.class);
    }
    
	/**
	 * This will verify if buttons should be enabled or not. Basically the Next button should
	 * be always enabled since there is always a next.
	 */
	@Override
	protected void verifyNextButton()
	{
		super.verifyNextButton();
		
		// Runs after the base check, so Next is enabled whatever the base class decided.
		findViewById(R.id.ButtonNext).setEnabled(true);
	}
}
