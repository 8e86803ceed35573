package com.zaldanix.clusbsync.sync;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ContactsSync20 implements ContactsSyncInterface
{
    private Context mContext = null;
    private ContentResolver mContent = null;
    private String m_sAccountName = null;
    private String m_sAccountType = null;
    private Hashtable<String, Boolean> m_hashAndroidFields = null;
	private String m_sMotorolaAccountName;
	private String m_sMotorolaAccountType;
    private boolean m_bSyncGroupToCategory;

	/**
	 * Drops known non-contact account types, then adds a built-in phone account for each phone
	 * preference that equals 1. When bFilteredByUsefulness is true, unusable accounts are also
	 * removed, and record counts are filled in only when bWithRecordCounts is true.
	 */
	public static ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bFilteredByUsefulness, boolean bWithRecordCounts)
    {
    	ArrayList<AndroidAccount> listAccounts = new ArrayList<AndroidAccount>();
    	boolean bOldSdk = false;
    	
		if (App.GetSdkVersion() < 9) bOldSdk = true;
    	
        ContactsSync.ClxAccount accounts[] = ContactsSync.getAccounts(context);
        if (accounts != null)
        {
            int nLength = accounts.length;
            String sName = null;
            boolean bImportant = true;
            Log.d("ContactsSync20", "getContactAccounts() found " + nLength + " accounts");
            for(int i=0;i<nLength;i++)
            {
                sName = accounts[i].sAccountName;

                bImportant = true;
                if (accounts[i].sAccountType.equalsIgnoreCase("com.motorola.blur.contacts.UNCONNECTED_ACCOUNT") == true || 
                    accounts[i].sAccountType.equalsIgnoreCase("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE") == true ||
                    accounts[i].sAccountType.equalsIgnoreCase("com.htc.opensense.htcnews") == true ||
                    accounts[i].sAccountType.equalsIgnoreCase("com.htc.sync.provider.weather") == true ||
                    accounts[i].sAccountType.equalsIgnoreCase("com.htc.stock") == true) bImportant = false;
                
                if (bImportant == true)
                {
                    // The display name is the account name itself.
                    listAccounts.add(new AndroidAccount(0L, sName, accounts[i].sAccountName, accounts[i].sAccountType, 1));
                }
                else Log.d("ContactsSync20", "Ignoring non-contact account: " + accounts[i].sAccountName + " [" + accounts[i].sAccountType + "]");
            }
        }                
        
        // If there's phone accounts, add them
        if (App.DB != null)
        {
            // Samsung
            if (App.DB.getPrefLong("phoneAccountSamsung", 0L) == 1)
        	{
        		listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "vnd.sec.contact.phone", "vnd.sec.contact.phone", 1));
        	}
        
        	// HTC
            if (App.DB.getPrefLong("phoneAccountHTC", 0L) == 1)
        	{       		
        		listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "pcsc", "com.htc.android.pcsc", 1));
        	}
        	
            // ESI
            if (App.DB.getPrefLong("phoneAccountESI", 0L) == 1)
            {       
                listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "", "", 1));
            }            		

            // Black Phone
            if (App.DB.getPrefLong("phoneBlackPhone", 0L) == 1)
            {       
                listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "", "", 1));
            }
            
            // LGE
            if (App.DB.getPrefLong("phoneAccountLGE", 0L) == 1)
            {
                listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "Phone", "com.lge.sync", 1));
            }
            
            // Huawei
            if (App.DB.getPrefLong("phoneAccountHuawei", 0L) == 1)
            {
                listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "Phone", "com.android.huawei.phone", 1));
            }
            
            // Xiaomi
            if (App.DB.getPrefLong("phoneAccountXiaomi", 0L) == 1)
            {
                listAccounts.add(new AndroidAccount(0L, context.getString(R.string.phone_account_name), "default", "com.android.contacts.default", 1));
            }
        }
        
        // If the user only wants usable accounts and we have at least one account...
        if (bFilteredByUsefulness == true && listAccounts.size() > 0) 
		{
			// If the scan throws, the list is returned with whatever removals were already made.
			try
			{
				// True when getSystemGroupContacts returns zero.
				boolean bNoSystemGroupContacts = (getSystemGroupContacts(context) == 0);
				boolean bMotorolaAccount = false;
				int nLength = listAccounts.size();
				
				for (int i=0; i<nLength; i++)
				{
					if (isMotorolaAccount(listAccounts.get(i).m_sAccountType) == true)
					{
						bMotorolaAccount = true;
						break;
					}
				}

                // Remove anything that's not usable
                for (int ii = nLength-1; ii >= 0; ii--)
                {                
                    // Removes a Google account only when all three hold: some listed account is a
                    // Motorola one, getSystemGroupContacts returned zero, and the SDK is below 9.
                    // Because the loop runs from the end, removing entry ii leaves the indices
                    // still to be visited unchanged.
                    if (bMotorolaAccount == true && bNoSystemGroupContacts == true && bOldSdk == true && listAccounts.get(ii).m_sAccountType.equalsIgnoreCase("com.google") == true)
                    {
                        listAccounts.remove(ii);
                        Log.d("ContactsSync20", "Removing Google account from list, since not usable (no System Group Contacts)");
                        continue;
                    }

                    if (App.isNook() == true && (listAccounts.get(ii).m_sAccountType.equalsIgnoreCase("com.bn.authentication.device") == true || listAccounts.get(ii).m_sAccountType.equalsIgnoreCase("com.bn.authentication.user") == true))
                    {
                        listAccounts.remove(ii);
                        Log.d("ContactsSync20", "Removing unsyncable Nook accounts from list");                                                
                    }                    
                }
			}
			catch (Exception ex) { Log.e("ContactsSync20", "getContactAccounts() - motoroloa/systemgroup scan", ex); }
		}
        
        // If we're getting record counts,
        if (bWithRecordCounts == true)
        {
            long lRecords = 0;
            AndroidAccount oAccount;
            // This instance exists only to reach getAndroidCount for each account.
            ContactsSync20 oSync = new ContactsSync20(context, null);
            int nLength = listAccounts.size();
            for (int i=0; i<nLength; i++)
            {
                oAccount = listAccounts.get(i);
                lRecords = oSync.getAndroidCount(oAccount.m_sAccountName, oAccount.m_sAccountType);
                oAccount.m_lRecordCount = lRecords;
            }
        }
        
        int nLength = listAccounts.size();
        for (int i=0; i<nLength; i++)
        {                
            Log.d("ContactsSync20", "Account (" + (i+1) + " of " + nLength + "): " + listAccounts.get(i).m_sAccountName + " [" + listAccounts.get(i).m_sAccountType + "] " + listAccounts.get(i).m_lRecordCount + " records");                
        }

		return listAccounts;
    }
    
    /**
     * Returns an index into listAccounts, or -1 only when the list is empty. The app's own account
     * type wins, then the first Google account, then index 0. For example, with [Exchange, Google,
     * app account] the result is 2.
     */
    public static int getDefaultContactAccount(Context context, ArrayList<AndroidAccount> listAccounts)
    {
    	int nIndex = -1, nGoogleAccount = -1, nMotorolaAccount = -1, nDefaultAccount = -1;    	
    	ContactsSync20 oSync = new ContactsSync20(context, null);
    	// Despite the name, this is true when getSystemGroupContacts returns zero, which is the
    	// condition under which a Motorola account may replace Google.
    	boolean bSystemGroupContacts = (getSystemGroupContacts(context) == 0);
    	boolean bMotorolaAccount = false;

        oSync.findMotorolaAccount();
        if (oSync.isMotorolaAccount() == true) bMotorolaAccount = true;			        	
				
    	// Go through all the accounts to find the one that's probably best to use as the "Default"
    	int nLength = listAccounts.size();
    	for (int i=0; i<nLength; i++)
    	{
    		AndroidAccount oAccount = (AndroidAccount)listAccounts.get(i);    		
    		if (oAccount.m_sAccountType != null && oAccount.m_sAccountType.equalsIgnoreCase("com.google") == true && nGoogleAccount < 0) nGoogleAccount = i; 
    		if (oAccount.m_sAccountType != null && oAccount.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context)) == true && nDefaultAccount < 0) nDefaultAccount = i; 
    		// Unlike the Google and app matches, this keeps the last matching index, and it is
    		// used only when a Google account is also present.
    		if (bMotorolaAccount == true && bSystemGroupContacts == true && oAccount.m_sAccountType != null && oAccount.m_sAccountType.equalsIgnoreCase(oSync.m_sMotorolaAccountType) == true) nMotorolaAccount = i; 
    	}
    	
    	// Prefer the app's own account, then the Google account
    	if (nDefaultAccount >= 0) nIndex = nDefaultAccount;
    	else if (nGoogleAccount >= 0) 
    	{
    		// If there's a Motorola account AND there isn't a System Group for Contacts, use the Motorola account instead of Google
    		if (nMotorolaAccount >= 0) nIndex = nMotorolaAccount;
    		else nIndex = nGoogleAccount;
    	}
    	
    	// If nothing else, just use the first account
    	if (nIndex < 0 && nLength > 0) nIndex = 0;
    	
    	return nIndex;    	
    }

    /**
     * sAccountType must not be null, or the first equalsIgnoreCase call throws.
     */
    public static boolean isDateFieldSupported(Context context, String sAccountType)
    {
    	return sAccountType.equalsIgnoreCase("com.google") ||
       	    sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter") ||
       	    sAccountType.equalsIgnoreCase("com.htc.android.pcsc") ||
       	    // Account type of this app
       	    sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context)) ||
       	    sAccountType.equalsIgnoreCase("com.samsung.android.exchange") ||
       	    sAccountType.equalsIgnoreCase("vnd.sec.contact.phone");
    }
    
    /***************************************************************************
	 * 
	 * Function: stripSalutation
	 * 
	 * Purpose: If we have a Salutation value, use it to strip the Title
	 *          from the Full Name.
	 * 
	 **************************************************************************/
    protected String stripSalutation(String sFull, String sSalutation)
    {
        // String.replace removes every occurrence of the salutation, not only a leading one. For
        // example, "Mr. John Doe" with "Mr." becomes "John Doe", and "Doe, Mr." becomes "Doe".
        if (sFull != null && sSalutation != null && sFull.length() > 0 && sSalutation.length() > 0)
        {
            // If we have "Mr. John Doe" and the Salutation says "Mr." then remove it
            sFull = sFull.replace(sSalutation, "").trim();
            // Handles a salutation stored without its punctuation. For example, "Mr" stripped from
            // "Mr. John" leaves ". John", which becomes "John".
            if (sFull.startsWith(",") || sFull.startsWith(".")) sFull = sFull.substring(1).trim();
            // Only one trailing comma or period is removed, and the result is not trimmed again.
            if (sFull.endsWith(",") || sFull.endsWith(".")) sFull = sFull.substring(0, sFull.length() - 1);
        }
		
        return sFull;
    }
    
	/**
	 * Needs both an SDK above 4 and group-to-category syncing turned on.
	 */
	protected boolean isGroupSupported()
    {
    	// Groups are not supported on SDK 4 and below
    	return (App.GetSdkVersion() > 4 && m_bSyncGroupToCategory == true);
    }	
	
	public static boolean isMotorolaAccount(String sAccountType)            
	{
		if (sAccountType != null && sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter") == true) return true;
		return false;
	}
	
	protected boolean isMotorolaAccount()
	{
	    if (m_sMotorolaAccountName != null && m_sMotorolaAccountName.length() > 0) return true;
	    return false;
	}
    
    /**
     * Both fields are cleared first, so a search that finds nothing leaves isMotorolaAccount()
     * false. The search stops at the first account of the exact Motorola adapter type; otherwise
     * it uses the last account whose type contains "motorola" in any case.
     */
    protected void findMotorolaAccount()
    {
        m_sMotorolaAccountName = null;
        m_sMotorolaAccountType = null;
        String sAccountType = null, sMotorolaType = null, sMotorolaName = null;
        int nOther = -1, nMotorola = -1;
        
        ContactsSync.ClxAccount accounts[] = ContactsSync.getAccounts(mContext);
        if (accounts != null)
        {
            int nLength = accounts.length;
            for(int i=0;i<nLength;i++)
            {
                sAccountType = accounts[i].sAccountType;
 
                if (sAccountType != null) 
                {
                    if (isMotorolaAccount(sAccountType) == true) 
                    {
                        nMotorola = i;
                        break;
                    }
                    else if (sAccountType.toLowerCase().indexOf("motorola") >= 0)
                    {
                        // Some other Motorola account was found
                        nOther = i;
                    }
                }
            }
        }

        // An exact adapter match overrides any looser "motorola" match found earlier.
        if (nMotorola >= 0) nOther = nMotorola;
        
        if (nOther >= 0)
        {
            sMotorolaName = accounts[nOther].sAccountName;
            sMotorolaType = accounts[nOther].sAccountType;
           
            m_sMotorolaAccountName = sMotorolaName;
            m_sMotorolaAccountType = sMotorolaType;
        }
    }
	
    /**
     * The "accountContactDefault" preference holds "type;name". If it has fewer than two parts,
     * type and name stay null, so any category with an account other than "-" counts as set.
     */
    protected boolean isAnyCategoryAccountSet()
    {
        boolean bResult = false;

        String sAppAccount = App.DB.getPrefStr("accountContactDefault", null);
        String sType = null, sUsername = null;

        String[] sValues = null;
        if (sAppAccount != null && sAppAccount.length() > 0)
        {
            sValues = sAppAccount.split(";");
            if (sValues != null && sValues.length >= 2)
            {
                sType = sValues[0];
                sUsername = sValues[1];            
            }
        }

        // Look through the categories that have their own account set
        Cursor cur = App.DB.getCategoryCursor("length(accountType)>0", null);
        if (cur != null)
        {
            for (boolean bMoveResult = cur.moveToFirst(); bMoveResult == true; bMoveResult = cur.moveToNext())
            {
                String sCategoryAccountName = cur.getString(3);
                String sCategoryAccountType = cur.getString(4);

                // If we have some kind of account that's not the "Default" for the app, then we have a category sync set        
                if (sCategoryAccountName != null && sCategoryAccountType != null && sCategoryAccountType.equalsIgnoreCase("-") == false)
                {
                    // A category counts only when its account differs from the default account by
                    // name or by type, ignoring case.
                    if (sCategoryAccountName.equalsIgnoreCase(sUsername) == false || sCategoryAccountType.equalsIgnoreCase(sType) == false) 
                    {
                        bResult = true;
                        break;
                    }
                }
            }

            cur.close();
        }

        return bResult;
    }    
    
    /**
     * Returns null, never an empty list, when there is no context, when the query fails, or when
     * no undeleted groups match; callers must check for null.
     */
    public static ArrayList<ContactsSync.ContactGroup> getContactGroups(Context context, String sAccountName, String sAccountType)
    {
    	ArrayList<ContactsSync.ContactGroup> listGroups = new ArrayList<ContactsSync.ContactGroup>();
    	
    	if (context != null)
    	{
	    	try 
	    	{	
	    		ContentResolver content = context.getContentResolver();

	    		Uri groupUri = ContactsContract.Groups.CONTENT_URI;
	    		String[] projection = new String[] 
	    						 {						    		
	    						 	ContactsContract.Groups.TITLE,
	    						 	ContactsContract.Groups._ID,
	    						 	ContactsContract.Groups.SYSTEM_ID,
	    						 	ContactsContract.Groups.GROUP_VISIBLE,
	    						 	ContactsContract.Groups.ACCOUNT_NAME,
		    						ContactsContract.Groups.ACCOUNT_TYPE,
		    						ContactsContract.Groups.SOURCE_ID
	    						 };

	    		Cursor cursor = null;
	    		if (sAccountType != null && sAccountType.length() > 0)
	    		{
	    			// Only undeleted groups are read. The account name is not used to filter; only
	    			// the type is.
	    			cursor = content.query(groupUri, projection, ContactsContract.Groups.DELETED+"=? AND " + ContactsContract.Groups.ACCOUNT_TYPE + "=?", new String[] {"0", sAccountType}, null);
	    		}
	    		else cursor = content.query(groupUri, projection, ContactsContract.Groups.DELETED+"=?", new String[] {"0"}, null);

	    		if (cursor != null)
	    		{
	    			ContactsSync.ContactGroup oGroup = null;
		    		boolean bResult = cursor.moveToFirst();
		    		while(bResult == true)
		    		{
		    			oGroup = new ContactsSync.ContactGroup();
		    			// The column indexes follow the projection order: 0 title, 1 _ID, 4
		    			// account name, 5 account type, 6 source ID.
		    			oGroup.m_sName = cursor.getString(0);
		    			oGroup.m_lID = cursor.getLong(1);
		    			oGroup.m_sAccountName = cursor.getString(4);
		    			oGroup.m_sAccountType = cursor.getString(5);
		    			
		    			String sSourceID = cursor.getString(6);
		    			// A group counts as synced when its SOURCE_ID is non-empty.
		    			if (sSourceID != null && sSourceID.length() > 0) oGroup.m_bSynced = true;
		    			else oGroup.m_bSynced = false; 
		    			
		    			listGroups.add(oGroup);
		    			
		    		    bResult = cursor.moveToNext();
		    		}
		    		
		    		cursor.close();
	    		}
	    	}
	    	catch(Exception ex)
	    	{
	    		Log.e("ContactsSync20", "getContactGroups()", ex);	    		
	    	}
    	}
    	
    	if (listGroups.size() == 0) listGroups = null;
    	return listGroups;
    }
    
    public static void createAllContactGroups(Context context)
    {
    	try
    	{
    	    Log.d("ContactsSync20", "createAllContactGroups() START");
    		HashMap<String, ContactsSync.ContactGroup> hashGroups = null;
    		// Group creation runs only when this preference is exactly 1.
    		long lGroupCategory = App.getPrefLong("syncGroupToCategory", 0L);
            if (lGroupCategory == 1)
            {
            	if (App.DB != null)
        		{            	
                    // First, find the default account we should be assigning groups to
    		        String sAccountType = null;
    		        String sAccountName = null;
                    String sAppAccount = App.DB.getPrefStr("accountContactDefault", null);
                    if (sAppAccount != null && sAppAccount.length() > 0)
                    {
                        // If we know about the address book account, we can use it
                        String[] sValues = sAppAccount.split(";");
                        // Needs exactly two parts here. A value in any other shape leaves the
                        // account null, so categories without their own account get "NAME--" keys
                        // and groups with no account.
                        if (sValues != null && sValues.length == 2)
                        {
                            sAccountType = sValues[0];
                            sAccountName = sValues[1];
                            sAccountType.equalsIgnoreCase("com.google");
                        }
                    }
                    else
                    {
                        // Otherwise, fall back to the default contact account
                        checkForPhoneAccount(context);
                        ArrayList<AndroidAccount> listAccounts = getContactAccounts(context, true);
                        int nDefaultAccount = getDefaultContactAccount(context, listAccounts);
                        if (nDefaultAccount >= 0)
                        {
                            sAccountType = listAccounts.get(nDefaultAccount).m_sAccountType;
                            sAccountName = listAccounts.get(nDefaultAccount).m_sAccountName;
                        }
                    }

    		        // Remember ALL the available groups so we can search properly and not add twice
    		        ArrayList<ContactsSync.ContactGroup> listGroups = ContactsSync20.getContactGroups(context, null, null);    		
    		                		                            
    		        // Load a map so we can easily search the possibly thousands of groups if need be
    		        if (listGroups != null)
    		        {
                        ContactsSync.ContactGroup oGroup = null;
                        String sName = null;
        		        hashGroups = new HashMap<String, ContactsSync.ContactGroup>();
                        for (int i=0, nCount = listGroups.size(); i<nCount; i++)
                        {
                            oGroup = listGroups.get(i);
                            // Keys are "NAME-ACCOUNTNAME-ACCOUNTTYPE", upper-cased. For example,
                            // group "Work" under account "jo" of type com.google gives
                            // "WORK-JO-COM.GOOGLE". When either account part is null, the key is
                            // "NAME--".
                            if (oGroup.m_sAccountName != null && oGroup.m_sAccountType != null) sName = oGroup.m_sName + "-" + oGroup.m_sAccountName + "-" + oGroup.m_sAccountType;
                            else sName = oGroup.m_sName + "--";
                            // Groups with the same key overwrite each other; only their existence
                            // matters here.
                            hashGroups.put(sName.toUpperCase(), oGroup);
                        }                        
    		        }
    		        
                    // If we have the map, we can do a quick search for group names to see if they already exist
                    if (hashGroups != null)
                    {
                        // Run through each category on the device and make sure a group exists for it
                        Cursor cur = App.DB.getCategoryCursor(1, null);
                        if (cur != null)
                        {
                            for (boolean bMoveResult = cur.moveToFirst(); bMoveResult == true; bMoveResult = cur.moveToNext())
                            {
                                String sName = cur.getString(1);
                                String sCategoryAccountName = cur.getString(3);
                                String sCategoryAccountType = cur.getString(4);

                                // Skip categories with multi-account syncing enabled
                                if (sCategoryAccountName != null && sCategoryAccountName.equalsIgnoreCase("-") == true && sCategoryAccountType != null && sCategoryAccountType.equalsIgnoreCase("-") == true)
                                {
                                    continue;
                                }

                                // A category with no account of its own falls back to the default
                                // account found above.
                                if (sCategoryAccountName == null || sCategoryAccountName.length() == 0)
                                {
                                    sCategoryAccountName = sAccountName; 
                                    sCategoryAccountType = sAccountType;
                                }
                                
                                String sGroupName = null;   
                                if (sCategoryAccountName != null && sCategoryAccountType != null) sGroupName = sName + "-" + sCategoryAccountName + "-" + sCategoryAccountType;
                                else sGroupName = sName + "--";
                                ContactsSync.ContactGroup oGroup = hashGroups.get(sGroupName.toUpperCase());

                                // Only create missing groups without an account type or for Google accounts
                                if (oGroup == null && (sCategoryAccountType == null || sCategoryAccountType.equalsIgnoreCase("com.google")))
                                {
                                    addGroup(sName, context.getContentResolver(), sCategoryAccountName, sCategoryAccountType);
                                }
                            }
                            
                            cur.close();
                        }
                    }
        		}
            }
            else 
            {
            	Log.d("ContactsSync20", "Group sync disabled, skipping group creation");
            }
            
            Log.d("ContactsSync20", "createAllContactGroups() END");
    	}
    	catch(Exception ex) 
    	{
    		Log.e("ContactsSync20", "createAllContactGroups()", ex); 
    	}
    }
    
    /**
     * Returns false only on the MyTouch 4G.
     */
    public static boolean canSetAggregationMode()
    {
        boolean bResult = true;
        if (App.isMyTouch4G() == true) bResult = false;
        return bResult;
    }
	
	protected boolean isField(Uri uri, String sFieldName)
	{
		boolean bResult = false;
		// Returns false without READ_CONTACTS, before any provider query is made.
		if (App.hasPermission(getContext(), Manifest.permission.READ_CONTACTS) == false) return false;
		
		// The map is built on first use and rebuilt whenever it is empty, so if no columns were
		// found, each later call queries the provider again.
		if (m_hashAndroidFields == null || m_hashAndroidFields.size() == 0) buildFieldMap();
		
		if (m_hashAndroidFields != null)
		{
			// The key must be built exactly as in buildFieldMap(Uri), from the URI string plus the
			// column name, upper-cased, so the lookup ignores case.
			String sKey = (uri.toString() + sFieldName).toUpperCase();
			bResult = m_hashAndroidFields.containsKey(sKey);
		}
		
		return bResult;
	}
	
	protected void buildFieldMap()
	{		
		// Starts a fresh map each time, then adds the columns of both RawContacts and Data, keyed
		// by their own URIs.
		m_hashAndroidFields = new Hashtable<String, Boolean>();
		buildFieldMap(ContactsContract.RawContacts.CONTENT_URI);
		buildFieldMap(ContactsContract.Data.CONTENT_URI);
	}	
	
	/**
	 * Queries only the row with _ID 1 to learn the column names, since a cursor reports its
	 * columns even when it holds no rows. If that query throws, the whole table is queried
	 * instead.
	 */
	protected void buildFieldMap(Uri uri)
	{
		Cursor c = null;
		
		try
		{
			c = mContent.query(uri, null, BaseColumns._ID + "=?", new String[] {"1"}, null);
		}
		catch(Exception ex) { c = null; }
		
		try
		{
			// Fall back to the whole table if the single-record query failed
			if (c == null) c = mContent.query(uri, null, null, null, null);
		
			if (c != null) {
				int nCount = c.getColumnCount();
				String sFieldName = null, sKey = null;
				for (int i=0; i<nCount; i++) 
				{
					sFieldName = c.getColumnName(i);
					sKey = (uri.toString() + sFieldName).toUpperCase();
					m_hashAndroidFields.put(sKey, true);
				}
				
				c.close();
				c = null;
			}
		} catch(Exception ex) { Log.e("ContactsSync20", "buildFieldMap()", ex); }
		
		// Closes the cursor when an exception was thrown after the query succeeded but before the
		// close inside the try.
		if (c != null) {
			c.close();
			c = null;
		}
	}	
}
