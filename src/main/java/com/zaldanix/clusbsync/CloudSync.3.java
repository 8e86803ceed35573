package com.zaldanix.clusbsync;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the device database with the cloud service one record type at a time, in m_iTypes order.
 * m_lastSyncTime, m_sTables, m_iSync and the per-type flags and maps follow that order, so adding
 * or moving a type means changing each of them. m_lastSyncTime is static and shared by all
 * instances.
 */
public class CloudSync {
	// Last sync time per type, same order as m_iTypes
	private static long m_lastSyncTime[] = {0, 0, 0, 0, 0, 0};

	// Record types: Contacts, Calendar, Tasks, Notes, History, Category
	private static final int m_iTypes[] = {'A', 'D', 'T', 'M', 'H', 'Y'};

	// Cloud table names, same order as m_iTypes
	private static final String m_sTables[] = {"Contacts", "Calendar", "Tasks", "Notes", "History", "Category"};

	private int m_iCurrentType;
	private String m_sURL = null;
	private String m_sSession = null;

	// 1 = both directions, 2 = cloud to device only, 3 = device to cloud only
	private int m_iSync[] = {1,1,1,1,1,1};

	// Auto ids of records changed on the device by this sync
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
	/**
	 * These maps, like the one above, must exist before a cloud delete is applied, since
	 * updateRecord puts into them without a null check.
	 */
	private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;
	
	/**
	 * Each entry is "id<TAB>file name". The list must be non-null when processChangesFromHH runs,
	 * since its size is read after the contacts pass.
	 */
	private ArrayList<String> m_listPictures = null;
	
	/**
	 * The flag is only set, never cleared here, and the loops check it between records, so a
	 * cancel takes effect at the next check.
	 */
	private boolean m_bCancel = false;

	private boolean m_bSyncToAndroidContact = false;
	private boolean m_bSyncToAndroidCalendar = false;
	private ContactsSyncInterface m_cContactsSync = null;
	private CalendarSync m_cCalendarSync = null;
	
	public Callback m_cSyncCallback = null;
	public interface Callback {
		public void onStage(int iStage, int iPercent);
		public void onComplete();
	}
	
	/**
	 * 1 selects m_StagesNoAndroid and any other value m_Stages. Both tables must keep the same
	 * length, since calculatePercent bounds both by m_Stages.length.
	 */
	private int m_iStageMode = 0; 
	public ArrayList<PPPSync.LinkInfo> m_listLinkInfo = new ArrayList<PPPSync.LinkInfo>();
		
	// Display Stages.  Each stage has a start percent and ends where the next stage starts,
	// so the display percent can be adjusted as we go to indicate progress within a stage.
	
	// Stage start percents, used unless the stage mode is 1
	private final int m_Stages[] = {0, 10, 20, 30, 40, 45, 48, 50, 60, 70, 75, 80, 85, 90, 95, 100};

	// Stage start percents for stage mode 1
	private final int m_StagesNoAndroid[] = {0, 10, 20, 30, 40, 45, 50, 60, 60, 70, 80, 90, 95, 98, 100, 100};

	private boolean m_bCloudChanged = false;		// Did we get any changes from the cloud?
	private boolean m_bDeviceChanged = false;		// Did we get any changes from the device to send to the cloud?
	private boolean m_bSyncAttachments = false;		// Are attachments synced too?
	
	private boolean m_bLargeChangeCountFromCloudA = false;		// Did the cloud send a large number of Contact records?
	private boolean m_bLargeChangeCountFromCloudD = false;		// Did the cloud send a large number of Event records?
	private boolean m_bLargeChangeCountFromCloudT = false;		// Did the cloud send a large number of Task records?
	private boolean m_bLargeChangeCountFromCloudM = false;		// Did the cloud send a large number of Memo records?
	private boolean m_bLargeChangeCountFromCloudH = false;		// Did the cloud send a large number of History records?
	private boolean m_bLargeChangeCountFromCloudY = false;		// Did the cloud send a large number of Category records?
	
	// We use this for sanity checks to warn us if our percent calculation gets messed up
	private int m_iLastPercent = 0;

