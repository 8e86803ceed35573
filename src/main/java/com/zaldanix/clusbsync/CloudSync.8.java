package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Userfields;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Holds the state for one cloud sync run. initialize() must be called before each run and
 * onComplete() after it, because initialize() rebuilds every per-run map and counter.
 */
public class CloudSync {

   // Record types, as the character codes of 'A', 'D', 'T', 'M', 'H' and 'Y'
   private static final int[] m_iTypes = new int[] {65, 68, 84, 77, 72, 89};
   /**
    * Static, so these counters are shared by every CloudSync instance and survive between runs
    * until initialize() zeroes them.
    */
   public static int iCalendarChangesFromCloud = 0;
   public static int iContactChangesFromCloud = 0;
   public static int iTaskChangesFromCloud = 0;
   /**
    * One flag per entry of m_iTypes, in the same order, so index i here belongs to type code
    * m_iTypes[i]. Everything starts at 1 until initialize() reads the preferences.
    */
   private int[] m_iSync = new int[] {
      1, 1, 1,
      1, 1, 1};
   private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
   private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
   private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
   private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
   private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
   private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;
   private ArrayList<String> m_listPictures = null;
   
   private Context m_cContext = null;
   private boolean m_bSyncToAndroidContact = false;
   private boolean m_bSyncToAndroidCalendar = false;
   private ContactsSyncInterface m_cContactsSync = null;
   private CalendarSync m_cCalendarSync = null;
   private int m_iNoCategoryColor = -1;
   private int m_iNoCategoryColorIndex = -1;

   // Maps the wireless recid to autoid for easy lookups
   private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
   private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
   private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
   private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
   private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
   private Hashtable<String, Long> m_mapWirelessToAutoidY = null;
   
   private Cursor m_cursorRecordsA = null;
   private Cursor m_cursorRecordsD = null;
   private Cursor m_cursorRecordsT = null;
   private Cursor m_cursorRecordsM = null;
   private Cursor m_cursorRecordsH = null;
   private Cursor m_cursorRecordsY = null;
   
   private ContactsSync.SyncCallback m_cSyncCallbackA = null;
   private ContactsSync.SyncCallback m_cSyncCallbackD = null;
   
   public Callback m_cSyncCallback = null;

   /** List of categories, keyed by upper case name */
   private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;

   /** List of user labels */
   private String m_sUserLabels[] = new String[9];
   
   /** We cache this so we don't need to look it up each time */
   private int m_iUseOneCategoryForAllConduits = 0;

   /**
    * Used as a set of contact ids. The value is always true, and adding an id twice leaves one
    * entry.
    */
   protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<>();
   private boolean m_bCloudChanged = false;
   private boolean m_bDeviceChanged = false;
   private boolean m_bLargeChangeCountFromCloudA = false;
   private boolean m_bLargeChangeCountFromCloudD = false;
   private boolean m_bLargeChangeCountFromCloudT = false;
   private boolean m_bLargeChangeCountFromCloudM = false;
   private boolean m_bLargeChangeCountFromCloudH = false;
   private boolean m_bLargeChangeCountFromCloudY = false;

   public interface Callback {
      public void onStage(int iStage, int iPercent);
      public void onComplete();
   }

