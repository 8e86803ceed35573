/*
 * Describes the SQLite "deals" table and the column constants for reading it, converts calendar
 * dates to the millisecond values kept in the date columns, and builds the list of stages a deal
 * can take. CREATE_TABLE fixes the stored column order, while each COL_ index in Fields is a
 * position in the FIELDS_ALL projection, not in the table. getUntimedDate makes a UTC-noon value
 * from a year, month and day, and getUntimedDateLocal maps such a value back to local midnight of
 * the same day. getStages reads the deal stage rows in sort order, keeps the usable ones and
 * appends three fixed status entries after them.
 */
package com.zaldanix.clusbsync.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class Deals
{
    public static final Uri      CONTENT_URI              = Uri.parse( "content://com.zaldanix.clusb/deals");
    public static final String   TABLE_NAME               = "deals";
    /**
     * Queries that give no order sort deals alphabetically by subject.
     */
    public static final String   DEFAULT_SORT_ORDER       = Fields.SUBJECT;

    /**
     * IF NOT EXISTS lets this run on every open without failing on an existing table. New rows get
     * status 1 (STATUS_OPEN), stage 1 and record type 9 unless the insert sets them. The columns
     * here follow a different order from FIELDS_ALL, so the COL_ constants must not be used as
     * positions in a SELECT * result.
     */
    public static final String CREATE_TABLE = "" +
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
        Fields.ID                 + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
        Fields.UNUSED_ID          + " TEXT, " +
        Fields.ALARM_TIME         + " INTEGER DEFAULT 0, " +
        Fields.ACTUAL_CLOSE_DATE  + " INTEGER DEFAULT 0, " +
        Fields.EXTERNAL_ID        + " TEXT, " +
        Fields.LOCATION           + " TEXT DEFAULT '', " +
        Fields.NOTE               + " TEXT DEFAULT '', " +
        Fields.SUBJECT            + " TEXT DEFAULT '', " +
        Fields.ESTIMATED_CLOSE_DATE + " INTEGER DEFAULT 0, " +
        Fields.CATEGORY           + " TEXT DEFAULT '', " +
        Fields.MODIFIED_PC        + " INTEGER DEFAULT 0, " +
        Fields.MODIFIED_HH        + " INTEGER DEFAULT 0, " +
        Fields.CLX_DELETED        + " INTEGER DEFAULT 0, " +
        Fields.RECORD_TYPE        + " INTEGER DEFAULT 9, " +
        Fields.MULTICATEGORY      + " TEXT DEFAULT '', " +
        Fields.STATUS             + " INTEGER DEFAULT 1, " +
        Fields.PROBABILITY        + " INTEGER DEFAULT 0, " +
        Fields.OPEN_DATE          + " INTEGER DEFAULT 0, " +
        Fields.PRIVATE            + " INTEGER DEFAULT 0, " +
        Fields.MULTICONTACTIDS    + " TEXT DEFAULT '', " +
        Fields.MULTICONTACTNAMES  + " TEXT DEFAULT '', " +
        Fields.WIRELESSID         + " TEXT DEFAULT '', " +
        Fields.SOURCE             + " TEXT DEFAULT '', " +
        Fields.LASTSNOOZE         + " INTEGER DEFAULT 0, " +
        Fields.LOCATION_LONGITUDE + " REAL DEFAULT 0, " +
        Fields.LOCATION_LATITUDE  + " REAL DEFAULT 0, " +
        Fields.ALARMTONE          + " TEXT DEFAULT '', " +
        Fields.LOCATION_NAME      + " TEXT DEFAULT '', " +
        Fields.LOCATION_COMPANY   + " TEXT DEFAULT '', " +
        Fields.LOCATION_STREET    + " TEXT DEFAULT '', " +
        Fields.LOCATION_CITY      + " TEXT DEFAULT '', " +
        Fields.LOCATION_STATE     + " TEXT DEFAULT '', " +
        Fields.LOCATION_ZIP       + " TEXT DEFAULT '', " +
        Fields.LOCATION_COUNTRY   + " TEXT DEFAULT '', " +
        Fields.LOCATION_MAPTYPE   + " INTEGER DEFAULT 0, " +
        Fields.LOCATION_MAPFILE   + " TEXT DEFAULT '', " +
        Fields.LOCATION_MAPFILE_OTHER + " TEXT DEFAULT '', " +
        Fields.HASATTACHMENT      + " INTEGER DEFAULT 0, " +
        Fields.CREATEDATE         + " INTEGER DEFAULT 0, " +
        Fields.STAGE              + " INTEGER DEFAULT 1, " +
        Fields.TOTAL              + " INTEGER DEFAULT 0, " +
        Fields.CURRENCY           + " INTEGER DEFAULT 0, " +
        Fields.USER1              + " TEXT DEFAULT '', " +
        Fields.USER2              + " TEXT DEFAULT '', " +
        Fields.USERID             + " INTEGER DEFAULT 0, " +
        Fields.QUOTEWERKS_ID      + " TEXT DEFAULT '', " +
        Fields.PRICE              + " INTEGER DEFAULT 0, " +
        Fields.TOTAL_STRING       + " TEXT DEFAULT '', " +
        Fields.PRICE_STRING       + " TEXT DEFAULT '', " +
        Fields.MULTIUSERID        + " TEXT DEFAULT ''" +
    ")";
    
    // Deal status values
    public static final long STATUS_UNKNOWN     = 0;
    /**
     * These values go into the status column, whose table default of 1 makes a new deal open.
     */
    public static final long STATUS_OPEN        = 1;
    public static final long STATUS_INACTIVE    = 2;
    public static final long STATUS_CLOSED_WON  = 3;
    public static final long STATUS_CLOSED_LOST = 4;

    /**
     * Pairs each column name with its index in a cursor queried with FIELDS_ALL. A new column
     * needs an entry here, in CREATE_TABLE and in FIELDS_ALL, with matching positions.
     */
    public static class Fields implements BaseColumns
    {
        public static final String ID                  = "autoid";
        public static final short  COL_ID              = 0;
        public static final String SUBJECT             = "subject";
        public static final short  COL_SUBJECT         = 1;
        public static final String CATEGORY            = "clxcategory";
        public static final short  COL_CATEGORY        = 2;
        public static final String ESTIMATED_CLOSE_DATE= "estCloseDate";
        public static final short  COL_ESTIMATED_CLOSE_DATE  = 3;
        public static final String ACTUAL_CLOSE_DATE   = "actualCloseDate";
        public static final short  COL_ACTUAL_CLOSE_DATE = 4;
        public static final String NOTE                = "note";
        public static final short  COL_NOTE            = 5;
        public static final String LOCATION            = "location";
        public static final short  COL_LOCATION        = 6;
        public static final String ALARM_TIME          = "alarmDateTime";
        public static final short  COL_ALARMTIME       = 7;
        public static final String MULTICATEGORY       = "multiCategory";
        public static final short  COL_MULTICATEGORY   = 8;
        public static final String STATUS              = "status";
        public static final short  COL_STATUS          = 9;       
        public static final String PROBABILITY         = "probability";
        public static final short  COL_PROBABILITY     = 10;
        public static final String OPEN_DATE           = "openDate";
        public static final short  COL_OPEN_DATE       = 11;
        public static final String PRIVATE             = "private";
        public static final short  COL_PRIVATE         = 12;
        public static final String MULTICONTACTIDS     = "multiContactIds";
        public static final short  COL_MULTICONTACTIDS = 13;
        public static final String MULTICONTACTNAMES   = "multiContactNames";
        public static final short  COL_MULTICONTACTNAMES = 14;
        public static final String WIRELESSID          = "wirelessID";
        public static final short  COL_WIRELESSID      = 15;
        public static final String MODIFIED_HH         = "modifiedHH";
        public static final short  COL_MODIFIED_HH     = 16;
        public static final String MODIFIED_PC         = "modifiedPC";
        public static final short  COL_MODIFIED_PC     = 17;
        public static final String SOURCE             = "source";
        public static final short  COL_SOURCE         = 18;
        public static final String LASTSNOOZE         = "lastSnooze";
        public static final short  COL_LASTSNOOZE     = 19;
        public static final String LOCATION_LONGITUDE = "locLong";
        public static final short  COL_LOCATION_LONGITUDE = 20;
        public static final String LOCATION_LATITUDE  = "locLat";
        public static final short  COL_LOCATION_LATITUDE  = 21;
        public static final String UNUSED_ID           = "id";
        public static final short  COL_UNUSED_ID       = 22;
        public static final String EXTERNAL_ID        = "externalId";
        public static final short  COL_EXTERNAL_ID    = 23;
        public static final String ALARMTONE          = "alarmTone";
        public static final short  COL_ALARMTONE      = 24;
        public static final String LOCATION_NAME      = "locName";
        public static final short  COL_LOCATION_NAME  = 25;
        public static final String LOCATION_COMPANY   = "locCompany";
        public static final short  COL_LOCATION_COMPANY = 26;
        public static final String LOCATION_STREET    = "locStreet";
        public static final short  COL_LOCATION_STREET = 27;
        public static final String LOCATION_CITY      = "locCity";
        public static final short  COL_LOCATION_CITY  = 28;
        public static final String LOCATION_STATE     = "locState";
        public static final short  COL_LOCATION_STATE = 29;
        public static final String LOCATION_ZIP       = "locZip";
        public static final short  COL_LOCATION_ZIP   = 30;
        public static final String LOCATION_COUNTRY   = "locCountry";
        public static final short  COL_LOCATION_COUNTRY = 31;
        public static final String LOCATION_MAPTYPE   = "locMapType";
        public static final short  COL_LOCATION_MAPTYPE = 32;
        public static final String LOCATION_MAPFILE   = "locMapFile";
        public static final short  COL_LOCATION_MAPFILE = 33;
        public static final String LOCATION_MAPFILE_OTHER   = "locMapFileOther";
        public static final short  COL_LOCATION_MAPFILE_OTHER = 34;
        public static final String HASATTACHMENT   = "hasAttachment";
        public static final short  COL_HASATTACHMENT = 35;
        public static final String CREATEDATE   = "createDate";
        public static final short  COL_CREATEDATE = 36;
        public static final String STAGE   = "stage";
        public static final short  COL_STAGE = 37;
        public static final String TOTAL   = "total";
        public static final short  COL_TOTAL = 38;
        public static final String CURRENCY   = "currency";
        public static final short  COL_CURRENCY = 39;
        public static final String USER1   = "user1";
        public static final short  COL_USER1 = 40;
        public static final String USER2   = "user2";
        public static final short  COL_USER2 = 41;
        public static final String USERID   = "userID";
        public static final short  COL_USERID = 42;
        public static final String QUOTEWERKS_ID   = "quoteWerksID";
        public static final short  COL_QUOTEWERKS_ID = 43;
        public static final String PRICE   = "price";
        public static final short  COL_PRICE = 44;
        public static final String TOTAL_STRING   = "totalString";
        public static final short  COL_TOTAL_STRING = 45;
        public static final String PRICE_STRING   = "priceString";
        public static final short  COL_PRICE_STRING = 46;
        public static final String MULTIUSERID   = "multiUserID";
        public static final short  COL_MULTIUSERID = 47;
        /**
         * These two columns have no COL_ index and are not in FIELDS_ALL, so a FIELDS_ALL query
         * does not return them.
         */
        public static final String RECORD_TYPE        = "recordType";
        public static final String CLX_DELETED        = "clxdeleted";
        
        /**
         * Qualified with their table names for queries that join deals to contacts and categories.
         * The deals table also has a clxcategory column, so the bare name would be ambiguous in
         * such a join.
         */
        public static final String JOINED_FULLNAME = "contacts.fullName";
        public static final String JOINED_CATEGORY = "categories.clxcategory";
        
        /**
         * The order of this array is what every COL_ constant indexes, from _ID at 0 to
         * MULTIUSERID at 47. Its first entry is the BaseColumns _ID name, not ID.
         */
        public static final String[] FIELDS_ALL =
        {
            _ID,            
            SUBJECT,        
            CATEGORY,       
            ESTIMATED_CLOSE_DATE,
            ACTUAL_CLOSE_DATE,  
            NOTE,           
            LOCATION,       
            ALARM_TIME,     
            MULTICATEGORY,  
            STATUS,         
            PROBABILITY,    
            OPEN_DATE,      
            PRIVATE,        
            MULTICONTACTIDS,
            MULTICONTACTNAMES,
            WIRELESSID,
            MODIFIED_HH,    
            MODIFIED_PC,
            SOURCE,
            LASTSNOOZE,
            LOCATION_LONGITUDE,
            LOCATION_LATITUDE,
            UNUSED_ID,
            EXTERNAL_ID,
            ALARMTONE,
            LOCATION_NAME,
            LOCATION_COMPANY,
            LOCATION_STREET,
            LOCATION_CITY,
            LOCATION_STATE,
            LOCATION_ZIP,
            LOCATION_COUNTRY,
            LOCATION_MAPTYPE,
            LOCATION_MAPFILE,
            LOCATION_MAPFILE_OTHER,
            HASATTACHMENT,
            CREATEDATE,
            STAGE,
            TOTAL,
            CURRENCY,
            USER1,
            USER2,
            USERID,
            QUOTEWERKS_ID,
            PRICE,
            TOTAL_STRING,
            PRICE_STRING,
            MULTIUSERID
        };
        
        /**
         * Equals 48, the first index past FIELDS_ALL, so a projection that appends the joined full
         * name after all 48 fields finds it at this index. Adding a field to FIELDS_ALL moves it
         * up by one.
         */
        public final static short COL_JOINED_FULLNAME = (short) FIELDS_ALL.length;
    }

    /**
     * Builds the millisecond value of a date with no meaningful time by setting every field of a
     * UTC calendar to the given day at 12:00:00.000. For example, year 5, month 0, day 1 gives
     * noon UTC on the first day of January of year 5.
     */
    public static long getUntimedDate(int iYear, int iMonth, int iDay)
    {
        long   l = 0;
        Calendar calCurrent = null;
        
        // A year of zero or less stands for "no date" and returns 0 without touching a calendar.
        if(iYear > 0)
        {
            calCurrent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            
            calCurrent.set(Calendar.YEAR, iYear);
            // Calendar.MONTH is zero-based, so callers pass 0 for January. Because the default
            // Calendar is lenient, an out-of-range day rolls into the next month instead of
            // throwing.
            calCurrent.set(Calendar.MONTH, iMonth);
            calCurrent.set(Calendar.DAY_OF_MONTH, iDay);
            // Noon rather than midnight keeps the value on the same calendar day when it is shown
            // in any zone within twelve hours of UTC.
            calCurrent.set(Calendar.HOUR_OF_DAY, 12);
            calCurrent.set(Calendar.MINUTE, 0);
            calCurrent.set(Calendar.SECOND, 0);
            calCurrent.set(Calendar.MILLISECOND, 0);

            l = calCurrent.getTimeInMillis();
        }
        
        return l;      
    }

    /**
     * Reads the year, month and day of lDate as seen in UTC and returns local-zone midnight of
     * that same day. A getUntimedDate value for some day comes back as 00:00 local time on that
     * day. An input of 0 gives local midnight of the epoch's first day, which is 0 only when the
     * local zone is UTC.
     */
    public static long getUntimedDateLocal(long lDate)
    {
        long   l = 0;
        Calendar calUTC   = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calLocal = Calendar.getInstance();
        
        // The input is read in UTC to match how getUntimedDate wrote it, so the day does not shift
        // in zones behind or ahead of UTC.
        calUTC.setTimeInMillis(lDate);
        
        calLocal.set(Calendar.YEAR, calUTC.get(Calendar.YEAR));
        calLocal.set(Calendar.MONTH, calUTC.get(Calendar.MONTH));
        calLocal.set(Calendar.DAY_OF_MONTH, calUTC.get(Calendar.DAY_OF_MONTH));
        // Every time field is cleared because Calendar.getInstance starts at the current moment,
        // which would otherwise leak into the result.
        calLocal.set(Calendar.HOUR_OF_DAY, 0);
        calLocal.set(Calendar.MINUTE, 0);
        calLocal.set(Calendar.SECOND, 0);
        calLocal.set(Calendar.MILLISECOND, 0);

        l = calLocal.getTimeInMillis();
        
        return l;      
    }
    
    /**
     * Passes the semicolon-separated contact ID list to CL_Tables.getFirstEntryInList and returns
     * whatever that gives back.
     */
    public static String getFirstContact(String strMultiContactIDs)
    {
        return CL_Tables.getFirstEntryInList(strMultiContactIDs, ";");
    }
    
    /**
     * Class containing information on a Deal Stage including the name and ID. We
     * also include some deal status/stage information like STATUS_INACTIVE/STATUS_CLOSED_WON/
     * STATUS_CLOSED_LOST.
     *
     */
    public static class DealStageInfo
    {
        /**
         * Holds the stage row ID, or 0 for the inactive, closed-won and closed-lost entries that
         * getStages appends.
         */
        public long Stage;
        public String Name;
        /**
         * One of the STATUS_ values. A caller can tell a real stage (STATUS_OPEN) from a final
         * status by this field.
         */
        public long Status;
        
        public DealStageInfo(long iStageID, String strStageName, long iStatus)
        {
            Stage = iStageID;
            Name = strStageName;
            Status = iStatus;
        }

        /**
         * Returns only the name, so a list or spinner that shows items by their toString displays
         * the stage name.
         */
        @Override
        public String toString()
        {
            return Name;
        }
    }

    /**
     * Get an array containing all the stages.
     * @param c Context needed to access string resources.
     * @return The open stages followed by the inactive, closed won and closed lost entries.
     */
    public static ArrayList<DealStageInfo> getStages(Context c)
    {
        // Passes -1 as the parent stage, so no closed stage is let through unless some stage row
        // really has ID -1.
        return getStages(c, -1);
    }

    /**
     * Get an array containing all the stages used by deals. Optionally you can pass in the ID
     * of a current stage you are looking at. Closed stages are left out unless they
     * match that ID.
     * @param c Context needed to access string resources.
     * @param iParentStage The ID of a deal stage that is closed so you can use it even though it is filtered.
     * @return The open stages followed by the inactive, closed won and closed lost entries.
     */
    public static ArrayList<DealStageInfo> getStages(Context c, long iParentStage)
    {
        // Stage rows come first in their stored sort order, followed by the three fixed entries.
        // With no stage rows, or a null cursor, the result holds just those three.
        ArrayList<DealStageInfo> arr = new ArrayList<DealStageInfo>();
        
        // Reads every stage row ordered by the sortorder column.
        Cursor curDealStages = DealStages.Instance.getRecords(null, null, "sortorder");
        
        if(curDealStages != null)
        {
            boolean bOK = curDealStages.moveToFirst();     
            
            while(bOK)
            {
                // Reads by fixed position: column 0 is the stage ID, 1 is its name and 3 is its
                // closed flag.
                long iDealStageID = curDealStages.getLong(0);
                String strDealStageName = curDealStages.getString(1);
                long iClosed = curDealStages.getLong(3);
                
                // Don't include stages we can't use
                if(iClosed == 0 || iDealStageID == iParentStage)
                {
                    // Each kept stage is tagged STATUS_OPEN, even a closed one let in through
                    // iParentStage.
                    DealStageInfo deal = new DealStageInfo(iDealStageID, strDealStageName, Deals.STATUS_OPEN);
                    arr.add( deal );
                }
                
                bOK = curDealStages.moveToNext();
            }
            
            // Closed here, because the cursor never leaves this method.
            curDealStages.close();
        }
    
        // These entries use Stage 0 because they are deal statuses rather than stage rows, and
        // their names come from string resources in the current locale.
        DealStageInfo deal = new DealStageInfo(0, c.getString(R.string.status_inactive), Deals.STATUS_INACTIVE);
        arr.add( deal );
        deal = new DealStageInfo(0, c.getString(R.string.status_closed_won), Deals.STATUS_CLOSED_WON );
        arr.add( deal );
        deal = new DealStageInfo(0, c.getString(R.string.status_closed_lost), Deals.STATUS_CLOSED_LOST );
        arr.add( deal );
        
        // For example, open stages with IDs 4 and 7 give [4, 7, inactive, closed won, closed
        // lost].
        return arr;
    }
}
