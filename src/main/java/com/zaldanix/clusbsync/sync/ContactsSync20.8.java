package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ContactsSync20 implements ContactsSyncInterface
{
    // Private defines
    //--------------------
    private Context               mContext = null;
    private ContentResolver       mContent = null;
    
    private Hashtable<Long, String>  m_hashGroupIdToName = null;
    private Hashtable<Long, String>  m_hashGroupIdToType = null;
    private Hashtable<String, Long>  m_hashGroupNameToId = null;
    
    private boolean               m_bCancel = false;         // Set to true if we need to cancel this operation
    private long                  m_lSystemGroupContactsID = 0;
    
    private static boolean        USE_MERGED_RECORDS;        // If true, native records whose master contact was already seen are skipped as merged records
        
    // Object variables
    //--------------------
    // User set data
    private String                m_sAccountName = null; 
    private String                m_sAccountType = null; 
    
    // Android 2.0 (Eclair)
    private Uri                   CONTACT_URI = null;
    private Uri                   CONTACT_GROUP_URI = null;
    private String[]              FIELDS_GROUP = null;
    private String                FIELD_ROWID = null;
    private String                FIELD_DELETED = null;
    private String                FIELD_ACCOUNTNAME = null;
    private String                FIELD_ACCOUNTTYPE = null;
    private String                FIELD_MASTER_CONTACTID = null; // Column holding the master contact id of a native record

    // Account type and account name of the accounts to sync, first entry is type and second is name
    private String[][]            m_sAccountEntries = null; 
    
    public  int                   SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;
    public  int                   SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
    
    private HashMap<String, ContactsSync.ContactGroup>  m_hashGroupNameToContactGroup = null;
    
    @Override
    public boolean syncDeleteAndroidRecords()
    {
        final String[]  sIdFields     = new String[1];
        sIdFields[0] = "id";
        ArrayList<Long> lstDeletedIds = new ArrayList<Long>();
        HashMap<Long, Long>  hashAndroidToDM = new HashMap<Long, Long>(); // Master contact id to the last native id seen for it
        ArrayList<String> lstArgs = new ArrayList<String>();
        
        final String[]       COLUMNS_TO_NAME    = { "fullName", "_id" };
        final String[]       sNameWhereArgs     = { "0" };
        boolean              bAllowDJODeletes   = App.getPrefBool("syncAllowDeletesFromNativeDJOAccount");
        Cursor               cursor             = null;
        
        try 
        {
            Log.d("ContactsSync20", "syncDeleteAndroidIds()");
            
            loadSettings();
            
            initializeSync();

            long time = System.currentTimeMillis();

            // Build the where clause manually so we only look at records of the accounts being synced
            String   sWhere;
            String[] sWhereArgs = null;
            if(m_sAccountEntries != null)
            {
               lstArgs.clear();
               // Produces "(deleted=?) AND ((type=? AND name=?) OR (type=? AND name=?) ...)". Its
               // arguments are "0" followed by a type and name pair per account, in the same order
               // as the placeholders.
               sWhere  = "(" + FIELD_DELETED + "=?) AND (";
               lstArgs.add("0");
                   
               for(int i=0, iCount=m_sAccountEntries.length; i < iCount; i++)
               {
                   if(i > 0)
                       sWhere += " OR ";
                   
                   sWhere += "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
                   
                   // 0 is account type, 1 is account name
                   lstArgs.add(m_sAccountEntries[i][0]);
                   lstArgs.add(m_sAccountEntries[i][1]);
               }
               
               sWhere += ")";
               
               sWhereArgs = (String[])lstArgs.toArray(new String[lstArgs.size()]);
            }
            else
            {
                // No filter on allowed account types so just return all
                sWhere     = FIELD_DELETED + "=?";
                sWhereArgs = new String[1];
                sWhereArgs[0] = "0";
            }

            final String[] DELETED_COLS =   { FIELD_ROWID, FIELD_MASTER_CONTACTID };
            // The scan below merges this cursor with our id list, so both must be in ascending
            // order. Rows flagged deleted, and rows outside the synced accounts, are left out here
            // so they look deleted.
            cursor = mContent.query(CONTACT_URI, DELETED_COLS, sWhere, sWhereArgs, FIELD_ROWID + " ASC");
            
            Log.d("ContactsSync20", "Building id list from our db");

            // Each entry's native id is compared with the cursor's row id in the merge below.
            ArrayList<ClSqlDatabase.IdInfo> lstIdInfoFromDb = App.DB.getContactIdInfo(0L, "id ASC"); // Build ids in sort order
            
            boolean bStillHaveRecords = cursor.moveToFirst();
            int     iNumDatabaseRecords = lstIdInfoFromDb.size();
            long    lAndroidID  = 0; // Current native record id
            long    lMasterID   = 0; // Master contact id of the current native record
            
            if(bStillHaveRecords)
            {
                lAndroidID = cursor.getLong(0);
                lMasterID  = cursor.getLong(1);
            }

            addTimeUsed("Build ids in android and our db", System.currentTimeMillis() - time);

            Log.d("ContactsSync20", "CL Count: " + iNumDatabaseRecords + ", Android Count: " + cursor.getCount());
                        
            int iAccountCount = m_sAccountEntries.length;
            time = System.currentTimeMillis();
            
            // Walk both id lists in ascending order, a database record with no native match has been deleted in native
            int iRecord = 0;
            int iPos = 0;
            boolean bHaveRecords = iNumDatabaseRecords > 0;
            while(bHaveRecords && !m_bCancel)
            {
                checkPause();
                // iRecord counts database records visited and feeds the progress callback.
                iRecord++;
                updateSyncCallback(3, iRecord, iRecord+1);
                
                ClSqlDatabase.IdInfo infoDatabase = lstIdInfoFromDb.get(iPos);
                long lDatabaseAutoId    = infoDatabase.m_lAutoId;
                long lDatabaseAndroidId = infoDatabase.m_lAndroidId; // The native contact id associated with our record
                if(bStillHaveRecords && USE_MERGED_RECORDS)
                {
                    // Advance the native cursor, skipping over records whose master contact was already seen
                    while(bStillHaveRecords && (lAndroidID < lDatabaseAndroidId || hashAndroidToDM.get(lMasterID) != null))
                    {
                        if(hashAndroidToDM.get(lMasterID) != null)
                            Log.d("ContactsSync20", "Skipping over merged record: " + lAndroidID);
                        
                        // Only rows the cursor steps past are recorded. The row that stops the
                        // loop is recorded when a later database record moves the cursor on.
                        hashAndroidToDM.put(lMasterID, lAndroidID);
                        
                        bStillHaveRecords = cursor.moveToNext();
                        if(bStillHaveRecords)
                        {
                            lAndroidID = cursor.getLong(0);
                            lMasterID  = cursor.getLong(1);
                        }
                    }
                }
                else if(bStillHaveRecords)
                {
                    // Without merged-record handling, only the id order is used and the master id
                    // is never read.
                    while(bStillHaveRecords && lAndroidID < lDatabaseAndroidId)
                    {
                        bStillHaveRecords = cursor.moveToNext();
                        if(bStillHaveRecords)
                            lAndroidID = cursor.getLong(0);
                    }
                }
                
                // The native cursor has moved past this record's native id or has run out, so the
                // native record is gone. A native id of 0 means the record was never linked to a
                // native contact, so it is never treated as deleted.
                if((lAndroidID > lDatabaseAndroidId || !bStillHaveRecords) && lDatabaseAndroidId != 0)
                {
                    // Only delete records that belong to one of the accounts being synced
                    boolean bSyncThisNativeContact = false;
                    for(int i=0; i < iAccountCount; i++)
                    {
                        // The match ignores case. A record with a null or empty account name or
                        // type matches no entry, so it is never deleted.
                        boolean bFromAccount = (infoDatabase.m_sAccountName != null && infoDatabase.m_sAccountType != null) && (infoDatabase.m_sAccountName.length() > 0 && infoDatabase.m_sAccountType.length() > 0) &&
                                                infoDatabase.m_sAccountName.equalsIgnoreCase(m_sAccountEntries[i][1]) && infoDatabase.m_sAccountType.equalsIgnoreCase(m_sAccountEntries[i][0]);
                        if(bFromAccount)
                        {
                            bSyncThisNativeContact = true;
                        }
                    }
                    
                    if(!bSyncThisNativeContact)
                    {
                        Log.d("ContactsSync20", "Ignoring delete since account not in sync (" + infoDatabase.m_sAccountName + ", " + infoDatabase.m_sAccountType + ") " + lDatabaseAutoId);
                    }
                    else if (infoDatabase.m_sAccountType != null && infoDatabase.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(mContext)) && App.getUIMode() != 5 && !bAllowDJODeletes)
                    {
                        Log.d("ContactsSync20", "Ignoring delete since in DJO account");
                    }
                    else
                    {
                        // Only our auto ids are collected here. Nothing is deleted until the whole
                        // scan has finished and the count has been checked against the limit.
                        lstDeletedIds.add(lDatabaseAutoId);
                    }
                }
                
                // Get next record
                iPos++;
                bHaveRecords = iPos < iNumDatabaseRecords;
                
            } // End while

            addTimeUsed("Scan for deleted ids", System.currentTimeMillis() - time);
            time = System.currentTimeMillis();            

            // Do the deletes
            int iSize = lstDeletedIds.size();
            Log.d("ContactsSync20", "syncDeleteAndroidRecords() found " + iSize + " deletes");
            
            boolean bSkipDeletes = false;
            
            Log.d("ContactsSync20", "Records in DJO: " + iNumDatabaseRecords + ", Records deleted in native: " + iSize);
            // Deletes are skipped once they reach 90% of our records, truncated. For example, 100
            // records give a limit of 90, and 5 records give (int)4.5 = 4. With a single record
            // the limit is 0, so its delete is never applied.
            if(iSize >= (int)(((double)iNumDatabaseRecords) * 0.90))
            {
                // Too many records deleted in native, skip the deletes
                Log.d("ContactsSync20", "Ignoring deletes, since too many deleted in native");
                
                bSkipDeletes = true;
            }
            
            if(!bSkipDeletes)
            {
                // A cancel stops the deletes partway, and records already deleted stay deleted.
                for(int i=0, iCount=iSize; i < iCount  && !m_bCancel; i++)
                {                
                    checkPause();
                    long androidId = lstDeletedIds.get(i);
                    
                    // Only the first five deletes log a name, because each name lookup costs a
                    // database query.
                    if(i < 5)
                    {
                        if(Log.isEnabled())
                        {
                            String sName = "";
                            
                            // The same one-element argument array is reused for every name lookup.
                            sNameWhereArgs[0] = Long.toString(androidId);
                            
                            Cursor cursorName = App.DB.getContacts(COLUMNS_TO_NAME, "_id=?", sNameWhereArgs);
                            if(cursorName != null)
                            {
                                if(cursorName.moveToFirst())
                                    sName = cursorName.getString(0);
                                
                                cursorName.close();
                            }
                            
                            Log.d("ContactsSync20", "Deleting id " + androidId + " (" + sName + ")");
                        }
                    }
                    else if(i == 5)
                        Log.d("ContactsSync20", "Deleting more...");
                    
                    int iDeleted = App.DB.deleteContact(androidId);
                    // A return of 0 counts as a failed delete.
                    if(iDeleted > 0)
                        SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE++;
                    else
                        SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE++;
                } // end for
                
                
                long deleteTime = System.currentTimeMillis() - time;
                Log.d("ContactsSync20", "syncDeleteAndroidRecords() - deletes completed (" + deleteTime + "ms)");
                addTimeUsed("Sync deletes from android", deleteTime);
            } // End if !bSkipDeletes
        } // End try
        catch (Exception err)
        {
            Log.e("ContactsSync20", "syncDeleteAndroidRecords()", err);
        }
        
        // The cursor is closed after the catch, so it is also closed when the scan throws.
        if(cursor != null)
            cursor.close();
        
        // Always returns false, whatever was deleted.
        return false;
    } // end syncDeleteAndroidRecords()

    
    private String lookupGroupName(long lGroupID)
    {
        String     sReturn   = null;
        Cursor     cursor    = null;
        final String   sWhere    = "_id=?";
        final String[] sWhereArg = new String[] { Long.toString(lGroupID) };
    
        cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sWhere, sWhereArg, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
                sReturn = cursor.getString(0);
            
            cursor.close();
            cursor = null;
        }
        
        return sReturn;
    }
    
    private boolean buildGroupMap()
    {
        Cursor cursor = null;
        final String sWhere = "deleted=?";
        final String[] sWhereArgs = new String[] { "0" };
        
        Log.d("ContactsSync20", "buildGroupMap()"); 
        
        try
        {
            m_hashGroupIdToName = new Hashtable<Long, String>();
            m_hashGroupNameToId = new Hashtable<String, Long>();
            m_hashGroupIdToType  = new Hashtable<Long, String>();

            cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sWhere, sWhereArgs, null);
            m_lSystemGroupContactsID = 0;
            
            if(cursor != null)
            {
                long        potentialSystemContactGroup = 0;
                String title = "";
                String groupType = "";
                String accountName = "";
                String accountType = "";
                
                Log.d("ContactsSync20", "Found " + cursor.getCount() + " groups");
                
                boolean bStillHaveRecords = cursor.moveToFirst();
                while(bStillHaveRecords)
                {
                    title          = cursor.getString(0); // Title can be null
                    long lId       = cursor.getLong(1);
                    String systemId    = cursor.getString(2);
                    
                    // The account columns are read only when the group projection has more than
                    // five columns. Otherwise accountName and accountType stay "" and are used
                    // only in the log.
                    if(FIELDS_GROUP.length > 5)
                    {
                        accountName = cursor.getString(4);
                        accountType = cursor.getString(5);
                    }
                    
                    groupType = cursor.getString(4);
                    
                    if(groupType != null)
                        m_hashGroupIdToType.put(lId, groupType);
                    
                    if(title != null)
                    {
                        // A group whose system id is "Contacts" is kept out of the name maps. The
                        // first one found becomes the system group.
                        if(systemId == null || !systemId.equalsIgnoreCase("Contacts"))
                        {
                            Log.d("ContactsSync20", "Group: \"" + title + "\" [" + lId + "] (" + accountName + ", " + accountType + ")");

                            m_hashGroupIdToName.put(lId, title);
                            // If two groups share a title, the later one replaces the earlier one
                            // in the name-to-id map.
                            m_hashGroupNameToId.put(title, lId);
                            
                            // Remember a group with this name as a fallback system group
                            if(title.equalsIgnoreCase("System Group: My Contacts"))
                                potentialSystemContactGroup = lId;
                        }

                        if(systemId != null && systemId.equalsIgnoreCase("Contacts"))
                        {
                            if(m_lSystemGroupContactsID == 0)
                                m_lSystemGroupContactsID = lId;
                            
                            
                            Log.d("ContactsSync20", "Group: \"" + title + "\" [" + lId + "] (Contact System Group) (" + accountName + ", " + accountType + ")");
                        }
                    }
                    
                    bStillHaveRecords = cursor.moveToNext();
                }
    
                cursor.close();
                cursor = null;
                
                // The fallback titled group is used only when no group carries the "Contacts"
                // system id.
                if(m_lSystemGroupContactsID == 0 && potentialSystemContactGroup != 0)
                {
                    Log.d("ContactsSync20", "Using potential system group as actual system group (" + potentialSystemContactGroup + ")");

                    m_lSystemGroupContactsID = potentialSystemContactGroup;
                }
                
                // Look for a deleted system group
                if(m_lSystemGroupContactsID == 0)
                {
                    Log.d("ContactsSync20", "No system group found, checking for deleted system group");

                    final String FIELD_SYSTEMID = "system_id";
                    final String sWhereDeleted = FIELD_SYSTEMID + "=?";
                    final String[] sWhereArgsDeleted = new String[] { "Contacts" };

                    // This query has no deleted filter, so a system group flagged deleted can
                    // still supply the id.
                    cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sWhereDeleted, sWhereArgsDeleted, null);
                    
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                            m_lSystemGroupContactsID = cursor.getLong(1);
                        
                        cursor.close();
                    }
                    cursor = null;

                }
                
                if(m_lSystemGroupContactsID == 0)
                    Log.d("ContactsSync20", "Unable to find system group");
                else
                    Log.d("ContactsSync20", "Found system group " + m_lSystemGroupContactsID);
            }
        }
        catch (Exception e)
        {
            Log.e("ContactsSync20", "buildGroupMap()", e);
        }
        
        // Closes a cursor left open when the first block threw.
        if(cursor != null)
            cursor.close();

        // Map the contact groups of the current account by name, account name and account type
        try
        {
            ArrayList<ContactsSync.ContactGroup> lstGroups = getContactGroups(mContext, m_sAccountName, m_sAccountType);
            
            m_hashGroupNameToContactGroup = new HashMap<String, ContactsSync.ContactGroup>();
            
            if(lstGroups != null)
            {
                for(int i=0, iCount=lstGroups.size(); i < iCount; i++)
                {
                    ContactsSync.ContactGroup group = lstGroups.get(i);
                    
                    // A null name becomes "" so the key does not start with "null".
                    if(group.m_sName == null)
                        group.m_sName = "";
                    
                    String sName = "";
                    if(group.m_sAccountName != null && group.m_sAccountType != null)
                        sName = group.m_sName + "-" + group.m_sAccountName + "-" + group.m_sAccountType;
                    else
                        sName = group.m_sName + "--"; // + the "-" in-between the account name and type
                    
                    // Keys are uppercased here and at lookup, so a name differing only in case
                    // maps to the same group. It also means the later of two such groups wins.
                    sName = sName.toUpperCase(); // Ignore case
                    
                    m_hashGroupNameToContactGroup.put(sName, group);
                }
                
                Log.d("ContactsSync20", "getContactGroups(" + m_sAccountName + ", " + m_sAccountType + ") found " + lstGroups.size() + " records");
            }
            else
                Log.d("ContactsSync20", "getContactGroups(" + m_sAccountName + ", " + m_sAccountType + ") found no records");
        }
        catch (Exception e)
        {
            Log.e("ContactsSync20", "buildGroupMap() (2)", e);
        }
        
        // If the first block threw before creating the maps, this line throws as well.
        Log.d("ContactsSync20", "buildGroupMap() found " + m_hashGroupIdToName.size() + " groups");
        
        // Always returns false. Callers learn the result only through the maps and
        // m_lSystemGroupContactsID.
        return false;
    } // buildGroupMap()
    
    /**
     * If the contact group name given (with our sync info) is in our group name list then return true if it is flagged as
     *  being synced or is not a com.google group, otherwise false. If it is not in our group name list then return false for
     *  a com.google account, otherwise true. Returns false if the group name list has not been built.
     */
    protected boolean isGroupSyncable(String sName)
    {
        // Everything returns false until buildGroupMap has built the map.
        if(m_hashGroupNameToContactGroup != null)
        {
            String sKey = "";
            
            if(m_sAccountName != null && m_sAccountType != null)
                sKey = sName + "-" + m_sAccountName + "-" + m_sAccountType;
            else
                sKey = sName + "--"; // + the "-" in-between the account name and type
           
            sKey = sKey.toUpperCase(); // Ignore case
            
            ContactsSync.ContactGroup group = m_hashGroupNameToContactGroup.get(sKey);
            if(group != null)
            {
                // Groups outside "com.google" are always syncable. A "com.google" group is
                // syncable only when it is flagged as synced.
                if(group.m_sAccountType == null || !group.m_sAccountType.equalsIgnoreCase("com.google") || group.m_bSynced)
                {
                    Log.d("ContactsSync20", "isGroupSyncable() returning true (not google account or group is in sync");
                    return true;
                }
                Log.d("ContactsSync20", "isGroupSyncable() returning false (google account and group not in sync");
            }
            else if(m_sAccountType == null || !m_sAccountType.equalsIgnoreCase("com.google"))
            {
                Log.d("ContactsSync20", "isGroupSyncable() returning true (new group and not google account)");
                return true;
            }
            else
            {
                Log.d("ContactsSync20", "isGroupSyncable() returning false (new group and is google account)");
            }
        }
        else
            Log.d("ContactsSync20", "isGroupSyncable() m_hashGroupNameToContactGroup is null");
        
        return false;
    } // end isGroupSyncable()
    
    /**
     * Find the group ID for the given name with the current sync info. Return 0 if group is not found.
     */
    protected long getGroupID(String sName)
    {
        return getGroupID(sName, m_sAccountType, m_sAccountName);
    }
    
    /**
     * Returns 0 when the map is not built or has no group under the key. Callers cannot tell these
     * two cases apart.
     */
    protected long getGroupID(String sName, String sAccountType, String sAccountName)
    {
        if(m_hashGroupNameToContactGroup != null)
        {
            String sKey = "";
            
            // A null account name or type uses the "--" key, the same form used for groups without
            // an account.
            if(sAccountName != null && sAccountType != null)
                sKey = sName + "-" + sAccountName + "-" + sAccountType;
            else
                sKey = sName + "--"; // + the "-" in-between the account name and type
           
            sKey = sKey.toUpperCase(); // Ignore case
            
            ContactsSync.ContactGroup group = m_hashGroupNameToContactGroup.get(sKey);
            if(group != null)
                 return group.m_lID;
        }
        
        return 0;
    }
     
    /**
     * Helper function to delete all the contacts in the phone, used for testing.
     */
    @Override
    public boolean debugPurgeAllContacts()
    {
        return debugPurgeAllContacts(null);
    }

    /**
     * Helper function to delete all the contacts in the phone, used for testing. Deletes in bulk first, then deletes any
     *  remaining records one by one and removes all groups.
     */
    @Override
    public boolean debugPurgeAllContacts(ContactsSync.DeleteCallback callback)
    {
        final String   sWhere     = FIELD_DELETED + "=?";
        final String[] sWhereArgs = new String[] { "0" };
        final String[] COLUMNS    = { FIELD_ROWID };
        
        ArrayList<Long> lstIds    = new ArrayList<Long>();
        boolean       bSuccess     = false;
        
        try
        {
            Log.d("ContactsSync20", "debugPurgeAllContacts() START");
            
            // Bulk delete of every contact not flagged deleted. bSuccess reflects only this step.
            mContent.delete(CONTACT_URI, sWhere, new String[] { "0" });
            bSuccess = true;
            
            Log.d("ContactsSync20", "debugPurgeAllContacts() END");
        } catch (Exception e)
        {
            Log.e("ContactsSync20", "debugPurgeAllContacts()", e);
        }
        
        try
        {
            // Delete any remaining records one at a time
            Cursor cursor = mContent.query(CONTACT_URI, COLUMNS, sWhere, sWhereArgs, null);
            if(cursor != null)
            {
                boolean bStillHaveRecords = cursor.moveToFirst();
                while(bStillHaveRecords)
                {
                    lstIds.add(cursor.getLong(0));
                    
                    bStillHaveRecords = cursor.moveToNext();
                }
                
                cursor.close();
                cursor = null;
            }
            
            int iCount = lstIds.size();
            final String   sWhereId     = FIELD_ROWID + "=?";
            final String[] sWhereIdArgs = new String[1];
            
            Log.d("ContactsSync20", "debugPurgeAllContacts() deleting " + iCount + " records manually");
            
            int iRecordsDeleted = 0;
            int iFailedToDelete = 0;
            
            for(int i=0; i < iCount && !m_bCancel; i++)
            {
                Long lId = lstIds.get(i);
                
                // The id is passed both in the URI and in the where clause.
                sWhereIdArgs[0] = Long.toString(lId.longValue());

                try
                {
                    Uri uri = Uri.withAppendedPath(CONTACT_URI, Long.toString(lId.longValue()));
                    iRecordsDeleted += mContent.delete(uri, sWhereId, sWhereIdArgs);
                } catch (Exception e)
                {
                    Log.e("ContactsSync20", "debugPurgeAllContacts() - deleting record", e);
                    // A failure on one record is counted and the loop goes on to the next.
                    iFailedToDelete++;
                }
                
                if(callback != null)
                    callback.OnDelete(iRecordsDeleted, iCount, iFailedToDelete);
            }

            // Every group row is deleted, with no account or deleted filter.
            mContent.delete(CONTACT_GROUP_URI, null, null);
        } catch (Exception e)
        {
            Log.e("ContactsSync20", "debugPurgeAllContacts() (2)", e);
        }
        
        // OnComplete is called even when either block threw.
        if(callback != null)
            callback.OnComplete();
        
        return bSuccess;
    } // end debugPurgeAllContacts()
}
