package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that watches the accelerometer for shakes, holds a wake lock while
 * the screen is forced bright and runs ShakeSensorActivity to alter the
 * system brightness setting.
 */
public class ShakeSensor extends Service implements SensorEventListener
{
	public static final String TAG                 = "ShakeSensor";
	public static final String CUSTOM_INTENT_SHAKE = "com.zaldanix.clusbsync.ShakeIntent";
	public static final int    RECEIVER_EXPORTED     = 0x2; // See Context.RECEIVER_EXPORTED
	public static final int    RECEIVER_NOT_EXPORTED = 0x4; // See Context.RECEIVER_NOT_EXPORTED

	final protected static int SHAKE_COUNT_MAX = 3;
	final protected static double SHAKE_FORCE_THRESHOLD = 8;
	// The total shake force within SHAKE_RESET_TIME that must be exceeded to
	// light the screen. Adjusted by setSensitivity().
	protected static double SHAKE_FORCE_TOTALTHRESHOLD = 50;
	/**
	 * Length in milliseconds of the sliding window over which shake forces are summed, and the
	 * idle gap after which the shake counter is reset.
	 */
	final  protected static int SHAKE_RESET_TIME = 1000;
	final  protected IBinder m_cBinder = new ShakeSensorBinder();
	
	protected boolean      m_bIsStarted         = false;
	protected Sensor       m_cSensor            = null;
	/**
	 * Held only while brightness is forced by setFullBrightness; restoreBrightness releases it and
	 * sets it back to null.
	 */
	protected PowerManager.WakeLock m_cWakeLock = null;
	protected boolean      m_bIsBright          = false; // If true then forcing brightness
    /**
     * -1 means no brightness has been saved, and restoreBrightness does nothing until a value of 0
     * or more is stored.
     */
    protected int          m_iOriginalBrightness = -1;
    protected int          m_iOriginalBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
	protected Handler      m_cHandler           = null;
	protected BroadcastReceiver m_cScreenReceiver = null;

	protected long   m_lLastShakeTime = 0;
	protected int    m_iShakeCounter  = 0;
	protected double m_fLastX         = 0;
	protected double m_fLastY         = 0;
	protected double m_fLastZ         = 0;
	protected long   m_lLastShakeHandled  = 0;
	/**
	 * Force of each recent reading; entries older than SHAKE_RESET_TIME are pruned on every new
	 * reading.
	 */
	protected ArrayList<ShakeEvent> m_arrayShakeEvents = new ArrayList<ShakeEvent>();
	protected long   m_lShakeExpireTime = 0;
	protected int    m_iBrightnessDuration = 0; // milliseconds
	
