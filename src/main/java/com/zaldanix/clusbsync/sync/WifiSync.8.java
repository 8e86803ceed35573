package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.ppp.Helper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Implement a Wi-Fi sync connection
 *
 */
public class WifiSync
{
	protected static ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected Context m_cContext = null;
	protected PPPSync m_cPPPSync = null;
	protected String m_sPassword = null;

	/**
	 * Set once the sync from the Android database has been started
	 */
	protected boolean m_bSyncedFromAndroidDb = false;

	/**
	 * Used to indicate when the native sync is done
	 */
	protected boolean m_bNativeSyncDone = false;

	/**
	 * Check that a file path resolves to a location inside the given folder
	 */
	private static boolean isInFolder(String sFolder, String sFilePath)
	{
		try
		{
			String sBase = new File(sFolder).getCanonicalPath();
			// The trailing separator stops a sibling folder that shares the prefix from matching.
			// Without it, "/data/pictures2/x" would pass for folder "/data/pictures".
			if(sBase.endsWith(File.separator) == false)
				sBase += File.separator;
			String sTarget = new File(sFilePath).getCanonicalPath();
			// Both paths are canonical, so ".." parts and symbolic links are resolved before the
			// prefix test. For example, "pics/../secret" under folder "/data/pics" resolves
			// outside the folder and is refused.
			return sTarget.startsWith(sBase);
		}
		catch(IOException ex)
		{
			// A path that cannot be resolved is treated as outside the folder, so the caller
			// refuses the file.
			return false;
		}
	}

	/**
	 * Process an item count request. For each requested record type the number of
	 * records outside the excluded categories is returned.
	 * <p>
	 * @param cmdClient The command sent from the server
	 * @return The response holding one "Type=count" line per requested record type
	 */
	protected ClxCommandResponse onClxCount(HttpCommand cmdClient)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		ArrayList<String> sArrayContactsCat = new ArrayList<String>();
		ArrayList<String> sArrayEventsCat = new ArrayList<String>();
		ArrayList<String> sArrayTasksCat = new ArrayList<String>();
		ArrayList<String> sArrayMemosCat = new ArrayList<String>();
		ArrayList<String> sArrayHistoryCat = new ArrayList<String>();
		ArrayList<String> sArrayDealsCat = new ArrayList<String>();
		String sCategories = null;
		String sPassword = null;
		String sConduit = null;
		String sLine = "";
		
		updateDisplay(8, 0);

