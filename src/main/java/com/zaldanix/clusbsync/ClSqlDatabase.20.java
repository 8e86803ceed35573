package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import java.util.ArrayList;

/**
 * Lookup and duplicate queries over contacts, events and tasks. Each query builds a WHERE clause
 * of ? placeholders and a parallel argument list, and the two must stay in the same order.
 */
@SuppressLint("UseSparseArrays") public class ClSqlDatabase
{
	/**
	 * Returns the ids of contacts matching every given input (name, phone and email are ANDed), or
	 * null when nothing matches. It never returns an empty array. Blank inputs count as absent. If
	 * nothing matches and two or more inputs were given, each input is tried alone.
	 */
	public long[] findContact(String name, String phone, String email)
	{
        String[] projectionId = { "_id" };
        
		// Get set of ids
		ArrayList<Long> aryId = new ArrayList<Long>();
        
		// Trimming comes before the emptiness test so that an all-whitespace value is treated as
		// missing.
		if(name != null) name = name.trim();
		if(phone != null) phone = phone.trim();
		if(email != null) email = email.trim();
		if(name  != null && name.length()  == 0) name  = null;
		if(phone != null && phone.length() == 0) phone = null;
		if(email != null && email.length() == 0) email = null;
		
		// With all three inputs absent, no query runs and the method returns null.
		if(name != null || phone != null || email != null)
		{
			String where = null;
			ArrayList<String> aryArgs = new ArrayList<String>();
			
			if(name != null)
			{
				// Split full name
				String[] nameparts = CL_Tables.ClxContacts.splitFullName(name);
				String strFirstName = null;
				String strLastName  = null;
				String strLongest   = null;
				boolean bLongestIsFirstName = false;
				
				// Only elements 1 and 3 of the split are read. A result with fewer than five
				// elements leaves both null, so only displayText and fullName are matched.
				if(nameparts != null && nameparts.length >= 5)
				{
					strFirstName = nameparts[1];
					strLastName  = nameparts[3];
					
					int nNamePartFoundCount = 0;
					if(strFirstName != null && strFirstName.length() > 0) nNamePartFoundCount ++;
					if(strLastName  != null && strLastName.length() > 0)  nNamePartFoundCount ++;
					
					// Exactly one of first or last name is non-empty, and strLongest then holds
					// that one.
					if(nNamePartFoundCount == 1) bLongestIsFirstName = true;
					
					// Only one name?
					if(nNamePartFoundCount == 1)
						if(strLastName != null && strLastName.length() > 0) strLongest = strLastName;
						else strLongest = strFirstName;
				}
                                            
				// Search the entire full name against the user specified name
                where = "(displayText LIKE ? OR fullName LIKE ?";
				
                // Add the entire name incase the name is a company name
				aryArgs.add(name);
                // Both placeholders take the full name without wildcards, so LIKE must match the
                // whole column, ignoring ASCII case in SQLite.
                aryArgs.add(name);
                
                // Both parts may be non-null yet empty. If both are empty, the else branch matches
                // contacts whose first and last names are both empty.
                if(strFirstName != null && strLastName != null)
				{
	                if(bLongestIsFirstName)
					{
	                	// Is there only 1 name?
                        // If so only match first name or last name not combined
	                	where += " OR (lastName LIKE ? AND length(firstName)=0)";
	                    // The same value is bound to both clauses because a single name may be
	                    // stored either as a last name only or as a first name only.
	                    aryArgs.add(strLongest);
	                    
	                    where += " OR (length(lastName)=0 AND firstName LIKE ?)";
	                    aryArgs.add(strLongest);
					}
					else
					{
						// Match first and last name
                        where += " OR (firstName LIKE ? AND lastName LIKE ?)";
                        aryArgs.add(strFirstName);
                        aryArgs.add(strLastName);
					}
					
					// If searching for a name then also match both names within the last name if they are not empty
					if(phone == null && email == null && 
						strLastName != null && strLastName.length() > 0 &&
						strFirstName != null && strFirstName.length() > 0)
					{
	                   	where += " OR (lastName LIKE ? AND lastName LIKE ?)";
	                	// The % wrapping lets "John Smith" also find a contact whose lastName
	                	// holds both words, in either order. This clause is added only when the
	                	// name is the sole criterion.
	                	aryArgs.add("%" + strFirstName + "%");
	                    aryArgs.add("%" + strLastName + "%");
					}
				}
				else if( strLastName != null )
				{
					// Search for last name in the last name field
					where += " OR (lastName LIKE ?)";
					aryArgs.add(strLastName);
				}
				else if( strFirstName != null )
				{
					// Search for first name in the first name field
					where += " OR (firstName LIKE ?)";
					aryArgs.add(strFirstName);
				}
                
                // Close the where statement for name matching
                where += ")";
			}
			
			if(phone  != null)
			{
				// Remove phone formatting
				phone = phone.replace("(", "%").replace(")", "%").replace("-", "%").replace(" ", "%");
				
				// where is null only when no name was given; a non-empty where is joined with AND.
				if(where != null && where.length() > 0) where += " AND ";
				else if(where == null) where = "";
				where += "(";
				
				// Create string with OR syntax for all phone fields
				for(int i=0; i<10; i++ )
				{
					// Ten phone columns, getPhoneValue(1) to getPhoneValue(10), each bound to the
					// same pattern, which adds ten arguments.
					if(i > 0) where += " OR ";
					where += CL_Tables.ClxContacts.getPhoneValue(i+1) + " LIKE ?";
					aryArgs.add(phone);
				}
                       
                where += ")";
			}
			
			if(email != null)
			{
				if(where != null && where.length() > 0) where += " AND ";
				else if(where == null) where = "";
				where += "(";
				
				// Create string with OR syntax for all email fields
				for(int i=0; i<3; i++ )
				{
					// Three email columns, each bound to the email exactly, with no wildcards
					// added.
					if(i > 0) where += " OR ";
					where += CL_Tables.ClxContacts.getEmailValue(i+1) + " LIKE ?";
					aryArgs.add(email);
				}
                       
                where += ")";
			}
            
			String[] asArgs = aryArgs.toArray(new String[aryArgs.size()]);
            // where is always set here because at least one input was present.
            if(where != null && asArgs != null)
    		{
    			Cursor cursorResults;
    			cursorResults = getContacts(projectionId, where, asArgs);
    			if(cursorResults != null)
    			{
    				boolean eof = !cursorResults.moveToFirst();
    				while(!eof)
    				{
        				aryId.add(cursorResults.getLong(0));
                        eof = !cursorResults.moveToNext();
    				}
    				
    				cursorResults.close();
    			}
    		}
		}    	
    	
		long[] alngIds = null;
		
		// Did we find any matches?
		if(aryId.size() > 0)
		{
	    	// Build results array
			alngIds = new long[aryId.size()];
	        for(int i=0; i<alngIds.length; i++) alngIds[i] = aryId.get(i);
		}
		else
		{
			// If none were found then optionally we can expand our search to find possible matches
			int nNumValuesSet = 0;
			// The retries below receive the trimmed values, and phone is already in its wildcard
			// form from above. A second pass through this method leaves it unchanged because no
			// brackets, dashes or spaces remain.
			if(name  != null) nNumValuesSet ++;
			if(phone != null) nNumValuesSet ++;
			if(email != null) nNumValuesSet ++;
			
			// More than 1 value must be set to expand our search
			if(nNumValuesSet > 1)
			{
				// Try to match name by itself first
				if(name != null) alngIds = findContact(name, null, null);
					
				// Try to match email by itself
				if(alngIds == null && email != null)
				{
					alngIds = findContact(null, null, email);
				}
				
				// Try to match phone by itself
				if(alngIds == null && phone != null)
				{
					alngIds = findContact(null, phone, null);
				}
			}
		}
                		
        // Return results
        return alngIds;
	}
	
