/*
 * Prepares and supports contact synchronisation between the app's own database (App.DB) and the
 * Android contacts provider. initializeSync loads preferences into flags and builds the in-memory
 * tables that later lookups read, such as the category-to-account map used by getAccountByCategory
 * and isCategorySyncable. buildCategoryToAccountMap must run before either lookup, because both
 * read m_hashCategoryToAccount without a null check. Static helpers list the device's usable
 * contact accounts, pick a default one, create contact groups and find the system "Contacts"
 * group. Instance helpers count an account's raw contacts, keep the group caches in step with new
 * groups, and record timing notes.
 */
package com.zaldanix.clusbsync;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Per-sync state lives in instance fields that initializeSync fills. The static helpers take a
 * Context or ContentResolver and use no instance state, except where they build a temporary
 * instance themselves.
 */
@SuppressLint("NewApi")
public class ContactsSync20 implements ContactsSyncInterface
{
    /**
     * Set to true at the end of every initializeSync call, so later unforced calls skip the whole
     * setup block.
     */
    private boolean m_bInitialized;

    private Context                     mContext = null;
    private ContentResolver             mContent = null;

    /**
     * Replaced by a new empty table on each initialization, so nothing recorded here outlives one
     * initialized run.
     */
    private Hashtable<Long,Boolean>     m_hashSyncedRecords = null;

    /**
     * These three group caches are optional: addGroup updates each one only if it is already
     * non-null.
     */
    private Hashtable<Long, String>     m_hashGroupIdToName = null;
    private Hashtable<Long, String>     m_hashGroupIdToType = null;
    private Hashtable<String, Long>     m_hashGroupNameToId = null;

    /**
     * Cleared back to false on each initialization.
     */
    private boolean                     m_bCancel = false;

    /**
     * initializeSync passes this to new File(...), which throws NullPointerException on null, so
     * it must be set before initialization runs.
     */
    private String                      m_sPictureFolder = null;

    //Category to Account Mapping
    private Hashtable<String, ContactsSync.ClxAccount>   m_hashCategoryToAccount = null;
    /**
     * Built by buildAndroidIdToCLIdMap, keyed by Android contact id with the app's own record id
     * as value. Rows whose Android id is 0 are left out.
     */
    private Hashtable<Long, Long>       m_hashAndroidIdToCLId = null;

    //Hashtable List of Syncable Accounts
    private Hashtable<String, String>   m_hashSyncableAccounts = null;

    /**
     * Both group flags are on unless their preference holds a value other than 1.
     */
    private boolean                     m_bAddDJOGroup = true;
    private boolean                     m_bAddSystemGroup = true;

    private String                      m_sAccountName = null;
    private String                      m_sAccountType = null;

    private String                      m_sDefaultAccountName = null;
    private String                      m_sDefaultAccountType = null;

    private boolean                     m_bSkipMyContacts = false;
    private boolean                     m_bSyncUsingCategories = false;
    private boolean                     m_bSyncAllAndroidToPC = false;
    private boolean                     m_bSyncAllPCToAndroid = false;

    // Max batch size
    protected int                       m_iMaxBatchSize = 50;

    /**
     * The initial true is overwritten on initialization, where only a stored value of 1 (the
     * default) keeps it on.
     */
    private boolean                     m_bSyncNotes = true;

    /**
     * Read from "syncBirthdaysAnniversary" with no default argument, and on only when that value
     * equals 1.
     */
    private boolean                     m_bSyncBirthdayAnniversary = false;

    //Setup the Constants used to access the Contacts database
    private Uri CONTACT_URI = null;
    /**
     * These column names are joined into the selection string in getAndroidCount, so they must be
     * set before any count is taken.
     */
    private String FIELD_ROWID = null;
    private String FIELD_DELETED = null;
    private String FIELD_ACCOUNTNAME = null;
    private String FIELD_ACCOUNTTYPE = null;

    private boolean                     m_bSyncPrivate;
    private boolean                     m_bSyncGroupToCategory;
    /**
     * Keys are upper-cased "name-accountName-accountType", or "name--" when either account field
     * is null, as built in addGroup.
     */
    private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup;
    private String                      m_sDefaultCategory;

    /**
     * The dedupe flag and both counters are reset to false and 0 on each initialization.
     */
    protected boolean                   m_bUseDedupeConsecutiveLogic;
    protected long                      m_lLastDedupeId;
    protected int                       m_iDedupeConsecutiveMatches;

