package com.zaldanix.clusbsync;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.SyncProgressDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.services.FirebaseMessageService;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.zaldanix.clusbsync.sync.USBPacketSync;
import com.zaldanix.clusbsync.sync.USBPacketSyncService;
import com.zaldanix.clusbsync.sync.WifiSyncService;
import com.zaldanix.clusbsync.sync.WirelessSyncService;
import com.zaldanix.clusbsync.sync.XMPPClient;
import java.util.ArrayList;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
    public static boolean sUseBuiltInCalendar = false;
    public static boolean sStartHHSyncOnMount = false;
    public static boolean sStartPCSyncOnMount = false;
    
    public static boolean m_bManualSyncMode = false; // Determines if we only sync when the user clicks the sync button 
    public int          mState          = 0;
    public long         mPref_Sync      = 0;
    public long         mPref_SyncDirection = 0;
    public long         mPref_PcBuildNum= 0;
    public long         mAPref_SyncCountHH = 0;
    private final Handler mMainHandler = new Handler(new HandlerCallback());
    
    private final WirelessSyncService.WirelessSyncServiceCallback m_cWirelessSyncServiceCallback = new WirelessSyncServiceCallback();
    public final WifiSyncService.WifiSyncServiceCallback      m_cWifiSyncServiceCallback     = new WifiSyncServiceCallbackImpl();
    private final AndroidSyncService.AndroidSyncServiceCallback   m_cAndroidSyncServiceCallback = new AndroidSyncServiceCallbackImpl();
    private final PlanPlusSyncService.PlanPlusSyncServiceCallback m_cPlanPlusSyncServiceCallback = new PlanPlusSyncServiceCallback();
    private final USBPacketSyncCallback m_cUSBPacketCallback = new USBPacketSyncCallback();
    private final USBPacketSyncService.USBPacketSyncServiceCallback m_cUSBPacketSyncServiceCallback = new USBPacketSyncServiceCallback();
    
    // Used to associate an id with a resource id, description, etc
    private static class IconEntry
    {
        public IconEntry(int id, String name, int iconId)
        {
            this.m_iID = id;
            this.m_sName = name;
            this.m_iIconID = iconId;
        }
        
        public int m_iID;
        public String m_sName;
        public int m_iIconID;
    }
    
    private boolean m_bSyncing = false;
    private long m_lLastSyncType = 0;
    private int m_iSyncInfo = 0;
    public long mDubugLevel = 0;
    
    private AbsListView m_cGridView = null;
    private final IconListAdapter m_cGridData = new IconListAdapter(); // Kept so the icon list is not rebuilt each time the screen is displayed
    private SyncProgressDialog m_cSyncProgressDialog = null;
    private boolean m_bFinishedAutoSyncOnLaunch = false;
    private boolean m_bIsPCSync = false;
    
    protected GenericBroadcastReceiver m_cGenericBroadcastReceiver = null;
    protected boolean m_bFinishAfterImport = false; // Set to the result of importing a vCal file from an intent
    protected long m_lSupressGridViewClickID = 0; // Used to supress a click after a long click so it doesn't open the package. One time use
    
    private boolean m_bWaitingOnWPDSync = false; // We are waiting on WPD sync to complete
    
    protected void checkForVCalFromIntent(Intent intent)
    {
        // Check the intent to open a vCal file
        if (intent != null)
        {
            String action = null;
            if (intent != null)
                action = intent.getAction();

            if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW))
            {
                // Post the import so it happens after initializeView() finishes
                m_handler.post(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        m_bFinishAfterImport = onImportVCalFromIntent(intent);                
                    }
                });
            }
        }                
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        // Any exception below is logged and the rest of the wiring is skipped, so later listeners
        // can stay unattached.
        try
        {
            // Android only accepts a window feature request before content is added, so this must
            // stay ahead of setContentView().
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
            m_iContextMenuID = R.menu.dejalink;
            
            if (App.getUIMode(getContext(), false) == 5) // Direct mode
                setContentView(R.layout.main_direct_mode);
            else
                setContentView(R.layout.main_icon_list);
            
            TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 32);
            
            registerForContextMenu(findViewById(R.id.RelativeLayoutRoot));
            
            initializeIconEntries();
            
            AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,  long id) 
                {   
                    // A long press records the pressed entry's id in m_lSupressGridViewClickID.
                    // The click that follows on that same id is dropped once and the value reset
                    // to 0. Clicks on any other entry pass through and leave the value set.
                    if (m_lSupressGridViewClickID != id)
                    {
                        IconEntry iconEntry = (IconEntry)m_cGridData.getItem(position);
                        onItemSelected(iconEntry);
                        m_cGridView.clearFocus();
                    }
                    else
                    {
                        m_lSupressGridViewClickID = 0;
                    }                                    
                }
            };
            
            m_cGridView = (AbsListView)findViewById(R.id.GridViewIcons);
            if (m_cGridView != null)
            {
                m_cGridView.setOnItemClickListener(onItemClick);
                
                // Both layouts use the same view id, so the adapter is set through the concrete
                // type in use.
                if (m_cGridView instanceof GridView)
                    ((GridView)m_cGridView).setAdapter(m_cGridData);
                else if (m_cGridView instanceof ListView)
                    ((ListView)m_cGridView).setAdapter(m_cGridData);
                
                m_cGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
                {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
                    {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                        
                        // Only add the menu for the Read Android entry
                        if (info.id == 11)
                            getMenuInflater().inflate(R.menu.iconentry_readandroid, menu);
                        
                        // This runs on every long press, including entries that get no menu. The
                        // value stays set until a click on that id consumes it.
                        m_lSupressGridViewClickID = info.id;
                    }
                });
                
                setGridColumns();
            }
            
            // If UI mode direct is enabled then we need to hook up the Sync button
            if (App.getUIMode() == 5)
            {
                ((ImageView)findViewById(R.id.imageViewSync)).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onClickSync();
                    }            
                });
            }

            
            if (App.isPlanPlus(getContext()))
            {
                // Hook up events for buttons
                findViewById(R.id.linearLayoutButtonSync).setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        Log.d("DejaLink", "onClick() (PlanPlus) user clicked Sync button");
                        onClickSync();
                    }
                });
                
                findViewById(R.id.linearLayoutButtonSettings).setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        onOptions(false);
                    }
                });                                                
                
                findViewById(R.id.linearLayoutButtonSync).setOnLongClickListener(new View.OnLongClickListener() 
                {
                    @Override
                    public boolean onLongClick(View v) 
                    {
                        onLongClickSyncPlanPlus();
                        return true; // Returns true since we handled the long click
                    }
                });                                                
            }
            
            // Clicking on the mode lets the user switch modes
            LinearLayout linearLayoutMode = (LinearLayout)findViewById(R.id.linearLayoutMode);
            if (linearLayoutMode != null)
            {
                linearLayoutMode.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        onSwitchMode();
                    }
                });                                                
            }
        }
        catch (Exception e) 
        {Log.e("DejaLink", "initializeView()", e);}
    }    

    @Override
    protected void onResume()
    {
        super.onResume(); // We must call super

        // Make sure the default storage location is valid at this point
        App.getStorageLocation(this, true);

        setTitle(getString(R.string.app_name));

        Intent intent = getIntent();
        Log.d("DejaLink", "onResume() (" + getPackageName() + ") START");
        
        if (intent != null)
            Log.logIntent(intent, "DejaLink.onResume()");

        // Sync requested by the USB event receiver
        boolean bStartSync = false;
        if (intent != null)
        {
            bStartSync = intent.getBooleanExtra("UsbEventReceiver", false);
            Log.d("DejaLink", "syncNow = " + bStartSync);            
        }
                
        // A recent OK button click also starts the sync
        if (App.getLocalSetting(getContext(), "UnmountingForEndOfSync", 0L) > System.currentTimeMillis())
        {
            Log.d("DejaLink", "syncNow = true, due to recent OK button click");
            App.setLocalSetting(getContext(), "UnmountingForEndOfSync", 0L);
            bStartSync = true;
        }
        
        if (sStartPCSyncOnMount)
        {
            Log.d("DejaLink", "sStartPCSyncOnMount = " + sStartPCSyncOnMount);
            bStartSync = true;
        }
        
        if (sStartHHSyncOnMount)
        {
            Log.d("DejaLink", "sStartHHSyncOnMount = " + sStartHHSyncOnMount);
            bStartSync = true;
        }

        Log.d("DejaLink", "m_bWaitingOnWPDSync = " + m_bWaitingOnWPDSync);
        // Calendar settings are only recomputed when no WPD wait is pending and the database
        // opens. Otherwise sUseBuiltInCalendar keeps its previous value.
        if (m_bWaitingOnWPDSync == false)
        {
            // We can check our preferences now
            if (App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success)
            {
                boolean bSyncCategoriesToAccounts = false;
                // Only exactly 1 counts here, while any non-zero value enables
                // syncAndroidCalendarToPC below.
                if (App.getPrefLong("syncCategoriesToAccounts", 0L) == 1)
                    bSyncCategoriesToAccounts = true;
                
                boolean bSyncAndroidCalendarToPC = false;
                if (App.getPrefLong("syncAndroidCalendarToPC", 0L) != 0)
                    bSyncAndroidCalendarToPC = true;
                
                if (bSyncCategoriesToAccounts == true || bSyncAndroidCalendarToPC == true)
                    sUseBuiltInCalendar = true;
                else
                    sUseBuiltInCalendar = false;
                
                // O2A forces the built-in calendar on regardless of the two prefs.
                if (App.isO2A())
                    sUseBuiltInCalendar = true;
                
                // Checked last, so on an emulator the built-in calendar is always off, even when
                // O2A or the prefs would turn it on.
                if (isEmulator() == true)
                    sUseBuiltInCalendar = false;
            }
        }
        else
        {
            Log.d("DejaLink", "Restarting wpdWaitHandler loop");
            wpdWaitHandler();
        }
        
        // Check status of sync
        if (App.DB != null)
        {
            mPref_Sync = App.getPrefLong("sync", 0L);
            mPref_SyncDirection = App.getPrefLong("syncDirection", 0L);
            // Defaults to 1, so an unset build number takes the < 3087 path below.
            mPref_PcBuildNum = App.getPrefLong("pcBuildNum", 1L);
            Log.d("DejaLink",  "Sync: " + mPref_Sync);            
            Log.d("DejaLink",  "PcBuildNum: " + mPref_PcBuildNum);
            
            if (bStartSync == true)
            {
                // Only get the sync count if we really need to
                if (mPref_PcBuildNum < 3087)
                    mAPref_SyncCountHH = AndroidOnlyPreferences.loadSyncCountHH(this);
                else
                {
                    // Skip the startup sync, the user can press the button to start the first sync
                    if (mPref_Sync != -1 && sStartPCSyncOnMount)
                    {
                        updateSyncTextButton(1);
                        Log.d("DejaLink", "Unsetting syncNow, PC never synced");
                        bStartSync = false;
                    }
                }
            }
            
            mDubugLevel = App.getPrefLong("logging", 0L);
        }
        
        Log.d("DejaLink", "syncNow = " + bStartSync + ", m_bSyncing = " + m_bSyncing);
        if (bStartSync == true && m_bSyncing == false)
        {
            Log.d("DejaLink", "Syncing");            
            // Clear the flag so we don't hit this next time
            if (sStartHHSyncOnMount == true)
            {
                sStartHHSyncOnMount = false;
                sync(2);
            }
            else
            {
                sStartPCSyncOnMount = false;
                sync(4);
            }
        }
        else
        {
            Log.d("DejaLink", "Not syncing");            
            
            // The computed state is stored in mState as well as shown.
            showStateInfo(mState = getStateInfo());    
            initializeIconEntries();       
            m_cGridData.notifyDataSetChanged();
            
            if (App.DB != null)
            {
                // If we aren't currently syncing, then we should at least calculate the next valid alarm time
                AlarmDatabase.logAlarm("DejaLink", "startSetNextAlarm(false) called since main screen being displayed");                
                startSetNextAlarm(this, false, false);
            }
            
            // Only show the SD card message if not syncing
            if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_REMOVED) &&
                    m_cSyncProgressDialog == null)
            {
                if (App.isNook() == false)
                    showSDCardRequiredDialog();
            }
        }
        
        // The current screen is only recorded as lastScreen when no other activity was relaunched.
        if (launchLastActivity() == false)
            App.setPrefStr("lastScreen", DejaLink.class.getName());

        if (m_iSyncInfo == 3)
        {
            if (isUsbApiUsable(getContext()) == false)
            {
                Log.d("DejaLink", "updateSyncTextButton() onResume()");
                updateSyncTextButton(m_iSyncInfo);
            }    
        }
        
        Log.d("DejaLink", "Setting up service callbacks");
        // Callbacks are re-registered on each resume. A service already mid-sync gets its UI
        // reattached through syncX(false).
        WirelessSyncService.setWirelessSyncServiceCallback(m_cWirelessSyncServiceCallback);
        WifiSyncService.setWifiSyncServiceCallback(m_cWifiSyncServiceCallback);
        AndroidSyncService.setAndroidSyncServiceCallback(m_cAndroidSyncServiceCallback);
        PlanPlusSyncService.setServiceCallback(m_cPlanPlusSyncServiceCallback);
        if (WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
            syncWireless(false);
        if (CloudSyncService.Instance != null && CloudSyncService.Instance.isSyncing())
            syncCloud(false);
        if (WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing())
            syncWifi(false);
        if (PlanPlusSyncService.Instance != null && PlanPlusSyncService.Instance.isSyncing())
            syncPlanPlus(false);
        
        USBPacketSyncService.setServiceCallback(m_cUSBPacketSyncServiceCallback);
        if (USBPacketSyncService.Instance != null)
            USBPacketSyncService.Instance.setSyncCallback(m_cUSBPacketCallback);
        
        Log.d("DejaLink", "PC Mode: " + isPCMode(getContext()));

        // If the pref is missing, the current static value is passed as the default, so the mode
        // is kept unchanged.
        long lManualSync = App.getPrefLong("manualSync", m_bManualSyncMode == true ? 1L : 0L);
        if (lManualSync == 1)
            m_bManualSyncMode = true;
        else
            m_bManualSyncMode = false;
        
        // The battery receiver is only registered on SDK level 4 and above.
        if (App.GetSdkVersion() >= 4)
        {
            final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiverX(m_cGenericBroadcastReceiver, filter, 2);
        }

        if (App.DB == null)
        {
            if (m_cSyncProgressDialog == null)
            {
                // If sync is set, then we must be waiting for PC to make a connection
                if (App.getLocalSetting(getContext(), "sync", 0L) == 1)
                {
                    m_bSyncing = true;
                    m_bIsPCSync = true;
                    m_lLastSyncType = 1;
                    
                    if (m_eInitializeResult != ClSqlDatabase.OpenDatabaseResult.Success) 
                    {
                        showProgressDialog();           
                        m_cSyncProgressDialog.setButton(false);
                        Log.d("DejaLink", "updateSyncTextButton() onResume() (2)");
                        updateSyncTextButton(3);
                    }
                }
            }
        }
        else
        {
            // The database is open, so clear the sync setting
            if (App.getLocalSetting(getContext(), "sync", 0L) == 1)
                App.setLocalSetting(getContext(), "sync", 0L);
        }
        
        updateStatusBar();
        
        if (App.isInstalledToSdcard(getContext()) == true)
        {
            // The warning is shown once. The pref is set to 1 right after so it never repeats.
            if (App.getPrefLong("sdcardInstallWarning", 0L) == 0)
            {
                showGenericUrlMessage(getContext().getString(R.string.sdcard_install_warning), null, null, null);
                App.setPrefLong("sdcardInstallWarning", 1L);
            }
        }
        
        // If autosync and close is set then we must jump right into sync
        if (isAutoSyncAndCloseMode() == true && m_bFinishedAutoSyncOnLaunch == false)
        {
            Log.d("DejaLink", "Launching autosync from onCreate()");
            // Act as if user pressed Sync button
            startAutoSyncDelayed();                    
        }
        
        // Let us know when we connect
        XMPPClient.setOnXmppConnect(new XMPPClient.OnXmppConnect()
        {
            @Override
            public void onConnect()
            {
                try
                {
                    if (mMainHandler != null)
                    {
                        // The status bar update is posted to mMainHandler. That handler was
                        // created with this activity, so the update runs on its looper thread,
                        // whichever thread raised the connect event.
                        mMainHandler.post(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                updateStatusBar();
                            }
                        });
                    }                                
                }
                catch (Exception ex)
                {Log.e("DejaLink", "OnXmppConnect.onConnect()", ex);}
                
            }
        });
        
        initializeStatusBar();
        updateStatusBar();

        if (isCloudSyncAndExpired() == true)
            showCloudSyncSubscriptionExpired(false);
        
        setGridColumns();
        
        // Resume a prior packet sync if the PC still has sync packets pending
        if (App.getPrefLong("syncType") == 10 && USBPacketSync.hasPCSyncPackets(getContext(), USBPacketSync.getLastSyncStartTime()) == true)
        {
            USBPacketSyncService.startSync(getContext(), "Resuming prior sync");             
            showProgress(true);
        }        
            
        Log.d("DejaLink", "onResume() (" + getPackageName() + ") END");
    }
    
    /**
     * @return 1 if storage is available, 1001 if it is removed, else 1000
     */
    public int getStateInfo() 
    {
        String sdCardStatus = Environment.getExternalStorageState();        
        // Storage availability is tested first, so it returns 1 even when the reported external
        // state is "removed".
        if (App.isStorageAvailable())
        {            
         	return 1;
        }
        else if (sdCardStatus.contentEquals(Environment.MEDIA_REMOVED))
            return 1001;
		else
			return 1000;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.dejalink, menu);
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{        
		int storageInfoCode = getStateInfo();
		
		// the storage device needs to be mounted inorder to find info from it:
		if (storageInfoCode != 1) //success code
		{
            Toast.makeText(this, R.string.msg_db_not_mounted, Toast.LENGTH_LONG).show();
		    showStateInfo(storageInfoCode); //make dialog to show what state we're in:

		    return false;
		}
		
		return onMenuItem(item.getItemId());
	}
    
	/** 
	 * Note: must override this so popup menu works properly
	 */
    @Override
    public boolean onMenuItem(int id)
    {
        boolean showMenuItem = false;
        // In UI mode 5 the base menu handling is skipped entirely.
        if (App.getUIMode() != 5)
            showMenuItem = super.onMenuItem(id);
        
        // Only list DejaLink MAIN menu items NOT shared with other addons here:
        if (showMenuItem == false)
        {
            if (id == R.id.item_menu_options)
                onOptions(false);
            else if (id == R.id.item_menu_ui_mode)
                onSwitchMode();
            else if (id == R.id.item_reread_all)
            {
                onReadAndroid(true);
            }
        }
        
        // Only the base result is returned. Items handled in this method still report false.
        return showMenuItem;
    }
	
	private void onItemSelected(final IconEntry iconEntry)
	{
	    Log.d("DejaLink", "onItemSelected(" + iconEntry.m_iID + ") " + iconEntry.m_sName);

	    // If we are not set to local storage, then we have to enforce permissions
        if (iconEntry.m_iID != 14 && // Exit, release notes and shortcuts are always allowed even without permission
            iconEntry.m_iID != 10 &&
            iconEntry.m_iID != 13 &&
            App.useLocalStorageForApp(getContext()) == false) 
        {
            if (hasPermissionForDB() == false)
            {
                // Request the the DB permission, then rerun onItemSelected()
                requestPermissionForDB(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onItemSelected(iconEntry);
                    }
                });
                return;
            }
        }
        
        switch (iconEntry.m_iID)
        {
        case 1: // Sync
            Log.d("DejaLink", "onItemSelected() user selected ID_SYNC option from list view");
            // Marked as a PC sync before the shared sync path runs.
            m_bIsPCSync = true;
            onClickSync();
            
            break;
        case 2:
        	onContacts();
        	break;
        	
        case 3:
        	onEvents();
        	break;
        	
        case 4:
        	onTasks();
        	break;
        	
        // These IDs all open through onOpenApp(), which receives the ID to choose what to open.
        // IDs not listed here do nothing.
        case 5:
        case 8:
        case 9:
        case 15:
        case 20:
        	onOpenApp(iconEntry.m_iID);
        	break;
        	
        case 7:
        	onCategories();
        	break;
        	
        case 6:
        	onOptions(false);
        	break;
        	
        case 16:
        	onAlarms();
        	break;

        case 11: // Read Android
        	onReadAndroid(false);
        	break;
        case 12:
        	onSetupWizard(); 
            break;
        case 13:
        	onShortcuts();
            break;
        case 10:
        	onReleaseNotes();
            break;
        case 14:
        	onExit();
            break;
        case 17:
        	onTemplates();
            break;
        case 18:
            onEmail();
            break;
        case 19:
            onPlanning();
            break;
        case 21:
            onPrivacy();
            break;    
        case 22:
            onDeals();
            break;                    
        }
	}
	
	/**
	 * onClickSync
	 */
	public void onClickSync()
	{
	    ArrayList<String> permissions = getPermissionsForNativeSync();
        // The runnable re-enters onClickSync(), so permissions still missing after the prompt
        // cause another request. The sync itself only starts once the list is empty.
        if (permissions.size() > 0) // Do we need to prompt for permissions
        {
            Log.d("DejaLink", "onClickSync() Requesting permissions");
            requestPermission(permissions, new Runnable() 
            {
                @Override
                public void run() 
                {
                    onClickSync();
                }
            });
            return;
        }
        
        Log.d("DejaLink", "onClickSync()");
	    
	    // Pending FCM notifications are cleared before any sync starts.
	    FirebaseMessageService.removeFCMNotifications(getContext());
	    
	    showProgressDialog();

        showMessage(getString(R.string.dejalink_synchronizing));
        // m_lLastSyncType is 0 unless onResume() found a pending PC connection, which sets it to
        // 1.
        StartSyncTask startSyncTask = new StartSyncTask(this, m_lLastSyncType);
        startSyncTask.execute();        
	}

}
