package com.zaldanix.clusbsync.sync;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.sync.ContactsSync.ClxAccount;
import com.zaldanix.clusbsync.sync.ContactsSync.ContactGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Contacts sync over the ContactsContract provider. Holds per-run caches (group maps,
 * category-to-account map, synced ids) that initializeSync rebuilds.
 */
public class ContactsSync20 implements ContactsSyncInterface
{
	private Context          mContext  = null;
	private ContentResolver  mContent  = null;
	private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
	private Hashtable<Long,String>  m_hashGroupIdToName = null;
	private Hashtable<Long,String>  m_hashGroupIdToType = null;
	private Hashtable<String,Long>  m_hashGroupNameToId = null;
	private boolean			m_bCancel  = false;
	private String          m_sPictureFolder = null;
	/**
	 * Keys are uppercased category names. The "" key holds the default account used for
	 * uncategorized records and unmatched categories.
	 */
	private Hashtable<String, ClxAccount> m_hashCategoryToAccount=null;
	private Hashtable<Long, Long> m_hashAndroidIdToCLId = null;
	private Hashtable<String, String> m_hashSyncableAccounts = null;
	private boolean m_bAddDJOGroup = true; 
	private boolean m_bAddSystemGroup = true;
	
	private String m_sAccountName = null;
	private String m_sAccountType = null;
	private String m_sDefaultAccountName = null;
	private String m_sDefaultAccountType = null;
	private boolean m_bSkipMyContacts = false;
	private boolean m_bSyncUsingCategories = false;
	private boolean m_bSyncAndroidToPC = false;
	private boolean m_bSyncPCToAndroid = false;
	protected int   m_iMaxBatchSize = 50;
	private boolean m_bSyncNotes = true;
	private boolean m_bSyncBirthdayAnniversary = false;
	private String  m_sOwnerName = null;
	
	private Uri CONTACT_URI = null;
	private String FIELD_ROWID = null;
	private String FIELD_VERSION = null;
	private String FIELD_DELETED = null;
	private String FIELD_ACCOUNTNAME = null;
	private String FIELD_ACCOUNTTYPE = null;

	private boolean m_bInitialized;
	private boolean m_bSyncAllCategories;
	private long m_lTotalReadTime;
	private long m_lTotalWriteTime;
	private ArrayList<String> m_arrayTimeUsed;
	private boolean m_bSyncPrivate;
	private boolean m_bSyncGroupToCategory;
	private HashMap<String, ContactGroup> m_hashGroupNameToContactGroup;
	private String m_sDefaultCategory;
	protected boolean m_bUseDedupeConsecutiveLogic;
	protected long m_lLastDedupeId;
	protected int m_iDedupeConsecutiveMatches;
	protected boolean m_bUsingCategoryAccounts;
	
	private void logAccounts()
	{
		// The counts are only used for logging, so the queries are skipped when logging is off.
		// Any error is logged, never thrown.
		if (!Log.isEnabled()==true)
			return;
		
		Log.d("ContactsSync20", "logAccounts()");
		try
		{
			checkForPhoneAccount(mContext);
			ArrayList<AndroidAccount> arrayAccounts=getContactAccounts(mContext, false);
			if (arrayAccounts!=null)
			{
				int iCount=arrayAccounts.size();
				int iCurrent=0;
				int iContactCount=0;
				String sWhere=null;

				for (AndroidAccount androidAccount : arrayAccounts)
				{
					iCurrent++;

					if (sWhere==null)
						sWhere = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_DELETED + "=?";
						
					String[] ROW_PROJECTION = new String[] {FIELD_ROWID};
					String[] arrayWhere=new String[] { androidAccount.m_sAccountName, androidAccount.m_sAccountType, "0"};
					Cursor contactsCursor = mContent.query(CONTACT_URI, ROW_PROJECTION, sWhere, arrayWhere, null);
					if (contactsCursor!=null)
					{
						iContactCount=contactsCursor.getCount();
						contactsCursor.close();
					}

					Log.d("ContactsSync20", "Account (" + iCurrent + " of " + iCount + "): " + androidAccount.m_sAccountName + " [" + androidAccount.m_sAccountType +"] " + iContactCount + " records");
				} // End of for each Android Account object
			} // End of if has arrayAccounts
		}
		catch (Exception ex)
		{
			Log.e("ContactsSync20", "logAccounts()", ex);
		} // End of try/catch
	} // End of logAccounts()
	
	private String getAccount()
	{
		return(getAccount(null));
	}
	
