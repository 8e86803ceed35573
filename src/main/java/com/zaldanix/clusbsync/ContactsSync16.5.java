package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import java.util.ArrayList;

public class ContactsSync16 implements ContactsSyncInterface 
{		
    // Context is needed for things like ContentResolver
    private Context mContext   				= null;
	private ContentResolver mContent		= null;
	private ContactsSync.SyncCallback mSyncCallback		= null;
	private boolean m_bCancel				= false;
    private ArrayList<Long> m_arraySyncAutoIds = null;
    protected boolean m_bSyncing            = false;
    private boolean m_bIsReadAndroidData    = false;
    
    private Uri CONTACT_URI						= null;

    private Uri CONTACT_NAME_URI				= null;
    private Uri CONTACT_EMAIL_URI				= null;
    private Uri CONTACT_PHONE_URI				= null;
    private Uri CONTACT_ORGANIZATION_URI		= null;
    private Uri CONTACT_GROUP_URI				= null;
    private Uri CONTACT_GROUPMEMBERSHIP_URI		= null;
    
    // Column names
    private String FIELD_CONTACTID				= null;
    private String FIELD_MIMETYPE				= null;
    private String FIELD_KIND					= null;
    private String FIELD_ROWID					= null;
    
    // Sync Stats
    public boolean SYNCRESULT_RESULT                                   = false;
    public boolean SYNCRESULT_PURGED                                   = false;
    public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE                    = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE                   = 0;
    public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE                   = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE              = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE            = 0;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE            = 0;
    public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE                    = 0;
    public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE             = 0;
    public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE                 = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE                 = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE                   = 0;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE          = 0;
    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE          = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE            = 0;
    public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE                   = false;
    	
    private void logUris() {
    	if(Log.isEnabled()) {
	    	logUri(CONTACT_URI);
	    	logUri(CONTACT_NAME_URI);
	    	logUri(CONTACT_ORGANIZATION_URI);
	    	logUri(CONTACT_PHONE_URI);
	    	logUri(CONTACT_EMAIL_URI);
	    	logUri(CONTACT_GROUP_URI);
	    	logUri(Contacts.Extensions.CONTENT_URI);
	    	// Only the group membership URI is checked for null before logging.
	    	if(CONTACT_GROUPMEMBERSHIP_URI != null)
	    		logUri(CONTACT_GROUPMEMBERSHIP_URI);
    	}
	}
    
	public boolean sync() {
		return sync(0,false, false);
	}
	
	// syncDirection: 1 = PC -> HH, 0 = Both, -1 = HH -> PC
	public boolean sync(long syncDirection) {
		return sync(syncDirection, false, false);
	}
	
    /**
     * The id list stays stored after this call and is seen by later syncs.
     */
    public boolean sync(long syncDirection, ArrayList<Long> arraySyncAutoIds) {
        m_arraySyncAutoIds = arraySyncAutoIds;
        
        return sync(syncDirection, false, false);
    }

	public boolean sync(long syncDirection, boolean bIsLinking, boolean bUseConduits) {
	    return sync(syncDirection, bIsLinking, bUseConduits, false);
	}
	
