package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.database.CLPreferences;

/**
 * Classic welcome step that toggles between the full modes and UI mode 5 (modeDirect), then routes
 * to PC sync or UI mode selection.
 */
public class WizardWelcomeClassicActivity extends BaseWizardActivity {
	public static final String TAG = "WizardWelcomeClassicActivity";
	
	/**
	 * Starts at 0 and is overwritten by load(). It is the mode modeFull restores when leaving mode
	 * 5.
	 */
	private int m_iOldUIMode = 0;

	//*********************************************************
	// onCreate
	//*********************************************************	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		App.initialize(this);
		
		super.onCreate(savedInstanceState);
	}
	
	//*********************************************************
	// initializeView
	//*********************************************************
	/**
	 * Sets up the views of the classic welcome step
	 *
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		// Must come before setContentView; Android throws if a feature is requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_welcome_classic);
		
		// ImageView01 may be absent from the inflated layout, so it is only touched when found.
		if (findViewById(R.id.ImageView01) != null) {
			if (DejaLink.isHighRes(this) == false)
				findViewById(R.id.ImageView01).setVisibility(View.GONE);
			if (App.useInterfaceV4OrHigher(getContext())) {
				ImageView image = (ImageView) findViewById(R.id.ImageView01);
				image.setImageResource(R.drawable.djo_splash_newinterface);
			}
			
		}
		
		if (App.isBlackBerry(getContext()) == true) {
			if (findViewById(R.id.TextViewDescription) != null)
				((TextView) findViewById(R.id.TextViewDescription)).setText(R.string.wizard_welcome_description_blackberry);
		}
		
		// Setup the anything mode
		if (App.getUIMode(getContext(), false) == 5)
			((RadioButton) findViewById(R.id.modeDirect)).setChecked(true);
		else
			((RadioButton) findViewById(R.id.modeFull)).setChecked(true);		
		
		// Leaving mode 5 restores the last loaded mode. A loaded mode of 5 becomes 0, so switching
		// to modeFull never leaves uiMode at 5.
		findViewById(R.id.modeFull).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int lMode = m_iOldUIMode;
				
				// If the old UI mode is anything we need to reset to another mode
				if (lMode == 5)
					lMode = 0;
				
				// Writes only when the current mode is 5, so an already non-5 choice is kept as
				// is.
				if (App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
				{
					App.setPrefLong("uiMode", lMode);
					App.getUIMode(getContext(), true);
				}
			}
		});
		
		findViewById(R.id.modeDirect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Handle selection of the UI mode				
				App.setPrefLong("uiMode", 5L);
				// Re-reads with the true flag right after the write, as in the modeFull handler.
				App.getUIMode(getContext(), true);
			}
		});
		
		initializeWizardViews();
	} // initializeView
	
	//*********************************************************
	// getIntentNext
	//*********************************************************
	/**
	 * Picks the wizard activity that follows this step.
	 *  
	 * @return Intent - intent that will be fired when the next button is clicked
	 *
	 */
	@Override
	protected Intent getIntentNext() {
		// This step always returns an intent, never null.
		super.getIntentNext();
		
		if (App.isPlanPlus(getContext())) {
			// PlanPlus goes straight to importing contacts
			
			return new Intent(this, WizardImportContactsActivity.class);
		} else {
			// Without UI mode support, the UI mode step is skipped and PC sync follows directly.
			if (App.isUIModeSupported() == false) {
				return new Intent(this, WizardPCSyncActivity.class);
			} else {
				if (App.getUIMode(getContext(), false) == 5)
					return new Intent(this, WizardPCSyncActivity.class);
				else
					return new Intent(this, WizardUIModeActivity.class);
			}
		}
	} // getIntentNext
	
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
		m_iOldUIMode = App.getUIMode(getContext(), true);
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
		
		// Applied after the base class so the skip button is always shown here.
		findViewById(R.id.ButtonSkip).setVisibility(View.VISIBLE);
		
	} // verifyNextButton
	
	//*********************************************************************
	// onResume
	//*********************************************************************
	@Override
	protected void onResume() {
		super.onResume();
		
		// Permission is asked only when the database is not in app-local storage. Denial finishes
		// this step.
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
	
} // WizardWelcomeClassicActivity