	public long[] findDuplicateContacts(ContentValues values) {
		return findDuplicateContacts(values, 0);
	}
	
	public long[] findDuplicateContacts(ContentValues values, long excludeID)
	{
		return findDuplicateContacts(values, excludeID, false);
	}
	
	public long[] findDuplicateContacts(ContentValues values, long excludeID, boolean ignoreContactsAlreadyInSyncZaldaNix) {
		String first=null, last=null, company=null, phone=null, email=null, note=null;
		
		if( values.containsKey("firstName") ) first = values.getAsString("firstName");
		if( values.containsKey("lastName")  ) last = values.getAsString("lastName");
		if( values.containsKey("companyName") ) company = values.getAsString("companyName");
		
		if( values.containsKey("phoneValue1") ) phone = values.getAsString("phoneValue1");
		if( values.containsKey("emailValue1") ) email = values.getAsString("emailValue1");
		
		if( values.containsKey("multiCategory") ) phone = values.getAsString("multiCategory");
		if( values.containsKey("notes") ) note = values.getAsString("notes");
		String suffix = null, middle = null;
		if( values.containsKey("suffix") ) suffix = values.getAsString("suffix");
		if( values.containsKey("middleName") ) middle = values.getAsString("middleName");
		
		
		// The category is null here, so the category filter in the worker never applies.
		return findDuplicateContacts(first, middle, last, company, suffix, phone, email, null, note, excludeID, ignoreContactsAlreadyInSyncZaldaNix);
	}
	
