package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zaldanix.clusbsync.CL_Tables.ClxContacts;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays") // for use of HashMap<Integer, ...> which uses extra memory
public class ClSqlDatabase {
	private Context mContext 				= null;

	public static class DuplicateRecord {
		public int Type						= 0; // 1=Contact, 2=Event
		public ArrayList<Long> DuplicateIds = null;
	}

	/**
	 * Groups contacts that look like the same person, as Type 1 records. Each group holds at least
	 * two ids, and an id is placed in at most one group. Returns null when no group is found.
	 */
	protected ArrayList<DuplicateRecord> findDuplicateContacts(DejaLink.GenericProgressCallback gpcCallback) {
		ArrayList<DuplicateRecord> aryRV   						= new ArrayList<DuplicateRecord>();
		String[] saProjection									= { "_id", "firstName", "lastName", "companyName", "phoneValue1", "multiCategory", "notes", "emailValue1", "suffix", "middleName" };
		ArrayList<Long> aryDuplicateIds							= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord> hmapIdToDupRecord		= new HashMap<Long, DuplicateRecord>();
		long lContactId											= 0;
		String sFirstName										= null;
		String sLastName										= null;
		String sMiddleName										= null;
		String sCompanyName										= null;
		String sPhone											= null;
		String sEmail											= null;
		String sSuffix											= null;
		long[] idsMatching;

		Cursor csrAllContacts = getContacts(saProjection, null, null);
		if (csrAllContacts != null) {
			int iTotal = csrAllContacts.getCount();
			int iProcessed = 0;
			// moveToFirst() succeeding means iTotal is at least 1, so the percentage below never
			// divides by zero.
			if (csrAllContacts.moveToFirst() == true) {
				do {
					iProcessed++;
					
					// Report progress for every record, stop if the callback asks to
					if (gpcCallback != null) {
						String sPrompt = null;
						// Integer percentage, e.g. record 3 of 8 gives 300 / 8 = 37. If the
						// callback stops the scan, the groups found so far are still returned.
						if (gpcCallback.onProgress(sPrompt, iProcessed * 100 / iTotal, 0, 0) == false) break;
					}
					
					lContactId = csrAllContacts.getLong(0); // primary key id
					// Every id of a group is entered in the map when the group is built, so later
					// members of that group start no new search.
					if (hmapIdToDupRecord.containsKey(lContactId) == true) continue; // skip a record we are already showing as duplicate
					aryDuplicateIds.clear();

					sFirstName 		= csrAllContacts.getString(1);
					sLastName 		= csrAllContacts.getString(2);
					sCompanyName 	= csrAllContacts.getString(3);
					sPhone 			= csrAllContacts.getString(4);
					sEmail			= csrAllContacts.getString(7);
					sSuffix			= csrAllContacts.getString(8);
					sMiddleName		= csrAllContacts.getString(9);
					
					// Get all the records matching first Phone number, and first last/company name
					idsMatching = findDuplicateContacts(sFirstName, sMiddleName, sLastName, sCompanyName, sSuffix, sPhone, sEmail, csrAllContacts.getString(5), csrAllContacts.getString(6), 0, false);
					
					// Check again, using no Phone number, as some contacts may have DIFFERENT phone numbers, but 
					// really are the same contact, just data entry errors typically!
					if (idsMatching == null || idsMatching.length < 2) {
						// The retry without a phone number runs only when this contact has a
						// phone, a first name and a last name. A contact with no phone was already
						// searched without one.
						if (sPhone != null && sPhone.length() > 0 &&
							sLastName != null && sLastName.length() > 0 && sFirstName != null && sFirstName.length() > 0) {
							// If we are checking to see if First/Last name is the same, besides the phone number being different, then we ALSO want to make sure the First/Last names are NOT empty!
							idsMatching = findDuplicateContacts(sFirstName, sMiddleName, sLastName, sCompanyName, sSuffix, null, sEmail, csrAllContacts.getString(5), csrAllContacts.getString(6), 0, false);
						}
					}
					// A result of fewer than two ids does not count as a duplicate group.
					if (idsMatching != null && idsMatching.length >= 2) {
						for (long id : idsMatching) {
							aryDuplicateIds.add(id);
						}
					}
					
					if (aryDuplicateIds.size() > 0) {
						DuplicateRecord dupRecord = new DuplicateRecord();
						dupRecord.Type = 1;
						dupRecord.DuplicateIds = aryDuplicateIds;
						// The group keeps the list it was given, so a fresh list is needed here.
						// Clearing the old one would empty the stored group.
						aryDuplicateIds = new ArrayList<Long>();
						aryRV.add(dupRecord);
						// idsMatching is non-null here, because aryDuplicateIds is only filled
						// from it.
						for (long id : idsMatching) {
							hmapIdToDupRecord.put(id, dupRecord);
						}
					}
				} while (csrAllContacts.moveToNext() == true);
			}
		}

		// Callers get null, not an empty list, when nothing was found.
		if (aryRV.size() == 0) aryRV = null; 
		if (gpcCallback != null) gpcCallback.onComplete();

		return aryRV;
	}
	
