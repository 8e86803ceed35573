/*
 * Fills a list of sync field descriptors with text values taken from the current row of a contact
 * cursor. getContact first reads fixed columns and builds lookup tables: URL and address label IDs
 * mapped to slots, phone numbers grouped by label type, up to seven "other" values with type names
 * (phones first, then e-mails), and tab-joined linked names, phones and e-mails. It then walks
 * fieldList once, picks each field's value by field type or field ID, and trims it. If the row had
 * no wireless ID, one is generated, type 6 fields report "add", and the new ID is written back to
 * the contact after the loop.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.ppp.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class PPPSync {
	/**
	 * Used for type 9 fields to turn a millisecond column value into text such as "2020-01-31
	 * 08:05:00".
	 */
	private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Values for fields 100010 through 100018, read in order, so the index is the field ID minus
	 * 100010.
	 */
	private String[]  m_sUserLabels = new String[9];
	
	/**
	 * The cursor must already be on the row to export. Only fields matched by a branch get a new
	 * m_sData; the rest keep what they held. The method returns true on every path, and a caught
	 * exception ends the loop at the field that raised it.
	 */
	public boolean getContact(Cursor cursor, ArrayList<FieldInfo> fieldList) {
		// Declared outside the try so the catch block can log the loop position.
		int i=0, j=0;
		String sWirelessID;
		String sNames    = null;
	    String sPhones   = null;
	    String sEmails   = null;
	    // Set only when the ID is generated here; it selects "add" over "update" and triggers the
	    // write-back after the loop.
	    boolean bAdd     = false;
	    Integer nLabel   = Integer.valueOf(0);
	    FieldInfo field  = null;
        
	    long contactId = 0;
	    
	    try {
			// Maps a URL label ID to its slot (1 to 3), used to find the URL column.
			Hashtable<Integer, Integer>                urlLabels        = new Hashtable<Integer, Integer>();
			Hashtable<Integer, Integer>                addrLabels       = new Hashtable<Integer, Integer>();
			// Maps a phone label type to its numbers in slot order, empty slots included.
			Hashtable<Integer, ArrayList<String>>      phones           = new Hashtable<Integer, ArrayList<String>>();
			// Seven slots, one for each field ID from 100021 to 100027 and from 100028 to 100034.
			String[] sOtherValues = new String[7];
			String[] sOtherTypes  = new String[7];
			int      nNumOtherValues = 0;
			
			contactId = cursor.getLong(0);
	    	
	    	// If the user doesn't have a wireless ID then generate it
	    	sWirelessID = cursor.getString(129);
	    	// An empty string is treated the same as a missing ID.
	    	if (sWirelessID == null || sWirelessID.length() == 0) {
	    		sWirelessID = Helper.generatePPPID();
	    		bAdd = true;
	    	}

        	String sName         = cursor.getString(102);
	        String sPictureFilename = cursor.getString(103);
	       	String sPictureMirror = cursor.getString(126);

	    	String category = cursor.getString(127);
	    	// Falls back to column 1 when column 127 is empty.
	    	if (category == null || category.length() == 0)
	    		category = cursor.getString(1);
	    	
	    	for (i=1; i<=3; i++) {
				int id = cursor.getInt(ClxContacts.getURLLabelCol(i));
				// Label 0 is skipped, and for a repeated label the first slot wins, so labels 4,
				// 0, 4 give {4 to 1}.
				if (id != 0 && !urlLabels.containsKey(id)) {
					urlLabels.put(id, Integer.valueOf(i));
				}
			}

	        // No URL labels set, so use the default label order
	        if (urlLabels.size() == 0) {
	        	urlLabels.put(5,   Integer.valueOf(1));
	        	urlLabels.put(4,   Integer.valueOf(2));
	        	urlLabels.put(7,   Integer.valueOf(3));
	        }
	        
	        for (i=1; i<=3; i++) {
	        	int id = cursor.getInt(ClxContacts.getAddressLabelCol(i));
	        	// Unlike URLs, label 0 is stored here, so a slot with label 0 can match a field
	        	// whose flag is 0.
	        	if (!addrLabels.containsKey(id))
	        		addrLabels.put(id, Integer.valueOf(i));
	        }
	        
	        for (i=1; i<=10; i++) {
	        	int nType        = cursor.getInt(ClxContacts.getPhoneLabelCol(i));
	        	String sNumber   = cursor.getString(ClxContacts.getPhoneValueCol(i));
	        	ArrayList<String> list  = phones.get(nType);
	        	if (list == null) {
	        		list = new ArrayList<String>();
	        		phones.put(nType, list);
	        	}
	        	// Null and empty numbers are added too, so a list index is the order of that label
	        	// among all ten slots. If slots 2 and 5 both have type 2, phones.get(2) holds the
	        	// slot 2 and slot 5 numbers in that order.
	        	list.add(sNumber);

	        	// Only non-empty numbers enter the other values, and filling stops once seven are
	        	// stored.
	        	if (nNumOtherValues < 7 && sNumber != null && !sNumber.equals("")) {
		        	sOtherValues[nNumOtherValues] = sNumber;
		        	
		        	// Types 4, 5 and 13 all map to "Fax", and any type not listed maps to "Other".
		        	if (nType == 3)
		        		sOtherTypes[nNumOtherValues] = "Work";
		        	else if (nType == 1)
		        		sOtherTypes[nNumOtherValues] = "Home";
		        	else if (nType == 5)
		        		sOtherTypes[nNumOtherValues] = "Fax";
		        	else if (nType == 12)
		        		sOtherTypes[nNumOtherValues] = "Main";
		        	else if (nType == 6)
		        		sOtherTypes[nNumOtherValues] = "Pager";
		        	else if (nType == 2)
		        		sOtherTypes[nNumOtherValues] = "Mobile";
		        	else if (nType == 4)
		        		sOtherTypes[nNumOtherValues] = "Fax";
		        	else if (nType == 13)
		        		sOtherTypes[nNumOtherValues] = "Fax";
		        	else
		        		sOtherTypes[nNumOtherValues] = "Other";
		        	
		        	nNumOtherValues++;
	        	}
	        }
	        
	        // Add the e-mail addresses to the other values
			for (i=1; i<=3; i++) {
	        	String sValue = cursor.getString(ClxContacts.getEmailValueCol(i));
	        	
	        	// E-mails come after phones, so with seven non-empty phones no e-mail is added.
	        	if (nNumOtherValues < 7 && sValue != null && !sValue.equals("")) {
	        		sOtherValues[nNumOtherValues] = sValue;
	        		sOtherTypes[nNumOtherValues] = "E-Mail";
	        		nNumOtherValues++;
	        	}
			}
			
	        String sCallListIds = cursor.getString(135);        	
	        String sCallListGroups = cursor.getString(134);
	        Record.Contact[] linkingInfo = Record.getLinkingInfo(sCallListIds, sCallListGroups);
	        // When there is no linking info, sNames, sPhones and sEmails stay null and their
	        // fields get null.
	        if (linkingInfo != null && linkingInfo.length > 0) {
		    	sNames 	         = "";
		    	sPhones	         = "";
		    	sEmails	         = "";
	        	
	        	for (i=0, j=linkingInfo.length; i<j; i++) {
	        		// Entries are tab-separated and stay aligned across the three strings, so two
	        		// linked contacts give "A\tB" for names.
	        		if (i > 0) {
		        		sNames 	+= "\t";
		        		sPhones	+= "\t";
		        		sEmails	+= "\t";
	        		}
	        		
	        		sNames 	+= linkingInfo[i].sName;
	        		sPhones	+= linkingInfo[i].sPhone;
	        		sEmails	+= linkingInfo[i].sEmail;
	        	}
	        }
	        
	        // Loop through all the PPPDB fields
	    	for (i=0, j=fieldList.size(); i<j; i++) {
	    		field = fieldList.get(i);
	    
	        	// The first test that matches decides the value, so the order of these branches
	        	// matters.
	        	if (field.m_iFieldType == 6) {
	        		// Tell whether the record is new or changed
	        		if (bAdd == true)
	        			field.m_sData = "add";
	        		else
	        			field.m_sData = "update";
	        	} else if (field.m_iFieldType == 7) {
	        		// m_iFlag holds the label ID, which is turned into the URL slot number here.
	        		Integer label = urlLabels.get(field.m_iFlag);
	        		if (label != null && label >= 0)
		    			field.m_sData = cursor.getString(ClxContacts.getURLURLCol(label));
	        	} else if (field.m_lFieldID == 105 || field.m_lFieldID == 106) {
	        		// Birthday or anniversary, converted to the DB date format
	        		String sDate = cursor.getString((int)field.m_lFieldID);
	        		
	        		if (sDate != null && sDate.length() > 0) {
		        		sDate = ClxContacts.convertBirthdayAnniversary(sDate);
		        		field.m_sData = Helper.ConvertDate(sDate, 3, false);
	        		}
	        	} else if (field.m_iFieldType == 8) {
	        		// Phone numbers with the requested label
	        		ArrayList<String> list = null;
	        		list = phones.get(field.m_iFlag);
	        		if (list != null) {
		        		// m_iFlag2 is a 1-based position, and 0 or 1 both take the first entry.
		        		// With three numbers, a flag2 of 3 reads index 2, while a flag2 of 4
		        		// leaves the field unchanged.
		        		if (field.m_iFlag2 <= 1)
		        			field.m_sData = list.get(0);
		        		else if (list.size() > field.m_iFlag2-1)
		        			field.m_sData = list.get(field.m_iFlag2-1);
	        		}
	        	} else if (field.m_iFieldType == 1) {
	        		// Flag 1 exports the row ID, and any other flag exports the wireless ID.
	        		if (field.m_iFlag == 1)
	        			field.m_sData = Long.toString(contactId);
	        		else
	        			field.m_sData = sWirelessID;
	        	} else if (field.m_lFieldID >= 100021 && field.m_lFieldID <= 100027) {
	        		// The field ID offset picks slot 0 to 6, and a slot left unfilled keeps the
	        		// field's old value.
	        		String sValue = sOtherValues[(int)(field.m_lFieldID - 100021)];
	        		if (sValue != null)
	        			field.m_sData = sValue;
	        	} else if (field.m_lFieldID >= 100028 && field.m_lFieldID <= 100034) {
	        		String sType = sOtherTypes[(int)(field.m_lFieldID - 100028)];
	        		if (sType != null)
	        			field.m_sData = sType;
	        	} else if (field.m_lFieldID == 100020) { // modified
	        		field.m_sData = "1";
	        	} else if (field.m_iFieldType == 2) {
	        		// m_iFlag is the address label ID, which is mapped to the slot whose columns
	        		// are read.
	        		Integer labelIdx = addrLabels.get(field.m_iFlag);
	        		if (labelIdx != null && labelIdx >= 0) {
		        		switch((int)field.m_lFieldID) {
		        		
			        	case 74: // zip
			        		field.m_sData = cursor.getString(ClxContacts.getAddressZipCodeCol(labelIdx));
			        		break;
			        	case 68: // state
			        		field.m_sData = cursor.getString(ClxContacts.getAddressStateCol(labelIdx));
			        		break;
			        	case 62: // country
			        		field.m_sData = cursor.getString(ClxContacts.getAddressCountryCol(labelIdx));
			        		break;
			        	case 53: // city
			        		field.m_sData = cursor.getString(ClxContacts.getAddressCityCol(labelIdx));
			        		break;
			        	case 56: // address
			        		field.m_sData = cursor.getString(ClxContacts.getAddressFreeformAddressCol(labelIdx));
			        		break;
			        	case 71: // address 1-3
			        		// The street column is split on newlines and m_iFlag2 picks a 1-based
			        		// line, so "12 Main St\nApt 4" with a flag2 of 2 gives "Apt 4".
			        		String sAddress = cursor.getString(ClxContacts.getAddressStreetAddressCol(labelIdx));
			        		String[] parts = null;

			        		if (sAddress != null)
			        			parts = sAddress.split("\n");
			        		
			        		if (field.m_iFlag2 <= 1 && parts != null && parts.length >= 1)
			        			field.m_sData = parts[0];
			        		else if (parts != null && parts.length > field.m_iFlag2-1)
			        			field.m_sData = parts[field.m_iFlag2-1];
			        		
			        		break;
		        		}
	        		}
	        	} else if (field.m_lFieldID == 127) { // categories
	        		field.m_sData = normalizeCategoryForWifi(category);
	        	} else if (field.m_lFieldID == 100004) { // category color
	        		field.m_sData = getCategoryColor(category);
	        	} else if (field.m_lFieldID == 100005) { // category index
	        		field.m_sData = getCategoryIndex(category);
	        	} else if (field.m_lFieldID == 100010) {
	        		field.m_sData = m_sUserLabels[0];
	        	} else if (field.m_lFieldID == 100011) {
	        		field.m_sData = m_sUserLabels[1];
	        	} else if (field.m_lFieldID == 100012) {
	        		field.m_sData = m_sUserLabels[2];
	        	} else if (field.m_lFieldID == 100013) {
	        		field.m_sData = m_sUserLabels[3];
	        	} else if (field.m_lFieldID == 100014) {
	        		field.m_sData = m_sUserLabels[4];
	        	} else if (field.m_lFieldID == 100015) {
	        		field.m_sData = m_sUserLabels[5];
	        	} else if (field.m_lFieldID == 100016) {
	        		field.m_sData = m_sUserLabels[6];
	        	} else if (field.m_lFieldID == 100017) {
	        		field.m_sData = m_sUserLabels[7];
	        	} else if (field.m_lFieldID == 100018) {
	        		field.m_sData = m_sUserLabels[8];
	        	} else if (field.m_lFieldID == 100007) { // linked names
	        		field.m_sData = sNames;
	        	} else if (field.m_lFieldID == 100008) { // linked phones
	        		field.m_sData = sPhones;
	        	} else if (field.m_lFieldID == 100009) { // linked e-mails
	        		field.m_sData = sEmails;
	        	} else if (field.m_lFieldID == 100019) {
	        		// Gives "1" if the resolved picture path or the mirror path exists as a file,
	        		// and "0" otherwise.
	        		if ((sPictureFilename != null && sPictureFilename.length() > 0) ||
	        		    (sPictureMirror != null && sPictureMirror.length() > 0)) {
	        			boolean bPictureExists = false;
	        			
	        			// Check if the picture exists
						sPictureFilename = App.getStorageLocationPictures(getContext(), sPictureFilename);
						if (sPictureFilename != null && sPictureFilename.length() > 0) {
							if (new File(sPictureFilename).exists())
								bPictureExists = true;
	    				}

						// If the picture wasn't found then check the mirror
						if (!bPictureExists && sPictureMirror != null && sPictureMirror.length() > 0) {
							if (new File(sPictureMirror).exists())
								bPictureExists = true;
	    				}
						
						if (bPictureExists)
		        			field.m_sData = "1";
						else
	        				field.m_sData = "0";
					} else
	        			field.m_sData = "0";
	        	} else if (field.m_lFieldID == 86 || field.m_lFieldID == 87 || field.m_lFieldID == 88) {
	        		// IM type
	        		int type = cursor.getInt((int)field.m_lFieldID);
	        		// Codes not listed leave the field's previous value in place.
	        		switch (type) {
	        		case -1: field.m_sData = "IM";      break;
	        		case 0:  field.m_sData = "AIM";     break;
	        		case 1:  field.m_sData = "MSN";     break;
	        		case 2:  field.m_sData = "Yahoo";   break;
	        		case 6:  field.m_sData = "AOL ICQ"; break;
	        		default:                            break;
	        		}
	        	} else if (field.m_lFieldID == 100035) { // attachments
	        		field.m_sData = getAttachmentsJSON(1, contactId);
	        	} else {
	        		// handle the default
	        		if (field.m_iFieldType == 0) {
	        			// Type 0 IDs below 100000 are read as column indexes, and higher IDs not
	        			// matched above are left unchanged.
	        			if (field.m_lFieldID < 100000)
	        				field.m_sData = cursor.getString((int)field.m_lFieldID);
	        		}
	        		else if (field.m_iFieldType == 9) {
	        			// The column holds milliseconds since the epoch.
	        			field.m_sData = m_dtfmtCL.format(new Date(cursor.getLong((int)field.m_lFieldID)));
	        		}
	        	}

	        	// Every assigned value is trimmed, and null values stay null.
	        	if (field.m_sData != null)
	        		field.m_sData = field.m_sData.trim();
	    	}
	    	
	        // Saving the generated ID means the next export of this contact finds it and reports
	        // "update".
	        if (bAdd == true) {
		        ContentValues content = new ContentValues();
		        content.put("wirelessID", sWirelessID);
		        App.DB.updateContact(contactId, content);
	        }

	        Log.d("PPPSync", "getNextContact() returning " + sName);
			return true;
		} catch (Exception e) {
			// Fields after the failing one keep their old data, and a generated ID is not saved.
			Log.e("PPPSync", "getContact()", e);
			if (field != null)
				Log.d("PPPSync", "Field: ID=" + field.m_lFieldID + " (" + i + " of " + j + ")");
		}

		return true;
	}

    /**
     * Delegates to the four-argument overload, passing 0 for both extra arguments.
     */
    public boolean getNextEvent(boolean bFirstCall, ArrayList<FieldInfo> fieldList) {
    	return getNextEvent(bFirstCall, fieldList, 0, 0);
    }
}
