/*
 * Handles attachment update and delete commands that arrive as HTTP POSTs, and builds the text
 * lists of contacts, events, to-dos and memos for a sync. Both attachment handlers parse the POST
 * parameters and compare PASSWORD with m_sPassword. They then change attachment rows through
 * App.DB and return a response code with a text body. Each of the four list builders asks
 * m_cPPPSync for a header and a field list, then fills the fields record by record, either from a
 * list of IDs or by walking records. They set m_cPPPSync.m_lLastSyncTime before the first fetch,
 * and m_iOS, m_iBuildNum and the sync time decide whether a large list is cut short.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.ppp.Helper;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class WifiSync {

	/**
	 * Shared by all instances; formats the attachment's modifiedHH value into the time column of a
	 * successful update reply.
	 */
	protected static ClxSimpleDateFormat m_dtfmtCLUTC = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected Context m_cContext = null;
	protected PPPSync m_cPPPSync = null;
	/**
	 * Compared case-insensitively with the PASSWORD parameter by both attachment handlers.
	 */
	protected String m_sPassword = null;
	/**
	 * Together with m_iOS == 1 and a sync time of 0, a value of 5045 or more turns on the
	 * 500000-character early return in the list builders.
	 */
	protected int m_iBuildNum = 0;
	protected int m_iOS = 0;
	
	/**
	 * The POST body holds text parameters, then a binary part at getPostBinaryLocation() that
	 * starts with a 4-byte length followed by the file bytes.
	 */
	protected ClxCommandResponse onClxUpdateAttachment(HttpCommand cCommand) {
		ClxCommandResponse cResponse = new ClxCommandResponse();
		// Only the bytes before the binary part are decoded as parameters, so file bytes never
		// reach parseParameters.
		String sParams = cCommand.getPostAsString("UTF-8", 0, cCommand.getPostBinaryLocation()-1);
		String sResult = null;
		
		Hashtable<String, String> table = parseParameters(sParams);
		
		String sPassword   = null;
		String sMasterID   = null;
		String sFilename   = null;
		String sRecordType = null;
		String sRecordID = null;
		int iRecordType = 0;
		long iRecordID = 0;
		if (table != null) {
			sPassword   = translateToHH(table.get("PASSWORD"));
			sMasterID   = translateToHH(table.get("ID"));
			sFilename   = translateToHH(table.get("FILENAME"));
			sRecordType = translateToHH(table.get("RECORDTYPE"));
			sRecordID   = translateToHH(table.get("RECORDID"));
			
			// A record type result of 0 fails validation below.
			iRecordType = conduitStringToRecordType(sRecordType);
			if (sRecordID != null && sRecordID.length() > 0)
				iRecordID   = Long.parseLong(sRecordID);
		}

		// Each check that fails only clears bResult. At least 4 bytes must follow the binary
		// location so that the length prefix can be read.
		boolean bResult = true;
		if (iRecordType == 0)
			bResult = false;
		else if (sFilename == null || sFilename.length()==0)
			bResult = false;
		else if (sRecordID == null || sRecordID.length()==0)
			bResult = false;
		else if ((cCommand.m_cbPost.length - cCommand.getPostBinaryLocation()) < 4)
			bResult = false;
		else if (iRecordID == 0)
			bResult = false;
		
		// Parameter errors are reported before the password result is used. A bad password only
		// produces the 500 reply when all parameters pass.
		if (m_sPassword.equalsIgnoreCase(sPassword) && bResult) {
			//The binary data starts with its byte count
			int iBytes       = Helper.swabInt(Helper.byteArrayToInt(cCommand.m_cbPost, cCommand.getPostBinaryLocation()));
			// The file bytes start right after the 4-byte length prefix.
			int iBinaryLoc   = cCommand.getPostBinaryLocation() + 4;
		
			String sFilePath        = null;
			long   iModifiedHH      = 0;
			// Stays -1 when the cursor is null or empty, and -1 later produces the 404 "No record
			// found" reply.
			long   iLinkMasterID    = -1;
			long   iCrc             = 0;
			Cursor cCursor          = null;
			
			long lMasterID = Long.parseLong(sMasterID);
			// Columns read by index: 2 is the relative path, 6 modifiedHH, 7 size, 8 crc and 9 the
			// linked master ID.
			cCursor = App.DB.getAttachmentByMasterID(lMasterID);
			if (cCursor != null) {
				if (cCursor.moveToFirst()) {
					sFilePath    = cCursor.getString(2);
					iLinkMasterID = cCursor.getLong(9);
					
					// A length prefix of 0 takes the stored size. The size check and the file
					// write below then use that stored size. For example, a stored size of 1200
					// with only 100 bytes posted gives a 400 reply.
					if (iBytes == 0)
						iBytes = cCursor.getInt(7);
					
					iCrc = cCursor.getLong(8); 
					iModifiedHH = cCursor.getLong(6);
				}
				cCursor.close();
			}
			
			// For example, with a 1000-byte POST and the binary part at 200, the data starts at
			// 204, so at most 796 bytes are accepted.
			boolean bValidSize = iBytes >= 0 && iBytes <= cCommand.m_cbPost.length - iBinaryLoc;
			
			// The file is rewritten only when there is a positive size and a row was found.
			// Otherwise the stored crc and modified time are kept.
			if (bValidSize && iBytes > 0 && iLinkMasterID != -1) {
				// The stored path is relative and is joined to the attachments storage location.
				// An empty path is left unchanged.
				if (sFilePath != null && sFilePath.length() > 0)
					sFilePath = App.getStorageLocationAttachments(m_cContext) + sFilePath;
				
				Utility.binaryToFile(sFilePath, cCommand.m_cbPost, iBinaryLoc, (int)iBytes);
				
				// The CRC and the modified time come from the bytes just written and the file on
				// disk, so the reply matches the new content.
				iCrc = Attachment.getCRC(cCommand.m_cbPost, iBinaryLoc, iBinaryLoc+iBytes);
				File cFile = new File(sFilePath);
				iModifiedHH = cFile.lastModified();
			}
			
			// The size check comes before the missing-record check, so a bad size gives 400 even
			// when no row exists.
			if (!bValidSize) {
				cResponse.m_iResponseCode = 400;
				sResult = "FAIL\nInvalid parameters";
				Log.d("WifiSync", "onClxUpdateAttachment() - Invalid binary data size");
			} else if (iLinkMasterID == -1) {
				cResponse.m_iResponseCode = 404;
				sResult = "FAIL\nNo record found";
				Log.d("WifiSync", "onClxUpdateAttachment() - Unable to find record based on MASTERID");
			} else {
				// The row addressed by the ID parameter takes every field, including its record
				// type and record ID.
				ContentValues cValues = new ContentValues();
				cValues.put("file",        Attachment.getRelativePathFromFile(sFilePath));
				cValues.put("name",        sFilename);
				cValues.put("size",        iBytes);
				cValues.put("modifiedHH",  iModifiedHH);
				cValues.put("recordType",  iRecordType);
				cValues.put("recordID",    iRecordID);
				cValues.put("crc",         iCrc);
				// masterID is written only for a positive link. A link of 0 leaves the column
				// untouched.
				if (iLinkMasterID > 0)
					cValues.put("masterID",   iLinkMasterID);

				int iRowsAffected = App.DB.updateAttachment(lMasterID, cValues);
				if (iRowsAffected <= 0) {
					cResponse.m_iResponseCode = 404;
					sResult = "FAIL\nNo attachment";
					Log.d("WifiSync", "onClxUpdateAttachment() Failed to find attachment for updating");
				} else {
					cResponse.m_iResponseCode = 200;
					// The reply is tab-separated: ID, the linked master ID (or the row's own
					// master ID when the link is 0), formatted modified time, crc and size. For
					// example, "17\t9\t<time>\t3051\t2048" for link 9.
					if (iLinkMasterID != 0)
						sResult = sMasterID + "\t" + iLinkMasterID + "\t" + m_dtfmtCLUTC.format(cValues.getAsLong("modifiedHH").longValue()) + "\t" + iCrc + "\t" + iBytes;
					else
						sResult = sMasterID + "\t" + lMasterID + "\t" + m_dtfmtCLUTC.format(cValues.getAsLong("modifiedHH").longValue()) + "\t" + iCrc + "\t" + iBytes;	
					Log.d("WifiSync", "onClxUpdateAttachment() Updated attachment");
					
					// The remaining rows sharing the master ID (the link when nonzero) get the
					// same file data. Record type and record ID are not copied, so each row keeps
					// its own.
					if (iLinkMasterID != 0)
						lMasterID = iLinkMasterID;
					
					//Update all the remaining records
					ContentValues cLinkValues = new ContentValues();
					cLinkValues.put("file",       cValues.getAsString("file"));
					cLinkValues.put("name",       cValues.getAsString("name"));
					cLinkValues.put("size",       cValues.getAsInteger("size"));
					cLinkValues.put("modifiedHH", cValues.getAsLong("modifiedHH"));
					cLinkValues.put("crc",        cValues.getAsLong("crc"));
					iRowsAffected = App.DB.updateAttachmentByMasterID(lMasterID, cLinkValues);
					Log.d("WifiSync", "onClxUpdateAttachment() updating all records with masterid = " + lMasterID + " (Count = " + iRowsAffected + ")");
				}
			}
		} else if (bResult==false) {
			// A RECORDID that is present and of a valid type but parses to 0 (for example "0") is
			// reported as a missing record rather than bad input.
			if (sRecordID!=null && sRecordID.length()>0 && iRecordType!=0 && iRecordID==0) {
				cResponse.m_iResponseCode = 404;
				sResult = "FAIL\nNo record found";
				Log.d("WifiSync", "onClxUpdateAttachment() - Unable to find record based on RECORDTYPE and RECORDID");
			} else {
				cResponse.m_iResponseCode = 400;
				sResult = "FAIL\nInvalid parameters";
				Log.d("WifiSync", "onClxUpdateAttachment() - Invalid parameters (requires PASSWORD, ID, FILENAME, RECORDTYPE, RECORDID, and binary data");
			}
		} else {
			cResponse.m_iResponseCode = 500;
			// A failed password check answers with the device's unique ID so that the caller can
			// identify the device.
			sResult = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext));
			Log.d("WifiSync", "onClxUpdateAttachment() - Invalid password");
		}
		
		if (sResult!=null)
			cResponse.m_cbPost = sResult.getBytes();
		return cResponse;
	}
	
	/**
	 * Only ID is required. RECORDTYPE and RECORDID, when both are given and nonzero, narrow the
	 * delete. The reply is 200 "OK" whatever the number of rows removed.
	 */
	protected ClxCommandResponse onClxDeleteAttachment(HttpCommand cCommand) {
		ClxCommandResponse cResponse = new ClxCommandResponse();
		
		// The whole POST is decoded as text, because this command carries no binary part.
		String sParams = cCommand.getPostAsString();
		String sResult = null;
		
		Hashtable<String, String> table = parseParameters(sParams);
		
		String sPassword   = null;
		String sMasterID   = null;
		String sRecordType = null;
		String sRecordID   = null;
		int    iRecordType = 0;
		long   lRecordID   = 0;
		
		if (table != null) {
			sPassword   = translateToHH(table.get("PASSWORD"));
			sMasterID   = translateToHH(table.get("ID"));
			sRecordType = translateToHH(table.get("RECORDTYPE"));
			sRecordID   = translateToHH(table.get("RECORDID"));
			
			// Unlike the update handler, the record type is converted only when it is non-empty.
			// Otherwise it stays 0 and the broad delete is used.
			if (sRecordType != null && sRecordType.length() > 0)
				iRecordType = conduitStringToRecordType(sRecordType);
			
			if (sRecordID != null && sRecordID.length() > 0)
				lRecordID = Long.parseLong(sRecordID);
		}

		boolean bResult = true;
		if (sMasterID==null || sMasterID.length()==0)
			bResult = false;
		
		if (m_sPassword.equalsIgnoreCase(sPassword) && bResult) {
			long lMasterID = Long.parseLong(sMasterID);

			// Both values must be nonzero for the narrowed delete. One missing value falls back to
			// deleting by master ID alone.
			if (iRecordType != 0 && lRecordID != 0)
				App.DB.deleteAttachmentByMasterID(lMasterID, iRecordType, lRecordID);
			else
				App.DB.deleteAttachmentByMasterID(lMasterID);
			
			cResponse.m_iResponseCode = 200;
			sResult = "OK";
			Log.d("WifiSync", "onClxDeleteAttachment() Updated attachment");
		} else if (bResult==false) {
			cResponse.m_iResponseCode = 400;
			sResult = "FAIL\nInvalid parameters";
			Log.d("WifiSync", "onClxDeleteAttachment() - Invalid parameters (requires PASSWORD, ID, FILENAME, RECORDTYPE, RECORDID, and binary data");
		} else {
			cResponse.m_iResponseCode = 500;
			sResult = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext));
			Log.d("WifiSync", "onClxDeleteAttachment() - Invalid password");
		}
		
		// sResult is set on every branch above, so getBytes always has a value.
		cResponse.m_cbPost = sResult.getBytes();
		return cResponse;
	}

	/**
	 * Returns the header followed by one "\n"-prefixed line per contact, using type code 65. A
	 * non-empty arylID selects records by ID. Otherwise records are walked, starting with the
	 * iStart and iEnd bounds.
	 */
	protected String getContactList(boolean bExtended, long lLastSyncTime, ArrayList<String> arylID, int iStart, int iEnd) {
		StringBuffer cbContacts = new StringBuffer();
		ArrayList<PPPSync.FieldInfo> aryiFields = new ArrayList<PPPSync.FieldInfo>();
		cbContacts.append(m_cPPPSync.getHeaders(65, bExtended));
		
		//Get the list of fields we are going to worry about and for each field get the field information
		m_cPPPSync.initializeFieldList(65, aryiFields, bExtended);
		
		//Set the flag on every field of type 6
		int iEntries = aryiFields.size();
		for (int i=0; i<iEntries; i++) {
			PPPSync.FieldInfo cField = aryiFields.get(i);
			if (cField.m_iFieldType == 6)
				cField.m_iFlag = 1;
		}
		
		int    iRecord  = 0;
		boolean bResult = false;
		int iNextID     = 0;
		int iIDEntries = 0;
		// iIDEntries stays 0 for a null or empty list, which selects walk mode.
		if (arylID != null && arylID.size()>0)
			iIDEntries = arylID.size();
		Log.d("WifiSync", "Getting contacts since " + lLastSyncTime);
		// Stored on m_cPPPSync before any fetch call below.
		m_cPPPSync.m_lLastSyncTime = lLastSyncTime; 
		if (iIDEntries > 0) {
			//Start with the first ID that parses as a number
			long lNextRecordID = -1;
			// Non-numeric entries are skipped, and iNextID ends one past the used entry. For
			// example, ["x","12","15"] fetches 12 and leaves iNextID at 2.
			for (int i=iNextID; i<arylID.size(); i++) {
				iNextID = i + 1;
				try {
					lNextRecordID = Long.parseLong(arylID.get(i));
					break;
				} catch (NumberFormatException e) {}
			}
			// If no entry parses, lNextRecordID stays -1, nothing is fetched and an empty body
			// follows the header.
			if (lNextRecordID >= 0)
				bResult = m_cPPPSync.getContact(lNextRecordID, aryiFields);
		} else {
			// Only this first call gets iStart and iEnd. Later calls pass false and no bounds.
			if (bExtended)
				bResult = m_cPPPSync.getNextContactId(true, aryiFields, iStart, iEnd);
			else
				bResult = m_cPPPSync.getNextContact(true, aryiFields, iStart, iEnd);
		}
		
		while (bResult) {
			iRecord++;
			// Logs progress every 50 records in non-extended mode only.
			if (iRecord%50==0 && !bExtended)
				Log.d("WifiSync", "On Record " + iRecord + " (buffer size: " + cbContacts.length() + ")");
			
			//Return early once the buffer grows too large
			if (m_iOS==1 && m_iBuildNum>=5045 && lLastSyncTime==0 && cbContacts.length()>500000) {
				Log.d("WifiSync", "Buffer too large, returning data early (" + cbContacts.length() + " bytes)");
				break;
			}
			
			// The newline comes before each record, so the header carries no trailing newline and
			// the output ends without one.
			cbContacts.append("\n");
			cbContacts.append(convertFieldListToString(aryiFields));
			
			//Wipe out the field information and go to the next contact
			for (int i=0; i<iEntries; i++) {
				PPPSync.FieldInfo cInfo = aryiFields.get(i);
				cInfo.m_sData = null;
			}
			
			if (iIDEntries > 0) {
				// In ID mode the loop ends when the list runs out, no further entry parses, or a
				// fetch returns false.
				bResult = false;
				if (iNextID < iIDEntries) {
					long lNextRecordID = -1;
					// This scan stops at the first entry that parses, and iNextID moves past every
					// entry it examines.
					for (int i=iNextID; i<arylID.size() && lNextRecordID==-1; i++) {
						iNextID = i + 1;
						try {
							lNextRecordID = Long.parseLong(arylID.get(i));
						} catch (NumberFormatException e) {}
					}
					
					if (lNextRecordID >= 0)
						bResult = m_cPPPSync.getContact(lNextRecordID, aryiFields);
				}
			} else {
				//Check the next contact
				if (bExtended)
					bResult = m_cPPPSync.getNextContactId(false, aryiFields);
				else
					bResult = m_cPPPSync.getNextContact(false, aryiFields);
			}
		}
		
		return cbContacts.toString();
	}
	
	/**
	 * Works like getContactList for type code 68, fetching with getEvent, getNextEventId and
	 * getNextEvent.
	 */
	protected String getCalendarList(boolean bExtended, long lLastSyncTime, ArrayList<String> arylID, int iStart, int iEnd) {
		StringBuffer cbCalendar = new StringBuffer();
		ArrayList<PPPSync.FieldInfo> aryiFields = new ArrayList<PPPSync.FieldInfo>();
		cbCalendar.append(m_cPPPSync.getHeaders(68, bExtended));
		
		//Get the list of fields we are going to worry about and for each field get the field information
		m_cPPPSync.initializeFieldList(68, aryiFields, bExtended);
		
		//Set the flag on every field of type 6
		int iEntries = aryiFields.size();
		for (int i=0; i<iEntries; i++) {
			PPPSync.FieldInfo cField = aryiFields.get(i);
			if (cField.m_iFieldType == 6)
				cField.m_iFlag = 1;
		}
		
		int    iRecord  = 0;
		boolean bResult = false;
		int iNextID     = 0;
		int iIDEntries = 0;
		if (arylID != null && arylID.size()>0)
			iIDEntries = arylID.size();
		Log.d("WifiSync", "Getting calendar since " + lLastSyncTime);
		// Stored on m_cPPPSync before the first event fetch.
		m_cPPPSync.m_lLastSyncTime = lLastSyncTime; 
		if (iIDEntries > 0) {
			//Start with the first ID that parses as a number
			long lNextRecordID = -1;
			// Skips non-numeric IDs, and iNextID ends one past the entry used.
			for (int i=iNextID; i<arylID.size(); i++) {
				iNextID = i + 1;
				try {
					lNextRecordID = Long.parseLong(arylID.get(i));
					break;
				} catch (NumberFormatException e) {}
			}
			if (lNextRecordID >= 0)
				bResult = m_cPPPSync.getEvent(lNextRecordID, aryiFields);
		} else {
			// Only this first call gets the iStart and iEnd bounds.
			if (bExtended)
				bResult = m_cPPPSync.getNextEventId(true, aryiFields, iStart, iEnd);
			else
				bResult = m_cPPPSync.getNextEvent(true, aryiFields, iStart, iEnd);
		}
		
		while (bResult) {
			iRecord++;
			if (iRecord%50==0 && !bExtended)
				Log.d("WifiSync", "On Record " + iRecord + " (buffer size: " + cbCalendar.length() + ")");
			
			//Return early once the buffer grows too large
			if (m_iOS==1 && m_iBuildNum>=5045 && lLastSyncTime==0 && cbCalendar.length()>500000) {
				Log.d("WifiSync", "Buffer too large, returning data early (" + cbCalendar.length() + " bytes)");
				break;
			}
			
			cbCalendar.append("\n");
			cbCalendar.append(convertFieldListToString(aryiFields));
			
			//Wipe out the field information and go to the next event
			for (int i=0; i<iEntries; i++) {
				PPPSync.FieldInfo cInfo = aryiFields.get(i);
				// Clears the values so that a field left unset by the next event fetch holds null.
				cInfo.m_sData = null;
			}
			
			if (iIDEntries > 0) {
				// ID mode ends when the list is used up or no further entry parses.
				bResult = false;
				if (iNextID < iIDEntries) {
					long lNextRecordID = -1;
					for (int i=iNextID; i<arylID.size() && lNextRecordID==-1; i++) {
						iNextID = i + 1;
						try {
							lNextRecordID = Long.parseLong(arylID.get(i));
						} catch (NumberFormatException e) {}
					}
					
					if (lNextRecordID >= 0)
						bResult = m_cPPPSync.getEvent(lNextRecordID, aryiFields);
				}
			} else {
				//Check the next event
				if (bExtended)
					bResult = m_cPPPSync.getNextEventId(false, aryiFields);
				else
					bResult = m_cPPPSync.getNextEvent(false, aryiFields);
			}
		}
		
		return cbCalendar.toString();
	}
	
	/**
	 * Works like getContactList for type code 84, fetching with getToDo, getNextToDoId and
	 * getNextToDo.
	 */
	protected String getToDoList(boolean bExtended, long lLastSyncTime, ArrayList<String> arylID, int iStart, int iEnd) {
		StringBuffer cbToDo = new StringBuffer();
		ArrayList<PPPSync.FieldInfo> aryiFields = new ArrayList<PPPSync.FieldInfo>();
		cbToDo.append(m_cPPPSync.getHeaders(84, bExtended));
		
		//Get the list of fields we are going to worry about and for each field get the field information
		m_cPPPSync.initializeFieldList(84, aryiFields, bExtended);
		
		//Set the flag on every field of type 6
		int iEntries = aryiFields.size();
		for (int i=0; i<iEntries; i++) {
			PPPSync.FieldInfo cField = aryiFields.get(i);
			if (cField.m_iFieldType == 6)
				cField.m_iFlag = 1;
		}
		
		int    iRecord  = 0;
		boolean bResult = false;
		int iNextID     = 0;
		int iIDEntries = 0;
		if (arylID != null && arylID.size()>0)
			iIDEntries = arylID.size();
		Log.d("WifiSync", "Getting todos since " + lLastSyncTime);
		
		// Stored on m_cPPPSync before the first to-do fetch.
		m_cPPPSync.m_lLastSyncTime = lLastSyncTime; 
		if (iIDEntries > 0) {
			//Start with the first ID that parses as a number
			long lNextRecordID = -1;
			// Non-numeric entries are skipped. A list with none that parse yields only the header.
			for (int i=iNextID; i<arylID.size(); i++) {
				iNextID = i + 1;
				try {
					lNextRecordID = Long.parseLong(arylID.get(i));
					break;
				} catch (NumberFormatException e) {}
			}
			if (lNextRecordID >= 0)
				bResult = m_cPPPSync.getToDo(lNextRecordID, aryiFields);
		} else {
			// Only this first call gets the iStart and iEnd bounds.
			if (bExtended)
				bResult = m_cPPPSync.getNextToDoId(true, aryiFields, iStart, iEnd);
			else
				bResult = m_cPPPSync.getNextToDo(true, aryiFields, iStart, iEnd);
		}
		
		while (bResult) {
			iRecord++;
			if (iRecord%50==0 && !bExtended)
				Log.d("WifiSync", "On Record " + iRecord + " (buffer size: " + cbToDo.length() + ")");
			
			//Return early once the buffer grows too large
			if (m_iOS==1 && m_iBuildNum>=5045 && lLastSyncTime==0 && cbToDo.length()>500000) {
				Log.d("WifiSync", "Buffer too large, returning data early (" + cbToDo.length() + " bytes)");
				break;
			}
			
			cbToDo.append("\n");
			cbToDo.append(convertFieldListToString(aryiFields));
			
			//Wipe out the field information and go to the next to-do
			for (int i=0; i<iEntries; i++) {
				PPPSync.FieldInfo cInfo = aryiFields.get(i);
				// Resets each value before the next to-do is fetched.
				cInfo.m_sData = null;
			}
			
			if (iIDEntries > 0) {
				// ID mode stops once the IDs are exhausted or a fetch returns false.
				bResult = false;
				if (iNextID < iIDEntries) {
					long lNextRecordID = -1;
					for (int i=iNextID; i<arylID.size() && lNextRecordID==-1; i++) {
						iNextID = i + 1;
						try {
							lNextRecordID = Long.parseLong(arylID.get(i));
						} catch (NumberFormatException e) {}
					}
					
					if (lNextRecordID >= 0)
						bResult = m_cPPPSync.getToDo(lNextRecordID, aryiFields);
				}
			} else {
				//Check the next to-do
				if (bExtended)
					bResult = m_cPPPSync.getNextToDoId(false, aryiFields);
				else
					bResult = m_cPPPSync.getNextToDo(false, aryiFields);
			}
		}
		
		return cbToDo.toString();
	}
	
	/**
	 * Works like getContactList for type code 77, fetching with getMemo, getNextMemoId and
	 * getNextMemo.
	 */
	protected String getMemoList(boolean bExtended, long lLastSyncTime, ArrayList<String> arylID, int iStart, int iEnd) {
		StringBuffer cbMemo = new StringBuffer();
		ArrayList<PPPSync.FieldInfo> aryiFields = new ArrayList<PPPSync.FieldInfo>();
		cbMemo.append(m_cPPPSync.getHeaders(77, bExtended));
		
		//Get the list of fields we are going to worry about and for each field get the field information
		m_cPPPSync.initializeFieldList(77, aryiFields, bExtended);
		
		//Set the flag on every field of type 6
		int iEntries = aryiFields.size();
		for (int i=0; i<iEntries; i++) {
			PPPSync.FieldInfo cField = aryiFields.get(i);
			if (cField.m_iFieldType == 6)
				cField.m_iFlag = 1;
		}
		
		int    iRecord  = 0;
		boolean bResult = false;
		int iNextID     = 0;
		int iIDEntries = 0;
		if (arylID != null && arylID.size()>0)
			iIDEntries = arylID.size();
		Log.d("WifiSync", "Getting memos since " + lLastSyncTime);
		
		// Stored on m_cPPPSync before the first memo fetch.
		m_cPPPSync.m_lLastSyncTime = lLastSyncTime; 
		if (iIDEntries > 0) {
			//Start with the first ID that parses as a number
			long lNextRecordID = -1;
			// Skips entries that do not parse, and iNextID ends one past the entry used.
			for (int i=iNextID; i<arylID.size(); i++) {
				iNextID = i + 1;
				try {
					lNextRecordID = Long.parseLong(arylID.get(i));
					break;
				} catch (NumberFormatException e) {}
			}
			if (lNextRecordID >= 0)
				bResult = m_cPPPSync.getMemo(lNextRecordID, aryiFields);
		} else {
			// Only this first call gets the iStart and iEnd bounds.
			if (bExtended)
				bResult = m_cPPPSync.getNextMemoId(true, aryiFields, iStart, iEnd);
			else
				bResult = m_cPPPSync.getNextMemo(true, aryiFields, iStart, iEnd);
		}
		
		while (bResult) {
			iRecord++;
			if (iRecord%50==0 && !bExtended)
				Log.d("WifiSync", "On Record " + iRecord + " (buffer size: " + cbMemo.length() + ")");
			
			//Return early once the buffer grows too large
			if (m_iOS==1 && m_iBuildNum>=5045 && lLastSyncTime==0 && cbMemo.length()>500000) {
				Log.d("WifiSync", "Buffer too large, returning data early (" + cbMemo.length() + " bytes)");
				break;
			}
			
			cbMemo.append("\n");
			cbMemo.append(convertFieldListToString(aryiFields));
			
			//Wipe out the field information and go to the next memo
			for (int i=0; i<iEntries; i++) {
				PPPSync.FieldInfo cInfo = aryiFields.get(i);
				// Resets each value so that a field left unset by the next memo fetch holds null.
				cInfo.m_sData = null;
			}
			
			if (iIDEntries > 0) {
				// ID mode ends when the list runs out, no entry parses, or a fetch returns false.
				bResult = false;
				if (iNextID < iIDEntries) {
					long lNextRecordID = -1;
					for (int i=iNextID; i<arylID.size() && lNextRecordID==-1; i++) {
						iNextID = i + 1;
						try {
							lNextRecordID = Long.parseLong(arylID.get(i));
						} catch (NumberFormatException e) {}
					}
					
					if (lNextRecordID >= 0)
						bResult = m_cPPPSync.getMemo(lNextRecordID, aryiFields);
				}
			} else {
				//Check the next memo
				if (bExtended)
					bResult = m_cPPPSync.getNextMemoId(false, aryiFields);
				else
					bResult = m_cPPPSync.getNextMemo(false, aryiFields);
			}
		}
		
		// Returns the header alone when no memo was fetched.
		return cbMemo.toString();
	}
}
