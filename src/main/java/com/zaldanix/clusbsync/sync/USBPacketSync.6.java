package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class USBPacketSync
{
	/**
	 * Wireless ID to local _id, one map per table letter: A, D, T, M, H, Y, X, O.
	 */
	private Hashtable<String, Long>     m_mapWirelessToAutoidA        = null;
	private Hashtable<String, Long>     m_mapWirelessToAutoidD        = null;
	private Hashtable<String, Long>     m_mapWirelessToAutoidT        = null;
	private Hashtable<String, Long>     m_mapWirelessToAutoidM        = null;
	private Hashtable<String, Long>     m_mapWirelessToAutoidH        = null;
	private Hashtable<String, Long>     m_mapWirelessToAutoidY        = null;
	private Hashtable<String, Long>     m_mapWirelessToAutoidX        = null;
	private Hashtable<String, Long>     m_mapWirelessToAutoidO        = null;
	
	/**
	 * Local _id back to wireless ID, kept in step with the forward maps by addToIdMap.
	 */
	private Hashtable<Long, String>     m_mapWirelessToAutoidReverseA = null;
	private Hashtable<Long, String>     m_mapWirelessToAutoidReverseD = null;
	private Hashtable<Long, String>     m_mapWirelessToAutoidReverseT = null;
	private Hashtable<Long, String>     m_mapWirelessToAutoidReverseM = null;
	private Hashtable<Long, String>     m_mapWirelessToAutoidReverseH = null;
	private Hashtable<Long, String>     m_mapWirelessToAutoidReverseY = null;
	private Hashtable<Long, String>     m_mapWirelessToAutoidReverseX = null;
	private Hashtable<Long, String>     m_mapWirelessToAutoidReverseO = null;
	
	/**
	 * Wireless IDs generated during this export, for expenses and deals.
	 */
	private Hashtable<String, Boolean>  m_mapAddsX = null;
	private Hashtable<String, Boolean>  m_mapAddsO = null;
	
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
	private ArrayList<Deals.DealStageInfo>    m_listStages = null;
	
    /**
     * JSON field name to cursor column index, shared by all instances.
     */
    private static Hashtable<String, Short>           m_sMapX;
    private static Hashtable<String, Short>           m_sMapO;

	/**
	 * Builds the JSON for one expense row. The caller positions and closes the cursor.
	 */
	private JSONObject getExpense(Cursor c)
    {
		JSONObject joData     = new JSONObject();
		boolean    bWasNew    = false;
		String     sWirelessID = c.getString(16); // wireless ID column
		// A missing or empty wireless ID means the record was never synced, so a random UUID is
		// assigned and written back once the JSON is built.
		if(sWirelessID==null || sWirelessID.length()==0)
		{
			bWasNew = true;
			sWirelessID = UUID.randomUUID().toString();
		}
		
		try
        {
        	joData.put("Id", sWirelessID);
        	joData.put("AltID", c.getLong(0));
        	joData.put("Modified", DateToString(c.getLong(4)));
        	
        	// Map keys are the JSON field names, values are the cursor columns
        	Iterator<Map.Entry<String, Short>> it = m_sMapX.entrySet().iterator();
            while(it.hasNext())
            {
           	 	Map.Entry<String, Short> cPairs  = (Map.Entry<String, Short>)it.next();
           	 	String sName                     = cPairs.getKey();
           	 	short  iIndex                    = cPairs.getValue();
           	 	
           	 	if(iIndex == 8)
	        	{
           	 		long lDate = c.getLong(iIndex);
	        		joData.put(sName, DateToString(lDate));
	        	}
           	 	else
           	 	if(iIndex == 2)
           	 	{
           	 		// Build a string used to synchronize the category color information
           	 		String sCategories = c.getString(iIndex);
           	 		String sColors = getCategoryColorList(sCategories);
           	 		joData.put("CategoryColors", sColors);
           	 		
           	 		// Convert the list of categories from the local semicolon separated form
           	 		// to the tab separated form used remotely
           	 		if(sCategories.startsWith(";")==true)
           	 			sCategories = sCategories.substring(1);
           	 		if(sCategories.endsWith(";")==true)
           	 			sCategories = sCategories.substring(0, sCategories.length()-1);
           	 		sCategories = sCategories.replace(';', '\t');
           	 		
           	 		joData.put(sName, sCategories);
           	 	}
           	 	else
           	 	if(iIndex == 15)
           	 	{
           	 		Record.Contact[] asContacts = Record.getLinkingInfo(c.getString(15), c.getString(14));
           	 		if(asContacts!=null && asContacts.length>0)
           	 		{
           	 			String sNames  = "";
           	 			String sPhones = "";
           	 			String sEmails = "";
           	 			
           	 			// The three lists are built in step, so the n-th tab-separated name, phone
           	 			// and email belong to the same contact. Two contacts give "Ann\tBob".
           	 			for(int iContact=0; iContact<asContacts.length; iContact++)
           	 			{
           	 				if(iContact>0)
           	 				{
           	 					sNames += "\t";
           	 					sPhones += "\t";
           	 					sEmails += "\t";
           	 				}
           	 				
           	 				sNames += asContacts[iContact].sName;
           	 				sPhones += asContacts[iContact].sPhone;
           	 				sEmails += asContacts[iContact].sEmail;
           	 			}
           	 			
           	 			joData.put("Contacts", sNames);
           	 			joData.put("Phones", sPhones);
           	 			joData.put("Emails", sEmails);
           	 		}
           	 	}
           	 	else
           	 	if(iIndex == 10)
           	 	{
           	 		// Column 10 holds a payment method id; only its name is sent, and an unknown
           	 		// id adds nothing.
           	 		ClSqlDatabase.ExpenseMethodInfo cMethod = getExpensePaymentMethod(c.getLong(iIndex));
           	 		if(cMethod!=null)
           	 			joData.put("PaymentMethod", cMethod.Name);
           	 	}
           	 	else
           	 	if(iIndex == 6)
           	 	{
           	 		// The currency lookup uses column 11, not the amount column, because the
           	 		// amount's symbol and digit count come from the record's currency. With no
           	 		// currency info the Amount key is omitted.
           	 		ClSqlDatabase.ExpenseCurrencyInfo cInfo = getExpenseCurrencyInfo(c.getLong(11));
           	 		if(cInfo!=null)
           	 			joData.put("Amount", Expenses.getFormattedCurrency(cInfo.Symbol, cInfo.Digits, c.getLong(iIndex)));
           	 	}
           	 	else
           	 	if(iIndex == 11)
           	 	{
           	 		ClSqlDatabase.ExpenseCurrencyInfo cInfo = getExpenseCurrencyInfo(c.getLong(iIndex));
           	 		if(cInfo!=null)
           	 			joData.put("Currency", cInfo.Symbol);
           	 	}
           	 	else
           	 	if(iIndex == 9)
	        	{
	        		// Only the type name is sent; an unknown type id adds nothing.
	        		ClSqlDatabase.ExpenseTypeInfo cInfo = getExpenseTypeInfo(c.getLong(iIndex));
	        		if(cInfo != null)
	        			joData.put("ExpenseType", cInfo.Name);
	        	}
           	 	else
           	 	{
	       			joData.put(sName, c.getString(iIndex));
           	 	}
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

		// After processing the record we need to remap the wireless_id if it changed
		if(bWasNew==true)
		{
			ContentValues vValues = new ContentValues();
			vValues.put("wirelessID", sWirelessID);
			App.DB.updateExpense(c.getLong(0), vValues);
			addToIdMap('X', c.getLong(0), sWirelessID);
			m_mapAddsX.put(sWirelessID, true);
		}
		
		Log.d("USBPacketSync", "getExpense() returning " + c.getString(13));
		
		return joData;
    }
	
    // Get a Deals record as a JSON formatted object, the calling function is responsible
    // for calling the close function on the cursor
    private JSONObject getDeal(Cursor c)
    {
    	JSONObject joData     = new JSONObject();
    	boolean    bWasNew    = false;
    	String     sWirelessID = c.getString(15); // wireless ID column
		// Same rule as for expenses; here the wireless ID is column 15 and the modified time is
		// column 16.
		if(sWirelessID==null || sWirelessID.length()==0)
		{
			bWasNew = true;
			sWirelessID = UUID.randomUUID().toString();
		}
		
		try
        {
        	joData.put("Id", sWirelessID);
        	joData.put("AltID", c.getLong(0));
        	joData.put("Modified", DateToString(c.getLong(16)));
        	
        	Iterator<Map.Entry<String, Short>> it = m_sMapO.entrySet().iterator();
            while(it.hasNext())
            {
           	 	Map.Entry<String, Short> cPairs  = (Map.Entry<String, Short>)it.next();
           	 	String sName                     = cPairs.getKey();
           	 	short  iIndex                    = cPairs.getValue();
           	 	
           	 	
       			// Columns 4, 3 and 11 hold dates, converted to strings like the Modified field.
       			if (iIndex == 4
           	 			|| iIndex == 3
           	 			|| iIndex == 11 )
       			{
       				long lDate = c.getLong(iIndex);
       				String sDate = DateToString(lDate);
       				joData.put(sName, sDate);
       			}

           	 	else if(iIndex == 8)
           	 	{
           	 		// Build a string used to synchronize the category color information
           	 		String sCategories = c.getString(iIndex);
           	 		String sColors = getCategoryColorList(sCategories);
           	 		joData.put("CategoryColors", sColors);
           	 		
           	 		// Convert the list of categories from the local semicolon separated form
           	 		// to the tab separated form used remotely
           	 		if(sCategories.startsWith(";")==true)
           	 			sCategories = sCategories.substring(1);
           	 		if(sCategories.endsWith(";")==true)
           	 			sCategories = sCategories.substring(0, sCategories.length()-1);
           	 		sCategories = sCategories.replace(';', '\t');
           	 		
           	 		joData.put(sName, sCategories);
           	 	}
           	 	else if(iIndex == 14)
           	 	{
           	 		Record.Contact[] asContacts = Record.getLinkingInfo(c.getString(14), c.getString(13));
           	 		if(asContacts!=null && asContacts.length>0)
           	 		{
           	 			String sNames  = "";
           	 			String sPhones = "";
           	 			String sEmails = "";
           	 			
           	 			// Names, phones and emails stay aligned by position, one tab between each
           	 			// contact.
           	 			for(int iContact=0; iContact<asContacts.length; iContact++)
           	 			{
           	 				if(iContact>0)
           	 				{
           	 					sNames += "\t";
           	 					sPhones += "\t";
           	 					sEmails += "\t";
           	 				}
           	 				
           	 				sNames += asContacts[iContact].sName;
           	 				sPhones += asContacts[iContact].sPhone;
           	 				sEmails += asContacts[iContact].sEmail;
           	 			}
           	 			
           	 			joData.put("Contacts", sNames);
           	 			joData.put("Phones", sPhones);
           	 			joData.put("Emails", sEmails);
           	 		}
           	 	}
           	 	else if(iIndex == 45)
           	 	{
                        ClSqlDatabase.ExpenseCurrencyInfo cInfo = getExpenseCurrencyInfo(c.getLong(39));
                        if(cInfo!=null)
                        {
                            String total_s = c.getString(45);
                            long total_l = c.getLong(38);

                            // A non-empty text total in column 45 wins over the numeric total in
                            // column 38. A numeric total of 0 or less gives an empty string, and
                            // with no currency info for column 39 no Total key is written at all.
                            if (total_s != null && total_s.length() > 0)
                            {
                                joData.put("Total", total_s);
                            }
                            else if (total_l > 0)
                            {
                                joData.put("Total", Expenses.getFormattedCurrency(cInfo.Symbol, cInfo.Digits, total_l));
                            }
                            else
                            {
                            	joData.put("Total", "");
                            }
                        }
           	 	}
           	 	else if(iIndex == 39)
           	 	{
           	 		ClSqlDatabase.ExpenseCurrencyInfo cInfo = getExpenseCurrencyInfo(c.getLong(iIndex));
           	 		if(cInfo!=null)
           	 			joData.put("Currency", cInfo.Symbol);
           	 	}
      	 		else if(iIndex == 37)
                {
            			// Stages are loaded once and cached for the rest of this object's life.
            			if(m_listStages==null)
            				m_listStages = Deals.getStages(getContext());

                        long lStage  = c.getLong(iIndex);
                        long lStatus = c.getLong(9);
                        Iterator<Deals.DealStageInfo> itStages = m_listStages.iterator();
                        while(itStages.hasNext()==true)
                        {
                                Deals.DealStageInfo cInfo = itStages.next();

                                // Status 1 takes the stage name whose Stage matches column 37;
                                // statuses 3, 4 and 2 give fixed labels whatever the stage. These
                                // labels are only written inside the loop, so an empty stage list,
                                // or any other status, leaves the field out.
                                if(lStatus == 1L && cInfo.Stage==lStage)
                                {
                                        joData.put(sName, cInfo.Name);
                                        break;
                                }
                                else if (lStatus == 3L)
                                {
                                        joData.put(sName, "ClosedWon");
                                        break;
                                }
                                else if (lStatus == 4L)
                                {
                                        joData.put(sName, "ClosedLost");
                                        break;
                                }
                                else if (lStatus == 2L)
                                {
                                        joData.put(sName, "Inactive");
                                        break;
                                }
                        }
                }
           	 	else
           	 	{
                        joData.put(sName, c.getString(iIndex));
           	 	}
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
		// After processing the record we need to remap the wireless_id if it changed
		if(bWasNew==true)
		{
			ContentValues vValues = new ContentValues();
			vValues.put("wirelessID", sWirelessID);
			App.DB.updateDeal(c.getLong(0), vValues);
			addToIdMap('O', c.getLong(0), sWirelessID);
			m_mapAddsO.put(sWirelessID, true);
		}
		
		Log.d("USBPacketSync", "getDeal() returning " + c.getString(1));
		
		return joData;
    }
    
    /**
     * Returns "" for a null or empty category list.
     */
    private String getCategoryColorList(String sCategories)
    {
    	String sColors = "";
    	
    	if(sCategories!=null)
    	{
    		// A leading or doubled ';' yields empty tokens, which are skipped, so ";Work;Home;"
    		// gives two tab-separated entries in category order, each "colorIndex:token".
    		String[] asCategories = sCategories.split(";");
    		int iLength = asCategories.length;
    		for(int iCategory=0; iCategory<iLength; iCategory++)
    		{
    			if(asCategories[iCategory]!=null && asCategories[iCategory].length()>0)
    			{
    				// Lookup is by the upper-cased name, so m_cCategories must be keyed in upper
    				// case. A name with no entry gives "-1:0".
    				ClSqlDatabase.CategoryInfo cCategory = m_cCategories.get(asCategories[iCategory].toUpperCase());
    				String       sToken    = "0";
    				String       sTransId  = "-1";
    				
    				if(cCategory!=null)
    				{
    					sToken = Categories.AndroidToColor(cCategory.m_iColor);
    					sTransId = "" + cCategory.m_iColorIndex;
    				}

    				if(sColors.length()>0)
    					sColors += "\t";

    				sColors += sTransId + ":" + sToken;
    			}
    		}
    	}
    	
    	return sColors;
    }

    /**
     * Builds a wireless ID to _id map for the table given by its letter code.
     */
    private Hashtable<String, Long> buildWirelessIdMap(int iTableId)
    {
        Hashtable<String, Long> mapWirelessToAutoid = new Hashtable<String, Long>();
        Cursor  c   = null;

        // The table id is a letter code, cast to char so the log shows e.g. "X".
        Log.d("USBPacketSync", "buildWirelessIdMap(" + (char)iTableId + ")");

        if(App.DB!=null)
        {
            String[] asColumns = {"_id", "wirelessID"};
            // Any other table letter leaves the cursor null and returns an empty map, as does a
            // null App.DB.
            switch(iTableId)
            {
                case 'A':
                    c = App.DB.getContacts(asColumns, null, null);
                    break;

                case 'D':
                    c = App.DB.getEvents(asColumns, null, null, null);
                    break;

                case 'H':
                    c = History.getHistory(asColumns, null, null, null);
                    break;

                case 'M':
                    c = App.DB.getMemos(asColumns, null, null, null);
                    break;

                case 'O':
                    c = App.DB.getDeals(asColumns, null, null, null);
                    break;

                case 'T':
                    c = App.DB.getTasks(asColumns, null, null, null);
                    break;

                case 'X':
                    c = App.DB.getExpenses(asColumns, null, null, null);
                    break;

                case 'Y':
                    c = App.DB.getCategoryCursor();
                    break;
            }

            if(c!=null)
            {
                if(c.moveToFirst()==true)
                {
                    long   lAutoid      = 0;
                    String sWirelessId  = "";

                    do
                    {
                        lAutoid     = c.getLong(0);
                        sWirelessId = c.getString(1);

                        // Rows with _id 0 or no wireless ID are left out. If two rows share a
                        // wireless ID, the later row wins.
                        if(lAutoid!=0 && sWirelessId!=null && sWirelessId.length()>0)
                            mapWirelessToAutoid.put(sWirelessId, lAutoid);

                    } while(c.moveToNext()==true);
                }

                // The cursor is opened and closed here, so callers get only the map.
                c.close();
                c = null;
            }

        }

        return mapWirelessToAutoid;
    }

    /**
     * Records a newly assigned wireless ID for the table given by its letter code.
     */
    private void addToIdMap(int iTableId, long lAutoid, String sWirelessId)
    {
        // An _id of 0 is never stored, matching buildWirelessIdMap. An empty wireless ID is still
        // accepted; only null is refused.
        if(lAutoid==0)
        {
            Log.d("USBPacketSync", "addToIdMap() failed, invalid id");
            return;
        }

        if(sWirelessId==null)
        {
            Log.d("USBPacketSync", "addToIdMap() failed, invalid wireless id");
            return;
        }

        // Forward and reverse maps are updated together so lookups stay consistent both ways. A
        // map that has not been built yet is skipped, and an unknown letter changes nothing.
        switch(iTableId)
        {
            case 'A':
                if(m_mapWirelessToAutoidA!=null)
                    m_mapWirelessToAutoidA.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseA!=null)
                    m_mapWirelessToAutoidReverseA.put(lAutoid, sWirelessId);
                break;

            case 'D':
                if(m_mapWirelessToAutoidD!=null)
                    m_mapWirelessToAutoidD.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseD!=null)
                    m_mapWirelessToAutoidReverseD.put(lAutoid, sWirelessId);
                break;

            case 'H':
                if(m_mapWirelessToAutoidH!=null)
                    m_mapWirelessToAutoidH.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseH!=null)
                    m_mapWirelessToAutoidReverseH.put(lAutoid, sWirelessId);
                break;

            case 'M':
                if(m_mapWirelessToAutoidM!=null)
                    m_mapWirelessToAutoidM.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseM!=null)
                    m_mapWirelessToAutoidReverseM.put(lAutoid, sWirelessId);
                break;

            case 'O':
                if(m_mapWirelessToAutoidO!=null)
                    m_mapWirelessToAutoidO.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseO!=null)
                    m_mapWirelessToAutoidReverseO.put(lAutoid, sWirelessId);
                break;

            case 'T':
                if(m_mapWirelessToAutoidT!=null)
                    m_mapWirelessToAutoidT.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseT!=null)
                    m_mapWirelessToAutoidReverseT.put(lAutoid, sWirelessId);
                break;

            case 'X':
                if(m_mapWirelessToAutoidX!=null)
                    m_mapWirelessToAutoidX.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseX!=null)
                    m_mapWirelessToAutoidReverseX.put(lAutoid, sWirelessId);
                break;

            case 'Y':
                if(m_mapWirelessToAutoidY!=null)
                    m_mapWirelessToAutoidY.put(sWirelessId, lAutoid);

                if(m_mapWirelessToAutoidReverseY!=null)
                    m_mapWirelessToAutoidReverseY.put(lAutoid, sWirelessId);
                break;
        }
    }
}
