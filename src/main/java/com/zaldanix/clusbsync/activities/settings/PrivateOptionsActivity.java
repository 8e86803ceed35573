/*
 * Lets the user manage private-record options and the encryption state of the stored data.
 * loadSettings fills the controls from preferences while m_bLoading is set, and saveSettings
 * writes them back inside a begin/end transaction on App.DB. Changes to the mask, hide, sync and
 * timeout controls are allowed only while DejaLink.isPrivacyPasswordValid(true) passes. Otherwise
 * the control reverts and the prompt for "privacyUnlockMode" is shown: 0 for password, 1 for
 * unlock code, 2 for biometric. Toggling encryption runs onEncryptDatabase, then a password or
 * unlock-code dialog, then onEncryptDatabaseConfirmed on a worker thread, then
 * onEncryptDecryptComplete on m_handler. Boolean flags carry intent from the click that opens a
 * dialog to the callback that handles its result.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.controls.UnlockControl;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.PasswordDialog;
import com.zaldanix.clusbsync.dialogs.UnlockDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class PrivateOptionsActivity extends BaseOptionsActivity {
	public static final String TAG                      = "PrivateOptionsActivity";
	/**
	 * Public ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. The
	 * 500–503 range keeps them apart from the ids 1–3 declared below.
	 */
	public static final int DIALOG_ENCRYPTION_PASSWORD_SET   = 500;
	public static final int DIALOG_ENCRYPTION_PASSWORD_REMOVE = 501;
	public static final int DIALOG_ENCRYPTION_UNLOCKCODE_SET = 502;
	public static final int DIALOG_ENCRYPTION_UNLOCKCODE_REMOVE = 503;
	
	protected SettingsCheckBox      m_checkMaskRecords                 = null;
	protected SettingsCheckBox      m_checkHideRecords                 = null;
	protected SettingsCheckBox      m_checkSyncPrivate                 = null;
	protected SettingsCheckBox      m_checkEncryptDatabase             = null;
	protected SettingsCheckBox      m_checkAllowDBUnlockViaBiometrics  = null;
	protected SettingsSpinner       m_spinnerTimeout                   = null;
	protected SettingsSpinner       m_spEncryptionTimeout              = null;
	protected SettingsClickable     m_clickablePrivacyPassword         = null;
	
	/**
	 * Ids for setting the privacy password, setting the privacy unlock code and removing the
	 * unlock code. The verify and unlock prompts use DIALOG_PASSWORD_VERIFY and
	 * DIALOG_UNLOCK_PRIVACY, which are not declared in this class.
	 */
	protected final int DIALOG_PASSWORD_SET                  = 1;
	protected final int DIALOG_PRIVACY_CODE_SET              = 2;
	protected final int DIALOG_PRIVACY_CODE_REMOVE           = 3;
	
	/**
	 * These hold the mask/hide values (0 or 1) read once in initializeView. The mask and hide
	 * listeners ask for the privacy password only if either value was 1 when the screen opened.
	 */
	protected long      m_lOriginalMaskRecords               = 0;
	protected long      m_lOriginalHideRecords               = 0;
	/**
	 * The last timeout the user was allowed to keep. The timeout spinner snaps back to it when the
	 * privacy check fails.
	 */
	protected long      m_lOriginalTimeout                   = 0;
	
	/**
	 * Set by the privacy-password click when a password exists and the mode is not 1.
	 * onPasswordVerified then clears the password instead of just unlocking.
	 */
	protected boolean   m_bChangingPassword                  = false;
	/**
	 * Tells onBiometricPrivacySuccess to remove the biometric privacy lock rather than install it.
	 */
	protected boolean   m_bRemovingBiometric                 = false;
	/**
	 * True only for the duration of loadSettings, so the programmatic setChecked calls there skip
	 * the privacy checks in the listeners.
	 */
	protected boolean   m_bLoading                           = false;
	/**
	 * Set when encryption is turned off while a biometric code is stored. onBiometricDBSuccess
	 * then decrypts, and onAttemptToOpenEncryptedDB skips reopening.
	 */
	protected boolean   m_bRemovingBiometricDB               = false;
	/**
	 * False until the timeout spinner's first selection event, which is treated as automatic and
	 * not checked.
	 */
	protected boolean   m_bPrivateTimeoutCheckPrivacy        = false;
	/**
	 * Last known encryption state. The encrypt checkbox is reset to it on cancel or failure, and
	 * its listener compares against it to tell a user change from a programmatic one.
	 */
	protected boolean   m_bIsDatabaseEncrypted               = false;
	/**
	 * Copied from the progress callback's cancel flag in onComplete. It is then handed to
	 * onEncryptDecryptComplete to pick the canceled branch.
	 */
	protected boolean   m_bEncryptionCanceled                = false;
	
	//Used to store the last digits typed for privacy code
	protected String    m_sPrivacyCodeText                   = null;
	
	@Override
	protected void initializeView() {
        super.initializeView();
        
		// Android requires requestWindowFeature before setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.private_options);
		
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 39);
		
		m_checkMaskRecords                = (SettingsCheckBox)findViewById(R.id.CheckBoxMaskRecords);
		m_checkHideRecords                = (SettingsCheckBox)findViewById(R.id.CheckBoxHideRecords);
		m_checkSyncPrivate                = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncPrivate);
		m_checkEncryptDatabase            = (SettingsCheckBox)findViewById(R.id.CheckBoxEncryptDatabase);
		m_checkAllowDBUnlockViaBiometrics = (SettingsCheckBox)findViewById(R.id.CheckBoxAllowDBUnlockViaBiometrics);
		m_spinnerTimeout                  = (SettingsSpinner)findViewById(R.id.SpinnerTimeout);
		m_spEncryptionTimeout             = (SettingsSpinner)findViewById(R.id.SettingsSpinnerEncryptTimeout);
		m_clickablePrivacyPassword        = (SettingsClickable)findViewById(R.id.SettingsClickablePrivacyPassword);
		
		m_checkMaskRecords.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Mask needs the privacy password only if masking or hiding was already on at open
				// and the password is not currently valid. Then the toggle is undone and the
				// prompt for the stored mode is shown. Any mode other than 0, 1 or 2, such as the
				// -1 default, reverts with no prompt.
				if ((!m_bLoading) && ((m_lOriginalMaskRecords == 1) || (m_lOriginalHideRecords == 1)) &&
					(!DejaLink.isPrivacyPasswordValid(true))) {
					m_checkMaskRecords.setChecked(!isChecked);
					
					long lMode = App.getPrefLong("privacyUnlockMode", -1);
					if (lMode == 0)
						showDialog(DIALOG_PASSWORD_VERIFY);

					else if (lMode == 1)
						showDialog(DIALOG_UNLOCK_PRIVACY);
						
					else if (lMode == 2)
						showPrivacyDialogBiometric();
					
				} else {
					// Mask and hide are mutually exclusive: checking one unchecks the other. That
					// nested false event changes nothing further.
					if (isChecked) {
						m_checkHideRecords.setChecked(false);
					}
				}
			}
		});
		
		m_checkHideRecords.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if ((!m_bLoading) && ((m_lOriginalHideRecords == 1) || (m_lOriginalMaskRecords == 1)) &&
					(!DejaLink.isPrivacyPasswordValid(true))) {
					m_checkHideRecords.setChecked(!isChecked);
			
					long lMode = App.getPrefLong("privacyUnlockMode", -1);
					if (lMode == 0)
						showDialog(DIALOG_PASSWORD_VERIFY);

					else if (lMode == 1)
						showDialog(DIALOG_UNLOCK_PRIVACY);
						
					else if (lMode == 2)
						showPrivacyDialogBiometric();
					
				} else {
					// Mirror of the mask rule: checking hide clears mask.
					if (isChecked) {
						m_checkMaskRecords.setChecked(false);
					}
				}
			}
		});
		
		m_checkSyncPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unlike mask and hide, turning sync on or off always needs a valid privacy
				// password, whatever the original values were.
				if ((!m_bLoading) && (!DejaLink.isPrivacyPasswordValid(true))) {
					m_checkSyncPrivate.setChecked(!isChecked);
					
					long lMode = App.getPrefLong("privacyUnlockMode", -1);
					if (lMode == 0)
						showDialog(DIALOG_PASSWORD_VERIFY);

					else if (lMode == 1)
						showDialog(DIALOG_UNLOCK_PRIVACY);
						
					else if (lMode == 2)
						showPrivacyDialogBiometric();
				}
			}
		});

		m_clickablePrivacyPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty or null "privatePassword" means no privacy lock, so the click offers to
				// create one. Otherwise the click starts removing the existing lock.
				String sPrivatePassword = App.getPrefStr("privatePassword", "");
				long lMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
				
				if ((sPrivatePassword == null) || (sPrivatePassword.equals(""))) {
					// A new password is being set, so no earlier removal may act on it.
					m_bChangingPassword = false;
					m_bRemovingBiometric = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.app_name);
					// The biometric wording and the neutral button are added together, only when
					// biometrics are supported. This keeps the message in line with the buttons
					// offered.
					if (isBiometicSupported())
						builder.setMessage(R.string.use_password_or_code_or_biometric);
					else
						builder.setMessage(R.string.use_password_or_code);
	    			
					builder.setPositiveButton(R.string.prompt_password, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Each choice stores its mode before opening its dialog. The mode is 0
							// for password, 1 for unlock code and 2 for biometric, the same values
							// the listeners branch on.
							App.setPrefLong(getContext(), "privacyUnlockMode", 0L);
							showDialog(DIALOG_PASSWORD_SET);
						}
					});
					builder.setNegativeButton(R.string.unlock_code, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							App.setPrefLong(getContext(), "privacyUnlockMode", 1L);
							showDialog(DIALOG_PRIVACY_CODE_SET);
						}
					});
					if (isBiometicSupported()) {
						builder.setNeutralButton(R.string.biometric, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								App.setPrefLong(getContext(), "privacyUnlockMode", 2L);
								showPrivacyDialogBiometric();
							}
						});
					}
					builder.show();
					
				} else {
					// For removal, mode 0 verifies the password and onPasswordVerified clears it
					// because m_bChangingPassword is true. Mode 1 uses the code-remove dialog,
					// which checks and clears the code itself, so the flag stays false. Mode 2
					// runs the biometric prompt in removal mode.
					m_bChangingPassword = (lMode != 1);
					if (lMode == 0)
						showDialog(DIALOG_PASSWORD_VERIFY);
					
					else if (lMode == 1)
						showDialog(DIALOG_PRIVACY_CODE_REMOVE);
					
					else if (lMode == 2) {
						m_bRemovingBiometric = true;
						showPrivacyDialogBiometric(true);
					}
				}
			}
		});
		
		// Option values are milliseconds, for example 300 * 1000 = 300000 for five minutes.
		m_spinnerTimeout.addOption(getString(R.string.time_option_1min),   60 * 1000);
		m_spinnerTimeout.addOption(getString(R.string.time_option_5min),  300 * 1000);
		m_spinnerTimeout.addOption(getString(R.string.time_option_10min), 10 * 60 * 1000);
		m_spinnerTimeout.addOption(getString(R.string.time_option_15min), 15 * 60 * 1000);
		m_spinnerTimeout.addOption(getString(R.string.time_option_30min), 30 * 60 * 1000);
		m_spinnerTimeout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				//Don't allow changing of the timeout unless the privacy password is validated.
				if (m_bPrivateTimeoutCheckPrivacy) {
					if (DejaLink.isPrivacyPasswordValid(true)) {
						// The accepted value becomes the new fallback for later reverts.
						m_lOriginalTimeout = m_spinnerTimeout.getSelectedItemLong();
					} else {
						// The flag is reset before reverting below. If setOption raises another
						// selection event, that event is taken as automatic and re-arms the check
						// instead of prompting twice.
						m_bPrivateTimeoutCheckPrivacy = false;
						long lMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
						
						if (lMode == 0)
							showDialog(DIALOG_PASSWORD_VERIFY);
							
						else if (lMode == 1)
							showDialog(DIALOG_UNLOCK_PRIVACY);
						
						else if (lMode == 2)
							showPrivacyDialogBiometric();
						
						m_spinnerTimeout.setOption(m_lOriginalTimeout);
					}
				} else {
					//First time select is automatic, don't check the password.
					m_bPrivateTimeoutCheckPrivacy = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
		});

		// The one-minute option exists only when "debugShowMore" is 1, and it is then listed
		// first.
		if (App.getPrefLong("debugShowMore", 0) == 1) {
			m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_1min),   60 * 1 * 1000);
		}
		
		// Values are milliseconds: 60 * 15 * 1000 = 900000, the same default loadSettings uses. 60
		// * 60 * 4 * 1000 = 14400000 is four hours.
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_15min),  60 * 15 * 1000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_1hour),  60 * 60 * 1000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_4hours), 60 * 60 * 4 * 1000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_hour_6),        60 * 60 * 6 * 1000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_hour_8),        60 * 60 * 8 * 1000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_hour_10),       60 * 60 * 10 * 1000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_12hours),60 * 60 * 12 * 1000);
		// The "infinite" choice is stored as the value -1 rather than a duration.
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_infinite),-1);

		if (App.DB != null) {
			// If App.DB is null, the encryption state stays false.
			m_bIsDatabaseEncrypted = App.DB.isEncrypted();
		}
		
		m_checkEncryptDatabase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//Sync type 1 is USB sync, which is not available with encryption
				if ((isChecked) && (App.getPrefLong("syncType", 8L) == 1L)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.usb_sync_not_available_with_encryption);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
	            			// OK sends the user to sync settings with the checkbox still checked,
	            			// while Cancel unchecks it. Unchecking gives false, which equals
	            			// m_bIsDatabaseEncrypted in that case, so no encryption flow starts.
	            			Intent intent = new Intent(getContext(), SyncSettingsActivity.class);
	            			startActivity(intent);
						}
					});
					builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							m_checkEncryptDatabase.setChecked(false);
						}
					});
					builder.show();
					
				} else if (m_bIsDatabaseEncrypted != isChecked) {
					//Only show dialog when it has changed.
					onEncryptDatabase();
				}
			}
		});

		m_checkAllowDBUnlockViaBiometrics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String sBiometricCode = App.getLocalSetting(getContext(), "encryptionBiometricCode", null);
				// True when a non-empty "encryptionBiometricCode" is stored. Only a click that
				// disagrees with it acts, so loadSettings restoring the stored state does nothing.
				boolean bDatabaseEncrypted = ((sBiometricCode != null) && (sBiometricCode.length() > 0));
				
				if (bDatabaseEncrypted != isChecked)
					onAllowDBUnlockViaBiometrics(isChecked);
			}
		});
		
		// These are read only here and are not updated by saveSettings.
		m_lOriginalMaskRecords = App.getPrefLong("maskPrivate", 0);
		m_lOriginalHideRecords = App.getPrefLong("hidePrivate", 0);

		if (App.isBlackBerry(getContext())) {
			// The whole encryption section is hidden when that App check returns true.
			findViewById(R.id.LinearLayoutEncryption).setVisibility(View.GONE);
		}
    }

	@Override
    protected void saveSettings() {
		super.saveSettings();
    	// When App.DB is null, only the superclass save runs and nothing here is written.
    	if (App.DB == null)
    		return;
    	
    	App.DB.beginTransaction("PrivateOptionsActivity.saveSettings()");

        // Checkboxes are stored as 1 or 0, the values loadSettings and the listeners compare
        // against.
        App.setPrefLong("maskPrivate", m_checkMaskRecords.isChecked() ? 1:0);
        App.setPrefLong("hidePrivate", m_checkHideRecords.isChecked() ? 1:0);
        App.setPrefLong("syncPrivate", m_checkSyncPrivate.isChecked() ? 1:0);
        App.setPrefLong("privateTimeout", m_spinnerTimeout.getSelectedItemLong());
        App.setPrefLong("encryptionTimeout", m_spEncryptionTimeout.getSelectedItemLong());
 
        App.DB.endTransaction();
        // Runs after endTransaction, so the prefs written above are committed before the widgets
        // refresh.
        App.DB.checkCommitPrefs(true);

        WidgetHelper.updateWidgets(getContext());
    }
    
	@Override
    protected void loadSettings() {
    	super.loadSettings();
    	if (App.DB == null)
    		return;

    	// Must be set before any setChecked below, or the mask, hide and sync listeners would
    	// demand the privacy password during loading.
    	m_bLoading = true;

    	m_checkMaskRecords.setChecked(App.getPrefLong("maskPrivate", 0)==1);
    	m_checkHideRecords.setChecked(App.getPrefLong("hidePrivate", 0)==1);
    	// Sync of private records defaults to on (1) when no preference exists, unlike mask and
    	// hide.
    	m_checkSyncPrivate.setChecked(App.getPrefLong("syncPrivate", 1)==1);
    	m_checkEncryptDatabase.setChecked(App.DB.isEncrypted());
    	m_spEncryptionTimeout.setOption(App.getPrefLong("encryptionTimeout", 900000L));
    	
    	updateSetPasswordButton();

    	// The default, 1000 * 60 * 5 = 300000, matches the five-minute option.
    	long lTimeout = App.getPrefLong("privateTimeout", 1000 * 60 * 5);
        m_spinnerTimeout.setOption(lTimeout);
        // Keeps the revert target in line with what was just loaded.
        m_lOriginalTimeout = lTimeout;
        
        String sBiometricCode = App.getLocalSetting(getContext(), "encryptionBiometricCode", null);
        // The biometric checkbox is usable only while App.DB reports encryption. Its checked state
        // reflects whether a code is stored.
        m_checkAllowDBUnlockViaBiometrics.setEnabled(App.DB.isEncrypted());
        m_checkAllowDBUnlockViaBiometrics.setChecked((sBiometricCode != null) && (sBiometricCode.length() > 0));
        
        m_bLoading = false;
	}
	
	@Override
	protected void onPasswordVerified() {
		super.onPasswordVerified();
		// Only true when verification started from the privacy-password click. Clearing the
		// password removes the lock. A biometric mode (2) falls back to 1.
		if (m_bChangingPassword) {
			App.setPrefStr("privatePassword", "");
			updateSetPasswordButton();
			m_bChangingPassword = false;
			if (App.getPrefLong("privacyUnlockMode") == 2) {
				App.setPrefLong("privacyUnlockMode", 1);
			}
		}
	}
	
	@Override
	protected void onPasswordCanceled() {
		// Without this reset, a later unrelated verification would clear the password.
		m_bChangingPassword = false;
	}
	
	@Override
	protected void onPasswordFailed(String sPassword) {
		super.onPasswordFailed(sPassword);

		long lMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
		
	    // Only unlock-code mode records failures. The characters at index 0 and 2 must each be a
	    // single digit, or parseInt throws. For example, '2' and '1' give 2 + 1 * 3 + 1 = 6, so
	    // "6" is appended to m_sPrivacyCodeText.
	    if (lMode == 1) {
             int iFirst = Integer.parseInt("" + sPassword.charAt(0));
             int iMiddle = Integer.parseInt("" + sPassword.charAt(2));

             if (m_sPrivacyCodeText == null)
            	 m_sPrivacyCodeText = "";
             m_sPrivacyCodeText = m_sPrivacyCodeText + Integer.toString(iFirst + (iMiddle * 3) + 1); 
	    }
	}
	
	/*
	 * Update the button that uses the Set Password button based on a password existing.
	 */
	protected void updateSetPasswordButton() {
		// A null or empty stored password shows "disabled", and anything else shows "enabled".
		// This includes the "biometric" marker.
		String sPrivatePassword = App.getPrefStr("privatePassword", "");
		if ((sPrivatePassword != null) && (sPrivatePassword.length() > 0))
			m_clickablePrivacyPassword.setDescription(getString(R.string.enabled));
		else
			m_clickablePrivacyPassword.setDescription(getString(R.string.disabled));
	}
	
	/**
	 * Confirmation step: only OK proceeds to onLostPasswordProcess, and Cancel does nothing.
	 */
	protected void onLostPassword() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.lost_password);
		builder.setMessage(R.string.prompt_lost_password);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onLostPasswordProcess();
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}
	
	protected void onLostPasswordProcess() {
		// Deletes every contact, event, task and memo whose private column is "1", then clears the
		// password. The private data is removed for good rather than unlocked.
		String [] sFilter = new String[1];
		sFilter[0] = "1";
		App.DB.delete(ClxContacts.CONTENT_URI, "private=?", sFilter);
		App.DB.delete(Events.CONTENT_URI, "private=?", sFilter);
		App.DB.delete(Tasks.CONTENT_URI, "private=?", sFilter);
		App.DB.delete(Memos.CONTENT_URI, "private=?", sFilter);
    	
		App.setPrefStr("privatePassword", "");

		updateSetPasswordButton();
	}
	
	protected void onEncryptDatabase() {
		// The direction comes from App.DB's current state, not from the checkbox value.
		boolean bEncrypt = !App.DB.isEncrypted();
		
    	Log.d(TAG, "onEncryptDatabase() (bEncrypt = " + bEncrypt + ")");

		if (bEncrypt) {
			// Encrypting shows a warning first. OK leads to the password or unlock-code choice,
			// recorded as "encryptionUnlockMode" 0 or 1. Cancel puts the checkbox back to the
			// known state.
			showGenericUrlMessage(getContext().getString(R.string.encrypt_warning),
					              null,
					              getContext().getString(R.string.more_info_click_here),
					              "http://www.syncvendor.example",
					              getContext().getString(R.string.ok),
					              new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							    			builder.setTitle(R.string.app_name);
						    				builder.setMessage(R.string.use_password_or_code);
							    			
						    				builder.setPositiveButton(R.string.prompt_password, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													App.setLocalSetting(getContext(), "encryptionUnlockMode", 0L);
													showDialog(DIALOG_ENCRYPTION_PASSWORD_SET);
												}
											});
						    				builder.setNegativeButton(R.string.unlock_code, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													App.setLocalSetting(getContext(), "encryptionUnlockMode", 1L);
													showDialog(DIALOG_ENCRYPTION_UNLOCKCODE_SET);
												}
											});
						    				builder.show();
										}
									},
					              getContext().getString(R.string.Cancel),
					              new View.OnClickListener() {
										@Override
										public void onClick(View v) {
							    			m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);
										}
				    	          });

		} else {
			String sPrivatePassword = App.getLocalSetting(getContext(), "encryptionBiometricCode", null);
			long lMode = App.getLocalSetting(getContext(), "encryptionUnlockMode", -1L);
			
			// A stored biometric code takes precedence over the unlock mode when decrypting. With
			// no code and a mode other than 0 or 1, no dialog opens.
			if ((sPrivatePassword != null) && (sPrivatePassword.length() > 0)) {
				m_bRemovingBiometricDB = true;
				showDBUnlockBiometric();
			} else if (lMode == 0) {
				showDialog(DIALOG_ENCRYPTION_PASSWORD_REMOVE);
			} else if (lMode == 1) {
				showDialog(DIALOG_ENCRYPTION_UNLOCKCODE_REMOVE);
			}
		}
	}
	
	protected void onEncryptDatabaseConfirmed(String sPassword) {
    	Log.d(TAG, "onEncryptDatabaseConfirmed()");
    	
		// Recomputed here because the worker thread below needs a fixed direction.
		boolean bEncrypt = !App.DB.isEncrypted();

		String sProgress = bEncrypt ? getString(R.string.encrypting_progress) : getString(R.string.decrypting_progress);
		
		// Reset before each run so a previous cancel does not leak into this one.
		m_bEncryptionCanceled = false;
		
		final String    sProgressMessage = sProgress;
		final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
			// Set from the progress dialog's cancel button and returned from onProgress as
			// !m_bCancel. It is true once the user cancels.
			protected boolean m_bCancel = false;
			
			@Override
			public boolean onProgress(String sMessage, final int iPercent, int iCurrent, int iMax) {
		    	Log.d(TAG, "Percent: " + iPercent);

		    	// UI work is posted to m_handler rather than done here, because this callback may
		    	// be called off the UI thread. The first call creates the progress dialog, and
		    	// later calls update it.
		    	m_handler.post(new Runnable() {
					@Override
					public void run() {
						if (m_bCancel)
							return;
						
						if (!isProgressVisible()) {
							showGenericProgress(sProgressMessage, iPercent, new BaseActivity.ProgressCancelCallback() {
					    		@Override
					    		public void onCancel() {
					    			m_bCancel = true;
					    		}
					    	});
							
						} else {
							updateGenericProgress(sProgressMessage, iPercent);
						}
					}
				});
		    	
				return !m_bCancel;
			}

			@Override
			public void onComplete() {
				m_handler.post(new Runnable() {
					@Override
					public void run() {
				    	dismissGenericProgress();					
					}
				});
				
				// Recorded here so the result runnable posted after encryptDecryptDatabase returns
				// can pass it to onEncryptDecryptComplete.
				m_bEncryptionCanceled = m_bCancel;
			}
		};
		
		ClSqlDatabase.loadEncryptionLibs(getContext());
		
		new Thread() {
	        public void run() {
	        	// App.DB is closed before the conversion. onEncryptDecryptComplete reopens it with
	        	// the same password through App.DB.onCreate.
	        	App.DB.close();

	        	// The third argument is !bEncrypt, so it is true when decrypting.
	        	final boolean bResult = ClSqlDatabase.encryptDecryptDatabase(getContext(), sPassword, !bEncrypt, callback);

	    		m_handler.post(new Runnable() {
					@Override
					public void run() {
						onEncryptDecryptComplete(sPassword, bResult, bEncrypt, m_bEncryptionCanceled);
					}
				});	    		
	        }
		}.start();
		
		//We are now waiting on callback to call onEncryptDecryptComplete()
	}
	
	protected void onEncryptDecryptComplete(String sPassword, boolean bResult, boolean bEncrypt, boolean bCanceled) {
		if (bResult) {
	    	Log.d(TAG, "onEncryptDatabaseConfirmed() Successful (bEncrypt = " + bEncrypt + ")");

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			if (bEncrypt)
				builder.setMessage(R.string.encrypt_successful);
			else
				builder.setMessage(R.string.decrypt_successful);
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
			
			// Updated before the final setChecked below, so the encrypt listener sees no change
			// and does not start another round.
			m_bIsDatabaseEncrypted = bEncrypt;
			
		} else if (bCanceled) {
			// Canceled and failed runs both restore the checkbox to the last known state. Only a
			// failure shows a message.
			m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);

		} else {
			m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);
	    	Log.d(TAG, "onEncryptDatabaseConfirmed() Failed (bEncrypt = " + bEncrypt + ")");

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			// A failed decrypt is reported as a wrong password, because the remove dialogs pass
			// the entry on unchecked.
			if (bEncrypt)
				builder.setMessage(R.string.encryption_failed);
			else
				builder.setMessage(R.string.encrypt_invalid_password);
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
		}
		
		//Reopen the database.
		App.DB.onCreate(sPassword);
		
		// The alarm is set only after a successful run that left App.DB open and valid.
		if ((bResult) && (App.DB != null) && (App.DB.mOpenValidDb)) {
			App.DB.setNextAlarm();
		}
		
		//USB sync (1) isn't available with encryption, switch the sync type to 3.
		if ((App.DB.mOpenValidDb) && (bEncrypt) && (App.getPrefLong("syncType", 8L) == 1L)) {
			App.setPrefLong("syncType", 3L);
		}
		
		//If decrypted then clear the stored biometric code.
		if (!App.DB.isEncrypted()) {
			App.setLocalSetting(getContext(), "encryptionBiometricCode", null);
			m_checkAllowDBUnlockViaBiometrics.setChecked(false);
		}
		
		//The biometric checkbox is only enabled for an encrypted database.
		m_checkAllowDBUnlockViaBiometrics.setEnabled(App.DB.isEncrypted());
		// Final sync of the checkbox to App.DB's actual state after reopening.
		m_checkEncryptDatabase.setChecked(App.DB.isEncrypted());
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids not handled here keep whatever the superclass created. Android calls this once per
		// id and reuses the dialog, so per-show resets belong in onPrepareDialog.
		Dialog dialog = super.onCreateDialog(id);

		switch (id) {
    		case DIALOG_PASSWORD_SET: {
				dialog = new PasswordDialog(getContext(), true);
    			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						PasswordDialog passwordDialog = (PasswordDialog)dialog;
						// A dismiss that is not a cancel stores the password only when the
						// dialog's verification passed. Otherwise it shows a toast and stores
						// nothing.
						if (!passwordDialog.m_bCanceled) {
							if (passwordDialog.m_bVerifyResult) {
								App.setPrefStr("privatePassword", passwordDialog.m_sPassword);
								updateSetPasswordButton();
							} else
								Toast.makeText(PrivateOptionsActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
						}
						
					}
				});
    			break;
    		}
    		
    		case DIALOG_PRIVACY_CODE_SET: {
    	    	 dialog = new UnlockDialog(getContext());
    	    	 ((UnlockDialog)dialog).setUnlockTitle(getContext().getString(R.string.unlock_private_records));
    	    	 ((UnlockDialog)dialog).setTextLine1(null);
    	    	 ((UnlockDialog)dialog).setVerifyTwice(true);
    	    	 ((UnlockDialog)dialog).setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener() {
					@Override
					public void onCancel() {
					}

					@Override
					public boolean onVerify(UnlockControl.Point[] points) {
						// The entered points are saved in their string form from
						// UnlockPointsToString. Returning true accepts the entry.
						App.setPrefStr("privatePassword", UnlockPointsToString(points));
						updateSetPasswordButton();
						return true;
					}
				});
         	    break;
    		}
    		
    		case DIALOG_PRIVACY_CODE_REMOVE: {
   	    	 	dialog = new UnlockDialog(getContext());
   	    	 	((UnlockDialog)dialog).setUnlockTitle(getContext().getString(R.string.unlock_private_records));
   	    	 	((UnlockDialog)dialog).setTextLine1(null);
   	    	 	((UnlockDialog)dialog).setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener() {
					@Override
					public void onCancel() {
					}

					@Override
					public boolean onVerify(UnlockControl.Point[] points) {
						String sPrivatePassword = App.getPrefStr("privatePassword", "");
						String sPass = UnlockPointsToString(points);
						
						// The entry matches when its string form equals the stored password. A
						// mismatch is recorded through onPasswordFailed, and false is returned to
						// the dialog.
						if (sPrivatePassword.equals(sPass)) {
							App.setPrefStr("privatePassword", "");
							updateSetPasswordButton();
							Toast.makeText(getContext(), getString(R.string.private_code_removed), Toast.LENGTH_SHORT).show();
							return true;
						} else {
			    			onPasswordFailed(sPass);
			    			return false;
						}
					}
				});

   	    	 	break;
    		}
    		
    		case DIALOG_ENCRYPTION_PASSWORD_SET: {
				dialog = new PasswordDialog(getContext(), true);
				PasswordDialog passwordDialog = (PasswordDialog)dialog;
				// An encryption password needs at least six characters.
				passwordDialog.setMinLength(6);
				
    			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PasswordDialog passwordDialog = (PasswordDialog)dialog;
						if (!passwordDialog.m_bCanceled) {
							if (passwordDialog.m_bVerifyResult)
								onEncryptDatabaseConfirmed(passwordDialog.m_sPassword);
							else
								Toast.makeText(getContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();
							
						} else {
							// Cancel while encrypting unchecks the box, because the previous state
							// was unencrypted.
							m_checkEncryptDatabase.setChecked(false);
						}						
					}
				});
    			break;
    		}
    		
    		case DIALOG_ENCRYPTION_PASSWORD_REMOVE: {
    			dialog = new PasswordDialog(getContext(), false);
    			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PasswordDialog passwordDialog = (PasswordDialog)dialog;
						if (!passwordDialog.m_bCanceled) {
							// The entered password is used as is. A wrong one shows up as the
							// failure branch of onEncryptDecryptComplete.
							onEncryptDatabaseConfirmed(passwordDialog.m_sPassword);
							
						} else {
							m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);
						}
					}
				});
    			
    			break;
    		}
    		
    		case DIALOG_ENCRYPTION_UNLOCKCODE_SET: {
	    	    dialog = new UnlockDialog(getContext());
	    	    ((UnlockDialog)dialog).setUnlockTitle(getContext().getString(R.string.database_unlock));
	    	    ((UnlockDialog)dialog).setTextLine1(null);
	    	    ((UnlockDialog)dialog).setVerifyTwice(true);
	    	    ((UnlockDialog)dialog).setMinPoints(6, getContext().getString(R.string.encryption_unlockcode_min_length));
	    	    ((UnlockDialog)dialog).setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener() {
					@Override
					public void onCancel() {
						m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);
					}

					@Override
					public boolean onVerify(UnlockControl.Point[] points) {
						onEncryptDatabaseConfirmed(UnlockPointsToString(points));
				    	return true;
					}
				});
	    	    
    	    	break;
    		}
    		
    		case DIALOG_ENCRYPTION_UNLOCKCODE_REMOVE: {
	    	    dialog = new UnlockDialog(getContext());
	    	    ((UnlockDialog)dialog).setUnlockTitle(getContext().getString(R.string.database_unlock));
	    	    ((UnlockDialog)dialog).setTextLine1(null);
	    	    ((UnlockDialog)dialog).setVerifyTwice(false);
	    	    ((UnlockDialog)dialog).setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener() {
					@Override
					public void onCancel() {
						m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);
					}

					@Override
					public boolean onVerify(UnlockControl.Point[] points) {
						onEncryptDatabaseConfirmed(UnlockPointsToString(points));
				    	return true;
					}
				});
	    	    
	    	    break;
    		}
		}
		
		return dialog;
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialogs are reused between shows, so the first text line is cleared each time one of the
		// four unlock dialogs appears.
		switch (id) {
			case DIALOG_PRIVACY_CODE_SET: {
				((UnlockDialog)dialog).setTextLine1(null);
				break;
			}
			case DIALOG_PRIVACY_CODE_REMOVE: {
				((UnlockDialog)dialog).setTextLine1(null);
				break;
			}
			case DIALOG_ENCRYPTION_UNLOCKCODE_SET: {
				((UnlockDialog)dialog).setTextLine1(null);
				break;
			}
			case DIALOG_ENCRYPTION_UNLOCKCODE_REMOVE: {
				((UnlockDialog)dialog).setTextLine1(null);
				break;
			}
		}
		
	}
    
	@Override
	protected void onBiometricPrivacySuccess() {
		super.onBiometricPrivacySuccess();
		
		// In removal mode the lock is dropped and the mode reset to 1. Otherwise the literal
		// "biometric" is stored so the password counts as set.
		if (m_bRemovingBiometric) {
			m_bRemovingBiometric = false;
			App.setPrefLong("privacyUnlockMode", 1);
			App.setPrefStr("privatePassword", "");
		} else {
			App.setPrefStr("privatePassword", "biometric");
		}
		updateSetPasswordButton();
	}
	
	private void onAllowDBUnlockViaBiometrics(boolean bAllow) {
    	Log.d(TAG, "onAllowDBUnlockViaBiometrics(" + bAllow + ")");
		// Enabling hands the current encryption password to showDBUnlockBiometric. Disabling just
		// deletes the stored code.
		if (bAllow) {
			showDBUnlockBiometric(App.DB.m_sEncryptionPassword);
		} else {
			App.setLocalSetting(getContext(), "encryptionBiometricCode", null);
		}
	}
	
	@Override
	protected void onBiometricDBSuccess() {
		super.onBiometricDBSuccess();
		
		if (m_bRemovingBiometricDB) {
			//Here we just switched back to a manual password.
			//The database is now already open.
			App.setLocalSetting(getContext(), "encryptionBiometricCode", null);
			m_bRemovingBiometricDB = false;
			// The flag is cleared first, then decryption runs with the password App.DB already
			// holds.
			onEncryptDatabaseConfirmed(App.DB.m_sEncryptionPassword);
		}
	}
	
	@Override
	protected boolean onAttemptToOpenEncryptedDB(String sCode) {
		if (m_bRemovingBiometricDB) {
			//Here the database was already open,
			//there is no need to open it again, it
			//is already open.
			return true;
		}
		
		// Outside the removal path, the superclass decides how the code opens App.DB.
		return super.onAttemptToOpenEncryptedDB(sCode);
	}
}
