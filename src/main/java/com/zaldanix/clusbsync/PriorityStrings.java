/*
 * Describes the priorityStrings table for TableBase: an autoincrement _id and a name text column,
 * exposed through the getters overridden here. TableBase's own record methods, addRecord and
 * deleteRecords, are used to seed nine default names from A1 to C3 and to reset to them.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.net.Uri;

public class PriorityStrings extends TableBase
{
   public static final Uri CONTENT_URI    = Uri.parse("content://com.zaldanix.clusb/prioritystrings");
   public static final String TABLE_NAME = "priorityStrings";
   
   public static final String _ID         = "_id";      
   public static final String NAME        = "name"; 
   
   public static final String CREATE_TABLE = 
    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
    "(" +
    _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
    NAME + " TEXT DEFAULT ''" +
    ")";
   
   /**
    * Indices match the order of FIELDS_ALL.
    */
   public static final int COL_ID               = 0;
   public static final int COL_NAME             = 1;

   public static final String[] FIELDS_ALL = 
   { 
      _ID,           
      NAME
   };

   /**
    * Single shared instance, created when the class loads.
    */
   public static final PriorityStrings Instance = new PriorityStrings();
   
   @Override
   public Uri getContentUri()
   {
      return CONTENT_URI;
   } //getContentUri

   @Override
   public String getTag()
   {
      return "PriorityStrings";
   } //getTag

   @Override
   public String getTableName()
   {
      return PriorityStrings.TABLE_NAME;
   } //getTableName

   @Override
   public String getCreateTable()
   {
      return CREATE_TABLE;
   } //getCreateTable

   @Override
   public String getIDField()
   {
      return PriorityStrings._ID;
   } //getIDField

   @Override
   public String[] getFields()
   {
      return PriorityStrings.FIELDS_ALL;
   } //getFields

   /**
    * One ContentValues object is reused. Each put replaces NAME before the next addRecord call,
    * giving nine calls in the order A1, A2, A3, B1, B2, B3, C1, C2, C3.
    */
   public void createDefaultEntries()
   {
      ContentValues cValues = null;
    
      cValues = new ContentValues();
      cValues.put(NAME, "A1");
      addRecord(cValues);      

      cValues.put(NAME, "A2");
      addRecord(cValues);      
      
      cValues.put(NAME, "A3");
      addRecord(cValues);      

      cValues.put(NAME, "B1");
      addRecord(cValues);      

      cValues.put(NAME, "B2");
      addRecord(cValues);      
      
      cValues.put(NAME, "B3");
      addRecord(cValues);      

      cValues.put(NAME, "C1");
      addRecord(cValues);      

      cValues.put(NAME, "C2");
      addRecord(cValues);      
      
      cValues.put(NAME, "C3");
      addRecord(cValues);      
   } //createDefaultEntries

   public void resetDefaultEntries()
   {
      // The delete with null selection and arguments runs before seeding, so the defaults are
      // written after the removal.
      this.deleteRecords(null, null);
      this.createDefaultEntries();
   } //resetDefaultEntries
   
} //PriorityStrings class
