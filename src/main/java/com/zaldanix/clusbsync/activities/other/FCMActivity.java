/*
 * Hosts incoming Firebase Cloud Messaging payloads delivered by intent and records whether the
 * screen is in the foreground. Both the starting intent and any later intent pass through one
 * handler. That handler does nothing unless the device supports FCM and the extras form an FCM
 * message, and otherwise hands the extras to FirebaseMessageService. IsRunning is set in onResume
 * and cleared in onPause and onStop.
 */
package com.zaldanix.clusbsync.activities.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.services.FirebaseMessageService;

public class FCMActivity extends BaseActivity {
	private static final String TAG = "FCMActivity";
	public static boolean IsRunning = false;				// Indicates when the activity is visible to the user
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate()");
		
		initializeView();
		// Handles the intent that launched the activity. Later deliveries arrive through
		// onNewIntent.
		processFCMIntent(getIntent());
	}
    
	@Override
	protected void initializeView() {
		super.initializeView();
		setContentView(R.layout.fcm_activity);

		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Covers an intent delivered to an instance that already exists, so a second message is
		// still processed.
		processFCMIntent(intent);
	}
	
	private void processFCMIntent(Intent intent) {
		if(App.isFCMSupported(getContext()) == false) return;
		if(FirebaseMessageService.isFCMMessage(intent.getExtras()) == false) return;
		
		FirebaseMessageService.processFCMMessage(getContext(), intent.getExtras());
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		IsRunning = true;
	}

	@Override 
	protected void onPause() {
		super.onPause();
		IsRunning = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Also cleared here, so the flag is false whenever the activity is no longer visible.
		IsRunning = false;
	}
	
	@Override
	protected int getActivityBackgroundColor() {
		 return getResources().getColor(R.color.statusbarcolor_newinterface);
	}
}
