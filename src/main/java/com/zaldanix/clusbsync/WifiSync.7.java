/*
 * Serves the Wi-Fi sync commands of a desktop client: each handler parses the form-style post text
 * with parseParameters and translateToHH, then compares PASSWORD case-insensitively with
 * m_sPassword before doing any work. Handlers that pass the check read or write record data
 * through App.DB calls and files under the app's picture and attachment storage folders. Each
 * handler fills a ClxCommandResponse with a status code and body bytes. Files are sent and
 * received as a 4-byte length field, passed through Helper.swabInt, followed by the raw bytes. Two
 * flags shared between onClxIsUpdated and onClxNativeSync make the import from the Android
 * database start at most once per instance.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.ppp.Helper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class WifiSync 
{
    // DateFormat
    protected static ClxSimpleDateFormat m_dtfmtCL    = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Same pattern as m_dtfmtCL; formats the stored modifiedHH time that onClxAddAttachment sends
     * back.
     */
    protected static ClxSimpleDateFormat m_dtfmtCLUTC = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
    protected Context m_cContext = null;
	protected PPPSync m_cPPPSync = null;
	/**
	 * Compared with equalsIgnoreCase on this field in every handler, so it must be set before any
	 * command arrives.
	 */
	protected String m_sPassword = null;

    /**
     * Answers "1" if any conduit letter in CONDUIT has changed or deleted records since MODIFIED,
     * otherwise "0". Conduits are checked in the order A, D, T, M, H, and checking stops at the
     * first one found changed.
     */
    protected ClxCommandResponse onClxIsUpdated(HttpCommand sCmd)
	{
		String sResponseBody = null;
		ClxCommandResponse sReturn = new ClxCommandResponse();
		String sPassword = null;
		String sConduit = null;
		String sCategories = null;
		// Stays 0 when MODIFIED is absent or fails to parse, so the counts are then taken from
		// time 0.
		long iModifiedSinceTime = 0;
		String sModified = null;
		boolean bUpdated = false;
		long iCount = 0;
		ArrayList<String> csCategoriesContacts = new ArrayList<String>(); 
		ArrayList<String> csCategoriesCalendar = new ArrayList<String>(); 
		ArrayList<String> csCategoriesTasks = new ArrayList<String>(); 
		ArrayList<String> csCategoriesMemos = new ArrayList<String>(); 
		ArrayList<String> csCategoriesHistory = new ArrayList<String>(); 
		
		// Parse and translate the post parameters
		Hashtable<String, String> htParameters = parseParameters(sCmd.getPostAsString());
		if(htParameters != null)
		{
			sConduit = translateToHH(htParameters.get("CONDUIT"));
			sCategories = translateToHH(htParameters.get("CATEGORIES"));
			sPassword = translateToHH(htParameters.get("PASSWORD"));
			sModified = translateToHH(htParameters.get("MODIFIED"));
		}
		
		if(m_sPassword.equalsIgnoreCase(sPassword))
		{
			if(sCategories != null && sCategories.length() > 0)
			{
				// CATEGORIES is a comma list of type-ID pairs, for example "A-12,D-3", which adds
				// "12" to the contact list and "3" to the calendar list. Pairs without a dash are
				// skipped, text after a second dash is dropped, and unknown type letters are
				// ignored.
				String[] csCategories = sCategories.split(",");
				if(csCategories != null)
				{
					for(String sCategoryPair : csCategories)
					{
						String[] csCategoryPair = sCategoryPair.split("-");
						if(csCategoryPair != null && csCategoryPair.length >= 2)
						{
							String sRecordType = csCategoryPair[0];
							String sCategoryID = csCategoryPair[1];
							
							if(sRecordType.equalsIgnoreCase("A"))
								csCategoriesContacts.add(sCategoryID);
							else if(sRecordType.equalsIgnoreCase("D"))
								csCategoriesCalendar.add(sCategoryID);
							else if(sRecordType.equalsIgnoreCase("T"))
								csCategoriesTasks.add(sCategoryID);
							else if(sRecordType.equalsIgnoreCase("M"))
								csCategoriesMemos.add(sCategoryID);
							else if(sRecordType.equalsIgnoreCase("H"))
								csCategoriesHistory.add(sCategoryID);
						}
					}
				}
			}
		
			if(sModified != null)
			{
				try
				{							
					// Any parse failure, including a null result, lands in the catch and resets
					// the time to 0.
					iModifiedSinceTime = m_dtfmtCL.parse(sModified).getTime();
					
					Log.d("WifiSync", "onClxIsUpdated() checking since " + iModifiedSinceTime);
				}
				catch(Exception e)
				{
					iModifiedSinceTime = 0;
				}
			}

			// The first check in a session first imports the Android data synchronously with stage
			// mode 2, so the counts below include it. The flag is shared with onClxNativeSync, so
			// an import already started there is not repeated here.
			if(m_bSyncedFromAndroidDb == false)
			{
				m_cPPPSync.m_iStageMode = 2;
				m_cPPPSync.syncFromAndroidDb();
				m_bSyncedFromAndroidDb = true;
			}
			
	    	// See if any of the data has been updated
			if(sConduit != null) sConduit = sConduit.toUpperCase();
	    	if(sConduit != null && sConduit.indexOf("A") >= 0)
	    	{
	    		// Passes the contact category IDs gathered from CATEGORIES and the since time. Any
	    		// positive count marks the data as updated.
	    		iCount = App.DB.getRecordCountForExcludedCategories("contacts", csCategoriesContacts, iModifiedSinceTime);
	    		if(iCount > 0) 
	    		{
	    			bUpdated = true;
	    			Log.d("WifiSync", "onClxIsUpdated() Contacts have " + iCount + " changes");
	    		}
	    		// Deletions are checked only when no changed record was counted. The code 1 passed
	    		// here pairs with contacts, as 2, 3, 4 and 7 pair with the later conduits.
	    		if(bUpdated == false && App.DB.getDeletedCount(1, iModifiedSinceTime, false) > 0)
	    		{
	    			Log.d("WifiSync", "onClxIsUpdated() Contacts have newly deleted records");
	    			bUpdated = true;
	    		}
	    	}
			
			// Each later block runs only while nothing has been found yet. For example, with
			// CONDUIT "AT" and changed contacts, the tasks count is never queried.
			if(bUpdated == false)
			{		
		    	if(sConduit != null && sConduit.indexOf("D") >= 0)
		    	{
		    		iCount = App.DB.getRecordCountForExcludedCategories("calendar", csCategoriesCalendar, iModifiedSinceTime);
		    		if(iCount > 0) 
		    		{
		    			bUpdated = true;
		    			Log.d("WifiSync", "onClxIsUpdated() Events have " + iCount + " changes");
		    		}
		    		if(bUpdated == false && App.DB.getDeletedCount(2, iModifiedSinceTime, false) > 0)
		    		{
		    			Log.d("WifiSync", "onClxIsUpdated() Events have newly deleted records");
		    			bUpdated = true;
		    		}
		    	}
			}
			if(bUpdated == false)
			{
		    	if(sConduit != null && sConduit.indexOf("T") >= 0)
		    	{
		    		iCount = App.DB.getRecordCountForExcludedCategories("tasks", csCategoriesTasks, iModifiedSinceTime);
		    		if(iCount > 0) 
		    		{
		    			bUpdated = true;
		    			Log.d("WifiSync", "onClxIsUpdated() Tasks have " + iCount + " changes");
		    		}
		    		if(bUpdated == false && App.DB.getDeletedCount(3, iModifiedSinceTime, false) > 0)
		    		{
		    			Log.d("WifiSync", "onClxIsUpdated() Tasks have newly deleted records");
		    			bUpdated = true;
		    		}
		    	}
			}
			if(bUpdated == false)
			{
		    	if(sConduit != null && sConduit.indexOf("M") >= 0)
		    	{
		    		iCount = App.DB.getRecordCountForExcludedCategories("memos", csCategoriesMemos, iModifiedSinceTime);
		    		if(iCount > 0) 
		    		{
		    			bUpdated = true;
		    			Log.d("WifiSync", "onClxIsUpdated() Memos have " + iCount + " changes");
		    		}
		    		if(bUpdated == false && App.DB.getDeletedCount(4, iModifiedSinceTime, false) > 0)
		    		{
		    			Log.d("WifiSync", "onClxIsUpdated() Memos have newly deleted records");
		    			bUpdated = true;
		    		}
		    	}
			}
			if(bUpdated == false)
			{
		    	if(sConduit != null && sConduit.indexOf("H") >= 0)
		    	{
		    		iCount = App.DB.getRecordCountForExcludedCategories("history", csCategoriesHistory, iModifiedSinceTime);
		    		if(iCount > 0) 
		    		{
		    			bUpdated = true;
		    			Log.d("WifiSync", "onClxIsUpdated() Histories have " + iCount + " changes");
		    		}
		    		if(bUpdated == false && App.DB.getDeletedCount(7, iModifiedSinceTime, false) > 0)
		    		{
		    			Log.d("WifiSync", "onClxIsUpdated() Histories have newly deleted records");
		    			bUpdated = true;
		    		}
		    	}
			}
	    		
			Log.d("WifiSync", "IsUpdated = " + bUpdated);
			sResponseBody = bUpdated ? "1" : "0";
			sReturn.m_iResponseCode = 200;
		}
		else
		{
			// This handler answers a bad password with 401, while the picture-get, attachment-get
			// and attachment-add handlers use 500.
			sReturn.m_iResponseCode = 401;
			String sErrorMessage = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
			sResponseBody = new String(sErrorMessage);
			Log.d("WifiSync", "onClxIsUpdated() - Invalid password");
		}
		
		// Both branches above set a text body, so no null check is needed here.
		sReturn.m_cbPost = sResponseBody.getBytes();
		
		return sReturn;
	}
	
	/**
	 * Returns the stored JPEG for contact ID as a binary body. A 1000-byte file gives a 1004-byte
	 * body: 4 bytes holding swabInt(1000), then the picture.
	 */
	protected ClxCommandResponse onClxGetPicture(HttpCommand sCmd)
	{
		ClxCommandResponse sReturn = new ClxCommandResponse();

		String sResponseBody = null;
		byte cbPicture[] = null;
		String sID = null;
		String sPassword = null;
		

		// Parse and translate the post parameters
		Hashtable<String, String> htParameters = parseParameters(sCmd.getPostAsString());
		if(htParameters != null)
		{
			sID = translateToHH(htParameters.get("ID"));
			sPassword = translateToHH(htParameters.get("PASSWORD"));
		}

		if(m_sPassword.equalsIgnoreCase(sPassword))
		{
			// Get our picture
			String sFile = App.getStorageLocationPictures(m_cContext) + "picture_" + sID + ".jpg";
			cbPicture = Utility.fileToBinary(sFile);
			if(cbPicture != null)
			{
				int iBodyLength = 4 + cbPicture.length;
				sReturn.m_cbPost = new byte[iBodyLength];
				Utility.intToByteArray(Helper.swabInt(cbPicture.length), sReturn.m_cbPost, 0);
				// Places the picture after the 4-byte length field.
				Utility.copyBytes(sReturn.m_cbPost, cbPicture, 4);
				sReturn.m_bPostIsBinary = true;
				
				sReturn.m_iResponseCode = 200;
			}
			else
			{
				sReturn.m_iResponseCode = 404;
				sResponseBody = "FAIL\nNo picture";				
			}
		}
		else
		{
			sReturn.m_iResponseCode = 500;
			String sErrorMessage = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
			sResponseBody = new String(sErrorMessage);
			Log.d("WifiSync", "onClxGetPicture() - Invalid password");
		}

		// The success path leaves the text body null, and this guard keeps the binary body from
		// being overwritten.
		if(sResponseBody != null) sReturn.m_cbPost = sResponseBody.getBytes();
		
		return sReturn;
	}
	
	/**
	 * The post is parameter text up to getPostBinaryLocation, then 4 bytes, then the image. The
	 * image is stored as picture_<ID>.jpg, and the contact's pictureFile and pictureFileSquare are
	 * pointed at that name.
	 */
	protected ClxCommandResponse onClxUpdatePicture(HttpCommand sCmd)
	{
		ClxCommandResponse sReturn = new ClxCommandResponse();

		ContentValues cvContact = new ContentValues();
		String sResponseBody = null;
		long lMyRecordID = 0;
		int iBinaryLocation = sCmd.getPostBinaryLocation();
		String sPassword = null;
		String sID = null;

		// Parse and translate the post parameters
		Hashtable<String, String> htParameters = parseParameters(sCmd.getPostAsString("UTF-8", 0, iBinaryLocation-1));
		if(htParameters != null)
		{
			sID = translateToHH(htParameters.get("ID"));
			sPassword = translateToHH(htParameters.get("PASSWORD"));
		}

		if(m_sPassword.equalsIgnoreCase(sPassword))
		{
			if(iBinaryLocation >= 0 && sID != null && sID.length() > 0)
			{
				// Skips the 4-byte prefix without reading it; the file gets everything left in the
				// post. For example, a binary part starting at 100 in a 1104-byte post writes
				// bytes 104 to 1103, which is 1000 bytes.
				iBinaryLocation += 4;
				String sFile = "picture_" + sID + ".jpg";
				// A non-numeric ID throws NumberFormatException, which is not caught here.
				lMyRecordID = Long.parseLong(sID);

				Utility.binaryToFile(App.getStorageLocationPictures(m_cContext) + sFile, 
						sCmd.m_cbPost, iBinaryLocation, sCmd.m_cbPost.length - iBinaryLocation);
				cvContact.put("pictureFile", sFile);
				cvContact.put("pictureFileSquare", sFile);
				App.DB.updateContact(lMyRecordID, cvContact);
				sReturn.m_iResponseCode = 200;
				sReturn.m_bPostIsBinary = true;
				sResponseBody = "OK";
			}
			else
			{
				sReturn.m_iResponseCode = 400;
				sResponseBody = "FAIL\nInvalid parameters";
			}
		}
		else
		{
			sReturn.m_iResponseCode = 401;
			String sErrorMessage = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
			sResponseBody = new String(sErrorMessage);
			Log.d("WifiSync", "onClxUpdatePicture() - Invalid password");
		}

		sReturn.m_cbPost = sResponseBody.getBytes();

		return sReturn;
	}
	
	/**
	 * m_bSyncedFromAndroidDb is set once an import has run or been started. m_bNativeSyncDone is
	 * set only by the thread that onClxNativeSync starts.
	 */
	protected boolean m_bSyncedFromAndroidDb = false;
	protected boolean m_bNativeSyncDone = false;
	
	/**
	 * START=1 starts the import on a background thread the first time and answers "0", or answers
	 * "DONE" if an import already ran or started. A request without START reports whether that
	 * thread has finished.
	 */
	protected ClxCommandResponse onClxNativeSync(HttpCommand sCmd)
	{
		ClxCommandResponse sReturn = new ClxCommandResponse();
		String sResponseBody = null;
		boolean bNativeSyncDone = false;
		String sPassword = null;
		String sStart = null;

		// Parse and translate the post parameters
		Hashtable<String, String> htParameters = parseParameters(sCmd.getPostAsString());
		if(htParameters != null)
		{
			sPassword = translateToHH(htParameters.get("PASSWORD"));
			sStart = translateToHH(htParameters.get("START"));
		}

		if(m_sPassword.equalsIgnoreCase(sPassword))
		{
			if(sStart != null && sStart.equalsIgnoreCase("1"))
			{
				if(m_bSyncedFromAndroidDb == false)
				{
					Log.d("WifiSync", "Native sync starting");
					// Both flags are set before the thread starts, so a repeated START does not
					// launch a second import.
					m_bNativeSyncDone = false;
					m_bSyncedFromAndroidDb = true;
					m_cPPPSync.m_iStageMode = 2;
					// Run the native sync in a separate thread so the response returns immediately
					Thread oSync = new Thread()
					{
						@Override
						public void run()
						{
							m_cPPPSync.syncFromAndroidDb();
							m_bNativeSyncDone = true;
							Log.d("WifiSync", "Native sync complete");
						}
					};
					oSync.start();
					bNativeSyncDone = false;
				}
				else
					bNativeSyncDone = true;
			}
			else
				bNativeSyncDone = m_bNativeSyncDone;
	
			sResponseBody = bNativeSyncDone ? "DONE" : "0";
			
			sReturn.m_iResponseCode = 200;
		}
		else
		{
			sReturn.m_iResponseCode = 401;
			String sErrorMessage = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
			sResponseBody = new String(sErrorMessage);
			Log.d("WifiSync", "onClxNativeSync() - Invalid password");
		}
		
		sReturn.m_cbPost = sResponseBody.getBytes();
		
		return sReturn;
	}	

	protected ClxCommandResponse onClxGetAttachment(HttpCommand sCmd)
	{
		ClxCommandResponse sReturn = new ClxCommandResponse();

		String sResponseBody = null;
		String sAttachmentFile = null;
		byte cbAttachment[] = null;
		long lAttachmentID = -1;
		String sPassword = null;
		String sID = null;

		// Parse and translate the post parameters
		Hashtable<String, String> htParameters = parseParameters(sCmd.getPostAsString());
		if(htParameters != null)
		{
			sID = translateToHH(htParameters.get("ID"));
			sPassword = translateToHH(htParameters.get("PASSWORD"));
		}

		if(m_sPassword.equalsIgnoreCase(sPassword))
		{
			// Query our attachment from the database
			lAttachmentID = Long.parseLong(sID);

			Log.d("WifiSync", "onClxGetAttachment() " + lAttachmentID);
			Cursor c = App.DB.getAttachment(lAttachmentID);
			if(c != null)
			{
				if(c.moveToFirst())
				{
					// Column 2 of the attachment row holds the file name relative to the
					// attachments folder.
					sAttachmentFile = App.getStorageLocationAttachments(m_cContext) + c.getString(2);
				}
				// The cursor is closed whether or not a row was found.
				c.close();
				c = null;
			}

			// Get our attachment
			cbAttachment = Utility.fileToBinary(sAttachmentFile);
			if(cbAttachment != null)
			{
				// Uses the same length-prefixed layout as onClxGetPicture.
				int iBodyLength = 4 + cbAttachment.length;
				sReturn.m_cbPost = new byte[iBodyLength];
				Utility.intToByteArray(Helper.swabInt(cbAttachment.length), sReturn.m_cbPost, 0);
				Utility.copyBytes(sReturn.m_cbPost, cbAttachment, 4);
				sReturn.m_bPostIsBinary = true;
				
				sReturn.m_iResponseCode = 200;
				Log.d("WifiSync", "onClxGetAttachment() returning " + sReturn.m_cbPost.length + " bytes");
			}
			else
			{
				sReturn.m_iResponseCode = 404;
				sResponseBody = "FAIL\nNo attachment";				
			}
		}
		else
		{
			sReturn.m_iResponseCode = 500;
			String sErrorMessage = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
			sResponseBody = new String(sErrorMessage);
			Log.d("WifiSync", "onClxGetAttachment() - Invalid password");
		}

		if(sResponseBody != null) sReturn.m_cbPost = sResponseBody.getBytes();

		return sReturn;
	}

	/**
	 * Stores or links an attachment for the record given by RECORDTYPE and RECORDID. With a
	 * positive size prefix, the post's data becomes a new file. With a zero or negative size, the
	 * row is linked to the existing attachment whose ID is in ID, reusing its file, size, CRC and
	 * time. The reply is tab-separated: ID, row or master ID, formatted time, CRC and size.
	 */
	protected ClxCommandResponse onClxAddAttachment(HttpCommand sCmd)
	{
		ClxCommandResponse sReturn = new ClxCommandResponse();
		String sResponseBody = null;
		int iBinaryLocation = sCmd.getPostBinaryLocation();
		String sFile = null;
		long lAttachmentID = -1;
		int iAttachmentSize = 0;
		String sPassword = null;
		String sID = null;
		String sFileName = null;
		String sRecordType = null;
		String sRecordID = null;
		long lCRC = 0;
		long lModifiedHH = 0;
		int iRecordType = 0;
		long lRecordID = 0; 
		boolean bInvalidParameters = false;
		long lMasterID = 0;

		// Parse and translate the post parameters
		Hashtable<String, String> htParameters = parseParameters(sCmd.getPostAsString("UTF-8", 0, iBinaryLocation-1));
		if(htParameters != null)
		{
			sPassword = translateToHH(htParameters.get("PASSWORD"));
			sID = translateToHH(htParameters.get("ID"));
			sFileName = translateToHH(htParameters.get("FILENAME"));
			sRecordType = translateToHH(htParameters.get("RECORDTYPE"));
			sRecordID = translateToHH(htParameters.get("RECORDID"));
			iRecordType = conduitStringToRecordType(sRecordType);
			// A RECORDID that is present but non-numeric throws NumberFormatException; an absent
			// one gives 0.
			lRecordID = (sRecordID != null && sRecordID.length() > 0) ? Long.parseLong(sRecordID) : 0;
		}
		
		// Parameters are validated before the password. At least one byte must follow the binary
		// location, and a RECORDID of 0 counts as invalid.
		if(iRecordType == 0 || sFileName == null || sFileName.length() == 0 || 
				sRecordID == null || sRecordID.length() == 0 ||
				sCmd.m_cbPost.length - iBinaryLocation <= 0 || lRecordID == 0)
			bInvalidParameters = true;
		else
		{
			String sAttachmentFolder = App.getStorageLocationAttachments(m_cContext);
			// Rejects any FILENAME that resolves outside the attachments folder, such as one
			// containing "../".
			if(!isInsideFolder(sAttachmentFolder, sAttachmentFolder + sFileName))
				bInvalidParameters = true;
		}

		if(m_sPassword.equalsIgnoreCase(sPassword) && !bInvalidParameters)
		{
			// Reads the size field from the first 4 bytes of the binary part, undoing the same
			// swabInt used by the get handlers.
			iAttachmentSize = Helper.swabInt(Helper.byteArrayToInt(sCmd.m_cbPost, iBinaryLocation));
			iBinaryLocation += 4;
	
			// Get our return information
			if(iAttachmentSize > 0)
			{
				// Writes to the path returned by getUniqueAttachmentFileName for the folder plus
				// FILENAME, not to FILENAME directly.
				sFile = ClSqlDatabase.getUniqueAttachmentFileName(App.getStorageLocationAttachments(m_cContext) + sFileName);
	
				// Add/Modify the attachment
				Utility.binaryToFile(sFile, sCmd.m_cbPost, iBinaryLocation, iAttachmentSize);
				// The CRC covers exactly the iAttachmentSize bytes just written, ending at the
				// third argument.
				lCRC = Attachment.getCRC(sCmd.m_cbPost, iBinaryLocation, iBinaryLocation + iAttachmentSize);
				
				File f = new File(sFile);
				lModifiedHH = f.lastModified();
				// 0 means a new file; it keeps masterID out of the row and selects the row-ID form
				// of the reply.
				lMasterID = 0;
			}
			else
			{
				// No data sent, link to an existing attachment
				lMasterID = Long.parseLong(sID);
				Cursor c = App.DB.getAttachment(lMasterID);
				if(c != null)
				{
					if(c.moveToFirst()) 
					{
						// Columns 2, 7, 8 and 6 supply the file, size, CRC and modifiedHH copied
						// into the new link row.
						sFile = c.getString(2);
						iAttachmentSize = c.getInt(7);
						lCRC = c.getLong(8);
						lModifiedHH = c.getLong(6);
						
						Log.d("WifiSync", "onClxAddAttachment() linking to masterid: " + lMasterID);
					}
					else
						lMasterID = -1;
					c.close();
					c = null;
				}
				else
					lMasterID = -1;
			}
			
			if(lMasterID != -1)
			{
				// Add/Modify the attachment link
				ContentValues cvAttachment = new ContentValues();
				// Stores the path relative form of the file, matching how onClxGetAttachment
				// prefixes the folder again.
				cvAttachment.put("file", Attachment.getRelativePathFromFile(sFile));
				cvAttachment.put("name", sFileName);
				cvAttachment.put("size", iAttachmentSize);
				cvAttachment.put("modifiedHH", lModifiedHH);
				cvAttachment.put("recordType", iRecordType);
				cvAttachment.put("recordID", lRecordID);
				cvAttachment.put("crc", lCRC);
				if(lMasterID != 0)
					cvAttachment.put("masterID", lMasterID);
				lAttachmentID = App.DB.insertAttachment(cvAttachment);
				// After the insert, the owning record is flagged as having an attachment, and
				// updateAttachmentsMasterID is run.
				App.DB.updateHasAttachment(iRecordType, lRecordID, true);
				App.DB.updateAttachmentsMasterID();
	
				sReturn.m_iResponseCode = 200;
				
				// The second field is the master ID when linking and the new row ID otherwise. For
				// example, ID 5 stored as row 42 with 1000 bytes replies
				// "5\t42\t<time>\t<crc>\t1000".
				if(lMasterID != 0)
				{
					// Attachment linked to an existing master attachment
					sResponseBody = sID + "\t" + lMasterID + "\t" + 
							m_dtfmtCLUTC.format(cvAttachment.getAsLong("modifiedHH").longValue()) + "\t" +
					  		lCRC + "\t" + iAttachmentSize;
				}
				else
				{
					// New attachment file was stored
					sResponseBody = sID + "\t" + lAttachmentID + "\t" + 
						m_dtfmtCLUTC.format(cvAttachment.getAsLong("modifiedHH").longValue()) + "\t" +
				  		lCRC + "\t" + iAttachmentSize;
				}
			}
			else
			{
				sReturn.m_iResponseCode = 404;
				sResponseBody = "FAIL\nNo record found";
				Log.d("WifiSync", "onClxAddAttachment() - Unable to find record based on MASTERID");
			}
			
			Log.d("WifiSync", "onClxAddAttachment() Added attachment");
		}
		else if(bInvalidParameters)
		{
			// A numeric RECORDID of "0" with a known record type gives 404 here; every other
			// invalid case gives 400.
			if(sRecordID != null && sRecordID.length() > 0 && iRecordType != 0 && lRecordID == 0)
			{
				sReturn.m_iResponseCode = 404;
				sResponseBody = "FAIL\nNo record found";
				Log.d("WifiSync", "onClxAddAttachment() - Unable to find record based on RECORDTYPE and RECORDID");
			}
			else
			{
				sReturn.m_iResponseCode = 400;
				sResponseBody = "FAIL\nInvalid parameters";
				Log.d("WifiSync", "onClxAddAttachment() - Invalid parameters (requires PASSWORD, ID, FILENAME, RECORDTYPE, RECORDID, and binary data");
			}
		}
		else
		{
			sReturn.m_iResponseCode = 500;
			String sErrorMessage = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
			sResponseBody = new String(sErrorMessage);
			Log.d("WifiSync", "onClxAddAttachment() - Invalid password");
		}

		if(sResponseBody != null) sReturn.m_cbPost = sResponseBody.getBytes();
		
		return sReturn;
	}

	/**
	 * Checks that sFile resolves inside sFolder after both are made canonical, which resolves ".."
	 * and links. The base gets a trailing separator, so with base /data/att, /data/att/a.pdf
	 * passes, while /data/att2/a.pdf and the folder itself fail. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String sFolder, String sFile)
	{
		try
		{
			String sBase = new File(sFolder).getCanonicalPath();
			String sPath = new File(sFile).getCanonicalPath();
			return sPath.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator);
		}
		catch(IOException e)
		{
			return false;
		}
	}
}
