package com.zaldanix.clusbsync.helpers;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.GenericBroadcastReceiver;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.history.HistoryListActivity;
import com.zaldanix.clusbsync.sync.CallInfoSyncService;
import com.zaldanix.clusbsync.sync.SmsMmsSyncService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class DejaHelper
{
    private static final String ACTION_OUTGOING_CALL_START  = "com.zaldanix.clusbsync.action.OUTGOING_CALL_START";
    private static final String ACTION_INCOMMING_CALL_START = "com.zaldanix.clusbsync.action.INCOMMING_CALL_START";
    private static final String ACTION_SMS_RECEIVED         = "com.zaldanix.clusbsync.action.SMS_RECEIVED";
    private static final String ACTION_SMS_HISTORY_DATA     = "com.zaldanix.clusbsync.action.SMS_HISTORY_DATA";
    private static final String ACTION_PERMISSION_INFO      = "com.zaldanix.clusbsync.action.PERMISSION_INFO";
    private static final String ACTION_CALL_LOG             = "com.zaldanix.clusbsync.action.CALL_LOG";
    private static final String ACTION_CALL_END             = "com.zaldanix.clusbsync.action.CALL_END";
    private static final String EXTRA_PARAM1                = "com.zaldanix.clusbsync.extra.PARAM1";
    private static final String EXTRA_PARAM2                = "com.zaldanix.clusbsync.extra.PARAM2";

    private static final String ACTION_SCAN_SMS_FOR_HISTORY = "com.zaldanix.dejahelper.action.SCAN_SMS_FOR_HISTORY";
    private static final String ACTION_SCAN_CALL_LOG        = "com.zaldanix.dejahelper.action.SCAN_CALL_LOG";
    private static final String ACTION_UPDATE_SETTINGS      = "com.zaldanix.dejahelper.action.UPDATE_SETTINGS";
    public static final String EXTRA_PARAM_TIME             = "com.zaldanix.dejahelper.extra.TIME";
    private static final String EXTRA_PARAM_TIME2           = "com.zaldanix.dejahelper.extra.TIME2";
    private static final String EXTRA_PARAM_MANUAL          = "com.zaldanix.dejahelper.extra.MANUAL";
    private static final String EXTRA_PARAM_DURATION_SECONDS= "com.zaldanix.dejahelper.extra.DURATION";
    private static final String EXTRA_PARAM_INCOMING        = "com.zaldanix.dejahelper.extra.INCOMING";
    private static final String EXTRA_PARAM_OUTGOING        = "com.zaldanix.dejahelper.extra.OUTGOING";
    private static final String EXTRA_PARAM_CALL_NOTIFICATIONS = "com.zaldanix.dejahelper.extra.CALL_NOTIFICATIONS";
    private static final String PREF_KEY_DEJAHELPER_PERMISSIONS = "dejaHelperPermissions";
    private static final String EXTRA_PARAM_PERMISSIONS     = "com.zaldanix.dejahelper.extra.PERMISSIONS";
    private static final String EXTRA_PARAM_LOGGING         = "com.zaldanix.dejahelper.extra.LOGGING";
    private static final String EXTRA_PARAM_COUNT           = "com.zaldanix.dejahelper.extra.COUNT";
    public static final String EXTRA_PARAM_CALL_FINISHED    = "com.zaldanix.dejahelper.extra.CALL_FINISHED";
    public static final String EXTRA_PARAM_SYNC_CALL_LOG    = "com.zaldanix.dejahelper.extra.SYNC_CALL_LOG";

    
    /** The minimum interval in milliseconds to wait between SMS/MMS syncs */
    private static final long MIN_SMS_SYNC_INTERVAL = (1 * 60 * 1000); // 1 minute in milliseconds
    /** Local var to keep track of when we can send our intent again */
    public static long m_lNextSMSSync = 0;
    
    /** The minimum interval in milliseconds to wait between call log syncs */
    private static final long MIN_CALL_LOG_SYNC_INTERVAL = (1 * 60 * 1000); // 1 minute in milliseconds
    /** Local var to keep track of when we can send our intent again */
    public static long m_lNextCallLogSync = 0;

    private static String PackageName = "com.zaldanix.dejahelper";
    private static String ClassName = "com.zaldanix.dejahelper.MainActivity";

    private static View m_viewCallerID						= null;

    private Context m_context;
    
    private static final String TAG = "DejaHelper";
    
    /**
     * Constructor, save reference to our context
     * @param context Context to use
     */
    public DejaHelper(Context context)
    {
        m_context = context;
    }
    
    /**
     * Get the activities context
     * @return The context to use
     */
    private Context getContext()
    {
        return m_context;
    }

    /** Return true if this version of ZaldaNix supports DejaHelper */
    public static boolean isSupported()
    {
    	return true;
    }
    
    /**
     * We use DejaHelper now for all API SDK version
     * @return true if we use dejahelper
     */
    public static boolean useDejaHelper()
    {
    	if(isSupported())
    		return true;
    	return false;
    }

    /**
     * Get the correct package name for getting information about installed DejaHelper apps
     * @return The version of DejaHelper package name to use for getting version info
     */
    private static String getPackageNameForDejaHelper()
    {
    	return "com.zaldanix.dejahelper";
    }

    /**
     * Check if DejaHelper is installed
     * @param context Context to use for getting package manager
     * @return Flag indicating if DejaHelper is installed
     */
    public static boolean isInstalled(Context context)
	{
    	try
    	{
	    	PackageManager pm = context.getPackageManager();
	    	
	    	PackageInfo info = pm.getPackageInfo(getPackageNameForDejaHelper(), 0);
	    	if(info != null)
	    		return true;
    	}
    	catch (Exception e)
    	{
    	}

    	return false;
	}
    
    /**
     * Prompt user to see if they want to read the DejaHelper setup guide
     */
    public static void showSetupGuidePrompt(final Context context)
    {
    	Log.d(TAG, "openSetupGuidePrompt()");

    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.dejahelper_required);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
		{				
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				openSetupGuide(context);
			}
		});

		builder.setNegativeButton(R.string.No, null);
		builder.show();
	}

    
    /**
     * Open the setup guide in a web browser
     * @param context Context to use
     */
    public static void openSetupGuide(Context context)
	{
    	Log.d(TAG, "openSetupGuide()");
    	Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.helperapp.example/setup-guide.html"));
    	context.startActivity(marketIntent);
	}

    private static void sendIntent(Context context, Intent intent)
    {
        try
        {
            Log.logIntent(intent, "DejaHelper.sendIntent()");
            context.startActivity(intent);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "sendIntent()", ex);
        }
    }
    
    /**
     * Send a intent to DejaHelper to update settings
     * @param context Context to use
     */
    public static void sendUpdateSettings(Context context)
    {
        if (useDejaHelper() == false)
            return;
    	
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PackageName, ClassName));
        intent.setAction(ACTION_UPDATE_SETTINGS);
        boolean bEnabled;
        
        ArrayList<String> arrayPermissions = new ArrayList<String>();
        bEnabled  = App.getPrefBool("callerID");
        if (bEnabled == true)
        {
            arrayPermissions.add("android.permission.READ_PHONE_STATE");
            arrayPermissions.add("android.permission.READ_CALL_LOG");
        }
        
        bEnabled  = App.getPrefBool("addUnknownContacts");
        if (bEnabled == true)
        {
            arrayPermissions.add("android.permission.READ_PHONE_STATE");
            arrayPermissions.add("android.permission.PROCESS_OUTGOING_CALLS");
            arrayPermissions.add("android.permission.READ_CALL_LOG");
        }
        
        long    lAddCallJournals  = App.getPrefLong("addCallJournals");
        if (lAddCallJournals != 0)
        {
            arrayPermissions.add("android.permission.READ_PHONE_STATE");
            arrayPermissions.add("android.permission.PROCESS_OUTGOING_CALLS");
            arrayPermissions.add("android.permission.READ_CALL_LOG");
        }

        long nCollectSMS = App.getPrefLong("collectSMS");
        if (nCollectSMS != 0)
        {
            arrayPermissions.add("android.permission.READ_SMS");
            arrayPermissions.add("android.permission.READ_PHONE_STATE");
        }
        
        bEnabled  = App.getPrefBool("useCallLog");
        if (bEnabled == true)
        {
            arrayPermissions.add("android.permission.READ_CALL_LOG");
        }

        ArrayList<String> arrayActualPermissions = new ArrayList<String>();
        for (int i = 0, nSize = arrayPermissions.size(); i < nSize; i++)
        {
            if (arrayActualPermissions.contains(arrayPermissions.get(i)) == false)
                arrayActualPermissions.add(arrayPermissions.get(i));
        }        
        String[] strPermissions = new String[arrayActualPermissions.size()];
        strPermissions = arrayActualPermissions.toArray(strPermissions);
        intent.putExtra(EXTRA_PARAM_PERMISSIONS, strPermissions);

        bEnabled = true;
        if (lAddCallJournals == 0 && App.getPrefBool("addUnknownContacts") == false)
            bEnabled = false;
        intent.putExtra(EXTRA_PARAM_CALL_NOTIFICATIONS, bEnabled);
        
        intent.putExtra(EXTRA_PARAM_SYNC_CALL_LOG, App.getPrefBool("useCallLog"));
        
        sendIntent(context, intent);
    }    
    
    /**
     * Send a intent to DejaHelper to scan SMS/MMS since the last sync
     * @param context
     */
    public static void sendScanSMSForHistories(Context context)
    {
        sendScanSMSForHistories(context, false);
    }
    
    /**
     * Send a intent to DejaHelper to scan SMS/MMS since the last sync
     * @param context
     * @param bManual
     */
    public static void sendScanSMSForHistories(Context context, boolean bManual)
    {
        if(!useDejaHelper())
        {
            SmsMmsSyncService.startSync(context, null, null);
        	return;
        }
        
        // Get the last time SMS/MMS was synced
        long lLastSMSSync = App.getPrefLong(context, "lastSMSSync");
        
        if (m_lNextSMSSync == 0 && lLastSMSSync > 0)
        {
            m_lNextSMSSync = lLastSMSSync + MIN_SMS_SYNC_INTERVAL;
        }

        // Make sure this does not get called more often than what we want
        if (System.currentTimeMillis() <= m_lNextSMSSync && bManual == false)
            return;
        m_lNextSMSSync = System.currentTimeMillis() + MIN_SMS_SYNC_INTERVAL; // Logic to know when we can call this again
        
        Log.d(TAG, "sendScanSMSForHistories(" + lLastSMSSync + ")");
        
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PackageName, ClassName));
        
        intent.setAction(ACTION_SCAN_SMS_FOR_HISTORY);
        intent.putExtra(EXTRA_PARAM_TIME, lLastSMSSync);
        
        // Follow-up scans are started without an activity transition animation
        if(lLastSMSSync != 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        // Is this for a manual sync from the user?
        if (bManual == true)
            intent.putExtra(EXTRA_PARAM_MANUAL, true);
        
        // We can also tell DejaHelper to take SMS/MMS from date range
        if (App.getPrefBool("historyCombineSmsByDate") == true && lLastSMSSync != 0)
        {
            // Lets grab the date, clear time portion, then request DejaHelper to only retrieve SMS with start date range to end of day of last sync
            Calendar calNow = Calendar.getInstance();
            calNow.setTimeInMillis(lLastSMSSync);
            
            // Clear the time
            calNow.set(Calendar.HOUR_OF_DAY, 0);   //-- Calendar uses 24 hr clock
            calNow.set(Calendar.MINUTE,0);
            calNow.set(Calendar.SECOND, 0);
            calNow.set(Calendar.MILLISECOND, 0);            
            
            // Store start of day in intent
            intent.putExtra(EXTRA_PARAM_TIME2, calNow.getTimeInMillis());
        }
                
        if (m_lNextSMSSync == 0)
            m_lNextSMSSync = System.currentTimeMillis() + MIN_SMS_SYNC_INTERVAL;
        
        sendIntent(context, intent);
    }
    
    /**
     * Call this to allow sendScanSMSForHistories() to be called right away if it has been called recently.
     */
    public static void clearNextSMSSyncTime()
    {
        m_lNextSMSSync = 0;
        if(useDejaHelper())
        {
            App.setPrefLong("lastSMSSync", 0); // Clear the last sync time stored, this way we get all history in DejaHelper
            if(App.DB != null)
                App.DB.checkCommitPrefs(true);
        }

    }
    
    /**
     * Send a intent to DejaHelper to scan the call log since the last sync
     * @param context
     */
    public static void sendScanCallLog(Context context)
    {
        sendScanCallLog(context, false);
    }
    
    /**
     * Send a intent to DejaHelper to scan the call log since the last sync
     * @param context
     * @param bManual
     */
    public static void sendScanCallLog(Context context, boolean bManual)
    {
    	if(useDejaHelper() == false)
    	{
    		Log.d(TAG, "sendScanCallLog() failed, DejaHelper not installed");
    		return;
    	}

        // Get the last time the call log was synced
        long lLastCallLogSync = App.getPrefLong(context, "lastCallLogSync");
        
        if (m_lNextCallLogSync == 0 && lLastCallLogSync > 0)
        {
            m_lNextCallLogSync = lLastCallLogSync + MIN_CALL_LOG_SYNC_INTERVAL;
        }

        // Make sure this does not get called more often than what we want
        if (lLastCallLogSync != 0 && System.currentTimeMillis() <= m_lNextCallLogSync && bManual == false)
            return;
        m_lNextCallLogSync = System.currentTimeMillis() + MIN_CALL_LOG_SYNC_INTERVAL; // Logic to know when we can call this again
        
        Log.d(TAG, "sendScanCallLog(" + lLastCallLogSync + ")");

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PackageName, ClassName));        
        intent.setAction(ACTION_SCAN_CALL_LOG);
        intent.putExtra(EXTRA_PARAM_TIME, lLastCallLogSync);
        
        // Is this for a manual sync from the user?
        if (bManual == true)
            intent.putExtra(EXTRA_PARAM_MANUAL, true);
                
        sendIntent(context, intent);
    }    

	public void onHandleIntent(Intent intent)
    {
		if (intent == null)
			return;
		
		App.initialize(getContext());
		
		Log.logIntent(intent, "DejaHelper.onHandleIntent()");

	    final String action = intent.getAction();
        if (ACTION_SMS_HISTORY_DATA.equals(action))
        {
            onSMSHistoryData(intent);
        }
        else if (ACTION_INCOMMING_CALL_START.equals(action))
        {
        	onIncommingCallStart(intent);
        }
        else if (ACTION_OUTGOING_CALL_START.equals(action))
        {
        	onOutgoingCallStart(intent);
        }
        else if (ACTION_CALL_END.equals(action))
        {
        	onCallEnd(intent);
        }
        else if (ACTION_SMS_RECEIVED.equals(action))
        {
            final String param1 = intent.getStringExtra(EXTRA_PARAM1);
            final String param2 = intent.getStringExtra(EXTRA_PARAM2);
            onSMSReceived(param1, param2);
        }
        else if (ACTION_PERMISSION_INFO.equals(action))
        {
        	onPermissionInfo(intent);
        }
        else if (ACTION_CALL_LOG.equals(action))
        {
            onCallLogData(intent);
        }
        
	}

    /**
     * Handle a received SMS notification from DejaHelper (only logged).
     */
    private void onSMSReceived(String param1, String param2)
    {
        Log.d(TAG, "onSMSReceived()");
    }

    /**
     * Save the SMS/MMS history database sent by DejaHelper and start the SMS/MMS sync with it.
     */
    private void onSMSHistoryData(Intent intent)
    {
        Log.d(TAG, "onSMSHistoryData()");
        
        try
        {
            if(intent != null)
            {
                Bundle bundle = intent.getExtras();
                Object extra = bundle.get(Intent.EXTRA_STREAM);
                Uri uri = (Uri)extra;

                if(uri != null)
                {
                    // Use the content resolver to open the file as an stream
                    ContentResolver resolver = getContext().getContentResolver();
                    InputStream is = resolver.openInputStream(uri);
                    if(is != null)
                    {
                        String strFile = getContext().getDatabasePath("dejahelper.db").getPath();
                        
                        if(Utility.streamToFile(strFile, is) == true)
                        {
                            String strAddress = null;
                            if(intent.hasExtra(Intent.EXTRA_PHONE_NUMBER) == true)
                                strAddress = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                            
                            if(intent.hasExtra(EXTRA_PARAM_TIME) == true)
                            {
                                if(intent.getLongExtra(EXTRA_PARAM_TIME, 0) == 0)
                                {
                                    // This sync was before sms/mms was created (or cleared), reset sync time to 0 so we sync all again
                                    App.setPrefLong(getContext(), "lastSMSSync", 0);
                                }
                            }
                            
                            SmsMmsSyncService.startSync(getContext(), strAddress, strFile);
                        }
                        else
                        {
                            Log.d(TAG, "onSMSHistoryData(), failed to save stream to file");                            
                        }
                    }
                    else
                    {
                        Log.d(TAG, "onSMSHistoryData(), invalid stream");
                    }
                }
                else
                {
                    Log.d(TAG, "onSMSHistoryData(), invalid uri");
                }
            }
            else
            {
                Log.d(TAG, "onSMSHistoryData() invalid intent");
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onSMSHistoryData()", ex);
        }
    }

	private void onIncommingCallStart(Intent intent) 
	{
		Log.d(TAG, "onIncommingCallStart()");
		Context context=getContext();
		String phoneNumber=null;

		if(intent != null && intent.hasExtra(Intent.EXTRA_PHONE_NUMBER) == true)
			phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			
		if(phoneNumber == null || phoneNumber.length() == 0)
		{
			Log.d(TAG, "onIncommingCallStart() Has blank phone number, ignoring");
			return;
		}
			
		App.setLocalSetting(context, "lastIncommingCall", phoneNumber);

		if(m_viewCallerID != null)
		{
			GenericBroadcastReceiver.removeIncomingCallerInfo(getContext(), m_viewCallerID);
			m_viewCallerID = null;
		}

		if(phoneNumber != null)
			m_viewCallerID = GenericBroadcastReceiver.showIncomingCallerInfoStatic(context, phoneNumber);
	}

	private void onOutgoingCallStart(Intent intent)
	{
		Log.d(TAG, "onOutgoingCallStart()");
		Context context=getContext();

		String phoneNumber=null;

		if(intent != null && intent.hasExtra(Intent.EXTRA_PHONE_NUMBER) == true)
			phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		
		App.setLocalSetting(context, "lastOutgoingCall", phoneNumber);
	}

	private void onCallEnd(Intent intent) 
	{
		Log.d(TAG, "onCallEnd()");
        Context context=getContext();

		if(m_viewCallerID != null)
		{
			GenericBroadcastReceiver.removeIncomingCallerInfo(getContext(), m_viewCallerID);
			m_viewCallerID = null;
		}

        String lastIncommingNumber = App.getLocalSetting(context, "lastIncommingCall", null);
        String lastOutgoingNumber = App.getLocalSetting(context, "lastOutgoingCall", null);
        
        long _time =intent.getLongExtra(EXTRA_PARAM_TIME, 0);
        int duration = intent.getIntExtra(EXTRA_PARAM_DURATION_SECONDS, 0);
        boolean isIncoming = intent.getBooleanExtra(EXTRA_PARAM_INCOMING ,false);
        boolean isOutgoing = intent.getBooleanExtra(EXTRA_PARAM_OUTGOING ,false);
        
        boolean bCheckIntent = Utility.isNullOrWhiteSpace(lastOutgoingNumber) && Utility.isNullOrWhiteSpace(lastIncommingNumber);
        
        // Android 10 and over always use the number in the intent
        if(App.GetSdkVersion() >= 29)
        	bCheckIntent = true;
        
        //#region Check intent
        if (bCheckIntent == true)
        {
        	Log.d(TAG, "onCallEnd() No phone number stored in settings, using value from DejaHelper");
        	
            String callNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    		if(callNumber != null && callNumber.length() > 0)
    		{
    			if(isIncoming == true)
    			{
    				Log.d(TAG, "onCallEnd() Using number from intent as incoming number: " + callNumber);
    				lastIncommingNumber = callNumber;
    			}
    			else if(isOutgoing == true)
    			{
    				Log.d(TAG, "onCallEnd() Using number from intent as outgoing number: " + callNumber);
        			lastOutgoingNumber = callNumber;
    			}
    		}
    		else
    		{
    			Log.d(TAG, "onCallEnd() No phone number in data from DejaHelper");    			
    		}
        }
        //#endregion Check intent        
        
        if (lastOutgoingNumber != null && lastOutgoingNumber.length() > 0)
        {
            Log.d(TAG, "onOutgoingCallCompleted() " + lastOutgoingNumber);
            
            App.setLocalSetting(context, "lastOutgoingCall", "");  
            DejaLink.onOutgoingCallCompleted(context, lastOutgoingNumber, _time, duration);
        }
        else if (lastIncommingNumber != null && lastIncommingNumber.length() > 0)
        {
            Log.d(TAG, "onIncomingCallCompleted() " + lastIncommingNumber);
            
            App.setLocalSetting(context, "lastIncommingCall", "");
            DejaLink.onIncomingCallCompleted(context, lastIncommingNumber, _time, duration);
        }
        else
        	Log.d(TAG, "onCallEnd() No phone number provided");
		
	}
	
	private void onPermissionInfo(Intent intent)
	{
	    if(intent != null && intent.hasExtra(EXTRA_PARAM_PERMISSIONS) == true)
        {
            String[] strPermissions = intent.getStringArrayExtra(EXTRA_PARAM_PERMISSIONS);
            
            StringBuilder sb = new StringBuilder(";");
            for(String str : strPermissions)
            {
                sb.append(str);
                sb.append(";");
            }
            App.setLocalSetting(getContext(), PREF_KEY_DEJAHELPER_PERMISSIONS, sb.toString());
        }
	}
	
	private void onCallLogData(Intent intent)
	{
        Log.d(TAG, "onCallLogData()");

        try
        {
            if(intent != null)
            {
                Bundle bundle = intent.getExtras();
                
                boolean bCallFinished = intent.getBooleanExtra(EXTRA_PARAM_CALL_FINISHED, false);
                
                Object extra = bundle.get(Intent.EXTRA_STREAM);
                Uri uri = (Uri)extra;

                if(uri != null)
                {
                    // Use the content resolver to open the file as an stream
                    ContentResolver resolver = getContext().getContentResolver();
                    InputStream is = resolver.openInputStream(uri);
                    if(is != null)
                    {
                        String strFile = getContext().getDatabasePath("dejahelper.db").getPath();
                        
                        if(Utility.streamToFile(strFile, is) == true)
                        {
                            CallInfoSyncService.startSync(getContext(), null, strFile);
                        }
                        else
                        {
                            Log.d(TAG, "onCallLogData(), failed to save stream to file");                            
                        }
                    }
                    else
                    {
                        Log.d(TAG, "onCallLogData(), invalid stream");
                    }
                    
                    if(bCallFinished)
                    {
                        // Open the history view showing calls only
                        Intent intentStart = new Intent(getContext(), HistoryListActivity.class); 
                        intentStart.putExtra("extraCallsOnly", true);
                        getContext().startActivity(intentStart);
                    }
                }
                else
                {
                    Log.d(TAG, "onCallLogData(), invalid uri");
                }
            }
            else
            {
                Log.d(TAG, "onCallLogData() invalid intent");
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onCallLogData()", ex);
        }
	}

    /**
     * Check if DejaHelper has been granted the given permission.
     * @param context Context to use to get package manager
     * @param strPermission Permission to check
     * @return Return flag indicating if the permission is granted
     */
    public static boolean hasPermission(Context context, String strPermission)
    {
        if (App.GetSdkVersion() >= 16)
            return hasPermission16(context, strPermission);

        return true;
    }   
    
    /**
     * Check if DejaHelper has requested and been granted the given permission.
     * @param context Context to use to get package manager
     * @param strPermission Permission to check
     * @return Return flag indicating if the permission is granted
     */
    private static boolean hasPermission16(Context context, String strPermission)
    {
        if (context == null)
            return false;
        
        if (strPermission == null || strPermission.length() == 0)
            return true; // No permission needed
               
        if (useDejaHelper() == false)
        {
            return App.hasPermission(context, strPermission);
        }
        
        try 
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageNameForDejaHelper(), PackageManager.GET_PERMISSIONS);
            
            int nPerms = packageInfo.requestedPermissions.length;
            for (int nPerm = 0; nPerm < nPerms; nPerm++)
            {
                if (packageInfo.requestedPermissions[nPerm].equalsIgnoreCase(strPermission)
                        && (packageInfo.requestedPermissionsFlags[nPerm] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                {
                    return true;
                }
            }
        } 
        catch (Exception ex)
        {
            Log.e(TAG, "hasPermission()", ex);
        }
        
        return false;
    }
    
    /**
     * Return flag indicating if DejaHelper has all required permissions granted.
     * @param context Context to use
     * @param aPermissions List of permissions to check for, null or empty means nothing to check
     * @return Return flag indicating of DejaHelper has all requested permissions granted
     */
    public static boolean hasPermissions(Context context, String[] aPermissions)
    {
        if(useDejaHelper() == false)
        {
            return App.hasPermission(context, aPermissions);
        }
        if(aPermissions == null || aPermissions.length == 0)
        {
            // no permissions
            return true;
        }
        
        for(String permission : aPermissions)
        {
            if(hasPermission(context, permission) == false)
                return false;
        }
        return true;
    }

}
