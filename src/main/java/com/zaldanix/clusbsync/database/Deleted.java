/*
 * Defines the SQLite "deleted" table, where each row stores a record type, a record's ID and its
 * text, external and wireless IDs, and a modifiedHH value. The COL_ constants in Fields follow
 * both the CREATE_TABLE column order and the FIELDS_ALL order, so they index either one.
 */
package com.zaldanix.clusbsync.database;

public final class Deleted
{
    public static final String   TABLE_NAME               = "deleted";

    public static final String CREATE_TABLE = "" +
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
        Fields.AUTOID           + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
        Fields.RECORD_TYPE      + " INTEGER DEFAULT 0, " +
        Fields.MODIFIED_HH      + " INTEGER DEFAULT 0," +
        Fields.RECORDID         + " INTEGER DEFAULT 0, " +
        Fields.ID               + " TEXT, " +
        Fields.EXTERNALID       + " TEXT, " +
        Fields.WIRELESSID       + " TEXT DEFAULT ''" +
    ");";

    /**
     * Unlike Deals.Fields, this does not implement BaseColumns, so FIELDS_ALL starts with autoid
     * rather than _id.
     */
    public static class Fields
    {
        public static final String  AUTOID            = "autoid";
        public static final short   COL_ID            = 0;
        public static final String  RECORD_TYPE       = "recordType";    
        public static final short   COL_RECORDTYPE    = 1;
        public static final String  MODIFIED_HH       = "modifiedHH"; 
        public static final short   COL_MODIFIED_HH   = 2;
        public static final String  RECORDID          = "recordId"; 
        public static final short   COL_RECORDID      = 3;
        public static final String  ID                = "id";
        /**
         * Named COL_ID2 because COL_ID already refers to the autoid column; this one indexes the
         * text "id" column.
         */
        public static final short   COL_ID2           = 4;
        public static final String  EXTERNALID        = "externalId";
        public static final short   COL_EXTERNALID    = 5;
        public static final String  WIRELESSID        = "wirelessID";
        public static final short   COL_WIRELESSID    = 6;

        public static final String[] FIELDS_ALL =
        {
            AUTOID,
            RECORD_TYPE,
            MODIFIED_HH,
            RECORDID,
            ID,
            EXTERNALID,
            WIRELESSID
        };
    }
}
