package com.zaldanix.clusbsync.reach;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaldanix.clusbsync.App;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Each test is a fresh install: App keeps the open database, the storage folder and the speech helper in statics. */
public abstract class FreshInstall
{
	@Before
	public void freshInstall()
	{
		App.closeDatabase();
		App.AlarmDB = null;
		App.m_cTTSHelper = null;
		App.getStorageLocation(RuntimeEnvironment.getApplication(), true);
	}

	@After
	public void closeDatabase()
	{
		App.closeDatabase();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
