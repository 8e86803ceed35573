/*
 * Defines the history table's schema and access helpers: column names, the CREATE statement, the
 * projection order that the COL_* indices refer to, and the type codes. The getHistory overloads
 * all end in the one taking a ClSqlDatabase. That method builds the projection map, optionally
 * joins categories or contacts, rewrites caller aliases and runs the query, logging and returning
 * null if anything throws. getRecord, delete, update, insert and isChanged act on a single record
 * by id, and their short overloads use App.DB. findDuplicates and addCategoryToHistory are built
 * on getHistory, getRecord and update, and every query built here replaces the shared static
 * m_cLastQueryInfo just before it runs.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements BaseColumns, so the inherited _ID and the AUTOID constant below name the same _id
 * column.
 */
public class History implements BaseColumns 
{
   private static final String TAG = "History";

   /**
    * Base URI handed to ClSqlDatabase for insert and delete; update and isChanged append the
    * record id, so id 42 addresses this URI followed by /42.
    */
   public static final Uri CONTENT_URI    = Uri.parse("content://com.zaldanix.clusb/history");
   public static final String TABLE_NAME = "history";
   
   public static final String AUTOID               = "_id";
   public static final String WIRELESSID           = "wirelessID";        
   public static final String CATEGORY             = "category";          
   public static final String MULTICATEGORY        = "multiCategory";     
   public static final String MODIFIED_PC          = "modifiedPC";        
   public static final String MODIFIED_HH          = "modifiedHH";        
   public static final String TIMESTAMP            = "timeStamp";         
   public static final String DURATION             = "duration";          
   public static final String PRIVATE              = "private";           
   public static final String SUBJECT              = "subject";           
   public static final String NOTE                 = "note";              
   public static final String TYPE                 = "type";              
   public static final String CONTACTIDS           = "contactIds";        
   public static final String CONTACTNAMES         = "contactNames";
   public static final String COMPANY              = "company";
   /**
    * The deleted flag is stored as clxdeleted. It and RECORDTYPE are not in FIELDS_ALL, so cursors
    * built from FIELDS_ALL do not return them.
    */
   public static final String DELETED              = "clxdeleted";
   public static final String RECORDTYPE           = "recordType";
   public static final String HASATTACHMENT        = "hasAttachment";     
   public static final String PRIORITY             = "priority";          
   public static final String PRIORITY_STRING      = "priorityString";    
   public static final String LOCATION             = "location";          
   public static final String LOCATION_LONGITUDE   = "locLong";          
   public static final String LOCATION_LATITUDE    = "locLat";           
   public static final String LOCATION_NAME        = "locName";          
   public static final String LOCATION_COMPANY     = "locCompany";       
   public static final String LOCATION_STREET      = "locStreet";        
   public static final String LOCATION_CITY        = "locCity";          
   public static final String LOCATION_STATE       = "locState";         
   public static final String LOCATION_ZIP         = "locZip";
   public static final String LOCATION_COUNTRY     = "locCountry";       
   public static final String LOCATION_MAPTYPE     = "locMapType";       
   public static final String LOCATION_MAPFILE     = "locMapFile";       
   /**
    * Location columns: longitude and latitude are REAL in the table, and all the others are TEXT
    * defaulting to the empty string.
    */
   public static final String LOCATION_MAPFILE_OTHER = "locMapFileOther";
   
   //SMS/MMS thread ID
   public static final String SMSTHREADID          = "smsThreadId";
   
   //Address used for an SMS or MMS message
   public static final String SMSADDRESS           = "smsAddress";
   
   //One of the SMS_MMS_TYPE_* values
   public static final String SMS_MMS_TYPE         = "smsMmsType";
   
   public static final String NATIVEID             = "nativeId";
   
   /**
    * Sorts on timeStamp, which the table stores as an INTEGER column.
    */
   public static final String DEFAULT_SORT         = TIMESTAMP;
   
   /**
    * Qualified names of columns in the joined contacts and categories tables; the join branches of
    * getHistory add or rewrite columns with them.
    */
   public static final String JOINED_FULLNAME      = "contacts.fullName";
   public static final String JOINED_CATEGORY      = "categories.clxcategory";
   