	/**
	 * Loop through the contact accounts and return the first one found (prefer Google)
	 */
	private String getAccount(String sCategory)
	{
		int iFoundGroup=-1;
		String sOldAccountName=m_sAccountName;
		String sOldAccountType=m_sAccountType;
		ClxAccount[] accounts=null;
		String sWhere=null;
		
		m_sAccountName = null;
		m_sAccountType = null;
		// With category routing the account comes from the category map. Otherwise it comes from
		// the default pair loaded in initializeSync.
		if (m_bSyncUsingCategories==true)
		{
			ClxAccount clxAccount=getAccountByCategory(sCategory);
			if (clxAccount!=null)
			{
				m_sAccountName = clxAccount.sAccountName;
				m_sAccountType = clxAccount.sAccountType;
			}
		}
		else
		{
			m_sAccountName = m_sDefaultAccountName;
			m_sAccountType = m_sDefaultAccountType;
		}
		
		// Fallback when neither source gave a full account: scan every account and take the first
		// whose type is com.google, ignoring case. If none matches, both fields stay null. Cancel
		// stops the scan early.
		if (m_sAccountName==null || m_sAccountType==null)
		{
			accounts=ContactsSync.getAccounts(mContext);
			if (accounts!=null)
			{
				int iCount=accounts.length;
				int iCurrent=0;
				int iContactCount=0;

				for (int i=0; i<iCount && m_bCancel==false; i++,iCurrent++)
				{
					// The per-account counts only feed the log line, so the query is skipped when
					// logging is off.
					if (Log.isEnabled()==true)
					{
						if (sWhere==null)
							sWhere = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_DELETED + "=?";

						String[] ROW_PROJECTION = new String[] {FIELD_ROWID};
						String[] arrayWhere=new String[] { accounts[i].sAccountName, accounts[i].sAccountType, "0"};
						Cursor contactsCursor = mContent.query(CONTACT_URI, ROW_PROJECTION, sWhere, arrayWhere, null);
						if (contactsCursor!=null)
						{
							iContactCount=contactsCursor.getCount();
							contactsCursor.close();
						}
					}

					Log.d("ContactsSync20", "Account (" + (iCurrent+1) + " of " + iCount + "): " + accounts[i].sAccountName + " [" + accounts[i].sAccountType +"] " + iContactCount + " records");
					if (accounts[i].sAccountType.equalsIgnoreCase("com.google")==true && iFoundGroup<0)
					{
						iFoundGroup=i;
					}
				} // End of for each account
			} // End of if has any accounts
		} // End of if no account set
		DejaLink.useContactAccounts();
		if (iFoundGroup>=0)
		{
			m_sAccountName = accounts[iFoundGroup].sAccountName;
			m_sAccountType = accounts[iFoundGroup].sAccountType;
		}

		// Logs only when the chosen account differs from the previous one (ignoring case) or
		// either side is null.
		if (sOldAccountName==null || m_sAccountName==null || sOldAccountName.equalsIgnoreCase(m_sAccountName)==false || 
			sOldAccountType==null || m_sAccountType==null || sOldAccountType.equalsIgnoreCase(m_sAccountType)==false)
		{
			Log.d("ContactsSync20", "Using account: " + m_sAccountName + " [" + m_sAccountType + "]");
		} // End of if changing account
		
		return(m_sAccountName);
	} // End of getAccount()
	
	public long getNewAndroidContactCount()
	{
		long lLastContactID=0, lCount=0;
		
		lLastContactID=App.DB.getPrefLong("lastContactId", 0);

		String[] PROJECTION = new String[] {FIELD_ROWID, FIELD_VERSION};
		// Counts non-deleted rows whose id is above the stored lastContactId. For example, a
		// stored 120 counts rows from 121 up, and a missing pref counts every non-deleted row.
		String   sWhere = FIELD_DELETED + "=? AND " + FIELD_ROWID + ">?";
		String[] arrayWhere=new String[] { "0", Long.toString(lLastContactID)};
		Cursor contactsCursor = mContent.query(CONTACT_URI, PROJECTION, sWhere, arrayWhere, null);
		if (contactsCursor!=null)
		{
			lCount=contactsCursor.getCount();
			contactsCursor.close();
		} // End of if has cursor
		
		return(lCount);
	} // End of getNewAndroidContactCount()

	private void initializeSync()
	{
		initializeSync(false);
	} // End of initializeSync()
	
