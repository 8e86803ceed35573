/*
 * Routes system and app broadcasts to per-action handlers. Battery and power changes are recorded
 * in instance fields. Time, date and new-day events refresh widgets and reschedule alarms, and
 * connectivity changes drive the XMPP client and cloud or wifi sync, depending on the syncType
 * preference. Phone state changes show or remove a caller-ID overlay window built from the app
 * database's contact cursor. onReceive handles four actions on the main thread and the rest on a
 * background thread; both paths go through processIntent, which dispatches the action and then
 * reschedules alarms if none are scheduled.
 */
package com.zaldanix.clusbsync;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.controls.ClxBitmapDrawable;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.CloudSync;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.zaldanix.clusbsync.sync.UsbEventReceiver;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.zaldanix.clusbsync.sync.WifiSyncService;
import com.zaldanix.clusbsync.sync.XMPPClient;

import java.io.File;
import java.util.ArrayList;

/**
 * The fields below are instance state, so a value recorded by one broadcast is seen by a later one
 * only when both are delivered to the same receiver object.
 */
public class GenericBroadcastReceiver extends android.content.BroadcastReceiver {
    public final static String TAG = "GenericBroadcastReceiver";
    public final static String ACTION_NEWDAY = "com.zaldanix.clusbsync.NEWDAY";
    public final static String ACTION_SCHEDULE_NEXT_ALARM_CHECK = "com.zaldanix.clusbsync.SCHEDULE_NEXT_ALARM_CHECK";
    public final static String ACTION_SCHEDULE_NEXT_ANDROID_AUTOSYNC = "com.zaldanix.clusbsync.SCHEDULE_NEXT_ANDROID_AUTOSYNC";
    /**
     * Read from the autosync intent and passed on unchanged to AndroidSyncService under the same
     * key.
     */
    public final static String EXTRA_REASON = "extraReason";

    public int BATTERY_STATUS = BatteryManager.BATTERY_STATUS_UNKNOWN; // int value of battery status
    /**
     * Stays -1 until a battery broadcast arrives; onPowerConnected treats any value of 0 or less
     * as unknown, and onPowerDisconnected sets it to 0.
     */
    public int BATTERY_PLUGGED = -1; // int value of whether plugged in or not, 0 for no, 1 for AC, 2 for USB
    public int BATTERY_PERCENT = -1; // Holds percentage that battery is charged
    /**
     * Set to true by the battery, power-connected and power-disconnected handlers; nothing in this
     * class sets it back to false.
     */
    public boolean m_bPowerInitialized = false; // Are the power constants able to be trusted?
    protected String	m_sLastPhoneCallNumber = null;
    protected boolean   m_bPhoneRinging = false;
    /**
     * onPowerConnected compares this against the current time with a 3000 ms window to decide
     * whether to show its toast.
     */
    protected long      m_lBatteryPluggedChangedTime = 0;				// Time the plugged state last changed, used for the kindle connect message
    /**
     * Holds the overlay shown for a ringing call so that the idle phone state can remove it; it is
     * null when nothing is shown.
     */
    protected View 		m_viewIncomingCall = null;

    /**
     * This action is handled only by logging the intent in onInstallReferrer.
     */
    public final static String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String sAction = intent.getAction();
        
