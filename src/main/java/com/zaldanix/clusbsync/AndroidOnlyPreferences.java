package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * Settings kept on the device only (in the local shared preferences, not in the synced
 * database): the count of handheld-started syncs and the SD card mount state saved at the start
 * of a USB sync. Mount states: 1 mounted, 2 unmounted.
 */
public class AndroidOnlyPreferences
{
	private static final String PREFS_NAME       = "DejaOffice";
	private static final String KEY_SYNC_COUNT_HH = "syncCountHH";
	private static final String KEY_MOUNTED_STATE = "mountedState";

	/**
	 * @return the number of syncs started on the handheld.
	 */
	public static long loadSyncCountHH(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_SYNC_COUNT_HH, 0L);
	}

	public static void incrementSyncCountHH(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		settings.edit().putLong(KEY_SYNC_COUNT_HH, settings.getLong(KEY_SYNC_COUNT_HH, 0L) + 1).commit();
	}

	/**
	 * @return 1 if the external storage is mounted on the device now, else 2.
	 */
	public static long getMountedState()
	{
		String sState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(sState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sState))
			return 1L;
		return 2L;
	}

	public static void saveMountedState(Context context, long lMountedState)
	{
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(KEY_MOUNTED_STATE, lMountedState).commit();
	}

	/**
	 * @return the mount state saved by saveMountedState, or 0 if none was saved.
	 */
	public static long loadMountedState(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_MOUNTED_STATE, 0L);
	}
}
