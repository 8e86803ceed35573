package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class USBPacketSync {
	private long 		m_lSyncStart            = 0;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
	private String		m_sUserLabels[]			= new String[20];
	private boolean		m_bDedupeRecords		= true;
	public static int	m_iContactChangesFromPC	= 0;
	
    private static Hashtable<String, Short> 	m_sMapA;
	public ArrayList<PPPSync.LinkInfo> 	        m_listLinkInfo                  = new ArrayList<PPPSync.LinkInfo>();
	
	/**
	 * Saves one contact packet and returns its autoid. lId 0 means new, and it may be swapped for
	 * a matching duplicate. Any other value is updated in place. A failed insert returns a
	 * negative value.
	 */
	private long updateContact(long lId, String sWirelessID, JSONObject jsonContact) {
        final String TAG = "USBPacketSync";
		ContentValues	values  = new ContentValues();
		boolean			bNew	= true;
		
		if(lId < 0)
			bNew = true;
		else if(lId == 0) {
            bNew = true;
		} else
			bNew = false;
		
		Cursor cElement = null;

		// Remember the existing address details so that the lat/long and map files
        // can be kept for addresses that did not change.
        //
        // Only done when editing an existing record by autoid.
		ArrayList<ExistingAddressInfo> arrayAddrInfo = new ArrayList<USBPacketSync.ExistingAddressInfo>();
		if(!bNew) {
			cElement = App.DB.getContact(lId);
			if(cElement != null) {
				if(cElement.moveToFirst() == true) {
					// All three stored slots are captured before the update overwrites them.
					// Coordinates are later matched by freeform text, not slot, so an address that
					// moved slots keeps its lat/long.
					for(int i=1; i<=3; i++) {
						ExistingAddressInfo newInfo = new ExistingAddressInfo();
						newInfo.AddressFreeform = cElement.getString(ClxContacts.Fields.getAddressFreeformAddressCol(i));
						newInfo.MapFile 		= cElement.getString(ClxContacts.Fields.getAddressMapFileCol(i));
						newInfo.MapFileOther 	= cElement.getString(ClxContacts.Fields.getAddressMapFileOtherCol(i));
						newInfo.Latitude 		= cElement.getDouble(ClxContacts.Fields.getAddressLatitudeCol(i));
						newInfo.Longitude 		= cElement.getDouble(ClxContacts.Fields.getAddressLongitudeCol(i));
						arrayAddrInfo.add(newInfo);
					}
				}
				cElement.close();
			}
		}
		
		// This counts every packet handled, even one whose save later fails.
		m_iContactChangesFromPC++;
		
		String sPictureFile 	= null;
		boolean bDeletePicture  = false;
        boolean bPictureFound   = false; // set when the packet names a picture file for the contact
		String sCategories 		= "";
		String sCategoryColors	= null;
		String sMainName        = null;

        // the linked contacts are queued and handled after the contact is saved
        String sLinkedEmails = null;
        String sLinkedPhones = null;

		// Every mapped field is written, so a key missing from the packet stores "" and clears
		// that column. Picture, categories, links and user labels are the exceptions.
		Iterator<Map.Entry<String, Short>> it = m_sMapA.entrySet().iterator();
	    while ( it.hasNext() ) {
	    	try 	{
	    		Map.Entry<String, Short> pairs = (Map.Entry<String, Short>)it.next();
	    		String sJsonField	= pairs.getKey();
	    		short  iFieldId		= pairs.getValue();
	    		String sValue		= "";
	    		boolean bExists		= false;
	    		
	    		if(jsonContact.has(sJsonField)) {
	    			sValue	= jsonContact.getString(sJsonField);
	    			bExists	= true;
	    		}

				if(iFieldId == 127) { // categories
					// Tabs become the ';' separator used below, so "Work\tHome" becomes
					// "Work;Home".
					sCategories = sValue.replace('\t', ';');
					sCategoryColors = jsonGetString(jsonContact, "CategoryColors");
				} else if(iFieldId == 105) {
					// Dashes are stripped, so "12-34" becomes "1234". Any value then containing
					// "0000" is stored as empty.
					sValue = sValue.replace("-", "");
					if(sValue.contains("0000"))
						sValue = "";
					values.put(ClxContacts.Fields.FIELDS_ALL[iFieldId], sValue);
				} else if(iFieldId == 106) {
					sValue = sValue.replace("-", "");
					if(sValue.contains("0000"))
						sValue = "";
					values.put(ClxContacts.Fields.FIELDS_ALL[iFieldId], sValue);
				} else if(iFieldId == 108 || iFieldId == 109 || iFieldId == 110 || iFieldId == 111 ||
				          iFieldId == 112 || iFieldId == 113 || iFieldId == 114 || iFieldId == 115 ||
				          iFieldId == 116 || 
				          iFieldId == 173 || iFieldId == 174 || iFieldId == 175 || iFieldId == 176 ||
				          iFieldId == 177 || iFieldId == 178 || iFieldId == 179 || iFieldId == 180 ||
				          iFieldId == 181 || iFieldId == 182 || iFieldId == 183) {
					// user field labels

					int iIndex = 9; // field 173 is mapped to index 9
					switch(iFieldId) {
						case 108: iIndex=0; break;
						case 109: iIndex=1; break;
						case 110: iIndex=2; break;
						case 111: iIndex=3; break;
						case 112: iIndex=4; break;
						case 113: iIndex=5; break;
						case 114: iIndex=6; break;
						case 115: iIndex=7; break;
						case 116: iIndex=8; break;

						case 174: iIndex=10; break;
						case 175: iIndex=11; break;
						case 176: iIndex=12; break;
						case 177: iIndex=13; break;
						case 178: iIndex=14; break;
						case 179: iIndex=15; break;
						case 180: iIndex=16; break;
						case 181: iIndex=17; break;
						case 182: iIndex=18; break;
						case 183: iIndex=19; break;
					}

					// if is not empty
					if(sValue.length() > 0 && !sValue.equals("-")) {
						if(!(isUserFieldDefault(sValue, (iIndex+1)))) {
							m_sUserLabels[iIndex] = sValue;
						}
					}
				} else if(iFieldId == 103) { // picture file
					// A present but empty picture key clears the picture. An absent key leaves the
					// stored picture untouched.
					if(bExists == true) {
						if(sValue == null || sValue.length() == 0) {
							bDeletePicture = true;
						} else {
	                        bPictureFound = true;
							// The copy waits until the autoid is known, because the target name
							// depends on it.
							String sDeviceFile = packetFileNameToDeviceFileName(sValue);
							
							// only use the picture if the file exists
							File fData = new File(sDeviceFile);
							if(fData.exists() == true)
								sPictureFile = sDeviceFile;
						}
					}
				} else if(iFieldId == 135) { // linked contacts
					sMainName = sValue;
					sLinkedEmails = jsonGetString(jsonContact, "LinkedEmails");
					sLinkedPhones = jsonGetString(jsonContact, "LinkedPhones");
				} else
	    			values.put(ClxContacts.Fields.FIELDS_ALL[iFieldId], sValue);
			} catch(JSONException e) {
                // ignore error
                Log.d(TAG, "updateContact() Exception " + e);
			}
	    }

    	// This is built after the loop so that every name part from the packet is already in
    	// values.
    	values.put("fullName", 
    			ClxContacts.createFullName(values.containsKey("firstName") ? values.getAsString("firstName") : null, 
    					values.containsKey("middleName") ? values.getAsString("middleName") : null, 
    					values.containsKey("lastName") ? values.getAsString("lastName") : null, 
    					values.containsKey("prefix") ? values.getAsString("prefix") : null, 
    					values.containsKey("suffix") ? values.getAsString("suffix") : null));

    	// "-" leaves stored categories as they are. An empty string still rewrites both category
    	// columns but registers no category.
    	if(sCategories != null && sCategories.equals("-") == false) {
			values.put("clxcategory", Categories.getFirstCategory(sCategories, ";"));
			values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));

            if(sCategories.length() > 0)
                addOrUpdateCategories(sCategories, sCategoryColors, 1);
		}

		// This relies on "notes" having been put by the loop. hasNote is 1 with text and 2
		// without.
		if(values.getAsString("notes").length() > 0)
			values.put("hasNote", new Integer(1));
		else
			values.put("hasNote", new Integer(2));

        // Only records passed as 0 get hasHistory. A duplicate match found later does not undo it.
        if(lId == 0)
            values.put("hasHistory", new Integer(1));

		// create the search fields
		if(values.containsKey("fullName"))
			values.put("searchName", ClxContacts.getSearchName(values.getAsString("fullName")));
		
		if(values.containsKey("companyName"))
			values.put("searchCompany", ClxContacts.getSearchCompany(values.getAsString("companyName")));
		
		// packet address 1 gets label 2, address 2 label 1, address 3 label 3
		for(int i=1; i<=3; i++) {
			int iLabel = 0;
			if(i == 1)
				iLabel = 2;
			else if(i == 2)
				iLabel = 1;
			else if(i == 3)
				iLabel = 3;

			try {
				if(jsonContact.has("Address" + i) == true)
					values.put(ClxContacts.Fields.getAddressStreetAddress(i), jsonContact.getString("Address"+i));
				else
			        values.put(ClxContacts.Fields.getAddressStreetAddress(i), "");

				if(jsonContact.has("City" + i) == true)
					values.put(ClxContacts.Fields.getAddressCity(i), jsonContact.getString("City"+i));
				else
			        values.put(ClxContacts.Fields.getAddressCity(i), "");

				if(jsonContact.has("State" + i) == true)
					values.put(ClxContacts.Fields.getAddressState(i), jsonContact.getString("State"+i));
				else
			        values.put(ClxContacts.Fields.getAddressState(i), "");

				if(jsonContact.has("Zip" + i) == true)
					values.put(ClxContacts.Fields.getAddressZipCode(i), jsonContact.getString("Zip"+i));
				else
			        values.put(ClxContacts.Fields.getAddressZipCode(i), "");

				if(jsonContact.has("Country" + i) == true)
					values.put(ClxContacts.Fields.getAddressCountry(i), jsonContact.getString("Country"+i));
				else
			        values.put(ClxContacts.Fields.getAddressCountry(i), "");

		        values.put(ClxContacts.Fields.getAddressFreeFormAddress(i), 
		        		ClxContacts.createFullAddress(values.getAsString(ClxContacts.Fields.getAddressStreetAddress(i)),
		        								      values.getAsString(ClxContacts.Fields.getAddressCity(i)),
		        								      values.getAsString(ClxContacts.Fields.getAddressState(i)),
		        								      values.getAsString(ClxContacts.Fields.getAddressZipCode(i)),
		        								      values.getAsString(ClxContacts.Fields.getAddressCountry(i))));
		        
			    // Every part was just put above, so only empty strings make this true. An address
			    // with no parts loses its coordinates and map files.
			    if(  (!values.containsKey(ClxContacts.Fields.getAddressStreetAddress(i)) || values.getAsString(ClxContacts.Fields.getAddressStreetAddress(i)).length() == 0) &&
			    	 (!values.containsKey(ClxContacts.Fields.getAddressCity(i)) || values.getAsString(ClxContacts.Fields.getAddressCity(i)).length() == 0) &&
			    	 (!values.containsKey(ClxContacts.Fields.getAddressState(i)) || values.getAsString(ClxContacts.Fields.getAddressState(i)).length() == 0) &&
			    	 (!values.containsKey(ClxContacts.Fields.getAddressZipCode(i)) || values.getAsString(ClxContacts.Fields.getAddressZipCode(i)).length() == 0) &&
			    	 (!values.containsKey(ClxContacts.Fields.getAddressCountry(i)) || values.getAsString(ClxContacts.Fields.getAddressCountry(i)).length() == 0) ) {
			        values.put(ClxContacts.Fields.getAddressLatitude(i), new Integer(0));
			        values.put(ClxContacts.Fields.getAddressLongitude(i), new Integer(0));
			        values.put(ClxContacts.Fields.getAddressFreeFormAddress(i), "");
			        values.put(ClxContacts.Fields.getAddressMapFile(i), "");
			        values.put(ClxContacts.Fields.getAddressMapFileOther(i), "");
			    }
			    
			    // check if this freeform address exists, if so, preserve the stored latitude/longitude
			    // this is so that the existing lat/long won't be lost when editing the contact
			    Iterator<ExistingAddressInfo> it2 = arrayAddrInfo.iterator();
			    while(it2.hasNext()) {
			    	ExistingAddressInfo info = (ExistingAddressInfo)it2.next();
			    	if(	info.AddressFreeform != null && 
			    		info.AddressFreeform.length() > 0 &&
			    		values.containsKey(ClxContacts.Fields.getAddressFreeFormAddress(i)) &&
			    		info.AddressFreeform.equalsIgnoreCase(values.getAsString(ClxContacts.Fields.getAddressFreeFormAddress(i))) ) {
				        values.put(ClxContacts.Fields.getAddressLatitude(i), new Double(info.Latitude));
				        values.put(ClxContacts.Fields.getAddressLongitude(i), new Double(info.Longitude));
					    values.put(ClxContacts.Fields.getAddressMapFile(i), info.MapFile);
					    values.put(ClxContacts.Fields.getAddressMapFileOther(i), info.MapFileOther);
					    Log.d(TAG, "Address index changed, copying lat/long/mapfile to new index");
			    	}
			    }
			    
			    values.put(ClxContacts.Fields.getAddressLabel(i), new Integer(iLabel));
			} catch(JSONException e) {
				e.printStackTrace();
				// A JSON error stops the remaining slots. Slots already filled are still saved.
				break;
			}
	    }
		
		// packet email 1 gets label 2, email 2 label 1, email 3 label 3
		for(int i=1; i<=3; i++) {
			int iLabel = 0;
			if(i == 1)
				iLabel = 2;
			else if(i == 2)
				iLabel = 1;
			else if(i == 3)
				iLabel = 3;
			
			try {
				if(jsonContact.has("Email" + i) == true)
					values.put(ClxContacts.Fields.getEmailValue(i), jsonContact.getString("Email"+i));
				else
					values.put(ClxContacts.Fields.getEmailValue(i), "");
			    
			    values.put(ClxContacts.Fields.getEmailLabel(i), new Integer(iLabel));
			} catch(JSONException e) {
				e.printStackTrace();
				break;
			}
	    }

		if(bDeletePicture == true) {
			values.put("pictureFile", "");
			values.put("pictureFileSquare", "");
		}

	    // set the wirelessID if we got passed in one
	    if(sWirelessID != null)
	    	values.put("wirelessID", sWirelessID);

	    // Every record from one run gets the same sync-start stamp.
	    values.put("modifiedHH", m_lSyncStart);
	    values.put("modifiedForAndroid", System.currentTimeMillis());
	    
	    if(App.DB != null) {
	    	// Only a record passed with 0 is checked for duplicates. A match turns the insert into
	    	// an update of that autoid.
	    	if(this.m_bDedupeRecords == true && lId == 0) {
	    		// check to see if we have an existing record that matches
	    		long[] lExistingAutoid = App.DB.findDuplicateContacts(values, 0, false);
		    	if(lExistingAutoid != null && lExistingAutoid.length > 0) {
		    		lId = lExistingAutoid[0];
		    		
					Cursor cMatch = App.DB.getContact(lId);
					if(cMatch != null) {
						if(cMatch.moveToFirst() == true) {
							changeIdMap(65, lId, sWirelessID, cMatch.getString(129));
						}

						cMatch.close();
					}
		    	}
	    	}
			
	        String sName = null;
	        if(values.containsKey("fullName"))
	            sName = values.getAsString("fullName");
	        
	        if( (sName == null || sName.length() == 0) &&
	            values.containsKey("companyName")) {
	            sName = values.getAsString("companyName");
	        }
	        
			// This is checked after dedupe, so an adopted duplicate keeps its original create
			// date.
			if(lId == 0)
				values.put("createDate", System.currentTimeMillis());
			
			if(lId != 0) {
		        Log.d(TAG, "updateContact(" + sWirelessID + ") updating " + sName + " [ID=" + lId + "]");
				long lUpdate = App.DB.updateContact(lId, values);
		        if(lUpdate < 0)
			        Log.d(TAG, "WARNING!! update FAILED!");
			} else {
				lId = App.DB.insertContact(values);
		        Log.d(TAG, "updateContact(" + sWirelessID + ") adding " + sName + " [ID=" + lId + "]");
		        if(lId < 0)
			        Log.d(TAG, "WARNING!! add FAILED!!");
		            
			}
			
			// The id map and the synced set are updated only after a successful save.
			if(lId >= 0)  {
				addToIdMap(65, lId, sWirelessID);
				
				m_mapSyncedAutoidA.put(Long.valueOf(lId),   true);
				
				// queue the linked contacts, they are handled once the contact has its autoid
                if(sMainName != null && sMainName.length() > 0 ||
                   sLinkedPhones != null && sLinkedPhones.length() > 0 || sLinkedEmails != null && sLinkedEmails.length() > 0) {
                    PPPSync.LinkInfo info = new PPPSync.LinkInfo();
                    info.lId = lId;
                    info.sNames = sMainName;
                    info.sPhones = sLinkedPhones;
                    info.sEmails = sLinkedEmails;
                    m_listLinkInfo.add(info);
                }
			}
			
			if(lId >= 0 && bPictureFound) {
				// copy over the picture file, renaming it to the autoid
		        String  sTargetFileName = "picture_" + lId + ".jpg";
		        
		        if(Utility.copyFile(sPictureFile, App.getStorageLocationPictures(getContext(), sTargetFileName), true) == true) {
					// The contact row is already saved. Clearing values makes this second update
					// write only the picture and timestamps, for example
					// "ContactPictures/picture_42.jpg".
					values.clear();
					values.put("pictureFile",  "ContactPictures/" + sTargetFileName);
				    values.put("modifiedHH", m_lSyncStart);
				    values.put("modifiedForAndroid", System.currentTimeMillis());
				    App.DB.updateContact(lId, values);
		        }
			}
		}
		
		return lId;
	}

    /**
     * Address data read from the stored contact before the update.
     */
    private static class ExistingAddressInfo {
        public String AddressFreeform = null;
        public String MapFile         = null;
        public String MapFileOther    = null;
        public double Latitude        = 0;
        public double Longitude       = 0;
    }
	
}