	@Override public IBinder onBind(Intent intent) 
	{
		return m_cBinder;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		m_cHandler = new Handler();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Make sure we re-enable the sleep timeout
        restoreBrightness();
        
		SensorManager cSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		cSensorManager.unregisterListener(this);
		// Null when the service is destroyed before its first start.
		if(m_cScreenReceiver!=null)
		{
			unregisterReceiver(m_cScreenReceiver);
			m_cScreenReceiver = null;
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		handleStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		return handleStart(intent, startId);
	}

	/**
	 * Setup runs once per service instance. Repeated start requests only return START_STICKY, so
	 * receivers and listeners are not registered twice. The screen receiver must be created before
	 * initializeScreenWatcher registers it.
	 */
	protected int handleStart(Intent intent, int startId) 
	{
		if(m_bIsStarted==false)
		{
			m_bIsStarted = true;
			initializeScreenReceiver();
            initializeScreenWatcher();
            initializeSensor();

			if(App.DB!=null)
				ShakeSensor.setSensitivity(App.DB.getPrefLong("shakeBrightSensitivity", 50));
		}
	    
	    // START_STICKY asks the system to recreate the service if it is killed.
	    return START_STICKY;
	}
	
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
        // not used
    }
	 
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		doShakeDetection(event.values);
	}

	/**
	 * Registers for the first accelerometer reported and returns false when none exists or
	 * registration fails. m_cSensor keeps that sensor even if registration fails, because the
	 * screen receiver re-registers it when the screen turns on.
	 */
	protected boolean initializeSensor()
    {
        boolean bResult = false;
        SensorManager cSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        // Register sensors.
        List<Sensor> cSensors = cSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if( (cSensors!=null) && (cSensors.size()>0) )
        {
        	if( cSensorManager.registerListener(this, m_cSensor = cSensors.get(0), SensorManager.SENSOR_DELAY_NORMAL) == true )
        		bResult = true;
        	else
        		Log.d(TAG, "initializeSensor() - Failed to register listener");
        	
        }
        else
            Log.d(TAG, "initializeSensor() - No ACCELEROMETER sensor available");

        if(bResult==true)
            Log.d(TAG, "initializeSensor() succeeded");	        
        
        return bResult;
    }

	/**
	 * Registers the screen receiver for screen on and screen off events.
	 * RETURNS: true
	 */
    protected boolean initializeScreenWatcher()
    {
        IntentFilter cFilterOn = new IntentFilter();
        cFilterOn.addAction(Intent.ACTION_SCREEN_OFF);
        cFilterOn.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiverX(m_cScreenReceiver, cFilterOn, RECEIVER_NOT_EXPORTED);

        return true;
    }

    /**
     * On API 26 and later the flags overload is used so RECEIVER_NOT_EXPORTED reaches the system.
     * Older versions take no flags, so they are dropped.
     */
    private Intent registerReceiverX(BroadcastReceiver receiver, IntentFilter filter, int flags)
    {
        Intent cResult = null;

        if(Build.VERSION.SDK_INT>=26)
            cResult = registerReceiver26(receiver, filter, flags);
        else
            cResult = registerReceiver(receiver, filter);

        return cResult;
    }

    /**
     * Kept separate so the three-argument registerReceiver is only reached on API 26 or later.
     */
    @TargetApi(26)
    private Intent registerReceiver26(BroadcastReceiver receiver, IntentFilter filter, int flags)
    {
        return registerReceiver(receiver, filter, flags);
    }

    /**
     * Forces maximum brightness and wakes the screen, saving the current brightness and mode for
     * restoreBrightness. When already bright, only the toast rule applies. When brightness is
     * already 255, the service only marks itself bright, with no wake lock or restore timer.
     */
    protected void setFullBrightness()
    {
        int iOriginalBrightness = getBrightness();
        boolean bWasBright = m_bIsBright;
        PowerManager cPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // If brightness is not already high then crank it up temporarily
        if( (m_bIsBright==false) && (iOriginalBrightness<255) )
        {
        	Log.d(TAG, "setFullBrightness()");
        	
        	// Get length of time that brightness is to be max
            if (App.DB != null)
            {
                // A duration of 0 makes the expiry equal to now, so delayRestoreBrightness
                // schedules nothing and brightness stays forced until restoreBrightness runs from
                // onDestroy.
                m_iBrightnessDuration = (int) App.DB.getPrefLong("shakeBrightTimeout", 0L);
            }

        	m_bIsBright = true;

            // Saved before setBrightness overwrites the system setting; restoreBrightness writes
            // these back.
            m_iOriginalBrightness = iOriginalBrightness;
            m_iOriginalBrightnessMode = getBrightnessMode();

			Log.d(TAG, "setFullBrightness() - Setting brightness to max");
			// The brightness is changed through a transparent activity
			if(App.GetSdkVersion()>=android.os.Build.VERSION_CODES.FROYO)
			{
				setBrightness(255, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}

			// Set wake lock so we can make sure the screen is turned on
			m_cWakeLock = cPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					, "CL Tag " + TAG
			);
			m_cWakeLock.acquire();   		

			// Set recovery for this shake!
			m_lShakeExpireTime = System.currentTimeMillis() + m_iBrightnessDuration;
			delayRestoreBrightness();
        }
        else
        {
            if( (m_bIsBright==false) && (iOriginalBrightness==255) )
            {
                m_iOriginalBrightness = iOriginalBrightness;
                m_iOriginalBrightnessMode = getBrightnessMode();
                m_bIsBright = true;
                Log.d(TAG, "setFullBrightness() - Brightness already at max");
            }
        }

        // The toast is shown only on the change into the bright state, not on every shake.
        if(bWasBright==false)
            Toast.makeText(this, getString(R.string.shake_bright_on), Toast.LENGTH_LONG).show();
    }

    /**
     * Wait for the appointed shake expiration time and then restore the old
     * brightness setting.
     */
    protected void delayRestoreBrightness()
    {
    	// Posted callbacks are never cancelled when a later shake extends m_lShakeExpireTime.
    	// Instead each callback rechecks the expiry and re-posts for the time left. Example: the
    	// expiry is at 5000 ms and a shake at 3000 ms moves it to 8000 ms, so the callback at 5000
    	// ms waits another 3000 ms.
    	if(m_lShakeExpireTime>System.currentTimeMillis())
    	{
			m_cHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(System.currentTimeMillis()<m_lShakeExpireTime)
					{
						Log.d(TAG, "delayRestoreBrightness() - Not done waiting, waiting for " + (m_lShakeExpireTime-System.currentTimeMillis()) + " milliseconds");
						delayRestoreBrightness();
					}
					else
						restoreBrightness();
				}
			}, m_lShakeExpireTime-System.currentTimeMillis());
			Log.d(TAG, "delayRestoreBrightness() - Restoring in " + (m_lShakeExpireTime-System.currentTimeMillis()) + " milliseconds");
    	}
    }

    /**
     * System brightness on the 0 to 255 scale, or 40 if the setting is absent.
     */
    protected int getBrightness()
    {
    	return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 40); // Default if the setting is missing
    }

    protected int getBrightnessMode()
    {
    	return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); // Manual if the setting is missing
    }

    /**
     * Does nothing unless brightness is forced and an original value was saved. A second call has
     * no effect because m_bIsBright is cleared.
     */
    protected void restoreBrightness()
    {
        if( (m_bIsBright==true) && (m_iOriginalBrightness>=0) )
        {
        	Log.d(TAG, "restoreBrightness()");
        	
			setBrightness(m_iOriginalBrightness, m_iOriginalBrightnessMode);
    		m_bIsBright = false;

    		// Get rid of the wake lock that was keeping the screen on
    		if(m_cWakeLock!=null)
    		{
    			m_cWakeLock.release();
    			m_cWakeLock = null;
    		}

            Toast.makeText(this, getString(R.string.shake_bright_off), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Sets the brightness by launching ShakeSensorActivity, which applies
     * the setting and then finishes.
     */
    protected void setBrightness(int iBrightness, int iBrightnessMode)
    {
       	// A service has no window, so the change is applied from ShakeSensorActivity.
       	// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
       	Intent cActivityIntent = new Intent(this, ShakeSensorActivity.class);
       	cActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       	cActivityIntent.putExtra(ShakeSensorActivity.EXTRA_BRIGHTNESS, iBrightness);
       	cActivityIntent.putExtra(ShakeSensorActivity.EXTRA_BRIGHTNESS_MODE, iBrightnessMode);
       	startActivity(cActivityIntent); 
    }
    
    /**
     * Create a broadcast receiver that detects when the screen turns off or on
     * so that motion events can be unsubscribed and resubscribed.
     */
    protected void initializeScreenReceiver()
    {
    	// Stops sensor updates while the screen is off and resumes them when it turns on; other
    	// actions are ignored.
    	m_cScreenReceiver = new BroadcastReceiver() 
    	{
            @Override
            public void onReceive(Context context, Intent intent) 
            {
            	SensorManager cSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
                {
                	// Turn off shake checking
            		cSensorManager.unregisterListener(ShakeSensor.this, m_cSensor);
                }
                else
                {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                    {
                    	// Turn on shake checking
                        cSensorManager.registerListener(ShakeSensor.this, m_cSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
            }
        };
    }
    
    /**
     * Checks movement inputs to see if device has been shaken
     */
    protected void doShakeDetection(float[] arrayValues)
    {
		// Expects at least three values: x, y and z.
		double fX = arrayValues[0];
		double fY = arrayValues[1];
		double fZ = arrayValues[2];
		
		double fForce = 0;
		// An all-zero previous reading marks the first sample, which is stored as the baseline and
		// yields no force.
		if( (m_fLastX==0) && (m_fLastY==0) && (m_fLastZ==0) )
		{
			m_fLastX = fX;
			m_fLastY = fY;
			m_fLastZ = fZ;
			return;
		}
		
		// Force is the distance between successive readings. Example: from (0, 9.8, 0) to (3, 9.8,
		// 4) the force is 5.
		fForce += Math.sqrt(Math.pow((m_fLastX-fX), 2) + Math.pow((m_fLastY-fY), 2) + Math.pow((m_fLastZ-fZ), 2));
		m_fLastX = fX;
		m_fLastY = fY;
		m_fLastZ = fZ;
		
		if( (System.currentTimeMillis()-m_lLastShakeTime)>SHAKE_RESET_TIME)
			m_iShakeCounter = 0;

		// Determine if shake force over time is strong enough to be deemed a "user shake intended action"
		long lTime = System.currentTimeMillis();
		long lShakeLimit = lTime - SHAKE_RESET_TIME;
		ShakeEvent cShakeEvent = new ShakeEvent();
		cShakeEvent.m_lTime  = lTime;
		cShakeEvent.m_fForce = fForce;
		m_arrayShakeEvents.add(cShakeEvent);

		double fShakeForceTotal = 0;
		// Walks backwards so remove(i) does not shift entries not yet visited. Example: with the
		// threshold at 50, forces of 20, 20 and 15 within one second total 55 and trigger.
		for(int i=(m_arrayShakeEvents.size()-1); i>=0; i--)
		{
			cShakeEvent = m_arrayShakeEvents.get(i);
			if(cShakeEvent.m_lTime<lShakeLimit)
				m_arrayShakeEvents.remove(i);
			else
				fShakeForceTotal += cShakeEvent.m_fForce;
		}
		if(fShakeForceTotal>SHAKE_FORCE_TOTALTHRESHOLD)
		{
			// Limit the rate of handling shakes so one long shake doesn't
			// trigger too many times.
			if( (System.currentTimeMillis()-m_lLastShakeHandled) >= 200) // Handle subsequent shakes every this many milliseconds
				handleShake();
			// Cleared whether or not the shake was handled, so the next trigger needs a fresh
			// second of force.
			m_arrayShakeEvents.clear();
		}
    }

    public static boolean startService(Context context)
    {
    	boolean bResult = false;
        ComponentName componentName = context.startService(new Intent(context, ShakeSensor.class));
        if(componentName!=null)
        	bResult = true;
        
        return bResult;
    }

    public static boolean stopService(Context context)
    {
    	return context.stopService(new Intent(context, ShakeSensor.class));
    }

    /**
     * m_bIsBright is read before setFullBrightness changes it. The first shake only brightens the
     * screen, and later shakes while bright also broadcast CUSTOM_INTENT_SHAKE. Each shake pushes
     * the expiry out by the brightness duration.
     */
    protected void handleShake()
    {
    	boolean bBrighteningAlready = m_bIsBright;

        Log.d(TAG, "handleShake()");
        
        m_lLastShakeHandled = System.currentTimeMillis();
		// Make the screen bright if not happening already, and if it was
        // already bright send the intent for apps that monitor the events
        m_lShakeExpireTime = System.currentTimeMillis() + m_iBrightnessDuration;
        setFullBrightness();
		if(bBrighteningAlready==true)
			sendBroadcast(new Intent(CUSTOM_INTENT_SHAKE));
    }

	protected static class ShakeEvent
	{
		public long m_lTime = 0;
		public double m_fForce = 0;
	}
	
	/**
	 * Example: sensitivity 50 gives a threshold of 50 and sensitivity 80 gives 20, so higher
	 * sensitivity triggers on weaker shakes. The threshold is static and shared by every instance.
	 */
	public static void setSensitivity(double fSensitivity)
	{
		// Convert user percent to trigger threshold
		SHAKE_FORCE_TOTALTHRESHOLD = 100.0 - fSensitivity;
	}
	
    /**
     * Binder that gives bound clients access to the service.
     */
    public class ShakeSensorBinder extends Binder
    {
        public ShakeSensor getService() 
        {
            return ShakeSensor.this;
        }
    }

    /**
     *  Short-lived activity that applies the requested screen brightness
     *  and then finishes.
     */
    public static class ShakeSensorActivity extends Activity
    {
        public static final String EXTRA_BRIGHTNESS = "extraBrightness";
        public static final String EXTRA_BRIGHTNESS_MODE = "extraBrightnessMode";
        protected int m_iBrightness = 0;
        protected int m_iBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    	protected Handler m_cHandler = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            
            // Brightness 50 is used if the extra is absent.
            m_iBrightness = getIntent().getIntExtra(EXTRA_BRIGHTNESS, 50);
            m_iBrightnessMode = getIntent().getIntExtra(EXTRA_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            setContentView(R.layout.empty);
        }

    	@Override protected void onStart()
    	{
    		super.onStart();
    		
    		setBrightness(m_iBrightness, m_iBrightnessMode);
    		
			// Pause for a short time to allow the UI to register before finishing the activity.
			m_cHandler = new Handler();  
			m_cHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ShakeSensorActivity.this.finish();
				}
			}, 300);
    	}
    	
        /**
         * Writes the brightness and mode to the system settings and applies
         * the brightness to this window.
         */
        protected void setBrightness(int iBrightness, int iBrightnessMode)
        {
        	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, iBrightness);
        	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, iBrightnessMode);
        	
    		WindowManager.LayoutParams cParams = getWindow().getAttributes();
    		// Window brightness runs from 0.0 to 1.0. The factor is 1/255, so 128 becomes about
    		// 0.502, and 255 maps exactly to 1.0.
    		if(iBrightness==255)
    			cParams.screenBrightness = 1.0f;
    		else
    			cParams.screenBrightness = (float) (iBrightness * 0.00392156862745098);
    		getWindow().setAttributes(cParams);
        }
    }
}