   /**
    * Column order here differs from FIELDS_ALL. The COL_* indices give cursor positions for
    * queries that project FIELDS_ALL, not the table's physical order.
    */
   public static final String createTableStr = "CREATE TABLE IF NOT EXISTS history (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, wirelessID TEXT DEFAULT '', subject TEXT DEFAULT '', type INTEGER DEFAULT 0, timeStamp INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, category TEXT DEFAULT '', multiCategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, private INTEGER DEFAULT 0, company TEXT DEFAULT '', note TEXT DEFAULT '', contactIds TEXT DEFAULT '', contactNames TEXT DEFAULT '', clxdeleted INTEGER DEFAULT 0, recordType INTEGER DEFAULT 7, hasAttachment INTEGER DEFAULT 0, priority INTEGER DEFAULT 2, priorityString TEXT DEFAULT '', location TEXT DEFAULT '', locLong REAL DEFAULT 0, locLat REAL DEFAULT 0, locName TEXT DEFAULT '', locCompany TEXT DEFAULT '', locStreet TEXT DEFAULT '', locCity TEXT DEFAULT '', locState TEXT DEFAULT '', locZip TEXT DEFAULT '', locCountry TEXT DEFAULT '', locMapType TEXT DEFAULT '', locMapFile TEXT DEFAULT '', locMapFileOther TEXT DEFAULT '', nativeId INTEGER DEFAULT 0, smsThreadId INTEGER DEFAULT 0, smsAddress TEXT DEFAULT '', smsMmsType INTEGER DEFAULT 0)";
   
   // Make sure to update FIELDS_ALL as well if you change the fields
   public static final short COL_ID                = 0;
   /**
    * Each index equals the position of its name in FIELDS_ALL; for example COL_CONTACTIDS is 12
    * because contactIds is the thirteenth entry. getRecord projects FIELDS_ALL, so these indices
    * read its cursor.
    */
   public static final short COL_WIRELESSID        = 1;
   public static final short COL_CATEGORY          = 2;
   public static final short COL_MULTICATEGORY     = 3;
   public static final short COL_MODIFIED_PC       = 4;
   public static final short COL_MODIFIED_HH       = 5;
   public static final short COL_TIMESTAMP         = 6;
   public static final short COL_DURATION          = 7;
   public static final short COL_PRIVATE           = 8;
   public static final short COL_SUBJECT           = 9;
   public static final short COL_NOTE              = 10;
   public static final short COL_TYPE              = 11;
   public static final short COL_CONTACTIDS        = 12;
   public static final short COL_CONTACTNAMES      = 13;
   public static final short COL_COMPANY           = 14;
   public static final short COL_HASATTACHMENT     = 15;
   public static final short COL_PRIORITY          = 16;
   public static final short COL_PRIORITY_STRING   = 17;
   public static final short COL_LOCATION          = 18;
   public static final short COL_LOCATION_LONGITUDE= 19;
   public static final short COL_LOCATION_LATITUDE = 20;
   public static final short COL_LOCATION_NAME     = 21;
   public static final short COL_LOCATION_COMPANY  = 22;
   public static final short COL_LOCATION_STREET   = 23;
   public static final short COL_LOCATION_CITY     = 24;
   public static final short COL_LOCATION_STATE    = 25;
   public static final short COL_LOCATION_ZIP      = 26;
   public static final short COL_LOCATION_COUNTRY  = 27;
   public static final short COL_LOCATION_MAPTYPE  = 28;
   public static final short COL_LOCATION_MAPFILE  = 29;
   public static final short COL_LOCATION_MAPFILE_OTHER = 30;
   public static final short COL_NATIVEID          = 31;
   public static final short COL_SMSTHREADID       = 32;
   public static final short COL_SMSADDRESS        = 33;
   public static final short COL_SMS_MMS_TYPE      = 34;
   
   /**
    * INCLUDE is true; the overloads pass !INCLUDE, that is false, to say that a join is not
    * wanted.
    */
   public static final boolean INCLUDE = true;

   /**
    * Default projection of 35 names. Its order must match the COL_* constants, and the static
    * block below maps each entry to itself for the query builder.
    */
   public static final String[] FIELDS_ALL = {
      History._ID, 
      History.WIRELESSID, 
      History.CATEGORY, 
      History.MULTICATEGORY,
      History.MODIFIED_PC, 
      History.MODIFIED_HH,
      History.TIMESTAMP, 
      History.DURATION, 
      History.PRIVATE, 
      History.SUBJECT,
      History.NOTE,
      History.TYPE,
      History.CONTACTIDS,
      History.CONTACTNAMES,
      History.COMPANY,
      History.HASATTACHMENT,
      History.PRIORITY,
      History.PRIORITY_STRING,
      History.LOCATION,
      History.LOCATION_LONGITUDE,
      History.LOCATION_LATITUDE,
      History.LOCATION_NAME,
      History.LOCATION_COMPANY,
      History.LOCATION_STREET,
      History.LOCATION_CITY,
      History.LOCATION_STATE,
      History.LOCATION_ZIP,
      History.LOCATION_COUNTRY,
      History.LOCATION_MAPTYPE,
      History.LOCATION_MAPFILE,
      History.LOCATION_MAPFILE_OTHER,
      History.NATIVEID,
      History.SMSTHREADID,
      History.SMSADDRESS,
      History.SMS_MMS_TYPE
   };

