/*
 * Holds the state of one sync pass between the app database and a PC. It keeps cursors for five
 * record kinds, sets of synced autoids for contacts and calendar, a map from temporary ids to
 * autoids, a category cache and nine user field labels. Categories arrive as a ";"-separated name
 * list with parallel comma-separated colour and colour index lists. addOrUpdateCategories resolves
 * each name to a colour and index and stores it in the cache and App.DB. getCategoryColor and
 * getCategoryIndex rebuild the comma lists from that cache, so m_cCategories must be filled before
 * they run. onComplete closes the cursors and reports completion, and syncToAndroidDb hands the
 * synced contact and calendar autoids to the Android sync objects when enabled.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Userfields;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPPSync
{
	private Context m_cContext = null;
	
	/**
	 * While true, onComplete still closes the cursors but does not call
	 * m_cSyncCallback.onComplete().
	 */
	private boolean m_bRestartingService = false;
	
	/**
	 * These two flags decide whether syncToAndroidDb pushes contacts, calendar entries, both or
	 * neither.
	 */
	protected boolean m_bSyncToAndroidContact = false;
	protected boolean m_bSyncToAndroidCalendar = false;
	
	private ContactsSyncInterface m_cContactsSync = null;
	private CalendarSync m_cCalendarSync = null;
	
	/**
	 * Colour and index given to a category that arrives with index -2 or colour "fffffffe".
	 */
	private int m_iNoCategoryColor = -1;
	private int m_iNoCategoryColorIndex = -1;
	
	/**
	 * Used as sets: only the keys matter, and hashTableToArray turns them into the list passed to
	 * the contact sync (A) or calendar sync (D).
	 */
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null; 
	/**
	 * Created on the first addTempMapping call, so it stays null until then.
	 */
	private Hashtable<String, Long> m_mapTempIDToAutoIDD = null;
	
	/**
	 * Each cursor is closed and set to null in onComplete.
	 */
	private Cursor m_cursorRecordsA = null;
	private Cursor m_cursorRecordsD = null;
	private Cursor m_cursorRecordsT = null;
	private Cursor m_cursorRecordsM = null;
	private Cursor m_cursorRecordsH = null;

	/**
	 * Keyed by the upper-cased category name, so every lookup here ignores case.
	 */
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
	
	/**
	 * Slot i holds the label for the userfield row whose userindex is i+1.
	 */
	private String[] m_sUserLabels = new String[9];
	
	/**
	 * Three states: 0 means not yet decided, 1 means one category set for all record types, -1
	 * means separate ones.
	 */
	private int m_iUseOneCategoryForAllConduits = 0;
	
	/**
	 * Used as a set of contact ids whose hasHistory column is recomputed by
	 * updateChangedLinkedContactIds.
	 */
	protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
	
	private HashMap<String, Boolean> m_hashDefaultUserLabels = null;

	public interface PPPSyncCallback
	{
		void onStage(int iStage, int iProgress);
		void onComplete();
	}
	
	public PPPSyncCallback m_cSyncCallback = null;
	
	/**
	 * lId is the contact to update; the three strings are passed with a tab delimiter to
	 * App.DB.findLinkingInfo.
	 */
	public static class LinkInfo
	{
		long lId = 0;
		String sNames = null;
		String sPhones = null;
		String sEmails = null;
	}
	
	/**
	 * If a map is null, hashTableToArray returns null and that null is what the sync call
	 * receives.
	 */
	private void syncToAndroidDb()
	{
		if(m_bSyncToAndroidContact)
		{
			Log.d("PPPSync", "syncToAndroidDb() syncing contacts");
			m_cContactsSync.sync(1L, hashTableToArray(m_mapSyncedAutoidA));
		}
		
		if(m_bSyncToAndroidCalendar)
		{
			Log.d("PPPSync", "syncToAndroidDb() syncing calendar");
			m_cCalendarSync.sync(1L, hashTableToArray(m_mapSyncedAutoidD));
		}
	}

	/**
	 * Nulling each cursor after closing makes a second call harmless, since every close is guarded
	 * by a null check.
	 */
	public void onComplete()
	{
		Log.d("PPPSync", "onComplete()");
		
		if(m_cursorRecordsA != null)
		{
			m_cursorRecordsA.close();
			m_cursorRecordsA = null;
		}
		
		if(m_cursorRecordsD != null)
		{
			m_cursorRecordsD.close();
			m_cursorRecordsD = null;
		}

		if(m_cursorRecordsT != null)
		{
			m_cursorRecordsT.close();
			m_cursorRecordsT = null;
		}
		
		if(m_cursorRecordsM != null)
		{
			m_cursorRecordsM.close();
			m_cursorRecordsM = null;
		}

		if(m_cursorRecordsH != null)
		{
			m_cursorRecordsH.close();
			m_cursorRecordsH = null;
		}
			
		if((m_cSyncCallback != null) && !m_bRestartingService) m_cSyncCallback.onComplete();
	}
	
	/**
	 * Returns null for a null table and an empty list for an empty one; the order follows
	 * Hashtable enumeration, not insertion.
	 */
	private ArrayList<Long> hashTableToArray(Hashtable<Long, Boolean> table)
	{
		ArrayList<Long> array = null;
		
		if(table != null)
		{
			array = new ArrayList<Long>();
			Enumeration<Long> keys = table.keys();
			if(keys != null)
			{		    	
				while (keys.hasMoreElements()) 
				{  		    	  
					array.add(keys.nextElement());
				}
			}
		}
		
		return array;
	}
	
	/**
	 * Works in two passes over the names: the first resolves a colour and colour index per
	 * position, the second creates or updates the cached and stored category. Example: "Work;Home"
	 * with no colours and indexes "3," gives Work index 3 and the colour for index 3; Home has no
	 * index entry, so it takes the cached values or, if new, a random index.
	 */
	private void addOrUpdateCategories(String sCategory, String sCategoryColor, String sColorIndex, int iRecordTypes)
	{
	    try
		{    	
			if(m_cCategories != null)
			{
				if(sCategory != null && sCategory.length() > 0)
				{
					String[] sCategories = sCategory.split(";");
					String[] sColors = null;
					if(sCategoryColor != null) sColors = sCategoryColor.split(",");
					String[] sIndexes = null;
					if(sColorIndex != null) sIndexes = sColorIndex.split(",");
					int iNum = sCategories.length;
					
					// A string made only of separators, such as ";", splits to an empty array, so
					// nothing is written.
					if(iNum > 0)
					{
						int[] iColorL = new int[iNum]; //color for current index
						int[] iIndexL = new int[iNum]; //color index for current index
						
						//get the best guess for color and color index for each category
						for(int iRow = 0; iRow < iNum; iRow++)
						{
							// Indexes are matched to names by position; a missing or empty entry
							// becomes -1. A non-numeric entry throws, and the catch below ends the
							// whole call, skipping every later name.
							if(sIndexes != null && iRow < sIndexes.length && sIndexes[iRow] != null && sIndexes[iRow].length() > 0)
							{
								iIndexL[iRow] = Integer.parseInt(sIndexes[iRow]);
							}
							else
							{
								iIndexL[iRow] = -1;
							}
							
							// Any cached colour read here is replaced in the colour step below, so
							// from the cache only the index carries forward at this point.
							if(iIndexL[iRow] == -1)
							{
								ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCategories[iRow].toUpperCase());
								if(cat != null)
								{
									iIndexL[iRow] = cat.m_iColorIndex;
									iColorL[iRow] = cat.m_iColor;
								}
							}
							
							if(iIndexL[iRow] == -2) //-2 means no category
							{
								iIndexL[iRow] = m_iNoCategoryColorIndex;
							}
							
							// "ffffffff" falls through to the last branch, so it counts as no
							// colour given.
							if(sColors != null && iRow < sColors.length && sColors[iRow] != null && sColors[iRow].length() > 0 && !sColors[iRow].equalsIgnoreCase("ffffffff") && !sColors[iRow].equalsIgnoreCase("fffffffe"))
							{
								iColorL[iRow] = Categories.ColorToAndroid(sColors[iRow]);
							}
							else if(sColors != null && iRow < sColors.length && sColors[iRow] != null && sColors[iRow].length() > 0 && sColors[iRow].equalsIgnoreCase("fffffffe")) //fffffffe means no category
							{
								iColorL[iRow] = m_iNoCategoryColor; 
							}
							else
							{
								iColorL[iRow] = -1;
							}
							
							//once we get down to here we check to see if we have the color index and if not we match and get the color index
							if(iColorL[iRow] == -1 || iIndexL[iRow] == -1)
							{
								if(iIndexL[iRow] == -1 && iColorL[iRow] != -1)
								{
									iIndexL[iRow] = Categories.findCategoryIndex(iColorL[iRow], true);
									if(iIndexL[iRow] != -1) iColorL[iRow] = Categories.getColorByIndex(iIndexL[iRow]);
								}
								
								//if it's still unknown check to see if we have this category already
								if(iIndexL[iRow] == -1 && iColorL[iRow] == -1)
								{
									ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCategories[iRow].toUpperCase());
									if(cat != null)
									{
										iIndexL[iRow] = cat.m_iColorIndex;
										iColorL[iRow] = cat.m_iColor;
									}
								}
								
								//If we still don't have a color index or color we get a random one
								if(iIndexL[iRow] == -1 && iColorL[iRow] == -1)
								{
									iIndexL[iRow] = Categories.getRandomColorIndex();
									iColorL[iRow] = Categories.getColorByIndex(iIndexL[iRow]);
								}
								
								if(iIndexL[iRow] != -1 && iColorL[iRow] == -1)
								{
									// Indexes of 25 and above are replaced with a random index and
									// its colour.
									if(iIndexL[iRow] < 25) //make sure it's a valid color index
									{
										iColorL[iRow] = Categories.getColorByIndex(iIndexL[iRow]);
									}
									else //grab random as they sent us a bad index
									{
										iIndexL[iRow] = Categories.getRandomColorIndex();
										iColorL[iRow] = Categories.getColorByIndex(iIndexL[iRow]);
									}
								}
							}
						}
							
						// In separate-category mode a new record starts with every type flag
						// false, so only the flag set by the switch below ends up true. Record
						// type 5 or any unlisted value sets no flag.
						for(int iRow = 0; iRow < iNum; iRow++)
						{
				    		boolean bNewRecord = false;

				    		ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCategories[iRow].toUpperCase());
				    		if(cat == null)
				    		{
				    			bNewRecord = true;
				    			cat = new ClSqlDatabase.CategoryInfo();
				    			
				    			if(useOneCategoryForAllConduits() == false)
				    			{
				    				//default the type fields to false as we're mapping to a specific field
				    				cat.m_bIsContact = false;
				    				cat.m_bIsCalendar = false;
				    				cat.m_bIsTask = false;
				    				cat.m_bIsMemo = false;
				    				cat.m_bIsExpense = false;
				    				cat.m_bIsHistory = false;
				    			}
				    		}

							boolean bTypeUpdated = false;
				    		
				    		switch(iRecordTypes)
				    		{
				    			case 1: //contacts
				    			{
				    				if(cat.m_bIsContact == false)
				    				{
				    					cat.m_bIsContact = true;
				    					bTypeUpdated = true;
				    				}
				    				break;
				    			}
				    			
				    			case 2: //calendar
				    			{
				    				if(cat.m_bIsCalendar == false)
				    				{
				    					cat.m_bIsCalendar = true;
				    					bTypeUpdated = true;
				    				}
				    				break;
				    			}
				    			
				    			case 3: //tasks
				    			{
				    				if(cat.m_bIsTask == false)
				    				{
				    					cat.m_bIsTask = true;
				    					bTypeUpdated = true;
				    				}
				    				break;
				    			}
				    			
				    			case 4: //memos
				    			{
				    				if(cat.m_bIsMemo == false)
				    				{
				    					cat.m_bIsMemo = true;
				    					bTypeUpdated = true;
				    				}
				    				break;
				    			}
				    			
				    			case 6: //expenses
				    			{
				    				if(cat.m_bIsExpense == false)
				    				{
				    					cat.m_bIsExpense = true;
				    					bTypeUpdated = true;
				    				}
				    				break;
				    			}
				    			
				    			case 7: //history
				    			{
				    				if(cat.m_bIsHistory == false)
				    				{
				    					cat.m_bIsHistory = true;
				    					bTypeUpdated = true;
				    				}
				    				break;
				    			}
				    		}
				    		
				    		// In this mode every flag is forced true, but bTypeUpdated still
				    		// reflects only the switch above.
				    		if(useOneCategoryForAllConduits())
				    		{
				    			cat.m_bIsContact = true;
				    			cat.m_bIsCalendar = true;
				        		cat.m_bIsTask = true;
				        		cat.m_bIsMemo = true;
				        		cat.m_bIsExpense = true;
				        		cat.m_bIsHistory = true;
				    		}
				    		
				    		if(!bNewRecord)
				    		{
				    			//if what is currently in the DB doesn't match what is coming from the phone update the DB
				    			if(((cat.m_iColor != iColorL[iRow] && cat.m_iColorIndex != iIndexL[iRow]) && iColorL[iRow] != 0) || bTypeUpdated)
				    			{
				    				Log.d("PPPSync", "Updating category: " + sCategories[iRow] + ", ColorIndex: " + iIndexL[iRow] + ", Color: " + iColorL[iRow]);
				    				cat.m_iColor = iColorL[iRow];
				    				cat.m_iColorIndex = iIndexL[iRow];
				    				App.DB.updateCategory(cat.m_lID, cat);
				    			}
				    		}
				    		else
				    		{
				    			Log.d("PPPSync", "Adding category: " + sCategories[iRow] + ", ColorIndex: " + iIndexL[iRow] + ", Color: " + iColorL[iRow]);
								cat.m_sName = sCategories[iRow];
								cat.m_iColor = iColorL[iRow];
								cat.m_iColorIndex = iIndexL[iRow];
								// Putting the new entry in the cache makes a later repeat of the
								// same name in this list, in any case, count as existing.
								cat.m_lID = App.DB.addCategory(cat);
								m_cCategories.put(cat.m_sName.toUpperCase(), cat);
				    		}
				    	}
					}
				}
			}
	    }
	    catch(Exception e) 
	    {
	    	Log.e("PPPSync", "addOrUpdateCategories()", e);
	    	Log.d("PPPSync", "sCategory: \"" + sCategory + "\"");
	    	Log.d("PPPSync", "sCategoryColor: \"" + sCategoryColor + "\"");
	    	Log.d("PPPSync", "sColorIndex: \"" + sColorIndex + "\"");
	    }
	}
	
	/**
	 * Returns null for null input and otherwise one colour per non-empty name, with "0" for names
	 * missing from the cache. Example: "Work;;Home" with only Work cached gives "<Work colour>,0".
	 */
	private String getCategoryColor(String sCategory)
	{
		String sCategoryColor = null;
		
    	if(sCategory != null)
		{
    		sCategoryColor = "";
    		String[] sCatL = sCategory.split(";");
    		int iNum = sCatL.length;

    		for(int iRow = 0; iRow < iNum; iRow++)
    		{
    			if(sCatL[iRow].length() > 0)
	    		{
    				ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCatL[iRow].toUpperCase());
    				// A comma is added only once something has been written, so the list never
    				// starts with one.
    				if(sCategoryColor != null && sCategoryColor.length() > 0) sCategoryColor += ",";
    				if(cat != null)
    				{
    					sCategoryColor += Categories.AndroidToColor(cat.m_iColor);
    				}
    				else
    				{
    					sCategoryColor += "0";
    				}
    			}
    		}
		}
	    
	    return sCategoryColor;
	}
	
	/**
	 * Same walk as getCategoryColor, but it writes colour indexes and "-1" for names not in the
	 * cache.
	 */
	private String getCategoryIndex(String sCategory)
	{
		String sCategoryIndex = null;
		
    	if(sCategory != null)
		{
    		sCategoryIndex = "";
    		String[] sCatL = sCategory.split(";");
    		int iNum = sCatL.length;

    		for(int iRow = 0; iRow < iNum; iRow++)
    		{
    			if((sCatL[iRow] != null) && (sCatL[iRow].length() > 0))
	    		{
    				ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCatL[iRow].toUpperCase());
    				if(sCategoryIndex != null && sCategoryIndex.length() > 0) sCategoryIndex += ",";
    				if(cat != null)
    				{
    					sCategoryIndex += cat.m_iColorIndex;
    				}
    				else
    				{
    					sCategoryIndex += "-1";
    				}
    			}
    		}
		}
	    
	    return sCategoryIndex;
	}
	
	/**
	 * Contacts with no linking info are left unchanged. The list is cleared afterwards, so the
	 * caller's list is empty on return.
	 */
	public static void updateContactLinks(ArrayList<LinkInfo> link_list)
	{
		Log.d("PPPSync", "updateContactLinks() BEGIN");
		
		for(int iRow = 0; iRow < link_list.size(); iRow++)
		{
		    LinkInfo link = link_list.get(iRow);
		    Log.d("PPPSync", "updateContactLinks() updating links for " + link.lId);
		    		    
		    ClSqlDatabase.LinkingInfo link_info = App.DB.findLinkingInfo(link.sNames, link.sPhones, link.sEmails, "\t");
		    if(link_info != null)
		    {
		    	ContentValues cv = new ContentValues();
		    	cv.put("multiContactIds", link_info.m_sMultipleContactIds);
		    	cv.put("multiContactNames", link_info.m_sMultipleContactNames);
		    	cv.put("multiContactEmails", link_info.m_sMultipleContactEmails);
		    	App.DB.updateContact(link.lId, cv);
		    }
		}
		
		link_list.clear();
	}
	
	/**
	 * Runs in one transaction; null or empty slots leave their rows unchanged. Example: slot 0
	 * updates the row with userindex "1".
	 */
	public void updateUserLabels()
	{
		App.DB.beginTransaction("updateUserLabels()");
		final int iNum = m_sUserLabels.length;
		for(int iRow = 0; iRow < iNum; iRow++)
		{
			if(m_sUserLabels[iRow] != null && m_sUserLabels[iRow].length() > 0)
			{
				ContentValues cv = new ContentValues();
				cv.put("name", m_sUserLabels[iRow]);
				String where = "userindex=?";
				String[] whereArgs = { Integer.toString(iRow+1) };
				App.DB.update(Userfields.CONTENT_URI, cv, where, whereArgs);
			}
		}
		App.DB.endTransaction();
	}
	
	/**
	 * Copies at most nine names. Extra database fields are ignored, and slots beyond the
	 * database's count keep their old values.
	 */
	public void getUserLabels()
	{		
		Userfields.ClxUserField[] userfield_array = App.DB.getUserfieldsArray();
		int iNum = userfield_array.length;
		if(m_sUserLabels.length < iNum) iNum = m_sUserLabels.length;
		for(int iRow = 0; iRow < iNum; iRow++)
		{
			m_sUserLabels[iRow] = userfield_array[iRow].m_sName;
		}
	}
	
	/**
	 * An exact, case-sensitive match against the nine labels made by formatting the user_field
	 * string resource with 1 to 9. The set is built on the first call and reused; null or empty
	 * input gives false.
	 */
	private boolean isUserLabelDefault(String sLabel)
	{
		boolean bFound = false;
		
		if(sLabel == null || sLabel.length() == 0) return false;
		
		//build a hash table of the default user labels so we can check against it
		if(m_hashDefaultUserLabels == null)
		{
			m_hashDefaultUserLabels = new HashMap<String, Boolean>();
			final String USER_FILED_INDEX = getContext().getString(R.string.user_field);
			for(int i = 1; i <= 9; i++)
			{
				String sI = Utility.getString(USER_FILED_INDEX, Integer.toString(i));
				m_hashDefaultUserLabels.put(sI, true);
			}
		}
		
		if(m_hashDefaultUserLabels != null && m_hashDefaultUserLabels.containsKey(sLabel)) bFound = true;

		return bFound;
	}
	
	/**
	 * The preference is read once and the answer cached. While App.DB is null and nothing is
	 * cached, the result is true but nothing is stored, so a later call checks again.
	 */
	public boolean useOneCategoryForAllConduits()
	{
		if(m_iUseOneCategoryForAllConduits == 0 && App.DB != null)
		{
			//a PC display name containing "palm" means separate categories per conduit
			String sUserName = App.DB.getPrefStr("wirelessDisplayNamePC", null);
			if(sUserName != null && sUserName.toLowerCase().indexOf("palm") >= 0)
			{
				m_iUseOneCategoryForAllConduits = -1;
				return false;
			}
			else
			{
				m_iUseOneCategoryForAllConduits = 1;
				return true;
			}
		}
		
		if(m_iUseOneCategoryForAllConduits == -1)
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Once set, useOneCategoryForAllConduits no longer reads the preference.
	 */
	public void setUseOneCategoryForAllConduits(boolean bValue)
	{
		if(bValue)
		{
			m_iUseOneCategoryForAllConduits = 1;
		}
		else
		{
			m_iUseOneCategoryForAllConduits = -1;
		}
	}
	
	private void restartWirelessSyncService()
	{
		Log.d("PPPSync", "restartWirelessSyncService()");
		DejaLink.scheduleRestartWirelessSync(m_cContext);
	}
	
	/**
	 * Each id goes through Long.parseLong, so a non-numeric entry throws to the caller; a repeated
	 * id is stored once.
	 */
	protected void addChangedLinkedContactIds(String sList)
	{
		String[] aIds = CL_Tables.listToArray(sList, ";");
		if(aIds != null)
		{
			int iNum = aIds.length;
			for(int iRow = 0; iRow < iNum; iRow++)
			{
				m_hashChangedLinkedContactIds.put(Long.parseLong(aIds[iRow]), true);
			}
		}
	}
	
	/**
	 * The same ContentValues is reused, and each pass overwrites its only key. The set is cleared
	 * afterwards, so each id is processed once per batch.
	 */
	protected void updateChangedLinkedContactIds()
	{
		int iNum = 0;
		Log.d("PPPSync", "updateChangedLinkedContactIds() START");
		ContentValues cv = new ContentValues();
		
		App.DB.beginTransaction("updateChangedLinkedContactIds()");
		iNum = 0;
		for (Map.Entry<Long, Boolean> entry : m_hashChangedLinkedContactIds.entrySet())
		{
			cv.put("hasHistory", Record.hasHistory(m_cContext, entry.getKey()));
	    	App.DB.updateContact(entry.getKey(), cv);
	    	iNum++;
		}
		App.DB.endTransaction();
		
		m_hashChangedLinkedContactIds.clear();
		Log.d("PPPSync", "updateChangedLinkedContactIds() END (" + iNum + " contacts)");
	}
	
	/**
	 * A repeated GUID replaces the earlier autoid.
	 */
	protected void addTempMapping(String sGUID, long lAutoID)
	{
		if(m_mapTempIDToAutoIDD == null) m_mapTempIDToAutoIDD = new Hashtable<String, Long>();
		
		m_mapTempIDToAutoIDD.put(sGUID, lAutoID);
	}
	
	/**
	 * Returns "" when App.DB is null or there are no attachment rows, otherwise a JSON array
	 * string. Columns are read by position, and the modified value is formatted as UTC
	 * milliseconds in "yyyy-MM-dd HH:mm:ss". A row that fails JSON building is logged and left
	 * out.
	 */
	@SuppressLint("SimpleDateFormat")
	protected String getAttachmentsJSON(int iRecordType, long lAutoID)
	{
		String sResult = "";
		JSONArray cJSONA = null;
		if(App.DB == null) return sResult;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ContentValues cv = new ContentValues();
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Cursor c = App.DB.getAttachments(iRecordType, lAutoID);
	    if(c != null)
	    {	
	    	for(boolean bMoreRecords = c.moveToFirst(); bMoreRecords; bMoreRecords = c.moveToNext())
		    {
		    	long lAttachmentID = c.getLong(0);
		    	String sPath = c.getString(5);
		    	String sFilename = c.getString(1);
		    	long lModified = c.getLong(6);
		    	long lSize = c.getLong(7);
		    	long lCRC = c.getLong(8);
		    	long lMasterAttachmentID = c.getLong(9);
		    	
		    	if(cJSONA == null) cJSONA = new JSONArray();
		    	
		    	try
		    	{
		    		JSONObject cJSONO = new JSONObject();
		    		
		    		cJSONO.put("id", lAttachmentID);
		    		cJSONO.put("name", sFilename);
		    		cJSONO.put("modified", sdf.format(lModified));
		    		cJSONO.put("size", lSize);
		    		cJSONO.put("crc", lCRC);
		    		cJSONO.put("masterid", lMasterAttachmentID);		    	
		    		
		    		cJSONA.put(cJSONO);
		    	}
		    	catch(JSONException ex)
		    	{
		    		Log.e("PPPSync", "getAttachmentsJSON()", ex);
		    	}
		    }
	    	
	    	c.close();
	    }
	    
	    if(cJSONA != null) sResult = cJSONA.toString();
	    
	    return sResult;
	}
		
	private Context getContext()
	{
		return m_cContext;
	}
		
	/**
	 * Strips one leading and one trailing ";" and turns the rest into commas. Example:
	 * ";Work;Home;" becomes "Work,Home", while ";;A" becomes ",A".
	 */
	private String normalizeCategoryForWifi(String sCategory)
	{
		if(sCategory != null)
		{
			if(sCategory.startsWith(";"))
			{
				sCategory = sCategory.substring(1);
			}
			
			if(sCategory.endsWith(";"))
			{
				sCategory = sCategory.substring(0, sCategory.length() - 1);
			}
		
			sCategory = sCategory.replace(";", ",");
		}
		
		return sCategory;
	}
}
