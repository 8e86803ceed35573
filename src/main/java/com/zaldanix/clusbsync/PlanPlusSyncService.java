/*
 * Declares a sync service API whose static and instance methods do nothing. startSync and
 * isSyncing return false on every call, and Instance starts as null.
 */
package com.zaldanix.clusbsync;

import android.content.Context;

public class PlanPlusSyncService
{   
	public static PlanPlusSyncService Instance = null;
	
	public interface PlanPlusSyncServiceCallback
	{
		public void onCreate();

		public void onSyncComplete(int resultCode);

		public void onSyncStart();
	}

	public static void setServiceCallback(PlanPlusSyncServiceCallback listener)
	{
	}
	
	public static boolean startSync(Context context, String customConfirmationCode)
	{
		return(false);
	}

	public void setSyncCallback(PlanPlusSync.PlanPlusSyncCallback listener)
	{
	}

	public void stopService()
	{
	}

	public boolean isSyncing()
	{
		return(false);
	}
}
