package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxStringToken;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Syncs records between the PPP host service and the local database.
 */
public class PPPSync
{
    private ClxPPPHostService m_cHost = null;

	private long m_lLastPacketNumber = 0; // Last packet number processed
	private long m_lLastPacketNumberA = 0;
	private long m_lLastPacketNumberD = 0;
	private long m_lLastPacketNumberT = 0;
	private long m_lLastPacketNumberM = 0;
	private long m_lRestartOldLowPacket = 0; //If set we restarted this sync and this is the old low packet number
	private long m_lRestartOnType = 0;
	private boolean m_bRereadHH = false;
	private boolean m_bSyncA = true;
	private boolean m_bSyncD = true;
	private boolean m_bSyncT = true;
	private boolean m_bSyncM = true;
	private boolean m_bWaitForPC = false; // If set don't make any changes, wait for PC changes to come in
	private boolean m_bCancel = false; // If set immediately stop processing for current sync
	private boolean m_bLastSyncSucceeded = false; // Set if the last PPP sync ended without an error
	private boolean m_bRestartingService = false; // Set if we are restarting the service so we don't add any further packets
	private boolean m_bPurged = false;
	protected boolean m_bSyncToAndroidContact = false;
	protected boolean m_bSyncToAndroidCalendar = false;
	private ContactsSyncInterface m_cContactsSync = null;
	private CalendarSync m_cCalendarSync = null;
	
	// Enable below to connect and read all existing packets instead of new packets
	private boolean DEBUG_READ_ALL_PACKETS = false;
	
	private int m_iSyncedRecordsToHH = 0; // Keeps track of how many records we have successfully synced to the handheld
	
	private Hashtable<String, FieldInfo> m_cHeaderMapA = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapD = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapT = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapM = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapH = null;
	private Hashtable<String, FieldInfo> m_cHeaderMapO = null;
	private Vector<FieldInfo> m_cHeaderFields = null;

    private String m_sExcludedCategoriesA = null;
    private String m_sExcludedCategoriesD = null;
    private String m_sExcludedCategoriesT = null;
    private String m_sExcludedCategoriesM = null;
    