    /**
     * Becomes true in buildCategoryToAccountMap once any category has an explicit account whose
     * type is not "-".
     */
    protected boolean                   m_bUsingCategoryAccounts;

    private String m_sMotorolaAccountType;

    /**
     * Both totals are reset to 0 on each initialization.
     */
    private long                        m_lTotalReadTime;
    private long                        m_lTotalWriteTime;

    /**
     * Holds entries such as "Read (120ms)", appended by addTimeUsed, printed in order by
     * logTimeUsed, and cleared on each initialization.
     */
    private ArrayList<String>           m_arrayTimeUsed = new ArrayList<String>();

    /**
     * True only when category sync is off and m_bSyncAllPCToAndroid is set. When true,
     * isCategorySyncable accepts every category without any lookup.
     */
    private boolean m_bSyncAllCategories;

    /**
     * Runs the setup once, or again whenever bForce is true. Later steps depend on earlier ones:
     * settings come before the category map, and the default account is loaded before it is copied
     * into the current account.
     */
    private void initializeSync(boolean bForce) 
    {
        if(!m_bInitialized || bForce == true)
        {
        	Log.d("ContactsSync20","initializeSync()");

            // Must come first, because buildCategoryToAccountMap reads the m_bSyncUsingCategories
            // flag that this sets.
            loadSettings();

            {
                m_bCancel = false;
                File f = null;

                // mkdir creates only the last path segment, so the folder is made only if its
                // parent already exists. Its result is not checked.
                f = new File(m_sPictureFolder);
                if(f.exists() == false)
                    f.mkdir();
                f = null;

                m_bSkipMyContacts = false;

                buildCategoryToAccountMap();

                // Load The Default Account
                loadDefaultAccount();
                // The working account starts out as the default account. getAndroidCount() relies
                // on these two fields to pick the account it counts.
                m_sAccountName = m_sDefaultAccountName;
                m_sAccountType = m_sDefaultAccountType;
                if(m_sDefaultAccountName == null || m_sDefaultAccountName.length() == 0)
                    Log.d("ContactsSync20","WARNING!! m_sDefaultAccountName is null!");
                if(m_sDefaultAccountType == null || m_sDefaultAccountType.length() == 0)
                    Log.d("ContactsSync20","WARNING!! m_sDefaultAccountType is null!");

            	logAccounts();
                buildGroupMap();

                m_hashSyncedRecords = new Hashtable<Long,Boolean>();

                m_lTotalReadTime = 0;
                m_lTotalWriteTime = 0;

                m_arrayTimeUsed.clear();
                
                // Private records are synced unless "syncPrivate" holds exactly 0. A missing value
                // defaults to 1, which means sync them.
                if(App.DB.getPrefLong("syncPrivate", 1) == 0)
                {
                	m_bSyncPrivate = false;
                    Log.d("ContactsSync20","Not synchronizing private records");
                }
                else
                {
                	m_bSyncPrivate = true;
                    Log.d("ContactsSync20","Synchronizing private records");
                }
                
                //Reset our list of Accounts that are "Syncable"
                m_hashSyncableAccounts = null;
                initializeAccountsArray();

                m_bSyncGroupToCategory = false;
                // Only a stored 1 turns group-to-category sync on, and the default here is 0.
                if(App.getPrefLong("syncGroupToCategory", 0) == 1)
                    m_bSyncGroupToCategory = true;
                
                m_sDefaultCategory = getDefaultCategory();

                // The stored long is narrowed to int. A missing preference gives a batch size of
                // 50.
                m_iMaxBatchSize = (int)App.DB.getPrefLong("contactBatchSize", 50);

                m_bUseDedupeConsecutiveLogic = false;

                m_lLastDedupeId = 0;
                m_iDedupeConsecutiveMatches = 0;

                m_bSyncNotes = false;
                if(App.DB.getPrefLong("syncAndroidContactNotes", 1) == 1)
                    m_bSyncNotes = true;

                m_bAddDJOGroup = true;
                // Any value other than 1 turns this off. A missing value defaults to 1, so the
                // flag stays on.
                if(App.getPrefLong(mContext, "addContactsToDJOGroup", 1) != 1)
                    m_bAddDJOGroup = false;

                m_bAddSystemGroup = true;
                if(App.getPrefLong(mContext, "addContactsToSystemGroup", 1) != 1)
                    m_bAddSystemGroup = false;

                m_bSyncBirthdayAnniversary = false;
                if(App.DB.getPrefLong("syncBirthdaysAnniversary") == 1)
                    m_bSyncBirthdayAnniversary = true;
            }
        }
        // Set outside the if, so a skipped call also leaves the object marked as initialized.
        m_bInitialized = true;
    }

