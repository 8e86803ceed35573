package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.DealStages;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import org.json.JSONObject;

/**
 * Applies incoming sync records (categories, expenses, deals) from JSON to the local database,
 * mapping JSON keys to column indexes through the static tables below.
 */
public class USBPacketSync
{
	/**
	 * Stamped into modifiedHH of every record written in this sync. Expenses and deals also take
	 * it as createDate on updates.
	 */
	private long m_lSyncStart = 0;
	/**
	 * Ids written during this sync, one set per record type. An id is added only after a write
	 * that returned a non-negative id.
	 */
	private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidX = null; // Expenses
	private Hashtable<Long, Boolean> m_mapSyncedAutoidO = null; // Deals
	/**
	 * Keyed by the upper-cased category name. Lookups must upper-case the name the same way.
	 */
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
	/**
	 * Loaded on the first Stage field seen. Stages created during the sync are appended, so later
	 * deals in the same sync match them by name.
	 */
	private ArrayList<Deals.DealStageInfo> m_listStages = null; // Cached list of deal stages
	private boolean m_bDedupeRecords = true; // If true then check for duplicates when adding

	/**
	 * If false then categories found in incoming sync data are not added or updated.
	 */
	private boolean m_bCreateCategoriesFromSync = true;
	
	/**
	 * Color assigned to a category whose incoming color is "fffffffe" (no category). -1 means no color set.
	 */
	private int m_iNoCategoryColor = -1;
	
	/**
	 * Color index assigned to a category whose incoming color index is -2 (no category). -1 means no index set.
	 */
	private int m_iNoCategoryColorIndex = -1;
	
	/**
	 * Each maps an incoming JSON key to an index into the matching Fields.FIELDS_ALL array.
	 */
	private static Hashtable<String, Short> m_sMapY;
	private static Hashtable<String, Short> m_sMapX;
	private static Hashtable<String, Short> m_sMapO;
	