   public static final int TYPE_OTHER        = 0;
   public static final int TYPE_EVENT        = 1;
   public static final int TYPE_TASK         = 2;
   public static final int TYPE_CALL         = 3;
   public static final int TYPE_EMAIL        = 4;
   public static final int TYPE_NOTE         = 5;
   public static final int TYPE_SMS_MMS      = 6;

   /**
    * Number of TYPE_* codes, which run from 0 through 6.
    */
   public static final int TYPE_COUNT        = 7;
   
   /**
    * Values stored in the smsMmsType column; the table default is 0, SMS_MMS_TYPE_NONE.
    */
   public static final int SMS_MMS_TYPE_NONE = 0;
   public static final int SMS_MMS_TYPE_SMS  = 1;
   public static final int SMS_MMS_TYPE_MMS  = 2;

   /**
    * Turns a stored type code into a localized label. Any code outside 0 to 6 falls to the default
    * branch and gets the same Other label as TYPE_OTHER.
    */
   public static String getType(Context context, int iType)
   {
      switch(iType)
      {
      case TYPE_OTHER:
         return context.getString(R.string.Other);
         
      case TYPE_EVENT:
         return context.getString(R.string.Event);
      
      case TYPE_TASK:
         return context.getString(R.string.Task);
      
      case TYPE_CALL:
         return context.getString(R.string.action_call);
      
      case TYPE_EMAIL:
         return context.getString(R.string.label_contact_email);
      
      case TYPE_NOTE:
         return context.getString(R.string.note);
         
      case TYPE_SMS_MMS:
         return context.getString(R.string.type_text_message);
         
      default:
         return context.getString(R.string.Other);
      } //switch
   } //getType
   
   /**
    * Identity projection map from each FIELDS_ALL name to itself. Queries without a join use it
    * directly, and the join branches copy it before overriding entries.
    */
   private static HashMap<String, String> sHashMap;
   
   static
   {
      //Map every field to itself
      sHashMap = new HashMap<String, String>();
      // FIELDS_ALL holds no repeated names, so the containsKey guard puts each field exactly once.
      for (String sField : FIELDS_ALL)
      {
         if (sHashMap.containsKey(sField) == false) sHashMap.put(sField, sField);
      } //for
   } //static
   
   /**
    * Projects FIELDS_ALL, so the COL_* indices apply to the returned cursor.
    */
   public static Cursor getHistory(String sSubjectFilter, String sCategoryFilter, String sSortField, boolean bIncludePrivate)
   {
      return getHistory(FIELDS_ALL, sSubjectFilter, sCategoryFilter, sSortField, bIncludePrivate);
   } //getHistory 

   public static Cursor getHistory(String[] cProjection, String sSubjectFilter, String sCategoryFilter, String sSortField, boolean bIncludePrivate)
   {
      // Passes false for both joins.
      return getHistory(cProjection, sSubjectFilter, sCategoryFilter, sSortField, bIncludePrivate, !INCLUDE, !INCLUDE);
   } //getHistory 

