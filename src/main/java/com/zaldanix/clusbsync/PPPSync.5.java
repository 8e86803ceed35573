/*
 * Turns one synced contact, given as a list of typed field entries, into a single ContentValues
 * record and writes it through App.DB. The loop sorts each field into direct columns, IM, URL,
 * phone and address slots, or side values such as categories and link lists; the code after the
 * loop composes display text, addresses, phone slots and flags from those values. A new record is
 * first matched against existing duplicates not yet written in this sync, then inserted or
 * updated. The per-sync state (the autoid maps, user labels, m_lSyncStart and m_listLinkInfo)
 * persists between calls, so m_lSyncStart should be set before records are processed.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.provider.ContactsContract;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Hashtable;

public class PPPSync {
	/**
	 * Wireless ID to local autoid for records inserted during this sync; an entry is added only
	 * when the map exists and a wireless ID was passed.
	 */
	private Hashtable<String, Long> m_mapWirelessToAutoidA=null;
	/**
	 * Autoids already written in this sync. Duplicate detection skips these, so two incoming
	 * records never merge into the same local contact.
	 */
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA=null;

	/**
	 * Nine user labels filled from field IDs 100010-100018. A slot is overwritten only while
	 * isUserLabelDefault accepts its current value, so later fields cannot replace a value it
	 * rejects.
	 */
	private String[] m_sUserLabels = new String[9];

	/**
	 * Stamped into every written record as modifiedHH.
	 */
	public long m_lSyncStart = 0;

	/**
	 * One entry per written contact that carried a names, phones or emails list; entries are
	 * appended and nothing here clears the list.
	 */
	public ArrayList<LinkInfo> m_listLinkInfo=new ArrayList<LinkInfo>();

	/**
	 * Local contact id plus the raw name, phone and e-mail lists from fields 100007-100009.
	 */
	public static class LinkInfo {
	    long lId;
	    String sEmails;
	    String sNames;
	    String sPhones;
	}

	/**
	 * Builds and stores one contact. lID 0 means no local record is known yet. Returns the local
	 * id used, a negative value when the insert fails, or lID unchanged when App.DB is null.
	 */
	protected long updateContact(long lID, String sWirelessID, String sRemoteID, ArrayList<FieldInfo>fields) {
		ContentValues cvRecord = new ContentValues();
		int iField = 0;
		int iFieldCount = 0;
		// Both counters are 1-based: phones fill slots 1-10 and URLs fill slots 1-3.
		int iPhoneField = 1;
		int iURL = 1;
		FieldInfo field = null;

		String sFieldName = null;
		String sAllNames = null;
		String sAllPhoneValues = null;
		String sAllEmailValues = null;
		String sFullName = null;
		String sFileAs = null;
		String sCategories = null;
		String sCategoryCode = null;
		String sCategoryLabel = null;
		
		boolean bIncludeOtherPhones = false;
		
		// Each address array is indexed by slot: 0 work, 1 home, 2 other.
		String []sStreetAddress = new String[3];
		String []sStreetAddress2 = new String[3];
		String []sStreetAddress3 = new String[3];
		String []sFreeFormAddress = new String[3];
		String []sCity = new String[3];
		String []sState = new String[3];
		String []sZipCode = new String[3];
		String []sCountry = new String[3];
		
		// Values from 100021-100027 and types from 100028-100034 are paired by index 0-6.
		String []sOtherPhones = new String[7];
		String []sOtherPhoneTypes = new String[7];
		
		int iIM = 0;
		int iIMLabel = 0;
		int iPDMUid = 0;
		// Slot of the current user label, other phone or address; a field that doesn't set it keeps the previous one
		int iSlot = 0;
		
		iFieldCount = fields.size();
		for(iField = 0; iField < iFieldCount; iField++) {
			field = fields.get(iField);

			// The column name is looked up only for IDs inside the table. For other IDs it keeps
			// the previous field's name, and the branches those IDs reach do not read it.
			if(field.m_lFieldID >= 0 && field.m_lFieldID < 100000 && field.m_lFieldID < ClxContacts.CONTACT_FIELDS_ALL.length) {
				sFieldName = ClxContacts.CONTACT_FIELDS_ALL[(int)field.m_lFieldID];
			}
			
			// The type test comes first, so a number- or date-typed field is dropped even if its
			// ID matches a later branch.
			if(field.m_iFieldType == 7 || field.m_iFieldType == 6) {
				// Number and date fields are not synced
			} else if(field.m_lFieldID == 105) {
				// Non-empty dates go through Helper.ConvertDate and then
				// convertBirthdayAnniversary. Empty or null data passes null to the converter.
				cvRecord.put(sFieldName, ClxContacts.convertBirthdayAnniversary((field.m_sData != null && field.m_sData.length() > 0) ? Helper.ConvertDate(field.m_sData, 2, false) : null));
			} else if(field.m_lFieldID == 106) {
				cvRecord.put(sFieldName, ClxContacts.convertBirthdayAnniversary((field.m_sData != null && field.m_sData.length() > 0) ? Helper.ConvertDate(field.m_sData, 2, false) : null));
			} else if(field.m_lFieldID == 127) {
				sCategories = field.m_sData;
			} else if(field.m_lFieldID == 100004) {
				sCategoryLabel = field.m_sData;
			} else if(field.m_lFieldID == 100005) {
				sCategoryCode = field.m_sData;
			} else if(field.m_lFieldID == 2) {
				// "-" is treated as an empty placeholder here and in later checks.
				if(field.m_sData != null && field.m_sData.length() > 0 && !field.m_sData.equals("-")) {
					sFileAs = field.m_sData;
				}
			} else if(field.m_lFieldID >= 100010 && field.m_lFieldID <= 100018) {
				int iUserLabel;
				switch((int)field.m_lFieldID) {
				case 100010:
					iUserLabel = 0;
					break;
				case 100011:
					iUserLabel = 1;
					break;
				case 100012:
					iUserLabel = 2;
					break;
				case 100013:
					iUserLabel = 3;
					break;
				case 100014:
					iUserLabel = 4;
					break;
				case 100015:
					iUserLabel = 5;
					break;
				case 100016:
					iUserLabel = 6;
					break;
				case 100017:
					iUserLabel = 7;
					break;
				case 100018:
					iUserLabel = 8;
					break;
				default:
					iUserLabel = 0;
					break;
				}
				if(field.m_sData != null && field.m_sData.length() > 0 && !field.m_sData.equals("-")) {
					// Example: field 100013 with "Spouse" goes to slot 3 only if
					// isUserLabelDefault accepts what slot 3 holds now.
					if(isUserLabelDefault(m_sUserLabels[iUserLabel])) m_sUserLabels[iUserLabel] = field.m_sData;
				}
				// The slot is set even when the value is empty. An address part with an unknown
				// flag that follows inherits it.
				iSlot = iUserLabel;
			} else if(field.m_lFieldID == 86 || field.m_lFieldID == 87 || field.m_lFieldID == 88) {
				String sLabel = null;
				if(field.m_lFieldID == 86) iIM = 1;
				else if(field.m_lFieldID == 87) iIM = 2;
				else if(field.m_lFieldID == 88) iIM = 3;
				
				// An empty service falls back to home type and the MSN protocol.
				if(field.m_sData == null || field.m_sData.length() <= 0) {
					cvRecord.put(ClxContacts.getIMLabel(iIM), ContactsContract.CommonDataKinds.Im.TYPE_HOME);
					cvRecord.put(ClxContacts.getIMServiceProtocol(iIM), ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN);
				} else {
					// "IM" maps to the custom protocol with label "IMChat", "IMChat2" or "IMChat3"
					// by slot. Example: field 87 gives custom type and "IMChat2". An unmatched
					// name reuses the type and protocol from the previous IM field, or 0.
					if(field.m_sData.equalsIgnoreCase("IM")) {
						if(iIM == 1) iIMLabel = ContactsContract.CommonDataKinds.Im.TYPE_HOME;
						else if(iIM == 2) iIMLabel = ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM;
						else if(iIM == 3) iIMLabel = ContactsContract.CommonDataKinds.Im.TYPE_WORK;
						iPDMUid = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
						
						sLabel = "IMChat";
						if(iIM > 1) sLabel += Integer.toString(iIM);
					} else if(field.m_sData.equalsIgnoreCase("AIM")) {
						iIMLabel = ContactsContract.CommonDataKinds.Im.TYPE_HOME;
						iPDMUid = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
					} else if(field.m_sData.equalsIgnoreCase("MSN")) {
						iIMLabel = ContactsContract.CommonDataKinds.Im.TYPE_HOME;
						iPDMUid = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
					} else if(field.m_sData.equalsIgnoreCase("Yahoo")) {
						iIMLabel = ContactsContract.CommonDataKinds.Im.TYPE_HOME;
						iPDMUid = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
					} else if(field.m_sData.equalsIgnoreCase("AOL ICQ")) {
						iIMLabel = ContactsContract.CommonDataKinds.Im.TYPE_HOME;
						iPDMUid = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
					}
					
					cvRecord.put(ClxContacts.getIMLabel(iIM), iIMLabel);
					cvRecord.put(ClxContacts.getIMServiceProtocol(iIM), iPDMUid);
					if(sLabel != null) {
						cvRecord.put(ClxContacts.getIMCustomLabel(iIM), sLabel);
					}
				}
			} else if(field.m_lFieldID == 100007) {
				sAllNames = field.m_sData;
			} else if(field.m_lFieldID == 100008) {
				sAllPhoneValues = field.m_sData;
			} else if(field.m_lFieldID == 100009) {
				sAllEmailValues = field.m_sData;
			} else if(field.m_lFieldID == 100020) {
				// Only "1", in any case, enables the other-phone mapping.
				if(field.m_sData.equalsIgnoreCase("1")) {
					bIncludeOtherPhones = true;
				}
			} else if(field.m_lFieldID >= 100021 && field.m_lFieldID <= 100027) {
				switch((int)field.m_lFieldID) {
				case 100021:
					iSlot = 0;
					break;
				case 100022:
					iSlot = 1;
					break;
				case 100023:
					iSlot = 2;
					break;
				case 100024:
					iSlot = 3;
					break;
				case 100025:
					iSlot = 4;
					break;
				case 100026:
					iSlot = 5;
					break;
				case 100027:
					iSlot = 6;
					break;
				default:
					iSlot = 0;
					break;
				}
				
				sOtherPhones[iSlot] = field.m_sData;
			} else if(field.m_lFieldID >= 100028 && field.m_lFieldID <= 100034) {
				switch((int)field.m_lFieldID) {
				case 100028:
					iSlot = 0;
					break;
				case 100029:
					iSlot = 1;
					break;
				case 100030:
					iSlot = 2;
					break;
				case 100031:
					iSlot = 3;
					break;
				case 100032:
					iSlot = 4;
					break;
				case 100033:
					iSlot = 5;
					break;
				case 100034:
					iSlot = 6;
					break;
				default:
					iSlot = 0;
					break;
				}
				
				sOtherPhoneTypes[iSlot] = field.m_sData;
			} else if(field.m_iFieldType == 0) {
				// Name used in the log
				if(field.m_lFieldID == 102) { 
					sFullName = field.m_sData;
					// The full name becomes file-as only if no file-as has arrived yet. A later
					// field 2 still replaces it.
					if(sFileAs == null || sFileAs.length() == 0) sFileAs = field.m_sData;
				}
				
				// Every other text field is stored under its table column name.
				cvRecord.put(sFieldName, field.m_sData);
			} else if(field.m_iFieldType == 8) {
				// URLs beyond the third are dropped; the field's flag becomes the label.
				if(iURL <= 3) {
					cvRecord.put(ClxContacts.getURLURL(iURL), field.m_sData);
					cvRecord.put(ClxContacts.getURLLabel(iURL), field.m_iFlag);
					iURL++;
				}
			} else if(field.m_lFieldID == 100035) {
				// Not synced
			} else if(field.m_iFieldType == 1) {
				// An empty phone does not use up a slot; phones beyond the tenth are dropped.
				if(iPhoneField <= 10 && !field.m_sData.equalsIgnoreCase("")) {
					cvRecord.put(ClxContacts.getPhoneValue(iPhoneField), field.m_sData);
					cvRecord.put(ClxContacts.getPhoneLabel(iPhoneField), field.m_iFlag);
					
					iPhoneField++;
				}
			} else if(field.m_iFieldType == 2) {
				// The flag tells which address this part belongs to: 1 = home, 2 = work, 3 = other
				switch(field.m_iFlag) {
				case 1:
					iSlot = 1;
					break;
				case 2:
					iSlot = 0;
					break;
				case 3:
					iSlot = 2;
					break;
				}
				
				// An unknown flag keeps iSlot from an earlier field. Example: after field 100024
				// sets iSlot to 3, an address part with flag 0 is skipped here.
				if(iSlot < 0 || iSlot >= sCity.length) continue;
				
				switch((int)field.m_lFieldID) {
				case 53:
					sCity[iSlot] = field.m_sData;
					break;
				case 56:
					sCountry[iSlot] = field.m_sData;
					break;
				case 62:
					sFreeFormAddress[iSlot] = field.m_sData;
					break;
				case 68:
					sState[iSlot] = field.m_sData;
					break;
				case 71:
					// Flag2 picks the street line: 0 or 1 the first, 2 the second, 3 the third.
					if(field.m_iFlag2 <= 1) sStreetAddress[iSlot] = field.m_sData;
					else if(field.m_iFlag2 == 2) sStreetAddress2[iSlot] = field.m_sData;
					else if(field.m_iFlag2 == 3) sStreetAddress3[iSlot] = field.m_sData;
					break;
				case 74:
					sZipCode[iSlot] = field.m_sData;
					break;
				}
			}
		}

		// Without a usable file-as, the display text is built from first, middle and last name and
		// company, as far as those columns were set.
		String sDisplayText = sFileAs;
		if(sDisplayText == null || sDisplayText.length() == 0 || sDisplayText.equals("-")) {
			String sFN = cvRecord.containsKey("firstName") ? cvRecord.getAsString("firstName") : null;
			String sMN = cvRecord.containsKey("middleName") ? cvRecord.getAsString("middleName") : null;
			String sLN = cvRecord.containsKey("lastName") ? cvRecord.getAsString("lastName") : null;
			String sCN = cvRecord.containsKey("companyName") ? cvRecord.getAsString("companyName") : null;
			
			sDisplayText = ClxContacts.createFileAs(sFN, sMN, sLN, sCN);
		}

		cvRecord.put("displayText", sDisplayText);
		
		// Map the other phone numbers we have to the available slots in Android's standard fields
		int iPhoneLabel;
		if(bIncludeOtherPhones) {
			// The restart at slot 1 makes other phones replace the regular phone fields. Example:
			// 3 regular phones and 1 usable other phone leave slot 1 with the other phone, and the
			// clearing loop blanks slots 2 and 3.
			iPhoneField = 1;
			for(int iOtherPhone = 0; iOtherPhone < 7; iOtherPhone++) {
				// Skip empty entries
				if(sOtherPhones[iOtherPhone].equals("") || sOtherPhones[iOtherPhone].equals("-") || sOtherPhoneTypes[iOtherPhone].equals("E-Mail")) continue;
				
				// Unlisted types become TYPE_OTHER; "Fax" maps to work fax.
				if(sOtherPhoneTypes[iOtherPhone].equals("Work")) iPhoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
				else if(sOtherPhoneTypes[iOtherPhone].equals("Home")) iPhoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
				else if(sOtherPhoneTypes[iOtherPhone].equals("Fax")) iPhoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
				else if(sOtherPhoneTypes[iOtherPhone].equals("Main")) iPhoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
				else if(sOtherPhoneTypes[iOtherPhone].equals("Pager")) iPhoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
				else if(sOtherPhoneTypes[iOtherPhone].equals("Mobile")) iPhoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
				else iPhoneLabel = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
				
				cvRecord.put(ClxContacts.getPhoneValue(iPhoneField), sOtherPhones[iOtherPhone]);
				cvRecord.put(ClxContacts.getPhoneLabel(iPhoneField), iPhoneLabel);
				iPhoneField++;
			}
		}
		
		// Clear the remaining phone slots
		for(; iPhoneField <= 10; iPhoneField++) {
			// Each slot from the next free one through 10 gets an empty value and a custom label.
			cvRecord.put(ClxContacts.getPhoneValue(iPhoneField), "");
			cvRecord.put(ClxContacts.getPhoneLabel(iPhoneField), ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
		}
		
		// Non-empty addresses are packed into consecutive slots from 1. Example: only a home
		// address fills slot 1, labelled TYPE_HOME.
		int iAvailAddress = 1;
		int iAddressType = 0;
		for(int iAddress = 0; iAddress < 3; iAddress++) {
			// Skip empty entries
			if((sStreetAddress[iAddress] == null || sStreetAddress[iAddress].equals("-")) && (sFreeFormAddress[iAddress] == null || sFreeFormAddress[iAddress].equals("-")) && (sCity[iAddress] == null || sCity[iAddress].equals("-")) && 
					(sState[iAddress] == null || sState[iAddress].equals("-")) && (sZipCode[iAddress] == null || sZipCode[iAddress].equals("-")) && (sCountry[iAddress] == null || sCountry[iAddress].equals("-"))) continue;
			
			// A newline goes in only between non-empty parts. Example: "A", "", "C" gives "A\nC".
			String sStreetAddressComplete = sStreetAddress[iAddress] != null ? sStreetAddress[iAddress] : "";
			
			// Put address lines together
			if(sStreetAddress2[iAddress] != null) {
				if(sStreetAddressComplete == null) sStreetAddressComplete = "";
				if(sStreetAddressComplete != null && sStreetAddressComplete.length() > 0 && sStreetAddress2[iAddress] != null && sStreetAddress2[iAddress].length() > 0) sStreetAddressComplete += "\n";
				sStreetAddressComplete += sStreetAddress2[iAddress];
			}
			if(sStreetAddress3[iAddress] != null) {
				if(sStreetAddressComplete == null) sStreetAddressComplete = "";
				if(sStreetAddressComplete != null && sStreetAddressComplete.length() > 0 && sStreetAddress3[iAddress] != null && sStreetAddress3[iAddress].length() > 0) sStreetAddressComplete += "\n";
				sStreetAddressComplete += sStreetAddress3[iAddress];
			}
			
			switch(iAddress) {
			case 0:
				iAddressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
				break;
			case 1:
				iAddressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
				break;
			case 2:
				iAddressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
				break;
			}
			
			// See if we already have a free form address that we should use
			if(sFreeFormAddress[iAddress] == null || sFreeFormAddress[iAddress].length() == 0) {
				// A free-form address is composed only when the source did not supply one.
				sFreeFormAddress[iAddress] = ClxContacts.createFullAddress(sStreetAddressComplete, sCity[iAddress], sState[iAddress], sZipCode[iAddress], sCountry[iAddress]);
			}
						
			if(sFreeFormAddress[iAddress] != null) cvRecord.put(ClxContacts.getAddressFreeFormAddress(iAvailAddress), sFreeFormAddress[iAddress]);
			if(sStreetAddressComplete != null) cvRecord.put(ClxContacts.getAddressStreetAddress(iAvailAddress), sStreetAddressComplete);
			if(sCity[iAddress] != null) cvRecord.put(ClxContacts.getAddressCity(iAvailAddress), sCity[iAddress]);
			if(sState[iAddress] != null) cvRecord.put(ClxContacts.getAddressState(iAvailAddress), sState[iAddress]);
			if(sZipCode[iAddress] != null) cvRecord.put(ClxContacts.getAddressZipCode(iAvailAddress), sZipCode[iAddress]);
			if(sCountry[iAddress] != null) cvRecord.put(ClxContacts.getAddressCountry(iAvailAddress), sCountry[iAddress]);
			cvRecord.put(ClxContacts.getAddressLabel(iAvailAddress), iAddressType);
			
			iAvailAddress++;
		}
		
		if(sCategories != null && !sCategories.equals("-")) {
			// The first entry of the comma list becomes the primary category. The list is then
			// converted to semicolons for the normalized list and the category update.
			cvRecord.put("clxcategory", Categories.getFirstCategory(sCategories, ","));
			sCategories = sCategories.replace(",", ";");
			cvRecord.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
			
			if(sCategories != null && sCategories.length() > 0) {
				// The category label and code from fields 100004 and 100005 go along with the
				// list.
				addOrUpdateCategories(sCategories, sCategoryLabel, sCategoryCode, 1);
			}
		}
		
		// E-mail slots 1-3 always get the work, home and other labels.
		cvRecord.put("emailLabel1", ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		cvRecord.put("emailLabel2", ContactsContract.CommonDataKinds.Email.TYPE_HOME);
		cvRecord.put("emailLabel3", ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
		
		// Mark it as having a note if it has the notes field
		if(cvRecord.containsKey("notes") && cvRecord.getAsString("notes").length() > 0) {
			// Note flag: 1 for a non-empty "notes" column, otherwise 2.
			cvRecord.put("hasNote", 1);
		} else {
			cvRecord.put("hasNote", 2);
		}
		
		// New records are marked as having history
		if(lID == 0) cvRecord.put("hasHistory", 1);
		
		// Update search names
		if(cvRecord.containsKey("fullName")) cvRecord.put("searchName", ClxContacts.getSearchName(cvRecord.getAsString("fullName")));
		if(cvRecord.containsKey("companyName")) cvRecord.put("searchCompany", ClxContacts.getSearchCompany(cvRecord.getAsString("companyName")));

		// Set the rest of the stuff we know should be in the record
		cvRecord.put("clxdeleted", 0);
		if(sWirelessID != null) cvRecord.put("wirelessID", sWirelessID);
		cvRecord.put("modifiedHH", m_lSyncStart);
		cvRecord.put("modifiedForAndroid", System.currentTimeMillis());
		if(App.DB != null) {
			// Unsupported columns are removed before the record is used for matching or writing.
			ClSqlDatabase.removeUnsupported(cvRecord);
			if(lID == 0) {
				// Only new records are matched. The first candidate not yet written in this sync
				// is adopted; if the synced map is null, none is adopted.
				long lIDFoundA[] = App.DB.findDuplicateContacts(cvRecord);
				if(lIDFoundA != null && lIDFoundA.length > 0) {
					for(long lIDFound : lIDFoundA) {
						if(m_mapSyncedAutoidA != null && !m_mapSyncedAutoidA.containsKey(lIDFound)) {
							Log.d("PPPSync", "Found duplicate match (" + lIDFound + ")");
							lID = lIDFound;
							break;
						} else {
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lIDFound + ")");
						}
					}
				}
			}
			
			// Set the creation date. If we already have a record then don't do this
			if(lID == 0) {
				// The creation date is set only when no duplicate was adopted.
				cvRecord.put("createDate", System.currentTimeMillis());
			}
			
			// Is this an update to an existing record or a new one?
			if(lID != 0) {
				Log.d("PPPSync", "updateContact() updating " + sFullName);
				// A failed update is only logged; lID still counts as synced below.
				if(App.DB.updateContact(lID, cvRecord) < 0) {
					Log.d("PPPSync", "WARNING!! update FAILED!");
				}
			} else {
				Log.d("PPPSync", "updateContact() adding " + sFullName);
				lID = App.DB.insertContact(cvRecord);
				if(lID < 0) {
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				} else if(m_mapWirelessToAutoidA != null && sWirelessID != null) {
					// The wireless mapping is recorded only for successful inserts.
					m_mapWirelessToAutoidA.put(sWirelessID, lID);
				}
			}
			
			if(lID >= 0) {
				m_mapSyncedAutoidA.put(lID, true);
				
				// Link info is queued when any of the three lists is non-empty.
				if((sAllNames != null && sAllNames.length() > 0) || (sAllPhoneValues != null && sAllPhoneValues.length() > 0) || (sAllEmailValues != null && sAllEmailValues.length() > 0)) {
					LinkInfo li = new LinkInfo();
					li.lId = lID;
					li.sNames = sAllNames;
					li.sPhones = sAllPhoneValues;
					li.sEmails = sAllEmailValues;
					m_listLinkInfo.add(li);
				}
			}
		}
		
		return lID;
	}

}
