/*
 * Provides the shared create, read, update and delete logic for one SQLite table; subclasses
 * supply the table name, key field, column list and create SQL. Most queries and writes go through
 * the global App.DB helper and return null, 0, false or -1 when it is absent. Column discovery and
 * schema patching use the handle passed to the constructor instead. Each write reports its change
 * type and id to one optional listener, and the threaded variants run a write on a new thread
 * before calling back. updateMissingFields compares the create SQL with the live columns and adds
 * the missing ones with ALTER TABLE.
 */
package com.zaldanix.clusbsync.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseTable
{
    /**
     * Starts as the shared static tag and is replaced in the constructor by the subclass's simple
     * class name, so log lines name the concrete table.
     */
    protected String                   TAG                = TAG_STATIC;
    /**
     * Holds the parameters of the latest getRecords call whose query did not throw; it is set only
     * after the query returns.
     */
    public ClSqlDatabase.QueryInfo     m_cLastQueryInfo   = null;
    protected SQLiteDatabaseHelper     m_cDB              = null;
    /**
     * Upper-cased column names of the live table. isField builds it lazily, and
     * updateMissingFields clears it when done.
     */
    private   HashMap<String, Boolean> m_hashFields       = null;
    /**
     * Only one listener is held, so setting another replaces it.
     */
    private OnDatabaseRecordChange     m_cRecordChangeListener = null;

    public static final String         AUTHORITY          = "com.zaldanix.clusb";
    protected static String            TAG_STATIC         = "BaseTable";

    public BaseTable(SQLiteDatabaseHelper db)
    {
        m_cDB = db;
        TAG = this.getClass().getSimpleName();
    }

    //------------------------------------------
    public abstract String getTableName();
    public abstract Uri getContentUri();
    public Uri getContentUri2()
    {
        // Appends a "#" path segment to the subclass's content URI.
        return Uri.withAppendedPath(getContentUri(), "#");
    }

    public abstract String getIDField();
    public abstract String getDeletedField();
    public abstract String getModifiedField();
    public abstract String getCreatedField();

    public abstract String[] getAllFields();
    public abstract String getCreateTable();

    //------------------------------------------
    public int getRecordType() { return 0; }

    //------------------------------------------
    public Cursor getRecords(String[] saFields, String sWhere, String[] saSelections, String sOrderBy)
    {
        return getRecords(saFields, sWhere, saSelections, sOrderBy, null, null);
    }

    //------------------------------------------
    public Cursor getRecords(String[] saFields, String sWhere, String[] saSelections, String sOrderBy, String groupBy, String limit)
    {
        Cursor cRecords = null;

        if(App.DB == null)
            return null;

        try
        {
            // Arguments go in the order table, columns, where, args, group by, having, order by,
            // limit, with having always null. An exception is logged and null is returned.
            cRecords = App.DB.mySqlDatabaseHelper.query(getTableName(), saFields, sWhere, saSelections, groupBy, null, sOrderBy, limit);
            m_cLastQueryInfo = new ClSqlDatabase.QueryInfo(getTableName(), saFields, sWhere, saSelections, sOrderBy, groupBy, limit);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "getRecords()", ex);
        }

        return cRecords;
    }

    //------------------------------------------
    public Cursor getRecords(String sWhere, String[] saSelections)
    {
        return getRecords(getAllFields(), sWhere, saSelections, null);
    }

    //------------------------------------------
    public Cursor getRecords(String sWhere, String[] saSelections, String sOrderBy)
    {
        return getRecords(getAllFields(), sWhere, saSelections, sOrderBy);
    }

    //------------------------------------------
    public Cursor getRecords()
    {
        return getRecords(getAllFields(), null, null, null);
    }

    //------------------------------------------
    public Cursor getRecord(long lID)
    {
        // Matches the key field through a bound parameter. For id 42 with a key field "_id", the
        // where is "_id=?" with the argument "42".
        return getRecords(getIDField() + "=?", new String[] { Long.toString(lID)});
    }

    //------------------------------------------
    public Cursor getRecord(long lID, String[] mAllFields)
    {
        return getRecords(mAllFields, getIDField() + "=?", new String[] { Long.toString(lID)}, null);
    }

    //------------------------------------------
    public long addRecord(ContentValues values)
    {
        long lID = 0;

        if(App.DB == null)
            return 0;

        // The id returned by the insert is both reported to the listener and returned to the
        // caller.
        lID = App.DB.mySqlDatabaseHelper.insert(getTableName(), null, values);
        notifyChange(ChangeType.Add, lID);
        return lID;
    }

    //------------------------------------------
    public boolean updateRecord(long lID, ContentValues values)
    {
        if(App.DB == null)
            return false;

        // True only if at least one row matched the id; the Edit notice is sent either way.
        boolean bRet = (App.DB.mySqlDatabaseHelper.update(getTableName(), values, getIDField() + "=?", new String[] { Long.toString(lID)}) > 0);
        notifyChange(ChangeType.Edit, lID);
        return bRet;
    }

    //------------------------------------------
    public int updateRecord(String sWhere, String[] saFilters, ContentValues values)
    {
        if(App.DB == null)
            return 0;

        int iCount = App.DB.mySqlDatabaseHelper.update(getTableName(), values, sWhere, saFilters);
        // Bulk updates report id 0 because no single record is identified.
        notifyChange(ChangeType.Edit, 0);
        return iCount;
    }

    //------------------------------------------
    public boolean deleteRecord(long lID)
    {
        if(App.DB == null)
            return false;

        // Let extending classes record the deletion if needed
        createDeletedEntry(lID);
        // The hook runs before the delete, so the row still exists when a subclass records it.
        boolean bRet = (App.DB.mySqlDatabaseHelper.delete(getTableName(), getIDField() + "=?", new String[]{Long.toString(lID)}) > 0);
        notifyChange(ChangeType.Delete, lID);
        return bRet;
    }

    //------------------------------------------
    public void createDeletedEntry(long lID) { }

    //------------------------------------------
    public int deleteRecords(String sWhere, String[] saFilters)
    {
        // -1 separates a missing database from a delete that matched no rows, which returns 0.
        if(App.DB == null)
            return -1;

        int iCount = App.DB.mySqlDatabaseHelper.delete(getTableName(), sWhere, saFilters);
        notifyChange(ChangeType.Delete, 0);
        return iCount;
    }

    //------------------------------------------
    public int deleteAllRecords()
    {
        // A null where and null arguments delete every row.
        int iCount = deleteRecords(null, null);
        notifyChange(ChangeType.Delete, 0);
        return iCount;
    }

    //------------------------------------------
    // @return true if the given values differ from the record in the table
    public boolean isRecordChanged(ContentValues cValues, long lID)
    {
        // Returns false when the record cannot be read or does not exist, so a missing row is not
        // treated as changed.
        Cursor          cRecords    = getRecord(lID);
        boolean         bRet        = false;
        HashMap<String, Boolean> cIgnoreFields = new HashMap<>();

        if(cRecords != null)
        {
            if(cRecords.moveToFirst() == true)
            {
                // The subclass's ignore list is turned into a lookup map for the comparison in
                // ClSqlDatabase.isRecordChanged.
                ArrayList<String> saIgnore = getRecordChangedIgnoreFields();
                if(saIgnore != null)
                {
                    for(String sField : saIgnore)
                        cIgnoreFields.put(sField, true);
                }

                bRet = ClSqlDatabase.isRecordChanged(cRecords, cValues, cIgnoreFields);
            }
            cRecords.close();
        }
        return bRet;
    }

    //------------------------------------------
    public int getRecordCount()
    {
        return getRecordCount(null, null);
    }

    //------------------------------------------
    public int getRecordCount(String sWhere, String[] saSelections)
    {
        int      iCount = 0;

        try
        {
            // Counts non-null key values rather than rows; for example, three rows with set keys
            // give 3. Any exception, including one caused by a missing database, is logged and
            // leaves the count at 0.
            String   saFields[] = { "COUNT(" + getIDField() + ")" };
            Cursor   cRecords   = App.DB.mySqlDatabaseHelper.query(getTableName(), saFields, sWhere, saSelections, null, null, null);

            if(cRecords != null)
            {
                if(cRecords.moveToFirst() == true)
                    iCount = cRecords.getInt(0);
                cRecords.close();
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "getRecords()", ex);
        }
        return iCount;
    }

    //------------------------------------------
    public void beginTransaction(String label)
    {
        if(App.DB == null)
            return;

        // Delegates to the global database and passes the label through.
        App.DB.beginTransaction(label);
    }

    //------------------------------------------
    public void endTransaction()
    {
        if(App.DB == null)
            return;

        App.DB.endTransaction();
    }

    //------------------------------------------
    public void cancelTransaction()
    {
        if(App.DB == null)
            return;

        App.DB.cancelTransaction();
    }

    //------------------------------------------
    public Context getContext()
    {
        return App.DB.getContext();
    }

    //------------------------------------------
    // Adds any fields found in the create table SQL that are missing from the table
    public void updateMissingFields()
    {
        String              sTable      = getTableName();
        String              sCreate     = getCreateTable();
        ArrayList<String>   saAlter     = new ArrayList<>();
        // Column definitions are taken from after the first "(" in the create SQL; if there is
        // none, nothing is done.
        int                 iIndex      = sCreate.indexOf("(");

        if(iIndex < 0)
            return;

        String sFields = sCreate.substring(iIndex + 1);
        // A trailing ";" is removed before the trailing ")", so the text after "(" in "T (ID
        // INTEGER, NAME TEXT);" becomes "ID INTEGER, NAME TEXT".
        if(sFields.endsWith(";"))
            sFields = sFields.substring(0, sFields.length() - 1);
        if(sFields.endsWith(")"))
            sFields = sFields.substring(0, sFields.length() - 1);

        ArrayList saFields = Utility.splitStringArrayList(sFields, ",");
        // Built fresh here so that it reflects the table's current columns.
        m_hashFields = buildFieldMap();

        int iCount = saFields.size();
        for(int i = 0; i < iCount; i++)
        {
            // The first space-separated token is taken as the column name. For example, " NAME
            // TEXT" trims to "NAME TEXT", and if NAME is not a live column, "ALTER TABLE T ADD
            // NAME TEXT" is queued.
            String sField = ((String)saFields.get(i)).trim();
            if(isField(Utility.firstToken(sField, " ")) == false)
                saAlter.add("ALTER TABLE " + sTable + " ADD " + sField);
        }

        int iAlterCount = saAlter.size();
        if(iAlterCount > 0)
            Log.d(TAG, "updateMissingFields(" + sTable + ") found " + saAlter.size() + " missing fields");

        // Statements are only collected during the scan and are run afterwards, each on the
        // constructor's handle.
        for(int i = 0; i < iAlterCount; i++)
        {
            String sSQL = saAlter.get(i);
            Log.d(TAG, "updateMissingFields(" + sTable + "): " + sSQL);
            m_cDB.execSQL(sSQL);
        }

        // Cleared so that later isField calls rebuild the map and see the added columns.
        m_hashFields = null;
    }

    //------------------------------------------
    public static enum ChangeType { None, Add, Edit, Delete };
    public interface OnDatabaseRecordChange
    {
        void onDatabaseRecordChange(String sTable, ChangeType changeType, long lID);
    }

    //------------------------------------------
    public static interface RecordChangedListener
    {
        void onAdded(long lID, ContentValues values);
        void onUpdated(long lID, ContentValues values);
        void onDeleted(long lID);
    }

    //------------------------------------------
    // Should be overridden by extending classes
    public ArrayList<String> updateDatabaseSchema(final long lDBVersionNewIn, final long lDBVersionOldIn)
    {
        return null;
    }

    //------------------------------------------
    // Should be overridden by extending classes
    // Returns the fields to ignore when isRecordChanged() compares a record.
    protected ArrayList<String> getRecordChangedIgnoreFields()
    {
        return null;
    }

    //------------------------------------------
    // Should be overridden by extending classes that support searching
    //
    // Arguments:
    //     saFields       - NULL to query all fields from table
    protected ClSqlDatabase.QueryInfo getSearchQuery(String[] saFields, String sValue, int iSearchType, String sExtendedWhere, String[] saParams)
    {
        return null;
    }

    //------------------------------------------
    // Should be overridden by extending classes that support searching
    public Cursor getSearchResults(Context context, String sQuery, int iSearchType, String sExtendedWhere, String[] saParams)
    {
        // The base returns null, so callers must handle a table without search support.
        Cursor cCursor = null;

        return cCursor;
    }

    public void setOnChangeListener(OnDatabaseRecordChange listener) { m_cRecordChangeListener = listener; }
    /**
     * Clears the listener only if the given one is the current one, so a stale caller cannot
     * remove a newer listener.
     */
    public void removeOnChangeListener(OnDatabaseRecordChange listener) { if(m_cRecordChangeListener == listener) m_cRecordChangeListener = null; }

    //------------------------------------------
    private void notifyChange(ChangeType cChangeType, long lID)
    {
        // Listener exceptions are logged and swallowed so that they never fail the write that
        // triggered them.
        try
        {
            if(m_cRecordChangeListener != null)
                m_cRecordChangeListener.onDatabaseRecordChange(getTableName(), cChangeType, lID);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "notifyChange()", ex);
        }
    }

    //------------------------------------------
    public void addRecordThreaded(final ContentValues values)
    {
        addRecordThreaded(values, null);
    }

    //------------------------------------------
    public void addRecordThreaded(final ContentValues values, final RecordChangedListener listener)
    {
        Log.d(TAG, "addRecordThreaded()");
        // Each call starts a new thread. The write runs on it, and the listener is then called on
        // that same thread after the write completes, not on the caller's thread.
        Thread thread = new Thread()
        {
            public void run()
            {
                super.run();

                long        lID = addRecord(values);

                if(listener != null)
                    listener.onAdded(lID, values);
            }
        };

        thread.start();
    }

    //------------------------------------------
    public void updateRecordThreaded(final long lID, final ContentValues values)
    {
        updateRecordThreaded(lID, values, null);
    }

    //------------------------------------------
    public void updateRecordThreaded(final long lID, final ContentValues values, final RecordChangedListener listener)
    {
        Log.d(TAG, "updateRecordThreaded(" + lID + ")");
        Thread thread = new Thread()
        {
            public void run()
            {
                super.run();

                // The callback fires even when no row was updated, because the update result is
                // ignored.
                updateRecord(lID, values);
                if(listener != null)
                    listener.onUpdated(lID, values);
            }
        };

        thread.start();
    }

    //------------------------------------------
    public void deleteRecordThreaded(final long lID)
    {
        deleteRecordThreaded(lID, null);
    }

    //------------------------------------------
    public void deleteRecordThreaded(final long lID, final RecordChangedListener listener)
    {
        Log.d(TAG, "deleteRecordThreaded(" + lID + ")");
        Thread thread = new Thread()
        {
            public void run()
            {
                super.run();

                // The callback fires whether or not a row was actually deleted.
                deleteRecord(lID);
                if(listener != null)
                    listener.onDeleted(lID);
            }
        };

        thread.start();
    }

    //------------------------------------------
    // Creates the HashMap containing all the tables field names the first time a field name needs to be looked up.
    protected HashMap<String, Boolean> buildFieldMap()
    {
        HashMap<String, Boolean>    hashFields  = new HashMap<>();
        String                      sTable      = getTableName();
        // Asks for the row with id 1 only to read the column names, which the cursor carries even
        // when no row matches.
        String                      sWhere      = getIDField() + "=?";
        String[]                    saWhere     = { "1" };
        Cursor                      cRecords    = null;

        try
        {
            try
            {
                // A failing query leaves cRecords null, which triggers the full-table query below.
                cRecords = m_cDB.query(sTable, null, sWhere, saWhere, null, null, null);
            }
            catch(Exception ex)
            {
                // Ignored, the whole table is queried below instead
            }

            // Fall back to querying the whole table to get the fields
            if(cRecords == null)
                cRecords = m_cDB.query(sTable, null, null, null, null, null, null);

            if(cRecords != null)
            {
                int iColCount = cRecords.getColumnCount();
                for(int i = 0; i < iColCount; i++)
                    hashFields.put(cRecords.getColumnName(i).toUpperCase(), true);

                cRecords.close();
                cRecords = null;
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "buildFieldMap()", ex);
        }

        // Closes the cursor if an exception skipped the close above.
        if(cRecords != null)
            cRecords.close();

        cRecords = null;

        return hashFields;
    }

    //------------------------------------------
    protected boolean isField(String sName)
    {
        // The first lookup queries the table, and later lookups reuse the map until
        // updateMissingFields clears it.
        if(m_hashFields == null)
            m_hashFields = buildFieldMap();

        return isField(m_hashFields, sName);
    }

    //------------------------------------------
    protected boolean isField(HashMap<String, Boolean> hashFields, String sName)
    {
        // A null map answers false for every name.
        if(hashFields != null)
            return hashFields.containsKey(sName.toUpperCase());
        return false;
    }

    //------------------------------------------
    public ContentValues getRecordAsValues(long lID)
    {
        return getRecordAsValues(lID, getAllFields());
    }

    //------------------------------------------
    public ContentValues getRecordAsValues(long lID, String[] saFields)
    {
        ContentValues   cValues = null;
        Cursor          cRecords = null;

        try
        {
            cRecords = getRecord(lID, saFields);
            // Only the first row is converted, and no row gives null. The finally block closes the
            // cursor in every case.
            if(cRecords != null && cRecords.moveToFirst() == true)
                cValues = toValues(cRecords);
        }
        catch(Exception e)
        {
            Log.e(TAG, "getRecordAsValues()", e);
        }
        finally
        {
            if(cRecords != null)
                cRecords.close();
            cRecords = null;
        }

        return cValues;
    }

    //------------------------------------------
    public ContentValues getRecordAsValues(String sWhere, String[] saFilters)
    {
        return getRecordAsValues(getAllFields(), sWhere, saFilters);
    }

    //------------------------------------------
    public ContentValues getRecordAsValues(String[] saFields, String sWhere, String[] saFilters)
    {
        ContentValues   cValues = null;
        Cursor          cRecords = null;

        try
        {
            cRecords = getRecords(saFields, sWhere, saFilters, null);
            if(cRecords != null && cRecords.moveToFirst() == true)
                cValues = toValues(cRecords);
        }
        catch(Exception e)
        {
            Log.e(TAG, "getRecordAsValues()", e);
        }
        finally
        {
            if(cRecords != null)
                cRecords.close();
            cRecords = null;
        }

        return cValues;
    }

    //------------------------------------------
    public List<ContentValues> getRecordsAsValues()
    {
        return getRecordsAsValues(null, null, null);
    }

    //------------------------------------------
    public List<ContentValues> getRecordsAsValues(String sWhere, String[] saFilters, String sOrderBy)
    {
        // Returns null when the query could not run, and an empty list when it matched nothing.
        Cursor cRecords = getRecords(getAllFields(), sWhere, saFilters, sOrderBy, null, null);
        if(cRecords != null)
        {
            List<ContentValues> values = toValuesArray(cRecords);
            cRecords.close();
            return values;
        }
        return null;
    }

    //------------------------------------------
    public static ContentValues toValues(Cursor cRecord)
    {
        if(cRecord == null)
            return null;

        ContentValues values = new ContentValues();

        int iFields = cRecord.getColumnCount();
        for(int i = 0; i < iFields; i++)
        {
            String sName = cRecord.getColumnName(i);
            // Each column is copied with the getter that matches its stored SQLite type, so an
            // INTEGER value becomes a Long and a REAL value becomes a Double.
            switch(cRecord.getType(i))
            {
                case Cursor.FIELD_TYPE_NULL:
                    // The cast selects the String overload, so the key is present with a null
                    // value.
                    values.put(sName, (String)null);
                    break;

                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(sName, cRecord.getLong(i));
                    break;

                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(sName, cRecord.getDouble(i));
                    break;

                case Cursor.FIELD_TYPE_STRING:
                    values.put(sName, cRecord.getString(i));
                    break;

                case Cursor.FIELD_TYPE_BLOB:
                    values.put(sName, cRecord.getBlob(i));
                    break;
            }
        }

        return values;
    }

    //------------------------------------------
    public static List<ContentValues> toValuesArray(Cursor cRecords)
    {
        if(cRecords == null)
            return null;

        List<ContentValues> mList = new ArrayList<>();

        try
        {
            // Walks from the first row. An exception stops the walk and returns the rows read so
            // far. The cursor is moved but not closed here.
            boolean bLoop = cRecords.moveToFirst();
            while(bLoop == true)
            {
                ContentValues values = toValues(cRecords);
                if(values != null)
                    mList.add(values);
                bLoop = cRecords.moveToNext();
            }
        }
        catch(Exception e)
        {
            // This is a static method, so the shared static tag is used instead of the
            // per-instance one.
            Log.e(TAG_STATIC, "toValuesArray()", e);
        }
        return mList;
    }
}