    /**
     * Sets the two direction flags. Category sync is on when any category has an account set, and
     * Android-to-PC sync stays on unless "syncAndroidContactsToPC" holds something other than 1.
     */
    private void loadSettings()
    {
        m_bSyncUsingCategories = isAnyCategoryAccountSet();
        m_bSyncAllAndroidToPC = true;
        if(App.DB.getPrefLong("syncAndroidContactsToPC", 1) != 1)
            m_bSyncAllAndroidToPC = false;
    }

    /**
     * Rebuilds m_hashCategoryToAccount, keyed by upper-cased category name, with "" standing for
     * the default account. It also sets m_bUsingCategoryAccounts and m_bSyncAllCategories.
     */
    private void buildCategoryToAccountMap()
    {
        m_bUsingCategoryAccounts = false;
        m_bSyncAllCategories = false;

        //Map each category to an Android Account to sync with
        {
            m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();
            Cursor c;
            String[] sSplit;
            boolean bMore;
            String sCat, sDefApp, sDefAcc;
            ContactsSync.ClxAccount oAcct;
            int iAcctStatus;

            // Load The Default Account
            sDefAcc = null;
            sDefApp = null;
            // The preference is stored as "type;name". For example, "com.google;me" gives sDefApp
            // "com.google" and sDefAcc "me". A non-empty value without ";" gives "" for both, and
            // an unset value leaves both null.
            String sDefault = App.DB.getPrefStr("accountContactDefault", null);
            if(sDefault != null && sDefault.length() > 0)
            {
                sSplit = sDefault.split(";");
                if(sSplit != null && sSplit.length >= 2)
                {
                    sDefApp = sSplit[0];
                    sDefAcc = sSplit[1];
                }
                else
                {
                    sDefApp = "";
                    sDefAcc = "";
                }
            }

            //Get all the Categories so we can use their account_ fields
            c = App.DB.getCategoryCursor(48, null, true);
            // The cursor columns used are 1 for the category name, 3 for the account name, 4 for
            // the account type and 5 for a status code.
            if(c != null)
            {
                for(bMore = c.moveToFirst(); bMore == true; bMore = c.moveToNext())
                {
                    oAcct = new ContactsSync.ClxAccount();
                    sCat = c.getString(1);
                    oAcct.sAccountName = c.getString(3);
                    oAcct.sAccountType = c.getString(4);
                    iAcctStatus = c.getInt(5);

                    // Because && binds tighter than ||, a category counts as explicitly mapped
                    // when either its name or its type is non-empty.
                    if  (oAcct.sAccountName != null && oAcct.sAccountName.length() != 0 ||
                         oAcct.sAccountType != null && oAcct.sAccountType.length() != 0)
                    {
                        //"-" means this category is not synced to any account
                        if("-".equalsIgnoreCase(oAcct.sAccountType) == false)
                            m_bUsingCategoryAccounts = true;
                    }
                    else
                    {
                        // A category with no account of its own takes the default account parsed
                        // above, which may be null or "".
                        oAcct.sAccountName = sDefAcc;
                        oAcct.sAccountType = sDefApp;
                    }

                    // Status 100 stores the row under the "" key, making it the default. Status 90
                    // leaves the row out of the map entirely. For example, a row "Work" with
                    // status 100 is stored under "", not under "WORK".
                    if(iAcctStatus == 100)
                        sCat = ""; //Mapped as the default account
                    else if(iAcctStatus == 90)
                    {
                        sCat = null;
                    }

                    // Keys are upper-cased here, and getAccountByCategory upper-cases its lookup
                    // too, so matching ignores case.
                    if(sCat != null)
                        m_hashCategoryToAccount.put(sCat.toUpperCase(), oAcct);
                }

                c.close();
            }

            //The "" category is the default
            if(m_hashCategoryToAccount.containsKey("") == false)
            {
                // This fallback runs only when no row landed on the "" key. Unlike the parse
                // above, it needs exactly two parts, so "a;b;c" sets no default here.
                sDefault = App.DB.getPrefStr("accountContactDefault", null);
                if(sDefault != null && sDefault.length() > 0)
                {
                    sSplit = sDefault.split(";");
                    if(sSplit != null && sSplit.length == 2)
                    {
                        oAcct = new ContactsSync.ClxAccount();
                        oAcct.sAccountName = sSplit[1];
                        oAcct.sAccountType = sSplit[0];
                        m_hashCategoryToAccount.put("", oAcct);
                    }
                }
            }

            //Not syncing by category, sync all categories
            if(m_bSyncUsingCategories == false)
            {
                if(m_bSyncAllPCToAndroid)
                {
                    m_bSyncAllCategories = true;
                }
            }
        }
    }

