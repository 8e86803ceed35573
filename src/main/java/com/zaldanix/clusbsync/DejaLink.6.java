package com.zaldanix.clusbsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.settings.CloudSettingsActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.OS20Helper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.sync.AutoSyncWorker;
import com.zaldanix.clusbsync.sync.CalendarTable;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSync20;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
    /**
     * 300000 ms. Replaced by the privateTimeout preference whenever refreshPrivacyPassword() runs
     * with a database available.
     */
    public static long                      PRIVACY_EXPIRATION_TIME = (1000 * 60 * 5); // Default to 5 minutes
    public static long                m_lPrivatePasswordExpirationTime = 0;
    public static boolean                  m_bPrivatePasswordEntered = false;
    public static boolean                     m_bPrivateExplicitlySet = false;
    public static long                      m_lEncryptionTimeoutTime = 0;
    public static long                      m_lEncryptionTimeoutLastRefresh = 0;
    private boolean                            m_bCanceledSync = false;
    public static boolean                     m_bManualSyncMode = false;
    public static int                         m_iUsbApiUsable = 0;

    private long                                      m_lLastSyncType = 0;

    private final PlanPlusSyncCallback      m_cPlanPlusCallback = new PlanPlusSyncCallback();

    private final ArrayList<IconEntry>      m_cIconEntries = new ArrayList<IconEntry>();
    private static class IconEntry
    {
        public int m_iID;
        public String m_sName;
        public int    m_iIconID;
        public IconEntry(int iID, String sName, int iIconID)
        {
            m_iID =     iID;
            m_sName =   sName;
            m_iIconID = iIconID;
        }
    }

    public static void scheduleNextAlarmCheck(final Context context)
    {
        // The alarm is set on a separate thread so the caller does not wait on the system service.
        // Failures there are only logged.
        Thread cThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.d("DejaLink", "scheduleNextAlarmCheck() Retrieving alarm service");
                    AlarmManager cAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    if (cAlarmManager != null)
                    {
                        // Twelve hours is 43,200,000 ms. The same value is used for the first
                        // trigger and for the repeat interval.
                        long lNextTime = System.currentTimeMillis() + (1000*60*60*12);

                        Intent cIntent = new Intent(context, com.zaldanix.clusbsync.GenericBroadcastReceiver.class);
                        cIntent.setAction("com.zaldanix.clusbsync.SCHEDULE_NEXT_ALARM_CHECK");
                        PendingIntent cPendingIntent;
                        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
                        // Because the action and request code match on every call, a repeated call
                        // replaces the existing repeating alarm rather than stacking a second one.
                        cPendingIntent = PendingIntent.getBroadcast(context, 0, cIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

                        Log.d("DejaLink", "scheduleNextAlarmCheck() Setting alarm");
                        cAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lNextTime, (1000*60*60*12), cPendingIntent);
                        Log.d("DejaLink", "scheduleNextAlarmCheck() Alarm set");
                    } // if
                }
                catch(Exception ex)
                {
                    Log.e("DejaLink", "scheduleNextAlarmCheck()", ex);
                } // catch
            } // run()
        };

        cThread.start();
    } // scheduleNextAlarmCheck

    public static void scheduleNextAutoSync(final Context context)
    {
        Log.d("DejaLink", "scheduleNextAutoSync()");

        AutoSyncWorker.startAutoSyncWorker(context);
    } // scheduleNextAutoSync

    public static void scheduleRestartWirelessSync(Context context)
    {
        try
        {
            Log.d("DejaLink", "scheduleRestartWirelessSync()");

            Intent cIntent = new Intent(context, com.zaldanix.clusbsync.LocalBroadcastReceiver.class);
            cIntent.setAction("com.zaldanix.clusbsync.SCHEDULE_RESTART_WIRELESSSYNC");
            PendingIntent cPendingIntent = PendingIntent.getBroadcast(context, 0, cIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            AlarmManager cAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // A trigger time of 1000 ms after the epoch is already in the past, so AlarmManager
            // delivers the broadcast right away.
            cAlarmManager.set(AlarmManager.RTC_WAKEUP, 1000, cPendingIntent);
        }
        catch(Exception ex)
        {
            Log.e("DejaLink", "scheduleRestartWirelessSync()", ex);
        } // catch

    } // scheduleRestartWirelessSync()

    public static void scheduleNextAndroidAutoSync(final Context context, String sExplanation)
    {
        scheduleNextAndroidAutoSync(context, -1, sExplanation);
    } // scheduleNextAndroidAutoSync

    public static void scheduleNextAndroidAutoSync(final Context context, long lAutoSyncTime, String sExplanation)
    {
        // A negative time or disabled native sync returns here, before any alarm or preference is
        // touched.
        if (lAutoSyncTime < 0 || App.isNativeSyncEnalbed(context) == false)
            return;

        try
        {
            AlarmManager cAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (cAlarmManager == null || App.DB == null)
            {
                Log.d("DejaLink", "scheduleNextAndroidAutoSync() - DB Not available, unable to schedule sync");
                return;
            } // if

            if (lAutoSyncTime < 0)
                lAutoSyncTime = App.getPrefLong("androidAutoSyncAutoSyncTime", 0);

            if (lAutoSyncTime > 0)
            {
                long lNextTime = App.getPrefLong("androidAutoSyncNextAutoSync", 0);
                long lCurrentTime = System.currentTimeMillis();
                // The stored next time is kept only while it lies between now and one interval
                // ahead. Example: with a 1 hour interval, a stored time 10 minutes ahead is kept,
                // but one 2 hours ahead or already past becomes now + 1 hour.
                if (lNextTime < lCurrentTime || lNextTime > lCurrentTime+lAutoSyncTime)
                    lNextTime = lCurrentTime + lAutoSyncTime;

                // Mark the next time we will auto sync
                if (App.DB != null)
                    App.setPrefLong("androidAutoSyncNextAutoSync", lNextTime);

                Intent cIntent = new Intent(context, com.zaldanix.clusbsync.GenericBroadcastReceiver.class);
                cIntent.setAction("com.zaldanix.clusbsync.SCHEDULE_NEXT_ANDROID_AUTOSYNC");
                cIntent.putExtra("extraReason", sExplanation);
                PendingIntent cPendingIntent = PendingIntent.getBroadcast(context, 0, cIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

                // A one-shot alarm. Request code 0 with FLAG_UPDATE_CURRENT reuses the same
                // PendingIntent for this action, so a new call replaces the pending alarm and its
                // reason extra instead of adding a second one.
                cAlarmManager.set(AlarmManager.RTC_WAKEUP, lNextTime, cPendingIntent);
                Log.d("DejaLink", "Next Android Autosync: " + new Date(lNextTime).toString());
            }
            else
                Log.d("DejaLink", "Next Android Autosync: Never");
        }
        catch(Exception ex)
        {
            Log.e("DejaLink", "scheduleNextAndroidAutoSync()", ex);
        } // catch
    } // scheduleNextAndroidAutoSync

    protected void initializeIconEntries()
    {
        // PlanPlus has its own icons so skip everything below
        if (App.isPlanPlus(getContext()))
        {
            initializeIconEntriesPlanPlus();
            return;
        } // if

        // The list is cleared first so a repeated call rebuilds it instead of appending
        // duplicates. Each ID stays fixed whatever the position of its entry.
        m_cIconEntries.clear();
        m_cIconEntries.add(new IconEntry(2,     getString(R.string.app_name_contacts2),     Icons.getContactIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(3,     getString(R.string.app_name_calendar2),     Icons.getCalendarIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(4,     getString(R.string.app_name_tasks2),        Icons.getTaskIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(5,     getString(R.string.app_name_memos2),        Icons.getMemoIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(9,     getString(R.string.app_name_today2),        Icons.getTodayIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(16,    getString(R.string.app_name_alarms2),       Icons.getAlarmIcon(getContext(), Icons.IconType.Main)));

        if (App.getPrefLong(getContext(), "useDejaExpense") == 1)
            m_cIconEntries.add(new IconEntry(8,      getString(R.string.app_name_expense2),      Icons.getExpenseIcon(getContext(), Icons.IconType.Main)));
        if (App.getPrefLong(getContext(), "useDejaJournal") == 1)
            m_cIconEntries.add(new IconEntry(15,     getString(R.string.app_name_journal2),      Icons.getHistoryIcon(getContext(), Icons.IconType.Main)));

        if (App.isOpportunitiesSupported())
            m_cIconEntries.add(new IconEntry(20,   getString(R.string.app_name_opportinity2),   Icons.getTaskIcon(getContext(), Icons.IconType.Main)));

        if (App.isDealsSupported() && App.getPrefBool(getContext(), "useDeals"))
            m_cIconEntries.add(new IconEntry(22,        getString(R.string.app_name_deals),         Icons.getDealIcon(getContext())));

        // The Sync entry is left out when the sync type preference is 5.
        if (App.getPrefLong("syncType") != 5)
            m_cIconEntries.add(new IconEntry(1,         getString(R.string.Sync),                   Icons.getSyncIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(6,     getString(R.string.options),                Icons.getSettingsIcon(getContext())));
        m_cIconEntries.add(new IconEntry(7,     getString(R.string.categories),             Icons.getCategoryIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(17,    getString(R.string.app_name_templates),     Icons.getTemplateIcon(getContext())));
        m_cIconEntries.add(new IconEntry(11,    getString(R.string.menu_read_android_data), Icons.getRereadIcon(getContext())));

        if (App.isNook() == false && App.isBlackBerry(getContext()) == false)
            m_cIconEntries.add(new IconEntry(13,    getString(R.string.app_name_shortcuts),     Icons.getShortcutIcon(getContext())));

        if (App.isNook() == false)
            m_cIconEntries.add(new IconEntry(12,  getString(R.string.setup_wizard),           Icons.getSetupWizardIcon(getContext())));

        if (App.isNook() == false)
            m_cIconEntries.add(new IconEntry(10, getString(R.string.app_name_ReleaseNotes),     Icons.getReleaseNotesIcon(getContext())));

        m_cIconEntries.add(new IconEntry(21,      getString(R.string.app_name_privacy),     Icons.getPrivacyIcon(getContext())));
        m_cIconEntries.add(new IconEntry(14,         getString(R.string.exit),                 Icons.getExitIcon(getContext())));
    } // initializeIconEntries()

    protected void initializeIconEntriesPlanPlus()
    {
        m_cIconEntries.clear();
        m_cIconEntries.add(new IconEntry(9,        getString(R.string.app_name_Today),        R.drawable.main_today));
        m_cIconEntries.add(new IconEntry(19,     getString(R.string.Planning),              R.drawable.main_planning));
        m_cIconEntries.add(new IconEntry(3,     getString(R.string.calendar),              R.drawable.main_calendar));
        m_cIconEntries.add(new IconEntry(4,        getString(R.string.Tasks),                 R.drawable.main_tasks));
        m_cIconEntries.add(new IconEntry(2,     getString(R.string.Contacts),              R.drawable.main_contacts));
        m_cIconEntries.add(new IconEntry(5,        getString(R.string.Memos),                 R.drawable.main_notepad));
    } // initializeIconEntriesPlanPlus()

    public static void listServices()
    {
        try 
        {
            Log.d("DejaLink", "listServices()");
        }
        catch(Exception ex)
        {
            Log.e("DejaLink", "listServices()", ex);
        }
    }

    public static void logPackages(Context context)
    {
        PackageManager    pm = context.getPackageManager();
        int               iPackage = 0;
        int               iPackageTotal = 0;

        Log.d("DejaLink", "logPackages()");

        // GET_PROVIDERS is needed for the providers array to be filled. It stays null for packages
        // that declare no providers, hence the check below.
        List<PackageInfo> listPackages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
        iPackageTotal = listPackages.size();

        for (iPackage=0; iPackage<iPackageTotal; iPackage++)
        {
            PackageInfo cPackage = listPackages.get(iPackage);

            Log.d("DejaLink", "Package(" + iPackage + " of " + iPackageTotal + "): " + cPackage.packageName);

            // List providers
            if (cPackage.providers != null)
            {
                int iProviders = 0;
            	int iProviderTotal = cPackage.providers.length;
            	for (iProviders=0; iProviders<iProviderTotal; iProviders++)
                {
            		ProviderInfo cProvider = cPackage.providers[iProviders];
                    Log.d("DejaLink", "  Provider (" + iProviders + " of " + iProviderTotal + ") name: " + cProvider.name + "     authority: " + cProvider.authority);
                } // for
            } // if

        } // for
    } // logPackages

    public static boolean isUsbApiUsable(Context context)
    {
        // The manual sync flag is only ever set to true here, never cleared. Once a WPD, PlayBook
        // or BlackBerry check trips it, this method returns false for the rest of the process.
        if (m_iUsbApiUsable == 0)
            m_iUsbApiUsable = 1;

        if (isWPDSync())
            m_bManualSyncMode = true;

        if (App.isBBPlaybook() || App.isBlackBerry(context))
            m_bManualSyncMode = true;

        return m_bManualSyncMode == false;
    } // isUsbApiUsable()

    /**
     * Level-only progress steps pass a null table name and a cursor position of -1.
     */
    public interface GenericProgressCallback
    {
        boolean onProgress(String sTableName, int iCursorPostion, int iLevel, int iMaxLevel);
        void onComplete();
    } // GenericProgressCallback

    public static void logAndroidDB(Context context, GenericProgressCallback cProgress)
    {
        Log.d("DejaLink", "logAndroidDB()");
        
        try
        {
          ContentResolver cResolver = context.getContentResolver();
          // With a callback, progress runs through levels 0, 1 and 2 out of a maximum of 2: before
          // contacts, before calendars, and at the end.
          int iMaxLevel = 0;
          int iLevel = 0;

          if (cProgress != null)
        	  iMaxLevel = 2;

          if (cProgress != null)
              cProgress.onProgress(null, -1, iLevel++, iMaxLevel);
          if (App.useContact20())
          {
              Log.logUri(ContactsSync20.getRawContacts_CONTENT_URI(),    cResolver, cProgress);
              Log.logUri(ContactsSync20.getContacts_CONTENT_URI(),       cResolver, cProgress);
              Log.logUri(ContactsSync20.getData_CONTENT_URI(),           cResolver, cProgress);
              Log.logUri(ContactsSync20.getGroup_CONTENT_URI(),          cResolver, cProgress);
          } // if
          else
          {
              Log.logUri(Uri.parse("content://contacts/people"),                         cResolver, cProgress);
              Log.logUri(Uri.parse("content://contacts/contact_methods"),                cResolver, cProgress);
              Log.logUri(Uri.parse("content://contacts/phones"),                         cResolver, cProgress);
              Log.logUri(Uri.parse("content://contacts/organizations"),                  cResolver, cProgress);
              Log.logUri(Uri.parse("content://contacts/groups"),                         cResolver, cProgress);
              Log.logUri(Uri.parse("content://contacts/groupmembership"),                cResolver, cProgress);
              Log.logUri(Uri.parse("content://contacts/photos"),                         cResolver, cProgress);
          } // else
          if (cProgress != null)
              cProgress.onProgress(null, -1, iLevel++, iMaxLevel);

          Log.logUri(CalendarTable.CALENDARS_URI,                cResolver, cProgress);
          Log.logUri(CalendarTable.CONTENT_URI,                   cResolver, cProgress);
          Log.logUri(CalendarTable.REMINDERS_URI,                 cResolver, cProgress);
          Log.logUri(CalendarTable.CALENDAR_ALERTS_URI,           cResolver, cProgress);
          Log.logUri(CalendarTable.ATTENDEE_URI,                      cResolver, cProgress);
          Log.logUri(CalendarContract.Colors.CONTENT_URI,                 cResolver, cProgress);

          if (App.useLocalStorageForApp(context))
              Log.logInternalData(context);

          if (App.useContact20())
          {
              ContactsSync.checkForPhoneAccount(context);
              ContactsSync.ClxAccount[] cAccounts = ContactsSync.getAccounts(context);

              if(cAccounts != null)
              {
                final int iAccountTotal = cAccounts.length;
                Log.d("DejaLink", "Accounts (" + iAccountTotal + " accounts)");

                for(int iAccount=0; iAccount<iAccountTotal; iAccount++)
                {
                    // Accounts are numbered from 1 in the log, unlike the 0-based package and
                    // provider counters in logPackages().
                    Log.d("DejaLink", "Account " + (iAccount + 1) + " of " + iAccountTotal+ ": " + cAccounts[iAccount].sAccountName + " [" + cAccounts[iAccount].sAccountType + "]");
                } // for
              } // if
              else
                  Log.d("DejaLink", "No accounts detected");
          } // if

          if (App.GetSdkVersion() >= 5)
              OS20Helper.getAccountTypeInfo(context);

          Log.logDirectory(null);
          Log.logDirectory("/sdcard/");
          Log.logDirectory("/");
          if (Environment.getExternalStorageDirectory().toString().toLowerCase().startsWith("/sdcard") == false)
              Log.logDirectory(Environment.getExternalStorageDirectory().toString());    // If the external storage is not under /sdcard, log this location as well
          Log.logDirectory(App.getStorageLocation());

          if (App.isBionic())
              Log.logDirectory("/sdcard-ext/");

          if (new File("/emmc/").exists())
              Log.logDirectory("/emmc/");

          Log.d("DejaLink", "getDataDirectory() = " + Environment.getDataDirectory());
          Log.d("DejaLink", "getExternalStorageDirectory() = " + Environment.getExternalStorageDirectory());
          Log.d("DejaLink", "getRootDirectory() = " + Environment.getRootDirectory());
          Log.d("DejaLink", "getDatabasePath() = " + context.getDatabasePath("temp.db"));
          Log.d("DejaLink", "getDir(MODE_PRIVATE) = " + context.getDir("temp.txt", Context.MODE_PRIVATE));
          Log.d("DejaLink", "getFilesDir() = " + context.getFilesDir());

          if (cProgress != null)
          {
              cProgress.onProgress(null, -1, iLevel++, iMaxLevel);
              cProgress.onComplete();
          } // if
        }
        catch(Exception ex)
        {
            Log.e("DejaLink", "logAndroidDB()", ex);
            // onComplete() runs on both the normal and the failure path, so a caller waiting for
            // it is always released.
            if (cProgress != null)
                cProgress.onComplete();
          } // catch

    } // logAndroidDB()

    public static void refreshPrivacyPassword(boolean bUseDefaultPrivacyEntryIfNotSet)
    {
        // The timeout is reread on every refresh, so a changed preference takes effect on the next
        // check. Without a database the last value, or the 5 minute default, is kept.
        if (App.DB != null)
            PRIVACY_EXPIRATION_TIME =  App.getPrefLong("privateTimeout", 1000 * 60 * 5);

        if (m_bPrivatePasswordEntered == true)
        {
            // An expiration of 0 with the password entered never expires here, because only a
            // nonzero past time clears it. Otherwise each call slides the expiry forward. Example:
            // with the 5 minute default, a call at time t sets the expiry to t+300000.
            if (m_lPrivatePasswordExpirationTime <= System.currentTimeMillis() && m_lPrivatePasswordExpirationTime != 0)
            {
                m_bPrivatePasswordEntered = false;
                m_lPrivatePasswordExpirationTime = 0;
            }
            else
                m_lPrivatePasswordExpirationTime = System.currentTimeMillis() + PRIVACY_EXPIRATION_TIME;
        } // if

        // No password set, so treat the password as entered
        if (bUseDefaultPrivacyEntryIfNotSet == true && m_bPrivatePasswordEntered == false && App.DB != null)
        {
            String sPrivatePassword = App.getPrefStr("privatePassword", "");
            if (sPrivatePassword == null || sPrivatePassword.length() == 0)
            {
                m_lPrivatePasswordExpirationTime = System.currentTimeMillis() + PRIVACY_EXPIRATION_TIME;
                m_bPrivatePasswordEntered = true;
            }
        } // if
    }

    public static boolean isPrivacyPasswordValid(boolean bUseDefaultPrivacyEntryIfNotSet)
    {
        refreshPrivacyPassword(bUseDefaultPrivacyEntryIfNotSet);
        return m_bPrivatePasswordEntered;
    }

    /**
     * Clears all three privacy flags together, so a later check has to re-enter the password or
     * fall back to the no-password default.
     */
    public static void invalidatePrivacyPassword()
    {
        m_bPrivatePasswordEntered = false;
        m_lPrivatePasswordExpirationTime = 0;
        m_bPrivateExplicitlySet = false;
    } // invalidatePrivacyPassword()

    public static void refreshEncryptionPassword()
    {
        refreshEncryptionPassword(false);
    }

    public static void setPrivacyExplicitlySet(boolean bExplicitlySet)
    {
        m_bPrivateExplicitlySet = bExplicitlySet;
    }
    public static boolean isPrivacyExplicitlySet()
    {
        return m_bPrivateExplicitlySet;
    }
    public static void refreshEncryptionPassword(boolean bNewTimeoutLength)
    {
        long lTimeout = App.getPrefLong("encryptionTimeout", 15 * 60 * 1000); // minutes * seconds * milliseconds
        if (lTimeout < 0 || (App.DB != null && App.DB.isEncrypted() == false)) // No timeout if disabled
        {
            // Long.MAX_VALUE on both deadlines makes isEncryptionValid() true at any time, so a
            // negative timeout or an unencrypted database means the encryption never times out.
            m_lEncryptionTimeoutTime = Long.MAX_VALUE;
            m_lEncryptionTimeoutLastRefresh = Long.MAX_VALUE;
            return;
        } // if

        // Only a new timeout length moves the hard deadline. Plain refreshes move only the refresh
        // window.
        if (bNewTimeoutLength == true)
            m_lEncryptionTimeoutTime = System.currentTimeMillis() + lTimeout;

        // On the 1 minute duration allow the timeout to be a bit longer if still in use (slightly longer than 1 minute)
        if (lTimeout == 60 * 1000)
            m_lEncryptionTimeoutLastRefresh = System.currentTimeMillis() + (60 * 1000); // 1 minute
        else // Every other time just refresh for longer incrementals
            m_lEncryptionTimeoutLastRefresh = System.currentTimeMillis() + (15 * 60 * 1000); // minutes * seconds * milliseconds
    }

    public static boolean isEncryptionValid()
    {
        long lCurentTime = System.currentTimeMillis();
        boolean bValid = false;

        // Access stays valid while either deadline is still ahead. Example: a 30 minute timeout
        // with bNewTimeoutLength true at time t gives a hard deadline of t+30 min and a refresh
        // window of t+15 min, so the later one, t+30 min, decides.
        if (lCurentTime <= m_lEncryptionTimeoutLastRefresh || lCurentTime <= m_lEncryptionTimeoutTime)
            bValid = true;

        if (App.DB != null && App.DB.isEncrypted() == false)
            bValid = true;

        return bValid;
    }

    public static void invalidateEncryptionTimeout()
    {
        m_lEncryptionTimeoutLastRefresh = 0;
        m_lEncryptionTimeoutTime = 0;
    } // invalidateEncryptionTimeout

    public static long getPrivacyTimeoutMilliseconds()
    {
        // Returns -1 when no expiry is set or it has already passed, so callers never see zero or
        // a negative remaining time.
        if (m_lPrivatePasswordExpirationTime <= 0 || System.currentTimeMillis() >= m_lPrivatePasswordExpirationTime)
            return -1;

        return m_lPrivatePasswordExpirationTime - System.currentTimeMillis();
    } // getPrivacyTimeoutMilliseconds()

    public void syncCloud()
    {
        syncCloud(true);
    } // syncCloud

    public void syncCloud(boolean bEnableMessageBox)
    {
        int  iStartedSyncService = 0;
        Log.d("DejaLink", "syncCloud(" + bEnableMessageBox + ")");

        m_bCanceledSync = false;
        // If a cloud sync is already running, only its progress is shown, and no second sync is
        // started further down.
        if (CloudSyncService.Instance != null && CloudSyncService.Instance.isSyncing())
            iStartedSyncService = 1;
        m_lLastSyncType = 8;

        if (iStartedSyncService == 1)
        {
            showProgress(true);
        } // if
        else if (CloudSyncService.isSetup(getContext()) == false)
        {
            // Cloud sync is not set up, so open the cloud settings
            if(bEnableMessageBox == true)
                startActivity(new Intent(getContext(), CloudSettingsActivity.class));

            return;
        } // else

        if(bEnableMessageBox == true)
        {
            // Show the progress dialog
            showProgressDialog();
            showMessage(getString(R.string.dejalink_synchronizing));
        } // if

        // Launch cloud sync service if not already running
        if (iStartedSyncService == 0)
        {
            if (CloudSyncService.startSync(getContext(), 'M', "DejaLink.syncCloud()") == true)
                Log.d("DejaLink", "Starting Cloud Sync Service");
            else
                Log.d("DejaLink", "Unable to start Cloud Sync Service");
        } // if
        else
            Log.d("DejaLink", "Cloud sync already running, showing progress");
    } // syncCloud()

    public void syncPlanPlus(boolean bEnableMessageBox)
    {
        // PlanPlus sync is refused until setup has completed. The setup wizard opens instead.
        if (App.getPrefLong("planPlusSetupComplete") == 0)
        {
            onSetupWizard();
            return;
        } // if

        int                iStartedSyncService = 0;

        m_bCanceledSync = false;
        if (PlanPlusSyncService.Instance != null && PlanPlusSyncService.Instance.isSyncing())
            iStartedSyncService = 1;
        m_lLastSyncType = 9;

        // If already syncing, point the sync callback back to this object
        if (iStartedSyncService == 1)
        {
            // The running service is pointed at this activity's callback so its progress reaches
            // this screen and not an earlier instance.
            PlanPlusSyncService.Instance.setSyncCallback(m_cPlanPlusCallback);
            showProgress(true);
        } // if

        if(bEnableMessageBox == true)
        {
            // Show the progress dialog
            showProgressDialog();
            showMessage(getString(R.string.dejalink_synchronizing));
        } // if

        // Launch PlanPlus sync service if not already running
        if (iStartedSyncService == 0)
        {
            if (PlanPlusSyncService.startSync(getContext(), "DejaLink.syncPlanPlus()") == true)
                Log.d("DejaLink", "Starting PlanPlus Sync Service");
            else
                Log.d("DejaLink", "Unable to start PlanPlus Sync Service");
        } // if
        else
            Log.d("DejaLink", "PlanPlus sync already running, showing progress");
    } // syncPlanPlus()
} // DejaLink
