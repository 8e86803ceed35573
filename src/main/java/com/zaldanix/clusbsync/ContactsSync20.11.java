package com.zaldanix.clusbsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import com.zaldanix.clusbsync.database.ClSqlDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Each comment here holds a rule, a reason or a worked number; the class itself queues contact
 * changes as provider operations and commits them in batches through commitAndroidChanges().
 */
@SuppressLint("NewApi")
public class ContactsSync20 implements ContactsSyncInterface
{	
	private Context             mContext = null;
	private ContentResolver     mContent = null;
	
	private Hashtable<Long,Boolean> m_hashSyncedRecords = null;
	private long                m_lHighestContactID = 0;//Highest android contact id seen so far
	private long                m_lSystemGroupContactsID = 0;
	private boolean             m_bAddDJOGroup = true;//Started at true, if an error happens is set to false so we don't keep on re-trying
	private boolean             m_bAddSystemGroup = true;//Same as above but for system contacts group
	private String 	            m_sAccountName = null;
	private String 	            m_sAccountType = null;
	private String 	            m_sDefaultAccountName = null;//Default account info user may have specified
	private String 	            m_sDefaultAccountType = null;
	protected boolean           m_bSyncing = false;
	private long                m_lPauseTime = 0;
	private ArrayList<ContentProviderOperation> m_arrayOps = null;
	private ArrayList<OperationInfo>            m_arrayOperationInfo = new ArrayList<OperationInfo>();
	/**
	 * The current size is saved as "contactBatchSize" whenever it is reduced.
	 */
	protected int                               m_iMaxBatchSize = 50;//Reduced dynamically when a batch fails
	private ArrayList<PictureFile>              m_arrayPictureFiles = new ArrayList<PictureFile>();
	/**
	 * Each entry holds "lAutoid" and "lRawContactID" as Long values, which the resend passes to
	 * syncRecordToAndroidDB.
	 */
	private ArrayList<HashMap<String,Object>>   m_arrayRecordsInBatch = new ArrayList<HashMap<String,Object>>();//Records in the current batch, so they can be resent in smaller batches
	private int                 m_iPermissionsAvailable = -1;//Used to cache if we have permissions or not
	
	private Uri CONTACT_URI=null;
	
	//Selection and projection used to read the contact version info
	private String CONTACT_URI_SELECTION=null;
	private String[] CONTACT_URI_VERSION_PROJECT=null;
	
	private String MIMETYPE_POSTALADDRESS2=null;
	private String MIMETYPE_ORGANIZATION2=null;
	
	public boolean SYNCRESULT_RESULT = false;//Results
	public boolean SYNCRESULT_PURGED = false;
	public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE = false;
	
	private String[] m_sDefaultAccount;//Default account as "type;name" split into parts
	private String m_sMotorolaAccountName;
	private String m_sMotorolaAccountType;
	
	public static boolean IsAnyCategorySyncable()
	{
		//Check to see if they have any contact categories we can sync
		Cursor cursor=null;
		boolean bResult=false;
		
		// Categories with accountType "-" are left out. Only contact categories (isContact=1)
		// count.
		cursor=App.DB.getCategoryCursor(1, "(accountType IS NULL OR accountType!=?) AND isContact=?", new String[]{"-","1"}, "specialCode DESC, clxcategory COLLATE NOCASE", false, true);
			
		if(cursor!=null)
		{
			if(cursor.getCount()>0)
				bResult=true;
			cursor.close();
			cursor=null;
		}
			
		return bResult;
	}
	
