package com.zaldanix.clusbsync.sync;
import android.content.Context;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USBPacketSync 
{
	// Record types, indexed by getData()
	private static final int[]  	m_iTypes;

	private boolean     		m_bCancel = false; 

	private long				m_lSyncStart = 0;
	private String				m_sSyncID = null;

	private ContactsSyncInterface	m_cContactsSync = null;    
	private CalendarSync 			m_cCalendarSync = null;

	private boolean					m_bSyncToAndroidContact = false;
	private boolean					m_bSyncToAndroidCalendar = false;
	private boolean					m_bRereadHH = false;
	private boolean     			m_bSyncAttachments = false;
	private int						m_iCurrentType = 0;

	// Auto ids of records changed by the sync, per type
	private Hashtable<Long, Boolean>			m_mapSyncedAutoidA = null;
	private Hashtable<Long, Boolean>			m_mapSyncedAutoidD = null;
	private Hashtable<Long, Boolean>			m_mapSyncedAutoidT = null;
	private Hashtable<Long, Boolean>			m_mapSyncedAutoidM = null;
	private Hashtable<Long, Boolean>			m_mapSyncedAutoidH = null;
	private Hashtable<Long, Boolean>			m_mapSyncedAutoidY = null;
	private Hashtable<Long, Boolean>			m_mapSyncedAutoidX = null;
	private Hashtable<Long, Boolean>			m_mapSyncedAutoidO = null;

	// Application ids flagged as adds, per type
	private Hashtable<String, Boolean>			m_mapAddsA = null;
	private Hashtable<String, Boolean>			m_mapAddsD = null;
	private Hashtable<String, Boolean>			m_mapAddsT = null;
	private Hashtable<String, Boolean>			m_mapAddsM = null;
	private Hashtable<String, Boolean>			m_mapAddsH = null;
	private Hashtable<String, Boolean>			m_mapAddsY = null;
	private Hashtable<String, Boolean>			m_mapAddsX = null;
	private Hashtable<String, Boolean>			m_mapAddsO = null;

	// Next packet file index to read for each type
	private int									m_iReadIndexA = 0;
	private int									m_iReadIndexD = 0;
	private int									m_iReadIndexT = 0;
	private int									m_iReadIndexM = 0;
	private int									m_iReadIndexH = 0;
	private int									m_iReadIndexY = 0;
	private int									m_iReadIndexX = 0;
	private int									m_iReadIndexO = 0;
	
	private String								m_csFCMID = null;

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
		End
	}    

	private String getSyncFileName(String csFilename, boolean bFullPath)
	{
		return getSyncFileName(m_lSyncStart, getContext(), csFilename, 0, 0, bFullPath);
	}
	
	private static String getSyncFileName(long lSyncStart, Context context, String csFilename, boolean bFullPath)
	{
		return getSyncFileName(lSyncStart, context, csFilename, 0, 0, bFullPath);
	}
	
	private String getSyncFileName(long lSyncStart, String csFilename, int iIndex, int iType, boolean bFullPath)
	{
		return getSyncFileName(lSyncStart, getContext(), csFilename, iIndex, iType, bFullPath);
	}

	private static String getSyncFileName(long lSyncStart, Context context, String csFilename, int iIndex, int iType, boolean bFullPath)
	{
		if (csFilename == null || csFilename.length() == 0)
			return "";

		// A name already holding ".txt" is returned as is, with no index, type or path, even when
		// bFullPath is true.
		if (csFilename != null && csFilename.indexOf(".txt")>=0)
			return csFilename;

		// The type code is added as a character and index 0 adds no suffix: "DejaOfficeP", 3, 'A'
		// gives "DejaOfficePA_3.txt".
		if (iType != 0)
			csFilename = csFilename + (char)iType;
		
		if (iIndex > 0)
			csFilename = csFilename + "_" + Integer.toString(iIndex);
		csFilename = csFilename + ".txt";
		
		if (bFullPath)
			csFilename = getSyncDataPath(context, lSyncStart) + "/"+csFilename;
		return csFilename;
	}
	
	/**
	 * Remote pictures use "DejaOfficeRP" and local ones "DejaOfficeRD", with ".txt" swapped for
	 * ".dat": remote, index 2, type 'A' gives "DejaOfficeRPA_2.dat".
	 */
	private static String getPictureFileName(long lSyncStart, Context context, boolean bRemote, int iIndex, int iType, boolean bFullPath)
	{
		String csFilename = getSyncFileName(lSyncStart, context, bRemote?"DejaOfficeRP":"DejaOfficeRD", iIndex, iType, bFullPath);
		csFilename = csFilename.replace(".txt", ".dat");
		
		return csFilename;
	}
	
	private String getPictureFileName(long lSyncStart, boolean bRemote, int iIndex, int iType, boolean bFullPath)
	{
		return getPictureFileName(lSyncStart, getContext(), bRemote, iIndex, iType, bFullPath);
	}
	
	/**
	 * Remote attachments use "DejaOfficeAP" and local ones "DejaOfficeAD", named like pictures
	 * with a ".dat" extension.
	 */
	private static String getAttachmentFileName(long lSyncStart, Context context, boolean bRemote, int iIndex, int iType, boolean bFullPath)
	{
		String csFilename = getSyncFileName(lSyncStart, context, bRemote?"DejaOfficeAP":"DejaOfficeAD", iIndex, iType, bFullPath);
		csFilename = csFilename.replace(".txt", ".dat");
		
		return csFilename;
	}
	
	private String getAttachmentFileName(long lSyncStart, boolean bRemote, int iIndex, int iType, boolean bFullPath)
	{
		return getAttachmentFileName(lSyncStart, getContext(), bRemote, iIndex, iType, bFullPath);
	}
	
	private String packetFileNameToDeviceFileName(String csFileName)
	{
		return getSyncDataPath(getContext())+"/"+csFileName;
	}
	
	/**
	 * Keeps only the last path element, the reverse of packetFileNameToDeviceFileName.
	 */
	private String deviceFileNameToPacketFileName(String csFileName)
	{
		File file = new File(csFileName);
		return file.getName();
	}

	/**
	 * Returns the stored flag for a known id, and false for an empty id, an unknown id or an
	 * unknown type. If the type's map was never set, the exception is logged and false is
	 * returned.
	 */
	private boolean isAdd(int iType, String sApplicationId)
	{
		if (sApplicationId == null || sApplicationId.length() == 0)
			return false;

		boolean bReturn = false;
		try
		{
			switch (iType)
			{
			    case 'A':
			    	if (m_mapAddsA.containsKey(sApplicationId) == true)
			    		return m_mapAddsA.get(sApplicationId);
			    	break;
		
			    case 'D':
			    	if (m_mapAddsD.containsKey(sApplicationId) == true)
			    		return m_mapAddsD.get(sApplicationId);
			    	break;
			    	
			    case 'T':
			    	if (m_mapAddsT.containsKey(sApplicationId) == true)
			    		return m_mapAddsT.get(sApplicationId);
			    	break;
			    	
			    case 'M':
			    	if (m_mapAddsM.containsKey(sApplicationId) == true)
			    		return m_mapAddsM.get(sApplicationId);
			    	break;
			    	
			    case 'H':
			    	if (m_mapAddsH.containsKey(sApplicationId) == true)
			    		return m_mapAddsH.get(sApplicationId);
			    	break;
			    	
			    case 'Y':
			    	if (m_mapAddsY.containsKey(sApplicationId) == true)
			    		return m_mapAddsY.get(sApplicationId);
			    	break;
	
			    case 'X':
			    	if (m_mapAddsX.containsKey(sApplicationId) == true)
			    		return m_mapAddsX.get(sApplicationId);
			    	break;
	
			    case 'O':
			    	if (m_mapAddsO.containsKey(sApplicationId) == true)
			    		return m_mapAddsO.get(sApplicationId);
			    	break;
			    	
			    default:
     		 	break;
			}        
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "isAdd()", e);
		}        

		return bReturn;
	}

	/**
	 * Writes "DejaOfficeC.txt", the same file waitForSyncComplete polls, so both must build the
	 * same name. FCMID and RereadDevice are added only when set. A failure is only logged, and
	 * with no file written waitForSyncComplete returns at once.
	 */
	private void createSyncCompleteFile()
	{
		Log.d("USBPacketSync", "createSyncCompleteFile()");

		try
		{
			JSONObject jo = new JSONObject();

			Calendar cal = Calendar.getInstance();

			jo.put("SyncID", m_sSyncID);
			jo.put("App", App.getAppName(getContext(), false, false));
			jo.put("Version", App.getAppVersion(getContext()));
			jo.put("CurrentTimeUtc", DateToString(cal.getTimeInMillis(), false));
			jo.put("CurrentTimeLocal", DateToString(cal.getTimeInMillis(), true));
			jo.put("DeviceID", DejaLink.getUniqueDeviceID(getContext()));
			if (m_csFCMID != null && m_csFCMID.length() > 0)
				jo.put("FCMID", m_csFCMID);
			
			if (m_bRereadHH)
				jo.put("RereadDevice", true);

			String csFileName = getSyncFileName("DejaOfficeC", true);
			Log.d("USBPacketSync", "createSyncCompleteFile() creating file: "+csFileName);
			Utility.stringToFile(csFileName, jo.toString());
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "createSyncCompleteFile()", e);
		}
	}

	/**
	 * Blocks while the completion file exists, checking every 5 seconds. Cancel is seen only
	 * between sleeps, so stopping can take up to 5 seconds. An interrupt ends the wait through the
	 * catch.
	 */
	private void waitForSyncComplete()
	{
		Log.d("USBPacketSync", "waitForSyncComplete() START");
		try
		{
			updateDisplay(SyncStage.WaitPC, 50);
			String csFileName = getSyncFileName("DejaOfficeC", true);
			File fileComplete = new File(csFileName);

			while (fileComplete.exists())
			{
				if (m_bCancel)
					break;
					
				Log.d("USBPacketSync", "waitForSyncComplete() Waiting...");
				Thread.sleep(5000);
			}           
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "waitForSyncComplete()", e);
		}
		Log.d("USBPacketSync", "waitForSyncComplete() END");
		return;
	}
	
	/**
	 * Parses the number between the last "_" and the last ".": "DEJAOFFICEPA_12.TXT" gives 12.
	 * Returns -1 when either mark is missing or the text is not a number.
	 */
	private int getSyncFileIndex(String csFileName)
	{
		if (csFileName == null || csFileName.length() == 0)
			return -1;

		try
		{
			int iIndex = csFileName.lastIndexOf(".");
			if (iIndex >= 0)
			{
				csFileName = csFileName.substring(0, iIndex);
				iIndex = csFileName.lastIndexOf("_");
				if (iIndex >= 0)
				{
					csFileName = csFileName.substring(iIndex + 1);
					
					return Integer.parseInt(csFileName);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "getSyncFileIndex() failed to find index for: "+csFileName);
		}

		return -1;
	}

	private JSONObject getData(int iCurrentTypeIndex, boolean bReread)
	{
		// iCurrentTypeIndex must be a valid index into m_iTypes. The type code picks which read
		// index is used and is also the character added to the packet file name.
		int iCurrentType = m_iTypes[iCurrentTypeIndex];
		int iReadIndex = 0;

		switch (iCurrentType)
		{
		    case 'A':
		    	iReadIndex = m_iReadIndexA;
		    	break;
	
		    case 'D':
		    	iReadIndex = m_iReadIndexD;
		    	break;
		    	
		    case 'T':
		    	iReadIndex = m_iReadIndexT;
		    	break;
		    	
		    case 'M':
		    	iReadIndex = m_iReadIndexM;
		    	break;
		    	
		    case 'H':
		    	iReadIndex = m_iReadIndexH;
		    	break;
		    	
		    case 'Y':
		    	iReadIndex = m_iReadIndexY;
		    	break;

		    case 'X':
		    	iReadIndex = m_iReadIndexX;
		    	break;

		    case 'O':
		    	iReadIndex = m_iReadIndexO;
		    	break;

		    default:
     		 	break;
		}
		
		// A reread or a negative index starts over at packet 1. An index of 0 is kept and builds a
		// name with no "_n": if that file exists nothing is read, otherwise the scan below can
		// pick the lowest numbered packet.
		if (bReread || iReadIndex < 0)
			iReadIndex = 1;
		
		int iIndex = iReadIndex;
	
		String csFileName = getSyncFileName(m_lSyncStart, "DejaOfficeP", iIndex, iCurrentType, true);
		
		// If the expected packet file is missing, use the lowest existing index at or above it
		if (new File(csFileName).exists() == false)
		{
			// The filter is the base name without extension, upper-cased, e.g. "DEJAOFFICEPA" for
			// type 'A'. Folder names are upper-cased too, so the match ignores case.
			String csBaseName = getSyncFileName(m_lSyncStart, "DejaOfficeP", 0, iCurrentType, false);
			String csFilter = csBaseName.substring(0, csBaseName.lastIndexOf(".")).toUpperCase();
			
			File folder = new File(getSyncDataPath(getContext()));
			String[] asFiles = folder.list();
			if (asFiles != null && asFiles.length > 0)
			{
				int iIndexFound = 0;
				for (String csFile : asFiles)
				{
					csFile = csFile.toUpperCase();
					if (csFile.startsWith(csFilter))
					{
						int iFileIndex = getSyncFileIndex(csFile);
						// Only indexes at or above the requested one count, and the smallest wins:
						// asking for 3 with _2, _5 and _7 present picks 5. Names without "_n" give
						// -1 and never match.
						if (iFileIndex>=iIndex && (iIndexFound==0 || iFileIndex < iIndexFound))
							iIndexFound = iFileIndex;
					}
				}
				// Zero means nothing matched, so nothing is read. If the folder list is null or
				// empty this block is skipped and the missing name is kept.
				if (iIndexFound==0)
					iIndex = 0;
				else
				{
					iIndex = iIndexFound;
					csFileName = getSyncFileName(m_lSyncStart, "DejaOfficeP", iIndex, iCurrentType, true);
				}
			}
		}
		
		JSONObject joReturn = null;
		if (iIndex > 0)
		{
			// Read the packet file contents into a string
			Log.d("USBPacketSync", "getData() Reading file: "+csFileName);
			String csData = Utility.fileToString(csFileName);
	
			try
			{
				if (csData != null)
					joReturn = new JSONObject(csData);
				else
				{
					Log.d("USBPacketSync", "Failed to read data file");
				}
			}
			catch (Exception e)
			{
				Log.e("USBPacketSync", "getData() failed to parse packet json", e);
			}
		}

		// The read index always moves past the index tried, even when parsing failed, so a bad
		// packet is skipped, not retried. When no packet was found iIndex is 0, so the next call
		// starts again at 1.
		switch (iCurrentType)
		{
		    case 'A':
		    	m_iReadIndexA = iIndex + 1;
		    	break;
	
		    case 'D':
		    	m_iReadIndexD = iIndex + 1;
		    	break;
		    	
		    case 'T':
		    	m_iReadIndexT = iIndex + 1;
		    	break;
		    	
		    case 'M':
		    	m_iReadIndexM = iIndex + 1;
		    	break;
		    	
		    case 'H':
		    	m_iReadIndexH = iIndex + 1;
		    	break;
		    	
		    case 'Y':
		    	m_iReadIndexY = iIndex + 1;
		    	break;

		    case 'X':
		    	m_iReadIndexX = iIndex + 1;
		    	break;

		    case 'O':
		    	m_iReadIndexO = iIndex + 1;
		    	break;

		    default:
     		 	break;
		}
		
		if (joReturn != null)
			Log.d("USBPacketSync", "getData() returning records");
		else
		{
			Log.d("USBPacketSync", "getData() no more records");			
		}

		return joReturn;
	}        
	
	/**
	 * Returns null when the file does not exist.
	 */
	private byte[] getBinaryData(String csFileName)
	{
		byte[] pData = null;
		
		File file = new File(csFileName);
		if (file.exists())
		{
			pData = Utility.fileToBinary(file.getPath());
		}		
		
		return pData;
	}

	/**
	 * Deletes each id as m_iCurrentType, which must be set first. Empty ids are skipped, cancel is
	 * checked before each one, and an exception ends the rest of the batch.
	 */
	private void processDeleteBatch(JSONArray ja, SyncStage eStage, int iEndPercent)
	{
		if (ja == null || ja.length() == 0)
			return;
		
		try
		{
			for (int i=0; !m_bCancel && i<ja.length(); i++)
			{
				Log.d("USBPacketSync", "processDeleteBatch() "+i+" of "+(ja.length()));
				String csApplicationId = ja.getString(i);
				if (csApplicationId == null || csApplicationId.length() <= 0)
					continue;
				
				deleteRecord(csApplicationId, m_iCurrentType);
			}        
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "processDeleteBatch()", e);
		}	
		
		Log.d("USBPacketSync", "processDeleteBatch() END");
	}

	/**
	 * Applies each record to m_iCurrentType, which must be set first. Cancel is checked before
	 * each record, and an exception, such as a non-object element, ends the rest of the batch.
	 * With iEndPercent 0 and 40 records, progress runs 0 to 39 of 40. Otherwise every record
	 * reports iEndPercent.
	 */
	private void processUpdateBatch(JSONArray ja, SyncStage eStage, int iEndPercent)
	{
		if (ja == null)
			return;
		
		try
		{
			for (int i=0; !m_bCancel && i<ja.length(); i++)
			{
				Log.d("USBPacketSync", "processUpdateBatch() "+i+" of "+(ja.length()));
				JSONObject jo = ja.getJSONObject(i);
				
				// Per-record progress only for small batches without an end percent
				if (iEndPercent == 0 && ja.length() < 100)
					updateDisplay(eStage, i, ja.length());
				else
					updateDisplay(eStage, iEndPercent, 5);
						
				if (updateRecord(jo, m_iCurrentType) == false)
					break;
			}
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "processUpdatePacket()", e);
		}

		Log.d("USBPacketSync", "processUpdateBatch() END");
	}        

	private void deleteRecord(String csApplicationId, int iType)
	{
		// For types with linked contacts, the linked ids are read from the record before it is
		// deleted, since the lookup needs the row to still exist.
		long lActionID = getAutoIdFromPPPId(iType, csApplicationId);
		Log.d("USBPacketSync", "deleteRecord("+lActionID+", "+csApplicationId+", "+(char)iType+")");
		switch (iType)
		{
		    case 'A':
		    	// With native contact sync on, the delete goes to the Android contact instead of a
		    	// deleted entry. The local row is removed either way.
		    	if (m_bSyncToAndroidContact && m_cContactsSync != null)
		    	{
		    		m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(lActionID));
		    	}
		    	else
		    		App.DB.createDeletedEntry(ClxContacts.CONTENT_URI, lActionID);
		    	App.DB.deleteContact(lActionID);
		    	// The id is marked as synced even when no local record was found for it.
		    	m_mapSyncedAutoidA.put(lActionID, true);
		    	break;

		    case 'D':
		    	{
		    		long lEventID = lActionID;
		    		Cursor cursor = App.DB.getEvent(lEventID);
		    		if (cursor != null)
		    		{
		    			if (cursor.moveToFirst())
		    			{
		    				// Column 22 is taken by position, so it depends on the column order of
		    				// the cursor App.DB.getEvent returns. The same holds for the column
		    				// numbers of the other types.
		    				addChangedLinkedContactIds(cursor.getString(22));
		    			}
		    			cursor.close();
		    		}
		    		if (m_bSyncToAndroidCalendar && m_cCalendarSync != null)
		    		{
		    			m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(lEventID));
		    		}
		    		else
		    			App.DB.createDeletedEntry(Events.CONTENT_URI, lEventID);
		    		App.DB.deleteEvent(lEventID);
		    		if (App.AlarmDB != null)
		    			App.AlarmDB.deleteEventAlarm(lEventID);
		    		m_mapSyncedAutoidD.put(lEventID, true);
		    	}
		    	break;

		    case 'T':
		    	{
		    		Cursor cursor = App.DB.getTask(lActionID);
		    		if (cursor != null)
		    		{
		    			if (cursor.moveToFirst())
		    			{
		    				addChangedLinkedContactIds(cursor.getString(15));
		    			}
		    			cursor.close();
		    		}
		    		App.DB.createDeletedEntry(Tasks.CONTENT_URI, lActionID);
		    		App.DB.deleteTask(lActionID);
		    		if (App.AlarmDB != null)
		    			App.AlarmDB.deleteTaskAlarm(lActionID);
		    		m_mapSyncedAutoidT.put(lActionID, true);
		    	}
		    	break;
		    	
		    case 'M':
		    	{
		    		Cursor cursor = App.DB.getMemo(lActionID);
		    		if (cursor != null)
		    		{
		    			if (cursor.moveToFirst())
		    			{
		    				addChangedLinkedContactIds(cursor.getString(10));
		    			}
		    			cursor.close();
		    		}
		    		App.DB.deleteMemo(lActionID);
		    		m_mapSyncedAutoidM.put(lActionID, true);
		    	}
		        break;
		    	
		    case 'H':
		    	{
		    		Cursor cursor = History.getRecord(lActionID);
		    		if (cursor != null)
		    		{
		    			if (cursor.moveToFirst())
		    			{
		    				addChangedLinkedContactIds(cursor.getString(12));
		    			}
		    			cursor.close();
		    		}
		    		History.delete(lActionID);
		    		m_mapSyncedAutoidH.put(lActionID, true);
		    	}
		        break;
		    	
		    case 'Y':
		    	App.DB.deleteCategory(lActionID);
		    	m_mapSyncedAutoidY.put(lActionID, true);
		        break;

		    case 'X':
		    	{
		    		Cursor cursor = App.DB.getExpense(lActionID);
		    		if (cursor != null)
		    		{
		    			if (cursor.moveToFirst())
		    			{
		    				addChangedLinkedContactIds(cursor.getString(14));
		    			}
		    			cursor.close();
		    		}
		    		App.DB.deleteExpense(lActionID);
		    		m_mapSyncedAutoidX.put(lActionID, true);
		    	}
		        break;

		    case 'O':
		    	App.DB.deleteDeal(lActionID);
		    	m_mapSyncedAutoidO.put(lActionID, true);
		    	break;

		    default:
     		 	break;
		}        
	}

	private boolean updateRecord(JSONObject jo, int iType)
	{
		Log.d("USBPacketSync", "updateRecord() type "+iType);
		try
		{
			// A missing "Id" throws here. It is logged and the method still returns true, so the
			// batch goes on.
			String csApplicationId = jo.getString("Id");
			long lActionID = getAutoIdFromPPPId(iType, csApplicationId);
			
			switch (iType)
			{
                case 'A':
                	lActionID = updateContact(lActionID, csApplicationId, jo);
                    break;

                case 'D':
                	lActionID = updateEvent(lActionID, csApplicationId, jo);
                    break;
        		    	
                case 'T':
                	lActionID = updateTask(lActionID, csApplicationId, jo);
                    break;
        		    	
                case 'M':
                	lActionID = updateMemo(lActionID, csApplicationId, jo);
                    break;
        		    	
                case 'H':
                	lActionID = updateHistory(lActionID, csApplicationId, jo);
                	break;
        		    	
                case 'Y':
                	lActionID = updateCategory(lActionID, csApplicationId, jo);
                	break;

                case 'X':
                	lActionID = updateExpense(lActionID, csApplicationId, jo);
                	break;

                case 'O':
                	lActionID = updateDeal(lActionID, csApplicationId, jo);
                	break;

                default:
                	break;
			}        
			
			// Update the attachments
			if (m_bSyncAttachments && isAttachmentsSupportedByType(iType) && jo.has("Attachments"))
			{
				String csAttachmentInfo = jsonGetString(jo, "Attachments");
				// Uses the id returned by the type's update, not the one looked up from the
				// application id.
				updateDJOAttachments(lActionID, csAttachmentInfo, CL_Tables.clTypeToDJOType(iType));
			}
		}
		catch (Exception e)
		{
			Log.e("USBPacketSync", "updateRecord()", e);
		}	

		return true;
	}
	
	/**
	 * These helpers return a default instead of throwing when a field is missing or has the wrong
	 * type: "" for strings, null for objects and arrays, and the given default for numbers and
	 * booleans.
	 */
	private static String jsonGetString(JSONObject jo, String csField)
	{
		String csValue = "";
		try{csValue = jo.getString(csField);} catch(JSONException e){};
		return csValue;
	}
	
	private static int jsonGetInt(JSONObject jo, String csField, int iDefault)
	{
		int iValue = iDefault;
		try{iValue = jo.getInt(csField);} catch(JSONException e){};
		return iValue;
	}
	
	private static long jsonGetLong(JSONObject jo, String csField, long lDefault)
	{
		long lValue = lDefault;
		try{lValue = jo.getLong(csField);} catch(JSONException e){};
		return lValue;
	}
	
	/**
	 * A missing field passes "" to StringToDate.
	 */
	private static long jsonGetDate(JSONObject jo, String csField)
	{
		return StringToDate(jsonGetString(jo, csField));
	}
	
	private static boolean jsonGetBoolean(JSONObject jo, String csField, boolean bDefault)
	{
		boolean bValue = bDefault;
		try{bValue = jo.getBoolean(csField);} catch(JSONException e){};
		return bValue;
	}
	
	private static JSONObject jsonGetObject(JSONObject jo, String csField)
	{
		JSONObject joReturn = null;
		try{joReturn = jo.getJSONObject(csField);} catch(JSONException e){};
		return joReturn;
	}
	
	private static JSONArray jsonGetArray(JSONObject jo, String csField)
	{
		JSONArray jaReturn = null;
		try{jaReturn = jo.getJSONArray(csField);} catch(JSONException e){};
		return jaReturn;
	}
}
