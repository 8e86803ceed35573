/*
 * Applies memo and history records received over a PPP host link to the local database, deletes
 * local records when asked, and builds the header rows and field lists for each record type,
 * chosen by the codes 'A', 'D', 'T', 'M' and 'H'. The update methods share per-sync state:
 * m_lSyncStart stamps modification times, the synced-autoid tables hold rows already written in
 * this sync so duplicate matching passes over them, and the wireless-to-autoid tables learn ids of
 * newly inserted rows. getHeaders and getHeaderMap call setHeaderMaps before reading the header
 * tables; initializeFieldList does not, so one of them must run first. Outgoing command and header
 * rows are wrapped in ClxPPPData records and handed to the host's MakeRecord.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class PPPSync
{
	/**
	 * Host link that reports compression support and receives the records built by addCommandRow
	 * and addHeaderRow.
	 */
	private ClxPPPHostService m_cHost 	= null;
	/**
	 * When set, deleteContact also removes the record through m_cContactsSync, which must then be
	 * non-null.
	 */
	protected boolean 			m_bSyncToAndroidContact 	= false;
	/**
	 * When set, deleteEvent also removes the record through m_cCalendarSync, which must then be
	 * non-null.
	 */
	protected boolean 			m_bSyncToAndroidCalendar 	= false;
	private ContactsSyncInterface m_cContactsSync 		= null;
	private CalendarSync      m_cCalendarSync 			= null;

	//Hash Tables that store the Header Field Names to Fields Description
	private Hashtable<String, FieldInfo> m_cHeaderMapA = null;
	/**
	 * All five tables start null; initializeFieldList reads the selected one without a null check,
	 * so setHeaderMaps must have filled them first.
	 */
	private Hashtable<String, FieldInfo> m_cHeaderMapD = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapT = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapM = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapH = null;

	//Maps of wireless ID to Auto ID
	private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
	/**
	 * A new entry is added only after a successful insert with a non-null wireless id; a null
	 * table is simply skipped.
	 */
	private Hashtable<String, Long> m_mapWirelessToAutoidH = null;

	/**
	 * During duplicate matching a null table means no match is taken, but the final put after a
	 * write has no null check, so this table must exist whenever App.DB is set.
	 */
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;

	/**
	 * Written to modifiedHH on every memo and history write, and to sortTime on memos, so the
	 * caller sets it before applying records.
	 */
	public long m_lSyncStart = 0;
	
	/**
	 * Gathers the incoming fields into column values, then writes to lAutoidDB when it is
	 * non-zero, else to the first duplicate not yet written in this sync, else inserts a new row.
	 * Returns the row id used, a negative value when an insert fails, or lAutoidDB unchanged when
	 * App.DB is null.
	 */
	protected long updateMemo(long lAutoidDB, String sWirelessId, String sData, ArrayList<FieldInfo> cFields)
	{
		ContentValues values 	= new ContentValues();
		FieldInfo cField 		= null;
		int iNumFields 			= cFields.size();

		// Sub values that are going to be converted into note
		String sSubject = null;
		String sNote = null;
		String sNewNote = null;
		String sCategory = null;
		String sMultipleContactIDs = null;
		String sMultipleContactNames = null;
		String sFieldName = null;
		int    iVal = 0;

		for (int iIndex = 0; iIndex < iNumFields; iIndex++)
		{
			cField = cFields.get(iIndex);

			// Only ids below 100000 have a column name in the table; higher ids leave sFieldName
			// as it was.
			if (cField.m_lFieldID < 100000)
				sFieldName = Memos.MEMOS_FIELDS_ALL[(int) cField.m_lFieldID];

			// Fields of type 7 or 6 are skipped before any field id is checked.
			if ((cField.m_iFieldType == 7) || (cField.m_iFieldType == 6))
			{
				// Do nothing
			}
			else if (cField.m_lFieldID == 4) // Category
				sCategory = cField.m_sData;
			else if (cField.m_lFieldID == 100004) // Linked Contact IDs
				sMultipleContactIDs = cField.m_sData;
			else if (cField.m_lFieldID == 100005) // Linked Contact Names
				sMultipleContactNames = cField.m_sData;
			else if (cField.m_lFieldID == 3) // Note
				sNote = cField.m_sData;
			else if (cField.m_lFieldID == 9) // New Note
				sNewNote = cField.m_sData;
			else if (cField.m_lFieldID == 1) // Subject
				sSubject = cField.m_sData;
			else if (cField.m_lFieldID == 100035) // Ignore ROWID/AutoId
			{
			}
			else if (cField.m_iFieldType == 0) // Text fields
				values.put(sFieldName, cField.m_sData);
		}

		// A subject of "-" counts as no subject. With a subject, the note is rebuilt from it:
		// subject "Shop" and new note "milk" give note "Shop\n\nmilk".
		if ((sSubject != null) && (sSubject.length() > 0) && (!sSubject.equals("-")))
		{
			values.put("subject", sSubject);
			values.put("newnote", sNewNote);
			values.put("note", sSubject + "\n\n" + sNewNote);
		}
		else
		{
			// No subject given, so split it out of the note
			String[] asSubNote = Memos.splitNoteField(sNote);
			values.put("subject", asSubNote[0]);
			values.put("newnote", asSubNote[1]);
			values.put("note", sNote);
			sSubject = asSubNote[0];
		}
		
		// clxcategory takes the value getFirstCategory picks from the comma-separated list; the
		// commas then become semicolons for multiCategory and the category update, so "Work,Home"
		// becomes "Work;Home".
		values.put("clxcategory", Categories.getFirstCategory(sCategory, ","));
		sCategory = (sCategory!=null?sCategory.replace(",",";"):sCategory);
		values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
		
		long lUpdateId = lAutoidDB;
		//Update The Memo categories
		if (sCategory != null && sCategory.length() > 0)
		{
			// Categories and their linked contacts are registered only for a non-empty list.
			addOrUpdateCategories( sCategory, sMultipleContactIDs, sMultipleContactNames, 4);	
		}

		// Update the deleted flag
		iVal = 0;
		// Resetting the deleted flag means a matched row that was marked deleted is live again
		// after the write.
		values.put("clxdeleted", iVal);

		if (sWirelessId != null) 
			values.put("wirelessID", sWirelessId);

		values.put("modifiedHH", m_lSyncStart);
		values.put("sortTime", m_lSyncStart);

		if (App.DB != null)
		{
			// Stripping happens before the duplicate search, so the search and the write see the
			// same values.
			ClSqlDatabase.removeUnsupported(values); // Remove unsupported fields
			
			// An id of 0 means the incoming record carried no row id.
			if (lUpdateId == 0)
			{
				// No ROWID/AutoId, so attempt to find the record
				long[] alDuplicate = App.DB.findDuplicateMemos(values);
				if ((alDuplicate != null) && (alDuplicate.length > 0))
				{
					for (long lMatch : alDuplicate)
					{
						// Rows already written in this sync are passed over so that two incoming
						// records with the same content do not merge into one row. With duplicates
						// [12, 15] and 12 already written, 15 is used; if both were written,
						// lUpdateId stays 0 and a new row is inserted.
						if ( (m_mapSyncedAutoidM != null) && (!m_mapSyncedAutoidM.containsKey(lMatch)) )
						{
							// Change the update id to existing match
							lUpdateId = lMatch;
							Log.d("PPPSync", "Found duplicate match (" + lUpdateId + ")");
							break;
						}
						else
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lMatch + ")");
					}
				}
			}
			
			if (lUpdateId != 0) 
			{
				Log.d("PPPSync", "updateMemo() updating " + sSubject);

				// A failed update is only logged; the id is still returned and marked as written.
				if (App.DB.updateMemo(lUpdateId, values) < 0)
				{
					Log.d("PPPSync", "WARNING!! update FAILED!");
				}
			}
			else 
			{
				Log.d("PPPSync", "updateMemo() adding " + sSubject);

				// The new id is stored under the wireless id so later lookups by wireless id find
				// this row.
				lUpdateId = App.DB.insertMemo(values);
				if (lUpdateId < 0)
				{
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				}
				else if ((m_mapWirelessToAutoidM != null) && (sWirelessId != null))
				{
					m_mapWirelessToAutoidM.put(sWirelessId, lUpdateId);
				}
			}
			
			// Mark synced
			if (lUpdateId >= 0)
				m_mapSyncedAutoidM.put(lUpdateId, true);
		}

		return lUpdateId;
	}
	
	/**
	 * Follows the same id, duplicate, update-or-insert path as updateMemo, and also handles select
	 * fields, date-time fields and phone-based contact linking. Unlike memos, it sets no sortTime.
	 */
	protected long updateHistory(long lAutoidDB, String sWirelessId, String sData, ArrayList<FieldInfo> cFields)
	{
		ContentValues values 	= new ContentValues();
		FieldInfo cField 		= null;
		int iNumFields 			= cFields.size();
		String sNote 			= null;
		String sCategory 		= null;
		String sMultipleContactIDs = null;
		String sMultipleContactNames = null;
		String sPhone1ID = null;
		String sPhone2ID = null;
		String sPhone3ID = null;
		String sFieldName = null;
		int iVal = 0;

		for (int iIndex = 0; iIndex < iNumFields; iIndex++) 
		{
			cField = cFields.get(iIndex);

			// Same lookup as for memos, using the history column names.
			if (cField.m_lFieldID < 100000)
				sFieldName = History.FIELDS_ALL[(int) cField.m_lFieldID];

			if ((cField.m_iFieldType == 7) || (cField.m_iFieldType == 6))
			{
				// Do nothing
			}
			else if (cField.m_lFieldID == 2) // Category
				sCategory = cField.m_sData;
			else if (cField.m_lFieldID == 100004) // Linked Contact IDs
				sMultipleContactIDs = cField.m_sData;
			else if (cField.m_lFieldID == 100005) // Linked Contact Names
				sMultipleContactNames = cField.m_sData;
			else if (cField.m_lFieldID == 100007) // Linked Contact phone id 1
				sPhone1ID = cField.m_sData;
			else if (cField.m_lFieldID == 100008) // Linked Contact phone id 2
				sPhone2ID = cField.m_sData;
			else if (cField.m_lFieldID == 100009) // Linked Contact phone id 3
				sPhone3ID = cField.m_sData;
			else if (cField.m_lFieldID == 100035) // Ignore ROWID/AutoId
			{
			}
			else if (cField.m_iFieldType == 0) // Text fields
			{
				// The note is kept only for the log lines and is still stored as a normal column.
				if (cField.m_lFieldID == 9) // Note, used for logging
					sNote = cField.m_sData;

				values.put(sFieldName, cField.m_sData);
			}
			else if (cField.m_iFieldType == 11) // Select field
			{
				// A select value of "-" is not put, so on an update that column keeps its stored
				// value.
				if (!cField.m_sData.equals("-"))
				{
					values.put(sFieldName, cField.m_sData);
				}
			}
			else if (cField.m_iFieldType == 9) // DateTime
			{
				String sDate = cField.m_sData;
				// The date text is converted with Helper.ConvertDate and stored as the long from
				// getTime().
				values.put(sFieldName, Long.valueOf(Helper.ConvertDate(sDate, 1, false).getTime()));
			}
		}// End of For

		// A null or "-" category leaves all category columns untouched; an empty string still sets
		// them but skips the category update.
		if ((sCategory != null) && (!sCategory.equals("-")))
		{
			values.put("category", Categories.getFirstCategory(sCategory, ","));
			sCategory = sCategory.replace(",",";");
			values.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
			//Update the categories
			if (sCategory.length() > 0)
			{
				addOrUpdateCategories( sCategory, sMultipleContactIDs, sMultipleContactNames, 7);
			}
		}
		
		//Update linked contact IDs
		if ((sPhone1ID != null) || (sPhone2ID != null) || (sPhone3ID != null))
		{
			// Phone ids are resolved to linked contact ids and names, using tab as the separator
			// argument; when a match is found, those contacts are also flagged as changed.
			ClSqlDatabase.LinkingInfo cInfo = App.DB.findLinkingInfo(sPhone1ID, sPhone2ID, sPhone3ID, "\t");
			if (cInfo != null)
			{
				values.put("contactIds", cInfo.m_sMultipleContactIds);
				values.put("contactNames", cInfo.m_sMultipleContactNames);
				addChangedLinkedContactIds(cInfo.m_sMultipleContactIds);
			}
		}

		//Update deleted flag
		iVal = 0;
		values.put("clxdeleted", iVal);

		if (sWirelessId != null) 
			values.put("wirelessID", sWirelessId);
		values.put("modifiedHH", m_lSyncStart);
		
		long lUpdateId = lAutoidDB;
		if (App.DB != null)
		{
			ClSqlDatabase.removeUnsupported(values); // Remove unsupported fields
			if (lUpdateId == 0)
			{
				// No ROWID/AutoId, so attempt to find the record
				long[] alDuplicate = App.DB.findDuplicateHistories(values);
				if ((alDuplicate != null) && (alDuplicate.length > 0))
				{
					for (long lMatch : alDuplicate)
					{
						if ((m_mapSyncedAutoidH != null) && (!m_mapSyncedAutoidH.containsKey(lMatch)) )
						{
							// Change the update id to existing match
							lUpdateId = lMatch;
							Log.d("PPPSync", "Found duplicate match (" + lUpdateId + ")");
							break;
						}
						else
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lMatch + ")");
					}
				}
			}

			if (lUpdateId != 0)
			{
				Log.d("PPPSync", "updateHistory() updating " + sNote);

				// History rows are written through the History helpers rather than App.DB.
				if (History.update(lUpdateId, values) < 0)
					Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else
			{
				Log.d("PPPSync", "updateHistory() adding " + sNote);

				lUpdateId = History.insert(values);

				if (lUpdateId < 0)
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				else if ((m_mapWirelessToAutoidH != null) && (sWirelessId != null))
					m_mapWirelessToAutoidH.put(sWirelessId, lUpdateId);
			}
			
			// Mark synced
			if (lUpdateId >= 0)
				m_mapSyncedAutoidH.put(lUpdateId, true);
		}

		return lUpdateId;
	}
	
	/**
	 * Maps each row's wirelessID to its _id for the given type code. Rows with a null wirelessID
	 * are left out, and when two rows share a wirelessID the one read last wins. An unknown code
	 * or a null App.DB yields an empty map.
	 */
	private Hashtable<String, Long> buildWirelessIdMap(int iAction)
	{
		Hashtable<String, Long> map = new Hashtable<String, Long>();
		if (App.DB != null)
		{
			String[] asColumns =
			{
				"_id",
				"wirelessID"
			};
			Cursor c = null;
			boolean bMoreRecords = false;
			switch (iAction)
			{
			case 'A':
				c = App.DB.getContacts(asColumns, null, null);
				break;
			case 'D':
				c = App.DB.getEvents(asColumns, null, null, null);
				break;
			case 'T':
				c = App.DB.getTasks(asColumns, null, null, null);
				break;
			case 'M':
				c = App.DB.getMemos(asColumns, null, null, null);
				break;
			case 'H':
				c = History.getHistory(asColumns, null, null, null);
				break;
			}

			if (c != null)
			{
				// moveToFirst returns false on an empty cursor, so the loop body never runs and
				// the cursor is still closed.
				for (bMoreRecords = c.moveToFirst(); bMoreRecords; bMoreRecords = c.moveToNext())
				{
					long lId = c.getLong(0);
					String sWirelessId = c.getString(1);
					if (sWirelessId != null)
						map.put(sWirelessId, lId);
				}
				c.close();
			}
		}

		return map;
	}

	/**
	 * Turns the PC's BEL separators into tabs and CR into LF, so "a\007b\rc" becomes "a\tb\nc" and
	 * a CRLF pair becomes "\n\n". Null is returned as null.
	 */
	public static String translateToHH(String sData)
	{
		if (sData != null)
		{
			sData = sData.replace('\007', '\t');
			sData = sData.replace('\r', '\n');
		}
		return sData;
	}
	
	/**
	 * Reverses translateToHH and also drops NUL characters: "x\ty\n" becomes "x\007y\r". LF is
	 * replaced before tab, and two LFs become two CRs.
	 */
	public static String translateToPC(String sData)
	{
		if (sData != null)
		{
			sData = sData.replace('\n', '\r');
			sData = sData.replace('\t', '\007');
			sData = sData.replace("\0", "");
		}
		return sData;
	}
	
	// Scales a priority in the range 1..iMax onto the range of the current task priority style
	private int normalizePriority(int iPriority, int iMax)
	{
		int iResult = iPriority;
		int iPalm = Tasks.getPriorityStyle() == 1 ? 5 : 3;

		if (iMax > 0)
		{
			// When the target range is smaller than iMax, the division rounds up; otherwise it
			// truncates. With iMax 9 and a top value of 3, priority 4 gives (12+8)/9 = 2; with
			// iMax 3 and a top value of 5, priority 2 gives 10/3 = 3.
			if (iPalm < iMax)
				iResult = (iPriority * iPalm + iMax - 1) / iMax;
			else 
				iResult = iPriority * iPalm / iMax;
		}

		// These overrides run after scaling, and later ones win: priority at or below 1 gives 1,
		// and priority at or above iMax gives the top value. With iMax 0 there is no scaling, and
		// any priority above 1 maps to the top value.
		if (iPriority <= 1)
			iResult = 1;

		if ( (iMax >= 0) && (iPriority >= iMax) )
			iResult = iPalm;

		if (iResult > iPalm)
			iResult = iPalm; // Ensure the result will not be greater than the style's maximum

		return iResult;
	}
	
	/**
	 * The Android id is read from the local row before that row is deleted, because it cannot be
	 * looked up afterwards.
	 */
	protected void deleteContact(long lAutoId, String sWirelessId)
	{
        Log.d("PPPSync", "deleteContact(" + lAutoId + ", " + sWirelessId + ")");

		if (m_bSyncToAndroidContact)
		{
			m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(lAutoId));
		}

		Log.d("PPPSync", "Deleted " + App.DB.deleteContact(lAutoId) + " contacts");
	}

	protected void deleteEvent(long lAutoId, String sWirelessId)
	{
        Log.d("PPPSync", "deleteEvent(" + lAutoId + ", " + sWirelessId + ")");
		// The event is read before deletion so that the linked contact ids in column 22 can be
		// flagged as changed.
		Cursor c = App.DB.getEvent(lAutoId);
        if (c != null)
        {
	        if (c.moveToFirst())
	        	addChangedLinkedContactIds(c.getString(22));
	        c.close();
        }

        if (m_bSyncToAndroidCalendar)
		{
			// As with contacts, the Android id is fetched while the local event still exists.
			m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(lAutoId));
		}

		App.DB.deleteEvent(lAutoId);
		// Alarms are cleared only when the alarm database exists.
		if (App.AlarmDB != null)
			App.AlarmDB.deleteEventAlarm(lAutoId); // Delete any pending notifications associated with this event
	}

	protected void deleteToDo(long lAutoId, String sWirelessId)
	{
        Log.d("PPPSync", "deleteToDo(" + lAutoId + ", " + sWirelessId + ")");
        // Same pattern as events, with the linked contact ids taken from column 15 of the task
        // row.
        Cursor c = App.DB.getTask(lAutoId);
        if (c != null)
        {
        	if (c.moveToFirst())
        		addChangedLinkedContactIds(c.getString(15));
        	c.close();
        }

		App.DB.deleteTask(lAutoId);
		if (App.AlarmDB != null)
			App.AlarmDB.deleteTaskAlarm(lAutoId); // Delete any pending notifications associated with this task
	}
	
	protected void deleteMemo(long lAutoId, String sWirelessId)
	{
        Log.d("PPPSync", "deleteMemo(" + lAutoId + ", " + sWirelessId + ")");

        // Linked contact ids for memos come from column 10 of the memo row.
        Cursor c = App.DB.getMemo(lAutoId);
        if (c != null)
        {
        	if (c.moveToFirst())
        		addChangedLinkedContactIds(c.getString(10));
        	c.close();
        }
		
		App.DB.deleteMemo(lAutoId);
	}
	
	protected void deleteHistory(long lAutoId, String sWirelessId)
	{
        Log.d("PPPSync", "deleteHistory(" + lAutoId + ", " + sWirelessId + ")");
        // Linked contact ids for history rows come from column 12.
        Cursor c = History.getRecord(lAutoId);
        if (c != null)
        {
        	if (c.moveToFirst())
        		addChangedLinkedContactIds(c.getString(12));
        	c.close();
        }

		History.delete(lAutoId);
	}
	
	/**
	 * Sends a "clxppp-update" command naming the table for codes 'A', 'D', 'T' and 'M'. For any
	 * other code, including 'H', sCommand stays null, getBytes throws, the catch logs it, and no
	 * record is made.
	 */
	private void addCommandRow(int iParseDataAction)
	{
		String sCommand = null;
		try 
		{
			switch(iParseDataAction)
			{
			case 'A':
				sCommand = "clxppp-update\taddr";
				break;
			case 'D':
				sCommand = "clxppp-update\tcal";
				break;
			case 'T':
				sCommand = "clxppp-update\ttodo";
				break;
			case 'M':
				sCommand = "clxppp-update\tmemo";
				break;
			}

			ClxPPPData cRecord = new ClxPPPData();

			// The record type is the action code as a one-character string.
			cRecord.m_sType 				= String.valueOf((char)iParseDataAction);
			cRecord.m_iDataFlag				= 0;
			// With compression, the record uses data type 3 and explicit UTF-8 bytes; without it,
			// data type 1 and the platform default charset.
			if (m_cHost.IsCompressionSupported())
			{
				cRecord.m_iDataType			= 3;
				cRecord.m_cbData			= sCommand.getBytes("UTF-8");
			}
			else
			{
				cRecord.m_iDataType			= 1;
				cRecord.m_cbData			= sCommand.getBytes();
			}
			// The size is the byte length, not the character count, so multi-byte characters are
			// counted correctly.
			cRecord.m_iDataSize				= cRecord.m_cbData.length;

			m_cHost.MakeRecord(cRecord);
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "addCommandRow()", e);
		}
	}

	/**
	 * Wraps a tab-separated header list, such as one from getHeaders, the same way addCommandRow
	 * wraps a command.
	 */
	private void addHeaderRow(int iParseDataAction, String sHeaderList)
	{
		try 
		{
			ClxPPPData cRecord = new ClxPPPData();

			cRecord.m_sType 				= String.valueOf((char)iParseDataAction);
			cRecord.m_iDataFlag				= 0;
			if (m_cHost.IsCompressionSupported())
			{
				cRecord.m_iDataType			= 3;
				cRecord.m_cbData			= sHeaderList.getBytes("UTF-8");
			}
			else
			{
				cRecord.m_iDataType			= 1;
				cRecord.m_cbData			= sHeaderList.getBytes();
			}
			cRecord.m_iDataSize				= cRecord.m_cbData.length;

			m_cHost.MakeRecord(cRecord);
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "addHeaderRow()", e);
		}
	}
	
	/**
	 * Returns a tab-separated header line that always starts with "Action\tUID". With bBuild set,
	 * it adds a fixed list per type and never reads the table, for example
	 * "Action\tUID\tLASTMODIFIED\tNOTE\tCATEGORY" for 'M'. Otherwise it appends every table key in
	 * Hashtable enumeration order, so an unknown code works only with bBuild set.
	 */
	public String getHeaders(int iAction, boolean bBuild)
	{
		setHeaderMaps();
		Hashtable<String, FieldInfo> cHash = null;
		switch(iAction)
		{
		case 'A':
			cHash = m_cHeaderMapA;
			break;
		case 'D':
			cHash = m_cHeaderMapD;
			break;
		case 'T':
			cHash = m_cHeaderMapT;
			break;
		case 'M':
			cHash = m_cHeaderMapM;
			break;
		case 'H':
			cHash = m_cHeaderMapH;
			break;
		default:
			cHash = null;
			break;
		}

		StringBuffer sList = new StringBuffer();
		sList.append("Action\tUID");
		if (bBuild)
		{
			sList.append("\tLASTMODIFIED");
			// Build
			switch (iAction)
			{
			case 'A':
				sList.append("\tNEWFNAME\tNEWLNAME\tCOMPANY\tHASPICTURE\tCATEGORY");
				break;
			case 'D':
				sList.append("\tSUBJECT\tGMTSTARTDATE\tGMTSTARTTIME\tTYPE\tREPEAT\tREPEATEND\tCATEGORY");
				break;
			case 'T':
				sList.append("\tSUBJECT\tDUEDATE\tDUETIME\tCATEGORY");
				break;
			case 'M':
				sList.append("\tNOTE\tCATEGORY");
				break;
			case 'H':
				sList.append("\tSUBJECT\tTIMESTAMP\tTYPE\tCATEGORY");
				break;
			}
		}
		else
		{
			Enumeration<String> eHeaders = cHash.keys();
			while(eHeaders.hasMoreElements())
			{
				String sHeader = eHeaders.nextElement();
				// Action and UID are already at the front, so they are skipped in any letter case.
				if (!sHeader.equalsIgnoreCase("Action") && !sHeader.equalsIgnoreCase("UID"))
					sList.append("\t" + sHeader);
			}
		}
		
		return sList.toString();
	}
	
	/**
	 * Returns the shared table itself, or null for an unknown code.
	 */
	public Hashtable<String, FieldInfo> getHeaderMap(int iAction)
	{
		setHeaderMaps();
		Hashtable<String, FieldInfo> cHash = null;
		switch(iAction)
		{
		case 'A':
			cHash = m_cHeaderMapA;
			break;
		case 'D':
			cHash = m_cHeaderMapD;
			break;
		case 'T':
			cHash = m_cHeaderMapT;
			break;
		case 'M':
			cHash = m_cHeaderMapM;
			break;
		case 'H':
			cHash = m_cHeaderMapH;
			break;
		default:
			cHash = null;
			break;
		}
		
		return cHash;
	}
	
	/**
	 * Clears cFields and refills it in the same order as the matching getHeaders line, so the
	 * positions of fields and header columns line up. With bBuild unset, it walks the same key
	 * enumeration and skips the same two names, which keeps the alignment as long as the table
	 * does not change between the two calls.
	 */
	public void initializeFieldList(int iAction, ArrayList<PPPSync.FieldInfo> cFields, boolean bBuild)
	{
		Hashtable<String, FieldInfo> cHash = null;
		switch(iAction)
		{
		case 'A':
			cHash = m_cHeaderMapA;
			break;
		case 'D':
			cHash = m_cHeaderMapD;
			break;
		case 'T':
			cHash = m_cHeaderMapT;
			break;
		case 'M':
			cHash = m_cHeaderMapM;
			break;
		case 'H':
			cHash = m_cHeaderMapH;
			break;
		default:
			cHash = null;
			break;
		}
		// For an unknown code cHash is null and this call throws before cFields is cleared.
		Enumeration<String> eHeaders = cHash.keys();
		cFields.clear();
		
		// Add common fields
		cFields.add(new PPPSync.FieldInfo(cHash.get("ACTION")));
		cFields.add(new PPPSync.FieldInfo(cHash.get("UID")));

		// Add specific fields
		if (bBuild)
		{
			cFields.add(new PPPSync.FieldInfo(cHash.get("LASTMODIFIED")));
			switch(iAction)
			{
			case 'A':
				cFields.add(new PPPSync.FieldInfo(cHash.get("NEWFNAME")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("NEWLNAME")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("COMPANY")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("HASPICTURE")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("CATEGORY")));
				break;
			case 'D':
				cFields.add(new PPPSync.FieldInfo(cHash.get("SUBJECT")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("GMTSTARTDATE")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("GMTSTARTTIME")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("TYPE")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("REPEAT")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("REPEATEND")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("CATEGORY")));
				break;
			case 'T':
				cFields.add(new PPPSync.FieldInfo(cHash.get("SUBJECT")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("DUEDATE")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("DUETIME")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("CATEGORY")));
				break;
			case 'M':
				cFields.add(new PPPSync.FieldInfo(cHash.get("NOTE")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("CATEGORY")));
				break;
			case 'H':
				cFields.add(new PPPSync.FieldInfo(cHash.get("SUBJECT")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("TIMESTAMP")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("TYPE")));
				cFields.add(new PPPSync.FieldInfo(cHash.get("CATEGORY")));
				break;
			}
		}
		else
		{
			while(eHeaders.hasMoreElements())
			{
				String sHeader = eHeaders.nextElement();
				if (!sHeader.equalsIgnoreCase("Action") && !sHeader.equalsIgnoreCase("UID"))
					cFields.add(new PPPSync.FieldInfo(cHash.get(sHeader)));
			}
		}
	}
}
