/*
 * Wizard step that collects a wireless sync username and password. initializeView fills both
 * fields from stored preferences through Encrypt.decrypt and attaches one shared TextWatcher. On
 * every edit the watcher reruns verifyNextButton, which enables Next only while both fields hold
 * text. fillIntentWithSettings encrypts the current field contents into intent extras under the
 * same keys the preferences were read from. getIntentNext picks the following screen by direct UI
 * mode, the pending imports, tablet size and the finish step.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.clusbsync.helpers.Utility;

public class WizardWirelessSyncActivity extends BaseWizardActivity {
	public static final String TAG = "WizardWirelessSyncActivity";

	//*********************************************************
	// initializeView
	//*********************************************************
	/**
	 * Sets up the views of the wireless sync step, including the
	 * username and password fields.
	 *
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_wirelesssync);
		
		// One watcher instance serves both fields, so an edit to either one re-checks both
		// lengths.
		TextWatcher textWatcher = new TextWatcher() {
			
			// This is left empty because verifyNextButton reads the whole field from the view and
			// needs no per-change details.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				verifyNextButton();
			}
		};

		TextView text = (TextView) findViewById(R.id.TextViewStep1);
		if (App.isBlackBerry(getContext()) == true) {
			// BlackBerry
			text.setText(R.string.wizard_wirelesssync_step1_blackberry);
			String[] for_url = { "%LINK%", "http://www.vendor.example/downloads"};
			Utility.useURL(text, for_url[0], for_url[1]);
		} else {
			// Android
			String[] for_url = { "%LINK%", "http://www.vendor.example/android"};
			Utility.useURL(text, for_url[0], for_url[1]);
		}
		
		if (App.isBlackBerry(getContext()) == true) {
			// BlackBerry
			text = (TextView) findViewById(R.id.TextViewStep2);
			text.setText(R.string.wizard_wirelesssync_step2_blackberry);
		}
		
		EditText editText = (EditText) findViewById(R.id.EditTextUsername);
		// Stored values are kept encrypted and are decrypted only for display;
		// fillIntentWithSettings encrypts them again on the way out.
		editText.setText(Encrypt.decrypt(App.getPrefStr("wirelessUsername", "")));
		// The listener is attached after setText, so loading the stored value does not itself fire
		// verifyNextButton.
		editText.addTextChangedListener(textWatcher);
		
		editText = (EditText) findViewById(R.id.EditTextPassword);
		editText.setText(Encrypt.decrypt(App.getPrefStr("wirelessPassword", "")));
		editText.addTextChangedListener(textWatcher);
		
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
		
		// For example, in a non-direct mode with both imports not needed on a phone-sized device,
		// this goes to WizardFinishActivity if isFinishNeeded is true and otherwise returns null.
		if (App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
		{
			return new Intent(getContext(), WizardNativeSyncActivity.class);
		}
		else if (WizardImportContactsActivity.isImportContactsNeeded(getContext())) {
			return new Intent(this, WizardImportContactsActivity.class);
		} else if (WizardImportEventsActivity.isImportEventsNeeded(getContext())) {
			return new Intent(this, WizardImportEventsActivity.class);
		} else {
			// Both device branches apply the same order: tablet mode first, then the finish step.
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
	
	//*********************************************************************
	// fillIntentWithSettings
	//*********************************************************************
	/**
	 * Inserts the encrypted wireless username and password into the intent.
	 * 
	 * @param intent
	 */
	@Override
	protected void fillIntentWithSettings(Intent intent) {
		super.fillIntentWithSettings(intent);
		
		// When the intent is null, nothing is written and the field contents are not passed on.
		if (intent != null) {
			// The fields are read at call time, so the extras hold whatever was last typed,
			// encrypted under the same keys used for the preferences.
			intent.putExtra("wirelessUsername", Encrypt.encrypt(((EditText) findViewById(R.id.EditTextUsername)).getText().toString()));
			intent.putExtra("wirelessPassword", Encrypt.encrypt(((EditText) findViewById(R.id.EditTextPassword)).getText().toString()));
		}
	} // fillIntentWithSettings
	
	//*********************************************************************
	// verifyNextButton
	//*********************************************************************
	/**
	 * Enables the next button only when both username and password are filled in
	 * 
	 */
	@Override
	protected void verifyNextButton() {
		// The base logic runs first, so the enable state set below is what the Next button is left
		// with.
		super.verifyNextButton();
		
		// Only the raw length counts, so whitespace is accepted. A username of a single space with
		// a password of "x" enables Next, while "a" with an empty password disables it.
		int username = ((EditText) findViewById(R.id.EditTextUsername)).getText().toString().length();
		int password = ((EditText) findViewById(R.id.EditTextPassword)).getText().toString().length();
		if (username == 0 || password == 0) {
			findViewById(R.id.ButtonNext).setEnabled(false);
		} else {
			findViewById(R.id.ButtonNext).setEnabled(true);
		}
		
	} // verifyNextButton
}