    /**
     * With all-categories mode off, the ";"-separated list is syncable if any entry resolves to an
     * account. An empty or null split checks the whole string instead. Because
     * getAccountByCategory falls back to the "" default, any category passes whenever a default
     * exists that is not "-;-". For "Work;Home" with no "WORK" key and no default, the result
     * depends on "HOME".
     */
    private boolean isCategorySyncable(String sCategories)
    {
        boolean bRes = false;

        if(m_bSyncAllCategories == true)
            bRes = true;
        else
        {
            //See if mapped to any account
            int i, iLen;
            String[] sSplit;
            ContactsSync.ClxAccount oAcct;

            sSplit = CL_Tables.listToArray(sCategories, ";");
            if(sSplit != null)
                iLen = sSplit.length;
            else
                iLen = 0;
            if(iLen > 0)
            {
                for(i=0; i<iLen; i++)
                {
                    oAcct = getAccountByCategory(sSplit[i]);
                    if(oAcct != null)
                    {
                        bRes = true;
                        break;
                    }
                }
            }
            else if(getAccountByCategory(sCategories) != null)
                bRes = true;
        }

        return bRes;
    }

    /**
     * A null category, or a null from Categories.getFirstCategory, becomes "", which is then
     * looked up as the default. A miss also falls back to the default. Only an account whose name
     * and type are both "-" turns into null, while a "-" type with a real name is still returned.
     */
    private ContactsSync.ClxAccount getAccountByCategory(String sCat)
    {
        ContactsSync.ClxAccount oAcct = null;

        if(sCat == null)
            sCat = "";

        sCat = Categories.getFirstCategory(sCat);
        if(sCat == null)
            sCat = "";

        //Use the uppercase category name
        sCat = sCat.toUpperCase();
        oAcct = m_hashCategoryToAccount.get(sCat);
        if(oAcct == null)
        {
            //Try the default account
            oAcct = m_hashCategoryToAccount.get("");
        }

        //If the name and type is "-" then skip
        if(oAcct != null && "-".equalsIgnoreCase(oAcct.sAccountType) &&
           "-".equalsIgnoreCase(oAcct.sAccountName))
        {
            oAcct = null;
        }

        return oAcct;
    }
    
    /**
     * Cursor column 0 is the app's record id and column 1 the Android id. If an Android id appears
     * twice, the later row overwrites the earlier one.
     */
    private void buildAndroidIdToCLIdMap()
    {
        // Store the Android ID to CL ID mapping in memory so we don't have to keep calling
        // the database to get the CL ID from the Android Id
        m_hashAndroidIdToCLId = new Hashtable<Long, Long>();
        Cursor c = App.DB.getContactIds(0);
        if(c != null)
        {
            long lAndroidId;
            for(boolean bMore = c.moveToFirst(); bMore == true; bMore = c.moveToNext())
            {
            	lAndroidId = c.getLong(1);
            	if(lAndroidId != 0)
            	{
                    m_hashAndroidIdToCLId.put(lAndroidId, c.getLong(0));
            	}
            }

            c.close();
            c = null;
        }
    }


    /**
     * When the current account is unknown, a forced initialization copies in the default account
     * first.
     */
    @Override
    public long getAndroidCount()
    {
        if(m_sAccountName == null || m_sAccountType == null)
            initializeSync(true);

        return getAndroidCount(m_sAccountName, m_sAccountType);
    }

