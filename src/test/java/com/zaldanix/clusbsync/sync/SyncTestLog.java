package com.zaldanix.clusbsync.sync;

/** Debug aid: with -Dsyncer.log=FILE, the program's log goes to FILE. */
class SyncTestLog
{
	static void enable()
	{
		if (System.getProperty("syncer.log") == null)
			return;
		try
		{
			org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream(System.getProperty("syncer.log"), true));
			for (String s : new String[] {"ALWAYS_ON", "sMirrorLogToConsole"})
			{
				java.lang.reflect.Field f = com.zaldanix.clusbsync.helpers.Log.class.getDeclaredField(s);
				f.setAccessible(true);
				f.set(null, true);
			}
		}
		catch (Exception e) { }
	}
}
