package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;

    public static class OpportunityFields
    {
        public int    Probability              = 0;
        public double ProductTotal             = 0;
        public String ProductTotalString       = null;
        public String Process                  = null;
        public String Stage                    = null;
        public long   EstimatedCloseDate       = 0;
        public String EstimatedCloseDateString = null;
        public String Note                     = null;
        
        /**
         * Create a note based on the fields
         */
        public String getFullNote()
        {
            // Uses the same labels parseOpporuntiyFields looks for. The free-text note follows
            // after a blank line, and only when it is non-empty.
            StringBuffer newNote = new StringBuffer();
            
            newNote.append("Probability: " + this.Probability);
            newNote.append("\nTotal: " + this.ProductTotalString);
            newNote.append("\nProcess: " + this.Process);
            newNote.append("\nStage: " + this.Stage);
            newNote.append("\nEst. Close Date: " + this.EstimatedCloseDateString);
            
            if(this.Note != null && this.Note.length() > 0)
            {
                newNote.append("\n\n");
                newNote.append(this.Note);
            }
            
            return newNote.toString();
        }
    }

    private Hashtable<String, Boolean> m_hashTables = null;

    /**
     * Rebuilds three next-action slots on the contact: A from the first line of the contact's
     * note, D from the next event, and T from the next task. Each slot's time holds a real time,
     * -1 (use the id) or -2 (nothing next), while clearContactNextAction writes 0 for never
     * checked. Any exception is logged and nothing is written.
     */
    public void updateContactNextAction(long contactId)
    {
        long contactNextActionTimeA = 0;
        long time = System.currentTimeMillis();
        Calendar date  = Calendar.getInstance();
        ClxSimpleDateFormat.getDateFormat(this.getContext());
        ClxSimpleDateFormat.getTimeFormat(this.getContext());
        
        ContentValues cv = new ContentValues();
        
        try
        {
            // Events and tasks don't need the time just the day
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            
            // Midnight today in local time, so time-dateDay is the milliseconds elapsed today,
            // e.g. 34,200,000 at 09:30.
            long dateDay          = date.getTimeInMillis();
            long dateDayUntimed   = CL_Tables.Tasks.getUntimedDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            String contactNote    = null;
            String eventNextAction= null;
            String taskNextAction = null;
    
            Cursor dbc = getContact(contactId);
            if(dbc != null)
            {
                if(dbc.moveToFirst())
                {
                    // First try to get the note if it exists
                    contactNote = dbc.getString(79);
                    if(contactNote == null) contactNote = "";

                    contactNote = contactNote.trim();
                    if(contactNote.length() > 0)
                    {
                        // Remove the CR LF
                        contactNote = contactNote.replace("\r\n", "\n");
                        // Lone carriage returns are converted only after CRLF pairs, so each CRLF
                        // counts as one break.
                        contactNote = contactNote.replace("\r", "\n");
    
                        // Grab only the first line (Or everything to the 80'th character)
                        int maxLineLength = 80;
                        // Keeps the first line, capped at 80 characters. "Call re quote\nDetails"
                        // gives "Call re quote", while a 200-character single line gives its first
                        // 80. The next check stops substring from running past shorter notes.
                        int newlineIndex = contactNote.indexOf("\n");
                        if(newlineIndex > maxLineLength || newlineIndex < 0) newlineIndex = maxLineLength;
                        if(newlineIndex >= contactNote.length()) newlineIndex = contactNote.length();
                        
                        contactNote = contactNote.substring(0, newlineIndex);

                        // If we start with an astrisk add a space before the astrisk
                        if(contactNote.startsWith("*") == true)
                            contactNote = " " + contactNote;
                    }
                    else
                    {
                        contactNote = null;
                    }
                    
                    cv.put("nextActionTextA", contactNote);
                    cv.put("nextActionIDA", dbc.getLong(0));
                    
                    contactNextActionTimeA = -1; // Signals that we should use the Id
                    cv.put("nextActionTimeA", contactNextActionTimeA);
                }

                dbc.close();
            }
                    
            // Internal Events
            Cursor dbcIC = null;
            {
                // Find the first upcoming event instance with the contact
                String whereClause = "displayDay>=? AND " +
                                     "displayTime>=? AND " +
                                     "alarmInstance!=? AND " +
                                     "multiContactIds LIKE ? AND " +
                                     "completed=?";
                // multiContactIds is matched as ";<id>;", so the stored list must begin and end
                // with a semicolon. With ";12;45;" id 45 matches but id 4 does not.
                String[] whereValues = new String[] { Long.toString(dateDay), Long.toString(time-dateDay), Integer.toString(0), "%;" + contactId + ";%", "0" };
                String   sortClause  = "displayDay, displayTime";
    
                dbcIC = getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, whereClause, whereValues, sortClause);
                if(dbcIC != null)
                {
                    if(dbcIC.moveToFirst())
                    {
                        // A leading asterisk marks entries taken from an alarm instance or an
                        // alarmed task. Text that already starts with one gets a space in front,
                        // so the two stay distinguishable.
                        eventNextAction = "*" + dbcIC.getString(11);
                        cv.put("nextActionTextD", eventNextAction);
                        cv.put("nextActionIDD", dbcIC.getLong(1));
                        cv.put("nextActionTimeD", dbcIC.getLong(7));
                    }
                    dbcIC.close();
                }
            }
            
            // Event
            Cursor dbc2 = null;
            // The plain event lookup runs only when no alarm instance was found. Its time comes
            // from a different column than the instance lookup above.
            if(eventNextAction == null)
            {
                // Find the first event with the contact
                String whereClause = "displayDay>=? AND " +
                                     "displayTime>=? AND " +
                                     "multiContactIds LIKE ? AND " +
                                     "completed=?";
                String[] whereValues = new String[] { Long.toString(dateDay), Long.toString(time-dateDay), "%;" + contactId + ";%", "0" };
                String   sortClause  = "displayDay, displayTime";
    
                dbc2 = getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, whereClause, whereValues, sortClause);
                if(dbc2 != null)
                {
                    if(dbc2.moveToFirst())
                    {
                        eventNextAction = dbc2.getString(11);
                        
                        // If we start with an astrisk add a space before the astrisk
                        if(eventNextAction.startsWith("*") == true)
                            eventNextAction = " " + eventNextAction;
                        
                        cv.put("nextActionTextD", eventNextAction);
                        cv.put("nextActionIDD", dbc2.getLong(1));
                        cv.put("nextActionTimeD", dbc2.getLong(4));
                    }
                    dbc2.close();
                }
            }
            
            // Task with an alarm
            Cursor dbcT2 = null;
            {
                // Find the first task with a future alarm
                String whereClause = "alarmDateTime!=? AND " +
                                     "alarmDateTime>=? AND " +
                                     "multiContactIds LIKE ? AND " +
                                     "completed=?";
                // alarmDateTime!=0 drops tasks without an alarm, and only alarms from now on
                // qualify, earliest first.
                String[] whereValues = new String[] { Integer.toString(0), Long.toString(time), "%;" + contactId + ";%", "0" };
                String   sortClause  = "alarmDateTime";
                
                dbcT2 = getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, whereClause, whereValues, sortClause);
                if(dbcT2 != null)
                {
                    if(dbcT2.moveToFirst())
                    {
                        taskNextAction = "*"+dbcT2.getString(1);
                        
                        cv.put("nextActionTextT", taskNextAction);
                        cv.put("nextActionIDT", dbcT2.getLong(0));
                        cv.put("nextActionTimeT", dbcT2.getLong(8));
                    }
                    else
                    {
                        taskNextAction = null;
                    }
                    
                    dbcT2.close();
                }
            }
            
            // Task with due date
            Cursor dbc3 = null;
            // The task fallbacks run in order: alarm time, startTimestamp, startDate2, then
            // undated. Each runs only while taskNextAction is still null.
            if(taskNextAction == null)
            {
                // Find the first task with a due date
                String whereClause = "startTimestamp>=? AND " +
                                     "multiContactIds LIKE ? AND " +
                                     "completed=?";
                // Due dates are compared against today's untimed-date value, so tasks due today
                // still qualify.
                String[] whereValues = new String[] { Long.toString(dateDayUntimed), "%;" + contactId + ";%", "0" };
                String   sortClause  = "startTimestamp";
                
                dbc3 = getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, whereClause, whereValues, sortClause);
                if(dbc3 != null)
                {
                    if(dbc3.moveToFirst())
                    {
                        taskNextAction = dbc3.getString(1);
                        
                        // If we start with an astrisk add a space before the astrisk
                        if(taskNextAction.startsWith("*") == true)
                            taskNextAction = " " + taskNextAction;
                        
                        cv.put("nextActionTextT", taskNextAction);
                        cv.put("nextActionIDT", dbc3.getLong(0));
                        cv.put("nextActionTimeT", CL_Tables.Tasks.getUntimedDateLocal(dbc3.getLong(4)));
                    }
                    dbc3.close();
                }
            }
            
            // Task with due date (older method)
            Cursor dbc4 = null;
            if(taskNextAction == null)
            {
                // Find the first task with a due date
                String whereClause = "startDate2>=? AND " +
                                     "multiContactIds LIKE ? AND " +
                                     "completed=?";
                String[] whereValues = new String[] { Long.toString(dateDayUntimed), "%;" + contactId + ";%", "0" };
                String   sortClause  = "startDate2";
                
                dbc4 = getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, whereClause, whereValues, sortClause);
                if(dbc4 != null)
                {
                    if(dbc4.moveToFirst())
                    {
                        taskNextAction = dbc4.getString(1);
                        
                        // If we start with an astrisk add a space before the astrisk
                        if(taskNextAction.startsWith("*") == true)
                            taskNextAction = " " + taskNextAction;
                        
                        cv.put("nextActionTextT", taskNextAction);
                        cv.put("nextActionIDT", dbc4.getLong(0));
                        cv.put("nextActionTimeT", CL_Tables.Tasks.getUntimedDateLocal(dbc4.getLong(13)));
                    }
                    
                    dbc4.close();
                }
            }
            
            // Task
            Cursor dbc5 = null;
            if(taskNextAction == null)
            {
                // Find the first task without a due date
                String whereClause = "startTimestamp=? AND " +
                                     "startDate2=? AND " +
                                     "multiContactIds LIKE ? AND " +
                                     "completed=?";
                // Both date columns at zero means the task has no due date. With no date to sort
                // by, the alphabetically first subject is taken.
                String[] whereValues = new String[] { "0", "0", "%;" + contactId + ";%", "0" };
                String   sortClause  = "subject";
                
                dbc5 = getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, whereClause, whereValues, sortClause);
                if(dbc5 != null)
                {
                    if(dbc5.moveToFirst())
                    {
                        taskNextAction = dbc5.getString(1);
                        
                        // If we start with an astrisk add a space before the astrisk
                        if(taskNextAction.startsWith("*") == true)
                            taskNextAction = " " + taskNextAction;
                        
                        cv.put("nextActionTextT", taskNextAction);
                        cv.put("nextActionIDT", dbc5.getLong(0));
                        // An undated task has no time, so -1 tells readers to use the id.
                        cv.put("nextActionTimeT", -1L);
                    }
                    dbc5.close();
                }
            }
            
            // Populate if not already - Contact
            if(contactNote == null)
            {
                cv.put("nextActionTextA", "");
                cv.put("nextActionIDA", 0);
                cv.put("nextActionTimeA", -2L); // Signals that there is nothing next
            }
            
            // Populate if not already - Event
            if(eventNextAction == null)
            {
                cv.put("nextActionTextD", "");
                cv.put("nextActionIDD", 0);
                cv.put("nextActionTimeD", -2L); // Signals that there is nothing next
            }
            
            // Populate if not already - Task
            if(taskNextAction == null)
            {
                cv.put("nextActionTextT", "");
                cv.put("nextActionIDT",0);
                cv.put("nextActionTimeT", -2L); // Signals that there is nothing next
            }
            
            // All three slots are written together in one update.
            updateContact(contactId, cv);
        }
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "updateContactNextAction()", e);
        }
    }
    
    /**
     * Update the next action for each contact in the list (format: contactId;contactId2;)
     * @param contactList
     */
    public void updateContactNextAction(String contactList)
    {
        if(contactList == null) return;
        if(contactList.length() == 0) return;

        // contactList = "1;2;3;" so first lets split it up into each contact ID    
        ArrayList<String> contactArray = Utility.splitStringArrayList(contactList, ";");
        if(contactArray != null)
        {
            for(String contact : contactArray)
            {
                if(contact != null && contact.length() > 0)
                {
                    // Long.parseLong throws on a non-numeric entry. That is not caught here and
                    // stops the remaining ids.
                    long contactIDLong = Long.parseLong(contact);
                    updateContactNextAction(contactIDLong);
                }
            }
        }
    }
    
    /**
     * Find the contact that has the given id as its next action id and
     * updates it
     * @param nextActionType
     * @param nextActionId
     */
    public void updateContactNextAction(int nextActionType, long nextActionId)
    {
        // Type 1 matches the contact slot, 2 the event slot and 3 the task slot, while other types
        // leave the selection null. Only the first matching contact is refreshed.
        String[] projection = new String[] { "_id" };

        String selection = null;
        String[] selectionArgs = null;
        
        // Pick the type based on nextActionType
        switch(nextActionType)
        {
        default:
        break;
        case 3: // Task
            selection = "nextActionIDT=?";
            selectionArgs = new String[] { Long.toString(nextActionId) };
            break;
        case 2: // Internal Event
            selection = "nextActionIDD=?";
            selectionArgs = new String[] { Long.toString(nextActionId) };
            break;
        case 1: // Contact
            selection = "nextActionIDA=?";
            selectionArgs = new String[] { Long.toString(nextActionId) };
            break;
        }
        
        String sortOrder = null;
        
        ArrayList<Long> contactIdList = new ArrayList<Long>();
        Cursor dbc = getContacts(projection, selection, selectionArgs, sortOrder);
        if(dbc != null)
        {
            if(dbc.moveToFirst())
            {
                contactIdList.add(dbc.getLong(0));
            }
            
            dbc.close();
        }
        
        for(Long contactId: contactIdList)
        {
            long contactIdLong = contactId;
            updateContactNextAction(contactIdLong);
        }
    }

    /**
     * Picks contacts whose next action needs rebuilding: any slot time of 0 (never checked), or a
     * slot time between 0 and now, meaning the chosen item has already passed. The markers -1 (use
     * the id) and -2 (nothing next) are never selected.
     */
    public ArrayList<Long> getContactNextActionBuildList()
    {
        ArrayList<Long> contactIdList = new ArrayList<Long>();
        
        String[] projection = new String[] { "_id" };
        
        long now = System.currentTimeMillis();
        
        String selection = "nextActionTimeA=? OR nextActionTimeD=? OR nextActionTimeT=?" +
                           " OR (nextActionTimeA>? AND nextActionTimeA<?)" +
                           " OR (nextActionTimeD>? AND nextActionTimeD<?)" +
                           " OR (nextActionTimeT>? AND nextActionTimeT<?)";
        
        String[] selectionArgs = new String[] { Long.toString(0), Long.toString(0), Long.toString(0), "0", Long.toString(now), "0", Long.toString(now), "0", Long.toString(now) };
        
        String sortOrder = null;
        
        Cursor dbc = getContacts(projection, selection, selectionArgs, sortOrder);
        if(dbc != null)
        {
            boolean bMoreData = dbc.moveToFirst();
            while(bMoreData == true)
            {
                contactIdList.add(dbc.getLong(0));
                
                bMoreData = dbc.moveToNext();
            }
            
            dbc.close();
        }
        
        return contactIdList;
    }
    
    /**
     * Clear the next action fields for all contacts
     */
    public void clearContactNextAction()
    {
        clearContactNextAction(0);
    }
    
    /**
     * Clear the next action fields for the given contact ID. If no contact
     * ID is given then we clear all contacts
     * @param contactId
     */
    public void clearContactNextAction(long contactId)
    {
        ContentValues cv = new ContentValues();
        
        cv.put("nextActionTextA", "");
        cv.put("nextActionTextD", "");
        cv.put("nextActionTextT", "");
        cv.put("nextActionIDA", 0);
        cv.put("nextActionIDD", 0);
        cv.put("nextActionIDT", 0);
        // 0 makes getContactNextActionBuildList pick the contact again.
        cv.put("nextActionTimeA", 0L); // Signals we've never checked the next action
        cv.put("nextActionTimeD", 0L); // Signals we've never checked the next action
        cv.put("nextActionTimeT", 0L); // Signals we've never checked the next action

        // contactId 0 means every contact not marked deleted.
        if(contactId == 0)
        {
            // Update all contacts that are not deleted
            String selection = "clxdeleted=?";
            String[] selectionArgs = new String[] { "0" };
            updateContact(selection, selectionArgs, cv);
        }
        else
        {
            updateContact(contactId, cv);
        }
    }
    
    /**
     * Reset the search fields for all contacts.
     */
    public void clearContactSearchFields()
    {
        String selection = null;
        String[] selectionArgs = null;
        ContentValues cv = new ContentValues();

        cv.put("searchName", "");
        cv.put("searchCompany", "");

        // A null selection updates every contact row, deleted ones included.
        update(CL_Tables.ClxContacts.CONTENT_URI, cv, selection, selectionArgs);
        
        Log.d("ClSqlDatabase", "clearContactSearchFields()");
    }

    public void updateContactSearchFields()
    {
        updateContactSearchFields(0);
    }

    public void updateContactSearchFields(long contactId)
    {
        int updatedCount = 0;
        ContentValues cv = new ContentValues();
        
        String[] projection = new String[] { "_id", "fullName", "companyName" };
        
        Log.d("ClSqlDatabase", "updateSearchContactFields(" + contactId + ") START");
        
        String selection = null;
        String[] selectionArgs = null;
        
        // contactId 0 selects only rows whose search fields are empty or null.
        if(contactId == 0)
        {
            selection = "searchName=? OR searchName IS NULL" +
                        " OR searchCompany=? OR searchCompany IS NULL";
            selectionArgs = new String[] { "", "" };
        }
        else
        {
            // A non-zero argument is compared against modifiedPC, so it acts as a
            // modification-time threshold rather than a row id.
            selection = "modifiedPC>?";
            selectionArgs = new String[] { Long.toString(contactId) };
        }
        
        String sortOrder = null;
        boolean alreadyInTransaction = false;
        
        Cursor dbc = getContacts(projection, selection, selectionArgs, sortOrder);
        if(dbc != null)
        {
            boolean bMoreData = dbc.moveToFirst();
            
            // A transaction is opened only when at least one row exists. The flag records that
            // this method opened it, so it is ended exactly once.
            if(bMoreData == true)
            {
                alreadyInTransaction = true;
                beginTransaction();
            }
            
            while(bMoreData == true)
            {
                cv.clear();
                String fullName = dbc.getString(1);
                String company  = dbc.getString(2);
                
                cv.put("searchName", CL_Tables.ClxContacts.getSearchName(fullName));
                cv.put("searchCompany", CL_Tables.ClxContacts.getSearchCompany(company));

                long updateContactId = dbc.getLong(0);
                updateContact(updateContactId, cv);
                
                bMoreData = dbc.moveToNext();
                updatedCount++;
            }
            
            dbc.close();
            
            if(alreadyInTransaction == true)
            {
                this.endTransaction();
                alreadyInTransaction = false;
            }
        }
        Log.d("ClSqlDatabase", "updateSearchContactFields() END - Updated " + updatedCount + " contacts");
    }

    
    /**
     * Get the latest local modification time found on a contact
     */
    public long getContactLatestModifiedPC()
    {
        long latestModifiedTime = 0;
        
        String[] projection = new String[] { "modifiedPC" };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = "modifiedPC DESC";
        
        // Offset 0, count 1, so only the newest row is read. 0 is returned when there are no
        // contacts.
        String limit = "0,1";
        
        Cursor dbc = getContacts(projection, selection, selectionArgs, sortOrder, limit);
        if(dbc != null)
        {
            if(dbc.moveToFirst())
                latestModifiedTime = dbc.getLong(0);
            
            dbc.close();
        }
        
        return latestModifiedTime;
    }
    
    /**
     * Rewrites absolute attachment paths that lie under the attachment storage location into
     * relative paths. The prefix test ignores case, and paths elsewhere are left alone.
     */
    private void fixAttachment907()
    {
        ContentValues cv = new ContentValues();
        
        Cursor cursor = getAttachments("file LIKE ?", new String[] { "/%" });
        if(cursor != null)
        {
            boolean moreData = cursor.moveToFirst();
            while(moreData == true)
            {
                long databaseId = cursor.getLong(0);
                String dataFile        = cursor.getString(2);

                // Change the path to the proper location
                if(dataFile != null && dataFile.toUpperCase().startsWith(App.getStorageLocationAttachments(this.getContext()).toUpperCase()) == true)
                {
                    cv.clear();
                    
                    dataFile = CL_Tables.Attachment.getRelativePathFromFile(dataFile);
                    
                    cv.put("file", dataFile);
                    updateAttachment(databaseId, cv);
                }
                
                moreData = cursor.moveToNext();
            }
            
            cursor.close();
        }
    }
    
    protected void clearInvalidAddressLongLat()
    {
        ContentValues cv = new ContentValues();
        String where = "";
        String[] params = null;
        ArrayList<String> paramList = new ArrayList<String>();
        
        Log.d("ClSqlDatabase", "clearInvalidAddressLongLat() START");
        
        int updateCount = 0;
        
        // For clearing invalid longlat then we look for the invalid number and change it
        // to LATLONG_NOT_SET
        for(int index = 1;index <= 3;index++)
        {
            // Address slots 1 to 3 are handled the same way. Only a slot whose longitude and
            // latitude both equal LATLONG_INVALID is reset, so a pair with just one invalid value
            // is kept.
            cv.clear();
            cv.put(CL_Tables.ClxContacts.getAddressLongitude(index), CL_Tables.LATLONG_NOT_SET);
            cv.put(CL_Tables.ClxContacts.getAddressLatitude(index), CL_Tables.LATLONG_NOT_SET);
            
            where = CL_Tables.ClxContacts.getAddressLongitude(index) + "=? AND " + CL_Tables.ClxContacts.getAddressLatitude(index) + "=?";
            
            paramList.clear();
            paramList.add(Double.toString(CL_Tables.LATLONG_INVALID));
            paramList.add(Double.toString(CL_Tables.LATLONG_INVALID));
            params = paramList.toArray(new String[paramList.size()]);
            
            updateCount += update(CL_Tables.ClxContacts.CONTENT_URI, cv, where, params);
        }
        
        Log.d("ClSqlDatabase", "clearInvalidAddressLongLat() END (" + updateCount + " updates)");
    }
    
    /**
     * With all false, only tasks still at specialType 0 are classified. Otherwise every task is
     * reclassified as 2 (opportunity note) or 1 (anything else).
     */
    protected void fillTaskIsOpportunity(boolean all)
    {
        String selection = null;
        String[] selectionArgs = null;
        String[] projection = new String[] {    "_id", 
                "subject", 
                "note" };
        
        ContentValues cv = new ContentValues();
        
        if(all == false)
        {
            selection = "specialType=?";
            selectionArgs = new String[] { Short.toString((short) 0) };
        }
        
        Cursor dbc = getTasks(projection, selection, selectionArgs, null);
        if(dbc != null)
        {
            boolean moreData = dbc.moveToFirst();
            
            int count = dbc.getCount();
            // Begin and end are guarded by the same count, so they stay paired.
            if(count > 0)
                beginTransaction();
            
            while(moreData == true)
            {
                long   id      = dbc.getLong(0);
                dbc.getString(1);
                String data    = dbc.getString(2);  // Task note
                boolean opportunity = false;
                
                cv.clear();
                
                opportunity = isOpportunityNote(data);
                if(opportunity == true) {
                    cv.put("specialType", Short.valueOf((short) 2));
                } else {
                    cv.put("specialType", Short.valueOf((short) 1));
                }
                
                updateTask(id, cv);
                
                moreData = dbc.moveToNext();
            }
            
            if(count > 0)
                endTransaction();
            
            dbc.close();
        }
    }

    protected boolean isOpportunityNote( String note )
    {
        boolean retVal = false;
        
        // The timestamp is irrelevant here; only whether parsing yields a result matters.
        if( parseOpporuntiyFields( 0, note ) != null ){
            retVal = true;
        }
        
        return retVal;
    }
    
    /**
     * A note counts as an opportunity when at least three of the five labelled lines are present.
     * Lines are split on "\r\n", and each label must start the line exactly, case included.
     * Example: "Probability: 50\r\nTotal: 2600\r\nStage: Won\r\nCall Friday" gives Probability 50,
     * ProductTotalString "2600", Stage "Won" and Note "Call Friday". Returns null for a null or
     * empty note.
     */
    protected OpportunityFields parseOpporuntiyFields(long closeTimestamp, String note )
    {
        OpportunityFields retVal = null;
        
        // If the note is empty just return
        if( note == null || note.length() == 0 ){
            return retVal;
        }
        
        int numMatches = 0;
        
        OpportunityFields of = new OpportunityFields();
        
        ArrayList<String> list = Utility.splitStringArrayList( note, "\r\n" );
        String value = null;
        StringBuffer allOtherLines = new StringBuffer();
        // loop through each line in the note
        for( String line : list ){
            if( line != null ){
                int index = line.indexOf(":") + 1;
                if( index > 0){
                    value = line.substring(index).trim();
                }
                
                // Probability : 0
                if( line.startsWith("Probability:")){
                    ++numMatches;
                    try{
                        // A bad number is logged and leaves Probability at 0, but the line still
                        // counts as a match.
                        of.Probability = Integer.parseInt(value);
                    }catch(NumberFormatException e){
                        Log.e("ClSqlDatabase","Unable to parse Probabilty from note: " + value, e );
                    }
                }
                // Total : 2600
                else if( line.startsWith( "Total:" )){
                    ++numMatches;
                    of.ProductTotalString = value;
                }
                // Process : Internet,Website,Email
                else if( line.startsWith( "Process:")){
                    ++numMatches;
                    of.Process = value;
                }
                // Stage
                else if( line.startsWith( "Stage:")){
                    ++numMatches;
                    of.Stage = value;
                }
                // Est. Close Date
                else if( line.startsWith("Est. Close Date:")){
                    ++numMatches;
                    // The close date is not parsed from the text. The caller's timestamp is stored
                    // beside the raw string.
                    of.EstimatedCloseDate = closeTimestamp;
                    of.EstimatedCloseDateString = value;
                }
                // everything else we push into the note
                else{
                    if( allOtherLines.length() > 0 ) allOtherLines.append("\n");
                    allOtherLines.append( line );
                }
            }else{
                allOtherLines.append("\n");
            }
        }
        of.Note = allOtherLines.toString().trim();
        
        if( numMatches >= 3 ){
            retVal = of;
        }
        
        return retVal;
    }
    
    private String mFullDatabasePath = null;
    
    public void logDBFileInfo()
    {
        File dbFile = new File(mFullDatabasePath);
        
        boolean exists = dbFile.exists();
        
        Log.logToFile("log_db.txt", "logDBFileInfo() File: " + this.mFullDatabasePath);
        Log.logToFile("log_db.txt", "logDBFileInfo() Exists: " + exists);
        // Size is reported as 0 when the file is missing.
        Log.logToFile("log_db.txt", "logDBFileInfo() Size: " + (exists==true?dbFile.length():0));
    }
    
    /**
     * Try opening the database
     * @param dbFileFullPath
     * @return true if the database could not be read
     */
    public boolean isDatabaseCorrupted(String dbFileFullPath)
    {
        // Returns false when the file is missing or encryption is on, since only an unencrypted
        // file is probed. Corrupted means the table map could not be built. A read-only failure
        // reopens with the other flag and retries, and a disk I/O failure waits three seconds and
        // retries. An exception from a retry is not caught here. Otherwise the helper is closed
        // and cleared before returning.
        boolean isCorrupted = false;
        boolean usingEncryption = false;
        
        File dbFile = new File(mFullDatabasePath);
        if(dbFile.exists() == false) return false;
        
        usingEncryption = useEncryption(this.getContext());
        if(usingEncryption == false)
        {
            mySqlDatabaseHelper = SQLiteDatabaseHelper.openDatabase(mFullDatabasePath, null, 1);
            
            try
            {
                m_hashTables = buildTableMap2();
            }
            catch(Exception e)
            {
                Log.e("ClSqlDatabase", "isDatabaseCorrupted()", e);
                if(e instanceof SQLiteReadOnlyDatabaseException)
                {
                    Log.d("ClSqlDatabase", "Attempting to handle readonly issue");
                    mySqlDatabaseHelper.close();
                    mySqlDatabaseHelper = null;

                    mySqlDatabaseHelper = SQLiteDatabaseHelper.openDatabase(mFullDatabasePath, null, 0);
                    m_hashTables = buildTableMap();
                }
                else if(e instanceof SQLiteDiskIOException)
                {
                    Log.d("ClSqlDatabase", "Waiting a few seconds and trying again");
                    try {Thread.sleep(3000);} catch (InterruptedException ee) {}
                    mySqlDatabaseHelper.close();
                    mySqlDatabaseHelper = null;
                    
                    mySqlDatabaseHelper = SQLiteDatabaseHelper.openDatabase(mFullDatabasePath, null, 1);
                    m_hashTables = buildTableMap();
                }
            }
            
            if(m_hashTables == null)
            {
                isCorrupted = true;
            }
            
            mySqlDatabaseHelper.close();
            mySqlDatabaseHelper = null;
        }
        
        try
        {
            Log.d("ClSqlDatabase", "Database: " + dbFile.getPath() + ", Size: " + dbFile.length() + ", LastModified: " + ClxSimpleDateFormat.formatCL(getContext(), dbFile.lastModified()));
        }
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "isDatabaseCorrupted() exception logging db info", e);
        }
        
        if(isCorrupted == true)
        {
            Log.d("ClSqlDatabase", "isDatabaseCorrupted() returning true");
        }
        
        return isCorrupted;
    }
    
    /**
     * Update the custom snooze times if the given snooze time is not in the
     * list already
     * @param snoozeTime The snoozeTime that was just used
     */
    protected void updateCustomSnoozeTimes(long snoozeTime)
    {
        // Get the existing list
        ArrayList<Long> list = getCustomSnoozeTimes();
        
        boolean inList = false;
        for(Long dbSnoozeTime:list)
        {
            // Comparing Long with long unboxes, so this compares values.
            if(dbSnoozeTime == snoozeTime)
            {
                inList = true;
                break;
            }
        }
        
        if(inList == false)
        {
            // Keeps at most four custom snooze times. The oldest is dropped before the new one is
            // added, and all entries are rewritten to preference slots from 0 upward.
            if(list.size() >= 4)
            {
                list.remove(0);
            }
            
            list.add(snoozeTime);
            
            // Save the custom snooze values
            for(int i = 0, c = list.size();i < c;i++)
            {
                App.DB.setPrefLong(CL_Tables.CLPreferences.PREF_KEY_CUSTOM_SNOOZE_VALUE_X(i), list.get(i));
            }
        }
    }
}
