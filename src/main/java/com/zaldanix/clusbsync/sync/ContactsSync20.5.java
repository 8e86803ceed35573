package com.zaldanix.clusbsync.sync;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Pushes one record at a time from this app's contact database into the Android contacts provider.
 * Data-row operations are queued in a batch that is shared across calls and committed once enough
 * records have been queued.
 */
public class ContactsSync20 implements ContactsSyncInterface
{
	private Context				mContext			= null;
	private ContentResolver		mContent			= null;
	private long				m_lSystemGroupContactsID	= 0;
	private boolean				m_bAddDJOGroup		= true;
	private boolean				m_bAddSystemGroup	= true;
  	private String				m_sAccountName		= null;
  	private String				m_sAccountType		= null;
  	private String				m_sDefaultAccountName = null;
  	private String				m_sDefaultAccountType = null;
	private boolean				m_bSyncPCToAndroid	= false;
	
	/**
	 * Operation list shared by every queued record and created on first use. Back-reference
	 * indexes are positions in this whole list, not in one record's slice of it.
	 */
	private ArrayList<ContentProviderOperation> 			m_arrayOps				= null;
	/**
	 * One entry per queued record. Its size, not the number of operations, decides when the batch
	 * is committed.
	 */
	private ArrayList<OperationInfo> 						m_arrayOperationInfo	= new ArrayList<OperationInfo>();
	/**
	 * Counted in records. With 50, the 50th queued record triggers a commit, whatever number of
	 * operations those records produced.
	 */
	protected int											m_iMaxBatchSize			= 50;
	/**
	 * Photos are gathered here rather than written as data rows in the batch.
	 */
	private ArrayList<PictureFile> 							m_arrayPictureFiles 	= new ArrayList<PictureFile>();
    /**
     * Every call adds an entry here before the record is even read, so a record that returns false
     * early is still listed.
     */
    private ArrayList<HashMap <String, Object>> 			m_arrayRecordsInBatch	= new ArrayList<HashMap <String, Object>>();
	private boolean											m_bSyncNotes			= true;
	private boolean											m_bSyncBirthdayAnniversary = false;

    private Uri                                             CONTACT_URI                                 = null;
    private String                                          CONTACT_URI_SELECTION						= null;
	private String[]										CONTACT_URI_ACCOUNT_PROJECTION	            = null;

    private String                                          FIELD_ROWID                                 = null;
    private String                                          FIELD_ACCOUNTNAME                           = null;
    private String                                          FIELD_ACCOUNTTYPE                           = null;
    private String                                         	FIELD_AGGREGATION_MODE                      = null;
    private String                                         	FIELD_MASTER_CONTACTID                      = null;
    private String                                         	FIELD_CUSTOM_RINGTONE                       = null;

    private String                  						MIMETYPE_NAME2              				= null;
    private String                  						MIMETYPE_PHONE2             				= null;
    private String                  						MIMETYPE_EMAIL2             				= null;
    private String                  						MIMETYPE_GROUPMEMBERSHIP2   				= null;
    private String                  						MIMETYPE_POSTALADDRESS2     				= null;
    private String                  						MIMETYPE_ORGANIZATION2      				= null;
    private String                  						MIMETYPE_NOTE2              				= null;
    private String                  						MIMETYPE_IM2                				= null;
    private String                  						MIMETYPE_WEBSITE2           				= null;
    private String                  						MIMETYPE_NICKNAME2          				= null;
    private String                  						MIMETYPE_PHOTO2          					= null;
    private String                  						MIMETYPE_EVENT								= null;

    private ClxSimpleDateFormat 							m_dtFmtEvent;
    
    protected String                      					m_sDJOGroupName;

    /**
     * A photo waiting to be written for one record. ID_Android is 0 when the raw contact is being
     * inserted in the same batch.
     */
    protected class PictureFile
    {
    	public long 	ID_CL		= 0;
    	public long 	ID_Android 	= 0;
    	public String 	File 		= null;
    }

    /**
     * Ties a queued record to its provider row. Index is the batch position where its raw contact
     * insert goes, or would go; -1 until set.
     */
    protected class OperationInfo
    {
    	public long		ID_CL 		= 0;
    	public long		ID_Android 	= 0;
    	public int	 	Index		= -1;
    }

