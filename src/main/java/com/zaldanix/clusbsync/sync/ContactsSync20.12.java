package com.zaldanix.clusbsync.sync;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ContactsSync20 implements ContactsSyncInterface {
    private Context                            mContext           = null;
    /**
     * 0 means no system contacts group is known. loadDefaultAccount treats it that way.
     */
    private long                               m_lSystemGroupContactsID = 0;
    /**
     * Null until first use. The lookup methods build it lazily through initializeSyncableAccounts.
     */
    private Hashtable<String, String>          m_hashSyncableAccounts = null;
    private String                             m_sAccountName      = null;
    private String                             m_sAccountType      = null;
    private String                             m_sDefaultAccountName = null;
    private String                             m_sDefaultAccountType = null;
    protected boolean                          m_bSyncing         = false;  // true while a sync is running
    private long                               m_lPauseTime       = 0;
    private String[][]                         m_sAccountEntries;           // 2 entries per array:  first=AccountType second=AccountName

    // The default account preference looks like this:  accountType;accountName
    // It is split on ";" into m_sDefaultAccount, m_sDefaultAccountType and m_sDefaultAccountName are set from it
    private String[]                     m_sDefaultAccount;

    private String m_sMotorolaAccountName;
    private String m_sMotorolaAccountType;

    public static void fixNoAccountRecords(Context context) {
        String[] sGroupColumns   = {ContactsContract.Groups._ID,ContactsContract.Groups.ACCOUNT_NAME,ContactsContract.Groups.ACCOUNT_TYPE,ContactsContract.Groups.TITLE};
        ArrayList<Long> arlUpdate = new ArrayList<Long>();
        ArrayList<Long> arlDelete = new ArrayList<Long>();
        Cursor groupsCursor       = null;
        ContentResolver	cr        = null;
        ContentValues values      = null;
        HashMap<String, ContactsSync.ContactGroup> hashGroups = null;
        String sAccountType = null;
        String sAccountName = null;
        String sDefault     = null;
        String sTmp         = null;
        String sStep        = null;

        try {
            Log.d("ContactsSync20", "fixNoAccountRecords() START");
            if (App.DB != null) {
                sStep = "Retrieving default account name/type";
                sDefault = App.DB.getPrefStr("accountContactDefault", null);
                if ((sDefault == null) || (sDefault.length() <= 0)) {
                    // With no default preference, phone-account flags are refreshed first, so the
                    // account chosen below can take a phone account into account.
                    checkForPhoneAccount(context);
                    ArrayList<AndroidAccount> accountAndroidList = getContactAccounts(context, true);
                    int iRealModelAccount = getDefaultContactAccount(context, accountAndroidList);
                    // A negative index means no default account was found. The groups are then
                    // given null account fields.
                    if (iRealModelAccount < 0) {
                        sAccountType = null;
                        sAccountName = null;
                    } else {
                        sAccountType = accountAndroidList.get(iRealModelAccount).m_sAccountType;
                        sAccountName = accountAndroidList.get(iRealModelAccount).m_sAccountName;
                    }
                } else {
                    // The preference is stored as accountType;accountName. Anything other than
                    // exactly two parts leaves both values null, so orphan groups are updated to a
                    // null account.
                    String[] sValues = sDefault.split(";");
                    if ((sValues != null) && (sValues.length == 2)) {
                        sAccountType = sValues[0];
                        sAccountName = sValues[1];
                    }
                }
                // These values are applied to every group collected for update, moving each one
                // into the default account.
                values = new ContentValues();
                values.put(ContactsContract.Groups.ACCOUNT_NAME, sAccountName);
                values.put(ContactsContract.Groups.ACCOUNT_TYPE, sAccountType);
                
                cr = context.getContentResolver();
                sStep = "Building existing group list";
                ArrayList<ContactsSync.ContactGroup> arlGroups = getContactGroups(context, null, null);
                if (arlGroups != null) {
                    hashGroups = new HashMap<String, ContactsSync.ContactGroup>();
                    int iCount = arlGroups.size();
                    for (int iIndex = 0; iIndex < iCount; iIndex++) {
                        ContactsSync.ContactGroup gItem = arlGroups.get(iIndex);
                        if ((gItem.m_sAccountName != null) && (gItem.m_sAccountType != null))
                            sTmp = gItem.m_sName + "-" + gItem.m_sAccountName + "-" + gItem.m_sAccountType;
                        else
                            sTmp = gItem.m_sName + "--";
                        // Keys are upper-cased so the lookup below ignores case. A group without
                        // both account fields is keyed as name followed by "--".
                        hashGroups.put(sTmp.toUpperCase(), gItem);
                    }
                }

                sStep = "Determing which groups to update/delete";
                groupsCursor  = cr.query(ContactsContract.Groups.CONTENT_URI, sGroupColumns, "deleted=?",new String[] {"0"}, null);
	            if (groupsCursor != null) {
	            	for (boolean bMoveSuccess = groupsCursor.moveToFirst(); bMoveSuccess; bMoveSuccess = groupsCursor.moveToNext()) {
	    	            long   lID          = groupsCursor.getLong(0);
	    	            String sAccountT    = groupsCursor.getString(2);
	    	            String sName        = groupsCursor.getString(3); 
	    	            if ((sAccountT == null) || (sAccountT.length() == 0)) {
                            // Orphan groups are keyed as
                            // name-defaultAccountName-defaultAccountType in upper case. A match
                            // means the default account already has a group with this name, so the
                            // orphan is deleted rather than moved, which avoids two groups of the
                            // same name in one account.
                            sTmp = sName + "-" + sAccountName + "-" + sAccountType;
                            sTmp = sTmp.toUpperCase();
                            if (hashGroups.containsKey(sTmp))
                                arlDelete.add(lID);
                            else
                                arlUpdate.add(lID);
	    	            }
	            	}
	            	groupsCursor.close();
	            }

	            // The delete and update lists are disjoint, since each group ID is added to only
	            // one of them.
	            sStep = "Deleting groups";
	            int iListSize = arlDelete.size();
	            for (int iIndex = 0; iIndex < iListSize; iIndex++) {
	                String[] sSelectionArgs = new String[1];
	            	sSelectionArgs[0] = Long.toString(arlDelete.get(iIndex));
	            	cr.delete(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups._ID + "=?", sSelectionArgs);
	            }

	            sStep = "Updating groups";
	            iListSize = arlUpdate.size();
	            for (int iIndex = 0; iIndex < iListSize; iIndex++) {
	                String[] sSelectionArgs = new String[1];
	            	sSelectionArgs[0] = Long.toString(arlUpdate.get(iIndex));
	            	cr.update(ContactsContract.Groups.CONTENT_URI, values, ContactsContract.Groups._ID + "=?", sSelectionArgs);
	            }
	            
	            // On Droid X/2/Pro, remove raw contacts that have an empty account name and type
	            if (App.isDroidX() || App.isDroid2() || App.isDroidPro()) {
	                sStep = "Deleting contacts";
	                String[] sSelectionArgs = new String[2];
	                sSelectionArgs[0] = "";
	                sSelectionArgs[1] = "";
	            	cr.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", sSelectionArgs);
	            }
            }  // if (App.DB != null)
        } catch (Exception ex) {
            // sStep names the stage that failed. Any exception ends the whole repair, leaving
            // later steps undone.
            Log.e("ContactsSync20","fixNoAccountRecords() (" + sStep + ")", ex);
        }
        Log.d("ContactsSync20", "fixNoAccountRecords() END");
    }
    
    /**
     * Removes any <HTCDATA>...</HTCDATA> blocks from the string
     * @param sBody the string to remove the blocks from
     * @return the string with the blocks removed
     */
    public static String removeHTCTag(String sBody) {
        if ((sBody != null) && (sBody.length() > 0)) {
            String sBodyUpper = sBody.toUpperCase();
            int iHTCStart = sBodyUpper.indexOf("<HTCDATA>");
            int iHTCEnd = 0;
            String sLeft = null;
            String sRight = null;
            
            while (iHTCStart >= 0) {
                // Tags are searched in an upper-case copy so they match in any case, while the cut
                // is made in the original text. For example, "a<HtcData>x</HtcData>b" becomes
                // "ab".
                iHTCEnd = sBodyUpper.indexOf("</HTCDATA>", iHTCStart);
                if (iHTCEnd >= 0) {
                    sLeft = sBody.substring(0, iHTCStart);
                    // 10 is the length of "</HTCDATA>", so the cut includes the end tag.
                    iHTCEnd += 10;
                    sRight = sBody.substring(iHTCEnd);
                    sBody  = sLeft + sRight;
                    sBodyUpper = sBody.toUpperCase();
                } else
                    return(sBody);  //  no end tag found, just return the current string

                // The search restarts from the beginning because the text before the cut is
                // unchanged and the indices after it have shifted.
                iHTCStart = sBodyUpper.indexOf("<HTCDATA>");
            }
        }
        
        return sBody;
    }
    
    /**
     * Helper function to load a HashTable with an entry for the default account and all the accounts that have categories.
     */
    protected void initializeSyncableAccounts() {
        // Keys are accountName;accountType in lower case, which is the reverse of the order stored
        // in the preference. Values are a category name, or "-" for the default account, which has
        // no category of its own.
        m_hashSyncableAccounts = new Hashtable<String, String>();
        
        // Retrieve the default account type and account name, combine them to a single "name;type" string
        String sDefault = App.DB.getPrefStr("accountContactDefault", null);
        if ((sDefault == null) || (sDefault.length() == 0))
            sDefault = m_sAccountType + ";" + m_sAccountName;
        if ((sDefault != null) && (sDefault.length() > 0)) {
	        String[] sValues = sDefault.split(";");
	    	String sName = null, sType = null;
	    	if ((sValues != null) && (sValues.length >= 2)) {
	    		sType = sValues[0];
	    		sName = sValues[1];
	        }
	        // This will be the home account
	        sDefault = sName + ";" + sType;
	        sDefault = sDefault.toLowerCase();
	        // The default account is added first, so a category mapped to the same account does
	        // not replace its "-" value.
	        m_hashSyncableAccounts.put(sDefault, "-");
        }
        
        // this is the sql array returned by the data reader [i][3]=accountName, [i][4]=accountType
        String sSql = "length(accountType)>0";
        Cursor categoryCursor = App.DB.getCategoryCursor(sSql, null);

        String sEntry = null;
        String accountType, accountName, sCategory;
        
        if (categoryCursor != null) {
        	boolean bSuccess = categoryCursor.moveToFirst();
        	while (bSuccess) {
        		accountName      = categoryCursor.getString(3);
        		accountType      = categoryCursor.getString(4);
        		sCategory        = categoryCursor.getString(1);

        		// Categories whose account type is "-" are not mapped to any account and are
        		// skipped. When several categories share one account, the first one wins.
        		if (!accountType.equalsIgnoreCase("-")) {
        			sEntry = accountName + ";" + accountType;
	        		sEntry = sEntry.toLowerCase();  // convert to lower case for querying
	        		if (!m_hashSyncableAccounts.containsKey(sEntry))
	        			m_hashSyncableAccounts.put(sEntry, sCategory);
        		}
        		bSuccess = categoryCursor.moveToNext();
        	}
        	categoryCursor.close();
        }
    }
    
    /**
     * Function will lookup the account name and account type to determine if we should sync it.
     * @param sAccountName name of account
     * @param sAccountType type of account
     * @return true if okay to sync, false otherwise
     */
    protected boolean isAccountSyncable(String sAccountName, String sAccountType) {
    	// Null or empty name or type is never syncable.
    	if ((sAccountName != null) && (sAccountType != null) && (sAccountName.length() > 0) && (sAccountType.length() > 0)) {
	    	if (m_hashSyncableAccounts == null)
	    		initializeSyncableAccounts();
	    	
	    	String sKey = sAccountName + ";" + sAccountType;
	    	sKey = sKey.toLowerCase();  //  force lowercase for uniform key across all types of records
	    	if (m_hashSyncableAccounts.containsKey(sKey))
	    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Helper function to initialize the m_sAccountEntries array from the syncable accounts,
     * using the exact case of the matching android accounts.
     */
    protected void initializeAccountsArray() {
		if (m_hashSyncableAccounts == null)
			initializeSyncableAccounts();
    	
    	String sKey;
    	String sAccountName;
    	String sAccountType;
		if (m_hashSyncableAccounts != null) {
	    	m_sAccountEntries = new String[m_hashSyncableAccounts.size()][];
	    	int iIndex = 0;
	    	for (Map.Entry<String, String> vals : m_hashSyncableAccounts.entrySet()) {
	    		sKey = vals.getKey();
	    		// Keys are stored as name;type, but entries are held as [type, name]. Their order
	    		// follows Hashtable iteration and is not fixed.
	    		String[] sValues = sKey.split(";");
    			sAccountName = sValues[0];
    			sAccountType = sValues[1];
    			m_sAccountEntries[iIndex] = new String[2];
    			m_sAccountEntries[iIndex][0] = sAccountType;
    			m_sAccountEntries[iIndex][1] = sAccountName;
    			iIndex++;
	    	}
		}
		   ArrayList<AndroidAccount> availableAccounts = ContactsSync20.getContactAccounts(mContext);
		   // Check that the android types match exactly what is in the array list (android is case sensitive)
		   int iCount = m_sAccountEntries.length;
		   // Keys were lower-cased, so each entry's case is restored from the matching Android
		   // account. Android compares account names and types case-sensitively. Entries with no
		   // matching account keep their lower-case form.
		   for (int iIndex = 0; iIndex < iCount; iIndex++) {
			   for (AndroidAccount item : availableAccounts) {
				   if ((item.m_sAccountName != null) && (item.m_sAccountType != null)) {
					   if (item.m_sAccountName.equalsIgnoreCase(m_sAccountEntries[iIndex][1]) && item.m_sAccountType.equalsIgnoreCase(m_sAccountEntries[iIndex][0])) {
						   m_sAccountEntries[iIndex][1] = item.m_sAccountName;
						   m_sAccountEntries[iIndex][0] = item.m_sAccountType;
					   }
				   }
			   }
		   }
    }
    
    /**
     * Function will lookup the category mapped to the account name and account type.
     * @param sAccountName name of account
     * @param sAccountType type of account
     * @return the category for the account, null if there is none
     */
    protected String getCategoryForAccount(String sAccountName, String sAccountType) {
    	// Returns null for null or empty input, for accounts with no entry, and for the default
    	// account.
    	if ((sAccountName != null) && (sAccountType != null) && (sAccountName.length() > 0) && (sAccountType.length() > 0)) {
	    	if (m_hashSyncableAccounts == null)
	    		initializeSyncableAccounts();
	    	
	    	String sKey = sAccountName + ";" + sAccountType;
	    	sKey = sKey.toLowerCase();  // force lowercase for uniform key across all types of records
	    	String sCategory = m_hashSyncableAccounts.get(sKey);
	    	// "-" marks the default account. It is syncable but has no category, so null is
	    	// returned.
	    	if ((sCategory != null) && sCategory.equalsIgnoreCase("-"))
	    		sCategory = null;    	

	    	return sCategory;
    	}
    	
    	return null;
    }

    public static void checkForPhoneAccount(Context context) {
        boolean bFoundAccount = false;
        int iCount = 0;
        ArrayList<String> arlAccounts = new ArrayList<String>();
        String sPrefID = "";
        String[] sAccount = null;
        String sTmp = null;
        String sAccountName = "";
        String sAccountType = "";

        Log.d("ContactsSync20", "checkForPhoneAccount() START");
        try {
            if (App.DB != null) {
                Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;

                String[] sProjection = new String[] {
                        ContactsContract.RawContacts._ID // 0, long
                };

                // Each entry: account name, account type, preference to set
                arlAccounts.add("vnd.sec.contact.phone\tvnd.sec.contact.phone\tphoneAccountSamsung");
                arlAccounts.add("pcsc\tcom.htc.android.pcsc\tphoneAccountHTC");
                // Entries with an empty name and type still split into three parts, because
                // split() keeps leading empty strings. They therefore look for raw contacts with
                // an empty account name and type.
                arlAccounts.add("\t\tphoneAccountESI");
                arlAccounts.add("\t\tphoneBlackPhone");
                 arlAccounts.add("Phone\tcom.lge.sync\tphoneAccountLGE");
                 arlAccounts.add("Phone\tcom.android.huawei.phone\tphoneAccountHuawei");
                 arlAccounts.add("default\tcom.android.contacts.default\tphoneAccountXiaomi");

                // Loop through each of the items and check if there is a phone contact account there
                Log.d("ContactsSync20","Checking for READ_CONTACTS permission");
                if (App.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                    Log.d("ContactsSync20", "Has permission READ_CONTACTS");
                    iCount = arlAccounts.size();
                    for (int iIndex = 0; iIndex < iCount; iIndex++) {
                        // Each entry is account name, account type and preference key, separated
                        // by tabs.
                        sAccount = arlAccounts.get(iIndex).split("\t");
                        sAccountName = sAccount[0];
                        sAccountType = sAccount[1];
                        sPrefID = sAccount[2];

                        String[] sSelectionArgs = new String[2];
                        sSelectionArgs[0] = sAccountName;
                        sSelectionArgs[1] = sAccountType;
                        sTmp = "account_name=? AND account_type=?";

                        Log.d("ContactsSync20", "Querying for account: " + sTmp + ", " + Utility.arrayToString(sSelectionArgs));

                        Cursor accountCursor = null;

                        // On API 26+ the query is limited to one row, so getCount() is only ever 0
                        // or 1 here. That is enough for the existence test below.
                        if (App.GetSdkVersion() >= Build.VERSION_CODES.O) {
                            Bundle bundle = new Bundle();
                            bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                            bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sTmp);
                            bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, sSelectionArgs);
                            accountCursor = context.getContentResolver().query(rawContactUri, sProjection, bundle, null);
                        } else {
                            accountCursor = context.getContentResolver().query(rawContactUri, sProjection, sTmp, sSelectionArgs, null);
                        }

                        if (accountCursor != null) {
                            Log.d("ContactsSync20", "Records in account: " + sAccountName + "(" + sAccountType + ") = " + accountCursor.getCount());
                            // Each preference is set to 1 or 0 on every run, so a phone account
                            // that has since been emptied is cleared.
                            if (accountCursor.getCount() > 0) {
                                App.DB.setPrefLong(sPrefID, 1);
                                Log.d("ContactsSync20", "Phone Account Exists: " + sPrefID);
                                bFoundAccount = true;
                            } else
                                App.DB.setPrefLong(sPrefID, 0);

                            accountCursor.close();
                        } else {
                            Log.d("ContactsSync20", "Failed to retrieve cursor");

                        }
                    }
                } else
                    Log.d("ContactsSync20", "checkForPhoneAccount() does not have READ_CONTACTS permission, unable to do thorough check");

                //  no phone account was found, so explicitly check for some specific models to determine their phone account
                if (!bFoundAccount) {
                    Log.d("ContactsSync20", "Phone account not found, checking for model specific phone accounts");
                    String sModel = Build.MODEL.toUpperCase();
                     // sModel is already upper case. The contains() tests match any model string
                     // that includes these codes.
                     if (sModel.equalsIgnoreCase("GT-I9000T") || sModel.equalsIgnoreCase("SAMSUNG-SGH-I897") || sModel.contains("T959") || sModel.contains("D700") || sModel.contains("I500") || sModel.contains("I400") || sModel.equalsIgnoreCase("GT-I9000M")) {
                        App.setPrefLong("phoneAccountSamsung", 1);
                        Log.d("ContactsSync20", "Using old logic for Samsung phone account");
                    } else if (sModel.equalsIgnoreCase("ADR6300") || sModel.equalsIgnoreCase("PC36100") || sModel.contains("A8181") || sModel.contains("A8182") || sModel.contains("A8183") || sModel.contains("A9191") || sModel.contains("A9192") || sModel.contains("A9193") || sModel.equalsIgnoreCase("HTC Wildfire") || sModel.equalsIgnoreCase("Desire HD") || sModel.contains("PG06100")) {
                        App.setPrefLong("phoneAccountHTC", 1);
                        Log.d("ContactsSync20", "Using old logic for HTC phone account");
                    } else if (App.isESI()) {
                        App.setPrefLong("phoneAccountESI", 1);
                        Log.d("ContactsSync20", "Using old logic for ESI phone account");
                    }
                    else if (App.isBlackPhone()) {
                        App.setPrefLong("phoneBlackPhone", 1);
                        Log.d("ContactsSync20", "Using old logic for Blackphone phone account");
                    }
                    else if ((Build.MANUFACTURER != null) && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                        App.setPrefLong("phoneAccountHuawei", 1);
                        Log.d("ContactsSync20", "Using old logic for Huawei phone account");
                    } else if (App.isXiaomiMi()) {
                        App.setPrefLong("phoneAccountXiaomi", 1);
                        Log.d("ContactsSync20", "Using old logic for Xiaomi phone account");
                    }
                }
                Log.d("ContactsSync20","checkForPhoneAccount() END");
            } else {
                Log.d("ContactsSync20","checkForPhoneAccount() END failed, db not open");
            }
        } catch (Exception ex) {
            Log.e("ContactsSync20","checkForPhoneAccount() END", ex);
        }
    }

    public static String getDefaultCategory() {
        String sCategoryName = null;
        String sPrefContactsAccountDefault = App.DB.getPrefStr("accountContactDefault", null);
        String[] sDefaultContactsAccount = null;
        String sContactsAccountName = null;
        String sContactsAccountType = null;
        boolean bSpecialCategoryMapped = false;
        if ((sPrefContactsAccountDefault != null) && (sPrefContactsAccountDefault.length() > 0)) {
            sDefaultContactsAccount = sPrefContactsAccountDefault.split(";");
            if ((sDefaultContactsAccount != null) && (sDefaultContactsAccount.length >= 2)) {
                sContactsAccountType = sDefaultContactsAccount[0];
                sContactsAccountName = sDefaultContactsAccount[1];
            }
        }
        //  when the special contacts category is mapped to an account, no default category is looked up
        Cursor categoryCursor = App.DB.getCategoryBySpecialCode(100);
        if (categoryCursor != null) {
            if (categoryCursor.moveToFirst()) {
                String sAccountName = categoryCursor.getString(3);
                String sAccountType = categoryCursor.getString(4);
                if (!((sAccountName != null) && sAccountName.equals("-") && (sAccountType != null) && sAccountType.equals("-")))
                    bSpecialCategoryMapped = true;
            }
            categoryCursor.close();
        }

        // Null is returned when the default preference is missing or has fewer than two parts.
        if (!bSpecialCategoryMapped && (sContactsAccountType != null) && (sContactsAccountName != null)) {
            categoryCursor = App.DB.getCategoryCursor(0, null, true);
            if (categoryCursor != null) {
                boolean bSuccess = categoryCursor.moveToFirst();

                while (bSuccess) {
                    String sName        = categoryCursor.getString(1);
                    String sAccountName = categoryCursor.getString(3);
                    String sAccountType = categoryCursor.getString(4);
                    int iSpecial		= categoryCursor.getInt(5);
                    // A category with an empty account type matches whatever its account name is.
                    // Categories with special code 100 are never returned, and the first match in
                    // cursor order wins.
                    if ((sAccountType != null) && (sContactsAccountType.equals(sAccountType) || (sAccountType.length() == 0)) && (sAccountName != null) && (sContactsAccountName.equals(sAccountName) || (sAccountType.length() == 0)) && (iSpecial != 100)) {
                        sCategoryName = sName;
                        break;
                    }
                    bSuccess = categoryCursor.moveToNext();
                }
                categoryCursor.close();
            }
        }
        Log.d("ContactsSync20", "getDefaultCategory() returning " + sCategoryName);
        return(sCategoryName);
    }


    /**
     * Function will load the default account name/type, if there is none, this function uses
     * the current account name/type.
     */
    protected void loadDefaultAccount() {
        String sDefault = App.DB.getPrefStr("accountContactDefault", null);
        int iSDKVersion          = App.GetSdkVersion();
        boolean bSdkBelow2      = (iSDKVersion < 9);
        
        // Fields keep their earlier values if the preference is null or does not split into
        // exactly two parts.
        if (sDefault != null)
            m_sDefaultAccount = sDefault.split(";");
        
        // This allows us to cache the account name/type of the default account
        if ((m_sDefaultAccount != null) && (m_sDefaultAccount.length == 2)) {
            m_sDefaultAccountType = m_sDefaultAccount[0];
            m_sDefaultAccountName = m_sDefaultAccount[1];
        }
        
        // Empty or missing parts fall back to the account currently in use.
        if ((m_sDefaultAccountType == null) || (m_sDefaultAccountType.length() == 0))
            m_sDefaultAccountType = m_sAccountType;
        if ((m_sDefaultAccountName == null) || (m_sDefaultAccountName.length() == 0))
            m_sDefaultAccountName = m_sAccountName;


        findMotorolaAccount();
        if (isMotorolaAccount())
            Log.d("ContactsSync20","Found motorola account " + m_sMotorolaAccountName + " [" + m_sMotorolaAccountType + "]");
        
        // On older SDKs, if the account being used is com.google and there is no system group available,
        // use the motorola account instead.
        if ((m_sDefaultAccountType != null) && m_sDefaultAccountType.equalsIgnoreCase("com.google") && (m_lSystemGroupContactsID == 0) && isMotorolaAccount() && bSdkBelow2) {
            m_sDefaultAccountType = m_sMotorolaAccountType;
            m_sDefaultAccountName = m_sMotorolaAccountName;
            Log.d("ContactsSync20","Using motorola account instead of one user specified, since google account and no system contact group");
        }
    }
         
    /**
     * Function goes through the ContentValues object and removes the entries that contain no data
     * @param values object to process
     */
    protected void removeBlankValues(ContentValues values) {
        // Keys are collected first and removed after the loop, so the value set is not changed
        // while it is being iterated.
        ArrayList<String> arlKeys = new ArrayList<String>();

        Set<Map.Entry<String, Object>> setValues = values.valueSet();
        Iterator<Map.Entry<String, Object>> iterator = null;
        if (setValues != null)
            iterator = setValues.iterator();

        if (iterator != null) {
            while (iterator.hasNext()) {
                Map.Entry<String, Object> item = iterator.next();
                if (item != null) {
                    Object value = item.getValue();
                    if (value == null)
                        arlKeys.add(item.getKey());  // removed after iterating so the values are not modified during iteration
                    else {
                        // Only null values and empty strings are removed. Non-string values such
                        // as 0 or false are kept.
                        if (value instanceof String) {
                            if (((String) value).length() == 0)
                                arlKeys.add(item.getKey());  // removed after iterating so the values are not modified during iteration
                        }
                    }
                }
            }
        }

        for (String sKey : arlKeys)
            values.remove(sKey);
    }

    /**
     * Convenience function for findDuplicatesInAndroid()
     * @param cursor contact to process
     * @return array of long that contains the IDs of the duplicate contact.
     */
    protected long[] findDuplicatesInAndroid(Cursor cursor) {
    	String sFound = null;
    	String sFirstName = null;
    	String sLastName = null;
    	String sNickName = null;
    	
    	if (cursor != null) {
    		// Fixed column positions in the contact cursor. A null cursor passes four nulls.
    		sFound = cursor.getString(13);
        	sFirstName = cursor.getString(15);
        	sLastName = cursor.getString(77);
        	sNickName = cursor.getString(40);
    	}

    	
    	return(findDuplicatesInAndroid(sFound, sFirstName, sLastName, sNickName));
    }
    
    /**
     * Duplicate lookup; currently finds no duplicates and always returns null.
     */
    protected long[] findDuplicatesInAndroid(String sFound, String sFirstName, String sLastName, String sNickName) {

    	ArrayList<Long> arlIDs = new ArrayList<Long>();
    	ArrayList<Long> arlNickMatches = new ArrayList<Long>();
    	return null;

    }

	@Override
	public void pauseSync(long lPauseTime) {
		// A pause request made while no sync is running is ignored, and the previous pause time
		// stays.
		if (m_bSyncing) {
			m_lPauseTime = lPauseTime;
		}
	}
}
