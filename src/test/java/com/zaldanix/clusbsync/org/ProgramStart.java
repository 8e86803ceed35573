package com.zaldanix.clusbsync.org;

import android.content.Context;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.AlarmDatabase;

/**
 * Starts the program's databases as DejaLink does (App.initialize), and closes them after a test,
 * so the next test starts like a fresh process on its own files (App, the alarm schedule and
 * FileProvider keep them in statics).
 */
public final class ProgramStart
{
	private ProgramStart()
	{
	}

	public static void start(Context context)
	{
		// The storage folder is kept in a static: work it out again for this test's files
		App.getStorageLocation(context, true);
		App.initialize(context);
	}

	public static void stop()
	{
		App.closeDatabase();
		if(App.AlarmDB != null)
			App.AlarmDB.closeDatabase();
		App.AlarmDB = null;
		AlarmDatabase.m_hashScheduledAlarms41.clear();
		// FileProvider keeps the folders of the first process it served; each test has its own
		try
		{
			java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>)cache.get(null)).clear();
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
