package com.zaldanix.clusbsync;

import android.database.Cursor;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import java.util.Enumeration;
import java.util.Hashtable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync state for six record types, each chosen by a mode letter: 'A' contacts, 'D' events, 'T'
 * tasks, 'M' memos, 'H' history, 'Y' categories. Each type has its own synced set, a pair of ID
 * maps and the cursors that are walked across calls.
 */
public class CloudSync {
	/**
	 * Static, so all instances share it. The index order is 0 'A', 1 'D', 2 'T', 3 'M', 4 'H', 5
	 * 'Y', and getNextDelete relies on it. A value of 0 means no filter, so every record is read.
	 */
	private static long m_lastSyncTime[] = {0, 0, 0, 0, 0, 0};
	
	/**
	 * Only the keys are checked, with containsKey. An AutoID in this set is skipped by both the
	 * getNext* and getNextDelete scans.
	 */
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;
	/**
	 * When true, the modifiedHH filter is ignored so every record is read. getNextRecord then also
	 * forces "Deleted" to 0 on each record it returns.
	 */
	private boolean m_bRereadHH = false;
	
	// WirelessID to AutoID maps
	private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidY = null;
	
	// AutoID to WirelessID maps
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseA = null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseD = null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseT = null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseM = null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseH = null;
	private Hashtable<Long, String> m_mapWirelessToAutoidReverseY = null;
	
	// Cursor management
	private Cursor m_cursorRecordsA = null;
	private Cursor m_cursorRecordsD = null;
	private Cursor m_cursorRecordsT = null;
	private Cursor m_cursorRecordsM = null;
	
	private Cursor m_cursorDeletedA = null;
	private Cursor m_cursorDeletedD = null;
	private Cursor m_cursorDeletedT = null;
	private Cursor m_cursorDeletedM = null;
	private Cursor m_cursorDeletedH = null;
	private Cursor m_cursorDeletedY = null;

	/** Builds the WirelessID to AutoID map for the specified SyncMode.
	 * 
	 * @param nMode is the record type letter: 'A' contacts, 'D' events, 'T' tasks, 'M' memos, 'H' history, 'Y' categories.
	 */
	private Hashtable<String, Long> buildWirelessIdMap(int nMode) {
		Hashtable<String, Long> map = new Hashtable<String, Long>();
		String sId = null;
		long   nId = 0;
		Cursor cursor = null;
		boolean bMoreEntries = false;
		
		// An unknown mode letter, or a null App.DB, yields an empty map rather than null.
		Log.d("CloudSync", "buildWirelessIdMap(" + (char) nMode + ")");
		
		if(App.DB != null) {
			switch(nMode) {
			case 'Y':
				String[] sFieldsCategory = {"_id", "wirelessID"};
				// Column 0 must be the AutoID and column 1 the wireless ID, as read below. The
				// same holds for the category cursor.
				cursor = App.DB.getCategoryCursor();
				break;
			case 'D':
				String[] sFieldsEvents = {"_id", "wirelessID"};
				cursor = App.DB.getEvents(sFieldsEvents, null, null, null);
				break;
			case 'T':
				String[] sFieldsTasks = {"_id", "wirelessID"};
				cursor = App.DB.getTasks(sFieldsTasks, null, null, null);
				break;
			case 'M':
				String[] sFieldsMemos = {"_id", "wirelessID"};
				cursor = App.DB.getMemos(sFieldsMemos, null, null, null);
				break;
			case 'A':
				String[] sFieldsContacts = {"_id", "wirelessID"};
				cursor = App.DB.getContacts(sFieldsContacts, null, null);
				break;
			case 'H':
				String[] sFieldsHistory = {"_id", "wirelessID"};
				cursor = History.getHistory(sFieldsHistory, null, null, null);
				break;
			}
			
			if(cursor != null) {
		        bMoreEntries = cursor.moveToFirst();
		        while(bMoreEntries) {
		        	nId = cursor.getLong(0);
		        	sId = cursor.getString(1);
		        	// Rows with AutoID 0 or a null or empty wireless ID are left out. If two rows
		        	// share a wireless ID, the later row wins.
		        	if(nId != 0 && sId != null && sId.length() > 0) map.put(sId, nId);
		        	
		        	bMoreEntries = cursor.moveToNext();
		        }
		        cursor.close();
			}
		}
		
		return(map);
	}
	
