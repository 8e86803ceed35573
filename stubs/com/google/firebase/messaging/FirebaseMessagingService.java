/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging,
 * com.google.firebase:firebase-messaging), which needs a Firebase project, Google Play services and the
 * network. A plain Service: no message arrives from the cloud here. onMessageReceived is the hook a
 * subclass overrides; onBind gives no binder (the real one's binder serves Play services only).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	public void onMessageReceived(RemoteMessage message)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
