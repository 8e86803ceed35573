/*
 * Wizard page with two check boxes that opt Android contacts and calendar into sync to the PC.
 * Checking a box requests the matching read and write permissions. On grant, the matching
 * preference is set to 2 and a default account is added through AccountHelper; on denial, the box
 * is unchecked again. load restores each box from its stored preference, and
 * fillIntentWithSettings writes 1 or 0 per box into the intent. From here the wizard leads only to
 * the finish page, when that page is needed.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.Manifest;
import android.content.Intent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.helpers.AccountHelper;

public class WizardNativeSyncActivity extends BaseWizardActivity {
	public static final String TAG = "WizardNativeSyncActivity";
	
	private CheckBox	m_checkAndroidContactSync;
	private CheckBox	m_checkAndroidCalendarSync;

	@Override
	protected void initializeView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_nativesync);
		
		m_checkAndroidContactSync = (CheckBox)findViewById(R.id.checkBoxAndroidContactsSync);
		m_checkAndroidCalendarSync = (CheckBox)findViewById(R.id.checkBoxAndroidCalendarSync);
		
		m_checkAndroidContactSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only checking triggers the request. Unchecking changes nothing here beyond the
				// box state that fillIntentWithSettings reads.
				if (isChecked) {
					requestPermission(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, new Runnable() {
								@Override
								public void run() {
									App.setPrefLong(getContext(), "syncAndroidContactsToPC", 2L);
									AccountHelper.addDefaultAccount(getContext());
								}
							},
							new Runnable() {
								@Override
								public void run() {
									// Reverting the box on denial re-enters this listener with
									// isChecked false, which does nothing further.
									m_checkAndroidContactSync.setChecked(false);
								}
							});
				}
			}
		});

		m_checkAndroidCalendarSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					requestPermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
							new Runnable() {
								@Override
								public void run() {
									App.setPrefLong(getContext(), "syncAndroidCalendarToPC", 2L);
									AccountHelper.addDefaultAccount(getContext());
								}
							},
							new Runnable() {
								@Override
								public void run() {
									m_checkAndroidCalendarSync.setChecked(false);
								}
							});
				}
			}
		});

		initializeWizardViews();
	}

	@Override
	protected Intent getIntentNext() {
		super.getIntentNext();
		
		// The base result is ignored. Returns the finish page, or null when it isn't needed.
		if (WizardFinishActivity.isFinishNeeded(getContext()))
			return new Intent(getContext(), WizardFinishActivity.class);
		
		return null;
	}
	
	@Override
	protected void fillIntentWithSettings(Intent intent) {
		super.fillIntentWithSettings(intent);
		
		// Each box maps to 1 or 0, unlike the 2 stored when permission is granted.
		intent.putExtra("syncAndroidContactsToPC", 	m_checkAndroidContactSync.isChecked() ? 		1L : 0L);
		intent.putExtra("syncAndroidCalendarToPC", 	m_checkAndroidCalendarSync.isChecked() ? 		1L : 0L);
	}
	
	@Override
	protected void load() {
		super.load();
		
		// Any non-zero stored value, such as 1 or 2, shows as checked. Turning a box on here fires
		// its listener, so a restored true value requests permission again.
		m_checkAndroidContactSync.setChecked(App.getPrefLong("syncAndroidContactsToPC") != 0L);
		m_checkAndroidCalendarSync.setChecked(App.getPrefLong("syncAndroidCalendarToPC") != 0L);
	}
}
