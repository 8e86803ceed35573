package com.zaldanix.clusbsync;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.alarms.AlarmAppListActivity;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.deals.DealListActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekGridViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsYearActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.activities.history.HistoryListActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityListActivity;
import com.zaldanix.clusbsync.activities.settings.OptionsListActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.SyncProgressDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.MountService;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import com.zaldanix.clusbsync.sync.MountUsbManager;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{   public ContactsSyncInterface mContactsSync = null; /// Handles all the contact sync
    private final Handler  mMainHandler = new Handler(new HandlerCallback()); /// Handler for messages processed on the UI thread

    private boolean          m_bSyncing                    = false;
    private boolean          m_bInTwoPartSync              = false;
    private Thread           m_threadSync                  = null;
    private boolean          m_bCanceledSync               = false;
    private int              m_iSyncInfo                   = 0;
    private SyncProgressDialog m_cSyncProgressDialog       = null;
    private Hashtable <String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
    private int              m_iSyncingConduit             = 0;
    public static boolean      sUseBuiltInCalendar        = false;
    private boolean          m_bFinishedAutoSyncOnLaunch   = false;
    /// Cached emulator check: -1 unknown, 0 no, 1 yes.
    private static int       m_iIsEmulator                 = -1;
    protected static int     USE_PALM5_PRIORITIES          = 0;
    protected long           m_lLastUsbSyncTime            = 0;
    protected long           m_lLastSyncPCStartOfSync      = 0;
    private int               m_iLastStatusPercent         = 0;
    
    public void onTasks() {
        // Each module screen is started only after the database opens, with request code 1. A
        // failed open shows dialog 5889016 instead.
        if(App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
            Log.d("DejaLink", "onTasks() launching TasksListActivity");
            Intent intent = TasksListActivity.getLaunchIntent(getApplicationContext());

            startActivityForResult(intent, 1);
        }
        else {
            Log.d("DejaLink", "onTasks() failed to open database");
            showDialog(5889016);
        }
    }
    public void onEvents() {
        Intent intent = getEventActivityIntent(this);
        if(intent != null) {
            Log.d("DejaLink", "onEvents() launching events screen");
            startActivityForResult(intent, 1);
        }
        else {
            Log.d("DejaLink", "onEvents() failed to open database");
            showDialog(5889016);
        }
    }
    /**
     *  Returns the events activity Intent based on the user selected default view.
     *  
     * @param context
     * @return Intent ready to use in a startActivity call
     */
    public static Intent getEventActivityIntent(Context context) {
        App.openDatabase(context);
        // With no saved "eventLastView", view 1 is used, which is the day view.
        return getEventActivityIntent(context, (int) App.getPrefLong("eventLastView", 1L));
    }
    
    /**
     *  Returns the events activity Intent based on the passed view type.
     * @param context
     * @param iView View type
     * @return Intent ready to use in a startActivity call
     */
    public static Intent getEventActivityIntent(Context context, int iView) {
        Intent intent;
        
        // Views 2 and 1 open the same week-view activity. The "DAYVIEW" extra is what sets them
        // apart. Any unknown value falls back to the day view, as for 1.
        switch(iView) {
        case 2:
            intent = EventsWeekViewActivity.getLaunchIntent(context);
            break;
        case 3:
            intent = EventsMonthViewActivity.getLaunchIntent(context);
            break;
        case 4:
            intent = EventsListActivity.getLaunchIntent(context);
            break;
        case 5:
            intent = EventsYearActivity.getLaunchIntent(context);
            break;
        case 1:
            intent = EventsWeekViewActivity.getLaunchIntent(context);
            intent.putExtra("DAYVIEW", true);
            break;
        case 6:
            intent = EventsWeekGridViewActivity.getLaunchIntent(context);
            break;
        default:
            intent = EventsWeekViewActivity.getLaunchIntent(context);
            intent.putExtra("DAYVIEW", true);
        }
        
        return intent;
    }
    @Override
    public void onOptions() {
        // With no argument the options open as a context menu, not as OptionsListActivity.
        onOptions(true);
    }
    /**
     *  Launches the options screen.
     * @param bUseContextMenu Whether to use a context menu or launch the Options Activity
     */
    public void onOptions(boolean bUseContextMenu) {
        if(!bUseContextMenu) {
            if(App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
                Log.d("DejaLink", "onOptions() launching OptionsListActivity");
                startActivityForResult(new Intent(getApplicationContext(), OptionsListActivity.class), 1);
            }
            else {
                Log.d("DejaLink", "onOptions() failed to open database");
                showDialog(5889016);
            }
        }
        else {
            Log.d("DejaLink", "onOptions() opening context menu");
            // The context menu is anchored to the root layout view.
            openContextMenu(findViewById(R.id.RelativeLayoutRoot));
        }
    }
    
    public void onCategories() {
        if(App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
            Log.d("DejaLink", "onCategories() launching CategoryListActivity");
            startActivityForResult(new Intent(getApplicationContext(), CategoryListActivity.class), 1);
        }
        else {
            Log.d("DejaLink", "onCategories() failed to open database");
            showDialog(5889016);
        }
    }
    public void onAlarms() {
        // Alarms need SDK 5 or higher. Below that the call returns without any dialog.
        if(App.GetSdkVersion() < 5) {
            Log.d("DejaLink", "onAlarms() failed, API < 5");
            
            return;
        }

        if(App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
            Log.d("DejaLink", "onAlarms() launching AlarmAppListActivity");
            startActivityForResult(new Intent(getApplicationContext(), AlarmAppListActivity.class), 1);
        }
        else {
            Log.d("DejaLink", "onAlarms() failed to open database");
            showDialog(5889016);
        }
    }
    private void onDeals() {
        Log.d("DejaLink", "onDeals()");
        this.onOpenApp(22);
    }
     
    public void onOpenApp(int iApp) {
        Intent intent = null;
        
        if(App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
            Log.d("DejaLink", "onOpenApp() launching app " + iApp);

            // Code 19 and any unlisted code match nothing, so no screen is opened and no dialog is
            // shown.
            if(iApp == 5) {
                intent = MemosListActivity.getLaunchIntent(getApplicationContext());
            } else if(iApp == 9) {
                intent = TodayListActivity.getLaunchIntent(getApplicationContext());
            } else if(iApp == 8) {
                intent = ExpensesListActivity.getLaunchIntent(getApplicationContext());
            } else if(iApp == 15) {
                intent = HistoryListActivity.getLaunchIntent(getApplicationContext());
            } else if(iApp == 19) {
            } else if(iApp == 20) {
                intent = OpportunityListActivity.getLaunchIntent(getApplicationContext());
            } else if (iApp == 22) {
                intent = DealListActivity.getLaunchIntent(getApplicationContext());
            }
        }
        else {
            Log.d("DejaLink", "onOpenApp(" + iApp + ") failed to open database");
            showDialog(5889016);
        }

        if(intent != null)
            startActivityForResult(intent, 1);
    }
    public void onReleaseNotes() {
        // On Nook devices the release notes dialog is never shown.
        if(App.isNook()) {
            Log.d("DejaLink", "onReleaseNotes() skipping, since nook");
            return;
        }
        
        Log.d("DejaLink", "onReleaseNotes()");

        showDialog(6);
    }
    /**
     *  Shows the privacy dialog.
     */
    public void onPrivacy() {
        Log.d("DejaLink", "onPrivacy()");
        
        showDialog(10);
    }
    public void onContacts() {
        if(App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
            Log.d("DejaLink", "onContacts() launching ContactsListActivity");
            startActivityForResult(new Intent(getApplicationContext(), ContactsListActivity.class), 1);
        }
        else {
            Log.d("DejaLink", "onContacts() failed to open database");
            showDialog(5889016);
        }
    }
    /**
     *  Lets the user pick one of the installed launcher activities.
     */
    public void findApplicationIntent() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        // The chosen launcher activity comes back as an activity result with request code 100.
        this.startActivityForResult(pickIntent, 100);
    }
    /**
     *  This is called when the sync has completed.
     *  
     * @param iResult Sync result
     * @param iResultSub Result sub-type
     */
    private void onSyncComplete(long iResult, long iResultSub) {
        try{
            Log.d("DejaLink", "onSyncComplete(" + iResult + ", " + iResultSub +  ") START");
            m_lLastUsbSyncTime = System.currentTimeMillis();
            
            ClxSimpleDateFormat sdf    = new ClxSimpleDateFormat();
            String              sMsg   = "";
            Date                dNow   = Calendar.getInstance().getTime();
            
            if(m_cSyncProgressDialog != null) {
                m_cSyncProgressDialog.setButton(false);
                m_cSyncProgressDialog.setButtonEnabled(true);
            }
            
            // Results 4 and 1 end a two-part sync. Any other result leaves m_bInTwoPartSync as it
            // was.
            if(iResult == 4 || iResult == 1)
                m_bInTwoPartSync = false;
            
            // Only result 2 chooses the button state from emulator and USB state. Every other
            // result shows state 4.
            if(iResult == 2) {
                boolean bUsbConnected = isUsbConnected(this);
                if(isEmulator())
                    updateSyncTextButton(4);
                else if(!bUsbConnected && isUsbApiUsable(getContext()))
                    updateSyncTextButton(1);
                else {
                    Log.d("DejaLink", "updateSyncTextButton() onSyncComplete()");
                    updateSyncTextButton(3);
                }
            }
            else
                updateSyncTextButton(4);
                
            // Everything in this block, including the result message, the background database
            // updates and the auto-close, happens only when m_iSyncInfo is 4. The cancel message,
            // flag handling, widget and status updates below run for every result.
            if(m_iSyncInfo == 4) {
                // Success needs the contacts result and, when the built-in calendar is used, the
                // calendar result as well.
                if(mContactsSync.getSyncResult() && (!sUseBuiltInCalendar || CalendarSync.SYNCRESULT_RESULT))
                    sMsg = getString(R.string.key_syncComplete) + " " + sdf.format(dNow);
                else
                    sMsg = getString(R.string.dejalink_contacts_syncfailed) + " " + sdf.format(dNow);
    
                Log.d("DejaLink", "onSyncComplete()\r\n" + sMsg.replace("\n", "\r\n"));

                // Clear the stored sync flag
                App.setLocalSetting(getContext(), "sync", 0L);
                
                showMessage(sMsg);
                
                /// Show the details button.
                if(m_cSyncProgressDialog != null)
                    m_cSyncProgressDialog.setButtonVisible(true);
                
                removeWPDFile();
                
                final DejaLink context = this;
                // The database maintenance runs on its own thread so it stays off the thread
                // calling onSyncComplete. The steps run in order, and any exception stops the
                // remaining steps and is only logged. m_hashCategoriesToColor is cleared once
                // cleanCategories has used it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("DejaLink", "onSyncComplete() db update thread START");
                            
                            if(App.openDatabase(context) == ClSqlDatabase.OpenDatabaseResult.Success) {
                                App.DB.cleanCategories(true, m_hashCategoriesToColor);
                                m_hashCategoriesToColor = null;
                            }
                            
                            App.DB.updateAttachmentChangesInTable();
                            
                            /// Rebuild the contact birthday/anniversary events
                            App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
                            
                            /// Rebuild the holiday events
                            App.DB.rebuildHolidayInternalEvents();
                            
                            /// Remove the last build internal diff
                            App.DB.clearLastBuildInternal();
                            
                            /// Update the cached event local times
                            App.DB.updateEventLocalTimes();
                            
                            /// Update the contact search fields changed since the start of the sync
                            App.DB.updateContactSearchFields(m_lLastSyncPCStartOfSync);
    
                            /// Assign missing create dates
                            App.DB.fixCreateDates();
                            Log.d("DejaLink", "onSyncComplete() db update thread END");
                        } catch(Exception e) {
                            Log.e("DejaLink", "onSyncComplete() db update thread END", e);
                        }
                    }
                }).start();

            
                // Message 5 is delivered through mMainHandler no sooner than 500 ms later. The log
                // calls it the quit message. The rest of this method still runs first.
                if(isAutoSyncAndCloseMode()) {
                    m_bFinishedAutoSyncOnLaunch = true;
                    Log.d("DejaLink", "isAutoSyncAndCloseMode() - Sending QUIT message");
                    
                    Message msg = Message.obtain(mMainHandler, 5);
                    mMainHandler.sendMessageDelayed(msg, 500);
                    
                }
                else {
                    Log.d("DejaLink", "Not autosyncandclosemode, continuing");
                
                    // Result 9 skips the PC build check. A pcBuildNum of 0 or below means no build
                    // is known and shows nothing. Only builds below 9040 show the upgrade message.
                    if(iResult != 9) {
                        App.getPrefLong("usbLastUpdateMessage");
                        long lPCBuild = App.getPrefLong("pcBuildNum");
                        
                        if(lPCBuild > 0) {
                            if(lPCBuild < 9040) {
                                showUSBCLUpgradeMessage();
                            }
                        }
                    }
                }
            }
            
            if(m_cSyncProgressDialog != null && m_cSyncProgressDialog.m_bCanceled)
                showMessage(getString(R.string.sync_result_canceled));
            
            Log.d("DejaLink", "Setting m_bSyncing to false");
            // Cleared before the join and the post-sync checks, so anything reading m_bSyncing
            // from here on sees the sync as over.
            m_bSyncing = false;
            
            if(m_iSyncInfo == 4) {
                // Alarm rescheduling is delayed by 30000 ms, i.e. 30 s, and only follows a sync
                // where m_iSyncInfo is 4.
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlarmDatabase.logAlarm("DejaLink", "startSetNextAlarm() called (usb sync completed)");
                            startSetNextAlarm(getContext(), true, true, m_handler);
                        } catch (Exception e) {
                            Log.e("DejaLink", "onSyncComplete()", e);
                        }
                    }}, 30000);
            }
    
            /// Wait up to 3 seconds for the sync thread to finish.
            try {
                // The join is bounded to 3000 ms, so the sync thread may still be running when the
                // reference is dropped below.
                if(m_threadSync != null)
                    m_threadSync.join(3000);
            } catch (InterruptedException e) {
                Log.e("DejaLink", "onSyncComplete() - join sync thread failed", e);
            }
    
            m_threadSync = null;

            /// If the user canceled, clear the sync flags instead of running the post-sync checks.
            if(!m_bCanceledSync)
                PostSync_CheckAutoSyncFlags();
            else {
                App.setPrefLong("sync", 0);
                App.setLocalSetting(getContext(), "sync", 0L);
                if(App.DB != null)
                    App.DB.checkCommitPrefs(true);
            }
            
            /// Reset this back to the default.
            USE_PALM5_PRIORITIES = 0;
            usePalm5Priorities();
            
            WidgetHelper.updateWidgets(getContext());
            
            updateStatusBar();
            // The wake lock is released last, after widgets and the status bar are updated.
            if(hasWakeLock())
                releaseWakeLock();
        } catch(Exception e) {
            Log.e("DejaLink", "onSyncComplete()", e);
        }
        
        Log.d("DejaLink", "onSyncComplete() END");
    }
    private void onUpdateSyncStatus(int iStage, int iValue, int iMax) {
        // Integer percent of iValue over iMax, e.g. 37 of 150 gives 3700 / 150 = 24. An iMax of
        // zero or below gives 0 rather than dividing by zero, and the clamps below keep the result
        // within 0..100.
        int     iPercentage = (iMax > 0) ? ((iValue * 100) / iMax) : 0;
        String  sMessage;
        
        if(iPercentage < 0)
            iPercentage = 0;
        if(iPercentage > 100)
            iPercentage = 100;
        
        switch(iStage) {
        case 11: // Updating records
        case 14:
            if(m_iSyncingConduit == 1)
                sMessage = getString(R.string.sync_progress_updating_android_contacts);
            else if(m_iSyncingConduit == 2)
                sMessage = getString(R.string.sync_progress_updating_android_calendar);
            else
                sMessage = getString(R.string.sync_progress_updating_android_records);
            break;
        case 12: // Reading records
        case 13:
            if(m_iSyncingConduit == 1)
                sMessage = getString(R.string.sync_progress_reading_android_contacts);
            else if(m_iSyncingConduit == 2)
                sMessage = getString(R.string.sync_progress_reading_android_calendar);
            else
                sMessage = getString(R.string.sync_progress_reading_android_records);
            break;
        case 1: // Updating records
            if(m_iSyncingConduit == 1)
                sMessage = getString(R.string.sync_progress_updating_android_contacts);
            else if(m_iSyncingConduit == 2)
                sMessage = getString(R.string.sync_progress_updating_android_calendar);
            else
                sMessage = getString(R.string.sync_progress_updating_android_records);
            break;
        case 2: // Reading records
        case 3:
            if(m_iSyncingConduit == 1)
                sMessage = getString(R.string.sync_progress_reading_android_contacts);
            else if(m_iSyncingConduit == 2)
                sMessage = getString(R.string.sync_progress_reading_android_calendar);
            else
                sMessage = getString(R.string.sync_progress_reading_android_records);
            break;
        case 4: // Updating records
            if(m_iSyncingConduit == 1)
                sMessage = getString(R.string.sync_progress_updating_android_contacts);
            else if(m_iSyncingConduit == 2)
                sMessage = getString(R.string.sync_progress_updating_android_calendar);
            else
                sMessage = getString(R.string.sync_progress_updating_android_records);
            break;
        default:
            sMessage = getString(R.string.sync_progress);
            break;
        }
        
        sMessage = sMessage.replace("%1", Integer.toString(iPercentage)); 

        boolean bUpdateTitleBar = false;
        // The title bar is refreshed only when the tens digit changes, e.g. 37 to 42 refreshes but
        // 41 to 49 does not. m_iLastStatusPercent is only updated when that happens, so it holds
        // the last value that reached the title bar.
        if((iPercentage / 10) != (m_iLastStatusPercent / 10)) {
            m_iLastStatusPercent = iPercentage;
            bUpdateTitleBar = true;
        }
        
        showMessage(sMessage, bUpdateTitleBar);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    public static void mount_Unmount_USB(Context context) {
        // Uses a mount delay of 1000 ms.
        mount_Unmount_USB(context, 1000);
    }
    public static void mount_Unmount_USB(Context context, int iTimeout) {
        // The database is closed, a GC is requested and the calling thread sleeps 1 s before
        // MountService is started. The delay extra is only added for a positive iTimeout.
        try {
            App.closeDatabase();
            Runtime.getRuntime().gc();
            
            Thread.sleep(1000);
            
            Intent intent = new Intent(context, MountService.class);
            if(iTimeout > 0)
                intent.putExtra("extraMountDelay", iTimeout);
            context.startService(intent);
        } catch (Exception e) {
            Log.e("DejaLink", "mount_Unmount_USB()", e);
        }
    }
    public static boolean isUsbConnected(Context context)
    {
        boolean bResult = true;
        
        try
        {
            if(isUsbApiUsable(context))
            {
                // On these devices the answer rests on storage availability alone, bypassing the
                // SDK checks below.
                if(App.isEpic() || App.isAtrix() || App.isPhoton())
                    return App.isStorageAvailable();

                // Above MountUsbManager.SDK_VERSION_IGNORE_IF_HIGHER the mass-storage check is
                // skipped and bResult stays true, so the storage fallback below never runs and the
                // result is true.
                if(App.GetSdkVersion() <= MountUsbManager.SDK_VERSION_IGNORE_IF_HIGHER)
                    bResult = MountUsbManager.isUsbMassStorageConnected();
                
                // From SDK 9 up, a negative mass-storage answer falls back to whether storage is
                // available.
                if(App.GetSdkVersion() >= 9)
                {
                    if(!bResult)
                        bResult = App.isStorageAvailable();
                }
                
                return bResult;
            }
            return false;
        } catch (Exception e)
        {
            // Exceptions here are logged only below SDK 14.
            if(App.GetSdkVersion() < 14)
                Log.e("DejaLink", "isUsbConnected()", e);
        }
        // bResult starts as true, so an exception thrown before any check reports USB as
        // connected.
        return bResult; // connected by default unless already found otherwise
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        setGridColumns();
        
        // Recreate the activity in UI mode 5
        if(App.getUIMode() == 5)
            recreate();
    }
    /**
     *  Determines if this device is running under the Android Emulator.
     *  
     * @return true if running on the emulator, otherwise false
     */
    public static boolean isEmulator() {
        // Checked once and cached in a static for the life of the process. Only a Build.DEVICE of
        // exactly "generic" counts as the emulator.
        if(m_iIsEmulator == -1) {
            if(Build.DEVICE.equals("generic"))
                m_iIsEmulator = 1;
            else
                m_iIsEmulator = 0;
        }
        
        return (m_iIsEmulator == 1) ? true : false;
    }
}
