/*
 * Schedules and runs a periodic WorkManager job that starts background syncing.
 * startAutoSyncWorker reads the syncType preference. For cloud sync (8) it enqueues a request at
 * the cloudAutoSyncTime interval, raised to at least 15 minutes; for wifi push sync (3) it
 * enqueues a 15-minute request only while wifiHasChanges is set. Each doWork run reads the same
 * preferences again and then either asks CloudSyncService to start a sync or sends a wifi sync
 * broadcast. The tracked request, its interval and the last run time live in static fields shared
 * by every worker instance and the static methods.
 */
package com.zaldanix.clusbsync.sync;

import android.content.Context;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Periodic background worker that starts a Cloud Sync through CloudSyncService,
 * or sends a wifi sync broadcast when wifi push sync has pending changes.
 */
public class AutoSyncWorker  extends Worker
{
    private static final String TAG = "AutoSyncWorker";
    /**
     * Request last enqueued by startAutoSyncWorker; null means none is tracked, which is what
     * isWorker reports and what cancelAutoSyncWorker needs to find the id to cancel.
     */
    private static PeriodicWorkRequest m_cWorkRequest = null;
    /**
     * Interval in ms of the tracked cloud request, compared against the current setting so a
     * changed cloudAutoSyncTime replaces the request.
     */
    private static long m_lAutoSyncTime = 0;
    /**
     * Start time of the last doWork call that passed the 5-minute throttle; static so it carries
     * across worker instances.
     */
    private static long m_lLastWorkTime = 0;
    /**
     * Held weakly so the worker does not keep the context alive; getContext falls back to the
     * application context once it is cleared.
     */
    private WeakReference<Context> m_cContext = null;

    public AutoSyncWorker(Context context,WorkerParameters params)
    {
        super(context,params);
        m_cContext = new WeakReference<Context>(context);
    }

    /**
     * Get our saved context or the Application Context if that's no longer valid
     */
    private Context getContext()
    {
    	Context cContext = null;
    	
    	cContext = m_cContext.get();
    	if (cContext == null)
    		cContext = this.getApplicationContext(); 
    	
		return cContext;
    }
    
