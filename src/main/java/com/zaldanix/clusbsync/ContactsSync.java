package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.zaldanix.clusbsync.database.Ringtones;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each call is routed to ContactsSync20 or ContactsSync16 according to App.useContact20. The class
 * also holds the label codes that both share.
 */
public class ContactsSync
{
	public static final String TAG = "ContactsSync";
	
	public static final int PHONELABEL_ANDROID_NO_PHONE_OR_EMAIL  = -1;
	public static final int PHONELABEL_ANDROID_NO_PHONE           = 0;
	/**
	 * These match the TYPE_ codes of ContactsContract.CommonDataKinds.Phone, 1 to 20. The values
	 * -1 and 0 mark a contact with no phone, or with no phone or email.
	 */
	public static final int PHONELABEL_ANDROID_HOME               = 1;
	public static final int PHONELABEL_ANDROID_MOBILE             = 2;
	public static final int PHONELABEL_ANDROID_WORK               = 3;
	public static final int PHONELABEL_ANDROID_FAX_WORK           = 4;
	public static final int PHONELABEL_ANDROID_FAX_HOME           = 5;
	public static final int PHONELABEL_ANDROID_PAGER              = 6;
	public static final int PHONELABEL_ANDROID_OTHER              = 7;
	public static final int PHONELABEL_ANDROID_CALLBACK           = 8;
	public static final int PHONELABEL_ANDROID_CAR                = 9;
	public static final int PHONELABEL_ANDROID_COMPANY_MAIN       = 10;
	public static final int PHONELABEL_ANDROID_ISDN               = 11;
	public static final int PHONELABEL_ANDROID_MAIN               = 12;
	/**
	 * This shares 12 with MAIN, so a stored 12 cannot tell the two apart, and both cannot appear
	 * as case labels in one switch.
	 */
	public static final int PHONELABEL_ANDROID_GENERAL_PLANPLUS   = 12;
	public static final int PHONELABEL_ANDROID_OTHER_FAX          = 13;
	public static final int PHONELABEL_ANDROID_RADIO              = 14;
	public static final int PHONELABEL_ANDROID_TELEX              = 15;
	public static final int PHONELABEL_ANDROID_TTY_TDD            = 16;
	public static final int PHONELABEL_ANDROID_WORK_MOBILE        = 17;
	public static final int PHONELABEL_ANDROID_WORK_PAGER         = 18;
	public static final int PHONELABEL_ANDROID_ASSISTANT          = 19;
	public static final int PHONELABEL_ANDROID_MMS                = 20;

	/**
	 * These match the ContactsContract Email TYPE_ codes.
	 */
	public static final int EMAILLABEL_ANDROID_HOME		=1;
	public static final int EMAILLABEL_ANDROID_WORK		=2;
	public static final int EMAILLABEL_ANDROID_OTHER	=3;
	public static final int EMAILLABEL_ANDROID_MOBILE	=4;

	/**
	 * These match the StructuredPostal TYPE_ codes, with 0 as the custom type.
	 */
	public static final int ADDRESSLABEL_ANDROID_CUSTOM = 0;
	public static final int ADDRESSLABEL_ANDROID_HOME	= 1;
	public static final int ADDRESSLABEL_ANDROID_WORK	= 2;
	public static final int ADDRESSLABEL_ANDROID_OTHER	= 3;
	
	public static final int IMLABEL_ANDROID_PERSONAL	= 0;
	public static final int IMLABEL_ANDROID_WORK		= 1;
	public static final int IMLABEL_ANDROID_OTHER		= 2;
	
	/**
	 * These match the ContactsContract Im PROTOCOL_ codes, where -1 is custom.
	 */
	public static final int IMSERVICE_ANDROID_CUSTOM		= -1; 
	public static final int IMSERVICE_ANDROID_AIM			= 0; 
	public static final int IMSERVICE_ANDROID_MSN			= 1;
	public static final int IMSERVICE_ANDROID_YAHOO 		= 2;
	public static final int IMSERVICE_ANDROID_SKYPE			= 3;
	public static final int IMSERVICE_ANDROID_QQ			= 4;
	public static final int IMSERVICE_ANDROID_GOOGLE_TALK	= 5; 
	public static final int IMSERVICE_ANDROID_ICQ			= 6;
	public static final int IMSERVICE_ANDROID_JABBER		= 7;
	public static final int IMSERVICE_ANDROID_NETMEETING	= 8;
	