    /**
     * Returns 0 when permissions are missing, -1 when the query throws or returns no cursor, and
     * otherwise the number of non-deleted rows in CONTACT_URI matching the given account name and
     * type. The deleted flag is bound as the string "0".
     */
    @Override
    public long getAndroidCount(String sAccountName, String sAccountType)
    {
        long lRes = -1;

        if(hasPermissions() == false)
        {
            Log.d("ContactsSync20", "getAndroidCount() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
            return 0;
        }

        try
        {
            String selection = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
            String[] saColumns = new String[]{FIELD_ROWID};
            String[] saSelection = new String[]{"0", sAccountName, sAccountType};
            Cursor c = mContent.query(CONTACT_URI, saColumns, selection, saSelection, null);
            if(c != null)
            {
                lRes = (long)c.getCount();
                c.close();
                c = null;
            }
        }
        catch(Exception err)
        {
             Log.e("ContactsSync20", "getAndroidCount()", err);
        }
        return lRes;
    }

    /**
     * Creates the group in the current account, then records it in each cache that exists. For
     * "Friends" in account "me" of type "com.google", the ContactGroup key is
     * "FRIENDS-ME-COM.GOOGLE", and the new group starts with m_bSynced false.
     */
    private long addGroup(String sName)
    {
        long lID = addGroup(sName, mContent, m_sAccountName, m_sAccountType);
        // Update Hashtable.
        if(m_hashGroupNameToId != null)
            m_hashGroupNameToId.put(sName, lID);
        if(m_hashGroupIdToName != null)
            m_hashGroupIdToName.put(lID, sName);
        if(m_hashGroupIdToType != null)
            m_hashGroupIdToType.put(lID, m_sAccountType);

        if(m_hashGroupNameToContactGroup != null)
        {
            ContactsSync.ContactGroup oCG = null;
            String sKey;

            sKey = sName;
            if(m_sAccountName != null && m_sAccountType != null)
                sKey += "-" + m_sAccountName + "-" + m_sAccountType;
            else
                sKey += "--";
            sKey = sKey.toUpperCase();

            oCG = new ContactsSync.ContactGroup();
            oCG.m_sName = sName;
            oCG.m_lID = lID;
            oCG.m_sAccountName = m_sAccountName;
            oCG.m_sAccountType = m_sAccountType;
            oCG.m_bSynced = false;
            m_hashGroupNameToContactGroup.put(sKey, oCG);
        }
        return lID;
    }

    /**
     * Returns 0 without inserting if the account name or type is null or empty. Otherwise it
     * inserts a visible group with the given title and account, and returns the id taken from the
     * last path segment of the returned URI, or 0 if the insert gives back null.
     */
    public static long addGroup(String sName, ContentResolver content, String sAccountName, String sAccountType)
    {
        long lID = 0;

        ContentValues val = new ContentValues();
        if(sAccountType == null || sAccountType.length() <= 0 ||
            sAccountName == null || sAccountName.length() <= 0)
        {
            Log.d("ContactsSync20", "addGroup(" + sName + ") failed, no accountname/accounttype");
            return lID;
        }

        Uri contentUri = ContactsContract.Groups.CONTENT_URI;

        // Only entries 0 (title) and 3 (visibility) are used as column names in this method.
        String[] groupCol = new String[]{
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups._ID,
                ContactsContract.Groups.SYSTEM_ID,
                ContactsContract.Groups.GROUP_VISIBLE
        };

        val.clear();
        val.put(groupCol[0], sName);
        val.put(groupCol[3], 1);

        if(sAccountName != null && sAccountType != null)
        {
            val.put(ContactsContract.Groups.ACCOUNT_NAME, sAccountName);
            val.put(ContactsContract.Groups.ACCOUNT_TYPE, sAccountType);
            val.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        }

        Uri u = content.insert(contentUri, val);

        if(u != null)
        {
            String sID = u.getLastPathSegment();
            if(sID != null)
            {
                // Long.parseLong throws NumberFormatException if that segment is not numeric, and
                // nothing here catches it.
                lID = Long.parseLong(sID);
                Log.d("ContactsSync20", "addGroup(" + sName + ") id = " + lID);
            }
            else
            {
                Log.d("ContactsSync20", "addGroup(" + sName + ") failed! (2)");
            }
        }
        else
        {
            Log.d("ContactsSync20", "addGroup(" + sName + ") failed!");
        }
        return lID;
    }

    protected void addTimeUsed(String sName, long lTime)
    {
        m_arrayTimeUsed.add(sName + " (" + lTime + "ms)");
    }

    protected void logTimeUsed()
    {
        Log.d("ContactsSync20", "logTimeUsed()");
        int i;
        int iSize = m_arrayTimeUsed.size();

        for(i = 0; i < iSize; i++)
        {
            Log.d("ContactsSync20", "TimeUsed: " + m_arrayTimeUsed.get(i));
        }
    }

    /**
     * Null-safe trim that passes null through unchanged.
     */
    protected String trim(String sIn)
    {
        String sRes = sIn;
        if(sRes != null)
        {
        	sRes = sIn.trim();
        }
        return sRes;
    }

    /**
     * Looks for a non-deleted group whose SYSTEM_ID is "Contacts" and returns the _ID (column 1)
     * of the first match. It returns 0 when there is no match or no cursor, which callers treat as
     * "no system group".
     */
    public static long getSystemGroupContacts(Context context)
    {
        long lRes = 0;
        String selection;

        Uri contentUri = ContactsContract.Groups.CONTENT_URI;
        String[] groupCol = new String[]{
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups._ID,
                ContactsContract.Groups.SYSTEM_ID,
                ContactsContract.Groups.GROUP_VISIBLE,
                ContactsContract.Groups.ACCOUNT_TYPE,
                ContactsContract.Groups.ACCOUNT_NAME
        };

        Log.d("ContactsSync20", "getSystemGroupContacts() START");

        selection=ContactsContract.Groups.DELETED + "=? AND " + ContactsContract.Groups.SYSTEM_ID + "=?";
        String[] saSelection = new String[] {"0", "Contacts"};
        Cursor c = context.getContentResolver().query(contentUri, groupCol, selection, saSelection, null);
        if(c != null)
        {
            if(c.moveToFirst() == true)
            {
                lRes = c.getLong(1);
            }
            c.close();
            c = null;
        }
        Log.d("ContactsSync20", "getSystemGroupContacts() END");
        return lRes;
    }

    /**
     * Same as the three-argument form with both the filter and the record count off.
     */
    public static ArrayList<AndroidAccount> getContactAccounts(Context c)
    {
        return getContactAccounts(c, false);
    }

    public static ArrayList<AndroidAccount> getContactAccounts(Context c, boolean bFilterIfMotorola)
    {
        return getContactAccounts(c, bFilterIfMotorola, false);
    }

    /**
     * Builds the account list in three stages. Known non-contact types are dropped, then
     * phone-storage accounts are added where preferences enable them, and finally unusable entries
     * are optionally filtered out. When bRecordCount is true, each entry's record count is filled
     * in through a temporary instance before the list is logged.
     */
    public static ArrayList<AndroidAccount> getContactAccounts(Context c, boolean bFilterIfMotorola, boolean bRecordCount)
    {
        ArrayList<AndroidAccount> saRes = new ArrayList<AndroidAccount>();
        int i, iLen=0;

        boolean bPreGingerbread = false;
        if(App.GetSdkVersion() < 9)
            bPreGingerbread = true;

        ContactsSync.ClxAccount[] oList = ContactsSync.getAccounts(c);
        if(oList != null)
    	{
	        iLen = oList.length;
    		Log.d("ContactsSync20","getContactAccounts() found " + iLen + " accounts");
    		boolean bSkip = false;
    		String sName;
    		for(i = 0; i < iLen; i++)
            {
                sName = oList[i].sAccountName;
                bSkip = false;

                //Filter non-contact specific accounts
                if(oList[i].sAccountType.equalsIgnoreCase("com.motorola.blur.contacts.UNCONNECTED_ACCOUNT") ||
                   oList[i].sAccountType.equalsIgnoreCase("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE") ||
                   oList[i].sAccountType.equalsIgnoreCase("com.htc.opensense.htcnews") ||
                   oList[i].sAccountType.equalsIgnoreCase("com.htc.sync.provider.weather") ||
                   oList[i].sAccountType.equalsIgnoreCase("com.htc.stock"))
                {
                    Log.d("ContactsSync20","Ignoring non-contact account: " + oList[i].sAccountName + " [" + oList[i].sAccountType + "]");
                    bSkip = true;
                }

                if(bSkip == false)
                    saRes.add(new AndroidAccount(0, sName, oList[i].sAccountName, oList[i].sAccountType, 1));
    		}
        }

        //Add phone accounts if configured via preferences
        //Samsung
        if (App.DB != null)
        {
            if(App.DB.getPrefLong("phoneAccountSamsung", 0) == 1)
                saRes.add(new AndroidAccount(0, c.getString(R.string.phone_account_name), "vnd.sec.contact.phone", "vnd.sec.contact.phone", 1));
    		
    		//HTC
            if(App.DB.getPrefLong("phoneAccountHTC", 0) == 1)
                saRes.add(new AndroidAccount(0, c.getString(R.string.phone_account_name), "pcsc", "com.htc.android.pcsc", 1));

            //ESI
            if(App.DB.getPrefLong("phoneAccountESI", 0) == 1)
                saRes.add(new AndroidAccount(0, c.getString(R.string.phone_account_name), "", "", 1));

            //Black Phone
            if(App.DB.getPrefLong("phoneBlackPhone", 0) == 1)
                saRes.add(new AndroidAccount(0, c.getString(R.string.phone_account_name), "", "", 1));

            //LG
            if(App.DB.getPrefLong("phoneAccountLGE", 0) == 1)
                saRes.add(new AndroidAccount(0, c.getString(R.string.phone_account_name), "Phone", "com.lge.sync", 1));

            //Huawei
            if(App.DB.getPrefLong("phoneAccountHuawei", 0) == 1)
                saRes.add(new AndroidAccount(0, c.getString(R.string.phone_account_name), "Phone", "com.android.huawei.phone", 1));

            //Xiaomi
            if(App.DB.getPrefLong("phoneAccountXiaomi", 0) == 1)
                saRes.add(new AndroidAccount(0, c.getString(R.string.phone_account_name), "default", "com.android.contacts.default", 1));
        }

        //Filter out accounts that can't be used (Google without System Group on Motorola, Nook accounts)
        if(bFilterIfMotorola && saRes.size() > 0)
        {
            try
            {
                boolean bProceed = false;

                //No System Group
                if(getSystemGroupContacts(c) == 0)
                    bProceed = true;

                //Check if there is any Motorola Account in the list
                boolean bMotorola = false;
                iLen = saRes.size();
                // Stops at the first Motorola account, since one is enough to set the flag.
                for(i = 0; bMotorola == false && i < iLen; i++)
                {
                    if(isMotorolaAccount(saRes.get(i).m_sAccountType))
                        bMotorola = true;
                }

                iLen = saRes.size();
                // Walks backwards so that remove(i) shifts only entries that have already been
                // visited.
                for(i=iLen-1; i>=0; i--)
                {
                    //Google account is not usable without the System Group
                    if(bProceed && bMotorola && bPreGingerbread && saRes.get(i).m_sAccountType.equalsIgnoreCase("com.google"))
                    {
                        saRes.remove(i);
                        Log.d("ContactsSync20", "Removing Google account from list, since not usable (no System Group Contacts)");
                    }

                    //Nook device/user accounts can't be synced
                    if(App.isNook())
                    {
                        if(saRes.get(i).m_sAccountType.equalsIgnoreCase("com.bn.authentication.device") ||
                           saRes.get(i).m_sAccountType.equalsIgnoreCase("com.bn.authentication.user"))
                        {
                            saRes.remove(i);
                            Log.d("ContactsSync20", "Removing unsyncable Nook accounts from list");
                        }
                    }
                }
            }
            catch (Exception err)
            {
                Log.e("ContactsSync20", "getContactAccounts() - motoroloa/systemgroup scan", err);
            }
        }

        //Record Count?
        if(bRecordCount)
        {
            // Each count comes from getAndroidCount, so it can be 0 when permissions are missing
            // or -1 on a query failure.
            ContactsSync20 oSync = new ContactsSync20(c, null);
        	iLen = saRes.size();
        	for(i=0; i<iLen; i++)
        	{
        		saRes.get(i).m_lRecordCount = oSync.getAndroidCount(saRes.get(i).m_sAccountName, saRes.get(i).m_sAccountType);
        	}
        }

        //Log Accounts
        iLen = saRes.size();
        for(i=0; i<iLen; i++)
        {
        	Log.d("ContactsSync20", "Account (" + (i + 1) + " of " + iLen + "): " + saRes.get(i).m_sAccountName + " [" + saRes.get(i).m_sAccountType + "] " + saRes.get(i).m_lRecordCount + " records");
        }

        return saRes;
    }
    
    /**
     * Chooses an index into arrListAccounts. The app's own account type wins. Next comes Google,
     * except that a Motorola account is used instead when one exists and there is no system group.
     * Otherwise index 0 is used, or -1 for an empty list. For example, [Exchange, com.google, app
     * type] gives 2. The first Google and first app match are kept, but the last Motorola match
     * wins.
     */
    public static int getDefaultContactAccount(Context c, ArrayList<AndroidAccount> arrListAccounts)
    {
        int iDefaultIndex = -1;
        
        ContactsSync20 oSync = new ContactsSync20(c, null);

        // Is there a System Group?
        long lSystemGroupContacts = getSystemGroupContacts(c);
        boolean bSystemGroup = lSystemGroupContacts != 0;
        
        // Is there a Motorola account?
        oSync.findMotorolaAccount();
        boolean bMotorola =  oSync.isMotorolaAccount();
    
        // Look for the app's own account, Google or Motorola account
        int i, iLen;
        int iGmail = -1;
        int iDefaultCRM = -1;
        int iMotorola = -1;
        AndroidAccount oA;
        
        iLen = arrListAccounts.size();
        for(i = 0; i < iLen; i++)
        {
            oA = arrListAccounts.get(i);
            if(oA.m_sAccountType != null && oA.m_sAccountType.equalsIgnoreCase("com.google"))
            {
                if(iGmail < 0)
                    iGmail = i;
            }
            
            if(oA.m_sAccountType != null && oA.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(c)))
            {
                if(iDefaultCRM < 0)
                    iDefaultCRM = i;
            }
            
            // The Motorola candidate counts only when the device has no system "Contacts" group,
            // as reported by getSystemGroupContacts.
            if(bMotorola && bSystemGroup == false && oA.m_sAccountType != null && oA.m_sAccountType.equalsIgnoreCase(oSync.m_sMotorolaAccountType))
            {
                iMotorola = i;
            }
        }

        //Default Preference List
        if(iDefaultCRM >= 0) //Prefer the app's own account
            iDefaultIndex = iDefaultCRM;
        if(iDefaultIndex < 0 && iGmail >= 0) //Otherwise sync to Google (if avail)
        {
            if(iMotorola >= 0) //Without a System Group, use the Motorola account (if exists)
            {
                iDefaultIndex = iMotorola;
            }
            else
                iDefaultIndex = iGmail;
        }
        if(iDefaultIndex < 0 && iLen > 0) //Otherwise use the top of the list
            iDefaultIndex = 0;
        
        return iDefaultIndex;
    }

