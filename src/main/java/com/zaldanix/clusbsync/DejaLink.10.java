package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.widget.AbsListView;
import android.widget.GridView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.other.TransparentActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.BluetoothAdapterHelper;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.services.FirebaseMessageService;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.USBPacketSyncService;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.zaldanix.clusbsync.sync.WifiSyncService;
import com.zaldanix.clusbsync.sync.WirelessSyncService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/** @addtogroup UserInterface
 * @{ 
 */
public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	/** The static Bluetooth adapter for communicating over bluetooth.  */
	public static BluetoothAdapterHelper m_bluetoothAdapter = null;
	
	/** Cached result of isDJOContactAccountSupported(): 0 = not checked yet, 1 = supported, -1 = not supported. */
	protected static int DJOContactAccountSupported = 0;
	
	/** Cached result of isDJOCalendarAccountSupported(): 0 = not checked yet, 1 = supported, -1 = not supported. */
	protected static int DJOCalendarAccountSupported = 0;
	
	/** The last time in milliseconds the user was prompted to validate the device id. */
	protected static long m_lLastValidateDevicePrompt = 0;
	
	/** The grid view holding the main menu icons. */
	private AbsListView m_cGridView = null;

	/** Controls if we should immediately launch a sync upon the Activity going active. */
	private boolean m_bAutoSyncOnLaunch = false;
	
	/** Controls if the autosync already occurred when called from onNewIntent. */
	private boolean m_bFinishedAutoSyncOnLaunch = false;
	
	/** Controls if autosync will close itself after it is done, or stay active showing the main menu options. */
	private boolean m_bAutoSyncCloseAfterSync = false;
	
	/** Simple interface for executing some code on completion. This can be used instead of subclassing. */
	public interface GenericCallback
	{
		/** Called on completion.
		 * @param lSelection	The selection or result value.
		 */
		public void onComplete(int lSelection);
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
		SharedPreferences prefs = context.getSharedPreferences("DejaOffice", 0);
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
		SharedPreferences prefs = context.getSharedPreferences("DejaOffice", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("UniqueDeviceID", cDeviceId);
		edit.commit();
	}
	
	/** Removes the stored unique device id.
	 * @param context		Reference to Application context.	 */
	public static void clearUniqueDeviceID(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("DejaOffice", 0);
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
		if(App.isPlanPlus(getContext()) != false || m_cGridView == null)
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
		
		sync(9);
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
}
/** @} */ // End UserInterface addgroup
