package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCursor;

import com.zaldanix.clusbsync.CL_Tables.Attachment.AttachmentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the app database with helpers for templates, memo sort times and attachments. The record
 * type codes are 1 contact, 2 event, 3 task, 4 memo, 6 expense, 7 history and 8 category.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase {
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;									// Our internal connection to the database
	private Context             mContext                = null;				// Copy of current context

	/**
	 * Called once per template field with its index in the field list; the returned value replaces
	 * the template value.
	 */
	private interface LoadTemplateListener {
	    public Object loadField(String field, int index, Object Value);
	}
	
	public Cursor templateToEvent(Cursor templateCursor) {
		return templateToRecord(CL_Tables.Events.EVENTS_FIELDS_ALL, templateCursor, new LoadTemplateListener() {
		    @Override
		    public Object loadField(String field, int index, Object Value) {
		        Calendar currentTime = Calendar.getInstance();
		        Calendar eventTime   = Calendar.getInstance();
		        
		        // Move the start and end times onto today's date, keeping the time of day
		        if ((index == 3 || index == 4) && Value != null && Value instanceof Long) {
		            eventTime.setTimeInMillis((Long)Value);
		            eventTime.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
		            eventTime.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
		            eventTime.set(Calendar.DAY_OF_MONTH, currentTime.get(Calendar.DAY_OF_MONTH));
		            Value = eventTime.getTimeInMillis();
		            Log.d("ClSqlDatabase", field + ": " + ClxSimpleDateFormat.formatCL(getContext(), eventTime.getTimeInMillis()));
		        }
		        return Value;
		    }
		});
	}

	public Cursor templateToTask(Cursor templateCursor) {
		return templateToRecord(CL_Tables.Tasks.TASKS_FIELDS_ALL, templateCursor);
	}

	public Cursor templateToMemo(Cursor templateCursor) {
		return templateToRecord(CL_Tables.Memos.MEMOS_FIELDS_ALL, templateCursor);
	} 

	public Cursor templateToExpense(Cursor templateCursor) {
		return templateToRecord(Expenses.EXPENSE_FIELDS_ALL, templateCursor);
	} 

	public Cursor templateToHistory(Cursor templateCursor) {
		return templateToRecord(History.FIELDS_ALL, templateCursor);
	} 

	public static Cursor contentValuesToCursor(String[] columns, ContentValues cvValues) {
        HashMap        <String, Integer>    hsColumns    = null;
	    ArrayList      <Object>             rowContents  = null;
	    MatrixCursor                        mcRet         = null;
	    
	    if (cvValues == null)
	        return null;
        
	    rowContents = new ArrayList <Object>();
	    hsColumns   = new HashMap <String, Integer>();

        try {
            // Create a cursor to hold our result
            mcRet = new MatrixCursor(columns, 1);

            // Initialize a HashMap to speed up column name to column number lookups
            // and populate our row with the appropriate number of entries.
            for (int i=0; i<columns.length; i++) {
                hsColumns.put(columns[i], i);
                rowContents.add(null);
            }
            
            // Loop through all of the values. We only store the ones that
            // already exist in the columns array.
            for (Map.Entry<String, Object> objValue : cvValues.valueSet()) {
                String strKey   = objValue.getKey();
                Object objValue2 = objValue.getValue();
                
                if (hsColumns.containsKey(strKey)) {
                    int  intIndex = hsColumns.get(strKey);
                    
                    if (objValue2 instanceof Integer) {
                        rowContents.set(intIndex, (Integer)objValue2);
                    } else if (objValue2 instanceof Long) {
                        rowContents.set(intIndex, (Long)objValue2);
                    } else if (objValue2 instanceof String) {
                        rowContents.set(intIndex, (String)objValue2);
                    } else if (objValue2 instanceof Boolean) {
                        rowContents.set(intIndex, (Boolean)objValue2);
                    } else if (objValue2 instanceof Double) {
                        rowContents.set(intIndex, (Double)objValue2);
                    }
                } else {
    	            Log.d("ClSqlDatabase", "contentValuesToCursor() Unsupported template field: " + strKey);
    	        }
            }
            
            // Add our row to the Cursor and return it to the caller
            mcRet.addRow(rowContents);
        } catch (Exception e) {
            Log.e("ClSqlDatabase", "contentValuesToCursor()", e);
            mcRet = null;
        }
        return mcRet;
    }
    
    public static ContentValues cursorToContentValues(Cursor cCursor) {
        ContentValues cvRet = null;
        
        if (cCursor == null)
            return null;
        
        cvRet = new ContentValues();
        
        // Only the cursor's current row is read, so the caller must position the cursor first. Any
        // exception returns null, never a partial set of values.
        try {        
            String columns[] = cCursor.getColumnNames();
            int numColumns = cCursor.getColumnCount();
            
            for (int i=0; i<numColumns; i++) {
                int columnType = getColumnType(cCursor, i);
                
                switch(columnType) {
                    case Cursor.FIELD_TYPE_STRING:  
                        cvRet.put(columns[i], cCursor.getString(i));
                        break;

                    case Cursor.FIELD_TYPE_INTEGER:  
                        cvRet.put(columns[i], cCursor.getLong(i));
                        break;
                        
                    case Cursor.FIELD_TYPE_FLOAT: 
                        cvRet.put(columns[i], cCursor.getDouble(i));
                        break;

                    // NULL and BLOB columns are read with getString.
                    default:
                        cvRet.put(columns[i], cCursor.getString(i));
                }
            }
        } catch (Exception e) {
            Log.e("ClSqlDatabase", "cursorToContentValues()", e);
            cvRet = null;
        }
        
        return cvRet;
    }
    
    @SuppressLint("NewApi")
    protected static int getColumnType(Cursor cCursor, int iColumn) throws Exception {
        // Returns -1 for a null cursor, for a column out of range, or when no type check matches.
        int iRet = -1;
        
        if (cCursor == null)
            return -1;
        
        if (iColumn < 0)
            return -1;
            
        if (iColumn >= cCursor.getColumnCount())
            return -1;
            
        // The cursor must be an SQLiteCursor that is already positioned on a row, since the type
        // is read from its window at getPosition(). Any other Cursor type fails this cast and the
        // exception goes to the caller.
        CursorWindow cw = ((SQLiteCursor)cCursor).getWindow();
        
        // Determine the type of data in the current row's column
        if (cw.isNull(cCursor.getPosition(), iColumn))         iRet = Cursor.FIELD_TYPE_NULL;
        else if (cw.isLong(cCursor.getPosition(), iColumn))    iRet = Cursor.FIELD_TYPE_INTEGER;
        else if (cw.isFloat(cCursor.getPosition(), iColumn))   iRet = Cursor.FIELD_TYPE_FLOAT;
        else if (cw.isString(cCursor.getPosition(), iColumn))  iRet = Cursor.FIELD_TYPE_STRING;
        else if (cw.isBlob(cCursor.getPosition(), iColumn))    iRet = Cursor.FIELD_TYPE_BLOB;
        
        return iRet;
    }
    
    /**
     * Returns a string array of column names based on the type passed in
     * @param iRecordType Type of record column names to return: 1 contact, 2 event, 3 task,
     *                4 memo, 6 expense, 7 history, 8 category
     * @return The column names, or null for an unknown type
     */
    public static String[] getFields(int iRecordType) {
        String[] sRet = null;
        
        // Code 5 has no case, so it returns null just like unknown codes. The codes match
        // tableNameToRecordType.
        switch(iRecordType) {
            case 1:  
                sRet = CL_Tables.ClxContacts.CONTACT_FIELDS_ALL; 
                break;
            case 2:    
                sRet = CL_Tables.Events.EVENTS_FIELDS_ALL; 
                break;
            case 3:     
                sRet = CL_Tables.Tasks.TASKS_FIELDS_ALL; 
                break;
            case 4:     
                sRet = CL_Tables.Memos.MEMOS_FIELDS_ALL; 
                break;
            case 6:  
                sRet = Expenses.EXPENSE_FIELDS_ALL; 
                break;
            case 7:  
                sRet = History.FIELDS_ALL; 
                break;
            case 8: 
                sRet = CL_Tables.Categories.CATEGORIES_FIELDS_ALL; 
                break;
        }
        return sRet;
    }
    
    protected void fixMemoSortTimes() {
        // Scan through all of the Memos and fix their sort time
        updateMemoSortTimes(0, 0);
    }
    
    protected void updateMemoSortTimes(long Time, long modifiedAfter) {
        Cursor            cMemos             = null;
        String[]          columns            = new String[3];
        long              memoID             = 0;
        long              memoModified       = 0;
        String[]          selectionArgs      = new String[2];
        ContentValues     cvMemos            = null;
        long              systemTime         = System.currentTimeMillis(); // used when a memo has no modified time
        
        columns[0] = "_id";
        columns[1] = "modifiedHH";
        columns[2] = "sortTime";
        selectionArgs[0] = "0";
        selectionArgs[1] = Long.toString(modifiedAfter);
        
        try {
            cvMemos = new ContentValues();
            
            // selectionArgs[1] is matched against modifiedPC, but the value written comes from
            // modifiedHH. With modifiedAfter 0, every memo with a sortTime of 0 or any modifiedPC
            // above 0 is selected.
            cMemos = getMemos(columns, "sortTime=? OR modifiedPC>?", selectionArgs, null);
            if (cMemos != null) {
                beginTransaction();
                
                for (boolean valid = cMemos.moveToFirst(); valid; valid = cMemos.moveToNext()) {
                    memoID       = cMemos.getLong(0);
                    memoModified = cMemos.getLong(1);
                    
                    // systemTime is taken once before the loop, so all memos without a modified
                    // time get the same sort time.
                    if (memoModified == 0)
                        memoModified = systemTime;
                    
                    cvMemos.clear();
                    // A nonzero Time forces every selected memo to that sort time.
                    if (Time != 0)
                        cvMemos.put("sortTime", Time);
                    else
                        cvMemos.put("sortTime", memoModified);
                    updateMemo(memoID, cvMemos);
                }
                
                endTransaction();
                cMemos.close();
            }
        } catch (Exception e) {
            Log.e("ClSqlDatabase", "updateMemoSortTime()", e);
        }
    }
    
    /**
     * Return a Cursor that holds our static list of location types. The columns are
     *   <b>_id</b> ID of the location type
     *   <b>name</b> Name of the location type.
     */
    public Cursor getLocationTypes() {
        // IDs 1 to 10 are fixed. The names come from string resources, so they follow the device
        // language.
        String[] columns = new String[2];
        MatrixCursor mCursor = null;
        
        columns[0] = "_id";
        columns[1] = "name"; 
        mCursor = new MatrixCursor(columns);
        mCursor.addRow(new Object[] {(long)1, mContext.getString(R.string.contacts)});
        mCursor.addRow(new Object[] {(long)2, mContext.getString(R.string.type_business)});
        mCursor.addRow(new Object[] {(long)3, mContext.getString(R.string.type_residence)});
        mCursor.addRow(new Object[] {(long)4, mContext.getString(R.string.type_office)});
        mCursor.addRow(new Object[] {(long)5, mContext.getString(R.string.type_vendor)});
        mCursor.addRow(new Object[] {(long)6, mContext.getString(R.string.type_restaurant)});
        mCursor.addRow(new Object[] {(long)7, mContext.getString(R.string.type_venue)});
        mCursor.addRow(new Object[] {(long)8, mContext.getString(R.string.type_resource)});
        mCursor.addRow(new Object[] {(long)9, mContext.getString(R.string.type_room)});
        mCursor.addRow(new Object[] {(long)10, mContext.getString(R.string.type_other)});
        
        return mCursor;
    }
    
    public ArrayList<String> getTimezonesInCalendarTable() {
        ArrayList<String> saTimezones = new ArrayList<String>();
        Cursor cCalendar = null;

        try {
            Log.d("ClSqlDatabase", "getTimezonesInCalendarTable()");

            // Get all of the timezones used by events in the Calendar database.
            cCalendar = mySqlDatabaseHelper.rawQuery("SELECT DISTINCT eventTZ FROM calendar", null);
            
            if (cCalendar != null) {
                for (boolean valid = cCalendar.moveToFirst(); valid; valid = cCalendar.moveToNext()) {
                    String eventTZ = cCalendar.getString(0);
                    
                    if (eventTZ != null)
                        eventTZ = eventTZ.trim();
                    
                    if (eventTZ != null && eventTZ.length() > 0)
                        saTimezones.add(eventTZ);
                }
                cCalendar.close();
            }
        } catch (Exception e) {
            Log.e("ClSqlDatabase", "getTimezonesInCalendarTable()", e);
        }

        return saTimezones;    
    }
    
    /**
     * Returns the ID of the attachment matching the wirelessID
     * @param wirelessID Wireless ID of the attachment to look for
     * @return The ID of the attachment with the given wirelessID or 0 if it can't be found.
     */
    public long getAttachmentIDByWirelessID(String wirelessID) {
        long ret = 0;
        String[] selectionArgs = new String[1];
        Cursor attachment = null;
        
        selectionArgs[0] = wirelessID;
        
        attachment = getAttachments(new String[] {"_id"}, "wirelessID=?", selectionArgs);
        if (attachment != null) {
            // Only the first match is used; 0 also means the query failed.
            if (attachment.moveToFirst())
                ret = attachment.getLong(0);
            
            attachment.close();
        }
        
        return ret;
    }
    
    public Cursor getAttachment(long attachmentID) {
        return getAttachments("_id=?", new String[]{Long.toString(attachmentID)});
    }
    
    public Cursor getAttachmentByMasterID(long masterID) {
        Cursor attachment = getAttachment(masterID);
        boolean valid = false;
        
        // When the direct _id lookup finds a row, the cursor comes back already moved to its first
        // row. The fallback cursor below comes back before the first row, so callers should call
        // moveToFirst() either way.
        if (attachment != null) {
            valid = attachment.moveToFirst();
            if (!valid) {
                attachment.close();
                attachment = null;
            }
        }
        
        if (!valid) {
            // Fall back to any attachment whose ID or masterID matches
            String[] selectionArgs = new String[2];
            selectionArgs[0] = Long.toString(masterID);
            selectionArgs[1] = Long.toString(masterID);
            // The _id clause has already failed at this point, so this in effect finds rows whose
            // masterID matches. The result may be empty or null.
            attachment = getAttachments("_id=? OR masterID=?", selectionArgs);
        }
        
        return attachment;
    }
    
    /**
     * This function searches for any attachments that match the given recordType and recordID
     * @param recordType
     * @param recordID
     * @return The caller is responsible for closing the cursor by calling attachments.close
     */
    public Cursor getAttachments(int recordType, long recordID) {
        String[] selectionArgs = new String[2];
        selectionArgs[0] = Integer.toString(recordType);
        selectionArgs[1] = Long.toString(recordID);
        return getAttachments("recordType=? AND recordID=?", selectionArgs);
    }

    /**
     * This function searches for any attachments that match the given Attachments fields
     * @param whereClause SQL WHERE clause to limit the query
     * @param whereArgs Where arguments for WHERE clause
     * @return The caller is responsible for closing the cursor by calling attachments.close
     */
    public Cursor getAttachments(String whereClause, String[] whereArgs) {
        return getAttachments(CL_Tables.Attachment.FIELDS_ALL, whereClause, whereArgs); 
    }
    
    /**
     * This function searches for any attachments that match the given Attachment fields and
     * returns the given columns
     * @param columns
     * @param whereClause SQL WHERE clause to limit the query
     * @param whereArgs Where arguments for WHERE clause
     * @return The caller is responsible for closing the cursor by calling attachments.close
     */
    public Cursor getAttachments(String[] columns, String whereClause, String[] whereArgs) {
        Cursor ret = null;
        
        try {
            ret = mySqlDatabaseHelper.query("attachments", columns, whereClause, whereArgs, null, null, null);
        } catch (Exception e) {
            Log.e("ClSqlDatabase", "getAttachments()", e);
        }
        return ret;
    }
    
    /**
     * This function searches for any attachments that match the given recordType and recordID
     * @param recordType
     * @param recordID
     * @return A list of attachment info objects that belong to the record
     */
    public ArrayList<AttachmentInfo> getAttachmentInfos(int recordType, long recordID) {
        ArrayList<AttachmentInfo> ret         = new ArrayList<AttachmentInfo>();
        Cursor                    attachments = getAttachments(recordType, recordID);
        
        if (attachments != null) {
            // Column indexes assume the order of CL_Tables.Attachment.FIELDS_ALL: 0 _id, 1 name, 2
            // file, 3 recordType, 4 recordID, 5 wirelessID, 6 modifiedHH, 7 size, 8 crc, 9
            // masterID. fixAttachmentValues45 and fixHasAttachment46 rely on the same positions,
            // so reordering that array breaks all three.
            while (attachments.moveToNext()) {
                AttachmentInfo attachmentInfo = new AttachmentInfo();

                attachmentInfo.ID           = attachments.getLong(0);
                attachmentInfo.File         = attachments.getString(2);
                attachmentInfo.Name         = attachments.getString(1);
                attachmentInfo.ModifiedHH   = attachments.getLong(6);
                attachmentInfo.RecordID     = attachments.getLong(4);
                attachmentInfo.RecordType   = attachments.getInt(3);
                attachmentInfo.WirelessID   = attachments.getString(5);
                attachmentInfo.Size         = attachments.getLong(7);
                attachmentInfo.CRC          = attachments.getLong(8);
                attachmentInfo.MasterID     = attachments.getLong(9);
                
                ret.add(attachmentInfo);
            }
            attachments.close();
        }
        
        return ret;
    }

    /**
     * Goes through the existing attachments for the given recordType and recordID
     * and updates them with the values of the respective newAttachments
     * @param recordType
     * @param recordID
     * @param newAttachments
     * @return true if any values were added, updated, or deleted, false if everything was the same
     */
    public boolean updateAttachmentsForRecord(int recordType, long recordID, ArrayList<AttachmentInfo> newAttachments) {
        boolean                   ret                 = false;
        ArrayList<AttachmentInfo> existingAttachments = getAttachmentInfos(recordType, recordID);
        ArrayList<AttachmentInfo> deleteList          = new ArrayList<CL_Tables.Attachment.AttachmentInfo>();
        ArrayList<AttachmentInfo> addList             = new ArrayList<CL_Tables.Attachment.AttachmentInfo>();
        ArrayList<AttachmentInfo> updateList          = new ArrayList<CL_Tables.Attachment.AttachmentInfo>();
        boolean                   found               = false;
        String                    attachmentPath      = App.getStorageLocationAttachments(mContext);
        
        Log.d("ClSqlDatabase", "updateAttachmentsForRecord() Existing: " + (existingAttachments != null ? existingAttachments.size(): 0) + ", Now: " + (newAttachments != null ? newAttachments.size(): 0));
        
        // Check to see if there are any new attachments that we need to add
        for (AttachmentInfo newInfo: newAttachments) {
            AttachmentInfo existingInfo = null; 

            // Ensure that the newInfo's record type and ID are correct
            newInfo.RecordType  = recordType;
            newInfo.RecordID    = recordID;
            
            found = false;
            for (AttachmentInfo attachmentInfo: existingAttachments) {
                if (newInfo.ID == attachmentInfo.ID) {
                    existingInfo = attachmentInfo;
                    found = true;
                    break;
                }
            }
            
            if (found == false) {
                addList.add(newInfo);
            } else {
                // Check to see if we need to update any fields
                if (!Utility.isStringSame(newInfo.File, existingInfo.File, true, true) ||
                    !Utility.isStringSame(newInfo.Name, existingInfo.Name, true, true) ||
                    !Utility.isStringSame(newInfo.WirelessID, existingInfo.WirelessID, true, true) ||
                    newInfo.ModifiedHH != existingInfo.ModifiedHH   ||
                    newInfo.RecordID != existingInfo.RecordID       ||
                    newInfo.RecordType != existingInfo.RecordType) {
                    updateList.add(newInfo);
                }
            }
        }
        
        // Check to see if there are any attachments that we need to delete
        for (AttachmentInfo existingInfo: existingAttachments) {
            found = false;
            
            for (AttachmentInfo newInfo: newAttachments) {
                if (newInfo.ID == existingInfo.ID) {
                    found = true;
                    break;
                }
            }
            
            if (found == false) {
                deleteList.add(existingInfo);
            }
        }
        
        // copyAttachmentFile runs first because it may rewrite info.File to a path relative to the
        // attachment directory. The lookup below only finds the file in that case, or when File
        // was already relative; otherwise ModifiedHH keeps the incoming value.
        for (AttachmentInfo info: addList) {
            copyAttachmentFile(info);

            File file = new File(attachmentPath + info.File);
            if (file.exists()) {
                info.ModifiedHH = file.lastModified();  // Update the modified time
                MediaScan.scanFile(mContext, file.getPath());
            }            
            
            insertAttachment(info.toContentValues());
        }
        
        for (AttachmentInfo info: updateList) {
            copyAttachmentFile(info);

            File file = new File(attachmentPath + info.File);
            if (file.exists()) {
                info.ModifiedHH = file.lastModified();  // Update the modified time
                MediaScan.scanFile(mContext, file.getPath());
            }            

            updateAttachment(info.ID, info.toContentValues());
        }

        for (AttachmentInfo info: deleteList) {
            // The count includes this row itself, because it has not been deleted yet. So <= 1
            // means no other row shares the file. Example: master 5 with two copies whose masterID
            // is 5 counts 3, and only the last one removed deletes the file.
            if (countAttachmentsByMasterID(info.MasterID) <= 1)
                deleteAttachmentFile(info);
            deleteAttachment(info.ID);
        }
        
        // The flag follows the new list's size even when nothing was added, updated or deleted.
        updateHasAttachment(recordType, recordID, newAttachments.size() > 0);
        
        ret = addList.size() > 0 || updateList.size() > 0 || deleteList.size() > 0;
        Log.d("ClSqlDatabase", "updateAttachmentsForRecord() added " + addList.size() + ", updated " + updateList.size() + ", deleted " + deleteList.size());
        return ret;
    }
    
    public int countAttachmentsByMasterID(long masterID) {
        int     ret            = 0;
        Cursor  cAttachments;
        
        // The master row also carries masterID=_id after updateAttachmentsMasterID, but with OR it
        // is counted once.
        cAttachments = getAttachments(new String[] {"count(*)"}, "_id=? OR masterID=?", new String[]{Long.toString(masterID), Long.toString(masterID)});
        if (cAttachments != null) {
            if (cAttachments.moveToFirst()) {
                ret = cAttachments.getInt(0);
            }
            cAttachments.close();
        }
        
        return ret;
    }
    
    public void updateAttachmentsMasterID() {
        String[] execArgs = new String[1];
        
        execArgs[0] = "0";
        // Rows with masterID 0 become their own master, so countAttachmentsByMasterID finds at
        // least the row itself.
        mySqlDatabaseHelper.execSQL("update attachments set masterID=_id where masterID=?", execArgs);
    }
    
    public void copyAttachmentFile(AttachmentInfo attachmentInfo) {
        File    oldFile    = new File(attachmentInfo.File);
        String attachmentPath = App.getStorageLocationAttachments(mContext);
        
        try {
            // Only files that exist and lie outside the attachment directory are copied. The
            // prefix test ignores case. When no copy happens, attachmentInfo.File is left exactly
            // as given.
            if (oldFile.exists() && !oldFile.getPath().toLowerCase().startsWith(attachmentPath.toLowerCase())) {
                File    newFile = new File(getUniqueAttachmentFileName(attachmentPath + oldFile.getName()));
                
                Log.d("ClSqlDatabase", "copyAttachmentFile(" + attachmentInfo.File + ") copying to " + newFile.getPath());
                Utility.copyFile(oldFile.getPath(), newFile.getPath(), false);
                // This is set only after the copy returns, so a failed copy leaves File pointing
                // at the original.
                attachmentInfo.File = CL_Tables.Attachment.getRelativePathFromFile(newFile.getPath());
                MediaScan.scanFile(mContext, newFile.getPath());
            }
        } catch (Exception e) {
            Log.e("ClSqlDatabase", "copyAttachmentFile(" + attachmentInfo.File + ")", e);
        }
    }
    
    public void deleteAttachmentFile(AttachmentInfo attachmentInfo) {
        File file = new File(attachmentInfo.File);
 
        // Is our file location just relative to the attachment directory
        if (!file.exists())
            file = new File(App.getStorageLocationAttachments(mContext) + attachmentInfo.File);
        
        if (file.exists()) {
            file.delete();
            MediaScan.scanFile(mContext, file.getPath());
        }
    }
    
    public void deleteAttachments(int recordType, long recordID) {
        ArrayList<AttachmentInfo> allAttachments = getAttachmentInfos(recordType, recordID);
        
        for (AttachmentInfo attachmentInfo: allAttachments) {
            if (countAttachmentsByMasterID(attachmentInfo.MasterID) <= 1)
                deleteAttachmentFile(attachmentInfo);
            deleteAttachment(attachmentInfo.ID);
        }
    }
    
    public static String getUniqueAttachmentFileName(String newFileName) {
        File    newFile    = new File(newFileName);
        int     loopNum    = 0;
        
        // Each try builds the suffix from the original name, so "a.jpg" becomes "a_1.jpg", then
        // "a_2.jpg", never "a_1_2.jpg". A name without a dot, such as "notes", becomes "notes_1".
        while (newFile.exists()) {
            loopNum++;

            int dotPos = newFileName.lastIndexOf(".");
            
            if (dotPos >= 0) {
                newFile = new File(newFileName.substring(0, dotPos) + "_" + loopNum + newFileName.substring(dotPos));
            } else
                newFile = new File(newFileName + "_" + loopNum);
        }
        
        return newFile.getPath();
    }
    
    protected void fixAttachmentValues45() {
        Cursor  attachments = null;
        String  attachmentPath = App.getStorageLocationAttachments(mContext);

        try {
            Log.d("ClSqlDatabase", "fixAttachmentValues45()");
            // Only rows whose size and crc are both 0 are treated as not yet filled in. A file
            // that cannot be read is left unchanged, so it is selected again on the next run.
            attachments = getAttachments("size=? AND crc=?", new String[] {"0","0"});
    
            if (attachments != null) {
                for (boolean valid = attachments.moveToFirst(); valid; valid = attachments.moveToNext()) {      
                    long   id         = attachments.getLong(0);
                    String file       = attachments.getString(2);
                    long   modified   = attachments.getLong(6);
                    // The file column is rewritten in relative form, while the file itself is read
                    // from the attachment directory.
                    String attachFile = CL_Tables.Attachment.getRelativePathFromFile(file);
                    byte[] binaryData = null;
                    
                    if (modified == 0)
                        modified = System.currentTimeMillis();
                    
                    // Read the file and set the size and CRC values
                    binaryData = Utility.fileToBinary(attachmentPath + attachFile);
                    if (binaryData != null) {
                        ContentValues cvValues = new ContentValues();
                        cvValues.put("file", attachFile);
                        cvValues.put("size", binaryData.length);
                        cvValues.put("crc", Long.valueOf(CL_Tables.Attachment.getCRC(binaryData)));
                        cvValues.put("modifiedHH", modified);
                        
                        updateAttachment(id, cvValues);
                    }
                }
                attachments.close();
            }
        } catch (Exception e) {
            Log.e("ClSqlDatabase", "fixAttachmentValues45()", e);
        }
        
    }
    
    protected void fixHasAttachment46() {
        ContentValues cvValues      = new ContentValues();
        Cursor        attachments   = null;
        int           recordType    = 0;
        long          recordID      = 0;
        
        attachments = getAttachments(null, null);
        if (attachments != null) {
            beginTransaction();
            // This only sets the flag to 1. Records that have no attachments keep whatever value
            // they already had.
            for (boolean valid = attachments.moveToFirst(); valid; valid = attachments.moveToNext()) {      
                recordType = attachments.getInt(3);
                recordID   = attachments.getLong(4);
                
                updateHasAttachment(recordType, recordID, true);
            }
            endTransaction();
            attachments.close();
        }
    }
    
    protected void updateHasAttachment(int recordType, long recordID, boolean hasAttachment) {
        ContentValues cvValues  = new ContentValues();
        int           value     = hasAttachment ? 1 : 0;
        
        // Record types 5, 8 and unknown types are ignored. Type 7 is updated through History
        // rather than an update method of this class.
        switch (recordType) {
            case 1:
                cvValues.clear();
                cvValues.put("hasAttachment", value);
                updateContact(recordID, cvValues);
                break;
            case 2:
                cvValues.clear();
                cvValues.put("hasAttachment", value);
                updateEvent(recordID, cvValues);
                break;
            case 3:
                cvValues.clear();
                cvValues.put("hasAttachment", value);
                updateTask(recordID, cvValues);
                break;
            case 4:
                cvValues.clear();
                cvValues.put("hasAttachment", value);
                updateMemo(recordID, cvValues);
                break;
            case 6:
                cvValues.clear();
                cvValues.put("hasAttachment", value);
                updateExpense(recordID, cvValues);
                break;
            case 7:
                cvValues.clear();
                cvValues.put("hasAttachment", value);
                History.update(recordID, cvValues);
                break;
            default:
                break;
        }
    }
    
    protected int tableNameToRecordType(String recordImageTableName) {
        int iRet = 0;
        
        // The name must not be null. Matching ignores case, "calendar" maps to event type 2, and
        // unknown names give 0.
        if (recordImageTableName.equalsIgnoreCase("contacts"))
            iRet = 1;
        else if (recordImageTableName.equalsIgnoreCase("calendar"))
            iRet = 2;
        else if (recordImageTableName.equalsIgnoreCase("tasks"))
            iRet = 3;
        else if (recordImageTableName.equalsIgnoreCase("memos"))
            iRet = 4;
        else if (recordImageTableName.equalsIgnoreCase("expenses"))
            iRet = 6;
        else if (recordImageTableName.equalsIgnoreCase("history"))
            iRet = 7;
        else if (recordImageTableName.equalsIgnoreCase("categories"))
            iRet = 8;
        
        return iRet;
    }
}