	private void initializeSync(boolean bForce)
	{
		// Runs once per instance unless forced. m_bInitialized is set true afterwards either way.
		if (m_bInitialized==false || bForce==true)
		{
			Log.d("ContactsSync20", "initializeSync()");

			// loadSettings runs first so the category flag it sets is in place before the account
			// map and default account are built.
			loadSettings();
			
			m_bCancel = false;
	    	// mkdir creates only the last folder level and raises no error on failure, so a
	    	// missing parent leaves the folder absent.
	    	File fileTemp = new File(m_sPictureFolder);
			if (!fileTemp.exists())
				fileTemp.mkdir();

			m_bSkipMyContacts = false;

			buildCategoryToAccountMap();
			loadDefaultAccount();
			m_sAccountName=m_sDefaultAccountName;
			m_sAccountType=m_sDefaultAccountType;

			// Missing defaults are only logged. Initialization carries on with null or empty
			// account fields.
			if (m_sAccountName==null || m_sAccountName.length()==0)
				Log.d("ContactsSync20", "WARNING!! m_sDefaultAccountName is null!");
			if (m_sAccountType==null || m_sAccountType.length()==0)
				Log.d("ContactsSync20", "WARNING!! m_sDefaultAccountType is null!");
			
			logAccounts();
			buildGroupMap();

			m_hashSyncedRecords = new Hashtable<Long, Boolean>();
			m_lTotalReadTime = 0;
			m_lTotalWriteTime = 0;
			m_arrayTimeUsed.clear();

			if (App.DB.getPrefLong("syncPrivate", 1) == 0)
			{
				m_bSyncPrivate=false;
				Log.d("ContactsSync20", "Not synchronizing private records");
			} // End of if don't sync private records
			else
			{
				m_bSyncPrivate=true;
				Log.d("ContactsSync20", "Synchronizing private records");
			} // End of else sync private records

			m_hashSyncableAccounts=null;
			// Create array of accounts that are syncable
			initializeAccountsArray();

			m_bSyncGroupToCategory = (App.getPrefLong("syncGroupToCategory", 0)==1);
			m_sDefaultCategory = getDefaultCategory();
			// Batch size comes from the contactBatchSize pref, 50 when unset.
			m_iMaxBatchSize=(int)App.DB.getPrefLong("contactBatchSize", 50);
			
			// Should we use the newer de-dupe logic
			m_bUseDedupeConsecutiveLogic=false;
			m_lLastDedupeId=0;
			m_iDedupeConsecutiveMatches=0;

			m_bSyncNotes = (App.DB.getPrefLong("syncAndroidContactNotes",1)==1);
			m_bAddDJOGroup = (App.getPrefLong(mContext, "addContactsToDJOGroup",1)==1);
			m_bAddSystemGroup = (App.getPrefLong(mContext, "addContactsToSystemGroup",1)==1);
			m_bSyncBirthdayAnniversary =(App.DB.getPrefLong("syncBirthdaysAnniversary")==1);
		} // End of if not initialized

    	m_bInitialized = true;
	} // End of initializeSync()
	
	private void loadSettings()
	{
		if (App.getPrefBool("nativeRereadContacts")==true)
		{
			Log.d("ContactsSync20", "loadSettings() Reread native contacts is set, clearing other sync flags");
			App.setPrefStr("purge", "");
			App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);
			App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
	    	App.setPrefLong("lastSyncToAndroid", 0);
		} // End of if re-read contacts

		m_bSyncUsingCategories = isAnyCategoryAccountSet();

		// 1 syncs both ways, 2 only PC to Android, 3 only Android to PC. Any other value turns
		// both directions off.
		long lDirection = App.DB.getPrefLong("syncAndroidContactsToPC", 1);
		m_bSyncAndroidToPC = (lDirection==1 || lDirection==3);
		m_bSyncPCToAndroid = (lDirection==1 || lDirection==2);
	    