		// Parse the client parameters
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString());
		if(params != null)
		{
			sConduit = translateToHH(params.get("CONDUIT"));
			sCategories = translateToHH(params.get("CATEGORIES"));
			sPassword = translateToHH(params.get("PASSWORD"));
		}

		// A missing PASSWORD leaves sPassword null, which never matches and gives 401. The
		// comparison ignores case.
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 401;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxCount() - Invalid password");
		}
		else
		{
			// Parse out the category selections
			if(sCategories != null && sCategories.length() > 0)
			{
				// Categories arrive as comma-separated "Type-ID" entries such as "A-12,D-5".
				// Entries without a "-" are skipped, unknown type letters are ignored, and only
				// the first two parts are used, so "A-12-3" adds 12.
				String[] sCatList = sCategories.split(",");
				for(String sCat : sCatList)
				{
					String[] sCatSplit = sCat.split("-");
					if(sCatSplit != null && sCatSplit.length >= 2)
					{
						String sRecordType	 = sCatSplit[0];
						String sRecordID	 = sCatSplit[1];
						
						if(sRecordType.equalsIgnoreCase("A"))
							sArrayContactsCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("D"))
							sArrayEventsCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("T"))
							sArrayTasksCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("M"))
							sArrayMemosCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("H"))
							sArrayHistoryCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("O"))
							sArrayDealsCat.add(sRecordID);
					}
				}
			}

			// Conduit letters may come in any order or case. "ta" becomes "TA" and answers
			// "Contacts=n\nTodo=m", always in the fixed order below.
			if(sConduit != null)
				sConduit = sConduit.toUpperCase();
			
			// Get the count of Contacts
			if(sConduit != null && sConduit.indexOf("A") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("contacts", sArrayContactsCat);
				
				sLine += "Contacts=" + lCount;
			}
	
			// Get the count of Events
			if(sConduit != null && sConduit.indexOf("D") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("calendar", sArrayEventsCat);
				
				// A newline is added only between entries, so the body has no leading or trailing
				// newline. An empty or missing CONDUIT gives an empty body with code 200.
				if(sLine.length() > 0)
					sLine += "\n";

				sLine += "Calendar=" + lCount;
			}
	
			// Get the count of Tasks
			if(sConduit != null && sConduit.indexOf("T") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("tasks", sArrayTasksCat);
				
				if(sLine.length() > 0)
					sLine += "\n";

				sLine += "Todo=" + lCount;
			}
	
			// Get the count of Memos
			if(sConduit != null && sConduit.indexOf("M") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("memos", sArrayMemosCat);
				
				if(sLine.length() > 0)
					sLine += "\n";

				sLine += "Memo=" + lCount;
			}
	
			// Get the count of History items
			if(sConduit != null && sConduit.indexOf("H") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("history", sArrayHistoryCat);
				
				if(sLine.length() > 0)
					sLine += "\n";

				sLine += "History=" + lCount;
			}
	
			// Get the count of Deals items
			if(sConduit != null && sConduit.indexOf("O") >= 0)
			{
				long lCount = App.DB.getRecordCountForExcludedCategories("deals", sArrayDealsCat);
				
				if(sLine.length() > 0)
					sLine += "\n";

				sLine += "Opportunity=" + lCount;
			}
			
			cmdResponse.m_iResponseCode = 200;
		}
		
        cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}

	/**
	 * Process a IsUpdated request. This is looking for any data changes
	 * in the android database since the given modified date. As soon as
	 * any changed or deleted record is found the remaining record types
	 * are skipped.
	 * <p>
	 * @param cmdClient The command sent from the server
	 * @return The response holding 1 if anything changed, otherwise 0
	 */
	protected ClxCommandResponse onClxIsUpdated(HttpCommand cmdClient)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		ArrayList<String> sArrayContactsCat = new ArrayList<String>();
		ArrayList<String> sArrayEventsCat = new ArrayList<String>();
		ArrayList<String> sArrayTasksCat = new ArrayList<String>();
		ArrayList<String> sArrayMemosCat = new ArrayList<String>();
		ArrayList<String> sArrayHistoryCat = new ArrayList<String>();
		ArrayList<String> sArrayDealsCat = new ArrayList<String>();
		String sCategories = null;
		String sPassword = null;
		String sConduit = null;
		String sModified = null;
		String sLine = "";

		// Parse the client parameters
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString());
		if(params != null)
		{
			sConduit = translateToHH(params.get("CONDUIT"));
			sCategories = translateToHH(params.get("CATEGORIES"));
			sPassword = translateToHH(params.get("PASSWORD"));
			sModified = translateToHH(params.get("MODIFIED"));
		}
		
		// Same password rule as onClxCount. A missing PASSWORD never matches.
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 401;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxIsUpdated() - Invalid password");
		}
		else
		{
			// Parse out the category selections
			if(sCategories != null && sCategories.length() > 0)
			{
				String[] sCatList = sCategories.split(",");
				for(String sCat : sCatList)
				{
					String[] sCatSplit = sCat.split("-");
					if(sCatSplit != null && sCatSplit.length >= 2)
					{
						String sRecordType	 = sCatSplit[0];
						String sRecordID	 = sCatSplit[1];
						
						if(sRecordType.equalsIgnoreCase("A"))
							sArrayContactsCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("D"))
							sArrayEventsCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("T"))
							sArrayTasksCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("M"))
							sArrayMemosCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("H"))
							sArrayHistoryCat.add(sRecordID);
						else if(sRecordType.equalsIgnoreCase("O"))
							sArrayDealsCat.add(sRecordID);
					}
				}
			}

			// A missing or unparsable MODIFIED value leaves 0, so every record after the epoch
			// counts as changed. Any selected type that holds records then answers 1.
			long lModifiedSince = 0;
			if(sModified != null)
			{
				try
				{
					Date dt = m_dtfmtCL.parse(sModified);
					lModifiedSince = dt.getTime();
					Log.d("WifiSync", "onClxIsUpdated() checking since " + lModifiedSince);
				}
				catch(Exception ex)
				{
					// An unparsable date checks all records
				}
			}
	
			// Gather the native changes once before checking
			if(m_bSyncedFromAndroidDb == false)
			{
				m_cPPPSync.m_iStageMode = 2;
				m_cPPPSync.syncFromAndroidDb();
				m_bSyncedFromAndroidDb = true;
			}
			
			if(sConduit != null)
				sConduit = sConduit.toUpperCase();
			
			// The checks stop at the first record type that shows a change or deletion. The order
			// (contacts, calendar, tasks, memos, history, deals) decides which queries run.
			// Deleted records are only counted when no changed record was found.
			boolean bUpdated = false;
			if(sConduit != null && sConduit.indexOf("A") >= 0)
			{
				// Get the number of modified or new Contact records
				long lCount = App.DB.getRecordCountForExcludedCategories("contacts", sArrayContactsCat, lModifiedSince);
				
				if(lCount > 0)
				{
					Log.d("WifiSync", "onClxIsUpdated() Contacts have " + lCount + " changes");
					bUpdated = true;
				}
				
				if(bUpdated == false)
				{
					// See that we have records deleted since the modified date
					int iDeletedCount = App.DB.getDeletedCount(1, lModifiedSince, false);
					
					if(iDeletedCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Contacts have newly deleted records");
						bUpdated = true;
					}
				}
			}
	
			if(bUpdated == false)
			{
				if(sConduit != null && sConduit.indexOf("D") >= 0)
				{
					// Get the number of modified or new Calendar records
					long lCount = App.DB.getRecordCountForExcludedCategories("calendar", sArrayEventsCat, lModifiedSince);
					
					if(lCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Events have " + lCount + " changes");
						bUpdated = true;
					}
					
					if(bUpdated == false)
					{
						// See that we have records deleted since the modified date
						int iDeletedCount = App.DB.getDeletedCount(2, lModifiedSince, false);
						
						if(iDeletedCount > 0)
						{
							Log.d("WifiSync", "onClxIsUpdated() Events have newly deleted records");
							bUpdated = true;
						}
					}
				}
			}
	
			if(bUpdated == false)
			{
				if(sConduit != null && sConduit.indexOf("T") >= 0)
				{
					// Get the number of modified or new Task records
					long lCount = App.DB.getRecordCountForExcludedCategories("tasks", sArrayTasksCat, lModifiedSince);
					
					if(lCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Tasks have " + lCount + " changes");
						bUpdated = true;
					}
					
					if(bUpdated == false)
					{
						// See that we have records deleted since the modified date
						int iDeletedCount = App.DB.getDeletedCount(3, lModifiedSince, false);
						
						if(iDeletedCount > 0)
						{
							Log.d("WifiSync", "onClxIsUpdated() Tasks have newly deleted records");
							bUpdated = true;
						}
					}
				}
			}
	
			if(bUpdated == false)
			{
				if(sConduit != null && sConduit.indexOf("M") >= 0)
				{
					// Get the number of modified or new Memo records
					long lCount = App.DB.getRecordCountForExcludedCategories("memos", sArrayMemosCat, lModifiedSince);
					
					if(lCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Memos have " + lCount + " changes");
						bUpdated = true;
					}
					
					if(bUpdated == false)
					{
						// See that we have records deleted since the modified date
						int iDeletedCount = App.DB.getDeletedCount(4, lModifiedSince, false);
						
						if(iDeletedCount > 0)
						{
							Log.d("WifiSync", "onClxIsUpdated() Memos have newly deleted records");
							bUpdated = true;
						}
					}
				}
			}
	
			if(bUpdated == false)
			{
				if(sConduit != null && sConduit.indexOf("H") >= 0)
				{
					// Get the number of modified or new History records
					long lCount = App.DB.getRecordCountForExcludedCategories("history", sArrayHistoryCat, lModifiedSince);
					
					if(lCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Histories have " + lCount + " changes");
						bUpdated = true;
					}
					
					if(bUpdated == false)
					{
						// See that we have records deleted since the modified date
						int iDeletedCount = App.DB.getDeletedCount(7, lModifiedSince, false);
						
						if(iDeletedCount > 0)
						{
							Log.d("WifiSync", "onClxIsUpdated() Histories have newly deleted records");
							bUpdated = true;
						}
					}
				}
			}
	
			if(bUpdated == false)
			{
				if(sConduit != null && sConduit.indexOf("O") >= 0)
				{
					// Get the number of modified or new Deal records
					long lCount = App.DB.getRecordCountForExcludedCategories("deals", sArrayDealsCat, lModifiedSince);
					
					if(lCount > 0)
					{
						Log.d("WifiSync", "onClxIsUpdated() Deals have " + lCount + " changes");
						bUpdated = true;
					}
					
					if(bUpdated == false)
					{
						// See that we have records deleted since the modified date
						int iDeletedCount = App.DB.getDeletedCount(9, lModifiedSince, false);
						
						if(iDeletedCount > 0)
						{
							Log.d("WifiSync", "onClxIsUpdated() Deals have newly deleted records");
							bUpdated = true;
						}
					}
				}
			}
			
			Log.d("WifiSync", "IsUpdated = " + bUpdated);
			// The body is the single character "1" or "0".
			sLine = bUpdated ? "1" : "0";
			
			cmdResponse.m_iResponseCode = 200;
		}
		
        cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}

	/**
	 * Download a picture from the device.
	 * <br>4 bytes - length of the picture
	 * <br>Picture JPEG
	 * <p>
	 * @param cmdClient The command sent from the server
	 * @return The response holding the picture or a failure message
	 */
	protected ClxCommandResponse onClxGetPicture(HttpCommand cmdClient)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		String sLine = null;

		// Parse the client parameters
		String sID = null;
		String sPassword = null;
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString());
		if(params != null)
		{
			sID = translateToHH(params.get("ID"));
			sPassword = translateToHH(params.get("PASSWORD"));
		}
		
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 500;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxGetPicture() - Invalid password");
		}
		else
		{
			// The ID is placed in the file name unchanged. The folder check below is what refuses
			// IDs that contain path parts.
			String sFileName = "picture_" + sID + ".jpg";
		
			String sPath = App.getStorageLocationPictures(m_cContext);
			String sFileNamePath = sPath + sFileName;
			
			byte[] cbFile = null;
			// The file is only read when the built path stays inside the pictures folder.
			// Otherwise cbFile stays null and the answer is 404.
			if(isInFolder(sPath, sFileNamePath))
				cbFile = Utility.fileToBinary(sFileNamePath);
			
			if(cbFile != null)
			{
				// The body is a 4-byte length followed by the file, so a 1000-byte picture gives a
				// 1004-byte body. The length is passed through Helper.swabInt before it is written
				// at offset 0.
				cmdResponse.m_cbPost = new byte[cbFile.length + 4];
				Utility.intToByteArray(Helper.swabInt(cbFile.length), cmdResponse.m_cbPost, 0);
				Utility.copyBytes(cmdResponse.m_cbPost, cbFile, 4);
				cmdResponse.m_bPostIsBinary = true;
				cmdResponse.m_iResponseCode = 200;
			}
			else
			{
				cmdResponse.m_iResponseCode = 404;
				sLine = "FAIL\nNo picture";
			}
		}
		
		// sLine is null only when a binary body was already set. Text results replace m_cbPost
		// here.
		if(sLine != null)
			cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}

	/**
	 * Upload a picture to the device.
	 * <br>4 bytes - skipped before the picture data
	 * <br>Picture JPEG
	 * <p>
	 * @param cmdClient The command sent from the server
	 * @return The response holding OK or a failure message
	 */
	protected ClxCommandResponse onClxUpdatePicture(HttpCommand cmdClient)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		ContentValues values = new ContentValues();
		String sLine = null;

		int iBinaryLocation = cmdClient.getPostBinaryLocation();
		
		// Parse the client parameters
		String sID = null;
		String sPassword = null;
		// Only the bytes before the binary location are parsed as parameters. This keeps the
		// picture data out of the text decoding.
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString("UTF-8", 0, iBinaryLocation - 1));
		if(params != null)
		{
			sID = translateToHH(params.get("ID"));
			sPassword = translateToHH(params.get("PASSWORD"));
		}
		
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 401;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxUpdatePicture() - Invalid password");
		}
		else
		{
			String sFileName = "picture_" + sID + ".jpg";
		
			String sPath = App.getStorageLocationPictures(m_cContext);
			String sFullFileName = sPath + sFileName;
			
			// A negative binary location means the post holds no picture data. An ID that builds a
			// path outside the pictures folder is refused before anything is written.
			if(iBinaryLocation < 0 || sID == null || sID.length() <= 0 || isInFolder(sPath, sFullFileName) == false)
			{
				cmdResponse.m_iResponseCode = 400;
				sLine = "FAIL\nInvalid parameters";
			}
			else
			{
				// The 4 bytes that come before the picture data are skipped and not read. The file
				// length is whatever remains: with binary data starting at byte 100 in a 5104-byte
				// post, bytes 104 to 5103 (5000 bytes) are written.
				iBinaryLocation += 4;
				
				Log.d("WifiSync", "onClxUpdatePicture() Saving picture: " + sFileName + " (" + sFullFileName + ")");
				Utility.binaryToFile(sFullFileName, cmdClient.m_cbPost, iBinaryLocation, cmdClient.m_cbPost.length - iBinaryLocation);
				
				long lRecordID = Long.parseLong(sID);
				
				File file = new File(sFullFileName);
				if(file.exists() == false)
					Log.d("WifiSync", "onClxUpdatePicture() Saved file not found");
					
				// The same file name is stored for both the normal and the square picture of the
				// contact.
				values.put("pictureFile", sFileName);
				values.put("pictureFileSquare", sFileName);
				App.DB.updateContact(lRecordID, values);
				cmdResponse.m_iResponseCode = 200;
				cmdResponse.m_bPostIsBinary = true;
				sLine = "OK";
			}
		}
		
		if(sLine != null)
			cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}
	
	/**
	 * Start a native sync in the background allowing the caller to check if
	 * it is done but it may take some time
	 * <p>
	 * 
	 * @param cmdClient The command sent from the server
	 * @return The response holding DONE when finished, otherwise 0
	 */
	protected ClxCommandResponse onClxNativeSync(HttpCommand cmdClient)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		String sLine = null;

		// Parse the client parameters
		String sPassword = null;
		String sStart = null;
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString());
		if(params != null)
		{
			sPassword = translateToHH(params.get("PASSWORD"));
			sStart = translateToHH(params.get("START"));
		}
		
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 401;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxNativeSync() - Invalid password");
		}
		else
		{
			sLine = "DONE";
			// Only the exact value "1" (case ignored) starts the sync. Any other value is treated
			// as a status poll.
			if(sStart != null && sStart.equalsIgnoreCase("1"))
			{
				// This flag is shared with onClxIsUpdated, so the Android database sync runs at
				// most once per WifiSync object. A START after either handler has run it starts
				// nothing new and answers DONE straight away.
				if(m_bSyncedFromAndroidDb == false)
				{
					Log.d("WifiSync", "Native sync starting");

					// Both flags are set before the thread starts, so a repeated START during the
					// sync cannot launch a second thread. The caller polls without START, getting
					// "0" until the thread sets m_bNativeSyncDone and "DONE" after that.
					m_bNativeSyncDone = false;
					m_bSyncedFromAndroidDb = true;
					m_cPPPSync.m_iStageMode = 2;

					Thread thr = new Thread()
					{
						@Override
				    	public void run()
				    	{
							m_cPPPSync.syncFromAndroidDb();
							m_bNativeSyncDone = true;
							Log.d("WifiSync", "Native sync complete");
				    	}
					};
					
					thr.start();
					sLine = "0";
				}
			}
			else if(m_bNativeSyncDone == false)
			{
				sLine = "0";
			}

			cmdResponse.m_iResponseCode = 200;
		}
		
		if(sLine != null)
			cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}
	
	/**
	 * Download a Attachment from the device.
	 * <br>4 bytes - length of the Attachment
	 * <br>Attachment data
	 * <p>
	 * @param cmdClient The command sent from the server
	 * @return The response holding the attachment or a failure message
	 */
	protected ClxCommandResponse onClxGetAttachment(HttpCommand cmdClient)
	{
		ClxCommandResponse cmdResponse = new ClxCommandResponse();
		String sLine = null;

		// Parse the client parameters
		String sID = null;
		String sPassword = null;
		Hashtable<String,String> params = parseParameters(cmdClient.getPostAsString());
		if(params != null)
		{
			sID = translateToHH(params.get("ID"));
			sPassword = translateToHH(params.get("PASSWORD"));
		}
		
		if(m_sPassword.equalsIgnoreCase(sPassword) == false)
		{
			cmdResponse.m_iResponseCode = 500;
			sLine = "FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext);
		    Log.d("WifiSync", "onClxGetAttachment() - Invalid password");
		}
		else
		{
			long lID = Long.parseLong(sID);
			Log.d("WifiSync", "onClxGetAttachment() " + lID);
			
			Cursor cursor = App.DB.getAttachment(lID);
			String sFilePath = null;
			
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					// Column 2 holds the stored attachment file name
					String sAttachmentFolder = App.getStorageLocationAttachments(m_cContext);
					// The stored file name is appended to the attachments folder. It is then
					// checked to stay inside that folder before it is used.
					String sAttachmentPath = sAttachmentFolder + cursor.getString(2);
					if(isInFolder(sAttachmentFolder, sAttachmentPath))
						sFilePath = sAttachmentPath;
				}
				// The cursor is closed whether or not a row was found.
				cursor.close();
			}
			
			// sFilePath is still null when there is no attachment row or the path left the folder.
			// A null result here answers 404.
			byte[] cbFile = Utility.fileToBinary(sFilePath);
			
			if(cbFile != null)
			{
				cmdResponse.m_cbPost = new byte[cbFile.length + 4];
				Utility.intToByteArray(Helper.swabInt(cbFile.length), cmdResponse.m_cbPost, 0);
				Utility.copyBytes(cmdResponse.m_cbPost, cbFile, 4);
				cmdResponse.m_bPostIsBinary = true;
				cmdResponse.m_iResponseCode = 200;
				Log.d("WifiSync", "onClxGetAttachment() returning " + cmdResponse.m_cbPost.length + " bytes");
			}
			else
			{
				cmdResponse.m_iResponseCode = 404;
				sLine = "FAIL\nNo attachment";
			}
		}
		
		if(sLine != null)
			cmdResponse.m_cbPost = sLine.getBytes();
		
		return cmdResponse;
	}
}
