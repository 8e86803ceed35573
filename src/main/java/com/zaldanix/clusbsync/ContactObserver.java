/*
 * Content observer bound to the given handler whose only response to a change notification is a
 * debug log line; it keeps no state.
 */
package com.zaldanix.clusbsync;

import android.database.ContentObserver;
import android.os.Handler;

import com.zaldanix.clusbsync.helpers.Log;

public class ContactObserver extends ContentObserver {
	private static final String TAG = "ContactObserver";
	
    public ContactObserver(Handler h) {
        super(h);
    } 

    @Override
    public void onChange(boolean selfChange) {
    	Log.d(TAG, "ContactObserver.onChange");
    } 
}
