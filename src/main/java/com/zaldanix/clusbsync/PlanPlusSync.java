/*
 * Holds constants for a sync feature: result codes, preference keys and numbered sync stages. It
 * also holds a callback interface for stage and completion reports. Its two static methods do no
 * work: addDefaultPrefs leaves the given map unchanged, and getMemoSubjectFromNote returns null
 * for any note.
 */
package com.zaldanix.clusbsync;

import java.util.HashMap;

public class PlanPlusSync
{
	/**
	 * Account-related failures take codes 1 to 3, while the cancel, connection and unknown
	 * outcomes sit at 9000 and above.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_BADLOGIN = 1;
	public static final int RESULT_BADACCOUNT = 2;
	public static final int RESULT_NOMOBILESUBSCRIPTION = 3;
	public static final int RESULT_CANCELED = 9000;
	public static final int RESULT_CONNECTIONERROR = 9001;
	public static final int RESULT_UNKNOWN = 9999;
	
	public static void addDefaultPrefs(HashMap<String, Object> m_hmDefPrefsValues)
	{
	}
	
	/**
	 * Reports progress as a current and total stage count, then a single completion result.
	 */
	public interface PlanPlusSyncCallback
	{
		/**
		 * Notification of current Sync Stage
		 */
		public void onStage(int iCurrentStage, int iTotalStages);
		
        /**
         * Notification of Sync completion
         */
        public void onComplete(int iResult); 
	}

	public static final String PREF_KEY_PLANPLUS_USERNAME = "planPlusUsername";
    public static final String PREF_KEY_PLANPLUS_PASSWORD = "planPlusPassword";
    public static final String PREF_KEY_PLANPLUS_ACCOUNT = "planPlusAccount";
    
	public static final String PREF_KEY_PLANPLUS_SETUP_COMPLETE = "planPlusSetupComplete";

	public static final String PREF_KEY_PLANPLUS_LASTSYNC_A = "planPlusLastSyncA";
	
	public static final String PREF_KEY_PLANPLUS_SYNC_A = "planPlusSyncA";
	public static final String PREF_KEY_PLANPLUS_SYNC_M = "planPlusSyncM";
	public static final String PREF_KEY_PLANPLUS_SYNC_D = "planPlusSyncD";
	public static final String PREF_KEY_PLANPLUS_SYNC_T = "planPlusSyncT";

	public static final String PREF_KEY_PLANPLUS_REREADWEB = "planPlusRereadCloud";
	public static final String PREF_KEY_PLANPLUS_REREADHH = "planPlusRereadHH";
	
	
	/**
	 * Stages are numbered 0 to 11 in this order: downloads, a sync into the local database, sends,
	 * a sync back from it, then completion.
	 */
	public static final int STAGE_START = 0;
	public static final int STAGE_DOWNLOAD_CONTACTS = 1;
	public static final int STAGE_DOWNLOAD_EVENTS = 2;
	public static final int STAGE_DOWNLOAD_TODOS = 3;
	public static final int STAGE_DOWNLOAD_MEMOS = 4;
	public static final int STAGE_SYNC_TO_ANDROIDDB = 5;
	public static final int STAGE_SEND_CONTACTS = 6;
	public static final int STAGE_SEND_EVENTS = 7;
	public static final int STAGE_SEND_TODOS = 8;
	public static final int STAGE_SEND_MEMOS = 9;
	public static final int STAGE_SYNC_FROM_ANDROIDDB = 10;
	public static final int STAGE_COMPLETE = 11;

	
    public static String getMemoSubjectFromNote(String sNote)
    {
    	return(null);
    }
    
}
