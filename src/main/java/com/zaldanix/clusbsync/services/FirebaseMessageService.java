/*
 * Receives Firebase Cloud Messaging data messages and turns them into app actions: placing a call,
 * starting a Wi-Fi or USB packet sync, or accepting a text-message request that is only logged.
 * Messages arrive through onMessageReceived, or as a Bundle through the public processFCMMessage
 * overload, and are reduced to a string map. processFCMMessage checks that the map is an FCM
 * message and that FCM is supported and enabled. It then drops any ID already in a stored list of
 * the last five IDs, optionally launches FCMActivity, and dispatches on the action value. Static
 * helpers also enable or disable FCM, fetch the token, create the notification channel and inspect
 * or clear posted notifications.
 */
package com.zaldanix.clusbsync.services;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.other.FCMActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.USBPacketSyncService;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FirebaseMessageService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessageService";

    /**
     * Receives the token from getToken; it is invoked only when the token task succeeds, and then
     * even if the token is null or empty.
     */
    public interface TokenResultCallback {
        void onTokenResult(String newToken);
    }

    // FCM Channel ID
    private static final String CHANNEL_ID = "708D95EB-B6C6-4A29-B671-C38901486E21";
    
    // FCM Data Items
    private static final String MESSAGE_DATA_ACTION     = "DPC.FCM.Action";
    private static final String MESSAGE_DATA_NAME       = "DPC.FCM.Name";
    private static final String MESSAGE_DATA_PHONE      = "DPC.FCM.Phone";
    private static final String MESSAGE_DATA_MESSAGE    = "DPC.FCM.Message";
    private static final String MESSAGE_DATA_ID         = "DPC.FCM.ID";
    /**
     * Read only for the two sync actions, whose handlers log it without otherwise using it.
     */
    private static final String MESSAGE_DATA_IPADDRESS  = "DPC.FCM.IPAddress";

    // FCM Actions
    private static final String ACTION_CALL                 = "Action.Call";
    private static final String ACTION_TEXT_MESSAGE         = "Action.TextMessage";
    /**
     * These two sync actions are the ones handled without launching FCMActivity.
     */
    private static final String ACTION_START_WIFI_SYNC      = "Action.StartWifiSync";
    private static final String ACTION_START_USBPACKET_SYNC = "Action.StartUSBPacketSync";

    /**
     * Registers the FCM notification channel with the system if it doesn't exist yet.
     * 
     * @param context Context object
     */
    public static void createNotificationChannel(Context context) {
        Log.d(TAG, "createNotificationChannel()");

        try {
            NotificationManager notificationManager;
            notificationManager = context.getSystemService(NotificationManager.class);
            // Creates the channel only when none with this ID exists, so calling again later
            // leaves the existing channel and its settings untouched.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                // The user-visible name of the channel.
                CharSequence name = context.getString(R.string.app_name) + " FCM";

                // Create the channel with default importance
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                notificationManager.createNotificationChannel(channel);

                Log.d(TAG, "createNotificationChannel() Channel created");
            } else {
                Log.d(TAG, "createNotificationChannel() Channel already exists");
            }
        } catch (Exception e) {
            // Any failure, including a missing notification manager, is only logged; the caller
            // gets no indication.
            Log.e(TAG, "createNotificationChannel()", e);
        }
    }

    /**
     * Returns without calling the callback when it is null or FCM is unsupported, so callers must
     * not wait on a result in those cases.
     */
    public static void getToken(Context context, final TokenResultCallback callback) {
        if (callback == null || !App.isFCMSupported(context)) {
            return;
        }

        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.e(TAG, "getToken() getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new token
                    String newToken = task.getResult();
                    // Only a non-empty token is saved under "fcmId", and only when the database
                    // object exists; otherwise the stored value is left as it was.
                    if (App.DB != null && newToken != null && newToken.length() > 0) {
                        App.DB.setPrefStr("fcmId", newToken);
                    }

                    callback.onTokenResult(newToken);
                }
            });
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        final Context context = getContext();
        Log.d(TAG, "onMessageReceived()" +
            "\nFrom:" + remoteMessage.getFrom() +
            "\nData:" + remoteMessage.getData()
        );

        // Only the data payload is processed; the sender is used just for logging.
        processFCMMessage(context, remoteMessage.getData());
    }

    /**
     * Copies only String values; entries of any other type, and null values, are dropped rather
     * than converted.
     */
    private static Map<String, String> bundleToStringMap(Bundle bundle) {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null && value instanceof String) {
                map.put(key, (String) value);
            }
        }
    
        return map;
    }
    
    /**
     * Inverse of bundleToStringMap, used when the map data must travel as Intent extras; every
     * value is stored as a String.
     */
    public static Bundle buildBundleFromMap(Map<String, String> map) {
        Bundle bundle = new Bundle();

        for (String key : map.keySet()) {
            bundle.putString(key, map.get(key));
        }
        
        return bundle;
    }
    
    /**
     * Recognition depends only on the action key being present, whatever its value.
     */
    public static boolean isFCMMessage(Map<String, String> data) {
        if (data == null) {
            return false;
        }
        
        // TODO: More checks if another app can send the same name/value pairs?
        return data.containsKey(MESSAGE_DATA_ACTION);
    }

    public static boolean isFCMMessage(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        
        // TODO: More checks if another app can send the same name/value pairs?
        return bundle.containsKey(MESSAGE_DATA_ACTION);
    }

    /**
     * Compares the action value case-insensitively, so "action.startwifisync" also matches; a
     * missing key or null value gives false.
     */
    private static boolean isFCMMessage(Bundle bundle, String action) {
        if (bundle == null) {
            return false;
        }

        if (bundle.containsKey(MESSAGE_DATA_ACTION)) {
            String tempString = bundle.getString(MESSAGE_DATA_ACTION);
            if (tempString != null && tempString.equalsIgnoreCase(action)) {
                return true;
            }
        }
        
        return false;
    }
    
    public static boolean isFCMMessageStartWifiSync(Bundle bundle) {
        return isFCMMessage(bundle, ACTION_START_WIFI_SYNC);
    }

    public static boolean isFCMMessageStartUSBPacketSync(Bundle bundle) {
        return isFCMMessage(bundle, ACTION_START_USBPACKET_SYNC);
    }

    public static void processFCMMessage(Context context, Bundle bundle) {
        // Non-String extras are discarded by the conversion, so they never reach processing.
        processFCMMessage(context, bundleToStringMap(bundle));
    }
    
    /**
     * Checks run in order (message shape, FCM supported, FCM enabled, duplicate ID) and each
     * failure returns early with only a log line.
     */
    public static void processFCMMessage(Context context, Map<String, String> data) {
        if (!isFCMMessage(data)) {
            Log.d(TAG, "processFCMMessage() not a FCM message (" + data + ")");
            return;
        }
        
        if (!App.isFCMSupported(context)) {
            Log.d(TAG, "processFCMMessage() FCM not supported");
            return;
        }

        if (!App.isFCMEnabled(context)) {
            Log.d(TAG, "processFCMMessage() FCM not enabled");
            return;
        }

        // For debugging, show all the values
        String string = "";
        // Builds a log line such as "[DPC.FCM.Action=Action.Call], [DPC.FCM.ID=42]", with entries
        // in the map's iteration order.
        for (String key : data.keySet()) {
            if (string.length() > 0) {
                string += ", ";
            }
            string += "[" + key + "=" + data.get(key) + "]";
        }
        Log.d(TAG, "Values: " + string);

        // Each field stays null when its key is absent, and handlers receive it as null.
        String action = null;
        if (data.containsKey(MESSAGE_DATA_ACTION)) {
            action = data.get(MESSAGE_DATA_ACTION);
        }

        String name = null;
        if (data.containsKey(MESSAGE_DATA_NAME)) {
            name = data.get(MESSAGE_DATA_NAME);
        }

        String phone = null;
        if (data.containsKey(MESSAGE_DATA_PHONE)) {
            phone = data.get(MESSAGE_DATA_PHONE);
        }

        String message = null;
        if (data.containsKey(MESSAGE_DATA_MESSAGE)) {
            message = data.get(MESSAGE_DATA_MESSAGE);
        }

        String id = null;
        if (data.containsKey(MESSAGE_DATA_ID)) {
            id = data.get(MESSAGE_DATA_ID);
        }

        String ipAddress = null;
        if (data.containsKey(MESSAGE_DATA_IPADDRESS)) {
            ipAddress = data.get(MESSAGE_DATA_IPADDRESS);
        }

        // Make sure it isn't a recent message
        if (isRecentFCMID(context, id)) {
            Log.d(TAG, "processFCMMessage() Ignoring message, ID is recent (" + id + ")");
            return; // ID was recent, ignore
        }

        // Add to our recent message list so we don't have the same ID again
        addToRecentFCMIDList(context, id);
        
        // The activity is started before dispatch for every action except the two sync actions,
        // including unknown actions; launchFCMActivity applies its own checks and may still start
        // nothing.
        if (!FCMActivity.IsRunning) {
            if (
                (!action.equalsIgnoreCase(ACTION_START_WIFI_SYNC)) && // Sync actions don't need an activity
                (!action.equalsIgnoreCase(ACTION_START_USBPACKET_SYNC))) {
                // Start the activity before we process the action
                launchFCMActivity(context);
            }
        }

        if (Utility.isNullOrWhiteSpace(action)) {
            return;
        }
        
        // Matching is case-insensitive; an action matching none of the four constants is ignored.
        if (action.equalsIgnoreCase(ACTION_CALL)) {
            onFCMCall(context, id, name, phone);
        } else if (action.equalsIgnoreCase(ACTION_TEXT_MESSAGE)) {
            onFCMTextMessage(context, id, name, phone, message);
        } else if (action.equalsIgnoreCase(ACTION_START_WIFI_SYNC)) {
            onFCMStartWifiSync(context, ipAddress);
        } else if (action.equalsIgnoreCase(ACTION_START_USBPACKET_SYNC)) {
            onFCMStartUSBPacketSync(context, ipAddress);
        }
    }

    /**
     * The name and ID are logged only; the phone number is passed to DejaLink.callNumber
     * unchecked, even if it is null.
     */
    private static void onFCMCall(Context context, String id, String name, String phoneNumber) {
        Log.d(TAG, "onFCMCall(" + id + ", " + name + ")");

        DejaLink.callNumber(context, phoneNumber);
    }

    /**
     * Only logs the request; the name, phone and message text are not used.
     */
    private static void onFCMTextMessage(Context context, String id, String name, String phone, String message) {
        Log.d(TAG, "onFCMTextMessage(" + id + ", " + name + ")");

        // TODO: How do we send a text message?
    }

    /**
     * The sync itself starts before the visible activity is told, so the status update is skipped
     * but the sync still runs when no DejaLink screen is in front.
     */
    private static void onFCMStartWifiSync(Context context, String ipAddress) {
        Log.d(TAG, "onFCMStartWifiSync(" + ipAddress + ")");

        // Start sync
        if (App.getPrefLong("syncType") == 7L) {
            WifiSync.startPCBluetoothSyncThread(null);
        } else {
            WifiSync.sendBroadcastSync(context);
        }

        // Set our status message
        Activity activity = App.getCurrentActivity();
        // Only a DejaLink activity in the foreground gets the status callback; any other current
        // activity is left alone.
        if (activity != null && activity instanceof DejaLink) {
            DejaLink dejaLink = (DejaLink)activity;
            dejaLink.onFCMStartWifiSync();
        }
    }

    private static void onFCMStartUSBPacketSync(Context context, String ipAddress) {
        Log.d(TAG, "onFCMStartUSBPacketSync(" + ipAddress + ")");

        // Start sync
        if (App.getPrefLong("syncType") == 10L) {
            USBPacketSyncService.startSync(context, "onFCMStartUSBPacketSync()");

            // Set our status message
            Activity activity = App.getCurrentActivity();
            if (activity != null && activity instanceof DejaLink) {
                DejaLink dejaLink = (DejaLink)activity;
                dejaLink.onFCMStartUSBPacketSync();
            }
        }
    }

    /**
     * Returns true when the enable or disable steps complete, and false when FCM is unsupported or
     * any step throws.
     */
    public static boolean enableFCM(Context context, boolean enable) {
        if (!App.isFCMSupported(context)) {
            return false;
        }

        try {
            Log.d(TAG, "enableFCM(" + enable + ")");
            if (enable) {
                // Enable FCM 
                if (!FirebaseMessaging.getInstance().isAutoInitEnabled()) {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                }

                // NotificationChannel exists only from Android O, so older versions skip channel
                // creation.
                if (App.GetSdkVersion() >= Build.VERSION_CODES.O) {
                    createNotificationChannel(context);
                }
            } else {
                // Disable FCM
                FirebaseMessaging.getInstance().setAutoInitEnabled(false);

                // Remove token so we no longer get messages
                FirebaseMessaging.getInstance().deleteToken();
            }
            
            return true;
        } catch(Exception e) {
            Log.e(TAG, "enableFCM(" + enable + ")", e);
            return false;
        }
    }
    
    /**
     * These overrides add logging only and then defer to the base service behaviour.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection connection, int flags) {
        Log.d(TAG, "bindService()");
        return super.bindService(service, connection, flags);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    private void launchFCMActivity() {
        launchFCMActivity(getContext());
    }
    
    /**
     * Starting is skipped when FCM is unsupported or useFCMActivity says no; with a null bundle,
     * only the call-method and permission checks apply.
     */
    private static void launchFCMActivity(Context context) {
        if (!App.isFCMSupported(context)) {
            return;
        }

        if (!useFCMActivity(context, null)) {
            return;
        }
        
        Log.d(TAG, "launchFCMActivity()");

        // Start FCMActivity
        Intent newIntent = new Intent(context, FCMActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context here is usually the service, and
        // Android requires it to start an activity from a non-activity context.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }

    /**
     * Returns true if we are supposed to use FCMActivity. If it returns true, don't
     * stop the activity so it can process the message.
     * @param context Context object
     * @param bundle Message data, may be null
     * @return Returns true if we are supposed to use FCMActivity. If it returns true, 
     * don't stop the activity so it can process the message.
     */
    public static boolean useFCMActivity(Context context, Bundle bundle) {
        // For example, with callMethod 0, CALL_PHONE granted and a bundle whose action is
        // Action.Call, the result is true; the same bundle with callMethod 1 gives false.
        if (!App.isFCMSupported(context)) {
            return false;
        }

        if (bundle != null) {
            // These messages don't need an activity
            if (isFCMMessageStartWifiSync(bundle) ||
                isFCMMessageStartUSBPacketSync(bundle))  {
                return false;
            }
        }
        
        // Only used with the default call method and when we have CALL_PHONE permission
        if (App.getPrefLong(context, "callMethod") != 0L ||
            !App.hasPermission(context, Manifest.permission.CALL_PHONE)) {
            return false;
        }

        return true;
    }
    
    /**
     * The stored list is a semicolon-separated string under the local setting "lastFCMIds"; a
     * blank ID or an empty list gives false.
     */
    private static boolean isRecentFCMID(Context context, String id) {
        if (Utility.isNullOrWhiteSpace(id)) {
            return false;
        }
        
        String recentList = App.getLocalSetting(context, "lastFCMIds", null);
        if (Utility.isNullOrWhiteSpace(recentList)) {
            return false;
        }
        
        return CL_Tables.isOnList(recentList, id);
    }
    
    /**
     * Blank IDs are not stored, which matches isRecentFCMID never matching them.
     */
    private static void addToRecentFCMIDList(Context context, String id) {
        if (Utility.isNullOrWhiteSpace(id)) {
            return;
        }
        
        String recentList = App.getLocalSetting(context, "lastFCMIds", null);
        if (recentList == null) {
            recentList = "";
        }
        Log.d(TAG, "addToRecentFCMIDList [START]: " + recentList);

        // Add the id to the list
        ArrayList<String> arrayList = CL_Tables.listToArrayList(recentList, ";");
        if (arrayList == null) {
            arrayList = new ArrayList<String>();
        }

        // Appending without a duplicate check is fine, because processFCMMessage only calls this
        // after isRecentFCMID returned false.
        arrayList.add(id);

        // Only keep 5 ids
        while(arrayList.size() > 5) {
            arrayList.remove(0);    
        }

        // Move arrayList to our recentList string
        recentList = CL_Tables.arrayToList(arrayList, ";");

        App.setLocalSetting(context, "lastFCMIds", recentList);

        Log.d(TAG, "addToRecentFCMIDList [END]: " + recentList);
    }

    /**
     * cancelAll removes every notification this app has posted, not only FCM ones; errors are
     * logged and swallowed.
     */
    public static void removeFCMNotifications(Context context) {
        try {
            Log.d(TAG, "removeFCMNotifications()");
            NotificationManagerCompat.from(context).cancelAll();
        } catch (Exception e) {
            Log.e(TAG, "removeFCMNotifications()", e);
        }
    }
    
    /**
     * Returns true if we have a notification posted for FCM
     * @param context Context object
     * @return Returns true if we have a notification posted for FCM
     */
    public static boolean isFCMNotification(Context context) {
        boolean ret = false;
        
        // getActiveNotifications is available only from API 23, so older versions always report
        // false.
        if (App.GetSdkVersion() >= Build.VERSION_CODES.M) {
            ret = isFCMNotification23(context);
        }
        
        return ret;
    }

    /**
     * Scans all of this app's active notifications and reports true if any carries the tag
     * "FirebaseMessagingHelper", compared case-insensitively; any exception leaves the result
     * false.
     */
    public static boolean isFCMNotification23(Context context) {
        Log.d(TAG, "isFCMNotification23()");

        boolean ret = false;
        try {
            NotificationManager notificationManager;
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

            if (activeNotifications != null && activeNotifications.length > 0) {
                // There are active notifications

                Log.d(TAG, "Found " + activeNotifications.length + " notifications");
                for (int i = 0; i < activeNotifications.length; i++) {
                    StatusBarNotification sbn = activeNotifications[i];
                    if (activeNotifications != null) {
                        Log.d(TAG, "Notification[" + i + "] Tag=" + sbn.getTag() + ", " + sbn.toString());

                        String tag = sbn.getTag();
                        // The loop does not stop at the first match, so every notification is
                        // still logged.
                        if (tag != null && tag.equalsIgnoreCase("FirebaseMessagingHelper")) {
                            // This is a FCM notification
                            ret = true;
                        }
                    }
                }
            } else {
                Log.d(TAG, "No notifications found");
            }
        } catch (Exception e) {
            Log.e(TAG, "isFCMNotification23()", e);
        }

        Log.d(TAG, "isFCMNotification23() returning " + ret);
        
        return ret;
    }    
    
    /**
     * The service is itself a Context, which is what the instance launchFCMActivity overload
     * passes on.
     */
    private Context getContext() {
        return this;
    }
}
