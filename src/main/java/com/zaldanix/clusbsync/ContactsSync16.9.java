/*
 * Provides shared helpers and state for a contacts sync that implements ContactsSyncInterface:
 * sync-result flags, a pause that temporarily releases App.DB transactions, and text cleanup for
 * names, HTC tags and ContentValues. Category and account checks read the "accountContactDefault"
 * preference as "name;type" and compare it with category rows from App.DB, where "-" marks a
 * category with no account. Other static methods query Android content providers for contact
 * groups and the most recent call to a number. pauseSync only records a delay, which takes effect
 * when the sync loop next calls checkPause.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactsSync16 implements ContactsSyncInterface {
	/**
	 * Gates pauseSync: a pause request made while this is false is dropped.
	 */
	protected boolean m_bSyncing = false;
	/**
	 * Milliseconds to sleep, set by pauseSync and consumed by checkPause, which resets it to zero
	 * after sleeping.
	 */
	private long m_lPauseTime = 0;
	public boolean SYNCRESULT_RESULT;
	public boolean SYNCRESULT_PURGED;
	public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE;
	private ArrayList<String> m_arrayTimeUsed = new ArrayList<String>();
	/**
	 * Read by isGroupSupported, which returns it only on SDK levels above 4.
	 */
	private boolean m_bSyncGroupToCategory;

protected void logTimeUsed() {
	Log.d("ContactsSync16", "logTimeUsed()");
	int x = 0;
	int y = m_arrayTimeUsed.size();
	for (x=0; x<y; x++) {
		Log.d("ContactsSync16", "TimeUsed: " + m_arrayTimeUsed.get(x));
	}
}

/**
 * A null input is returned as null rather than throwing.
 */
protected String trim(String sCheck) {
	if (null!=sCheck) {
		sCheck = sCheck.trim();
	}
	return( sCheck );
}

/**
 * Matches the account type case-insensitively against three fixed types; any other type returns
 * false.
 */
public static boolean isDateFieldSupported(String sAccountType) {
	if (sAccountType.equalsIgnoreCase("com.google") ||
		sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter") ||
		sAccountType.equalsIgnoreCase("com.htc.android.pcsc")) {
		return( true );
	} else {
		return( false );
	}
}

/**
 * Check the String sFullName for sSalutation and if true remove it. A comma or period
 * directly before or after the salutation, and surrounding spaces, will also be removed.
 * 
 * @param sFullName The name to check
 * @param sSalutation The Salutation to look for.
 * @return The String sFullName with sSalutation removed.
 */
protected String stripSalutation(String sFullName, String sSalutation) {
	// Null or empty inputs return sFullName unchanged. The lookarounds stop matches inside words,
	// so "Mrs Smith" with "Mr" is left alone because a letter follows "Mr".
	if (null!=sFullName && null!=sSalutation && 
		sFullName.length()>0 && sSalutation.length()>0) {
			// Every whole-word occurrence is replaced. For example, "Mr. John Smith" with "Mr" gives ". John
			// Smith", and the leading-punctuation step below turns that into "John Smith". Only
			// one leading and one trailing comma or period is removed, and the result is not
			// trimmed again after the trailing one.
			sFullName = sFullName.replaceAll("(?<![\\p{L}\\p{N}])" + Pattern.quote(sSalutation) + "(?![\\p{L}\\p{N}])", "");
			sFullName = sFullName.trim();
			if (sFullName.startsWith(",") || sFullName.startsWith(".")) {
				sFullName = sFullName.substring(1);
				sFullName = sFullName.trim();
			}
			if (sFullName.endsWith(",") || sFullName.endsWith(".")) {
				sFullName = sFullName.substring(0, sFullName.length()-1);
			}
	}
	return( sFullName );
}

/**
 * SDK level 4 or below returns false whatever the preference says.
 */
protected boolean isGroupSupported() {
	int x = App.GetSdkVersion();
	if (x<=4) {
		return( false );
	}
	return( m_bSyncGroupToCategory );
}

