package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync
{
	static public int iContactChangesFromCloud = 0; // Keep track of how many contacts were added or changed.

	/**
	 * Maps a JSON key to an index into ClxContacts.CONTACT_FIELDS_ALL. It is static, so every
	 * instance shares it.
	 */
	static private Hashtable <String,Short>m_sMapA = new Hashtable<String,Short>();
    
    private Hashtable <Long,Boolean>m_mapSyncedAutoidA = null;
    
    private long m_lSyncStart = 0;
	
	// Holds mapping between wireless id and autoid
	private Hashtable <String,Long>m_mapWirelessToAutoidA = null;
	private Hashtable <String,Long>m_mapWirelessToAutoidD = null;
	private Hashtable <String,Long>m_mapWirelessToAutoidT = null;
	private Hashtable <String,Long>m_mapWirelessToAutoidM = null;
	private Hashtable <String,Long>m_mapWirelessToAutoidH = null;
	private Hashtable <String,Long>m_mapWirelessToAutoidY = null;
	
	// Holds mapping between autoid and wireless id
    private Hashtable <Long,String>m_mapWirelessToAutoidReverseA = null;
    private Hashtable <Long,String>m_mapWirelessToAutoidReverseD = null;
    private Hashtable <Long,String>m_mapWirelessToAutoidReverseT = null;
    private Hashtable <Long,String>m_mapWirelessToAutoidReverseM = null;
    private Hashtable <Long,String>m_mapWirelessToAutoidReverseH = null;
    private Hashtable <Long,String>m_mapWirelessToAutoidReverseY = null;

    /**
     * Nine custom field labels, indexed 0 to 8.
     */
    private String[] m_sUserLabels = new String[9];
    
	/**
	 * Holds information for linking contacts.
	 */
	 public ArrayList<PPPSync.LinkInfo> m_listLinkInfo = new ArrayList<PPPSync.LinkInfo>();

	/**
	 * Address details of an existing contact, used to carry over location data.
	 */
	private class ExistingAddressInfo
	{
		public String AddressFreeform = null;
		public String MapFile = null;
		public String MapFileOther = null;
		public double Latitude = 0.0;
		public double Longitude = 0.0;
	}

	/**
	 * Each type's map is built lazily on first use. An unknown type or a missing id returns 0.
	 */
	private long getAutoIdFromPPPId(int iType, String sId)
	{
		Long lValue = null;
		
		switch(iType)
		{
		case 'A':
			if(m_mapWirelessToAutoidA==null)
				m_mapWirelessToAutoidA = buildWirelessIdMap('A');
			lValue = m_mapWirelessToAutoidA.get(sId);
			break;
		case 'M':
			if(m_mapWirelessToAutoidM==null)
				m_mapWirelessToAutoidM = buildWirelessIdMap('M');
			lValue = m_mapWirelessToAutoidM.get(sId);
			break;
		case 'T':
			if(m_mapWirelessToAutoidT==null)
				m_mapWirelessToAutoidT = buildWirelessIdMap('T');
			lValue = m_mapWirelessToAutoidT.get(sId);
			break;
		case 'H':
			if(m_mapWirelessToAutoidH==null)
				m_mapWirelessToAutoidH = buildWirelessIdMap('H');
			lValue = m_mapWirelessToAutoidH.get(sId);
			break;
		case 'Y':
			if(m_mapWirelessToAutoidY==null)
				m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
			lValue = m_mapWirelessToAutoidY.get(sId);
			break;
		case 'D':
			if(m_mapWirelessToAutoidD==null)
				m_mapWirelessToAutoidD = buildWirelessIdMap('D');
			lValue = m_mapWirelessToAutoidD.get(sId);
			break;
		}
		
		if(lValue!=null)
			return(lValue.longValue());
		
		return(0);
	}
	
    /**
     * Find the wireless ID for the item with the given local autoid. 
     * @return the wireless id
     */
    private String getPPPIdFromAutoId(int iType, long lAutoid)
    {
        String sValue = null;
        
        switch(iType)
        {
        case 'A':
            if(m_mapWirelessToAutoidA==null)
                m_mapWirelessToAutoidA = buildWirelessIdMap('A');
            if(m_mapWirelessToAutoidReverseA==null)
                m_mapWirelessToAutoidReverseA = buildWirelessIdMapReverse(m_mapWirelessToAutoidA);
            sValue = m_mapWirelessToAutoidReverseA.get(lAutoid);
            break;
        case 'D':
            if(m_mapWirelessToAutoidD==null)
                m_mapWirelessToAutoidD = buildWirelessIdMap('D');
            if(m_mapWirelessToAutoidReverseD==null)
                m_mapWirelessToAutoidReverseD = buildWirelessIdMapReverse(m_mapWirelessToAutoidD);
            sValue = m_mapWirelessToAutoidReverseD.get(lAutoid);
            break;
        case 'M':
            if(m_mapWirelessToAutoidM==null)
                m_mapWirelessToAutoidM = buildWirelessIdMap('M');
            if(m_mapWirelessToAutoidReverseM==null)
                m_mapWirelessToAutoidReverseM = buildWirelessIdMapReverse(m_mapWirelessToAutoidM);
            sValue = m_mapWirelessToAutoidReverseM.get(lAutoid);
            break;
        case 'T':
            if(m_mapWirelessToAutoidT==null)
                m_mapWirelessToAutoidT = buildWirelessIdMap('T');
            if(m_mapWirelessToAutoidReverseT==null)
                m_mapWirelessToAutoidReverseT = buildWirelessIdMapReverse(m_mapWirelessToAutoidT);
            sValue = m_mapWirelessToAutoidReverseT.get(lAutoid);
            break;
        case 'Y':
            if(m_mapWirelessToAutoidY==null)
                m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
            if(m_mapWirelessToAutoidReverseY==null)
                m_mapWirelessToAutoidReverseY = buildWirelessIdMapReverse(m_mapWirelessToAutoidY);
            sValue = m_mapWirelessToAutoidReverseY.get(lAutoid);
            break;
        case 'H':
            if(m_mapWirelessToAutoidH==null)
                m_mapWirelessToAutoidH = buildWirelessIdMap('H');
            if(m_mapWirelessToAutoidReverseH==null)
                m_mapWirelessToAutoidReverseH = buildWirelessIdMapReverse(m_mapWirelessToAutoidH);
            sValue = m_mapWirelessToAutoidReverseH.get(lAutoid);
            break;
        }
        
        return(sValue);
    }

	/**
	 * From the JSON contact data, update or insert the contact information into the database.
	 * @return the autoid of the updated or added contact
	 */
    private long updateContact(long lAutoid, String sObjectID, JSONObject jsonContact)
	{
    	ContentValues cv = new ContentValues();

    	// Keep existing address location information so it can be carried over
    	ArrayList<ExistingAddressInfo>listAddressInfo = new ArrayList<ExistingAddressInfo>();
    	
		Cursor cursorX = null;
		int iIndex = 0;
		// Snapshot the three stored address slots before cv overwrites them, so the location data
		// can follow an address that moved to a different slot.
		if(lAutoid>0)
		{
			cursorX = App.DB.getContact(lAutoid);
			if(cursorX!=null)
			{
				if(cursorX.moveToFirst())
				{
					for(iIndex=1;iIndex<=3;iIndex++)
					{
						ExistingAddressInfo extInfo = new ExistingAddressInfo();
						extInfo.AddressFreeform = cursorX.getString(ClxContacts.getAddressFreeformAddressCol(iIndex));
						extInfo.MapFile = cursorX.getString(ClxContacts.getAddressMapFileCol(iIndex));
						extInfo.MapFileOther = cursorX.getString(ClxContacts.getAddressMapFileOtherCol(iIndex));
						extInfo.Latitude = cursorX.getDouble(ClxContacts.getAddressLatitudeCol(iIndex));
						extInfo.Longitude = cursorX.getDouble(ClxContacts.getAddressLongitudeCol(iIndex));
						listAddressInfo.add(extInfo);
					}
				}
			
				cursorX.close();
				cursorX = null;
			}
		}
		
    	// Counts every call, including calls whose insert or update fails.
    	iContactChangesFromCloud++;
    	
    	// Starts empty and is never null afterwards, so the category block below runs unless the
    	// field is "-".
    	String sCategories = "";
		String sCategoryColors = null;
		String sLinkedNames = null;
		String sLinkedEmails = null;
		String sLinkedPhones = null;
		boolean bHasPicture = false;
    	
    	// Get intermediary field values
    	Iterator<Map.Entry<String, Short>> iterator = m_sMapA.entrySet().iterator(); 
    	while(iterator.hasNext())
		{
    		// Defaults to empty, so a key that is absent from the JSON still writes an empty
    		// string and clears that column.
    		String sField = "";
			try
			{
				Map.Entry<String, Short> pairs = (Map.Entry<String, Short>)iterator.next();
				String sKey = (String)pairs.getKey();
				short sValue = (Short)pairs.getValue();
	
				if(jsonContact.has(sKey))
					sField = jsonContact.getString(sKey);
				
				// Codes 108 to 116 map to label slots 0 to 8, which is the code minus 108. For
				// example, 111 goes to slot 3 and is checked with the 1-based index 4.
				switch(sValue)
				{
				case 108:
				case 109:
				case 110:
				case 111:
				case 112:
				case 113:
				case 114:
				case 115:
				case 116:
					// Custom user field labels
					int iUserIndex = 0;
		        	switch(sValue)
		        	{
		        	case 108:
		        		iUserIndex = 0;
		        		break;
		        	case 109:
		        		iUserIndex = 1;
		        		break;
		        	case 110:
		        		iUserIndex = 2;
		        		break;
		        	case 111:
		        		iUserIndex = 3;
		        		break;
		        	case 112:
		        		iUserIndex = 4;
		        		break;
		        	case 113:
		        		iUserIndex = 5;
		        		break;
		        	case 114:
		        		iUserIndex = 6;
		        		break;
		        	case 115:
		        		iUserIndex = 7;
		        		break;
		        	case 116:
		        		iUserIndex = 8;
		        		break;
		        	}
		        	
					// An empty or "-" value leaves the previously stored label unchanged.
					if(sField.length()>0 && !sField.equals("-"))
				     	if(!isUserFieldDefault(sField, iUserIndex+1))
				     		m_sUserLabels[iUserIndex] = sField;
					break;
				case 127:
					// Categories
					sCategories = sField.replace('\t', ';');
					sCategoryColors = jsonGetString(jsonContact, "CategoryColors");
					break;
				case 103:
					// Picture flag
					if(sField.contentEquals("1"))
						bHasPicture = true;
					break;
				case 135:
					// Linked names
					sLinkedNames = sField;
					sLinkedEmails = jsonGetString(jsonContact, "LinkedEmails");
					sLinkedPhones = jsonGetString(jsonContact, "LinkedPhones");
					break;
				case 105:
				case 106:
					// Dates
					sField=sField.replace("-", "");
					if(sField.contains("0000"))
						sField="";
					cv.put(ClxContacts.CONTACT_FIELDS_ALL[sValue], sField);
					break;
				default:
					cv.put(ClxContacts.CONTACT_FIELDS_ALL[sValue], sField);
					break;
				}
			}
			catch(JSONException e)
			{
				Log.d("CloudSync", "updateContact() Exception " + e);
			}
        }

    	String sFirstName=null, sMiddleName=null, sLastName=null, sPrefix=null, sSuffix=null;
		if(cv.containsKey("firstName"))
			sFirstName=cv.getAsString("firstName");
		if(cv.containsKey("middleName"))
			sMiddleName=cv.getAsString("middleName");		
		if(cv.containsKey("lastName"))
			sLastName=cv.getAsString("lastName");		
		if(cv.containsKey("prefix"))
			sPrefix=cv.getAsString("prefix");		
		if(cv.containsKey("suffix"))
			sSuffix=cv.getAsString("suffix");
		// fullName is rebuilt on every call from the name parts. A part missing from cv is passed
		// as null.
		cv.put("fullName", ClxContacts.createFullName(sFirstName,sMiddleName,sLastName,sPrefix,sSuffix));
    	
		if(sCategories!=null && !sCategories.equals("-"))
		{
			cv.put("clxcategory", Categories.getFirstCategory(sCategories, ";"));
			cv.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
			
			// Add the category to the categories table if it does not already exist
			if(sCategories.length()>0)
				addOrUpdateCategories(sCategories, sCategoryColors, 1);
		}
				
		// Relies on the field loop having put a notes value. hasNote is 1 for non-empty notes and
		// 2 for empty notes.
		if(cv.getAsString("notes").length()>0)
			cv.put("hasNote", Integer.valueOf(1));
		else
			cv.put("hasNote", Integer.valueOf(2));
		
		// Only new contacts have hasHistory set.
		if(lAutoid==0)
			cv.put("hasHistory", Integer.valueOf(1));
		
		// Populate shortened name fields.  These are used for searches...
		if(cv.containsKey("fullName"))
			cv.put("searchName", ClxContacts.getSearchName(cv.getAsString("fullName")));
		if(cv.containsKey("companyName"))
			cv.put("searchCompany", ClxContacts.getSearchCompany(cv.getAsString("companyName")));
		
		// Slot 1 gets address label 2, slot 2 gets label 1, and slot 3 gets label 3.
		for(iIndex=1;iIndex<=3;iIndex++)
		{
			int iValue=0;
			switch(iIndex)
			{
			case 1:
				iValue = 2;
				break;
			case 2:
				iValue = 1;
				break;
			case 3:
				iValue = 3;
				break;
			}

			try
			{
				// Missing address parts are written as empty strings, so a cleared part also
				// clears the stored column.
				if(jsonContact.has("Address" + iIndex))
					cv.put(ClxContacts.getAddressStreetAddress(iIndex), jsonContact.getString("Address" + iIndex));
				else
					cv.put(ClxContacts.getAddressStreetAddress(iIndex), "");
				
				if(jsonContact.has("City" + iIndex))
					cv.put(ClxContacts.getAddressCity(iIndex), jsonContact.getString("City" + iIndex));
				else
					cv.put(ClxContacts.getAddressCity(iIndex), "");
				
				if(jsonContact.has("State" + iIndex))
					cv.put(ClxContacts.getAddressState(iIndex), jsonContact.getString("State" + iIndex));
				else
					cv.put(ClxContacts.getAddressState(iIndex), "");
				
				if(jsonContact.has("Zip" + iIndex))
					cv.put(ClxContacts.getAddressZipCode(iIndex), jsonContact.getString("Zip" + iIndex));
				else
					cv.put(ClxContacts.getAddressZipCode(iIndex), "");
				
				if(jsonContact.has("Country" + iIndex))
					cv.put(ClxContacts.getAddressCountry(iIndex), jsonContact.getString("Country" + iIndex));
				else
					cv.put(ClxContacts.getAddressCountry(iIndex), "");

				// The freeform address is built from the five parts just stored, so it matches
				// them.
				cv.put(ClxContacts.getAddressFreeFormAddress(iIndex),
						ClxContacts.createFullAddress(cv.getAsString(ClxContacts.getAddressStreetAddress(iIndex)),
													  cv.getAsString(ClxContacts.getAddressCity(iIndex)),
													  cv.getAsString(ClxContacts.getAddressState(iIndex)),
													  cv.getAsString(ClxContacts.getAddressZipCode(iIndex)),
													  cv.getAsString(ClxContacts.getAddressCountry(iIndex))));
				
        		// If they are all empty then clear the lat/long
				if((!cv.containsKey(ClxContacts.getAddressStreetAddress(iIndex)) || cv.getAsString(ClxContacts.getAddressStreetAddress(iIndex)).length()==0) && 
						(!cv.containsKey(ClxContacts.getAddressCity(iIndex)) || cv.getAsString(ClxContacts.getAddressCity(iIndex)).length()==0) && 
						(!cv.containsKey(ClxContacts.getAddressState(iIndex)) || cv.getAsString(ClxContacts.getAddressState(iIndex)).length()==0) && 
						(!cv.containsKey(ClxContacts.getAddressZipCode(iIndex)) || cv.getAsString(ClxContacts.getAddressZipCode(iIndex)).length()==0) && 
						(!cv.containsKey(ClxContacts.getAddressCountry(iIndex)) || cv.getAsString(ClxContacts.getAddressCountry(iIndex)).length()==0))
				{
					cv.put(ClxContacts.getAddressLatitude(iIndex),  Integer.valueOf(0));
					cv.put(ClxContacts.getAddressLongitude(iIndex), Integer.valueOf(0));
					cv.put(ClxContacts.getAddressFreeFormAddress(iIndex), "");
					cv.put(ClxContacts.getAddressMapFile(iIndex), "");
					cv.put(ClxContacts.getAddressMapFileOther(iIndex), "");
				}
				else
				{
					// See if we have a match against any of the existing location information
					Iterator<ExistingAddressInfo> itExtAddressInfo = listAddressInfo.iterator();
					while(itExtAddressInfo.hasNext())
					{
						ExistingAddressInfo extAddressInfo = itExtAddressInfo.next();
						if(extAddressInfo.AddressFreeform!=null && extAddressInfo.AddressFreeform.length()>0)
						{
							if(cv.containsKey(ClxContacts.getAddressFreeFormAddress(iIndex)))
							{
								if(extAddressInfo.AddressFreeform.equalsIgnoreCase(cv.getAsString(ClxContacts.getAddressFreeFormAddress(iIndex))))
								{
									// We have a match...
									cv.put(ClxContacts.getAddressLatitude(iIndex),  extAddressInfo.Latitude);
									cv.put(ClxContacts.getAddressLongitude(iIndex), extAddressInfo.Longitude);
									cv.put(ClxContacts.getAddressMapFile(iIndex), extAddressInfo.MapFile);
									cv.put(ClxContacts.getAddressMapFileOther(iIndex), extAddressInfo.MapFileOther);
									Log.d("CloudSync", "Address index changed, copying lat/long/mapfile to new index");
								}
							}
						}
					}
				}
				
				cv.put(ClxContacts.getAddressLabel(iIndex), iValue);
	        } 
			catch (JSONException e)
	        {
				e.printStackTrace();
				// A JSON error stops the remaining address slots from being processed.
				break;
	        }
		}

		for(iIndex=1;iIndex<=3;iIndex++)
		{
			int iValue=0;
			switch(iIndex)
			{
			case 1:
				iValue = 2;
				break;
			case 2:
				iValue = 1;
				break;
			case 3:
				iValue = 3;
				break;
			}

			try
			{
				// Unlike addresses, a missing email is not cleared. Only the label is rewritten.
				if(jsonContact.has("Email" + iIndex))
					cv.put(ClxContacts.getEmailValue(iIndex), jsonContact.getString("Email" + iIndex));
				cv.put(ClxContacts.getEmailLabel(iIndex), iValue);
	        } 
			catch (JSONException e)
	        {
				e.printStackTrace();
				// A JSON error stops the remaining email slots from being processed.
				break;
	        }
		}

		if(sObjectID!=null)
			cv.put("wirelessID", sObjectID);
		
		// Every record written in one sync pass carries the same sync start stamp.
		cv.put("modifiedHH", m_lSyncStart);
		cv.put("modifiedForAndroid", System.currentTimeMillis());

		if(App.DB!=null)
		{
    		// Make sure we do not add a duplicate
    		if(lAutoid==0)
		    {
	    		long lDuplicateAutoid[] = App.DB.findDuplicateContacts(cv, 0, false);
	    		if(lDuplicateAutoid!=null && lDuplicateAutoid.length>0)
	    		{
	    			lAutoid = lDuplicateAutoid[0];
	    			
	    			// Add the existing record to our id map
	    			cursorX = App.DB.getContact(lAutoid);
	    			if(cursorX!=null)
	    			{
	    				if(cursorX.moveToFirst())
	    					changeIdMap('A', lAutoid, sObjectID, cursorX.getString(129));
	    				cursorX.close();
	    				cursorX = null;
	    			}
	    		}
		    }
    		
			String sDisplayName = null;
			if(cv.containsKey("fullName"))
				sDisplayName = cv.getAsString("fullName");
			if(sDisplayName==null || sDisplayName.length()==0)
			{
				if(cv.containsKey("companyName"))
					sDisplayName = cv.getAsString("companyName");
			}
			
			// lAutoid may already have been replaced by a duplicate's id here, so only a true
			// insert gets a createDate.
			if(lAutoid==0)
				cv.put("createDate", System.currentTimeMillis());

			if(lAutoid!=0)
	    	{
	    		Log.d("CloudSync", "updateContact(" + sObjectID + ") updating " + sDisplayName + " [ID=" + lAutoid + "]");
	    		if(App.DB.updateContact(lAutoid, cv)<0)
	    			Log.d("CloudSync", "WARNING!! update FAILED!");
	    	}
			else
	    	{
				lAutoid = App.DB.insertContact(cv);
				Log.d("CloudSync", "updateContact(" + sObjectID + ") adding " + sDisplayName + " [ID=" + lAutoid + "]");
				if(lAutoid<0)
					Log.d("CloudSync", "WARNING!! add FAILED!!");
	    	}
			
			if(lAutoid>=0)
			{
				addToIdMap('A', lAutoid, sObjectID);
				// m_mapSyncedAutoidA must be assigned before this method runs, because it is used
				// here without a null check.
				m_mapSyncedAutoidA.put(lAutoid, true);
				
				// Add any linking information
				if((sLinkedNames!=null && sLinkedNames.length()>0) ||
				   (sLinkedPhones!=null && sLinkedPhones.length()>0) ||
				   (sLinkedEmails!=null && sLinkedEmails.length()>0))
				{
					// Link details are only collected here, and m_listLinkInfo holds them after
					// this method returns.
					PPPSync.LinkInfo linkInfo = new PPPSync.LinkInfo();
					linkInfo.lId = lAutoid;
					linkInfo.sNames  = sLinkedNames;
					linkInfo.sPhones = sLinkedPhones;
					linkInfo.sEmails = sLinkedEmails;
					m_listLinkInfo.add(linkInfo);
				}
			}
			
			if(lAutoid>=0 && bHasPicture && getContactPhoto(sObjectID, lAutoid))
			{
				// cv is cleared so that the second update writes only the picture path and the
				// timestamps. For example, autoid 42 gives "ContactPictures/picture_42.jpg".
				cv.clear();
				cv.put("pictureFile", "ContactPictures/picture_" + lAutoid + ".jpg");
				cv.put("modifiedHH", m_lSyncStart);
				cv.put("modifiedForAndroid", System.currentTimeMillis());
				App.DB.updateContact(lAutoid, cv);
			}
		}
		
		// Returns a negative value when the insert fails. Returns 0 when App.DB is null and the
		// contact was new.
		return(lAutoid);
	}
}
