package com.zaldanix.clusbsync.helpers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.sync.MountUsbManager;

/**
 * This service mounts or unmounts the USB drive
 */
public class MountService extends Service
{
	/**
	 * Set on create and on every start, and cleared both in stopService and onDestroy. It is null
	 * whenever the service is not running.
	 */
	public static MountService Instance = null;     /// A public instance to access this object
	
	public static final String TAG = "MountService";	
	public static final String EXTRA_MOUNT_DELAY = "extraMountDelay";

	/**
	 * This has the same value as Service.START_STICKY. A sticky restart delivers a null intent,
	 * which handleCommand treats as no delay.
	 */
	protected static final int START_STICKY = 1;   /// Sticky return value for onStartCommand()
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Instance = this;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		stopService();
		
		// Set our instance to null since it no longer exists
		Instance = null;
		
		Log.d(TAG, "onDestroy() completed");
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// This is a started service and we don't need this
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d(TAG, "onStart()");
		// onStartCommand below does not call the superclass, so a start request runs handleCommand
		// only once.
		super.onStart(intent, startId);
		
		Instance = this;
		
		handleCommand(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand()");
		
		Instance = this;
		
		handleCommand(intent);

		return START_STICKY;
	}
	
	/**
	 * Handle any commands that we were given by the intent
	 * 
	 * @param intent the intent to handle
	 */
	protected void handleCommand(Intent intent)
	{
		int nMountDelay = 0;
		
		// Read the requested delay
		if(intent != null)
		{
			nMountDelay = intent.getIntExtra(EXTRA_MOUNT_DELAY, 0);
		}
		
		// Wait before mounting if a delay was requested
		if(nMountDelay > 0)
		{
			// The delay is in milliseconds. The mount is posted to run after it, so the main
			// thread that delivered the start command is not held.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					handleCommand(null);
				}
			}, nMountDelay);
			return;
		}

		// A single call toggles the current state. Calling it twice restores the original state.
		mount_Unmount_USB(this);
		
		// Stop the service since it's done with its job
		stopService();
	}
	
	/**
	 * Mounts or unmounts the USB drive. If it is Mounted then it will be unmounted, if it is unmounted, then it will be mounted.
	 * 
	 * @param contextParam the context to use
	 */
	public static void mount_Unmount_USB(Context contextParam)
	{
		// Nothing to do on newer SDK versions
		if(App.GetSdkVersion() > MountUsbManager.SDK_VERSION_IGNORE_IF_HIGHER)
			return;
		
		try
		{
			Log.d(TAG, "mount_Unmount_USB()");
			// When the drive is not present, nothing is closed, mounted or unmounted.
			if(MountUsbManager.isAvailable() == false)
			{
				Log.d(TAG, "USB not plugged in");
				Toast.makeText(contextParam, R.string.usb_not_plugged_in, Toast.LENGTH_SHORT).show();
				return;
			}
		
			// The database is closed and cleared before either mount or unmount, so App.DB is null
			// afterwards.
			if(App.DB != null)
			{
				Log.d(TAG, "Closing database");
				App.DB.close();
				App.DB = null;
			}
			
			// Storage that is not available leads to unMount(). Available storage leads to
			// mount().
			if(App.isStorageAvailable() == false)
			{
				Log.d(TAG, "Unmounting");
				MountUsbManager.unMount();
				Toast.makeText(contextParam, R.string.unmounted, Toast.LENGTH_SHORT).show();
				Log.d(TAG, "Unmount done");
			}
			else
			{
				Log.d(TAG, "Mounting");
				MountUsbManager.mount();
				if(DejaLink.isWPDSupported() == false)
				{
					Toast.makeText(contextParam, R.string.mounted, Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "mount_Unmount_USB()", e);
			Toast.makeText(contextParam, R.string.mount_error, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Cause the service to be stopped when possible
	 */
	protected void stopService()
	{
		// This can run twice, from handleCommand and again from onDestroy.
		stopSelf();
		Instance = null;
	}
}
