/*
 * Wizard step that shows the Wi-Fi sync instructions, with the device's IP address and a wireless
 * password, and then picks the next wizard screen. initializeView sets the step texts according to
 * App.isBlackBerry. It fills the IP field from WifiSync.getIPAddress, and fills the password field
 * from WifiSync.getWirelessPassword using the syncType extra of the launching intent.
 * getIntentNext checks direct UI mode, the contacts and events imports, tablet size and the finish
 * step, in that order.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.view.Window;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.WifiSync;

public class WizardWifiSyncActivity extends BaseWizardActivity {
	public static final String TAG = "WizardWifiSyncActivity";

	//*********************************************************
	// initializeView
	//*********************************************************
	/**
	 * Sets up the views of the Wi-Fi sync step, including the
	 * device IP address and wireless password.
	 *
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		// This must come before setContentView, because Android refuses window features once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_wifisync);

		TextView text = (TextView) findViewById(R.id.TextViewStep1);
		if (App.isBlackBerry(getContext()) == true) {
			// BlackBerry
			text.setText(R.string.wizard_wifisync_step1_blackberry);
			String[] for_url = { "%LINK%", "http://www.vendor.example/downloads"};
			Utility.useURL(text, for_url[0], for_url[1]);
		} else {
			// Android
			String[] for_url = { "%LINK%", "http://www.vendor.example/android"};
			Utility.useURL(text, for_url[0], for_url[1]);
		}
		
		// Step 2 is replaced only when App.isBlackBerry is true; otherwise the text from the
		// layout stays.
		if (App.isBlackBerry(getContext()) == true) {
			// BlackBerry
			text = (TextView) findViewById(R.id.TextViewStep2);
			text.setText(R.string.wizard_wifisync_step2_blackberry);
		}
		
		text = (TextView) findViewById(R.id.TextViewInfoIPAddress);
		String ipString = WifiSync.getIPAddress(this);
		// A null or an empty address both fall back to the unknown string, so the field is never
		// left blank.
		if ((ipString == null) || (ipString.length() == 0))
			ipString = getString(R.string.unknown);
		text.setText(ipString);
		
		// The value comes from the intent that started this step; 8 is used when that intent has
		// no syncType extra.
		long lWifiDevice = getIntent().getLongExtra("syncType", 8L);
		
		text = (TextView) findViewById(R.id.TextViewInfoDeviceName);
		// The password lookup gets both this activity and the sync type read above.
		text.setText(WifiSync.getWirelessPassword(this, lWifiDevice));
		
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
		
		// Direct UI mode goes straight to WizardNativeSyncActivity and skips the import steps.
		// Otherwise contacts import wins over events import, and tablet mode wins over the finish
		// step.
		if (App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
		{
			return new Intent(getContext(), WizardNativeSyncActivity.class);
		}
		else if (WizardImportContactsActivity.isImportContactsNeeded(getContext())) {
			return new Intent(this, WizardImportContactsActivity.class);
		} else if (WizardImportEventsActivity.isImportEventsNeeded(getContext())) {
			return new Intent(this, WizardImportEventsActivity.class);
		} else {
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
		
		// Returning null means no import is needed, the device is not tablet-sized and the finish
		// step is not needed.
		return null;
	} // getIntentNext
}