    /**
     * Case-insensitive match against four account types, one of them the app's own. A null
     * sAccount throws NullPointerException.
     */
    public static boolean isDateFieldSupported(Context c, String sAccount)
    {
        boolean bRes = false;

        if(sAccount.equalsIgnoreCase("com.google") ||
           sAccount.equalsIgnoreCase("com.motorola.android.buacontactadapter") ||
           sAccount.equalsIgnoreCase("com.htc.android.pcsc") ||
           sAccount.equalsIgnoreCase(AccountHelper.getAccountType(c)))
        {
            bRes = true;
        }
        return bRes;
    }

    /**
     * Removes every occurrence of the salutation, then at most one leading and one trailing comma
     * or period. For example, "Dr. John Smith" with "Dr" becomes ". John Smith", then "John
     * Smith". The trailing cut is not trimmed again, so "Smith, Dr" gives "Smith".
     */
    protected String stripSalutation(String sName, String sSalutation)
    {
        // Strip Entire Title from name in Contacts Database
        if(sName != null && sSalutation != null &&
           sName.length() > 0 && sSalutation.length() > 0)
        {
            sName = sName.replace(sSalutation, "").trim();

            if(sName.startsWith(",") || sName.startsWith("."))
                sName = sName.substring(1).trim();

            if(sName.endsWith(",") || sName.endsWith("."))
                sName = sName.substring(0, sName.length() - 1);
        }
        return sName;
    }

    /**
     * True only on SDK levels above 4, and then only when group-to-category sync was turned on by
     * preference.
     */
    protected boolean isGroupSupported()
    {
        boolean bRes = false;

        if(App.GetSdkVersion() > 4)
            bRes = m_bSyncGroupToCategory;

        return bRes;
    }

}