   /**
    * Builds a WHERE clause from up to three filters joined with AND, collecting their arguments in
    * placeholder order, then delegates with no limit. For example, subject "lunch", category "*"
    * and bIncludePrivate false give "(subject LIKE ?) AND (private=?)" with the arguments
    * "%lunch%" and "0".
    */
   public static Cursor getHistory(String[] cProjection, String sSubjectFilter, String sCategoryFilter, String sSortField, boolean bIncludePrivate, boolean bJoinCategories, boolean bJoinContacts)
   {
      String        sSelection     = null;
      String[]      sSelectionArgs = null;
      ArrayList     sSelectionArgsArray = new ArrayList();

      //determine desired selection
      if (sSubjectFilter != null && sSubjectFilter.length() > 0)
      {
         // Substring match: the filter is wrapped in % wildcards and bound as an argument rather
         // than concatenated into the SQL.
         sSelection = "(" + SUBJECT + " LIKE ?)";
         sSelectionArgsArray.add("%" + sSubjectFilter + "%");
      } //if
      
      //Add cateogry filter if needed
      if (sCategoryFilter != null && sCategoryFilter.equalsIgnoreCase("*") == false && sCategoryFilter.length() > 0)
      {
         // Opens a parenthesised group; the category query fills it and the ")" appended after
         // that query closes it.
         if (sSelection != null && sSelection.length() > 0)
            sSelection += " AND (";
         else
            sSelection = "(";
         
         //With more than 20 categories, select by the excluded categories instead
         //if that list is shorter.
         boolean bInverseSelection = false;
         String  sCategoriesArray[] = null;
         String[] sExcludedCategories = null;            
         if (sCategoryFilter != null && sCategoryFilter.length() > 0)
         {
            // Splits the filter string into individual category names through
            // CL_Tables.Categories.categoriesToArray.
            sCategoriesArray = CL_Tables.Categories.categoriesToArray(sCategoryFilter);
            // With more than 20 chosen categories, the excluded list is fetched and used when it
            // is shorter. For example, 25 chosen with 4 excluded switches to the inverse form
            // because 4 < 25; at 20 or fewer the excluded list is never fetched.
            if (sCategoriesArray.length > 20)
            {
               sExcludedCategories = App.DB.getExcludedCategories(3, sCategoriesArray);
               if (sExcludedCategories.length < sCategoriesArray.length)
               {
                  bInverseSelection = true;
                  Log.d(TAG, "Using exclusive categories instead of inclusive");
               } //if
            } //if
         } //if
         
         // Only one of the include or exclude arrays is passed to getCategorySelectionQuery. The
         // result carries an SQL fragment over category and multiCategory, together with that
         // fragment's arguments.
         ClSqlDatabase.QueryInfo cQueryInfo = null;
         if (bInverseSelection == false)
            cQueryInfo = App.DB.getCategorySelectionQuery(CATEGORY, MULTICATEGORY, sCategoriesArray, null);
         else
            cQueryInfo = App.DB.getCategorySelectionQuery(CATEGORY, MULTICATEGORY, null, sExcludedCategories);
         
         if (cQueryInfo.m_sSelection != null)
         {
            sSelection += cQueryInfo.m_sSelection;

            //Add selection arguments
            if (cQueryInfo.m_sSelectionArgs != null)
            {
               // Category arguments follow the subject argument, which matches the order of their
               // placeholders in the selection.
               for (String sSelectionArg : cQueryInfo.m_sSelectionArgs) sSelectionArgsArray.add(sSelectionArg);
            } //if
         } //if
                  
         sSelection += ")";
      } //if
      
      //Only include private if caller asks
      if (bIncludePrivate == false)
      {
         // The private filter is appended last, so its "0" argument is the last one in the list.
         if (sSelection != null && sSelection.length() > 0) sSelection += " AND ";
         else sSelection = "";
         
         sSelection += "(" + PRIVATE + "=?)";
         sSelectionArgsArray.add("0");  //Represents false
      } //if

      sSelectionArgs = (String[])sSelectionArgsArray.toArray(new String[sSelectionArgsArray.size()]);
      
      // Passes a null limit; the seven-argument overload then runs the query against App.DB.
      return getHistory(cProjection, sSelection, sSelectionArgs, sSortField, bJoinCategories, bJoinContacts, null);
   } //getHistory
   
   public static Cursor getHistory(String[] cProjection, String sSelection, String[] sSelectionArgs, String sSortField)
   {
      // No joins and no limit, against App.DB.
      return getHistory(cProjection, sSelection, sSelectionArgs, sSortField, false, false);
   } //getHistory

   /**Get the History records
    * @param cProjection - can add "<field> AS <fieldRename>" to change the name of the field
    * @param limitStr - limit string, pass null for no limit
    */
   public static Cursor getHistory(String[] cProjection, String sSelection, String[] sSelectionArgs, String sSortField, String limitStr)
   {
      boolean bJoinCategories = !INCLUDE;   
      boolean bJoinContacts = !INCLUDE;
      // Same as the full form, with both joins off and App.DB as the database.
      return getHistory(cProjection, sSelection, sSelectionArgs, sSortField, bJoinCategories, bJoinContacts, limitStr); 
   } //getHistory

   
   public static Cursor getHistory(String[] cProjection, String sSelection, String[] sSelectionArgs, String sSortField, boolean bJoinCategories, boolean bJoinContacts)
   {
      return getHistory(App.DB, cProjection, sSelection, sSelectionArgs, sSortField, bJoinCategories, bJoinContacts, null);
   } //getHistory
   
   public static Cursor getHistory(String[] cProjection, String sSelection, String[] sSelectionArgs, String sSortField, boolean bJoinCategories, boolean bJoinContacts, String limitStr)
   {
      return getHistory(App.DB, cProjection, sSelection, sSelectionArgs, sSortField, bJoinCategories, bJoinContacts, limitStr);
   } //getHistory
   