    private int m_iPacketsSyncedToPC = 0;

	
	/**
	 * Process the packets received from the PC
	 */
	private void processChangesFromWeb()
	{
    	// Character codes of the conduit letters, in processing order A, D, T, M.
    	int[] iType = new int[] { 65, 68, 84, 77 };
		
		try
		{
			// Keep a record of the last time we synced with the PC
			long lLastPcSync = System.currentTimeMillis();
			// Recorded before any packet is read, so it is saved even if processing fails or is
			// cancelled.
			App.DB.setPrefLong("lastSync_PcTime", lLastPcSync);
			Log.d("PPPSync", "Setting Last PC Sync time: " + lLastPcSync);

			// Sync down contact, calendar, memo, and to do changes
			if (m_cHost.IsCurrentTypeSupported() == true)
				iType = new int[] {65, 68, 84, 77};
			else
				iType = new int[] {65};
			// The display stage order differs from the processing order: T is stage 3 and M is
			// stage 4.
			int iTypeStage = 0;
			
			// Also stops once a restart has been requested by the 10-packet limit.
			for (int i = 0; i < iType.length && m_bRestartingService == false; i++)
			{   
				switch(iType[i])
				{
					case 65:
		    	        iTypeStage = 1;
		    	        break;
		            case 68:
		    	        iTypeStage = 2;
		    	        break;
		            case 77:
		    	        iTypeStage = 4;
		    	        break;
		            case 84:
		    	        iTypeStage = 3;
		    	        break;
				}
				updateDisplay(iTypeStage, 0, 0);
					
				// Returning here skips updateUserLabels.
				if (m_bCancel == true)
				{
					Log.d("PPPSync", "ProcessChangesFromWeb() returning early - m_bCancel = true");
					return;
				}
				
				Log.d("PPPSync", "Processing type " + (char)iType[i]);
	
				long lPacketNumber = 0;
				m_cHost.SetCurrentType(iType[i]);
	
				if (m_cHost.IsCurrentTypeSupported() == true)
				{
					switch(iType[i])
					{
						case 65:
							lPacketNumber = m_lLastPacketNumberA;
							break;
						case 68:
							lPacketNumber = m_lLastPacketNumberD;
							break;
						case 77:
							lPacketNumber = m_lLastPacketNumberM;
							break;
						case 84:
							lPacketNumber = m_lLastPacketNumberT;
							break;
					}
				}
				else
					lPacketNumber = m_lLastPacketNumber; // Hot sync packet number
	
				long lHighestPacketNumber = m_cHost.GetHighestPacketNumber();
				long lLowestPacketNumber = m_cHost.GetLowestPacketNumber();
	            Log.d("PPPSync", "------------- Processing packets " + lLowestPacketNumber + " to " + lHighestPacketNumber + " -------------");
	            
	            // Debug only: reread everything from packet 1 and keep packets on the host.
	            if (DEBUG_READ_ALL_PACKETS == true)
	            	lPacketNumber = 1;
				
	            Log.d("PPPSync", "lPacketNumber = " + lPacketNumber);
				// If the last packet number is out of sync with the host, start from the lowest packet
				if (lLowestPacketNumber < lPacketNumber && m_bLastSyncSucceeded == true)
				{
					// Restart just below the host's lowest packet so ParsePacket(lPacketNumber+1)
					// begins there. For example, a stored 50 and a lowest of 12 give 11. This only
					// happens when the last sync succeeded and the host reports a lowest packet.
					if (lLowestPacketNumber > 0)
					{
						Log.d("PPPSync", "WARNING!! Packet numbering is off, using lowest packet number instead");
						lPacketNumber = lLowestPacketNumber - 1;
                        Log.d("PPPSync", "lPacketNumber = " + lPacketNumber);
					}
				}
	
				// Scale the packet number to be 0 based as the packet numbers are in no particular order
				long lPacketNumberOnlyThisSync = lLowestPacketNumber;
				int iOnPacket2 = 0;
				// If the m_lRestartOldLowPacket variable is set we are in the middle
				// of a restart between packet batches, so use this number to keep
				// track of the unsynced packets which does not include the packets
				// that we have already synced this sync
				if (m_lRestartOldLowPacket > 0 && m_lRestartOnType == iType[i])
				{
				    Log.d("PPPSync", "Restoring old lowest packet number from restart: " + m_lRestartOldLowPacket);
					lPacketNumberOnlyThisSync = m_lRestartOldLowPacket;
					// Packets already consumed before the restart. For example, an old low of 100
					// and a current lowest of 110 resume progress at packet 10.
					iOnPacket2 = (int)(lLowestPacketNumber - m_lRestartOldLowPacket);
				}
	            
	            int iPacketCount2 = 0;
				// Find the first packet to process and start from there
	            long lPacketBegin = m_cHost.ParsePacket(lPacketNumber+1);
	            // A result of zero or less means no packet was found and the loop below never
	            // runs. Otherwise, for example, highest 20 and begin 15 give 6 packets.
	            if (lPacketBegin > 0)
	            	iPacketCount2 = (int)(lHighestPacketNumber - lPacketBegin)+1;
	            // If we are restarting the sync after a half way point only count the current packet to 
	            // make the watermark the correct number
	            if (m_lRestartOldLowPacket > 0)
	            	iPacketCount2 = (int)(lHighestPacketNumber - lPacketNumberOnlyThisSync)+1;
			
	            long lHighestPacketRead = 0;
	            int iPacketsDone = 0;
			    Log.d("PPPSync", "iOnPacket = " + iOnPacket2 + ", iPacketCount = " + iPacketCount2);
				while (lPacketBegin > 0)
				{
					if (m_bCancel == true)
					{
						Log.d("PPPSync", "ProcessChangesFromWeb() returning early - m_bCancel = true");
						// break rather than return, so the packets already read are still removed
						// and saved below.
						break;
					}

					// After 10 packets stop and mark the service for restart, remembering where we were
        			if (iPacketsDone >= 10)
        			{
        				m_bRestartingService = true;
        				m_lRestartOldLowPacket = lPacketNumberOnlyThisSync;
        				m_lRestartOnType = iType[i]; 
        			}

        			if (m_bRestartingService == true)
        			{
        				break;
        			}
        			
					processUpdatePacket(iOnPacket2, iPacketCount2);
					m_iPacketsSyncedToPC++;
	
					int iError = m_cHost.GetLastError();
					if (iError == 0)
					{
						m_bWaitForPC = false;
	
						// Packet numbers are not guaranteed to be in order, so keep the maximum
						// rather than the last one.
						if (lPacketBegin > lHighestPacketRead)
							lHighestPacketRead = lPacketBegin;
						
						lPacketBegin = m_cHost.ParsePacket(lPacketBegin+1);					
						iOnPacket2++;
			            updateDisplay(iTypeStage, iOnPacket2, iPacketCount2);
			            iPacketsDone++;
	
	                    // Persist after every packet so an interrupted run resumes after the last
	                    // completed packet instead of replaying the batch.
	                    if (m_cHost.IsCurrentTypeSupported() == true)
	            		{
	    					switch(iType[i])
	    					{
	    						case 65:
	    							m_lLastPacketNumberA = lHighestPacketRead;
	    							break;
	    						case 68:
	    							m_lLastPacketNumberD = lHighestPacketRead;
	    							break;
	    						case 77:
	    							m_lLastPacketNumberM = lHighestPacketRead;
	    							break;
	    						case 84:
	    							m_lLastPacketNumberT = lHighestPacketRead;
	    							break;
	    					}
            				saveSettingLastPacketNumber(iType[i]);
	            		}
	            		else
	            		{
	            			m_lLastPacketNumber = lHighestPacketRead;
            				saveSettingLastPacketNumber(0);
	            		}
					}
					else
					{
						// On a host error the watermark is not advanced, so this packet is read
						// again on the next run.
						break;
					}
				}
				// Remember that we are not restarting this sync so we don't start mid type changes again
				if (m_bRestartingService == false && iType[i] == m_lRestartOnType)
				{
					m_lRestartOnType = 0;
					m_lRestartOldLowPacket = 0;
				}
	
				if (lHighestPacketRead > 0)
				{
					// A cancel can stop processUpdatePacket partway through a packet's records, so
					// back off by one to keep that last packet on the host and unmarked as read.
					if (m_bCancel == true)
						lHighestPacketRead--;
					
					// Remove the packets that have been processed
					if (DEBUG_READ_ALL_PACKETS == false)
						m_cHost.RemoveOldPackets(lHighestPacketRead, 2);
	
	                // Stored again because the value may have been decremented after a cancel.
	                if (m_cHost.IsCurrentTypeSupported() == true)
	        		{
						switch(iType[i])
						{
							case 65:
								m_lLastPacketNumberA = lHighestPacketRead;
								break;
							case 68:
								m_lLastPacketNumberD = lHighestPacketRead;
								break;
							case 77:
								m_lLastPacketNumberM = lHighestPacketRead;
								break;
							case 84:
								m_lLastPacketNumberT = lHighestPacketRead;
								break;
						}
	        			saveSettingLastPacketNumber(iType[i]);
	        		}
	        		else
	        		{
	        			m_lLastPacketNumber = lHighestPacketRead;
	        			saveSettingLastPacketNumber(0);
	        		}
				}
			}

	        updateUserLabels();
			
			Log.d("PPPSync", "processChangesFromWeb() END");
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "processChangesFromWeb", e);
		}
	}
	
	/**
	 * Process the commands to send packets to the PC from the handheld
	 */
	private void processChangesFromHH()
	{
    	int[] iType = new int[] { 65, 68, 84, 77 };
		
		try
		{
            Log.d("PPPSync", "processChangesFromHH()");

            if (m_bCancel == true)
            {
                Log.d("PPPSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
                return;
            }

            // Skipped once a purge command has arrived. The shown code never clears m_bPurged.
            if (m_bPurged == false)
                syncFromAndroidDb();

			for (int i = 0; i < iType.length; i++)
			{
				if (	(iType[i] == 65 && m_bSyncA == false) ||
						(iType[i] == 68 && m_bSyncD == false) ||
						(iType[i] == 84 && m_bSyncT == false) ||
						(iType[i] == 77 && m_bSyncM == false))
				{
					Log.d("PPPSync", "Skipping conduit " + (char)iType[i] + ", not enabled for sync");
				}
				else
				{
					switch(iType[i])
					{
						case 65:
			     	        Log.d("PPPSync", "----------------- Sending Contact Changes -----------------");
			                updateDisplay(7, 0, 0);
			    	        break;
			            case 68:
			    	        Log.d("PPPSync", "----------------- Sending Event Changes -----------------");
			                updateDisplay(8, 0, 0);
			    	        break;
			            case 84:
			    	        Log.d("PPPSync", "----------------- Sending ToDo Changes -----------------");
			                updateDisplay(9, 0, 0);
			    	        break;
			            case 77:
			    	        Log.d("PPPSync", "----------------- Sending Memo Changes -----------------");
			                updateDisplay(10, 0, 0);
			    	        break;
					}
	
					m_cHost.SetCurrentType(iType[i]);
	
			        int iCount = 0;
					// true only on the first call for each type.
					boolean bContinue = getNextRecord(iType[i], true);
					while (bContinue == true)
					{
						iCount++;
						if (m_bCancel == true)
						{
							Log.d("PPPSync", "ProcessChangesFromBB() returning early - m_bCancel = true");
							break;
						}
	
						bContinue = getNextRecord(iType[i], false);
					}
			        Log.d("PPPSync", "Finished processing " + iCount + " records");
				}
			}
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "processChangesFromHH()", e);
		}
	}
	
	/**
	 * Function that loops through a packet of records and saves to the handheld
	 * @param onPacket the current packet we are on, used for the progress bar only
	 * @param packetCount the total packet count, used for the progress bar only
	 */
	private void processUpdatePacket(int onPacket, int packetCount)
	{
		try
		{
		    Log.setLogStage(0);
            ClxPPPData cCommandRecord = m_cHost.ParseRecord();

            ClxPPPData cHeaderRecord = null;
            if (cCommandRecord != null)
            	cHeaderRecord = m_cHost.ParseRecord();

            // Get the packet size, used to show the percent of the packet being processed to the screen
            int iPacketSize = m_cHost.GetPacketSize();

			// The default of 2 is kept for "cal" records; an unknown type sets 0.
			int iStage = 2;
			if (cCommandRecord != null && cHeaderRecord != null)
			{				
			    Log.setLogStage(1);
				ClxStringToken cToken;
				// Data type 3 is decoded as UTF-8; anything else uses the platform default
				// charset.
				if (cCommandRecord.m_iDataType == 3)
					cToken = new ClxStringToken(new String(cCommandRecord.m_cbData, "UTF-8").trim(), '\t');
				else
					cToken = new ClxStringToken(new String(cCommandRecord.m_cbData).trim(), '\t');

                // Log the command so we know if a purge is being sent
				String sCommand = cToken.getNextToken().toLowerCase();
				// The first token is the command and the second is the record type, both compared
				// in lower case.
				String sType = cToken.getNextToken().toLowerCase();
				Log.d("PPPSync", "Packet type: " + sType + ", Command: " + sCommand); 
				Log.setLogStage(2);

				int iType = 0;
				if (sType.equals("addr"))
				{
					iType = 65;
					iStage = 1;
				}
				else if (sType.equals("cal"))
				{
					iType = 68;
				}
				else if (sType.equals("todo"))
				{
					iType = 84;
					iStage = 3;
				}
				else if (sType.equals("memo"))
				{
					iType = 77;
					iStage = 4;
				}
				else
				{
					iStage = 0;
				}
	            Log.setLogStage(3);

                if (iType != 0)
				{
                    Log.setLogStage(30001);

                    // Command is set to purge, purge the database
                    if (sCommand.equals("clxppp-purge") == true)
                    {
                        // Only call purge on types that are actually enabled
                        Log.setLogStage(30002);
                        if (m_bSyncA)
                            purgeHH(65);

                        Log.setLogStage(30003);
                        if (m_bSyncD)
                            purgeHH(68);

                        Log.setLogStage(30004);
                        if (m_bSyncT)
                            purgeHH(84);

                        Log.setLogStage(30005);
                        if (m_bSyncM)
                            purgeHH(77);

                        Log.setLogStage(30006);
                        m_bPurged = true;
                    }
                    Log.setLogStage(4);

					// Set up the header information so it can be used to import the records
					updateHeader(cHeaderRecord, iType);
					
					Log.setLogStage(5);
					ClxPPPData cRecord = m_cHost.ParseRecord();
			        int iRecordCount = 0;
					Log.setLogStage(6);
					while (cRecord != null && m_bCancel == false)
					{
						// Figure out how much of the packet has been processed
						int iPacketNumberPercent = ((m_cHost.GetPacketPosition()*100) / iPacketSize);
					
					    if (iRecordCount % 5 == 0 && iRecordCount > 0)
					    {
					        Log.d("PPPSync", "Processing record #" + iRecordCount + " in packet (Total synced: " + m_iSyncedRecordsToHH + ") (" + iPacketNumberPercent + "%)");
					    }
						// Progress is counted in hundredths of a packet. For example, packet 2 at
						// 50% of 4 packets gives 250 of 400.
						updateDisplay(iStage, calculatePercent(iStage, (onPacket * 100) + iPacketNumberPercent, packetCount * 100));
						
						// A failed record ends this packet; the remaining records are not read.
						if (updateRecord(cRecord, iType) == false)
							break;
						m_iSyncedRecordsToHH++;
						iRecordCount++;
						
						cRecord = m_cHost.ParseRecord();
						
						// Stop if there are too many records in the packet
						if (iRecordCount > 20000)
						{
							Log.d("PPPSync", "DejaLinkSync.ProcessUpdatePacket() - Ending early, too many records in packet");
							break;
						}
					}
                    Log.setLogStage(7);
				}
				else
				{
					// The packet type is not supported
					Log.d("PPPSync", "Unsupported application type: " + sType);
				}
			}
			else if (cCommandRecord != null && (cCommandRecord.m_iDataFlag & 2) != 0)
			{
				Log.d("PPPSync", "PC side requested resend of data, enabling reread flag");
				m_bRereadHH = true;
			}
			else
			{
				Log.d("PPPSync", "Failed to retrieve command/header records from packet");
			}
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "DejaLinkSync.ProcessUpdatePacket()", e);
		}
		Log.setLogStage(0);
	}

	private void purgeHH(int iType)
	{
		// Stays null when the type has no exclusion list, and the purge then removes all records.
		String[] sExcludedCategories = null;
		switch(iType)
		{
	        case 65:
	            if (m_sExcludedCategoriesA != null)
	                sExcludedCategories = m_sExcludedCategoriesA.split(";");
			      break;
	        case 68:
	            if (m_sExcludedCategoriesD != null)
	                sExcludedCategories = m_sExcludedCategoriesD.split(";");
			      break;
	        case 84:
	            if (m_sExcludedCategoriesT != null)
	                sExcludedCategories = m_sExcludedCategoriesT.split(";");
			      break;
	        case 77:
	            if (m_sExcludedCategoriesM != null)
	                sExcludedCategories = m_sExcludedCategoriesM.split(";");
			      break;
		}
		
		purgeHH(iType, sExcludedCategories);
	}
	
	/**
	 * Purge the database based on type 
	 * @param iType the type which is a conduit all caps character. 
	 */
	protected void purgeHH(int iType, String[] sExcludedCategories)
	{
		if (App.DB != null)
		{
			String sTable = null;
			switch(iType)
			{
		        case 65:
		            sTable = "contacts";
					break;
		        case 68:
		            sTable = "calendar";
					break;
		        case 77:
		            sTable = "memos";
					break;
				case 79:
		            sTable = "deals";
					break;
				case 72:
		            sTable = "history";
					break;
				case 84:
		            sTable = "tasks";
					break;
			}

			// If the list is empty pass null to purge otherwise the first item in the array is a blank string and
			// the records are all purged
			if (sExcludedCategories != null && (sExcludedCategories.length == 0 || (sExcludedCategories.length == 1 &&
                    sExcludedCategories[0].length() == 0)))
				sExcludedCategories = null;
			App.DB.purge(sTable, sExcludedCategories);
			// Conduit flags on categories are cleared only when each conduit keeps its own
			// categories.
			if (useOneCategoryForAllConduits() == false)
				clearCategoryConduits();
			
            // If syncing to the device contacts or calendar is enabled, remove those records too
            try
            {
                // The contacts purge gets the raw ';'-separated string, not the split array.
                if (iType == 65 && m_bSyncToAndroidContact)
                    m_cContactsSync.purgeContacts(m_sExcludedCategoriesA);
                else if (iType == 68 && m_bSyncToAndroidCalendar)
                    m_cCalendarSync.purgeAndroidCalendar();
            }
            catch(Exception e)
            {
                Log.e("PPPSync", "purgeHH()", e);
            }
			
            // When purging the contacts table the pictures stored on disk must be removed as well
			if (iType == 65)
				App.DB.removeUnusedPictures();
			
			if (iType == 68)
				App.DB.rebuildInternalEvents(getContext(), false);
			
			if (iType == 84)
				App.AlarmDB.deleteAllAlarms();
		}
	}

	private void clearCategoryConduits()
	{
		ContentValues values = new ContentValues();
		if (App.DB != null)
		{
			// Clear all conduit selections
			values.put("isContact", 0);
			values.put("isCalendar", 0);
			values.put("isTask", 0);
			values.put("isMemo", 0);
			values.put("isExpense", 0);
			
			// Only categories with specialCode 0 lose their conduit flags.
			String[] sArgs = new String[1];
			sArgs[0] = "0";
			App.DB.updateCategories(values, "specialCode=?", sArgs);
		}
	}

	/**
	 * Every new sync of a different type we have to setup the header information for
	 * the fields of this packet
	 * @param cRecord the header record
	 * @param iType the packet record type, ie contact, calendar, memo, etc. 
	 */
	private void updateHeader(ClxPPPData cRecord, int iType)
	{
		try
		{
			String sHeader = "";
			if (cRecord.m_iDataType == 3)
				sHeader = (new String(cRecord.m_cbData, "UTF-8")).toUpperCase();
			else
				sHeader = (new String(cRecord.m_cbData)).toUpperCase();
			
			// Make sure the first column maps to ACTION so the field positions line up with the
			// record columns.
			if (sHeader.indexOf("ACTION") < 0)
				sHeader = "ACTION\t" + sHeader;
			
			Hashtable<String, FieldInfo> cHash = null;
			
			// If the header doesn't map we just don't import any of the data
			switch(iType)
			{
	            case 65:        
					cHash = m_cHeaderMapA;
					break;
	            case 68:
	            	cHash = m_cHeaderMapD;
					break;
	            case 84:
	            	cHash = m_cHeaderMapT;
					break;
	            case 77:
	            	cHash = m_cHeaderMapM;
					break;
				case 72:
					cHash = m_cHeaderMapH;
					break;
				case 79:
					cHash = m_cHeaderMapO;
					break;
			}
			
			if (cHash != null)
			{
				// Replaced only when the type has a map; with no map the previous header's fields
				// stay in place.
				m_cHeaderFields = new Vector<FieldInfo>();
				ClxStringToken cToken = new ClxStringToken(sHeader.trim(), '\t');
				int iCount = 0;
				while (cToken.hasMoreTokens() == true)
				{
					FieldInfo cFieldInfo = cHash.get(cToken.getNextToken());
					if (cFieldInfo != null)
					{
						// The Vector grows so each field sits at its column index. Unknown column
						// names leave a null slot, so "ACTION\tX\tNAME" with X unknown puts NAME
						// at index 2.
						if (iCount >= m_cHeaderFields.size())
							m_cHeaderFields.setSize(iCount+1);
						m_cHeaderFields.set(iCount, cFieldInfo);
					}
					
					iCount++;
					
					// At most 151 columns (indices 0 to 150) are mapped.
					if (iCount > 150)
					{
						Log.d("PPPSync", "updateHeader() - Ending early, too many fields");
						break;
					}
				}
			}
			else
				Log.d("PPPSync", "WARNING!! cHash == null in updateHeader(), ignoring header packet");
		}
		catch(Exception e)
		{
			Log.e("PPPSync", "updateHeader()", e);
		}
	}
}
