package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the authenticator of the app's own account type (ContactAccountAuthenticator, declared by
 * res/xml/authenticator.xml), which AccountHelper adds for the contacts and calendars it syncs.
 */
public class ClxAccountService extends Service {
	private ContactAccountAuthenticator m_cAuthenticator = null;

	@Override
	public void onCreate() {
		super.onCreate();
		m_cAuthenticator = new ContactAccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_cAuthenticator.getIBinder();
	}
}
