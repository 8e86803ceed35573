package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	/**
	 * Same four-slot rule as getCustomAlarmTimes, applied to the snooze slots.
	 */
	protected ArrayList<Long> getCustomSnoozeTimes()
	{
		ArrayList<Long> arrayResults = new ArrayList<Long>();
		
		for ( int i = 0; i < 4; i++ )
		{
			long lValue = 0;
			
			lValue = App.DB.getPrefLong(CL_Tables.CLPreferences.PREF_KEY_CUSTOM_SNOOZE_VALUE_X(i));
			
			if (lValue != 0)
				arrayResults.add(Long.valueOf(lValue));
		}

		return arrayResults; 
	}
	
	/**
	 * Keeps at most four custom alarm times, oldest first. A value already present changes nothing
	 * and nothing is written. Otherwise, with four stored, index 0 is dropped before appending.
	 * For example, [5, 10, 15, 20] plus 30 is stored as [10, 15, 20, 30].
	 */
	protected void updateCustomAlarmTimes(long lAlarmSetting)
	{
		ArrayList<Long> arrayTimes   = getCustomAlarmTimes();
		boolean         bFound       = false;
		int             iCounter     = 0;
		int             iArraySize   = 0;
		
		for ( Long lTime : arrayTimes )
		{
			if ( lTime.longValue() == lAlarmSetting )
			{
				bFound = true;
			}
		}
		
		if ( !bFound )
		{
			if ( arrayTimes.size() >= 4 )
				arrayTimes.remove(0);
			
			// Passing 0 stores 0, which getCustomAlarmTimes then reads back as an empty slot.
			arrayTimes.add(Long.valueOf(lAlarmSetting));
			
			iArraySize = arrayTimes.size();
			// Rewrites the slots from 0 upward, which also closes any gaps left by empty slots.
			for ( iCounter = 0; iCounter < iArraySize; iCounter++ ) 
			{
				App.DB.setPrefLong(CL_Tables.CLPreferences.PREF_KEY_CUSTOM_ALARM_VALUE_X(iCounter), arrayTimes.get(iCounter).longValue());
			}
		}		
	}
	
	/**
	 * Reads the four alarm slots. A stored 0 means an empty slot and is skipped, so the result
	 * holds 0 to 4 entries with the gaps closed up.
	 */
	protected ArrayList<Long> getCustomAlarmTimes()
	{
		ArrayList<Long> arrayResults = new ArrayList<Long>();
		
		for ( int i = 0; i < 4; i++ )
		{
			long lValue = 0;
			
			lValue = App.DB.getPrefLong(CL_Tables.CLPreferences.PREF_KEY_CUSTOM_ALARM_VALUE_X(i));
			
			if (lValue != 0)
				arrayResults.add(Long.valueOf(lValue));
		}
		
		return arrayResults; 
	}
	
	public static class PhoneNumbers
	{
		public ArrayList<PhoneNumber> m_listPhoneNumbers = new ArrayList<PhoneNumber>();
		
		protected int m_iUpdateIndex = 0;
		
		/**
		 * Reads phone columns 1 through 10. Null or blank values are dropped and the rest are
		 * trimmed, so list positions close up and need not match the column a number came from.
		 */
		public void loadFromCursor(Cursor cursor)
		{			
			m_listPhoneNumbers.clear();
			
			for ( int iIndex = 1; iIndex <= 10; iIndex++ )
			{
				PhoneNumber phone = new PhoneNumber();
				phone.m_sValue       = cursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(iIndex));
				phone.m_sCustomLabel = cursor.getString(CL_Tables.ClxContacts.getPhoneCustomLabelCol(iIndex));
				phone.m_iLabel       = cursor.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(iIndex));
				
				if ( phone.m_sValue != null)
				{
					phone.m_sValue = phone.m_sValue.trim();
					
					if (phone.m_sValue.length() > 0)
						m_listPhoneNumbers.add(phone);
				}
			}
			
			// A fresh load restarts the update ordering used by updatePhone.
			m_iUpdateIndex = 0;
		}

		/**
		 * Clears unused phone columns by default.
		 */
		public void saveToCursor(ContentValues cv)
		{
			saveToCursor(cv, true);
		}
		
		/**
		 * Writes the list in order into columns 1 through 10, so a list loaded with gaps is saved
		 * without them. Entries beyond the tenth are not written.
		 */
		public void saveToCursor(ContentValues cv, boolean bClearUnused)
		{	
			int iTotal = m_listPhoneNumbers.size();
	        
			if ( iTotal > 10 )
				iTotal = 10;
			
        	for(int i = 0; i < iTotal; i++)
			{
				PhoneNumber phone = m_listPhoneNumbers.get(i);
				
				cv.put(CL_Tables.ClxContacts.getPhoneValue(i + 1), phone.m_sValue);
				cv.put(CL_Tables.ClxContacts.getPhoneCustomLabel(i + 1), phone.m_sCustomLabel);
				cv.put(CL_Tables.ClxContacts.getPhoneLabel(i + 1), phone.m_iLabel);
			}
        	
        	// Unused columns get an empty value, an empty custom label and label 0, so numbers
        	// removed from the list do not stay in the row. Passing false leaves those columns
        	// untouched.
        	if ( bClearUnused )
        	{
	        	if ( iTotal <= 10 )
	        	{
	        		for ( int i = iTotal; i < 10; i++ )
	        		{
	   					cv.put(CL_Tables.ClxContacts.getPhoneValue(i + 1), "");
	   					cv.put(CL_Tables.ClxContacts.getPhoneCustomLabel(i + 1), "");
	   					cv.put(CL_Tables.ClxContacts.getPhoneLabel(i + 1), 0);
	        		}
	        	}
        	}
		}
		
		/**
		 * Shorthand for the first number with this label, with no custom label.
		 */
		public boolean updatePhone(int iLabel, String sValue)
		{
			return updatePhone(iLabel, 1, sValue, null);
		}
		
		public boolean updatePhone(int iLabel, int iOccurrence, String sValue)
		{
			return updatePhone(iLabel, iOccurrence, sValue, null);
		}
		
		public boolean updatePhone(int iLabel, int iOccurrence, String sValue, String sCustomLabel)
		{
			boolean bFound        = false;
			int     iCount        = 0;
			int     iTotal        = 0;
			
			// A zero or negative occurrence is treated as the first.
			if ( iOccurrence <= 0 )
				iOccurrence = 1;
			
			PhoneNumber    phone        = null;
			iTotal = m_listPhoneNumbers.size(); 

			// Counts phones carrying iLabel in list order, so an occurrence of 2 picks the second
			// number with that label. The count only rises on a match, so the break always stops
			// on a phone with that label.
			int iIndex = 0;
			for ( iIndex = 0; iIndex < iTotal; iIndex++ )
			{
				phone = m_listPhoneNumbers.get(iIndex);
				if ( phone.m_iLabel == iLabel )
					iCount++;
				
				if ( iCount == iOccurrence )
				{
					bFound = true;
					break;
				}				
			}
			
			if ( !bFound )
			{
				// A new number is appended only while the list holds fewer than 10, matching the
				// ten phone column sets that saveToCursor writes.
				if ( m_listPhoneNumbers.size() < 10 )
				{
					phone = new PhoneNumber();
					m_listPhoneNumbers.add(phone);
					
					bFound = true;
				}
			}
			
			if ( bFound )
			{
				phone.m_sValue       = sValue;
				phone.m_iLabel       = iLabel;
				phone.m_sCustomLabel = sCustomLabel;
			}

			// Move the item to the next update slot so updated entries keep their order at the front of the list
			m_listPhoneNumbers.remove(phone);
			if ( m_iUpdateIndex < m_listPhoneNumbers.size() )
				m_listPhoneNumbers.add(m_iUpdateIndex, phone);
			else
				m_listPhoneNumbers.add(phone);
			
			// m_iUpdateIndex restarts at 0 in loadFromCursor, so the first update after a load
			// lands at index 0, the second at index 1, and so on. For example, [A, B, C] with C
			// updated and then A gives [C, A, B] after both steps.
			m_iUpdateIndex++;
			
			return bFound;			
		}
		
		public PhoneNumber getPhone(int iLabel, int iOccurrence)
		{
			boolean        bFound        = false;
			int            iCount        = 0;
			int            iTotal        = 0;
			
			if ( iOccurrence <= 0 )
				iOccurrence = 1;
			
			PhoneNumber    phone        = null;
			iTotal = m_listPhoneNumbers.size(); 
			
			int iIndex = 0;
			for ( iIndex = 0; iIndex < iTotal; iIndex++ )
			{
				phone = m_listPhoneNumbers.get(iIndex);
				if ( phone.m_iLabel == iLabel )
					iCount++;
				
				if ( iCount == iOccurrence )
				{
					bFound = true;
					break;
				}				
			}		
			
			if ( bFound )
				return phone;
			
			return null;
		}
	}
	
	public static class PhoneNumber
	{
		public String m_sCustomLabel    = null;
		public String m_sValue          = null;
		public int    m_iLabel          = 0;
	}
	
    /**
     * Color index and border default to -1, and every module flag defaults to true.
     */
    public static class CategoryInfo
    {
    	public long    m_lID           = 0;
    	public String  m_sName         = null;
    	public String  m_sAccountName  = null;
    	public String  m_sAccountType  = null;
    	public int     m_iColor        = 0;
    	public int     m_iSpecialCode  = 0;
    	public int     m_iColorIndex   = -1;
    	public int     m_iColorBorder  = -1;
    	public long    m_lModifiedPC   = 0;
    	public long    m_lModifiedHH   = 0;
    	public long    m_lCalendarId   = 0;
    	public boolean m_bChecked      = false;
    	public boolean m_bIsContact    = true;
    	public boolean m_bIsCalendar   = true;
    	public boolean m_bIsTask       = true;
    	public boolean m_bIsMemo       = true;
    	public boolean m_bIsExpense    = true;
    	public boolean m_bIsHistory    = true;
    	public boolean m_bPrivate      = false;
    	public long    m_lRingtoneID   = 0;
    	public String  m_sEventAlarmID = null;
    	public String  m_sTaskAlarmID  = null;
    	
    	public CategoryInfo()
    	{
    	}
    	
    	/**
    	 * Returns the name as is, which can be null.
    	 */
    	@Override
    	public String toString()
    	{
    		return m_sName;
    	}
    }
    
    public static class IdInfo
    {
    	public long   m_lAutoId        = 0;
    	public long   m_lAndroidId     = 0;
    	public String m_sAccountName   = null;
    	public String m_sAccountType   = null;
    	
    	public IdInfo(long lAutoId, long lAndroidId, String sAccountName, String sAccountType)
    	{
    		m_lAutoId      = lAutoId;
    		m_lAndroidId   = lAndroidId;
    		m_sAccountName = sAccountName;
    		m_sAccountType = sAccountType;
    	}    	
    }
    
    public static class QueryInfo
	{
		public String   m_sTable                 = null;
        public String[] m_sFields                = null;
        public String   m_sSelection             = null;
        public String[] m_sSelectionArgs         = null;
        public String   m_sSortOrder             = null;
        public boolean  m_bJoinCategory          = false;
        public boolean  m_bJoinContacts          = false;
		public String   m_sRawQuery              = null;
		public boolean  m_bGroupByGTDStatus      = false;
		public HashMap<String, String> m_hashMap = null;
    	public String   m_sLimit                 = null;
    	public String   m_sGroupBy               = null;
		
    	public QueryInfo()
    	{
    	}
    	
    	public QueryInfo(String table, String[] fields, String selection, String[] selectionArgs, String sortOrder)
		{
			m_sTable         = table;
	        m_sFields        = fields;
	        m_sSelection     = selection;
	        m_sSelectionArgs = selectionArgs;
	        m_sSortOrder     = sortOrder;
		}

    	public QueryInfo(String table, String[] fields, String selection, String[] selectionArgs, String sortOrder, boolean bJoinCategory)
		{
			m_sTable         = table;
	        m_sFields        = fields;
	        m_sSelection     = selection;
	        m_sSelectionArgs = selectionArgs;
	        m_sSortOrder     = sortOrder;
	        m_bJoinCategory  = bJoinCategory;
		}

    	public QueryInfo(String table, String[] fields, String selection, String[] selectionArgs, String sortOrder, boolean bJoinCategory, boolean bJoinContacts)
		{
			m_sTable         = table;
	        m_sFields        = fields;
	        m_sSelection     = selection;
	        m_sSelectionArgs = selectionArgs;
	        m_sSortOrder     = sortOrder;
	        m_bJoinCategory  = bJoinCategory;
	        m_bJoinContacts  = bJoinContacts;
		}

    	public QueryInfo(String table, String[] fields, String selection, String[] selectionArgs, String sortOrder, boolean bJoinCategory, boolean bJoinContacts, boolean bGroupByGTDStatus)
		{
			m_sTable             = table;
	        m_sFields            = fields;
	        m_sSelection         = selection;
	        m_sSelectionArgs     = selectionArgs;
	        m_sSortOrder         = sortOrder;
	        m_bJoinCategory      = bJoinCategory;
	        m_bJoinContacts      = bJoinContacts;
	        m_bGroupByGTDStatus  = bGroupByGTDStatus;
		}

    	public QueryInfo(String sRawQuery, String[] selectionArgs)
		{
			m_sRawQuery      = sRawQuery;
	        m_sSelectionArgs = selectionArgs;
		}
    	
    	/**
    	 * Debug text for the query. Arguments print as "[a, b]", or as null when there are none.
    	 * The raw query, fields and group-by are not included.
    	 */
    	@Override
    	public String toString()
    	{
    		String sResult = "";
    		String sArgs   = null;
    		
    		if ( m_sSelectionArgs != null && m_sSelectionArgs.length > 0 )
    		{
    			sArgs = "[";
    			for ( String sValue : m_sSelectionArgs )
    			{
    				if ( sArgs.length() > 1 )
    					sArgs = sArgs + ", ";
    				sArgs = sArgs + sValue;
    			}
    			sArgs = sArgs + "]";
    		}
    		
    		sResult =  "Table: " + m_sTable;
    		sResult += ", Selection: " + m_sSelection;
    		sResult += ", SelectionArgs: " + sArgs;
    		sResult += ", Sort: " + m_sSortOrder;
    		sResult += ", JoinCategory: " + m_bJoinCategory; 
    		sResult += ", JoinContacts: " + m_bJoinContacts; 
    		sResult += ", GroupByGTDStatus: " + m_bGroupByGTDStatus; 
    		sResult += ", Limit: " + m_sLimit; 
    		
    		return sResult;
    	}
	}
    
    public static class DuplicateRecord
    {
    	public int               Type          = 0;
    	public ArrayList<Long>   DuplicateIds = null;
    }
    
	public static enum OpenDatabaseResult
    {
        Success, 
        Encrypted, 
        Corrupt, 
        Missing, 
        UnknownError 
    }

	public static class ExpenseCurrencyInfo
	{
		public long                               ID              = 0;
		public String                             Symbol          = null;
		public int                                Digits          = 0;
		public boolean                            ReadOnly        = false;
	}
	
	public static class ExpenseMethodInfo
	{
		public long                               ID              = 0;
		public String                             Name            = null;
		
		public ExpenseMethodInfo()
		{
			
		}
		
		public ExpenseMethodInfo(long lID, String sName)
		{
			ID   = lID;
			Name = sName;
		}
	}

	public static class ExpenseTypeInfo
	{
		public long                               ID              = 0;
		public String                             Name            = null;
		
		public ExpenseTypeInfo()
		{
		}
		
		public ExpenseTypeInfo(long lID, String sName)
		{
			ID   = lID;
			Name = sName;
		}
	}

	class HolidayListInfo
	{
		public String FileName     = null;
		public String Preference   = null;
		public String DisplayName  = null;
		
		public HolidayListInfo(String sFileName, String sPreference, String sDisplayName)
		{
			FileName     = sFileName;
			Preference   = sPreference;
			DisplayName  = sDisplayName;
		}
	}
		
    public static class LinkingInfo
    {
    	public String                             m_sMultipleContactNames     = null;
    	public String                             m_sMultipleContactIds       = null;
    	public String                             m_sMultipleContactEmails    = null;
    	
		/**
		 * Splits three parallel semicolon-separated lists and pairs their parts by position. One
		 * leading and one trailing semicolon are stripped from each list first. When the lists
		 * differ in length, the shorter ones give null parts. For example, names "A;B", ids "7"
		 * and emails "x" give {A, 7, x} and {B, 0, null}.
		 */
		public static ArrayList<LinkingEntry> getLinkingInfo(String sName, String sID, String sEmail)
		{
			ArrayList<LinkingEntry>  aEntries = new ArrayList<LinkingEntry>();
			int                      iLoc     = 0;
			
			// Null inputs become empty strings, so even all-empty input yields one entry with an
			// empty name and email and an ID of 0.
			if ( sName == null )
				sName = "";
			if ( sID == null )
				sID = "";
			if ( sEmail == null )
				sEmail = "";
			
			if (sName.startsWith(";"))
				sName = sName.substring(1);
			if (sName.endsWith(";"))
				sName = sName.substring(0, sName.length() - 1);
			if (sID.startsWith(";"))
				sID = sID.substring(1);
			if (sID.endsWith(";"))
				sID = sID.substring(0, sID.length() - 1);
			if (sEmail.startsWith(";"))
				sEmail = sEmail.substring(1);
			if (sEmail.endsWith(";"))
				sEmail = sEmail.substring(0, sEmail.length() - 1);
					
			while ( sName != null || sID != null || sEmail != null )
			{
				String sNamePart  = null;
				String sIDPart    = null;
				String sEmailPart = null;
				
				if ( sName != null )
				{
					iLoc = sName.indexOf(";");
					if ( iLoc >= 0 )
					{
						sNamePart = sName.substring(0, iLoc);
						sName     = sName.substring(iLoc + 1);
					}
					else
					{
						sNamePart = sName;
						sName     = null;
					}
				}
				
				if ( sID != null )
				{
					iLoc = sID.indexOf(";");
					if ( iLoc >= 0 )
					{
						sIDPart = sID.substring(0, iLoc);
						sID     = sID.substring(iLoc + 1);
					}
					else
					{
						sIDPart = sID;
						sID     = null;
					}
				}
				
				if ( sEmail != null )
				{
					iLoc = sEmail.indexOf(";");
					if ( iLoc >= 0 )
					{
						sEmailPart = sEmail.substring(0, iLoc);
						sEmail     = sEmail.substring(iLoc + 1);
					}
					else
					{
						sEmailPart = sEmail;
						sEmail     = null;
					}
				}
				
				if ( sNamePart != null || sIDPart != null || sEmailPart != null )
				{
					LinkingEntry entry = new LinkingEntry();					
					entry.Name  = sNamePart;
					entry.Email = sEmailPart;
					
					try
					{
						// An empty or non-numeric ID leaves ID at 0 instead of aborting the whole
						// split.
						if ( sIDPart != null && sIDPart.length() > 0 )
							entry.ID = Long.parseLong(sIDPart);
					}
					catch ( NumberFormatException e )
					{
					}
					
					aEntries.add(entry);
				}
			}
			
			return aEntries;		
		}
    }
    
    public static class LinkingEntry
    {
    	public String Name    = null;
    	public long   ID      = 0;
    	public String Email   = null;
    }
	
    public static class BuildInternalTableResult
    {
    	public int m_iTotalRecords      = 0;
    	public int m_iRecurringRecords  = 0;
    	public int m_iNonRecurringRecords = 0;
    }
    
	/**
	 * Forwards progress to the wrapped callback. A false return from it sets m_bCanceling and is
	 * passed back to the caller. With no wrapped callback, progress always continues.
	 */
	protected static class EncryptDecryptProgress implements DejaLink.GenericProgressCallback 
	{
		public int                                m_iTotalRecords          = 0;
		public int                                m_iOnRecord              = 0;
		public DejaLink.GenericProgressCallback   m_cBaseCallback          = null;
		public boolean                            m_bCanceling             = false;
		
		public EncryptDecryptProgress()
		{
		}

		@Override
		public boolean onProgress(String sFilename, int iProcessed, int iTotal, int iCurrentPercent)
		{
			boolean bResult = true;
			
			if ( m_cBaseCallback != null )
				bResult = m_cBaseCallback.onProgress(sFilename, iProcessed, iTotal, iCurrentPercent);
			
			if ( !bResult )
				m_bCanceling = true;
			
			return bResult;
		}

		@Override
		public void onComplete()
		{
			if ( m_cBaseCallback != null )
				m_cBaseCallback.onComplete();
		}
	}
	
	/**
	 * Holds one pending preference write. The constructor used decides whether ValueLong or
	 * ValueStr is set, and the other stays null.
	 */
	protected static class PrefSaveCache
	{
		public String Name         = null;
		public Long   ValueLong    = null;
		public String ValueStr     = null;
		
		public PrefSaveCache()
		{
		}
		
		public PrefSaveCache(String sName, long lValue)
		{
			Name      = sName;
			ValueLong = lValue;
		}
		
		public PrefSaveCache(String sName, String sValue)
		{
			Name     = sName;
			ValueStr = sValue;
		}		
	}
	
	public boolean createPriorityString()
	{
	    return true;
	}
	
	private void onDeleteExpense(long iID)
	{
	}
	
	public static class OpportunityFields
	{
		public int    Probability           = 0;
		public double ProductTotal          = 0;
		public String ProductTotalString    = null;
		public String Process               = null;
		public String Stage                 = null;
		public long   EstimatedCloseDate    = 0;
		public String EstimatedCloseDateString = null;
		public String Note                  = null;
		
		public OpportunityFields()
		{
			
		}
		
		/**
		 * Builds the note from the string forms of the total and close date, not from ProductTotal
		 * or EstimatedCloseDate. Unset string fields print as "null". Note is appended after a
		 * blank line only when it is not empty.
		 */
		public String getFullNote()
		{
			StringBuffer strbuffer = new StringBuffer();
			strbuffer.append("Probability: " + Probability);
			strbuffer.append("\nTotal: " + ProductTotalString);
			strbuffer.append("\nProcess: " + Process);
			strbuffer.append("\nStage: " + Stage);
			strbuffer.append("\nEst. Close Date: " + EstimatedCloseDateString);
			if ( Note != null && Note.length() > 0 )
			{
				strbuffer.append("\n\n");
				strbuffer.append(Note);
			}
			
			return strbuffer.toString();
		}
	}
	
	private interface LoadTemplateListener
	{
	    public Object loadField(String fieldName, int iFieldID, Object value);
	}
	
	public Cursor getSearchItem(int type, long id)
	{
        return null;
	}
}