	//Find the category that matches the default contact account, unless the special category has its own account
	public static String getDefaultCategory()
	{
		ClSqlDatabase db=App.DB;
		String sCategory=null;
		String sPref=db.getPrefStr("accountContactDefault", null);
		String[] aParts=null;
		String sType=null,sName=null;
		boolean bSpecialHasAccount=false;
		
		// The pref is expected as "type;name". With fewer than two parts no default account is
		// used.
		if(sPref!=null && sPref.length()>0 && (aParts=sPref.split(";"))!=null && aParts.length>=2)
		{
			sType=aParts[0];
			sName=aParts[1];
		}
		
		Cursor cursor=App.DB.getCategoryBySpecialCode(100);
		if(cursor!=null)
		{
			if(cursor.moveToFirst()==true)
			{
				String sSpecialType=cursor.getString(4);
				String sSpecialName=cursor.getString(3);
				// The special category counts as having its own account unless both its type and
				// its account are exactly "-".
				if(sSpecialType==null || !sSpecialType.equals("-") || sSpecialName==null || !sSpecialName.equals("-"))
					bSpecialHasAccount=true;
			}
			cursor.close();
			cursor=null;
		}
		
		if(bSpecialHasAccount==false && sType!=null && sName!=null)
		{
			cursor=App.DB.getCategoryCursor(0, null, true);
			if(cursor!=null)
			{
				for(boolean b=cursor.moveToFirst();b;b=cursor.moveToNext())
				{
					String sCategoryName=cursor.getString(1);
					String sCategoryType=cursor.getString(4);
					String sCategoryAccount=cursor.getString(3);
					int iSpecialCode=cursor.getInt(5);
					// The first category in cursor order wins. A category with an empty type
					// matches any account. The special category (code 100) is skipped.
					if(sCategoryType!=null && (sType.equals(sCategoryType) || sCategoryType.length()==0) && sCategoryAccount!=null
							&& (sName.equals(sCategoryAccount) || sCategoryType.length()==0) && iSpecialCode!=100)
					{
						sCategory=sCategoryName;
						break;
					}
				}
				cursor.close();
				cursor=null;
			}
		}
		
		Log.d("ContactsSync20", "getDefaultCategory() returning " + sCategory);
		return sCategory;
	}
	
	//Load the default account the user may have specified, falling back to the sync account
	protected void loadDefaultAccount()
	{
		String sPref=App.DB.getPrefStr("accountContactDefault", null);
		boolean bOldSdk=App.GetSdkVersion()<9;
		
		if(sPref!=null)
			m_sDefaultAccount=sPref.split(";");
		// Here the pref must split into exactly two parts. Each part that is blank falls back to
		// the sync account.
		if(m_sDefaultAccount!=null && m_sDefaultAccount.length==2)
		{
			m_sDefaultAccountType=m_sDefaultAccount[0];
			m_sDefaultAccountName=m_sDefaultAccount[1];
		}
		if(m_sDefaultAccountType==null || m_sDefaultAccountType.length()==0)
			m_sDefaultAccountType=m_sAccountType;
		if(m_sDefaultAccountName==null || m_sDefaultAccountName.length()==0)
			m_sDefaultAccountName=m_sAccountName;
		
		findMotorolaAccount();
		if(isMotorolaAccount()==true)
			Log.d("ContactsSync20", "Found motorola account " + m_sMotorolaAccountName + " [" + m_sMotorolaAccountType + "]");
		
		// The Motorola account replaces the default only when all of these hold: SDK below 9, a
		// com.google default, no system contacts group id, and a Motorola account was found.
		if(m_sDefaultAccountType!=null && m_sDefaultAccountType.equalsIgnoreCase("com.google")
				&& m_lSystemGroupContactsID==0 && isMotorolaAccount()==true && bOldSdk==true)
		{
			m_sDefaultAccountType=m_sMotorolaAccountType;
			m_sDefaultAccountName=m_sMotorolaAccountName;
			Log.d("ContactsSync20", "Using motorola account instead of one user specified, since google account and no system contact group");
		}
	}
	
