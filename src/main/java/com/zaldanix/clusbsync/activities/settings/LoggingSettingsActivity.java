/*
 * Lets the user manage logging and diagnostics: turn logging on or off, email the log, dump the
 * device contact and calendar databases to the log, create and restore backup zips, and move the
 * database between storage locations. initializeView wires each settings row to a handler, and
 * loadSettings then fills the controls from saved preferences. The storage spinner and the logging
 * checkbox both compare against a remembered value, so the refresh in loadSettings does not
 * trigger a real change. Slow work runs on background threads, which report back through a
 * progress callback or the activity's handler.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.dialogs.BackupDialog;
import com.zaldanix.clusbsync.dialogs.DialogYesNoWithCheckbox;
import com.zaldanix.clusbsync.dialogs.RestoreBackupDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import com.zaldanix.clusbsync.sync.XMPPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

/**
 * Each handler here runs from a settings row. Work that reaches the database or files either
 * prompts the user first or runs off the UI thread.
 */
public class LoggingSettingsActivity extends BaseOptionsActivity
{
    public static final String    TAG                    = "LoggingSettings";
    protected SettingsCheckBox      m_checkLogging=null;
    protected SettingsClickable     m_clickableEmailLog=null;
    protected SettingsClickable     m_clickableLogAndroidDB=null;
    protected SettingsClickable     m_clickableBackupDB=null;
    protected SettingsClickable     m_clickableRecordCounts=null;
    protected SettingsClickable     m_clickableRestoreBackup=null;
    protected SettingsSpinner       m_spinnerDBStorageLocation=null;
    protected TextView      m_textPlacesAPICounter=null;
    protected TextView      m_textXMPPInfo=null;
    /**
     * Stays -1 until loadSettings reads the "logging" preference. The checkbox listener ignores
     * events while it is -1, so toggles that happen during view setup never reach
     * App.enableLogging.
     */
    protected int           m_iLogging=-1;

    /**
     * Holds the thread started by onLogAndroidDB. The field is only assigned and started in this
     * class.
     */
    protected Thread        m_threadLogDB=null;

    /**
     * Passed to DejaLink.logAndroidDB. Its onComplete closes the progress dialog that
     * onLogAndroidDB opened.
     */
    protected DejaLink.GenericProgressCallback          m_cGenericProgressCallback=null;

    /**
     * Spinner option values, also used as the stored storage choice. They map onto the
     * localStorage setting and the old-external-location flag in changeLocalStorage.
     */
    private final int STORAGE_EXTERNAL=1;
    private final int STORAGE_EMULATED=2;
    private final int STORAGE_EXTERNAL_OLD=3;
    /**
     * The storage choice currently in effect. A spinner event with this same value is ignored, and
     * the spinner is set back to it when a change is declined.
     */
    protected int m_iLastStorageID = STORAGE_EXTERNAL;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeView()
    {
        // The layout must be set before any findViewById call below, because every control field
        // depends on it.
        super.initializeView();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.logging_options);

        TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 40);

        m_checkLogging=(SettingsCheckBox)findViewById(R.id.CheckBoxLogging);
        m_clickableEmailLog=(SettingsClickable)findViewById(R.id.SettingsClickableEmailLog);
        m_clickableLogAndroidDB=(SettingsClickable)findViewById(R.id.SettingsClickableLogAndroidDB);
        m_clickableBackupDB=(SettingsClickable)findViewById(R.id.SettingsClickableBackupDB);
        m_clickableRecordCounts=(SettingsClickable)findViewById(R.id.SettingsClickableRecordCounts);
        m_spinnerDBStorageLocation=(SettingsSpinner)findViewById(R.id.SpinnerDBStorageLocation);
        m_textPlacesAPICounter=(TextView)findViewById(R.id.textViewPlacesAPICounter);
        m_clickableRestoreBackup = (SettingsClickable)findViewById(R.id.SettingsClickableRestoreBackup);

        m_textXMPPInfo=(TextView)findViewById(R.id.textViewXMPPInfo);

        // The callback can be called from the log-dump thread. onComplete hands off to
        // dismissGenericProgress to close the dialog opened in onLogAndroidDB.
        m_cGenericProgressCallback=new DejaLink.GenericProgressCallback()
        {
            @Override
            public boolean onProgress(String sMessage, int iStep, int iPosition, int iTotal)
            {
                LoggingSettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                    }
                });

                return true;
            }

            @Override
            public void onComplete()
            {
                // Closes the progress dialog once the log dump finishes, whatever its outcome.
                LoggingSettingsActivity.this.dismissGenericProgress();
            }
        };

        m_checkLogging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // m_iLogging is assigned before the checkbox is set in loadSettings. From then on
                // every state change is applied, and the current processes and settings are logged
                // immediately.
                if(LoggingSettingsActivity.this.m_iLogging != -1) {
                    App.enableLogging(LoggingSettingsActivity.this.m_checkLogging.isChecked());
                    Log.logProcessesAndServices(LoggingSettingsActivity.this.getContext());
                    Log.logLocalSettings(LoggingSettingsActivity.this.getContext());
                }
            }
        });

        m_clickableEmailLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                emailLog(LoggingSettingsActivity.this.getContext());
            }
        });

        m_clickableLogAndroidDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onLogAndroidDB();
            }
        });

        m_clickableBackupDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackupDB();
            }
        });

        // The backup row and the restore row share one long-press action, so the backup folder can
        // be picked from either one.
        m_clickableBackupDB.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0)
            {
                // Hidden option to let the user select an alternate backup folder
                onSelectBackupFolder();
                return true;
            }
        });

        // This row is checked for null because the layout may not contain it. The other rows are
        // used without a check.
        if(m_clickableRecordCounts != null) {
            m_clickableRecordCounts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecordCounts();
                }
            });
        }

        m_clickableRestoreBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestoreBackup();
            }
        });

        m_clickableRestoreBackup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // Hidden option to let the user select an alternate backup folder
                onSelectBackupFolder();
                return true;
            }
        });

        // For the device type this App check detects, the row label switches to the log_database
        // text.
        if(App.isNook()) {
            m_clickableLogAndroidDB.setText(getString(R.string.log_database));
        }

        // The integer passed with each option is what getSelectedItemLong returns later.
        // onDBStorageLocationChanged compares that value, not the row position.
        m_spinnerDBStorageLocation.addOption(getString(R.string.db_storage_location_external), STORAGE_EXTERNAL);
        m_spinnerDBStorageLocation.addOption(getString(R.string.db_storage_location_emulated), STORAGE_EMULATED);
        m_spinnerDBStorageLocation.addOption(getString(R.string.db_storage_location_external_old), STORAGE_EXTERNAL_OLD);
        // This fires for programmatic selections too, including setOption in loadSettings.
        // onDBStorageLocationChanged returns early when the value matches m_iLastStorageID.
        m_spinnerDBStorageLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int i, long len) {
                onDBStorageLocationChanged();
            }
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        updateAllFonts((LinearLayout) findViewById(R.id.LinearLayoutRoot));

        // On the device type this App check detects, the email-log and database-log rows are
        // hidden completely.
        if(App.isBlackBerry(getContext())) {
            findViewById(R.id.LinearLayoutEmailLog).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutLogAndroidDB).setVisibility(View.GONE);
        }

        // Both displays are filled once, during view setup. They are not refreshed while the
        // screen stays open.
        updatePlacesAPICounterDisplay();
        updateXMPPInfoDisplay();
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        // Any stored value above zero counts as enabled. The value is kept as an int so it can
        // differ from the -1 "not loaded" marker.
        m_iLogging = (int) App.getPrefLong("logging", 0);
        m_checkLogging.setChecked(m_iLogging > 0);

        // Local app storage maps to EMULATED. Otherwise, a location that is not app-specific maps
        // to EXTERNAL_OLD, and the remaining case maps to EXTERNAL.
        int storageId = STORAGE_EXTERNAL;
        if(App.useLocalStorageForApp(getContext())) {
            storageId = STORAGE_EMULATED;
        } else  {
            if(App.usingAppSpecificSDCardLocation() == false) {
                storageId = STORAGE_EXTERNAL_OLD;
            }
        }
        // Set before the spinner is updated. The selection event that setOption raises then
        // matches and does not start a storage move.
        m_iLastStorageID = storageId;
        m_spinnerDBStorageLocation.setOption(storageId);
    }

    /**
     * Collects the backup options in a dialog. The real backup runs only if the dialog is
     * dismissed with Result true.
     */
    protected void onBackupDB()
    {
        BackupDialog dialog = new BackupDialog(getContext());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                BackupDialog dialog = (BackupDialog) dialogInterface;
                if(dialog.Result) {
                    onBackupDB(dialog.Storage, dialog.IncludeDatabase, dialog.IncludeContactPictures, dialog.IncludeAttachments);
                }
            }
        });
        dialog.show();
    }

    /**
     * Names the zip "<base name> yyyy-MM-dd HH_mm_ss.zip" so each backup gets a unique name. It
     * then writes the zip to one of three places: the app storage folder for sharing ("Email"), a
     * document folder ("Persistent"), or the literal path in storageOption. Any exception produces
     * the backup_failed toast.
     */
    protected void onBackupDB(final BackupDialog.StorageOption storageOption, final boolean bIncludeDB, final boolean bIncludeContactPictures, final boolean bIncludeAttachments)
    {
        SimpleDateFormat dfDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dfTimeFormat = new SimpleDateFormat("HH_mm_ss");
        long lNow = System.currentTimeMillis();
        // Set only on the "Email" path. It decides whether a successful backup is handed to a
        // share intent or reported with a toast.
        boolean bEmail = false; // true = share via Intent

        try {
            Log.d(TAG, "onBackupDB(" + storageOption.Path + ", IncludeDB=" + bIncludeDB + ", IncludePictures=" + bIncludeContactPictures + ", IncludeAttachments=" + bIncludeAttachments + ")");

            DocumentFile persistentFolder = null;
            String sLocation = null;
            // The path text works as a keyword, matched without regard to case. "Email" writes
            // into the app's own storage folder and creates the folder if it is missing.
            if(storageOption.Path.equalsIgnoreCase("Email")) {
                sLocation = App.getStorageLocation(getContext());
                File dir = new File(sLocation);
                if(dir.exists() == false) {
                    dir.mkdir();
                }

                bEmail = true;
            } else if(storageOption.Path.equalsIgnoreCase("Persistent")) {
                final BackupDialog.StorageOption _storageOption = storageOption;

                // Lets verifyPersistentStorage call this method again with the same options once
                // the storage prompt is resolved.
                Runnable runRetry = new Runnable() {
                    @Override
                    public void run() {
                        onBackupDB(_storageOption, bIncludeDB, bIncludeContactPictures, bIncludeAttachments);
                    }
                };

                boolean bResult = verifyPersistentStorage(true, getString(R.string.backup_to_persistant_storage), runRetry, null);
                if (bResult) {
                    persistentFolder = BackupHelper.getBackupPersistentFolder(getContext());
                }

                // A failed check, or a folder that could not be resolved, ends the method with no
                // toast. The retry runnable is the only way the backup continues.
                if (persistentFolder == null) {
                    return;
                }
            } else {
                // Any other value is used as a directory path. Only the last folder level is
                // created, so a missing parent leaves the directory uncreated.
                sLocation = storageOption.Path;
                File dir = new File(sLocation);
                if(dir.exists() == false) {
                    dir.mkdir();
                }
            }

            String sDBBackupFile = App.getBaseBackupNameNoExtension(getContext()) + " " + dfDateFormat.format(lNow) + " " + dfTimeFormat.format(lNow) + ".zip";
            // sLocation is null on the persistent path, so the separator is only added for
            // file-path backups. Example: "/x/backups" becomes "/x/backups/" before the file name
            // is appended.
            if(sLocation != null && !sLocation.endsWith(File.separator)) {
                sLocation += File.separator;
            }

            Log.d(TAG, "onBackupDB() Creating backup zip file: " + (sLocation == null ? "" : sLocation) + sDBBackupFile);
            boolean bResult = false;
            if(persistentFolder != null) {
                Log.d(TAG, "Persistent Folder: " + persistentFolder.getName() + " (" + persistentFolder.getUri() + ")");
                DocumentFile fileNew = persistentFolder.createFile("application/zip", sDBBackupFile);
                // Document folders have no file path, so the new entry is opened in write mode
                // through the content resolver and streamed to via its file descriptor.
                ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(fileNew.getUri(), "w");
                FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                bResult = BackupHelper.createBackupZip(getContext(), fos, bIncludeDB, bIncludeDB, false, bIncludeContactPictures, bIncludeAttachments);
            } else {
                bResult = BackupHelper.createBackupZip(getContext(), sLocation + sDBBackupFile, bIncludeDB, bIncludeDB, false, bIncludeContactPictures, bIncludeAttachments);
            }

            // On devices matched by this App check, a finished file-path backup is also copied
            // into the backups location with ".txt" appended to its name.
            if(App.isSamsung() && sLocation != null) {
                String sOriginal = sLocation + sDBBackupFile;
                String sDest = App.getStorageLocationBackups(getContext());
                sDest += sDBBackupFile;
                Utility.copyFile(sOriginal, sDest + ".txt", true);
            }

            // A share intent is launched only when the zip was created and the "Email" option was
            // chosen. Other successful backups show the full path, or just the file name for
            // document folders.
            if(bResult) {
                if(bEmail) {
                    Intent sendIntent = BaseActivity.getSharedFileIntent(getContext(), new File(sLocation+sDBBackupFile), "application/zip");
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Backup for " + getContext().getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name) + " Backup");
                    startActivity(sendIntent);
                } else {
                    DejaLink.toastMessage(getContext(), getString(R.string.backup_created) + "\n" + (sLocation==null?"":sLocation) + sDBBackupFile);
                }
            } else {
                DejaLink.toastMessage(getContext(), getString(R.string.backup_failed));
            }
        } catch (Exception e) {
            Log.e(TAG, "onBackupDB()", e);
            DejaLink.toastMessage(getContext(), getString(R.string.backup_failed));
        }
    }

    /**
     * Shows a dialog of record counts. It does nothing when App.DB is null.
     */
    protected void onRecordCounts()
    {
        if(App.DB == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        ContactsSyncInterface sync = ContactsSync.newInstance(this, null);
        CalendarSync          cal  = new CalendarSync(this, null);

        // Counts only rows whose clxdeleted column equals "0", so records marked deleted are left
        // out.
        long lContactCount = App.DB.getRecordCount("contacts", "clxdeleted=?", new String[] {"0"});
        long lEventCount   = App.DB.getRecordCount("calendar", "clxdeleted=?", new String[] {"0"});

        long lTaskCount    = 0;
        long lMemoCount    = 0;

        // Task and memo counts stay 0 in direct UI mode. Journal, expense and deal counts are
        // always queried but only shown outside direct mode.
        if(App.getUIMode() != CLPreferences.UI_MODE_DIRECT) {
            lTaskCount = App.DB.getRecordCount("tasks", "clxdeleted=?", new String[] {"0"});
            lMemoCount = App.DB.getRecordCount("memos", "clxdeleted=?", new String[] {"0"});
        }

        long lJournalCount = App.DB.getRecordCount("history", "clxdeleted=?", new String[] {"0"});
        // Expenses are counted without the clxdeleted filter, unlike every other table here.
        long lExpenseCount = App.DB.getRecordCount("expenses");
        long lDealCount    = App.DB.getRecordCount("deals", "clxdeleted=?", new String[] {"0"});

        long lNativeContacts = sync.getAndroidCount();
        long lNativeEvents   = cal.getAndroidCount();

        // A negative count from the device providers is shown as 0.
        if(lNativeEvents < 0) {
            lNativeEvents = 0;
        }
        if(lNativeContacts < 0) {
            lNativeContacts = 0;
        }

        String sMsg = getString(R.string.djo_record_counts) + "\n";
        sMsg += "  " + getString(R.string.Contacts) + ": " + lContactCount + "\n";
        sMsg += "  " + getString(R.string.calendar) + ": " + lEventCount  + "\n";
        if(App.getUIMode() != CLPreferences.UI_MODE_DIRECT) {
            sMsg += "  " + getString(R.string.Tasks) + ": " + lTaskCount  + "\n";
            sMsg += "  " + getString(R.string.Memos) + ": " + lMemoCount  + "\n";
            sMsg += "  " + getString(R.string.app_name_Journal) + ": " + lJournalCount  + "\n";
            sMsg += "  " + getString(R.string.app_name_Expense) + ": " + lExpenseCount  + "\n";
            sMsg += "  " + getString(R.string.app_name_deals2) + ": " + lDealCount  + "\n";
        }
        // Device-side counts are shown only when both read permissions are granted.
        if(hasPermission(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR})) {
            sMsg += "\n" + getString(R.string.native_record_counts) + "\n";
            sMsg += "  " + getString(R.string.native_contacts) + ": " + lNativeContacts  + "\n";
            sMsg += "  " + getString(R.string.native_calendar) + ": " + lNativeEvents  + "\n";
        }

        dialog.setTitle(getString(R.string.record_counts));
        dialog.setMessage(sMsg);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * Writes the device's contact and calendar data to the log on a background thread. Without
     * read permission it first asks for it and calls itself again through the runnable.
     */
    private void onLogAndroidDB() {
        String[] permissions;
        permissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALENDAR
        };

        // Check permissions before doing anything since we need these to log it
        if (!hasPermission(permissions))
        {
            requestPermission(permissions, new Runnable() {
                @Override
                public void run() { onLogAndroidDB(); }
            });
            return;
        }


        // A total of -1 is passed here. The dialog stays up until the progress callback's
        // onComplete closes it.
        showGenericProgress(getString(R.string.action_logging_database), -1);
        m_threadLogDB = new Thread()
        {
            @Override
            public void run() {
                Log.d(TAG, "LogAndroidDB() thread start");

                // Logging is forced on for the dump and turned off afterwards only if it was off
                // before. A user who already had logging on keeps it on.
                boolean bEnableLogging = Log.isEnabled();
                if(!bEnableLogging) {
                    App.enableLogging(true);
                }

                DejaLink.logAndroidDB(getContext(), m_cGenericProgressCallback);

                if(!bEnableLogging) {
                    App.enableLogging(false);
                }

                Log.d(TAG, "LogAndroidDB() thread end");
            }
        };
        m_threadLogDB.start();
    }

    /**
     * Asks whether to include the database, then sends the log. Only option value 1 continues,
     * passing the checkbox state as the include-database flag.
     */
    public static void emailLog(final Context context)
    {
        DialogYesNoWithCheckbox dialog = new DialogYesNoWithCheckbox(context);
        dialog.m_sPrompt = context.getString(R.string.email_log);
        dialog.m_sPromptCheck = context.getString(R.string.include_database);
        dialog.m_sOptionNo = context.getString(R.string.send_log);
        dialog.m_sOptionYes = context.getString(R.string.Cancel);
        dialog.m_cDialogResultCallback = new DialogYesNoWithCheckbox.OnDialogResult() {
            @Override
            public void onResult(int iOption, boolean bCheck)
            {
                if(iOption == 1) {
                    emailLog(context, bCheck);
                }
            }
        };
        dialog.show();

    }

    /**
     * Chooses where log.zip is written, builds it, and passes it to a share intent. The
     * zip-building step is inside the try block, so any failure there is only logged and nothing
     * is shared.
     */
    public static void emailLog(Context context, boolean bIncludeDB)
    {
        Log.d(TAG, "emailLog()");
        String sZipFileName=null;

        String[] permissions;
        boolean bResult = true;

        try {
            // From Jelly Bean onward, read storage permission is required together with write
            // permission.
            if(App.GetSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE};
            } else  {
                permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }

            // Without storage permission, the zip goes into the app's own external files folder,
            // with a "/" added when the path lacks one.
            if (!App.hasPermission(context, permissions))
            {
                sZipFileName = context.getExternalFilesDir("").getAbsolutePath();
                if(!sZipFileName.endsWith("/")) {
                    sZipFileName += "/";
                }
                sZipFileName += "log.zip";
            } else {
                // With local app storage, the log text is first copied to "log.txt" in the
                // external intent folder, next to the zip.
                if(App.useLocalStorageForApp(context)) {
                    File dir = new File(App.getStorageLocationExternalIntent(context));
                    if(dir.exists() == false) {
                        dir.mkdir();
                    }

                    sZipFileName = App.getStorageLocationExternalIntent(context) + "log.zip";
                    Utility.copyFile(App.getStorageFileLog(), App.getStorageLocationExternalIntent(context)+ "log.txt", true);
                } else  {
                    sZipFileName = App.getStorageLocationLog() + "log.zip";
                }
            }

            // Create a zip file from the backup database and log files
            if(bResult) {
                if(BackupHelper.createBackupZip(context, sZipFileName, bIncludeDB, bIncludeDB, true, false, false)) {
                    Log.d(TAG, "emailLog() created zip file");
                } else {
                    bResult = false;
                    Log.d(TAG, "emailLog() failed to create zip file");
                }
            }
        }
        catch (Exception e) {
            bResult = false;
            Log.e(TAG, "emailLog()", e);
        }

        // The share step has its own try block. A failure to start the activity is logged, and the
        // zip is left where it was written.
        if(bResult) {
            try {
                final Intent sendIntent = BaseActivity.getSharedFileIntent(context, new File(sZipFileName), "text/csv");
                // The recipient list is filled in only when App.isPlanPlus is false.
                if(!App.isPlanPlus(context)) {
                    String[] recipients = {"support@vendor.example"};
                    sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                }
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Log for " + context.getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " Log");
                context.startActivity(sendIntent);
            }
            catch (Exception e) {
                Log.e(TAG, "emailLog()", e);
            }
        }
    }

    /**
     * After the base class saves, pending preferences are committed through App.DB when a database
     * is open.
     */
    @Override
    protected void saveSettings()
    {
        super.saveSettings();
        if(App.DB!=null) {
            App.DB.checkCommitPrefs(true);
        }
    }

    /**
     * Reacts to a new spinner value. Moving to EMULATED while syncType is 1 needs confirmation
     * first. Every other change goes directly to changeLocalStorage.
     */
    protected void onDBStorageLocationChanged() {
        final int iStorageID = (int)m_spinnerDBStorageLocation.getSelectedItemLong();
        if(m_iLastStorageID == iStorageID) {
            return;
        }

        Log.d(TAG, "onDBStorageLocationChanged() " + iStorageID);
        // Reads syncType with no default and compares it to 1. This decides whether the
        // confirmation dialog is shown.
        boolean bUSBAlreadySet = App.getPrefLong("syncType") == 1L;
        if(bUSBAlreadySet == true && iStorageID == STORAGE_EMULATED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.local_storage_for_db_usb_enabled);
            // Confirming rewrites syncType to 5 before the storage move runs.
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    App.setPrefLong("syncType", 5L);
                    changeLocalStorage(iStorageID);
                }
            });
            // Declining puts the spinner back to the last applied value. The resulting selection
            // event matches m_iLastStorageID and does nothing.
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    m_spinnerDBStorageLocation.setOption(m_iLastStorageID);
                }
            });
            builder.show();
        } else {
            changeLocalStorage(iStorageID);
        }
    }

    /**
     * Saves the chosen storage mode and moves the app's data to match. A move to the old external
     * location without move permission first asks for it, then tries again.
     */
    private void changeLocalStorage(final int iStorageID) {
        // The old external location needs storage permission before the move
        if(App.useLocalStorageForApp(getContext()) == false && !hasPermissionForDBMove() && iStorageID == STORAGE_EXTERNAL_OLD) {
            requestPermissionForDB(new Runnable() {
                @Override
                public void run() {
                    if (App.useLocalStorageForApp(getContext()) == false) {
                        // After the permission request, the check uses hasPermissionForDB rather
                        // than hasPermissionForDBMove. If it still fails, the spinner reverts and
                        // nothing moves.
                        if (!hasPermissionForDB() && iStorageID == STORAGE_EXTERNAL_OLD) {
                            Log.d(TAG, "changeLocalStorage() does not have the ability to ue old external location due to not having installed older app that used legacy mode");
                            m_spinnerDBStorageLocation.setOption(m_iLastStorageID);
                            return;
                        }
                        changeLocalStorage(iStorageID);
                    }
                }
            }, null, true);
            return;
        }

        // EMULATED stores localStorage as 1 and every other choice stores 0. The old-location flag
        // is true only for EXTERNAL_OLD.
        App.setLocalSetting(getContext(), "localStorage", iStorageID==STORAGE_EMULATED?1L:0L);
        App.setUseOldExternalLocation(getContext(), iStorageID==STORAGE_EXTERNAL_OLD);
        if(App.useLocalStorageForApp(getContext())) {
            App.moveAppToLocalStorage(getContext());
        }
        else {
            // The boolean is true only for EXTERNAL, which separates the app-specific SD location
            // from the old one.
            App.moveAppToSDCardStorage(getContext(), iStorageID==STORAGE_EXTERNAL);
        }

        // Updated only after the move is requested. Until then, a revert still points back to the
        // previous location.
        m_iLastStorageID = iStorageID;
    }

    /**
     * Updates the stored usage count before reading placesAPIUsageCounter, so the number shown is
     * current.
     */
    private void updatePlacesAPICounterDisplay()
    {
        PlacesAutocomplete.updatePlacesAPIUsage(getContext(), true);
        long lUseTotal = App.getPrefLong("placesAPIUsageCounter");

        String sMsg = Utility.getString(getString(R.string.places_api_uses_this_month),  Long.toString(lUseTotal));
        m_textPlacesAPICounter.setText(sMsg);
    }

    /**
     * Builds the push-connection status text. The view is hidden when the text is empty.
     */
    private void updateXMPPInfoDisplay()
    {
        String sLastMessage  = "";
        String sLastEcho     = "";
        String sPauseMessage = null;
        String sPushStatus   = "";

        String sFullMsg = "";
        // The pause window after a failed logon is 15 minutes, which is 900000 ms.
        long lWaitTime  = 15 * 60 * 1000;
        long lNow       = System.currentTimeMillis();

        // Push status is shown only when syncType (default 8) equals 8 and pushSync (default 1)
        // equals 1.
        boolean bPushSync = App.getPrefLong("syncType", 8L) == 8L && App.getPrefLong("pushSync", 1) == 1;
        if(bPushSync) {
            long lLastFailTime = App.getPrefLong(getContext(), "xmppLastLogonFail");
            long lPauseTime = 0;
            // The pause end is calculated before the future-time check below. Example: a failure 5
            // minutes ago gives a pause end 10 minutes from now, and a 10-minute remaining
            // duration is shown.
            if(lLastFailTime > 0) {
                lPauseTime = lLastFailTime + lWaitTime;
            }
            if(lLastFailTime > lNow) {
                // Date must have changed so reset it to right now otherwise it would be stuck in the future
                lLastFailTime = 0;
            }

            // A failure time that was reset to 0 above never shows a pause. The status then falls
            // back to inactive or active.
            if(lLastFailTime > 0 && lNow < lPauseTime) {
                sPauseMessage = Utility.getWeekDayHourMinuteDurationString(getContext(), lPauseTime - lNow, true, true, true, true, true);
            }

            // The status depends only on whether XMPPClient.Instance exists and reports a
            // connection. A pause message is only used while disconnected.
            if (XMPPClient.Instance == null || !XMPPClient.Instance.isConnected()) {
                if(sPauseMessage != null) {
                    // Sync paused
                    sPushStatus = Utility.getString(getString(R.string.xmpp_paused), sPauseMessage);
                } else {
                    sPushStatus = getString(R.string.xmpp_inactive);
                }
            } else {
                sPushStatus = getString(R.string.xmpp_active);
            }

            // Only add if it has a value otherwise the sFullMsg string can end up only containing
            // EOL characters that need to be stripped.
            if(sPushStatus != null && sPushStatus.length() > 0) {
                if (sFullMsg.length() > 0) {
                    sFullMsg += "\n";
                }
                sFullMsg += sPushStatus;
            }
        }

        // The message timestamps need the same sync and push conditions plus xmppShowMessages
        // equal to 1.
        if (App.getPrefLong("syncType", 8L) == 8L && App.getPrefLong("pushSync", 1) == 1 && App.getPrefLong("xmppShowMessages", 0) == 1) {
            long lLastReceived = App.getPrefLong("xmppLastMessageReceived", 0);
            long lLastSent     = App.getPrefLong("xmppLastMessageSent", 0);
            long lLastEcho     = App.getPrefLong("xmppLastMessageEcho", 0);

            String sLastReceivedText = getString(R.string.Never);
            String sLastSendText     = getString(R.string.Never);
            String sLastEchoText     = getString(R.string.Never);
            // A timestamp of 0 means no message yet and keeps the "Never" text.
            if(lLastReceived != 0) {
                sLastReceivedText = DejaLink.getLastSyncTimeText(getContext(), lLastReceived);
            }
            if(lLastSent != 0) {
                sLastSendText = DejaLink.getLastSyncTimeText(getContext(), lLastSent);
            }
            if(lLastEcho != 0) {
                sLastEchoText = DejaLink.getLastSyncTimeText(getContext(), lLastEcho);
            }

            sLastMessage  = Utility.getString(getString(R.string.last_xmpp_message_received), sLastReceivedText);
            Utility.getString(getString(R.string.last_xmpp_message_sent), sLastSendText);
            sLastEcho     = Utility.getString(getString(R.string.last_xmpp_message_echo), sLastEchoText);
            sLastMessage += "\n" + sLastEcho;

            // If this is PushInTime or PushAndSched then show whether push is active
            long lPushSync = App.getPrefLong("pushSync");
            if(lPushSync == 1 || lPushSync == 3) {
                String sStatus;
                if (XMPPClient.Instance == null || !XMPPClient.Instance.isConnected()) {
                    sStatus = getString(R.string.disabled);
                } else {
                    sStatus = getString(R.string.enabled);
                }

                sLastMessage += ", " + sStatus;
            }
        }

        // Status and message lines are joined with newlines. The newline is added only when text
        // is already present, so no blank line is left at the start.
        if(sLastMessage != null && sLastMessage.length() > 0) {
            if (sFullMsg.length() > 0) {
                sFullMsg += "\n";
            }
            sFullMsg += sLastMessage;
        }

        // Trimming removes leftover whitespace, so an empty result hides the view.
        sFullMsg = sFullMsg.trim();
        m_textXMPPInfo.setText(sFullMsg);
        m_textXMPPInfo.setVisibility(sFullMsg.length()>0?View.VISIBLE:View.GONE);
    }

    /**
     * A user-started restore always checks persistent storage first.
     */
    private void onRestoreBackup() {
        onRestoreBackup(true);
    }

    /**
     * Both runnables call back with false, so the persistent-storage check runs once. The restore
     * dialog then opens after the check finishes either way.
     */
    private void onRestoreBackup(boolean bCheckPersistentStorage) {
        Log.d(TAG, "onRestoreBackup()");

        if(bCheckPersistentStorage) {
            boolean bResult = verifyPersistentStorage(true, getString(R.string.check_persistent_storage_for_backup),
                    new Runnable() {
                        @Override
                        public void run() {
                            onRestoreBackup(false);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            onRestoreBackup(false);
                        }
                    });
            // A false result stops here. The restore then continues only through one of the
            // runnables above.
            if (!bResult) {
                return;
            }
        }

        // The restore runs only when the dialog is dismissed with Result true, using the item the
        // user picked.
        RestoreBackupDialog dialog = new RestoreBackupDialog(getContext());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                final RestoreBackupDialog dlg = (RestoreBackupDialog) dialogInterface;
                if(dlg.Result) {
                    Log.d(TAG, "onRestoreBackup() Restoring backup database");
                    // The database is closed on the UI thread before the restore thread starts, so
                    // the file is not open while it is replaced.
                    App.closeDatabase();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The restore and the database reopen both happen on a background
                            // thread. Only the toast is posted back through m_handler to the UI
                            // thread.
                            final boolean bResult = BackupHelper.restoreBackupFromFile(getContext(), dlg.ResultItem);

                            App.openDatabase(getContext());

                            m_handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(bResult) {
                                        DejaLink.toastMessage(getContext(), getString(R.string.backup_restored));
                                    } else {
                                        DejaLink.toastMessage(getContext(), getString(R.string.invalid_backup_file));
                                    }

                                    App.openDatabase(getContext());
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        dialog.show();
    }

    /**
     * Reached by long-pressing the backup or restore row. The folder choice itself is made through
     * requestDocumentBackupFolder.
     */
    private void onSelectBackupFolder() {
        Log.d(TAG, "onSelectBackupFolder()");
        requestDocumentBackupFolder();
    }

}