   /**
    * Shared static holding the table, projection, selection, arguments and sort of the most recent
    * query from getHistory or getRecord. Each call replaces it just before its query runs.
    */
   public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
   /**
    * Sets up a SQLiteQueryBuilderHelper for the database's encryption state. It then chooses the
    * table expression and projection map from the join flags, with categories taking precedence
    * when both are set, rewrites caller AS aliases and runs the query. Any exception is logged and
    * null is returned, so callers must check for null.
    */
   public static Cursor getHistory(ClSqlDatabase cDB, String[] cProjection, String sSelection, String[] sSelectionArgs, String sSortField, boolean bJoinCategories, boolean bJoinContacts, String limitStr)
   {
      Cursor cCursor = null;
      try
      {
         SQLiteQueryBuilderHelper qb      = new SQLiteQueryBuilderHelper(cDB.isEncrypted());
   
         // Raw HashMap type; the join branches replace it with a fresh copy, so their overrides do
         // not touch sHashMap.
         HashMap projectionMap = sHashMap;
         
         // Each history row pairs with every category listed in its ;-delimited multiCategory.
         // When its category is empty or null, it also pairs with categories rows whose
         // specialCode is '100', so one history record can come back once for each matching
         // category.
         if (bJoinCategories == true)
         {
            projectionMap = new HashMap<String, String>();
            projectionMap.putAll(sHashMap);
            
            //Make sure to override any columns from the base table that containing the same name as a column in the joined table.
            projectionMap.put(AUTOID, TABLE_NAME + "." + AUTOID + " AS " + AUTOID);
            // With this join, the category key returns the joined categories.clxcategory under the
            // alias clxcategory instead of the history column.
            projectionMap.put(CATEGORY, JOINED_CATEGORY + " AS clxcategory");
            projectionMap.put(MODIFIED_HH, TABLE_NAME + "." + MODIFIED_HH + " AS " + MODIFIED_HH);
            projectionMap.put(MODIFIED_PC, TABLE_NAME + "." + MODIFIED_PC + " AS " + MODIFIED_PC);
            projectionMap.put(PRIVATE, TABLE_NAME + "." + PRIVATE + " AS " + PRIVATE);
            projectionMap.put(MULTICATEGORY, TABLE_NAME + "." + MULTICATEGORY + " AS " + MULTICATEGORY);
            
            // The two-step replace leaves exactly one qualified form whichever form the caller
            // used. Both "clxcategory" and "categories.clxcategory" end as
            // "categories.clxcategory", and both "_id" and "history._id" end as "history._id".
            if (sSortField != null)
            {
               sSortField = sSortField.replace(JOINED_CATEGORY, "clxcategory");
               sSortField = sSortField.replace("clxcategory", JOINED_CATEGORY);
               sSortField = sSortField.replace(TABLE_NAME + "." + AUTOID, AUTOID);
               sSortField = sSortField.replace(AUTOID, TABLE_NAME + "." + AUTOID);
            } //if
            
            // Ties private and multiCategory in the caller's selection to the history table inside
            // the joined query.
            if (sSelection != null)
            {
               sSelection = sSelection.replace(PRIVATE, TABLE_NAME + "." + PRIVATE);
               sSelection = sSelection.replace(MULTICATEGORY, TABLE_NAME + "." + MULTICATEGORY);
            } //if
            
            //';' || MultiCategory has ';' past end, so being careful in queries
            qb.setTables("history INNER JOIN categories ON (history.multiCategory LIKE ('%;' || categories.clxcategory || ';%') OR ((history.category='' OR history.category IS NULL) AND categories.specialCode='100'))");
         } //if
         else if (bJoinContacts == true)
         {
            // Used only when bJoinCategories is false. The LEFT JOIN keeps history rows that have
            // no matching contact, and a row repeats once for each contact whose autoid appears as
            // ;id; in contactIds.
            ArrayList cFields = new ArrayList();
            projectionMap = new HashMap<String, String>();
            projectionMap.putAll(sHashMap);
            
            //Make sure to override any columns from the base table that containing the same name as a column in the joined table.
            projectionMap.put(AUTOID, TABLE_NAME + "." + AUTOID + " AS " + AUTOID);
            projectionMap.put(JOINED_FULLNAME, JOINED_FULLNAME);
            
            String sField, sRename;
            // Every history column except _id is mapped as history.<col> AS <col>; _id already got
            // its qualified entry just above.
            for (int i = 0; i < FIELDS_ALL.length; i++)
            {
               sField = FIELDS_ALL[i];
               if (sField.equalsIgnoreCase(History.AUTOID) == false)
               {
                  sRename = History.TABLE_NAME + "." + sField + " AS " + sField;
                  projectionMap.put(sField, sRename);
               } //if not autoid
            } //for i
            
            //Add get fullName field from contacts database
            for (int i = 0; i < cProjection.length; i++) cFields.add(cProjection[i]);
            // contacts.fullName is added after the caller's columns in a new array, so the array
            // passed in is not altered by this branch.
            cFields.add(JOINED_FULLNAME);
            cProjection = (String[])cFields.toArray(new String[cFields.size()]);
            
            if (sSelection != null)
            {
               // Only multiCategory is qualified in the selection for the contacts join.
               sSelection = sSelection.replace(MULTICATEGORY, TABLE_NAME + "." + MULTICATEGORY);
            } //if
                        
            qb.setTables("history LEFT JOIN contacts ON (history.contactIds LIKE ('%;' || contacts.autoid || ';%'))");
         } //else if
         else
         {
            qb.setTables(TABLE_NAME);
         } //else
         
         //If caller includes custom "AS" fields, handle them here
         String sAsField[] = null;
         // A caller entry of the form "<col> AS <alias>" becomes a map entry from the alias to the
         // full expression, and its projection slot is replaced by the alias. For example,
         // "subject AS title" maps title to "subject AS title". Only an uppercase " AS " with
         // spaces is split, and the slot is rewritten in the array in use, which is the caller's
         // own array unless the contacts branch made a copy.
         int iColumns = cProjection.length;
         for (int i = 0; i < iColumns; i++)
         {
            sAsField = cProjection[i].split(" AS ");
            if (sAsField != null && sAsField.length == 2)
            {
               projectionMap.put(sAsField[1], cProjection[i]);
               cProjection[i] = sAsField[1];
            } //if
         } //for
         
         //Map projection fields missing from the projection map to themselves
         for (iColumns = 0; iColumns < cProjection.length; iColumns++)
         {
            // Gives each remaining requested column, such as a raw expression, an identity entry,
            // so the map covers every projected column.
            if (projectionMap.containsKey(cProjection[iColumns]) == false)
            {
               projectionMap.put(cProjection[iColumns], cProjection[iColumns]);
            } //if
         } //for
         
         qb.setProjectionMap(projectionMap);
         
         // The query info records whether the categories join was used.
         m_cLastQueryInfo = new ClSqlDatabase.QueryInfo(TABLE_NAME, cProjection, sSelection, sSelectionArgs, sSortField, bJoinCategories);
         
         // A null limitStr means no LIMIT clause.
         cCursor = qb.query(
                 cDB.mySqlDatabaseHelper,   // The database to query
                 cProjection,           // The columns to return from the query
                 sSelection,            // The where clause
                 sSelectionArgs,        // The values for the where clause
                 null,        // don't group the rows
                 null,        // don't filter by row groups
                 sSortField,          // The sort order
                 limitStr);           // The limit
      } //try
      catch(Exception e)
      {
         Log.e(TAG, "getHistory failed", e);

         cCursor = null;
      } //catch

      return cCursor;
   } //getHistory
 