	/**
	 * Cancel a sync that is in progress
	 */
	public void cancel()
	{
		// The flag is set first, so the loops here stop even if a nested cancel throws. An
		// exception is logged and not rethrown.
		try
		{
			Log.d("CloudSync", "cancel()");
			m_bCancel = true;
			
			// Inform the contacts and calendar sync that the user wants to stop the sync
			if (m_cContactsSync != null)
				m_cContactsSync.cancel();
			
			if (m_cCalendarSync != null)
				m_cCalendarSync.cancel();
		}catch (Exception e) {
			Log.e("CloudSync", "cancel()", e);
		}
	}

	/**
	 * Returns true if the user canceled the current sync operation
	 */
	public boolean isCanceling()
	{
		return m_bCancel;
	}

	/**
	 * Update the status of the syncing process to anyone who is interested (UI)
	 * @param iStage
	 * @param iPercent
	 */
	private void updateDisplay(int iStage, int iPercent)
	{
		// Sanity Check
		if (iPercent < m_iLastPercent)
			Log.d("CloudSync", "updateDisplay(" + iStage + ", " + iPercent + ") lower percent than before (" + m_iLastPercent + ")");

		// A lower percent is only logged; it is still stored and passed to the callback.
		m_iLastPercent = iPercent;
		if (m_cSyncCallback != null)
			m_cSyncCallback.onStage(iStage, iPercent);
	}

	/**
	 * Update the status of the syncing process to anyone who is interested (UI)
	 * The percent is placed within the stage's range by the ratio of position to end.
	 * @param iStage
	 * @param iPosition
	 * @param iEnd
	 */
	private void updateDisplay(int iStage, int iPosition, int iEnd)
	{
		int iPercent = calculatePercent(iStage, iPosition, iEnd);
		updateDisplay(iStage, iPercent);
	}

    /**
     * Places position/end inside the stage's share of the bar. For example, in mode 0 stage 3
     * starts at 30 and the next stage at 40, so 5 of 10 gives 50, then 30 + 10 * 50 / 100 = 35. An
     * end or position of 0 gives the stage start, and integer division truncates.
     */
    private int calculatePercent(int iStage, int iPosition, int iEnd)
    {
        int iPercent = 0;
        try
        {
            int iStartRange = 0;
            int iEndRange = 0;

            if (iEnd > 0)
                iPercent = iPosition * 100 / iEnd;
            else
                iPercent = 0;

            iStartRange = m_Stages[iStage];
            if (m_iStageMode == 1)
                iStartRange = m_StagesNoAndroid[iStage];

            // The last stage runs up to 100. In mode 1, stages 7 and 14 have zero width because
            // the next stage starts at the same value.
            if (iStage + 1 < m_Stages.length)
            {
                if (m_iStageMode == 1)
                    iEndRange = m_StagesNoAndroid[iStage + 1] - iStartRange;
                 else
                    iEndRange = m_Stages[iStage + 1] - iStartRange;
            }
            else
                iEndRange = 100 - iStartRange;

            if (iPercent > 0)
                iPercent = iStartRange + (iEndRange * iPercent / 100);
            else
            {
                // No progress known yet, use the start of the stage
                iPercent = iStartRange;
            }
        }catch (Exception e) {
            // A stage index outside the tables throws after the ratio was computed, so the raw
            // 0-100 ratio is returned instead of a stage position.
            Log.e("CloudSync", "calculatePercent()", e);
        }

        return iPercent;
    }
		