	public long[] findDuplicateContacts(String first, String middle, String last, String company, String suffix, String phone, String email, String category, String note) {
		return findDuplicateContacts(first, middle, last, company, suffix, phone, email, category, note, 0);
	}
	
	public long[] findDuplicateContacts(String first, String middle, String last, String company, String suffix, String phone, String email, String category, String note, long excludeID) {
		return findDuplicateContacts(first, middle, last, company, suffix, phone, email, category, note, excludeID, false);
	}
	
	/**
	 * Main duplicate check. It returns the ids of non-deleted contacts matching every supplied
	 * field, or null when there is no match or any exception occurs. With the ignore flag set,
	 * rows with a non-empty "id" column are dropped and only counted.
	 */
	public long[] findDuplicateContacts(String first, String middle, String last, String company, String suffix, String phone, String email, String category, String note, long excludeID, boolean ignoreContactsAlreadyInSyncZaldaNix) {
		String where = null;
		long[] alngResults = null;
		try {
			ArrayList<String> aryArgs = new ArrayList<String>();
			ArrayList<Long> aryResults = new ArrayList<Long>();
			ArrayList<String> aryWhereClauses = new ArrayList<String>();
	        String[] projectionDuplicateCheck = { "_id", "id", "multiCategory", "middleName" };
			
	        // Middle name, suffix and note do not count here. If only they are given, the else
	        // branch requires all five core fields to be empty or NULL.
	        if( (      first != null && first.length()   != 0) ||
	        	(       last != null && last.length()    != 0) ||
	        	(    company != null && company.length()  != 0) ||
	        	(      phone != null && phone.length()   != 0) ||
	        	(      email != null && email.length()   != 0) )
	        {
	        	if(first != null && first.length() > 0)
	        	{
	                aryWhereClauses.add("firstName LIKE ?");
	                aryArgs.add(first);
	        	}
	        	
	        	if(last != null && last.length() > 0)
	        	{
	                aryWhereClauses.add("lastName LIKE ?");
	                aryArgs.add(last);
	        	}
		        	
	        	if(company != null && company.length() > 0) {
	                aryWhereClauses.add("companyName LIKE ?");
	                // Company is matched as a substring, while first and last names are bound
	                // without wildcards.
	                aryArgs.add("%" + company + "%");
	        	}
	            
	        	if(middle != null && middle.length() > 0) {
	            	// A contact with an empty middle name still matches a given middle name. A
	            	// NULL middleName does not match, because length(NULL) is NULL and the OR
	            	// never becomes true.
	            	aryWhereClauses.add("(middleName LIKE ? OR length(middleName)=0)");
	            	aryArgs.add(middle);
	            }
	            
	        	// The suffix clause is added only when a suffix or a first or last name is given,
	        	// so searches by company, phone or email alone ignore suffix.
	        	if(   suffix != null && suffix.length()    > 0  ||
		        	  first  != null && first.length()     > 0  || 
		              last   != null && last.length()      > 0 )
	            {
		        	if(suffix != null && suffix.length() > 0)
		        	{
		        		aryWhereClauses.add("suffix LIKE ?");
		                aryArgs.add(suffix);
		        	}
		        	else
		        	{
		        		// With no suffix given, only contacts with an empty or NULL suffix match,
		        		// so "John Smith" does not match a stored "John Smith Jr.". LIKE ''
		        		// matches only the empty string.
		        		aryWhereClauses.add("(suffix LIKE ? OR suffix IS NULL)");
		                aryArgs.add("");
		        	}
	            }
	
	            // Only search the phone fields if a phone number was provided
	            if(phone != null && phone.length() > 0) {
		        	String strTerm;
		        	
		        	// Remove phone formatting
		        	phone = phone.replace("(", "%").replace(")", "%").replace("-", "%").replace(" ", "%");
		         
		        	String strPhoneWhere = "(";
		        	for(int i=0; i<10; i++) {
		        		if(i > 0) strPhoneWhere += " OR ";
	
		        		strTerm = CL_Tables.ClxContacts.getPhoneValue(i+1);                         
		        		strPhoneWhere += strTerm + " LIKE ?";
		        		aryArgs.add(phone);
		        	}
		        	
		        	// Close phone number grouping
		        	aryWhereClauses.add(strPhoneWhere + ")");
	            }
	            
	            if( email != null && email.length() > 0 )
		        {
		        	String strEmailWhere = "(";
		        	
		        	String strTerm;
		        	for(int i=0; i<3; i++) {
		        		if(i > 0) strEmailWhere += " OR ";
	
		        		strTerm = CL_Tables.ClxContacts.getEmailValue(i+1);
		        		strEmailWhere += strTerm + " LIKE ?";
		        		aryArgs.add(email);
		        	}
		        	
		        	// Close email grouping
		        	aryWhereClauses.add(strEmailWhere + ")");
		        }
	
	        } else {
	        	// No values make sure that the contact has no parts
	        	where = "((length(firstName)<=0 OR firstName ISNULL)";
	        	where += " AND (length(lastName)<=0 OR lastName ISNULL)";
	        	where += " AND (length(companyName)<=0 OR companyName ISNULL)";
	        	where += " AND (length(phoneValue1)<=0 OR phoneValue1 ISNULL)";	            
	        	where += " AND (length(emailValue1)<=0 OR emailValue1 ISNULL)";	            
	        	
	        	// Close name grouping
	        	where += ")";
	        	aryWhereClauses.add(where);
	        }
	        
	        // Restrict to a specific ID?
	        if( excludeID > 0 ) {
	        	// When excludeID is positive the query is limited to that single _id; the block
	        	// before the log re-runs the search without that limit if nothing was found.
	        	aryWhereClauses.add("_id=?");
	        	aryArgs.add( Long.toString(excludeID) );
	        }
	        
	        if( note != null && note.length() > 0 )
	        {
	        	aryWhereClauses.add("notes LIKE ?");
                aryArgs.add(note);
	        }
	    
	        // Always appended, so aryWhereClauses is never empty and the size checks below always
	        // pass; only non-deleted contacts are returned.
	        aryWhereClauses.add("clxdeleted=?");
	        aryArgs.add("0");
	        
	        if( aryWhereClauses.size() > 0 )
	        {
		        where = "";
		        int nClauseCount = aryWhereClauses.size();
		        for( int i=0; i<nClauseCount; i++)
		        {
		        	if( i > 0 ) where += " AND ";
		        	where += aryWhereClauses.get(i);
		        }
	        }
	        
        	// A null category becomes "", which turns off the category check below.
        	String strCategories = category;
			if(strCategories == null) strCategories = "";
	        
			// Run the query
	        Cursor cursor = null;
	        int nIgnoreCount = 0;
	        if(aryWhereClauses.size() > 0)
	        {
	        	cursor = getContacts(projectionDuplicateCheck, where, aryArgs.toArray(new String[aryArgs.size()]));
	            if(cursor != null )
	            {
	                boolean valuesFound = cursor.moveToFirst();
		            if(valuesFound == true)
		            {
		            	int nCategoryIndex, nIdIndex, nSyncIdIndex, nMiddleNameIndex; 
		            	// These indexes follow the order of projectionDuplicateCheck (_id, id,
		            	// multiCategory, middleName) and must change with it.
		            	nCategoryIndex = 2;
		            	nIdIndex = 0;
		            	nSyncIdIndex = 1;
		            	nMiddleNameIndex = 3;
		            	
		            	boolean eof = false;
	    	            while(!eof)
	    	            {
	    	            	String strSyncId = null;
	    	            	
		        			// Optionally return the number of contacts that are in the sync cache and only
		        			// return the number of contacts from other users
		        			if( ignoreContactsAlreadyInSyncZaldaNix )
		        			{
		        				strSyncId = cursor.getString(nSyncIdIndex);
		        			}
	    	            	        	            	
	    	            	long lngId = cursor.getLong(nIdIndex);
		        			String strContactCategories = cursor.getString(nCategoryIndex);
	    	            	if( strContactCategories == null ) strContactCategories = "";
	    	            	String strContactMiddleName = cursor.getString(nMiddleNameIndex);
	    	            	boolean bAddToResults = true;
	    	            	
		        			// Do the categories match? Every requested category must be on the contact
		        			if( strCategories.length() > 0 && strContactCategories.length() > 0 )
		        			{
		        				String[] asCategories = CL_Tables.Categories.categoriesToArray(strCategories);
		        				for( int nCategory=0; nCategory<asCategories.length; nCategory++ )
		        				{
		        					if( strContactCategories.indexOf(";" + asCategories[nCategory] + ";") < 0 )
		        					{
		        						bAddToResults = false;
		        						break;
		        					}
		        				}
		        			}
		        			
		        			// A category mismatch is checked first. Both ignored cases only raise
		        			// nIgnoreCount, which is used just for the log.
		        			if( bAddToResults == false )
		        			{
		        				// Contact has different category that the contact being compared
		        				nIgnoreCount ++;
		        			}
		        			else if( strSyncId != null && strSyncId.length() != 0 )
		        			{
		        				// Contact has been previously synced so ignore if required
		        				nIgnoreCount ++;
		        			}
		        			else
		        			{
		        				aryResults.add(lngId);
		        			}

		        			eof = cursor.moveToNext() ? false : true;
		        			
	    	    		}
	            	}
	                
	                // Close results
	                cursor.close();
	                cursor = null;
	            }
	            
	            if( aryResults.size() > 0 )
	            {
	            	alngResults = new long[aryResults.size()];
	            	for(int i=0; i<alngResults.length; i++) alngResults[i] = aryResults.get(i);
	            }
			}
	        
	        // If an ID was provided and no contacts were found then requery without restricting to that id
	        if( excludeID > 0 && (alngResults == null || alngResults.length == 0) )
	        {
	        	// Runs only when the id-limited query found nothing. It goes through the
	        	// ten-argument overload, so the ignore flag is false here. The phone passed in is
	        	// already in wildcard form, and replacing the characters again changes nothing. An
	        	// empty strCategories has the same effect as a null category.
	        	alngResults = findDuplicateContacts(first, middle, last, company, suffix, phone, email, strCategories, note, 0);
	        }
	        else
	        {
	        	// Logged only when no fallback query ran.
	        	Log.d("ClSqlDatabase", "findDuplicateContact(" + first + ", " + last + ", " + company + ", " + phone + ", " + email + ") found " + aryResults.size() + " matches (" + nIgnoreCount + " ignored since already in sync or category mismatch)");
	        }
	        
		} catch (Exception ex) {
			// After an exception the method returns null unless the result array had already been
			// built.
			Log.e("ClSqlDatabase", "findDuplicateContacts()", ex);
		}
		
		return alngResults;
	}
	
