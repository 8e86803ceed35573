package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Fills FieldInfo lists from the local task, memo and history tables for a sync. Each record type
 * keeps its own cursor between calls, so a getNext* call with bFirst false continues the cursor
 * opened by the last bFirst true call for that type.
 */
public class PPPSync  {

	private Context m_cContext = null;
	
	protected long    m_lLastSyncTime = 0;
	private boolean m_bRereadHH     = false;
	private boolean m_bPurged       = false;
	
	protected boolean m_bSyncToAndroidContact  = false;
	protected boolean m_bSyncToAndroidCalendar = false;
	
	private ContactsSyncInterface m_cContactsSync = null;
	private CalendarSync m_cCalendarSync = null;
	
	private boolean DEBUG_SEND_ALL_PACKETS = false; //Allows debugging if true

	private int m_iNoCategoryColor = -1;
	private int m_iNoCategoryColorIndex = -1;

	/** HashTable of already synced autoids so we don't resend them when we sync with the phone */
	private Hashtable <Long, Boolean> m_mapSyncedAutoidA = null; // for contacts
	private Hashtable <Long, Boolean> m_mapSyncedAutoidD = null; // for calendar
	private Hashtable <Long, Boolean> m_mapSyncedAutoidT = null; // for tasks
	private Hashtable <Long, Boolean> m_mapSyncedAutoidM = null; // for memos
	private Hashtable <Long, Boolean> m_mapSyncedAutoidH = null; // for history
	
	private Cursor m_cursorRecordsT = null;
	private Cursor m_cursorRecordsM = null;
	private Cursor m_cursorRecordsH = null;

	private ContactsSync.SyncCallback m_cSyncCallbackA = null;
	private ContactsSync.SyncCallback m_cSyncCallbackD = null;
	
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
	private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private String m_sUserLabels[] = new String[9];
	private int m_iUseOneCategoryForAllConduits = 0;

	private int m_iPacketsSyncedToWeb = 0;
	private int m_iPacketsSyncedToPC  = 0;
	
	protected Hashtable<Long,Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long,Boolean>();

	public ArrayList<LinkInfo> m_listLinkInfo = new ArrayList<LinkInfo>();
	
	/** Fill in field info for next todo in local cursor
	 * @param bFirst		true to run the query and start at the first record
	 * @param listFieldIDs	List containing the field ids we want returned 
	 * @return				true if a todo was found, false otherwise
	 */	
	public boolean getNextToDoId(boolean bFirst, ArrayList<FieldInfo>listFieldIDs, int iIndex, int iCount) {
		boolean fRv = false;
		String sFinalSelection  = null;
		String[] sFinalSelectionArgs = null;
		String sLimit = null;
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		if(bFirst) {
				
			// Only records changed after the last sync are read. If there is no previous sync
			// time, or the handheld must be reread, every record is returned.
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false) {
				sFinalSelection = "modifiedHH>?";
				sFinalSelectionArgs = new String[] {Long.toString(m_lLastSyncTime)} ;
			}

			// Builds an "offset,count" limit. For example, iIndex 20 and iCount 10 give "20,10",
			// which skips 20 rows and returns the next 10. When both are 0, no limit is applied.
			if(iIndex > 0 || iCount > 0)
				sLimit = iIndex + "," + iCount;
			
			String sCols[] ={"_id",  //autoid
					          "modifiedHH", 
					          "subject", 
					          "startTimestamp", 
					          "multiCategory"
							};
			if(m_cursorRecordsT != null) m_cursorRecordsT.close();
			m_cursorRecordsT = App.DB.getTasks(sCols, sFinalSelection, sFinalSelectionArgs, "modifiedHH", sLimit) ;
			fRv = m_cursorRecordsT.moveToFirst();
		} else {
			// This needs an earlier bFirst true call, because until then the cursor field is still
			// null.
			fRv = m_cursorRecordsT.moveToNext();
		}
		
