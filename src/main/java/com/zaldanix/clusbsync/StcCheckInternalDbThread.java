/*
 * Checks the shared database for updates on a background thread and tells the main thread when
 * anything changed. A positive update count makes it call setNextAlarm(0), then post message 1001
 * to the given handler. It does nothing when the shared database is null.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class StcCheckInternalDbThread extends Thread {
    public static final String    TAG = "StcCheckInternalDbThread";
    private Handler               mMainHandler = null;
    private Activity              mActivity  = null;
    
    StcCheckInternalDbThread(Handler callingMainHandler, Activity callingActivity) {
    	mMainHandler = callingMainHandler;
    	mActivity = callingActivity;
    }
    
    public void run() {
    	Message msg;
    	long    updatedCnt;
    	
    	try {
    		if(DejaLink.sClSqlDatabase != null) {
    			updatedCnt = DejaLink.sClSqlDatabase.CheckDbForUpdates(mActivity);
    			if(updatedCnt > 0) {
    				DejaLink.sClSqlDatabase.setNextAlarm(0);
    			}
    			
    			if(updatedCnt > 0) {
	    	    	msg = Message.obtain(mMainHandler, 1001);
	                mMainHandler.sendMessage(msg);		
    			}
    		}
    	}catch(Exception ex) {
    		Log.e(TAG, "run()", ex);
    	}
    }
}