	/** This method adds the specified IDs to the specified map.
	 * 
	 * @param nMode identifies the SyncMode to add to the list for.
	 * @param nAutoID is the autoID to add.
	 * @param sWireless the wireless ID to add.
	 */
	private void addToIdMap(int nMode, long nAutoID, String sWireless) {
		// AutoID 0 is never mapped, matching buildWirelessIdMap. An empty wireless ID is still
		// accepted here.
		if(nAutoID == 0) {
			Log.d("CloudSync", "addToIdMap() failed, invalid id");
			return;
		}

		if(sWireless == null) {
			Log.d("CloudSync", "addToIdMap() failed, invalid wireless id");
			return;
		}
		
		switch(nMode) {
		case 'Y':
			// Each map is updated only if it exists, so one direction can be filled while the
			// other is still null.
			if(m_mapWirelessToAutoidY != null) m_mapWirelessToAutoidY.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseY != null) m_mapWirelessToAutoidReverseY.put(nAutoID, sWireless);
			break;
		case 'D':
			if(m_mapWirelessToAutoidD != null) m_mapWirelessToAutoidD.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseD != null) m_mapWirelessToAutoidReverseD.put(nAutoID, sWireless);
			break;
		case 'T':
			if(m_mapWirelessToAutoidT != null) m_mapWirelessToAutoidT.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseT != null) m_mapWirelessToAutoidReverseT.put(nAutoID, sWireless);
			break;
		case 'M':
			if(m_mapWirelessToAutoidM != null) m_mapWirelessToAutoidM.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseM != null) m_mapWirelessToAutoidReverseM.put(nAutoID, sWireless);
			break;
		case 'A':
			if(m_mapWirelessToAutoidA != null) m_mapWirelessToAutoidA.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseA != null) m_mapWirelessToAutoidReverseA.put(nAutoID, sWireless);
			break;
		case 'H':
			if(m_mapWirelessToAutoidH != null) m_mapWirelessToAutoidH.put(sWireless, nAutoID);
			if(m_mapWirelessToAutoidReverseH != null) m_mapWirelessToAutoidReverseH.put(nAutoID, sWireless);
			break;
		}
	}
	
	/** This method replace the wireless ID with a new one for the AUTO ID.
	 * 
	 * @param nMode identifies the SyncMode to add to the list for.
	 * @param nAutoID is the autoID to add.
	 * @param sWirelessNew the Wireless ID.
	 * @param sWirelessOld the old Wireless ID to replace
	 */
	private void changeIdMap(int nMode, long nAutoID, String sWirelessNew, String sWirelessOld) {
		// Neither wireless ID may be null, since Hashtable throws on null keys and values. The old
		// key is removed first so it no longer resolves to this AutoID.
		switch(nMode) {
		case 'Y':
			if(m_mapWirelessToAutoidY != null) {
				m_mapWirelessToAutoidY.remove(sWirelessOld);
				m_mapWirelessToAutoidY.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseY != null) {
				m_mapWirelessToAutoidReverseY.remove(nAutoID);
				m_mapWirelessToAutoidReverseY.put(nAutoID, sWirelessNew);				
			}
			break;
			
		case 'D':
			if(m_mapWirelessToAutoidD != null) {
				m_mapWirelessToAutoidD.remove(sWirelessOld);
				m_mapWirelessToAutoidD.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseD != null) {
				m_mapWirelessToAutoidReverseD.remove(nAutoID);
				m_mapWirelessToAutoidReverseD.put(nAutoID, sWirelessNew);				
			}
			break;
			
		case 'T':
			if(m_mapWirelessToAutoidT != null) {
				m_mapWirelessToAutoidT.remove(sWirelessOld);
				m_mapWirelessToAutoidT.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseT != null) {
				m_mapWirelessToAutoidReverseT.remove(nAutoID);
				m_mapWirelessToAutoidReverseT.put(nAutoID, sWirelessNew);				
			}
			break;
			
		case 'M':
			if(m_mapWirelessToAutoidM != null) {
				m_mapWirelessToAutoidM.remove(sWirelessOld);
				m_mapWirelessToAutoidM.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseM != null) {
				m_mapWirelessToAutoidReverseM.remove(nAutoID);
				m_mapWirelessToAutoidReverseM.put(nAutoID, sWirelessNew);				
			}
			break;
			
		case 'A':
			if(m_mapWirelessToAutoidA != null) {
				m_mapWirelessToAutoidA.remove(sWirelessOld);
				m_mapWirelessToAutoidA.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseA != null) {
				m_mapWirelessToAutoidReverseA.remove(nAutoID);
				m_mapWirelessToAutoidReverseA.put(nAutoID, sWirelessNew);				
			}
			break;
			
		case 'H':
			if(m_mapWirelessToAutoidH != null) {
				m_mapWirelessToAutoidH.remove(sWirelessOld);
				m_mapWirelessToAutoidH.put(sWirelessNew, nAutoID);
			}
			
			if(m_mapWirelessToAutoidReverseH != null) {
				m_mapWirelessToAutoidReverseH.remove(nAutoID);
				m_mapWirelessToAutoidReverseH.put(nAutoID, sWirelessNew);				
			}
			break;
		}
	}
	
	/**
	 * Returns null for a null input. If two wireless IDs map to the same AutoID, only one
	 * survives, and which one depends on the enumeration order.
	 */
	private Hashtable<Long, String> buildWirelessIdMapReverse(Hashtable<String, Long> map) {
		Enumeration<String>	keysEnum = null;
		String				sWirelessID = null;
		Hashtable<Long, String> newMap = null;
		
		if(map == null) return(null);

		Log.d("CloudSync", "buildWirelessIdMapReverse()");
		newMap = new Hashtable<Long, String>();
		
		keysEnum = map.keys();
		while (keysEnum.hasMoreElements()) {
			sWirelessID = keysEnum.nextElement();
			newMap.put(map.get(sWirelessID), sWirelessID);
		}

		return(newMap);
	}
	
	/** This method returns the next record for the specified SyncMode that hasn't been synced.
	 * 
	 * @param nMode is the SyncMode to return the record for.
	 * @param bResetIndex true to search from the beginning or false to get the next.
	 * @return the next item for syncing or null if there are none
	 */
	private JSONObject getNextRecord(int nMode, boolean bResetIndex) {
		JSONObject nextDate = null;
		
		try {
			switch(nMode) {
			case 'A':
				nextDate = getNextContact(bResetIndex);
				break;
				
			case 'D':
				nextDate = getNextEvent(bResetIndex);
				break;
				
			case 'T':
				nextDate = getNextTask(bResetIndex);
				break;
				
			case 'M':
				nextDate = getNextMemo(bResetIndex);
				break;
				
			case 'Y':
				nextDate = getNextCategory(bResetIndex);
				break;
				
			case 'H':
				nextDate = getNextHistory(bResetIndex);
				break;
			}
			
			// Mark everything as not deleted if rereading
			if((nextDate != null) && (m_bRereadHH == true)) nextDate.put("Deleted", 0);
		}
		catch(Exception e) {
			Log.e("CloudSync", "getNextRecord()", e);
		}
		return(nextDate);
	}
	
	/** This method returns the next deleted record for the specified SyncMode that hasn't been synced.
	 * 
	 * @param nMode is the SyncMode to return the deleted items for.
	 * @param bResetIndex true to search from the beginning or false to get the next.
	 * @return the next deleted item for syncing or null if there are none (note this means the entire sync set is cleared)
	 */
	private JSONObject getNextDelete(int nMode, boolean bResetIndex) {
		boolean bMoreEntries = false;
		Cursor	cursor = null;
		long    nAutoId = 0;
		Hashtable<Long, Boolean> m_mapSyncedAutoid = null;
		JSONObject nextDelete = null;
		String sId = null;
		
		if(bResetIndex) {
			switch(nMode) {
			case 'Y':
				// Each type code passed to getDeleted must match the one given to clearDeleted
				// below, for example 'A' uses 1 in both places.
				m_cursorDeletedY = App.DB.getDeleted(8, m_lastSyncTime[5], true);
				break;
			case 'D':
				m_cursorDeletedD = App.DB.getDeleted(2, m_lastSyncTime[1], true);
				break;
			case 'T':
				m_cursorDeletedT = App.DB.getDeleted(3, m_lastSyncTime[2], true);
				break;
			case 'M':
				m_cursorDeletedM = App.DB.getDeleted(4, m_lastSyncTime[3], true);
				break;
			case 'A':
				m_cursorDeletedA = App.DB.getDeleted(1, m_lastSyncTime[0], true);
				break;
			case 'H':
				m_cursorDeletedH = App.DB.getDeleted(7, m_lastSyncTime[4], true);
				break;
			}
		}
		
		switch(nMode) {
		case 'A':
			cursor = m_cursorDeletedA;
			m_mapSyncedAutoid = m_mapSyncedAutoidA;
			break;
		case 'D':
			cursor = m_cursorDeletedD;
			m_mapSyncedAutoid = m_mapSyncedAutoidD;
			break;
		case 'T':
			cursor = m_cursorDeletedT;
			m_mapSyncedAutoid = m_mapSyncedAutoidT;
			break;
		case 'M':
			cursor = m_cursorDeletedM;
			m_mapSyncedAutoid = m_mapSyncedAutoidM;
			break;
		case 'Y':
			cursor = m_cursorDeletedY;
			m_mapSyncedAutoid = m_mapSyncedAutoidY;
			break;
		case 'H':
			cursor = m_cursorDeletedH;
			m_mapSyncedAutoid = m_mapSyncedAutoidH;
			break;
		}
		
		// Without a reset, the cursor must have been opened by an earlier reset call for this mode
		// and not yet exhausted. moveToNext steps past the row returned last time.
		if(bResetIndex) bMoreEntries = cursor.moveToFirst();
		else bMoreEntries = cursor.moveToNext();
		
		// Loop till we find a non-synced item or banks out
		while(bMoreEntries) {
			// Column 3 holds the AutoID of the deleted record
			nAutoId = cursor.getLong(3);
			if(m_mapSyncedAutoid.containsKey(nAutoId) == true) {
				bMoreEntries = cursor.moveToNext();
			}
			else break;
		}
		
		if(bMoreEntries) {
			try {
				nextDelete = new JSONObject();
				
				// Column 6 holds the wireless ID of the deleted record
				sId = cursor.getString(6);
				nextDelete.put("Id", sId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			// Reaching the end closes the cursor and clears every deleted entry for this type. The
			// next call must therefore pass bResetIndex true.
			cursor.close();
			
			// Empty the deleted list since we returned everything
			switch(nMode) {
			case 'A':
				m_cursorDeletedA = null;
				App.DB.clearDeleted(1, true); 
				break;
			case 'D':
				m_cursorDeletedD = null;
				App.DB.clearDeleted(2, true); 
				break;
			case 'T':
				m_cursorDeletedT = null;
				App.DB.clearDeleted(3, true); 
				break;
			case 'M':
				m_cursorDeletedM = null;
				App.DB.clearDeleted(4, true); 
				break;
			case 'Y':
				m_cursorDeletedY = null;
				App.DB.clearDeleted(8, true); 
				break;
			case 'H':
				m_cursorDeletedH = null;
				App.DB.clearDeleted(7, true); 
				break;
			}
		}
		
		return(nextDelete);
	}

	private JSONObject getNextContact(boolean bResetIndex) {
		JSONObject nextDate = null;
		boolean bMoreEntries = false;
		long nAutoId = 0;
		String sWhere = null;
		String[] sWhereArgs = null;
		
		if(bResetIndex) {
			// The modifiedHH filter applies only after a recorded sync and when not rereading.
			// Rows are sorted by modifiedHH, so a later reset only reaches changes newer than the
			// stored time.
			if(CloudSync.m_lastSyncTime[0] > 0 && m_bRereadHH == false) {
				sWhere = "modifiedHH>?";
				sWhereArgs = new String[] {Long.toString(CloudSync.m_lastSyncTime[0])};
			}
			
			m_cursorRecordsA = App.DB.getContacts(ClxContacts.CONTACT_FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", null);
			bMoreEntries = m_cursorRecordsA.moveToFirst();
		}
		else {
			bMoreEntries = m_cursorRecordsA.moveToNext();
		}
		
		// The position is reported before already-synced rows are skipped, so progress can lag
		// behind the row that is returned.
		if(m_cursorRecordsA != null) updateDisplay(9, m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());

		// Loop till we find a non-synced item or banks out
		while(bMoreEntries) {
			nAutoId = m_cursorRecordsA.getLong(0);
			if(m_mapSyncedAutoidA.containsKey(nAutoId) == false) {
				break;
			}
			else bMoreEntries = m_cursorRecordsA.moveToNext();
		}
		
		// A null return means the cursor ran out. The cursor is left open, and a later call
		// without a reset would step past its end.
		if(bMoreEntries) {
			nextDate = getContact(m_cursorRecordsA);
		}
		return(nextDate);
	}
	
	private JSONObject getNextEvent(boolean bResetIndex) {
		JSONObject nextDate = null;
		boolean bMoreEntries = false;
		long nAutoId = 0;
		String sWhere = null;
		String[] sWhereArgs = null;
		
		if(bResetIndex) {
			// Same filter rule as contacts, using index 1 for events.
			if(CloudSync.m_lastSyncTime[1] > 0 && m_bRereadHH == false) {
				sWhere = "modifiedHH>?";
				sWhereArgs = new String[] {Long.toString(CloudSync.m_lastSyncTime[1])};
			}
			m_cursorRecordsD = App.DB.getEvents(Events.EVENTS_FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", null);
			bMoreEntries = m_cursorRecordsD.moveToFirst();
		}
		else {
			bMoreEntries = m_cursorRecordsD.moveToNext();
		}
		
		if(m_cursorRecordsD != null) updateDisplay(10, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());

		// Loop till we find a non-synced item or banks out
		while(bMoreEntries) {
			nAutoId = m_cursorRecordsD.getLong(0);
			if(m_mapSyncedAutoidD.containsKey(nAutoId) == false) {
				break;
			}
			else bMoreEntries = m_cursorRecordsD.moveToNext();
		}
		
		if(bMoreEntries) {
			nextDate = getEvent(m_cursorRecordsD);
		}
		return(nextDate);
	}
	
	private JSONObject getNextTask(boolean bResetIndex) {
		JSONObject nextDate = null;
		boolean bMoreEntries = false;
		long nAutoId = 0;
		String sWhere = null;
		String[] sWhereArgs = null;
		
		if(bResetIndex) {
			// Same filter rule as contacts, using index 2 for tasks.
			if(CloudSync.m_lastSyncTime[2] > 0 && m_bRereadHH == false) {
				sWhere = "modifiedHH>?";
				sWhereArgs = new String[] {Long.toString(CloudSync.m_lastSyncTime[2])};
			}

			m_cursorRecordsT = App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", (String) null);
			bMoreEntries = m_cursorRecordsT.moveToFirst();
		}
		else {
			bMoreEntries = m_cursorRecordsT.moveToNext();
		}
		
		if(m_cursorRecordsT != null) updateDisplay(11, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());

		// Loop till we find a non-synced item or banks out
		while(bMoreEntries) {
			nAutoId = m_cursorRecordsT.getLong(0);
			if(m_mapSyncedAutoidT.containsKey(nAutoId) == false) {
				break;
			}
			else bMoreEntries = m_cursorRecordsT.moveToNext();
		}
		
		if(bMoreEntries) {
			nextDate = getTask(m_cursorRecordsT);
		}
		return(nextDate);
	}
	
	private JSONObject getNextMemo(boolean bResetIndex) {
		JSONObject nextDate = null;
		boolean bMoreEntries = false;
		long nAutoId = 0;
		String sWhere = null;
		String[] sWhereArgs = null;
		
		if(bResetIndex) {
			// Same filter rule as contacts, using index 3 for memos.
			if(CloudSync.m_lastSyncTime[3] > 0 && m_bRereadHH == false) {
				sWhere = "modifiedHH>?";
				sWhereArgs = new String[] {Long.toString(CloudSync.m_lastSyncTime[3])};
			}
			
			m_cursorRecordsM = App.DB.getMemos(Memos.MEMOS_FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", null);
			bMoreEntries = m_cursorRecordsM.moveToFirst();
		}
		else {
			bMoreEntries = m_cursorRecordsM.moveToNext();
		}
		
		if(m_cursorRecordsM != null) updateDisplay(12, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());

		// Loop till we find a non-synced item or banks out
		while(bMoreEntries) {
			nAutoId = m_cursorRecordsM.getLong(0);
			if(m_mapSyncedAutoidM.containsKey(nAutoId) == false) {
				break;
			}
			else bMoreEntries = m_cursorRecordsM.moveToNext();
		}
		
		if(bMoreEntries) {
			nextDate = getMemo(m_cursorRecordsM);
		}
		return(nextDate);
	}
	
}