	/**
	 * See findDuplicateContacts()
	 */
	protected void mergeDuplicateContacts(ArrayList<DuplicateRecord> ary, DejaLink.GenericProgressCallback gpcCallback) {
		int iAllProcessed 								= 0;
		int iProcessed									= 0;
		ArrayList<Long> aryDelete						= new ArrayList<Long>();
		ArrayList<Long> aryAndroidDelete				= new ArrayList<Long>();
		long lContactId									= 0;
		Cursor csrContactToKeep							= null;
		Cursor csrContactToDelete						= null;
		ContactsSyncInterface csiSyncInterface			= null;
		
		// Android contacts are updated only when the preference is 1, which is the default.
		if (App.getPrefLong("syncAndroidContactsToPC", 1) == 1) {
			csiSyncInterface = ContactsSync.newInstance(mContext, null);
		}
		
		beginTransaction();
		
		if (ary != null && ary.size() > 0) {
			int iTotal = ary.size();
			
			for (DuplicateRecord rec : ary) {
				if (gpcCallback != null) {
					String sPrompt = null;
					// Progress is reported before the counter is raised, so the first group
					// reports 0%.
					if (gpcCallback.onProgress(sPrompt, iAllProcessed * 100 / iTotal, 0, 0) == false) {
						break;
					}
				}
				iAllProcessed++;
				
				// Merge all contacts starting with first, and using first as the one to actually keep
				lContactId = rec.DuplicateIds.get(0);
				csrContactToKeep = getContact(lContactId);
				if (csrContactToKeep != null) {
					if (csrContactToKeep.moveToFirst() == true) {
						for (Long lId : rec.DuplicateIds) {
							// lId is a Long and lContactId a long, so this compares the values
							// after unboxing.
							if (lId == lContactId) continue; // skip the contact we are keeping
							
							csrContactToDelete = getContact(lId);
							if (csrContactToDelete != null) {
								if (csrContactToDelete.moveToFirst() == true) {
									// Only a contact whose merge updated the kept record is
									// deleted. If the merge fails, the duplicate stays.
									if (mergeContact(lContactId, csrContactToKeep, csrContactToDelete) > 0) // merge into the contact we keep
									{
										aryDelete.add(lId);
										
										if (csiSyncInterface != null) // merge contact in Android DB, Android records are deleted after all PC contacts are merged
										{
											// column 14 holds the Android id, 132 and 133 the Android account columns
											String sAndroidIdKeep = csrContactToKeep.getString(14);
											String sAndroidIdDelete = csrContactToDelete.getString(14);
											if (sAndroidIdKeep != null && sAndroidIdKeep.length() > 0 &&
												sAndroidIdDelete != null && sAndroidIdDelete.length() > 0) {
												String sAccountTypeKeep = csrContactToKeep.getString(132);
												String sAccountTypeDelete = csrContactToDelete.getString(132);
												String sAccountNameKeep = csrContactToKeep.getString(133);
												String sAccountNameDelete = csrContactToDelete.getString(133);
												// The Android records are merged only when all four
												// account values are non-null and one of two tests
												// passes. Either the account names match, or each
												// account name equals the app's account type or
												// "com.google", ignoring case.
												if (sAccountTypeKeep != null && sAccountNameKeep != null && sAccountTypeDelete != null && sAccountNameDelete != null &&
														((sAccountNameKeep.equals(sAccountNameDelete) && sAccountTypeKeep.equals(sAccountTypeKeep)) ||
																(sAccountNameKeep.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || sAccountNameKeep.equalsIgnoreCase("com.google")) &&
																(sAccountNameDelete.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || sAccountNameDelete.equalsIgnoreCase("com.google")))) {
													csiSyncInterface.syncRecordToAndroidDB(lContactId, Long.parseLong(sAndroidIdKeep));
													// The Android record is only collected here. It is
													// deleted after every PC contact has been merged.
													aryAndroidDelete.add(Long.parseLong(sAndroidIdDelete));
												}
											}
										}
									}
									
									// Counts every contact visited toward the batch size, whether
									// or not its merge succeeded.
									iProcessed++;
								}
								csrContactToDelete.close();
							}
						}
					}
					csrContactToKeep.close();
				}
				
				// Commit changes in batches of 100 to not use up all memory
				if (iProcessed >= 100) {
					iProcessed = 0;
					endTransaction();
					
					beginTransaction();
					System.gc();
				}
			}
		}

		// Deletion happens only after all merges are done. iProcessed carries over from the merge
		// loop, so the first delete batch may commit after fewer than 100 deletes.
		for (Long lId : aryDelete) {
			deleteContact(lId);
			iProcessed++;
			if (iProcessed >= 100) {
				iProcessed = 0;
				endTransaction();
				
				beginTransaction();
			}
		}
		// This list is only filled when csiSyncInterface is non-null.
		for (Long lId : aryAndroidDelete) {
			csiSyncInterface.deleteRecord(lId);
		}
		// Pushes the queued Android updates and deletes before the final commit.
		if (csiSyncInterface != null) csiSyncInterface.commitAndroidChanges();
		endTransaction();

		if (gpcCallback != null) gpcCallback.onComplete();
	}
	