	/**
	 * These match the Website TYPE_ codes, with 0 as custom.
	 */
	public static final int URL_ANDROID_CUSTOM				= 0;
	public static final int URL_ANDROID_HOMEPAGE			= 1;
	public static final int URL_ANDROID_BLOG				= 2;
	public static final int URL_ANDROID_PROFILE				= 3;
	public static final int URL_ANDROID_HOME				= 4;
	public static final int URL_ANDROID_WORK				= 5;
	public static final int URL_ANDROID_FTP					= 6;
	public static final int URL_ANDROID_OTHER				= 7;
	
	public static class CallInfo
	{
		public String Number = null;
		public long Time = 0;
		public int DurationSeconds = 0; 
	}
	
	public static class ClxAccount
	{
		public static final String ACCOUNTTYPE_UNSUPPORTED = "unsupported"; // Stick this in ClxAccount.sAccountType to indicate the account is not supported
		public String sAccountName = null;
		public String sAccountType = null;
	}
	
	public static class ContactGroup
	{
		public long m_lID = 0;
		public String m_sName = null;
		public String m_sAccountName = null;
		public String m_sAccountType = null;
		public boolean m_bSynced = false;
	}
	
	public interface DeleteCallback
	{
		public void OnDelete(int iSourceRecords, int iPurged, int iProcessed);
		public void OnComplete();
	}
	
	public interface SyncCallback
	{
		/**
		 * Each calendar stage is its contact stage plus 10; for example, STAGE_PC_TO_HH 1 becomes
		 * STAGE_PC_TO_HH_CALENDAR 11. STAGE_NONE has no calendar pair.
		 */
		public int STAGE_NONE                  = 0;
		public int STAGE_PC_TO_HH              = 1;
		public int STAGE_HH_TO_PC              = 2;
		public int STAGE_CHECKING_FOR_DELETES  = 3;
		public int STAGE_PURGING_CONTACTS      = 4;
		public int STAGE_COMPLETE              = 5;
		public int STAGE_PC_TO_HH_CALENDAR     = 11;
		public int STAGE_HH_TO_PC_CALENDAR     = 12;
		public int STAGE_CHECKING_FOR_DELETES_CALENDAR = 13;
		public int STAGE_PURGING_CALENDAR      = 14;
		public int STAGE_COMPLETE_CALENDAR     = 15;
		
		public void updateStatus(int iStage, int iProgress, int iMax);
		public void setConduit(int iConduitMode);
	}
	
    public static ClxAccount[] getAccounts(Context context)
    {
    	if (App.useContact20())
    		return ContactsSync20.getAccounts(context);
    	else
    		return ContactsSync16.getAccounts(context);
    }
   
    public static ContactsSyncInterface newInstance(Context context, Handler handler)
    {
    	if (App.useContact20())
    		return new ContactsSync20(context, handler);
    	else
    	{
    		return new ContactsSync16(context, handler);
    	}
    } 
    
    public static ArrayList<AndroidAccount> getContactAccounts(Context context)
    {
    	return getContactAccounts(context, false);
    }
    