	public long[] findDuplicateEvents(ContentValues values) {
		return findDuplicateEvents(values, false);
	}
	
	/**
	 * When present, the timestamp and allDay keys must hold convertible, non-null numbers. This
	 * method has no try, so a failure from longValue() or intValue() reaches the caller.
	 */
	public long[] findDuplicateEvents(ContentValues values, boolean ignoreAddressThatIsAlreadyInSyncZaldaNix) {
		String subject=null, rrule=null, note=null, multiContactIds=null; 
		long startUTC=0, endUTC=0;
		boolean allDay=false;
		if( values.containsKey("subject") ) subject = values.getAsString("subject");
		if( values.containsKey("startTimestampUTC") ) startUTC = values.getAsLong("startTimestampUTC").longValue();
		if( values.containsKey("endTimestampUTC") ) endUTC = values.getAsLong("endTimestampUTC").longValue();
		if( values.containsKey("allDay")   ) allDay = values.getAsInteger("allDay").intValue() == 1 ? true : false;
		if( values.containsKey("rrule")     ) rrule = values.getAsString("rrule");
		if( values.containsKey("note") )      note = values.getAsString("note");
        if( values.containsKey("multiContactIds") ) multiContactIds  = values.getAsString("multiContactIds");
		
		return findDuplicateEvents(subject, startUTC, endUTC, allDay, rrule, note, multiContactIds, ignoreAddressThatIsAlreadyInSyncZaldaNix);
	}
	
