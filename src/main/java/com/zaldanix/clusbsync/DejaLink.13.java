package com.zaldanix.clusbsync;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.widget.TextView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.other.FCMActivity;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.SyncProgressDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.services.FirebaseMessageService;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.PPPSync;
import com.zaldanix.clusbsync.sync.USBPacketSync;
import com.zaldanix.clusbsync.sync.USBPacketSyncService;
import com.zaldanix.clusbsync.sync.WirelessSyncService;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity that starts and shows wireless and USB packet syncs and runs the database upkeep after
 * a USB sync. Every sync callback that touches views goes through runOnUiThread, m_handler or
 * mMainHandler.
 */
public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
    protected long m_lLastSyncPCStartOfSync = 0;
    /**
     * HandlerCallback handles messages sent here. onEndOfUSBSync sends what=1 as its final step.
     */
    private final Handler mMainHandler = new Handler(new HandlerCallback());
    /**
     * Starts true, so no USB sync is treated as pending until something clears it. onEndOfUSBSync
     * sets it back first thing.
     */
    private boolean m_bCompletedUSBSync = true;  //set back to true when the USB sync ends
    /**
     * FCM requests for wireless and for USB packet syncs both stamp this one field.
     */
    private long m_lLastFCMStartWifiTime = 0;    //last time we received a FCM message telling the client to start a sync

    private long m_lLastSyncType = 0; //type of the last sync started

    private SyncProgressDialog m_cSyncProgressDialog = null;
    private boolean m_bCanceledSync = false;     //set to true when a sync is canceled by the user

    private final WirelessSyncCallback m_cWirelessCallback = new WirelessSyncCallback();
    private final USBPacketSyncCallback m_cUSBPacketCallback = new USBPacketSyncCallback();

    /**
     * Bridges the wireless service's events to this activity.
     */
    public class WirelessSyncServiceCallback implements WirelessSyncService.WirelessSyncServiceCallback
    {
        @Override
        public void onCreate()
        {
        }

        @Override
        public void onSyncComplete(final int iLoginResult)
        {
            // The result is passed to onWirelessSyncComplete on the UI thread. iLoginResult is
            // final so the Runnable can capture it.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    onWirelessSyncComplete(iLoginResult);
                }
            });
        }

        @Override
        public void onSyncStart()
        {
            Log.d("DejaLink", "WirelessSyncServiceCallback.onSyncStart()");
            // The sync type is recorded before progress is shown. Then m_cWirelessCallback is
            // attached so stage and completion reports from the service reach this activity.
            m_lLastSyncType = 2;
            showProgress(true);
            WirelessSyncService.Instance.setPPPSyncCallback(m_cWirelessCallback);
        }
    }

    /**
     * Receives per-stage progress from PPPSync. Each view change is posted to the UI thread.
     */
    public class WirelessSyncCallback implements PPPSync.PPPSyncCallback
    {
        @Override
        public void onComplete()
        {
            final String sMessage = getString(R.string.key_syncComplete);
            Log.d("DejaLink", "WirelessSyncCallback.onComplete(" + sMessage + ")");
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    showMessage(sMessage);
                    // With no progress dialog open, only the status message changes. Otherwise the
                    // dialog is marked complete and its button is re-enabled.
                    if(m_cSyncProgressDialog != null)
                    {
                        m_cSyncProgressDialog.complete();
                        m_cSyncProgressDialog.setButton(false);
                        m_cSyncProgressDialog.setButtonEnabled(true);
                    }
                }
            });
        }

        @Override
        public void onStage(int iStage, int iPercentComplete)
        {
            String sUIMessage = null;

            // Each listed stage number maps to its own text. Any other number, including 5 and 11,
            // gets the generic progress text.
            switch(iStage)
            {
            case 6:
                sUIMessage = getString(R.string.sync_progress_updating_records);
                break;
            case 1:
                sUIMessage = getString(R.string.sync_progress_updating_contacts);
                break;
            case 2:
                sUIMessage = getString(R.string.sync_progress_updating_calendar);
                break;
            case 4:
                sUIMessage = getString(R.string.sync_progress_updating_memos);
                break;
            case 3:
                sUIMessage = getString(R.string.sync_progress_updating_tasks);
                break;
            case 12:
                sUIMessage = getString(R.string.sync_progress_reading_records);
                break;
            case 7:
                sUIMessage = getString(R.string.sync_progress_reading_contacts);
                break;
            case 8:
                sUIMessage = getString(R.string.sync_progress_reading_calendar);
                break;
            case 10:
                sUIMessage = getString(R.string.sync_progress_reading_memos);
                break;
            case 9:
                sUIMessage = getString(R.string.sync_progress_reading_tasks);
                break;
            default:
                sUIMessage = getString(R.string.sync_progress);
                break;
            }

            // Only the upper bound is clamped: 130 shows as 100, while a negative value passes
            // through unchanged.
            if(iPercentComplete > 100)
                iPercentComplete = 100;

            if(sUIMessage != null)
            {
                // Every "%1" in the template becomes the percentage; for example 45 gives "45".
                sUIMessage = sUIMessage.replace("%1", Long.toString(iPercentComplete));

                final String sMessage = sUIMessage;
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        showMessage(sMessage, false);
                    }
                });
            }
        }
    }

    /**
     * Upkeep after a USB sync. If the database is still not open after App.initialize, every
     * App.DB step is skipped. Contact groups, the last-sync time and the handler message still
     * happen.
     */
    private void onEndOfUSBSync(boolean bUpdateICS)
    {
        final long SyncTime;
        Log.d("DejaLink", "onEndOfUSBSync(" + bUpdateICS + ")");
        m_bCompletedUSBSync = true;
        if(App.DB == null)
        {
            Log.d("DejaLink", "onEndOfUSBSync() DB file not open, initializing");
            App.initialize(DejaLink.this);
        }

        Log.d("DejaLink", "End of sync logic");
        if(App.DB != null)
        {
            // bUpdateICS controls only the rebuild of internal events. The other database steps
            // run either way.
            if(bUpdateICS)
            {
            	AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to USB sync completing");
                App.DB.rebuildInternalEvents(getContext(), false);
            }

            App.DB.createPriorityString();
            App.DB.updateNewnoteField();
            App.DB.restoreRingtones();
            App.DB.updateOldCompletedEvents();
            App.DB.clearContactNextAction();
        }
        // Runs whether or not the database could be opened.
        ContactsSync.createAllContactGroups(getContext());

        if(App.DB != null)
        {
	        App.DB.fillEventTimeZones();
	        
	        App.DB.clearContactHasNote();
	        App.DB.clearContactHasHistory();
	        // m_lLastSyncPCStartOfSync is a protected field that starts at 0.
	        App.DB.updateMemoSortTimes(System.currentTimeMillis(), m_lLastSyncPCStartOfSync);
        }
        
        //Remember the last time we completed a sync
        SyncTime = System.currentTimeMillis();
        // Stored after all the database work, so "lastSyncUSB" holds the time the sync ended, not
        // when it started.
        App.setPrefLong(getContext(), "lastSyncUSB", SyncTime);
        Log.d("DejaLink", "onEndOfUSBSync() Setting last sync time to: " + SyncTime);

        // refresh the last sync time display
        m_handler.post(new Runnable()
        {
            public void run()
            {
                updateLastSyncTimeDisplay();
            }
        });
        // finish this off in the message handler
        Bundle bundle = new Bundle();
        // Queued last, so the handler sees the database work already finished.
        bundle.putLong("AutoSyncFlag", 4);
        bundle.putLong("HowToSync", 1);
        Message message = Message.obtain(mMainHandler, 1);
        message.setData(bundle);
        mMainHandler.sendMessage(message);
    }

    /**
     * Prompts only for a backup-file intent not yet marked "restoredBackup". Both dialog answers
     * set that extra, so the same intent object prompts at most once. Exceptions are logged
     * without detail and swallowed.
     */
    protected void checkForBackupRestoreIntent(Intent intent)
    {
        try
        {
            if(BackupHelper.isIntentBackupFile(intent) == true && intent.getBooleanExtra("restoredBackup", false) == false)
            {
                final Intent intentFinal = intent;
                m_handler.post(new Runnable()
                {
                    public void run()
                    {
                        onRestoreDatabase(intentFinal);
                    }
                });
            }
        }
        catch (Exception e)
        {
            Log.e("DejaLink", "checkForBackupRestoreIntent()");
        }
    }

    private  void onRestoreDatabase(final Intent intent)
    {
        // Checked again because this runs later from a posted Runnable.
        if(BackupHelper.isIntentBackupFile(intent) == true)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.restore_backup_file);
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if(BackupHelper.restoreBackupFromIntent(getContext(), intent) == true)
                        toastMessage(getString(R.string.backup_restored));
                    else
                        toastMessage(getString(R.string.invalid_backup_file));

                    intent.putExtra("restoredBackup", true);
                }
            });
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    intent.putExtra("restoredBackup", true);
                }
            });
            builder.show();
        }
    }

    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);
        // Mode 5 hides search and shows the options and UI-mode items. Every other mode does the
        // reverse.
        if(App.getUIMode() == 5)
        {
            // DejaConnect
            menu.findItem(R.id.search).setVisible(false);
            menu.findItem(R.id.item_menu_options).setVisible(true);
            menu.findItem(R.id.item_menu_ui_mode).setVisible(true);
        }
        else
        {
            // Full
            menu.findItem(R.id.search).setVisible(true);
            menu.findItem(R.id.item_menu_options).setVisible(false);
            menu.findItem(R.id.item_menu_ui_mode).setVisible(false);
        }
    }

    /**
     * True only when syncType is 8, both cloud username and password are non-blank, and the last
     * cloud login result was 3.
     */
    private boolean isCloudSyncAndExpired()
    {
        if(App.getPrefLong(getContext(), "syncType") == 8 &&
           Utility.isNullOrWhiteSpace(App.getPrefStr(getContext(), "cloudUsername")) == false &&
           Utility.isNullOrWhiteSpace(App.getPrefStr(getContext(), "cloudPassword")) == false &&
           App.getPrefLong("cloudLastLoginResult") == 3)
            return true;

        return false;
    }

    /**
     * Shows at most once per calendar day unless bAlwaysShow is set. The shown time is saved after
     * the dialog opens.
     */
    private void showCloudSyncSubscriptionExpired(boolean bAlwaysShow)
    {
        Calendar calToday = Calendar.getInstance();
        Calendar calLast = Calendar.getInstance();
        calLast.setTimeInMillis(App.getPrefLong(getContext(), "cloudLastExpiredMessage"));

        if(bAlwaysShow == true || Utility.isSameDay(calToday, calLast) == false)
        {
            String sMessage = App.getPrefStr("cloudSubscriptionMessage");
            if(Utility.isNullOrWhiteSpace(sMessage) == false)
            {
                // Any server-supplied text follows the fixed text after a blank line.
                sMessage = getString(R.string.cloud_sync_subscription_expired) + "\r\n\r\n" + sMessage;
            }
            else
                sMessage = getString(R.string.cloud_sync_subscription_expired);

            // A period is added unless the text already ends with ".", "!", "?" or ".</a>". For
            // example, "Expired\r\n\r\nRenew now" becomes "Expired<br><br>Renew now.".
            if(sMessage.endsWith(".") == false && sMessage.endsWith("!") == false && sMessage.endsWith("?") == false  && sMessage.endsWith(".</a>") == false)
                sMessage += ".";

            // HTML ignores plain line breaks, so they become <br> before Html.fromHtml.
            sMessage = sMessage.replace("\r\n", "<br>");

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(Html.fromHtml(sMessage));
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.disable_sync, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Switches the sync type to 5, then refreshes the icons and status bar so the
                    // change shows at once.
                    App.setPrefLong(getContext(), "syncType", 5);
                    initializeIconEntries();
                    updateStatusBar();
                }
            });
            AlertDialog dialog = builder.show();
            // The message view exists only after show(). LinkMovementMethod makes its anchors
            // clickable.
            TextView message = (TextView)dialog.findViewById(android.R.id.message);
            message.setMovementMethod(LinkMovementMethod.getInstance());

            App.setPrefLong(getContext(), "cloudLastExpiredMessage", System.currentTimeMillis());
        }
    }

    private void processFCMIntent(Intent intent)
    {
        if(App.isFCMSupported(getContext()) == true && FirebaseMessageService.isFCMMessage(intent.getExtras()) == true)
        {
            if(FirebaseMessageService.useFCMActivity(getContext(), intent.getExtras()) == true)
            {
                Intent newIntent = new Intent(getContext(), FCMActivity.class);

                // Only String extras are copied to FCMActivity; extras of any other type are
                // dropped. This activity then finishes.
                for (String key : intent.getExtras().keySet())
                {
                    Object value = intent.getExtras().get(key);

                    if (value != null && value instanceof String)
                        newIntent.putExtra(key, (String)value);
                }

                startActivity(newIntent);
                finish();
            }
            else
                FirebaseMessageService.processFCMMessage(getContext(), intent.getExtras());
        }
    }

    /**
     * Option 1 selects mode 5, any other option selects 0. Nothing happens if the chosen mode
     * equals the current one.
     */
    private void onSwitchMode()
    {
        final ArrayList<GenericOptionList.GenericOption> cModes = new ArrayList<GenericOptionList.GenericOption>();
        cModes.add(new GenericOptionList.GenericOption(1, getString(R.string.ui_mode_dejaconnect)));
        cModes.add(new GenericOptionList.GenericOption(2, getString(R.string.dejaoffice_mode_full)));
        showGenericSelection(cModes, -1, false, new SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> listSelectedItems, boolean[] listChecked, int iChoice)
            {
                if(listSelectedItems != null && listSelectedItems.size() > 0)
                {
                    long lMode;
                    if((int)((GenericOptionList.GenericOption)listSelectedItems.get(0)).m_lID == 1)
                        lMode = 5;
                    else
                        lMode = 0;

                    if(App.getUIMode(getContext(), false) != lMode)
                    {
                        App.setPrefLong("uiMode", lMode);

                        //Reread the UI mode to make sure app pref is updated before launching new intent
                        App.getUIMode(getContext(), true);

                        // Finishes this instance and starts a fresh one so the new mode takes
                        // effect.
                        DejaLink.this.finish();

                        Intent intent = new Intent(getContext(), DejaLink.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onCancel()
            {
            }
        }, getString(R.string.ui_mode_change_description));
    }

    /**
     * The link text is inserted into the message template. The sync progress dialog is closed
     * first. Touching outside does not dismiss the dialog. The time shown is stored in
     * "usbLastUpdateMessage".
     */
    private void showUSBCLUpgradeMessage()
    {
        Log.d("DejaLink", "showUSBCLUpgradeMessage()");
        String sLink = "<a href=\"https://www.vendor.example/support/kb/usb_sync_changes\">" + getString(R.string.usb_cl_upgrade_message_linkname) + "</a>";
        String sMessage = Utility.getString(getString(R.string.usb_cl_upgrade_message), sLink);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(Html.fromHtml(sMessage));
        builder.setPositiveButton(R.string.ok, null);
        closeSyncProgressDialog();
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        TextView message = (TextView)dialog.findViewById(android.R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());

        App.setPrefLong("usbLastUpdateMessage", System.currentTimeMillis());
    }

    /**
     * Runs on m_handler. Uses syncType 8 when unset, and type 7 gets the generic synchronizing
     * text.
     */
    public void onFCMStartWifiSync()
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("DejaLink", "onFCMStartWifiSync()");
                String sMessage;
                m_lLastFCMStartWifiTime = System.currentTimeMillis();
                showProgressDialog();
                long lSyncType = App.getPrefLong("syncType", 8);

                if(lSyncType == 7)
                    sMessage = getString(R.string.dejalink_synchronizing);
                else
                    sMessage = getInitialWifiSyncMessage(true);

                Log.d("DejaLink", "onFCMStartWifiSync() " + sMessage + " (SyncType=" + lSyncType + ")");
                // Relies on showProgressDialog having just set m_cSyncProgressDialog.
                m_cSyncProgressDialog.updateStatus(sMessage);
                showMessage(sMessage);
            }
        });
    }

    public void onFCMStartUSBPacketSync()
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("DejaLink", "onFCMStartUSBPacketSync()");
                String sMessage;
                m_lLastFCMStartWifiTime = System.currentTimeMillis();
                showProgressDialog();
                // lSyncType is only logged here; the text is always the generic one.
                long lSyncType = App.getPrefLong("syncType", 8);

                sMessage = getString(R.string.dejalink_synchronizing);

                Log.d("DejaLink", "onFCMStartUSBPacketSync() " + sMessage + " (SyncType=" + lSyncType + ")");
                m_cSyncProgressDialog.updateStatus(sMessage);
                showMessage(sMessage);
            }
        });
    }

    private void syncUSBPacket()
    {
        syncUSBPacket(true);
    }

    /**
     * Clears the cancel flag and sets type 10 even when it returns early because setup is missing.
     * In that case no dialog appears. A sync already running is shown, not started again. A failed
     * start is only logged.
     */
    private void syncUSBPacket(boolean bShowProgressDialog)
    {
        Log.d("DejaLink", "syncUSBPacket()");
        boolean bAlreadySyncing = false;
        m_bCanceledSync = false;

        if(USBPacketSyncService.Instance != null && USBPacketSyncService.Instance.isSyncing() == true)
            bAlreadySyncing = true;

        m_lLastSyncType = 10;

        if(bAlreadySyncing == true)
            showProgress(true);
        else
        {
            if(USBPacketSyncService.isSetup(getContext()) == false)
                return;
        }

        if(bShowProgressDialog == true)
        {
            showProgressDialog();
            showMessage(getString(R.string.dejalink_synchronizing));
        }

        if(bAlreadySyncing == false)
        {
            if(USBPacketSyncService.startSync(getContext(), "DejaLink.syncUSBPacket()") == true)
                Log.d("DejaLink", "Starting USB Packet Sync Service");
            else
                Log.d("DejaLink", "Unable to start USB Packet Sync Service");
        }
        else
            Log.d("DejaLink", "USB Packet sync already running, showing progress");
    }

    protected void onUSBPacketSyncStart()
    {
        Log.d("DejaLink", "onUSBPacketSyncStart()");
        showProgress(true);

        // The callback is attached only when a service instance exists.
        if(USBPacketSyncService.Instance != null)
            USBPacketSyncService.Instance.setSyncCallback(m_cUSBPacketCallback);
    }

    /**
     * Acts only while progress is hidden. Once it is visible, later stage reports here change
     * nothing.
     */
    protected void onUSBPacketSyncStage(final USBPacketSync.SyncStage eStage, final int iPercentComplete)
    {
        if(isProgressVisible() == false)
        {
            // The inner runOnUiThread is already on the UI thread, so it runs at once.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showProgress(true);
                    String sUIMessage = null;

                    switch(eStage)
                    {
                    // Native events and native contacts share one message.
                    case WriteNativeEvents:
                    case WriteNativeContacts:
                        sUIMessage = getString(R.string.sync_progress_updating_records);
                        break;
                    case WriteContacts:
                        sUIMessage = getString(R.string.sync_progress_updating_contacts);
                        break;
                    case WriteEvents:
                        sUIMessage = getString(R.string.sync_progress_updating_calendar);
                        break;
                    case WriteMemos:
                        sUIMessage = getString(R.string.sync_progress_updating_memos);
                        break;
                    case WriteTasks:
                        sUIMessage = getString(R.string.sync_progress_updating_tasks);
                        break;
                    case WriteHistories:
                        sUIMessage = getString(R.string.sync_progress_updating_histories);
                        break;
                    case WriteExpenses:
                        sUIMessage = getString(R.string.sync_progress_updating_expenses);
                        break;
                    case WriteOpportunities:
                        sUIMessage = getString(R.string.sync_progress_updating_deals);
                        break;
                    case ReadNativeEvents:
                    case ReadNativeContacts:
                        sUIMessage = getString(R.string.sync_progress_reading_records);
                        break;
                    case ReadContacts:
                       sUIMessage = getString(R.string.sync_progress_reading_contacts);
                       break;
                    case ReadEvents:
                       sUIMessage = getString(R.string.sync_progress_reading_calendar);
                       break;
                    case ReadMemos:
                       sUIMessage = getString(R.string.sync_progress_reading_memos);
                       break;
                    case ReadTasks:
                       sUIMessage = getString(R.string.sync_progress_reading_tasks);
                       break;
                    case ReadHistories:
                        sUIMessage = getString(R.string.sync_progress_reading_histories);
                        break;
                    case ReadExpenses:
                        sUIMessage = getString(R.string.sync_progress_reading_expenses);
                        break;
                    case ReadOpportunities:
                        sUIMessage = getString(R.string.sync_progress_reading_deals);
                        break;
                    case WaitPC:
                        sUIMessage = getString(R.string.waiting_for_pc_sync_to_complete);
                        break;
                    default:
                        sUIMessage = getString(R.string.sync_progress);
                        break;
                    }

                    if(sUIMessage != null)
                    {
                        // Clamped in a local copy because the parameter is final.
                        int iPercent = iPercentComplete;
                        if(iPercent > 100)
                            iPercent = 100;
                        final String sMessage = sUIMessage.replace("%1", Long.toString(iPercent));

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showMessage(sMessage, false);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 1 means complete, 2 means canceled, and any other result shows the failure text.
     */
    private void onUSBPacketSyncComplete(int iLoginResult)
    {
        String sMessage;
        if(iLoginResult == 1)
            sMessage = getString(R.string.key_syncComplete);
        else if(iLoginResult == 2)
            sMessage = getString(R.string.sync_result_canceled);
        else
            sMessage = getString(R.string.dejalink_contacts_syncfailed);

        Log.d("DejaLink", "onUSBPacketSyncComplete(" + sMessage + ")");

        final String sFinalMessage = sMessage;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                showMessage(sFinalMessage);
                if(m_cSyncProgressDialog != null)
                {
                    m_cSyncProgressDialog.complete();
                    m_cSyncProgressDialog.setButton(false);
                    m_cSyncProgressDialog.setButtonEnabled(true);
                }

                showProgress(false);

                updateStatusBar();
            }
        });
    }

    private void cancelUSBPacketSync()
    {
        Log.d("DejaLink", "cancelUSBPacketSync()");
        // The service is stopped only if it is syncing. The cancel message, the flag and hiding
        // progress happen regardless.
        if(USBPacketSyncService.Instance != null && USBPacketSyncService.Instance.isSyncing() == true)
            USBPacketSyncService.Instance.stopService();

        showMessage(getString(R.string.sync_cancel));
        m_bCanceledSync = true;

        showProgress(false);
    }

    private boolean launchLastActivity()
    {
        return false;
    }

    @Override
    public long getAddDate() {
        return 0;
    }

    public static boolean useContactAccounts()
    {
        return false;
    }

    @Override
    public boolean onTitleBar(int button) {
        return false;
    }
}