	/**
	 * Used to merge contacts in Android DB that need to be merged, after contacts have already been merged in PC DB
	 */
	protected void mergeNativeContacts(long lContactIdKeep, long lContactIdDelete) {
		Cursor csrContactToKeep							= getContact(lContactIdKeep);
		Cursor csrContactToDelete						= getContact(lContactIdDelete);
		ContactsSyncInterface csiSyncInterface			= ContactsSync.newInstance(mContext, null);
		
		if (csrContactToKeep != null && csrContactToDelete != null) {
			if (csrContactToKeep.moveToFirst() == true && csrContactToDelete.moveToFirst() == true) {
				// column 14 holds the Android id, 132 and 133 the Android account columns
				String sAndroidIdKeep = csrContactToKeep.getString(14);
				String sAndroidIdDelete = csrContactToDelete.getString(14);
				if (sAndroidIdKeep != null && sAndroidIdKeep.length() > 0 &&
					sAndroidIdDelete != null && sAndroidIdDelete.length() > 0) {
					String sAccountTypeKeep = csrContactToKeep.getString(132);
					String sAccountTypeDelete = csrContactToDelete.getString(132);
					String sAccountNameKeep = csrContactToKeep.getString(133);
					String sAccountNameDelete = csrContactToDelete.getString(133);
					if (sAccountTypeKeep != null && sAccountNameKeep != null && sAccountTypeDelete != null && sAccountNameDelete != null &&
							((sAccountNameKeep.equals(sAccountNameDelete) && sAccountTypeKeep.equals(sAccountTypeKeep)) ||
									(sAccountNameKeep.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || sAccountNameKeep.equalsIgnoreCase("com.google")) &&
									(sAccountNameDelete.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || sAccountNameDelete.equalsIgnoreCase("com.google")))) {
						csiSyncInterface.syncRecordToAndroidDB(lContactIdKeep, Long.parseLong(sAndroidIdKeep));
						csiSyncInterface.deleteRecord(Long.parseLong(sAndroidIdDelete));
					}
				}
			}
			
			csrContactToKeep.close();
			csrContactToDelete.close();
		}
	}
	
