package com.zaldanix.clusbsync;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.widget.Toast;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.SyncProgressDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.BluetoothAdapterHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import java.util.Hashtable;

/**
 * The numbering here differs from the type passed to sync(): in syncBySyncType() 2 means wireless,
 * while in sync() 2 means SYNC_HH_THEN_UNMOUNT.
 */
public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar {
	public static boolean			sIsSyncEnabled_MonkeyTesting 				= true;				// when false, syncUSB() skips the sync phase
	
	private Thread 					m_threadSync								= null;
	private boolean 				m_bCanceledSync								= false;
	private boolean					m_bInTwoPartSync							= false;
	private boolean					m_bSyncing									= false;
	private long					m_lLastSyncType								= 0L;
	public long						mPref_SyncDirection							= 0L;
	public long						mPref_PcBuildNum							= 0L;
	public int						mState										= 0;
	
	/**
	 * In manual sync mode on MTP devices, a sync of type 2 (SYNC_HH_THEN_UNMOUNT) is refused while the device is plugged in.
	 */
	public static boolean 			m_bManualSyncMode							= false;
	
	public static boolean 			sStartHHSyncOnMount							= false;
	public static boolean 			sStartPCSyncOnMount							= false;
	public static boolean 			sUseBuiltInCalendar							= false;
    static int           			isMSMSync                                	= 0;
	static int 						sPostAutoSyncFlag							= 0;
    
	// variables that store details on what is to be synced
	public ContactsSyncInterface	mContactsSync								= null;
	public CalendarSync				mCalendarSync								= null;
    public String					mConduitsStr								= "";
    public String					mPurgeStr									= "";
    public long						mDefaultCalendarId							= 0L;
    
	private SyncProgressDialog		m_cSyncProgressDialog						= null;
	private Intent					m_cSyncProgressIntentLaunchOnOK				= null;
	private boolean					m_bSyncContacts								= false;
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
	    
	protected GenericBroadcastReceiver m_cGenericBroadcastReceiver				= null;
	protected String				m_sLastProgressMessage						= null;
	protected long					m_lLastSyncPCStartOfSync					= 0L;
		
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
		        		sync(2);// SYNC_HH_THEN_UNMOUNT: sync, then unmount so PC can sync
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
	        		sync(2);// SYNC_HH_THEN_UNMOUNT: sync, then unmount so PC can sync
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
			case 1002: {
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
				
				mState = 1000;
				showStateInfo(1000);
			}
			else if (!isUsbApiUsable(getContext()))
			{
				mState = 1000;
				showStateInfo(1000);
				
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
				showDialog(7);
			}
			else
			{
				mState = 1002;
				showStateInfo(1002);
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
		if (((iSyncType == 8) || (iSyncType == 9)) && AndroidSyncService.isInstanceSyncing())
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
				m_cGenericBroadcastReceiver.m_bPowerInitialized == true && iSyncType == 2)
			{
				Log.d("DejaLink", "Device is plugged in, must be disconnected to start sync in manual mode MTP");
				toastMessage(getString(R.string.msg_disconnect_usb));
				
				return;
			}
		}
		else if (iSyncType != 8 && iSyncType != 9)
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
			case 0: 	Log.d("DejaLink", "sync(SYNC_DO_NOTHING)"); break;
			case 1: 	Log.d("DejaLink", "sync(SYNC_BOTH_SIDES)"); break;
			case 2: 	Log.d("DejaLink", "sync(SYNC_HH_THEN_UNMOUNT)"); break;
			case 4: 	Log.d("DejaLink", "sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE)"); break;
			case 5: 	Log.d("DejaLink", "sync(SYNC_IMPORT_ANDROID_CONTACTS)"); break;
			case 6: 	Log.d("DejaLink", "sync(SYNC_HH_ONLY)"); break;
			case 7: 	Log.d("DejaLink", "sync(SYNC_PC_ONLY)"); break;
			case 8: 	Log.d("DejaLink", "sync(SYNC_DEVICE_NO_USB)"); break;
			case 9:		Log.d("DejaLink", "sync(SYNC_READ_ANDROID_DATA)"); break;
			default:	Log.d("DejaLink", "sync(" + iSyncType + ")"); break;
		}
		
		// Keep a backup of the database for the post sync phase
		if (iSyncType == 4)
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
		if (iSyncType == 5)
			m_bSyncContacts = false;
		
		
		mConduitsStr = App.getPrefStr("conduits", "ADTM");
		mPurgeStr = App.getPrefStr("purge", "");
		long lErrorCheckPcSync = 0;
		long lLastPcSync = 0;
		long lErrorCheckFailed = 0;
		if (iSyncType == 2 || iSyncType == 1)
		{
			lLastPcSync = App.DB.getPrefLong("lastSync_PcTime", 0L);
			// The PC sync time is kept as it was when this sync started.
			m_lLastSyncPCStartOfSync = lLastPcSync;
			
			lErrorCheckPcSync = App.DB.getPrefLong("errorCheckLastPCSync", 0L);
			lErrorCheckFailed = App.DB.getPrefLong("errorCheckFailed", 0L);
		
			if (lErrorCheckFailed == 0 && (iSyncType == 2 || iSyncType == 1))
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
				
			if (lErrorCheckFailed >= 20 && iSyncType != 5)
			{
				// The stored count is set to 1, not 0, so the dialog returns after 19 more starts
				// with the same PC time.
				App.DB.setPrefLong("errorCheckFailed", 1L);
				App.setPrefLong("showManualSyncOption", 1L);

				try 
				{
					showDialog(3);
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
				
				if (iSyncType != 4 && iSyncType != 9)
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
				if (iSyncType == 2 || (iSyncType != 6 && iSyncType != 8 && iSyncType != 9))
					updateSyncTextButton(2);
				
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
}