protected boolean isAnyCategoryAccountSet() {
	boolean bReturn = false;
	
	String sNoSyncAccountType = null;
	String sNoSyncAccountName = null;
	// The preference is stored as "name;type"; with fewer than two parts both stay null, and any
	// category with an account then counts as set.
	String sAccount = App.DB.getPrefStr("accountContactDefault", null);
	if (null!=sAccount && sAccount.length()>0) {
		String sValues[] = sAccount.split(";");
		if (null!=sValues && sValues.length>=2) {
			sNoSyncAccountName	= sValues[0];
			sNoSyncAccountType	= sValues[1];
		}
	}
	
	// Column 3 is the account type and column 4 the account name; a name of "-" means the category
	// has no account and is skipped.
	Cursor pCategory = App.DB.getCategoryCursor("length(accountType)>0", null);
	if (null!=pCategory) {
		for (boolean b=pCategory.moveToFirst(); b; b=pCategory.moveToNext()) {
			String sAccountType = pCategory.getString(3);
			String sAccountName = pCategory.getString(4);
			if (null!=sAccountType && null!=sAccountName && 
				!sAccountName.equalsIgnoreCase("-")) {
				// Returns true on the first category whose account differs, compared
				// case-insensitively, from the default account.
				if (null==sNoSyncAccountType || 
					!sAccountType.equalsIgnoreCase(sNoSyncAccountType) ||
					null==sNoSyncAccountName ||
					!sAccountName.equalsIgnoreCase(sNoSyncAccountName)) {
					bReturn = true;
					break;
				}
			}
		}
		pCategory.close();
	}
	return( bReturn );
}

public static ArrayList<ContactsSync.ContactGroup> getContactGroups(Context pContext) {
	ArrayList<ContactsSync.ContactGroup> pGroups = new ArrayList<ContactsSync.ContactGroup>();
	
	if (null!=pContext) {
		try {
			// Queries the legacy contacts groups URI; only the name and _id columns are copied
			// into each group.
			Uri pUri = Uri.parse("content://contacts/groups");
			String sProjection[] = new String[] {"name", "_id", "system_id"};
			Cursor pCursor = pContext.getContentResolver().query(pUri, sProjection, null, null, null);
			if (null!=pCursor) {
				for (boolean b=pCursor.moveToFirst(); b; b=pCursor.moveToNext()) {
					ContactsSync.ContactGroup pGroup = new ContactsSync.ContactGroup();
					pGroup.m_sName 	= pCursor.getString(0);
					pGroup.m_lID	= pCursor.getLong(1);
					pGroups.add(pGroup);
				}
				pCursor.close();
			}
		} catch (Exception e) {
			Log.e("ContactsSync16", "getContactGroups()", e);
		}
	}
	
	// An empty list becomes null, so callers get null both when no groups exist and when the query
	// fails.
	if (0==pGroups.size()) {
		pGroups = null;
	}
	return( pGroups );
}

public static boolean canSetAggregationMode() {
	boolean bReturn = true;

	if (App.isMyTouch4G()) {
		bReturn = false;
	}
	return( bReturn );
}

/**
 * Removes each <HTCDATA>...</HTCDATA> block, matched case-insensitively. For example
 * "a<htcdata>x</htcdata>b" becomes "ab". A start tag with no closing tag after it ends the loop,
 * and that unclosed block stays in the result.
 */
public static String removeHTCTag(String sSource) {
	String sReturn = sSource;
	
	if (null!=sSource && sSource.length()>0) {
		int nStart = 0;
		int nEnd = 0;
		nStart = sReturn.toUpperCase().indexOf("<HTCDATA>");
		while (nStart>=0) {
			nEnd = sReturn.toUpperCase().indexOf("</HTCDATA>", nStart);
			if (nEnd>=0) {
				sReturn = sReturn.substring(0, nStart) + sReturn.substring(nEnd + "</HTCDATA>".length());
			} else {
				return( sReturn );
			}
			// Searches again from the start, because the removal shifted the remaining text.
			nStart = sReturn.toUpperCase().indexOf("<HTCDATA>");
		}
	}
	
	return( sReturn );
}

