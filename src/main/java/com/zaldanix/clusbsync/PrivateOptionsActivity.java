package com.zaldanix.clusbsync;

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

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;

/**
 * Settings screen for private records, the privacy password and database encryption.
 */
public class PrivateOptionsActivity extends BaseOptionsActivity
{
    // Constants
    public static final String TAG = "PrivateOptionsActivity"; 

    // Class variables
    protected SettingsCheckBox m_checkMaskRecords = null;
    protected SettingsCheckBox m_checkHideRecords = null;
    protected SettingsCheckBox m_checkSyncPrivate = null;
    protected SettingsCheckBox m_checkEncryptDatabase = null;
    protected SettingsSpinner  m_spinnerTimeout = null;
    protected SettingsSpinner  m_spEncryptionTimeout = null;
    protected SettingsClickable m_clickablePrivacyPassword = null;

    // Dialog constants
    protected final int DIALOG_PASSWORD_SET = 1;
    protected final int DIALOG_PRIVACY_CODE_SET = 2;
    protected final int DIALOG_PRIVACY_CODE_REMOVE = 3;
    public static final int DIALOG_ENCRYPTION_PASSWORD_SET = 500;
    public static final int DIALOG_ENCRYPTION_PASSWORD_REMOVE = 501;
    public static final int DIALOG_ENCRYPTION_UNLOCKCODE_SET = 502;
    public static final int DIALOG_ENCRYPTION_UNLOCKCODE_REMOVE = 503;

    protected long m_lOriginalMaskRecords = 0;
    protected long m_lOriginalHideRecords = 0;
    protected long m_lOriginalTimeout = 0;

    protected boolean m_bChangingPassword = false;
    
    protected boolean m_bLoading = false;
    
    protected boolean m_bPrivateTimeoutCheckPrivacy = false;
    
    protected boolean m_bIsDatabaseEncrypted = false;
    protected boolean m_bEncryptionCanceled = false;
    
