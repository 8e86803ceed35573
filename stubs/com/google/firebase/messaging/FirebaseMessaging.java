/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging,
 * com.google.firebase:firebase-messaging), which needs a Firebase project, Google Play services and the
 * network. There is no token here: getToken() and deleteToken() fail with IOException
 * "SERVICE_NOT_AVAILABLE", as the real ones do when the service cannot be reached. The auto-init flag
 * is kept (default on, as without manifest settings). The tasks are real ones from play-services-tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging
{
	private static FirebaseMessaging s_cInstance = null;

	private boolean m_bAutoInitEnabled = true;

	private FirebaseMessaging()
	{
	}

	public static synchronized FirebaseMessaging getInstance()
	{
		if(s_cInstance == null)
			s_cInstance = new FirebaseMessaging();
		return s_cInstance;
	}

	public Task<String> getToken()
	{
		return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
	}

	public Task<Void> deleteToken()
	{
		return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
	}

	public synchronized boolean isAutoInitEnabled()
	{
		return m_bAutoInitEnabled;
	}

	public synchronized void setAutoInitEnabled(boolean enable)
	{
		m_bAutoInitEnabled = enable;
	}
}
