/*
 * Lets the user turn voice commands on or off for the Google Now hotword path and for the in-app
 * path, and choose a silence length. loadSettings reads the prefs into the loaded-state fields and
 * into the widgets. The checkbox listeners compare each new state against those fields, so only
 * real changes start any setup. Turning on the hotword path needs this app's accessibility
 * service: a dialog sends the user to the system accessibility settings, and onActivityResult
 * unchecks the box if the service is still off. Turning on the in-app path asks for RECORD_AUDIO.
 * saveSettings writes all three prefs in one database transaction and passes the silence length to
 * a live recognizer.
 */
package com.zaldanix.clusbsync;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.List;

/**
 * All the settings for voice command related options
 */
public class DejaVoiceOptionsActivity extends BaseOptionsActivity {
	public static final String TAG = "DejaVoiceSettings";
	
	/**
	 * Request code for the accessibility settings screen, matched in onActivityResult so the
	 * service state is checked again on return.
	 */
	private static final int ACTIVITYRESULT_ACCESSIBILITY_SERVICE = 10000;
	
	private SettingsCheckBox m_checkVoiceCommandsGoogleNow = null;
	private SettingsCheckBox m_checkVoiceCommandsDejaOffice = null;
	private SettingsSpinner m_spinnerVoiceSilenceLength = null;
	
	/**
	 * Checked states as loaded from prefs. The listeners act only when a box differs from these,
	 * so when loadSettings sets the boxes to their loaded values no dialog or permission request
	 * starts.
	 */
	private boolean m_bOldVoiceCommandsGoogleNow = false;
	private boolean m_bOldVoiceCommandsDejaOffice = false;

