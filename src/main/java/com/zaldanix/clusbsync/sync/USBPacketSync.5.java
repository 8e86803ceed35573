package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one JSON object per local record for the USB packet sync. Each record gets a wireless id,
 * creating and saving one if the row lacks it.
 */
public class USBPacketSync {
	/* Maps from sync field names to cursor column indexes */
	private static Hashtable<String, Short> m_sMapA = null;
	private static Hashtable<String, Short> m_sMapT = null;
	private static Hashtable<String, Short> m_sMapD = null;
	private static Hashtable<String, Short> m_sMapM = null;
	private static Hashtable<String, Short> m_sMapH = null;
	private static Hashtable<String, Short> m_sMapY = null;

	/* Wireless ids created while building records, per record type */
	private Hashtable<String, Boolean> m_mapAddsA = null;
	private Hashtable<String, Boolean> m_mapAddsD = null;
	private Hashtable<String, Boolean> m_mapAddsT = null;
	private Hashtable<String, Boolean> m_mapAddsM = null;
	private Hashtable<String, Boolean> m_mapAddsH = null;
	private Hashtable<String, Boolean> m_mapAddsY = null;
	
	/**
	 * Counter for contact picture files in this sync. It is bumped to 1 before first use, so
	 * picture names start at index 1.
	 */
	private int m_iPictureFileIndexA = 0;


	/**
	 * The JSON holds "Id" (the wireless id), "AltID" (the row id), "Modified" and each field in
	 * m_sMapA. Address and email slots are appended after that. A JSONException inside the field
	 * loop drops the remaining mapped fields, but the addresses, emails and id save still run.
	 */
	private JSONObject getContact(Cursor cursor) {
		JSONObject data = new JSONObject();
		String wirelessId = cursor.getString(129);
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}

