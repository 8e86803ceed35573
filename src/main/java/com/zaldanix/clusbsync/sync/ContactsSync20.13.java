package com.zaldanix.clusbsync.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Keeps Android contacts and the local contact tables in step. Writes are queued as batched
 * provider operations and committed together, and the batch size shrinks after a failed commit.
 */
public class ContactsSync20 implements ContactsSyncInterface {
    private Context           mContext = null;
    private ContentResolver   mContent = null;  

    /**
     * Keyed by Android raw contact ID. Every record committed here is marked true, so this must be
     * set before a commit that returns results.
     */
    private Hashtable<Long, Boolean>    m_hashSyncedRecords = null;
    private long                        m_lHighestContactID = 0;
    private boolean                     m_bAddDJOGroup      = true;  //False if adding records to our group fails
    private boolean                     m_bAddSystemGroup      = true;  //False if adding records to the system group fails
    private String                      m_sAccountName        = null;
    private String                      m_sAccountType        = null;

    private long                              m_lPauseTime    = 0;  //Amount of time (in ms) to pause - this will reset back to 0 after pausing
    
    private ArrayList<ContentProviderOperation> m_arrayOps            = null;  //Array used to collect operations for batch commit
    private ArrayList<OperationInfo>            m_arrayOperationInfo  = new ArrayList<OperationInfo>();
    /**
     * Halved after each failed commit, never below 1. The new value is stored under the
     * "contactBatchSize" pref.
     */
    protected int                               m_iMaxBatchSize       = 50;  //Will be lowered if batch commit fails - saved between sessions
    private ArrayList<PictureFile>              m_arrayPictureFiles   = new ArrayList<PictureFile>();
    
    /**
     * Each map holds "lAutoid" and "lRawContactID" as Long, so a failed batch can be queued again
     * record by record.
     */
    private ArrayList<HashMap<String, Object>>  m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
    
    /**
     * -1 means not checked yet, 1 means granted, 0 means denied.
     */
    private int         m_iPermissionsAvailable = -1;

    private String      m_sOwnerName     = null;  //Name of owner (for My Card)
    
    private Uri              CONTACT_URI                   = null;
    private String           CONTACT_URI_SELECTION         = null;
    private String[]         CONTACT_URI_VERSION_PROJECT   = null;
    
    private String MIMETYPE_POSTALADDRESS2;
    private String MIMETYPE_ORGANIZATION2;
    
    /**
     * Index is the position in m_arrayOps whose result carries the inserted row's URI. ID_Android
     * of 0 marks a new record whose ID comes from that result.
     */
    protected class OperationInfo {
        public long ID_CL      = 0;  //ID in Data for CL record
        public long ID_Android = 0;  //ID in Data for Android record
        public int  Index      = -1; //Index in array
    } // class
    
    /**
     * ID_Android of 0 is filled in after the commit from the CL-to-Android ID map. The photo is
     * written only once an ID is known.
     */
    protected class PictureFile {
        public long   ID_CL      = 0;  //ID in Data for CL record
        public long   ID_Android = 0;  //ID in Data for Android record
        public String File       = null;
    } // class
    
    private class ExistingAddressInfo {
        public String AddressFreeform = null;
        public String MapFile         = null;
        public String MapFileOther    = null;
        public double Latitude        = 0;
        public double Longitude       = 0;
    } // class
    
    /**
     * Sleep for the requested pause time, closing any open transactions while paused and reopening them afterward
     */
    protected void checkPause() {
        try {
            // Each open transaction is ended before sleeping, so no database lock is held during
            // the pause. Its info is kept so the same number can be reopened afterward, in the
            // order they were ended.
            if (m_lPauseTime > 0) {
                Log.d("ContactsSync20", "Pausing");
                if (App.DB.inTransaction())
                    App.DB.logTransactionInfos();
                
                ArrayList<String> arrayTransactions = new ArrayList<String>();
                int iTransactions = 0;
                while (App.DB.inTransaction()) {
                    arrayTransactions.add(App.DB.getTransactionInfo());
                    iTransactions++;
                    App.DB.endTransaction();
                    Log.d("ContactsSync20", "Ending transaction");
                } // while
                
                // If the sleep is interrupted, the catch below runs before the reset and the
                // reopen. The transactions then stay closed and the pause time is kept for the
                // next call.
                Thread.sleep(m_lPauseTime);
                m_lPauseTime = 0;
                
                for (int i = 0; i < iTransactions; i++)
                    App.DB.beginTransaction(arrayTransactions.get(i));
                
                Log.d("ContactsSync20", "Unpausing");
            } // if
        } catch (InterruptedException ex) {
            Log.e("ContactsSync20", "checkPause()", ex);
        } // try/catch
    } // checkPause()
    
