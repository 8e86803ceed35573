package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.helpers.Utility;

/**
 * Welcome step where the user picks standalone or PC sync, and for PC sync one of four UI mode
 * radios.
 */
public class WizardWelcomeActivity extends BaseWizardActivity {
	public static final String TAG = "WizardWelcomeActivity";
	
	private RadioButton m_radioStandalone = null;
	private RadioButton m_radioPCSync = null;
	
	private RadioButton m_radioUIModeOutlook = null;
	private RadioButton m_radioUIModeAct = null;
	private RadioButton m_radioUIModePalm = null;
	private RadioButton m_radioUIModeDejaOffice = null;
	
	/**
	 * -1 means load() has not run yet. load() uses this to choose the sync type radio only on its
	 * first call.
	 */
	private int m_iOldUIMode = -1;

	//*********************************************************
	// onCreate
	//*********************************************************	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate; keep this order so App is initialized before any base-class
		// creation work.
		App.initialize(this);
		
		super.onCreate(savedInstanceState);
	}
	
	//*********************************************************
	// initializeView
	//*********************************************************
	/**
	 * Sets up the views of the welcome step
	 *
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		// Must precede setContentView, since Android refuses feature requests once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_welcome);

		TextView info = (TextView) findViewById(R.id.textSyncOptionInfo);
		String [] view_keyword_replacement_values = {"https://www.vendor.example/support/kb/Setup_Guides"};
		Utility.useURL(info, view_keyword_replacement_values[0]);
		
		initializeWizardViews();
		
		m_radioStandalone = (RadioButton) findViewById(R.id.modeStandalone);
		m_radioPCSync = (RadioButton) findViewById(R.id.modePCSync);
		m_radioUIModeOutlook = (RadioButton) findViewById(R.id.radioOutlook);
		m_radioUIModePalm = (RadioButton) findViewById(R.id.radioPalm);
		m_radioUIModeAct = (RadioButton) findViewById(R.id.radioAct);
		m_radioUIModeDejaOffice = (RadioButton) findViewById(R.id.radioDPC);
		
		// Both sync type radios refresh the next/finish state, so a change in either direction
		// updates the buttons.
		m_radioStandalone.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateNextFinish();				
			}
		});
		
		m_radioPCSync.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateNextFinish();				
			}
		});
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
		
		// PlanPlus ignores the standalone/PC sync choice entirely.
		if (App.isPlanPlus(getContext())) {
			// PlanPlus goes straight to importing contacts
			
			return new Intent(this, WizardImportContactsActivity.class);
		} else {
			if (m_radioStandalone.isChecked()) {
				// Standalone has been selected
				
				if (WizardImportContactsActivity.isImportContactsNeeded(getContext())) {
					return new Intent(this, WizardImportContactsActivity.class);
				}			
				
				if (WizardImportEventsActivity.isImportEventsNeeded(getContext())) {
					return new Intent(this, WizardImportEventsActivity.class);
				}			

				// Tablet mode takes priority over the finish step. If neither applies, null is
				// returned and the activity finishes.
				if (DejaLink.isDeviceTabletSized(this)) {
					return new Intent(this, WizardTabletModeActivity.class);
				} else if(WizardFinishActivity.isFinishNeeded(getContext())){
					return new Intent(this, WizardFinishActivity.class);
				}
			} else {
				// PC Sync has been selected
				
				return new Intent(getContext(), WizardPCSyncActivity.class);
			}
		}
			
		return null;
	} // getIntentNext
	
	//*********************************************************************
	// fillIntentWithSettings
	//*********************************************************************
	/**
	 * Saves the selected sync and UI mode and inserts the sync type
	 * into the intent.
	 * 
	 * @param intent
	 */
	@Override
	protected void fillIntentWithSettings(Intent intent) {
		super.fillIntentWithSettings(intent);
		
		// The "standalone" pref is always written, true unless PC sync is checked.
		if (m_radioPCSync.isChecked()) {
			// PC Sync has been selected
			
			App.setPrefBool("standalone", false);
		} else {
			App.setPrefBool("standalone", true);
		}

		// Handle selection of the UI mode
		long lUIMode = 0;
		
		// Radio to stored value: Outlook 3, Act 1, Palm 4, DejaOffice 0. Standalone, or PC sync
		// with no radio checked, stores 0.
		if (m_radioPCSync.isChecked()) {
			if (m_radioUIModeOutlook.isChecked()) {
				lUIMode = 3;
			} else if (m_radioUIModeAct.isChecked()) {
				lUIMode = 1;
			} else if (m_radioUIModePalm.isChecked()) {
				lUIMode = 4;
			} else if (m_radioUIModeDejaOffice.isChecked()) {
				lUIMode = 0;
			}			
		} else {
			// A null intent skips only this extra; the prefs are still saved.
			if (intent != null)
				intent.putExtra("syncType", 5L);
		}
		
		// After storing uiMode, the mode is re-read with the true flag before App.getUIMode() is
		// compared below.
		App.setPrefLong("uiMode", lUIMode);
		App.getUIMode(getContext(), true);

		if (App.isUIModeSupported())
		{
			// Load the default settings when the selected mode changed
			if (m_iOldUIMode != App.getUIMode())
				App.DB.updatePreferencesForUIMode(App.getUIMode());
		}
	} // fillIntentWithSettings
	
	//*********************************************************************
	// load
	//*********************************************************************
	/**
	 * Load any UI settings 
	 * 
	 */
	@Override
	protected void load()
	{
		super.load();
		
		// The sync type is only picked the first time the settings are loaded
		boolean bHadOldUIMode = (m_iOldUIMode != -1);
		m_iOldUIMode = App.getUIMode(getContext(), true);
		// Any mode other than 0, 1, 3 or 4 (for example 5) leaves all UI mode radios unchanged.
		switch (m_iOldUIMode)
		{
		case 0:
			m_radioUIModeDejaOffice.setChecked(true);
			break;
		case 1:
			m_radioUIModeAct.setChecked(true);
			break;
		case 3:
			m_radioUIModeOutlook.setChecked(true);
			break;
		case 4:
			m_radioUIModePalm.setChecked(true);
			break;
		}
		
		if (bHadOldUIMode == false)
		{
			// A stored syncType of 5, the same value fillIntentWithSettings puts into the intent
			// for standalone, preselects standalone. Any other value, including none set,
			// preselects PC sync.
			if (App.getPrefLong("syncType") == 5L)
				m_radioStandalone.setChecked(true);
			else
				m_radioPCSync.setChecked(true);
		}
		
	} // load
	
	//*********************************************************************
	// verifyNextButton
	//*********************************************************************
	/**
	 * Always shows the skip button on this step
	 * 
	 */
	@Override
	protected void verifyNextButton() {
		super.verifyNextButton();
		
		// Set after super.verifyNextButton() so this visibility wins over whatever the base class
		// decides.
		findViewById(R.id.ButtonSkip).setVisibility(View.VISIBLE);
		
	} // verifyNextButton
	
	//*********************************************************************
	// onResume
	//*********************************************************************
	@Override
	protected void onResume() {
		super.onResume();
		
		// Make sure we have permission for reading the database
		if (App.useLocalStorageForApp(getContext()) == false &&
				hasPermissionForDB() == false) {
			requestPermissionForDB(
					new Runnable() {		
						@Override
						public void run() {
							// User granted permission to read/write the database so open it now
							App.openDatabase(getContext());
						}
					}, 
					new Runnable() {		
						@Override
						public void run() {
							// User denied permission to read/write the database and since we can't read/write the database
							// we need to finish this activity
							finish();
						}
					});
		}
	} // onResume
	
} // WizardWelcomeActivity