	/**
	 * Process the changes we get from the cloud and set them on the device
	 */
	private int processChangesFromCloud()
	{
		// Pulls every type whose m_iSync is 1 or 2. Returns 9000 when canceled before a type
		// starts and 0 otherwise, even after an exception, which is logged and stops the remaining
		// types.
		JSONArray jItems = null;
		int iProgressChange = 0;
		int iNextProgress = 0;
		long lRecordCount = 0;

		Log.d("CloudSync", "processChangesFromCloud() START");

		try
		{
			// Remember when this sync started
			long lCurrentTime = System.currentTimeMillis();
			// The time is saved before any data is fetched, so it is stored even when the pull is
			// canceled or fails.
			App.DB.setPrefLong("lastSync_PcTime", lCurrentTime);
			Log.d("CloudSync", "Setting Last PC Sync time: " + lCurrentTime);

			for(int iIndex = 0; iIndex < m_iTypes.length; iIndex++)
			{
				// If the sync is not enabled for this type, move on to the next
				if (m_iSync[iIndex] != 1 && m_iSync[iIndex] != 2)
				{
					Log.d("CloudSync", "Skipping conduit " + (char)m_iTypes[iIndex] + ", not enabled for sync");
					continue;
				}

				// Count of batches processed for this type
				m_iCurrentType = m_iTypes[iIndex];
				iProgressChange = 0;

				switch(m_iTypes[iIndex])
				{
					case 'A':
						// Stages 2 to 7 show the pull per type; the push uses 9 to 14.
						iNextProgress = 2;
						lRecordCount = App.DB.getRecordCount("contacts");
						break;
					case 'D':
						iNextProgress = 3;
						lRecordCount = App.DB.getRecordCount("calendar");
						break;
					case 'T':
						iNextProgress = 4;
						lRecordCount = App.DB.getRecordCount("tasks");
						break;
					case 'M':
						iNextProgress = 5;
						lRecordCount = App.DB.getRecordCount("memos");
						break;
					case 'H':
						iNextProgress = 6;
						lRecordCount = App.DB.getRecordCount("history");
						break;
					case 'Y':
						iNextProgress = 7;
						lRecordCount = App.DB.getRecordCount("categories");
						break;
				}
				
				// Send a change to any GUI so they can update the status display
				updateDisplay(iNextProgress, 0, 0);
				
				// Have we been canceled by the user?
				if (m_bCancel == true)
				{
					Log.d("CloudSync", "ProcessChangesFromCloud() returning early - m_bCancel = true");
					return 9000;
				}
				
				// Offset of the next batch of records to request
				int iRecordOffset = 0;
				jItems = getData(iIndex, m_lastSyncTime[iIndex], iRecordOffset);

				// Flag a large change count when a full batch came or at least half as many records as the table holds
				if (jItems != null && (jItems.length() >= getBatchSizeForGetData(m_lastSyncTime[iIndex], iRecordOffset) || jItems.length() >= (lRecordCount / 2)))
				{
					// The threshold uses integer division: a table of 40 records is flagged at 20
					// items, and a table of 0 or 1 records is flagged on any non-null response,
					// even an empty one.
					switch(m_iTypes[iIndex])
					{
					case 'A':
						m_bLargeChangeCountFromCloudA = true;
						break;
					case 'D':
						m_bLargeChangeCountFromCloudD = true;
						break;
					case 'T':
						m_bLargeChangeCountFromCloudT = true;
						break;
					case 'M':
						m_bLargeChangeCountFromCloudM = true;
						break;
					case 'H':
						m_bLargeChangeCountFromCloudH = true;
						break;
					case 'Y':
						m_bLargeChangeCountFromCloudY = true;
						break;
					}
				}

				// Update the tables batch by batch
				while (jItems != null && jItems.length() > 0)
				{
					m_bCloudChanged = true;
					
					// Have we been canceled by the user?
					if (m_bCancel == true)
					{
						Log.d("CloudSync", "ProcessChangesFromCloud() returning early - m_bCancel = true");
						// This ends only this type's loop. The next enabled type returns 9000 at
						// its cancel check, but a cancel during the last type still runs the label
						// and link updates and returns 0.
						break;
					}
					
					// Apply this batch
					processUpdateBatch(jItems, iNextProgress, iProgressChange); 

					// The loop ends on a short batch. When the last batch is exactly full, one
					// more request is made and its empty result ends the loop.
					if (jItems.length() < getBatchSizeForGetData(m_lastSyncTime[iIndex], iRecordOffset))
					{
						// We got less items than are the max we ask for which indicates we don't need to
						// ask for more.
						break;
					}
					
					// Get the next set of records to update
					iProgressChange++;
					// The offset moves on by the batch size; if that were 100, the requests would
					// go to 0, 100, 200 and so on.
					iRecordOffset += getBatchSizeForGetData(m_lastSyncTime[iIndex], iRecordOffset);
					jItems = getData(iIndex, m_lastSyncTime[iIndex], iRecordOffset);
				}
			}

			// Copy everything we can over from our current user labels to the database
			updateUserLabels();
			
			// Update any contact links with the proper contact ids
			PPPSync.updateContactLinks(m_listLinkInfo);

			// Labels and contact links are updated only after the loop over types finishes, and
			// are skipped by an early return or an exception.
			Log.d("CloudSync", "processChangesFromCloud() END");
		}catch (Exception e) {
			Log.e("CloudSync", "processChangesFromCloud", e);
		}

		Log.d("CloudSync", "processChangesFromCloud() Success");
		
		// Success
		return 0;
	}