	public Result doWork()
	{	
		long    lTimeNow = System.currentTimeMillis();
		// Runs closer than 300000 ms to the last accepted run fail at once, e.g. a run 120000 ms
		// after it returns failure and leaves m_lLastWorkTime unchanged.
		long 	lMinimumInterval = 300000;
		Result  cResult = null;
		Context cContext = null;
		
		//Prevent sync too frequently
		if (lTimeNow - m_lLastWorkTime < lMinimumInterval)
		{
			Log.d(TAG, "AutoSyncWorker.doWork() Last interval too recent, returning failure: " + (lTimeNow - m_lLastWorkTime) + " ms"); 
			cResult = Result.failure();
			return cResult;
		}
		
		// Recorded before the checks below, so a run that later fails still counts toward the
		// throttle.
		m_lLastWorkTime = lTimeNow;
		
		cContext = getContext();
		if (cContext == null)
		{
			cResult = Result.failure();
			return cResult;
		}
		
		try
		{
			Log.d(TAG, "AutoSyncWorker.doWork()");
			
			// Preferences are read only after the database opens; any other open result fails the
			// run.
			if (App.initialize(cContext) == ClSqlDatabase.OpenDatabaseResult.Success)
			{
				// A missing syncType defaults to 8, so cloud sync is the default path.
				long syncType = App.getPrefLong(cContext,"syncType",8);

	            if (syncType == 8) //Auto sync the cloud
	            {
	            	// A cloudAutoSyncTime of 0 or less means timed autosync is off.
	            	if (App.getPrefLong(cContext,"cloudAutoSyncTime",0) > 0)
	            	{
	            		Log.d(TAG,"AutoSyncWorker.doWork() Starting sync service");
	            		
	            		//The actual work is done in CloudSyncService. 
	            		if (CloudSyncService.Instance != null && CloudSyncService.Instance.isSyncing())
	            		{
	            			// A sync already in progress is not started again.
	            			Log.d(TAG,"AutoSyncWorker.doWork() Already syncing, skipping");	            			
	            		}
	            		else
	            		{
	            			CloudSyncService.startSync(cContext,'A',"AutoSyncWorker.doWork()");
	            			cResult = Result.success();
	            		}
	            	}
	            	else
	            	{
	            		Log.d("AutoSyncWorker","AutoSyncWorker.doWork() Skipping autosync since autosync is disabled");
	        			cResult = Result.failure();	            		
	            	}
	            }
	            else if (syncType == 3) //Setup to sync wifi, but is it setup to push?
	            {
	            	long lLastTimePassed = App.getPrefLong("wifiLastBroadcastSync");
	            	boolean bAllowBroadcast = false;
	            	// The broadcast is allowed only when more than 10000 ms have passed since
	            	// wifiLastBroadcastSync, e.g. 8000 ms since the last one blocks it.
	            	if (System.currentTimeMillis() - lLastTimePassed > 10 * 1000)
        				bAllowBroadcast = true;
	           		
	            	if (bAllowBroadcast == true && App.isWifiPushSync(getContext()) == true && App.getPrefBool("wifiHasChanges") == true)
	            	{
	            		Log.d(TAG, "AutoSyncWorker.doWork() Starting wifi sync");
		        		WifiSync.sendBroadcastSync(getContext());
	            	}            	
	            	else
	            	{            		
	            		if (bAllowBroadcast == false)
	            			Log.d(TAG, "AutoSyncWorker.doWork() Wifi sync broadcast already sent in last 10 seconds"); 
	            		else
	            		{
	            			Log.d(TAG, "AutoSyncWorker.doWork() Wifi has no changes, aborting worker");
	            			cResult = Result.failure();
	            			// With no pending changes the request is cancelled, so
	            			// startAutoSyncWorker must run again to enqueue one once changes
	            			// appear.
	            			cancelAutoSyncWorker(getContext());	            			
	            		}
	            		
	            	}
	            }
	            else //Auto sync not setup
	            {
            		Log.d(TAG, "AutoSyncWorker.doWork() failed, not setup for Cloud sync");
            		cResult = Result.failure();            	            		
	            }
			}
			else
			{
        		Log.d(TAG, "AutoSyncWorker.doWork() failed to initialize database");
				cResult = Result.failure();
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "AutoSyncWorker.doWork() failed",ex); 
			cResult = Result.failure();
		}
		
		Log.d(TAG, "AutoSyncWorker.doWork() returning " + cResult);
		return cResult;
	}
	