   /**
    * Uses App.DB.
    */
   public static Cursor getRecord(long lRecordId)
   {
      return getRecord(App.DB, lRecordId);
   } //getRecord
   
   /**
    * Fetches one record by _id with the FIELDS_ALL projection and no sort, so the COL_* indices
    * read the cursor. An unknown id gives an empty cursor, while an exception gives null.
    */
   public static Cursor getRecord(ClSqlDatabase cDB, long lRecordId)
   {
      Cursor cCursor = null;
      try
      {
         SQLiteQueryBuilderHelper qb      = new SQLiteQueryBuilderHelper(cDB.isEncrypted());
   
         qb.setTables(TABLE_NAME);
         qb.setProjectionMap(sHashMap);
         
         String[] cProjection = FIELDS_ALL;
         // The id is a number, so it is concatenated into the selection and no arguments are
         // bound; 42 gives "_id=42".
         String sSelection = AUTOID + "=" + Long.toString(lRecordId);
         String[] sSelectionArgs = null;
         // Replaces the shared last-query info with this single-record query.
         m_cLastQueryInfo = new ClSqlDatabase.QueryInfo(TABLE_NAME, cProjection, sSelection, sSelectionArgs, null);
         
         cCursor = qb.query(
             cDB.mySqlDatabaseHelper,   // The database to query
             cProjection,           // The columns to return from the query
             sSelection,            // The where clause
             sSelectionArgs,        // The values for the where clause
             null,        // don't group the rows
             null,        // don't filter by row groups
             null);          // The sort order
      } //try
      catch(Exception e)
      {
         Log.e(TAG, "getHistory failed", e);

         cCursor = null;
      } //catch

      return cCursor;
   } //getRecord

