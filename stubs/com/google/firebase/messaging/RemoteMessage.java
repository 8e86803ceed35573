/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging,
 * com.google.firebase:firebase-messaging), which needs a Firebase project, Google Play services and the
 * network. A message as the real class holds it: a Bundle of the sender ("from") and the data pairs;
 * the keys the service itself uses ("google.*", "gcm.*", "from", "message_type", "collapse_key") are
 * not data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage
{
	private final Bundle m_cBundle;

	public RemoteMessage(Bundle bundle)
	{
		m_cBundle = bundle;
	}

	public String getFrom()
	{
		return m_cBundle.getString("from");
	}

	public Map<String, String> getData()
	{
		Map<String, String> cData = new HashMap<String, String>();
		for(String sKey : m_cBundle.keySet())
		{
			String sValue = m_cBundle.getString(sKey);
			if(sValue != null && !sKey.startsWith("google.") && !sKey.startsWith("gcm.") && !sKey.equals("from") && !sKey.equals("message_type") && !sKey.equals("collapse_key"))
				cData.put(sKey, sValue);
		}
		return cData;
	}
}