    /**
     * We work by periodically starting this worker. It calls the service to do the actual sync.
     */
    public static void startAutoSyncWorker(Context context)
    {
    	// Returns early while any request is tracked, so a new interval or sync type only takes
    	// effect after cancelAutoSyncWorker clears m_cWorkRequest.
    	if (isWorker(context) == true)
    		return;

    	try
    	{
    		Log.d(TAG, "startAutoSyncWorker()");
    		WorkManager cManager = WorkManager.getInstance(context);
    		if (cManager == null)
    			return;
    		
            long syncType = App.getPrefLong(context,"syncType",8);			
			if (syncType == 8) //Cloud sync
			{
	    		long lAutoSyncTime = App.getPrefLong(context,"cloudAutoSyncTime",0);
	    		if (lAutoSyncTime > 0)
	    		{
	    			// WorkManager's minimum periodic interval is 15 minutes, so a setting of
	    			// 600000 ms becomes 900000.
	    			if (lAutoSyncTime < 900000) //15 minutes is the minimum sync time
	    				lAutoSyncTime = 900000;
	    			
		    		if (m_cWorkRequest != null && m_lAutoSyncTime == lAutoSyncTime)
		    		{
		    			Log.d(TAG, "startAutoSyncWorker() skipped, already queued (Last run: " + ClxSimpleDateFormat.formatCL(context, m_lLastWorkTime) + ")");
		    			return;
		    		}
		    		
		    		if (m_cWorkRequest != null)
		    			cancelAutoSyncWorker(context);
		    		
					m_lAutoSyncTime = lAutoSyncTime;
		    		m_cWorkRequest = new PeriodicWorkRequest.Builder(AutoSyncWorker.class,lAutoSyncTime,TimeUnit.MILLISECONDS).build();
		    		// WorkManager tags every request with its worker class name, so this cancels
		    		// all earlier AutoSyncWorker requests, including ones enqueued before the
		    		// process restarted, leaving only the new one.
		    		cManager.cancelAllWorkByTag(AutoSyncWorker.class.getName());
		            cManager.enqueue(m_cWorkRequest);
		            Log.d(TAG, "startAutoSyncWorker() worker queued for cloud (" + lAutoSyncTime + " ms interval)");
	    		}
	    		else
	    		{
	    			Log.d(TAG, "startAutoSyncWorker() skipped, not setup for timed autosync");
	    			return;
	    		}			
			}
			else if (syncType == 3) //If we are setup to do wifi, but are not setup for push, just ignore it
			{
        		if (App.isWifiPushSync(context) == true)
				{
        			if (App.getPrefBool("wifiHasChanges") == true)
        			{
		    			final int MINIMUM_INTERVAL = 15 * 60000; //We only need to check for changes every 15 minutes
        				
			    		// The fixed 15-minute interval is used whatever cloudAutoSyncTime holds,
			    		// and m_lAutoSyncTime is not updated here.
			    		m_cWorkRequest = new PeriodicWorkRequest.Builder(AutoSyncWorker.class,MINIMUM_INTERVAL,TimeUnit.MILLISECONDS).build();			
			    		cManager.cancelAllWorkByTag(AutoSyncWorker.class.getName());
			    		cManager.enqueue(m_cWorkRequest);
		    			Log.d(TAG, "startAutoSyncWorker() worker queued for wifi (" + MINIMUM_INTERVAL + " ms interval)");
        			}
        			else //If there's not changes we don't want to trigger for changes
        			{
        				Log.d(TAG, "startAutoSyncWorker() skipped, wifi sync has no pending changes");
        				// Drops the tracked request so no periodic check runs while there is
        				// nothing to push.
        				cancelAutoSyncWorker(context);
        				return;
        			}
				}
        		else
        		{
        			Log.d(TAG, "startAutoSyncWorker() skipped, wifi sync not setup for push sync");
        			return;
        		}
			}
			else
			{
				Log.d(TAG, "startAutoSyncWorker() skipped, not setup for cloud/wifi");  
				return;
			}            
    	}
		catch(Exception ex)
		{
			Log.e(TAG, "startAutoSyncWorker()",ex);	
		}
    }
    
    /**
     * Cancel the work request so that it doesn't happen
     */
    public static void cancelAutoSyncWorker(Context context)
    {
    	// Does nothing when no request is tracked, so requests enqueued in an earlier process are
    	// not cancelled by this method.
    	if (m_cWorkRequest == null || context == null)
    		return;
    	
    	WorkManager cManager = WorkManager.getInstance(context);
    	if (cManager == null)
    		return;
    	
    	Log.d(TAG, "cancelAutoSyncWorker()");
    	cManager.cancelWorkById(m_cWorkRequest.getId());
    	// Clearing the field lets isWorker return false and lets startAutoSyncWorker enqueue
    	// again.
    	m_cWorkRequest = null;
    }

    /**
     * Return true if there is a work request queued to do stuff
     */
    public static boolean isWorker(Context context)
    {
    	// Reflects only the static field, not what WorkManager actually has queued.
    	if (m_cWorkRequest != null)
    		return true;
    	
    	return false;
    }	
}
