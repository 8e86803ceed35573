package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	public SQLiteDatabaseHelper   mySqlDatabaseHelper = null;	
	
	/**	Returns an array of memo IDs that match or null if no matches */
	public long[] findDuplicateMemos(ContentValues values)
    {
		String sNote = null;
		String sSubject = null;
		String sSearchValue = null;
		
    	if(values.containsKey("note"))
    		sNote = values.getAsString("note");

    	if(values.containsKey("subject"))
    		sSubject = values.getAsString("subject");
    	
    	if(values.containsKey("newnote"))
    		sSearchValue = values.getAsString("newnote");
    	
    	// When no note is given, the note to search for is built from the subject, plus a blank
    	// line and the newnote text when that is non-empty. For example, subject "Shopping" and
    	// newnote "milk" give "Shopping\n\nmilk". An existing note is never replaced.
    	if(sNote == null && sSubject != null)
    	{
    		if(sSearchValue != null && sSearchValue.length() > 0)
    		{	    		
	    		sNote = sSubject + "\n\n" + sSearchValue;
    		}
    		else
	    		sNote = sSubject;
    	}
    	
    	return findDuplicateMemos(sNote, sSubject, sSearchValue);
    }
    
    /**	Returns an array of memo IDs that match or null if no matches */
    public long[] findDuplicateMemos(String sNote, String sSubject, String sSearchValue)
    {
		int i = 0;
		long arrMatches[] = null;
		Cursor cursor = null;
		ArrayList<Long> arrResults = new ArrayList<Long>(); 
		ArrayList<String> arrArgs = new ArrayList<String>(); 
		ArrayList<String> arrSelection = new ArrayList<String>(); 
		String sSelection = null;
		String sMinimalColumns[] = {"_id", "id"};
		
		try
		{
	    	if(sNote != null && sNote.length() > 0)
	    	{
	    		sSelection = "(note=?";
				// Arguments are bound to the "?" placeholders by position, so each add must happen
				// in the same order as its clause is appended to the selection.
				arrArgs.add(sNote);
	    	
		    	// A memo matches on an identical note, or on subject and newnote together. With
		    	// all three values set, the filter is "(note=? OR (subject LIKE ? AND newnote LIKE
		    	// ?)) AND clxdeleted=?" and the arguments are [note, subject, newnote, "0"].
		    	if(sSubject != null && sSubject.length() > 0 || sSearchValue != null && sSearchValue.length() > 0)
		    	{
		    		sSelection += " OR (";
		    		
			    	if(sSubject != null && sSubject.length() > 0)
			    	{
			    		// LIKE without wildcards acts as an equality test that SQLite applies
			    		// case-insensitively for ASCII letters. A subject that itself holds % or _
			    		// matches more widely.
			    		sSelection += "subject LIKE ?";
						arrArgs.add(sSubject);
			    	}

			    	if(sSearchValue != null && sSearchValue.length() > 0)
			    	{
			    		if(sSubject != null && sSubject.length() > 0)
			    			sSelection += " AND ";
			    		sSelection += "newnote LIKE ?";
						arrArgs.add(sSearchValue);
			    	}
			    	
			    	sSelection += ")";
		    	}
		    	arrSelection.add(sSelection + ")");
	    	}
	    	else
		    	arrSelection.add("(length(note)<=0 OR note ISNULL)");
	    	
			//Always exclude deleted
			arrSelection.add("clxdeleted=?");
			arrArgs.add("0");
			
	    	if(arrSelection.size() > 0)
	    	{
	    		sSelection = "";
		    	int nSelections = arrSelection.size();
		    	for(i = 0; i < nSelections; i++)
		    	{
		    		if(i > 0)
		    			sSelection += " AND ";
		    			
		    		sSelection += arrSelection.get(i);
		    	}

		    	cursor = getMemos(sMinimalColumns, sSelection, arrArgs.toArray(new String[arrArgs.size()]), null);
		    	if(cursor != null)
		    	{
		    		boolean bMoreRows = cursor.moveToFirst();
		    		while(bMoreRows)
		    		{
		    			// Column 0 is "_id", the first entry of sMinimalColumns.
		    			arrResults.add(Long.valueOf(cursor.getLong(0)));
		    			bMoreRows = cursor.moveToNext();
		    		}
		    		cursor.close();
		    	}
	    		
	    		if(arrResults.size() > 0)
	    		{
	    			arrMatches = new long[arrResults.size()];
	    			for(i = 0; i < arrResults.size(); i++)
	    				arrMatches[i] = arrResults.get(i).longValue();
	    		}
	    	}
	    	Log.d("ClSqlDatabase", "findDuplicateMemos(" + sSubject + ", " + (sNote != null ? sNote.length() : 0) + ") found " + arrResults.size() + " matches (0 ignored since already in sync)");
		}
		catch(Exception e)
		{
			// Any exception makes the method return null, the same result as no matches.
			Log.e("ClSqlDatabase", "findDuplicateMemos()", e);
		}
    	return arrMatches;
    }

    /**	Returns an array of expense IDs that match or null if no matches */
	public long[] findDuplicateExpenses(ContentValues values)
    {
		String sVendor = null;
		String sNote = null;
		long nAmount = 0;
		
    	if(values.containsKey("vendor"))
        	sVendor = values.getAsString("vendor");

    	if(values.containsKey("amount"))
    		nAmount = values.getAsLong("amount").longValue();

    	if(values.containsKey("note"))
        	sNote = values.getAsString("note");
    	
    	return findDuplicateExpenses(sVendor, nAmount, sNote);
    }
    
    /**	Returns an array of expense IDs that match or null if no matches */
    public long[] findDuplicateExpenses(String sVendor, long nAmount, String sNote)
    {
		int i = 0;
		long arrMatches[] = null;
		Cursor cursor = null;
		ArrayList<Long> arrResults = new ArrayList<Long>(); 
		ArrayList<String> arrArgs = new ArrayList<String>(); 
		ArrayList<String> arrSelection = new ArrayList<String>(); 
		String sSelection = null;
		String sMinimalColumns[] = {"_id", "id"};
		
		try
		{
	    	// Vendor and amount are each filtered only when set, and a zero amount counts as
	    	// unset. Vendor "Cafe" with amount 1250 gives "vendor LIKE ? AND amount=?" with
	    	// arguments ["Cafe", "1250"].
	    	if(sVendor != null && sVendor.length() != 0 || nAmount != 0)
	    	{
		    	if(sVendor != null && sVendor.length() > 0)
		    	{
		    		arrSelection.add("vendor LIKE ?");
					arrArgs.add(sVendor);
		    	}
		    	
				if(nAmount != 0)
				{
		    		arrSelection.add("amount=?");
					arrArgs.add(Long.toString(nAmount));
				}
	    	}
	    	else
	    	{
	    		// With neither vendor nor amount set, only rows with an empty vendor and a zero
	    		// amount match.
	    		sSelection = "((length(vendor)<=0 OR vendor ISNULL)";
	    		sSelection += " AND amount=?";
	    		sSelection += ")";
	    		arrSelection.add(sSelection);
	    		
	    		arrArgs.add("0");
	    	}
	    	

	    	// The note narrows every branch above, since all clauses are joined with AND.
	    	if(sNote != null && sNote.length() > 0)
	    	{
	    		arrSelection.add("note LIKE ?");
				arrArgs.add(sNote);
	    	}

	    	
	    	sSelection = "";
	    	int nSelections = arrSelection.size();
	    	for(i = 0; i < nSelections; i++)
	    	{
	    		if(i > 0)
	    			sSelection += " AND ";
	    			
	    		sSelection += arrSelection.get(i);
	    	}

	    	// arrSelection always holds at least one clause at this point.
	    	if(arrSelection.size() > 0)
	    	{
	    		cursor = getExpenses(sMinimalColumns, sSelection, arrArgs.toArray(new String[arrArgs.size()]), null);
		    	if(cursor != null)
		    	{
		    		boolean bMoreRows = cursor.moveToFirst();
		    		while(bMoreRows)
		    		{
		    			arrResults.add(Long.valueOf(cursor.getLong(0)));
		    			bMoreRows = cursor.moveToNext();
		    		}
		    		cursor.close();
		    	}
	    		
	    		if(arrResults.size() > 0)
	    		{
	    			arrMatches = new long[arrResults.size()];
	    			for(i = 0; i < arrResults.size(); i++)
	    				arrMatches[i] = arrResults.get(i).longValue();
	    		}
	    	}
	    	Log.d("ClSqlDatabase", "findDuplicateExpenses(" + sVendor + ", " + nAmount + ") found " + arrResults.size() + " matches (0 ignored since already in sync)");
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "findDuplicateExpenses()", e);
		}
    	return arrMatches;
    }
    
    /**	Returns an array of history IDs that match or null if no matches */
	public long[] findDuplicateHistories(ContentValues values)
    {
		String sSubject = null;
		String sNote = null;
		long nTimeStamp = 0;
		
    	if(values.containsKey("subject"))
        	sSubject = values.getAsString("subject");

    	if(values.containsKey("timeStamp"))
    		nTimeStamp = values.getAsLong("timeStamp").longValue();

    	if(values.containsKey("note"))
        	sNote = values.getAsString("note");
    	
    	return findDuplicateHistories(sSubject, nTimeStamp, sNote);
    }
    
    /**	Returns an array of history IDs that match or null if no matches */
    public long[] findDuplicateHistories(String sSubject, long nTimeStamp, String sNote)
    {
		int i = 0;
		long arrMatches[] = null;
		Cursor cursor = null;
		ArrayList<Long> arrResults = new ArrayList<Long>(); 
		ArrayList<String> arrArgs = new ArrayList<String>(); 
		ArrayList<String> arrSelection = new ArrayList<String>(); 
		String sSelection = null;
		String sMinimalColumns[] = {"_id"};
		
		try
		{
	    	// This follows the same scheme as expenses. A zero timeStamp counts as unset, and when
	    	// neither subject nor timeStamp is set, only rows with an empty subject and a zero
	    	// timeStamp match.
	    	if(sSubject != null && sSubject.length() != 0 || nTimeStamp != 0)
	    	{
		    	if(sSubject != null && sSubject.length() > 0)
		    	{
		    		arrSelection.add("subject LIKE ?");
					arrArgs.add(sSubject);
		    	}
		    	
				if(nTimeStamp != 0)
				{
		    		arrSelection.add("timeStamp=?");
					arrArgs.add(Long.toString(nTimeStamp));
				}
	    	}
	    	else
	    	{
	    		sSelection = "((length(subject)<=0 OR subject ISNULL)";
	    		sSelection += " AND timeStamp=?";
	    		sSelection += ")";
	    		arrSelection.add(sSelection);
	    		
	    		arrArgs.add("0");
	    	}
	    	

	    	if(sNote != null && sNote.length() > 0)
	    	{
	    		arrSelection.add("note LIKE ?");
				arrArgs.add(sNote);
	    	}
	    	
	    	sSelection = "";
	    	int nSelections = arrSelection.size();
	    	for(i = 0; i < nSelections; i++)
	    	{
	    		if(i > 0)
	    			sSelection += " AND ";
	    			
	    		sSelection += arrSelection.get(i);
	    	}

	    	if(arrSelection.size() > 0)
	    	{
	    		cursor = History.getHistory(sMinimalColumns, sSelection, arrArgs.toArray(new String[arrArgs.size()]), null);
		    	if(cursor != null)
		    	{
		    		boolean bMoreRows = cursor.moveToFirst();
		    		while(bMoreRows)
		    		{
		    			arrResults.add(Long.valueOf(cursor.getLong(0)));
		    			bMoreRows = cursor.moveToNext();
		    		}
		    		cursor.close();
		    	}
	    		
	    		if(arrResults.size() > 0)
	    		{
	    			arrMatches = new long[arrResults.size()];
	    			for(i = 0; i < arrResults.size(); i++)
	    				arrMatches[i] = arrResults.get(i).longValue();
	    		}
	    	}
	    	Log.d("ClSqlDatabase", "findDuplicateHistories(" + sSubject + ", " + nTimeStamp + ") found " + arrResults.size() + " matches (0 ignored since already in sync)");
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "findDuplicateHistories()", e);
		}
    	return arrMatches;
    }

    /**	Returns an array of CategoryIDs that match or null if no matches */
	public long[] findDuplicateCategories(ContentValues values)
    {
		String sCategory = null;
		
    	if(values.containsKey("clxcategory"))
        	sCategory = values.getAsString("clxcategory");
    	
    	return findDuplicateCategories(sCategory);
    }
    
    /**	Returns an array of CategoryIDs that match or null if no matches */
    public long[] findDuplicateCategories(String sCategory)
    {
		int i = 0;
		long arrMatches[] = null;
		Cursor cursor = null;
		ArrayList<Long> arrResults = new ArrayList<Long>(); 
		ArrayList<String> arrArgs = new ArrayList<String>(); 
		ArrayList<String> arrSelection = new ArrayList<String>(); 
		String sSelection = null;
		String sMinimalColumns[] = {"_id"};
		
    	// A category is compared with LIKE, so the match ignores ASCII case. Deleted categories
    	// are always excluded.
    	if(sCategory != null && sCategory.length() > 0)
    	{
    		arrSelection.add("clxcategory LIKE ?");
    		arrArgs.add(sCategory);
    	}
    	else
    	{
    		sSelection = "((length(clxcategory)<=0 OR clxcategory ISNULL)";
    		sSelection += ")";
    	}
    	
		//Always exclude deleted
		arrSelection.add("clxdeleted=?");
		arrArgs.add("0");
		
		sSelection = "";
    	int nSelections = arrSelection.size();
    	for(i = 0; i < nSelections; i++)
    	{
    		if(i > 0)
    			sSelection += " AND ";
    			
    		sSelection += arrSelection.get(i);
    	}

    	if(arrSelection.size() > 0)
    	{
	    	cursor = getCategoryCursor(0, sMinimalColumns, sSelection, arrArgs.toArray(new String[arrArgs.size()]), null, false, false);
	    	if(cursor != null)
	    	{
	    		boolean bMoreRows = cursor.moveToFirst();
	    		while(bMoreRows)
	    		{
	    			arrResults.add(Long.valueOf(cursor.getLong(0)));
	    			bMoreRows = cursor.moveToNext();
	    		}
	    		cursor.close();
	    	}
    		
    		if(arrResults.size() > 0)
    		{
    			arrMatches = new long[arrResults.size()];
    			for(i = 0; i < arrResults.size(); i++)
    				arrMatches[i] = arrResults.get(i).longValue();
    		}
    	}
    	Log.d("ClSqlDatabase", "findDuplicateCategories(" + sCategory + ") found " + arrResults.size() + " matches (0 ignored since already in sync)");
    	return arrMatches;
    }
	
	/** Given contact information, this will generate ContactID's for the entries. */
	public LinkingInfo findLinkingInfo(String sMultipleLinkNames, String sMultipleLinkIds, String sMultipleContactEmails, String sSeparator)
	{
		String arrLinkNames[];
		String arrLinkIds[];
		String arrLinkEmails[];
		LinkingInfo linkingInfo = null;
		
		// Returns null before logging or allocating anything when all three lists are null or
		// empty.
		if((sMultipleLinkNames == null || sMultipleLinkNames.length() == 0) && (sMultipleLinkIds == null || sMultipleLinkIds.length() == 0) && (sMultipleContactEmails == null || sMultipleContactEmails.length() == 0))
			return null;
		
		/* The passed data may have more in one list then the other, so we want to keep
		 * the lists in sync. So that is why we split and then resync them again. */
		try
		{
			Log.d("ClSqlDatabase", "findLinkingInfo(" + sMultipleLinkNames + ", " + sMultipleLinkIds + ", " + sMultipleContactEmails + ")");
			
			//Ensure we have values to read
			if(sMultipleLinkNames != null && sMultipleLinkNames.length() == 0)
				sMultipleLinkNames = null;
			if(sMultipleLinkIds != null && sMultipleLinkIds.length() == 0)
				sMultipleLinkIds = null;
			if(sMultipleContactEmails != null && sMultipleContactEmails.length() == 0)
				sMultipleContactEmails = null;
			
			if(sMultipleLinkNames != null || sMultipleLinkIds != null || sMultipleContactEmails != null)
			{	    	
				//Convert to an array
				if(sMultipleLinkNames != null)
					arrLinkNames  = sMultipleLinkNames.split(sSeparator);
				else
					arrLinkNames = null;
				
				if(sMultipleLinkIds != null)
					arrLinkIds    = sMultipleLinkIds.split(sSeparator);
				else
					arrLinkIds = null;
				
				if(sMultipleContactEmails != null)
					arrLinkEmails = sMultipleContactEmails.split(sSeparator);
				else
					arrLinkEmails = null;

				// The lists may differ in length, so the loop runs to the longest one, and missing
				// positions read as null. For example, names "Ann;Bob" with ids "17" give two
				// entries, and the second one has only a name.
				int nIDs = 0;
				long nContactID = 0;
				if(arrLinkNames != null)
					nIDs = arrLinkNames.length;
				
				if(arrLinkIds != null && nIDs < arrLinkIds.length)
					nIDs = arrLinkIds.length;
				
				if(arrLinkEmails != null && nIDs < arrLinkEmails.length)
					nIDs = arrLinkEmails.length;
				
				if(nIDs > 0)
					linkingInfo = new LinkingInfo();
				
				for(int nIndex = 0; nIndex < nIDs; nIndex++)
				{
					String sLinkID   = null;
					String sLinkName  = null;
					String sEmail = null;
					
					if(arrLinkNames != null && nIndex < arrLinkNames.length)
						sLinkName = arrLinkNames[nIndex];
					
					if(arrLinkIds != null && nIndex < arrLinkIds.length)
						sLinkID = arrLinkIds[nIndex];
					
					if(arrLinkEmails != null && nIndex < arrLinkEmails.length)
						sEmail = arrLinkEmails[nIndex];
					
					// "-" holds a position in a list without giving a value.
					if(sLinkName != null && sLinkName.equals("-"))
						sLinkName = null;
					if(sLinkID != null && sLinkID.equals("-"))
						sLinkID = null;
					if(sEmail != null && sEmail.equals("-"))
						sEmail = null;
					
					if(sLinkName != null)
						sLinkName = sLinkName.trim();
					if(sLinkID != null)
						sLinkID = sLinkID.trim();
					if(sEmail != null)
						sEmail = sEmail.trim();
					
					long arrResultIDs[] = findContact(sLinkName, sLinkID, sEmail);
					if(arrResultIDs != null && arrResultIDs.length > 0)
					{
						// When findContact returns several contacts, only the first is linked. The
						// log records how many matched.
						nContactID = arrResultIDs[0];
						
						Cursor cursorContact = getContact(nContactID);
						if(cursorContact != null)
						{
							// The result strings are started lazily, so they stay null until the
							// first entry is added. The null check at the end relies on this.
							if(linkingInfo.m_sMultipleContactIds == null)
							{
								linkingInfo.m_sMultipleContactIds = ";";
								linkingInfo.m_sMultipleContactNames = ";";
								linkingInfo.m_sMultipleContactEmails = ";";
							}
							
							if(cursorContact.moveToFirst())
							{
								// Values are read by fixed column position, so these indices
								// depend on the column order of the cursor that getContact
								// returns.
								String sContactFirst = cursorContact.getString(102);
								String sContactLast  = cursorContact.getString(77);
								String sContactEmail = cursorContact.getString(9);
								
								// The first name is preferred, then the last name, then an empty
								// string.
								String sContactName = sContactLast;
								if(sContactFirst != null && sContactFirst.length() != 0)
									sContactName = sContactFirst;
								
								if(sContactName == null)
									sContactName = "";
								
								linkingInfo.m_sMultipleContactNames += sContactName + ";";
								linkingInfo.m_sMultipleContactIds += Long.toString(nContactID) + ";";
								linkingInfo.m_sMultipleContactEmails += sContactEmail + ";";
								Log.d("ClSqlDatabase", "findLinkingInfo() matching [" + sLinkName + "], [" + sLinkID + "], [" + sEmail + "] to " + nContactID + " [" + sContactName + "] [Matches " + arrResultIDs.length + "]");
							}
							else
							{
								// The contact row could not be read, so the name is kept with an
								// empty id slot. This keeps the name, id and email lists aligned.
								linkingInfo.m_sMultipleContactNames += sLinkName + ";";
								linkingInfo.m_sMultipleContactIds += ";";
								linkingInfo.m_sMultipleContactEmails += sEmail + ";";
								Log.d("ClSqlDatabase", "findLinkingInfo() failed to match [" + sLinkName + "], [" + sLinkID + "], [" + sEmail + "], adding without id");
							}
							cursorContact.close();
						}
						else if(sLinkName != null && sLinkName.length() > 0)
						{
							if(linkingInfo.m_sMultipleContactIds == null)
							{
								linkingInfo.m_sMultipleContactIds = ";";
								linkingInfo.m_sMultipleContactNames = ";";
								linkingInfo.m_sMultipleContactEmails = ";";
							}
							
							linkingInfo.m_sMultipleContactNames += sLinkName + ";";
							linkingInfo.m_sMultipleContactIds += ";";
							linkingInfo.m_sMultipleContactEmails += sEmail + ";";
							Log.d("ClSqlDatabase", "findLinkingInfo() failed to lookup match [" + sLinkName + "], [" + sLinkID + "], [" + sEmail + "], ID=" + nContactID + ", adding without id");
						}
						else
							Log.d("ClSqlDatabase", "findLinkingInfo() failed to lookup match [" + sLinkName + "], [" + sLinkID + "], [" + sEmail + "], ID=" + nContactID + ", cannot add since no name and no id");
					}
					else if(sLinkName != null && sLinkName.length() > 0)
					{
						if(linkingInfo.m_sMultipleContactIds == null)
						{
							linkingInfo.m_sMultipleContactIds = ";";
							linkingInfo.m_sMultipleContactNames = ";";
							linkingInfo.m_sMultipleContactEmails = ";";
						}
						
						linkingInfo.m_sMultipleContactNames += sLinkName + ";";
						linkingInfo.m_sMultipleContactIds += ";";
						linkingInfo.m_sMultipleContactEmails += sEmail + ";";
						Log.d("ClSqlDatabase", "findLinkingInfo() no match, using name only [" + sLinkName + "], [" + sLinkID + "], [" + sEmail + "]");
					}
					else
						Log.d("ClSqlDatabase", "findLinkingInfo() no match [" + sLinkName + "], [" + sLinkID + "], [" + sEmail + "], ID=" + nContactID + ", cannot add since no name and no id");
				}
			}
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "findLinkingInfo()", e);
		}
		
		// A LinkingInfo whose lists were never started means no entry was added, so the method
		// returns null.
		if(linkingInfo != null && linkingInfo.m_sMultipleContactNames == null && linkingInfo.m_sMultipleContactIds == null)
			linkingInfo = null;
		
		return linkingInfo;
	}
	
	/** Removes all the extra pictures still present */
	public void removeUnusedPictures()
	{
		String sFile = null;
		String sFileSquared = null;
		
        // Paths from both picture columns are stored in lower case, so the file check below
        // ignores case.
        HashMap<String, Boolean> StoredPictures = new HashMap<String, Boolean>();
		int nDeleted = 0;
		Cursor cursor = null;
		
		try
		{			
			String arrColumns[] = new String[] {"pictureFile", "pictureFileSquare"};
			String sSelection = "";
			sSelection += "length(pictureFile)>0";
			sSelection += " OR ";
			sSelection += "length(pictureFileSquare)>0";
			
			cursor = mySqlDatabaseHelper.query("contacts", arrColumns, sSelection, null, null, null, null);
			if(cursor != null)
			{
				boolean bMoreRows = cursor.moveToFirst();
				while(bMoreRows)
				{
					sFile = cursor.getString(0);
					sFileSquared = cursor.getString(1);
					
					if(sFile != null)
						sFile = sFile.toLowerCase();
					if(sFileSquared != null)
						sFileSquared = sFileSquared.toLowerCase();
					
					if(sFile != null && sFile.length() > 0)
				    	StoredPictures.put(sFile, true);
					
					if(sFileSquared != null && sFileSquared.length() > 0)
						StoredPictures.put(sFileSquared, true);
					
					bMoreRows = cursor.moveToNext();
				}
				cursor.close();
			}
			
			String sPicDir = App.getStorageLocationPictures();
			File fileStorage = new File(sPicDir);
			if(fileStorage.exists() && fileStorage.isDirectory())
			{
				File[] files = fileStorage.listFiles();
				if(files != null)
				{
					for (File file : files) 
					{
						if(file.isFile())
						{
							// Directory files are compared in the same "ContactPictures/<name>"
							// lower-case form as the stored paths.
							sFile = "ContactPictures/" + file.getName();
							sFile = sFile.toLowerCase();
							// Only files named with the "picture_" prefix are deleted, and other
							// files in the directory are left alone. The contact scan must finish
							// first, or files still in use could be removed.
							if(!StoredPictures.containsKey(sFile) && file.getName().toLowerCase().startsWith("picture_"))
							{
								file.delete();
								
								// Counts delete attempts, since the result of delete() is not
								// checked.
								nDeleted++;
							}
						}
					}
				}
			}
			
			Log.d("ClSqlDatabase", "removeUnusedPictures() deleted " + nDeleted + " pictures");
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "removeUnusedPictures()", e);
		}

	}
	
	/** Returns a cursor with the deleted records of the given type. */
	public Cursor getDeleted(int nRecordType, long nModifiedSinceHH, boolean bOnlyWirelessIDs)
	{
	    Cursor cursor = null;
    	String where = "";
		String[] selectionArgs = null; 
		ArrayList<String> args = new ArrayList<String>();
    	
    	where = "recordType=?";
    	args.add(Integer.toString(nRecordType));

    	// A value of zero or less means no time filter. Otherwise only rows modified at or after
    	// nModifiedSinceHH are returned.
    	if(nModifiedSinceHH > 0)
    	{
        	where  = "recordType=?";
        	where += " AND ";
        	where += "modifiedHH>=?";
        	args.add(Long.toString(nModifiedSinceHH));
    	}
    	
		// This clause has no placeholder, so it adds nothing to args.
		if(bOnlyWirelessIDs)
		{
			where += " AND ";
			where += "length(wirelessID)>0";
		}
    	
		selectionArgs = (String[]) args.toArray(new String[args.size()]);
	    cursor = mySqlDatabaseHelper.query("deleted", CL_Tables.Deleted.DELETED_FIELDS_ALL, where, selectionArgs, null, null, null);

	    return cursor;
	}
	
	/** Returns the number records in the deleted table matching the criteria passed */
	public int getDeletedCount(int nRecordType, long nModifiedSinceHH, boolean bOnlyWirelessIDs)
	{
		int nReturn = 0;
	    Cursor cursor = null;
    	String where = "";
		String[] selectionArgs = null; 
		ArrayList<String> args = new ArrayList<String>();
    	
    	where = "recordType=?";
    	args.add(Integer.toString(nRecordType));

    	if(nModifiedSinceHH > 0)
    	{
        	where  = "recordType=?";
        	where += " AND ";
        	where += "modifiedHH>=?";
        	args.add(Long.toString(nModifiedSinceHH));
    	}
    	
		if(bOnlyWirelessIDs)
		{
			where += " AND ";
			where += "length(wirelessID)>0";
		}
    	
		selectionArgs = (String[]) args.toArray(new String[args.size()]);
	    // Returns 0 when the cursor is null or empty.
	    cursor = mySqlDatabaseHelper.query("deleted", new String[]{"COUNT(autoid)"}, where, selectionArgs, null, null, null);
	    if(cursor != null)
	    {
	    	if(cursor.moveToFirst())
	    		nReturn = (int)cursor.getLong(0);

	    	cursor.close();
	    }

	    return nReturn;
	}
	
	/** Erase all records of a specified type from the deleted table */
	public void clearDeleted(int nRecordType, boolean bOnlyWirelessIDs)
	{
	    String where = "";
		String[] selectionArgs = null; 
		ArrayList<String> args = new ArrayList<String>();
    	
    	where = "recordType=?";
    	args.add(Integer.toString(nRecordType));

		if(bOnlyWirelessIDs)
		{
			where += " AND ";
			where += "length(wirelessID)>0";
		}
    	
		selectionArgs = (String[]) args.toArray(new String[args.size()]);
	    mySqlDatabaseHelper.delete("deleted", where, selectionArgs);
	}
	
	/** Returns value containing the hide/mask search query */
	protected int getSearchSelection() 
	{
		//0 = no restriction, 1 = hide private, 2 = mask private
		int nSelection = 0;
		// A preference counts as on only when it is stored as 1.
		boolean bMaskPrivate = App.getPrefLong("maskPrivate", 0L) == 1L ? true : false;
		boolean bHidePrivate = App.getPrefLong("hidePrivate", 0L) == 1L ? true : false;
		
		// Hiding wins over masking when both are on.
		if(bHidePrivate)
			nSelection = 1;
		else if(bMaskPrivate)
			nSelection = 2;
		
		// A valid privacy password lifts both restrictions.
		if(DejaLink.isPrivacyPasswordValid(false))
			nSelection = 0;
		
		return nSelection;
	}
	
	public Cursor searchDatabase(String sSearchText, Context context, String sIncludeRecords, String arrIncludeTables[])
	{
		// Passes null for the fields to show.
		return searchDatabase(sSearchText, context, null, sIncludeRecords, arrIncludeTables);
	}
	
	public Cursor searchDatabase(String sSearchText, Context context, short arrFieldsToShow[], String sIncludeRecords, String arrIncludeTables[])
	{
		// Passes false as the last argument.
		return searchDatabase(sSearchText, context, arrFieldsToShow, sIncludeRecords, arrIncludeTables, false);
	}
	
}