	/**
	 * Writes one incoming category. An id of 0 means insert unless dedupe finds an existing match.
	 * If App.DB is null nothing is written and the given id is returned. A failed insert returns a
	 * negative id.
	 */
	private long updateCategory(long id, String sGuid, JSONObject jsonAddItem)
	{
		ContentValues shItems=new ContentValues();
		
		//We loop through our hashtable and simple set the proper Categories
		//field to the JSON value
		int iColor = -1;
		String sColor = null;
		for (Map.Entry<String,Short> entry : m_sMapY.entrySet())
		{
			try
			{
				String sPalmField = entry.getKey();
				short sField = entry.getValue();
				String sValue = "";
	
				// A missing key is written as an empty string, so an update blanks every mapped
				// field absent from the JSON.
				if (jsonAddItem.has(sPalmField)) sValue = jsonAddItem.getString(sPalmField);
				if (shItems.containsKey("colorIndex")) iColor = shItems.getAsInteger("colorIndex");
				else if (shItems.containsKey("colorIndex")) sColor = shItems.getAsString("color");
	
				shItems.put(Categories.Fields.FIELDS_ALL[sField], sValue);
			}
			catch (org.json.JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		if (iColor >= 0 && (sColor != null && sColor.length() != 0 && !sColor.equals("-1") && !sColor.equals("0")));	// Custom color selected
		else if (iColor >= 0 && iColor < 25) shItems.put("color", Categories.AndroidToColor(Categories.getColorByIndex(iColor)));
		else if (iColor > 0 || (sColor != null && sColor.length() != 0 && !sColor.equals("-1") && !sColor.equals("0"))); // Custom color selected
		else
		{
			// With no usable index or color, a random palette index is picked and its color stored
			// with it, so the two always agree.
			iColor = Categories.getRandomColorIndex();
			shItems.put("colorIndex", iColor);
			shItems.put("color", Categories.AndroidToColor(Categories.getColorByIndex(iColor)));
		}
		
		// Defaults to 1 only when the incoming data did not supply the field.
		if (shItems.containsKey("isExpense") == false) shItems.put("isExpense", 1);
		if (sGuid != null) shItems.put("wirelessID", sGuid);
		shItems.put("modifiedHH", m_lSyncStart);
		
		if (App.DB != null)
		{
			String sCategory = shItems.getAsString("clxcategory");
			// Dedupe runs only for new records. The first duplicate found takes over, and the sync
			// guid is remapped to it before the update below.
			if (m_bDedupeRecords && id == 0)
			{
				long[] alDupes = App.DB.findDuplicateCategories(shItems);
				if (alDupes != null)
				{
					if (alDupes.length > 0)
					{
				        //We found a dupe. Change the ID here as we create this record and the dupe below will be 
						//updated as things sync
						id = alDupes[0];
						Cursor cCategory = App.DB.getCategory(id);
						if (cCategory != null)
						{
							if (cCategory.moveToFirst() == true)
							{
								changeIdMap(65, id, sGuid, cCategory.getString(18));
							}
							cCategory.close();
						}
					}
				}
			}
			
			if (id != 0)
			{
				long lResult = 0;
				Log.d("USBPacketSync","Category.update(" + sGuid + ") updating " + sCategory + " [ID=" + id + "]");
				lResult = App.DB.updateCategory(id, shItems);
				if (lResult < 0) Log.d("USBPacketSync","WARNING!! update FAILED!");
			}
			else
			{
				long lResult = 0;
				lResult = App.DB.updateCategory(0, shItems);
				id = lResult;
				Log.d("USBPacketSync","Category.insert(" + sGuid + ") adding " + sCategory + " [ID=" + id + "]");
				if (lResult < 0) Log.d("USBPacketSync","WARNING!! add FAILED!!");
			}
			// A failed write returns a negative id and is left out of both the id map and the
			// synced set.
			if (id >= 0)
			{
				addToIdMap(89, id, sGuid);
				m_mapSyncedAutoidY.put(id, true);
			}
		}
		
		return id;
	}

	/**
	 * Writes one incoming expense. Category, date, attendees, payment method, type, amount and
	 * currency get special handling, and every other mapped key is copied as a string. With App.DB
	 * null the given id is returned unchanged.
	 */
	private long updateExpense(long id, String sGuid, JSONObject jsonAddItem)
	{
		ContentValues shItems = new ContentValues();
		String sCategory = "";
		String sCategoryColor = null;
		String sData = "";
		String sCurrency = null;
		Calendar cal = Calendar.getInstance();
		String sAmount = "";
		
		for (Map.Entry<String, Short> entry : m_sMapX.entrySet())
		{
			try
			{
				String sPalmField = entry.getKey();
				short sField = entry.getValue();
				
				String sValue = "";
				if (jsonAddItem.has(sPalmField))
				{
					sValue = jsonAddItem.getString(sPalmField);
				}
				
				if (sField == 2) // Category
				{
					 // Store for later and API will parse categories
					sCategory = sValue.replace('\t', ';');
					sCategoryColor = jsonGetString(jsonAddItem, "CategoryColors");
				}
				else if (sField == 8) // ExpenseDate
				{
					long lValue = StringToDate(sValue);
					shItems.put(Expenses.Fields.FIELDS_ALL[sField], lValue);
				}
				else if (sField == 15) // Attendees - Find linked contacts
				{
					String sName = sValue;
					String sPhones = jsonGetString(jsonAddItem, "Phones");
					String sEmails = jsonGetString(jsonAddItem, "Emails");
					if (sName != null || sPhones != null || sEmails != null)
					{
						ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sName, sPhones, sEmails, "\t");
						if (linkingInfo != null)
						{
							shItems.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
							shItems.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
							addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
						}
					}
				}
				else if (sField == 10) // PaymentMethod
				{
					ClSqlDatabase.ExpenseMethodInfo emi = getExpensePaymentMethod(sValue, true);
					if (emi != null) shItems.put("payment", emi.ID);
				}
				else if (sField == 9) // PaymentType
				{
					ClSqlDatabase.ExpenseTypeInfo eti = getExpenseTypeInfo(sValue, true);
					if (eti != null)
					{
						shItems.put("type", eti.ID);
						shItems.put("typeString", eti.Name);
					}
				}
				else if (sField == 6) sAmount = sValue; // Amount
				else if (sField == 11) sCurrency = sValue; // Currency
				else shItems.put(Expenses.Fields.FIELDS_ALL[sField], sValue);
			}
			catch (org.json.JSONException e)
			{
				Log.d("USBPacketSync","updateExpense() Exception " + e);
			}
		}
		
		if (sAmount == null) sAmount = "";
		if (sCurrency == null) sCurrency = sData;
		ClSqlDatabase.ExpenseCurrencyInfo eci = getExpenseCurrencyInfo(sCurrency, true);
		// If neither the incoming currency nor "$" resolves, no amount or currency is written at
		// all.
		if (eci == null) eci = getExpenseCurrencyInfo("$", false);	// Default currency
		if (eci != null)
		{
			long lTotal = Expenses.getAmountFromFormattedCurrency(sAmount, eci.Symbol, eci.Digits);
			shItems.put("amount", lTotal);
			shItems.put("currency", eci.ID);
		}
		
		// "-" means no category. An empty list still writes empty category fields but creates no
		// categories.
		if (sCategory != null && sCategory.equals("-") == false)
		{
			String sFirstCategory = Categories.getFirstCategory(sCategory, ";");
			shItems.put("clxcategory", sFirstCategory);
			shItems.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
			if (sCategory.length() > 0)
			{
				addOrUpdateCategories(sCategory, sCategoryColor, 6); // Add new categories
			}
		}
		
		//We always allow the wireless ID to be updated!
		if (sGuid != null) shItems.put("wirelessID", sGuid);
		// Both stamps are set before dedupe so the duplicate lookup sees the same values that get
		// written.
		shItems.put("modifiedHH", m_lSyncStart);
		shItems.put("createDate", m_lSyncStart);
		
		if (App.DB != null)
		{
			String sVendor = shItems.getAsString("vendor");
			
			if (m_bDedupeRecords && id == 0)
		    {
		        long[] alDupes = App.DB.findDuplicateExpenses(shItems);
		        if (alDupes != null)
		        {
		            if (alDupes.length > 0)
		            {
		                //We found a dupe. Change the ID here as we add this record and the dupe below will be 
		                //updated as things sync
		                id = alDupes[0];
			    		Cursor cExpense = App.DB.getExpense(id);
			    		if (cExpense != null)
			    		{
			    			if (cExpense.moveToFirst() == true)
			    			{
			    				changeIdMap(88, id, sGuid, cExpense.getString(16));
			    			}
			    			
			    			cExpense.close();
			    		}
		            }
		        }
		    }

            // Only inserts get the current wall-clock time as createDate. Updates keep the
            // sync-start value put above.
            if (id == 0) shItems.put("createDate", System.currentTimeMillis());
		    
			if (id != 0)
			{
				Log.d("USBPacketSync","updateExpense(" + sGuid + ") updating " + sVendor + " [ID=" + id + "]");
				long lResult = App.DB.updateExpense(id, shItems);
				if (lResult < 0) Log.d("USBPacketSync","WARNING!! update FAILED!");
			}
			else
			{
				id = App.DB.insertExpense(shItems);
				Log.d("USBPacketSync","updateExpense(" + sGuid + ") adding " + sVendor + " [ID=" + id + "]");
				if (id < 0) Log.d("USBPacketSync","WARNING!! add FAILED!!");
			}
			if (id >= 0)
			{
				addToIdMap(88, id, sGuid);
				m_mapSyncedAutoidX.put(id, true);
			}
		}
		
		return id;
	}
	
	/**
	 * Writes one incoming deal, with the same id, dedupe and return rules as updateExpense.
	 */
	private long updateDeal(long id, String sGuid, JSONObject jsonAddItem)
	{
		ContentValues shItems = new ContentValues();
		boolean bUpdateItem = false;
		// Records whether the caller passed an id, before dedupe can replace id with a
		// duplicate's.
		if (id != 0) bUpdateItem = true;
		Calendar cal = Calendar.getInstance();
		String sTotal = null;
		String sPrice = "";
		String sCurrency = null;
		String sCategory = "";
		String sCategoryColor = null;
		String sData = null;
		
		//We loop through our hashtable and simple set the proper Deals
		//field to the JSON value
		for (Map.Entry<String, Short> entry : m_sMapO.entrySet())
		{
			try
			{
				String sPalmField = entry.getKey();
				short sField = entry.getValue();

				String sValue = "";
				if (jsonAddItem.has(sPalmField)) sValue = jsonAddItem.getString(sPalmField);

				if (sField == 8) // Categories
				{
					 // Store for later and API will parse categories
					sCategory = sValue.replace('\t', ';');
					sCategoryColor = jsonGetString(jsonAddItem, "CategoryColors");
				}
				else if (sField == 4 || sField == 3 || sField == 11) // Dates
				{
					long lValue = StringToDate(sValue);
					shItems.put(Deals.Fields.FIELDS_ALL[sField], lValue);
				}
				else if (sField == 14) // Attendees - Find linked contacts
				{
					String sName = sValue;
					String sPhones = jsonGetString(jsonAddItem, "Phones");
					String sEmails = jsonGetString(jsonAddItem, "Emails");
					if (sName != null || sPhones != null || sEmails != null)
					{
						ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sName, sPhones, sEmails, "\t");
						if (linkingInfo != null)
						{
							shItems.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
							shItems.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
							addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
						}
					}
				}
				else if (sField == 45) sTotal = sValue; // Total
				else if (sField == 46) sPrice = sValue; // PriceString
				else if (sField == 39) sCurrency = sValue; // Currency
				else if (sField == 37) // Stage
				{
					// Find the deal stage by its name
					long lStage = 0;
					if (m_listStages == null) m_listStages = Deals.getStages(getContext());
					// The stage name is trimmed, then matched case-insensitively against cached
					// stage names.
					sValue = sValue.trim();
					Deals.DealStageInfo stage = null;
					for (Deals.DealStageInfo stageCheck : m_listStages)
					{
						if (stageCheck.Name != null && stageCheck.Name.equalsIgnoreCase(sValue) == true)
						{
							stage = stageCheck;
							break;
						}
					}
					
					// No name match, so create a new stage with this name
					if (stage == null && sValue != null && sValue.length() > 0 && sValue.equalsIgnoreCase("ClosedWon") == false && sValue.equalsIgnoreCase("ClosedLost") == false && sValue.equalsIgnoreCase("Inactive") == false)
					{
						// If no deal stage found it doesn't make sense to leave the deal with no stage
						// so we'll create a stage with just the name used which will at least give the user something
						// to go off of.
						long lSortOrder = (DealStages.Instance.getHighestSortOrder() + 1);
						// The new stage's sort order is one past the current highest, so it is
						// listed after all existing stages.
						long lModifiedHH = System.currentTimeMillis();
						ContentValues values = new ContentValues();
						values.put("name", sValue);
						values.put("sortorder", lSortOrder);
						values.put("modifiedHH", lModifiedHH);
						values.put("createDate", lModifiedHH);
						
						long lNewDealStageID = DealStages.Instance.addRecord(values);
						
						// Add the new stage to the cached list
						stage = new Deals.DealStageInfo(lNewDealStageID, sValue, 1);
						m_listStages.add(stage);
					}
						
					// The stage stays 0 when nothing matched and the name was blank or ClosedWon,
					// ClosedLost or Inactive, since those names never create a stage.
					if (stage != null) lStage = stage.Stage;
					shItems.put("stage", lStage);
				}
				else if (sField == 5) shItems.put("note", sValue); // Description
				else shItems.put(Deals.Fields.FIELDS_ALL[sField], sValue);
			}
			catch (org.json.JSONException e)
			{
				Log.d("USBPacketSync","updateDeal() Exception " + e);
			}
		}
		
		if (sTotal == null) sTotal = "";
		if (sPrice == null) sPrice = "";
		if (sCurrency == null) sCurrency = sData;
		ClSqlDatabase.ExpenseCurrencyInfo eci = getExpenseCurrencyInfo(sCurrency, true);
		if (eci == null) eci = getExpenseCurrencyInfo("$", false);	// Default currency
		if (eci != null)
		{
			long lTotal = Expenses.getAmountFromFormattedCurrency(sTotal, eci.Symbol, eci.Digits);
			// The raw incoming total text is kept next to the parsed numeric total.
			shItems.put("totalString", sTotal);
			shItems.put("total", lTotal);
			shItems.put("currency", eci.ID);
		}
		shItems.put("priceString", sPrice);
		
		if (sCategory != null && sCategory.equals("-") == false)
		{
			String sFirstCategory = Categories.getFirstCategory(sCategory, ";");
			shItems.put("clxcategory", sFirstCategory);
			shItems.put("multiCategory", Categories.getNormalizedCategoryList(sCategory));
			if (sCategory.length() > 0)
			{
				// Type 9 matches no case in addOrUpdateCategories, so deal categories get a type
				// flag only when useOneCategoryForAllConduits is true.
				addOrUpdateCategories(sCategory, sCategoryColor, 9); // Add new categories
			}
		}

		// Clear the deleted flag on incoming deals
		shItems.put("clxdeleted", 0);
		
		//We always allow the wireless ID to be updated!
		if (sGuid != null) shItems.put("wirelessID", sGuid);
		shItems.put("modifiedHH", m_lSyncStart);
		shItems.put("createDate", m_lSyncStart);
		
		if (App.DB != null)
		{
			String sTitle = shItems.getAsString("subject");
			if (m_bDedupeRecords && bUpdateItem == false)
		    {
		        long[] alDupes = App.DB.findDuplicateDeals(shItems);
		        if (alDupes != null)
		        {
		            if (alDupes.length > 0)
		            {
		                //We found a dupe. Change the ID here as we add this record and the dupe below will be 
		                //updated as things sync
		                id = alDupes[0];
			    		Cursor cItem = App.DB.getDeal(id);
			    		if (cItem != null)
			    		{
			    			if (cItem.moveToFirst() == true)
			    			{
			    				changeIdMap(79, id, sGuid, cItem.getString(15));
			    			}
			    			
			    			cItem.close();
			    		}
		            }
		        }
		    }

            if (id == 0) shItems.put("createDate", System.currentTimeMillis());
		    
			if (id != 0)
			{
				Log.d("USBPacketSync","updateDeal(" + sGuid + ") updating " + sTitle + " [ID=" + id + "]");
				long lResult = App.DB.updateDeal(id, shItems);
				if (lResult < 0) Log.d("USBPacketSync","WARNING!! update FAILED!");
			}
			else
			{
				id = App.DB.insertDeal(shItems);
				Log.d("USBPacketSync","updateDeal(" + sGuid + ") adding " + sTitle + " [ID=" + id + "]");
				if (id < 0) Log.d("USBPacketSync","WARNING!! add FAILED!!");
			}
			if (id >= 0)
			{
				addToIdMap(79, id, sGuid);
				m_mapSyncedAutoidO.put(id, true);
			}
		}
		
		return id;
	}
	