    /**
     * Posts one packet to update.php. Both arrays must be non-null; an empty one is left out, and
     * with both empty nothing is sent and false is returned. True means only that a JSON response
     * came back.
     */
    private boolean sendUpdates(String sTable, JSONArray jUpdates, JSONArray jDeletes)
    {
        boolean bSuccess = false;
        JSONObject jPacket = new JSONObject();

        try
        {
            if (jUpdates.length() > 0)
                jPacket.put("Inserts", jUpdates);

            if (jDeletes.length() > 0)
                jPacket.put("Deletes", jDeletes);

            // Only send when there is something to update
            if (jPacket.length() > 0)
            {
                Log.d("CloudSync", "sendUpdates() " + jUpdates.length() + " updates " + jDeletes.length() + " deletes");

                jPacket.put("Table", sTable);

                // Log the packet before the session is added so the session never reaches the log
                Log.d("CloudSync", "Sending Data:\n" + jPacket.toString());

                jPacket.put("Session", m_sSession);

                JSONObject jResponse = getInetJson(m_sURL + "update.php", jPacket);
                if (jResponse != null)
                {
                    Log.d("CloudSync", "update.php result = " + jResponse.toString());
                    bSuccess = true;
                }
                else
                    Log.d("CloudSync", "sendUpdates() failed");
            }
        }catch (JSONException e) {
            Log.d("CloudSync", "sendUpdates() " + e);
        }

        return bSuccess;
    }