	/**
	 * Merges contact in cursorToMerge into contact lContactIdToKeepTo (or inserts a new contact record if lContactIdToKeepTo == 0) 
	 * Returns the id of the inserted contact, lContactIdToKeepTo if it was updated, else 0
	 */
	protected long mergeContact(long lContactIdToKeepTo, Cursor cursorToKeep, Cursor cursorToMerge) {
		long lRV										= 0;
		ContentValues vals 								= new ContentValues();
		PhoneNumbers Phones								= new PhoneNumbers();
		PhoneNumbers PhonesToMerge						= new PhoneNumbers();
		
		// Build hashmaps we will use to identify fields that need special processing, this improves for loop performance
		HashMap<Integer, Boolean> hmapPhoneCols         = new HashMap<Integer, Boolean>();
		HashMap<Integer, Boolean> hmapEmailLabelCols    = new HashMap<Integer, Boolean>();
		HashMap<Integer, Boolean> hmapEmailValueCols    = new HashMap<Integer, Boolean>();
		HashMap<Integer, Boolean> hmapAddressCols       = new HashMap<Integer, Boolean>();
		HashMap<Integer, Boolean> hmapIMLabelCols       = new HashMap<Integer, Boolean>();
		HashMap<Integer, Boolean> hmapIMValueCols       = new HashMap<Integer, Boolean>();
		HashMap<Integer, Boolean> hmapURLLabelCols      = new HashMap<Integer, Boolean>();
		HashMap<Integer, Boolean> hmapURLValueCols      = new HashMap<Integer, Boolean>();

		ArrayList<String> aryEmails 		= new ArrayList<String>();
		ArrayList<String> arySecondaryEmails= new ArrayList<String>();
		ArrayList<String> aryIMs 			= new ArrayList<String>();
		ArrayList<String> arySecondaryIMs	= new ArrayList<String>();
		ArrayList<String> aryURLs 			= new ArrayList<String>();
		ArrayList<String> arySecondaryURLs	= new ArrayList<String>();
		int i, iNumRecords;
		int iCol 							= 0;
		String sValue						= null;
		String sValueToMerge				= null;
		boolean bFound						= false;
		
		for (i = 1; i <= 10; i++) {
			hmapPhoneCols.put(ClxContacts.getPhoneValueCol(i), true);
			hmapPhoneCols.put(ClxContacts.getPhoneLabelCol(i), true);
			hmapPhoneCols.put(ClxContacts.getPhoneCustomLabelCol(i), true);
		}
		for (i = 1; i <= 3; i++) {
			hmapEmailLabelCols.put(ClxContacts.getEmailCustomLabelCol(i), true);
			hmapEmailLabelCols.put(ClxContacts.getEmailLabelCol(i), true);
			// Email value columns also go into the label map so the email branch catches them.
			// Only the values are collected; the labels are rewritten after the loop.
			hmapEmailLabelCols.put(ClxContacts.getEmailValueCol(i), true);
			hmapEmailValueCols.put(ClxContacts.getEmailValueCol(i), true);
		}
		for (i = 1; i <= 3; i++) {
			hmapAddressCols.put(ClxContacts.getAddressCityCol(i), true);
			hmapAddressCols.put(ClxContacts.getAddressCountryCol(i), true);
			hmapAddressCols.put(ClxContacts.getAddressCustomLabelCol(i), true);
			hmapAddressCols.put(ClxContacts.getAddressFreeformAddressCol(i), true);
			hmapAddressCols.put(ClxContacts.getAddressLabelCol(i), true);
			hmapAddressCols.put(ClxContacts.getAddressStateCol(i), true);
			hmapAddressCols.put(ClxContacts.getAddressStreetAddressCol(i), true);
			hmapAddressCols.put(ClxContacts.getAddressZipCodeCol(i), true);
		}
		for (i = 1; i <= 3; i++) {
			hmapIMLabelCols.put(ClxContacts.getIMCustomLabelCol(i), true);
			hmapIMLabelCols.put(ClxContacts.getIMLabelCol(i), true);
			hmapIMLabelCols.put(ClxContacts.getIMServiceProtocolCol(i), true);
			hmapIMLabelCols.put(ClxContacts.getIMValueCol(i), true);
			hmapIMValueCols.put(ClxContacts.getIMValueCol(i), true);
		}
		for (i = 1; i <= 3; i++) {
			hmapURLLabelCols.put(ClxContacts.getURLLabelCol(i), true);
			hmapURLLabelCols.put(ClxContacts.getURLLabelValueCol(i), true);
			hmapURLLabelCols.put(ClxContacts.getURLURLCol(i), true);
			hmapURLValueCols.put(ClxContacts.getURLURLCol(i), true);
		}

		iNumRecords = ClxContacts.CONTACT_FIELDS_ALL.length;
		for (i = 0; i < iNumRecords; i++) {
			iCol = i;
			
			// skip the id and the columns that are never merged
			if (i == 0 || i == 51 || i == 131 || i == 17 || i == 18) continue;
			
			if (hmapPhoneCols.containsKey(i) == true) {
				// Phone numbers are merged after this loop
			}
			// Email values are collected here and merged after this loop
			else if (hmapEmailLabelCols.containsKey(i) == true) {
				if (hmapEmailValueCols.containsKey(i) == true) {
					sValue = cursorToKeep.getString(i);
					sValueToMerge = cursorToMerge.getString(i);
					if (sValue != null && sValue.trim().length() > 0) {
						aryEmails.add(sValue);
					}
					if (sValueToMerge != null && sValueToMerge.trim().length() > 0) {
						arySecondaryEmails.add(sValueToMerge);
					}
				}
			}
			// Address fields of the kept contact are copied when not blank, addresses to merge are added after this loop
			else if (hmapAddressCols.containsKey(i) == true) {
				// Only non-blank address fields of the kept contact are written. This decides
				// which slots count as taken further down.
				sValue = cursorToKeep.getString(i);
				if (sValue != null && sValue.trim().length() > 0) {
					vals.put(ClxContacts.CONTACT_FIELDS_ALL[iCol], sValue);
				}
			}
			// IM values are collected here and merged after this loop
			else if (hmapIMLabelCols.containsKey(i) == true) {
				if (hmapIMValueCols.containsKey(i) == true) {
					sValue = cursorToKeep.getString(i);
					sValueToMerge = cursorToMerge.getString(i);
					if (sValue != null && sValue.trim().length() > 0) {
						aryIMs.add(sValue);
					}
					if (sValueToMerge != null && sValueToMerge.trim().length() > 0) {
						arySecondaryIMs.add(sValueToMerge);
					}
				}
			}
			// URL values are collected here and merged after this loop
			else if (hmapURLLabelCols.containsKey(i) == true) {
				if (hmapURLValueCols.containsKey(i)==true) {
					sValue = cursorToKeep.getString(i);
					sValueToMerge = cursorToMerge.getString(i);
					if (sValue != null && sValue.trim().length() > 0) {
						aryURLs.add(sValue);
					}
					if (sValueToMerge != null && sValueToMerge.trim().length() > 0) {
						arySecondaryURLs.add(sValueToMerge);
					}
				}
			}
			// multi-value list columns are merged into one list
			else if (i == 127 || i == 134 || i == 135) {
				// These columns combine both contacts' entries into one ";"-separated list.
				vals.put(ClxContacts.CONTACT_FIELDS_ALL[iCol], CL_Tables.mergeList(cursorToKeep.getString(i), cursorToMerge.getString(i), ";"));
			}
			else { // general code, keep the value of the kept contact unless it is blank
				sValue = cursorToKeep.getString(i);
				sValueToMerge = cursorToMerge.getString(i);
				// If both values are blank, the merged contact's value is written, which may be
				// null.
				if (sValue == null || sValue.trim().length() == 0) {
					sValue = sValueToMerge;
				}
				
				vals.put(ClxContacts.CONTACT_FIELDS_ALL[iCol], sValue);
			}

		}
		
		Phones.loadFromCursor(cursorToKeep);
		PhonesToMerge.loadFromCursor(cursorToMerge);
		int iNumToMerge = PhonesToMerge.m_listPhoneNumbers.size();
		int iNumExisting = Phones.m_listPhoneNumbers.size();
		int iExisting = 0;
		for (int iToMerge = 0; iToMerge < iNumToMerge; iToMerge++) {
			int iLabel = PhonesToMerge.m_listPhoneNumbers.get(iToMerge).m_iLabel;
			String sPhoneNumber = PhonesToMerge.m_listPhoneNumbers.get(iToMerge).m_sValue;
			bFound = false;
			// iNumExisting is fixed before the loop, so numbers added from the merged contact are
			// not checked against each other.
			for (iExisting = 0; iExisting < iNumExisting; iExisting++) {
				// A number is dropped when an existing one has the same label or the same number,
				// ignoring case. For example, existing mobile 555-1 and incoming mobile 555-2:
				// 555-2 is dropped.
				if (iLabel == Phones.m_listPhoneNumbers.get(iExisting).m_iLabel ||
					(sPhoneNumber != null && sPhoneNumber.length() > 0 && sPhoneNumber.equalsIgnoreCase(Phones.m_listPhoneNumbers.get(iExisting).m_sValue))) {
					bFound = true; // controls if we add this to Phones or not (would be redundant if it already exists)
					break;
				}
			}
			if (bFound == false) {
				Phones.m_listPhoneNumbers.add(PhonesToMerge.m_listPhoneNumbers.get(iToMerge));
			}
		}

		Phones.saveToCursor(vals, false); // save the merged list of phone numbers into vals
		
		// Merge email addresses, skipping ones the kept contact already has
		iNumToMerge = arySecondaryEmails.size();
		iNumExisting = aryEmails.size();
		// Only the kept contact's original emails are checked, so repeats within the merged
		// contact's list are both added.
		for (int i1 = 0; i1 < iNumToMerge; i1++) {
			String sValue1 = arySecondaryEmails.get(i1);
			bFound = false;
			for (int i2 = 0; i2 < iNumExisting; i2++) {
				if (sValue1.equalsIgnoreCase(aryEmails.get(i2))) {
					bFound = true;
					break;
				}
			}
			if (bFound == false) {
				aryEmails.add(sValue1);
			}
		}
		// At most 3 emails are written, with the kept contact's first. For example, 2 kept plus 2
		// new gives 4, and the last new one is lost.
		int iMax = aryEmails.size();
		if (iMax > 3) iMax = 3;
		for (i = 0; i < iMax; i++) {
			vals.put(ClxContacts.getEmailValue(i + 1), aryEmails.get(i));
		}
		// The labels are fixed per slot, whichever contact the address came from.
		vals.put("emailLabel1", 2);
		vals.put("emailLabel2", 1);
		vals.put("emailLabel3", 3);

		// i ends at the first address slot with none of the five main fields set, or at 4 if all
		// three are set.
		for (i = 1; i <= 3; i++) { // scan for first open 'i'
			if (vals.containsKey(ClxContacts.getAddressCity(i)) == true ||
				vals.containsKey(ClxContacts.getAddressCountry(i)) == true ||
				vals.containsKey(ClxContacts.getAddressState(i)) == true ||
				vals.containsKey(ClxContacts.getAddressStreetAddress(i)) == true ||
				vals.containsKey(ClxContacts.getAddressZipCode(i)) == true) {
				continue;
			} else { // else may be &Address#, but it must be empty if its not handled above, therefore we can write over it
				break;
			}
		}
		
		// Copy the addresses of cursorToMerge into the free address slots starting at 'i'
		for (int iAndroidAddressNum = 1; i < 3 && iAndroidAddressNum < 3; iAndroidAddressNum++) {
			String sCity = cursorToMerge.getString(ClxContacts.getAddressCityCol(iAndroidAddressNum));
			String sState = cursorToMerge.getString(ClxContacts.getAddressStateCol(iAndroidAddressNum));
			String sZipCode = cursorToMerge.getString(ClxContacts.getAddressZipCodeCol(iAndroidAddressNum));
			String sCountry = cursorToMerge.getString(ClxContacts.getAddressCountryCol(iAndroidAddressNum));
			String sStreetAddress = cursorToMerge.getString(ClxContacts.getAddressStreetAddressCol(iAndroidAddressNum));
			if (sCity != null) sCity = sCity.trim();
			if (sState != null) sState = sState.trim();
			if (sZipCode != null) sZipCode = sZipCode.trim();
			if (sCountry != null) sCountry = sCountry.trim();
			if (sStreetAddress != null) sStreetAddress = sStreetAddress.trim();
			// The stored fields are the trimmed ones. An address whose five main fields are all
			// blank is skipped.
			if ((sCity != null && sCity.length() > 0) ||
				(sState != null && sState.length() > 0) ||
				(sZipCode != null && sZipCode.length() > 0) ||
				(sCountry != null && sCountry.length() > 0) ||
				(sStreetAddress != null && sStreetAddress.length() > 0)) {
				// only store an address if the contact that DOES have the address has at least one field with content
				
				vals.put(ClxContacts.getAddressCity(i), sCity);
				vals.put(ClxContacts.getAddressState(i), sState);
				vals.put(ClxContacts.getAddressZipCode(i), sZipCode);
				vals.put(ClxContacts.getAddressCountry(i), sCountry);
				vals.put(ClxContacts.getAddressStreetAddress(i), sStreetAddress);
				vals.put(ClxContacts.getAddressFreeFormAddress(i), cursorToMerge.getString(ClxContacts.getAddressFreeformAddressCol(iAndroidAddressNum)));
				vals.put(ClxContacts.getAddressLabel(i), cursorToMerge.getString(ClxContacts.getAddressLabelCol(iAndroidAddressNum)));
				vals.put(ClxContacts.getAddressCustomLabel(i), cursorToMerge.getString(ClxContacts.getAddressCustomLabelCol(iAndroidAddressNum)));
				
				i++;
			}
		}

		iNumToMerge = arySecondaryIMs.size();
		iNumExisting = aryIMs.size();
		for (int i1 = 0; i1 < iNumToMerge; i1++) {
			String sValue1 = arySecondaryIMs.get(i1);
			bFound = false;
			for (int i2 = 0; i2 < iNumExisting; i2++) {
				if (sValue1.equalsIgnoreCase(aryIMs.get(i2))) {
					bFound = true;
					break;
				}
			}
			if (bFound == false) {
				aryIMs.add(sValue1);
			}
		}
		iMax = aryIMs.size();
		if (iMax > 3) iMax = 3;
		for (i = 0; i < iMax; i++) {
			vals.put(ClxContacts.getIMValue(i + 1), aryIMs.get(i));
		}
		vals.put("imLabel1", 1);
		vals.put("imLabel2", 0);
		vals.put("imLabel3", 2);
		
		iNumToMerge = arySecondaryURLs.size();
		iNumExisting = aryURLs.size();
		for (int i1 = 0; i1 < iNumToMerge; i1++) {
			String sValue1 = arySecondaryURLs.get(i1);
			bFound = false;
			for (int i2 = 0; i2 < iNumExisting; i2++) {
				if (sValue1.equalsIgnoreCase(aryURLs.get(i2))) {
					bFound = true;
					break;
				}
			}
			if (bFound == false) {
				aryURLs.add(sValue1);
			}
		}
		iMax = aryURLs.size();
		if (iMax > 3) iMax = 3;
		for (i = 0; i < iMax; i++) {
			vals.put(ClxContacts.getURLURL(i + 1), aryURLs.get(i));
		}
		vals.put("urlLabel1", 5);
		vals.put("urlLabel2", 4);
		vals.put("urlLabel3", 7);
		// Both timestamps mark the record as changed for later syncs.
		vals.put("modifiedHH", System.currentTimeMillis());
		vals.put("modifiedForAndroid", System.currentTimeMillis());
		
		// An id of 0 means the merged values become a new contact.
		if (lContactIdToKeepTo == 0) {
			lRV = insertContact(vals);
		} else {
			if (updateContact(lContactIdToKeepTo, vals) > 0) {
				lRV = lContactIdToKeepTo;
			}
		}
		
		return lRV;
	}
	
