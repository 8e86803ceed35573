/*
 * Holds shared constants for record types, field types, latitude/longitude sentinels and a
 * location-type content table, plus static helpers for delimited list strings. The list helpers
 * build on each other: listToArray splits a string and drops empty pieces, listToArrayList and
 * mergeList reuse it, and arrayToList, mergeList and normalizeList wrap lists in leading and
 * trailing delimiters so a whole entry can be matched by searching for delimiter+value+delimiter.
 * djoTypeToCLType and clTypeToDJOType translate between numeric record types and single-character
 * codes.
 */
package com.zaldanix.clusbsync.database;

import android.net.Uri;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

/**
 * Class used to contain static values used by CL databases
 */
public class CL_Tables {
	public static final String	TAG="CL_Tables";

	// Record types
	public static final short	NONE_RECORD_TYPE=0;							// NO Record type
	public static final short	CONTACTS_RECORD_TYPE=1;						// CONTACTS (People) Type
	public static final short	EVENTS_RECORD_TYPE=2;						// CALENDAR Type
	public static final short	TASKS_RECORD_TYPE=3;						// TASK Type
	public static final short	MEMO_RECORD_TYPE=4;							// MEMO Type
	public static final short	FAKE_RECURRING_EVENT_RECORD_TYPE=5;			// CALENDAR Type for recurring events
	public static final short	EXPENSE_RECORD_TYPE=6;						// Expense Type for DJO
	public static final short	HISTORY_RECORD_TYPE=7;						// History Type for DJO
	public static final short	CATEGORY_RECORD_TYPE=8;						// Category Type for DJO
	public static final short	DEAL_RECORD_TYPE=9;							// Deal Type for DJO
	public static final short	BIRTHDAY_RECORD_TYPE=10000;					// Birthday Type
	public static final short	ANNIVERSARY_RECORD_TYPE=10001;				// Anniversary Type
	public static final short	HOLIDAYS_RECORD_TYPE=10002;					// Holidays Type
	
	public static final short	PLANPLUS_MISSION_RECORD_TYPE=1010;			// Plan+ Mission
	public static final short	PLANPLUS_VALUE_RECORD_TYPE=1011;			// Plan+ Value
	public static final short	PLANPLUS_GOAL_RECORD_TYPE=1012;				// Plan+ Goal
	public static final short	PLANPLUS_COMPASS_RECORD_TYPE=1013;			// Plan+ Compass
	
	public static final String	AUTHORITY="com.zaldanix.clusb";
	
	// CL types
	public static final int		FIELDTYPE_UNKNOWN=0;
	public static final int		FIELDTYPE_STRING=1;
	public static final int		FIELDTYPE_LONG=2;
	public static final int		FIELDTYPE_INTEGER=3;
	public static final int		FIELDTYPE_DOUBLE=4;
	
	public static double LATLONG_NOT_SET=0.0;	// Latitude/longitude not set
	public static double LATLONG_INVALID=1.0;	// For an invalid latitude
	
	/**
	 * Holds six of the record types; categories, deals, recurring events, the Plan+ types and the
	 * 10000-range types are not included.
	 */
	public static final short	ALL_TYPES[]={
		CONTACTS_RECORD_TYPE, 
		EVENTS_RECORD_TYPE, 
		TASKS_RECORD_TYPE, 
		MEMO_RECORD_TYPE,
		EXPENSE_RECORD_TYPE,
		HISTORY_RECORD_TYPE};
	
	/**
	 * The private constructor keeps the class from being instantiated, since every member is
	 * static.
	 */
	private CL_Tables() {}
	