		if(fRv) {			
			//Gets the data from this row in case the caller wants it
			long lSyncId    = m_cursorRecordsT.getLong(0);
			long lModifiedHH  =  m_cursorRecordsT.getLong(1);
			String sSubject   =  m_cursorRecordsT.getString(2);
			long lStartDate   =  m_cursorRecordsT.getLong(3);
			String sCategory  =  m_cursorRecordsT.getString(4);

			//Get an untimed start date at midnight UTC
			cal.setTimeInMillis(Utility.verifyUntimedDateInUTC(lStartDate));
			// Only the hour is reset here. Minutes, seconds and milliseconds stay as the verified
			// value has them.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			long lStartDateUntimezoned = cal.getTimeInMillis();

			FieldInfo fInfo;
		
			int iSize = listFieldIDs.size();
			for(int i = 0; i < iSize; i++){
				fInfo = listFieldIDs.get(i);
				// Sync id (type 6) and sync type (type 7) are checked before any field ID. An
				// entry with one of these types never reaches the field ID branches, whatever its
				// ID.
				if(fInfo.m_iFieldType == 6) {
					//Sync id
					fInfo.m_sData = Long.toString(lSyncId);
				}else if(fInfo.m_iFieldType == 7) {
					//Sync type, always update
					fInfo.m_sData = "update";
				} else if (fInfo.m_lFieldID == 18L) { 
					fInfo.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				} else if (fInfo.m_lFieldID == 1L) { 
					fInfo.m_sData = sSubject;
				} else if (fInfo.m_lFieldID == 4L && fInfo.m_iFieldType == 3) { 
					fInfo.m_sData = Helper.ConvertDate(new Date(lStartDateUntimezoned), 3, true);
				} else if (fInfo.m_lFieldID == 4L && fInfo.m_iFieldType == 4) {
					fInfo.m_sData = Helper.ConvertDate(new Date(lStartDateUntimezoned), 4, true);
				} else if (fInfo.m_lFieldID == 9L) {
					fInfo.m_sData = normalizeCategoryForWifi(sCategory);
			    }
			}
		}
		