	/**
	 * True when the name equals one of the three default labels for this index, e.g. index 2
	 * matches "Custom 2" or "User Field 2". A null or empty name gives false.
	 */
	private boolean isUserFieldDefault(String sName, int iIndex)
	{
		boolean bResult = false;
		
		if (sName != null && sName.length() != 0)
		{
			String sDefaultName = Utility.getString(getContext().getString(R.string.user_field), Integer.toString(iIndex)); // User Field 1
			String sDefaultName2 = "Custom " + iIndex;
			String sDefaultName3 = "User Field " + iIndex;
			if (sName != null && (sName.equals(sDefaultName) || sName.equals(sDefaultName2) || (sName.equals(sDefaultName3)))) bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * @param categoryType - 1 contacts, 2 calendar, 3 tasks, 4 memos, 6 expenses, 7 history. Other values
	 *                       do not mark the category for any type.
	 */
	private void addOrUpdateCategories(String sCategory, String sColorIndexList, int categoryType)
	{
		if (m_bCreateCategoriesFromSync == false) return; // Since not recreating categories from incoming sync data then just return
		
		try
		{
			if (m_cCategories != null && sCategory != null && sCategory.length() > 0)
			{
				String[] sCategories = sCategory.split(";");
				String[] sColorSplit = null;
				
				// ColorIndex is split by tabs
				// Each one looks like "0:cc00000"
				if (sColorIndexList != null) sColorSplit = sColorIndexList.split("\t");
				
				int iLen = sCategories.length;
				if (iLen > 0)
				{
					int[] aiColor = new int[iLen];
					int[] aiColorIndex = new int[iLen];
					
					for (int x=0; x<iLen; x++)
					{
						aiColorIndex[x] = -1;
						aiColor[x] = -1;
						
						String sColorItem = null;
						if (sColorSplit != null && x < sColorSplit.length) sColorItem = sColorSplit[x];
						
						// Parse the color index and color for this category if present
						String[] sColorItemSplit = null;
						if (sColorItem != null && sColorItem.length() > x) sColorItemSplit = sColorSplit[x].split(":");
						if (sColorItemSplit == null || sColorItemSplit.length != 2);
						else
						{
							aiColorIndex[x] = Integer.parseInt(sColorItemSplit[0]);
							// -2 and "fffffffe" stand for no category and take the configured
							// no-category values. "ffffffff" leaves the color at -1, so the
							// fallbacks below fill it in.
							if (aiColorIndex[x] == -2) aiColorIndex[x] = m_iNoCategoryColorIndex;
							
							String sColor = sColorItemSplit[1];
							if (sColor.equalsIgnoreCase("ffffffff") == true || sColor.equalsIgnoreCase("fffffffe") == true)
							{
								if (sColor.equalsIgnoreCase("fffffffe") == true) aiColor[x] = m_iNoCategoryColor;
							}
							else aiColor[x] = Categories.ColorToAndroid(sColor);
						}
						
						// Fallback order: the stored category's index and color, then the palette
						// index matching the color, then a random palette entry.
						if (aiColor[x] == -1 || aiColorIndex[x] == -1)
						{
							// Default colors to what assigned when created on Android
							if (aiColorIndex[x] == -1)
							{
								ClSqlDatabase.CategoryInfo cInfo = m_cCategories.get(sCategories[x].toUpperCase());
								if (cInfo != null && cInfo.m_iColorIndex != -1)
								{
									aiColorIndex[x] = cInfo.m_iColorIndex;
									aiColor[x] = cInfo.m_iColor;
								}
							}
							
							//If we have no color index we can still do our best to assign an index by the color
							if (aiColorIndex[x] == -1)
							{
								if (aiColor[x] != -1)
								{
									aiColorIndex[x] = Categories.findCategoryIndex(aiColor[x], true);
									// Once an index is matched, its palette color replaces the
									// incoming color, keeping the pair consistent.
									if (aiColorIndex[x] != -1) aiColor[x] = Categories.getColorByIndex(aiColorIndex[x]);
								}
							}
							
							if (aiColorIndex[x] == -1 && aiColor[x] == -1)
							{
								// Try to give it a random color
								aiColorIndex[x] = Categories.getRandomColorIndex();
								aiColor[x] = Categories.getColorByIndex(aiColorIndex[x]);
							}
							
							if (aiColorIndex[x] != -1 && aiColor[x] == -1)
							{
								// Use the default color for the color index if there is one
								if (aiColorIndex[x] < 25) aiColor[x] = Categories.getColorByIndex(aiColorIndex[x]);
								else
								{
									// If we are past the end of the default Categories colors, just assign a random color
									aiColorIndex[x] = Categories.getRandomColorIndex();
									aiColor[x] = Categories.getColorByIndex(aiColorIndex[x]);
								}
							}
						}
					}
					
					for (int x=0; x<iLen; x++)
					{
						boolean bFound = false;
						
						ClSqlDatabase.CategoryInfo cInfo = m_cCategories.get(sCategories[x].toUpperCase());
						// A new category starts with every type flag cleared, unless one category
						// serves all conduits. Then the flags are all set below.
						if (cInfo == null)
						{
							cInfo = new ClSqlDatabase.CategoryInfo();
							if (useOneCategoryForAllConduits() == false)
							{
								cInfo.m_bIsContact = false;
								cInfo.m_bIsCalendar = false;
								cInfo.m_bIsTask = false;
								cInfo.m_bIsMemo = false;
								cInfo.m_bIsExpense = false;
								cInfo.m_bIsHistory = false;
							}
							bFound = false;
						}
						else bFound = true;
						
						boolean bUpdating = false;
						
						switch (categoryType)
						{
							case 1: if (cInfo.m_bIsContact == false) bUpdating = true; cInfo.m_bIsContact = true; break; // Contacts
							case 2: if (cInfo.m_bIsCalendar == false) bUpdating = true; cInfo.m_bIsCalendar = true; break; // Calendar
							case 3: if (cInfo.m_bIsTask == false) bUpdating = true; cInfo.m_bIsTask = true; break; // Tasks
							case 4: if (cInfo.m_bIsMemo == false) bUpdating = true; cInfo.m_bIsMemo = true; break; // Memos
							case 6: if (cInfo.m_bIsExpense == false) bUpdating = true; cInfo.m_bIsExpense = true; break; // Expenses
							case 7: if (cInfo.m_bIsHistory == false) bUpdating = true; cInfo.m_bIsHistory = true; break; // History
						}
						
						if (useOneCategoryForAllConduits() == true)
						{
							// Any category created should be usable throughout the app
							cInfo.m_bIsContact = true;
							cInfo.m_bIsCalendar = true;
							cInfo.m_bIsTask = true;
							cInfo.m_bIsMemo = true;
							cInfo.m_bIsExpense = true;
							cInfo.m_bIsHistory = true;
						}
						
						if (bFound == true)
						{
							// An existing category is rewritten only when both its color and index
							// differ and the incoming color is not 0, or when a type flag was
							// newly set. In that case the incoming color and index are written as
							// they are.
							if ((cInfo.m_iColor == aiColor[x] || cInfo.m_iColorIndex == aiColorIndex[x]) || aiColor[x] == 0)	// Color 0 is black. Leave the saved color unchanged
							{
								if (bUpdating == false) continue;
							}
							
							Log.d("USBPacketSync", "Updating category: " + sCategories[x] + " (NewColor: " + aiColor[x] + ", NewIndex:" + aiColorIndex[x] + "), (OldColor: " + cInfo.m_iColor + ", OldIndex: " + cInfo.m_iColorIndex + ")");
							cInfo.m_iColor = aiColor[x];
							cInfo.m_iColorIndex = aiColorIndex[x];
							
							App.DB.updateCategory(cInfo.m_lID, cInfo);
						}
						else
						{
							Log.d("USBPacketSync", "Adding category: " + sCategories[x] + " (NewColor: " + aiColor[x] + ", NewIndex:" + aiColorIndex[x] + ")");
							cInfo.m_sName = sCategories[x];
							cInfo.m_iColor = aiColor[x];
							cInfo.m_iColorIndex = aiColorIndex[x];
							cInfo.m_lID = App.DB.addCategory(cInfo);	
							
							// Caching the new entry makes a repeat of the same name, later in this
							// list or this sync, update it instead of adding another.
							m_cCategories.put(cInfo.m_sName.toUpperCase(), cInfo);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any error, such as a non-numeric color index, stops processing the remaining
			// categories and is only logged.
			Log.e("USBPacketSync", "addOrUpdateCategories()",e);
			Log.d("USBPacketSync", "sCategory: \"" + sCategory + "\"");
			Log.d("USBPacketSync", "sColorIndexList: \"" + sColorIndexList + "\"");
		}
	}
}