		// Sync type 8 is the cloud mode. The owner name is trimmed there and cleared for every
		// other mode.
		if (App.DB.getPrefLong("syncType")==8)
		{
			m_sOwnerName = App.DB.getPrefStr("cloudOwnerName");
			if (m_sOwnerName!=null)
				m_sOwnerName=m_sOwnerName.trim();
			Log.d("ContactsSync20", "loadSettings() Using owner: " + m_sOwnerName);
		} // End of if syncMode = cloud
		else
			m_sOwnerName = null;
	} // End of loadSettings()


	private void buildCategoryToAccountMap()
	{
		m_bUsingCategoryAccounts=false;
		m_bSyncAllCategories =false;
		m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();

		String sAccountArray=App.DB.getPrefStr("accountContactDefault",null);
		String[] array = null;
		String sDefaultAccountName=null, sDefaultAccountType=null;

		// The pref holds "type;name" in that order, e.g. "com.google;Work" gives type com.google
		// and name Work. A value with fewer than two parts yields empty strings rather than null.
		if (sAccountArray!=null && sAccountArray.length()>0)
		{
			array = sAccountArray.split(";");
			if (array!=null && array.length>=2)
			{
				sDefaultAccountType=array[0];
				sDefaultAccountName=array[1];
			} // End of if array has 2 elements
			else
			{
				sDefaultAccountType=sDefaultAccountName="";
			} // End of else
		} // End of if has account array

		Cursor cursor = App.DB.getCategoryCursor(48, null, true);
		String sCategory="";
		if (cursor!=null)
		{
			boolean bFound = cursor.moveToFirst();
			while (bFound==true)
			{
				ClxAccount account = new ClxAccount();
				sCategory=cursor.getString(1);
				account.sAccountName = cursor.getString(3);
				account.sAccountType = cursor.getString(4);
				int iSpecialFlag=cursor.getInt(5);
				
				if ((account.sAccountName==null || account.sAccountName.length()==0) &&
					(account.sAccountType==null || account.sAccountType.length()==0))
				{
					account.sAccountName=sDefaultAccountName;
					account.sAccountType=sDefaultAccountType;
				} // End of if no account - set to default
				else if (account.sAccountType.equalsIgnoreCase("-")==false)
				{	// Set to any account - means setup at least one category to sync to an Android account
					m_bUsingCategoryAccounts=true;
				} // End of else
				
				// Special flag 90 leaves the category out of the map entirely. Flag 100 files its
				// account under the "" key, which later acts as the fallback for any category
				// without its own entry.
				if (iSpecialFlag==90)
					sCategory = null;
				else if (iSpecialFlag==100)
					sCategory = "";
				
				if (sCategory!=null)
					m_hashCategoryToAccount.put(sCategory.toUpperCase(), account);
				bFound = cursor.moveToNext();
			} // End of while objects
			cursor.close();
		} // End of if has cursor

		// Check for default account (may not be in categories)
		if (m_hashCategoryToAccount.containsKey("")==false)
		{
			String sAccounts = App.DB.getPrefStr("accountContactDefault", null);
			if (sAccounts!=null && sAccounts.length()>0)
			{
				String[] accounts = sAccounts.split(";");
				if (accounts!=null && accounts.length==2)
				{
					ClxAccount account = new ClxAccount();
					account.sAccountName = accounts[1];
					account.sAccountType = accounts[0];
					m_hashCategoryToAccount.put("", account);
				} // End of if split array ok
			} // End of if has accounts pref
		} // End of if category "" not present
		
	} // End of buildCategoryToAccountMap()
	
	/**
	 * True when all categories sync, or when any category in the ";"-separated list maps to an
	 * account. An empty list falls back to the "" default entry.
	 */
	private boolean isCategorySyncable(String sCategories)
	{
		boolean bSyncable=(m_bSyncAllCategories==true);
		
		if (bSyncable==false)
		{
			bSyncable=false;
			
			String sLocalCategories=sCategories;
			String[] arrayCategories=CL_Tables.listToArray(sLocalCategories, ";");
			int iCount=0;
			if (arrayCategories!=null)
				iCount=arrayCategories.length;
			if (iCount>0)
			{
				for (int i=0; i<iCount; i++)
				{
					if (getAccountByCategory(arrayCategories[i])!=null)
					{
						bSyncable=true;
						break;
					} // End of if category is syncable
				} // End of for each category
			} // End of if has categories
			else
			{	// No categories, see if there is any account for "" set
				if (getAccountByCategory(sCategories)!=null)
					bSyncable=true;
			} // End of else no categories
		} // End of if not syncing all categories

		return(bSyncable);
	} // End of isCategorySyncable()
	
	private ClxAccount getAccountByCategory(String sCategory)
	{
		ClxAccount account=null;

		if (sCategory==null)
			sCategory="";
		// Only the first category of a multi-category value chooses the account. A null result is
		// treated as "", the default entry.
		sCategory = Categories.getFirstCategory(sCategory);
		if (sCategory==null)
			sCategory="";

		// Keys were stored uppercased in buildCategoryToAccountMap, so this lookup ignores case.
		sCategory = sCategory.toUpperCase();
		if (m_hashCategoryToAccount.containsKey(sCategory)==true)
			account = m_hashCategoryToAccount.get(sCategory);

		// A category without its own entry gets the "" default. If that is also missing the result
		// is null.
		if (account==null && m_hashCategoryToAccount!=null)
			account = m_hashCategoryToAccount.get("");
		
		// An account whose name and type are both "-" marks the category as not synced, so callers
		// get null just as if no account existed.
		if (account!=null && "-".equalsIgnoreCase(account.sAccountType) && "-".equalsIgnoreCase(account.sAccountName))
			account=null;
		return(account);
	} // End of getAccountByCategory()
	
	private void buildAndroidIdToCLIdMap()
	{
		m_hashAndroidIdToCLId = new Hashtable<Long, Long>();
		Cursor cursor = App.DB.getContactIds(0);
		if (cursor!=null)
		{
			boolean bFound = cursor.moveToFirst();
			while (bFound==true)
			{
				// Column 0 is the local id and column 1 the Android id. Rows with Android id 0 are
				// skipped, and a repeated Android id keeps the last local id read.
				long lId=cursor.getLong(0);
				long lAndroidId=cursor.getLong(1);
				if (lAndroidId!=0)
					m_hashAndroidIdToCLId.put(lAndroidId, lId);
				bFound = cursor.moveToNext();
			} // End of while objects
			cursor.close();
		} // End of if has cursor
	} // End of buildAndroidIdToCLIdMap()
	
	public long getAndroidCount()
	{
		long lCount=0;

		// An unknown account forces a full reinitialization so the count has an account to filter
		// on.
		if (m_sAccountName==null || m_sAccountType==null)
			initializeSync(true);
		
		lCount=getAndroidCount(m_sAccountName, m_sAccountType);
		
		return(lCount);
	} // End of getAndroidCount()

	public long getAndroidCount(String sAccountName, String sAccountType)
	{
		// Returns 0 without contacts permissions and -1 when the query throws or gives no cursor.
		// Otherwise it returns the count of non-deleted contacts in the account.
		long lCount=-1;
		if (hasPermissions()==false)
		{
			Log.d("ContactsSync20", "getAndroidCount() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return(0);
		} // End of if we don't have permissions
		try
		{
			String sWhere = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
	
			String[] ROW_PROJECTION = new String[] {FIELD_ROWID};
			String[] arrayWhere=new String[] { "0", sAccountName, sAccountType};
			Cursor contactsCursor = mContent.query(CONTACT_URI, ROW_PROJECTION, sWhere, arrayWhere, null);
			if (contactsCursor!=null)
			{
				lCount=contactsCursor.getCount();
				contactsCursor.close();
			}
		}
		catch (Exception ex)
		{
			Log.e("ContactsSync20", "getAndroidCount()", ex);
		}
		return(lCount);
	} // End of getAndroidCount()

	private long addGroup(String sName)
	{
		// The caches take the returned id even when it is 0 because the insert failed.
		long lReturn = addGroup(sName, mContent, m_sAccountName, m_sAccountType);
		if (m_hashGroupNameToId!=null)	
			m_hashGroupNameToId.put(sName, lReturn);
		if (m_hashGroupIdToName!=null)
			m_hashGroupIdToName.put(lReturn, sName);
		if (m_hashGroupIdToType!=null)
			m_hashGroupIdToType.put(lReturn, m_sAccountType);
		if (m_hashGroupNameToContactGroup!=null)
		{
			// The key is NAME-ACCOUNT-TYPE uppercased. For example, "Work" in account "Home" of
			// type com.google gives "WORK-HOME-COM.GOOGLE", and without a full account it is
			// "WORK--".
			String sKey = sName;
	        if (m_sAccountName!=null && m_sAccountType!=null)
	            sKey+="-" + m_sAccountName + "-" + m_sAccountType;
	        else
	            sKey+="--";
	        sKey=sKey.toUpperCase();
			
	        ContactGroup contactGroup = new ContactGroup();
	        contactGroup.m_sName=sName;
	        contactGroup.m_lID=lReturn;
	        contactGroup.m_sAccountName=m_sAccountName;
	        contactGroup.m_sAccountType=m_sAccountType;
	        contactGroup.m_bSynced=false;
	        m_hashGroupNameToContactGroup.put(sKey, contactGroup);
		} // End of if building hash of group name to ContactGroup object
		
		return(lReturn);
	} // End of addGroup()

	public static long addGroup(String sName, ContentResolver contentResolver, String sAccountName, String sAccountType)
	{
		long lReturn = 0;

		ContentValues cv = new ContentValues();
		Uri URI;
		String[] FIELDS;

		// Account name and type must both be non-empty. Otherwise nothing is inserted and 0 is
		// returned.
		if (sAccountType!=null && sAccountType.length()>0  &&
			sAccountName!=null && sAccountName.length()>0)
		{
			URI = ContactsContract.Groups.CONTENT_URI;
			FIELDS = new String[] {ContactsContract.Groups.TITLE, ContactsContract.Groups._ID, ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.GROUP_VISIBLE};
			cv.clear();
			cv.put(FIELDS[0], sName);
			cv.put(FIELDS[3], 1);
			if (sAccountName!=null && sAccountType!=null)
			{
				cv.put(ContactsContract.Groups.ACCOUNT_NAME, sAccountName);
				cv.put(ContactsContract.Groups.ACCOUNT_TYPE, sAccountType);
				cv.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
			} // End of if account info is known

			Uri uri = contentResolver.insert(URI, cv);
			if (uri!=null)
			{
				// The new group id is the last path segment of the returned URI. 0 is returned
				// when the insert gives no URI or no segment.
				String sID = uri.getLastPathSegment();
				if (sID!=null)
				{
					lReturn = Long.parseLong(sID);
					Log.d("ContactsSync20", "addGroup(" + sName + ") id = " + lReturn);
				} // End of if sID available
				else
					Log.d("ContactsSync20", "addGroup(" + sName + ") failed! (2)");
			} // End of if has uri
			else
				Log.d("ContactsSync20", "addGroup(" + sName + ") failed!");
		} // End of if has account name and type
		else
			Log.d("ContactsSync20", "addGroup(" + sName + ") failed, no accountname/accounttype");
		return(lReturn);
	} // End of addGroup()

	
	protected void addTimeUsed(String sOperation, long lTimeUsed)
	{
		m_arrayTimeUsed.add(sOperation + " (" + lTimeUsed + "ms)");
	} // End of addTimeUsed()

	protected void logTimeUsed()
	{
		Log.d("ContactsSync20", "logTimeUsed()");
		int iCount=m_arrayTimeUsed.size();
		for (int i=0; i<iCount; i++)
		{
			Log.d("ContactsSync20", "TimeUsed: " + (String)m_arrayTimeUsed.get(i));
		} // End of for each time used
	} // End of logTimeUsed()
	
	/**
	 * Null passes through unchanged.
	 */
	protected String trim(String sValue)
	{
		if (sValue!=null)
			sValue=sValue.trim();
		return(sValue);
	} // End of trim()

	public static long getSystemGroupContacts(Context context)
	{
		long lReturn = 0;

		ContentResolver contentResolver = context.getContentResolver();
		Uri URI = ContactsContract.Groups.CONTENT_URI;
		String[] FIELDS = new String[] {ContactsContract.Groups.TITLE, ContactsContract.Groups._ID, ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.GROUP_VISIBLE,  ContactsContract.Groups.ACCOUNT_TYPE,  ContactsContract.Groups.ACCOUNT_NAME};
		// Matches non-deleted groups whose SYSTEM_ID is "Contacts". Only the first row is read,
		// and 0 is returned when none match.
		String sWhere = ContactsContract.Groups.DELETED + "=? AND " + ContactsContract.Groups.SYSTEM_ID + "=?";
		String[] arrayWhere = new String[] {"0", "Contacts"};

		Log.d("ContactsSync20", "getSystemGroupContacts() START");
		Cursor cursor = contentResolver.query(URI, FIELDS, sWhere, arrayWhere, null);
		if (cursor!=null)
		{
			if (cursor.moveToFirst())
			{
				lReturn = cursor.getLong(2);
			} // End of if has values
			cursor.close();
		} // End of if has cursor
		Log.d("ContactsSync20", "getSystemGroupContacts() END");
		
		return(lReturn);
	} // End of getSystemGroupContacts()

	
	public static ArrayList<AndroidAccount> getContactAccounts(Context context)
	{
		// The phone account is left out by default.
		return(getContactAccounts(context, false));
	} // End of getContactAccounts()
	
	public static ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bIncludePhone)
	{
		return(getContactAccounts(context, bIncludePhone, false));
	} // End of getContactAccounts()

}
