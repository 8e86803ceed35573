package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ContactsSync16 implements ContactsSyncInterface
{
    private static boolean USE_MERGED_RECORDS;

    private Context mContext              = null;
    private ContentResolver mContent      = null;
    private Hashtable<Long, String> m_hashGroupIdToName = null;
    private Hashtable<String, Long> m_hashGroupNameToId = null;
    private boolean m_bCancel             = false;
    
    // This is the id for the 'system group - My Contacts' group
    private long m_lSystemGroupContactsID = 0;

    private Uri CONTACT_URI              = null;
    private Uri CONTACT_GROUP_URI        = null;
    private String[] FIELDS_GROUP        = null;
    private String FIELD_ROWID           = null;
    private String FIELD_DELETED         = null;
    private String FIELD_ACCOUNTNAME     = null;
    private String FIELD_ACCOUNTTYPE     = null;
    
    public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE        = 0;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;

    private String[][] m_sAccountEntries  = null; // Entries in this array are array entries of [0]AccountType, [1]AccountName
    private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup = null;
    
	/**
	 * Deletes from our db the contacts whose linked Android row no longer exists. Both id lists
	 * are walked in ascending order, then the deletes are applied unless they look like a mass
	 * loss.
	 */
	@Override
    public boolean syncDeleteAndroidRecords()
	{
		boolean bSuccess             = false;
		String[] FIELDS_ANDROIDIDS   = new String[] { FIELD_ROWID };
        long lTotal                  = 0; // Number of records from our db
		long lAndroidId              = 0; // Current id of the android cursor
        long lClAndroidId            = 0; // Android id stored in our db
        long lClDjoId                = 0;
        long lSystemTimeStart        = 0;  
        ArrayList<Long> oAndroidIdsToDelete = new ArrayList<Long>();
        Cursor cursorAndroidIds      = null;
        ArrayList<ClSqlDatabase.IdInfo> idInfo = null;
        HashMap<Long, Long> hashMerged = new HashMap<Long, Long>();
        ArrayList<Long> oAndroidIdsToMerge = new ArrayList<Long>();
        String[] FIELDS_CONTACTS = { "fullName", "_id" };
        String[] ARGS_CONTACTS = { "0" };
        
		try
		{
			Log.d("ContactsSync16", "syncDeleteAndroidIds()");
            
	        // Load the account information for verification later
	        loadSettings();
	        
	        // Initialize the contact sync
	        initializeSync();
			
	        lSystemTimeStart = System.currentTimeMillis();
	        
	        // Build a list of ids from both our database and the android database, they must be in order!
	        cursorAndroidIds = mContent.query(
                    CONTACT_URI,
                    FIELDS_ANDROIDIDS,
                    null, // selection
                    null, // selection args
                    FIELD_ROWID + " ASC");
	        
	        Log.d("ContactsSync16", "Building id list from our db");
	        idInfo = App.DB.getContactIdInfo(0L, "id ASC");
	        boolean bMoreAndroidIds = cursorAndroidIds.moveToFirst();
	        lTotal = idInfo.size();
	        if(bMoreAndroidIds)
	            lAndroidId = cursorAndroidIds.getLong(0);
	        
	        addTimeUsed("Build ids in android and our db", System.currentTimeMillis() - lSystemTimeStart);
	        Log.d("ContactsSync16", "CL Count: " + lTotal + ", Android Count: " + cursorAndroidIds.getCount());
	        
	        // If m_sAccountEntries is null this throws and is caught below, so the scan ends and
	        // no deletes are made.
	        int nLength = m_sAccountEntries.length;
	        
            // See if any of the ids in our db do not exist in the androidid list, delete 
            // those from our db
            lSystemTimeStart = System.currentTimeMillis();
            boolean bMoreRecords = lTotal > 0;
            int i = 0;
            int nIndex = 0;
            while(bMoreRecords && !m_bCancel)
            {
                checkPause();
                
				updateSyncCallback(3, ++i, i + 1);

				lClDjoId = idInfo.get(nIndex).m_lAutoId;
                lClAndroidId = idInfo.get(nIndex).m_lAndroidId;
                
                // If we are supposed to skip over merged records, do that
                if(bMoreAndroidIds && USE_MERGED_RECORDS)
                {
	                // Merge walk: the cursor only moves forward until its id reaches the db
	                // record's Android id, so each native row is read once across the whole loop.
	                while(bMoreAndroidIds && (lAndroidId < lClAndroidId || hashMerged.get(0L) != null))
	                {
	                	if(hashMerged.get(0L) != null)
	                		Log.d("ContactsSync16", "Skipping over merged record: " + lAndroidId);
	                	bMoreAndroidIds = cursorAndroidIds.moveToNext();
	                	if(bMoreAndroidIds)
	                		lAndroidId = cursorAndroidIds.getLong(0);
	                }
                }
                // Not merged records, make sure we skipped any under a specific id
                else if(bMoreAndroidIds)
                {
                    while(bMoreAndroidIds && lAndroidId < lClAndroidId)
                    {
                        bMoreAndroidIds = cursorAndroidIds.moveToNext();
                        if(bMoreAndroidIds)
                        	lAndroidId = cursorAndroidIds.getLong(0);
                    }
                }
                
                // A record counts as deleted in native when the cursor has passed its Android id
                // or has run out. An Android id of 0 means the record was never linked to a native
                // contact, so it is never treated as deleted.
                if((lAndroidId > lClAndroidId || !bMoreAndroidIds) && lClAndroidId != 0)
                {
                    // A missing native row is only deleted when the record's account type and name
                    // are both non-empty and match an entry in m_sAccountEntries, ignoring case.
                    // Records with a null or empty account are never deleted here.
                    boolean bInAccountList = false;
                    for(int n = 0; n < nLength; n++)
                    {
                        // Verify that the account is in our custom accounts list, if it is not, then
                        // an account was removed
                        if(idInfo.get(nIndex).m_sAccountName != null && idInfo.get(nIndex).m_sAccountType != null &&
                                idInfo.get(nIndex).m_sAccountName.length() > 0 && idInfo.get(nIndex).m_sAccountType.length() > 0 &&
                                idInfo.get(nIndex).m_sAccountName.equalsIgnoreCase(m_sAccountEntries[n][1]) &&
                                idInfo.get(nIndex).m_sAccountType.equalsIgnoreCase(m_sAccountEntries[n][0]))
                        {
                            bInAccountList = true;
                        }
                    }

                    if(bInAccountList)
                        oAndroidIdsToDelete.add(lClDjoId);
                    else
                        Log.d("ContactsSync16", "Ignoring delete since account not in sync (" + idInfo.get(nIndex).m_sAccountName + 
                                ", " + idInfo.get(nIndex).m_sAccountType + ") " + lClDjoId);
                }
                nIndex++;
                
                bMoreRecords = nIndex < lTotal;
            }
            
            addTimeUsed("Scan for deleted ids", System.currentTimeMillis() - lSystemTimeStart);
            
            // Loop through each of the ids to delete and delete the contact
            lSystemTimeStart = System.currentTimeMillis();
            // nLength now holds the delete count for the guard below. With 100 records the
            // threshold is (int)(100 * 0.9) = 90, so 90 or more deletes are all skipped and 89 go
            // ahead. With 0 records the threshold is 0, so the empty list is skipped too.
            nLength = oAndroidIdsToDelete.size();
            Log.d("ContactsSync16", "syncDeleteAndroidRecords() found " + nLength + " deletes");
            Log.d("ContactsSync16", "Records in DJO: " + lTotal + ", Records deleted in native: " + nLength);
            
            // If 90% or more of our records appear deleted in native, skip the deletes so
            // our database is never cleared by a faulty scan.
            if(nLength >= (int)((double)lTotal * 0.9))
            	Log.d("ContactsSync16", "Ignoring deletes, since too many deleted in native");
            else
            {
	            for(int n = 0; n < nLength && !m_bCancel; n++)
	            {
	                checkPause();
	                
	                lClDjoId = oAndroidIdsToDelete.get(n);
	                
	                // Only the first five deletes are logged by name, because each name costs an
	                // extra db query. That query only runs when logging is enabled.
	                if(n < 5)
	                {
	                	if(Log.isEnabled())
	                	{
	                		String sName = "";
		                	// ARGS_CONTACTS is reused for each lookup, so only its single slot is
		                	// overwritten.
		                	ARGS_CONTACTS[0] = Long.toString(lClDjoId);
			                Cursor cursorContacts = App.DB.getContacts(FIELDS_CONTACTS, "_id=?", ARGS_CONTACTS);
			                if(cursorContacts != null)
			                {
			                	if(cursorContacts.moveToFirst())
			                		sName = cursorContacts.getString(0);
			                	cursorContacts.close();
			                }
			                Log.d("ContactsSync16", "Deleting id " + lClDjoId + " (" + sName + ")");
	                	}
	                }
	                else if(n == 5)
	                	Log.d("ContactsSync16", "Deleting more...");
	                	
	                // A return above 0 counts as a delete. Anything else, including a record that
	                // was already gone, counts as failed.
	                if(App.DB.deleteContact(lClDjoId) > 0)
	                    SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE++;
	                else
	                    SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE++;
	            }
                
	            // lSystemTimeStart is reused here to hold the elapsed milliseconds.
	            lSystemTimeStart = System.currentTimeMillis() - lSystemTimeStart;
	            Log.d("ContactsSync16", "syncDeleteAndroidRecords() - deletes completed (" + lSystemTimeStart + "ms)");
	            addTimeUsed("Sync deletes from android", lSystemTimeStart);
            }
		}
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "syncDeleteAndroidRecords()", ex);    
        }
        
        // Closed after the catch so the cursor is also released when the scan throws.
        if(cursorAndroidIds != null)
        	cursorAndroidIds.close();
		
		return bSuccess;
	}
	
    /**
     * Builds the id-to-name and name-to-id maps of native groups and finds the id of the system
     * "Contacts" group. It then builds the name-keyed map of device groups used by isGroupSyncable
     * and getGroupID.
     */
    private boolean buildGroupMap()
    {
        Cursor cursor  = null;

        Log.d("ContactsSync16", "buildGroupMap()");
        
        String sName = null;
        long lId = 0;
        String sSystemId = null;
        long lContactsID = 0;
        try
        {
            m_hashGroupIdToName = new Hashtable<Long,String>();
            m_hashGroupNameToId = new Hashtable<String, Long>();

            cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, null, null, null);
            m_lSystemGroupContactsID = 0;
            if(null != cursor)
            {
	            Log.d("ContactsSync16", "Found " + cursor.getCount() + " groups");
	
	            boolean bMoreMap = cursor.moveToFirst();
	            while(bMoreMap)
	            {
	                sName = cursor.getString(0);
	                lId = cursor.getLong(1);
	                sSystemId = cursor.getString(2);
	                if(null != sName)
	                {
		                // Groups whose system_id is "Contacts" stay out of the name maps, and only
		                // their id is kept.
		                if(null == sSystemId || !sSystemId.equalsIgnoreCase("Contacts"))
		                {
		                    Log.d("ContactsSync16", "Group: \"" + sName + "\" [" + lId + "]");
		                    m_hashGroupIdToName.put(lId, sName);
		                    m_hashGroupNameToId.put(sName, lId);
		                    // A group with this name is only a fallback candidate for the system
		                    // group. If several exist, the last one read wins.
		                    if(sName.equalsIgnoreCase("System Group: My Contacts"))
		                    {
		                        lContactsID = lId;
		                    }
		                }
		                if(null != sSystemId)
		                {
		                    if(sSystemId.equalsIgnoreCase("Contacts"))
		                    {
		                        // If more than one group has system_id "Contacts", the first one
		                        // read is kept.
		                        if(0 == m_lSystemGroupContactsID)
		                            m_lSystemGroupContactsID = lId;
		                        Log.d("ContactsSync16", "Group: \"" + sName + "\" [" + lId + "] (Contact System Group)");
		                    }
		                }
	                }
	
	                bMoreMap = cursor.moveToNext();
	            }
	            cursor.close();
	            cursor = null;
	
	            // Fall back to the group found by name if no system group was found
	            if(0 == m_lSystemGroupContactsID && 0 != lContactsID)
	            {
	                Log.d("ContactsSync16", "Using potential system group as actual system group (" + lContactsID + ")");
	                m_lSystemGroupContactsID = lContactsID;
	            }
	
	            // Last attempt to find the system group, it may have been deleted
	            if(0 == m_lSystemGroupContactsID)
	            {
	                Log.d("ContactsSync16", "No system group found, checking for deleted system group");
	                // This query filters on system_id directly, in case the first pass did not
	                // produce the system group.
	                String sWhereClauseSystemId = "system_id=?";
	                String [] sWhereArgsSystemId = new String[] { "Contacts" };
	                cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sWhereClauseSystemId, sWhereArgsSystemId, null);
	                if(null != cursor)
	                {
	                    if(cursor.moveToFirst())
	                        m_lSystemGroupContactsID = cursor.getLong(1);
	                    cursor.close();
	                    cursor = null;
	                }
	            }
	
	            if(0 == m_lSystemGroupContactsID)
	                Log.d("ContactsSync16", "Unable to find system group");
	            else
	                Log.d("ContactsSync16", "Found system group " + m_lSystemGroupContactsID);
            }
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "buildGroupMap()", ex);
        }

        // The cursor is only non-null here if an exception skipped the close inside the try.
        if(null != cursor)
            cursor.close();
        
        // Load the list of groups available on the device
        try
        {
	        ArrayList<ContactsSync.ContactGroup> arrayGroups = getContactGroups(mContext);
	        m_hashGroupNameToContactGroup = new HashMap<String, ContactsSync.ContactGroup>();
	        if(arrayGroups != null)
	        {
	        	int nLength = arrayGroups.size();
	        	for(int n = 0; n < nLength; n++)
	        	{
	        		ContactsSync.ContactGroup contactGroup = arrayGroups.get(n);
	
	        		// The name is our key
	        		String sKey = null;
	        		
	        		// A null name becomes "" so the key starts with nothing rather than the text
	        		// "null".
	        		if(contactGroup.m_sName == null)
	        			contactGroup.m_sName = "";
	        		
	        		// Keys look like "Friends-user-com.google". A group without an account becomes
	        		// "Friends--", so it cannot collide with a group that has an account.
	        		if(contactGroup.m_sAccountName != null && contactGroup.m_sAccountType != null)
	        			sKey = contactGroup.m_sName + "-" + contactGroup.m_sAccountName + "-" + contactGroup.m_sAccountType;
	        		else
	        			sKey = contactGroup.m_sName + "--"; // We add the extra trailing dash since if it does exist, it will be sorounded by acount name and type
	        		
	        		// Upper-casing makes every lookup against this map case-insensitive.
	        		sKey = sKey.toUpperCase();
	        		m_hashGroupNameToContactGroup.put(sKey, contactGroup);
	        	}
	        	
	        	Log.d("ContactsSync16", "getContactGroups() found " + arrayGroups.size() + " records");
	        }
	        else
	        	Log.d("ContactsSync16", "getContactGroups() found no records");
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "buildGroupMap() (2)", ex);
        }
        
        Log.d("ContactsSync16", "buildGroupMap() found " + m_hashGroupIdToName.size() + " groups");

        return false;
    }
    
    /**
     * Does the group specified exist in google and are we syncing it?
     * @param sGroupName The group name to be checked.
     * @return true if the group is unknown, not a google group, or a synced google group
     */
    protected boolean isGroupSyncable(String sGroupName)
    {
    	if(m_hashGroupNameToContactGroup != null)
    	{
	    	boolean bFoundGroup = false;
	    	// Only the no-account form of the key is looked up. A group stored with an account
	    	// never matches, so it is treated as unknown and reported syncable.
	    	String sKey = sGroupName + "--";
	    	sKey = sKey.toUpperCase();
	        ContactsSync.ContactGroup contactGroup = m_hashGroupNameToContactGroup.get(sKey);
	        if(contactGroup != null)
	        {
	    		// A google group is syncable only when it is marked synced. Groups of any other
	    		// account type are always syncable.
	    		if(contactGroup.m_sAccountType != null && contactGroup.m_sAccountType.equalsIgnoreCase("com.google"))
	        	{
	        		if(contactGroup.m_bSynced)
	        			bFoundGroup = true;
	        	}
	    		else
	    			bFoundGroup = true;
	        }
	        else
	        	bFoundGroup = true;
	        
	        return bFoundGroup;
    	}
    	
    	// Returns false until buildGroupMap has created the map.
    	return false;
    }
    
    protected long getGroupID(String sGroupName)
    {
    	if(m_hashGroupNameToContactGroup != null)
    	{
	    	// Uses the same no-account key as isGroupSyncable. The result is 0 when the group is
	    	// not found or the map is not built.
	    	String sKey = sGroupName + "--";
	    	sKey = sKey.toUpperCase();
	        ContactsSync.ContactGroup contactGroup = m_hashGroupNameToContactGroup.get(sKey);
	        if(contactGroup != null)
	        	return contactGroup.m_lID;
    	}
    	
    	return 0;
    }
	
	/**
	 * This is a purge for testing, it deletes all contacts and contact groups.
	 */
    @Override
    public boolean debugPurgeAllContacts()
    {
        return debugPurgeAllContacts(null);
    }
    
    @Override
    public boolean debugPurgeAllContacts(ContactsSync.DeleteCallback oCallback)
    {
        ArrayList<Long> oAndroidIdsToDelete = new ArrayList<Long>();
        String[] FIELDS_ANDROIDIDS   = new String[] { FIELD_ROWID };
        String sDeleteWhere          = FIELD_DELETED + "=?";
        String[] sDeleteWhereArgs    = new String[] { "0" };
        String sIdWhere              = FIELD_ROWID + "=?";
        String[] sIdWhereArgs        = new String[1];
        Cursor cursorAndroidIds      = null;
        int nDeleted                 = 0;
        int nTotal                   = 0;
        int nFailed                  = 0;
        boolean bSuccess             = false;
        
        try
        {
            Log.d("ContactsSync16", "debugPurgeAllContacts() START");

            // First a bulk delete. The returned success reflects only this step.
            mContent.delete(CONTACT_URI, null, null);
            bSuccess = true;
            
            Log.d("ContactsSync16", "debugPurgeAllContacts() END");
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "debugPurgeAllContacts()", ex);    
        }
        
        // Rows still marked not deleted are then deleted one at a time. A failure on one row is
        // counted and does not stop the rest.
        try
        {
            // Build a list of the ids that are still not deleted in the android database
            cursorAndroidIds = mContent.query(
                    CONTACT_URI,
                    FIELDS_ANDROIDIDS,
                    sDeleteWhere, // selection
                    sDeleteWhereArgs, // selection args
                    null);
            
            if(null != cursorAndroidIds)
            {
                boolean bMore = cursorAndroidIds.moveToFirst();
                while(bMore)
                {
                    oAndroidIdsToDelete.add(cursorAndroidIds.getLong(0));
                    bMore = cursorAndroidIds.moveToNext();
                }

                cursorAndroidIds.close();
            }

            nTotal = oAndroidIdsToDelete.size();

            Log.d("ContactsSync16", "debugPurgeAllContacts() deleting " + nTotal + " records manually");

            for(int nIndex = 0; nIndex < nTotal && !m_bCancel; nIndex++)
            {
            	Long lnResult = oAndroidIdsToDelete.get(nIndex);
            	sIdWhereArgs[0] = Long.toString(lnResult.longValue());

            	try
            	{
            		Uri u = Uri.withAppendedPath(CONTACT_URI, Long.toString(lnResult.longValue()));
            		// The id is passed both in the URI path and in the where clause.
            		nDeleted += mContent.delete(u, sIdWhere, sIdWhereArgs);
            	}
            	catch(Exception ex)
            	{
            		Log.e("ContactsSync16", "debugPurgeAllContacts() - deleting record", ex);
            		nFailed++;
            	}
        		// The callback gets running totals after every row, including failed ones.
        		if(oCallback != null)
        			oCallback.OnDelete(nDeleted, nTotal, nFailed);
            }
            
            // Delete the contact groups
            mContent.delete(CONTACT_GROUP_URI, null, null);
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "debugPurgeAllContacts() (2)", ex);    
        }
        
        // OnComplete is always called, even when either step threw.
        if(oCallback != null)
        	oCallback.OnComplete();
        
        return bSuccess;
    }

	@Override
	public boolean purgeContactsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback callback)
	{
		ArrayList<Long> oAndroidIdsToDelete = new ArrayList<Long>();
	    String[] FIELDS_ANDROIDIDS = new String[] { FIELD_ROWID };
	    String sDeleteWhere        = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
	    String[] sDeleteWhereArgs  = new String[] { "0", sAccountName, sAccountType };
	    String sIdWhere            = FIELD_ROWID + "=?";
	    String[] sIdWhereArgs      = new String[1];
	    Cursor cursorAndroidIds      = null;
	    int nTotal                   = 0;
	    boolean bSuccess             = false;
	    
	    Log.d("ContactsSync16", "purgeContactsByAccount(" + sAccountName + ", " + sAccountType + ") START");
	
	    try
	    {
	        mContent.delete(CONTACT_URI, null, null);
	        bSuccess = true;
	        
	    }
	    catch(Exception ex)
	    {
	        Log.e("ContactsSync16", "purgeContactsByAccount()", ex);    
	    }
	    
	    try
	    {
	        // Build a list of the account's ids that are still not deleted in the android database
	        cursorAndroidIds = mContent.query(
	                CONTACT_URI,
	                FIELDS_ANDROIDIDS,
	                sDeleteWhere, // selection
	                sDeleteWhereArgs, // selection args
	                null);
	        
	        if(null != cursorAndroidIds)
	        {
	            boolean bMore = cursorAndroidIds.moveToFirst();
	            while(bMore)
	            {
	                oAndroidIdsToDelete.add(cursorAndroidIds.getLong(0));
	                bMore = cursorAndroidIds.moveToNext();
	            }
	
	            cursorAndroidIds.close();
	        }
	
	        nTotal = oAndroidIdsToDelete.size();
	
	        Log.d("ContactsSync16", "purgeContactsByAccount() deleting " + nTotal + " records manually");
	
	        for(int nIndex = 0; nIndex < nTotal && !m_bCancel; nIndex++)
	        {
	        	long lnResult = oAndroidIdsToDelete.get(nIndex);
	        	sIdWhereArgs[0] = Long.toString(lnResult);
	        	
	        	try
	        	{
	        		mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lnResult)), sIdWhere, sIdWhereArgs);
	        	}
	        	catch(Exception ex)
	        	{
	        		Log.e("ContactsSync16", "purgeContactsByAccount() - deleting record", ex);
	        	}
	        	
	        	if(callback != null)
	        	{
	        		// Integer percent, for example row 5 of 20 gives 25. The last row reports 95,
	        		// not 100. nTotal is at least 1 inside the loop, so there is no division by
	        		// zero. Returning false from onProgress stops the remaining deletes.
	        		if(!callback.onProgress(null, (int)(nIndex * 100 / nTotal), 0, 0))
	        			break;
	        	}
	        }
	        
	        // Delete the contact groups
	        sDeleteWhere = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
	        sDeleteWhereArgs = new String[] { sAccountName, sAccountType };
	        
	    	// Groups are removed only for the given account name and type.
	    	mContent.delete(CONTACT_GROUP_URI, sDeleteWhere, sDeleteWhereArgs);
	        
	        bSuccess = true;
	    }
	    catch(Exception ex)
	    {
	        Log.e("ContactsSync16", "purgeContactsByAccount() (2)", ex);    
	    }
	    
	    // onComplete is always called, whether the purge succeeded, failed or was stopped.
	    if(callback != null)
	    	callback.onComplete();
	    
	    Log.d("ContactsSync16", "purgeContactsByAccount() END");
	    
	    return bSuccess;
	}
    
    @Override
    public boolean purgeContacts()
    {
        // Uses the saved "excludedCategoriesA" preference, with an empty string when it is not
        // set.
        return purgeContacts(App.DB.getPrefStr("excludedCategoriesA", ""));
    }

}