	//Remove any null or empty string values
	protected void removeBlankValues(ContentValues values)
	{
		// Keys are collected first and removed after the loop, so the value set is not changed
		// while it is being iterated.
		ArrayList<String> arrayKeys=new ArrayList<String>();
		Set<Map.Entry<String,Object>> set=values.valueSet();
		Iterator<Map.Entry<String,Object>> iterator=null;
		
		if(set!=null)
			iterator=set.iterator();
		if(iterator!=null)
		{
			while(iterator.hasNext())
			{
				Map.Entry<String,Object> entry=iterator.next();
				if(entry!=null)
				{
					Object value=entry.getValue();
					if(value==null)
						arrayKeys.add(entry.getKey());
					else if(value instanceof String && ((String)value).length()==0)
						arrayKeys.add(entry.getKey());
				}
			}
		}
		
		for(String sKey : arrayKeys)
			values.remove(sKey);
	}
	
	protected class PictureFile
	{
		public long ID_CL=0; //The clsql contact id
		public long ID_Android=0;
		public String File=null;//Default file to save to contact
	}
	
	//Used for tracking where in an ArrayList<Operations> batch we are at
	protected class OperationInfo
	{
		public long ID_CL=0;
		public long ID_Android=0;
		/**
		 * Index into m_arrayOps and the matching result array. It stays -1 until it is set.
		 */
		public int Index=-1;
	}
	
	protected class DuplicateMatch implements Comparable<DuplicateMatch>
	{
		public long ID=0;
		public int Count=0;
		
		@Override
		public int compareTo(DuplicateMatch other)
		{
			int iResult=0;
			
			if(Count>other.Count)
			{
				iResult=1;
			}
			
			return iResult;
		}
	}
	
	//This class is used just to compare the address and note data from an existing contact so we can dupe check.
	private class ExistingAddressInfo
	{
		public String AddressFreeform=null;
		public String MapFile=null;
		public String MapFileOther=null;
		public double Latitude=0;
		public double Longitude=0;
	}
	
	//Pause sync for a certain amount of time.
	@Override
	public void pauseSync(long lMilliSeconds)
	{
		// Only takes effect while a sync is running. A new call replaces any pending pause and
		// does not add to it.
		if(m_bSyncing==true)
		{
			m_lPauseTime=lMilliSeconds;
		}
	}
	
	//Check if some pause time has been set, if so then sleep during that time.
	protected void checkPause()
	{
		try
		{
			// The pause runs once. After sleeping, m_lPauseTime goes back to 0.
			if(m_lPauseTime>0)
			{
				Log.d("ContactsSync20", "Pausing");
				
				//If in a transaction end it and re-start after the sleep, so the db is not left locked
				//during a pause.
				if(App.DB.inTransaction()==true)
					App.DB.logTransactionInfos();
				ArrayList<String> arrayTransactionInfos=new ArrayList<String>();
				int iTransactionCount=0,i=0;
				// Nested transactions are ended one by one and their infos recorded, so the same
				// number can be restarted afterwards.
				while(App.DB.inTransaction()==true)
				{
					arrayTransactionInfos.add(App.DB.getTransactionInfo());
					iTransactionCount++;
					App.DB.endTransaction();
					Log.d("ContactsSync20", "Ending transaction");
				}
				
				Thread.sleep(m_lPauseTime);
				m_lPauseTime=0;
				
				//Resume transactions
				while(iTransactionCount>0)
				{
					App.DB.beginTransaction(arrayTransactionInfos.get(i));
					iTransactionCount--;
					i++;
				}
				
				Log.d("ContactsSync20", "Unpausing");
			}
		}
		catch(InterruptedException e)
		{
			Log.e("ContactsSync20", "checkPause()", e);
		}
	}