   /**
    * Reloads preferences, categories, user labels and per-type flags, and clears all change
    * counters, so no state from a previous run carries over.
    */
   public void initialize() {
      Log.d("CloudSync", "initialize()");
      m_bSyncToAndroidContact = App.DB.getPrefLong("syncAndroidContactsToPC") == 1;
      m_bSyncToAndroidCalendar = App.DB.getPrefLong("syncAndroidCalendarToPC") == 1;

      m_mapSyncedAutoidA = new Hashtable<Long, Boolean>();
      m_mapSyncedAutoidD = new Hashtable<Long, Boolean>();
      m_mapSyncedAutoidT = new Hashtable<Long, Boolean>();
      m_mapSyncedAutoidM = new Hashtable<Long, Boolean>();
      m_mapSyncedAutoidH = new Hashtable<Long, Boolean>();
      m_mapSyncedAutoidY = new Hashtable<Long, Boolean>();
      m_listPictures = new ArrayList<String>();

      if (m_bSyncToAndroidContact) {
         m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
         m_cSyncCallbackA = new ContactsSync.SyncCallback() {
            @Override
            public void updateStatus(int iSyncStatus, int iSyncRecord, int iSyncTotalRecords) {
               // A zero total leaves the percent at 0 instead of dividing by zero.
               int iPercent = 0;
               if (iSyncTotalRecords > 0)
                  iPercent = 100 * iSyncRecord / iSyncTotalRecords;
               // Contacts fill the first half of the bar. For example, record 30 of 60 is 50%,
               // which shows as 25.
               iPercent = iPercent / 2;

               if (iSyncStatus == 2) {
                  updateDisplay(1, calculatePercent(1, iPercent, 100));
               }
               else if (iSyncStatus == 1) {
                  updateDisplay(8, calculatePercent(8, iPercent, 100));
               }
            }

            @Override
            public void setConduit(int iConduit) {
            }

         };

         m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
      }
      if (m_bSyncToAndroidCalendar) {
         m_cCalendarSync = new CalendarSync(m_cContext, null);

         m_cSyncCallbackD = new ContactsSync.SyncCallback() {
            @Override
            public void updateStatus(int iSyncStatus, int iSyncRecord, int iSyncTotalRecords) {
               int iPercent = 0;
               if (iSyncTotalRecords > 0)
                  iPercent = 100 * iSyncRecord / iSyncTotalRecords;
               // Calendar fills the second half of the bar. For example, record 30 of 60 is 50%,
               // which shows as 75.
               iPercent = 50 + iPercent / 2;

               if (iSyncStatus == 12) {
                  updateDisplay(12, calculatePercent(1, iPercent, 100));
               }
               else if (iSyncStatus == 11) {
                  updateDisplay(6, calculatePercent(8, iPercent, 100));
               }
            }

            @Override
            public void setConduit(int iConduit) {
            }

         };
         m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);
      }

      // Load the category list
      m_cCategories = App.DB.getCategoryListMap(0, true);
      // Slots are blanked first so any slot past the stored user fields stays empty.
      // updateUserLabels() skips empty slots, so a blank never overwrites a stored name.
      for (int i = 0; i < m_sUserLabels.length; i++)
         m_sUserLabels[i] = "";
      getUserLabels();
      // Resetting to 0 makes useOneCategoryForAllConduits() read the preference again on this run.
      m_iUseOneCategoryForAllConduits = 0;

