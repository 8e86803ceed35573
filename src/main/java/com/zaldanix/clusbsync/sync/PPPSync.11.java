package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.ppp.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class PPPSync {
	private ClxSimpleDateFormat m_dtfmtCL 			= new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String[] 			m_sUserLabels 		= new String[20];
	/**
	 * Fills each FieldInfo's m_sData from the current cursor row. When no branch matches, or a
	 * value is absent, m_sData is left as it was. It returns true even after an exception, so the
	 * caller cannot tell a partial fill from a full one.
	 */
	public boolean getContact(Cursor cur, ArrayList<FieldInfo> fields) {
		FieldInfo   fieldInfo 	= null;
		int         i           = 0;
		int         iCount      = 0;
		Integer     iIndex      = 0;
        Hashtable   indexes     = new Hashtable();
        Hashtable   indexesAddress = new Hashtable();
        Hashtable<Integer,ArrayList<String>> addressPhones = new Hashtable<Integer,ArrayList<String>>();
		String[]    sPhoneNumbers = new String[7];
        String[]    sPhoneLabels = new String[7];
        int         iPhone      = 0;
        int         iPhoneLabel = 0;
        String      sPhone      = "";
        long        iID         = -1;
        String      sRecordID;
        boolean     blnNewContact = false;
        String      sDate       = "";
        
        try {
        	iID = cur.getLong(0);
            
            // A null or empty ID marks the contact as new and gets a fresh ID.
            sRecordID = cur.getString(129);
            if (sRecordID == null || sRecordID.length() == 0) {
            	sRecordID = Helper.generatePPPID();
            	blnNewContact = true;
            }
            
            String sName           = cur.getString(102);
            String sPictureFile    = cur.getString(103);
            String sPPPPictureFile = cur.getString(126);
            String sCategories     = cur.getString(127);
            
            // When column 127 has no categories, column 1 is used instead.
            if (sCategories == null || sCategories.length() == 0)
            	sCategories = cur.getString(1);
            sCategories = Categories.removeDuplicates(sCategories);

            // Web page label -> web page index
            for (i=1;i<=3;i++) {
            	iIndex = cur.getInt(ClxContacts.Fields.getURLLabelCol(i));
            	// A label of 0 is skipped, and when two URLs share a label the first one wins.
            	if (iIndex != 0 && !indexes.containsKey(iIndex)) 
            		indexes.put(iIndex, i);
            }
            
            // No labels set, use the default ones
            if (indexes.size() == 0) {
            	// These defaults are used only when all three URL labels are 0.
            	indexes.put(5, 1);
            	indexes.put(4, 2);
            	indexes.put(7, 3);
            }
            
            // Address label -> address index
            for (i=1;i<=3;i++) {
            	iIndex = cur.getInt(ClxContacts.Fields.getAddressLabelCol(i));
            	// Unlike URLs, label 0 is kept here, and the first address with a given label
            	// wins.
            	if (!indexesAddress.containsKey(iIndex)) 
            		indexesAddress.put(iIndex, i);
            }
            
            // Every phone column is grouped by its label in column order, including null and empty
            // values. This lets m_iFlag2 pick the n-th number of one label.
            for (i=1;i<=10;i++) {
            	iPhoneLabel = cur.getInt(ClxContacts.Fields.getPhoneLabelCol(i));
            	sPhone = cur.getString(ClxContacts.Fields.getPhoneValueCol(i));
            	
            	ArrayList<String> array = addressPhones.get(iPhoneLabel);
            	if (array == null) {
            		array = new ArrayList<String>();
            		addressPhones.put(iPhoneLabel, array);
            	}
            	array.add(sPhone);

            	// Up to 7 non-empty phones are packed into consecutive slots. Emails only get the
            	// slots left over, so 7 phones leave no room for any email.
            	if (iPhone < 7 && sPhone != null && !sPhone.equals("")) {
            		sPhoneNumbers[iPhone] = sPhone;
            		if      (iPhoneLabel == 3)                    sPhoneLabels[iPhone] = "Work";
            		else if (iPhoneLabel == 1)                    sPhoneLabels[iPhone] = "Home";
            		else if (iPhoneLabel == 5)                    sPhoneLabels[iPhone] = "Fax";
            		else if (iPhoneLabel == 12)                   sPhoneLabels[iPhone] = "Main";
            		else if (iPhoneLabel == 6)                    sPhoneLabels[iPhone] = "Pager";
            		else if (iPhoneLabel == 2)                    sPhoneLabels[iPhone] = "Mobile";
            		else if (iPhoneLabel == 4)                    sPhoneLabels[iPhone] = "Fax";
            		else if (iPhoneLabel == 13)                   sPhoneLabels[iPhone] = "Fax";
            		else sPhoneLabels[iPhone] = "Other";
            		
            		iPhone++;
            	}
            }

            for (i=1;i<=3;i++) {
            	sPhone = cur.getString(ClxContacts.Fields.getEmailValueCol(i));

            	if (iPhone < 7 && sPhone != null && !sPhone.equals("")) {
            		sPhoneNumbers[iPhone] = sPhone;
            		sPhoneLabels[iPhone] = "E-Mail";
            		iPhone++;
            	}
            }
           
            String sLinkingNames = "";
            String sLinkingEmail = "";
            String sLinkingPhone = "";
        	// Linked contacts are joined with tabs, one position per link in all three strings.
        	// With no links all three stay null.
        	Record.Contact[] linked = Record.getLinkingInfo(cur.getString(135), cur.getString(134));
        	if (linked != null && linked.length > 0) {
	        	iCount = linked.length;
	        	for (i=0;i<iCount;i++) {
	        		if (i > 0) {
	        			sLinkingNames += "\t";
	        			sLinkingPhone += "\t";
	        			sLinkingEmail += "\t";
	        		}
	        		
	        		sLinkingNames += linked[i].sName;
	        		sLinkingPhone += linked[i].sPhone;
	        		sLinkingEmail += linked[i].sEmail;
	        	}
        	}
        	else {
        		iCount = 0;
        		sLinkingNames = null;
        		sLinkingPhone = null;
        		sLinkingEmail = null;
        	}
	            
        	// iCount is reused for the field count, and the catch block logs it together with i.
        	iCount = fields.size();
	        for (i=0;i<iCount;i++) {
	        	fieldInfo = fields.get(i);
	        	
	        	// Branch order decides which rule wins. Type checks 6 and 7 come before the ID
	        	// checks, and ID 105 or 106 is handled before types 8, 1 and 2 are examined.
	        	if (fieldInfo.m_iFieldType == 6) {
            		if      (fieldInfo.m_iFlag == 1) 	fieldInfo.m_sData = Long.toString(iID);
            		else                             	fieldInfo.m_sData = sRecordID;
	        	}
	        	else if (fieldInfo.m_iFieldType == 7) {
	        		if (blnNewContact)	fieldInfo.m_sData = "add";
	        		else				fieldInfo.m_sData = "update";
	        	}
	        	else if (fieldInfo.m_lFieldID == 105 || fieldInfo.m_lFieldID == 106) {
        			// The field ID doubles as the cursor column index here. The same holds for IDs
        			// 86 to 88, type 0 and type 9.
        			sDate = cur.getString((int) fieldInfo.m_lFieldID);
        			if (sDate != null && sDate.length() > 0) {
        				fieldInfo.m_sData = Helper.ConvertDate(ClxContacts.convertBirthdayAnniversary(sDate), 3, false);
        			}
	        	}
	        	else if (fieldInfo.m_iFieldType == 8) {
		        	Integer index = (Integer)indexes.get(fieldInfo.m_iFlag); 	
		    		if (index != null && index >= 0)
		    			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getURLURLCol(index));
	        	}
	        	else if (fieldInfo.m_iFieldType == 1) {
	        		ArrayList<String> array = addressPhones.get(fieldInfo.m_iFlag);
	        		if (array != null) {
	        			// m_iFlag2 is 1-based, and 0 or 1 both mean the first entry. The list
	        			// never comes back empty, because each list is created together with its
	        			// first element.
	        			if (fieldInfo.m_iFlag2 <= 1)
	        				fieldInfo.m_sData = array.get(0);
	        			else if (array.size() > fieldInfo.m_iFlag2-1)
	        				fieldInfo.m_sData = array.get(fieldInfo.m_iFlag2-1);
	        		}
	        	}
	        	else if (fieldInfo.m_lFieldID >= 100021 && fieldInfo.m_lFieldID <= 100027) {
	        		// IDs 100021..100027 map to slots 0..6. For example, 100023 reads
	        		// sPhoneNumbers[2].
	        		String sValue = sPhoneNumbers[(int) (fieldInfo.m_lFieldID-100021)];
	        		if (sValue != null) fieldInfo.m_sData = sValue;
	        	}
	        	else if (fieldInfo.m_lFieldID >= 100028 && fieldInfo.m_lFieldID <= 100034) {
	        		String sValue = sPhoneLabels[(int) (fieldInfo.m_lFieldID-100028)];
	        		if (sValue != null) fieldInfo.m_sData = sValue;
	        	}
	        	else if (fieldInfo.m_lFieldID == 100020) {
	        		fieldInfo.m_sData = "1";
	        	}
	        	else if (fieldInfo.m_iFieldType == 2) {
		        	Integer index = (Integer)indexesAddress.get(fieldInfo.m_iFlag);
		        	if (index != null && index >= 0) {
		        		switch ((int) fieldInfo.m_lFieldID) {
		        		case 53:
		        			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getAddressCityCol(index));
		        			break;
		        		case 56:
		        			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getAddressCountryCol(index));
		        			break;
		        		case 62:
		        			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getAddressFreeformAddressCol(index));
		        			break;
		        		case 68:
		        			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getAddressStateCol(index));
		        			break;
		        		case 71: {
		        			// Street address, one line of it picked by m_iFlag2
		        			String sStreet = cur.getString(ClxContacts.Fields.getAddressStreetAddressCol(index));
		        			String[] address = null;
		        			if (sStreet != null)
		        				address = sStreet.split("\n");
		        			
							// m_iFlag2 picks a 1-based line of the street text. For example,
							// m_iFlag2=2 gives address[1], and a line past the end leaves m_sData
							// unchanged.
							if (fieldInfo.m_iFlag2 <= 1 && address != null && address.length >= 1) {
								fieldInfo.m_sData = address[0];
							}
							else if (address != null && address.length > fieldInfo.m_iFlag2-1) {
								fieldInfo.m_sData = address[fieldInfo.m_iFlag2-1];
							}
		        			break;
		        		}
		        		case 74:
		        			fieldInfo.m_sData = cur.getString(ClxContacts.Fields.getAddressZipCodeCol(index));
		        			break;
		        		}
		        	}
	        	}
	        	else if (fieldInfo.m_lFieldID == 127) {
			        fieldInfo.m_sData = normalizeCategoryForWifi(sCategories);
	        	}
	        	else if (fieldInfo.m_lFieldID == 100004) {
		        	fieldInfo.m_sData = getCategoryColor(sCategories);
	        	}
	        	else if (fieldInfo.m_lFieldID == 100005) {
		        	fieldInfo.m_sData = getCategoryIndex(sCategories);
	        	}
	        	else if ((fieldInfo.m_lFieldID >= 100010 && fieldInfo.m_lFieldID <= 100018) || (fieldInfo.m_lFieldID >= 100036 && fieldInfo.m_lFieldID <= 100046)) {
		    		switch ((int) fieldInfo.m_lFieldID) {
		    		// This folds two ID ranges into the 20 user labels. 100010..100018 become
		    		// 0..8, and 100036..100046 become 9..19.
		    		case 100010: iIndex = 0; break;
		    		case 100011: iIndex = 1; break;
		    		case 100012: iIndex = 2; break;
		    		case 100013: iIndex = 3; break;
		    		case 100014: iIndex = 4; break;
		    		case 100015: iIndex = 5; break;
		    		case 100016: iIndex = 6; break;
		    		case 100017: iIndex = 7; break;
		    		case 100018: iIndex = 8; break;
		    		case 100036: iIndex = 9; break;
		    		case 100037: iIndex = 10; break;
		    		case 100038: iIndex = 11; break;
		    		case 100039: iIndex = 12; break;
		    		case 100040: iIndex = 13; break;
		    		case 100041: iIndex = 14; break;
		    		case 100042: iIndex = 15; break;
		    		case 100043: iIndex = 16; break;
		    		case 100044: iIndex = 17; break;
		    		case 100045: iIndex = 18; break;
		    		case 100046: iIndex = 19; break;
		    		default: iIndex = 0;
		    		}

		    		fieldInfo.m_sData = m_sUserLabels[iIndex];
	        	}
	        	else if (fieldInfo.m_lFieldID == 100007)
		    		fieldInfo.m_sData = sLinkingNames;
	        	else if (fieldInfo.m_lFieldID == 100008)
		    		fieldInfo.m_sData = sLinkingPhone;
	        	else if (fieldInfo.m_lFieldID == 100009)
		    		fieldInfo.m_sData = sLinkingEmail;
	        	else if (fieldInfo.m_lFieldID == 100019) {
	        		// "1" when the contact picture file exists, otherwise "0"
	        		if ((sPictureFile != null && sPictureFile.length() > 0) || (sPPPPictureFile != null && sPPPPictureFile.length() > 0)) {
	        			boolean blnHasPicture = false;
	        			
	        			sPictureFile = App.getStorageLocationPictures(getContext(), sPictureFile);
	        			if (sPictureFile != null && sPictureFile.length() > 0 && new File(sPictureFile).exists())
	        				blnHasPicture = true;
	        			
	        			if (!blnHasPicture && sPPPPictureFile != null && sPPPPictureFile.length() > 0 && new File(sPPPPictureFile).exists())
	        				blnHasPicture = true;
	        			
	        			if (blnHasPicture)	fieldInfo.m_sData = "1";
	        			else				fieldInfo.m_sData = "0";
	        		}
	        		else {
	        			fieldInfo.m_sData = "0";
	        		}
	        	}
	        	else if (fieldInfo.m_lFieldID == 86 || fieldInfo.m_lFieldID == 87 || fieldInfo.m_lFieldID == 88) {
	        		// IM codes outside this list leave m_sData unchanged.
	        		switch (cur.getInt((int) fieldInfo.m_lFieldID)) {
	        		case -1:	fieldInfo.m_sData = "IM";		break;
	        		case 0:		fieldInfo.m_sData = "AIM";		break;
	        		case 1:		fieldInfo.m_sData = "MSN";		break;
	        		case 2:		fieldInfo.m_sData = "Yahoo";	break;
	        		case 6:		fieldInfo.m_sData = "AOL ICQ";	break;
	        		}
	        	}
	        	else if (fieldInfo.m_lFieldID == 100035) {
	    			fieldInfo.m_sData = getAttachmentsJSON(1, iID);
	        	}
	        	else if (fieldInfo.m_iFieldType == 0) {
		    		// IDs of 100000 and above are not cursor columns, so they are skipped.
		    		if (fieldInfo.m_lFieldID < 100000) {
		    			fieldInfo.m_sData = cur.getString((int) fieldInfo.m_lFieldID);
		    			
		    			// A large value is only logged, never cut short.
		    			if  (fieldInfo.m_sData != null && fieldInfo.m_sData.length() > 50000)
		    				Log.d("PPPSync", "Field is large: " + fieldInfo.m_sData.length() + " characters (" + sName + ")");
		    		}
	        	}
	        	else if (fieldInfo.m_iFieldType == 9) {
	        		// The column holds epoch milliseconds, formatted as yyyy-MM-dd HH:mm:ss.
	        		fieldInfo.m_sData = m_dtfmtCL.format(new Date(cur.getLong((int) fieldInfo.m_lFieldID)));
	        	}
	        	
	        	// Every filled value is trimmed, including values kept from before.
	        	if (fieldInfo.m_sData != null)
	        		fieldInfo.m_sData = fieldInfo.m_sData.trim();
	        }

	        // The generated ID is stored only after every field is filled. That way the next sync
	        // finds it in column 129 and sends "update" instead of "add".
	        if (blnNewContact) {
	    		ContentValues values = new ContentValues();
	    		
	    		values.put("wirelessID", sRecordID);
	    		App.DB.updateContact(iID, values);
	        }
	        
	        Log.d("PPPSync", "getNextContact() returning " + sName);
	        return true;
        }
        
        catch (Exception ex) {
        	// Fields before the failing one keep their new data, and the rest are left untouched.
        	Log.e("PPPSync", "getContact()", ex);
        	if (fieldInfo != null)
        		Log.d("PPPSync","Field: ID="+fieldInfo.m_lFieldID+" ("+i+" of "+iCount+")");
        }

    	return true;
	}
}
