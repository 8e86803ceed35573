package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.content.Context;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.Attachment.AttachmentInfo;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Userfields;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.MediaScan;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USBPacketSync
{
	// Start time of the current sync
	private long  m_lSyncStart = 0;

	// 0 = not checked yet, 1 = one category for all conduits, -1 = not (Palm desktop)
	private int       m_iUseOneCategoryForAllConduits = 0;
	
	// Android contacts sync
	private ContactsSyncInterface m_cContactsSync = null;
	
	// Android calendar sync
	private CalendarSync m_cCalendarSync = null;
	
	// Should we sync the contacts coming in from the handheld to the native device
	private boolean m_bSyncToAndroidContact = false;
	
	// Should we sync the events coming in from the handheld to the native device
	private boolean m_bSyncToAndroidCalendar = false;
	
	// Labels for the first 20 user fields
	private String[] m_sUserLabels = new String[20];
		
	public enum SyncStage
	{
		None,
		Start,
		ReadNativeContacts,
		ReadNativeEvents,
		ReadContacts,
		ReadEvents,
		ReadTasks,
		ReadMemos,
		ReadHistories,
		ReadExpenses,
		ReadOpportunities,
		WaitPC,
		WriteContacts,
		WriteEvents,
		WriteTasks,
		WriteMemos,
		WriteHistories,
		WriteExpenses,
		WriteOpportunities,
		WriteNativeContacts,
		WriteNativeEvents,
		Cleanup,
		End;
	}
	
	// Next attachment file index for each record type
	private int m_iAttachmentFileIndexA = 0;
	private int m_iAttachmentFileIndexD = 0;
	private int m_iAttachmentFileIndexT = 0;
	private int m_iAttachmentFileIndexM = 0;
	private int m_iAttachmentFileIndexH = 0;
	private int m_iAttachmentFileIndexX = 0;
	private int m_iAttachmentFileIndexO = 0;

	public interface Callback
	{
		public void onStage(SyncStage iStage, int iProgress);
		
		public void onComplete();
	}

	public static boolean isEnabled()
	{
		return true;
	}
	
	/**
	 * Returns false when the PC display name names a Palm desktop, true otherwise.
	 * The result is cached once the database is available.
	 */
	private boolean useOneCategoryForAllConduits()
	{
		// While App.DB is null, nothing is cached and the method returns true. Only a known
		// result, 1 or -1, is kept for later calls.
		if(m_iUseOneCategoryForAllConduits == 0)
		{
			if(App.DB != null)
			{
				String sPalm = App.DB.getPrefStr("wirelessDisplayNamePC", null);
				// The match ignores case and can fall anywhere in the display name.
				if(sPalm != null && sPalm.toLowerCase().indexOf("palm") >= 0)
				{
					m_iUseOneCategoryForAllConduits = -1;
				}
				else
				{
					m_iUseOneCategoryForAllConduits = 1;
				}
			}
		}
		
		return (m_iUseOneCategoryForAllConduits != -1);

	} // End for private boolean useOneCategoryForAllConduits()

	/**
	 * Writes the user field labels received from the PC into the user fields table.
	 */
	private void updateUserLabels()
	{
		Log.d("USBPacketSync", "updating user labels");
		App.DB.beginTransaction("updateUserLabels()");
		for(int iField = 0; iField < m_sUserLabels.length; iField++)
		{
			// Null or empty labels are skipped, so the field keeps its current name.
			if(m_sUserLabels[iField] != null && m_sUserLabels[iField].length() > 0)
			{
				ContentValues Values = new ContentValues();
				Values.put("name", m_sUserLabels[iField]);
				// Array slot 0 maps to userindex 1; for example, m_sUserLabels[4] updates
				// userindex 5.
				String sArgs[] = { Integer.toString(iField + 1) };
				App.DB.update(Userfields.CONTENT_URI, Values, "userindex=?", sArgs);
			}
		}
		App.DB.endTransaction();
		
	} // End of updateUserLabels()
	
	/**
	 * See if the PC has uploaded new data for the last sync start time.
	 */
	public static boolean hasPCSyncPacketsLastSync(Context cContext)
	{
		return hasPCSyncPackets(cContext, getLastSyncStartTime());

	} // End of hasPCSyncPacketsLastSync()
	
	/**
	 * See if the PC has uploaded new data.
	 * Returns true if the S file exists, the C file does not and at least one data (P) packet is there.
	 */
	public static boolean hasPCSyncPackets(Context cContext, long lSyncStart)
	{
		String sReason = null;
		boolean bExists = false;
		String sSyncDataPath = getSyncDataPath(cContext, lSyncStart);
		File cSyncDataPath = new File(sSyncDataPath);
		File[] sFiles = cSyncDataPath.listFiles();
		// listFiles() returns null when the folder for this start time does not exist.
		if(sFiles != null)
		{
			// A sync is ready only when the S file exists, the C file does not, and at least one
			// file name starts with "DejaOfficeP".
			String sFileS = getSyncFileName(lSyncStart, cContext, "DejaOfficeS", true);
			String sFileC = getSyncFileName(lSyncStart, cContext, "DejaOfficeC", true);
			File cFileS = new File(sFileS);
			File cFileC = new File(sFileC);
			sReason = (cFileS.exists() ? "DejaOfficeS exists" : "DejaOfficeS does not exist");
			sReason += (cFileC.exists() ? ", DejaOfficeC exists" : ", DejaOfficeC does not exist");

			if(cFileS.exists() && !cFileC.exists())
			{
				for(File sFile : sFiles)
				{
					if(sFile.getName().startsWith("DejaOfficeP"))
					{
						bExists = true;
						break;
					}
				}
				
				sReason += (bExists ? ", Data packets exist" : ", Data packets do not exist");
			}
		}
		else
		{
			sReason = "Sync Folder for this time does not exist";
		}
		
		Log.d("USBPacketSync", "hasPCSyncPackets(" + lSyncStart + ") returning " + bExists + " (" + sReason + ")");
		return bExists;
		
	} // End of hasPCSyncPackets()
	
	/**
	 * Use the contents of the S file to get information about the PC application.
	 *  - registration
	 *  - version number
	 *  - enable logging
	 */
	private void readStatusPacket()
	{
		String sHHS = getSyncFileName("DejaOfficeS", true);
		String sJson = Utility.fileToString(sHHS);
		if(sJson != null && sJson.length() > 0)
		{
			JSONObject jHeader = null;
			try
			{
				jHeader = new JSONObject(sJson);
				Log.d("USBPacketSync", "readStatusPacket()\n" + jHeader.toString());
	
				// Every required key is read before any preference is written. A missing key or
				// wrong type throws and leaves all three preferences unchanged.
				jHeader.getString("App");                                         // The application name must be present
				long lVersion = jHeader.getLong("Version");                       // Get the build number
				// "Version" is read twice: as a number for the build number, and as text for the
				// product code.
				String sProductCode = jHeader.getString("Version");               // Get the version and product code
				boolean bRegistered = jHeader.getBoolean("Registered");           // Get the registered flag
				boolean bLogging = jHeader.getBoolean("Logging");                 // Get the enable logging flag
									
				App.setPrefBool("clRegistered", bRegistered);
				App.setPrefStr("clProductCode", sProductCode);
				App.setPrefLong("pcBuildNum", lVersion);

				// This packet can turn logging on but never turns it off.
				if(bLogging)
					App.enableLogging(true);
			}
			catch(Exception e)
			{
				Log.e("USBPacketSync", "readStatusPacket() failed to parse packet json", e);
			}
		}
		
	} // End of readStatusPacket()
	
	/**
	 * Purge all items from the database for the given conduit type.
	 * @param iConduitType
	 * @param sCategories
	 */
	protected void purgeHH(int iConduitType, String sCategories[])
	{
		if(App.DB != null)
		{
			// Figure out the table we need to delete based on the conduit type
			String sTable = null;
			// A conduit letter not listed here leaves sTable null.
			if(iConduitType == 'A')
				sTable = "contacts";
			else if(iConduitType == 'D')
				sTable = "calendar";
			else if(iConduitType == 'T')
				sTable = "tasks";
			else if(iConduitType == 'M')
				sTable = "memos";
			else if(iConduitType == 'H')
				sTable = "history";
			else if(iConduitType == 'O')
				sTable = "deals";
			else if(iConduitType == 'X')
				sTable = "expenses";

			// An empty array, or a single empty string, is turned into null so the purge covers
			// every category. A real category list is passed through unchanged.
			if(sCategories != null && (sCategories.length == 0 || (sCategories.length == 1 && sCategories[0].length() == 0)))
				sCategories = null;
			
			// Perform the purge using the ClSqlDatabase.purge() command
			App.DB.purge(sTable, sCategories);
			
			// If we are not using the one category for all conduits then clear the category conduit setting
			if(!useOneCategoryForAllConduits())
				clearCategoryConduits();
			
			// Purge the matching items in the native Android contacts or calendar
			try
			{
				if(iConduitType == 'A' && m_bSyncToAndroidContact)
				{
					m_cContactsSync.purgeContacts(Utility.arrayToString(sCategories, ","));
				}
				else if(iConduitType == 'D' && m_bSyncToAndroidCalendar)
				{
					m_cCalendarSync.purgeAndroidCalendar();
				}
			}
			catch(Exception e)
			{
				Log.e("USBPacketSync", "purgeHH()", e);
			}

			if(iConduitType == 'A')
				App.DB.removeUnusedPictures();
			
			// If we purged the calendar then rebuild the internal events
			if(iConduitType == 'D')
				App.DB.rebuildInternalEvents(getContext(), false);
			
			// If we purged the tasks then we need to delete all the alarms
			if(iConduitType == 'T')
				App.AlarmDB.deleteAllAlarms();
		}
		
	} // End of purgeHH()

	/**
	 * Clear the conduit flags of all categories with special code 0.
	 */
	private void clearCategoryConduits()
	{
		ContentValues cValues = new ContentValues();
		
		if(App.DB != null)
		{
			cValues.put("isContact", 0);
			cValues.put("isCalendar", 0);
			cValues.put("isTask", 0);
			cValues.put("isMemo", 0);
			cValues.put("isHistory", 0);
			cValues.put("isExpense", 0);

			String sArgs[] = { "0" };
			// Only categories with specialCode 0 are reset.
			App.DB.updateCategories(cValues, "specialCode=?", sArgs);
		}
		
	} // End of clearCategoryConduits()
	
	/**
	 * Get the last sync time by looking at all the last sync times and returning the latest one
	 * that is not more than a minute in the future.
	 * @return
	 */
	public static long getLastSyncTime()
	{
		ArrayList<Long> lTimes = new ArrayList<Long>();

		// Allow up to a minute in the future in case the clock changed
		long lNow = System.currentTimeMillis() + 60000L;
		
		// Add all the times to a list so we can find the latest
		lTimes.add(App.getPrefLong("usbpacketLastSyncA"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncD"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncT"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncM"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncH"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncX"));
		lTimes.add(App.getPrefLong("usbpacketLastSyncO"));

		// Loop through all the last sync times and find the greatest number
		long lLastSync = 0;
		for(Long lTime : lTimes)
		{
			// Make sure it's not later than the current time
			if(lTime > lNow)
				continue;
			
			if(lTime > lLastSync)
				lLastSync = lTime;
		}
		
		// Returns 0 when no time is set or all of them are too far in the future.
		return lLastSync;
	
	} // End of getLastSyncTime()
	
	/**
	 * Simply get the last sync start time or 0 if not set
	 * @return
	 */
	public static long getLastSyncStartTime()
	{
		return App.getPrefLong("usbpacketLastSyncStart");

	} // End of getLastSyncStartTime()

	/**
	 * Parse the array of attachment information from the packet and update the attachments of the record.
	 * @param iElementId
	 * @param sDeviceAttachments
	 */
	private void updateDJOAttachments(long iElementId, String sDeviceAttachments, int iType)
	{
		try
		{
			if(iElementId != 0)
			{
				// A null or empty attachment string returns before updateAttachmentsForRecord, so
				// the record's existing attachments are left unchanged.
				if(sDeviceAttachments != null && !sDeviceAttachments.isEmpty())
				{
					Log.d("USBPacketSync", "updateDJOAttachments()");

					JSONArray jAttachments = new JSONArray(sDeviceAttachments);
					int iAttachments = jAttachments.length();
					ArrayList<AttachmentInfo> cAttachmentsInfo = App.DB.getAttachmentInfos(iType, iElementId);
					// Only entries whose packet file exists and can be read are added here. An
					// attachment listed without a file is therefore missing from the set passed to
					// updateAttachmentsForRecord.
					ArrayList<AttachmentInfo> cNewAttachmentsInfo = new ArrayList<AttachmentInfo>(); // All attachments of this record, they replace whatever we have in the database
					String sStorageLocation = App.getStorageLocationAttachments(getContext());
					long lNow = System.currentTimeMillis();
					
					for(int iAttachment = 0; iAttachment < iAttachments; iAttachment++)
					{
						JSONObject jAttachment = jAttachments.getJSONObject(iAttachment);

						String sWirelessId = jsonGetString(jAttachment, "Id");
						String sName = jsonGetString(jAttachment, "name");
						String sFileName = jsonGetString(jAttachment, "filename");
						String sParentId = jsonGetString(jAttachment, "parentID");
						
						String sDeviceFileName = packetFileNameToDeviceFileName(sFileName);
						File cPacketFile = new File(sDeviceFileName);
						boolean bPacketFileExists = cPacketFile.exists();
						String sStoreName = sStorageLocation + sName;
						
						// Search for the current attachment by wireless id
						AttachmentInfo cCurrentAttachment = null;
						for(AttachmentInfo cAttachmentInfo : cAttachmentsInfo)
						{
							// Wireless ids are compared ignoring case, and the first match wins.
							if(cAttachmentInfo != null && cAttachmentInfo.WirelessID != null && cAttachmentInfo.WirelessID.equalsIgnoreCase(sWirelessId))
							{
								cCurrentAttachment = cAttachmentInfo;
								break;
							}
						}
						
						// If the file exists then it needs to be added
						if(bPacketFileExists)
						{		
							byte[] baAttachment = Utility.fileToBinary(sDeviceFileName);
							
							if(baAttachment != null)
							{
								long lCalculatedCRC = Attachment.getCRC(baAttachment);
								
								if(cCurrentAttachment == null)
								{
									// Create an attachment
									String sUniqueName = ClSqlDatabase.getUniqueAttachmentFileName(sStoreName);
									File cFile = new File(sUniqueName);
									// The unique name is checked against the attachments folder
									// before anything is copied, so a packet name containing ".."
									// or an absolute path cannot place a file outside it; such an
									// entry is skipped and so is left out of the new list.
									if(!isInFolder(sStorageLocation, sUniqueName))
									{
										Log.d("USBPacketSync", "updateDJOAttachments() attachment name outside the attachments folder: " + sName);
										continue;
									}
								
									AttachmentInfo cNewAttachment = new AttachmentInfo();
									cNewAttachment.WirelessID = sWirelessId;
									cNewAttachment.File = cFile.getName();
									cNewAttachment.Name = sName;
									cNewAttachment.RecordType = iType;
									cNewAttachment.RecordID = iElementId;
									
									if(sParentId != null && !sParentId.isEmpty())
									{
										// The parent id from the packet is mapped to a local id;
										// without a parent id, MasterID keeps its default.
										cNewAttachment.MasterID = getAutoIdFromPPPId(iType, sParentId);										
									}
									
									cNewAttachment.Size = baAttachment.length;
									cNewAttachment.CRC = lCalculatedCRC;
									cNewAttachment.ModifiedHH = lNow;
									
									Utility.copyFile(sDeviceFileName, sUniqueName, true);
									MediaScan.scanFile(getContext(), sUniqueName);

									cNewAttachmentsInfo.add(cNewAttachment);
								}
								else
								{
									// The stored file is overwritten and ModifiedHH moved to now
									// only when the size or CRC differs. An identical file keeps
									// its old time, so it is not sent back to the PC.
									if(cCurrentAttachment.Size != baAttachment.length || cCurrentAttachment.CRC != lCalculatedCRC)
									{
										cCurrentAttachment.Size = baAttachment.length;
										cCurrentAttachment.CRC = Attachment.getCRC(baAttachment);
										cCurrentAttachment.ModifiedHH = lNow;
										
										String sAttachmentPath = sStorageLocation + cCurrentAttachment.File;

										Utility.copyFile(sDeviceFileName, sAttachmentPath, true);
										MediaScan.scanFile(getContext(), sAttachmentPath);
									}
									
									cNewAttachmentsInfo.add(cCurrentAttachment);
								}
							}
						}
					}
					
					App.DB.updateAttachmentsForRecord(iType, iElementId, cNewAttachmentsInfo);
				}
			}
			else
			{
				Log.d("USBPacketSync", "updateDJOAttachments() invalid id");
			}
		}
		catch(Exception e)
		{
			Log.e("USBPacketSync", "updateDJOAttachments()", e);
		}
	
	} // End of updateDJOAttachments()
	
	/**
	 * Returns true if the path lies inside the given folder.
	 */
	private static boolean isInFolder(String sFolder, String sPath)
	{
		try
		{
			// Canonical paths resolve ".." and symbolic links before the prefix test. A null or
			// empty folder is treated as the current directory.
			String sBase = new File(sFolder == null || sFolder.isEmpty() ? "." : sFolder).getCanonicalPath();
			String sTarget = new File(sPath).getCanonicalPath();
			// The trailing separator stops a sibling folder from matching by prefix; for example
			// "/data/att2/x" does not count as inside "/data/att".
			return sTarget.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator);
		}
		catch(IOException e)
		{
			// If a path cannot be resolved, it is treated as outside the folder.
			return false;
		}
	}
	
	/**
	 * Returns the attachments of a record as a JSON array string. Attachments not modified since the
	 * sync start are listed without a file, the others are copied into the packet folder.
	 * @param iElementId
	 * @return
	 */
	private String updateDeviceAttachments(long iElementId, int iType)
	{
		if(iElementId != 0)
		{
			ArrayList<AttachmentInfo> cNewAttachmentsInfo = App.DB.getAttachmentInfos(iType, iElementId);
			if(cNewAttachmentsInfo != null && !cNewAttachmentsInfo.isEmpty())
			{
				JSONArray jAttachments = new JSONArray();
				
				for(AttachmentInfo cAttachmentInfo : cNewAttachmentsInfo)
				{
					// If we have this one and it was modified in the past then we don't need to send the file
					if(cAttachmentInfo.ModifiedHH <= m_lSyncStart && cAttachmentInfo.WirelessID != null && !cAttachmentInfo.WirelessID.isEmpty())
					{
						try
						{
							JSONObject jAttachment = new JSONObject();
							jAttachment.put("Id", cAttachmentInfo.WirelessID);
							jAttachment.put("name", cAttachmentInfo.Name);
							jAttachment.put("parentID", getPPPIdFromAutoId(cAttachmentInfo.RecordType, cAttachmentInfo.MasterID));
							jAttachments.put(jAttachment);
						}
						catch(JSONException e)
						{
							Log.e("USBPacketSync", "updateDeviceAttachments()", e);
						}
					}
					else
					{
						JSONObject jAttachment = updateDeviceAttachment(cAttachmentInfo);
						if(jAttachment != null)
							jAttachments.put(jAttachment);
					}
				}
				
				return jAttachments.toString();
			}
		}
		else
		{
			Log.d("USBPacketSync", "updateDeviceAttachments() invalid id");
		}
		
		// Returns null for id 0 or for a record with no attachments, so no attachments property is
		// produced.
		return null;
		
	} // End for updateDeviceAttachments()
	
	/**
	 * Builds the JSON for one attachment and copies its file into the packet folder.
	 * A wireless id is assigned if the attachment has none.
	 * @param cAttachmentInfo
	 * @return
	 */
	private JSONObject updateDeviceAttachment(AttachmentInfo cAttachmentInfo)
	{
		if(cAttachmentInfo != null)
		{
			int iType = CL_Tables.djoTypeToCLType(cAttachmentInfo.RecordType);

			// Get the attachment file index for this type
			int iFile = 0;
			if(iType == 'A')
				iFile = m_iAttachmentFileIndexA;
			else if(iType == 'D')
				iFile = m_iAttachmentFileIndexD;
			else if(iType == 'T')
				iFile = m_iAttachmentFileIndexT;
			else if(iType == 'M')
				iFile = m_iAttachmentFileIndexM;
			else if(iType == 'H')
				iFile = m_iAttachmentFileIndexH;
			else if(iType == 'X')
				iFile = m_iAttachmentFileIndexX;
			else if(iType == 'O')
				iFile = m_iAttachmentFileIndexO;
			// File indexes start at 1. A counter still at 0 gives index 1, and the counter only
			// moves on after a file is copied. For example, two calendar attachments with files
			// get indexes 1 and 2.
			if(iFile <= 0)
				iFile = 1;
			
			JSONObject jAttachment = new JSONObject();

			try
			{
				// The new wireless id is saved to the database before it goes into the JSON. This
				// keeps the id the PC receives the same as the stored one on later syncs.
				if(cAttachmentInfo.WirelessID == null || cAttachmentInfo.WirelessID.isEmpty())
				{
					cAttachmentInfo.WirelessID = UUID.randomUUID().toString();
					
					ContentValues cValues = new ContentValues();
					cValues.put("wirelessID", cAttachmentInfo.WirelessID);
					App.DB.updateAttachment(cAttachmentInfo.ID, cValues);
				}
				
				jAttachment.put("Id", cAttachmentInfo.WirelessID);
				jAttachment.put("name", cAttachmentInfo.Name);
				jAttachment.put("parentID", getPPPIdFromAutoId(iType, cAttachmentInfo.MasterID));
				
				String sStoreName = App.getStorageLocationAttachments(getContext()) + cAttachmentInfo.File;
				// If the stored file is missing, the entry is still returned, but without
				// "filename", and the index does not advance.
				if(Utility.isFile(sStoreName))
				{
					String sFileName = getAttachmentFileName(m_lSyncStart, false, iFile, iType, false);
					String sPocketPCPath = getAttachmentFileName(m_lSyncStart, false, iFile, iType, true);
					Utility.copyFile(sStoreName, sPocketPCPath, true);

					jAttachment.put("filename", sFileName);

					if(iType == 'A')
						m_iAttachmentFileIndexA = iFile + 1;
					else if(iType == 'D')
						m_iAttachmentFileIndexD = iFile + 1;
					else if(iType == 'H')
						m_iAttachmentFileIndexH = iFile + 1;
					else if(iType == 'M')
						m_iAttachmentFileIndexM = iFile + 1;
					else if(iType == 'X')
						m_iAttachmentFileIndexX = iFile + 1;
					else if(iType == 'O')
						m_iAttachmentFileIndexO = iFile + 1;
					else if(iType == 'T')
						m_iAttachmentFileIndexT = iFile + 1;
				}
			}
			catch(Exception e)
			{
				Log.e("USBPacketSync", "updateDeviceAttachment()", e);
			}
			
			// After an exception, the partly filled object is still returned and added by the
			// caller.
			return jAttachment;
		}
		else
		{
			Log.d("USBPacketSync", "updateDeviceAttachment() failed, invalid attachment");
		}
		
		return null;
		
	} // End of updateDeviceAttachment() 
	
	/**
	 * We don't get a photo back from the PC in the packets, so checking for the photo is disabled.
	 * @param sPhotoUrl
	 * @param lContactID
	 * @return always false
	 */
	private boolean getContactPhoto(String sPhotoUrl, long lContactID)
	{
		return false;
		
	} // End of getContactPhoto()
	
	/**
	 * Can this type have attachments. Note, this is not looking to return if anything does support
	 * attachments but just if we will add the attachments property to the top level JSON.
	 * @param iType
	 * @return
	 */
	private boolean isAttachmentsSupportedByType(int iType)
	{
		// These are the seven conduit letters that purgeHH and the file-index code handle.
		if(
			iType == 'A' || 
			iType == 'D' ||
			iType == 'T' || 
			iType == 'M' || 
			iType == 'H' || 
			iType == 'X' || 
			iType == 'O')
		{
			return true;
		}
		
		return false;
		
	} // End of isAttachmentsSupportedByType()
		
	private static class ExistingAddressInfo
	{
		public String AddressFreeform = null;
		public String MapFile         = null;
		public String MapFileOther    = null;
		public double Latitude        = 0;
		public double Longitude       = 0;
	}

} // End of class USBPacketSync
