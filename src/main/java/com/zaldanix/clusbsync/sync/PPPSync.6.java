package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Hashtable;

public class PPPSync {
	private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
	
	/** Used to store custom label names **/
	private String[] m_sUserLabels = new String[20];
	
	public long m_lSyncStart = 0;
	
	/**
	 * Raw link strings from the PC, kept with the local ID of the contact that carried them.
	 */
	public static class LinkInfo {
		String sNames;
		String sPhones;
		String sEmails;
		long lId;
	}
	
	/** Contact link info collected during the sync, resolved once all contacts are synced **/
	public ArrayList<LinkInfo> m_listLinkInfo = new ArrayList<LinkInfo>();
	
	private boolean m_bAllowDedupeToRecordsThisSync = false;
	
	/** Adds or updates a contact from the fields received from the PC **/
	protected  long updateContact(long lAutoId, String sWirelessId, String sWirelessId2, ArrayList<FieldInfo> fieldList) {
		int       i = 0;
		FieldInfo fieldInfo;
		String    sFieldName = null;
		
		ContentValues camps        = new ContentValues();
		String[]      sAddresses   = new String[3];
		String[]      sStreets     = new String[3];
		String[]      sStreets2    = new String[3];
		String[]      sStreets3    = new String[3];
		String[]      sCities      = new String[3];
		String[]      sStates      = new String[3];
		String[]      sZips        = new String[3];
		String[]      sCountries   = new String[3];
		String[]      sPhones      = new String[7];
		String[]      sPhoneTypes  = new String[7];
		int	          iType 	   = 0;
		int	          iPos 		   = 0;
		int	          iEmailType   = 0;
		int		      iCurCampo2   =  1;
		int	          iCurCampo3   =  1;
		int	          iIMAccount   =  0;
		int	          iIMLabel     =  0;
		int	          iIMProtocol  =  0;
		boolean       bUsePPPTIs   = false;
		String        sDisplayName = null;
		String        sCustom1Name = null;
		String        sCustom2Name = null;
		String        sCategoryNames = null;
		
		String sLinkNames  = null;
		String sLinkPhones = null;
		String sLinkEmails = null;
	
		String sName = null;
		
		for(i = 0; i < fieldList.size(); i++) {
			fieldInfo = fieldList.get(i);
			sFieldName = null;
	
			// Only IDs below 100000 index FIELDS_ALL. For higher IDs sFieldName stays null, so
			// each of them needs its own branch rather than the generic type 0 put.
			if(fieldInfo.m_lFieldID < 100000)
				sFieldName = ClxContacts.Fields.FIELDS_ALL[(int)fieldInfo.m_lFieldID];
			
			if(fieldInfo.m_lFieldID == 117) {
				Log.d("PPPSync", "User1: " + fieldInfo.m_sData);
			}
				
			// Types 6 and 7 are ignored before any ID check. The log for 117 still runs.
			if(fieldInfo.m_iFieldType == 7 || fieldInfo.m_iFieldType == 6) {
				// fields of these types are skipped
			} else if(fieldInfo.m_lFieldID == 105 || fieldInfo.m_lFieldID == 106) {
				// An empty date passes null to the conversion instead of parsing.
				camps.put(sFieldName, ClxContacts.convertBirthdayAnniversary(fieldInfo.m_sData != null && fieldInfo.m_sData.length() > 0
						? Helper.ConvertDate(fieldInfo.m_sData, 2, false) : null));
			} else if(fieldInfo.m_lFieldID == 127) {
				sCategoryNames = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 100004) {
				sCustom1Name = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 100005) {
				sCustom2Name = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 2) {
				if(fieldInfo.m_sData != null && fieldInfo.m_sData.length() > 0 && !fieldInfo.m_sData.equals("-")) {
					sDisplayName = fieldInfo.m_sData;
				}
			} else if ((fieldInfo.m_lFieldID >= 100010 && fieldInfo.m_lFieldID <= 100018)
					|| (fieldInfo.m_lFieldID >= 100036 && fieldInfo.m_lFieldID <= 100046)) {
				
				// Label positions run 100010 to 0, 100011..100018 to 1..8 and 100036..100046 to
				// 9..19, which fits the 20 slots of m_sUserLabels.
				switch((int)fieldInfo.m_lFieldID) {
					case 100011: iPos = 1; break;
					case 100012: iPos = 2; break;
					case 100013: iPos = 3; break;
					case 100014: iPos = 4; break;
					case 100015: iPos = 5; break;
					case 100016: iPos = 6; break;
					case 100017: iPos = 7; break;
					case 100018: iPos = 8; break;
					case 100036: iPos = 9; break;
					case 100037: iPos = 10; break;
					case 100038: iPos = 11; break;
					case 100039: iPos = 12; break;
					case 100040: iPos = 13; break;
					case 100041: iPos = 14; break;
					case 100042: iPos = 15; break;
					case 100043: iPos = 16; break;
					case 100044: iPos = 17; break;
					case 100045: iPos = 18; break;
					case 100046: iPos = 19; break;
					default: iPos = 0; break;
				}
				
				// m_sUserLabels lives across calls, so a label is only set while the stored one is
				// still default. A later contact cannot replace it.
				if(fieldInfo.m_sData != null && fieldInfo.m_sData.length() > 0 && !fieldInfo.m_sData.equals("-")
						&& isUserLabelDefault(m_sUserLabels[iPos]))
				{
					m_sUserLabels[iPos] = fieldInfo.m_sData;
				}
			} else if(fieldInfo.m_lFieldID == 86
					|| fieldInfo.m_lFieldID == 87
					|| fieldInfo.m_lFieldID == 88) {
				if(fieldInfo.m_lFieldID == 86)
					iIMAccount = 1;
				else if(fieldInfo.m_lFieldID == 87)
					iIMAccount = 2;
				else if(fieldInfo.m_lFieldID == 88)
					iIMAccount = 3;
				
				if(fieldInfo.m_sData == null || fieldInfo.m_sData.length() <= 0) {
					camps.put(ClxContacts.Fields.getIMLabel(iIMAccount), 1);
					camps.put(ClxContacts.Fields.getIMServiceProtocol(iIMAccount), 1);
				} else {
					// label and protocol carry over from the previous IM field when the service is unknown
					int        label    = iIMLabel;
					String     custom   = null;
					
					if(fieldInfo.m_sData.equalsIgnoreCase("IM")) {
						if(iIMAccount == 1)
							label = 1;
						else if(iIMAccount == 2)
							label = 0;
						else if(iIMAccount == 3)
							label = 2;
						// "IM" stores protocol -1 with a custom label: "IMChat" for account 1,
						// "IMChat2" or "IMChat3" otherwise.
						iIMProtocol = -1;
						if(iIMAccount > 1)
							custom = "IMChat" + Integer.toString(iIMAccount);
						else
							custom = "IMChat";
					} else if(fieldInfo.m_sData.equalsIgnoreCase("AIM")) {
						label = 1;
						iIMProtocol = 0;
					} else if(fieldInfo.m_sData.equalsIgnoreCase("MSN")) {
						label = 1;
						iIMProtocol = 1;
					} else if(fieldInfo.m_sData.equalsIgnoreCase("Yahoo")) {
						label = 1;
						iIMProtocol = 2;
					} else if(fieldInfo.m_sData.equalsIgnoreCase("AOL ICQ")) {
						label = 1;
						iIMProtocol = 6;
					}
					
					camps.put(ClxContacts.Fields.getIMLabel(iIMAccount), label);
					camps.put(ClxContacts.Fields.getIMServiceProtocol(iIMAccount), iIMProtocol);
					if(custom != null)
						camps.put(ClxContacts.Fields.getIMCustomLabel(iIMAccount), custom);
					
					iIMLabel = label;
				}
			} else if(fieldInfo.m_lFieldID == 100007) { // save these linked names for later
				sLinkNames = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 100008) { // save these linked phones for later
				sLinkPhones = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 100009) { // save these linked emails for later
				sLinkEmails = fieldInfo.m_sData;
			} else if(fieldInfo.m_lFieldID == 100020) {
				if(fieldInfo.m_sData.equalsIgnoreCase("1"))
					bUsePPPTIs = true;
			} else if (fieldInfo.m_lFieldID >= 100021 && fieldInfo.m_lFieldID <= 100027) {
				// 100021 maps to 0 and 100022..100027 to 1..6, filling all seven entries of
				// sPhones. 203 does the same for the types.
				switch((int)fieldInfo.m_lFieldID) {
					case 100022: iPos = 1; break;
					case 100023: iPos = 2; break;
					case 100024: iPos = 3; break;
					case 100025: iPos = 4; break;
					case 100026: iPos = 5; break;
					case 100027: iPos = 6; break;
					default: iPos = 0; break;
				}
				
				sPhones[iPos]     = fieldInfo.m_sData;
			} else if (fieldInfo.m_lFieldID >= 100028 && fieldInfo.m_lFieldID <= 100034) {
				switch((int)fieldInfo.m_lFieldID) {
					case 100029: iPos = 1; break;
					case 100030: iPos = 2; break;
					case 100031: iPos = 3; break;
					case 100032: iPos = 4; break;
					case 100033: iPos = 5; break;
					case 100034: iPos = 6; break;
					default: iPos = 0; break;
				}
				
				sPhoneTypes[iPos] = fieldInfo.m_sData;
			} else if(fieldInfo.m_iFieldType == 0) {
				if(fieldInfo.m_lFieldID == 102) {
					sName = fieldInfo.m_sData;
					if(sDisplayName == null || sDisplayName.length() == 0)
						sDisplayName = fieldInfo.m_sData;
				}
				
				camps.put(sFieldName, fieldInfo.m_sData);
			} else if(fieldInfo.m_iFieldType == 8) {
				// Only three URL slots; later URLs are dropped.
				if(iCurCampo3 <= 3) {
					camps.put(ClxContacts.Fields.getURLURL(iCurCampo3), fieldInfo.m_sData);
					camps.put(ClxContacts.Fields.getURLLabel(iCurCampo3), fieldInfo.m_iFlag);
					iCurCampo3++;
				}
			} else if(fieldInfo.m_lFieldID == 100035) {
	
			} else if(fieldInfo.m_iFieldType == 1) {
				// At most 10 phone slots. Empty numbers are skipped without using a slot.
				if(iCurCampo2 <= 10) {
					if(!fieldInfo.m_sData.equalsIgnoreCase("")) {
						camps.put(ClxContacts.Fields.getPhoneValue(iCurCampo2), fieldInfo.m_sData);
						camps.put(ClxContacts.Fields.getPhoneLabel(iCurCampo2), fieldInfo.m_iFlag);
						iCurCampo2++;
					}
				}
			} else if(fieldInfo.m_iFieldType == 2) {
				// an unknown flag keeps the previous position
				switch(fieldInfo.m_iFlag) {
					case 1: iPos = 1; break; 
					case 2: iPos = 0; break;
					case 3: iPos = 2; break;
				}
				
				switch((int)fieldInfo.m_lFieldID) {
					case 53: sCities[iPos] = fieldInfo.m_sData; break;
					case 56: sCountries[iPos] = fieldInfo.m_sData; break;
					case 62: sAddresses[iPos] = fieldInfo.m_sData; break;
					case 68: sStates[iPos] = fieldInfo.m_sData; break;
					case 74: sZips[iPos] = fieldInfo.m_sData; break;
					case 71:
						if(fieldInfo.m_iFlag2 <= 1)
							sStreets[iPos] = fieldInfo.m_sData;
						else  if(fieldInfo.m_iFlag2 == 2)
							sStreets2[iPos] = fieldInfo.m_sData;
						else  if(fieldInfo.m_iFlag2 == 3)
							sStreets3[iPos] = fieldInfo.m_sData;
						break;
				}
			}
		}
		
		// Display name order: field 2 unless empty or "-", then field 102, then a name built from
		// first, middle, last and company.
		camps.put("displayText", (sDisplayName == null || sDisplayName.length() == 0 || sDisplayName.equals("-") ? ClxContacts.createFileAs(camps.containsKey("firstName") ? camps.getAsString("firstName") : null, camps.containsKey("middleName") ? camps.getAsString("middleName") : null, camps.containsKey("lastName") ?camps.getAsString("lastName") : null, camps.containsKey("companyName") ? camps.getAsString("companyName") : null) : sDisplayName));
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Handle writing out any phone numbers
		if(bUsePPPTIs == true) {
			// Restarts at phone slot 1, so these typed phones overwrite any type 1 phones written
			// during the field loop.
			iCurCampo2 = 1;
			for (i = 0; i < sPhones.length; i++) {
				if(sPhones[i].equals("") || sPhones[i].equals("-") || sPhoneTypes[i].equals("E-Mail"))
					continue;
				
				iType = 0;
										
				// Work 3, Home 1, Fax 4, Main 12, Pager 6, Mobile 2, anything else 7. Entries
				// typed "E-Mail" are skipped above.
				if (sPhoneTypes[i].equals("Work"))
					iType = 3;
				else if (sPhoneTypes[i].equals("Home"))
					iType = 1;
				else if (sPhoneTypes[i].equals("Fax"))
					iType = 4;
				else if (sPhoneTypes[i].equals("Main"))
					iType = 12;
				else if (sPhoneTypes[i].equals("Pager"))
					iType = 6;
				else if (sPhoneTypes[i].equals("Mobile"))
					iType = 2;
				else
					iType = 7;
				
				camps.put(ClxContacts.Fields.getPhoneValue(iCurCampo2), sPhones[i]);
				camps.put(ClxContacts.Fields.getPhoneLabel(iCurCampo2), iType);
				iCurCampo2++;
			}		
		}
		
		// see if we need to go through any remaining phone slots and clear them
		for (i = iCurCampo2; i <= 10; i++)
		{
			camps.put(ClxContacts.Fields.getPhoneValue(i), "");
			camps.put(ClxContacts.Fields.getPhoneLabel(i), 0);
		}
				
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Now write out address information
		int iAddress = 1;
		// Skipped addresses do not advance iAddress, so kept addresses are packed into slots 1 to
		// 3. A contact with only the second address writes it to slot 1.
		for(i = 0; i < 3; i++) {
			if((sStreets[i] == null || sStreets[i].equals("-")) && (sAddresses[i] == null || sAddresses[i].equals("-"))
					&& (sCities[i] == null || sCities[i].equals("-")) && (sStates[i] == null || sStates[i].equals("-"))
					&& (sZips[i] == null || sZips[i].equals("-")) && (sCountries[i] == null || sCountries[i].equals("-")))
				continue;
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			// First coalesce street, street2 and street3, into one variable
			String sStreet = (sStreets[i] == null ? "" : sStreets[i]);
			
			if(sStreets2[i] != null) {
				if(sStreet == null)
					sStreet = "";
				
				// A newline is added only when both sides are non-empty, so a missing line leaves
				// no blank line.
				if(sStreet != null && sStreet.length() > 0 && (sStreets2[i] != null && sStreets2[i].length() > 0))
					sStreet += "\n";
				
				sStreet += sStreets2[i];
			}
			
			if(sStreets3[i] != null) {
				if(sStreet == null)
					sStreet = "";
				
				if(sStreet != null && sStreet.length() > 0 && (sStreets3[i] != null && sStreets3[i].length() > 0))
					sStreet += "\n";
				
				sStreet += sStreets3[i];
			}
			
			// Index 0, 1 and 2 get labels 2, 1 and 3. With the flag mapping at 240 (1 to 1, 2 to
			// 0, 3 to 2), the stored label equals the incoming m_iFlag.
			switch (i) {
				case 0: iEmailType = 2; break;
				case 1: iEmailType = 1; break;
				case 2: iEmailType = 3; break;
			}
			
			// Create free form address if we don't have it
			if(sAddresses[i] == null || sAddresses[i].length() == 0)
				sAddresses[i] = ClxContacts.createFullAddress(sStreet, sCities[i], sStates[i], sZips[i], sCountries[i]);
			
			// Now put the address fields into the values for the database
			if(sAddresses[i] != null)
				camps.put(ClxContacts.Fields.getAddressFreeFormAddress(iAddress), sAddresses[i]);
			if(sStreet != null)
				camps.put(ClxContacts.Fields.getAddressStreetAddress(iAddress), sStreet);
			if(sCities[i] != null)
				camps.put(ClxContacts.Fields.getAddressCity(iAddress), sCities[i]);
			if(sStates[i] != null)
				camps.put(ClxContacts.Fields.getAddressState(iAddress), sStates[i]);
			if(sZips[i] != null)
				camps.put(ClxContacts.Fields.getAddressZipCode(iAddress), sZips[i]);
			if(sCountries[i] != null)
				camps.put(ClxContacts.Fields.getAddressCountry(iAddress), sCountries[i]);
			camps.put(ClxContacts.Fields.getAddressLabel(iAddress), iEmailType);
			
			// clear map info when there is no address
			if(sAddresses[i] == null || sAddresses[i].length() == 0) {
				camps.put(ClxContacts.Fields.getAddressLatitude(iAddress), 0);
				camps.put(ClxContacts.Fields.getAddressLongitude(iAddress), 0);
				camps.put(ClxContacts.Fields.getAddressMapFile(iAddress), 0);
				camps.put(ClxContacts.Fields.getAddressMapFileOther(iAddress), 0);
			}
	
			iAddress++;
		}
		
		///////////////////////////////////////////////////////////////////////////////////////////////
		// Save categories.  We will save a string with all the category names in the multiCategory
		// field as well as make sure the category exist in the local database.
		if(sCategoryNames != null && !sCategoryNames.equals("-")) {
			// "-" means no categories. The category table is only touched when the normalized
			// string is non-empty.
			sCategoryNames = normalizeCategoryFromPC(sCategoryNames);
			
			camps.put("clxcategory", Categories.getFirstCategory(sCategoryNames, ";"));
			camps.put("multiCategory", sCategoryNames);
			
			if(sCategoryNames.length() > 0) {
				addOrUpdateCategories(sCategoryNames, sCustom1Name, sCustom2Name, 1);
			}
		}
		
		camps.put("emailLabel1", 2);
		camps.put("emailLabel2", 1);
		camps.put("emailLabel3", 3);
		
		// flag whether this record has notes
		if(camps.containsKey("notes") && camps.getAsString("notes").length() > 0)
			camps.put("hasNote", 1);
		else
			camps.put("hasNote", 2);
		
		// new records get the history flag
		if(lAutoId == 0)
			camps.put("hasHistory", 1);
		
		if(camps.containsKey("fullName"))
			camps.put("searchName", ClxContacts.getSearchName(camps.getAsString("fullName")));
		if(camps.containsKey("companyName"))
			camps.put("searchCompany", ClxContacts.getSearchCompany(camps.getAsString("companyName")));
		
		camps.put("clxdeleted", 0);
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Set the HH specific items
		if(sWirelessId != null)
			camps.put("wirelessID", sWirelessId);
		// Uses the sync start rather than the current time, so every record from one sync shares
		// the same modifiedHH.
		camps.put("modifiedHH", m_lSyncStart);
		camps.put("modifiedForAndroid", System.currentTimeMillis());
		
		if(App.DB != null) {
			// Runs before the duplicate lookup, so matching and writing both see only supported
			// columns.
			ClSqlDatabase.removeUnsupported(camps);
			
			if(lAutoId == 0) {
				// Try to find a duplicate record if we are adding
				long[] lAutoIds = App.DB.findDuplicateContacts(camps);
							
				if(lAutoIds != null && lAutoIds.length > 0) {
					for(long lId : lAutoIds) {
						// Unless dedupe to records of this sync is allowed, a candidate already
						// recorded in m_mapSyncedAutoidA is passed over, so two incoming records
						// never merge into one local record. If that map is null, every candidate
						// is passed over. The first candidate left wins.
						if(m_bAllowDedupeToRecordsThisSync == false) {
							// Skip candidates that were already synced earlier in this sync
							if(m_mapSyncedAutoidA == null 
									|| m_mapSyncedAutoidA.containsKey(lId) == true) {
								Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lId + ")");
								continue;
							}
						}
						lAutoId = lId;
						Log.d("PPPSync", "Found duplicate match (" + lAutoId + ")");
						break;
					}
				}
			}
			
			// createDate is set only when no existing or duplicate record was found.
			if(lAutoId == 0)
				camps.put("createDate", System.currentTimeMillis());
			
			if(lAutoId != 0) {
				Log.d("PPPSync", "updateContact() updating " + sName);
				
				if(App.DB.updateContact(lAutoId, camps) < 0)
					Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else {
				Log.d("PPPSync", "updateContact() adding " + sName);
				
				lAutoId = App.DB.insertContact(camps);
				if(lAutoId < 0) {
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				} else {
					// The wireless ID is mapped only after a successful insert. Updates leave the
					// map unchanged.
					if(m_mapWirelessToAutoidA != null)
						m_mapWirelessToAutoidA.put(sWirelessId, lAutoId);
				}
			}
			
			///////////////////////////////////////////////////////////////
			// Remember the records synced this sync
			if(lAutoId >= 0) {
				// Recorded for both updates and inserts, which makes later contacts in this sync
				// skip this record as a duplicate.
				m_mapSyncedAutoidA.put(lAutoId, true);
				
				///////////////////////////////////////////////////////////////
				// If there were any contact links then save them to the link
				// list
				if((sLinkNames != null && sLinkNames.length() > 0) || 
						(sLinkPhones != null && sLinkPhones.length() > 0) || 
						(sLinkEmails != null && sLinkEmails.length() > 0))
				{
					// Links are queued with the local ID and resolved once all contacts are
					// synced, since linked contacts may not exist yet.
					LinkInfo linkInfo = new LinkInfo();
					linkInfo.lId = lAutoId;
					linkInfo.sNames = sLinkNames;
					linkInfo.sPhones = sLinkPhones;
					linkInfo.sEmails = sLinkEmails;
					m_listLinkInfo.add(linkInfo);
				}
			}
		}
		
		// Returns the local ID. It is negative when the insert failed and 0 when there is no
		// database and the record is new.
		return lAutoId;
	}
	
}
