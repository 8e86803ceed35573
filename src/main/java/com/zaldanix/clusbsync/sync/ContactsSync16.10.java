package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ContactsSync16 implements ContactsSyncInterface {
    private ContentResolver mContent = null;
    
    private Hashtable<Long, String> m_hashGroupIdToName = null;
    private Hashtable<String, Long> m_hashGroupNameToId = null;
    private Hashtable<Long, Long> m_hashAndroidIdToCLId = null;
    
    protected boolean m_bSyncing = false;   // So we know whether to pause or not.
    private long m_lPauseTime = 0;
    
    // Variables.
    private Uri CONTACT_URI = null;
    private String FIELD_ROWID = null;
    
    public boolean SYNCRESULT_RESULT;
    public boolean SYNCRESULT_PURGED;
    public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE;

    private ArrayList<String> m_arrayTimeUsed = null;
    protected void addTimeUsed(String sText, long lTime) {
    	m_arrayTimeUsed.add(sText + " (" + lTime + "ms)");
    }
    protected void logTimeUsed() {
    	Log.d("ContactsSync16", "logTimeUsed()");
    	
    	String sLog = null;
    	int nCount = m_arrayTimeUsed.size();
    	for(int i=0; i<nCount; i++) {
    		sLog = m_arrayTimeUsed.get(i);
    		Log.d("ContactsSync16", "TimeUsed: " + sLog);
    	}
    }
    
    @Override
	public long getAndroidCount() {
    	// Stays -1 when the query throws or returns no cursor.
    	long lCount = -1;

		Cursor cursorContacts = null;
        String[] cols = new String[] {FIELD_ROWID};
    
		try {
	        cursorContacts = mContent.query(CONTACT_URI, cols, null, null, null);
	        if(cursorContacts!=null) {
	        	lCount = cursorContacts.getCount();
	        	cursorContacts.close();
	        	cursorContacts = null;
	        }
	    }
	    catch(Exception ex) { Log.e("ContactsSync16","getAndroidCount()",ex); }
		
		return lCount;
	}
    
    /**
     * The account arguments are ignored; all contacts are counted.
     */
    @Override
	public long getAndroidCount(String sAccountName, String sAccountType) {
		return getAndroidCount();
	}
    
    private void buildAndroidIdToCLIdMap() {
    	m_hashAndroidIdToCLId = new Hashtable<Long,Long>();
    	
		Long lID_Android = 0L;
		Long lID_CL = 0L;
		
    	Cursor cursor = App.DB.getContactIds(0);
    	if(cursor!=null) {
    		boolean bReturn = cursor.moveToFirst();
	    	// Column 0 holds the CL id and column 1 the Android id; rows with Android id 0 are
	    	// skipped, and a repeated Android id keeps the last CL id read.
	    	for(;bReturn;bReturn=cursor.moveToNext()) {
	    		lID_CL = cursor.getLong(0);
	    		lID_Android = cursor.getLong(1);
	    		
	    		if(lID_Android!=0)
	    			m_hashAndroidIdToCLId.put(lID_Android, lID_CL);
	    	}
	    	
	    	cursor.close();
    	}
    }
		
	// Returns the group id of the new group, or 0 on failure.
	private long addGroup(String sGroupName) {
		long l = 0;
		
		l = addGroup(sGroupName, mContent);

	    if(m_hashGroupNameToId!=null) {
	        m_hashGroupNameToId.put(sGroupName, l);
	    }
	    if(m_hashGroupIdToName!=null) {
	    	m_hashGroupIdToName.put(l, sGroupName);
	    }
	    
	    if(m_hashGroupNameToContactGroup!=null) {
	    	ContactsSync.ContactGroup g = new ContactsSync.ContactGroup();
	    	// The key gets an extra "--" appended and is upper-cased.
	    	String sKey = ((sGroupName + "--").toUpperCase());
	    	g.m_sName = sGroupName;
	    	g.m_lID = l;
	    	m_hashGroupNameToContactGroup.put(sKey, g);
	    }
		
		return l;
	}
	
	/**
	 * Returns 0 when the insert or its uri gives no id.
	 */
	public static long addGroup(String sGroupName, ContentResolver cr) {
		long l = 0;

		ContentValues cv = new ContentValues();
        Uri BASE_URI = Uri.parse("content://contacts/groups");
		String[] from = new String[] {"name", "_id", "system_id"};
		
		cv.clear();
		cv.put(from[0], sGroupName);
		
		// The returned uri ends with the new group id.
		Uri returnUri = cr.insert(BASE_URI, cv);
		if(returnUri!=null) {
			String sId = returnUri.getLastPathSegment();
			if(sId!=null) {
				// A last segment that isn't a number throws NumberFormatException out of this
				// method.
				l = Long.parseLong(sId);
				
	            Log.d("ContactsSync16", "addGroup(" + sGroupName + ") id = " + l);
			} else {
	            Log.d("ContactsSync16", "addGroup(" + sGroupName + ") failed! (2)");
			}
		} else {
            Log.d("ContactsSync16", "addGroup(" + sGroupName + ") failed!");
		}
		
		return l;
	}
	
	private String lookupGroupName(long lGroup) {
		return null;
	}
	
    @Override
    public ArrayList<ContentValues> getAutocompleteInfo(String sClxJoin) { return null; }
    
    protected String trim(String s) {
    	// Null input is returned as null.
    	String sReturn = s;
    	if(s!=null)
    		sReturn = s.trim();
    	
    	return sReturn;
    }
    
    // Account types that support the date field.
    public static boolean isDateFieldSupported(String sAccountType) {
    	// sAccountType must not be null; the match ignores case.
    	if(	sAccountType.equalsIgnoreCase("com.google") ||
    		sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter") ||
    		sAccountType.equalsIgnoreCase("com.htc.android.pcsc"))
    		return true;
    	
    	return false;
    }
    
    protected String stripSalutation(String sText, String sSalutation) {
    	if(sText!=null && sSalutation!=null && sText.length()>0 && sSalutation.length()>0) {
    		// Every occurrence of the salutation is removed, then one leading and one trailing
    		// comma or period. Example: "Dr., John" with "Dr" gives "John". No trim follows the
    		// trailing cut.
    		String sReturn = sText.replace(sSalutation, "");
    		sReturn = sReturn.trim();
    		if(sReturn.startsWith(",") || sReturn.startsWith(".")) {
    			sReturn = sReturn.substring(1);
    			sReturn = sReturn.trim();
    		}
    		if(sReturn.endsWith(",") || sReturn.endsWith(".")) {
    			sReturn = sReturn.substring(0, sReturn.length()-1);
    		}
    		
    		return sReturn;
    	}
    	
   		return sText;
    }
    
    // Groups are supported above SDK 4 when syncing groups to categories is enabled.
    protected boolean isGroupSupported() {
    	// SDK 4 and lower never support groups, whatever the setting.
    	if(m_bSyncGroupToCategory==false) return false;
    	if(App.GetSdkVersion()<=4) return false;
    	
    	return true;
    }
    
    /*
     * Returns true if any category is set to an account other than the default contact account.
     */
    protected boolean isAnyCategoryAccountSet() {
    	String sAccountContactDefault = App.DB.getPrefStr("accountContactDefault", null);
        String sDefaultAccountName = null;
        String sDefaultAccountType = null;
        String[] arrayFields = null;
        
        if(sAccountContactDefault!=null && sAccountContactDefault.length()>0) {
        	// Format is really "name; type"
        	arrayFields = sAccountContactDefault.split(";");
        	if(arrayFields!=null && arrayFields.length>=2) {
        		sDefaultAccountName = arrayFields[0];
        		sDefaultAccountType = arrayFields[1];
        	}
        }

        boolean bReturn = false;
    	String sName = null;
    	String sType = null;
    	
    	// Loop thru the list.
    	Cursor cursor = App.DB.getCategoryCursor("length(accountType)>0", null);
    	if(cursor!=null) {
    		boolean bFound = cursor.moveToFirst();
	    	while(bFound) {
		    	sType = cursor.getString(3);
		    	sName = cursor.getString(4);
		    	
		    	if(sType!=null && sName!=null) {
		    		// An account name of "-" means no account and is never counted.
		    		if(sName.equalsIgnoreCase("-")==false) {
				    	// An account other than the default is set.
				    	if(!(sType.equalsIgnoreCase(sDefaultAccountType) && sName.equalsIgnoreCase(sDefaultAccountName))) {
				    		bReturn = true;
				    		break;
				    	}
		    		}
		    	}
		    	
		    	bFound = cursor.moveToNext();
	    	}
	    	
	    	cursor.close();
    	}
    	
    	return bReturn;
    }
    
    public static ArrayList<ContactsSync.ContactGroup> getContactGroups(Context context) {
    	ArrayList<ContactsSync.ContactGroup> arrayGroups = new ArrayList<ContactsSync.ContactGroup>();
    	
    	if(context!=null) {
    		try {
    			Cursor cursor = context.getContentResolver().query(Uri.parse("content://contacts/groups"), new String[] {"name", "_id", "system_id"}, null, null, null);
    			if(cursor!=null) {
    				boolean bFound = cursor.moveToFirst();
    				for(;bFound;bFound=cursor.moveToNext()) {
    					ContactsSync.ContactGroup g = new ContactsSync.ContactGroup();
    					g.m_sName = cursor.getString(0);
    					g.m_lID = cursor.getLong(1);
    					arrayGroups.add(g);
    				}
    				
    				cursor.close();
    			}
    		} catch(Exception ex) { Log.e("ContactsSync16","getContactGroups()",ex); }
    	}
    	
    	// Returns null, not an empty list, when there are no groups or no context.
    	if(arrayGroups.size()==0)
    		return null;
    	
    	return arrayGroups;
    }
    
    private void logAccounts() {
    }
    
    protected void checkPause() {
		try {
			if(m_lPauseTime>0) {
		    	Log.d("ContactsSync16", "Pausing");

		    	if(App.DB.inTransaction()) {
		    		App.DB.logTransactionInfos();
		    	}
		    	
		    	// Each open transaction is ended and its info recorded, so the pause holds no
		    	// database transaction; afterwards exactly as many are begun again, each from its
		    	// recorded info.
		    	int nTransactionLevel = 0;
		    	ArrayList<String> a = new ArrayList<String>();
		    	while(App.DB.inTransaction()) {
		    		a.add(App.DB.getTransactionInfo());
		    		
		    		nTransactionLevel++;
		    		
		    		App.DB.endTransaction();
		    		
		    		Log.d("ContactsSync16", "Ending transaction");
		    	}
		    	
				// Reset only after the sleep, so one pauseSync request pauses once; a later
				// request sets a new time.
				Thread.sleep(m_lPauseTime);
				m_lPauseTime = 0;
				
				int i = 0;
				while(nTransactionLevel>0) {
					App.DB.beginTransaction(a.get(i));
					
					nTransactionLevel--;
					i++;
				}
		    	Log.d("ContactsSync16", "Unpausing");
			}
			
		} catch (InterruptedException e) {
			Log.e("ContactsSync16","checkPause()", e);
		}
	}
    
    @Override
	public void pauseSync(long lTime) {
		// A pause request outside a sync is dropped rather than kept for the next sync.
		if(m_bSyncing) {
			m_lPauseTime = lTime;
		}
	}
	
    public static boolean IsAnyCategorySyncable() {
		boolean bReturn = false;
		
		// A null accountType still counts; only "-" excludes a category.
		Cursor cursor = App.DB.getCategoryCursor(1, "(accountType IS NULL OR accountType!=?) AND isContact=?", new String[] {"-", "1"}, "specialCode DESC, clxcategory COLLATE NOCASE", false, true);
		if(cursor!=null) {
			if(cursor.getCount()>0) bReturn=true;
			
			cursor.close();
			cursor = null;
		}
		
		return bReturn;
	}
    
    public static ContactsSync.ClxAccount[] getAccounts(Context context) {
    	ContactsSync.ClxAccount[] arrayAccounts = null;
    	
		return arrayAccounts;
    }
    
    public static ContactsSync.CallInfo getLastCallInfo(Context context, String sNumber) {
    	ContactsSync.CallInfo info = new ContactsSync.CallInfo();
    	
    	// These defaults (-1 seconds, time 0) are returned when no call matches or the query
    	// throws.
    	int nSeconds = -1;
    	long lDate = 0;  // ms since 1970.
    	try {
	        String[] callColumnFields = new String[] { "number", "date", "duration"};
	        
	        // Keep only the digits of the number.
	        String sStrippedNumber = "";
	        int nLength = sNumber.length();
	        for(int i=0; i<nLength; i++) {
	        	if(sNumber.charAt(i)>=0x30 && sNumber.charAt(i)<=0x39)
	        		sStrippedNumber+=sNumber.charAt(i);
	        }
	        
	        String[] callWhereFields = new String[] { sStrippedNumber };
	        String callWhere = "number=?";
	        Cursor cursorCallLog = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, callColumnFields, callWhere, callWhereFields, "date DESC");
	        if(cursorCallLog!=null) {
	        	if(cursorCallLog.moveToFirst()) { // Most recent call first.
	        		nSeconds = cursorCallLog.getInt(2);
	        		lDate = cursorCallLog.getLong(1);
	        	}
	        	
	        	cursorCallLog.close();
	        	cursorCallLog = null;
	        }
	        
	        Log.d("ContactsSync16", "getLastCallInfo(" + sNumber + ") " + nSeconds + " seconds");
	
    	} catch(Exception ex) { Log.e("ContactsSync16","getLastCallInfo(" + sNumber + ")",ex); }
    	
    	info.Number = sNumber;
    	info.DurationSeconds = nSeconds;
    	info.Time = lDate;
    	return info;
    }
    
    @Override
	public void setSyncResultNoCategoriesSyncable(boolean bSet) {
		SYNCRESULT_NO_CATEGORIES_SYNCABLE = bSet;
	}
	@Override
	public boolean getSyncResultNoCategoriesSyncable() {
		return SYNCRESULT_NO_CATEGORIES_SYNCABLE;
	}
	
    @Override
	public void setSyncResult(boolean bSet) {
		SYNCRESULT_RESULT = bSet;
	}
	@Override
	public boolean getSyncResult() {
		return SYNCRESULT_RESULT;
	}
	@Override
	public void setSyncResultPurged(boolean bSet) {
		SYNCRESULT_PURGED = bSet;
	}
	@Override
	public boolean getSyncResultPurged() {
		return SYNCRESULT_PURGED;
	}
	
	public static boolean canSetAggregationMode() {
		if(App.isMyTouch4G()) {
			return false;
		}
		
		return true;
	}
	
	public static String removeHTCTag(String s) {
		int nStart = 0;
		int nEnd = 0;
		
		if(s!=null && s.length()>0) {
			// Tags are found in an upper-case copy so "<HtcData>" matches too; the copy is rebuilt
			// after every cut. Example: "a<htcdata>x</HTCDATA>b" becomes "ab".
			String sUpper = s.toUpperCase();
			nStart = sUpper.indexOf("<HTCDATA>");
			while(nStart>=0) {
				nEnd = sUpper.indexOf("</HTCDATA>", nStart);
				// An opening tag with no closing tag ends the loop, keeping whatever was already
				// stripped.
				if(nEnd<0)
					return s;  // Malformed.
				
				// Strip out the HTC data including both tags.
				s = s.substring(0, nStart) + s.substring(nEnd + "</HTCDATA>".length());
				sUpper = s.toUpperCase();
				
				nStart = sUpper.indexOf("<HTCDATA>");
			}
		}
		
		return s;
	}
	
    public static long getDJOIdFromDataID(Context context, long lDataID) {
    	return 0;    	
    }
    
	public static String getDefaultCategory() {
		String sDefault = null;
        String sAccountContactDefault = App.DB.getPrefStr("accountContactDefault", null);
        String sDefaultAccountName = null;
        String sDefaultAccountType = null;
        String[] arrayFields = null;
        boolean bFoundDefault = false;
        
        if(sAccountContactDefault!=null && sAccountContactDefault.length()>0) {
        	// Format is really "name; type"
        	arrayFields = sAccountContactDefault.split(";");
        	if(arrayFields!=null && arrayFields.length>=2) {
        		sDefaultAccountName = arrayFields[0];
        		sDefaultAccountType = arrayFields[1];
        	}
        }
        
        // If the category with the default special code has an account set, nothing is searched.
        // Otherwise look for a category matching the default account.
        Cursor cursor = App.DB.getCategoryBySpecialCode(100);
        if(cursor!=null) {
        	if(cursor.moveToFirst()) {
	        	String sAccount = cursor.getString(4);
	        	String sType = cursor.getString(3);
	        	
	            if(!(sAccount!=null && sAccount.equals("-") && sType!=null && sType.equals("-")))
	            	bFoundDefault = true;
				
        	}
        	
        	cursor.close();
        }
        
        // With no default account preference, or one with fewer than two fields, the search is
        // skipped and null is returned.
        if(!bFoundDefault && sDefaultAccountName != null && sDefaultAccountType != null) {
        	cursor = App.DB.getCategoryCursor(0, null, true);
        	if(cursor!=null) {
        		String sName = null;
        		String sCategory = null;
        		String sType = null;
        		
	        	boolean bFound = cursor.moveToFirst();
	        	while(bFound) {
	        		sCategory = cursor.getString(1);
	        		sName  = cursor.getString(4);
	        		sType = cursor.getString(3);
	        		int nSpecialCode = cursor.getInt(5);
	        		
	        		// A category with an empty account name matches whatever its type; the special
	        		// code 100 category itself is never picked, and the first match in cursor
	        		// order wins.
	        		if(sName!=null && (sDefaultAccountName.equals(sName) || sName.length()==0) && sType!=null && (sDefaultAccountType.equals(sType)||sName.length()==0) && nSpecialCode!=100) {
	        			sDefault = sCategory;
	        			
	        			break;  // Found the default account.
	        		}
	        		
	        		bFound = cursor.moveToNext();
	        	}
	        	
	        	cursor.close();
        	}
        }

        Log.d("ContactsSync16", "getDefaultCategory() returning " + sDefault);
        return sDefault;
	}
	
	/*
	 * Removes the keys whose values are null or empty strings.
	 */
	protected void removeBlankValues(ContentValues cv) {
		ArrayList<String> arrayEmptyValueKeys = new ArrayList<String>();
		Set<Map.Entry<String, Object>> set = cv.valueSet();
		Iterator<Map.Entry<String, Object>> i = null;
		Map.Entry<String, Object> me;
		Object objectValue;
		
		if(set!=null)
			i = set.iterator();
		
		// Collect the keys first.
        if(i!=null) {
		    while (i.hasNext()) {
		    	me = i.next();
				
				if(me!=null) {
					objectValue = me.getValue();

					// Only null values and empty strings are removed; other types, and strings of
					// spaces, stay.
					if(objectValue==null)
						arrayEmptyValueKeys.add(me.getKey());
					else if(objectValue instanceof String && objectValue!=null && objectValue.equals(""))
							arrayEmptyValueKeys.add(me.getKey());
				}
			}
        }
		
        // Remove afterwards, so the iteration isn't disturbed.
        String sKey = null;
        for(int k=0; k<arrayEmptyValueKeys.size(); k++) {
    		sKey = arrayEmptyValueKeys.get(k);
        	cv.remove(sKey);
        }
	}
	
    protected static class OperationInfo {
    	public long ID_CL = 0;
    	public long ID_Android = 0;
    	public int Index = -1;
    }

    private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup = null;
    private boolean m_bSyncGroupToCategory;
    
    @Override
	public boolean commitAndroidChanges() { return true; }
	
    protected static class PictureFile {
    	public long ID_CL = 0;
    	public long ID_Android = 0;
    	public String File = null;
    }
	
	/**
	 * Ordered by Count ascending, so after sorting the highest count is last; ID is ignored, so
	 * equal counts compare equal.
	 */
	protected static class DuplicateMatch implements Comparable<ContactsSync16.DuplicateMatch> {
	    public long ID = 0;
	    public int Count = 0;

		@Override
		public int compareTo(ContactsSync16.DuplicateMatch another) {
			
			if(Count<another.Count)
				return -1;
			if(Count>another.Count)
				return 1;
			
			return 0;
		}
	}
	

}