public static String getDefaultCategory() {
	boolean bDefaultSet = false;
	String sCategory = null;

	String sNoSyncAccountType = null;
	String sNoSyncAccountName = null;
	String sAccount = App.DB.getPrefStr("accountContactDefault", null);
	if (null!=sAccount && sAccount.length()>0) {
		String sValues[] = sAccount.split(";");
		if (null!=sValues && sValues.length>=2) {
			sNoSyncAccountName	= sValues[0];
			sNoSyncAccountType	= sValues[1];
		}
	}
	
	// The category with special code 100 counts as the default only if its account name or type is
	// something other than "-".
	Cursor pCategoryCursor = App.DB.getCategoryBySpecialCode(100);
	if (null!=pCategoryCursor) {
		if (pCategoryCursor.moveToFirst()) {
			String sAccountName	= pCategoryCursor.getString(4);
			String sAccountType = pCategoryCursor.getString(3);
			if (null!=sAccountName && sAccountName.equals("-") && null!=sAccountType && sAccountType.equals("-")) {
				bDefaultSet = false;
			} else {
				bDefaultSet = true;
			}
		}
		pCategoryCursor.close();
	}
	
	// If not set by specialCode then look for a category with this account
	if (!bDefaultSet && null!=sNoSyncAccountName && null!=sNoSyncAccountType) {
        // Fallback scan: column 1 holds the category name and column 5 its special code. The first
        // matching row wins and the loop stops there.
        pCategoryCursor = App.DB.getCategoryCursor(0, null, true);
		if (null!=pCategoryCursor) {
			for (boolean b=pCategoryCursor.moveToFirst(); b; b=pCategoryCursor.moveToNext()) {
				String sTempCategory = pCategoryCursor.getString(1);
				String sAccountName  = pCategoryCursor.getString(4);
				String sAccountType  = pCategoryCursor.getString(3);
				int nSpecialCode = pCategoryCursor.getInt(5);
				if (null!=sAccountName) {
					// Accepts a row whose account name and type equal the stored default account,
					// or whose account name is empty. The special-code-100 row is excluded here.
					if ((sNoSyncAccountName.equals(sAccountName) || sAccountName.length()==0) &&
						null!=sAccountType &&
						(sNoSyncAccountType.equals(sAccountType) || sAccountName.length()==0) &&
						nSpecialCode!=100) {
						sCategory = sTempCategory;
						break;
					}
				}
			}
			pCategoryCursor.close();
		}
		
	}

	Log.d("ContactsSync16", "getDefaultCategory() returning " + sCategory);
	return( sCategory );
}

/**
 * Go through the ContentValues and remove any null or blank fields
 * 
 * @param pValues ContentValues to remove blank fields from.
 */
protected void removeBlankValues(ContentValues pValues) {
	// Keys are collected first and removed after the loop, so the map is not changed while it is
	// being iterated.
	ArrayList<String> sributesToRemove = new ArrayList<String>();
	
	Set<Map.Entry<String, Object>> pSet = null;
	Iterator<Map.Entry<String, Object>> pIterator = null;
	pSet = pValues.valueSet();
	if (null!=pSet) {
		pIterator = pSet.iterator();
	}
	if (null!=pIterator) {
		while (pIterator.hasNext()) {
			Map.Entry<String, Object> pEntry = pIterator.next();
			if (null!=pEntry) {
				Object pData = pEntry.getValue();
				if (null==pData) {
					sributesToRemove.add(pEntry.getKey());
				} else if (pData instanceof String) {
					String sData = (String)pData;
					if (sData.length()==0) {
						sributesToRemove.add(pEntry.getKey());
					}
				}
			}
		}
	}
	
	int nCount = sributesToRemove.size();
	for (int x=0; x<nCount; x++) {
		pValues.remove(sributesToRemove.get(x));
	}
}

@Override
public void pauseSync(long lMilliSeconds) {
	// A later call made before checkPause runs overwrites the earlier delay.
	if (m_bSyncing) {
		m_lPauseTime = lMilliSeconds;
	}
}

/**
 * If pauseSync() was called, this ends any open database transactions, sleeps for the
 * requested time and then begins the transactions again.
 */
protected void checkPause() {
	try {
		if (m_lPauseTime>0) {
			Log.d("ContactsSync16", "Pausing");
			ArrayList<String> sTransactions = null;
			int nTransactionCount = 0;
			if (App.DB.inTransaction()) {
				App.DB.logTransactionInfos();
			}
			sTransactions = new ArrayList<String>();
			// Ends every open transaction, recording each one's info in the order it was ended so
			// it can be begun again after the sleep.
			while (App.DB.inTransaction()) {
				sTransactions.add(App.DB.getTransactionInfo());
				nTransactionCount++;
				App.DB.endTransaction();
				Log.d("ContactsSync16", "Ending transaction");
			}
			Thread.sleep(m_lPauseTime);
			// Cleared before the transactions are reopened, so the next checkPause does not pause
			// again.
			m_lPauseTime = 0;
			// Reopens as many transactions as were ended, taking the recorded infos from the front
			// of the list, so they are begun in the same order they were ended.
			while (nTransactionCount>0) {
				App.DB.beginTransaction(sTransactions.get(0));
				nTransactionCount--;
	        	sTransactions.remove(0);
			}
			Log.d("ContactsSync16", "Unpausing");
		}
	} catch (InterruptedException e) {
		Log.e("ContactsSync16", "checkPause()", e);
	}
}

/**
 * Return true if at least one contact category exists whose account type is not "-".
 * 
 * @return true if at least one such category exists.
 */
