/*
 * Wizard step that explains how to set up USB sync and helps the user turn on debugging. The
 * debugging button either opens the device's developer settings screen or, on Kindle Fire, shows a
 * message instead. getIntentNext walks a fixed chain of later steps: native sync in direct UI
 * mode, otherwise contact import, event import, tablet mode or finish, depending on what each
 * check reports.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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

public class WizardDejaConnectSyncActivity extends BaseWizardActivity {
	public static final String TAG = "WizardUsbSyncActivity";
	
	protected void initializeView() {
		super.initializeView();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.wizard_dejaconnectsync);

	    TextView TextViewStep1 = (TextView)findViewById(R.id.TextViewStep1);
	    Utility.useURL(TextViewStep1, "%LINK%", "http://www.vendorsite.example/android");
	    
		View ButtonEnableDebugging = findViewById(R.id.ButtonEnableDebugging);
		ButtonEnableDebugging.setOnClickListener( new View.OnClickListener() { 
		    public void onClick( View view ) { 
	    		// Kindle Fire gets an explanatory dialog instead of a jump into settings.
	    		if(App.isKindleFire()) {
	    			AlertDialog.Builder dlgOk = new AlertDialog.Builder(getContext());
	    			dlgOk.setTitle(R.string.app_name);
	    			dlgOk.setMessage(R.string.wizard_dejaconnectsync_kindledebugging);
	    			dlgOk.setPositiveButton(R.string.ok, null);
	    			dlgOk.show();
	    		}
	    		else
	    			onUsbDebugSocketSettings();
	    	}
	    });
	    
		initializeWizardViews();
	}
	
	@Override
	protected Intent getIntentNext() {
		super.getIntentNext();
		
		if(App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
			return new Intent(getContext(), WizardNativeSyncActivity.class);
		else {
			// Checked in order, and the first step that reports it is needed wins.
			if(WizardImportContactsActivity.isImportContactsNeeded(getContext()))
				return new Intent(this, WizardImportContactsActivity.class);
			else if(WizardImportEventsActivity.isImportEventsNeeded(getContext()))
				return new Intent(this, WizardImportEventsActivity.class);
			else if(App.isBlackBerry(getContext()) == true) {
				// A BlackBerry that is not tablet sized moves on only if the finish step is
				// needed. WizardFinishActivity.isFinishNeeded always returns false, so this path
				// ends at the final return of null.
				if(DejaLink.isDeviceTabletSized(this) == true)
					return new Intent(this, WizardTabletModeActivity.class);
				else if(WizardFinishActivity.isFinishNeeded(getContext()))
					return new Intent(this, WizardFinishActivity.class);
			}
			else {
				if(DejaLink.isDeviceTabletSized(this))
					return new Intent(this, WizardTabletModeActivity.class);
				else
					return new Intent(this, WizardFinishActivity.class);
			}
		}
		
		// Reached only on the BlackBerry path when neither tablet mode nor finish applies.
		return null;
	}

	protected void onUsbDebugSocketSettings() {
        Intent sIntent = new Intent(Intent.ACTION_MAIN);
        // Names the developer settings component directly instead of using a public settings
        // action.
        sIntent.setComponent(ComponentName.unflattenFromString("com.android.settings/.DevelopmentSettings"));
        try {
        	// If the device has no such screen, the exception is caught and the tap does nothing.
        	startActivity(sIntent);
        } catch (ActivityNotFoundException e) {
        	// No developer settings screen with this component on this device.
        }
	} 
}
