package com.zaldanix.clusbsync.org;

import android.content.Context;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.AlarmDatabase;

/**
 * Starts the program's databases as DejaLink does (App.initialize), and closes them after a test,
 * so the next test starts like a fresh process on its own files (App keeps them in statics).
 */
final class ProgramStart
{
	private ProgramStart()
	{
	}

	static void start(Context context)
	{
		App.initialize(context);
	}

	static void stop()
	{
		App.closeDatabase();
		if(App.AlarmDB != null)
			App.AlarmDB.closeDatabase();
		App.AlarmDB = null;
		AlarmDatabase.m_hashScheduledAlarms41.clear();
	}
}
