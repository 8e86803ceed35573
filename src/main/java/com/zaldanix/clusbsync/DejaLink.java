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
import com.zaldanix.clusbsync.database.CLPreferences;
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
import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.CalendarContract;
import android.telephony.SubscriptionManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.zaldanix.clusbsync.activities.alarms.AlarmAppListActivity;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.deals.DealListActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekGridViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsYearActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.activities.history.HistoryListActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityListActivity;
import com.zaldanix.clusbsync.activities.other.FCMActivity;
import com.zaldanix.clusbsync.activities.other.TransparentActivity;
import com.zaldanix.clusbsync.activities.settings.CloudSettingsActivity;
import com.zaldanix.clusbsync.activities.settings.OptionsListActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.templates.TemplateListActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardShortcutsActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardWelcomeActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardWelcomeClassicActivity;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.FirstSyncSetupDialog;
import com.zaldanix.clusbsync.dialogs.FirstSyncSetupPhase2Dialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.GenericUrlDialog;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.dialogs.PrivacyDialog;
import com.zaldanix.clusbsync.dialogs.ReleaseNotesDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.MediaScan;
import com.zaldanix.clusbsync.helpers.MountService;
import com.zaldanix.clusbsync.helpers.OS20Helper;
import com.zaldanix.clusbsync.options.DisplaySize;
import com.zaldanix.clusbsync.sync.AutoSyncWorker;
import com.zaldanix.clusbsync.sync.CalendarTable;
import com.zaldanix.clusbsync.sync.CloudSync;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.zaldanix.clusbsync.sync.ContactsSync20;
import com.zaldanix.clusbsync.sync.MountUsbManager;
import com.zaldanix.clusbsync.sync.PPPSync;
import com.zaldanix.ppp.ClxPPPHostService;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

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
    public static boolean m_bManualSyncMode = false; // Determines if we only sync when the user clicks the sync button 
    public static boolean                     m_bPrivateExplicitlySet = false;
    public static boolean                  m_bPrivatePasswordEntered = false;
	private static PowerManager.WakeLock m_cWakeLockStatic = null; // keeps the device awake while the alarm thread runs
    public static long                m_lPrivatePasswordExpirationTime = 0;
	private static Thread   m_threadSetNextAlarm           = null;  // used so that the startSetNextAlarm() function does not spawn multiple threads
	public static boolean sIsSyncEnabled_MonkeyTesting = true;
	static int 						sPostAutoSyncFlag							= 0;
    public static boolean sUseBuiltInCalendar = false;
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
            if (App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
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
                        updateSyncTextButton(SYNCINFO_INITIAL);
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
                sync(SYNC_HH_THEN_UNMOUNT);
            }
            else
            {
                sStartPCSyncOnMount = false;
                sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE);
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

        if (m_iSyncInfo == SYNCINFO_PC_TO_HH)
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
                        updateSyncTextButton(SYNCINFO_PC_TO_HH);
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
         	return DISPLAY_STATE_NORMAL;
        }
        else if (sdCardStatus.contentEquals(Environment.MEDIA_REMOVED))
            return DISPLAY_STATE_USB_NO_EXTERNAL_VOLUME;
		else
			return DISPLAY_STATE_USB_NOT_MOUNTED;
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
		if (storageInfoCode != DISPLAY_STATE_NORMAL) //success code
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
        if (App.getUIMode() != CLPreferences.UI_MODE_DIRECT)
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
        if (iconEntry.m_iID != ID_EXIT && // Exit, release notes and shortcuts are always allowed even without permission
            iconEntry.m_iID != ID_RELEASENOTES &&
            iconEntry.m_iID != ID_SHORTCUTS &&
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
        case ID_SYNC: // Sync
            Log.d("DejaLink", "onItemSelected() user selected ID_SYNC option from list view");
            // Marked as a PC sync before the shared sync path runs.
            m_bIsPCSync = true;
            onClickSync();
            
            break;
        case ID_CONTACTS:
        	onContacts();
        	break;
        	
        case ID_CALENDAR:
        	onEvents();
        	break;
        	
        case ID_TASKS:
        	onTasks();
        	break;
        	
        // These IDs all open through onOpenApp(), which receives the ID to choose what to open.
        // IDs not listed here do nothing.
        case ID_NOTES:
        case ID_EXPENSES:
        case ID_TODAYVIEW:
        case ID_HISTORY:
        case ID_OPPORTUNITY:
        	onOpenApp(iconEntry.m_iID);
        	break;
        	
        case ID_CATEGORIES:
        	onCategories();
        	break;
        	
        case ID_OPTIONS:
        	onOptions(false);
        	break;
        	
        case ID_ALARMS:
        	onAlarms();
        	break;

        case ID_READANDROID: // Read Android
        	onReadAndroid(false);
        	break;
        case ID_WIZARD:
        	onSetupWizard(); 
            break;
        case ID_SHORTCUTS:
        	onShortcuts();
            break;
        case ID_RELEASENOTES:
        	onReleaseNotes();
            break;
        case ID_EXIT:
        	onExit();
            break;
        case ID_TEMPLATES:
        	onTemplates();
            break;
        case ID_EMAIL:
            onEmail();
            break;
        case ID_PLANNING:
            onPlanning();
            break;
        case ID_PRIVACY:
            onPrivacy();
            break;    
        case ID_DEALS:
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
		
    /**
     * Starts the sync for the given sync type.
     * 
     * @param lSyncType The sync type to run
     */
    private void syncBySyncType(long lSyncType)
    {
    	Log.d("DejaLink", "syncBySyncType(" + lSyncType + ")");
    	
    	// The native sync check runs first, so while it is running no type of sync can start from
    	// here.
    	if ( AndroidSyncService.isInstanceSyncing() )
		{
			closeSyncProgressDialog();
			try
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this.getContext());
				adb.setTitle(R.string.app_name);
				adb.setMessage(R.string.native_sync_running_try_later);
				adb.setPositiveButton(R.string.ok, null);
				adb.show();
				
				Log.d("DejaLink", "onClickSync() - Skipping sync since native sync is running");
			}
			catch (Exception ex2)
			{
				Log.e("DejaLink", "syncBySyncType() Trying to show sync already running message", ex2);
			}
			return;
		}
		
		/*
		 * Wireless Sync
		 */
       if (lSyncType == 2L)
       {
    	   this.syncWireless();
    	   return;
       }
		/*
		 * CLOUD Sync
		 */
       if (lSyncType == 8L)
       {
    	   syncCloud();
    	   return;
       }
       
		/*
		 * PlanPlus Sync
		 */
       if (lSyncType == 9L)
       {
    	   syncPlanPlus(true);
    	   return;
       }
       
		/*
		 * USB Sync
		 */
       if (lSyncType != 3L && lSyncType != 6L && lSyncType != 7L)
       {
    	   if (lSyncType == 1L)
    		   syncUSB();
    	   else if (lSyncType == 10L)
    		   syncUSBPacket();
    	   return;
       }
       
		/*
		 * Requires that debugging be enabled
		 */
       if (lSyncType == 6L && !App.isDebuggingEnabled(this.getContext()))
       {
			this.closeSyncProgressDialog();
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this.getContext());
			adb.setTitle(R.string.app_name);
			
			adb.setMessage(R.string.debugmode_not_enabled);
			adb.setPositiveButton(R.string.debug_mode_setting, new DialogInterface.OnClickListener() 
			{
	        	public void onClick(DialogInterface dialog, int whichButton) 
       			{ 
	        		Intent intent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
	        		startActivity(intent);
       			} 
	        });
			adb.show();
			return;
       }
       
		/*
		 * Bluetooth Sync, requires that Bluetooth be on
		 */
       if (lSyncType == 7L && !DejaLink.isBluetoothOn())
       {
			this.closeSyncProgressDialog();
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this.getContext());
			adb.setTitle(R.string.app_name);
			
			adb.setMessage(R.string.bluetooth_not_on);
			adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	        {
	        	public void onClick(DialogInterface dialog, int whichButton) 
       			{ 
	        		Intent intent = new Intent(BluetoothAdapterHelper.get_ACTION_REQUEST_ENABLE());
   					startActivity(intent);
       			} 
	         } );
			adb.setNegativeButton(R.string.Cancel, null);
			adb.show();
			return;
       }
       
       // Only types 3, 6 (with debugging on) and 7 (with Bluetooth on) reach the Wi-Fi sync.
       this.syncWifi();
    }
	
    
    /**
     * Starts a sync over USB, mounting the device first if it is unmounted.
     */
    private void syncUSB()
    {
    	Log.d("DejaLink", "syncUSB()");
		
	    // The count is increased before any check, so it also counts attempts that return early.
	    AndroidOnlyPreferences.incrementSyncCountHH(this);

		long lMountedState = AndroidOnlyPreferences.getMountedState();
		// The mount state at the start is saved so that the type 4 post-sync step can put it back.
		AndroidOnlyPreferences.saveMountedState(this, lMountedState);
		
		m_hashCategoriesToColor = null;
		
		
		if (sIsSyncEnabled_MonkeyTesting)
		{
			// State 2 is the unmounted state. No sync runs in this branch; with MSM the mount is
			// only requested, and sStartHHSyncOnMount marks that the sync is still pending.
			if (lMountedState == 2L)
			{
    			if (App.isDroidX() == true || App.isDroid2() == true)
    			{
    				toastMessage(getString(R.string.sync_error_sdcard_not_available));
    				return;
    			}
				
				if (isMSMSync())
				{
        			Log.d("DejaLink", "Device is unmounted, mounting for sync");
					sStartHHSyncOnMount = true;
					mount_Unmount_USB(this);
				}
				
				return;
			}
			else
			{
	        	Log.d("DejaLink", "Device is mounted, running sync then unmounting so PC can sync");

    			// With mPref_SyncDirection 1 the handheld phase is skipped, and the flag-2
    			// post-sync step runs at once, as if that phase had finished.
    			if (mPref_PcBuildNum >= 3087L) // PC builds from here on allow skipping the HH sync phase
	        	{
		        	if (mPref_SyncDirection != 1L)
		        	{
		        		Log.d("DejaLink", "Syncing due to sync button being clicked");
		        		sync(SYNC_HH_THEN_UNMOUNT);// SYNC_HH_THEN_UNMOUNT: sync, then unmount so PC can sync
		        	}
		        	else 
		        	{
		        		Log.d("DejaLink", "Skipping SYNC_HH_THEN_UNMOUNT phase");
			        	sPostAutoSyncFlag = 2;
			        	
		        		PostSync_CheckAutoSyncFlags();
		        	}
	        	}
	        	else
	        	{
	        		Log.d("DejaLink", "Syncing due to sync button being clicked(2)");
	        		sync(SYNC_HH_THEN_UNMOUNT);// SYNC_HH_THEN_UNMOUNT: sync, then unmount so PC can sync
	        	}
			}
		}
		else
		{
	        Log.d("DejaLink", "Skipping sync phase since sIsSyncEnabled_MonkeyTesting is false");
		}
    }

    
	/**
	 * Shows the message for the given state.
	 */
	public void showStateInfo(int iState)
	{
		// Only state 1002 builds a message; any other state shows nothing unless an exception
		// occurs.
		String sInfo = "";
		
		try 
		{
			if (App.DB != null)
				App.DB.getPrefLong("pcSyncCounter", 0L);
			
			switch (iState)
			{
			case DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC: {
	        		if ((App.isDroidX() == true || App.isDroid2() == true)  && isPCMode(this.getContext()))
	        		{
	        			if (m_cSyncProgressDialog != null)
	        				m_cSyncProgressDialog.dismiss();

						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setTitle(com.zaldanix.clusbsync.R.string.app_name);
		
						adb.setMessage(com.zaldanix.clusbsync.R.string.pcmode_help);
						adb.setPositiveButton(com.zaldanix.clusbsync.R.string.Help, new DialogInterface.OnClickListener() 
		        		{
		        			public void onClick(final DialogInterface dialog, int which) 
	        				{ 
	        					startBrowser("http://www.syncvendor.example/support/howto/android-sync-troubleshooting.html");
	        				} 
	        			} );
						adb.setNegativeButton(com.zaldanix.clusbsync.R.string.ok, null);
						
						adb.show();
						
	        			// The dialog replaces the text message, so sInfo stays empty and
	        			// showMessage() is not called.
	        			sInfo = "";
	        		}
	        		else
	        		{
	        			sInfo = sInfo + getString(com.zaldanix.clusbsync.R.string.msg_connect_usb);
	        		}

					break;
        		}
			}
		}
		catch (Exception ex)
		{
			sInfo = "" + ex.getLocalizedMessage();
		}
		
		if ((sInfo != null) && (!sInfo.equals("")))
			showMessage(sInfo);

		return;
	}

	@Override
	public void showMessage(String sMessage, boolean bLog, Intent cLaunchOnOK)
	{
		// The intent is stored even when no dialog is open or the message is empty.
		m_cSyncProgressIntentLaunchOnOK = cLaunchOnOK;
		// sMessage must not be null; a message of only whitespace is dropped.
		String sTrimmed = sMessage.trim();
		
		if (m_cSyncProgressDialog != null && sTrimmed != null && !sTrimmed.equals(""))
		{
			m_sLastProgressMessage = sTrimmed;
			m_cSyncProgressDialog.updateStatus(sTrimmed);
			
			if (bLog)
				Log.d("DejaLink", "showMessage(\"" + sTrimmed + "\")");
		}
	}

	@Override
	public void showMessage(Spanned cMessage, boolean bLog, Intent cLaunchOnOK)
	{
		m_cSyncProgressIntentLaunchOnOK = cLaunchOnOK;
		
		if (m_cSyncProgressDialog != null && cMessage != null)
		{
			m_sLastProgressMessage = cMessage.toString();
			m_cSyncProgressDialog.updateStatus(cMessage);
			
			if (bLog)
				Log.d("DejaLink", "showMessage(\"" + cMessage.toString() + "\")");
		}
	}

	public void toastMessage(String sMessage)
	{
		toastMessage(getContext(), sMessage);
	}

	public static void toastMessage(Context cContext, String sMessage)
	{
		// A null context or message is ignored instead of raising an error.
		if (cContext == null || sMessage == null)
			return;
		
		// the Nook does not show the SD card not available message
		if (App.isNook() && sMessage.equalsIgnoreCase(cContext.getString(R.string.sync_error_sdcard_not_available)))
			return;
		
		Toast.makeText(cContext, sMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Runs the step that follows the handheld sync, based on sPostAutoSyncFlag, then clears the flag.
	 */
	public void PostSync_CheckAutoSyncFlags()
	{
		boolean bUsbConnected = isUsbConnected(this);
		Log.d("DejaLink", "PostSync_CheckAutoSyncFlags() - flag = " + sPostAutoSyncFlag + ", usbConnected = " + bUsbConnected);
		
		if (sPostAutoSyncFlag == 1)
		{
			App.setPrefLong("sync", 1L);
			App.setLocalSetting(getContext(), "sync", 1L);
		}
		else if (sPostAutoSyncFlag == 2)
		{
			Log.d("DejaLink", "Setting sync flag for PC");
			App.setPrefLong("sync", 1L);
			App.setLocalSetting(getContext(), "sync", 1L);
			// Prefs are committed before the database is closed below, so the sync flag is already
			// stored when the PC side takes over.
			if (App.DB != null)
				App.DB.checkCommitPrefs(true);
			
			if (bUsbConnected)
			{
				Log.d("DejaLink", "Closing database");
				App.closeDatabase();
				
				if (isWPDSync() || isWPDSupported())
					wpdSyncWaitForPC();
				
				if (isMSMSync())
				{
					Log.d("DejaLink", "Mounting USB storage");
					mount_Unmount_USB(this);
				}
				
				mState = DISPLAY_STATE_USB_NOT_MOUNTED;
				showStateInfo(DISPLAY_STATE_USB_NOT_MOUNTED);
			}
			else if (!isUsbApiUsable(getContext()))
			{
				mState = DISPLAY_STATE_USB_NOT_MOUNTED;
				showStateInfo(DISPLAY_STATE_USB_NOT_MOUNTED);
				
				if (isWPDSync() || isWPDSupported())
					wpdSyncWaitForPC();
			}
			else if (App.isGalaxyS2())
			{
				if (m_cSyncProgressDialog != null)
				{
					m_cSyncProgressDialog.dismiss();
					m_cSyncProgressDialog = null;
				}
				showDialog(DIALOG_GALAXYS2_INSTRUCTIONS);
			}
			else
			{
				mState = DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC;
				showStateInfo(DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC);
			}
		}
		else if (sPostAutoSyncFlag == 4 && bUsbConnected)
		{
			long lMountedState = AndroidOnlyPreferences.getMountedState();
			long lSavedMountedState = AndroidOnlyPreferences.loadMountedState(this);
			
			App.setPrefLong("sync", 0L);
			App.setLocalSetting(getContext(), "sync", 0L);
			if (App.DB != null)
				App.DB.checkCommitPrefs(true);
			
			// The mount is toggled only when the device was mounted (1) at the start of the sync
			// and is now unmounted (2), which puts it back in its saved state.
			if (lMountedState != lSavedMountedState && lMountedState == 2L && lSavedMountedState == 1L)
			{
				Log.d("DejaLink", "Restoring to original mount state");
				App.closeDatabase();
				
				if (isMSMSync())
					mount_Unmount_USB(this);
			}
		}
		
		sPostAutoSyncFlag = 0;
	}
	
	/**
	 * Runs the handheld side of a sync of the given type, or cancels the sync that is running.
	 *  
	 * @param iSyncType The type of sync to run
	 */
	private void sync(final int iSyncType)
	{
		AlarmDatabase.cancelAlarms(this.getContext());
		
		// A cloud or PlanPlus sync can not run while the native sync is running
		if (((iSyncType == SYNC_DEVICE_NO_USB) || (iSyncType == SYNC_READ_ANDROID_DATA)) && AndroidSyncService.isInstanceSyncing())
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this.getContext());
			adb.setTitle(R.string.app_name);
			adb.setMessage(R.string.native_sync_running_try_later);
			adb.setPositiveButton(R.string.ok, null);
			adb.show();
			
			Log.d("DejaLink", "sync() - Skipping sync since native sync is running");
			return;
		}
	    
	    // sPostAutoSyncFlag is set before the cancel branch, so a call made while a sync is
	    // running still replaces the post-sync step.
	    m_lLastSyncType = 1L;
	    sPostAutoSyncFlag = iSyncType;
		m_bCanceledSync = false;

		// A call made while a sync is running acts as a cancel request: no new sync starts, and
		// the running contact and calendar syncs are told to stop.
		if (m_bSyncing == true)
		{
			Log.d("DejaLink", "Canceling sync");
			
			if (mContactsSync != null)
				mContactsSync.cancel();
			if (mCalendarSync != null)
				mCalendarSync.cancel();
	    	
	    	showMessage(getString(com.zaldanix.clusbsync.R.string.sync_cancel));

	    	m_bCanceledSync = true;
	    	
			return;
		}
  		
		boolean bDevicePluggedIn = isDevicePluggedIn();
		
		// In manual MTP mode only type 2 is refused, and only once power has been read as plugged
		// in; other types go on even when unplugged. Outside that mode every type but 8 and 9
		// needs the device plugged in.
		if (m_bManualSyncMode == true && isMTP() == true)
		{
			if (m_cGenericBroadcastReceiver != null && m_cGenericBroadcastReceiver.BATTERY_PLUGGED != 0 && 
				m_cGenericBroadcastReceiver.m_bPowerInitialized == true && iSyncType == SYNC_HH_THEN_UNMOUNT)
			{
				Log.d("DejaLink", "Device is plugged in, must be disconnected to start sync in manual mode MTP");
				toastMessage(getString(R.string.msg_disconnect_usb));
				
				return;
			}
		}
		else if (iSyncType != SYNC_DEVICE_NO_USB && iSyncType != SYNC_READ_ANDROID_DATA)
		{
			if (bDevicePluggedIn == false)
			{
				Log.d("DejaLink", "Device not plugged in, aborting sync");
				toastMessage(getString(R.string.msg_connect_usb));
				
				return; 
			}
		}
		
		Log.d("DejaLink", "Device Plugged In: " + bDevicePluggedIn);
		
		switch (iSyncType)
		{
			case SYNC_DO_NOTHING: 	Log.d("DejaLink", "sync(SYNC_DO_NOTHING)"); break;
			case SYNC_BOTH_SIDES: 	Log.d("DejaLink", "sync(SYNC_BOTH_SIDES)"); break;
			case SYNC_HH_THEN_UNMOUNT: 	Log.d("DejaLink", "sync(SYNC_HH_THEN_UNMOUNT)"); break;
			case SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE: 	Log.d("DejaLink", "sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE)"); break;
			case SYNC_IMPORT_ANDROID_CONTACTS: 	Log.d("DejaLink", "sync(SYNC_IMPORT_ANDROID_CONTACTS)"); break;
			case SYNC_HH_ONLY: 	Log.d("DejaLink", "sync(SYNC_HH_ONLY)"); break;
			case SYNC_PC_ONLY: 	Log.d("DejaLink", "sync(SYNC_PC_ONLY)"); break;
			case SYNC_DEVICE_NO_USB: 	Log.d("DejaLink", "sync(SYNC_DEVICE_NO_USB)"); break;
			case SYNC_READ_ANDROID_DATA:		Log.d("DejaLink", "sync(SYNC_READ_ANDROID_DATA)"); break;
			default:	Log.d("DejaLink", "sync(" + iSyncType + ")"); break;
		}
		
		// Keep a backup of the database for the post sync phase
		if (iSyncType == SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE)
			BackupHelper.backupDatabase(this.getContext(), App.getBaseDatabaseNameNoExtension(this.getContext()) + "_postsyncbackup.zip");

		// Open the database
		if (App.openDatabase(this) != ClSqlDatabase.OpenDatabaseResult.Success)
		{
			// If the SD card does not exist, let the user know
			if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) == false)
		    	showSDCardRequiredDialog();
			return;
		}

		isWPDSupported(true);
		
		m_bSyncContacts = true; // turn on the contact sync
		// Type 5 runs with the contact sync off.
		if (iSyncType == SYNC_IMPORT_ANDROID_CONTACTS)
			m_bSyncContacts = false;
		
		
		mConduitsStr = App.getPrefStr("conduits", "ADTM");
		mPurgeStr = App.getPrefStr("purge", "");
		long lErrorCheckPcSync = 0;
		long lLastPcSync = 0;
		long lErrorCheckFailed = 0;
		if (iSyncType == SYNC_HH_THEN_UNMOUNT || iSyncType == SYNC_BOTH_SIDES)
		{
			lLastPcSync = App.DB.getPrefLong("lastSync_PcTime", 0L);
			// The PC sync time is kept as it was when this sync started.
			m_lLastSyncPCStartOfSync = lLastPcSync;
			
			lErrorCheckPcSync = App.DB.getPrefLong("errorCheckLastPCSync", 0L);
			lErrorCheckFailed = App.DB.getPrefLong("errorCheckFailed", 0L);
		
			if (lErrorCheckFailed == 0 && (iSyncType == SYNC_HH_THEN_UNMOUNT || iSyncType == SYNC_BOTH_SIDES))
			{
				Log.d("DejaLink", "Cleared log for start of sync");
			}
			
			// count the syncs that started without the PC sync time changing
			if (lLastPcSync == lErrorCheckPcSync)
				lErrorCheckFailed++;
			else
			{
				lErrorCheckPcSync = lLastPcSync;
				
				App.DB.setPrefLong("errorCheckLastPCSync", lErrorCheckPcSync);
				App.DB.setPrefLong("errorCheckFailed", 0L);
				lErrorCheckFailed = 0;
			}
				
			if (lErrorCheckFailed >= 20 && iSyncType != SYNC_IMPORT_ANDROID_CONTACTS)
			{
				// The stored count is set to 1, not 0, so the dialog returns after 19 more starts
				// with the same PC time.
				App.DB.setPrefLong("errorCheckFailed", 1L);
				App.setPrefLong("showManualSyncOption", 1L);

				try 
				{
					showDialog(DIALOG_FAILEDSYNCHELP);
				} catch (Exception ex) {
					Log.e("DejaLink", "sync() showDialog(DIALOG_FAILEDSYNCHELP", ex);
				}
				
				return;
			}
		
			App.DB.updateAttachmentChangesInTable();
		}
		
		// now get the conduits
		if (sUseBuiltInCalendar == true)
		{
			if (App.DB != null)
			{
				mConduitsStr = App.getPrefStr("conduits", "ADTM");
				mPurgeStr = App.getPrefStr("purge", "");
			 
				mDefaultCalendarId = App.getPrefLong("calendarId", 0L);
				// A calendarId of 0 is looked up again on each sync. A negative result is still
				// stored, so later syncs skip the lookup.
				if (mDefaultCalendarId == 0)
				{
					mDefaultCalendarId = CalendarSync.getDefaultCalendarId(this);
					
					App.setPrefLong("calendarId", mDefaultCalendarId);
					
					if (mDefaultCalendarId <= 0) 
						Log.d("DejaLink", "WARNING!! Failed to obtain default calendar id");
				}
			}
			else
				Log.d("DejaLink", "Unable to load Default Calendar ID, db not open");
			
			if (mDefaultCalendarId == 0)
				mDefaultCalendarId = 0;
			Log.d("DejaLink", "Default Calendar ID is " + mDefaultCalendarId);
		}
		
		
		boolean bSyncServiceRunning = false;
		
		// Only allow one sync at a time regardless of type
		try 
		{
			// This check covers every type; the earlier one covered only 8 and 9. When it matches,
			// the sync ends with only a log entry and nothing is shown to the user.
			if ( AndroidSyncService.isInstanceSyncing() )
			{
				bSyncServiceRunning = true;
				
				Log.d("DejaLink", "sync() - Ignoring sync command, as native sync is currently running in background");
			}
		} catch (Exception ex) {
    		Log.e("DejaLink", "sync() - Exception checking AndroidSyncService", ex);
		}
		
		
    	if (bSyncServiceRunning == false)
        {
		
			String sExternalStorageState = Environment.getExternalStorageState();
			
			boolean bKindleAndSdCardMounted = true;
			if (App.isStorageAvailable() == false)
				bKindleAndSdCardMounted = false;
	
			if (bKindleAndSdCardMounted == true)
			{
				Log.d("DejaLink", "Setting m_bSyncing to true");
				m_bSyncing = true;
			
				showProgressDialog();
				
				if (iSyncType != SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE && iSyncType != SYNC_READ_ANDROID_DATA)
				{
					// closeDatabase() will destroy all the key information, so we must save it in a variable before backing up
					String sEncryptionPassword = App.DB.m_sEncryptionPassword;
					
					App.closeDatabase();
					BackupHelper.backupDatabase(this.getContext());
					// The database is reopened with the password saved above; if that fails,
					// App.DB is null and the check below ends the sync.
					App.openDatabase(this.getApplicationContext(), sEncryptionPassword);
				}
				
				if (App.DB == null)
				{
					Log.d("DejaLink", "Db not open, aborting sync()");
					if (m_cSyncProgressDialog != null)
					{
						m_cSyncProgressDialog.dismiss();
						m_cSyncProgressDialog = null;
					}
					
					return;
				}	
				
				m_lLastDbOpenedTime = App.DB.m_lDbOpenedTime;
				
				if (!hasWakeLock())
					aquireWakeLock();
				
				// True for every type except 6, 8 and 9.
				if (iSyncType == SYNC_HH_THEN_UNMOUNT || (iSyncType != SYNC_HH_ONLY && iSyncType != SYNC_DEVICE_NO_USB && iSyncType != SYNC_READ_ANDROID_DATA))
					updateSyncTextButton(SYNCINFO_HH_TO_PC);
				
				m_bInTwoPartSync = true;
				showMessage(getString(R.string.dejalink_synchronizing));

				if (m_hashCategoriesToColor == null)
					m_hashCategoriesToColor = App.DB.getCategoryListMap(0, true, true);
				
				App.setPrefStr("syncSourcePackage", this.getPackageName());

				// The failure count is stored only here, once the sync has really started, or
				// reset above when the PC time changed.
				App.DB.setPrefLong("errorCheckFailed", lErrorCheckFailed);
				
				// clear the sync flag in case it was left set
				if (App.DB.getPrefLong("sync", 0L) == -1)
				{
					Log.d("DejaLink", "Clearing sync flag");
					App.DB.setPrefLong("sync", 0L);
					App.setLocalSetting(getContext(), "sync", 0L);
			        App.DB.checkCommitPrefs(true);
				}
				
				// The mount triggers are cleared so that a later mount does not start a second
				// sync.
				sStartHHSyncOnMount = false;
				sStartPCSyncOnMount = false;

				// Alarms are cancelled again right before the thread starts.
				AlarmDatabase.cancelAlarms(this.getContext());
				
				// m_bSyncing stays true while the thread runs, so a new call to sync() is taken as
				// a cancel request.
				m_threadSync = new Thread() 
				{
					public void run() { syncUSBThread(iSyncType); }
				};
				m_threadSync.start();
			}
			else
			{
				if (sExternalStorageState.equalsIgnoreCase("unmounted"))
					showMessage(getString(com.zaldanix.clusbsync.R.string.msg_db_not_mounted));
				else if (sExternalStorageState.equalsIgnoreCase("removed"))
					showMessage(getString(com.zaldanix.clusbsync.R.string.msg_db_requires_sd_card));
				else
					showMessage(getString(com.zaldanix.clusbsync.R.string.msg_db_not_mounted));
			}
        }
		
	}
    
    public void onTasks() {
        // Each module screen is started only after the database opens, with request code 1. A
        // failed open shows dialog 5889016 instead.
        if(App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
            Log.d("DejaLink", "onTasks() launching TasksListActivity");
            Intent intent = TasksListActivity.getLaunchIntent(getApplicationContext());

            startActivityForResult(intent, ACTIVITYRESULT_GENERIC);
        }
        else {
            Log.d("DejaLink", "onTasks() failed to open database");
            showDialog(DIALOG_INVALID_DB);
        }
    }
    public void onEvents() {
        Intent intent = getEventActivityIntent(this);
        if(intent != null) {
            Log.d("DejaLink", "onEvents() launching events screen");
            startActivityForResult(intent, ACTIVITYRESULT_GENERIC);
        }
        else {
            Log.d("DejaLink", "onEvents() failed to open database");
            showDialog(DIALOG_INVALID_DB);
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
                startActivityForResult(new Intent(getApplicationContext(), OptionsListActivity.class), ACTIVITYRESULT_GENERIC);
            }
            else {
                Log.d("DejaLink", "onOptions() failed to open database");
                showDialog(DIALOG_INVALID_DB);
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
            startActivityForResult(new Intent(getApplicationContext(), CategoryListActivity.class), ACTIVITYRESULT_GENERIC);
        }
        else {
            Log.d("DejaLink", "onCategories() failed to open database");
            showDialog(DIALOG_INVALID_DB);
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
            startActivityForResult(new Intent(getApplicationContext(), AlarmAppListActivity.class), ACTIVITYRESULT_GENERIC);
        }
        else {
            Log.d("DejaLink", "onAlarms() failed to open database");
            showDialog(DIALOG_INVALID_DB);
        }
    }
    private void onDeals() {
        Log.d("DejaLink", "onDeals()");
        this.onOpenApp(ID_DEALS);
    }
     
    public void onOpenApp(int iApp) {
        Intent intent = null;
        
        if(App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
            Log.d("DejaLink", "onOpenApp() launching app " + iApp);

            // Code 19 and any unlisted code match nothing, so no screen is opened and no dialog is
            // shown.
            if(iApp == ID_NOTES) {
                intent = MemosListActivity.getLaunchIntent(getApplicationContext());
            } else if(iApp == ID_TODAYVIEW) {
                intent = TodayListActivity.getLaunchIntent(getApplicationContext());
            } else if(iApp == ID_EXPENSES) {
                intent = ExpensesListActivity.getLaunchIntent(getApplicationContext());
            } else if(iApp == ID_HISTORY) {
                intent = HistoryListActivity.getLaunchIntent(getApplicationContext());
            } else if(iApp == ID_PLANNING) {
            } else if(iApp == ID_OPPORTUNITY) {
                intent = OpportunityListActivity.getLaunchIntent(getApplicationContext());
            } else if (iApp == ID_DEALS) {
                intent = DealListActivity.getLaunchIntent(getApplicationContext());
            }
        }
        else {
            Log.d("DejaLink", "onOpenApp(" + iApp + ") failed to open database");
            showDialog(DIALOG_INVALID_DB);
        }

        if(intent != null)
            startActivityForResult(intent, ACTIVITYRESULT_GENERIC);
    }
    public void onReleaseNotes() {
        // On Nook devices the release notes dialog is never shown.
        if(App.isNook()) {
            Log.d("DejaLink", "onReleaseNotes() skipping, since nook");
            return;
        }
        
        Log.d("DejaLink", "onReleaseNotes()");

        showDialog(DIALOG_RELEASENOTES);
    }
    /**
     *  Shows the privacy dialog.
     */
    public void onPrivacy() {
        Log.d("DejaLink", "onPrivacy()");
        
        showDialog(DIALOG_PRIVACY);
    }
    public void onContacts() {
        if(App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
            Log.d("DejaLink", "onContacts() launching ContactsListActivity");
            startActivityForResult(new Intent(getApplicationContext(), ContactsListActivity.class), ACTIVITYRESULT_GENERIC);
        }
        else {
            Log.d("DejaLink", "onContacts() failed to open database");
            showDialog(DIALOG_INVALID_DB);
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
        this.startActivityForResult(pickIntent, ACTIVITY_FINDAPPLICATIONINTENT);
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
                    updateSyncTextButton(SYNCINFO_COMPLETE);
                else if(!bUsbConnected && isUsbApiUsable(getContext()))
                    updateSyncTextButton(SYNCINFO_INITIAL);
                else {
                    Log.d("DejaLink", "updateSyncTextButton() onSyncComplete()");
                    updateSyncTextButton(SYNCINFO_PC_TO_HH);
                }
            }
            else
                updateSyncTextButton(SYNCINFO_COMPLETE);
                
            // Everything in this block, including the result message, the background database
            // updates and the auto-close, happens only when m_iSyncInfo is 4. The cancel message,
            // flag handling, widget and status updates below run for every result.
            if(m_iSyncInfo == SYNCINFO_COMPLETE) {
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
                    
                    Message msg = Message.obtain(mMainHandler, MESSAGE_QUIT);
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
            
            if(m_iSyncInfo == SYNCINFO_COMPLETE) {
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
        if(App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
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
    
    private interface DialogProgressAutoCloseListener {
        /**
         * Called while the dialog is still shown
         * 
         * @return      Return false to skip the auto-close
         */
        public boolean onAutoClose();
    }
    
    private void updateSyncTextButton(final int iSyncInfo) {
        // States 4 and 1 mark the progress dialog complete. Any state other than 3 also makes its
        // button visible further down.
        if (iSyncInfo == SYNCINFO_COMPLETE ||
            iSyncInfo == SYNCINFO_INITIAL)
        {
            if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.complete();            
        }
        
        if (iSyncInfo == SYNCINFO_PC_TO_HH) {
            // Without the Android USB API, report the state of the USB storage
            if (!DejaLink.isUsbApiUsable(getContext())) {
                if (App.isStorageAvailable() == false) {
                    showMessage(getString(R.string.sync_instructions_wait_nousb));
                    if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.setButtonVisible(false);
                }
                else if (m_eInitializeResult != ClSqlDatabase.OpenDatabaseResult.Success) {
                    if (DejaLink.isWPDSync()) showMessage(R.string.sync_wpd);
                    else if (App.isBlackBerry(getContext()) == true && App.isBBPlaybook() == false) showMessage(R.string.sync_instructions_connect_usb_blackberry);
                    else showMessage(R.string.sync_instructions_connect_usb);
                    if (m_cSyncProgressDialog != null) {                    
                        m_cSyncProgressDialog.setButtonVisible(true);
                        m_cSyncProgressDialog.setButton(true);
                        m_cSyncProgressDialog.complete();
                        m_cSyncProgressDialog.setButtonText(getString(R.string.close));
                    }                    
                }
            }
            else {                    
                if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.setButtonVisible(false);
                showMessage(getString(R.string.usb_connecting));
                // After some time just mention them waiting
                mMainHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {                            
                            if (m_cSyncProgressDialog != null) {
                                if (m_cSyncProgressDialog.isCancelButton() == false) {
                                    if (m_iSyncInfo == SYNCINFO_PC_TO_HH) {
                                        m_cSyncProgressDialog.setButton(false);
                                        m_cSyncProgressDialog.setButtonVisible(true);
                                        showMessage(getString(R.string.sync_instructions_wait));
                                    }
                                }
                            }                        
                        }
                        catch(Exception ex) { Log.e("DejaLink", "updateSyncTextButton()", ex); }
                    }
                }, 5*1000);                
            }
        }
        else {
            if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.setButtonVisible(true);
        } 
        // This logs the previous state, because the new value is only stored on the next line.
        Log.d("DejaLink", "m_iSyncInfo = " + m_iSyncInfo);
        // The stored state is what onPrepareDialog() replays when the progress dialog is shown
        // again, and what the delayed check above compares against.
        m_iSyncInfo = iSyncInfo;                    
    }
    
    public void onNoPCSync() {
        // The prompt is suppressed on BlackBerry, within 10 seconds of the last USB sync, and
        // while a sync thread exists. Example: after a sync at time t, calls are ignored until t +
        // 10000 ms.
        if (App.isBlackBerry(getContext()) == false && (m_lLastUsbSyncTime + 10 * 1000) < System.currentTimeMillis() && m_threadSync == null) { 
            updateSyncTextButton(SYNCINFO_INITIAL);            
            showMessage(getString(R.string.verify_cl_running));
        }
    }   
    
    @Override
    protected Dialog onCreateDialog(int iId) {
        Dialog dialog = super.onCreateDialog(iId);
        
        // Only ids the base class did not build are created here. For an unknown id, null is
        // returned.
        if (dialog == null) {
            switch(iId) {
                case DIALOG_PROGRESS:
                    Context context  = this.getDialogContext();
                    m_cSyncProgressDialog = new SyncProgressDialog(context);
                    dialog = m_cSyncProgressDialog;
                                          
                    ((SyncProgressDialog)dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            // Nulling the field is how the rest of the class, including pending
                            // delayed runnables, knows the dialog is gone.
                            m_cSyncProgressDialog = null;
                            
                            // Once we dismiss it, remove it from the cache so it will recreate it
                            DejaLink.this.removeDialog(DIALOG_PROGRESS);
                            Log.d("DejaLink", "Dismissing progress dialog");
                        }
                    });
                    m_cSyncProgressDialog.setOnButtonClicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Log.d("DejaLink", "SyncProgressDialog.OnClick()");
                            onSyncProgressOK();
                        }
                    });
                    break;
                    
                case DIALOG_KINDLE_FIRST_SYNC:
                    GenericUrlDialog kindleDialog = new GenericUrlDialog(getContext());                
                    kindleDialog.add(2, getString(R.string.msg_kindle_usb_sync_instructions));
                    kindleDialog.add(3, getString(R.string.instructions), "http://www.sync-vendor.example/support/kb/Android_USB_Device_Specific_Notes#Amazon_Kindle_Fire");
                    kindleDialog.addButton(4, getString(R.string.ok), new View.OnClickListener() {
                        public void onClick(View v) {
                            // Clicking OK stores "kindleUsbInstructionsDisplayed" as 1 and closes
                            // the dialog.
                            App.setPrefLong("kindleUsbInstructionsDisplayed", 1);
                            DejaLink.this.dismissDialog(DIALOG_KINDLE_FIRST_SYNC);
                        }
                    });                        
                    kindleDialog.addButton(4, getString(R.string.Help), 
                            new View.OnClickListener() { 
                                public void onClick(View arg0) {
                                    startBrowser("http://www.sync-vendor.example/support/kb/Android_USB_Device_Specific_Notes#Amazon_Kindle_Fire");
                                }
                            });  
                    
                    dialog = kindleDialog;
                    break;
                    
                case DIALOG_FAILEDSYNCHELP:
                    GenericUrlDialog failedDialog = new GenericUrlDialog(getContext());
                    failedDialog.add(2, getString(R.string.failed_sync_help));
                    // The extra help text is added only on these two models.
                    if (App.isDroidX() || App.isDroid2()) failedDialog.add(2, getString(R.string.pcmode_help));
                    failedDialog.add(3, getString(R.string.failed_sync_url), "http://www.sync-vendor.example/support/howto/android-sync-troubleshooting.html");
                    failedDialog.addButton(4, getString(R.string.ok), null);
                    failedDialog.addButton(4, getString(R.string.Help), 
                            new View.OnClickListener() { 
                                public void onClick(View arg0) {
                                    startBrowser("http://www.sync-vendor.example/support/howto/android-sync-troubleshooting.html");
                                }
                            });
                    
                    dialog = failedDialog;
                    break;

                case DIALOG_FIRSTSYNCSETUP:                    
                    // When they finish, start the sync
                    dialog = new FirstSyncSetupDialog(getContext());
                    ((FirstSyncSetupDialog)dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            FirstSyncSetupDialog dialog = (FirstSyncSetupDialog)arg0; 
                        
                            // Don't do anything if canceled
                            if (dialog.m_bCanceled == true) return;
                            
                            // Mark the first sync setup as completed
                            App.setPrefLong(DejaLink.this.getContext(), "firstSyncSetup", 1);
                            
                            // If they are using either Android Contacts or Calendar
                            long lAndroidContactsMode  = App.getPrefLong(DejaLink.this.getContext(), "syncAndroidContactsToPC", 1);
                            long lAndroidCalendarMode = App.getPrefLong(DejaLink.this.getContext(), "syncAndroidCalendarToPC", 0);
                            if (lAndroidContactsMode != 0 || lAndroidCalendarMode != 0) {
                                Log.d("DejaLink", "Syncing due to first time setup");
                                
                                sync(SYNC_DEVICE_NO_USB);
                            }
                        }
                    });
                    break;
                    
                case DIALOG_FIRSTSYNCSETUP_PHASE2:                    
                    // When they finish, start the sync
                    dialog = new FirstSyncSetupPhase2Dialog(getContext());
                    ((FirstSyncSetupPhase2Dialog)dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            FirstSyncSetupPhase2Dialog dialog = (FirstSyncSetupPhase2Dialog)arg0;
                                                    
                            // If not canceled, do the sync phase 2
                            if (dialog.m_bCanceled == false) {
                                Log.d("DejaLink", "Syncing due to first time setup, phase 2");
                                App.DB.setPrefLong("firstSyncSetupPhase2", 1);
                                sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE);                            
                            }
                        }
                    });
                    break;
                    
                case DIALOG_RELEASENOTES:
                    // If the dialog cannot be built, the error is logged and null is returned for
                    // this id.
                    try { dialog = new ReleaseNotesDialog(getContext()); }
                    catch(Exception ex) { Log.e("DejaLink", "showDialog() DIALOG_RELEASENOTES", ex); }
                    break;
                    
                case DIALOG_PRIVACY:
                    try { dialog = new PrivacyDialog(getContext()); }
                    catch(Exception ex) { Log.e("DejaLink", "showDialog() DIALOG_PRIVACY", ex); }
                    break;
                    
                case DIALOG_USB_SYNC_UNSUPPORTED:
                    GenericUrlDialog notSupportedDialog = new GenericUrlDialog(getContext());
                    notSupportedDialog.add(2, getString(R.string.usb_not_supported_honeycomb));
                    notSupportedDialog.add(3, getString(R.string.instructions), "http://www.sync-vendor.example/support/kb/Android_USB_Device_Specific_Notes#Android_3.x_.28Honeycomb.29_Tablets");
                    notSupportedDialog.addButton(4, getString(R.string.ok), null);
                    notSupportedDialog.addButton(4, getString(R.string.Help), 
                            new View.OnClickListener() { 
                                public void onClick(View arg0) {
                                    startBrowser("http://www.sync-vendor.example/support/kb/Android_USB_Device_Specific_Notes#Android_3.x_.28Honeycomb.29_Tablets");
                                }
                            });
                    
                    dialog = notSupportedDialog;
                    break;
                    
                case DIALOG_GALAXYS2_INSTRUCTIONS:
                    GenericUrlDialog galaxyS2KiesDialog = new GenericUrlDialog(getContext());
                    galaxyS2KiesDialog.add(2, getString(R.string.galaxys2_usb_instructions));
                    galaxyS2KiesDialog.add(3, getString(R.string.instructions), "http://www.sync-vendor.example/support/kb/Galaxy_S_II_USB_Sync_Instructions");
                    galaxyS2KiesDialog.addButton(4, getString(R.string.ok), null);
                    galaxyS2KiesDialog.addButton(4, getString(R.string.Help), 
                            new View.OnClickListener() { 
                                public void onClick(View arg0) {
                                    startBrowser("http://www.sync-vendor.example/support/kb/Galaxy_S_II_USB_Sync_Instructions");
                                }
                            });
                    
                    dialog = galaxyS2KiesDialog;
                    break;
            }
        }
        
        return(dialog);
    }
    
    @Override
    protected void onPrepareDialog(int iDialog, Dialog dialog)
    {
        super.onPrepareDialog(iDialog, dialog);
        
        switch(iDialog) {
            case DIALOG_PROGRESS:
                // onCreateDialog() is skipped when the cached dialog is reused, so the reference
                // is restored here on every show. The last known sync state is then reapplied.
                m_cSyncProgressDialog = (SyncProgressDialog)dialog;
                Log.d("DejaLink", "updateSyncTextButton() onPrepareDialog()");
                updateSyncTextButton(m_iSyncInfo);
                break;
                
            case DIALOG_FIRSTSYNCSETUP:
                FirstSyncSetupDialog setupDialog = (FirstSyncSetupDialog)dialog;
                
                long lAndroidContactCount = mContactsSync.getAndroidCount();
                // -1 is the calendar count used on the emulator, where the calendar is not
                // queried.
                long lAndroidCalendarCount = -1;
                if (isEmulator() == false) lAndroidCalendarCount = mCalendarSync.getAndroidCount();
                
                setupDialog.m_lAndroidContactCount = lAndroidContactCount;
                setupDialog.m_lAndroidCalendarCount = lAndroidCalendarCount;
                break;
                
            case DIALOG_FIRSTSYNCSETUP_PHASE2:
                FirstSyncSetupPhase2Dialog setupPhase2Dialog = (FirstSyncSetupPhase2Dialog)dialog;
                
                // Phase 2 counts records in the app's own database, not the Android providers,
                // even though the values go into the m_lAndroid* fields.
                long lContactCount  = App.DB.getRecordCount("contacts");
                long lCalendarCount = -1;
                if (isEmulator() == false) lCalendarCount = App.DB.getRecordCount("calendar");
                
                setupPhase2Dialog.m_lAndroidContactCount = lContactCount;
                setupPhase2Dialog.m_lAndroidCalendarCount = lCalendarCount;
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
        super.onActivityResult(iRequestCode, iResultCode, data);

        switch(iRequestCode) {
            case ACTIVITYRESULT_GENERIC:
                // Remember this screen is the last one
                App.setPrefStr("lastScreen", DejaLink.class.getName());
                break;
                
            case ACTIVITY_FINDAPPLICATIONINTENT:
                // Backing out of the picker returns no result Intent, so there is nothing to log.
                if (data == null) break;
                Log.log("FindApplicationIntent: Action: " + data.getAction()); 
                if (data.getData() != null) Log.log("FindApplicationIntent: Uri: " + data.getData().toString()); 
                if (data.getComponent() != null) Log.log("FindApplicationIntent: Component: " + data.getComponent().toString()); 
                Log.log("FindApplicationIntent: toString(): " + data.toString());
                
                toastMessage(data.getAction());
                if (data.getData() != null) toastMessage(data.getData().toString());
                if (data.getComponent() != null) toastMessage(data.getComponent().toString());
                break;
        }
    }
    
    protected void showProgressDialog() {
        // Defaults: the cancel button is enabled after 2000 ms and the dialog is never
        // auto-dismissed (-1).
        showProgressDialog(2*1000, -1);
    }
    
    protected void showProgressDialog(long lEnableCancel, long lDismiss) {
        showProgressDialog(lEnableCancel, lDismiss, null);
    }
    
    protected void showProgressDialog(long lEnableCancel, final long lDismiss, final DialogProgressAutoCloseListener autoCloseListener) {
        showProgressDialog(lEnableCancel, lDismiss, autoCloseListener, false);
    }
    
    protected void showProgressDialog(long lEnableCancel, final long lDismiss, final DialogProgressAutoCloseListener autoCloseListener, boolean bHideVisible) {
        try {
            // Activity.showDialog() calls onCreateDialog() and onPrepareDialog() synchronously,
            // and those assign m_cSyncProgressDialog, so the field can be used on the next line.
            if (m_cSyncProgressDialog == null) {
                showDialog(DIALOG_PROGRESS);
            }
            m_cSyncProgressDialog.setButton(true);
            m_cSyncProgressDialog.setButtonEnabled(false);
            m_cSyncProgressDialog.setHideButtonVisible(bHideVisible);
            
            // A negative delay hides the button. Otherwise message 100 is sent to the main handler
            // once the delay has passed.
            if (lEnableCancel >=0) {
                m_cSyncProgressDialog.setButtonVisible(true);
                mMainHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            Message msgComplete = Message.obtain(mMainHandler, MESSAGE_ENABLE_CANCEL);
                            mMainHandler.sendMessage(msgComplete);
                        }
                        catch(Exception ex) { Log.e("DejaLink", "showProgressDialog() enable cancel", ex); }
                    }
                }, lEnableCancel);
            }
            else {
                m_cSyncProgressDialog.setButtonVisible(false);
            }
            
            // A negative lDismiss means no auto-close. When the listener returns false, the same
            // runnable is posted again, so the check repeats every lDismiss ms until it returns
            // true or the dialog is gone.
            if (lDismiss >=0) {
                Runnable whenOpenDismissDialog = new Runnable() {
                    public void run() {
                        try {
                            boolean bClose = true;
                            if (autoCloseListener != null) bClose = autoCloseListener.onAutoClose();
                            
                            if (bClose == true) {
                                if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.dismiss();
                            }
                            else {
                                // Schedule another auto-close listener while this one is happening
                                mMainHandler.postDelayed(this, lDismiss);
                            }
                        }
                        catch(Exception ex) { Log.e("DejaLink", "showProgressDialog() dismiss delay", ex); }
                    }
                };
                mMainHandler.postDelayed(whenOpenDismissDialog, lDismiss);
            }
        }
        catch(Exception ex) { Log.e("DejaLink", "showProgressDialog()", ex); }
    }
    
    /**
     * Start the available automatic check for updated Contacts  
     */
    protected void startCheckNewContacts() {
        Log.d("DejaLink", "startCheckNewContacts()");
        sync(SYNC_IMPORT_ANDROID_CONTACTS);
    }
    
    protected boolean anyCategoriesSyncToAccounts() {  
        // Returns false when the database cannot be opened, or when the category list is null or
        // empty.
        if (App.openDatabase(this) == ClSqlDatabase.OpenDatabaseResult.Success) {
            ArrayList<String> saAccounts = App.DB.getCategoriesForAccountsContacts();
            if (saAccounts != null) {
                if (saAccounts.size() > 0) return(true);
            }
        }
        return(false);
    }
    
    public boolean isAutoSyncAndCloseMode() {
        // True only when auto-sync on launch and close-after-sync are both set.
        return(m_bAutoSyncOnLaunch && m_bAutoSyncCloseAfterSync);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        
        onMenuItem(item.getItemId());
        
        // Always reports the item as handled, whatever onMenuItem() did with it.
        return(true);
    }
    
    public static void saveDisplaySize(Activity intent, int iSize) {
        saveDisplaySize(intent.getClass(), iSize, 0);
    }
    
    public static void saveDisplaySize(Activity intent, int iSize, int iSubId) {
        saveDisplaySize(intent.getClass(), iSize, iSubId);
    }
    
    public static void saveDisplaySize(Class<? extends Activity> cCls, int iSize, int iSubId) {
        Log.d("DejaLink", "saveDisplaySize(" + ((cCls != null) ? cCls.toString() : "") + ") (sub) " + DisplaySize.getLogName(iSize));
        App.saveSubSetting(null, "displaySize", cCls, iSize, iSubId);
    }
    
    public static void saveDisplaySize(String strKey, int iSize) {
        Log.d("DejaLink", "saveDisplaySize(" + strKey + ") " + DisplaySize.getLogName(iSize));
        App.setPrefLong(strKey, iSize);
    }
    
    public static void clearDisplaySizes(Context context) {
    
        Log.d("DejaLink", "clearDisplaySizes()");
        
        // Load the value of the display size so it is forced into the cache
        int all = loadDisplaySize(DISPLAYSIZE_KEY_ALL);
        
        // Clear the list of preferences that start with our prefix 
        if (App.DB != null) App.DB.clearPreferences(context, "displaySize_");
        
        // Save the value that we originally loaded from the root entry again
        saveDisplaySize(DISPLAYSIZE_KEY_ALL, all);
        
        if (App.DB != null) App.DB.checkCommitPrefs(true);
    }
    
    public static int loadDisplaySize(Activity activity) {
        return(loadDisplaySize(activity, 0));
    }    
    
    public static int loadDisplaySize(Activity activity, int iSubId) {
        return(loadDisplaySize(activity.getClass(), iSubId));
    } 
    
    public static int loadDisplaySize(Class<? extends Activity> cCls, int iSubId) {
        
        // Example: a sub id of 0 gives "displaySize_<class name>", and a sub id of 3 gives
        // "displaySize_<class name>_3". The one-argument overloads pass 0, so they share the
        // unsuffixed key.
        String key = "displaySize_" + cCls.getName();
        if (iSubId != 0) key += "_" + Integer.toString(iSubId);
                
        return(loadDisplaySize(key));
    }
        
    /**
     * A stored value of -1 means "not set". An unset key falls back to the root
     * DISPLAYSIZE_KEY_ALL value, and then to 1. Without a database the result is always 1.
     */
    public static int loadDisplaySize(String strKey) {
        int iSize = -1;
        String strFrom = "";
        
        if (App.DB != null) {
            iSize = (int)App.getPrefLong(strKey, -1);
            
            if (iSize >=0) strFrom = "Loaded specific preference";
            
            // The specific preference has already been read by this point. The cache is only
            // rebuilt for later reads, with checkCommitPrefs(true) called before cachePrefs().
            if (App.DB.isPrefCacheLoaded() == false) {
                Log.d("DejaLink", "loadDisplaySize() re-caching preferences");
                App.DB.checkCommitPrefs(true);
                App.DB.cachePrefs();
            }
            
            if (iSize == -1 && strKey.equalsIgnoreCase(App.THEME_KEY_ALL) == false) { //if no size then load the default setting for all screens  
                iSize = (int)App.getPrefLong(DISPLAYSIZE_KEY_ALL, -1);
                if (iSize == -1) {
                    iSize = 1;
                    strFrom = "Loaded root preference (default value)";
                }
                else if (iSize >=0) strFrom = "Loaded root preference";
            }
            else if (iSize == -1 && strKey.equalsIgnoreCase(DISPLAYSIZE_KEY_ALL) == true) { //if no size then use the default size
                iSize = 1;
                strFrom = "Loaded default preference";
            }
        }
        else {
            iSize = 1;
            strFrom = "DB not available, using default";
        }
        
        Log.d("DejaLink", "loadDisplaySize(" + strKey + ") " + DisplaySize.getLogName(iSize) + " [" + strFrom + "]");
        return(iSize);
    }
    
    public static boolean isHighRes() {
        // Falls back to App.sDejaLink to do the first measurement. If that is null, m_iHighRes
        // stays 0 and the result is false.
        if (m_iHighRes == 0) isHighRes(App.sDejaLink);
        return(m_iHighRes == 1);
    }
    
    public static boolean isHighRes(Activity activity) {
        // 0 means "not yet known", but only a positive result is ever cached. On a low-res device
        // the display is measured again on every call. A null activity returns false without
        // caching anything.
        if(m_iHighRes == 0) {
            if(activity == null) return false;
         
            int iWidth  = activity.getWindowManager().getDefaultDisplay().getWidth();
            int iHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
         
            // Both orientations are checked, so rotating the screen does not change the answer.
            // Example: 800x480 and 480x800 both count as high-res.
            if( iWidth >= 480 && iHeight >= 800 ||   // Normal orientation
                iHeight >= 480 && iWidth >= 800 )    // Landscape orientation
                m_iHighRes = 1;                
        }
     
        return(m_iHighRes==1);
    }
    
    public static boolean isXHighRes( Activity activity ) {
        if(m_iXHighRes == 0) {
            if(activity == null) return false;
         
            int iWidth  = activity.getWindowManager().getDefaultDisplay().getWidth();
            int iHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
         
            // Same two-orientation test as isHighRes(Activity), with a 900x1700 minimum. Example:
            // 1080x1920 qualifies.
            if( iWidth >= 900 && iHeight >= 1700 ||   // Normal orientation
                iHeight >= 900 && iWidth >= 1700 )    // Landscape orientation
                 m_iXHighRes = 1;
        }
     
        return(m_iXHighRes==1);
    }

    // Returns 0 (small), 1 (normal), 2 (large) or 3 (extra large)
    public static int getScreenSize(Context cContext) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager CurrentWindowManager = (WindowManager) cContext.getSystemService(Context.WINDOW_SERVICE);        
        CurrentWindowManager.getDefaultDisplay().getMetrics(dm);
        // The pixel count is multiplied as an int and then divided by the float density. Example:
        // 480x800 at density 1.5 gives 384000 / 1.5 = 256000, which returns 1. 1280x800 at density
        // 1.0 gives 1024000, which returns 3.
        int iScreenSize = (int) ((CurrentWindowManager.getDefaultDisplay().getWidth() * CurrentWindowManager.getDefaultDisplay().getHeight()) / dm.density);

        if (iScreenSize >= 691200) return 3;
        else if (iScreenSize >= 307200) return 2;
        else if (iScreenSize >= 150400) return 1;
        else return 0;
    }
    
    public static boolean isSmallScreen(Context cContext) {
        return(getScreenSize(cContext) == 0);
    }
    
    public static boolean isNormalScreen(Context cContext) {
        return(getScreenSize(cContext) == 1);
    }
    
    public static boolean isLargeScreen(Context cContext) {
        return(getScreenSize(cContext) == 2);
    }
    
    public static boolean isXLargeScreen(Context cContext) {
        return(getScreenSize(cContext) == 3);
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
        // Disabled native sync returns here, before any alarm or preference is touched.
        if (App.isNativeSyncEnalbed(context) == false)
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
        m_cIconEntries.add(new IconEntry(ID_CONTACTS,     getString(R.string.app_name_contacts2),     Icons.getContactIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(ID_CALENDAR,     getString(R.string.app_name_calendar2),     Icons.getCalendarIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(ID_TASKS,     getString(R.string.app_name_tasks2),        Icons.getTaskIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(ID_NOTES,     getString(R.string.app_name_memos2),        Icons.getMemoIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(ID_TODAYVIEW,     getString(R.string.app_name_today2),        Icons.getTodayIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(ID_ALARMS,    getString(R.string.app_name_alarms2),       Icons.getAlarmIcon(getContext(), Icons.IconType.Main)));

        if (App.getPrefLong(getContext(), "useDejaExpense") == 1)
            m_cIconEntries.add(new IconEntry(ID_EXPENSES,      getString(R.string.app_name_expense2),      Icons.getExpenseIcon(getContext(), Icons.IconType.Main)));
        if (App.getPrefLong(getContext(), "useDejaJournal") == 1)
            m_cIconEntries.add(new IconEntry(ID_HISTORY,     getString(R.string.app_name_journal2),      Icons.getHistoryIcon(getContext(), Icons.IconType.Main)));

        if (App.isOpportunitiesSupported())
            m_cIconEntries.add(new IconEntry(ID_OPPORTUNITY,   getString(R.string.app_name_opportinity2),   Icons.getTaskIcon(getContext(), Icons.IconType.Main)));

        if (App.isDealsSupported() && App.getPrefBool(getContext(), "useDeals"))
            m_cIconEntries.add(new IconEntry(ID_DEALS,        getString(R.string.app_name_deals),         Icons.getDealIcon(getContext())));

        // The Sync entry is left out when the sync type preference is 5.
        if (App.getPrefLong("syncType") != 5)
            m_cIconEntries.add(new IconEntry(ID_SYNC,         getString(R.string.Sync),                   Icons.getSyncIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(ID_OPTIONS,     getString(R.string.options),                Icons.getSettingsIcon(getContext())));
        m_cIconEntries.add(new IconEntry(ID_CATEGORIES,     getString(R.string.categories),             Icons.getCategoryIcon(getContext(), Icons.IconType.Main)));
        m_cIconEntries.add(new IconEntry(ID_TEMPLATES,    getString(R.string.app_name_templates),     Icons.getTemplateIcon(getContext())));
        m_cIconEntries.add(new IconEntry(ID_READANDROID,    getString(R.string.menu_read_android_data), Icons.getRereadIcon(getContext())));

        if (App.isNook() == false && App.isBlackBerry(getContext()) == false)
            m_cIconEntries.add(new IconEntry(ID_SHORTCUTS,    getString(R.string.app_name_shortcuts),     Icons.getShortcutIcon(getContext())));

        if (App.isNook() == false)
            m_cIconEntries.add(new IconEntry(ID_WIZARD,  getString(R.string.setup_wizard),           Icons.getSetupWizardIcon(getContext())));

        if (App.isNook() == false)
            m_cIconEntries.add(new IconEntry(ID_RELEASENOTES, getString(R.string.app_name_ReleaseNotes),     Icons.getReleaseNotesIcon(getContext())));

        m_cIconEntries.add(new IconEntry(ID_PRIVACY,      getString(R.string.app_name_privacy),     Icons.getPrivacyIcon(getContext())));
        m_cIconEntries.add(new IconEntry(ID_EXIT,         getString(R.string.exit),                 Icons.getExitIcon(getContext())));
    } // initializeIconEntries()

    protected void initializeIconEntriesPlanPlus()
    {
        m_cIconEntries.clear();
        m_cIconEntries.add(new IconEntry(ID_TODAYVIEW,        getString(R.string.app_name_Today),        R.drawable.main_today));
        m_cIconEntries.add(new IconEntry(ID_PLANNING,     getString(R.string.Planning),              R.drawable.main_planning));
        m_cIconEntries.add(new IconEntry(ID_CALENDAR,     getString(R.string.calendar),              R.drawable.main_calendar));
        m_cIconEntries.add(new IconEntry(ID_TASKS,        getString(R.string.Tasks),                 R.drawable.main_tasks));
        m_cIconEntries.add(new IconEntry(ID_CONTACTS,     getString(R.string.Contacts),              R.drawable.main_contacts));
        m_cIconEntries.add(new IconEntry(ID_NOTES,        getString(R.string.Memos),                 R.drawable.main_notepad));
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
	public interface GenericCallback
	{
		public void onComplete(int iResultType);
	}

	public void syncWireless()
	{
		syncWireless(true);
	}
	
	public void syncWireless(boolean bShowDialog)
	{
		boolean bSyncRunning = false;
		
		m_bCanceledSync = false;
		
		if( WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
			bSyncRunning = true;
		
		// This type routes the progress dialog's OK or Cancel to cancelWirelessSync.
		m_lLastSyncType = 2;
		// If a wireless sync is already running, this attaches to it through the callback instead
		// of starting the service a second time.
		if( bSyncRunning )
		{
			WirelessSyncService.Instance.setPPPSyncCallback(m_cWirelessCallback);
			showProgress(true);
		}
		
		if( bShowDialog )
		{
			showProgressDialog();
			
			showMessage(getString(R.string.dejalink_synchronizing));
		}
		
		if( !bSyncRunning )
		{
			if( startService(new Intent(this, WirelessSyncService.class)) != null )
			{
				Log.d("DejaLink", "Starting wireless sync service");
			}
			else
				Log.d("DejaLink", "Unable to start Wireless Sync Service");
		}
		else
			Log.d("DejaLink", "Wireless sync already running, showing progress");
	}

	protected void cancelWirelessSync()
	{
    	Log.d("DejaLink", "cancelWirelessSync()");
    	
		if( WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing() )
			WirelessSyncService.Instance.stopService();
		
		showMessage(getString(R.string.sync_cancel));
		
		// This flag stops onSyncProgressOK from restarting or unmounting after a cancel. Starting
		// a new sync clears it again.
		m_bCanceledSync = true;
	}
	
	protected void onWirelessSyncComplete(int iWirelessResult)
	{
		Log.d("DejaLink", "onWirelessSyncComplete()");
		
		// Result 1000002 offers a device switch. Yes stores wirelessSwitchDevices = 1 and starts
		// the wireless sync again.
		if( iWirelessResult == ClxPPPHostService.LOGONRESULT_TOOMANYDEVICES )
		{
			Log.d("DejaLink", "onWirelessSyncComplete() too many devices, prompting for device switch");
			
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_too_many_devices);
            builder.setMessage(R.string.prompt_too_many_devices);
            builder.setPositiveButton(R.string.Yes, new android.content.DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	if( App.DB != null )
                		App.setPrefLong("wirelessSwitchDevices", 1);
                	
                	syncWireless();
                }
            });
            builder.setNegativeButton(R.string.No, null);
            builder.show();
		}
		else if( iWirelessResult == 0 )
		{
    		AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to wireless sync completing (sync succeeded)");
    		Log.d("DejaLink", "onWirelessSyncComplete() completed successfully (" + getString(R.string.key_syncComplete) + ")");
			showMessage(getString(R.string.key_syncComplete));
			
			// A successful sync also rebuilds priorities, contact birthday and anniversary events,
			// holiday events and contact groups. The failure path below rebuilds only the core
			// event data.
			App.DB.updateEventLocalTimes();
			App.DB.rebuildInternalEvents(this);
			App.DB.createPriorityString();
			App.DB.restoreRingtones();
			App.DB.updateOldCompletedEvents();
			App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
			App.DB.rebuildHolidayInternalEvents();
			
			ContactsSync.createAllContactGroups(getContext());
			
            if( isAutoSyncAndCloseMode())
            {
            	m_bFinishedAutoSyncOnLaunch = true;
                Log.d("DejaLink", "isAutoSyncAndCloseMode() - Sending QUIT message");
                // Message 5 is the quit message. It is sent 500 ms later rather than handled
                // immediately.
                Message msg = Message.obtain(mMainHandler, MESSAGE_QUIT);
                mMainHandler.sendMessageDelayed(msg, 500);
            }
		}
		else
		{
			if( iWirelessResult == ClxPPPHostService.LOGONRESULT_CANCELED )
				showMessage(getString(R.string.sync_result_canceled));
			else if( iWirelessResult == ClxPPPHostService.LOGONRESULT_BADLOGIN )
				showMessage(getString(R.string.sync_result_invalidcredentials));
			else if( iWirelessResult == ClxPPPHostService.LOGONRESULT_CONNECTIONERROR )
				showMessage(getString(R.string.sync_result_connectionerror));
			else if( iWirelessResult == 10 || iWirelessResult == 5 || iWirelessResult == 7 )
			    	showMessage(getString(R.string.sync_result_invalidcreditcard));
			else if( iWirelessResult == ClxPPPHostService.LOGONRESULT_LOCKFAILED )
				showMessage(getString(R.string.sync_result_othersidesyncing));
			else if( iWirelessResult == ClxPPPHostService.LOGONRESULT_RESENDPENDING )
				showMessage(getString(R.string.sync_result_othersidesyncing));
			else if(iWirelessResult == 100)
                showMessage(getString(R.string.sync_result_othersidesyncing));
            else
				showMessage(getString(R.string.dejalink_contacts_syncfailed));
			
    		AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to wireless sync completing (sync failed)");
			App.DB.updateEventLocalTimes();
			App.DB.rebuildInternalEvents(this);
			App.DB.restoreRingtones();
			App.DB.updateOldCompletedEvents();
		}

		showProgress(false);
		updateStatusBar();
	}
	
	protected void onCloudSyncStart()
	{
		super.onCloudSyncStart();
		
		m_lLastSyncType = 8;
	}
	
	protected void onCloudSyncStage(final int iStage, int iPercent)
	{
		super.onCloudSyncStage(iStage, iPercent);

		String sStage;
		switch(iStage)
		{
			default:
				sStage = getString(R.string.sync_progress);
				break;
			case 9:
				sStage = getString(R.string.sync_progress_updating_records);
				break;
			case 2:
				sStage = getString(R.string.sync_progress_updating_contacts);
				break;
			case 3:
				sStage = getString(R.string.sync_progress_updating_calendar);
				break;
			case 4:
				sStage = getString(R.string.sync_progress_updating_tasks);
				break;
			case 5:
				sStage = getString(R.string.sync_progress_updating_memos);
				break;
			case 6:
				sStage = getString(R.string.sync_progress_updating_journal);
				break;
			case 7:
				sStage = getString(R.string.sync_progress_updating_categories);
				break;
			case 1:
				sStage = getString(R.string.sync_progress_reading_records);
				break;
			case 10:
				sStage = getString(R.string.sync_progress_reading_contacts);
				break;
			case 11:
				sStage = getString(R.string.sync_progress_reading_calendar);
				break;
			case 12:
				sStage = getString(R.string.sync_progress_reading_tasks);
				break;
			case 13:
				sStage = getString(R.string.sync_progress_reading_memos);
				break;
			case 14:
				sStage = getString(R.string.sync_progress_reading_journal);
				break;
			case 15:
				sStage = getString(R.string.sync_progress_reading_categories);
				break;
		}
		
		// Make sure we don't go over 100%
		if( iPercent > 100 )
			iPercent = 100;
		
		// Log when the progress percent goes down
		if( iPercent < m_iCheckLastStatusPercent )
			Log.d("DejaLink", "Percent lowered: [Message=" + sStage + "] [LastMessage=" + m_sCheckLastStatusMessage + "] [Percent=" + iPercent + "] [LastPercent=" + m_iCheckLastStatusPercent + "]");		
		// The last percent and message are recorded before "%1" is replaced, so the next call
		// compares against the raw stage template.
		m_iCheckLastStatusPercent = iPercent;
		m_sCheckLastStatusMessage = sStage;
		
		if( sStage != null )
		{
			sStage = sStage.replace("%1", Long.toString(iPercent));
		
	        final String sUIMessage = sStage;
	        // showMessage is posted with runOnUiThread so the dialog is only touched on the UI
	        // thread.
	        runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	            	showMessage(sUIMessage, false);
	            }
	        });
		}
	}
	
	protected void onCloudSyncComplete(int iResult)
	{
		super.onCloudSyncComplete(iResult);
		
		int iSubscriptionStatus = (int)App.getPrefLong("cloudSubscriptionStatus");
		App.getPrefStr("cloudSubscriptionMessage");
		String sSubscriptionURL = App.getPrefStr("cloudSubscriptionURL");
		
		if( m_cSyncProgressDialog != null )
		{
			m_cSyncProgressDialog.complete();
			if( iResult == 0 )
			{
				m_cSyncProgressDialog.setButton(false);	// Hide the cancel button
				m_cSyncProgressDialog.setButtonEnabled(true);	// Enable the OK button
			}
			else
			{
				m_cSyncProgressDialog.setButton(false);	// Hide the cancel button
				m_cSyncProgressDialog.setButtonEnabled(true);	// Enable the OK button
			}
		}
		
		if( iResult == 0 )
		{
			showMessage(Html.fromHtml(getString(R.string.key_syncComplete)));
		}
		
		// For a failure outside codes 9000, 1, 3 and 4, the progress dialog is closed only when
		// there is a server result message or a subscription URL to show. Otherwise it stays open
		// with its OK button.
		if( iResult != 0 && iResult != 9000 && iResult != 1 && iResult != 3 && iResult != 4 )
		{
			if( CloudSync.sResultMessage != null && CloudSync.sResultMessage.length() > 0 )
			{
				closeSyncProgressDialog();
			}
			else if( (iSubscriptionStatus == 2 || 
					 iSubscriptionStatus == 4 ||
					 iSubscriptionStatus == 3) &&
					 sSubscriptionURL != null && sSubscriptionURL.trim().length() > 0)
			{
				closeSyncProgressDialog();
			}
		}
		
        if( isAutoSyncAndCloseMode())
        {
        	m_bFinishedAutoSyncOnLaunch = true;
            Log.d("DejaLink", "isAutoSyncAndCloseMode() - Sending QUIT message");
            Message msg = Message.obtain(mMainHandler, MESSAGE_QUIT);
            mMainHandler.sendMessageDelayed(msg, 500);
        }
		
		updateStatusBar();
	}
	
	protected void closeSyncProgressDialog()
	{
		if( m_cSyncProgressDialog != null )
		{
			m_cSyncProgressDialog.dismiss();
			// The reference is cleared so later null checks skip a dismissed dialog.
			m_cSyncProgressDialog = null;
		}
	}
	
	protected void onPlanPlusSyncComplete(int result)
	{
		Log.d("DejaLink", "onPlanPlusSyncComplete(" + result + ")");
		
		if( result == 0 )
		{
			showMessage(getString(R.string.key_syncComplete));
		}
		else
		{
			// PlanPlus uses 9000 for a cancel, while wireless sync uses 1000001.
			if( result == PlanPlusSync.RESULT_CANCELED )
				showMessage(getString(R.string.sync_result_canceled));
			else if( result == PlanPlusSync.RESULT_BADLOGIN )
				showMessage(getString(R.string.sync_result_invalidcredentials));
			else if( result == 3 )
			    	showMessage(getString(R.string.planplus_invalid_subscription));
            else
				showMessage(getString(R.string.dejalink_contacts_syncfailed));
		}
		
        if( isAutoSyncAndCloseMode())
        {
        	m_bFinishedAutoSyncOnLaunch = true;
            Log.d("DejaLink", "isAutoSyncAndCloseMode() - Sending QUIT message");
            Message msg = Message.obtain(mMainHandler, MESSAGE_QUIT);
            mMainHandler.sendMessageDelayed(msg, 500);
        }
		
		showProgress(false);
		updateStatusBar();
	}
	
	public static boolean usePalm5Priorities()
	{
		if( USE_PALM5_PRIORITIES == 0 && App.DB != null )
		{
			String sPIMName = App.getPrefStr("pimName", "");
			if( sPIMName != null )
			{
				if( sPIMName.toLowerCase().contains("palm") )
					USE_PALM5_PRIORITIES = 1;
				else
					USE_PALM5_PRIORITIES = -1;
			}
		}
		
		return USE_PALM5_PRIORITIES == 1;
	}
	
	protected void onSyncProgressOK()
	{
		Log.d("DejaLink", "onSyncProgressOK()");

		// m_lLastSyncType decides what OK or Cancel does. 2 is wireless, 3, 6 and 7 are wifi, 4 is
		// Android, 9 is PlanPlus and 10 is USB packet. Other values, including cloud (8), fall to
		// the USB handling at the end.
		if( m_lLastSyncType == 2 )
		{
			if( WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing() )
				cancelWirelessSync();
		}
		else if( m_lLastSyncType == 3 || 
				 m_lLastSyncType == 6 ||
				 m_lLastSyncType == 7)
		{
			if( WifiSyncService.Instance != null )
			{
				if( WifiSyncService.Instance.isSyncing() )
				{
					Log.d("DejaLink", "Sync running, canceling");
					cancelWifiSync();
				}
				else if( WifiSyncService.Instance.isListeningForWifi() )
				{
					if( m_cSyncProgressDialog.isCancelButton() )
					{
						Log.d("DejaLink", "cancelWifiSyncListening()");
						cancelWifiSyncListening();
					}
					else
						Log.d("DejaLink", "Listening for wifi, OK pressed");
				}
				else
				{
					if( m_cSyncProgressDialog != null )
					{
						Log.d("DejaLink", "No sync running, dimsmissing progress dialog");
						
						m_cSyncProgressDialog.dismiss();
					}
					else
						Log.d("DejaLink", "No sync running, no progress dialog visible, doing nothing");
				}
			}
			else
				Log.d("DejaLink", "Wifi sync completed, OK pressed");
		}
		else if( m_lLastSyncType == 4 )
		{
			if( AndroidSyncService.isInstanceSyncing() )
				cancelAndroidSync();
		}
		else if( m_lLastSyncType == 9 )
		{
			if( PlanPlusSyncService.Instance != null && PlanPlusSyncService.Instance.isSyncing() )
				cancelPlanPlusSync();
		}
		else if( m_lLastSyncType == 10 )
		{
			if( USBPacketSyncService.Instance != null && USBPacketSyncService.Instance.isSyncing() )
				cancelUSBPacketSync();
		}
		else
		{
			if( m_bManualSyncMode && m_iSyncInfo == SYNCINFO_PC_TO_HH)
			{
				if( m_cSyncProgressDialog != null )
				{
					m_cSyncProgressDialog.dismiss();
					m_cSyncProgressDialog = null;
				}
				
				App.closeDatabase();
				
				finish();
			}
			else if( m_cSyncProgressDialog.isCancelButton() && !DejaLink.isUsbApiUsable(getContext()) && m_iSyncInfo == SYNCINFO_PC_TO_HH && !m_bCanceledSync )
			{
				sync(SYNC_DO_NOTHING);
			}
			else if( !m_bSyncing && m_iSyncInfo == SYNCINFO_PC_TO_HH && !m_bCanceledSync )
			{
				if( DejaLink.isUsbApiUsable(getContext()) )
				{
					Log.d("DejaLink", "ProgressDialog.onClick() - unmounting");
					if( isMSMSync() )
						mount_Unmount_USB(DejaLink.this);
					
					// Remember that unmounting is in progress for the next 20 seconds
					Log.d("DejaLink", "Setting LOCAL_SETTING_UNMOUNTING_FOR_END_OF_SYNC");
					// The setting stores an absolute deadline 20 seconds ahead, for example now +
					// 20000 ms.
					App.setLocalSetting(getContext(), "UnmountingForEndOfSync", System.currentTimeMillis() + (20 * 1000));
					
					Log.d("DejaLink", "Unmounted");
				}
			}
			else if( m_cSyncProgressDialog.isCancelButton() )
			{
				Log.d("DejaLink", "ProgressDialog.onClick() - canceling");
				
				// Try to cancel a sync if running
				if( m_bSyncing )
					sync(SYNC_DO_NOTHING);
				else
					m_cSyncProgressDialog.dismiss();
			}
			else if( !App.isStorageAvailable() && isUsbApiUsable(getContext()) )
			{
				Log.d("DejaLink", "ProgressDialog.onClick() - unmounting");
				if( isMSMSync() )
					mount_Unmount_USB(DejaLink.this);
			}
			
			stopWpdWaitHandler(false);
		} 
		
		// The pending intent is launched whichever branch ran above.
		if( m_cSyncProgressIntentLaunchOnOK != null )
			startActivity(m_cSyncProgressIntentLaunchOnOK);
	}
	
	public void syncWifi()
	{
		syncWifi(true);
	}
	
	protected void syncWifi(boolean bShowDialog)
	{
		String sIP = WifiSync.getIPAddress(this);
		boolean bWifiRunning = false;
		boolean bStartingService = false;
		boolean bSyncRunning = false;
		long lSyncType = 3;
		
		Log.d("DejaLink", "syncWifi(" + bShowDialog + ")");
		
		FirebaseMessageService.removeFCMNotifications(getContext());
		
		m_bCanceledSync = false;
		
		if( WifiSyncService.Instance != null )
		{
			if( WifiSyncService.Instance.isSyncing() || WifiSyncService.Instance.m_bListeningForWifi )
				bWifiRunning = true;
			
			if( WifiSyncService.Instance.isSyncing() )
				bSyncRunning = true;
		}
		
		// The default is 8. Only 6 and 7 are kept as they are; any other stored value runs as wifi
		// type 3.
		long lSetSyncType = App.getPrefLong("syncType", 8);
		if( lSetSyncType == 6 )
			lSyncType = 6;
		else if( lSetSyncType == 7 )
			lSyncType = 7;
		else
			lSyncType = 3;
			
		m_lLastSyncType = lSyncType;
		if( bWifiRunning )
			WifiSyncService.Instance.setSyncCallback(m_cWifiCallback);
		
		if( WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing() )
			showProgress(true);
		
		if( bShowDialog )
		{
			// These branches test the raw preference, not lSyncType. A stored value other than 3,
			// 6 or 7 therefore runs as type 3 but skips this restart and the no-IP check below.
			if( lSetSyncType == 3 )
			{
				// Restart the Wifi Sync service unless a sync is already running
				if( !bSyncRunning )
				{
					Log.d("DejaLink", "Restarting wifi service before broadcast");
					
					// A restart is already pending, so startWifiService is not called again at the
					// end of this method. The stop listener sends the broadcast instead.
					bStartingService = true;
					WifiSyncService.stopWifiService(true, getContext(), new WifiSyncService.WifiSyncServiceStopListener()
					{
						public void onStopService()
						{
							Log.d("DejaLink", "Wifi service restarted");
							
							WifiSync.sendBroadcastSync(getContext());
						}
					}, true);
				}
			}
			else if( lSetSyncType == 7 )
			{
				WifiSync.startPCBluetoothSyncThread(new GenericCallback()
				{
					@Override
					public void onComplete(final int iResultType) 
					{
						// Result type 1 is ignored. Any other result is posted to m_handler, which
						// marks the dialog complete with only OK enabled.
						if( iResultType == 1)
							return;

						m_handler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								try
								{
									if( m_cSyncProgressDialog != null )
									{
								    	showMessage(getString(R.string.unable_to_connect_to_pc));
										m_cSyncProgressDialog.setButton(false);	// Hide the cancel button
										m_cSyncProgressDialog.setButtonEnabled(true);	// Enable the OK button
										m_cSyncProgressDialog.complete();
									}
								}
								catch(Exception ex)
								{
									Log.e("DejaLink", "syncWifi()", ex);
								}								
							}
						});
					}
				});
			}

			// The first call with no wifi command since the dialog opened rebroadcasts once and
			// returns false. It returns true when a command has arrived or the single retry has
			// been used.
			showProgressDialog(2000, -1, new DialogProgressAutoCloseListener()
			{
				private int m_iOnRetry = 0;
				private long m_lLastWifiCommandTime = WifiSync.getLastWifiCommandTime();
				
				@Override
				public boolean onAutoClose()
				{
					long lCurrentCommandTime = WifiSync.getLastWifiCommandTime();
					if( m_lLastWifiCommandTime != lCurrentCommandTime )
					{
						// A Wifi command has been received since the dialog was shown
						return true;
					}
					
					// No wifi command received try to broadcast again
					if( m_iOnRetry < 1 )
					{
						Log.d("DejaLink", "syncWifi() First broadcast failed, retrying broadcast");
						m_iOnRetry++;
						WifiSync.sendBroadcastSync(getContext());
						return false;
					}
					
					return true;
				}
			}, true);

            if( lSetSyncType == 6 )
            {
				showMessage(getString(R.string.usb_debug_socket_sync_start));
            }
            else if( lSetSyncType == 7 )
            {
                if( m_bluetoothAdapter == null )
                    m_bluetoothAdapter = BluetoothAdapterHelper.getDefaultAdapter();
                
				showMessage(getString(R.string.dejalink_synchronizing));                
            }
            else
            {
                String sInitialMessage = getInitialWifiSyncMessage();
                if( sInitialMessage != null && sInitialMessage.length() > 0)
    			{
    				if( bSyncRunning )
    					m_cWifiCallback.redisplayLastMessage();
    				else
    					showMessage(sInitialMessage);
    			}
            }
				
			// This is set on every dialog-showing wifi start, so the launch-time auto sync is
			// treated as done.
			m_bFinishedAutoSyncOnLaunch = true;
		}
		
		// A missing IP address only blocks plain wifi sync (type 3). Debug-socket and Bluetooth
		// sync still go on to start the service.
		if( bShowDialog && (sIP == null || sIP.length() == 0) && lSetSyncType == 3)
		{
			Log.d("DejaLink", "No IP Address available, unable to start Wifi Sync Service");
			showMessage(getString(R.string.wifi_syncerror_noipaddress));
			
			if( m_cSyncProgressDialog != null )
			{
				m_cSyncProgressDialog.complete();
				m_cSyncProgressDialog.setButton(false);	// Hide the cancel button
				m_cSyncProgressDialog.setButtonEnabled(true);	// Enable the OK button
			}
		}
		else
		{
			// Both branches start the service unless a restart is pending. The only difference
			// when a sync is already running is the log line.
			if( !bWifiRunning )
			{
				if( !bStartingService )
					WifiSyncService.startWifiService(this);
			}
			else
			{
				Log.d("DejaLink", "Wifi sync already running, showing progress");
				
				if( !bStartingService )
					WifiSyncService.startWifiService(this);
			}
		}
	}
	
	private String getInitialWifiSyncMessage()
	{
		return getInitialWifiSyncMessage(false);
	}
	
	private String getInitialWifiSyncMessage(boolean bWithSameNetworkNote) {
		String strMessage     = "-";
		String strIPAddress   = WifiSync.getIPAddress(this);
		String strNetworkName = WifiSync.getWifiSSID(this);
		String strWifiIPInfo  = WifiSync.getWifiIPInfo(strNetworkName); // the IP Address recorded for the network name
		
		if(WifiSync.hasWifiSSIDPermission(getContext()) == false)
			 strMessage = Utility.getString(getString(R.string.wifi_sync_start_no_network_name), strIPAddress, strNetworkName);
		else strMessage = Utility.getString(getString(R.string.wifi_sync_start), strIPAddress, strNetworkName);
		// The changed-address note is added only when an address was recorded for this network and
		// it differs, ignoring case, from the current one.
		if(strWifiIPInfo != null && strWifiIPInfo.equalsIgnoreCase(strIPAddress) == false) { // IP address for this network changed
			strMessage = getString(R.string.wifi_ipaddress_changed) + "\n\n" + strMessage;
		}
		
		if(bWithSameNetworkNote)
			 return strMessage + "\n\n" + getString(R.string.ensure_network_same_for_wifi);
		else return strMessage;
	}

	protected void cancelWifiSync() {
		Log.d("DejaLink", "cancelWifiSync()");
		
		showMessage(getString(R.string.sync_cancel));
		// The flag makes onWifiSyncComplete() report the sync as canceled instead of complete.
		m_bCanceledSync = true;
		WifiSyncService.stopWifiService(true, this, null);
	}
	
	protected void cancelWifiSyncListening() {
		Log.d("DejaLink", "cancelWifiSyncListening()");
		
		showMessage(getString(R.string.sync_cancel));
		// The stop listener does not set m_bCanceledSync. The dialog is completed on the UI
		// thread, and it is checked for null again there because it may have been cleared in the
		// meantime.
		WifiSyncService.stopWifiService(true, this, new WifiSyncService.WifiSyncServiceStopListener() {	
			@Override
			public void onStopService() {
				if(m_cSyncProgressDialog != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMessage(getString(R.string.sync_result_canceled));
							if(m_cSyncProgressDialog != null) {
								m_cSyncProgressDialog.complete();
								m_cSyncProgressDialog.setButton(false);
								m_cSyncProgressDialog.setButtonEnabled(true);
							}
						}
					});
				}
			}
		});
	}
	
	@Override
	protected void onWifiSyncComplete() {
		Log.d("DejaLink", "onWifiSyncComplete()");

		showProgress(false);

		if(m_bCanceledSync)
			 showMessage(getString(R.string.sync_result_canceled));
		else showMessage(getString(R.string.key_syncComplete));

		if(m_cSyncProgressDialog != null) {
			m_cSyncProgressDialog.complete();
			m_cSyncProgressDialog.setButton(false);
			m_cSyncProgressDialog.setButtonEnabled(true);
		}
		// The cancel flag is reset after the result is shown, so the next sync starts uncanceled.
		m_bCanceledSync = false;
		updateStatusBar();
		
		// In auto sync and close mode, quit the app after the Wi-Fi sync
		if(isAutoSyncAndCloseMode()) {
			// The flag is set before the delayed quit message is queued.
			m_bFinishedAutoSyncOnLaunch = true;
	    	Log.d("DejaLink", "isAutoSyncAndCloseMode() - Sending QUIT message");
			Message message = Message.obtain(mMainHandler, MESSAGE_QUIT); // quit message
			mMainHandler.sendMessageDelayed(message, 500);
		}
	}
	
	protected void syncAndroid() {
		syncAndroid(true);
	}
	
	/**
	 * The callback, progress and dialog are attached only when the Android sync service is already
	 * syncing. Otherwise this just records sync type 4 and clears the cancel flag.
	 */
	protected void syncAndroid(boolean bShowDialog) {
		boolean bServiceAlreadyRunning = false;
		m_bCanceledSync = false;
		
		if(AndroidSyncService.isInstanceSyncing())
			bServiceAlreadyRunning = true; 
		m_lLastSyncType = 4; // Android sync
		if(bServiceAlreadyRunning == true) {
	    	AndroidSyncService.setInstanceSyncCallback(mSyncCallback);
	    	showProgress(true);
		}
		
		if(bShowDialog) {
			if(bServiceAlreadyRunning == true) {
				showProgressDialog();
				showMessage(getString(R.string.dejalink_synchronizing));
			}
		}
	}

	protected void onAndroidSyncComplete(ContactsSyncInterface contactsSync) {
		Log.d("DejaLink", "onAndroidSyncComplete()");
		try {
			showProgress(false);

			if(m_bCanceledSync)
				 showMessage(getString(R.string.sync_result_canceled));
			else if(contactsSync != null && contactsSync.getSyncResultNoCategoriesSyncable()) {
				// A dialog is opened here so that the no-categories error has somewhere to be
				// shown.
				if(m_cSyncProgressDialog == null)
					showProgressDialog();
				showMessage(getString(R.string.error_no_categories_enabled_for_sync));
			} else showMessage(getString(R.string.key_syncComplete));
			
			if(m_cSyncProgressDialog != null) {
				m_cSyncProgressDialog.complete();
				m_cSyncProgressDialog.setButton(false);
				m_cSyncProgressDialog.setButtonEnabled(true);
			}
			
			if(App.DB != null)
				App.DB.clearLastBuildInternal();
		} catch (Exception e) {
			Log.e("DejaLink", "onAndroidSyncComplete()", e);
		}
		// The cancel flag is reset outside the try, so it is cleared even when reporting the
		// result failed.
		m_bCanceledSync = false;
	}

	protected void cancelAndroidSync() {
		Log.d("DejaLink", "cancelAndroidSync()");
		
		if(AndroidSyncService.isInstanceSyncing())
			AndroidSyncService.stopInstanceService();
		
		showMessage(getString(R.string.sync_cancel));
		m_bCanceledSync = true;
	}
	

	protected void cancelPlanPlusSync() {
		Log.d("DejaLink", "cancelPlanPlusSync()");
		
		if(PlanPlusSyncService.Instance != null && PlanPlusSyncService.Instance.isSyncing())
			PlanPlusSyncService.Instance.stopService();
		
		showMessage(getString(R.string.sync_cancel));
		m_bCanceledSync = true;
	}

	public static void startSetNextAlarm(final Context context) {
		startSetNextAlarm(context, true, true);
	}
	
	public static void startSetNextAlarm(final Context context, final boolean bBuildInternalEvents, final boolean bRebuildAlarmTable) {
		startSetNextAlarm(context, bBuildInternalEvents, bRebuildAlarmTable, null);
	}

	/**
	 * Only one alarm-building thread runs at a time, and none runs while a sync is in progress.
	 * Given a handler, a refused request is retried every 10 seconds (10000 ms) until it can
	 * start; without one, the request is simply dropped.
	 */
	public static void startSetNextAlarm(final Context context, final boolean bBuildInternalEvents, final boolean bRebuildAlarmTable, final Handler handlerIfThreadInUse) {
		if(isSyncInProgress()) {
			Log.d("DejaLink", "startSetNextAlarm() - Ignoring since sync in progress");
			if(handlerIfThreadInUse != null) {
				handlerIfThreadInUse.postDelayed(new Runnable() {				
					@Override
					public void run() {
						try {
							startSetNextAlarm(context, bBuildInternalEvents, bRebuildAlarmTable, handlerIfThreadInUse);
						} catch (Exception e) {
							Log.e("DejaLink", "startSetNextAlarm()", e);
						}
					}
				}, 10000);
			}
			return;
		}
		
		if(m_threadSetNextAlarm != null) {
			if(handlerIfThreadInUse != null) {
				Log.d("DejaLink", "startSetNextAlarm() - Alarm building thread already running, wait 10 seconds and trying again");
				handlerIfThreadInUse.postDelayed(new Runnable() {				
					@Override
					public void run() {
						try {
							startSetNextAlarm(context, bBuildInternalEvents, bRebuildAlarmTable, handlerIfThreadInUse);
						} catch (Exception e) {
							Log.e("DejaLink", "startSetNextAlarm()", e);
						}
					}
				}, 10000);
			} else Log.d("DejaLink", "startSetNextAlarm() - Ignoring since already checking for next alarm");
			return;
		}
		
		Log.d("DejaLink", "startSetNextAlarm() - Checking for next alarm");
		// The static field is cleared at the end of run(), which lets the next call start a new
		// thread.
		m_threadSetNextAlarm = new Thread() {
			@Override
			public void run() {
				Log.d("DejaLink", "startSetNextAlarm() thread start");
				// The wake lock is acquired only if none is held. It is released and set to null
				// after the work, even when setNextAlarm() threw an Exception, because the catch
				// below swallows it.
				if(m_cWakeLockStatic == null) {
		    		m_cWakeLockStatic = ((PowerManager)context.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zaldanix.clusbsync:CL Tag"); 
		    		m_cWakeLockStatic.acquire();
				}

				try {
					// App.DB takes precedence. App.AlarmDB is used only when App.DB is null.
					if(App.DB != null) App.DB.setNextAlarm(bBuildInternalEvents, bRebuildAlarmTable);
					else if(App.AlarmDB != null) {
						try {
							App.AlarmDB.setNextAlarm();
						} catch (IllegalStateException e) {
							Log.d("DejaLink", "setNextAlarm() hit exception, closing and reopening alarm db and trying again");
							App.AlarmDB.closeDatabase();
							App.AlarmDB.openDatabase();
							App.AlarmDB.setNextAlarm();
						}
					}
				}
				catch (Exception e) {
					Log.e("DejaLink","SetNextAlarm thread run()", e);
				}
				if(m_cWakeLockStatic != null)
					m_cWakeLockStatic.release();
				m_cWakeLockStatic    = null;
				m_threadSetNextAlarm = null;
				Log.d("DejaLink", "startSetNextAlarm() thread end");
			}
		};
		m_threadSetNextAlarm.start();
	}
	
	public static boolean isPCMode(Context context) {
		try {
			// PC mode requires mounted external storage, a usable USB API, an SDK no higher than
			// MountUsbManager.SDK_VERSION_IGNORE_IF_HIGHER, and no connected USB mass storage. Any
			// exception yields false.
			if(Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED) == false)
				return false;
			
			boolean bUsbApiUsable = isUsbApiUsable(context);
			if(bUsbApiUsable) {
				if(App.GetSdkVersion() > MountUsbManager.SDK_VERSION_IGNORE_IF_HIGHER)
					return false;
				if(MountUsbManager.isUsbMassStorageConnected() == false)
					return true;
			}
		} catch (Exception e) {
			// Exceptions are logged only below SDK 14.
			if(App.GetSdkVersion() < 14)
				Log.e("DejaLink", "isPCMode()", e);
		}
		return false;
	}

	public static void startBrowser(final Context context, String strUrl) {
		Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		context.startActivity(intentBrowser);
	}

	protected void startBrowser(String strUrl) {
		Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		startActivity(intentBrowser);
	}
	
	protected void showSDCardRequiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.sdcard_required);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	protected boolean isDevicePluggedIn() {
		boolean bPlugged = false;
		
		if(m_cGenericBroadcastReceiver != null) {
			// The device counts as plugged in if it is charging or reports any plugged source
			// (non-zero).
			if(m_cGenericBroadcastReceiver.BATTERY_STATUS == BatteryManager.BATTERY_STATUS_CHARGING || m_cGenericBroadcastReceiver.BATTERY_PLUGGED != 0)
				bPlugged = true;
		} else Log.d("DejaLink", "isDevicePluggedIn() - Unable to check, no receiver");
		// Treat as plugged in when the power state was never reported
		if(m_cGenericBroadcastReceiver == null || m_cGenericBroadcastReceiver.m_bPowerInitialized == false) {
			Log.d("DejaLink", "isDevicePluggedIn() - Power functions never initialized by OS");
			bPlugged = true;
		}

		// Devices treated as always plugged in
		if(App.isXoom())
			bPlugged = true;
		if(App.isHTCDream())
			bPlugged = true;
		
		// Always plugged in when WPD is supported
		if(isWPDSupported())
			return true;
		
		return bPlugged;
	}
	
	protected void onSetupWizard() {
		if(App.isNook()) {
			Log.d("DejaLink", "onSetupWizard() skipping since nook");
		} else {
			Log.d("DejaLink", "onSetupWizard() launching setup wizard");
			
				Intent intent;
				
				if(App.isPlanPlus(getContext())) {
					intent = new Intent(this, PlanPlusSyncSettingsActivity.class);
					// This flag tells the settings screen that it is opened as part of the wizard.
					intent.putExtra("extraIsWizard", true); // opens the settings as part of the wizard
				} else {			
					if(App.getPrefBool("useClassicSetupWizard"))
						 intent = new Intent(this, WizardWelcomeClassicActivity.class);
					else intent = new Intent(this, WizardWelcomeActivity.class);
				}
				this.startActivity(intent);
		}
	}
	
	protected void onShortcuts() {
		Log.d("DejaLink", "onShortcuts()");
		
		Intent intent = new Intent(this, WizardShortcutsActivity.class);
		intent.putExtra("extraStandalone", true);
		startActivity(intent);
	}
	
	public static boolean isTabletMode(Context context) {
		return isTabletMode(context, false);
	}
	
	public static boolean isTabletMode(Context context, boolean bForceReload) {
		boolean bIsTablet = false;
		
		try {			
			// TABLET_MODE 0 doubles as "not loaded yet", so while the stored preference is 0 every
			// call rereads it.
			if(TABLET_MODE == 0 || bForceReload) {
				long lTabletMode = -1;
							
				lTabletMode = App.getPrefLong(context, "tabletMode", -1);
				// An unset preference (-1) is saved as 0. Values 1 and 2 are cached as they are,
				// and any other value becomes 0.
				if(lTabletMode == -1) { // Never set so set the default
					lTabletMode = 0;
					App.setPrefLong(context, "tabletMode", lTabletMode);
				}
			
				if(lTabletMode == 1) 
					TABLET_MODE = 1;
				else if(lTabletMode == 2)
					 TABLET_MODE = 2;
				else TABLET_MODE = 0;
			}
		}
		catch (Exception e) {
			Log.e("DejaLink", "isTabletMode()", e);
		}
		
		if(TABLET_MODE == 1 || (TABLET_MODE == 2 && App.isLandscape(context))) // never/always/landscape
			return true;
		return bIsTablet;
	}
	
	/**
	 * Look at the size of the screen and determine if the device is a tablet.
	 * 
	 * @param context
	 * @return Returns true if the device is a tablet device.
	 */
	public static boolean isDeviceTabletSized(Context context) {
		if(context == null)
			return false;
		
		boolean bTabletSize = false;
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        
	    windowManager.getDefaultDisplay().getMetrics(dm);
	    
	    int nWidthPixels  = dm.widthPixels;
	    int nHeightPixels = dm.heightPixels;
	    
        // The diagonal in inches comes from pixels over dpi per axis. For example, 1280x800 at 160
        // dpi is 8 x 5 inches, so sqrt(64 + 25) = 9.43, which is over 6.5 and counts as a tablet.
        double x = nWidthPixels / dm.xdpi;
        double y = nHeightPixels / dm.ydpi;
        double dDiagonalInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        if(dDiagonalInches > 6.5)
        	bTabletSize = true;
        
        // These phones are never treated as tablets
        if(App.isDroidX() || App.isDroid2() || App.isDroidPro() || App.isXperia())
        	return false;
        
        return bTabletSize;
	}
	
	public static double getDiagonalSize(Context context) {
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        
	    windowManager.getDefaultDisplay().getMetrics(dm);
	    
	    int nWidthPixels  = dm.widthPixels;
	    int nHeightPixels = dm.heightPixels;
	    
        // This is the same formula as isDeviceTabletSized(), but it has no null check on context.
        double x = nWidthPixels / dm.xdpi;
        double y = nHeightPixels / dm.ydpi;
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	}
	
	protected void verifyNoCategoryColor() {
		try {
			if(App.DB != null && App.DB.mOpenValidDb) {
				// A color of 0 marks the No Category category as uncolored. Only in that case is
				// the default color index 10 written, and the internal events are recategorized.
				if(App.DB.getNoCategoryColor() == 0) {
					// Give the No Category category a default color
			        String[]      strSelectionArgs = {Integer.toString(100)};
			        ContentValues values           = new ContentValues();
			        values.put("color", Categories.AndroidToColor(Categories.getColorByIndex(10)));
			        values.put("colorIndex", 10);
		    		App.DB.updateCategories(values, "specialCode=?", strSelectionArgs);

		    		long lNoCategoryCategoryID = 0;
					Cursor cursor = App.DB.getNoCategoryCursor();
					if(cursor != null) {
						if(cursor.moveToFirst()) lNoCategoryCategoryID = cursor.getLong(0);
						cursor.close();
					}
					// The internal events are updated only when the No Category row was found with
					// an id above 0.
					if(lNoCategoryCategoryID > 0)
						App.DB.updateCategoryForInternalEvents(lNoCategoryCategoryID);
				}
			}
		} catch (Exception e) {
			Log.e("DejaLink", "verifyNoCategoryColor()", e);
		}
	}

	public static void launchSMS(Context context, String strPhoneNumber) {
		Intent smsIntent = null;
		try {
 			// Xperia Mini and Galaxy Tab get an explicit component and an encoded number. Any
 			// other device uses a plain smsto: intent with the number as given.
 			if(App.isXperiaMini()) {
				smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + Uri.encode(strPhoneNumber)));
	 	        smsIntent.setComponent(ComponentName.unflattenFromString("com.sonyericsson.conversations/.ui.ConversationActivity"));
		        context.startActivity(smsIntent);
			} else if(App.isGalaxyTab()) {
				smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(strPhoneNumber)));
	 	        smsIntent.setComponent(ComponentName.unflattenFromString("com.android.mms/.ui.ConversationList"));
		        context.startActivity(smsIntent);
			} else {
				smsIntent = new Intent(Intent.ACTION_SENDTO);
				smsIntent.setData(Uri.parse("smsto:" + strPhoneNumber));
			    context.startActivity(smsIntent);
			}
		} catch(Exception e) {
			Log.e("DejaLink", "launchSMS()", e);
		}
		
		if(smsIntent != null)
			Log.d("DejaLink", "launchSMS() intent = " + smsIntent.toString());
	}
	
	public static boolean moveDbLocation(Context context, String strSourceFilepath, String strDestFilepath) {
		boolean bMoved = false;
		File fileSource = new File(strSourceFilepath);
		File fileDest   = new File(strDestFilepath);
		
		try {
			if(fileSource.exists()) {
				if(fileDest.exists() == true) {
					ClSqlDatabase DB_Source = new ClSqlDatabase(context, strSourceFilepath);
					ClSqlDatabase DB_Dest   = new ClSqlDatabase(context, strDestFilepath);
						
					// Both files must open successfully before their record counts are compared.
					// Otherwise nothing is moved.
					if(DB_Source.onCreate() != ClSqlDatabase.OpenDatabaseResult.Success || DB_Dest.onCreate() != ClSqlDatabase.OpenDatabaseResult.Success)
						return false;
					long lSourceCount = DB_Source.getRecordCount("contacts") + DB_Source.getRecordCount("calendar") + DB_Source.getRecordCount("tasks") + DB_Source.getRecordCount("memos");
					long lDestCount = DB_Dest.getRecordCount("contacts") + DB_Dest.getRecordCount("calendar") + DB_Dest.getRecordCount("tasks") + DB_Dest.getRecordCount("memos");
					
		        	Log.d("DejaLink", "Source db: " + strSourceFilepath + " (" + lSourceCount + " records)");
		        	Log.d("DejaLink", "Destination db: " + strDestFilepath + " (" + lDestCount + " records)");
		        	
		        	// Only replace an existing db when the source holds clearly more records
					if(lSourceCount <= (lDestCount * 1.5))
						 return false;
				}
	        	// The whole parent folder of the source is copied over the destination folder, and
	        	// then the source folder is deleted.
	        	Utility.copyDirectory(fileSource.getParent(), fileDest.getParent(), true);
	            Utility.deleteDirectory(fileSource.getParent(), true);	        	
	            bMoved = true;
			} else return false;
		}
		catch (Exception e) {
			Log.e("DejaLink", "moveDbLocation()", e);
		}
		return bMoved;
	}
	
	/**
	 * Look through known old db paths and move any that exist
	 * @param context
	 * @return true if moveDbLocation() reported a move for any old location.
	 */
	public static boolean moveOldDbs(Context context) {
		ArrayList<String> aFileLocations = new ArrayList<String>();
		ClxSimpleDateFormat cDateFormat  = new ClxSimpleDateFormat("YYYYMMddHHmmss");
		String strAppFolder = App.getAppFolderName(context);
		String strNewFileLocation = App.getStorageFileDb();
		String strBackupFileLocation = App.getStorageLocationDb() + App.getDatabaseName(context) + ".backup" + cDateFormat.format(new Date(System.currentTimeMillis()));
		boolean bMovedAny = false;
		boolean bBackupMade = false;
		
		// Old locations are checked in this order, and each one that exists is passed to
		// moveDbLocation().
		aFileLocations.add("/sdcard/" + strAppFolder + "/" + App.getDatabaseName(context));
		aFileLocations.add("/emmc/" + strAppFolder + "/" + App.getDatabaseName(context));
		aFileLocations.add(Environment.getExternalStorageDirectory().toString() + App.getAppFolderName(context) + "/" + App.getDatabaseName(context));
		for(int i = 0, n = aFileLocations.size(); i < n; i++) {
			String strLocation = aFileLocations.get(i);
			if(new File(strLocation).exists()) {
				// One timestamped backup of the current db is made, before the first old location
				// found is moved. Later locations reuse that single backup.
				if(bBackupMade == false) {
					Log.d("DejaLink", "moveOldDbs() making backup: " + strBackupFileLocation);
					Utility.copyFile(strNewFileLocation, strBackupFileLocation, false);
					bBackupMade = true;
				}
				if(moveDbLocation(context, strLocation, strNewFileLocation)) // an existing destination is only replaced when the old db holds clearly more records
					bMovedAny = true; 
			}
		}
		
		return bMovedAny;
	} 
	
	/**
	 * Calls or dials the given phone number
	 * @param sPhone
	 */
	public static void callNumber(Context context, String sPhone) {
		// A null or empty number does nothing. Failures such as no handling app are only logged.
		if(sPhone != null && sPhone.length() != 0) {
			try {
				Log.d("DejaLink", "callNumber()");
				
				// Remove extraneous text, ie. Extension ext 304
				sPhone = removeWordsFromPhoneNumber(sPhone);
				
				 long iCallMethod = App.getPrefLong(context, "callMethod");
				 // callMethod 0 means a direct call, but it falls back to the dial screen when
				 // CALL_PHONE is not granted. Method 2 wraps a dial intent in a chooser with a
				 // Skype entry.
				 boolean bDirectCall = iCallMethod == 0;
				 if(bDirectCall == true && App.hasPermission(context, android.Manifest.permission.CALL_PHONE) == false)
					 bDirectCall = false;
				
				Intent intent;
				if(App.isCallSupported() && bDirectCall) // If call not supported on this device, we must use the dial screen
					intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(sPhone)));
				else intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(sPhone)));
				
				if(iCallMethod == 2) {// Use Skype if possible
					intent = Intent.createChooser(intent, null);

					// Add an Intent for Skype
					Intent skypeIntent = new Intent(android.content.Intent.ACTION_VIEW);

					// and only vendor-specific action is the actual URI
					skypeIntent.setData(Uri.parse("skype:" + Uri.encode(sPhone)));

					// Put this one separate Intent as the only "initial" one. This
					// will ensure it is always included, but the system does not attempt
					// to optimize and "pick the first one I find".
					Intent[] arIntent = {skypeIntent};
					
					intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arIntent);
				}
				
				// NEW_TASK is needed because context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				Log.d("DejaLink", "callNumber() intent: " + intent);
				context.startActivity(intent);
			} catch(Exception e) {
				Log.e("DejaLink", "callNumber(" + sPhone + ")", e);
			}	
		}
	}
	
	public static boolean hasMultipleSimCards(Context context)
	{
		boolean bMultipleSims = false;
		
	    // SubscriptionManager needs API 22. Older devices always report a single SIM.
	    if(App.GetSdkVersion() >= 22)
	    {
	    	bMultipleSims = hasMultipleSimCards22(context);
	    }
	    
	    return bMultipleSims;
	}
	
	public static boolean hasMultipleSimCards22(Context context)
    {
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);

        return subscriptionManager != null && subscriptionManager.getActiveSubscriptionInfoCount() > 1;
    }

	/**
	 * Removes any extra text, ie. Extensions, from a phone number
	 * @param sPhone
	 * @return The phone number without the word
	 */
	private static String removeWordsFromPhoneNumber(String sPhone) {
		// Numbers of 10 characters or fewer are returned unchanged.
		if(sPhone.length() > 10) {
			boolean bTrailingMode = false;
			String sTmpPhone = "";
	        for(int i=0; i < sPhone.length(); i++)
	        {
	        	// Once we get to the point we know it is past the regular phone
	        	// number we can start trying to strip out the letters
	        	if(i >= 11 && bTrailingMode && Utility.isLetter(sPhone.charAt(i))) {
		        	// Only x's are kept, other letters are dropped
        			if(sPhone.charAt(i) == 'x' || sPhone.charAt(i) == 'X') {
		        		// Only include x's if they are
		        		// preceded by a number or space
        				if(sPhone.charAt(i-1) == ' ' || Utility.isNumber(sPhone.charAt(i-1)))
        					sTmpPhone += sPhone.charAt(i);
		        	}
        			
	        	} else {
	        		sTmpPhone += sPhone.charAt(i);
	        	}

	        	// Based on the previous character determine if we are in trailing mode
	        	if(i >= 10) {
		        	// Trailing mode is set after the character has been handled, so a space at
		        	// index i affects only index i+1 onward. Digits, punctuation and spaces are
		        	// always kept.
		        	if(sPhone.charAt(i) == ' ')
		        		bTrailingMode = true;
	        	}
	        }

			return sTmpPhone.trim();
		}
		
		return sPhone;
	}
	public static int random(int iMax) {
		// The result lies in [0, iMax). iMax must be positive or nextInt throws.
		return m_cRandom.nextInt(iMax);
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if(savedInstanceState != null)
		{
			m_iSyncInfo = savedInstanceState.getInt("m_iSyncInfo", m_iSyncInfo);
			m_lLastSyncType = savedInstanceState.getLong("m_lLastSyncType", m_lLastSyncType);
			m_bInTwoPartSync = savedInstanceState.getBoolean("m_bInTwoPartSync", m_bInTwoPartSync);
			m_bSyncing = savedInstanceState.getBoolean("m_bSyncing", m_bSyncing);
			m_bIsPCSync = savedInstanceState.getBoolean("m_bIsPCSync", m_bIsPCSync);
			// m_bManualSyncMode is static, so restoring it affects every instance.
			m_bManualSyncMode = savedInstanceState.getBoolean("m_bManualSyncMode", m_bManualSyncMode);
			m_sLastProgressMessage = savedInstanceState.getString("m_sLastProgressMessage");
			
			// These keys are read without a default, so a missing key gives false, not the field's
			// initial value.
			m_bFinishedAutoSyncOnLaunch = savedInstanceState.getBoolean("m_bFinishedAutoSyncOnLaunch");
			m_bAutoSyncOnLaunch = savedInstanceState.getBoolean("m_bAutoSyncOnLaunch");
			
			m_bWaitingOnWPDSync = savedInstanceState.getBoolean("m_bWaitingOnWPDSync");			
			m_bCompletedUSBSync = savedInstanceState.getBoolean("m_bCompletedUSBSync");
			
			Log.d("DejaLink", "onRestoreInstanceState() m_bFinishedAutoSyncOnLaunch = " + m_bFinishedAutoSyncOnLaunch);
		}
		else
		{
			Log.d("DejaLink", "onRestoreInstanceState() null instance state");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(outState != null)
		{
			Log.d("DejaLink", "onSaveInstanceState() START");
			
			outState.putInt("m_iSyncInfo", m_iSyncInfo);
			outState.putLong("m_lLastSyncType", m_lLastSyncType);
			outState.putBoolean("m_bInTwoPartSync", m_bInTwoPartSync);
			outState.putBoolean("m_bSyncing", m_bSyncing);
			outState.putBoolean("m_bIsPCSync", m_bIsPCSync);
			outState.putBoolean("m_bManualSyncMode", m_bManualSyncMode);
			outState.putString("m_sLastProgressMessage", m_sLastProgressMessage);
			outState.putBoolean("m_bFinishedAutoSyncOnLaunch", m_bFinishedAutoSyncOnLaunch);
			
			outState.putBoolean("m_bAutoSyncOnLaunch", m_bAutoSyncOnLaunch);
			outState.putBoolean("m_bWaitingOnWPDSync", m_bWaitingOnWPDSync);
			outState.putBoolean("m_bCompletedUSBSync", m_bCompletedUSBSync);

			Log.d("DejaLink", "onSaveInstanceState() END m_bFinishedAutoSyncOnLaunch = " + m_bFinishedAutoSyncOnLaunch);
		}
		else
		{
			Log.d("DejaLink", "onSaveInstanceState() null outState");
		}
		
		// This runs even when outState is null.
		checkSaveInstanceStateBundle(outState);
	}
	
	// Wrappers for using the global MSMSync or WPDSync variables
	public static boolean isMSMSync() {
		return isMSMSync(false);
	}
	
	public static boolean isMSMSync(boolean bTryAgain) {
		// Tri-state cache: 0 means not yet read, 1 means true, -1 means false. Only mtpSyncMode 1
		// makes this false; every other value makes it true. bTryAgain re-reads the preference.
		if(isMSMSync == 0 || bTryAgain) {
			if(App.getPrefLong("mtpSyncMode", 0) == 1)
				isMSMSync = -1; // user preference overrides, so force false
			else isMSMSync = 1;
		}

		return isMSMSync == 1;
	}
	
	public static boolean isWPDSync() {
		// Don't support the "WaitForPC" sync
		if(App.isGalaxyNexus() == true && App.GetSdkVersion() >= 11 && App.GetSdkVersion() <= 14)
			return false;
		
		if(App.getPrefLong("mtpSyncMode", 0) == 2)
			return false; // User setting overrides, so force false
		// WPD sync is currently never used
		return false;
	}
	
	public static boolean isWPDSupported()
	{
		return isWPDSupported(false);
	}
	
	public static boolean isWPDSupported(boolean bTryAgain)
	{
		// Same tri-state cache. API 11+ defaults to supported, mtpSyncMode 2 forces it off and 1
		// forces it on. For example, mode 1 gives WPD supported and MSM false.
		if(iWPDSupported == 0 || bTryAgain) {
			
			if(App.GetSdkVersion() >= 11) 
				iWPDSupported = 1;
			else iWPDSupported = -1;

			// User setting overrides
			if(App.getPrefLong("mtpSyncMode", 0) == 2)
				iWPDSupported = -1;
			else if(App.getPrefLong("mtpSyncMode", 0) == 1)
				iWPDSupported = 1;
			
			// Set our MSM sync mode based on the setting
			isMSMSync(true);
		}
		
		return iWPDSupported == 1;
	}
	
	/**
	 * A way to force the desktop sync to wait for DejaLink to tell it to start
	 * 
	 * Writes the db file size into the wpdsync.pc file and waits for it to change
	 */
	public void wpdSyncWaitForPC() {
		try {
			Log.d("DejaLink", "wpdSyncWaitForPC()");
			
			String sWpdFile = App.getStorageLocationDb() + "wpdsync.pc";
			File fDb = new File(App.getStorageFileDb(getContext()));
			File fWpd = new File(App.getStorageLocationDb() + "wpdsync.pc");
			
			long llLastTimeAccessed = fDb.length();
			Log.d("DejaLink", "Last modified time of db file: " + ClxSimpleDateFormat.formatCL(getContext(), fDb.lastModified()));

			// Make sure wpdsync.pc file has been removed before we try to re-add it
			if(fWpd.exists()) {
				Log.d("DejaLink", "wpdsync.pc file already exists, trying to remove again");
				removeWPDFile();
				
				if(fWpd.exists()) {
					Log.d("DejaLink", "Failed to remove wpdsync.pc file");
				} else {
					Log.d("DejaLink", "Removed wpdsync.pc file");	
				}
			}
			
			// The file holds "WaitForPC", a newline, and the database file length in bytes. The
			// polling loop keys on that prefix.
			Utility.stringToFile(sWpdFile, "WaitForPC" + "\n" + llLastTimeAccessed);
			if(fWpd.exists() == false) {
				Log.d("DejaLink", "Failed to create wpdsync.pc file");
			}
			
			// MediaScan folder with wpd file, so mounted USB will know the file has changed
			if(App.GetSdkVersion() >= 11)
				MediaScan.scanFolder(getContext(), App.getStorageLocationDb(), true);

			// Both flags are set before polling starts, so stopWpdWaitHandler can tell the USB
			// sync has not finished and call onEndOfUSBSync.
			m_bWaitingOnWPDSync = true;
			m_bCompletedUSBSync = false;

			// Constantly check if this file has been changed or removed
			{
				wpdWaitHandler();
			}
		} catch(Exception ex) {
			Log.e("DejaLink", "wpdSyncWaitForPC()", ex);
		}
	}
	
	// Constantly check if wpdsync file has been deleted or the other file has been created
	public void wpdWaitHandler()
	{
		// Create our runnable if we haven't already
		if(m_wpdWaitHandlerRunnable == null)
		{
			m_wpdWaitHandlerRunnable = new Runnable()
			{
				@Override
				public void run() {
					try {			
						String sWpdPath = App.getStorageLocationDb() + "wpdsync.pc";
						File fWpdFile = new File(sWpdPath);
						
						Log.d("DejaLink", "wpdWaitHandler() waiting...(" + fWpdFile.length() + " bytes, " + ClxSimpleDateFormat.formatCL(getContext(), fWpdFile.lastModified()) + " modified time)");

						// Check the contents of wpdsync.pc, or wpdsync_2.pc if the first is missing
						String sContents = Utility.fileToString(sWpdPath);
						if(sContents == null)
							sContents = Utility.fileToString(App.getStorageLocationDb() + "wpdsync_2.pc");

						// Polling goes on only while the contents start with "WaitForPC".
						// "WaitForDevice" (any case) starts the sync, empty or missing contents
						// end the wait, and any other contents, or an exception, end polling
						// without rescheduling.
						if(sContents != null && sContents.startsWith("WaitForPC"))
							// Still waiting, check again later
						{
							wpdWaitHandler();
							
							return;
						}
						else if(sContents != null && sContents.equalsIgnoreCase("WaitForDevice") == true) {
							onWPDWaitComplete();
							
							return;
						} else if(sContents == null || sContents.length() == 0) { // wpdsync.pc file removed
							stopWpdWaitHandler(true);

							return;
							
						} else {
							// The file was overwritten with other contents, so nothing else to do for now
						}
					} catch(Exception ex) {
						Log.e("DejaLink", "wpdWaitHandler() thread.run()", ex);
					}
				}
			};
		}
		
		// Reschedule the check
		m_handler.removeCallbacks(m_wpdWaitHandlerRunnable);
		m_handler.postDelayed(m_wpdWaitHandlerRunnable, 2000);
	}
	
	/**
	 * Executed as soon as DejaOffice writes this file
	 */
	private void onWPDWaitComplete() {
		String sFile = App.getStorageLocationDb() + "wpdsync.pc";
		
		Log.d("DejaLink", "onWPDWaitComplete()");
		
		removeWPDFile();
		m_bWaitingOnWPDSync = false;

		// If the PC created the db file with an alternate name, copy it over the regular one
		String sAlternateDbName = App.getStorageFileDb(getContext()).replace(".db", "_2.db");
		File fAlternate = new File(sAlternateDbName);
		if(fAlternate.exists()) {
			Log.d("DejaLink", "Found db file with alternate name from PC, renaming");
			
			Utility.copyFile(sAlternateDbName, App.getStorageFileDb(getContext()), true);
			fAlternate.delete();
		}

		// The alternate database must be copied over the live one before this runs, because this
		// call deletes every other file that starts with the database base name and ends in .db,
		// which includes the "_2.db" copy.
		removeOldDBAndWPDFiles();
		
		Log.d("DejaLink", "wpdWaitHandler() Done waiting for wpdsync");
		File fWpd = new File(sFile);
		if(fWpd.exists())
			Log.d("DejaLink", "wpdsync.pc file failed to delete");
		else Log.d("DejaLink", "Deleted wpdsync.pc file");

		// Start the sync
		sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE);
	}
	
	/**
	 * Stops waiting for the wpdsync file
	 * @param bForceStop
	 */
	public void stopWpdWaitHandler(boolean bForceStop)
	{
		Log.d("DejaLink", "stopWpdWaitHandler()");
		
		// Without bForceStop, polling stops only once wpdsync.pc is gone. m_bWaitingOnWPDSync is
		// cleared either way.
		if(bForceStop == true || isWPDFile() == false)
		{
			if(m_wpdWaitHandlerRunnable != null)
				m_handler.removeCallbacks(m_wpdWaitHandlerRunnable);
			
			// onEndOfUSBSync runs only while a USB sync is marked incomplete.
			if(m_bCompletedUSBSync == false)
				onEndOfUSBSync(true);
		}
		
		m_bWaitingOnWPDSync = false;
	}

	/**
	 * Removes old db files and wpdsync files from the db storage folder
	 */
	private void removeOldDBAndWPDFiles()
	{
		// First build a list of db file and wpd file extensions we are looking for
		String sDatabaseName = App.getDatabaseName(getContext()).toLowerCase().toLowerCase();
		String sWpdSyncName = "wpdsync.pc";
		String sDatabaseNameNoExt = sDatabaseName.replace(".db", "");
		String sWpdSyncNameNoExt = sWpdSyncName.replace(".pc", "");
		String sDatabaseNameLower = sDatabaseName.toLowerCase();

		File fStorageLocationDb = new File(App.getStorageLocationDb(getContext()));
		File[] arFiles = fStorageLocationDb.listFiles();
		for(File file : arFiles)
		{
			String sName = file.getName().toLowerCase();
			String sExt = Utility.getFileExtension(sName);
			
			// Evaluate a null extension as empty string
			if(sExt == null)
				sExt = "";
			
			// This deletes every .db file whose name starts with the database base name, except
			// the live database, and every .pc file starting with "wpdsync". For a database named
			// name.db, "name_2.db" is deleted and "name.db" is kept.
			if((sName.startsWith(sDatabaseNameNoExt) && sName.equalsIgnoreCase(sDatabaseNameLower) == false && sExt.equalsIgnoreCase("db"))
			|| (sName.startsWith(sWpdSyncNameNoExt) && sName.equalsIgnoreCase(sDatabaseNameLower) == false && sExt.equalsIgnoreCase("pc")))
			{
				Log.d("DejaLink", "removeOldDBAndWPDFiles() Deleting: " + sName);
				
				file.delete();
			}
		}
	}
		
    public boolean isWPDFile() {
    	boolean bFile = false;
    	// Only wpdsync.pc is checked here, not wpdsync_2.pc.
    	File fWpd = new File(App.getStorageLocationDb() + "wpdsync.pc");
    	if(fWpd.exists())
    		bFile = true;
        return bFile;
    }
    
    public void removeWPDFile() {
        File file = new File(App.getStorageLocationDb() + "wpdsync.pc");
        if(file.exists()) {
            file.delete();
		
            if(App.GetSdkVersion() >= 11)
                MediaScan.scanFile(getContext(), file.getAbsolutePath());
        }

        // The file may also be named wpdsync_2.pc
        file = new File(App.getStorageLocationDb() + "wpdsync_2.pc");
        if(file.exists()) {
            file.delete();
	
            if(App.GetSdkVersion() >= 11)
                MediaScan.scanFile(getContext(), file.getAbsolutePath());
        }
    }

	public static void onIncomingCallCompleted(Context context, String sPhone, long lSelectedDate, int iSelectedDuration)
	{
		Log.d("DejaLink", "onIncomingCallCompleted() - " + sPhone);
		
		// Only an unencrypted database is initialized on demand here. Otherwise App.DB may stay
		// null and every contact lookup is skipped.
		if(ClSqlDatabase.useEncryption(context) == false && App.DB == null)
			App.initialize(context);
		
		long lAddUnknownContacts = App.getPrefLong(context, "addUnknownContacts", 0);
		long lUseDejaJournal = App.getPrefLong(context, "useDejaJournal", 1);
		long lAddCallJournals = App.getPrefLong(context, "addCallJournals", 0);

		Log.d("DejaLink", "onIncomingCallCompleted() AddUnknownContacts: " + lAddUnknownContacts + ", UseDejaJournal: " + lUseDejaJournal + ", AddCallJournals: " + lAddCallJournals + ", DBAvailable: " + (App.DB!=null) + ", ContextAvailable: " + (context!=null));
		
		boolean bAddUnknownContact = false;
		boolean bAddJournal = false;
		ArrayList<Long> arSelectedID = null;
		
		// Journal settings that depend on whether the contact is known
		if(lAddCallJournals == 3 || lAddCallJournals == 4)
		{
			if(App.DB != null)
				arSelectedID = App.DB.findContactByPhone(sPhone);
			
			// Change from 3 or 4, if this is a known number
			if(arSelectedID != null && arSelectedID.size() > 0)
			{
				if(lAddCallJournals == 3)
					lAddCallJournals = 1; // Prompt
				else if(lAddCallJournals == 4)
					lAddCallJournals = 2; // Always
			}
			
			// On Android 10+ force the add unknown contact prompt as well when the contact is not known
			if(App.GetSdkVersion() >= 29 && (arSelectedID == null || arSelectedID.size() == 0))
			{
				Log.d("DejaLink", "onIncomingCallCompleted() Forcing Add Unknown Contact prompt, since contact does not exist for journal, and set to prompt on OS10+");
				lAddCallJournals = 1;
				lAddUnknownContacts = 1;
			}
		}
		
		// Display a prompt and ask if they want to add the contact ?
		if(lAddUnknownContacts == 1)
		{
			Log.d("DejaLink", "onIncomingCallCompleted() - Preference enabled, showing prompt (add unknown contact prompt)");
			bAddUnknownContact = true;
		}
		else Log.d("DejaLink", "onIncomingCallCompleted() - Preference disabled, not showing prompt (add unknown contact prompt)");
		
		String sHeaderText = null;
		if(lAddCallJournals == 1) // Prompt
		{
			if(lUseDejaJournal == 1) {
				bAddJournal = true;
			}
			Log.d("DejaLink", "onIncomingCallCompleted() - Preference enabled for add journal prompt");
		}
		else Log.d("DejaLink", "onIncomingCallCompleted() - Preference disabled for add journal prompt");
		
		if(bAddUnknownContact == true) // If we are prompted or set to add unconditionally check for contact
		{
			// The contact lookup runs only if it was not already done above. An empty result from
			// the earlier lookup is not repeated.
			if(arSelectedID == null && App.DB != null)
			{
				arSelectedID = App.DB.findContactByPhone(sPhone);
			}

			// The unknown-contact prompt is dropped when the number matches any existing contact.
			if(arSelectedID != null && arSelectedID.size() != 0)
			{
				bAddUnknownContact = false;
			}
		}
		
		if(bAddJournal || bAddUnknownContact)
		{
			Intent intent = new Intent(context, TransparentActivity.class);
			// extraDisplayDialog is 1 for contact only, 2 for journal only and 3 for both. The
			// header text matches.
			if(bAddUnknownContact && bAddJournal)
			{
				sHeaderText = context.getString(R.string.add_contact_journal_to_dejaoffice);
				intent.putExtra("extraDisplayDialog", 3);
			}
			else if(bAddUnknownContact)
			{
				sHeaderText = context.getString(R.string.add_contact_to_dejaoffice);
				intent.putExtra("extraDisplayDialog", 1);
			}
			else if(bAddJournal)
			{
				sHeaderText = context.getString(R.string.add_journal_to_dejaoffice);
				intent.putExtra("extraDisplayDialog", 2);
			}
			String sDisplayPhone = sPhone;
			if(App.getPrefBool("phoneFormat"))
				sDisplayPhone = App.formatPhone(App.removeUSCountryCodeFromPhone(sPhone));
			intent.putExtra("extraPhoneNumber", sDisplayPhone);
			intent.putExtra("extraPhoneCallDuration", iSelectedDuration);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Try to start the activity or create a notification as a fallback
			try
			{
				Log.logIntent(intent, "onIncomingCallCompleted()");

				// On API 29+ without DejaHelper, a notification is shown instead of starting the
				// activity.
				if(Build.VERSION.SDK_INT >= 29 && DejaHelper.useDejaHelper() == false) { // OS 10 does not allow us to call startActivityFromBackground, instead we can send a notification
					createCallCompletedNotification(context, intent, sHeaderText);
				}
				else {
					context.startActivity(intent);
				}
			} catch(Exception ex)
			{
				Log.e("DejaLink", "onIncomingCallCompleted() intent", ex);
			}
		}
		// Always-mode runs separately from the prompt path and re-reads useDejaJournal before
		// adding the entry.
		if(lAddCallJournals == 2) // If we are in AddCallJournals always mode then add
		{
			if(App.getPrefLong(context, "useDejaJournal", 1) == 1) {
				Log.d("DejaLink", "onIncomingCallCompleted() - Adding journal entry automatically");
				String sDisplayPhone = sPhone;
				if(App.getPrefBool("phoneFormat"))
					sDisplayPhone = App.formatPhone(App.removeUSCountryCodeFromPhone(sPhone));
				addJournalFromCallToDB(sDisplayPhone, iSelectedDuration, lSelectedDate);
			}
			else {
				Log.d("DejaLink", "onOutgoingCallCompleted() - Settings say to add journal after call, but UseDejaJournal disabled");
			}
		}
	}
	
	/** What to do when an outgoing call was completed.
	 * @param context			Reference to the application context.
	 * @param sPhoneNumber		The phone number called.
	 * @param lCallTime			The system time in milliseconds when the call was initiated.
	 * @param nCallDuration		The call duration.	 */
	public static void onOutgoingCallCompleted(Context context, String sPhoneNumber, long lCallTime, int nCallDuration)
	{
		Log.d("DejaLink", "onOutgoingCallCompleted() - " + sPhoneNumber);

		// When encryption is on, the database is not opened here, so App.DB may be null. Then
		// every contact lookup is skipped, lContactIds stays null, and the number counts as a
		// missing contact.
		if(ClSqlDatabase.useEncryption(context) == false)
		{
			if(App.DB == null)
				App.initialize(context);
		}
		
		long lAddUnknownContacts = App.getPrefLong(context, "addUnknownContacts", 0);
		long lUseDejaJournal = App.getPrefLong(context, "useDejaJournal", 1);
		long lAddCallJournals = App.getPrefLong(context, "addCallJournals", 0);
		Log.d("DejaLink", "onOutgoingCallCompleted() AddUnknownContacts: " + lAddUnknownContacts + 
				", UseDejaJournal: " + lUseDejaJournal + 
				", AddCallJournals: " + lAddCallJournals + 
				", DBAvailable: " + (App.DB != null) +
				", ContextAvailable: " + (context != null));
		
		String sDisplayMessage = null;
		int nDisplayDialog = 0;
		int bDisplayContactPrompt = 0;
		int bDisplayJournalPrompt = 0;
		
		ArrayList<Long> lContactIds = null;
		// Values 3 and 4 are the conditional forms of 1 (prompt) and 2 (automatic), and only take
		// effect when the number matches a contact. Below Android 10 an unmatched number leaves
		// the value at 3 or 4, so neither the journal prompt nor the automatic journal happens.
		// For example, setting 3 with a matching contact becomes 1 and shows the journal prompt;
		// with no match on Android 9 nothing is shown.
		if(lAddCallJournals == 3 || lAddCallJournals == 4)
		{
			if(App.DB != null)
				lContactIds = App.DB.findContactByPhone(sPhoneNumber);
			
			// The contact exists, so translate back to the plain prompt (3 -> 1) or automatic (4 -> 2) setting
			if(lContactIds != null && lContactIds.size() > 0)
			{
				if(lAddCallJournals == 3)
					lAddCallJournals = 1;
				else if(lAddCallJournals == 4)
					lAddCallJournals = 2;
			}
			
			// On Android 10+, if the contact does not exist then force both the add contact and the add journal prompts
			if(App.GetSdkVersion() >= android.os.Build.VERSION_CODES.Q)
			{
				if(lContactIds == null || lContactIds.size() == 0)
				{
					Log.d("DejaLink", "onIncomingCallCompleted() Forcing Add Unknown Contact prompt, since contact does not exist for journal, and set to prompt on OS10+");
					lAddCallJournals = 1;
					lAddUnknownContacts = 1;
				}
			}
		}

		if(lAddUnknownContacts == 1)
		{
			Log.d("DejaLink", "onOutgoingCallCompleted() - Preference enabled, showing prompt (add unknown contact prompt)");
			bDisplayContactPrompt = 1;
		}
		else
			Log.d("DejaLink", "onOutgoingCallCompleted() - Preference disabled, not showing prompt (add unknown contact prompt)");

		// The journal prompt is only shown if UseDejaJournal is enabled
		if(lAddCallJournals == 1)
		{
			if(lUseDejaJournal == 1)
				bDisplayJournalPrompt = 1;
			
			Log.d("DejaLink", "onOutgoingCallCompleted() - Preference enabled for add journal prompt");
		}
		else
			Log.d("DejaLink", "onOutgoingCallCompleted() - Preference disabled for add journal prompt");
		
		// If we have a contact prompt enabled, then lets go through the logic of checking if the contact already exists or not.
		boolean bMissingContact = false;
		if(bDisplayContactPrompt == 1)
		{
			// This reuses the lookup from the 3/4 branch when there was one, so the number is
			// queried at most once. A non-null empty list from that lookup is not queried again.
			if(lContactIds == null && App.DB != null)
				lContactIds = App.DB.findContactByPhone(sPhoneNumber);
			
			// An empty result counts as missing, just like a null one. So the contact prompt
			// appears only for numbers that match no contact.
			if(lContactIds == null || lContactIds.size() == 0)
				bMissingContact = true;
		}

		int bShowActivityPrompt = 0;
		if(bDisplayJournalPrompt == 1 || bMissingContact == true)
			bShowActivityPrompt = 1;
				
		if(bShowActivityPrompt == 1)
		{
			Intent intent = new Intent(context, TransparentActivity.class);
			if(bMissingContact == true && bDisplayJournalPrompt == 1)
			{
				// The dialog code tells the prompt what to ask: 3 asks for both contact and
				// journal, 1 for the contact only, 2 for the journal only. The message text is
				// chosen to match the code.
				nDisplayDialog = 3;
				sDisplayMessage = context.getString(R.string.add_contact_journal_to_dejaoffice);
			}
			else if(bMissingContact == true)
			{
				nDisplayDialog = 1;
				sDisplayMessage = context.getString(R.string.add_contact_to_dejaoffice);
			}
			else if(bDisplayJournalPrompt == 1)
			{
				nDisplayDialog = 2;
				sDisplayMessage = context.getString(R.string.add_journal_to_dejaoffice);
			}

			intent.putExtra("extraDisplayDialog", nDisplayDialog);
			intent.putExtra("extraPhoneNumber", sPhoneNumber);
			intent.putExtra("extraPhoneCallDuration", nCallDuration);
			// NEW_TASK is required because the context here may not be an Activity, and starting
			// an activity from a non-Activity context without it throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Android 10 restricts starting activities from the background, so on Q and later the
			// prompt is reached through a tapped notification. A failure in either path is logged
			// and does not stop the automatic journal step below.
			try
			{
				Log.logIntent(intent, "onOutgoingCallCompleted()");
				
				// On Android 10+ without DejaHelper, post a notification instead of starting the activity directly
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && !DejaHelper.useDejaHelper())
					createCallCompletedNotification(context, intent, sDisplayMessage);
				else
					context.startActivity(intent);
			}
			catch (Exception e)
			{
				Log.e("DejaLink", "onOutgoingCallCompleted()", e);
			}			
		}
				
		// Check if we should create a journal entry
		if(lAddCallJournals == 2)
		{
			// This step is independent of the prompts above, so a contact prompt and an automatic
			// journal can both result from one call. The preference is read again rather than
			// reusing the earlier value.
			lUseDejaJournal = App.getPrefLong(context, "useDejaJournal", 1);
			if(lUseDejaJournal == 1)
			{
				Log.d("DejaLink", "onOutgoingCallCompleted() - Adding journal entry automatically");
				addJournalFromCallToDB(sPhoneNumber, nCallDuration, lCallTime);
			}
			else
				Log.d("DejaLink", "onOutgoingCallCompleted() - Settings say to add journal after call, but UseDejaJournal disabled");
		}
	}

	/** Call this when we are running on Android 10+ and want to show a notification instead of launching an activity.
	 * @param context		Reference to Application context.
	 * @param intent		The intent to launch.
	 * @param cNotificationText	The text for the notification.	 */
	private static void createCallCompletedNotification(Context context, Intent intent, String cNotificationText)
	{
		// NotificationChannel and the channel-id Builder need API 26, so this guard is what keeps
		// older devices off that code.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
		{
			Log.d("DejaLink", "createCallCompletedNotifcation() Only used on sdk 29+, ignoring");
			return;
		}
		
		Log.d("DejaLink", "createCallCompletedNotification() CallNotifications=true");
		try
		{
			String CHANNEL_ID = "DejaOfficeCall";
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if(notificationManager != null)
			{
				// The channel's visible name is the current prompt text. It is created or updated
				// on every call with the same id.
				NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, cNotificationText, NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			
			// CANCEL_CURRENT drops any earlier pending intent with request code 0. A tap then
			// delivers this call's number and duration rather than stale extras. Android 12 and
			// later require a mutability flag, hence IMMUTABLE.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);	
			int notificationIconRes = R.drawable.icon_newinterface;
			
			Notification notification = new Notification.Builder(context, CHANNEL_ID).setContentTitle(context.getText(R.string.app_name))
		        .setContentText(cNotificationText)
		        .setSmallIcon(notificationIconRes)
		        .setContentIntent(pendingIntent)
		        .setTicker(context.getString(R.string.app_name))
		        .setChannelId(CHANNEL_ID)
		        .setCategory(Notification.CATEGORY_PROGRESS)
		        .setAutoCancel(true) // Cancel once tapped
		        .build();
			
			// A fixed id means each new call replaces the previous call notification instead of
			// adding another.
			int notificationId = 87338568;
			notificationManager.notify(notificationId, notification);
		}
		catch (Exception e)
		{
			Log.e("DejaLink","createCallCompletedNotification()", e);
		}
	}
	
	
	/** Launches the system ringtone picker.  */
	public void onShowRingtone()
	{
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		startActivity(intent);
	}
	
	/** Returns true if a Wifi, Wireless, Android, USB or packet sync is in progress.  */
	public static boolean isSyncInProgress()
	{
		boolean bRetVal = false;

		if(WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing())
			bRetVal = true;
		if(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
			bRetVal = true;
		if(AndroidSyncService.isInstanceSyncing())
			bRetVal = true;
		
		// The activity's own sync flag is checked through the static instance, so it only counts
		// while that instance is set.
		if(App.sDejaLink != null && App.sDejaLink.m_bSyncing)
			bRetVal = true;
		
		if(USBPacketSyncService.Instance != null && USBPacketSyncService.Instance.isSyncing())
			bRetVal = true;
		
		return bRetVal;
	}

	/** Checks if the storage space is below 5mb of free space.	 */
	public static boolean isStorageSpaceLow()
	{
		boolean bRetVal = false;
		
		try
		{
			String cPath = App.getStorageLocationDb();
			// A null, empty or non-directory path, or any StatFs failure, reports "not low".
			if(cPath != null && cPath.length() > 0 && (new File(cPath)).isDirectory())
			{				
				StatFs statFs = new StatFs(cPath);
				
				long lBlocksAvailable = statFs.getAvailableBlocks();
				long lBlockSize =statFs.getBlockSize();
				// Both factors are long, so the product does not overflow before the division. For
				// example, 1280 blocks of 4096 bytes is 5,242,880 bytes, which is exactly 5.0 MB
				// and so not low.
				double lMegabytesAvailable = lBlocksAvailable * lBlockSize / 1048576.0;
				
				if(lMegabytesAvailable < 5)
					bRetVal = true;
			}
		}
		catch (Exception e)
		{
			Log.e("DejaLink", "isStorageSpaceLow()", e);
		}
		
		return bRetVal;
	}
	
	/** Retrieves the unique device id to identify the device in a semi-permanent basis, creating it if missing.
	 * @param context		Reference to Application context.
	 * @return				Returns the device id. */
	public static String getUniqueDeviceID(Context context)
	{
		return getUniqueDeviceID(context, true);
	}
	
	/** Retrieves the unique device id to identify the device in a semi-permanent basis.
	 * @param context		Reference to Application context.
	 * @param bCreateIfMissing	Pass true to create a new device id if none is stored.
	 * @return				Returns the device id, or the stored (possibly null or empty) value if it is missing and not created. */
	public static String getUniqueDeviceID(Context context, boolean bCreateIfMissing)
	{
		String cValue = null;
		SharedPreferences prefs = context.getSharedPreferences("DejaOffice", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			// An empty stored string is treated the same as no id.
			cValue = prefs.getString("UniqueDeviceID", null);
			
			// If the id is empty, then lets create a new one and write it to settings
			if((cValue == null || cValue.length() == 0) && bCreateIfMissing == true)
			{
				cValue = UUID.randomUUID().toString();
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("UniqueDeviceID", cValue);
				// commit writes synchronously, so the new id is on disk before it is returned.
				edit.commit();
			}
		}
		
		return cValue;
	}
	
	/** Sets the unique device identifier to a specific string.
	 * @param context		Reference to the application context.
	 * @param cDeviceId		The actual device identifier.	 */
	public static void setUniqueDeviceID(Context context, String cDeviceId)
	{
		SharedPreferences prefs = context.getSharedPreferences("DejaOffice", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("UniqueDeviceID", cDeviceId);
		edit.commit();
	}
	
	/** Removes the stored unique device id.
	 * @param context		Reference to Application context.	 */
	public static void clearUniqueDeviceID(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("DejaOffice", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("UniqueDeviceID");
			edit.commit();
		}
	}
	
	/** Checks if the device id that is stored in the database matches the one that is locally stored for android.
	 * @param context		Reference to Application context.
	 * @param bPrompt		If true and the ids differ, the device id is fixed and a toast message is displayed.
	 * @return				true if the device id is valid (matches), otherwise false.	 */
	public static boolean validateDeviceID(Context context, boolean bPrompt)
	{
		boolean bRet = false;
		
		try
		{
			// If the DB one is set but the android one isn't, then just take the DB value.
			String cActualDeviceID = getUniqueDeviceID(context, false);
			String cDBDeviceID = App.getPrefStr("uniqueDeviceID", null);
			
			// After an upgrade the database may hold an id that the preferences file lacks.
			// Adopting it keeps the two equal, so no reset is triggered.
			if((cActualDeviceID == null || cActualDeviceID.length() == 0) && (cDBDeviceID != null && cDBDeviceID.length() > 0))
			{
				Log.d("DejaLink", "UniqueDeviceID not set but db one is, assuming upgrade scenario");
				setUniqueDeviceID(context, cDBDeviceID);
				// The id was just stored, so passing true does not create a new one here.
				cActualDeviceID = getUniqueDeviceID(context, true);
			}
			else
				cActualDeviceID = getUniqueDeviceID(context);
			// A missing database id never matches. On a first run the freshly created id fails the
			// check, and with bPrompt that leads to a full reset. Case is ignored when comparing.
			if(cActualDeviceID != null && cActualDeviceID.equalsIgnoreCase(cDBDeviceID))
				bRet = true;
			
			// Lets fix it
			if(bRet == false && bPrompt == true)
			{
				// This prevents from displaying multiple toast messages over and over
				long lTimeLapse = System.currentTimeMillis() - m_lLastValidateDevicePrompt;
				// The timestamp is static, so the throttle spans all callers. A second mismatch 3
				// seconds after a fix is neither fixed nor toasted again, and still returns false.
				if(lTimeLapse > 5000)
				{
					m_lLastValidateDevicePrompt = System.currentTimeMillis();
					Log.d("DejaLink", "validateDeviceID() - Different Device Ids, DB=" + cDBDeviceID + ", Actual=" + cActualDeviceID);
					fixDeviceID(context, true);
					toastMessage(context, context.getString(R.string.updating_device_id));
				}
			}
		}
		catch (Exception e)
		{
			Log.e("DejaLink", "validateDeviceID()", e);
		}
		
		return bRet;
	}
	
	/** Sets the device id in the actual database.
	 * @param context		Reference to Application context.
	 * @param bFullReset	Pass true to do a full reset of the database related to sync information.	 */
	public static void fixDeviceID(Context context, boolean bFullReset)
	{
		ContentValues data = new ContentValues();
		try
		{
			if(App.DB != null)
			{
				// Clear the ids of all contacts and events
				if(bFullReset == true)
				{
					// Contact and event ids are cleared before the transaction begins, so they are
					// not part of it.
					data.put("id", "");
					App.DB.updateContact(null, null, data);
					data.put("id", "");
					App.DB.updateEvent(null, null, data);				
				}

				// Only the preference resets and the new id are written inside this transaction.
				App.DB.beginTransaction("fixDeviceID()");
	
				// Remove the last update times and sync account settings
				if(bFullReset == true)
				{
					App.setPrefLong("lastSync_PcTime", 0);
					App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
					App.setPrefLong("lastSyncToAndroid", 0);
					App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
					App.setPrefLong("lastSyncToAndroidEvents", 0);
					App.setPrefLong("wirelessAutoSyncTime", 0);
					App.setPrefLong("cloudAutoSyncTime", 0);
					
					App.setPrefStr("cloudUsername", "");
					App.setPrefStr("cloudPassword", "");
					App.setPrefLong("syncType", 5);
					if(App.isPlanPlus(context))
					{
						App.setPrefStr("planPlusAccount", "");
						App.setPrefStr("planPlusUsername", "");
						App.setPrefStr("planPlusPassword", "");
					}
				}

				// Store the current device id in the database
				String cUniqueDeviceId = getUniqueDeviceID(context);
				// The database copy is written from the preferences id, which becomes the source
				// of truth that validateDeviceID compares against.
				App.setPrefStr("uniqueDeviceID", cUniqueDeviceId);
				
				App.DB.endTransaction();
								
				// These rebuilds run after the transaction has ended.
				App.DB.updateEventLocalTimes();
				App.DB.rebuildInternalEvents(context);
			}
		}
		catch (Exception e)
		{
			Log.e("DejaLink", "fixDeviceID()", e);
		}		
	}
	
	/** Handles a new intent: autosync flags, Firebase messages, vCal, backup/restore intents.	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		Log.logIntent(intent, "DejaLink.onNewIntent()");

		// Intents from the USB event receiver leave the autosync state untouched
		boolean bUsbIntentReceiver = intent.getBooleanExtra("UsbEventReceiver", false);
		
		// The launch flag is cleared for every intent, USB ones included. Only the
		// close-after-sync and finished flags are left alone for USB intents.
		m_bAutoSyncOnLaunch = false;
		if(bUsbIntentReceiver == false)
		{
			if(intent.getBooleanExtra("autosyncOnLaunch", false) == true)
			{
				m_bAutoSyncOnLaunch = true;
				// When the extra is absent, an autosync launch closes itself after syncing by
				// default.
				m_bAutoSyncCloseAfterSync = intent.getBooleanExtra("autosyncCloseAftersync", true);
			}
			else
			{
				m_bAutoSyncOnLaunch = false;
				m_bAutoSyncCloseAfterSync = false;
			}
			
			m_bFinishedAutoSyncOnLaunch = false;
		}

		// Check if we got an Android Firebase message
		if(FirebaseMessageService.isFCMNotification(getContext()) != false)
		{
			// A Firebase message sets the launch flag even for USB intents. The Wifi service check
			// below then still runs, but the autosync start is skipped for USB intents.
			m_bAutoSyncOnLaunch = true;
			WifiSync.sendBroadcastSync(getContext());
		}
						
		// If we launched, and set to sync over Wifi, then lets make sure the Wifi service is running
		if(m_bAutoSyncOnLaunch == true && App.getPrefLong("syncType") == 3) // SYNCTYPE_WIFI
		{
			if(WifiSyncService.Instance == null)
			{
				Log.d("DejaLink", "OnNewIntent() WifiSyncService not running, starting");
				WifiSyncService.startWifiService(getContext(), true);
			}
			else
				Log.d("DejaLink", "OnNewIntent() WifiSyncService already running");
		}

		if(m_bAutoSyncOnLaunch == true && bUsbIntentReceiver == false)
		{
			Log.d("DejaLink", "Launching autosync from onNewIntent()");
	
			startAutoSyncDelayed();
		}				
		
		// Check for vCal attachment passed to us
		checkForVCalFromIntent(intent);

		// Check for Backup and Restore Intents
		checkForBackupRestoreIntent(intent);
		
		if(intent != null && App.isFCMSupported(getContext()) != false && App.isFCMEnabled(getContext()) != false)
			processFCMIntent(intent);
	}
	
	/** Sets the number of columns based on the orientation of the screen.	 */
	protected void setGridColumns()
	{
		if(App.isPlanPlus(getContext()) != false || !(m_cGridView instanceof GridView))
			return;
		
		// Landscape uses 4 columns at 5 dp spacing, small portrait screens 2 at 5 dp, and other
		// portrait screens 3 at 10 dp. With density 2.0, 10 dp is 20 px.
		int nColumnCount = 3;
		DisplayMetrics metrics = App.getDisplayMetrics(getContext());
		int verticalSpacing = (int)(5 * metrics.density);
		if(App.isLandscape(this))
			nColumnCount = 4;
		else if(isSmallScreen(getContext()) == true)
			nColumnCount = 2;
		else
			verticalSpacing = (int)(10 * metrics.density);
					
		// Text-only icons override the spacing chosen above, whatever the orientation.
		if(App.getPrefLong("iconStyle") == 1) // Basic (Text only)
			verticalSpacing = (int)(2 * metrics.density);
		
		((GridView)m_cGridView).setNumColumns(nColumnCount);
		((GridView)m_cGridView).setVerticalSpacing(verticalSpacing);
	}
	
	/********************************************************************************************************
	 **************************************** NEWDAY ALARM Support ******************************************
	 *******************************************************************************************************/
	/** Schedules the new day alarm to occur at the newDayTime preference.
	 * @param context		Reference to the current Application Context.	 */	
	public static void scheduleNewDayAlarm(final Context context)
	{
		// The scheduling runs on a new thread, so the method returns before the alarm is set, and
		// a failure is only logged.
		new Thread()
		{
			@Override
			public void run()
			{
				Calendar calendar = Calendar.getInstance();
				long lCurrentTime = System.currentTimeMillis();
				try
				{
					if(context != null)
					{
						// The value is minutes after midnight, so 90 gives 01:30.
						long lNewDayTime = App.getPrefLong(context, "newDayTime"); // Minutes after midnight
						long lHours = lNewDayTime / 60;
						long lMinutes = lNewDayTime % 60;
						
						calendar.set(Calendar.HOUR_OF_DAY, (int)lHours);
						calendar.set(Calendar.MINUTE, (int)lMinutes);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						
						// A time already passed today moves to tomorrow. A time equal to now stays
						// today because the comparison is strict. Calendar.add handles month and
						// year rollover.
						if(calendar.getTimeInMillis() < lCurrentTime)
							calendar.add(Calendar.DATE, 1);
						
						long lTriggerTime = calendar.getTimeInMillis();
						Log.d("DejaLink", "scheduleNewDayAlarm() occuring in " + (lTriggerTime - lCurrentTime) + " milliseconds (" + ClxSimpleDateFormat.formatCL(context, lTriggerTime) + ")");
						
						// Create the intent that goes to the receiver
						Intent intent = new Intent(context, GenericBroadcastReceiver.class);
						intent.setAction("com.zaldanix.clusbsync.NEWDAY");

						AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						Log.d("DejaLink", "scheduleNewDayAlarm() Rerieved alarm manager service");
						
						// The same action and request code produce a matching PendingIntent, so
						// each call replaces the previously scheduled new-day alarm rather than
						// adding one.
						PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						// RTC does not wake a sleeping device; the broadcast is delivered when it
						// next wakes.
						alarmMgr.set(AlarmManager.RTC, lTriggerTime, operation);
						
						Log.d("DejaLink", "scheduleNewDayAlarm() Set alarm");
					}
				}
				catch (Exception e)
				{
					Log.e("DejaLink", "scheduleNewDayAlarm()", e);
				}
			}
		}.start();
	}
	
	/** Sets whether alarms ring in Android's native interface or in DejaOffice, based on native calendar sync.
	 * @param context		Reference to the Android app context.	 */
	public static void displayRingAlarmPrompt(Context context)
	{
		displayRingAlarmPrompt(context, null);
	}
	
	/** Sets whether alarms ring in Android's native interface or in DejaOffice, based on native calendar sync.
	 * @param context		Reference to the Android app context.
	 * @param callback		Unused.	 */
	public static void displayRingAlarmPrompt(final Context context, final GenericCallback callback)
	{
		// The two preferences are always set opposite to each other: alarms ring natively exactly
		// when native calendar sync is on. The callback is never invoked.
		if(App.getPrefLong("syncAndroidCalendarToPC", 0) != 0)
		{
			App.setPrefLong(context, "ringAlarmInNative", 1);
			App.setPrefLong(context, "calendarAlarmRing", 0);
		}
		else
		{
			App.setPrefLong(context, "ringAlarmInNative", 0);
			App.setPrefLong(context, "calendarAlarmRing", 1);
		}
	}
	
	/** Returns a list of the contact and calendar permissions still missing while "Sync Native Contacts" or "Sync Native Calendar" are enabled.
	 * @return			A list of missing permissions. The list will be empty if nothing is missing.	 */
	protected ArrayList<String> getPermissionsForNativeSync()
	{
		boolean bSyncNativeContacts = App.getPrefLong(getContext(), "syncAndroidContactsToPC") != 0;
		boolean bSyncNativeCalendar = App.getPrefLong(getContext(), "syncAndroidCalendarToPC") != 0;

		ArrayList<String> aRequiredPermissions = new ArrayList<String>();
		// Read and write are checked separately, so only the permissions actually absent are
		// requested.
		if(bSyncNativeContacts == true && hasPermission(Manifest.permission.READ_CONTACTS) == false)
			aRequiredPermissions.add(Manifest.permission.READ_CONTACTS);
		
		if(bSyncNativeContacts == true && hasPermission(Manifest.permission.WRITE_CONTACTS) == false)
			aRequiredPermissions.add(Manifest.permission.WRITE_CONTACTS);
		
		if(bSyncNativeCalendar == true && hasPermission(Manifest.permission.READ_CALENDAR) == false)
			aRequiredPermissions.add(Manifest.permission.READ_CALENDAR);
		
		if(bSyncNativeCalendar == true && hasPermission(Manifest.permission.WRITE_CALENDAR) == false)
			aRequiredPermissions.add(Manifest.permission.WRITE_CALENDAR);
		
		return aRequiredPermissions;
	}

	/** Reads the android contacts and calendar into the DB, requesting missing permissions first. */
	protected void onReadAndroid(final boolean bRereadAll)
	{
		// After permissions are requested, the method re-enters itself and checks again before
		// syncing. The reread flags are therefore set only once nothing is missing.
		ArrayList<String> aRequiredPermissions = getPermissionsForNativeSync();
		if(aRequiredPermissions.size() > 0)
		{
			Log.d("DejaLink", "onReadAndroid() Requesting permissions");
			requestPermission(aRequiredPermissions, new Runnable()
			{
				public void run()
				{
					onReadAndroid(bRereadAll);
				}
			});									
			return;
		}
		
		Log.d("DejaLink", "onReadAndroid()");

		if(bRereadAll == true)
		{
			App.setPrefBool("nativeRereadContacts", true);
			App.setPrefBool("nativeRereadEvents", true);
		}
		
		sync(SYNC_READ_ANDROID_DATA);
	}
	
	/**
	 * Returns false on the two device families checked, and true everywhere else.
	 */
	public static boolean isPhoneSupported()
	{
		boolean bRetVal = true;
		
		if(App.isNook() || App.isKindleFire())
			bRetVal = false;
			
		return bRetVal;
	}
	
	/** Logs the call and finishes the activity.	 */
	@Override
	public void finish()
	{
		Log.d("DejaLink", "finish()");
		
		super.finish();
	}
	
	/** Checks to see if SDK is high enough and if Bluetooth is enabled.
	 * @return				Returns true if bluetooth is available, otherwise false.
	 */
	public static boolean isBluetoothOn()
	{
		boolean bRet = false;
		
		// Sdk5 support required for Bluetooth to even be an option
		if(App.GetSdkVersion() < 5)
			return false;
		
		// Check if Bluetooth is On
		if(m_bluetoothAdapter == null)
			m_bluetoothAdapter = BluetoothAdapterHelper.getDefaultAdapter();
		if(m_bluetoothAdapter.isEnabled() == true)
			bRet = true;
		
		return bRet;
	}
	
	/** Checks if DJO Contact profiles are supported.
	 * @return	true if they are supported, otherwise false.	 */
	public static boolean isDJOContactAccountSupported()
	{
		// The result is computed once per process and cached in the static field. The device-model
		// check overrides the SDK check.
		if(DJOContactAccountSupported == 0)
		{
			if(App.GetSdkVersion() >= 5)
				DJOContactAccountSupported = 1;
			else
				DJOContactAccountSupported = -1;
			
			if(App.isNookHD()) // Not supported on Nook HD
				DJOContactAccountSupported = -1;
		}
		
		return DJOContactAccountSupported == 1;
	}

	/** Checks if DJO Calendar profiles are supported.
	 * @return	true if they are supported, otherwise false.	 */
	public static boolean isDJOCalendarAccountSupported()
	{
		// Same caching as the contact check, but calendar profiles need SDK 14 rather than 5.
		if(DJOCalendarAccountSupported == 0)
		{
			if(App.GetSdkVersion() >= 14)
				DJOCalendarAccountSupported = 1;
			else
				DJOCalendarAccountSupported = -1;
	
			if(App.isNookHD()) // Not supported on Nook HD
				DJOCalendarAccountSupported = -1;
		}
		
		return DJOCalendarAccountSupported == 1;
	}
    
    //Parses and imports vCal data in a background thread, showing progress.
    protected void onImportVCal(String sVCalData, boolean bShowEditScreenIfSingle) {
        final String sProgressMessage = getString(R.string.sync_progress_reading_records);
        
        if (App.DB==null) return;
        
        Log.d("DejaLink", "onImportVCal():\r\n" + sVCalData);
        
        // Clears a cancel left over from an earlier import, which would otherwise stop this parse
        // at its first progress report.
        m_bCancelImportVCal = false; //Make sure.
        
        GenericProgressCallback callback = new GenericProgressCallback() {
            @Override
            public boolean onProgress(String sAction, final int iPercent, int iCurrent, int iTotal) {
                // onProgress is called from the worker thread, so the dialog update is posted to
                // the UI thread through m_handler. iPercent is final so the Runnable can capture
                // it.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateGenericProgress(Utility.getString(sProgressMessage, Integer.toString(iPercent)), iPercent);
                        } catch(Exception e) {
                            Log.e("DejaLink", "onImportVCal()", e);
                        }
                    }
                });

                // Runs on the parsing thread and is read on every progress report. The cancel
                // callback sets the flag on the UI thread, so returning false here is how a user
                // cancel reaches parseVCal.
                return !m_bCancelImportVCal;
            } //onProgress()

            @Override
            public void onComplete() {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DejaLink.this.dismissGenericProgress();
                    }
                });
            }
        };

        showGenericProgress(sProgressMessage, 0, new BaseActivity.ProgressCancelCallback() {
            @Override
            public void onCancel() {
                m_bCancelImportVCal = true;
            }
        });

        //Start processing the vcal data in a thread so we can update the progress dialog.
        Thread thread = new Thread() {
            public void run() {
                // Parsing runs off the UI thread. A null or empty result covers no records, a
                // failed parse and a cancel alike.
                final ArrayList<ContentValues> values = App.DB.parseVCal(sVCalData, callback);
                if (values!=null && values.size() > 0) {

                    // UI Calls
                    m_handler.post(new Runnable() {
                        public void run() {
                            int iSize = 0;
                            if (values!=null) iSize = values.size();

                            // More than one record asks before adding; a single record is added directly.
                            if (values!=null && values.size() > 1) {
                                // Records are added only if the user confirms in this dialog,
                                // whereas the single-record branch below adds without asking.
                                onImportVCalParseCompleted(values);
                            } else
                                App.DB.addRecords(values);

                            // Open the "edit" screen for the new appointment/event.
                            if (bShowEditScreenIfSingle && values.size()==1) {
                                Intent i = null;
                                ContentValues values1 = values.get(0);

                                if (values1.getAsInteger("recordType").intValue() == 2) {
                                    long iODBID = values1.getAsLong("_id");

                                    // The internal event has to be added before its id can be
                                    // looked up. The edit screen opens on that internal event id,
                                    // while tasks open on the record's own _id.
                                    App.DB.addInternalEvent(iODBID);
                                    long iEventId = App.DB.getInternalEventId(iODBID);

                                    i = new Intent(DejaLink.this.getContext(), EventActivity.class);
                                    i.putExtra("importedFromVCal", true);
                                    i.setAction(Intent.ACTION_EDIT);
                                    i.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(iEventId)));
                                } else if (values1.getAsInteger("recordType").intValue() == 3) {
                                    i = new Intent(DejaLink.this.getContext(), TaskActivity.class);
                                    i.putExtra("importedFromVCal", true);
                                    i.setAction(Intent.ACTION_EDIT);
                                    i.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(values1.getAsLong("_id").longValue())));
                                }

                                startActivity(i);

                                // A single record finishes right after its edit screen is
                                // launched. With several records, finishing waits for the
                                // confirmation dialog's Yes or No.
                                if (m_bFinishAfterImport)
                                    finish();
                            }
                        } //run()
                    });
                } else {
                    // Nothing was imported, but the activity still finishes when requested so a
                    // caller that only imports does not stay open.
                    if (m_bFinishAfterImport) finish();
                }
            } //run()
        };
        thread.start();
    } //onImportVCal()
    
    /**
     * Does nothing for a null or empty list, so no dialog is shown and m_bFinishAfterImport is not
     * acted on here.
     */
    protected void onImportVCalParseCompleted(ArrayList<ContentValues> values) {
        if (values!=null && values.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(Utility.getString(getString(R.string.add_x_records_to_djo), Integer.toString(values.size())));
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    App.DB.addRecords(values);
                    // Categories are cleaned only after the records have been added.
                    App.DB.cleanCategories(true, null);

                    if (m_bFinishAfterImport) finish();
                } // onClick()
            } );
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    if (m_bFinishAfterImport) finish();
                } // onClick()
            } );
            builder.show();
        } //Record Count
    } //onImportVCalParseCompleted()
    
    //Checks the intent to see if it contains a VCal to import and parses it.
    protected boolean onImportVCalFromIntent(Intent intent) {
    	boolean bRetVal = false;
    	InputStream inputStream = null;
    	String sVCalData = null;
    	ContentResolver contentResolver = getContext().getContentResolver();
    	
        try {
        	if (intent!=null && App.DB!=null) {
                Log.logIntent(intent, "onImportVCalFromIntent()");
                String type = intent.getType();
                
                // A matching MIME type is read from EXTRA_STREAM first, then from the intent data.
                // The "ics" string extra is used only when both are absent.
                if (type!=null && (type.equalsIgnoreCase("text/x-vcalendar") || type.equalsIgnoreCase("text/calendar") || type.equalsIgnoreCase("application/ics"))) {
               		Log.d("DejaLink", "onImportVCalFromIntent() opening as an input stream");
    				Object odata = null;
    				Bundle bundle = intent.getExtras();
    				
    				if (bundle!=null) odata = bundle.get(Intent.EXTRA_STREAM);
    				if (odata==null) {
    					odata = intent.getData();
    				}
    				
    				if (odata!=null) {
    					// Going through toString() accepts the stream extra whether it arrives as
    					// a Uri or as a String.
    					Uri uri = Uri.parse(odata.toString());
    					Log.d("DejaLink", "onImportVCalFromIntent() opening uri: " + uri.toString());
    					inputStream = contentResolver.openInputStream(uri);
    					if (inputStream!=null) {
    	                    Log.d("DejaLink", "onImportVCalFromIntent() Converting stream to string");
    	                    sVCalData = Utility.getStringFromInputStream(inputStream);
    					}
    				} else {
    					//Try an extra.
    					sVCalData = intent.getStringExtra("ics");
    					inputStream = null;
    				}
                } else if (intent.getData()!=null && (intent.getData().toString().toLowerCase().endsWith(".ics") || intent.getData().toString().toLowerCase().endsWith(".vcal"))) {
	                Log.d("DejaLink", "onImportVCalFromIntent() opening stream from intent data");
	                
	                inputStream = contentResolver.openInputStream(intent.getData());
	                if (inputStream!=null) {
	                    sVCalData = Utility.getStringFromInputStream(inputStream);
	                }
                }
                
                //Import the vcal
                if (sVCalData!=null && sVCalData.length() > 0) {
                    onImportVCal(sVCalData, true);
                    bRetVal = true;
                } else {
                    Log.d("DejaLink", "Unable to find vcal stream/file");
                }
            }
        } catch(Exception e) {
            Log.e("DejaLink", "onImportVCalFromIntent()", e);
        }
    		
		// The catch does not return, so the stream is closed after a failure too.
		if (inputStream!=null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.e("DejaLink", "onImportVCalFromIntent() (IOException)", e);
			}
		}
    	
    	// True means an import was started. Parsing and adding continue in the background.
    	return bRetVal;
    } //onImportVCalFromIntent()
    
    public static void startXMPPClient(Context context) {
    	// Starts the client without forcing a sync.
    	startXMPPClient(context, false);
    } //startXMPPClient()
    
    //Start the XMPP Client if:
    // * Not started.
    // * Using Cloud Sync
    public static synchronized void startXMPPClient(Context context, boolean bSyncNow) {
		// pushSync 0 turns push off, 3 requires cloud push sync, and any other value goes on. An
		// unset preference counts as 1.
		long iPushSync = App.getPrefLong(context, "pushSync", 1L);
		if (iPushSync==0L) { 
			return; //No push.
		} else if (iPushSync==3L) {
			if (App.isCloudPushSync(context)==false) return;
		}
		
    	try {
            long iSyncType = App.getPrefLong(context, "syncType", 8L);
            String sUsername = App.getPrefStr(context, "cloudUsername", "");
    		
    		// The client runs only for sync type 8 with a non-empty cloud username.
    		if (iSyncType!=8L || sUsername==null || sUsername.length()==0) {
    			return;
    		}
    		
    		Log.d("DejaLink", "startXMPPClient(SyncNow=" + bSyncNow + ")");
    		
    		// The activity context is handed to the client only when the caller is an Activity.
    		if (context instanceof Activity) {
    			XMPPClient.setContextActivity(context);
    		}
            
            if (XMPPClient.Instance==null) {
            	Log.d("DejaLink", "Creating new XMPP client");
            	
            	Intent xmppIntent = new Intent(context, XMPPClient.class);
            	context.startService(xmppIntent);    		
        		Log.d("DejaLink", "Starting XMPPClient service");
        		
        		// A sync is started only when the client is newly created. If the client is
        		// already running, bSyncNow has no effect.
        		if (bSyncNow) {
            		Log.d("DejaLink", "startXMPPClient() starting sync");
            		CloudSyncService.startSync(context, 'P', "startXMPPClient()");
            	}
            } else {
            	Log.d("DejaLink", "XMPPClient already running");
            }
            
    	} catch(Exception e) {
    		Log.e("DejaLink", "startXMPPClient()", e);
    	}
    } //startXMPPClient()
    
    public static void stopXMPPClient() {
    	Log.d("DejaLink", "stopXMPPClient()");
    	
    	// A no-op when no client is running. A failure while stopping is only logged.
    	if (XMPPClient.Instance!=null) {
    		try {
    			XMPPClient.Instance.stopService();
    		} catch(Exception e) {
    			Log.e("DejaLink", "stopXMPPClient()", e);
    		}
    	}
    } //stopXMPPClient()
    
    public static void notifyXMPPChanges() {
    	notifyXMPP("CHANGES");
    } //notifyXMPPChanges()
    
    public static void notifyXMPP(String sMessage) {
    	if (XMPPClient.Instance!=null) {
    		// The message goes to the client's own username at its service. It is silently dropped
    		// when no client is running.
    		XMPPClient.Instance.sendMessage(XMPPClient.Instance.getUsername() + "@" + XMPPClient.Instance.getService(), sMessage);
    	}
    } //notifyXMPP()
    
    /**
     * Each sync type keeps its last-sync time under its own key. A missing database or an
     * unrecognized type returns 0, which displays as "Never".
     */
    protected long getLastSyncTime() {
    	if (App.DB!=null) {
	    	long iSyncType = App.getPrefLong("syncType", 8L);
			if (iSyncType==8L) {
				return CloudSync.getLastSyncTime(getContext());
			} else if (iSyncType==9L) {
				return App.DB.getPrefLong("planPlusLastSyncA", 0L);
			} else if (iSyncType==7L || iSyncType==3L || iSyncType==6L) {
				return App.DB.getPrefLong("lastSyncWifi", 0L);
			} else if (iSyncType==2L) {
				return App.DB.getPrefLong("lastSyncCLSH", 0L);
			} else if (iSyncType==1L) {
				return App.DB.getPrefLong("lastSyncUSB", 0L);
			} else if (iSyncType==10L) {
				return USBPacketSync.getLastSyncTime();
			}
    	}
    	
    	return 0;
    } //getLastSyncTime()
    
    protected String getLastSyncTimeText(long iTime) {
    	return getLastSyncTimeText(getContext(), iTime);
    }
    
    public static String getLastSyncTimeText(Context context, long iTime) {
		String sDate = "";
		ClxSimpleDateFormat simpleDateFormatDOW = null;
		ClxSimpleDateFormat simpleDateFormatDate = null;
		ClxSimpleDateFormat simpleDateFormatTime = null;
		Calendar calNow = null;
		Calendar calYesterday = null;
		Calendar calCompare = null;
		
		// A null context returns null rather than an empty string.
		if (context==null) return null;
		
		// Zero or negative times are shown as "Never".
		if (iTime <= 0) {
			sDate = context.getString(R.string.Never);
		} else {
			calNow = Calendar.getInstance();
			calCompare = Calendar.getInstance();
			simpleDateFormatDOW = new ClxSimpleDateFormat("EEEE");
			simpleDateFormatDate = ClxSimpleDateFormat.getDateFormat(context);
			simpleDateFormatTime = ClxSimpleDateFormat.getTimeFormat(context);
			
			boolean bToday = false;
			boolean bYesterday = false;
			
			calCompare.setTimeInMillis(iTime);
			// Calendar fields are compared rather than 24-hour spans, so a sync at 23:50 shows as
			// yesterday when viewed at 00:10.
			if(calNow.get(Calendar.YEAR) == calCompare.get(Calendar.YEAR) && calNow.get(Calendar.MONTH) == calCompare.get(Calendar.MONTH) && calNow.get(Calendar.DAY_OF_MONTH) == calCompare.get(Calendar.DAY_OF_MONTH)) {
				bToday = true;
			}
			
			calYesterday = Calendar.getInstance();
			// Subtracting a day rolls the month and year, so on January 1 this compares against
			// December 31 of the previous year.
			calYesterday.add(Calendar.DAY_OF_MONTH, -1);
			if (calYesterday.get(Calendar.YEAR) == calCompare.get(Calendar.YEAR) && calYesterday.get(Calendar.MONTH) == calCompare.get(Calendar.MONTH) && calYesterday.get(Calendar.DAY_OF_MONTH) == calCompare.get(Calendar.DAY_OF_MONTH)) {
				bYesterday = true;
			}
			
			if (bToday) {
				sDate = Utility.getString(context.getString(R.string.last_sync_date_display_today_yesterday_time), context.getString(R.string.today), simpleDateFormatTime.format(iTime));
			} else if (bYesterday) {
				sDate = Utility.getString(context.getString(R.string.last_sync_date_display_today_yesterday_time), context.getString(R.string.yesterday), simpleDateFormatTime.format(iTime));
			} else {
				sDate = Utility.getString(context.getString(R.string.last_sync_date_display_dow_date_time), simpleDateFormatDOW.format(iTime), simpleDateFormatDate.format(iTime), simpleDateFormatTime.format(iTime));
			}
		}
		
		return sDate;
    } //getLastSyncTimeText()
    
    protected void updateLastSyncTimeDisplay() {
        TextView textView = null;
        
        if (App.DB==null) return;
        
	    try {
	    	textView = (TextView)this.findViewById(R.id.TextViewLastSync);
	    	if (textView!=null) {
	    		long iLastSyncTime = this.getLastSyncTime();
	    		textView.setText(Utility.getString(this.getString(R.string.last_sync), getLastSyncTimeText(iLastSyncTime)));
	    		textView.setVisibility(View.VISIBLE);
	    	}
	    } catch(Exception e) {
			Log.e("DejaLink", "updateLastSyncTimeDisplay()", e);
	    }
    } //updateLastSyncTimeDisplay()
    
    protected void updateSyncChangesPending() {
        TextView textView = null;
        boolean bChanges = false;
        
	    try {
	    	textView = (TextView)this.findViewById(R.id.TextViewSyncChangesPending);
	    	if (textView!=null) {
	    		long iSyncType = App.getPrefLong("syncType");
	    		// Only sync type 3 tracks pending changes. Every other type hides the text.
	    		if (iSyncType == 3L) {
					bChanges = App.getPrefBool("wifiHasChanges");
	    		} else {
	    			bChanges = false;
	    		}

				// A wifiPushSync of 0 hides the text even when changes are pending.
				if (App.getPrefLong("wifiPushSync") == 0L) {
					textView.setVisibility(View.GONE);
				} else
	    			textView.setVisibility(bChanges==false?View.GONE:View.VISIBLE);
	    	}
	    } catch(Exception e) {
	    	Log.e("DejaLink", "updateSyncChangesPending()", e);
	    }
    } //updateSyncChangesPending()
    
    public static boolean isBluetoothSupported(Context context) {
    	boolean bRetVal = true;
    	
    	//Not supported on Nook, BlackBerry or Chrome devices.
    	if (App.isNook() || App.isNookHD() || App.isBlackBerry(context) || App.isChrome()) {
    		bRetVal = false;
    	}
    	
    	// Any SDK version below 5 returns false, whatever the device check found.
    	if (App.GetSdkVersion() < 5) return false; //Bluetooth was first supported in API 5 (Android 2.0)
    	
    	return bRetVal;
    } //isBluetoothSupported()
    
    public static boolean isPushSyncAvailable(Context context) {
    	if (App.isBlackBerry(context)) return false;
    	return true;
    } //isPushSyncAvailable()
    
    //Logs the name and package of every installed application, for debugging.
    public static void logInstalledApplications(Context context) {
	    try {
	    	PackageManager packageManager = null;
	    	List<ApplicationInfo> packages = null;
	    	
	    	packageManager = context.getPackageManager();
			packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			if (packages!=null) {
				int iSize = packages.size();
				
				for(int i=0; i < iSize; i++) {
					ApplicationInfo appinfo = null;
					
					appinfo=packages.get(i);
					Log.d("DejaLink", "AppName: " + appinfo.loadLabel(packageManager).toString() + ", PackageName: " + appinfo.packageName);
				} //For Each application
			} //packageInfo!=null
		} catch (Exception e) {
			Log.e("DejaLink", "logInstalledApplications()", e);
		}
    } //logInstalledApplications()
    
    //Returns true if an application known to sync with the native DJO account is installed.
    public static boolean isApplicationInstalledThatSyncsToNativeDJOAccount(Context context) {
    	if (App.isApplicationInstalled(context, "com.intsig.BCRLite")) return true;
    	
    	return false;
    } //isApplicationInstalledThatSyncsToNativeDJOAccount()
    
    public static void addJournalFromCallToDB(String sPhoneNumber, int iSeconds, long iTime) {
    	ContentValues values = new ContentValues();
    	
    	try {
	    	String sSubject = sPhoneNumber;
	    	String sContactIds = null;
	    	String sContactNames = null;
	    	boolean bPrivate = false;
	    	long iJournalTime = 0;
	    	int iMinutes = 0;
	    	
	    	// A leading "+" is stripped before the contact lookup, and the stripped number is also
	    	// the subject, so "+4930123" becomes "4930123".
	    	if (sPhoneNumber!=null && sPhoneNumber.startsWith("+")) {
	    		sSubject = sPhoneNumber.substring(1);
	    	}
	    	
	    	if (App.DB!=null) {
				//Find the contacts for this phone number.
	    		ArrayList<Long> alContacts = App.DB.findContactByPhone(sSubject);
		    	if (alContacts!=null && alContacts.size() > 0) {
		    		int iSize = alContacts.size();
		    		sContactIds = "";
		    		sContactNames = "";
		    		bPrivate = false;
		    		for(int i=0; i < iSize; i++) {
		    			long iContactID = alContacts.get(i).longValue();
			    		Cursor c = App.DB.getContact(iContactID);
			    		if (c!=null) {
			    			if (c.moveToFirst()) {
			    				// IDs and names are appended together, separated by ";". A contact
			    				// whose cursor is empty is skipped in both lists, so positions in
			    				// the two lists stay matched.
			    				if (sContactIds.length() > 0) {
			    					sContactIds = sContactIds + ";";
			    					sContactNames = sContactNames + ";";
			    				}
			    				sContactNames = sContactNames + c.getString(102);
			    				sContactIds = sContactIds + Long.toString(iContactID);
			    				// One private contact makes the whole journal entry private.
			    				if (c.getInt(128)==1) {
			    					bPrivate = true;
			    				}
			    			}
			    			c.close();
			    		} //Cursor returned
		    		} //For each contact
		    	} else {
		    		Log.d("DejaLink", "addJournalFromCallToDB() Unable to find contact with this phone number, using phone number as subject");
		    		sContactIds = null;
		    		sContactNames = null;
		    		bPrivate = false;
		    	}
		    	if (sContactIds!=null && sContactIds.length()!=0 && "".length()!=0) {
		    		sSubject = "";
		    	}
		    	
		    	//Round up minutes
		    	iMinutes = (iSeconds + 59) / 60;
		    	
		    	//Get the time.
				if (iTime==0) {
					iJournalTime = System.currentTimeMillis();
				} else {
					iJournalTime = iTime;
				}
		    	
				//Build the actual journal entry
				values.put("timeStamp", iJournalTime);
				values.put("subject", sSubject);
				values.put("private", (bPrivate==true?1:0));
		        values.put("modifiedHH", System.currentTimeMillis());
				values.put("contactIds", CL_Tables.normalizeList(sContactIds));
				values.put("contactNames", CL_Tables.normalizeList(sContactNames));
				values.put("type", 3);
				values.put("duration", iMinutes);
				History.insert(values);
				
				Log.d("DejaLink", "addJournalFromCallToDB() " + sSubject + ", " + iMinutes + " minutes");
	    	} else {
	    		Log.d("DejaLink", "addJournalFromCallToDB() database is unavailable");
	    	}
	    } catch (Exception e) {
	    	Log.e("DejaLink", "addJournalFromCallToDB()", e);
	    }
    } //addJournalFromCallToDB()
    
	/**
	 * True from SDK 14 on, except when isHTCOneX matches.
	 */
	public static boolean isMTP() {
		boolean bRetVal = false;
		if (App.GetSdkVersion() >= 14) bRetVal = true;
		if (App.isHTCOneX()) {
			bRetVal = false;
		}
		return bRetVal;
	} //isMTP()
	
	//Returns true unless the device is an HTC One or a Galaxy Note. The result is cached.
	public static boolean isOldMountLogicSupported() {
		// The device checks run only once. Later calls return the cached value.
		if (iOldMountLogicSupported == -1) {
			if (App.isHTCOne() || App.isGalaxyNote()) {
				iOldMountLogicSupported = 0;
			} else {
				iOldMountLogicSupported = 1;
			}
		}
		
		return iOldMountLogicSupported==1;
	} //isOldMountLogicSupported()
    
    protected void onTemplates() {
    	if (App.GetSdkVersion() < 5) {
    		Log.d("DejaLink", "onTemplates() failed, API < 4");
    		return;
    	}
    	
    	Log.d("DejaLink", "onTemplates()");

        // The screen is launched only when the database opens successfully. Otherwise the same
        // dialog as in onPlanning is shown.
        if (App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
        	Log.d("DejaLink", "onTemplates() launching TemplateListActivity");
        	Intent intent = new Intent(getContext(), TemplateListActivity.class);
        	startActivity(intent);
        } else {
        	Log.d("DejaLink", "onTemplates() failed to open database");
        	showDialog(DIALOG_INVALID_DB);
        }
    } //onTemplates()
   
   protected void onPlanning() {
    	Log.d("DejaLink", "onPlanning()");

        if (App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
	    	Intent i = new Intent(getContext(), PlanningListActivity.class);
	    	startActivity(i);
        } else {
        	showDialog(DIALOG_INVALID_DB);
        }
    } //onPlanning()
    
    @Override
    public void onLocationResult(int iTarget, boolean bResult, LocationPickerDialog.LocationInfo locationInfo) {
    	Log.d("DejaLink", "onLocationResult(" + iTarget + ", " + bResult + ") " + locationInfo.saveToString());
    } //onLocationResult()
    
    protected void onEmail() {
    	Log.d("DejaLink", "onEmail()");

    	try {
    		// The package name is tried as is first, then with a ".debug" suffix. The launch below
    		// uses whichever one was found.
    		String sEmailPackageName = "com.zaldanix.k9email";
    		Intent intent = null;
    		boolean bInstalled = App.isApplicationInstalled(this.getContext(), sEmailPackageName);
    		if (bInstalled==false) {
   				sEmailPackageName = sEmailPackageName + ".debug";
   				bInstalled = App.isApplicationInstalled(this.getContext(), sEmailPackageName);
    		}

    		//If the user does not have the DejaEmail APK installed then show a message.
    		if (bInstalled==false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.must_install_dejaemail);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                });
                builder.setNegativeButton(R.string.Cancel, null);
                builder.show();
    		} else {
    			intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(sEmailPackageName, "com.fsck.k9.activity.Accounts"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                startActivityForResult(intent,ACTIVITYRESULT_GENERIC) ;
    		} //DejaEmail Installed?
    	} catch(Exception e) {
    		Log.e("DejaLink", "onEmail()", e);
    	}
    } //onEmail()
    
    /**
     * Builds the today summary from the counts of events and tasks. It picks the string for both,
     * events only or tasks only, and returns an empty string when both are zero.
     */
    private String getTodayShortInfoPlanPlus()
    {
    	int iTaskCount = 0;
    	int iEventCount = 0;
    	
		// Private records are included only when m_bHidePrivate is false.
		ArrayList<Record> theRecords = Record.getTodayList(getContext(), !m_bHidePrivate, false, null);
		if ( theRecords != null )
		{
			for ( Record theRecord : theRecords )
			{
				if ( theRecord instanceof Record.Event )
					iEventCount++;
				if ( theRecord instanceof Record.Task )
					iTaskCount++;
			}
		}

		if ( iEventCount > 0 && iTaskCount > 0 )
			return Utility.getString(getString(R.string.today_short_info_both), Integer.toString(iEventCount), Integer.toString(iTaskCount));
		else if ( iEventCount > 0 )
			return Utility.getString(getString(R.string.today_short_info_appointments), Integer.toString(iEventCount));
		else if ( iTaskCount > 0 )
			return Utility.getString(getString(R.string.today_short_info_tasks), Integer.toString(iTaskCount));
		else
			return "";
    }    
	
	public static Intent getLaunchIntent(Context theContext) 
	{
		return new Intent(theContext, DejaLink.class);
	}
	
	/**
	 * Only PlanPlus shows this menu. Both choices sync, but choice 0 first sets the handheld and
	 * cloud reread flags so all data is read again.
	 */
	protected void onLongClickSyncPlanPlus()
	{
		if (App.isPlanPlus(getContext()))
		{
			ArrayList<GenericOptionList.GenericOption> options = new ArrayList<>();
			options.add(new GenericOptionList.GenericOption(0L, getString(R.string.action_reread_all_data)));
			options.add(new GenericOptionList.GenericOption(1L, getString(R.string.Sync)));
			showGenericSelection(options, null, false, new SelectionDlgCallback()
			{
				@Override
				public void onResult(ArrayList<Object> selections, boolean[] listItemsChecked, int flags)
				{
					// Only the first selection is used. An empty list does nothing.
					if ( selections != null && selections.size() > 0)
					{
						GenericOptionList.GenericOption selectedOption = (GenericOptionList.GenericOption)selections.get(0);
						if ( selectedOption.m_lID == 0 )
						{
							App.DB.setPrefLong("planPlusRereadHH", 1);
							App.DB.setPrefLong("planPlusRereadCloud", 1);
						}
						
						Log.d("DejaLink", "onLongClickSyncPlanPlus() user long clicked sync button");
						onClickSync();
					}
				}

				@Override
				public void onCancel()
				{
				}
			});
		}
	}
	
	@Override
	protected int getActivityBackgroundColor()
	{
		if(App.useInterfaceV4OrHigher(getContext())){
			return App.Colors.ColorMainScreenBackground;
		}
		return super.getActivityBackgroundColor();
	}
	
	@Override
	protected boolean isUSBSyncing()
	{
		return m_bSyncing;
	}
	
	/**
	 * The view is shown only for sync type 8. A nonzero subscription status shows the server
	 * message as HTML, clickable only when a nonblank URL is stored. With status 0, a paid date
	 * above 0 shows the paid-through date. Any other case hides the view.
	 */
	private void updateSyncResponseText()
	{
		TextView tvSyncResponseText = (TextView)findViewById(R.id.TextViewSyncResponse);
		if ( tvSyncResponseText == null  )
			return;
		
		if ( App.getPrefLong("syncType") != 8 )
		{
			findViewById(R.id.TextViewSyncResponse).setVisibility(View.GONE);
			return;
		}
		
		int iStatus = (int)App.getPrefLong("cloudSubscriptionStatus");
		String strMessage = App.getPrefStr("cloudSubscriptionMessage");
		String strURL = App.getPrefStr("cloudSubscriptionURL");
		String strExpirationDate = App.getPrefStr("cloudSubscriptionPaid");
		long lConvertedDate = CloudSync.convertPaidDate(strExpirationDate);
		
		if ( iStatus != 0 )
		{
			if ( strMessage != null && strMessage.trim().length() > 0)
			{
				tvSyncResponseText.setText(Html.fromHtml(strMessage));
				tvSyncResponseText.setVisibility(View.VISIBLE);
				enableSyncResponseClick((strURL != null && strURL.trim().length() > 0)); 
				return;
			}
			
			tvSyncResponseText.setVisibility(View.GONE);
			return;
		}
		else if ( lConvertedDate > 0 )
		{
			strMessage = Utility.getString(getString(R.string.dejacloud_paidthrough_date), ClxSimpleDateFormat.getDateFormat(getContext()).format(lConvertedDate));
			tvSyncResponseText.setText(strMessage);
			tvSyncResponseText.setVisibility(View.VISIBLE);
			return;
		}
		
		tvSyncResponseText.setVisibility(View.GONE);
	}
	
	/**
	 * Disabling removes both the click listener and the button background, where resource 0 means
	 * no background.
	 */
	private void enableSyncResponseClick(boolean bEnable)
	{
		TextView theView = (TextView)findViewById(R.id.TextViewSyncResponse);
		if (theView != null)
		{
			if ( bEnable )
			{
				theView.setOnClickListener(new View.OnClickListener()
				{
		            public void onClick(View v)
		            {
		            	onSyncResponseClick();
		            }
				});
	
				theView.setBackgroundResource(R.drawable.button_selector);
			}
			else
			{
				theView.setOnClickListener(null);
				theView.setBackgroundResource(0);
			}
		}
	}
	
	private void onSyncResponseClick()
	{
		Log.d("DejaLink", "onSyncResponseClick()");

		String strURL = App.getPrefStr("cloudSubscriptionURL");
		// A blank or null URL does nothing. A failure to launch a viewer is logged and not thrown.
		if ( strURL != null && strURL.trim().length() > 0 )
		{
			try 
			{
	    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL)); 
	    		getContext().startActivity(i);
			} 
			catch (Exception e)
			{
				Log.e("DejaLink", "onSyncResponseClick()", e);
			}
		}
	}
	
	private void updateBuildNumber()
	{
		TextView theTextView = (TextView)findViewById(R.id.textViewBuildNumber);
		if ( theTextView != null )
		{
			theTextView.setText(App.getAppName(getContext(), true, true));
		}
	}
	
	private void updateRecordCounts()
	{
		new UpdateRecordCountsTask(this).execute();
	}
	
	/**
	 * Returns null when the database or context is null, or when every count is zero. With 12
	 * contacts and 3 events, portrait shows two lines of label and count, and landscape shows one
	 * comma-separated line.
	 */
	private static String getRecordCountString(Context context)
	{
	    if ( App.DB == null )
	    	return null;
		
		String strRecordCounts = null;
		if ( context == null )
			return null;
		
		try 
		{
			String strCondition = "clxdeleted = ?"; 
			String[] arrConditionArgs = {"0"};
			long lContactCount = App.DB.getRecordCount("contacts", strCondition, arrConditionArgs);

			long lEventCount = App.DB.getRecordCount("calendar", strCondition, arrConditionArgs);
			
			long lTaskCount = 0;
			long lMemoCount = 0;
			long lJournalCount = 0;
			long lExpenseCount = 0;
			long lDealCount = 0;
			
			// UI mode 5 counts only contacts and events. All other counts stay 0 and are left out.
			if ( App.getUIMode() != CLPreferences.UI_MODE_DIRECT )
			{
				lTaskCount = App.DB.getRecordCount("tasks", strCondition, arrConditionArgs);
				
				lMemoCount = App.DB.getRecordCount("memos", strCondition, arrConditionArgs);
				
				// Journal and expense counts are shown only when their feature preferences are on.
				if ( App.getPrefBool("useDejaJournal") ) 
					lJournalCount = App.DB.getRecordCount("history", strCondition, arrConditionArgs);

				if ( App.getPrefBool("useDejaExpense") ) 
					lExpenseCount = App.DB.getRecordCount("expenses");
				
				lDealCount = App.DB.getRecordCount("deals", strCondition, arrConditionArgs);
			}
				
			if ( strRecordCounts == null )
				strRecordCounts = "";
			
			if ( !App.isLandscape(context) )
			{
				if ( lContactCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.contacts) + ": " + Long.toString(lContactCount);
				}
	
				if ( lEventCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.Events) + ": " + Long.toString(lEventCount);
				}
	
				if ( lTaskCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.option_tasks) + ": " + Long.toString(lTaskCount);
				}
	
				if ( lMemoCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.memos) + ": " + Long.toString(lMemoCount);
				}
	
				if ( lJournalCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.history) + ": " + Long.toString(lJournalCount);
				}
	
				if ( lExpenseCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.expense) + ": " + Long.toString(lExpenseCount);
				}
				
				if ( lDealCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.app_name_deals) + ": " + Long.toString(lDealCount);
				}
			}
			else
			{
				if ( lContactCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";
					
					String strContactCount = null;
					// Landscape uses the singular format only for a count of exactly 1 and the
					// plural format otherwise.
					if ( lContactCount == 1 )
						strContactCount = context.getString(R.string.contact_count); 
					else
						strContactCount = context.getString(R.string.contacts_count);
						
					strRecordCounts += Utility.getString(strContactCount, Long.toString(lContactCount));
				}

				if ( lEventCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";
					
					String strEventCount = null;
					if ( lEventCount == 1 )
						strEventCount = context.getString(R.string.event_count); 
					else
						strEventCount = context.getString(R.string.events_count);
					
					strRecordCounts += Utility.getString(strEventCount, Long.toString(lEventCount));
				}

				if ( lTaskCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";

					String strTaskCount = null;
					if ( lTaskCount == 1 )
					{
						strTaskCount = context.getString(R.string.task_count);
					}
					else
					{						
						strTaskCount = context.getString(R.string.tasks_count);
					}
						
					strRecordCounts += Utility.getString(strTaskCount, Long.toString(lTaskCount));
				}

				if ( lMemoCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";

					String strMemoCount = null;
					if ( lMemoCount == 1 )
					{
						strMemoCount = context.getString(R.string.memo_count);
					}
					else
					{
						strMemoCount = context.getString(R.string.memos_count);
					}

					strRecordCounts += Utility.getString(strMemoCount, Long.toString(lMemoCount));
				}

				if ( lJournalCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";

					String strJournalCount = null;
					if ( lJournalCount == 1 )
					{
						strJournalCount = context.getString(R.string.journal_count);
					}
					else
					{												
						strJournalCount = context.getString(R.string.journals_count);
					}

					strRecordCounts += Utility.getString(strJournalCount, Long.toString(lJournalCount));
				}

				if ( lExpenseCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";

					String strExpenseCount = null;
					if ( lExpenseCount == 1 )
					{
						strExpenseCount = context.getString(R.string.expense_count);
					}
					else
					{
						strExpenseCount = context.getString(R.string.expenses_count);
					}

					strRecordCounts += Utility.getString(strExpenseCount, Long.toString(lExpenseCount));
				}
				
				if ( lDealCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";

					String strDealCount = null;
					if ( lDealCount == 1 )
					{
						strDealCount = context.getString(R.string.deal_count);
					}
					else
					{
						strDealCount = context.getString(R.string.deals_count);
					}

					strRecordCounts += Utility.getString(strDealCount, Long.toString(lDealCount));
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("DejaLink", "getRecordCountString()", ex);
		}

		// An empty result, from zero counts everywhere, is returned as null.
		if ( strRecordCounts != null && strRecordCounts.length() == 0 )
			strRecordCounts = null;
			
		return strRecordCounts;
	}
	
	/**
	 * The font color starts as -1 (Color.WHITE) and becomes black or white, chosen against the
	 * status bar color, only when the white-font luminosity setting is 5.
	 */
	private void initializeStatusBar()
	{
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutStatus);
		
		int iBackgroundColor = getResources().getColor(R.color.statusbarcolor_newinterface);
		boolean bColorIsLight = ColorSettings.isColorLight(iBackgroundColor);
		int iFontColor = -1;
		int iContrastColor = bColorIsLight ? Color.BLACK : Color.WHITE;
		
		// Use a font color that contrasts with the background
		if (Categories.getWhiteFontLuminosity() == 5)
		{
			iFontColor = iContrastColor;
		}
		
		// Interface V3 uses a transparent bar and returns before any text colors are set.
		if(App.useInterfaceV3(getContext())){
			if(linearLayout!=null){
				linearLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			return;
		}
		
		if(linearLayout==null){
			return;
		}
		
		linearLayout.setBackgroundColor(iBackgroundColor);
		TextView tvLastSync = (TextView)findViewById(R.id.TextViewLastSync);
		if (tvLastSync != null)
		{
	        tvLastSync.setTextColor(iFontColor);
		}
		
		TextView tvRecordCounts = (TextView)findViewById(R.id.TextViewRecordCounts);
		if (tvRecordCounts != null)
		{
			tvRecordCounts.setTextColor(iFontColor);
		}
		
		TextView tvSyncPending = (TextView)findViewById(R.id.TextViewSyncChangesPending);
		if (tvSyncPending != null)
		{
			tvSyncPending.setTextColor(iFontColor);
		}
		
		TextView tvSyncResponse = (TextView)findViewById(R.id.TextViewSyncResponse);
		if (tvSyncResponse != null)
		{
			tvSyncResponse.setTextColor(iFontColor);
			tvSyncResponse.setLinkTextColor(getResources().getColor(R.color.link_color_on_blue));
			tvSyncResponse.setMovementMethod(LinkMovementMethod.getInstance());
			// Auto-linking is turned off so that only the links in the HTML message are clickable.
			tvSyncResponse.setAutoLinkMask(0);
			tvSyncResponse.setLinksClickable(true);
			tvSyncResponse.setClickable(true);
		}

		TextView tvBuildNumber = (TextView)findViewById(R.id.textViewBuildNumber);
		if (tvBuildNumber != null)
		{
			tvBuildNumber.setTextColor(iFontColor);
			
			if(App.useInterfaceV4OrHigher(getContext())){
				tvBuildNumber.setVisibility(View.VISIBLE);
			}
		}
		
		TextView tvXMPP = (TextView)findViewById(R.id.TextViewXMPP);
		if (tvXMPP != null)
		{
			tvXMPP.setTextColor(iFontColor);
		}		
		
		updateAllFonts(linearLayout);
	}
	
	/**
	 * The record counts are computed in a background task, so that line may update after the
	 * others.
	 */
	private void updateStatusBar()
	{
		updateSyncResponseText();
		updateBuildNumber();
		updateLastSyncTimeDisplay();
		updateRecordCounts();
		updateSyncChangesPending();
	}
	
	@Override
	protected void onExitConfirmed() 
	{
		super.onExitConfirmed();
		
		// Exiting stops any wait for a pending WPD sync.
		m_bWaitingOnWPDSync = false;
	}
	
	/**
	 * Posts message 4 to the main handler after a 100 ms delay instead of starting the sync
	 * directly.
	 */
	public void startAutoSyncDelayed()
	{
		Log.d("DejaLink", "startAutoSync()");
		
		Message theMessage = Message.obtain(mMainHandler, MESSAGE_STARTSYNC);
		mMainHandler.sendMessageDelayed(theMessage, 100);
	}

	/**
	 * Runs one sync pass off the UI thread. lHowToSync ends as -1 to add data, 0 to replace it or
	 * 1 for two-way. Any exception is logged and ends the pass, so the main handler gets no
	 * message 1.
	 */
	protected void syncUSBThread(int iAutoSyncFlag)
	{
        try
        {
    		Log.d("DejaLink", "sync() thread start");
    		Log.d("DejaLink", "autoSyncFlag: " + iAutoSyncFlag);

    		long lHowToSync = 0;
    		// On the emulator the log is cleared and a two-way sync never happens: flags 5 and 6
    		// add, all other flags replace.
    		if ( isEmulator() )
    		{
    			Log.clear();
    			if ( iAutoSyncFlag == 5 || iAutoSyncFlag == 6 )
    				lHowToSync = -1;		// Add data to database
    			else
    				lHowToSync = 0;			// Replace data in Database
    		}
    		else
    		{
				if (iAutoSyncFlag == 1)
				{
					lHowToSync = 0;			// Replace data in Database 
				}
				else
				{
					switch ( iAutoSyncFlag )
				    {
				    	case 5:
				    	case 6:
				    		lHowToSync = -1;		// Add data to database
				    		break;

				    	// Flag 2 replaces by default. It adds instead only when mPref_Sync is not
				    	// 1 and the PC build is 3087 or later; for example, build 3086 still
				    	// replaces.
				    	case 2:
				    		lHowToSync = 0;
				    		if ( mPref_Sync != 1 && mPref_PcBuildNum >= 3087 ) 
				    		{
				    			lHowToSync = -1;
				    		}

				    		break;

				    	case 8:
				    	case 9:
				    		lHowToSync = 0;
				    		break;

				    	// Flag 4 and any unlisted flag give a two-way sync.
				    	case 4:
				    	default:
				    		lHowToSync = 1;			// Two Way Sync
				    		break;
				    }
				}
    		}
    				
			int iCategoriesToAccounts = 0;
			if ( App.getPrefLong("syncCategoriesToAccounts", 0) == 1 )
				iCategoriesToAccounts = 1;

            int iSyncContactsToPC = 0;
    		// Contacts-to-PC defaults to on (1), while calendar-to-PC below defaults to off (0).
    		if ( App.getPrefLong(getContext(), "syncAndroidContactsToPC", 1) != 0 )
    			iSyncContactsToPC = 1;
    		
			int iSyncCalendarToPC = 0;
    		if ( App.getPrefLong(getContext(), "syncAndroidCalendarToPC", 0) != 0 )
    			iSyncCalendarToPC = 1;

    		// Categories and fake events are cleaned only for flags 4 and 1, before any conduit
    		// runs.
    		if ( (iAutoSyncFlag == 4 || iAutoSyncFlag == 1) && App.DB != null )
    		{
    			App.DB.cleanCategories(true, m_hashCategoriesToColor);
    			App.DB.cleanFakeEvents();
    		}

    		int iDidBackgroundSyncAlready = 0;
    		// Marks contacts as the current conduit. It changes to 2 only if the calendar branch
    		// below is entered.
    		m_iSyncingConduit = 1;		// 1 = Contacts
    		
    		if ( m_bSyncContacts && !m_bCanceledSync )
    		{
        		// Sync using the built in android contact sync
    			if ( iCategoriesToAccounts == 1 || iSyncContactsToPC == 1 )
    			{
    				// Two-way sync is not run here. A flag is set for the background service, and
    				// a follow-up auto sync is scheduled when this pass ends.
    				if ( lHowToSync == 1 )
    				{
    					// Two way sync, let the background sync service do it
                		AndroidSyncService.setFlagContactsToAndroid(true);
                		iDidBackgroundSyncAlready = 1;
    				}
    				else
    				{
        				// Only flag 9 passes true here.
        				boolean bUseFlag = (iAutoSyncFlag == 9);
                		// If the background service is already syncing, this waits for it to
                		// finish rather than running a second sync at the same time.
                		if ( !AndroidSyncService.isInstanceSyncing() )
                		{
                			mContactsSync.sync(lHowToSync, false /* bCleanDB */, m_bIsPCSync, bUseFlag);		       		            			
                		}
                		else
                		{
                    		Log.d("DejaLink", "Skipping native contact sync, already syncing");
                    		AndroidSyncService.waitForInstanceSync();
                		}
    				}
    			}
    			
    			// Unused pictures are removed only after a replace or two-way sync, never after an
    			// add.
    			if ( lHowToSync == 0 || lHowToSync == 1 )
    			{
            		// Clean up the Picture DB for two-way and replace sync
    				if ( App.DB != null )
    				{
        				App.DB.removeUnusedPictures();
    				}
    			}
        	}
    		
    		// iMode: 5 = Add Android Contacts
    		if ( iAutoSyncFlag == 5 )
    		{
    			Log.d("DejaLink", "sync() - importing android contacts");

    			// The backup is read before purge is cleared so that the earlier value, including
    			// null, is written back once the import finishes.
    			String strPurgeBackup = null;
    			if ( App.DB != null )
    				strPurgeBackup = App.DB.getPrefStr("purge", null);
    			
    			// Clear purge during the import, restored afterwards
    			if ( App.DB != null )
    				App.DB.setPrefStr("purge", "");

        		if ( !AndroidSyncService.isInstanceSyncing() )
        		{   			
        			mContactsSync.sync(lHowToSync, true /* bCleanDB */, false);
        		}
        		else
        		{
            		Log.d("DejaLink", "Skipping native contact sync, already syncing");
            		AndroidSyncService.waitForInstanceSync();
        		}
        		
        		if ( App.DB != null )
        			App.DB.setPrefStr("purge", strPurgeBackup);  
    		}
    		
			// This runs whether or not a contact sync ran, so mContactsSync must be non-null even
			// when contacts are not synced.
			mContactsSync.setSyncResult(true);
        	
    		App.setPrefLong("deviceOsVersion", App.GetSdkVersion());

			if ( sUseBuiltInCalendar )
			{
    			// The calendar runs only with a positive default calendar id and an uncanceled
    			// sync. It also needs calendar-to-PC or categories-to-accounts turned on.
    			if ( mDefaultCalendarId > 0 && !m_bCanceledSync )
    			{
    				mPurgeStr = App.getPrefStr("purge", "");

            		m_iSyncingConduit = 2;		// 2 = Calendar
    				if ( iSyncCalendarToPC == 0 && iCategoriesToAccounts == 0 )
    				{
    					Log.d("DejaLink", "Skipping CalendarSync, setting not enabled");
    				}
    				else
    				{
        				// As with contacts, two-way sync is left to the background service and
        				// only sets its flag.
        				if ( lHowToSync == 1 )
        				{
        					// Two way sync, let the background sync service do it
            		        AndroidSyncService.setFlagCalendarToAndroid(true);
            		        iDidBackgroundSyncAlready = 1;
                    		Log.d("DejaLink", "Setting flag for CalendarSync to sync later");
        				}
        				else
        				{
        		    		if ( !AndroidSyncService.isInstanceSyncing() )
        		    		{
        		    			mCalendarSync.sync(mDefaultCalendarId, lHowToSync, mConduitsStr, mPurgeStr, m_bIsPCSync);
        		    		}
        		    		else
        		    		{
        		        		Log.d("DejaLink", "Skipping native calendar sync, already syncing");
        		        		AndroidSyncService.waitForInstanceSync();
        		    		}
            			}
    				}
    			}
    			else
    			{
    				if ( mDefaultCalendarId <= 0 )
    					Log.d("DejaLink", "Skipping CalendarSync, no calendar id specified for sync");
    				else if ( m_bCanceledSync )
    					Log.d("DejaLink", "Skipping CalendarSync, sync was cancelled");
    			}
			}
			else
			{
				Log.d("DejaLink", "Skipping CalendarSync, not syncing to built in calendar");
			}

    		int iSTradSyncCompleted = 0;
    		// Flag 9 calls onEndOfUSBSync with false and the other listed flags call it with true.
    		// The m_bCompletedUSBSync guard keeps it from running twice.
    		if ( iAutoSyncFlag == 4 || iAutoSyncFlag == 1 || iAutoSyncFlag == 6 || iAutoSyncFlag == 8 || (iAutoSyncFlag == 9) )
    		{
    			boolean bAveragePCSync = true;
    			if ( iAutoSyncFlag == 9 )
    				bAveragePCSync = false;

    			// Only run onEndOfUSBSync() if it has not run yet
    			if ( !m_bCompletedUSBSync )
    			{
    				onEndOfUSBSync(bAveragePCSync);
    				iSTradSyncCompleted = 1;
    			}
			}

			Bundle extras = new Bundle();
    		extras.putLong("AutoSyncFlag", iAutoSyncFlag);
    		extras.putLong("HowToSync", lHowToSync);

    		// Message 1 is sent only when onEndOfUSBSync did not run in this pass, so the handler
    		// is not told twice that the sync ended.
    		if ( iSTradSyncCompleted == 0 )
    		{
				// Tell the main handler the sync thread is done
    			Message theMessage = Message.obtain(mMainHandler, MESSAGE_SYNCCOMPLETE);
    			theMessage.setData(extras);
    			mMainHandler.sendMessage(theMessage);
    		}
    			
        	// Reset value
    		m_bIsPCSync = false;
    		// Gives the background service 30000 ms (30 s) before the next auto sync picks up the
    		// flags set above.
    		if ( iDidBackgroundSyncAlready == 1 )
    		{
    			scheduleNextAndroidAutoSync(getApplicationContext(), 30000, "DejaLink.sync() end of usb sync");
    		}
    		
    		Log.d("DejaLink", "sync() thread end");
        }
        catch (Exception ex)
        {
			Log.e("DejaLink", "syncUSBThread()", ex);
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
        Message message = Message.obtain(mMainHandler, MESSAGE_SYNCCOMPLETE);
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
                    // The restore refuses an open database, as for the other restores.
                    App.closeDatabase();
                    if(BackupHelper.restoreBackupFromIntent(getContext(), intent) == true)
                        toastMessage(getString(R.string.backup_restored));
                    else
                        toastMessage(getString(R.string.invalid_backup_file));
                    App.openDatabase(getContext());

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
        if(App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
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
    
    private class IconListAdapter extends BaseAdapter 
    {
        public IconListAdapter() 
        {
            
        }
        
        @Override
        public int getCount() 
        {
            return m_cIconEntries.size();
        }
        
        @Override
        public Object getItem(int iPosition) 
        {
            return m_cIconEntries.get(iPosition);
        }
        
        @Override
        public long getItemId(int iPosition) 
        {
            // The id is the entry's own ID, not its position; getView relies on ID 9 for the
            // PlanPlus short info.
            return m_cIconEntries.get(iPosition).m_iID;
        }
        
        @Override
        public View getView(int iPosition, View view, ViewGroup parent) 
        {
            IconEntry iconEntry = (IconEntry) getItem(iPosition);
            if (view == null) {
                // No view to reuse, inflate a new one
                view = View.inflate(DejaLink.this, R.layout.main_icon_entry, null);
            }
            
            // Configure the view
            TextView textViewName = (TextView) view.findViewById(R.id.TextViewName);
            ImageView imageViewIcon = (ImageView) view.findViewById(R.id.ImageViewIcon);

            // set the view values
            imageViewIcon.setImageResource(iconEntry.m_iIconID);
            textViewName.setText(iconEntry.m_sName);

            // Icon style 1 makes each caption take up two lines
            if (App.getPrefLong("iconStyle") == 1L)
                textViewName.setLines(2);
            else
            {
                // Views are recycled, so a view bound earlier under icon style 1 keeps its two
                // fixed lines unless min and max are reset here.
                textViewName.setMinLines(1);
                textViewName.setMaxLines(Integer.MAX_VALUE);
            }

            // If we have PlanPlus show short information under the icon with ID 9
            if (App.isPlanPlus(getContext()))
            {
                if (iconEntry.m_iID == ID_TODAYVIEW)
                {
                    view.findViewById(R.id.textViewShortInfo).setVisibility(View.VISIBLE);
                    TextView textViewShortInfo = (TextView) view.findViewById(R.id.textViewShortInfo);
                    textViewShortInfo.setText(getTodayShortInfoPlanPlus());
                }
                else
                    view.findViewById(R.id.textViewShortInfo).setVisibility(View.GONE);
            }
            
            BaseActivity.updateFont(textViewName);
            
            return view;
        }
    }
    private class HandlerCallback implements Handler.Callback
    {
        @Override public boolean handleMessage(Message msg) 
        {
            Bundle b = msg.getData();
            
            try
            {
                switch(msg.what)
                {
                case MESSAGE_SYNCCOMPLETE:
                {
                    long lAutoSyncFlag = b.getLong("AutoSyncFlag");
                    long lHowToSync = b.getLong("HowToSync");
                    onSyncComplete(lAutoSyncFlag, lHowToSync);
                    break;                    
                }
                case MESSAGE_SYNCSTATUSUPDATE:
                {
                    int iStage = b.getInt("STAGE");        
                    onUpdateSyncStatus(iStage, msg.arg1, msg.arg2);
                    break;
                }
                case MESSAGE_STARTSYNC:
                    // Ignores a start request while a sync is already running, so two syncs never
                    // start from this message.
                    if (!m_bSyncing)
                    {
                        Log.d("DejaLink", "MESSAGE_STARTSYNC");
                        onClickSync();
                    }
                    break;
                case MESSAGE_QUIT:
                    finish();
                    break;
                case MESSAGE_ENABLE_CANCEL:
                    if (m_cSyncProgressDialog != null)
                        m_cSyncProgressDialog.setButtonEnabled(true);
                    break;
                case MESSAGE_REBUILD_INTERNAL_EVENT_DB_COMPLETE:
                    // The flag is cleared before showStateInfo so the state shown no longer
                    // reflects the internal database update.
                    App.sUpdatingInternalDb = false;
                    showStateInfo(DISPLAY_STATE_NORMAL);
                    break;
                }
            }
            catch(Exception e)
            {
                Log.e("DejaLink", "HandlerCallback()", e);
            }
            
            // Returning false lets Handler.handleMessage run as well. It does nothing here because
            // mMainHandler is a plain Handler.
            return false;
        }
    }
    
    // Callback for the WifiSyncService
    public class WifiSyncServiceCallbackImpl implements WifiSyncService.WifiSyncServiceCallback
    {
        @Override
        public void onCreate() 
        {    
        }

        @Override
        public void onStopListeningForConnection() {
            Log.d("DejaLink", "onStopListeningForConnection()");
        }

        @Override
        public void onPairedDevice() {
            Log.d("DejaLink", "onPairedDevice()");
            // The progress dialog is closed as soon as a device pairs.
            if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.dismiss();
        }

        @Override
        public void onSyncStart() 
        {
            Log.d("DejaLink", "WifiSyncServiceCallback.onSyncStart()");
            // Sync types 6 and 7 are recorded as they are; any other value, including the default
            // 8, is recorded as 3.
            if (App.getPrefLong("syncType", 8L) == 6L)
                m_lLastSyncType = 6L;
            else if (App.getPrefLong("syncType", 8L) == 7L)
                m_lLastSyncType = 7L;
            else
                m_lLastSyncType = 3L;
            showProgress(true);
            // The sync callback is attached only if the service instance exists; otherwise no
            // stage or complete reports reach this activity.
            if (WifiSyncService.Instance != null)
                WifiSyncService.Instance.setSyncCallback(m_cWifiCallback);
        }

        @Override
        public void onSyncComplete() {
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    onWifiSyncComplete();
                }
            } );
        }   
    }
    
    public class WifiSyncCallbackImpl implements WifiSync.WifiSyncCallback
    {
        private int m_iLastStage = 0;
        private int m_iLastPercent = 0;
        
        @Override
        public void onComplete() 
        {
            // The complete message is the same whatever the outcome, unlike the PlanPlus callback,
            // which maps result codes.
            int iResId = R.string.key_syncComplete;
            final String sMessage = getString(iResId);

            Log.d("DejaLink", "WifiSyncCallback.onComplete(" + sMessage + ")");
            
            // Show the message on the UI thread
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // Now show the status message
                    showMessage(sMessage);
                    if (m_cSyncProgressDialog != null)
                    {
                        m_cSyncProgressDialog.complete();
                        m_cSyncProgressDialog.setButton(false);
                        m_cSyncProgressDialog.setButtonEnabled(true);
                   }
                }
            } );
        }

        @Override
        public void onStage(int iStage, int iPercent) 
        {
            String sMessage = null;
            // The clamp comes before saving, so redisplayLastMessage also shows at most 100.
            // Negative values pass through unchanged.
            if (iPercent > 100) iPercent = 100;
            
            // Save it in case we need to re-display the message
            m_iLastStage = iStage;
            m_iLastPercent = iPercent;

            switch(iStage)
            {
            case 1:
                sMessage = getString(R.string.sync_progress_updating_contacts);
                break;
            case 2:
                sMessage = getString(R.string.sync_progress_updating_calendar);
                break;
            case 3:
                sMessage = getString(R.string.sync_progress_updating_tasks);
                break;  
            case 4:
                sMessage = getString(R.string.sync_progress_updating_memos);
                break;
            case 5:
                sMessage = getString(R.string.sync_progress_updating_histories);
                break;  
            case 7:
                sMessage = getString(R.string.sync_progress_updating_android_records);
                break;
            case 8:
                sMessage = getString(R.string.sync_progress_reading_android_records);
                break;
            }
            
            // Stage 6, and any stage not listed above, shows nothing. So does stage 0, which is
            // what redisplayLastMessage replays before any onStage call.
            if (sMessage != null)
            {
                // The string resource holds a "%1" placeholder that gets the percent, e.g. 150
                // clamped to 100 shows "100".
                sMessage = sMessage.replace("%1", Long.toString(iPercent));
                final String sUIMessage = sMessage;
                
                // Show the message on the UI thread
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() {
                        showMessage(sUIMessage, false);
                    }
                } );
            }
        }
        
        public void redisplayLastMessage()
        {
            // Replays the last stage and clamped percent through the same path, so the UI-thread
            // hop happens again.
            onStage(m_iLastStage, m_iLastPercent);
        }
    }
    
    // Callback for PlanPlusSync
    public class PlanPlusSyncCallback implements PlanPlusSync.PlanPlusSyncCallback
    {
        @Override
        public void onComplete(int iResult) {
            int iResId = 0;
            // 0 means complete, 9000 means canceled, 3 means invalid subscription; every other
            // result is reported as a failed sync.
            if (iResult == 0)
                iResId = R.string.key_syncComplete;
            else if (iResult == PlanPlusSync.RESULT_CANCELED)
                iResId = R.string.sync_result_canceled;
            else if (iResult == 3)
                iResId = R.string.planplus_invalid_subscription;
            else 
                iResId = R.string.dejalink_contacts_syncfailed;
            
            final String sMessage = getString(iResId);  

            Log.d("DejaLink", "PlanPlusSyncCallback.onComplete(" + sMessage + ")");
            
            // Show the message on the UI thread
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // Now show the status message
                    showMessage(sMessage);
                    if (m_cSyncProgressDialog != null)
                    {
                        m_cSyncProgressDialog.complete();
                        m_cSyncProgressDialog.setButton(false);
                        m_cSyncProgressDialog.setButtonEnabled(true);
                   }
                }
            } );
        }

        @Override
        public void onStage(int iStage, int iPercent) 
        {
            String sMessage = null;
            switch(iStage)
            {
            case 1:
                sMessage = getString(R.string.sync_progress_updating_contacts);
                break;
            case 2:
                sMessage = getString(R.string.sync_progress_updating_calendar);
                break;
            case 3:
                sMessage = getString(R.string.sync_progress_updating_tasks);
                break;  
            case 4:
                sMessage = getString(R.string.sync_progress_updating_memos);
                break;
            case 5:
                sMessage = getString(R.string.sync_progress_updating_records);
                break;  
            case 6:
                sMessage = getString(R.string.sync_progress_reading_contacts);
                break;
            case 7:
                sMessage = getString(R.string.sync_progress_reading_calendar);
                break;
            case 8:
                sMessage = getString(R.string.sync_progress_reading_tasks);
                break;
            case 9:
                sMessage = getString(R.string.sync_progress_reading_memos);
                break;
            case 10:
                sMessage = getString(R.string.sync_progress_reading_records);
                break;
            default:
                sMessage = getString(R.string.sync_progress);
                break;
            }
            
            if (iPercent > 100) iPercent = 100;
            // Here the default case always supplies a message, so this check never skips.
            if (sMessage != null)
            {
                sMessage = sMessage.replace("%1", Long.toString(iPercent));
                final String sUIMessage = sMessage;
                
                // Show the message on the UI thread
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() {
                        showMessage(sUIMessage, false);
                    }
                } );
            }
        }
    }
    
    // Callback for the USBPacketSyncService
    public class USBPacketSyncServiceCallback implements USBPacketSyncService.USBPacketSyncServiceCallback
    {
        @Override
        public void onSyncComplete(final int iLoginResult)
        {
            try
            {
                // runOnUiThread runs the Runnable at once when already on the UI thread, so this
                // catch sees its exceptions only then; from any other thread the Runnable runs
                // later, outside this try.
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        onUSBPacketSyncComplete(iLoginResult);
                    }
                } );
            } catch (Exception e)
            {
                Log.e("DejaLink", "USBPacketSyncServiceCallback.onSyncComplete()", e);
            }
        }

        @Override
        public void onSyncStart() 
        {
            try
            {
                Log.d("DejaLink", "USBPacketSyncServiceCallback.onSyncStart()");
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        onUSBPacketSyncStart();
                    }
                } );
            } catch (Exception e)
            {
                Log.e("DejaLink", "USBPacketSyncServiceCallback.onSyncStart()", e);
            }
        }

        @Override
        public void onCreate() 
        {
        }
    }
    
    private static class UpdateRecordCountsTask extends AsyncTask<Void, Void, String> 
    {
        /**
         * A weak reference so that a running task does not keep a closed activity alive.
         */
        private WeakReference<Activity> m_Activity = null;

        public UpdateRecordCountsTask(Activity activity)
        {
            m_Activity = new WeakReference<Activity>(activity);
        }

        private Context getContext() { return getActivity(); }
        
        private Activity getActivity() 
        { 
            Activity activity = m_Activity.get();
            // Returns null once the activity has been collected or is finishing. doInBackground
            // then passes a null context to getRecordCountString.
            if (activity == null || activity.isFinishing())
                return null;
            else
                return activity;
        }

        @Override
        protected String doInBackground(Void... lParam) 
        {
            try
            {
                return DejaLink.getRecordCountString(getContext());
            } catch (Exception e)
            {
                Log.e("DejaLink", "UpdateRecordCountsTask.doInBackground()", e);
            }
            
            // A null result reaches onPostExecute, which then hides the record counts.
            return null;
        }
    
        @Override
        protected void onPostExecute(String sRecordCounts) 
        {
            boolean bHide = false;
            super.onPostExecute(sRecordCounts);
            
            Activity activity = getActivity();
            if (activity == null) return;
            
            try
            {
                Log.d("DejaLink", "UpdateRecordCountsTask.onPostExecute() START");
                
                TextView textViewRecordCounts = (TextView) activity.findViewById(R.id.TextViewRecordCounts);
                if (textViewRecordCounts != null) 
                {
                    // Based on the diagonal screen size, hide the record counts if in portrait
                    bHide = false;
                    if (!App.isLandscape(activity))
                    {
                        double dDiagonalSize = DejaLink.getDiagonalSize(activity);
                        // Portrait screens whose diagonal size is below 3.7 never show the counts.
                        if (dDiagonalSize < 3.7) bHide = true;
                    }
                    
                    // Based on the screen size, calculate the size of the status text and see if we should hide the record counts
                    if (!App.isLandscape(activity))
                    {
                        TextView textViewBuild = (TextView) activity.findViewById(R.id.textViewBuildNumber);
                        TextView textViewLastSync = (TextView) activity.findViewById(R.id.TextViewLastSync);
                        
                        int iActivityWidth = ((BaseActivity) activity).getActivityWidth();
                        int iBuildNumberWidth = BaseActivity.getWidthOfTextView(textViewBuild);
                        int iLastSyncWidth = BaseActivity.getWidthOfTextView(textViewLastSync);
                        // The text size is truncated to whole pixels before the width is measured.
                        int iRecordCountsWidth = BaseActivity.getWidthOfTextView(activity, sRecordCounts, 0, (int) textViewRecordCounts.getTextSize());
                        // The record counts share the status line with the wider of the build
                        // number and last sync texts, so only the larger of the two is added.
                        int iStatusLineWidth = iRecordCountsWidth + Math.max(iLastSyncWidth, iBuildNumberWidth);
                        
                        // Hide when the status line would take more than 90% of the activity
                        // width. Example: width 480 gives a limit of 432; counts 250 plus max(last
                        // sync 200, build 150) gives 450, so the counts are hidden.
                        if (iStatusLineWidth > (iActivityWidth * 0.9))
                        {
                            Log.d("DejaLink", "Hiding reord counts, status bar text too large");
                            bHide = true;
                        }
                    }
                    
                    // Show the counts only if there are some, the V4 interface is used and they aren't hidden
                    if (sRecordCounts != null && sRecordCounts.length() > 0 && App.useInterfaceV4OrHigher(activity) && !bHide)
                    {
                        textViewRecordCounts.setText(sRecordCounts);
                        textViewRecordCounts.setVisibility(View.VISIBLE);
                    }
                    else
                        textViewRecordCounts.setVisibility(View.GONE);
                }
                Log.d("DejaLink", "UpdateRecordCountsTask.onPostExecute() END");
            } catch (Exception e)
            {
                Log.e("DejaLink", "UpdateRecordCountsTask.onPostExecute()", e);
            }
        }
    }
    
    private static class StartSyncTask extends AsyncTask<Void, Void, Void> 
    {
        /**
         * Defaults to 8, the same default as the syncType pref. If doInBackground throws before
         * the assignment below, for example in autoRolloverTasks, the sync still runs as type 8.
         */
        private long SyncType = 8L;
        private long m_lLastSyncType = 0;
        private WeakReference<DejaLink> m_cDejaLink = null;

        private StartSyncTask(DejaLink dejaLink, long lLastSyncType)
        {
            m_cDejaLink = new WeakReference<DejaLink>(dejaLink);
            // Used as the sync type only when App.DB is null and the pref cannot be read.
            m_lLastSyncType = lLastSyncType;
        }

        @Override
        protected Void doInBackground(Void... lParam) 
        {
            long lSyncType = 0;
            
            try
            {
                // Commit changes to the prefs if they were made
                if (App.DB != null) App.DB.checkCommitPrefs(true);
    
                // Just get the sync type in the background
                if (App.DB != null)
                    lSyncType = App.getPrefLong("syncType", 8L);
                else
                    lSyncType = m_lLastSyncType;
                
                // Auto-rollover tasks
                TasksListActivity.autoRolloverTasks(getContext());
                
                Log.d("DejaLink", "StartSyncTask(" + lSyncType + ")");
                
                // Set the SyncType we will use on the UI thread
                SyncType = lSyncType;
                
            } catch (Exception e)
            {
                Log.e("DejaLink", "StartSyncTask.doInBackground()", e);
            }
            
            return null;
        }
    
        @Override
        protected void onPostExecute(Void lNotUsed) 
        {
            super.onPostExecute(lNotUsed);
            
            DejaLink dejaLink = m_cDejaLink.get();
            // If the activity is gone, no sync is started.
            if (dejaLink == null) return;
            
            dejaLink.syncBySyncType(SyncType);
        }
        
        /**
         * Unlike UpdateRecordCountsTask, this does not check isFinishing; it is null only after
         * the activity has been collected.
         */
        private Context getContext() { return m_cDejaLink.get(); }
    }
    
    // Implement callback interface for the AndroidSyncService
    public class AndroidSyncServiceCallbackImpl implements AndroidSyncService.AndroidSyncServiceCallback
    {

        @Override
        public void onSyncStart() 
        {
            Log.d("DejaLink", "AndroidSyncServiceCallbackImpl.onSyncStart()");

            m_lLastSyncType = 4L;
            showProgress(true);
            // Routes progress through mSyncCallback, which reports to mMainHandler, and makes the
            // dialog button visible and enabled while this sync runs.
            AndroidSyncService.setInstanceSyncCallback(mSyncCallback);
            if (m_cSyncProgressDialog != null)
            {
                m_cSyncProgressDialog.setButtonVisible(true);
                m_cSyncProgressDialog.setButton(true);
                m_cSyncProgressDialog.setButtonEnabled(true);
            }
        }

        @Override
        public void onSyncComplete(final ContactsSyncInterface csi)
        {
            // Tell the main Activity to complete the sync
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    onAndroidSyncComplete(csi);
                }
            } );
        }

        @Override
        public void onCreate() 
        {
        }        
    }
}
/** @} */ // End UserInterface addgroup
