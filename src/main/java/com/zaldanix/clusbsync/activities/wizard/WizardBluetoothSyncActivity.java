/*
 * Wizard step that shows Bluetooth sync instructions and then routes to the next setup screen.
 * getIntentNext goes to the native sync step in direct UI mode, otherwise to contact import, then
 * event import when each is needed, and finally to tablet mode or the finish step.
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

public class WizardBluetoothSyncActivity extends BaseWizardActivity {
	public static final String TAG = "WizardBluetoothSyncActivity";
	
	@Override
	protected void initializeView() {
		super.initializeView();
		
		// requestWindowFeature has to be called before setContentView, so the order of these two
		// lines must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_bluetoothsync);

		// Hands the step-one text, the %LINK% placeholder and the vendor address to
		// Utility.useURL.
		Utility.useURL((TextView)findViewById(R.id.TextViewStep1), "%LINK%", "http://www.vendor.example/android");
				
		initializeWizardViews();
	}

	@Override
	protected Intent getIntentNext() {
		super.getIntentNext();
		
		// Direct UI mode goes straight to the native sync step and skips both import checks.
		if ( App.getUIMode() == CLPreferences.UI_MODE_DIRECT ) {
			return new Intent(getContext(), WizardNativeSyncActivity.class);
		} else if ( WizardImportContactsActivity.isImportContactsNeeded(getContext()) ) {
			return new Intent(this, WizardImportContactsActivity.class);
		} else if ( WizardImportEventsActivity.isImportEventsNeeded(getContext()) ) {
			return new Intent(this, WizardImportEventsActivity.class);
		} else {
			// On either kind of device, a tablet-sized screen goes to tablet mode, otherwise the
			// finish step is used only when WizardFinishActivity.isFinishNeeded is true.
			if ( App.isBlackBerry(getContext()) ) {
				if ( DejaLink.isDeviceTabletSized(this) ) {
					return new Intent(this, WizardTabletModeActivity.class);
				} else if ( WizardFinishActivity.isFinishNeeded(getContext()) ) {
					return new Intent(this, WizardFinishActivity.class);
				}
			} else {
				if ( DejaLink.isDeviceTabletSized(this) ) {
					return new Intent(this, WizardTabletModeActivity.class);
				} else if ( WizardFinishActivity.isFinishNeeded(getContext()) ) {
					return new Intent(this, WizardFinishActivity.class);
				}
			}
		}
		
		// Reached when neither import is needed, the device is not tablet-sized and no finish step
		// is needed.
		return null;
	}
}
