package com.zaldanix.clusbsync.activities;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.TimeZoneChangedReceiver;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.helpers.BiometricHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.sync.WifiSyncService;
import java.util.TimeZone;
import java.util.concurrent.Executor;

public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{
    public enum BiometricType { Normal, Encrypt, Decrypt };
    public interface BiometricCallback
    {
            void onSuccess(BiometricPrompt.CryptoObject crypto);
            void onFail();
            void onNegativeButton();
    }

    public String TAG = "BaseActivity";
    private Runnable m_runnablePersistentStorage;
    private boolean m_bShowingPersistantStoragePrompt;
    private boolean m_bInitializedTimeZonePrompt;
    private BiometricCallback LastBiometricCallback;

    protected void onBackupFolderSelected(Uri folderUri)
    {
        Log.d(TAG, "onBackupFolderSelected(" + folderUri + ")");
        boolean bSuccess = false;

        try
        {
            if (folderUri != null) {
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), folderUri);
                if (pickedDir != null && pickedDir.exists()) {
                    bSuccess = true;
                } else {
                    Log.e(TAG, "onBackupFolderSelected() failed to open uri: " + folderUri);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "onBackupFolderSelected() failed", e);
        }

        if (!bSuccess)
        {
            Toast.makeText(getContext(), R.string.invalid_backup_folder, Toast.LENGTH_SHORT).show();

            // -1 switches the periodic storage check off for good; isTimeForPersistentStorageCheck
            // returns false on -1 before any time test.
            App.setPrefLong("backupPromptForSetup", -1L);
        }

        // Runs once whether or not the folder was accepted, then is cleared so a later selection
        // does not repeat it.
        if (m_runnablePersistentStorage != null)
        {
            m_runnablePersistentStorage.run();
            m_runnablePersistentStorage = null;
        }
    }

    protected boolean isTimeForPersistentStorageCheck()
    {
        //Don't display this during setup
        if (this instanceof BaseWizardActivity) { return false; }

        if (App.DB == null) { return false; }

        // timeFromStart must pass one day. For example, a first launch at 1,000 ms checked at
        // 86,401,001 ms qualifies (86,400,001 > 86,400,000).
        long startTime = App.getPrefLong("firstLaunchThisVersion");
        long promptt4Setup = App.getPrefLong("backupPromptForSetup");
        long currentTime = System.currentTimeMillis();
        long timeFromStart = currentTime - startTime;

        // -1 is set after an invalid folder selection. 0 means never declined. Any other value is
        // the decline time, and 2592000000 ms is 30 × 86400000 ms.
        if (promptt4Setup == -1)
        {
            return false;
        }
        else if (promptt4Setup != 0 && (promptt4Setup + 2592000000L) > currentTime)
        {
            // Prompt was declined less than 30 days ago
            return false;
        }
        else if (timeFromStart > 86400000L && !verifyPersistentStorage(false))
        {
            // More than one day since the first launch of this version
            Log.d(TAG, "isTimeForPersistentStorageCheck() returning true");
            return true;
        }

        return false;
    }

    protected void showPersistentStorageRequiredForBackupsPrompt()
    {
        showPersistentStorageRequiredForBackupsPrompt(0);
    }

    protected void showPersistentStorageRequiredForBackupsPrompt(final int promptAttempt)
    {
        if( m_bShowingPersistantStoragePrompt ) {return;}

        Log.d(TAG,"showPersistentStorageRequiredForBackupsPrompt()");

        String message = getString(R.string.backups_require_public_folder);
        if(promptAttempt > 0) {message = getString(R.string.backups_require_public_folder_again);}

        verifyPersistentStorage(true, message, new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "showPersistentStorageRequiredForBackupsPrompt() successful");
                if( App.DB != null ) {App.DB.checkCommitPrefs(true);}
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                // The first Cancel re-asks with the "again" wording. A second Cancel stores the
                // time, which starts the 30-day quiet period in isTimeForPersistentStorageCheck.
                if( promptAttempt == 0 )
                {
                    Log.d(TAG, "showPersistentStorageRequiredForBackupsPrompt() canceled, prompting again");
                    showPersistentStorageRequiredForBackupsPrompt(promptAttempt+1);
                }
                else
                {
                    Log.d(TAG, "showPersistentStorageRequiredForBackupsPrompt() canceled, already rejected second prompt");
                    App.setPrefLong("backupPromptForSetup", System.currentTimeMillis());
                    if( App.DB != null )
                    {
                        Log.d(TAG, "showPersistentStorageRequiredForBackupsPrompt() committed prefs");
                        App.DB.checkCommitPrefs(true);
                    }
                }
            }
        }, getString(R.string.select_folder), getString(R.string.Cancel));
    }

    protected boolean hasBluetoothPermissions()
    {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31. Earlier versions report
        // granted.
        if( App.GetSdkVersion() >= 31 ) {return hasBluetoothPermissions31();}
        else                            {return true;}
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private boolean hasBluetoothPermissions31()
    {
        if( App.hasPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) ) {return true;}
        else                                                                        {return false;}
    }

    private void verifyBluetoothPermissions()
    {
        if( App.GetSdkVersion() >= 31 ) {verifyBluetoothPermissions31();}
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void verifyBluetoothPermissions31()
    {
        // Only asked for when syncType is 7. A refusal moves syncType to 5, so this request is not
        // repeated.
        if( (App.DB != null) && (App.DB.getPrefLong("syncType", 8L) == 7L)
                && (App.GetSdkVersion() >= 31) && !App.hasPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) )
        {
            Log.d(TAG, "verifyBluetoothPermissions() Bluetooth permissions needed");
            requestPermission(Manifest.permission.BLUETOOTH_CONNECT, new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG,"verifyBluetoothPermissions() Bluetooth permissions accepted");
                    WifiSyncService.startWifiService(getContext());
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG,"verifyBluetoothPermissions() Bluetooth permissions rejected");
                    App.DB.setPrefLong("syncType", 5L);
                }
            });
        }
    }

    private void verifyPostNotificationPermission()
    {
        // POST_NOTIFICATIONS is a runtime permission from API 33. It is only requested when alarm
        // ringing is on and at least one alarm exists. A refusal turns ringing off, which also
        // stops this request from repeating.
        if( (App.DB != null) && (App.AlarmDB != null) && (App.GetSdkVersion() >= 33) && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)
                && (App.getPrefBool("calendarAlarmRing") == true) && (App.AlarmDB.getAlarmCount(0, 0L) > 0) )
        {
            Log.d(TAG, "verifyPostNotificationPermission() Permission needed for alarm notifications");
            requestPermission(Manifest.permission.POST_NOTIFICATIONS, new Runnable()
            {
                @Override
                public void run()
                {
                    DejaLink.startSetNextAlarm(getContext());
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    App.setPrefBool("calendarAlarmRing", false);
                }
            });
        }
    }

    /**
     * Static so it can run from any Context. The in-layout prompt is shown only when that Context
     * is a BaseActivity.
     */
    public static void checkTimeZonePrompt(final Context activity)
    {
        TimeZone tzTemp = TimeZone.getDefault();
        String currentDefaultTimezone = ((tzTemp != null) ? tzTemp.getID() : null);
        long timezonePrompt = 0;

        if( App.DB == null )
        {
            Log.d("BaseActivity", "checkTimeZonePrompt() no db access");
            return;
        }

        String lastDeviceTimezone = App.getLocalSetting(activity, "lastDeviceTimezone", "");
        if( lastDeviceTimezone == null ) {lastDeviceTimezone = "";}
        // On first run the current zone is recorded, so no change is detected and nothing is
        // rebuilt.
        if( lastDeviceTimezone.length() == 0 )
        {
            App.setLocalSetting(activity, "lastDeviceTimezone", currentDefaultTimezone);
            lastDeviceTimezone = currentDefaultTimezone;
        }

        timezonePrompt = App.getLocalSetting(activity, "timezonePrompt", 0L);
        // The forced 1 is local to this call and is not stored in timezonePrompt.
        if( (timezonePrompt == 0) && !TimeZoneChangedReceiver.isTimezoneSame(activity, currentDefaultTimezone, lastDeviceTimezone) )
        {
            Log.d("BaseActivity", "checkTimeZonePrompt() Forceing TimeZonePrompt flag to true");
            timezonePrompt = 1;
        }

        Log.d("BaseActivity", "checkTimeZonePrompt() CurrentTZ=" + currentDefaultTimezone + ", LastTZ=" + lastDeviceTimezone + ", Prompt: " + timezonePrompt);

        // Events are rebuilt on every zone difference, whatever the user's later answer.
        if( !TimeZoneChangedReceiver.isTimezoneSame(activity, lastDeviceTimezone, currentDefaultTimezone) )
        {
            Log.d("BaseActivity", "checkTimeZonePrompt() timezone changed, rebuilding internal events (LastTZ=" + lastDeviceTimezone + ", CurrentTZ=" + currentDefaultTimezone + ")");
            App.DB.updateEventLocalTimes();
            App.DB.rebuildInternalEvents(activity);
        }

        // The prompt appears only while usePhoneLocalTime is unset (-1). lastDeviceTimezone is not
        // updated here, so each call keeps detecting the change until Yes or No stores the current
        // zone.
        if( (App.getPrefLong(activity, "usePhoneLocalTime", -1L) == -1) && (timezonePrompt == 1) && !lastDeviceTimezone.equalsIgnoreCase(currentDefaultTimezone) && (lastDeviceTimezone.length() > 0))
        {
            Log.d("BaseActivity", "Prompting for timezone change decision");

            App.setPrefBool("eventShowEditTimezoneChanged", true);
            if( (activity != null) && (activity instanceof BaseActivity) )
            {
                ((BaseActivity) activity).showTimezoneChangedPromptView(true);
            }
            TimeZoneEntry.TZ_ALL = null;
            TimeZoneEntry.ThreadGetAll(activity);
        }
        else if( (App.getPrefLong(activity, "usePhoneLocalTime", -1L) == 0) || (App.getPrefLong(activity, "usePhoneLocalTime", -1L) == 1)
                || (App.getPrefLong(activity, "usePhoneLocalTime", -1L) == 2) )
        {
            Log.d("BaseActivity", "Updating Last Device Timezone: " + TimeZone.getDefault().getID());
            App.setLocalSetting(activity, "lastDeviceTimezone", TimeZone.getDefault().getID());
        }
        else
        {
            Log.d("BaseActivity", "Updating Last Device Timezone (fallback): " + TimeZone.getDefault().getID());
            App.setLocalSetting(activity, "lastDeviceTimezone", TimeZone.getDefault().getID());
        }
    }

    protected void showTimezoneChangedPromptView(boolean bShow)
    {
        showTimezoneChangedPromptView(bShow, true);
    }

    protected void showTimezoneChangedPromptView(boolean bShow, boolean bPromptFirstPhrase)
    {
        // A no-op for layouts without the prompt view.
        View timezoneChangedPromptView = findViewById(R.id.timezone_changed_prompt_view);
        if( timezoneChangedPromptView != null )
        {
            Log.d(TAG, "showTimezoneChangedPromptView(" + bShow + ")");

            // Visibility and text change on every call. Click listeners are attached only the
            // first time the prompt is shown.
            timezoneChangedPromptView.setVisibility((bShow ? View.VISIBLE : View.GONE));

            ((TextView) findViewById(R.id.textViewTimezoneChangedPrompt)).setText(bPromptFirstPhrase ? R.string.timezone_changed_prompt : R.string.timezone_changed_prompt_second);

            if( bShow && !m_bInitializedTimeZonePrompt )
            {
                findViewById(R.id.buttonTimeZonePromptYes).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onTimezoneChangedPromptYes();
                    }
                });

                findViewById(R.id.buttonTimeZonePromptNo).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onTimezoneChangedPromptNo();
                    }
                });

                m_bInitializedTimeZonePrompt = true;
            }
        }
    }

    protected void onTimezoneChangedPromptYes()
    {
        Log.d(TAG, "onTimezoneChangedPromptYes()");
        App.setLocalSetting(getContext(), "lastDeviceTimezone", TimeZone.getDefault().getID());
        App.setLocalSetting(getContext(), "timezonePrompt", 0L);
        showTimezoneChangedPromptView(false);
    }

    protected void onTimezoneChangedPromptNo()
    {
        Log.d(TAG, "onTimezoneChangedPromptNo()");
        onTimezoneShift();

        // The prompt stays visible with the second phrase after shifting.
        showTimezoneChangedPromptView(true, false);
    }

    protected void onTimezoneShift()
    {
        Log.d(TAG, "onTimezoneShift()");

        long usePhoneTime = App.getPrefLong(getContext(), "usePhoneLocalTime", -1L);
        long usingPhoneTime = App.getPrefLong(getContext(), "usingPhoneLocalTime", 0L);

        AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to timezone shift and user events shifting");

        // Unset (-1) toggles usingPhoneLocalTime. 1 or 2 become 0, and 0 becomes 1. Other values
        // are left unchanged.
        if (usePhoneTime == -1)
        {
            // Toggle the current phone local time usage
            App.setPrefLong(getContext(), "usingPhoneLocalTime", usingPhoneTime!=0 ? 0L : 1L);
        }
        else if ((usePhoneTime == 1) || (usePhoneTime == 2))
        {
            App.setPrefLong(getContext(), "usePhoneLocalTime", 0L);
        }
        else if (usePhoneTime == 0)
        {
            App.setPrefLong(getContext(), "usePhoneLocalTime", 1L);
        }

        // The current zone is stored and the prompt flag cleared, so checkTimeZonePrompt does not
        // ask again for this change.
        App.setLocalSetting(getContext(), "lastDeviceTimezone", TimeZone.getDefault().getID());
        App.setLocalSetting(getContext(), "timezonePrompt", 0L);

        App.usePhoneLocalTime(true);

        // The prefs above are written before the DB rebuild, so the rebuild runs after the new
        // setting is stored.
        if (App.DB != null)
        {
            App.DB.cleanFakeEvents();
            App.DB.updateEventLocalTimes();
            App.DB.rebuildInternalEvents(getContext());
        }
        else
        {
            Log.d(TAG, "TimeZone Changed dialog failed [Yes], no db access");
        }

        //Reset the alarms
        DejaLink.startSetNextAlarm(getContext());
    }

    //-----------------------------------------------------------------------------
    // Biometic Authentication
    //-----------------------------------------------------------------------------
    protected boolean isBiometicSupported()
    {
        BiometricManager biometricManager = BiometricManager.from(this);
        // The same authenticator mask as the prompt and enrollment, so "supported" here matches
        // what showBiometricPrompt accepts.
        int status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

        if( status == BiometricManager.BIOMETRIC_SUCCESS ) {return true;}
        else if (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {return false;}
        else if (status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {return false;}
        else if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {return true;}

        return false;
    }

    protected void showBiometricPrompt(BiometricCallback callback)
    {
        showBiometricPrompt(callback, BiometricType.Normal);
    }

    protected void showBiometricPrompt(BiometricCallback callback, BiometricType biometricType)
    {
        showBiometricPrompt(callback, null, biometricType);
    }

    protected void showBiometricPrompt(BiometricCallback callback, String sCancelLabel, BiometricType biometricType)
    {
        showBiometricPrompt(false, callback, sCancelLabel, biometricType, null);
    }

    /**
     * bShowedEnroll stops an enroll/prompt loop: once enrollment has been offered, a later "none
     * enrolled" status or ERROR_NO_BIOMETRICS is treated as a plain failure.
     */
    private void showBiometricPrompt(final boolean bShowedEnroll, final BiometricCallback callback, String sCancelLabel, final BiometricType biometricType, byte[] encryptInitVector)
    {
        Log.d(TAG,"showBiometricPrompt()");

        BiometricManager biometricManager = BiometricManager.from(this);
        // Kept so onBiometricEnrolled can re-show the prompt with the same callback. That retry
        // always uses BiometricType.Normal with no IV.
        LastBiometricCallback = callback;

        boolean bHasBiometric = false;
        boolean bEnrolled = false;
        int status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

        if( status == BiometricManager.BIOMETRIC_SUCCESS ) { bHasBiometric = true; }
        else if( (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) ) {bHasBiometric = false;}
        else if( (status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) ) {bHasBiometric = false;}
        else if( (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) ) {bHasBiometric = true; bEnrolled = true;}

        if( !bHasBiometric )
        {
            Log.d(TAG, "showBiometricPrompt() Biometrics not available");
            return;
        }
        else if( bEnrolled && !bShowedEnroll )
        {
            Log.d(TAG, "showBiometricPrompt() Needs enrollment");
            showBiometricEnroll();
            return;
        }
        else
        {
            // The main executor runs the callbacks below on the UI thread, which the Toasts and
            // view changes they trigger require.
            Executor executor = ContextCompat.getMainExecutor(this);

            final BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback()
            {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString)
                {
                    super.onAuthenticationError(errorCode, errString);
                    Log.d(TAG, "showBiometricPrompt() onAuthenticationError("+errorCode+", "+errString+")");
                    // The first missing-biometrics error opens enrollment without calling the
                    // callback. Later ones show the system message and report onFail.
                    if(  (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) && !bShowedEnroll )
                    {
                        showBiometricEnroll();
                        return;
                    }
                    else if( errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON )
                    {
                        if( callback != null ) {callback.onNegativeButton();}
                    }
                    else
                    {
                        if( errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS ) {Toast.makeText(getContext(), errString, Toast.LENGTH_LONG).show();}
                        if( callback != null ) {callback.onFail();}
                    }
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result)
                {
                    super.onAuthenticationSucceeded(result);
                    Log.d(TAG, "showBiometricPrompt() onAuthenticationSucceeded()");
                    if( callback != null ) {callback.onSuccess(result.getCryptoObject());}
                }

                // BiometricPrompt calls this for each rejected attempt while the prompt stays
                // open, so onFail can fire several times before a final success or error.
                @Override
                public void onAuthenticationFailed()
                {
                    super.onAuthenticationFailed();
                    Log.d(TAG, "showBiometricPrompt() onAuthenticationFailed()");
                    if( callback != null ) {callback.onFail();}
                }
            });

            BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
            promptBuilder.setTitle(getString(R.string.database_unlock));
            promptBuilder.setSubtitle(getString(R.string.unlock_db_using_biometic_credential));

            // Negative button text must be non-empty, because device credential is not allowed on
            // this PromptInfo; build() throws without it.
            if( (sCancelLabel != null) && (sCancelLabel.length() > 0) )
            {
                promptBuilder.setNegativeButtonText(sCancelLabel);
            }
            else
            {
                promptBuilder.setNegativeButtonText(getString(R.string.Cancel));
            }

            // encryptInitVector is only read for Decrypt. Encrypt and Normal ignore it.
            switch(biometricType)
            {
                case Encrypt: BiometricHelper.authenticateBiometricWithEncryption(biometricPrompt, promptBuilder.build()); break;
                case Decrypt: BiometricHelper.authenticateBiometricWithDecryption(biometricPrompt, promptBuilder.build(), encryptInitVector); break;
                default: biometricPrompt.authenticate(promptBuilder.build()); break;
            }
        }
    }

    private void showBiometricEnroll()
    {
        // ACTION_BIOMETRIC_ENROLL exists from API 30. Below that nothing happens and the callback
        // is never called.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {showBiometricEnroll30();}
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private void showBiometricEnroll30()
    {
        Log.d(TAG, "showBiometricEnroll()");
        try
        {
            Intent intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
            intent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

            // The result for this enrollment comes back to this activity with request code 12013.
            this.startActivityForResult(intent, 12013);
        }
        catch(Exception e){Log.e(TAG,"showBiometricEnroll()", e);}
    }

    private void onBiometricEnrolled()
    {
        Log.d(TAG, "onBiometricEnrolled()");
        showBiometricPrompt(true, LastBiometricCallback, null, BiometricType.Normal, null);
    }

    protected void showPrivacyDialogBiometric()
    {
        showPrivacyDialogBiometric(false);
    }

    protected void showPrivacyDialogBiometric(final boolean bShowUnlockCode)
    {
        Log.d(TAG, "showPrivacyDialogBiometric()");
        // With bShowUnlockCode the negative button becomes the unlock-code option. Otherwise it is
        // a plain Cancel that does nothing.
        final String sCancelText = (bShowUnlockCode) ? getString(R.string.unlock_code) : null;
        showBiometricPrompt(false, new BiometricCallback()
        {
            @Override
            public void onSuccess(BiometricPrompt.CryptoObject crypto)
            {
                Log.d(TAG, "showPrivacyDialogBiometric() successful");
                onPasswordVerified();
                // privacyUnlockMode is stored as 2 only after onPasswordVerified has run.
                App.setPrefLong(getContext(), "privacyUnlockMode", 2L);
                onBiometricPrivacySuccess();
            }

            @Override
            public void onFail()
            {
                Log.d(TAG, "showPrivacyDialogBiometric() failed");
                Toast.makeText(getContext(), getString(R.string.invalid_biometric), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNegativeButton()
            {
                if( bShowUnlockCode )
                {
                    showDialog(5889002);
                }
            }
        }, sCancelText, BiometricType.Normal, null);
    }

    protected void showDBUnlockBiometric()
    {
        showDBUnlockBiometric(null);
    }

    protected void showDBUnlockBiometric(final String sUnlockCode)
    {
        Log.d(TAG, "showDBUnlockBiometric()");

        String sEncryptedUnlockCode = App.getLocalSetting(getContext(), "encryptionBiometricCode", null);
        byte[] iv = BiometricHelper.getIVFromEncryptedString(sEncryptedUnlockCode);
        // A non-empty unlock code means it is encrypted under the biometric key and stored.
        // Otherwise the stored code is decrypted to open the DB.
        final BiometricType biometricType = ( ((sUnlockCode != null) && (sUnlockCode.length() > 0)) ? BiometricType.Encrypt : BiometricType.Decrypt );
        if( biometricType == BiometricType.Decrypt )
        {
            // Decrypt needs both the stored IV and the key. Without the IV there is nothing to
            // decrypt, so password entry is asked for.
            if( iv == null )
            {
                Log.d(TAG,"showDBUnlockBiometric() failed, attempting to decrypt unlock code, but none present in local settings");
                verifyEncryptionPassword();
                return;
            }
            else if( !BiometricHelper.hasSecretKey() )
            {
                Log.d(TAG,"showDBUnlockBiometric() failed, no secret key");
                // A stored code whose key is gone can never be decrypted, so it is cleared before
                // falling back to the password.
                App.clearLocalSetting(getContext(), "encryptionBiometricCode");
                verifyEncryptionPassword(false);
                return;
            }
        }

        String sCancelText = getString(R.string.unlock_code);

        showBiometricPrompt(false, new BiometricCallback()
        {
            @Override
            public void onSuccess(BiometricPrompt.CryptoObject crypto)
            {
                Log.d(TAG, "showDBUnlockBiometric() successful ("+biometricType+")");
                if( biometricType == BiometricType.Encrypt )
                {
                    String sEncryptedText = BiometricHelper.encryptString(crypto, sUnlockCode);
                    // The encrypted code is committed at once so it persists for the next unlock.
                    App.setLocalSetting(getContext(), "encryptionBiometricCode", sEncryptedText);
                    App.DB.checkCommitPrefs(true);
                }
                else if( biometricType == BiometricType.Decrypt )
                {
                    // A code that decrypts but does not open the DB is cleared, so the next unlock
                    // does not retry it.
                    String sDecryptedText = BiometricHelper.decryptString(crypto, sEncryptedUnlockCode);
                    if( onAttemptToOpenEncryptedDB(sDecryptedText) )
                    {
                        Log.d(TAG,"showDBUnlockBiometric() DB unlocked");
                        onBiometricDBSuccess();
                    }
                    else
                    {
                        App.clearLocalSetting(getContext(), "encryptionBiometricCode");
                        verifyEncryptionPassword(false);
                    }
                }
            }

            @Override
            public void onFail()
            {
                Log.d(TAG, "showDBUnlockBiometric() failed");
                Toast.makeText(getContext(), getString(R.string.invalid_biometric), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNegativeButton()
            {
                verifyEncryptionPassword(false);
            }
        }, sCancelText, biometricType, iv);
    }
}
