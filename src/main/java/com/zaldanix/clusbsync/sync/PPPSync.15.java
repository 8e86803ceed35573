package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Userfields;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class PPPSync {
	private Context		m_cContext = null;
	private boolean m_bRestartingService = false;	// If true then we're just restarting the sync service and not really done
	private boolean m_bPurged = false;				// Whether or not we've purged this sync yet
	
	protected boolean		m_bSyncToAndroidContact = false;
	protected boolean		m_bSyncToAndroidCalendar = false;
	
	private ContactsSyncInterface	m_cContactsSync = null;  // sync engine for contacts
	private CalendarSync			m_cCalendarSync = null;  // sync engine for calendar items
	
	private int m_iNoCategoryColor = -1;
	private int m_iNoCategoryColorIndex = -1;
	
	/**
	 * These are used as sets of record autoids; only the keys matter.
	 */
	private Hashtable<Long, Boolean>	m_mapSyncedAutoidA = null;
	private Hashtable<Long, Boolean>	m_mapSyncedAutoidD = null;
	private Hashtable<Long, Boolean>	m_mapSyncedAutoidT = null;
	private Hashtable<Long, Boolean>	m_mapSyncedAutoidM = null;
	private Hashtable<Long, Boolean>	m_mapSyncedAutoidH = null;
	private Hashtable<Long, Boolean>	m_mapSyncedAutoidO = null;
	private Cursor						m_cursorRecordsA = null;
	private Cursor						m_cursorRecordsD = null;
	private Cursor						m_cursorRecordsT = null;
	private Cursor						m_cursorRecordsM = null;
	private Cursor						m_cursorRecordsH = null;
	private Cursor						m_cursorRecordsO = null;
	private ContactsSync.SyncCallback m_cSyncCallbackA = null; // progress of the contacts sync
	private ContactsSync.SyncCallback m_cSyncCallbackD = null; // progress of the calendar sync
	public PPPSyncCallback 		m_cSyncCallback = null; // general sync progress

	private Hashtable<String, ClSqlDatabase.CategoryInfo>	m_cCategories = null;
	
	private String[]			m_sUserLabels = new String[20];
	
	private int m_iUseOneCategoryForAllConduits = 0;
	
	private int m_iPacketsSyncedToWeb = 0;
	private int m_iPacketsSyncedToPC = 0;
	protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
	
	public static class LinkInfo { String sNames; String sPhones; String sEmails; long lId; }
	public ArrayList<LinkInfo> m_listLinkInfo = new ArrayList<LinkInfo>();
	
	public interface PPPSyncCallback {
		public void onComplete();
		
		// Rough breakdown of the status of what the sync is doing
		public void onStage(int iStage, int iPercent);
	};

	private boolean m_bCreateCategoriesFromSync = true;
	
	/**
	 * Must run before any sync. It recreates the per-session autoid maps and sync engines, reloads
	 * the category cache and labels, and resets the counters and link lists.
	 */
	public void initialize() {
		Log.d("PPPSync", "initialize()");
		
		m_mapSyncedAutoidA = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidD = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidT = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidM = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidH = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidO = new Hashtable<Long, Boolean>();
		
		m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
		m_cCalendarSync = new CalendarSync(m_cContext, null);
		m_bPurged = false;
		
		// setup the syncing callback for contacts
		m_cSyncCallbackA = new ContactsSync.SyncCallback() {
	        @Override
	        public void setConduit(int iConduit) {
	        }

			@Override
            public void updateStatus(int iConduit, int iCurrent, int iMax) {
                // We now have 50% for each
                int iMaxA = 0;
                // Percent of this pass, halved so contacts fill 0-50%; e.g. iCurrent 30 of iMax
                // 120 gives 25, then 12. iMax of 0 leaves 0.
                if(iMax>0) iMaxA = (iCurrent * 100) / iMax;
                iMaxA = iMaxA / 2;
                
                if(iConduit == 2)
                	updateDisplay(12, calculatePercent(12, iMaxA, 100));
                else if(iConduit == 1)
                	updateDisplay(6, calculatePercent(6, iMaxA, 100));
            }
		};
		// The calendar sync will go from 50-100%
		m_cSyncCallbackD = new ContactsSync.SyncCallback() {
	        @Override
	        public void setConduit(int iConduit) {
	        }

			@Override
            public void updateStatus(int iConduit, int iCurrent, int iMax) {
                // We now have 50% for each
                int iMaxA = 0;
                if(iMax>0) iMaxA = (iCurrent * 100) / iMax;
                // The calendar pass fills 50-100%; e.g. 30 of 120 gives 25, then 50 + 12 = 62.
                iMaxA = 50 + (iMaxA / 2);
                
                if(iConduit == 12)
                	updateDisplay(12, calculatePercent(12, iMaxA, 100));
                else if(iConduit == 11)
                	updateDisplay(6, calculatePercent(6, iMaxA, 100));
            }
		};
		m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
		m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);
		
		// Load the cached category list
		//*****************************************
		m_cCategories = App.DB.getCategoryListMap(0, true);
	
		// Set the default values for our user labels
		for(int i=0; i<m_sUserLabels.length; i++)
			m_sUserLabels[i] = "";
		
		getUserLabels();
			
		// We need to get the NoCategory color items for the YES/NO categories
		m_iUseOneCategoryForAllConduits = 0;
		// If no row is returned, the no-category color and index keep their earlier values, -1 on
		// first use.
		Cursor cursor = App.DB.getNoCategoryCursor();
		if(cursor!=null)
		{
			if(cursor.moveToFirst()==true)
			{
				m_iNoCategoryColor = Categories.ColorToAndroid(cursor.getString(2));
				m_iNoCategoryColorIndex = cursor.getInt(6);
			}
			cursor.close();
		}
		
		m_iPacketsSyncedToWeb = 0;
		m_iPacketsSyncedToPC = 0;
		
		m_hashChangedLinkedContactIds.clear();
		m_listLinkInfo.clear();
		
		loadSettings();
	}
	
	// First pass: get all changes from Android into the clUSBSync phone database
	protected void syncFromAndroidDb() {
		Log.d("PPPSync", "syncFromAndroidDb() START");

		// Sync Contacts from Android
		//***********************************
		if(AndroidSyncService.isInstanceSyncing()==false) {
			if(m_bSyncToAndroidContact) {
				Log.d("PPPSync", "syncFromAndroidDb() syncing contacts");
				if (App.hasPermission(getContext(), new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}))
					m_cContactsSync.sync(-1L);
				else Log.d("PPPSync", "Unable to sync contacts, permission not allowed");
			}
			
			// Sync Calendar from Android
			//***********************************
			if(m_bSyncToAndroidCalendar) {
				Log.d("PPPSync", "syncFromAndroidDb() syncing calendar");
				if (App.hasPermission(getContext(), new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"}))
					m_cCalendarSync.sync(-1L);
				else Log.d("PPPSync", "Unable to sync calendar, permission not allowed");
			}
		} else {
			Log.d("PPPSync", "syncFromAndroidDb() skipping sync, since already running");
		}
		Log.d("PPPSync", "syncFromAndroidDb() END");
	}

	// Sync the records synced in this session to Android
	private void syncToAndroidDb()
	{
		// Sync Contacts to Android
		//***********************************
		if(m_bSyncToAndroidContact) {
			Log.d("PPPSync", "syncToAndroidDb() syncing contacts");
			// Only records whose autoids were collected in this session are passed. A null map
			// becomes a null list.
			m_cContactsSync.sync(1L, hashTableToArray(m_mapSyncedAutoidA));
		}
		
		// Sync Calendar to Android
		//***********************************
		if(m_bSyncToAndroidCalendar) {
			Log.d("PPPSync", "syncToAndroidDb() syncing calendar");
			m_cCalendarSync.sync(1L, hashTableToArray(m_mapSyncedAutoidD));
		}
	}
	
	// Do all of our cleanup tasks and end the sync process					
	public void onComplete() {
		Log.d("PPPSync", "onComplete()");
		
		if(m_cursorRecordsA!=null) {
			m_cursorRecordsA.close();
			m_cursorRecordsA = null;
		}
		
		if(m_cursorRecordsD!=null) {
			m_cursorRecordsD.close();
			m_cursorRecordsD = null;
		}

		if(m_cursorRecordsT!=null) {
			m_cursorRecordsT.close();
			m_cursorRecordsT = null;
		}

		if(m_cursorRecordsM!=null) {
			m_cursorRecordsM.close();
			m_cursorRecordsM = null;
		}

		if(m_cursorRecordsH!=null) {
			m_cursorRecordsH.close();
			m_cursorRecordsH = null;
		}

		if(m_cursorRecordsO!=null) {
			m_cursorRecordsO.close();
			m_cursorRecordsO = null;
		}
		
		// No completion is reported while the service is only restarting, because the sync is not
		// really done.
		if(m_cSyncCallback!=null && m_bRestartingService == false)
			m_cSyncCallback.onComplete();
	}
	
	// Return the keys of the hashtable as a list
	//*********************************************
	private ArrayList<Long> hashTableToArray(Hashtable<Long, Boolean> hashIds) {
		// Null gives null. The order of the keys follows the Hashtable's enumeration, not
		// insertion order.
		if(hashIds==null)
			return null;
		
		ArrayList<Long> listIds = new ArrayList<Long>();
		Enumeration<Long> keys = hashIds.keys();
		if(keys!=null) {
			while(keys.hasMoreElements())
				listIds.add(keys.nextElement());
		}
		return listIds;
	}
	
	// Add or update the categories of a synced record in the local database
	//*********************************************************************************
	private void addOrUpdateCategories(String sCategory, String sCategoryColor, String sColorIndex, int iConduit) {
		if(m_bCreateCategoriesFromSync == false)
			return;
		
		try {
			// Only one leading and one trailing ';' are stripped, so ";Work;Home;" becomes
			// "Work;Home" and splits into two names. Names are split on ';' but colors and indexes
			// on ','.
			if(sCategory!=null && sCategory.startsWith(";"))
				sCategory = sCategory.substring(1);
			if(sCategory!=null && sCategory.endsWith(";"))
				sCategory = sCategory.substring(0, sCategory.length()-1);
	
			if(sCategoryColor!=null && sCategoryColor.startsWith(";"))
				sCategoryColor = sCategoryColor.substring(1);
			if(sCategoryColor!=null && sCategoryColor.endsWith(";"))
				sCategoryColor = sCategoryColor.substring(0, sCategoryColor.length()-1);
			if(m_cCategories == null || sCategory==null || sCategory.length()<=0)
				return; // No category information
			
			String[] sItems = sCategory.split(";");
			String[] sColors = null;
			String[] sColorIndexes = null;
			if(sCategoryColor!=null)
				sColors = sCategoryColor.split(",");
			if(sColorIndex!=null)
				sColorIndexes = sColorIndex.split(",");
			
			int iLength = sItems.length;
			if(iLength<=0)
				return; // no items to parse
			
			int[] iColors = new int[iLength];
			int[] iColorIndex = new int[iLength];
			for(int i=0; i<iLength; i++)
			{
				// We'll see if we even have a color index
				if(sColorIndexes!=null && i<sColorIndexes.length && sColorIndexes[i]!=null && sColorIndexes[i].length() > i)
					iColorIndex[i] = Integer.parseInt(sColorIndexes[i]);
				else
					iColorIndex[i] = -1; // invalid color index
				
				// Without a color index we take the one of an existing category
				if(iColorIndex[i] == -1) {
					ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(sItems[i].toUpperCase()); // see if we already have an existing category
					if(cCategory!=null) {
						iColorIndex[i] = cCategory.m_iColorIndex;
						iColors[i] = cCategory.m_iColor;
					}
				}
				
				// An index of -2 stands for the Yes/No category and takes the index read from the
				// no-category cursor in initialize().
				if(iColorIndex[i] == -2) { // Yes/No category color index on CE
					iColorIndex[i] = m_iNoCategoryColorIndex;
				}
				
				// Now we'll see about getting the correct color from the passed in color values
				if(sColors!=null && i<sColors.length && sColors[i]!=null && sColors[i].length() > i && !sColors[i].equalsIgnoreCase("ffffffff") && !sColors[i].equalsIgnoreCase("fffffffe"))
					iColors[i] = Categories.ColorToAndroid(sColors[i]);
				else if(sColors!=null && i<sColors.length && sColors[i]!=null && sColors[i].length() > i && sColors[i].equalsIgnoreCase("fffffffe"))
					iColors[i] = m_iNoCategoryColor; // Yes/No category on CE
				else
					iColors[i] = -1; // invalid color
				
				// Now we try to fill in the color or the color index if either is invalid
				if(iColors[i] == -1 || iColorIndex[i] == -1) {
					if(iColorIndex[i] == -1 && iColors[i] != -1) {
						// Convert Android color to Palm color index
						iColorIndex[i] = Categories.findCategoryIndex(iColors[i], true);
						if(iColorIndex[i] != -1)
							iColors[i] = Categories.getColorByIndex(iColorIndex[i]);
					}
					
					if(iColorIndex[i] == -1 && iColors[i] == -1) {
						ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(sItems[i].toUpperCase());  // Make everything uppercase to be consistent and try to compare
						if(cCategory!=null) {
							iColorIndex[i] = cCategory.m_iColorIndex;
							iColors[i] = cCategory.m_iColor;
						}
					}
					
					// Last case, if both the color index and the color are still invalid
					// we pick a random color
					if(iColorIndex[i] == -1 && iColors[i] == -1) {
						iColorIndex[i] = Categories.getRandomColorIndex();  // Get a completely random color
						iColors[i] = Categories.getColorByIndex(iColorIndex[i]);
					}
					
					// At this point if there is no color and the colorIndex is valid then
					// We'll just go with the original color index and not add a new palm color index
					if(iColorIndex[i] != -1 && iColors[i] == -1) {
						// Only indexes below 25 are looked up with getColorByIndex; larger ones
						// are replaced by a random index.
						if(iColorIndex[i] < 25)
							iColors[i] = Categories.getColorByIndex(iColorIndex[i]);
						else {
							// Invalid color index, so we just randomly get a color
							iColorIndex[i] = Categories.getRandomColorIndex();
							iColors[i] = Categories.getColorByIndex(iColorIndex[i]);
						}
					}
				}
			}
			
			// Now we'll be going through again and add the category to the local Android database
			//************************************************************************************
			for(int i=0; i<iLength; i++)
			{
				// Blank names, e.g. from "Work;;Home", are skipped here, but the color arrays stay
				// aligned with sItems by position.
				if(sItems[i]==null || sItems[i].trim().length()==0) {
					Log.d("PPPSync", "AddOrUpdateCategories() Ignoring blank category (Category Array: " + sCategory + ", Colors: " + sCategoryColor + ", ColorIndex: " + sColorIndex + ")");
					continue;
				}
				
				boolean bFound = false; // whether the category already exists
				boolean bUpdated = false; // whether the category got a new conduit flag
				
				ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(sItems[i].toUpperCase());
				if(cCategory==null) {
					cCategory = new ClSqlDatabase.CategoryInfo();
					// New categories start with every conduit flag cleared, so only the current
					// conduit's flag gets set below.
					if(useOneCategoryForAllConduits()==false) {
						// Makes them all 0
						cCategory.m_bIsContact = false;
						cCategory.m_bIsCalendar = false;
						cCategory.m_bIsTask = false;
						cCategory.m_bIsMemo = false;
						cCategory.m_bIsExpense = false;
						cCategory.m_bIsHistory = false;
					}
				}
				else
					bFound = true;
				
				// Conduit values without a case set no flag, so bUpdated stays false.
				switch(iConduit) {
				case 1: // contacts
					if(cCategory.m_bIsContact==false) {
						cCategory.m_bIsContact = true;
						bUpdated = true;
					}
					break;
				case 2: // calendar
					if(cCategory.m_bIsCalendar==false) {
						cCategory.m_bIsCalendar = true;
						bUpdated = true;
					}
					break;
				case 3: // tasks
					if(cCategory.m_bIsTask==false) {
						cCategory.m_bIsTask = true;
						bUpdated = true;
					}
					break;
				case 4: // memos
					if(cCategory.m_bIsMemo==false) {
						cCategory.m_bIsMemo = true;
						bUpdated = true;
					}
					break;
				case 6: // expenses
					if(cCategory.m_bIsExpense==false) {
						cCategory.m_bIsExpense = true;
						bUpdated = true;
					}
					break;
				case 7: // history
					if(cCategory.m_bIsHistory==false) {
						cCategory.m_bIsHistory = true;
						bUpdated = true;
					}
					break;
				case 9: // deals
					if(cCategory.m_bIsDeal==false) {
						cCategory.m_bIsDeal = true;
						bUpdated = true;
					}
					break;
				}
				
				// In single-category mode every conduit flag is forced on, whether the category is
				// new or existing.
				if(useOneCategoryForAllConduits()) {
					cCategory.m_bIsContact = true;
					cCategory.m_bIsCalendar = true;
					cCategory.m_bIsTask = true;
					cCategory.m_bIsMemo = true;
					cCategory.m_bIsExpense = true;
					cCategory.m_bIsHistory = true;
					cCategory.m_bIsDeal = true;
				}

				if(bFound == true)
				{
					// An update is written when the color and the index both differ from the
					// cached values and the new color is not 0, or whenever a conduit flag was
					// just set; && binds tighter than ||, so bUpdated alone is enough.
					if(cCategory.m_iColor != iColors[i] &&	// Colors are different
					   cCategory.m_iColorIndex != iColorIndex[i] && // Indexes are different
					   iColors[i] != 0 || // Black is not usable as it equates to color index 0
					   bUpdated == true
					   )
					{
						Log.d("PPPSync", "Updating category: " + sItems[i] + ", ColorIndex: " + iColorIndex[i] + ", Color: " + iColors[i]);
						cCategory.m_iColor = iColors[i];
						cCategory.m_iColorIndex = iColorIndex[i];
						App.DB.updateCategory(cCategory.m_lID, cCategory);
					}
				}
				else
				{
					Log.d("PPPSync", "Adding category: " + sItems[i] + ", ColorIndex: " + iColorIndex[i] + ", Color: " + iColors[i]);
					cCategory.m_sName = sItems[i];
					cCategory.m_iColor = iColors[i];
					cCategory.m_iColorIndex = iColorIndex[i];
					cCategory.m_lID = App.DB.addCategory(cCategory);
					// Cached under the uppercase name so that later items and later calls find it
					// instead of adding a duplicate.
					m_cCategories.put(cCategory.m_sName.toUpperCase(), cCategory);
				}
			}
		} catch(Exception e) {
			Log.e("PPPSync", "addOrUpdateCategories()", e);
			Log.d("PPPSync", "sCategory: \"" + sCategory + "\"");
			Log.d("PPPSync", "sCategoryColor: \"" + sCategoryColor + "\"");
			Log.d("PPPSync", "sColorIndex: \"" + sColorIndex + "\"");
		}
	}
	
	// Check the cache of categories and return a string of the colors
	//****************************************************************
	private String getCategoryColor(String sCategoryString) {
		if(sCategoryString==null)
			return null;
		
		String[] sCategories = sCategoryString.split(";");
		String sColors = "";
		
		int iMax = sCategories.length;
	
		for(int i=0; i<iMax; i++) {
			// Empty names are skipped, so the output lines up with the non-empty names. Unknown
			// names give "0"; e.g. "Work;;Home" gives two comma-separated colors.
			if(sCategories[i].length()>0) {
				ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(sCategories[i].toUpperCase()); // see if we already have an existing category
				if(sColors!=null && sColors.length()>0)
					sColors = sColors + ",";
	
				if(cCategory!=null)
					sColors = sColors + Categories.AndroidToColor(cCategory.m_iColor);
				else
					sColors = sColors + "0";
			}
		}
		return sColors;
	}
	
	// Check the cache of categories and return a string of the color indexes
	//***********************************************************************
	private String getCategoryIndex(String sCategoryString) {
		if(sCategoryString==null)
			return null;
		
		String[] sCategories = sCategoryString.split(";");
		String sColors = "";
		
		int iMax = sCategories.length;
	
		for(int i=0; i<iMax; i++) {
			if(sCategories[i]!=null && sCategories[i].length()>0) {
				ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(sCategories[i].toUpperCase()); // see if we already have an existing category
				if(sColors!=null && sColors.length()>0)
					sColors = sColors + ",";

				// Unknown names give "-1", the same value addOrUpdateCategories treats as a
				// missing index.
				if(cCategory!=null)
					sColors = sColors + cCategory.m_iColorIndex;
				else
					sColors = sColors + "-1";
			}
		}
		return sColors;
	}
	
	// Here we update the internal android database with links based on 
	// the names, phones, and emails of the contacts
	public static void updateContactLinks(ArrayList<LinkInfo> listLinkInfo)
	{
		if(listLinkInfo==null)
			return;
		
		Log.d("PPPSync", "updateContactLinks() BEGIN (" + listLinkInfo.size() + " records)");
		for(int i=0; i<listLinkInfo.size(); i++)
		{
			LinkInfo li = listLinkInfo.get(i);

			Log.d("PPPSync", "updateContactLinks() updating links for " + li.lId);
			// Names, phones and emails are matched using a tab as the separator.
			ClSqlDatabase.LinkingInfo cLkInfo = App.DB.findLinkingInfo(li.sNames, li.sPhones, li.sEmails, "\t");
			if(cLkInfo!=null)
			{
				ContentValues values = new ContentValues();
				values.put("multiContactIds", cLkInfo.m_sMultipleContactIds);
				values.put("multiContactNames", cLkInfo.m_sMultipleContactNames);
				values.put("multiContactEmails", cLkInfo.m_sMultipleContactEmails);
				
				App.DB.updateContact(li.lId, values);
			}
		}
		// The list is emptied once processed, so each entry is applied only once.
		listLinkInfo.clear();
		Log.d("PPPSync", "updateContactLiinks() END");
	}
	
	// Copy the user field label names to the clUSBSync database
	//**********************************************************
	public void updateUserLabels() {
		App.DB.beginTransaction("updateUserLabels()");
		int iMax = m_sUserLabels.length;
		for(int i=0; i<iMax; i++) {
			if(m_sUserLabels[i]==null || m_sUserLabels[i].length()<=0)
				continue; // Empty labels are left unchanged
			
			if(m_sUserLabels[i] != null && m_sUserLabels[i].length() > 0) {
				ContentValues values = new ContentValues();
				values.put("name", m_sUserLabels[i]);
				
				String[] whereClauseArgs = new String[1];
				// Labels are stored 1-based: m_sUserLabels[0] updates the row with userindex "1".
				whereClauseArgs[0] = Integer.toString(i+1);
				
				App.DB.update(Userfields.CONTENT_URI, values, "userindex=?", whereClauseArgs);
			}
		}
		App.DB.endTransaction();
	}
	
	// Read the user field label names from the clUSBSync database
	//************************************************************
	public void getUserLabels() {
		Userfields.ClxUserField[] cUserFields = App.DB.getUserfieldsArray();
		int iMax = cUserFields.length;
		// Copies at most the 20 slots of m_sUserLabels. Slots past the database count keep the ""
		// set in initialize().
		if(m_sUserLabels.length < iMax)
			iMax = m_sUserLabels.length;
		for(int i=0; i<iMax; i++) {
			m_sUserLabels[i] = cUserFields[i].m_sName;
		}
	}
}
