/*
 * Application subclass that, on startup, publishes itself in a static field, applies the
 * external-location setting, tracks the activity most recently brought forward through lifecycle
 * callbacks, and installs a process-wide handler that logs uncaught exceptions before passing them
 * on. The callbacks write one static field that getCurrentActivity reads.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zaldanix.clusbsync.helpers.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DejaLinkApp extends Application {
	private static final String TAG = "DejaLinkApp";
    private Thread.UncaughtExceptionHandler m_DefaultUncaughtExceptionHandler = null;
    
    static public DejaLinkApp AppContext;
    
    /**
     * May be null between activities; the stop, pause and destroy callbacks clear it only while it
     * still holds that same activity. Example: A pauses, B is created and resumed, then A stops,
     * and the check keeps B instead of erasing it.
     */
    private static Activity m_currentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();

        AppContext = this;        
        
        App.useOldExternalLocation(getApplicationContext());   
        
        initializeActivityLifecycleCallbacks();
        initializeUncaughtExceptions();
    }

    static public Activity getCurrentActivity() {
    	return m_currentActivity;
    }
    
    private void initializeActivityLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
			
			@Override
			public void onActivityStopped(Activity activity) {
				if(m_currentActivity == activity) m_currentActivity = null;
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				m_currentActivity = activity;
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
				m_currentActivity = activity;
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				if(m_currentActivity == activity) m_currentActivity = null;
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
				if(m_currentActivity == activity) m_currentActivity = null;
			}
			
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				m_currentActivity = activity;
			}
		});
    }

    private void initializeUncaughtExceptions() {	
		// The earlier default handler is captured only once, so it stays the handler that
		// exceptions are passed to.
		if(null == m_DefaultUncaughtExceptionHandler) {
			m_DefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
            	StringWriter sw = new StringWriter();
            	PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                pw.flush();

                // Logging happens first, so the full trace is recorded before control passes to
                // the earlier handler.
                Log.e(TAG, "UncaughtException: " + ex.toString() + "\r\n" + sw.toString());
                
                if (m_DefaultUncaughtExceptionHandler != null) {
                	m_DefaultUncaughtExceptionHandler.uncaughtException(thread, ex);     
                }
            }
        });
    }
}