    public static boolean IsAnyCategorySyncable() {
        boolean bReturn = false;
        // Matches categories whose accountType is null or not "-" and that have isContact set to
        // 1. A null cursor counts as none syncable.
        String[] sWhereArgs = {"-", "1"};
        
        Cursor c = App.DB.getCategoryCursor(1, "(accountType IS NULL OR accountType!=?) AND isContact=?", sWhereArgs, 
                                            "specialCode DESC, clxcategory COLLATE NOCASE", false, true); 
        if (c != null) {
            if (c.getCount() > 0)
                bReturn = true;
            
            c.close();
        } // if
        
        return bReturn;
    } // IsAnyCategorySyncable()
    
    /**
     * Commit all of the ops in our arrays
     */
    @Override
    public boolean commitAndroidChanges() {
        ContentResolver       cr           = mContent;
        boolean               bReturn      = false;
        ContentProviderResult result[]     = null;
        HashMap<Long, Long>   hash         = new HashMap<Long, Long>();
        ArrayList<String>     arrayErrors  = new ArrayList<String>();
        ArrayList<String>     arrayDetails = new ArrayList<String>();
        boolean               bSmallerSize = false;

        try {
            if (m_arrayOps != null && m_arrayOps.size() != 0) {
                // Pending ops with no operation info or no picture list return false and leave the
                // arrays uncleared.
                if (m_arrayOperationInfo == null || m_arrayOperationInfo.size() == 0)
                    return bReturn;

                if (m_arrayPictureFiles == null)
                    return bReturn;
                
                if (mContent == null)
                    return bReturn;

                Log.d("ContactsSync20", "commitAndroidChanges() START");
                Log.d("ContactsSync20", "Record count: " + m_arrayOperationInfo.size() + ", Array size: " + m_arrayOps.size() + ", Picture count: " + m_arrayPictureFiles.size());
                
                try {
                    // The whole batch is applied as one call. Any exception is treated like an
                    // empty result, which makes the batch size shrink below.
                    result = cr.applyBatch(ContactsContract.AUTHORITY, m_arrayOps);
                } catch (Exception ex) {
                    Log.e("ContactsSync20", "commitAndroidChanges() applyBatch()", ex);
                    result = null;
                    
                    String sException = ex.toString();
                    
                    // A failed groups join in the provider turns off adding to both our group and
                    // the system group. The choice is saved in prefs so later sessions keep it.
                    if (sException.indexOf("FROM groups JOIN") >= 0) {  //Group lookup failed, so stop adding records to our groups
                        Log.d("ContactsSync20", "Removing DJO group from sync for next pass");
                        m_bAddDJOGroup = false;
                        App.setPrefBool(mContext, "addContactsToDJOGroup", false);
                        
                        m_bAddSystemGroup = false;
                        App.setPrefBool(mContext, "addContactsToSystemGroup", false);
                    } //if
                } //catch
                
                if (result != null && result.length > 0) {
                    Log.d("ContactsSync20", "Result length: " + result.length + ", Pictures: " + m_arrayPictureFiles.size());
                    
                    //Walking through the array keeps the order and gives us a count we can use
                    Uri    itemUri = null;
                    long   lID_Android = 0;  //Android ID from android
                    long   lID_Version = 0;
                    String sWhere      = CONTACT_URI_SELECTION;
                    String[] sWhereArgs = new String[] {"1"};
                    Cursor c;

                    // All local ID updates for this batch run in one transaction. Photos are
                    // written only after it ends.
                    App.DB.beginTransaction("commitAndroidChanges()");
                    for (OperationInfo info : m_arrayOperationInfo) {
                        itemUri = null;
                        // Results come back in the order of m_arrayOps, so info.Index selects the
                        // result for this record's insert.
                        if(result[info.Index] != null)
                            itemUri = result[info.Index].uri;
                        

                        //Get the android id assigned to the contact
                        lID_Android = 0;
                        // Only new records take their ID from the result URI, whose last segment
                        // is the raw contact ID. Updates keep the ID they already had.
                        if (itemUri != null && info.ID_Android == 0)
                            lID_Android = Long.parseLong(itemUri.getLastPathSegment());
                        
                        if (lID_Android == 0)
                            lID_Android = info.ID_Android;
                        
                        if (lID_Android == 0)
                            Log.d("ContactsSync20", "WARNING!! Record failed to update: " + info.ID_CL);
                        
                        //Get the version of the contact in ContactsContract so we can update ClxContacts
                        sWhereArgs[0] = Long.toString(lID_Android);
                        // Reads the row version from column 1 of the projection. If no row is
                        // found, lID_Version keeps its value from the previous record.
                        c = cr.query(CONTACT_URI, CONTACT_URI_VERSION_PROJECT, sWhere, sWhereArgs, null);
                        
                        if (c != null) {
                            if (c.moveToFirst()) 
                                lID_Version = c.getInt(1);
                            
                            c.close();
                        } //if

                        // The map lets the picture loop below resolve IDs for records that were
                        // inserts.
                        hash.put(info.ID_CL, lID_Android); 
                        Log.d("ContactsSync20", "Updating cl id " + info.ID_CL + " android id to " + lID_Android);
                        App.DB.updateContactId(info.ID_CL, lID_Android, lID_Version, m_sAccountName, m_sAccountType);
                        m_hashSyncedRecords.put(lID_Android, true);
                        
                        //Keep track of the highest contact ID received
                        if (lID_Android > m_lHighestContactID)
                            m_lHighestContactID = lID_Android;
                    } // for
                    App.DB.endTransaction();

                    //Now walk through the pictures (if there are any)
                    for (PictureFile file : m_arrayPictureFiles) {
                        if (file.ID_Android == 0) {
                            if (hash.containsKey(file.ID_CL))  
                                file.ID_Android = hash.get(file.ID_CL);
                        } // if
                    
                        if (file.ID_Android != 0)
                            putContactPhoto(file.ID_Android, file.File);
                        else
                            Log.d("ContactsSync20", "WARNING!! Picture failed to find record to save: " + file.ID_CL);
                    } // for
                    
                    bReturn = true;
                } else {
                    //We got no results - we possibly need to lower the batch size so next batch insert will work
                    if (m_iMaxBatchSize <= 1) {
                        //Even a single record failed, so stop adding records to our groups
                        Log.d("ContactsSync20", "Removing DJO group from sync for next pass (due to 1 record batch size)");
                        m_bAddDJOGroup = false;
                        App.setPrefBool(mContext, "addContactsToDJOGroup", false);
                        
                        m_bAddSystemGroup = false;
                        App.setPrefBool(mContext, "addContactsToSystemGroup", false);
                    } // if
                    
                    bSmallerSize = true;                    
                    // For example, 50 failures step the size down 50, 25, 12, 6, 3, 1. 1 / 2 is 0,
                    // and that is raised back to 1.
                    m_iMaxBatchSize /= 2;

                    if (m_iMaxBatchSize <= 0)
                        m_iMaxBatchSize = 1;
                    
                    Log.d("ContactsSync20", "Batch failed, setting for smaller batch size (" + m_iMaxBatchSize + ")");
                    App.DB.setPrefLong("contactBatchSize", m_iMaxBatchSize);
                } // if 
  
                //Clear the contents in the arrays we just sent
                //NOTE: this needs to be after the results processing since some of the results were based on what index was in this array
                m_arrayOps.clear();
                m_arrayOperationInfo.clear();
                m_arrayPictureFiles.clear();

                //Since we got an error on the last attempt, try sending again right away
                if (bSmallerSize) {
                    // Once the halved size is 1, the failed batch is dropped, not resent. For
                    // example, a size of 3 halves to 1 and is ignored here.
                    if (m_iMaxBatchSize <= 1) {
                        Log.d("ContactsSync20", "Batch size is already at minimum, ignoring failed batch"); 
                    } else {
                        Log.d("ContactsSync20", "Resending smaller batches immediately");
                        // A fresh list is installed before the replay. Records queued again during
                        // the replay go into the new list, not the one being walked.
                        ArrayList<HashMap<String, Object>> arrayRecordsInBatchOld = m_arrayRecordsInBatch;
                        
                        m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
                        for (HashMap<String, Object> hashRecord : arrayRecordsInBatchOld) 
                            syncRecordToAndroidDB((Long) hashRecord.get("lAutoid"), (Long) hashRecord.get("lRawContactID"));
                        
                        // The resend commits right away. Each failure halves the size, so the
                        // recursion stops at size 1. This call still returns false for the failed
                        // batch, whatever the resend's outcome.
                        commitAndroidChanges();
                    } // if
                } // if

                // After a resend this clears the list the resend left behind.
                m_arrayRecordsInBatch.clear();
                
                Log.d("ContactsSync20", "commitAndroidChanges() END (" + bReturn + ")");
            } // if
        } catch (Exception ex) {
            // An exception here returns false and can leave the op arrays uncleared.
            Log.e("ContactsSync20", "commitAndroidChanges()", ex);
        } // try/catch
        
        return bReturn;
    } // commitAndroidChanges()
    
