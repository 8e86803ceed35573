package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync
{
    /** Last sync time of each table; only records modified after it are sent. */
    private static long[] m_lastSyncTime = {0, 0, 0, 0, 0, 0};

    /** JSON field names mapped to the cursor columns of each record type. */
    private static Hashtable<String, Short> m_sMapA = new Hashtable<>();
    /**
     * The keys are the JSON names and the values are the column indexes. The get methods
     * special-case some column numbers, so a changed index must be changed there too.
     */
    private static Hashtable<String, Short> m_sMapD;
    private static Hashtable<String, Short> m_sMapT;
    private static Hashtable<String, Short> m_sMapM;
    private static Hashtable<String, Short> m_sMapH;
    private static Hashtable<String, Short> m_sMapY;

    /**
     * Each entry is "uniqueId<TAB>pictureId", added by getContact for contacts that have a picture
     * id.
     */
    private ArrayList<String> m_listPictures = null;

    /**
     * When true, getNextHistory and getNextCategory read all records regardless of the last sync
     * time.
     */
    private boolean m_bRereadHH = false;
    
    /** Cursors over the History and Category records being sent, and the autoids already synced. */
    private Cursor m_cursorRecordsH = null;
    private Cursor m_cursorRecordsY = null;
    /**
     * These maps are keyed by the autoid (column 0) of records already synced in this pass. Both
     * must be created before the getNext methods run.
     */
    private Hashtable<Long, Boolean> m_mapSyncedAutoidH   = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidY    = null;
    
    /** Loop through our History records and return one that has not been added to the m_mapSyncedAutoid Hash yet.
     *  @param  bFirst  If true then we should start at the beginning.
     *  @return The json object to be added to the response to the desktop or null if there are none left.*/
    private JSONObject getNextHistory(boolean bFirst)
    {
        // This stays null when the cursor runs out, which tells the caller there are no more
        // records.
        JSONObject    jsonRecord        = null;
        boolean        bFound            = false;
        
        // Where did we leave off? Start at position 0 if this is the first record.
        if(bFirst == true)
        {
            String temp1 = null;
            String[] temp2 = null;
            
            // Only read records changed since the last sync unless everything has to be reread.
            if ((m_lastSyncTime[4] > 0) && (false == m_bRereadHH)) {
                // The comparison is strictly greater than, so a record whose modifiedHH equals the
                // stored time is not read again. Index 4 of m_lastSyncTime belongs to History.
                temp1 = "modifiedHH>?";
                temp2 = new String[] { Long.toString(m_lastSyncTime[4]) };
            }
            m_cursorRecordsH = History.getHistory(History.FIELDS_ALL, temp1, temp2, "modifiedHH", null);
            
            // The cursor is ordered by modifiedHH ascending, so the oldest changes go out first.
            // Later calls with bFirst false continue on this cursor, so each pass must start with
            // bFirst true.
            bFound = m_cursorRecordsH.moveToFirst();
        }
        else
        {
            // Simply move to the next record to see if there are any.
            bFound = m_cursorRecordsH.moveToNext();
        }
        
        if(m_cursorRecordsH != null)
            updateDisplay(13, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());
        
        // Column 0 is the autoid. Records already in m_mapSyncedAutoidH are skipped, so a record
        // sent earlier in this pass is not sent twice. The map must be created before this runs.
        while((bFound == true) && (m_mapSyncedAutoidH.containsKey(m_cursorRecordsH.getLong(0)) == true))
            bFound = m_cursorRecordsH.moveToNext();
        
        // If we are still pointing to a valid record then add it and leave, otherwise return null.
        if(bFound == true)
            jsonRecord = getHistory(m_cursorRecordsH);
        
        return jsonRecord;
    }

    private JSONObject getNextCategory(boolean bFirst)
    {
        JSONObject    jsonRecord        = null;
        boolean        bFound            = false;
        
        // Where did we leave off? Start at position 0 if this is the first record.
        if(bFirst == true)
        {
            String temp1 = null;
            String[] temp2 = null;
            
            // Only read records changed since the last sync unless everything has to be reread.
            if ((m_lastSyncTime[5] > 0) && (false == m_bRereadHH)) {
                // Index 5 of m_lastSyncTime belongs to Categories. The same m_bRereadHH flag as
                // for History forces a full read.
                temp1 = "modifiedHH>?";
                temp2 = new String[] { Long.toString(m_lastSyncTime[5]) };
            }
            m_cursorRecordsY = App.DB.getCategoryCursor(0, Categories.CATEGORIES_FIELDS_ALL, temp1, temp2, "modifiedHH", false, false);
            
            bFound = m_cursorRecordsY.moveToFirst();
        }
        else
        {
            // Simply move to the next record to see if there are any.
            bFound = m_cursorRecordsY.moveToNext();
        }
        
        if(m_cursorRecordsY != null)
            updateDisplay(14, m_cursorRecordsY.getPosition(), m_cursorRecordsY.getCount());
        
        // This is the same skip as for History, keyed by the category autoid in column 0.
        // m_mapSyncedAutoidY must be created first.
        while((bFound == true) && (m_mapSyncedAutoidY.containsKey(m_cursorRecordsY.getLong(0)) == true))
            bFound = m_cursorRecordsY.moveToNext();
        
        // If we are still pointing to a valid record then add it and leave, otherwise return null.
        if(bFound == true)
            jsonRecord = getCategory(m_cursorRecordsY);
        
        return jsonRecord;        
    }

    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getContact(Cursor cursor)
    {
        JSONObject jsonRecord       = new JSONObject();
        boolean    bNew             = false;
        String     sCategoryColors  = "";
        
        // Column 129 holds the contact's unique id. A null or empty value gets a new random UUID,
        // which is saved back after the record is built.
        String sUniqueId = cursor.getString(129);
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try
        {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapA.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();
                
                // Dates are stored as yyyyMMdd and sent as yyyy-MM-dd.
                if((sCol == 105) || (sCol == 106))
                {
                    String sDate = cursor.getString(sCol);
                    
                    // Only an eight character value is reformatted, split 4-2-2 into yyyy-MM-dd. A
                    // null value or one of any other length is sent as an empty string.
                    if ((null != sDate) && (8 == sDate.length()))
                        jsonRecord.put(key, sDate.subSequence(0,4) + "-" + sDate.subSequence(4,6) + "-" + sDate.subSequence(6,8));
                    else
                        jsonRecord.put(key, "");
                }
                else if (sCol == 103)
                {
                    // Pictures are sent separately; remember the picture id together with the unique id.
                    String id = cursor.getString(sCol);
                    if ((id != null) && (id.length() > 0)) {
                        // The picture column's key is not put in the record. Instead the pair goes
                        // to m_listPictures as "uniqueId<TAB>pictureId", so the list must exist
                        // before a contact with a picture is read.
                        m_listPictures.add(sUniqueId + "\t" + id);
                    }
                }
                else if (sCol == 135)
                {
                    // Send the names, phones and emails of the linked contacts as tab separated lists.
                    Record.Contact[] linkings = Record.getLinkingInfo(
                            cursor.getString(135), 
                            cursor.getString(134));
                    if ((null != linkings) && (linkings.length > 0)) {
                        // Names, phones and emails are joined in the same order, so the n-th tab
                        // separated entry of each list belongs to the same contact; with two
                        // contacts the name is "nameA\tnameB". Nothing is sent when there are no
                        // linkings. Contacts use the LinkedContacts, LinkedPhones and LinkedEmails
                        // keys, while the other types use Contacts, Phones and Emails.
                        String name = "";
                        String phone = "";
                        String email = "";
                        for (int j = 0; j < linkings.length; j++) {
                            if (j > 0) {
                                name += "\t";
                                phone += "\t";
                                email += "\t";
                            }
                            name += linkings[j].sName;
                            phone += linkings[j].sPhone;
                            email += linkings[j].sEmail;
                        }
                        
                        jsonRecord.put("LinkedContacts", name);
                        jsonRecord.put("LinkedPhones", phone);
                        jsonRecord.put("LinkedEmails", email);
                    }
                }
                else if (sCol == 127) 
                {
                    // Send the category colors as well.
                	sCategoryColors = cursor.getString(sCol);
                    // The color list is built from the raw value, before the separators are
                    // stripped below. This assumes the column is not null.
                    jsonRecord.put("CategoryColors", getCategoryColorList(sCategoryColors));
                    
                    // Strip the leading and trailing separators.
                    if (sCategoryColors.startsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(1);
                    }
                    if (sCategoryColors.endsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(0, sCategoryColors.length()-1);
                    }
                    // Only one leading and one trailing ';' are removed, so ";Work;Home;" is sent
                    // as "Work\tHome".
                    jsonRecord.put(key, sCategoryColors.replace(';', '\t'));
                }
                else
                {
                    jsonRecord.put(key, cursor.getString(sCol));
                }
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // Loop through the additional address fields and add them if they are filled out.
        for(int i = 1; i <= 3; i++)
        {
            try 
            {
                int  iLabel  = 0;

                // Stored labels 1 and 2 trade places in the JSON suffix. Label 1 goes out as
                // Address2/City2/..., label 2 as Address1/..., and 3 stays 3. Any other label
                // leaves iLabel at 0, and that address is not sent.
                switch(cursor.getInt(ClxContacts.getAddressLabelCol(i)))
                {
                case 1:    iLabel = 2;    break;
                case 2:    iLabel = 1;    break;
                case 3:    iLabel = 3;    break;
                default: Log.d("CloudSync", "Unsupported label: " + cursor.getInt(ClxContacts.getAddressLabelCol(i))); break;
                }
                String sAddress1    = cursor.getString(ClxContacts.getAddressStreetAddressCol(i));
                String sCity        = cursor.getString(ClxContacts.getAddressCityCol(i));
                String sState       = cursor.getString(ClxContacts.getAddressStateCol(i));
                String sZip         = cursor.getString(ClxContacts.getAddressZipCodeCol(i));
                String sCountry     = cursor.getString(ClxContacts.getAddressCountryCol(i));
                
                boolean bEmpty = (Utility.isNullOrEmpty(sAddress1) && Utility.isNullOrEmpty(sCity) && 
                        Utility.isNullOrEmpty(sState) && Utility.isNullOrEmpty(sZip) &&
                        Utility.isNullOrEmpty(sCountry));

                //only add the address string if not empty and a valid label is found
                if ((iLabel > 0) && (!bEmpty)) {
                    jsonRecord.put("Address" + iLabel,  sAddress1);
                    jsonRecord.put("City" + iLabel,     sCity);
                    jsonRecord.put("State" + iLabel,    sState);
                    jsonRecord.put("Zip" + iLabel,      sZip);
                    jsonRecord.put("Country" + iLabel,  sCountry);
                }
            } 
            catch (JSONException e)
            {
                e.printStackTrace();
                // A JSON error ends the loop, so the remaining addresses are not sent.
                break;
            }
        }
        
        // Loop through the additional email fields and add them if they are filled out.
        for(int i = 1; i <= 3; i++)
        {
            try 
            {
                int  iLabel  = 0;
                // This uses the same swap as for addresses: stored 1 becomes Email2, 2 becomes
                // Email1 and 3 stays Email3. Other labels leave the email out.
                switch (cursor.getInt(ClxContacts.getEmailLabelCol(i))) {
                    case 1:    iLabel = 2;    break;
                    case 2:    iLabel = 1;    break;
                    case 3:    iLabel = 3;    break;
                    default:    Log.d("CloudSync", "Unsupported label: " + cursor.getInt(ClxContacts.getEmailLabelCol(i)));
                }
                String sEmail    = cursor.getString(ClxContacts.getEmailValueCol(i));
                
                boolean bEmpty = (Utility.isNullOrEmpty(sEmail));
                
                // only add the field if there is an email and a valid label
                if ((iLabel > 0) && (!bEmpty)) {
                    jsonRecord.put("Email" + iLabel,  sEmail);
                }
            } 
            catch (JSONException e)
            {
                e.printStackTrace();
                break;
            }
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            // Writing the generated id back as wirelessID makes later syncs send the same Id for
            // this record. It is saved even if building the JSON stopped early on an error.
            cvUpdate.put("wirelessID", sUniqueId);
            
            App.DB.updateContact(cursor.getLong(0), cvUpdate);
            addToIdMap(65, cursor.getLong(0), sUniqueId);
        }
        
        Log.d("CloudSync", "getContact() returning " + cursor.getString(102) + " [" +
                cursor.getString(77) + "]");
        return jsonRecord;
    }
    
    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getEvent(Cursor cursor)
    {
        JSONObject jsonRecord      = new JSONObject();
        boolean    bNew            = false;
        String     sCategoryColors   = "";
        // One Calendar is reused for both time fields. setTimeInMillis replaces its whole value
        // each time, so nothing carries over between fields.
        Calendar   calendar        = Calendar.getInstance();
        // Column 30 holds the event's unique id. The same column is read from a referenced event
        // further down.
        String     sUniqueId       = cursor.getString(30);
        // The all-day flag is true only when column 5 holds exactly 1.
        boolean    bAllDay         = (cursor.getInt(5) == 1) ? true : false;
        
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try
        {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapD.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();

                // Special handling for some fields that we need to convert.
                if((sCol == 3) || (sCol == 4))
                    jsonRecord.put(key, DateToString(cursor.getLong(sCol)));
                else if((sCol == 20) || (sCol == 29))
                {
                    // The time is taken from the matching begin or end date column.
                    calendar.setTimeInMillis(cursor.getLong((sCol == 20) ? 3 : 4));
                    
                    // If this is an all day appointment then we reset the hour to 0.
                    if(bAllDay == true)
                        calendar.set(Calendar.HOUR_OF_DAY, 0);  
                    
                    jsonRecord.put(key, DateToString(calendar.getTimeInMillis(), true));
                }
                else if (sCol == 28)
                {
                    // Send the unique id of the referenced event instead of its autoid.
                    long autoid = cursor.getLong(sCol);
                    // The key is left out when there is no reference (autoid 0 or less), when the
                    // referenced event cannot be read, or when it has no wirelessID yet. No id is
                    // generated for the referenced event here.
                    if (autoid > 0) {
                        Cursor c = App.DB.getEvent(autoid);
                        if (null != c) {
                            if (c.moveToFirst()) {
                                String wid = c.getString(30);
                                if ((null != wid) && (wid != "") && (wid.length() > 0)) {
                                    jsonRecord.put(key, wid);
                                } else {
                                    Log.d("CloudSync", "ERROR: Unable to get wirelessId for autoId " + autoid);
                                }
                            }
                            // Once the lookup cursor has been returned, it is closed on every
                            // path.
                            c.close();
                        }
                    }
                } else if (sCol == 35) {
                    // Only the first two tab separated parts are sent.
                    String id = cursor.getString(sCol);
                    // Only the first two tab separated parts go out, so "a\tb\tc" is sent as
                    // "a\tb". With fewer than two parts the key is left out. This assumes the
                    // column is not null.
                    String[] names = id.split("\t");
                    if (names.length >= 2) {
                        jsonRecord.put(key, names[0] + "\t" + names[1]);
                    }
                } else if (sCol == 23) {
                    // Send the names, phones and emails of the linked contacts as tab separated lists.
                    Record.Contact[] linkings = Record.getLinkingInfo(
                            cursor.getString(23), 
                            cursor.getString(22));
                    if ((null != linkings) && (linkings.length > 0)) {
                        String name = "";
                        String phone = "";
                        String email = "";
                        for (int j = 0; j < linkings.length; j++) {
                            if (j > 0) {
                                name += "\t";
                                phone += "\t";
                                email += "\t";
                            }
                            name += linkings[j].sName;
                            phone += linkings[j].sPhone;
                            email += linkings[j].sEmail;
                        }
                        jsonRecord.put("Contacts", name);
                        jsonRecord.put("Phones", phone);
                        jsonRecord.put("Emails", email);
                    }
                }
                else if (sCol == 21) 
                {
                    // Send the category colors as well.
                	sCategoryColors = cursor.getString(sCol);
                    jsonRecord.put("CategoryColors", getCategoryColorList(sCategoryColors));
                    
                    // Strip the leading and trailing separators.
                    if (sCategoryColors.startsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(1);
                    }
                    if (sCategoryColors.endsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(0, sCategoryColors.length()-1);
                    }
                    jsonRecord.put(key, sCategoryColors.replace(';', '\t'));
                } else if (sCol == 11) {
                    // Send the recurrence end along with the rule; -1 means it never ends.
                    String rrule = cursor.getString(sCol);
                    // Only the recurrence end date is read from the helper. A value of -1 means no
                    // end, so RecurrenceEnd is sent empty; the rule itself is sent unchanged.
                    RecurringHelper rrh = new RecurringHelper(rrule, 0L);
                    if (rrh.m_lRecurrenceEndDate == -1L) {
                        jsonRecord.put("RecurrenceEnd", "");
                    } else {
                        jsonRecord.put("RecurrenceEnd", DateToString(rrh.m_lRecurrenceEndDate));
                    }
                    jsonRecord.put(key, rrule);
                }
                else
                {
                    jsonRecord.put(key, cursor.getString(sCol));
                }
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            cvUpdate.put("wirelessID", sUniqueId);
            
            App.DB.updateEvent(cursor.getLong(0), cvUpdate);
            addToIdMap(68, cursor.getLong(0), sUniqueId);
        }

        Log.d("CloudSync", "getEvent() returning " + cursor.getString(1));
        return jsonRecord;
    }

    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getTask(Cursor cursor) {
        JSONObject jsonRecord       = new JSONObject();
        boolean    bNew            = false;
        String     sCategoryColors    = "";
        // Column 17 holds the task's unique id. A null or empty value gets a new random UUID.
        String     sUniqueId       = cursor.getString(17);
        
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapT.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();

                // Special handling for some fields that we need to convert.
                if(sCol == 3)
                {
                    // The priority is sent as a number, unlike most fields, which are sent as
                    // strings.
                    jsonRecord.put(key, cursor.getInt(sCol));
                    
                    // Send the maximum priority as well so the desktop can adjust the value.
                    jsonRecord.put("MaxPriority", Tasks.getMaxPriority());
                } else if((sCol == 4) || (sCol == 13)) {
                    // Columns 4 and 13 use the plain date form. Column 8 uses the form with the
                    // extra true flag, like the event time fields.
                    jsonRecord.put(key, DateToString(cursor.getLong(sCol)));
                } else if (sCol == 8) {
                    jsonRecord.put(key, DateToString(cursor.getLong(sCol), true));
                } else if (sCol == 9) {
                    // Send the category colors as well.
                	sCategoryColors = cursor.getString(sCol);
                    jsonRecord.put("CategoryColors", getCategoryColorList(sCategoryColors));
                    
                    // Strip the leading and trailing separators.
                    if (sCategoryColors.startsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(1);
                    }
                    if (sCategoryColors.endsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(0, sCategoryColors.length()-1);
                    }
                    jsonRecord.put(key, sCategoryColors.replace(';', '\t'));
                } else if (sCol == 16) {
                    // Send the names, phones and emails of the linked contacts as tab separated lists.
                    Record.Contact[] linkings = Record.getLinkingInfo(
                            cursor.getString(16), 
                            cursor.getString(15));
                    if ((null != linkings) && (linkings.length > 0)) {
                        String name = "";
                        String phone = "";
                        String email = "";
                        for (int j = 0; j < linkings.length; j++) {
                            if (j > 0) {
                                name += "\t";
                                phone += "\t";
                                email += "\t";
                            }
                            name += linkings[j].sName;
                            phone += linkings[j].sPhone;
                            email += linkings[j].sEmail;
                        }
                        jsonRecord.put("Contacts", name);
                        jsonRecord.put("Phones", phone);
                        jsonRecord.put("Emails", email);
                    }
                } else if (sCol == 21) {
                    // Send the recurrence end along with the rule; -1 means it never ends.
                    String rrule = cursor.getString(sCol);
                    RecurringHelper rrh = new RecurringHelper(rrule, 0L);
                    if (rrh.m_lRecurrenceEndDate == -1L) {
                        jsonRecord.put("RecurrenceEnd", "");
                    } else {
                        jsonRecord.put("RecurrenceEnd", DateToString(rrh.m_lRecurrenceEndDate));
                    }
                    jsonRecord.put(key, rrule);
                } else {
                    jsonRecord.put(key, cursor.getString(sCol));
                }
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            cvUpdate.put("wirelessID", sUniqueId);
            
            App.DB.updateTask(cursor.getLong(0), cvUpdate);
            addToIdMap(84, cursor.getLong(0), sUniqueId);
        }
        
        Log.d("CloudSync", "getTask() returning " + cursor.getString(1));
        return jsonRecord;
    }

    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getMemo(Cursor cursor)
    {
        JSONObject jsonRecord      = new JSONObject();
        boolean    bNew            = false;
        String     sCategoryColors = "";
        // Column 6 holds the memo's unique id. A null or empty value gets a new random UUID.
        String     sUniqueId       = cursor.getString(6);
        
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try
        {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapM.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();

                if (sCol == 4) 
                {
                    // Send the category colors as well.
                	sCategoryColors = cursor.getString(sCol);
                    jsonRecord.put("CategoryColors", getCategoryColorList(sCategoryColors));
                    
                    // Strip the leading and trailing separators.
                    if (sCategoryColors.startsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(1);
                    }
                    if (sCategoryColors.endsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(0, sCategoryColors.length()-1);
                    }
                    jsonRecord.put(key, sCategoryColors.replace(';', '\t'));
                } else {
                    jsonRecord.put(key, cursor.getString(sCol));
                }
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            cvUpdate.put("wirelessID", sUniqueId);
            
            App.DB.updateMemo(cursor.getLong(0), cvUpdate);
            addToIdMap(77, cursor.getLong(0), sUniqueId);
        }
        
        Log.d("CloudSync", "getMemo() returning " + cursor.getString(1));
        return jsonRecord;
    }

    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getHistory(Cursor cursor)
    {
        JSONObject jsonRecord      = new JSONObject();
        boolean    bNew            = false;
        String     sCategoryColors = "";
        // Column 1 holds the history record's unique id. A null or empty value gets a new random
        // UUID.
        String     sUniqueId       = cursor.getString(1);
        
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try
        {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapH.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();
                
                if (sCol == 3) {
                    // Send the category colors as well.
                	sCategoryColors = cursor.getString(sCol);
                    jsonRecord.put("CategoryColors", getCategoryColorList(sCategoryColors));
                    
                    // Strip the leading and trailing separators.
                    if (sCategoryColors.startsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(1);
                    }
                    if (sCategoryColors.endsWith(";")) {
                        sCategoryColors = sCategoryColors.substring(0, sCategoryColors.length()-1);
                    }
                    jsonRecord.put(key, sCategoryColors.replace(';', '\t'));
                } else if (sCol == 6) {
                    jsonRecord.put(key, DateToString(cursor.getLong(sCol), true));
                } else if (sCol == 13) {
                    // Send the names, phones and emails of the linked contacts as tab separated lists.
                    Record.Contact[] linkings = Record.getLinkingInfo(
                            cursor.getString(13), 
                            cursor.getString(12));
                    if ((null != linkings) && (linkings.length > 0)) {
                        String name = "";
                        String phone = "";
                        String email = "";
                        for (int j = 0; j < linkings.length; j++) {
                            if (j > 0) {
                                name += "\t";
                                phone += "\t";
                                email += "\t";
                            }
                            name += linkings[j].sName;
                            phone += linkings[j].sPhone;
                            email += linkings[j].sEmail;
                        }
                        jsonRecord.put("Contacts", name);
                        jsonRecord.put("Phones", phone);
                        jsonRecord.put("Emails", email);
                    }
                } else {
                    jsonRecord.put(key, cursor.getString(sCol));
                }
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            cvUpdate.put("wirelessID", sUniqueId);
            
            // History records are saved through History.update rather than App.DB like the other
            // types.
            History.update(cursor.getLong(0), cvUpdate);
            addToIdMap(72, cursor.getLong(0), sUniqueId);
        }

        Log.d("CloudSync", "getHistory() returning " + cursor.getString(9));
        return jsonRecord;
    }
    
    /** Convert the record at the cursor's position to a JSON object that can be sent to the desktop.
     *  A new unique id is generated and saved if the record has none.
     *  @param  cursor  The cursor object.
     *  @return The JSON object.*/
    private JSONObject getCategory(Cursor cursor)
    {
        JSONObject jsonRecord      = new JSONObject();
        boolean    bNew            = false;
        // Column 18 holds the category's unique id. A null or empty value gets a new random UUID.
        String     sUniqueId       = cursor.getString(18);
        
        if((sUniqueId == null) || (sUniqueId.length() == 0))
        {
            sUniqueId = UUID.randomUUID().toString(); 
            bNew = true;
        }
        
        try
        {
            // First add the id.
            jsonRecord.put("Id", sUniqueId);
            
            // Then loop through the entries in the hash and put them into the newly created string.
            for (Map.Entry<String, Short> entry : m_sMapY.entrySet())
            {
                String key   = entry.getKey();
                Short  sCol  = entry.getValue();
                
                // Every mapped category column is sent unchanged as a string. Categories have no
                // specially handled fields.
                jsonRecord.put(key, cursor.getString(sCol));
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // If this was a new record then save the new GUID we generated.
        if(bNew == true)
        {
            ContentValues     cvUpdate  = new ContentValues();
            cvUpdate.put("wirelessID", sUniqueId);
            
            App.DB.updateCategory(cursor.getLong(0), cvUpdate);
            addToIdMap(89, cursor.getLong(0), sUniqueId);
        }
        
        Log.d("CloudSync", "getCategory() returning " + cursor.getString(1));
        return jsonRecord;
    }
    
}
