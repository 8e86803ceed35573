/*
 * Wizard step that shows the USB sync instructions and then picks the next wizard screen.
 * initializeView loads the layout and sets the step text and its link according to
 * App.isBlackBerry. It sets up the link on the device-notes text, hides that block under the same
 * check, and calls initializeWizardViews last. getIntentNext walks a fixed order of checks: direct
 * UI mode, then contacts import, then events import, then tablet mode, then the finish step.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.helpers.Utility;

public class WizardUsbSyncActivity extends BaseWizardActivity {
	public static final String TAG = "WizardUsbSyncActivity";

	//*********************************************************
	// initializeView
	//*********************************************************
	/**
	 * Sets up the views of the USB sync step, including the
	 * download and device notes links.
	 *
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		// Window features must be requested before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.wizard_usbsync);

		TextView text = (TextView) findViewById(R.id.TextViewStep1);
		// The step text is replaced before Utility.useURL runs, so in the App.isBlackBerry case
		// the link is applied to the replacement string rather than the layout default.
		if (App.isBlackBerry(getContext()) == true) {
			// BlackBerry
			text.setText(R.string.wizard_usbsync_step1_blackberry);
			String[] for_url = { "%LINK%", "http://www.vendor.example/downloads"};
			Utility.useURL(text, for_url[0], for_url[1]);
		} else {
			// Android
			String[] for_url = { "%LINK%", "http://www.vendor.example/android"};
			Utility.useURL(text, for_url[0], for_url[1]);
		}
		
		TextView important = (TextView) findViewById(R.id.TextViewImportantText);
		// The three-element form passes useURL a link label from resources as well as the token
		// and the address.
		String[] for_url = { "%LINK%", "http://www.vendor.example/support/kb/Device_Specific_Notes",
				getString(R.string.wizard_usbsync_description_link_text)};
		Utility.useURL(important, for_url[0], for_url[1], for_url[2]);		
		// The link is set up before the views are hidden, so the text is prepared even when the
		// block ends up GONE.
		if (App.isBlackBerry(getContext()) == true) {
			important.setVisibility(View.GONE);
			findViewById(R.id.TextViewImportant).setVisibility(View.GONE);			
		}
		
		// This runs after the layout and texts are in place.
		initializeWizardViews();
		
	} // initializeView
	
	//*********************************************************
	// getIntentNext
	//*********************************************************
	/**
	 * Picks the wizard activity that follows this step.
	 *  
	 * @return Intent - intent that will be fired when the next button is clicked
	 *                  or null to just finish() the activity
	 *
	 */
	@Override
	protected Intent getIntentNext() {
		super.getIntentNext();
		
		// Direct UI mode skips both import steps. Otherwise contacts import is checked before
		// events import, so both can be reached in turn. For example, in a non-direct mode with
		// contacts not needed and events needed, this returns WizardImportEventsActivity.
		if (App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
		{
			return new Intent(getContext(), WizardNativeSyncActivity.class);
		}
		else if (WizardImportContactsActivity.isImportContactsNeeded(getContext())) {
			return new Intent(this, WizardImportContactsActivity.class);
		} else if (WizardImportEventsActivity.isImportEventsNeeded(getContext())) {
			return new Intent(this, WizardImportEventsActivity.class);
		} else {
			// Both device branches test tablet size first, so a tablet-sized device gets the
			// tablet mode step even when the finish step would also be needed.
			if (App.isBlackBerry(getContext()) == true) {
				if (DejaLink.isDeviceTabletSized(this)) {
					return new Intent(this, WizardTabletModeActivity.class);
				} else if(WizardFinishActivity.isFinishNeeded(getContext())){
					return new Intent(this, WizardFinishActivity.class);
				}
			} else {
				if (DejaLink.isDeviceTabletSized(this)) {
					return new Intent(this, WizardTabletModeActivity.class);
				} else if(WizardFinishActivity.isFinishNeeded(getContext())){
					return new Intent(this, WizardFinishActivity.class);
				}
			}
		}
		
		// This is reached only when neither import is needed, the device is not tablet-sized and
		// the finish step is not needed.
		return null;
	} // getIntentNext
}