public static boolean IsAnyCategorySyncable() {
	boolean bReturn = false;
	// The filter also requires isContact=1 and counts a null account type as syncable. Only the
	// row count is used, not the ordering.
	Cursor pCursor = App.DB.getCategoryCursor(
			1, 
			"(accountType IS NULL OR accountType!=?) AND isContact=?", 
			new String[] {"-", "1"}, 
			"specialCode DESC, clxcategory COLLATE NOCASE",
			false,
			true);
	if (null!=pCursor) {
		if (pCursor.getCount()>0) {
			bReturn = true;
		}
		pCursor.close();
	}
	return( bReturn );
}

public static ContactsSync.ClxAccount[] getAccounts(Context pContext) {
	ContactsSync.ClxAccount[] pAccounts = null;
	return( pAccounts );
}

public static long getDJOIdFromDataID(Context context, long lDataID) {
	long lPeopleId = 0;
	return( lPeopleId );
}

private String lookupGroupName(long lGroupId) {
	return( null );
}

public static ContactsSync.CallInfo getLastCallInfo(Context pContext, String sNumber) {
	ContactsSync.CallInfo pResult = new ContactsSync.CallInfo();
	// If no call is found or the query throws, the defaults -1 seconds and time 0 are returned,
	// with Number still set to the input.
	int nDuration = -1;
	long lTime = 0;
	
	String sProjection[] = {"number", "date", "duration"};
	try {
		// We need to look through the number and only use the number characters
		int nX = 0;
		// A null sNumber throws here, and the catch below turns that into the default result.
		// Non-digits are dropped, so "(555) 123" is searched as "555123".
		int nLength = sNumber.length();
		String sNumbersOnly = "";
		for (nX=0; nX<nLength; nX++) {
			if (sNumber.charAt(nX)>='0' && sNumber.charAt(nX)<='9') {
				sNumbersOnly += sNumber.charAt(nX);
			}
		}
		String sArgs[] = {sNumbersOnly};
		// Matching is exact on the stored number column, and "date DESC" puts the newest call
		// first, so only that row is read.
		Cursor pCursor = pContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, sProjection, "number=?", sArgs, "date DESC");
		if (null!=pCursor) {
			if (pCursor.moveToFirst()) {
				nDuration 	= pCursor.getInt(2);
				lTime 		= pCursor.getLong(1);
			}
			pCursor.close();
		}
		Log.d("ContactsSync16", "getLastCallInfo(" + sNumber + ") " + nDuration + " seconds");
	} catch (Exception e) {
		Log.e("ContactsSync16", "getLastCallInfo(" + sNumber + ")", e);
	}
	
	pResult.Number				= sNumber;
	pResult.DurationSeconds		= nDuration;
	pResult.Time				= lTime;
	
	return( pResult );
}

@Override
public void setSyncResultNoCategoriesSyncable(boolean bSet) { SYNCRESULT_NO_CATEGORIES_SYNCABLE = bSet; }
@Override
public boolean getSyncResultNoCategoriesSyncable() { return( SYNCRESULT_NO_CATEGORIES_SYNCABLE ); }
@Override
public void setSyncResult(boolean bSet) { SYNCRESULT_RESULT = bSet; }
@Override
public boolean getSyncResult() { return( SYNCRESULT_RESULT ); }

@Override
public void setSyncResultPurged(boolean bSet) {
	SYNCRESULT_PURGED = bSet;
}

@Override
public boolean getSyncResultPurged() {
	return( SYNCRESULT_PURGED );
}

@Override
public long getAndroidCount(String sAccountName, String sAccountType) {
	return( getAndroidCount() );
}

@Override
public boolean commitAndroidChanges() {
	return( true );
}

@Override
public ArrayList<ContentValues> getAutocompleteInfo(String sMimeType) {
	return( null );
}

@SuppressWarnings("unused")
private void logAccounts() {
}

protected class OperationInfo {
    public long		ID_CL 			= 0;
    public long		ID_Android		= 0;
    public int		Index			= -1;
}

protected class PictureFile {
    public long		ID_CL 			= 0;
    public long		ID_Android		= 0;
    public String 	File			= null;
}

/**
 * Orders matches by Count alone, ascending. Matches with equal counts compare as 0 whatever their
 * IDs.
 */
protected class DuplicateMatch implements Comparable<DuplicateMatch> {
    public long		ID 		= 0;
    public int		Count 	= 0;

	@Override
	public int compareTo(DuplicateMatch pDuplicateMatch) {
		int nResult = 0;
		if (Count > pDuplicateMatch.Count) {
			nResult = 1;
		} else if (Count < pDuplicateMatch.Count) {
			nResult = -1;
		}
		return nResult;
	}
}
}