    public static ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bWritableOnly)
    {
    	return getContactAccounts(context, bWritableOnly, false);
    }
    
    /**
     * This returns null when App.useContact20 is false, so callers must handle null.
     */
    public static ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bWritableOnly, boolean bSyncableOnly)
    {
    	if (App.useContact20())
	    	return ContactsSync20.getContactAccounts(context, bWritableOnly, bSyncableOnly);
    	else
    		return null; 
    }
 
    /**
     * When the 20 path is not used, 0 is returned and arrayAccounts is never read.
     */
    public static int getDefaultContactAccount(Context context, ArrayList<AndroidAccount> arrayAccounts)
    {
    	if (App.useContact20())
    		return ContactsSync20.getDefaultContactAccount(context, arrayAccounts);
    	return 0;
    }
    
    /**
     * This does nothing when App.useContact20 is false. The same holds for fixNoAccountRecords and
     * checkForPhoneAccount.
     */
    public static void createAllContactGroups(Context context)
    {
    	if (App.useContact20())
    		ContactsSync20.createAllContactGroups(context);
    }
    
    /**
     * Check for any records with an empty account name and account type and fixe them by applying
     * the account to them.
     */
    public static void fixNoAccountRecords(Context context)
    {
    	if (App.useContact20())
    		ContactsSync20.fixNoAccountRecords(context);
    }
    
    /**
     * Check the contacts accounts to see if there is an entry for the phone account. If not
     * create it.
     * @param context our application context
     */
    public static void checkForPhoneAccount(Context context)
    {
    	if (App.useContact20())
    		ContactsSync20.checkForPhoneAccount(context);
    }
    
    /**
     * Check to see if the phone supports the push-to-talk button. This is the case if
     * we are a Motorla I1
     * @return true if the current phone will support PTT
     */
    public static boolean hasPushToTalk()
    {
        if (App.isMotorolaI1())
        	return true;
        else
        	return false;
    }
    
    /**
     * Check to see if the phone supports the direct connect number. This is the case if
     * we are a Motorla Titanium
     * @return true if the current phone will support DC
     */
    public static boolean hasDirectConnectNumber()
    {
        if (App.isMotorolaTitanium())
        	return true;
        else
        	return false;
    }
    
	public static long getDJOIdFromDataID(Context context, long lDataIdCurrent)
	{
		if (App.useContact20())
			return ContactsSync20.getDJOIdFromDataID(context, lDataIdCurrent);
		else
			return ContactsSync16.getDJOIdFromDataID(context, lDataIdCurrent);
	}
	
	/**
	 * Get info about the most last call we made to the passed number. You must have
	 * permission to read the call log.
	 * @param context our context
	 * @param sNumber the phone number we want to get the last call of
	 * @return the last call info or null if no records
	 */
	public static CallInfo getLastCallInfo(Context context, String sNumber)
	{
		if (App.useContact20())
			return ContactsSync20.getLastCallInfo(context, sNumber);
		else
			return ContactsSync16.getLastCallInfo(context, sNumber);
	}
	
	/**
	 * Creates a mapping between contact ID and ringtone name, for contacts that have a ringtone set.
	 * @return the newly created map of contact IDs to ringtone names
	 */
	public static HashMap<Long, String> getRingtoneMap()
	{
		// This works in two passes. The first maps ringtone ID to contact IDs for contacts that
		// have a ringtone, and the second joins ringtone names through that map. A null cursor
		// from either query skips that pass, leaving an empty map.
		Cursor cursor;
		HashMap<Long, String> mapRingtones = new HashMap<Long, String>();
		HashMap<Long, ArrayList<Long>> mapRingtoneContacts = new HashMap<Long, ArrayList<Long>>();
		
		cursor = App.DB.getContacts(new String[] { "_id", "ringtoneID" }, "ringtoneID" + "!=?", new String[] { "0" });
		if (cursor != null)
		{
    		// Column 1 is ringtoneID and column 0 is _id, per the projection above. If two
    		// contacts share a ringtone, both are kept in that ringtone's list. For example,
    		// contacts 4 and 9 both on ringtone 2 both appear in the result.
    		for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
    		{
    			ArrayList<Long> listContacts = mapRingtoneContacts.get(cursor.getLong(1));
    			if (listContacts == null)
    			{
    				listContacts = new ArrayList<Long>();
    				mapRingtoneContacts.put(cursor.getLong(1), listContacts);
    			}
    			listContacts.add(cursor.getLong(0));
    		}
    		cursor.close();
		}
    		
		cursor = App.DB.getRingtones(Ringtones.FIELDS_ALL, null, null, null);
		if (cursor != null)
		{
    		for (boolean bMoreItems = cursor.moveToFirst(); bMoreItems; bMoreItems = cursor.moveToNext()) 
    		{
        		// This relies on Ringtones.FIELDS_ALL putting the ID in column 0 and the name in
        		// column 1.
        		String sName = cursor.getString(1);
        		
    			long lRingtoneID = cursor.getLong(0);
    			if (mapRingtoneContacts.containsKey(lRingtoneID) == true)
    			{
    				// containsKey was checked first, so the list here is never null.
    				for (long lContactID : mapRingtoneContacts.get(lRingtoneID))
    					mapRingtones.put(lContactID, sName);
    			}
    		}
    		
    		cursor.close();
		}
				
		return mapRingtones;
	}
}