    /**
     * Uploads each entry of m_listPictures as a json part holding Session and Id plus a photo part
     * with the file bytes. An unreadable file is logged and skipped. An entry without a tab throws
     * out of this method, and no later picture is sent.
     */
    private void sendPictures()
    {
        String sUrl = null;
        String sPicturesPath = null;
        JSONObject jPacket = null;
        byte bData[] = null;

        Log.d("CloudSync", "sendPictures() START");

        sUrl = m_sURL + "update_photo.php";

        for(int iIndex = 0; iIndex < m_listPictures.size(); iIndex++)
        {
            // Each entry is "id<TAB>file name"
            String sParts[] = m_listPictures.get(iIndex).split("\t");
            String sId = sParts[0];
            sPicturesPath = App.getStorageLocationPictures(getContext(), sParts[1]);
            bData = Utility.fileToBinary(sPicturesPath);
            if (bData != null)
            {
                Log.d("CloudSync", "Sending picture of size " + bData.length);

                jPacket = new JSONObject();
                try
                {
                    jPacket.put("Session", m_sSession);
                    jPacket.put("Id", sId);
                    String temp  = "-----------------------------7d81b516112482\r\n";
                            temp += "Content-Disposition: form-data; name=\"json\"\r\n\r\n";
                            temp += jPacket.toString() + "\r\n";
                            temp += "-----------------------------7d81b516112482\r\n";
                            temp += "Content-Disposition: form-data; name=\"photo\"; filename=\"picture\"\r\n";
                            temp += "Content-Type: image/jpeg\r\n\r\n";
                    // 47 is the byte length of the closing string: the leading "\r\n" (2), the
                    // 43-character boundary line and the trailing "--" (2), so 2 + 43 + 2 = 47.
                    int iLen = temp.length() + bData.length + 47;
                    byte bTemp[] = new byte[iLen];
                    System.arraycopy(temp.getBytes(), 0, bTemp, 0, temp.length());
                    System.arraycopy(bData, 0, bTemp, temp.length(), bData.length);
                    System.arraycopy("\r\n-----------------------------7d81b516112482--".getBytes(), 0, bTemp, temp.length() + bData.length, 47);

                    // The boundary lines in the body have two more leading dashes than the
                    // boundary named in the content type, as multipart form data requires.
                    getInetData(sUrl, bTemp, "multipart/form-data; boundary=---------------------------7d81b516112482");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            else
                Log.d("CloudSync", "Failed to load picture file " + sPicturesPath);
        }

        Log.d("CloudSync", "sendPictures() END");
    }

	/**
	 * Sends the changes made on the device to the cloud
	 * @return false if sending failed or the sync was canceled before it started
	 */
	private boolean processChangesFromHH()
	{
		// Pushes every type whose m_iSync is 1 or 3. Updates go out in packets of 100, and deletes
		// are gathered only when every send so far succeeded. An exception is logged and the
		// current bSuccess is returned.
		JSONArray jUpdates = null;
		JSONArray jDeletes = null;
		JSONObject jUpdateData = null;
		JSONObject jDeleteData = null;

		Log.d("CloudSync", "processChangesFromHH() START");

		boolean bSuccess = true;

		try
		{
			// Have we been canceled by the user?
			if (m_bCancel == true)
			{
				Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
				return false;
			}

            if (m_bSyncAttachments)
                App.DB.updateAttachmentChangesInTable();

            for(int iIndex = 0; iIndex < m_iTypes.length; iIndex++)
            {
				if (m_iSync[iIndex] != 1 && m_iSync[iIndex] != 3)
				{
					Log.d("CloudSync", "Skipping conduit " + (char)m_iTypes[iIndex] + ", not enabled for sync");
					continue;
				}

                m_iCurrentType = m_iTypes[iIndex];
                switch(m_iTypes[iIndex])
                {
                    case 'D':
                        Log.d("CloudSync", "------- Sending Event Changes ---------");
                        updateDisplay(10, 0, 0);
                        break;

                    case 'A':
                        Log.d("CloudSync", "------- Sending Contact Changes -------");
                        updateDisplay(9, 0, 0);
                        break;

                    case 'Y':
                        Log.d("CloudSync", "------- Sending Category Changes -------");
                        updateDisplay(14, 0, 0);
                        break;

                    case 'H':
                        Log.d("CloudSync", "------- Sending History Changes -------");
                        updateDisplay(13, 0, 0);
                        break;

                    case 'M':
                        Log.d("CloudSync", "------- Sending Memo Changes ----------");
                        updateDisplay(12, 0, 0);
                        break;

                    case 'T':
                        Log.d("CloudSync", "------- Sending ToDo Changes ----------");
                        updateDisplay(11, 0, 0);
                        break;
                }

                int iCount = 0;
                jUpdates = new JSONArray();
                jDeletes = new JSONArray();

                // Get records
                jUpdateData = getNextRecord(m_iTypes[iIndex], true);
                while (jUpdateData != null)
                {
                	m_bDeviceChanged = true;

                    iCount++;

                    // Record to the local lists
                    jUpdates.put(jUpdateData);

                    // Have we been canceled by the user?
                    if (m_bCancel == true)
                    {
                        Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
                        // The record just added stays in jUpdates and is still sent below. This
                        // ends only this loop, so the delete loop still runs and adds one delete
                        // before it sees the flag.
                        break;
                    }

                    // If we have anything in the JSON packet, send it
                    if (jUpdates.length() >= 100)
                    {
                        if (!sendUpdates(m_sTables[iIndex], jUpdates, jDeletes))
                        {
                            // Stop processing
                            bSuccess = false;
                            break;
                        }

                        // Sync any attachments associated with the table we just synced
                        if (m_bSyncAttachments)
                            updateCloudAttachments(m_sTables[iIndex], jUpdates);

                        jUpdates = new JSONArray();
                   }


                    jUpdateData = getNextRecord(m_iTypes[iIndex], false);
                }

                // Done sending updates/inserts
                Log.d("CloudSync", "Finished processing " + iCount + " records");

                iCount = 0;
                if (bSuccess)
                {
                    jDeleteData = getNextDelete(m_iTypes[iIndex], true);
                    while (jDeleteData != null)
                    {
                    	m_bDeviceChanged = true;
                    	
                        // If we have anything in the JSON packet, send it
                        if (jUpdates.length() + jDeletes.length() >= 100)
                        {
                            sendUpdates(m_sTables[iIndex], jUpdates, jDeletes);

                            // Clear the lists
                            jDeletes = new JSONArray();
                            jUpdates = new JSONArray();
                       }

                        iCount++;

                        jDeletes.put(jDeleteData);

                        // Have we been canceled by the user?
                        if (m_bCancel == true)
                        {
                            Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
                            break;
                        }

                        jDeleteData = getNextDelete(m_iTypes[iIndex], false);
                    }

                    // Done deleting
                    Log.d("CloudSync", "Finished processing " + iCount + " deletes");
                }

                // Send any remaining to the cloud
                if (bSuccess && (jUpdates.length() > 0 || jDeletes.length() > 0))
                {
                    if (!sendUpdates(m_sTables[iIndex], jUpdates, jDeletes))
                        bSuccess = false;
                }

                // Sync any attachments associated with the table we just synced
                if (m_bSyncAttachments && bSuccess)
                    updateCloudAttachments(m_sTables[iIndex], jUpdates);

                // Lastly we always have to send pictures even if we don't have contact data to sync
                if (iIndex == 0 && m_listPictures.size() > 0)
                {
                    // Pictures go out after the contacts pass even when no contact record changed,
                    // but only if every send for that pass succeeded.
                    if (bSuccess)
                        sendPictures();
                }
            }

		}catch (Exception e) {
			Log.e("CloudSync", "processChangesFromHH()", e);
		}

		Log.d("CloudSync", "processChangesFromHH() END");

		return bSuccess;
	}

	private void processUpdateBatch(JSONArray jItems, int iStage, int iBatch)
	{
		int iItemCount = 0;
		JSONObject jRecord = null;

		try
		{
			while (iItemCount < jItems.length())
			{
				// Have we been canceled by the user?
				if (m_bCancel == true)
				{
					break;
				}

				// Per-record progress is shown only for a first batch under 100 records. Otherwise
				// each batch counts as a fifth of the stage, so from iBatch 5 on the percent
				// reaches or passes the next stage's start; for example, stage 2 with iBatch 6
				// gives 20 + 10 * 120 / 100 = 32.
				jRecord = jItems.getJSONObject(iItemCount);

				// Send a change to any GUI so they can update the status display
				if (iBatch == 0 && jItems.length() < 100)
					updateDisplay(iStage, iItemCount, jItems.length());
				else
					updateDisplay(iStage, iBatch, 5); // We don't know how many to expect so we just assume 5 and with each batch bump the counter a little to give the user some idea we're not hung

				// updateRecord always returns true, so the loop ends only on cancel or at the end
				// of the batch.
				if (updateRecord(jRecord, m_iCurrentType) == false)
					break;

				iItemCount++;
			}

		}catch (Exception e) {
			Log.e("CloudSync", "DejaLinkSync.ProcessUpdatePacket()", e);
		}

		Log.d("CloudSync", "processUpdateBatch() END");
	}

	/**
	 * Insert, update or delete the given record on the device
	 * @param jRecord The record from the cloud we want to set locally
	 * @param iSyncMode How to interpret the data, the record type
	 * 
	 * @return always true
	 */
	private boolean updateRecord(JSONObject jRecord, int iSyncMode)
	{
		// Id and Deleted are required; a missing one throws, is logged, and leaves that record
		// unapplied. An auto id of 0 means no local match. For a kept record, the update methods
		// receive that id and return the one used for attachments.
		long lAutoId = 0;

		try
		{
			String sId = jRecord.getString("Id");
			int iDeleted = jRecord.getInt("Deleted");
			lAutoId = getAutoIdFromPPPId(iSyncMode, sId);

			if (iDeleted == 0)
			{
				switch (iSyncMode)
				{
					case 'A':	// Contact
						lAutoId = updateContact(lAutoId, sId, jRecord);
						break;

					case 'D':	// Event
						lAutoId = updateEvent(lAutoId, sId, jRecord);
						break;

					case 'M':	// Memo
						lAutoId = updateMemo(lAutoId, sId, jRecord);
						break;


					case 'T':	// Task
						lAutoId = updateTask(lAutoId, sId, jRecord);
						break;


					case 'Y':	// Category
						lAutoId = updateCategory(lAutoId, sId, jRecord);
						break;

					case 'H':	// History
						lAutoId = updateHistory(lAutoId, sId, jRecord);
						break;
				}

                // Sync attachments only when the record's change set includes Files
                if (m_bSyncAttachments && isAttachmentsSupportedByType(iSyncMode) && jRecord.has("Files"))
                {
                    // A Files value of 1 fetches the record's attachments and any other value
                    // removes them; with no Files key, attachments stay as they are.
                    if (jsonGetInt(jRecord, "Files", 0) == 1)
                        updateDJOAttachments(lAutoId, sId, CL_Tables.clTypeToDJOType(iSyncMode));
                    else
                        deleteDJOAttachments(CL_Tables.clTypeToDJOType(iSyncMode), lAutoId);
                }
			}
			else
			{
				// We have the remote instructing us to delete a record from the device, so we now
				// see if we can find the respective record and delete it
				if (lAutoId != 0) // Did we find a matching record?
				{
					Log.d("CloudSync", "updateRecord() delete(" + lAutoId + ", " + sId + ")");
					switch (iSyncMode)
					{
						case 'A':	// Contact

							// With Android contact sync active the Android copy is deleted;
							// otherwise a deleted entry is created for the local contact.
							if (m_bSyncToAndroidContact == true && m_cContactsSync != null)
								m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(lAutoId));
							else
								App.DB.createDeletedEntry(ClxContacts.CONTENT_URI, lAutoId);

							// Remove the contact itself
							App.DB.deleteContact(lAutoId);

							// Remember we synced this item
							m_mapSyncedAutoidA.put(lAutoId, true);
							break;

						case 'D':	// Event

							// The linked contact ids are read before the row is deleted, since the
							// row is gone afterwards.
							Cursor c = App.DB.getEvent(lAutoId);
							if (c != null)
							{
								if (c.moveToFirst())
								{
									addChangedLinkedContactIds(c.getString(22));
								}
								c.close();
							}

							// If calendar sync is enabled, delete the Android calendar record
							if (m_bSyncToAndroidCalendar == true && m_cCalendarSync != null)
							{
								m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(lAutoId));
							}
							else
								App.DB.createDeletedEntry(Events.CONTENT_URI, lAutoId);

							// Remove the event itself
							App.DB.deleteEvent(lAutoId);

							// Also try to remove the alarm from the alarm database
							if (App.AlarmDB != null)
								App.AlarmDB.deleteEventAlarm(lAutoId);

							// Remember we synced this item
							m_mapSyncedAutoidD.put(lAutoId, true);
							break;

						case 'H':	// History

							Cursor c2 = History.getRecord(lAutoId);
							if (c2 != null)
							{
								if (c2.moveToFirst())
								{
									addChangedLinkedContactIds(c2.getString(12));
								}
								c2.close();
							}

							// Remove the history record itself
							History.delete(lAutoId);

							// Remember we synced this item
							m_mapSyncedAutoidH.put(lAutoId, true);
							break;
							
						case 'M':	// Memo

							Cursor c3 = App.DB.getMemo(lAutoId);
							if (c3 != null)
							{
								if (c3.moveToFirst())
								{
									addChangedLinkedContactIds(c3.getString(10)); 
								}
								c3.close();
							}
							
							// Remove the memo
							App.DB.deleteMemo(lAutoId);
							
							// Remember we synced this item
							m_mapSyncedAutoidM.put(lAutoId, true);
							break;
							
						case 'T':	// Task

							// Tasks always get a deleted entry; the history, memo and category
							// cases create none.
							Cursor c4 = App.DB.getTask(lAutoId);
							if (c4 != null)
							{
								if (c4.moveToFirst())
								{
									addChangedLinkedContactIds(c4.getString(15));
								}
								c4.close();
							}

							// Create the new deleted entry
							App.DB.createDeletedEntry(Tasks.CONTENT_URI, lAutoId);

							// Remove the task itself
							App.DB.deleteTask(lAutoId);

							// Also try to remove the alarm from the alarm database
							if (App.AlarmDB != null)
								App.AlarmDB.deleteTaskAlarm(lAutoId);

							// Remember we synced this item
							m_mapSyncedAutoidT.put(lAutoId, true);
							break;

						case 'Y':	// Category

							// Remove the category itself
							App.DB.deleteCategory(lAutoId);

							// Remember we synced this item
							m_mapSyncedAutoidY.put(lAutoId, true);
							break;

					}
				}
				else
					Log.d("CloudSync", "updateRecord() skipping delete since no auto id matches " + sId);
			}

		}catch (Exception e) {
			Log.e("CloudSync", "updateRecord()", e);
		}

		return true;
	}

}