    @SuppressWarnings("unused")
    public boolean sync(long syncDirection, boolean bIsLinking, boolean bUseConduits, boolean bIsReadAndroidData) {
	    // m_bSyncing is set here and cleared at the end of this method and at the early return.
	    m_bSyncing = true;
	    m_bIsReadAndroidData = bIsReadAndroidData;
    	boolean bRet = true;
    	long startTime = 0;
    	
    	try {
    		Log.d("ContactsSync16", "SYNC START");
    		
    		startTime = System.currentTimeMillis();
    		
    		if(syncDirection==1)
    			Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_PC_TO_HH");
    		if(syncDirection==0)
    			Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_BOTH");
    		if(syncDirection==-1)
    			Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");
    			
        	if(App.isMotoBlur(mContext))
        		Log.d("ContactsSync16","Device uses MotoBlur");

	        loadSettings();
	        initializeSync(true);
	        
	        // Initialize results
	        {
	    	    SYNCRESULT_RESULT                                   = false;
	    	    SYNCRESULT_PURGED                                   = false;
	    	    SYNCRESULT_CONTACTS_ADDED_TO_DEVICE                 = 0;
	    	    SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE               = 0;
	    	    SYNCRESULT_CONTACTS_DELETED_TO_DEVICE               = 0;
	    	    SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE          = 0;
	    	    SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE        = 0;
	    	    SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE        = 0;
	    	    SYNCRESULT_CONTACTS_READ_FROM_DEVICE                = 0;
	    	    SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE         = 0;
	    	    SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE             = 0;
	    	    SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE             = 0;
	    	    SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE               = 0;
	    	    SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE      = 0;
	    	    SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE      = 0;
	    	    SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE        = 0;
	    	    SYNCRESULT_NO_CATEGORIES_SYNCABLE             		= false;
	        }
	        
	        // This return skips the rest, so SYNCRESULT_RESULT is not written for this run.
	        if(IsAnyCategorySyncable()==false) {
        	    SYNCRESULT_NO_CATEGORIES_SYNCABLE               = true;
	            Log.d("ContactsSync16","sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
        	    m_bSyncing = false;
        	    return false;	// No Categories Enabled
	        }
	        
	        // Any "A" or "a" in the purge preference turns on purging, which skips reading device
	        // data into the CLDB.
	        String szPrefPurge = App.DB.getPrefStr("purge", null);
	        
	        boolean bPurge = false;
	        if(szPrefPurge != null)
	        {
		        if(szPrefPurge.contains("A") || szPrefPurge.contains("a"))
		        	bPurge = true;
	        }
	        
	        // The default "ADTM" contains "A", so contacts sync unless the stored preference
	        // leaves it out. A null or empty preference also enables the sync.
	        String szPrefConduit = App.DB.getPrefStr("conduits", "ADTM");
	        
	        boolean bConduit = false;
	        if(szPrefConduit != null)
		        if(szPrefConduit.contains("A") || szPrefConduit.contains("a"))
		        	bConduit = true;
	        
	        if(szPrefConduit==null || szPrefConduit.equals(""))
	        	bConduit = true;
	        
	        // Without conduits the preference is ignored and the sync always runs.
	        if(bUseConduits==false)
	        	bConduit = true;	// Just perform Sync
	        
	        Log.d("ContactsSync16","-- Sync Settings --");
        	Log.d("ContactsSync16","  Purging: " + bPurge);
        	Log.d("ContactsSync16","  Syncing Groups: " + isGroupSupported());	        
        	
        	// Errors from here on are logged and make the result false
        	try {
		        if(bConduit)
		        {
			        // Device data is only read into the CLDB when not purging
			        if(!bPurge) 
			        { 
			        	if(m_bCancel==false && (syncDirection==0 || syncDirection==-1))
			        		bRet = syncToCLDB();
			        } 
			        
			        if(bRet)
			        {
			        	if(m_bCancel==false && (syncDirection==0 || syncDirection==1))
			        		bRet = syncToAndroidDB();
			        	else if(m_bCancel==false && syncDirection==-1)
			        	{
			        		bRet = true;	// Only sync to CLDB
			        	}
			        	else if(m_bCancel==true) 
			        	{
			        		Log.d("ContactsSync16","Skipping syncToAndroidDB() since canceling");
			        	}
			        }
			        
			        // The tracking pre-time is reset to 1 ms only after a successful pass.
			        if(bRet==true)	// Reset the pre-time
			        	App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", 1, false);	// 1ms
			        
			        // A cancel always makes the result false, even if every step that ran
			        // succeeded.
			        if(m_bCancel==true)
			        	bRet =false;
		        }
		        
		        // The OS version is saved even when the contacts sync itself is skipped.
		        int nSdkVersion = App.GetSdkVersion();
		        App.DB.setPrefLong("deviceOsVersion", (long)nSdkVersion, false);
		
		        logTimeUsed();
        	} catch(Exception e) { Log.e("ContactsSync16", "ContactsSync16.sync()",e); bRet = false; }
    	} catch(Exception e) {
    		Log.e("ContactsSync16", "ContactsSync16.sync()",e);
			bRet = false;
		}
        
        long endTime= System.currentTimeMillis();
        long nSeconds = (endTime - startTime) / 1000;
        long diff;
        // Elapsed time is split into whole minutes and leftover seconds, e.g. 125 s logs as "2
        // minutes, 5 seconds".
        Log.d("ContactsSync16", "Sync Time: " + (diff=(nSeconds/60)) + " minutes, " + (nSeconds-(diff*60)) + " seconds");

    	SYNCRESULT_RESULT= bRet;
		Log.d("ContactsSync16", "SYNC END (" + bRet + ")");
        m_bSyncing = false;
		return bRet;
	}

	public boolean deleteRecord(long nldid)
	{
		try
		{
			// The record is addressed by appending its id to CONTACT_URI. This returns true
			// whether or not a row was deleted; only an exception gives false.
			Uri deleteUri = android.net.Uri.withAppendedPath(CONTACT_URI, Long.toString(nldid));
			
			mContent.delete(deleteUri, null, null);
			return true;
		}
	    catch(Exception e) {Log.e("ContactsSync16", "deleteRecord(" + nldid + ")",e);}
	    return false;
	}
	

	
    /*-----------------------------------------------------------------
	 * Name: deleteDataRows() 
	 * Description: Deletes the data rows of the passed contact
	 * Parameters: 
	 *   contactId=contact whose rows are deleted
	 *   dUri=Uri where the data to delete is located
	 *   szKind=if not null, only rows of this kind are deleted
	 * Returns: number of rows deleted
	 *-----------------------------------------------------------------*/
	@SuppressWarnings("unused")
	private int deleteDataRows(long contactId, Uri dUri, String szKind) {
		// Without szKind every data row of the contact under dUri is deleted.
		String szWhereClause = FIELD_CONTACTID + "=?";
		String[] args = null;
		Cursor c = null;
		String[] aData = new String[] { FIELD_ROWID };
		ArrayList<Long> aIds = new ArrayList<Long>();
		int nIndex = 0;
		int nCount = 0;
		int count = 0;
		
		if(szKind != null)
		{
			szWhereClause = szWhereClause + " AND " + FIELD_KIND + "=?";
			String w[] = { Long.toString(contactId), szKind };
			args = w;
		}
		else
		{
			String w[] = { Long.toString(contactId) };
			args = w;
		}

		c = mContent.query(dUri, aData, szWhereClause, args, null);
		if(c != null)
		{
			// All ids are collected and the cursor closed before any delete runs, so no row is
			// deleted while the query cursor is open.
			boolean bMoreData = c.moveToFirst();
			while(bMoreData)
			{
				aIds.add(c.getLong(0));
				bMoreData = c.moveToNext();
			}
			
			c.close();
		}
		
		nCount = aIds.size();
		for(nIndex=0;nIndex<nCount;nIndex++)
		{
			Uri deleteName = android.net.Uri.withAppendedPath(dUri, Long.toString(aIds.get(nIndex)));
			count += mContent.delete(deleteName, null, null);
		}
		
		// The count is the sum reported by each delete, so it is 0 when no rows matched.
		return count;
	}
	
	/**
	 * Returns the id of the first matching data row, or 0 when none matches or the query returns
	 * null. A null or empty mime type matches any row of the contact.
	 */
	private long findFirstDataRow(long contactId, Uri dUri, String szMimeType) {
		String szWhereClause = null;
		String[] args = null;
		Cursor c = null;
		String[] aData = new String[] { FIELD_ROWID };
		long id = 0;
		
		szWhereClause = FIELD_CONTACTID + "=?";
		if(szMimeType != null && szMimeType.equals("") == false)
		{
			szWhereClause += "AND " + FIELD_MIMETYPE + "=?";
			String w[] = { Long.toString(contactId), szMimeType };
			args = w;
		}
		else
		{
			String w[] = { Long.toString(contactId) };
			args = w;
		}

		c = mContent.query(dUri, aData, szWhereClause, args, null);
		if(c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			id = c.getLong(0);
		}
		
		if(c != null)
			c.close();
		
		return id;
	}
	
	private void updateSyncCallback(int percent, int index, int count)
	{
		// Nothing is reported when no callback is set.
		if(mSyncCallback != null)
		{
		    mSyncCallback.setConduit(65);
			mSyncCallback.updateStatus(percent, index, count);
		}
	}
	
	public void setSyncCallback(ContactsSync.SyncCallback callback)
	{
		mSyncCallback = callback;
	}
	
	/**
	 * Delegates with 0 as the third argument.
	 */
	protected boolean syncRecordToCLDB(long nldid, long nSyncFlags) {
		return syncRecordToCLDB(nldid, nSyncFlags, 0);
	}
	
}