	//Commit any queued android changes to the contacts provider.
	@Override
	@SuppressLint("UseSparseArrays")
	public boolean commitAndroidChanges()
	{
		ContentProviderResult[] result=null;
		ContentResolver ctr = mContent;
		Map<Long,Long> hashOpIDToAndroidID = new HashMap<Long,Long>();
		ArrayList<Long> arrayAddresses = new ArrayList<Long>();
		ArrayList<ContentProviderOperation> arrayOps2 = new ArrayList<ContentProviderOperation>();
		boolean bResult=false,bRetry=false;
		
		if(m_arrayOps==null || m_arrayOps.size()==0)
			return false;		
		if(m_arrayOperationInfo==null || m_arrayOperationInfo.size()==0)
			return false;			
		if(m_arrayPictureFiles==null)
			return false;
		if(mContent==null)
			return false;
		
		try
		{
			Log.d("ContactsSync20", "commitAndroidChanges() START");
			Log.d("ContactsSync20", "Record count: " + m_arrayOperationInfo.size() + ", Array size: " + m_arrayOps.size() + ", Picture count: " + m_arrayPictureFiles.size());
			
			try
			{				
				// One applyBatch call sends every queued operation. If it throws, result stays
				// null and the batch is handled as failed below.
				result = ctr.applyBatch("com.android.contacts", m_arrayOps);
			}
			catch(Exception e)
			{
				Log.e("ContactsSync20", "commitAndroidChanges() applyBatch()", e);
				
				//When using the djo group, the android provider can error out.
				if(e.toString().indexOf("FROM groups JOIN")>=0)//If the exception involves using the djo group, just remove for future syncs.
				{
					Log.d("ContactsSync20", "Removing DJO group from sync for next pass");
					
					//Don't try this anymore during this sync
					m_bAddDJOGroup=false;
					App.setPrefBool(mContext, "addContactsToDJOGroup", false);
					
                    m_bAddSystemGroup=false;
                    App.setPrefBool(mContext, "addContactsToSystemGroup", false);
				}
			}
			
			if(result!=null && result.length>0)
			{					
				Log.d("ContactsSync20", "Result length: " + result.length + ", Pictures: " + m_arrayPictureFiles.size());
				
				// All contact id updates share one database transaction, so the whole mapping for
				// the batch is written together.
				App.DB.beginTransaction("commitAndroidChanges()");
				try
				{
				Iterator<OperationInfo> iterator=m_arrayOperationInfo.iterator();
				Uri contactUri=null;
				long lVersion=0;//Not reset per record, keeps the last version read
				while(iterator.hasNext())
				{
					OperationInfo info=iterator.next();
					
					//Find the android ids so we can add photos to our list to process.
					if(result[info.Index]!=null)
						contactUri=result[info.Index].uri;
					else
						contactUri=null;
					long lID_Android=0;
					// The id is taken from the result URI only for inserts, where ID_Android is
					// still 0. For updates the known android id is kept.
					if(contactUri!=null && info.ID_Android==0)
                    {  lID_Android=Long.parseLong(contactUri.getLastPathSegment()); }
					if(lID_Android==0)
						lID_Android=info.ID_Android;//The android id for updates
					if(lID_Android==0)
						Log.d("ContactsSync20", "WARNING!! Record failed to update: " + info.ID_CL);
					  
					String sAndroidID=Long.toString(lID_Android);
                    // The contact version is read back after the batch, so the stored version
                    // matches what the provider now holds.
                    Cursor cursor=mContent.query(CONTACT_URI, CONTACT_URI_VERSION_PROJECT, CONTACT_URI_SELECTION, new String[] {sAndroidID}, null);
                    if(cursor!=null)
                    {
                    	if(cursor.moveToFirst()==true)
                    		lVersion=cursor.getInt(1);
                    	cursor.close();
                    	cursor=null;
                    }
					hashOpIDToAndroidID.put(info.ID_CL,lID_Android);					
					
					Log.d("ContactsSync20", "Updating cl id " + info.ID_CL + " android id to " + lID_Android);
					
					App.DB.updateContactId(info.ID_CL, lID_Android, lVersion, m_sAccountName, m_sAccountType);
					m_hashSyncedRecords.put(lID_Android, true);
					if(lID_Android>m_lHighestContactID){m_lHighestContactID=lID_Android;}
				}
				}
				finally
				{
					App.DB.endTransaction();
				}
				
				// Photos are written only after the batch. New contacts get their android id only
				// from the batch result, through hashOpIDToAndroidID.
				for(PictureFile file : m_arrayPictureFiles)
				{
					//Make sure we have a contact android id
					if(file.ID_Android==0 && hashOpIDToAndroidID.containsKey(file.ID_CL))
						file.ID_Android=hashOpIDToAndroidID.get(file.ID_CL);
					
					if(file.ID_Android!=0)
						putContactPhoto(file.ID_Android,file.File);
					else
						Log.d("ContactsSync20", "WARNING!! Picture failed to find record to save: " + file.ID_CL);
				}
				bResult=true;
			}
			else
			{
				//Reduce the batch size and try again so that some of the records get sync to the phone.
				if(m_iMaxBatchSize>1)
					;
				else
				{
					Log.d("ContactsSync20", "Removing DJO group from sync for next pass (due to 1 record batch size)");
					
					//Even a batch size of 1 failed, kill of djo for this sync
					m_bAddDJOGroup=false;
					App.setPrefBool(mContext, "addContactsToDJOGroup", false);//Also make sure this gets saved for the next sync
					
					//Do the same for the system group
                    m_bAddSystemGroup=false;
                    App.setPrefBool(mContext, "addContactsToSystemGroup", false);
				}
				// Integer halving from the default 50 goes 25, 12, 6, 3, 1 and then stays at 1.
				// The value is saved as "contactBatchSize" for later syncs.
				m_iMaxBatchSize/=2;
				if(m_iMaxBatchSize<=0)
					m_iMaxBatchSize=1;
				Log.d("ContactsSync20", "Batch failed, setting for smaller batch size (" + m_iMaxBatchSize + ")");
				App.DB.setPrefLong("contactBatchSize", m_iMaxBatchSize);//Make sure this gets saved
				bResult=false;
				bRetry=true;//We will re-try this batch with a smaller size
			}
			
			//Make sure to cleanup
			m_arrayOps.clear();
			m_arrayOperationInfo.clear();
			m_arrayPictureFiles.clear();	
			if(bRetry==true)
			{
				if(m_iMaxBatchSize>1)
				{
					//Re-send in smaller batches
					Log.d("ContactsSync20", "Resending smaller batches immediately");
					// The record list is swapped for a new one before resending, so re-queued
					// records go into a fresh list and not the one being looped over.
					ArrayList<HashMap<String,Object>> arrayRecords=m_arrayRecordsInBatch;
					m_arrayRecordsInBatch=new ArrayList<HashMap<String,Object>>();
					for(HashMap<String,Object> record : arrayRecords)
						syncRecordToAndroidDB((Long)record.get("lAutoid"), (Long)record.get("lRawContactID"));
					// Each recursive failure halves the size again. Once the size reaches 1 there
					// is no resend, so the recursion ends.
					commitAndroidChanges();//The result here stays false so the caller knows the batch failed.
				}
				else
					Log.d("ContactsSync20", "Batch size is already at minimum, ignoring failed batch");
			}
			// Nothing is resent at size 1, so the failed records are dropped here.
			m_arrayRecordsInBatch.clear();
			
			Log.d("ContactsSync20", "commitAndroidChanges() END (" + bResult + ")");
			return bResult;
		}
		catch(Exception e)
		{
			Log.e("ContactsSync20", "commitAndroidChanges()", e);
			m_arrayOps.clear();
			m_arrayOperationInfo.clear();
			m_arrayPictureFiles.clear();
			m_arrayRecordsInBatch.clear();
		}
		
		return bResult;
	}	

