package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.AbsListView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.SyncProgressDialog;
import com.zaldanix.clusbsync.helpers.BluetoothAdapterHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.services.FirebaseMessageService;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import com.zaldanix.clusbsync.sync.USBPacketSync;
import com.zaldanix.clusbsync.sync.USBPacketSyncService;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.zaldanix.clusbsync.sync.WifiSyncService;
import com.zaldanix.clusbsync.sync.WirelessSyncService;
import com.zaldanix.clusbsync.sync.XMPPClient;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

/** Initial activity for the sync. */
public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar {
	private static final String TAG = "DejaLink";
	
	public static Activity		CURRENT_ACTIVITY	= null;

	public static final int ACTIVITYRESULT_GENERIC = 1;
	private static final int ACTIVITY_FINDAPPLICATIONINTENT = 100;
	/**
	 * A count of 1500 records is the threshold named "too many" for calendar entries; the contact
	 * constant below uses the same 1500.
	 */
	public static final long CALENDAR_COUNT_TOO_MANY = 1500L;
	public static final long CONTACT_COUNT_TOO_MANY = 1500L;

	private static final int DIALOG_PROGRESS              = 1;
	private static final int DIALOG_FAILEDSYNCHELP        = 3;
	private static final int DIALOG_FIRSTSYNCSETUP        = 4;
	private static final int DIALOG_FIRSTSYNCSETUP_PHASE2 = 5;
	private static final int DIALOG_RELEASENOTES          = 6;
	private static final int DIALOG_GALAXYS2_INSTRUCTIONS = 7;
	private static final int DIALOG_USB_SYNC_UNSUPPORTED  = 8;
	private static final int DIALOG_KINDLE_FIRST_SYNC     = 9;
	private static final int DIALOG_PRIVACY               = 10;

	public static String DISPLAYSIZE_KEY_ALL = "displaySize_ALL";

	public static final String EXTRA_AUTOSYNC_CLOSE_AFTER_SYNC = "autosyncCloseAftersync";
	public static final String EXTRA_AUTOSYNC_ON_LAUNCH = "autosyncOnLaunch";

	private static final int ID_SYNC        = 1;
	private static final int ID_CONTACTS    = 2;
	private static final int ID_CALENDAR    = 3;
	private static final int ID_TASKS       = 4;
	private static final int ID_NOTES       = 5;
	private static final int ID_OPTIONS     = 6;
	private static final int ID_CATEGORIES  = 7;
	private static final int ID_EXPENSES    = 8;
	private static final int ID_TODAYVIEW   = 9;
	private static final int ID_RELEASENOTES = 10;
	private static final int ID_READANDROID = 11;
	private static final int ID_WIZARD      = 12;
	private static final int ID_SHORTCUTS   = 13;
	private static final int ID_EXIT        = 14;
	private static final int ID_HISTORY     = 15;
	private static final int ID_ALARMS      = 16;
	private static final int ID_TEMPLATES   = 17;
	private static final int ID_EMAIL       = 18;
	private static final int ID_PLANNING    = 19;
	private static final int ID_OPPORTUNITY = 20;
	private static final int ID_PRIVACY     = 21;
	private static final int ID_DEALS       = 22;

	public static final String LOCAL_SETTING_UNMOUNTING_FOR_END_OF_SYNC = "UnmountingForEndOfSync";

	public static final int MESSAGE_NONE                              = 0;
	public static final int MESSAGE_SYNCCOMPLETE                      = 1;
	public static final int MESSAGE_SYNCSTATUSUPDATE                  = 2;
	public static final int MESSAGE_CHECKNEWCONTACTS                  = 3;
	public static final int MESSAGE_STARTSYNC                         = 4;
	public static final int MESSAGE_QUIT                              = 5;
	public static final int MESSAGE_ENABLE_CANCEL                     = 100;
	public static final int MESSAGE_REBUILD_INTERNAL_EVENT_DB         = 1000;
	public static final int MESSAGE_REBUILD_INTERNAL_EVENT_DB_COMPLETE = 1001;

	/**
	 * 300000 ms = 5 minutes.
	 */
	public static long PRIVACY_EXPIRATION_TIME = 300000L;

	private static final int SYNCINFO_INITIAL  = 1;
	private static final int SYNCINFO_HH_TO_PC = 2;
	private static final int SYNCINFO_PC_TO_HH = 3;
	private static final int SYNCINFO_COMPLETE = 4;

	public static final boolean USE_DEDUPE_LOGIC = true;

	public static boolean m_bManualSyncMode;
	public static boolean m_bPrivateExplicitlySet;
	public static boolean m_bPrivatePasswordEntered;
	private static PowerManager.WakeLock m_cWakeLockStatic;
	public static long m_lPrivatePasswordExpirationTime;
	private static Thread m_threadSetNextAlarm;
	public static boolean sIsSyncEnabled_MonkeyTesting = true;
	static int sPostAutoSyncFlag;
	public static boolean sUseBuiltInCalendar;
	public static BluetoothAdapterHelper m_bluetoothAdapter = null;
	public static long m_lEncryptionTimeoutTime = 0L;
	public static long m_lEncryptionTimeoutLastRefresh = 0L;
	private static int m_iIsEmulator = -1;
	public static int m_iHighRes = 0;
	public static int m_iXHighRes = 0;
	public static int m_iUsbApiUsable = 0;
	protected static int USE_PALM5_PRIORITIES = 0;
	protected static int TABLET_MODE = 0;
	static int isMSMSync = 0;
	static int iWPDSupported = 0;
	protected static long m_lLastValidateDevicePrompt = 0L;
	protected static int DJOContactAccountSupported = 0;
	protected static int DJOCalendarAccountSupported = 0;
	static int iOldMountLogicSupported = -1;

	public int mState = DISPLAY_STATE_START_UP;
	public long mPref_Sync          = 0;
	public long mPref_SyncDirection = 0;
	public long mPref_PcBuildNum    = 0;
	public long mAPref_SyncCountHH  = 0;

	public ContactObserver mContactObserver = null;

	public String mAccountStr = null;
	public ContactsSyncInterface mContactsSync = null;
	public CalendarSync mCalendarSync = null;
	public WifiSync m_cWifiSync = null;

	/**
	 * Created during construction, so the handler is bound to the looper of the thread that
	 * creates the activity.
	 */
	private final Handler mMainHandler = new Handler(new HandlerCallback());    
	private final DejaLinkSyncCallback mSyncCallback = new DejaLinkSyncCallback();
	private final WirelessSyncCallback m_cWirelessCallback = new WirelessSyncCallback();
	private final WifiSyncCallbackImpl m_cWifiCallback = new WifiSyncCallbackImpl();
	private final PlanPlusSyncCallback m_cPlanPlusCallback = new PlanPlusSyncCallback();
	private final WirelessSyncService.WirelessSyncServiceCallback m_cWirelessSyncServiceCallback = new WirelessSyncServiceCallback();
	public final WifiSyncService.WifiSyncServiceCallback m_cWifiSyncServiceCallback = new WifiSyncServiceCallbackImpl();
	private final AndroidSyncService.AndroidSyncServiceCallback m_cAndroidSyncServiceCallback = new AndroidSyncServiceCallbackImpl();
	private final PlanPlusSyncService.PlanPlusSyncServiceCallback m_cPlanPlusSyncServiceCallback = new PlanPlusSyncServiceCallback();
	private final USBPacketSyncCallback m_cUSBPacketCallback = new USBPacketSyncCallback();
	private final USBPacketSyncService.USBPacketSyncServiceCallback m_cUSBPacketSyncServiceCallback = new USBPacketSyncServiceCallback(); 

	private boolean       m_bSyncing          = false;
	private boolean       m_bInTwoPartSync    = false;   //Currently going through a sync that is part of a larger sync
	private Thread        m_threadSync        = null;
	private boolean       m_bCanceledSync     = false;
	private long          m_lLastSyncType     = 0;
	private int           m_iSyncInfo         = 0;

	public static final int SYNC_DO_NOTHING                   = 0;
	public static final int SYNC_BOTH_SIDES                   = 1;
	public static final int SYNC_HH_THEN_UNMOUNT              = 2;
	public static final int SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE = 4; 
	public static final int SYNC_IMPORT_ANDROID_CONTACTS      = 5;
	public static final int SYNC_HH_ONLY                      = 6;
	public static final int SYNC_PC_ONLY                      = 7; // when we just want to sync with the PC don't worry about being attached through USB
	public static final int SYNC_DEVICE_NO_USB                = 8;
	public static final int SYNC_READ_ANDROID_DATA            = 9; // Read Android Contacts, etc. for displaying in the address book, calendar, etc.

	public static boolean sStartPCSyncOnMount = false;           //Start a PC sync as soon as we are attached to the PC and it is mounted
	public static boolean sRefreshInfo = false;
	public static boolean sStartHHSyncOnMount = false;

	public static final int DISPLAY_STATE_START_UP                    = 0;
	public static final int DISPLAY_STATE_NORMAL                      = 1;
	public static final int DISPLAY_STATE_USB_NOT_MOUNTED             = 1000;
	public static final int DISPLAY_STATE_USB_NO_EXTERNAL_VOLUME      = 1001;
	public static final int DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC   = 1002;

	public long mDubugLevel = 0;

	public String mConduitsStr = "";
	public String mPurgeStr = "";
	public long mDefaultCalendarId = 0;

	private final ArrayList<IconEntry> m_cIconEntries  = new ArrayList<IconEntry>();  // which icon the user selected to go to
	private AbsListView                m_cGridView     = null;
	private final IconListAdapter      m_cGridData     = new IconListAdapter();

	protected static Random m_cRandom = new Random();

	private SyncProgressDialog m_cSyncProgressDialog = null;
	private Intent m_cSyncProgressIntentLaunchOnOK = null;
	
	private boolean m_bSyncContacts = false;

	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
	private int             m_iSyncingConduit           = 0;
	private boolean         m_bAutoSyncOnLaunch         = false; // Sync as soon as the activity is created
	private boolean         m_bFinishedAutoSyncOnLaunch = false;
	private boolean         m_bAutoSyncCloseAfterSync   = false; // Should we close the view when complete -- only valid is m_bAutoSyncOnLaunch is true
	private boolean         m_bIsPCSync                 = false; // During the Sync was it a PC Sync or not
	protected GenericBroadcastReceiver m_cGenericBroadcastReceiver = null;  // only used on verions of the SDK >= 4
	protected String        m_sLastProgressMessage      = null;
	protected long          m_lLastUsbSyncTime          = 0;
	protected boolean       m_bCancelImportVCal         = false;
	protected boolean       m_bFinishAfterImport        = false;
	protected long          m_lSupressGridViewClickID   = 0;
	protected long          m_lLastSyncPCStartOfSync    = 0; // time in milliseconds of when the sync with the PC started

	private Runnable        m_wpdWaitHandlerRunnable    = null;
	private boolean         m_bWaitingOnWPDSync         = false;
	private boolean         m_bCompletedUSBSync         = true;
	private long            m_lLastFCMStartWifiTime     = 0;
	
	private int             m_iLastStatusPercent        = 0;
	private int             m_iCheckLastStatusPercent   = 0;
	private String          m_sCheckLastStatusMessage   = null;

	public class WirelessSyncServiceCallback implements WirelessSyncService.WirelessSyncServiceCallback {
		@Override
		public void onSyncComplete(final int iLoginResult) {
			// Completion can arrive off the UI thread, so it is reposted with runOnUiThread().
			DejaLink.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onWirelessSyncComplete(iLoginResult);
				}
			});
		}

		@Override
		public void onSyncStart() {
			Log.d(TAG, "WirelessSyncServiceCallback.onSyncStart()");
			// Mark the sync as type 2, then route the service's progress to this activity's
			// wireless callback.
			m_lLastSyncType = 2;
			showProgress(true);
			WirelessSyncService.Instance.setPPPSyncCallback(m_cWirelessCallback);
		}

		@Override
		public void onCreate() {
		}
	}

	public class USBPacketSyncCallback implements USBPacketSync.Callback {
		@Override
		public void onStage(USBPacketSync.SyncStage eStage, int iPercent) {
			// Exceptions thrown while handling a stage are logged here so they never propagate
			// back into the USB packet sync.
			try {
				onUSBPacketSyncStage(eStage, iPercent);
			} catch (Exception e) {
				Log.e(TAG, "USBPacketSyncCallback.onStage()", e);
			}
		}

		@Override
		public void onComplete() {
		}
	}

	public class PlanPlusSyncServiceCallback implements PlanPlusSyncService.PlanPlusSyncServiceCallback {
		@Override
		public void onSyncComplete(final int iLoginResult) {
			// Completion is reposted to the UI thread, as for the wireless service.
			DejaLink.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPlanPlusSyncComplete(iLoginResult);
				}
			});
		}

		@Override
		public void onSyncStart() {
			Log.d(TAG, "PlanPlusSyncServiceCallback.onSyncStart()");
			// Mark the sync as type 9 and route the PlanPlus progress to this activity.
			m_lLastSyncType = 9;
			showProgress(true);
			PlanPlusSyncService.Instance.setSyncCallback(m_cPlanPlusCallback);
		}

		@Override
		public void onCreate() {
		}
	}

	private static class IconEntry {
		public int    m_iID;
		public String m_sName;
		public int    m_iIconID;

		public IconEntry(int iID, String sName, int iIconID) {
			m_iID = iID;
			m_sName = sName;
			m_iIconID = iIconID;
		}
	}

	public class DejaLinkSyncCallback implements ContactsSync.SyncCallback {
		@Override
		public void updateStatus(int iStage, int iArg1, int iArg2) {
			Bundle cBundle = new Bundle();
			cBundle.putInt("STAGE", iStage);
			// The stage goes in the Bundle because the message's arg1 and arg2 already carry iArg1
			// and iArg2. Posting to mMainHandler means sync threads never handle the status on
			// their own thread.
			Message cMessage = Message.obtain(mMainHandler, MESSAGE_SYNCSTATUSUPDATE, iArg1, iArg2);
			cMessage.setData(cBundle);
			mMainHandler.sendMessage(cMessage);
		}

		@Override
		public void setConduit(int iConduit) {
			// Only conduits 65 and 68 are mapped. Any other value leaves m_iSyncingConduit at its
			// previous value.
			if (iConduit == 65)
				m_iSyncingConduit = 1;
			else if (iConduit == 68)
				m_iSyncingConduit = 2;
		}
	}

	/**
	 * Static so the task holds no reference to the activity. A null table is passed from
	 * onCreate().
	 */
	private static class CleanCategoriesTask extends AsyncTask<Void, Void, Void> {
		private boolean m_bForceClean;
		private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor;

		public CleanCategoriesTask(boolean bForceClean, Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategoriesToColor) {
			m_bForceClean = bForceClean;
			m_hashCategoriesToColor = hashCategoriesToColor;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The clean is skipped when no database is open, and any exception is logged and
				// swallowed.
				if (App.DB != null)
					App.DB.cleanCategories(m_bForceClean, m_hashCategoriesToColor);
			} catch (Exception e) {
				Log.e(TAG, "CleanCategoriesTask.doInBackground()", e);
			}
			return null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Set again on every start so the app reference points to the activity that is currently
		// visible.
		App.sDejaLink = this;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Clear the XMPP and USB service callbacks so those services stop calling into this
		// activity while it is paused.
		try {
			if (App.GetSdkVersion() >= 4 )	
				unregisterReceiver( this.m_cGenericBroadcastReceiver );
			XMPPClient.setOnXmppConnect(null);
			USBPacketSyncService.setServiceCallback(null);  // Set this back to no callback
		} catch (Exception err) {
			Log.e("DejaLink", "onPause()", err);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			Log.d(TAG, "onDestroy() START");
			// On destroy, any running sync is cancelled and its thread is joined or stopped, so no
			// sync thread outlives the activity. Every failure here is swallowed so that
			// destruction always completes.
			if (m_threadSync != null) {
				if(mContactsSync != null)
					mContactsSync.cancel();

				try {
					// Wait at most 3 seconds for the sync thread; cancel() was issued first so the
					// thread has a chance to end on its own before this timeout forces a stop.
					m_threadSync.join(3000);
				} catch (InterruptedException e) {}

				if (m_threadSync.isAlive())
					m_threadSync.stop();
				m_threadSync = null;
			}	        

			if (m_threadSetNextAlarm != null) {
				try {
					// The alarm thread gets the same 3 second limit. It is static, so clearing it
					// here also affects any other instance of this activity.
					m_threadSetNextAlarm.join(3000);
				} catch (InterruptedException e) {}

				if (m_threadSetNextAlarm.isAlive())
					m_threadSetNextAlarm.stop();

				m_threadSetNextAlarm = null;
			}
		} catch (Exception e) {}

		Log.d(TAG, "onDestroy() END");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Resolve the storage location before super.onCreate() when no database is open yet.
		if (App.DB == null)
			App.getStorageLocation(getContext());
		
		m_iContextViewID = R.id.LinearLayoutTitle;
		super.onCreate(savedInstanceState);
		
		try {			
			Log.logIntent(getIntent(), "DejaLink.onCreate()");
			Intent cIntent = getIntent();
			if (cIntent != null) {
				int iStartAndroidSync = cIntent.getIntExtra("startAndroidSync", 0);
				int iSyncContacts = cIntent.getIntExtra("syncContacts", 0);
				int iSyncCalendar = cIntent.getIntExtra("syncCalendar", 0);
				// A launch with startAndroidSync=1 only sets the Android import flags and
				// schedules the sync, then finishes. It returns before App.sDejaLink is assigned
				// and before the sync objects exist, so nothing below runs for this intent.
				if (iStartAndroidSync == 1) {
					App.initialize(this);
					Log.d(TAG, "startAndroidSync = 1");
						
                    if (iSyncContacts > 0)
                        AndroidSyncService.setFlagContactsFromAndroid(true);

                    if (iSyncCalendar > 0)
                        AndroidSyncService.setFlagCalendarFromAndroid(true);

		            scheduleNextAndroidAutoSync(this, 1, "DejaLink.onCreate() startAndroidSync flag");
					
					// We want to end the activity as quickly as possible
					finish();
					return;
				}
			}

			App.sDejaLink = this;
			
			if (cIntent != null && cIntent.getBooleanExtra(EXTRA_AUTOSYNC_ON_LAUNCH, false) == true) {
				m_bAutoSyncOnLaunch       = true;
				// Close-after-sync defaults to true when the intent asks for autosync on launch.
				// Without autosync on launch both flags are forced false, so a stray close flag is
				// ignored.
				m_bAutoSyncCloseAfterSync = cIntent.getBooleanExtra(EXTRA_AUTOSYNC_CLOSE_AFTER_SYNC, true);
			} else {
				m_bAutoSyncOnLaunch       = false;
				m_bAutoSyncCloseAfterSync = false;
			}

			if (FirebaseMessageService.isFCMNotification(getContext())) {
				// An FCM notification forces autosync on launch but leaves the close-after-sync
				// flag as set above.
				m_bAutoSyncOnLaunch = true;
				// Send a broadcast to do the actual Wifi Sync
				WifiSync.sendBroadcastSync(getContext());
	        }
			
			App.initialize(this);
			mContactsSync = ContactsSync.newInstance(getApplicationContext(), mMainHandler);
			mContactsSync.setSyncCallback(mSyncCallback);

			mCalendarSync = new CalendarSync(getApplicationContext(), mMainHandler);
			mCalendarSync.setSyncCallback(mSyncCallback);

			// This flag starts false, so a fresh instance always opens the database here.
			if (m_bWaitingOnWPDSync == false) {
				ClSqlDatabase.OpenDatabaseResult iResult = App.openDatabase(this);
				if (iResult == ClSqlDatabase.OpenDatabaseResult.Success &&
						App.DB != null &&
						App.DB.m_bUpdatedDb == true) {
					// Only popup with the Release Notes IF it is not a brand new install
                    if (isAutoSyncAndCloseMode() == false &&
                            (App.DB.m_lOldVersion != 0 || App.isBlackBerry(getContext()))) {
                        String sAppVersion = Utility.getVersionName(getContext());
                        if (sAppVersion == null)
                            sAppVersion = "";

	                    // Don't display the Release notes after we updated to 4.4.48
                        if (!App.isPlanPlus(getContext()) && 
                            sAppVersion.equalsIgnoreCase("4.4.48") == false)
                            onReleaseNotes();

                        // Clean up the categories
                        new CleanCategoriesTask(true, null).execute();
	                }
					
					// Turn on the logging for a few days after an update
					App.setPrefLong("firstLaunchThisVersion", System.currentTimeMillis());
		            // Clearing these flags makes the post-update block below run only once per
		            // update, not on every launch.
		            App.DB.m_bUpdatedDb = false;
		            App.DB.m_bUpdatedDbSchema = false;
					Log.clear(true);
					App.enableLogging(true);
					// 3600000 ms per hour * 96 = 345,600,000 ms, i.e. logging stays on for 96
					// hours.
					App.setPrefLong("logEndTime", System.currentTimeMillis() + 3600000L * 96);  // 4 days from now
				}
			}

			// Clean up duplicate categories
			new CleanCategoriesTask(false, null).execute();

            anyCategoriesSyncToAccounts();

            initializeView();
			
	        if (App.DB != null && App.isStorageAvailable()) {
				// The setup wizard opens only when it has never been completed, both tables are
				// empty and the database did not open as Corrupt.
				if (App.getPrefLong(getContext(), "firstSyncSetup", 0) == 0 &&
					App.DB.getRecordCount("contacts") == 0 &&
					App.DB.getRecordCount("calendar") == 0 &&
					m_eInitializeResult != ClSqlDatabase.OpenDatabaseResult.Corrupt) {
					onSetupWizard();
				}
	        } else {
		        // Storage isn't available, ask for permission to it first
	        	if (App.getPrefLong(getContext(), "firstSyncSetup") == 0 && 
	        		App.useLocalStorageForApp(getContext()) == false &&
	        		hasPermissionForDB() == false) {
	                // Once storage permission is granted the database may only then be open, so
	                // the first-sync conditions are checked again inside the callback.
	                requestPermissionForDB(new Runnable() {
	        			@Override
	        			public void run() {
	        				if (App.DB != null && 
	        					App.getPrefLong(getContext(), "firstSyncSetup") == 0 && 
	        					App.DB.getRecordCount("contacts") == 0 && 
	        					App.DB.getRecordCount("calendar") == 0)
	        					onSetupWizard();
	        			}
	                });
	            }
	        }
			
            // The receiver is created only on SDK 4 or later, matching the SDK check in onPause()
            // that unregisters it.
            if (App.GetSdkVersion() >= 4 )
                m_cGenericBroadcastReceiver = new GenericBroadcastReceiver();

			verifyNoCategoryColor();

			setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
			
            // The Kindle Fire might need instructions on how to sync
            if (App.isKindleFire() == true &&
                App.getPrefLong("syncType", 8) == 1 &&
                App.getPrefLong("kindleUsbInstructionsDisplayed", 0) == 0)
                showDialog(DIALOG_KINDLE_FIRST_SYNC);

			// Can we import or sync a vCal/iCal file passed to us through a mime-type intent?
			checkForVCalFromIntent(getIntent());
			
			// Perform a sync Backup/Restore if it is being requested
			checkForBackupRestoreIntent(getIntent());

			// FCM intents are processed only when FCM is both supported and enabled on this
			// device.
			if (cIntent != null && App.isFCMSupported(getContext()) && App.isFCMEnabled(getContext())) {
				processFCMIntent(cIntent);
			}

			WidgetHelper.updateWidgets(getContext(), false);
		} catch (Exception e) {
			Log.e(TAG, "onCreate()", e);
		}
		
		Log.d(TAG, "onCreate() END");
	}
}