	public long[] findDuplicateEvents(String subject, long startUTC, long endUTC, boolean allDay, String rrule, String note, String contactIds) {
		return findDuplicateEvents(subject, startUTC, endUTC, allDay, rrule, note, contactIds, false);
	}
	
	/**
	 * A zero start or end time adds no time constraint, but allDay is always constrained. Returns
	 * null when nothing matches or an exception occurs.
	 */
	public long[] findDuplicateEvents(String subject, long startUTC, long endUTC, boolean allDay, String rrule, String note, String contactIds, boolean ignoreAddressThatIsAlreadyInSyncZaldaNix) {
		long[] alngResults = null;
		try {
			ArrayList<String> aryArgs = new ArrayList<String>();
			ArrayList<Long> aryResults = new ArrayList<Long>();
			ArrayList<String> aryWhereClauses = new ArrayList<String>();
	        String[] projectionDuplicateCheck = { "_id", "id" };
			
	        if( subject != null && subject.length() > 0)
	        {
	        	aryWhereClauses.add("subject LIKE ?");
	        	aryArgs.add(subject);
	        }
	        
        	if( startUTC != 0 )
            {
	        	aryWhereClauses.add("startTimestampUTC=?");
	        	aryArgs.add( Long.toString(startUTC) );
            }
        	
        	if( endUTC != 0 )
            {
                aryWhereClauses.add("endTimestampUTC=?");
                aryArgs.add( Long.toString(endUTC) );
            }
        	
        	aryWhereClauses.add("allDay=?");
            aryArgs.add(allDay ? "1" : "0");
        	
        	if( rrule != null && rrule.length() != 0 )
            {
                aryWhereClauses.add("rrule=?");
                aryArgs.add( rrule );
            }
        	else
        	{
        		// With no rrule given, only events whose rrule is empty or NULL match, so
        		// recurring events are excluded.
        		aryWhereClauses.add("(rrule=? OR rrule ISNULL)");
        		aryArgs.add("");
        	}
	        
	        if( note != null && note.length() > 0 )
	        {
                aryWhereClauses.add("note LIKE ?");
                aryArgs.add("" + note);
	        }
	        
	        if( contactIds != null && contactIds.length() > 0 )
	        {
	        	String[] asValues = CL_Tables.listToArray(contactIds, ";");
	        	
	        	if( asValues != null && asValues.length > 0 )
	        	{
	        		// Search for every event that contains the first (and second) contact ID
	        		aryWhereClauses.add("multiContactIds LIKE ?");
                    aryArgs.add(";" + asValues[0] + ";");
                    
                    if(  asValues.length > 1 )
                    {
                    	aryWhereClauses.add("multiContactIds LIKE ?");
                        aryArgs.add(";" + asValues[1] + ";");
                    }
	        	}
	        }
	    
	        // Always appended, so the clause list is never empty.
	        aryWhereClauses.add("clxdeleted=?");
	        aryArgs.add("0");
	        
	        String where;
	        where = "";
	        
	        Cursor cursor = null;
	        int nIgnoreCount = 0;
	        if(aryWhereClauses.size() > 0)
	        {
	        	int nClauseCount = aryWhereClauses.size();
		        for( int i=0; i<nClauseCount; i++)
		        {
		        	if( i > 0 ) where += " AND ";
		        	where += aryWhereClauses.get(i);
		        }
		        
	        	cursor = getEvents(projectionDuplicateCheck, where, aryArgs.toArray(new String[aryArgs.size()]), null);
	            if(cursor != null )
	            {
	                boolean valuesFound = cursor.moveToFirst();
		            if(valuesFound == true)
		            {
		            	// These indexes follow projectionDuplicateCheck (_id, id).
		            	int nIdIndex, nSyncIdIndex; 
		            	nIdIndex = 0;
		            	nSyncIdIndex = 1;
		            	
		            	boolean eof = false;
	    	            while(!eof)
	    	            {
	    	            	String strSyncId = null;
	    	            	
		        			// Optionally return the number of events that are in the sync cache and only
		        			// return the number of events from other users
		        			if( ignoreAddressThatIsAlreadyInSyncZaldaNix )
		        			{
		        				strSyncId = cursor.getString(nSyncIdIndex);
		        			}
	    	            	        	            	
	    	            	long lngId = cursor.getLong(nIdIndex);
	    	            	
		        			if( strSyncId != null && strSyncId.length() != 0 )
		        			{
		        				// Event has been previously synced so ignore if required
		        				nIgnoreCount ++;
		        			}
		        			else
		        			{
		        				aryResults.add(lngId);
		        			}

		        			eof = cursor.moveToNext() ? false : true;
		        			
	    	    		}
	            	}
	                
	                // Close results
	                cursor.close();
	                cursor = null;
	            }
	            
	            if( aryResults.size() > 0 )
	            {
	            	alngResults = new long[aryResults.size()];
	            	for(int i=0; i<alngResults.length; i++) alngResults[i] = aryResults.get(i);
	            }
			}
	        
	        Log.d("ClSqlDatabase", "findDuplicateEvents(" + subject + ", " + startUTC + ", " + endUTC + ", " + allDay + ") found " + aryResults.size() + " matches (" + nIgnoreCount + " ignored since already in sync)");
	        
		} catch (Exception ex) {
			Log.e("ClSqlDatabase", "findDuplicateEvents()", ex);
		}
		
		return alngResults;
	}
	