   public static int delete(long id)
   {
      return delete(App.DB, id);
   } //delete
   
   /**Delete the History record with the given ID and update the hasHistory field of its contacts
    * @param cDB
    * @param id
    * @return the number of records removed
    */
   public static int delete(ClSqlDatabase cDB, long id)
   {
      //Get the associated contacts so we can update the hasHistory
      //field for them.
      String sAssociatedContacts = null;
      // Contact ids are read before the delete because the record is gone afterwards. If the
      // record is missing or cannot be read, null is passed on to updateContactHasHistory.
      Cursor cRecord = History.getRecord(id);
      if (cRecord != null)
      {
         if (cRecord.moveToFirst() == true) sAssociatedContacts = cRecord.getString(History.COL_CONTACTIDS);
         cRecord.close();
      } //if
      
      // The count returned by cDB.delete for this id is returned unchanged at the end.
      int iRecordsDeleted = cDB.delete(CONTENT_URI, id);
      
      //Update HasHistory field for all contacts associated with this
      //history record.
      cDB.updateContactHasHistory(sAssociatedContacts); 
      
      return iRecordsDeleted;
   } //delete

   public static int update(long id, ContentValues values)
   {
      return update(App.DB, id, values);
   } //update

   /**
    * Addresses the record by appending its id to CONTENT_URI, with no extra selection; the count
    * comes straight from cDB.update.
    */
   public static int update(ClSqlDatabase cDB, long id, ContentValues values)
   {
      return cDB.update(Uri.withAppendedPath(CONTENT_URI, Long.toString(id)), values, null, null);             
   } //update
   
   public static long insert(ContentValues values)
   {
      return insert(App.DB, values);
   } //insert 
   
   public static long insert(ClSqlDatabase cDB, ContentValues values)
   {         
      // Returns the id that cDB.insert gives for the new row, unchanged.
      long id = cDB.insert(CONTENT_URI, values);
      return id;
   } //insert

   public static boolean isChanged(ContentValues values, long id)
   {
      return isChanged(App.DB, values, id);
   } //isChanged
   
   public static boolean isChanged(ClSqlDatabase cDB, ContentValues values, long id)
   {
      // The comparison between values and the stored record at this id is done entirely by
      // cDB.isRecordChanged.
      return cDB.isRecordChanged(Uri.withAppendedPath(CONTENT_URI, Long.toString(id)), values);
   } //isChanged
   
   /**@param values
    * @return IDs of existing records with the same subject, type, and timestamp, or null if none
    */
   public static long[] findDuplicates(ContentValues values)
   {
      // The values -1, 0 and null mean a criterion is absent; the overload below skips each of
      // them as a filter.
      int iType = -1;
      long lTimeStamp = 0;
      String sSubject = null;
      
      //Determine search criteria from values provided
      if (values.containsKey(History.TYPE) == true) iType = values.getAsInteger(History.TYPE);
      if (values.containsKey(History.SUBJECT) == true) sSubject = values.getAsString(History.SUBJECT);
      if (values.containsKey(History.TIMESTAMP) == true) lTimeStamp = values.getAsLong(History.TIMESTAMP).longValue();
     
      return findDuplicates(iType, lTimeStamp, sSubject);
   } //findDuplicates
   