      // Get the "No Category" color, which is stored in the database
      Cursor cursor = App.DB.getNoCategoryCursor();
      // If there is no row, both "No Category" values stay -1.
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            m_iNoCategoryColor = Categories.ColorToAndroid(cursor.getString(2));
            m_iNoCategoryColorIndex = cursor.getInt(6);
         }
         cursor.close();
      }
      
      // Initialize our public data
      m_bDeviceChanged = false;
      m_bCloudChanged = false;
      m_hashChangedLinkedContactIds.clear();
      CloudSync.iContactChangesFromCloud = 0;
      CloudSync.iCalendarChangesFromCloud = 0;
      CloudSync.iTaskChangesFromCloud = 0;

      // Load the sync preferences for each conduit
      long lUseDejaJournal = App.getPrefLong("useDejaJournal", 1);
      long lSyncA = App.getPrefLong("cloudSyncA", 1);
      long lSyncD = App.getPrefLong("cloudSyncD", 1);
      long lSyncT = App.getPrefLong("cloudSyncT", 1);
      long lSyncM = App.getPrefLong("cloudSyncM", 1);
      long lSyncH = App.getPrefLong("cloudSyncH", 1);
      long lSyncY = App.getPrefLong("cloudSyncY", 1);
      // Maps each type code to its own preference. A value other than 0 or 1 is copied as it is.
      for (int i = 0; i < m_iTypes.length; i++) {
         // History is only synced when the journal is used
         if (m_iTypes[i] == 72)
            m_iSync[i] = (int) (lUseDejaJournal == 1 ? lSyncH : 0);
         if (m_iTypes[i] == 65)
            m_iSync[i] = (int) lSyncA;
         if (m_iTypes[i] == 68)
            m_iSync[i] = (int) lSyncD;
         if (m_iTypes[i] == 84)
            m_iSync[i] = (int) lSyncT;
         if (m_iTypes[i] == 77)
            m_iSync[i] = (int) lSyncM;
         if (m_iTypes[i] == 89)
            m_iSync[i] = (int) lSyncY;
      }
      m_bLargeChangeCountFromCloudA = false;
      m_bLargeChangeCountFromCloudD = false;
      m_bLargeChangeCountFromCloudT = false;
      m_bLargeChangeCountFromCloudM = false;
      m_bLargeChangeCountFromCloudH = false;
      m_bLargeChangeCountFromCloudY = false;

      // Set to null here, so nothing built on a previous run is reused.
      m_mapWirelessToAutoidA = null;
      m_mapWirelessToAutoidD = null;
      m_mapWirelessToAutoidT = null;
      m_mapWirelessToAutoidM = null;
      m_mapWirelessToAutoidH = null;
      m_mapWirelessToAutoidY = null;
   }
   
   private void syncFromAndroidDb() {
      Log.d("CloudSync", "syncFromAndroidDb() START");
      // Both Android syncs are skipped while the Android sync service is already running.
      if (AndroidSyncService.isInstanceSyncing() == false) {
         // Android Contacts
         if (m_bSyncToAndroidContact && m_cContactsSync != null) {
            Log.d("CloudSync", "syncFromAndroidDb() syncing contacts");
            // Read and write permission are both required. If either is missing, the sync is only
            // logged and skipped.
            if (App.hasPermission(getContext(), new String[] { "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS" }))
               m_cContactsSync.sync(-1L);
            else
               Log.d("CloudSync", "Unable to sync contacts, permission not allowed");
         }
   
         // Calendar
         if (m_bSyncToAndroidCalendar && m_cCalendarSync != null) {
            Log.d("CloudSync", "syncFromAndroidDb() syncing calendar");
            if (App.hasPermission(getContext(), new String[] { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" }))
               m_cCalendarSync.sync(-1L);
            else
               Log.d("CloudSync", "Unable to sync calendar, permission not allowed");
         }
      }
      else {
         Log.d("CloudSync", "syncFromAndroidDb() skipping sync, since already running");
      }
      Log.d("CloudSync", "syncFromAndroidDb() END");
   }
   
   /**
    * Each cursor is closed and then nulled, so calling this twice does no harm. The callback is
    * told last, after every cursor is released.
    */
   public void onComplete() {
      Log.d("CloudSync", "onComplete()");
      if (m_cursorRecordsA != null) {
         m_cursorRecordsA.close();
         m_cursorRecordsA = null;
      }
      if (m_cursorRecordsD != null) {
         m_cursorRecordsD.close();
         m_cursorRecordsD = null;
      }
      if (m_cursorRecordsT != null) {
         m_cursorRecordsT.close();
         m_cursorRecordsT = null;
      }
      if (m_cursorRecordsM != null) {
         m_cursorRecordsM.close();
         m_cursorRecordsM = null;
      }
      if (m_cursorRecordsH != null) {
         m_cursorRecordsH.close();
         m_cursorRecordsH = null;
      }
      if (m_cursorRecordsY != null) {
         m_cursorRecordsY.close();
         m_cursorRecordsY = null;
      }
      if (m_cSyncCallback != null)
         m_cSyncCallback.onComplete();
   }
   
   /** Add categories found in the record to our database, or update the existing ones
    * @param sCategory - Categories, delimited by ';'
    * @param sColorIndexList - Optional, the colors for each category, deliminted by tab ('\t') where each index is
    * the color of the matching category. The color may be blank.
    */
   private void addOrUpdateCategories(String sCategory, String sColorIndexList, int iConduit) {
      try
      {
         // Nothing is done for a null or empty list, or when the category map was never loaded.
         if (m_cCategories == null || sCategory == null || sCategory.length() <= 0)
            return;
         
         // String.split drops trailing empty entries, so "Work;" gives one name. An inner empty
         // entry, as in "Work;;Home", is kept as an empty name.
         String[] sCategories = sCategory.split(";");
         String[] sColorIndexes = null;
         
         if (sColorIndexList != null)
            sColorIndexes = sColorIndexList.split("\t");
         
         int iCategoryCount = sCategories.length;
         if (iCategoryCount > 0) {
            int[] iColors = new int[iCategoryCount];
            int[] iColorIndexes= new int[iCategoryCount];
            String[] iColorMapping = null;
            for (int i = 0; i < iCategoryCount; i++) {
               // -1 marks both the index and the color as not yet known.
               iColorIndexes[i] = -1;
               iColors[i] = -1;
               iColorMapping = null;
               
               // Read the color and text
               if (sColorIndexes != null && i < sColorIndexes.length) {
                  if (sColorIndexes[i] != null && sColorIndexes[i].length() > i) {
                     iColorMapping = sColorIndexes[i].split(":");
                  }
               }
               
               // Convert to meaningfull values
               if (iColorMapping != null && iColorMapping.length == 2) {
                  // Convert the color index
                  iColorIndexes[i] = Integer.parseInt(iColorMapping[0]);
                  
                  // Convert -2 to the "No Category" color index
                  if (iColorIndexes[i] == -2) {
                     iColorIndexes[i] = m_iNoCategoryColorIndex;
                  }
                  
                  // Convert the color
                  String sColor = iColorMapping[1];
                  // "ffffffff" leaves the color unknown (-1). "fffffffe" takes the stored "No
                  // Category" color.
                  if (sColor.equalsIgnoreCase("ffffffff") || sColor.equalsIgnoreCase("fffffffe")) {
                     if (sColor.equalsIgnoreCase("fffffffe")) {
                        iColors[i] = m_iNoCategoryColor;
                     }
                  }
                  else {
                     iColors[i] = Categories.ColorToAndroid(sColor);
                  }
               }
               
               // If we don't have an offical pair, or a color, then see if we have an existing
               // category with a match
               if (iColors[i] == -1 || iColorIndexes[i] == -1) {
                  if (iColorIndexes[i] == -1) {
                     ClSqlDatabase.CategoryInfo cInfo = m_cCategories.get(sCategories[i].toUpperCase()); 
                     if (cInfo != null && cInfo.m_iColorIndex != -1) {
                        iColorIndexes[i] = cInfo.m_iColorIndex;
                        iColors[i] = cInfo.m_iColor;
                     }
                  }
                  
                  // Next try the reverse
                  if (iColorIndexes[i] == -1 && iColors[i] != -1) {
                     iColorIndexes[i] = Categories.findCategoryIndex(iColors[i], true);
                     if (iColorIndexes[i] != -1) {
                        iColors[i] = Categories.getColorByIndex(iColorIndexes[i]);
                     }
                  }
                  
                  // Finally, just use a random color
                  if (iColorIndexes[i] == -1 && iColors[i] == -1) {
                     iColorIndexes[i] = Categories.getRandomColorIndex();
                     iColors[i] = Categories.getColorByIndex(iColorIndexes[i]);
                  }
               }
               
               // Do the reverse, look up the color for the index
               if (iColorIndexes[i] != -1 && iColors[i] == -1) {
                  // Only indexes 0 to 24 are looked up directly. Any higher index is replaced with
                  // a random standard one.
                  if (iColorIndexes[i] < 25) {
                     iColors[i] = Categories.getColorByIndex(iColorIndexes[i]);
                  }
                  else {
                     // Not a standard color, just generate a random standard color. 
                     iColorIndexes[i] = Categories.getRandomColorIndex();
                     iColors[i] = Categories.getColorByIndex(iColorIndexes[i]);
                  }
               }
            }
            
            // Go through the category list and add what we need
            ClSqlDatabase.CategoryInfo cInfo = null;
            boolean bCategoryChanged;
            boolean bCategoryFound;
            // A NumberFormatException from a non-numeric index above stops the whole call in the
            // catch below, so no category in the list is written.
            for (int i = 0; i < iCategoryCount; i++) {
               cInfo = m_cCategories.get(sCategories[i].toUpperCase());
               bCategoryChanged = false;
               bCategoryFound = true;
               if (cInfo == null) {
                  cInfo = new ClSqlDatabase.CategoryInfo();
                  // In per-conduit mode a new category starts with every flag off, so the switch
                  // below turns on only the flag of the conduit being synced.
                  if (useOneCategoryForAllConduits() == false) {
                     // If this is a seperate categories per conduit system, 
                     // such as Palm, then only set the flag for the 
                     // appropriate conduit data
                     cInfo.m_bIsContact = false;
                     cInfo.m_bIsCalendar = false;
                     cInfo.m_bIsTask = false;
                     cInfo.m_bIsMemo = false;
                     cInfo.m_bIsExpense = false;
                     cInfo.m_bIsHistory = false;
                  }
                  bCategoryFound = false;
               }
               
               // Set the category flags for the category depending on the conduit 
               // that is being synced
               switch (iConduit) {
               case 3:
                  if (cInfo.m_bIsTask == false) {
                     cInfo.m_bIsTask = true;
                     bCategoryChanged = true;
                  }
                  break;
               case 1:
                  if (cInfo.m_bIsContact == false) {
                     cInfo.m_bIsContact = true;
                     bCategoryChanged = true;
                  }
                  break;
               case 2:
                  if (cInfo.m_bIsCalendar == false) {
                     cInfo.m_bIsCalendar = true;
                     bCategoryChanged = true;
                  }
                  break;
               case 4:
                  if (cInfo.m_bIsMemo == false) {
                     cInfo.m_bIsMemo = true;
                     bCategoryChanged = true;
                  }
                  break;
               case 6:
                  if (cInfo.m_bIsExpense == false) {
                     cInfo.m_bIsExpense = true;
                     bCategoryChanged = true;
                  }
                  break;
               case 7:
                  if (cInfo.m_bIsHistory == false) {
                     cInfo.m_bIsHistory = true;
                     bCategoryChanged = true;
                  }
                  break;
               }
               
               // Make the category available for all conduits if not separate
               // categories per conduit
               if (useOneCategoryForAllConduits() == true) {
                  cInfo.m_bIsContact = true;
                  cInfo.m_bIsCalendar = true;
                  cInfo.m_bIsTask = true;
                  cInfo.m_bIsMemo = true;
                  cInfo.m_bIsExpense = true;
                  cInfo.m_bIsHistory = true;
               }
               
               // Update if color or index changed, and if the color is non-zero
               if (bCategoryFound == true) {
                  if ((cInfo.m_iColor != iColors[i] && cInfo.m_iColorIndex != iColorIndexes[i] && iColors[i] != 0) || 
                       bCategoryChanged == true)
                  {
                     Log.d("CloudSync", "Updating category: " + sCategories[i] + " (NewColor: " + iColors[i] + ", NewIndex:" + iColorIndexes[i] + "), (OldColor: " + cInfo.m_iColor + ", OldIndex: " + cInfo.m_iColorIndex + ")");
                     cInfo.m_iColor = iColors[i];
                     cInfo.m_iColorIndex = iColorIndexes[i];
                     App.DB.updateCategory(cInfo.m_lID, cInfo);
                  }
               }
               else {
                  Log.d("CloudSync", "Adding category: " + sCategories[i] + " (NewColor: " + iColors[i] + ", NewIndex:" + iColorIndexes[i] + ")");
                  cInfo.m_sName = sCategories[i];
                  cInfo.m_iColor = iColors[i];
                  cInfo.m_iColorIndex = iColorIndexes[i];
                  // The row id returned by addCategory is kept, so later updates to this entry use
                  // it.
                  cInfo.m_lID = App.DB.addCategory(cInfo);
                  // Cached under the upper-case name, so the same name appearing again later in
                  // the list, in any case, is treated as found instead of being added twice.
                  m_cCategories.put(cInfo.m_sName.toUpperCase(), cInfo);
               }
            }
         }
      }
      catch (Exception e) {
         Log.e("CloudSync", "addOrUpdateCategories()", e);
         Log.d("CloudSync", "sCategory: \"" + sCategory + "\"");
         Log.d("CloudSync", "sColorIndexList: \"" + sColorIndexList + "\"");
      }      
   }
   
   /** Build the color list for the categories. This also assumes that
    * sCategory has been found in m_cCategories before calling this function. If the category is not
    * in m_cCategories then "-1:0" will be used by default.
    * @param sCategory - Categories, delimited by ';'
    * @return The wireless color list, separated by tabs ('\t') 
    */
   private String getCategoryColorList(String sCategory) {
      // Empty names are skipped. A name not in the cache gives "-1:0". For example, "Work;Home"
      // with only Work known at index 3 gives "3:" plus Work's color, a tab, then "-1:0".
      String sColorList = "";
      
      if (sCategory != null) {
         String[] sCategories = sCategory.split(";");
         int iCategoryCount = sCategories.length;
         for (int i = 0; i < iCategoryCount; i++) {
            if (sCategories[i] != null && sCategories[i].length() > 0) {
               String sColor = "0";
               String sColorIndex = "-1";
               
               ClSqlDatabase.CategoryInfo cInfo = m_cCategories.get(sCategories[i].toUpperCase());
               if (cInfo != null) {
                  sColor = Categories.AndroidToColor(cInfo.m_iColor);
                  sColorIndex = "" + cInfo.m_iColorIndex;
               }
               
               if (sColorList.length() > 0)
                  sColorList += "\t";
               
               sColorList += sColorIndex + ":" + sColor;
            }
         }
      }
      
      return sColorList;
   }

   /** Save the non-empty user labels to the user field table */
   private void updateUserLabels() {
      Log.d("CloudSync", "updating user labels");
      // All label updates happen in one transaction.
      App.DB.beginTransaction("updateUserLabels()");
      for (int i = 0; i < m_sUserLabels.length; i++) {
         if (m_sUserLabels[i] != null && m_sUserLabels[i].length() > 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", m_sUserLabels[i]);
            // userindex is 1-based: slot 0 updates userindex 1 and slot 8 updates userindex 9.
            String[] sWhereArgs = { Integer.toString(i+1) }; 
            App.DB.update(Userfields.CONTENT_URI, cv, "userindex=?", sWhereArgs);
         }
      }
      App.DB.endTransaction();
   }
   
   private void getUserLabels() {
      Userfields.ClxUserField[] user = App.DB.getUserfieldsArray();
      int iUserCount = user.length;
      // At most 9 labels are kept. Extra user fields are ignored.
      if (m_sUserLabels.length < iUserCount)
         iUserCount = m_sUserLabels.length;
      for (int i=0; i<iUserCount; i++) {
         m_sUserLabels[i] = user[i].m_sName;
      }
   }

   /** Return true if one category is used for contacts, calendar, todo and memopad */
   private boolean useOneCategoryForAllConduits() { 
      // Cached value: 0 means not yet looked up, 1 means shared and -1 means per conduit. While
      // App.DB is null nothing is cached and true is returned.
      if (m_iUseOneCategoryForAllConduits == 0 && App.DB != null) {
         String sWirelessDisplayNamePC = App.DB.getPrefStr("wirelessDisplayNamePC", null);
         if (sWirelessDisplayNamePC != null && sWirelessDisplayNamePC.toLowerCase().indexOf("palm") >= 0) {
            // Palm Desktop uses separate category lists
            m_iUseOneCategoryForAllConduits = -1;
         }
         else {
            // Assume one category for contacts, calendar, todo, and memopad
            m_iUseOneCategoryForAllConduits = 1;
         }
      }
      
      return m_iUseOneCategoryForAllConduits != -1;
   }

   /** Convert a date string to our numeric format, assuming the string is in UTC
    * @param sDate String date in yyyy-MM-dd HH:mm:ss or yyyy-MM-dd format
    * @return Date in milliseconds
    */
   private static final long StringToDate(String sDate) {
      return StringToDate(sDate, false);
   }
   
   /** Convert a date string to our numeric format
    * @param sDate String date in yyyy-MM-dd HH:mm:ss or yyyy-MM-dd format
    * @param bUseLocalTime If true the string will be read as local time. If false then
    * the string will be assumed to be in UTC.
    * @return Date in milliseconds, or 0 if the string is empty or cannot be parsed
    */
   private static final long StringToDate(String sDate, boolean bUseLocalTime) {
      long lDate = 0;
      SimpleDateFormat sdf = null;
      
      // Select format based on sting length
      if (sDate.length() > 18)
         sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      else
         sdf = new SimpleDateFormat("yyyy-MM-dd");
      
      // Change the timezone depending on if we are using local time. The date
      // format already uses local time, so only update the timezone if we are using UTC
      if (bUseLocalTime == false)
         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

      // Parse the date
      try {
         // Any string containing "0000" returns 0 without being parsed. A "T" separator is turned
         // into a space, so "2020-01-02T03:04:05" parses like "2020-01-02 03:04:05".
         if (sDate.length() > 0 && sDate.contains("0000") == false) {
            sDate = sDate.replace("T", " ");
            Date date = sdf.parse(sDate);
            lDate = date.getTime();
         }
      }
      catch (Exception e) {
         Log.e("CloudSync", "StringToDate(" + sDate + ")", e);
      }

      return lDate;
   }

   /** Convert a date to a string in UTC
    * @param lDate Date in milliseconds
    * @return Formatted date, or an empty string for 0
    */
   private static final String DateToString(long lDate) {
      return DateToString(lDate, false);
   }
   
   /** Convert a date to a string
    * @param lDate Date in milliseconds
    * @param bUseLocalTime If true the resulting date will set to local time. If false then
    * the string will be in UTC
    * @return Formatted date, an empty string for 0, or null if formatting failed
    */
   private static final String DateToString(long lDate, boolean bUseLocalTime) {
      // 0 gives an empty string, matching StringToDate, which returns 0 for an empty string.
      if (lDate == 0)
         return "";

      Date dateConvert = new Date(lDate);
      String sDate = null;
      
      try {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         Date date = new Date(lDate);

         // Change the timezone depending on if we are using local time. The date
         // format already uses local time, so only update the timezone if we are using UTC
         if (bUseLocalTime == false)
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
         sDate = sdf.format(date);
      }
      catch (Exception e) {
         Log.e("CloudSync", "DateToString() ", e);
      }

      return sDate;
   }

   /** Take a semicolon delimited list of ids and add them to the changed linked contact Ids */
   protected void addChangedLinkedContactIds(String sIds)
   {
      // Every id must be numeric. parseLong throws on anything else, and since nothing here
      // catches it, ids after the bad one are not added.
      String[] sArray = CL_Tables.listToArray(sIds, ";");
      if (sArray != null)
      {
         int i;

         for (i = 0; i < sArray.length; i++)
         {
            m_hashChangedLinkedContactIds.put(Long.parseLong(sArray[i]), true);
         }
      }
   }
}
