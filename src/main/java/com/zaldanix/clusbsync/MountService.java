/*
 * Started service that toggles USB mass storage. Each start request goes through handleCommand,
 * which either posts itself again after the delay given in the intent or performs one mount or
 * unmount and stops the service. The static Instance points at the running service between create
 * or start and stop. Before mounting or unmounting, the database is closed and App.DB is set to
 * null.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

public class MountService extends Service {
	public static final String TAG = "MountService";
	public MountService() {
	}

	@SuppressWarnings("deprecation")
	protected static final int 	START_STICKY 	= 1;
	public static final String EXTRA_MOUNT_DELAY = "extraMountDelay";
	
	public static MountService Instance = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Instance = this;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		stopService();
		Instance = null;
		Log.d(TAG, "onDestroy() completed");
	}

	/**
	 * Android's default onStartCommand forwards to onStart, and the override below does not call
	 * the superclass, so this method is reached only where the platform calls onStart directly.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart()");
		super.onStart(intent, startId);
		Instance = this;
		
		handleCommand(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}    
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		Instance = this;
		
	    handleCommand(intent);
	    return START_STICKY;
	}	
	
	protected void handleCommand(Intent intent) {
		int iDelayMS = 0;
				
		if (intent != null)
			iDelayMS = intent.getIntExtra(EXTRA_MOUNT_DELAY, 0);
			
		// Service callbacks run on the main thread, so the mount is posted to run after the delay
		// instead of holding it.
		if (iDelayMS > 0) {
			// The delayed run calls handleCommand with a null intent, so the delay is 0 and the
			// toggle runs once. The early return keeps the service alive until then.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					handleCommand(null);
				}
			}, iDelayMS);
			return;
		}
		
		mount_Unmount_USB(this);	    
		stopService(); 		
	}
	
	public static void mount_Unmount_USB(Context context) {		
		// Do nothing on SDK versions above MountUsbManager.SDK_VERSION_IGNORE_IF_HIGHER
		if (App.GetSdkVersion() > MountUsbManager.SDK_VERSION_IGNORE_IF_HIGHER)
			return;
				
		try {
			Log.d(TAG, "mount_Unmount_USB()");
			if (MountUsbManager.isAvailable()) {
			  // Closing the database and setting App.DB to null is why other screens check App.DB
			  // for null before using it.
			  if (App.DB != null) {
				  Log.d(TAG, "Closing database");
				  App.DB.close();
				  App.DB = null;
			  }
			  
			  if (App.isStorageAvailable()) {
					Log.d(TAG, "Mounting");
				  MountUsbManager.mount();
				 
				  if (DejaLink.isWPDSupported() == false)
				  	Toast.makeText(context, R.string.mounted, Toast.LENGTH_SHORT).show();				  
			  } else {
					Log.d(TAG, "Unmounting");
				  MountUsbManager.unMount();
				  Toast.makeText(context, R.string.unmounted, Toast.LENGTH_SHORT).show();
				  Log.d(TAG, "Unmount done");
				}
			} else {
				Log.d(TAG, "USB not plugged in");
				Toast.makeText(context, R.string.usb_not_plugged_in, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
    	// Any failure shows an error toast; by then the database may already have been closed.
    	Log.e(TAG, "mount_Unmount_USB()", e);
    	Toast.makeText(context, R.string.mount_error, Toast.LENGTH_LONG).show();
		}		
	}
	
  protected void stopService() {
  	stopSelf();
  	Instance = null;
  }	
}