		try {
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(17)));

			/* Copy each mapped column, with special handling for some */
			String key;
			int mapColumn;
			String value; // temp helper
			for(Map.Entry<String, Short> item : m_sMapA.entrySet()) {
				key = item.getKey();
				mapColumn = item.getValue();
				// Both columns hold 8-digit dates. For example, "12345678" becomes "1234-56-78". A
				// null value, or any length other than 8, is sent as "".
				if(mapColumn == 105 || mapColumn == 106) {
					/* yyyyMMdd to yyyy-MM-dd */
					value = cursor.getString(mapColumn);
					if(value == null || value.length() != 8)
						value = "";
					else
						value = value.subSequence(0,4) + "-" + value.subSequence(4,6) + "-" + value.subSequence(6,8);
					data.put(key, value);

				} else if(mapColumn == 127) {
					value = cursor.getString(mapColumn);
					// The colour list is taken from the raw value, before the separators are
					// stripped below.
					data.put("CategoryColors", getCategoryColorList(value));
					
					/* Strip a leading and trailing ; */
					if(value.startsWith(";"))
						value = value.substring(1);
					if(value.endsWith(";"))
						value = value.substring(0, value.length() - 1);
					
					// Categories are sent tab-separated
					data.put(key, value.replace(';', '\t'));
					
				} else if(mapColumn == 135) {
					// The three lists are joined in parallel, so the n-th name, phone and email
					// belong to the same linked contact. The keys are left out when nothing is
					// linked.
					Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(135), cursor.getString(134));
					if(contacts != null && contacts.length > 0) {
						/* Multiple fields separated by tabs (\t) */
						String contact = "";
						String phone = "";
						String email = "";
						for(int index = 0; index < contacts.length; index++) {
							if(index > 0) {
								contact += "\t";
								phone += "\t";
								email += "\t";
							}
							contact += contacts[index].sName;
							phone += contacts[index].sPhone;
							email += contacts[index].sEmail;
						}
						
						data.put("LinkedContacts", contact);
						data.put("LinkedPhones", phone);
						data.put("LinkedEmails", email);
					}
					
				} else if(mapColumn == 103) {
					// Column 126 is used only when column 103 is null or empty.
					String picture = cursor.getString(mapColumn);
					if(picture == null || picture.length() == 0) {
						/* Fall back to the other picture column */
						picture = cursor.getString(126);
					}
					if(picture != null && picture.length() > 0) {
						picture = App.getStorageLocationPictures(getContext(), picture);
						// A picture path whose file does not exist is sent as "", the same as
						// having no picture.
						if(new File(picture).exists()) {
							/* Copy the picture to the sync picture file */
							if(m_iPictureFileIndexA <= 0)
								m_iPictureFileIndexA = 1;
							// The name sent in the JSON (last flag false) differs from the copy
							// destination (flag true). Both are built from the same index, so they
							// refer to the same picture.
							String fileName = getPictureFileName(getSyncStart(), false, m_iPictureFileIndexA, 65, false);
							if(Utility.copyFile(picture, getPictureFileName(getSyncStart(), false, m_iPictureFileIndexA, 65, true), true) == false)
								Log.d("USBPacketSync", "getContact() Failed to copy picture file");
							
							// The index advances even when the copy fails, so each contact with a
							// picture keeps a distinct file name.
							m_iPictureFileIndexA++; // Use this for a file index
							data.put(key, fileName);
						} else
							data.put(key, "");
					} else
						data.put(key, "");
					
				} else {
					value = cursor.getString(mapColumn);
					data.put(key, value);
				}
			} /* for */
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/* Address fields */
		for(int index = 1; index <= 3; index++) {
			try {
				int label = cursor.getInt(ClxContacts.Fields.getAddressLabelCol(index));
				switch(label) {
					case 1:
						label = 2; break;
						
					case 2:
						label = 1; break;
						
					case 3:
						label = 3; break;
						
					default:
						label = 0;
						Log.d("USBPacketSync", "Unsupported label: " + cursor.getInt(ClxContacts.Fields.getAddressLabelCol(index)));
				} /* switch */
				
				String address = cursor.getString(ClxContacts.Fields.getAddressStreetAddressCol(index));
				String city = cursor.getString(ClxContacts.Fields.getAddressCityCol(index));
				String state = cursor.getString(ClxContacts.Fields.getAddressStateCol(index));
				String postCode = cursor.getString(ClxContacts.Fields.getAddressZipCodeCol(index));
				String country = cursor.getString(ClxContacts.Fields.getAddressCountryCol(index));
				
				boolean hasData = true;
				// A slot is sent only if at least one of its five parts is non-empty. Two slots
				// with the same mapped label write the same keys, so the later slot wins.
				if(Utility.isNullOrEmpty(address) && Utility.isNullOrEmpty(city) && Utility.isNullOrEmpty(state) && Utility.isNullOrEmpty(postCode) && Utility.isNullOrEmpty(country))
					hasData = false;
				
				if(label > 0 && hasData == true) {
					/* Multiple fields with the mapped label number attached */
					data.put("Address" + label, address);
					data.put("City" + label, city);
					data.put("State" + label, state);
					data.put("Zip" + label, postCode);
					data.put("Country" + label, country);
				}
			} catch (JSONException e) {
				// Stops at the first failure, so any later address slots are not sent.
				e.printStackTrace();
				break;
			}
		} /* for(int index = 1; index <= 3; index++) */
		
		// Email slots use the same label mapping as addresses. For example, a slot labelled 2 is
		// sent as "Email1".
		for(int index = 1; index <= 3; index++) {
			try {
				int label = cursor.getInt(ClxContacts.Fields.getEmailLabelCol(index));
				switch(label) {
					case 1:
						label = 2; break;
						
					case 2:
						label = 1; break;
						
					case 3:
						label = 3; break;
						
					default:
						label = 0;
						Log.d("USBPacketSync", "Unsupported label: " + cursor.getInt(ClxContacts.Fields.getEmailLabelCol(index)));
				} /* switch */
				
				String value = cursor.getString(ClxContacts.Fields.getEmailValueCol(index));
				
				boolean hasData = true;
				if(Utility.isNullOrEmpty(value))
					hasData = false;

				if(label > 0 && hasData == true) {
					data.put("Email" + label, value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		} /* for(int index = 1; index <= 3; index++) */

		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			App.DB.updateContact(cursor.getLong(0), values);
			addToIdMap(65, cursor.getLong(0), wirelessId);
			m_mapAddsA.put(wirelessId, true);
		}

		Log.d("USBPacketSync", "getContact() returning " + cursor.getString(102) + " [" + cursor.getString(77) + "]");
		return data;
	}

	/**
	 * Event fields follow m_sMapD. Start and end times come from columns 3 and 4, with all-day
	 * handling.
	 */
	private JSONObject getEvent(Cursor cursor) {
		JSONObject data = new JSONObject();
		
		Calendar calendar = Calendar.getInstance();
		String wirelessId = cursor.getString(30);
		boolean allDayEvent = cursor.getInt(5) == 1;
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}
		
		try {
			/* Copy each mapped column, with special handling for some */
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(8)));
			
			String key;
			int mapColumn;
			for(Map.Entry<String, Short> item : m_sMapD.entrySet()) {
				key = item.getKey();
				mapColumn = item.getValue();
				// Columns 20 and 29 take their time from column 3 or 4 respectively. For an
				// all-day event only the hour is cleared; minutes and seconds are kept as stored.
				if(mapColumn == 20 || mapColumn == 29) {
					calendar.setTimeInMillis(cursor.getLong(mapColumn == 20 ? 3 : 4));
					if(allDayEvent)
						calendar.set(Calendar.HOUR_OF_DAY, 0);
					data.put(key, DateToString(calendar.getTimeInMillis(), true));

				} else if(mapColumn == 3 || mapColumn == 4 || mapColumn == 31) {
					data.put(key, DateToString(cursor.getLong(mapColumn)));
					
				} else if(mapColumn == 35) {
					String categoryList = cursor.getString(mapColumn);
					// Only the first two tab-separated parts are sent. For example, "a\tb\tc"
					// becomes "a\tb". With fewer than two parts the key is left out.
					String[] categoryColorList = categoryList.split("\t");
					if(categoryColorList.length >= 2)
						data.put(key, categoryColorList[0] + "\t" + categoryColorList[1]);
					
				} else if(mapColumn == 28) {
					// The stored row id is sent as the wireless id of the referenced event. If
					// that id is empty, or the row is not found, the key is left out.
					long remoteId = cursor.getLong(mapColumn);
					if(remoteId > 0) {
						Cursor c = App.DB.getEvent(remoteId);
						if(c != null) {
							boolean rv = c.moveToFirst();
							if(rv) {
								String remoteIdWirelessId = c.getString(30);
								if(remoteIdWirelessId != null && remoteIdWirelessId.length() > 0) {
									data.put(key, remoteIdWirelessId);
								} else {
									Log.d("USBPacketSync", "ERROR: Unable to get wirelessId for autoId " + remoteId);
								}
							}
							// The lookup cursor is closed whether or not the row was found.
							c.close();
						}
					}
				} else if(mapColumn == 21) {
					String value = cursor.getString(mapColumn);
					data.put("CategoryColors", getCategoryColorList(value));
					
					/* Strip a leading and trailing ; */
					if(value.startsWith(";"))
						value = value.substring(1);
					if(value.endsWith(";"))
						value = value.substring(0, value.length() - 1);
					
					// Categories are sent tab-separated
					data.put(key, value.replace(';', '\t'));
				
				} else if(mapColumn == 23) {
                    Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(23), cursor.getString(22));
                    if(contacts != null && contacts.length > 0) {
                        /* Multiple fields separated by tabs (\t) */
                        String contact = "";
                        String phone = "";
                        String email = "";
                        for(int index = 0; index < contacts.length; index++) {
                            if(index > 0) {
                                contact += "\t";
                                phone += "\t";
                                email += "\t";
                            }
                            contact += contacts[index].sName;
                            phone += contacts[index].sPhone;
                            email += contacts[index].sEmail;
                        }
                        data.put("Contacts", contact);
                        data.put("Phones", phone);
                        data.put("Emails", email);
                    }
				
				} else if(mapColumn == 11) {
					String rrule = cursor.getString(mapColumn);
					// An end date of -1 means the rule has no end, and it is sent as an empty
					// "RecurrenceEnd". The raw rule is sent unchanged under the mapped key.
					RecurringHelper helper = new RecurringHelper(rrule, 0L);
					if(helper.m_lRecurrenceEndDate == -1)
						data.put("RecurrenceEnd", "");
					else
						data.put("RecurrenceEnd", DateToString(helper.m_lRecurrenceEndDate));
					data.put(key, rrule);
					
				} else
					data.put(key, cursor.getString(mapColumn));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			App.DB.updateEvent(cursor.getLong(0), values);
			addToIdMap(68, cursor.getLong(0), wirelessId);
			m_mapAddsD.put(wirelessId, true);
		}
		
		Log.d("USBPacketSync", "getEvent() returning " + cursor.getString(1));
		return data;
	}

	/**
	 * Task fields follow m_sMapT, with the same id handling as contacts.
	 */
	private JSONObject getTask(Cursor cursor) {
		JSONObject data = new JSONObject();

		String wirelessId = cursor.getString(17);
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}
		
		try {
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(18)));

			/* Copy each mapped column, with special handling for some */
			String key;
			int mapColumn;
			for(Map.Entry<String, Short> item : m_sMapT.entrySet()) {
				key = item.getKey();
				mapColumn = item.getValue();
				
				if(mapColumn == 3) {
					data.put(key, cursor.getInt(mapColumn));
					// The priority is sent together with the largest priority value from Tasks, so
					// the receiver gets the range alongside each value.
					data.put("MaxPriority", Tasks.getMaxPriority());
					
				} else if(mapColumn == 4 || mapColumn == 13) {
					data.put(key, DateToString(cursor.getLong(mapColumn)));
					
				} else if(mapColumn == 8) {
					// Column 8 is formatted with the second DateToString flag, unlike the dates in
					// columns 4 and 13.
					data.put(key, DateToString(cursor.getLong(mapColumn), true));
					
				} else if(mapColumn == 9) {
					String value = cursor.getString(mapColumn);
					data.put("CategoryColors", getCategoryColorList(value));
					
					/* Strip a leading and trailing ; */
					if(value.startsWith(";"))
						value = value.substring(1);
					if(value.endsWith(";"))
						value = value.substring(0, value.length() - 1);
					
					// Categories are sent tab-separated
					data.put(key, value.replace(';', '\t'));
				
				} else if(mapColumn == 16) {
					Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(16), cursor.getString(15));
					if(contacts != null && contacts.length > 0) {
						/* Multiple fields separated by tabs (\t) */
						String contact = "";
						String phone = "";
						String email = "";
						for(int index = 0; index < contacts.length; index++) {
							if(index > 0) {
								contact += "\t";
								phone += "\t";
								email += "\t";
							}
							contact += contacts[index].sName;
							phone += contacts[index].sPhone;
							email += contacts[index].sEmail;
						}
						data.put("Contacts", contact);
						data.put("Phones", phone);
						data.put("Emails", email);
					}
					
				} else if(mapColumn == 21) {
					// Recurrence end is sent as its own field
					String rrule = cursor.getString(mapColumn);
					RecurringHelper helper = new RecurringHelper(rrule, 0L);
					if(helper.m_lRecurrenceEndDate == -1)
						data.put("RecurrenceEnd", "");
					else
						data.put("RecurrenceEnd", DateToString(helper.m_lRecurrenceEndDate));
					data.put(key, rrule);
					
				} else
					data.put(key, cursor.getString(mapColumn));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			App.DB.updateTask(cursor.getLong(0), values);
			addToIdMap(84, cursor.getLong(0), wirelessId);
			m_mapAddsT.put(wirelessId, true);
		}
		
		Log.d("USBPacketSync", "getTask() returning " + cursor.getString(1));
		return data;
	}

	/**
	 * Memo fields follow m_sMapM. Only categories and linked contacts need special handling.
	 */
	private JSONObject getMemo(Cursor cursor) {
		JSONObject data = new JSONObject();

		String wirelessId = cursor.getString(6);
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}

		try {
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(7)));

			/* Copy each mapped column, with special handling for some */
			String key;
			int mapColumn;
			for(Map.Entry<String, Short> item : m_sMapM.entrySet()) {
				key = item.getKey();
				mapColumn = item.getValue();
				
				if(mapColumn == 4) {
					String value = cursor.getString(mapColumn);
					data.put("CategoryColors", getCategoryColorList(value));
					
					/* Strip a leading and trailing ; */
					if(value.startsWith(";"))
						value = value.substring(1);
					if(value.endsWith(";"))
						value = value.substring(0, value.length() - 1);
					
					// Categories are sent tab-separated
					data.put(key, value.replace(';', '\t'));
					
				} else if(mapColumn == 11) {
					Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(11), cursor.getString(10));
					if(contacts != null && contacts.length > 0) {
						/* Multiple fields separated by tabs (\t) */
						String contact = "";
						String phone = "";
						String email = "";
						for(int index = 0; index < contacts.length; index++) {
							if(index > 0) {
								contact += "\t";
								phone += "\t";
								email += "\t";
							}
							contact += contacts[index].sName;
							phone += contacts[index].sPhone;
							email += contacts[index].sEmail;
						}
						data.put("Contacts", contact);
						data.put("Phones", phone);
						data.put("Emails", email);
					}

				} else
					data.put(key, cursor.getString(mapColumn));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			App.DB.updateMemo(cursor.getLong(0), values);
			addToIdMap(77, cursor.getLong(0), wirelessId);
			m_mapAddsM.put(wirelessId, true);
		}

		Log.d("USBPacketSync", "getMemo() returning " + cursor.getString(1));
		return data;
	}


	/**
	 * History fields follow m_sMapH. The wireless id is in column 1, and the generated id is saved
	 * through History rather than App.DB.
	 */
	private JSONObject getHistory(Cursor cursor) {
		JSONObject data = new JSONObject();
		
		String wirelessId = cursor.getString(1);
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}

		try {
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(5)));
			
			/* Copy each mapped column, with special handling for some */
			String key;
			int mapColumn;
			for(Map.Entry<String, Short> item : m_sMapH.entrySet()) {
				key = item.getKey();
				mapColumn = item.getValue();
				
				if(mapColumn == 3) {
					String value = cursor.getString(mapColumn);
					data.put("CategoryColors", getCategoryColorList(value));
					
					/* Strip a leading and trailing ; */
					if(value.startsWith(";"))
						value = value.substring(1);
					if(value.endsWith(";"))
						value = value.substring(0, value.length() - 1);
					
					// Categories are sent tab-separated
					data.put(key, value.replace(';', '\t'));
					
				} else if(mapColumn == 6) {
					data.put(key, DateToString(cursor.getLong(mapColumn), true));
					
				} else if(mapColumn == 13) {
					Record.Contact[] contacts = Record.getLinkingInfo(cursor.getString(13), cursor.getString(12));
					if(contacts != null && contacts.length > 0) {
						/* Multiple fields separated by tabs (\t) */
						String contact = "";
						String phone = "";
						String email = "";
						for(int index = 0; index < contacts.length; index++) {
							if(index > 0) {
								contact += "\t";
								phone += "\t";
								email += "\t";
							}
							contact += contacts[index].sName;
							phone += contacts[index].sPhone;
							email += contacts[index].sEmail;
						}
						data.put("Contacts", contact);
						data.put("Phones", phone);
						data.put("Emails", email);
					}
				} else
					data.put(key, cursor.getString(mapColumn));
			} /* for */
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			History.update(cursor.getLong(0), values);
			addToIdMap(72, cursor.getLong(0), wirelessId);
			m_mapAddsH.put(wirelessId, true);
		}

		Log.d("USBPacketSync", "getHistory() returning " + cursor.getString(9));
		return data;
	}
	
	/**
	 * Every category field is sent as its string value, with no per-column conversion.
	 */
	private JSONObject getCategory(Cursor cursor) {
		JSONObject data = new JSONObject();
		
		String wirelessId = cursor.getString(18);
		boolean newWirelessId = false;
		if(wirelessId == null || wirelessId.length() == 0) {
			wirelessId = UUID.randomUUID().toString();
			newWirelessId = true;
		}

		try {
			data.put("Id", wirelessId);
			data.put("AltID", cursor.getLong(0));
			data.put("Modified", DateToString(cursor.getLong(8)));
			
			/* Copy each mapped column as a string */
			int colId;
			for(Map.Entry<String, Short> item : m_sMapY.entrySet()) {
				colId = item.getValue();
				data.put(item.getKey(), cursor.getString(colId));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/* Add the wirelessId if we created a new one */
		if(newWirelessId) {
			ContentValues values = new ContentValues();
			values.put("wirelessID", wirelessId);
			App.DB.updateCategory(cursor.getLong(0), values);
			addToIdMap(89, cursor.getLong(0), wirelessId);
			m_mapAddsY.put(wirelessId, true);
		}

		Log.d("USBPacketSync", "getCategory() returning " + cursor.getString(1));
		return data;
	}
}