        if (sAction != null) {
            // These four actions are processed synchronously on the main thread, so the
            // phone-state overlay is added to the window manager and its delayed removal is posted
            // from that thread; every other action takes the async branch.
            if (sAction.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED) ||
                sAction.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
                sAction.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED) ||
                sAction.equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL)) {
                Log.d(TAG, "onReceive(" + intent.getAction() + ") starting in main thread");
                processIntent(context, intent);
                Log.d(TAG, "onReceive(" + intent.getAction() + ") main thread ended");
            } else {
                Log.d(TAG, "onReceive(" + intent.getAction() + ") starting in async thread");
                
                // goAsync keeps the broadcast alive after onReceive returns until result.finish()
                // is called. The catch comes before finish, so finish still runs when
                // processIntent throws.
                final BroadcastReceiver.PendingResult result = goAsync();
                
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            processIntent(context, intent);
                        } catch (Exception e) {
                            Log.e(TAG, "onReceive() async thread", e);
                        }
                    
                        // Must call finish() so the BroadcastReceiver can be recycled.
                        result.finish();
                        Log.d(TAG, "onReceive(" + intent.getAction() + ") async thread ended");
                    }
                };
                
                thread.start();
            }
        }
    }
    
    private void processIntent(final Context context, Intent intent) {
        String sAction = intent.getAction();
        
        try {
            Log.setLogFailures(false);
            App.verifyLogging(context);
            Log.d(TAG, "onReceive(" + sAction + ") START");

            if (sAction != null) {
                // Actions are matched case-insensitively, and the first match wins. Unknown
                // actions are only logged, and a date change reuses the time-change handler.
                if (sAction.equalsIgnoreCase(ACTION_SCHEDULE_NEXT_ALARM_CHECK)) onScheduleNextAlarmCheck(context);
                else if (sAction.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) onWifiStateChanged(context, intent);
                else if (sAction.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) onBatteryChanged(context, intent);
                else if (sAction.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)) onPowerConnected(context, intent);
                else if (sAction.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)) onPowerDisconnected(context, intent);
                else if (sAction.equalsIgnoreCase(ACTION_SCHEDULE_NEXT_ANDROID_AUTOSYNC)) onScheduleNextAndroidAutoSync(context, intent);
                else if (sAction.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) onPhoneStateChanged(context, intent);
                else if (sAction.equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL)) onNewOutgoingCall(context, intent);
                else if (sAction.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED)) onTimeChanged(context);
                else if (sAction.equalsIgnoreCase(Intent.ACTION_DATE_CHANGED)) onDateChanged(context);
                else if (sAction.equalsIgnoreCase(ACTION_NEWDAY)) onNewDay(context);
                else if (sAction.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) onConnectivityAction(context, intent);
                else if (sAction.equalsIgnoreCase(ACTION_INSTALL_REFERRER)) onInstallReferrer(context, intent);
                else Log.logIntent(intent, "GenericBroadcastReceiver.onReceive()");
                
                //Last ditch effort to ensure we have a scheduled alarm
                if (AlarmDatabase.countScheduledAlarms41(context) == 0) {
                    Log.d(TAG, "No scheduled alarms detected, rescheduling");
                    // The recovery check runs after every dispatched action. If App.AlarmDB is
                    // null, a zero count is only logged and no task is started.
                    if (App.AlarmDB != null) new AlarmDatabase.SetNextAlarmTask().execute();
                }
            }
            
            Log.d(TAG, "onReceive() END");
        } catch (Exception e) {
            // An exception from a handler skips the remaining steps, including the scheduled-alarm
            // check, and is logged here rather than passed back to onReceive.
            Log.e(TAG, "onReceive()", e);
        }
    }
    
    /**
     * This should be run every 12 hours and calls setNextAlarm
     */
    protected void onScheduleNextAlarmCheck(Context context) {
    	Log.d(TAG, "onScheduleNextAlarmCheck()");
        AlarmDatabase.logAlarm(TAG, "onScheduleNextAlarmCheck() event (called every 12 hours)");
    	// setNextAlarm runs only when App.initialize reports Success and App.DB is set; otherwise
    	// only the two log entries are written.
    	if (App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success && App.DB != null) App.DB.setNextAlarm();
    }
    
    protected void onScheduleNextAndroidAutoSync(Context context, Intent intent) {
    	Log.d(TAG, "onScheduleNextAndroidAutoSync()");
    	// Defaults to an empty reason, so the log line and the service extra are still filled in
    	// when the intent carries no EXTRA_REASON.
    	String sReason = "";
        if (intent != null && intent.hasExtra(EXTRA_REASON)) sReason = intent.getStringExtra(EXTRA_REASON);
    	if (App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success && App.DB != null) {
        	// Prevents a second start while AndroidSyncService reports a sync in progress; in that
        	// case the request is dropped after logging.
        	if (!AndroidSyncService.isInstanceSyncing()) {
        	    Log.d(TAG, "Starting android sync service (Reason=" + sReason + ")");
        		Intent intentService = new Intent(context, AndroidSyncService.class);
        		intentService.putExtra(EXTRA_REASON, sReason);
        		context.startService(intentService);
        	} else {
        	    Log.d(TAG, "onScheduleNextAndroidAutoSync() skipping sync, already syncing to native");
        	}
    	}
    }
    
    /**
     * Called when either Wifi is enabled, enabling, disabled, disabling or unknown
     */
    protected void onWifiStateChanged(Context context, Intent intent) {
        Log.d(TAG, "onWifiStateChanged()");
        
        if (intent != null) {
            // A missing state extra defaults to DISABLED. Only the enabled state is logged, and
            // nothing else is done for any state.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                Log.d(TAG, "Wifi State Enabled");
            }
        }
    }    

    protected void onBatteryChanged(Context context, Intent intent) {
        if (intent != null) {
            m_bPowerInitialized = true;
            
            //See if the plugged state just changed
            if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != BATTERY_PLUGGED) m_lBatteryPluggedChangedTime = System.currentTimeMillis();
            
            // The plugged comparison just above must run before BATTERY_PLUGGED is overwritten
            // here, or the change time would never be recorded. Because the field starts at -1,
            // the first broadcast with a plug extra always records a change time.
            BATTERY_STATUS = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            BATTERY_PLUGGED = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            
            Log.logIntent(intent, "onBatteryChanged()");

            // Get the charge level
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // The percentage uses integer division, for example level 45 and scale 50 gives
            // 45*100/50 = 90. When the scale is missing (-1) or 0, the raw level is stored
            // instead, which is -1 if the level is missing too.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // error checking
            if (scale <= 0) BATTERY_PERCENT = level;
            else BATTERY_PERCENT = level * 100 / scale;
        }
    }    
 
    protected void onPowerConnected(Context context, Intent intent) {
        Log.d(TAG, "onPowerConnected()");
        Log.d(TAG, "intent = " + intent.toString());

        // An unknown or unplugged value becomes AC here, but a USB value already recorded by a
        // battery broadcast is kept, which the toast check below relies on.
        if (BATTERY_PLUGGED <= 0) BATTERY_PLUGGED = BatteryManager.BATTERY_PLUGGED_AC;
        Log.logIntent(intent, "onPowerConnected()");
        m_bPowerInitialized = true;
        // The toast needs four things: USB recorded, the App device check passing, a plug change
        // within the last 3000 ms, and a local syncType setting of 1. For example, if the battery
        // broadcast set the change time 1200 ms earlier, 1200 < 3000 and the toast shows.
        if (BATTERY_PLUGGED == BatteryManager.BATTERY_PLUGGED_USB && App.isKindleFire() && (System.currentTimeMillis() - m_lBatteryPluggedChangedTime) < 3000 && App.getLocalSetting(context, "syncType", 8L) == 1L) Toast.makeText(context, R.string.msg_kindle_connect, Toast.LENGTH_LONG).show();
        // This reads syncType through getPrefLong, unlike the local setting on the line above.
        // With value 6 the wifi service starts on connect and onPowerDisconnected stops it, so the
        // service runs only while power is connected.
        if (App.getPrefLong(context, "syncType", 8L) == 6L) {
            Log.d(TAG,"onPowerDisconnected() - Starting Wifi sync service for USB Debug Mode");
            context.startService(new Intent(context, WifiSyncService.class));
        }
    }

    protected void onPowerDisconnected(Context context, Intent intent) {
        Log.d(TAG, "onPowerDisconnected()");
        Log.d(TAG, "intent = " + intent.toString());

        // Disconnection sets unplugged and not-charging at once instead of waiting for the next
        // battery broadcast.
        BATTERY_PLUGGED = 0;
        BATTERY_STATUS = BatteryManager.BATTERY_STATUS_NOT_CHARGING;
        
        Log.logIntent(intent, "onPowerDisconnected()");
        m_bPowerInitialized = true;
        
        if (App.getPrefLong(context, "syncType", 8L) == 6L) {
            Log.d(TAG,"onPowerDisconnected() - Stopping Wifi sync service for USB Debug Mode");
            context.stopService(new Intent(context, WifiSyncService.class));
        }

        // When the device checks in App match, a disconnect is also handed to
        // UsbEventReceiver.onMediaMounted on a fresh receiver instance.
        if (App.isBlackBerry(context) && !App.isBBPlaybook()) new UsbEventReceiver().onMediaMounted(context);

    }
    
    // TODO: Handle EXTRA_STATE_OFFHOOK also
    protected void onPhoneStateChanged(Context context, Intent intent) {
        // Caller ID is disabled when DejaHelper is used
        if (!DejaHelper.useDejaHelper()) {
            // All caller-ID and call-completion handling sits inside the DejaHelper check, so when
            // it returns true, phone state broadcasts do nothing here.
            Log.logIntent(intent, "GenericBroadcastReceiver.onPhoneStateChanged()");
            String sState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String sPhoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            Log.d(TAG, "State = " + sState);
            Log.d(TAG, "Phone = " + sPhoneNumber);
            
            if (sState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                // A missing or empty number is replaced by the localized unknown string before it
                // is saved, so the idle branch still reports a completed incoming call for hidden
                // numbers.
                if (sPhoneNumber == null || sPhoneNumber.length() == 0) sPhoneNumber = context.getString(R.string.unknown);
                // The key spelling "lastIncommingCall" must match the key read and cleared in the
                // idle branch below.
                App.setLocalSetting(context, "lastIncommingCall", sPhoneNumber);
                if (sPhoneNumber != null) showIncomingCallerInfo(context, sPhoneNumber);
            } else if (sState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                removeIncomingCallerInfo(context);
                // On idle the overlay is removed first. Then each stored outgoing or incoming
                // number is reported to DejaLink and reset to empty, so a later idle broadcast
                // does not report the same call again.
                String sIncomingCall = App.getLocalSetting(context, "lastIncommingCall", null);
                String sCallingNum = App.getLocalSetting(context, "lastOutgoingCall", null);
                if (sCallingNum != null && sCallingNum.length() > 0) {
                    Log.d(TAG, "onOutgoingCallCompleted() " + sCallingNum);
                    App.setLocalSetting(context, "lastOutgoingCall", "");
                    // Zeros are passed for both numeric arguments here and in the incoming-call
                    // report below.
                    DejaLink.onOutgoingCallCompleted(context, sCallingNum, 0, 0);
                }
                if (sIncomingCall != null && sIncomingCall.length() > 0) {
                	Log.d(TAG, "onIncomingCallCompleted() " + sIncomingCall);
                	App.setLocalSetting(context, "lastIncommingCall", "");
                	DejaLink.onIncomingCallCompleted(context, sIncomingCall, 0, 0);
                }
            }
        }
    }
    
    /**
     * Although this action is routed to the main thread by onReceive, the handler itself does
     * nothing.
     */
    protected void onNewOutgoingCall(Context context, Intent intent) {
        //We do nothing here
    }
        
    protected void onTimeChanged(Context context) {
    	// Everything is skipped unless App.initialize succeeds. When it does, widgets are
    	// refreshed, the new-day alarm is rescheduled, and stored alarms are re-armed without
    	// notifications.
    	if (App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success) {
        	Log.d(TAG, "GenericBroadcastReceiver.onTimeChanged() START");
            WidgetHelper.updateWidgets(context, false);
        	
        	//Since time has changed we have to reschedule everything
        	DejaLink.scheduleNewDayAlarm(context);
        	AlarmBroadcast.rescheduleAlarmsWithoutNotifications(context);
        	
        	Log.d(TAG, "GenericBroadcastReceiver.onTimeChanged() END");
    	}
    }

    protected void onDateChanged(Context context) {
    	// A date change goes through exactly the same rescheduling as a time change.
    	onTimeChanged(context);
    }
    
    /**
     * Called when a new day starts; updates widgets, rolls over tasks and schedules the next new day alarm
     */
    protected void onNewDay(Context context) {
        Log.d(TAG, "onNewDay()");
        if (App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success) {
        	WidgetHelper.updateWidgets(context, false);
        	TasksListActivity.autoRolloverTasks(context, true);
        	// Scheduling the next new-day alarm last keeps the daily chain going after the widget
        	// refresh and task rollover.
        	DejaLink.scheduleNewDayAlarm(context);
        }
    }    
      
	protected void onConnectivityAction(Context context, Intent intent) {
		Log.d(TAG, "onConnectivityAction() intent=" + Log.intentToString(intent));
		
        long lLastCloudSync = 0;
        
        // lLastCloudSync stays 0 when App.DB is null, which makes the 15-minute test below pass.
        if (App.DB != null) lLastCloudSync = CloudSync.getLastSyncTime(context);
        // For example, a last sync at 1,000,000 ms allows a new one once the clock reaches
        // 1,900,000 ms.
        boolean bStartCloudSync = (lLastCloudSync + 15*60000) <= System.currentTimeMillis(); // Only sync if the last cloud sync was more than 15 minutes ago
        // A cloudSyncOnConnect preference of 1 overrides the 15-minute rule; this method does not
        // clear that preference.
        if (App.DB != null && App.DB.getPrefLong("cloudSyncOnConnect") == 1) {
			Log.d(TAG, "Setting StartCloudSync to true, since prior push sync was unable to occur");
        	bStartCloudSync = true;
        }
        
        // Check if the device actually has internet access
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if (connMgr != null) networkInfo = connMgr.getActiveNetworkInfo();
		// Returns before any XMPP or sync decision when there is no active network or it is not
		// fully connected, discarding the sync flag computed above.
		if (networkInfo == null || !networkInfo.isConnected() || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
			Log.d(TAG, "No internet access");
			return;
		}

		// Uses the same default of 8 as the other syncType reads. The connection type below only
		// labels the log line.
		if (App.getPrefLong(context, "syncType", 8L) == 8L) {
		    String sConnectionType;
		    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) sConnectionType = "Wifi: " + WifiSync.getWifiSSID(context);
		    else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || 
		             networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN || 
		             networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI || 
		             networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_MMS || 
		             networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_SUPL) sConnectionType = "Mobile";
		    else sConnectionType = "Other";
		    
			Log.d(TAG, "Reconnecting to XMPP and starting a cloud sync, since network access reestablished (" + sConnectionType + ")");
			// There are four cases. If the client is running and push is off, it is stopped. If it
			// is running and push is on, it is restarted through a service intent with disconnect
			// and reconnect extras. If it is not running and push is on, it is started. Otherwise
			// XMPP is ignored.
			if (XMPPClient.Instance != null && !App.isCloudPushSync(context)) {
    			Log.d(TAG, "Cloud Push sync not enabled, stopping xmpp client");
    			DejaLink.stopXMPPClient();
			} else if (XMPPClient.Instance != null) {
    			Log.d(TAG, "Network info changed, reconnecting to xmpp server");
    			Intent intentReconnect = new Intent(context, XMPPClient.class);
    			intentReconnect.putExtra("extraDisconnect", true);
    			intentReconnect.putExtra("extraReconnect", true);
    			context.startService(intentReconnect);
			} else if (App.isCloudPushSync(context)) {
                Log.d(TAG, "Network info changed, starting xmpp server");
                DejaLink.startXMPPClient(context);
			} else {
			    Log.d(TAG, "Network info changed, but cloud push sync not enabled, ignoring xmpp");
			}
			
			// A cloud sync starts only when push sync is on, the 15-minute or override test
			// passed, and no CloudSyncService instance is currently syncing.
			if (App.isCloudPushSync(context)) {
    			if (bStartCloudSync) {
    				if (CloudSyncService.Instance == null || !CloudSyncService.Instance.isSyncing()) {
    				    Log.d(TAG, "Starting cloud sync");
    					CloudSyncService.startSync(context, 'N', "onConnectivityAction()");
    				} else {
    					Log.d(TAG, "Cloud sync already running");
    				}
    			} else {
    				Log.d(TAG, "Skipping Cloud sync since it ran in the last 15 minutes (" + ClxSimpleDateFormat.formatCL(context, lLastCloudSync) + ")");
    			}
			} else {
			    Log.d(TAG, "Cloud push sync not enabled, ignoring network change notification");
			}
		} else if (App.getPrefLong(context, "syncType", 8L) == 3L && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			Log.d(TAG, "Wifi connection re-established");
			if (WifiSync.isWifiIPDifferent(context)) {
				Log.d(TAG, "Wifi IP address changed, sending verifyip broadcast");
				WifiSync.sendBroadcastVerifyIP(context);
			}
	        if (WifiSyncService.Instance == null || !WifiSyncService.Instance.isListeningForWifi()) {
	        	Log.d(TAG, "Wifi sync service not running, starting");
	        	if (App.DB == null) App.initialize(context);
	        	WifiSyncService.startWifiService(context);
	        }
		}
	}

	public void showIncomingCallerInfo(Context context, String sPhoneNumber) {
        // Stores the returned view so the idle phone state can remove it later; this stores null
        // when no overlay was shown.
        m_viewIncomingCall = showIncomingCallerInfoStatic(context, sPhoneNumber);
	}
	
    public static View showIncomingCallerInfoStatic(Context context, String sPhoneNumber) { 
        // Passes no last-call time and no call count, so the time-ago and count views keep their
        // layout defaults.
        return showIncomingCallerInfoStatic(context, sPhoneNumber, 0, 0);
    }

    public static View showIncomingCallerInfoStatic(final Context context, String sPhoneNumber, long lLastCallTime, int iCallCount) {
		DisplayMetrics metrics = App.getDisplayMetrics(context);
		// The picture height is 80 dp in pixels, for example a density of 2.0 gives 160.
		int maxPixels = (int)(metrics.density * 80.0f);
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		String sName = null;
		String sCompany = null;
		String sEmail = null;
		String sPhone = sPhoneNumber; //The phone number passed in
		LinearLayout viewIncomingCall = null;
		
		try {
			Log.d(TAG, "showIncomingCallerInfo(" + sPhoneNumber + ")");
			if (App.DB == null) App.initialize(context);
			if (App.DB == null) return null;
			// Null is returned without a database or when the callerID preference is 0. Null also
			// results when no contact matches the number or its cursor has no row.
			if (App.getPrefLong("callerID", 0) == 0) return null;

	    	long lPosition = App.getPrefLong("callerIDPosition");
	    	long lContactID = 0;
	    	ArrayList<Long> aContacts = App.DB.findContactByPhone(sPhoneNumber);
	    	// When several contacts share the number, only the first id returned is used.
	    	if (aContacts != null && aContacts.size() > 0) lContactID = aContacts.get(0);
	    	if (lContactID > 0) cursor = App.DB.getContact(lContactID);
	        if (cursor != null) {
				if (cursor.moveToFirst()) {
					WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
					// A full-width, content-height overlay window. It is not focusable and not
					// touch-modal, so touches outside it reach whatever is beneath. If addView
					// fails, the catch below logs it.
					WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, 
											WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					 						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
											PixelFormat.TRANSPARENT);
					// callerIDPosition 0 puts the overlay at the top, 1 in the centre and 2 at the
					// bottom; any other value falls into default, which shares case 0, so it goes
					// to the top.
					switch((int)lPosition) {
					default:
					case 0:
						//Top
						params.gravity = Gravity.TOP;
						break;
					case 1:
						//Middle
						params.gravity = Gravity.CENTER_VERTICAL;
						break;
					case 2:
						//Bottom
						params.gravity = Gravity.BOTTOM;
						break;
					}
					
					viewIncomingCall = (LinearLayout) View.inflate(context, R.layout.caller_info, null);
					// This final copy lets the close listener and the delayed runnable below refer
					// to the inflated view.
					final View viewIncomingCallStatic = viewIncomingCall;
					TextView textViewName = (TextView) viewIncomingCall.findViewById(R.id.textViewName);
					TextView textViewPhone = (TextView) viewIncomingCall.findViewById(R.id.textViewPhone);
					TextView textViewCompany = (TextView) viewIncomingCall.findViewById(R.id.textViewCompany);
					TextView textViewEmail = (TextView) viewIncomingCall.findViewById(R.id.textViewEmail);
					TextView textViewTimeAgo = (TextView) viewIncomingCall.findViewById(R.id.textViewTimeAgo);
					TextView textViewCallCount = (TextView) viewIncomingCall.findViewById(R.id.textViewCallCount);
					ImageView imageViewPicture = (ImageView) viewIncomingCall.findViewById(R.id.imageViewPicture);
					ImageView imageViewClose = (ImageView) viewIncomingCall.findViewById(R.id.imageViewClose);
					boolean bCompany = true;
					
					sName = cursor.getString(102); //Name
					if (sName == null || sName.length() == 0) sName = cursor.getString(77); //Company
					else bCompany = false;
					if (sName == null || sName.length() == 0) sName = context.getString(R.string.unknown);
					textViewName.setText(sName);
					
					sCompany = cursor.getString(77);
					if (sCompany != null && sCompany.length() > 0 && !bCompany) {
						textViewCompany.setText(sCompany);
						textViewCompany.setVisibility(View.VISIBLE);
					} else textViewCompany.setVisibility(View.GONE);
					
					sEmail = cursor.getString(9); //Email
					if (sEmail != null && sEmail.length() > 0) {
					    textViewEmail.setText(sEmail);
					    textViewEmail.setVisibility(View.VISIBLE);
					} else textViewEmail.setVisibility(View.GONE);

					// Up to ten phone slots are scanned. Each value has dashes, parentheses and
					// spaces removed, is cut to its last 10 characters, and loses a leading 1. For
					// example "1-555-123-4567" becomes "15551234567", then "5551234567", which is
					// then looked for inside the incoming number.
					for (int i = 1; i <= 10; i++) {
						String sPhoneValue = cursor.getString(ClxContacts.Fields.getPhoneValueCol(i));
						if (sPhoneValue != null && sPhoneValue.length() > 0) {
							String sPhoneCheck = sPhoneValue.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
							if (sPhoneCheck.length() > 10) sPhoneCheck = sPhoneCheck.substring(sPhoneCheck.length() - 10); //Get last 10 digits
							if (sPhoneCheck.startsWith("1")) sPhoneCheck = sPhoneCheck.substring(1);
							
							//If the phone number passed in contains the last 10 digits of this phone number, then use the label to display phone number
							if (sPhoneNumber.indexOf(sPhoneCheck) < 0) continue;
							
							// The first slot that matches supplies the displayed number with its
							// label appended; if no slot matches, the number passed in is shown
							// unchanged.
							sPhoneValue = cursor.getString(ClxContacts.Fields.getPhoneValueCol(i));
							String sLabel = ContactViewActivity.getPhoneLabel(cursor.getInt(ClxContacts.Fields.getPhoneLabelCol(i)), cursor.getString(ClxContacts.Fields.getPhoneCustomLabelCol(i)), context);
							if (sLabel != null && sLabel.length() > 0 && sPhoneValue != null && sPhoneValue.length() > 0) sPhoneValue += " " + sLabel; 
							sPhone = sPhoneValue;
							break;
						}
					}
					textViewPhone.setText(sPhone);
					
					//See if we have a picture and if so lets load and display it
					String sPictureLocation = cursor.getString(103); //Picture
					if (sPictureLocation == null || sPictureLocation.length() == 0) sPictureLocation = cursor.getString(126); //Business card
					if (sPictureLocation != null && sPictureLocation.length() > 0) {
						String sPictureFullLocation = App.getStorageLocationPictures(context, sPictureLocation);
						File file = new File(sPictureFullLocation);
						if (file.exists()) {
							Bitmap drawable = null;
							drawable = BitmapFactory.decodeFile(sPictureFullLocation);
							// The width keeps the picture's aspect ratio at maxPixels height and
							// is capped at maxPixels. For example, a 300x400 image with maxPixels
							// 160 gives 160*0.75 = 120, so it is resized to 120x160.
							int iWidth = (int)(maxPixels * ((double)drawable.getWidth() / (double)drawable.getHeight()));
							if (iWidth > maxPixels) iWidth = maxPixels; 
							drawable = Utility.resizeBitmap(drawable, iWidth, maxPixels);
							// On SDK 5 or later the drawable comes from ClxBitmapDrawable with the
							// context's resources; otherwise the resource-less BitmapDrawable
							// constructor is used.
							if (App.GetSdkVersion() >= 5) {
								imageViewPicture.setImageDrawable(ClxBitmapDrawable.getBitmapDrawable(context.getResources(), drawable)); 
							} else imageViewPicture.setImageDrawable(new BitmapDrawable(drawable)); 
						}
					}
					
					// The time-ago and call-count texts are set only when the caller passes
					// positive values, which the two-argument overload never does.
					if (lLastCallTime > 0) {
					    textViewTimeAgo.setText(getTimeAgoString(context, (System.currentTimeMillis() - lLastCallTime)));
                        textViewTimeAgo.setVisibility(View.VISIBLE);
                    }
					
					if (iCallCount > 0) textViewCallCount.setText(getCallCountString(context, iCallCount));
					
					imageViewClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeIncomingCallerInfo(context, viewIncomingCallStatic);
						}
					});
					// The overlay removes itself after 15 seconds using the view's own context. If
					// the close button or the idle state already removed it, removeView throws and
					// the static remover catches and logs that.
					viewIncomingCall.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					        if (viewIncomingCallStatic != null) {
                                removeIncomingCallerInfo(viewIncomingCallStatic.getContext(), viewIncomingCallStatic);
					        }
					    }
					}, 15 * 1000);
					
					// Fonts are applied to the whole view tree before it is attached to the
					// window.
					BaseActivity.updateAllFonts(viewIncomingCall);
					wm.addView(viewIncomingCall, params);
					Log.d(TAG, "showIncommingCallerInfo() Name=" + sName + ", Company=" + sCompany + ", Email=" + sEmail + ", Phone=" + sPhone);
				}
				// The cursor is closed whether or not moveToFirst found a row.
				cursor.close();
	        }
		} catch (Exception e) {
			Log.e(TAG, "showIncomingCallerInfo()", e);
		}
		// Null unless a contact row was found and the layout was inflated.
		return viewIncomingCall;
	}
	
    public void removeIncomingCallerInfo(Context context) {
        // Clears the stored reference after removal; a null stored view makes the call a no-op.
        removeIncomingCallerInfo(context, m_viewIncomingCall);
        m_viewIncomingCall = null;
    }
    
    public static void removeIncomingCallerInfo(Context context, View viewIncomingCall) {
    	try {
    	    Log.d(TAG, "removeIncomingCallerInfo()");
    		// Does nothing when either the view or the context is null.
    		if (viewIncomingCall != null && context != null) {
    		    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		    wm.removeView(viewIncomingCall);
    		}
    	} catch(Exception e) {
    		Log.e(TAG, "removeIncomingCallerInfo()", e);
    	}
	}
	
    private static String getTimeAgoString(Context context, long lMilleseconds) {
        boolean bWeeks = false;
        boolean bDays = false;
        boolean bHours = false;
        boolean bMinutes = false;

        // The thresholds pick the units. At least a week shows weeks and days; at least a day,
        // days and hours; at least an hour, hours and minutes; at least a minute, minutes.
        // Anything shorter is rounded up to one minute. For example, 5,400,000 ms (90 minutes)
        // shows hours and minutes.
        if (lMilleseconds >= 1000 * 60 * 60 * 24 * 7) { //week
            bWeeks = true;
            bDays = true;
        } else if (lMilleseconds >= 1000 * 60 * 60 * 24) { //day
            bDays = true;
            bHours = true;
        } else if (lMilleseconds >= 1000 * 60 * 60) { //hour
            bHours = true;
            bMinutes = true;
        } else if (lMilleseconds >= 1000 * 60) { //minute
            bMinutes = true;
        } else {
            bMinutes = true;
            lMilleseconds = 1000 * 60;
        }
        String sTimeAgo = Utility.getString(context.getString(R.string.time_ago), Utility.getWeekDayHourMinuteDurationString(context, lMilleseconds, bWeeks, bDays, bHours, bMinutes, false));
        Log.d(TAG, "getTimeAgo(" + lMilleseconds + ") " + sTimeAgo);
        return sTimeAgo;
    }
    
    private static String getCallCountString(Context context, int iCallCount) {
        // Counts one to five use their own fixed strings, and larger counts are formatted into the
        // calls_x string.
        switch(iCallCount) {
        case 1: return context.getString(R.string.calls_1);
        case 2: return context.getString(R.string.calls_2);
        case 3: return context.getString(R.string.calls_3);
        case 4: return context.getString(R.string.calls_4);
        case 5: return context.getString(R.string.calls_5);
        default: return Utility.getString(context.getString(R.string.calls_x), Integer.toString(iCallCount)); 
        }
    }
    
    protected void onInstallReferrer(Context context, Intent intent) {
        // The referrer intent is only logged.
        Log.logIntent(intent, "GeneralBroadcastReceiver.onInstallReferrer()");
    }    
}