	/**
	 * Groups events with matching fields, as Type 2 records, following the same rules as
	 * findDuplicateContacts. An exception ends the scan and is logged; the groups found so far are
	 * still returned, or null if there are none.
	 */
	protected ArrayList<DuplicateRecord> findDuplicateEvents(DejaLink.GenericProgressCallback gpcCallback) {
		ArrayList<DuplicateRecord> aryRV   						= new ArrayList<DuplicateRecord>();
		String[] saProjection									= { "_id", "subject", "startTimestampUTC", "endTimestampUTC", "allDay", "rrule", "note", "multiContactIds" };
		ArrayList<Long> aryDuplicateIds							= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord> hmapIdToDupRecord		= new HashMap<Long, DuplicateRecord>();
		long[] idsMatching;
		
		try {
			Cursor csrAllRecords = getEvents(saProjection, null, null, null, null);
			if (csrAllRecords != null) {
				int iTotal = csrAllRecords.getCount();
				int iProcessed = 0;
				if (csrAllRecords.moveToFirst() == true) {
					do {
						iProcessed++;
						
						// Report progress for every record, stop if the callback asks to
						if (gpcCallback != null) {
							String sPrompt = null;
							if (gpcCallback.onProgress(sPrompt, iProcessed * 100 / iTotal, 0, 0) == false) break;
						}
						
						long iApptId = csrAllRecords.getLong(0);
						if (hmapIdToDupRecord.containsKey(iApptId) == true) continue; // skip a record we are already showing as duplicate
						aryDuplicateIds.clear();
						
						idsMatching = findDuplicateEvents(csrAllRecords.getString(1),  // subject
								csrAllRecords.getLong(2),    // startTimestampUTC
								csrAllRecords.getLong(3),    // endTimestampUTC
								csrAllRecords.getInt(4) == 1, // allDay
								csrAllRecords.getString(5),  // rrule
								csrAllRecords.getString(6),  // note
								csrAllRecords.getString(7),  // multiContactIds
								false);
						if (idsMatching != null && idsMatching.length >= 2) {
							for (long id : idsMatching) {
								aryDuplicateIds.add(id);
							}
						}
						
						if (aryDuplicateIds.size() > 0) {
							DuplicateRecord dupRecord = new DuplicateRecord();
							dupRecord.Type = 2;
							dupRecord.DuplicateIds = aryDuplicateIds;
							aryDuplicateIds = new ArrayList<Long>();
							aryRV.add(dupRecord);
							for (long id : idsMatching) {
								hmapIdToDupRecord.put(id, dupRecord);
							}
						}
					} while (csrAllRecords.moveToNext() == true);
				}
			}
		} catch (Exception Err) {
			Log.e("ClSqlDatabase", "findDuplicateEvents()", Err);
		}

		if (aryRV.size() == 0) aryRV = null; 
		if (gpcCallback != null) gpcCallback.onComplete();

		return aryRV;
	}
}