	// Get the first value from the list
	public static String getFirstEntryInList(String sList) { return getFirstEntryInList(sList, ";"); }
	/**
	 * Returns 0 when the first entry is null, blank or not a valid long; for example ";42;7;"
	 * gives 42, while ";abc;" logs the parse error and gives 0.
	 */
	public static long getFirstEntryInListAsLong(String sList) {
		long lReturn=0;
		
		String sReturn=getFirstEntryInList(sList, ";");
		if (!Utility.isNullOrWhiteSpace(sReturn)) {
			String sTemp=sReturn;
			try {
				lReturn=Long.parseLong(sReturn); 
			} catch (NumberFormatException e) {
				Log.e(TAG, "getFirstEntryInListAsLong(" + sTemp + ")", e);
			}
		}
		
		return lReturn;
	}
	/**
	 * Leading delimiters are skipped before the first entry is cut off; for example ";;a;b"
	 * becomes "a;b", indexOf gives 1 and "a" is returned, and ";;;" strips down to "", which is
	 * returned as is.
	 */
	public static String getFirstEntryInList(String sList, String delimiter) {
		String sReturn=null;
		int nFoundAt=0;
		int nLength=0;
		
		// Nothing to split, so the list is returned unchanged
		if (sList==null || sList.length()==0 || delimiter==null || delimiter.length()==0)
			return sList;
		
		nLength=delimiter.length();
		if (sList!=null && sList.length()>0) {
			// remove any leading delimiters
			while (sList.startsWith(delimiter)) {
				sList=sList.substring(nLength);
			}
			
			nFoundAt=sList.indexOf(delimiter);
			if (nFoundAt>0) sReturn=sList.substring(0, nFoundAt);
			else if (nFoundAt<0) sReturn=sList;  // only one entry
		}
		
		return sReturn;
	}
	
	// Convert a delimited list into an array of strings
	public static String[] listToArray(String list, String delimiter) {
		// Returns null for a null or empty list, otherwise an array that may be empty.
		String saReturn[]=null;
		
		ArrayList<String> ls=new ArrayList<String>();
		if (list!=null && list.length()>0) {
			// String.split treats the delimiter as a regular expression; ";a;;b;" split on ";"
			// gives "", "a", "", "b", and the filter below keeps only "a" and "b".
			String saContacts[]=list.split(delimiter);
			
			int nLength=saContacts.length;
			for(int i=0; i<nLength; i++) {
				if (saContacts[i]!=null && saContacts[i].length()>0) ls.add(saContacts[i]);
			}
			saReturn=ls.toArray(new String[ls.size()]);
		}
		
		return saReturn;
	}
	
	/**
	 * Never returns null; a null or empty input gives an empty list.
	 */
	public static ArrayList<String> listToArrayList(String list, String delimiter) {
		ArrayList<String> lsReturn=new ArrayList<String>();
		
		String as[]=listToArray(list, delimiter);
		if (as!=null && as.length>0) {
			for (String s : as) {
				lsReturn.add(s);
			}
		}
		
		return lsReturn;
	}
	
	/**
	 * Skips null and empty entries and wraps the result in delimiters; for example ["a", null,
	 * "b"] with ";" gives ";a;b;", an array of only empty strings gives ";;", and a null or empty
	 * array gives "".
	 */
	public static String arrayToList(String as[], String delimiter) {
		String sReturn="";
		
		if (as!=null && as.length>0) {
			for (String s : as) {
				if (s!=null && s.length()>0) {
					if (sReturn.length()>0) sReturn+=delimiter;
					sReturn+=s;
				}
			}
			sReturn=delimiter + sReturn + delimiter;
		}
		
		return sReturn;
	}
	
	/**
	 * lsValues must not be null, since size() is called on it directly.
	 */
	public static String arrayToList(ArrayList<String> lsValues, String delimiter) {
		String sReturn="";
		String as[]=null;
		
		as=new String[lsValues.size()];
		as=lsValues.toArray(as);
		sReturn=arrayToList(as, delimiter);
		
		return sReturn;
	}
	
	// Method used to take an existing list in sList and add the values in sMerge to it
	public static String mergeList(String sList, String sMerge, String delimiter) {
		// When sList is empty, sMerge is merged into itself, which only wraps it in delimiters and
		// drops repeated entries.
		String sReturn=sList;
		
		if (sReturn==null || sReturn.length()==0) {
			sReturn=sMerge;
		}
		
		if (sReturn!=null && sReturn.length()>0 && sMerge!=null && sMerge.length()>0) {
			String sa[]=listToArray(sMerge, delimiter);
			
			// Wrapping in delimiters lets the first and last entries be found by the
			// delimiter+s+delimiter search below; for example "a;b" merged with "b;c;c" becomes
			// ";a;b;", then only the first "c" is appended, giving ";a;b;c;".
			if (!sReturn.startsWith(delimiter)) sReturn=delimiter + sReturn;
			if (!sReturn.endsWith(delimiter)) sReturn+=delimiter;

			for (String s : sa) {
				if (sReturn.indexOf(delimiter + s + delimiter) < 0) {
					sReturn+=s + delimiter;
				}
			}
		}
		
		return sReturn;
	}
	