	public long[] findDuplicateTasks(ContentValues values) {
		String subject=null, note=null, multiContactIds=null; 
		long startDate=0, startTimestamp=0;
		if( values.containsKey("subject") ) subject = values.getAsString("subject");
		if( values.containsKey("startDate2") ) startDate = values.getAsLong("startDate2").longValue();
		if( values.containsKey("startTimestamp") ) startTimestamp = values.getAsLong("startTimestamp").longValue();
		if( values.containsKey("note") )      note = values.getAsString("note");
        if( values.containsKey("multiContactIds") ) multiContactIds  = values.getAsString("multiContactIds");
		return findDuplicateTasks(subject, startDate, startTimestamp, note, multiContactIds);
	}
	
	/**
	 * With an empty subject and both dates zero, the task must also have an empty subject and both
	 * date columns zero. With an empty subject and a date given, the subject is not constrained.
	 * Every match is returned, since no rows are skipped here.
	 */
	public long[] findDuplicateTasks(String subject, long startDate, long startTimestamp, String note, String contactIds) {
		long[] alngResults = null;
		try {
			ArrayList<String> aryArgs = new ArrayList<String>();
			ArrayList<Long> aryResults = new ArrayList<Long>();
			ArrayList<String> aryWhereClauses = new ArrayList<String>();
	        String[] projectionDuplicateCheck = { "_id", "id" };
			
	        if( subject != null && subject.length() > 0 )
	        {
	        	aryWhereClauses.add("subject LIKE ?");
	        	aryArgs.add(subject);
	        }
	        else if(startDate == 0 && startTimestamp == 0)
	        {
	        	String strWhere = "((length(subject)<=0 OR subject ISNULL)";
	        	strWhere += " AND startTimestamp=? AND startDate2=?" + ")";
	        	aryWhereClauses.add(strWhere);
	        	aryArgs.add("0");
	        	aryArgs.add("0");
	        }
	        
        	if( startDate != 0 )
            {
        		aryWhereClauses.add("startDate2=?");
	        	aryArgs.add( Long.toString(startDate) );
            }
        	
        	if( startTimestamp != 0 )
            {
                aryWhereClauses.add("startTimestamp=?");
                aryArgs.add( Long.toString(startTimestamp) );
            }
	        
	        if( note != null && note.length() > 0 )
	        {
                aryWhereClauses.add("note LIKE ?");
                aryArgs.add("" + note);
	        }
	        
	        if( contactIds != null && contactIds.length() > 0 )
	        {
	        	String[] asValues = CL_Tables.listToArray(contactIds, ";");
	        	
	        	if( asValues != null && asValues.length > 0 )
	        	{
	        		// Search for every task that contains the first (and second) contact ID
	        		aryWhereClauses.add("multiContactIds LIKE ?");
                    aryArgs.add(";" + asValues[0] + ";");
                    
                    if(  asValues.length > 1 )
                    {
                    	aryWhereClauses.add("multiContactIds LIKE ?");
                        aryArgs.add(";" + asValues[1] + ";");
                    }
	        	}
	        }
	    
	        aryWhereClauses.add("clxdeleted=?");
	        aryArgs.add("0");
	        
	        String where;
	        where = "";
	        
	        Cursor cursor = null;
	        int nIgnoreCount = 0;
	        
        	// Built before the size check; the clxdeleted clause guarantees at least one clause.
        	int nClauseCount = aryWhereClauses.size();
	        for( int i=0; i<nClauseCount; i++)
	        {
	        	if( i > 0 ) where += " AND ";
	        	where += aryWhereClauses.get(i);
	        }
	        
	        if(aryWhereClauses.size() > 0)
	        {
	        	cursor = getTasks(projectionDuplicateCheck, where, aryArgs.toArray(new String[aryArgs.size()]), null);
	            if(cursor != null )
	            {
		            if(cursor.moveToFirst())
		            {
		            	int nIdIndex; 
		            	nIdIndex = 0;
		            	
		            	boolean eof = false;
	    	            while(!eof)
	    	            {
	    	            	long lngId = cursor.getLong(nIdIndex);
	    	            	aryResults.add(lngId);
		        			eof = cursor.moveToNext() ? false : true;
	    	    		}
	            	}
	                
	                // Close results
	                cursor.close();
	                cursor = null;
	            }
	            
	            if( aryResults.size() > 0 )
	            {
	            	alngResults = new long[aryResults.size()];
	            	for(int i=0; i<alngResults.length; i++) alngResults[i] = aryResults.get(i);
	            }
			}
	        
	        Log.d("ClSqlDatabase", "findDuplicateTasks(" + subject + ", " + startDate + ", " + startTimestamp + ") found " + aryResults.size() + " matches (" + nIgnoreCount + " ignored since already in sync)");
	        
		} catch (Exception ex) {
			Log.e("ClSqlDatabase", "findDuplicateTasks()", ex);
		}
		
		return alngResults;
	}
}
