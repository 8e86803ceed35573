package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Contacts sync helpers over the ContactsContract provider. m_hashSyncableAccounts and
 * m_hashAndroidFields are built on first use and reused afterwards.
 */
@SuppressLint("NewApi")
public class ContactsSync20 implements ContactsSyncInterface{
	private ContentResolver mContent = null;
	private Context mContext = null;
	private String	m_sMotorolaAccountName;
	private String	m_sMotorolaAccountType;
	private String m_sAccountName = null;
	private String m_sAccountType = null;
	private Hashtable<String, String>	m_hashSyncableAccounts = null;//key is <account name>;<account type>, value is the category name or "-"
	private Hashtable<String, Boolean>	m_hashAndroidFields = null;
	private String[][] m_sAccountEntries;

	public static boolean isMotorolaAccount(String sAccountType)
	{
		// Exact match on the account type, ignoring case; null gives false.
		if ( sAccountType != null && sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter") )
			return true;
		return false;
	}
	
	protected boolean isMotorolaAccount()
	{
		// True only after findMotorolaAccount has found an account with a non-empty name.
		if ( m_sMotorolaAccountName != null && m_sMotorolaAccountName.length() > 0 )
			return true;
		return false;
	}
	
	protected void findMotorolaAccount()
	{
		int		i, nPreferred = -1;
		
		m_sMotorolaAccountName = null;
		m_sMotorolaAccountType = null;
		
		ContactsSync.ClxAccount[]	arryAccounts = ContactsSync.getAccounts(mContext);
		
	    if ( arryAccounts == null )
	    	return;
	    // prefer the exact Motorola contact adapter type, otherwise the last type containing "motorola"
	    for(i = 0; i < arryAccounts.length; i++)
	    {
	    	if ( arryAccounts[i].sAccountType != null )
	    	{
		    	if ( isMotorolaAccount(arryAccounts[i].sAccountType) )
		    		break;//exact match, break out
		    	else if ( arryAccounts[i].sAccountType.toLowerCase().indexOf("motorola") >= 0 )
		    		nPreferred = i;
	    	}
	    }
	    
	    // The loop stops at the exact match's index, or at arryAccounts.length when there is none.
	    // In that case the last index whose type contains "motorola" is used. If there is none, i
	    // stays -1 and both fields stay null.
	    if ( i >= arryAccounts.length )//no exact match
	    	i = -1;
	    
	    if ( i < 0 )
	    	i = nPreferred;
	    
	    if ( i >= 0 )
	    {
	    	m_sMotorolaAccountName = arryAccounts[i].sAccountName;
	    	m_sMotorolaAccountType = arryAccounts[i].sAccountType;
	    }
	}
	
	protected boolean isAnyCategoryAccountSet()
	{
		// Returns true when at least one category names an account, other than "-", that differs
		// from the default account.
		boolean	bFound = false;
		Cursor	cursGroup;
		String	sGroupAccountName, sGroupAccountType;
		String	sCheckAccountType = null;
		String	sCheckAccountName = null;
		
	    // get the default account from the database and compare it to all others.
		String	sDefaultAccount = App.DB.getPrefStr("accountContactDefault", null);
		if ( sDefaultAccount != null && sDefaultAccount.length() > 0 )
		{
			String[]	sTokens = sDefaultAccount.split(";");
			// The pref holds "<account type>;<account name>", and tokens past the second are
			// ignored here. With no usable pref both check values stay null, and
			// equalsIgnoreCase(null) is false, so any category with a real account counts as
			// different.
			if ( sTokens != null && sTokens.length >= 2 )
			{
				sCheckAccountType = sTokens[0];
				sCheckAccountName = sTokens[1];
			}
		}
		
		//------------------------------
		// Building the cursor
		//------------------------------
	    cursGroup = App.DB.getCategoryCursor("length(accountType)>0", null);
		if ( cursGroup != null )
		{
			for ( boolean bGroupFound = cursGroup.moveToFirst(); bGroupFound; bGroupFound = cursGroup.moveToNext() )
			{
				sGroupAccountName = cursGroup.getString(3);
				sGroupAccountType = cursGroup.getString(4);
				
				// categories whose account type is "-" use the default account and don't count as a different account.
				if ( sGroupAccountName != null && sGroupAccountType != null && !sGroupAccountType.equalsIgnoreCase("-") )
				{
					if ( !sGroupAccountName.equalsIgnoreCase(sCheckAccountName) || !sGroupAccountType.equalsIgnoreCase(sCheckAccountType) )
					{
						bFound = true;
						break;
					}
				}
			}
			cursGroup.close();
		}
		
		return(bFound);
	}

	   //------------------------------------------------------------------------
    // Returns the non-deleted contact groups, optionally limited to one account type
    //------------------------------------------------------------------------
    public static ArrayList<ContactsSync.ContactGroup> getContactGroups(Context context, String sAccountName, String sAccountType)
    {
        ArrayList<ContactsSync.ContactGroup> retval = new ArrayList<ContactsSync.ContactGroup>();
        ContactsSync.ContactGroup			group = null;
        try
        {
    		if ( context != null )
    		{
    			Cursor c;
    			ContentResolver cr = context.getContentResolver();
    			if ( sAccountType != null && sAccountType.length() > 0 )
    				c = cr.query(Groups.CONTENT_URI, new String[] {Groups.TITLE, Groups._ID, Groups.SYSTEM_ID, Groups.GROUP_VISIBLE, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.SOURCE_ID}, Groups.DELETED + "=? AND " + Groups.ACCOUNT_TYPE +"=?", new String[] {"0", sAccountType}, null);//and account name?
    			else
    				c = cr.query(Groups.CONTENT_URI, new String[] {Groups.TITLE, Groups._ID, Groups.SYSTEM_ID, Groups.GROUP_VISIBLE, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.SOURCE_ID}, Groups.DELETED + "=?", new String[] {"0"}, null);//and account name?

    			if ( c != null )
    			{
    				// loop over cursor and build the group list
    				for ( boolean bFound = c.moveToFirst(); bFound; bFound = c.moveToNext() )
    				{
    					group = new ContactsSync.ContactGroup();
    					group.m_sName = c.getString(0);
    					group.m_lID = c.getLong(1);
    					group.m_sAccountName = c.getString(4);
    					group.m_sAccountType = c.getString(5);
    					String sSourceID = c.getString(6);
    					
    					// A group counts as synced when it has a non-empty SOURCE_ID.
    					if ( sSourceID != null && sSourceID.length() > 0 )
    						group.m_bSynced = true;
    					else
    						group.m_bSynced = false;

    					retval.add(group);
    				}
    				
    				c.close();
    			}
    		}
        }
        catch ( Exception e ){Log.e("ContactsSync20", "getContactGroups()", e);}
        
        // Callers get null, not an empty list, when no group was read. If an exception is thrown,
        // the groups read before it are still returned.
        return(retval.size() == 0 ? null : retval); // return null if we didn't find anything.
    }
	
	public static void createAllContactGroups(Context context)
	{
        try
        {
       	 	Log.d("ContactsSync20", "createAllContactGroups() START");
       	 	
       	 	// if the group sync to category feature is disabled then don't do anything here.
       	 	long lSyncGroupToCategory = App.getPrefLong("syncGroupToCategory", 0);
       	 	// Only the value 1 turns the feature on; any other value skips group creation.
       	 	boolean bSyncGroupToCategory = (lSyncGroupToCategory == 1);
       	 	if ( bSyncGroupToCategory )
       	 	{
	       	 	if ( App.DB != null )
	       	 	{
			       	 // get the default account
				    String	sAccountType = null;
				    String	sAccountName = null;
				    
				    String	sDefaultAccount = App.DB.getPrefStr("accountContactDefault", null);
				    if ( sDefaultAccount != null && sDefaultAccount.length() > 0 )
				    {
				    	String[]	sTokens = sDefaultAccount.split(";");
				    	// Here exactly two tokens are required, and any other count leaves the
				    	// account null. Because the pref is non-empty, the device default is not
				    	// looked up either.
				    	if ( sTokens != null && sTokens.length == 2 )
				    	{
				    		sAccountType = sTokens[0];
				    		sAccountName = sTokens[1];
				    		if ( sAccountType.equalsIgnoreCase("com.google") )
				    		{
				    			// nothing is done differently for Google accounts here
				    		}
				    	}
				    }
				    else
				    {
				    	// Updates the phone-account prefs before the device default is chosen.
				    	checkForPhoneAccount(context);
				    	ArrayList<AndroidAccount> list = getContactAccounts(context, true);
						int i = getDefaultContactAccount(context, list);
						if ( i >= 0 )
			    		{
			    			sAccountType = list.get(i).m_sAccountType;
			    			sAccountName = list.get(i).m_sAccountName;
			    		}
				    }
					
					ArrayList<ContactsSync.ContactGroup> l = getContactGroups(context, null, null);
				    HashMap<String, ContactsSync.ContactGroup> map = null;
					if ( l != null )
					{
						map = new HashMap<String, ContactsSync.ContactGroup>();
						
						for (int i = 0, nSize = l.size(); i < nSize; i++ )
						{
							ContactsSync.ContactGroup g = l.get(i);
							String sKey;
							if ( g.m_sAccountName != null && g.m_sAccountType != null )
								sKey = g.m_sName + "-" + g.m_sAccountName + "-" + g.m_sAccountType;
							else
								sKey = g.m_sName + "--";
							
							sKey = sKey.toUpperCase();//keys are always stored upper case.
							map.put(sKey, g);
						}
					}
					
				    // getContactGroups returns null when the device has no groups, so in that case
				    // no group is created here.
				    if ( map != null )
				    {
					 // get the list of categories from the database and loop through them.
					    Cursor cursor = App.DB.getCategoryCursor(1, null);
					    if ( cursor != null )
					    {
					    	// loop over all categories.
					    	for ( boolean bFound = cursor.moveToFirst(); bFound; bFound = cursor.moveToNext() )
					    	{
					    		String sCategory = cursor.getString(1);
					    		
					    		// if there is no account name and type on this category then we use the default account
					    		String sCatAccountName = cursor.getString(3);
					    		String sCatAccountType = cursor.getString(4);
					    		
					    		// if the account is disabled then do not create this group.
					    		if ( sCatAccountName != null && sCatAccountName.equalsIgnoreCase("-") && sCatAccountType != null && sCatAccountType.equalsIgnoreCase("-") )
					    			continue;
					    		
					    		{
					    			// An empty account name replaces both the name and the type
					    			// with the default account, whatever type the category had.
					    			if ( sCatAccountName == null || sCatAccountName.length() == 0 )
					    			{
					    				sCatAccountName = sAccountName;
					    				sCatAccountType = sAccountType;
					    			}
					    			
					    			// check to see if our group exists.
					    			String	sKey;
					    			// This must build the key exactly as the map was filled.
					    			// Otherwise an existing group is not found and a second one is
					    			// added.
					    			if ( sCatAccountName != null && sCatAccountType != null )
					    				sKey = sCategory + "-" + sCatAccountName + "-" + sCatAccountType;
					    			else
					    				sKey = sCategory + "--";	
					    			sKey = sKey.toUpperCase();//keys are always stored upper case.
					    			ContactsSync.ContactGroup g = map.get(sKey);
					    			
					    			if ( g == null )
					    			{
					    				// groups are only created for com.google accounts or when there is no account type
					    				if ( sCatAccountType == null || sCatAccountType.equalsIgnoreCase("com.google") )
					    					addGroup(sCategory, context.getContentResolver(), sCatAccountName, sCatAccountType);
					    			}
					    		}
					    	}
					    	
					    	cursor.close();
					    }
				    }
			    }
       	 	}
       	 	else
       	 		Log.d("ContactsSync20", "Group sync disabled, skipping group creation");
       	 	
       	 	Log.d("ContactsSync20", "createAllContactGroups() END");
        }
        catch ( Exception e ){Log.e("ContactsSync20", "createAllContactGroups()", e);}
        
        return;
	}
	
	public static boolean canSetAggregationMode()
	{
		// Returns false only when App.isMyTouch4G() is true.
		if ( !App.isMyTouch4G() )
			return(true);
		
		return(false);
	}
	
	 //------------------------------------------------------------------------
	// Returns whether the given column exists for the given URI
	//------------------------------------------------------------------------
	protected boolean isField(Uri sUri, String sField)
	{
		boolean bFound = false;
		
		// Without READ_CONTACTS every field reports as missing and no query is made.
		boolean bHasPermission = App.hasPermission(getContext(), "android.permission.READ_CONTACTS");
		if ( !bHasPermission )
			return(false);
		
		// An empty table is rebuilt as well, so a build that found no columns is retried on the
		// next call.
		if ( m_hashAndroidFields == null || m_hashAndroidFields.size() == 0 )//we need to build the table
			buildFieldMap();
		
		if ( m_hashAndroidFields != null )
		{
			// The key is the URI string followed by the column name, upper-cased, the same form
			// buildFieldMap stores.
			String sKey = sUri.toString() + sField;
			sKey = sKey.toUpperCase();
			bFound = m_hashAndroidFields.containsKey(sKey);
		}
		
		return(bFound);
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	protected void buildFieldMap()
	{
		// The table is replaced, not extended, and covers only the RawContacts and Data URIs, so
		// isField returns false for columns of any other URI.
		m_hashAndroidFields = new Hashtable<String, Boolean>();
	
        buildFieldMap(RawContacts.CONTENT_URI);
        buildFieldMap(Data.CONTENT_URI);
	}
	

	protected void buildFieldMap(Uri uri)
	{
		Cursor cursor = null;
		try
		{
			
			//we need one record in order to get the column names
			try
			{
				// Asking for _ID 1 keeps the result to at most one row, and the column names come
				// from the cursor even when no row matches. If this query throws or returns null,
				// the unfiltered query below is tried.
				cursor = mContent.query(uri, null, RawContacts._ID + "=?", new String[] {"1"}, null);
				
			}
			catch (Exception e)
			{
				
			}
			
			if ( cursor == null )
				cursor = mContent.query(uri, null, null, null, null);
			
			if ( cursor != null )
			{
				int nSize = cursor.getColumnCount();
				for ( int i = 0; i < nSize; i++ )
				{
					String sFieldName = cursor.getColumnName(i);
					
					// store the value with the URI as part of the key, some fields are 
					// only applicable to a single URI.
					String sKey = uri.toString() + sFieldName;
					sKey = sKey.toUpperCase();//keys are always stored upper case.
					m_hashAndroidFields.put(sKey, true);
				}
				
				cursor.close();
				cursor = null;
			}
		}
		catch ( Exception e ){Log.e("ContactsSync20", "buildFieldMap()", e);}
		
		// A cursor is still open here only when an exception was thrown after the query succeeded.
		if ( cursor != null )
			cursor.close();
	}
	
	//-------------------------------------------------------------------------
	// Groups with no account type are deleted when a group with the same title
	// exists in the default account, otherwise they are moved to the default
	// account. On DroidX, Droid2 and Droid Pro devices raw contacts with an
	// empty account name and type are deleted as well.
	//-------------------------------------------------------------------------	
	public static void fixNoAccountRecords(Context context)
	{
       	 	Log.d("ContactsSync20", "fixNoAccountRecords() START");
		String sStep = null;
		
		try
		{
			String[] projection = {Groups._ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.TITLE};
			
			//keep track of which groups we need to delete or update
			ArrayList<Long>	arryGroupsToDelete = new ArrayList<Long>();
			ArrayList<Long>	arryGroupsToUpdate = new ArrayList<Long>();
			
			if ( App.DB != null )
      	 		{
      			 // get the default account
      			 	sStep = "Retrieving default account name/type";
				    String	sAccountType = null;
				    String	sAccountName = null;
				    
				    String	sDefaultAccount = App.DB.getPrefStr("accountContactDefault", null);
				    if ( sDefaultAccount != null && sDefaultAccount.length() > 0 )
				    {
				    	String[]	sTokens = sDefaultAccount.split(";");
				    	if ( sTokens != null && sTokens.length == 2 )
				    	{
				    		sAccountType = sTokens[0];
				    		sAccountName = sTokens[1];
				    		if ( sAccountType.equalsIgnoreCase("com.google") )
				    		{
				    			// nothing is done differently for Google accounts here
				    		}
				    	}
				    }
				    else
				    {
				    	checkForPhoneAccount(context);
				    	ArrayList<AndroidAccount> list = getContactAccounts(context, true);
						int i = getDefaultContactAccount(context, list);
						if ( i >= 0 )
			    		{
			    			sAccountType = list.get(i).m_sAccountType;
			    			sAccountName = list.get(i).m_sAccountName;
			    		}
				    }
				    ContentValues	values = new ContentValues();
				    
				    // build the default account values and update the groups
				    values.put(Groups.ACCOUNT_NAME, sAccountName);
				    values.put(Groups.ACCOUNT_TYPE, sAccountType);
				    
				    ContentResolver cr = context.getContentResolver();
				    
				    // build the list of existing group names
					sStep = "Building existing group list";
					ArrayList<ContactsSync.ContactGroup> l = getContactGroups(context, null, null);
				    HashMap<String, ContactsSync.ContactGroup> map = null;
					if ( l != null )
					{
						map = new HashMap<String, ContactsSync.ContactGroup>();
						
						for (int i = 0, nSize = l.size(); i < nSize; i++ )
						{
							ContactsSync.ContactGroup g = l.get(i);
							String sKey;
							
							// keys are always named with the format: <Group Name>-<Account Name>-<Account Type>
							if ( g.m_sAccountName != null && g.m_sAccountType != null )
								sKey = g.m_sName + "-" + g.m_sAccountName + "-" + g.m_sAccountType;
							else
								sKey = g.m_sName + "--";
							
							sKey = sKey.toUpperCase();//keys are always stored upper case.
							map.put(sKey, g);
						}
					}
			       	 			
					sStep = "Determing which groups to update/delete";
					Cursor c = cr.query(Groups.CONTENT_URI, projection, Groups.DELETED + "=?", new String[] {"0"}, null);
					if ( c != null )
					{
						// groups without an account are deleted where an equivalent group exists in the
						// default account, the others are moved to the default account.
						for ( boolean bExists = c.moveToFirst(); bExists; bExists = c.moveToNext() )
						{
							long lID = c.getLong(0);
							c.getString(1);
							String sGroupAccountType = c.getString(2);
							String sTitle = c.getString(3);
							
							// Only groups with a null or empty account type are handled; groups
							// that already have an account are left alone.
							if ( sGroupAccountType == null || sGroupAccountType.length() == 0 )
							{
								// see if we have a group with this title in the default account
								String sKey = sTitle + "-" + sAccountName + "-" + sAccountType;							
								sKey = sKey.toUpperCase();
								
								// The key uses the default account in the same upper-case format
								// as the map. A title that already exists there is deleted, so
								// moving the group does not create a second group with that title.
								if ( map.containsKey(sKey) )
								{
									// IDs are only collected while the cursor is open; the deletes
									// and updates run after it is closed.
									arryGroupsToDelete.add(lID);
								}
								else
								{// we want to update this to our default group.
									arryGroupsToUpdate.add(lID);
								}
							}
						}
						
						c.close();
					}
					
					sStep = "Deleting groups";
					// loop over the delete list and kill those records.
					for ( int i = 0, nSize = arryGroupsToDelete.size(); i < nSize; i++ )
					{
						long lID = arryGroupsToDelete.get(i);
						String[] sWhereArgs = {Long.toString(lID)};
						cr.delete(Groups.CONTENT_URI, Groups._ID + "=?", sWhereArgs);
					}
					
					sStep = "Updating groups";
					// loop over the update list and modify those records.
					for ( int i = 0, nSize = arryGroupsToUpdate.size(); i < nSize; i++ )
					{
						long lID = arryGroupsToUpdate.get(i);
						String[] sWhereArgs = {Long.toString(lID)};
						// values holds the default account, so moved groups take its name and
						// type. Both are null when no default was found.
						cr.update(Groups.CONTENT_URI, values, Groups._ID + "=?", sWhereArgs);
					}
					
					// on DroidX, Droid2 and Droid Pro delete raw contacts with an empty account name and type
					{
						if ( App.isDroidX() || App.isDroid2() || App.isDroidPro() )
						{
							sStep = "Deleting contacts";
							String sWhere = 
								RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";
							// This matches only rows whose account name and type are empty
							// strings; NULL columns are not equal to "".
							String[] sWhereArgs = {"", ""};
							cr.delete(RawContacts.CONTENT_URI, sWhere, sWhereArgs);
						}
					}
      	 		}
		}
		catch ( Exception e ){Log.e("ContactsSync20", "fixNoAccountRecords() (" + sStep + ")", e);}
		
       	Log.d("ContactsSync20", "fixNoAccountRecords() END");
    	return;
	}
	
	public static String removeHTCTag(String sData)
	{
		if ( sData == null || sData.length() == 0 )
			return(sData);
		
		String	sUpper = sData.toUpperCase();

		// remove all <HTCData></HtcData> elements
		int nOpen = sUpper.indexOf("<HTCDATA>");		
		// After each cut the search restarts from the beginning. An open tag with no close tag is
		// left in place, along with everything after it.
		while (nOpen >= 0)
		{
			int nClose = sUpper.indexOf("</HTCDATA>", nOpen);
			
			if ( nClose < 0 )//unmatched open tag
				break;
			
			// 10 is the length of "</HTCDATA>", so the whole element, both tags included, is cut.
			// For example "a<HtcData>x</HtcData>b" becomes "ab". Matching ignores case because the
			// positions come from the upper-case copy.
			sData = sData.substring(0, nOpen) + sData.substring(nClose + 10);
			sUpper = sData.toUpperCase();
			nOpen = sUpper.indexOf("<HTCDATA>");
		}
		
		return(sData);
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	protected void initializeSyncableAccounts()
	{
		m_hashSyncableAccounts = new Hashtable<String, String>();
		
		//first create an entry to handle the default contacts account and type.
		String	sAccountNameType = App.DB.getPrefStr("accountContactDefault", null);
		if ( sAccountNameType == null || sAccountNameType.length() == 0 )
			sAccountNameType = m_sAccountType + ";" + m_sAccountName;
		if ( sAccountNameType != null && sAccountNameType.length() > 0 )
		{
			String[] sTokens = sAccountNameType.split(";");
			String sAccountType = null;
			String sAccountName = null;
			if ( sTokens != null && sTokens.length >= 2 )
			{
				sAccountType = sTokens[0];
				sAccountName = sTokens[1];
			}
			String sKey = (sAccountName + ";" + sAccountType).toLowerCase();

			// The default account is stored first with "-". Later categories are only added for
			// keys not yet present, so a category pointing at the default account never gives it a
			// category name.
			m_hashSyncableAccounts.put(sKey, "-");//the default account maps to no category
		}		
		
		Cursor cursor = App.DB.getCategoryCursor("length(accountType)>0", null);
		if ( cursor != null )
		{
			for ( boolean bFound = cursor.moveToFirst(); bFound; bFound = cursor.moveToNext() )
			{
				String sAccountName = cursor.getString(3);
				String sAccountType = cursor.getString(4);
				String sName = cursor.getString(1);
				cursor.getInt(5);
				
				if ( !sAccountType.equalsIgnoreCase("-") )
				{
					String sKey = (sAccountName + ";" + sAccountType).toLowerCase();
					// Earlier entries win, so the default account and the first category seen for
					// an account keep their value.
					if ( !m_hashSyncableAccounts.containsKey(sKey) )
						m_hashSyncableAccounts.put(sKey, sName);//format of key: <ACCOUNT_NAME>;<ACCOUNT_TYPE>
				}
			}
			
			cursor.close();
		}
	}

	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	protected boolean isAccountSyncable(String sAccountName, String sAccountType)
	{
		// A null or empty name or type is never syncable. The table is built on first use.
		if ( sAccountName == null || sAccountType == null || sAccountName.length() == 0 || sAccountType.length() == 0 )
			return(false);
		
		if ( m_hashSyncableAccounts == null )
			initializeSyncableAccounts();
		
		String sKey = (sAccountName + ";" + sAccountType).toLowerCase();
		if ( m_hashSyncableAccounts.containsKey(sKey) )
			return(true);
		
		return(false);
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	protected void initializeAccountsArray()
	{
		int	i = 0;
		
		if ( m_hashSyncableAccounts == null )
			initializeSyncableAccounts();
		
		if ( m_hashSyncableAccounts != null )
		{
			// There is one row per syncable account, each holding {type, name}. Row order follows
			// the Hashtable and is not fixed.
			m_sAccountEntries = new String[m_hashSyncableAccounts.size()][];
			
			for (Map.Entry<String, String> pairs : m_hashSyncableAccounts.entrySet())
			{
				// key format: <account name>;<account type>, lower case
				String[]	sParts = pairs.getKey().split(";");
				String	sAccountName = sParts[0];
				String	sAccountType = sParts[1];
				
		        m_sAccountEntries[i] = new String[2];
		        m_sAccountEntries[i][0] = sAccountType;
		        m_sAccountEntries[i][1] = sAccountName;
		        i++;
		    }
		}
	    
	    // the stored entries are lower case, take the original case from the
	    // device's contact accounts.
	    ArrayList<AndroidAccount> list = getContactAccounts(mContext);

	    // loop through ours and update with the device's values
	    int nSize = m_sAccountEntries.length;
	    for ( int j = 0; j < nSize; j++ )
	    {	
			for ( AndroidAccount account : list )
			{
				if ( account.m_sAccountName != null && account.m_sAccountType != null )
				{
					// There is no break, so if several device accounts match, the last one wins.
					if ( account.m_sAccountName.equalsIgnoreCase(m_sAccountEntries[j][1]) && 
						 account.m_sAccountType.equalsIgnoreCase(m_sAccountEntries[j][0]) )
					{//use the device's values, they have the original case
						 m_sAccountEntries[j][1] = account.m_sAccountName;
						 m_sAccountEntries[j][0] = account.m_sAccountType;
					}
				}
			}
	    }
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	protected String getCategoryForAccount(String sAccountName, String sAccountType)
	{
		String sCategory = null;
		
		if ( sAccountName == null || sAccountType == null || sAccountName.length() == 0 || sAccountType.length() == 0 )
			return(sCategory);
		
		if ( m_hashSyncableAccounts == null )
			initializeSyncableAccounts();
		
		String sKey = (sAccountName + ";" + sAccountType).toLowerCase();
		sCategory = m_hashSyncableAccounts.get(sKey);
		// "-" marks the default account, which maps to no category. Null is also returned for
		// accounts not in the table.
		if ( sCategory != null && sCategory.equalsIgnoreCase("-") )
			sCategory = null;
		
		return(sCategory);
	}
	

	
	//-------------------------------------------------------------------------
	// Checks each known phone account for raw contacts and stores the result
	// in its pref. If none is found, falls back to a check based on the
	// device model and manufacturer.
	//-------------------------------------------------------------------------
	public static void checkForPhoneAccount(Context context)
	{
       	Log.d("ContactsSync20", "checkForPhoneAccount() START");
       	
       	if ( App.DB != null )
       	{
      		Uri uri = RawContacts.CONTENT_URI;
      	 	String[] projection = { RawContacts._ID };//must not be blank or we will get all fields back which takes more time and memory
      	 	boolean bFoundOne = false;
      	 	
      	 	ArrayList<String>	arrayPhoneAccounts = new ArrayList<String>();
      	 	//accountName, accountType, key;
      	 	arrayPhoneAccounts.add("vnd.sec.contact.phone\tvnd.sec.contact.phone\tphoneAccountSamsung");// Samsung
      	 	arrayPhoneAccounts.add("pcsc\tcom.htc.android.pcsc\tphoneAccountHTC");// HTC
      	 	arrayPhoneAccounts.add("\t\tphoneAccountESI");// ESI
      	 	arrayPhoneAccounts.add("\t\tphoneBlackPhone");// Blackphone
      	 	arrayPhoneAccounts.add("Phone\tcom.lge.sync\tphoneAccountLGE");// LG
      	 	arrayPhoneAccounts.add("Phone\tcom.android.huawei.phone\tphoneAccountHuawei");// Huawei
      	 	arrayPhoneAccounts.add("default\tcom.android.contacts.default\tphoneAccountXiaomi");// Xiaomi
      	 	
      	 	if ( App.hasPermission(context, "android.permission.READ_CONTACTS") )
      	 	{
		      	 	int nSize = arrayPhoneAccounts.size();
		      	 	for ( int i = 0; i < nSize; i++ )
		      	 	{
		      	 		// get the account name, type, and app setting key for this item
		      	 		String sToken = arrayPhoneAccounts.get(i);
		      	 		String[] sTokens = sToken.split("\t");
		      	 		String sAccountName = sTokens[0];
		      	 		String sAccountType = sTokens[1];
		      	 		String sKey = sTokens[2];
		      	 		
		      	 		String[] whereParams = {sAccountName, sAccountType};
			      	 	Cursor c = context.getContentResolver().query(uri, projection, RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?", whereParams, null);
			      	 	if ( c != null )
			      	 	{
			      	 		Log.d("ContactsSync20", "Records in account: " + sAccountName + "(" + sAccountType + ") = " + c.getCount());
			      	 		// On every run with permission, each listed pref is set to 1 or 0, so
			      	 		// an account that no longer has raw contacts is cleared.
			      	 		if ( c.getCount() > 0 )
			      	 		{
			      	 			App.DB.setPrefLong(sKey, 1);
			      	 			bFoundOne = true;
			      	 			Log.d("ContactsSync20", "Phone Account Exists: " + sKey);
			      	 		}
			      	 		else
			      	 			App.DB.setPrefLong(sKey, 0);
			      	 		c.close();
			      	 	}
		      	 	}
      	 	}
      	 	else
      	 		Log.d("ContactsSync20", "checkForPhoneAccount() does not have READ_CONTACTS permission, unable to do thorough check");
      	 	
      	 	// This also runs when READ_CONTACTS is missing, since nothing is found then. The
      	 	// checks run in order, and only the first match sets a pref.
      	 	if ( !bFoundOne )//we didn't find a DB.pref for phone accounts let's do our old style check
      	 	{
      	 		// The model is upper-cased so the contains checks can use upper-case literals.
      	 		String sModel = Build.MODEL.toUpperCase();
                if ( sModel.equalsIgnoreCase("GT-I9000T") || sModel.equalsIgnoreCase("SAMSUNG-SGH-I897") || sModel.contains("T959") || sModel.contains("D700")|| sModel.contains("I500")|| sModel.contains("I400") || sModel.equalsIgnoreCase("GT-I9000M"))
                {
                	App.setPrefLong("phoneAccountSamsung", 1);
                	Log.d("ContactsSync20", "Using old logic for Samsung phone account");
                }
                else if (	sModel.equalsIgnoreCase("ADR6300") || sModel.equalsIgnoreCase("PC36100") || 
                		 	sModel.contains("A8181") ||
                		 	sModel.contains("A8182") ||
                		 	sModel.contains("A8183") ||
                		 	sModel.contains("A9191") ||
                		 	sModel.contains("A9192") ||
                		 	sModel.contains("A9193") ||
            			 	sModel.equalsIgnoreCase("HTC Wildfire") || sModel.equalsIgnoreCase("Desire HD") ||
            			 	sModel.contains("PG06100"))
                {
                	App.setPrefLong("phoneAccountHTC", 1);
                	Log.d("ContactsSync20", "Using old logic for HTC phone account");
                }
                else if ( App.isESI() )
                {
                	//special treatment for all ESI phones that are not HTC/Samsung/the usual suspects
                	App.setPrefLong("phoneAccountESI", 1);
                	Log.d("ContactsSync20", "Using old logic for ESI phone account");
                }                
                else if ( App.isBlackPhone() )
                {
                	//special treatment for all Blackphones that are not HTC/Samsung/the usual suspects
                	App.setPrefLong("phoneBlackPhone", 1);
                	Log.d("ContactsSync20", "Using old logic for Blackphone phone account");
                }                
                else if ( Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") )
                {
                	//special treatment for all Huawei phones that are not HTC/Samsung/the usual suspects
                	App.setPrefLong("phoneAccountHuawei", 1);
                	Log.d("ContactsSync20", "Using old logic for Huawei phone account");
                }
                else if ( App.isXiaomiMi() )
                {
                	App.setPrefLong("phoneAccountXiaomi", 1);
                	Log.d("ContactsSync20", "Using old logic for Xiaomi phone account");
                }                
      	 	}//else found at least one phone account, don't try the old method of guessing our phone account
      	 	
      	 	Log.d("ContactsSync20", "checkForPhoneAccount() END");
       	}
	}
	
}