   /**Overload to make calling this class simpler without having to build a ContentValues object.
    * @return IDs of duplicate records, or null if none
    */
   public static long[] findDuplicates(int iType, long lTimeStamp, String sSubject)
   {
      ArrayList<Long> cDuplicateRecordList = new ArrayList<Long>();
      ArrayList cSelectionArgs = new ArrayList();
      ArrayList sFilters = new ArrayList();
      
      String sSelection = "";
      String sProjection[] = {_ID};
      
      // Exact subject match, unlike the LIKE filter in getHistory.
      if (sSubject != null && sSubject.length() > 0)
      {
         sFilters.add(SUBJECT + "=?");
         cSelectionArgs.add(sSubject);
      } //if
      
      if (lTimeStamp != 0)
      {
         sFilters.add(TIMESTAMP + "=?");
         cSelectionArgs.add(Long.toString(lTimeStamp));
      } //if
      
      // Type 0 (TYPE_OTHER) is a real code, so only negative values skip this filter.
      if (iType >= 0)
      {
         sFilters.add(TYPE + "=?");
         cSelectionArgs.add(Long.toString(iType));         
      } //if
      
      //Make sure record is not already marked as deleted, then no longer a dup
      sFilters.add(History.DELETED + "=?");
      // Always added: records already flagged in clxdeleted are never reported as duplicates.
      cSelectionArgs.add("0"); //Represents false
      
      // Always true, because the deleted filter is always present, so with no other criteria every
      // non-deleted record matches. For example, type 3, timestamp 1000 and subject "Call" give
      // "subject=? AND timeStamp=? AND type=? AND clxdeleted=?" with the arguments Call, 1000, 3
      // and 0.
      if (sFilters.size() > 0)
      {
         int iFilters = sFilters.size();
         for (int i = 0; i < iFilters; i++)
         {
            if (i > 0) sSelection += " AND ";
            sSelection += (String)sFilters.get(i);
         } //for
         
         //Collect the IDs of all records matching the filters
         Cursor cExistingHistory = null;
         String[] args = (String[])cSelectionArgs.toArray(new String[cSelectionArgs.size()]);
         // Four-argument getHistory: no joins, App.DB and no limit. Column 0 is _id because it is
         // the only projected column.
         cExistingHistory = getHistory(sProjection, sSelection, args, null);
         if (cExistingHistory != null)
         {
            Long lHistoryId = 0L;
            boolean bExists = cExistingHistory.moveToFirst();
            while(bExists == true)
            {
               lHistoryId = cExistingHistory.getLong(0);
               
               cDuplicateRecordList.add(lHistoryId);
               
               bExists = cExistingHistory.moveToNext();
           } //while
            
            cExistingHistory.close();
         } //if
      } //if
      
      // Stays null rather than becoming an empty array when nothing matches.
      long[] arrDuplicates = null;
      if (cDuplicateRecordList.size() > 0)
      {
         arrDuplicates = new long[cDuplicateRecordList.size()];
         for (int i = 0; i < arrDuplicates.length; i++)
         {
            arrDuplicates[i] = cDuplicateRecordList.get(i).longValue();
         } //for
      } //if
            
      Log.d(TAG, "findDuplicates(" + iType + ", " + sSubject + ") found " + cDuplicateRecordList.size() + " matches (0 ignored since already in sync)");    
      
      return arrDuplicates;
   } //findDuplicates

   /**
    * @param sCategory - category to add
    * @param lID - history record to add category to
    * @param bHistoryRecordIsNew - if true, the existing record is not read first
    */
   public static void addCategoryToHistory(String sCategory, long lID, boolean bHistoryRecordIsNew)
   {
      ContentValues cHistoryValues = new ContentValues();
      Cursor        cRecord        = null;
         
      String sMainCategory  = null;
      String sMultiCategory = null;
      
      // A new record is not read, so both strings stay null and category and multiCategory are set
      // from scratch.
      if (bHistoryRecordIsNew == false) cRecord = getRecord(lID);
      if (cRecord != null)
      {
         if (cRecord.moveToFirst() == true)
         {
            sMainCategory  = cRecord.getString(History.COL_CATEGORY);
            sMultiCategory = cRecord.getString(History.COL_MULTICATEGORY);
         } //if
         
         cRecord.close();
      } //if

      //If the main category is empty, use this one
      if (sMainCategory == null || sMainCategory.length() == 0)
      {
         // Filled only when the main category is empty, so an existing main category is kept.
         cHistoryValues.put(CATEGORY, sCategory);
      } //if
         
      //Add the category if it doesn't exist
      if (sMultiCategory == null || sMultiCategory.length() == 0)
      {
         //If the multicategory is empty, set it to ;<category>;
         sMultiCategory = ";" + sCategory + ";";
      } //if
      else
      {
         // The search includes the delimiters so that a category is not matched inside a longer
         // name; ";Art;" is not found in ";Artwork;".
         int iPos = sMultiCategory.indexOf(";" + sCategory + ";"); //search for specific category
         // For example, ";A;B" without C first becomes ";A;B;" and then ";A;B;C;".
         if (iPos < 0)
         {
            //Not found, add it
            String sSearch = sMultiCategory;
             
            //Make sure cateogry ends in ; before appending to it
            if (sSearch.endsWith(";") == false) sSearch += ";";
            
            //Make sure to add category in the proper format, which ends in a ';'
            sMultiCategory = sSearch + sCategory + ";";
         } //if
      } //else
      
      // Written even when the category was already present, so the update always rewrites
      // multiCategory and refreshes modifiedHH.
      cHistoryValues.put(History.MULTICATEGORY, sMultiCategory);
       
      //Mark the history record as changed
      cHistoryValues.put(History.MODIFIED_HH, System.currentTimeMillis());

      //Update changes to database
      History.update(lID, cHistoryValues);
   } //addCategoryToHistory      
     
}