    protected String m_sPrivacyCodeText = null;
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.private_options);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 39);
		
		m_checkMaskRecords = (SettingsCheckBox)findViewById(R.id.CheckBoxMaskRecords);
		m_checkHideRecords = (SettingsCheckBox)findViewById(R.id.CheckBoxHideRecords);
		m_checkSyncPrivate = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncPrivate);
		m_checkEncryptDatabase = (SettingsCheckBox)findViewById(R.id.CheckBoxEncryptDatabase);
		m_spinnerTimeout = (SettingsSpinner)findViewById(R.id.SpinnerTimeout);
		m_spEncryptionTimeout = (SettingsSpinner)findViewById(R.id.SettingsSpinnerEncryptTimeout);
		m_clickablePrivacyPassword = (SettingsClickable)findViewById(R.id.SettingsClickablePrivacyPassword);
		
		// Changing Mask Records requires the privacy password when masking or hiding was
		// already on. Mask and hide records are mutually exclusive.
		m_checkMaskRecords.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if ((m_bLoading == false) &&
				    ((m_lOriginalMaskRecords == 1) || (m_lOriginalHideRecords == 1)) &&
				    (DejaLink.isPrivacyPasswordValid(true) == false))
				{
					m_checkMaskRecords.setChecked(!isChecked);
					if (App.getPrefLong("privacyUnlockMode", -1) == 0)
						showDialog(5889002);
					else
						showDialog(5889014);
				}				
				else
				{
					if (isChecked)
						m_checkHideRecords.setChecked(false);
				}
			}
		});
		// Changing Hide Records requires the privacy password when masking or hiding was
		// already on. Mask and hide records are mutually exclusive.
		m_checkHideRecords.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if ((m_bLoading == false) &&
				    ((m_lOriginalHideRecords == 1) || (m_lOriginalMaskRecords == 1)) &&
				    (DejaLink.isPrivacyPasswordValid(true) == false))
				{
					m_checkHideRecords.setChecked(!isChecked);
					if (App.getPrefLong("privacyUnlockMode", -1) == 0)
						showDialog(5889002);
					else
						showDialog(5889014);
				}
				else
				{
					if (isChecked)
						m_checkMaskRecords.setChecked(false);
				}
			}
		});
		// Changing Sync Private Records requires the privacy password
		m_checkSyncPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if ((m_bLoading == false) &&
			    	(DejaLink.isPrivacyPasswordValid(true) == false))
				{
					m_checkSyncPrivate.setChecked(!isChecked);
					if (App.getPrefLong("privacyUnlockMode", -1) == 0)
						showDialog(5889002);
					else
						showDialog(5889014);
				}				
			}
		});

		m_clickablePrivacyPassword.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Get the current password
				String sPassword = App.getPrefStr("privatePassword", "");
				long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1); // -1 No password, 0 Use Password, 1 Use Unlock Code				
				
				// Only prompt to remove if already set
				if ((sPassword != null) && (sPassword.equals("") == false))
				{
					m_bChangingPassword = true;
					
					if (lPrivacyUnlockMode == 0)
						showDialog(5889002);
					else
						showDialog(DIALOG_PRIVACY_CODE_REMOVE);
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.use_password_or_code);
					builder.setPositiveButton(R.string.prompt_password, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							App.setPrefLong(getContext(), "privacyUnlockMode", 0); //-1 No password, 0 Use Password, 1 Use Unlock Code
							showDialog(DIALOG_PASSWORD_SET);
						}
					});
					builder.setNegativeButton(R.string.unlock_code, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							App.setPrefLong(getContext(), "privacyUnlockMode", 1); //-1 No password, 0 Use Password, 1 Use Unlock Code
							showDialog(DIALOG_PRIVACY_CODE_SET);
						}
					});
					builder.show();
				}
			}
		});
		
		// Create the spinners to hold the timeout of the application
		m_spinnerTimeout.addOption(getString(R.string.time_option_1min), 60000);
		m_spinnerTimeout.addOption(getString(R.string.time_option_5min), 300000);
		m_spinnerTimeout.addOption(getString(R.string.time_option_10min), 600000);
		m_spinnerTimeout.addOption(getString(R.string.time_option_15min), 900000);
		m_spinnerTimeout.addOption(getString(R.string.time_option_30min), 1800000);
		
		m_spinnerTimeout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The first selection event is skipped so that setting up the spinner does not
				// prompt for the password; m_bPrivateTimeoutCheckPrivacy turns the check on afterwards.
				if (m_bPrivateTimeoutCheckPrivacy)
				{
					// Changing the timeout requires the privacy password
					if (DejaLink.isPrivacyPasswordValid(true))
					{
						m_lOriginalTimeout = m_spinnerTimeout.getSelectedItemLong();
					}
					else
					{
						// Reset it back
						m_bPrivateTimeoutCheckPrivacy = false;
						if (App.getPrefLong(getContext(), "privacyUnlockMode", -1) == 0)
							showDialog(5889002);
						else
							showDialog(5889014);
						m_spinnerTimeout.setOption(m_lOriginalTimeout);
					}
				}
				else
				{
					// Not ready yet so do not check the value
					m_bPrivateTimeoutCheckPrivacy = true;
				}
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		if (App.getPrefLong("debugShowMore", 0) == 1)
			m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_1min), 60000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_15min), 15 * 60000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_1hour), 60 * 60000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_4hours), 4 * 60 * 60000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_hour_6), 6 * 60 * 60000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_hour_8), 8 * 60 * 60000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_hour_10), 10 * 60 * 60000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_12hours), 12 * 60 * 60000);
		m_spEncryptionTimeout.addOption(getContext().getString(R.string.time_option_infinite), -1);
		
		// Remember whether the database is encrypted when the screen opens
		if (App.DB != null)
			m_bIsDatabaseEncrypted = App.DB.isEncrypted();
		
		// Handle start and stop of encryption of the database
		m_checkEncryptDatabase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (isChecked && (App.getPrefLong("syncType", 8L) == 1L))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.usb_sync_not_available_with_encryption);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{					
						    Intent intent = new Intent(getContext(), SyncSettingsActivity.class);
						    startActivity(intent);
						}
					});
					builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							m_checkEncryptDatabase.setChecked(false);
						}
					});
					builder.show();
				}
				else
				{
					if (m_bIsDatabaseEncrypted != isChecked) 
					{
						onEncryptDatabase();
					}
				}
			}			
		});
		
		// Read the mask and hide records checkbox values before they can change
		m_lOriginalMaskRecords = App.getPrefLong("maskPrivate", 0);
		m_lOriginalHideRecords = App.getPrefLong("hidePrivate", 0);
		
		// Encryption options are hidden on BlackBerry
		if (App.isBlackBerry(getContext()))
		{
			findViewById(R.id.LinearLayoutEncryption).setVisibility(View.GONE);
		}
	}	
		
	/**
	 * Save the user interface property settings to the app profile
	 */
	@Override
	protected void saveSettings()
	{
		super.saveSettings();

		if (App.DB == null)
			return;
		
		App.DB.beginTransaction("PrivateOptionsActivity.saveSettings()");
				
		// Save the remaining text boxes to the app profile
		App.setPrefLong("maskPrivate", ((m_checkMaskRecords.isChecked() ? 1 : 0)));
		App.setPrefLong("hidePrivate", ((m_checkHideRecords.isChecked() ? 1 : 0)));
		App.setPrefLong("syncPrivate", ((m_checkSyncPrivate.isChecked() ? 1 : 0)));
		App.setPrefLong("privateTimeout", m_spinnerTimeout.getSelectedItemLong());
		App.setPrefLong("encryptionTimeout", m_spEncryptionTimeout.getSelectedItemLong());
		
		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
		
		WidgetHelper.updateWidgets(getContext());
	}
	
	/**
	 * Load the user interface property settings from the app profile
	 */
	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		
		if (App.DB == null)
			return;

		m_bLoading = true;
		
		// Load the remaining text boxes from the app profile
		m_checkMaskRecords.setChecked((App.getPrefLong("maskPrivate", 0) == 1));
		m_checkHideRecords.setChecked((App.getPrefLong("hidePrivate", 0) == 1));
		m_checkSyncPrivate.setChecked(App.getPrefLong("syncPrivate", 1) == 1);
		m_checkEncryptDatabase.setChecked(App.DB.isEncrypted());

		m_spEncryptionTimeout.setOption(App.getPrefLong("encryptionTimeout", 15 * 60 * 1000));
		
		updateSetPasswordButton();
		
		long privateTimeout = App.getPrefLong("privateTimeout", 5 * 60 * 1000);
		
		m_spinnerTimeout.setOption(privateTimeout);
		m_lOriginalTimeout = privateTimeout;
		
		m_bLoading = false;
	}
	
	@Override
	protected void onPasswordVerified()
	{
		super.onPasswordVerified();
		
		// Things to do if we are changing the password
		if (m_bChangingPassword)
		{
			App.setPrefStr("privatePassword", "");
			updateSetPasswordButton();
			m_bChangingPassword = false;
		}
	}
	
	@Override
	protected void onPasswordCanceled()
	{
		// Things to do if we are changing the password
		if (m_bChangingPassword)
		{
			// Do not change password
			m_bChangingPassword = false;
		}
	}
	
	/**
	 * Called when a password attempt fails.
	 * @param sEntered
	 */
	@Override
	protected void onPasswordFailed(String sEntered)
	{
		super.onPasswordFailed(sEntered);

		long lPrivacyMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);  // -1 No password, 0 Use Password, 1 Use Unlock Code
		
		if (lPrivacyMode == 1) // unlock code
		{
			int iSecondPoint = Integer.parseInt("" + sEntered.charAt(0));
			int iThirdPoint = Integer.parseInt("" + sEntered.charAt(2));
			
			// Accumulate a value for each failed attempt
			if (m_sPrivacyCodeText == null)
				m_sPrivacyCodeText = "";
			m_sPrivacyCodeText += Integer.toString(iSecondPoint + (iThirdPoint * 3) + 1);
		}
	}
	
	protected void updateSetPasswordButton()
	{
		String sPassword = App.getPrefStr("privatePassword", "");
		 if ((sPassword != null) && (sPassword.length() > 0))
			 m_clickablePrivacyPassword.setDescription(getString(R.string.enabled));
		 else
			 m_clickablePrivacyPassword.setDescription(getString(R.string.disabled));
	}
	
	/**
	 * Asks the user to confirm the lost password reset.
	 */
	protected void onLostPassword()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.lost_password);
		builder.setMessage(R.string.prompt_lost_password);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{				
				onLostPasswordProcess();
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
		builder.show();				
	}
	
	/**
	 * Called if the user presses the Ok button in the Lost Password dialog. Deletes all private
	 * records and clears the privacy password.
	 */
	protected void onLostPasswordProcess()
	{
		String [] args = new String[1];
		args[0] = "1";

		// Delete all the records that are private
		App.DB.delete(ClxContacts.CONTENT_URI, "private=?", args);
		App.DB.delete(Events.CONTENT_URI, "private=?", args);
		App.DB.delete(Tasks.CONTENT_URI, "private=?", args);
		App.DB.delete(Memos.CONTENT_URI, "private=?", args);
		App.setPrefStr("privatePassword", "");
		updateSetPasswordButton();
	}
	
	/**
	 * This function should be called if the user checks or unchecks the Encrypt Database
	 * checkbox. It prompts to get the password and then start encryption process.
	 */
	protected void onEncryptDatabase()
	{
		boolean bEncrypt = !App.DB.isEncrypted();

    	Log.d(TAG,"onEncryptDatabase() (bEncrypt = " + bEncrypt + ")");
		
		// Warn the user before encrypting. If the user continues then ask for a password or unlock code.
		if (bEncrypt)
		{		
			showGenericUrlMessage(getContext().getString(R.string.encrypt_warning),
			                      null, getContext().getString(R.string.more_info_click_here), "http://www.vendor.example", 
			                      getContext().getString(R.string.ok), new View.OnClickListener()
																{
																	public void onClick(View v) 
																	{
																		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
																		builder.setTitle(R.string.app_name);
																		builder.setMessage(R.string.use_password_or_code);
																		builder.setPositiveButton(R.string.prompt_password, new DialogInterface.OnClickListener() 
																		{
																			public void onClick(DialogInterface dialog, int whichButton) 
																			{
																				App.setLocalSetting(getContext(), "encryptionUnlockMode", 0); //-1 No password, 0 Use Password, 1 Use Unlock Code
																				showDialog(500);
																			}
																		});
																		builder.setNegativeButton(R.string.unlock_code, new DialogInterface.OnClickListener() 
																		{
																			public void onClick(DialogInterface dialog, int whichButton) 
																			{
																				App.setLocalSetting(getContext(), "encryptionUnlockMode", 1); //-1 No password, 0 Use Password, 1 Use Unlock Code
																				showDialog(502);
																			}
																		});
																		builder.show();
																		
																	}
																},
			                      getContext().getString(R.string.Cancel), new View.OnClickListener()
			                      													 {
			                                                               		  public void onClick(View v) { m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted); }
			                      													 });
		}
		else 
		{
			long lEncryptionUnlockMode = App.getLocalSetting(getContext(), "encryptionUnlockMode", -1);  // -1 No password, 0 Use Password, 1 Use Unlock Code
			if (lEncryptionUnlockMode == 0) // password
	    		showDialog(DIALOG_ENCRYPTION_PASSWORD_REMOVE);
			else if (lEncryptionUnlockMode == 1) // unlock code
	    		showDialog(DIALOG_ENCRYPTION_UNLOCKCODE_REMOVE);
			
		}
	}
	
	/**
	 * Called if the user enters the password to encrypt or decrypt the database and presses Ok.
	 * @param sPassword
	 */
	protected void onEncryptDatabaseConfirmed(final String sPassword)
	{
    	Log.d(TAG,"onEncryptDatabaseConfirmed()");

		final boolean bEncrypt = !App.DB.isEncrypted();
		String sMessage;
		
		if (bEncrypt)
			sMessage = getString(R.string.encrypting_progress);
		else
			sMessage = getString(R.string.decrypting_progress);
		
		m_bEncryptionCanceled = false;

		final String sProgressMessage = sMessage;  // So the thread and final function can access it
		final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
        {
			protected boolean m_bCancel = false;
			
			public boolean onProgress(String sStatus, final int iPercent, int iStep, int iSteps)
			{
		    	Log.d(TAG, "Percent: " + iPercent);
				
				m_handler.post(new Runnable()
				{
					public void run()
					{
						if (m_bCancel)
							return;

						final int fPercent = iPercent;
						if (isProgressVisible() == false)
						{
							showGenericProgress(sProgressMessage, fPercent, new ProgressCancelCallback()
							{
								public void onCancel() 
								{ 
									m_bCancel = true; 
								}
							});
						}
						else
						{
							updateGenericProgress(sProgressMessage, fPercent);
						}
					}
				});
				
				return !m_bCancel;
			}
			
			public void onComplete()
			{
				m_handler.post(new Runnable()
				{
					public void run()
					{
						dismissGenericProgress();
					}
				});
				m_bEncryptionCanceled = m_bCancel;
			}
        };
		
        
        ClSqlDatabase.loadEncryptionLibs(getContext());
		// Start running the encryption on a new thread or the progress will not work
		new Thread() 
		{
			public void run() 
			{				
				// First close the database
				App.DB.close();
				final boolean bResult = ClSqlDatabase.encryptDecryptDatabase(getContext(), sPassword, !bEncrypt, callback);
				m_handler.post(new Runnable()
				{
					public void run()
					{
						PrivateOptionsActivity.this.onEncryptDecryptComplete(sPassword, bResult, bEncrypt, m_bEncryptionCanceled);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Called on the UI thread after encryption or decryption finishes to display the successful
	 * or failed message dialogs and reopen the database
	 * @param bResult
	 * @param bEncrypt
	 */
	protected void onEncryptDecryptComplete(String sPassword, boolean bResult, boolean bEncrypt, boolean bCanceled)
	{
		if (bResult)
		{	
	    	Log.d(TAG,"onEncryptDatabaseConfirmed() Successful (bEncrypt = " + bEncrypt + ")");

			// Notify the user that we have succeeded
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			if (bEncrypt)
				builder.setMessage(R.string.encrypt_successful);
			else
				builder.setMessage(R.string.decrypt_successful);
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
			
			// Update whether the database is encrypted
			m_bIsDatabaseEncrypted = bEncrypt;
		}
		else 
		{
			if (bCanceled)
			{
  			 	m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);
			}
			else
			{
  			 	m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);
				
		    	Log.d(TAG,"onEncryptDatabaseConfirmed() Failed (bEncrypt = " + bEncrypt + ")");
		
				// Notify the user that we have failed
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.app_name);
				
				if (bEncrypt)
					builder.setMessage(R.string.encryption_failed);
				else
					builder.setMessage(R.string.encrypt_invalid_password);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		}
		// Reopen the database with the password
		App.DB.onCreate(sPassword);

		if (bResult && (App.DB != null) && (App.DB.mOpenValidDb))
		{
			App.DB.setNextAlarm(0);
		}
			
		// USB sync is not available with encryption, so switch the sync type
		if ((App.DB != null) &&
			(App.DB.mOpenValidDb) &&
			(bEncrypt) && 
			(App.getPrefLong("syncType", 8L) == 1L))
		{
			App.setPrefLong("syncType", 3L);
		}
	}
	
	/**
	 * Creates the password and unlock code dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = super.onCreateDialog(id);
		
	    switch (id) 
	    {
	        case DIALOG_PASSWORD_SET:
	        {
		    	// Prompt for the password and try to verify it
	        	dialog = new PasswordDialog(getContext(), true);	
	        	
	        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	        	{
	        		public void onDismiss(DialogInterface dialog)
	        		{
	        			PasswordDialog passwordDialog = (PasswordDialog)dialog;
	        			if (passwordDialog.m_bCanceled == false)
	        			{
	        				// Verified -- only set it if valid
	        				if (passwordDialog.m_bVerifyResult)
	        				{
	        					App.setPrefStr("privatePassword", passwordDialog.m_sPassword);
		        				updateSetPasswordButton();
	        				}
	        				else
	        				{
	        					Toast.makeText(PrivateOptionsActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
	        				}
	        			}
	        		}
	        	});
	        	
		        break; 
	        }
	        case DIALOG_PRIVACY_CODE_SET:
	        {
	        	UnlockDialog unlockDialog = new UnlockDialog(getContext());
	        	dialog = unlockDialog;
	        	
	        	unlockDialog.setUnlockTitle(getContext().getString(R.string.unlock_private_records));
	        	unlockDialog.setTextLine1(null);
	        	unlockDialog.setVerifyTwice(true);
	        	
	        	unlockDialog.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener()
	        	{
					@Override
					public void onCancel()
					{
						// Nothing to do here
					}

					@Override
					public boolean onVerify(UnlockControl.Point[] points)
					{
						App.setPrefStr("privatePassword", UnlockPointsToString(points));
						updateSetPasswordButton();
						return true;
					}
	        	});
				
		        break; 
	        }
	        case DIALOG_PRIVACY_CODE_REMOVE:
	        {
	        	UnlockDialog unlockDialog = new UnlockDialog(getContext());
	        	dialog = unlockDialog;
	        	unlockDialog.setUnlockTitle(getContext().getString(R.string.unlock_private_records));
	        	unlockDialog.setTextLine1(null);
	        	
	        	unlockDialog.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener()
	        	{
					@Override
					public void onCancel()
					{
						// Nothing to do here
					}

					@Override
					public boolean onVerify(UnlockControl.Point[] points)
					{
						boolean bValid = false;
						String sPreviousValue = App.getPrefStr("privatePassword", "");
						String sVerifyValue = UnlockPointsToString(points);
						if (sPreviousValue.equals(sVerifyValue))
						{
							App.setPrefStr("privatePassword", "");
							updateSetPasswordButton();
							bValid = true;
							Toast.makeText(getContext(), getString(R.string.private_code_removed), 0).show();
						}
						else
							onPasswordFailed(sVerifyValue);
						
						return bValid;
					}
	        	});

		        break; 
	        }
	        
	        case DIALOG_ENCRYPTION_PASSWORD_SET:  // Prompt for a new encryption password and verify it
	        {
	        	dialog = new PasswordDialog(getContext(), true);
	        	((PasswordDialog)dialog).setMinLength(6);
        	
	        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	        	{
	        		public void onDismiss(DialogInterface dialog1)
	        		{
	        			PasswordDialog passwordDialog = (PasswordDialog)dialog1;
	        			if (passwordDialog.m_bCanceled == false)
	        			{
	        				// Verified
	        				if (passwordDialog.m_bVerifyResult)
	        					onEncryptDatabaseConfirmed(passwordDialog.m_sPassword);
	        				else
	        					Toast.makeText(getContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();
	        			}
	        			else
	        			{
	        				// Canceled - so reset the check box
	  	        	    	m_checkEncryptDatabase.setChecked(false);
	        			}
	        		}
	        	});
	        	
		        break; 
	        }
	        
	        case DIALOG_ENCRYPTION_PASSWORD_REMOVE:  // Prompt for the encryption password to decrypt
	        {
	        	dialog = new PasswordDialog(getContext(), false);
        	
	        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	        	{
	        		public void onDismiss(DialogInterface dialog1)
	        		{
	        			PasswordDialog passwordDialog = (PasswordDialog)dialog1;
	        			if (passwordDialog.m_bCanceled == false)
	        			{
        					onEncryptDatabaseConfirmed(passwordDialog.m_sPassword);
	        			}
	        			else
	        			{
	        				// Canceled - so reset the check box
	  	        	    	m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);
	        			}
	        		}
	        	});
	        	
		        break; 
	        }
	        
	        case DIALOG_ENCRYPTION_UNLOCKCODE_SET:  // Prompt for a new encryption unlock code and verify it
	        {
	        	UnlockDialog unlockDialog = new UnlockDialog(getContext());
	        	dialog = unlockDialog;
				
	        	unlockDialog.setUnlockTitle(getContext().getString(R.string.database_unlock));
	        	unlockDialog.setTextLine1(null);
	        	unlockDialog.setVerifyTwice(true);
	        	unlockDialog.setMinPoints(6, getContext().getString(R.string.encryption_unlockcode_min_length));
				
				unlockDialog.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener()
				{
					@Override
					public boolean onVerify(UnlockControl.Point[] points)
					{
						onEncryptDatabaseConfirmed(UnlockPointsToString(points));
						return true;
					}

					@Override
					public void onCancel()
					{
						// Canceled - so reset the check box
  	        	    	m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);
					}
				});
	        	
		        break; 
	        }
	        
	        case DIALOG_ENCRYPTION_UNLOCKCODE_REMOVE:  // Prompt for the encryption unlock code to decrypt
	        {
	        	UnlockDialog unlockDialog = new UnlockDialog(getContext());
	        	dialog = unlockDialog;
	        	unlockDialog.setUnlockTitle(getContext().getString(R.string.database_unlock));
	        	unlockDialog.setTextLine1(null);
	        	unlockDialog.setVerifyTwice(false);
	        	
				unlockDialog.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener()
				{
					@Override
					public boolean onVerify(UnlockControl.Point[] points)
					{
						onEncryptDatabaseConfirmed(UnlockPointsToString(points));
						return true;
					}
					
					@Override
					public void onCancel()
					{
						// Canceled - so reset the check box
  	        	    	m_checkEncryptDatabase.setChecked(m_bIsDatabaseEncrypted);
					}
				});
	        	
		        break; 
	        }
	        
	    }
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
	    switch (id) 
	    {
	        case DIALOG_PRIVACY_CODE_SET:
			{
	        	UnlockDialog unlockDialog = (UnlockDialog)dialog;
	        	unlockDialog.setTextLine1(null);
	        	break;
			}
	        case DIALOG_PRIVACY_CODE_REMOVE:
			{
			       	UnlockDialog unlockDialog = (UnlockDialog)dialog;
		        	unlockDialog.setTextLine1(null);
	        	break;
			}
	        case DIALOG_ENCRYPTION_UNLOCKCODE_SET:
			{
			       	UnlockDialog unlockDialog = (UnlockDialog)dialog;
		        	unlockDialog.setTextLine1(null);
	        	break;
			}
	        case DIALOG_ENCRYPTION_UNLOCKCODE_REMOVE:
			{
			       	UnlockDialog unlockDialog = (UnlockDialog)dialog;
		        	unlockDialog.setTextLine1(null);
	        	break;
			}
	    }
	}
}