	@Override
	protected void initializeView() {
		super.initializeView();
		
		// Have to do this before setContentView() is called, hides the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dejavoice_options);
		LinearLayout linearLayoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		TitleBarHelper.addTitleBar(this, linearLayoutTitle, this, 54);
		
		m_checkVoiceCommandsGoogleNow = (SettingsCheckBox)findViewById(R.id.CheckBoxVoiceCommandsGoogleNow);
		m_checkVoiceCommandsDejaOffice = (SettingsCheckBox)findViewById(R.id.CheckBoxVoiceCommandsDejaOffice);
		m_spinnerVoiceSilenceLength = (SettingsSpinner)findViewById(R.id.SpinnerVoiceSilenceLength);
		
		// Switching a box back to its loaded value does nothing, and that includes switching it
		// off.
		m_checkVoiceCommandsGoogleNow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(m_bOldVoiceCommandsGoogleNow != isChecked) {
					onVoiceCommandsGoogleNow(isChecked);
				}
			}
		});
		
		m_checkVoiceCommandsDejaOffice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(m_bOldVoiceCommandsDejaOffice != isChecked) {
					onVoiceCommandsDejaOffice(isChecked);
				}					
			}
		});
		
		// Each option's stored value is its base number times two, giving 400, 600, 1200 and 2500.
		// loadSettings selects an option by this stored value, and saveSettings passes it to the
		// recognizer.
		m_spinnerVoiceSilenceLength.addOption(getString(R.string.time_short),200*2);
		m_spinnerVoiceSilenceLength.addOption(getString(R.string.time_normal),300*2);
		m_spinnerVoiceSilenceLength.addOption(getString(R.string.time_long),600*2);
		m_spinnerVoiceSilenceLength.addOption(getString(R.string.time_very_long),1250*2);
	}
	
	protected void saveSettings(){
		super.saveSettings();
		
		// Without a database nothing is saved, and a running recognizer keeps its old silence
		// length.
		if(App.DB==null) return;
		try {
			App.DB.beginTransaction("DejaVoiceOptionsActivity.saveSettings()");
			
			boolean bPermissionRecordAudio = hasPermission(android.Manifest.permission.RECORD_AUDIO);
			
			// Save new
			App.setPrefLong(getContext(), "voiceCommandsGoogleNow", (m_checkVoiceCommandsGoogleNow.isChecked() ? 1 : 0));
			// Saved as 1 only if the box is checked and RECORD_AUDIO is granted, so a checked box
			// without the permission is stored as 0.
			App.setPrefLong(getContext(), "voiceCommandsDejaOffice", (m_checkVoiceCommandsDejaOffice.isChecked() && (bPermissionRecordAudio) ? 1 : 0));
			App.setPrefLong(getContext(), "voiceSilenceLength", m_spinnerVoiceSilenceLength.getSelectedItemLong());
			
			App.DB.endTransaction();
			App.DB.checkCommitPrefs(true);
			
			// Update the SpeechRecognition silence length
			if(SpeechRecognition.m_cSpeechRecognizer!=null) SpeechRecognition.m_cSpeechRecognizer.setLowAmplitudeSilenceTime(m_spinnerVoiceSilenceLength.getSelectedItemLong());
		} catch(Exception e){
			// A failure while saving is only logged, and the activity carries on.
			Log.e(TAG, "saveSettings()", e);
		}
	}
	
	protected void loadSettings(){
		super.loadSettings();
		
		// Without a database the boxes and spinner keep their layout defaults.
		if(App.DB==null) return;

		// Load the old settings
		m_bOldVoiceCommandsGoogleNow = App.getPrefLong("voiceCommandsGoogleNow")==1;
		m_bOldVoiceCommandsDejaOffice = App.getPrefLong("voiceCommandsGoogleNow")==1;
		
		boolean bPermissionRecordAudio = hasPermission(android.Manifest.permission.RECORD_AUDIO);
		// Without the microphone permission, the in-app path is forced off in both the stored pref
		// and the loaded state, so its box loads unchecked.
		if(!bPermissionRecordAudio) {
			m_bOldVoiceCommandsDejaOffice = false;
			App.setPrefLong("voiceCommandsDejaOffice", 0);
		}
		
		// Put current prefs into GUI
		m_checkVoiceCommandsGoogleNow.setChecked(App.getPrefLong("voiceCommandsGoogleNow")==1);
		m_checkVoiceCommandsDejaOffice.setChecked(App.getPrefLong("voiceCommandsDejaOffice")==1);
		// Selects the option whose stored value equals the pref, for example 1200 selects the
		// third option.
		m_spinnerVoiceSilenceLength.setOption(App.getPrefLong("voiceSilenceLength"));
	}

	/**
	 * Do we have the Deja Office accessibility service enabled (AKA check the box with the service
	 * in Android settings
	 */
    @TargetApi(14)
    public static boolean isDejaOfficeAccessibilityEnabled(Context context) {
		// Below API 14 this always reports the service as not enabled.
		if(App.GetSdkVersion()<14) return(false);
		
        boolean bReturn = false;
        
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if(accessibilityManager != null) {
            // Only enabled services with generic feedback are scanned. A service counts if its id
            // contains both this app's package name and VoiceAccessibilityService, and any one
            // match makes the result true.
            List<AccessibilityServiceInfo> listAccessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
            if(listAccessibilityServices != null) {
	            for(AccessibilityServiceInfo itemAccessibilityServiceInfo : listAccessibilityServices)  {
	                String sAccessibilityServiceId = itemAccessibilityServiceInfo.getId();
	
	                if(sAccessibilityServiceId.indexOf(context.getPackageName())>=0 && sAccessibilityServiceId.indexOf("VoiceAccessibilityService")>=0) {
	                    bReturn = true;
	                }
	            }
            }
        }
        
        return(bReturn);
    }
    
    /**
     * Is the accessibility service installed even if it hasn't been enabled yet
     */
    @TargetApi(14)
    public static boolean isDejaOfficeAccessibilityInstalled(Context context) {
		if(App.GetSdkVersion()<14) return(false);
		
        boolean bReturn = false;
        
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if(accessibilityManager != null) {
            // Unlike the enabled check, this scans every installed service with no feedback
            // filter, and uses the same id match.
            List<AccessibilityServiceInfo> listAccessibilityServices = accessibilityManager.getInstalledAccessibilityServiceList();
            if(listAccessibilityServices != null) {
	            for(AccessibilityServiceInfo itemAccessibilityServiceInfo : listAccessibilityServices)  {
	                String sAccessibilityServiceId = itemAccessibilityServiceInfo.getId();
	
	                if(sAccessibilityServiceId.indexOf(context.getPackageName())>=0 && sAccessibilityServiceId.indexOf("VoiceAccessibilityService")>=0) {
	                    bReturn = true;
	                }
	            }
            }
        }
        
        return(bReturn);
    }
    
	/**
	 * Enable Voice commands for the Google Now search hotword
	 */
    @TargetApi(5)
	protected void onVoiceCommandsGoogleNow(boolean bOn) {
		// Below API 14 the box can be checked without any setup.
		if(App.GetSdkVersion()<14) return;
		
    	// Only turning the box on while the service is off shows the setup dialog. Turning it off,
    	// or turning it on while the service is already enabled, does nothing here.
    	if(bOn && App.GetSdkVersion()>=14 && isDejaOfficeAccessibilityEnabled(getContext())==false){
    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    		builder.setTitle(R.string.app_name);
        	builder.setMessage(R.string.voice_commands_googlenow_setup);
        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				Intent cIntentAccessibilitySettings = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    				// The result comes back through onActivityResult, which unchecks the box if
    				// the user did not enable the service.
    				startActivityForResult(cIntentAccessibilitySettings, ACTIVITYRESULT_ACCESSIBILITY_SERVICE);
    			}
    		});
        	builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				// The dialog is only reached when the loaded state is off, so unchecking
    				// matches that state and the listener does nothing further.
    				m_checkVoiceCommandsGoogleNow.setChecked(false);
    			}
    		});
        	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				m_checkVoiceCommandsGoogleNow.setChecked(false);
    			}
    		});
        	builder.show();
    	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode==ACTIVITYRESULT_ACCESSIBILITY_SERVICE) {
			if(App.GetSdkVersion()>=14) {
				// The user may come back from settings without enabling the service, so the state
				// is read again here rather than assumed.
				boolean bActive = isDejaOfficeAccessibilityEnabled(getContext());
				
				if(bActive==false) {
					m_checkVoiceCommandsGoogleNow.setChecked(false);
				}
			}
		}
	}
	
	/**
	 * Enable Voice commands in the app
	 */
	private void onVoiceCommandsDejaOffice(boolean bOn) {
    	// Asks for RECORD_AUDIO only when the box is turned on and the permission is missing. The
    	// second Runnable clears the box.
    	if(bOn && hasPermission(android.Manifest.permission.RECORD_AUDIO)==false) {
			requestPermission(android.Manifest.permission.RECORD_AUDIO, new Runnable(){
	    		public void run() {
				}}
	    		, new Runnable(){
	    		public void run() {
	    			m_checkVoiceCommandsDejaOffice.setChecked(false);
				}});
    	}
	}
}