	//Get the raw contact android id
	public static long getDJOIdFromDataID(Context context, long lID)
	{
		long lID_Result=0;
		Cursor cursor=null;
		
		try
		{
			// DATA1 of the given data row holds the id, stored as text. If the row is missing or
			// the parse fails, the result is 0.
			cursor=context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.DATA1}, Data._ID + "=?", new String[]{Long.toString(lID)}, null);
			if(cursor!=null)
			{
				if(cursor.moveToFirst()==true)
					lID_Result=Long.parseLong(cursor.getString(0));
				cursor.close();
				cursor=null;
			}
			Log.d("ContactsSync20","getDJOIdFromDataID(" + lID + ") returning " + lID_Result);
		}
		catch(Exception e)
		{
			Log.e("ContactsSync20","getDJOIdFromDataID()",e);
		}

		return lID_Result;
	}
	
	//Returns company and address info of contacts whose company matches the filter, for auto complete.
	@Override
	public ArrayList<ContentValues> getAutocompleteInfo(String sFilter)
	{
		ArrayList<ContentValues> arrayResults=null;
		
		// An empty filter returns null. A filter with no matches returns an empty list.
		if(sFilter==null || sFilter.length()==0)
			return null;
		
		arrayResults=new ArrayList<ContentValues>();
		
		Uri records = Data.CONTENT_URI;
		Cursor cursor=null;
		ContentResolver cr=mContent;
		ContentValues values=null;
		String[] references={Data.RAW_CONTACT_ID};
		ArrayList<Long> arrayRawContacts=new ArrayList<Long>();
		int i=0,iCount=0;
		long lID=0;
		
		try
		{
			// The filter is wrapped in % for a substring match, so any % or _ inside it also act
			// as wildcards.
			cursor=cr.query(records, references, Data.MIMETYPE + "=? AND " + Data.DATA1 + " LIKE ?", new String[] {MIMETYPE_ORGANIZATION2,"%" + sFilter + "%"}, null);
			if(cursor!=null)
			{
				for(boolean b=cursor.moveToFirst();b;b=cursor.moveToNext())
					arrayRawContacts.add(cursor.getLong(0));
				cursor.close();
				cursor=null;
			}
			
			iCount=arrayRawContacts.size();
			for(i=0;i<iCount;i++)
			{
				lID=arrayRawContacts.get(i);
				
				//Get all of the info for a given raw contact
				references=new String[]{Data.MIMETYPE,Data.DATA1,Data.DATA2,Data.DATA3,Data.DATA4,Data.DATA5,Data.DATA6,Data.DATA7,Data.DATA8,Data.DATA9,Data.DATA10};
				cursor=cr.query(records, references, Data.RAW_CONTACT_ID + "=?", new String[] {Long.toString(lID)}, null);
				if(cursor!=null)
				{
					values=new ContentValues();					
					String sMimeType=null;
					for(boolean b=cursor.moveToFirst();b;b=cursor.moveToNext())
					{
						sMimeType=cursor.getString(0);
						
						// If a contact has several organization or postal rows, the last row read
						// overwrites the earlier values.
						if(sMimeType.equalsIgnoreCase(MIMETYPE_ORGANIZATION2))
							values.put("companyName", cursor.getString(1));
						else if(sMimeType.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2))
						{
							values.put("addrFreeformAddress1", cursor.getString(1));
							// The cursor positions follow the projection: 1 is DATA1 (formatted
							// address), 4 street, 7 city, 8 region, 9 postcode, 10 country.
							values.put("addrStreetAddress1", cursor.getString(4));
							values.put("addrCity1", cursor.getString(7));
							values.put("addrState1", cursor.getString(8));
							values.put("addrZipCode1", cursor.getString(9));
							values.put("addrCountry1", cursor.getString(10));
						}
					}
					cursor.close();
					cursor=null;
					
					if(values.size()>0)
						arrayResults.add(values);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("ContactsSync20", "getAutocompleteInfo()", e);
		}
		
		return arrayResults;
	}
	
	//Find android contacts that may duplicate the given record
	protected long[] findDuplicatesInAndroid(Cursor cursor)
	{
		String first=null,last=null,firstPhonetic=null,lastPhonetic=null;
		
		if(cursor!=null)
		{
			// Columns are read by fixed position in the caller's record cursor. A null cursor
			// passes all-null names.
			first=cursor.getString(13);
			last=cursor.getString(15);
			firstPhonetic=cursor.getString(77);
			lastPhonetic=cursor.getString(40);
		}
		
		return findDuplicatesInAndroid(first,last,firstPhonetic,lastPhonetic);	
	}
	
	//Duplicate checking by name is not done, always returns null
	protected long[] findDuplicatesInAndroid(String sFirst, String sLast, String sFirstPhonetic, String sLastPhonetic)
	{
		long[] result=null;
		ArrayList<DuplicateMatch> arrayDupes=new ArrayList<DuplicateMatch>();
		ArrayList<String> arrayParts=new ArrayList<String>();
		
		return result;	
	}
	
    private static boolean isBlankString(ContentValues values, String sKey)
    {
    	boolean bResult=false;
    	
    	// A null values object counts as blank, but a key that is absent does not.
    	if(values==null)
    		bResult=true;
    	else if(values.containsKey(sKey)==false)
    		bResult=false;
    	else{
    		String sValue=values.getAsString(sKey);
    		if(sValue==null || sValue.length()==0)
    			bResult=true;
    	}
    	
    	return bResult;
    }

    @SuppressLint("NewApi")
    public static ContactsSync.ClxAccount[] getAccounts(Context context)
	{
		ContactsSync.ClxAccount[] result=null;
		AccountManager mgr=null;
		Account[] accounts=null;
		ArrayList<ContactsSync.ClxAccount> arrayAccounts=new ArrayList<ContactsSync.ClxAccount>();
		int i=0,max=0;
		
		try
		{
			mgr=AccountManager.get(context);
			accounts=mgr.getAccounts();
			max=accounts.length;
			// With no accounts the result is null, not an empty array.
			if(max>0)
			{
				for(i=0;i<max;i++)
				{
					ContactsSync.ClxAccount account=new ContactsSync.ClxAccount();
					account.sAccountName=accounts[i].name;
					account.sAccountType=accounts[i].type;
					arrayAccounts.add(account);
				}
				result=arrayAccounts.toArray(new ContactsSync.ClxAccount[arrayAccounts.size()]);
			}
		}
		catch(Exception e)
		{
			Log.e("ContactsSync20","getAccounts()",e);
		}

	    return result;
	}
	
	//Last call lookup is not supported, always returns null
    public static ContactsSync.CallInfo getLastCallInfo(Context context, String sNumber)
    {
    	ContactsSync.CallInfo info=null;
		
		return info;
    }
    
	@Override
	public void setSyncResultNoCategoriesSyncable(boolean b)
	{SYNCRESULT_NO_CATEGORIES_SYNCABLE=b;}
	
	@Override
	public boolean getSyncResultNoCategoriesSyncable()
	{return SYNCRESULT_NO_CATEGORIES_SYNCABLE;}
	
	@Override
	public void setSyncResult(boolean b)
	{SYNCRESULT_RESULT=b;}
	
	@Override
	public boolean getSyncResult()
	{return SYNCRESULT_RESULT;}
	
	@Override
	public void setSyncResultPurged(boolean b)
	{SYNCRESULT_PURGED=b;}
	
	@Override
	public boolean getSyncResultPurged()
	{return SYNCRESULT_PURGED;}
	
    public static Uri getData_CONTENT_URI() {return Data.CONTENT_URI;}
    public static Uri getRawContacts_CONTENT_URI() {return RawContacts.CONTENT_URI;}
    public static Uri getContacts_CONTENT_URI() {return Contacts.CONTENT_URI;}
    public static Uri getGroup_CONTENT_URI() {return Groups.CONTENT_URI;}
	
	private Context getContext()
	{return mContext;}
	
    private boolean hasPermissions()
    {
    	// The permission check runs once per instance: -1 means not checked yet, 1 granted, 0 not.
    	// A later grant is not seen by this instance.
    	if(m_iPermissionsAvailable==-1)
    		m_iPermissionsAvailable=(ContactsSync20.hasPermissions(getContext())?1:0);
    	return m_iPermissionsAvailable==1;
    }

	private static boolean hasPermissions(Context context)
	{
    	return App.hasPermission(context, new String[]{"android.permission.READ_CONTACTS","android.permission.WRITE_CONTACTS"});
	}
	
	private boolean isNativeSyncToDJOAllowed()
	{
		return true;
	}
}