    /**
     * Returns DATA1 of the given Data row parsed as a long. It returns 0 when there is no row, and
     * also when DATA1 is null or not numeric, because the parse error is caught.
     */
    public static long getDJOIdFromDataID(Context cxt, long lID_Data) {
        long lRecordId = 0;
        
        try {
            Uri       uriUpdate = ContactsContract.Data.CONTENT_URI;
            ContentResolver cr = cxt.getContentResolver();
            String[] sSelection = {ContactsContract.Data.DATA1};
            String sWhere      = ContactsContract.Data._ID + "=?";
            String[] sWhereArgs = new String[] {Long.toString(lID_Data)};
            Cursor c = cr.query(uriUpdate, sSelection, sWhere, sWhereArgs, null);
            
            if (c != null) {
                if (c.moveToFirst()) 
                    lRecordId = Long.parseLong(c.getString(0));
                
                c.close();
            } // if
            
            Log.d("ContactsSync20", "getDJOIdFromDataID(" + lID_Data + ") returning " + lRecordId);
        }  catch (Exception ex) {
            Log.e("ContactsSync20", "getDJOIdFromDataID()", ex);
        } // try/catch
        
        return lRecordId;
    } // getDJOIdFromDataID()
        
    /**
     * Do a lookup on the address autocompleter using the ContactsContract provider
     * @param sText
     */
    @Override
    public ArrayList<ContentValues> getAutocompleteInfo(String sText) {
        ArrayList<ContentValues> arrayValues = new ArrayList<ContentValues>();
        
        // Null or empty text returns null. A lookup that finds nothing returns an empty list.
        if (sText == null || sText.length() == 0)
            return null;

        Uri                                 uri    = ContactsContract.Data.CONTENT_URI;
        Cursor                              c      = null;
        ContentValues                       values = null;
        String sWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Organization.COMPANY + " LIKE ?";
        
        ArrayList<Long> arrayIDs = new ArrayList<Long>();
        
        try {
            //Organization: 
            c = mContent.query(uri, new String[] {ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID},
                        sWhere, new String[] {MIMETYPE_ORGANIZATION2, "%" + sText + "%"}, null);
                
            if (c != null) {
                // A raw contact with several matching organization rows is listed more than once,
                // and so appears more than once in the results.
                for (boolean bRowFound = c.moveToFirst(); bRowFound; bRowFound = c.moveToNext()) 
                    arrayIDs.add(c.getLong(0));

                c.close();
            } // if
            
            long lRawContactID = 0;
            
            int iCount = arrayIDs.size();
            for (int i=0; i < iCount; i++) {
                lRawContactID = arrayIDs.get(i);
                
                // The column indexes below are positions in this projection: 1 is DATA1, 4 is
                // DATA4, and 7 to 10 are DATA7 to DATA10.
                c = mContent.query(uri, 
                        new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10}, 
                        Data.RAW_CONTACT_ID + "=?", 
                        new String[] {Long.toString(lRawContactID)}, null);
                
                if (c != null) {
                    //Collect the company and address values of this contact
                    values = new ContentValues();
                    for (boolean bRowFound = c.moveToFirst(); bRowFound; bRowFound = c.moveToNext()) {
                        // sWhere is reused here to hold the row's mimetype. A null mimetype
                        // throws, ending the lookup with the values gathered so far.
                        sWhere = c.getString(0);
                        
                        if (sWhere.equalsIgnoreCase(MIMETYPE_ORGANIZATION2)) {
                            // If a contact has several organization or address rows, the last one
                            // read wins.
                            values.put("companyName", c.getString(1));
                        } else if (sWhere.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2)) {
                            values.put("addrFreeformAddress1", c.getString(1));
                            values.put("addrStreetAddress1", c.getString(4));
                            values.put("addrCity1", c.getString(7));
                            values.put("addrState1", c.getString(8));
                            values.put("addrZipCode1", c.getString(9));
                            values.put("addrCountry1", c.getString(10));
                        } // if
                    } // for
                    
                    c.close();
                    
                    // Contacts with no organization or address rows add nothing.
                    if (values.size() > 0) 
                        arrayValues.add(values);
                } // if
            } // for
        } catch (Exception ex) {
            Log.e("ContactsSync20", "getAutocompleteInfo()", ex);
        } // try/catch

        return arrayValues;
    } // getAutocompleteInfo()
    
    /**
     * Returns null, not an empty array, when there are no accounts or the lookup throws.
     */
    public static ContactsSync.ClxAccount[] getAccounts(Context cxt) {
        ContactsSync.ClxAccount[]  accountReturn = null;
        ArrayList<ContactsSync.ClxAccount> array = new ArrayList<ContactsSync.ClxAccount>();
        Account[]          accounts = null;
        int               iAccounts = 0;
        
        try {
            AccountManager acctManger = AccountManager.get(cxt);
            
            accounts = acctManger.getAccounts();
            iAccounts = accounts.length;
            
            if (iAccounts > 0) {
                ContactsSync.ClxAccount account = null;

                for (int i=0; i < iAccounts; i++) {
                    account = new ContactsSync.ClxAccount();
                    account.sAccountName = accounts[i].name;
                    account.sAccountType = accounts[i].type;
                    array.add(account);
                } // for
                
                accountReturn = new ContactsSync.ClxAccount[array.size()];
                array.toArray(accountReturn);
            } // if
        } catch (Exception ex) {
            Log.e("ContactsSync20", "getAccounts()", ex);
        } // try/catch
        
        return accountReturn;
    } // getAccounts()
    
    protected class DuplicateMatch implements Comparable<DuplicateMatch> {
        public long ID    = 0;
        public int  Count = 0;

        @Override
        public int compareTo(DuplicateMatch o) {
            int iReturn = 0;
            if (Count > o.Count)
                iReturn = 1;
            else if (Count < o.Count)
                iReturn = -1;
            
            return iReturn;
        } // compareTo()
    } // class
    
    public boolean                    SYNCRESULT_RESULT                   = false;
    public boolean                    SYNCRESULT_PURGED                   = false;
    public boolean                    SYNCRESULT_NO_CATEGORIES_SYNCABLE   = false;
    
    /**
     * Set a flag saying no categories are syncable.
     */
    @Override
    public void setSyncResultNoCategoriesSyncable(boolean bValue) {
        SYNCRESULT_NO_CATEGORIES_SYNCABLE = bValue;
    } // setSyncResultNoCategoriesSyncable()
    /**
     * Get the flag saying no categories are syncable.
     */
    @Override
    public boolean getSyncResultNoCategoriesSyncable() {
        return SYNCRESULT_NO_CATEGORIES_SYNCABLE;
    } // getSyncResultNoCategoriesSyncable()
    
    @Override
    public void setSyncResult(boolean bValue) {
        SYNCRESULT_RESULT = bValue;
    } // setSyncResult()
    
    @Override
    public boolean getSyncResult() {
        return SYNCRESULT_RESULT;
    } // getSyncResult()
    
    @Override
    public void setSyncResultPurged(boolean bValue) {
        SYNCRESULT_PURGED = bValue;
    } // setSyncResultPurged()
    
    @Override
    public boolean getSyncResultPurged() {
        return SYNCRESULT_PURGED;
    } // getSyncResultPurged()

    public static Uri getData_CONTENT_URI() {
        return ContactsContract.Data.CONTENT_URI;
    } // getData_CONTENT_URI()
    
    public static Uri getRawContacts_CONTENT_URI() {
        return RawContacts.CONTENT_URI;
    } // getRawContacts_CONTENT_URI()
    
    public static Uri getContacts_CONTENT_URI() {
        return ContactsContract.Contacts.CONTENT_URI;   
    } // getContacts_CONTENT_URI()
    
    public static Uri getGroup_CONTENT_URI() {
        return ContactsContract.Groups.CONTENT_URI;
    } // getGroup_CONTENT_URI()
    
    private Context getContext() {
        return mContext;
    } // getContext()

    private boolean hasPermissions() {
        return hasPermissions(false);
    } // hasPermissions()
    
    private boolean hasPermissions(boolean bDoReCheck) {
        // The permission result is cached after the first check. Pass true to refresh it after the
        // user may have changed grants.
        if (m_iPermissionsAvailable == -1 || bDoReCheck)
            m_iPermissionsAvailable = hasPermissions(getContext()) ? 1 : 0;

        return (m_iPermissionsAvailable == 1);
    } // hasPermissions()
        
    private static boolean hasPermissions(Context context) {
        boolean bReturn = false;
        String[] permissionsRequired = null;
        
        permissionsRequired = new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        bReturn = App.hasPermission(context, permissionsRequired);

        return bReturn;
    } // hasPermissions()
    
    private static boolean isBlankString(ContentValues values, String sField) {
        // Null values count as blank, but a missing key counts as not blank. A caller can
        // therefore tell "field absent" from "field empty".
        if (values == null)
            return true;
        
        if (!values.containsKey(sField))
            return false;
        
        String sData = values.getAsString(sField);
        return (sData == null || sData.length() == 0);
    } // isBlankString()
    
    //Version Specific Junk!!
    private static boolean useOrganizationType()
    {
        // A null model is treated as supporting the organization type. Only that one model string,
        // compared without case, turns it off.
        return (Build.MODEL == null || !Build.MODEL.equalsIgnoreCase("SM-G930V"));  //Not used on Galaxy S7 (Verizon)
    } // useOrganizationType()
    
    private static String stripHtml(String sHtml) {
        String sReturn = BaseActivity.textToHTMLSpan(sHtml).toString();
        
        return sReturn;
    } // stripHtml()
    
    private boolean isOwnerSupported() {
        // A name made only of whitespace counts as no owner.
        return (m_sOwnerName != null && m_sOwnerName.trim().length() > 0);
    } // isOwnerSupported()


    public static boolean isSyncForDejaOfficeAccount(Context cxt) {
        boolean bReturn = false;
        // Returns false when syncing Android contacts to the PC is switched off.
        if (App.getPrefLong("syncAndroidContactsToPC") == 0)
            return false;
        
        String[] sAccountTypeDefault = App.DB.getPrefStr("accountContactDefault").split(";");
        String sAccountType = null;
        // The pref must hold at least two ";"-separated parts. Only the first part, the account
        // type, is compared, without case, to the selected account type.
        if (sAccountTypeDefault != null && sAccountTypeDefault.length >= 2) {
            sAccountType           = sAccountTypeDefault[0];
            String sAccountIdDJO   = sAccountTypeDefault[1];
        } // if

        String sAccountTypeSelected = AccountHelper.getAccountType(cxt);
        
        bReturn = (sAccountType != null && sAccountType.equalsIgnoreCase(sAccountTypeSelected));

        return bReturn;
    } // isSyncForDejaOfficeAccount()


    public static ContactsSync.CallInfo getLastCallInfo(Context cxt, String sPhone) {
        return null;
    } // getLastCallInfo()

    private boolean isNativeSyncToDJOAllowed() {
        return true;
    } // isNativeSyncToDJOAllowed()
} // ContactsSync20
