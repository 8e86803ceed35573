package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardShortcutsActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardWelcomeActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardWelcomeClassicActivity;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.SyncProgressDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import com.zaldanix.clusbsync.sync.MountUsbManager;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.zaldanix.clusbsync.sync.WifiSyncService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar {
	private final Handler mMainHandler = new Handler(new HandlerCallback());
	private final DejaLinkSyncCallback mSyncCallback = new DejaLinkSyncCallback();
	private boolean m_bCanceledSync = false;
	
	private long m_lLastSyncType = 0;
	private SyncProgressDialog m_cSyncProgressDialog = null;
	private boolean     m_bFinishedAutoSyncOnLaunch = false;
	protected GenericBroadcastReceiver m_cGenericBroadcastReceiver = null;

	private static PowerManager.WakeLock m_cWakeLockStatic = null; // keeps the device awake while the alarm thread runs
	private static Thread   m_threadSetNextAlarm           = null;  // used so that the startSetNextAlarm() function does not spawn multiple threads
	
	protected static int TABLET_MODE = 0;
	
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
			Message message = Message.obtain(mMainHandler, 5); // quit message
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
}