		return fRv;
	}

	/** Fill in field info for next memo in local cursor
	 * @param bFirst		true to run the query and start at the first record
	 * @param listFieldIDs	List containing the field ids we want returned 
	 * @return				true if a memo was found, false otherwise
	 */
	public boolean getNextMemo(boolean bFirst, ArrayList<FieldInfo>listFieldIDs) {
		return getNextMemo(bFirst, listFieldIDs, 0, 0);
	}	

	/** Fill in field info for next memo in local cursor
	 * @param bFirst		true to run the query and start at the first record
	 * @param listFieldIDs	List containing the field ids we want returned 
	 * @return				true if a memo was found, false otherwise
	 */
	public boolean getNextMemo(boolean bFirst, ArrayList<FieldInfo>listFieldIDs, int iIndex, int iCount) {
		boolean fRv = false;
		String sFinalSelection  = null;
		String[] sFinalSelectionArgs = null;
		String sLimit = null;

		if (bFirst) {
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false) {
				sFinalSelection = "modifiedHH>?";
				sFinalSelectionArgs = new String[] {Long.toString(m_lLastSyncTime)} ;
			}

			if(iIndex > 0 || iCount > 0)
				sLimit = iIndex + "," + iCount;

			if(m_cursorRecordsM != null) m_cursorRecordsM.close();
			m_cursorRecordsM = App.DB.getMemos(Memos.MEMOS_FIELDS_ALL, sFinalSelection, sFinalSelectionArgs, "modifiedHH", sLimit) ;
			fRv = m_cursorRecordsM.moveToFirst();
		} else {
			fRv = m_cursorRecordsM.moveToNext();
		}

		// Progress is reported with the cursor position before already-sent rows are skipped.
		if(m_cursorRecordsM != null)
			updateDisplay(10, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());

		//Skip over already sent items that couldn't be filtered in the query
		while(fRv) {
			long lId = m_cursorRecordsM.getLong(0);
			// initialize() must have run first, or this map is null.
			if(m_mapSyncedAutoidM.containsKey(lId) == false)
				break;

			fRv = m_cursorRecordsM.moveToNext();
		}

		if(fRv) {
			fRv = getMemo(m_cursorRecordsM, listFieldIDs);
		}

		return fRv;
	}

	/** Fill in a single memo to a fieldinfo list, but doesn't loop thru the cursor
	 * @param iSyncID		autoid of user's record memo record
	 * @param listFieldIDs	List containing the field ids we want returned
	 * @return				true if memo was found, false otherwise
	 */
	public boolean getMemo(long iSyncID, ArrayList<FieldInfo>listFieldIDs) {
		boolean fRv;
		Cursor cursor = App.DB.getMemo(iSyncID);
		if(cursor != null)
			fRv = cursor.moveToFirst();
		else
			fRv = false;

		if(fRv)
			fRv = getMemo(cursor, listFieldIDs);

		if(cursor != null)
			cursor.close();

		return fRv;
	}

	/** Fill in a single memo to a fieldinfo list, but doesn't loop thru the cursor.  This is shared by getNextMemo and getMemo(long)
	 * @param cursor		cursor positioned on the memo record
	 * @param listFieldIDs	List containing the field ids we want returned
	 * @return				true if memo was found, false otherwise
	 */
	public boolean getMemo(Cursor cursor, ArrayList<FieldInfo>listFieldIDs) {
		//Gets the data from this row in case the caller wants it
		long   lSyncId       = cursor.getLong(0);
		String sWirelessID   = cursor.getString(6);
		String sNote         = cursor.getString(3);
		String sCategory     = cursor.getString(4);
		FieldInfo fInfo;
		boolean fNewWirelessID = false;

		// The shortened note is only used for the log line at the end. For example, a 50-character
		// note is logged as 40 characters plus "...".
		if(sNote != null && sNote.length() > 40)
			sNote = sNote.substring(0, 40) + "...";

		// A record with no wireless ID gets a new one and is reported as an "add". The ID is
		// written back after the fields are filled, so the next sync reports the record as an
		// "update".
		if(sWirelessID == null || sWirelessID.length() == 0) {
			sWirelessID = Helper.generatePPPID();
			fNewWirelessID = true;
		}

		//Use the category if a multicategory is not defined
		if(sCategory == null || sCategory.length() == 0)
			sCategory = cursor.getString(2);

		int iCount = listFieldIDs.size();
		for(int i = 0; i < iCount; i++){
			fInfo = listFieldIDs.get(i);
			switch(fInfo.m_iFieldType) {
				case 6:{
					//Sync id
					if(fInfo.m_iFlag == 1)
						fInfo.m_sData = Long.toString(lSyncId);
					else
						fInfo.m_sData = sWirelessID;
					break;
				}
				case 7:{
					//Sync type, add if the wireless id was just created
					if(fNewWirelessID == true) {
						fInfo.m_sData = "add";
					} else {
						fInfo.m_sData = "update";
					}
					break;
				}
			   default:{
			   	   // These field IDs are checked before the field type, so field 4 is always the
			   	   // category, whatever its type.
			   	   if (fInfo.m_lFieldID == 4L) {
				   		fInfo.m_sData = normalizeCategoryForWifi(sCategory);
			   	   }	else if (fInfo.m_lFieldID == 100004L) {
			   		   fInfo.m_sData = getCategoryColor(sCategory);
			   	   } else if (fInfo.m_lFieldID == 100005L) {
			   		   fInfo.m_sData = getCategoryIndex(sCategory);
			   	   } else if (fInfo.m_lFieldID == 100035L) {
			   		   fInfo.m_sData = getAttachmentsJSON(4, lSyncId);
					   } else if (fInfo.m_iFieldType == 0) {
							// IDs of 100000 and above are not cursor columns and are left
							// untouched here. Lower IDs are used directly as column indexes into
							// the memo cursor.
							if(fInfo.m_lFieldID < 100000L) {
								fInfo.m_sData = cursor.getString((int)fInfo.m_lFieldID);
							}
					  }else if (fInfo.m_iFieldType == 9) {
						   // Type 9 columns hold millisecond times. They are sent as "yyyy-MM-dd
						   // HH:mm:ss" in this formatter's zone.
						   fInfo.m_sData = m_dtfmtCL.format(new Date(cursor.getLong((int)fInfo.m_lFieldID)));
					  }
			      }
			}
		}
		
		// This runs only after the field loop, so the "add" sync type above is decided from the
		// state before the write.
		if(fNewWirelessID){
			ContentValues content = new ContentValues();
			content.put("wirelessID", sWirelessID);
			App.DB.updateMemo(lSyncId, content);
		}

		Log.d("PPPSync", "getNextMemo() returning " + sNote);
		return true;		
	}	
	
	/** Fill in field info for next memo in local cursor
	 * @param bFirst		true to run the query and start at the first record
	 * @param listFieldIDs	List containing the field ids we want returned 
	 * @return				true if a memo was found, false otherwise
	 */
	public boolean getNextMemoId(boolean bFirst, ArrayList<FieldInfo>listFieldIDs) {
		return getNextMemoId(bFirst, listFieldIDs, 0, 0);
	}

	/** Fill in field info for next memo in local cursor
	 * @param bFirst		true to run the query and start at the first record
	 * @param listFieldIDs	List containing the field ids we want returned 
	 * @return				true if a memo was found, false otherwise
	 */
	public boolean getNextMemoId(boolean bFirst, ArrayList<FieldInfo>listFieldIDs, int iIndex, int iCount) {
		boolean fRv = false;
		String sFinalSelection  = null;
		String[] sFinalSelectionArgs = null;
		String sLimit = null;

		if(bFirst) {	
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false) {
				sFinalSelection = "modifiedHH>?";
				sFinalSelectionArgs = new String[] {Long.toString(m_lLastSyncTime)} ;
			}

			if(iIndex > 0 || iCount > 0)
				sLimit = iIndex + "," + iCount;

			String sCols[] ={"_id",  //autoid
					         "modifiedHH",
							 "note",
							 "multiCategory"
							};
			if(m_cursorRecordsM != null) m_cursorRecordsM.close();
			m_cursorRecordsM = App.DB.getMemos(sCols, sFinalSelection, sFinalSelectionArgs, "modifiedHH", sLimit) ;
			fRv = m_cursorRecordsM.moveToFirst();
		} else {
			fRv = m_cursorRecordsM.moveToNext();
		}
		
		if(fRv) {			
			//Gets the data from this row in case the caller wants it
			long   lSyncId    = m_cursorRecordsM.getLong(0);
			long   lModifiedHH  =  m_cursorRecordsM.getLong(1);
			String sNote        =  m_cursorRecordsM.getString(2);
			String sCategory  =  m_cursorRecordsM.getString(3);

			FieldInfo fInfo;
			// Here the note itself is sent in field 3. It is cut to 20 characters with no "..."
			// added.
			if(sNote != null && sNote.length() > 20)
				sNote = sNote.substring(0,20);
			
			int iSize = listFieldIDs.size();
			for(int i = 0; i < iSize; i++){
				fInfo = listFieldIDs.get(i);
				if(fInfo.m_iFieldType == 6) {
					//Sync id
					fInfo.m_sData = Long.toString(lSyncId);
				}else if(fInfo.m_iFieldType == 7) {
					//Sync type, always update
					fInfo.m_sData = "update";
				} else if (fInfo.m_lFieldID == 7L) { 
					fInfo.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				} else if (fInfo.m_lFieldID == 3L) { 
					fInfo.m_sData = sNote;
				} else if (fInfo.m_lFieldID == 4L) {
					fInfo.m_sData = normalizeCategoryForWifi(sCategory);
				}
			}
		}
		
		return fRv;
	}

	/** Fill in field info for a single history record
	 * @param lAutoID		autoid of the history record
	 * @param listFieldIDs	List containing the field ids we want returned 
	 * @return				true if the history record was found, false otherwise
	 */
	public boolean getHistory(long lAutoID, ArrayList<FieldInfo>listFieldIDs) {
		boolean fRv;
		Cursor cursor = History.getRecord(lAutoID);
		if(cursor != null)
			fRv = cursor.moveToFirst();
		else
			fRv = false;

		if(fRv)			
			fRv = getHistory(cursor, listFieldIDs);

		if(cursor != null)
			cursor.close();

		return fRv;
	}

	/** Fill in field info for the history record the cursor is positioned on
	 * @param cursor		Database cursor containing the history records
	 * @param listFieldIDs	List containing the field ids we want returned 
	 * @return				true
	 */
	public boolean getHistory(Cursor cursor, ArrayList<FieldInfo> listFieldIDs) {
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		long lSyncId = cursor.getLong(0);
		String sWirelessID = cursor.getString(1);
		boolean fNewWirelessID = false;
		// Same rule as for memos: an empty or missing wireless ID is generated here, marks the
		// record as an "add", and is saved at the end.
		if(sWirelessID == null || sWirelessID.length() == 0) {
			sWirelessID = Helper.generatePPPID();
			fNewWirelessID = true;
		}
		
		String sSubject = cursor.getString(9);

		String sCategory = cursor.getString(3);

		//Use category if multicategory is empty
		if(sCategory == null || sCategory.length() == 0)
			sCategory = cursor.getString(2);

		//Now build the email and phone fields
		String sNumberEmails = cursor.getString(13);
		String sNumberPhones = cursor.getString(12);

		// Contacts come from the email and phone columns of the history record.
		Record.Contact[] cContacts = Record.getLinkingInfo(sNumberEmails, sNumberPhones);

		String sCCName  = null;
		String sCCEmail = null;
		String sCcPhone = null;

		// If no contacts are found, the three CC values stay null rather than empty strings.
		if(cContacts != null && cContacts.length > 0) {
			sCCName  = "";
			sCCEmail = "";
			sCcPhone = "";

			//All the contacts are separated by commas
			for(int i = 0; i < cContacts.length; i++) {
				// The three lists stay aligned by position. For example, two contacts give names
				// "A,B", with phone and email lists in the same order. Because of string
				// concatenation, a null member is appended as the text "null".
				if(i > 0) {
					sCCName += ',';
					sCCEmail += ',';
					sCcPhone += ',';
				}

				sCCName  += cContacts[i].sName;
				sCcPhone += cContacts[i].sPhone;
				sCCEmail += cContacts[i].sEmail;
			}
		}

		FieldInfo fInfo;
		
		int iCount = listFieldIDs.size();
		for(int i = 0; i < iCount; i++){
			fInfo = listFieldIDs.get(i);
			if(fInfo.m_iFieldType == 6) {
				//Sync id
				if(fInfo.m_iFlag == 1)
					fInfo.m_sData = Long.toString(lSyncId);
				else
					fInfo.m_sData = sWirelessID;
			} else if(fInfo.m_iFieldType == 7) {
				//Sync type, add if the wireless id was just created
				if(fNewWirelessID == true)
					fInfo.m_sData = "add";
				else
					fInfo.m_sData = "update";
			}  else if (fInfo.m_lFieldID == 3L) {
				fInfo.m_sData = normalizeCategoryForWifi(sCategory);
			} else if (fInfo.m_lFieldID == 100004L) {
				fInfo.m_sData = getCategoryColor(sCategory);
			} else if (fInfo.m_lFieldID == 100007L) {
				fInfo.m_sData = sCCName;
			} else if (fInfo.m_lFieldID == 100008L) {
				fInfo.m_sData = sCcPhone;
			} else if (fInfo.m_lFieldID == 100009L) {
				fInfo.m_sData = sCCEmail;
			} else if (fInfo.m_lFieldID == 100005L) {
				fInfo.m_sData = getCategoryIndex(sCategory);
			} else if (fInfo.m_lFieldID == 100035L) {
				fInfo.m_sData = getAttachmentsJSON(7, lSyncId);
			} else if (fInfo.m_iFieldType == 11) {
				fInfo.m_sData = Integer.toString(cursor.getInt((int)fInfo.m_lFieldID));
			} else if (fInfo.m_iFieldType == 0) {
				// As with memos, IDs of 100000 and above are not cursor columns.
				if(fInfo.m_lFieldID < 100000L) {
					fInfo.m_sData = cursor.getString((int)fInfo.m_lFieldID);
				}
			} else if (fInfo.m_iFieldType == 9) {
				fInfo.m_sData = m_dtfmtCL.format(new Date(cursor.getLong((int)fInfo.m_lFieldID)));
			}
		}
		
		// Saves the generated wireless ID so that later syncs send this record as an "update".
		if(fNewWirelessID){
			ContentValues values = new ContentValues();
			values.put("wirelessID", sWirelessID);
			History.update(lSyncId, values);
		}

		Log.d("PPPSync", "getHistory() returning " + sSubject);
		return true;		
	}

	/** Fill in field info for next history in local cursor
	 * @param bFirst		true to run the query and start at the first record
	 * @param listFieldIDs	List containing the field ids we want returned 
	 * @return				true if a history record was found, false otherwise
	 */
	public boolean getNextHistoryId(boolean bFirst, ArrayList<FieldInfo>listFieldIDs) {
		return getNextHistoryId(bFirst, listFieldIDs, 0, 0);
	}

	/**
	 * Same as getNextMemoId, but for history records. The type column is sent as a plain number.
	 */
	public boolean getNextHistoryId(boolean bFirst, ArrayList<FieldInfo>listFieldIDs, int iIndex, int iCount) {
		boolean fRv = false;
		String sFinalSelection  = null;
		String[] sFinalSelectionArgs = null;
		String sLimit = null;

		if(bFirst) {	
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false) {
				sFinalSelection = "modifiedHH>?";
				sFinalSelectionArgs = new String[] {Long.toString(m_lLastSyncTime)} ;
			}

			if(iIndex > 0 || iCount > 0)
				sLimit = iIndex + "," + iCount;

			String sCols[] ={"_id",  //autoid
					         "modifiedHH",
					         "subject",
					         "timeStamp",
					         "type",
					         "multiCategory"
							};
			if(m_cursorRecordsH != null) m_cursorRecordsH.close();
			m_cursorRecordsH = History.getHistory(sCols, sFinalSelection, sFinalSelectionArgs, "modifiedHH", sLimit) ;
			fRv = m_cursorRecordsH.moveToFirst();
		} else {
			fRv = m_cursorRecordsH.moveToNext();
		}
		
		if(fRv) {			
			//Gets the data from this row in case the caller wants it
			long   lSyncId     = m_cursorRecordsH.getLong(0);
			long   lModifiedHH  =  m_cursorRecordsH.getLong(1);
			String sSubject      =  m_cursorRecordsH.getString(2);
			long lTimestamp    = m_cursorRecordsH.getLong(3);
			int iType           = m_cursorRecordsH.getInt(4);
			String sCategory  =  m_cursorRecordsH.getString(5);

			FieldInfo fInfo;
		
			int iSize = listFieldIDs.size();
			for(int i = 0; i < iSize; i++){
				fInfo = listFieldIDs.get(i);
				if(fInfo.m_iFieldType == 6) {
					//Sync id
					fInfo.m_sData = Long.toString(lSyncId);
				}else if(fInfo.m_iFieldType == 7) {
					//Sync type, always update
					fInfo.m_sData = "update";
				} else if (fInfo.m_lFieldID == 5L) { 
					fInfo.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				} else if (fInfo.m_lFieldID == 9L) { 
					fInfo.m_sData = sSubject;
				} else if (fInfo.m_lFieldID == 6L) { 
					fInfo.m_sData = m_dtfmtCL.format(new Date(lTimestamp));
				} else if (fInfo.m_lFieldID == 11L) { 
					fInfo.m_sData = Integer.toString(iType);
				} else if (fInfo.m_lFieldID == 3L) {
					fInfo.m_sData = normalizeCategoryForWifi(sCategory);
				}
			}
		}
		
		return fRv;
	}	

	/** Fill in field info for next history in local cursor
	 * @param bFirst		true to run the query and start at the first record
	 * @param listFieldIDs	List containing the field ids we want returned 
	 * @return				true if a history record was found, false otherwise
	 */
	public boolean getNextHistory(boolean bFirst, ArrayList<FieldInfo>listFieldIDs) {
		return getNextHistory(bFirst, listFieldIDs, 0, 0);
	}

	public boolean getNextHistory(boolean bFirst, ArrayList<FieldInfo>listFieldIDs, int iIndex, int iCount) {
		boolean fRv = false;
		String sFinalSelection  = null;
		String[] sFinalSelectionArgs = null;
		String sLimit = null;

		if(bFirst) {
			if(DEBUG_SEND_ALL_PACKETS == false && m_lLastSyncTime > 0 && m_bRereadHH == false) {
				sFinalSelection = "modifiedHH>?";
				sFinalSelectionArgs = new String[] {Long.toString(m_lLastSyncTime)} ;
			}

			if(iIndex > 0 || iCount > 0)
				sLimit = iIndex + "," + iCount;

			if(m_cursorRecordsH != null) m_cursorRecordsH.close();
			m_cursorRecordsH = History.getHistory(History.FIELDS_ALL, sFinalSelection, sFinalSelectionArgs, "modifiedHH", sLimit) ;
			fRv = m_cursorRecordsH.moveToFirst();
		} else {
			fRv = m_cursorRecordsH.moveToNext();
		}

		// Progress is reported before already-sent rows are skipped.
		if(m_cursorRecordsH != null)
			updateDisplay(11, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());

		//Skip over already sent items that couldn't be filtered in the query
		while(fRv) {
			long lId = m_cursorRecordsH.getLong(0);
			// initialize() must have run first, or this map is null.
			if(m_mapSyncedAutoidH.containsKey(lId) == false)
				break;

			fRv = m_cursorRecordsH.moveToNext();
		}

		if(fRv) {
			//Gets the data from this row in case the caller wants it
			fRv = getHistory(m_cursorRecordsH, listFieldIDs);
		}
		
		return fRv;
	}	

	/**
	 * Must run before any getNextMemo or getNextHistory call, because those calls read the synced
	 * autoid maps created here. All per-sync counters and lists are reset as well.
	 */
	public void initialize() {
		Log.d("PPPSync", "initialize()");
		//Reset the list of autoids we want to exclude from syncing to PC
		m_mapSyncedAutoidA = new Hashtable<Long,Boolean>();
		m_mapSyncedAutoidD = new Hashtable<Long,Boolean>();
		m_mapSyncedAutoidT = new Hashtable<Long,Boolean>();
		m_mapSyncedAutoidM = new Hashtable<Long,Boolean>();
		m_mapSyncedAutoidH = new Hashtable<Long,Boolean>();

		m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
		m_cCalendarSync = new CalendarSync(m_cContext, null);
		
		m_bPurged = false;
		
		m_cSyncCallbackA = new ContactsSync.SyncCallback(){
			@Override
			public void updateStatus(int status, int cur, int max) {
				//Guard against divide by 0; contacts take the first half of the progress
				int percent = (max > 0 ? (cur * 100)/max : 0) / 2;
				// Contacts report their phases with status values 2 and 1. The calendar callback
				// below uses 12 and 11 for the same two displays.
				if(status == 2) {
					updateDisplay(12, calculatePercent(12, percent, 100));
				}
				else if(status == 1) {
					updateDisplay(6, calculatePercent(6, percent, 100));
				}
			}

			@Override
			public void setConduit(int type) {
			}
		};

		m_cSyncCallbackD = new ContactsSync.SyncCallback() {
			@Override
			public void updateStatus(int status, int cur, int max) {
				//Guard against divide by 0; calendar takes the second half of the progress
				int percent = (max > 0 ? (cur * 100)/max : 0) / 2 + 50;
				if(status == 12) {
					updateDisplay(12, calculatePercent(12, percent, 100));
				}
				else if(status == 11) {
					updateDisplay(6, calculatePercent(6, percent, 100));
				}
			}

			@Override
			public void setConduit(int type) {
			}
		};
		
		m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
		m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);

		m_cCategories = App.DB.getCategoryListMap(0, true);

		//Initialize the user labels
		int iCount = m_sUserLabels.length;
		// Labels are cleared first, so any label getUserLabels does not fill is left empty rather
		// than kept from the previous sync.
		for(int i = 0; i < iCount; i++)
			m_sUserLabels[i] = "";

		getUserLabels();

		m_iUseOneCategoryForAllConduits = 0;

		// If there is no no-category row, the color and index keep their earlier values, which
		// start at -1.
		Cursor cursor = App.DB.getNoCategoryCursor();
		if(cursor != null) {
			if(cursor.moveToFirst() == true) {
				m_iNoCategoryColor = Categories.ColorToAndroid(cursor.getString(2));
				m_iNoCategoryColorIndex = cursor.getInt(6);
			}
			cursor.close();
		}

		m_iPacketsSyncedToWeb = 0;
		m_iPacketsSyncedToPC  = 0;
        m_hashChangedLinkedContactIds.clear();
        m_listLinkInfo.clear();
    }

    protected void syncFromAndroidDb() {
		Log.d("PPPSync", "syncFromAndroidDb() START");

		//If we aren't syncing, then do it now
		if(AndroidSyncService.isInstanceSyncing() == false) {
			if(m_bSyncToAndroidContact) {
				Log.d("PPPSync", "syncFromAndroidDb() syncing contacts");
				// Both read and write permission are required. If either is missing, contacts are
				// skipped and only a log line is written.
				if(App.hasPermission(getContext(), new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS})) {
					m_cContactsSync.sync(-1L);
				} else
					Log.d("PPPSync", "Unable to sync contacts, permission not allowed");
			}
    	
			if(m_bSyncToAndroidCalendar) {
				Log.d("PPPSync", "syncFromAndroidDb() syncing calendar");
				// Same permission rule for the calendar: both read and write are needed.
				if(App.hasPermission(getContext(), new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR})) {
					m_cCalendarSync.sync(-1L);
				} else
					Log.d("PPPSync", "Unable to sync calendar, permission not allowed");
			}
		} else {
			Log.d("PPPSync", "syncFromAndroidDb() skipping sync, since already running");
		}
		
		Log.d("PPPSync", "syncFromAndroidDb() END");
    }
}
