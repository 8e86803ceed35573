package com.zaldanix.clusbsync.sync;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.Hashtable;
import org.json.JSONException;
import org.json.JSONObject;

public class USBPacketSync
{
	/**
	 * Per-type last sync times. The array is static, so every instance shares it. Slots used here:
	 * 0 contacts, 1 events, 2 tasks, 3 memos, 4 histories, 5 'Y' deletions, 6 expenses, 7 deals.
	 * The array must hold at least 8 entries before any read. A value of 0 or less means no
	 * incremental filter, so every record is read.
	 */
	private static long [] m_lastSyncTime;
    /**
     * When true, reads ignore the last sync time and return every record, and each returned record
     * gets "Deleted" set to 0.
     */
    private boolean m_bRereadHH = false;

    /**
     * Progress stages. In this file only the Read values for stored types are passed to
     * updateDisplay.
     */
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
        End,
    }

    private Cursor m_cursorRecordsA = null, m_cursorRecordsD = null, m_cursorRecordsM = null, m_cursorRecordsT = null, m_cursorRecordsH = null, m_cursorRecordsX = null, m_cursorRecordsO = null;
    private Cursor m_cursorDeletedA = null, m_cursorDeletedD = null, m_cursorDeletedM = null, m_cursorDeletedT = null, m_cursorDeletedH = null, m_cursorDeletedY = null, m_cursorDeletedX = null, m_cursorDeletedO = null;
    /**
     * Autoids already synced, one map per type. Records and deletions whose autoid is a key here
     * are skipped. Each map must exist before the matching read starts, because containsKey is
     * called without a null check.
     */
    private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null, m_mapSyncedAutoidD = null, m_mapSyncedAutoidT = null, m_mapSyncedAutoidM = null, m_mapSyncedAutoidH = null, m_mapSyncedAutoidY = null, m_mapSyncedAutoidX = null, m_mapSyncedAutoidO = null;

    /**
     * Returns the next record for the type letter, or null in three cases: the cursor is
     * exhausted, the letter has no reader here ('Y' has none), or an exception occurs. Exceptions
     * are only logged, so a caller sees a failure as the end of data. Pass bInitialize true on the
     * first call to run a fresh query.
     */
    private JSONObject getNextRecord(int iType, boolean bInitialize)
    {
        JSONObject jsonObject = null;

        try
        {
            switch(iType)
            {
            case 'A':
                jsonObject = getNextContact(bInitialize);
                break;
            case 'D':
                jsonObject = getNextEvent(bInitialize);
                break;
            case 'T':
                jsonObject = getNextTask(bInitialize);
                break;
            case 'M':
                jsonObject = getNextMemo(bInitialize);
                break;
            case 'H':
                jsonObject = getNextHistory(bInitialize);
                break;
            case 'X':
                jsonObject = getNextExpense(bInitialize);
                break;
            case 'O':
                jsonObject = getNextDeal(bInitialize);
                break;
            }

            // If we have a record now honor how m_bRereadHH should alter the results
            if (jsonObject != null)
            {
            	// This runs after the type reader, so reread records always go out with "Deleted"
            	// 0, whatever their stored state.
            	if (m_bRereadHH)
            		jsonObject.put("Deleted", 0);
            }
        }
        catch (Exception e)
        {
            Log.e("USBPacketSync", "getNextRecord()", e);
        }

        return jsonObject;
    }

    /**
     * Returns the next deletion as a JSON object holding only "Id", or null when none remain.
     * Unlike getNextRecord, this method does not catch database exceptions. iType must be one of
     * A, D, T, M, H, Y, X, O; any other letter leaves the cursor null.
     */
    private JSONObject getNextDelete(int iType, boolean bInitialize)
    {
        JSONObject jsonObject = null;
        boolean bResult = false;

        // Every time they initialize we need to enumerate the records from the DB
        if (bInitialize)
        {
            switch(iType)
            {
            case 'A':
                // The second argument is the m_lastSyncTime slot for this letter. Slot order does
                // not follow the first argument: 'X' uses slot 6 and 'H' uses slot 4.
                m_cursorDeletedA = App.DB.getDeleted(1, m_lastSyncTime[0], true);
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
            case 'H':
                m_cursorDeletedH = App.DB.getDeleted(7, m_lastSyncTime[4], true);
                break;
            case 'Y':
                m_cursorDeletedY = App.DB.getDeleted(8, m_lastSyncTime[5], true);
                break;
            case 'X':
                m_cursorDeletedX = App.DB.getDeleted(6, m_lastSyncTime[6], true);
                break;
            case 'O':
                m_cursorDeletedO = App.DB.getDeleted(9, m_lastSyncTime[7], true);
                break;
            }
        }

        // Pick the cursor and the map of synced autoids for this type
        Cursor cursor = null;
        Hashtable<Long, Boolean> mapSynced = null;
        switch(iType)
        {
        case 'A':
            cursor = m_cursorDeletedA;
            mapSynced = m_mapSyncedAutoidA;
            break;
        case 'D':
            cursor = m_cursorDeletedD;
            mapSynced = m_mapSyncedAutoidD;
            break;
        case 'T':
            cursor = m_cursorDeletedT;
            mapSynced = m_mapSyncedAutoidT;
            break;
        case 'M':
            cursor = m_cursorDeletedM;
            mapSynced = m_mapSyncedAutoidM;
            break;
        case 'H':
            cursor = m_cursorDeletedH;
            mapSynced = m_mapSyncedAutoidH;
            break;
        case 'Y':
            cursor = m_cursorDeletedY;
            mapSynced = m_mapSyncedAutoidY;
            break;
        case 'X':
            cursor = m_cursorDeletedX;
            mapSynced = m_mapSyncedAutoidX;
            break;
        case 'O':
            cursor = m_cursorDeletedO;
            mapSynced = m_mapSyncedAutoidO;
            break;
        }

        // Advance past autoid records we have
        if (bInitialize)
            bResult = cursor.moveToFirst();
        else
            bResult = cursor.moveToNext();

        // Column 3 holds the autoid checked against the synced map. Column 6 is the value sent as
        // "Id".
        while (bResult && mapSynced.containsKey(cursor.getLong(3)))
            bResult = cursor.moveToNext();

        // If we have data fill it in and return it, or clean up and set NULLs when there is no data
        if (bResult)
        {
            try
            {
                jsonObject = new JSONObject();
                jsonObject.put("Id", cursor.getString(6));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // At the end of the data the cursor is closed, the field set to null and the stored
            // deletions for the type cleared. After a null return the next call must initialize
            // again, or moveToNext runs on a null cursor.
            cursor.close();
            switch(iType)
            {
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
            case 'H':
                m_cursorDeletedH = null;
                App.DB.clearDeleted(7, true);
                break;
            case 'Y':
                m_cursorDeletedY = null;
                App.DB.clearDeleted(8, true);
                break;
            case 'X':
                m_cursorDeletedX = null;
                App.DB.clearDeleted(6, true);
                break;
            case 'O':
                m_cursorDeletedO = null;
                App.DB.clearDeleted(9, true);
                break;
            }
        }


        return jsonObject;
    }

    /**
     * Every getNextX method below follows the same pattern. The first call queries records ordered
     * by modifiedHH ascending, and later calls advance one row. Synced autoids are skipped, and
     * the row reached is converted to JSON.
     */
    private JSONObject getNextContact(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            // The filter is strict. With a last sync time of 1000, a record with modifiedHH 1000
            // is not read again, while one with 1001 is.
            if ( (m_lastSyncTime[0] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[0]) };
            }
            m_cursorRecordsA = App.DB.getContacts(ClxContacts.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsA.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsA.moveToNext();
        }
        // Progress is reported at the row reached before synced autoids are skipped. The position
        // shown can therefore be behind the row actually returned.
        if (m_cursorRecordsA != null)
            updateDisplay(SyncStage.ReadContacts, m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            // Column 0 is the autoid. The loop stops at the first autoid not yet in the synced
            // map.
            lAutoid = m_cursorRecordsA.getLong(0);
            if (!m_mapSyncedAutoidA.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsA.moveToNext();
        }

        if (bResult)
            jsonObject = getContact(m_cursorRecordsA);

        return jsonObject;
    }

    private JSONObject getNextEvent(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[1] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[1]) };
            }
            m_cursorRecordsD = App.DB.getEvents(Events.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsD.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsD.moveToNext();
        }
        if (m_cursorRecordsD != null)
            updateDisplay(SyncStage.ReadEvents, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsD.getLong(0);
            if (!m_mapSyncedAutoidD.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsD.moveToNext();
        }

        if (bResult)
            jsonObject = getEvent(m_cursorRecordsD);

        return jsonObject;
    }

    private JSONObject getNextTask(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[2] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[2]) };
            }
            m_cursorRecordsT = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", (String)null);
            bResult = m_cursorRecordsT.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsT.moveToNext();
        }
        if (m_cursorRecordsT != null)
            updateDisplay(SyncStage.ReadTasks, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsT.getLong(0);
            if (!m_mapSyncedAutoidT.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsT.moveToNext();
        }

        if (bResult)
            jsonObject = getTask(m_cursorRecordsT);

        return jsonObject;
    }

    private JSONObject getNextMemo(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[3] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[3]) };
            }
            m_cursorRecordsM = App.DB.getMemos(Memos.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsM.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsM.moveToNext();
        }
        if (m_cursorRecordsM != null)
            updateDisplay(SyncStage.ReadMemos, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsM.getLong(0);
            if (!m_mapSyncedAutoidM.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsM.moveToNext();
        }

        if (bResult)
            jsonObject = getMemo(m_cursorRecordsM);

        return jsonObject;
    }

    private JSONObject getNextHistory(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[4] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[4]) };
            }
            m_cursorRecordsH = History.getHistory(History.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsH.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsH.moveToNext();
        }
        if (m_cursorRecordsH != null)
            updateDisplay(SyncStage.ReadHistories, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsH.getLong(0);
            if (!m_mapSyncedAutoidH.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsH.moveToNext();
        }

        if (bResult)
            jsonObject = getHistory(m_cursorRecordsH);

        return jsonObject;
    }

    private JSONObject getNextExpense(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            // Expenses read slot 6, not 5; slot 5 belongs to 'Y' deletions.
            if ( (m_lastSyncTime[6] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[6]) };
            }
            m_cursorRecordsX = App.DB.getExpenses(Expenses.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsX.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsX.moveToNext();
        }
        if (m_cursorRecordsX != null)
            updateDisplay(SyncStage.ReadExpenses, m_cursorRecordsX.getPosition(), m_cursorRecordsX.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsX.getLong(0);
            if (!m_mapSyncedAutoidX.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsX.moveToNext();
        }

        if (bResult)
            jsonObject = getExpense(m_cursorRecordsX);

        return jsonObject;
    }

    private JSONObject getNextDeal(boolean bInitialize)
    {
        JSONObject jsonObject = null;
        long lAutoid = 0;
        boolean bResult = false;

        if (bInitialize)
        {
            String strSelection = null;
            String[] strSelectionArgs = null;
            if ( (m_lastSyncTime[7] > 0) && !m_bRereadHH)
            {
                strSelection = "modifiedHH>?";
                strSelectionArgs = new String[] {Long.toString(m_lastSyncTime[7]) };
            }
            m_cursorRecordsO = App.DB.getDeals(Deals.Fields.FIELDS_ALL, strSelection, strSelectionArgs, "modifiedHH", null);
            bResult = m_cursorRecordsO.moveToFirst();
        }
        else
        {
            bResult = m_cursorRecordsO.moveToNext();
        }
        if (m_cursorRecordsO != null)
            updateDisplay(SyncStage.ReadOpportunities, m_cursorRecordsO.getPosition(), m_cursorRecordsO.getCount());

        // Advance past autoid records we have
        while (bResult)
        {
            lAutoid = m_cursorRecordsO.getLong(0);
            if (!m_mapSyncedAutoidO.containsKey(lAutoid))
                break;
            bResult = m_cursorRecordsO.moveToNext();
        }

        if (bResult)
            jsonObject = getDeal(m_cursorRecordsO);

        return jsonObject;
    }
}