	/**
	 * Queues the operations that make one local contact match its Android raw contact.
	 * lUsePeopleContractForID is the raw contact to update, or 0 to search for a duplicate.
	 * Returns true only when the operations were queued; permission, direction, account or read
	 * failures and any exception give false.
	 */
	@Override
    public boolean syncRecordToAndroidDB(long lRecordID, long lUsePeopleContractForID) 
    {
		if(hasPermissions() == false)
		{
			Log.d("ContactsSync20", "syncRecordToAndroidDB() failed, permissions required (READ_CONTACTS, WRITE_CONTACTS)");
			return false;
		}
					
    	Cursor 							c 				= null;
        HashMap <String, Object>  		contactKey		= new HashMap <String, Object>();
        HashMap <String, Long>    		dataKey			= new HashMap <String, Long>();
        String                  		sWhere 			= FIELD_ROWID + "=?";
    	ContentProviderOperation.Builder builder 		= null;
        HashMap <String, Object> 		contactValues 	= new HashMap <String, Object>();
        ArrayList<ContentProviderOperation> arrayOps 	= null;
        boolean							bResult			= false;
        
        try
        {
        	initializeSync();

            // This flag is read after initializeSync(). Moving the check above that call would
            // read whatever value it held before.
            if(m_bSyncPCToAndroid == false)
            {
            	Log.d("ContactsSync20", "syncRecordToAndroidDB() Sync not allowed in this direction");
            	return false;
            }

           	if(m_arrayOps == null)
           		m_arrayOps = new ArrayList<ContentProviderOperation>();
           	arrayOps = m_arrayOps;

            contactValues.put("lAutoid", lRecordID);
            contactValues.put("lRawContactID", lUsePeopleContractForID);
            m_arrayRecordsInBatch.add(contactValues);
            
            long lStartTime = System.currentTimeMillis();
            c = App.DB.getContact(lRecordID);
            // A null cursor returns false without closing anything, but the record stays in
            // m_arrayRecordsInBatch.
            if(c == null)
	        	return false;
            
            // Index of the raw contact insert, used as back reference for new data rows
            int iBackIndex = arrayOps.size();
            // An empty cursor skips all work and the method returns false.
            if(c.moveToFirst())
            {
                long lReadTime 			= System.currentTimeMillis() - lStartTime;
            	long lWriteStartTime 	= System.currentTimeMillis();
            	Log.startTimer();

            	long lSearchID = 0;
            	// A caller-supplied raw contact id wins. Only when it is 0 is the first duplicate
            	// found in Android used.
            	if(lUsePeopleContractForID == 0)
            	{
	            	long[] lTempID = findDuplicatesInAndroid(c);
	            	if(lTempID != null && lTempID.length > 0)
	            		lSearchID = lTempID[0];
            	}
            	else
            	{
            		lSearchID = lUsePeopleContractForID;
            	}

            	long 	lAndroidID 			= 0;
            	long 	lFindDupesTime 		= 0;
            	long 	lGetOldFieldsTime 	= 0;
            	String 	sAccountExtra 		= "";
            	if(lSearchID != 0)
            	{
            		lAndroidID = lSearchID;
                    String[]    sSearchArgs	= {Long.toString(lSearchID)};
            		// Read positions below depend on the projection order: 1 is the deleted flag,
            		// 3 the account type, 4 the account name, 5 an optional extra.
            		Cursor      cRaw		= mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, sSearchArgs, null);
            		
            		// The given id may no longer exist in the provider. In that case it falls back
            		// to a duplicate search, and if nothing is found the contact is inserted
            		// fresh.
            		if(cRaw == null || cRaw.getCount() == 0)
            		{
            			if(cRaw != null)
            			{
            				cRaw.close();
            				cRaw = null;
            			}
                		long[] lTempID = findDuplicatesInAndroid(c);
                		if(lTempID != null && lTempID.length > 0)
                		{
                			lAndroidID = lTempID[0];
                			sSearchArgs[0] = Long.toString(lAndroidID);
    	            		cRaw = mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, sSearchArgs, null);
                		}                		
            		}
            		
            		lFindDupesTime = Log.endTimer();
            		Log.startTimer();
            		if(cRaw != null && cRaw.getCount() > 0)
            		{                		
	            		cRaw.moveToFirst();
	            		boolean bDeleted 	= (cRaw.getLong(1) == 1);
	            		m_sAccountType		= cRaw.getString(3);
	            		m_sAccountName 		= cRaw.getString(4);
	            		// The extra column is only read when the projection has it, and it is only
	            		// used in the log line.
	            		if(CONTACT_URI_ACCOUNT_PROJECTION.length > 5)
	            			sAccountExtra 	= cRaw.getString(5);
	            		// A raw contact flagged deleted is treated as absent, so a new one is
	            		// inserted. Its account, read just above, is still kept.
	            		if(bDeleted)
	            			lAndroidID = 0;
            		}
            		else
            		{
            			lAndroidID = 0;
            		}
            		if(cRaw != null)
            			cRaw.close();
            		lGetOldFieldsTime = Log.endTimer();
            	}
            	else
            	{
            		// Contact was removed from Android, set account to local device account
	            	m_sAccountName		= m_sDefaultAccountName;
	            	m_sAccountType		= m_sDefaultAccountType;
            	}

	            // Make sure the contact has an account but some devices don't allow this
            	boolean bAccountOptional = App.isNookHD() || App.isESI() || App.isBlackPhone();
	            // This runs before getAccount() on the insert path, so it tests the account of the
	            // found raw contact or the default account. On the listed devices a contact with
	            // no account is allowed through.
	            if(bAccountOptional == false && (m_sAccountType == null || m_sAccountType.length() == 0))
	            {
	            	c.close();
	            	c = null;
	        		Log.d("ContactsSync20", "syncRecordToAndroidDB() - Skipping, no account name/type set");
	            	return false;
	            }
        		
	            Log.startTimer();
                // Column 130 holds the record's own ringtone id. 0 means none, and then a ringtone
                // tied to the record's categories (column 127) is used instead.
                String sRingtone = null;
                if(App.isRingtoneSupported())
                {
		        	long lRingtoneID = c.getLong(130);
		        	if(lRingtoneID == 0)
		        		lRingtoneID = App.DB.getRingtoneForCategories(c.getString(127));
	                if(lRingtoneID > 0)
	                {
	                	sRingtone = App.DB.getRingtoneAndroidId(lRingtoneID);
	                	Log.d("ContactsSync20", "Ringtone: " + sRingtone);
	                }
                }
                long lRingtoneTime = Log.endTimer();
                Log.startTimer();

                // Clean up
	        	if(lAndroidID != 0)
	        	{
	            	// Group memberships are deleted immediately, not through the batch. That is
	            	// why every membership below is inserted rather than matched.
	            	if(isGroupSupported())
	            	{
		    	    	String strSqlClause = "raw_contact_id=? AND mimetype=?";
		    	    	mContent.delete(ContactsContract.Data.CONTENT_URI, strSqlClause, new String[] {Long.toString(lAndroidID), MIMETYPE_GROUPMEMBERSHIP2});
	            	}

		           	// The closing parenthesis is added at the query. Each optional mimetype must
		           	// append one " OR mimetype=?" together with exactly one argument, or the
		           	// placeholder count stops matching the arguments. The base clause has 9
		           	// placeholders (the id plus 8 mimetypes), matching the 9 base arguments.
		           	String	sWhere2	= "raw_contact_id=? AND (mimetype=? OR mimetype=? OR mimetype=? OR "
		           					+ "mimetype=? OR mimetype=? OR mimetype=? OR "
		           					+ "mimetype=? OR mimetype=?";

		        	ArrayList<String>	arrayArgs 	= new ArrayList<String>();
		        	arrayArgs.add(Long.toString(lAndroidID));
					arrayArgs.add(MIMETYPE_PHONE2);
					arrayArgs.add(MIMETYPE_NAME2);
					arrayArgs.add(MIMETYPE_ORGANIZATION2);

					if(m_bSyncNotes)
					{
						sWhere2 += " OR mimetype=?";
						arrayArgs.add(MIMETYPE_NOTE2);
					}

					if(isGroupSupported())
					{
						sWhere2 += " OR mimetype=?";
						arrayArgs.add(MIMETYPE_GROUPMEMBERSHIP2);
					}

					if(m_bSyncBirthdayAnniversary)
					{
						sWhere2 += " OR mimetype=?";
						arrayArgs.add(MIMETYPE_EVENT);
					}

					arrayArgs.add(MIMETYPE_EMAIL2);
					arrayArgs.add(MIMETYPE_POSTALADDRESS2);
					arrayArgs.add(MIMETYPE_IM2);
					arrayArgs.add(MIMETYPE_WEBSITE2);
					arrayArgs.add(MIMETYPE_NICKNAME2);

					// Photo rows are collected only for this app's own account. No step below
					// matches them, so the final loop deletes them, and the picture list carries
					// the photo instead.
					if(m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
					{
						sWhere2 += " OR mimetype=?";
						arrayArgs.add(MIMETYPE_PHOTO2);
					}

		            String[]    sSearchArgs		= (String[])arrayArgs.toArray(new String[arrayArgs.size()]);
		            // Existing data rows keyed by mimetype and value, so matching rows are updated instead of re-added
		            Cursor      cExisting		= mContent.query(ContactsContract.Data.CONTENT_URI, 
		            													new String[] { "_id", "mimetype", "data1", "data2", "data3", "data4" }, 
		            													sWhere2 + ")", sSearchArgs, null);
		            if(cExisting != null)
		            {
						// Each existing row is keyed as lowercase "mimetype<TAB>value". The value
						// is the same field the matching step below builds its key from, e.g.
						// "…\t555-1234" for a phone. If two rows share a key, only the last row's
						// id is kept.
						for(boolean bValid = cExisting.moveToFirst(); bValid; bValid = cExisting.moveToNext()) 
						{
							String sMimeType = cExisting.getString(1);							
							if(sMimeType != null)
							{
								// A null field turns into the text "null" in the key. The lookup
								// keys below do the same, so null still matches null.
								if(sMimeType.equalsIgnoreCase(MIMETYPE_EMAIL2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_NAME2))
									sMimeType += "\t" + cExisting.getString(3) + "\t" + cExisting.getString(4);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_ORGANIZATION2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_NOTE2))
								{
									String 	sNote = cExisting.getString(2);
									// Notes are compared on their first 100 characters only. A
									// 250-character note matches any stored note that has the same
									// first 100.
									if(sNote != null && sNote.length() > 100)
										sNote = sNote.substring(0, 100);
									sMimeType += "\t" + sNote;
								}
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_PHONE2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2))
									sMimeType += "\t" + cExisting.getString(5);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_IM2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_WEBSITE2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_NICKNAME2))
									sMimeType += "\t" + cExisting.getString(2);
								else if(sMimeType.equalsIgnoreCase(MIMETYPE_EVENT))
									sMimeType += "\t" + cExisting.getString(2);
							}					
							// The stored id marks the row as still unmatched. The steps below
							// overwrite it with 0 once they reuse the row.
							dataKey.put(sMimeType.toLowerCase(), cExisting.getLong(0));
						}
				        cExisting.close();
		            }
	        	}

	        	long lDeleteOldRowsTime = Log.endTimer();
	        	Log.startTimer();

	        	boolean bAdded = false;
                if(lAndroidID != 0)
                {
                    if(App.isRingtoneSupported())
                    {
                        // For an existing contact the ringtone is written at once on the aggregate
                        // contact, not in the batch. A null sRingtone clears it.
                        String 	sRawContactSelectionClause 	= FIELD_ROWID + "=?";
                        String[]    sSearchArgs2				= {Long.toString(lAndroidID)};
                        String[] PROJECTION = { FIELD_MASTER_CONTACTID };

                        Cursor rawContactCursor = mContent.query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION, sRawContactSelectionClause, sSearchArgs2,   null);
                        long lContactID = 0;
                        if(rawContactCursor != null)
                        {
                            if(rawContactCursor.moveToFirst())
                            	lContactID = rawContactCursor.getLong(0);
                            rawContactCursor.close();
                        }

                        if(lContactID > 0)
                        {
                            String sContactSelectionClause = FIELD_ROWID + "=?";
                            String[] sContactArgs = {Long.toString(lContactID)};
                            ContentValues values = new ContentValues();
                            values.put(FIELD_CUSTOM_RINGTONE, sRingtone);
                            mContent.update(ContactsContract.Contacts.CONTENT_URI, values, sContactSelectionClause, sContactArgs);

                            if(sRingtone != null && sRingtone.length() > 0)
                            {
                                Log.d("ContactsSync20", "Setting ringtone (ContactID=" + lContactID + "): " + sRingtone);
                            }
                        }
                        else
                        {
                            if(sRingtone != null && sRingtone.length() > 0)
                            {
                                Log.d("ContactsSync20", "Unable to find contact for ringtone");
                            }
                        }
                    }
                }
                else
            	{
                	// The account is resolved from the record's column 1 before the insert, and it
                	// falls back to the default account if either part is still null.
                	getAccount(c.getString(1));
	            	if(m_sAccountType == null || m_sAccountName == null)
	            	{
	            		m_sAccountName = m_sDefaultAccountName;
	            		m_sAccountType = m_sDefaultAccountType;
	            	}

            		// Need to have a raw contact first or the contact is not inserted at all in the db
            		builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
            		// The raw contact insert must sit at iBackIndex. Every new data row in this
            		// record refers back to that position for its raw_contact_id.
            		if(	m_sAccountName != null && 
            			m_sAccountType != null && 
            			(	m_sAccountName.length() > 0 && 
            				m_sAccountType.length() > 0))
            		{
            			builder.withValue(FIELD_ACCOUNTTYPE, m_sAccountType);
            			builder.withValue(FIELD_ACCOUNTNAME, m_sAccountName);
            		}
            		if(sRingtone != null && sRingtone.length() > 0 && App.isRingtoneSupported())
            		{
            			builder.withValue(FIELD_CUSTOM_RINGTONE, sRingtone);
            		}

                	// Aggregation is disabled on the new raw contact when the device allows it.
                	if(canSetAggregationMode())
                		builder.withValue(FIELD_AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);

                	arrayOps.add(builder.build());
                	bAdded = true;
            	}

            	long lAddAccountTime = Log.endTimer();
                Log.startTimer();

                // Name
    			String 	sName				= c.getString(2);
    			String 	sPrefix				= c.getString(50);
    			String 	sFileAs				= c.getString(102);
    			String 	sFirstName			= c.getString(13);
    			String 	sLastName			= c.getString(15);
    			String	sDisplayName		= stripSalutation(sName, sPrefix);

                // Display name falls back from the salutation-stripped name to file-as, then last
                // name, then first name.
                if(sDisplayName == null || sDisplayName.length() == 0)	sDisplayName = sFileAs;
                if(sDisplayName == null || sDisplayName.length() == 0)	sDisplayName = sLastName;
                if(sDisplayName == null || sDisplayName.length() == 0)	sDisplayName = sFirstName;

                // With file-as, first and last all empty, no name row is written, even if the full
                // name field has text.
                if(	(sFileAs == null || sFileAs.length() == 0) &&
                	(sFirstName == null || sFirstName.length() == 0) &&
                	(sLastName == null || sLastName.length() == 0))
                	sDisplayName = null;

                // Check and see if the first name starts with the prefix
                if(sPrefix != null && sPrefix.length() > 0 && sFirstName != null && sFirstName.length() > 0)
                {
                	// Compared case-insensitively. With prefix "Dr" and first name "Dr. John", the
                	// first name becomes "John".
                	if(sFirstName.toUpperCase().startsWith(sPrefix.toUpperCase()))
                	{
                		Log.d("ContactsSync20", "Stripping duplicate prefix off first name");
                		sFirstName = sFirstName.substring(sPrefix.length()).trim();
                		if(sFirstName.startsWith("."))
                			sFirstName = sFirstName.substring(1).trim();
                	}
                }

            	if(sDisplayName != null && sDisplayName.length() > 0)
            	{
		            if(lAndroidID > 0)
		            {
	            		// The key uses the first name after prefix stripping. An existing name row
	            		// whose first name still has the prefix will not match, and it is deleted
	            		// at the end.
	            		String 	sLookupKey		= (MIMETYPE_NAME2 + "\t" + sFirstName + "\t" + sLastName).toLowerCase();
	            		Long	lLookupValue	= dataKey.get(sLookupKey);
	            		if(lLookupValue == null)
		                {
		                    // We didn't find an existing data row, so add one
		                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		                }
			            else
			            {
			            	String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
		                    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
							// The id in the URI and the row-id selection both point at the same
							// single data row.
							builder.withSelection(sWhere, sDataSelectionArgs);
							dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
		                }
		            	builder.withValue("raw_contact_id", lAndroidID);
		            }
		            else
		            {
		            	builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		            	builder.withValueBackReference("raw_contact_id", iBackIndex);
		            }

		            builder.withValue("mimetype", 	MIMETYPE_NAME2);
		            builder.withValue("data1", 		sDisplayName);
		            builder.withValue("data2", 		sFirstName);
		            builder.withValue("data5", 		c.getString(16));
		            builder.withValue("data3", 		sLastName);
		            builder.withValue("data4", 		sPrefix);
		            builder.withValue("data6", 		c.getString(52));
		            arrayOps.add(builder.build());
            	}

            	long lNameTime = Log.endTimer();
                Log.startTimer();

	            // Organization
            	String 	sCompanyTitle 		= c.getString(78);
            	String 	sCompanyName 		= c.getString(77);
            	String 	sCompanyDepartment	= c.getString(138);

        		if(	(sCompanyTitle != null && sCompanyTitle.length() > 0) || 
        			(sCompanyName != null && sCompanyName.length() > 0) || 
        			(sCompanyDepartment != null && sCompanyDepartment.length() > 0))
                {
        			if(lAndroidID > 0)
        			{
	            		// Organization rows are matched on company name only, so a changed title
	            		// or department updates the same row.
	            		String 	sLookupKey		= (MIMETYPE_ORGANIZATION2 + "\t" + sCompanyName).toLowerCase();
	            		Long	lLookupValue	= dataKey.get(sLookupKey);
	            		if(lLookupValue == null)
		                {
		                    // We didn't find an existing data row, so add one
		                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		                }
			            else
			            {
			            	String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
		                    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
							builder.withSelection(sWhere, sDataSelectionArgs);
							dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
		                }
		            	builder.withValue("raw_contact_id", lAndroidID);
        			}
        			else
        			{
        				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        				builder.withValueBackReference("raw_contact_id", iBackIndex);
        			}

		            // An empty title becomes a single space, so data4 is never empty or null.
		            if(sCompanyTitle == null || sCompanyTitle.equals("")) sCompanyTitle = " ";
		            builder.withValue("mimetype", MIMETYPE_ORGANIZATION2);
                    builder.withValue("data4", sCompanyTitle);
                    builder.withValue("data1", sCompanyName);
                    builder.withValue("data5", sCompanyDepartment);

        		   	// Type 1 is written only where useOrganizationType() allows it.
        		   	if(useOrganizationType())
						builder.withValue("data2", 1);		// Work

        		   	arrayOps.add(builder.build());
	            }

        		long lOrganizationTime = Log.endTimer();
                Log.startTimer();

                // Link back to the contact in this app
        		if(lAndroidID == 0)
        		{
            		// The link row is written only on insert and only for this app's own account.
            		// Existing contacts keep whatever link row they already have.
            		if(m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
            		{
	                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                    builder.withValueBackReference("raw_contact_id", iBackIndex);
	                    // The mimetype is built from the package name, so it differs per installed
	                    // package.
	                    builder.withValue("mimetype", "vnd.android.cursor.item/vnd." + mContext.getPackageName() + ".contact_link");
	                    builder.withValue("data1", Long.toString(lRecordID));
	                    builder.withValue("data2", mContext.getString(R.string.Contacts));
	                    builder.withValue("data3", mContext.getString(R.string.view_dejaoffice_contact));
	                    arrayOps.add(builder.build());			               
            		}
        		}

        		long lDJOLinkTime = Log.endTimer();
                Log.startTimer();

            	// Add Notes
            	if(m_bSyncNotes)
            	{
            		// Written whenever notes sync is on, even when the note is null or empty. An
            		// empty note produces a key ending in "\tnull" or "\t".
            		String sNote = stripHtml(c.getString(79));
            		if(lAndroidID > 0)
            		{
            			// Truncated to 100 characters so it matches the key built from the
            			// existing rows.
            			String sNoteKey = sNote;
    	            	if(sNoteKey != null && sNoteKey.length() > 100)
    	            		sNoteKey = sNoteKey.substring(0, 100);
    	            	
	            		String 	sLookupKey		= (MIMETYPE_NOTE2 + "\t" + sNoteKey).toLowerCase();
	            		Long	lLookupValue	= dataKey.get(sLookupKey);
	            		if(lLookupValue == null)
		                {
		                    // We didn't find an existing data row, so add one
		                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		                }
			            else
			            {
			            	String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
		                    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
							builder.withSelection(sWhere, sDataSelectionArgs);
							dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
		            	}
		            	builder.withValue("raw_contact_id", lAndroidID);
            		}
            		else
            		{
            			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            			builder.withValueBackReference("raw_contact_id", iBackIndex);
            		}

                    builder.withValue("mimetype", MIMETYPE_NOTE2);
                    builder.withValue("data1", sNote);
                    arrayOps.add(builder.build());	
            	}

            	long lNotesTime = Log.endTimer();
                Log.startTimer();

            	// Group memberships
		    	if(isGroupSupported())
		    	{
		    		// Column 127 holds the categories. Column 1 is the fallback, and the list is
		    		// split on ";" after duplicates are removed.
		    		String	strCategoryList = c.getString(127);
		    		if(strCategoryList == null || strCategoryList.length() == 0)
		    			strCategoryList = c.getString(1);
			    	String[]	strCategories	= Utility.splitString(Categories.removeDuplicates(strCategoryList), ";");
			    	int	nCount 	= 0;
			    	if(strCategories != null)
			    		nCount	= strCategories.length;
			    	for(int i = 0; i < nCount; i++)
			    	{
		    			String 	strThisGroup 	= strCategories[i];
		    			long 	lGroupID 		= 0;
		    			
		    			if(strThisGroup != null)
		    				strThisGroup = strThisGroup.trim();
		    			
		    			if(strThisGroup != null && strThisGroup.equals("") == false)
		    			{
					    	// A "System Group: " match is preferred over a plain group of the same
					    	// name. A missing group is created only when it is syncable.
					    	lGroupID = getGroupID("System Group: " + strThisGroup);
					    	if(lGroupID == 0)
					    		lGroupID = getGroupID(strThisGroup);
					    	if(lGroupID == 0)
					    	{
					    		if(isGroupSyncable(strThisGroup))
					    			lGroupID = addGroup(strThisGroup);
					    		else
					    			Log.d("ContactsSync20", "Ignoring group, not syncable: " + strThisGroup);
					    	}
		    			}

				    	// Memberships are always inserted, because the existing ones were deleted
				    	// directly above when groups are supported.
				    	if(lGroupID > 0)
				    	{
			                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			    			if(lAndroidID > 0)
			    				builder.withValue("raw_contact_id", lAndroidID);
			    			else
                        	    builder.withValueBackReference("raw_contact_id", iBackIndex);
                            builder.withValue("mimetype", MIMETYPE_GROUPMEMBERSHIP2);
                            builder.withValue("data1", lGroupID);
                            arrayOps.add(builder.build());
				    	}
                    	else
                    	{
            				Log.d("ContactsSync20", "Invalid group id, ignoring group (" + strThisGroup + ")");
                    	}
			    	}
		    	}

		    	long lGroups1Time = Log.endTimer();
                Log.startTimer();

        		// Add record to the system contacts group so that it is viewable in the Contacts list
        		// (not for this app's own account or the HTC phone contacts account)
        		if(m_lSystemGroupContactsID != 0 && (lAndroidID == 0 || isGroupSupported()))
                {
        			// Skipped for this app's own account and for the HTC phone account, and also
        			// when m_bAddSystemGroup is off.
        			boolean bAddToGroupMyContacts = !(m_sAccountType != null && 
        											 (m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || 
        											  m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc")));
                	if(bAddToGroupMyContacts && m_bAddSystemGroup)
                	{
                    	builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		    			if(lAndroidID > 0)
		    				builder.withValue("raw_contact_id", lAndroidID);
		    			else
                    		builder.withValueBackReference("raw_contact_id", iBackIndex);
	            	    builder.withValue("mimetype", MIMETYPE_GROUPMEMBERSHIP2);
	                    builder.withValue("data1", m_lSystemGroupContactsID);
	                    arrayOps.add(builder.build());
                	}
                }

        		long lGroups2Time = Log.endTimer();
                Log.startTimer();

        		// DejaOffice group
                if(lAndroidID == 0 || isGroupSupported())
                {
			        // The condition above, lAndroidID == 0 || isGroupSupported(), matches the one
			        // for the earlier membership delete. An existing contact only gets memberships
			        // re-added when its old ones were removed, which avoids duplicates.
			        if(m_sAccountType != null && 
			        	m_sAccountType.equals(AccountHelper.getAccountType(getContext())) &&
			        	m_bAddDJOGroup)
			        {
		        		String strDJOGroup = m_sDJOGroupName;
		        		long lGroupID = getGroupID(strDJOGroup);
		    	    	if(lGroupID <= 0)
		    	    		lGroupID = addGroup(strDJOGroup);
		    	    	if(lGroupID > 0)
					    {
				            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		    			    if(lAndroidID > 0)
		    				    builder.withValue("raw_contact_id", lAndroidID);
		    			    else
		    				    builder.withValueBackReference("raw_contact_id", iBackIndex);

				            builder.withValue("mimetype", MIMETYPE_GROUPMEMBERSHIP2);
				            builder.withValue("data1", lGroupID);
		            	    arrayOps.add(builder.build());
		            	    Log.d("ContactsSync20", "Adding contact to group: " + m_sDJOGroupName);
					    }
			        }
                }

                long lGroups3Time = Log.endTimer();
                Log.startTimer();

            	// Phone
        		for(int i = 1; i <= 10; i++)
        		{
        			// Phone slots are numbered 1 to 10. Email, address, IM and URL use slots 1 to
        			// 3.
        			int		nPhoneType 	= c.getInt(ClxContacts.getPhoneLabelCol(i));
		            String sPhone 		= c.getString(ClxContacts.getPhoneValueCol(i));
        			if(sPhone != null) sPhone = sPhone.trim();

        			if(sPhone != null && sPhone.equals("") == false)
                    {
        				if(lAndroidID > 0)
        				{
	        				String 	sLookupKey		= (MIMETYPE_PHONE2 + "\t" + sPhone).toLowerCase();
			        		Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
	                        {
	                            // We didn't find an existing data row, so add one
	                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        }
	        	            else
	        	            {
		            	        String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
		                        builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
		            			builder.withSelection(sWhere, sDataSelectionArgs);
		        				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
        				}
        				else
        				{
        					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        					builder.withValueBackReference("raw_contact_id", iBackIndex);
        				}

                        builder.withValue("mimetype", MIMETYPE_PHONE2);
                        builder.withValue("data1", sPhone);
                        builder.withValue("data2", nPhoneType);
                        arrayOps.add(builder.build());
                    }
        		}

        		long lPhonesTime = Log.endTimer();
                Log.startTimer();

            	// Email
            	for(int i = 1; i <= 3; i++)
        		{
            		// An email that differs from the stored one only in case reuses the existing
            		// row, because both keys are lowercased.
            		int		nEmailLabelCol	= ClxContacts.getEmailLabelCol(i);
            		int		nEmailValueCol	= ClxContacts.getEmailValueCol(i);
		            String 	sEmail 			= c.getString(nEmailValueCol);
		            if(sEmail != null)
		            	sEmail = sEmail.trim();
		            
        			if(sEmail != null && sEmail.equals("") == false)
                    {
        				if(lAndroidID > 0)
        				{
	        				String 	sLookupKey		= (MIMETYPE_EMAIL2 + "\t" + sEmail).toLowerCase();
			        		Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
	                        {
	                            // We didn't find an existing data row, so add one
	                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        }
	        	            else
	        	            {
		            	        String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
		                        builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
		            			builder.withSelection(sWhere, sDataSelectionArgs);
		        				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
        				}
        				else
        				{
        					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        					builder.withValueBackReference("raw_contact_id", iBackIndex);
        				}

                        builder.withValue("mimetype", MIMETYPE_EMAIL2);
                        builder.withValue("data1", sEmail);
                        builder.withValue("data2", c.getInt(nEmailLabelCol));
    	                arrayOps.add(builder.build());
                    }
        		}

            	long lEmailsTime = Log.endTimer();
                Log.startTimer();

	            // Address
	        	for(int i = 1; i <= 3; i++)
        		{
        			String 	sAddress1		= c.getString(ClxContacts.getAddressStreetAddressCol(i));
        			if(sAddress1 != null)
        				sAddress1 = sAddress1.trim();

        			// A slot counts as filled when it has either a street or a freeform address.
        			// The freeform text is only used for this test and is never written.
        			if(sAddress1 == null || sAddress1.length() == 0)
        				sAddress1 = c.getString(ClxContacts.getAddressFreeformAddressCol(i));
        			
        			if(sAddress1 != null)
        				sAddress1 = sAddress1.trim();
        			
		            if(sAddress1 != null && sAddress1.equals("") == false)
                    {            		
    	                String 	sStreet		= trim(c.getString(ClxContacts.getAddressStreetAddressCol(i)));
        		        String 	sCity 		= trim(c.getString(ClxContacts.getAddressCityCol(i)));
    	                String 	sState 		= trim(c.getString(ClxContacts.getAddressStateCol(i)));
    	                String 	sZip 		= trim(c.getString(ClxContacts.getAddressZipCodeCol(i)));
    	                String 	sCountry 	= trim(c.getString(ClxContacts.getAddressCountryCol(i)));

    	                if(lAndroidID > 0)
    	                {
	    	                // Addresses are matched on street only. With a freeform-only address
	    	                // the street is empty, so the key ends in "\t" or "\tnull".
	    	                String 	sLookupKey		= (MIMETYPE_POSTALADDRESS2 + "\t" + sStreet).toLowerCase();
			        		Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
	                        {
	                            // We didn't find an existing data row, so add one
	                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        }
	        	            else
	        	            {
	            	            String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
	                            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
	            				builder.withSelection(sWhere, sDataSelectionArgs);
	            				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
    	                }
    	                else
    	                {
    	                	builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
    	                	builder.withValueBackReference("raw_contact_id", iBackIndex);
    	                }

	                    builder.withValue("mimetype", 	MIMETYPE_POSTALADDRESS2);
	                    builder.withValue("data2", 		c.getInt(ClxContacts.getAddressLabelCol(i)));
	                    
	                    if(sStreet != null && sStreet.length() > 0)
    	                    builder.withValue("data4", sStreet);
	                    if(sCity != null && sCity.length() > 0)
    	                    builder.withValue("data7", sCity);
	                    if(sState != null && sState.length() > 0)
    	                    builder.withValue("data8", sState);
	                    if(sZip != null && sZip.length() > 0)
    	                    builder.withValue("data9", sZip);
	                    if(sCountry != null && sCountry.length() > 0)
    	                    builder.withValue("data10", sCountry);
	                    
	                    arrayOps.add(builder.build());
            		}
        		}

	        	long lAddressesTime = Log.endTimer();
                Log.startTimer();

        		// IM
        		for(int i = 1; i <= 3; i++)
        		{
		            String sIM 	= c.getString(ClxContacts.getIMValueCol(i));
        			if(sIM != null) sIM = sIM.trim();

		            if(sIM != null && sIM.equals("") == false)
                    {            		
                    	// The type and the custom label are both read from the same column, once
                    	// as an int and once as a string.
                    	int nIMType = c.getInt(ClxContacts.getIMCustomLabelCol(i));
                    	if(lAndroidID > 0)
                    	{
	        				String 	sLookupKey		= (MIMETYPE_IM2 + "\t" + sIM).toLowerCase();
				        	Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
	                        {
	                            // We didn't find an existing data row, so add one
	                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        }
	        	            else
	        	            {
	            	            String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
	                            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
	            				builder.withSelection(sWhere, sDataSelectionArgs);
	            				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
                    	}
                    	else
                    	{
                    		builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    		builder.withValueBackReference("raw_contact_id", iBackIndex);
                    	}

                        builder.withValue("mimetype", 	MIMETYPE_IM2);
                        // The key uses the trimmed value, but the untrimmed column value is what
                        // gets written.
                        builder.withValue("data1", 		c.getString(ClxContacts.getIMValueCol(i)));
                        builder.withValue("data2", 		nIMType);
                        builder.withValue("data5",		c.getString(ClxContacts.getIMServiceProtocolCol(i)));
                        if(nIMType == 0)		// Custom type
                        	builder.withValue("data3", 	c.getString(ClxContacts.getIMCustomLabelCol(i)));
        	            arrayOps.add(builder.build());
                    }
        		}

        		long lIMTime = Log.endTimer();
                Log.startTimer();

        		// URL
        		for(int i = 1; i <= 3; i++)
        		{
		            String sURL = c.getString(ClxContacts.getURLURLCol(i));
        			if(sURL != null) sURL = sURL.trim();

		            if(sURL != null && sURL.equals("") == false)
                    {            		
        				int	nLabel		= c.getInt(ClxContacts.getURLLabelCol(i));
        				if(lAndroidID > 0)
        				{
	        				String 	sLookupKey		= (MIMETYPE_WEBSITE2 + "\t" + sURL).toLowerCase();
			        		Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
	                        {
	                            // We didn't find an existing data row, so add one
	                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        }
	        	            else
	        	            {
	            	            String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
	                            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
	            				builder.withSelection(sWhere, sDataSelectionArgs);
	            				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
        				}
        				else
        				{
        					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        					builder.withValueBackReference("raw_contact_id", iBackIndex);
        				}

                        builder.withValue("mimetype", 	MIMETYPE_WEBSITE2);
                        builder.withValue("data2", 		nLabel);
                        builder.withValue("data1", 		sURL);
                        // A type of 0 marks a custom label, whose text comes from a separate
                        // column.
                        if(nLabel == 0)		// Custom type
                        	builder.withValue("data3", 	c.getString(ClxContacts.getURLLabelValueCol(i)));
                        arrayOps.add(builder.build());
                    }
        		}

        		long lWebTime = Log.endTimer();
                Log.startTimer();

            	// NickName
        		String sNickName = c.getString(19);
            	// A row is written whenever there is a display name, even with no nickname. In
            	// that case it holds "" with type 1.
            	if((sDisplayName != null && sDisplayName.length() > 0) || (sNickName != null && sNickName.length() > 0))
                {
            		if(sNickName == null)
            			sNickName = "";
            		if(lAndroidID > 0)
            		{
            			String 	sLookupKey		= (MIMETYPE_NICKNAME2 + "\t" + sNickName).toLowerCase();
            			Long	lLookupValue	= dataKey.get(sLookupKey);
        				if(lLookupValue == null)
                        {
                            // We didn't find an existing data row, so add one
                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        }
        	            else
        	            {
            	            String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
                            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
            				builder.withSelection(sWhere, sDataSelectionArgs);
            				dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
                        }
        	            builder.withValue("raw_contact_id", lAndroidID);
            		}
            		else
            		{
						builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                    builder.withValueBackReference("raw_contact_id", iBackIndex);
            		}
                    builder.withValue("mimetype", MIMETYPE_NICKNAME2);
                    builder.withValue("data1", sNickName);
                    builder.withValue("data2", 1);
                    arrayOps.add(builder.build());			               
                }

            	long lNicknameTime = Log.endTimer();
                Log.startTimer();

        		// Birthday/Anniversary
        		if(m_bSyncBirthdayAnniversary)
        		{
        			// Column 105 is the birthday and 106 the anniversary. Each is skipped when the
        			// date cannot be converted or the account type does not support date fields.
        			Date dtBirthday = ClxContacts.convertBirthdayAnniversary(c.getString(105));
        			if(dtBirthday != null && isDateFieldSupported(getContext(), m_sAccountType))
        			{
        				// The key uses the formatted date, matching data1 as stored for the
        				// string-date accounts.
        				String sDate = m_dtFmtEvent.format(dtBirthday);
        				if(lAndroidID > 0)
        				{
        					String 	sLookupKey		= (MIMETYPE_EVENT + "\t" + sDate).toLowerCase();
        					Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
		                    {
		                        // We didn't find an existing data row, so add one
		                        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		                    }
		        	        else
		        	        {
				            	String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
                    		    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
                        		builder.withSelection(sWhere, sDataSelectionArgs);
                        		dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
        				}
        				else
        				{
        					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        					builder.withValueBackReference("raw_contact_id", iBackIndex);
        				}

                        builder.withValue("mimetype", MIMETYPE_EVENT);
                        builder.withValue("data2", 3);		// Birthday
                        // The Motorola account stores epoch milliseconds. The listed accounts
                        // store the formatted string, and any other account gets the row with no
                        // data1.
                        if(m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter"))
                        {
                        	builder.withValue("data1", dtBirthday.getTime());
                        }
                        else if(m_sAccountType.equalsIgnoreCase("com.google") || 
                        		m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc") || 
                        		m_sAccountType.equals("vnd.sec.contact.phone") || 
                        		m_sAccountType.equals(AccountHelper.getAccountType(getContext())) || 
                        		m_sAccountType.equals("com.samsung.android.exchange"))
                        {
                        	builder.withValue("data1", m_dtFmtEvent.format(dtBirthday));
                        }
                        arrayOps.add(builder.build());
        			}

        			// This uses the same key form as the birthday. When both dates format the
        			// same, the birthday claims the existing row first and the anniversary is
        			// inserted.
        			Date dtAnniversary = ClxContacts.convertBirthdayAnniversary(c.getString(106));
        			if(dtAnniversary != null && isDateFieldSupported(getContext(), m_sAccountType))
        			{
        				String sDate = m_dtFmtEvent.format(dtAnniversary);
        				if(lAndroidID > 0)
        				{
        					String 	sLookupKey		= (MIMETYPE_EVENT + "\t" + sDate).toLowerCase();
        					Long	lLookupValue	= dataKey.get(sLookupKey);
	        				if(lLookupValue == null)
		                    {
		                        // We didn't find an existing data row, so add one
		                        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		                    }
		        	        else
		        	        {
				            	String[] sDataSelectionArgs = {Long.toString(lLookupValue)};
                    		    builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lLookupValue)));
                        		builder.withSelection(sWhere, sDataSelectionArgs);
                        		dataKey.put(sLookupKey, Long.valueOf(0));		// Set 0 so we don't get any other field with this lookup value
	                        }
	        	            builder.withValue("raw_contact_id", lAndroidID);
        				}
        				else
        				{
        					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        					builder.withValueBackReference("raw_contact_id", iBackIndex);
        				}

                        builder.withValue("mimetype", MIMETYPE_EVENT);
                        builder.withValue("data2", 1);		// Anniversary
                        if(m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter"))
                        {
                        	builder.withValue("data1", dtAnniversary.getTime());
                        }
                        else if(m_sAccountType.equalsIgnoreCase("com.google") || 
                        		m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc") || 
                        		m_sAccountType.equals("vnd.sec.contact.phone") || 
                        		m_sAccountType.equals(AccountHelper.getAccountType(getContext())) || 
                        		m_sAccountType.equals("com.samsung.android.exchange"))
                        {
                        	builder.withValue("data1", m_dtFmtEvent.format(dtAnniversary));
                        }
                        arrayOps.add(builder.build());
        			}
            	}

        		long lBirthdayAnniversaryTime = Log.endTimer();

        		// Remove existing data rows that were not matched above
        		Long[] lOldRows = (Long[])dataKey.values().toArray(new Long[dataKey.values().size()]);
        		// Any entry still nonzero was not matched by any step above, so it is deleted in
        		// the same batch. This includes photo rows and the extra copies of duplicate
        		// values.
        		for(int i = 0; i < lOldRows.length; i++)
        		{
        			if(lOldRows[i].longValue() != 0)
        			{
        				Log.d("ContactsSync20", "Deleting field row " + lOldRows[i]);
        				String[] sDataSelectionArgs = {Long.toString(lOldRows[i].longValue())};
        				builder = ContentProviderOperation.newDelete(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lOldRows[i].longValue())));
        				builder.withSelection(sWhere, sDataSelectionArgs);
        				arrayOps.add(builder.build());
        			}
        		}

        		// Always true here. Index is recorded even when no raw contact insert was queued.
        		if(m_arrayOps != null)
        		{
        			OperationInfo operationInfo = new OperationInfo();
        			operationInfo.ID_CL			= lRecordID;
        			operationInfo.ID_Android	= lAndroidID;
        			operationInfo.Index			= iBackIndex;
        			m_arrayOperationInfo.add(operationInfo);
        		}

            	// Add picture if it exists
            	String 	 sPicture 	= c.getString(103);
            	// New contacts are queued with ID_Android 0. Their provider id only exists once
            	// the batch has been applied.
            	if(sPicture != null && sPicture.length() > 0 && m_arrayPictureFiles != null)
            	{
                	PictureFile pictureFile = new PictureFile();
                	pictureFile.ID_CL		= lRecordID;
                	pictureFile.ID_Android	= lAndroidID;
                	pictureFile.File		= sPicture;
                	m_arrayPictureFiles.add(pictureFile);
            	}

            	// The commit runs after this record's operations are fully queued, so its back
            	// references never get split across two batches.
            	if(m_arrayOperationInfo.size() >= m_iMaxBatchSize)
            		commitAndroidChanges();

            	long lWriteTime 	= System.currentTimeMillis() - lWriteStartTime;
            	// Both write times are measured from the same start, so they differ by at most the
            	// time between the two reads.
            	long lWriteTime2 	= System.currentTimeMillis() - lWriteStartTime;
            	long lModified		= c.getLong(18);
            	bResult = true;
            	if(bAdded == false)
            	{
            		Log.d("ContactsSync20", "syncRecordToAndroidDB() updated " + sDisplayName + " [" + sAccountExtra + "] (RT: " + lReadTime + ", WT: " + lWriteTime + ", WT2: " + lWriteTime2 + ") (Modified " + lModified + ")");
            	}
            	else
            	{
            		Log.d("ContactsSync20", "syncRecordToAndroidDB() added " + sDisplayName + " [" + sAccountExtra + "] (RT: " + lReadTime + ", WT: " + lWriteTime + ", WT2: " + lWriteTime2 + ", RLRRT: 0, UDWT: 0) (Modified " + lModified + ")");
            	}

            	// The per-step breakdown is logged only when the write phase took more than 2
            	// seconds.
            	if(lWriteTime > 2000)
            	{
            		Log.d("ContactsSync20", "Write Times: FindDupes=" + lFindDupesTime
            				+ ", GetOldFields=" + lGetOldFieldsTime
            				+ ", RingtoneDJO=" + lRingtoneTime
            				+ ", DeleteOldRows=" + lDeleteOldRowsTime
            				+ ", AddAccountOrRingtone=" + lAddAccountTime
            				+ ", NameFields=" + lNameTime
            				+ ", Organization=" + lOrganizationTime + ", DJOLink="
            				+ lDJOLinkTime + ", Notes=" + lNotesTime + ", Groups1="
            				+ lGroups1Time + ", Groups2=" + lGroups2Time
            				+ ", Groups3=" + lGroups3Time + ", Phones=" + lPhonesTime
            				+ ", Emails=" + lEmailsTime + ", Addresses="
            				+ lAddressesTime + ", IM=" + lIMTime + ", Web=" + lWebTime
            				+ ", Nickname=" + lNicknameTime
            				+ ", BirthdayAnniversary=" + lBirthdayAnniversaryTime);
            	}
            }

            c.close();
            c = null;
        }
        catch(Exception e)
        {
    		// Any exception leaves bResult false. Operations already added to the shared list stay
    		// queued.
    		Log.e("ContactsSync20", "syncRecordToAndroidDB()", e);
        }

        // Closes the cursor on the exception path. The normal path has already closed it and set
        // it to null.
        if(c != null)
        	c.close();
		return bResult;
    }
    
}