	/**
	 * Null or empty input gives ""; otherwise the list is wrapped in ";" and doubled delimiters
	 * are collapsed, so "a;;b" becomes ";a;b;".
	 */
	public static String normalizeList(String theList) {
		String sReturn=theList;
		
		if (sReturn!=null && sReturn.length()>0) {
			if (!sReturn.startsWith(";")) sReturn=";" + sReturn;
			if (!sReturn.endsWith(";")) sReturn+=";";
			
			// Make sure there are no two sequential delimiters
			sReturn=sReturn.replace(";;", ";");
			
			// if only ";" is left then change to ""
			if (sReturn.equals(";")) sReturn="";
		} else sReturn="";
				
		return sReturn;
	}
	
	/**
	 * Matches only whole entries because the list is normalized first; isOnList("a;bc", "b") is
	 * false, while isOnList("a;bc", "bc") is true.
	 */
	public static boolean isOnList(String list, String value) {
		boolean bReturn=false;
		
		if (Utility.isNullOrWhiteSpace(list)) return bReturn;
		if (Utility.isNullOrWhiteSpace(value)) return bReturn;
		
		list=normalizeList(list);
		
		if (list.contains(";" + value + ";")) bReturn=true;
		else bReturn=false;
		
		return bReturn;
	}
	
	// Return true if we have a non-default latitude or longitude value
	public static boolean isLatLongSet(double dLatitude, double dLongitude) {
		boolean bReturn=false;
		
		if ((dLatitude!=CL_Tables.LATLONG_NOT_SET && dLatitude!=CL_Tables.LATLONG_INVALID) ||
			(dLongitude!=CL_Tables.LATLONG_NOT_SET && dLongitude!=CL_Tables.LATLONG_INVALID))
			bReturn=true;
		
		return bReturn;
	}
	
	/**
	 * Returns the character code as an int, so CONTACTS_RECORD_TYPE gives 'A', which is 65; types
	 * without a case, such as deals, recurring events and birthdays, give 0.
	 */
	public static int djoTypeToCLType(int nDJOType) {
		int nReturn=0;

		switch (nDJOType) {
		case CONTACTS_RECORD_TYPE:
			nReturn='A';
			break;
			
		case EVENTS_RECORD_TYPE:
			nReturn='D';
			break;
			
		case TASKS_RECORD_TYPE:
			nReturn='T';
			break;
			
		case MEMO_RECORD_TYPE:
			nReturn='M';
			break;
			
		case EXPENSE_RECORD_TYPE:
			nReturn='X';
			break;
			
		case HISTORY_RECORD_TYPE:
			nReturn='H';
			break;
			
		case CATEGORY_RECORD_TYPE:
			nReturn='Y';
			break;
			
		}
		
		return nReturn;
	}
	
	/**
	 * This is the reverse of djoTypeToCLType; an unknown code gives 0, which equals
	 * NONE_RECORD_TYPE.
	 */
	public static int clTypeToDJOType(int nCLType) {
		int nReturn=0;

		switch (nCLType) {
		case 'A':
			nReturn=CONTACTS_RECORD_TYPE;
			break;
			
		case 'D':
			nReturn=EVENTS_RECORD_TYPE;
			break;
			
		case 'T':
			nReturn=TASKS_RECORD_TYPE;
			break;
			
		case 'M':
			nReturn=MEMO_RECORD_TYPE;
			break;
			
		case 'X':
			nReturn=EXPENSE_RECORD_TYPE;
			break;
			
		case 'H':
			nReturn=HISTORY_RECORD_TYPE;
			break;
			
		case 'Y':
			nReturn=CATEGORY_RECORD_TYPE;
			break;
			
		}
		
		return nReturn;
	}
	
	public static final class LocationType implements BaseColumns {
		public static final Uri CONTENT_URI=Uri.parse("content://" + AUTHORITY + "/locationtype");
		
		public static final String NAME="name";
		public static final short COL_ID=0;
		public static final short COL_NAME=1;
		
		/**
		 * The order of this projection must match COL_ID and COL_NAME, which are the column
		 * positions in it.
		 */
		public static final String FIELDS_ALL[]={_ID, NAME};
		
		public static final long ID_CONTACTS=1;
		public static final long ID_BUSINESS=2;
		public static final long ID_RESIDENCE=3;
		public static final long ID_OFFICE=4;
		public static final long ID_VENDOR=5;
		public static final long ID_RESTAURANT=6;
		public static final long ID_VENUE=7;
		public static final long ID_RESOURCE=8;
		public static final long ID_ROOM=9;
		public static final long ID_OTHER=10;
		
	}
}
